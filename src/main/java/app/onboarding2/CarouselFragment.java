/*
 * Runs an onboarding step that lists languages in a RecyclerView and drives the shared bottom bar
 * through toolbarController. The first onStart configures the bar, logs the step and announces the
 * title, guarded by started. showContent slides the view in and repeats the bar setup without
 * animation. The adapter's selection listener shows or hides the continue button and recentres the
 * list, and a scroll listener toggles the up and down indicators. Pressing continue starts a
 * download for the current language id and then opens step 4.
 */
package app.onboarding2;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.FileDownloaderUtil;

import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import bottombar.BottomBar;
import bottombar.BottomBarCallback;

import app.ui.LanguageAdapter;

public class CarouselFragment extends BaseFragment {

    public RecyclerView list;
    public LanguageAdapter adapter;
    /**
     * Set on the first onStart so that later restarts skip the bar setup, the logging and the
     * announced title.
     */
    public boolean started = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentLanguageCarousel, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!started) {
            started = true;
            prepareActivity();
            showLoading(true);
        }
    }

    @Override
    public void showContent() {
        slideInView();
        showLoading(false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        list = view.findViewById(ViewIds.languageList);
        LinearLayoutManager lm = new LinearLayoutManager(getActivity());
        list.setLayoutManager(lm);

        // These adapter callbacks tie the selection state to the bottom bar and to the list's
        // scroll position.
        LanguageAdapter.SelectionListener selectionListener = new LanguageAdapter.SelectionListener() {
            @Override
            public void onStateChanged(boolean hasSelected) {
                // With no selection the button becomes GONE and disabled, so continue cannot be
                // pressed.
                setButtonsVisible(hasSelected);
                if (hasSelected) updateLoadingText();
            }

            @Override
            public void onExpanded() {
                // Waits 100 ms after the expansion before reading the visible range and scrolling.
                list.postDelayed(() -> adjust(lm), 100);
            }

            // Scrolls so that the selected item ends up near the middle of the visible range
            private void adjust(LinearLayoutManager lm) {
                // For first visible 3 and last visible 9 the shift is round(6 / 2) = 3, so the
                // scroll target is the selected index plus 3.
                int shift = Math.round(Math.abs(lm.findLastVisibleItemPosition() - lm.findFirstVisibleItemPosition()) / 2f);
                list.smoothScrollToPosition(adapter.findSelectedIndex() + shift);
            }
        };

        // The flag is read once, when the view is created, and handed to the adapter.
        boolean nativeLanguageMissing = AppPreferences.isNativeLanguageMissing(getActivity());
        adapter = new LanguageAdapter(getActivity(), selectionListener, nativeLanguageMissing);
        list.setAdapter(adapter);

        final View upBtn   = view.findViewById(ViewIds.scrollUpIndicator);
        final View downBtn = view.findViewById(ViewIds.scrollDownIndicator);

        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (layoutManager instanceof LinearLayoutManager && adapter != null) {
                    LinearLayoutManager m = (LinearLayoutManager) layoutManager;

                    // Completely visible positions are used, so an indicator stays shown while a
                    // partly clipped row sits at that edge.
                    int firstVisible = m.findFirstCompletelyVisibleItemPosition();
                    int lastVisible  = m.findLastCompletelyVisibleItemPosition();
                    int last = adapter.getItemCount() - 1;

                    // When no row is completely visible, both positions are -1
                    // (RecyclerView.NO_POSITION), so the up indicator hides and the down one
                    // shows. With an empty adapter last is also -1, so both indicators hide.
                    upBtn.setVisibility(firstVisible > 0 ? View.VISIBLE : View.INVISIBLE);
                    downBtn.setVisibility(lastVisible < last ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Reports the step only when the host is a BaseAuthActivity; any other host is ignored.
     */
    private void prepareActivity() {
        if (getActivity() instanceof BaseAuthActivity) {
            ((BaseAuthActivity) getActivity()).logChooseNativeLanguage();
        }
    }

    /**
     * Bar colours are applied even when toolbarController is missing; everything after the null
     * check needs the controller.
     */
    private void showLoading(boolean animate) {
        if (getActivity() != null) AppUtils.applyActivityBarColors(getActivity(), ColorRes.onboardingBar, ColorRes.onboardingBar);

        if (toolbarController == null) return;

        toolbarController.setIconVisibility(BottomBar.Visibility.VISIBLE);
        toolbarController.setIcon(ResourceIds.onboardingIcon);
        toolbarController.setProgressVisibility(BottomBar.Visibility.VISIBLE);
        // Math.round turns this into a fixed progress value of 97.
        toolbarController.setProgress(Math.round(96.77419f));
        toolbarController.setProgressTextVisibility(BottomBar.Visibility.VISIBLE);

        toolbarController.setTitleVisibility(BottomBar.Visibility.VISIBLE);
        toolbarController.setTitle(getString(ResourceIds2.carouselTitle));
        // The title is announced only on the animated first setup, not when showContent repeats
        // the setup.
        if (animate) announce(getString(ResourceIds2.carouselTitle));
        toolbarController.setButtonText(getString(ResourceIds2.continueButton));

        // Buttons are forced visible here before the adapter reports any selection; a later
        // onStateChanged(false) hides them again.
        setButtonsVisible(true);

        toolbarController.setCallback(new BottomBarCallback() {
            @Override
            public void onNext() {
                // The download starts before the step change and uses the language id AppUtils
                // reports at the moment of the tap.
                FileDownloaderUtil.getInstance(getActivity(), false).startLanguageDownload(AppUtils.getLanguageId(getActivity()));
                toolbarController.openStep(4);
            }

            @Override
            public void onBack() {
                toolbarController.goBack();
            }
        });
        toolbarController.show(animate);
    }

    /**
     * Visibility and enabled state move together, so a hidden button is also disabled.
     */
    public final void setButtonsVisible(boolean visible) {
        if (toolbarController != null) {
            toolbarController.setButtonVisibility(visible ? BottomBar.Visibility.VISIBLE : BottomBar.Visibility.GONE);
            toolbarController.setButtonTextVisibility(visible ? BottomBar.Visibility.VISIBLE : BottomBar.Visibility.GONE);
            toolbarController.setButtonEnabled(visible);
        }
    }

    public final void updateLoadingText() {
        if (toolbarController != null) {
            toolbarController.setTitle(getString(ResourceIds2.carouselTitle));
            // onLoadingDone runs 100 ms after the title is set. The Handler is bound to the looper
            // of the calling thread.
            new Handler().postDelayed(this::onLoadingDone, 100);
            toolbarController.setButtonText(getString(ResourceIds2.continueButton));
        }
    }

    /**
     * Expects toolbarController to be set, because it is used without a null check.
     */
    public final void onLoadingDone() {
        toolbarController.refreshTitle();
    }
}
