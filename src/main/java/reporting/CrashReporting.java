/*
 * Turns on crash, error and ANR handlers according to feature flags, once the SDK reports that it
 * is initialized. init asks about each feature through a callback, and each callback enables its
 * handler only when its flag is true.
 */
package reporting;

import anr.AnrHandler;

import crash.CrashHandler;

import crashshield.CrashShieldHandler;

import errorreport.ErrorReportHandler;

import feature.FeatureGate;

import threadcheck.ThreadCheckHandler;

public final class CrashReporting {
	public static final CrashReporting INSTANCE = new CrashReporting();

	public static final void init() {
		// Returns before any feature check while the SDK is uninitialized, so this call enables no
		// handler.
		if(!com.facebook.FacebookSdk.isInitialized()) {
			return;
		}

		FeatureGate.checkFeature(FeatureGate.Feature.CrashReport, enabled -> onCrashReport(enabled));
		FeatureGate.checkFeature(FeatureGate.Feature.ErrorReport, enabled -> onErrorReport(enabled));
		FeatureGate.checkFeature(FeatureGate.Feature.AnrReport, enabled -> onAnrReport(enabled));
	}

	public static final void onCrashReport(boolean enabled) {
		// A false flag leaves the handlers as they are; nothing is disabled here.
		if(enabled) {
			CrashHandler.instance.enable();
			// Crash shield and thread check are checked only after crash reporting is on, so
			// neither starts without it.
			if(FeatureGate.isEnabled(FeatureGate.Feature.CrashShield)) {
				CrashShieldSetup.enable();
				CrashShieldHandler.enable();
			}
			if(FeatureGate.isEnabled(FeatureGate.Feature.ThreadCheck)) {
				ThreadCheckHandler.enable();
			}
		}
	}

	public static final void onErrorReport(boolean enabled) {
		if(enabled) {
			ErrorReportHandler.enable();
		}
	}

	public static final void onAnrReport(boolean enabled) {
		if(enabled) {
			AnrHandler.enable();
		}
	}
}
