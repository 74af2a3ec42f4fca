/*
 * Builds the rows of a list of subscription and purchase records, where each record's request code
 * picks one of several row layouts that are inflated into a shared container. The layouts are an
 * introduction row, a canceled plan, a store product or lifetime offer, and an existing plan.
 * bindItem fills prices, dates and state texts from the record and wires touch handlers. Those
 * handlers report choices through the Listener, open the store's subscription page or a website,
 * start a fragment, or show an error dialog. Row selection is held in each record's consumed flag,
 * which selectItem keeps to at most one set record and bindItem mirrors into an optional radio
 * button.
 */
package app.adapter3;

import achievements.AlphaTouchListener;
import achievements.CountdownController;
import achievements.RemoteConfigReader;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import app.screens.StatsFragment;

import app.dialog.MessageDialog2;

import app.games.model.WordNode;
import app.games.model.RangeInfo;

import app.notifications.OfferManager;

import app.resources.R;

import app.subscription.ProductPlan;
import app.subscription.PurchaseRecord;

import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.PurchaseInfo;
import com.norvotix.utils.ZendeskSupportHelper;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Every view type gets the same outer shell from onCreateViewHolder, and bindItem rebuilds the
 * shell's content on each bind, so the type returned by getItemViewType only keeps recycled
 * holders grouped by request code.
 */
public class SubscriptionAdapter extends RecyclerView.Adapter<SubscriptionAdapter.ItemViewHolder> {

    /**
     * Holds the caller's list by reference, not a copy, so setItems and selectItem change the
     * caller's list and its records too.
     */
    private final ArrayList<PurchaseRecord> items;
    private final Context context;
    /**
     * Stays null when the adapter is built with a null context; getItemCount then returns zero, so
     * nothing is ever inflated with it.
     */
    private LayoutInflater inflater;
    /**
     * Optional; every callback checks it for null, so rows work without a listener but report
     * nothing.
     */
    private Listener listener;


    /**
     * The context is also used later to cast to MainActivity, start activities and read resources,
     * so it must outlive the adapter's use.
     */
    public SubscriptionAdapter(final Context context, ArrayList<PurchaseRecord> items) {
        this.context = context;
        this.items = items;
        if (context != null) {
            inflater = LayoutInflater.from(context);
        }
    }

    /**
     * Keeps no view references; bindItem looks up every child view again by id on each bind,
     * because the row's content is replaced each time.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
        }

    }

    /**
     * onItemSelected reports a tap on a selectable row, onPlanSelected the action button of a
     * canceled plan, and onSkuSelected a tap on an owned or local plan row with its product id.
     */
    public interface Listener {
        void onItemSelected(PurchaseRecord item, int position);
        void onPlanSelected(ProductPlan plan);
        void onSkuSelected(String skuItemId);
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates only the empty shell that holds the container; the real row layout is added
        // later in bindItem.
        View convertView = inflater.inflate(R.layout.view_subscription_item, parent, false);
        return new ItemViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder viewHolder, int position) {
        // All the work is in bindItem, which can also be called directly with a holder.
        bindItem(viewHolder, position);
    }

    public void bindItem(ItemViewHolder viewHolder, int position) {
        // Reads the holder's current binding position instead of the position argument, so a
        // holder whose position moved still binds the record it shows now.
        final PurchaseRecord item = items.get(viewHolder.getBindingAdapterPosition());
        final View convertView = viewHolder.itemView;
        LinearLayout container = convertView.findViewById(R.id.container);
        // Recycled holders still carry the previous row's layout, so the container is emptied
        // before one new layout is added, or layouts would stack up.
        container.removeAllViews();
        View view;

        new StringBuilder().append(item.getRequestCode()).append(" ");

        // Request code 0 is the introduction row; it returns early, so it never gets the radio
        // button wiring at the end.
        if (item.getRequestCode() == 0) {
            view = inflater.inflate(R.layout.view_subscription_item_start, null, false);
            container.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            TextViewCustom description = view.findViewById(R.id.description);
            View btnFeatureFlow = view.findViewById(R.id.btnFeatureFlow);

            // The description is set as HTML, with the plan description from AppUtils put into the
            // string resource.
            description.setTextHtml(context.getResources().getString(R.string.subscription_list_ls_description, AppUtils.getPlanDescription(context)));

            new AlphaTouchListener(btnFeatureFlow, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View touchedView) {

                    // Tapping the feature button swaps the main content for a StatsFragment, and
                    // posts a second event once that fragment reports it is done.
                    StatsFragment statsFragment = new StatsFragment();
                    statsFragment.setOnDoneListener(new StatsFragment.Callback() {
                        @Override
                        public void onComplete() {
                            org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(7));
                        }
                    });

                    // The cast requires the adapter's context to be a MainActivity; any other
                    // context throws ClassCastException on tap.
                    FragmentManager fragmentManager = ((MainActivity) context).getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // Both animations follow the layout direction, so in right-to-left layouts the
                    // new screen slides in from the left, and otherwise from the right.
                    fragmentTransaction.setCustomAnimations(AppUtils.isRtlLayout(context) ? R.anim.pull_in_left : R.anim.pull_in_right, AppUtils.isRtlLayout(context) ? R.anim.push_out_left : R.anim.push_out_right);
                    fragmentTransaction.replace(R.id.content_main, statsFragment).commit();

                    // Posted right after commit is called, so subscribers get it before the
                    // fragment is shown.
                    org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(6));

                    return false;
                }
            });

            // the intro item has no selection button
            return;

        } else if (item.getRequestCode() == 4) {
            // Request code 4 shows a canceled plan; tier 5 uses its own layout, which has an arrow
            // that opens a help article, while any other tier gets a date, a title and an action
            // button.
            view = inflater.inflate(item.getPlan().getTier() == 5 ? R.layout.view_subscription_item_canceled_up : R.layout.view_subscription_item_canceled, null, false);
            container.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            TextViewCustom days = view.findViewById(R.id.days);
            TextViewCustom header = view.findViewById(R.id.plan_header);
            TextViewCustom price = view.findViewById(R.id.price);
            View arrow = view.findViewById(R.id.arrow_icon);

            header.setText(context.getResources().getString(R.string.month));
            days.setText("1");
            // The price field shows the plan's rank, grouped with a space as separator.
            price.setText(AppUtils.formatGroupedNumber(item.getPlan().getRank(), ' '));

            if (item.getPlan().getTier() == 5) {
                new AlphaTouchListener(arrow, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                    @Override
                    public boolean onTouched(View v) {
                        // Opens a fixed help article through the support helper; this layout has
                        // no action button or date.
                        new ZendeskSupportHelper(context).showArticle(context, 360023898913L);
                        return false;
                    }
                });

            } else {
                TextViewCustom date = view.findViewById(R.id.date);
                TextViewCustom title = view.findViewById(R.id.title);
                TextViewCustom actionBtn = view.findViewById(R.id.buy_btn);
                TextViewCustom stateDescription = view.findViewById(R.id.state_description);

                date.setText(String.valueOf(item.getPlan().getFormattedDate()));

                // Tier 6 gets the basic-plan wording in the highlight color, and every other tier
                // gets the expired wording in the default color.
                if (item.getPlan().getTier() == 6) {
                    title.setText(context.getResources().getString(R.string.my_plan_basic_plan));
                    actionBtn.setText(context.getResources().getString(R.string.my_plan_basic_plan_btn));
                    stateDescription.setText(context.getResources().getString(R.string.my_plan_basic_plan_description));
                    stateDescription.setTextColor(ContextCompat.getColor(context, R.color.state_highlight));
                } else {
                    title.setText(context.getResources().getString(R.string.my_plans_expired));
                    actionBtn.setText(context.getResources().getString(R.string.buy_premium));
                    stateDescription.setText(context.getResources().getString(R.string.my_plans_expired_description));
                    stateDescription.setTextColor(ContextCompat.getColor(context, R.color.state_default));
                }

                // The button hands the record's plan to the listener, which decides what to do
                // with it.
                new AlphaTouchListener(actionBtn, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                    @Override
                    public boolean onTouched(View touchedView) {
                        if (listener != null) {
                            listener.onPlanSelected(item.getPlan());
                        }
                        return false;
                    }
                });

            }

        } else if (item.getRequestCode() == 1) {
            // Request code 1 is a store product; a record with a lifetime offer shows that offer,
            // and otherwise the product's owned or buyable state chooses the layout.
            PurchaseInfo.SubscriptionOffer info = item.getProductInfo();

            if (item.getLifetimeOffer() != null) {
                // The trial layout gets no text filled in here; only the shared action button and
                // radio button wiring below apply to it.
                if (item.isTrial()) {
                    view = inflater.inflate(R.layout.view_subscription_item_offer_trial, null, false);
                    container.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                } else {
                    // Auto-renew records get the discount layout, which can show the price struck
                    // through next to a lower offer price.
                    view = inflater.inflate(item.isAutoRenew() ? R.layout.view_subscription_item_offer_discount : R.layout.view_subscription_item_offer, null, false);
                    container.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);


                    TextViewCustom priceView = view.findViewById(R.id.price_view);
                    // Looks up the offer matching the lifetime SKU from OfferManager; when none is
                    // found, the plain lifetime price is shown with no strike-through.
                    WordNode offer = item.findLifetimeOffer(new OfferManager(context).getLifetimeSku());

                    if (item.isAutoRenew()) {
                        if (offer != null) {
                            TextView temp = view.findViewById(R.id.subtitle);
                            int percentage = -1;
                            // Example: offer 4990000 micros and lifetime 9990000 micros give 4.99
                            // / 9.99 * 100 = 49.95, divided by 5 gives 9.99, rounded to 10, times
                            // 5 gives 50, so 100 - 50 = 50 percent off. Any exception leaves -1,
                            // and the subtitle then keeps its layout text.
                            try {
                                // discount rounded to the nearest 5 percent
                                percentage = 100 - Math.round(offer.getPosition().getOneTimeOffer().getPriceMicros() / 1000000f / (item.getLifetimeOffer().getPosition().getOneTimeOffer().getPriceMicros() / 1000000f) * 100f / 5f) * 5;
                            } catch (Exception ignored) {
                            }
                            new StringBuilder().append(offer.getPosition().getOneTimeOffer().getFormattedPrice()).append(" ").append(item.getLifetimeOffer().getPosition().getOneTimeOffer().getFormattedPrice());
                            if (percentage != -1 && temp != null) {
                                temp.setText(context.getResources().getString(R.string.oom_discount, percentage + "%"));
                            }

                            // The offer's own price goes into an optional discount field, and the
                            // lifetime price is struck through in the main price view.
                            temp = view.findViewById(R.id.discountPrice);
                            if (temp != null) {
                                temp.setText(offer.getPosition().getOneTimeOffer().getFormattedPrice());
                            }

                            SpannableString spanStr = new SpannableString(item.getLifetimeOffer().getPosition().getOneTimeOffer().getFormattedPrice());
                            // The span covers the whole string, from 0 to its length, so the
                            // entire price is drawn with a line through it.
                            spanStr.setSpan(new StrikethroughSpan(), 0, spanStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                            priceView.setText(spanStr);
                        } else {
                            priceView.setText(item.getLifetimeOffer().getPosition().getOneTimeOffer().getFormattedPrice());
                        }

                    } else {
                        priceView.setText(item.getLifetimeOffer().getPosition().getOneTimeOffer().getFormattedPrice());
                    }
                }

            } else {

                // Owned products choose among three layouts: family type 1, any other family type,
                // and non-family; each one is filled with the end date and a state.
                if (info.isOwned()) {
                    int layoutRes;

                    if (item.getProductInfo().isFamily()) {
                        if (item.getProductInfo().getFamilyType() == 1) {
                            layoutRes = R.layout.view_subscription_item_owned_family;
                        } else {
                            layoutRes = R.layout.view_subscription_item_owned_plan;
                        }

                    } else {
                        layoutRes = R.layout.view_subscription_item_owned_active;
                    }

                    view = inflater.inflate(layoutRes, null, false);
                    container.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);


                    TextViewCustom validTillDate = view.findViewById(R.id.subtitle);
                    TextView stateDescription = view.findViewById(R.id.state_description);
                    TextViewCustom infoBtn = view.findViewById(R.id.info_btn);
                    TextView actionBtn = view.findViewById(R.id.action_btn);
                    TextView title = view.findViewById(R.id.title);
                    TextView date = view.findViewById(R.id.date);
                    View itemLayout = view.findViewById(R.id.itemLayout);

                    // An end date of 0 counts as no date and gives an empty string instead of a
                    // formatted one.
                    String dateValue = info.getEndDate() != 0 ? AppUtils.formatTimeMillis(info.getEndDate(), "dd.MM.yyyy") : "";

                    if (date != null) {
                        date.setText(dateValue);
                    }

                    // Only family type 1 shows the member count, which is read from the remote
                    // configuration.
                    if (validTillDate != null && info.getFamilyType() == 1) {
                        validTillDate.setTextHtml(context.getResources().getString(R.string.manage_plans_fam_valid_count, String.valueOf(new RemoteConfigReader().getFamilyNumber(context))));
                    }

                    // State 1 gets the basic-plan wording and every other state gets the expired
                    // wording; state 5 then replaces both texts in the switch below.
                    if (info.getState() == 1) {
                        stateDescription.setText(context.getResources().getString(R.string.my_plan_basic_plan_description));
                        stateDescription.setTextColor(ContextCompat.getColor(context, R.color.state_highlight));
                        title.setText(context.getResources().getString(R.string.my_plan_basic_plan));
                    } else {
                        stateDescription.setText(context.getResources().getString(R.string.my_plans_expired_description));
                        stateDescription.setTextColor(ContextCompat.getColor(context, R.color.state_default));
                        title.setText(context.getResources().getString(R.string.my_plans_expired));
                    }

                    // States not listed leave the info and action buttons as their layout defines
                    // them.
                    switch (info.getState()) {
                        case 1:
                            if (infoBtn != null) {
                                infoBtn.setVisibility(View.GONE);
                            }
                            if (actionBtn != null) {
                                actionBtn.setText(context.getString(R.string.manage_plans_button_premium));
                            }
                            break;
                        case 2:
                            if (infoBtn != null) {
                                infoBtn.setVisibility(View.VISIBLE);
                                // State 2 labels the info button with the formatted end date,
                                // while states 3 and 4 pass null instead.
                                infoBtn.setText(AppUtils.getTypeLabel(context, item.getProductInfo().getState(), dateValue));
                            }

                            if (actionBtn != null) {
                                actionBtn.setText(context.getResources().getString(R.string.buy_premium));
                            }
                            break;
                        case 3:
                        case 4:
                            if (infoBtn != null) {
                                infoBtn.setVisibility(View.VISIBLE);
                                infoBtn.setText(AppUtils.getTypeLabel(context, item.getProductInfo().getState(), null));
                            }
                            actionBtn.setText(context.getResources().getString(R.string.subscription_button_fix));
                            break;
                        case 5:
                            if (infoBtn != null) {
                                infoBtn.setVisibility(View.GONE);
                            }

                            if (actionBtn != null) {
                                actionBtn.setText(context.getResources().getString(R.string.manage_plans_go_to_google_account));
                            }

                            // An auto-resume value of 0 means the pause has no resume time. The
                            // row then shows the cancel wording with the end date, and otherwise
                            // it shows the paused wording with the resume time as the date.
                            boolean willNotResume = info.getAutoResume() == 0;

                            stateDescription.setText(context.getResources().getString(willNotResume ? R.string.manage_plans_state_cancel : R.string.manage_plans_state_paused));
                            stateDescription.setTextColor(ContextCompat.getColor(context, willNotResume ? R.color.state_highlight : R.color.state_default));
                            title.setText(context.getResources().getString(willNotResume ? R.string.manage_plans_pause_ends : R.string.manage_plans_pause_resume));
                            String newDate = AppUtils.formatTimeMillis(willNotResume ? info.getEndDate() : info.getAutoResume(), "dd.MM.yyyy");

                            if (date != null) {
                                date.setText(newDate);
                            }
                            break;
                    }

                    // A tap on the owned row passes the product's document id to the listener.
                    if (itemLayout != null) {
                        new AlphaTouchListener(itemLayout, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                            @Override
                            public boolean onTouched(View touchedView) {
                                if (listener != null) {
                                    listener.onSkuSelected(item.getProductInfo().getDocumentId());
                                }
                                return false;
                            }
                        });
                    }

                } else {
                    new StringBuilder().append(item.getProductInfo().getBasePlan()).append(" ").append(item.isAutoRenew()).append(" ").append(item.getProductInfo().getPriceMicros()).append(" ").append(item.getProductInfo().getDefaultPriceMicros());

                    int layoutRes;

                    // Family products use the lifetime-family layout when auto-renew is set, and
                    // the family arw layout otherwise. Other products use the plan arw layout for
                    // auto-renew, the 12-month layout for 12 months, and the default plan layout
                    // in all other cases.
                    if (item.getProductInfo().isFamily()) {
                        layoutRes = item.isAutoRenew() ? R.layout.view_subscription_item_lifetime_family : R.layout.view_subscription_item_lifetime_family_arw;
                    } else {
                        layoutRes = item.isAutoRenew() ? R.layout.view_subscription_item_plan_arw : ((item.getProductInfo().getMonths() == 12 ? R.layout.view_subscription_item_unlimited_1 : R.layout.view_subscription_item_plan_default));
                    }

                    view = inflater.inflate(layoutRes, null, false);
                    container.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    TextView orderIdView = view.findViewById(R.id.order_id);
                    TextViewCustom currency = view.findViewById(R.id.subtitle);
                    TextView startTitle = view.findViewById(R.id.plan_header);
                    TextView price = view.findViewById(R.id.monthly_price);
                    TextView priceTitle = view.findViewById(R.id.price_title);
                    TextViewCustom discountPeriod = view.findViewById(R.id.discount_period);


                    // Each optional field is filled only when the layout has it and the record has
                    // a value, so missing data leaves the layout's text as it is.
                    if (orderIdView != null && item.getOrderId() != null) {
                        orderIdView.setText(item.getOrderId());
                    }

                    if (currency != null && item.getCurrency() != null) {
                        currency.setTextHtml(item.getCurrency());
                    }

                    // Receipt fields are filled only for auto-renew family products, and the
                    // signature text is drawn struck through by adding the paint flag to its
                    // existing flags.
                    if (item.getProductInfo().isFamily() && item.isAutoRenew()) {
                        if (item.getReceiptToken() != null) {
                            TextView receiptToken = view.findViewById(R.id.receipt_token);
                            if (receiptToken != null) {
                                receiptToken.setText(item.getReceiptToken());
                            }
                        }

                        if (item.getReceiptSignature() != null) {
                            TextView receiptSignature = view.findViewById(R.id.receipt_signature);
                            if (receiptSignature != null) {
                                receiptSignature.setText(item.getReceiptSignature());
                                receiptSignature.setPaintFlags(receiptSignature.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            }
                        }
                    }

                    // Lengths over one month use the plural label, so a 1-month product shows the
                    // singular and a 12-month product the plural.
                    startTitle.setText(context.getResources().getString(item.getProductInfo().getMonths() > 1 ? R.string.months : R.string.month));
                    // The shown price is a monthly price worked out from the total price in micros
                    // and the number of months, in the product's currency.
                    price.setText(AppUtils.formatPricePerMonth(context, item.getProductInfo().getCurrencyCode(), item.getProductInfo().getPriceMicros(), item.getProductInfo().getMonths()));
                    priceTitle.setText("/" + context.getResources().getString(R.string.month));

                    if (discountPeriod != null) {
                        // The country code field steers the discount label: null hides it,
                        // "timeout" (in any letter case) starts a countdown, and any other value
                        // is shown as the label text.
                        if (item.getCountryCode() == null) {
                            discountPeriod.setVisibility(View.GONE);
                        } else {
                            discountPeriod.setVisibility(View.VISIBLE);

                            if (item.getCountryCode().equalsIgnoreCase("timeout")) {
                                discountPeriod.setNewTextSize(9);
                                // The countdown starts at the hot-offer time stored in preferences
                                // and ends 86400000 ms later, with the label shrunk to size 9 for
                                // it.
                                long finishTime = AppPreferences.getHotOffer(context);
                                // count down over one day
                                new CountdownController(context, discountPeriod, finishTime, finishTime + 86400000L).startTimer();
                            } else {
                                discountPeriod.setNewTextSize(11);
                                discountPeriod.setText(item.getCountryCode());
                            }
                        }
                    }
                }

                // Both owned and buyable products fill these fields when the layout has them; the
                // lifetime-offer layouts skip this step.
                TextView purchasePrice = view.findViewById(R.id.purchase_price);
                TextView monthsCount = view.findViewById(R.id.days);

                if (purchasePrice != null) {
                    purchasePrice.setText(String.valueOf(item.getProductInfo().getFormattedPrice()));
                }

                if (monthsCount != null) {
                    monthsCount.setText(String.valueOf(item.getProductInfo().getMonths()));
                }

            }

            // Shared by every request code 1 layout. A tap opens the store's subscription page
            // only when the product has a purchase token, and otherwise shows a general error
            // dialog.
            TextViewCustom actionBtn = view.findViewById(R.id.action_btn);
            if (actionBtn != null) {
                new AlphaTouchListener(actionBtn, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                    @Override
                    public boolean onTouched(View touchedView) {
                        if (item.getProductInfo().hasPurchaseToken()) {
                            // A record with a lifetime offer links to that offer's product id, and
                            // all others link to the product's own id.
                            PurchaseInfo.SubscriptionOffer offer = item.getLifetimeOffer() != null ? item.getLifetimeOffer().getPosition().getOneTimeOffer() : item.getProductInfo();
                            openSubscriptionStore(offer.getProductId());
                        } else {
                            new MessageDialog2().showMessage(context, context.getString(R.string.error), context.getString(R.string.error_general));
                        }
                        return false;
                    }
                });
            }
        } else {
            // plan ending more than 50 years from now
            if (item.getPlan().getDurationDays() == 3 && TimeUnit.MILLISECONDS.toDays(item.getPlan().getDateMillis() - AppUtils.getTrueTimeMillis()) / 365 > 50) {
                // Reached only for a plan of duration 3 that ends more than 50 years from the true
                // time; for example, 51 * 365 days ahead gives 51 after the integer division,
                // which is over 50. Such a plan uses the trial layout with no text filled in.
                view = inflater.inflate(R.layout.view_subscription_item_offer_trial, null, false);
                container.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            } else {

                // Family plan number 1 uses the family layout and any other family plan uses the
                // plan layout, while non-family plans use the plan layout for a free trial and the
                // active layout otherwise.
                if (item.getPlan().hasFamilyPlan()) {
                    view = inflater.inflate(item.getPlan().getFamilyPlanNumber() == 1 ? R.layout.view_subscription_item_family : R.layout.view_subscription_item_plan, null, false);
                } else {
                    view = inflater.inflate(item.getPlan().isFreeTrial() ? R.layout.view_subscription_item_plan : R.layout.view_subscription_item_active, null, false);
                }

                new StringBuilder().append(item.getPlan().getProductId()).append(" ").append(item.getPlan().isFreeTrial());

                container.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                TextView state_description = view.findViewById(R.id.state_description);
                TextViewCustom info_btn = view.findViewById(R.id.info_btn);
                TextView title = view.findViewById(R.id.title);
                TextView trialTitle = view.findViewById(R.id.trial_title);
                View divider = view.findViewById(R.id.divider);
                TextView action_btn = view.findViewById(R.id.action_btn);
                View itemLayout = view.findViewById(R.id.itemLayout);

                TextViewCustom validTillDate = view.findViewById(R.id.subtitle);

                if (validTillDate != null && item.getPlan().getFamilyPlanNumber() == 1) {
                    validTillDate.setTextHtml(context.getResources().getString(R.string.manage_plans_fam_valid_count, String.valueOf(new RemoteConfigReader().getFamilyNumber(context))));
                }

                if (trialTitle != null && item.getPlan().isFreeTrial()) {
                    trialTitle.setText(context.getResources().getString(R.string.my_plan_trial_plan));
                }

                // A tap on the row passes the plan's product id to the listener.
                if (itemLayout != null) {
                    new AlphaTouchListener(itemLayout, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                        @Override
                        public boolean onTouched(View touchedView) {
                            if (listener != null) {
                                listener.onSkuSelected(item.getPlan().getProductId());
                            }
                            return false;
                        }
                    });
                }

                if (title != null && state_description != null) {
                    // Tier 1 shows the basic-plan description, with the title switching to expired
                    // for request code 5; every other tier shows the expired wording.
                    if (item.getPlan().getTier() == 1) {
                        title.setText(context.getResources().getString(item.getRequestCode() == 5 ? R.string.my_plans_expired : R.string.my_plan_basic_plan));
                        state_description.setText(context.getResources().getString(R.string.my_plan_basic_plan_description));
                        state_description.setTextColor(ContextCompat.getColor(context, R.color.state_highlight));
                    } else {
                        title.setText(context.getResources().getString(R.string.my_plans_expired));
                        state_description.setText(context.getResources().getString(R.string.my_plans_expired_description));
                        state_description.setTextColor(ContextCompat.getColor(context, R.color.state_default));
                    }
                }


                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }

                if (action_btn != null) {
                    // Plan id 5 hides the button. For any other plan the button opens the website
                    // only when the request code is 3 or 6, and shows a general error dialog for
                    // every other code.
                    if (item.getPlan().getPlanId() == 5) {
                        action_btn.setVisibility(View.GONE);
                    } else {
                        action_btn.setVisibility(View.VISIBLE);
                        action_btn.setText(context.getResources().getString(R.string.manage_plans_button_premium));

                        new AlphaTouchListener(action_btn, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                            @Override
                            public boolean onTouched(View touchedView) {

                                if (item.getRequestCode() == 3 || item.getRequestCode() == 6) {
                                    openWebsite();
                                } else {
                                    new MessageDialog2().showMessage(context, context.getString(R.string.error), context.getString(R.string.error_general));
                                }
                                return false;
                            }
                        });
                    }
                }


                TextView date = view.findViewById(R.id.date);
                if (date != null) {
                    date.setText(item.getPlan().getFormattedDate());
                }

                if (info_btn != null) {
                    info_btn.setVisibility(View.GONE);
                }

            }
        }

        // Every branch that reaches this point has assigned view; only layouts that contain a
        // radio button become selectable, and its checked state mirrors the consumed flag.
        RadioButton radioButton = view.findViewById(R.id.radio_btn);
        if (radioButton != null) {
            radioButton.setChecked(item.isConsumed());

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Reports the holder's position at click time rather than at bind time, so
                        // the index stays right after items move.
                        listener.onItemSelected(item, viewHolder.getBindingAdapterPosition());
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null context means there is no inflater, so the list is reported empty and no rows are
        // ever created.
        return context == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The request code doubles as the view type, so holders are recycled only between rows
        // with the same code.
        return items.get(position).getRequestCode();
    }

    /**
     * Clears every consumed flag and sets only the one at position, notifying each changed row;
     * for example, with item 1 selected, selectItem(3) updates rows 1 and 3. A position outside
     * the list clears the selection without setting any row.
     */
    public void selectItem(int position) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isConsumed()) {
                items.get(i).setConsumed(false);
                notifyItemChanged(i);
            }
            if (i == position) {
                items.get(i).setConsumed(true);
                notifyItemChanged(i);
            }
        }
    }

    /**
     * The store link carries the product id and this app's package name as query parameters; when
     * no app can open it, the tap does nothing.
     */
    private void openSubscriptionStore(String productId) {
        try {
            String link = "https://play.google.com/store/account/subscriptions?sku=" + productId + "&package=" + context.getApplicationContext().getPackageName();
            Uri webpage = Uri.parse(link);
            context.startActivity(new Intent(Intent.ACTION_VIEW, webpage));
        } catch (ActivityNotFoundException anf) {
            // no app can open the link
        }
    }

    /**
     * Opens a fixed website in a viewer app and ignores the case where no app can handle it.
     */
    private void openWebsite() {
        try {
            String link = "https://app.learning-site.example/";
            Uri webpage = Uri.parse(link);
            context.startActivity(new Intent(Intent.ACTION_VIEW, webpage));
        } catch (ActivityNotFoundException anf) {
            // no app can open the link
        }
    }


    /**
     * Can be set or replaced at any time, because handlers read the field when they fire rather
     * than when they are bound.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }


    /**
     * Replaces the contents of the list shared with the constructor's caller instead of swapping
     * the reference. The argument must be a separate list, since clear runs before addAll and
     * passing the same list would leave it empty.
     */
    public void setItems(ArrayList<PurchaseRecord> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }
}
