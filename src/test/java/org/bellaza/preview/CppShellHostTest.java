/*
 * Covers the two native shell hosts: the login shell owned by the launcher activity and
 * CppWorldActivity, which the login shell starts for a result. The first test checks shell
 * handles, view order, the start intent and how back presses pass from the engine to the platform.
 * The second checks how voiceDevices picks and labels audio devices from the shadow AudioManager.
 */
package org.bellaza.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.view.ViewGroup;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;

/** The engine's two shells: the launcher's login shell and CppWorldActivity, which it starts. */
public class CppShellHostTest extends StandInTest {

    @Test
    public void loginShellStartsTheWorldShellAndBackLeavesIt() {
        // A non-zero handle shows a native shell exists for the activity.
        assertNotEquals(0, activity.shell.handle);
        // The shell's layer sits beneath the Java screens, which stay in front.
        ViewGroup window = (ViewGroup) activity.root.getParent();
        // The root view is the window's last child, so it is drawn above its siblings.
        assertEquals(activity.root, window.getChildAt(window.getChildCount() - 1));
        assertTrue(activity.launcher.start.isShown());

        activity.shell.startWorld();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CppWorldActivity.class.getName(), started.intent.getComponent().getClassName());
        // The world shell is started for a result with request code SHELL_WORLD.
        assertEquals(LauncherActivity.SHELL_WORLD, started.requestCode);

        CppWorldActivity world = Robolectric.buildActivity(CppWorldActivity.class, started.intent).setup().get();
        // The world activity gets its own shell object and its own handle.
        assertNotSame(activity.shell, world.shell);
        assertNotEquals(0, world.shell.handle);
        assertNotEquals(activity.shell.handle, world.shell.handle);
        // A back press goes to the engine, which leaves it to the platform through superBack.
        world.onBackPressed();
        // onBackPressed alone does not finish; only superBack hands the press to the platform.
        assertFalse(world.isFinishing());
        world.shell.superBack();
        assertTrue(world.isFinishing());
    }

    @Test
    public void voiceDevicesListsOutputsWhenAskedForOutputs() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo mic = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build();
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        shadowOf(audio).setInputDevices(List.of(mic));
        shadowOf(audio).setOutputDevices(List.of(speaker));
        shadowOf(audio).setAvailableCommunicationDevices(List.of(speaker));
        // voiceDevices returns an array, which List.of spreads into its elements; each entry is
        // "key\tname", and the speaker output is labelled "Phone speaker" rather than its device
        // name.
        assertEquals(List.of(PartyVoiceAudio.deviceKey(speaker) + "\tPhone speaker"), List.of(activity.shell.voiceDevices(true)));
        assertEquals(List.of(PartyVoiceAudio.deviceKey(mic) + "\t" + PartyVoiceAudio.deviceName(mic)),
                List.of(activity.shell.voiceDevices(false)));
    }
}
