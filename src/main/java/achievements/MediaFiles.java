/*
 * Maps media item ids to files under the app's internal files directory: alphabet audio, images
 * and SVG path data under AlphabetDirectory/<language>/, sounds under
 * SoundsDirectory/<prefix><language>/, and other images under ImagesDirectory/<prefix>. When the
 * wanted file is missing, the lookup methods extract a same-named zip into that folder first,
 * setting the archive password when the zip is encrypted. Failures are swallowed, so callers get a
 * null URI, a null bitmap or an empty path instead of an exception. The language comes from an
 * argument, the current course or the stored language id, depending on the method.
 */
package achievements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import app.progress.CourseRepository;

import net.lingala.zip4j.core.ZipFile;

import com.norvotix.utils.AppUtils;

import java.io.File;

public abstract class MediaFiles {
    /**
     * Walks the tree depth-first and deletes only matching files, so subdirectories stay in place
     * even when they end up empty; for example, suffix ".zip" removes every archive left after
     * extraction. A path that is missing or is a plain file does nothing.
     */
    public static void deleteFilesWithSuffix(String path, String suffix) {
        File file = new File(path);
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            for (File value : files) {
                if (value.isDirectory()) {
                    deleteFilesWithSuffix(value.getAbsolutePath(), suffix);
                } else {
                    if (value.getName().endsWith(suffix)) {
                        value.delete();
                    }
                }
            }
        }
    }

    public static boolean fileExists(String filePath) {
        return new File(filePath).exists();
    }

    /**
     * Single source of the password passed to every encrypted archive that this class extracts.
     */
    public static String getArchivePassword() {
        return "ARCHIVE_PASSWORD";
    }

    /**
     * Resolving the path may itself unpack the image zip. Any failure, or a file BitmapFactory
     * cannot decode, leaves the result null.
     */
    public static Bitmap loadBitmap(Context ctx, Integer itemType, Integer itemId) {
        Bitmap b = null;
        try {
            String imagePath = resolveImagePath(ctx, itemType, itemId);
            b = BitmapFactory.decodeFile(imagePath);
        } catch (Exception ex) {
        }
        return b;
    }

    public static String getImagePath(Context ctx, Integer itemType, Integer itemId) {
        return resolveImagePath(ctx, itemType, itemId);
    }

    /**
     * A null ctx returns null before any path is built. With itemType 1 and a non-null prefix,
     * langId 5, prefix "x" and itemId 42 resolve to files/AlphabetDirectory/5/audio/x42.mp3. Any
     * other combination uses SoundsDirectory/<folder prefix><langId>/42.mp3.
     */
    public static Uri getAudioUri(Context ctx, int langId, Integer itemType, String prefix, Integer itemId) {
        if (ctx == null) {
            return null;
        }
        Uri audioUri = null;
        try {
            String folderName;
            if (itemType == 1 && prefix != null) {
                folderName = ctx.getFilesDir().getAbsolutePath() + "/AlphabetDirectory/" + langId + "/audio/";
            } else {
                folderName = ctx.getFilesDir().getAbsolutePath() + "/SoundsDirectory/" + AppUtils.getFolderPrefix(itemType) + langId + "/";
            }

            // The prefix is added to the file name only on the alphabet branch, so sound files are
            // named by the bare id.
            String audioFileName = itemType == 1 && prefix != null ? prefix + itemId : String.valueOf(itemId);

            String mp3FullPath = folderName + audioFileName + ".mp3";
            // unpack the archived sound on first use
            if (!fileExists(mp3FullPath)) {
                String zipFullPath = folderName + audioFileName + ".zip";
                ZipFile zipFile = new ZipFile(zipFullPath);
                // There is no isValidZipFile check here, so a missing zip makes extractAll throw,
                // and the method returns null instead of a URI.
                if (zipFile.isEncrypted()) {
                    zipFile.setPassword(getArchivePassword());
                }
                zipFile.extractAll(folderName);
            }

            // Reached only when the mp3 existed or extraction succeeded without an exception.
            File file = new File(mp3FullPath);
            audioUri = Uri.fromFile(file);
        } catch (Exception ignored) {
        }

        return audioUri;
    }

    /**
     * Same layout as the sound branch of getAudioUri, but the language id is the current course id
     * from CourseRepository, not an argument.
     */
    public static Uri getSoundUri(Context ctx, Integer itemType, Integer itemId) {
        String folderName;
        Uri audioUri = null;
        int langCode = new CourseRepository(ctx).getCurrentCourseId();

        if (ctx == null) {
            return null;
        }

        try {
            folderName = ctx.getFilesDir().getAbsolutePath() + "/SoundsDirectory/" + AppUtils.getFolderPrefix(itemType) + langCode + "/";

            String mp3FullPath = folderName + itemId + ".mp3";
            if (!fileExists(mp3FullPath)) {
                String zipFullPath = folderName + itemId + ".zip";
                ZipFile zipFile = new ZipFile(zipFullPath);
                // An invalid or absent zip is skipped without throwing, so this method still
                // returns a URI to the mp3 path even when that file does not exist.
                if (zipFile.isValidZipFile()) {
                    if (zipFile.isEncrypted()) {
                        zipFile.setPassword(getArchivePassword());
                    }
                    zipFile.extractAll(folderName);
                }
            }

            File file = new File(mp3FullPath);
            audioUri = Uri.fromFile(file);
        } catch (Exception ignored) {
        }

        return audioUri;
    }

    /**
     * The null prefix forces the SoundsDirectory branch of getAudioUri, even for itemType 1.
     */
    public static Uri getSoundUriWithType(Context ctx, Integer itemType, Integer itemId, int langCode) {
        return getAudioUri(ctx, langCode, itemType, null, itemId);
    }

    public static boolean isSoundDownloaded(Context ctx, int itemType, int itemId) {
        return isAudioDownloaded(ctx, itemType, null, itemId);
    }

    /**
     * Counts an item as downloaded when its zip is present. An mp3 that was already extracted does
     * not count. Folder and file naming match getAudioUri, but the language comes from
     * AppUtils.getStoredLanguageId, and ctx is not null-checked.
     */
    public static boolean isAudioDownloaded(Context ctx, int itemType, String prefix, int itemId) {
        String folderName;

        if (itemType == 1 && prefix != null) {
            folderName = ctx.getFilesDir().getAbsolutePath() + "/AlphabetDirectory/" + AppUtils.getStoredLanguageId(ctx) + "/audio/";
        } else {
            folderName = ctx.getFilesDir().getAbsolutePath() + "/SoundsDirectory/" + AppUtils.getFolderPrefix(itemType) + AppUtils.getStoredLanguageId(ctx) + "/";
        }

        String audioFileName = itemType == 1 && prefix != null ? prefix + itemId : String.valueOf(itemId);

        String zipFullPath = folderName + audioFileName + ".zip";
        File file = new File(zipFullPath);

        return file.exists();
    }

    /**
     * Type 3 gets ".jpg" and every other type ".png". Type 1 reads from the alphabet images folder
     * with a "w_" file prefix; for example, id 7 with stored language 2 gives
     * files/AlphabetDirectory/2/images/w_7.png. Other types use ImagesDirectory/<folder prefix>/
     * with no language segment.
     */
    public static String resolveImagePath(Context ctx, Integer itemType, Integer itemId) {
        String folderName;
        String imagePath;
        String imageFileName;
        String imageExtension;

        if (ctx == null) {
            return null;
        }

        try {

            if (itemType == 3) {
                imageExtension = ".jpg";
            } else {
                imageExtension = ".png";
            }

            if (itemType == 1) {
                folderName = ctx.getFilesDir().getAbsolutePath() + "/AlphabetDirectory/" + AppUtils.getStoredLanguageId(ctx) + "/images/";
            } else {
                folderName = ctx.getFilesDir().getAbsolutePath() + "/ImagesDirectory/" + AppUtils.getFolderPrefix(itemType);
            }
            imageFileName = itemType == 1 ? "w_" + itemId : String.valueOf(itemId);

            imagePath = folderName + imageFileName + imageExtension;

            // The path is returned even when neither the image nor a valid zip exists, so callers
            // such as loadBitmap must cope with a missing file.
            if (!fileExists(imagePath)) {
                String zipFullPath = folderName + imageFileName + ".zip";
                ZipFile zipFile = new ZipFile(zipFullPath);
                if (zipFile.isValidZipFile()) {
                    if (zipFile.isEncrypted()) {
                        zipFile.setPassword(getArchivePassword());
                    }
                    zipFile.extractAll(folderName);
                }
            }
        } catch (Exception ex) {
            // The empty string marks a failure while resolving or extracting. A null ctx returns
            // null instead.
            imagePath = "";
        }

        return imagePath;
    }

    /**
     * Returns the SVG path data file for the stored language, unpacking paths.zip into the same
     * svg folder on first use. An exception yields "".
     */
    public static String getPathsJsonPath(Context ctx) {
        if (ctx == null) {
            return null;
        }
        String jsonFullPath;

        try {
            String folderName = ctx.getFilesDir().getAbsolutePath() + "/AlphabetDirectory/" + AppUtils.getStoredLanguageId(ctx) + "/svg/";

            jsonFullPath = folderName + "paths.json";
            if (!fileExists(jsonFullPath)) {
                String zipFullPath = folderName + "paths.zip";
                ZipFile zipFile = new ZipFile(zipFullPath);
                if (zipFile.isValidZipFile()) {
                    if (zipFile.isEncrypted()) {
                        zipFile.setPassword(getArchivePassword());
                    }
                    zipFile.extractAll(folderName);
                }
            }
        } catch (Exception ex) {
            jsonFullPath = "";
        }

        return jsonFullPath;
    }
}
