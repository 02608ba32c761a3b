/*
 * Robolectric tests that drive the in-game settings screen and log sharing through a Phone, which
 * takes text commands such as "launch", "tap X", "wait 300", "slide volume 40" and "back" and
 * returns what the screen then shows. Most tests first reach a running game with Steps.playing and
 * then assert on that text. They also check values read back with SettingsScreen.nativeGet, the
 * log.txt written under the external files dir, and the log content provider at
 * LogShare.AUTHORITY. The "native: ..." lines and the files come from the shadows in NativeCore,
 * which keep settings in core.properties and append each call to log.txt once a game runs.
 */
package com.galmevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.system.Os;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
    /**
     * JUnit builds a new test instance per test, so each test starts with a fresh Phone.
     */
    private final Phone phone = new Phone();
    /**
     * The NativeCore shadows write log.txt here and rotate older logs into its logs folder, so the
     * log tests read and write files under this dir.
     */
    private final File ext = RuntimeEnvironment.getApplication().getExternalFilesDir(null);

    @Test
    public void settingsShowSectionsGreyRowsAndWriteValues() throws Exception
    {
        // With no extras, this imports the POKEMON W ROM and starts it; it throws, with the screen
        // text, if the game is not shown playing.
        Steps.playing(phone, "");
        String shown = phone.act("tap Settings");
        assertTrue(shown, shown.contains("SOUND") && shown.contains("Speed  ›"));
        // ffspeed has no stored value yet, so NativeCore.setting gives its default of 2, shown as
        // 2x.
        assertTrue(phone.act("tap Speed").contains("Fast-forward speed  2x  ▾"));
        assertTrue(phone.act("back").contains("Rendering  ›"));
        phone.act("tap Rendering");
        phone.act("tap Renderer");
        // Once the CPU renderer is chosen, the rows that need the GPU renderer are shown greyed.
        shown = phone.act("tap CPU (vcore)");
        assertTrue(shown, shown.contains("Antialiasing (greyed)") && shown.contains("3D renderer (greyed)"));
        assertTrue(shown.contains("Texture smoothing (greyed)"));
        phone.act("tap Resolution");
        // After the resolution is set to 2x, texture smoothing is no longer greyed and shows its
        // value Off.
        assertTrue(phone.act("tap 2x").contains("Texture smoothing  Off  ▾\n"));
        phone.act("back");
        shown = phone.act("slide volume 40");
        assertTrue(shown, shown.contains("[slider slider:volume 40]  40%"));
        // The drag first sends volumelive, which the shadow logs but never stores, and then the
        // stored volume; the index comparison checks that order in the shown log.
        assertTrue(shown.indexOf("native: set volumelive 40") < shown.indexOf("native: set volume 40"));
        // The value is read back from core.properties through the shadow, so the slide was really
        // stored.
        assertEquals(40, SettingsScreen.nativeGet("volume"));
        // A D-pad step is stored too, with no drag around it.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing())
                d.getWindow().getDecorView().findViewWithTag("slider:volume").onKeyDown(
                        KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // One D-pad right press takes 40 to 45, a step of 5, and stores it with no drag start or
        // end around it.
        assertEquals(45, SettingsScreen.nativeGet("volume"));
        // Done runs nativeClosed, whose log line is the proof that the game was told to resume.
        assertTrue(phone.act("tap Done").contains("settings closed: game resumed"));
        assertFalse(SettingsScreen.isOpen());
    }

    @Test
    public void rowsGreyByRendererMetricsAndResolutionWithTheirNotes() throws Exception
    {
        Steps.playing(phone, "");
        // These are stored before Settings opens, so the first screen already reflects them; with
        // renderer 2, the shadow's nativeGet("active") answers 2, the GPU.
        SettingsScreen.nativeSet("renderer", 2);
        SettingsScreen.nativeSet("metrics", 1);
        SettingsScreen.nativeSet("renderer3d", 1);
        String shown = phone.act("tap Settings");
        // With metrics set to 1, the Corner row and its two choices appear.
        assertTrue(shown, shown.contains("Corner  Top left  Top right\n"));
        shown = phone.act("tap Rendering");
        assertTrue(shown, shown.contains("Antialiasing  Off  ▾\n") && shown.contains("Lines (greyed)"));
        // nativeStatus gives the renderer and 256 x 384 times the resolution, which still has its
        // default of 1.
        assertTrue(shown.contains("Drawing now: GPU renderer, 256 x 384\n  Texture"));
        phone.act("tap Renderer");
        // With the CPU renderer, active becomes 1, so the status says CPU and nativeFast3DWhyNot
        // returns the reason quoted in the 3D renderer note.
        shown = phone.act("tap CPU (vcore)");
        assertTrue(shown, shown.contains("Drawing now: CPU renderer, 256 x 384\n  Antialiasing and the 3D"
                + " renderer need the GPU renderer.\n  3D renderer Fast: not on this GPU (the CPU renderer"
                + " draws); the exact renderer draws.\n  Texture"));
    }

    @Test
    public void restartGamesSaveFirstAndPerformanceTest() throws Exception
    {
        Steps.playing(phone, "");
        phone.act("tap Settings");
        phone.act("tap Run performance test");
        phone.act("tap Start");
        // The shadow's nativePerfTest only logs; its line reaches log.txt because a game runs, so
        // sGame is set.
        assertTrue(Files.readString(new File(ext, "log.txt").toPath()).contains("performance test started"));
        phone.act("tap Settings");
        phone.act("tap Restart to title");
        // nativeRestart leaves with the running game's own code, so the launcher shows the restart
        // of IRBO and then the game again.
        String shown = phone.act("tap Restart");
        assertTrue(shown, shown.contains("leaving the game: restart IRBO") && shown.contains("Playing POKEMON W"));
        phone.act("tap Settings");
        phone.act("tap Games");
        // Save first writes save.sav before going to the library, so the library now has a save
        // time to show as Last save.
        shown = phone.act("tap Save first");
        assertTrue(shown, shown.contains("Ready to play:") && shown.contains("Last save: "));
        phone.act("tap POKEMON W");
        phone.act("tap Settings");
        phone.act("tap Games");
        // A second tap on Games takes the choice that leaves without a save, back to the library
        // with its Import ROM row.
        assertTrue(phone.act("tap Games").contains("Import ROM"));
    }

    @Test
    public void shareLatestLogReadsLogTxtAndTheRotatedLog() throws Exception
    {
        Steps.playing(phone, "");
        phone.act("tap Settings");
        String shown = phone.act("tap Share latest log");
        assertTrue(shown, shown.contains("android.intent.action.CHOOSER"));
        // Before any rotation, only log.txt exists, so a single file goes through the chooser. The
        // provider names it galmevia-current.log, and its first line is the one the shadow's
        // nativeRunMain writes, with start and layout at their default of 0.
        assertTrue(shown, shown.matches("(?s).*shared content://com.galmevia.app.logs/log.txt: "
                + "galmevia-current.log, \\d+ bytes, first line: main: game IRBO start 0 layout 0.*"));
        phone.act("tap Restart to title");
        // The restart runs the game's main again, which renames log.txt into
        // logs/galmevia-<stamp>.log, so two logs now exist and both are sent.
        phone.act("tap Restart");
        phone.act("tap Settings");
        shown = phone.act("tap Share latest log");
        assertTrue(shown, shown.contains("SEND_MULTIPLE") && shown.contains("/logs/galmevia-"));
    }

    @Test
    public void logProviderServesOnlyTheLogsAndOnlyToRead() throws Exception
    {
        ContentResolver r = RuntimeEnvironment.getApplication().getContentResolver();
        new File(ext, "logs").mkdirs();
        // Three files of five bytes each ("line\n"): two have names the provider serves and one
        // does not.
        for (String name : new String[] {"log.txt", "logs/galmevia-1.log", "logs/other.log"})
            Files.write(new File(ext, name).toPath(), "line\n".getBytes());
        String base = "content://" + LogShare.AUTHORITY;
        try (Cursor c = r.query(Uri.parse(base + "/log.txt"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("galmevia-current.log", c.getString(0));
            // Column 0 is the shown name and column 1 the size, 5 bytes here.
            assertEquals(5, c.getLong(1));
        }
        assertEquals("line", new String(r.openInputStream(Uri.parse(base + "/logs/galmevia-1.log")).readAllBytes()).trim());
        // Other names in logs, subfolders, a dot name, paths outside logs and a galmevia log that
        // does not exist all give a null cursor.
        for (String path : new String[] {"/logs/other.log", "/logs/x/galmevia-1.log", "/logs/galmevia-..", "/a.txt", "/logs/galmevia-2.log"})
            assertNull(path, r.query(Uri.parse(base + path), null, null, null, null));
        try {
            // Any mode that could write is refused with a SecurityException whose message the
            // catch checks.
            r.openFileDescriptor(Uri.parse(base + "/log.txt"), "rw");
            fail();
        } catch (SecurityException e) {
            assertEquals("read only", e.getMessage());
        }
    }

    @Test
    public void shareSendsNoneOneOrTwoLogs() throws Exception
    {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        LogShare.share(a);
        // With neither log.txt nor a logs folder, a toast is shown and no intent is started.
        assertEquals("The app has not written a log yet", ShadowToast.getTextOfLatestToast());
        File logs = new File(ext, "logs");
        logs.mkdirs();
        Files.write(new File(logs, "galmevia-20260101-000000.log").toPath(), "a".getBytes());
        // A single rotated log with no log.txt is sent with ACTION_SEND.
        LogShare.share(a);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Files.write(new File(logs, "galmevia-20261231-000000.log").toPath(), "b".getBytes());
        Files.write(new File(ext, "log.txt").toPath(), "c".getBytes());
        // With log.txt and two rotated logs, only log.txt and the 20261231 log are sent. That log
        // is the later one by name and by write order; the 20260101 log is left out.
        LogShare.share(a);
        send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("[content://com.galmevia.app.logs/log.txt, content://com.galmevia.app.logs/logs/galmevia-20261231-000000.log]",
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class).toString());
    }

    @Test
    public void leavingTheGameEndsItsProcessAndHandsBackTheExtras() throws Exception
    {
        // GALMEVIA_X is an extra the game should get again when it restarts; GALMEVIA_IMPORT_TEST
        // is one it should not get.
        Steps.playing(phone, "GALMEVIA_X=1 GALMEVIA_IMPORT_TEST=1");
        phone.act("tap Settings");
        phone.act("tap Games");
        String shown = phone.act("tap Games");
        assertTrue(shown, shown.contains("leaving the game: the library") && shown.contains("Import ROM"));
        // Leaving the game clears GALMEVIA_GAME, so the launcher's environment no longer names a
        // game.
        assertNull(Os.getenv("GALMEVIA_GAME"));
        shown = phone.act("tap POKEMON W");
        // Starting the game again sets GALMEVIA_X once more through nativeSetenv, whose call is
        // logged.
        assertTrue(shown, shown.contains("native: setenv GALMEVIA_X=1"));
        // Although it carries the GALMEVIA_ prefix, the import-test extra is not set in the game's
        // environment.
        assertNull(Os.getenv("GALMEVIA_IMPORT_TEST"));
    }
}
