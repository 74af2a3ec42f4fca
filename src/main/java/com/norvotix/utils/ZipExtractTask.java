package com.norvotix.utils;

import achievements.AsyncTaskRunner;
import achievements.MediaFiles;

import com.liulishuo.filedownloader.BaseDownloadTask;

import ei.h_2;

import java.io.File;
import java.util.ArrayList;

import rv.c_2;
import xv.m_2;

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

    // extracts a downloaded archive, then packs each extracted folder back into an uncompressed zip
    public static boolean unzipDownload(String zipFile) {
        boolean extracted = true;
        try {
            File zFile = new File(zipFile);
            String folderName = zFile.getName();
            folderName = folderName.replace(".zip", "");

            c_2 zipArchive = new c_2(zipFile);
            // extract only when the archive exists, is not empty and is valid
            if(zipArchive.l().exists() && zipArchive.l().length() > 0 && zipArchive.o()) {
                if(zipArchive.n()){
                    zipArchive.q(MediaFiles.getArchivePassword());
                }
                zipArchive.g(new File(zipFile).getParent() + "/" + folderName + "/");
                extracted = true;
            } else {
                extracted = false;
            }

            // drop the source archive
            if (zFile.exists()) {
                zFile.delete();
            }

            // exploded archives are re-zipped per inner folder and then removed
            File extractedFolder = new File(new File(zipFile).getParent() + "/" + folderName);

            if (extractedFolder.isDirectory()) {
                File[] dirs = extractedFolder.listFiles();
                if (dirs != null) {
                    for (File dir : dirs) {
                        if (dir.length() > 0) {
                            c_2 rezip = new c_2(dir.getAbsolutePath() + ".zip");
                            m_2 zipParameters = new m_2();
                            zipParameters.o(0);
                            rezip.e(new File(dir.getAbsolutePath()), zipParameters);

                            String[] parts = dir.getName().split("\\.");
                            String ext = parts[parts.length - 1];

                            rezip.l().renameTo(new File(extractedFolder.getAbsoluteFile().getParent() + "/" + dir.getName().replace("." + ext, ".zip")));
                            dir.delete();
                        }
                    }
                }

                extractedFolder.delete();
            }
        } catch (Exception e) {
            h_2.b().f(e);
        }

        return extracted;
    }

    // extracts every downloaded archive, stopping at the first failure
    public Boolean verifyAllDownloads(ArrayList<BaseDownloadTask>... tasks) {
        if (tasks != null && tasks.length > 0) {
            for (BaseDownloadTask downloadTask : tasks[0]) {
                if (!unzipDownload(downloadTask.e()))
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
