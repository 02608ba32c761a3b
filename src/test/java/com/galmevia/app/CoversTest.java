package com.galmevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.system.Os;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CoversTest
{
    private static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAIAAAAD"
            + "CAIAAAA2iEnWAAAAEElEQVR4nGP4z8AARAwoFABE0AX7pM/egAAAAABJRU5ErkJggg==");
    private final Phone phone = new Phone();
    private HttpsServer server;
    private String base;

    // An HTTPS server on localhost with a certificate of its own, which the app's client trusts.
    @Before
    public void serve() throws Exception
    {
        File store = File.createTempFile("localhost", ".p12");
        store.delete();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext",
                "san=dns:localhost", "-keystore", store.getPath(), "-storepass", "secret")
                .inheritIO().start().waitFor();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(store), "secret".toCharArray());
        KeyManagerFactory km = KeyManagerFactory.getInstance("SunX509");
        km.init(ks, "secret".toCharArray());
        TrustManagerFactory tm = TrustManagerFactory.getInstance("PKIX");
        tm.init(ks);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            int hops = path.startsWith("/r/") ? Integer.parseInt(path.substring(3)) : -1;
            if (hops > 0 || path.equals("/http")) {
                x.getResponseHeaders().add("Location", hops > 0 ? "/r/" + (hops - 1) : "http://localhost/x");
                x.sendResponseHeaders(302, -1);
            } else if (path.equals("/big")) {
                x.sendResponseHeaders(200, 0);
                try (OutputStream out = x.getResponseBody()) {
                    for (int i = 0; i <= 10 * 16; i++)
                        out.write(new byte[65536]);
                }
            } else {
                boolean found = hops == 0 || path.equals("/c/IRBO.png");
                x.sendResponseHeaders(found ? 200 : 404, found ? PNG.length : -1);
                x.getResponseBody().write(found ? PNG : new byte[0]);
            }
            x.close();
        });
        server.start();
        base = "https://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stop()
    {
        server.stop(0);
    }

    @Test
    public void coversAreFetchedFromCoversUrlAndShownWithTheirSource() throws Exception
    {
        LauncherCore.nativeSet(LauncherCore.COVERS, 1);
        Steps.imported(phone, "");
        phone.act("tap Settings");
        String shown = phone.act("tap Done") + phone.act("wait 200");
        assertTrue(shown, shown.contains("cover IRBO: COVERS_URL is not set") && shown.contains("POKEMON W"));
        Os.setenv("COVERS_URL", base + "/c/", true);
        phone.act("tap Settings");
        shown = phone.act("tap Done") + phone.act("wait 2000");
        assertTrue(shown, shown.contains("[image 2x3]\n  Cover: localhost"));
        assertTrue(phone.act("tap Cover: localhost").contains(
                "intent: android.intent.action.VIEW " + base + "/c/IRBO.png"));
    }

    @Test
    public void launcherSettingsPersistAndSkipMenuPlaysTheLastGame() throws Exception
    {
        Steps.playing(phone, "");
        phone.act("back");
        phone.act("tap Settings");
        phone.act("tap Start from the save, not the title screen");
        phone.act("tap Screens side by side");
        phone.act("tap Start the last game at app start");
        phone.act("tap Done");
        String shown = phone.act("tap Settings");
        assertTrue(shown, shown.contains("[x] Start from the save, not the title screen\n"
                + "  [x] Screens side by side\n  [ ] Fetch missing covers\n  [x] Start the last game"));
        assertFalse(phone.act("tap Done").contains("cover"));
        phone.act("launch");
        shown = phone.act("wait 300");
        assertTrue(shown, shown.contains("Playing POKEMON W (IRBO)\n  Starts from the save\n  Screens side by side"));
        phone.act("tap Settings");
        phone.act("tap Games");
        assertTrue(phone.act("tap Games").contains("Import ROM"));
    }

    @Test
    public void httpGetTakesHttpsOnlyFollowsFourRedirectsAndCapsTheAnswer() throws Exception
    {
        File to = File.createTempFile("cover", ".png");
        to.delete();
        assertEquals(-1, LauncherCore.httpGet("http://localhost/x", to.getPath()));
        assertEquals("https only", LauncherCore.httpWhy());
        assertEquals(200, LauncherCore.httpGet(base + "/r/4", to.getPath()));
        assertEquals("", LauncherCore.httpWhy());
        assertTrue(to.delete());
        assertEquals(-1, LauncherCore.httpGet(base + "/r/5", to.getPath()));
        assertEquals("too many redirects", LauncherCore.httpWhy());
        assertEquals(-1, LauncherCore.httpGet(base + "/http", to.getPath()));
        assertEquals("redirect to a non-https address", LauncherCore.httpWhy());
        assertEquals(404, LauncherCore.httpGet(base + "/missing", to.getPath()));
        assertFalse(to.exists());
        assertEquals(-1, LauncherCore.httpGet(base + "/big", to.getPath()));
        assertEquals("the answer is over 10 MB", LauncherCore.httpWhy());
        assertFalse(to.exists());
    }
}
