/*
 * Loads the native library named "main" on first use of the class and exposes its entry points as
 * static methods. games() and backups() turn the tab-separated lines returned by nativeGames and
 * nativeBackups into Game and Backup lists, dropping lines that are too short. httpGet downloads
 * over https only, following redirects by hand, and keeps the reason for its last failure in one
 * static field that httpWhy returns. The class has no instances, and that field is its only
 * mutable state.
 */
package com.galmevia.app;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher's bridge to the native library: the game list, backups,
 * settings, imports and cover downloads.
 */
final class LauncherCore
{
    static final String TAG = "galmevia";

    static {
        // Runs once, when the class is initialised, so every native method below is bound before
        // its first call; if the library cannot be loaded, that first use of the class fails.
        System.loadLibrary("main");
    }

    /**
     * Never instantiated; all members are static.
     */
    private LauncherCore() {}

    static native String nativeInit(String packPath);

    static native String nativePlayableNames();

    static native String nativeLastGame();
    
    static native void nativeSetLastGame(String code);

    static native String nativeImportRom(String path, String[] label);

    static native String nativeExportSave(String code, String dir,
            String[] label);

    static native int nativeExtract(String packPath);

    static native int nativeExtractPercent();

    static native int nativeCopyPercent();

    // Setting ids for nativeSet and nativeGet
    static final int START = 0, LAYOUT = 1, COVERS = 2, SKIPMENU = 3;

    static native void nativeSet(int id, int value);

    static native int nativeGet(int id);

    // One game of the library, parsed from a tab-separated line.
    static final class Game
    {
        String code;
        String title;
        String shortName;
        boolean playable;
        boolean hasRom;
        boolean hasFiles;
        boolean hasSave;
        long playSeconds = -1L;
        long saved;
        String coverSource = "";
        String coverLink = "";

        // Theme: three RGB colors and a fourth value; the defaults are
        // used when the line has no theme fields.
        int[] theme = {0x3D8BFF, 0x0B0F1A, 0x1E5BD8, 1};

        String edition = "";

        /**
         * Returns null for fewer than nine fields. The cover fields are read only from eleven
         * fields up, and the theme and edition only from sixteen up. A twelve-field line, for
         * example, sets the cover source and link but keeps the default theme and an empty
         * edition. A non-numeric play time or save time throws NumberFormatException, which is not
         * caught here.
         */
        static Game parse(String line)
        {
            // The -1 limit keeps empty trailing fields.
            String[] f = line.split("\t", -1);

            if (f.length < 9)
                return null;

            Game g = new Game();

            g.code = f[0];
            g.title = f[1];
            g.shortName = f[2];
            g.playable = f[3].equals("1");
            g.hasRom = f[4].equals("1");
            g.hasFiles = f[5].equals("1");
            g.hasSave = f[6].equals("1");
            g.playSeconds = Long.parseLong(f[7]);
            g.saved = Long.parseLong(f[8]);

            if (f.length > 10) {
                g.coverSource = f[9];
                g.coverLink = f[10];
            }

            if (f.length > 15) {
                // Colors go through Long and are then cast, so an unsigned value such as
                // 4294967295 keeps its low 32 bits and becomes -1 instead of failing
                // Integer.parseInt.
                g.theme = new int[] {
                        (int)Long.parseLong(f[11]), (int)Long.parseLong(f[12]),
                        (int)Long.parseLong(f[13]),
                        Integer.parseInt(f[14])
                };
                g.edition = f[15];
            }

            return g;
        }
    }

    static List<Game> games()
    {
        List<Game> out = new ArrayList<>();
        String[] lines = nativeGames();

        if (lines == null)
            return out;

        for (String line : lines) {
            // A null entry ends the list, and entries after it are not read.
            if (line == null)
                break;

            Game g = Game.parse(line);

            if (g != null)
                out.add(g);
        }
        return out;
    }

    // Why the last httpGet failed; empty after a success.
    private static String sWhy = "";

    static String httpWhy()
    {
        return sWhy;
    }

    // Downloads an https address into the file at path, following up to
    // 5 https redirects. Returns the HTTP status, or -1 with httpWhy() set.
    static int httpGet(String url, String path)
    {
        // Cleared first, so a successful call leaves httpWhy empty. The field is shared, so each
        // call overwrites the reason left by the one before.
        sWhy = "";
        HttpURLConnection c = null;

        try {
            if (!url.startsWith("https://")) {
                sWhy = "https only";
                return -1;
            }

            // Requests are made at hops 0 to 4. A redirect answer at hop 4 reaches hop 5 and
            // fails, so at most four redirects are followed.
            for (int hop = 0; ; ++hop) {
                if (hop == 5) {
                    sWhy = "too many redirects";
                    return -1;
                }
                c = (HttpURLConnection)new URL(url).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                c.setInstanceFollowRedirects(false);
                c.setRequestProperty("User-Agent",
                        "bw-port-launcher/1.0 (a Pokemon Black/White port's"
                        + " game launcher; one cover per game)");

                // Redirects are followed by hand, https only.
                int code = c.getResponseCode();

                // A 3xx answer without a Location header does not loop; it falls through and is
                // returned as its status code.
                if (code >= 300 && code < 400
                        && c.getHeaderField("Location") != null) {
                    url = new URL(new URL(url), c.getHeaderField("Location"))
                            .toString();
                    c.disconnect();
                    c = null;
                    if (!url.startsWith("https://")) {
                        sWhy = "redirect to a non-https address";
                        return -1;
                    }
                    continue;
                }
                // Any status other than 200 is returned without creating the file, and httpWhy
                // stays empty, e.g. 404 returns 404.
                if (code != HttpURLConnection.HTTP_OK)
                    return code;

                try (InputStream in = c.getInputStream();
                        FileOutputStream out = new FileOutputStream(
                                new File(path))) {
                    byte[] b = new byte[65536];
                    long total = 0;
                    int n;

                    while ((n = in.read(b)) > 0) {
                        total += n;
                        // The answer is capped at 10 MB.
                        if (total > 10L * 1024 * 1024) {
                            sWhy = "the answer is over 10 MB";
                            new File(path).delete();
                            return -1;
                        }
                        out.write(b, 0, n);
                    }
                    return HttpURLConnection.HTTP_OK;
                }
            }
        } catch (Exception e) {
            // Any exception, such as a malformed address or a 15 s timeout, becomes -1, with the
            // exception's class name and message as the reason.
            sWhy = e.getClass().getSimpleName()
                    + (e.getMessage() != null ? ": " + e.getMessage() : "");
            Log.i(TAG, "cover: " + sWhy);
            return -1;
        } finally {
            // Runs on every exit, including returns from inside the loop. Redirects already
            // disconnect and null c, so only the connection still open is closed here.
            if (c != null)
                c.disconnect();
        }
    }

    static final class Backup
    {
        String name;
        long when;
        int kind;
    }

    static List<Backup> backups(String code)
    {
        List<Backup> out = new ArrayList<>();
        String[] lines = nativeBackups(code);

        if (lines == null)
            return out;

        for (String line : lines) {
            // Without the -1 limit, empty trailing fields are dropped, so a line then needs three
            // non-empty leading fields. A non-numeric time or kind throws.
            String[] f = line.split("\t");

            if (f.length < 3)
                continue;

            Backup b = new Backup();
            b.name = f[0];
            b.when = Long.parseLong(f[1]);
            b.kind = Integer.parseInt(f[2]);
            out.add(b);
        }
        return out;
    }

    static native boolean nativeCoverWanted(String code);

    static native String[] nativeBackups(String code);

    static native String nativeRestore(String code, String path);

    static native String nativeSaveFileInfo(String code);

    static native String nativeImportSave(String code, String path);

    static native String nativeGameDir(String code);

    static native String nativeRemove(String code);

    static native String[] nativeGames();

    static native String nativeFetchCover(String code);
}
