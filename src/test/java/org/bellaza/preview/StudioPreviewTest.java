/*
 * Pushes a launcher layout into the preview home in the order the poller reads it. The layout is
 * written to blobs/<hash>, then a manifest mapping live/ui/layouts/current-launcher.json to that
 * blob is written to manifests/<hash>.json, and last the manifest's hash goes into the "active"
 * file. Writing "reset" to "active" undoes the push. The debug test watches the launcher's start
 * control hide and come back. The release test clears FLAG_DEBUGGABLE and builds a second UiStudio
 * candidate. Its poller records nothing, while the app's own UiStudio keeps advancing its
 * revision.
 */
package org.bellaza.preview;

import static org.bellaza.preview.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** UI Studio live preview: a debug build takes a pushed layout at once; a release build does not poll. */
public class StudioPreviewTest extends StandInTest {
    /**
     * Creates the missing blobs/ or manifests/ directories first. FileOutputStream replaces any
     * earlier content, so "active" holds only the latest token.
     */
    static void write(File file, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(data); }
    }

    @Test
    public void launcherPreview() throws Exception {
        ClassicLauncher launcher = activity.launcher;
        // This test needs the test build to be debuggable; the next test clears the same flag
        // itself.
        assertTrue((activity.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        until(() -> launcher.start.isShown());
        UiStudio ui = UiStudio.get(activity);
        File home = ui.preview.home;
        // A 1280 x 780 layout with one widget, uid control-536-664, set invisible. The assertions
        // below expect that widget to be the launcher's start control.
        byte[] layout = "{\"width\":1280,\"height\":780,\"widgets\":[{\"uid\":\"control-536-664\",\"visible\":false,\"box\":[536,664,224,62]}]}".getBytes(StandardCharsets.UTF_8);
        String blob = UiStudioPreview.hash(layout);
        write(new File(home, "blobs/" + blob), layout);
        // The manifest carries the running UiStudio's own contractHash from its index, and maps
        // the launcher layout path to the blob's hash.
        byte[] manifest = ("{\"schemaVersion\":1,\"contractHash\":\"" + ui.index.optString("contractHash") + "\",\"files\":{\"live/ui/layouts/current-launcher.json\":\"" + blob + "\"}}").getBytes(StandardCharsets.UTF_8);
        String token = UiStudioPreview.hash(manifest);
        write(new File(home, "manifests/" + token + ".json"), manifest);
        // The token is written last, after the blob and the manifest it names are on disk.
        write(new File(home, "active"), token.getBytes(StandardCharsets.UTF_8));
        until(() -> !launcher.start.isShown());
        assertEquals(View.GONE, launcher.start.getVisibility());
        write(new File(home, "active"), "reset".getBytes(StandardCharsets.UTF_8));
        until(() -> launcher.start.isShown());
    }

    @Test
    public void aReleaseBuildDoesNotPoll() throws Exception {
        UiStudio ui = UiStudio.get(activity);
        // The flag is cleared on the shared ApplicationInfo before previewCandidate builds the
        // release UiStudio from a null and an empty JSON index.
        activity.getApplicationInfo().flags &= ~android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
        UiStudio release = UiStudio.previewCandidate(activity.getApplicationContext(), null, new org.json.JSONObject());
        UiStudioPreview poller = new UiStudioPreview(release);
        File home = poller.home;
        byte[] layout = "{\"width\":1280,\"height\":780,\"widgets\":[]}".getBytes(StandardCharsets.UTF_8);
        String blob = UiStudioPreview.hash(layout);
        write(new File(home, "blobs/" + blob), layout);
        byte[] manifest = ("{\"schemaVersion\":1,\"contractHash\":\"" + ui.index.optString("contractHash") + "\",\"files\":{\"live/ui/layouts/current-launcher.json\":\"" + blob + "\"}}").getBytes(StandardCharsets.UTF_8);
        String token = UiStudioPreview.hash(manifest);
        write(new File(home, "manifests/" + token + ".json"), manifest);
        int before = ui.revision;
        write(new File(home, "active"), token.getBytes(StandardCharsets.UTF_8));
        // Waiting for the app's UiStudio to pass its old revision gives the release poller the
        // same chance to act. Only after that do its empty last and zero revision show it did
        // nothing.
        until(() -> ui.revision > before);
        assertEquals("", poller.last);
        assertEquals(0, release.revision);
        write(new File(home, "active"), "reset".getBytes(StandardCharsets.UTF_8));
        // The reset raises the app's revision once more, hence before + 1.
        until(() -> ui.revision > before + 1);
    }
}
