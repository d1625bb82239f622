/*
 * Exercises the update steps against the local update server. ApkPatchChain routes deltas from the
 * installed build to the offered one and validates the manifest chain. ApkDelta applies a single
 * delta with hash checks, MobilePatch.download fetches a build and resumes from a .part file, and
 * UpdateCleanup removes leftovers. Each test gets a fresh server and temporary folder. The shared
 * progress listener records each byte count it is given, and the cancel hook never cancels.
 */
package org.bellaza.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.sigpipe.jbsdiff.Diff;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The rules the self-update rests on, past the signature check (which the stand-in cannot pass):
 * the delta chain, one delta, the download and the clean-up, against the stand-in's update server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-hdpi")
public class SelfUpdateTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    StandInServer server;
    /**
     * Every count passed to progress.bytes during a test, in call order, so the last element is
     * the final report.
     */
    final List<Long> counts = new ArrayList<>();
    final MobilePatch.Progress progress = new MobilePatch.Progress() {
        @Override public void update(String message) { }
        @Override public void bytes(long count, long total) { counts.add(count); }
    };
    /**
     * A cancel check that does nothing, so no operation here is interrupted by it.
     */
    final MobilePatch.Cancel cancel = () -> { };

    @Before
    public void start() throws Exception {
        server = new StandInServer(0);
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Reads a whole resource by replacing "manifest.json" in the manifest URL with name, so
     * "apk/1" resolves beside the manifest.
     */
    byte[] fetch(String name) throws IOException {
        try (InputStream input = new URL(server.manifestUrl().replace("manifest.json", name)).openStream()) {
            return input.readAllBytes();
        }
    }

    JSONObject manifest() throws Exception {
        return new JSONObject(new String(fetch("manifest.json"), "UTF-8"));
    }

    /**
     * Writes data under the temporary root. A name with a subfolder works only if that folder
     * already exists, since Files.write creates no parent folders.
     */
    File file(String name, byte[] data) throws IOException {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    @Test
    public void chainBringsTheInstalledBuildForward() throws Exception {
        // After "offer 4" the manifest is expected to lead to build 4, whose bytes the output must
        // equal.
        server.command("offer 4");
        JSONObject manifest = manifest();
        File installed = file("installed.apk", fetch("apk/1"));
        File work = folder.newFolder("updates"), output = new File(work, "verified-update.apk");
        // Starting from installed build 1, acquire must report success and leave exactly build 4's
        // bytes in output.
        assertTrue(ApkPatchChain.acquire(installed, 1, work, "", manifest, output, progress, cancel));
        assertArrayEquals(fetch("apk/4"), Files.readAllBytes(output.toPath()));
        assertEquals(1000L, (long) counts.get(counts.size() - 1));
        // Only the verified output is left in the work folder; no intermediate files remain.
        assertEquals(Arrays.asList("verified-update.apk"), Arrays.asList(work.list()));
    }

    @Test
    public void brokenChainIsRejected() throws Exception {
        server.command("offer 4");
        JSONObject manifest = manifest();
        JSONArray chain = manifest.getJSONArray("chain");
        // From build 2, with the second chain entry's base size and hash, the route has two steps.
        assertEquals(2, ApkPatchChain.route(manifest, 2, chain.getJSONObject(1).getLong("baseBytes"),
                chain.getJSONObject(1).getString("baseSha256")).size());
        // Removing the second entry breaks the chain, and validate refuses the manifest with an
        // IOException carrying this message.
        chain.remove(1);
        Exception refused = assertThrows(IOException.class, () -> ApkPatchChain.validate(manifest));
        assertEquals("Patch zincirinde eksik veya uyumsuz sürüm var", refused.getMessage());
    }

    @Test
    public void deltaWithAnotherHashFails() throws Exception {
        byte[] base = "stand-in build 1, the base".getBytes(), next = "stand-in build 2, a longer target".getBytes();
        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        // jbsdiff's Diff.diff writes a patch that turns base into next.
        Diff.diff(base, next, patch);
        File source = file("base.apk", base), delta = file("step.delta", patch.toByteArray());
        File target = new File(folder.getRoot(), "next.apk");
        String baseHash = ApkDelta.hash(source, () -> { }), nextHash = ApkDelta.hash(file("expected", next), () -> { });
        // Passing baseHash as the expected result hash makes the final check fail, so apply
        // throws.
        assertThrows(IOException.class, () -> ApkDelta.apply(source, delta, target, baseHash, baseHash,
                next.length, () -> { }, (count, total) -> { }));
        // A failed apply leaves neither the target nor its .reconstructing work file behind.
        assertFalse(target.exists() || new File(target.getPath() + ".reconstructing").exists());
        // The same delta with the correct target hash rebuilds next exactly.
        ApkDelta.apply(source, delta, target, baseHash, nextHash, next.length, () -> { }, (count, total) -> { });
        assertArrayEquals(next, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void downloadResumesAndChecksTheHash() throws Exception {
        JSONObject row = manifest();
        byte[] whole = fetch("apk/1");
        File target = new File(folder.getRoot(), "verified-update.apk"), part = new File(target.getPath() + ".part");
        // A 1000-byte prefix of the real file sits in the .part file, and download resumes from it
        // to produce the whole file.
        file(part.getName(), Arrays.copyOf(whole, 1000));
        MobilePatch.download("", row, target, progress, cancel);
        assertArrayEquals(whole, Files.readAllBytes(target.toPath()));
        // The finished target is deleted so the next download starts from the .part file alone.
        target.delete();
        // A kept prefix that is not the file's own fails the hash, and nothing is left to resume.
        file(part.getName(), new byte[1000]);
        assertThrows(IOException.class, () -> MobilePatch.download("", row, target, progress, cancel));
        assertFalse(target.exists() || part.exists());
        // With nothing kept, a fresh download starts from the beginning and succeeds.
        MobilePatch.download("", row, target, progress, cancel);
        assertArrayEquals(whole, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void cleanupRemovesOlderLeftoversAndKeepsNewer() throws Exception {
        File live = folder.newFolder("mobile-patches"), root = folder.newFolder("updates");
        for (String name : new String[] {"1-2", "3-1", "4-1"}) assertTrue(new File(live, name).mkdir());
        for (String name : new String[] {"mobile-patches/1-2/complete", "mobile-patches/active-1.txt",
                "mobile-patches/active-2.txt.bak", "mobile-patches/active-4.txt", "updates/verified-update.apk.part",
                "updates/chain-a.apk", "updates/keep.txt"}) file(name, new byte[1]);
        // With installed build 3, the run keeps patch folders 3-1 and 4-1 and active-4.txt. It
        // removes 1-2 with its contents, active-1.txt and active-2.txt.bak. In updates only
        // keep.txt remains, so the .part file and chain-a.apk are removed.
        UpdateCleanup.afterVerifiedInstall(live, root, 3);
        assertEquals(Arrays.asList("3-1", "4-1", "active-4.txt"), sorted(live.list()));
        assertEquals(Arrays.asList("keep.txt"), sorted(root.list()));
    }

    /**
     * Copies the names and sorts them in natural order, since File.list guarantees no order.
     */
    static List<String> sorted(String[] names) {
        List<String> list = new ArrayList<>(Arrays.asList(names));
        list.sort(null);
        return list;
    }
}
