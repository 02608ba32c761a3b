package com.galmevia.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.PowerManager;
import android.system.Os;
import android.util.Log;
import android.view.Choreographer;
import android.view.Display;

import org.libsdl.app.SDLActivity;

/**
 * Platform policy: passes thermal, battery-saver and refresh-rate state to native code.
 */
final class Platform {
  private Platform() {}
  private static final String TAG = "galmevia";

  /** Exports the app's version as GALMEVIA_APP_BUILD. */
  static void early(Activity a) {
    try {
      PackageInfo p = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
      // `versionName (versionCode)`.
      Os.setenv("GALMEVIA_APP_BUILD", p.versionName + " (" + p.versionCode + ")", true);
    } catch (Exception e) { Log.w(TAG, "GALMEVIA_APP_BUILD: " + e); }
  }

  /** Reports thermal and battery-saver state to native code and starts the frame rate vote. */
  static void init(Activity a) {
    // Any failure here is logged and does not stop the frame rate vote below.
    try {
      PowerManager pm = (PowerManager) a.getSystemService(Context.POWER_SERVICE);
      if (pm != null) {
        // Thermal status APIs exist only from API 29; the listener runs on the main executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          nativeThermal(pm.getCurrentThermalStatus());
          pm.addThermalStatusListener(a.getMainExecutor(), s -> nativeThermal(s));
        }
        // Battery saver state now, and again on every change.
        nativeLowPower(pm.isPowerSaveMode() ? 1 : 0);
        a.registerReceiver(new BroadcastReceiver() {
          @Override public void onReceive(Context c, Intent i) {
            PowerManager p = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            nativeLowPower(p != null && p.isPowerSaveMode() ? 1 : 0);
          }
        }, new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
      }
    } catch (Throwable t) { Log.w(TAG, "thermal listener: " + t); }
    // GALMEVIA_RATE=0 turns the frame rate vote off.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        && !"0".equals(System.getenv("GALMEVIA_RATE"))) rateStart(a);
  }

  /** The fastest mode that shares the current physical resolution, at least 60 Hz. */
  private static float maxHz(Activity a) {
    // Starts at 60 and only strictly faster modes replace it, so a display with nothing above 60
    // Hz still gives 60. Modes 60, 90 and 120 at the current resolution give 120; a faster mode at
    // another resolution is skipped.
    float best = 60;
    try {
      Display d = a.getDisplay();
      Display.Mode cur = d.getMode();
      for (Display.Mode m : d.getSupportedModes()) {
        if (m.getPhysicalWidth() != cur.getPhysicalWidth()
            || m.getPhysicalHeight() != cur.getPhysicalHeight() || m.getRefreshRate() <= best) continue;
        best = m.getRefreshRate();
      }
    } catch (Throwable t) { Log.w(TAG, "maxHz: " + t); }
    return best;
  }

  /**
   * -1 matches no mode, so the first frame with a valid surface always votes and calls
   * `nativeRate`.
   */
  private static int sMode = -1;

  private static void rateStart(Activity a) {
    final float top = maxHz(a);
    Choreographer.FrameCallback cb = new Choreographer.FrameCallback() {
      private android.view.Surface last;// surface the last vote was set on
      @Override public void doFrame(long t) {
        try {
          // 0: settings open (30 Hz), 1: 60 Hz, 2: `smooth` on a display faster than 60 Hz.
          int mode = SettingsScreen.isOpen() ? 0
              : (top > 61 && SettingsScreen.nativeGet("smooth") != 0 ? 2 : 1);
          android.view.Surface s = SDLActivity.getNativeSurface();
          // Vote again when the mode or the surface changed.
          if (s != null && s.isValid() && (mode != sMode || s != last)) {
            // Mode 2 needs `top` above 61, so a panel reporting slightly over 60 Hz stays at 60.
            float rate = mode == 2 ? top : (mode == 1 ? 60 : 30);
            // The three-argument `setFrameRate` exists only from API 31; older releases get the
            // two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
              s.setFrameRate(rate, android.view.Surface.FRAME_RATE_COMPATIBILITY_DEFAULT,
                             android.view.Surface.CHANGE_FRAME_RATE_ALWAYS);
            else
              s.setFrameRate(rate, android.view.Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
            // Native code is told only about a mode change.
            if (mode != sMode) nativeRate(rate, mode);
            sMode = mode; last = s;
          }
        }
        // Native library missing: stop voting.
        catch (UnsatisfiedLinkError ule) { return; }
        catch (Throwable e) { Log.w(TAG, "frame rate vote: " + e); }
        // Posted on every path that did not return, so one failed frame does not end the vote.
        Choreographer.getInstance().postFrameCallback(this);
      }
    };
    // Only the first post happens here; the callback reposts itself each frame.
    Choreographer.getInstance().postFrameCallback(cb);
  }
  private static native void nativeThermal(int status);
  /** 1 on, 0 off. */
  private static native void nativeLowPower(int enabled);
  /** Called only when {@code mode} changed. */
  private static native void nativeRate(float hz, int mode);
}
