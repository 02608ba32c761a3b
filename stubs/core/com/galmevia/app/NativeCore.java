// Stand-in for the native game core, the library "main" (C code that is not in this repo): the
// Robolectric shadows of the app's native methods. They do the plain work of the core's contract
// on the app's files and log each call with Log.i("native", ...); a game's process also writes
// each call to log.txt in the external files dir. No game is emulated: the game's screen says
// which game runs and how it starts.
package com.galmevia.app;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.system.Os;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.libsdl.app.SDLActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowActivity;

@DoNotInstrument
public final class NativeCore
{
    private NativeCore() {}

    // The game this process runs; null in the launcher's process.
    static String sGame;
    private static volatile int sExtractPercent, sCopyPercent;

    // A killed process starts the core anew.
    static void reset()
    {
        sGame = null;
    }

    static Context app()
    {
        return RuntimeEnvironment.getApplication();
    }

    static void log(String line)
    {
        Log.i("native", line);
        if (sGame == null)
            return;
        try (OutputStream out = new FileOutputStream(logFile(), true)) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w("native", "log.txt: " + e);
        }
    }

    static File logFile()
    {
        return new File(app().getExternalFilesDir(null), "log.txt");
    }

    static String stamp(long ms)
    {
        return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date(ms));
    }

    // Settings and the last game, one file that both processes read.
    static Properties settings()
    {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(app().getFilesDir(), "core.properties"))) {
            p.load(in);
        } catch (IOException e) {
            // No settings yet: the defaults.
        }
        return p;
    }

    static void store(String key, String value)
    {
        Properties p = settings();
        p.setProperty(key, value);
        try (OutputStream out = new FileOutputStream(new File(app().getFilesDir(), "core.properties"))) {
            p.store(out, null);
        } catch (IOException e) {
            Log.w("native", "settings: " + e);
        }
    }

    static int setting(String key)
    {
        List<String> ones = Arrays.asList("resolution", "battlespeed", "walkspeed", "runspeed",
                "surfspeed", "savespeed");
        String def = key.equals("volume") ? "100" : key.equals("ffspeed") ? "2"
                : ones.contains(key) ? "1" : "0";
        return Integer.parseInt(settings().getProperty(key, def));
    }

    static File gamesDir()
    {
        return new File(app().getFilesDir(), "games");
    }

    static File gameDir(String code)
    {
        return new File(gamesDir(), code);
    }

    static String title(String code)
    {
        try {
            return new String(Files.readAllBytes(new File(gameDir(code), "title").toPath()),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            return code;
        }
    }

    static boolean playable(String code)
    {
        return new File(gameDir(code), "rom.nds").isFile()
                && new File(gameDir(code), "files").isDirectory();
    }

    // Copies a file, telling the percentage done to progress (null: none).
    static void copy(File from, File to, int[] progress) throws IOException
    {
        long size = Math.max(1, from.length()), done = 0;
        try (InputStream in = new FileInputStream(from);
                OutputStream out = new FileOutputStream(to)) {
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) > 0) {
                out.write(b, 0, n);
                done += n;
                if (progress != null)
                    sCopyPercent = (int)(done * 100 / size);
            }
        }
    }

    // Backs the current save up into the game's backups folder; kind 0 before an import, 1
    // before a restore.
    static void backUp(String code, int kind) throws IOException
    {
        File save = new File(gameDir(code), "save.sav");
        if (!save.isFile())
            return;
        File dir = new File(gameDir(code), "backups");
        dir.mkdirs();
        String base = (kind == 0 ? "import-" : "restore-") + stamp(System.currentTimeMillis());
        File to = new File(dir, base + ".sav");
        for (int i = 2; to.exists(); i++)
            to = new File(dir, base + "-" + i + ".sav");
        copy(save, to, null);
    }

    static String when(File f)
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date(f.lastModified()));
    }

    @DoNotInstrument
    @Implements(LauncherCore.class)
    public static class Launcher
    {
        @Implementation
        protected static int nativeExtract(String packPath)
        {
            log("extract " + packPath);
            sExtractPercent = 0;
            try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(packPath)) {
                List<? extends java.util.zip.ZipEntry> all = java.util.Collections.list(zip.entries());
                int i = 0;
                for (java.util.zip.ZipEntry e : all) {
                    i++;
                    if (e.isDirectory() || !e.getName().startsWith("assets/"))
                        continue;
                    File to = new File(app().getFilesDir(), e.getName().substring(7));
                    to.getParentFile().mkdirs();
                    try (InputStream in = zip.getInputStream(e)) {
                        Files.copy(in, to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    }
                    sExtractPercent = i * 100 / all.size();
                }
            } catch (IOException e) {
                log("extract: " + e);
                return -1;
            }
            sExtractPercent = 100;
            return 0;
        }

        @Implementation
        protected static int nativeExtractPercent()
        {
            return sExtractPercent;
        }

        @Implementation
        protected static String nativeInit(String packPath)
        {
            log("init " + packPath);
            if (!new File(packPath).isFile())
                return "The game pack " + packPath + " can't be read.";
            gamesDir().mkdirs();
            return gamesDir().isDirectory() ? null : "No room for the games in " + gamesDir();
        }

        @Implementation
        protected static String[] nativeGames()
        {
            List<String> out = new ArrayList<>();
            String[] codes = gamesDir().list();
            if (codes != null) {
                Arrays.sort(codes);
                for (String code : codes) {
                    File dir = gameDir(code), save = new File(dir, "save.sav");
                    File cover = new File(dir, "cover"), link = new File(dir, "cover.url");
                    boolean rom = new File(dir, "rom.nds").isFile();
                    boolean files = new File(dir, "files").isDirectory();
                    String t = title(code);
                    String url = "", host = "";
                    if (cover.isFile() && link.isFile()) {
                        try {
                            url = new String(Files.readAllBytes(link.toPath()), StandardCharsets.UTF_8);
                            host = Uri.parse(url).getHost();
                        } catch (IOException e) {
                            url = "";
                        }
                    }
                    // The theme follows the code; the edition is the region letter's.
                    int h = code.hashCode();
                    char region = code.charAt(code.length() - 1);
                    String edition = region == 'E' ? "USA" : region == 'P' ? "Europe"
                            : region == 'J' ? "Japan" : "";
                    out.add(String.join("\t", code, t, t.split(" ")[0], playable(code) ? "1" : "0",
                            rom ? "1" : "0", files ? "1" : "0", save.isFile() ? "1" : "0", "-1",
                            Long.toString(save.isFile() ? save.lastModified() / 1000 : 0), host, url,
                            Long.toString(0x404040 | (h & 0xBFBFBF)), Long.toString(0x101010 | (h >>> 8 & 0x1F1F1F)),
                            Long.toString(0x203060 | (h & 0x3F3F7F)), "1", edition));
                }
            }
            log("games " + out.size());
            return out.toArray(new String[0]);
        }

        @Implementation
        protected static String nativeGameDir(String code)
        {
            return gameDir(code).getPath();
        }

        @Implementation
        protected static int nativeCopyPercent()
        {
            return sCopyPercent;
        }

        @Implementation
        protected static String nativeImportRom(String path, String[] label)
        {
            log("import rom " + path);
            sCopyPercent = 0;
            File rom = new File(path);
            byte[] head = new byte[16];
            try (InputStream in = new FileInputStream(rom)) {
                if (rom.length() < 512 || in.read(head) != 16)
                    return "Not a DS ROM: the file is too short for a ROM header.";
            } catch (IOException e) {
                return "The ROM can't be read: " + e.getMessage();
            }
            String t = new String(head, 0, 12, StandardCharsets.ISO_8859_1).replace("\0", "").trim();
            String code = new String(head, 12, 4, StandardCharsets.ISO_8859_1);
            if (!code.matches("[A-Z0-9]{4}") || !t.matches("[ -~]+"))
                return "Not a DS ROM: its header holds no title and game code.";
            File dir = gameDir(code);
            try {
                new File(dir, "files").mkdirs();
                copy(rom, new File(dir, "rom.nds"), new int[1]);
                Files.write(new File(dir, "title").toPath(), t.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                return "The ROM could not be copied: " + e.getMessage();
            }
            label[0] = t;
            return null;
        }

        @Implementation
        protected static String nativePlayableNames()
        {
            StringBuilder b = new StringBuilder();
            String[] codes = gamesDir().list();
            if (codes != null)
                for (String code : codes)
                    if (playable(code))
                        b.append(b.length() > 0 ? "\n" : "").append(title(code));
            return b.toString();
        }

        @Implementation
        protected static String nativeLastGame()
        {
            return settings().getProperty("last");
        }

        @Implementation
        protected static void nativeSetLastGame(String code)
        {
            log("last game " + code);
            store("last", code);
        }

        @Implementation
        protected static int nativeGet(int id)
        {
            return setting("launcher" + id);
        }

        @Implementation
        protected static void nativeSet(int id, int value)
        {
            log("set " + id + " " + value);
            store("launcher" + id, Integer.toString(value));
        }

        @Implementation
        protected static String nativeExportSave(String code, String dir, String[] label)
        {
            log("export save " + code);
            File save = new File(gameDir(code), "save.sav");
            if (!save.isFile())
                return "This game has no save yet.";
            label[0] = code + "-" + stamp(save.lastModified()) + ".sav";
            try {
                new File(dir).mkdirs();
                copy(save, new File(dir, label[0]), null);
            } catch (IOException e) {
                return "The save could not be written: " + e.getMessage();
            }
            return null;
        }

        @Implementation
        protected static String nativeImportSave(String code, String path)
        {
            log("import save " + code + " " + path);
            File from = new File(path);
            if (from.length() == 0)
                return "The file is empty or can't be read.";
            try {
                backUp(code, 0);
                copy(from, new File(gameDir(code), "save.sav"), null);
            } catch (IOException e) {
                return "The save could not be imported: " + e.getMessage();
            }
            return null;
        }

        @Implementation
        protected static String nativeSaveFileInfo(String code)
        {
            File save = new File(gameDir(code), "save.sav");
            return save.isFile() ? "Save: " + save.length() + " bytes, written " + when(save)
                    : "No save yet.";
        }

        @Implementation
        protected static String[] nativeBackups(String code)
        {
            File[] all = new File(gameDir(code), "backups").listFiles();
            if (all == null)
                return new String[0];
            Arrays.sort(all, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            String[] out = new String[all.length];
            for (int i = 0; i < all.length; i++)
                out[i] = all[i].getName() + "\t" + all[i].lastModified() / 1000 + "\t"
                        + (all[i].getName().startsWith("import-") ? 0 : 1);
            return out;
        }

        @Implementation
        protected static String nativeRestore(String code, String path)
        {
            log("restore " + code + " " + path);
            File from = new File(path);
            if (!from.isFile())
                return "The backup is gone.";
            try {
                File keep = File.createTempFile("restore", ".sav", app().getCacheDir());
                copy(from, keep, null);
                backUp(code, 1);
                copy(keep, new File(gameDir(code), "save.sav"), null);
                keep.delete();
            } catch (IOException e) {
                return "The backup could not be restored: " + e.getMessage();
            }
            return null;
        }

        @Implementation
        protected static String nativeRemove(String code)
        {
            log("remove " + code);
            File dir = gameDir(code);
            File[] files = new File(dir, "files").listFiles();
            if (files != null)
                for (File f : files)
                    f.delete();
            new File(dir, "files").delete();
            new File(dir, "rom.nds").delete();
            return playable(code) ? "The game's files could not be removed." : null;
        }

        @Implementation
        protected static boolean nativeCoverWanted(String code)
        {
            return !new File(gameDir(code), "cover").isFile();
        }

        @Implementation
        protected static String nativeFetchCover(String code)
        {
            String base = Os.getenv("COVERS_URL");
            if (base == null || base.isEmpty())
                return "COVERS_URL is not set";
            String url = base + code + ".png";
            log("cover " + url);
            int status = LauncherCore.httpGet(url, new File(gameDir(code), "cover").getPath());
            if (status == -1)
                return LauncherCore.httpWhy();
            if (status != 200)
                return "HTTP " + status;
            try {
                Files.write(new File(gameDir(code), "cover.url").toPath(),
                        url.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                return e.toString();
            }
            return null;
        }
    }

    @DoNotInstrument
    @Implements(SDLActivity.class)
    public static class Sdl extends ShadowActivity
    {
        @Implementation
        protected static void nativeSetenv(String name, String value)
        {
            try {
                Os.setenv(name, value, true);
            } catch (Exception e) {
                Log.w("native", "setenv " + name + ": " + e);
            }
            log("setenv " + name + "=" + value);
        }

        // The game's main: rotates the last log, then draws the game's screen.
        @Implementation
        protected static int nativeRunMain(String library, String function, Object arguments)
        {
            // Unlike SDL's own SDLActivity.nativeRunMain, which loads the named library and runs
            // the named function with the arguments, this shadow ignores all three. It rotates
            // log.txt, adds plain text views and a Settings button to the activity's content, and
            // returns 0 without running any game.
            File log = logFile();
            if (log.isFile()) {
                File logs = new File(log.getParentFile(), "logs");
                logs.mkdirs();
                log.renameTo(new File(logs, "galmevia-" + stamp(log.lastModified()) + ".log"));
            }
            String code = Os.getenv("GALMEVIA_GAME");
            sGame = code != null ? code : "";
            log("main: game " + code + " start " + setting("launcher" + LauncherCore.START)
                    + " layout " + setting("launcher" + LauncherCore.LAYOUT));
            Activity a = SDLActivity.getContext();
            LinearLayout screen = new LinearLayout(a);
            screen.setOrientation(LinearLayout.VERTICAL);
            screen.addView(text(a, code == null ? "No game: GALMEVIA_GAME is not set"
                    : "Playing " + title(code) + " (" + code + ")"));
            screen.addView(text(a, setting("launcher" + LauncherCore.START) == 1
                    ? "Starts from the save" : "Starts at the title screen"));
            screen.addView(text(a, setting("launcher" + LauncherCore.LAYOUT) == 1
                    ? "Screens side by side" : "Screens stacked"));
            Button settings = new Button(a);
            settings.setText("Settings");
            settings.setOnClickListener(v -> SettingsScreen.show(a));
            screen.addView(settings);
            ((ViewGroup)a.findViewById(android.R.id.content)).addView(screen);
            return 0;
        }

        static TextView text(Context c, String s)
        {
            TextView t = new TextView(c);
            t.setText(s);
            t.setTextColor(0xFFFFFFFF);
            return t;
        }
    }

    @DoNotInstrument
    @Implements(GalmeviaActivity.class)
    public static class Window extends Sdl
    {
        @Implementation
        protected static void nativeInsets(int left, int top, int right, int bottom, float density)
        {
            log("insets " + left + " " + top + " " + right + " " + bottom + " density " + density);
        }

        @Implementation
        protected static void nativeVsync(long frameTimeNanos)
        {
            log("vsync " + frameTimeNanos);
        }
    }

    @DoNotInstrument
    @Implements(Platform.class)
    public static class Power
    {
        @Implementation
        protected static void nativeThermal(int status)
        {
            log("thermal " + status);
        }

        @Implementation
        protected static void nativeLowPower(int enabled)
        {
            log("battery saver " + enabled);
        }

        @Implementation
        protected static void nativeRate(float hz, int mode)
        {
            log("rate " + hz + " Hz mode " + mode);
        }
    }

    @DoNotInstrument
    @Implements(SettingsScreen.class)
    public static class Settings
    {
        @Implementation
        protected static int nativeGet(String key)
        {
            // Auto runs the CPU renderer here.
            if (key.equals("active"))
                return setting("renderer") == 2 ? 2 : 1;
            return setting(key);
        }

        @Implementation
        protected static void nativeSet(String key, int value)
        {
            log("set " + key + " " + value);
            if (!key.equals("volumelive"))
                store(key, Integer.toString(value));
        }

        @Implementation
        protected static String nativeStatus()
        {
            int k = setting("resolution");
            return (nativeGet("active") == 2 ? "GPU" : "CPU") + " renderer, " + 256 * k + " x "
                    + 384 * k;
        }

        @Implementation
        protected static String nativeFast3DWhyNot()
        {
            return nativeGet("active") == 2 ? null : "the CPU renderer draws";
        }

        @Implementation
        protected static void nativeShown()
        {
            log("settings shown: game paused");
        }

        @Implementation
        protected static void nativeClosed()
        {
            log("settings closed: game resumed");
        }

        @Implementation
        protected static boolean nativeSaveFirstPossible()
        {
            return sGame != null && playable(sGame);
        }

        @Implementation
        protected static void nativeSaveFirst(int what)
        {
            log("save first, then " + (what == 0 ? "restart" : "games"));
            try {
                Files.write(new File(gameDir(sGame), "save.sav").toPath(),
                        ("save of " + sGame + " at " + stamp(System.currentTimeMillis()))
                                .getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                log("save: " + e);
            }
            leave(what == 0 ? sGame : null);
        }

        @Implementation
        protected static void nativeRestart()
        {
            log("restart");
            leave(sGame);
        }

        @Implementation
        protected static void nativeGames()
        {
            log("games");
            leave(null);
        }

        @Implementation
        protected static void nativePerfTest()
        {
            log("performance test started");
        }

        static void leave(String code)
        {
            ((GalmeviaActivity)SDLActivity.getContext()).leaveGame(code);
        }
    }
}
