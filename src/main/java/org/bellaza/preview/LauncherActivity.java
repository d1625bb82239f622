/*
 * The program's start: the launcher screen. LauncherArt fills the window and ClassicLauncher sits
 * over it in a centred box of its 1280x780 design aspect, so the drawn scenery shows at the sides
 * of a wider screen. Option opens the options dialog and the × button closes the app.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.FrameLayout;

public final class LauncherActivity extends Activity {
    ClassicSkin skin;
    ClassicLauncher launcher;
    GameAudio audio;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        skin = new ClassicSkin(this);
        audio = new GameAudio(this);
        FrameLayout root = new FrameLayout(this);
        root.addView(new LauncherArt(this), new FrameLayout.LayoutParams(-1, -1));
        launcher = new ClassicLauncher(this, skin);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float scale = Math.min(metrics.widthPixels / 1280f, metrics.heightPixels / 780f);
        root.addView(launcher, new FrameLayout.LayoutParams(Math.round(1280 * scale),
                Math.round(780 * scale), Gravity.CENTER));
        launcher.option.setOnClickListener(view -> GameSettings.show(this, audio));
        launcher.close.setOnClickListener(view -> finishAndRemoveTask());
        setContentView(root);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        skin.close();
        audio.close();
    }
}
