/*
 * Supplies the 28 onboarding pages of a ViewPager2, choosing a fragment class by fixed position
 * and giving each new page the same callback so pages can report back to the host. A page's
 * identity is not its position: the constructor stamps one clock-based id per position, and
 * getItemId and containsItem both answer from that list so FragmentStateAdapter can match saved
 * fragments to pages. The activity is held only through a weak reference, which is read when the
 * offer page is built to check the stored preference and the remote offer setting.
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

import onboarding.AgeSelectFragment;
import onboarding.AlmostDoneFragment;
import onboarding.CarouselFragment;
import onboarding.ConsentFragment;
import onboarding.CourseSelectFragment;
import onboarding.FamilyAdjustFragment;
import onboarding.FinalFragment;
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

public class LessonPagerAdapter extends FragmentStateAdapter {

    /**
     * Weak so the adapter does not keep the activity alive. get() can return null once the
     * activity is gone, and that value is passed on as is to the offer lookups.
     */
    public final WeakReference<Context> contextRef;
    public final ArrayList<Long> itemIds;
    public final OnboardingFragment.Callback callback;

    public LessonPagerAdapter(FragmentActivity activity, OnboardingFragment.Callback callback) {
        super(activity);

        this.contextRef = new WeakReference<>(activity);
        this.callback = callback;
        this.itemIds = new ArrayList<>();

        // Makes one id per page for indexes 0 through 27, matching the count from getItemCount.
        // Changing the number of pages means changing both.
        for (int i = 0; i <= 27; i++) {
            itemIds.add(generateItemId(i));
        }
    }

    /**
     * Adds the position to the current clock reading, so ids made in one constructor run grow with
     * position and do not repeat, while a later adapter instance gets a different set. Example: a
     * reading of 1,000,000 ms gives 1,000,000 for page 0 and 1,000,027 for page 27 if the clock
     * does not tick in between.
     */
    public final long generateItemId(int position) {
        return System.currentTimeMillis() + position;
    }

    @Override
    public boolean containsItem(long itemId) {
        // Only ids generated by this instance count as present, so fragments stored under another
        // instance's ids are not treated as current pages.
        return itemIds.contains(itemId);
    }

    @Override
    public int getItemCount() {
        return 28;
    }

    @Override
    public Fragment createFragment(int position) {
        OnboardingBaseFragment fragment;

        // Position 0, and any index not listed, falls through to InfoCarouselFragment.
        switch (position) {
            case 1:
                fragment = new NativeLanguageFragment();
                break;
            case 2:
                fragment = new CourseSelectFragment();
                break;
            case 3:
                fragment = new CarouselFragment();
                break;
            case 4:
                // A stored flag for the new onboarding offer takes priority. The remote offer
                // setting is consulted only when that flag is absent.
                if (AppPreferences.hasNewOnBoardingOffer(contextRef.get())) {
                    fragment = new OfferFragment3();
                } else {
                    int offerType = new RemoteConfigReader().getOfferScreen(contextRef.get());

                    // Maps the remote value to a screen: 1 or 2 to OnboardingOfferFragment2, 3 or
                    // 4 to PlansFragment, 5 to OnboardingOfferFragment3, and 7 to
                    // SubscriptionFragment. Anything else, including 6 and 0, goes to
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
            case 5:
                fragment = new OfferFragment();
                break;
            case 6:
                fragment = new OfferFragment2();
                break;
            case 7:
                fragment = new AlmostDoneFragment();
                break;
            case 8:
                fragment = new AgeSelectFragment();
                break;
            case 9:
                fragment = new GoalFragment();
                break;
            case 10:
                fragment = new ReminderFragment();
                break;
            case 11:
                fragment = new NotificationFragment();
                break;
            case 12:
                fragment = new OnboardingRegisterFragment();
                break;
            case 13:
                fragment = new RegisterFragment();
                break;
            case 14:
                fragment = new RegisterFragment2();
                break;
            case 15:
                fragment = new FamilyAdjustFragment();
                break;
            case 16:
                fragment = new ConsentFragment();
                break;
            case 17:
                fragment = new SignInFragment();
                break;
            case 18:
                fragment = new OnboardingSignInFragment();
                break;
            case 19:
                fragment = new LoginFragment();
                break;
            case 20:
                fragment = new ProfileOnboardingFragment();
                break;
            case 21:
                fragment = new ProfileOnboardingFragment2();
                break;
            case 22:
                fragment = new PasswordResetFragment();
                break;
            case 23:
                fragment = new GameLaunchFragment();
                break;
            case 24:
                fragment = new PlacementResultFragment();
                break;
            case 25:
                fragment = new PlacementTrialFragment();
                break;
            case 26:
                fragment = new PlacementStartFragment();
                break;
            case 27:
                fragment = new FinalFragment();
                break;
            default:
                fragment = new InfoCarouselFragment();
                break;
        }

        // Every branch yields an OnboardingBaseFragment, so the callback is attached here once
        // rather than in each case.
        fragment.setCallback(callback);

        return fragment;
    }

    @Override
    public long getItemId(int position) {
        return itemIds.get(position);
    }
}
