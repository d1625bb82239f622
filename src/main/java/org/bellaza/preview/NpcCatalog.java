/*
 * The NPC tables NpcPanel works from, read once from npcs.json under the panel's art base: which
 * prototypes offer a service and in what role, each trade group's shop in lines of items, the buy
 * prices by item id, and the dialogue texts (talk for headers and speech, menu for choice labels).
 * NPC sell prices come from NpcTradePrices. questNpcs starts empty; NpcModernPanel adds the quest
 * NPCs of its own catalogue.
 *
 * npcs.json: {"npcs": {"<proto>": role}, "shops": {"<group>": [[item, ...], ...]},
 *   "prices": [{"id", "buy", "np", "countable", "durability"}], "talk": {"<id>": text}, "menu": {"<id>": text}}
 * A shop's line and the item's index in it are what a buy sends; an item id 0 leaves its index empty.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NpcCatalog {
    /** A shop item with its place in the trade group: line and index within the line. */
    static final class Product {
        long id;
        int line, index;
    }

    /** What a shop item costs in Noah (buy) or NP, whether it stacks, and its full durability. */
    static final class Price {
        long buy, np;
        int countable, durability;
        long cost(boolean npShop) { return npShop ? np : buy; }
    }

    final Map<Integer, Integer> roles = new HashMap<>();
    final Map<Long, List<Product>> shops = new HashMap<>();
    final Map<Long, Price> prices = new HashMap<>();
    final Map<Integer, String> talk = new HashMap<>(), menu = new HashMap<>();
    final Set<Integer> questNpcs = new HashSet<>();
    final NpcTradePrices trades;

    NpcCatalog(NpcUiSource art) {
        JSONObject data = art.json("npcs.json");
        JSONObject npcs = data.optJSONObject("npcs"), shopData = data.optJSONObject("shops");
        for (Iterator<String> keys = npcs.keys(); keys.hasNext();) { String key = keys.next(); roles.put(Integer.parseInt(key), npcs.optInt(key)); }
        for (Iterator<String> keys = shopData.keys(); keys.hasNext();) {
            String key = keys.next(); JSONArray lines = shopData.optJSONArray(key); List<Product> shop = new ArrayList<>();
            for (int line = 0; line < lines.length(); line++) {
                JSONArray row = lines.optJSONArray(line);
                for (int index = 0; index < row.length(); index++) {
                    if (row.optLong(index) == 0) continue;
                    Product p = new Product(); p.id = row.optLong(index); p.line = line; p.index = index; shop.add(p);
                }
            }
            shops.put(Long.parseLong(key), shop);
        }
        JSONArray priceData = data.optJSONArray("prices");
        for (int i = 0; i < priceData.length(); i++) {
            JSONObject o = priceData.optJSONObject(i); Price p = new Price();
            p.buy = o.optLong("buy"); p.np = o.optLong("np"); p.countable = o.optInt("countable"); p.durability = o.optInt("durability");
            prices.put(o.optLong("id"), p);
        }
        texts(data.optJSONObject("talk"), talk);
        texts(data.optJSONObject("menu"), menu);
        try { trades = new NpcTradePrices(name -> PatchAssets.open(art.context, name)); }
        catch (IOException e) { throw new IllegalStateException("live/npc-trade-prices.bin", e); }
    }

    static void texts(JSONObject from, Map<Integer, String> into) {
        for (Iterator<String> keys = from.keys(); keys.hasNext();) { String key = keys.next(); into.put(Integer.parseInt(key), from.optString(key)); }
    }

    boolean service(int proto) { return roles.containsKey(proto); }
    int role(int proto) { Integer role = roles.get(proto); return role == null ? 0 : role; }
    List<Product> shop(long group) { List<Product> shop = shops.get(group); return shop == null ? Collections.emptyList() : shop; }
    /** A header or speech text (talk) or a choice label (menu); "#id" when the table lacks it. */
    String text(int id, boolean header) { String text = (header ? talk : menu).get(id); return text == null ? "#" + id : text; }
}
