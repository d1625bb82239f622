/*
 * A view that draws a nation selection screen from a JSON layout in a 1024×768 design space,
 * letterboxed to fit the display. Transparent Buttons are placed over the drawn button regions to
 * receive touches. The Karus and El Morad buttons record the choice in selected, redraw and report
 * it through choose, while Back runs returnToLogin. onDraw passes every top-level layout node to
 * live.legacy with a callback into rawNode. rawNode picks each button's sprite from the matching
 * Button's enabled, pressed and selected state.
 */
package org.bellaza.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SourceNationPanel extends CurrentNativeCanvas {
    final ClassicSkin skin;
    final JSONObject layout;
    final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    final float scale, left, top;
    final Button karus, elmorad, back;
    final TextView status;
    final List<Button> choices = new ArrayList<>();
    /**
     * 0 until a nation is chosen, then 1 for Karus or 2 for El Morad; only the button handlers
     * change it.
     */
    int selected;

    SourceNationPanel(Context context, ClassicSkin source, IntConsumer choose, Runnable returnToLogin) {
        super(context, "current-nation", 1024.0F, 768.0F, 2);
        skin = source; setBackgroundColor(Color.BLACK); setWillNotDraw(false);
        try (var stream = PatchAssets.open(context, "live/nation-select.json")) {
            var bytes = new java.io.ByteArrayOutputStream(); byte[] chunk = new byte[4096];
            for (int n; (n = stream.read(chunk)) != -1; ) bytes.write(chunk, 0, n);
            layout = new JSONObject(bytes.toString("UTF-8"));
        } catch (Exception e) { throw new IllegalStateException("Nation selection assets missing", e); }
        android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Uniform fit with centring: on a 1920×1080 display the scale is min(1.875, 1.40625) =
        // 1.40625, left is (1920 - 1440) / 2 = 240 and top is 0.
        scale = Math.min(metrics.widthPixels / 1024f, metrics.heightPixels / 768f);
        left = (metrics.widthPixels - 1024 * scale) / 2; top = (metrics.heightPixels - 768 * scale) / 2;
        // selected is set before invalidate and the callback, so the redraw already shows the new
        // choice.
        karus = control("btn_karus_selection", "Karus", () -> { selected = 1; invalidate(); choose.accept(1); });
        elmorad = control("btn_elmo_selection", "El Morad", () -> { selected = 2; invalidate(); choose.accept(2); });
        back = control("btn_back", "Back", returnToLogin);
        // The status label is untagged, so place files it under "status"; its text size follows
        // the screen scale.
        status = new TextView(context); status.setTextColor(0xFFEEE5CF); status.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 17); status.setGravity(Gravity.CENTER); place(status, 120, 635, 784, 45);
    }

    /**
     * Searches only the top-level children, by id; an unknown id throws IllegalArgumentException.
     */
    JSONObject node(String id) { try {
        JSONArray children = layout.getJSONArray("children");
        for (int i = 0; i < children.length(); i++) if (id.equals(children.getJSONObject(i).optString("id"))) return children.getJSONObject(i);
        throw new IllegalArgumentException(id);
    } catch (JSONException e) { throw new IllegalStateException(e); } }
    /**
     * Uses the view's tag as its key, so control must set the tag before calling place.
     */
    void place(View view, float x, float y, float width, float height) { put(view, view.getTag() == null ? "status" : view.getTag().toString(), x, y, width, height); }
    Button control(String id, String description, Runnable action) {
        // The button art is painted by this panel, not by the Button, so every drawable-state
        // change of the Button must redraw the panel.
        Button button = new Button(getContext()) { @Override protected void drawableStateChanged() { super.drawableStateChanged(); SourceNationPanel.this.invalidate(); } };
        // Strips text, background, animator, minimum sizes and padding so the Button is an
        // invisible hit area exactly the size of its region.
        button.setTag(id); button.setContentDescription(description); button.setText(""); button.setBackgroundColor(Color.TRANSPARENT); button.setStateListAnimator(null); button.setMinWidth(0); button.setMinHeight(0); button.setPadding(0, 0, 0, 0);
        button.setOnClickListener(view -> action.run());
        try { JSONObject r = node(id).getJSONObject("region"); place(button, r.getInt("left"), r.getInt("top"), r.getInt("width"), r.getInt("height")); } catch (JSONException e) { throw new IllegalStateException(e); }
        button.setBackgroundColor(Color.TRANSPARENT); choices.add(button); return button;
    }

    /**
     * Converts uv fractions to a source rectangle in pixels and draws it into the region in design
     * units. The colour is reset to opaque white because the Back label leaves its text colour on
     * the shared paint.
     */
    void image(Canvas canvas, JSONObject item) throws JSONException {
        JSONObject r = item.getJSONObject("region"); JSONArray uv = item.getJSONArray("uv");
        Bitmap bitmap = skin.image(item.getString("texture")); if (bitmap == null) throw new IllegalStateException("Nation texture missing");
        Rect source = new Rect((int) Math.round(uv.getDouble(0) * bitmap.getWidth()), (int) Math.round(uv.getDouble(1) * bitmap.getHeight()), (int) Math.round(uv.getDouble(2) * bitmap.getWidth()), (int) Math.round(uv.getDouble(3) * bitmap.getHeight()));
        paint.setColor(0xFFFFFFFF); paint.setStyle(Paint.Style.FILL); canvas.drawBitmap(bitmap, source, new RectF(r.getInt("left"), r.getInt("top"), r.getInt("right"), r.getInt("bottom")), paint);
    }

    void rawNode(Canvas canvas, JSONObject item) throws JSONException {
        String type = item.getString("type");
        if (type.equals("image")) { image(canvas, item); return; }
        if (type.equals("button")) {
            // Any button id other than Back or Karus falls through to El Morad.
            Button control = item.optString("id").equals("btn_back") ? back : item.optString("id").equals("btn_karus_selection") ? karus : elmorad;
            JSONArray children = item.getJSONArray("children");
            // Children 0 to 3 are the normal, pressed, selected and disabled frames. Disabled
            // outranks pressed, and pressed outranks selected.
            int state = !control.isEnabled() ? 3 : control.isPressed() ? 1 : (control == karus && selected == 1) || (control == elmorad && selected == 2) ? 2 : 0;
            image(canvas, children.getJSONObject(state));
            // Children from index 4 on are image overlays drawn over the state frame; nodes of
            // other types are skipped.
            for (int i = 4; i < children.length(); i++) if (children.getJSONObject(i).getString("type").equals("image")) image(canvas, children.getJSONObject(i));
            // The label is centred on x = 500 with its baseline at 727, in design units.
            if (control == back) { paint.setColor(0xFFEEE5CF); paint.setTextSize(22); paint.setTypeface(Typeface.create("serif", Typeface.BOLD)); canvas.drawText("Back", 500 - paint.measureText("Back") / 2, 727, paint); }
            return;
        }
        if (type.equals("base")) {
            JSONArray children = item.getJSONArray("children");
            if (children.length() > 0) image(canvas, children.getJSONObject(0));
        }
    }

    /**
     * Translates and scales the canvas so every layout coordinate is in design units; the saved
     * state is restored once all nodes are drawn.
     */
    @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); int save = canvas.save(); canvas.translate(left, top); canvas.scale(scale, scale); try { JSONArray children = layout.getJSONArray("children"); for (int i = 0; i < children.length(); i++) {
        JSONObject item = children.getJSONObject(i);
        JSONObject region = item.getJSONObject("region");
        // Nodes without an id get "node-" plus their index, so each one passed to live.legacy has
        // a distinct key.
        String id = item.optString("id"); if (id.isEmpty()) id = "node-" + i;
        RectF raw = new RectF(region.getInt("left"), region.getInt("top"), region.getInt("right"), region.getInt("bottom"));
        live.legacy(canvas, id, raw, c -> { try { rawNode(c, item); } catch (JSONException e) { throw new IllegalStateException(e); } });
    } } catch (JSONException e) { throw new IllegalStateException(e); } canvas.restoreToCount(save); }
}
