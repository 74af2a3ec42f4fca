// Stand-in for Google Play Billing's AccountIdentifiers (not served here).
package com.android.billingclient.api;

public final class AccountIdentifiers {
    private final String account, profile;
    AccountIdentifiers(String account, String profile) { this.account = account; this.profile = profile; }
    public String getObfuscatedAccountId() { return account; }
    public String getObfuscatedProfileId() { return profile; }
}
