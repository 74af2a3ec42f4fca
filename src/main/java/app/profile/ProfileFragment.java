/*
 * Shows the signed-in profile: an avatar from big.png or a default, the nickname, @username and
 * email from AppPreferences, and a placeholder icon chosen by sign-in type. The sign-out row asks
 * for confirmation first. The edit row adds EditProfileFragment on top and then hides the bottom
 * navigation. When the host reports isEligibleForPaywall, extra sections appear. One reloads the
 * Firebase user and then calls refreshProfile, one calls submitEmailWithToken, and one posts
 * NavigationEvent 12. refreshProfile rereads the stored values and hides the extra sections once
 * eligibility ends.
 */
package app.profile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import achievements.AlphaTouchListener;

import app.dialog.ConfirmDialog;
import app.resources.AnimRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.google.firebase.auth.FirebaseUser;

import org.greenrobot.eventbus.EventBus;
import events2.NavigationEvent;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.File;

public class ProfileFragment extends Fragment {

    /**
     * normalImage is a badge that is visible only while big.png exists.
     */
    public ImageView bigImage, normalImage;
    public TextView nameText, usernameText;
    /**
     * Both sections are shown only while the host reports isEligibleForPaywall. layoutSecond stays
     * null if bindViews took the other branch.
     */
    public LinearLayout layoutFirst, layoutSecond;

    /**
     * Calls isEmpty on the three stored strings, so they must be non-null. getActivity is used
     * unchecked for the files directory, which holds because onViewCreated runs while the fragment
     * is attached.
     */
    private void bindViews(View view) {

        bigImage = view.findViewById(ViewIds.avatar_image);
        normalImage = view.findViewById(ViewIds.avatar_badge);

        ImageView statIcon = view.findViewById(ViewIds.stat_icon);

        nameText = view.findViewById(ViewIds.profile_name_text);
        usernameText = view.findViewById(ViewIds.profile_username_text);

        ImageView signOutIcon = view.findViewById(ViewIds.sign_out_icon);

        TextView emailText = view.findViewById(ViewIds.email_text);

        String name = AppPreferences.getUserNickName(getActivity());
        String username = AppPreferences.getUserNormalName(getActivity());
        String email = AppPreferences.getUserMail(getActivity());

        // big.png is the 512 px image saved by PhotoPreviewFragment. Its presence also decides
        // whether the badge is visible.
        File file = new File(getActivity().getFilesDir().getAbsolutePath() + "/big.png");

        if (file.exists()) {

            Bitmap myBitmap = BitmapFactory.decodeFile(getActivity().getFilesDir().getAbsolutePath() + "/big.png");
            bigImage.setImageBitmap(myBitmap);

            normalImage.setVisibility(View.VISIBLE);

        } else {

            bigImage.setImageResource(ResourceIds.ic_avatar_default);
            normalImage.setVisibility(View.GONE);
        }

        if (name.isEmpty()) {
            nameText.setVisibility(View.GONE);
        } else {
            nameText.setText(name);
        }

        if (username.isEmpty()) {
            // With no stored username, loadUserProfile is called and the field keeps its layout
            // text until refreshProfile finds a username.
            AppUtils.loadUserProfile(getActivity());
        } else {
            // An @ is prefixed, so a stored abc is shown as @abc.
            usernameText.setText("@" + username);
        }

        if (email.isEmpty()) {
            emailText.setVisibility(View.GONE);
        } else {
            emailText.setText(email);
        }

        // The placeholder icon goes on statIcon only when a nickname exists and no email is
        // stored. For example, a name with an empty email uses statIcon, while a name with an
        // email, or no name at all, uses signOutIcon.
        if (!name.isEmpty() && email.isEmpty()) {
            statIcon.setImageResource(getAvatarPlaceholder());
        } else {
            signOutIcon.setImageResource(getAvatarPlaceholder());
        }

        LinearLayout signOut = view.findViewById(ViewIds.sign_out_layout);

        AlphaTouchListener listener = new AlphaTouchListener(signOut, true);

        listener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {

                // The dialog is built from getContext. Its choice listener checks getActivity
                // again, because the fragment may be detached by the time a choice is made.
                ConfirmDialog dialog = new ConfirmDialog(getContext());
                dialog.showSimple(getResources().getString(ResourceIds2.sign_out_title), getResources().getString(ResourceIds2.sign_out_message), getResources().getString(ResourceIds2.sign_out_negative), getResources().getString(ResourceIds2.sign_out_positive), false);

                dialog.setChoiceListeners(new ConfirmDialog.ChoiceListener() {
                    @Override
                    public boolean onPositive() {

                        return false;
                    }
                    @Override
                    public boolean onNegative() {

                        // The negative choice signs out. The positive choice only returns false.
                        if (getActivity() != null) {
                            ((BaseAuthActivity)getActivity()).signOutFromCredentials(false);
                        }

                        return false;
                    }
                });

                return false;
            }
        });

        LinearLayout edit = view.findViewById(ViewIds.edit_layout);

        listener = new AlphaTouchListener(edit, true);

        listener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {

                if (getActivity() != null) {

                    FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
                    trans.setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit); // => opening/closing efect
                    // The editor is added on top instead of replacing this fragment, under the tag
                    // that PhotoPreviewFragment looks up. commitAllowingStateLoss does not throw
                    // if state was already saved.
                    trans.add(ViewIds.fragment_container, new EditProfileFragment(), "performance_edit_profile_fragment_tag").commitAllowingStateLoss();

                    // The navigation is hidden only if the fragment is still attached after 200
                    // ms. EditProfileFragment.exitEditor shows it again.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).hideBottomNavigation();
                            }
                        }
                    }, 200);
                }

                return false;
            }
        });

        layoutFirst = view.findViewById(ViewIds.first_layout);

        // All extra sections and their listeners are set up only in this branch. Otherwise
        // layoutFirst is hidden and layoutSecond is never looked up.
        if (getActivity() != null && ((BaseAuthActivity)getActivity()).isEligibleForPaywall()) {

            layoutFirst.setVisibility(View.VISIBLE);

            listener = new AlphaTouchListener(layoutFirst, true);

            listener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {

                    if (getActivity() != null && ((BaseAuthActivity)getActivity()).isUserSignedIn()) {

                        FirebaseUser currentUser = ((BaseAuthActivity)getActivity()).getCurrentUser();

                        if (currentUser != null) {

                            // refreshProfile runs when the reload completes, whether it succeeded
                            // or failed, because the task result is not checked.
                            currentUser.reload().addOnCompleteListener(new OnCompleteListener() {
                                @Override
                                public void onComplete(Task task) {

                                    refreshProfile();
                                }
                            });
                        }
                    }

                    return false;
                }
            });

            layoutSecond = view.findViewById(ViewIds.second_layout);
            layoutSecond.setVisibility(View.VISIBLE);

            TextView mail = view.findViewById(ViewIds.mail_text);
            // The two string resources are joined with a newline into one text.
            mail.setText(getResources().getString(ResourceIds2.mail_info_first) + "\n" + getResources().getString(ResourceIds2.mail_info_second));

            LinearLayout sendMail = view.findViewById(ViewIds.send_mail_layout);

            listener = new AlphaTouchListener(sendMail, true);

            listener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {

                    // Sends the email captured when the view was bound, not a fresh read from
                    // AppPreferences.
                    if (getActivity() != null) {

                        ((BaseAuthActivity)getActivity()).submitEmailWithToken(email, true, true);
                    }

                    return false;
                }
            });

            LinearLayout changeEmail = view.findViewById(ViewIds.change_email_layout);

            listener = new AlphaTouchListener(changeEmail, true);

            listener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {

                    // The change-email action is posted on the default EventBus instead of being
                    // handled here.
                    EventBus.getDefault().post(new NavigationEvent(12));

                    return false;
                }
            });

        } else {
            layoutFirst.setVisibility(View.GONE);
        }
    }

    /**
     * Maps stored sign-in types 1 to 7 to their icons. Any other value returns -1, which bindViews
     * still passes to setImageResource.
     */
    public final int getAvatarPlaceholder() {
        switch (AppPreferences.getUserSignInType(getActivity())) {
            case 1: return ResourceIds.ic_sign_in_type_1;
            case 2: return ResourceIds.ic_sign_in_type_2;
            case 3: return ResourceIds.ic_sign_in_type_3;
            case 4: return ResourceIds.ic_sign_in_type_4;
            case 5: return ResourceIds.ic_sign_in_type_5;
            case 6: return ResourceIds.ic_sign_in_type_6;
            case 7: return ResourceIds.ic_sign_in_type_7;
            default: return -1;
        }
    }

    /**
     * Unlike bindViews, it does not hide an empty nickname, and it keeps the previous username
     * when the stored one is empty.
     */
    public void refreshProfile() {

        if (getActivity() != null) {

            nameText.setText(AppPreferences.getUserNickName(getActivity()));

            String username = AppPreferences.getUserNormalName(getActivity());

            if (!username.isEmpty()) {
                usernameText.setText("@" + username);
            }

            File file = new File(getActivity().getFilesDir().getAbsolutePath() + "/big.png");

            if (file.exists()) {

                Bitmap myBitmap = BitmapFactory.decodeFile(getActivity().getFilesDir().getAbsolutePath() + "/big.png");
                bigImage.setImageBitmap(myBitmap);

                normalImage.setVisibility(View.VISIBLE);

            } else {

                bigImage.setImageResource(ResourceIds.ic_avatar_default);
                normalImage.setVisibility(View.GONE);
            }

            // The extra sections are only ever hidden here. Only bindViews makes them visible.
            if (getActivity() != null && !((BaseAuthActivity)getActivity()).isEligibleForPaywall()) {

                if (layoutFirst != null) {
                    layoutFirst.setVisibility(View.GONE);
                }

                // layoutSecond is null when bindViews took the ineligible branch.
                if (layoutSecond != null) {
                    layoutSecond.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // Binding runs after inflation, while the fragment is attached, so bindViews can use
        // getActivity.
        bindViews(view);
    }
}
