/*
 * Turns downloaded zips into one stored zip per file, through AsyncTaskRunner's hooks.
 * unzipDownload extracts an archive into a sibling folder named after it and deletes the archive.
 * It then re-zips each non-empty entry directly inside that folder without compression, moves each
 * result beside the folder under its base name with a .zip extension, and removes the folder.
 * verifyAllDownloads applies this to the first list of download tasks. The result reaches the base
 * onResult and the optional ResultCallback.
 */
package com.norvotix.utils;

import achievements.AsyncTaskRunner;
import achievements.MediaFiles;

import com.liulishuo.filedownloader.BaseDownloadTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class ZipExtractTask extends AsyncTaskRunner {

    private FileDownloaderUtil.ResultCallback callback;

    // callback that receives the extraction result
    public void setListener(FileDownloaderUtil.ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(Object result) {
        notifyResult((Boolean) result);
    }

    @Override
    public Object doInBackground(Object[] params) {
        return verifyAllDownloads((ArrayList<BaseDownloadTask>[]) params);
    }

    // extracts a downloaded archive, then packs each extracted file back into an uncompressed zip of its own
    public static boolean unzipDownload(String zipFile) {
        boolean extracted = true;
        try {
            File zFile = new File(zipFile);
            String folderName = zFile.getName();
            // Every ".zip" in the name is removed, so dl/pack.zip extracts into dl/pack/.
            folderName = folderName.replace(".zip", "");

            ZipFile zipArchive = new ZipFile(zipFile);
            // extract only when the archive exists, is not empty and is valid
            if(zipArchive.getFile().exists() && zipArchive.getFile().length() > 0 && zipArchive.isValidZipFile()) {
                if(zipArchive.isEncrypted()){
                    zipArchive.setPassword(MediaFiles.getArchivePassword());
                }
                zipArchive.extractAll(new File(zipFile).getParent() + "/" + folderName + "/");
                extracted = true;
            } else {
                // An invalid or empty archive marks the result false, yet the file is still
                // deleted and the steps below still run.
                extracted = false;
            }

            // drop the source archive
            if (zFile.exists()) {
                zFile.delete();
            }

            // each extracted file is re-zipped on its own (<name>.zip) and then removed
            File extractedFolder = new File(new File(zipFile).getParent() + "/" + folderName);

            if (extractedFolder.isDirectory()) {
                File[] files = extractedFolder.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.length() > 0) {
                            ZipFile rezip = new ZipFile(file.getAbsolutePath() + ".zip");
                            ZipParameters zipParameters = new ZipParameters();
                            zipParameters.setCompressionMethod(Zip4jConstants.COMP_STORE);
                            rezip.addFile(new File(file.getAbsolutePath()), zipParameters);

                            String[] parts = file.getName().split("\\.");
                            // The extension is the text after the last dot. A name with no dot
                            // makes the whole name the extension, so no replacement happens and
                            // the target keeps the plain name.
                            String ext = parts[parts.length - 1];

                            // Example: dl/pack/img.png is zipped as dl/pack/img.png.zip and moved
                            // to dl/img.zip, then img.png is deleted.
                            rezip.getFile().renameTo(new File(extractedFolder.getAbsoluteFile().getParent() + "/" + file.getName().replace("." + ext, ".zip")));
                            file.delete();
                        }
                    }
                }

                // File.delete only removes an empty directory, so empty extracted files, which are
                // skipped above, keep the folder in place.
                extractedFolder.delete();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            // Any exception is sent to Crashlytics and turns the result false, even after a
            // successful extraction.
            extracted = false;
        }

        return extracted;
    }

    // extracts every downloaded archive, stopping at the first failure
    public Boolean verifyAllDownloads(ArrayList<BaseDownloadTask>... tasks) {
        // With no list at all the result is true, and an empty first list gives true as well;
        // lists after the first are ignored.
        if (tasks != null && tasks.length > 0) {
            for (BaseDownloadTask downloadTask : tasks[0]) {
                if (!unzipDownload(downloadTask.getPath()))
                    return false;
            }
        }
        return true;
    }

    public void notifyResult(Boolean result) {
        super.onResult(result);
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
