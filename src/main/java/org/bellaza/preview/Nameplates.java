/*
 * Renders a non-interactive overlay that, every animation frame, reads a session snapshot and a
 * flat array of projected positions, resolves each entry to a name, clan label and colour, and
 * draws outlined text there. With a catalog set, NPCs and monsters are named too, and an NPC the
 * server wants selected by hand (ManualSelect) carries "Manual Select" where a player's clan shows.
 */
package org.bellaza.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import java.util.function.Supplier;

/** Draws player names and clan labels at the projected player positions, and NPC names with a catalog. */
final class Nameplates extends View {
    private final Supplier<WorldSession.Snapshot> state;
    private final Supplier<float[]> positions;
    /**
     * Shared by all drawing; text() overwrites size, style and colour on each call, so no setting
     * carries over between strings.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Names the NPCs and monsters; null names only players. */
    CombatCatalog catalog;

    Nameplates(Context context, Supplier<WorldSession.Snapshot> state, Supplier<float[]> positions) {
        super(context);
        this.state = state;
        this.positions = positions;
        setClickable(false);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    Nameplates(Context context, Supplier<WorldSession.Snapshot> state) {
        // Defaults the position source to the native label projection.
        this(context, state, NativeWorld::labels);
    }

    /** Each projected triple is (player id or -1 for the local player, viewport x, viewport y). */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        WorldSession.Snapshot snapshot = state.get();
        if (snapshot != null) {
            float[] projection = positions.get();
            // Text size follows view width, clamped to 13..22: width 1200 gives 16, width 600
            // gives 13, width 2400 gives 22.
            float size = Math.max(13f, Math.min(22f, getWidth() / 75f));
            paint.setTextSize(size);
            // Steps by whole triples, so a trailing partial triple or an empty array draws
            // nothing.
            for (int at = 0; at + 2 < projection.length; at += 3) {
                int actorId = (int) projection[at];
                String name;
                String guild;
                int color = 0xFFFFD981;
                if (actorId != -1) {
                    name = null;
                    guild = "";
                    // Linear search; with duplicate ids the first match wins, and no match leaves
                    // name null so the entry is skipped.
                    for (PlayerScene.Player p : snapshot.players) {
                        if (p.id == actorId) {
                            name = p.name;
                            guild = p.clan == null ? "" : p.clan.name;
                            // Same nation as the snapshot's own gets blue, any other red; the
                            // local player keeps the default gold.
                            color = (p.nation == snapshot.nation) ? 0xFFA7DBFF : 0xFFFF8888;
                            break;
                        }
                    }
                    for (int i = 0; name == null && catalog != null && i + 2 < snapshot.npcMetadata.length; i += 3)
                        if (snapshot.npcMetadata[i] == actorId) {
                            name = catalog.npcName(snapshot.npcMetadata[i + 1], snapshot.npcMetadata[i + 2]);
                            guild = ManualSelect.actor(snapshot, actorId) ? "Manual Select" : "";
                            color = snapshot.npcMetadata[i + 2] == 1 ? 0xFFFF8888 : 0xFF9CFF9C;
                        }
                } else {
                    name = snapshot.name;
                    guild = snapshot.clan;
                }
                if (name == null) {
                    continue;
                }
                name = WireNames.display(name);
                guild = WireNames.display(guild);
                float x = projection[at + 1] * getWidth();
                float y = projection[at + 2] * getHeight();
                paint.setTextSize(size);
                // Keeps the name 4px inside both edges: in a 1000px view a 100px-wide name centres
                // between 54 and 946.
                x = Math.max(paint.measureText(name) / 2f + 4f,
                        Math.min(getWidth() - paint.measureText(name) / 2f - 4f, x));
                text(canvas, name, x, y, color, size);
                if (!guild.isEmpty()) {
                    text(canvas, guild, x, y - size * 1.2f, 0xFF92E2B0, size * 0.9f);
                }
            }
        }
        // Requested even without a snapshot, so the overlay keeps redrawing and picks up the next
        // state.
        postInvalidateOnAnimation();
    }

    /**
     * Draws a 3px dark stroke first and the coloured fill over it, giving an outline; the reverse
     * order would cover the fill.
     */
    void text(Canvas canvas, String value, float x, float y, int color, float size) {
        paint.setTextSize(size);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        paint.setColor(0xEE101017);
        canvas.drawText(value, x, y, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawText(value, x, y, paint);
    }
}
