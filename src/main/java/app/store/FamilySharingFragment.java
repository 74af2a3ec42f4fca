/*
 * Shows the members of one family subscription and lets the owner invite or revoke them. configure
 * must set the owner flag and subscription id before the view exists, because onViewCreated only
 * wires the screen when that id is non-empty. setupViews binds the touch handlers, draws the list
 * from the member JSON cached in AppPreferences under the subscription id, then fetches fresh JSON
 * with a Firebase ID token; a reply carrying "members" overwrites the cache and rebuilds the list.
 * Revoking goes through sendInvite and the Revoke* classes, whose success handler fetches again.
 * Host callbacks live in one lazily created Callbacks holder.
 */
package app.store;

import achievements.AlphaTouchListener;
import achievements.RemoteConfigReader;
import app.adapter3.FamilyPhotoAdapter;
import app.dialog.FamilyInviteDialog;
import app.dialog.LoadingDialog2;
import app.dialog.MessageDialog2;
import app.dialog.ConfirmDialog;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import model3.FamilyMember;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilySharingFragment extends Fragment {

    public View rootView = null;
    public Context attachedContext;

    /**
     * Selects the owner layout, where the header acts as a menu and back is forwarded to the host,
     * over the member layout, where the back control and back key call showUpgradeDialog; it also
     * decides whether a fetch or revoke error calls showUpgradeDialog.
     */
    public boolean owner = false;
    /**
     * Key for the cached member JSON, last path segment of the fetch URL and a field of the revoke
     * body; when null or empty, setupViews never runs.
     */
    public String subscriptionId;
    public Callbacks listenerHolder;

    /**
     * Makes logFamilyInvite fire at most once per fragment instance, even though buildMemberList
     * runs on every list rebuild.
     */
    public boolean notifiedActivity = false;

    /**
     * Created by the first fetch and reused by later ones; onDestroy stops and clears it, so a
     * fetch after that would build a new queue.
     */
    private RequestQueue requestQueue;

    public TextViewCustom headerText;
    /**
     * Value from AppUtils.getColorHex that replaces the literal "#000000" in the seat and revoke
     * strings; it is set in setupViews and stays null until then.
     */
    public String countryCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentFamilySharing, container, false);
    }

    public interface BackListener {
        void onBackPressed();
    }

    public interface DestroyListener {
        void onDestroyRequested();
    }

    public interface ActionListener {
        void onActionSelected();
    }

    /**
     * Holds the three optional host callbacks; any field may stay null, and each call site checks
     * it before use.
     */
    public static class Callbacks {
        public BackListener backListener;
        public DestroyListener destroyListener;
        public ActionListener actionListener;
    }


    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;
        attachedContext = getActivity();
        // Without a subscription id there is nothing to fetch or read from the cache, so the view
        // is left unwired.
        if (subscriptionId != null && !subscriptionId.isEmpty()) {
            setupViews();
        }
    }

    private void setupViews() {
        countryCode = AppUtils.getColorHex(attachedContext);
        // The view with id backButton serves as the add/lock control here: owners get it hidden,
        // and for members a tap leads to showUpgradeDialog.
        View addMember = rootView.findViewById(ViewIds.backButton);
        headerText = rootView.findViewById(ViewIds.familyActionText);

        if (owner) {
            TextViewCustom headerMember = rootView.findViewById(ViewIds.titleText);
            headerMember.setText(attachedContext.getResources().getString(ResourceIds2.familyMembersTitle));
            addMember.setVisibility(View.INVISIBLE);
            headerText.setVisibility(View.VISIBLE);

            //MARK: Menu
            AlphaTouchListener alphaTouchMenu = new AlphaTouchListener(headerText, true);
            // For owners the header text becomes a menu trigger that only forwards to the host's
            // ActionListener, if one is set.
            alphaTouchMenu.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    if (listenerHolder != null) {
                        if (listenerHolder.actionListener != null) {
                            listenerHolder.actionListener.onActionSelected();
                        }
                    }
                    return false;
                }
            });
        } else {
            AlphaTouchListener alphaTouchLock = new AlphaTouchListener(addMember, true);
            alphaTouchLock.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    showUpgradeDialog();
                    return false;
                }
            });
        }

        View sendInviteBtn = rootView.findViewById(ViewIds.inviteButton);
        AlphaTouchListener alphaTouchInvite = new AlphaTouchListener(sendInviteBtn, true);
        alphaTouchInvite.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                // Each tap opens a new invite dialog, and its dismissal re-fetches the members so
                // an invite sent from it shows up in the list.
                FamilyInviteDialog familyInviteDialog = new FamilyInviteDialog();
                familyInviteDialog.showInviteDialog(getAttachedContext(FamilySharingFragment.this), getSubscriptionId(FamilySharingFragment.this));
                familyInviteDialog.setDismissCallback(new FamilyInviteDialog.InviteDismissCallback() {
                    @Override
                    public void onDismiss() {
                        fetchMembersFromServer(getAttachedContext(FamilySharingFragment.this));
                    }
                });
                return false;
            }
        });

        // The cached list is drawn first so the screen has content while the network fetch is in
        // flight; the fetch then replaces it.
        setupMemberList(attachedContext);
        fetchMembersFromServer(attachedContext);
    }

    /**
     * Reached when a non-owner hits the locked control or back key, or when a fetch or revoke
     * error with a message occurs for a non-owner; it only asks AppUtils to replace this fragment
     * with an animation.
     */
    public void showUpgradeDialog() {
        AppUtils.replaceFragmentAnimated(getActivity(), this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The key listener is attached again on each resume, and the root view has to hold focus
        // to receive key events.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the release of the back key is handled and consumed: owners hand it to
                    // the host's BackListener (nothing happens if none is set), members go to
                    // showUpgradeDialog. Every other key falls through.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        if (owner) {
                            if (listenerHolder != null) {
                                if (listenerHolder.backListener != null) {
                                    listenerHolder.backListener.onBackPressed();
                                }
                            }
                        } else {
                            showUpgradeDialog();
                        }
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // The host is notified first, then the fetch queue is stopped and dropped.
        if (listenerHolder != null) {
            if (listenerHolder.destroyListener != null) {
                listenerHolder.destroyListener.onDestroyRequested();
            }
        }
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
        super.onDestroy();
    }

    //MARK: Callbacks
    public Callbacks getOrCreateListenerHolder() {
        // Lazy creation lets the three setters run in any order, and each keeps the listeners the
        // others stored.
        return listenerHolder != null ? listenerHolder : (listenerHolder = new Callbacks());
    }

    //MARK: Admin model
    public final ArrayList<FamilyMember> buildMemberList(Context context) {
        // Row 0 is the current user with the owner status, added before any parsing so it is
        // returned even when parsing fails.
        ArrayList<FamilyMember> members = new ArrayList<>();
        members.add(new FamilyMember(true, null, context.getResources().getString(ResourceIds2.familyMemberYou), null, context.getResources().getString(ResourceIds2.familyStatusOwner)));
        try {
            // Reads the JSON last stored by fetchMembersFromServer for this subscription id; null
            // means nothing is cached yet, and only the owner row is returned.
            String membersJson = AppPreferences.getFamilyMembers(context, subscriptionId);
            if (membersJson != null) {
                JSONObject membersObj = new JSONObject(membersJson);
                if (!membersObj.isNull("members")) {
                    JSONArray adminMembers = membersObj.getJSONArray("members");
                    // Logs once, for an owner with at least one member; context must be a
                    // BaseAuthActivity, otherwise the cast throws and the catch below returns just
                    // the owner row.
                    if (adminMembers.length() > 0 && owner && !notifiedActivity) {
                        notifiedActivity = true;
                        ((BaseAuthActivity) context).logFamilyInvite();
                    }
                    // Entries without an email are skipped. For uid, name and email, a missing
                    // key, an empty string or the text "null" in any case all become null; e.g.
                    // {"email":"x","name":"NULL","accepted":false} gives a pending row with a null
                    // name. A missing "accepted" throws and ends the loop.
                    for (int a = 0; a < adminMembers.length(); a++) {
                        JSONObject object = new JSONObject(adminMembers.get(a).toString());
                        if (!object.isNull("email")) {
                            FamilyMember member = new FamilyMember(false,
                                    (object.isNull("uid") || object.getString("uid").isEmpty() || object.getString("uid").equalsIgnoreCase("null")) ? null : object.getString("uid"),
                                    (object.isNull("name") || object.getString("name").isEmpty() || object.getString("name").equalsIgnoreCase("null")) ? null : object.getString("name"),
                                    (object.isNull("email") || object.getString("email").isEmpty() || object.getString("email").equalsIgnoreCase("null")) ? null : object.getString("email"),
                                    context.getResources().getString(object.getBoolean("accepted") ? ResourceIds2.familyStatusAccepted : ResourceIds2.familyStatusPending));
                            members.add(member);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        // Any exception ends parsing early, but the rows gathered up to that point are still
        // returned.
        return members;
    }

    public final void setupMemberList(Context context) {
        // With no view or no context nothing is bound, and the seat counts are left as they were.
        if (rootView != null && context != null) {
            RecyclerView recyclerView = rootView.findViewById(ViewIds.membersList);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.suppressLayout(true);

            // A new adapter is built on each call, so each reload redraws the whole list from the
            // cache.
            FamilyPhotoAdapter familyPhotoAdapter = new FamilyPhotoAdapter(context, buildMemberList(context));
            recyclerView.setAdapter(familyPhotoAdapter);
            familyPhotoAdapter.setListener(new FamilyPhotoAdapter.OnPhotoClickListener() {
                @Override
                public void onPhotoClick(FamilyMember member, int position) {
                    // Tapping a row asks for confirmation; the revoke text gets the member's
                    // email, and its "#000000" is swapped for countryCode.
                    ConfirmDialog rateDialog = new ConfirmDialog(context);
                    rateDialog.showSimple(context.getResources().getString(ResourceIds2.familyRevokeTitle), context.getResources().getString(ResourceIds2.familyRevokeMessage, member.getEmail()).replace("#000000", getCountryCode(FamilySharingFragment.this)), context.getResources().getString(ResourceIds2.familyRevokeCancel), context.getResources().getString(ResourceIds2.familyRevokeConfirm), false);
                    rateDialog.setChoiceListeners(new ConfirmDialog.ChoiceListener() {
                        @Override
                        public boolean onPositive() {
                            return false;
                        }

                        @Override
                        public boolean onNegative() {
                            // Only the negative choice acts: it sends the revoke for this email
                            // and removes the row from the adapter at once, before the server
                            // answers; the later success handler re-fetches and rebuilds the list.
                            requestSendInvite(FamilySharingFragment.this, context, member.getEmail());
                            familyPhotoAdapter.removeItem(position);
                            return false;
                        }
                    });
                }
            });
            // Seat counts are recomputed from the same cache whenever the list is rebuilt.
            updateSeatCount(context);
        }
    }

    public final void updateSeatCount(Context context) {
        // Seats count the owner plus every cached member; e.g. a remote limit of 5 with 2 cached
        // members gives currentSeat 3, 2 available and a visible invite container, while 4 members
        // give 5 >= 5 and hide it.
        if (rootView != null) {
            RemoteConfigReader configReader = new RemoteConfigReader();
            int maxSeat = configReader.getFamilyNumber(context);
            int currentSeat = 1;

            // With no cache or unparsable JSON, currentSeat stays 1, the owner alone.
            try {
                String membersJson = AppPreferences.getFamilyMembers(context, subscriptionId);
                if (membersJson != null) {
                    JSONObject membersObj = new JSONObject(membersJson);
                    if (!membersObj.isNull("members")) {
                        JSONArray adminMembers = membersObj.getJSONArray("members");
                        currentSeat = adminMembers.length() + 1;
                    }
                }
            } catch (Exception e) {
            }

            // An owner with at least one member gets the manage text in the header; nothing in
            // this method sets it back.
            if (owner && currentSeat > 1) {
                headerText.setText(context.getResources().getString(ResourceIds2.familyManageMembers));
            }

            TextViewCustom totalSeats = rootView.findViewById(ViewIds.totalSeatsText);
            TextViewCustom availableSeats = rootView.findViewById(ViewIds.availableSeatsText);
            View addMember = rootView.findViewById(ViewIds.inviteContainer);
            totalSeats.setTextHtml(context.getResources().getString(ResourceIds2.familyTotalSeats, String.valueOf(maxSeat)).replace("#000000", countryCode));
            availableSeats.setTextHtml(context.getResources().getString(ResourceIds2.familyAvailableSeats, String.valueOf(maxSeat - currentSeat)).replace("#000000", countryCode));
            addMember.setVisibility(currentSeat >= maxSeat ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * getIdToken(true) forces a fresh token before each fetch; with no signed-in user nothing is
     * requested, and any exception here is dropped.
     */
    public final void fetchMembersFromServer(Context context) {
        try {
            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
            FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
            if (firebaseUser != null) {
                firebaseUser.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                    public void onComplete(@NonNull Task<GetTokenResult> task) {
                        if (task.isSuccessful()) {
                            // The base URL comes from the services.server.url system property,
                            // with a local server as fallback, and ends with the subscription id.
                            String url = System.getProperty("services.server.url", "http://localhost:8081") + "/functions/family_sharing_purchase/family-members/" + subscriptionId;
                            Request jsonRequest = new StringRequest(Request.Method.GET, url,
                                    new Response.Listener() {
                                        @Override
                                        public void onResponse(Object response) {
                                            handleResponse((String) response);
                                        }

                                        void handleResponse(String response) {
                                            // Only a reply with a non-null "members" key is cached
                                            // and drawn; any other reply, or text that is not
                                            // JSON, leaves the cache and the list unchanged.
                                            if (response != null) {
                                                try {
                                                    JSONObject responseObj = new JSONObject(response);
                                                    if (!responseObj.isNull("members")) {
                                                        AppPreferences.setFamilyMembers(context, subscriptionId, response);
                                                        reloadMemberList(FamilySharingFragment.this, context);
                                                    }
                                                } catch (JSONException e) {
                                                }
                                            }
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // For a non-owner, an error with a message also calls
                                            // showUpgradeDialog; both roles then see the message
                                            // in a dialog. Errors without a message produce no
                                            // visible reaction.
                                            String errorMessage = error.getMessage();
                                            if (!isOwner(FamilySharingFragment.this) && errorMessage != null && !errorMessage.isEmpty()) {
                                                showUpgradeDialog();
                                            }
                                            if (errorMessage != null && !errorMessage.isEmpty()) {
                                                MessageDialog2 messageDialog2 = new MessageDialog2();
                                                messageDialog2.showMessage(context, context.getResources().getString(ResourceIds2.errorTitle), errorMessage);
                                            }
                                        }
                                    }
                            ) {
                                @Override
                                public byte[] getBody() {
                                    return null;
                                }

                                @Override
                                public String getBodyContentType() {
                                    return "application/json; charset=utf-8";
                                }

                                @Override
                                public Map getHeaders() {
                                    Map<String, String> headers = new HashMap<>();
                                    // The token is read only inside the isSuccessful branch, so
                                    // getResult has a value when Volley asks for headers.
                                    headers.put("Authorization", "Bearer " + task.getResult().getToken());
                                    return headers;
                                }
                            };
                            // The queue is reused across fetches and is created with the context
                            // passed to the first fetch.
                            if (requestQueue == null) {
                                requestQueue = Volley.newRequestQueue(context);
                            }
                            RequestQueue queue = requestQueue;
                            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                            queue.add(jsonRequest);
                        }
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    //MARK: Revoke
    public final void sendInvite(Context context, String email) {
        // Posts a revoke for the email: it shows the loading dialog, builds the body from email
        // and subscriptionId, and passes both to RevokeCompleteListener once a fresh token
        // arrives; the Revoke* listeners dismiss the dialog.
        if (context != null) {
            // A null or empty email shows an error dialog and sends nothing.
            if (email != null && !email.isEmpty()) {
                try {
                    LoadingDialog2 loadingDialog = new LoadingDialog2();
                    loadingDialog.show(context);

                    JSONObject requestJsonObject = new JSONObject();
                    requestJsonObject.put("email", email);
                    requestJsonObject.put("subscriptionId", subscriptionId);

                    String requestBody = requestJsonObject.toString();

                    FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
                    FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
                    if (firebaseUser != null) {
                        firebaseUser.getIdToken(true).addOnCompleteListener(new RevokeCompleteListener(this, loadingDialog, context, email, requestBody));
                    }
                } catch (JSONException e) {
                }
            } else {
                MessageDialog2 messageDialog2 = new MessageDialog2();
                messageDialog2.showMessage(context, context.getResources().getString(ResourceIds2.emptyEmailTitle), context.getResources().getString(ResourceIds2.emptyEmailMessage));
            }
        }
    }

    //MARK: Public functions
    public void configure(boolean isOwner, String subscriptionId) {
        // Must run before the view is created, since onViewCreated reads both fields to decide
        // whether to set up at all; for an owner the family subscription offer id preference is
        // set to an empty string.
        this.owner = isOwner;
        this.subscriptionId = subscriptionId;
        if (this.owner) {
            AppPreferences.setFamilySubscriptionOfferId(attachedContext, "");
        }
    }

    public void setBackListener(BackListener callback) {
        getOrCreateListenerHolder().backListener = callback;
    }

    public void setDestroyListener(DestroyListener callback) {
        getOrCreateListenerHolder().destroyListener = callback;
    }

    public void setActionListener(ActionListener listener) {
        getOrCreateListenerHolder().actionListener = listener;
    }

    //MARK: Parent functions
    public static String getCountryCode(FamilySharingFragment fragment) {
        return fragment.countryCode;
    }

    public static Context getAttachedContext(FamilySharingFragment fragment) {
        return fragment.attachedContext;
    }

    public static String getSubscriptionId(FamilySharingFragment fragment) {
        return fragment.subscriptionId;
    }

    public static boolean isOwner(FamilySharingFragment fragment) {
        return fragment.owner;
    }

    public static Callbacks getListenerHolder(FamilySharingFragment fragment) {
        return fragment.listenerHolder;
    }

    /**
     * Rebuilds the adapter and seat counts from the cache; called after a fetch has stored new
     * JSON.
     */
    public static void reloadMemberList(FamilySharingFragment fragment, Context context) {
        fragment.setupMemberList(context);
    }

    /**
     * Used by RevokeSuccessListener so a completed revoke refreshes the cache from the server.
     */
    public static void refreshMembersFromServer(FamilySharingFragment fragment, Context context) {
        fragment.fetchMembersFromServer(context);
    }

    /**
     * Entry to the revoke flow from the row confirmation dialog.
     */
    public static void requestSendInvite(FamilySharingFragment fragment, Context context, String email) {
        fragment.sendInvite(context, email);
    }
}
