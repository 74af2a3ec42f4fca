/*
 * Builds the referral screen, choosing between two lower layouts depending on whether
 * AppUtils.isSubscribed reports a subscription. Subscribers get reward text, a referred count and
 * an invite panel, while others get a share layout whose button triggers action 16 and posts a
 * RangeInfo event. The invite panel's share button opens an InputDialog. The entered name passes
 * through submitUsername for connectivity and blank checks, then to lookupReferrerUid, which calls
 * the GET_USER_UID_BY_NAME cloud function and hands the returned uid to LegacyMigrator.
 * layoutInflater is set in onViewCreated and read later by showInvitePanel and showReferredUser,
 * so those must run after it.
 */
package app.screens;

import achievements.AlphaTouchListener;
import achievements.LegacyMigrator;
import achievements.RemoteConfigReader;

import cloud.CallResult;
import cloud.CloudFunctions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dialog.InputDialog;
import app.dialog.MessageDialog2;
import app.games.model.RangeInfo;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;

import org.greenrobot.eventbus.EventBus;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import logging.Logger;

import java.util.HashMap;
import java.util.Map;

public class ReferralFragment extends MoreBaseFragment {

    /**
     * Set from the system service in onViewCreated; until then it is null, and showInvitePanel and
     * showReferredUser both inflate through it.
     */
    public LayoutInflater layoutInflater;

    /**
     * Makes the root view focusable and gives it focus so it receives key events, then maps a
     * released back key to handleAction(16). Does nothing if the view has not been created yet.
     */
    private void registerBackKey() {
        if (getView() == null) {
            return;
        }

        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_UP is handled, so one press triggers once; returning true consumes
                // the back key, while any other key returns false and keeps its default handling.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    handleAction(16);
                    return true;
                }
                return false;
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentReferral, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on each resume so the root view retakes focus and the back listener is in place
        // whenever the screen is visible.
        registerBackKey();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a context no resources, preferences or inflater can be reached, so setup stops
        // and only the inflated layout remains.
        if (getContext() == null) {
            return;
        }

        // Uses the same action id, 16, that the back key and the share layout's button send to
        // handleAction.
        setupHeader(16);

        View share = view.findViewById(ResourceIds.shareButton);
        if (share != null) {
            new AlphaTouchListener(share, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    shareApp();
                    return false;
                }
            });
        }

        // If this lookup returns null, setup stops before any lower content is added, and the
        // later inflating methods would have no inflater.
        layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater == null) {
            return;
        }

        LinearLayout scrollInner = view.findViewById(ResourceIds.scrollInner);
        // The subscription check picks the stats layout or the share layout; the same check drives
        // the branch below, so the bound content always matches the inflated layout.
        View lowerRoot = layoutInflater.inflate(AppUtils.isSubscribed(getContext())
                ? ResourceIdsMain.referralStatsContent : ResourceIdsMain.referralShareContent, null, false);
        // Any children already in the container are removed so that only the chosen block remains.
        scrollInner.removeAllViews();
        scrollInner.addView(lowerRoot);

        if (AppUtils.isSubscribed(getContext())) {
            showReferralStats(view);
        } else {
            bindShareButton(lowerRoot);

            // Only the non-subscribed path retitles the header with the share title; the
            // subscribed path keeps whatever setupHeader set.
            TextView titleRef = view.findViewById(ResourceIds.titleText);
            if (titleRef != null) {
                titleRef.setText(getResources().getString(ResourceIds2.shareTitle));
            }
        }
    }

    // Fills in the referral reward text and the referred count
    public final void showReferralStats(View root) {
        if (getContext() == null) {
            return;
        }

        TextView textReferralEarn = root.findViewById(ResourceIds.referralEarnText);
        Object[] formatArgs = new Object[2];
        // The same remote-config reward fills both format slots, so the string can show it twice;
        // a reward of 50, for example, appears at both placeholders.
        formatArgs[1] = formatArgs[0] = new RemoteConfigReader().getReferrerReward(getContext());
        textReferralEarn.setText(getResources().getString(ResourceIds2.referralEarnText, formatArgs));

        TextView referredCount = root.findViewById(ResourceIds.referredCount);
        referredCount.setText(String.valueOf(AppPreferences.getReferredTotalCount(getContext())));

        LegacyMigrator refHelper = new LegacyMigrator();
        // When LegacyMigrator reports no referral yet, the invite panel is built; otherwise the
        // whole invite block is hidden, leaving no way to enter a referrer from this screen.
        if (!refHelper.hasReferral(getContext())) {
            showInvitePanel(root);
        } else {
            View inviteFriend = root.findViewById(ResourceIds.inviteFriend);
            if (inviteFriend != null) {
                inviteFriend.setVisibility(View.GONE);
            }
        }
    }

    // Button of the layout shown when not subscribed
    public final void bindShareButton(View container) {
        LinearLayout shareButton = container.findViewById(ResourceIds.referralButton);
        if (shareButton != null) {
            // Tapping sends action 16 to handleAction and posts RangeInfo(18) on the default
            // EventBus for other subscribers; nothing is bound if the layout lacks the button.
            new AlphaTouchListener(shareButton, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    handleAction(16);
                    EventBus.getDefault().post(new RangeInfo(18));
                    return false;
                }
            });
        }
    }

    // Shows the referred user's name in the invite panel
    public final void showReferredUser(String inputtedText) {
        // rootView comes from the base class. This runs from the referral success callback, which
        // can arrive after the view or context is gone.
        if (getContext() == null || rootView == null) {
            return;
        }

        LinearLayout panel = rootView.findViewById(ResourceIds.invitePanelContainer);

        if (panel != null) {
            // The invite panel's contents are replaced by a single row showing the name with an @
            // prefix. Because submitUsername strips @ and spaces, input "@ann" shows as "@ann",
            // not "@@ann".
            View referredRow = layoutInflater.inflate(ResourceIdsMain.referredUserRow, null, false);
            panel.removeAllViews();
            panel.addView(referredRow);

            TextView username = panel.findViewById(ResourceIds.referredUsername);
            username.setText("@" + inputtedText);
            View deleteUser = panel.findViewById(ResourceIds.deleteReferredUser);
            // The delete control only hides the invite block; it calls nothing on LegacyMigrator,
            // so the recorded referral is left as it is.
            new AlphaTouchListener(deleteUser, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    if (rootView != null) {
                        View inviteFriend = rootView.findViewById(ResourceIds.inviteFriend);
                        if (inviteFriend != null) {
                            inviteFriend.setVisibility(View.GONE);
                        }
                    }
                    return false;
                }
            });
        }
    }

    // Shows the invite panel with its share and close buttons
    public final void showInvitePanel(View rootView) {
        // Requires the container and both buttons to be in the layout, and layoutInflater to have
        // been set by onViewCreated.
        LinearLayout parent = rootView.findViewById(ResourceIds.invitePanelContainer);
        View referredRow = layoutInflater.inflate(ResourceIdsMain.invitePanel, null, false);
        // Replacing the children keeps a single panel even if the container already holds one.
        parent.removeAllViews();
        parent.addView(referredRow);

        View shareBtn = parent.findViewById(ResourceIds.inviteShareButton);
        View closeBtn = parent.findViewById(ResourceIds.inviteCloseButton);

        new AlphaTouchListener(shareBtn, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                openUsernamePrompt();

                return false;
            }
        });
        new AlphaTouchListener(closeBtn, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                // rootView here is the method parameter, which shadows the base-class field of the
                // same name.
                View inviteFriend = rootView.findViewById(ResourceIds.inviteFriend);
                if (inviteFriend != null) {
                    inviteFriend.setVisibility(View.GONE);
                }

                // After hiding the block, closing calls resetReferral on a new LegacyMigrator with
                // the current context.
                LegacyMigrator refHelper = new LegacyMigrator();
                refHelper.resetReferral(getContext());

                return false;
            }
        });
    }

    // Opens a dialog asking for the referrer's username
    public final void openUsernamePrompt() {
        InputDialog inputDialog = new InputDialog(getContext());
        // The listener is attached right after show(). Each input is trimmed here, and
        // submitUsername checks the trimmed text again for blankness.
        inputDialog.show();
        inputDialog.setListener(new InputDialog.InputListener() {
            @Override
            public void onInput(InputDialog dialog, String inputtedText) {
                String stripped = inputtedText.trim();
                submitUsername(dialog, stripped);
            }
        });
    }

    // Checks the connection, then looks up the entered username
    public final void submitUsername(InputDialog inputDialog, String inputtedText) {
        if (getContext() == null) {
            return;
        }

        // The keyboard is hidden before any dialog or loading state appears.
        AppUtils.hideKeyboardFromActivity(getActivity());
        int state = AppUtils.getConnectivityState(getContext());
        // A connectivity state of 0 is handled as offline: the user gets a message unless the
        // activity is finishing, and no lookup is made. The cast requires the context to be an
        // Activity.
        if (state == 0) {
            if (!((Activity) getContext()).isFinishing()) {
                String title = getString(ResourceIds2.noConnectionTitle);
                String message = getString(ResourceIds2.noConnectionMessage);

                MessageDialog2 alertDialog = new MessageDialog2();
                alertDialog.showMessage(getContext(), title, message);
            }
            return;
        }

        // Blank input is ignored and the dialog stays open. Otherwise every @ and space is
        // removed, so input "@jo hn" is sent as "john".
        if (!inputtedText.trim().isEmpty()) {
            inputDialog.showLoading();

            lookupReferrerUid(inputDialog,
                    inputtedText.replace("@", "").replace(" ", ""));
        }
    }

    // Looks up the referrer's uid by username and records the referral
    public final void lookupReferrerUid(final InputDialog inputDialog, final String username) {
        Map<String, Object> data = new HashMap<>();
        data.put("username", username);
        // The request carries the username plus an md5 hex, from AppUtils.md5Hex, of a fixed
        // string prefix joined with that username.
        data.put("hash", AppUtils.md5Hex("JkwoyE0mmkKVUzS/ePvltw==" + username));
        AppUtils.md5Hex("JkwoyE0mmkKVUzS/ePvltw==" + username);
        CloudFunctions functions = CloudFunctions.getInstance();
        functions.getHttpsCallable("GET_USER_UID_BY_NAME").call(data)
                .addOnCompleteListener(new OnCompleteListener<CallResult>() {
                    @Override
                    public void onComplete(Task<CallResult> task) {
                        // Any exception thrown inside this handler, such as a failed cast of the
                        // result map, is caught here and ends handling without a message.
                        try {
                            if (task.isSuccessful()) {
                                if (inputDialog != null) {
                                    // The dialog is closed before the result is examined, so an
                                    // empty or unrecognized result closes it with no further
                                    // message.
                                    inputDialog.dismiss();
                                }

                                if (task.getResult() != null && task.getResult().getData() != null) {
                                    LegacyMigrator legacyMigrator = new LegacyMigrator();
                                    HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                                    // A map holding uid means the name was found; a map holding
                                    // error carries a code for LegacyMigrator to present.
                                    if (result != null && result.containsKey("uid")) {
                                        final String uid = String.valueOf(result.get("uid"));

                                        Logger.getInstance().info("venorvrev", "invitedby: " + uid);

                                        // The fragment may have detached while the call was
                                        // running; in that case nothing is saved.
                                        if (getContext() == null) {
                                            return;
                                        }


                                        // The uid is stored, then recorded with the remote-config
                                        // reward. When LegacyMigrator reports success, the
                                        // referred name is shown in the panel and MainActivity
                                        // updates its ads.
                                        legacyMigrator.saveReferrerId(getContext(), uid);
                                        legacyMigrator.recordReferral(getContext(), uid, new RemoteConfigReader().getReferrerReward(getContext()));
                                        legacyMigrator.setCallback(new LegacyMigrator.ReferralCallback() {
                                            @Override
                                            public void onSuccess() {
                                                showReferredUser(username);

                                                if (getContext() instanceof MainActivity) {
                                                    ((MainActivity) getContext()).updateAds(true);
                                                }
                                            }
                                        });
                                    } else if (result != null && result.containsKey("error")) {
                                        HashMap<String, Object> errorResult = (HashMap<String, Object>) result.get("error");

                                        if (errorResult != null && errorResult.containsKey("code")) {
                                            // The code is read through String.valueOf and
                                            // parseInt, so an Integer 3 and a string "3" both
                                            // become 3.
                                            int errorCode = Integer.parseInt(String.valueOf(errorResult.get("code")));
                                            legacyMigrator.showReferralError(getContext(), errorCode);
                                        }

                                        if (getContext() instanceof MainActivity) {
                                            ((MainActivity) getContext()).updateAds(true);
                                        }
                                    }
                                }

                            } else {
                                // On a failed call, the exception text appears in an error dialog,
                                // and the input dialog only leaves its loading state instead of
                                // closing, so the user can try again.
                                Exception exception = task.getException();
                                if (exception != null && getContext() != null) {
                                    new MessageDialog2().showMessage(getContext(), getContext().getResources().getString(ResourceIds2.errorTitle),
                                            exception.toString());
                                }

                                if (inputDialog != null) {
                                    inputDialog.dismissLoading();
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                });
    }

    /**
     * Subscribers share a personal referral link built from their uid through LegacyMigrator.
     * Others get a plain-text send chooser with the app label, the stored language title and a
     * store listing link for this package. Each branch logs the share with its own label.
     */
    public final void shareApp() {
        Activity context = getActivity();
        if(context == null) {
            return;
        }
        if (AppUtils.isSubscribed(context)) {
            LegacyMigrator legacyMigrator = new LegacyMigrator();
            // The activity is cast to BaseAuthActivity here without the instanceof check used
            // below, so this branch requires it to be one.
            legacyMigrator.shareReferralLink(context,
                    AppUtils.getFirebaseUid(context, (((BaseAuthActivity) context).getCurrentUser())), false);

            if (context instanceof BaseAuthActivity) {
                ((BaseAuthActivity) context).logShare("Share and Earn");
            }
        } else {
            String myAppPackage = context.getPackageName();
            try {
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                final String sharingSubject = context.getResources().getString(ResourceIds2.shareSubject);
                String sharingMessage = context.getResources().getString(ResourceIds2.shareMessage, context.getApplicationInfo().loadLabel(context.getPackageManager()),
                        AppUtils.getLanguageTitleSafe(context, AppUtils.getStoredLanguageId(context)), "https://play.google.com/store/apps/details?id=" + myAppPackage);
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, sharingSubject);
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharingMessage);
                // If the chooser cannot be started, the exception is caught and the share is still
                // logged below.
                startActivity(Intent.createChooser(shareIntent, context.getResources().getString(ResourceIds2.shareTitle)));
            } catch (Exception e) {

            }

            if (context instanceof BaseAuthActivity) {
                ((BaseAuthActivity) context).logShare("Share App");
            }
        }
    }

}
