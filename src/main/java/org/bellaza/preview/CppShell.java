/*
 * Connects a native UI engine to Android views through the native methods declared here. Native
 * code decides the layout, stacking and drawing, and this class builds and updates the matching
 * Android objects: Pane views or popups, text fields, dialogs, GL surfaces and a full-screen
 * bitmap overlay. It also answers native callbacks for text measurement, bitmaps, audio, haptics,
 * preferences, an encrypted vault, HTTP streams and files. A static boot must run first; it stores
 * the application context, initialises the native side and checks that Skia is available. After
 * that, each Choreographer frame sends a native event and then calls syncNow, which pulls a packed
 * pane list and reconciles the views with it. Each pane asks native code for draw command bytes,
 * which Skia plays into a bitmap that is then blitted to the view. Live instances sit in a weak
 * set so invalidateAll can reach them, and destroy tears everything down before it releases the
 * native handle.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.OpenableColumns;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AtomicFile;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Only SHELLS is guarded by a lock. The pane, field, dialog and GL maps are plain HashMaps, used
 * from main-looper callbacks such as the frame callback, view events and dialog listeners.
 */
final class CppShell {
/**
 * Extends Error rather than RuntimeException. The catch (RuntimeException) blocks in onDraw, the
 * frame callback and warmDraw therefore do not swallow it, and it propagates out of the drawing
 * code.
 */
static final class SkiaFailure extends Error { SkiaFailure(String m, Throwable c){super(m,c);} }
/**
 * Counts consecutive failed Skia calls across all panes and bitmaps. Any successful call resets it
 * to zero.
 */
private static int skiaFails;
private static final int SKIA_FAILS = 3;
static {
        // Runs during class initialisation, so every native method below is bound before any
        // static or instance member is used.
        System.loadLibrary("openko_preview");
}
/**
 * Set once by boot to the application context. Almost every static helper dereferences it, so boot
 * must have run before any of them is called.
 */
static Context app;
/**
 * Always ends by throwing SkiaFailure after logging and adding a crash note, so it never returns
 * normally to its caller.
 */
static void skiaFatal(String why, Throwable cause) {
    String message = "Arayüz çizicisi (Skia) çalışmıyor: " + why
            + ". Uygulama kapatılıyor; çökme raporu bir sonraki açılışta gösterilir.";
    Log.e("CrossTestSkia", message, cause);
    CrashLog.note("skia-fatal " + why);
    throw new SkiaFailure(message, cause);
}
/**
 * Treats a throw from skiaAvailable, for example a missing native symbol, the same as a false
 * result. Both go to skiaFatal, and the throwable is passed along as the cause when one exists.
 */
static void skiaCheck() {
    boolean loaded = false;
    Throwable cause = null;
    try { loaded = skiaAvailable(); } catch (Throwable t) { cause = t; }
    if (!loaded) skiaFatal("yerel Skia kitaplığı yüklenemedi", cause);
}
/**
 * render selects skiaRender, which draws into a registry bitmap; otherwise skiaPlay draws a pane
 * frame. An exception is fatal at once. A false result is tolerated twice: the log shows 1/3 and
 * then 2/3, and the third consecutive false raises the count to 3 and calls skiaFatal. One success
 * in between resets the count to zero.
 */
static boolean skiaCall(boolean render, byte[] commands, Bitmap target) {
    boolean ok;
    try {
        ok = render ? skiaRender(app.getAssets(), commands, target)
                    : skiaPlay(app.getAssets(), commands, target);
    } catch (Throwable t) {
        skiaFatal("SkiaPlayer istisnası (" + t + ")", t);
        return false;
    }
    if (ok) { skiaFails = 0; return true; }
    Log.w("CrossTestSkia", "SkiaPlayer kareyi çizemedi (" + (skiaFails + 1) + "/" + SKIA_FAILS + ")");
    if (++skiaFails >= SKIA_FAILS) skiaFatal("art arda " + SKIA_FAILS + " çizim hatası", null);
    return false;
}
static native boolean skiaAvailable();
static native boolean skiaPlay(AssetManager assets, byte[] commands, Bitmap target);
static native boolean skiaRender(AssetManager assets, byte[] commands, Bitmap target);
static native void nativeInit(Context app, AssetManager assets);
static native long loginCreate(CppShell shell, int[] root, float density, int width, int height);
static native long worldCreate(CppShell shell, int[] root, float density, int width, int height);
static native void worldResult(long handle, boolean ok, String exit);
static native void voiceReady(long handle, boolean output, String device);
static native void voicePull(long handle, short[] samples);
static native void voiceCapture(long handle, short[] samples);
static native void run(long handle);
static native String inputSubmit(int id, int selected, String account, String value);
static native void inputDismissed(int id, String value);
static native void paneFieldChanged(long handle, int id);
static native void paneFieldSubmitted(long handle, int id);
static native boolean passwordGo(long handle);
static native void inputCancel(int id);
static native void confirmResult(int id, boolean ok);
static native void clanSymbolSelected(long handle, long requestId, String fileName, byte[] png, String error);
static native void inputChanged(int id, String value);
static native void crashInit(String appName, int code, String gameVersion);
static native void crashNote(String key);
static native String crashTrace();
/**
 * Request id of the single outstanding clan-symbol pick, with zero meaning none is pending. A
 * newer pick overwrites it, so finishClanSymbol drops any result that carries an older id.
 */
private long pendingClanSymbol = 0L;
/**
 * Request code used with startActivityForResult. onClanSymbol itself does not check the code, so
 * it must only be called with results for this request.
 */
static final int CLAN_SYMBOL_REQUEST = 72;
/**
 * Process-wide map from integer ids to Bitmaps, shared by all shells and by native code. Failure
 * paths below return id 0, and the bridge overlay treats 0 as "no bitmap".
 */
static final DisplayListPlayer.Bitmaps registry = new DisplayListPlayer.Bitmaps();
/**
 * Font lookups made while playing display lists are resolved by name through PatchAssets.
 */
static final DisplayListPlayer player = new DisplayListPlayer(registry, name -> PatchAssets.font(app, name));
/**
 * Forwards every audio-focus change to native audioEvent with handle 0, op 3 and the focus change
 * code as the state.
 */
static final AudioManager.OnAudioFocusChangeListener focusListener = c -> audioEvent(0, 3, c, 0);
/**
 * A single daemon thread, so vibrations run one at a time and never keep the process alive.
 */
private static final ExecutorService hapticExec = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "MobileKOHaptic"); t.setDaemon(true); return t; });
private static Vibrator hapticVibrator;
/**
 * Boxed so that null means the device has not been probed yet. vibrateNow fills hapticHas and
 * hapticAmp on its first run.
 */
private static Boolean hapticHas;
private static Boolean hapticAmp;
/**
 * True when the debug haptic system property is set; it turns on per-impact logging in vibrateNow.
 */
private static volatile boolean hapticLog;
/**
 * One prebuilt effect per haptic level 1 to 3, indexed by level minus one. The effects are built
 * only on API 26 and above.
 */
private static final VibrationEffect[] impactEffects = new VibrationEffect[3];
private static final AudioAttributes impactAttributes = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
/**
 * Set while a vibration is queued or running. Further vibrate calls are dropped until the task
 * clears it, so at most one waits.
 */
private static final AtomicBoolean hapticQueued = new AtomicBoolean();
static Bitmap bitmapOf(int id) { return registry.get(id); }
/**
 * Evaluated once at class load. It switches on touch logging and the per-frame and per-pane timing
 * statistics.
 */
static final boolean DEBUG_TOUCH = Log.isLoggable("CrossTestShell", Log.DEBUG);
static boolean trace() { return DEBUG_TOUCH; }
static native boolean touch(long handle, int root, int action, int pointer, int[] ids, float[] points, double etime);
static native void refresh(long window, int[] packed);
static native void event(long handle, int type, int data);
static native int[] sync(long handle);
static native byte[] draw(long handle, int id, int width, int height);
static native void glEvent(long handle, int operation, int arg0, int arg1, int arg2);
static native void bridgeCopied(long handle, int request, int status, int bitmap);
static native void bridgeDrawn(long handle);
/**
 * Main-looper handler used to run posted native tasks, deferred syncs and PixelCopy completions.
 */
static final Handler main = new Handler(Looper.getMainLooper());
/**
 * A GLES surface that forwards its lifecycle to native glEvent, tagged with its handle and
 * operation key. Codes sent are 0 for created, 1 for size changed with width and height, 2 for
 * each frame, and 3 then 4 on detach. The renderer callbacks arrive on the GL thread, while the
 * detach events arrive on the main thread.
 */
final class Gl extends GLSurfaceView implements GLSurfaceView.Renderer {
    final long handle; final int operation;
    Gl(long handle, int operation) {
        super(activity); this.handle = handle; this.operation = operation;
        // Requests a GLES 3 context with 8-bit RGB and no alpha, a 24-bit depth buffer and no
        // stencil. It keeps the EGL context across pauses.
        setEGLContextClientVersion(3); setEGLConfigChooser(8, 8, 8, 0, 24, 0);
        setPreserveEGLContextOnPause(true); setRenderer(this);
    }
    @Override public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        glEvent(handle, operation, 0, 0, 0);
    }
    @Override public void onSurfaceChanged(GL10 gl, int width, int height) {
        glEvent(handle, operation, 1, width, height);
    }
    @Override public void onDrawFrame(GL10 gl) {
        glEvent(handle, operation, 2, 0, 0);
    }
    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        glEvent(handle, operation, 3, 0, 0);
        glEvent(handle, operation, 4, 0, 0);
    }
}
/**
 * One native-drawn rectangle, keyed by a native id. When popups is true it lives inside its own
 * PopupWindow over anchor; otherwise it is a child of layer or top. syncNow sets its geometry and
 * flags through place.
 */
final class Pane extends View {
    /**
     * x, y, w and h are pixel bounds in anchor or root coordinates. attached tracks whether the
     * pane is currently shown, and several methods return early when it is false.
     */
    final int id; int x, y, w, h, flags; boolean attached;
    /**
     * Offscreen ARGB bitmap matching the view size, reused across frames and replaced only when
     * the size changes.
     */
    private Bitmap skiaTarget;
    PopupWindow popup; FrameLayout popupContent;
    Pane(int id) { super(activity); this.id = id; setWillNotDraw(false); }
    /**
     * Reads these flag bits: 1 touchable, 2 redraw, 4 split touch (used in configureWorldPopup),
     * 16 host in top, 64 panel window type, and bits 16 to 30 a slide-in time in milliseconds. For
     * example, flags 0x00C80003 give time 0xC8, which is 200 ms, plus touchable and redraw. The
     * pane then jumps to translation fromX and animates back to 0.
     */
    void place(int px, int py, int pw, int ph, int flags, float alpha, float fromX) {
        boolean moved = px != x || py != y || pw != w || ph != h;
        x = px; y = py; w = pw; h = ph; this.flags = flags;
        if (getAlpha() != alpha) setAlpha(alpha);
        int time = (flags >>> 16) & 0x7fff;
        // Cancels any running slide so that a repeated slide restarts from fromX instead of
        // continuing the old one.
        if (time > 0) { animate().cancel(); setTranslationX(fromX); animate().translationX(0).setDuration(time).start(); }
        // In popup mode the window is updated only when the bounds or touchability changed, so a
        // pane that does not move causes no popup update on each frame.
        if (popups) {
            if (popup != null) {
                boolean touchable = (flags & 1) != 0;
                boolean touchChanged = popup.isTouchable() != touchable;
                if (touchChanged) popup.setTouchable(touchable);
                if (moved || touchChanged) popup.update(px, py, pw, ph, true);
            }
        } else if (moved && attached) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
            lp.width = pw; lp.height = ph; lp.leftMargin = px; lp.topMargin = py; setLayoutParams(lp);
        }
        // A pane field's offsets are relative to its pane, so moving the pane in view mode
        // re-places the field. In popup mode the field sits inside popupContent and moves along
        // with the window.
        if (moved && attached && !popups && paneFields.containsKey(id)) fieldChanged();
        if ((flags & 2) != 0) invalidate();
    }
    /**
     * The field tag holds {px, py, width, height} relative to the pane. View mode adds the pane's
     * x and y; popup mode uses the offsets as they are. If the target container changed, the field
     * is reparented and fieldsMoved is set so that syncNow brings fields to the front.
     */
    void fieldChanged() {
        if (!attached) return;
        EditText field = paneFields.get(id);
        if (field != null) {
            int[] p = (int[]) field.getTag();
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(p[2], p[3]);
            lp.gravity = Gravity.TOP | Gravity.START;
            lp.leftMargin = p[0] + (popups ? 0 : x); lp.topMargin = p[1] + (popups ? 0 : y);
            ViewGroup target = popups ? popupContent
                    : (flags & 16) != 0 && top != null ? top : layer;
            if (field.getParent() == target) field.setLayoutParams(lp);
            else { detach(field); target.addView(field, lp); fieldsMoved = true; }
        }
        // A popup is focusable and asks for the soft keyboard only while it hosts a field.
        // Otherwise it uses INPUT_METHOD_NOT_NEEDED.
        if (popup != null) {
            popup.setFocusable(field != null);
            popup.setInputMethodMode(field != null ? PopupWindow.INPUT_METHOD_NEEDED
                    : PopupWindow.INPUT_METHOD_NOT_NEEDED);
            popup.update();
        }
    }
    /**
     * Returns at once if already attached. In popup mode, if anchor has no window token yet, the
     * popup is not shown and attached resets to false; the attach loop in the next syncNow tries
     * again. The popup starts out focusable only when a field already exists for this id.
     */
    void attach() {
        if (attached) return; attached = true;
        if (popups) {
            detach(this); popupContent = new FrameLayout(activity);
            popupContent.addView(this, new FrameLayout.LayoutParams(-1, -1));
            popup = new PopupWindow(popupContent, w, h, paneFields.containsKey(id));
            configureWorldPopup(popup, flags);
            if (anchor.getWindowToken() != null) popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
            else attached = false;
        } else {
            // View mode adds the pane to top when flag 16 is set and top exists, and to layer
            // otherwise. The final fieldChanged call then positions any field the pane owns.
            detach(this);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
            lp.gravity = Gravity.TOP | Gravity.START; lp.leftMargin = x; lp.topMargin = y;
            ((flags & 16) != 0 && top != null ? top : layer).addView(this, lp);
        }
        fieldChanged();
    }
    /**
     * Returns if not attached. In popup mode the window is dismissed and dropped, so the next
     * attach builds a new PopupWindow.
     */
    void remove() {
        if (!attached) return; attached = false;
        if (popups) {
            if (popup != null) popup.dismiss();
            popup = null; popupContent = null;
        } else detach(this);
    }
    /**
     * In popup mode, raising removes the pane. The attach loop in syncNow then shows a new window,
     * which stacks above those shown earlier. View mode only reorders the child within its parent.
     */
    void raise() { if (attached) { if (popups) remove(); else bringToFront(); } }
    /**
     * Returns false when the view has no size yet or Skia fails. The old target is recycled before
     * a resized one is allocated, so only one target bitmap per pane holds pixels.
     */
    private boolean skiaDraw(Canvas canvas, byte[] commands) {
        int width = getWidth(), height = getHeight();
        if (width <= 0 || height <= 0) return false;
        if (skiaTarget == null || skiaTarget.getWidth() != width || skiaTarget.getHeight() != height) {
            if (skiaTarget != null) skiaTarget.recycle();
            skiaTarget = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        if (!skiaCall(false, commands, skiaTarget)) return false;
        canvas.drawBitmap(skiaTarget, 0, 0, null);
        return true;
    }
    /**
     * Asks native draw for command bytes at the current view size; null or empty output draws
     * nothing. A RuntimeException from playback is logged and the frame is skipped, while
     * SkiaFailure still propagates. Timing is collected only when DEBUG_TOUCH is on.
     */
    @Override protected void onDraw(Canvas canvas) {
        if (destroyed || handle == 0) return;
        long start = DEBUG_TOUCH ? System.nanoTime() : 0;
        byte[] commands = CppShell.draw(handle, id, getWidth(), getHeight());
        if (commands != null && commands.length > 0) {
            try { skiaDraw(canvas, commands); }
            catch (RuntimeException e) { Log.e("CrossTestShell", "play " + id, e); }
        }
        if (DEBUG_TOUCH) {
            long spent = System.nanoTime() - start; statDraws++; statDrawNs += spent;
            if (commands != null) statBytes += commands.length;
            // Each per-pane row holds the draw count in slot 0 and the total nanoseconds in slot
            // 1. stats reads these rows to pick the worst pane.
            long[] row = statPane.get(id); if (row == null) statPane.put(id, row = new long[2]);
            row[0]++; row[1] += spent;
        }
    }
    /**
     * A pane without flag 1 returns false, so the touch goes to whatever lies beneath it. Each
     * pointer sends four floats: local x and y, then screen x and y using the event's
     * raw-minus-local offset. For example, with pointer 0 at local (10, 20) and raw (110, 220),
     * the offset is (100, 200), so a second pointer at local (30, 40) gets screen (130, 240).
     */
    @Override public boolean onTouchEvent(MotionEvent e) {
        if (destroyed || handle == 0 || (flags & 1) == 0) return false;
        int count = e.getPointerCount(); int[] ids = new int[count]; float[] points = new float[count * 4];
        float dx = e.getRawX() - e.getX(), dy = e.getRawY() - e.getY();
        for (int i = 0; i < count; i++) {
            ids[i] = e.getPointerId(i); int o = i * 4;
            points[o] = e.getX(i); points[o + 1] = e.getY(i);
            points[o + 2] = e.getX(i) + dx; points[o + 3] = e.getY(i) + dy;
        }
        // The boolean from native touch becomes the view's consumption result.
        boolean consumed = touch(handle, id, e.getActionMasked(), e.getActionIndex(), ids, points, e.getEventTime());
        if (DEBUG_TOUCH && e.getActionMasked() != MotionEvent.ACTION_MOVE)
            Log.d("CrossTestShell", "touch pane=" + id + " action=" + e.getActionMasked() + " x=" + points[0] + " y=" + points[1] + " -> " + consumed);
        return consumed;
    }
}
/**
 * popups is fixed at construction and chooses between PopupWindow panes and in-layer views for the
 * life of the shell. fieldsMoved is set when a field is reparented and cleared by syncNow once
 * fields are brought forward.
 */
final boolean popups; boolean fieldsMoved;
final Activity activity;
/**
 * Native handle for this shell. Every callback checks that it is non-zero, and destroy clears it
 * before its final event.
 */
long handle; boolean destroyed;
/**
 * When root is null, layer stays null and anchor becomes the decor view. In that case the bridge
 * and top containers are never created.
 */
final FrameLayout root, layer; FrameLayout top;
final View anchor;
/**
 * Full-size overlay image above the panes (elevation 10000), below top (elevation 20000).
 * bridgeBitmap is its registry id, with 0 meaning none.
 */
ImageView bridge;
int bridgeBitmap;
/**
 * order is the pane id order from the last sync. syncNow compares the new order with it to decide
 * whether to restack.
 */
final Map<Integer, Pane> panes = new HashMap<>();
final List<Integer> order = new ArrayList<>();
/**
 * fields holds text fields keyed by string id and placed in root coordinates. paneFields holds at
 * most one field per pane id, placed relative to that pane.
 */
final Map<String, EditText> fields = new HashMap<>();
/**
 * Open dialogs keyed by their native id, so closeDialog and destroy can dismiss them. Each
 * dialog's dismiss listener removes its own entry.
 */
final Map<Integer, Dialog> dialogs = new HashMap<>();
final Map<Integer, Gl> gl = new HashMap<>();
final Map<Integer, EditText> paneFields = new HashMap<>();
/**
 * Exists only while GL surface 0 shows its static artwork. While it exists, showField changes GL
 * surface 0's render mode and bridgeCopy captures this view instead of the surface.
 */
private ImageView staticLoginBackdrop;
/**
 * Scratch bitmap shared by all warm panes. It grows but never shrinks, and syncNow recycles it
 * once no warm record remains.
 */
private Bitmap warmTarget;
/**
 * Guards against posting the frame callback twice. The callback also clears it when it stops
 * itself.
 */
boolean framing;
/**
 * On each vsync it sends native event 8, runs syncNow, then posts itself again. Once the shell is
 * destroyed or the handle is zero, it clears framing and stops, so startFrames can restart it
 * later. The repost asks for 1 ms later, which still lands on the next vsync; it keeps a looper
 * that is run until idle (Robolectric's, whose clock jumps to each vsync) from running frames
 * forever.
 */
final Choreographer.FrameCallback frame = new Choreographer.FrameCallback() {
    @Override public void doFrame(long now) {
        if (destroyed || handle == 0) { framing = false; return; }
        long start = DEBUG_TOUCH ? System.nanoTime() : 0;
        try { event(handle, 8, 0); syncNow(); } catch (RuntimeException e) { Log.e("CrossTestShell", "frame", e); }
        if (DEBUG_TOUCH) stats(now, System.nanoTime() - start);
        Choreographer.getInstance().postFrameCallbackDelayed(this, 1);
    }
};
/**
 * Counters for the current statistics window. They are filled only when DEBUG_TOUCH is on and
 * reset by stats every two seconds.
 */
long statStart, statDrawNs, statFrameNs, statBytes; int statDraws, statFrames, statRecreated;
final Map<Integer, long[]> statPane = new HashMap<>();
void voiceStart(long handle) { PartyVoiceAudio.start(activity, handle); }
String[] voiceDevices(boolean output) { return PartyVoiceAudio.devices(activity, !output); }
void voiceDevicesSet(String input, String output) { PartyVoiceAudio.selectDevices(input, output); }
void voiceStop() { activity.runOnUiThread(PartyVoiceAudio::stop); }
/**
 * Each call replaces the contents of party-voice-debug.txt with this single line, because
 * writeFile opens the file without append.
 */
void voiceDiagnostic(long handle, String message) {
    String line = "PartyVoice " + message + PartyVoiceAudio.outputDiagnostics(handle);
    Log.i("PartyVoice", line);
    writeFile("party-voice-debug.txt", line + "\n");
}
/**
 * Runs once per process; later calls return at once, even from another activity. nativeInit needs
 * app and its assets, skiaCheck then calls into the loaded native library, and hapticProbe may
 * queue a vibration that needs app.
 */
static void boot(Context context) {
    if (app != null) return;
    app = context.getApplicationContext();
    CrashLog.init(app);
    nativeInit(app, app.getAssets());
    skiaCheck();
    hapticProbe();
}
/**
 * The preview is enabled only for builds marked debuggable in the application info.
 */
static boolean previewEnabled() {
    return (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
}
/**
 * Uses internal files storage when external storage is unavailable and getExternalFilesDir returns
 * null.
 */
static String previewHome() {
    File files = app.getExternalFilesDir(null);
    return new File(files == null ? app.getFilesDir() : files, "ui-studio-preview").getAbsolutePath();
}
/**
 * task is a native pointer that is handed back to native run on the main looper. A delay of zero
 * or less posts without delay.
 */
static void post(long task, int delay) {
    Runnable runnable = () -> run(task);
    if (delay <= 0) main.post(runnable);
    else main.postDelayed(runnable, delay);
}
static boolean onMain() { return Looper.myLooper() == Looper.getMainLooper(); }
/**
 * Calls boot first so app is set before anything else. With a root, it stacks layer, then bridge,
 * then top inside root; GL surfaces are later inserted at index 0, below all three.
 */
CppShell(Activity activity, FrameLayout root, boolean popups) {
    this.activity = activity; this.popups = popups; boot(activity);
    this.root = root; synchronized (SHELLS) {SHELLS.add(this);}
    if (root != null) {
        layer = new FrameLayout(activity);
        root.addView(layer, new FrameLayout.LayoutParams(-1, -1));
        anchor = root;
        // Stretches the registry bitmap over the view with filtering and reports bridgeDrawn after
        // each draw. This includes an empty draw on a sized view, and a recycled bitmap also skips
        // the super draw. While the view has zero size it invalidates itself again instead of
        // reporting.
        bridge = new ImageView(activity) {
            final Rect dst = new Rect(); final Paint pt = new Paint(Paint.FILTER_BITMAP_FLAG);
            @Override protected void onDraw(Canvas canvas) {
                Bitmap b = bridgeBitmap == 0 ? null : registry.get(bridgeBitmap);
                int cw = getWidth(), ch = getHeight();
                if (b == null || b.isRecycled() || cw < 1 || ch < 1) {
                    if (cw > 0 && ch > 0 && b == null) super.onDraw(canvas);
                    if (cw < 1 || ch < 1) invalidate(); else if (handle != 0) bridgeDrawn(handle);
                    return;
                }
                dst.set(0, 0, cw, ch); canvas.drawBitmap(b, null, dst, pt);
                if (handle != 0) bridgeDrawn(handle);
            }
        };
        bridge.setScaleType(ImageView.ScaleType.FIT_XY);
        bridge.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        bridge.setElevation(10000);
        // Being clickable lets the visible overlay take touches, so they do not reach the panes
        // beneath it.
        bridge.setClickable(true);
        bridge.setVisibility(View.GONE);
        root.addView(bridge, new FrameLayout.LayoutParams(-1, -1));
        top = new FrameLayout(activity); top.setElevation(20000);
        root.addView(top, new FrameLayout.LayoutParams(-1, -1));
    } else { layer = null; anchor = activity.getWindow().getDecorView(); }
}
/**
 * Opens the system document picker for any file type. If no picker exists, native code gets an
 * error result at once through finishClanSymbol.
 */
void pickClanSymbol(long requestId) {
    pendingClanSymbol = requestId;
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE); intent.setType("*/*");
    try { activity.startActivityForResult(intent, CLAN_SYMBOL_REQUEST); }
    catch (ActivityNotFoundException e) { finishClanSymbol(requestId, "", null, "Dosya seçici açılamadı."); }
}
/**
 * Drops any result whose request id is no longer pending, or that arrives when the shell has no
 * handle. The pending id is cleared before native code is notified, so each request is answered at
 * most once.
 */
private void finishClanSymbol(long requestId, String name, byte[] png, String message) {
    if (pendingClanSymbol != requestId || handle == 0) return;
    pendingClanSymbol = 0; clanSymbolSelected(handle, requestId, name, png, message);
}
/**
 * A cancelled pick or a missing uri reports an empty name, a null png and an empty message.
 * Reading happens on a separate thread, and every outcome returns to the UI thread before it
 * reaches native code.
 */
void onClanSymbol(int code, Intent data) {
    long requestId = pendingClanSymbol; if (requestId == 0) return;
    Uri uri = data == null ? null : data.getData();
    if (code != Activity.RESULT_OK || uri == null) { finishClanSymbol(requestId, "", null, ""); return; }
    new Thread(() -> {
        // The 4 MiB limit (4194304 bytes) is checked before each write, so the buffer never
        // exceeds it. After 128 full 32 KiB reads the size equals the limit exactly, and any
        // further byte throws.
        final int limit = 4 * 1024 * 1024;
        try {
            ContentResolver resolver = activity.getContentResolver();
            try (Cursor c = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                    null, null, null); InputStream in = resolver.openInputStream(uri)) {
                if (c == null || !c.moveToFirst() || in == null)
                    throw new IOException("Arma dosyası açılamadı.");
                String name = c.getString(c.getColumnIndexOrThrow(
                        OpenableColumns.DISPLAY_NAME));
                // A display name longer than 255 characters is rejected.
                if (name == null || name.length() > 255)
                    throw new IOException("Geçersiz dosya adı.");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[32 * 1024]; int read;
                while ((read = in.read(buffer)) > 0) {
                    if (out.size() + read > limit)
                        throw new IOException("Arma dosyası en fazla 4 MB olabilir.");
                    out.write(buffer, 0, read);
                }
                byte[] bytes = out.toByteArray(); String outName = name;
                // The extension is the text after the last dot, compared in lower case. Only jpg
                // and jpeg are transcoded; other files are passed on exactly as read. For example,
                // "crest.JPG" becomes PNG bytes named "crest.png".
                String ext = name.substring(name.lastIndexOf('.') + 1)
                        .toLowerCase(Locale.ROOT);
                if (ext.equals("jpg") || ext.equals("jpeg")) {
                    // A bounds-only decode checks the MIME type and that each side is between 1
                    // and 1024 pixels before the full decode allocates any pixels.
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
                    if (!"image/jpeg".equals(opts.outMimeType) || opts.outWidth < 1
                            || opts.outWidth > 1024 || opts.outHeight < 1
                            || opts.outHeight > 1024)
                        throw new IOException("JPEG boyutu 1–1024 piksel olmalı.");
                    opts.inJustDecodeBounds = false;
                    Bitmap image = BitmapFactory.decodeByteArray(
                            bytes, 0, bytes.length, opts);
                    if (image == null) throw new IOException("JPEG dosyası okunamadı.");
                    try {
                        // The byte buffer is reused for the PNG output, which must also fit within
                        // the limit. The decoded bitmap is recycled whether the conversion
                        // succeeds or throws.
                        out.reset();
                        if (!image.compress(Bitmap.CompressFormat.PNG, 100, out)
                                || out.size() > limit)
                            throw new IOException("JPEG dönüştürülemedi.");
                        bytes = out.toByteArray(); outName = name.substring(0, name.lastIndexOf('.')) + ".png";
                    } finally { image.recycle(); }
                }
                final String fileName = outName; final byte[] png = bytes;
                activity.runOnUiThread(() -> finishClanSymbol(
                        requestId, fileName, png, ""));
            }
        } catch (Exception e) {
            activity.runOnUiThread(() -> finishClanSymbol(
                    requestId, "", null,
                    "Arma dosyası okunamadı veya 4 MB sınırını aşıyor."));
        }
    }, "ClanSymbolReader").start();
}
/**
 * Weak keys mean that registration does not keep a shell alive. The set's own monitor guards both
 * adding shells and taking snapshots.
 */
private static final Set<CppShell> SHELLS = Collections.newSetFromMap(new WeakHashMap<>());
/**
 * Takes a snapshot under the lock and then posts invalidations outside it. postInvalidate can be
 * called from any thread.
 */
static void invalidateAll() {
    List<CppShell> live; synchronized (SHELLS) {live = new ArrayList<>(SHELLS);}
    for (CppShell shell : live) if (!shell.destroyed)
        for (Pane pane : shell.panes.values()) pane.postInvalidate();
}
/**
 * On API 30 and above the cutout mode is ALWAYS, and on 28 and 29 it is SHORT_EDGES. The window
 * attributes are written only when the mode differs. The immersive-sticky flags are then applied
 * on every call.
 */
static void immersive(Activity activity) {
    Window window = activity.getWindow();
    if (Build.VERSION.SDK_INT >= 28) {
        WindowManager.LayoutParams attrs = window.getAttributes();
        int cutout = Build.VERSION.SDK_INT >= 30
                ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        if (attrs.layoutInDisplayCutoutMode != cutout) {
            attrs.layoutInDisplayCutoutMode = cutout; window.setAttributes(attrs);
        }
    }
    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
}
/**
 * Returns 11 ints: decor width and height, 1 or 0 for whether a window token exists, the decor's
 * screen x and y, four zeros, then the display width and height. If the decor has not been laid
 * out yet (zero size), the display metrics stand in for its size.
 */
int[] rootInfo() {
    View decor = activity.getWindow().getDecorView();
    int[] location = new int[2]; decor.getLocationOnScreen(location);
    int width = decor.getWidth(), height = decor.getHeight();
    if (width < 1 || height < 1) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        width = metrics.widthPixels; height = metrics.heightPixels;
    }
    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
    return new int[]{width, height, decor.getWindowToken() != null ? 1 : 0,
            location[0], location[1], 0, 0, 0, 0, metrics.widthPixels, metrics.heightPixels};
}
static int touchSlop(Activity activity) {
    return ViewConfiguration.get(activity).getScaledTouchSlop();
}
/**
 * Flag 4 enables split touch, flag 1 makes the popup touchable, and flag 64 chooses the panel
 * window type over the sub-panel type. Clipping is off, so a popup may be placed partly off
 * screen.
 */
static void configureWorldPopup(PopupWindow popup, int flags) {
    popup.setClippingEnabled(false);
    popup.setSplitTouchEnabled((flags & 4) != 0);
    popup.setTouchable((flags & 1) != 0);
    popup.setWindowLayoutType((flags & 64) != 0 ? WindowManager.LayoutParams.TYPE_APPLICATION_PANEL
            : WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
    popup.setBackgroundDrawable(null);
}
/**
 * Accumulates one sample per frame and logs once at least two seconds have passed, then resets
 * every counter. For example, 120 frames in 2.0 s logs 60.0 vsync/s. The worst pane is the one
 * with the most total draw nanoseconds in the window.
 */
void stats(long now, long frameNs) {
    if (statStart == 0) statStart = now;
    statFrames++; statFrameNs += frameNs;
    if (now - statStart < 2_000_000_000L) return;
    double seconds = (now - statStart) / 1e9; int id = -1; long draws = 0, ns = 0;
    for (Map.Entry<Integer, long[]> e : statPane.entrySet())
        if (e.getValue()[1] > ns) {id = e.getKey(); draws = e.getValue()[0]; ns = e.getValue()[1];}
    Log.d("CrossTestShell", String.format(Locale.ROOT,
            "frame vsync/s=%.1f frame+sync=%.2fms draws/s=%.1f draw=%.2fms/frame bytes/s=%d panes=%d "
                    + "recreated=%d worstPane=%d(%d draws %.1fms)", statFrames / seconds,
            statFrameNs / 1e6 / Math.max(1, statFrames), statDraws / seconds,
            statDrawNs / 1e6 / Math.max(1, statFrames), (long) (statBytes / seconds), panes.size(),
            statRecreated, id, draws, ns / 1e6));
    statStart = now; statRecreated = statDraws = statFrames = 0; statBytes = statDrawNs = statFrameNs = 0; statPane.clear();
}
/**
 * Posting happens only when no callback is pending, so repeated calls do not stack frame
 * callbacks.
 */
void startFrames() {
    if (framing) return; framing = true; Choreographer.getInstance().postFrameCallback(frame); }
void stopFrames() {
    framing = false; Choreographer.getInstance().removeFrameCallback(frame); }
/**
 * Defers the sync to the main looper instead of running it inside the caller. It is ignored once
 * the shell is destroyed.
 */
void surfacesChanged() { if (!destroyed) main.post(this::syncNow); }
/**
 * Reads records of 8 ints and ignores any trailing partial record. Panes missing from the list are
 * removed together with their fields. If the id order changed, the panes are restacked. Every
 * listed pane then gets attach, which does nothing for panes already shown and retries popups that
 * could not be shown earlier.
 */
void syncNow() {
    if (destroyed || handle == 0) return;
    int[] packed = sync(handle); if (packed == null) return;
    List<Integer> ids = new ArrayList<>(packed.length / 8); Set<Integer> seen = new HashSet<>();
    Set<Integer> raised = new HashSet<>(); boolean warmActive = false;
    // Each record: id, x, y, width, height, flags, alpha bits, start translation bits.
    for (int at = 0; at + 8 <= packed.length; at += 8) {int id = packed[at];
        // A warm record (flag 32) never gets a view: it is drawn offscreen only when flag 2 is
        // also set, and its id is left out of ids and seen. A pane that previously used that id is
        // therefore removed below.
        if ((packed[at + 5] & 32) != 0) {
            if ((packed[at + 5] & 2) != 0) warmDraw(id, Math.max(1, packed[at + 3]), Math.max(1, packed[at + 4]));
            warmActive = true;
            continue;
        }
        // Flag 64 marks a pane that PopupOrder.raises may move up when the order changes.
        ids.add(id); seen.add(id); if ((packed[at + 5] & 64) != 0) raised.add(id);
            Pane pane = panes.get(id);
            if (pane == null) panes.put(id, pane = new Pane(id));
            // Width and height are clamped to at least 1, so neither views nor popups are given a
            // zero size.
            pane.place(packed[at + 1], packed[at + 2], Math.max(1, packed[at + 3]),
                    Math.max(1, packed[at + 4]), packed[at + 5],
                    Float.intBitsToFloat(packed[at + 6]), Float.intBitsToFloat(packed[at + 7]));}
    // Stale panes are removed before restacking, so the raise loops below only see ids that are
    // still present in panes.
    for (Iterator<Map.Entry<Integer, Pane>> it = panes.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry<Integer, Pane> entry = it.next();
        if (!seen.contains(entry.getKey())) { removePaneField(entry.getKey()); entry.getValue().remove(); it.remove(); }
    }
    if (!warmActive && warmTarget != null) { warmTarget.recycle(); warmTarget = null; }
    // List equality compares both membership and order, so either kind of change triggers a
    // restack.
    boolean changed = !ids.equals(order);
    if (changed) {
        // In popup mode, each attached pane that gets re-raised counts as one window recreation in
        // the stats. In view mode every pane is brought to the front in list order, so the last id
        // ends on top.
        if (popups) for (int id : PopupOrder.raises(order, ids, raised)) {Pane pane = panes.get(id); if (pane.attached) statRecreated++; pane.raise();}
        else for (int id : ids) panes.get(id).raise();
        order.clear(); order.addAll(ids);
    }
    // Raised popups were removed above, and are shown again here in list order, which fixes their
    // stacking.
    for (int id : ids) panes.get(id).attach();
    // Text fields are brought above the panes after any restack or field move, so panes do not
    // cover them.
    if (changed || fieldsMoved) { fieldsMoved = false;
        for (EditText field : paneFields.values()) field.bringToFront();
        for (EditText field : fields.values()) field.bringToFront(); }
}
/**
 * Plays a warm pane's commands into the shared scratch bitmap; the pixels are never shown or read
 * here. The bitmap grows to the larger of its old size and the new one in each direction, so
 * 300x200 followed by a 100x400 request becomes 300x400.
 */
private void warmDraw(int id, int w, int h) {
    byte[] commands = draw(handle, id, w, h); if (commands == null || commands.length == 0) return;
    if (warmTarget == null || warmTarget.getWidth() < w || warmTarget.getHeight() < h) {
        int width = Math.max(w, warmTarget == null ? 1 : warmTarget.getWidth());
        int height = Math.max(h, warmTarget == null ? 1 : warmTarget.getHeight());
        if (warmTarget != null) warmTarget.recycle();
        warmTarget = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }
    try { skiaCall(false, commands, warmTarget); } catch (RuntimeException e) { Log.e("CrossTestShell", "warm " + id, e); }
}
/**
 * Does nothing when the view has no ViewGroup parent.
 */
static void detach(View view) {if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view); }
/**
 * Replaces any earlier field for this pane id and detaches the old one. The tag keeps the
 * pane-relative rectangle, clamped to at least 1x1. If the pane is attached, fieldChanged
 * positions the field. Otherwise, in view mode, the field goes into layer at the pane's offset, or
 * at the raw offset if the pane is unknown. In popup mode the field stays unparented until the
 * pane attaches.
 */
void paneField(int id, int px, int py, int width, int height, String hint, float size, int color, int hint_color, int background, int pad, int max) {
        EditText field = new EditText(activity); field.setSingleLine(true); field.setHint(hint); field.setBackgroundColor(background);
        field.setTextColor(color); field.setHintTextColor(hint_color); field.setPadding(pad, 0, pad, 0); field.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        // With state saving off, Android does not restore the field's text itself when views are
        // recreated.
        field.setSaveEnabled(false);
        if (max > 0) field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        field.setTag(new int[]{px, py, Math.max(1, width), Math.max(1, height)});
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) {
                if (handle != 0 && !destroyed) paneFieldChanged(handle, id);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        EditText old = paneFields.put(id, field); if (old != null) detach(old);
        Pane pane = panes.get(id);
        if (pane != null && pane.attached) pane.fieldChanged();
        else if (!popups && layer != null) {
            // Falls back to offsets (0, 0) when the pane does not exist yet; place will move the
            // field once the pane arrives and is attached.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Math.max(1, width), Math.max(1, height));
            lp.gravity = Gravity.TOP | Gravity.START;
            lp.leftMargin = (pane == null ? 0 : pane.x) + px;
            lp.topMargin = (pane == null ? 0 : pane.y) + py;
            layer.addView(field, lp); fieldsMoved = true;
        }
}
/**
 * Returns false without changing anything when the field or pane is missing or the pane is not
 * attached. Otherwise it updates the stored rectangle and text size and re-places the field.
 */
boolean paneFieldReposition(int id, int px, int py, int width, int height, float size) {
    EditText field = paneFields.get(id); Pane pane = panes.get(id);
    if (field == null || pane == null || !pane.attached) return false;
    field.setTag(new int[]{px, py, Math.max(1, width), Math.max(1, height)});
    field.setTextSize(TypedValue.COMPLEX_UNIT_PX, size); pane.fieldChanged(); return true;
}
/**
 * The listener first checks that this exact field is still the one registered for the id, so a
 * replaced field cannot submit.
 */
void paneFieldSubmitOnDone(int id) {
    EditText field = paneFields.get(id); if (field == null) return;
    field.setImeOptions(EditorInfo.IME_ACTION_DONE);
    field.setOnEditorActionListener((view, action, key) -> {
        if (destroyed || handle == 0 || paneFields.get(id) != field) return false;
        // A hardware Enter submits only on its first key-down. The key-up and repeats are still
        // consumed so that no other handler acts on them.
        if (key != null) {
            if (key.getKeyCode() != KeyEvent.KEYCODE_ENTER) return false;
            if (key.getAction() == KeyEvent.ACTION_DOWN && key.getRepeatCount() == 0)
                paneFieldSubmitted(handle, id);
            return true;
        }
        if (action != EditorInfo.IME_ACTION_DONE) return false;
        paneFieldSubmitted(handle, id); return true;
    });
}
/**
 * Sets the text and moves the cursor to the end. When show is set, focus and the soft keyboard are
 * requested in a posted task, which first checks again that the shell is live and the field is
 * current.
 */
void paneFieldSet(int id, String value, boolean show) {
    EditText field = paneFields.get(id); if (field == null) return;
    field.setText(value); field.setSelection(field.getText().length());
    if (show) field.post(() -> {
        if (destroyed || paneFields.get(id) != field) return;
        field.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(field, 0);
    });
}
/**
 * A null or empty message clears the error indicator; a non-empty message also moves focus to the
 * field.
 */
void paneFieldError(int id, String message) {
    EditText field = paneFields.get(id); if (field == null) return;
    field.setError(message == null || message.isEmpty() ? null : message);
    if (message != null && !message.isEmpty()) field.requestFocus();
}
String paneFieldText(int id) { EditText field = paneFields.get(id); return field == null ? "" : field.getText().toString(); }
/**
 * The soft keyboard is hidden before the field is detached, because the field's window token is
 * needed for that. The pane then calls fieldChanged, which makes its popup non-focusable again.
 */
void removePaneField(int id) {
    EditText field = paneFields.remove(id); if (field == null) return;
    if (field.hasFocus()) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
        field.clearFocus();
    }
    detach(field); Pane pane = panes.get(id); if (pane != null) pane.fieldChanged();
}
/**
 * Text fields are created on first use, in layer at 1x1, and then sized from the given edges. The
 * password field's Go action asks native passwordGo; the account field's Next action moves focus
 * to the password field. Padding is 8 dp for character-name and 4*size/14 px otherwise, so size 28
 * gives 8 px.
 */
void showField(String id, float x, float y, float right, float bottom, boolean password, float size, int color, int max) {
    // While the static artwork covers GL surface 0, showing the password field switches that
    // surface to on-demand rendering.
    if (staticLoginBackdrop != null && password && "password".equals(id)) {
        Gl opengl = gl.get(0); if (opengl != null) opengl.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }
    EditText field = fields.get(id);
    if (field == null) {
        field = new EditText(activity); field.setSingleLine(true);
        field.setBackgroundColor(0); field.setSaveEnabled(false);
        // Autofill is switched off for these fields on API 26 and above.
        if (Build.VERSION.SDK_INT >= 26) field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        if (id.equals("password")) {
            field.setImeOptions(EditorInfo.IME_ACTION_GO);
            field.setOnEditorActionListener((view, action, event) -> {
                if (action != EditorInfo.IME_ACTION_GO || handle == 0) return false;
                return passwordGo(handle);
            });
        } else if (id.equals("account")) field.setOnEditorActionListener((view, action, event) -> {
            EditText password_field = fields.get("password");
            if (action != EditorInfo.IME_ACTION_NEXT || password_field == null) return false;
            password_field.requestFocus(); return true;
        });
        fields.put(id, field); FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(1, 1);
        lp.gravity = Gravity.TOP | Gravity.START; layer.addView(field, lp); fieldsMoved = true;
    }
    int pad = Math.round(id.equals("character-name")
            ? 8 * activity.getResources().getDisplayMetrics().density : 4 * size / 14);
    field.setPadding(pad, 0, pad, 0);
    field.setInputType(password ? 0x81 : 0x80001); field.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    field.setTextColor(color); field.setHintTextColor(0xffa6b8c1);
    if (id.equals("character-name")) field.setHint("Name");
    if (max > 0) field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) field.getLayoutParams();
        lp.leftMargin = Math.round(x); lp.topMargin = Math.round(y);
        lp.width = Math.max(1, Math.round(right - x)); lp.height = Math.max(1, Math.round(bottom - y));
        field.setLayoutParams(lp);
        field.bringToFront();
}
/**
 * left and top become padding directly, while right and bottom are measured from the field's far
 * edges. For example, width 200 and right 180 give a right padding of 20. The size comes from the
 * tag for pane fields, or from the layout params for other fields, and negative paddings are
 * clamped to 0.
 */
void textStyle(EditText field, String family, boolean bold, float left, float top, float right, float bottom, int align) {
    if (field == null) return;
    Typeface face = player.typeface(family, bold); if (face != null) field.setTypeface(face);
    field.setIncludeFontPadding(false); field.setGravity(align);
    int width = 0, height = 0; Object tag = field.getTag();
    if (tag instanceof int[] && ((int[]) tag).length >= 4) { width = ((int[]) tag)[2]; height = ((int[]) tag)[3]; }
    if (width == 0 && field.getLayoutParams() != null) { width = field.getLayoutParams().width; height = field.getLayoutParams().height; }
    field.setPadding(Math.max(0, Math.round(left)), Math.max(0, Math.round(top)),
            Math.max(0, width - Math.round(right)), Math.max(0, height - Math.round(bottom)));
}
void styleField(String id, String family, boolean bold, float left, float top, float right, float bottom, int align) {
        textStyle(fields.get(id), family, bold, left, top, right, bottom, align);
}
/**
 * Limits the field to digits in three ways: a number input type, a digits-only key listener, and
 * an extra filter placed before the existing ones such as the length limit.
 */
void paneFieldNumeric(int id) {
    EditText field = paneFields.get(id); if (field == null) return;
    field.setSingleLine(true); field.setInputType(InputType.TYPE_CLASS_NUMBER);
    field.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
    InputFilter[] old = field.getFilters(), filters = new InputFilter[old.length + 1];
    // Any non-digit in the inserted text cancels the whole edit by returning the text it would
    // replace, so pasting "12a" inserts nothing.
    filters[0] = (source, start, end, dest, dstart, dend) -> {
        for (int i = start; i < end; i++) { char c = source.charAt(i); if (c < '0' || c > '9') return dest.subSequence(dstart, dend); }
        return null;
    };
    System.arraycopy(old, 0, filters, 1, old.length); field.setFilters(filters);
}
/**
 * Switches the field to multi-line text with no suggestions and no IME enter action, so Enter
 * inserts a newline instead of submitting.
 */
void paneFieldMultiline(int id) {
    EditText field = paneFields.get(id); if (field == null) return;
    field.setSingleLine(false);
    field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    field.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
}
void paneFieldStyle(int id, String family, boolean bold, float left, float top, float right, float bottom, int align) {
        textStyle(paneFields.get(id), family, bold, left, top, right, bottom, align);
    }
/**
 * Removes the field from layer directly, matching where showField adds it.
 */
void removeField(String id) { EditText field = fields.remove(id); if (field != null) layer.removeView(field); }
void fieldEnabled(String id, boolean enabled) { EditText field = fields.get(id); if (field != null) field.setEnabled(enabled); }
String fieldText(String id) { EditText field = fields.get(id); return field == null ? "" : field.getText().toString(); }
void setFieldText(String id, String text) { EditText field = fields.get(id); if (field != null) field.setText(text); }
/**
 * A non-empty composer JSON hands the whole dialog to MobileComposer, which reports its final
 * value through inputDismissed. Otherwise an AlertDialog is built with an optional item spinner,
 * an optional recipient field and the main text field.
 */
void openInput(int id, String title, String hint, String def, String acctDef, int max, boolean secure,
               boolean acct, boolean acctLocked, String[] items, int itemSel, String composerJson) {
    if (!composerJson.isEmpty()) {
        Dialog dialog = MobileComposer.create(activity, id, def, acctDef, max, acct, acctLocked,
                items, itemSel, composerJson, value -> { dialogs.remove(id); inputDismissed(id, value); });
        dialogs.put(id, dialog); dialog.show(); return;
    }
    float density = activity.getResources().getDisplayMetrics().density;
    int pad = Math.round(16 * density);
    LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(pad, pad / 2, pad, 0);
    Spinner spinner = null;
    if (items != null && items.length > 0) {
        spinner = new Spinner(activity);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The initial selection is clamped into range: itemSel 5 with 3 items selects index 2, and
        // -1 selects 0.
        spinner.setSelection(Math.max(0, Math.min(itemSel, items.length - 1)));
        layout.addView(spinner);
    }
    final EditText accountField;
    if (acct) {
        accountField = new EditText(activity); accountField.setSingleLine(true);
        accountField.setText(acctDef); accountField.setEnabled(!acctLocked);
        accountField.setHint("Alıcı"); layout.addView(accountField);
    } else accountField = null;
    EditText field = new EditText(activity); field.setSingleLine(true); field.setText(def);
    if (max > 0) field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
    if (secure) field.setInputType(0x81);
    layout.addView(field);
    // The positive button is created with no listener and is given its click handler in the show
    // listener. Because of that, a click does not close the dialog by itself; it closes only when
    // native inputSubmit returns null.
    AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title)
            .setMessage(hint.isEmpty() ? null : hint).setView(layout)
            .setNegativeButton("Vazgeç", (d, w) -> inputCancel(id))
            .setPositiveButton("Tamam", null).create();
    Spinner selector = spinner;
    // Every dismissal reports the current main-field text, whether it follows an accepted submit
    // or a cancel. A cancel reports inputCancel first and then the dismissal.
    dialog.setOnDismissListener(d -> {dialogs.remove(id); inputDismissed(id, field.getText().toString());});
    dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
        String rejection = inputSubmit(id, selector == null ? 0 : selector.getSelectedItemPosition(),
                accountField == null ? "" : accountField.getText().toString(),
                field.getText().toString());
        if (rejection == null) { dialog.dismiss(); return; }
        // A rejection may start with a number and a newline. A leading 0 puts the error on the
        // recipient field when one exists; any other number, or no newline at all, puts it on the
        // main field. For example, "0\nNo such name" marks the recipient field with "No such
        // name".
        int line = rejection.indexOf('\n');
        boolean ownField = line < 0 || Integer.parseInt(rejection.substring(0, line)) != 0;
        (ownField || accountField == null ? field : accountField).setError(
                line >= 0 ? rejection.substring(line + 1) : rejection);
    }));
    // multiple is true when there is a spinner or a recipient field. acctLocked alone still counts
    // as needing a recipient.
    boolean multiple = selector != null || acct || acctLocked,
            requiresAccount = acct || acctLocked;
    if (requiresAccount) { field.setInputType(0x4001); field.setImeOptions(EditorInfo.IME_ACTION_DONE); }
    else if (multiple) field.setImeOptions(EditorInfo.IME_ACTION_SEND);
    // IME Send, IME Done or an Enter key-down goes through the positive button's click handler.
    // The exception is an editable recipient field that is empty: focus moves there and nothing is
    // submitted.
    field.setOnEditorActionListener((view, action, event) -> {
        boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_DOWN;
        if (action != EditorInfo.IME_ACTION_SEND && action != EditorInfo.IME_ACTION_DONE && !enter)
            return false;
        if (requiresAccount && accountField != null && accountField.isEnabled()
                && accountField.getText().toString().trim().isEmpty()) {
            accountField.requestFocus(); return true;
        }
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (ok != null && ok.isEnabled()) ok.performClick(); return true;
    });
    if (accountField != null) {
        accountField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        accountField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        accountField.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_NEXT) return false;
            field.requestFocus(); return true;
        });
        // A 20-character limit applies to the recipient field only when no default recipient was
        // given.
        if (acctDef.isEmpty()) accountField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
    }
    // Relabels the positive button; its click is still handled by the listener set in the show
    // callback.
    if (multiple) dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Gönder", (DialogInterface.OnClickListener)null);
    // Removes background dimming and clears FLAG_ALT_FOCUSABLE_IM, so the dialog's fields can take
    // the soft keyboard, which is then forced visible.
    if (dialog.getWindow() != null) {
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
    dialogs.put(id, dialog);
    dialog.show();
    (accountField != null && accountField.isEnabled() && accountField.getText().length() == 0
            ? accountField : field).requestFocus();
    // Moves the cursor to the end of the default text after the dialog is shown.
    field.setSelection(field.getText().length());
}
/**
 * A positive click sends confirmResult true, and the dismissal that follows sends false. Native
 * code therefore receives true then false for an accepted dialog, and only false for any other
 * close.
 */
void confirm(int id, String title, String message, String negative, String positive) {
    AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
            .setNegativeButton(negative, null).setPositiveButton(positive,
                    (d, w) -> confirmResult(id, true)).create();
    dialog.setOnDismissListener(d -> {dialogs.remove(id); confirmResult(id, false);});
    dialogs.put(id, dialog); dialog.show();
}
/**
 * Dismissing runs the dialog's own listener, which reports the close to native code; its map
 * removal then finds nothing to remove.
 */
void closeDialog(int id) {Dialog dialog = dialogs.remove(id); if (dialog != null) dialog.dismiss();}
void toast(String message) { Toast.makeText(activity, message, Toast.LENGTH_SHORT).show(); }
void haptic() { (root == null ? anchor : root).performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); }
void finish() { activity.finish(); }
void finishAffinity() { activity.finishAffinity(); }
/**
 * Finishes every activity in the task and then kills this process straight away, without waiting
 * for those activities to wind down.
 */
void exitProcess() {activity.finishAffinity();android.os.Process.killProcess(android.os.Process.myPid());}
/**
 * The ops sent from this class are 1 for track completion, 2 for a sound-pool load completion and
 * 3 for an audio-focus change.
 */
static native void audioEvent(int handle, int op, int state, int token);
/**
 * Indices 0 to 5 map to patch home, disk root, files, cache, the APK path and the device identity
 * string. Any other index returns an empty string.
 */
static String path(int which) throws Exception { switch (which) {
        case 0: return PatchAssets.home(app).getAbsolutePath();
        case 1: return PatchAssets.diskRoot(app);
        case 2: return app.getFilesDir().getAbsolutePath();
        case 3: return app.getCacheDir().getAbsolutePath();
        case 4: return app.getApplicationInfo().sourceDir;
        case 5: return MobileDeviceIdentity.get(app);
        default: return "";} }
static int versionCode() { return PatchAssets.code(app); }
static String versionName() { return BuildConfigVersion.name(app); }
static String packageName() { return app.getPackageName(); }
static String nativeRoot() { return PatchAssets.nativeRoot(app); }
/**
 * The style bytes are read as a little-endian buffer, and player turns them into a Paint.
 */
static Paint paint(byte[] style) { return player.paint(ByteBuffer.wrap(style).order(ByteOrder.LITTLE_ENDIAN)); }
static float measure(byte[] text, byte[] style) { return paint(style).measureText(new String(text, StandardCharsets.UTF_8)); }
static float[] metrics(byte[] style) {
    Paint paint = paint(style); Paint.FontMetrics m = paint.getFontMetrics();
    return new float[]{m.top, m.ascent, m.descent, m.bottom, m.leading};
}
/**
 * Returns {characterCount, measuredWidth}. The count is stored as a float, which holds integers
 * exactly up to 2^24.
 */
static float[] breakText(byte[] text, boolean forward, float width, byte[] style) {
    float[] measured = new float[1];
    int count = paint(style).breakText(new String(text, StandardCharsets.UTF_8), forward, width, measured);
    return new float[]{count, measured[0]};
}
/**
 * Returns {id, width, height} on success, or {0, 0, 0} when the bytes do not decode.
 */
static int[] decode(byte[] png) {
    Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
    if (bitmap == null) return new int[]{0, 0, 0};
    return new int[]{registry.put(bitmap), bitmap.getWidth(), bitmap.getHeight()};
}
static int[] crop(int id, int x, int y, int w, int h) {
    Bitmap source = registry.get(id); if (source == null) return new int[]{0, 0, 0};
    Bitmap result = Bitmap.createBitmap(source, x, y, w, h);
    return new int[]{registry.put(result), result.getWidth(), result.getHeight()};
}
/**
 * Both sides are clamped to at least 1. These bitmaps are mutable, so render and setPixels accept
 * them.
 */
static int[] create(int w, int h) {
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
    return new int[]{registry.put(bitmap), bitmap.getWidth(), bitmap.getHeight()};
}
/**
 * Draws only into mutable bitmaps. BitmapFactory decodes are immutable by default, so images from
 * decode are skipped with a warning.
 */
static void render(int id, byte[] commands) {
    Bitmap bitmap = registry.get(id); if (bitmap == null) return;
    if (!bitmap.isMutable()) { Log.w("CrossTestSkia", "render: değiştirilemez bitmap " + id); return; }
    skiaCall(true, commands, bitmap);
}
/**
 * The caller's buffer must hold at least width*height ints; otherwise this returns false and
 * writes nothing.
 */
static boolean pixelsInto(int id, int[] out) {
    Bitmap bitmap = registry.get(id);
    if (bitmap == null || out.length < bitmap.getWidth() * bitmap.getHeight()) return false;
    bitmap.getPixels(out, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    return true;
}
static int[] pixels(int id) {
    Bitmap bitmap = registry.get(id); if (bitmap == null) return new int[0];
    int[] out = new int[bitmap.getWidth() * bitmap.getHeight()];
    bitmap.getPixels(out, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    return out;
}
/**
 * The row stride is the given width, and the region copied is clipped to the bitmap. For example,
 * a 100x50 source into an 80x80 bitmap writes an 80x50 region.
 */
static void setPixels(int id, int[] pixels, int width, int height) {
    Bitmap bitmap = registry.get(id); if (bitmap == null || !bitmap.isMutable()) return;
    bitmap.setPixels(pixels, 0, width, 0, 0, Math.min(width, bitmap.getWidth()), Math.min(height, bitmap.getHeight()));
}
static void recycle(int id) { registry.recycle(id); }
static void forget(int id) { registry.forget(id); }
/**
 * Reads either the bundled asset or the patched one. Any IOException gives null instead of partial
 * bytes.
 */
static byte[] asset(String path, boolean bundled) {
    try (InputStream in = bundled ? PatchAssets.bundled(app, path) : PatchAssets.open(app, path);
         ByteArrayOutputStream out = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[65536]; int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    } catch (IOException e) { return null; }
}
/**
 * Levels 5 and above log as errors, 4 as warnings, and everything lower as info.
 */
static void log(int level, String msg) {
    if (level >= 5) Log.e("CrossTestShell", msg);
    else if (level == 4) Log.w("CrossTestShell", msg);
    else Log.i("CrossTestShell", msg);
}
static int fpsLimit() { return GameSettings.fpsLimit; }
boolean isFinishing() { return activity.isFinishing(); }
/**
 * Goes through getAll, so the result keeps the stored type (Integer, Long, Float, Boolean, String
 * or Set), or is null when the key is missing.
 */
static Object prefGet(String name, String key) {
    return app.getSharedPreferences(name, Context.MODE_PRIVATE).getAll().get(key);
}
/**
 * A null value removes the key, and unrecognised types are stored as their String form. apply
 * writes asynchronously, unlike prefCommitInt, whose commit reports success.
 */
static void prefPut(String name, String key, Object value) {
    SharedPreferences.Editor editor = app.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
    if (value == null) editor.remove(key);
    else if (value instanceof Integer) editor.putInt(key, (Integer) value);
    else if (value instanceof Long) editor.putLong(key, (Long) value);
    else if (value instanceof Float) editor.putFloat(key, (Float) value);
    else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
    else editor.putString(key, String.valueOf(value));
    editor.apply();
}
static boolean prefCommitInt(String name, String key, int value) {
    return app.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
}
/**
 * Creates an AES-GCM key under the alias in AndroidKeyStore on first use and returns the existing
 * key after that. Randomised encryption means the cipher chooses the IV on each seal.
 */
private static SecretKey vaultKey(String alias) throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null);
    if (store.containsAlias(alias)) return (SecretKey) store.getKey(alias, null);
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT
            | KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true).build());
    return generator.generateKey();
}
/**
 * Stores the IV and the GCM output, which includes the authentication tag, as Base64 in the
 * preferences file named after the vault. commit makes a storage failure throw. The caller's
 * plaintext array is zeroed in finally, even when sealing fails.
 */
static void vaultSeal(String name, byte[] plain) throws Exception {
    try {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, vaultKey("openko." + name));
        byte[] sealed = cipher.doFinal(plain);
        if (!app.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
                .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .putString("blob", Base64.encodeToString(sealed, Base64.NO_WRAP)).commit())
            throw new IOException("Hesap kaydedilemedi.");
    } finally { Arrays.fill(plain, (byte)0); }
}
/**
 * Returns null when either entry is missing. The 128-bit tag length matches the cipher default
 * used when sealing. A wrong key or altered data makes doFinal throw.
 */
static byte[] vaultOpen(String name) throws Exception {
    SharedPreferences prefs = app.getSharedPreferences(name, Context.MODE_PRIVATE);
    String blob = prefs.getString("blob", null), iv = prefs.getString("iv", null);
    if (blob == null || iv == null) return null;
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, vaultKey("openko." + name),
            new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
    return cipher.doFinal(Base64.decode(blob, Base64.NO_WRAP));
}
/**
 * Clears only the stored IV and blob. The keystore key stays and is reused by the next seal.
 */
static void vaultClear(String name) {
    app.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
}
/**
 * Copies the asset to a cache file on every call, replacing any earlier copy, and prepares the
 * player synchronously. Any failure is logged and gives null. Completion reports audioEvent(token,
 * 1). The error listener returns true, so an error does not also fire the completion callback.
 */
static Object trackCreate(String name, boolean loop, int token) {
    try {
        File cached = new File(app.getCacheDir(), "audio-" + name);
        try (InputStream input = PatchAssets.open(app, "live/audio/" + name);
             FileOutputStream output = new FileOutputStream(cached)) {
            byte[] buffer = new byte[32 * 1024];
            for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            player.setDataSource(cached.getPath());
            player.setLooping(loop);
            player.prepare();
        } catch (Exception e) { player.release(); throw e; }
        player.setOnErrorListener((mp, what, extra) -> {
            Log.w("OpenKO", "Audio playback error " + name);
            return true;
        });
        player.setOnCompletionListener(mp -> audioEvent(token, 1, 0, 0));
        return player;
    } catch (Exception e) {
        Log.w("OpenKO", "Audio unavailable " + name + ": " + e);
        return null;
    }
}
/**
 * Ops are 0 set volume, 1 is-playing, 2 start, 3 pause, 4 seek to a milliseconds, 5 current
 * position and 6 release. An IllegalStateException returns 0, so queries on a player in the wrong
 * state read as 0.
 */
static int trackOp(Object handle, int op, float a, float b) {
    MediaPlayer player = (MediaPlayer) handle;
    try {
        switch (op) {
            case 0: player.setVolume(a, b); return 0;
            case 1: return player.isPlaying() ? 1 : 0;
            case 2: player.start(); return 0;
            case 3: player.pause(); return 0;
            case 4: player.seekTo((int) a); return 0;
            case 5: return player.getCurrentPosition();
            case 6: player.release(); return 0;
            default: return 0;
        }
    } catch (IllegalStateException e) { return 0; }
}
/**
 * Each finished sample load reports audioEvent(token, 2, sampleId, status).
 */
static Object poolCreate(int maximumStreams, int token) {
    SoundPool pool = new SoundPool.Builder().setMaxStreams(maximumStreams)
            .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
    pool.setOnLoadCompleteListener((p, id, status) -> audioEvent(token, 2, id, status));
    return pool;
}
/**
 * The cache name comes from the path with slashes turned into underscores, so "a/b.ogg" becomes
 * "sfx-a_b.ogg". An existing cache file is used as is and never refreshed. Returns the SoundPool
 * sample id.
 */
static int poolLoad(Object handle, String path) throws IOException {
    File cached = new File(app.getCacheDir(), "sfx-" + path.replace('/', '_'));
    if (!cached.isFile()) try (InputStream input = PatchAssets.open(app, path);
            FileOutputStream output = new FileOutputStream(cached)) {
        byte[] buffer = new byte[32 * 1024];
        for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
    } catch (IOException e) { cached.delete(); throw e; }
    return ((SoundPool) handle).load(cached.getPath(), 1);
}
/**
 * Ops are 0 play (left and right volume, priority, loop, rate), which returns the stream id, 1
 * stop, 2 set volume and 3 release. Unknown ops return 0.
 */
static int poolOp(Object handle, int op, int id, float leftVolume, float rightVolume, int priority, int loop, float rate) {
    SoundPool pool = (SoundPool) handle;
    switch (op) {
        case 0: return pool.play(id, leftVolume, rightVolume, priority, loop, rate);
        case 1: pool.stop(id); return 0;
        case 2: pool.setVolume(id, leftVolume, rightVolume); return 0;
        case 3: pool.release(); return 0;
    }
    return 0;
}
/**
 * Reads the debug haptic system property through reflection. A non-empty numeric value fires one
 * vibration at that level during boot; any failure, including a non-numeric value, is ignored.
 */
static void hapticProbe() {
    try {
        String forced = (String) Class.forName("android.os.SystemProperties")
                .getMethod("get", String.class).invoke(null, "debug.mobileko.haptic");
        if (forced != null && !forced.isEmpty()) vibrate(Integer.parseInt(forced.trim()));
    } catch (Throwable ignored) {}
}
/**
 * Drops the call when level is 0 or less, or when a vibration is already queued. A task that
 * starts more than 100 ms after it was posted is skipped as stale. Levels above 3 are clamped, so
 * 5 plays as 3. If the executor refuses the task, the queued flag is cleared.
 */
static void vibrate(int level) {
    if (level <= 0 || !hapticQueued.compareAndSet(false, true)) return;
    long posted = SystemClock.uptimeMillis();
    try { hapticExec.execute(() -> {
        try {
            if (SystemClock.uptimeMillis() - posted <= 100) vibrateNow(Math.min(3, level));
        } finally { hapticQueued.set(false); }
    }); }
    catch (Throwable ignored) { hapticQueued.set(false); }
}
/**
 * The first call probes the vibrator once and builds the three effects. On API 31+ with click
 * support these are click primitives at scales 0.35, 0.65 and 1. On API 29 and up they are tick,
 * click and heavy-click presets. Otherwise they are one-shots of 18, 24 and 30 ms, at amplitudes
 * 100, 175 and 250 when amplitude control exists.
 */
private static void vibrateNow(int level) {
    try {
        if (hapticHas == null) {
            if (Build.VERSION.SDK_INT >= 31) {
                VibratorManager manager = (VibratorManager) app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                hapticVibrator = manager == null ? null : manager.getDefaultVibrator();
            } else hapticVibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
            hapticHas = hapticVibrator != null && hapticVibrator.hasVibrator();
            hapticAmp = hapticHas && Build.VERSION.SDK_INT >= 26
                    && hapticVibrator.hasAmplitudeControl();
            if (hapticHas && Build.VERSION.SDK_INT >= 26) for (int index = 0; index < 3; index++) {
                if (Build.VERSION.SDK_INT >= 31
                        && hapticVibrator.areAllPrimitivesSupported(VibrationEffect.Composition.PRIMITIVE_CLICK))
                    impactEffects[index] = VibrationEffect.startComposition()
                            .addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK,
                                    new float[]{0.35f, 0.65f, 1f}[index])
                            .compose();
                else if (Build.VERSION.SDK_INT >= 29)
                    impactEffects[index] = VibrationEffect.createPredefined(
                            index == 0 ? VibrationEffect.EFFECT_TICK
                                    : index == 1 ? VibrationEffect.EFFECT_CLICK
                                            : VibrationEffect.EFFECT_HEAVY_CLICK);
                else impactEffects[index] = VibrationEffect.createOneShot(
                        18 + index * 6, !hapticAmp ? VibrationEffect.DEFAULT_AMPLITUDE : 100 + index * 75);
            }
            try { String forced = (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, "debug.mobileko.haptic");
                hapticLog = forced != null && !forced.isEmpty();
            } catch (Throwable ignored) {}
        }
        Vibrator vibrator = hapticVibrator;
        if (!hapticHas || level <= 0) {
            if (hapticLog) android.util.Log.i("MobileKOHaptic", "java vibrate level=" + level + " atlandı hasVibrator=" + hapticHas);
            return;
        }
        // API 33 and above vibrates with media usage attributes, API 26 to 32 with the game audio
        // attributes, and older devices play a fixed 24 ms pulse at every level.
        if (Build.VERSION.SDK_INT >= 33) vibrator.vibrate(
                impactEffects[level - 1],
                VibrationAttributes.createForUsage(VibrationAttributes.USAGE_MEDIA));
        else if (Build.VERSION.SDK_INT >= 26)
            vibrator.vibrate(impactEffects[level - 1], impactAttributes);
        else vibrator.vibrate(24, impactAttributes);
        if (hapticLog) android.util.Log.i("MobileKOHaptic", "impact level=" + level);
    } catch (Throwable e) { android.util.Log.w("MobileKOHaptic", "java vibrate hata: " + e); }
}
/**
 * Releasing focus always returns true. A request returns true only when music-stream gain focus is
 * granted.
 */
static boolean focus(boolean request) {
    AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    if (!request) { audio.abandonAudioFocus(focusListener); return true; }
    return audio.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
}
void keepScreenOn() {
    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
}
/**
 * One fixed manifest URL, with or without a time query, gets shorter timeouts. If that request
 * throws or returns non-200 (null), a fixed manifest on a second host is tried instead, without
 * the query. If the fallback throws, the primary exception is attached to it as suppressed. All
 * other URLs use 12 s connect and 15 s read timeouts.
 */
static InputStream httpOpen(String url) throws IOException {
    boolean snowfall = url.equals(SNOWFALL_PATCH_MANIFEST)
            || url.startsWith("https://patch.game-studio.example/snowfall/android/test/latest.json?time=");
    if (!snowfall) return openPatchStream(url, 12_000, 15_000);
    IOException primary = null;
    try {
        InputStream stream = openPatchStream(url, 4_000, 6_000);
        if (stream != null) return stream;
    } catch (IOException e) { primary = e; }
    try {
        return openPatchStream(SNOWFALL_CDN_MANIFEST, 5_000, 8_000);
    } catch (IOException fallback) {
        if (primary != null) fallback.addSuppressed(primary);
        throw fallback;
    }
}
private static final String SNOWFALL_PATCH_MANIFEST =
        "https://patch.game-studio.example/snowfall/android/test/latest.json";
private static final String SNOWFALL_CDN_MANIFEST =
        "https://cdn.game-studio.example/snowfall/android/test/latest.json";
/**
 * Redirects are not followed, so a 3xx response, like any other non-200 status, returns null after
 * disconnecting. The returned stream disconnects when it is closed, and a failure while connecting
 * disconnects before the exception is rethrown.
 */
private static InputStream openPatchStream(String url, int connectTimeout, int readTimeout)
        throws IOException {
    HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(connectTimeout);
    connection.setReadTimeout(readTimeout);
    connection.setUseCaches(false);
    connection.setRequestProperty("Accept-Encoding", "identity");
    try {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            return null;
        }
        return new FilterInputStream(connection.getInputStream()) {
            @Override public void close() throws IOException {
                try { super.close(); } finally { connection.disconnect(); }
            }
        };
    } catch (IOException e) {
        connection.disconnect();
        throw e;
    }
}
/**
 * Wraps the file in a GZIP stream with a 64 KiB buffer; the caller must close it with streamClose.
 */
static InputStream gzipOpen(String path) throws IOException {
    FileInputStream file = new FileInputStream(path);
    try { return new GZIPInputStream(file, 65536); }
    catch (IOException e) { file.close(); throw e; }
}
/**
 * Reads up to maximum bytes and returns -1 at end of stream.
 */
static int streamRead(InputStream handle, byte[] output, int maximum) throws IOException {
    return handle.read(output, 0, maximum);
}
static void streamClose(InputStream handle) {
    try { handle.close(); } catch (IOException ignored) {}
}
/**
 * The digest bytes are fed to SHA256withRSA as data, so the verifier hashes them again. The key
 * must be a DER X.509 SubjectPublicKeyInfo.
 */
static boolean verifySignature(byte[] digest,byte[]signature,byte[]key)throws Exception{
    Signature verifier=Signature.getInstance("SHA256withRSA");
    verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
            new X509EncodedKeySpec(key)));
    verifier.update(digest); return verifier.verify(signature);
}
/**
 * Any exception thrown by the APK check becomes false.
 */
static boolean apkMatches(String path,int code) {
    try { MobilePatch.verifyApk(app,new File(path),code); return true; }
    catch (Exception e) { return false; }
}
/**
 * Replaces the private file's contents with the text encoded as UTF-8. Write errors are ignored.
 */
static void writeFile(String name, String text) {
    try (FileOutputStream output = app.openFileOutput(name, Context.MODE_PRIVATE)) {
        output.write(text.getBytes(StandardCharsets.UTF_8));
    } catch (IOException ignored) {}
}
/**
 * AtomicFile writes to a new file and then swaps it in, so a reader sees either the old pointer or
 * the new one. On an IOException the partial write is discarded through failWrite and the
 * exception is rethrown.
 */
static void writePointer(String pointer) throws IOException {
    File file = PatchAssets.pointer(app); AtomicFile atomic = new AtomicFile(file);
    FileOutputStream output = null; try {
        output = atomic.startWrite();
        output.write((pointer + "\n").getBytes(StandardCharsets.UTF_8));
        atomic.finishWrite(output);
    } catch (IOException e) {
        if (output != null) atomic.failWrite(output);
        throw e;
    }
}
/**
 * Starts the world activity with request code 8 and no transition animation.
 */
void startWorld() {
    activity.startActivityForResult(new Intent(activity, CppWorldActivity.class), 8);
    activity.overridePendingTransition(0, 0);
}
void install() { MobilePatch.install(activity); }
/**
 * Hands the exit string back to the caller as the "worldExit" extra before finishing without
 * animation.
 */
void finishWorld(String exit) {
    activity.setResult(Activity.RESULT_OK, new Intent().putExtra("worldExit", exit));
    activity.finish(); activity.overridePendingTransition(0, 0);
}
void superBack() {
    if (activity instanceof CppWorldActivity) ((CppWorldActivity) activity).superBack();
    else activity.finish();
}
void backDefault() { activity.finish(); }
boolean openUrl(String url) {
    try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); return true; }
    catch (ActivityNotFoundException e) { return false; }
}
void showSettings() { GameSettings.show(activity, new GameAudio(activity)); }
void log(String message) { Log.i("OpenKOPreview", message); }
/**
 * Replaces any surface for this operation and inserts the new one at index 0, beneath every other
 * child of root. For operation 0 in one specific package, decoded artwork is placed at index 1,
 * just above the GL surface. If the artwork fails to decode, no backdrop is added.
 */
void attachGl(int operation, long handle) {
    detachGl(operation); CrashLog.note("gl-attach " + operation);
    Gl surface = new Gl(handle, operation); gl.put(operation, surface);
    root.addView(surface, 0, new FrameLayout.LayoutParams(-1, -1));
    if (operation == 0 && "com.heavenko.snowfall".equals(activity.getPackageName())) {
        try (InputStream input = activity.getAssets().open("snowfall-key-art.png")) {
            Bitmap art = BitmapFactory.decodeStream(input);
            if (art == null) return;
            ImageView backdrop = new ImageView(activity);
            backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
            backdrop.setBackgroundColor(0xff0a1728);
            backdrop.setColorFilter(0x4308101d, PorterDuff.Mode.SRC_OVER);
            backdrop.setImageBitmap(art);
            staticLoginBackdrop = backdrop;
            root.addView(backdrop, 1, new FrameLayout.LayoutParams(-1, -1));
        } catch (IOException rejected) {
            log("Snowfall static artwork unavailable");
        }
    }
}
/**
 * Removing the operation-0 artwork comes first, even when no surface exists for that operation.
 */
void detachGl(int operation) {
    if (operation == 0 && staticLoginBackdrop != null) {
        root.removeView(staticLoginBackdrop);
        staticLoginBackdrop = null;
    }
    final Gl surface = gl.remove(operation); if (surface == null) return;
    // The surface is only hidden at this point. Its removal, which fires onDetachedFromWindow and
    // the native 3 and 4 events, happens in the deferred callback below.
    surface.setVisibility(View.INVISIBLE);
    CrashLog.note("gl-detach " + operation);
    // Remove the hidden surface two animation frames later.
    root.postOnAnimation(() -> root.postOnAnimation(() -> root.removeView(surface)));
}
/**
 * Runs the native task on that surface's GL thread, and does nothing when the surface is absent.
 */
void glQueue(int operation, long handle) {Gl surface = gl.get(operation); if (surface != null) surface.queueEvent(() -> run(handle));}
/**
 * Source 1 captures the artwork or GL surface 0, source 3 captures GL surface 1, and anything else
 * captures layer. Status 2 means unavailable, 1 means no size or a failed copy, and 0 comes with a
 * registry bitmap id.
 */
void bridgeCopy(int source, boolean includeFields, int request) {
    View view = source == 1 ? (staticLoginBackdrop != null ? staticLoginBackdrop : gl.get(0))
            : source == 3 ? gl.get(1) : layer;
    if (view == null || !view.isAttachedToWindow()) {
        bridgeCopied(handle, request, 2, 0); return;
    }
    if (view.getWidth() < 1 || view.getHeight() < 1) {
        bridgeCopied(handle, request, 1, 0); return;
    }
    // Width is capped at 1920 while the aspect ratio is kept. For example, 2560x1440 becomes 1920
    // by round(1440*1920/2560), which is 1080.
    int width = Math.min(1920, view.getWidth());
    int height = Math.max(1, Math.round(view.getHeight() * (float) width / view.getWidth()));
    Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    // Ordinary views are drawn through a scaled canvas, with layer drawn over them when fields are
    // included. A SurfaceView, which every Gl is, has its content copied through PixelCopy
    // instead.
    if (!(view instanceof SurfaceView)) {
        Canvas canvas = new Canvas(image);
        canvas.scale((float) width / view.getWidth(), (float) height / view.getHeight());
        view.draw(canvas);
        if (includeFields && view != layer) layer.draw(canvas);
        bridgeCopied(handle, request, 0, registry.put(image)); return;
    }
    try {
        PixelCopy.request((SurfaceView) view, image, result -> {
            // The copy completes later on the main handler. If the shell was destroyed in the
            // meantime, the bitmap is recycled and nothing is reported.
            if (destroyed) { image.recycle(); return; }
            if (result != PixelCopy.SUCCESS) { image.recycle(); bridgeCopied(handle, request, 1, 0); return; }
            if (includeFields) {
                Canvas canvas = new Canvas(image);
                canvas.scale((float) image.getWidth() / view.getWidth(), (float) image.getHeight() / view.getHeight());
                layer.draw(canvas);
            }
            bridgeCopied(handle, request, 0, registry.put(image));
        }, main);
    } catch (IllegalArgumentException unavailable) {
        image.recycle(); bridgeCopied(handle, request, 2, 0);
    }
}
/**
 * bridgeBitmap is set before invalidating, so the overlay's onDraw finds this id. bringToFront
 * puts the overlay last among root's children.
 */
void bridgeShow(int id) {
    bridgeBitmap = id; bridge.setImageBitmap(registry.get(id));
    bridge.setVisibility(View.VISIBLE); bridge.bringToFront(); bridge.invalidate();
}
/**
 * The overlay only stops referencing the bitmap; it stays in the registry until native code
 * recycles or forgets the id.
 */
void bridgeHide() {
    bridge.setVisibility(View.GONE); bridge.setImageDrawable(null); bridgeBitmap = 0;
}
boolean bridgeVisible() { return bridge.getVisibility() == View.VISIBLE; }
void bridgeInvalidate() { bridge.invalidate(); }
/**
 * destroyed is set and frames stopped first, so pending callbacks return early. Panes, dialogs and
 * GL surfaces are torn down next.
 */
void destroy() {
    destroyed = true; stopFrames();
    for (Pane pane : panes.values()) pane.remove(); panes.clear(); order.clear();
    // Iterates over a copy because each dismiss listener removes its own entry from dialogs.
    for (Dialog dialog : new ArrayList<>(dialogs.values())) dialog.dismiss(); dialogs.clear();
    for (int operation : new ArrayList<>(gl.keySet())) detachGl(operation);
    // The field is zeroed before the final native event 4, so any handle check made after this
    // point sees 0.
    long handle = this.handle; this.handle = 0; if (handle != 0) event(handle, 4, 0);
}
}
