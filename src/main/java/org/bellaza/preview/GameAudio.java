/*
 * Keeps three MediaPlayer slots per scene: music, narration voice and a one-shot rotation sound.
 * intro, selection and world release the old players through stopTracks, load new ones through
 * track, request focus and then call apply. apply is the only place that sets volumes from the
 * media-graphics preferences and starts or pauses players based on the foreground and focus flags.
 * While the intro runs, the clock runnable samples the narration every 40 ms for introSeconds.
 * close sets released, which turns all later scene calls and focus callbacks into no-ops.
 */
package org.bellaza.preview;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** Owns the intro narration, selection and world music plus the rotation sound;
 * pauses outside the foreground or without audio focus. */
final class GameAudio implements AudioManager.OnAudioFocusChangeListener {
    final Context context;
    final AudioManager manager;
    final Handler ui = new Handler(Looper.getMainLooper());
    MediaPlayer music, voice, rotation;
    boolean rotationPlaying;
    volatile boolean foreground = true, focused = true, released;
    String scene = "";
    float duck = 1f;
    int musicZone = -1;

    GameAudio(Context context) {
        this.context = context.getApplicationContext();
        manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }


    MediaPlayer track(String name, boolean loop) {
        MediaPlayer player = null;
        try {
            // The asset is copied to a file in the cache directory so setDataSource can take a
            // plain path; loading the same name again overwrites that file.
            File file = new File(context.getCacheDir(), "audio-" + name);
            try (InputStream input = PatchAssets.open(context, "live/audio/" + name);
                 FileOutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[1 << 15];
                for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
            }
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            player.setDataSource(file.getPath());
            player.setLooping(loop);
            player.prepare();
            // Returning true marks the error as handled, so MediaPlayer does not also call a
            // completion listener.
            player.setOnErrorListener((unused, error, detail) -> {
                Log.w("OpenKO", "Audio playback error " + name);
                return true;
            });
            return player;
        } catch (Exception unavailable) {
            if (player != null) player.release();
            Log.w("OpenKO", "Audio unavailable " + name);
            return null;
        }
    }

    void intro() {
        if (released || scene.equals("intro")) return;
        stopTracks();
        scene = "intro";
        voice = track("intro.ogg", true);
        position = 0;
        positionAt = SystemClock.uptimeMillis();
        focus();
        apply();
        ui.post(clock);
    }

    void selection() {
        if (released || scene.equals("selection")) return;
        stopTracks();
        scene = "selection";
        music = track("login-music.ogg", true);
        rotation = track("char_select_turn.ogg", false);
        // Clearing the flag when the one-shot sound ends stops apply from starting it again.
        if (rotation != null) rotation.setOnCompletionListener(done -> rotationPlaying = false);
        focus();
        apply();
    }

    void rotate() {
        if (released || rotation == null || !foreground || !focused) return;
        rotationPlaying = true;
        // Rewinds the sound and lets apply start it; because play only starts a player that is not
        // already playing, a rotate during playback just rewinds it.
        rotation.seekTo(0);
        apply();
    }

    void world() { world(21); }

    void world(int zone) {
        // Entering world again with the same zone keeps the current music; a different zone
        // reloads it.
        if (!released && (!scene.equals("world") || musicZone != zone)) {
            stopTracks();
            scene = "world";
            musicZone = zone;
            String name = AudioCues.music(zone);
            if (!name.isEmpty()) music = track(name, true);
            focus();
            apply();
        }
    }

    void focus() { focused = manager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED; }

    // Intro playback position, sampled from the narration while it plays.
    volatile long position, positionAt;

    float introSeconds() {
        if (positionAt == 0L) return 0f;
        // Between clock samples, time is extrapolated from positionAt only while playback can run:
        // a position of 2000 sampled 30 ms ago gives 2.03 s.
        long played = position + (foreground && focused
                ? Math.max(0L, SystemClock.uptimeMillis() - positionAt) : 0L);
        return played / 1000f;
    }
    final Runnable clock = new Runnable() {
        @Override
        public void run() {
            if (released || !scene.equals("intro")) return;
            try {
                if (voice != null) position = voice.getCurrentPosition();
                else if (foreground && focused) position += 40;
            } catch (IllegalStateException ignored) {}
            positionAt = SystemClock.uptimeMillis();
            // The runnable posts itself again every 40 ms until the scene leaves intro or the
            // object is released; stopTracks also removes it.
            ui.postDelayed(this, 40);
        }
    };

    void apply() {
        SharedPreferences values = context.getSharedPreferences("media-graphics", Context.MODE_PRIVATE);
        boolean mute = values.getBoolean("mute", false);
        volume(music, mute ? 0f : values.getInt("music", 50) / 100f * duck);
        // The narration and the rotation sound follow the effects volume.
        volume(voice, mute ? 0f : values.getInt("effects", 80) / 100f * duck);
        volume(rotation, mute ? 0f : values.getInt("effects", 80) / 100f * duck);
        play(music);
        play(voice);
        if (rotationPlaying) play(rotation);
    }

    void volume(MediaPlayer player, float value) {
        if (player != null) player.setVolume(value, value);
    }

    void play(MediaPlayer player) {
        if (player == null) return;
        try {
            if (foreground && focused) { if (!player.isPlaying()) player.start(); }
            else if (player.isPlaying()) player.pause();
        } catch (IllegalStateException ignored) {}
    }

    void foreground(boolean value) {
        foreground = value;
        if (value) focus();
        apply();
    }

    @Override
    public void onAudioFocusChange(int change) {
        ui.post(() -> {
            if (released) return;
            // Ducking only lowers volumes to 20%. Any other change restores full volume and sets
            // focused to whether the change was a gain, so a transient loss pauses the players
            // through apply.
            if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) duck = 0.2f;
            else { duck = 1f; focused = change == AudioManager.AUDIOFOCUS_GAIN; }
            apply();
        });
    }

    void stopTracks() {
        ui.removeCallbacks(clock);
        for (MediaPlayer player : new MediaPlayer[] { music, voice, rotation })
            if (player != null) player.release();
        music = voice = rotation = null;
        rotationPlaying = false;
        scene = "";
        // A zero positionAt makes introSeconds report 0 until the clock samples again.
        position = positionAt = 0L;
    }

    void close() {
        released = true;
        stopTracks();
        manager.abandonAudioFocus(this);
        // Also drops focus callbacks that are already posted but have not run yet.
        ui.removeCallbacksAndMessages(null);
    }
}
