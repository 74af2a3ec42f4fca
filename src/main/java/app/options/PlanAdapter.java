/*
 * Lists subscription offers in a RecyclerView and keeps one of them marked as selected by index.
 * Each OfferItem supplies a view type, which picks one of three layouts, and an offer, whose
 * months, price and product id drive the title, per-month price, subtitle and badge text. The
 * selected row gets a margin, selected colors and full text opacity, while other rows are dimmed
 * to half. Touching a card moves the selection, reports the offer to the listener and rebinds
 * every row, so both the old and the new choice redraw.
 */
package app.options;

import achievements.AlphaTouchListener;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ColorRes;
import app.resources.DimenRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.utils.AppUtils;
import com.norvotix.utils.PurchaseInfo;

import screen.OfferItem;

import java.util.ArrayList;

public class PlanAdapter extends RecyclerView.Adapter {

    public final ArrayList<OfferItem> items;
    public final OnPlanClickListener listener;
    public final Context context;
    /**
     * Index into items of the highlighted plan. A value that matches no row leaves every row drawn
     * as unselected.
     */
    public int selectedPosition;
    public boolean compact;

    public interface OnPlanClickListener {
        void onPlanSelected(PurchaseInfo.SubscriptionOffer plan);
    }

    /**
     * The raw list must hold OfferItem elements, since getOffer and getViewType are read from its
     * entries when they are used.
     */
    public PlanAdapter(Context context, ArrayList items, boolean compact, int selectedPosition, OnPlanClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.compact = compact;
        this.selectedPosition = selectedPosition;
    }

    public PurchaseInfo.SubscriptionOffer getSelectedPlan() {
        // Throws from ArrayList.get when selectedPosition is outside the list.
        return items.get(selectedPosition).getOffer();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Walks the whole view tree depth first but changes only TextView leaves, so other views keep
     * their opacity while text dims.
     */
    public final void applyAlphaRecursively(ViewGroup viewGroup, float alpha) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);

            if (child instanceof ViewGroup) {
                applyAlphaRecursively((ViewGroup) child, alpha);
            } else if (child instanceof TextView) {
                child.setAlpha(alpha);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    public static class PlanViewHolder extends RecyclerView.ViewHolder {

        public final TextView titleView, priceView, subtitleView, badgeView;
        public final View cardView, contentLayout;

        public PlanViewHolder(View view) {
            super(view);
            cardView = view.findViewById(ViewIds.planCard);
            titleView = view.findViewById(ViewIds.planTitle);
            contentLayout = view.findViewById(ViewIds.planContent);
            priceView = view.findViewById(ViewIds.planPrice);
            subtitleView = view.findViewById(ViewIds.planSubtitle);
            badgeView = view.findViewById(ViewIds.planBadge);
        }

        public static TextView getSubtitleView(PlanViewHolder holder) {
            return holder.subtitleView;
        }

        public static TextView getBadgeView(PlanViewHolder holder) {
            return holder.badgeView;
        }

        public static TextView getTitleView(PlanViewHolder holder) {
            return holder.titleView;
        }

        public static TextView getPriceView(PlanViewHolder holder) {
            return holder.priceView;
        }

        public static View getCardView(PlanViewHolder holder) {
            return holder.cardView;
        }

        public static View getContentLayout(PlanViewHolder holder) {
            return holder.contentLayout;
        }
    }

    @Override
    public PlanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutRes;

        // View type 1 uses the card layout, 2 the featured layout, and 0 or any other value the
        // plain layout.
        switch (viewType) {
            case 1:
                layoutRes = ResourceIdsMain.planItemCard;
                break;
            case 2:
                layoutRes = ResourceIdsMain.planItemFeatured;
                break;
            default:
                layoutRes = ResourceIdsMain.planItem;
                break;
        }

        View view = LayoutInflater.from(context).inflate(layoutRes, parent, false);

        return new PlanViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPlan((PlanViewHolder) holder, position);
    }

    public void bindPlan(PlanViewHolder holder, int position) {
        final boolean isSelected = position == selectedPosition;
        final PurchaseInfo.SubscriptionOffer plan = items.get(position).getOffer();
        // A selected row gets an inset taken from the dimension resource and full opacity. Other
        // rows get no inset and alpha 0.5.
        int margin = isSelected ? context.getResources().getDimensionPixelSize(DimenRes.planSelectedMargin) : 0;
        float alpha = isSelected ? 1.f : .5f;

        int month = plan.getMonths();

        new StringBuilder().append(month).append(" ");

        // Plans longer than three months show the total price in the title. A compact featured row
        // shows the price alone, while other rows also show the month count. Example: a 12-month
        // plan in a plain row gets planTitle filled with "12" and its formatted total, while a
        // 3-month plan hides the title.
        if (plan.getMonths() > 3) {
            String price = AppUtils.formatPriceTotal(context, plan.getCurrencyCode(), plan.getPriceMicros());

            if (holder.getItemViewType() == 2 && compact) {
                PlanViewHolder.getTitleView(holder).setText(context.getString(ResourceIds2.planTitleCompact, price));
            } else {
                PlanViewHolder.getTitleView(holder).setText(context.getString(ResourceIds2.planTitle, String.valueOf(month), price));
            }
        } else {
            PlanViewHolder.getTitleView(holder).setVisibility(View.GONE);
        }

        String priceTotal = AppUtils.formatPricePerMonth(context, plan.getCurrencyCode(), plan.getPriceMicros(), month);

        PlanViewHolder.getPriceView(holder).setText(context.getString(ResourceIds2.planPrice, priceTotal));

        if (holder.getItemViewType() == 2) {
            PlanViewHolder.getPriceView(holder).setTextColor(ContextCompat.getColor(context, ColorRes.planPriceFeatured));
        }

        ((CardView) PlanViewHolder.getCardView(holder)).setCardBackgroundColor(ContextCompat.getColor(context, isSelected ? ColorRes.planCardSelected : ColorRes.planCardDefault));

        // Plain rows use a ConstraintLayout content view whose background drawable marks
        // selection. Its layout params are edited and set back so the new margins take effect.
        if (holder.getItemViewType() == 0) {
            ((ConstraintLayout) PlanViewHolder.getContentLayout(holder)).setBackground(ContextCompat.getDrawable(context, isSelected ? ResourceIds.planContentSelectedBackground : ResourceIds.planContentDefaultBackground));
            ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) PlanViewHolder.getContentLayout(holder).getLayoutParams();

            params.setMargins(margin, margin, margin, margin);

            PlanViewHolder.getContentLayout(holder).setLayoutParams(params);
        } else {
            ((CardView) PlanViewHolder.getContentLayout(holder)).setCardBackgroundColor(ContextCompat.getColor(context, isSelected ? ColorRes.planContentSelected : ColorRes.planContentDefault));
            // In the card and featured layouts the content view is a CardView. Its margin params
            // are changed in place, so requestLayout is what makes the new margins apply.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) PlanViewHolder.getContentLayout(holder).getLayoutParams();

            params.setMargins(margin, margin, margin, margin);

            PlanViewHolder.getContentLayout(holder).requestLayout();
        }

        // The null checks allow layouts without a subtitle view. For plans under 12 months, the
        // text set here is replaced further down.
        if (PlanViewHolder.getSubtitleView(holder) != null) {
            if (holder.getItemViewType() == 2) {
                PlanViewHolder.getSubtitleView(holder).setText(context.getString(ResourceIds2.planSubtitleFeatured));
            } else {
                PlanViewHolder.getSubtitleView(holder).setText(context.getString(ResourceIds2.planSubtitle, "6"));
            }
        }

        // Applied after the texts are set, so every TextView in the card shows the selected or
        // dimmed opacity.
        applyAlphaRecursively((ViewGroup) PlanViewHolder.getCardView(holder), alpha);

        new AlphaTouchListener(PlanViewHolder.getCardView(holder), true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                // Reads the holder's adapter position at touch time rather than the position it
                // was bound with. It then rebinds all rows so the previously selected one is
                // dimmed again.
                selectedPosition = holder.getAbsoluteAdapterPosition();

                if (listener != null) {
                    listener.onPlanSelected(plan);
                }

                notifyDataSetChanged();

                return false;
            }
        });

        // Only 12-month plans with one of the two listed product ids get badge text here, using
        // shorter variants in compact mode. Other 12-month plans keep whatever badge text the
        // layout has.
        if (PlanViewHolder.getBadgeView(holder) != null && plan.getMonths() == 12) {
            if (plan.getProductId().equalsIgnoreCase("com.fel.one.subscription"))
                PlanViewHolder.getBadgeView(holder).setText(compact ? context.getString(ResourceIds2.planBadgeSubscriptionCompact) : context.getString(ResourceIds2.planBadgeSubscription));

            if (plan.getProductId().equalsIgnoreCase("com.fel.one.family"))
                PlanViewHolder.getBadgeView(holder).setText(compact ? context.getString(ResourceIds2.planBadgeFamilyCompact) : context.getString(ResourceIds2.planBadgeFamily));
        }

        // Plans shorter than a year hide the badge and replace the subtitle with the month count
        // plus a singular or plural unit. For example, 1 becomes "1 " plus monthUnit, and 6
        // becomes "6 " plus monthsUnit.
        if (plan.getMonths() < 12) {
            if (PlanViewHolder.getBadgeView(holder) != null) {
                PlanViewHolder.getBadgeView(holder).setVisibility(View.GONE);
            }

            if (PlanViewHolder.getSubtitleView(holder) != null) {
                String subtitle = (plan.getMonths() == 1) ? plan.getMonths() + " " + context.getResources().getString(ResourceIds2.monthUnit)
                        : plan.getMonths() + " " + context.getResources().getString(ResourceIds2.monthsUnit);
                PlanViewHolder.getSubtitleView(holder).setText(subtitle);
            }
        }
    }

    /**
     * Changes the index without notifying RecyclerView, so rows keep their old highlight until the
     * caller triggers a rebind.
     */
    public static void setSelectedPosition(PlanAdapter adapter, int position) {
        adapter.selectedPosition = position;
    }
}
