/*
 * Helpers that build ROM files on disk and take the Phone from launch to an imported or a running
 * POKEMON W.
 */
package com.galmevia.app;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

// The steps that the tests share, each as a user takes it on the phone.
final class Steps
{
    private Steps() {}

    static File file(byte[] bytes) throws IOException
    {
        // Each test ROM is a temp file that is removed when the JVM exits.
        File f = File.createTempFile("galmevia", ".bin");
        f.deleteOnExit();
        Files.write(f.toPath(), bytes);
        return f;
    }

    // A 512-byte DS ROM: the title in bytes 0-11, the game code in bytes 12-15.
    static File rom(String title, String code) throws IOException
    {
        byte[] b = new byte[512];
        // The shadow's import reads only the first 16 bytes. A title of non-printable bytes, as in
        // LauncherTest, is refused there.
        System.arraycopy(title.getBytes(StandardCharsets.US_ASCII), 0, b, 0, title.length());
        // Exactly four code bytes are copied, so a code shorter than four characters throws here.
        System.arraycopy(code.getBytes(StandardCharsets.US_ASCII), 0, b, 12, 4);
        return file(b);
    }

    // The launcher started with extras, POKEMON W imported; what the phone then shows.
    static String imported(Phone p, String extras) throws Exception
    {
        p.act("launch " + extras);
        p.act("wait 300");
        p.act("tap Import ROM");
        p.act("pick " + rom("POKEMON W", "IRBO"));
        return p.act("wait 300");
    }

    static String playing(Phone p, String extras) throws Exception
    {
        String shown = imported(p, extras);
        // The extra wait gives the game's screen time to appear before the check.
        shown += p.act("tap POKEMON W") + p.act("wait 100");
        if (!shown.contains("Playing POKEMON W"))
            throw new AssertionError(shown);
        return shown;
    }
}
