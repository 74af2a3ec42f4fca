// Stand-in for the Facebook SDK: GraphRequest of the Graph API (not reachable here).
package com.facebook;

public class GraphRequest {}
