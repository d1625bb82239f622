/*
 * Runs a view, hosted in its own borderless Dialog, that shows NPC service screens: bank, VIP and
 * clan bank, shop, repair, item upgrade and the NPC dialogue menu. update() takes each world
 * snapshot, picks the nearest service NPC in reach, reacts to revision counters in the shared bank
 * and NPC state, and opens or closes the dialog. onDraw and onTouchEvent draw and hit-test in a
 * fixed 712×608 logical space, with the screen chosen by the int mode. User actions become NpcWork
 * lambdas passed to the execute consumer. Each lambda rechecks dialogGeneration and revision
 * numbers, so work queued against a closed dialog or a changed inventory fails instead of acting.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** NPC shop, warehouse and service menu panel. */
final class NpcPanel extends View {
    /**
     * Logical panel size that every drawing and touch coordinate is scaled to. LEFT is the
     * horizontal offset at which the shop, bank and upgrade layouts are drawn inside the panel.
     */
    static final float WIDTH = 712f, HEIGHT = 608f, LEFT = 344f;

    /**
     * Callback that receives the amount confirmed in the quantity overlay. guarded() wraps it so a
     * stale dialog cannot fire it.
     */
    interface Amount { void send(int amount); }

    final Activity activity; final SessionUiState state; final BankState bank; final NpcServiceState npc;
    final CombatHud hud; final GameMenus menus; final Consumer<WorldSession.NpcWork> execute;
    final NpcUiSource art; final NpcCatalog catalog; LiveCanvas live;
    final NpcAmount quantity;
    final ColorPalette palette; final NpcModernPanel modern;
    final IdentityPanel identity;
    final ConfirmCanvas confirmCanvas;
    final Button confirm;
    final int markerWidth, markerHeight;
    final PopupWindow marker;
    Dialog window; AlertDialog input;
    final Map<String, LiveCanvas> canvases = new HashMap<>();
    /**
     * mode selects the screen: 0/3/5 are service menus, 1 bank, 2 shop, 4 dialogue, 6 repair, 7
     * upgrade, 12 quantity or notice overlay only, 13 identity. The seen* fields hold the last
     * revision handled from bank, request, NPC and anvil state. actor, proto and role describe the
     * nearest service NPC found by update().
     */
    int mode, page, seenBank, seenRequest, seenNpc, seenAnvil, actor, proto, role;
    /**
     * Incremented on every close or dismiss. Amount callbacks and queued work capture it and
     * refuse to act when it has changed, so input from an older dialog is dropped.
     */
    volatile int dialogGeneration;
    boolean wantNpc, requestOpen, remoteVip, remoteClan;
    /**
     * Cell indices follow one numbering: bank or shop rows from 0, inventory 1000+, repair 2000+,
     * upgrade slots 3000+, rewards 6000+. selected and selectedId feed double-tap detection.
     * dragInventory and dragBank snapshot revisions at drag start.
     */
    int selected = -1, dragged = -1, dragInventory, dragBank, tipScroll; long dragId, selectedId; String tipAction = "";
    NpcCatalog.Product product;
    final Map<String, String> dynamicActions = new HashMap<>();
    final RectF actionRect = new RectF(), closeRect = new RectF(), panelClose = new RectF();
    /**
     * Rebuilt on every draw. LinkedHashMap keeps insertion order, so cellAt and the button loop in
     * onTouchEvent return the first registered area that contains the point.
     */
    final Map<Integer, RectF> cells = new LinkedHashMap<>(); final Map<String, RectF> buttons = new LinkedHashMap<>();
    final RectF tipBounds = new RectF(); final int[] screenLocation = new int[2]; InventoryTooltip tooltip;
    /**
     * upgradeKind is 2 for item upgrade, 3 for accessory and 7 for reverse, as set by press().
     */
    final AnvilSelection upgradeSlots = new AnvilSelection(); int upgradeKind = 2;
    /**
     * downX and downY hold the press origin in logical coordinates. moved becomes true once the finger
     * travels more than 8 units. selectedAt and selectedRevision time-stamp the last tap for
     * double-tap detection.
     */
    float downX, downY; long selectedAt; int selectedRevision; boolean pressed, moved;

    NpcPanel(Activity activity, SessionUiState state, CombatHud hud, GameMenus menus,
             Consumer<WorldSession.NpcWork> execute) {
        super(activity); this.activity = activity; this.state = state; bank = state.bank; npc = state.npc;
        this.hud = hud; this.menus = menus; this.execute = execute; art = new NpcUiSource(activity);
        // Builds the default menu canvas up front so live is never null before the first onDraw
        // replaces it.
        catalog = new NpcCatalog(art); live = canvas("current-npc-menu-1"); quantity = new NpcAmount(hud, art);
        palette = new ColorPalette(this); modern = new NpcModernPanel(this);
        identity = new IdentityPanel(this);
        confirmCanvas = new ConfirmCanvas(activity, "current-npc-confirm");
        confirm = new Button(activity) {
            @Override protected void onDraw(Canvas canvas) { confirmCanvas.draw(canvas, getWidth(), getHeight(),
                    isPressed()); }
            // Confirm button touch handling: a down outside the canvas hit shape is refused, so
            // the button never enters the pressed state. An up outside it is replayed as
            // ACTION_CANCEL, so a press that slid off the shape clears without a click.
            @Override public boolean onTouchEvent(MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN &&
                        !confirmCanvas.hit(this, event)) return false;
                if (event.getActionMasked() == MotionEvent.ACTION_UP &&
                        !confirmCanvas.hit(this, event)) {
                    // A copy of the event is obtained and recycled here, so the caller's original
                    // event is left unchanged.
                    MotionEvent cancel = MotionEvent.obtain(event); cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel); cancel.recycle(); return true;
                }
                return super.onTouchEvent(event);
            }
        };
        confirmCanvas.live.watch(confirm); confirm.setText(""); confirm.setBackgroundColor(0);
        confirm.setContentDescription("NPC Confirm");
        // Scales from a 1024-unit reference width to screen pixels. On a 2048 px wide screen the
        // marker becomes 200×64 px.
        float scale = activity.getResources().getDisplayMetrics().widthPixels / 1024f;
        markerWidth = Math.round(100f * scale); markerHeight = Math.round(32f * scale);
        marker = new PopupWindow(confirm, markerWidth, markerHeight, false);
        // Tapping the confirm button opens whatever NPC update() last chose as actor.
        marker.setTouchable(true); confirm.setOnClickListener(view -> openActor());
        // Clears any NPC confirm target held on the native side at start-up.
        confirmCanvas.upload(); NativeWorld.npcConfirm(0, null);
    }

    void command(WorldSession.NpcWork work) { execute.accept(work); }
    boolean active() { return window != null; }

    /**
     * Called with each new snapshot. It closes the dialog when the player leaves the NPC, dies,
     * changes zone or opens the inventory. It then handles bank, request and NPC screen revisions,
     * rescans for the nearest service NPC and refreshes anvil state. Work runs under the same
     * state lock as onDraw and onTouchEvent.
     */
    void update(WorldSession.Snapshot snapshot, boolean inventoryOpen) {
        confirmCanvas.upload();
        if (menus.page != null && menus.page.inventoryPanel != null
                && menus.page.inventoryPanel.repair != null)
            menus.page.inventoryPanel.repair.update(snapshot);
        synchronized (state) {
            // distance() returns a squared distance, so the 16 limit means 4 world units. Remote
            // VIP and clan bank sessions have no NPC, so the range check is skipped for them.
            if (window != null && (inventoryOpen || snapshot.hp <= 0 || npc.zone != snapshot.zone ||
                    (!remoteVip && !remoteClan && distance(snapshot, npc.npc) > 16f))) close();
            if (seenBank != bank.revision) {
                seenBank = bank.revision;
                // The following else branches bind to this inner if, so the whole chain runs only
                // while requestOpen is set. An inactive or expired key on the VIP bank (kind 139)
                // shows an error. A loaded bank switches to mode 1. A password demand opens the
                // password prompt with operation 11. A final notice with nothing awaited shows
                // that notice.
                if (requestOpen) if (bank.loaded && bank.kind == BankState.VIP &&
                        (!bank.keyActive || bank.expires <= System.currentTimeMillis() / 1000)) vipError(
                        "VIP banka anahtarın aktif değil. Anahtarı banka NPC’sinde etkinleştir.");
                else if (bank.loaded) { mode = 1; requestOpen = false; page = 0; tooltip = null; show(); }
                else if (bank.passwordRequired && input == null) password(11);
                else if (bank.awaiting == 0 && !bank.notice.isEmpty()) {
                    // For a non-VIP bank the notice is shown as a centred overlay in mode 12.
                    // Dismissing that overlay closes the whole panel.
                    if (bank.kind != BankState.VIP) { requestOpen = false; bank.loaded = false; mode = 12; show();
                        quantity.notice(bank.notice, client -> close());
                        if (window != null) window.getWindow().setGravity(Gravity.CENTER);
                        invalidate(); }
                    else vipError(bank.notice);
                }
            }
            if (seenRequest != bank.requestRevision) {
                // A new bank request revision clears npc.pending. It reopens the service menu only
                // when the player asked for an NPC and is still alive and within reach.
                seenRequest = bank.requestRevision; npc.pending = 0;
                if (wantNpc && npc.npc != 0 && !inventoryOpen && snapshot.hp > 0 &&
                        distance(snapshot, npc.npc) <= 16f) { mode = 0; show(); }
            }
            if (seenNpc != npc.screenRevision) {
                seenNpc = npc.screenRevision;
                if (wantNpc && npc.mode != 0 && npc.npc != 0 && snapshot.hp > 0) {
                    // Folds NPC screen modes into panel modes: 8 and above pass through, 2, 3 and
                    // 5 map to themselves, and anything else becomes dialogue mode 4. For example,
                    // npc.mode 1 opens mode 4.
                    mode = npc.mode >= 8 ? npc.mode : npc.mode == 2 ? 2 : npc.mode == 3 ? 3 :
                            npc.mode == 5 ? 5 : 4; page = 0; tooltip = null; show(); }
            }
            modern.update(snapshot, WorldCombat.time());
            int touched = NativeWorld.takeNpcConfirm();
            // The native layer reports a tapped confirm target. It opens only if it is the same
            // actor picked on the previous pass and no dialog or inventory is in the way.
            if (touched > 0 && !inventoryOpen && window == null && touched == actor && !state.busy()) openActor();
            boolean candidate = !inventoryOpen && window == null && snapshot.hp > 0 && !state.busy();
            // Rescans for the nearest service NPC every update. best starts at the squared reach
            // of 16, so only NPCs within 4 units qualify. snapshot.npcs is laid out 8 floats per
            // NPC, with the id at +0 and x and y at +2 and +3.
            actor = 0; float[] position = NativeWorld.position(); float best = 16f;
            if (candidate) for (int i = 0; i + 7 < snapshot.npcs.length; i += 8) {
                int value = (int) snapshot.npcs[i], candidateProto = prototype(snapshot, value);
                // Only prototypes the catalog lists as services, and NPCs whose combat kind is 2,
                // are candidates.
                if (!catalog.service(candidateProto) ||
                        hud.combat.npcKind(value) != 2) continue;
                float d = (snapshot.npcs[i + 2] - position[0]) * (snapshot.npcs[i + 2] - position[0]) +
                        (snapshot.npcs[i + 3] - position[1]) * (snapshot.npcs[i + 3] - position[1]);
                    if (d < best) {
                        float[] geometry = NativeWorld.geometry(value);
                        // A closer NPC without native geometry of at least 5 values is skipped,
                        // and the search keeps the previous best.
                        if (geometry == null || geometry.length < 5) continue;
                    best = d; actor = value; proto = candidateProto; role = catalog.role(candidateProto);
                }
            }
            // Hands the chosen actor, or 0 when none qualified, to the native confirm marker on
            // every pass.
            marker.dismiss(); NativeWorld.npcConfirm(actor, null);
            // Checked every update, so a VIP bank session already open is replaced by an error as
            // soon as its expiry time passes.
            if (mode == 1 && bank.kind == BankState.VIP && bank.loaded && bank.expires <= System.currentTimeMillis() / 1000)
                vipError("VIP banka anahtarının süresi doldu");
            // A new anvil completion clears the placed upgrade items and the selection, because
            // the inventory they referred to has changed.
            if (seenAnvil != state.anvil.completion) { seenAnvil = state.anvil.completion; upgradeSlots.clear(); tooltip = null; selected = -1; }
            if (window != null) invalidate();
        }
    }

    int getScreenHeight() { return activity.getResources().getDisplayMetrics().heightPixels; }
    int getScreenWidth() { return activity.getResources().getDisplayMetrics().widthPixels; }

    /**
     * Looks up an NPC's prototype in npcMetadata, which stores triples of id, prototype and one
     * further value. Returns 0 when the id is absent.
     */
    static int prototype(WorldSession.Snapshot snapshot, int npc) {
        for (int i = 0; i + 2 < snapshot.npcMetadata.length; i += 3)
            if (snapshot.npcMetadata[i] == npc) return snapshot.npcMetadata[i + 1];
        return 0;
    }

    /**
     * Returns the squared planar distance from the native player position to the NPC, or infinity
     * when the NPC is not in the snapshot. Callers therefore compare against 16 for a 4-unit
     * reach.
     */
    static float distance(WorldSession.Snapshot snapshot, int npc) {
        float[] position = NativeWorld.position();
        for (int i = 0; i + 7 < snapshot.npcs.length; i += 8)
            if ((int) snapshot.npcs[i] == npc) return (snapshot.npcs[i + 2] - position[0]) *
                    (snapshot.npcs[i + 2] - position[0]) + (snapshot.npcs[i + 3] - position[1]) *
                    (snapshot.npcs[i + 3] - position[1]);
        return Float.POSITIVE_INFINITY;
    }

    /**
     * Copies actor, proto and role into locals before queuing work, because update() overwrites
     * those fields on every pass. The queued lambda then sees the NPC that was tapped.
     */
    void openActor() {
        modern.clear(); int target = actor, proto = this.proto, role = this.role;
        if (target == 0 || distance(hud.combat.state, target) > 16f) return;
        remoteVip = remoteClan = false;
        wantNpc = true; NativeWorld.stopAutoRun();
        command((snapshot, state) -> { state.npc.npc = target; state.npc.proto = proto;
            state.npc.type = role; state.npc.zone = snapshot.zone; state.npc.notice = ""; state.npc.mode = 0;
            state.bank.npc = target;
            // Two prototypes route to the identity request. Role 31, role 24 and prototype 19999
            // get a target packet and open a local menu on the UI thread: mode 5 for role 24, mode
            // 0 otherwise. All other NPCs go through state.npc.open and wait for a server screen.
            if (proto == 29999 || proto == 16085) state.identity.request(0, WorldCombat.time());
            else if (role == 31 || proto == 19999 || role == 24) {
                state.npc.sender.send(CombatWire.target(target));
                activity.runOnUiThread(() -> { mode = role == 24 ? 5 : 0; page = 0; show(); });
            } else state.npc.open(target, proto, role, snapshot.zone, WorldCombat.time()); });
    }

    /**
     * Opens the panel dialog, or only redraws if it is already open. Other menus, whispers and the
     * store panel are closed first.
     */
    void show() {
        NativeWorld.npcConfirm(0, null); marker.dismiss();
        if (window != null) { invalidate(); return; } menus.close();
        menus.whispers.hide(); menus.storePanel.close();
        // A view can belong to only one parent, so the panel is detached from any previous dialog
        // before setContentView.
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
        window = new Dialog(activity); window.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The listener compares against the dialog it was created for. A late dismissal of an old
        // dialog therefore cannot clear a newer window or reset its state.
        window.setContentView(this); Dialog current = window; window.setOnDismissListener(client -> {
            if (window != current) return; window = null; modern.clear(); tooltip = null; pressed = false;
            requestOpen = false; quantity.close(); palette.close(); hud.inventoryDrag(0, 0, 0); dragged = -1; dialogGeneration++; }); window.show();
        Window dialog = window.getWindow(); dialog.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setBackgroundDrawableResource(android.R.color.transparent);
        // Fits 712×608 inside the screen using a 1024-unit reference width and 92% of the height.
        // On a 2048×1000 screen the scale is min(2, 1.513) = 1.513, giving about 1077×920 px
        // anchored to the right edge.
        float scale = Math.min(getScreenWidth() / 1024f, getScreenHeight() * .92f / HEIGHT);
        dialog.setLayout(Math.round(WIDTH * scale), Math.round(HEIGHT * scale));
        dialog.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL); hud.matchGameWindow(window);
    }

    /**
     * close() clears window before dismissing it, so the dismiss listener sees a different window
     * and returns early. The cleanup that listener would do is repeated here. It also clears
     * wantNpc, so later revisions do not reopen the panel.
     */
    void close() {
        upgradeSlots.clear();
        modern.clear(); NativeWorld.npcConfirm(0, null); dialogGeneration++;
        quantity.close(); palette.close(); hud.inventoryDrag(0, 0, 0); dragged = -1;
        wantNpc = false; marker.dismiss(); if (input != null) input.dismiss();
        Dialog closing = window; window = null; if (closing != null) closing.dismiss(); tooltip = null;
        requestOpen = false;
    }

    /**
     * After resetting bank and NPC state, the seen revisions are synced so update() does not treat
     * the reset itself as a new screen or bank response.
     */
    void reset() {
        close();
        synchronized (state) {
            bank.reset();
            npc.reset();
            seenBank = bank.revision; seenNpc = npc.screenRevision;
        }
    }
    void dispose() { close(); art.dispose(); modern.art.dispose(); }

    /**
     * Caches one LiveCanvas per layout name, so switching modes reuses the same canvas and its
     * watched view.
     */
    LiveCanvas canvas(String layout) {
        LiveCanvas value = canvases.get(layout);
        if (value == null) { value = new LiveCanvas(activity, layout).watch(this); canvases.put(layout, value); }
        return value;
    }

    /**
     * Maps mode, bank kind and nation to a canvas layout name. Nation 2 uses the el suffix and
     * others ka; kind 139 uses the VIP bank layout and kind 209 the clan bank layout. Unlisted
     * modes fall back to the first menu canvas.
     */
    String canvasId(WorldSession.Snapshot snapshot) {
        String nation = snapshot.nation == 2 ? "el" : "ka";
        if (mode == 1) return "current-npc-" + (bank.kind == BankState.VIP ? "vip-bank" : bank.kind == BankState.CLAN ? "clan-bank" :
                "bank") + "-" + nation; if (mode == 2) return "current-npc-shop-" + nation;
        if (mode == 7) return "current-npc-upgrade"; if (mode == 6) return "current-npc-repair";
        if (mode == 8) return "current-npc-chaotic"; if (mode == 9) return "current-npc-sewing";
        if (mode == 10) return "current-npc-quests"; if (mode == 11) return "current-npc-cape";
        if (mode == 13) return "current-npc-identity";
        return "current-npc-menu-1";
    }
    void label(Canvas canvas, String text, float x, float y, float size) {
        hud.text(canvas, text, x, y, size, 0xFFEEE3BF);
    }

    void label(Canvas canvas, String id, String text, float x, float y, float size) {
        CommerceCanvas.label(live, hud, canvas, id, text, x, y, size, 0xFFEEE3BF);
    }

    /**
     * Used while the canvas is shifted by LEFT. It undoes that shift and adds LEFT back to x, so
     * the text lands in the same place but is drawn in unshifted panel coordinates.
     */
    void sourceLabel(Canvas canvas, String id, String text, float x, float sourceY, float size) {
        canvas.save(); canvas.translate(-LEFT, 0); label(canvas, id, text, x + LEFT, sourceY, size);
        canvas.restore();
    }

    /**
     * Turns action ids into canvas element ids by dropping the modern: prefix. Numbered quest
     * actions fold into six slots: modern:quest7 becomes quest-1. modern:quests is not numbered,
     * because its character at index 12 is not a digit, so it becomes quests.
     */
    String buttonUid(String action) {
        if (action.startsWith("modern:quest") && action.length() > 12 &&
                Character.isDigit(action.charAt(12))) return "quest-" +
                Integer.parseInt(action.substring(12)) % 6;
        return action.startsWith("modern:") ? action.substring(7) : action;
    }

    void button(Canvas canvas, String id, String label, RectF bounds) {
        // Records uid→action so a touch resolved through the canvas maps back to the full action.
        // The button is drawn pressed only while a press that started inside its hit area has not
        // moved.
        String uid = buttonUid(id); dynamicActions.put(uid, id); RectF hit = live.hit(uid, bounds);
        buttons.put(id, CommerceCanvas.button(live, hud, canvas, uid, label, bounds,
                pressed && !moved && hit.contains(downX, downY)));
    }

    /**
     * Kind 139 switches straight to the overlay-only mode 12 while the request is in flight. The
     * bank revision handler in update() later shows either the bank or an error.
     */
    void bankOpen(int kind) {
        if (state.busy()) return;
        requestOpen = true; tooltip = null; if (kind == BankState.VIP) { mode = 12; quantity.close(); palette.close(); invalidate(); }
        command((snapshot, state) -> state.bank.open(kind, state.npc.npc, WorldCombat.time()));
    }

    void password(int operation) {
        // Only one prompt at a time. The field accepts at most four digits, and the dismiss
        // listener clears input so a new prompt can open.
        if (input != null) return; EditText field = new EditText(activity);
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        // Operation 11 is the open-bank password and gets its own title. Other operations use the
        // new-password title. Cancel only drops the pending open request.
        input = new AlertDialog.Builder(activity).setTitle(operation == 11 ? "VIP banka şifresi" :
                "Yeni VIP şifresi (4 rakam)").setView(field).setPositiveButton("Confirm", (d, w) -> {
            String value = field.getText().toString();
            command((snapshot, state) -> state.bank.password(operation, value, WorldCombat.time())); })
                .setNegativeButton("Cancel", (d, w) -> requestOpen = false).create();
        input.setOnDismissListener(value -> input = null); input.show();
        CommerceDialog.attach(input, field, "current-npc-password");
    }

    /**
     * Captures the current dialogGeneration. The returned callback does nothing once the dialog is
     * closed, reopened or the state is busy.
     */
    Amount guarded(Amount action) {
        int generation = dialogGeneration; return amount -> {
            if (window == null || dialogGeneration != generation || state.busy()) return;
            action.send(amount); };
    }

    void amount(String title, int maximum, Amount action) {
        // Refuses a maximum below 1 and refuses to stack a second prompt over an open input or
        // quantity overlay.
        if (maximum < 1 || input != null || quantity.open || state.busy()) return;
        quantity.input(title, maximum, guarded(action)); invalidate();
    }

    void tradeAmount(String title, int maximum, boolean stackable, long price,
                     String currency, boolean buy, Amount action) {
        if (maximum < 1 || input != null || quantity.open || state.busy()) return;
        // Stackable items get a number entry up to maximum. Others get a fixed amount of 1 that
        // only needs confirming. The price and currency are shown in both cases.
        if (stackable) quantity.input(title, maximum, guarded(action));
        else quantity.show(title, 1, guarded(action));
        quantity.cost(price, currency, buy); invalidate();
    }

    /**
     * Drops the bank and shows the notice centred in overlay-only mode 12. Dismissing it closes
     * the panel.
     */
    void vipError(String notice) {
        requestOpen = false; bank.loaded = false; mode = 12; tooltip = null; show();
        quantity.notice(notice, client -> close());
        if (window != null) window.getWindow().setGravity(Gravity.CENTER); invalidate();
    }

    /**
     * Opens the VIP bank without an NPC. The bank is reset to 48 empty slots with a loading
     * notice, and the NPC fields are cleared. remoteVip switches off the range check in update().
     * Syncing seenNpc stops a stale NPC screen revision from taking over.
     */
    void openRemoteVip() {
        if (state.busy() || hud.combat.state.hp <= 0) return;
        menus.close(); remoteVip = true; remoteClan = false; wantNpc = false; requestOpen = true; tooltip = null; page = 0;
        mode = 1; bank.loaded = false; bank.kind = BankState.VIP; bank.items = BankState.empty(48);
        bank.notice = "VIP banka yükleniyor…"; npc.npc = 0; npc.proto = 0; npc.zone = hud.combat.state.zone;
        seenNpc = npc.screenRevision; command((snapshot, state) -> state.bank.open(BankState.VIP, 0, WorldCombat.time()));
    }

    /**
     * Same as openRemoteVip for the clan bank (kind 209), but it stays in overlay-only mode 12
     * until the bank revision handler reacts.
     */
    void openRemoteClan() {
        if (state.busy() || hud.combat.state.hp <= 0) return;
        menus.close(); remoteVip = false; remoteClan = true; wantNpc = false; requestOpen = true; tooltip = null; page = 0;
        mode = 12; npc.npc = 0; npc.proto = 0; npc.zone = hud.combat.state.zone;
        seenNpc = npc.screenRevision; command((snapshot, state) -> state.bank.open(BankState.CLAN, 0, WorldCombat.time()));
    }

    String layout(WorldSession.Snapshot snapshot) {
        return (mode == 2 ? "shop-" : "warehouse-") + (snapshot.nation == 2 ? "el" : "ka"); }

    /**
     * Everything below draws in 712×608 logical units. The shop, bank and upgrade art is bound to
     * the live canvas first so its hit areas exist before drawing. Mode 12 draws only the quantity
     * overlay.
     */
    @Override protected void onDraw(Canvas canvas) {
        canvas.save(); canvas.scale(getWidth() / WIDTH, getHeight() / HEIGHT);
        synchronized (state) {
            WorldSession.Snapshot snapshot = hud.combat.state; live = canvas(canvasId(snapshot));
            // Hit maps are cleared and refilled during the draw, so touches always test against
            // the last drawn frame.
            buttons.clear(); cells.clear(); dynamicActions.clear(); panelClose.setEmpty();
            if ((mode == 1 || mode == 2 || mode == 7))
                art.bind(live, mode == 7 ? "upgrade" : layout(snapshot), 1f, 1f, LEFT, 0);
            if (mode == 12) {
                if (quantity.open) quantity.draw(canvas);
                canvas.restore();
                return;
            }
            if (mode == 13) identity.draw(canvas, snapshot);
            else if (modern.modern()) modern.draw(canvas, snapshot);
            else if (mode == 7) drawUpgrade(canvas, snapshot);
            else if (mode == 1 || mode == 2) {
            String layout = layout(snapshot);
            canvas.save(); canvas.translate(LEFT, 0);
            art.draw(canvas, art.layout(layout), downX - LEFT, downY, pressed && !moved);
            for (JSONObject button : art.nodes(layout, "button")) {
                RectF hit = NpcUiSource.hit(button); hit.offset(LEFT, 0);
                buttons.put(button.optString("id"), hit);
            }
            List<NpcCatalog.Product> products = catalog.shop(npc.group);
            // A bank has a fixed 24 slots per page, so 48 slots give 2 pages. A shop rounds up
            // with at least one page: 25 products give 2 pages. Clamping page keeps
            // bank.items[index] below in bounds after btn_page_down.
            int pages = mode == 1 ? bank.items.length / 24 : Math.max(1, (products.size() + 23) / 24);
            page = Math.min(page, pages - 1);
            for (int cell = 0; cell < 24; cell++) {
                RectF slot = art.area(layout, Integer.toString(cell), false);
                if (slot.isEmpty()) continue;
                int index = page * 24 + cell; long id = mode == 1 ? bank.items[index].id :
                        index < products.size() ? products.get(index).id : 0;
                int count = mode == 1 ? hud.itemCount(bank.items[index]) : 1;
                if (mode == 2 && id > 0) {
                    ItemCatalog.Row item = hud.combat.catalog.items.get(id);
                    // Shop items whose amount is a charge count show their use duration instead of
                    // 1.
                    if (ItemAmounts.charges(item)) count = item.useDuration;
                }
                if (id > 0) {
                    if (mode == 1) hud.item(canvas, bank.items[index], slot);
                    else hud.item(canvas, id, slot, count);
                }
                RectF hit = art.areaHit(layout, Integer.toString(cell), false); hit.offset(LEFT, 0);
                cells.put(index, hit);
            }
            // The 28 bag cells show snapshot items 14 to 41 and register as cells 1000 to 1027.
            // For example, cell 1005 is items[19].
            for (int cell = 0; cell < 28; cell++) {
                RectF slot = art.area(layout, Integer.toString(cell), true);
                WorldSession.Item item = snapshot.items[cell + 14];
                if (item != null && item.id > 0) hud.item(canvas, item, slot);
                RectF hit = art.areaHit(layout, Integer.toString(cell), true); hit.offset(LEFT, 0);
                cells.put(cell + 1000, hit);
            }
            sourceLabel(canvas, "page", (page + 1) + " / " + pages, 315, 173, 12);
            sourceLabel(canvas, "gold", String.format(Locale.ROOT, "%,d", snapshot.gold), 234, 335, 12);
            if (mode == 1) sourceLabel(canvas, "bank-gold", String.format(Locale.ROOT, "%,d", bank.coins),
                    233, 292, 12);
            canvas.restore();
            if (mode == 1 && bank.kind == BankState.VIP) {
                // Remaining VIP time in whole hours, never below 0.
                long hours = Math.max(0, (bank.expires - System.currentTimeMillis() / 1000) / 3600);
                label(canvas, "vip-status", bank.keyActive ? "VIP: " + hours + " saat" :
                        "VIP anahtarı gerekli", 19, 110, 12);
                // The key button is hidden for remote VIP, because there is no NPC to activate a
                // key at.
                if (!remoteVip) button(canvas, "key", "Anahtar kullan", new RectF(10, 155, 160, 185));
                button(canvas, "password", bank.passwordSet ? "Şifre değiştir" : "Şifre koy", new RectF(170, 155, 330, 185));
                if (bank.passwordSet) button(canvas, "unpassword", "Şifre kaldır", new RectF(10, 192, 160, 222));
            }
            if (!remoteVip && !remoteClan) button(canvas, "back", "NPC menüsü", new RectF(170, 232, 330, 264));
            label(canvas, "notice", mode == 1 ? bank.notice : npc.notice, 10, 595, 12);
            } else if (mode == 6) {
                CommerceCanvas.panel(live, hud, canvas, new RectF(160, 22, 690, 575), hud.combat.catalog.npcName(npc.proto, 2));
                button(canvas, "close", "×", new RectF(646, 36, 676, 65));
                if (mode == 0) {
                    button(canvas, "normal", "Warehouse", new RectF(235, 155, 615, 198));
                    button(canvas, "vip", "VIP Warehouse", new RectF(235, 217, 615, 260));
                    button(canvas, "clan", "Clan Bank", new RectF(235, 279, 615, 322));
                } else if (mode == 3) {
                    button(canvas, "shop", "Trade", new RectF(235, 155, 615, 198));
                    button(canvas, "repair", "Repair", new RectF(235, 217, 615, 260));
                } else if (mode == 5) {
                    button(canvas, "upgrade", "Item Upgrade", new RectF(235, 155, 615, 198));
                    button(canvas, "accessory", "Accessory Upgrade", new RectF(235, 217, 615, 260));
                    button(canvas, "reverse", "Reverse Upgrade", new RectF(235, 279, 615, 322));
                } else if (mode == 6) {
                    CommerceCanvas.label(live, hud, canvas, "repair-title", "Tamir edilecek eşyayı seç", 204, 91, 17, 0xFFEEE3BF);
                    for (int cell = 0; cell < 42; cell++) {
                        RectF slot = new RectF(190 + cell % 7 * 66, 118 + cell / 7 * 66,
                                248 + cell % 7 * 66, 176 + cell / 7 * 66);
                        WorldSession.Item item = snapshot.items[cell];
                        String drawId = "repair-" + cell; live.legacy(canvas, drawId, slot, visible -> {
                            hud.box(visible, slot.left, slot.top, slot.width(), slot.height(), 0x77302010);
                            if (item != null && item.id > 0) hud.item(visible, item, slot);
                        }); cells.put(2000 + cell, live.hit(drawId, slot)); }
                } else if (mode == 4) {
                    // In NPC mode 4 the text is built from the non-zero speech entries and no
                    // choices are offered. Otherwise the header text is shown with up to 12 choice
                    // buttons. wrap() stops at y 198, so long text is cut.
                    String text = npc.mode == 4 ? "" : catalog.text(npc.header, true);
                    if (npc.mode == 4) for (int value : npc.speech) if (value > 0) text += catalog.text(value, true) + " ";
                    wrap(canvas, text, 185, 101, 465, 15);
                    for (int choice = 0; choice < 12; choice++)
                        if (npc.choices[choice] > 0 && npc.mode != 4)
                            button(canvas, "choice" + choice, catalog.text(npc.choices[choice], false),
                                    new RectF(185, choice * 27 + 215, 665, choice * 27 + 239));
                }
                label(canvas, "notice", npc.notice, 185, 553, 12);
            } else {
                drawMenu(canvas);
            }
            if (mode == 4) modern.rewards(canvas);
            tipBounds.setEmpty(); actionRect.setEmpty(); closeRect.setEmpty();
            // The tooltip sits in the left column with its bottom at 598. Its top moves up with
            // content height but never above 230. For a height of 200 the top is max(230, 398) =
            // 398.
            if (tooltip != null) { RectF bounds = new RectF(9, Math.max(230f, HEIGHT - tooltip.height(365f) - 10), 269, 598);
                bounds = live.rect("tooltip", bounds); tipBounds.set(bounds);
                tipScroll = tooltip.draw(canvas, bounds, tipScroll, actionRect, closeRect, tipAction); }
            if (mode == 1 || mode == 2 || mode == 7) drawClose(canvas, mode == 7 ? "upgrade" : layout(snapshot));
            live.extras(canvas);
            if (quantity.open) quantity.draw(canvas); if (palette.open) palette.draw(canvas);
        }
        canvas.restore();
    }

    void drawClose(Canvas canvas, String layout) {
        for (JSONObject node : art.nodes(layout, "button")) {
            if (!node.optString("id").equals("btn_close")) continue;
            RectF source = NpcUiSource.rect(node), bounds = new RectF(652, 2, 708, 58);
            panelClose.set(live.hit("panel-close", bounds));
            live.legacy(canvas, "panel-close", bounds, visible -> {
                visible.save();
                visible.translate(bounds.left, bounds.top);
                visible.scale(bounds.width() / source.width(), bounds.height() / source.height());
                visible.translate(-source.left, -source.top);
                art.draw(visible, node, source.centerX(), source.centerY(), pressed && !moved && panelClose.contains(downX, downY));
                visible.restore(); }); break; }
    }

    void wrap(Canvas canvas, String text, float x, float y, float width, float size) {
        hud.p.setTextSize(size); String line = ""; for (String word : text.split("\\s+")) {
            if (hud.p.measureText(line + word) > width) { label(canvas, line, x, y, size); y += 4 + size;
                if (y > 198) return; line = ""; } line += word + " ";
        } label(canvas, line, x, y, size);
    }

    int cellAt(float x, float y) {
        for (Map.Entry<Integer, RectF> cell : cells.entrySet()) if (cell.getValue().contains(x, y)) return cell.getKey();
        return -1;
    }

    long itemAt(int cell) {
        if (cell >= 6000 && cell < 6000 + npc.rewardIds.length) return npc.rewardIds[cell - 6000];
        if (modern.modern()) return modern.itemAt(cell);
        WorldSession.Snapshot current = hud.combat.state;
        if (cell < 0) return 0;
        if (mode == 7 && cell >= 3000 && cell < 3010) {
            int slot = upgradeSlots.cells[cell - 3000]; return slot >= 0 ? current.items[slot].id : 0; }
        if (cell >= 1000 && cell < 1028) return current.items[14 + cell - 1000].id;
        if (mode == 1 && cell < bank.items.length) return bank.items[cell].id;
        if (mode == 2) { List<NpcCatalog.Product> products = catalog.shop(npc.group); return cell < products.size() ?
                products.get(cell).id : 0; } return 0;
    }

    /**
     * Touch coordinates are scaled to logical units. Open overlays take every event first. Then
     * the panel close button, then down, move and cancel. On up the order is: tap on close, drag
     * drop or tooltip scroll, double tap, tooltip actions, canvas actions, buttons, and finally
     * cell selection.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX() * WIDTH / getWidth(), y = event.getY() * HEIGHT / getHeight();
        synchronized (state) {
            int action = event.getActionMasked();
            if (palette.open) { palette.touch(action, x, y); postInvalidateOnAnimation(); return true; }
            if (quantity.open) { quantity.touch(action, x, y); postInvalidateOnAnimation(); return true; }
            // While nothing is pressed, touches on the panel close button are swallowed. Only the
            // down arms the press, and the matching up is then handled by the tap check further
            // on.
            if (panelClose.contains(x, y) && !pressed) { if (action == MotionEvent.ACTION_DOWN) {
                downX = x; downY = y; pressed = true; moved = false; dragged = -1; invalidate(); } return true; }
            if (action == MotionEvent.ACTION_DOWN) { downX = x; downY = y; pressed = true; moved = false; dragged = -1;
                // Dragging is possible only in bank, shop, upgrade and modes 8 and 9. The
                // revisions at press time are kept so a drop against a changed inventory or bank
                // is ignored.
                if ((mode == 1 || mode == 2 || mode == 7 || mode == 8 || mode == 9) && !state.busy()) {
                    dragged = cellAt(x, y); dragId = itemAt(dragged); if (dragId == 0) dragged = -1;
                    dragInventory = hud.combat.state.inventoryRevision; dragBank = bank.revision; }
                invalidate(); return true; }
            if (action == MotionEvent.ACTION_MOVE) { boolean wasMoved = moved;
                // More than 8 units of combined x and y travel turns the press into a move. A drag
                // then reports the item and the finger position to the HUD, scaled to its
                // 1024-wide drawing space.
                moved |= Math.abs(x - downX) + Math.abs(y - downY) > 8; if (moved && dragged >= 0) {
                    tooltip = null; selectedAt = 0; View screen = activity.getWindow().getDecorView();
                    screen.getLocationOnScreen(screenLocation); hud.inventoryDrag(dragId,
                            (event.getRawX() - screenLocation[0]) * 1024f / Math.max(1, screen.getWidth()),
                            (event.getRawY() - screenLocation[1]) * hud.drawHeight / Math.max(1, screen.getHeight()), this); }
                if (wasMoved != moved) postInvalidateOnAnimation(); return true; }
            // A cancel or a second finger aborts the gesture. Setting moved makes the coming up a
            // no-op.
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) {
                pressed = false; dragged = -1; moved = true; hud.inventoryDrag(0, 0, 0); invalidate();
                return true; }
            if (action != MotionEvent.ACTION_UP) return true; pressed = false; hud.inventoryDrag(0, 0, 0);
            if (!moved && panelClose.contains(downX, downY) && panelClose.contains(x, y)) {
                close();
                return true; }
            if (moved) {
                if (dragged >= 0) {
                    int drop = cellAt(x, y);
                    // The drop runs only if the target differs and nothing changed during the
                    // drag: the same inventory and bank revisions, and the same item still in the
                    // source cell.
                    if (drop >= 0 && drop != dragged && dragInventory == hud.combat.state.inventoryRevision &&
                            dragBank == bank.revision && itemAt(dragged) == dragId) drop(dragged, drop);
                } else if (tooltip != null && tipBounds.contains(downX, downY))
                    tipScroll = Math.max(0, tipScroll + Math.round((downY - y) / 18f));
                dragged = -1; invalidate(); return true; }
            // A second tap on the same cell within 400 ms, with the same item and inventory
            // revision, runs the item action directly.
            int cell = cellAt(x, y); if (cell >= 0 && cell == selected && itemAt(cell) == selectedId &&
                    selectedRevision == hud.combat.state.inventoryRevision &&
                    SystemClock.uptimeMillis() - selectedAt < 400) { selectedAt = 0; itemAction(); invalidate(); return true; }
            if (tooltip != null) {
                if (cell >= 0) select(cell); else if (actionRect.contains(x, y)) itemAction();
                else if (closeRect.contains(x, y)) tooltip = null; invalidate(); return true;
            }
            String actionId = CommerceCanvas.action(live, x, y);
            // A canvas action fires only if both the press and the release resolve to the same
            // action id. dynamicActions maps canvas ids back to the full action string.
            if (!actionId.isEmpty() && actionId.equals(CommerceCanvas.action(live, downX, downY))) {
                press(dynamicActions.getOrDefault(actionId, actionId)); invalidate(); return true; }
            for (Map.Entry<String, RectF> button : buttons.entrySet()) if (button.getValue().contains(x, y)) {
                press(button.getKey()); invalidate(); return true; }
            int tapped = cellAt(x, y); if (tapped >= 0) { select(tapped); invalidate(); }
            return true;
        }
    }

    /**
     * Mode 7 dragging: dragging a placed upgrade item back to the bag removes it. Dropping onto
     * slot 3000-3009 places the item from a bag cell or another slot. Mode 1 moves bank items. In
     * mode 2, shop to bag buys into the preferred bag slot and bag to shop sells.
     */
    void drop(int from, int to) {
        if (state.busy()) return;
        if (modern.modern()) { modern.drop(from, to); return; }
        if (mode == 7) {
            if (from >= 3000 && to >= 1000 && to < 1028) { upgradeSlots.remove(from - 3000);
                state.anvil.preview = 0; state.cue(AudioCues.ARMOR, -1); return; }
            if (to >= 3000 && to < 3010) placeUpgrade(from >= 3000 ? upgradeSlots.cells[from - 3000] :
                            from >= 1000 && from < 1028 ? from - 1000 + 14 : -1, to - 3000);
            return;
        }
        if (mode == 1) bankTransfer(from, to); else if (mode == 2) { if (from < 1000 && to >= 1000)
            buy(from, to - 1000 + 14); else if (from >= 1000 && to < 1000) sell(from - 1000 + 14); }
    }

    /**
     * Checked inside queued work: the dialog is still the same and neither inventory nor bank has
     * a new revision since the action was prepared.
     */
    boolean unchanged(int generation, int inventoryRevision, int bankRevision) {
        return window != null && dialogGeneration == generation &&
                hud.combat.state.inventoryRevision == inventoryRevision && bank.revision == bankRevision; }
    /**
     * Bank cells below 1000 and bag cells 1000+ are both resolved through bank.at. A move crossing
     * between them asks the bank for a destination and caps the amount by the room in that stack.
     * A move within one side keeps the dropped target and moves the full count.
     */
    void bankTransfer(int from, int to) {
        WorldSession.Snapshot snapshot = hud.combat.state; WorldSession.Item source = bank.at(snapshot, from);
        if (source == null || source.id == 0) return; boolean crossing = (from >= 1000) != (to >= 1000);
        boolean stackable = ItemAmounts.stackable(hud.combat.catalog.items.get(source.id), source);
        int destination = crossing ? bank.transferDestination(snapshot, from, to, stackable) : to;
        if (destination < 0) { bank.fail("Uyumlu eşya yığını veya boş yuva yok"); return; }
        int dialog = dialogGeneration, inventoryRevision = snapshot.inventoryRevision, bankRevision = bank.revision;
        long itemId = source.id; int maximum = crossing ? ItemStacks.room(source, bank.at(snapshot, destination), stackable) : source.count;
        if (maximum <= 0) { bank.fail("Hedef yığın dolu veya eşya bilgileri uyumsuz"); return; }
        // The queued work rechecks the dialog, the revisions and that the same item id is still in
        // the source cell. If anything differs it reports a failure instead of moving.
        Amount send = count -> command((current, work) -> { if (!unchanged(dialog, inventoryRevision, bankRevision) ||
                work.bank.at(current, from).id != itemId) work.bank.fail("Eşya değişti; yeniden seç");
            else work.bank.move(current, from, destination, count, WorldCombat.time()); });
        // Only stackable items crossing between bank and bag ask for an amount, bounded by both
        // the stack count and the destination room. Everything else sends the full count at once.
        if (crossing && stackable) amount(from >= 1000 ? "Bankaya yatırılacak adet" : "Bankadan alınacak adet", Math.min(source.count, maximum), send);
        else send.send(source.count);
    }

    /**
     * Refuses items whose sell price cannot be resolved (negative). The amount is capped at 9998
     * even for larger stacks.
     */
    void sell(int slot) {
        WorldSession.Snapshot snapshot = hud.combat.state; WorldSession.Item item = snapshot.items[slot];
        if (item == null || item.id == 0) return;
        long itemId = item.id; int inventoryRevision = snapshot.inventoryRevision, bankRevision = bank.revision, dialog = dialogGeneration;
        long price = catalog.trades.sell(itemId, snapshot.premiumInUse);
        if (price < 0) { npc.fail("Bu eşyanın satış fiyatı doğrulanamadı"); return; }
        tradeAmount(hud.combat.catalog.items.name(itemId) + " · Sat", Math.min(9998, item.count),
                ItemAmounts.stackable(hud.combat.catalog.items.get(itemId), item), price, "Noah", false, count ->
                command((current, work) -> { if (unchanged(dialog, inventoryRevision, bankRevision))
                    work.npc.trade(current, false, slot, itemId, count, 0, 0, 0, WorldCombat.time());
                else work.npc.fail("Eşya değişti; yeniden seç"); }));
    }

    void buy(int row, int preferredSlot) {
        List<NpcCatalog.Product> products = catalog.shop(npc.group);
        if (row < 0 || row >= products.size()) return; NpcCatalog.Product product = products.get(row);
        NpcCatalog.Price price = catalog.prices.get(product.id); if (price == null) return;
        WorldSession.Snapshot before = hud.combat.state;
        // Picks a bag slot that can take the product, preferring the drop target. The purchasable
        // amount is then the room left in that slot.
        int destination = NpcServiceState.purchaseSlot(before, product.id, price.countable > 0, preferredSlot);
        if (destination < 0) { npc.fail("Uygun eşya yığını veya boş çanta yuvası yok"); return; }
        int inventoryRevision = hud.combat.state.inventoryRevision, bankRevision = bank.revision, dialog = dialogGeneration;
        // Group 249000 is priced with the second price variant and labelled NP. Every other group
        // is labelled Noah.
        tradeAmount(hud.combat.catalog.items.name(product.id) + " · Satın al",
                NpcServiceState.purchaseRoom(hud.combat.state.items[destination], product.id, price.countable > 0),
                price.countable > 0, price.cost(npc.group == 249000), npc.group == 249000 ? "NP" : "Noah", true, count ->
                command((current, work) -> { if (unchanged(dialog, inventoryRevision, bankRevision))
                    work.npc.trade(current, true, destination, product.id, count, product.line, product.index, price.durability,
                            price.countable > 0, WorldCombat.time());
                else work.npc.fail("Eşya değişti; yeniden seç"); })); }

    /**
     * Reward and modern cells are handed off. Otherwise it records the tap for double-tap
     * detection and builds a tooltip with the action that itemAction() will run. Mode 7 maps 3000+
     * cells to their placed inventory slot and bag cells to items 14 and up.
     */
    void select(int cell) {
        if (cell >= 6000) { modern.rewardSelect(cell); return; }
        if (modern.modern()) { modern.select(cell); return; }
        selected = cell; selectedAt = SystemClock.uptimeMillis();
        selectedRevision = hud.combat.state.inventoryRevision; tipScroll = 0; WorldSession.Snapshot snapshot =
                hud.combat.state; product = null;
        if (mode == 7) { int slot = cell >= 3000 ? upgradeSlots.cells[cell - 3000] :
                cell >= 1000 && cell < 1028 ? cell - 1000 + 14 : -1; if (slot < 0) return;
            WorldSession.Item item = snapshot.items[slot]; if (item != null && item.id != 0) {
                selectedId = item.id; tipAction = cell >= 3000 ? "Geri al" : "Yerleştir";
                tooltip = new InventoryTooltip(hud, item, snapshot); } return; }
        WorldSession.Item item;
        if (cell >= 2000) { item = snapshot.items[cell - 2000]; tipAction = "Repair"; }
        else if (cell >= 1000) { item = snapshot.items[cell - 1000 + 14]; tipAction = mode == 1 ? "Deposit" : "Sell"; }
        else if (mode == 1) { item = bank.items[cell]; tipAction = "Withdraw"; }
        else { List<NpcCatalog.Product> products = catalog.shop(npc.group); if (cell >= products.size()) return;
            // Shop rows have no real item, so a one-count item with the catalog durability is
            // built just to render the tooltip.
            product = products.get(cell); item = new WorldSession.Item(); item.id = product.id; item.count = 1; NpcCatalog.Price price = catalog.prices.get(item.id); if (price != null) item.durability = price.durability; tipAction = "Buy" + (price == null ?
                "" : " · " + price.cost(npc.group == 249000) + (npc.group == 249000 ? " NP" : " Noah")); }
        if (item == null || item.id == 0) return; selectedId = item.id;
        tooltip = new InventoryTooltip(hud, item, snapshot);
        if (mode == 2 && cell < 2000) {
            long tradePrice = catalog.trades.sell(item.id, snapshot.premiumInUse);
            // Lines are inserted at index 0, so the buy line added next ends up above this sell
            // line. When a buy line exists, the button text is reset to plain Buy because the
            // price is already listed.
            tooltip.lines.add(0, new ItemDetails.Line(tradePrice < 0 ? "NPC satış fiyatı doğrulanamadı" :
                    "NPC satış (1 adet): " + NpcTradePrices.money(tradePrice, "Noah"), 0xFFFFD778));
            if (product != null) {
                NpcCatalog.Price price = catalog.prices.get(item.id);
                tooltip.lines.add(0, new ItemDetails.Line(price == null ? "Alış fiyatı doğrulanamadı" :
                        "Alış (1 adet): " + NpcTradePrices.money(price.cost(npc.group == 249000), npc.group == 249000 ?
                                "NP" : "Noah"), 0xFFFFD778));
                tipAction = "Buy"; } }
    }

    /**
     * Runs the action for the selected cell. Mode 7 takes items out of or puts them into the
     * anvil. Repair cells ask the server to repair. Bank cells move to the first suitable
     * destination. Bag cells sell, and shop rows buy into any free slot.
     */
    void itemAction() { if (selected >= 6000) { modern.rewardAction(selected); return; }
        if (modern.modern()) { modern.action(selected); return; } int cell = selected; long id = selectedId;
        WorldSession.Snapshot snapshot = hud.combat.state; tooltip = null; if (state.busy()) return;
        if (mode == 7) { if (cell >= 3000) { upgradeSlots.remove(cell - 3000); state.anvil.preview = 0;
                state.cue(AudioCues.ARMOR, -1); } else if (cell >= 1000 && cell < 1028) placeUpgrade(cell - 1000 + 14, -1); return; }
        if (cell >= 2000) { int slot = cell - 2000; ItemCatalog.Row item = hud.combat.catalog.items.get(id);
            // Only items whose catalog details[5] is above 1 can be repaired. The prompt with
            // maximum 1 acts as a confirmation. The queued work skips the repair if the slot holds
            // a different item by then.
            if (item != null && item.details[5] > 1) amount("Tamir ücretini sunucu hesaplar", 1, count ->
                    command((current, work) -> { if (current.items[slot].id == id) work.npc.repair(current, slot, item.details[5], WorldCombat.time()); })); return; }
        if (mode == 1) {
            boolean stackable = ItemAmounts.stackable(hud.combat.catalog.items.get(id), bank.at(snapshot, cell));
            int destination = bank.transferDestination(snapshot, cell, -1, stackable);
            if (destination < 0) bank.fail("Uyumlu eşya yığını veya boş yuva yok");
            else bankTransfer(cell, destination); }
        else if (cell >= 1000) sell(cell - 1000 + 14); else buy(cell, -1); }

    /**
     * Closes the panel and opens menu page 3 with an InventoryRepair attached. update() keeps
     * forwarding snapshots to that repair object.
     */
    void beginRepair() {
        if (npc.busy()) return; close(); menus.show(3);
        if (menus.page != null && menus.page.inventoryPanel != null)
            menus.page.inventoryPanel.repair = new InventoryRepair(menus.page.inventoryPanel, this);
    }

    /**
     * Returns to the service menu for the current NPC: mode 0 for role 31 or prototype 19999, mode
     * 3 for NPC modes 2 and 3, mode 5 for mode 5, and the dialogue mode 4 otherwise.
     */
    void backToNpc() {
        tooltip = null; page = 0; mode = npc.type == 31 || npc.proto == 19999 ? 0 :
                npc.mode == 3 || npc.mode == 2 ? 3 : npc.mode == 5 ? 5 : 4;
    }

    void press(String value) {
        // Identity and modern panels get the first chance to consume an action. Only unclaimed
        // values reach the switch.
        if (identity.press(value)) return;
        if (modern.press(value)) return;
        switch (value) {
            case "close", "btn_close" -> close();
            case "normal" -> bankOpen(BankState.NORMAL);
            case "vip" -> bankOpen(BankState.VIP);
            case "clan" -> bankOpen(BankState.CLAN);
            case "back" -> backToNpc();
            case "btn_page_up" -> page = Math.max(0, page - 1);
            // No upper bound here. onDraw clamps page to the last page on the next frame.
            case "btn_page_down" -> page++;
            case "shop" -> { mode = 2; page = 0; }
            case "repair" -> beginRepair();
            case "upgrade", "accessory", "reverse" -> {
                upgradeKind = "accessory".equals(value) ? 3 : "reverse".equals(value) ? 7 : 2;
                upgradeSlots.clear(); state.anvil.preview = 0; mode = 7;
                // Resetting seenAnvil to the current completion stops an earlier completion from
                // clearing the fresh selection on the next update().
                seenAnvil = state.anvil.completion; art.preloadAnvil(); }
            case "btn_review" -> upgrade(true);
            // Confirming the upgrade first validates the placed items. It then asks for
            // confirmation, and only a confirmed, still-current dialog sends the request that
            // spends items.
            case "btn_ok" -> { if (mode == 7 && !state.busy()) {
                String blocked = upgradeSlots.validate(hud.combat.state, hud.combat.catalog.items, upgradeKind, true);
                if (!blocked.isEmpty()) state.anvil.fail(blocked);
                else quantity.show("Başarısız yükseltmede eşya yok olabilir. Malzemeler ve gereken Noah harcanır.", 1,
                        guarded(amount -> upgrade(false))); } }
            case "Chat" -> { if (hud.chatPanel != null) hud.chatPanel.compose(); }
            case "btn_cancel" -> { if (!state.busy()) { upgradeSlots.clear(); state.anvil.preview = 0; } }
            // Cycles through dialogue choices five at a time: 7 choices give 2 pages, so page
            // alternates 0, 1, 0.
            case "more" -> { int count = 0; for (int choice : npc.choices) if (choice > 0) count++;
                page = (page + 1) % Math.max(1, (count + 4) / 5); }
            // btn_gold deposits from carried gold and uses source -1; the other button withdraws
            // bank coins with -2. The amount is capped at 2,100,000,000 so it fits in an int.
            case "btn_gold", "btn_gold_warehouse" -> { if (mode == 1) { boolean deposit = value.equals("btn_gold");
                amount(deposit ? "Noah yatır" : "Noah çek", (int) Math.min(2100000000L,
                            deposit ? hud.combat.state.gold : bank.coins),
                        amount -> command((current, work) -> work.bank.move(current, deposit ? -1 : -2, 0, amount,
                                WorldCombat.time()))); } }
            // Operation 8 sets a first password, 10 changes an existing one, and 9 removes it with
            // an empty value.
            case "password" -> password(bank.passwordSet ? 10 : 8);
            case "unpassword" -> command((current, work) -> work.bank.password(9, "", WorldCombat.time()));
            // Searches bag slots 14 to 41 for the first of three accepted key item ids and asks to
            // use it. Only when none is found is the failure reported.
            case "key" -> { bank.kind = BankState.VIP; int slot = 14; while (slot < 42) { WorldSession.Item item =
                        hud.combat.state.items[slot]; if (item != null && (item.id == 800442000 ||
                        item.id == 810442000 || item.id == 998019000)) { int source = slot; amount("VIP anahtarını kullan", 1,
                        count -> command((current, work) -> work.bank.activate(current, source, WorldCombat.time()))); return; } slot++; }
                bank.fail("Ana envanterde VIP anahtarı yok"); }
            default -> { if (value.startsWith("choice")) {
                // choiceN carries the index into npc.choices, as built by drawMenu and the
                // dialogue buttons.
                int choice = Integer.parseInt(value.substring(6));
                command((snapshot, state) -> state.npc.choose(choice, WorldCombat.time())); } }
        }
    }

    /**
     * inventory is an absolute item slot and cell is the target anvil slot, or -1 to let the
     * selection choose. A successful placement clears the preview and notice and plays the item's
     * sound cue. A refusal shows the selection's error.
     */
    void placeUpgrade(int inventory, int cell) {
        if (upgradeSlots.place(hud.combat.state, hud.combat.catalog.items, upgradeKind, inventory, cell)) {
            state.anvil.preview = 0; state.anvil.notice = "";
            state.cue(AudioCues.item(hud.combat.catalog.items.get(hud.combat.state.items[inventory].id)), -1);
        } else if (!upgradeSlots.error.isEmpty()) state.anvil.fail(upgradeSlots.error);
        tooltip = null; selectedAt = 0;
    }

    /**
     * withoutSpending true asks for a preview only. The slot list is fixed now, and the queued
     * work rejects it if the dialog or inventory changed before it ran.
     */
    void upgrade(boolean withoutSpending) {
        String blocked = upgradeSlots.validate(hud.combat.state, hud.combat.catalog.items, upgradeKind, true);
        if (!blocked.isEmpty()) { state.anvil.fail(blocked); return; } int[] slots = upgradeSlots.wire(hud.combat.state, upgradeKind);
        int inventoryRevision = hud.combat.state.inventoryRevision, dialog = dialogGeneration, kind = upgradeKind;
        command((snapshot, work) -> { if (window == null || dialogGeneration != dialog ||
                snapshot.inventoryRevision != inventoryRevision) work.anvil.fail("Eşyalar değişti; yeniden seç");
            else work.anvil.request(snapshot, work.npc.npc, kind, slots, withoutSpending, WorldCombat.time()); });
    }

    /**
     * Draws the NPC menu from the layout "menu", scaled 1.2 and placed at (206, 26). The header
     * art is followed by the message text. Each action gets a copy of child node 18 shifted down
     * 41 units. Child node 25 closes the menu below the last row.
     */
    void drawMenu(Canvas canvas) {
        List<String> actions = new ArrayList<>(), labels = new ArrayList<>();
        String text = hud.combat.catalog.npcName(npc.proto, 2);
        if (mode == 0) {
            actions.addAll(Arrays.asList("normal", "vip", "clan", "key"));
            labels.addAll(Arrays.asList("Warehouse", "VIP Warehouse", "Clan Bank", "VIP anahtarını etkinleştir"));
        } else if (mode == 3) {
            actions.addAll(Arrays.asList("shop", "repair")); labels.addAll(Arrays.asList("Trade", "Repair"));
        } else if (mode == 5) {
            actions.addAll(Arrays.asList("upgrade", "accessory", "reverse"));
            labels.addAll(Arrays.asList("Item Upgrade", "Accessory Upgrade", "Reverse Upgrade"));
        } else if (mode == 4) {
            if (npc.mode == 4) { text = ""; for (int value : npc.speech) if (value > 0) text += catalog.text(value, true) + " "; }
            else {
                text = catalog.text(npc.header, true); List<Integer> choices = new ArrayList<>();
                for (int i = 0; i < 12; i++) if (npc.choices[i] > 0) choices.add(i);
                // With more than five choices only five per page are shown, and a more row toggles
                // between Next and Back.
                int start = choices.size() > 5 ? page * 5 : 0;
                for (int i = start; i < Math.min(start + 5, choices.size()); i++) {
                    actions.add("choice" + choices.get(i)); labels.add(catalog.text(npc.choices[choices.get(i)], false)); }
                if (choices.size() > 5) { actions.add("more"); labels.add(page == 0 ? "Next" : "Back"); }
            }
        }
        if (mode == 4 && catalog.questNpcs.contains(npc.proto)) { actions.add("modern:quests"); labels.add("Quests"); }
        if (mode == 4 && (npc.proto == 14204 || npc.proto == 24204)) {
            actions.add("modern:cape"); labels.add("Pelerin seçimi"); }
        actions.add("close"); labels.add("Close");
        // The canvas layout follows the row count, capped at 10, so each row count gets its own
        // canvas.
        live = canvas("current-npc-menu-" + Math.min(10, actions.size()));
        float scale = 1.2f; art.bind(live, "menu", scale, scale, 206, 26, "header");
        JSONArray children = art.layout("menu").optJSONArray("children"); canvas.save();
        canvas.translate(206, 26); canvas.scale(scale, scale);
        for (int i = 0; i < children.length(); i++) {
            JSONObject node = children.optJSONObject(i);
            if (node.optString("type").equals("image")) art.draw(canvas, node, -1f, -1f, false);
        }
        canvas.restore();
        String message = text;
        live.draw(canvas, "message", new RectF(381.2f, 81.2f, 621.2f, 263.6f), text, "", visible -> {
            visible.save(); visible.translate(206, 26); visible.scale(scale, scale);
            wrap(visible, live.text("message", message), 146, 58, 200, 12); visible.restore(); });
        for (int i = 0; i < actions.size(); i++) {
            String id = "option-" + i; dynamicActions.put(id, actions.get(i));
            art.bind(live, "menu", scale, scale, 206, 26 + 41 * i * scale, "row-" + i);
            JSONObject node = art.layout("menu").optJSONArray("children").optJSONObject(18);
            canvas.save(); canvas.translate(206, 26); canvas.scale(scale, scale);
            canvas.translate(0, 41 * i); art.draw(canvas, node, (downX - 206) / scale, (downY - 26) / scale - 41 * i,
                    pressed && !moved); canvas.restore();
            // Row i spans 26 + (41i + 152) × 1.2 to 26 + (41i + 186) × 1.2. Row 0 covers y 208.4
            // to 249.2.
            RectF bounds = new RectF(224, 26 + (41 * i + 152) * scale, 660.80005f, (41 * i + 186) * scale + 26);
            int row = i; live.draw(canvas, id, bounds, labels.get(i), "", visible -> { visible.save();
                visible.translate(206, 26); visible.scale(scale, scale); visible.translate(0, 41 * row);
                hud.source.label(visible, live.text(id, labels.get(row)), new RectF(15, 152, 379, 186),
                        13, 0xFFEEE8D3); visible.restore(); }); buttons.put(actions.get(i), live.hit(id, bounds));
        }
        // Moves the bottom piece by 41 units per row. With three actions the offset is 149 + 123 −
        // 436 = −164 layout units, or −196.8 after scaling.
        art.bind(live, "menu", scale, scale, 206, 26 + (149 + actions.size() * 41 - 436) * scale, "bottom");
        JSONObject node = art.layout("menu").optJSONArray("children").optJSONObject(25); canvas.save();
        canvas.translate(206, 26); canvas.scale(scale, scale);
        canvas.translate(0, 149 + actions.size() * 41 - 436);
        art.draw(canvas, node, -1f, -1f, false); canvas.restore();
        label(canvas, "notice", npc.notice, 206, 595, 12);
    }

    /**
     * Draws the two halves of the anvil cover, clipped to the opening. openness from 0 to 1 slides
     * the top half up and the bottom half down by up to 78 units each.
     */
    void drawAnvilCovers(Canvas canvas, float openness) {
        Bitmap lock = art.texture("anvil/anvilKilit.png");
        RectF opening = live.rect("anvil-fx", new RectF(370, 79, 686, 237));
        int clip = canvas.save(); canvas.clipRect(opening);
        for (int edge = 0; edge < 2; edge++) {
            RectF destination = new RectF(370, 79 + edge * 79, 686, 158 + edge * 79);
            destination.offset(0, (edge == 0 ? -78 : 78) * openness);
            final int side = edge;
            String id = edge == 0 ? "anvil-cover-top" : "anvil-cover-bottom";
            live.legacy(canvas, id, destination, visible ->
                    visible.drawBitmap(lock, new Rect(2, side == 0 ? 3 : 140, 587,
                    side == 0 ? 140 : 276), destination, art.paint)); }
        canvas.restoreToCount(clip);
    }

    void drawUpgrade(Canvas canvas, WorldSession.Snapshot snapshot) {
        // Unless an anvil request is in flight, a selection that no longer matches the inventory
        // is dropped before drawing.
        if (!state.anvil.busy() && !upgradeSlots.fresh(snapshot)) { upgradeSlots.clear(); tooltip = null; }
        canvas.save(); canvas.translate(LEFT, 0); art.draw(canvas, art.layout("upgrade"), downX - LEFT, downY, pressed && !moved);
        for (JSONObject button : art.nodes("upgrade", "button")) {
            RectF bounds = NpcUiSource.rect(button); RectF hit = NpcUiSource.hit(button); hit.offset(LEFT, 0);
            buttons.put(button.optString("id"), hit); String id = button.optString("id");
            if (id.equals("btn_ok") || id.equals("btn_cancel") || id.equals("btn_review") || id.equals("Chat"))
                CommerceCanvas.sourceLabel(live, hud, canvas, id, id.equals("btn_ok") ? "Confirm" : id.equals("btn_cancel") ? "Cancel" : id.equals("Chat") ? "Chat" : "Preview", bounds, 12, 0xFFFFFFFF); }
        // Bag items placed in the anvil are hidden from their bag cell, so each item shows in only
        // one place.
        for (int cell = 0; cell < 28; cell++) {
            RectF slot = art.area("upgrade", "a_slot_" + cell, true); WorldSession.Item item =
                    state.anvil.displayed(snapshot, 14 + cell);
            if (item != null && item.id > 0 && upgradeSlots.indexOf(14 + cell) < 0) hud.item(canvas, item, slot);
            RectF hit = new RectF(slot); hit.offset(LEFT, 0); cells.put(1000 + cell, hit); }
        for (int cell = 0; cell < 10; cell++) {
            // Anvil cell 0 is the item being upgraded and cells 1 to 9 are materials. They
            // register as 3000 to 3009.
            RectF slot = art.area("upgrade", cell == 0 ? "a_upgrade" : "a_m_" + (cell - 1), false);
            if (upgradeSlots.cells[cell] >= 0) {
                WorldSession.Item item = state.anvil.displayed(snapshot, upgradeSlots.cells[cell]);
                if (item != null) hud.item(canvas, item.id, slot, 1); }
            RectF hit = new RectF(slot); hit.offset(LEFT, 0); cells.put(3000 + cell, hit); }
        if (state.anvil.coversVisible()) {
            canvas.save(); canvas.translate(-LEFT, 0);
            drawAnvilCovers(canvas, state.anvil.coverOpen(WorldCombat.time())); canvas.restore();
            // Redraws each frame while the covers or the effect are visible, so the animation
            // keeps running without new snapshots.
            postInvalidateOnAnimation();
        }
        if (state.anvil.effectVisible(WorldCombat.time())) {
            canvas.save(); canvas.translate(-LEFT, 0);
            live.legacy(canvas, "anvil-fx", new RectF(370, 79, 686, 237), visible -> {
                visible.save(); visible.translate(LEFT, 0);
                art.anvilFx(visible, state.anvil.success, state.anvil.frame(WorldCombat.time()));
                visible.restore();
            }); canvas.restore();
            postInvalidateOnAnimation();
        }
        sourceLabel(canvas, "gold", String.format(Locale.ROOT, "%,d", snapshot.gold), 241, 335, 12);
        if (state.anvil.preview != 0) hud.item(canvas, state.anvil.preview,
                art.area("upgrade", "a_result", false), 1);
        canvas.restore(); label(canvas, "notice", state.anvil.notice, 10, 595, 12);
    }

}
