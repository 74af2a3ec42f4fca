/*
 * Shared base for the settings screens. onViewCreated reads the launch arguments and loads the
 * course settings and subscription state. setupHeader titles the common header and wires its back
 * button. handleAction turns a screen id into navigation, either by handing this fragment to
 * replaceFragmentAnimated or by posting Counter and RangeInfo events on the EventBus. Subclasses
 * must call super.onViewCreated before setupHeader, because the header is looked up in rootView.
 */
package app.screens;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import achievements.AlphaTouchListener;
import app.games.model.GameSettings2;
import app.progress.SubscriptionManager;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ViewIds;
import org.greenrobot.eventbus.EventBus;
import logging.Logger;
import model3.Counter;
import app.games.model.RangeInfo;

public abstract class MoreBaseFragment extends Fragment {

    public int action;
    /**
     * Read from the "session" argument, and 0 when it is absent; it is sent in every Counter
     * event.
     */
    public long sessionId;
    /**
     * Chooses the branch in handleAction; it stays 2 when there are no arguments or no "openFrom"
     * key.
     */
    public int openFrom = 2;

    public View rootView;
    /**
     * Loaded for the current course in onViewCreated and null before that, so subclasses read it
     * only after calling super.
     */
    public GameSettings2 prefs;
    /**
     * True when the subscription is active for the stored language id; it is recomputed on every
     * view creation.
     */
    public boolean hasAccess;

    /**
     * Returns the alternate font icon only when the stored text font dimension is exactly 2.
     */
    public int getThemeIcon()
    {
        if(AppPreferences.getTextFontDimension(getContext()) == 2)
        {
            return ResourceIds.ic_font_size_alt;
        }
        else
        {
            return ResourceIds.ic_font_size;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        // Set here so setupHeader can find the header even when a subclass does not assign
        // rootView itself.
        rootView = view;

        if(getArguments() != null)
        {
            openFrom = getArguments().getInt("openFrom", 2);
            sessionId = getArguments().getLong("session");
            action = getArguments().getInt("action");
        }

        prefs = AppPreferences.getSettingsForCurrentCourse(getActivity());

        hasAccess = SubscriptionManager.getInstance(getContext()).isActiveForCourse(AppUtils.getStoredLanguageId(getContext()));
    }

    public void handleAction(int id)
    {
        Logger.getInstance().log("vjreiopvjnrvklev", id + " " + openFrom);
        if(openFrom == 4)
        {
            AppUtils.replaceFragmentAnimated(getActivity(), this);

            // In the first three branches, RangeInfo(7) is posted for every id except 18.
            if(id != 18)
                EventBus.getDefault().post(new RangeInfo(7));
        }
        else if(openFrom == 3)
        {
            // For example, openFrom 3 with id 27 posts Counter(sessionId, 2, 27, -1) and then
            // RangeInfo(7).
            EventBus.getDefault().post(new Counter(sessionId, 2, id, -1));

            if(id != 18)
                EventBus.getDefault().post(new RangeInfo(7));
        }
        else if(openFrom == 2 && id != 29 && id != 7 && id != 9 && id != 31 && id != 32)
        {
            // In the openFrom 2 branch, ids 34 and 36 hand the fragment to replaceFragmentAnimated
            // instead of posting. Ids 29, 7, 9, 31 and 32 skip this branch and fall to the mapping
            // below.
            if(id != 34 && id != 36)
                EventBus.getDefault().post(new Counter(sessionId, 2, id, -1));
            else
                AppUtils.replaceFragmentAnimated(getActivity(), this);

            if(id != 18)
                EventBus.getDefault().post(new RangeInfo(7));
        }
        else
        {
            // pick the screen to go back to; 31 and 32 keep the default target
            int targetId = 18;

            // Reached for openFrom values other than 2, 3 and 4, and for the ids the openFrom 2
            // branch excludes. For example, id 7 under openFrom 2 maps to target 0.
            if (id == 4) {
                targetId = 0;
            } else if (id == 11) {
                targetId = 27;
            } else if (id == 18 || id == 21 || id == 24 || id == 27 || id == 29 || id == 40) {
                targetId = 0;
            } else if (id == 48) {
                targetId = 4;
            } else if (id == 55 || id == 7 || id == 8 || id == 9) {
                targetId = 0;
            } else if (id == 15) {
                targetId = 27;
            } else if (id == 16) {
                targetId = 0;
            } else if (id == 34 || id == 35 || id == 36) {
                targetId = 0;
            } else if (id == 37) {
                targetId = 27;
            } else if (id != 31 && id != 32) {
                // An unlisted id such as 50 posts RangeInfo(7) and Counter(sessionId, 2, 50, -1).
                // The -1 target then stops the final post.
                EventBus.getDefault().post(new RangeInfo(7));
                EventBus.getDefault().post(new Counter(sessionId, 2, id, -1));
                targetId = -1;
            }

            // Listed ids post the three-argument Counter: for example, id 48 gives
            // Counter(sessionId, 4, -1) and id 11 gives Counter(sessionId, 27, -1).
            if (targetId != -1)
                EventBus.getDefault().post(new Counter(sessionId, targetId, -1));
        }
    }

    public void setupHeader(int actionId) {

        // Without a context nothing is set up, not even the back handler.
        if (getContext() == null)
        {
            return;
        }

        Logger.getInstance().log("reefververe", actionId + "");

        // The annotation silences the lint check on casting the looked-up view to LinearLayout.
        @SuppressLint("WrongViewCast") LinearLayout header = rootView.findViewById(ViewIds.header_layout);

        if (header != null) {

            // The header takes the configuration's layout direction, so right-to-left locales
            // mirror it.
            int direction = getResources().getConfiguration().getLayoutDirection();
            header.setLayoutDirection(direction);

            TextViewCustom btnTitle = header.findViewById(ViewIds.header_title);

            ImageView btnBack = header.findViewById(ViewIds.header_back_icon);

            if (btnBack != null)
                btnBack.setImageResource(ResourceIds.ic_back);

            // Titles are set only while attached to an activity, but the back handler below is
            // wired either way. Unlisted ids keep the title and visibility from the layout.
            if (getActivity() != null) {
                switch (actionId) {
                    case 0:
                        // Id 0 sets the title directly, without refreshTextSize and without
                        // changing the header's visibility.
                        btnTitle.setText(getResources().getString(ResourceIds2.more_title));
                        break;
                    case 4:
                        header.setVisibility(View.VISIBLE);
                        setHeaderText(btnTitle, getResources().getString(ResourceIds2.header_title_4));
                        break;
                    case 7:
                        header.setVisibility(View.VISIBLE);
                        setHeaderText(btnTitle, getResources().getString(ResourceIds2.about_title));
                        break;
                    case 8:
                        header.setVisibility(View.VISIBLE);
                        setHeaderText(btnTitle, getResources().getString(ResourceIds2.header_title_8));
                        break;
                    case 9:
                        header.setVisibility(View.VISIBLE);
                        setHeaderText(btnTitle, getResources().getString(ResourceIds2.header_title_9));
                        break;
                    case 15:
                        header.setVisibility(View.VISIBLE);
                        setHeaderText(btnTitle, getResources().getString(ResourceIds2.font_size_title));
                        break;
                    case 16:
                        header.setVisibility(View.VISIBLE);
                        setHeaderText(btnTitle, getResources().getString(AppUtils.isAlternateTitleEnabled(getContext()) ? ResourceIds2.header_title_16_alt : ResourceIds2.header_title_16));
                        break;
                    case 18:
                        header.setVisibility(View.VISIBLE);
                        setHeaderText(btnTitle, getResources().getString(ResourceIds2.header_title_18));
                        break;
                    case 21:
                        header.setVisibility(View.VISIBLE);
                        setHeaderText(btnTitle, getResources().getString(ResourceIds2.header_title_21));
                        break;
                    case 24:
                        header.setVisibility(View.VISIBLE);
                        setHeaderText(btnTitle, getResources().getString(ResourceIds2.header_title_24));
                        break;
                    case 27:
                        header.setVisibility(View.VISIBLE);
                        setHeaderText(btnTitle, getResources().getString(ResourceIds2.appearance_title));
                        break;
                    case 29:
                        header.setVisibility(View.VISIBLE);
                        setHeaderText(btnTitle, getResources().getString(ResourceIds2.header_title_29));
                        break;
                    case 31:
                        header.setVisibility(View.VISIBLE);
                        setHeaderText(btnTitle, getResources().getString(ResourceIds2.header_title_31));
                        break;
                    case 32:
                        header.setVisibility(View.VISIBLE);
                        setHeaderText(btnTitle, getResources().getString(ResourceIds2.header_title_32));
                        break;
                    case 34:
                        header.setVisibility(View.VISIBLE);
                        setHeaderText(btnTitle, getResources().getString(ResourceIds2.header_title_34));
                        break;
                    case 36:
                        header.setVisibility(View.VISIBLE);
                        setHeaderText(btnTitle, getResources().getString(ResourceIds2.header_title_36));
                        break;
                    case 37:
                        header.setVisibility(View.VISIBLE);
                        setHeaderText(btnTitle, getResources().getString(ResourceIds2.appearance_extra_title));
                        break;
                    case 40:
                        header.setVisibility(View.VISIBLE);
                        setHeaderText(btnTitle, getResources().getString(ResourceIds2.header_title_40));
                        break;
                    case 48:
                        header.setVisibility(View.VISIBLE);
                        setHeaderText(btnTitle, getResources().getString(ResourceIds2.learn_games_title));
                        break;
                    case 55:
                        header.setVisibility(View.VISIBLE);
                        setHeaderText(btnTitle, getResources().getString(ResourceIds2.privacy_title));
                        break;
                    default:
                        break;
                }
            }

            // An id of -1 leaves the back button without a touch handler.
            if (actionId != -1) {
                LinearLayout back = header.findViewById(ViewIds.header_back_button);

                if (back != null) {
                    // setupHeader makes the back button visible only for these seven ids. For
                    // other ids its visibility stays as the layout defines it, although the touch
                    // handler is still attached.
                    if (actionId == 4 || actionId == 40 || actionId == 8 || actionId == 15 || actionId == 18 || actionId == 24 || actionId == 34)
                        back.setVisibility(View.VISIBLE);

                    new AlphaTouchListener(back, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                        @Override
                        public boolean onTouched(View view) {
                            // Tapping back re-enters handleAction with the header's own id, the
                            // same path the subclasses' back key takes.
                            handleAction(actionId);
                            return false;
                        }
                    });
                }
            }
        }
    }

    public final void setHeaderText(TextViewCustom txtTitle, String text) {
        // The custom view refreshes its text size before the new title is set; every titled case
        // except 0 goes through here.
        txtTitle.refreshTextSize();
        txtTitle.setText(text);
    }
}
