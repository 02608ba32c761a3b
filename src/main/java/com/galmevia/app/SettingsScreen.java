/*
 * Shows a full-screen settings dialog whose setting values are all held by the native core: rows
 * read their current value with nativeGet when drawn, and writes go through nativeSet, mostly via
 * change. buildSections assembles a tree of Section and Row objects. render turns the current
 * level, which is the top level or one subpage, into card views through rowView. Changes that
 * alter what other rows show post another render. A static sCurrent holds the single open
 * instance: show creates it on the UI thread, and the dismiss listener clears it and calls
 * nativeClosed. Action rows open confirmation dialogs that close the screen before calling into
 * the core.
 */
package com.galmevia.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

// The in-game settings screen: a full-screen dialog whose values are read from and written to
// the native core. Settings stack in sections, some of them on a subpage.
public final class SettingsScreen {
    // One setting: its kind of control, the core's setting key (null for rows without a
    // setting) and its title. Values are read from the core each time the list is drawn.
    private static final class Row {
        /**
         * One of the kind constants (MENU to SUB); rowView switches on it to choose the control,
         * and only MENU, SEGMENT, SUB and ACTION rows get a click handler.
         */
        int kind;
        String key;
        String title;
        /**
         * Parallel to values: options[i] is the label for values[i], and rowView and chooseFrom
         * find the label or checked entry by matching the core's value against values, so both
         * arrays must have the same length; subtitles, when present, is read with the same index.
         */
        String[] options;
        int[] values;
        // A line under each option in the chooser: what the choice means.
        String[] subtitles;
        // Kind INFO's text.
        String detail;
        // Kind SUB's subpage.
        Section[] page;
    }

    /**
     * A group of rows drawn as one rounded card; an empty title draws a plain gap instead of a
     * heading, and the title is also the key footer looks up.
     */
    private static final class Section {
        String title;
        Row[] rows;
    }

    /**
     * MENU opens a single-choice dialog, SWITCH is an on/off toggle, SEGMENT is two side-by-side
     * buttons, SLIDER is a 0 to 100 bar, INFO is fixed text, ACTION runs a command, and SUB opens
     * a subpage.
     */
    private static final int MENU = 0, SWITCH = 1, SEGMENT = 2, SLIDER = 3, INFO = 4,
            ACTION = 5, SUB = 6;

    // A row is greyed out while its setting has no effect.
    private static boolean enabled(String key) {
        // Rows without a key, and every key not listed below, always count as enabled; the answer
        // is read from the core at each draw, so it goes stale unless something triggers a render.
        if (key == null) return true;
        switch (key) {
            case "antialias":
            case "renderer3d":
                int renderer = nativeGet("renderer");
                // Worked cases: renderer 2 gives true; renderer 1 gives false; renderer 0 gives
                // true only when the core reports "active" as 2.
                return renderer == 2 || (renderer == 0 && nativeGet("active") == 2);
            case "corner":
                // Corner only matters while Metrics is not Off, whose value is 0.
                return nativeGet("metrics") != 0;
            case "texsmooth":
            case "filter2d":
            case "line":
            case "edge":
            case "fog":
            case "color":
                // These act only at Resolution 2x and above.
                return nativeGet("resolution") > 1;
        }
        return true;
    }

    // A note under the sections that need one; null when there is none.
    private static String footer(String sectionTitle) {
        // Matched against the section titles set in buildSections, so renaming a section there
        // drops its note; the untitled top-level section gets none.
        switch (sectionTitle) {
            case "Speed": {
                return "Play is at normal speed. The fast-forward button next to the controls switches to this speed; Max runs as fast as the game can, showing at most the screen's rate. Skipping drops pictures, never game time. Sound effects follow the speed; the music keeps its tempo while Music at normal speed is on.";
            }
            case "Rendering": {
                // The status text is fetched from the core on every render, so it updates whenever
                // the list is rebuilt.
                String now = "Drawing now: " + nativeStatus();
                String quality = enabled("antialias")
                        ? "" : "\nAntialiasing and the 3D renderer need the GPU renderer.";
                String exactOnly = "";
                // When Fast is chosen but the core gives a reason it cannot run, the quality note
                // moves into exactOnly ahead of that reason and quality is cleared, so the note
                // still appears once and in the same order.
                if (nativeGet("renderer3d") == 1) {
                    String whyNot = nativeFast3DWhyNot();
                    if (whyNot != null) {
                        exactOnly = quality
                                + "\n3D renderer Fast: not on this GPU (" + whyNot
                                + "); the exact renderer draws.";
                        quality = "";
                    }
                }
                return now + quality + exactOnly + "\nTexture smoothing, 2D filter, Lines, Edge marking, Fog and Colour act at Resolution 2x and above. Smooth motion draws the game's 30 fps 3D scenes at the screen's rate (up to 120) and backs off by itself when the game falls behind. The picture rate is automatic: 60 with it off.";
            }
            case "Sound": {
                return "DS (exact) is the sound as the DS makes it: each sample held until the next and a 10-bit output, a little crunchy with its aliasing and noise floor. Enhanced interpolates the samples and keeps the mix at 16 bits: smoother, cleaner highs. The game itself plays the same.";
            }
        }
        return null;
    }

    /**
     * Fields other than mAct and mDp are set in open; views are built with mCtx, the dialog's
     * themed context, rather than the activity.
     */
    private final Activity mAct;
    private Dialog mDialog;
    private Context mCtx;
    private ScrollView mScroll;
    private LinearLayout mList;
    private TextView mTitle;
    private TextView mBack;
    // The subpage currently open (null: top level). One subpage deep: back goes to the top,
    // back again closes.
    private Row mPage;
    private Section[] mSections;
    /**
     * Screen density from the display metrics, scaling every dp size used here.
     */
    private final float mDp;
    // The open screen, so it can be dismissed from outside.
    private static SettingsScreen sCurrent;

    private int dp(float v) {
        // Converts dp to pixels with rounding; for example, with a density of 2.75, dp(16) is 44
        // pixels.
        return Math.round(v * mDp);
    }

    /**
     * Colours are ARGB ints with full alpha.
     */
    private static final int BG = 0xFF000000, CARD = 0xFF1C1C1E, LINE = 0xFF38383A,
            TEXT = 0xFFFFFFFF, DIM = 0xFF8E8E93, BLUE = 0xFF0A84FF, OFF = 0xFF55555A;

    private static Row row(int kind, String key, String title) {
        Row r = new Row();
        r.kind = kind;
        r.key = key;
        r.title = title;
        return r;
    }

    private static Row menu(String key, String title, String[] options, int[] values,
                            String[] subtitles) {
        Row r = row(MENU, key, title);
        r.options = options;
        r.values = values;
        r.subtitles = subtitles;
        return r;
    }

    private static Row segment(String key, String title, String[] options) {
        Row r = row(SEGMENT, key, title);
        r.options = options;
        // Values are fixed at 0 and 1, so a segment must have exactly two options, and rowView's
        // corner rounding also assumes two buttons.
        r.values = new int[]{0, 1};
        return r;
    }

    private static Row sub(String title, Section... page) {
        Row r = row(SUB, null, title);
        r.page = page;
        return r;
    }

    private static Row info(String title, String detail) {
        Row r = row(INFO, null, title);
        r.detail = detail;
        return r;
    }

    private static Section section(String title, Row... rows) {
        Section s = new Section();
        s.title = title;
        s.rows = rows;
        return s;
    }

    private static String versionName(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // Any failure in the lookup falls to the catch and shows "?" instead.
            return pi.versionName + " (" + pi.versionCode + ")";
        } catch (Exception e) {
            return "?";
        }
    }

    // Rebuilt each time the screen opens.
    private Section[] buildSections() {
        // Resolution choices 1x to 8x: for i = 2, k is 3, giving the label "3x", the value 3 and
        // the subtitle "768 x 1152".
        String[] sizes = new String[8];
        String[] subs = new String[8];
        int[] sizeValues = new int[8];
        for (int i = 0; i < 8; i++) {
            int k = i + 1;
            sizes[i] = k + "x";
            sizeValues[i] = k;
            subs[i] = (256 * k) + " x " + (384 * k);
        }
        // Labels map to the values sent to the core; for example, "Off" for battle and save speed
        // sends 1, the same value "Normal" sends for walking.
        Section speed = section("Speed",
            // The speed the fast-forward button switches to.
            menu("ffspeed", "Fast-forward speed",
                new String[]{"2x", "3x", "4x", "Max"}, new int[]{2, 3, 4, 5}, null),
            menu("battlespeed", "Battle speed",
                new String[]{"Off", "2x", "3x", "4x"}, new int[]{1, 2, 3, 4}, null),
            menu("textspeed", "Text speed",
                new String[]{"Game", "Faster", "Fastest", "Instant"}, new int[]{0, 1, 2, 3}, null),
            menu("fadespeed", "Transitions",
                new String[]{"Normal", "2x", "4x", "Instant"}, new int[]{0, 1, 2, 3}, null),
            menu("walkspeed", "Walk speed",
                new String[]{"Normal", "2x", "4x"}, new int[]{1, 2, 4}, null),
            menu("runspeed", "Run speed",
                new String[]{"Normal", "2x", "4x"}, new int[]{1, 2, 4}, null),
            menu("surfspeed", "Surf speed",
                new String[]{"Normal", "2x", "4x"}, new int[]{1, 2, 4}, null),
            menu("savespeed", "Save speed",
                new String[]{"Off", "2x", "4x"}, new int[]{1, 2, 4}, null),
            row(SWITCH, "musicnormal", "Music at normal speed"));
        Section rendering = section("Rendering",
            menu("renderer", "Renderer", new String[]{"Auto", "CPU (vcore)", "GPU"}, new int[]{0, 1, 2}, null),
            menu("resolution", "Resolution", sizes, sizeValues, subs),
            menu("antialias", "Antialiasing",
                new String[]{"Off", "Smooth edges", "4 samples (lite)", "4 samples", "SMAA"},
                new int[]{0, 3, 4, 1, 2}, null),
            menu("renderer3d", "3D renderer",
                new String[]{"Exact", "Fast"}, new int[]{0, 1},
                new String[]{"The DS's 3D bit for bit", "The GPU's own rasterizer: much cheaper, slightly off at polygon edges"}),
            menu("texsmooth", "Texture smoothing",
                new String[]{"Off", "Bilinear", "Mipmaps"}, new int[]{0, 1, 2}, null),
            menu("filter2d", "2D filter",
                new String[]{"Off", "Scale2x", "MMPX"}, new int[]{0, 1, 2}, null),
            menu("line", "Lines",
                new String[]{"Wide", "Thin"}, new int[]{0, 1}, null),
            menu("edge", "Edge marking",
                new String[]{"DS width", "Fine"}, new int[]{0, 1}, null),
            row(SWITCH, "fog", "Fog"),
            row(SWITCH, "color", "Colour"),
            row(SWITCH, "smooth", "Smooth motion"),
            row(SWITCH, "skipslow", "Skip frames when slow"));
        Section sound = section("Sound",
            row(SLIDER, "volume", "Volume"),
            menu("soundquality", "Sound quality",
                new String[]{"DS (exact)", "Enhanced"}, new int[]{0, 1},
                new String[]{"Exactly the DS's output", "Smoother and cleaner"}));
        Section controller = section("Controller",
            row(SWITCH, "hidetouch", "Hide touch controls when a controller is connected"));
        Section metrics = section("Metrics",
            menu("metrics", "Metrics",
                    new String[]{"Off", "Compact", "Detailed"}, new int[]{0, 1, 2}, null),
            segment("corner", "Corner",
                    new String[]{"Top left", "Top right"}));
        Section about = section("About",
            info("Build", versionName(mAct)),
            info("Device", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL),
            info("Android", android.os.Build.VERSION.RELEASE + " (API " + android.os.Build.VERSION.SDK_INT + ")"),
            row(ACTION, "perftest", "Run performance test"),
            row(ACTION, "sharelog", "Share latest log"),
            row(ACTION, "games", "Games"),
            row(ACTION, "restart", "Restart to title"));
        // The untitled first section holds only the two SUB rows, so Speed and Rendering are
        // reached through subpages, where their footers are drawn.
        return new Section[]{
            section("", sub("Speed", speed), sub("Rendering", rendering)),
            sound, controller, metrics, about};
    }

    // Tells the core the screen has closed.
    static native void nativeClosed();
    // Whether the game can save right now.
    static native boolean nativeSaveFirstPossible();

    // Closes the open screen, if any.
    public static void dismiss(Activity a) {
        // Runs on the UI thread and only dismisses; sCurrent is cleared later by the dialog's
        // dismiss listener, not here.
        a.runOnUiThread(() -> {
            SettingsScreen s = sCurrent;
            if (s != null && s.mDialog != null) s.mDialog.dismiss();
        });
    }

    // Whether the screen is open now.
    static boolean isOpen() {
        // Reads the static field directly, without posting to the UI thread.
        return sCurrent != null;
    }

    // Opens the screen on the UI thread, unless it is already open.
    public static void show(final Activity act) {
        act.runOnUiThread(() -> {
            try {
                // All of this runs on the UI thread, so two show calls run one after another and
                // the second one sees the instance set by the first.
                if (sCurrent != null) return;
                sCurrent = new SettingsScreen(act);
                sCurrent.open();
                // Reached only if open completed without throwing, so the core is told the screen
                // is shown only after the dialog is up.
                nativeShown();
            } catch (Throwable t) {
                // A failure in here must not take the game down: log it and report the
                // screen closed.
                android.util.Log.e("galmevia", "settings: " + t, t);
                sCurrent = null;
                nativeClosed();
            }
        });
    }

    static native void nativeShown();

    private SettingsScreen(Activity act) {
        mAct = act;
        mDp = act.getResources().getDisplayMetrics().density;
    }

    private void open() {
        mSections = buildSections();
        // A full-screen theme with no action bar; the header built below replaces the title bar.
        Dialog d = new Dialog(mAct, android.R.style.Theme_DeviceDefault_NoActionBar);
        mDialog = d;
        mCtx = d.getContext();
        // Android requires window features to be requested before setContentView, which comes
        // later in this method.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(mCtx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(BG);

        // Header: a back button that is only shown on a subpage, the title, and Done.
        LinearLayout header = new LinearLayout(mCtx);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(20), dp(4), dp(8), dp(4));
        mBack = text("‹ Back", 18, BLUE);
        mBack.setTypeface(Typeface.DEFAULT_BOLD);
        mBack.setGravity(Gravity.CENTER);
        mBack.setMinHeight(dp(48));
        mBack.setPadding(dp(8), 0, dp(12), 0);
        mBack.setContentDescription("Back");
        mBack.setOnClickListener(v -> goBack());
        // Hidden until a subpage opens; render switches it on and off according to mPage.
        mBack.setVisibility(View.GONE);
        header.addView(mBack, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(48)));

        mTitle = text("Settings", 28, TEXT);
        mTitle.setTypeface(Typeface.DEFAULT_BOLD);
        // Zero width with weight 1 lets the title take the spare width, which pushes Done to the
        // right edge.
        header.addView(mTitle, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        TextView done = text("Done", 18, BLUE);
        done.setTypeface(Typeface.DEFAULT_BOLD);
        // Minimum touch target.
        done.setGravity(Gravity.CENTER);
        done.setMinWidth(dp(80));
        done.setMinHeight(dp(48));
        done.setContentDescription("Done");
        // Dismissing runs the same dismiss listener as any other close.
        done.setOnClickListener(v -> d.dismiss());
        header.addView(done, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(48)));
        root.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        mScroll = new ScrollView(mCtx);
        // Height 0 with weight 1 further down makes the scroll area fill everything below the
        // header.
        mScroll.setFillViewport(false);
        mList = new LinearLayout(mCtx);
        mList.setOrientation(LinearLayout.VERTICAL);
        mList.setPadding(dp(16), 0, dp(16), dp(32));
        mScroll.addView(mList, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        root.addView(mScroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        d.setContentView(root);
        // Touches outside are ignored, so the dialog closes only through Done, Back at the top
        // level, an action, or dismiss.
        d.setCanceledOnTouchOutside(false);
        // On a subpage, Back returns to the top level on key-up; the whole key press is
        // consumed.
        d.setOnKeyListener((di, keyCode, event) -> {
            // Both the down and up events are consumed on a subpage so the dialog's own Back
            // handling never runs there; at the top level this returns false and Back closes the
            // dialog, firing the dismiss listener.
            if (keyCode == KeyEvent.KEYCODE_BACK && mPage != null) {
                if (event.getAction() == KeyEvent.ACTION_UP) goBack();
                return true;
            }
            return false;
        });
        // Every close path goes through here, so clearing sCurrent and notifying the core happen
        // once per close.
        d.setOnDismissListener(di -> {
            sCurrent = null;
            nativeClosed();
        });

        // The list is filled before the dialog is shown, and the window is sized after show.
        render();
        d.show();
        // Fullscreen, on a black window background.
        Window w = d.getWindow();
        if (w != null) {
            // MATCH_PARENT in both directions fills the screen.
            w.setLayout(MATCH_PARENT, MATCH_PARENT);
            w.setBackgroundDrawable(new ColorDrawable(BG));
        }
    }

    private TextView text(String s, float sp, int color) {
        TextView t = new TextView(mCtx);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        return t;
    }

    // Returns to the top level from a subpage.
    private void goBack() {
        mPage = null;
        // With the scroll at 0 when render runs, render saves 0 and restores the subpage's top
        // instead of the old position.
        mScroll.scrollTo(0, 0);
        // Rebuilt on the next frame, not during the current touch.
        mList.post(this::render);
    }

    // Rebuilds the list from the current state, keeping the scroll position. Main thread.
    private void render() {
        // Saved before the views are removed, because clearing the list collapses its height; the
        // restore is posted so it runs after the new list is laid out.
        int scrollY = mScroll.getScrollY();
        mList.removeAllViews();
        mTitle.setText(mPage == null ? "Settings" : mPage.title);
        mBack.setVisibility(mPage == null ? View.GONE : View.VISIBLE);
        Section[] sections = mPage == null ? mSections : mPage.page;
        for (Section s : sections) {
            // Headings are drawn only at the top level; each subpage section, like the untitled
            // top section, gets a 16dp spacer instead.
            if (s.title.length() > 0 && mPage == null) {
                TextView h = text(s.title.toUpperCase(), 13, DIM);
                h.setPadding(dp(16), dp(24), dp(16), dp(6));
                mList.addView(h);
            } else {
                // A gap above the card where there is no section heading.
                mList.addView(new View(mCtx), new LinearLayout.LayoutParams(1, dp(16)));
            }
            LinearLayout card = new LinearLayout(mCtx);
            card.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(CARD);
            gd.setCornerRadius(dp(12));
            card.setBackground(gd);
            for (int i = 0; i < s.rows.length; i++) {
                // A 1-pixel separator, inset 16dp from the left, is drawn between rows but not
                // above the first one.
                if (i > 0) {
                    View sep = new View(mCtx);
                    sep.setBackgroundColor(LINE);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, 1);
                    lp.leftMargin = dp(16);
                    card.addView(sep, lp);
                }
                card.addView(rowView(s.rows[i]));
            }
            mList.addView(card, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            // The section's note under the card.
            String note = footer(s.title);
            if (note != null) {
                TextView foot = text(note, 13, DIM);
                foot.setPadding(dp(16), dp(8), dp(16), 0);
                mList.addView(foot);
            }
        }
        // Restore the scroll position once the list is laid out.
        mScroll.post(() -> mScroll.scrollTo(0, scrollY));
    }

    // Writes a setting; the ones that change what the rest of the screen shows also rebuild
    // the list.
    private void change(String key, int value) {
        // Only the keys listed below post a render; after other writes, the row's own control
        // already shows the new state.
        nativeSet(key, value);
        if (key.equals("renderer") || key.equals("resolution") || key.equals("metrics")
                || key.equals("smooth")) {
            // Posted rather than run directly so the views are not torn down inside the listener
            // that is calling this.
            mList.post(this::render);
        }
    }

    // One setting row.
    private View rowView(Row r) {
        // A disabled row greys its title and gets no click handler.
        boolean on = enabled(r.key);
        LinearLayout line = new LinearLayout(mCtx);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setMinimumHeight(dp(56));
        line.setPadding(dp(16), dp(4), dp(12), dp(4));
        // The setting key serves as the row's accessibility description.
        if (r.key != null) line.setContentDescription(r.key);
        TextView title = text(r.title, 17, on ? TEXT : OFF);
        // Action titles are always blue; none of their keys appear in enabled, so they are never
        // greyed.
        if (r.kind == ACTION) title.setTextColor(BLUE);
        line.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        switch (r.kind) {
            case MENU: {
                int value = nativeGet(r.key);
                String label = "";
                // If the core's value matches no entry, the label stays empty and only the arrow
                // shows; if values repeat, the last match wins.
                for (int i = 0; i < r.options.length; i++) if (r.values[i] == value) label = r.options[i];
                TextView val = text(label + "  ▾", 17, on ? BLUE : OFF);
                val.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                val.setMinHeight(dp(48));
                val.setPadding(dp(12), 0, dp(4), 0);
                val.setTag("menu:" + r.key);
                line.addView(val);
                if (on) line.setOnClickListener(v -> chooseFrom(r));
                break;
            }
            case SWITCH: {
                Switch sw = new Switch(mCtx);
                // The value is set before the listener is attached, so drawing the row does not
                // write anything back to the core.
                sw.setChecked(nativeGet(r.key) != 0);
                sw.setEnabled(on);
                sw.setMinHeight(dp(48));
                sw.setShowText(false);
                sw.setTag("switch:" + r.key);
                // Fires both for taps on the switch and for row taps that call toggle, so both
                // paths write through change.
                sw.setOnCheckedChangeListener((b, checked) -> change(r.key, checked ? 1 : 0));
                line.addView(sw, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
                // The whole row toggles, not just the switch.
                if (on) line.setOnClickListener(v -> sw.toggle());
                break;
            }
            case SLIDER: {
                // The percentage beside the bar.
                TextView pct = text(nativeGet(r.key) + "%", 15, DIM);
                pct.setMinWidth(dp(44));
                pct.setGravity(Gravity.END);
                SeekBar bar = new SeekBar(mCtx);
                // With a maximum of 100, progress is the percentage itself; setProgress runs
                // before the listener is attached, so drawing does not write.
                bar.setMax(100);
                bar.setProgress(nativeGet(r.key));
                bar.setTag("slider:" + r.key);
                // While dragging, the level is applied live; the setting is written when the
                // drag ends. A key or accessibility step, with no drag, is written at once.
                bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Per-bar state, true between the start and end of a touch drag.
                    private boolean mDragging;
                    @Override public void onProgressChanged(SeekBar sb, int value, boolean fromUser) {
                        pct.setText(value + "%");
                        // Each step of a drag goes out under "volumelive". Only the drag's end
                        // stores r.key.
                        if (fromUser) nativeSet("volumelive", value);
                        // Example: dragging from 40 to 70 sends every step under "volumelive" and
                        // writes 70 to the key when the drag ends; a key step from 40 to 41 sends
                        // 41 under both names at once.
                        if (fromUser && !mDragging) nativeSet(r.key, value);
                    }
                    @Override public void onStartTrackingTouch(SeekBar sb) { mDragging = true; }
                    @Override public void onStopTrackingTouch(SeekBar sb) {
                        mDragging = false;
                        nativeSet(r.key, sb.getProgress());
                    }
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(160), dp(48));
                lp.leftMargin = dp(8);
                line.addView(bar, lp);
                line.addView(pct);
                break;
            }
            case SEGMENT: {
                // Two buttons side by side, the selected one filled.
                int value = nativeGet(r.key);
                LinearLayout seg = new LinearLayout(mCtx);
                seg.setOrientation(LinearLayout.HORIZONTAL);
                for (int i = 0; i < r.options.length; i++) {
                    int v = r.values[i];
                    boolean sel = v == value;
                    TextView b = text(r.options[i], 15, sel ? BG : (on ? TEXT : OFF));
                    b.setGravity(Gravity.CENTER);
                    b.setMinHeight(dp(48));
                    b.setMinWidth(dp(84));
                    b.setPadding(dp(10), 0, dp(10), 0);
                    GradientDrawable gd = new GradientDrawable();
                    // The selected button is filled blue, or grey when the row is disabled;
                    // unselected buttons are dark grey.
                    gd.setColor(sel ? (on ? BLUE : OFF) : 0xFF2C2C2E);
                    float radius = dp(8);
                    // GradientDrawable takes x and y radii for the top-left, top-right,
                    // bottom-right and bottom-left corners, so the first button rounds its left
                    // side and every other button rounds its right side.
                    gd.setCornerRadii(i == 0
                            ? new float[]{radius, radius, 0, 0, 0, 0, radius, radius}
                            : new float[]{0, 0, radius, radius, radius, radius, 0, 0});
                    b.setBackground(gd);
                    b.setTag("seg:" + r.key + ":" + v);
                    if (on) b.setOnClickListener(v2 -> {
                        change(r.key, v);
                        // "corner" is not one of the keys change rebuilds for, so this post is
                        // what moves the fill to the tapped button.
                        mList.post(this::render);
                    });
                    seg.addView(b);
                }
                line.addView(seg);
                break;
            }
            case INFO: {
                TextView d = text(r.detail, 15, DIM);
                d.setGravity(Gravity.END);
                d.setPadding(dp(12), 0, dp(4), 0);
                line.addView(d, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
                break;
            }
            case SUB: {
                TextView chev = text("›", 24, DIM);
                chev.setPadding(dp(12), 0, dp(4), 0);
                line.addView(chev);
                line.setTag("sub:" + r.title);
                // Opening a subpage resets the scroll to the top, and the rebuild is posted out of
                // the tap.
                line.setOnClickListener(v -> { mPage = r; mScroll.scrollTo(0, 0); mList.post(this::render); });
                break;
            }
            case ACTION:
                line.setOnClickListener(v -> {
                    // Dispatch goes by key; any key not matched here, which includes "sharelog",
                    // falls through to shareLog.
                    if ("perftest".equals(r.key)) {
                        perfTest();
                    } else if ("restart".equals(r.key)) {
                        restartToTitle();
                    } else if ("games".equals(r.key)) {
                        toGames();
                    } else {
                        shareLog();
                    }
                });
                break;
        }
        return line;
    }

    // A single-choice dialog; picking an option applies it at once.
    private void chooseFrom(Row r) {
        int cur = nativeGet(r.key);
        int n = r.options.length;
        CharSequence[] labels = new CharSequence[n];
        // Stays -1 when the current value matches no option, which leaves no entry checked.
        int checked = -1;
        for (int i = 0; i < n; i++) {
            if (r.subtitles != null) {
                // What the choice means, smaller and grey under the option.
                SpannableString s = new SpannableString(r.options[i] + "\n" + r.subtitles[i]);
                int split = r.options[i].length();
                // The spans start at the end of the option text and cover the newline and the
                // subtitle; for "Exact", split is 5, so everything from index 5 on is 80% size and
                // grey.
                s.setSpan(new RelativeSizeSpan(0.80f), split, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                s.setSpan(new android.text.style.ForegroundColorSpan(DIM), split, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                labels[i] = s;
            } else {
                labels[i] = r.options[i];
            }
            if (r.values[i] == cur) checked = i;
        }
        AlertDialog dialog = new AlertDialog.Builder(mAct,
                android.R.style.Theme_Material_Dialog_Alert)
            .setTitle(r.title)
            .setSingleChoiceItems(labels, checked, (di, idx) -> {
                // The chooser closes before the write, and a render is always posted afterwards,
                // because MENU labels are only drawn by render.
                di.dismiss();
                change(r.key, r.values[idx]);
                mList.post(this::render);
            })
            .setNegativeButton("Cancel", null)
            .create();
        dialog.show();
        // The list view is looked up after show and tagged with the setting key.
        dialog.getListView().setTag("choices:" + r.key);
    }

    // Asks before restarting to the title screen; Save first is offered only when the game
    // can save right now.
    private void restartToTitle() {
        AlertDialog dialog =
            new AlertDialog.Builder(mAct,
                    android.R.style.Theme_Material_Dialog_Alert)
            .setTitle("Restart to the title screen?")
            .setMessage(saveFirstMessage("Unsaved progress is lost. The game starts again at the title."))
            .setNegativeButton("Cancel", null)
            .setNeutralButton("Save first", (dialogInterface, which) -> {
                // Both confirming buttons close the settings screen before calling the core; the 0
                // passed to nativeSaveFirst selects restarting to the title afterwards.
                mDialog.dismiss();
                nativeSaveFirst(0);
            })
            .setPositiveButton("Restart", (dialogInterface, which) -> {
                mDialog.dismiss();
                nativeRestart();
            })
            .show();
        saveFirstButton(dialog);
    }

    static native void nativeRestart();
    static native void nativeGames();
    static native String nativeFast3DWhyNot();
    static native void nativeSaveFirst(int what); // 0: then restart to title, 1: then go to the games
    private static String saveFirstMessage(String base) {
        // Whether saving is possible is asked once here and again in saveFirstButton, both when
        // the dialog opens.
        return nativeSaveFirstPossible() ? base : base + "\n\nSave first: the game can't save here right now.";
    }

    private static void saveFirstButton(AlertDialog dialog) {
        // Button lookup only works once the dialog is shown, which is why both callers run this
        // after show().
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                .setEnabled(nativeSaveFirstPossible());
    }

    private void toGames() {
        AlertDialog dialog =
            new AlertDialog.Builder(mAct,
                    android.R.style.Theme_Material_Dialog_Alert)
            .setTitle("Go to the games?")
            .setMessage(saveFirstMessage("Unsaved progress is lost."))
            .setNegativeButton("Cancel", null)
            .setNeutralButton("Save first", (di, w) -> { mDialog.dismiss(); nativeSaveFirst(1); })
            .setPositiveButton("Games", (dialogInterface, which) -> {
                mDialog.dismiss();
                nativeGames();
            })
            .show();
        saveFirstButton(dialog);
    }

    private void perfTest() {
        new AlertDialog.Builder(mAct,
                android.R.style.Theme_Material_Dialog_Alert)
            .setTitle("Performance test")
            .setMessage("About 1.6 minutes: the game steps through renderers, resolutions and speeds from where you stand. Don't touch the screen, and wait the full 1.6 minutes: opening Settings stops the test. Then open Settings again and tap Share latest log. For numbers that compare, start with a cool phone (not right after playing).")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Start", (di, w) -> {
                // The test is started in the core before the settings screen closes.
                nativePerfTest();
                mDialog.dismiss();
            })
            .show();
    }

    static native void nativePerfTest();

    // Looked up by reflection: builds without LogShare still compile and say so.
    private void shareLog() {
        try {
            // Looks up a static share(Activity) method, hence the null receiver; an exception
            // thrown inside it reaches the general catch, which logs it and shows a toast.
            Class.forName("com.galmevia.app.LogShare")
                .getMethod("share", Activity.class)
                .invoke(null, mAct);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            android.widget.Toast.makeText(mAct, "Sharing the log is not in this build",
                                          android.widget.Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            android.util.Log.w("galmevia", "share log: " + e);
            android.widget.Toast.makeText(mAct, "Could not share the log",
                                          android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Setting keys are the Row.key strings, plus "active" and "volumelive", which are read or
     * written only by the code above.
     */
    static native int nativeGet(String key);
    static native void nativeSet(String key, int value);
    static native String nativeStatus();
}
