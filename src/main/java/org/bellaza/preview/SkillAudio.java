/*
 * Plays skill, weapon and footstep sounds for the world scene through one shared SoundPool, all on
 * the main looper. The constructor maps effect ids to clips from two sound tables, copies each
 * distinct sound to a cache .ogg file and loads it. The load listener records which sample ids
 * decoded in ready. tick reruns every 16 ms in the foreground and every 250 ms otherwise. It
 * drains native action sounds, steps footsteps, prunes finished voices and re-aims each voice's
 * volume at where its emitter is now. trigger passes requests to start, and the generation bump in
 * clear drops any request queued before it.
 */
package org.bellaza.preview;

import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class SkillAudio {
  final GameAudio owner;
  final Handler ui = new Handler(Looper.getMainLooper());
  final SoundPool pool =
      new SoundPool.Builder()
          .setMaxStreams(16)
          .setAudioAttributes(
              new AudioAttributes.Builder()
                  .setUsage(AudioAttributes.USAGE_GAME)
                  .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                  .build())
          .build();
  final Map<Integer, Integer> playCounts = new HashMap<>();
  /**
   * Keyed by item id rounded down to a multiple of 1000.
   */
  final Map<Long, Integer> weapons = new HashMap<>();
  final Map<Integer, Clip> effects = new HashMap<>();
  /**
   * sounds holds one Clip per sound id, so effects that share a sound share one pool load. effects
   * maps every fx id onto those Clips.
   */
  final Map<Integer, Clip> sounds = new HashMap<>();
  /**
   * Pool sample ids whose decode reported status 0. start waits until a clip's id appears here.
   */
  final Set<Integer> ready = new HashSet<>();
  final List<Voice> voices = new ArrayList<>();
  int loadFailures;
  int played;
  int lastFx;
  int lastActor;
  float lastVolume;

  volatile WorldSession.Snapshot state;
  volatile long generation;
  CombatCatalog catalog;
  /**
   * Actors numbered 10000 and up are heard only while they are in this set.
   */
  Set<Integer> audibleNpcs = new HashSet<>();
  float stepX;
  float stepZ;
  boolean stepInitialized;
  long stepAt;
  boolean closed;

  final Runnable tick =
      new Runnable() {
        @Override
        public void run() {
          if (closed) return;
          if (owner.foreground) {
            float[] actions = NativeWorld.actionSounds();
            // actionSounds is read in groups of four: actor, fx, x, z. The index + 3 bound skips a
            // trailing partial group.
            for (int index = 0; index + 3 < actions.length; index += 4)
              trigger((int) actions[index + 1], (int) actions[index], actions[index + 2], actions[index + 3]);
            footsteps();
            prune();
            if (!enabled()) {
              for (Voice voice : voices) pool.stop(voice.stream);
              voices.clear();
            } else {
              for (Voice voice : voices) {
                // -1 follows the local player, and other non-negative actors follow their own
                // geometry. Other negative ids keep the stored position.
                float[] geometry = voice.actor == -1
                    ? NativeWorld.position()
                    : voice.actor >= 0 ? NativeWorld.geometry(voice.actor) : null;
                if (geometry != null && geometry.length >= 2) {
                  voice.x = geometry[0];
                  voice.z = geometry[1];
                }
                // High actors missing from audibleNpcs are muted but kept, so they get their
                // volume back if listed again before their end time.
                float volume = voice.actor >= 10000
                    && !audibleNpcs.contains(voice.actor)
                    ? 0f
                    : gain(voice.clip, voice.x, voice.z);
                pool.setVolume(voice.stream, volume, volume);
              }
            }
            ui.postDelayed(this, 16);
          } else ui.postDelayed(this, 250);
        }
      };

  SkillAudio(GameAudio owner) throws IOException {
    this.owner = owner;
    pool.setOnLoadCompleteListener(
        (loadedPool, sound, status) -> {
          if (closed) return;
          if (status == 0) ready.add(sound);
          else {
            loadFailures++;
            Log.w("OpenKO", "Skill audio decode failed: " + sound);
          }
        });
    List<String[]> effectRows =
        new ArrayList<>(CombatCatalog.read(PatchAssets.open(owner.context, "live/skill-sounds.tsv")));
    effectRows.addAll(
        CombatCatalog.read(PatchAssets.open(owner.context, "live/gameplay-sounds.tsv")));
    for (String[] row : effectRows) {
      int effect = Integer.parseInt(row[0]);
      int soundId = Integer.parseInt(row[1]);
      Clip clip = sounds.get(soundId);
      if (clip == null) {
        clip = new Clip();
        clip.sound = soundId;
        clip.type = Integer.parseInt(row[2]);
        clip.limit = Integer.parseInt(row[3]);
        clip.duration = Integer.parseInt(row[4]);
        clip.path = row[5];
        // Each distinct sound is copied once per construction to a cache file named by its id, and
        // pool.load then reads it by path.
        File file = new File(owner.context.getCacheDir(), "skill-sound-" + soundId + ".ogg");
        try (InputStream input = PatchAssets.open(owner.context, clip.path);
            OutputStream output = new FileOutputStream(file)) {
          byte[] buffer = new byte[8192];
          for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
        }
        clip.pool = pool.load(file.getPath(), 1);
        sounds.put(soundId, clip);
      }
      effects.put(effect, clip);
    }
    for (String[] row : CombatCatalog.read(PatchAssets.open(owner.context, "live/weapon-sounds.tsv")))
      weapons.put(Long.parseLong(row[0]), Integer.parseInt(row[1]));
    ui.post(tick);
  }

  int weaponFx(int actor, int[] triggers, WorldSession.Snapshot snapshot) {
    // Returns 0 for actors 10000 and up, or when the first trigger lies outside 51–150.
    if (actor >= 10000 || triggers.length == 0 || triggers[0] < 51 || triggers[0] > 150) return 0;
    long hand = 0, offhand = 0;
    if (actor == -1) {
      hand = snapshot.items[6] == null ? 0 : snapshot.items[6].id;
      offhand = snapshot.items[8] == null ? 0 : snapshot.items[8].id;
    } else
      for (PlayerScene.Player player : snapshot.players)
        if (player.id == actor) {
          hand = player.gear[6];
          offhand = player.gear[8];
          break;
        }
    // The hand's family wins, and the offhand is tried only when the hand has none. For example,
    // hand 123456 is looked up as 123000. A result of 0 means no weapon sound.
    Integer family = weapons.get(hand / 1000 * 1000);
    if (family == null) family = weapons.getOrDefault(offhand / 1000 * 1000, 0);
    return family;
  }

  int soundKind(long item) {
    int kind = catalog.weaponKind(item);
    ItemCatalog.Row row = catalog.items.get(item);
    // Uses the item row's kind only when weaponKind gives 0 and the item is listed.
    return kind == 0 && row != null ? row.kind : kind;
  }

  int attackFx(int actor, CombatCatalog.Skill skill) {
    WorldSession.Snapshot snapshot = state;
    if (snapshot == null || catalog == null || actor >= 10000) return 0;
    int nation = snapshot.nation;
    long hand = 0, offhand = 0;
    if (actor == -1) {
      hand = snapshot.items[6] == null ? 0 : snapshot.items[6].id;
      offhand = snapshot.items[8] == null ? 0 : snapshot.items[8].id;
    } else {
      boolean known = false;
      for (PlayerScene.Player player : snapshot.players)
        if (player.id == actor) {
          known = true;
          hand = player.gear[6];
          offhand = player.gear[8];
          nation = player.nation;
          break;
        }
      if (!known) return 0;
    }
    // The attack counts as ranged when the skill is type 2 or its v[10] is 2. A null skill counts
    // as not ranged.
    boolean ranged = skill != null && (skill.type() == 2 || skill.v[10] == 2);
    return AudioCues.attack(soundKind(hand), soundKind(offhand), nation, ranged);
  }

  void cue(int fx, int actor) {
    // The local player's socket id is rewritten to -1 so the sound follows NativeWorld.position.
    if (actor >= 0 && state != null && actor == state.socketId) actor = -1;
    // Effect 12000001 on another player is replaced by the cue that AudioCues.level gives for that
    // player's nation.
    if (actor >= 0 && fx == 12000001 && state != null)
      for (PlayerScene.Player player : state.players)
        if (player.id == actor) {
          fx = AudioCues.level(player.nation);
          break;
        }
    float[] position = actor == -1 ? NativeWorld.position() : NativeWorld.geometry(actor);
    if (position != null && position.length >= 2)
      trigger(fx, actor, position[0], position[1]);
  }

  void footsteps() {
    float[] position = NativeWorld.position();
    float[] motion = NativeWorld.motionState();
    long now = SystemClock.uptimeMillis();
    // The first call only seeds the previous position, so no step plays on it.
    if (!stepInitialized) {
      stepX = position[0];
      stepZ = position[1];
      stepInitialized = true;
      return;
    }
    float speed = (float) Math.hypot(position[0] - stepX, position[1] - stepZ);
    stepX = position[0];
    stepZ = position[1];
    if (!enabled()
        || state == null
        || state.hp <= 0
        || motion.length < 1
        || (motion[0] != 1f && motion[0] != 2f)) {
      stepAt = 0;
      return;
    }
    // Ignore jitter and teleports without resetting the step timer.
    if (speed < .005f || speed > 2f) return;
    // Running means motion[3] above 3 when that entry exists, otherwise motion[0] equal to 2. It
    // picks both the clip and the 330 or 520 ms step interval.
    boolean running = motion.length > 3 ? motion[3] > 3f : motion[0] == 2f;
    if (now < stepAt) return;
    stepAt = now + (running ? 330 : 520);
    trigger(running ? 12000015 : 12000016, -1, position[0], position[1]);
  }

  boolean enabled() {
    return !closed && !owner.released && owner.foreground && owner.focused
        && owner.scene.equals("world");
  }

  float gain(Clip clip, float x, float z) {
    if (!enabled()) return 0f;
    SharedPreferences preferences = owner.context.getSharedPreferences("media-graphics", 0);
    if (preferences.getBoolean("mute", false)) return 0f;
    float[] listener = NativeWorld.position();
    // Type 0 clips ignore distance. Others get full gain within 8 units and fade linearly to
    // silence at 24. For example, distance 16 gives (24 - 16) / 16 = 0.5.
    float distance = clip.type == 0 ? 0 : (float) Math.hypot(listener[0] - x, listener[1] - z);
    float distanceGain = Math.max(0f, Math.min(1f, (24 - distance) / 16));
    // The effects preference is a percent that defaults to 80. So with duck 1 at distance 16, the
    // volume is 0.8 * 0.5 = 0.4.
    return preferences.getInt("effects", 80) / 100f * owner.duck * distanceGain;
  }

  void trigger(int fx, int actor, float x, float z) {
    if (fx <= 0) return;
    // The token and request time are captured on the caller's side. This lets start drop requests
    // made before a clear, or more than 400 ms old.
    long token = generation;
    long requested = SystemClock.uptimeMillis();
    if (Looper.myLooper() == ui.getLooper()) start(fx, actor, x, z, token, requested);
    else ui.post(() -> start(fx, actor, x, z, token, requested));
  }

  void start(int fx, int actor, float x, float z, long token, long requested) {
    // The 400 ms age check also bounds the 20 ms retry below. A clip that is still decoding is
    // abandoned after roughly twenty tries.
    if (token != generation || (actor >= 10000 && !audibleNpcs.contains(actor))
        || !enabled() || SystemClock.uptimeMillis() - requested > 400) return;
    Clip clip = effects.get(fx);
    if (clip == null) return;
    if (!ready.contains(clip.pool)) {
      ui.postDelayed(() -> start(fx, actor, x, z, token, requested), 20);
      return;
    }
    float emitterX = x;
    float emitterZ = z;
    float[] position = actor == -1
        ? NativeWorld.position()
        : actor >= 0 ? NativeWorld.geometry(actor) : null;
    if (position != null && position.length >= 2) {
      emitterX = position[0];
      emitterZ = position[1];
    }
    float volume = gain(clip, emitterX, emitterZ);
    if (volume <= 0) return;
    prune();
    int live = 0;
    for (Voice voice : voices) if (voice.clip.sound == clip.sound) live++;
    // clip.limit caps the copies of one sound playing at once, and 16 matches the pool's max
    // streams.
    if (live >= clip.limit || voices.size() >= 16) return;
    int stream = pool.play(clip.pool, volume, volume, 1, 0, 1f);
    if (stream == 0) return;
    Voice voice = new Voice();
    voice.stream = stream;
    voice.actor = actor;
    voice.fx = fx;
    voice.x = emitterX;
    voice.z = emitterZ;
    voice.clip = clip;
    // end is the table duration added to the start time. prune drops the voice then, whether or
    // not playback has really stopped.
    voice.end = SystemClock.uptimeMillis()
        + clip.duration;
    voices.add(voice);
    played++;
    playCounts.put(fx, playCounts.getOrDefault(fx, 0) + 1);
    lastFx = fx;
    lastActor = actor;
    lastVolume = volume;
  }

  void prune() {
    long now = SystemClock.uptimeMillis();
    voices.removeIf(voice -> voice.end <= now);
  }

  void clear() {
    generation++;
    stepInitialized = false;
    stepAt = 0;
    // Removing every callback also drops tick and any pending start retries, so tick is posted
    // again afterwards unless closed.
    ui.removeCallbacksAndMessages(null);
    for (Voice voice : voices) pool.stop(voice.stream);
    voices.clear();
    if (!closed) ui.post(tick);
  }

  void close() {
    // closed is set before clear so that tick is not posted again, and the streams stop before the
    // pool is released.
    if (closed) return;
    closed = true;
    clear();
    pool.release();
  }

  static final class Voice {
    int stream;
    int actor;
    int fx;
    long end;
    Clip clip;
    float x;
    float z;
  }

  /**
   * Type 0 marks a clip heard at full distance gain. limit and duration come from the sound
   * tables.
   */
  static final class Clip {
    int sound;
    int type;
    int pool;
    int limit;
    int duration;
    String path;
  }

}
