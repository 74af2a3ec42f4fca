/*
 * Runs a review start screen. It reads an app id and a subtopic from the arguments, restores the
 * review items from saved state and loads a per-review item limit from preferences, then wires the
 * back, options and start buttons. The update*Count methods total the eligible entries from one
 * list and pass that number to updateCountText, which sets the count text and fades the start
 * button between enabled and dimmed. The start handlers act only while that button's alpha is
 * exactly 1.0. They gather ids from a list and call openReview, which either launches an activity
 * at once or first runs a GameLoadTask; onDestroyView then tells a registered callback whether a
 * review was opened.
 */
package app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.ContextCompat;

import achievements.AlphaTouchListener;

import app.data.Badge;
import app.data.ItemBatch;
import app.data.Notice;
import app.data.Quiz;
import app.data.ReviewItem;
import app.dialog.LoadingDialog2;
import app.dialog.MessageDialog2;
import app.games.model.RangeInfo;
import app.model3.GameItemsContainer;
import app.progress.GameLoadTask;
import app.resources.AnimRes;
import app.resources.AnimRes;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ViewIds;
import review.ReviewLoader;
import app.search.SearchRequest;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.AbcActivity;
import com.norvotix.activities.baseGames.RulesActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReviewFragment extends Fragment {

    public Context context;
    public View view;
    /**
     * Review items restored from the "abcItems" saved state and written back in
     * onSaveInstanceState; collectSelectedItemIds reads the selected ones, and subtopic 1 needs at
     * least three of them before start is enabled.
     */
    public ArrayList<ReviewItem> items = new ArrayList();
    /**
     * Only the first visible entry matters: updateSectionCount and collectFirstWordIds both use
     * its tags as the word ids.
     */
    public ArrayList<Notice> sections = new ArrayList<>();
    /**
     * A category with score 1 counts its whole total; otherwise its questions are looked at one by
     * one.
     */
    public ArrayList<Quiz> categories = new ArrayList<>();
    /**
     * Only enabled groups add their words to the count and to the shuffled id list.
     */
    public ArrayList<Badge> groups = new ArrayList<>();

    /**
     * Start button whose alpha doubles as its enabled flag: the touch handlers act only when it is
     * exactly 1.0.
     */
    public LinearLayout buttonLayout;
    public TextViewCustom countText;
    public LoadingDialog2 loadingDialog;
    public int languageId;
    public ReviewLoader loadTask;
    public GameLoadTask gameLoadTask;
    /**
     * Defaults to 2 when no argument is given; 2 picks the "Wp" string variants in the count and
     * limit labels.
     */
    public int appId = 2;
    /**
     * Selects the mode: 3 uses sections, 7 uses groups, 1 uses item selection; 3 and 7 also show
     * the item limit.
     */
    public int subtopicId;
    /**
     * Maximum ids sent to a review; read again whenever an options dialog is dismissed.
     */
    public int itemLimit;
    /**
     * Set as soon as openReview starts, even if the later load produces no activity; reported in
     * onDestroyView.
     */
    public boolean activityOpened = false;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The context must be stored before the limit is read and the views are set up, since both
        // use it.
        this.context = getContext();
        this.view = view;
        this.languageId = AppUtils.getStoredLanguageId(context);
        this.loadingDialog = new LoadingDialog2();

        if (getArguments() != null) {
            appId = getArguments().getInt("AppID", 2);
            // Bundle.getInt returns 0 when the key is absent, so a missing subtopic matches none
            // of the special modes.
            subtopicId = getArguments().getInt("subtopicID");
        }
        if (savedInstanceState != null) {
            // A restored batch replaces the default empty list only when both the batch and its
            // list are non-null.
            ItemBatch batch = (ItemBatch) savedInstanceState.getSerializable("abcItems");
            if (batch != null && batch.getItems() != null) {
                items = batch.getItems();
            }
        }
        // The last argument is 1 for subtopic 3 and 2 for every other subtopic, so 7 and 1 read
        // the same setting.
        itemLimit = AppPreferences.getSettingValueForTimes(context, languageId, appId, "ir", subtopicId == 3 ? 1 : 2);

        setUpViews(view);
    }

    private void setUpViews(View view) {
        TextView titleTxt = view.findViewById(ViewIds.titleText);
        titleTxt.setText(getResources().getString( ResourceIds2.reviewTitle ));

        // Runs after itemLimit is set because the label shows that limit.
        updateCountLabel(view);

        RelativeLayout backLayout = view.findViewById(ViewIds.backButton);
        RelativeLayout setUpBtn = view.findViewById(ViewIds.optionsButton );
        ImageView setUpImg = view.findViewById(ViewIds.optionsIcon );

        new AlphaTouchListener(backLayout, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                // Back goes through handleBack, which closes an open overlay before leaving the
                // screen.
                handleBack();
                return false;
            }
        });

        setUpImg.setImageResource( subtopicId == 3 || subtopicId == 7 ? ResourceIds.icItemsPerReview : ResourceIds.icOptions );

        new AlphaTouchListener(setUpBtn, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                // The fragment may already be detached when the touch arrives.
                if (getContext() == null) {
                    return false;
                }

                Bundle bundle = new Bundle();
                bundle.putInt("AppID", appId);
                bundle.putInt("subtopicID", subtopicId);

                // The cast requires the hosting activity to be MainActivity.
                FragmentTransaction fragTra = ((MainActivity) getContext()).getSupportFragmentManager().beginTransaction();
                // Subtopics 3 and 7 open the items-per-review dialog instead of the options
                // fragment.
                if (subtopicId == 3 || subtopicId == 7) {
                    //items per review
                    ReviewOptionsDialog settingsView = new ReviewOptionsDialog(getContext(), appId, subtopicId);
                    settingsView.setupViews();
                    settingsView.getOptions().setDismissListener(new ProgressGoalFragment.DismissListener() {
                        @Override
                        public void onDismiss() {
                            // After the dialog closes, the limit is reloaded and the matching list
                            // recounted, so a "limit/total" text like "10/25" reflects the new
                            // limit.
                            itemLimit = AppPreferences.getSettingValueForTimes(getContext(), languageId, appId, "ir", subtopicId == 3 ? 1 : 2);
                            updateCountLabel(ReviewFragment.this.view);
                            if (subtopicId == 3) {
                                updateSectionCount();
                            } else if (subtopicId == 7) {
                                updateGroupCount();
                            }
                        }
                    });
                } else {
                    // The options fragment opens only when the available count is non-zero;
                    // otherwise a message explains it is unavailable.
                    if (AppUtils.getAvailableCount(getActivity()) != 0) {
                        ReviewFragment2 layout = new ReviewFragment2();
                        layout.setArguments(bundle);
                        fragTra.setCustomAnimations(AppUtils.isRtl(getContext()) ? AnimRes.enterRtl : AnimRes.enterLtr, AppUtils.isRtl(getContext()) ? AnimRes.exitRtl : AnimRes.exitLtr );
                        // The "OptionsReview" tag is what handleBack searches for to close this
                        // overlay.
                        fragTra.add(ViewIds.fragmentContainer, layout, "OptionsReview").commit();
                    } else {
                        new MessageDialog2().showMessage(getActivity(), getString( ResourceIds2.optionsUnavailableTitle ), getString( ResourceIds2.optionsUnavailableMessage ) );
                    }
                }
                return false;
            }
        });

        buttonLayout = view.findViewById(ViewIds.startButton);
        // Every mode except 1 starts dimmed, so start is inert until a count update raises the
        // alpha to 1.0.
        if (subtopicId != 1){
            buttonLayout.setAlpha( 0.6f );
        }
        countText = view.findViewById(ViewIds.countText );
    }


    /**
     * Formats count into the string resource targetId. For subtopics 3 and 7 a count over the
     * limit shows both numbers: limit 10 and count 25 give "10/25", while count 8 gives "8".
     */
    public void updateCountText(int count, int targetId){
        if (countText != null) {
            if ( subtopicId == 3 || subtopicId == 7) {
                countText.setTextHtml(context.getResources().getString(targetId, (count > itemLimit ? itemLimit + "/" + count : String.valueOf(count))));
            } else {
                countText.setTextHtml(context.getResources().getString(targetId, String.valueOf(count)));
            }
        }

        // A positive count enables start; subtopic 1 instead needs at least three items and a
        // count of at least three, so a count of 2 stays disabled.
        boolean isEnabled = count > 0;
        if (subtopicId == 1) {
            isEnabled = items.size() >= 3 && (count >= 3);
        }
        updateStartAlpha(isEnabled ? 1 : -1);
    }

    /**
     * Any value other than 1 means disabled at 0.6 alpha. The 260 ms fade runs only when the alpha
     * must change, and taps during the fade are ignored because the alpha is not yet 1.0.
     */
    public void updateStartAlpha(int enabled) {
        if (buttonLayout != null) {
            float targetAlpha = enabled == 1 ? 1.0f : 0.6f;
            if (buttonLayout.getAlpha() != targetAlpha)
                buttonLayout.animate().alpha(targetAlpha).setDuration(260).start();
        }
    }

    public final void updateCountLabel(View view){
        if (view != null && context != null) {
            TextView countLabel = view.findViewById( ViewIds.limitText );
            if (countLabel != null) {
                // Hidden first so every mode other than 3 and 7 leaves the label hidden.
                countLabel.setVisibility(View.GONE);

                if ( subtopicId == 3 || subtopicId == 7 ) {
                    countLabel.setText(context.getResources().getString(appId == 2 ? ResourceIds2.itemLimitWp : ResourceIds2.itemLimit, String.valueOf(itemLimit)));
                    // Shown when subtopic 3 has sections, or when groups is non-empty in either of
                    // these modes.
                    countLabel.setVisibility(((subtopicId == 3 && !sections.isEmpty()) || !groups.isEmpty()) ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * Example: category A with score 1 and total 12, plus category B with score 0 whose questions
     * have totals 5 (score 1) and 4 (score 0), gives 12 + 5 = 17.
     */
    public void updateCategoryCount(){
        int count = 0;
        if (categories != null && !categories.isEmpty()){
            for (Quiz item : categories){
                if (item.getScore() == 1){
                    count += item.getTotal();
                } else if ( item.getQuestions() != null && !item.getQuestions().isEmpty()) {
                    for (Quiz question : (ArrayList<Quiz>)item.getQuestions())
                        if (question.getScore() != 0)
                            count += question.getTotal();
                }
            }
        }
        updateCountText(count, appId == 2 ? ResourceIds2.itemCountWp : ResourceIds2.itemCount );
    }

    /**
     * Not a sum: the count is the tag count of the first visible section only, and later sections
     * are ignored.
     */
    public void updateSectionCount(){
        int count = 0;
        if (sections != null && !sections.isEmpty())
            for (Notice item : sections)
                if (item.isVisible()) {
                    count = item.getTags().size();
                    break;
                }
        updateCountText(count, appId == 2 ? ResourceIds2.itemCountWp : ResourceIds2.itemCount );
    }

    /**
     * Sums word counts across every enabled group; an enabled group with three words and another
     * with four gives 7.
     */
    public void updateGroupCount(){
        int count = 0;
        if (groups != null && !groups.isEmpty()){
            for (Badge item : groups)
                if (item.isEnabled())
                    count += item.getWords().size();
        }
        updateCountText(count, appId == 2 ? ResourceIds2.groupCountWp : ResourceIds2.groupCount );
    }

    public void showItemsPerReviewDialog(){
        if (getContext() == null) return;

        // Added under the tag "ItemsPerReview", so handleBack dismisses it before leaving the
        // screen.
        ProgressGoalFragment layout = new ProgressGoalFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("AppID", appId);
        bundle.putInt("subtopicID", subtopicId);
        layout.setArguments(bundle);
        FragmentTransaction transaction = ((MainActivity) getContext()).getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(AppUtils.isRtl(getContext()) ? AnimRes.enterRtl : AnimRes.enterLtr, AppUtils.isRtl(getContext()) ? AnimRes.exitRtl : AnimRes.exitLtr );
        transaction.add(ViewIds.fragmentContainer, layout, "ItemsPerReview").commit();
        // Set right after commit, which only schedules the transaction, so the listener is in
        // place when the dialog can be dismissed.
        layout.setDismissListener(new ProgressGoalFragment.DismissListener() {
            @Override
            public void onDismiss() {
                // Unlike the options dialog path, only the label is refreshed here; the count text
                // is not recomputed.
                itemLimit = AppPreferences.getSettingValueForTimes(context, languageId, appId, "ir", subtopicId == 3 ? 1 : 2);
                updateCountLabel(view);
            }
        });
    }

    /**
     * Uses a plain click listener, so there is no alpha check. At least three selected ids open
     * AbcActivity with them as SubtopicsID; two or fewer show a message naming the minimum of 3.
     */
    public void setupStartClick(Context context) {
        if (buttonLayout != null)
            buttonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String[] ids = collectSelectedItemIds();
                    if (ids != null && ids.length > 2) {
                        openReview(context, 1, 1, 3, ids);
                    } else {
                        new MessageDialog2().showMessage(context, getResources().getString( ResourceIds2.notEnoughItemsTitle, "3"), getResources().getString( ResourceIds2.notEnoughItemsMessage, "3" ));
                    }
                }
            });
    }

    /**
     * Sends the enabled groups' words, shuffled and cut to itemLimit, as review type 7 with flag
     * 9.
     */
    public void setupAbcClick(Context context, int appId){
        if (buttonLayout != null) {
            new AlphaTouchListener(buttonLayout, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    if (buttonLayout.getAlpha() == 1.0f) {
                        String[] ids = collectShuffledWordIds();
                        if (ids != null && ids.length > 0)
                            openReview(context, appId, 7, 9, ids);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * The review type comes from the caller; the ids are the answers of score-1 questions,
     * gathered at tap time.
     */
    public void setupTopicClick(Context context, int appId, int typeId){
        if (buttonLayout != null) {
            new AlphaTouchListener(buttonLayout, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    if (buttonLayout.getAlpha() == 1.0f) {
                        String[] ids = collectTopicWordIds();
                        if (ids != null && ids.length > 0)
                            openReview(context, appId, typeId, 9, ids);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * The ids are fixed when this is set up, not when the button is tapped; app id 1 with type 2
     * opens RulesActivity.
     */
    public void setupSelectedClick(Context context, String[] strIds){
        if (buttonLayout != null) {
            new AlphaTouchListener(buttonLayout, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    if (buttonLayout.getAlpha() == 1.0f) {
                        openReview(context, 1, 2, 4, strIds);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Sends a shuffled slice of the first visible section's tags as review type 3.
     */
    public void setupFirstClick(Context context, int appId){
        if (buttonLayout != null) {
            new AlphaTouchListener(buttonLayout, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    if (buttonLayout.getAlpha() == 1.0f) {
                        String[] ids = collectFirstWordIds();
                        if (ids != null && ids.length > 0)
                            openReview(context, appId, 3, 9, ids);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Chooses the activity: app id 1 with type 2 opens RulesActivity, app id 1 with any other type
     * opens AbcActivity, and any other app id opens wpActivity. All three launches use request
     * code 777.
     */
    public final void openReview(Context context, int appId, int reviewType, int flagId, String[] strIds){
        activityOpened = true;
        Intent intent = new Intent(context, appId == 1 ? (reviewType == 2 ? RulesActivity.class : AbcActivity.class) : wpActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("reviewAppID", appId);
        bundle.putInt("gameTypeFlag", flagId);

        // For app id 1 the ids go straight into the extras, and only types 1 and 2 attach them.
        if (appId == 1) {
            if (reviewType == 1)
                bundle.putStringArray("SubtopicsID", strIds);
            else if (reviewType == 2)
                bundle.putStringArray("TopicsID", strIds);
            intent.putExtras(bundle);

            // The transition override casts the context, so it must be an Activity.
            startActivityForResult(intent, 777);
            // From API 34 the transition overload also takes a background color; older versions
            // use the two-argument form.
            if (android.os.Build.VERSION.SDK_INT >= 34) {
                ((Activity) context).overridePendingTransition(AppUtils.isRtl(context) ? AnimRes.activityEnterRtl : AnimRes.activityEnterLtr, AppUtils.isRtl(context) ? AnimRes.activityExitRtl : AnimRes.activityExitLtr, ContextCompat.getColor(context, ColorRes.transitionBackground));
            } else {
                ((Activity) context).overridePendingTransition(AppUtils.isRtl(context) ? AnimRes.activityEnterRtl : AnimRes.activityEnterLtr, AppUtils.isRtl(context) ? AnimRes.activityExitRtl : AnimRes.activityExitLtr);
            }
        } else {
            // the id pairs are built for this fragment's own app id
            ArrayList token = AppUtils.parseIdPairs(this.appId, strIds);
            // A local dialog, separate from the loadingDialog field, dismissed only by the result
            // callback.
            final LoadingDialog2 loadingDialog = new LoadingDialog2();
            loadingDialog.show(context, 500L);

            gameLoadTask = new GameLoadTask( context, 9, AppUtils.getStoredLanguageId(context), AppUtils.getLanguageId(context));
            gameLoadTask.setResultListener(new GameLoadTask.ResultListener() {
                @Override
                public void onResult(ArrayList pairsList) {
                    loadingDialog.dismiss();
                    // A null result or a detached fragment means nothing launches, though the
                    // dialog is still closed; reviewType is added to the extras only on this path.
                    if (pairsList != null && isAdded()) {
                        bundle.putParcelable("listWordsID", new GameItemsContainer(pairsList));
                        bundle.putInt("reviewType", reviewType);
                        intent.putExtras(bundle);

                        startActivityForResult(intent, 777);
                        if (Build.VERSION.SDK_INT >= 34) {
                            ((Activity) context).overridePendingTransition(AppUtils.isRtl(context) ? AnimRes.activityEnterRtl : AnimRes.activityEnterLtr, AppUtils.isRtl(context) ? AnimRes.activityExitRtl : AnimRes.activityExitLtr, ContextCompat.getColor(context, ColorRes.transitionBackground));
                        } else {
                            ((Activity) context).overridePendingTransition(AppUtils.isRtl(context) ? AnimRes.activityEnterRtl : AnimRes.activityEnterLtr, AppUtils.isRtl(context) ? AnimRes.activityExitRtl : AnimRes.activityExitLtr);
                        }
                    }
                }
            });
            // The request takes the appId parameter, while the token was built with the field.
            gameLoadTask.execute(new SearchRequest( appId, token ));
        }
    }

    /**
     * Returns null rather than an empty array when nothing is selected.
     */
    public final String[] collectSelectedItemIds(){
        ArrayList<String> itemsId = new ArrayList();
        for (ReviewItem item : (ArrayList<ReviewItem>)items){
            if (item.isSelected()) {
                itemsId.add(String.valueOf(item.getId()));
            }
        }
        return !itemsId.isEmpty() ? itemsId.toArray(new String[itemsId.size()]) : null;
    }

    public final String[] collectFirstWordIds(){
        for (Notice item : sections){
            if (item.isVisible() && !item.getTags().isEmpty()) {
                // Shuffles the section's own tag list in place, so its stored order changes with
                // each call.
                Collections.shuffle(item.getTags());
                // Takes at most itemLimit ids: a limit of 10 with 4 tags gives 4, and with 25 tags
                // gives 10.
                int count = Math.min(itemLimit, item.getTags().size());
                return (String[]) item.getTags().subList(0, count).toArray(new String[count]);
            }
        }
        return null;
    }

    /**
     * Uses question scores only; a category's own score is ignored here, and categories without
     * questions are skipped.
     */
    public final String[] collectTopicWordIds(){
        ArrayList<String> itemsId = new ArrayList();
        if (!categories.isEmpty()){
            for (Quiz item : categories){
                if (item.getQuestions() == null) continue;
                for (Quiz question : (ArrayList<Quiz>)item.getQuestions()) {
                    if (question.getScore() == 1) {
                        itemsId.addAll(question.getAnswers());
                    }
                }
            }
        }
        return !itemsId.isEmpty() ? itemsId.toArray(new String[itemsId.size()]) : null;
    }

    /**
     * Words are copied into a new list before shuffling, so the groups keep their order. Example:
     * 25 words with a limit of 10 leave 10 random words, because clearing the tail sublist removes
     * entries 10 to 24.
     */
    public final String[] collectShuffledWordIds(){
        ArrayList<String> itemsId = new ArrayList();
        if (!groups.isEmpty()){
            for (Badge item : groups){
                if (item.isEnabled()) {
                    itemsId.addAll(item.getWords());
                }
            }
        }
        if (!itemsId.isEmpty() ) {
            Collections.shuffle(itemsId);
            if (itemsId.size() > itemLimit)
                itemsId.subList(itemLimit, itemsId.size()).clear();
        }
        return !itemsId.isEmpty() ? itemsId.toArray(new String[itemsId.size()]) : null;
    }

    /**
     * Scans the fragments in reversed order and stops at the first one tagged "ItemsPerReview",
     * "InfoReview" or "OptionsReview"; a non-matching tag resets frag to null so the search
     * continues.
     */
    public void handleBack(){
        List<Fragment> fragments = ((FragmentActivity) context).getSupportFragmentManager().getFragments();
        Fragment frag = null;
        if (!fragments.isEmpty()) {
            Collections.reverse(fragments);
            for (Fragment item : fragments) {
                if (item != null && item.getTag() != null) {
                    frag = (item.getTag().equalsIgnoreCase("ItemsPerReview") ||
                            item.getTag().equalsIgnoreCase("InfoReview") ||
                            item.getTag().equalsIgnoreCase("OptionsReview")) ? item : null;
                    if (frag != null)
                        break;
                }
            }
        }
        if (frag != null){
            // A match of another class, such as one tagged "InfoReview", gets no action.
            if (frag instanceof ProgressGoalFragment) {
                ((ProgressGoalFragment) frag).dismiss();
            } else if (frag instanceof ReviewFragment2) {
                ((ReviewFragment2) frag).openAppSettings();
            }
        } else {
            // With no overlay open, posts RangeInfo(7) on the default EventBus and then replaces
            // this fragment.
            org.greenrobot.eventbus.EventBus.getDefault().post( new RangeInfo( 7 ) );
            AppUtils.replaceFragmentAnimated(getActivity(), this);
        }
    }

    /**
     * The content visibility is applied only when the loader view exists. The animation asset
     * follows dark mode, and the loader fades over 650 ms.
     */
    public void showLoadingState(View view, int loaderVisibility, int contentVisibility){
        if (view != null && context != null) {
            View container = view.findViewById(ViewIds.contentLayout );
            LottieAnimationView loader = view.findViewById( ViewIds.loadingAnimation );
            if (loader != null) {
                loader.setVisibility(loaderVisibility);
                if (loaderVisibility == View.VISIBLE) {
                    loader.setAnimation(AppUtils.isDarkModeEnabled(context) ? "loading_data_general_dark.json" : "loading_data_general.json");
                    loader.playAnimation();
                } else
                    loader.cancelAnimation();
                loader.animate().alpha(loaderVisibility == View.VISIBLE ? 1.0f : 0.0f).setDuration(650L).start();

                container.setVisibility(contentVisibility);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels both tasks so a late result cannot arrive after the view is gone.
        if (loadTask != null) loadTask.cancel(true);
        if (gameLoadTask != null) gameLoadTask.cancel(true);
        // Reports whether a review was started; this runs on every view destruction, not only
        // once.
        if (callbackHolder != null && callbackHolder.callback != null) {
            callbackHolder.callback.onResult(activityOpened);
        }
    }

    public CallbackHolder callbackHolder;

    public CallbackHolder getCallbackHolder() {
        // Created lazily, so setReviewCallback works before anything else has touched the holder.
        return callbackHolder != null ? callbackHolder : (callbackHolder = new CallbackHolder());
    }

    public static class CallbackHolder {
        public ReviewCallback callback;
    }

    public void setReviewCallback(ReviewCallback callback) {
        getCallbackHolder().callback = callback;
    }

    /**
     * Receives activityOpened when the fragment's view is destroyed.
     */
    public interface ReviewCallback {
        void onResult(boolean activityOpened);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Wraps items in an ItemBatch under the same "abcItems" key that onViewCreated restores.
        outState.putSerializable( "abcItems", new ItemBatch(items) );
    }
}
