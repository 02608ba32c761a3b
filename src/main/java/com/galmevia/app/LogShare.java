package com.galmevia.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * Share the app's own log files through the system chooser: the current `log.txt` and the newest
 * rotated `logs/galmevia-*.log`, whichever of them exist.
 */
public final class LogShare {
  private LogShare() {}

  static final String AUTHORITY = "com.galmevia.app.logs";
  private static final String TAG = "galmevia";

  /** External files dir when available, internal files dir otherwise. */
  static File dir(Activity a) {
    File d = a.getExternalFilesDir(null);
    return d != null ? d : a.getFilesDir();
  }

  /** Newest `logs/galmevia-*.log`, picked by the greatest file name. */
  static File previous(File d) {
    File logs = new File(d, "logs");
    File[] all = logs.listFiles((dir, n) -> n.startsWith("galmevia-") && n.endsWith(".log"));
    File newest = null;
    if (all != null) for (File f : all) {
      // Order is by string comparison of names, not by modification time; a missing or empty
      // `logs` directory leaves null.
      if (newest == null || f.getName().compareTo(newest.getName()) > 0) newest = f;
    }
    return newest;
  }

  public static void share(Activity a) {
    File d = dir(a);
    File cur = new File(d, "log.txt");
    File prev = previous(d);
    // Past this check `uris` holds at least one entry, which `uris.get(0)` below relies on.
    if (!cur.isFile() && prev == null) {
      Toast.makeText(a, "The app has not written a log yet", Toast.LENGTH_LONG).show();
      return;
    }
    // The current session first, then the newest rotated log.
    ArrayList<Uri> uris = new ArrayList<>();
    if (cur.isFile()) uris.add(Uri.parse("content://" + AUTHORITY + "/log.txt"));
    if (prev != null) uris.add(Uri.parse("content://" + AUTHORITY + "/logs/" + prev.getName()));
    // One file goes as ACTION_SEND with a single stream; two go as ACTION_SEND_MULTIPLE with a
    // list.
    Intent send = new Intent(uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
    send.setType("text/plain");
    if (uris.size() > 1) send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    else send.putExtra(Intent.EXTRA_STREAM, uris.get(0));
    send.putExtra(Intent.EXTRA_SUBJECT, "galmevia log");
    // Every URI also goes on the ClipData so the read grant covers all of them.
    ClipData cd = ClipData.newRawUri("log", uris.get(0));
    for (int i = 1; i < uris.size(); i++) cd.addItem(new ClipData.Item(uris.get(i)));
    send.setClipData(cd);
    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    Log.i(TAG, "share log: " + uris);
    System.err.println("galmevia: share log " + uris);
    try {
      // Failures starting the chooser are logged and reported by a toast instead of propagating.
      a.startActivity(Intent.createChooser(send, "Share latest log"));
    } catch (Exception e) {
      Log.w(TAG, "share log: " + e);
      Toast.makeText(a, "Could not share the log", Toast.LENGTH_LONG).show();
    }
  }

  /** Read-only, paths exact-matched. */
  public static final class Provider extends ContentProvider {
    private File resolve(Uri u) throws FileNotFoundException {
      // Exact paths only: `/log.txt`, or a single `galmevia-*` name directly under `/logs/`.
      String p = u.getPath() == null ? "" : u.getPath();
      // Must pick the same directory as `dir()`, or the URIs built by `share` would point at other
      // files.
      File d = getContext().getExternalFilesDir(null);
      if (d == null) d = getContext().getFilesDir();
      File f;
      if (p.equals("/log.txt")) {
        f = new File(d, "log.txt");
      } else if (p.startsWith("/logs/") && p.indexOf('/', 6) < 0
                 && p.startsWith("/logs/galmevia-") && !p.contains("..")) {
        // The index check rejects any further slash after `/logs/`; `substring(6)` drops that
        // prefix, so `/logs/galmevia-3.log` maps to `logs/galmevia-3.log`.
        f = new File(new File(d, "logs"), p.substring(6));
      } else throw new FileNotFoundException(p);
      if (!f.isFile()) throw new FileNotFoundException(p);
      return f;
    }
    @Override public ParcelFileDescriptor openFile(Uri u, String m) throws FileNotFoundException {
      // Any mode other than exactly "r", such as "rw" or "w", is refused.
      if (!"r".equals(m)) throw new SecurityException("read only");
      return ParcelFileDescriptor.open(resolve(u), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    /** Display name and size for the receiving app. */
    @Override public Cursor query(Uri u, String[] col, String sel, String[] a, String o) {
      File f;
      // An unknown or absent path yields a null cursor rather than an exception.
      try { f = resolve(u); } catch (FileNotFoundException e) { return null; }
      if (col == null) col = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
      MatrixCursor c = new MatrixCursor(col);
      Object[] row = new Object[col.length];
      for (int i = 0; i < col.length; i++) {
        // Requested columns other than name and size stay null in the row; `log.txt` is offered
        // under a distinct name.
        if (OpenableColumns.DISPLAY_NAME.equals(col[i])) row[i] =
            f.getName().equals("log.txt") ? "galmevia-current.log" : f.getName();
        else if (OpenableColumns.SIZE.equals(col[i])) row[i] = f.length();
      }
      c.addRow(row);
      return c;
    }
    @Override public String getType(Uri u) { return "text/plain"; }
    @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri u, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) {
      throw new UnsupportedOperationException();
    }
    @Override public boolean onCreate() { return true; }
  }
}
