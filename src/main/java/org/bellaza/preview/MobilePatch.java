/*
 * The updater's shared steps. entry checks one download row of the update manifest (size, SHA-256
 * and an http or https address). download fetches a row to its file, resuming a partial
 * "<file>.part" with a range request and reusing a finished file, and keeps it only when its size
 * and hash are the row's. release checks the manifest's signature: the publisher signs the line
 * "<package> <versionCode> <bytes> <sha256>" of the new build with the private half of PatchKey,
 * and the SHA-256 of that line is verified with SHA256withRSA as CppShell.verifySignature does. A
 * manifest without a valid signature is refused, so nothing it names is fetched. verifyApk checks
 * the downloaded archive itself: this package, the expected version code and the installed app's
 * signing certificate. install hands the verified APK to the system installer.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import org.json.JSONObject;

final class MobilePatch {
    /** The largest APK or delta the updater accepts, as ApkPatchChain caps its sizes. */
    static final long MAX_BYTES = 600L * 1024L * 1024L;
    private static final String INSTALLED = "org.bellaza.preview.INSTALLED";

    /** Status lines and byte counts of a running update step. */
    interface Progress {
        void update(String message);

        void bytes(long count, long total);
    }

    /** Throws once the user has left or cancelled the update. */
    interface Cancel {
        void check() throws IOException;
    }

    /** Where update files are staged; UpdateCleanup empties it of the names it knows. */
    static File root(Context context) {
        return new File(context.getFilesDir(), "updates");
    }

    /** The new build once it is complete; install hands this file over. */
    static File apk(Context context) {
        return new File(root(context), "verified-update.apk");
    }

    static URL entry(JSONObject row, long maxBytes) throws Exception {
        long bytes = row.getLong("bytes");
        URL url = new URL(row.getString("url"));
        if (bytes < 1 || bytes > maxBytes || !row.getString("sha256").matches("[0-9a-f]{64}")
                || !url.getProtocol().matches("https?") || url.getHost().isEmpty())
            throw new IOException("Geçersiz indirme kaydı");
        return url;
    }

    static void download(String token, JSONObject row, File target, Progress progress,
            Cancel cancel) throws Exception {
        URL url = entry(row, MAX_BYTES);
        long bytes = row.getLong("bytes");
        String sha256 = row.getString("sha256");
        // A file finished by an earlier attempt is kept as it is.
        if (target.isFile() && target.length() == bytes
                && ApkDelta.hash(target, cancel::check).equals(sha256)) {
            progress.bytes(bytes, bytes);
            return;
        }
        File part = new File(target.getPath() + ".part");
        File parent = part.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("İndirme klasörü açılamadı");
        if (part.length() > bytes) part.delete();
        long have = part.length();
        progress.update("İndiriliyor…");
        if (have < bytes) {
            HttpURLConnection connection = open(url, token);
            try {
                if (have > 0) connection.setRequestProperty("Range", "bytes=" + have + "-");
                int code = connection.getResponseCode();
                // A server that ignores the range sends the whole file again from the start.
                if (code == HttpURLConnection.HTTP_OK) have = 0;
                else if (code != HttpURLConnection.HTTP_PARTIAL || have == 0 || !String.valueOf(
                        connection.getHeaderField("Content-Range")).startsWith("bytes " + have + "-"))
                    throw new IOException("İndirme sunucusu yanıtı: " + code);
                try (InputStream input = connection.getInputStream();
                        OutputStream output = new FileOutputStream(part, have > 0)) {
                    byte[] buffer = new byte[65536];
                    for (int length; (length = input.read(buffer)) > 0; ) {
                        cancel.check();
                        if (have + length > bytes)
                            throw new IOException("İndirilen dosya beklenenden büyük");
                        output.write(buffer, 0, length);
                        have += length;
                        progress.bytes(have, bytes);
                    }
                }
            } finally {
                connection.disconnect();
            }
        }
        // A wrong prefix kept from an earlier attempt fails here too, and the next try starts over.
        if (have != bytes || !ApkDelta.hash(part, cancel::check).equals(sha256)) {
            part.delete();
            throw new IOException("İndirilen dosya doğrulanamadı");
        }
        Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Redirects are not followed and nothing is cached, as CppShell opens patch streams. */
    static HttpURLConnection open(URL url, String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(15_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (token != null && !token.isEmpty())
            connection.setRequestProperty("Authorization", "Bearer " + token);
        return connection;
    }

    /** Throws SignatureException unless PatchKey verifies the manifest's signature. */
    static void release(Context context, JSONObject manifest) throws Exception {
        String line = context.getPackageName() + " " + manifest.getInt("versionCode") + " "
                + manifest.getLong("bytes") + " " + manifest.getString("sha256");
        boolean valid;
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(PatchKey.PUBLIC, Base64.DEFAULT))));
            verifier.update(ApkDelta.sha256().digest(line.getBytes(StandardCharsets.UTF_8)));
            String signature = manifest.optString("signature", "");
            valid = !signature.isEmpty()
                    && verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (IllegalArgumentException | SignatureException malformed) {
            valid = false;
        }
        if (!valid) throw new SignatureException("Güncellemenin imzası doğrulanamadı.");
    }

    /** Throws unless the archive is this app at versionCode, signed as the installed build is. */
    @SuppressWarnings("deprecation")
    static void verifyApk(Context context, File apk, int versionCode) throws Exception {
        PackageManager manager = context.getPackageManager();
        PackageInfo archive = manager.getPackageArchiveInfo(apk.getPath(),
                PackageManager.GET_SIGNATURES);
        PackageInfo installed = manager.getPackageInfo(context.getPackageName(),
                PackageManager.GET_SIGNATURES);
        if (archive == null || !context.getPackageName().equals(archive.packageName)
                || archive.versionCode != versionCode || archive.signatures == null
                || archive.signatures.length == 0
                || !Arrays.equals(archive.signatures, installed.signatures))
            throw new SignatureException("İndirilen sürüm doğrulanamadı.");
    }

    /**
     * Copies apk(activity) into an installer session and commits it. The system answers through a
     * broadcast; when it needs the user's consent, its confirmation screen is started. Failures
     * are shown as a toast, because the callers have no way to take them.
     */
    static void install(Activity activity) {
        Context app = activity.getApplicationContext();
        File apk = apk(activity);
        try {
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(activity.getPackageName());
            int id = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(id)) {
                try (InputStream input = new FileInputStream(apk);
                        OutputStream output = session.openWrite("update.apk", 0, apk.length())) {
                    byte[] buffer = new byte[65536];
                    for (int length; (length = input.read(buffer)) > 0; )
                        output.write(buffer, 0, length);
                    session.fsync(output);
                }
                BroadcastReceiver answer = new BroadcastReceiver() {
                    @Override public void onReceive(Context context, Intent intent) {
                        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                                PackageInstaller.STATUS_FAILURE);
                        Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION && confirm != null) {
                            context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            return;
                        }
                        context.unregisterReceiver(this);
                        if (status != PackageInstaller.STATUS_SUCCESS)
                            Toast.makeText(context, "Kurulum tamamlanamadı.", Toast.LENGTH_LONG).show();
                    }
                };
                IntentFilter filter = new IntentFilter(INSTALLED);
                if (Build.VERSION.SDK_INT >= 33)
                    app.registerReceiver(answer, filter, Context.RECEIVER_NOT_EXPORTED);
                else app.registerReceiver(answer, filter);
                session.commit(PendingIntent.getBroadcast(app, id,
                        new Intent(INSTALLED).setPackage(activity.getPackageName()),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE)
                        .getIntentSender());
            }
        } catch (IOException | RuntimeException problem) {
            Toast.makeText(activity, "Kurulum başlatılamadı: " + problem.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }
}
