package app.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.widgets.textview.TextViewCustom;

import app.resources.ViewIds;

/**
 * Card row holder; views absent from the inflated layout are left null, so callers must check
 * before use.
 */
public class CardViewHolder extends RecyclerView.ViewHolder {

    public final LottieAnimationView animationView;
    public final RecyclerView itemList;
    public final LinearLayout topPanel, actionPanel, extraPanel, footerPanel;
    public final View checkBox, contentView;
    public final TextViewCustom subtitleText, titleText;
    public final ImageView iconView;

    public CardViewHolder(View itemView) {
        super(itemView);

        // All views are found once here so binding does not repeat findViewById.
        titleText = itemView.findViewById(ViewIds.cardTitle);
        subtitleText = itemView.findViewById(ViewIds.cardSubtitle);
        topPanel = itemView.findViewById(ViewIds.topPanel);
        actionPanel = itemView.findViewById(ViewIds.actionPanel);
        checkBox = itemView.findViewById(ViewIds.checkBoxView);
        contentView = itemView.findViewById(ViewIds.contentView);
        itemList = itemView.findViewById(ViewIds.itemList);
        extraPanel = itemView.findViewById(ViewIds.extraPanel);
        footerPanel = itemView.findViewById(ViewIds.footerPanel);
        iconView = itemView.findViewById(ViewIds.cardIcon);
        animationView = itemView.findViewById(ViewIds.animationView);
    }

    public LinearLayout getExtraPanel() {
        return extraPanel;
    }

    public ImageView getIconView() {
        return iconView;
    }

    public LinearLayout getTopPanel() {
        return topPanel;
    }

    public LottieAnimationView getAnimationView() {
        return animationView;
    }

    public RecyclerView getItemList() {
        return itemList;
    }

    public View getContentView() {
        return contentView;
    }

    public View getCheckBox() {
        return checkBox;
    }

    public TextViewCustom getSubtitleText() {
        return subtitleText;
    }

    public TextViewCustom getTitleText() {
        return titleText;
    }
}
