/*
 * Shows a confirm control at the nearest warp gate and, once the session reports a new destination
 * list, a dialog for picking a destination. update is meant to be called repeatedly with the
 * current snapshot. Each call recomputes the nearest gate, registers a native world card for it
 * and polls that card for taps. A tap sends the gate index through open and holds further taps
 * until a reply arrives or ten seconds pass. A change in session.zoneTransfer.listRevision counts
 * as the reply: it shows the notice or opens Page, whose choice goes through select. Page lays out
 * and paints from the warp.json layout, with live overriding rectangles, visibility and text.
 */
package org.bellaza.preview;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WarpGatePanel {
    final WorldActivity activity;
    final WorldSession session;
    final IntConsumer open;
    final IntConsumer select;
    final ZoneCatalog catalog;
    final ClassicSkin skin;
    final JSONObject layout;
    final Button confirm;
    final LiveCanvas live;
    final ConfirmCanvas confirmCanvas;
    final PopupWindow confirmWindow;
    final int confirmWidth;
    final int confirmHeight;
    /**
     * Gate found by the latest update, or null when none is near. The click handler reads it, so a
     * tap always targets the gate seen on the last update.
     */
    ZoneCatalog.Gate near;
    Dialog dialog;
    /**
     * Set when a gate request is sent. It is cleared by the ten-second timeout, by a new list
     * revision, or by close.
     */
    boolean waiting;
    long requested;
    /**
     * Last seen zoneTransfer.listRevision. It starts at 0, so any nonzero revision already present
     * on the first update opens the list.
     */
    int listRevision;
    /**
     * Key of the world card currently registered natively, with 0 meaning none. Real keys are
     * always negative, so they never clash with 0. A cardGeneration of -1 forces a rebuild after
     * clearing.
     */
    int cardKey;
    int cardGeneration = -1;

    WarpGatePanel(WorldActivity activity, WorldSession session, ClassicSkin skin, IntConsumer open, IntConsumer select) throws Exception {
        this.activity = activity;
        this.session = session;
        this.skin = skin;
        live = new LiveCanvas(activity, "current-warp");
        confirmCanvas = new ConfirmCanvas(activity, "current-warp-confirm");
        this.open = open;
        this.select = select;
        catalog = new ZoneCatalog(activity);
        // Reads the whole asset in 4096-byte chunks and then parses it as UTF-8 JSON. A missing or
        // malformed asset makes the constructor throw.
        try (InputStream stream = PatchAssets.open(activity, "live/warp.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int read; (read = stream.read(chunk)) > 0;) out.write(chunk, 0, read);
            layout = new JSONObject(out.toString("UTF-8"));
        }
        confirm = new Button(activity) {
            @Override protected void onDraw(Canvas canvas) {
                confirmCanvas.draw(canvas, getWidth(), getHeight(), isPressed());
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Declining ACTION_DOWN outside the drawn shape means the button receives no
                // further events of that gesture.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !confirmCanvas.hit(this, event)) return false;
                // Releasing outside the drawn shape cancels the press instead of clicking.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && !confirmCanvas.hit(this, event)) {
                    // A copy of the event, marked as a cancel, clears the pressed state without
                    // firing a click. The copy came from the event pool, so it is recycled.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                return super.onTouchEvent(event);
            }
        };
        confirmCanvas.live.watch(confirm);
        confirm.setBackgroundColor(Color.TRANSPARENT);
        confirm.setText("");
        confirm.setContentDescription("Gate Confirm");
        confirm.setVisibility(View.GONE);
        // Sizes scale from a 1024-unit-wide reference. For example, a 2048-pixel-wide display
        // gives factor 2, so the button is 200 by 64 pixels.
        float scale = activity.getResources().getDisplayMetrics().widthPixels / 1024f;
        confirmWidth = Math.round(100f * scale);
        confirmHeight = Math.round(32f * scale);
        confirmWindow = new PopupWindow(confirm, confirmWidth, confirmHeight, false);
        confirmWindow.setTouchable(true);
        confirmWindow.setClippingEnabled(true);
        // Ignored with no gate or while a request is pending. Disabling the button until a reply
        // or the timeout stops duplicate requests for the same gate.
        confirm.setOnClickListener(view -> {
            if (near == null || waiting) return;
            waiting = true;
            requested = SystemClock.uptimeMillis();
            open.accept(near.index);
            confirm.setEnabled(false);
        });
    }

    /**
     * blocked, an open dialog, zero hp or no nearby gate each hide the control. The nearest-gate
     * lookup runs on every call regardless.
     */
    void update(WorldSession.Snapshot state, boolean blocked) {
        float[] self = NativeWorld.position();
        near = catalog.nearest(state.zone, state.nation, self[0], self[1]);
        boolean show = !blocked && dialog == null && state.hp > 0 && near != null;
        confirm.setVisibility(show ? View.VISIBLE : View.GONE);
        int[] event = NativeWorld.takeWorldCard(true);
        // A card event whose first value matches this gate's key and whose second value is 1 is
        // treated as a tap. It runs through the same click handler as the button.
        if (show && !waiting && event[0] == -(near.index + 1) && event[1] == 1) {
            confirm.performClick();
        }
        if (show && !waiting) {
            // Gate index 0 gets key -1 and index 4 gets key -5, so a valid key is never the 0 that
            // marks no card.
            int key = -(near.index + 1);
            int generation = confirmCanvas.live.ui.generation();
            // The card is rebuilt only when the gate or the confirm canvas's UI generation
            // changes. For example, walking from gate 3 to gate 4 changes the key from -4 to -5,
            // and the old card is removed before the new one is added.
            if (cardKey != key || cardGeneration != generation) {
                if (cardKey != 0) NativeWorld.removeWorldCard(cardKey);
                // Each hit rectangle of four values gets a leading flag value.
                float[] hitValues = confirmCanvas.hits();
                // Each whole group of four becomes five values. For example, 8 values (two
                // rectangles) become [1,l,t,r,b,1,l,t,r,b]. Integer division drops any trailing
                // values that do not form a full group.
                float[] hits = new float[hitValues.length / 4 * 5];
                for (int hit = 0; hit < hitValues.length / 4; hit++) {
                    hits[hit * 5] = 1f;
                    System.arraycopy(hitValues, hit * 4, hits, hit * 5 + 1, 4);
                }
                // The card is placed 2.6 units above the gate's y coordinate, using the confirm
                // canvas's current pixels and the flagged hit rectangles.
                NativeWorld.worldCard(key, -2, new float[]{near.x, near.y + 2.6f, near.z, 97f, 29f, 0f, 9.5f}, 97, 58,
                        2, confirmCanvas.pixels(), hits);
                cardKey = key;
                cardGeneration = generation;
            }
        } else clearCard();
        if (confirmWindow.isShowing()) confirmWindow.dismiss();
        // After ten seconds with no new list revision, the button is re-enabled and a retry toast
        // is shown.
        if (waiting && SystemClock.uptimeMillis() - requested > 10000L) {
            waiting = false;
            confirm.setEnabled(true);
            Toast.makeText(activity, "Gate yanıtı gelmedi; tekrar deneyebilirsin.", Toast.LENGTH_SHORT).show();
        }
        // A new revision counts as the reply and ends waiting. A non-empty notice wins over the
        // list. If blocked, the revision is still recorded, so that list never opens later.
        if (listRevision != session.zoneTransfer.listRevision) {
            listRevision = session.zoneTransfer.listRevision;
            waiting = false;
            confirm.setEnabled(true);
            if (!session.zoneTransfer.notice.isEmpty()) Toast.makeText(activity, session.zoneTransfer.notice, Toast.LENGTH_LONG).show();
            else if (!blocked && !session.zoneTransfer.warps.isEmpty()) show();
        }
    }

    /**
     * Resets both fields so the next visible update registers a fresh card.
     */
    void clearCard() {
        if (cardKey != 0) NativeWorld.removeWorldCard(cardKey);
        cardKey = 0;
        cardGeneration = -1;
    }

    /**
     * Tears down the card, popup and dialog, then resets waiting. show calls it before building a
     * new dialog, and the Page buttons call it when they finish.
     */
    void close() {
        clearCard();
        confirmWindow.dismiss();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        waiting = false;
        confirm.setEnabled(true);
        confirm.setVisibility(View.GONE);
    }

    /**
     * Linear search over the layout's top-level children by id. A missing id throws JSONException
     * with the id as its message.
     */
    JSONObject node(String id) throws JSONException {
        JSONArray children = layout.getJSONArray("children");
        for (int i = 0; i < children.length(); i++) {
            JSONObject child = children.getJSONObject(i);
            if (id.equals(child.optString("id"))) return child;
        }
        throw new JSONException(id);
    }

    /**
     * The scale is the smaller of width/1024 and (height-20)/482. For example, on 2048×1000 that
     * is min(2, 980/482≈2.03) = 2, giving a 656×964 window. Page computes the same scale, so its
     * content fills the window.
     */
    void show() {
        close();
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new Page());
        dialog.show();
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        float scale = Math.min(activity.getResources().getDisplayMetrics().widthPixels / 1024f,
                (activity.getResources().getDisplayMetrics().heightPixels - 20) / 482f);
        window.setLayout(Math.round(328f * scale), Math.round(482f * scale));
        // The listener clears the field only if it still holds this dialog. A dismiss arriving
        // late from an older dialog therefore cannot drop a newer one.
        Dialog active = dialog;
        dialog.setOnDismissListener(ignored -> {
            if (dialog == active) dialog = null;
        });
    }

    /**
     * Dialog content. Child views sit at rectangles given in layout units and multiplied by scale
     * in onMeasure. onDraw paints the skin images and title beneath them, and live's extras are
     * drawn on top.
     */
    final class Page extends FrameLayout {
        final float scale;
        final Button ok;
        final Button cancel;
        final TextView agreement;
        final List<TextView> rowViews = new ArrayList<>();
        final Map<View, String> nodeIds = new LinkedHashMap<>();
        final Map<View, RectF> defaults = new LinkedHashMap<>();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Holds the session's warp list as it was when the page was built. selected indexes into
         * it and stays -1 until a row is tapped, so OK does nothing before that.
         */
        final List<ZoneTransfer.Warp> rows = session.zoneTransfer.warps;
        int selected = -1;
        /**
         * customGesture is true while a gesture that began on a live action region is being
         * handled. customDown holds that action, and is emptied once the finger moves onto a
         * different action.
         */
        boolean customGesture;
        String customDown = "";
        /**
         * Maps a layout node id to the uid of the live widget whose source carries a matching
         * sourceId. It throws when no such widget exists, so every button node needs one.
         */
        String widgetUid(String nodeId) {
            for (UiStudio.Widget widget : live.screen().widgets) {
                if (nodeId.equals(widget.source.optString("sourceId"))) return widget.uid;
            }
            throw new IllegalStateException("Unknown warp widget " + nodeId);
        }

        Page() {
            super(activity);
            live.watch(this);
            setWillNotDraw(false);
            scale = Math.min(activity.getResources().getDisplayMetrics().widthPixels / 1024f,
                    (activity.getResources().getDisplayMetrics().heightPixels - 20) / 482f);
            ScrollView scroll = new ScrollView(activity);
            scroll.setVerticalScrollBarEnabled(true);
            LinearLayout list = new LinearLayout(activity);
            list.setOrientation(LinearLayout.VERTICAL);
            scroll.addView(list);
            place(scroll, "list", 17, 39, 286, 185);
            agreement = new TextView(activity);
            agreement.setTextColor(0xffe2d6b6);
            agreement.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13f * scale);
            place(agreement, "agreement", 15, 243, 290, 135);
            // Sends the chosen warp's id and then closes the dialog, the card and any pending
            // wait.
            ok = button("Btn_Ok", "Confirm", () -> {
                if (selected < 0) return;
                ZoneTransfer.Warp warp = rows.get(selected);
                select.accept(warp.id);
                close();
            });
            cancel = button("Btn_Cancel", "Cancel", WarpGatePanel.this::close);
            ok.setEnabled(false);
            for (int i = 0; i < rows.size(); i++) {
                ZoneTransfer.Warp warp = rows.get(i);
                TextView row = new TextView(activity);
                row.setText(warp.name);
                // Rows for zones ZoneCatalog does not support are greyed and, when tapped, leave
                // OK disabled.
                row.setTextColor(ZoneCatalog.supported(warp.zone) ? 0xffeee5cf : 0xff777777);
                row.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15f * scale);
                row.setPadding(Math.round(6f * scale), 0, 0, 0);
                row.setGravity(Gravity.CENTER_VERTICAL);
                rowViews.add(row);
                list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        Math.round(29f * scale)));
                int index = i;
                // Highlights only the tapped row, then fills the agreement text with the warp's
                // terms, its cost and, for unsupported zones, a not-installed note.
                row.setOnClickListener(view -> {
                    selected = index;
                    for (int child = 0; child < list.getChildCount(); child++) {
                        list.getChildAt(child).setBackgroundColor(child == index ? 0x88466a84 : Color.TRANSPARENT);
                    }
                    agreement.setText(warp.agreement + "\n\n" + warp.pay + " Noah"
                            + (ZoneCatalog.supported(warp.zone) ? "" : "\nBu bölge henüz yüklü değil."));
                    ok.setEnabled(ZoneCatalog.supported(warp.zone));
                    invalidate();
                });
            }
        }

        /**
         * Records the node id and default rectangle used by onMeasure. The 1×1 params are
         * placeholders until the first measure replaces them.
         */
        void place(View view, String nodeId, float left, float top, float width, float height) {
            nodeIds.put(view, nodeId);
            // Layout coordinates are shifted 6 units to the right.
            defaults.put(view, new RectF(left + 6f, top, left + 6f + width, top + height));
            addView(view, new FrameLayout.LayoutParams(1, 1));
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Each view's rectangle comes from live.hit with its default as fallback. For example,
            // a left of 23 at scale 2 gives a leftMargin of 46. Params are reassigned only when
            // they differ, because setLayoutParams requests another layout pass.
            for (Map.Entry<View, String> entry : nodeIds.entrySet()) {
                RectF base = defaults.get(entry.getKey());
                RectF rect = live.hit(entry.getValue(), base);
                View view = entry.getKey();
                FrameLayout.LayoutParams current = (FrameLayout.LayoutParams) view.getLayoutParams();
                FrameLayout.LayoutParams next = new FrameLayout.LayoutParams(Math.round(rect.width() * scale), Math.round(rect.height() * scale));
                next.leftMargin = Math.round(rect.left * scale);
                next.topMargin = Math.round(rect.top * scale);
                if (current.width != next.width || current.height != next.height
                        || current.leftMargin != next.leftMargin || current.topMargin != next.topMargin) view.setLayoutParams(next);
                view.setVisibility(live.visible(entry.getValue()) ? VISIBLE : GONE);
            }
            CurrentNativeCanvas.applyText(agreement, live, "agreement", scale);
            for (int i = 0; i < rowViews.size(); i++) {
                TextView row = rowViews.get(i);
                CurrentNativeCanvas.applyText(row, live, "row", scale);
                // Rows are shifted by how far live moves the row rectangle from its default at
                // (23, 39). For example, a live top of 45 at scale 2 moves every row down 12
                // pixels. The default height of 29 gives 58-pixel rows.
                RectF rowRect = live.rect("row", new RectF(23f, 39, 309f, 68));
                row.setTranslationX((rowRect.left - 23f) * scale);
                row.setTranslationY((rowRect.top - 39f) * scale);
                // INVISIBLE, not GONE, keeps hidden rows taking up their slots in the list.
                row.setVisibility(live.visible("row") ? VISIBLE : INVISIBLE);
                LinearLayout.LayoutParams current = (LinearLayout.LayoutParams) row.getLayoutParams();
                int rowHeight = Math.round(rowRect.height() * scale);
                if (current.height != rowHeight) {
                    current.height = rowHeight;
                    row.setLayoutParams(current);
                }
            }
            super.onMeasure(widthSpec, heightSpec);
        }

        /**
         * Uses the live widget's colour, size, font and weight when live.styled reports the node
         * as styled. Otherwise it uses the fallbacks with a plain sans-serif face.
         */
        void nativeText(TextView view, String nodeId, float fallbackSize, int fallbackColor) {
            UiStudio.Widget widget = live.screen().widget(nodeId);
            boolean customized = live.styled(nodeId);
            view.setTextColor(customized ? widget.color : fallbackColor);
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (customized ? widget.fontSize : fallbackSize) * scale);
            view.setTypeface(StudioFonts.get(view.getContext(), customized ? widget.font : "sans-serif", customized ? widget.fontWeight : "normal"));
            view.setGravity(nodeId.equals("agreement") ? Gravity.TOP | Gravity.LEFT : Gravity.CENTER_VERTICAL);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Actions are looked up in layout units. A gesture that starts on an action is
            // consumed entirely and clicks only if it lifts on the same action without leaving it.
            // Down on confirm, a move onto cancel, then a lift back on confirm does nothing.
            String action = CommerceCanvas.action(live, event.getX() / scale, event.getY() / scale);
            int gesture = event.getActionMasked();
            if (gesture == MotionEvent.ACTION_DOWN) {
                customDown = action;
                customGesture = !action.isEmpty();
            }
            if (customGesture) {
                if (gesture == MotionEvent.ACTION_MOVE && !action.equals(customDown)) customDown = "";
                if (gesture == MotionEvent.ACTION_UP) {
                    if (action.equals(customDown)) {
                        if (action.equals("confirm")) {
                            if (ok.isEnabled()) ok.performClick();
                        }
                        else if (action.equals("cancel")) cancel.performClick();
                    }
                } else if (gesture != MotionEvent.ACTION_CANCEL && gesture != MotionEvent.ACTION_POINTER_DOWN) return true;
                customGesture = false;
                customDown = "";
                return true;
            }
            return super.dispatchTouchEvent(event);
        }

        /**
         * live extras are painted after the children, in layout units, so they sit above every
         * child view.
         */
        @Override protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            canvas.save();
            canvas.scale(scale, scale);
            live.extras(canvas);
            canvas.restore();
        }

        Button button(String nodeId, String description, Runnable click) {
            Button button = new Button(activity) {
                // Page paints the button images itself from pressed and enabled state, so every
                // state change must repaint the whole page.
                @Override protected void drawableStateChanged() {
                    super.drawableStateChanged();
                    Page.this.invalidate();
                }
            };
            button.setText("");
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setContentDescription(description);
            button.setOnClickListener(view -> click.run());
            try {
                JSONObject region = node(nodeId).getJSONObject("region");
                // The button is registered under the live widget uid rather than the layout id, so
                // onMeasure's live.hit and live.visible look it up by uid.
                place(button, widgetUid(nodeId), region.getInt("left"), region.getInt("top"), region.getInt("width"), region.getInt("height"));
                return button;
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
        }

        /**
         * uv holds fractions of the bitmap. For example, uv [0,0,0.5,0.25] on a 256×128 texture
         * takes source rectangle (0,0,128,32) and stretches it into the region's left, top, right
         * and bottom.
         */
        void image(Canvas canvas, JSONObject node) throws JSONException {
            JSONObject region = node.getJSONObject("region");
            JSONArray uv = node.getJSONArray("uv");
            Bitmap bitmap = skin.image(node.getString("texture"));
            Rect source = new Rect((int) Math.round(uv.getDouble(0) * bitmap.getWidth()), (int) Math.round(uv.getDouble(1) * bitmap.getHeight()),
                    (int) Math.round(uv.getDouble(2) * bitmap.getWidth()), (int) Math.round(uv.getDouble(3) * bitmap.getHeight()));
            canvas.drawBitmap(bitmap, source, new RectF(region.getInt("left"), region.getInt("top"), region.getInt("right"), region.getInt("bottom")), paint);
        }

        /**
         * Each image or button node is drawn through live under the id "source.i". live gets the
         * shifted default rectangle, a state of "disabled", "pressed" or empty, and a callback
         * that paints the skin image.
         */
        @Override protected void onDraw(Canvas screen) {
            super.onDraw(screen);
            screen.save();
            screen.scale(scale, scale);
            try {
                JSONArray children = layout.getJSONArray("children");
                for (int i = 0; i < children.length(); i++) {
                    JSONObject node = children.getJSONObject(i);
                    String type = node.optString("type");
                    if (!type.equals("image") && !type.equals("button")) continue;
                    RectF rect = NpcUiSource.rect(node);
                    rect.offset(6f, 0);
                    String id = "source." + i;
                    // Any button node other than Btn_Ok is bound to the Cancel button.
                    final Button source = type.equals("button")
                            ? (node.optString("id").equals("Btn_Ok") ? ok : cancel) : null;
                    String state = source == null ? "" : !source.isEnabled() ? "disabled" : source.isPressed() ? "pressed" : "";
                    live.draw(screen, id, rect, null, state, canvas -> {
                        canvas.save();
                        // The callback shifts by the same 6 units as the rect offset above,
                        // because image uses the unshifted region.
                        canvas.translate(6f, 0);
                        try {
                            if (source == null) image(canvas, node);
                            else {
                                // Button children hold the normal, pressed and disabled images.
                                JSONArray states = node.getJSONArray("children");
                                // The shared paint is dimmed to alpha 100 for the disabled image
                                // and restored to 255 afterwards. Disabled state picks index 3,
                                // clamped to the last child, so a node with three states uses
                                // index 2.
                                paint.setAlpha(source.isEnabled() ? 255 : 100);
                                image(canvas, states.getJSONObject(Math.min(states.length() - 1,
                                        !source.isEnabled() ? 3 : source.isPressed() ? 1 : 0)));
                                paint.setAlpha(255);
                            }
                        } catch (JSONException error) {
                            throw new IllegalStateException(error);
                        }
                        canvas.restore();
                    });
                }
                // The title goes through live with "Teleport" as its default text. The callback
                // draws live's text for the title in the skin colour at 15 layout units.
                live.draw(screen, "title", new RectF(18f, 11, 298f, 30),
                        "Teleport", "", canvas -> {
                    paint.setColor(0xffeee5cf);
                    paint.setTextSize(15f);
                    canvas.drawText(live.text("title", "Teleport"), 18f, 26, paint);
                });
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
            screen.restore();
        }
    }
}
