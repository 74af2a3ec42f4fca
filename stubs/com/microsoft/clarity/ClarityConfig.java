// Stand-in for Microsoft Clarity's ClarityConfig (not served here).
package com.microsoft.clarity;

public class ClarityConfig {
    private final String projectId;
    public ClarityConfig(String projectId) { this.projectId = projectId; }
    public String getProjectId() { return projectId; }
}
