// Stand-in for Android's process environment under Robolectric, where android.system.Os.setenv
// does nothing and environ() returns null: one map, seeded from the JVM's environment.
package com.galmevia.app;

import java.util.Map;
import java.util.TreeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowLinux;

@DoNotInstrument
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ProcessEnvironment extends ShadowLinux
{
    private static final Map<String, String> env = new TreeMap<>(System.getenv());

    /**
     * Values are kept only in this map, so native getenv never sees them, while on Android setenv
     * changes the process's own environment.
     */
    @Implementation
    protected void setenv(String name, String value, boolean overwrite)
    {
        if (overwrite || !env.containsKey(name))
            env.put(name, value);
    }

    @Implementation
    protected String getenv(String name)
    {
        return env.get(name);
    }

    @Implementation
    protected String[] environ()
    {
        return env.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
                .toArray(String[]::new);
    }

    // A new process starts from the JVM's environment again.
    @Resetter
    public static void reset()
    {
        env.clear();
        env.putAll(System.getenv());
    }
}
