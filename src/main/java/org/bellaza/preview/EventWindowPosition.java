/*
 * Keeps a popup's position as fractions of the activity's decor view and stores it in the
 * activity's private preferences under key-x and key-y. place turns the fractions into clamped
 * pixels and shows or moves the window. touch follows a gesture, turns it into a drag after 7
 * density-scaled pixels of movement, moves the window while dragging and saves the fractions when
 * the finger lifts.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

final class EventWindowPosition {
  final Activity activity;
  final String key;
  float x;
  float y;
  int left;
  int top;
  float rawX;
  float rawY;
  float startX;
  float startY;
  boolean eligible;
  boolean dragging;

  EventWindowPosition(Activity activity, String key, float x, float y) {
    this.activity = activity;
    this.key = key;
    // The constructor values are used only when nothing has been saved yet.
    this.x = activity.getPreferences(Activity.MODE_PRIVATE).getFloat(key + "-x", x);
    this.y = activity.getPreferences(Activity.MODE_PRIVATE).getFloat(key + "-y", y);
  }

  void place(PopupWindow window, int width, int height) {
    View root = activity.getWindow().getDecorView();
    // Before layout or window attachment, nothing is placed or shown.
    if (root.getWidth() == 0 || root.getWindowToken() == null) return;
    // The window is kept fully inside the root and pinned at 0 when wider. Example: root 1000,
    // width 300 and x 0.9 give 900, clamped to 700.
    left = Math.max(0, Math.min(Math.max(0, root.getWidth() - width),
        Math.round(x * root.getWidth())));
    top = Math.max(0, Math.min(Math.max(0, root.getHeight() - height),
        Math.round(y * root.getHeight())));
    if (window.isShowing()) {
      window.update(left, top, width, height);
    } else {
      window.setWidth(width);
      window.setHeight(height);
      window.showAtLocation(root, Gravity.TOP | Gravity.LEFT, left, top);
    }
  }

  boolean touch(MotionEvent event, boolean capture, float density, PopupWindow window) {
    int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      rawX = event.getRawX();
      rawY = event.getRawY();
      startX = left;
      startY = top;
      dragging = false;
      // capture decides whether this gesture may drag; the current pixel position is the drag
      // origin.
      eligible = capture;
    } else if (action == MotionEvent.ACTION_MOVE && eligible) {
      float dx = event.getRawX() - rawX;
      float dy = event.getRawY() - rawY;
      // Density 3 gives a threshold of 21 pixels. Once passed, dragging lasts for the rest of the
      // gesture.
      if (Math.hypot(dx, dy) > density * 7) dragging = true;
      if (dragging) {
        View root = activity.getWindow().getDecorView();
        // The clamped pixel position is stored back as a fraction; Math.max(1, …) avoids dividing
        // by zero.
        x = Math.max(0, Math.min(root.getWidth() - window.getWidth(), startX + dx))
            / (float) Math.max(1, root.getWidth());
        y = Math.max(0, Math.min(root.getHeight() - window.getHeight(), startY + dy))
            / (float) Math.max(1, root.getHeight());
        place(window, window.getWidth(), window.getHeight());
        return true;
      }
    } else if (action == MotionEvent.ACTION_UP) {
      // Only drags are saved. The result tells the caller whether the gesture was used, so a tap
      // is not swallowed.
      boolean result = dragging;
      if (result) {
        activity.getPreferences(Activity.MODE_PRIVATE).edit()
            .putFloat(key + "-x", x).putFloat(key + "-y", y).apply();
      }
      eligible = false;
      dragging = false;
      return result;
    } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) {
      boolean result = dragging;
      eligible = false;
      dragging = false;
      return result;
    }
    return dragging;
  }
}
