/*
 * The launcher's update check, run by the launcher host on its ClassicLauncher. start reads the
 * update manifest from the "manifest" address in the server settings on a background thread.
 * When the manifest's versionCode is not above the installed one the build is current: update
 * leftovers are cleared (UpdateCleanup) and Start is enabled. A newer build must first pass the
 * manifest's signature check (MobilePatch.release with PatchKey); only then is it fetched, through
 * the delta chain when the installed APK is on it (ApkPatchChain) or else whole, checked as an
 * archive (MobilePatch.verifyApk) and handed to the installer. Any failure, a refused signature
 * included, shows the bar's failure state with the reason, and a tap on the bar runs the check
 * again. Start stays disabled until a check finds the build current.
 */
package org.bellaza.preview;

import android.app.Activity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class LauncherUpdate implements MobilePatch.Progress, MobilePatch.Cancel {
    private final Activity activity;
    private final ClassicLauncher launcher;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile boolean closed;
    /** True while a check runs, so a second tap on the bar does not start another. */
    private boolean running;

    LauncherUpdate(Activity activity, ClassicLauncher launcher) {
        this.activity = activity;
        this.launcher = launcher;
        launcher.progress.setOnClickListener(view -> {
            if (launcher.progress.failed) start();
        });
    }

    /** Runs the check; call on the UI thread. */
    void start() {
        if (closed || running) return;
        running = true;
        launcher.checking();
        launcher.progress.setProgress(0);
        launcher.status.setText("Güncellemeler denetleniyor…");
        worker.execute(this::work);
    }

    /** Stops the check; its result, if any, is no longer shown. */
    void close() {
        closed = true;
        worker.shutdownNow();
    }

    private void work() {
        String failure = null;
        boolean refused = false;
        try {
            run();
        } catch (GeneralSecurityException refusal) {
            failure = refusal.getMessage();
            refused = true;
        } catch (Exception problem) {
            failure = problem instanceof IOException
                    ? "Güncelleme sunucusuna ulaşılamadı." : "Güncelleme bilgisi okunamadı.";
        }
        String message = failure;
        boolean rejected = refused;
        ui(() -> {
            running = false;
            if (message == null) return;
            launcher.failure();
            if (rejected) launcher.progress.failureText = "Update refused";
            launcher.status.setText(message + " Yeniden denemek için bara dokun.");
        });
    }

    /** Returns once the build is current or the installer has the new one; throws otherwise. */
    private void run() throws Exception {
        int installed = PatchAssets.code(activity);
        JSONObject manifest = manifest(KoConnection.server(activity).getString("manifest", ""));
        int offered = manifest.getInt("versionCode");
        if (offered <= installed) {
            // Leftovers that cannot be removed now are tried again at the next start.
            try {
                UpdateCleanup.afterVerifiedInstall(PatchAssets.home(activity),
                        MobilePatch.root(activity), installed);
            } catch (IOException kept) {
            }
            ui(() -> {
                launcher.progress.setProgress(1000);
                launcher.status.setText("Oyun güncel (sürüm " + installed + ").");
                launcher.setReady(true);
            });
            return;
        }
        update("Yeni sürüm bulundu: " + offered);
        MobilePatch.release(activity, manifest);
        File apk = MobilePatch.apk(activity);
        // The chain needs the installed APK to start from; without it the whole APK is fetched.
        String source = activity.getApplicationInfo().sourceDir;
        if (source == null || !new File(source).isFile() || !ApkPatchChain.acquire(
                new File(source), installed, MobilePatch.root(activity), "", manifest, apk, this, this))
            MobilePatch.download("", manifest, apk, this, this);
        MobilePatch.verifyApk(activity, apk, offered);
        update("Yeni sürüm kuruluyor…");
        ui(() -> MobilePatch.install(activity));
    }

    private static JSONObject manifest(String address) throws Exception {
        if (address.isEmpty()) throw new IOException("Güncelleme adresi yok");
        HttpURLConnection connection = MobilePatch.open(new URL(address), "");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Güncelleme bilgisi alınamadı: " + connection.getResponseCode());
            try (InputStream input = connection.getInputStream()) {
                byte[] body = input.readNBytes(1 << 20);
                if (input.read() >= 0) throw new IOException("Güncelleme bilgisi çok büyük");
                return new JSONObject(new String(body, "UTF-8"));
            }
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public void update(String message) {
        ui(() -> launcher.status.setText(message));
    }

    @Override
    public void bytes(long count, long total) {
        ui(() -> launcher.progress.setProgress((int) (count * 1000 / Math.max(1, total))));
    }

    @Override
    public void check() throws IOException {
        if (closed || Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("Güncelleme durduruldu");
    }

    private void ui(Runnable step) {
        activity.runOnUiThread(() -> {
            if (!closed) step.run();
        });
    }
}
