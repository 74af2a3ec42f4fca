/*
 * Lists ExerciseItem messages in a RecyclerView, each with a title, body, optional video link,
 * optional "don't show" checkbox and one or two buttons, and updates InAppNotifier as rows are
 * dismissed. Category 1 marks a placeholder row: it gets its own layout, is skipped when binding,
 * and takes the place of the last item instead of letting the list become empty. Button taps
 * remove the row through removeItem, which clears that item's notification, then tell the
 * ActionListener what to open. The constructor reorders the caller's list in place, and later
 * removals change that same list.
 */
package app.adapter2;

import achievements.AlphaTouchListener;
import achievements.AlphaTouchListener.AlphaTouchCallback;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dialog.MessageDialog2;
import app.endgame.InAppNotifier;
import app.holders.ItemViewHolder;
import model.ExerciseItem;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.activities.baseGames.YoutubePlayerActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

public class ItemListAdapter extends RecyclerView.Adapter {

    /**
     * The caller's own list, changed in place by the constructor, clearItems and removeItem.
     */
    public final ArrayList<ExerciseItem> items;
    public final Context context;
    public final LayoutInflater inflater;
    public ActionListener listener;

    public ItemListAdapter(Context context, ArrayList<ExerciseItem> items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);

        // Move items of category 14 to the front of the list
        int front = 0;
        // Removing at i and inserting at front shifts the items in between right by one, so i+1 is
        // still the next unvisited item. For example, categories [3,14,5,14] become [14,3,5,14] at
        // i=1 and [14,14,3,5] at i=3, with category-14 items and the rest each keeping their
        // order.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getCategoryId() == 14) {
                ExerciseItem item = items.get(i);
                items.remove(i);
                items.add(front++, item);
            }
        }
    }

    public interface ActionListener {

        /**
         * The right button passes the item's category id here.
         */
        void onItemOpened(int position);

        void onGroupOpened(ExerciseItem item);

        void onTitleClicked(int id);

        /**
         * Called after the list has changed, with the position the item occupied.
         */
        void onItemRemoved(int position);
    }

    @Override
    public int getItemViewType(int position) {

        // Placeholders map to 1, items with one button text to 2 (single-button layout), and
        // everything else to 3. The category check comes first, so a placeholder's button texts
        // are never read.
        if (items.get(position).getCategoryId() == 1) {
            return 1;
        }
        if (items.get(position).getButtonTexts().length == 1) {
            return 2;
        }

        return 3;
    }

    public boolean isPlaceholderOnly() {
        // True when nothing but a placeholder is left, as after clearItems.
        return items == null || items.isEmpty() || (items.size() == 1 && items.get(0).getCategoryId() == 1);
    }

    public void clearItems() {

        if (!items.isEmpty()) {

            InAppNotifier notifier = new InAppNotifier();

            int itemCount = items.size();

            // Walking backwards means each removal leaves the lower, still unvisited indices
            // unchanged. With three items, index 2 is removed, then index 1, then index 0 is
            // replaced.
            for (int i = itemCount - 1; i >= 0; i--) {
                // Notifications are removed for every item, including any placeholder already
                // present.
                notifier.removeNotification(context, items.get(i).getCategoryId(), items.get(i).getEntryId());

                // Replace first element with a placeholder and remove all the rest
                if (i == 0) {
                    // Index 0 is changed rather than removed, so exactly one placeholder row
                    // remains and RecyclerView sees a change at 0.
                    items.set(0, new ExerciseItem(1, 0));
                    notifyItemChanged(0);
                } else {
                    items.remove(i);
                    notifyItemRemoved(i);
                }
            }
        }
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    private void removeItem(int position) {

        // Out-of-range positions are ignored, such as RecyclerView.NO_POSITION (-1) from a holder
        // that is no longer bound.
        if (position >= 0 && items != null && position < items.size()) {

            ExerciseItem item = items.get(position);

            InAppNotifier notifier = new InAppNotifier();
            notifier.removeNotification(context, item.getCategoryId(), item.getEntryId());

            if (items.contains(item)) {


                // The last remaining row becomes a placeholder instead of being removed. For
                // example, at size 1 position 0 turns into a category 1 item and gets view type 1
                // on rebind.
                if (items.size() == 1) {
                    items.set(position, new ExerciseItem(1, 0));
                    notifyItemChanged(position);
                } else {
                    items.remove(position);
                    notifyItemRemoved(position);
                }

                if (listener != null) {
                    // The listener is told the position in both cases, replacement or removal.
                    listener.onItemRemoved(position);
                }
            }
        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Only called for non-placeholder items. Each visibility is set in both branches because
     * holders are recycled between items of the same view type.
     */
    public final void bindItem(ItemViewHolder holder, ExerciseItem item) {

        // Binding any category-14 item calls markAsRead(15, 0), and it does so again on every
        // rebind.
        if (item.getCategoryId() == 14) {
            InAppNotifier notifier = new InAppNotifier();
            notifier.markAsRead(context, 15, 0);
        }

        if (item.getTitle() != null && !item.getTitle().isEmpty()) {
            holder.getTitleView().setVisibility(View.VISIBLE);
            holder.getTitleView().setText(item.getTitle());
        } else {
            // A view hidden here is made visible again when a later bind has a title.
            holder.getTitleView().setVisibility(View.GONE);
        }
        if (item.getMessage() != null && !item.getMessage().isEmpty()) {
            holder.getMessageView().setVisibility(View.VISIBLE);
            holder.getMessageView().setText(item.getMessage());
        } else {
            holder.getMessageView().setVisibility(View.GONE);
        }

        String extraText = item.getExtraText();
        if (holder.getExtraTextView() != null) {
            // Extra text is only shown when it is present. The view is hidden when it is empty.
            if (extraText != null && !extraText.isEmpty()) {
                holder.getExtraTextView().setVisibility(View.VISIBLE);
                holder.getExtraTextView().setText(extraText);
            } else {
                holder.getExtraTextView().setVisibility(View.GONE);
            }
        }

        if (holder.getVideoButton() != null) {
            // The button is hidden when there is no videoInfo, but the handler is attached either
            // way. It reads entries 0 to 3, so any videoInfo present needs at least four entries.
            holder.getVideoButton().setVisibility(item.getVideoInfo() != null ? View.VISIBLE : View.GONE);
            new AlphaTouchListener(holder.getVideoButton(), true).setTouchListener(new AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    Intent intent = new Intent(context, YoutubePlayerActivity.class);
                    intent.putExtra("categoryID", item.getVideoInfo()[0]);
                    intent.putExtra("subcategoryID", item.getVideoInfo()[1]);
                    intent.putExtra("subcategory", item.getVideoInfo()[2]);
                    intent.putExtra("url", item.getVideoInfo()[3]);
                    // If the player activity is already in the task, the activities above it are
                    // finished and it is reused rather than stacked again.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                    return false;
                }
            });
        }
        if (holder.getCheckboxContainer() != null) {
            holder.getCheckboxContainer().setVisibility(item.hasCheckbox() ? View.VISIBLE : View.GONE);
            if (holder.getCheckbox() != null) {
                // The old listener is detached first. Otherwise restoring the stored state on a
                // recycled holder would call setDontShow with the previous item's category. It is
                // attached again afterwards.
                holder.getCheckbox().setOnCheckedChangeListener(null);
                // The checked state comes from the dismissed flag stored for this item's category.
                holder.getCheckbox().setChecked(new InAppNotifier().isDismissed(context, item.getCategoryId()));
                holder.getCheckbox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        InAppNotifier notifier = new InAppNotifier();
                        notifier.setDontShow(context, item.getCategoryId(), isChecked);
                    }
                });
            }
            // Tapping the container toggles the checkbox, which fires the change listener and so
            // stores the choice through setDontShow.
            new AlphaTouchListener(holder.getCheckboxContainer(), true).setTouchListener(new AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    if (holder.getCheckbox() != null) {
                        holder.getCheckbox().toggle();
                    }
                    return false;
                }
            });
        }

        TextView leftButton = null;
        TextView rightButton = null;

        String[] messages = item.getButtonTexts();
        if (messages.length == 2) {
            // The container is emptied and a new button row inflated on each bind, so a recycled
            // holder never gets a second row.
            holder.getButtonsContainer().removeAllViewsInLayout();
            // The short layout is used only when both texts have at most 15 characters. For
            // example, "Later" and "Open" get the short layout, while any 16-character text
            // switches to the long one.
            View v = inflater.inflate(messages[0].length() <= 15 && messages[1].length() <= 15 ? ResourceIdsMain.buttonsLayoutShort : ResourceIdsMain.buttonsLayoutLong, null);

            // The row was inflated without a parent, so its layout params are supplied here.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            holder.getButtonsContainer().addView(v, params);
            leftButton = (TextViewCustom) v.findViewById(ViewIds.leftButton);
            rightButton = (TextViewCustom) v.findViewById(ViewIds.rightButton);

            // Load left texts
            leftButton.setText(messages[0]);
            // Load right texts
            rightButton.setText(messages[1]);

        } else if (holder.getSingleButton() != null) {
            // The single-button layout's own button acts as the right button. leftButton stays
            // null, so only the right handler is attached.
            rightButton = holder.getSingleButton();
            // Load right texts
            rightButton.setText(messages[0]);
        }
        if (leftButton != null) {
            new AlphaTouchListener(leftButton, true).setTouchListener(new AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    // The left button dismisses the row at its tap-time position, then reports the
                    // item's category id through onTitleClicked.
                    removeItem(holder.getBindingAdapterPosition());
                    if (listener != null) {
                        listener.onTitleClicked(item.getCategoryId());
                    }
                    return false;
                }
            });
        }

        if (rightButton != null) {

            new AlphaTouchListener(rightButton, true).setTouchListener(new AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    // Kind 4 items open only when the purchase state is nonzero. Otherwise the
                    // locked dialog is shown and the row is kept.
                    if (item.getKind() == 4) {
                        if (AppUtils.getPurchaseState(context) != 0) {
                            removeItem(holder.getBindingAdapterPosition());
                            // One button text sends the category id to onItemOpened, and two send
                            // the whole item to onGroupOpened. The branch below repeats this for
                            // other kinds, without the purchase check.
                            if (item.getButtonTexts().length == 1) {
                                if (listener != null) {
                                    listener.onItemOpened(item.getCategoryId());
                                }
                            } else {
                                if (listener != null) {
                                    listener.onGroupOpened(item);
                                }
                            }
                        } else {
                            (new MessageDialog2()).showMessage(context, context.getString(ResourceIds2.lockedDialogTitle), context.getString(ResourceIds2.lockedDialogMessage));
                        }
                    } else {
                        removeItem(holder.getBindingAdapterPosition());
                        if (item.getButtonTexts().length == 1) {
                            if (listener != null) {
                                listener.onItemOpened(item.getCategoryId());
                            }
                        } else {
                            if (listener != null) {
                                listener.onGroupOpened(item);
                            }
                        }
                    }

                    return false;
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Binds from the holder's current adapter position rather than the position argument.
        ExerciseItem item = items.get(holder.getBindingAdapterPosition());
        // Placeholder items have nothing to bind
        if (item.getCategoryId() != 1) {
            bindItem((ItemViewHolder) holder, item);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;

        // Types 3 and 4 share the multi-button layout, type 2 uses the single-button one, and type
        // 1 or any other value gets the placeholder layout.
        if (viewType == 3 || viewType == 4) {
            view = inflater.inflate(ResourceIdsMain.messageLayoutMultiple, parent, false);
        } else if (viewType == 2) {
            view = inflater.inflate(ResourceIdsMain.messageLayoutSingle, parent, false);
        } else {
            view = inflater.inflate(ResourceIdsMain.placeholderLayout, parent, false);
        }

        return new ItemViewHolder(view);
    }
}
