package com.norvotix.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.norvotix.R;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import app.onboarding2.OnboardingFragment3;
import onboarding.OnboardingFragment;
import onboarding.OnboardingFragment2;

/**
 * Launcher: hosts the onboarding flow on a first run and opens MainActivity once it is done.
 */
public class SplashActivity extends BaseAuthActivity {

    /**
     * Onboarding 1 or 2, as chosen by the stored counter (the same rule as Application.onCreate).
     */
    public final int getOnboardingNumber() {
        return AppUtils.getStoredCounter(this) == 1 ? 1 : 2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the first dashboard build clears the first-start flag: onboarding is then behind
        if (!AppPreferences.isFirstApplicationStartUp(this)) {
            openMainActivity();
            return;
        }
        setContentView(R.layout.activity_splash);
        setSignInMethod(2); // the onboarding's sign-in and sign-out use the credential client
        if (savedInstanceState == null) {
            // the flow that starts here stays until the onboarding is reset
            AppUtils.setStoredCounter(this, AppUtils.getStoredCounter(this));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_fragment_container, AppUtils.getStoredCounter(this) == 3 ? new OnboardingFragment3() : getOnboardingNumber() == 1 ? new OnboardingFragment() : new OnboardingFragment2())
                    .commit();
        }
    }

    /** The placement game (started by the onboarding's placement page) ends with 999: its result page, or 888: left, the last page. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment onboarding = getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        if (onboarding instanceof OnboardingFragment) {
            if (resultCode == 999) ((OnboardingFragment) onboarding).openPage24();
            else if (resultCode == 888) ((OnboardingFragment) onboarding).openPage27();
        } else if (onboarding instanceof OnboardingFragment2) {
            if (resultCode == 999) ((OnboardingFragment2) onboarding).showPage26();
            else if (resultCode == 888) ((OnboardingFragment2) onboarding).showPage29();
        }
    }

    public void startApp(boolean onboardingDone) {
        openMainActivity();
    }

    public void openMainActivity() {
        // A notification's target screen (its action and extras) goes on to the main screen.
        startActivity(new Intent(this, MainActivity.class).setAction(getIntent().getAction()).putExtras(getIntent()));
        finish();
    }
}
