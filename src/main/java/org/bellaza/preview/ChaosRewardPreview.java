/*
 * Loads the chaos event reward table from a bundled JSON array into rows sorted by ascending rank,
 * each holding loyalty, cash, noah and experience amounts plus up to five item rewards.
 */
package org.bellaza.preview;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

final class ChaosRewardPreview {
    static final class Row {
        int rank;
        long np, cash, noah, exp;
        final List<EventState.Reward> items = new ArrayList<>();
    }

    final List<Row> rows = new ArrayList<>();
    ChaosRewardPreview(Context context) {
        try (InputStream input =
                     PatchAssets.open(context,"live/ui/events/chaos-rewards.json")) {
            var output = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for(int read; (read = input.read(buffer)) != -1;) output.write(buffer,0,read);
            var array = new org.json.JSONArray(output.toString("UTF-8"));
            for(int i=0;i<array.length();i++) {
                var value=array.getJSONObject(i); var row=new Row();
                // optLong yields 0 for a missing key, so absent currency fields read as no reward;
                // only rankid is required.
                row.rank=value.getInt("rankid"); row.np=value.optLong("loyalty");
                row.cash=value.optLong("cash"); row.noah=value.optLong("noah");
                row.exp=value.optLong("experience");
                for(int slot=1;slot<=5;slot++) {
                    long id=value.optLong("itemid"+slot), count=value.optLong("itemcount"+slot);
                    // Slots where id or count is zero or negative are dropped, so items can hold
                    // fewer than five entries.
                    if(id>0&&count>0) row.items.add(new EventState.Reward(id,count));
                }
                rows.add(row);
            }
            rows.sort((a,b)->Integer.compare(a.rank,b.rank));
        } catch(Exception exception) {
            // On failure rows keeps whatever was parsed before the error, unsorted if it came
            // before the sort.
            android.util.Log.w("Events","Chaos reward preview unavailable",exception);
        }
    }
}
