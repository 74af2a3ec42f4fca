/*
 * Full-screen host activity that shows the NPS fragment. Locale configuration is applied in the
 * constructor, before any lifecycle method. onCreate is timed by a performance trace.
 */
package com.norvotix.activities;

import achievements.LocaleUtils;

import android.os.Bundle;
import android.view.View;

import base.BaseActivity;

import app.resources.ColorRes;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.utils.AppUtils;
import com.google.firebase.perf.metrics.Trace;

import logging.Logger;

import tracing.PerformanceTracer;

import feedback.NpsFragment;

import java.lang.ref.WeakReference;

public class NPSActivity extends BaseActivity {
    public NPSActivity() {
        // Runs at construction, so the locale is set before onCreate inflates any layout; only a
        // weak reference to the activity is passed.
        LocaleUtils.applyConfiguration(new WeakReference<>(this));
        Logger.getInstance().info("LocaleUtils", "LocaleUtils");
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Trace myTrace = PerformanceTracer.startTrace("NPSActivity");
        super.onCreate(savedInstanceState);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        setContentView(ResourceIdsMain.activity_nps);
        AppUtils.applyActivityBarColors(this, ColorRes.white, ColorRes.white);

        // Replaces whatever is in the placeholder and uses the tag "NPS". commitAllowingStateLoss
        // does not throw if state was already saved, but the change may then be lost on restore.
        getSupportFragmentManager().beginTransaction().replace(ViewIds.placeholder_nps, new NpsFragment(), "NPS").commitAllowingStateLoss();

        myTrace.stop();
    }
}
