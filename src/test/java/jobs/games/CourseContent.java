package jobs.games;

import android.content.Context;
import app.database.AlphabetDatabase;
import app.progress.LevelStateStore;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.UrlGeneratorHelper;
import com.norvotix.utils.ZipExtractTask;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import start.StartApp;

/**
 * Course 53's content, fetched from the content server at the addresses the app asks the cloud
 * function for, into the files where the app's downloader puts them (databases; the alphabet
 * archive unpacked by the app's ZipExtractTask). The downloader's own service does not run here.
 */
public final class CourseContent {
    private CourseContent() {}

    public static void install(Context c) throws Exception {
        contentserver.ContentServer.start();
        servicesserver.ServicesServer.start();
        for (String db : new String[]{"Words_53", "Words_80", "Phrases_53", "Phrases_80", "FEL_Alphabet_Android_53"})
            fetch(c, "databases/" + db + ".db", c.getDatabasePath(db + ".db"));
        File zip = new File(c.getFilesDir(), "AlphabetDirectory/53.zip");
        fetch(c, "alphabet/53.zip", zip);
        if (!ZipExtractTask.unzipDownload(zip.getPath())) throw new IllegalStateException("alphabet archive");
        AlphabetDatabase.closeInstance();
        for (int type : new int[]{2, 3}) {
            String folder = AppUtils.getFolderPrefix(type) + 53;
            File level = new File(c.getFilesDir(), "SoundsDirectory/" + folder + "/1.zip");
            fetch(c, "levels/" + folder + "/1.zip", level);
            ZipExtractTask.unzipDownload(level.getPath());
            new LevelStateStore(c).setLevelState(53, type, 1, 1, 2);
        }
    }

    private static void fetch(Context c, String path, File target) throws Exception {
        String[] url = new String[1];
        new UrlGeneratorHelper(c, false).requestDownloadUrl(path, 1, u -> url[0] = u);
        for (int i = 0; i < 50 && url[0] == null; i++) { StartApp.settle(); Thread.sleep(20); }
        if (url[0] == null) throw new IllegalStateException("no address for " + path);
        target.getParentFile().mkdirs();
        try (InputStream in = new URL(url[0]).openStream()) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
