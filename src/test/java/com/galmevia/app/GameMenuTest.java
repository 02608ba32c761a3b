package com.galmevia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class GameMenuTest
{
    private final Phone phone = new Phone();

    private String menu(String item) throws Exception
    {
        phone.act("tap menu:IRBO");
        return phone.act("tap " + item);
    }

    private static byte[] save() throws Exception
    {
        return Files.readAllBytes(new File(LauncherCore.nativeGameDir("IRBO"), "save.sav").toPath());
    }

    @Test
    public void saveImportInfoAndExport() throws Exception
    {
        Steps.imported(phone, "");
        assertTrue(menu("Export save").contains("This game has no save yet."));
        byte[] bytes = "SAVE".repeat(128).getBytes();
        menu("Import save");
        assertTrue(phone.act("pick " + Steps.file(bytes)).contains("Save imported"));
        assertTrue(menu("Save info").contains("Save: 512 bytes"));
        phone.act("tap OK");
        assertTrue(menu("Export save").contains("Save exported to saves/"));
        File[] saves = RuntimeEnvironment.getApplication().getExternalFilesDir("saves").listFiles();
        assertEquals(1, saves.length);
        assertArrayEquals(bytes, Files.readAllBytes(saves[0].toPath()));
    }

    @Test
    public void backupsListTheReplacedSaveAndRestoreIt() throws Exception
    {
        Steps.imported(phone, "");
        byte[] first = "ONE".repeat(10).getBytes();
        menu("Import save");
        phone.act("pick " + Steps.file(first));
        menu("Import save");
        phone.act("pick " + Steps.file("TWO".getBytes()));
        String shown = menu("Backups");
        assertTrue(shown, shown.contains("import-"));
        phone.act("tap " + shown.split("\n")[1].substring(4));
        assertTrue(phone.act("tap Restore").contains("restored"));
        assertArrayEquals(first, save());
        assertEquals(2, LauncherCore.backups("IRBO").size());
    }

    @Test
    public void removeAsksThenTheGameCantBePlayed() throws Exception
    {
        Steps.imported(phone, "");
        assertTrue(menu("Remove").contains("Remove POKEMON W?"));
        String shown = phone.act("tap Remove");
        assertTrue(shown, shown.contains("Can't be played: the ROM is missing"));
        assertTrue(shown.contains("No game can be played yet"));
        assertTrue(phone.act("tap POKEMON W").contains("Can't be played"));
    }

    @Implements(LauncherCore.class)
    public static class BackupLines
    {
        @Implementation
        protected static String[] nativeBackups(String code)
        {
            return new String[] {"a.sav\t10\t0", "b.sav\t20", "\t30\t1", "c.sav\t\t", "d.sav\t40\t1\tmore"};
        }
    }

    @Test
    @Config(shadows = BackupLines.class)
    public void backupLinesWithUnderThreeFieldsAreSkipped()
    {
        List<LauncherCore.Backup> all = LauncherCore.backups("IRBO");
        assertEquals(3, all.size());
        assertEquals("a.sav", all.get(0).name);
        assertEquals(10, all.get(0).when);
        assertEquals("", all.get(1).name);
        assertEquals(1, all.get(2).kind);
    }
}
