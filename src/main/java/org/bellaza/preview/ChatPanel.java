/*
 * The chat dock at the bottom left of the world: a row of channel tabs, the game log's lines of
 * the chosen tab (GameLog.view), and an input that sends through GameLog.send. Tabs are view
 * groups; a tab that can be written to sends on its own chat channel, and the notice and info tabs
 * are read-only. A refused line is reported on the info channel. compose writes a line in a
 * dialog instead (the NPC dialogue's Chat button, or a tap on the dock's lines). The dock is placed in the HUD's 1024-unit-wide
 * space, whose height is at least 576 units, and draws in its own WIDTH x HEIGHT units; the
 * reference values tell TopNoticeHud where it sits.
 */
package org.bellaza.preview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.List;

final class ChatPanel extends FrameLayout {
    static final String[] TABS = {"Genel", "Bağırma", "Parti", "Klan", "Duyuru", "Bilgi"};
    /** The chat channel each tab sends on; 0 for the tabs that only read. */
    static final int[] SEND = {1, 5, 3, 6, 0, 0};
    static final float X = 8, GAP = 8, WIDTH = 356, HEIGHT = 150, TAB = 18, INPUT = 24;

    final CombatHud hud;
    final EditText input;
    final Button send;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    int tab;
    long shownRevision = -1;

    ChatPanel(CombatHud hud) {
        super(hud.context);
        this.hud = hud;
        setWillNotDraw(false);
        input = new EditText(hud.context);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setImeOptions(EditorInfo.IME_ACTION_SEND);
        input.setTextColor(0xffffffff);
        input.setHintTextColor(0xff9a9a9a);
        input.setHint("Mesaj yaz");
        input.setBackgroundColor(0xaa000000);
        input.setPadding(6, 0, 6, 0);
        input.setOnEditorActionListener((view, action, event) -> { submit(); return true; });
        send = new Button(hud.context);
        send.setText("Gönder");
        send.setAllCaps(false);
        send.setPadding(0, 0, 0, 0);
        send.setMinWidth(0);
        send.setMinHeight(0);
        send.setTextColor(0xffffffff);
        send.setBackgroundColor(0xff6b252a);
        send.setOnClickListener(view -> submit());
        addView(input);
        addView(send);
    }

    float referenceX() { return X; }
    float referenceGap() { return GAP; }
    float referenceWidth() { return WIDTH; }
    float referenceHeight() { return HEIGHT; }

    float scaleX() {
        return getWidth() / WIDTH;
    }

    float scaleY() {
        return getHeight() / HEIGHT;
    }

    /** Sends the input on the tab's channel; GameLog refuses empty, too long or too fast lines. */
    void submit() {
        String text = input.getText().toString();
        try {
            if (SEND[tab] == 0) throw new IOException("Bu sekmeden mesaj gönderilemez.");
            hud.combat.log.send(SEND[tab], text, hud.combat.session::send, WorldCombat.time());
            input.setText("");
        } catch (IOException refused) {
            hud.combat.info.fail(refused.getMessage());
        }
        invalidate();
    }

    /**
     * Opens the compose dialog on the tab's channel (the first writable one for a read-only tab),
     * seeded with the input's text; a line sent from it leaves the input empty.
     */
    void compose() {
        new SocialComposeDialog(hud.context, hud, false, "", input.getText().toString(), SEND[tab] == 0 ? 0 : tab,
                (channel, receiver, text) -> {
                    hud.combat.log.send(SEND[channel], text, hud.combat.session::send, WorldCombat.time());
                    input.setText("");
                    invalidate();
                }).show();
    }

    /** Redraws when the log has changed. */
    void refresh() {
        if (hud.combat.log.revision != shownRevision) invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        float sx = scaleX();
        int inputTop = Math.round((HEIGHT - INPUT) * scaleY());
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * scaleY());
        send.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * scaleY());
        input.layout(0, inputTop, Math.round((WIDTH - 64) * sx), getHeight());
        send.layout(Math.round((WIDTH - 60) * sx), inputTop, getWidth(), getHeight());
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        float sx = MeasureSpec.getSize(widthSpec) / WIDTH, sy = MeasureSpec.getSize(heightSpec) / HEIGHT;
        input.measure(MeasureSpec.makeMeasureSpec(Math.round((WIDTH - 64) * sx), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.round(INPUT * sy), MeasureSpec.EXACTLY));
        send.measure(MeasureSpec.makeMeasureSpec(Math.round(60 * sx), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.round(INPUT * sy), MeasureSpec.EXACTLY));
    }

    RectF tabBox(int index) {
        float width = WIDTH / TABS.length;
        return new RectF(index * width, 0, (index + 1) * width - 2, TAB);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        shownRevision = hud.combat.log.revision;
        canvas.save();
        canvas.scale(scaleX(), scaleY());
        hud.box(canvas, 0, TAB, WIDTH, HEIGHT - TAB - INPUT, 0x88000000);
        for (int i = 0; i < TABS.length; i++) hud.source.button(canvas, "chat-sekme", TABS[i], tabBox(i), i == tab);
        float size = UiTextSettings.chat(getContext());
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setTextSize(size);
        List<GameLog.Line> lines = hud.combat.log.view(tab);
        float y = HEIGHT - INPUT - 4;
        canvas.clipRect(0, TAB, WIDTH, HEIGHT - INPUT);
        for (int i = lines.size() - 1; i >= 0 && y > TAB; i--, y -= size + 2) {
            GameLog.Line line = lines.get(i);
            paint.setColor(line.color != 0 ? line.color : color(line.channel));
            paint.setShadowLayer(1f, 1f, 1f, 0xff000000);
            canvas.drawText(line.text, 4, y, paint);
        }
        paint.clearShadowLayer();
        canvas.restore();
    }

    /** Colours that tell the channels apart: notices yellow, party green, clan blue, shouts orange. */
    static int color(int channel) {
        return switch (channel) {
            case 0 -> 0xffb9e2ff;
            case 3 -> 0xff8cf08c;
            case 5 -> 0xffffb060;
            case 6 -> 0xff9ab8ff;
            default -> channel >= 7 ? 0xffffff66 : 0xffffffff;
        };
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float y = event.getY() / scaleY();
            for (int i = 0; i < TABS.length; i++)
                if (tabBox(i).contains(event.getX() / scaleX(), y)) {
                    tab = i;
                    invalidate();
                }
            // A tap on the lines writes a line in the compose dialog.
            if (y > TAB && y < HEIGHT - INPUT) compose();
        }
        return true;
    }

    /**
     * Places the dock at the bottom left of a root of the given size: x units scale with the
     * width over 1024, y units with the height over the virtual height (at least 576).
     */
    FrameLayout.LayoutParams place(int rootWidth, int rootHeight) {
        float sx = rootWidth / 1024f, sy = rootHeight / (float) Math.max(576, Math.round(rootHeight * 1024f / rootWidth));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(WIDTH * sx), Math.round(HEIGHT * sy),
                Gravity.BOTTOM | Gravity.START);
        params.leftMargin = Math.round(X * sx);
        params.bottomMargin = Math.round(GAP * sy);
        return params;
    }
}
