/*
 * Builds one page of a five-page promotional carousel and wires its buttons. newInstance packs a
 * mode flag and a page index into the arguments. onViewCreated reads them back into openFromAd and
 * pagerId, picks that page's image and title, and attaches touch callbacks to the start, middle
 * and end layouts. Those callbacks call openMainAction or openDelayedAction, which branch on
 * openFromAd: mode 1 posts events on the default EventBus, and any other mode acts on the host
 * activity when it is an AbstractActivity.
 */
package app.pager;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import achievements.AlphaTouchListener;
import org.greenrobot.eventbus.EventBus;
import model3.Counter;
import app.games.model.RangeInfo;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

public class AdPageFragment extends Fragment {

    /**
     * Page index 0–4, taken from the carousel position and read from the arguments in
     * onViewCreated.
     */
    public Integer pagerId;
    /**
     * Mode flag: 1 routes the buttons to EventBus posts, and any other value resets the ad count
     * and finishes the host.
     */
    public int openFromAd = 1;

    /**
     * The values travel in the argument bundle, so they survive the framework recreating the
     * fragment.
     */
    public static AdPageFragment newInstance(int openFromAd, Integer pagerId) {
        AdPageFragment frag = new AdPageFragment();

        Bundle args = new Bundle();
        args.putInt("pagerID", pagerId);
        args.putInt("openFromAd", openFromAd);
        frag.setArguments(args);

        return frag;
    }

    /**
     * The framework re-instantiates fragments through this constructor, which is why state comes
     * from the arguments.
     */
    public AdPageFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentAdPage, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Missing keys fall back to mode 1 and page 0; with no arguments at all the fields
            // keep their current values.
            openFromAd = args.getInt("openFromAd", 1);
            pagerId = args.getInt("pagerID", 0);
        }

        ImageView imageView = view.findViewById(ViewIds.pageImage);
        TextView title = view.findViewById(ViewIds.pageTitle);

        // An index outside 0–4 matches no case and leaves the layout's own image and title; a
        // missing view makes a case do nothing.
        switch (pagerId) {
            case 0:
                if (imageView != null && title != null) {
                    imageView.setImageResource(ResourceIds.adPageImageFirst);

                    // The first title is a format string filled with the stored "courses" count,
                    // so a stored 12 is inserted as the text "12".
                    title.setText(getResources().getString(ResourceIds2.adPageTitleFirst, String.valueOf(AppPreferences.getAvailableResource(getContext(), "courses"))));
                }
                break;
            case 1:
                if (imageView != null && title != null) {
                    imageView.setImageResource(ResourceIds.adPageImageSecond);

                    title.setText(getResources().getString(ResourceIds2.adPageTitleSecond));
                }
                break;
            case 2:
                if (imageView != null && title != null) {
                    imageView.setImageResource(ResourceIds.adPageImageThird);

                    title.setText(getResources().getString(ResourceIds2.adPageTitleThird));
                }
                break;
            case 3:
                if (imageView != null && title != null) {
                    imageView.setImageResource(ResourceIds.adPageImageFourth);

                    title.setText(getResources().getString(ResourceIds2.adPageTitleFourth));
                }
                break;
            case 4:
                if (imageView != null && title != null) {
                    imageView.setImageResource(ResourceIds.adPageImageFifth);

                    title.setText(getResources().getString(ResourceIds2.adPageTitleFifth));
                }
                break;
        }

        LinearLayout startLayout = view.findViewById(ViewIds.startLayout);
        LinearLayout middleLayout = view.findViewById(ViewIds.middleLayout);
        LinearLayout endLayout = view.findViewById(ViewIds.endLayout);

        // The arrow tint and all three buttons are set up only when every layout exists in the
        // inflated view.
        if (startLayout != null && middleLayout != null && endLayout != null) {

            ImageView imageUpgradeArrow = view.findViewById(ViewIds.upgradeArrow);
            AppUtils.tintDrawable(imageUpgradeArrow.getDrawable(), ContextCompat.getColor(getActivity(), ColorRes.upgradeArrowTint));

            // Start and middle both go to openMainAction; only the end layout takes the delayed
            // path.
            new AlphaTouchListener(startLayout, true)
                    .setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                        @Override
                        public boolean onTouched(View view) {
                            openMainAction(getActivity());
                            return false;
                        }
                    });

            new AlphaTouchListener(middleLayout, true)
                    .setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                        @Override
                        public boolean onTouched(View view) {
                            openMainAction(getActivity());
                            return false;
                        }
                    });

            new AlphaTouchListener(endLayout, true)
                    .setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                        @Override
                        public boolean onTouched(View view) {
                            openDelayedAction(getActivity());
                            return false;
                        }
                    });
        }
    }

    /**
     * Mode 1 posts RangeInfo(7) then Counter(0, -1) and leaves the host open; otherwise a
     * non-AbstractActivity host gets nothing.
     */
    public void openMainAction(Activity activity) {
        if (openFromAd == 1) {
            EventBus.getDefault().post(new RangeInfo(7));
            EventBus.getDefault().post(new Counter(0, -1));
        } else {
            if (activity instanceof AbstractActivity) {
                AppPreferences.resetShowAdCount(activity);
                ((AbstractActivity) activity).finishWithAnimation();
            }
        }
    }

    public void openDelayedAction(Activity activity) {
        // In mode 1 the end button does nothing.
        if (openFromAd != 1) {
            if (activity instanceof AbstractActivity) {
                AppPreferences.resetShowAdCount(activity);
                ((AbstractActivity) activity).finishWithAnimation();
                // The Handler uses the calling thread's looper, here the UI thread of the touch
                // callback, so RangeInfo(3) is posted there 150 ms after the finish was requested.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new RangeInfo(3));
                    }
                }, 150);
            }
        }
    }
}
