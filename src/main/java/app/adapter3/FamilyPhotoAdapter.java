/*
 * Wraps a list of FamilyMember entries for a RecyclerView, one row per member, with a photo, name,
 * optional subtitle and role. The row marked as self shows the profile image stored as big.png in
 * the app's files directory. Every other row shows a cached file under files/family, named after
 * the member's photo name, and gets a tap action that reports the member to the listener. When
 * that cached file is missing, loadFamilyPhoto fetches it from Firebase Storage. It then notifies
 * the matching rows so the next bind reads the new file from disk.
 */
package app.adapter3;

import achievements.AlphaTouchListener;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import model3.FamilyMember;

import java.io.File;
import java.util.ArrayList;

public class FamilyPhotoAdapter extends RecyclerView.Adapter {

    /**
     * The constructor stores the caller's list itself, so changes the caller makes are seen here
     * once RecyclerView is notified of them.
     */
    public final ArrayList items;
    public final Context context;
    public OnPhotoClickListener listener;
    /**
     * Set only when a non-null context is passed, and onCreateViewHolder depends on it.
     */
    public LayoutInflater inflater;

    public interface OnPhotoClickListener {
        void onPhotoClick(FamilyMember item, int position);
    }

    public FamilyPhotoAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;

        if (this.context != null) {
            this.inflater = LayoutInflater.from(this.context);
        }
    }

    public void setListener(OnPhotoClickListener callback) {
        this.listener = callback;
    }

    @Override
    public int getItemCount() {
        // A null context yields an empty list, so RecyclerView never reaches onCreateViewHolder,
        // where the null inflater would be used.
        return (this.context != null) ? this.items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type. Since RecyclerView reuses holders only within a
        // view type, a holder bound at position 3 is only ever rebound at position 3.
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The member is looked up by the holder's current binding position, which is the same
        // value as position while RecyclerView binds.
        final FamilyMember item = (FamilyMember) this.items.get(holder.getBindingAdapterPosition());

        ImageView icon = holder.itemView.findViewById(ViewIds.familyMemberImage);
        TextViewCustom name = holder.itemView.findViewById(ViewIds.familyMemberName);
        TextViewCustom subtitle = holder.itemView.findViewById(ViewIds.familyMemberSubtitle);
        TextViewCustom role = holder.itemView.findViewById(ViewIds.familyMemberRole);
        View clickLayoutView = holder.itemView.findViewById(ViewIds.familyMemberAction);

        // The self row reads its image from a fixed file and never gets the tap action or a
        // download.
        if (item.isSelf()) {
            File profile = new File(FamilyPhotoAdapter.this.context.getFilesDir().getAbsolutePath() + "/big.png");

            if (profile.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(FamilyPhotoAdapter.this.context.getFilesDir().getAbsolutePath() + "/big.png");
                icon.setImageBitmap(myBitmap);
            } else {
                icon.setImageResource(ResourceIds.defaultProfileImage);
            }

            // Hidden so the self row has no tap target.
            clickLayoutView.setVisibility(View.GONE);

        } else {

            // The path is built even when the photo name is null, but the check on the next line
            // keeps such a path from being read.
            File profile = new File(FamilyPhotoAdapter.this.context.getFilesDir().getAbsolutePath() + "/family/" + item.getPhotoName() + ".png");

            if (item.getPhotoName() != null && profile.exists()) {
                Bitmap photo = BitmapFactory.decodeFile(FamilyPhotoAdapter.this.context.getFilesDir().getAbsolutePath() + "/family/" + item.getPhotoName() + ".png");
                icon.setImageBitmap(photo);
            } else {
                icon.setImageResource(ResourceIds.defaultProfileImage);
            }

            clickLayoutView.setVisibility(View.VISIBLE);

            // At tap time the listener receives the bound member and the holder's position as it
            // is then. The callback returns false in all cases.
            new AlphaTouchListener(clickLayoutView, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    if (FamilyPhotoAdapter.this.listener != null) {
                        FamilyPhotoAdapter.this.listener.onPhotoClick(item, holder.getBindingAdapterPosition());
                    }
                    return false;
                }
            });

            // Runs on every bind of a non-self row. Once the file exists on disk, loadFamilyPhoto
            // returns without a network call.
            loadFamilyPhoto(FamilyPhotoAdapter.this.context, item.getPhotoName(), holder.getBindingAdapterPosition());
        }

        if (item.getName() != null) {
            name.setVisibility(View.VISIBLE);
            name.setText(item.getName());
        } else {
            name.setVisibility(View.GONE);
        }

        if (item.getSubtitle() != null) {

            subtitle.setVisibility(View.VISIBLE);
            subtitle.setText(item.getSubtitle());

        } else {
            subtitle.setVisibility(View.GONE);

            // With no subtitle the name is restyled through setSizeAndStyle, and nothing in this
            // method sets it back when a subtitle is present.
            name.setSizeAndStyle(8, 8);
        }

        role.setText(item.getRole());
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The same row layout is inflated for every view type; the type only keeps holders tied to
        // their positions.
        View view = this.inflater.inflate(ResourceIdsMain.familyMemberItem, parent, false);

        return new PhotoViewHolder(view);
    }

    public static class PhotoViewHolder extends RecyclerView.ViewHolder {

        public PhotoViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Asks Firebase Storage for the download URL of profile/<fileName>/big.png, then has
     * FileDownloader save it to files/family/<fileName>.png, the path onBindViewHolder reads.
     * Exceptions thrown while starting the request are swallowed.
     */
    public final void loadFamilyPhoto(final Context context, final String fileName, final int position) {
        // Only works when a photo name exists and AppUtils reports connection type 2; any other
        // type skips the download and leaves the default image.
        if (fileName != null && AppUtils.getConnectionType(context) == 2) {
            try {
                File photoFile = new File(context.getFilesDir().getAbsolutePath() + "/family/" + fileName + ".png");

                // A file already on disk ends the work here, so repeated binds cost no network
                // call.
                if (!photoFile.exists()) {
                    FirebaseStorage.getInstance("gs://storage-bucket.example")
                            .getReference()
                            .child("profile/" + fileName + "/big.png")
                            .getDownloadUrl()
                            .addOnSuccessListener(new OnSuccessListener<Uri>() {
                                @Override
                                public void onSuccess(Uri uri) {
                                    if (uri != null) {

                                        FileDownloadListener downloadListener = new FileDownloadListener() {
                                            @Override
                                            public void completed(final BaseDownloadTask task) {
                                                // Rows are refreshed only when the context is an
                                                // Activity, because notifyItemChanged must run on
                                                // its UI thread. With any other context the file is
                                                // saved, but the row changes only on a later bind.
                                                if (context instanceof Activity) {
                                                    ((Activity) context).runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            // The rows are looked up by photo name when the download
                                                            // ends, so shifted rows still refresh the right one.
                                                            for (int i = 0; i < FamilyPhotoAdapter.this.items.size(); i++) {
                                                                if (fileName.equals(((FamilyMember) FamilyPhotoAdapter.this.items.get(i)).getPhotoName())) {
                                                                    FamilyPhotoAdapter.this.notifyItemChanged(i);
                                                                }
                                                            }
                                                        }
                                                    });
                                                }
                                            }

                                            @Override
                                            public void progress(final BaseDownloadTask task, int soFarBytes, int totalBytes) {
                                            }

                                            @Override
                                            public void paused(final BaseDownloadTask task, int soFarBytes, int totalBytes) {
                                            }

                                            @Override
                                            public void error(final BaseDownloadTask task, final Throwable e) {
                                            }

                                            @Override
                                            public void pending(final BaseDownloadTask task, final int soFarBytes, final int totalBytes) {
                                            }

                                            @Override
                                            public void warn(final BaseDownloadTask task) {
                                            }
                                        };

                                        // Force re-download makes the downloader fetch the file
                                        // even if it has a record of an earlier task for the same
                                        // path. Progress callbacks are requested, though the
                                        // progress handler above does nothing.
                                        FileDownloader.getImpl()
                                                .create(uri.toString())
                                                .setPath(context.getFilesDir().getAbsolutePath() + "/family/" + fileName + ".png")
                                                .setListener(downloadListener)
                                                .setForceReDownload(true)
                                                .setCallbackProgressTimes(250)
                                                .start();

                                    }
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                // A failed URL lookup is ignored. The row keeps the default image,
                                // and the next bind tries again.
                                @Override
                                public void onFailure(@NonNull Exception exception) {

                                }
                            });
                }

            } catch (Exception e) {
            }
        }
    }

    /**
     * Only notifies RecyclerView. This method leaves items unchanged, so the entry must already be
     * removed from the list, or the count and contents will disagree.
     */
    public void removeItem(int position) {
        notifyItemRemoved(position);
    }

}
