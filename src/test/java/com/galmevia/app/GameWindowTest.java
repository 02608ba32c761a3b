package com.galmevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.system.Os;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameWindowTest
{
    private final Phone phone = new Phone();
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void extrasAndDensityReachTheCoreBeforeMainLoads() throws Exception
    {
        String shown = Steps.playing(phone, "GALMEVIA_X=1 SDL_Y=a=b OTHER=3");
        int main = shown.indexOf("SDL: loadLibrary main");
        for (String set : new String[] {"GALMEVIA_X=1", "SDL_Y=a=b", "GALMEVIA_GAME=IRBO",
                "GALMEVIA_DENSITY=1.0", "GALMEVIA_APP_BUILD=1.0 (1)"}) {
            int at = shown.indexOf("native: setenv " + set);
            assertTrue(shown, at > 0 && at < main);
        }
        assertFalse(shown.contains("OTHER"));
    }

    @Test
    public void onlyStringExtrasWithTheTwoPrefixesAreCopied()
    {
        Intent i = new Intent(app, GalmeviaActivity.class).putExtra("GALMEVIA_N", 5)
                .putExtra("GALMEVIA_S", "s").putExtra("XSDL_T", "t").putExtra("SDL_U", "u");
        Robolectric.buildActivity(GalmeviaActivity.class, i).setup();
        assertNull(Os.getenv("GALMEVIA_N"));
        assertEquals("s", Os.getenv("GALMEVIA_S"));
        assertNull(Os.getenv("XSDL_T"));
        assertEquals("u", Os.getenv("SDL_U"));
    }

    @Test
    public void insetsAndVsyncReachTheCoreWhileResumed() throws Exception
    {
        String shown = Steps.playing(phone, "");
        assertTrue(shown, shown.contains("native: insets 0 0 0 0 density 1.0"));
        assertTrue(phone.act("wait 200").contains("native: vsync"));
        phone.act("back");
        assertFalse(phone.act("wait 200").contains("native: vsync"));
    }

    @Test
    public void thermalAndBatterySaverStateReachTheCore() throws Exception
    {
        String shown = Steps.playing(phone, "");
        assertTrue(shown.contains("native: thermal 0"));
        assertTrue(shown.contains("native: battery saver 0"));
        PowerManager pm = app.getSystemService(PowerManager.class);
        shadowOf(pm).setIsPowerSaveMode(true);
        app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        shadowOf(pm).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        shown = phone.act("wait 100");
        assertTrue(shown, shown.contains("native: battery saver 1"));
        assertTrue(shown.contains("native: thermal 3"));
    }

    @Test
    public void frameRateVoteIs60AndDrops30WhileSettingsAreOpen() throws Exception
    {
        assertTrue(Steps.playing(phone, "").contains("native: rate 60.0 Hz mode 1"));
        assertTrue((phone.act("tap Settings") + phone.act("wait 100"))
                .contains("native: rate 30.0 Hz mode 0"));
        assertTrue((phone.act("tap Done") + phone.act("wait 100"))
                .contains("native: rate 60.0 Hz mode 1"));
    }

    private File testlabEnv(String text) throws Exception
    {
        File f = new File(app.getExternalFilesDir(null), "testlab.env");
        Files.write(f.toPath(), String.valueOf(text).getBytes());
        return f;
    }

    @Test
    public void testLoopSetsItsKeysAndEndsWithTheLogCopied() throws Exception
    {
        testlabEnv("GALMEVIA_TESTLAB_SECONDS=5\nGALMEVIA_K=v\n");
        String shown = phone.act("launch com.google.intent.action.TEST_LOOP");
        assertTrue(shown, shown.contains("native: setenv GALMEVIA_K=v"));
        assertTrue(shown.contains("ending after 5 s"));
        String s = phone.act("wait 4800");
        assertFalse(s, s.contains("(home screen)"));
        assertTrue(phone.act("wait 300").contains("(home screen)"));
        assertTrue(new File(app.getExternalFilesDir("testlab"), "log.txt").length() > 0);
    }

    private int seconds(String env) throws Exception
    {
        File f = testlabEnv(env);
        if (env == null)
            f.delete();
        ShadowLog.clear();
        Robolectric.buildActivity(GalmeviaActivity.class,
                new Intent("com.google.intent.action.TEST_LOOP")).setup();
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("galmevia"))
            if (l.msg.startsWith("testlab: game loop, ending after "))
                return Integer.parseInt(l.msg.split(" ")[5]);
        return -1;
    }

    @Test
    public void testlabEnvLines() throws Exception
    {
        assertEquals(120, seconds(null));
        assertEquals(7, seconds("# GALMEVIA_TESTLAB_SECONDS=9\nGALMEVIA_TESTLAB_SECONDS=7\n"
                + "=5\nGALMEVIA_TESTLAB_SECONDS\nGALMEVIA_TESTLAB_SECONDS=x\n GALMEVIA_A = b \n#SDL_C=d\n"));
        assertEquals("b", Os.getenv("GALMEVIA_A"));
        assertNull(Os.getenv("SDL_C"));
        assertEquals(4, seconds("GALMEVIA_TESTLAB_SECONDS=3\nGALMEVIA_TESTLAB_SECONDS=4\n"));
    }
}
