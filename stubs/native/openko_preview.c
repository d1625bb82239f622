/*
 * Stand-in for the openko_preview engine and renderer (not rebuilt): defines every native method
 * declared in NativeWorld, CppShell, IntroView, ThroneView and PatchAssets with its declared
 * signature, and draws nothing and renders nothing. Each call gives back what the Java callers need
 * to go on: handles are non-zero counters, accepted answers are true, positions are the ones Java
 * last gave, arrays have the length their callers index, and readBundled returns a bundled file's
 * bytes. A finger lifted on the world overlay counts as a tap on the confirm marker, world card or
 * loot card nearest to it, when that one stands within 40 units of the finger; on a merchant sign
 * it taps the sign's hit zone under it.
 * Built with: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *             -o libopenko_preview.so stubs/native/openko_preview.c
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* ---- Shared helpers ---- */

/** Guards the state below that more than one Java thread touches: cards, taps, actors, position. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jlong handles;

/** Every handle given out is a fresh non-zero number, so 0 keeps meaning "none" on the Java side. */
static jlong next_handle(void) {
    pthread_mutex_lock(&lock); jlong handle = ++handles; pthread_mutex_unlock(&lock); return handle;
}

/** New Java arrays holding n values; a null source leaves them zero. */
static jfloatArray floats(JNIEnv *e, const jfloat *v, jsize n) {
    jfloatArray a = (*e)->NewFloatArray(e, n); if (a && v && n > 0) (*e)->SetFloatArrayRegion(e, a, 0, n, v);
    return a;
}
static jintArray ints(JNIEnv *e, const jint *v, jsize n) {
    jintArray a = (*e)->NewIntArray(e, n); if (a && v && n > 0) (*e)->SetIntArrayRegion(e, a, 0, n, v);
    return a;
}
static jdoubleArray doubles(JNIEnv *e, const jdouble *v, jsize n) {
    jdoubleArray a = (*e)->NewDoubleArray(e, n); if (a && v && n > 0) (*e)->SetDoubleArrayRegion(e, a, 0, n, v);
    return a;
}

/** Reads at most max values of a Java float array into out, returning how many; null reads none. */
static jsize read_floats(JNIEnv *e, jfloatArray a, jfloat *out, jsize max) {
    jsize n = a ? (*e)->GetArrayLength(e, a) : 0; if (n > max) n = max;
    if (n > 0) (*e)->GetFloatArrayRegion(e, a, 0, n, out);
    return n;
}

/** Square root by Newton's method, so the library needs nothing beyond libc. */
static float root(float v) {
    if (v <= 0) return 0;
    float r = v > 1 ? v : 1; for (int i = 0; i < 40; i++) r = (r + v / r) / 2;
    return r;
}

static float clamp01(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

/* ---- NativeWorld: game data ---- */

/**
 * GameDataPreload passes (assets, root, zone, step 0..11); the declared names say screen size,
 * but the callers' meaning is used here. Nothing is loaded: each step is only recorded, and
 * gameDataState()[0] becomes 1 once step 11 has been reached.
 */
static volatile jint dataReady, dataSteps, dataZone;

JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_prepareGameData(JNIEnv *e, jclass c, jobject assets,
        jstring root, jint zone, jint step) {
    if (step == 0) dataReady = 0;
    dataZone = zone; dataSteps = step + 1; if (step == 11) dataReady = 1;
}
/** Gives {ready 1/0, steps done, zone}. */
JNIEXPORT jintArray JNICALL Java_org_bellaza_preview_NativeWorld_gameDataState(JNIEnv *e, jclass c) {
    jint v[3] = { dataReady, dataSteps, dataZone }; return ints(e, v, 3);
}
/** Both the abort (false) and the trim (true) forget the prepared data, so the next preload runs all steps. */
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_cancelGameData(JNIEnv *e, jclass c, jboolean waitForLoader) {
    dataReady = 0; dataSteps = 0;
}
/** Loading is over at once: the 12 of 12 that GameDataPreload counts. */
JNIEXPORT jint JNICALL Java_org_bellaza_preview_NativeWorld_loadingStage(JNIEnv *e, jclass c) { return 12; }
JNIEXPORT jboolean JNICALL Java_org_bellaza_preview_NativeWorld_sessionReady(JNIEnv *e, jclass c) { return JNI_TRUE; }
JNIEXPORT jstring JNICALL Java_org_bellaza_preview_NativeWorld_failure(JNIEnv *e, jclass c) { return (*e)->NewStringUTF(e, ""); }
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_patchRoot(JNIEnv *e, jclass c, jstring path) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_suspendSession(JNIEnv *e, jclass c) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_disconnect(JNIEnv *e, jclass c) {}

/* ---- NativeWorld: the local player's position ---- */

/**
 * The last place Java gave for the local player. Calls with three coordinates give x, height y
 * and z; calls with two (update, reconnect, movementAcknowledgement, genieMove) give the ground
 * x and z, as NpcScene and WorldCombat use them.
 */
static jfloat posX, posY, posZ, posHeading;
static int placed;

static void place(float x, float y, float z, float heading) {
    pthread_mutex_lock(&lock); posX = x; posY = y; posZ = z; posHeading = heading; placed = 1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_zone(JNIEnv *e, jclass c, jint visualId, jfloat x, jfloat y,
        jfloat z, jint angle) { place(x, y, z, (float) angle); }
/** The world view's size in pixels, which gives the overlay's height in its 1024-wide space. */
static jint viewWidth, viewHeight;

JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_configure(JNIEnv *e, jclass c, jint width, jint height,
        jint character, jint zone, jstring name, jfloat x, jfloat y, jfloat z) {
    pthread_mutex_lock(&lock); viewWidth = width; viewHeight = height; pthread_mutex_unlock(&lock);
    place(x, y, z, posHeading);
}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_update(JNIEnv *e, jclass c, jfloat x, jfloat y,
        jfloat heightOffset, jint character, jint weapon, jint animation, jint buff, jint state, jint skill,
        jint skillStage) { place(x, posY, y, posHeading); }
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_reconnect(JNIEnv *e, jclass c, jint characterId,
        jfloat heading, jfloat x, jfloat y, jint zone) { place(x, posY, y, heading); }
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_movementAcknowledgement(JNIEnv *e, jclass c, jfloat x,
        jfloat y, jint heading) { place(x, posY, y, (float) heading); }
/** The camp scene is a backdrop, not the player, so it moves nothing. */
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_campScene(JNIEnv *e, jclass c, jint visualId, jfloat x,
        jfloat y, jfloat z, jint angle) {}

/** Gives {x, z, height, heading}; callers read [0] and [1] as x and z. */
static jfloatArray own_position(JNIEnv *e) {
    pthread_mutex_lock(&lock); jfloat v[4] = { posX, posZ, posY, posHeading }; pthread_mutex_unlock(&lock);
    return floats(e, v, 4);
}
JNIEXPORT jfloatArray JNICALL Java_org_bellaza_preview_NativeWorld_position(JNIEnv *e, jclass c) { return own_position(e); }
JNIEXPORT jfloatArray JNICALL Java_org_bellaza_preview_NativeWorld_movement(JNIEnv *e, jclass c) { return own_position(e); }

/**
 * Screen fractions for a world point, as a flat top-down view centred on the player with 20 world
 * units across: there is no camera here, only a place that stays stable while nothing moves.
 */
static void flat_view(float x, float z, float *sx, float *sy, float *distance) {
    float dx = x - posX, dz = z - posZ;
    *sx = clamp01(0.5f + dx / 20); *sy = clamp01(0.5f - dz / 20); *distance = root(dx * dx + dz * dz);
}
JNIEXPORT jfloatArray JNICALL Java_org_bellaza_preview_NativeWorld_project(JNIEnv *e, jclass c, jfloat x, jfloat y,
        jfloat z) {
    float v[3]; pthread_mutex_lock(&lock); flat_view(x, z, &v[0], &v[1], &v[2]); pthread_mutex_unlock(&lock);
    return floats(e, v, 3);
}

/* ---- NativeWorld: other actors ---- */

/**
 * The last entities (NPCs) and players arrays, both read like WorldSession's npcs: records of
 * values/count floats with the id at +0 and x and z at +2 and +3. players' own long ids are
 * the same ids again.
 */
typedef struct { jfloat *values; jsize length; jint count; } Actors;
static Actors npcs, people;

static void keep(JNIEnv *e, Actors *actors, jfloatArray values, jint count) {
    jsize n = values ? (*e)->GetArrayLength(e, values) : 0;
    jfloat *copy = n > 0 && count > 0 ? malloc(sizeof(jfloat) * n) : NULL;
    if (copy) (*e)->GetFloatArrayRegion(e, values, 0, n, copy);
    pthread_mutex_lock(&lock);
    free(actors->values); actors->values = copy; actors->length = copy ? n : 0; actors->count = copy ? count : 0;
    pthread_mutex_unlock(&lock);
}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_entities(JNIEnv *e, jclass c, jfloatArray values, jint count) {
    keep(e, &npcs, values, count);
}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_players(JNIEnv *e, jclass c, jfloatArray values, jlongArray ids,
        jint count) { keep(e, &people, values, count); }
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_playersPositioned(JNIEnv *e, jclass c, jfloatArray values,
        jlongArray ids, jint count, jintArray kinds) { keep(e, &people, values, count); }

static jsize stride(const Actors *actors) { return actors->count > 0 ? actors->length / actors->count : 0; }
/** Finds an actor's x and z among the NPCs, then the players; the caller holds the lock. */
static int entity(jint id, float *x, float *z) {
    const Actors *lists[2] = { &npcs, &people };
    for (int l = 0; l < 2; l++) {
        jsize step = stride(lists[l]);
        for (jint i = 0; step >= 4 && i < lists[l]->count; i++)
            if ((jint) lists[l]->values[i * step] == id) {
                *x = lists[l]->values[i * step + 2]; *z = lists[l]->values[i * step + 3]; return 1;
            }
    }
    return 0;
}
/**
 * Where an actor's name shows, as view fractions: a little above the point it stands on (-1 the
 * player); 0 for an actor outside the view, whose name does not show.
 */
static int label_point(jint id, float *sx, float *sy) {
    float x = posX, z = posZ, distance;
    if (id != -1 && !entity(id, &x, &z)) return 0;
    if ((x - posX) * (x - posX) > 100 || (z - posZ) * (z - posZ) > 100) return 0;
    flat_view(x, z, sx, sy, &distance);
    *sy = clamp01(*sy - 0.08f);
    return 1;
}
/**
 * Triples {actor id (-1 the player), x, y} as view fractions: the player once a position was
 * given, then every NPC and player Java gave that stands in the view.
 */
JNIEXPORT jfloatArray JNICALL Java_org_bellaza_preview_NativeWorld_labels(JNIEnv *e, jclass c) {
    pthread_mutex_lock(&lock);
    jsize total = 1 + npcs.count + people.count, n = 0;
    jfloat *v = malloc(sizeof(jfloat) * 3 * total);
    if (v && placed) { v[0] = -1; label_point(-1, &v[1], &v[2]); n = 3; }
    const Actors *lists[2] = { &npcs, &people };
    for (int l = 0; v && l < 2; l++) {
        jsize step = stride(lists[l]);
        for (jint i = 0; step >= 4 && i < lists[l]->count; i++) {
            v[n] = lists[l]->values[i * step];
            if (label_point((jint) v[n], &v[n + 1], &v[n + 2])) n += 3;
        }
    }
    pthread_mutex_unlock(&lock);
    jfloatArray labels = floats(e, v, n); free(v); return labels;
}
/**
 * Gives five values {x, z, height, 0, 0} for any actor id, so NpcPanel treats every NPC as loaded.
 * An actor missing from the entities array is reported where the local player stands.
 */
JNIEXPORT jfloatArray JNICALL Java_org_bellaza_preview_NativeWorld_geometry(JNIEnv *e, jclass c, jint id) {
    if (id < 0) return NULL;
    pthread_mutex_lock(&lock);
    jfloat v[5] = { posX, posZ, posY, 0, 0 }; entity(id, &v[0], &v[1]);
    pthread_mutex_unlock(&lock);
    return floats(e, v, 5);
}

/* ---- NativeWorld: genie and movement requests ---- */

/**
 * No obstacles are known here; GenieRuntime treats a null reply as every target in sight, which is
 * the truth for a world without walls.
 */
JNIEXPORT jfloatArray JNICALL Java_org_bellaza_preview_NativeWorld_genieNavigation(JNIEnv *e, jclass c,
        jfloatArray request) { return NULL; }
/** Called with (x, z, manual, speed): with a speed the player arrives at once, with 0 it stays. */
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_genieMove(JNIEnv *e, jclass c, jfloat x, jfloat z,
        jint manual, jfloat speed) { if (speed > 0) place(x, posY, z, posHeading); }
/**
 * Called with (target or -1, reach, manual, speed): with a speed and a known target the player
 * arrives at once, within reach of it; -1 stops, which here is nothing to do.
 */
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_chase(JNIEnv *e, jclass c, jint target, jfloat reach,
        jint manual, jfloat speed) {
    float x, z;
    pthread_mutex_lock(&lock);
    if (target >= 0 && speed > 0 && entity(target, &x, &z)) {
        float dx = posX - x, dz = posZ - z, distance = root(dx * dx + dz * dz), keep = reach * 0.8f;
        if (distance > reach && distance > 0) { posX = x + dx * keep / distance; posZ = z + dz * keep / distance; }
    }
    pthread_mutex_unlock(&lock);
}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_genieActors(JNIEnv *e, jclass c, jintArray entries) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_genieRange(JNIEnv *e, jclass c, jfloat start, jfloat extent,
        jfloat step) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_stopAutoRun(JNIEnv *e, jclass c) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_commerceHold(JNIEnv *e, jclass c, jboolean active) {}
/** The player never tries to walk away from the stall on its own. */
JNIEXPORT jboolean JNICALL Java_org_bellaza_preview_NativeWorld_merchantMoveIntent(JNIEnv *e, jclass c) { return JNI_FALSE; }

/* ---- NativeWorld: world cards, the NPC confirm marker and taps on them ---- */

/** The most hit zones kept per card; a merchant sign has Open, its second button and up to 8 slots. */
#define ZONES 24
/**
 * A card Java put up with worldCard. kind is the anchor: -3 loot (LootHud), -2 gate (WarpGatePanel),
 * else an actor's merchant sign (MerchantHud). action is what a tap on it reports away from its
 * zones; frame is one frame of its sheet (width, height) and zones its hit zones in frame units.
 */
typedef struct { jint key, kind, action, zoneCount; long serial; jfloat bounds[7], frame[2], zones[ZONES * 5]; } Card;
static Card cards[128];
static int cardCount;
static long serials;
/** The NPC the confirm marker stands over (0 for none) and when it was put up. */
static jint npcActor;
static long npcSerial;
/** Taps waiting to be taken: {key, action} pairs, and the NPC whose marker was tapped. */
static jint lootTap[2], gateTap[2], signTap[2], npcTap;

/**
 * Called as (key, anchor, {x, y, z, width, height, yOffset, maxDistance}, sheet width, sheet
 * height, rows, ARGB pixels, hit zones of five floats each: action, left, top, width, height).
 * A tap on no zone reports "open" (1) when any zone is bound to it, else the first zone's action.
 */
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_worldCard(JNIEnv *e, jclass c, jint key, jint anchor,
        jfloatArray where, jint sheetWidth, jint sheetHeight, jint rows, jintArray pixels, jfloatArray zones) {
    jfloat bounds[7] = { 0 }, zone[5];
    read_floats(e, where, bounds, 7);
    jsize count = zones ? (*e)->GetArrayLength(e, zones) / 5 : 0;
    jint action = 0;
    for (jsize i = 0; i < count && action != 1; i++) {
        (*e)->GetFloatArrayRegion(e, zones, i * 5, 5, zone);
        if (action == 0 || (jint) zone[0] == 1) action = (jint) zone[0];
    }
    pthread_mutex_lock(&lock);
    int at = 0;
    while (at < cardCount && cards[at].key != key) at++;
    // A new key takes the next free slot, or the slot of the card put up longest ago when all are taken.
    if (at == cardCount) {
        if (cardCount < 128) cardCount++;
        else for (int i = at = 0; i < cardCount; i++) if (cards[i].serial < cards[at].serial) at = i;
    }
    cards[at].key = key; cards[at].kind = anchor; cards[at].action = action ? action : 1;
    cards[at].serial = ++serials; memcpy(cards[at].bounds, bounds, sizeof bounds);
    cards[at].frame[0] = (jfloat) sheetWidth; cards[at].frame[1] = rows > 0 ? (jfloat) sheetHeight / rows : sheetHeight;
    cards[at].zoneCount = count < ZONES ? count : ZONES;
    if (cards[at].zoneCount > 0) (*e)->GetFloatArrayRegion(e, zones, 0, cards[at].zoneCount * 5, cards[at].zones);
    pthread_mutex_unlock(&lock);
}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_removeWorldCard(JNIEnv *e, jclass c, jint key) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < cardCount; i++) if (cards[i].key == key) { cards[i] = cards[--cardCount]; break; }
    pthread_mutex_unlock(&lock);
}
/** Called with (actor, null) on every NpcPanel update; only a change of actor counts as putting the marker up. */
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_npcConfirm(JNIEnv *e, jclass c, jint actor, jintArray outcomes) {
    pthread_mutex_lock(&lock);
    if (actor != npcActor) { npcActor = actor; npcSerial = actor != 0 ? ++serials : 0; }
    pthread_mutex_unlock(&lock);
}

/** The overlay's height in its 1024-wide space: the view's aspect, never below 576 (as OverlayGesture). */
static float overlay_height(void) {
    return viewWidth > 0 && 1024.0f * viewHeight / viewWidth > 576 ? 1024.0f * viewHeight / viewWidth : 576;
}
/**
 * How far a card or marker stands from the point (x, y) of the 1024-wide overlay, or -1 when its
 * place is not known. Loot and gate cards stand where their anchor lies (as lootLabels gives it),
 * a merchant sign and the confirm marker where their actor's name shows. The caller holds the lock.
 */
static float reach(jint kind, const jfloat *bounds, jint actor, float x, float y) {
    float sx, sy, distance, height = overlay_height();
    if (kind == -3 || kind == -2) flat_view(bounds[0], bounds[2], &sx, &sy, &distance);
    else if (!label_point(actor, &sx, &sy)) return -1;
    float dx = sx * 1024 - x, dy = sy * height - y;
    return root(dx * dx + dy * dy);
}

/**
 * The action of a merchant sign's zone under the point (x, y), 0 on the sign but on no zone, -1 off
 * it. The stand-in assumes the engine draws a sign bounds[3] wide and bounds[4] tall on the
 * overlay, centred on where its actor's name shows and moved down by bounds[5] (the yOffset,
 * negative: up), with one sheet frame stretched over it. Zones are tried last to first, the
 * priority Sign.actionAt gives (custom widgets, slots, second button, Open). The caller holds the lock.
 */
static jint sign_zone(const Card *card, float x, float y) {
    float sx, sy, width = card->bounds[3], height = card->bounds[4];
    if (card->kind == -3 || card->kind == -2 || width <= 0 || height <= 0 || card->frame[0] <= 0
            || card->frame[1] <= 0 || !label_point(card->kind, &sx, &sy)) return -1;
    float u = (x - sx * 1024 + width / 2) * card->frame[0] / width;
    float v = (y - sy * overlay_height() - card->bounds[5] + height / 2) * card->frame[1] / height;
    if (u < 0 || v < 0 || u >= card->frame[0] || v >= card->frame[1]) return -1;
    for (int i = card->zoneCount - 1; i >= 0; i--) {
        const jfloat *zone = &card->zones[i * 5];
        if (u >= zone[1] && v >= zone[2] && u < zone[1] + zone[3] && v < zone[2] + zone[4]) return (jint) zone[0];
    }
    return 0;
}

/**
 * Called with (action, action index, pointer ids + 32, x and y pairs in a 1024-wide world, seconds).
 * A finger lifted (up or pointer up) within 40 units of a card or of the confirm marker taps the
 * nearest of them (a merchant sign under the finger counts however far away, and reports the zone
 * there, else its card action), and that tap waits for the poll that owns its kind: takeLootCard,
 * takeWorldCard(true) for gates, takeWorldCard(false) for signs, takeNpcConfirm. A finger lifted
 * anywhere else taps nothing here.
 */
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_overlayTouch(JNIEnv *e, jclass c, jint action, jint index,
        jintArray ids, jfloatArray points, jdouble seconds) {
    if (action != 1 && action != 6) return;
    jfloat finger[2];
    jsize n = points ? (*e)->GetArrayLength(e, points) : 0;
    if (index < 0 || index * 2 + 1 >= n) return;
    (*e)->GetFloatArrayRegion(e, points, index * 2, 2, finger);
    pthread_mutex_lock(&lock);
    int best = -1;
    jint zone = 0, on;
    float closest = 40, distance;
    for (int i = 0; i < cardCount; i++) {
        // A merchant sign under the finger is in reach however far its anchor is, but anything nearer wins.
        on = sign_zone(&cards[i], finger[0], finger[1]);
        distance = reach(cards[i].kind, cards[i].bounds, cards[i].kind, finger[0], finger[1]);
        if (distance >= 0 && (distance <= 40 || on >= 0) && (best < 0 || distance <= closest)) {
            best = i; closest = distance; zone = on > 0 ? on : 0;
        }
    }
    distance = npcActor != 0 ? reach(0, NULL, npcActor, finger[0], finger[1]) : -1;
    if (distance >= 0 && distance <= 40 && (best < 0 || distance <= closest)) npcTap = npcActor;
    else if (best >= 0) {
        jint *tap = cards[best].kind == -3 ? lootTap : cards[best].kind == -2 ? gateTap : signTap;
        tap[0] = cards[best].key; tap[1] = zone ? zone : cards[best].action;
    }
    pthread_mutex_unlock(&lock);
}
/** Hands over a waiting tap once, as {key, action}, or {0, 0} when there is none. */
static jintArray take_tap(JNIEnv *e, jint *tap) {
    pthread_mutex_lock(&lock); jint v[2] = { tap[0], tap[1] }; tap[0] = tap[1] = 0; pthread_mutex_unlock(&lock);
    return ints(e, v, 2);
}
JNIEXPORT jintArray JNICALL Java_org_bellaza_preview_NativeWorld_takeWorldCard(JNIEnv *e, jclass c, jboolean primary) {
    return take_tap(e, primary ? gateTap : signTap);
}
JNIEXPORT jintArray JNICALL Java_org_bellaza_preview_NativeWorld_takeLootCard(JNIEnv *e, jclass c) { return take_tap(e, lootTap); }
JNIEXPORT jint JNICALL Java_org_bellaza_preview_NativeWorld_takeNpcConfirm(JNIEnv *e, jclass c) {
    pthread_mutex_lock(&lock); jint actor = npcTap; npcTap = 0; pthread_mutex_unlock(&lock); return actor;
}
/** The place values of the card put up last, as Java gave them, or nothing when no card is up. */
JNIEXPORT jfloatArray JNICALL Java_org_bellaza_preview_NativeWorld_worldCardBounds(JNIEnv *e, jclass c) {
    jfloat v[7]; int latest = -1;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < cardCount; i++) if (latest < 0 || cards[i].serial > cards[latest].serial) latest = i;
    if (latest >= 0) memcpy(v, cards[latest].bounds, sizeof v);
    pthread_mutex_unlock(&lock);
    return floats(e, v, latest >= 0 ? 7 : 0);
}
/** Nothing is drawn, so no marker, NPC or player covers any part of the screen. */
JNIEXPORT jfloatArray JNICALL Java_org_bellaza_preview_NativeWorld_npcConfirmBounds(JNIEnv *e, jclass c) { return floats(e, NULL, 0); }
JNIEXPORT jfloatArray JNICALL Java_org_bellaza_preview_NativeWorld_npcTouchBounds(JNIEnv *e, jclass c) { return floats(e, NULL, 0); }
JNIEXPORT jfloatArray JNICALL Java_org_bellaza_preview_NativeWorld_playerTouchBounds(JNIEnv *e, jclass c) { return floats(e, NULL, 0); }
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_npcConfirmSkin(JNIEnv *e, jclass c, jintArray pixels,
        jfloatArray hits) {}

/* ---- NativeWorld: loot ---- */

/** The last loot boxes, four doubles each: bundle id, x, y, z. */
static jdouble *lootValues;
static jsize lootLength;

JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_lootBoxes(JNIEnv *e, jclass c, jdoubleArray boxes) {
    jsize n = boxes ? (*e)->GetArrayLength(e, boxes) / 4 * 4 : 0;
    jdouble *copy = n > 0 ? malloc(sizeof(jdouble) * n) : NULL;
    if (copy) (*e)->GetDoubleArrayRegion(e, boxes, 0, n, copy);
    pthread_mutex_lock(&lock); free(lootValues); lootValues = copy; lootLength = copy ? n : 0; pthread_mutex_unlock(&lock);
}
/** One label per box: {bundle id, screen x, screen y, ground distance from the player}. */
JNIEXPORT jdoubleArray JNICALL Java_org_bellaza_preview_NativeWorld_lootLabels(JNIEnv *e, jclass c) {
    pthread_mutex_lock(&lock);
    jdouble *v = lootLength > 0 ? malloc(sizeof(jdouble) * lootLength) : NULL;
    jsize n = v ? lootLength : 0;
    for (jsize i = 0; i < n; i += 4) {
        float sx, sy, distance; flat_view((float) lootValues[i + 1], (float) lootValues[i + 3], &sx, &sy, &distance);
        v[i] = lootValues[i]; v[i + 1] = sx; v[i + 2] = sy; v[i + 3] = distance;
    }
    pthread_mutex_unlock(&lock);
    jdoubleArray labels = doubles(e, v, n); free(v); return labels;
}

/* ---- NativeWorld: settings, echoed back by the state calls in the order they were given ---- */

static jint viewRegion, visibility[3], crowd[11], graphicsValues[2], performanceValues[2];
static jfloat visual[3], camera[9], area[7];
static jboolean background;
static jlong frames, steps;

JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_viewDistance(JNIEnv *e, jclass c, jint region,
        jfloat multiplier) { viewRegion = region; }
JNIEXPORT jint JNICALL Java_org_bellaza_preview_NativeWorld_viewDistanceState(JNIEnv *e, jclass c) { return viewRegion; }
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_visibilityDistances(JNIEnv *e, jclass c, jint characters,
        jint held, jint animals) { visibility[0] = characters; visibility[1] = held; visibility[2] = animals; }
JNIEXPORT jintArray JNICALL Java_org_bellaza_preview_NativeWorld_visibilityState(JNIEnv *e, jclass c) { return ints(e, visibility, 3); }
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_crowdBudget(JNIEnv *e, jclass c, jint maxActors,
        jint acceptPerSecond, jint rejectPerSecond) { crowd[0] = maxActors; crowd[1] = acceptPerSecond; crowd[2] = rejectPerSecond; }
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_crowdQuality(JNIEnv *e, jclass c, jint radius,
        jint farReplicaBudget, jint lodBias, jint terrainProbes, jint maxSteps, jboolean collision) {
    crowd[3] = radius; crowd[4] = farReplicaBudget; crowd[5] = lodBias; crowd[6] = terrainProbes; crowd[7] = maxSteps;
    crowd[8] = collision;
}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_crowdRenderer(JNIEnv *e, jclass c, jboolean enabled,
        jboolean meshOwnership) { crowd[9] = enabled; crowd[10] = meshOwnership; }
/** The budget, quality and renderer arguments, 11 ints in that order. */
JNIEXPORT jintArray JNICALL Java_org_bellaza_preview_NativeWorld_crowdState(JNIEnv *e, jclass c) { return ints(e, crowd, 11); }
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_graphics(JNIEnv *e, jclass c, jint quality,
        jint scalePercent) { graphicsValues[0] = quality; graphicsValues[1] = scalePercent; }
JNIEXPORT jintArray JNICALL Java_org_bellaza_preview_NativeWorld_graphicsState(JNIEnv *e, jclass c) { return ints(e, graphicsValues, 2); }
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_performance(JNIEnv *e, jclass c, jint level,
        jboolean enabled) { performanceValues[0] = level; performanceValues[1] = enabled; }
JNIEXPORT jintArray JNICALL Java_org_bellaza_preview_NativeWorld_performanceState(JNIEnv *e, jclass c) { return ints(e, performanceValues, 2); }
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_visualOptions(JNIEnv *e, jclass c, jint flags) { visual[0] = (jfloat) flags; }
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_lighting(JNIEnv *e, jclass c, jint mode,
        jint quality) { visual[1] = (jfloat) mode; visual[2] = (jfloat) quality; }
/** {visual option flags, lighting mode, lighting quality}. */
JNIEXPORT jfloatArray JNICALL Java_org_bellaza_preview_NativeWorld_visualState(JNIEnv *e, jclass c) { return floats(e, visual, 3); }
/** Keeps the last direction per camera part (1 zoom, 6 tilt, 8 rotate); part 7 resets them all. */
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_cameraAdjust(JNIEnv *e, jclass c, jint part, jfloat direction) {
    if (part == 7) memset(camera, 0, sizeof camera); else if (part >= 0 && part < 9) camera[part] = direction;
}
JNIEXPORT jfloatArray JNICALL Java_org_bellaza_preview_NativeWorld_cameraSettings(JNIEnv *e, jclass c) { return floats(e, camera, 9); }
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_areaTarget(JNIEnv *e, jclass c, jint requested,
        jint effective, jfloat x, jfloat y, jfloat z, jfloat scale, jfloat angle) {
    area[0] = (jfloat) requested; area[1] = (jfloat) effective; area[2] = x; area[3] = y; area[4] = z; area[5] = scale;
    area[6] = angle;
}
/** The last area target's seven arguments, as given. */
JNIEXPORT jfloatArray JNICALL Java_org_bellaza_preview_NativeWorld_areaChoice(JNIEnv *e, jclass c) { return floats(e, area, 7); }
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_backgroundSimulation(JNIEnv *e, jclass c,
        jboolean enabled) { background = enabled; }
/** Counters: every read is one frame later, and background steps advance only while enabled. */
JNIEXPORT jlong JNICALL Java_org_bellaza_preview_NativeWorld_backgroundSteps(JNIEnv *e, jclass c) { return background ? ++steps : steps; }
JNIEXPORT jlong JNICALL Java_org_bellaza_preview_NativeWorld_frameCount(JNIEnv *e, jclass c) { return ++frames; }
JNIEXPORT jlong JNICALL Java_org_bellaza_preview_NativeWorld_hudBegin(JNIEnv *e, jclass c) { return next_handle(); }
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_hud(JNIEnv *e, jclass c, jlong handle, jint width,
        jint height, jintArray pixels) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_hudEnd(JNIEnv *e, jclass c, jlong handle) {}

/* ---- NativeWorld: read-backs of things this stand-in never has ---- */

/** Zeros: nothing moves, dies, drags, is pressed or runs on its own. */
static const jfloat still[4];
JNIEXPORT jfloatArray JNICALL Java_org_bellaza_preview_NativeWorld_motionState(JNIEnv *e, jclass c) { return floats(e, still, 4); }
JNIEXPORT jfloatArray JNICALL Java_org_bellaza_preview_NativeWorld_playerDeathState(JNIEnv *e, jclass c) { return floats(e, still, 4); }
JNIEXPORT jfloatArray JNICALL Java_org_bellaza_preview_NativeWorld_autoRunState(JNIEnv *e, jclass c) { return floats(e, still, 4); }
JNIEXPORT jfloatArray JNICALL Java_org_bellaza_preview_NativeWorld_barDragState(JNIEnv *e, jclass c) { return floats(e, still, 4); }
/** The last uiCommand (10 + a bar slot), handed back once as combatInput's first value; 0 none. */
static jfloat command[4];
JNIEXPORT jfloatArray JNICALL Java_org_bellaza_preview_NativeWorld_combatInput(JNIEnv *e, jclass c) {
    jfloatArray a = floats(e, command, 4); command[0] = 0; return a;
}
JNIEXPORT jfloatArray JNICALL Java_org_bellaza_preview_NativeWorld_battleState(JNIEnv *e, jclass c) { return floats(e, still, 4); }
/** Like the card polls: {0, 0, 0, 0} means nothing was dropped. */
JNIEXPORT jintArray JNICALL Java_org_bellaza_preview_NativeWorld_barDrop(JNIEnv *e, jclass c) { return ints(e, NULL, 4); }
JNIEXPORT jint JNICALL Java_org_bellaza_preview_NativeWorld_pressedControl(JNIEnv *e, jclass c) { return -1; }
/** Empty lists: no sounds, projectiles, drawn targets or camera trace. */
JNIEXPORT jfloatArray JNICALL Java_org_bellaza_preview_NativeWorld_actionSounds(JNIEnv *e, jclass c) { return floats(e, NULL, 0); }
JNIEXPORT jfloatArray JNICALL Java_org_bellaza_preview_NativeWorld_projectileProbe(JNIEnv *e, jclass c,
        jfloatArray values) { return floats(e, NULL, 0); }
JNIEXPORT jintArray JNICALL Java_org_bellaza_preview_NativeWorld_projectileResults(JNIEnv *e, jclass c) { return ints(e, NULL, 0); }
JNIEXPORT jintArray JNICALL Java_org_bellaza_preview_NativeWorld_renderedTargets(JNIEnv *e, jclass c) { return ints(e, NULL, 0); }
JNIEXPORT jdoubleArray JNICALL Java_org_bellaza_preview_NativeWorld_cameraTrace(JNIEnv *e, jclass c,
        jboolean enabled) { return doubles(e, NULL, 0); }
JNIEXPORT jboolean JNICALL Java_org_bellaza_preview_NativeWorld_skillAnimationActive(JNIEnv *e, jclass c) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_org_bellaza_preview_NativeWorld_skillEffectsReady(JNIEnv *e, jclass c) { return JNI_TRUE; }
JNIEXPORT jint JNICALL Java_org_bellaza_preview_NativeWorld_weaponEffectPasses(JNIEnv *e, jclass c) { return 0; }
/**
 * Called with (width, height, {actor, offset into pixels} pairs, packed tile pixels, {actor, x, y,
 * width, height} per placed actor). Accepted; Java keeps its cached tiles.
 */
JNIEXPORT jboolean JNICALL Java_org_bellaza_preview_NativeWorld_sparseNameAtlas(JNIEnv *e, jclass c, jint width,
        jint height, jintArray cells, jintArray pixels, jintArray layouts) { return JNI_TRUE; }
/** Called with (w, h, revision, pixels, cape, rgb): nothing is drawn, so the revision stays, meaning no new frame. */
JNIEXPORT jint JNICALL Java_org_bellaza_preview_NativeWorld_capePreview(JNIEnv *e, jclass c, jint width, jint height,
        jint revision, jintArray pixels, jint cape, jint rgb) { return pixels ? revision : 0; }
JNIEXPORT jint JNICALL Java_org_bellaza_preview_NativeWorld_inventoryPreview(JNIEnv *e, jclass c, jint width,
        jint height, jint revision, jintArray pixels) { return pixels ? revision : 0; }

/* ---- NativeWorld: calls that only tell the engine something ---- */

JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_nameDistances(JNIEnv *e, jclass c, jint partyPixels, jint namePixels) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_nameAtlas(JNIEnv *e, jclass c, jint width, jint height,
        jintArray pixels, jintArray cells) {}
/**
 * Called with (width, height, pixels, {token, x, y, width, height} per notice, {born, lift, lane,
 * anchor} per notice, now), or (0, 0, null, null, null, 0) to clear. Nothing is drawn; the
 * notices are counted so floatingState can tell what the engine was given: a token that was not
 * in the atlas before it counts as a new notice.
 */
static jint floatingShown, floatingGiven, floatingWidth, floatingHeight, floatingTokens[64];

JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_floatingAtlas(JNIEnv *e, jclass c, jint width, jint height,
        jintArray pixels, jintArray items, jdoubleArray motions, jdouble now) {
    jsize n = items ? (*e)->GetArrayLength(e, items) / 5 : 0;
    if (n > 64) n = 64;
    jint v[64 * 5];
    if (n > 0) (*e)->GetIntArrayRegion(e, items, 0, n * 5, v);
    pthread_mutex_lock(&lock);
    for (jsize i = 0; i < n; i++) {
        int known = 0;
        for (int k = 0; k < floatingShown && !known; k++) known = floatingTokens[k] == v[i * 5];
        if (!known) floatingGiven++;
    }
    for (jsize i = 0; i < n; i++) floatingTokens[i] = v[i * 5];
    floatingShown = n; floatingWidth = width; floatingHeight = height;
    pthread_mutex_unlock(&lock);
}
/** {notices in the last atlas, new notices given so far, the last atlas's width and height}. */
JNIEXPORT jfloatArray JNICALL Java_org_bellaza_preview_NativeWorld_floatingState(JNIEnv *e, jclass c) {
    pthread_mutex_lock(&lock);
    jfloat v[4] = { (jfloat) floatingShown, (jfloat) floatingGiven, (jfloat) floatingWidth, (jfloat) floatingHeight };
    pthread_mutex_unlock(&lock);
    return floats(e, v, 4);
}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_ownPosture(JNIEnv *e, jclass c, jint state) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_ownVisibility(JNIEnv *e, jclass c, jint transparency) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_animate(JNIEnv *e, jclass c, jint animation, jintArray variants) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_animateWithSound(JNIEnv *e, jclass c, jint animation,
        jintArray variants, jint sound) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_movieMode(JNIEnv *e, jclass c, jboolean enabled) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_worldFxLayout(JNIEnv *e, jclass c, jfloatArray values) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_worldUiLayout(JNIEnv *e, jclass c, jfloatArray values) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_equipment(JNIEnv *e, jclass c, jlongArray packed) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_merchantActors(JNIEnv *e, jclass c, jintArray actors) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_npcObjects(JNIEnv *e, jclass c, jintArray objects) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_npcPrototypes(JNIEnv *e, jclass c, jintArray entries) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_areaStyle(JNIEnv *e, jclass c, jfloatArray gradient,
        jintArray visual, jintArray warning) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_colorGrading(JNIEnv *e, jclass c, jint crush, jint shadows,
        jint chroma, jint warmth) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_uiCommand(JNIEnv *e, jclass c, jint kind) { command[0] = (jfloat) kind; }
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_skillAction(JNIEnv *e, jclass c, jint slot,
        jintArray bindings, jint variant) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_projectile(JNIEnv *e, jclass c, jint source, jint entry,
        jint hand, jint effect, jint visual, jfloat width, jint bone, jfloat arc, jfloat speed, jfloat height) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_trackedProjectile(JNIEnv *e, jclass c, jint source,
        jint entry, jint hand, jint effect, jint visual, jint target, jfloat width, jint bone, jfloat arc, jfloat speed,
        jfloat height) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_meleeAttack(JNIEnv *e, jclass c, jint weaponHand,
        jintArray values, jint variant) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_basicAttack(JNIEnv *e, jclass c, jint weaponHand,
        jintArray values, jint variant) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_finishArcherCasting(JNIEnv *e, jclass c) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_casting(JNIEnv *e, jclass c, jfloat seconds,
        jboolean useDisplayRadius) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_finishCasting(JNIEnv *e, jclass c, jboolean success) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_actorEffect(JNIEnv *e, jclass c, jint entry, jint aniEffect) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_actorEffectAt(JNIEnv *e, jclass c, jint entry,
        jint aniEffect, jint visualVariant) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_battleStance(JNIEnv *e, jclass c, jint intent, jint state) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_actorAppearance(JNIEnv *e, jclass c, jint entry,
        jint weaponVisual, jint encryptedShape, jint capeSlot) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_aim(JNIEnv *e, jclass c, jfloat screenX, jfloat screenY) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_runAim(JNIEnv *e, jclass c, jfloat screenX, jfloat screenY) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_warmSkillEffects(JNIEnv *e, jclass c, jintArray entries) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_barBindings(JNIEnv *e, jclass c, jint bar, jintArray bindings) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_bdwCarrier(JNIEnv *e, jclass c, jint carrier) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_cancelAttackPose(JNIEnv *e, jclass c) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_cape(JNIEnv *e, jclass c, jint entry, jint cape,
        jint primary, jint secondary) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_capeMotion(JNIEnv *e, jclass c, jint mode) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_castArtwork(JNIEnv *e, jclass c, jintArray pixels) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_controlArtwork(JNIEnv *e, jclass c, jint width, jint height,
        jintArray pixels) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_controls(JNIEnv *e, jclass c, jfloatArray values) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_effect(JNIEnv *e, jclass c, jint effect, jfloat x, jfloat y,
        jfloat z) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_effectWithSound(JNIEnv *e, jclass c, jint effect,
        jint sound, jint variant, jfloat x, jfloat y, jfloat z, jboolean loop) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_followingEffect(JNIEnv *e, jclass c, jint entry,
        jint effect, jint sound, jfloat x, jfloat y, jfloat z, jboolean loop) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_environment(JNIEnv *e, jclass c, jboolean weather,
        jboolean fog, jboolean water, jboolean shadows, jint quality, jboolean foliage, jint distance) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_gmTravel(JNIEnv *e, jclass c, jboolean enabled) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_maxAreaSkillRange(JNIEnv *e, jclass c, jboolean enabled) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_options(JNIEnv *e, jclass c) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_targetArtwork(JNIEnv *e, jclass c, jint width, jint height,
        jint target, jintArray pixels) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_NativeWorld_targetMarker(JNIEnv *e, jclass c, jint target) {}

/* ---- CppShell: the UI engine half, which shows no panes ---- */

JNIEXPORT jboolean JNICALL Java_org_bellaza_preview_CppShell_skiaAvailable(JNIEnv *e, jclass c) { return JNI_TRUE; }
/** Every frame "succeeds", so CppShell never counts toward its fatal three failures. */
JNIEXPORT jboolean JNICALL Java_org_bellaza_preview_CppShell_skiaPlay(JNIEnv *e, jclass c, jobject assets,
        jbyteArray commands, jobject target) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_org_bellaza_preview_CppShell_skiaRender(JNIEnv *e, jclass c, jobject assets,
        jbyteArray commands, jobject target) { return JNI_TRUE; }
JNIEXPORT void JNICALL Java_org_bellaza_preview_CppShell_nativeInit(JNIEnv *e, jclass c, jobject app, jobject assets) {}
JNIEXPORT jlong JNICALL Java_org_bellaza_preview_CppShell_loginCreate(JNIEnv *e, jclass c, jobject shell,
        jintArray root, jfloat density, jint width, jint height) { return next_handle(); }
JNIEXPORT jlong JNICALL Java_org_bellaza_preview_CppShell_worldCreate(JNIEnv *e, jclass c, jobject shell,
        jintArray root, jfloat density, jint width, jint height) { return next_handle(); }
JNIEXPORT void JNICALL Java_org_bellaza_preview_CppShell_worldResult(JNIEnv *e, jclass c, jlong handle, jboolean ok,
        jstring exit) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_CppShell_voiceReady(JNIEnv *e, jclass c, jlong token, jboolean ok,
        jstring message) {}
/** Fills the 40 ms frame with silence and takes 40 ms doing it, so playback keeps its pace without a real track. */
JNIEXPORT void JNICALL Java_org_bellaza_preview_CppShell_voicePull(JNIEnv *e, jclass c, jlong token, jshortArray samples) {
    static const jshort silence[640];
    jsize n = samples ? (*e)->GetArrayLength(e, samples) : 0;
    for (jsize at = 0; at < n; at += 640) (*e)->SetShortArrayRegion(e, samples, at, n - at < 640 ? n - at : 640, silence);
    struct timespec wait = { 0, 40000000L }; nanosleep(&wait, NULL);
}
JNIEXPORT void JNICALL Java_org_bellaza_preview_CppShell_voiceCapture(JNIEnv *e, jclass c, jlong token, jshortArray samples) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_CppShell_run(JNIEnv *e, jclass c, jlong task) {}
/** null accepts the input and closes its dialog. */
JNIEXPORT jstring JNICALL Java_org_bellaza_preview_CppShell_inputSubmit(JNIEnv *e, jclass c, jint id, jint selected,
        jstring account, jstring value) { return NULL; }
JNIEXPORT void JNICALL Java_org_bellaza_preview_CppShell_inputDismissed(JNIEnv *e, jclass c, jint id, jstring value) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_CppShell_paneFieldChanged(JNIEnv *e, jclass c, jlong handle, jint id) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_CppShell_paneFieldSubmitted(JNIEnv *e, jclass c, jlong handle, jint id) {}
JNIEXPORT jboolean JNICALL Java_org_bellaza_preview_CppShell_passwordGo(JNIEnv *e, jclass c, jlong handle) { return JNI_TRUE; }
JNIEXPORT void JNICALL Java_org_bellaza_preview_CppShell_inputCancel(JNIEnv *e, jclass c, jint id) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_CppShell_confirmResult(JNIEnv *e, jclass c, jint id, jboolean ok) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_CppShell_clanSymbolSelected(JNIEnv *e, jclass c, jlong handle,
        jlong requestId, jstring fileName, jbyteArray png, jstring error) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_CppShell_inputChanged(JNIEnv *e, jclass c, jint id, jstring value) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_CppShell_crashInit(JNIEnv *e, jclass c, jstring appName, jint code,
        jstring gameVersion) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_CppShell_crashNote(JNIEnv *e, jclass c, jstring key) {}
/** No crash was recorded: an empty trace. */
JNIEXPORT jstring JNICALL Java_org_bellaza_preview_CppShell_crashTrace(JNIEnv *e, jclass c) { return (*e)->NewStringUTF(e, ""); }
JNIEXPORT jboolean JNICALL Java_org_bellaza_preview_CppShell_touch(JNIEnv *e, jclass c, jlong handle, jint pane,
        jint action, jint pointer, jintArray ids, jfloatArray points, jdouble time) { return JNI_TRUE; }
JNIEXPORT void JNICALL Java_org_bellaza_preview_CppShell_refresh(JNIEnv *e, jclass c, jlong window, jintArray packed) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_CppShell_event(JNIEnv *e, jclass c, jlong handle, jint type, jint data) {}
/** null means the pane list has not changed; it never has any panes. */
JNIEXPORT jintArray JNICALL Java_org_bellaza_preview_CppShell_sync(JNIEnv *e, jclass c, jlong handle) { return NULL; }
/** null draws nothing. */
JNIEXPORT jbyteArray JNICALL Java_org_bellaza_preview_CppShell_draw(JNIEnv *e, jclass c, jlong handle, jint id,
        jint width, jint height) { return NULL; }
JNIEXPORT void JNICALL Java_org_bellaza_preview_CppShell_glEvent(JNIEnv *e, jclass c, jlong handle, jint operation,
        jint code, jint a, jint b) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_CppShell_bridgeCopied(JNIEnv *e, jclass c, jlong handle, jint request,
        jint status, jint bitmap) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_CppShell_bridgeDrawn(JNIEnv *e, jclass c, jlong handle) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_CppShell_audioEvent(JNIEnv *e, jclass c, jint handle, jint op,
        jint state, jint token) {}

/* ---- IntroView and ThroneView: scenes that are never drawn ---- */

JNIEXPORT jlong JNICALL Java_org_bellaza_preview_IntroView_create(JNIEnv *e, jclass c, jobject assets, jstring root) { return next_handle(); }
JNIEXPORT void JNICALL Java_org_bellaza_preview_IntroView_render(JNIEnv *e, jclass c, jlong handle, jint width,
        jint height, jfloat seconds) {}
JNIEXPORT void JNICALL Java_org_bellaza_preview_IntroView_destroy(JNIEnv *e, jclass c, jlong handle, jboolean restoreAudio) {}

/** The last character configuration, kept so appearanceState can give it back. */
static jint *throne;
static jsize throneLength;

JNIEXPORT jlong JNICALL Java_org_bellaza_preview_ThroneView_create(JNIEnv *e, jclass c, jobject assets, jstring root) { return next_handle(); }
JNIEXPORT void JNICALL Java_org_bellaza_preview_ThroneView_destroy(JNIEnv *e, jclass c, jlong handle, jboolean contextPresent) {}
/** Keeps the values and returns null, which means the configuration is fine. */
JNIEXPORT jstring JNICALL Java_org_bellaza_preview_ThroneView_configure(JNIEnv *e, jclass c, jlong handle, jintArray values) {
    jsize n = values ? (*e)->GetArrayLength(e, values) : 0;
    jint *copy = n > 0 ? malloc(sizeof(jint) * n) : NULL;
    if (copy) (*e)->GetIntArrayRegion(e, values, 0, n, copy);
    pthread_mutex_lock(&lock); free(throne); throne = copy; throneLength = copy ? n : 0; pthread_mutex_unlock(&lock);
    return NULL;
}
JNIEXPORT void JNICALL Java_org_bellaza_preview_ThroneView_enter(JNIEnv *e, jclass c, jlong handle) {}
/** Entering takes no time. */
JNIEXPORT jboolean JNICALL Java_org_bellaza_preview_ThroneView_entryComplete(JNIEnv *e, jclass c, jlong handle) { return JNI_TRUE; }
JNIEXPORT void JNICALL Java_org_bellaza_preview_ThroneView_render(JNIEnv *e, jclass c, jlong handle, jint width, jint height) {}
JNIEXPORT jfloatArray JNICALL Java_org_bellaza_preview_ThroneView_cameraState(JNIEnv *e, jclass c, jlong handle) { return floats(e, NULL, 8); }
JNIEXPORT jfloatArray JNICALL Java_org_bellaza_preview_ThroneView_lightingState(JNIEnv *e, jclass c, jlong handle) { return floats(e, NULL, 8); }
/** The last configuration as given, or a zero 4-int header before the first one. */
JNIEXPORT jintArray JNICALL Java_org_bellaza_preview_ThroneView_appearanceState(JNIEnv *e, jclass c, jlong handle) {
    pthread_mutex_lock(&lock); jintArray a = ints(e, throne, throne ? throneLength : 4); pthread_mutex_unlock(&lock);
    return a;
}

/* ---- PatchAssets: bundled files ---- */

static void throw_io(JNIEnv *e, const char *message) {
    jclass io = (*e)->FindClass(e, "java/io/IOException"); if (io) (*e)->ThrowNew(e, io, message);
}

/** A whole file from disk, or null when there is none; returns no Java exception. */
static jbyteArray read_file(JNIEnv *e, const char *path) {
    FILE *file = fopen(path, "rb");
    if (!file) return NULL;
    size_t size = 0, room = 65536; char *data = malloc(room);
    for (size_t got; data && (got = fread(data + size, 1, room - size, file)) > 0; ) {
        size += got;
        if (size == room) { char *more = realloc(data, room *= 2); if (!more) { free(data); data = NULL; } else data = more; }
    }
    if (ferror(file)) { free(data); data = NULL; }
    fclose(file);
    jbyteArray bytes = data ? (*e)->NewByteArray(e, (jsize) size) : NULL;
    if (bytes && size > 0) (*e)->SetByteArrayRegion(e, bytes, 0, (jsize) size, (const jbyte *) data);
    free(data);
    return bytes;
}

/**
 * The named file's bytes: from root/name on disk when root is given and that file exists, else
 * from the app's assets through AssetManager.open, read fully and closed. A missing asset throws
 * IOException with the name as its message.
 */
JNIEXPORT jbyteArray JNICALL Java_org_bellaza_preview_PatchAssets_readBundled(JNIEnv *e, jclass c, jobject manager,
        jstring name, jstring root) {
    if (!name) { throw_io(e, "null"); return NULL; }
    const char *file = (*e)->GetStringUTFChars(e, name, NULL);
    if (!file) return NULL;
    const char *base = root ? (*e)->GetStringUTFChars(e, root, NULL) : NULL;
    jbyteArray result = NULL;
    if (base && base[0]) {
        char *path = malloc(strlen(base) + strlen(file) + 2);
        if (path) { sprintf(path, "%s/%s", base, file); result = read_file(e, path); free(path); }
    }
    if (base) (*e)->ReleaseStringUTFChars(e, root, base);
    if (result || (*e)->ExceptionCheck(e)) { (*e)->ReleaseStringUTFChars(e, name, file); return result; }

    jobject in = NULL;
    if (manager) {
        jmethodID open = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, manager), "open",
                "(Ljava/lang/String;)Ljava/io/InputStream;");
        if (open) in = (*e)->CallObjectMethod(e, manager, open, name);
    }
    if (!in || (*e)->ExceptionCheck(e)) {
        // A missing file makes open throw; that exception is swapped for an IOException naming the file.
        (*e)->ExceptionClear(e); throw_io(e, file); (*e)->ReleaseStringUTFChars(e, name, file); return NULL;
    }
    (*e)->ReleaseStringUTFChars(e, name, file);
    jclass stream = (*e)->GetObjectClass(e, in);
    jmethodID read = (*e)->GetMethodID(e, stream, "read", "([B)I"), close = (*e)->GetMethodID(e, stream, "close", "()V");
    jbyteArray chunk = read && close ? (*e)->NewByteArray(e, 65536) : NULL;
    jbyte *data = NULL; size_t size = 0, room = 0; int roomy = 1;
    for (jint got; chunk && (got = (*e)->CallIntMethod(e, in, read, chunk)) >= 0 && !(*e)->ExceptionCheck(e); ) {
        if (size + got > room) {
            jbyte *more = realloc(data, room = (size + got) * 2);
            if (!more) { roomy = 0; break; }
            data = more;
        }
        (*e)->GetByteArrayRegion(e, chunk, 0, got, data + size); size += got;
    }
    // A failed read keeps its own exception, which is thrown again after the stream is closed.
    jthrowable failed = (*e)->ExceptionOccurred(e);
    (*e)->ExceptionClear(e);
    if (close) (*e)->CallVoidMethod(e, in, close);
    (*e)->ExceptionClear(e);
    if (failed) (*e)->Throw(e, failed);
    else if (!chunk || !roomy) throw_io(e, "out of memory");
    else if ((result = (*e)->NewByteArray(e, (jsize) size)) && size > 0)
        (*e)->SetByteArrayRegion(e, result, 0, (jsize) size, data);
    free(data);
    return failed ? NULL : result;
}
