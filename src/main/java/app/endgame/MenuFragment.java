/*
 * Shows a dismissible list of in-app notification items and turns taps on them into actions.
 * onCreateView inflates the layout and stores a weak reference to the host activity. onViewCreated
 * then builds the list and wires the adapter callbacks, which send item codes to runOption or
 * handleItem. Most actions close the menu through hideMenu and post a RangeInfo or TopicStats
 * event on the default EventBus, and some open another fragment after a short Handler delay.
 * pendingOption carries the last chosen code into onResume, which uses it to decide whether to
 * show a dialog when the user returns.
 */
package app.endgame;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.LayoutDialog;
import app.adapter2.ItemListAdapter;
import app.fragment.ProgressGoalFragment;
import app.games.model.RangeInfo;
import model.ExerciseItem;
import app.model.dashboard.TopicStats;
import app.resources.AnimRes;
import app.resources.AnimRes;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import app.screens.GoalSettingsFragment;
import app.screens.ModePickerFragment;
import app.notifications.OfferManager;
import app.sync.UserSyncManager;
import org.greenrobot.eventbus.EventBus;
import achievements.AlphaTouchListener;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MenuFragment extends Fragment
{
    /**
     * Set in onCreateView and cleared in onDestroy; most actions check the field for null, but as
     * a WeakReference its get() can still return null once the activity is collected.
     */
    public WeakReference<Context> activityRef;
    /**
     * Created in initViews only when the layout has the clear-all button, and set to null in
     * onDestroy.
     */
    public RecyclerView recyclerView;
    /**
     * Like recyclerView, this is null if the clear-all button is absent and after onDestroy, so
     * late callbacks must null-check it.
     */
    public ItemListAdapter adapter;
    /**
     * Content Uri that replacePendingUri deletes through the ContentResolver before it takes a new
     * one.
     */
    public Uri pendingUri;
    /**
     * Code of the item the user last acted on, or -1 for none; onResume reads it and resets it.
     */
    public int pendingOption = -1;

    /**
     * Deletes the Uri currently held, then stores the new one; a null argument, as passed from
     * onDestroy, only deletes and leaves the field as it was.
     */
    private void replacePendingUri(Uri uri)
    {
        // The resolver comes from the attached activity, so when the fragment is detached the old
        // Uri is kept and not deleted.
        if (getActivity() != null && pendingUri != null)
        {
            // Any failure of delete is swallowed, so an entry that is already gone does not stop
            // the replacement.
            try
            {
                getActivity().getApplicationContext().getContentResolver().delete(pendingUri, null, null);
            }
            catch (Exception e)
            {
            }
        }
        if (uri != null)
            pendingUri = uri;
    }

    /**
     * Removes the fragment in the dash content container, but only while a fragment tagged
     * "dashboard_notification_fragment" exists. With withAnimation true it first posts
     * RangeInfo(7); the custom enter and exit animations apply to the removal either way.
     */
    public final void hideMenu(boolean withAnimation)
    {
        if (withAnimation)
            EventBus.getDefault().post(new RangeInfo(7));

        try
        {
            // getParentFragmentManager throws IllegalStateException when the fragment is not
            // attached; the empty catch below absorbs that and leaves the menu in place.
            FragmentManager fm = getParentFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.setCustomAnimations(AnimRes.menuEnter, AnimRes.menuExit);
            Fragment nFragment = fm.findFragmentById(ViewIds.dash_content_layout);
            if (fm.findFragmentByTag("dashboard_notification_fragment") != null && nFragment != null)
            {
                // commitAllowingStateLoss lets the removal run even after the activity saved its
                // state; the cost is that the removal may be lost when that state is restored.
                transaction.remove(nFragment).commitAllowingStateLoss();
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Asks InAppNotifier for the items of the host context. A null or empty result, or a null
     * activityRef, gives a one-element list holding ExerciseItem(1, 0), so the adapter never
     * starts empty.
     */
    public final ArrayList<ExerciseItem> buildItemList()
    {
        ArrayList<ExerciseItem> data = new ArrayList<>();
        if (activityRef != null)
            data = new InAppNotifier().getNotifications(activityRef.get());
        if (data == null || data.isEmpty())
        {
            data = new ArrayList<>();
            ExerciseItem item = new ExerciseItem(1, 0);
            data.add(item);
        }
        return data;
    }

    /**
     * Turns an item code into the second value of RangeInfo(13, ...) in handleItem. Codes 18 to 22
     * split on exerciseID: id 2 gets the odd value and any other id the next even one, e.g. code
     * 20 gives 7 for id 2 and 8 for id 5. Codes 16, 17, 23 and 24 map to fixed values, and any
     * other code yields 0.
     */
    public final int mapItemCode(int exerciseID, int code)
    {
        switch (code)
        {
            case 16:
                return 1;
            case 17:
                return 2;
            case 18:
                return (exerciseID == 2) ? 3 : 4;
            case 19:
                return (exerciseID == 2) ? 5 : 6;
            case 20:
                return (exerciseID == 2) ? 7 : 8;
            case 21:
                return (exerciseID == 2) ? 9 : 10;
            case 22:
                return (exerciseID == 2) ? 11 : 12;
            case 23:
                return 13;
            case 24:
                return 16;
            default:
                return 0;
        }
    }

    /**
     * The list is set up only when the layout has the clear-all button; otherwise just the close
     * handler at the end is wired. It runs from onViewCreated, after onCreateView has set
     * activityRef, which the layout manager and adapter read here.
     */
    public final void initViews(View rootView)
    {
        View fakeView = rootView.findViewById(ViewIds.clearAllButton);
        if (fakeView != null)
        {
            recyclerView = rootView.findViewById(ViewIds.itemList);
            recyclerView.setLayoutManager(new LinearLayoutManager(activityRef.get()));

            adapter = new ItemListAdapter(activityRef.get(), buildItemList());
            recyclerView.setAdapter(adapter);
            // Tells RecyclerView that changes to adapter content do not change its own size, so
            // item changes need no full relayout of the parent.
            recyclerView.setHasFixedSize(true);
            addSeparatorDecoration(recyclerView);

            // A title tap takes the lighter runOption path and a group open takes the full
            // handleItem path; every callback except onItemRemoved records its code in
            // pendingOption for onResume.
            adapter.setListener(new ItemListAdapter.ActionListener()
            {
                @Override
                public void onTitleClicked(int itemCode)
                {
                    pendingOption = itemCode;
                    runOption(itemCode);
                }

                @Override
                public void onItemRemoved(int itemCode)
                {
                    // Once only the default item remains, hiding clear-all leaves nothing for it
                    // to clear.
                    if (adapter.isPlaceholderOnly())
                        fakeView.setVisibility(View.GONE);
                }

                @Override
                public void onGroupOpened(ExerciseItem item)
                {
                    pendingOption = item.getCode();
                    handleItem(item);
                }

                @Override
                public void onItemOpened(int itemCode)
                {
                    pendingOption = itemCode;
                }
            });

            // Clear-all is shown only with two or more entries, so a list holding just the default
            // item from buildItemList has no button.
            boolean visibility = adapter.getItemCount() >= 2;
            fakeView.setVisibility(visibility ? View.VISIBLE : View.GONE);

            (new AlphaTouchListener(fakeView, true)).setTouchListener((v) ->
            {
                // The adapter is null after onDestroy, and this check keeps a late touch from
                // throwing.
                if (adapter != null)
                    adapter.clearItems();
                // The button is hidden right after clearing, whatever the adapter reports.
                fakeView.setVisibility(View.GONE);
                return false;
            });
        }

        ((LinearLayout) rootView.findViewById(ViewIds.closeLayout)).setOnClickListener((v) ->
                                                                              hideMenu(true));
    }

    /**
     * Handles a title tap with side effects only: preference flags and sync uploads for codes 7, 8
     * and 9, events for 2 and 5, and the offer for 25. Unlike handleItem it never closes the menu
     * or starts another activity, and unknown codes do nothing.
     */
    public final void runOption(int menuOption)
    {
        switch (menuOption)
        {
            case 5:
                EventBus.getDefault().post(new TopicStats(1));
                break;
            case 7:
                if (activityRef != null)
                {
                    // The local flag is written first, then the same value is uploaded under a
                    // short key so the synced copy matches.
                    AppPreferences.setNotificationEarningFbLike(activityRef.get(), 1);
                    UserSyncManager usm = new UserSyncManager();
                    usm.uploadSimpleSetting(activityRef.get(), "fl", 1);
                }
                break;
            case 8:
                if (activityRef != null)
                {
                    AppPreferences.setNotificationEarningFbShare(activityRef.get(), 1);
                    UserSyncManager usm = new UserSyncManager();
                    usm.uploadSimpleSetting(activityRef.get(), "fh", 1);
                }
                break;
            case 9:
                if (activityRef != null)
                {
                    AppPreferences.setNotificationEarningInsFollow(activityRef.get(), 1);
                    UserSyncManager usm = new UserSyncManager();
                    usm.uploadSimpleSetting(activityRef.get(), "il", 1);
                }
                break;
            case 2:
                EventBus.getDefault().post(new RangeInfo(0));
                break;
            // OfferManager is built from getContext(), which is null if the fragment has been
            // detached.
            case 25:
                (new OfferManager(getContext())).show();
                break;
        }
    }

    /**
     * Runs the full action for an opened item, chosen by its code: close the menu and post an
     * event, launch an external page or share, show the offer, switch the app's appearance, or add
     * another fragment after a delay. Codes that match no case do nothing.
     */
    public final void handleItem(ExerciseItem exerciseItem)
    {
        switch (exerciseItem.getCode())
        {
            case 2:
                // hideMenu(false) closes without posting RangeInfo(7), so only RangeInfo(1)
                // reaches subscribers.
                hideMenu(false);
                EventBus.getDefault().post(new RangeInfo(1));
                break;
            case 5:
                EventBus.getDefault().post(new TopicStats(1));
            case 7:
                // The flag and upload happen before the launch, so they persist even when the
                // catch below swallows a bad URL or a missing handler.
                try
                {
                    if (activityRef != null)
                    {
                        AppPreferences.setNotificationEarningFbLike(activityRef.get(), 1);
                        UserSyncManager usm = new UserSyncManager();
                        usm.uploadSimpleSetting(activityRef.get(), "fl", 1);

                        Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                        goToMarket.setData(Uri.parse(AppUtils.getFacebookPageUrl(activityRef.get())));
                        activityRef.get().startActivity(goToMarket);
                    }
                }
                catch (Exception ignored)
                {
                }
                break;
            case 8:
                // getActivity() is checked as well because the share helper takes the activity
                // itself rather than the weak context.
                if (activityRef != null && getActivity() != null)
                {
                    AppPreferences.setNotificationEarningFbShare(activityRef.get(), 1);
                    UserSyncManager usm = new UserSyncManager();
                    usm.uploadSimpleSetting(activityRef.get(), "fh", 1);
                    AppUtils.shareOnFacebook(getActivity());
                }
                break;
            case 9:
                if (activityRef != null)
                {
                    AppPreferences.setNotificationEarningInsFollow(activityRef.get(), 1);
                    UserSyncManager usm = new UserSyncManager();
                    usm.uploadSimpleSetting(activityRef.get(), "il", 1);
                    Uri uri = Uri.parse("https://www.instagram.com/example_app/");
                    Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
                    // setPackage limits the intent to that one app; when it is not installed,
                    // startActivity throws ActivityNotFoundException and the handler below retries
                    // without the package.
                    likeIng.setPackage("com.instagram.android");
                    try
                    {
                        activityRef.get().startActivity(likeIng);
                    }
                    catch (ActivityNotFoundException anfe)
                    {
                        // Instagram app missing: fall back to any browser
                        try
                        {
                            // The same Uri without a package can open in any app that handles it;
                            // if none exists, the failure is ignored.
                            activityRef.get().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        }
                        catch (ActivityNotFoundException ignored)
                        {
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
                break;
            // Codes 25 to 29 share one path: show the offer, close without animation, then post
            // RangeInfo(3).
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
                (new OfferManager(getContext())).show();
                hideMenu(false);
                EventBus.getDefault().post(new RangeInfo(3));
                break;
            // Codes 37, 40 and 50 all close the menu and post the same RangeInfo(12).
            case 37:
            case 40:
            case 50:
                hideMenu(false);
                EventBus.getDefault().post(new RangeInfo(12));
                break;
            // Codes 30 to 35 all close the menu and post RangeInfo(3, 2).
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
                hideMenu(false);
                EventBus.getDefault().post(new RangeInfo(3, 2));
                break;
            // Codes 3 and 4 both post RangeInfo with first value 1 but different second values, 40
            // and 12.
            case 3:
                hideMenu(false);
                EventBus.getDefault().post(new RangeInfo(1, 40));
                break;
            case 4:
                hideMenu(false);
                EventBus.getDefault().post(new RangeInfo(1, 12));
                break;
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
                hideMenu(true);
                // The second value comes from mapItemCode with the item's app id; e.g. code 19
                // from app id 2 posts RangeInfo(13, 5), and from any other id RangeInfo(13, 6).
                EventBus.getDefault().post(new RangeInfo(13, mapItemCode(exerciseItem.getAppId(), exerciseItem.getCode())));
                break;
            case 15:
                hideMenu(true);
                EventBus.getDefault().post(new RangeInfo(37));
                break;
            // Sharing starts before the menu closes, and the support case below leaves the menu
            // open.
            case 53:
                AppUtils.shareApp(getContext());
                hideMenu(true);
                break;
            case 54:
                AppUtils.openSupport(getContext());
                break;
            case 36:
                hideMenu(false);
                EventBus.getDefault().post(new RangeInfo(19));
                break;
            case 43:
            {
                // The night-mode choice is saved and applied, then the activity is recreated 500
                // ms later so the new appearance takes effect.
                AppPreferences.setAppearanceState(getContext(), AppCompatDelegate.MODE_NIGHT_YES);
                AppUtils.applyAppearance(getContext());
                hideMenu(false);

                // A final local is needed for the Runnable, and it still holds the same
                // WeakReference after onDestroy sets the field to null.
                final WeakReference<Context> menuActivityRef = activityRef;
                Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        // instanceof is also false for null, so a collected activity or a host of
                        // another type skips recreate.
                        if (menuActivityRef != null && menuActivityRef.get() instanceof BaseAuthActivity)
                            ((BaseAuthActivity) menuActivityRef.get()).recreate();
                    }
                }, 500);
                break;
            }
            case 52:
                hideMenu(true);
                EventBus.getDefault().post(new RangeInfo(18));
                break;
            case 45:
                hideMenu(false);
                // The new fragment is added 200 ms after the menu removal has been committed.
                Handler goalSettingsHandler = new Handler();
                goalSettingsHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // getContext() is null once the fragment is detached. The cast assumes
                            // a MainActivity host, and any exception is swallowed, so the screen
                            // then simply does not open.
                            if (getContext() != null)
                            {
                                Fragment newFragment = new GoalSettingsFragment();
                                Bundle bundle = new Bundle();
                                // openFrom 4 is handed to the target through its arguments, as for
                                // the mode picker below.
                                bundle.putInt("openFrom", 4);
                                newFragment.setArguments(bundle);

                                FragmentTransaction transaction = ((MainActivity) getContext()).getSupportFragmentManager().beginTransaction();

                                //animation
                                transaction.setCustomAnimations(AnimRes.goalEnter, AnimRes.goalExit);

                                // add rather than replace keeps the fragment underneath alive; the
                                // tag lets the host find this fragment later.
                                transaction.add(ViewIds.fragmentContainer, newFragment, "DailyGoal").commit();
                            }
                        }
                        catch (Exception ignored)
                        {

                        }
                    }
                }, 200L);


                break;
            case 51:
                hideMenu(false);
                Handler modePickerHandler = new Handler();
                modePickerHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            if (getContext() != null)
                            {
                                Fragment newFragment = new ModePickerFragment();
                                Bundle bundle = new Bundle();
                                bundle.putInt("openFrom", 4);
                                newFragment.setArguments(bundle);

                                FragmentTransaction transaction = ((MainActivity) getContext()).getSupportFragmentManager().beginTransaction();

                                //animation
                                transaction.setCustomAnimations(AppUtils.isRtl(getContext()) ? AnimRes.slideEnterRtl : AnimRes.slideEnter, AppUtils.isRtl(getContext()) ? AnimRes.slideExitRtl : AnimRes.slideExit);


                                transaction.add(ViewIds.fragmentContainer, newFragment, "PlayBackSpeed").commit();
                            }
                        }
                        catch (Exception ignored)
                        {

                        }
                    }
                }, 200L);
                break;
            case 24:
                hideMenu(false);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            if (getContext() != null)
                            {
                                // 1) Створюємо фрагмент
                                Fragment progressFragment = new ProgressGoalFragment();

                                // 2) Готуємо аргументи
                                Bundle args = new Bundle();
                                // exerciseItem is the method parameter captured by the Runnable,
                                // read 200 ms later.
                                args.putInt("AppID", exerciseItem.getAppId());
                                int subtopicID = 0;
                                // A null or empty subtopic id becomes 0, and "12" becomes 12; a
                                // non-numeric id makes parseInt throw, which the catch swallows,
                                // so the fragment is not shown.
                                if (exerciseItem.getSubtopicId() != null && !exerciseItem.getSubtopicId().isEmpty())
                                    subtopicID = Integer.parseInt(exerciseItem.getSubtopicId());
                                args.putInt("subtopicID", subtopicID);
                                args.putBoolean("openFromReview", false);
                                progressFragment.setArguments(args);

                                // 3) Транзакція
                                FragmentTransaction tx
                                        = ((MainActivity) getContext())
                                        .getSupportFragmentManager().beginTransaction();

                                // 4) Анімації
                                tx.setCustomAnimations(
                                        AppUtils.isRtl(getContext())
                                                ? AnimRes.slideEnterRtl : AnimRes.slideEnter,
                                        AppUtils.isRtl(getContext())
                                                ? AnimRes.slideExitRtl : AnimRes.slideExit
                                );

                                // 5) Додаємо і комітимо
                                tx.add(
                                        ViewIds.fragmentContainer,
                                        progressFragment,
                                        "ItemsPerReview"
                                ).commit();
                            }
                        }
                        catch (Exception ignored)
                        {
                        }
                    }
                }, 200L);
                break;
        }
    }

    /**
     * While the item animator is running, draws a transparent drawable over the gap that moving
     * rows open up. The gap lies between the edges of rows that are shifted by translationY.
     */
    public final void addSeparatorDecoration(RecyclerView rv)
    {
        rv.addItemDecoration(new RecyclerView.ItemDecoration()
        {
            public Drawable mDivider;
            public boolean mInit;

            // Called lazily on the first onDraw, so the drawable exists before any bounds are set.
            public final void ensureDrawable()
            {
                // Transparent divider
                mDivider = new ColorDrawable(Color.TRANSPARENT);
                mInit = true;
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
            {
                if (!mInit)
                {
                    ensureDrawable();
                }

                // Drawing happens only during item animations; at rest nothing is drawn here.
                if (parent.getLayoutManager() != null && parent.getItemAnimator() != null
                        && parent.getItemAnimator().isRunning())
                {
                    int left = 0;
                    int right = parent.getWidth();

                    int childCount = parent.getLayoutManager().getChildCount();
                    View topSibling = null;
                    View bottomSibling = null;
                    for (int i = 0; i < childCount; i++)
                    {

                        View child = parent.getLayoutManager().getChildAt(i);
                        if (child != null)
                        {
                            // Later children overwrite topSibling, so it ends as the last row
                            // shifted up, while bottomSibling keeps the first row shifted down.
                            if (child.getTranslationY() < 0) topSibling = child;
                            else if (child.getTranslationY() > 0)
                            {
                                if (bottomSibling == null) bottomSibling = child;
                            }
                        }
                    }

                    int top;
                    int bottom;
                    // With no shifted rows, the bounds collapse to zero height.
                    if (topSibling == null && bottomSibling == null)
                    {
                        top = 0;
                        bottom = 0;
                    }
                    else if (topSibling == null)
                    {
                        // Only a row below is moving: the span runs from its layout top to its
                        // shifted top, e.g. top 300 with translationY 40 gives 300 to 340.
                        top = bottomSibling.getTop();
                        bottom = bottomSibling.getTop() + (int) bottomSibling.getTranslationY();
                    }
                    else if (bottomSibling == null)
                    {
                        // Only a row above is moving: translationY is negative, e.g. bottom 200
                        // with translationY -50 gives 150 to 200.
                        top = topSibling.getBottom() + (int) topSibling.getTranslationY();
                        bottom = topSibling.getBottom();
                    }
                    else
                    {
                        // Both rows are moving, so the span runs from the shifted bottom of the
                        // upper row to the shifted top of the lower row.
                        top = topSibling.getBottom() + (int) topSibling.getTranslationY();
                        bottom = bottomSibling.getTop() + (int) bottomSibling.getTranslationY();
                    }
                    // The divider always spans the full width of the list, from 0 to its width.
                    mDivider.setBounds(left, top, right, bottom);
                    mDivider.draw(c);
                }
                super.onDraw(c, parent, state);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(ResourceIdsMain.notificationsLayout, container, false);

        // Layout direction follows the app's language setting rather than the system locale, so
        // RTL is set explicitly either way.
        if (AppUtils.isRtlLanguage(getActivity(), AppUtils.getLanguageId(getActivity())))
            v.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        else
            v.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        if (getActivity() != null)
            activityRef = new WeakReference(getActivity());
        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Codes 7, 8 and 9 send the user to an external page or share, so on return a LayoutDialog
        // is shown.
        boolean showUpdateColor = pendingOption == 7 || pendingOption == 8 ||
                pendingOption == 9;

        // The code is reset before the check is used, so the dialog shows once per action and not
        // on every later resume.
        pendingOption = -1;

        if (showUpdateColor && activityRef != null)
        {
            LayoutDialog ld = new LayoutDialog(getActivity());
            ld.show();
        }

        if (getView() != null)
        {
            // The view must be focusable in touch mode and hold focus, or the key listener below
            // never receives the back key.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // Only the ACTION_UP of back closes the menu and is consumed; the matching
                    // ACTION_DOWN and every other key return false and pass on.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
                        hideMenu(true);
                    else
                        return false;
                    return true;
                }
            });
        }
    }

    @Override
    public void onDestroy()
    {
        // The held Uri is deleted while getActivity() can still supply a resolver, and the
        // references are dropped so late callbacks see null.
        replacePendingUri(null);
        activityRef = null;

        recyclerView = null;
        adapter = null;

        // RangeInfo(25) is posted before super.onDestroy, so subscribers learn the menu is
        // closing.
        EventBus.getDefault().post(new RangeInfo(25));

        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // initViews relies on activityRef, which onCreateView set just before this call.
        initViews(view);
    }
}
