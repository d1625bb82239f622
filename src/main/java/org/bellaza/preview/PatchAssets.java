/*
 * Opens patch files by relative name, taking them from the patch directory named by a pointer file
 * for the installed version code, or else from bundled data read by the native readBundled. The
 * chosen root is worked out once and cached for the life of the process. Fonts are copied to a
 * temporary file so Typeface can load them, then cached by name.
 */
package org.bellaza.preview;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.AtomicFile;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/** Resolve patch files against the active on-disk patch root, falling back to bundled assets.*/
final class PatchAssets {
    static {
        // Runs when the class is loaded; readBundled cannot be called without it.
        System.loadLibrary("openko_preview");
    }

    private static native byte[] readBundled(AssetManager manager, String name, String root) throws IOException;

    static InputStream bundled(Context context, String name) throws IOException {
        return new ByteArrayInputStream(readBundled(context.getAssets(), name, ""));
    }

    private static final Map<String, Typeface> fonts = new HashMap<>();
    /**
     * The temporary file is deleted in finally whether or not loading succeeds. An I/O failure is
     * rethrown unchecked, and the lock protects the HashMap.
     */
    static synchronized Typeface font(Context context, String name) {
        Typeface cached = fonts.get(name);
        if (cached != null) return cached;
        File file = null;
        try {
            file = File.createTempFile("ft-", ".bin", context.getCacheDir());
            try (java.io.InputStream input = bundled(context, name); FileOutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                for (int length; (length = input.read(buffer)) > 0; ) output.write(buffer, 0, length);
            }
            Typeface made = Typeface.createFromFile(file);
            fonts.put(name, made);
            return made;
        }
        catch (IOException problem) { throw new IllegalStateException("Font unavailable", problem); }
        finally { if (file != null) file.delete(); }
    }
    private static String cached;

    /**
     * Any lookup failure is rethrown unchecked, so callers of pointer and diskRoot never receive a
     * checked error.
     */
    static int code(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception problem) {
            throw new IllegalStateException(problem);
        }
    }

    static File home(Context context) {
        return new File(context.getFilesDir(), "mobile-patches");
    }

    /**
     * For version code 42 this is mobile-patches/active-42.txt.
     */
    static File pointer(Context context) {
        return new File(home(context), "active-" + code(context) + ".txt");
    }

    /**
     * The first line must look like 42-3, and that directory must contain a complete file.
     * Otherwise, or if the pointer is missing or unreadable, the empty string means no patch.
     */
    static String diskRoot(Context context) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new AtomicFile(pointer(context)).openRead(), "UTF-8"))) {
            String build = reader.readLine();
            if (build != null && build.matches("[0-9]+-[0-9]+") && new File(home(context),
                    build + "/complete").isFile()) return new File(home(context), build)
                    .getAbsolutePath();
        } catch (IOException ignored) {
        }
        return "";
    }

    /**
     * Read only once, so later changes to the pointer file are not seen by this process.
     */
    public static synchronized String nativeRoot(Context context) {
        if (cached == null) cached = diskRoot(context);
        return cached;
    }

    /**
     * Accepts names such as ui/a.png, but rejects ui/../x, a//b, names with a leading or trailing
     * slash, and names of 240 characters or more.
     */
    static boolean safe(String name) {
        return name != null && name.length() < 240 && name.matches("[a-zA-Z0-9_./ -]+")
                && !name.startsWith("/") && !name.contains("..") && !name.contains("//")
                && !name.endsWith("/");
    }

    static InputStream open(Context context, String name) throws IOException {
        if (!safe(name)) throw new IOException("Geçersiz veri yolu.");
        String root = nativeRoot(context);
        if (!root.isEmpty()) {
            // A marker file under .deleted hides the name entirely, including the bundled copy.
            if (new File(root, ".deleted/" + name).isFile()) throw new FileNotFoundException(name);
            File patched = new File(root, name);
            if (patched.isFile()) return new FileInputStream(patched);
        }
        // Also used when the root is empty or the patch has no such file; the root is passed to
        // the native reader as well.
        return new ByteArrayInputStream(readBundled(context.getAssets(), name, root));
    }
}
