/*
 * Keeps the child views of a settings row, looking up each id once against the row's root when the
 * holder is created. It exposes them both as public final fields and through getters that return
 * the same references.
 */
package app.adapter;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.ViewIds;

/** Settings row of any type; views absent from the row's layout stay null. */
public class SettingsItemHolder extends RecyclerView.ViewHolder {
    public final int viewType;
    public final View container, divider;
    public final ImageView icon;
    public final TextView title, subtitle, valueText;
    /**
     * The assignment casts to RadioButton, so a view under settingsRadio of any other class throws
     * ClassCastException when the holder is built; toggle accepts any CompoundButton.
     */
    public final RadioButton radio;
    public final CompoundButton toggle;

    public SettingsItemHolder(View view, int viewType) {
        super(view);
        this.viewType = viewType;
        container = view.findViewById(ViewIds.settingsContainer);
        divider = view.findViewById(ViewIds.settingsDivider);
        icon = view.findViewById(ViewIds.settingsIcon);
        title = view.findViewById(ViewIds.settingsTitle);
        subtitle = view.findViewById(ViewIds.settingsSubtitle);
        valueText = view.findViewById(ViewIds.settingsValue);
        radio = view.findViewById(ViewIds.settingsRadio);
        toggle = view.findViewById(ViewIds.settingsToggle);
    }

    /**
     * The getters return the stored fields unchanged, so each is null exactly when its field is.
     */
    public View getContainer() { return container; }
    public View getDivider() { return divider; }
    public ImageView getIcon() { return icon; }
    public TextView getTitle() { return title; }
    public TextView getSubtitle() { return subtitle; }
    public TextView getValueText() { return valueText; }
    public RadioButton getRadio() { return radio; }
    public CompoundButton getToggle() { return toggle; }
}
