/*
 * Stores the user's chosen font sizes and notice speed in the "ui-fonts" preferences. Each getter
 * clamps the stored value into its range, so out-of-range or hand-edited values never reach the
 * UI. Each setter reads the clamped current value, adds the step and clamps again before saving
 * asynchronously with `apply`.
 */
package org.bellaza.preview;

import android.content.Context;
import android.content.SharedPreferences;

final class UiTextSettings {
  static int chat(Context c) { return Math.max(9, Math.min(18, c.getSharedPreferences("ui-fonts", 0).getInt("chat", 11))); }

  static int nickname(Context c) { return Math.max(20, Math.min(36, c.getSharedPreferences("ui-fonts", 0).getInt("nickname", 28))); }

  static void change(Context c, boolean nickname, int delta) {
    int current = nickname ? nickname(c) : chat(c);
    // At a limit the value stays put: chat at 18 plus 1 saves 18 again.
    c.getSharedPreferences("ui-fonts", 0).edit().putInt(nickname ? "nickname" : "chat", Math.max(nickname ? 20 : 9, Math.min(nickname ? 36 : 18, current + delta))).apply();
  }

  static int noticeSize(Context c) { return Math.max(32, Math.min(112, c.getSharedPreferences("ui-fonts", 0).getInt("notice-size", 64))); }

  /**
   * Stored in tenths: the default 10 gives 1.0, and the range 5 to 25 gives 0.5 to 2.5.
   */
  static float noticeSpeed(Context c) { return Math.max(0.5f, Math.min(2.5f, c.getSharedPreferences("ui-fonts", 0).getInt("notice-speed", 10) / 10f)); }

  static void changeNotice(Context c, boolean speed, int delta) {
    SharedPreferences.Editor e = c.getSharedPreferences("ui-fonts", 0).edit();
    // Speed moves by 0.5 per step: 1.0 becomes round(10) + 5 = 15, read back as 1.5. Size moves by
    // 8: 64 becomes 72.
    if (speed) e.putInt("notice-speed", Math.max(5, Math.min(25, Math.round(noticeSpeed(c) * 10) + delta * 5)));
    else e.putInt("notice-size", Math.max(32, Math.min(112, noticeSize(c) + delta * 8)));
    e.apply();
  }

  static int mobNickname(Context c) { return Math.max(16, Math.min(36, c.getSharedPreferences("ui-fonts", 0).getInt("mob-nickname", 28))); }

  static int noticeText(Context c) { return Math.max(18, Math.min(40, c.getSharedPreferences("ui-fonts", 0).getInt("notice-text", 28))); }

  static void changeExtra(Context c, boolean mob, int delta) {
    c.getSharedPreferences("ui-fonts",0).edit().putInt(mob ? "mob-nickname" : "notice-text", Math.max(mob ? 16 : 18,Math.min(mob ? 36 : 40,(mob ? mobNickname(c) : noticeText(c))+delta))).apply();
  }

  static int targetName(Context c) { return Math.max(10, Math.min(18, c.getSharedPreferences("ui-fonts", 0).getInt("target-name", 14))); }

  static void changeTargetName(Context c, int delta) { c.getSharedPreferences("ui-fonts", 0).edit().putInt("target-name", Math.max(10, Math.min(18, targetName(c) + delta))).apply(); }

  static void reset(Context c) {
    // Restores five defaults; "mob-nickname" and "notice-text" keep their stored values.
    c.getSharedPreferences("ui-fonts", 0).edit().putInt("chat", 11).putInt("nickname", 28).putInt("notice-size", 64).putInt("notice-speed", 10).putInt("target-name", 14).apply();
  }
}
