package com.galmevia.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.system.Os;
import android.util.Log;
import android.view.View;

import org.libsdl.app.SDL;
import org.libsdl.app.SDLActivity;

/**
 * The game's window: copies the {@code GALMEVIA_}/{@code SDL_} intent extras
 * into the process's environment, relays the system insets to the native
 * side, drives it with the vsync signal, and returns to the launcher when
 * the game ends.
 */
public class GalmeviaActivity extends SDLActivity
{
    /**
     * Intent action of the test lab game loop; onCreate compares the starting intent's action with
     * it.
     */
    static private final String TEST_LOOP = "com.google.intent.action.TEST_LOOP";

    /**
     * Before the main library is loaded, the {@code GALMEVIA_} and
     * {@code SDL_} variables of the process environment are handed to the
     * native side's environment through {@code nativeSetenv}.
     */
    @Override
    public void loadLibraries()
    {
        // The environment is copied only just before "main" is loaded, after every library listed
        // ahead of it.
        for (String lib : getLibraries()) {
            if (lib.equals("main")) {
                for (String kv : Os.environ()) {
                    int i = kv.indexOf('=');
                    // i > 0 skips entries with no '=' or an empty name. The split is at the first
                    // '=', so "SDL_X=a=b" gives the name SDL_X and the value "a=b".
                    if (i > 0 && (kv.startsWith("GALMEVIA_") || kv.startsWith("SDL_")))
                        nativeSetenv(kv.substring(0, i), kv.substring(i + 1));
                }
            }
            SDL.loadLibrary(lib, this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Test lab game loop: testlab.env is read before the native layers
        // start, and a timer closes the game afterwards.
        if (getIntent() != null && TEST_LOOP.equals(getIntent().getAction()))
            testLoop();

        // Only String extras whose keys start with GALMEVIA_ or SDL_ are copied, and they overwrite
        // values already in the environment. Other types are ignored, and a failed setenv is
        // logged and skipped.
        Bundle extra = getIntent() != null ? getIntent().getExtras() : null;

        if (extra != null) {
            for (String k : extra.keySet()) {
                Object v = extra.get(k);

                if (v instanceof String
                        && (k.startsWith("GALMEVIA_") || k.startsWith("SDL_")))
                    try {
                        Os.setenv(k, (String)v, true);
                        Log.i("galmevia", "env " + k + "=" + v);
                    } catch (Exception e) {
                        Log.w("galmevia", "setenv " + k + ": " + e);
                    }
            }
        }

        // The display density, for the native side's configuration.
        try {
            // Written as Float.toString, so a density of 2.75 becomes "2.75".
            Os.setenv("GALMEVIA_DENSITY",
                    Float.toString(getResources().getDisplayMetrics().density), true);
        } catch (Exception e) {
            Log.w("galmevia", "setenv GALMEVIA_DENSITY: " + e);
        }

        // All environment writes come before super.onCreate, so they are in place when the native
        // side starts.
        Platform.early(this);
        super.onCreate(savedInstanceState);
        Platform.init(this);

        // The system insets must reach the native side; the decor view's
        // listener is called with the window's insets.
        final View decor = getWindow().getDecorView();

        // Returning v.onApplyWindowInsets keeps the view's own inset handling after the native
        // side is told.
        decor.setOnApplyWindowInsetsListener((v, insets) -> {
            reportInsets(insets);
            return v.onApplyWindowInsets(insets);
        });

        // Asks for a first dispatch, so the insets reach the native side without waiting for a
        // layout change.
        decor.requestApplyInsets();
    }

    /**
     * The test lab's game loop: reads testlab.env from the app's external
     * files directory -- {@code KEY=VALUE} lines, lines starting with # are
     * skipped, GALMEVIA_TESTLAB_SECONDS sets the timer, other GALMEVIA_ and SDL_
     * keys are set in this process's environment with overwrite. When the
     * timer runs out, log.txt is copied into the testlab folder and the
     * process ends. A missing or unreadable file means the game's defaults
     * and a timer of 120 s.
     */
    private void testLoop()
    {
        java.io.File envFile = new java.io.File(getExternalFilesDir(null),
                "testlab.env");
        // Kept when the file is missing, unreadable or has no valid GALMEVIA_TESTLAB_SECONDS line.
        int seconds = 120;

        try (java.io.BufferedReader r = new java.io.BufferedReader(
                new java.io.FileReader(envFile))) {
            String line;

            while ((line = r.readLine()) != null) {
                int i = line.indexOf('=');

                // Skips lines with no '=' or an empty key, and lines whose first character is '#'.
                // Keys and values are trimmed, and a later line overrides an earlier one.
                if (i <= 0 || line.startsWith("#"))
                    continue;

                String k = line.substring(0, i).trim();
                String v = line.substring(i + 1).trim();

                if (k.equals("GALMEVIA_TESTLAB_SECONDS")) {
                    try {
                        // A value that is not a number keeps the previous value.
                        seconds = Integer.parseInt(v);
                    } catch (NumberFormatException e) {
                        Log.w("galmevia", "testlab: " + line);
                    }
                } else if (k.startsWith("GALMEVIA_") || k.startsWith("SDL_")) {
                    try {
                        Os.setenv(k, v, true);
                        Log.i("galmevia", "testlab env " + k + "=" + v);
                    } catch (Exception e) {
                        Log.w("galmevia", "setenv " + k + ": " + e);
                    }
                }
            }
        } catch (java.io.IOException e) {
            Log.w("galmevia", "testlab: no " + envFile + " (" + e
                    + "): the game's defaults");
        }
        Log.i("galmevia",
                "testlab: game loop, ending after " + seconds + " s");
        // Multiplied as a long, so large second counts do not overflow int. For example, 3,000,000
        // s gives 3,000,000,000 ms.
        final long msDelay = seconds * 1000L;
        // Runs on the main looper, the same thread as the activity's callbacks.
        new android.os.Handler(android.os.Looper.getMainLooper())
                .postDelayed(() -> {
            Log.i("galmevia", "testlab: done");

            // Copy the game's log.txt into the testlab folder.
            java.io.File dir = getExternalFilesDir("testlab");
            java.io.File gameLog = new java.io.File(
                    getExternalFilesDir(null), "log.txt");

            try (java.io.InputStream in = new java.io.FileInputStream(gameLog);
                    java.io.OutputStream out = new java.io.FileOutputStream(
                            new java.io.File(dir, "log.txt"))) {
                byte[] b = new byte[65536];
                int n;

                while ((n = in.read(b)) > 0)
                    out.write(b, 0, n);
            } catch (java.io.IOException e) {
                Log.w("galmevia", "testlab: log copy: " + e);
            }
            // The process ends whether or not the log copy worked.
            finishAndRemoveTask();
            android.os.Process.killProcess(android.os.Process.myPid());
        }, msDelay);
    }

    /**
     * Read and written only on the main thread: in onResume, in onPause and in the frame callback.
     */
    private boolean vsyncOn;

    private final android.view.Choreographer.FrameCallback vsyncCallback =
            new android.view.Choreographer.FrameCallback() {
                @Override
                public void doFrame(long frameTimeNanos)
                {
                    // A callback posted before onPause may still run once;
                    // the flag stops the loop then.
                    if (!vsyncOn)
                        return;

                    try {
                        nativeVsync(frameTimeNanos);
                    } catch (UnsatisfiedLinkError e) {
                        // No native side: stop the loop.
                        vsyncOn = false;
                        return;
                    }
                    // A frame callback runs once, so it posts itself again for the next frame.
                    android.view.Choreographer.getInstance()
                            .postFrameCallback(this);
                }
            };

    /** Starts the frame loop. Idempotent; the loop reposts itself. */
    private void vsyncStart()
    {
        if (!vsyncOn) {
            vsyncOn = true;
            android.view.Choreographer.getInstance()
                    .postFrameCallback(vsyncCallback);
        }
    }

    /** Stops the frame loop and removes the pending callback. */
    private void vsyncStop()
    {
        vsyncOn = false;
        android.view.Choreographer.getInstance()
                .removeFrameCallback(vsyncCallback);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The loop starts after super.onResume and stops before super.onPause, so it only runs
        // while the activity is resumed.
        vsyncStart();
    }

    @Override
    protected void onPause()
    {
        vsyncStop();
        super.onPause();
    }

    /**
     * Goes back to the launcher and ends this process. The launcher gets
     * the GALMEVIA_ and SDL_ string extras of this activity's intent, except
     * GALMEVIA_GAME and GALMEVIA_IMPORT_TEST.
     *
     * @param playCode  the game's code, to have the launcher start it again;
     *                  null or empty opens the game library.
     */
    public void leaveGame(final String playCode)
    {
        // The body runs on the UI thread, whatever thread calls leaveGame.
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
            Intent launcher = new Intent(GalmeviaActivity.this,
                    LauncherActivity.class);

            // If the launcher is already in the task, the activities above it are cleared and that
            // instance receives the intent instead of a new one.
            launcher.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Exactly one of galmevia_play and galmevia_games is set.
            if (playCode != null && !playCode.isEmpty())
                launcher.putExtra("galmevia_play", playCode);
            else
                launcher.putExtra("galmevia_games", true);

            Bundle extra = getIntent() != null ? getIntent().getExtras() : null;
            
            if (extra != null)
                for (String k : extra.keySet()) {
                    Object v = extra.get(k);
            
                    if (v instanceof String
                            && (k.startsWith("GALMEVIA_")
                                    || k.startsWith("SDL_"))
                            && !k.equals("GALMEVIA_GAME")
                            && !k.equals("GALMEVIA_IMPORT_TEST"))
                        launcher.putExtra(k, (String)v);
                }
            Log.i("galmevia", "leaving the game: "
                    + (playCode != null && !playCode.isEmpty()
                    ? "restart " + playCode : "the library"));
            startActivity(launcher);
            // The process ends right after the start request, so nothing after this line runs.
            android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }

    /** Reports the safe insets in pixels to the native side: left, right
     *  and bottom are the maximum of the display cutout's safe insets and
     *  the navigation bars (from Android 11) or the stable insets before;
     *  top is the display cutout's alone. */
    private void reportInsets(android.view.WindowInsets insets)
    {
        try {
            int left = 0;
            int top = 0;
            int right = 0;
            int bottom = 0;

            // getDisplayCutout needs API 28, and it is null when the display has no cutout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    && insets.getDisplayCutout() != null) {
                left = insets.getDisplayCutout().getSafeInsetLeft();
                top = insets.getDisplayCutout().getSafeInsetTop();
                right = insets.getDisplayCutout().getSafeInsetRight();
                bottom = insets.getDisplayCutout().getSafeInsetBottom();
            }

            // From API 30 the navigation bars count even while they are hidden. For example, a
            // left cutout of 80 px and a left bar of 0 px give left = 80.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                android.graphics.Insets navBars = insets.getInsetsIgnoringVisibility(
                        android.view.WindowInsets.Type.navigationBars());

                left = Math.max(left, navBars.left);
                right = Math.max(right, navBars.right);
                bottom = Math.max(bottom, navBars.bottom);
            } else {
                left = Math.max(left, insets.getStableInsetLeft());
                right = Math.max(right, insets.getStableInsetRight());
                bottom = Math.max(bottom, insets.getStableInsetBottom());
            }

            // Lets the native side convert pixels to density units. For example, 96 px at density
            // 3.0 is 32.
            float density = getResources().getDisplayMetrics().density;

            nativeInsets(left, top, right, bottom, density);
            Log.i("galmevia", "insets " + left + " " + top + " " + right
                    + " " + bottom + " density " + density);
        } catch (UnsatisfiedLinkError e) {
            Log.w("galmevia", "nativeInsets: " + e);
        }
    }

    private static native void nativeInsets(int left, int top,
            int right, int bottom, float density);

    private static native void nativeVsync(long frameTimeNanos);
}
