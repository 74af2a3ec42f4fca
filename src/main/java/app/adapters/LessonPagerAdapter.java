/*
 * Builds one page fragment per TextSegment, choosing the fragment class and its arguments from the
 * segment's style code. Every page gets its index under "Position". Style 101 gives a
 * RulesRalreVelFragment with the text and size span, and 119 gives a LetterLearnFragment with the
 * colour span. Style 120 gives a RulesBaseFragment with the pronunciation string and the spans
 * wrapped in a SelectionList.
 */
package app.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

import ralrevel.LetterLearnFragment;
import ralrevel.RulesBaseFragment;
import ralrevel.RulesRalreVelFragment;
import model2.SelectionList;
import model2.TextSegment;

public class LessonPagerAdapter extends FragmentStateAdapter {
    public final ArrayList items;
    public final String pronunciation;

    public LessonPagerAdapter(FragmentActivity fragmentActivity, ArrayList list, String pronunciation) {
        super(fragmentActivity);
        this.items = list;
        this.pronunciation = pronunciation;
    }

    @Override
    public Fragment createFragment(int position) {
        // Any other style code keeps this default LetterLearnFragment, which carries only the
        // position.
        Fragment fragment = new LetterLearnFragment();
        Bundle args = new Bundle();
        args.putInt("Position", position);
        switch (((TextSegment) items.get(position)).getStyle()) {
            case 101: {
                args.putString("Formula", ((TextSegment) items.get(position)).getText());
                args.putSerializable("RulesLearnObject", ((TextSegment) items.get(position)).getSizeSpan());
                fragment = new RulesRalreVelFragment();
                break;
            }
            case 119: {
                args.putSerializable("LetterLearnObject", ((TextSegment) items.get(position)).getColorSpan());
                fragment = new LetterLearnFragment();
                break;
            }
            case 120: {
                args.putString("pronun", pronunciation);
                args.putSerializable("ExceptionsLearnObject", new SelectionList(((TextSegment) items.get(position)).getSpans()));
                fragment = new RulesBaseFragment();
                break;
            }
        }
        // The arguments are attached before the fragment is returned, so the fragment can read
        // them once it is created.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
