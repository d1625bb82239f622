/*
 * Watches a preview folder in the app's files area and hot-swaps UI layouts, texts and images into
 * the running `UiStudio` without reinstalling. A background thread reads the token in `active`,
 * checks the manifest and blobs it names against their SHA-256 digests, and builds a separate
 * candidate `UiStudio` off the main thread. The main thread then installs the candidate into the
 * live instance under the `ui` lock, bumps `revision` and re-lays out every watched view. Each
 * attempt, good or bad, is reported to `status.json`, and the last handled token is remembered so
 * an unchanged `active` file costs one small read.
 */
package org.bellaza.preview;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class UiStudioPreview {
  final UiStudio ui;
  final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Weak keys let registered views be collected normally; the set is locked because the main
   * thread adds views while the poll thread's posted task copies them.
   */
  final Set<View> views = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
  final File home;
  /**
   * Token of the last handled `active` contents, success or failure, so each token is processed
   * once; it starts empty and only changes on the poll thread.
   */
  String last = "";

  UiStudioPreview(UiStudio ui) {
    this.ui = ui;
    File external = ui.context.getExternalFilesDir(null);
    // Falls back to internal storage when external storage is unavailable.
    this.home = new File(external == null ? ui.context.getFilesDir() : external, "ui-studio-preview");
    // Polling only starts in debuggable builds, so in release builds `watch` just collects views
    // and nothing else happens.
    if ((ui.context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) == 0) return;
    Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "UI Studio preview");
      t.setDaemon(true);
      return t;
    }).scheduleWithFixedDelay(this::poll, 500, 700, TimeUnit.MILLISECONDS);
  }

  void watch(View view) {
    synchronized (views) {
      views.add(view);
    }
  }

  /**
   * The length check rejects oversized files cheaply; the in-loop check still holds if the file
   * grows while being read.
   */
  static byte[] bytes(File file, int limit) throws IOException {
    if (file.length() > limit) throw new IOException("Preview file too large");
    try (InputStream input = new FileInputStream(file); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      for (int read; (read = input.read(buffer)) != -1; ) {
        out.write(buffer, 0, read);
        if (out.size() > limit) throw new IOException("Preview limit");
      }
      return out.toByteArray();
    }
  }

  /**
   * Produces 64 lowercase hex characters, the exact form `poll` requires of tokens and blob names.
   */
  static String hash(byte[] bytes) throws Exception {
    StringBuilder result = new StringBuilder();
    for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) result.append(String.format(Locale.ROOT, "%02x", value & 255));
    return result.toString();
  }

  void poll() {
    String token = "";
    try {
      File active = new File(home, "active");
      if (!active.isFile()) return;
      token = new String(bytes(active, 100), "UTF-8").trim();
      if (token.equals(last)) return;
      // Only "reset" or a 64-char lowercase hex token is accepted; "reset" keeps `files` empty,
      // dropping every preview file.
      if (!token.equals("reset") && !token.matches("[a-f0-9]{64}")) throw new IOException("Preview token");
      JSONObject files = new JSONObject();
      if (!token.equals("reset")) {
        byte[] manifestBytes = bytes(new File(home, "manifests/" + token + ".json"), 2 * 1024 * 1024);
        // The manifest is content-addressed: its own SHA-256 must equal the token, so a
        // half-written or altered manifest is rejected.
        if (!hash(manifestBytes).equals(token)) throw new IOException("Preview manifest hash");
        JSONObject manifest = new JSONObject(new String(manifestBytes, "UTF-8"));
        // The manifest must target the same UI contract as the installed index; otherwise the
        // preview is refused with a message that a new APK is needed.
        if (manifest.optInt("schemaVersion") != 1 || !manifest.optString("contractHash").equals(ui.index.optString("contractHash"))) throw new IOException("UI kodu değişmiş; bir kez yeni APK kurulmalı.");
        files = manifest.getJSONObject("files");
        if (files.length() > 4000) throw new IOException("Preview files limit");
        long total = 0;
        for (Iterator<String> it = files.keys(); it.hasNext();) {
          String path = it.next();
          String digest = files.getString(path);
          // Each entry maps a path to a blob digest; only layout and text paths or PNG/WebP images
          // are allowed, and the digest must be a full SHA-256 hex string.
          if (!PatchAssets.safe(path) || (!path.startsWith("live/ui/layouts/") && !path.startsWith("live/ui/texts/") && !path.endsWith(".png") && !path.endsWith(".webp")) || !digest.matches("[a-f0-9]{64}")) throw new IOException("Preview asset path");
          byte[] data = bytes(new File(home, "blobs/" + digest), 32 * 1024 * 1024);
          total += data.length;
          // Limits per blob 32 MiB and 256 MiB in total; every blob is re-hashed, so an incomplete
          // upload fails before anything is swapped.
          if (total > 256L * 1024 * 1024 || !hash(data).equals(digest)) throw new IOException("Preview asset hash/size");
        }
      }
      UiStudio candidate = UiStudio.previewCandidate(ui.context, home, files);
      synchronized (ui) {
        // Reuses a decoded bitmap when its digest is the same in the old and new maps. With no
        // earlier preview, the old side is "", which matches only keys the new manifest lacks,
        // since optString gives "" for a missing key.
        for (Map.Entry<String, Bitmap> entry : ui.textures.entrySet()) if ((ui.previewFiles == null ? "" : ui.previewFiles.optString(entry.getKey())).equals(files.optString(entry.getKey()))) candidate.textures.put(entry.getKey(), entry.getValue());
      }
      List<String> recompose = new ArrayList<>();
      // Screens already built are rebuilt too, so they pick up changed texts and images, not only
      // changed layouts.
      synchronized (ui) { recompose.addAll(ui.screens.keySet()); }
      for (Iterator<String> it = files.keys(); it.hasNext();) {
        String path = it.next();
        if (path.startsWith("live/ui/layouts/") && path.endsWith(".json")) {
          // Strips the prefix and ".json": "live/ui/layouts/chat.json" gives the screen name
          // "chat".
          String name = path.substring("live/ui/layouts/".length(), path.length() - 5);
          if (!recompose.contains(name)) recompose.add(name);
        }
      }
      // Screens are built on this thread so decoding and parsing stay off the main thread; the
      // live `ui` is untouched until the post below.
      for (String name : recompose) candidate.screen(name);
      // Set before the swap runs, so the next poll does not rebuild the same token while the post
      // is pending.
      last = token;
      final JSONObject finalFiles = files;
      final String finalToken = token;
      main.post(() -> {
        try {
          List<View> copy;
          synchronized (views) { copy = new ArrayList<>(views); }
          long now = SystemClock.uptimeMillis();
          MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
          // Cancels any gesture in progress so no touch spans the old and new layouts.
          for (View view : copy) if (view != null) view.dispatchTouchEvent(cancel);
          cancel.recycle();
          synchronized (ui) {
            ui.previewRoot = home;
            ui.previewFiles = finalFiles;
            ui.textures.clear();
            ui.textures.putAll(candidate.textures);
            for (Map.Entry<String, UiStudio.Screen> entry : candidate.screens.entrySet()) {
              UiStudio.Screen old = ui.screens.get(entry.getKey());
              if (old == null) ui.screens.put(entry.getKey(), entry.getValue());
              else old.replace(entry.getValue());
            }
            // `revision` signals that layouts and textures changed.
            ui.revision++;
          }
          for (View view : copy) if (view != null) { view.requestLayout(); view.invalidate(); }
          status(finalToken, "ok", "");
        } catch (Exception error) {
          status(finalToken, "error", error.toString());
        }
      });
    } catch (Exception error) {
      // Records the failing token so a bad upload is reported once instead of every 700 ms until
      // `active` changes.
      last = token;
      status(token, "error", error.getMessage());
    } catch (OutOfMemoryError error) {
      last = token;
      status(token, "error", "Önizleme belleği yetersiz; önceki tasarım korundu.");
    }
  }

  void status(String token, String state, String message) {
    try {
      home.mkdirs();
      JSONObject json = new JSONObject();
      json.put("token", token);
      json.put("status", state);
      json.put("error", message);
      json.put("generation", ui.generation());
      // AtomicFile writes to a side file and renames it, so a reader never sees half-written
      // status; `failWrite` drops the partial file, and all other errors are ignored.
      AtomicFile file = new AtomicFile(new File(home, "status.json"));
      FileOutputStream output = file.startWrite();
      try {
        output.write(json.toString().getBytes("UTF-8"));
        file.finishWrite(output);
      } catch (Exception error) {
        file.failWrite(output);
      }
    } catch (Exception ignored) {}
  }
}
