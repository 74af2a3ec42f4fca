/*
 * Keeps the user's favorite lists in step between a local favorites database and Cloud Firestore,
 * and imports a shared favorite whose id is saved in preferences. doInBackground either goes to
 * the import path (startDownload) when sign-in, user, subscription or the
 * AppUtils.disableHandsFreePlayNext check fails, or uploads favorites one at a time through
 * chained Firestore callbacks: uploadFavorite, uploadItems, onProgressUploaded, uploadFavoriteAt,
 * ending in uploadLastChange. That last step pulls back remote favorites changed since the stored
 * time and hands each to downloadFavoriteList and downloadProgress. The downloading flag blocks a
 * second import and is cleared by dialogs and the listener classes through the static helpers.
 * uploading is the value given to the ResultListener when onPostExecute runs.
 */
package app.course;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.auth.FirebaseUser;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import app.dialog.LoadingDialog2;
import app.dialog.MessageDialog2;
import app.dialog.ConfirmDialog;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import app.progress.CourseRepository;
import app.progress.SubscriptionManager;

import app.resources.ResourceIds;
import app.resources.ResourceIds2;

import org.greenrobot.eventbus.EventBus;

import app.database.FavoritesDatabase;

import game.model.Phrase;
import game.model.Score;
import game.model.Stage;
import game.model.Tile;

import app.games.model.RangeInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import com.google.firebase.Timestamp;

import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;

/**
 * Takes optional favorite keys as parameters; only the first one is read.
 */
public class SyncTask extends AsyncTask<String, Void, Void>
{
    /**
     * Held weakly, yet the dialog and thread helpers cast it to BaseAuthActivity, so the task must
     * be built with such an activity.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Created for the language stored at construction; copyCourse and the whole upload and
     * download chain use this instance.
     */
    private final CourseItemRepository progressStore;
    /**
     * Fixed at construction, so a language chosen later is seen only by a newly constructed task.
     */
    private final int languageId;

    /**
     * True while an import begun by startDownload is open; further startDownload calls return at
     * once. Cleared on early exits, by the dialog listeners, by cancelling a message dialog, or by
     * onCopyFinished.
     */
    private boolean downloading;
    /**
     * Reported to the ResultListener. It becomes true only when downloadFavoriteList fetches a
     * shared favorite document; the failure listeners of the sync chain set it false.
     */
    private boolean uploading;
    /**
     * Created lazily by getCallback when a listener is set; stays null otherwise.
     */
    private CallbackHolder callback;

    public SyncTask(Context context)
    {
        contextRef = new WeakReference<>(context);
        languageId = AppUtils.getStoredLanguageId(context);
        progressStore = new CourseItemRepository(context, languageId);
    }

    /**
     * These static package-level helpers let the dialog listener classes reach this task's private
     * context, downloading flag and copyCourse.
     */
    static WeakReference<Context> getContextRef(SyncTask task)
    {
        return task.contextRef;
    }

    static void setDownloading(SyncTask task, boolean downloading)
    {
        task.downloading = downloading;
    }

    static void startCopyTask(SyncTask task, final LoadingDialog2 loadingDialog, final String courseId, final int languageId, final String favoriteId)
    {
        task.copyCourse(loadingDialog, courseId, languageId, favoriteId);
    }

    /**
     * An AsyncTask runs only once per instance, so each sync needs a new SyncTask. executeSync
     * uploads every favorite; executeFor uploads only the one whose key it gets.
     */
    public void executeSync()
    {
        execute();
    }

    public void executeFor(String favoriteId)
    {
        execute(favoriteId);
    }

    @Override
    protected Void doInBackground(String... favoriteIds)
    {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        // Any failure here skips uploading and goes to the import path: not signed in, no Firebase
        // user, no active subscription for this task's language, or
        // AppUtils.disableHandsFreePlayNext returning 0. This runs on the background thread, which
        // is why startDownload posts its dialogs with runOnUiThread.
        if(!((BaseAuthActivity) contextRef.get()).isUserSignedIn() ||
                (user == null || !SubscriptionManager.getInstance(contextRef.get()).hasActiveSubscription(languageId) || !(AppUtils.disableHandsFreePlayNext(contextRef.get()) != 0)))
        {
            uploading = false;
            startDownload();
        }
        else
        {
            // With no key, favorites upload from index 0; an empty list goes straight to pulling
            // remote changes, with no favorite id.
            if(favoriteIds.length == 0)
            {
                ArrayList<Phrase> favorites = AppUtils.getFavorites(contextRef.get());
                if(!favorites.isEmpty())
                {
                    uploadFavorite(languageId, favorites, 0);
                }
                else
                {
                    uploadLastChange(languageId, null);
                }
            }
            else
            {
                // A favorite whose text is null ends the run without any Firestore call.
                Phrase phrase = AppUtils.loadFavorite(contextRef.get(), favoriteIds[0]);

                if(phrase.getText() != null)
                {
                    ArrayList<Phrase> selection = new ArrayList<>();
                    selection.add(phrase);
                    uploadFavorite(languageId, selection, 0);
                }
                else
                {
                    uploading = false;
                }
            }
        }

        // The Firestore work started above finishes asynchronously, so onPostExecute reports
        // uploading as it stands now, and the listeners may change it later.
        return null;
    }



    @Override
    protected void onPostExecute(Void aVoid)
    {
        // Runs on the UI thread after doInBackground, which always returns null.
        notifyCallback(aVoid);
    }


    /**
     * Does nothing when no listener was set.
     */
    public void notifyCallback(Void aVoid)
    {
        if(callback != null && callback.listener != null)
        {
            callback.listener.onResult(uploading);
        }
    }

    /**
     * Replaces any earlier listener on the shared holder; only one is kept.
     */
    public void setCallback(final ResultListener listener)
    {
        getCallback().listener = listener;
    }

    public interface ResultListener
    {
        void onResult(boolean uploading);
    }



    /**
     * Advances the upload chain once favorite index is done. The last index hands over to
     * uploadLastChange with that favorite's text; any other moves to index + 1. With three
     * favorites, index 0 leads to 1, 1 to 2, and 2 ends the uploads.
     */
    private void uploadFavoriteAt(final int languageId, final ArrayList<Phrase> favoriteItems, final int index)
    {
        if(index == favoriteItems.size() - 1)
        {
            uploadLastChange(languageId, favoriteItems.get(index).getText());
        }
        else
        {
            uploadFavorite(languageId, favoriteItems, index + 1);
        }
    }

    /**
     * First step for one favorite. It writes the favorite's metadata document under the user. For
     * a non-empty payload on a favorite whose type is not 3, it then writes the shared document.
     * After that it calls uploadItems. A failed write sets uploading false and stops the chain, so
     * later favorites are not sent in that run.
     */
    private void uploadFavorite(final int languageId, final ArrayList<Phrase> favoriteItems, final int position)
    {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if(user == null)
        {
            uploading = false;
            return;
        }

        final Phrase phrase = favoriteItems.get(position);
        // The text is the local key, also used as the table name in collectProgress; stripping the
        // prefix gives the Firestore document id.
        final String favoriteId = AppUtils.stripFPrefix(phrase.getText());

        // The same pending list feeds this shared payload and, through uploadItems, the progress
        // query.
        final ArrayList<Tile> items = progressStore.loadPendingItems(contextRef.get(), phrase.getText(), languageId);
        final Map<String, Object> itemsToUpload = buildUploadMap(items);

        // Games are added only when marked changed and non-empty, so a payload can hold games and
        // no groups.
        if(AppPreferences.isFavoriteGamesChanged(contextRef.get(), phrase.getText()))
        {
            List<Integer> games = AppPreferences.getFavoriteGames(contextRef.get(), phrase.getText());
            if(!games.isEmpty())
            {
                itemsToUpload.put("games", games);
            }
        }

        final FirebaseFirestore db = FirebaseFirestore.getInstance();
        Map<String, Object> params = new HashMap<>();
        // This server timestamp is what uploadLastChange later compares with the stored
        // last-change time.
        params.put("last_change", FieldValue.serverTimestamp());
        params.put("order", phrase.getCount());
        params.put("language_id", languageId);
        params.put("type", phrase.getPosition());

        db.collection("app").document("c_v1").collection("u").document(AppUtils.getFirebaseUid(contextRef.get(), user))
                .collection("f").document(favoriteId)
                .set(params, SetOptions.merge())
                .addOnSuccessListener(unused -> {
                    // An empty payload or type 3 skips the shared document and goes straight to
                    // progress.
                    if(!itemsToUpload.isEmpty() && phrase.getPosition() != 3)
                    {
                        // These fields are added after the emptiness check, so on their own they
                        // never cause a shared write.
                        itemsToUpload.put("uid", AppUtils.getFirebaseUid(contextRef.get(), user));
                        itemsToUpload.put("language_id", languageId);
                        itemsToUpload.put("last_change", FieldValue.serverTimestamp());
                        db.collection("app").document("c_v1").collection("f").document(favoriteId)
                                .set(itemsToUpload, SetOptions.merge())
                                .addOnCompleteListener(task -> {
                                    if(task.isSuccessful())
                                    {
                                        uploadItems(languageId, favoriteItems, position, items);
                                    }
                                    else
                                    {
                                        uploading = false;
                                    }
                                })
                                .addOnFailureListener(e -> {
                                    uploading = false;
                                });
                    }
                    else
                    {
                        uploadItems(languageId, favoriteItems, position, items);
                    }
                })
                .addOnFailureListener(e -> {
                    uploading = false;
                });


    }

    /**
     * Second step: sends answered progress for the favorite's pending items. With nothing to send
     * it advances at once; otherwise it reads the user's progress document, and onProgressUploaded
     * merges the payload into it.
     */
    private void uploadItems(final int languageId, final ArrayList<Phrase> phrases, final int position, final ArrayList<Tile> tiles)
    {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if(user == null)
        {
            uploading = false;
            return;
        }

        // The full text names the local table; the stripped id names the remote progress document.
        final String favoriteId = phrases.get(position).getText();
        final String id = AppUtils.stripFPrefix(favoriteId);
        final Map<String, Object> progress = collectProgress(contextRef.get(), favoriteId, tiles);

        if(progress.isEmpty())
        {
            uploadFavoriteAt(languageId, phrases, position);
            return;
        }

        // Clears the deleted mark that markFavoriteDeleted sets on this document.
        progress.put("deleted", false);

        FirebaseFirestore.getInstance()
                .collection("app")
                .document("c_v1")
                .collection("u").document(AppUtils.getFirebaseUid(contextRef.get(), user))
                .collection("p").document(id)
                .get()
                .addOnCompleteListener(task -> onProgressUploaded(progress, languageId, phrases, position, task))
                .addOnFailureListener(e -> onUploadItemFailure(e));
    }

    /**
     * Ends the uploads and starts the pull. It queries the user's favorite documents for this
     * language whose last_change is after the stored time. favoriteID is the last uploaded
     * favorite's text, or null when none was sent, and is passed on only as a fallback table name.
     */
    private void uploadLastChange(final int languageId, final String favoriteID)
    {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if(!(AppUtils.disableHandsFreePlayNext(contextRef.get()) != 0) || user == null)
        {
            uploading = false;
            return;
        }

        FirebaseFirestore.getInstance()
                .collection("app")
                .document("c_v1")
                .collection("u")
                .document(AppUtils.getFirebaseUid(contextRef.get(), user))
                .collection("f")
                .whereGreaterThan("last_change", new Timestamp(new Date(AppPreferences.getFavoritesLastChanges(contextRef.get(), languageId))))
                .whereEqualTo("language_id", languageId)
                .get()
                .addOnSuccessListener(documentSnapshot -> {
                    // Checked again inside the callback, which runs only after the query
                    // completes.
                    if(!(AppUtils.disableHandsFreePlayNext(contextRef.get()) != 0))
                    {
                        uploading = false;
                        return;
                    }

                    // First sync for this language with nothing remote and no local default:
                    // createFavoriteGroup(1) is called and favorites are marked synced, with no
                    // download.
                    if(AppPreferences.getFavoritesLastChanges(contextRef.get(), languageId) <= 0 && documentSnapshot.getDocuments().isEmpty() && !progressStore.hasDefaultFavorite(contextRef.get(), languageId))
                    {
                        progressStore.createFavoriteGroup(1);

                        AppPreferences.setFavoritesSync(contextRef.get(), true);
                        EventBus.getDefault().post(new Score(2));
                    }
                    else
                    {
                        // Each document starts its own download chain. Only the one at the last
                        // query position carries lastFavorite, which triggers the completion steps
                        // in downloadProgress. The chains run independently, so that one need not
                        // finish last. Favorites uploaded earlier in this run carry fresh server
                        // timestamps and can match here too.
                        for(int j = 0; j < documentSnapshot.getDocuments().size(); j++)
                        {
                            DocumentSnapshot document = documentSnapshot.getDocuments().get(j);

                            if(document != null && document.getData() != null)
                            {
                                downloadFavoriteList(languageId, favoriteID, document, j == documentSnapshot.getDocuments().size() - 1);
                            }
                        }
                    }
                })
                .addOnFailureListener(e -> {
                    uploading = false;
                });
    }


    /**
     * Imports the shared favorite whose id is saved in preferences, asking the user first. It
     * returns without touching downloading when an import is already open or no id is saved. Early
     * exits clear downloading and drop the saved id; where a dialog is shown, its buttons or
     * cancel clear downloading instead.
     */
    private void startDownload()
    {
        if(downloading)
        {
            return;
        }

        String courseId = AppPreferences.getSavedFavorite(contextRef.get());

        if(courseId == null)
        {
            return;
        }

        downloading = true;

        // Without a subscription the import waits on a dialog; downloading stays true until
        // ReplaceDialogListener clears it.
        if(!AppUtils.isSubscribed(contextRef.get()))
        {
            ((BaseAuthActivity)contextRef.get()).runOnUiThread(this::showNoNetworkDialog);
            return;
        }

        // The local group limit is checked before any network call, and a refusal ends the import
        // with a message.
        if(!progressStore.canAddGroup())
        {
            downloading = false;
            AppPreferences.removeSavedFavorite(contextRef.get());
            showMessage(contextRef.get().getResources().getString(ResourceIds2.favoriteSyncNotAllowed));

            return;
        }

        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        // Same gate as doInBackground, checked again because startDownload is also reached from
        // downloadProgress.
        if(!(AppUtils.disableHandsFreePlayNext(contextRef.get()) != 0) || user == null)
        {
            downloading = false;
            AppPreferences.removeSavedFavorite(contextRef.get());
            return;
        }

        // Reads the shared document that uploadFavorite writes under app/c_v1/f.
        FirebaseFirestore.getInstance()
                .collection("app")
                .document("c_v1")
                .collection("f")
                .document(courseId)
                .get()
                .addOnFailureListener(e -> {
                    downloading = false;
                    AppPreferences.removeSavedFavorite(contextRef.get());
                })
                .addOnSuccessListener(documentSnapshot -> {
                    // Rechecked after the read, since the callback runs later than the check
                    // above.
                    if(!(AppUtils.disableHandsFreePlayNext(contextRef.get()) != 0))
                    {
                        downloading = false;
                        AppPreferences.removeSavedFavorite(contextRef.get());
                        return;
                    }

                    if(documentSnapshot != null)
                    {
                        Map<String, Object> document = documentSnapshot.getData();

                        // No data means no shared document with this id exists.
                        if(document == null)
                        {
                            downloading = false;
                            AppPreferences.removeSavedFavorite(contextRef.get());
                            showMessage(contextRef.get().getResources().getString(ResourceIds2.favoriteNotFound));
                        }
                        else
                        {
                            // Only a key containing language_id can lead to a dialog.
                            for (String courseKey : document.keySet())
                            {
                                if(courseKey.contains("language_id"))
                                {
                                    // Shadows the task's languageId, so the favorite's own
                                    // language is checked and offered, which may differ from the
                                    // current one.
                                    int languageId = Integer.parseInt(String.valueOf(document.get(courseKey)));
                                    if(SubscriptionManager.getInstance(contextRef.get()).hasActiveSubscription(languageId))
                                    {
                                        // Already a favorite of this user: the saved id is
                                        // dropped, and when the root item loads, a message names
                                        // it and its language; cancelling that message clears
                                        // downloading.
                                        if(progressStore.isFavorite(AppUtils.getFirebaseUid(contextRef.get(), user), languageId, courseId))
                                        {
                                            AppPreferences.removeSavedFavorite(contextRef.get());
                                            Tile rootItem = progressStore.loadRootItem(languageId, courseId);
                                            if(rootItem != null)
                                            {
                                                showMessage(contextRef.get().getResources().getString(ResourceIds2.favoriteAlreadyAdded, rootItem.getLabel(), AppUtils.getLanguageTitleSafe(contextRef.get(), languageId)));
                                            }
                                            else
                                            {
                                                downloading = false;
                                                AppPreferences.removeSavedFavorite(contextRef.get());
                                            }
                                        }
                                        else
                                        {
                                            ((BaseAuthActivity)contextRef.get()).runOnUiThread(() -> showConfirmDialog(languageId, user, courseId));
                                        }
                                    }
                                    else
                                    {
                                        ((BaseAuthActivity)contextRef.get()).runOnUiThread(SyncTask.this::showErrorDialog);
                                    }
                                }
                                else
                                {
                                    downloading = false;
                                    AppPreferences.removeSavedFavorite(contextRef.get());
                                }
                            }
                        }
                    }
                    else
                    {
                        showMessage(contextRef.get().getResources().getString(ResourceIds2.favoriteNotFound));
                    }
                });
    }

    /**
     * Always posts to the UI thread, since some callers run on the background thread; cancelling
     * the message clears downloading.
     */
    private void showMessage(final String message)
    {
        ((BaseAuthActivity)contextRef.get()).runOnUiThread(() -> {
            MessageDialog2 messageDialog = new MessageDialog2();
            messageDialog.showMessage(contextRef.get(), contextRef.get().getString(ResourceIds2.favoriteDialogTitle), message);
            messageDialog.setOnCancelListener(this::resetDownloading);
        });
    }

    /**
     * Runs on the UI thread. The text depends on whether the favorite's language is already among
     * the user's courses, and CopyConfirmListener gets the same repository to switch courses.
     */
    private void showConfirmDialog(final int languageId, final FirebaseUser user, final String courseId)
    {
        CourseRepository repository = new CourseRepository(contextRef.get());
        String message = contextRef.get().getResources().getString(repository.getAllCourses().contains(languageId) ? ResourceIds2.copyFavoriteExistingCourse : ResourceIds2.copyFavoriteNewCourse, AppUtils.getLanguageTitleSafe(contextRef.get(), languageId));

        ConfirmDialog dialog = new ConfirmDialog(contextRef.get());
        dialog.showWithImage(contextRef.get().getString(ResourceIds2.favoriteDialogTitle), message, contextRef.get().getResources().getString(ResourceIds2.copyFavoritePositive), contextRef.get().getResources().getString(ResourceIds2.copyFavoriteNegative), true, ResourceIds.favoriteDialogImage);
        dialog.setChoiceListeners(new CopyConfirmListener(this, languageId, repository, user, courseId));
    }

    /**
     * Shown when the user has no active subscription for the favorite's language.
     */
    private void showErrorDialog()
    {
        ConfirmDialog dialog = new ConfirmDialog(contextRef.get());
        dialog.showSimple(contextRef.get().getResources().getString(ResourceIds2.favoriteDialogTitle), contextRef.get().getResources().getString(ResourceIds2.favoriteLanguageUnavailable), contextRef.get().getResources().getString(ResourceIds2.languageUnavailablePositive), contextRef.get().getResources().getString(ResourceIds2.languageUnavailableNegative), true);
        dialog.setChoiceListeners(new DownloadDialogListener(this));
    }

    /**
     * Shown when AppUtils.isSubscribed fails at the start of an import.
     */
    private void showNoNetworkDialog()
    {
        ConfirmDialog dialog = new ConfirmDialog(contextRef.get());
        dialog.showSimple(contextRef.get().getResources().getString(ResourceIds2.favoriteDialogTitle), contextRef.get().getResources().getString(ResourceIds2.favoriteSubscriptionRequired), contextRef.get().getResources().getString(ResourceIds2.subscriptionRequiredPositive), contextRef.get().getResources().getString(ResourceIds2.subscriptionRequiredNegative), true);
        dialog.setChoiceListeners(new ReplaceDialogListener(this));
    }

    /**
     * Result callback of the SyncTask started by copyCourse; closes the import begun by
     * startDownload and shows the outcome on the UI thread.
     */
    private void onCopyFinished(LoadingDialog2 loadingDialog, boolean uploading)
    {
        downloading = false;

        ((BaseAuthActivity)contextRef.get()).runOnUiThread(() -> showCopyDoneDialog(loadingDialog));
    }

    private void resetDownloading()
    {
        downloading = false;
    }

    /**
     * Posted when the copy-done message is cancelled.
     */
    private static void postRefreshEvent()
    {
        EventBus.getDefault().post(new RangeInfo(13, 14));
    }


    /**
     * Pulls one remote favorite. It stores its last_change as the time for languageID, reads the
     * shared document with the same id, registers the favorite locally, then continues in
     * downloadProgress. With no user or a zero AppUtils.disableHandsFreePlayNext it returns
     * quietly and leaves uploading as it was.
     */
    private void downloadFavoriteList(final int languageID, final String favoriteId, final DocumentSnapshot documentSnapshot, final boolean lastFavorite)
    {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if(user == null || !(AppUtils.disableHandsFreePlayNext(contextRef.get()) != 0))
        {
            return;
        }

        String tableName = documentSnapshot.getId();
        Map<String, Object> data = documentSnapshot.getData();

        if(data != null)
        {
            // order, type and language_id must be present and numeric; String.valueOf turns a
            // missing value into the text null, which parseInt rejects.
            int order = Integer.parseInt(String.valueOf(data.get("order")));
            int type = Integer.parseInt(String.valueOf(data.get("type")));
            Timestamp lastChanges = (Timestamp) data.get("last_change");

            int languageId = Integer.parseInt(String.valueOf(data.get("language_id")));

            if(lastChanges != null)
            {
                // Overwritten for each document, so the stored time ends as the last_change of the
                // document processed last.
                AppPreferences.setFavoritesLastChanges(contextRef.get(), languageID, lastChanges.toDate().getTime());
            }

            FirebaseFirestore.getInstance()
                    .collection("app")
                    .document("c_v1")
                    .collection("f")
                    .document(tableName)
                    .get()
                    .addOnFailureListener(e -> {
                        uploading = false;
                    })
                    .addOnSuccessListener(documentSnapshot2 -> {
                        // The one place uploading turns true, so a fetched shared document is what
                        // the ResultListener reports as true.
                        uploading = true;

                        if(documentSnapshot2 != null)
                        {
                            // The local table name comes from the document id via
                            // AppUtils.getFavoriteKey, and the table is created before rows are
                            // written.
                            String table = AppUtils.getFavoriteKey(contextRef.get(), tableName);

                            FavoritesDatabase.getInstance(contextRef.get()).createTableIfMissing(table);
                            progressStore.addFavorite(tableName, languageId, type, order);

                            // getData is null when no shared document exists; downloadProgress
                            // then skips item insertion.
                            downloadProgress(languageID, table, tableName, type, order, documentSnapshot2.getData(), lastFavorite);
                        }
                        else
                        {
                            downloadProgress(languageID, favoriteId, tableName, 0, 0, null, lastFavorite);
                        }
                    });
        }
    }

    /**
     * Reads the user's progress document for the favorite, rebuilds the local table from items
     * when there are any, then applies progress. The finally block makes progress and the
     * completion steps run even if replacing items throws; the exception still propagates
     * afterwards.
     */
    private void downloadProgress(final int languageID, final String tableName, final String favoriteID, final int type, final int order, final Map<String, Object> items, final boolean lastFavorite)
    {
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if(!(AppUtils.disableHandsFreePlayNext(contextRef.get()) != 0) || favoriteID == null || user == null)
        {
            return;
        }

        FirebaseFirestore.getInstance()
                .collection("app")
                .document("c_v1")
                .collection("u")
                .document(AppUtils.getFirebaseUid(contextRef.get(), user))
                .collection("p")
                .document(favoriteID)
                .get()
                .addOnFailureListener(e -> {
                    uploading = false;
                })
                .addOnSuccessListener(documentSnapshot -> {
                    try
                    {
                        if(items != null)
                        {
                            // Clears the table down to its root row first, so downloaded items
                            // replace local ones rather than adding to them.
                            markCourseRowsSynced(languageID, tableName);
                            insertItems(tableName, languageID, items, type, order);
                        }
                    }
                    finally
                    {
                        insertProgress(contextRef.get(), languageID, tableName, documentSnapshot.getData());

                        // Completion of the whole pull: favorites are marked synced, and
                        // startDownload gets a chance to import a saved favorite id. On tablet
                        // layouts only the largest type-1 favorite table is kept, and Score(2) is
                        // posted.
                        if(lastFavorite)
                        {
                            AppPreferences.setFavoritesSync(contextRef.get(), true);
                            startDownload();
                            if(AppUtils.isTabletLayout(contextRef.get()))
                            {
                                removeDuplicateTables();
                            }
                            EventBus.getDefault().post(new Score(2));
                        }
                    }
                });
    }


    /**
     * Rebuilds groups and items from the shared document's groups map for types 1 to 3; other
     * types are ignored. Groups are upserted one at a time, while items are gathered and saved as
     * one Stage batch at the end.
     */
    private void insertItems(String tableName, int languageID, Map<String, Object> items, int type, int favoriteOrder)
    {
        int groupContainerID, groupContainerParentID, groupOrder;
        int itemID, itemParentID, itemType, itemOrder;

        if(items != null && (type == 1 || type == 2 || type == 3))
        {
            ArrayList<Stage.Rules> rulesList = new ArrayList<>();

            for(String key : items.keySet())
            {
                if(key.contains("groups"))
                {
                    Map<String, Object> groups = (Map<String, Object>)items.get("groups");
                    if(groups != null)
                    {
                        for(String groupKey : groups.keySet())
                        {
                            try
                            {
                                // Keys are g_<a>_<b> for groups, w_<a>_<b> for type-2 items, and
                                // anything else for type-3 items (p_ stripped). a is read as the
                                // id and b as the parent id. Example: w_12_5 with value 4 gives
                                // item 12, parent 5, type 2, order 4.
                                if(String.valueOf(groupKey).contains("g_"))
                                {
                                    Map<String, Object> group = (Map<String, Object>)groups.get(groupKey);
                                    if(group != null)
                                    {
                                        String strValue = groupKey.replace("g_", "");
                                        StringTokenizer stringTokenizer = new StringTokenizer(strValue, "_");

                                        // A key with fewer than two numbers, or a non-numeric
                                        // value, throws inside the try; the catch swallows it, so
                                        // only that entry is skipped.
                                        groupContainerID = Integer.parseInt(stringTokenizer.nextToken());
                                        groupContainerParentID = Integer.parseInt(stringTokenizer.nextToken());

                                        // the root group takes the favorite's own order
                                        groupOrder = groupContainerID == 0 ? favoriteOrder : Integer.parseInt(String.valueOf(group.get("o")));

                                        progressStore.upsertGroup(tableName, languageID, groupContainerID, groupContainerParentID, String.valueOf(group.get("t")), groupOrder, 1);
                                    }
                                }
                                else
                                {
                                    itemType = groupKey.contains("w_") ? 2 : 3;
                                    String strValue = groupKey.replace(itemType == 2 ? "w_" : "p_", "");
                                    StringTokenizer stringTokenizer = new StringTokenizer(strValue, "_");

                                    itemID = Integer.parseInt(stringTokenizer.nextToken());
                                    itemParentID = Integer.parseInt(stringTokenizer.nextToken());

                                    itemOrder = Integer.parseInt(String.valueOf(groups.get(groupKey)));

                                    rulesList.add(new Stage.Rules(itemID, itemParentID, itemType, itemOrder, 0, 0, 0, 1));
                                }
                            }
                            catch (Exception ignored)
                            {
                            }
                        }
                    }
                }
                else
                {
                    Object object = items.get(key);

                    if("games".equals(key) && object != null)
                    {
                        // Firestore returns whole numbers as Long, so the games list is converted
                        // to Integer before it is saved under the table name.
                        ArrayList<Long> favoriteGames = (ArrayList<Long>) object;
                        ArrayList<Integer> games = new ArrayList<>();

                        for(Long game : favoriteGames)
                        {
                            games.add(Integer.parseInt(String.valueOf(game)));
                        }

                        AppPreferences.setFavoriteGames(contextRef.get(), tableName, games);
                    }
                }
            }

            // Nothing is saved when the document held no items.
            if(!rulesList.isEmpty())
            {
                Stage group = new Stage(tableName, languageID, rulesList);
                progressStore.saveBatch(group);
            }
        }
    }

    /**
     * Applies the downloaded p map. Each key is w_<id> for type 2 or p_<id> for type 3; for
     * example, p_7 updates item 7 of type 3.
     */
    private void insertProgress(final Context context, final int languageID, final String listID, final Map<String, Object> progressMap)
    {
        if(progressMap != null && !progressMap.isEmpty())
        {
            Map<String, Object> items = (Map<String, Object>)progressMap.get("p");

            if(items != null)
            {
                Object answers;

                for(String key : items.keySet())
                {
                    int type = key.contains("w_") ? 2 : 3;
                    // Unlike item keys, progress keys hold a single number, matching what
                    // collectProgress writes.
                    int id = Integer.parseInt(key.replace(type == 2 ? "w_" : "p_", ""));

                    answers = items.get(key);

                    saveAnswer(context, languageID, listID, id, type, (ArrayList<Object>) answers);
                }
            }
        }
    }

    /**
     * Expects the four entries collectProgress uploads, in order: answered, lastAnswer, cycle and
     * a Timestamp. A non-Timestamp fourth entry stores 0, and a list shorter than four throws.
     * Only existing rows matching language, item and type are updated; nothing is inserted.
     */
    private void saveAnswer(final Context context, final int languageID, final String tableName, int itemID, int itemTypeID, final ArrayList<Object> answer)
    {
        if(answer != null && !answer.isEmpty())
        {
            ContentValues values = new ContentValues();
            values.put("answered", Integer.parseInt(String.valueOf(answer.get(0))));
            values.put("lastAnswer", Integer.parseInt(String.valueOf(answer.get(1))));
            values.put("cycle", Integer.parseInt(String.valueOf(answer.get(2))));
            Timestamp timestamp = answer.get(3) instanceof Timestamp ? (Timestamp) answer.get(3) : null;
            values.put("timestamp", timestamp != null ? timestamp.toDate().getTime() : 0);

            FavoritesDatabase db = FavoritesDatabase.getInstance(context);

            if(db.isOpen() && db.tableExists(tableName))
            {
                db.updateRows(tableName, values, "courseID = ? and itemID = ? and typeID = ?",
                        new String[]{String.valueOf(languageID), String.valueOf(itemID), String.valueOf(itemTypeID)});
            }
        }
    }


    /**
     * Builds the shared payload from pending tiles. Index-1 tiles become groups keyed
     * g_<row>_<column> holding order o and title t; index-2 tiles become w_<row>_<column> and
     * other tiles p_<row>_<column>, each holding its state. Kind-2 tiles get FieldValue.delete(),
     * which under the merge write removes that key remotely. Empty input gives an empty map with
     * no groups entry.
     */
    private Map<String, Object> buildUploadMap(ArrayList<Tile> itemsToUpload)
    {
        Map<String, Object> map = new HashMap<>();

        if(!itemsToUpload.isEmpty())
        {
            Map<String, Object> groups = new HashMap<>();
            Object answer;


            for(Tile item : itemsToUpload)
            {
                if(item.getIndex() == 1)
                {
                    Map<String, Object> values = new HashMap<>();
                    values.put("o", item.getState());
                    values.put("t", item.getLabel());
                    String key = "g_" + item.getRow() + "_" + item.getColumn();
                    answer = item.getKind() == 2 ? FieldValue.delete() : values;
                    groups.put(key, answer);
                }
                else
                {
                    // Example: an index-2 tile at row 4, column 9 with state 3 yields w_4_9 = 3.
                    String key = (item.getIndex() == 2 ? "w_" : "p_") + item.getRow() + "_" + item.getColumn();
                    answer = item.getKind() == 2 ? FieldValue.delete() : item.getState();
                    groups.put(key, answer);
                }
            }

            map.put("groups", groups);
        }

        return map;
    }

    /**
     * Builds the progress payload from the favorite's local table. Each answered row becomes
     * w_<id> or p_<id> mapped to [answered, lastAnswer, cycle, Timestamp]. Unanswered rows are
     * left out, and when no row qualifies the map is empty, which uploadItems treats as nothing to
     * send.
     */
    private Map<String, Object> collectProgress(final Context context, final String favoriteId, final ArrayList<Tile> itemsToUpload)
    {
        Map<String, Object> answer = new HashMap<>();

        if(itemsToUpload != null && !itemsToUpload.isEmpty())
        {
            String favoriteIds = buildAnswerIds(1, itemsToUpload);
            Cursor cursor;
            String key;
            Map<String, Object> progress = new HashMap<>();

            FavoritesDatabase db = FavoritesDatabase.getInstance(context);

            if(db.isOpen() && db.tableExists(favoriteId))
            {
                // Both the table name and the id list from buildAnswerIds are joined into the SQL
                // text.
                cursor = db.rawQuery("Select * from " + favoriteId + " where itemID in (" + favoriteIds + ")");

                if(cursor != null)
                {
                    if(db.isOpen() && cursor.getCount() > 0)
                    {
                        cursor.moveToFirst();

                        while (!cursor.isAfterLast())
                        {
                            if(cursor.getInt(cursor.getColumnIndex("answered")) == 1)
                            {
                                int type = cursor.getInt(cursor.getColumnIndex("typeID"));
                                int id = cursor.getInt(cursor.getColumnIndex("itemID"));

                                key = (type == 2 ? "w_" : "p_") + id;

                                ArrayList<Object> values = new ArrayList<>();
                                values.add(cursor.getInt(cursor.getColumnIndex("answered")));
                                values.add(cursor.getInt(cursor.getColumnIndex("lastAnswer")));
                                values.add(cursor.getInt(cursor.getColumnIndex("cycle")));

                                // Stored milliseconds go up as a Firestore Timestamp, which
                                // saveAnswer turns back into milliseconds on download.
                                long timestampLong = cursor.getLong(cursor.getColumnIndex("timestamp"));
                                Date timestamp = new Date();
                                timestamp.setTime(timestampLong);

                                values.add(new Timestamp(timestamp));
                                // An item whose only pending tile has kind 2 is deleted remotely
                                // instead of updated.
                                Object object = isSingleAnswered(id, type, itemsToUpload) ? FieldValue.delete() : values;

                                progress.put(key, object);
                            }

                            cursor.moveToNext();
                        }
                    }

                    cursor.close();
                }
            }

            if(!progress.isEmpty())
            {
                answer.put("p", progress);
                answer.put("last_change", FieldValue.serverTimestamp());
            }
        }

        return answer;
    }

    /**
     * Collects the columns of non-group tiles reachable from row startRow, in list order, using
     * each group tile's column as the next row to descend into. Only the outer call (startRow 1)
     * drops the trailing comma. Example: word (row 1, col 5), group (row 1, col 3), word (row 3,
     * col 8) gives 5, then 8 from the nested call, so 5,8. A group whose column leads back to a
     * row already being visited recurses without end.
     */
    private String buildAnswerIds(int startRow, ArrayList<Tile> itemsToUpload)
    {
        StringBuilder builder = new StringBuilder();

        for(Tile item : itemsToUpload)
        {
            if(item.getRow() == startRow)
            {
                if(item.getIndex() == 1)
                {
                    builder.append(buildAnswerIds(item.getColumn(), itemsToUpload));
                }
                else
                {
                    builder.append(item.getColumn()).append(",");
                }
            }
        }

        StringBuilder trimmed = builder.length() > 0 && startRow == 1 ? new StringBuilder(builder.substring(0, builder.length() - 1)) : builder;

        return trimmed.toString();
    }



    /**
     * True only when exactly one pending tile matches this id (column) and type (index) and that
     * tile has kind 2. Example: a single kind-2 tile for item 9 gives true; a second tile for item
     * 9 makes the count 2 and the result false.
     */
    private boolean isSingleAnswered(int itemID, int itemTypeID, ArrayList<Tile> itemsToUpload)
    {
        int groupItemsCount = 0;
        boolean answered = false;

        for (Tile item : itemsToUpload)
        {
            if(item.getColumn() == itemID && item.getIndex() == itemTypeID)
            {
                if(item.getKind() == 2 && !answered)
                {
                    answered = true;
                }
                groupItemsCount++;
            }
        }

        return groupItemsCount == 1 && answered;
    }

    private CallbackHolder getCallback()
    {
        if (callback != null)
        {
            return callback;
        }

        callback = new CallbackHolder();
        return callback;
    }
    /**
     * Deletes a favorite both locally and remotely. Its favorites row and its table go first;
     * then, for a signed-in user, its favorite document is deleted, after which
     * markFavoriteDeleted flags the progress document. Nothing happens when the table does not
     * exist.
     */
    public void removeFavorite(String tableName)
    {
        final String favoriteId = AppUtils.stripFPrefix(tableName);

        FavoritesDatabase db = FavoritesDatabase.getInstance(contextRef.get());

        if(db.tableExists(tableName))
        {
            db.deleteRows("favorites", "fid = ? ", new String[]{favoriteId});
            db.dropTable(tableName);

            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

            if(user != null)
            {
                FirebaseFirestore firestore = FirebaseFirestore.getInstance();

                firestore.collection("app").document("c_v1").collection("u").document(AppUtils.getFirebaseUid(contextRef.get(), user))
                        .collection("f").document(favoriteId).delete()
                        .addOnSuccessListener(aVoid -> markFavoriteDeleted(firestore, user, favoriteId, aVoid));
            }
        }
    }

    /**
     * The progress document is kept and only marked deleted, merged so its other fields stay;
     * uploadItems writes deleted false when progress is sent again.
     */
    private void markFavoriteDeleted(FirebaseFirestore firebaseFirestore, FirebaseUser user, String favoriteId, Void aVoid)
    {
        Map<String, Object> params = new HashMap<>();
        params.put("deleted", true);

        firebaseFirestore.collection("app").document("c_v1").collection("u").document(AppUtils.getFirebaseUid(contextRef.get(), user))
                .collection("p").document(favoriteId)
                .set(params, SetOptions.merge());
    }


    /**
     * Registers the shared favorite locally as type 3 at the next order for this user and
     * language, then runs a new SyncTask with only that favorite's key. onCopyFinished runs on
     * that task's result.
     */
    private void copyCourse(final LoadingDialog2 loadingDialog, final String userId, final int languageId, final String favoriteId)
    {
        progressStore.addFavorite(favoriteId, languageId, 3, progressStore.nextFavoriteOrder(userId, languageId));

        SyncTask syncTask = new SyncTask(contextRef.get());
        syncTask.setCallback((uploading) -> onCopyFinished(loadingDialog, uploading));
        syncTask.executeFor(AppUtils.getFavoriteKey(contextRef.get(), favoriteId));
    }

    /**
     * Closes the loading dialog CopyConfirmListener opened and confirms the copy; a refresh event
     * follows when the message is cancelled.
     */
    private void showCopyDoneDialog(final LoadingDialog2 loadingDialog)
    {
        loadingDialog.dismiss();

        MessageDialog2 messageDialog2 = new MessageDialog2();
        messageDialog2.showMessage(contextRef.get(), contextRef.get().getString(ResourceIds2.favoriteDialogTitle), contextRef.get().getResources().getString(ResourceIds2.favoriteCopied));
        messageDialog2.setOnCancelListener(SyncTask::postRefreshEvent);
    }



    /**
     * Whether or not the progress document already holds data, the payload is merged into it. The
     * completion listener advances the chain even when the write failed, and a failed write also
     * sets uploading false. An unsuccessful or empty read sets uploading false and stops the
     * chain.
     */
    private void onProgressUploaded(Map<String, Object> itemsToUpload, int languageId, ArrayList<Phrase> favoriteItems, int position, Task task)
    {
        if(task.isSuccessful() && task.getResult() != null)
        {
            DocumentSnapshot documentSnapshot = (DocumentSnapshot) task.getResult();

            if (documentSnapshot.getData() != null)
            {
                DocumentReference user = documentSnapshot.getReference();
                user
                        .set(itemsToUpload, SetOptions.merge())
                        .addOnCompleteListener(task2 -> onItemsUploaded(languageId, favoriteItems, position, task2))
                        .addOnFailureListener(e -> onItemsUploadFailure(e));
            }
            else
            {
                ((DocumentSnapshot) task.getResult()).getReference()
                        .set(itemsToUpload, SetOptions.merge())
                        .addOnCompleteListener(task1 -> onProgressSynced(languageId, favoriteItems, position, task1))
                        .addOnFailureListener(e -> onProgressSyncFailure(e));
            }
        }
        else
        {
            uploading = false;
        }
    }

    private void onItemsUploaded(int languageId, ArrayList<Phrase> favoriteItems, int position, Task task2)
    {
        uploadFavoriteAt(languageId, favoriteItems, position);
    }

    private void onItemsUploadFailure(Exception e)
    {
        uploading = false;
    }

    private void onProgressSynced(int languageId, ArrayList<Phrase> favoriteItems, int position, Task task1)
    {
        uploadFavoriteAt(languageId, favoriteItems, position);
    }

    private void onProgressSyncFailure(Exception e)
    {
        uploading = false;
    }

    private void onUploadItemFailure(Exception e)
    {
        uploading = false;
    }

    /**
     * Holds the listener, so setCallback can swap it on an existing holder.
     */
    private static class CallbackHolder
    {
        private ResultListener listener;
    }




    /**
     * Lists the fids of type-1 favorites, counts the rows of each f_<fid> table, and passes every
     * table but the winner to removeFavorite, which deletes it locally and in Firestore. With
     * fewer than two such favorites, nothing is done.
     */
    public void removeDuplicateTables()
    {
        List<String> sortedTableNames = new ArrayList<>();

        FavoritesDatabase db = FavoritesDatabase.getInstance(contextRef.get());

        Cursor cursor = db.rawQuery("SELECT DISTINCT fid FROM favorites WHERE type = 1 AND fid IS NOT NULL");

        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                int idIndex = cursor.getColumnIndexOrThrow("fid");
                sortedTableNames.add("f_" + cursor.getString(idIndex));
            }
            cursor.close();

            if(sortedTableNames.size() < 2)
            {
                return;
            }

            Map<String, Integer> tableRowCountMap = new HashMap<>();
            String largestTableName = null;
            int maxRowCount = 0;

            for (String tableName : sortedTableNames)
            {
                try
                {
                    // A table that cannot be counted is logged and left out of the comparison, but
                    // it is still removed below, since it cannot be the winner.
                    cursor = db.rawQuery("SELECT COUNT(*) AS total_rows FROM " + tableName);
                    if (cursor != null && cursor.moveToFirst())
                    {
                        int count = cursor.getInt(cursor.getColumnIndexOrThrow("total_rows"));
                        tableRowCountMap.put(tableName, count);

                    }
                    if (cursor != null)
                    {
                        cursor.close();
                    }
                }
                catch (Exception e)
                {
                    Log.e("DatabaseHelper", "Table not found: " + tableName, e);
                }
            }

            // The comparison is strict, so a table needs at least one row to win, and among equal
            // counts the first in HashMap order wins. If every table is empty, none wins and
            // nothing is removed.
            for(Map.Entry<String, Integer> table: tableRowCountMap.entrySet())
            {
                if(table.getValue() > maxRowCount)
                {
                    maxRowCount = table.getValue();
                    largestTableName = table.getKey();
                }
            }

            // keep only the favorites table holding the most rows
            if(largestTableName != null)
            {
                for (String tableName : sortedTableNames)
                {
                    if (!tableName.equals(largestTableName))
                    {
                        removeFavorite(tableName);
                    }
                }
            }
        }
    }


    /**
     * Resets a favorite's table before downloaded items go in. It deletes every row for the
     * language except the one with typeID 1, parentID 0 and itemID 1, then sets sync to 1 on that
     * kept row.
     */
    private void markCourseRowsSynced(final int languageId, final String tableName)
    {
        FavoritesDatabase db = FavoritesDatabase.getInstance(contextRef.get());
        if(db.isOpen() && db.tableExists(tableName))
        {
            if(db.tableExists(tableName))
            {
                db.deleteRows(tableName, "courseID = ? and (((parentID != ? or itemID != ?) and typeID = ?) or typeID != ?)",
                        new String[]{String.valueOf(languageId), "0", "1", String.valueOf(1), String.valueOf(1)});

                ContentValues values = new ContentValues();
                values.put("sync", 1);
                db.updateRows(tableName, values, "courseID = ? and parentID = ? and itemID = ? and typeID = ?",
                        new String[]{String.valueOf(languageId), "0", "1", String.valueOf(1)});
            }
        }
    }
}
