/*
 * Shows Quiz topics as coloured cards, each with a title, a count of selected subtopics, an icon,
 * a check box and a collapsible list of subtopic cards. bindTopic fills the card and then either
 * rebuilds the subtopic list straight away, when the topic's finished flag is set, or removes any
 * list left behind in the recycled view. A card touch opens or closes the list, stores the result
 * back through setFinished and calls onTopicExpanded. Touches on the check area or on a subtopic
 * card toggle a box and call onTopicChecked or onSubtopicChecked through the one lazily created
 * TopicClickHolder.
 */
package app.lesson.ui;

import achievements.AlphaTouchListener;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.widgets.textview.TextViewCustom;

import app.data.Quiz;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.utils.AppUtils;

import java.util.ArrayList;

import logging.Logger;

public class TopicAdapter extends RecyclerView.Adapter {

    public final LayoutInflater inflater;
    public final ArrayList topics;
    /**
     * Stays null until setTopicListener is called. Each handler reads it again at event time.
     */
    public TopicAdapter.TopicClickHolder topicClickHolder;
    public final Context context;
    /**
     * The value 2 selects itemsCountAlternate for both topic and subtopic counts. Any other value
     * selects itemsCount.
     */
    public final int mode;

    public TopicAdapter(Context context, int mode, ArrayList topics) {
        this.context = context;
        this.mode = mode;
        this.topics = topics;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public interface TopicListener {
        /**
         * Вызывается, когда выбран или снят выбор темы.
         *
         * @param position Позиция темы в списке.
         * @param state    Состояние темы. 0 - не выбрана, 1 - выбрана.
         */
        void onTopicChecked(int position, int state);

        /**
         * Вызывается, когда выбран или снят выбор подтемы.
         *
         * @param position    Позиция темы, к которой принадлежит подтопик.
         * @param subposition Позиция конкретной подтемы внутри темы.
         * @param state       Состояние подтемы. 0 - не выбрана, 1 - выбрана.
         */
        void onSubtopicChecked(int position, int subposition, int state);

        /**
         * Вызывается, когда тема раскрыта или свернута.
         *
         * @param view     View элемента списка, в котором раскрыта или свернута тема.
         * @param position Позиция темы в списке.
         * @param expanded true, если тема раскрыта, false, если тема свернута.
         */
        void onTopicExpanded(View view, int position, boolean expanded);
    }

    /**
     * Класс, содержащий обработчик событий для взаимодействия с темами.
     */
    public static class TopicClickHolder {
        public TopicListener listener;

        /**
         * Получает текущий слушатель событий темы.
         *
         * @param holder Держатель обработчиков событий.
         * @return Зарегистрированный слушатель.
         */
        public static TopicListener getListener(TopicClickHolder holder) {
            return holder.listener;
        }

        /**
         * Устанавливает слушатель событий для тем.
         *
         * @param holder  Держатель обработчиков событий.
         * @param handler Слушатель событий.
         */
        public static void setListener(TopicClickHolder holder, TopicListener handler) {
            holder.listener = handler;
        }
    }

    /**
     * Установка слушателя событий для взаимодействия с темами и подтемами.
     *
     * @param clickListener Слушатель, реагирующий на изменения состояния тем и развертывание/сворачивание.
     */
    public void setTopicListener(TopicListener clickListener) {
        TopicClickHolder.setListener(getOrCreateClickHolder(), clickListener);
    }

    /**
     * Creates the holder only on first use. Later setTopicListener calls replace the listener
     * inside it.
     */
    public final TopicClickHolder getOrCreateClickHolder() {
        if (topicClickHolder == null) {
            topicClickHolder = new TopicClickHolder();
        }
        return topicClickHolder;
    }

    @Override
    public TopicHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(ResourceIdsMain.itemTopic, parent, false);
        return new TopicHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindTopic((TopicAdapter.TopicHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return topics.size();
    }

    @Override
    public int getItemViewType(int position) {
        return topics.size();
    }

    /**
     * ViewHolder класс для управления отображением элементов списка тем.
     */
    public static class TopicHolder extends RecyclerView.ViewHolder {
        /**
         * These views are found once per holder. Subtopic views, by contrast, are inflated again
         * on each initializeSubtopicItems call.
         */
        public final CardView cardView;
        public final TextViewCustom titleView;
        public final TextViewCustom countView;
        public final CheckBox checkBox;
        public final LinearLayout subtopicsContainer;
        public final ImageView icon;

        public TopicHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(ViewIds.cardView);
            titleView = itemView.findViewById(ViewIds.topicTitle);
            countView = itemView.findViewById(ViewIds.contentText);
            icon = itemView.findViewById(ViewIds.topicIcon);
            subtopicsContainer = itemView.findViewById(ViewIds.topicCheckLayout);
            checkBox = itemView.findViewById(ViewIds.topicCheck);
        }

        public static CardView getCardView(TopicHolder holder) {
            return holder.cardView;
        }

        public static TextViewCustom getTitleView(TopicHolder holder) {
            return holder.titleView;
        }

        public static TextViewCustom getCountView(TopicHolder holder) {
            return holder.countView;
        }

        public static ImageView getIcon(TopicHolder holder) {
            return holder.icon;
        }

        public static CheckBox getCheckBox(TopicHolder holder) {
            return holder.checkBox;
        }

        public static LinearLayout getSubtopicsContainer(TopicHolder holder) {
            return holder.subtopicsContainer;
        }
    }

    /**
     * Привязывает данные к ViewHolder для отображения темы и подтопиков.
     *
     * @param holder   ViewHolder для текущей темы.
     * @param position Позиция текущей темы в списке.
     */
    public void bindTopic(final TopicHolder holder, int position) {
        // If the holder is no longer bound, the binding position is NO_POSITION and nothing is
        // updated, so the row keeps its previous content.
        int currentPosition = holder.getBindingAdapterPosition();
        if (currentPosition == RecyclerView.NO_POSITION) {
            return;
        }

        Quiz object = (Quiz) topics.get(currentPosition);
        // The colour depends on the list position, not on the topic. For example, position 7 gives
        // 7 % 6 + 1 = 2, the second colour, and the subtopic cards reuse this same colour.
        int labelRes = getSubtopicLabelRes(currentPosition); // Определяем цвет фона темы

        // Устанавливаем заголовок и счётчик темы
        TopicHolder.getTitleView(holder).setText(String.valueOf(object.getTitle()));
        int currentSelectedSubtopics = countSelectedSubtopics((Quiz) topics.get(currentPosition));
        // When any subtopic is selected the argument is "selected/total"; otherwise it is only the
        // total. For example, selected totals of 5 out of getTotal 12 give "5/12", and none
        // selected gives "12".
        String contentText = context.getResources().getString(
                mode == 2 ? ResourceIds2.itemsCountAlternate : ResourceIds2.itemsCount,
                (currentSelectedSubtopics > 0 ? currentSelectedSubtopics + "/" : "") + object.getTotal()
        );
        TopicHolder.getCountView(holder).setText(contentText);
        // getAnswered is used directly as a drawable resource id for the icon.
        TopicHolder.getIcon(holder).setImageDrawable(ContextCompat.getDrawable(context, object.getAnswered()));
        // Score 2 chooses the all-selected drawable, and any other score chooses the default one.
        // The box is checked for every non-zero score, so score 1 shows checked with the default
        // drawable.
        TopicHolder.getCheckBox(holder).setButtonDrawable(ContextCompat.getDrawable(context, getCheckDrawableRes(object.getScore())));
        TopicHolder.getCheckBox(holder).setChecked(object.getScore() != 0);
        TopicHolder.getCardView(holder).setCardBackgroundColor(ContextCompat.getColor(context, labelRes));

        // Logs the bound position and the topic's finished flag on every bind.
        Logger.getInstance().log("vvrweewr", "adapterNotif: " + currentPosition + " " + ((Quiz) topics.get(currentPosition)).isFinished());

        // Устанавливаем обработчик для чекбокса
        TopicHolder.getSubtopicsContainer(holder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read before toggling, at click time, so it follows any moves
                // made since the row was bound.
                int adapterPosition = holder.getBindingAdapterPosition();
                TopicHolder.getCheckBox(holder).toggle();
                if (getTopicClickHolder(TopicAdapter.this) != null) {
                    // Reports 1 when the box is checked after the toggle, and 0 otherwise.
                    TopicClickHolder.getListener(getTopicClickHolder(TopicAdapter.this)).onTopicChecked(adapterPosition, TopicHolder.getCheckBox(holder).isChecked() ? 1 : 0);
                }
            }
        });

        // Обрабатываем развертывание и сворачивание списка подтопиков
        if (object.isFinished()) {
            initializeSubtopicItems(currentPosition, holder.itemView, labelRes, false);
        } else {
            // Detaches any expandable list this recycled row built for an earlier topic, so a
            // collapsed topic shows no subtopics.
            View oldExpandable = holder.itemView.findViewById(ViewIds.expandableView);
            if (oldExpandable != null) {
                ((ViewGroup) oldExpandable.getParent()).removeView(oldExpandable);
            }
        }

        AlphaTouchListener alphaTouchListener = new AlphaTouchListener(TopicHolder.getCardView(holder), true);
        alphaTouchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                int adapterPosition = holder.getBindingAdapterPosition();

                // The first touch finds no list, so it builds one with animation and value stays
                // true. Later touches toggle the existing list and read its new state.
                app.expand.ExpandableView expandable = holder.itemView.findViewById(ViewIds.expandableView);
                boolean value = true;
                if (expandable != null) {
                    expandable.toggle();
                    value = expandable.isExpanded();
                } else {
                    // Uses the colour captured at bind time together with the position read at
                    // this touch.
                    initializeSubtopicItems(adapterPosition, holder.itemView, labelRes, true);
                }
                // Saving the state here is what lets bindTopic restore it on the next bind.
                object.setFinished(value);

                if (getTopicClickHolder(TopicAdapter.this) != null) {
                    // Passes the row view as well, so the listener can act on the expanded layout.
                    TopicClickHolder.getListener(getTopicClickHolder(TopicAdapter.this)).onTopicExpanded(holder.itemView, holder.getBindingAdapterPosition(), value);
                }
                return false;
            }
        });
    }

    /**
     * Инициализирует или обновляет подтопики для указанной темы.
     *
     * @param topicPosition Позиция темы, к которой принадлежит подтопик.
     * @param view          View, содержащий контейнер подтопиков.
     * @param color         Цвет фона для элементов подтем.
     * @param animate       true, если раскрытие должно быть анимировано.
     */
    public final void initializeSubtopicItems(int topicPosition, View view, int color, boolean animate) {

        // Rejects out-of-range positions, including NO_POSITION (-1) from a touch on an unbound
        // holder. They are logged and nothing is built.
        if (topicPosition < 0 || topicPosition >= topics.size()) {
            Log.e("initializeSubtopicItems", "Invalid topicPosition: " + topicPosition);
            return;
        }
        // The row layout must contain this container. The expandable view is searched for only
        // inside it.
        LinearLayout subtopicsContainer = view.findViewById(ViewIds.subtopicsContainer);

        app.expand.ExpandableView expandableView = subtopicsContainer.findViewById(ViewIds.expandableView);
        LinearLayout expandableLayout = subtopicsContainer.findViewById(ViewIds.expandableLayout);

        // Built once per row. The fixed ids let later calls and bindTopic find the same views
        // again with findViewById.
        if(expandableView == null){
            expandableView = new app.expand.ExpandableView(context);
            expandableView.setId(ViewIds.expandableView);
            expandableLayout = new LinearLayout(context);
            expandableLayout.setOrientation(LinearLayout.VERTICAL);
            expandableLayout.setId(ViewIds.expandableLayout);
            expandableView.addView(expandableLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            subtopicsContainer.addView(expandableView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Clears the old subtopic rows so repeated calls, such as each rebind of an expanded
        // topic, do not stack duplicates.
        expandableLayout.removeAllViews();

        // Обход всех подтопиков и их отображение
        for (int i = 0; i < ((Quiz) topics.get(topicPosition)).getQuestions().size(); i++) {
            Quiz subtopic = (Quiz) ((Quiz) topics.get(topicPosition)).getQuestions().get(i);
            View subtopicItemView = inflater.inflate(ResourceIdsMain.itemSubtopic, expandableLayout, false);

            TextViewCustom titleView = subtopicItemView.findViewById(ViewIds.subtopicTitle);
            TextViewCustom contentView = subtopicItemView.findViewById(ViewIds.subtopicContent);
            CheckBox checkBox = subtopicItemView.findViewById(ViewIds.subtopicCheckBox);
            CardView cardView = subtopicItemView.findViewById(ViewIds.cardView);

            cardView.setCardBackgroundColor(ContextCompat.getColor(context, color));

            // When the inflated layout has no check box, the card is still shown but its touches
            // report nothing.
            if (checkBox != null) {
                checkBox.setButtonDrawable(ContextCompat.getDrawable(context, getCheckboxDrawableRes()));
                // Only score 1 counts as checked, the same rule countSelectedSubtopics uses.
                checkBox.setChecked(subtopic.getScore() == 1);
            }

            // Copies the loop index into a local that the touch handler can capture.
            int finalI = i;
            AlphaTouchListener alphaTouchListener = new AlphaTouchListener(cardView, true);
            alphaTouchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View v) {
                    if (checkBox != null) {
                        checkBox.toggle();
                        if (getTopicClickHolder(TopicAdapter.this) != null) {
                            // Reports the topicPosition and index captured when the list was
                            // built. The subtopic's score is not changed here.
                            TopicClickHolder.getListener(getTopicClickHolder(TopicAdapter.this)).onSubtopicChecked(topicPosition, finalI, checkBox.isChecked() ? 1 : 0);
                        }
                    }
                    return false;
                }
            });

            titleView.setText(String.valueOf(subtopic.getTitle()));
            contentView.setText(context.getResources().getString(mode == 2 ? ResourceIds2.itemsCountAlternate : ResourceIds2.itemsCount, String.valueOf(subtopic.getTotal())));
            // Each subtopic card gets a fixed height of 92 dp, converted to pixels by AppUtils.
            expandableLayout.addView(subtopicItemView, ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPixels(92.0F));
        }

        // Animation is used only on a card touch. Rebinds show the list at once.
        if(animate){
            expandableView.animateExpand();
        }else {
            expandableView.show();
        }
    }

    /**
     * Возвращает ресурс цвета темы на основе её позиции.
     *
     * @param position позиция темы
     * @return идентификатор ресурса цвета
     */
    private int getSubtopicLabelRes(int position) {
        // Cycles through six colours. Position 0 gives the first, 5 the sixth and 6 the first
        // again. A negative position gives a remainder of 0 or less, which falls through to the
        // first colour.
        switch ((position % 6) + 1) {
            case 1:
                return ColorRes.topicColorFirst;
            case 2:
                return ColorRes.topicColorSecond;
            case 3:
                return ColorRes.topicColorThird;
            case 4:
                return ColorRes.topicColorFourth;
            case 5:
                return ColorRes.topicColorFifth;
            case 6:
                return ColorRes.topicColorSixth;
        }
        return ColorRes.topicColorFirst;
    }

    /**
     * Возвращает ресурс drawable чекбокса подтемы.
     *
     * @return идентификатор ресурса drawable чекбокса
     */
    private int getCheckboxDrawableRes() {
        return ResourceIds.subtopicCheckboxSelector;
    }

    // Метод для возврата рисуемого ресурса в зависимости от состояния
    public final int getCheckDrawableRes(int state) {
        // Only state 2 has its own drawable. States 0 and 1 and any other value share the default.
        switch (state) {
            case 2:
                return ResourceIds.checkboxAllSelected;
            case 0:
            case 1:
            default:
                return ResourceIds.checkboxDefault;
        }
    }
    /**
     * Sums getTotal over the subtopics whose score is 1, rather than counting them. For example,
     * two selected subtopics with totals 3 and 4 give 7.
     */
    private int countSelectedSubtopics(Quiz topic) {
        int selectedCount = 0;

        if(topics != null){
            for (Quiz subtopic : (ArrayList<Quiz>) topic.getQuestions()) {
                if (subtopic.getScore() == 1) {
                    selectedCount += subtopic.getTotal();
                }
            }
        }

        return selectedCount;
    }

    /**
     * Static accessor that every handler calls at event time to find the current listener holder.
     */
    public static TopicClickHolder getTopicClickHolder(TopicAdapter topicAdapter) {
        return topicAdapter.topicClickHolder;
    }
}
