/*
 * Inflates the overlay, fills its title and two counts from the fragment arguments, and wires two
 * buttons. Close hands this fragment to AppUtils.replaceFragmentAnimated, and start does the same
 * and then calls the listener given to setStartListener.
 */
package app.lesson;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import achievements.AlphaTouchListener;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import com.norvotix.utils.AppUtils;

/**
 * Overlay shown before a favourites game: the group's name and its word and sentence counts; the
 * start button closes it and starts the game.
 */
public class GameOptionsFragment extends Fragment {

    public interface OnStartListener {
        void onStart();
    }

    /**
     * A plain field, so it is not kept in saved state: after the fragment is recreated it stays
     * null until set again, and start then only closes the overlay.
     */
    public OnStartListener startListener;

    public void setStartListener(OnStartListener startListener) {
        this.startListener = startListener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentGameOptions, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without arguments an empty bundle is used, so the title shows "" and both counts show 0
        // instead of failing.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        ((TextView) view.findViewById(ViewIds.headerTitle)).setText(args.getString("table", ""));
        ((TextView) view.findViewById(ViewIds.wordsCount)).setText(String.valueOf(args.getInt("words")));
        ((TextView) view.findViewById(ViewIds.sentencesCount)).setText(String.valueOf(args.getInt("sentences")));

        new AlphaTouchListener(view.findViewById(ViewIds.closeButton), true).setTouchListener(touched -> {
            AppUtils.replaceFragmentAnimated(getActivity(), this);
            return false;
        });
        // The overlay is handed off before the listener runs, so the game starts after the close
        // has begun.
        new AlphaTouchListener(view.findViewById(ViewIds.startButton), true).setTouchListener(touched -> {
            AppUtils.replaceFragmentAnimated(getActivity(), this);
            if (startListener != null) startListener.onStart();
            return false;
        });
    }
}
