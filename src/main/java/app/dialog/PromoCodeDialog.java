/*
 * Lets the user type a promo code, sends it with the stored course id to a Firebase callable
 * function, and turns the reply into one PromoResult with a matching message dialog. showDialog
 * must run first: it inflates the layout and assigns promoInput, submitButton and progressHelper,
 * which submitCode and activatePromoCode use. Submitting checks connectivity and empty input.
 * activatePromoCode then calls the server and closes the entry dialog. When the call completes, it
 * reads a commands map into a result, a number, an offer code or a course id list, or it passes an
 * error payload to resolveError. showResult closes the entry dialog, shows the message and, for
 * subscription grants, refreshes premium status and posts EventBus events.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import events2.NavigationEvent;
import app.notifications.OfferManager;
import app.games.model.WordNode;
import app.games.model.RangeInfo;
import app.model.dashboard.TopicStats;
import app.progress.SubscriptionManager;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsBatch;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.PurchaseInfo;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import achievements.AlphaTouchListener;

import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import model3.Setting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PromoCodeDialog extends BaseDialog
{
    /**
     * Cast to Activity wherever isFinishing is checked, to MainActivity for subscription results
     * and to BaseAuthActivity when an offer dialog opens.
     */
    public final Context context;
    /**
     * Assigned in showDialog. submitCode reads its text, so showDialog has to run before any
     * submit.
     */
    public EditText promoInput;

    /**
     * Created in showDialog. activatePromoCode checks it for null, so a call made before
     * showDialog runs without a loading indicator.
     */
    public LoadingDialog2 progressHelper;
    public LinearLayout submitButton;

    /**
     * Only creates the themed Dialog. The content view and all view fields are set later in
     * showDialog.
     */
    public PromoCodeDialog(Context context)
    {
        dialog = new Dialog(context, ResourceIdsBatch.dialogTheme);
        this.context = context;
    }

    /**
     * The first four constants are failures that show an error message. The rest are
     * subscriptions, hints, lifetime access and offers, which showResult applies.
     */
    public enum PromoResult
    {
        INVALID, ALREADY_USED, MANY_REQUESTS, ANOTHER_ERROR,

        SUBSCRIBE_ALL, SUBSCRIBE_CURRENT, SUBSCRIBE_CUSTOM, EASY_HINTS, SMART_HINTS, LIFE_TIME_ALL, LIFE_TIME_COURSE, OFFER;

        /**
         * Returns a new array with every constant in declaration order, the same contents values()
         * would give.
         */
        public static PromoCodeDialog.PromoResult[] all()
        {
            return new PromoCodeDialog.PromoResult[]{INVALID, ALREADY_USED, MANY_REQUESTS, ANOTHER_ERROR,

                    SUBSCRIBE_ALL, SUBSCRIBE_CURRENT, SUBSCRIBE_CUSTOM, EASY_HINTS, SMART_HINTS, LIFE_TIME_ALL, LIFE_TIME_COURSE, OFFER};
        }
    }

    /**
     * Reads result.error.code as an integer: 2 maps to INVALID, 4 to ALREADY_USED and 429 to
     * MANY_REQUESTS. Any other code, a missing code (read as -1) or a missing error key keeps
     * ANOTHER_ERROR. Example: {error={code=4}} shows the already-used message and returns
     * ALREADY_USED.
     */
    public final PromoCodeDialog.PromoResult resolveError(HashMap<String, Object> result)
    {
        PromoCodeDialog.PromoResult dialogResult = PromoResult.ANOTHER_ERROR;

        try
        {
            if (result.containsKey("error"))
            {
                // Unchecked cast. An error value that is not a map throws here and goes to the
                // catch.
                HashMap<String, Object> errors = (HashMap<String, Object>) result.get("error");

                int error = errors != null && errors.get("code") != null ? Integer.parseInt(errors.get("code").toString()) : -1;

                switch (error)
                {
                    case 2:
                        dialogResult = PromoResult.INVALID;
                        break;
                    case 4:
                        dialogResult = PromoResult.ALREADY_USED;
                        break;
                    case 429:
                        dialogResult = PromoResult.MANY_REQUESTS;
                        break;
                }
            }
            // This call sits inside the try, so a cast or parse failure above skips it, and only
            // the returned ANOTHER_ERROR reports the outcome.
            showResult(dialogResult, 0, null, null);
        }
        catch (Exception e)
        {
            // malformed error payload: keep the generic error result
        }

        return dialogResult;
    }

    /**
     * value is the number written into the message for subscription and hint results; the lifetime
     * and error results ignore it. promotionCode is read only by OFFER and subscriptionCustomIds
     * only by SUBSCRIBE_CUSTOM.
     */
    public final void showResult(PromoCodeDialog.PromoResult result, int value, String promotionCode, ArrayList<Integer> subscriptionCustomIds)
    {
        // Closes the entry dialog only while the activity is alive. The result message below is
        // shown in either case.
        if (!((Activity) context).isFinishing())
        {
            dismissAnimated();
        }
        String message;
        switch (result)
        {
            case INVALID:
                new MessageDialog2().showMessage(context, context.getString(ResourceIds2.promoCodeTitle), context.getString(ResourceIds2.promoCodeInvalid));
                break;
            case ALREADY_USED:
                new MessageDialog2().showMessage(context, context.getString(ResourceIds2.promoCodeTitle), context.getString(ResourceIds2.promoCodeAlreadyUsed));
                break;
            case MANY_REQUESTS:
                new MessageDialog2().showMessage(context, context.getString(ResourceIds2.promoCodeTitle), context.getString(ResourceIds2.promoCodeTooManyRequests));
                break;
            case ANOTHER_ERROR:
                new MessageDialog2().showMessage(context, context.getString(ResourceIds2.promoCodeTitle), context.getString(ResourceIds2.promoCodeFailed));
                break;

            case SUBSCRIBE_ALL:
                ((MainActivity) context).refreshPremiumStatus();

                // A value of 1 picks the singular string. Any other value, including 0, formats
                // the plural string with the number; for example, 3 fills subscriptionAllMany with
                // "3".
                if (value == 1)
                    message = context.getString(ResourceIds2.subscriptionAllOne);
                else
                    message = context.getString(ResourceIds2.subscriptionAllMany, String.valueOf(value));

                new MessageDialog2().showMessage(context, context.getString(ResourceIds2.promoCodeSuccessTitle), message);

                // These two events are also posted by SUBSCRIBE_CURRENT and by SUBSCRIBE_CUSTOM
                // when the current course is included: premium status is refreshed before the
                // message and the events are posted after it.
                org.greenrobot.eventbus.EventBus.getDefault().post(new TopicStats(1));
                org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(NavigationEvent.REFRESH));
                break;
            case SUBSCRIBE_CURRENT:

                String title = context.getString(ResourceIds2.promoCodeSuccessTitle);

                ((MainActivity) context).refreshPremiumStatus();

                if (value == 1)
                    message = context.getString(ResourceIds2.subscriptionCourseOne);
                else
                    message = context.getString(ResourceIds2.subscriptionCourseMany, String.valueOf(value));

                new MessageDialog2().showMessage(context, title, message);

                org.greenrobot.eventbus.EventBus.getDefault().post(new TopicStats(1));
                org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(NavigationEvent.REFRESH));
                break;
            case SUBSCRIBE_CUSTOM:

                // A null or empty id list shows no message, so the entry dialog only closes.
                if (subscriptionCustomIds != null && !subscriptionCustomIds.isEmpty())
                {
                    int currentCourse = AppUtils.getStoredLanguageId(context);

                    String courseNames = "";

                    // Joins the course titles with ", " and refreshes premium state only for an id
                    // that equals the stored course. For example, ids [5, 9] with stored course 9
                    // give two joined titles and one refresh. A repeated current id triggers the
                    // refresh once for each occurrence.
                    for (int i = 0; i < subscriptionCustomIds.size(); i++)
                    {
                        int id = subscriptionCustomIds.get(i);

                        if (id == currentCourse)
                        {
                            ((MainActivity) context).refreshPremiumStatus();
                            org.greenrobot.eventbus.EventBus.getDefault().post(new TopicStats(1));
                            org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(NavigationEvent.REFRESH));
                        }

                        if (i > 0)
                            courseNames += ", ";

                        courseNames += AppUtils.getLanguageTitleSafe(context, id);
                    }

                    String title2 = context.getString(ResourceIds2.promoCodeSuccessTitle);

                    String infoString;

                    // The singular string takes the course count and names. The plural string also
                    // takes value as a third argument.
                    if (value == 1)
                        infoString = context.getString(ResourceIds2.subscriptionCustomOne, String.valueOf(subscriptionCustomIds.size()), courseNames);
                    else
                        infoString = context.getString(ResourceIds2.subscriptionCustomMany, String.valueOf(subscriptionCustomIds.size()), courseNames, String.valueOf(value));

                    new MessageDialog2().showMessage(context, title2, infoString);
                }

                break;
            case EASY_HINTS:
                new MessageDialog2().showMessage(context, context.getString(ResourceIds2.promoCodeTitle), context.getString(ResourceIds2.easyHintsAdded, String.valueOf(value)));
                break;
            case SMART_HINTS:
                new MessageDialog2().showMessage(context, context.getString(ResourceIds2.promoCodeTitle), context.getString(ResourceIds2.smartHintsAdded, String.valueOf(value)));
                break;
            // Posts REFRESH before the message and does not call refreshPremiumStatus, unlike the
            // subscription cases.
            case LIFE_TIME_ALL:
                org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(NavigationEvent.REFRESH));

                new MessageDialog2().showMessage(context, context.getString(ResourceIds2.promoCodeTitle), context.getString(ResourceIds2.lifetimeAllActivated));
                break;
            case LIFE_TIME_COURSE:
                org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(NavigationEvent.REFRESH));

                // Names the course that is stored on the device now; the server reply carries no
                // course id for this result.
                String courseName = AppUtils.getLanguageTitleSafe(context, AppUtils.getStoredLanguageId(context));
                new MessageDialog2().showMessage(context, context.getString(ResourceIds2.promoCodeTitle), context.getString(ResourceIds2.lifetimeCourseActivated, courseName));
                break;
            case OFFER:

                // A missing offer code is reported with the invalid promo code message.
                if (promotionCode != null)
                {
                    SubscriptionManager subscriptionManager = SubscriptionManager.getInstance(context);
                    String subscriptionProductId = "com.fel.all.subscription";

                    // The offer cases run only when a purchase record exists for this product id.
                    // Without one, replaceProductId stays null and the unavailable message is
                    // shown.
                    Setting currentSettings = subscriptionManager.getPurchaseByProductId("com.fel.all.subscription");

                    String replaceProductId = null;
                    if (currentSettings != null)
                    {
                        // Each recognised code sets replaceProductId to the offer's SKU and stores
                        // the target product id, the current true time, that SKU and the computed
                        // discount through setDeepLinkOffer. An unrecognised code matches no case
                        // and ends with the unavailable message.
                        switch (promotionCode)
                        {
                            case "offer_lifetime-30":
                                WordNode lifeTimeStatus = SubscriptionManager.getInstance(context).getLifetimeStatus();

                                PurchaseInfo currentPurchaseInfo = lifeTimeStatus.getPosition();
                                // The -30 code moves to getUpChild of the lifetime node and the
                                // -50 code to getNextChild. The discount compares the current
                                // position with that target.
                                PurchaseInfo nextPurchaseInfo = lifeTimeStatus.getUpChild().getPosition();

                                replaceProductId = nextPurchaseInfo.getOneTimeOffer().getSkuId();
                                int lifetimeDiscount = AppUtils.calculateLifetimeDiscount(currentPurchaseInfo, nextPurchaseInfo);

                                AppPreferences.setDeepLinkOffer(context, nextPurchaseInfo.getProductId(), AppUtils.getTrueTimeMillis(), replaceProductId, lifetimeDiscount);

                                org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(NavigationEvent.REFRESH));
                                break;

                            case "offer_lifetime-50":
                                WordNode lifeTimeStatus2 = SubscriptionManager.getInstance(context).getLifetimeStatus();

                                PurchaseInfo currentPurchaseInfo2 = lifeTimeStatus2.getPosition();
                                PurchaseInfo nextPurchaseInfo2 = lifeTimeStatus2.getNextChild().getPosition();

                                replaceProductId = nextPurchaseInfo2.getOneTimeOffer().getSkuId();
                                int discount2 = AppUtils.calculateLifetimeDiscount(currentPurchaseInfo2, nextPurchaseInfo2);

                                AppPreferences.setDeepLinkOffer(context, nextPurchaseInfo2.getProductId(), AppUtils.getTrueTimeMillis(), replaceProductId, discount2);

                                org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(NavigationEvent.REFRESH));
                                break;
                            case "offer6month-50":

                                // The six-month offer is compared with its 50-off variant. That
                                // variant applies only if AppPreferences.isPriceOfferAvailable
                                // accepts it; otherwise replaceProductId stays null.
                                PurchaseInfo.SubscriptionOffer prevOffer3 = currentSettings.getConfig().getSixMonthOffer();
                                PurchaseInfo.SubscriptionOffer newOffer3 = currentSettings.getConfig().getSixMonth50offOffer();

                                //CHECK IF NEW OFFER IS 50 IS ENABLED
                                if (AppPreferences.isPriceOfferAvailable(context, newOffer3))
                                {
                                    replaceProductId = newOffer3.getSkuId();
                                    int discount3 = AppUtils.calculateSubsDiscount(context, prevOffer3, newOffer3);

                                    AppPreferences.setDeepLinkOffer(context, newOffer3.getProductId(), AppUtils.getTrueTimeMillis(), replaceProductId, discount3);

                                    org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(NavigationEvent.REFRESH));
                                }
                                break;
                            case "offer-30":

                                // offer-30 and offer-50 both start from the yearly offer and
                                // differ only in which replacement offer they check and apply.
                                PurchaseInfo.SubscriptionOffer prevOffer = currentSettings.getConfig().getYearlyOffer();
                                PurchaseInfo.SubscriptionOffer offer = currentSettings.getConfig().getYearly30offOffer();

                                //CHECK IF NEW OFFER IS 30 IS ENABLED
                                if (AppPreferences.isPriceOfferAvailable(context, offer))
                                {
                                    replaceProductId = offer.getSkuId();
                                    int discount = AppUtils.calculateSubsDiscount(context, prevOffer, offer);

                                    AppPreferences.setDeepLinkOffer(context, offer.getProductId(), AppUtils.getTrueTimeMillis(), replaceProductId, discount);

                                    org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(NavigationEvent.REFRESH));
                                }
                                break;
                            case "offer-50":
                                PurchaseInfo.SubscriptionOffer prevOffer2 = currentSettings.getConfig().getYearlyOffer();
                                PurchaseInfo.SubscriptionOffer offer2 = currentSettings.getConfig().getYearly50offOffer();

                                //CHECK IF NEW OFFER IS 50 IS ENABLED
                                if (AppPreferences.isPriceOfferAvailable(context, offer2))
                                {
                                    replaceProductId = offer2.getSkuId();
                                    int discount = AppUtils.calculateSubsDiscount(context, prevOffer2, offer2);

                                    AppPreferences.setDeepLinkOffer(context, offer2.getProductId(), AppUtils.getTrueTimeMillis(), replaceProductId, discount);

                                    org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(NavigationEvent.REFRESH));
                                }
                                break;
                        }
                    }

                    MessageDialog2 messageDialog = new MessageDialog2();

                    // params pairs the product being replaced with the replacement SKU. When
                    // AppUtils.isSupportedCode accepts the SKU, the first entry becomes the
                    // current lifetime product id instead of the fixed subscription id.
                    if (replaceProductId != null)
                    {
                        boolean isLifetime = AppUtils.isSupportedCode(replaceProductId);

                        final String[] params;

                        if (isLifetime)
                            subscriptionProductId = SubscriptionManager.getInstance(context).getLifetimeStatus().getPosition().getProductId();
                        params = new String[]{subscriptionProductId, replaceProductId};

                        messageDialog.showMessage(context, context.getString(ResourceIds2.promoCodeTitle), context.getString(ResourceIds2.offerActivated));
                        // The offer dialog opens only after this confirmation closes, with
                        // promoOfferSource and params, and a RangeInfo(6) event is posted at the
                        // same moment.
                        messageDialog.setOnCancelListener(new MessageDialog2.MessageDialogListener()
                        {
                            @Override
                            public void onClose()
                            {
                                OfferManager offerManager = new OfferManager(context);
                                offerManager.showOfferDialog((BaseAuthActivity) context, ViewIds.promoOfferSource, params);
                                org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(6));
                            }
                        });
                    }
                    else
                    {
                        messageDialog.showMessage(context, context.getString(ResourceIds2.offerUnavailableTitle), context.getString(ResourceIds2.offerUnavailableMessage));
                    }
                }
                else
                {
                    new MessageDialog2().showMessage(context, context.getString(ResourceIds2.promoCodeTitle), context.getString(ResourceIds2.promoCodeInvalid));
                }

                break;

        }
    }

    /**
     * Collects the typed code and either starts activation or explains why it cannot run. The
     * submit layout is disabled first, on every path.
     */
    public final void submitCode()
    {

        String data = promoInput.getText().toString();

        // A network state of 0 is taken as offline.
        submitButton.setEnabled(false);
        // Проверка на существование интернета
        if (AppUtils.getNetworkState(context) != 0)
        {

            // Whitespace-only input counts as empty and keeps the entry dialog open with a
            // message. Non-empty input is sent untrimmed, so surrounding spaces reach the server.
            if (!data.trim().isEmpty())
            {
                // The request starts before the entry dialog closes. Its result arrives later in
                // the completion listener, which calls showResult.
                activatePromoCode(data);
                dismissAnimated();
            }

            else
            {
                new MessageDialog2().showMessage(context, context.getString(ResourceIds2.promoCodeTitle), context.getString(ResourceIds2.promoCodeEmpty));
            }
        }
        else
        {
            // When offline, closes the entry dialog and shows the no-connection message, but only
            // while the activity is alive.
            if (!((Activity) context).isFinishing())
            {
                dismissAnimated();
                new MessageDialog2().showMessage(context, context.getString(ResourceIds2.noConnectionTitle), context.getString(ResourceIds2.noConnectionMessage));
            }

        }

    }

    /**
     * Sends a map with "promocode" and "course_id" (the stored language id) to the
     * promocodeActivationV2 callable and handles the reply asynchronously.
     */
    public final void activatePromoCode(final String promocode)
    {
        if (progressHelper != null)
            progressHelper.showLoading(context);


        Map<String, Object> data = new HashMap<>();
        data.put("promocode", promocode);
        data.put("course_id", AppUtils.getStoredLanguageId(context));


        FirebaseFunctions.getInstance()
                .getHttpsCallable("promocodeActivationV2")
                .call(data)
                .addOnCompleteListener
                        (new OnCompleteListener()
                        {
                            @Override
                            public void onComplete(Task task)
                            {

                                if (progressHelper != null)
                                    progressHelper.hideLoading();

                                if (!task.isSuccessful())
                                {
                                    PromoCodeDialog.PromoResult dialogResult = PromoCodeDialog.PromoResult.ANOTHER_ERROR;
                                    showResult(dialogResult, 0, null, null);

                                    return;
                                }

                                if (task.getResult() != null && ((HttpsCallableResult) task.getResult()).getData() != null)
                                {
                                    PromoCodeDialog.PromoResult dialogResult = PromoCodeDialog.PromoResult.ANOTHER_ERROR;
                                    // Unchecked cast: the callable data is taken to be a HashMap
                                    // of string keys.
                                    HashMap<String, Object> result = (HashMap<String, Object>) ((HttpsCallableResult) task.getResult()).getData();

                                    result.toString();

                                    if (result.containsKey("commands"))
                                    {
                                        HashMap<String, Object> event = (HashMap<String, Object>) result.get("commands");

                                        int value = 0;
                                        String promotionCode = null;
                                        ArrayList<Integer> subscriptionCustomIds = null;

                                        if (event != null)
                                        {
                                            Object commands = event.get("name");
                                            Object valueCommand = event.get("value");
                                            // Both name and value must be present; otherwise
                                            // command is null, no case matches, and showResult
                                            // receives ANOTHER_ERROR with value 0. An unknown name
                                            // ends the same way.
                                            String command =  commands != null && valueCommand != null ? commands.toString() : null;

                                            if (command != null)
                                            {
                                                switch (command)
                                                {
                                                    case "all_in_one_subscription_all":
                                                        dialogResult = PromoCodeDialog.PromoResult.SUBSCRIBE_ALL;
                                                        value = Integer.parseInt(valueCommand.toString());
                                                        break;
                                                    case "all_in_one_subscription_course":
                                                        dialogResult = PromoCodeDialog.PromoResult.SUBSCRIBE_CURRENT;
                                                        value = Integer.parseInt(valueCommand.toString());
                                                        break;
                                                    case "all_in_one_subscription_custom":
                                                        dialogResult = PromoCodeDialog.PromoResult.SUBSCRIBE_CUSTOM;

                                                        // Expects "count:id,id,...". For example, "3:12, 40"
                                                        // gives value 3 and ids [12, 40]. Without exactly
                                                        // one colon, or with an unparsable count, the ids
                                                        // stay null and showResult shows no message. An
                                                        // unparsable id stops the loop but keeps the ids
                                                        // parsed before it, so "3:12,x" keeps [12].
                                                        try
                                                        {
                                                            String[] values = valueCommand.toString().split(":");

                                                            if (values.length == 2)
                                                            {
                                                                value = Integer.parseInt(values[0]);

                                                                try
                                                                {
                                                                    subscriptionCustomIds = new ArrayList<>();

                                                                    String[] subCustomNames = values[1].split(",");

                                                                    for (String name : subCustomNames)
                                                                    {
                                                                        subscriptionCustomIds.add(Integer.parseInt(name.trim()));
                                                                    }
                                                                }
                                                                catch (Exception ignored)
                                                                {
                                                                }
                                                            }
                                                        }
                                                        catch (Exception ignored)
                                                        {
                                                        }
                                                        break;
                                                    case "all_in_one_hints_easy":
                                                        dialogResult = PromoCodeDialog.PromoResult.EASY_HINTS;
                                                        value = Integer.parseInt(valueCommand.toString());
                                                        break;
                                                    case "all_in_one_hints_smart":
                                                        dialogResult = PromoCodeDialog.PromoResult.SMART_HINTS;
                                                        value = Integer.parseInt(valueCommand.toString());
                                                        break;
                                                    case "all_in_one_lifetime_all":
                                                        dialogResult = PromoCodeDialog.PromoResult.LIFE_TIME_ALL;
                                                        value = Integer.parseInt(valueCommand.toString());
                                                        break;
                                                    case "all_in_one_lifetime_course":
                                                        dialogResult = PromoCodeDialog.PromoResult.LIFE_TIME_COURSE;
                                                        value = Integer.parseInt(valueCommand.toString());
                                                        break;
                                                    case "all_in_one_offer":
                                                        dialogResult = PromoCodeDialog.PromoResult.OFFER;
                                                        // The offer code is passed on as a string. value
                                                        // stays 0 because the OFFER case in showResult does
                                                        // not read it.
                                                        promotionCode = valueCommand.toString();
                                                        break;
                                                }
                                            }

                                            showResult(dialogResult, value, promotionCode, subscriptionCustomIds);
                                        }
                                        else
                                            resolveError(result);
                                    }

                                    else
                                        resolveError(result);

                                }

                                else
                                {
                                    PromoCodeDialog.PromoResult dialogResult = PromoCodeDialog.PromoResult.ANOTHER_ERROR;
                                    showResult(dialogResult, 0, null, null);
                                }

                            }
                        });
    }


    /**
     * Builds the entry UI and shows it, unless the activity is finishing. requestWindowFeature
     * must come before setContentView, because Android rejects feature requests once content has
     * been added.
     */
    public void showDialog()
    {

        if (!((Activity) context).isFinishing())
        {

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(ResourceIdsMain.promoCodeDialog);

            setupWindow();

            // Created before any view lookups, so activatePromoCode can show and hide loading once
            // the dialog is on screen.
            progressHelper = new LoadingDialog2();

            //Получаем Layout
            final LinearLayout infoSmallDialog = dialog.findViewById(ViewIds.promoHeader);
            final TextView promoTitle = (TextViewCustom) dialog.findViewById(ViewIds.dialogTitle);

            final LinearLayout promoView = dialog.findViewById(ViewIds.promoContent);
            final TextViewCustom promoText = dialog.findViewById(ViewIds.dialogText);

            LinearLayout promoLayout = dialog.findViewById(ViewIds.promoInputLayout);

            promoInput = dialog.findViewById(ViewIds.promoCodeInput);


            LinearLayout closeButton = dialog.findViewById(ViewIds.closeButton);

            TextView closeButtonText = (TextViewCustom) dialog.findViewById(ViewIds.closeButtonText);
            submitButton = dialog.findViewById(ViewIds.submitButton);
            TextView submitButtonText = (TextViewCustom) dialog.findViewById(ViewIds.actionButtonText);

            promoTitle.setText(context.getString(ResourceIds2.promoCodeTitle));
            promoText.setTextHtml(context.getString(ResourceIds2.promoCodeDescription));
            closeButtonText.setText(context.getString(ResourceIds2.promoCodeClose));
            submitButtonText.setText(context.getString(ResourceIds2.promoCodeApply));

            promoLayout.setOrientation(LinearLayout.HORIZONTAL);

            // The keyboard Done action submits just as the button does and consumes the event.
            // Other actions fall through to the default handling.
            promoInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    if (actionId == EditorInfo.IME_ACTION_DONE)
                    {
                        submitCode();
                        return true;
                    }
                    return false;
                }

            });

            // Tapping the field asks the input method manager to show the soft keyboard for it.
            promoInput.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(promoInput, InputMethodManager.SHOW_IMPLICIT);
                }
            });

            //Включаем скроллинг для окна
            promoText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    // Removes itself first, so the sizing runs only once, after the first layout
                    // pass has produced measured heights.
                    promoText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    final int promoTitleHeight = infoSmallDialog.getMeasuredHeight();
                    final int promoTextHeight = promoView.getMeasuredHeight();

                    DisplayMetrics metrics = new DisplayMetrics();
                    ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int heightPixels = metrics.heightPixels;

                    // Share of screen height used by the header and content. For example, 300 +
                    // 1300 px on a 2000 px screen gives 1600 × 0.05 = 80%, which reaches the 75%
                    // threshold.
                    float scrollPercentage = (promoTitleHeight + promoTextHeight) * (100f / heightPixels);

                    float minScrollPercentage = 75f;

                    if (scrollPercentage >= minScrollPercentage)
                    {
                        // Caps the content height at screen height minus the header minus 25% of
                        // the screen. In the 2000 px example that is 2000 − 300 − 500 = 1200 px.
                        promoView.getLayoutParams().height = heightPixels - promoTitleHeight - (int) (25f * (heightPixels / 100f));
                        promoView.invalidate();
                    }
                }
            });

            //Добавим реакцию на кнопки
            AlphaTouchListener closeButtonListener = new AlphaTouchListener(closeButton, true);
            closeButtonListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback()
            {
                @Override
                public boolean onTouched(View v)
                {
                    // Close only dismisses the dialog; it sends no request and runs no callback.
                    dismissAnimated();
                    return false;
                }
            });

            AlphaTouchListener submitButtonListener = new AlphaTouchListener(submitButton, true);
            submitButtonListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback()
            {
                @Override
                public boolean onTouched(View v)
                {

                    // Submit follows the same path as the keyboard Done action.
                    submitCode();

                    return false;
                }
            });

            showAnimated();
        }
    }
}
