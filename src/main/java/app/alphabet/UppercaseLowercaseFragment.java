/*
 * Runs a case-sorting game in which each question becomes two cards, a lowercase one and one with
 * the question's original text, all shuffled into a horizontal pager. The player taps the
 * lowercase or uppercase button to classify the current card. A correct answer appends the card to
 * the matching vertical list, advances the inherited index and scrolls the pager, while a wrong
 * answer is only reported. The deck, both sorted lists and both button labels are saved in
 * onSaveInstanceState and read back in onViewCreated before setupViews builds adapters over those
 * same lists.
 */
package app.alphabet;

import app.adapters3.LetterAdapter;
import app.adapters3.NumberGridAdapter;
import achievements.AlphaTouchListener;
import achievements.ScreenTracker;
import app.model.quiz.LetterItem;
import app.model.quiz.NoteList;
import app.model.quiz.QuestionDetail;
import tracing.PerformanceTracer;
import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.utils.AppUtils;
import com.norvotix.utils.SpeedyLinearLayoutManager;
import com.norvotix.widgets.recyclerviewpager.RecyclerViewPager;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.Collections;

public class UppercaseLowercaseFragment extends AbcGameFragment {

    public RecyclerViewPager letterPager;
    public RecyclerView lowercaseRecycler, uppercaseRecycler;
    /**
     * Holds LetterItem cards in play order; the inherited index points at the current card, and
     * every reference here casts elements to LetterItem.
     */
    public ArrayList shuffledLetters;
    public ArrayList<LetterItem> lowercaseLetters, uppercaseLetters;

    public Context context;
    public View rootView;
    public LinearLayout lowercaseButton, uppercaseButton;
    public String lowercaseButtonName, uppercaseButtonName;

    /**
     * The lists start empty so that saving state and the restore fallbacks always have non-null
     * lists, even when a saved entry is missing.
     */
    public UppercaseLowercaseFragment() {
        shuffledLetters = new ArrayList();
        lowercaseLetters = new ArrayList();
        uppercaseLetters = new ArrayList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.uppercaseLowercaseFragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        new ScreenTracker().logScreenView(getActivity(), "screen_alphabet_upper_lower_case");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Each list is wrapped in a NoteList for putSerializable, and onViewCreated reads it back
        // under the same keys. The key capitalSmallArray holds the shuffled deck.
        outState.putSerializable("capitalSmallArray", new NoteList(shuffledLetters));
        outState.putSerializable("lowercaseLettersList", new NoteList(lowercaseLetters));
        outState.putSerializable("uppercaseLettersList", new NoteList(uppercaseLetters));
        outState.putString("lowercaseButtonName", lowercaseButtonName);
        outState.putString("uppercaseButtonName", uppercaseButtonName);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The trace starts before super.onViewCreated and stops after setupViews, so it covers
        // restoring or building the deck, the database query and all view setup.
        Trace techniqueWrite = PerformanceTracer.startTrace("AbcRevUppercaseLowercase");
        super.onViewCreated(view, savedInstanceState);
        context = getActivity();
        rootView = view;

        if (savedInstanceState != null) {
            // restoring
            NoteList tempArray = (NoteList) savedInstanceState.getSerializable("capitalSmallArray");
            // A list is replaced only when its saved entry is non-null; otherwise the empty list
            // from the constructor stays in place.
            if (tempArray != null) {
                shuffledLetters = tempArray.getItems();
            }

            tempArray = (NoteList) savedInstanceState.getSerializable("lowercaseLettersList");
            if (tempArray != null) {
                lowercaseLetters = tempArray.getItems();
            }

            tempArray = (NoteList) savedInstanceState.getSerializable("uppercaseLettersList");
            if (tempArray != null) {
                uppercaseLetters = tempArray.getItems();
            }

            // These labels come back as saved; if the query below found no rows, they are still
            // null.
            lowercaseButtonName = savedInstanceState.getString("lowercaseButtonName");
            uppercaseButtonName = savedInstanceState.getString("uppercaseButtonName");

        } else {
            // starting
            shuffledLetters = new ArrayList();
            // Each question yields two items: its lowercased text with the last letter and its
            // original text with the first letter. The deck therefore holds 2 * options.size()
            // items, and the mix of cases comes from this. Shuffling fixes the order for the whole
            // game, and it is saved so that a restore keeps it.
            for (int i = 0; i < options.size(); i++) {
                shuffledLetters.add(new LetterItem(((QuestionDetail) options.get(i)).getNumber(), ((QuestionDetail) options.get(i)).getLastLetter(), ((QuestionDetail) options.get(i)).getText().toLowerCase(), ((QuestionDetail) options.get(i)).getNote(), false));
                shuffledLetters.add(new LetterItem(((QuestionDetail) options.get(i)).getNumber(), ((QuestionDetail) options.get(i)).getFirstLetter(), ((QuestionDetail) options.get(i)).getText(), ((QuestionDetail) options.get(i)).getNote(), false));
            }

            // The deck is shuffled only on a fresh start, so a restored game keeps its card order.
            Collections.shuffle(shuffledLetters);
            // Reads the translated rows for the current language whose MediaID is 66 or 67; the
            // language id is concatenated into the SQL text.
            Cursor cursor = app.database.AlphabetDatabase.getInstance(context).query("Select MediaID, Info from MediaTranslations where LanguageID = " + AppUtils.getLanguageId(context) + " and (MediaID = 66 or MediaID = 67)");

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    for (; !cursor.isAfterLast(); cursor.moveToNext()) {
                        // Rows can arrive in any order, so each row is matched by MediaID: 67
                        // fills lowercaseButtonName and 66 fills uppercaseButtonName. A missing
                        // row leaves that label null.
                        if (cursor.getInt(0) == 67) {
                            lowercaseButtonName = cursor.getString(1);
                        }

                        if (cursor.getInt(0) == 66) {
                            uppercaseButtonName = cursor.getString(1);
                        }
                    }
                }

                cursor.close();
            }

        }

        setupViews();
        techniqueWrite.stop();
    }

    /**
     * Both sorted lists are handed to their adapters as the same list objects that handleAnswer
     * later appends to, which is why handleAnswer calls notifyDataSetChanged afterwards. The pager
     * adapter is attached only after the first layout pass.
     */
    public void setupViews() {
        // start  init upper\lower recycler
        lowercaseRecycler = rootView.findViewById(ViewIds.lowercaseList);
        uppercaseRecycler = rootView.findViewById(ViewIds.uppercaseList);

        lowercaseButton = rootView.findViewById(ViewIds.lowercaseButton);
        uppercaseButton = rootView.findViewById(ViewIds.uppercaseButton);

        TextViewCustom tvUpper = rootView.findViewById(ViewIds.lowercaseButtonText);
        TextViewCustom tvLower = rootView.findViewById(ViewIds.uppercaseButtonText);

        tvUpper.setText(lowercaseButtonName);
        tvLower.setText(uppercaseButtonName);

        ImageView hint = rootView.findViewById(ViewIds.hintButton);
        LetterAdapter lowerCaseAdapter;
        LetterAdapter upperCaseAdapter;

        lowercaseRecycler.setLayoutManager(new SpeedyLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        lowerCaseAdapter = new LetterAdapter(context, lowercaseLetters, true);
        lowercaseRecycler.setAdapter(lowerCaseAdapter);

        uppercaseRecycler.setLayoutManager(new SpeedyLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        upperCaseAdapter = new LetterAdapter(context, uppercaseLetters, true);
        uppercaseRecycler.setAdapter(upperCaseAdapter);

        //------------------------------------------------------------------------------------------
        // pager start
        letterPager = rootView.findViewById(ViewIds.letterPager);

        // NumberGridAdapter needs the pager's measured height, which is not known until layout.
        // The listener removes itself so the adapter is created once, then scrolls to the current
        // index so a restored game shows the card it had reached.
        letterPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                letterPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                letterPager.setAdapter(new NumberGridAdapter(context, shuffledLetters, letterPager.getMeasuredHeight()));
                if (letterPager.getAdapter() != null && index < letterPager.getAdapter().getItemCount()) {
                    letterPager.scrollToPosition(index);
                }
                // Layout is suppressed again once the adapter is attached, matching the
                // suppressLayout call made before the first layout pass.
                letterPager.suppressLayout(true);
            }
        });
        letterPager.setSinglePageFling(true);
        letterPager.setLayoutManager(new SpeedyLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        letterPager.setHasFixedSize(true);
        letterPager.suppressLayout(true);
        letterPager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            }

            // scale the pages down the further they are from the center
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // padding is the left edge of a centred page. For example, with a 600 pixel pager
                // and 400 pixel pages, padding is 100.
                int childCount = letterPager.getChildCount();
                int width = letterPager.getChildAt(0).getWidth();
                int padding = (letterPager.getWidth() - width) / 2;

                for (int j = 0; j < childCount; j++) {
                    View v = recyclerView.getChildAt(j);
                    // For a page at or left of centre, rate grows from 0 to a cap of 1 as it moves
                    // left by one page width, and the scale drops from 1 to 0.7. In the example,
                    // left = -100 gives rate 0.5 and scale 0.85.
                    if (v.getLeft() <= padding) {
                        float rate = 0;
                        if (v.getLeft() < padding - v.getWidth()) {
                            rate = 1;
                        } else {
                            rate = (padding - v.getLeft()) * 1f / v.getWidth();
                        }

                        v.setScaleY(1 - 0.3F * rate);
                        v.setScaleX(1 - 0.3F * rate);
                    } else {
                        // For a page right of centre, rate is the share of the page still left of
                        // the pager's right padding line. The scale is 0.7 + 0.3 * rate, so left =
                        // 300 gives (500 - 300) / 400 = 0.5 and a scale of 0.85. A page whose left
                        // edge is past 500 stays at 0.7.
                        float rate = 0;
                        if (v.getLeft() <= recyclerView.getWidth() - padding) {
                            rate = (recyclerView.getWidth() - padding - v.getLeft()) * 1f / v.getWidth();
                        } else {
                            rate = 0;
                        }

                        v.setScaleY(0.7F + 0.3F * rate);
                        v.setScaleX(0.7F + 0.3F * rate);
                    }
                }
            }
        });
        letterPager.addOnPageChangedListener(new RecyclerViewPager.OnPageChangedListener() {
            @Override
            public void onPageChanged(int newPosition, int oldPosition) {
            }
        });

        letterPager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // onScrolled does not run until the pager scrolls, so this sets the initial
                // shrink. With fewer than three children the pager is at one end: at position 0
                // the neighbour is child 1, otherwise child 0. With three or more children,
                // children 0 and 2 are shrunk as the sides of the middle page.
                if (letterPager.getChildCount() < 3) {
                    if (letterPager.getChildAt(1) != null) {
                        if (letterPager.getCurrentPosition() == 0) {
                            View v1 = letterPager.getChildAt(1);
                            v1.setScaleY(0.7F);
                            v1.setScaleX(0.7F);
                        } else {
                            View v1 = letterPager.getChildAt(0);
                            v1.setScaleY(0.7F);
                            v1.setScaleX(0.7F);
                        }
                    }
                } else {
                    if (letterPager.getChildAt(0) != null) {
                        View v1 = letterPager.getChildAt(0);
                        v1.setScaleY(0.7F);
                        v1.setScaleX(0.7F);
                    }

                    if (letterPager.getChildAt(2) != null) {
                        View v1 = letterPager.getChildAt(2);
                        v1.setScaleY(0.7F);
                        v1.setScaleX(0.7F);
                    }
                }
            }
        });

        // pager end;
        //------------------------------------------------------------------------------------------

        // Lowercase button listener
        new AlphaTouchListener(lowercaseButton, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                // Both answer buttons are ignored while clickEnabled is false or after the last
                // card has been answered; a plain tap always counts as action type 1.
                if (clickEnabled && index < shuffledLetters.size())
                    handleAnswer(lowercaseButton, "l", 1);
                return false;
            }
        });

        // Uppercase button listener
        new AlphaTouchListener(uppercaseButton, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                if (clickEnabled && index < shuffledLetters.size())
                    handleAnswer(uppercaseButton, "u", 1);
                return false;
            }
        });

        // Hint button listener
        new AlphaTouchListener(hint, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                // Because of short-circuit evaluation, consumeHint is called only when clicks are
                // enabled. A hint answers with the button that matches the current card's case,
                // using action type 2.
                if (clickEnabled && consumeHint() && index < shuffledLetters.size()) {
                    LinearLayout hintButton = uppercaseButton;
                    String answerType = "u";
                    if (Character.isLowerCase(((LetterItem) shuffledLetters.get(index)).getLetter())) {
                        hintButton = lowercaseButton;
                        answerType = "l";
                    }

                    handleAnswer(hintButton, answerType, 2);
                }
                return false;
            }
        });

        // Marks the answer button for the card the game starts or resumes on.
        highlightCurrentLetter(true);
    }

    /**
     * Does nothing once index has passed the last card. Otherwise it shows the tutorial marker on
     * the lowercase button when the current card's letter is lowercase, and on the uppercase
     * button in every other case.
     */
    public final void highlightCurrentLetter(boolean active) {
        if (index < shuffledLetters.size()) {
            LinearLayout temp = Character.isLowerCase(((LetterItem) shuffledLetters.get(index)).getLetter()) ?
                    lowercaseButton : uppercaseButton;
            showTutorialOnView(temp, active);
        }
    }

    /**
     * answerType is read only by its first character, 'l' or 'u'. A card whose letter is neither
     * lowercase nor uppercase matches neither answer and always goes to the wrong branch. For
     * example, a card with letter 'b' and answer "l" is correct and joins lowercaseLetters.
     */
    public final void handleAnswer(LinearLayout v, String answerType, int actionType) {
        // correct
        if ((answerType.charAt(0) == 'l' && Character.isLowerCase(((LetterItem) shuffledLetters.get(index)).getLetter())) ||
                (answerType.charAt(0) == 'u' && Character.isUpperCase(((LetterItem) shuffledLetters.get(index)).getLetter()))) {

            if (answerType.charAt(0) == 'l') {
                lowercaseLetters.add(((LetterItem) shuffledLetters.get(index)));

                if (lowercaseRecycler.getAdapter() != null)
                    lowercaseRecycler.getAdapter().notifyDataSetChanged();
            } else {
                uppercaseLetters.add(((LetterItem) shuffledLetters.get(index)));
                if (uppercaseRecycler.getAdapter() != null)
                    uppercaseRecycler.getAdapter().notifyDataSetChanged();
            }

            // The card id is read before index is incremented, so handleCorrectAnswer gets the
            // card that was just answered.
            animateBackgroundTransition(v, ResourceIds.buttonBackground, ResourceIds.buttonCorrectBackground, true);
            handleCorrectAnswer(((LetterItem) shuffledLetters.get(index)).getId(), actionType);
            // Reaching the deck size ends the game with the inherited mode. The scroll below is
            // guarded by the adapter's item count, so the final answer does not scroll past the
            // last page.
            if (++index == shuffledLetters.size()) {
                endGameNow(mode);
            }

            if (letterPager.getAdapter() != null && index < letterPager.getAdapter().getItemCount()) {
                letterPager.smoothScrollToPosition(index);
            }

        }
        // wrong
        else {
            // A wrong answer leaves index unchanged, so the same card stays current and can be
            // answered again.
            animateBackgroundTransition(v, ResourceIds.buttonBackground, ResourceIds.buttonWrongBackground, true);
            handleWrongAnswer(((LetterItem) shuffledLetters.get(index)).getId());
        }

        // Only hint answers refresh the activity's hint count and move the tutorial marker to the
        // new current card.
        if (actionType == 2) {
            activity.refreshHintsCount();
            highlightCurrentLetter(true);
        }
    }
}
