/*
 * Builds the shared CombatCatalog once and drives native game-data preparation in twelve steps. It
 * reports progress and runs a caller-supplied check between steps, so the caller can abort by
 * throwing IOException. Catalog creation and prepare hold the same lock, so only one preparation
 * runs at a time and the catalog is built at most once between trims.
 */
package org.bellaza.preview;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

/** Shared combat catalog and native game data preparation. */
final class GameDataPreload {
    private static volatile CombatCatalog catalog;
    private static final Object lock = new Object();

    interface Check { void run() throws IOException; }
    interface Progress { void update(int current, int total, String label); }

    static CombatCatalog catalog(Context context) throws IOException {
        // Double-checked locking: the volatile read skips the lock once the catalog exists.
        CombatCatalog current = catalog;
        if (current != null) return current;
        synchronized (lock) {
            if (catalog == null) {
                Context application = context.getApplicationContext();
                catalog = new CombatCatalog(path -> PatchAssets.open(application, path));
            }
            return catalog;
        }
    }

    static void prepare(Context context, Progress progress, Check check) throws IOException {
        synchronized (lock) {
            check.run();
            Context application = context.getApplicationContext();
            String root = PatchAssets.nativeRoot(application);
            CombatCatalog catalog = GameDataPreload.catalog;
            // When the catalog exists and the first native state value is 1, preparation is
            // skipped and progress jumps straight to 12 of 12.
            if (catalog != null && NativeWorld.gameDataState()[0] == 1) {
                progress.update(12, 12, "Ready");
                return;
            }
            progress.update(0, 12, "Skills and items");
            catalog(application);
            check.run();
            progress.update(1, 12, "Effects");

            SharedPreferences preferences = application.getSharedPreferences("game-data", Context.MODE_PRIVATE);
            int zone = preferences.getInt("last-zone", 21);
            // A missing or unsupported remembered zone falls back to zone 21.
            if (!ZoneCatalog.supported(zone)) zone = 21;
            // Part 0 runs outside the try, so an IOException here propagates without
            // cancelGameData; failures in parts 1 to 11 cancel the native work before rethrowing.
            NativeWorld.prepareGameData(application.getAssets(), root, zone, 0);
            for (int part = 1; part <= 11; part++) {
                try {
                    check.run();
                    NativeWorld.prepareGameData(application.getAssets(), root, zone, part);
                    check.run();
                    // Progress is part+1 of 12: parts 1 to 7 report characters and animations, 8
                    // and 9 map data, 10 environment and 11 Ready.
                    progress.update(part + 1, 12,
                            part < 8 ? "Characters and animations"
                            : part < 10 ? "Map data"
                            : part < 11 ? "Environment"
                            : "Ready");
                } catch (IOException exception) {
                    NativeWorld.cancelGameData(false);
                    throw exception;
                }
            }
        }
    }

    static void rememberZone(Context context, int zone) {
        if (ZoneCatalog.supported(zone)) {
            context.getSharedPreferences("game-data", Context.MODE_PRIVATE)
                    .edit().putInt("last-zone", zone).apply();
        }
    }

    static void cancel() {
        // Leaves the parsed catalog in place.
        NativeWorld.cancelGameData(false);
    }

    static void trim() {
        catalog = null;
        // Unlike cancel, this drops the catalog so the next catalog call rebuilds it, and it
        // passes true to the native cancel.
        NativeWorld.cancelGameData(true);
    }
}
