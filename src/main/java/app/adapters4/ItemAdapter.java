/*
 * Shows a list of LessonItem rows in a RecyclerView, with the row layout chosen from each item's
 * getType() and filled into SettingsItemHolder views. bindItem copies the item's icon, texts, info
 * text and active flag into whichever views the layout has, then attaches AlphaTouchListener
 * callbacks. A tap on a row with a toggle flips the item's active flag and passes it to
 * selectAndNotify, which clears clashing active items and then reports to the listener. The mode
 * is fixed at construction: mode 0 makes every row full width, mode 8 adds left-to-right marks and
 * reports scores, and mode 15 turns off touch feedback on rows.
 */
package app.adapters4;

import achievements.AlphaTouchListener;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.SettingsItemHolder;
import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import model3.LessonItem;

import java.util.ArrayList;

/**
 * Adapter for rows backed by LessonItem; the view type of a row is the item's getType(), while
 * width, conflicts and click values come from getId() and getScore().
 */
public class ItemAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    public final LayoutInflater inflater;
    public final Context context;

    /**
     * Raw list; every element must be a LessonItem, or the casts in this class throw
     * ClassCastException.
     */
    public ArrayList items;
    /**
     * May stay null; every report path checks for null first and then sends nothing.
     */
    public ItemClickListener listener;
    public final int mode;

    /**
     * Keeps the caller's list itself, so changes the caller makes to it show up here without any
     * notify call.
     */
    public ItemAdapter(Context context, ArrayList items, int mode) {
        this.context = context;
        this.items = items;
        this.mode = mode;
        this.inflater = LayoutInflater.from(context);
    }

    public void setItems(ArrayList list) {
        // Stores a shallow copy, so later changes to the caller's list no longer reach the
        // adapter. notifyDataSetChanged then rebinds every row.
        items = new ArrayList<>(list);
        notifyDataSetChanged();
    }
    /**
     * Returns true for any value when mode is 0; otherwise only for 0, 22, 33 or 47. For example,
     * mode 3 with 22 gives true and mode 3 with 19 gives false. bindItem passes getId() here, not
     * the view type.
     */
    public final boolean isWideType(int type) {
        return mode == 0 || type == 0 || type == 33 || type == 22 || type == 47;
    }
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The returned type is what onCreateViewHolder receives as viewType.
        LessonItem item = (LessonItem) items.get(position);
        return item.getType();
    }

    /**
     * Turns off active items that clash with the chosen one, then reports the choice: the score in
     * mode 8, getId() otherwise. The chosen item itself is never deactivated here, since no
     * id value conflicts with itself.
     */
    public final void selectAndNotify(SettingsItemHolder holder, LessonItem item) {
        // Because the loop tests item.isActive(), choosing an item that has just been switched off
        // clears nothing, but the listener below is still told of the choice.
        for (int i = 0; item.isActive() && i < items.size(); i++) {
            if (((LessonItem) items.get(i)).isActive()) {
                // Deactivate the active items that conflict with the chosen one
                switch (item.getId()) {
                    case 19:
                    case 20:
                        // The ternary picks the partner id: choosing 19 clears 20, and choosing 20
                        // clears 19. Both also clear 22. So with 19 chosen and an active row with
                        // id 20, that row is set inactive and its position is notified.
                        if (((LessonItem) items.get(i)).getId() == (item.getId() == 19 ? 20 : 19)
                                || ((LessonItem) items.get(i)).getId() == 22) {
                            ((LessonItem) items.get(i)).setActive(false);
                            // Passing the item as payload makes a partial change notification.
                            // With only the two-argument onBindViewHolder overridden, RecyclerView
                            // still runs the full bind for that row.
                            notifyItemChanged(i, items.get(i));
                        }
                        break;
                    // 22 clashes with 47, 33, 19, 20 and 26, and each of those lists 22 as a clash
                    // in return, so the conflicts stay two-way.
                    case 22:
                        if (((LessonItem) items.get(i)).getId() == 47
                                || ((LessonItem) items.get(i)).getId() == 33
                                || ((LessonItem) items.get(i)).getId() == 19
                                || ((LessonItem) items.get(i)).getId() == 20
                                || ((LessonItem) items.get(i)).getId() == 26) {
                            ((LessonItem) items.get(i)).setActive(false);
                            notifyItemChanged(i, items.get(i));
                        }
                        break;
                    case 26:
                        if (((LessonItem) items.get(i)).getId() == 22) {
                            ((LessonItem) items.get(i)).setActive(false);
                            notifyItemChanged(i, items.get(i));
                        }
                        break;
                    case 33:
                        if (((LessonItem) items.get(i)).getId() == 22 || ((LessonItem) items.get(i)).getId() == 47) {
                            ((LessonItem) items.get(i)).setActive(false);
                            notifyItemChanged(i, items.get(i));
                        }
                        break;
                    case 47:
                        if (((LessonItem) items.get(i)).getId() == 22 || ((LessonItem) items.get(i)).getId() == 33) {
                            ((LessonItem) items.get(i)).setActive(false);
                            notifyItemChanged(i, items.get(i));
                        }
                        break;
                }
            }
        }

        if (listener != null) {
            // Mode 8 reports getScore() instead of getId(); the toggle-less click handler
            // below follows the same rule.
            if (mode == 8) {
                listener.onItemClick(holder.itemView, item.getScore());
            } else {
                listener.onItemClick(holder.itemView, item.getId());
            }
        }
    }

    public void setListener(ItemClickListener listener){
        this.listener = listener;
    }

    /**
     * The int is whatever the caller chose to report: an item id, a score or a state value. It is
     * not an adapter position.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Layouts differ in which views they have, so each holder view is checked for null before use,
     * and a missing view is just skipped.
     */
    public final void bindItem(SettingsItemHolder holder, int listPosition) {
        final LessonItem item = (LessonItem) items.get(listPosition);

        boolean isWide = isWideType(item.getId());

        // Only widens the container; a non-wide row keeps whatever percent width its layout or an
        // earlier bind left. The params must be ConstraintLayout.LayoutParams, or the cast throws.
        if (isWide && holder.getContainer() != null && holder.getContainer().getLayoutParams() != null) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) holder.getContainer().getLayoutParams();
            layoutParams.matchConstraintPercentWidth = 1f;
            holder.getContainer().setLayoutParams(layoutParams);
        }

        boolean symbolCase = mode == 8;

        if (holder.getIcon() != null) {
            holder.getIcon().setImageResource(item.getIcon());
        }

        if (holder.getTitle() != null) {
            String title;
            // In mode 8 a left-to-right mark is put before the text
            title = symbolCase ? "\u200E" + item.getLabel() : item.getLabel();
            holder.getTitle().setText(title);
        }
        if (holder.getSubtitle() != null) {
            String subtitle;
            subtitle = symbolCase && item.getSubtitle() != null ? "\u200E" + item.getSubtitle() : item.getSubtitle();
            holder.getSubtitle().setText(subtitle);
        }
        if (holder.getValueText() != null) {
            // The value text gets the plain subtitle without the mark, and is hidden with GONE
            // when there is no subtitle.
            if (item.getSubtitle() != null) {
                holder.getValueText().setVisibility(View.VISIBLE);
                holder.getValueText().setText(item.getSubtitle());
            } else {
                holder.getValueText().setVisibility(View.GONE);
            }
        }

        if (holder.getDivider() != null) {
            if (item.getInfoText() != null) {
                holder.getDivider().setVisibility(View.VISIBLE);
                // The divider is shown only when the item has info text and the divider contains
                // an infoText view; in every other case it is hidden.
                TextView rightTextView = holder.getDivider().findViewById(ViewIds.infoText);
                if (rightTextView != null) {
                    rightTextView.setText(item.getInfoText());

                    AlphaTouchListener dividerListener = new AlphaTouchListener(holder.getDivider(), true);
                    dividerListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                        @Override
                        public boolean onTouched(View view) {
                            // Divider taps report getState(), not the id or score.
                            if (listener != null) listener.onItemClick(holder.itemView, item.getState());
                            return false;
                        }
                    });

                    // Inactive items draw their divider at 60% opacity and active ones at full
                    // opacity. The toggle tap handler animates between these same two values.
                    holder.getDivider().setAlpha(item.isActive() ? 1f : 0.6f);
                } else {
                    holder.getDivider().setVisibility(View.GONE);
                }
            } else {
                holder.getDivider().setVisibility(View.GONE);
            }
        }
        if (holder.getRadio() != null) {
            holder.getRadio().setChecked(item.isActive());
            // The selector drawable is loaded again on every bind, so the radio always uses it
            // even in a recycled holder.
            Drawable drawable = ContextCompat.getDrawable(context, ResourceIds.radioButtonSelector);
            holder.getRadio().setButtonDrawable(drawable);
        }

        holder.itemView.setTag(holder.getBindingAdapterPosition());

        // Only the container and whole-row listeners use this flag; the divider listeners always
        // pass true.
        boolean touchFeedback = mode != 15;

        if (holder.getToggle() != null) {

            holder.getToggle().setChecked(item.isActive());

            AlphaTouchListener containerListener = new AlphaTouchListener(holder.getContainer(), touchFeedback);
            containerListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    // The new state is the opposite of what the toggle shows, and the toggle is
                    // then set from the item. This leaves both in step even if they differed
                    // before the tap.
                    item.setActive(!holder.getToggle().isChecked());
                    holder.getToggle().setChecked(item.isActive());

                    // Conflicts are cleared only after the item's new state is set, because the
                    // loop in selectAndNotify reads item.isActive().
                    selectAndNotify(holder, item);

                    if (holder.getDivider() != null) {
                        holder.getDivider().animate().alpha(item.isActive() ? 1f : 0.6f).setDuration(250).start();
                    }

                    return false;
                }
            });

            // With a toggle, the divider gets its alpha and its getState() reporting listener here
            // as well, so divider taps behave the same on both paths.
            if (holder.getDivider() != null && item.getInfoText() != null) {
                holder.getDivider().setAlpha(item.isActive() ? 1f : 0.6f);
                AlphaTouchListener dividerListener = new AlphaTouchListener(holder.getDivider(), true);
                dividerListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                    @Override
                    public boolean onTouched(View view) {
                        if (listener != null) listener.onItemClick(holder.itemView, item.getState());
                        return false;
                    }
                });
            }
        } else {
            // Without a toggle the whole row is the tap target. It flips the flag and reports to
            // the listener, but clears no conflicts and does not notify any row change. It reports
            // the touched view rather than holder.itemView.
            AlphaTouchListener itemListener = new AlphaTouchListener(holder.itemView, touchFeedback);
            itemListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    item.setActive(!item.isActive());

                    if (listener != null) {
                        if (mode == 8) {
                            listener.onItemClick(view, item.getScore());
                        } else {
                            listener.onItemClick(view, item.getId());
                        }
                    }

                    return false;
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Each row takes the layout direction of the current configuration, so right-to-left
        // locales mirror the row before bindItem fills it.
        Configuration config = context.getResources().getConfiguration();
        int layoutDirection = config.getLayoutDirection();
        holder.itemView.setLayoutDirection(layoutDirection);

        // This cast holds because onCreateViewHolder only ever returns SettingsItemHolder.
        bindItem((SettingsItemHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Types 0 and 4 share one layout and 5 and 8 share another; 2, 3 and 6 have their own,
        // and any other type uses the default layout.
        switch (viewType) {
            case 0:
            case 4:
                view = inflater.inflate(ResourceIdsMain.settingsItemTypeZero, parent, false);
                // The view type is passed into the holder. attachToRoot is false because
                // RecyclerView adds the row to the parent itself.
                return new SettingsItemHolder(view, viewType);
            case 2:
                view = inflater.inflate(ResourceIdsMain.settingsItemTypeTwo, parent, false);
                return new SettingsItemHolder(view, viewType);
            case 3:
                view = inflater.inflate(ResourceIdsMain.settingsItemTypeThree, parent, false);
                return new SettingsItemHolder(view, viewType);
            case 5:
            case 8:
                view = inflater.inflate(ResourceIdsMain.settingsItemTypeFive, parent, false);
                return new SettingsItemHolder(view, viewType);
            case 6:
                view = inflater.inflate(ResourceIdsMain.settingsItemTypeSix, parent, false);
                return new SettingsItemHolder(view, viewType);
            default:
                view = inflater.inflate(ResourceIdsMain.settingsItemTypeDefault, parent, false);
                return new SettingsItemHolder(view, viewType);
        }
    }

    @Override
    public void onClick(View view) {

    }
}
