/*
 * Declares the static native entry points of the preview library, which the static initializer
 * loads when the class is first used. Values cross only as primitives, strings, primitive arrays
 * and an asset manager, and results come back as scalars, strings or flat arrays that callers
 * decode by position. Some calls share arguments, such as the handle from hudBegin, and many
 * setters sit beside read-back calls like graphics and graphicsState.
 */
package org.bellaza.preview;

import android.content.res.AssetManager;

import java.io.IOException;

/** Thin JNI boundary over the native preview library. */
final class NativeWorld {
    static {
        // Runs once during class initialization, before any native method can be invoked; if
        // loading fails, the UnsatisfiedLinkError aborts initialization and later uses of the
        // class fail with NoClassDefFoundError.
        System.loadLibrary("openko_preview");
    }

    static native void patchRoot(String path);
    static native void viewDistance(int region, float multiplier);
    static native int viewDistanceState();
    static native void nameDistances(int partyPixels, int namePixels);
    /**
     * The int arrays carry no shape of their own; width and height are the only dimensions passed
     * with them.
     */
    static native void nameAtlas(int width, int height, int[] pixels, int[] cells);
    /**
     * Unlike nameAtlas this returns a boolean and takes cells before pixels, plus a layouts array;
     * both are int arrays, so swapping the two orders still compiles but passes the wrong data.
     */
    static native boolean sparseNameAtlas(int width, int height, int[] cells, int[] pixels, int[] layouts);
    /**
     * The kind argument is the same key removeWorldCard takes, and the three colour arguments are
     * plain RGB ints.
     */
    static native void worldCard(int kind, int target, float[] bounds, int backgroundRgb, int titleRgb,
        int bodyRgb, int[] ghosts, float[] reactions);
    static native void removeWorldCard(int kind);
    static native int[] takeWorldCard(boolean primary);
    static native float[] worldCardBounds();
    /**
     * The only declaration with a checked exception, so every caller must catch or rethrow
     * IOException; screen size travels with the asset path.
     */
    static native void prepareGameData(AssetManager assets, String path,
        int screenWidth, int screenHeight) throws IOException;
    /**
     * Mixes int pixel and cell arrays with double-valued slots and a double default visibility,
     * unlike the all-int nameAtlas.
     */
    static native void floatingAtlas(int width, int height, int[] pixels, int[] cells, double[] slots,
        double defaultVisibility);
    static native void visibilityDistances(int characters, int held, int animals);
    static native int[] visibilityState();
    static native void ownPosture(int state);
    static native void ownVisibility(int transparency);
    static native float[] floatingState();
    static native void zone(int visualId, float x, float y, float z, int angle);
    static native void entities(float[] values, int count);
    /**
     * Parallel float values and long ids with an explicit count, passed separately from the
     * arrays' lengths.
     */
    static native void players(float[] values, long[] ids, int count);
    /**
     * Same shape as players with an added per-entry kinds array.
     */
    static native void playersPositioned(float[] values, long[] ids, int count, int[] kinds);
    /**
     * Returns flat triples read by Nameplates: an id stored as a float, or -1 for the local
     * player, then x and y as fractions of the view.
     */
    static native float[] labels();
    static native void animate(int animation, int[] variants);
    static native void animateWithSound(int animation, int[] variants, int sound);
    static native float[] position();
    /**
     * One call carries the whole local-actor state as scalars, in this fixed argument order.
     */
    static native void update(float x, float y, float heightOffset, int character, int weapon, int animation,
                              int buff, int state, int skill, int skillStage);
    static native void crowdBudget(int maxActors, int acceptPerSecond, int rejectPerSecond);
    static native void crowdQuality(int radius, int farReplicaBudget, int lodBias, int terrainProbes,
                                    int maxSteps, boolean collision);
    static native void crowdRenderer(boolean enabled, boolean meshOwnership);
    static native int[] crowdState();
    static native void movieMode(boolean enabled);
    /**
     * Counters such as this and backgroundSteps return 64-bit longs rather than ints.
     */
    static native long frameCount();
    static native float[] geometry(int id);
    static native float[] motionState();
    static native float[] playerDeathState();
    static native float[] playerTouchBounds();
    static native void worldFxLayout(float[] values);
    static native void worldUiLayout(float[] values);
    static native void equipment(long[] packed);
    static native void npcConfirmSkin(int[] rows, float[] colors);
    static native void npcConfirm(int row, int[] outcomes);
    static native float[] npcConfirmBounds();
    static native int takeNpcConfirm();
    static native void lighting(int mode, int quality);
    static native void visualOptions(int flags);
    static native float[] visualState();
    static native float[] autoRunState();
    static native void commerceHold(boolean active);
    static native void stopAutoRun();
    static native void cameraAdjust(int part, float direction);
    static native float[] cameraSettings();
    /**
     * Takes a view matrix as a float array and returns a float array.
     */
    static native float[] genieNavigation(float[] viewMatrix);
    static native void genieMove(float x, float y, int movementMode, float range);
    static native void genieActors(int[] entries);
    static native void genieRange(float start, float extent, float step);
    static native void merchantActors(int[] actors);
    static native void npcObjects(int[] objects);
    static native void npcPrototypes(int[] entries);
    static native float[] npcTouchBounds();
    static native boolean merchantMoveIntent();
    static native void areaTarget(int requested, int effective, float x, float y, float z, float scale, float angle);
    static native float[] areaChoice();
    static native void areaStyle(float[] gradient, int[] visual, int[] warning);
    /**
     * The long handle from hudBegin is the first argument here and the only argument of hudEnd.
     */
    static native void hud(long handle, int attStr, int key, int[] values);
    static native long hudBegin();
    static native void hudEnd(long handle);
    static native void colorGrading(int crush, int shadows, int chroma, int warmth);
    static native void uiCommand(int kind);
    static native void skillAction(int slot, int[] bindings, int variant);
    static native void overlayTouch(int element, int finger, int[] details, float[] geometry, double radius);
    static native void projectile(int source, int entry, int hand, int effect, int visual,
                                  float width, int bone, float arc, float speed, float height);
    /**
     * Repeats projectile's arguments with a target inserted after visual, so every later argument
     * shifts one position.
     */
    static native void trackedProjectile(int source, int entry, int hand, int effect, int visual, int target,
                                         float width, int bone, float arc, float speed, float height);
    static native void meleeAttack(int weaponHand, int[] values, int variant);
    static native void basicAttack(int weaponHand, int[] values, int variant);
    static native void finishArcherCasting();
    static native void casting(float seconds, boolean useDisplayRadius);
    static native void finishCasting(boolean success);
    static native void chase(int projectile, float speed, int trail, float arc);
    static native void actorEffect(int entry, int aniEffect);
    static native void actorEffectAt(int entry, int aniEffect, int visualVariant);
    static native void graphics(int quality, int scalePercent);
    static native int[] graphicsState();
    static native void backgroundSimulation(boolean enabled);
    static native long backgroundSteps();
    static native void battleStance(int intent, int state);
    static native float[] battleState();
    static native void actorAppearance(int entry, int weaponVisual, int encryptedShape, int capeSlot);
    static native void aim(float screenX, float screenY);
    /**
     * Returns doubles, as do lootLabels and lootBoxes, unlike most read-back calls, which use
     * floats or ints.
     */
    static native double[] cameraTrace(boolean enabled);
    static native double[] lootLabels();
    static native void lootBoxes(double[] boxes);
    static native void warmSkillEffects(int[] entries);
    static native boolean sessionReady();
    static native void suspendSession();
    /**
     * Takes the character id, heading, x, y and zone in one call.
     */
    static native void reconnect(int characterId, float heading, float x, float y, int zone);
    static native void disconnect();
    static native void cancelGameData(boolean waitForLoader);
    static native float[] actionSounds();
    static native void barBindings(int bar, int[] bindings);
    static native float[] barDragState();
    static native int[] barDrop();
    static native void bdwCarrier(int carrier);
    static native void campScene(int visualId, float x, float y, float z, int angle);
    static native void cancelAttackPose();
    static native void cape(int entry, int cape, int primary, int secondary);
    static native void capeMotion(int mode);
    /**
     * Takes a caller-owned pixel array with its width and height and returns an int, as
     * inventoryPreview does.
     */
    static native int capePreview(int width, int height, int cape, int[] pixels, int primary, int secondary);
    static native void castArtwork(int[] pixels);
    static native float[] combatInput();
    static native void configure(int width, int height, int character, int zone, String name,
                                 float x, float y, float z);
    static native void controlArtwork(int width, int height, int[] pixels);
    static native void controls(float[] values);
    static native void effect(int effect, float x, float y, float z);
    static native void effectWithSound(int effect, int sound, int variant, float x, float y, float z, boolean loop);
    static native void environment(boolean weather, boolean fog, boolean water, boolean shadows, int quality,
                                   boolean foliage, int distance);
    /**
     * The only call here that returns a String.
     */
    static native String failure();
    static native void followingEffect(int entry, int effect, int sound, float x, float y, float z, boolean loop);
    static native int[] gameDataState();
    static native void gmTravel(boolean enabled);
    static native int inventoryPreview(int width, int height, int item, int[] pixels);
    static native int loadingStage();
    static native void maxAreaSkillRange(boolean enabled);
    static native float[] movement();
    static native void movementAcknowledgement(float x, float y, int heading);
    static native void options();
    static native void performance(int level, boolean enabled);
    static native int[] performanceState();
    static native int pressedControl();
    /**
     * Takes three coordinates and returns a float array.
     */
    static native float[] project(float x, float y, float z);
    static native float[] projectileProbe(float[] values);
    static native int[] projectileResults();
    static native int[] renderedTargets();
    static native void runAim(float screenX, float screenY);
    static native boolean skillAnimationActive();
    static native boolean skillEffectsReady();
    static native int[] takeLootCard();
    static native void targetArtwork(int width, int height, int target, int[] pixels);
    static native void targetMarker(int target);
    /**
     * Returns a plain int with no arguments, like loadingStage and pressedControl.
     */
    static native int weaponEffectPasses();
}
