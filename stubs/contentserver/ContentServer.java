// Stand-in for the course content server (the files behind downloadAndroidResources links): serves one small course over HTTP on 127.0.0.1, built on request from the text files in course/.
package contentserver;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ContentServer
{
    private static ContentServer instance;

    private final File source;
    private final File cache;
    private final HttpServer http;

    private ContentServer(File source) throws IOException
    {
        this.source = source;
        cache = Files.createTempDirectory("content").toFile();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server once (course files from the setting "content.server.dir") and points the setting "content.server.url" at it. */
    public static synchronized String start() throws IOException
    {
        if (instance == null) instance = new ContentServer(new File(System.getProperty("content.server.dir", "stubs/contentserver/course")));
        String url = "http://127.0.0.1:" + instance.http.getAddress().getPort();
        System.setProperty("content.server.url", url);
        return url;
    }

    public static synchronized void stop()
    {
        if (instance != null) instance.http.stop(0);
        instance = null;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        byte[] body;
        try
        {
            body = file(exchange.getRequestURI().getPath().substring(1));
        }
        catch (Exception e)
        {
            body = null;
        }
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (body != null) exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || head ? -1 : body.length);
        if (body != null && !head) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        exchange.close();
    }

    /** The file at a path the app asks for, or null when the course has none. */
    private synchronized byte[] file(String path) throws Exception
    {
        Matcher m;
        if ((m = match("databases/(\\w+)\\.db", path)) != null) return Files.readAllBytes(database(m.group(1)).toPath());
        if ((m = match("levels/([wp])_(\\d+)/(\\d+)\\.zip", path)) != null) return zip(sounds(m.group(1), m.group(2), m.group(3)));
        if ((m = match("onboarding/(\\d+)\\.zip", path)) != null) return zip(sounds("w", m.group(1), "1"));
        if ((m = match("alphabet/(\\d+)\\.zip", path)) != null) return zip(alphabet(m.group(1)));
        if (path.equals("achievements.zip")) return zip(achievements());
        return null;
    }

    private static Matcher match(String regex, String path)
    {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    /** name.db built from name.sql once; padded, since the app takes a content database under 100 KB for a broken download. */
    private File database(String name) throws IOException
    {
        File db = new File(cache, name + ".db");
        if (db.exists()) return db;
        String sql = new String(Files.readAllBytes(new File(source, name + ".sql").toPath()), StandardCharsets.UTF_8);
        File part = new File(cache, name + ".part");
        part.delete();
        SQLiteDatabase out = SQLiteDatabase.openDatabase(part.getPath(), null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        try
        {
            for (String statement : sql.split(";\\s*\\n")) if (!statement.trim().isEmpty()) out.execSQL(statement);
            out.execSQL("CREATE TABLE Padding (Data BLOB)");
            out.execSQL("INSERT INTO Padding VALUES (zeroblob(?))", new Object[]{100 * 1024});
        }
        finally
        {
            out.close();
        }
        if (!part.renameTo(db)) throw new IOException("cannot store " + db);
        return db;
    }

    private List<Integer> ints(String dbName, String query, String... args) throws IOException
    {
        List<Integer> list = new ArrayList<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(database(dbName).getPath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        try (Cursor c = db.rawQuery(query, args))
        {
            while (c.moveToNext()) list.add(c.getInt(0));
        }
        finally
        {
            db.close();
        }
        return list;
    }

    /** The sounds (<AudioID>.mp3) of one level of words (w) or phrases (p) of a course; the first level's also those of the items in no lesson (the placement test's). */
    private Map<String, byte[]> sounds(String type, String lang, String level) throws IOException
    {
        String db = type.equals("w") ? "FEL_Words" : "FEL_Phrases";
        if (ints(db, "Select count(*) from Category where LanguageID = ? and LevelID = ?", lang, level).get(0) == 0) return null;
        Map<String, byte[]> files = new LinkedHashMap<>();
        for (int id : ints(db, "Select distinct AudioID from Presentations where PresentationID in (Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID = ?))"
                + " or (? = '1' and PresentationID not in (Select PresentationID from GroupRelations))", level, level))
            files.put(id + ".mp3", mp3());
        return files;
    }

    /** The letters' sounds and outlines and the example words' sounds and pictures of a course's alphabet. */
    private Map<String, byte[]> alphabet(String lang) throws IOException
    {
        Map<String, byte[]> files = new LinkedHashMap<>();
        String db = "FEL_Alphabet_Android_" + lang;
        String glyph = "[\"M10 10 L90 10 L90 90 L10 90 Z\"]";
        StringBuilder paths = new StringBuilder("{");
        for (int id : ints(db, "Select MediaID from Media where TypeID = 9 and LanguageID = ?", lang))
        {
            files.put("audio/l_" + id + ".mp3", mp3());
            paths.append(paths.length() > 1 ? "," : "").append('"').append(id).append("\":{\"c\":").append(glyph).append(",\"c1\":").append(glyph)
                    .append(",\"s\":").append(glyph).append(",\"s1\":").append(glyph).append('}');
        }
        for (int id : ints(db, "Select MediaID from Media where TypeID = 16 and LanguageID = ?", lang))
        {
            files.put("audio/w_" + id + ".mp3", mp3());
            files.put("images/w_" + id + ".png", png(id));
        }
        files.put("svg/paths.json", paths.append('}').toString().getBytes(StandardCharsets.UTF_8));
        return files;
    }

    /** Achievement icons: locked (<kind>_<n>.png) and unlocked (<kind>_f_<n>.png) for words, sentences, streak and time. */
    private Map<String, byte[]> achievements() throws IOException
    {
        Map<String, byte[]> files = new LinkedHashMap<>();
        for (String kind : new String[]{"wo", "se", "st", "ti"})
            for (int n = 1; n <= 10; n++)
            {
                files.put(kind + "_" + n + ".png", png(n));
                files.put(kind + "_f_" + n + ".png", png(n + 100));
            }
        return files;
    }

    private static byte[] zip(Map<String, byte[]> files) throws IOException
    {
        if (files == null) return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes))
        {
            List<String> dirs = new ArrayList<>();
            for (Map.Entry<String, byte[]> file : files.entrySet())
            {
                int slash = file.getKey().lastIndexOf('/');
                String dir = file.getKey().substring(0, slash + 1);
                if (slash > 0 && !dirs.contains(dir))
                {
                    dirs.add(dir);
                    zip.putNextEntry(new ZipEntry(dir));
                    zip.closeEntry();
                }
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** A quarter second of silence: MPEG-1 layer III frames, 128 kbit/s, 44.1 kHz, mono. */
    private static byte[] mp3()
    {
        byte[] data = new byte[417 * 10];
        for (int i = 0; i < data.length; i += 417)
        {
            data[i] = (byte) 0xFF;
            data[i + 1] = (byte) 0xFB;
            data[i + 2] = (byte) 0x90;
            data[i + 3] = (byte) 0xC4;
        }
        return data;
    }

    /** A 16 x 16 picture of one colour, picked by the item id. */
    private static byte[] png(int id) throws IOException
    {
        int rgb = (id * 0x3B5F17) & 0xFFFFFF;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(pixels))
        {
            for (int y = 0; y < 16; y++)
            {
                out.write(0);
                for (int x = 0; x < 16; x++) out.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(16).putInt(16).put((byte) 8).put((byte) 2).array());
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException
    {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        png.write(ByteBuffer.allocate(8).putInt(data.length).put(type.getBytes(StandardCharsets.US_ASCII)).array());
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
