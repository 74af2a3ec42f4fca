/*
 * Supplies a 30-page onboarding flow for a ViewPager2, mapping each fixed position to a fragment
 * class and giving every created page the shared callback. Course and language choices come first,
 * followed by personalization, age, achievement, focus, goal and reminder steps, with the offer
 * screen at position 10. Page ids come from a list stamped from the clock in the constructor, and
 * getItemId and containsItem both read that list, so the two always agree on which ids exist. The
 * activity is kept through a weak reference, used only when picking the offer screen.
 */
package app.options;

import achievements.RemoteConfigReader;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.norvotix.utils.AppPreferences;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import onboarding.AchievementFragment;
import onboarding.AgeSelectFragment;
import onboarding.CarouselFragment;
import onboarding.ConsentFragment;
import onboarding.CourseSelectFragment;
import onboarding.FamilyAdjustFragment;
import onboarding.FinalFragment;
import onboarding.FocusOnboardingFragment;
import onboarding.GameLaunchFragment;
import onboarding.GoalFragment;
import onboarding.InfoCarouselFragment;
import onboarding.LoginFragment;
import onboarding.NativeLanguageFragment;
import onboarding.NotificationFragment;
import onboarding.OfferFragment;
import onboarding.OfferFragment2;
import onboarding.OfferFragment3;
import onboarding.OnboardingFragment;
import onboarding.OnboardingOfferFragment;
import onboarding.OnboardingOfferFragment2;
import onboarding.OnboardingOfferFragment3;
import onboarding.OnboardingRegisterFragment;
import onboarding.OnboardingSignInFragment;
import onboarding.PasswordResetFragment;
import onboarding.PersonalizationFragment;
import onboarding.PlacementResultFragment;
import onboarding.PlacementStartFragment;
import onboarding.PlacementTrialFragment;
import onboarding.PlansFragment;
import onboarding.ProfileOnboardingFragment;
import onboarding.ProfileOnboardingFragment2;
import onboarding.ReminderFragment;
import onboarding.RegisterFragment;
import onboarding.RegisterFragment2;
import onboarding.SignInFragment;
import onboarding.SubscriptionFragment;

import screen.OnboardingBaseFragment;

public class ModulePagerAdapter extends FragmentStateAdapter {

    /**
     * Weak so the adapter does not hold the activity in memory. get() may return null after the
     * activity is gone, and that result is handed unchanged to the offer lookups.
     */
    public final WeakReference<Context> contextRef;
    public final ArrayList<Long> itemIds;
    public final OnboardingFragment.Callback callback;

    public ModulePagerAdapter(FragmentActivity activity, OnboardingFragment.Callback callback) {
        super(activity);

        this.contextRef = new WeakReference<>(activity);
        this.callback = callback;
        this.itemIds = new ArrayList<>();

        // Builds ids for indexes 0 to 29, one per page counted by getItemCount. The loop bound and
        // that count must change together, or getItemId would throw for the extra positions.
        for (int i = 0; i <= 29; i++) {
            itemIds.add(generateItemId(i));
        }
    }

    /**
     * Clock time plus position, so within one constructor run the ids rise with position and do
     * not repeat. For example, a reading of 2,000,000 ms gives 2,000,000 for page 0 and 2,000,029
     * for page 29 if the clock stays still. A new adapter instance gets fresh ids.
     */
    private long generateItemId(int position) {
        return System.currentTimeMillis() + position;
    }

    @Override
    public boolean containsItem(long itemId) {
        // Answers only from this instance's id list, so an id stamped by another adapter instance
        // is reported as absent.
        return itemIds.contains(itemId);
    }

    @Override
    public int getItemCount() {
        return 30;
    }

    @Override
    public Fragment createFragment(int position) {
        OnboardingBaseFragment fragment;

        // Position 0 and any unlisted index yield InfoCarouselFragment. Course selection and
        // native language occupy positions 1 and 2.
        switch (position) {
            case 1:
                fragment = new CourseSelectFragment();
                break;
            case 2:
                fragment = new NativeLanguageFragment();
                break;
            case 3:
                fragment = new PersonalizationFragment();
                break;
            case 4:
                fragment = new AgeSelectFragment();
                break;
            case 5:
                fragment = new AchievementFragment();
                break;
            case 6:
                fragment = new FocusOnboardingFragment();
                break;
            case 7:
                fragment = new GoalFragment();
                break;
            case 8:
                fragment = new ReminderFragment();
                break;
            case 9:
                fragment = new CarouselFragment();
                break;
            case 10:
                // A stored flag for the new onboarding offer wins. Without it, the screen is
                // chosen from the remote offer value.
                if (AppPreferences.hasNewOnBoardingOffer(contextRef.get())) {
                    fragment = new OfferFragment3();
                } else {
                    int offerType = new RemoteConfigReader().getOfferScreen(contextRef.get());

                    // Remote value 1 or 2 gives OnboardingOfferFragment2, 3 or 4 gives
                    // PlansFragment, 5 gives OnboardingOfferFragment3, and 7 gives
                    // SubscriptionFragment. Every other value, 6 and 0 among them, gives
                    // OnboardingOfferFragment.
                    switch (offerType) {
                        case 1:
                        case 2:
                            fragment = new OnboardingOfferFragment2();
                            break;
                        case 3:
                        case 4:
                            fragment = new PlansFragment();
                            break;
                        case 5:
                            fragment = new OnboardingOfferFragment3();
                            break;
                        case 7:
                            fragment = new SubscriptionFragment();
                            break;
                        default:
                            fragment = new OnboardingOfferFragment();
                    }
                }

                break;
            case 11:
                fragment = new OfferFragment();
                break;
            case 12:
                fragment = new OfferFragment2();
                break;
            case 13:
                fragment = new ConsentFragment();
                break;
            case 14:
                fragment = new NotificationFragment();
                break;
            case 15:
                fragment = new OnboardingRegisterFragment();
                break;
            case 16:
                fragment = new RegisterFragment();
                break;
            case 17:
                fragment = new RegisterFragment2();
                break;
            case 18:
                fragment = new FamilyAdjustFragment();
                break;
            case 19:
                fragment = new SignInFragment();
                break;
            case 20:
                fragment = new OnboardingSignInFragment();
                break;
            case 21:
                fragment = new LoginFragment();
                break;
            case 22:
                fragment = new ProfileOnboardingFragment();
                break;
            case 23:
                fragment = new ProfileOnboardingFragment2();
                break;
            case 24:
                fragment = new PasswordResetFragment();
                break;
            case 25:
                fragment = new GameLaunchFragment();
                break;
            case 26:
                fragment = new PlacementResultFragment();
                break;
            case 27:
                fragment = new PlacementTrialFragment();
                break;
            case 28:
                fragment = new PlacementStartFragment();
                break;
            case 29:
                fragment = new FinalFragment();
                break;
            default:
                fragment = new InfoCarouselFragment();
                break;
        }

        // Every case produces an OnboardingBaseFragment, so the shared callback is set in one
        // place after the switch.
        fragment.setCallback(callback);

        return fragment;
    }

    @Override
    public long getItemId(int position) {
        // Returns the clock-based id for the position. Positions outside 0 to 29 throw from
        // ArrayList.get.
        return itemIds.get(position);
    }
}
