/*
 * Shows a floating party panel with each member's health and mana bars, or a centered invite
 * prompt while an invitation is pending. refresh copies the party state from the combat HUD under
 * its lock. It then hides everything, shows the invite dialog, or places the popup at a saved
 * fractional position. onDraw rebuilds the member and remove hit rectangles in unscaled panel
 * units on every frame, and onTouchEvent reads them on release to call Actions. A 500 ms hold
 * without movement turns the touch into a drag, which moves the popup and saves its position when
 * the finger lifts.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

final class PartyHud extends View {
    /**
     * Callbacks fired only from onTouchEvent on finger release; nothing is sent while actions is
     * null.
     */
    interface Actions {
        void permit(boolean accepted);

        void promote(int member);

        void remove(int member);

        void select(int member);
    }

    /**
     * Panel units are laid out for a 1024-wide reference and multiplied by scale, so at a
     * 2048-pixel decor width and 100 percent party size the panel is 384 pixels wide.
     */
    static final float WIDTH = 192f;
    static final float ROW = 31f;
    final Activity activity;
    final CombatHud hud;
    final PopupWindow window;
    final Bitmap atlas;
    final Bitmap plates;
    /**
     * Non-null only while the invite prompt is up; during that time this view is hosted by the
     * dialog instead of the popup window.
     */
    Dialog inviteDialog;
    /**
     * Records the inviter the prompt was last reset for, so answering blocks a second reply to the
     * same invite until the inviter changes or the prompt closes.
     */
    int shownInviter = -1;
    boolean answering;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final SocialCanvas normalUi;
    final SocialCanvas inviteUi;
    /**
     * Keyed by member id and refilled on every draw, so a release is tested against the layout
     * that was last drawn.
     */
    final Map<Integer, RectF> memberHits = new HashMap<>();
    final Map<Integer, RectF> removeHits = new HashMap<>();
    Actions actions;
    float scale = 1f;
    /**
     * screenX and screenY are the popup's top-left in decor pixels; raw and start values are
     * captured at touch down so a drag can be applied as an offset or undone; down values are in
     * panel units for press highlighting.
     */
    float screenX;
    float screenY;
    float rawX;
    float rawY;
    float downX;
    float downY;
    float startX;
    float startY;
    boolean moved;
    boolean pressed;
    boolean dragging;
    final Handler handler = new Handler(Looper.getMainLooper());
    // A long press without movement starts dragging the panel.
    final Runnable hold = () -> {
        if (!pressed || moved || this.state.inviter >= 0) {
            return;
        }
        dragging = true;
        menu = -1;
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        invalidate();
    };
    /**
     * Id of the member whose promote row is open, or -1; while open it adds one 31-unit row to the
     * height.
     */
    int menu = -1;
    /**
     * A private copy replaced by refresh, so drawing and touch handling never hold the combat
     * lock.
     */
    PartyState state = new PartyState();

    PartyHud(Activity activity, CombatHud hud) {
        super(activity);
        this.activity = activity;
        this.hud = hud;
        // Two layouts are kept, and art picks the invite one whenever an inviter is set.
        normalUi = new SocialCanvas(hud, "current-social-party", this);
        inviteUi = new SocialCanvas(hud, "current-social-party-invite", this);
        atlas = load("message");
        plates = load("plates");
        // Created at 1x1 and not focusable; place gives it the real size when it is first shown.
        window = new PopupWindow(this, 1, 1, false);
        window.setSplitTouchEnabled(true);
        setContentDescription("Parti üyeleri, can ve mana");
    }

    SocialCanvas art() {
        return state.inviter >= 0 ? inviteUi : normalUi;
    }

    /**
     * Any failure yields null; image and dispose check for null, so a missing asset only skips
     * drawing.
     */
    Bitmap load(String name) {
        try (InputStream input = PatchAssets.open(activity, "live/ui/social/" + name + ".png")) {
            return BitmapFactory.decodeStream(input);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Height in panel units: 112 for the invite, otherwise a 22-unit title plus 31 per member,
     * plus 31 for an open menu. With three members and the menu open that is 22 + 93 + 31 = 146.
     */
    float height() {
        return state.inviter >= 0 ? 112f : state.members.size() * ROW + 22f + (menu >= 0 ? ROW : 0);
    }

    void refresh(boolean visible) {
        synchronized (hud.combat) {
            state = hud.combat.state.partyState.copy();
        }
        // Passing false, or having no members and no invite, hides both windows and clears press
        // and drag state, so a later show doesn't resume an old gesture.
        if (!visible || (state.members.isEmpty() && state.inviter < 0)) {
            handler.removeCallbacks(hold);
            pressed = false;
            dragging = false;
            closeInvite();
            window.dismiss();
            return;
        }
        // Closes the promote row if its member has left the party.
        if (!state.contains(menu)) {
            menu = -1;
        }
        View parent = activity.getWindow().getDecorView();
        // Without a window token the decor isn't attached and the popup can't be shown, so the new
        // state is kept but nothing is placed.
        if (parent.getWindowToken() == null) {
            return;
        }
        // The invite ignores the party-size setting. At a 1920-pixel width and a size of 80, the
        // panel gets 1.875 * 0.8 = 1.5.
        scale = parent.getWidth() / 1024f * (state.inviter >= 0 ? 1f : GameSettings.partySize(activity) / 100f);
        setAlpha(1f);
        int width = Math.round(WIDTH * scale);
        int height = Math.round(height() * scale);
        if (state.inviter >= 0) {
            showInvite(width, height);
            invalidate();
            return;
        }
        closeInvite();
        SharedPreferences prefs = GameSettings.prefs(activity);
        if (!dragging) {
            // Saved positions are fractions of the free space; party-x 0.5 with a 1920 width and a
            // 288 panel gives 816. Both defaults scale with the width. While dragging, the finger
            // position wins over the saved value.
            screenX = prefs.contains("party-x") ? prefs.getFloat("party-x", 0f)
                    * Math.max(0, parent.getWidth() - width) : parent.getWidth() * 4 / 1024f;
            screenY = prefs.contains("party-y") ? prefs.getFloat("party-y", 0f)
                    * Math.max(0, parent.getHeight() - height) : parent.getWidth() * 110 / 1024f;
        }
        place(width, height);
        invalidate();
    }

    void detach() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /**
     * On the first call the view is moved from the popup into a dialog; later calls only resize
     * that dialog.
     */
    void showInvite(int width, int height) {
        handler.removeCallbacks(hold);
        dragging = false;
        // A different inviter resets the answered and pressed flags for the new prompt.
        if (shownInviter != state.inviter) {
            shownInviter = state.inviter;
            answering = false;
            pressed = false;
        }
        if (inviteDialog == null) {
            // The view is taken out of the popup and its parent before being given to the dialog,
            // since a view can have only one parent.
            window.dismiss();
            detach();
            window.setContentView(null);
            inviteDialog = new Dialog(activity);
            inviteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            inviteDialog.setContentView(this);
            // Back and outside touches do not dismiss the prompt; it closes only through refresh
            // or dispose.
            inviteDialog.setCancelable(false);
            inviteDialog.setCanceledOnTouchOutside(false);
            inviteDialog.show();
            Window dialog = inviteDialog.getWindow();
            // No animation, no dimming and a transparent background, so only the drawn frame
            // appears over the game.
            dialog.setWindowAnimations(0);
            dialog.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setGravity(Gravity.CENTER);
            hud.matchGameWindow(inviteDialog);
        }
        inviteDialog.getWindow().setLayout(width, height);
    }

    /**
     * Returns the view to the popup's content; the popup itself is shown again later by place.
     */
    void closeInvite() {
        if (inviteDialog == null) {
            return;
        }
        inviteDialog.dismiss();
        inviteDialog = null;
        detach();
        window.setContentView(this);
        shownInviter = -1;
        answering = false;
        pressed = false;
    }

    /**
     * Clamps the position so the panel stays inside the decor, pinned to 0 if the panel is larger
     * than it. An already showing popup is moved and resized, otherwise it is shown at that spot.
     */
    void place(int width, int height) {
        View parent = activity.getWindow().getDecorView();
        screenX = Math.max(0, Math.min(screenX, parent.getWidth() - width));
        screenY = Math.max(0, Math.min(screenY, parent.getHeight() - height));
        if (window.isShowing()) {
            window.update(Math.round(screenX), Math.round(screenY), width, height);
        } else {
            window.setWidth(width);
            window.setHeight(height);
            window.showAtLocation(parent, Gravity.TOP | Gravity.LEFT, Math.round(screenX), Math.round(screenY));
        }
    }

    /**
     * Stores the inverse of the refresh calculation. The divisor is at least 1, so a panel as wide
     * as the screen saves 0 instead of dividing by zero.
     */
    void savePosition() {
        View parent = activity.getWindow().getDecorView();
        GameSettings.prefs(activity).edit()
                .putFloat("party-x", screenX / Math.max(1, parent.getWidth() - window.getWidth()))
                .putFloat("party-y", screenY / Math.max(1, parent.getHeight() - window.getHeight())).apply();
    }

    void image(Canvas canvas, Bitmap bitmap, Rect source, RectF target) {
        if (bitmap == null) {
            return;
        }
        // Opaque white keeps the bitmap at full alpha, since the shared paint may still hold the
        // translucent frame fill color.
        paint.setColor(Color.WHITE);
        canvas.drawBitmap(bitmap, source, target, paint);
    }

    void button(Canvas canvas, String label, RectF rect, boolean pressed) {
        hud.source.button(canvas, "chat-sekme", label, rect, pressed || this.pressed && !moved
                && rect.contains(downX, downY));
    }

    /**
     * The default rectangles match those drawn for the invite buttons, so the tap test and the
     * highlight use the same area.
     */
    RectF accept() {
        return inviteUi.hit("accept", new RectF(8, 77, 92, 104));
    }

    RectF refuse() {
        return inviteUi.hit("refuse", new RectF(99, 77, 183, 104));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Everything below is drawn in panel units; hit rectangles are stored in those units too.
        canvas.scale(scale, scale);
        SocialCanvas ui = art();
        // Cleared first, so members who have left don't keep stale tap areas.
        memberHits.clear();
        removeHits.clear();
        RectF frame = new RectF(0, 0, WIDTH, height());
        // Only the frame goes through the opacity layer; the invite is always opaque. An opacity
        // setting of 60 gives an alpha of 153.
        int save = canvas.saveLayerAlpha(null, state.inviter < 0
                ? Math.round(GameSettings.partyOpacity(activity) * 255 / 100f) : 255);
        // The lambda paints a dark fill and a nine-slice border as the frame's own drawing.
        ui.image(canvas, "frame", frame, c -> {
            paint.setColor(0xe5080908);
            c.drawRect(frame, paint);
            hud.source.nine(c, "info-cerceve-9slice", frame, 20, 20, 20, 20, 4f);
        });
        canvas.restoreToCount(save);
        ui.label(canvas, "title", "PARTY", new RectF(5, 1, 187, 20), 13, 0xffffdfa0);
        if (state.inviter >= 0) {
            ui.label(canvas, "inviter", state.inviteName, new RectF(7, 27, 185, 48), 13, 0xffffe184);
            ui.label(canvas, "message", "Partiye davet ediyor", new RectF(7, 48, 185, 68), 11, 0xffffffff);
            ui.button(canvas, "accept", "Kabul", new RectF(8, 77, 92, 104), pressed && !moved && accept().contains(downX, downY));
            ui.button(canvas, "refuse", "Reddet", new RectF(99, 77, 183, 104), pressed && !moved && refuse().contains(downX, downY));
            ui.extras(canvas);
            // Undoes the scale save before the early return for the invite layout.
            canvas.restore();
            return;
        }
        int self = hud.combat.state.socketId;
        double now = WorldCombat.time();
        for (int i = 0; i < state.members.size(); i++) {
            PartyState.Member member = state.members.get(i);
            float y = 22 + i * ROW;
            String id = "member-" + i;
            RectF row = new RectF(4, y, 188, y + ROW - 1);
            memberHits.put(member.id, ui.hit(id, row));
            if (member.id == hud.combat.target) {
                ui.box(canvas, id, row, 0x66549955);
            }
            ui.label(canvas, id + "-number", Integer.toString(i + 1), new RectF(5, y + 6, 22, y + 30), 14, 0xffffd45e);
            ui.label(canvas, id + "-name", member.name, new RectF(24, y, 156, y + 13), 11, 0xffffdf61);
            // For the local player the bars read the live combat state instead of the party entry.
            int hp = member.id == self ? hud.combat.state.hp : member.hp;
            int maxHp = member.id == self ? hud.combat.state.maxHp : member.maxHp;
            int mp = member.id == self ? hud.combat.state.mp : member.mp;
            int maxMp = member.id == self ? hud.combat.state.maxMp : member.maxMp;
            TargetInspection.Actor profile = hud.combat.inspection.actor(member.id, now);
            int tint = profile == null ? 0 : profile.tint();
            // Without a profile tint, status bits pick one: bit 2 gives 3, bit 4 gives 1, bit 8
            // gives 4, any other nonzero status gives 5. So status 6 gives 3, and status 0 keeps
            // 0.
            if (tint == 0 && member.status != 0) {
                tint = (member.status & 2) != 0 ? 3 : (member.status & 4) != 0 ? 1
                        : (member.status & 8) != 0 ? 4 : 5;
            }
            RectF life = new RectF(25, y + 14, 153, y + 23);
            RectF power = new RectF(25, y + 25, 153, y + 30);
            // Source row of the bar graphic in the atlas, chosen by tint.
            int gauge = tint == 0 ? 462
                    : tint == 1 ? 416
                    : tint == 3 ? 389
                    : tint == 4 ? 430
                    : 403;
            ui.image(canvas, id + "-hp", life, c -> meter(c, life, hp, maxHp, gauge));
            ui.image(canvas, id + "-mp", power, c -> meter(c, power, mp, maxMp, 403));
            ui.label(canvas, id + "-health", hp + " / " + maxHp, life, 8, 0xffffffff);
            RectF leader = new RectF(157, y + 1, 169, y + 13);
            // The leader mark is cut from the plates bitmap.
            if (member.id == state.leader) {
                ui.image(canvas, id + "-leader", leader,
                        c -> image(c, plates, new Rect(291, 249, 318, 276), leader));
            }
            // A leader sees a remove button on every row; other members see one only on their own
            // row.
            if (self == state.leader || member.id == self) {
                RectF remove = new RectF(169, y + 13, 188, y + 32);
                removeHits.put(member.id, ui.button(canvas, id + "-remove", "×", remove,
                        pressed && !moved && ui.hit(id + "-remove", remove).contains(downX, downY)));
            }
        }
        // The promote row sits directly under the last member, at 22 + n * 31.
        if (menu >= 0) {
            float y = 22 + state.members.size() * ROW;
            ui.button(canvas, "promote", "Lider yap", new RectF(7, y + 2, 99, y + 28), false);
            ui.button(canvas, "cancel", "Vazgeç", new RectF(103, y + 2, 184, y + 28), false);
        }
        ui.extras(canvas);
        canvas.restore();
    }

    /**
     * Paints a dark background, then clips the bar strip to the filled fraction. For 75 of 300 on
     * a 128-wide bar that is 0.25 * 128 = 32 units. A total of 0 is divided as 1, and the fraction
     * is clamped to 0..1.
     */
    void meter(Canvas canvas, RectF rect, int value, int total, int row) {
        paint.setColor(0xff101010);
        canvas.drawRect(rect, paint);
        int save = canvas.save();
        canvas.clipRect(rect.left, rect.top, rect.left + rect.width() * Math.max(0f, Math.min(1f, value / (float) Math.max(1, total))),
                rect.bottom);
        // A 170x10 strip of the atlas is stretched over the whole bar and trimmed by the clip.
        image(canvas, atlas, new Rect(325, row, 495, row + 10), rect);
        canvas.restoreToCount(save);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch points are converted to panel units so they compare directly with the stored hit
        // rectangles.
        float px = event.getX() / scale;
        float py = event.getY() / scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> {
                downX = px;
                downY = py;
                rawX = event.getRawX();
                rawY = event.getRawY();
                startX = screenX;
                startY = screenY;
                moved = false;
                dragging = false;
                pressed = true;
                // After 500 ms, hold starts a drag only if the finger is still down, hasn't moved
                // and no invite is shown.
                handler.postDelayed(hold, 500);
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_MOVE -> {
                if (dragging) {
                    // Raw screen coordinates are used because the window moves under the finger,
                    // which would shift view-local coordinates.
                    screenX = startX + event.getRawX() - rawX;
                    screenY = startY + event.getRawY() - rawY;
                    place(window.getWidth(), window.getHeight());
                    return true;
                }
                // Once the finger passes the touch slop, moved stays set for the rest of the
                // gesture and cancels the pending hold.
                moved |= Math.hypot(event.getRawX() - rawX, event.getRawY() - rawY)
                        > ViewConfiguration.get(activity).getScaledTouchSlop();
                if (moved) {
                    handler.removeCallbacks(hold);
                }
                return true;
            }
            case MotionEvent.ACTION_UP -> {
                handler.removeCallbacks(hold);
                if (dragging) {
                    savePosition();
                    pressed = false;
                    dragging = false;
                    invalidate();
                    return true;
                }
                pressed = false;
                invalidate();
                // A moved finger is never treated as a tap.
                if (moved || actions == null) {
                    return true;
                }
                if (state.inviter >= 0) {
                    // Only one reply is sent per invite; more taps are ignored until the inviter
                    // changes.
                    if (answering) {
                        return true;
                    }
                    // The layout's extra controls can also answer, with 1 meaning accept and 2
                    // meaning refuse.
                    int button = inviteUi.live.extraHit(px, py);
                    boolean take = accept().contains(px, py) || button == 1;
                    boolean decline = refuse().contains(px, py) || button == 2;
                    if (take || decline) {
                        answering = true;
                        actions.permit(take);
                    }
                    return true;
                }
                boolean handled = false;
                // The remove button lies inside its row's rectangle, so it is checked first and
                // wins over selecting that member.
                for (PartyState.Member member : state.members) {
                    RectF remove = removeHits.get(member.id);
                    RectF card = memberHits.get(member.id);
                    if (remove != null && remove.contains(px, py)) {
                        actions.remove(member.id);
                        handled = true;
                        break;
                    }
                    if (card != null && card.contains(px, py)) {
                        actions.select(member.id);
                        // The promote row opens only when the local player leads and taps someone
                        // else; any other card tap closes it.
                        menu = state.leader == hud.combat.state.socketId && member.id != state.leader
                                ? member.id : -1;
                        handled = true;
                        break;
                    }
                }
                if (!handled && menu >= 0) {
                    int button = normalUi.live.extraHit(px, py);
                    if (button == 1) {
                        actions.promote(menu);
                        menu = -1;
                    } else if (button == 2) {
                        menu = -1;
                    }
                    float y = 22 + state.members.size() * ROW;
                    if (normalUi.hit("promote", new RectF(7, y + 2, 99, y + 28)).contains(px, py)) {
                        actions.promote(menu);
                        menu = -1;
                    } else if (normalUi.hit("cancel", new RectF(103, y + 2, 184, y + 28)).contains(px, py)) {
                        menu = -1;
                    }
                }
                // Refreshing resizes the popup, since opening or closing the menu changes the
                // height.
                refresh(true);
                return true;
            }
            // A second finger or a cancel aborts the gesture: a drag snaps back to where it
            // started, and setting moved stops the final release from counting as a tap.
            case MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_CANCEL -> {
                handler.removeCallbacks(hold);
                if (dragging) {
                    screenX = startX;
                    screenY = startY;
                    place(window.getWidth(), window.getHeight());
                }
                dragging = false;
                moved = true;
                pressed = false;
                invalidate();
                return true;
            }
        }
        return true;
    }

    /**
     * After the bitmaps are recycled this view must not be drawn again, so dispose comes last.
     */
    void dispose() {
        handler.removeCallbacks(hold);
        closeInvite();
        window.dismiss();
        if (atlas != null) {
            atlas.recycle();
        }
        if (plates != null) {
            plates.recycle();
        }
    }
}
