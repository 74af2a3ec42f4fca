// Stand-in for the Zendesk SDK's ErrorResponse (not served here).
package com.zendesk.service;

public interface ErrorResponse {
    String getReason();
}
