package com.galmevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.system.Os;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
    private final Phone phone = new Phone();

    @Test
    public void startPreparesThenShowsTheLibrary() throws Exception
    {
        assertTrue(phone.act("launch").contains("Preparing 0%"));
        String shown = phone.act("wait 300");
        assertTrue(shown, shown.contains("No game can be played yet: import a ROM first."));
        assertTrue(shown.contains("Import ROM"));
    }

    @Test
    public void importRomListsTheGameOrSaysWhy() throws Exception
    {
        String shown = Steps.imported(phone, "");
        assertTrue(shown, shown.contains("Imported POKEMON W"));
        assertTrue(shown.contains("Ready to play:\n  POKEMON W"));
        phone.act("tap Import ROM");
        phone.act("pick " + Steps.file(new byte[100]));
        shown = phone.act("wait 300");
        assertTrue(shown, shown.contains("Not a DS ROM"));
        phone.act("tap Import ROM");
        phone.act("pick " + Steps.rom("\u0001\u0002", "ab!?"));
        shown = phone.act("wait 300");
        assertTrue(shown, shown.contains("Not a DS ROM: its header holds no title and game code."));
        assertEquals(1, LauncherCore.games().size());
    }

    @Test
    public void tapPlaysTheGameWithItsCodeAndTheLaunchersExtras() throws Exception
    {
        String shown = Steps.playing(phone, "GALMEVIA_X=1 SDL_Y=2 OTHER=3");
        assertTrue(shown, shown.contains("Playing POKEMON W (IRBO)"));
        assertEquals("IRBO", Os.getenv("GALMEVIA_GAME"));
        assertEquals("1", Os.getenv("GALMEVIA_X"));
        assertEquals("2", Os.getenv("SDL_Y"));
        assertNull(Os.getenv("OTHER"));
        assertEquals("IRBO", LauncherCore.nativeLastGame());
    }

    @Test
    public void gameLinesParseByTheirFieldCount()
    {
        assertNull(LauncherCore.Game.parse("A\tB\tC\t1\t1\t1\t0\t5"));
        LauncherCore.Game g = LauncherCore.Game.parse("IRBO\tPOKEMON W\tPOKEMON\t1\t1\t0\t1\t3600\t99");
        assertTrue(g.playable && g.hasRom && !g.hasFiles && g.hasSave);
        assertEquals(3600, g.playSeconds);
        assertEquals(99, g.saved);
        assertEquals("", g.coverSource);
        assertEquals(0x3D8BFF, g.theme[0]);
        g = LauncherCore.Game.parse("IRBO\tT\tS\t0\t0\t0\t0\t-1\t0\tlocalhost\thttps://x/IRBO.png\t1\t2\t3\t4");
        assertEquals("localhost", g.coverSource);
        assertEquals(0x3D8BFF, g.theme[0]);
        assertEquals("", g.edition);
        g = LauncherCore.Game.parse("IRBO\tT\tS\t0\t0\t0\t0\t-1\t0\t\t\t4294967295\t2\t3\t4\tUSA");
        assertEquals(-1, g.theme[0]);
        assertEquals(4, g.theme[3]);
        assertEquals("USA", g.edition);
        assertFalse(g.playable);
    }
}
