/*
 * Builds a centred vertical page in code from a PhonemeInfo taken from the fragment arguments
 * under "LetterLearnObject". The letter's view is tappable and asks the hosting activity to play
 * the letter's recording.
 */
package ralrevel;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvotix.activities.baseGames.AbstractActivity;

import model2.PhonemeInfo;
import com.norvotix.utils.AppUtils;

/**
 * Rules page of a letter's sound (style 119): the letter, its phonetic spelling and its vowel or
 * consonant label; tapping the letter plays its recording.
 */
public class LetterLearnFragment extends Fragment {
    public PhonemeInfo info;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments, info keeps whatever value it already holds.
        if (getArguments() != null) {
            info = (PhonemeInfo) getArguments().getSerializable("LetterLearnObject");
        }
        LinearLayout page = new LinearLayout(inflater.getContext());
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        // With a null info, the page is returned empty, with no texts and no listener.
        if (info != null) {
            // The three texts use sizes 64, 24 and 18, and only the letter's view gets a click
            // listener.
            TextView letter = AppUtils.addText(page, info.letter, 64);
            AppUtils.addText(page, info.phonetic, 24);
            AppUtils.addText(page, info.fullType, 18);
            letter.setOnClickListener(v -> {
                // The check is false when the fragment is detached or hosted by another activity
                // type, so the tap then does nothing.
                if (getActivity() instanceof AbstractActivity) {
                    ((AbstractActivity) getActivity()).playRecordAudio(info.id, false, 0);
                }
            });
        }
        return page;
    }
}
