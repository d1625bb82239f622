/*
 * Paints the launcher background. When the skin supplies launcher.jpg, the image is scaled to
 * cover the view, centred, cropped evenly and darkened with a translucent layer. Otherwise a night
 * scene is drawn in a fixed 1280×720 design space scaled to the view: sky gradient and glow,
 * crescent moon, layered ridges, five roofed blocks, ground, a bottom fade, gold frame lines and
 * dots.
 */
package org.bellaza.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/** Launcher background: the skin's launcher image, or drawn scenery when it is missing. */
final class LauncherArt extends View {
    /**
     * One paint reused for every shape; colour and shader are set before each use.
     */
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ClassicSkin skin;

    LauncherArt(Context context) {
        super(context);
        skin = new ClassicSkin(context);
        // Purely decorative, so accessibility services skip it.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Points are x,y pairs starting at the first pair, and the path closes back to it, so an even
     * count of at least 2 is required.
     */
    private void shape(Canvas canvas, int color, float... points) {
        ink.setColor(color);
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
        path.close();
        canvas.drawPath(path, ink);
    }

    @Override protected void onDraw(Canvas canvas) {
        if (skin.image("launcher.jpg") != null) {
            Bitmap art = skin.image("launcher.jpg");
            // Cover scaling takes the larger ratio: a 1080×2400 view and a 1280×720 image give
            // about 3.33, making the image about 4267 wide, with the overflow split between both
            // sides.
            float scale = Math.max((float) getWidth() / art.getWidth(), (float) getHeight() / art.getHeight());
            float width = art.getWidth() * scale, height = art.getHeight() * scale;
            skin.art(canvas, "launcher.jpg", new RectF(
                    (getWidth() - width) / 2f, (getHeight() - height) / 2f,
                    (getWidth() + width) / 2f, (getHeight() + height) / 2f));
            ink.setColor(0x55000000);
            canvas.drawRect(0, 0, getWidth(), getHeight(), ink);
            return;
        }
        // Clears shader, colour and stroke width left from the previous frame; reset also drops
        // anti-aliasing, so it is set again.
        ink.reset();
        ink.setAntiAlias(true);
        canvas.save();
        // Width and height scale independently, so the scene stretches when the view is not 16:9.
        canvas.scale(getWidth() / 1280f, getHeight() / 720f);
        // Sky gradient, glow and crescent moon.
        ink.setShader(new LinearGradient(0, 0, 1280, 720,
                new int[]{0xff172b39, 0xff0c1722, 0xff080e16}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, 1280, 720, ink);
        ink.setShader(null);
        ink.setShader(new RadialGradient(320, 280, 400,
                new int[]{0x443a8492, 0x00203b49}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, 800, 720, ink);
        ink.setShader(null);
        ink.setColor(0x22bfe9eb);
        canvas.drawCircle(315, 211, 100, ink);
        ink.setColor(0xff182e3c);
        // The second, opaque circle, offset up and right, covers most of the first and leaves only
        // its crescent edge visible.
        canvas.drawCircle(347, 186, 99, ink);
        // Ridge silhouettes.
        shape(canvas, 0xff172b35, 0,431, 117,259, 183,334, 320,211, 442,362,
                549,253, 771,455, 860,720, 0,720);
        shape(canvas, 0xff11212b, 0,520, 143,409, 292,450, 458,343,
                670,530, 881,460, 998,720, 0,720);
        for (int i = 0; i < 5; i++) {
            // Block tops follow 452 - 9·|2 - i|: 434, 443, 452, 443, 434 for x = 102, 198, 294,
            // 390, 486, so the middle block stands lowest.
            float x = 102 + i * 96, hillTop = 452 - 9 * Math.abs(2 - i);
            ink.setColor(0xff08141e);
            canvas.drawRect(x, hillTop, x + 58, 637, ink);
            // The roof overhangs the block by 10 on each side and rises 72 above its top.
            shape(canvas, 0xff0b1720, x - 10, hillTop, x + 29, hillTop - 72, x + 68, hillTop);
            ink.setColor(0x88b18d55);
            canvas.drawRect(x + 25, hillTop + 36, x + 32, hillTop + 58, ink);
        }
        ink.setColor(0xff09141d);
        canvas.drawRect(106, 538, 547, 674, ink);
        shape(canvas, 0xff071019, 0,640,138,604,286,650,400,605,
                642,634,822,720,0,720);
        // Bottom fade, frame lines and scattered dots.
        ink.setShader(new LinearGradient(0, 450, 0, 720, 0x00070e15, 0xff070e15, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 450, 1280, 720, ink);
        ink.setShader(null);
        ink.setColor(0xffcbb07b);
        ink.setStrokeWidth(1);
        canvas.drawLine(48, 40, 1232, 40, ink);
        canvas.drawLine(48, 680, 1232, 680, ink);
        for (int i = 0; i < 38; i++) {
            // Every third dot gets alpha 0x88 and the rest 0x33; the shift binds before the OR.
            ink.setColor((i % 3 == 0 ? 0x88 : 0x33) << 24 | 0xd7b57e);
            // Positions wrap by modulo: i = 1 lands at (217, 173) and i = 5 at (165, 505).
            canvas.drawCircle(60 + i * 157 % 680, 90 + i * 83 % 550, i % 3 == 0 ? 1.8f : 1f, ink);
        }
        // Undoes the design-space scale so later drawing on this canvas is unaffected.
        canvas.restore();
    }
}
