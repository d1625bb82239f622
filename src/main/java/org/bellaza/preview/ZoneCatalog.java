/*
 * Loads gate records from a bundled JSON asset and finds the gate closest to a position on the X/Z
 * plane. The constructor reads the whole stream into memory, decodes it as UTF-8 and fills gates
 * once. After that, nearest only scans that list. It uses the inherited ZoneMap lookups so that
 * zone 21 gates can also serve other supported zones that share zone 21's map name.
 */
package org.bellaza.preview;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class ZoneCatalog extends ZoneMap {
  static final class Gate {
    int zone;
    int index;
    int nation;
    float x;
    float y;
    float z;
  }

  final List<Gate> gates = new ArrayList<Gate>();

  ZoneCatalog(Context context) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (InputStream in = PatchAssets.open(context, "live/zones.json")) {
      byte[] buffer = new byte[8192];
      // Keeps copying until read returns zero or -1.
      for (int read; (read = in.read(buffer)) > 0; out.write(buffer, 0, read));
    }
    JSONArray array = new JSONObject(out.toString("UTF-8")).getJSONArray("gates");
    for (int i = 0; i < array.length(); i++) {
      JSONObject object = array.getJSONObject(i);
      Gate gate = new Gate();
      gate.zone = object.getInt("ZoneID");
      gate.index = object.getInt("sIndex");
      gate.nation = object.getInt("Belong");
      gate.x = (float) object.getDouble("PosX");
      gate.z = (float) object.getDouble("PosZ");
      // Height prefers VisualY and falls back to PosY. PosY is fetched eagerly as the default
      // argument, so a record missing PosY throws even when VisualY is present.
      gate.y = (float) object.optDouble("VisualY", object.getDouble("PosY"));
      gates.add(gate);
    }
  }

  Gate nearest(int zone, int nation, float x, float z) {
    Gate best = null;
    // The search starts at 9.5 squared (90.25), so only gates strictly within 9.5 units can win.
    // Comparing squared distances avoids a square root.
    float bestDist = 9.5f * 9.5f;
    for (Gate gate : gates) {
      // A gate matches its own zone, or it is a zone 21 gate and the asked zone is supported and
      // has the same map name. For example, zone 22 falls to "14th_oldmoradon" exactly like 21, so
      // zone 21 gates are used there.
      if (gate.zone != zone && !(gate.zone == 21 && supported(zone) && map(zone).equals(map(21)))) continue;
      // A gate with nation 0 is open to every nation.
      if (gate.nation != 0 && gate.nation != nation) continue;
      float dx = gate.x - x;
      float dz = gate.z - z;
      float dist = dx * dx + dz * dz;
      if (dist < bestDist) {
        best = gate;
        bestDist = dist;
      }
    }
    return best;
  }
}
