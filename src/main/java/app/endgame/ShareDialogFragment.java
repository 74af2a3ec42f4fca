/*
 * Draws a share card inside a dialog, captures it as a bitmap, saves it as a JPEG in the app
 * cache, and opens the system share chooser with that image and a text. Callers fill the fields
 * through showShareDialog or showAchievementShare before the dialog is shown, and the id fields
 * survive recreation through onSaveInstanceState and onCreate. gameId selects both the layout and
 * the binding step. Each binding path ends in shareImage once its content is ready: directly,
 * after the first layout pass, or after the week data loads. shareImage waits briefly, then
 * captures, saves and shares the image and dismisses the dialog.
 */
package app.endgame;

import achievements.AchievementManager.AchievementItem;
import app.dashboard2.TextItemAdapter;
import app.progress.StudyTimeTracker;
import app.resources.ColorRes;
import resources.DrawableIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsBatch;
import app.resources.ResourceIdsMain;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.utils.AppUtils;
import com.norvotix.utils.SpeedyLinearLayoutManager;
import com.norvotix.widgets.textview.TextViewCustom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ShareDialogFragment extends DialogFragment {

    /**
     * These stay 0 until a show method sets them or onCreate restores them. A gameId of 0 picks
     * the topic layout and matches no binding branch, so shareImage is never called.
     */
    public int appId = 0;
    public int topicId = 0;
    public int subtopicId = 0;
    public int gameId = 0;
    public int colorTheme = 0;

    /**
     * Found in onViewCreated and set INVISIBLE on screen. captureShareView draws it straight onto
     * a canvas.
     */
    public ConstraintLayout shareView;
    /**
     * Set only by showAchievementShare. bindShareDataView and buildShareText skip their content
     * when it is null.
     */
    public AchievementItem shareData;

    public ShareDialogFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs only on recreation. Keys match those written in onSaveInstanceState, and each falls
        // back to the current field value.
        if (savedInstanceState != null) {
            appId = savedInstanceState.getInt("appId", appId);
            topicId = savedInstanceState.getInt("topicId", topicId);
            subtopicId = savedInstanceState.getInt("subtopicId", subtopicId);
            gameId = savedInstanceState.getInt("gameId", gameId);
            colorTheme = savedInstanceState.getInt("colorTheme", colorTheme);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("appId", appId);
        outState.putInt("topicId", topicId);
        outState.putInt("subtopicId", subtopicId);
        outState.putInt("gameId", gameId);
        outState.putInt("colorTheme", colorTheme);
    }

    @Override
    public int getTheme() {
        // Supplies the style used when the dialog is created.
        return ResourceIdsBatch.shareDialogTheme;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        int layout;

        // Example: 31 gives the plain layout, 30 the streak layout, 37 the achievement layout, and
        // 29 or any other value the topic layout.
        if (gameId == 31) {
            layout = ResourceIdsMain.shareDialogPlain;
        } else if (gameId == 30) {
            layout = ResourceIdsMain.shareDialogStreak;
        } else if (gameId == 37) {
            layout = ResourceIdsMain.shareDialogAchievement;
        } else {
            layout = ResourceIdsMain.shareDialogTopic;
        }

        return inflater.inflate(layout, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        // Both window bars get the dialog bar color, but only when the dialog and its window
        // exist.
        if (dialog != null && dialog.getWindow() != null) {
            Window window = dialog.getWindow();
            AppUtils.applyWindowBarColors(window, ColorRes.dialogBarColor, ColorRes.dialogBarColor);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);

        if (getContext() != null) {
            shareView = view.findViewById(ResourceIds.shareContainer);
            // Hidden on screen while its content is bound and captured; the dialog is dismissed
            // after the share step.
            shareView.setVisibility(View.INVISIBLE);

            // 29: topic header, 30: weekly streak, 37: achievement; 31 is shared once laid out
            if (gameId == 29) {
                setupStatsView(view);
            } else if (gameId == 30) {
                setupRankingView(view);
            } else if (gameId == 37) {
                bindShareDataView(view);
            } else if (gameId == 31) {
                // The plain card has nothing to bind, so sharing waits for the first layout pass,
                // when shareView has a size. The listener removes itself only when a context
                // exists, so it shares once and only while attached.
                shareView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (getContext() != null) {
                            shareView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            shareImage();
                        }
                    }
                });
            }
        }
    }

    /**
     * Same mapping as on the end screen: colorTheme 1 to 6 pick their colors, and anything else
     * gives themeColorOne.
     */
    public final int getThemeColorRes() {
        switch (colorTheme) {
            case 1:
                return ColorRes.themeColorOne;
            case 2:
                return ColorRes.themeColorTwo;
            case 3:
                return ColorRes.themeColorThree;
            case 4:
                return ColorRes.themeColorFour;
            case 5:
                return ColorRes.themeColorFive;
            case 6:
                return ColorRes.themeColorSix;
        }
        return ColorRes.themeColorOne;
    }

    /**
     * Example: appId 3 with topic 2 looks up d_ph_top_2. Other appIds, or no context, give
     * defaultTopicIcon.
     */
    public final int getTopIconRes(int topicId) {
        final Context context = getContext();

        if (context != null) {
            if (appId == 2) {
                return AppUtils.getDrawableIdOrDefault(context, "d_words_top_" + topicId);
            }

            if (appId == 3) {
                return AppUtils.getDrawableIdOrDefault(context, "d_ph_top_" + topicId);
            }
        }

        return DrawableIds.defaultTopicIcon;
    }

    /**
     * Fills the same themed header as the end screen, then starts the share at once. The capture
     * itself runs after shareImage's delay.
     */
    public final void setupStatsView(View rootView) {
        if (getContext() == null) {
            return;
        }

        final View headerView = rootView.findViewById(ResourceIds.shareHeaderLayout);
        final ImageView topicIcon = rootView.findViewById(ResourceIds.topicIcon);
        final ImageView headerIcon = rootView.findViewById(ResourceIds.headerIcon);
        final TextViewCustom headerTitle = rootView.findViewById(ResourceIds.headerTitle);
        final int colorTheme = getThemeColorRes();

        headerView.setBackgroundColor(ContextCompat.getColor(getContext(), colorTheme));
        topicIcon.setImageResource(getTopIconRes(topicId));
        headerIcon.setBackground(ContextCompat.getDrawable(getContext(), DrawableIds.headerIconBackground));
        AppUtils.tintDrawable(headerIcon.getDrawable(), ContextCompat.getColor(getContext(), colorTheme));

        headerTitle.setTextHtml(getResources().getString(
                ResourceIds2.topicShareTitle,
                AppUtils.getTopicAndSubtopicNames(getContext(), appId, topicId, subtopicId, AppUtils.getLanguageId(getContext()))[1],
                "#000000"
        ));

        // Reached only when a context exists; the early return above skips the share.
        shareImage();
    }

    @SuppressLint("SetTextI18n")
    public final void setupRankingView(View rootView) {
        final RecyclerView rv = rootView.findViewById(ResourceIds.streakDaysList);
        TextView header = rootView.findViewById(ResourceIds.headerTitle);
        TextView counter = rootView.findViewById(ResourceIds.streakCounter);
        TextView counterLabel = rootView.findViewById(ResourceIds.streakCounterLabel);

        rv.setLayoutManager(new SpeedyLinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        StudyTimeTracker tracker = new StudyTimeTracker();
        // Element [1] of the array getStreak returns is the streak count shown below.
        int streak = tracker.getStreak(getContext(), AppUtils.getStoredLanguageId(getContext()))[1];

        header.setText(getResources().getString(ResourceIds2.streakHeader, String.valueOf(streak)));
        counter.setText(String.valueOf(streak));
        counterLabel.setText(getResources().getString(streak == 1 ? ResourceIds2.streakDaysSingular : ResourceIds2.streakDaysPlural, String.valueOf(streak)));

        rv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Seven equal slots from the measured width, with the remainder dropped by integer
                // division.
                int userItemWidth = rv.getMeasuredWidth() / 7;

                StudyTimeTracker tracker = new StudyTimeTracker();
                tracker.setListener(new StudyTimeTracker.DurationListener() {
                    @Override
                    public void onDurationsLoaded(ArrayList weekLabelList) {
                        if (getContext() != null) {
                            TextItemAdapter adapter = new TextItemAdapter(
                                    getContext(),
                                    weekLabelList,
                                    userItemWidth,
                                    false,
                                    false
                            );

                            rv.setAdapter(adapter);
                            rv.suppressLayout(true);
                            // Sharing starts only after the week items are in the list, so the
                            // capture includes them.
                            shareImage();
                        }
                    }
                });
                tracker.loadWeek(getContext());
            }
        });
    }

    /**
     * All ids and the theme are set before show(), because onCreateView and onViewCreated read
     * them. The dialog is added without a tag.
     */
    public void showShareDialog(FragmentManager manager, int appId, int topicId, int subtopicId, int gameId, int theme) {
        this.appId = appId;
        this.topicId = topicId;
        this.subtopicId = subtopicId;
        this.gameId = gameId;
        this.colorTheme = theme;

        // Must come after the fields above are set; this call leads to view creation, where gameId
        // is read.
        show(manager, null);
    }

    public void showAchievementShare(FragmentManager manager, int theme, AchievementItem item) {
        // The theme argument is stored as gameId, not colorTheme, so passing 37 selects the
        // achievement layout and binding. The other ids keep their current values.
        this.gameId = theme;
        this.shareData = item;

        show(manager, null);
    }

    public final void bindShareDataView(View view) {
         if (getContext() != null) {
             // Uses the unlocked bitmap from shareData, or the default icon when it returns null,
             // and sets the item's name.
             if (shareData != null) {
                 ImageView achievementIcon = view.findViewById(ResourceIds.achievementIcon);
                 TextViewCustom achievementName = view.findViewById(ResourceIds.achievementName);
                 Bitmap achImg = shareData.loadUnlockedIcon(getContext());

                 if (achImg != null) {
                     achievementIcon.setImageBitmap(achImg);
                 } else {
                     achievementIcon.setImageResource(DrawableIds.defaultAchievementIcon);
                 }

                 achievementName.setText(shareData.name);
             }
         }

         // Runs even with no context or no shareData, so the card is then shared as inflated.
         shareImage();
    }

    public final void shareImage() {
        // Posts the capture 150 ms later on a Handler tied to the calling thread's looper.
        // Capture, save and chooser each run only if the previous step returned non-null.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bitmap screenshotBm = captureShareView();

                if (screenshotBm != null) {
                    Uri uri = saveScreenshot(screenshotBm);

                    if (uri != null) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        // Grants the receiving app read access to the content URI. The MIME type
                        // matches the JPEG written by saveScreenshot.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareIntent.setType("image/jpeg");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        // gameId 37 takes the text from buildShareText. Otherwise the plain text
                        // (31) or the game text, followed by a store link built from the package
                        // name and a newline.
                        shareIntent.putExtra(Intent.EXTRA_TEXT, gameId == 37 ? getShareText(ShareDialogFragment.this) :
                                getContext().getResources().getString(
                                        gameId == 31 ? ResourceIds2.sharePlainText : ResourceIds2.shareGameText
                                ) + " https://play.google.com/store/apps/details?id="
                                        + getContext().getPackageName() + "\n"
                        );

                        startActivity(Intent.createChooser(shareIntent, getString(ResourceIds2.shareChooserTitle)));
                    }
                }

                try {
                    // Dismisses whether or not the share was started; any exception is swallowed.
                    dismiss();
                } catch (Exception ignored) {}
            }
        }, 150);
    }

    public final Bitmap captureShareView() {
        if (shareView != null) {
            try {
                // Bitmap.createBitmap throws for zero width or height, for example before layout.
                // The exception is caught and null is returned, so no share follows.
                Bitmap bitmap = Bitmap.createBitmap(shareView.getWidth(),
                        shareView.getHeight(), Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(bitmap);
                shareView.draw(canvas);

                return bitmap;
            } catch (Exception ignored) {}
        }

        return null;
    }

    private Uri saveScreenshot(Bitmap bitmap) {
        if (getContext() != null) {
            try {
                // mkdirs simply returns false when the folder already exists, so writing still
                // works.
                File screenshotFolder = new File(getContext().getCacheDir(), "images");
                screenshotFolder.mkdirs();

                // Fixed name, so each share overwrites the previous image in the cache.
                File file = new File(screenshotFolder, "fel_share_screenshot_.jpg");
                FileOutputStream fos = new FileOutputStream(file);

                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.close();

                getContext().getPackageName();

                // FileProvider maps the file to a content URI under the package name plus
                // ".sharefileprovider", which must match the app's declared provider. A failure to
                // write is logged by the catch and gives null.
                return FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".sharefileprovider", file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public final String buildShareText() {
        if (getActivity() != null && shareData != null) {
            // Each message is formatted with shareData.value and this link.
            String link = " https://play.google.com/store/apps/details?id="
                    + getActivity().getPackageName() + "\n";

            // A missing shareData, types outside 1 to 4, or no activity give an empty
            // string.
            if (shareData.type == 1) {
                return getResources().getString(ResourceIds2.achievementShareTypeOne, String.valueOf(shareData.value), link);
            } else if (shareData.type == 2) {
                return getResources().getString(ResourceIds2.achievementShareTypeTwo, String.valueOf(shareData.value), link);
            } else if (shareData.type == 3) {
                return getResources().getString(ResourceIds2.achievementShareTypeThree, String.valueOf(shareData.value), link);
            } else if (shareData.type == 4) {
                // For type 4, ids up to 6 pick the low message: id 6 gives low and id 7 gives
                // high.
                return getResources().getString(shareData.id <= 6 ? ResourceIds2.achievementShareTypeFourLow : ResourceIds2.achievementShareTypeFourHigh, String.valueOf(shareData.value), link);
            }
        }

        return "";
    }

    /**
     * Static accessors forward to the fragment passed in; the delayed share Runnable uses
     * getShareText.
     */
    public static Bitmap getCapturedBitmap(ShareDialogFragment fragment) {
        return fragment.captureShareView();
    }

    public static Uri saveBitmapUri(ShareDialogFragment fragment, Bitmap bitmap) {
        return fragment.saveScreenshot(bitmap);
    }

    public static String getShareText(ShareDialogFragment fragment) {
        return fragment.buildShareText();
    }

    public static int getGameId(ShareDialogFragment fragment) {
        return fragment.gameId;
    }

    public static ConstraintLayout getShareView(ShareDialogFragment fragment) {
        return fragment.shareView;
    }

    public static void triggerShare(ShareDialogFragment fragment) {
        fragment.shareImage();
    }
}
