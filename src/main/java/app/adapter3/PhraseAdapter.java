/*
 * Lists HintSection rows of three kinds, chosen by each section's view type. Type 1 is a header,
 * type 2 a row of up to four selectable entries, and types 4 and 5 a row with an icon, title,
 * subtitle and up to three entries. Each filled slot shows numbers from a CourseEntry, formatted
 * by AppUtils with a space separator, plus a radio reflecting the entry's selection. Tapping an
 * option passes the row's view type and that entry to the listener. The last row gets extra bottom
 * margin.
 */
package app.adapter3;

import achievements.AlphaTouchListener;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.MultiLayoutHolder;
import app.courses.model.CourseEntry;
import app.courses.model.HintSection;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.utils.AppUtils;

import java.util.ArrayList;

public class PhraseAdapter extends RecyclerView.Adapter {

    /**
     * Holds HintSection objects; each one is cast on access, so any other element type fails at
     * bind time.
     */
    public final ArrayList items;
    public final Context context;
    public LayoutInflater inflater;
    public OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(int type, CourseEntry value);
    }

    public PhraseAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;

        if (this.context != null) {
            this.inflater = LayoutInflater.from(this.context);
        }
    }

    public void setListener(OnItemClickListener callback) {
        this.listener = callback;
    }
    @Override
    public int getItemCount() {
        // Reports no rows without a context, because the inflater is only created when a context
        // exists.
        return (this.context != null) ? this.items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The section decides its own layout; onCreateViewHolder maps the value to a layout and
        // the switch below binds it.
        return ((HintSection) this.items.get(position)).getViewType();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        MultiLayoutHolder viewHolder = (MultiLayoutHolder) holder;
        // Both the section and its view type are read at the binding position. They are captured
        // as finals so the tap callbacks later report this section and this type.
        final HintSection section = (HintSection) this.items.get(viewHolder.getBindingAdapterPosition());
        final int viewType = getItemViewType(holder.getBindingAdapterPosition());

        switch (viewType) {
            case 1: {
                // The header's callback does no work and returns false.
                new AlphaTouchListener(viewHolder.headerLayout, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                    @Override
                    public boolean onTouched(View view) {
                        return false;
                    }
                });
                break;
            }

            // Types 4 and 5 share one layout and one binding; they differ only in the type value
            // passed to the listener.
            case 4:
            case 5: {
                final ArrayList entries = section.getEntries();

                // The icon comes from a resource id held by the section.
                viewHolder.thumbnail.setImageResource(section.getIconRes());

                viewHolder.name.setText(section.getTitle());

                viewHolder.date.setText(section.getSubtitle());

                // Each slot is filled only if the section has that many entries; slots beyond the
                // count are cleared.
                if (entries.size() > 0) {
                    // Slot one shows the entry's index and count, each run through applySeparator
                    // with a space character.
                    viewHolder.time.setText(AppUtils.applySeparator(((CourseEntry) entries.get(0)).getIndex(), '\u0020'));
                    viewHolder.count.setText(AppUtils.applySeparator(((CourseEntry) entries.get(0)).getCount(), '\u0020'));
                    viewHolder.radioOne.setChecked(((CourseEntry) entries.get(0)).isSelected());
                } else {
                    viewHolder.time.setText("");
                    viewHolder.count.setText("");
                    viewHolder.radioOne.setChecked(false);
                }

                if (entries.size() > 1) {
                    viewHolder.status.setText(AppUtils.applySeparator(((CourseEntry) entries.get(1)).getIndex(), '\u0020'));
                    viewHolder.total.setText(AppUtils.applySeparator(((CourseEntry) entries.get(1)).getCount(), '\u0020'));
                    viewHolder.radioTwo.setChecked(((CourseEntry) entries.get(1)).isSelected());
                } else {
                    viewHolder.status.setText("");
                    viewHolder.total.setText("");
                    viewHolder.radioTwo.setChecked(false);
                }

                if (entries.size() > 2) {
                    viewHolder.score.setText(AppUtils.applySeparator(((CourseEntry) entries.get(2)).getIndex(), '\u0020'));
                    viewHolder.note.setText(AppUtils.applySeparator(((CourseEntry) entries.get(2)).getCount(), '\u0020'));
                    viewHolder.radioThree.setChecked(((CourseEntry) entries.get(2)).isSelected());
                } else {
                    viewHolder.score.setText("");
                    viewHolder.note.setText("");
                    viewHolder.radioThree.setChecked(false);
                }

                // All three stars get the same background resource, each through its own
                // getDrawable call.
                viewHolder.starOne.setBackground(ContextCompat.getDrawable(PhraseAdapter.this.context, section.getBackground()));
                viewHolder.starTwo.setBackground(ContextCompat.getDrawable(PhraseAdapter.this.context, section.getBackground()));
                viewHolder.starThree.setBackground(ContextCompat.getDrawable(PhraseAdapter.this.context, section.getBackground()));


                // The size is checked again at tap time against section.getEntries(), so tapping
                // an empty slot sends nothing to the listener.
                new AlphaTouchListener(viewHolder.optionOne, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                    @Override
                    public boolean onTouched(View view) {
                        if (PhraseAdapter.this.listener != null) {
                            if (section.getEntries().size() > 0) {
                                PhraseAdapter.this.listener.onItemClick(viewType, (CourseEntry) section.getEntries().get(0));
                            }
                        }
                        return false;
                    }
                });

                new AlphaTouchListener(viewHolder.optionTwo, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                    @Override
                    public boolean onTouched(View view) {
                        if (PhraseAdapter.this.listener != null) {
                            if (section.getEntries().size() > 1) {
                                PhraseAdapter.this.listener.onItemClick(viewType, (CourseEntry) section.getEntries().get(1));
                            }
                        }
                        return false;
                    }
                });

                new AlphaTouchListener(viewHolder.optionThree, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                    @Override
                    public boolean onTouched(View view) {
                        if (PhraseAdapter.this.listener != null) {
                            if (section.getEntries().size() > 2) {
                                PhraseAdapter.this.listener.onItemClick(viewType, (CourseEntry) section.getEntries().get(2));
                            }
                        }
                        return false;
                    }
                });

                break;
            }

            // The four-entry layout. Each slot is guarded by a null check on its first answer
            // view, and the other views of that slot are used whenever that one exists.
            case 2: {
                ArrayList entries = section.getEntries();

                // Slot one shows the entry's position and size through applySeparator, plus its
                // label. For example, with three entries slots one to three are filled and slot
                // four is cleared.
                if (entries.size() > 0 && viewHolder.answerOne != null) {
                    viewHolder.answerOne.setText(AppUtils.applySeparator(((CourseEntry) entries.get(0)).getPosition(), '\u0020'));
                    viewHolder.answerTwo.setText(AppUtils.applySeparator(((CourseEntry) entries.get(0)).getSize(), '\u0020'));
                    viewHolder.time.setText(((CourseEntry) entries.get(0)).getLabel());
                    viewHolder.radioOne.setChecked(((CourseEntry) entries.get(0)).isSelected());
                } else if (viewHolder.answerOne != null) {
                    viewHolder.answerOne.setText("");
                    viewHolder.answerTwo.setText("");
                    viewHolder.time.setText("");
                    viewHolder.radioOne.setChecked(false);
                }

                if (entries.size() > 1 && viewHolder.answerThree != null) {
                    viewHolder.answerThree.setText(AppUtils.applySeparator(((CourseEntry) entries.get(1)).getPosition(), '\u0020'));
                    viewHolder.answerFour.setText(AppUtils.applySeparator(((CourseEntry) entries.get(1)).getSize(), '\u0020'));
                    viewHolder.status.setText(((CourseEntry) entries.get(1)).getLabel());
                    viewHolder.radioTwo.setChecked(((CourseEntry) entries.get(1)).isSelected());
                } else if (viewHolder.answerThree != null) {
                    viewHolder.answerThree.setText("");
                    viewHolder.answerFour.setText("");
                    viewHolder.status.setText("");
                    viewHolder.radioTwo.setChecked(false);
                }

                if (entries.size() > 2 && viewHolder.answerFive != null) {
                    viewHolder.answerFive.setText(AppUtils.applySeparator(((CourseEntry) entries.get(2)).getPosition(), '\u0020'));
                    viewHolder.answerSix.setText(AppUtils.applySeparator(((CourseEntry) entries.get(2)).getSize(), '\u0020'));
                    viewHolder.score.setText(((CourseEntry) entries.get(2)).getLabel());
                    viewHolder.radioThree.setChecked(((CourseEntry) entries.get(2)).isSelected());
                } else if (viewHolder.answerFive != null) {
                    viewHolder.answerFive.setText("");
                    viewHolder.answerSix.setText("");
                    viewHolder.score.setText("");
                    viewHolder.radioThree.setChecked(false);
                }

                // The fourth slot reads entry 3 and only exists in this layout.
                if (entries.size() > 3 && viewHolder.answerSeven != null) {
                    viewHolder.answerSeven.setText(AppUtils.applySeparator(((CourseEntry) entries.get(3)).getPosition(), '\u0020'));
                    viewHolder.answerEight.setText(AppUtils.applySeparator(((CourseEntry) entries.get(3)).getSize(), '\u0020'));
                    viewHolder.labelFour.setText(((CourseEntry) entries.get(3)).getLabel());
                    viewHolder.radioFour.setChecked(((CourseEntry) entries.get(3)).isSelected());
                } else if (viewHolder.answerSeven != null) {
                    viewHolder.answerSeven.setText("");
                    viewHolder.answerEight.setText("");
                    viewHolder.labelFour.setText("");
                    viewHolder.radioFour.setChecked(false);
                }

                // The option views are checked for null on their own, apart from the answer views,
                // before a tap handler is attached.
                if (viewHolder.optionOne != null) {

                    new AlphaTouchListener(viewHolder.optionOne, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                        @Override
                        public boolean onTouched(View view) {
                            if (PhraseAdapter.this.listener != null) {
                                if (section.getEntries().size() > 0) {
                                    PhraseAdapter.this.listener.onItemClick(viewType, (CourseEntry) section.getEntries().get(0));
                                }
                            }
                            return false;
                        }
                    });
                }

                if (viewHolder.optionTwo != null) {
                    new AlphaTouchListener(viewHolder.optionTwo, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                        @Override
                        public boolean onTouched(View view) {
                            if (PhraseAdapter.this.listener != null) {
                                if (section.getEntries().size() > 1) {
                                    PhraseAdapter.this.listener.onItemClick(viewType, (CourseEntry) section.getEntries().get(1));
                                }
                            }
                            return false;
                        }
                    });
                }

                if (viewHolder.optionThree != null) {
                    new AlphaTouchListener(viewHolder.optionThree, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                        @Override
                        public boolean onTouched(View view) {
                            if (PhraseAdapter.this.listener != null) {
                                if (section.getEntries().size() > 2) {
                                    PhraseAdapter.this.listener.onItemClick(viewType, (CourseEntry) section.getEntries().get(2));
                                }
                            }
                            return false;
                        }
                    });
                }

                // Passes entry 3 only when the section has at least four entries at tap time.
                if (viewHolder.optionFour != null) {
                    new AlphaTouchListener(viewHolder.optionFour, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                        @Override
                        public boolean onTouched(View view) {
                            if (PhraseAdapter.this.listener != null) {
                                if (section.getEntries().size() > 3) {
                                    PhraseAdapter.this.listener.onItemClick(viewType, (CourseEntry) section.getEntries().get(3));
                                }
                            }
                            return false;
                        }
                    });
                }

                break;
            }
        }


        // Extra bottom space under the last item
        if (holder.getBindingAdapterPosition() == this.items.size() - 1) {

            // The last row gets a 90 dp bottom margin so the list can scroll past any overlay;
            // other rows have the margin reset to 0.
            View itemContainer = holder.itemView.findViewById(ViewIds.itemContainer);

            // For example, with 12 items only the holder at position 11 gets the 90 dp bottom
            // margin, converted to pixels by AppUtils. The cast requires the container's layout
            // params to be ConstraintLayout params.
            if (itemContainer != null) {
                ((ConstraintLayout.LayoutParams) itemContainer.getLayoutParams()).setMargins(0, 0, 0, AppUtils.dpToPixels(90.0f));
            }

        } else {
            // Holders are recycled, so a holder that once held the last row would keep its 90 dp
            // margin unless it is reset here.
            View itemContainer = holder.itemView.findViewById(ViewIds.itemContainer);

            if (itemContainer != null) {
                ((ConstraintLayout.LayoutParams) itemContainer.getLayoutParams()).setMargins(0, 0, 0, 0);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Each holder is built with its view type, matching the layout inflated for it.
        MultiLayoutHolder viewHolder;

        if (viewType == 1) {
            // Type 1 is the header layout.
            View view = this.inflater.inflate(ResourceIdsMain.phraseHeaderItem, viewGroup, false);

            viewHolder = new MultiLayoutHolder(view, viewType);

        } else if (viewType == 2) {
            // Type 2 is the four-option layout.
            View view = this.inflater.inflate(ResourceIdsMain.phraseFourOptionsItem, viewGroup, false);

            viewHolder = new MultiLayoutHolder(view, viewType);

        } else {
            // Any type other than 1 or 2 gets the three-option layout, which covers 4 and 5.
            View view = this.inflater.inflate(ResourceIdsMain.phraseThreeOptionsItem, viewGroup, false);

            viewHolder = new MultiLayoutHolder(view, viewType);
        }

        return viewHolder;
    }

}
