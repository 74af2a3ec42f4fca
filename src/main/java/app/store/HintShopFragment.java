/*
 * Builds a hint shop screen with two fixed hint bundles priced in an in-app balance and, once
 * billing answers, a section of store products placed at the top. onViewCreated fills the shared
 * sections list with the local bundles, then asks BillingManager2 for four product IDs. Both paths
 * end in setupRecyclerView, which binds a PhraseAdapter whose click listener keeps at most one
 * entry selected. updateHeader reveals the bottom panel and wires its button to startBuy for the
 * selected entry. startBuy sends type 2 entries through the billing flow; for subscribed users
 * with enough balance it confirms and then calls a cloud function with a salted MD5 check value,
 * and everyone else gets a subscribe prompt.
 */
package app.store;

import achievements.AlphaTouchListener;

import achievements.RemoteConfigReader;

import cloud.CallResult;

import cloud.CloudFunctions;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter3.PhraseAdapter;
import app.courses.model.CourseEntry;
import app.courses.model.HintSection;
import app.dialog.ConfirmDialog;
import app.dialog.LoadingDialog2;
import app.dialog.MessageDialog2;
import app.games.model.ScoreThresholds;
import app.progress.EarningsStore;
import resources.DrawableIds;
import resources.LayoutIds;
import resources.StringIds;
import app.resources.ViewIds;

import com.google.firebase.auth.FirebaseUser;

import com.android.billingclient.api.Purchase;
import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager2;
import com.norvotix.utils.PurchaseInfo;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import logging.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HintShopFragment extends Fragment {

    /**
     * Shared by the adapter, the click listener and updateHeader: initHintsList appends the local
     * sections, and the billing callback inserts its section at index 0.
     */
    public ArrayList<HintSection> sections;
    public BillingManager2 billing;
    /**
     * Set by the click listener and by updateHeader's scan, and read by the bottom button only
     * when it is touched; it is never reset to null when selections are cleared.
     */
    public CourseEntry selected;

    /**
     * Appended after the checksum and the user id when purchaseWithFlowers builds the hash input.
     */
    public String  salt = "HASH_SALT_PLACEHOLDER";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragment_hint_shop, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the list dropped, the next onViewCreated makes a fresh one in initHintsList instead
        // of appending a second copy of the local bundles.
        sections = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // billing and the resource lookups below all need an attached context, so a detached
        // fragment sets up nothing.
        if (getContext() == null) return;

        billing = BillingManager2.getInstance(getContext());

        Logger.getInstance().log("lnevkrjvnrelve", "onViewCreated ");

        // The local bundles are added and bound at once; the billing section arrives later through
        // the query callback and is inserted ahead of them.
        initHintsList(view);
        loadOwnedPackages(view);
    }


    public final void setupRecyclerView(View view) {
        // Only a MainActivity host gets the list bound. Posting through runOnUiThread lets this
        // run from the billing callback as well as from onViewCreated, with the view work always
        // on the UI thread.
        if (getContext() instanceof MainActivity) {
            if (view == null) return;
            ((MainActivity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RecyclerView recyclerView = view.findViewById(ViewIds.hint_shop_recycler);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

                    // Each call builds a new adapter over the same sections list, replacing
                    // whatever adapter was bound before.
                    PhraseAdapter adapter = new PhraseAdapter(getContext(), sections);

                    recyclerView.setAdapter(adapter);

                    adapter.setListener(new PhraseAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(int position, CourseEntry entry) {
                            // The match is by reference and spans every section, so a click in one
                            // section clears the flags in all the others and leaves at most one
                            // entry selected.
                            for (HintSection section : sections) {
                                ArrayList<CourseEntry> tmp = section.getItems();
                                for (CourseEntry item : tmp) {
                                    if (item == entry) {
                                        selected = entry;
                                        item.setSelected(true);
                                    } else {
                                        item.setSelected(false);
                                    }
                                }
                            }
                            adapter.notifyDataSetChanged();
                            // updateHeader rescans the flags and re-wires the buy button after the
                            // new selection.
                            updateHeader();
                        }
                    });

                    // Runs once on every bind, so the panel slides in even before the user has
                    // clicked anything.
                    updateHeader();
                }
            });
        }
    }

    public final void updateHeader() {
        if (getActivity() == null) return;

        // Scans in section order and keeps the last flagged entry; if none is flagged, selected
        // keeps its previous value.
        for (HintSection section : sections) {
            ArrayList<CourseEntry> tmp = section.getItems();
            for (CourseEntry item : tmp) {
                if (item.isSelected()) {
                    selected = item;
                }
            }
        }

        // The panel and button are looked up through the activity window's decor view, so they are
        // found anywhere in the activity's hierarchy, not only inside this fragment's view.
        Window window = getActivity().getWindow();
        if (window != null) {
            ViewGroup screen = (ViewGroup) window.getDecorView();
            View panel = screen.findViewById(ViewIds.hint_shop_bottom_panel);
            TextView goPremium = screen.findViewById(ViewIds.hint_shop_bottom_button);

            if (panel != null && goPremium != null) {
                goPremium.setText(getResources().getString(StringIds.hint_shop_buy));

                // Animates only while the panel is offset, so repeated calls do not restart the
                // 260 ms slide.
                if (panel.getTranslationY() != 0) {
                    panel.animate()
                            .translationY(0f)
                            .setDuration(260)
                            .start();
                }

                // The callback reads the selected field when the button is touched, not when it is
                // wired, so later selections reach it. startBuy is skipped while nothing has been
                // chosen.
                AlphaTouchListener listener = new AlphaTouchListener(goPremium, true);
                listener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                    @Override
                    public boolean onTouched(View touchedView) {
                        if (selected != null) {
                            startBuy(selected.getType(), selected);
                        }
                        return false;
                    }
                });
            }
        }
    }

    public final void loadOwnedPackages(View view) {
        if (getContext() == null || view == null) return;

        billing.setProductQueryListener(new BillingManager2.ProductQueryListener() {
            // A weak reference keeps the pending billing callback from holding the Context; once
            // that context is gone, the result is dropped.
            final  WeakReference<Context> contextRef = new WeakReference<>(getContext());

            @Override
            public void onSuccess(ArrayList<PurchaseInfo> products) {
                if (contextRef.get() == null) return;

                // Price limits are read again on each callback rather than reused from
                // initHintsList.
                final ScoreThresholds factors = new RemoteConfigReader().getFlowerPrices(contextRef.get());

                ArrayList<CourseEntry> list = new ArrayList<>();
                for (PurchaseInfo purchaseInfo : products) {

                    String tmpPrice = purchaseInfo.getOneTimeOffer().getFormattedPrice();
                    // The displayed price is built from the offer's currency code and micros
                    // instead of the store's formatted string.
                    String price = AppUtils.formatPriceTotal(contextRef.get(), purchaseInfo.getOneTimeOffer().getCurrencyCode(), purchaseInfo.getOneTimeOffer().getPriceMicros());

                    // Each known product ID takes its limit pair from a different ScoreThresholds
                    // array. Only gamepackage1 is created with the flag set to true, and any other
                    // ID is skipped.
                    switch (purchaseInfo.getProductId()) {
                        case "com.fel.all.gamepackage4":
                            list.add(new CourseEntry(purchaseInfo, price, factors.expertLimits[0], factors.expertLimits[1], false));
                            break;
                        case "com.fel.all.gamepackage3":
                            list.add(new CourseEntry(purchaseInfo, price, factors.hardLimits[0], factors.hardLimits[1], false));
                            break;
                        case "com.fel.all.gamepackage2":
                            list.add(new CourseEntry(purchaseInfo, price, factors.mediumLimits[0], factors.mediumLimits[1], false));
                            break;
                        case "com.fel.all.gamepackage1":
                                list.add(new CourseEntry(purchaseInfo, price, factors.mistakeLimits[0], factors.mistakeLimits[1], true));
                            break;
                    }
                }

                Logger.getInstance().log("lnevkrjvnrelve", "initialize $ ");

                // When no product matches, sections and the bound list stay as they were.
                if (!list.isEmpty()) {
                    // Every existing flag is cleared before the new section goes in at index 0, so
                    // none of the local bundles stays selected once store products are shown.
                    if (sections != null && !sections.isEmpty()) {
                        for (int i = 0; i < sections.size(); i++) {
                            for (int j = 0; j < sections.get(i).getItems().size(); j++) {
                                sections.get(i).getItems().get(j).setSelected(false);
                            }
                        }
                        sections.add(0, new HintSection(2, list));
                    } else {
                        sections = new ArrayList<>();
                        sections.add(new HintSection(2, list));
                    }

                    // Rebinds the whole list so the inserted section appears.
                    setupRecyclerView(view);
                }
            }

            // On a failed query, only the local bundles are shown.
            @Override
            public void onError(String error) {
            }
        });

        // Query all game package products
        ArrayList<String> gamePackages = new ArrayList<>();
        // The listener was set above first, so the query result reaches it.
        gamePackages.add("com.fel.all.gamepackage1");
        gamePackages.add("com.fel.all.gamepackage2");
        gamePackages.add("com.fel.all.gamepackage3");
        gamePackages.add("com.fel.all.gamepackage4");

        billing.queryInAppProducts(gamePackages);
    }

    public final void initHintsList(View view) {
        if (getContext() == null || view == null) return;

        // Keeps any list that already exists, so a billing result that arrived earlier is not
        // thrown away.
        if (sections == null) {
            sections = new ArrayList<>();
        }

        Logger.getInstance().log("lnevkrjvnrelve", "initializeFreeHintsList ");

        final ScoreThresholds factors = new RemoteConfigReader().getFlowerPrices(getContext());

        ArrayList<CourseEntry> list = new ArrayList<>();
        // The second argument is the easyLimits[0] figure scaled by the hint count: with
        // easyLimits[0] = 3, the bundles of 10, 50 and 100 hints get 30, 150 and 300.
        list.add(new CourseEntry(4, (factors.easyLimits[0] * 10), 10, true));
        list.add(new CourseEntry(4, (factors.easyLimits[0] * 50), 50, false));
        list.add(new CourseEntry(4, (factors.easyLimits[0] * 100), 100, false));

        sections.add(new HintSection(4, DrawableIds.hint_type_one_icon, DrawableIds.hint_type_one_background,
                getResources().getString(StringIds.hint_type_one_title), getResources().getString(StringIds.hint_type_one_description), list));

        list = new ArrayList<>();
        // Same scaling for the second hint type, using easyLimits[1] and type 5.
        list.add(new CourseEntry(5, (factors.easyLimits[1] * 10), 10, false));
        list.add(new CourseEntry(5, (factors.easyLimits[1] * 50), 50, false));
        list.add(new CourseEntry(5, (factors.easyLimits[1] * 100), 100, false));

        sections.add(new HintSection(5, DrawableIds.hint_type_two_icon, DrawableIds.hint_type_two_background,
                getResources().getString(StringIds.hint_type_two_title), getResources().getString(StringIds.hint_type_two_description), list));

        // Binds right away so the local bundles show before billing replies.
        setupRecyclerView(view);
    }

    /**
     * Lets the host re-run updateHeader, for example to re-show the panel and re-wire its button.
     */
    public void refresh() {
        updateHeader();
    }

    public void registerPurchaseListener() {
        // Called from startBuy before each billing launch, so the handlers below belong to the
        // most recent purchase attempt.
        billing.setPurchaseListener(new BillingManager2.PurchaseUpdateListener() {
            @Override
            public void onPurchase(Purchase purchase) {
                if (getContext() != null) {

                    // Read the saved hint counts
                    final int[] counts = AppPreferences.getPurchaseHintCounts(getContext());

                    // Both counts at zero means there is nothing to report, so no message is
                    // shown.
                    if (counts[0] > 0 || counts[1] > 0) {

                        // Clear the saved counts
                        AppPreferences.resetPurchaseHintCounts(getContext());

                        // Show success message
                        ((Activity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new MessageDialog2().showMessage(getContext(),
                                        getString(StringIds.purchase_success_title),
                                        getString(StringIds.purchase_success_message,
                                                String.valueOf(counts[0]),
                                                String.valueOf(counts[1])));
                            }
                        });
                    }
                }
            }

            @Override
            public void onBillingResult(com.android.billingclient.api.BillingResult br) {
                if (getContext() != null) {
                    // Response code 0 is the billing library's OK code; any other result shows
                    // nothing.
                    if (br.getResponseCode() == 0) {
                        new MessageDialog2().showMessage(getContext(),
                                getString(StringIds.billing_result_title),
                                getString(StringIds.billing_result_message));
                    }
                }
            }
        });
    }

    public final void startBuy(int type, final CourseEntry entry) {
        if (getContext() == null) return;

        //check internet connection
        if (AppUtils.getConnectionStatus(getContext()) == 0) {
            new MessageDialog2().showMessage(getContext(),
                    getResources().getString(StringIds.no_connection_title),
                    getResources().getString(StringIds.no_connection_message));
            return;
        }

        // Type 2 marks entries built from store products, which are paid through billing with the
        // entry's source product; other types are paid from the in-app balance.
        if (type == 2) {

            // Register listener for this purchase
            registerPurchaseListener();

            billing.signInAndLaunchInApp(getActivity(), entry.getSource());

        } else if (AppUtils.isSubscribed(getContext())) {

            // The first element of the totals array is taken as the spendable balance.
            int[] flowers = new EarningsStore().getCurrentCourseTotals(getContext());
            final int availableFlowers = flowers[0];
            int price = entry.getIndex();

            // A first local check; purchaseWithFlowers checks again after confirmation, and the
            // server can still reply with error code 2.
            if (availableFlowers >= price) {

                String title = getResources().getString(StringIds.confirm_purchase_title);
                // Type 4 uses the first hint type's message, and every other type uses the second;
                // both take the count and then the cost.
                String msg = getResources().getString((type == 4) ? StringIds.confirm_hint_type_one_message : StringIds.confirm_hint_type_two_message,
                        String.valueOf(entry.getCount()),
                        String.valueOf(entry.getIndex()));
                String confirm = getResources().getString(StringIds.confirm_purchase_positive);
                String cancel = getResources().getString(android.R.string.cancel);

                ConfirmDialog confirmDialog = new ConfirmDialog(getContext());
                confirmDialog.showSimple(title, msg, confirm, cancel, true);
                confirmDialog.setChoiceListeners(new ConfirmDialog.ChoiceListener() {
                    @Override
                    public boolean onPositive() {
                        // Runs only on confirmation; purchaseWithFlowers repeats the connection
                        // and balance checks because time passes while the dialog is open.
                        purchaseWithFlowers(type, entry);
                        return false;
                    }

                    @Override
                    public boolean onNegative() {
                        return false;
                    }
                });
            } else {
                new MessageDialog2().showMessage(getContext(),
                        getResources().getString(StringIds.not_enough_flowers_title),
                        getString(StringIds.not_enough_flowers_message,
                                String.valueOf(entry.getIndex()),
                                String.valueOf(availableFlowers)));
            }

        } else {
            showBuyPrompt();
        }
    }

    public final void showBuyPrompt() {
        if (getContext() == null) return;

        String title = getResources().getString(StringIds.subscribe_prompt_title);
        String message = getResources().getString(StringIds.subscribe_prompt_message);
        String confirm = getResources().getString(StringIds.subscribe_prompt_positive);
        String cancel = getResources().getString(StringIds.subscribe_prompt_negative);

        ConfirmDialog dialog = new ConfirmDialog(getContext());
        // The labels are passed as cancel then confirm and the last argument is false, the reverse
        // of startBuy's call. Here onNegative is the handler that acts.
        dialog.showSimple(title, message, cancel, confirm, false);
        dialog.setChoiceListeners(new ConfirmDialog.ChoiceListener() {
            @Override
            public boolean onPositive() {
                return false;
            }

            @Override
            public boolean onNegative() {
                // Sends a MainActivity host back to its dashboard; any other host just closes the
                // dialog.
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).resetToDashboard(true);
                }
                return false;
            }
        });
    }

    /**
     * The error map is nested under "error", and its "code" must be an Integer. Code 1 and code 2
     * get their own texts, with code 2 showing the given cost and balance. A missing or other code
     * keeps the generic title and message.
     */
    public final void showPurchaseError(HashMap<Object, Object> data, int purchaseIndex, int available) {
        if (getContext() == null) return;

        final Resources resources = getResources();
        String title = resources.getString(StringIds.purchase_error_title);
        String message = resources.getString(StringIds.purchase_error_message);

        if (data.containsKey("error")) {
            HashMap<String, Object> error = (HashMap<String, Object>) data.get("error");
            if (error.containsKey("code")) {
                int code = (Integer) error.get("code");
                switch (code) {
                    case 1:
                        title = resources.getString(StringIds.purchase_error_code_one_title);
                        message = resources.getString(StringIds.purchase_error_code_one_message);

                        break;
                    case 2:
                        title = resources.getString(StringIds.not_enough_flowers_title);
                        message = getString(StringIds.not_enough_flowers_message, String.valueOf(purchaseIndex), String.valueOf(available));
                        break;
                }
            }
        }

        new MessageDialog2().showMessage(getContext(), title, message);
    }

    public final void purchaseWithFlowers(int type, CourseEntry entry) {
        if (getContext() == null) return;

        //check internet connection
        if (AppUtils.getConnectionStatus(getContext()) == 0) {
            new MessageDialog2().showMessage(getContext(),
                    getResources().getString(StringIds.no_connection_title),
                    getResources().getString(StringIds.no_connection_message));
            return;
        }

        final LoadingDialog2 loading = new LoadingDialog2();
        // Shown before the balance and user checks; it is dismissed on the failure listener and,
        // for successful tasks, in the completion listener.
        loading.show(getContext());

        final int[] flowerData = new EarningsStore().getCurrentCourseTotals(getContext());
        final int rawFlowers = flowerData[0];
        final FirebaseUser userProfile = ((BaseAuthActivity) getContext()).getCurrentUser();

        // Without a signed-in user, no request is sent.
        if (userProfile == null) return;

        if (rawFlowers >= entry.getIndex()) {

            // Request payload for the purchase function
            Map<String, Object> data = new HashMap<>();

            data.put("flowers", entry.getIndex());
            data.put("hints", entry.getCount());
            // hintType is 1 for type 4 and 2 for any other type, matching the message choice in
            // startBuy.
            data.put("hintType", type == 4 ? 1 : 2);

            // The checksum adds cost, count and hint type: a cost of 30 for 10 hints of type 4
            // gives 30 + 10 + 1 = 41. The hash is then md5Hex of "41", the uid and the salt joined
            // in that order.
            int checkSum = entry.getIndex() + entry.getCount() + (type == 4 ? 1 : 2);

            String uid = AppUtils.getFirebaseUid(getContext(), userProfile);

            data.put("hash", AppUtils.md5Hex(String.valueOf(checkSum) + uid + salt));

            data.toString();
            Logger.getInstance().log("sdajhfudksafgd12", data.toString());

            // The payload goes to the IN_GAME_PURCHASE callable; both listeners are attached to
            // the same task.
            CloudFunctions.getInstance().getHttpsCallable("IN_GAME_PURCHASE")
                    .call(data)
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            new StringBuilder()
                                    .append("onFailure: ")
                                    .append(e.getMessage());
                            Logger.getInstance().log("sdajhfudksafgd12", "onFailure: " + e.getMessage());
                            loading.dismiss();
                        }
                    })
                    .addOnCompleteListener(new OnCompleteListener<CallResult>() {
                        @Override
                        public void onComplete(@NonNull Task<CallResult> task) {
                            // The fragment may have detached while the call was running, so no
                            // dialog is shown then.
                            if (getContext() == null) return;

                            if (!task.isSuccessful()) {
                                new StringBuilder()
                                        .append("getException: ")
                                        .append(task.getException());
                                Logger.getInstance().log("sdajhfudksafgd12", "getException: " + task.getException());
                                return;
                            }
                            loading.dismiss();

                            if (task.getResult() != null && task.getResult().getData() != null) {
                                task.getResult().getData().toString();

                                Logger.getInstance().log("sdajhfudksafgd12", task.getResult().getData().toString());

                                HashMap<Object, Object> result = (HashMap<Object, Object>)task.getResult().getData();

                                // Success requires the result's "data" value to read "ok"; any
                                // other reply goes to showPurchaseError with the cost and the
                                // balance read before the call.
                                if (result.containsKey("data") && String.valueOf(result.get("data")).equals("ok")) {
                                    new MessageDialog2().showMessage(getContext(),
                                            getString(StringIds.purchase_success_title),
                                            getString((type == 4) ? StringIds.hint_type_one_received : StringIds.hint_type_two_received,
                                                    String.valueOf(entry.getCount())));
                                } else {
                                    showPurchaseError(result, entry.getIndex(), rawFlowers);
                                }
                            } else {
                                // An empty result is only logged, and the user sees no message.
                                Logger.getInstance().log("sdajhfudksafgd12", "Error getData == null");
                            }
                        }
                    });
        } else {
            // Uses the same not-enough message as startBuy, filled with the cost and the balance
            // just read.
            new MessageDialog2().showMessage(getContext(),
                    getResources().getString(StringIds.not_enough_flowers_title),
                    getString(StringIds.not_enough_flowers_message,
                            String.valueOf(entry.getIndex()),
                            String.valueOf(rawFlowers)));
        }
    }
}
