/*
 * Builds one pager page per question, choosing the fragment type from the question's index and
 * passing its data through the fragment's argument bundle. FragmentStateAdapter calls
 * createFragment for a position when that page is needed and saves the fragment's state as pages
 * come and go.
 */
package app.adapters3;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import alphabet.fragments.AbcLetterFragment;
import app.alphabet.WriteLetterFragment;
import app.model.quiz.Question;

import java.io.Serializable;
import java.util.ArrayList;

public class DashboardPagerAdapter extends FragmentStateAdapter {
    private final ArrayList<Question> items;

    public DashboardPagerAdapter(FragmentActivity fragment, ArrayList<Question> items) {
        super(fragment);
        this.items = items;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Index 1 gives a letter page fed by the question's detail; index 2 gives a writing page
        // fed by the whole question in vocabulary mode.
        int type = items.get(position).getIndex();

        switch (type) {
            case 1: {
                AbcLetterFragment fragment = new AbcLetterFragment();
                Bundle args = new Bundle();
                args.putSerializable("AlphabetLettersRep", items.get(position).getDetail());
                fragment.setArguments(args);
                return fragment;
            }
            case 2: {
                WriteLetterFragment fragment = new WriteLetterFragment();
                Bundle args = new Bundle();
                // The question object itself is stored, so at runtime it must be Serializable or
                // this cast throws.
                args.putSerializable("AbcGamesData", (Serializable) items.get(position));
                args.putBoolean("isVocabularyLearn", true);
                fragment.setArguments(args);
                return fragment;
            }
        }

        // Any other index, such as 0 or 3, falls back to a letter page with no arguments.
        return new AbcLetterFragment();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
