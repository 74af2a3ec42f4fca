/*
 * Walks the user through four premium-feature pages inside one layout, with step holding the page
 * shown (1 to 4). On creation it sets screen mode 1, posts RangeInfo(6) and builds the first page
 * without animation. Each next-button press reads step to choose the following page, and later
 * pages slide their animation and text rows out and back in. Closing by the finish button or back
 * key resets the screen mode, calls replaceFragmentAnimated with this fragment and posts
 * RangeInfo(7); the finish button also posts RangeInfo(5). When the view is destroyed, an alarm is
 * scheduled and the VoidCallback set through setResultListener is invoked.
 */
package app.endgame;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.notifications.AlarmScheduler;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.AppPreferences;
import com.norvotix.widgets.textview.TextViewCustom;

import org.greenrobot.eventbus.EventBus;

import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import app.games.model.RangeInfo;

import achievements.AlphaTouchListener;

import java.util.ArrayList;

public class OnboardingFragment extends Fragment {

    /**
     * Invoked from onDestroyView, so it fires whether the walkthrough was finished or left with
     * the back key.
     */
    public interface VoidCallback {
        void onDone();
    }

    /**
     * Set in onViewCreated before the first page is built; inflateItem depends on it being set
     * first.
     */
    private LayoutInflater inflater;

    /**
     * Created lazily by getHolder; setResultListener writes into it and onDestroyView reads it. It
     * lives only on this instance, so a re-instantiated fragment starts without a listener.
     */
    private CallbackHolder holder;

    private static class CallbackHolder {
        private VoidCallback callback;
    }

    /**
     * 0 until showPremiumPage runs; each show method sets its own page number first, so a second
     * tap reads the new page.
     */
    int step = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentOnboarding, container, false);
    }

    @Override
    public void onViewCreated(View fragmentView, Bundle savedInstanceState) {
        super.onViewCreated(fragmentView, savedInstanceState);

        if (getContext() != null) {

            AppUtils.setScreenMode((FragmentActivity) getContext(), 1);
            // Paired with the RangeInfo(7) that closeScreen posts on the way out.
            EventBus.getDefault().post(new RangeInfo(6));

            View btnClose = fragmentView.findViewById(ViewIds.nextButton);

            AlphaTouchListener btnTouchOrigin = new AlphaTouchListener(btnClose, true);
            btnTouchOrigin.setClickListener(new AlphaTouchListener.AlphaClickCallback() {
                @Override
                public void onClicked(View v) {

                    // Pages follow premium -> faves -> handsfree -> levels, then the screen closes
                    switch (step) {
                        case 1:
                            showFavesPage(fragmentView);
                            break;
                        case 2:
                            showHandsfreePage(fragmentView);
                            break;
                        case 3:
                            showLevelsPage(fragmentView);
                            break;
                        // closeScreen already posts RangeInfo(7), so the finish button sends 7 and
                        // then 5, while the back key sends only 7.
                        case 4:
                            closeScreen();
                            EventBus.getDefault().post(new RangeInfo(5));
                            break;
                    }

                }
            });

            // Must come before showPremiumPage, whose rows are built through inflateItem with this
            // inflater.
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            LinearLayout layoutTextContainer = fragmentView.findViewById(ViewIds.textContainer);
            // Clears any rows the layout defines before the first page adds its own.
            layoutTextContainer.removeAllViewsInLayout();

            showPremiumPage(fragmentView);

        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs on every view destruction, whichever way the screen was left, before the result
        // callback.
        if (getContext() != null) {
            AlarmScheduler alarmScheduler = new AlarmScheduler();
            alarmScheduler.scheduleThreeDaysExpired(getContext());
        }


        if (holder != null && holder.callback != null)
            holder.callback.onDone();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Back closes the screen from any page, with no step check.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        closeScreen();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * A detached fragment skips all three steps, including the RangeInfo(7) post.
     */
    private void closeScreen() {
        if (getContext() != null) {
            AppUtils.resetScreenMode((FragmentActivity) getContext());
            AppUtils.replaceFragmentAnimated((FragmentActivity) getContext(), this);
            EventBus.getDefault().post(new RangeInfo(7));
        }
    }

    CallbackHolder getHolder() {
        if (holder != null)
            return holder;

        holder = new CallbackHolder();
        return holder;
    }

    public void setResultListener(final VoidCallback callback) {
        getHolder().callback = callback;
    }

    /**
     * Inflating with a null root drops the row's XML layout params, so full-width, wrap-height
     * params are supplied when adding it.
     */
    private View inflateItem(View parent) {
        LinearLayout layoutTextContainer = parent.findViewById(ViewIds.textContainer);
        View itemHolder = inflater.inflate(ResourceIdsMain.itemOnboardingText, null, false);

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutTextContainer.addView(itemHolder, lp);

        return itemHolder;
    }

    /**
     * No animation here; the rows are added directly. The first row names a language pair when the
     * last and current language ids differ, or one language otherwise. With the counts row and
     * five fixed items this page always has seven rows.
     */
    private void showPremiumPage(View fragmentView) {

        step = 1;

        TextViewCustom txtTitle = fragmentView.findViewById(ViewIds.titleText);

        txtTitle.setText(getResources().getString(ResourceIds2.premiumTitle));

        LottieAnimationView animationView = fragmentView.findViewById(ViewIds.animationView);
        animationView.setAnimation("src_prem_3x2.json");

        LinearLayout layoutTextContainer = fragmentView.findViewById(ViewIds.textContainer);
        layoutTextContainer.removeAllViewsInLayout();

        ArrayList<String> list = new ArrayList<String>();

        int lastLangId = AppUtils.getLastLanguageId(getActivity());
        int currLangId = AppUtils.getCurrentLanguageId(getActivity());

        String langFromEN = AppUtils.getLanguageName(getActivity(), lastLangId);

        if (lastLangId != currLangId)
            list.add(getResources().getString(ResourceIds2.premiumLanguagePair, langFromEN, AppUtils.getLanguageName(getActivity(), currLangId)));
        else
            list.add(getResources().getString(ResourceIds2.premiumLanguage, langFromEN));

        list.add(getResources().getString(ResourceIds2.premiumWordsPhrases,
                String.valueOf(AppPreferences.getCourseCount(getContext(), "words")),
                String.valueOf(AppPreferences.getCourseCount(getContext(), "phrases"))));

        list.add(getResources().getString(ResourceIds2.premiumItem1));
        list.add(getResources().getString(ResourceIds2.premiumItem2));
        list.add(getResources().getString(ResourceIds2.premiumItem3));
        list.add(getResources().getString(ResourceIds2.premiumItem4));
        list.add(getResources().getString(ResourceIds2.premiumItem5));

        for (String item : list) {

            View itemHolder = inflateItem(fragmentView);
            TextViewCustom txtInfo = itemHolder.findViewById(ViewIds.itemText);
            txtInfo.setText(item);
        }

    }

    /**
     * Reached from step 2; sets step 3 so the next tap opens the levels page.
     */
    private void showHandsfreePage(View fragmentView) {
        step = 3;

        TextViewCustom txtTitle = fragmentView.findViewById(ViewIds.titleText);
        txtTitle.setText(getResources().getString(ResourceIds2.handsfreeTitle));

        ArrayList<String> list = new ArrayList<String>();
        list.add(getResources().getString(ResourceIds2.handsfreeItem1));
        list.add(getResources().getString(ResourceIds2.handsfreeItem2));
        list.add(getResources().getString(ResourceIds2.handsfreeItem3));

        animateToPage(fragmentView, list, "handsfree_prem_3x2.json");

    }

    private void showFavesPage(View fragmentView) {
        step = 2;

        TextViewCustom txtTitle = fragmentView.findViewById(ViewIds.titleText);
        txtTitle.setText(getResources().getString(ResourceIds2.favesTitle));

        ArrayList<String> list = new ArrayList<String>();
        list.add(getResources().getString(ResourceIds2.favesItem1));
        list.add(getResources().getString(ResourceIds2.favesItem2));
        list.add(getResources().getString(ResourceIds2.favesItem3));
        list.add(getResources().getString(ResourceIds2.favesItem4));

        animateToPage(fragmentView, list, "faves_premium_3x2.json");

    }

    /**
     * The last page; step 4 makes the next tap close the screen.
     */
    private void showLevelsPage(View fragmentView) {
        step = 4;

        TextViewCustom txtTitle = fragmentView.findViewById(ViewIds.titleText);
        txtTitle.setText(getResources().getString(ResourceIds2.levelsTitle));

        ArrayList<String> list = new ArrayList<String>();
        list.add(getResources().getString(ResourceIds2.levelsItem1));
        list.add(getResources().getString(ResourceIds2.levelsItem2));
        list.add(getResources().getString(ResourceIds2.levelsItem3));
        list.add(getResources().getString(ResourceIds2.levelsItem4));

        animateToPage(fragmentView, list, "all_levels_3x2.json");

        // Relabels the next button as finish, which needs nextButton to be a TextViewCustom.
        View btnClose = fragmentView.findViewById(ViewIds.nextButton);
        TextViewCustom txtClose = (TextViewCustom)btnClose;
        txtClose.setText(getResources().getString(ResourceIds2.finishButton));
    }

    /**
     * Slides the animation out 1000 px left over 250 ms, then swaps the asset, jumps it to +1000
     * px fully transparent and slides it back in over 250 ms. Old text rows leave with a 50 ms
     * stagger. The new rows are built once the last old row has left. For the seven premium rows,
     * the last index is 6, so the rebuild starts at 250 + 6 × 50 = 550 ms. An empty container
     * schedules no rebuild.
     */
    private void animateToPage(final View fragmentView, final ArrayList<String> list, final String animAssetName) {
        final LottieAnimationView animationView = fragmentView.findViewById(ViewIds.animationView);
        animationView.animate().translationX(-1000).setDuration(250).start();

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                animationView.setAnimation(animAssetName);

                // The zero-duration jump places the view off-screen right before the visible
                // slide-in starts.
                animationView.animate().translationX(1000).alpha(0f).setDuration(0).start();
                animationView.animate().translationX(0).alpha(1f).setDuration(250).start();
            }
        }, 250);

        final LinearLayout layoutTextContainer = fragmentView.findViewById(ViewIds.textContainer);

        for (int i = 0; i < layoutTextContainer.getChildCount(); i++) {

            layoutTextContainer.getChildAt(i).animate().translationX(-1000).alpha(0f)
                    .setDuration(250).setStartDelay(i * 50).start();

            // New rows are built only once, scheduled from the last old row, once that row has
            // finished sliding out.
            if (i == layoutTextContainer.getChildCount() - 1) {
                //last item

                final Handler handler2 = new Handler();
                handler2.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // The old rows are removed only after they have animated out.
                        layoutTextContainer.removeAllViewsInLayout();

                        for (int i = 0; i < list.size(); i++) {
                            View parent = inflateItem(fragmentView);
                            TextViewCustom txtTitle = parent.findViewById(ViewIds.itemText);
                            txtTitle.setText(list.get(i));

                            // Each new row starts off-screen right and transparent, then slides in
                            // 50 ms after the one above it.
                            parent.animate().translationX(1000).alpha(0f).setDuration(0).start();
                            parent.animate().translationX(0).alpha(1f).setDuration(250).setStartDelay(i * 50).start();
                        }


                    }
                }, 250 + i * 50);
            }

        }

    }
}
