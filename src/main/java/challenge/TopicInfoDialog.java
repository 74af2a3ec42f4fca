/*
 * Shows a popup, anchored at caller-given margins, that describes the current word as a stack of
 * rows: its topic and subtopic names, grammar details, a hint and a translation. The caller
 * supplies the position, the language and the number of rows through show, which keeps them in the
 * arguments for onCreate. onViewCreated positions the frame and fills the rows from the words
 * database, the word details and preferences. It then waits for the first layout to correct the
 * vertical offset and play a scale-in animation over a fading background. animateOut plays the
 * reverse and dismisses once it has finished.
 */
package challenge;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.database.WordsDbHelper;
import app.model3.WordDescription;
import app.progress.GameLoadTask;
import app.resources.ColorRes;
import app.resources.ResourceIdsBatch;
import app.resources.ResourceIdsMain;
import resources.StringIds;
import app.resources.ViewIds;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

// Info popup showing topic, subtopic and word details

public class TopicInfoDialog extends DialogFragment {

    /**
     * Root of the inflated layout; animateOut finds its views through it and does nothing while it
     * is null.
     */
    private View rootView;

    /**
     * Pixel offsets of the popup frame within the dialog: marginRight is applied at once, while
     * marginTop is applied only after the first layout, adjusted by the container height.
     */
    private int marginTop = 0;
    private int marginRight = 0;

    /**
     * Highest row number shown; rows are numbered from 2 to rowCount, so values below 2 give an
     * empty list.
     */
    private int rowCount = 0;
    /**
     * Language of the word whose details and hint are shown; the topic names are queried in the UI
     * language instead.
     */
    private int languageId = 0;

    public static class ListenerHolder {
        private TopicInfoDialog.Callback listener;
    }

    private TopicInfoDialog.ListenerHolder listenerHolder;

    public TopicInfoDialog() {

    }

    @Override
    public int getTheme() {
        return ResourceIdsBatch.popupDialogTheme;
    }

    public interface Callback {
    }

    /**
     * Creates the holder lazily, so setListener always has one to write into.
     */
    public TopicInfoDialog.ListenerHolder getListenerHolder() {
        if (listenerHolder != null) return listenerHolder;

        listenerHolder = new TopicInfoDialog.ListenerHolder();

        return listenerHolder;
    }

    public void setListener(TopicInfoDialog.Callback listener) {
        getListenerHolder().listener = listener;
    }

    /**
     * Stores the layout inputs before showing, because onViewCreated reads them when the view is
     * built; showNow runs that synchronously, so they must be set first. They are also kept in the
     * arguments, from which onCreate reads them back when the system restores the dialog.
     * Exceptions from showNow, such as a state-loss failure, are swallowed and the dialog just does
     * not appear.
     */
    public void show(FragmentManager host, int marginTop, int marginRight, int languageId, int rowCount) {
        this.marginTop = marginTop;
        this.marginRight = marginRight;
        this.languageId = languageId;
        this.rowCount = rowCount;

        Bundle args = new Bundle();
        args.putIntArray("layout", new int[]{marginTop, marginRight, languageId, rowCount});
        setArguments(args);

        try {
            this.showNow(host, null);
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The array order must match the one written by show: marginTop, marginRight, languageId,
        // rowCount.
        int[] layout = getArguments() != null ? getArguments().getIntArray("layout") : null;
        if (layout != null) {
            marginTop = layout[0];
            marginRight = layout[1];
            languageId = layout[2];
            rowCount = layout[3];
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(ResourceIdsMain.topicInfoDialog, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        if (dialog != null && dialog.getWindow() != null) {
            AppUtils.applyWindowBarColors(dialog.getWindow(), ColorRes.dialogBar, ColorRes.dialogBar);
            // A transparent window background leaves the layout's own background view, faded in
            // separately, as the only backdrop.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;

        if (getActivity() == null) return;

        final View mainView = rootView.findViewById(ViewIds.popupFrame);
        final View popupView = rootView.findViewById(ViewIds.popupContainer);
        final View rvView = rootView.findViewById(ViewIds.contentLayout);
        final View mainContainer = rootView.findViewById(ViewIds.mainContainer);
        final View bgView = rootView.findViewById(ViewIds.background);

        // The direction comes from AppUtils.isRtlLayout and is set explicitly on the content and
        // again on each row.
        rvView.setLayoutDirection(AppUtils.isRtlLayout(getContext()) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

        bgView.setAlpha(0);

        // The container stays hidden until after the first layout, so it is not seen before the
        // top margin is corrected and the animation starts.
        mainContainer.setVisibility(View.INVISIBLE);

        RelativeLayout.LayoutParams mlp = (RelativeLayout.LayoutParams) mainView.getLayoutParams();
        // Only the right margin is set now; the top margin needs measured heights and is applied
        // in the layout listener.
        mlp.setMargins(0, 0, marginRight, 0);
        mainView.setLayoutParams(mlp);

        // Rows are added before layout so their height is included in the measurements the
        // listener uses.
        populateRows();

        mainView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mainView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Shifts the frame up by half of its extra height over the container: e.g. a 400
                // px frame with a 300 px container gives correctionY 50, so a marginTop of 200
                // becomes a top margin of 150.
                int correctionY = (int) ((mainView.getMeasuredHeight() - mainContainer.getMeasuredHeight()) / 2.0f);

                RelativeLayout.LayoutParams mlp = (RelativeLayout.LayoutParams) mainView.getLayoutParams();
                mlp.setMargins(0, marginTop - correctionY, marginRight, 0);
                mainView.setLayoutParams(mlp);

                // Scales from 0 to 1 around the right edge (pivot x 1 means the full width) and
                // the vertical middle over 350 ms, overshooting slightly before settling.
                Animation animationScale = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0.5f);
                animationScale.setDuration(350);
                animationScale.setInterpolator(new OvershootInterpolator());
                popupView.startAnimation(animationScale);

                bgView.animate().alpha(1).setDuration(250).start();

                // Posting defers showing the container until after this layout callback, by which
                // time the scale animation has started from zero.
                mainContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        mainContainer.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    /**
     * Plays the opening animation in reverse and then dismisses. If rootView or either view is
     * missing, nothing animates and the dialog is not dismissed.
     */
    public void animateOut() {
        if (rootView == null) {
            return;
        }

        View bgView = rootView.findViewById(ViewIds.background);
        View popupView = rootView.findViewById(ViewIds.popupContainer);

        if (bgView != null && popupView != null) {
            Animation animationScale = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0.5f);
            animationScale.setDuration(350);
            // fillAfter keeps the popup at scale zero instead of snapping back to full size in the
            // gap before dismissal.
            animationScale.setFillAfter(true);
            animationScale.setInterpolator(new AnticipateInterpolator());
            popupView.startAnimation(animationScale);

            bgView.animate().alpha(0).setStartDelay(150).setDuration(300).start();

            // The 380 ms delay lets the 350 ms scale finish before the dialog is removed; dismiss
            // errors are ignored.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        dismiss();
                    } catch (Exception e) {
                    }
                }
            }, 380);
        }
    }

    /**
     * Returns the topic and subtopic translations in the given language as a two-element array,
     * reading only the first row. Both entries stay null when the cursor is null or has no row.
     * That happens when either the topic or the subtopic lacks a translation in that language,
     * since the join then yields nothing.
     */
    private String[] queryTranslations(Context context, int topicId, int subtopicId, int languageID) {
        String[] value = new String[2];

        // The ids are ints, so they are concatenated straight into the SQL text.
        String sql = "Select t.languageTranslation, s.languageTranslation from " +
                "(Select LanguageTranslation from topicTranslations where topicID = " + topicId + " and languageID = " + languageID + ") as t " +
                "Join subtopicTranslations as s on s.subtopicID = " + subtopicId + " and s.languageID = " + languageID;

        WordsDbHelper dbHelper = WordsDbHelper.getWordsInstance(context);

        Cursor cursor = dbHelper.query(sql);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                value[0] = cursor.getString(0);
                value[1] = cursor.getString(1);
            }

            cursor.close();
        }

        return value;
    }

    private void populateRows() {
        if (getContext() == null) return;

        if (rootView == null) return;

        int uiLangId = AppUtils.getLanguageId(getContext());

        WordDescription word = new GameLoadTask(getContext()).loadWordDetails(2, languageId);

        TextView titleText;
        TextView infoText;
        TextView subtopicTitleText;
        TextView subtopicInfoText;
        String info;

        LayoutInflater inflater = LayoutInflater.from(getContext());

        LinearLayout content = rootView.findViewById(ViewIds.rowsContainer);
        content.removeAllViewsInLayout();

        // Example: rowCount 5 builds rows 2, 3, 4 and 5, and row 5 is skipped when
        // AppUtils.isSimilarLanguage is true. Row numbers above 5 inflate a plain row and leave
        // its texts as the layout has them.
        for (int i = 2; i <= rowCount; i++) {

            if (i == 5 && AppUtils.isSimilarLanguage(getContext())) {
                continue;
            }

            // Row 2 uses the header layout, which has a second title and info pair for the
            // subtopic.
            View view = inflater.inflate(i == 2 ? ResourceIdsMain.topicInfoHeaderRow : ResourceIdsMain.topicInfoRow, null);

            view.setLayoutDirection(AppUtils.isRtlLayout(getContext()) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

            content.addView(view, -1, -2);

            titleText = view.findViewById(ViewIds.rowTitle);
            infoText = view.findViewById(ViewIds.rowInfo);

            switch (i) {
                case 2: {

                    subtopicTitleText = view.findViewById(ViewIds.rowTitleSecond);
                    subtopicInfoText = view.findViewById(ViewIds.rowInfoSecond);

                    // Topic and subtopic ids are looked up for the word's language, but their
                    // names are queried in the UI language.
                    int topic = AppUtils.getTopicId(getContext(), 2, languageId);
                    int subtopic = AppUtils.getSubtopicId(getContext(), 2, languageId);

                    String[] translations = queryTranslations(getContext(), topic, subtopic, uiLangId);

                    titleText.setText(getResources().getString(StringIds.infoTopic));
                    infoText.setText(translations[0]);

                    subtopicTitleText.setText(getResources().getString(StringIds.infoSubtopic));
                    subtopicInfoText.setText(translations[1]);
                }
                break;
                case 3: {
                    titleText.setText(getResources().getString(StringIds.infoGrammar));

                    info = "";

                    // Each of the three grammar fields is skipped when it is null, empty, or the
                    // text "null" or "0"; the remaining ones are joined with ", ", e.g. "A", "0",
                    // "B" gives "A, B".
                    if (word.getLearnPosTrlNative() != null && !word.getLearnPosTrlNative().isEmpty() && !word.getLearnPosTrlNative().equalsIgnoreCase("null") && !word.getLearnPosTrlNative().equalsIgnoreCase("0")) {
                        info += word.getLearnPosTrlNative();
                    }

                    if (word.getLearnGenderTrlNative() != null && !word.getLearnGenderTrlNative().isEmpty() && !word.getLearnGenderTrlNative().equalsIgnoreCase("null") && !word.getLearnGenderTrlNative().equalsIgnoreCase("0")) {
                        info += !info.isEmpty() ? ", " : "";
                        info += word.getLearnGenderTrlNative();
                    }

                    if (word.getLearnNumbTrlNative() != null && !word.getLearnNumbTrlNative().isEmpty() && !word.getLearnNumbTrlNative().equalsIgnoreCase("null") && !word.getLearnNumbTrlNative().equalsIgnoreCase("0")) {
                        info += !info.isEmpty() ? ", " : "";
                        info += word.getLearnNumbTrlNative();
                    }

                    infoText.setText(info);
                }
                break;
                case 4: {
                    titleText.setText(getResources().getString(StringIds.infoHint));
                    // The hint comes from preferences, looked up with the language and the word
                    // itself.
                    infoText.setText(AppPreferences.getChallengeHint(getContext(), languageId, word.getLearnWord()));
                }
                break;
                case 5: {
                    titleText.setText(getResources().getString(StringIds.infoTranslation));
                    infoText.setText(word.getNativeWord());
                }
                break;
            }
        }
    }
}
