// Stand-in for SDL's Java layer (org.libsdl.app.SDL): loads a native library by name.
package org.libsdl.app;

import android.content.Context;
import android.util.Log;

public class SDL
{
    public static void loadLibrary(String libraryName, Context context)
    {
        Log.i("SDL", "loadLibrary " + libraryName);
        // The context is ignored here, while SDL's own loader tries ReLinker with it before it
        // falls back to System.loadLibrary.
        System.loadLibrary(libraryName);
    }
}
