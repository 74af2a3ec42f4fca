/*
 * Shows the available native languages, lets the user pick one, and switches the app to it, either
 * at once or after starting a download of its language data. onViewCreated loads the rows through
 * loadLanguageItems, scrolls to the active row and attaches a click handler that asks for
 * confirmation. If both databases for the chosen language are already on the device, the change is
 * applied directly. Otherwise the handler shows a no-connection message, or registers download
 * callbacks and starts the download. Both switching paths store the new language, rebuild
 * languageItems in place and recreate the activity after 250 ms. The languageChanged flag survives
 * recreation through the saved state, and onDestroyView uses it to refresh language-dependent
 * data.
 */
package app.screens;

import achievements.CategoryRepository;
import achievements.ScreenTracker;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters4.ItemAdapter;
import app.database.CoursesDatabase;
import app.dialog.MessageDialog2;
import app.dialog.ConfirmDialog;
import app.endgame.InAppNotifier;
import app.games.model.RangeInfo;
import app.notifications.AlarmScheduler;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.FileDownloaderUtil;
import model3.LessonItem;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class LanguageSelectFragment extends MoreBaseFragment {
    /**
     * The adapter holds this same list, so every reload clears it and refills it in place instead
     * of assigning a new list; a new list would leave the adapter showing stale rows.
     */
    public ArrayList languageItems;
    /**
     * The three pending flags are set by the download callbacks according to file type (2 words, 3
     * phrases, 1 alphabet), and are cleared again in the same block that acts on them.
     */
    public boolean wordsChangePending = false;
    public boolean phrasesChangePending = false;
    public boolean alphabetChangePending = false;
    /**
     * The id of the currently active language, taken from the active row's getScore() value. The
     * click handler compares it with the clicked position to ignore taps on the language already
     * in use. It stays 0 if no row is active.
     */
    public int selectedLanguage = 0;
    /**
     * The language that was active when the screen was first opened. It is stored in the saved
     * state so that recreating the activity after a switch does not overwrite it with the new
     * language.
     */
    public int languageOnEnter = 0;
    /**
     * When set, onDestroyView reloads counts, notifications and tutorials for the new language.
     */
    public boolean languageChanged = false;

    /**
     * Builds one LessonItem per language, using the current app language for the display title.
     * Each row also carries the language's name in its own language, a flag drawable and whether
     * it is the active one. The list is empty when the query returns no cursor or no rows.
     */
    public ArrayList loadLanguageItems(Context context) {
        int selectedLanguage = AppUtils.getLanguageId(context);
        ArrayList languageItems = new ArrayList<>();
        // Column 0 is the language id. Column 1 is its title translated into the selected language
        // (alias x). Column 2 comes from the subquery and is the language's title in itself, for
        // example a language's native name. The AppID and DescriptorID filters are fixed, and rows
        // are ordered by ParamID1.
        Cursor cursor = CoursesDatabase.getInstance(context).rawQuery("" +
                "Select LanguageID, x.LanguageTitle, " +
                "(Select LanguageTitle from LanguageTranslations where LanguageIDFrom = LanguageDescriptors.LanguageID and LanguageIDTo = LanguageDescriptors.LanguageID) as original " +
                "from LanguageDescriptors, LanguageTranslations as x " +
                "where  AppID = 4 and DescriptorID = 2 and x.LanguageIDFrom == LanguageID and x.LanguageIdTo = " + selectedLanguage + " order by ParamID1");

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Flag drawables are looked up by name: language id 5 resolves to the drawable
                    // "flag_5".
                    String imgResourceName = "flag_" + cursor.getInt(0);
                    // getIdentifier returns 0 when no drawable has that name, so a language
                    // without a flag gets resource id 0.
                    int resID = context.getResources().getIdentifier(imgResourceName, "drawable", context.getPackageName());
                    boolean isSelected = cursor.getInt(0) == selectedLanguage;
                    // The language id is passed as the value that onViewCreated later reads back
                    // through getScore(). isSelected marks the row that isActive() reports.
                    languageItems.add(new LessonItem(8, 8, cursor.getString(1), cursor.getString(2), resID, cursor.getInt(0), isSelected));
                    cursor.moveToNext();
                }
            }
            // The cursor is closed even when it has no rows.
            cursor.close();
        }

        return languageItems;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentLanguageSelect, parent, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The refresh runs only if a switch actually happened, so leaving the screen without
        // changing the language triggers no reload or network fetches.
        if (languageChanged) {
            AppUtils.saveItemCounts(getContext());
            // The RangeInfo(8) event tells subscribers to refresh after the language change.
            EventBus.getDefault().post(new RangeInfo(8));
            new StringBuilder().append(languageOnEnter).append(" ").append(AppUtils.getLanguageId(getContext())).append(" ")
                    .append(AppUtils.isRtlLanguage(getContext(), languageOnEnter)).append(" ")
                    .append(AppUtils.isRtlLanguage(getContext(), AppUtils.getLanguageId(getContext())));
            // Push schedules, tutorials and remote notifications are fetched again so that they
            // match the new language.
            new AlarmScheduler().scheduleRemotePush(getContext());
            new CategoryRepository().fetchTutorials(getContext());
            new InAppNotifier().fetchRemoteNotifications(getContext());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The root view has to be focusable and hold focus, or the key listener never receives the
        // back key.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // The back key is acted on only on ACTION_UP. Returning true consumes it so
                    // the default back handling does not also run.
                    if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_BACK)) {
                        handleAction(8);
                        return true;
                    }
                    return false;
                }

            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Written here so that the activity recreation triggered after a switch keeps both values.
        bundle.putBoolean("languageChanged", languageChanged);
        bundle.putInt("onEnterLanguage", languageOnEnter);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        rootView = root;
        if (getContext() != null) {
            // After a recreation, the saved entry language and change flag are restored. On a
            // fresh open, the current language becomes the entry language.
            if (savedInstanceState != null) {
                languageChanged = savedInstanceState.getBoolean("languageChanged");
                languageOnEnter = savedInstanceState.getInt("onEnterLanguage");
            } else {
                languageOnEnter = AppUtils.getLanguageId(getContext());
            }
            setupHeader(8);

            languageItems = loadLanguageItems(getContext());

            RecyclerView recyclerView = root.findViewById(ViewIds.languageList);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

            ItemAdapter adapter = new ItemAdapter(getContext(), languageItems, 8);
            recyclerView.setAdapter(adapter);

            // The first active row gives both the scroll target and selectedLanguage.
            for (int i = 0; i < languageItems.size(); i++) {
                if (((LessonItem) languageItems.get(i)).isActive()) {
                    recyclerView.scrollToPosition(i);
                    selectedLanguage = ((LessonItem) languageItems.get(i)).getScore();
                    break;
                }
            }

            adapter.setListener(new ItemAdapter.ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // The fragment may already be detached when the click arrives, and the dialogs
                    // and preferences below need a context.
                    if (getContext() == null) {
                        return;
                    }
                    // A click on the language already in use does nothing. The position value is
                    // used as a language id both here and in the dialog text.
                    if (selectedLanguage != position) {
                        final ConfirmDialog messageDialog = new ConfirmDialog(getContext());
                        messageDialog.showSimple(getResources().getString(ResourceIds2.changeLanguageTitle),
                                getResources().getString(ResourceIds2.changeLanguageMessage, AppUtils.getLanguageTitle(getContext(), position)),
                                getResources().getString(ResourceIds2.confirmButton),
                                getResources().getString(ResourceIds2.cancelButton), true);

                        messageDialog.setChoiceListeners(new ConfirmDialog.ChoiceListener() {
                            @Override
                            public boolean onPositive() {
                                if (getContext() == null) {
                                    return false;
                                }

                                // hasAccess is passed on to the shared downloader instance.
                                FileDownloaderUtil fileDownloaderUtil = FileDownloaderUtil.getInstance(getContext(), hasAccess);
                                // When both databases for the language are present, no download is
                                // needed and the switch is applied at once.
                                if (fileDownloaderUtil.isBothDbDownloaded(position)) {
                                    AppPreferences.setNativeLanguageCode(getContext(), position);
                                    // The list is reloaded because loadLanguageItems reads the new
                                    // native language for both the titles and the active flag.
                                    languageItems.clear();
                                    languageItems.addAll(loadLanguageItems(getContext()));
                                    adapter.notifyDataSetChanged();
                                    for (int i = 0; i < languageItems.size(); i++) {
                                        if (((LessonItem) languageItems.get(i)).isActive()) {
                                            recyclerView.scrollToPosition(i);
                                            break;
                                        }
                                    }
                                    // The language-dependent data is refreshed before the flags
                                    // are reset and the header is rebuilt for the new language.
                                    AppUtils.refreshLanguageData(getContext());
                                    languageChanged = true;
                                    wordsChangePending = false;
                                    phrasesChangePending = false;
                                    alphabetChangePending = false;
                                    selectedLanguage = position;
                                    setupHeader(8);
                                    // The activity is recreated 250 ms later so that the whole UI
                                    // reloads in the new language. The context is checked again
                                    // because the fragment may be detached by then.
                                    new Handler().postDelayed(() -> {
                                        if (getContext() != null) {
                                            ((BaseAuthActivity) getContext()).recreate();
                                        }
                                    }, 250);
                                } else {
                                    // Without a connection the databases cannot be fetched
                                    if (AppUtils.getNetworkState(getContext()) == 0) {
                                        // When this dialog closes, the list is scrolled back to
                                        // the active row. Nothing changed, so that row is still
                                        // the previous language.
                                        MessageDialog2 messageDialog2 = new MessageDialog2();
                                        messageDialog2.setOnCancelListener(new MessageDialog2.MessageDialogListener() {
                                            @Override
                                            public void onClose() {
                                                for (int i = 0; i < languageItems.size(); i++) {
                                                    if (((LessonItem) languageItems.get(i)).isActive()) {
                                                        recyclerView.scrollToPosition(i);
                                                        break;
                                                    }
                                                }
                                            }
                                        });
                                        messageDialog2.showMessage(getContext(), getResources().getString(ResourceIds2.noConnectionTitle), getResources().getString(ResourceIds2.noConnectionMessage));
                                    } else {
                                        // The listener has to be registered before
                                        // startLanguageDownload runs below so that the callbacks
                                        // for this download reach it.
                                        fileDownloaderUtil.setDownloadListener(new FileDownloaderUtil.DownloadPolicy() {
                                            @Override
                                            public boolean shouldDownload(int fileType, int langId) {
                                                // This hops to the UI thread because the block
                                                // touches the adapter and the RecyclerView. Without
                                                // a context nothing is posted, and the method
                                                // returns false either way.
                                                if (getContext() != null) {
                                                    ((MainActivity) getContext()).runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // A file type other than 1, 2 or 3 sets no flag, so
                                                            // the block below is skipped.
                                                            if (fileType == 2) {
                                                                wordsChangePending = true;
                                                            }
                                                            if (fileType == 3) {
                                                                phrasesChangePending = true;
                                                            }
                                                            if (fileType == 1) {
                                                                alphabetChangePending = true;
                                                            }
                                                            if (wordsChangePending || phrasesChangePending || alphabetChangePending) {
                                                                languageChanged = true;
                                                                // This path applies langId from the callback, not
                                                                // the position that was clicked.
                                                                AppPreferences.setNativeLanguageCode(getContext(), langId);
                                                                languageItems.clear();
                                                                languageItems.addAll(loadLanguageItems(getContext()));
                                                                adapter.notifyDataSetChanged();
                                                                for (int i = 0; i < languageItems.size(); i++) {
                                                                    if (((LessonItem) languageItems.get(i)).isActive()) {
                                                                        recyclerView.scrollToPosition(i);
                                                                        break;
                                                                    }
                                                                }
                                                                // The flags are cleared after use, so each later
                                                                // callback is judged only by its own file type.
                                                                wordsChangePending = false;
                                                                phrasesChangePending = false;
                                                                alphabetChangePending = false;
                                                                // Like the direct path, this checks for a null context
                                                                // inside the delayed task.
                                                                new Handler().postDelayed(() -> {
                                                                    if (getContext() != null) {
                                                                        ((BaseAuthActivity) getContext()).recreate();
                                                                    }
                                                                }, 250);
                                                            }
                                                        }
                                                    });
                                                }
                                                return false;
                                            }

                                            @Override
                                            public boolean shouldSkip(int fileType, int langId) {
                                                if (fileType == 2) {
                                                    wordsChangePending = true;
                                                }
                                                if (fileType == 3) {
                                                    phrasesChangePending = true;
                                                }
                                                if (fileType == 1) {
                                                    alphabetChangePending = true;
                                                }
                                                if (wordsChangePending || phrasesChangePending || alphabetChangePending) {
                                                    languageChanged = true;
                                                    wordsChangePending = false;
                                                    phrasesChangePending = false;
                                                    alphabetChangePending = false;
                                                    selectedLanguage = langId;
                                                    setupHeader(8);
                                                }
                                                return false;
                                            }
                                        });

                                        // The new language is saved before the download starts, so
                                        // the list and header already show it as active while the
                                        // files arrive.
                                        if (selectedLanguage != position) {
                                            AppPreferences.setNativeLanguageCode(getContext(), position);
                                            languageItems.clear();
                                            languageItems.addAll(loadLanguageItems(getContext()));
                                            adapter.notifyDataSetChanged();
                                            for (int i = 0; i < languageItems.size(); i++) {
                                                if (((LessonItem) languageItems.get(i)).isActive()) {
                                                    recyclerView.scrollToPosition(i);
                                                    break;
                                                }
                                            }
                                            AppUtils.refreshLanguageData(getContext());
                                            setupHeader(8);
                                            // The download begins only after the preference and
                                            // list are updated. languageChanged makes
                                            // onDestroyView refresh the data afterwards.
                                            fileDownloaderUtil.startLanguageDownload(position);
                                            languageChanged = true;
                                            selectedLanguage = position;
                                            new Handler().postDelayed(() -> {
                                                if (getContext() != null) {
                                                    ((BaseAuthActivity) getContext()).recreate();
                                                }
                                            }, 250);
                                        }
                                    }
                                }
                                return false;
                            }

                            @Override
                            public boolean onNegative() {
                                return false;
                            }
                        });
                    }
                }
            });
        }
        // The screen view is logged even when there is no context and the list was not built.
        new ScreenTracker().logScreenView(getActivity(), "screen_more_select_native");
    }
}
