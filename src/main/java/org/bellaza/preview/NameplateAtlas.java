/*
 * Builds and uploads a shared texture atlas of nameplate tiles for the local player, remote
 * players and NPCs. Each update gathers the visible actors, derives a text key from everything
 * that affects their plates, and returns early when that key matches the last uploaded one.
 * Otherwise it gives each actor a persistent slot in a four-column grid, redraws only the tiles
 * whose content changed (at most RASTER_BATCH per call), trims them horizontally, and sends the
 * packed pixels and per-actor placement to NativeWorld. loadRankIcons must run first so that rank,
 * leader and target images and the live canvas exist.
 */
package org.bellaza.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

final class NameplateAtlas {
    static final int SELF_COLOR = 0xff64d2ff;
    static final int ALLY_COLOR = 0xff8080ff;
    static final int ENEMY_COLOR = 0xffff6060;
    static final int PARTY_COLOR = 0xffffff00;
    static final int CLAN_COLOR = 0xffff0000;
    static final int NPC_COLOR = 0xff80ff80;
    /**
     * Upper bound on tracked actors and on atlas slots; the occupied array below is sized by it.
     */
    private static final int CAPACITY = 8192 + 1;

    /**
     * Key of the last successful upload; the empty string forces the next update to rebuild and
     * re-upload.
     */
    private String key = "";

    /**
     * Time in seconds, from System.nanoTime, at which each actor was last present, so a plate can
     * outlive its segment for three seconds.
     */
    private final Map<Integer, Double> lastSeen = new HashMap<>();
    private final Map<Integer, Cached> cached = new HashMap<>();
    /**
     * Number of 160-pixel atlas rows in use; it only grows, and returns to 1 on reset or failed
     * upload.
     */
    private int rows = 1;

    CombatCatalog catalog;
    GameLog log;
    float fontSize = 28f;
    float mobFontSize = 28f;
    int lastUploadedPixels;

    /**
     * && binds before ||, so speech alone, or target and tag together, give 160; target or tag
     * alone give 128; otherwise 80.
     */
    static int tileHeight(boolean speech, boolean targeted, boolean mark) { return speech || targeted && mark ? 160 : targeted || mark ? 128 : 80; }
    /**
     * Priority is party, then self, then same nation, then enemy; for example playerColor(true,
     * true, true) returns PARTY_COLOR.
     */
    static int playerColor(boolean self, boolean ally, boolean party) { return party ? PARTY_COLOR : self ? SELF_COLOR : ally ? ALLY_COLOR : ENEMY_COLOR; }
    static int actorColor(WorldSession.Snapshot state, int actor) {
        // Actor -1 stands for the local player and is mapped to its socket id before the party
        // check.
        int self = actor == -1 ? state.socketId : actor;
        if (state.partyState != null && state.partyState.contains(self)) return PARTY_COLOR;
        if (actor == -1 || self == state.socketId) return SELF_COLOR;
        for (PlayerScene.Player player : state.players)
            if (player != null && player.id == actor) return playerColor(false, player.nation == state.nation, false);
        // npcMetadata holds triples of actor id, a second value and a type; type 1 marks a hostile
        // monster.
        for (int index = 0; index + 2 < state.npcMetadata.length; index += 3)
            if (state.npcMetadata[index] == actor)
                return state.npcMetadata[index + 2] == 1 ? ENEMY_COLOR : NPC_COLOR;
        return NPC_COLOR;
    }

    private LiveCanvas liveCanvas;
    final Map<Integer, Bitmap> rankIcons = new HashMap<>();
    Bitmap partyLeader;
    Bitmap partyTarget;

    /**
     * Loads rank icons 20–25 and 30–35, a 27×27 leader icon cropped from a larger sheet, and the
     * target icon, then clears the key so the next update redraws with them.
     */
    void loadRankIcons(Context context) throws IOException {
        liveCanvas = new LiveCanvas(context, "current-nameplates");
        for (int id : new int[] { 20, 30 })
            for (int level = 0; level < 6; level++) {
                int rank = id + level;
                try (InputStream input = PatchAssets.open(context, "live/ui/rank/" + rank + ".png")) {
                    Bitmap image = BitmapFactory.decodeStream(input);
                    // A missing or undecodable rank image aborts loading with an IOException.
                    if (image == null) throw new IOException("Rank simgesi okunamadı: " + rank);
                    rankIcons.put(rank, image);
                }
            }
        try (InputStream input = PatchAssets.open(context, "live/ui/social/plates.png")) {
            Bitmap atlas = BitmapFactory.decodeStream(input);
            partyLeader = Bitmap.createBitmap(atlas, 291, 249, 27, 27);
            // The full sheet is recycled once the leader icon is cropped from it.
            atlas.recycle();
        }
        try (InputStream input = PatchAssets.open(context, "live/ui/social/target-one.png")) {
            partyTarget = BitmapFactory.decodeStream(input);
        }
        key = "";
    }

    /**
     * Forgets all tiles, slots and timing, so the next update redraws every plate from slot 0.
     */
    void reset() {
        key = "";
        cached.clear();
        lastSeen.clear();
        rows = 1;
    }

    /**
     * Returns true only when a new atlas upload succeeded; segments is read in triples whose first
     * value is an actor id.
     */
    boolean update(WorldSession.Snapshot state, float[] segments) {
        lastUploadedPixels = 0;
        double now = System.nanoTime() / 1_000_000_000.0;
        TreeSet<Integer> actors = new TreeSet<>();
        // The local player is always included, and as -1 it sorts first in the TreeSet.
        actors.add(-1);
        for (int index = 0; index + 2 < segments.length && actors.size() < CAPACITY; index += 3)
            actors.add((int) segments[index]);
        for (int actor : actors) lastSeen.put(actor, now);
        // Drops actors unseen for more than three seconds; those still remembered are merged back
        // in below so their plates persist briefly after leaving the segments.
        lastSeen.entrySet().removeIf(entry -> now - entry.getValue() > 3.0);
        for (int actor : new TreeSet<>(lastSeen.keySet()))
            if (actors.size() < CAPACITY) actors.add(actor);
        // Forgets timestamps of remembered actors that did not fit under CAPACITY.
        lastSeen.keySet().retainAll(actors);

        List<Float> sizes = new ArrayList<>();
        List<String[]> fields = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        List<Integer> candidates = new ArrayList<>();
        // The key starts with the live-canvas generation and both font sizes, so a change to any
        // of them forces a redraw.
        StringBuilder builder = new StringBuilder()
                .append(liveCanvas == null ? 0 : liveCanvas.ui.generation())
                .append(':').append(fontSize).append(':').append(mobFontSize).append(';');
        Map<Integer, PlayerScene.Player> remotePlayers = new HashMap<>();
        for (PlayerScene.Player player : state.players) remotePlayers.put(player.id, player);
        Map<Integer, Integer> npcIndexes = new HashMap<>();
        // Maps each NPC id to the start index of its metadata triple.
        for (int index = 0; index + 2 < state.npcMetadata.length; index += 3) npcIndexes.put(state.npcMetadata[index], index);
        for (int actor : actors) {
            // Speech is looked up by socket id for the local player, by actor id otherwise.
            String speech = log == null ? "" : log.speech(actor == -1 ? state.socketId : actor, now);
            float pointSize = fontSize;
            String name = null, category = "self", clan = ""; int rank = 0, color = SELF_COLOR;
            if (actor == -1) {
                name = state.name; category = "self"; color = SELF_COLOR; clan = state.clan;
                rank = RankSymbols.id(state.clanRank, state.personalRank);
            } else if (remotePlayers.containsKey(actor)) {
                PlayerScene.Player player = remotePlayers.get(actor);
                name = player.name;
                category = player.nation == state.nation ? "ally" : "enemy";
                color = playerColor(false, player.nation == state.nation, false);
                clan = player.clan == null ? "" : player.clan.name;
                rank = RankSymbols.id(player.clanRank, player.personalRank);
            }
            // Only actors that are neither self nor a known remote player are looked up as NPCs,
            // and only when a catalog is set.
            if (name == null && catalog != null && npcIndexes.containsKey(actor)) {
                int index = npcIndexes.get(actor);
                name = catalog.npcName(state.npcMetadata[index + 1],
                        state.npcMetadata[index + 2]);
                category = state.npcMetadata[index + 2] == 1 ? "monster" : "npc";
                if (ManualSelect.actor(state, actor)) clan = "Manual Select";
                pointSize = mobFontSize;
                color = state.npcMetadata[index + 2] == 1 ? ENEMY_COLOR : NPC_COLOR;
            }
            // Actors with no resolvable name get no plate.
            if (name == null) continue;
            if (candidates.size() >= CAPACITY) break;
            boolean clanLeader = actor == -1 ? state.appearance != null && state.appearance.fame == 1
                    : remotePlayers.containsKey(actor) && remotePlayers.get(actor).clan != null
                    && remotePlayers.get(actor).clan.fame == 1;
            int self = actor == -1 ? state.socketId : actor;
            // Leader and target flags compare against the same self id used for speech.
            boolean leader = state.partyState.leader == self, target = state.partyState.target == self;
            // Party membership overrides the nation-based color and category.
            if (state.partyState.contains(self)) { color = PARTY_COLOR; category = "party"; }
            IdentityState.Tag tag = state.tags.get(name.toLowerCase(Locale.ROOT));
            // Tags are matched by lower-case name, and a tag text of "-" counts as no tag.
            String tagText = tag == null || tag.text.equals("-") ? "" : WireNames.display(tag.text.trim());
            int tagColor = tag == null ? 0xffffffff : tag.color;
            String visibleName = WireNames.display(name);
            String visibleClan = WireNames.display(clan == null ? "" : clan);
            // Name and clan are written with their lengths first, so a colon inside either cannot
            // make two different plates produce the same key.
            builder.append(actor).append(':').append(visibleName.length()).append(':')
                    .append(visibleName).append(':').append(visibleClan.length()).append(':')
                    .append(visibleClan).append(':')
                    .append(color).append(':').append(speech).append(':').append(rank).append(':')
                    .append(leader).append(':').append(target).append(':').append(clanLeader)
                    .append(':').append(tagText).append(':').append(tagColor).append(';');
            sizes.add(pointSize);
            candidates.add(actor);
            // Field order used below: 0 name, 1 clan, 2 speech, 3 rank, 4 leader, 5 target, 6
            // clan leader, 7 tag, 8 tag color, 9 category.
            fields.add(new String[] { visibleName, visibleClan, speech,
                    Integer.toString(rank), leader ? "1" : "0", target ? "1" : "0",
                    clanLeader ? "1" : "0", tagText, Integer.toString(tagColor), category });
            colors.add(color);
        }
        String desiredKey = builder.toString();
        // Nothing affecting the plates changed since the last upload, so nothing is redrawn or
        // sent.
        if (desiredKey.equals(key)) return false;
        // Releases the slots of actors no longer shown, so new actors can reuse them.
        cached.keySet().retainAll(new HashSet<>(candidates));
        boolean[] occupied = new boolean[CAPACITY];
        for (Cached entry : cached.values()) occupied[entry.slot] = true;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(liveCanvas == null ? Typeface.create("sans-serif",0) :
                StudioFonts.get(liveCanvas.ui.context, "Arial (OpenKO)", "normal"));
        paint.setTextAlign(Paint.Align.CENTER);
        int allocatedSlots = 0;
        int rasterized = 0;
        int uploadedPixels = 0;
        boolean incomplete = false;
        // Five ints per placed actor: id, atlas x, atlas y, width, height; the array is shortened
        // after the loop because never-drawn tiles skipped by the budget get no entry.
        int[] slots = new int[candidates.size() * 5];
        List<int[]> uploadPixels = new ArrayList<>();
        List<Integer> uploadSlots = new ArrayList<>();
        for (int index = 0; index < candidates.size(); index++) {
            int actor = candidates.get(index);
            String[] text = fields.get(index);
            // The tag flag is passed as the third argument of tileHeight.
            int height = tileHeight(!text[2].isEmpty(), text[5].equals("1"), !text[7].isEmpty());
            Cached entry = cached.get(actor);
            if (entry == null) {
                entry = new Cached();
                while (occupied[entry.slot]) entry.slot++;
                occupied[entry.slot] = true;
                cached.put(actor, entry);
            }
            // Slots fill four per row, so slot 9 lies in row 2 and needs at least 3 rows.
            rows = Math.max(rows, entry.slot / 4 + 1);
            // The signature covers every drawn field, the point size, the color and the canvas
            // generation, so any of them changing triggers a redraw of this tile.
            String signature = Arrays.toString(text) + ":" + sizes.get(index) + ":" + colors.get(index) + ":"
                    + (liveCanvas == null ? 0 : liveCanvas.ui.generation());
            if (!signature.equals(entry.signature)) {
                // Past the per-frame raster budget: keep stale tiles, skip ones never drawn.
                if (rasterized >= RASTER_BATCH) { incomplete = true; if (entry.signature == null) continue; }
                else {
                rasterized++;
                Bitmap bitmap = Bitmap.createBitmap(TILE_WIDTH, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // Nick baseline sits 10 pixels above the tile bottom.
                drawPlayerLine(canvas, paint, text[0], height - 10,
                        colors.get(index), sizes.get(index), Integer.parseInt(text[3]),
                        text[4].equals("1"), text[9]);
                if (text[6].equals("1")) drawChiefLine(canvas, paint, text[0], height - 10, sizes.get(index));
                if (text[5].equals("1") && partyTarget != null) {
                    paint.setColor(0xffffffff);
                    // The target marker is drawn in the top band, just right of the tile centre.
                    image(canvas, paint, "target", partyTarget, new RectF(235, 0, 277, 46));
                }
                if (!text[7].isEmpty())
                    label(canvas, paint, "tag", text[7], CENTER, height - (text[1].isEmpty() ? 43 : 85),
                            Integer.parseInt(text[8]), CHARACTER);
                if (!text[1].isEmpty()) {
                    boolean manual = ManualSelect.actor(state, actor);
                    label(canvas, paint, "clan", text[1], CENTER, height - 52, manual ? 0xffffd34d : CLAN_COLOR, CHARACTER, manual ? "manual" : "");
                }
                if (!text[2].isEmpty()) {
                    String remaining = text[2];
                    paint.setTextSize(20);
                    // Speech wraps at 480 pixels into at most three lines, or two when a tag takes
                    // the space; breakText is held to at least 1 so the loop always advances.
                    for (int line = 0; line < (text[7].isEmpty() ? 3 : 2) && !remaining.isEmpty(); line++) {
                        int count = Math.max(1, paint.breakText(remaining, true, 480, null));
                        String part = remaining.substring(0, count);
                        remaining = remaining.substring(count);
                        // On the third line, if text is still left over, its last character is
                        // swapped for an ellipsis; baselines are 20, 43 and 66.
                        if (line == 2 && !remaining.isEmpty())
                            part = part.substring(0, Math.max(0, part.length() - 1)) + "…";
                        label(canvas, paint, "speech", part, CENTER, 20 + line * 23, 0xffffffff, 20);
                    }
                }
                if (liveCanvas != null) {
                    int saved = canvas.save();
                    // Extras are drawn in a 160-tall coordinate space, so shorter tiles shift them
                    // up to keep them bottom-aligned.
                    canvas.translate(0, height - TILE_HEIGHT);
                    liveCanvas.extras(canvas);
                    canvas.restoreToCount(saved);
                }
                int[] pixels = new int[TILE_WIDTH * height];
                bitmap.getPixels(pixels, 0, TILE_WIDTH, 0, 0, TILE_WIDTH, height);
                bitmap.recycle();
                // Trim the tile symmetrically to the widest opaque column.
                int minimumMargin = 254;
                for (int row = 0; row < height; row++)
                    for (int column = 0; column < TILE_WIDTH; column++)
                        if (pixels[row * TILE_WIDTH + column] >>> 24 != 0)
                            minimumMargin = Math.min(minimumMargin, Math.min(column, TILE_WIDTH - 1 - column));
                minimumMargin = Math.max(0, minimumMargin - 2);
                entry.width = TILE_WIDTH - 2 * minimumMargin;
                int[] trimmed = new int[entry.width * height];
                for (int row = 0; row < height; row++)
                    System.arraycopy(pixels, row * TILE_WIDTH + minimumMargin, trimmed, row *
                            entry.width, entry.width);
                // Upload entries are pairs of actor id and start offset in the packed pixel array.
                uploadSlots.add(actor);
                uploadSlots.add(uploadedPixels);
                uploadPixels.add(trimmed);
                uploadedPixels += trimmed.length;
                // Signature and height are stored only after a successful raster, so a skipped
                // tile keeps its previous image and size.
                entry.signature = signature;
                entry.height = height;
                }
            }
            int offset = allocatedSlots * 5;
            slots[offset] = actor;
            slots[offset + 1] = entry.slot % 4 * TILE_WIDTH;
            // Tiles are bottom-aligned in their 160-pixel cell: an 80-pixel tile in row 2 starts
            // at y = 320 + 80 = 400.
            slots[offset + 2] = entry.slot / 4 * TILE_HEIGHT + TILE_HEIGHT - entry.height;
            slots[offset + 3] = entry.width;
            slots[offset + 4] = entry.height;
            allocatedSlots++;
        }
        slots = Arrays.copyOf(slots, allocatedSlots * 5);
        int[] packedPixels = new int[uploadedPixels];
        int packedOffset = 0;
        for (int[] entry : uploadPixels) {
            System.arraycopy(entry, 0, packedPixels, packedOffset, entry.length);
            packedOffset += entry.length;
        }
        int[] uploadSlotArray = new int[uploadSlots.size()];
        for (int index = 0; index < uploadSlotArray.length; index++)
            uploadSlotArray[index] = uploadSlots.get(index);
        boolean uploaded = NativeWorld.sparseNameAtlas(ATLAS_WIDTH, rows * TILE_HEIGHT,
                uploadSlotArray, packedPixels, slots);
        // A failed upload discards every cached tile and the key, so the next call redraws and
        // re-uploads all plates.
        if (!uploaded) { cached.clear(); key = ""; rows = 1; return false; }
        lastUploadedPixels = uploadedPixels;
        // When the raster budget left tiles stale, the key stays empty so the next update
        // continues even without any state change.
        key = incomplete ? "" : desiredKey;
        return true;
    }

    void drawPlayerLine(Canvas canvas, Paint paint, String nick, float y, int color, float pointSize, int rank, boolean leader) { drawPlayerLine(canvas, paint, nick, y, color, pointSize, rank, leader, ""); }

    /**
     * Draws the nick and optional leader icon scaled around (CENTER, y) by pointSize / 28, so
     * layout numbers below are in 28-point units.
     */
    void drawPlayerLine(Canvas canvas, Paint paint, String nick, float y, int color, float pointSize, int rank, boolean leader, String category) {
        int saved = canvas.save();
        float scale = pointSize / 28f;
        canvas.scale(scale, scale, CENTER, y);
        drawNick(canvas, paint, nick, y, color, LABEL, rank, category);
        if (leader && partyLeader != null) {
            paint.setTextSize(LABEL);
            // The leader icon sits 34 pixels left of the nick, which is measured up to 420 pixels,
            // plus 36 more when a rank icon is drawn there.
            float iconX = CENTER - Math.min(420, paint.measureText(nick)) / 2 - 34 - (rankIcons.containsKey(rank) ? 36 : 0);
            paint.setColor(0xffffffff);
            image(canvas, paint, "leader", partyLeader, new RectF(iconX, y - 26, iconX + 26, y));
        }
        canvas.restoreToCount(saved);
    }

    /**
     * Draws a 2-pixel green underline just below the nick baseline, at most 480 pixels wide,
     * scaled like the nick line.
     */
    void drawChiefLine(Canvas canvas, Paint paint, String nick, float y, float pointSize) {
        int saved = canvas.save();
        float scale = pointSize / 28f;
        canvas.scale(scale, scale, CENTER, y);
        paint.setTextSize(LABEL);
        float width = Math.min(480, paint.measureText(nick)) / 2;
        RectF line = new RectF(CENTER - width, y + 3, CENTER + width, y + 5);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff45ed65);
        if (liveCanvas == null) canvas.drawRect(line, paint);
        else liveCanvas.legacy(canvas, "clan-chief-line", line, target -> target.drawRect(line, paint));
        canvas.restoreToCount(saved);
    }

    void drawNick(Canvas canvas, Paint paint, String nick, float y, int color, float pointSize, int rank) { drawNick(canvas, paint, nick, y, color, pointSize, rank, ""); }

    /**
     * Without a rank icon the nick is a plain label; otherwise the text is shrunk to leave room
     * for an icon-sized gap on each side.
     */
    void drawNick(Canvas canvas, Paint paint, String nick, float y, int color, float pointSize, int rank, String category) {
        Bitmap icon = rankIcons.get(rank);
        if (icon == null) { label(canvas, paint, "nickname", nick, CENTER, y, color, pointSize, category); return; }
        float gap = 4f * pointSize / 28f;
        // At 28 points the gap is 4, so the text limit is 512 − 20 − 64 = 428; a 500-pixel nick
        // shrinks to 28 × 428 / 500 ≈ 24 points.
        float maximumTextWidth = TILE_WIDTH - 20 - 2 * (pointSize + gap);
        paint.setTextSize(pointSize);
        float textWidth = paint.measureText(nick), scaledSize = pointSize;
        if (textWidth > maximumTextWidth) { scaledSize = pointSize * (maximumTextWidth / textWidth); paint.setTextSize(scaledSize); textWidth = paint.measureText(nick); }
        float left = CENTER - textWidth / 2 - gap - pointSize;
        // Ascent is negative, so this centres the square icon on the text's vertical extent.
        float iconY = y + (paint.ascent() + paint.descent() - pointSize) / 2;
        label(canvas, paint, "nickname", nick, CENTER, y, color, scaledSize, category);
        paint.setColor(0xffffffff);
        // Filtering is turned off so the small icon is scaled without smoothing.
        paint.setFilterBitmap(false);
        image(canvas, paint, "rank", icon, new RectF(left, iconY, left + pointSize, iconY + pointSize));
    }

    /**
     * Routes bitmap drawing through the live canvas when one exists, else draws directly.
     */
    private void image(Canvas canvas, Paint paint, String scope, Bitmap bitmap, RectF destination) {
        if (liveCanvas == null) canvas.drawBitmap(bitmap, null, destination, paint);
        else liveCanvas.legacy(canvas, scope, destination, target -> target.drawBitmap(bitmap, null, destination, paint));
    }

    private void label(Canvas canvas, Paint paint, String scope, String text, float cx, float baseline,
                       int color, float pointSize) {
        label(canvas, paint, scope, text, cx, baseline, color, pointSize, "");
    }

    /**
     * With a live canvas, text is drawn through it with bounds spanning the full tile width from
     * just above the text height down to the baseline.
     */
    private void label(Canvas canvas, Paint paint, String scope, String text, float cx, float baseline,
                       int color, float pointSize, String identity) {
        if (liveCanvas == null) {
            draw(canvas, paint, text, cx, baseline, color, pointSize);
            return;
        }
        RectF bounds = new RectF(cx - TILE_WIDTH / 2f, baseline - pointSize - 4,
                cx + TILE_WIDTH / 2f, baseline);
        liveCanvas.draw(canvas, scope, bounds, text, identity, color, target -> draw(target, paint, text, cx, baseline, color, pointSize));
    }

    /**
     * Shrinks text wider than 492 pixels to fit (600 pixels at 28 points becomes about 23 points),
     * then draws a 4-pixel dark outline under the colored fill.
     */
    private void draw(Canvas canvas, Paint paint, String text, float cx, float baseline, int color, float pointSize) {
        paint.setTextSize(pointSize);
        float width = paint.measureText(text);
        if (width > TILE_WIDTH - 20) paint.setTextSize(pointSize * (TILE_WIDTH - 20) / width);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(0xee0a0e15);
        canvas.drawText(text, cx, baseline, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawText(text, cx, baseline, paint);
    }

    /**
     * Per-actor atlas state: grid slot, trimmed width, tile height, and the signature of the last
     * raster, which stays null until first drawn.
     */
    private final static class Cached {
        int slot;
        int width;
        int height;
        String signature;
    }

    private static final int TILE_WIDTH = 512;
    private static final int TILE_HEIGHT = 160;
    /**
     * Four tile widths, giving the four-column grid used for slot positions.
     */
    private static final int ATLAS_WIDTH = 2048;
    /**
     * Maximum number of tiles rasterized per update.
     */
    private static final int RASTER_BATCH = 32;
    /**
     * Horizontal centre of an untrimmed tile, used as the anchor for all centred text.
     */
    private static final float CENTER = 256;
    private static final float CHARACTER = 25;
    private static final float LABEL = 28;
}
