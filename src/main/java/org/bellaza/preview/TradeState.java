/*
 * Tracks a single trade with another player as a phase machine. request or an incoming sub 1 moves
 * IDLE to REQUEST or INVITE, then permit or a sub 2 reply opens it. add and decide only send a
 * packet and record what is awaited, and accept applies the server's 0x30 replies to complete
 * those steps. tick must run periodically so that death, a zone change or a timeout turns into a
 * cancel. revision increases on every visible change, and epoch increases once per clear.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayList;

import org.bellaza.preview.PlayerScene.Player;
import org.bellaza.preview.WorldSession.Snapshot;

final class TradeState {
    static final int IDLE=0, REQUEST=1, INVITE=2, OPEN=3, CLOSING=4;
    static final long GOLD=900_000_000L;
    /**
     * Holds the inventory slot and count plus its own item whose count is set to the offered
     * count; peer offers use slot -1.
     */
    static final class Offer { int slot, count; WorldSession.Item item;
        Offer(int slot,int count,WorldSession.Item item){this.slot=slot;this.count=count;this.item=item.copy();this.item.count=count;}}
    final WorldCombat.Sender sender;
    InfoMessages info=InfoMessages.NONE;
    /**
     * phase holds one of the constants above, and peer is -1 when nobody is involved. zone records
     * where the trade started, and add and tick compare it with the snapshot's zone.
     */
    int phase, peer=-1, zone, revision, epoch;
    /**
     * last is the time of the last user action and starts at -100 so the 0.4 s throttle passes at
     * once. sent is the time of the last outgoing step, which tick measures timeouts from.
     */
    String name="", notice=""; double last=-100, sent;
    final ArrayList<Offer> own=new ArrayList<>(), other=new ArrayList<>();
    /**
     * pending is the one offer awaiting the server's sub 3 answer. uncertain is set when a cancel
     * gets no reply and keeps active() true until clear.
     */
    Offer pending; long gold, otherGold; boolean decided, otherDecided, uncertain;
    TradeState(WorldCombat.Sender sender){this.sender=sender;}
    boolean active(){return phase!=IDLE||uncertain;}
    /**
     * Edits need an open trade, no confirmation from either side, no pending offer and a 0.4 s
     * gap: with last=10.0, edits are allowed from 10.4.
     */
    boolean editable(double time){return phase==OPEN&&!decided&&!otherDecided&&pending==null&&!uncertain&&time-last>=0.4;}
    void fail(String text){notice=text;info.fail(text);revision++;}
    static Player player(Snapshot s,int id){for(Player p:s.players)if(p.id==id)return p;return null;}
    /**
     * A peer qualifies when it is in the snapshot, is not the local socket, is alive and shares
     * the zone, and also shares the nation when the zone is PvP.
     */
    static boolean friendly(Snapshot s,int id){Player p=player(s,id);return p!=null&&id!=s.socketId&&p.dead==0&&p.zone==s.zone&&(p.nation==s.nation||!WorldCombat.pvp(s.zone));}
    void request(Snapshot s,int id,double time)throws IOException{
        // The id must fit the u16 written to the packet.
        if(active()||s.hp<=0||id<0||id>65535||!friendly(s,id))return;
        clear();peer=id;zone=s.zone;name=WireNames.display(player(s,id).name);
        sender.send(new KoConnection.Writer().u8(0x30).u8(1).u16(id).toByteArray());
        phase=REQUEST;last=time;sent=time;notice="Trade yanıtı bekleniyor";revision++;
    }
    /**
     * Answers an INVITE, and a refusal returns to IDLE immediately without waiting for the server.
     */
    void permit(boolean allow,double time)throws IOException{
        if(phase!=INVITE||time-last<0.4)return;
        sender.send(new KoConnection.Writer().u8(0x30).u8(2).u8(allow?1:0).toByteArray());
        phase=allow?OPEN:IDLE;sent=time;last=time;notice="";revision++;
    }
    int reserved(int slot){int r=0;for(Offer o:own)if(o.slot==slot)r+=o.count;return r;}
    /**
     * Subtracts amounts already offered from the slot: a slot holding 50 with offers of 20 and 10
     * leaves 20, and a result of 0 also zeroes id.
     */
    WorldSession.Item available(Snapshot s,int slot){WorldSession.Item item=s.items[slot].copy();item.count=Math.max(0,item.count-reserved(slot));if(item.count==0)item.id=0;return item;}
    void add(Snapshot s,int slot,long id,int count,int revisionValue,ItemCatalog catalog,double time)throws IOException{
        // revisionValue must equal s.inventoryRevision, so an add based on an outdated inventory
        // view is dropped.
        if(!editable(time)||s.hp<=0||s.zone!=zone||s.inventoryRevision!=revisionValue||count<1)return;
        WorldSession.Item item=new WorldSession.Item();item.id=id;
        // Gold uses slot 255 and is limited to gold not yet offered and a running total of
        // 2,100,000,000.
        if(id==GOLD){if(slot!=255||count>s.gold-gold||gold+count>2_100_000_000L)return;}
        else{if(slot<14||slot>=42||own.size()>=9||count>9999)return;item=available(s,slot);ItemCatalog.Row row=catalog.get(id);
            if(item.id!=id||item.count<count||item.flag!=0||item.rental!=0||item.expiration!=0||row==null||row.countable==2){fail("Bu eşya trade için uygun değil");return;}
            // Non-countable rows and kind 255 can only be offered one at a time.
            if((row.countable==0||row.kind==255)&&count!=1)return;}
        // The wire slot is relative to 14, so inventory slot 20 goes out as 6.
        sender.send(new KoConnection.Writer().u8(0x30).u8(3).u8(id==GOLD?255:slot-14).u32(id).u32(count).toByteArray());
        pending=new Offer(slot,count,item);sent=time;last=time;notice="Eşya onayı bekleniyor";revision++;
    }
    void decide(double time,int revisionValue)throws IOException{
        // revisionValue must match revision, so any change after the caller last read the state
        // rejects the confirmation.
        if(phase!=OPEN||decided||pending!=null||uncertain||time-last<0.4||revision!=revisionValue)return;
        sender.send(new KoConnection.Writer().u8(0x30).u8(5).toByteArray());
        decided=true;sent=time;last=time;notice="Karşı tarafın onayı bekleniyor";revision++;
    }
    void cancel(double time)throws IOException{
        // Cancelling does not clear the trade; it waits for sub 8, or for tick to mark the result
        // uncertain.
        if(phase==IDLE||phase==CLOSING)return;
        sender.send(new KoConnection.Writer().u8(0x30).u8(8).toByteArray());
        phase=CLOSING;sent=time;notice="İptal onayı bekleniyor";revision++;
    }
    void clear(){phase=IDLE;peer=-1;own.clear();other.clear();pending=null;gold=0;otherGold=0;decided=false;otherDecided=false;uncertain=false;notice="";epoch++;revision++;}
    void tick(Snapshot s,double time)throws IOException{
        if(!active())return;
        // Cancel when the player died or changed zone, or when a request or pending offer timed out
        if(phase!=CLOSING&&(s.hp<=0||s.zone!=zone)||(phase==REQUEST||phase==INVITE||pending!=null)&&time-sent>30){cancel(time);return;}
        // After 12 s in CLOSING with no reply, the trade is flagged uncertain once and fail runs
        // only that one time.
        if(phase==CLOSING&&time-sent>12&&!uncertain){uncertain=true;fail("Trade sonucu belirsiz; eşyaları doğrulamak için yeniden giriş yap.");}
    }
    /**
     * The sealed name and the 7 skipped bytes are read only when unique is nonzero.
     */
    static void special(KoConnection.Reader r,WorldSession.Item item)throws IOException{item.unique=r.u32();if(item.unique!=0){item.sealedName=r.string(255);r.skip(7);}}
    // Handles trade packets (opcode 0x30) by sub-opcode; returns false for other opcodes
    boolean accept(int opcode,KoConnection.Reader r,Snapshot s)throws IOException{
        if(opcode!=0x30)return false;int sub=r.u8();
        // A request that cannot be taken is answered with a sub 8 cancel and leaves the current
        // state untouched.
        if(sub==1){int id=(int)r.u32();r.end();if(active()||s.inventoryBusy||s.hp<=0||!friendly(s,id)){sender.send(new KoConnection.Writer().u8(0x30).u8(8).toByteArray());return true;}
            // sent uses Clock.now, so tick's 30 s timeout also covers an unanswered invite.
            clear();peer=id;zone=s.zone;name=WireNames.display(player(s,id).name);phase=INVITE;sent=Clock.now();revision++;}
        else if(sub==2){int allow=r.u16();r.end();if(phase==REQUEST){if(allow==1){phase=OPEN;notice="";revision++;}else{clear();fail("Trade isteği reddedildi");}}}
        else if(sub==3){int ok=r.u8();r.end();Offer p=pending;if(p==null||phase!=OPEN&&phase!=CLOSING)return true;pending=null;if(ok==1){if(p.item.id==GOLD)gold+=p.count;else own.add(p);notice="";}else fail("Eşya trade'e eklenemedi");revision++;}
        else if(sub==4){WorldSession.Item item=new WorldSession.Item();item.id=r.u32();long count=r.u32();item.durability=r.u16();special(r,item);r.end();
            // A malformed peer offer throws instead of being ignored; items are limited to 9999
            // each and 12 entries, and gold may reach 2,100,000,000.
            if(count<1||count>2_100_000_000L||item.id==0||item.id!=GOLD&&(count>9999||other.size()>=12))throw new IOException("Geçersiz trade teklifi");
            // An offer arriving after our own confirmation cancels the trade rather than accepting
            // changed terms, and offers outside OPEN are parsed but dropped.
            if(phase==OPEN){if(decided){cancel(Clock.now());return true;}if(item.id==GOLD)otherGold+=count;else other.add(new Offer(-1,(int)count,item));revision++;notice="Teklif güncellendi; kontrol et";}}
        else if(sub==6){r.end();if(phase==OPEN){otherDecided=true;notice="Karşı taraf onayladı";revision++;}}
        else if(sub==7){if(r.u8()!=1){r.end();if(active()){cancel(Clock.now());fail("Trade tamamlanamadı; boş yuva, ağırlık ve bakiye koşullarını kontrol et");}return true;}
            // resultGold replaces s.gold as the new total, and at most 12 result entries are
            // accepted.
            long resultGold=r.u32();int count=r.u16();if(count>12)throw new IOException("Trade sonuç kapasitesi");ArrayList<Offer> received=new ArrayList<>();
            // Result slots 0..27 map to inventory slots 14..41 by adding 14.
            for(int i=0;i<count;i++){int slot=r.u8();WorldSession.Item item=new WorldSession.Item();item.id=r.u32();item.count=r.u16();item.durability=r.u16();item.flag=r.u8();special(r,item);if(slot>=28||item.id==0||item.count<1||item.count>9999)throw new IOException("Trade sonuç yuvası");received.add(new Offer(slot+14,item.count,item));}
            // Changes go into a cloned array and reach s.items only through the arraycopy after
            // both loops, so any throw skips that write.
            r.end();if(phase!=OPEN&&phase!=CLOSING)return true;WorldSession.Item[] inventory=s.items.clone();
            // Given items are subtracted, and a slot that drops to zero becomes an empty Item.
            for(Offer givenItem:own){WorldSession.Item item=inventory[givenItem.slot].copy();if(item.id!=givenItem.item.id||item.count<givenItem.count)throw new IOException("Trade kaynak eşyası değişti");item.count-=givenItem.count;inventory[givenItem.slot]=item.count==0?new WorldSession.Item():item;}
            // Incoming items stack only onto an empty slot or the same id: 9000 existing plus 1500
            // received makes 10500, which throws.
            for(Offer incoming:received){WorldSession.Item item=incoming.item.copy();WorldSession.Item existing=inventory[incoming.slot];if(existing.id!=0&&existing.id!=item.id)throw new IOException("Trade dolu hedef yuva");item.count+=existing.count;if(item.count>9999)throw new IOException("Trade stack sınırı");inventory[incoming.slot]=item;}
            // Increasing inventoryRevision makes later add calls carrying the older revision
            // return without sending.
            System.arraycopy(inventory,0,s.items,0,inventory.length);s.gold=resultGold;s.inventoryRevision++;clear();info.success("Trade tamamlandı");}
        else if(sub==8){r.end();boolean wasActive=active();clear();if(wasActive)info.system("Trade iptal edildi");}
        else throw new IOException("Bilinmeyen trade cevabı "+sub);
        return true;
    }
}
