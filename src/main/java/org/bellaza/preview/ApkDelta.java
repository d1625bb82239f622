/*
 * One binary delta step of the self-update. hash gives a file's SHA-256 as lowercase hex, the form
 * the update manifest uses. apply checks that the source is the build the delta was made from,
 * rebuilds the target from source and delta with jbsdiff (the BSDIFF40 format) into
 * "<target>.reconstructing", and only moves it to the target's name once its size and hash are
 * the ones expected. A failed step leaves neither file behind.
 */
package org.bellaza.preview;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import io.sigpipe.jbsdiff.InvalidHeaderException;
import io.sigpipe.jbsdiff.Patch;
import org.apache.commons.compress.compressors.CompressorException;

final class ApkDelta {
    /** Throws when the user has cancelled; ApkPatchChain passes MobilePatch.Cancel's check. */
    interface Check {
        void check() throws IOException;
    }

    /** Bytes of the target written so far, out of the target's expected size. */
    interface Progress {
        void copied(long count, long total);
    }

    static String hash(File file, Check check) throws IOException {
        MessageDigest digest = sha256();
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            for (int length; (length = input.read(buffer)) > 0; ) {
                check.check();
                digest.update(buffer, 0, length);
            }
        }
        StringBuilder hex = new StringBuilder(64);
        for (byte value : digest.digest()) hex.append(String.format("%02x", value & 255));
        return hex.toString();
    }

    static void apply(File source, File delta, File target, String baseSha256, String targetSha256,
            long targetBytes, Check check, Progress progress) throws IOException {
        if (!hash(source, check).equals(baseSha256))
            throw new IOException("Kurulu sürüm patch ile uyuşmuyor");
        // jbsdiff works on whole arrays, so a target must fit in one.
        if (targetBytes < 1 || targetBytes > Integer.MAX_VALUE - 8)
            throw new IOException("Patch sonucu çok büyük");
        File building = new File(target.getPath() + ".reconstructing");
        boolean done = false;
        try {
            byte[] old = Files.readAllBytes(source.toPath());
            byte[] patch = Files.readAllBytes(delta.toPath());
            check.check();
            try (OutputStream output = new FilterOutputStream(new FileOutputStream(building)) {
                long written;

                // Counts what jbsdiff writes and stops a cancelled or oversized rebuild early.
                @Override public void write(byte[] data, int offset, int length) throws IOException {
                    check.check();
                    written += length;
                    if (written > targetBytes) throw new IOException("Patch sonucu beklenenden büyük");
                    out.write(data, offset, length);
                    progress.copied(written, targetBytes);
                }
            }) {
                Patch.patch(old, patch, output);
            } catch (CompressorException | InvalidHeaderException broken) {
                throw new IOException("Patch dosyası bozuk", broken);
            }
            if (building.length() != targetBytes || !hash(building, check).equals(targetSha256))
                throw new IOException("Patch sonucu doğrulanamadı");
            Files.move(building.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            done = true;
        } finally {
            if (!done) {
                building.delete();
                target.delete();
            }
        }
    }

    static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException missing) {
            throw new IllegalStateException(missing);
        }
    }
}
