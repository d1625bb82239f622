/*
 * Runs a four-mode NPC service panel from a bundled catalog: a generator that consumes one chosen
 * piece once or in a batch (mode 8), a recipe exchange with ten material slots plus one extra slot
 * (mode 9), a quest list (mode 10) and a cape picker (mode 11). Each frame draw() or its mode
 * renderer calls frame() to lay out the art and record hit rectangles in areas and p.buttons. Taps
 * and drags then reach press(), action() and drop(), which edit the slot arrays. exchange()
 * validates the slots and opens a confirmation, and update(), called per tick, sends generator
 * commands through p.command. runToken, dialogGeneration and the recorded item ids let delayed
 * callbacks detect that state changed underneath them and do nothing.
 */
package org.bellaza.preview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Slot fields hold bag indices into the snapshot's items array, with -1 meaning empty. The
 * parallel *Id fields hold the item id seen at placement, so a later mismatch means the inventory
 * moved.
 */
final class NpcModernPanel {
    final NpcPanel p;
    final NpcUiSource art;
    /**
     * Parsed catalog.json, read for the "pieces", "capes", "questNpcs", "fees" and "sewing"
     * arrays.
     */
    final JSONObject data;
    /**
     * Incremented by clear(), by a Stop that cancels, and by each generator start. Confirmation
     * callbacks capture it and ignore themselves once it has changed.
     */
    int runToken;
    /**
     * While true, press() ignores most buttons and action() and drop() refuse slot edits.
     */
    boolean running;
    /**
     * Set when a run is confirmed. update() issues nothing until the first btn_stop press clears
     * it, so a run needs both the dialog and Stop.
     */
    boolean awaitingStop;
    int batchAmount = 1;
    /**
     * Pieces still to process. A single-piece command decrements it, and a batch command zeroes it
     * at once.
     */
    int remaining;
    /**
     * Last 0.13 s phase at which rolling was re-randomised. -1 forces a refresh on the next draw.
     */
    long spinTick = -1;
    final long[] rolling = new long[3];
    final Random random = new Random();
    /**
     * WorldCombat.time() deadline. Until it passes, draw keeps shuffling and update sends no
     * further command.
     */
    double revealUntil;
    final CapePortrait portrait = new CapePortrait();
    /**
     * scale, ox and oy come from frame(). A layout x maps to the screen as ox + (x - bounds.left)
     * * scale.
     */
    float scale;
    float ox;
    float oy;
    String layout;

    /**
     * Item ids from the catalog's "pieces" Num fields. Only these are accepted into the generator
     * slot.
     */
    final Set<Long> pieces = new HashSet<>();
    /**
     * Catalog capes in file order, skipping sCapeIndex 97, 98 and 99. capeIndex and capePage index
     * this list.
     */
    final List<JSONObject> capes = new ArrayList<>();
    final int[] material = new int[10];
    final int[] amounts = new int[10];
    int shadow = -1;
    int piece = -1;
    long pieceId;
    long shadowId;
    final long[] materialIds = new long[10];
    /**
     * Named layout areas in screen coordinates, rebuilt on every frame() call.
     */
    final Map<String, RectF> areas = new HashMap<>();
    /**
     * Both maps are keyed by the row's index in the filtered quest list and are rebuilt on every
     * quests() draw.
     */
    final Map<Integer, Integer> questHelpers = new HashMap<>();
    final Map<Integer, Integer> questIds = new HashMap<>();
    /**
     * Last seen crafting.completion. A difference means a new server result has arrived since the
     * last check.
     */
    int done;
    boolean multiple;
    int capeIndex;
    int capePage;
    int customRed = 255;
    int customGreen = 255;
    int customBlue = 255;
    /**
     * When true, selectedCapeColor uses the RGB fields. Otherwise it uses paint, where 0 means no
     * colour and 1 to 6 pick a palette entry.
     */
    boolean customColor;
    int paint;

    /**
     * Loads the catalog once and fills material with -1 so every slot starts empty, while amounts
     * and ids stay at their default 0. Quest NPC ids are appended to the shared
     * p.catalog.questNpcs set.
     */
    NpcModernPanel(NpcPanel p){this.p=p;art=new NpcUiSource(p.activity,"live/ui/npc-services/");data=art.json("catalog.json");Arrays.fill(material,-1);JSONArray arr=data.optJSONArray("pieces");for(int i=0;i<arr.length();i++)pieces.add(arr.optJSONObject(i).optLong("Num"));arr=data.optJSONArray("capes");for(int i=0;i<arr.length();i++){JSONObject o=arr.optJSONObject(i);int idx=o.optInt("sCapeIndex");if(idx!=97&&idx!=98&&idx!=99)capes.add(o);}arr=data.optJSONArray("questNpcs");for(int i=0;i<arr.length();i++)p.catalog.questNpcs.add(arr.optJSONObject(i).optInt("sNpcId"));}
    /**
     * Full reset of run and slot state. Bumping runToken makes any open confirmation or queued
     * start from the previous run return without effect.
     */
    void clear(){portrait.close();running=false;awaitingStop=false;remaining=0;runToken++;Arrays.fill(material,-1);Arrays.fill(amounts,0);Arrays.fill(materialIds,0);shadow=-1;piece=-1;shadowId=0;pieceId=0;p.tooltip=null;}
    /**
     * True for the four modes this class renders, 8 to 11 inclusive.
     */
    boolean modern(){return p.mode>=8&&p.mode<=11;}
    /**
     * Unknown ids yield an empty rectangle, so item() draws and registers nothing for them.
     */
    RectF box(String id){RectF r=areas.get(id);return r==null?new RectF():r;}

    /**
     * Fits the layout into at most 548 by 550 px, right-aligned 12 px before x 712. Example:
     * bounds 400x500 gives scale min(1.1, 1.37) = 1.1, width 440, ox = 712 - 440 - 12 = 260. The
     * pointer position is mapped back into layout coordinates for hover and press drawing.
     */
    void frame(Canvas c,String id){layout=id;RectF bounds=NpcUiSource.rect(art.rawLayout(id));scale=Math.min(550f/Math.max(1,bounds.height()),548f/Math.max(1,bounds.width()));ox=712f-bounds.width()*scale-12;oy=18;areas.clear();art.bind(p.live,id,scale,scale,ox-bounds.left*scale,oy-bounds.top*scale);JSONObject bgLayout=art.layout(id);c.save();c.translate(ox,oy);c.scale(scale,scale);c.translate(-bounds.left,-bounds.top);art.draw(c,bgLayout,bounds.left+(p.downX-ox)/scale,bounds.top+(p.downY-oy)/scale,p.pressed&&!p.moved);
    // Area rectangles go through the same offset and scale as the art, so they line up with what
    // was drawn.
    c.restore();for(JSONObject area:art.nodes(id,"area")){RectF d=NpcUiSource.rect(area);d.offset(-bounds.left,-bounds.top);d.set(ox+d.left*scale,oy+d.top*scale,ox+d.right*scale,oy+d.bottom*scale);areas.put(area.optString("id"),d);}
    // Layout buttons are stored as "modern:"+id in p.buttons and dynamicActions, which is the
    // prefix press() strips off.
    for(JSONObject button:art.nodes(id,"button")){RectF d=NpcUiSource.hit(button);d.offset(-bounds.left,-bounds.top);d.set(ox+d.left*scale,oy+d.top*scale,ox+d.right*scale,oy+d.bottom*scale);p.buttons.put("modern:"+button.optString("id"),d);p.dynamicActions.put(button.optString("id"),"modern:"+button.optString("id"));}p.button(c,"close","\u00d7",new RectF(656,4,708,56));}
    /**
     * The hit cell is registered even for an empty slot so drops can target it. The icon is drawn
     * only for bags 14 to 41 holding a nonzero id.
     */
    void item(Canvas c,WorldSession.Snapshot s,int bag,int action,RectF r,int count){if(r.isEmpty())return;p.cells.put(action,new RectF(r));if(bag>=14&&bag<42&&s.items[bag]!=null&&s.items[bag].id>0)p.hud.item(c,s.items[bag].id,r,count);}
    /**
     * Outside mode 8, an advanced completion counter clears all slots, since the previous exchange
     * has already consumed what they pointed at.
     */
    void draw(Canvas c,WorldSession.Snapshot s){if(p.mode!=8&&done!=p.state.crafting.completion){done=p.state.crafting.completion;if(p.mode!=8)clear();else if(p.state.crafting.lastCode!=1){running=false;remaining=0;}}
        if(p.mode==10){quests(c,s);return;}if(p.mode==11){cape(c,s);return;}
        // In mode 8 exactly one of Start and Stop is hidden: Stop while idle with no pending value
        // of 5, Start otherwise.
        if(p.mode==8)art.hiddenIds(!running&&p.state.crafting.pending!=5?"btn_stop":"btn_start");else art.hiddenIds("info");frame(c,p.mode==8?"chaotic":"sewing");
        // Bags 14 to 41 become action ids 1000 to 1027, the same mapping that bag() reverses.
        for(int i=0;i<28;i++){int bag=14+i;item(c,s,bag,1000+i,box("a_slot_"+i),p.hud.itemCount(s.items[bag]));}
        // A piece whose bag now holds a different id is dropped from the slot. While shuffling,
        // three ids are drawn from the preview list once per 0.13 s phase; for example, now = 2.6
        // gives phase 20, and nothing changes until phase 21. Stop reads "Stop" while the run
        // awaits confirmation and "Cancel" after that.
        if(p.mode==8){if(piece>=0&&s.items[piece].id!=pieceId)piece=-1;item(c,s,piece,4000,box("a_piece"),piece>=14?p.hud.itemCount(s.items[piece]):0);NpcExchangeState st=p.state.crafting;double now=WorldCombat.time();long phase=(long)(now/0.13);boolean shuffle=running||p.state.crafting.pending==5||now<revealUntil;if(st.previewKey==pieceId&&st.previewItems.length>0&&shuffle){if(phase!=spinTick){spinTick=phase;for(int i=0;i<3;i++)rolling[i]=st.previewItems[random.nextInt(st.previewItems.length)];}for(int i=0;i<3;i++)p.hud.item(c,rolling[i],box("a_m_"+i),1);}else if(st.reward>0)p.hud.item(c,st.reward,box("a_m_0"),1);RectF startHit=p.buttons.get("modern:btn_start");if(startHit!=null)CommerceCanvas.sourceLabel(p.live,p.hud,c,"btn_start","Start",startHit,13f,0xffeedaa4);RectF stopHit=p.buttons.get("modern:btn_stop");if(stopHit!=null)CommerceCanvas.sourceLabel(p.live,p.hud,c,"btn_stop",awaitingStop?"Stop":"Cancel",stopHit,13f,0xffeedaa4);
        // The fee is the server preview fee when the preview matches this piece, otherwise the
        // first catalog fee, formatted with Locale.ROOT grouping, e.g. 1,234,567. The count button
        // shows 1 unless multiple is on.
        long fee=p.state.crafting.previewKey==pieceId?p.state.crafting.fee:data.optJSONArray("fees").optJSONObject(0).optLong("chaoticcoins");p.label(c,"fee","Noah: "+String.format(Locale.ROOT,"%,d",fee),ox+24,oy+205*scale,12);p.button(c,"modern:multi",multiple?"\u2713 \u00c7oklu":"\u25a1 \u00c7oklu",new RectF(332,220,423,248));p.button(c,"modern:batch-count",Integer.toString(multiple?batchAmount:1),new RectF(428,220,483,248));if(running)p.label(c,"batch-remaining",awaitingStop?"Stop ile k\u0131rd\u0131r":"Kalan: "+remaining,332,269,12);}
        else{for(int i=0;i<10;i++){if(material[i]>=0&&s.items[material[i]].id!=materialIds[i]){material[i]=-1;amounts[i]=0;}item(c,s,material[i],4000+i,box("a_m_"+i),amounts[i]);}if(shadow>=0&&s.items[shadow].id!=shadowId)shadow=-1;item(c,s,shadow,4010,box("a_upgrade"),shadow>=0?1:0);if(p.state.crafting.reward>0)p.hud.item(c,p.state.crafting.reward,box("a_result"),1);RectF okHit=p.buttons.get("modern:btn_ok");if(okHit!=null)CommerceCanvas.sourceLabel(p.live,p.hud,c,"btn_ok","Exchange",okHit,13f,0xffeedaa4);RectF cancelHit=p.buttons.get("modern:btn_cancel");if(cancelHit!=null)CommerceCanvas.sourceLabel(p.live,p.hud,c,"btn_cancel","Cancel",cancelHit,13f,0xffeedaa4);}p.label(c,"notice",p.state.crafting.notice,ox,590,11);}

    // Cell ids: 1000-1027 inventory slots, 4000-4009 material (or generator piece) slots, 4010 shadow slot.
    int bag(int id){if(id>=1000&&id<1028)return 14+id-1000;if(id>=4000&&id<4010)return p.mode==8?piece:material[id-4000];if(id==4010)return shadow;return -1;}
    /**
     * Returns 0 for out-of-range bags and empty entries, so callers can treat 0 as "nothing here".
     */
    long itemAt(int id){int bag=bag(id);WorldSession.Snapshot s=p.hud.combat.state;return bag>=14&&bag<42&&s.items[bag]!=null?s.items[bag].id:0;}
    /**
     * Opens a tooltip for a filled cell. The action label differs for slot cells (ids 4000 and up)
     * and inventory cells.
     */
    void select(int id){int bag=bag(id);if(bag<14||bag>=42||itemAt(id)==0)return;p.selected=id;p.selectedId=itemAt(id);p.selectedAt=SystemClock.uptimeMillis();p.selectedRevision=p.hud.combat.state.inventoryRevision;p.tipScroll=0;p.tipAction=id>=4000?"Geri al":"Yerle\u015ftir";p.tooltip=new InventoryTooltip(p.hud,p.hud.combat.state.items[bag],p.hud.combat.state);}
    /**
     * A tap on a slot cell empties it. A tap on an inventory cell places the item with dest -1,
     * meaning the first free slot.
     */
    void action(int id){if(p.state.busy()||running)return;p.tooltip=null;if(id>=4000)remove(id);else place(bag(id),-1);}
    /**
     * In mode 8 every slot id maps to the single piece slot, so any id clears it.
     */
    void remove(int id){if(p.mode==8){piece=-1;pieceId=0;}else if(id==4010){shadow=-1;shadowId=0;}else if(id>=4000&&id<4010){material[id-4000]=-1;materialIds[id-4000]=0;amounts[id-4000]=0;}}
    /**
     * Slot-to-inventory removes. Slot-to-slot swaps only mode-9 material slots and swaps all three
     * arrays together so bag, id and amount stay aligned. Any other drop starting from a slot is
     * ignored.
     */
    void drop(int source,int target){if(p.state.busy()||running)return;if(source>=4000&&target>=1000&&target<1028){remove(source);return;}if(source>=4000){if(p.mode==9&&source<4010&&target>=4000&&target<4010){int a=source-4000,b=target-4000,tmp=material[a];material[a]=material[b];material[b]=tmp;int count=amounts[a];amounts[a]=amounts[b];amounts[b]=count;long tid=materialIds[a];materialIds[a]=materialIds[b];materialIds[b]=tid;}return;}
        // Only inventory drops onto 4000 to 4010 reach place().
        if(target>=4000&&target<=4010)place(bag(source),target);}
    /**
     * Mode 8 accepts only dest -1 or 4000 and a listed piece, and clears any old reward. Id
     * 700009000 goes only to 4010 or via tap. Other items are refused for 4010, for nonzero
     * expiration, or for a bag already in another slot. An explicit dest overwrites what is there.
     * The cap is 99 for ids above 999999999, else 999, bounded by the stack, so count 250 gives
     * 250 or 99. The amount dialog is asynchronous, so put rechecks revision and id first.
     */
    void place(int bag,int dest){WorldSession.Snapshot s=p.hud.combat.state;if(bag<14||bag>=42||s.items[bag]==null||s.items[bag].id==0)return;WorldSession.Item item=s.items[bag];long id=item.id;if(!NpcExchangeState.usable(item)){p.state.crafting.fail("Bu e\u015fya i\u015flem i\u00e7in uygun de\u011fil");return;}if(p.mode==8){if(dest>4000||!pieces.contains(id)){p.state.crafting.fail("Chaotic Generator'a uygun bir gem veya fragment se\u00e7");return;}piece=bag;pieceId=id;p.state.crafting.reward=0;p.state.crafting.notice="";return;}if(id==700009000L){if(dest>=4000&&dest!=4010){p.state.crafting.fail("Shadow Piece \u00f6zel yuvaya konur");return;}shadow=bag;shadowId=id;return;}if(dest==4010||item.expiration!=0){p.state.crafting.fail("Bu malzeme se\u00e7ilen yuvaya uygun de\u011fil");return;}for(int i=0;i<10;i++)if(material[i]==bag){p.state.crafting.fail("Bu malzeme zaten se\u00e7ili");return;}int slot=dest>=4000?dest-4000:-1;if(slot<0)for(int i=0;i<10;i++)if(material[i]<0){slot=i;break;}if(slot<0||slot>=10)return;int materialSlot=slot;int revision=s.inventoryRevision;int available=Math.min(item.count,id>999999999L?99:999);NpcPanel.Amount put=amount->{if(p.hud.combat.state.inventoryRevision!=revision||p.hud.combat.state.items[bag].id!=id){p.state.crafting.fail("E\u015fya de\u011fi\u015fti; tekrar se\u00e7");return;}material[materialSlot]=bag;materialIds[materialSlot]=id;amounts[materialSlot]=amount;p.invalidate();};if(available>1)p.amount("Malzeme adedi",available,put);else put.send(1);}
    /**
     * The batch size is clamped to the range 1 to the stack count, e.g. batchAmount 20 with 7 held
     * gives 7, and the confirmed value is clamped again against the count at confirm time.
     * Confirming only arms the run; update() sends the commands after Stop is pressed.
     */
    void exchange(){if(p.state.busy())return;WorldSession.Snapshot s=p.hud.combat.state;int revision=s.inventoryRevision,claim=p.dialogGeneration,targetNpc=p.npc.npc;if(p.mode==8){if(piece<14||s.items[piece].id!=pieceId)return;int bag=piece,token=++runToken,count=multiple?Math.max(1,Math.min(batchAmount,s.items[bag].count)):1;long id=pieceId;p.quantity.show(count+" e\u015fya k\u0131rd\u0131r\u0131lacak. Start sonras\u0131 Stop ile onayla.",count,p.guarded(value->{if(p.window==null||p.dialogGeneration!=claim||runToken!=token||p.hud.combat.state.items[bag].id!=id)return;remaining=Math.max(1,Math.min(value,p.hud.combat.state.items[bag].count));p.state.crafting.halt=false;running=true;awaitingStop=true;done=p.state.crafting.completion;p.tooltip=null;p.invalidate();}));p.quantity.cost(p.state.crafting.previewKey==pieceId?p.state.crafting.fee:data.optJSONArray("fees").optJSONObject(0).optLong("chaoticcoins"),"Noah",true);return;}
        // Filled slots are collected in slot order, and any changed id aborts. A recipe for
        // requirementsNpc matches only if its distinct required ids number the same as the
        // selected slots and every selected id has exactly the required count; recipes listing an
        // id twice are skipped. Example: A×3, B×1 matches requirements {A:3, B:1}, but A×2 does
        // not. The extra slot is not part of matching. The queued command rechecks revision and
        // NPC when it runs.
        ArrayList<Integer> bags=new ArrayList<>();ArrayList<Integer> counts=new ArrayList<>();for(int i=0;i<10;i++)if(material[i]>=0){if(s.items[material[i]].id!=materialIds[i]){p.state.crafting.fail("Malzeme de\u011fi\u015fti");return;}bags.add(material[i]);counts.add(amounts[i]);}if(bags.isEmpty())return;int requirementsNpc=p.npc.type==174?31402:19073;int[] b=new int[bags.size()];int[] c=new int[counts.size()];for(int i=0;i<b.length;i++){b[i]=bags.get(i);c[i]=counts.get(i);}int shadowBag=shadow;boolean exact=false;JSONArray formulas=data.optJSONArray("sewing");for(int r=0;r<formulas.length();r++){JSONObject formula=formulas.optJSONObject(r);if(formula.optInt("sNpcID")!=requirementsNpc)continue;Map<Long,Integer> required=new HashMap<>();boolean duplicateRequirement=false;for(int i=1;i<=10;i++){long requiredId=formula.optLong("nReqItemID"+i);if(requiredId>0&&required.put(requiredId,formula.optInt("nReqItemCount"+i))!=null)duplicateRequirement=true;}if(duplicateRequirement||required.size()!=b.length)continue;boolean all=true;for(int i=0;i<b.length;i++)all&=required.getOrDefault(s.items[b[i]].id,-1)==c[i];if(all){exact=true;break;}}if(!exact){p.state.crafting.fail("Se\u00e7ilen malzemeler ve adetler bir \u00fcretim tarifiyle e\u015fle\u015fmiyor");return;}p.quantity.show("\u00dcretim ba\u015far\u0131s\u0131z olabilir. Se\u00e7ilen malzemeler"+(shadowBag>=0?" ve Shadow Piece":"")+" harcanacak.",1,p.guarded(value->p.command((sn,st)->{if(p.window==null||p.dialogGeneration!=claim||sn.inventoryRevision!=revision||st.npc.npc!=targetNpc){st.crafting.fail("E\u015fyalar de\u011fi\u015fti; tekrar se\u00e7");return;}st.crafting.sewing(sn,targetNpc,b,c,shadowBag,WorldCombat.time());})));}
    /**
     * A new result in multiple mode adds a 0.20 s reveal. Any code other than 1 ends the run, and
     * code 2 during a run also sets a notice. Uncertain, halted or timed-out states stop the run
     * on every tick.
     */
    void update(WorldSession.Snapshot s,double now){if(p.mode!=8||p.window==null)return;NpcExchangeState st=p.state.crafting;if(done!=st.completion){done=st.completion;if(multiple)revealUntil=now+0.20;int code=st.lastCode;if(code!=1){boolean proven=running&&st.lastCode==2;running=false;remaining=0;if(proven)st.fail("Sunucu reddetti (yer, a\u011f\u0131rl\u0131k, Noah veya mesafe); toplu k\u0131rd\u0131rma durdu");}}if(st.uncertain||st.halt||st.previewTimedOut){running=false;remaining=0;}
        // A missing or changed piece stops the run. A preview is requested once per new piece id.
        // Commands wait for Stop confirmation, an idle state and both time gates. Because
        // p.command runs later, the lambda repeats every check. Success is read as pending 5 after
        // the call: a batch consumes all remaining, while a single piece decrements it and waits
        // 0.85 s in multiple mode or 1.10 s otherwise.
        if(piece<14||s.items[piece].id!=pieceId||!NpcExchangeState.usable(s.items[piece])){running=false;remaining=0;return;}int bag=piece,targetNpc=p.npc.npc,claim=p.dialogGeneration,token=runToken;long id=pieceId;if(!st.previewPending&&st.previewKey!=id&&!p.state.busy())p.command((sn,next)->{if(p.window!=null&&p.dialogGeneration==claim&&pieceId==id&&sn.items[bag].id==id)next.crafting.preview(sn,bag);});if(!running||awaitingStop||p.state.busy()||now<st.next||now<revealUntil)return;if(remaining<=0){running=false;return;}if(st.previewKey!=id||st.previewPending)return;if(st.previewItems.length==0){running=false;st.fail("Bu e\u015fya i\u00e7in generator \u00f6d\u00fcl listesi bulunamad\u0131");return;}p.command((sn,next)->{double tick=WorldCombat.time();if(!running||awaitingStop||remaining<=0||runToken!=token||p.window==null||p.dialogGeneration!=claim||next.npc.npc!=targetNpc||sn.items[bag].id!=id||tick<next.crafting.next||tick<revealUntil||next.crafting.busy())return;if(multiple&&remaining>1){next.crafting.batch(sn,targetNpc,bag,remaining,tick);if(next.crafting.pending==5){remaining=0;revealUntil=tick+0.20;spinTick=-1;}}else{next.crafting.piece(sn,targetNpc,bag,tick);if(next.crafting.pending==5){remaining--;revealUntil=tick+(multiple?0.85:1.10);spinTick=-1;}}});}
    /**
     * Rows with condition 2 are hidden. A row shows when one of its helpers has helper[5] equal to
     * the NPC proto, helper[2] equal to 3 or the nation, helper[3] equal to 5 or the class family,
     * helper[4] at most the level, and helper[1] equal to the condition or 0 when the condition is
     * 4. The first such helper supplies the NPC id from helper[0].
     */
    void quests(Canvas c,WorldSession.Snapshot s){QuestCatalog catalog=p.menus.quests;questHelpers.clear();questIds.clear();ArrayList<QuestCatalog.Row> rows=new ArrayList<>();HashMap<Integer,Integer> npcIds=new HashMap<>();for(QuestCatalog.Row row:catalog.rows){int condition=p.state.character.quests.getOrDefault(row.id,0);if(condition==2)continue;for(int[] helper:row.helpers){if(helper[5]!=p.npc.proto||helper[2]!=3&&helper[2]!=s.nation||(helper[3]!=5&&helper[3]!=PlayerClass.family(s.classId))||helper[4]>s.level||helper[1]!=condition&&!(condition==4&&helper[1]==0))continue;rows.add(row);npcIds.put(row.id,helper[0]);break;}}CommerceCanvas.panel(p.live,p.hud,c,new RectF(180,12,710,585),p.hud.combat.catalog.npcName(p.npc.proto));p.button(c,"close","\u00d7",new RectF(655,20,703,65));
        // pages is the rounded-up count at six per page, e.g. 13 rows gives 3, and clamping p.page
        // here corrects an overshooting qnext. Buttons carry the list index, which press() looks
        // up in questHelpers and questIds.
        if(!catalog.loaded)p.label(c,"empty",catalog.error.isEmpty()?"G\u00f6revler y\u00fckleniyor\u2026":catalog.error,208,108,14);else if(rows.isEmpty())p.label(c,"empty","Seviyene uygun yeni g\u00f6rev yok",208,108,14);int pages=Math.max(1,(rows.size()+5)/6);p.page=Math.min(p.page,pages-1);for(int i=0;i<6&&p.page*6+i<rows.size();i++){int index=p.page*6+i;QuestCatalog.Row row=rows.get(index);int npcId=npcIds.get(row.id);questHelpers.put(index,npcId);questIds.put(index,row.id);RectF rect=new RectF(200,88+i*64,688,145+i*64);p.button(c,"modern:quest"+index,row.title,rect);p.label(c,"quest-level-"+i,"Lv "+row.level+" \u00b7 "+(p.state.character.quests.getOrDefault(row.id,0)==0?"Ba\u015flat":"Devam et"),208,rect.bottom-4,10);}p.button(c,"modern:qprev","\u25c0",new RectF(208,490,252,527));p.label(c,"page",(p.page+1)+" / "+pages,430,514,13);p.button(c,"modern:qnext","\u25b6",new RectF(639,490,683,527));if(p.npc.proto==14204||p.npc.proto==24204)p.button(c,"modern:cape","Pelerin se\u00e7imi",new RectF(340,536,575,574));}

    /**
     * Numbers of 100 and above split into a main pattern and a colour, e.g. 305 gives main 3 and
     * colour 5 - 1 = 4, drawing item_cloak_c_04 then mask m_03. Smaller numbers use colour 00. The
     * mask is drawn only for main above 1, and a missing texture falls back to a "#number" label.
     */
    void capeImage(Canvas c,int number,RectF box){int main=number>=100?number/100:number,color=number>=100?Math.max(0,number%100-1):0;String name=String.format(Locale.ROOT,"item_cloak_c_%02d.png",color),mask=String.format(Locale.ROOT,"item_cloak_m_%02d.png",main);try{Bitmap texture=art.texture(name);if(texture!=null)c.drawBitmap(texture,null,box,art.paint);if(main>1){texture=art.texture(mask);if(texture!=null)c.drawBitmap(texture,null,box,art.paint);}}catch(IllegalStateException missing){p.hud.source.label(c,"#"+number,box,13,0xffefdcaf);}}
    /**
     * Custom channels pack as 0xRRGGBB, e.g. 255, 128, 0 gives 0xFF8000. Otherwise 0 means no
     * colour and paint 1 to 6 indexes the six palette entries.
     */
    int selectedCapeColor(){if(customColor)return(customRed<<16)|(customGreen<<8)|customBlue;if(paint==0)return 0;int[] colors={0xb92b28,0x255a9d,0x316e31,0xdedac6,0x271f36,0xb98626};return colors[paint-1];}
    void cape(Canvas c,WorldSession.Snapshot s){frame(c,"cape");
        // The RGB buttons and swatch use fixed screen coordinates rather than layout areas. The
        // swatch forces full alpha over the packed colour.
        p.button(c,"modern:red","R: "+customRed,new RectF(12,92,156,129));p.button(c,"modern:green","G: "+customGreen,new RectF(12,137,156,174));p.button(c,"modern:blue","B: "+customBlue,new RectF(12,182,156,219));p.button(c,"modern:original","Kaynak renk",new RectF(12,233,156,270));p.button(c,"modern:palette","Renk paleti",new RectF(12,350,156,390));p.hud.box(c,22,285,124,55,0xff000000|(customRed<<16)|(customGreen<<8)|customBlue);
        // capeIndex is clamped before use because capes may be shorter than a stale index. Pattern
        // boxes register as "modern:cape"+global index for press() to parse. The shared hud paint
        // is set back to FILL after the highlight stroke so later fills are not outlined.
        if(capes.isEmpty())return;capeIndex=Math.max(0,Math.min(capeIndex,capes.size()-1));JSONObject selected=capes.get(capeIndex);int number=selected.optInt("sCapeIndex");portrait.draw(c,box("area_char"),number,selectedCapeColor());for(int i=0;i<6;i++){int item=capePage*6+i;if(item>=capes.size())break;RectF patternBox=box("area_pattern_"+i);capeImage(c,capes.get(item).optInt("sCapeIndex"),patternBox);p.buttons.put("modern:cape"+item,patternBox);if(item==capeIndex){p.hud.p.setStyle(Paint.Style.STROKE);p.hud.p.setStrokeWidth(3);p.hud.p.setColor(0xffffd74a);c.drawRect(patternBox,p.hud.p);p.hud.p.setStyle(Paint.Style.FILL);}}
        // Swatches register as "modern:palette"+i, which press() routes to the colour picker
        // dialog.
        int[] swatches={0xb92b28,0x255a9d,0x316e31,0xdedac6,0x271f36,0xb98626};for(int i=0;i<swatches.length;i++){RectF swatchBox=box("area_color_"+i);p.hud.box(c,swatchBox.left,swatchBox.top,swatchBox.width(),swatchBox.height(),0xff000000|swatches[i]);p.buttons.put("modern:palette"+i,swatchBox);}
        // The cape page count uses the same six-per-page rounding. rewards() lays out two columns
        // spaced 80 px by rows spaced 83 px, e.g. i = 3 gives left 98 and top 163, and registers
        // action ids 6000+i.
        p.label(c,"cape-name","#"+number+" \u00b7 "+selected.optString("strName").trim(),ox+18,oy+235*scale,11);p.label(c,"cape-price","Gerekli bakiye: "+selected.optLong("nBuyPrice")+" Noah",ox+184*scale,oy+302*scale,10);p.label(c,"cape-grade","Grade "+selected.optInt("byGrade")+" \u00b7 R\u00fctbe "+selected.optInt("byRanking"),ox+184*scale,oy+320*scale,10);p.label(c,"cape-page","Sayfa "+(capePage+1)+" / "+((capes.size()+5)/6),ox+265*scale,oy+266*scale,10);RectF purchaseHit=p.buttons.get("modern:btn_purchase");if(purchaseHit!=null)CommerceCanvas.sourceLabel(p.live,p.hud,c,"btn_purchase","Se\u00e7",purchaseHit,12f,0xffefe0b2);RectF ticketHit=p.buttons.get("modern:btn_purchase2");if(ticketHit!=null)CommerceCanvas.sourceLabel(p.live,p.hud,c,"btn_purchase2","Bilet ile se\u00e7",ticketHit,12f,0xffefe0b2);RectF cancelHit=p.buttons.get("modern:btn_cancel");if(cancelHit!=null)CommerceCanvas.sourceLabel(p.live,p.hud,c,"btn_cancel","Cancel",cancelHit,12f,0xffefe0b2);p.label(c,"notice",p.state.cape.notice,ox,590,11);}    void rewards(Canvas c){if(p.npc.rewardIds.length==0)return;p.label(c,"rewards-title",p.npc.flag==5?"\u00d6d\u00fcl se\u00e7":"\u00d6d\u00fcller",18,62,13);for(int i=0;i<p.npc.rewardIds.length;i++){long id=p.npc.rewardIds[i];if(id<=0)continue;int left=18+i%2*80,top=80+i/2*83;RectF rect=new RectF(left,top,left+64,top+64);int reward=i;p.live.legacy(c,"reward-"+i,rect,canvas->{p.hud.box(canvas,rect.left,rect.top,rect.width(),rect.height(),p.npc.selectedReward==reward?0xbb68572c:0xbb121714);p.hud.item(canvas,id,rect,(int)Math.min(Integer.MAX_VALUE,p.npc.rewardCounts[reward]));});p.cells.put(6000+i,p.live.hit("reward-"+i,rect));}}
    /**
     * Builds a temporary Item only to feed the tooltip, capping the long count at
     * Integer.MAX_VALUE.
     */
    void rewardSelect(int action){int reward=action-6000;if(reward<0||reward>=p.npc.rewardIds.length)return;WorldSession.Item item=new WorldSession.Item();item.id=p.npc.rewardIds[reward];item.count=(int)Math.min(Integer.MAX_VALUE,p.npc.rewardCounts[reward]);p.selected=action;p.selectedId=item.id;p.selectedAt=SystemClock.uptimeMillis();p.selectedRevision=p.hud.combat.state.inventoryRevision;p.tipAction=p.npc.flag==5?"Se\u00e7":"";p.tipScroll=0;p.tooltip=new InventoryTooltip(p.hud,item,p.hud.combat.state);}
    /**
     * Records a choice only when flag is 5 and the entry has a positive id; other taps just close
     * the tooltip.
     */
    void rewardAction(int action){int reward=action-6000;if(p.npc.flag==5&&reward>=0&&reward<p.npc.rewardIds.length&&p.npc.rewardIds[reward]>0)p.npc.selectedReward=reward;p.tooltip=null;}
    /**
     * Close and Stop come before the busy/running guard so they still work mid-run. The first Stop
     * during a run confirms its start; a later Stop cancels and bumps runToken. Quest buttons
     * parse the list index after "quest", while "quests" switches to mode 10.
     */
    boolean press(String action){if(!action.startsWith("modern:"))return false;String id=action.substring(7);if(id.equals("btn_close")){p.close();return true;}if(p.mode==8&&id.equals("btn_stop")){if(running&&awaitingStop){awaitingStop=false;p.invalidate();}else{running=false;remaining=0;runToken++;}return true;}if(p.state.busy()||running)return true;if(p.mode==8&&id.equals("multi")){multiple=!multiple;return true;}if(p.mode==8&&id.equals("batch-count")){if(multiple&&piece>=14&&p.hud.combat.state.items[piece].id==pieceId)p.amount("K\u0131rd\u0131r\u0131lacak adet",p.hud.combat.state.items[piece].count,value->{batchAmount=value;p.invalidate();});return true;}if(id.startsWith("quest")&&!id.equals("quests")){int quest=Integer.parseInt(id.substring(5));Integer helper=questHelpers.get(quest),questId=questIds.get(quest);if(helper!=null&&questId!=null)p.command((sn,st)->st.npc.quest(helper,questId,WorldCombat.time()));return true;}if(id.equals("quests")){p.mode=10;p.page=0;return true;}if(id.equals("qprev")){p.page=Math.max(0,p.page-1);return true;}if(id.equals("qnext")){p.page++;return true;}if(id.equals("cape")){p.mode=11;p.page=0;return true;}
        // A picked colour of 0 is stored as 0x010101, because a packed 0 would read as "no colour"
        // and reopen the picker at white. Page up stops at (size-1)/6, e.g. 13 capes gives page 2.
        // The ticket option requires bTicket 1 and bType 3, and the colour is sent split into
        // three channels.
        if(p.mode==11){if(id.startsWith("palette")||id.equals("red")||id.equals("green")||id.equals("blue")){p.palette.show("Pelerin rengi",selectedCapeColor()==0?0xffffff:selectedCapeColor(),p.guarded(value->{if(value==0)value=0x010101;customRed=(value>>16)&255;customGreen=(value>>8)&255;customBlue=value&255;customColor=true;p.invalidate();}));p.invalidate();return true;}if(id.equals("original")){customColor=false;paint=0;return true;}if(id.startsWith("cape"))capeIndex=Integer.parseInt(id.substring(4));else if(id.startsWith("paint")){paint=Integer.parseInt(id.substring(5))+1;customColor=false;}else if(id.equals("btn_patternup")||id.equals("btn_colorup"))capePage=Math.min((capes.size()-1)/6,capePage+1);else if(id.equals("btn_patterndown")||id.equals("btn_colordown"))capePage=Math.max(0,capePage-1);else if(id.equals("btn_cancel")){p.close();return true;}else if(id.equals("btn_purchase")||id.equals("btn_purchase2")){JSONObject selected=capes.get(capeIndex);int number=selected.optInt("sCapeIndex");boolean ticket=id.equals("btn_purchase2");if(ticket&&(selected.optInt("bTicket")!=1||selected.optInt("bType")!=3)){p.state.cape.notice="Bu pelerin bilet ile se\u00e7ilemez";return true;}int color=selectedCapeColor();p.quantity.show(ticket?"Pelerin bileti harcanacak. Onayl\u0131yor musun?":"Clan pelerini de\u011fi\u015ftirilecek. Onayl\u0131yor musun?",1,p.guarded(value->p.command((sn,st)->st.cape.request(sn,number,ticket?1:0,color>>16&255,color>>8&255,color&255,WorldCombat.time()))));}return true;}
        // In modes 8 and 9, Start and OK submit through exchange(), while Cancel and any remaining
        // Stop reset everything through clear().
        if(id.equals("btn_start")||id.equals("btn_ok"))exchange();else if(id.equals("btn_stop")||id.equals("btn_cancel"))clear();return true;}
}
