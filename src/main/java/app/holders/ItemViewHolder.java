/*
 * Looks up each view of one message row once, in the constructor, so an adapter can fill a
 * recycled row through these final fields or the matching getters without searching the view tree
 * again on every bind.
 */
package app.holders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.ViewIds;

/**
 * Message row holder: title, message, extra text, a video button, a "don't show" check box and
 * either a container for two buttons or a single button. Views absent from the layout stay null.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {
    /**
     * singleButton is typed TextView and checkbox CompoundButton, so the views the layout gives
     * those ids must be of those types or subclasses, or the assignment in the constructor throws
     * ClassCastException.
     */
    public final TextView titleView, messageView, extraTextView, singleButton;
    public final View videoButton, checkboxContainer;
    public final CompoundButton checkbox;
    public final ViewGroup buttonsContainer;

    /**
     * Runs once per created row; every later bind of the same row gets the same view instances
     * back.
     */
    public ItemViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(ViewIds.messageTitle);
        messageView = itemView.findViewById(ViewIds.messageText);
        extraTextView = itemView.findViewById(ViewIds.messageExtraText);
        videoButton = itemView.findViewById(ViewIds.messageVideoButton);
        checkboxContainer = itemView.findViewById(ViewIds.messageCheckboxContainer);
        checkbox = itemView.findViewById(ViewIds.messageCheckbox);
        buttonsContainer = itemView.findViewById(ViewIds.messageButtonsContainer);
        singleButton = itemView.findViewById(ViewIds.messageSingleButton);
    }

    public TextView getTitleView() { return titleView; }
    public TextView getMessageView() { return messageView; }
    public TextView getExtraTextView() { return extraTextView; }
    public View getVideoButton() { return videoButton; }
    public View getCheckboxContainer() { return checkboxContainer; }
    public CompoundButton getCheckbox() { return checkbox; }
    public ViewGroup getButtonsContainer() { return buttonsContainer; }
    public TextView getSingleButton() { return singleButton; }
}
