/*
 * Carries an installed APK forward to the release the manifest describes by applying an ordered
 * chain of binary deltas, one per intermediate release. validate checks every step's identity
 * fields, requires each step's target to equal the next step's base exactly, and requires the last
 * target to be the manifest's own build. route picks the steps from the installed build onward.
 * acquire hashes the installed file, routes, checks free space, downloads every delta, then
 * applies them in turn. Progress runs from 0 to 700 of 1000 while downloading and from 700 to 1000
 * while applying.
 */
package org.bellaza.preview;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Bounded migration across several APK releases. */
final class ApkPatchChain {
    /**
     * Upper bound on the number of chain rows validate accepts, so 2048 rows pass and 2049 throw.
     */
    static final int MAX_STEPS = 2048;

    /**
     * Reads the fields named by the prefix, so side "base" checks baseCode, baseBytes and
     * baseSha256. The code must be positive, the size must be 1 byte to 600 MiB, and the hash must
     * be exactly 64 lowercase hex characters; a missing key makes the org.json getter throw.
     */
    static void identity(JSONObject row, String side) throws Exception {
        if (row.getInt(side + "Code") < 1
                || row.getLong(side + "Bytes") < 1
                || row.getLong(side + "Bytes") > 600L * 1024L * 1024L
                || !row.getString(side + "Sha256").matches("[0-9a-f]{64}"))
            throw new IOException("Geçersiz patch sürümü");
    }

    static void validate(JSONObject manifest) throws Exception {
        JSONArray chain = manifest.optJSONArray("chain");
        // A manifest without a chain passes, and route then returns an empty list.
        if (chain == null) return;
        if (chain.length() < 1 || chain.length() > MAX_STEPS)
            throw new IOException("Patch zinciri uzunluğu geçersiz");
        JSONObject previous = null;
        for (int position = 0; position < chain.length(); position++) {
            JSONObject row = chain.getJSONObject(position);
            // Step entries are held to the same 600 MiB cap as the APK sizes.
            MobilePatch.entry(row, 600L * 1024L * 1024L);
            identity(row, "base");
            identity(row, "target");
            // Each step must raise the version code strictly, so a step from 100 to 100 is
            // rejected.
            if (row.getInt("baseCode") >= row.getInt("targetCode"))
                throw new IOException("Patch sırası geçersiz");
            // Consecutive steps must join on code, size and hash, so a skipped release or a
            // different build in between throws.
            if (previous != null && (previous.getInt("targetCode") != row.getInt("baseCode")
                    || previous.getLong("targetBytes") != row.getLong("baseBytes")
                    || !previous.getString("targetSha256").equals(
                    row.getString("baseSha256"))))
                throw new IOException("Patch zincirinde eksik veya uyumsuz sürüm var");
            previous = row;
        }
        // previous is non-null here because the length check guaranteed at least one row; the
        // chain must end at the manifest's versionCode, bytes and sha256.
        if (previous.getInt("targetCode") != manifest.getInt("versionCode")
                || previous.getLong("targetBytes") != manifest.getLong("bytes")
                || !previous.getString("targetSha256").equals(
                manifest.getString("sha256")))
            throw new IOException("Patch zinciri güncel sürüme ulaşmıyor");
    }

    /**
     * Validates first, then returns the rows from the first step whose base matches the installed
     * code, size and hash through to the end. For steps 1→2, 2→3 and 3→4 with build 2 installed,
     * the result is the last two rows; if nothing matches, the list is empty.
     */
    static List<JSONObject> route(JSONObject manifest, int installedCode,
            long sourceBytes, String sourceSha256) throws Exception {
        validate(manifest);
        List<JSONObject> result = new ArrayList<>();
        JSONArray chain = manifest.optJSONArray("chain");
        if (chain == null) return result;
        // After the first match every later row is taken without rechecking, because validate
        // already proved the chain is continuous.
        boolean started = false;
        for (int position = 0; position < chain.length(); position++) {
            JSONObject row = chain.getJSONObject(position);
            if (!started && row.getInt("baseCode") == installedCode
                    && row.getLong("baseBytes") == sourceBytes
                    && row.getString("baseSha256").equals(sourceSha256)) started = true;
            if (started) result.add(row);
        }
        return result;
    }

    static File patch(File directory, JSONObject row) throws Exception {
        // The delta file is named after the delta's own hash, so a file left by an earlier attempt
        // maps to the same path.
        return new File(directory, "chain-" + row.getString("sha256") + ".delta");
    }

    static boolean acquire(File installed, int installedCode, File directory, String token,
            JSONObject manifest, File output, MobilePatch.Progress progress,
            MobilePatch.Cancel cancel) throws Exception {
        // false means the chain route does not apply (no chain, or the installed build is not on
        // it); other failures throw.
        if (!manifest.has("chain")) return false;
        progress.update("Kurulu sürüm ve patch sırası kontrol ediliyor…");
        List<JSONObject> chain = route(manifest, installedCode, installed.length(),
                ApkDelta.hash(installed, cancel::check));
        if (chain.isEmpty()) return false;
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Patch klasörü açılamadı");
        File temporaryA = new File(directory, "chain-a.apk");
        File temporaryB = new File(directory, "chain-b.apk");
        // A scratch file that resolved to the installed APK or to output would be overwritten in
        // the middle of the chain.
        for (File file : new File[] {temporaryA, temporaryB})
            if (file.getCanonicalFile().equals(installed.getCanonicalFile())
                    || file.getCanonicalFile().equals(output.getCanonicalFile()))
                throw new IOException("Geçersiz patch çalışma dosyası");
        long missingBytes = 0;
        long downloadsBytes = 0;
        long resultBytes = 0;
        long largest = 0;
        // Sums the delta sizes for download progress and the target sizes for apply progress, and
        // tracks the largest target. A delta counts as missing unless its file exists with the
        // expected length and hash.
        for (JSONObject row : chain) {
            downloadsBytes += row.getLong("bytes");
            resultBytes += row.getLong("targetBytes");
            largest = Math.max(largest, row.getLong("targetBytes"));
            File file = patch(directory, row);
            if (!file.isFile() || file.length() != row.getLong("bytes")
                    || !ApkDelta.hash(file, cancel::check).equals(
                    row.getString("sha256"))) missingBytes += row.getLong("bytes");
        }
        // Two intermediate APKs can exist at once, so the check needs the missing downloads plus
        // twice the largest target plus 16 MiB. With 50 MiB missing and a 100 MiB largest target,
        // 266 MiB must be free.
        if (directory.getUsableSpace() < missingBytes + largest * 2 + 16L * 1024L * 1024L)
            throw new IOException("Patchleri hazırlamak için yeterli boş alan yok");

        progress.bytes(0, 1000);
        long downloaded = 0;
        for (int position = 0; position < chain.size(); position++) {
            cancel.check();
            JSONObject row = chain.get(position);
            String phase = "Patch indiriliyor: " + (position + 1) + " / " + chain.size();
            progress.update(phase);
            long before = downloaded;
            long total = downloadsBytes;
            // Each step's count is offset by the bytes of earlier deltas and scaled to 0–700. For
            // a 1000-byte total, 400 bytes earlier and 100 bytes now, the bar shows 350.
            MobilePatch.download(token, row, patch(directory, row), new MobilePatch.Progress() {
                // Messages from inside the download are replaced by this step's phase text.
                @Override public void update(String message) { progress.update(phase); }
                @Override public void bytes(long count, long ignored) {
                    progress.bytes((before + count) * 700L / total, 1000);
                }
            }, cancel);
            downloaded += row.getLong("bytes");
        }

        File source = installed;
        boolean succeeded = false;
        long applied = 0;
        try {
            for (int position = 0; position < chain.size(); position++) {
                cancel.check();
                JSONObject row = chain.get(position);
                // The last step writes output, and earlier steps alternate A (even) and B (odd),
                // so a step never reads the file it is writing. Three steps go installed→A, A→B,
                // B→output.
                File target = position == chain.size() - 1 ? output
                        : position % 2 == 0 ? temporaryA : temporaryB;
                progress.update("Patch uygulanıyor: " + (position + 1) + " / " + chain.size());
                long before = applied;
                long total = resultBytes;
                // Each apply gets the expected base hash, target hash and target size, and its
                // progress maps onto 700–1000 by the same offset scheme.
                ApkDelta.apply(source, patch(directory, row), target,
                        row.getString("baseSha256"), row.getString("targetSha256"),
                        row.getLong("targetBytes"), cancel::check, (copied, ignored) ->
                        progress.bytes(700 + (before + copied) * 300 / total, 1000));
                applied += row.getLong("targetBytes");
                source = target;
            }
            cancel.check();
            succeeded = true;
            progress.bytes(1000, 1000);
            progress.update("Tüm patchler uygulandı ve doğrulandı.");
        } catch (Throwable failure) {
            temporaryA.delete();
            temporaryB.delete();
            new File(temporaryA.getPath() + ".reconstructing").delete();
            new File(temporaryB.getPath() + ".reconstructing").delete();
            if (succeeded) for (JSONObject row : chain) patch(directory, row).delete();
            throw failure;
        }
        // After success only output remains; the scratch files and every delta are removed.
        temporaryA.delete();
        temporaryB.delete();
        new File(temporaryA.getPath() + ".reconstructing").delete();
        new File(temporaryB.getPath() + ".reconstructing").delete();
        for (JSONObject row : chain) patch(directory, row).delete();
        return true;
    }
}
