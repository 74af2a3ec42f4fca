/*
 * Last pager page. It shows one of two images and texts depending on the in-app review preference,
 * which NpsFragment sets for marks of 9 or 10. With that flag set, the close button is styled and
 * posts code 6 to finish the survey; otherwise the button is hidden. The view is inflated again
 * when the orientation changes, reusing onCreateView and onViewCreated.
 */
package feedback;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.StringIds;
import app.resources.ViewIds;

import org.greenrobot.eventbus.EventBus;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

public class ResultFragment extends Fragment {

    /**
     * Orientation at the last view build, so configuration changes that keep the same orientation
     * skip the rebuild.
     */
    public int lastOrientation;

    public ResultFragment() {
        // Required empty public constructor
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int newOrientation = newConfig.orientation;

        if (newOrientation != lastOrientation) {
            lastOrientation = newOrientation;

            try {
                // The old children are removed and the new layout is added before onViewCreated
                // runs on it, and that call also refreshes lastOrientation.
                ViewGroup viewGroup = (ViewGroup) getView();
                if (getActivity() != null && viewGroup != null) {
                    viewGroup.removeAllViewsInLayout();
                    View newView = onCreateView(getActivity().getLayoutInflater(), viewGroup, null);
                    viewGroup.addView(newView);
                    onViewCreated(newView, null);
                }
            } catch (NullPointerException ex) {
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentResult, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        lastOrientation = AppUtils.getOrientation(getActivity());

        // Read on every build, so a rebuild after rotation shows the current preference value.
        boolean isWaitingRating = AppPreferences.isNeedShowGoogleInAppReview(getActivity());
        ImageView resultClose = view.findViewById(ViewIds.closeButton);

        if (isWaitingRating) {
            AppUtils.applyIconStyle(getActivity(), resultClose, 2);
            resultClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new FeedbackEvent(6));
                }
            });
        } else resultClose.setVisibility(View.GONE);

        ImageView resultImage = view.findViewById(ViewIds.resultImage);
        TextView resultText = view.findViewById(ViewIds.resultText);

        resultImage.setImageResource(isWaitingRating ? ResourceIds.resultReviewImage : ResourceIds.resultDefaultImage);
        resultText.setText(isWaitingRating ?  StringIds.resultReviewText : StringIds.resultDefaultText);
    }
}
