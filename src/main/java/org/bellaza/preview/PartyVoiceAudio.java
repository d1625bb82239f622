/*
 * Runs two-way party voice audio for one session at a time. start checks the microphone permission
 * on the UI thread, waiting for permissionResult when a request is needed. launch then claims the
 * communication route and starts a capture thread. That thread builds the recorder and player,
 * starts a playback thread and a silence monitor, and sends 640-sample frames to
 * CppShell.voiceCapture while playback pulls frames from CppShell.voicePull. All outcomes go back
 * through CppShell.voiceReady with the session token. The static active instance is shared across
 * threads: stop, pause and background detach it, and the capture thread's finally block releases
 * the audio objects.
 */
package org.bellaza.preview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/** Android communication audio for party voice chat.*/
final class PartyVoiceAudio {
    /**
     * PERMISSION is the request code that permissionResult matches. At 16000 Hz, one 640-sample
     * frame is 40 ms of mono audio.
     */
    static final int PERMISSION = 6931, RATE = 16000, SAMPLES = 640;
    /**
     * Compared by identity in runCapture's cleanup, so a finished session cannot restore the route
     * of a newer one.
     */
    private static volatile PartyVoiceAudio active;
    private static Activity pendingActivity;
    /**
     * A token of 0 means no permission request is waiting; stop clears it to cancel one.
     */
    private static long pendingToken;
    /**
     * Holds keys in deviceKey format, with empty meaning no preference; each session copies them
     * once in its constructor.
     */
    private static volatile String preferredInput = "", preferredOutput = "";

    /**
     * Takes effect only for sessions started afterwards, because a running session keeps its own
     * copy.
     */
    static void selectDevices(String input, String output) {
        preferredInput = input;
        preferredOutput = output;
    }

    /**
     * Builds a key of the form type:address:product that is matched by plain string equality.
     * Below API 28 the address part is empty, so two devices of the same type and product name get
     * the same key.
     */
    static String deviceKey(AudioDeviceInfo device) {
        return device.getType() + ":" + (Build.VERSION.SDK_INT >= 28 ? device.getAddress() : "") + ":" + device.getProductName();
    }

    /**
     * Gives fixed labels for built-in devices and prefixes the product name for headsets; any
     * other type shows only its product name.
     */
    static String deviceName(AudioDeviceInfo device) {
        return switch (device.getType()) {
            case AudioDeviceInfo.TYPE_BUILTIN_MIC -> "Built-in microphone";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "Phone speaker";
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "Phone receiver";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET ->
                    "Headset: " + device.getProductName();
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET ->
                    "Bluetooth: " + device.getProductName();
            default -> device.getProductName().toString();
        };
    }

    /**
     * Returns at most 32 entries of the form key, tab, label. On API 31 and later, outputs come
     * from the communication-device list, while inputs always come from getDevices. If anything
     * throws, the entries collected so far are returned, possibly none.
     */
    static String[] devices(Activity activity, boolean input) {
        ArrayList<String> values = new ArrayList<>();
        AudioManager manager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        try {
            int requested = input ? AudioManager.GET_DEVICES_INPUTS : AudioManager.GET_DEVICES_OUTPUTS;
            AudioDeviceInfo[] found = !input && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? manager.getAvailableCommunicationDevices().toArray(new AudioDeviceInfo[0])
                    : manager.getDevices(requested);
            for (AudioDeviceInfo device : found) {
                if (values.size() == 32) break;
                values.add(deviceKey(device) + '\t' + deviceName(device));
            }
        } catch (Exception ignored) {}
        return values.toArray(new String[0]);
    }

    /**
     * Looks the stored key up among the devices connected now. It returns null when there is no
     * preference or the device is gone, and runCapture passes that result straight to
     * setPreferredDevice.
     */
    private AudioDeviceInfo preferred(boolean input) {
        String key = input ? inputDevice : outputDevice;
        if (key.isEmpty()) return null;
        for (AudioDeviceInfo device : manager.getDevices(input
                ? AudioManager.GET_DEVICES_INPUTS : AudioManager.GET_DEVICES_OUTPUTS))
            if (deviceKey(device).equals(key)) return device;
        return null;
    }

    /**
     * Always stops any current session and any pending request first, so the newest start wins.
     * When permission is missing, the caller must forward the result to permissionResult.
     */
    static void start(Activity activity, long token) {
        activity.runOnUiThread(() -> {
            stop();
            if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                pendingActivity = activity;
                pendingToken = token;
                activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION);
                return;
            }
            launch(activity, token);
        });
    }

    /**
     * Consumes the pending request only once. A token of 0 here means stop cancelled the request,
     * so nothing is reported. Only the first grant result is checked.
     */
    static void permissionResult(int code, int[] results) {
        if (code != PERMISSION) return;
        long token = pendingToken;
        Activity activity = pendingActivity;
        pendingToken = 0;
        pendingActivity = null;
        if (token == 0) return;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) launch(activity, token);
        else CppShell.voiceReady(token, false, "Microphone permission denied");
    }

    /**
     * If openRoute fails, the session is dropped and reported as unavailable. The capture thread
     * is started only after the route is in place.
     */
    private static void launch(Activity activity, long token) {
        PartyVoiceAudio audio = new PartyVoiceAudio(activity, token);
        active = audio;
        try {
            audio.openRoute();
        } catch (Exception ignored) {
            active = null;
            audio.closeRoute();
            CppShell.voiceReady(token, false, "Voice audio route unavailable");
            return;
        }
        audio.capture = new Thread(() -> audio.runCapture(), "PartyVoiceCapture");
        audio.capture.start();
    }

    final Activity activity;
    final AudioManager manager;
    final long token;
    final String inputDevice, outputDevice;
    /**
     * Volatile because the capture thread, the stop thread and the cleanup code all touch these
     * objects.
     */
    volatile AudioRecord record;
    volatile AudioTrack track;
    Thread capture, playback;
    /**
     * running is the shared stop flag for the capture, playback and monitor threads; inputReady
     * makes the success report happen only once.
     */
    volatile boolean running = true, inputReady;
    /**
     * Switches to MIC after the silence fallback and is shown in outputDiagnostics.
     */
    volatile int inputSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    /**
     * Ensures that at most one stop thread is started per session.
     */
    private final AtomicBoolean stopRequested = new AtomicBoolean();
    /**
     * lastInputTime is written by the capture loop and polled by the monitor. outputFrames and
     * outputPeak exist only for diagnostics.
     */
    volatile long lastInputTime, outputFrames;
    volatile int outputPeak;
    int previousMode;
    /**
     * routeOwned is true only between openRoute's mode change and the first closeRoute, so the
     * route is restored at most once.
     */
    boolean previousSpeaker, routeOwned;
    AudioDeviceInfo previousDevice;

    private PartyVoiceAudio(Activity activity, long token) {
        this.activity = activity;
        this.token = token;
        manager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        inputDevice = preferredInput;
        outputDevice = preferredOutput;
    }

    /**
     * These types count as headsets when openRoute picks a route on API 31 and later.
     */
    private static boolean headset(AudioDeviceInfo device) {
        int t = device.getType();
        return t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                || t == AudioDeviceInfo.TYPE_WIRED_HEADSET
                || t == AudioDeviceInfo.TYPE_USB_HEADSET
                || t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || t == AudioDeviceInfo.TYPE_BLE_HEADSET;
    }

    /**
     * Saves the current mode and speaker state before changing anything, and refuses to start
     * during a phone call. On API 31 and later the route is chosen in this order, each step
     * overriding the last: the first available headset, then the previous communication device if
     * it was a headset, then any device whose key equals the chosen output. If none of these
     * apply, the built-in speaker is used. For example, with earpiece, speaker and wired headset
     * available and no preferences, the wired headset is chosen.
     */
    private void openRoute() {
        previousMode = manager.getMode();
        previousSpeaker = manager.isSpeakerphoneOn();
        // Thrown before routeOwned is set, so launch's closeRoute call leaves the route alone.
        if (previousMode == AudioManager.MODE_IN_CALL)
            throw new IllegalStateException("Phone call active");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            previousDevice = manager.getCommunicationDevice();
        routeOwned = true;
        manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo chosen = null, speaker = null;
            for (AudioDeviceInfo device : manager.getAvailableCommunicationDevices()) {
                if (headset(device) && chosen == null) chosen = device;
                if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) speaker = device;
            }
            if (previousDevice != null && headset(previousDevice)) chosen = previousDevice;
            for (AudioDeviceInfo device : manager.getAvailableCommunicationDevices())
                if (deviceKey(device).equals(outputDevice)) chosen = device;
            // With no headset and no matching key, speaker keeps the last built-in speaker found,
            // or stays null, in which case no device is set.
            if (chosen != null) speaker = chosen;
            if (speaker != null && !manager.setCommunicationDevice(speaker))
                throw new IllegalStateException("Route rejected");
        } else {
            // Before API 31, choosing the earpiece turns the speakerphone off; otherwise the
            // speakerphone is turned on only when neither a wired nor a Bluetooth SCO headset is
            // active.
            AudioDeviceInfo selected = preferred(false);
            if (selected != null && selected.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
                manager.setSpeakerphoneOn(false);
            else if (!manager.isWiredHeadsetOn() && !manager.isBluetoothScoOn())
                manager.setSpeakerphoneOn(true);
        }
    }

    /**
     * Called from stop, from launch on failure and from the capture cleanup; routeOwned makes any
     * repeat call do nothing. Errors are ignored so that cleanup always finishes.
     */
    private void closeRoute() {
        if (!routeOwned) return;
        routeOwned = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                manager.clearCommunicationDevice();
                if (previousDevice != null && headset(previousDevice))
                    manager.setCommunicationDevice(previousDevice);
            }
            else manager.setSpeakerphoneOn(previousSpeaker);
            // Leaves the mode alone if it is no longer communication mode.
            if (manager.getMode() == AudioManager.MODE_IN_COMMUNICATION)
                manager.setMode(previousMode);
        } catch (Exception ignored) {}
    }

    /**
     * Stops the recorder on a new thread while holding the same lock used when the recorder is
     * replaced or released. Because of that lock, stop is never called on a released recorder.
     */
    private void stopInputAsync() {
        if (!stopRequested.compareAndSet(false, true)) return;
        new Thread(() -> {
            synchronized (this) {
                if (record != null) try { record.stop(); } catch (Exception ignored) {}
            }
        }, "PartyVoiceStop").start();
    }

    static String outputDiagnostics(long token) {
        PartyVoiceAudio audio = active;
        // A missing session or a token mismatch reports inactive. Every field starts with a space,
        // so the result can be appended directly.
        if (audio == null || audio.token != token) return " audio_active=0";
        return " audio_active=" + (audio.running ? 1 : 0)
                + " output_frames=" + audio.outputFrames
                + " output_peak=" + audio.outputPeak
                + " input_source=" + audio.inputSource
                + " audio_mode=" + audio.manager.getMode();
    }

    /**
     * Runs on the capture thread and owns both audio objects until its finally block releases
     * them.
     */
    private void runCapture() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        try {
            // Buffers are at least 3840 bytes, which is 1920 samples or three 40 ms frames, or the
            // platform minimum if that is larger.
            int recordBuffer = Math.max(SAMPLES * 6,
                    AudioRecord.getMinBufferSize(RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
            record = new AudioRecord(inputSource, RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordBuffer);
            int trackBuffer = Math.max(SAMPLES * 6,
                    AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT));
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setAudioFormat(new AudioFormat.Builder().setSampleRate(RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                    .setBufferSizeInBytes(trackBuffer)
                    .setTransferMode(AudioTrack.MODE_STREAM).build();
            if (record.getState() != AudioRecord.STATE_INITIALIZED ||
                    track.getState() != AudioTrack.STATE_INITIALIZED)
                throw new IllegalStateException("Audio device unavailable");
            record.setPreferredDevice(preferred(true));
            track.setPreferredDevice(preferred(false));
            // Covers a stop that arrives during setup; returning here still goes through the
            // cleanup in finally.
            if (!running) return;
            record.startRecording();
            track.play();
            lastInputTime = SystemClock.elapsedRealtime();
            // The monitor checks every 250 ms and ends the session once no input has arrived for
            // 5000 ms.
            new Thread(() -> {
                while (running) {
                    if (SystemClock.elapsedRealtime() - lastInputTime >= 5000) {
                        if (running) {
                            CppShell.voiceReady(token, false, "Microphone produced no audio");
                            running = false;
                            stopInputAsync();
                        }
                        break;
                    }
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException ignored) {
                        break;
                    }
                }
            }, "PartyVoiceMonitor").start();
            // Each loop pulls one frame and writes it in full, treating a non-positive write as a
            // lost speaker. The peak is updated only after a complete write. For example, samples
            // of -300 and 120 give a peak of 300, and Short.MIN_VALUE gives 32768 because the
            // sample is widened to int before abs.
            playback = new Thread(() -> {
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                short[] out = new short[SAMPLES];
                try {
                    while (running) {
                        CppShell.voicePull(token, out);
                        int written = 0;
                        while (running && written < SAMPLES) {
                            int n = track.write(out, written, SAMPLES - written);
                            if (n <= 0) throw new IllegalStateException("Speaker disconnected");
                            written += n;
                        }
                        if (written == SAMPLES) {
                            int peak = 0;
                            for (short sample : out) peak = Math.max(peak, Math.abs(sample));
                            outputPeak = peak;
                            ++outputFrames;
                        }
                    }
                } catch (Exception ignored) {
                    if (running) {
                        CppShell.voiceReady(token, false, "Speaker unavailable");
                        running = false;
                        stopInputAsync();
                    }
                }
            }, "PartyVoicePlayback");
            playback.start();
            short[] in = new short[SAMPLES];
            long started = SystemClock.elapsedRealtime();
            int got = 0;
            // Non-blocking reads fill the frame piece by piece. Because started is reset on every
            // read that returns data, the 1500 ms limit measures silence, not time since the
            // start.
            boolean fallbackTried = false;
            while (running) {
                int n = record.read(in, got, SAMPLES - got, AudioRecord.READ_NON_BLOCKING);
                if (n < 0) {
                    if (running) throw new IllegalStateException("Microphone disconnected");
                    break;
                }
                if (n == 0) {
                    if (SystemClock.elapsedRealtime() - started >= 1500) {
                        if (fallbackTried)
                            throw new IllegalStateException("Microphone produced no audio");
                        // Only one fallback is allowed; if the MIC source is also silent for 1500
                        // ms, the session fails.
                        fallbackTried = true;
                        // Voice-communication source stayed silent; retry once with the plain microphone.
                        synchronized (this) {
                            record.stop();
                            record.release();
                            inputSource = MediaRecorder.AudioSource.MIC;
                            record = new AudioRecord(inputSource, RATE,
                                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                                    recordBuffer);
                        }
                        if (record.getState() != AudioRecord.STATE_INITIALIZED)
                            throw new IllegalStateException("Microphone unavailable");
                        record.setPreferredDevice(preferred(true));
                        record.startRecording();
                        started = SystemClock.elapsedRealtime();
                        got = 0;
                        continue;
                    }
                    Thread.sleep(5);
                    continue;
                }
                started = SystemClock.elapsedRealtime();
                lastInputTime = started;
                got += n;
                // The first full frame triggers the success report. The same array is refilled for
                // the next frame right after voiceCapture returns.
                if (got == SAMPLES) {
                    if (!running) break;
                    if (!inputReady) {
                        inputReady = true;
                        CppShell.voiceReady(token, true, "");
                    }
                    CppShell.voiceCapture(token, in);
                    got = 0;
                }
            }
        } catch (Exception e) {
            // Also catches an interrupted sleep. Nothing is reported if running is already false,
            // so a deliberate stop, or a failure that the monitor or playback thread already
            // reported, is not reported twice.
            if (running) CppShell.voiceReady(token, false, "Microphone or speaker unavailable");
        } finally {
            // Clearing running ends the playback and monitor loops.
            running = false;
            synchronized (this) {
                if (record != null) {
                    try { record.stop(); } catch (Exception ignored) {}
                    record.release();
                    record = null;
                }
            }
            if (track != null) {
                try { track.stop(); } catch (Exception ignored) {}
                Thread out = playback;
                // Waits up to 500 ms for the playback thread to leave write before the player is
                // released.
                if (out != null) try { out.join(500); } catch (InterruptedException ignored) {}
                track.release();
            }
            // Runs on the UI thread. If stop already detached this session, stop has already
            // restored the route.
            activity.runOnUiThread(() -> {
                if (active == this) {
                    active = null;
                    closeRoute();
                }
            });
        }
    }

    /**
     * Returns without blocking. The session is detached and its route restored at once, while the
     * capture thread's cleanup releases the audio objects. Calling this with nothing active only
     * clears the pending request.
     */
    static void stop() {
        pendingToken = 0;
        pendingActivity = null;
        PartyVoiceAudio audio = active;
        active = null;
        if (audio == null) return;
        audio.running = false;
        audio.closeRoute();
        audio.stopInputAsync();
    }

    /**
     * Acts only while a permission request is pending: it cancels the request and reports a pause.
     * A running session is not affected.
     */
    static void background() {
        long token = pendingToken;
        if (token != 0) {
            stop();
            CppShell.voiceReady(token, false, "Voice chat paused");
        }
    }

    /**
     * Does nothing while a permission request is pending. Otherwise it stops the active session
     * and reports a pause with that session's token; with no session the token is 0 and nothing is
     * reported.
     */
    static void pause() {
        if (pendingToken != 0) return;
        PartyVoiceAudio audio = active;
        long token = audio != null ? audio.token : pendingToken;
        stop();
        if (token != 0) CppShell.voiceReady(token, false, "Voice chat paused");
    }
}
