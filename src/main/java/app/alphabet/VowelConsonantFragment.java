/*
 * Runs a sorting game: letters appear one at a time in a horizontal pager, and the player taps the
 * vowel or the consonant column for each. onViewCreated either restores the letter lists and
 * column labels from the saved Bundle, or builds a shuffled letter list from options and reads
 * both labels from the database. bindViews must run after that, because it hands those lists and
 * labels to the views and touch handlers. Every tap and hint goes through onLetterChecked, which
 * compares the current letter's type with the tapped column, moves a correct letter into that
 * column's list, advances the shared index and ends the game once every letter is placed. While
 * the pager scrolls, pages beside the centre are scaled down to 70% so the centred letter stands
 * out.
 */
package app.alphabet;

import achievements.AlphaTouchListener;
import achievements.ScreenTracker;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters3.LetterAdapter;
import app.adapters3.NumberGridAdapter;
import app.database.AlphabetDatabase;
import app.model.quiz.LetterItem;
import app.model.quiz.NoteList;
import app.resources.R;

import com.norvotix.utils.AppUtils;
import com.norvotix.utils.SpeedyLinearLayoutManager;
import com.norvotix.widgets.recyclerviewpager.RecyclerViewPager;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import tracing.PerformanceTracer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class VowelConsonantFragment extends AbcGameFragment
{
    /**
     * The two tappable column containers; the touch handlers pass them to onLetterChecked so that
     * the tapped one gets the correct or wrong background animation.
     */
    public LinearLayout vowelContainer, consonantContainer;
    /**
     * Column labels, read from the MediaTranslations table on a fresh start or from the Bundle
     * after a restore, then set on the button texts in bindViews.
     */
    public String vowelButtonName, consonantButtonName;

    /**
     * Vertical lists showing the letters already sorted into each column; onLetterChecked appends
     * to their backing lists and notifies their adapters.
     */
    public RecyclerView vowelList, consonantList;
    /**
     * Horizontal pager with one letter of items per page; its position is moved along with the
     * inherited index.
     */
    public RecyclerViewPager pager;

    public Context hostActivity;
    public View rootView;
    /**
     * Set when the view is rebuilt from a saved Bundle; the page-change listener skips the lesson
     * sound while it is set and clears it on the first page change.
     */
    public boolean restored = false;

    /**
     * items is the pager's letter order, and index points into it. vowelLetters and
     * consonantLetters back the column adapters, so onViewCreated must replace them from the
     * Bundle before bindViews hands them to the adapters; otherwise later additions would go to
     * lists the adapters do not show.
     */
    public ArrayList<LetterItem> items = new ArrayList<>(), vowelLetters = new ArrayList<>(), consonantLetters = new ArrayList<>();

    /**
     * Binds the views and sets up the letter lists, the pager and the touch listeners
     */
    public void bindViews()
    {
        vowelList = rootView.findViewById(R.id.rv_gameAbcVowelConsonant_vowel);
        consonantList = rootView.findViewById(R.id.rv_gameAbcVowelConsonant_consonant);

        vowelContainer = rootView.findViewById(R.id.ll_gameAbcVowelConsonant_vowelButton);
        consonantContainer = rootView.findViewById(R.id.ll_gameAbcVowelConsonant_consonantButton);

        TextView txtVowel = rootView.findViewById(R.id.tv_gameAbcVowelConsonant_vowelButton);
        TextView txtConsonant = rootView.findViewById(R.id.tv_gameAbcVowelConsonant_consonantButton);

        ImageView volumeIcon = rootView.findViewById(R.id.iv_gameAbcVowelConsonant_volume);

        txtVowel.setText(vowelButtonName);
        txtConsonant.setText(consonantButtonName);

        ImageView hintImage = rootView.findViewById(R.id.iv_gameAbcVowelConsonant_hint);
        // INVISIBLE rather than GONE keeps the hint icon's space in the layout, so the surrounding
        // views keep their positions.
        hintImage.setVisibility(hintHidden ? View.INVISIBLE : View.VISIBLE);

        // Each column adapter is built over the live vowelLetters or consonantLetters list, so
        // appending to that list and calling notifyDataSetChanged is enough to show a new letter.
        vowelList.setLayoutManager(new SpeedyLinearLayoutManager(hostActivity, SpeedyLinearLayoutManager.VERTICAL, false));
        LetterAdapter vowelAdapter = new LetterAdapter(hostActivity, vowelLetters, true);
        vowelList.setAdapter(vowelAdapter);

        consonantList.setLayoutManager(new SpeedyLinearLayoutManager(hostActivity, SpeedyLinearLayoutManager.VERTICAL, false));
        LetterAdapter consonantAdapter = new LetterAdapter(hostActivity, consonantLetters, true);
        consonantList.setAdapter(consonantAdapter);

        pager = rootView.findViewById(R.id.smoothView);

        // The pager adapter needs the pager's measured height, which is only known after the first
        // layout pass, so the adapter is created from a global layout callback.
        pager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // The listener removes itself first so the callback runs once; otherwise every
                // later layout would create a new adapter and reset the pages.
                getPager().getViewTreeObserver().removeOnGlobalLayoutListener(this);

                getPager().setAdapter(new NumberGridAdapter(getHostActivity(), getItems(), getPager().getMeasuredHeight()));

                // After a restore, index may point past the first page; the bound check keeps the
                // scroll inside the adapter. For example, index 3 with 5 items scrolls to the
                // fourth letter.
                if(getPager().getAdapter() != null && index < getPager().getAdapter().getItemCount())
                    getPager().scrollToPosition(index);

                // Layout is frozen again after the adapter is set, as it is during setup below, so
                // the pager only moves through the explicit scroll calls.
                getPager().suppressLayout(true);
            }
        });

        // Pages fling one at a time, and the fixed-size flag lets the pager skip remeasuring
        // itself when its content changes.
        pager.setSinglePageFling(true);
        pager.setLayoutManager(new SpeedyLinearLayoutManager(hostActivity, SpeedyLinearLayoutManager.HORIZONTAL, false));
        pager.setHasFixedSize(true);
        pager.suppressLayout(true);

        pager.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState)
            {

            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
            {
                // padding is the gap on each side of a centred page. With a pager 1000 px wide and
                // pages 600 px wide it is 200, so a page whose left edge is at 200 sits exactly in
                // the middle. This relies on at least one child being attached when the pager
                // scrolls.
                final int childCount = getPager().getChildCount();
                int width = getPager().getChildAt(0).getWidth();
                int padding = (getPager().getWidth() - width) / 2;

                for (int j = 0; j < childCount; j++)
                {
                    View v = recyclerView.getChildAt(j);

                    // Pages at or left of the centre shrink as they move left. rate is how far the
                    // page has passed the centre as a fraction of its width, capped at 1, and the
                    // scale is 1 - 0.3 * rate. With the numbers above, a page at left 200 keeps
                    // scale 1, one at -100 gets rate 0.5 and scale 0.85, and one at -400 or
                    // further reaches 0.7.
                    if (v.getLeft() <= padding)
                    {
                        float rate;

                        if (v.getLeft() >= padding - v.getWidth())
                        {
                            rate = (padding - v.getLeft()) * 1f / v.getWidth();
                        }
                        else
                        {
                            rate = 1;
                        }

                        v.setScaleY(1 - rate * 0.3f);
                        v.setScaleX(1 - rate * 0.3f);
                    }
                    else
                    {
                        // Pages right of the centre grow as they approach it. rate measures how
                        // far the left edge has come in from width - padding, and the scale is 0.7
                        // + 0.3 * rate. With pager 1000 and page 600, left 800 gives rate 0 and
                        // scale 0.7, left 500 gives 0.5 and 0.85, and anything beyond 800 stays at
                        // 0.7.
                        float rate;

                        if (v.getLeft() <= recyclerView.getWidth() - padding)
                        {
                            rate = (recyclerView.getWidth() - padding - v.getLeft()) * 1f / v.getWidth();
                        }
                        else
                        {
                            rate = 0;
                        }

                        v.setScaleY(0.7f + rate * 0.3f);
                        v.setScaleX(0.7f + rate * 0.3f);
                    }
                }
            }
        });

        pager.addOnPageChangedListener(new RecyclerViewPager.OnPageChangedListener()
        {
            @Override
            public void onPageChanged(int oldPosition, int newPosition)
            {
                // Plays the new letter's sound unless the view was just restored; the flag is then
                // cleared, so only the first page change after a restore is silent. The size check
                // guards against a position past the end of items.
                if (!isRestored() && newPosition < getItems().size())
                    activity.startLessonSound(getItems().get(newPosition).getId(), 0L);

                restored = false;
            }
        });

        pager.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                // Sets the neighbour scaling after a layout, before any scroll has run. With fewer
                // than three children there is the current page and one neighbour: at position 0
                // the neighbour is child 1, otherwise child 0. With three or more, children 0 and
                // 2 are taken as the neighbours, and each gets the 0.7 scale the scroll listener
                // gives to fully off-centre pages.
                if (getPager().getChildCount() < 3)
                {
                    if (getPager().getChildAt(1) != null)
                    {
                        if (getPager().getCurrentPosition() == 0)
                        {
                            View v1 = getPager().getChildAt(1);
                            v1.setScaleY(0.7f);
                            v1.setScaleX(0.7f);
                        }
                        else
                        {
                            View v1 = getPager().getChildAt(0);
                            v1.setScaleY(0.7f);
                            v1.setScaleX(0.7f);
                        }
                    }
                }
                else
                {
                    if (getPager().getChildAt(0) != null)
                    {
                        View v0 = getPager().getChildAt(0);
                        v0.setScaleY(0.7f);
                        v0.setScaleX(0.7f);
                    }

                    if (getPager().getChildAt(2) != null)
                    {
                        View v2 = getPager().getChildAt(2);
                        v2.setScaleY(0.7f);
                        v2.setScaleX(0.7f);
                    }
                }
            }
        });

        new AlphaTouchListener(volumeIcon, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback()
        {
            @Override
            public boolean onTouched(View v)
            {
                // Replays the lesson sound of the letter at the current index; the bound check
                // skips this once index has reached the end of items.
                updateVolumeOverlay();

                if (index < getItems().size())
                    activity.startLessonSound(getItems().get(index).getId(), 0L);

                return false;
            }
        });

        new AlphaTouchListener(vowelContainer, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback()
        {
            @Override
            public boolean onTouched(View v)
            {
                // A tap counts only while clickEnabled is set and a letter remains. The letter's
                // type and this column's type string ("vowel" here, "cons" for the other column)
                // go to onLetterChecked as tap type 1.
                if (clickEnabled && index < getItems().size())
                    onLetterChecked(getVowelContainer(), getItems().get(index).getType(), "vowel", 1);

                return false;
            }
        });

        new AlphaTouchListener(consonantContainer, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback()
        {
            @Override
            public boolean onTouched(View v)
            {
                if (clickEnabled && index < getItems().size())
                    onLetterChecked(getConsonantContainer(), getItems().get(index).getType(), "cons", 1);

                return false;
            }
        });

        new AlphaTouchListener(hintImage, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback()
        {
            @Override
            public boolean onTouched(View v)
            {
                // Because of short-circuit evaluation, consumeHint is only called while clicks are
                // enabled. The hint answers for the player: letters of type "vowel" or "vowelcons"
                // go to the vowel column and all others to the consonant column, and the check is
                // sent with tap type 2.
                if (clickEnabled && consumeHint() && index < getItems().size())
                {
                    String itemType = getItems().get(index).getType();
                    LinearLayout container = itemType.equalsIgnoreCase("vowel") || itemType.equalsIgnoreCase("vowelcons") ? getVowelContainer() : getConsonantContainer();
                    String typeToCheck = itemType.equalsIgnoreCase("vowel") || itemType.equalsIgnoreCase("vowelcons") ? "vowel" : "cons";

                    onLetterChecked(container, getItems().get(index).getType(), typeToCheck, 2);
                }

                return false;
            }
        });

        // Highlights the current letter's column once everything is wired, so the first letter
        // already has its tutorial cue.
        showCurrentLetter();
    }

    /**
     * Highlights the column of the letter at the current index
     */
    private void showCurrentLetter()
    {
        // Picks the column the same way the hint does: "vowel" and "vowelcons" map to the vowel
        // column, every other type to the consonant column. Nothing happens once index has passed
        // the last letter.
        if (index < getItems().size())
        {
            String itemType = getItems().get(index).getType();
            LinearLayout container = itemType.equalsIgnoreCase("vowel") || itemType.equalsIgnoreCase("vowelcons") ? getVowelContainer() : getConsonantContainer();

            showTutorialAtIndex(container, getItems().get(index).getId(), true);
        }
    }

    /**
     * Container for vowel column
     * @return Linear Layout vowel column
     */
    public LinearLayout getVowelContainer()
    {
        return vowelContainer;
    }

    /**
     * Container for consonant column
     * @return Linear Layout consonant column
     */
    public LinearLayout getConsonantContainer()
    {
        return consonantContainer;
    }

    /**
     * Pager that shows the letters one by one
     * @return Recycler View pager
     */
    public RecyclerViewPager getPager()
    {
        return pager;
    }

    /**
     * Whether the fragment was restored from a saved state
     * @return boolean
     */
    private boolean isRestored()
    {
        return restored;
    }

    /**
     * Host Activity or activity the Fragment is attached to
     * @return Activity
     */
    public Context getHostActivity()
    {
        return hostActivity;
    }

    /**
     * Letters shown by the pager
     * @return List
     */
    public ArrayList<LetterItem> getItems()
    {
        return items;
    }

    /**
     * Called when the user has tapped one of the columns or used a hint
     *
     * @param containerView Clicked container or column - vowel or consonant
     * @param targetType Type of the letter: vowel, consonant or both
     * @param realType Type of the tapped column: vowel or consonant
     * @param tapType 1 for a tap in the game, 2 for a hint
     */
    public final void onLetterChecked(View containerView, String targetType, String realType, int tapType)
    {
        // targetType is trimmed before comparison, and a "vowelcons" letter counts as correct in
        // either column. For example, a "cons" letter tapped in the vowel column compares "cons"
        // with "vowel" and takes the wrong-answer branch; index stays unchanged, so the player can
        // retry.
        if (targetType.trim().equals(realType) || targetType.trim().equals("vowelcons"))
        {
            if (realType.equalsIgnoreCase("vowel"))
            {
                if (vowelList.getAdapter() != null)
                {
                    // The letter is only added to a column list that already has an adapter, which
                    // keeps the column view and its backing list in step.
                    vowelLetters.add(items.get(index));
                    vowelList.getAdapter().notifyDataSetChanged();
                }
            }
            else
            {
                if (consonantList.getAdapter() != null)
                {
                    consonantLetters.add(items.get(index));
                    consonantList.getAdapter().notifyDataSetChanged();
                }
            }

            animateBackgroundTransition(containerView, R.drawable.game_box_abc_background, R.drawable.game_box_correct_abc, true);
            handleCorrectAnswer(items.get(index).getId(), tapType);

            // index advances after handleCorrectAnswer, so the answer is reported for the letter
            // just sorted. With 5 letters, a correct fifth answer makes index 5, which equals
            // items.size() and ends the game; the scroll below is then skipped because 5 is not
            // below the item count.
            index++;

            if(index == items.size())
                endGameNow(questionIndex);

            if (pager.getAdapter() != null && index < pager.getAdapter().getItemCount())
                pager.smoothScrollToPosition(index);
        }
        else
        {
            animateBackgroundTransition(containerView, R.drawable.game_box_abc_background, R.drawable.game_box_wrong_abc, true);
            handleWrongAnswer(items.get(index).getId());
        }

        // A hint check also refreshes the activity's hint count and moves the column highlight to
        // the next letter; ordinary taps leave the highlight as it is.
        if (tapType == 2)
        {
            activity.refreshHintsCount();
            showCurrentLetter();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_abc_vowel_consonant, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // The trace starts before any setup and stops after bindViews, so it covers the whole view
        // setup.
        Trace trace = PerformanceTracer.startTrace("AbcRevVowelConsonant");
        super.onViewCreated(view, savedInstanceState);
        hostActivity = getActivity();
        rootView = view;

        // A non-null Bundle means the fragment is being rebuilt. The lists and labels come back
        // from the keys written in onSaveInstanceState, and a missing list leaves the field's
        // current list in place.
        if (savedInstanceState != null)
        {
            restored = true;
            NoteList receivedItems = (NoteList) savedInstanceState.getSerializable("vowelItems");

            if (receivedItems != null)
                items = receivedItems.getItems();

            NoteList receivedVowels = (NoteList) savedInstanceState.getSerializable("vowelLettersList");

            if (receivedVowels != null)
                vowelLetters = receivedVowels.getItems();

            NoteList receivedCons = (NoteList) savedInstanceState.getSerializable("consLettersList");

            if (receivedCons != null)
                consonantLetters = receivedCons.getItems();

            // These keys must match onSaveInstanceState exactly as spelled there, including
            // "vowelButtoonName".
            vowelButtonName = savedInstanceState.getString("vowelButtoonName");
            consonantButtonName = savedInstanceState.getString("consonantButtonName");
        }
        else
        {
            items = new ArrayList<>();
            Random rand = new Random();

            // Each option becomes one letter. r is 1 or 2 with equal odds; when r is 1 and the
            // last letter is not a space, the option's last letter is shown, otherwise its first
            // letter. Options whose note is "vowelcons" are not added.
            for (int i = 0; i < options.size(); i++)
            {
                int r = rand.nextInt(2) + 1;
                String localitem = options.get(i).getText() + "|" + options.get(i).getLastLetter() + " " + options.get(i).getNote() + " " + r;

                if (!options.get(i).getNote().equals("vowelcons"))
                {
                    if (r == 1 && options.get(i).getLastLetter() != ' ') //show last letter
                        items.add(new LetterItem(options.get(i).getNumber(), options.get(i).getLastLetter(), options.get(i).getText(), options.get(i).getNote(), false));
                    else
                        items.add(new LetterItem(options.get(i).getNumber(), options.get(i).getFirstLetter(), options.get(i).getText(), options.get(i).getNote(), false));
                }
            }

            // One query reads both column labels for the current language. The row with MediaID 56
            // fills the vowel label and 55 the consonant label; a label stays null if its row is
            // missing.
            String queryForResult = "Select MediaID, Info from MediaTranslations where LanguageID = " + AppUtils.getLanguageId(hostActivity) + " and (MediaID = 55 or MediaID = 56)";
            Cursor cursor = AlphabetDatabase.getInstance(hostActivity).query(queryForResult);

            if (cursor != null)
            {
                if (cursor.getCount() > 0)
                {
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast())
                    {
                        if (cursor.getInt(0) == 56)
                            vowelButtonName = cursor.getString(1);

                        if (cursor.getInt(0) == 55)
                            consonantButtonName = cursor.getString(1);

                        cursor.moveToNext();
                    }
                }

                // The cursor is closed whether or not it returned rows.
                cursor.close();
            }

            // The letters are shuffled before the first lesson sound plays, so the sound matches
            // the letter the pager shows first.
            if (items != null && !items.isEmpty())
            {
                Collections.shuffle(items);
                activity.startLessonSound(items.get(0).getId(), 0L);
            }
        }

        // bindViews runs on both paths and relies on items, both column lists and the labels
        // having been set above.
        bindViews();
        trace.stop();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The lists are wrapped in NoteList objects for putSerializable; onViewCreated reads them
        // back under the same three keys.
        outState.putSerializable("vowelItems", new NoteList(items));
        outState.putSerializable("vowelLettersList", new NoteList(vowelLetters));
        outState.putSerializable("consLettersList", new NoteList(consonantLetters));

        outState.putString("vowelButtoonName", vowelButtonName);
        outState.putString("consonantButtonName", consonantButtonName);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Logs the screen view on every resume, not only on first creation.
        new ScreenTracker().logScreenView(getActivity(), "screen_alphabet_vowel_consonant");
    }
}
