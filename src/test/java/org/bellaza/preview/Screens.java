package org.bellaza.preview;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** What a user does to the screens: wait for them, find a control by its text, tap a drawn point. */
final class Screens {
    /** Points the server setting at the stand-in, starts the program and waits for its update check. */
    static ActivityController<LauncherActivity> launch(StandInServer server) {
        RuntimeEnvironment.getApplication().getSharedPreferences("server", 0).edit()
                .putString("host", "127.0.0.1").putInt("port", server.port())
                .putString("manifest", server.manifestUrl()).putString("home", server.homeUrl()).commit();
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity activity = controller.get();
        until(() -> activity.launcher.start.isEnabled() || activity.launcher.progress.failed);
        return controller;
    }

    /** Logs in as demo, picks the first channel and waits for the character list. */
    static void toCharacters(LauncherActivity activity) {
        activity.launcher.start.performClick();
        click(activity.root, "İntroyu geç");
        activity.account.setText("demo");
        activity.password.setText("demo123");
        click(activity.root, "Giriş");
        until(() -> activity.servers != null);
        activity.servers.connect.performClick();
        activity.servers.connect.performClick();
        until(() -> activity.characters != null);
    }

    /** From the character list, Start, then the world activity that the launcher started. */
    static ActivityController<WorldActivity> enterWorld(LauncherActivity activity) {
        click(activity.root, "Başla");
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(WorldActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
    }

    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            if (System.currentTimeMillis() > end) fail("timed out");
            SystemClock.sleep(5);
        }
    }

    /** The shown control with this text or, for one without text, this content description. */
    static View find(View view, String text) {
        if (view.isShown() && (view instanceof TextView && ((TextView) view).getText().toString().equals(text)
                || text.contentEquals(String.valueOf(view.getContentDescription())))) return view;
        if (view instanceof ViewGroup)
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static EditText field(View view) {
        if (view instanceof EditText && view.isShown()) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                EditText found = field(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) fail("no control " + text);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    static View dialogContent() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Draws the view as the user sees it, then taps the point given in its width x height design space. */
    static void tap(View view, float x, float y, float width, float height) {
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
        float px = x * view.getWidth() / width, py = y * view.getHeight() / height;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, px, py, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        ShadowLooper.idleMainLooper();
    }
}
