// Stand-in for SDL's Java layer (org.libsdl.app.SDLActivity), which no registry serves: only the
// members the app calls. It loads the libraries, shows the game's surface and starts the game's
// main, which the native core draws into the window.
package org.libsdl.app;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.Surface;
import android.widget.FrameLayout;

public class SDLActivity extends Activity
{
    protected static SDLActivity mSingleton;
    private static Surface mSurface;

    // The libraries to load, in order; the game's own library comes last.
    protected String[] getLibraries()
    {
        return new String[] {"SDL2", "main"};
    }

    public void loadLibraries()
    {
        for (String lib : getLibraries())
            SDL.loadLibrary(lib, this);
    }

    public static Surface getNativeSurface()
    {
        return mSurface;
    }

    public static SDLActivity getContext()
    {
        return mSingleton;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        loadLibraries();
        if (mSurface != null)
            mSurface.release();
        mSurface = new Surface(new SurfaceTexture(0));
        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(0xFF000000);
        setContentView(layout);
        // The game's main runs on the UI thread, and onCreate returns only when main does, whereas
        // SDL's own activity starts main on a separate thread once its surface exists.
        nativeRunMain("main", "SDL_main", new String[0]);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    public static native void nativeSetenv(String name, String value);

    public static native int nativeRunMain(String library, String function, Object arguments);
}
