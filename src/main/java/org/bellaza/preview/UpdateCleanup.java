/*
 * Deletes update leftovers once a newer install is confirmed. In `live` it removes versioned
 * entries whose leading code is older than the installed one; in `root` it removes every staged
 * APK or delta file matching the known names. Removal only follows paths whose absolute and
 * canonical forms match and that sit directly in the parent being cleaned.
 */
package org.bellaza.preview;

import java.io.File;
import java.io.IOException;

final class UpdateCleanup {
  static void afterVerifiedInstall(File live, File root, int installedCode) throws IOException {
    if (installedCode < 1) throw new IOException("Invalid installed code");
    live = live.getCanonicalFile();
    root = root.getCanonicalFile();
    // Names like "41-3" take the code before the dash; "active-41.txt", with optional ".bak" or
    // ".new", takes substring(7, first '.') = "41".
    if (plain(live)) { File[] files = live.listFiles(); if (files != null) for (File f : files) { String n=f.getName(); if (n.matches("[0-9]+-[0-9]+")) {if (older(n.substring(0, n.indexOf('-')), installedCode)) remove(live, f);} else if (n.matches("active-[0-9]+\\.txt(\\.bak|\\.new)?") && older(n.substring(7, n.indexOf('.')), installedCode)) remove(live, f); } }
    if (plain(root)) { File[] files = root.listFiles(); if (files != null) for (File f : files) { String n=f.getName(); if (n.matches("verified-update\\.apk(\\.part|\\.reconstructing)?") || n.matches("chain-[ab]\\.apk(\\.reconstructing)?") || n.matches("(apk|chain)-[0-9a-f]{64}\\.delta(\\.part)?")) remove(root, f); } }
  }
  /**
   * Only codes that are positive and below the installed one qualify; digit strings too long for a
   * long fail to parse and are kept.
   */
  private static boolean older(String version, int installedCode) { try { return Long.parseLong(version) > 0 && Long.parseLong(version) < installedCode; } catch (NumberFormatException x) { return false; } }
  /**
   * True when resolving links and "." or ".." changes nothing, i.e. the path leads to itself.
   */
  private static boolean plain(File f) throws IOException { return f.getAbsoluteFile().equals(f.getCanonicalFile()); }
  /**
   * A directory is emptied recursively and deleted only if nothing is left; an unreadable
   * directory or a failed delete throws.
   */
  private static void remove(File parent, File child) throws IOException { if(!plain(parent)||!plain(child)||!parent.getCanonicalFile().equals(child.getCanonicalFile().getParentFile())) return; if(child.isDirectory()){File[] files=child.listFiles(); if(files==null) throw new IOException("Cannot inspect update leftovers"); for(File file:files) remove(child,file); files=child.listFiles(); if(files==null||files.length>0) return;} if(child.exists()&&!child.delete()) throw new IOException("Cannot remove update leftovers"); }
}
