/*
 * Crash reporting for the native engine, kept by the engine itself through CppShell's crash
 * natives. init starts it once per process with the app's name, version code and version name,
 * and picks up the report the engine kept from a crash in the previous run: that report is saved
 * to crash-report.txt in the app's files and shown once as a notice. note leaves a short
 * breadcrumb ("gl-attach 0", "skia-fatal …") that the engine adds to the next report.
 */
package org.bellaza.preview;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class CrashLog {
    /** The report of the last crash, as saved by init. */
    static final String REPORT = "crash-report.txt";
    private static boolean started;

    /** Runs once per process; later calls return at once. */
    static synchronized void init(Context context) {
        if (started) return;
        started = true;
        Context app = context.getApplicationContext();
        CharSequence label = app.getApplicationInfo().loadLabel(app.getPackageManager());
        CppShell.crashInit(String.valueOf(label), PatchAssets.code(app), BuildConfigVersion.name(app));
        String trace = CppShell.crashTrace();
        if (trace == null || trace.isEmpty()) return;
        Log.e("CrashLog", "Önceki oturumun çökme raporu:\n" + trace);
        try (FileOutputStream output = app.openFileOutput(REPORT, Context.MODE_PRIVATE)) {
            output.write(trace.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w("CrashLog", "Çökme raporu kaydedilemedi: " + e);
        }
        Toast.makeText(app, "Oyun önceki açılışta beklenmedik biçimde kapandı. Çökme raporu "
                + REPORT + " dosyasına kaydedildi.", Toast.LENGTH_LONG).show();
    }

    /** A breadcrumb for the next crash report; empty notes are dropped. */
    static void note(String key) {
        if (key != null && !key.isEmpty()) CppShell.crashNote(key);
    }
}
