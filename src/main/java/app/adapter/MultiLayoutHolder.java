/*
 * Keeps a direct reference to each child view a phrase hint row may contain, so binding code can
 * set them without searching the view tree again. The constructor looks up every id against the
 * row's root view, whatever layout the row uses. It also stores the view type it was given, so the
 * code that binds the row can tell which of these fields its layout fills.
 */
package app.adapter;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.ViewIds;

/**
 * Row holder of the phrase hint list: the header (type 1) and the three- and four-option rows.
 * A view the row's layout lacks stays null.
 */
public class MultiLayoutHolder extends RecyclerView.ViewHolder {
    /**
     * Stored exactly as passed in; the constructor never checks it against which views were found.
     */
    public final int viewType;
    /**
     * These views are typed only as View, so callers can change visibility or listeners but must
     * cast for anything more specific.
     */
    public final View headerLayout, starOne, starTwo, starThree, optionOne, optionTwo, optionThree, optionFour;
    public final ImageView thumbnail;
    public final TextView name, date, time, count, status, total, score, note, labelFour;
    public final TextView answerOne, answerTwo, answerThree, answerFour, answerFive, answerSix, answerSeven, answerEight;
    /**
     * CompoundButton covers any checkable widget, so a checkbox, switch or radio button under
     * these ids all fit.
     */
    public final CompoundButton radioOne, radioTwo, radioThree, radioFour;

    public MultiLayoutHolder(View view, int viewType) {
        super(view);
        this.viewType = viewType;
        // The lookups run once here rather than on each bind, because recycled holders are bound
        // many times and findViewById walks the view tree on each call.
        headerLayout = view.findViewById(ViewIds.headerLayout);
        thumbnail = view.findViewById(ViewIds.phraseThumbnail);
        name = view.findViewById(ViewIds.phraseName);
        date = view.findViewById(ViewIds.phraseDate);
        time = view.findViewById(ViewIds.phraseTime);
        count = view.findViewById(ViewIds.phraseCount);
        status = view.findViewById(ViewIds.phraseStatus);
        total = view.findViewById(ViewIds.phraseTotal);
        score = view.findViewById(ViewIds.phraseScore);
        note = view.findViewById(ViewIds.phraseNote);
        labelFour = view.findViewById(ViewIds.phraseLabelFour);
        answerOne = view.findViewById(ViewIds.phraseAnswerOne);
        answerTwo = view.findViewById(ViewIds.phraseAnswerTwo);
        answerThree = view.findViewById(ViewIds.phraseAnswerThree);
        answerFour = view.findViewById(ViewIds.phraseAnswerFour);
        answerFive = view.findViewById(ViewIds.phraseAnswerFive);
        answerSix = view.findViewById(ViewIds.phraseAnswerSix);
        answerSeven = view.findViewById(ViewIds.phraseAnswerSeven);
        answerEight = view.findViewById(ViewIds.phraseAnswerEight);
        radioOne = view.findViewById(ViewIds.phraseRadioOne);
        radioTwo = view.findViewById(ViewIds.phraseRadioTwo);
        radioThree = view.findViewById(ViewIds.phraseRadioThree);
        radioFour = view.findViewById(ViewIds.phraseRadioFour);
        starOne = view.findViewById(ViewIds.phraseStarOne);
        starTwo = view.findViewById(ViewIds.phraseStarTwo);
        starThree = view.findViewById(ViewIds.phraseStarThree);
        optionOne = view.findViewById(ViewIds.phraseOptionOne);
        optionTwo = view.findViewById(ViewIds.phraseOptionTwo);
        optionThree = view.findViewById(ViewIds.phraseOptionThree);
        optionFour = view.findViewById(ViewIds.phraseOptionFour);
    }
}
