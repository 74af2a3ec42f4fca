// Stand-in for the Play Install Referrer client's ReferrerDetails (not served here): reads Play's bundle keys.
package com.android.installreferrer.api;

import android.os.Bundle;

/**
 * Reads the install referrer fields from a bundle by Play's keys; a missing key gives null, 0 or
 * false.
 */
public class ReferrerDetails {
    private final Bundle b;
    public ReferrerDetails(Bundle bundle) { b = bundle; }
    public String getInstallReferrer() { return b.getString("install_referrer"); }
    public long getReferrerClickTimestampSeconds() { return b.getLong("referrer_click_timestamp_seconds"); }
    public long getReferrerClickTimestampServerSeconds() { return b.getLong("referrer_click_timestamp_server_seconds"); }
    public long getInstallBeginTimestampSeconds() { return b.getLong("install_begin_timestamp_seconds"); }
    public long getInstallBeginTimestampServerSeconds() { return b.getLong("install_begin_timestamp_server_seconds"); }
    public String getInstallVersion() { return b.getString("install_version"); }
    public boolean getGooglePlayInstantParam() { return b.getBoolean("google_play_instant"); }
}
