/*
 * Holds the subviews of card rows, looking each one up once by a ViewIds id when the holder is
 * built so that binding code does no repeated searches. Different card layouts contain different
 * subsets of these ids. findViewById returns null for an id the inflated layout lacks, so any
 * field may be null and callers must check before use. Fields are final and set only in the
 * constructor. The getters return the same objects as the public fields, so either form of access
 * can be used.
 */
package app.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.widgets.textview.TextViewCustom;

import app.resources.ViewIds;

public class CardViewHolder extends RecyclerView.ViewHolder {

    public final LottieAnimationView animationView;
    public final RecyclerView itemList;
    public final LinearLayout topPanel, actionPanel, extraPanel, footerPanel;
    public final View checkBox, contentView;
    public final TextViewCustom subtitleText, titleText;
    public final ImageView iconView;
    // views of the report cards (GridAdapter)
    public final TextView textView, secondaryTextView, labelView, noteView, captionView;
    public final TextViewCustom htmlTextView, descriptionView;
    public final View noteContainer, soundView, actionView;
    // the two tabs and the info button of the badges card (DashboardAdapter)
    public final View titleTab, subtitleTab, infoButton;
    public final ImageView imageView;

    /**
     * Every lookup searches the whole itemView hierarchy; the result is fixed for this holder's
     * lifetime, even if views are added later.
     */
    public CardViewHolder(View itemView) {
        super(itemView);

        // The generic findViewById casts to the field's type, so a view whose id matches but whose
        // class differs throws ClassCastException here.
        titleText = itemView.findViewById(ViewIds.cardTitle);
        subtitleText = itemView.findViewById(ViewIds.cardSubtitle);
        topPanel = itemView.findViewById(ViewIds.topPanel);
        actionPanel = itemView.findViewById(ViewIds.actionPanel);
        checkBox = itemView.findViewById(ViewIds.checkBoxView);
        contentView = itemView.findViewById(ViewIds.contentView);
        // A nested RecyclerView; its adapter and layout manager are left for the binding code to
        // set.
        itemList = itemView.findViewById(ViewIds.itemList);
        extraPanel = itemView.findViewById(ViewIds.extraPanel);
        footerPanel = itemView.findViewById(ViewIds.footerPanel);
        iconView = itemView.findViewById(ViewIds.cardIcon);
        animationView = itemView.findViewById(ViewIds.animationView);
        textView = itemView.findViewById(ViewIds.cardText);
        secondaryTextView = itemView.findViewById(ViewIds.cardSecondaryText);
        labelView = itemView.findViewById(ViewIds.cardLabel);
        htmlTextView = itemView.findViewById(ViewIds.cardHtmlText);
        noteContainer = itemView.findViewById(ViewIds.cardNoteContainer);
        noteView = itemView.findViewById(ViewIds.cardNote);
        captionView = itemView.findViewById(ViewIds.cardCaption);
        descriptionView = itemView.findViewById(ViewIds.cardDescription);
        soundView = itemView.findViewById(ViewIds.cardSound);
        imageView = itemView.findViewById(ViewIds.cardImage);
        actionView = itemView.findViewById(ViewIds.cardAction);
        titleTab = itemView.findViewById(ViewIds.cardTitleTab);
        subtitleTab = itemView.findViewById(ViewIds.cardSubtitleTab);
        infoButton = itemView.findViewById(ViewIds.cardInfoButton);
    }

    /**
     * These getters widen nothing and copy nothing; they return the field values as stored, null
     * included.
     */
    public TextView getTextView() { return textView; }
    public TextView getSecondaryTextView() { return secondaryTextView; }
    public TextView getLabelView() { return labelView; }
    public TextViewCustom getHtmlTextView() { return htmlTextView; }
    public View getNoteContainer() { return noteContainer; }
    public TextView getNoteView() { return noteView; }
    public TextView getCaptionView() { return captionView; }
    public TextViewCustom getDescriptionView() { return descriptionView; }
    public View getSoundView() { return soundView; }
    public ImageView getImageView() { return imageView; }
    public View getActionView() { return actionView; }
    public View getTitleTab() { return titleTab; }
    public View getSubtitleTab() { return subtitleTab; }
    public View getInfoButton() { return infoButton; }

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
