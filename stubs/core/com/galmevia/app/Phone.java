// Stand-in for the phone: starts the app under Robolectric as a home screen does and reads a
// user's actions from standard input, one a line; after each it prints the top window's visible
// texts and the app's and the core's log lines. It starts what the app starts, as the system
// does, and plays the receiving app for a share. Run by stubs/phone.sh; the tests drive it too.
//   launch [ACTION] [KEY=VALUE...]   tap TEXT   slide KEY N   pick PATH   back   wait MS
package com.galmevia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.Choreographer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsSeekBar;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class Phone
{
    // The system's thermal service: takes the listener that the app registers with an executor.
    @DoNotInstrument
    @Implements(PowerManager.class)
    public static class Power extends ShadowPowerManager
    {
        @Implementation
        protected void addThermalStatusListener(Executor executor,
                PowerManager.OnThermalStatusChangedListener listener)
        {
            // The executor is dropped and the listener goes to the shadow's own registration,
            // whereas PowerManager delivers each thermal status change through the executor it was
            // given.
            addThermalStatusListener(listener);
        }
    }

    // The activities, bottom to top.
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Intent pickRequest;
    private Activity pickFrom;
    private int logsSeen, toastsSeen;

    public Phone()
    {
        // A display of 60 Hz: frame callbacks come as the clock runs, 16 ms apart.
        ShadowChoreographer.setPostFrameCallbackDelay(16);
        try {
            newProcess();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // What a new process of the app starts with.
    private static void newProcess() throws ReflectiveOperationException
    {
        setStatic(Platform.class, "sMode", -1);
        setStatic(SettingsScreen.class, "sCurrent", null);
        NativeCore.reset();
        ProcessEnvironment.reset();
    }

    @Test
    public void run() throws Exception
    {
        // As the test lab pushes files: those of the folder PHONE_FILES go to the app's
        // external files dir.
        File ext = app().getExternalFilesDir(null);
        String push = System.getenv("PHONE_FILES");
        if (push != null)
            for (File f : new File(push).listFiles())
                Files.copy(f.toPath(), new File(ext, f.getName()).toPath());
        System.out.println("the app's external files: " + ext);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank())
                continue;
            System.out.println("> " + line);
            try {
                System.out.print(act(line));
            } catch (Throwable t) {
                System.out.println("the app stopped: " + t);
            }
            System.out.flush();
        }
    }

    // One action; returns what the phone prints after it.
    public String act(String line) throws Exception
    {
        StringBuilder out = new StringBuilder();
        String[] w = line.trim().split(" ", 2);
        String arg = w.length > 1 ? w[1].trim() : "";
        switch (w[0]) {
            case "launch": launch(arg); break;
            case "tap": tap(arg, out); break;
            case "slide": slide(arg.split(" ")[0], Integer.parseInt(arg.split(" ")[1])); break;
            case "pick": pick(arg, out); break;
            case "back": back(); break;
            case "wait": waitFor(Long.parseLong(arg), out); break;
            default: out.append("? launch [ACTION] [KEY=VALUE...], tap TEXT, slide KEY N, pick PATH, back, wait MS\n");
        }
        settle(out);
        screen(out);
        logs(out);
        return out.toString();
    }

    private static Context app()
    {
        return RuntimeEnvironment.getApplication();
    }

    private Activity top()
    {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    // As a home screen does: the activity whose intent filter takes the action.
    private void launch(String arg) throws Exception
    {
        String[] parts = arg.isEmpty() ? new String[0] : arg.split(" ");
        int first = parts.length > 0 && !parts[0].contains("=") ? 1 : 0;
        Intent intent = new Intent(first == 1 ? parts[0] : Intent.ACTION_MAIN);
        PackageManager pm = app().getPackageManager();
        for (ActivityInfo ai : pm.getPackageInfo(app().getPackageName(),
                PackageManager.GET_ACTIVITIES).activities) {
            ComponentName c = new ComponentName(app().getPackageName(), ai.name);
            for (IntentFilter f : shadowOf(pm).getIntentFiltersForActivity(c)) {
                // The first activity in manifest order whose filter has the action wins, and later
                // matches are skipped, while Android shows a chooser when several activities take
                // an implicit intent.
                if (!f.hasAction(intent.getAction()) || intent.getComponent() != null)
                    continue;
                intent.setComponent(c);
                for (int i = 0; i < f.countCategories(); i++)
                    intent.addCategory(f.getCategory(i));
                if (f.countDataTypes() > 0)
                    intent.setType(f.getDataType(0));
            }
        }
        if (intent.getComponent() == null)
            throw new IllegalArgumentException("no activity takes " + intent.getAction());
        for (int i = first; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            intent.putExtra(parts[i].substring(0, eq), parts[i].substring(eq + 1));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        open(intent);
    }

    private void open(Intent intent) throws Exception
    {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName(), true,
                getClass().getClassLoader()).asSubclass(Activity.class);
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null)
            below.pause();
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        if (below != null)
            below.stop();
    }

    // Runs what is due on the UI thread, then does as the system would with what the app did.
    private void settle(StringBuilder out) throws Exception
    {
        for (int round = 0; round < 20; round++) {
            // One frame, so that what waits for the next frame is done.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            boolean more = false;
            if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
                ShadowProcess.clearKilledProcesses();
                kill();
                more = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                if (c.get().isFinishing()) {
                    stack.remove(i);
                    // The finishing activity is paused, stopped and destroyed before the one below
                    // restarts, whereas Android resumes the one below right after the pause and
                    // only then stops and destroys the finished one.
                    c.pause().stop().destroy();
                    if (i == stack.size() && i > 0)
                        stack.get(i - 1).restart().resume();
                    more = true;
                }
            }
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                started(next, out);
                more = true;
            }
            if (!more)
                return;
        }
    }

    // The process of the activity in front ends: its activities go, and so does its state.
    private void kill() throws Exception
    {
        Activity top = top();
        if (top == null)
            return;
        PackageManager pm = app().getPackageManager();
        String process = pm.getActivityInfo(top.getComponentName(), 0).processName;
        // Killed activities leave the stack for good with no callbacks, and only their windows are
        // hidden, whereas Android keeps them in the task and recreates them from saved state when
        // the user returns.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (pm.getActivityInfo(a.getComponentName(), 0).processName.equals(process)) {
                stack.remove(i);
                a.getWindow().getDecorView().setVisibility(View.GONE);
            }
        }
        Method remove = Choreographer.class.getMethod("removeCallbacks", int.class, Runnable.class, Object.class);
        remove.invoke(Choreographer.getInstance(), 1, null, null);
        newProcess();
    }

    private static void setStatic(Class<?> c, String name, Object value)
            throws ReflectiveOperationException
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private void started(Intent intent, StringBuilder out) throws Exception
    {
        ComponentName c = intent.getComponent();
        if (c == null || !c.getPackageName().equals(app().getPackageName())) {
            // Another app's intent opens nothing here, where Android would show that app or the
            // document picker; a document request waits until pick answers it, and a later request
            // replaces it.
            if (Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction())) {
                pickRequest = intent;
                pickFrom = top();
                out.append("intent: open document ").append(intent.getType()).append(" (pick PATH answers)\n");
                return;
            }
            out.append("intent: ").append(describe(intent)).append('\n');
            Intent inner = Intent.ACTION_CHOOSER.equals(intent.getAction())
                    ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class) : intent;
            if (inner != null && (Intent.ACTION_SEND.equals(inner.getAction())
                    || Intent.ACTION_SEND_MULTIPLE.equals(inner.getAction())))
                receive(inner, out);
            return;
        }
        // Only CLEAR_TOP and SINGLE_TOP are honoured, and other flags change nothing here, unlike
        // Android, where CLEAR_TASK with NEW_TASK empties the task first.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (!stack.get(i).get().getComponentName().equals(c))
                    continue;
                while (stack.size() > i + 1)
                    stack.remove(stack.size() - 1).pause().stop().destroy();
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                    stack.get(i).restart().newIntent(intent).resume();
                    return;
                }
                stack.remove(i).pause().stop().destroy();
                break;
            }
        }
        open(intent);
    }

    private static String describe(Intent intent)
    {
        StringBuilder b = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getType() != null)
            b.append(" type ").append(intent.getType());
        if (intent.getData() != null)
            b.append(' ').append(intent.getData());
        Bundle extras = intent.getExtras();
        if (extras != null)
            for (String k : extras.keySet()) {
                Object v = extras.get(k);
                b.append(' ').append(k).append('=').append(v instanceof Intent ? "[" + describe((Intent)v) + "]" : v);
            }
        return b.toString();
    }

    // As the receiving app: reads each shared stream through the ContentResolver.
    private static void receive(Intent send, StringBuilder out) throws Exception
    {
        List<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND.equals(send.getAction()))
            uris.add(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        else
            uris.addAll(send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class));
        for (Uri u : uris) {
            out.append("shared ").append(u).append(": ");
            try (Cursor cur = app().getContentResolver().query(u, null, null, null, null)) {
                if (cur == null || !cur.moveToFirst()) {
                    out.append("nothing there\n");
                    continue;
                }
                out.append(cur.getString(cur.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
                        .append(", ").append(cur.getLong(cur.getColumnIndexOrThrow(OpenableColumns.SIZE)))
                        .append(" bytes, first line: ");
            }
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    app().getContentResolver().openInputStream(u)))) {
                out.append(r.readLine()).append('\n');
            }
        }
    }

    private void pick(String path, StringBuilder out)
    {
        if (pickRequest == null) {
            out.append("nothing asks for a document\n");
            return;
        }
        // The answer is a file: Uri of the given path, where Android's document picker answers
        // with a content: Uri, and this stub only ever sends RESULT_OK, never RESULT_CANCELED.
        Intent result = new Intent().setData(Uri.fromFile(new File(path).getAbsoluteFile()));
        Intent request = pickRequest;
        pickRequest = null;
        shadowOf(pickFrom).receiveResult(request, Activity.RESULT_OK, result);
    }

    private void back()
    {
        Dialog d = topDialog();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent e = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            if (d != null)
                d.dispatchKeyEvent(e);
            else if (top() != null)
                top().dispatchKeyEvent(e);
        }
    }

    // Runs the clock in steps of about 100 ms, letting the app's threads finish before each.
    private void waitFor(long ms, StringBuilder out) throws Exception
    {
        long end = SystemClock.uptimeMillis() + ms;
        while (SystemClock.uptimeMillis() < end) {
            // The clock stands still until the app's threads named Thread- end or 10 s of real
            // time pass, whereas on a phone those threads run alongside the clock.
            long until = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < until && Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getName().startsWith("Thread-")
                            && t.getContextClassLoader() == getClass().getClassLoader()))
                Thread.sleep(5);
            // settle runs a frame of 16 ms too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(84,
                    Math.max(0, end - SystemClock.uptimeMillis() - 16))));
            settle(out);
        }
    }

    private Dialog topDialog()
    {
        Dialog top = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && owner(d.getContext()) == top())
                top = d;
        return top;
    }

    private static Activity owner(Context c)
    {
        while (c instanceof ContextWrapper && !(c instanceof Activity))
            c = ((ContextWrapper)c).getBaseContext();
        return c instanceof Activity ? (Activity)c : null;
    }

    private View window()
    {
        Dialog d = topDialog();
        return d != null ? d.getWindow().getDecorView() : top() != null ? top().getWindow().getDecorView() : null;
    }

    private void tap(String text, StringBuilder out)
    {
        View root = window();
        Object[] hit = root == null ? null : find(root, text, true);
        if (hit == null && root != null)
            hit = find(root, text, false);
        if (hit == null) {
            out.append("nothing shows \"").append(text).append("\"\n");
        } else if (hit[0] instanceof AbsListView) {
            AbsListView list = (AbsListView)hit[0];
            int i = (Integer)hit[1];
            // The listener gets null for the row's view here, whereas a real tap passes the view
            // of the row that was touched.
            list.performItemClick(null, i, list.getAdapter().getItemId(i));
        } else {
            View v = (View)hit[0];
            while (v != null && !v.hasOnClickListeners() && !(v instanceof CompoundButton))
                v = v.getParent() instanceof View ? (View)v.getParent() : null;
            if (v == null || !v.isEnabled())
                out.append("\"").append(text).append("\" does nothing\n");
            else
                v.performClick();
        }
    }

    // The view showing text (exactly, or as its first line), or a list and the item's index.
    private static Object[] find(View v, String text, boolean exact)
    {
        if (!v.isShown())
            return null;
        if (v instanceof AbsListView && ((AbsListView)v).getAdapter() != null) {
            ListAdapter a = ((AbsListView)v).getAdapter();
            // Rows are matched over the whole adapter, off-screen ones too, which a real finger
            // could not reach without scrolling first.
            for (int i = 0; i < a.getCount(); i++)
                if (matches(String.valueOf(a.getItem(i)), text, exact))
                    return new Object[] {v, i};
            return null;
        }
        if (v instanceof TextView && matches(((TextView)v).getText().toString(), text, exact)
                || text.equals(String.valueOf(v.getContentDescription())))
            return new Object[] {v};
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
                Object[] hit = find(((ViewGroup)v).getChildAt(i), text, exact);
                if (hit != null)
                    return hit;
            }
        return null;
    }

    private static boolean matches(String shown, String text, boolean exact)
    {
        String first = shown.split("\n")[0].trim();
        return exact ? shown.trim().equals(text) || first.equals(text) : first.startsWith(text);
    }

    // A drag of the slider to value, let go there.
    private void slide(String key, int value) throws Exception
    {
        View root = window();
        SeekBar bar = root == null ? null : root.findViewWithTag("slider:" + key);
        if (bar == null)
            throw new IllegalArgumentException("no slider " + key);
        Method start = AbsSeekBar.class.getDeclaredMethod("onStartTrackingTouch");
        Method set = ProgressBar.class.getDeclaredMethod("setProgressInternal", int.class, boolean.class, boolean.class);
        Method stop = AbsSeekBar.class.getDeclaredMethod("onStopTrackingTouch");
        start.setAccessible(true);
        set.setAccessible(true);
        stop.setAccessible(true);
        start.invoke(bar);
        // The value jumps in one step with fromUser true, so the listener sees a single progress
        // change between start and stop, not the run of changes a real drag gives.
        set.invoke(bar, value, true, false);
        stop.invoke(bar);
    }

    private void screen(StringBuilder out)
    {
        View root = window();
        if (root == null) {
            out.append("(home screen)\n");
        } else {
            List<String> lines = new ArrayList<>();
            print(root, lines, false);
            for (String l : lines)
                out.append("  ").append(l.replace("\n", "\n  ")).append('\n');
        }
        while (toastsSeen < ShadowToast.shownToastCount()) {
            toastsSeen++;
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
    }

    // The visible texts: switches [x]/[ ], greyed rows marked, sliders with their value, images.
    private static void print(View v, List<String> lines, boolean greyed)
    {
        if (v.getVisibility() != View.VISIBLE)
            return;
        String grey = greyed || !v.isEnabled() ? " (greyed)" : "";
        if (v instanceof SeekBar) {
            lines.add("[slider " + v.getTag() + " " + ((SeekBar)v).getProgress() + "]");
        } else if (v instanceof ImageView && ((ImageView)v).getDrawable() != null) {
            lines.add("[image " + ((ImageView)v).getDrawable().getIntrinsicWidth() + "x"
                    + ((ImageView)v).getDrawable().getIntrinsicHeight() + "]");
        } else if (v instanceof CompoundButton) {
            lines.add((((CompoundButton)v).isChecked() ? "[x] " : "[ ] ") + ((TextView)v).getText() + grey);
        } else if (v instanceof TextView) {
            if (((TextView)v).getText().length() > 0)
                lines.add(((TextView)v).getText() + grey);
        } else if (v instanceof AbsListView && ((AbsListView)v).getAdapter() != null) {
            AbsListView list = (AbsListView)v;
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                lines.add((list.getChoiceMode() == AbsListView.CHOICE_MODE_NONE ? "- "
                        : list.isItemChecked(i) ? "[x] " : "[ ] ")
                        + String.valueOf(list.getAdapter().getItem(i)).replace("\n", " / "));
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup)v;
            // A settings row none of whose controls can be used is greyed.
            boolean row = g.getContentDescription() != null && !usable(g);
            List<String> inner = new ArrayList<>();
            for (int i = 0; i < g.getChildCount(); i++)
                print(g.getChildAt(i), inner, greyed || row);
            boolean across = g instanceof LinearLayout
                    && ((LinearLayout)g).getOrientation() == LinearLayout.HORIZONTAL;
            if (across && !inner.isEmpty())
                lines.add(String.join("  ", inner));
            else
                lines.addAll(inner);
        }
    }

    private static boolean usable(View v)
    {
        if (v.hasOnClickListeners() || v instanceof SeekBar)
            return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
                if (usable(((ViewGroup)v).getChildAt(i)))
                    return true;
        return false;
    }

    // The app's and the core's log lines since the last action; a run of lines that differ only
    // in their numbers is told once with its count.
    private void logs(StringBuilder out)
    {
        List<ShadowLog.LogItem> all = ShadowLog.getLogs();
        String last = null;
        int same = 0;
        for (; logsSeen < all.size(); logsSeen++) {
            ShadowLog.LogItem item = all.get(logsSeen);
            if (!item.tag.equals("galmevia") && !item.tag.equals("native") && !item.tag.equals("SDL"))
                continue;
            String line = item.tag + ": " + item.msg;
            String shape = line.replaceAll("[0-9.]+", "#");
            if (shape.equals(last)) {
                same++;
                continue;
            }
            if (same > 0)
                out.append("  (").append(same).append(" more like it)\n");
            same = 0;
            last = shape;
            out.append(line).append('\n');
        }
        if (same > 0)
            out.append("  (").append(same).append(" more like it)\n");
    }
}
