/*
 * Chat compose dialog in which a custom view paints design art scaled to the screen and turns
 * touches into codes: 0 to 3 pick a channel, 4 sends and 5 cancels. Real EditText fields for the
 * message and, in private mode, the recipient are laid over the art. show sets the scale and only
 * then positions the fields. Sending goes through the Submit callback, and any IOException is
 * shown in the error label instead of closing the dialog.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.IOException;

final class SocialComposeDialog extends Dialog {
    /**
     * Failures are reported by throwing IOException, whose message becomes the dialog's error
     * text.
     */
    interface Submit { void send(int channel, String receiver, String text) throws IOException; }
    final boolean privateMessage;
    final String fixedRecipient;
    final EditText recipient, input;
    final View canvas;
    final OriginalEventUi art;
    final Submit submit;
    /**
     * pressed holds the code under the current touch or -1 for none; channel is passed on send
     * even for private messages.
     */
    int channel, pressed = -1;
    /**
     * Design units to pixels; stays 1 until show runs.
     */
    float scale = 1;
    String error = "";

    SocialComposeDialog(Activity activity, CombatHud hud, boolean privateMessage,
                        String fixedRecipient, String seed, int channel, Submit submit) {
        super(activity);
        this.privateMessage = privateMessage;
        this.fixedRecipient = fixedRecipient;
        this.channel = channel;
        this.submit = submit;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        art = new OriginalEventUi(hud, privateMessage ? "chat-original-compose-private"
                : "chat-original-compose");
        FrameLayout root = new FrameLayout(activity);
        recipient = new EditText(activity);
        input = new EditText(activity);
        recipient.setSingleLine();
        input.setSingleLine();
        recipient.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
        // fixedRecipient must be non-null because show and submit call isEmpty on it.
        recipient.setText(fixedRecipient);
        input.setText(seed);
        for (EditText field : new EditText[]{recipient, input}) {
            field.setTextColor(0xfff0e5c7);
            field.setBackgroundColor(Color.TRANSPARENT);
            field.setPadding(3, 0, 3, 0);
            field.setTextSize(16f);
        }
        canvas = new View(activity) {
            @Override protected void onDraw(Canvas c) {
                // Art is drawn in design coordinates under the scale; save and restore keep the
                // scale from leaking into later drawing.
                c.save();
                c.scale(scale, scale);
                art.image(c, "background");
                art.image(c, "frame");
                art.image(c, "title");
                if (privateMessage) {
                    art.image(c, "recipient-label");
                    art.image(c, "recipient-frame");
                } else {
                    for (int i = 0; i < 4; i++) {
                        art.draw(c, "channel-" + i, null,
                                SocialComposeDialog.this.channel == i);
                    }
                }
                art.image(c, "message-frame");
                art.label(c, "error", error);
                art.draw(c, "send", null, pressed == 4);
                art.draw(c, "cancel", null, pressed == 5);
                c.restore();
            }

            @Override public boolean onTouchEvent(MotionEvent event) {
                // Dividing by scale maps touches back to the unscaled rectangles used by hit.
                float x = event.getX() / scale, y = event.getY() / scale;
                int hit = hit(x, y);
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        pressed = hit;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (hit != pressed) {
                            pressed = -1;
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        pressed = -1;
                        break;
                    // An action fires only when the finger lifts on the target it went down on;
                    // moving off it or adding a second pointer clears pressed, which cancels the
                    // press.
                    case MotionEvent.ACTION_UP:
                        int action = pressed;
                        pressed = -1;
                        if (action == hit) {
                            if (action >= 0 && action < 4) {
                                SocialComposeDialog.this.channel = action;
                            } else if (action == 5) {
                                dismiss();
                            } else if (action == 4) {
                                submit();
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Every event redraws so the pressed highlight follows the finger.
                invalidate();
                return true;
            }
        };
        root.addView(canvas, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The fields are added after the canvas, so they sit on top of it and take their own
        // touches.
        root.addView(input);
        if (privateMessage) {
            root.addView(recipient);
        }
        setContentView(root);
    }

    /**
     * Channel tabs are skipped for private messages, so 0 to 3 never come back there; the first
     * matching rectangle wins.
     */
    int hit(float x, float y) {
        if (!privateMessage) {
            for (int i = 0; i < 4; i++) {
                if (art.rect("channel-" + i).contains(x, y)) {
                    return i;
                }
            }
        }
        if (art.rect("send").contains(x, y)) {
            return 4;
        }
        if (art.rect("cancel").contains(x, y)) {
            return 5;
        }
        return -1;
    }

    void place(EditText field, String id) {
        UiStudio.Widget widget = art.screen.widget(id);
        field.setTextColor(widget.color);
        // Sizes are in raw pixels, design value times scale; a 16-unit font at scale 3.2 becomes
        // 51.2 px.
        field.setTextSize(TypedValue.COMPLEX_UNIT_PX, widget.fontSize * scale);
        field.setTypeface(StudioFonts.get(field.getContext(),
                widget.font, widget.fontWeight));
        field.setVisibility(art.screen.visible(widget) ? View.VISIBLE : View.GONE);
        RectF rect = art.rect(id);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Math.round(rect.width() * scale), Math.round(rect.height() * scale));
        params.leftMargin = Math.round(rect.left * scale);
        params.topMargin = Math.round(rect.top * scale);
        field.setLayoutParams(params);
    }

    @Override public void show() {
        super.show();
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Fits a 600 by 300 reference; 1920 by 1080 gives min(3.2, 3.6) = 3.2, and the window
        // becomes the design screen size times that.
        scale = Math.min(metrics.widthPixels / 600f, metrics.heightPixels / 300f);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setLayout(Math.round(art.screen.width * scale),
                Math.round(art.screen.height * scale));
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Placement must follow the scale update or the fields would be laid out at scale 1.
        place(input, "message");
        if (privateMessage) {
            place(recipient, "recipient");
            // A preset recipient is shown but locked; the field is editable only when none was
            // given.
            recipient.setEnabled(fixedRecipient.isEmpty());
        }
        input.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    void submit() {
        try {
            String text = input.getText().toString();
            // Blank text fails through the same catch as send failures, so its message ends up in
            // the error label.
            if (text.trim().isEmpty()) {
                throw new IOException("Mesaj yaz");
            }
            submit.send(channel, fixedRecipient.isEmpty()
                    ? recipient.getText().toString() : fixedRecipient, text);
            // The input is cleared and the dialog closed only after send returns without throwing.
            input.setText("");
            dismiss();
        } catch (IOException error) {
            this.error = error.getMessage();
            canvas.invalidate();
        }
    }
}
