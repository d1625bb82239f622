/*
 * Collects the server name and clock, premium rights, clan premium, genie hours and server notices
 * from incoming packets, and turns them into an immutable Data snapshot of display rows. The
 * instance is the lock for every mutating method and for data(). Each change clears cached, so the
 * next data() call rebuilds the rows, while repeated calls with no change in between return the
 * same Data object. accept() decodes packets, and seed() and inheritServer() prime state from a
 * session snapshot or from another instance. choose() sends a premium switch request, which a
 * later accept() reply resolves or expire() times out.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Current live premium, genie and server-notice state. */
final class RightTopInfo {
    /**
     * Holds no rows, zero genie values, no premiums and an empty premium message.
     */
    static final Data EMPTY = new Data(Collections.emptyList());

    /**
     * One display entry: key names its kind ("server", "premium", "clan", "events", "flash" or
     * "notice:" plus a title), color is a small style index and textColor is an ARGB value.
     */
    static final class Row {
        final String key; final String title; final String message; final int color; final int textColor;
        Row(String k, String t, String m, int c, int tc) { key = k; title = t; message = m; color = c; textColor = tc; }
    }
    static final class Premium { final int type; final int hours; Premium(int t,int h){type=t;hours=h;} }
    static final class Data {
        final List<Row> rows;
        final List<Premium> premiums;
        final int active;
        final int pending;
        final String premiumMessage;
        final int genieHours;
        final int genieCapacity;
        Data(List<Row> r){this(r,0,0);}
        Data(List<Row> r,int genieHours,int genieCapacity){this(r,genieHours,genieCapacity,Collections.emptyList(),0,0,"");}
        /**
         * Rows are copied into a new list before wrapping, so later changes to the caller's list
         * do not show; premiums is only wrapped, and data() always passes it a fresh list.
         */
        Data(List<Row> r,int genieHours,int genieCapacity,List<Premium> premiums,int active,int pending,String premiumMessage){
            this.premiums=Collections.unmodifiableList(premiums); this.active=active; this.pending=pending; this.premiumMessage=premiumMessage;
            this.genieHours=genieHours; this.genieCapacity=genieCapacity; rows=Collections.unmodifiableList(new ArrayList<Row>(r));
        }
    }
    private String server="Sunucu"; private String clock="Sunucu saat bilgisi henüz gelmedi.";
    /**
     * Each premiums entry is a {type, hours} pair; active is the type in use; pending is the type
     * awaiting a reply (0 when none) and pendingAt is when that request was made.
     */
    private int[][] premiums=new int[0][]; private int active; private int pending; private double pendingAt;
    private String premiumMessage="";
    private boolean clan; private long clanMinutes; private final LinkedHashMap<String,Row> notices=new LinkedHashMap<String,Row>();
    /**
     * genieReceived turns true once a genie packet arrives, and from then on seed() stops taking
     * genie hours from snapshots.
     */
    private int genieHours; private int genieCapacity; private boolean genieReceived;
    private Data cached;

    /**
     * A null or blank name falls back to the default label; any other name passes through
     * WireNames.display.
     */
    synchronized void server(String s){server=s==null||s.trim().isEmpty()?"Sunucu":WireNames.display(s);cached=null;}
    /**
     * The other instance's name is read while holding that instance's lock, then assigned here
     * under this lock.
     */
    synchronized void inheritServer(RightTopInfo other){String name;synchronized(other){name=other.server;}server=name;cached=null;}
    /**
     * Premiums are deep-copied so the snapshot's arrays cannot alter this state. Before any genie
     * packet the snapshot's genieTime is taken; afterwards the flow reverses and the snapshot is
     * overwritten with the live value.
     */
    synchronized void seed(WorldSession.Snapshot snapshot){premiums=copy(snapshot.premiums);
        active=snapshot.premiumInUse;
        if(!genieReceived)genie(snapshot.genieTime);else snapshot.genieTime=genieHours; cached=null;}

    /**
     * Clones each inner array, so the result shares no rows with the input; cloning an int[]
     * copies all of its values.
     */
    static int[][] copy(int[][] value){int[][] copy=new int[value.length][]; for(int i=0;i<value.length;i++)copy[i]=value[i].clone();return copy;}

    /**
     * Unlisted numbers get a generic name, for example type 6 becomes "Premium #6".
     */
    static String premiumName(int t){switch(t){
        case 1:return"Normal Premium";case 2:return"Clan Premium";case 3:return"Bronze Premium";case 4:return"Silver Premium";
        case 5:return"Gold Premium";case 7:return"Platinum Premium";case 8:return"Royal Premium";case 10:return"DC Premium";
        case 11:return"EXP Premium";case 12:return"War Premium";case 13:return"Switch Premium";default:return"Premium #"+t;}}

    /**
     * Expires a stale request first, so a timeout clears the cache before a cached value can be
     * returned. Rows come in a fixed order: server clock, premium summary, clan, non-event notices
     * in insertion order, one merged events row, then flash last.
     */
    synchronized Data data(){
        expire(Clock.now());
        if(cached!=null)return cached; List<Row> rows=new ArrayList<Row>();
        rows.add(new Row("server",server,clock,4,0xfff9eed7));
        int visible=-1;
        // Prefers the last entry that matches active and has hours, otherwise the first entry with
        // hours. With {{3,0},{5,10},{7,4}} and active 3, type 3 has no hours, so visible falls to
        // index 1 and the title is the type-5 name.
        for(int i=0;i<premiums.length;i++)if(premiums[i][0]==active&&premiums[i][1]>0)visible=i;
        if(visible<0)for(int i=0;i<premiums.length;i++)if(premiums[i][1]>0){visible=i;break;}
        if(visible>=0){
            StringBuilder message=new StringBuilder();
            for(int[]p:premiums)if(p[1]>0){
                if(message.length()>0)message.append("\n\n");
                message.append(premiumName(p[0]));
                if(p[0]==active)message.append(" • Aktif");
                message.append("\nKalan süre: ").append(p[1]).append(" saat");
            }
            rows.add(new Row("premium",premiumName(premiums[visible][0]),message.toString(),0, 0xfff9eed7));
        }
        // Minutes are shown as hours to two decimals, for example 90 minutes gives "1.50".
        if(clan&&clanMinutes>0)rows.add(new Row("clan","Clan Premium","Clan Premium\nKalan süre: "+String.format(Locale.ROOT,"%.2f",clanMinutes/60.0)+" saat",3,0xffff8080));
        // Titles accepted by eventTitle are merged into one row headed by their count. The flash
        // notice is held back so it is always the final row.
        Row flash=notices.get("flash"); List<Row> events=new ArrayList<Row>();
        for(Map.Entry<String,Row> notice:notices.entrySet())if(eventTitle(notice.getKey()))events.add(notice.getValue());
        else if(!notice.getKey().equals("flash"))rows.add(notice.getValue());
        if(!events.isEmpty()){StringBuilder all=new StringBuilder("Aktif etkinlik sayısı: ").append(events.size());
            for(Row event:events)all.append("\n\n").append(event.title).append("\n").append(event.message);
            rows.add(new Row("events","Active Events",all.toString(),4,0xfff9eed7));}
        if(flash!=null)rows.add(flash);
        // Only the first entry of each type with positive hours is kept; later duplicates of that
        // type are dropped.
        List<Premium> rights=new ArrayList<Premium>(); Set<Integer> seen=new HashSet<Integer>();
        for(int[]p:premiums)if(p[1]>0&&seen.add(p[0]))rights.add(new Premium(p[0],p[1]));
        return cached=new Data(rows,genieHours,genieCapacity,rights,active,pending,premiumMessage);
    }

    /**
     * A request unanswered for 8 or more units of now is abandoned with a retry message, for
     * example pendingAt 100 and now 108.
     */
    synchronized void expire(double now){if(pending!=0&&now-pendingAt>=8){pending=0;premiumMessage="Yanıt gelmedi; premium durumunu kontrol edip tekrar seç";cached=null;}}

    /**
     * Returns false without sending if the type is not owned with hours, is already active, or
     * another request is pending. State is updated under the lock, but the send happens outside
     * it. On failure, pending is reset only if it still equals this type, since a reply or timeout
     * may already have cleared it, and the exception is rethrown.
     */
    boolean choose(int type,WorldCombat.Sender send,double now)throws IOException{
        synchronized(this){expire(now);boolean owned=false;for(int[]p:premiums)if(p[0]==type&&p[1]>0)owned=true;
            if(!owned||type==active||pending!=0)return false;
            pending=type;pendingAt=now;premiumMessage="Premium değiştiriliyor…";cached=null;}
        try{send.send(new KoConnection.Writer().u8(0x71).u8(4).u8(type).toByteArray());return true;}
        catch(IOException e){synchronized(this){if(pending==type){pending=0;premiumMessage="Premium isteği gönderilemedi";cached=null;}}throw e;}
    }

    /**
     * Decodes ISO-8859-1 bytes up to the zero terminator, excluding it. For bytes 'A','B',0 the
     * offset advances by 3, giving length 3-1=2 and "AB". More than limit non-zero bytes, or
     * running out of data, throws.
     */
    static String zeroString(KoConnection.Reader r,int limit)throws IOException{
        int start=r.offset;
        while(r.remaining()>0){int b=r.u8();if(b==0)return WireNames.display(new String(r.data,start,r.offset-start-1,StandardCharsets.ISO_8859_1));
            if(r.offset-start>limit)break;}
        throw new IOException("Eksik flash metni");
    }

    /**
     * Exact, case-sensitive title matches.
     */
    static boolean eventTitle(String title){return title.equals("Exp Event")||title.equals("Noah Event")||title.equals("Np Event")||title.equals("Drop Event");}

    /**
     * Parses only op 0x2e with sub 2, after an optional 255 prefix byte. It uses its own Reader at
     * the same offset, so the caller's reader position is untouched. Events are collected first
     * and merged only after the whole list parsed, so a malformed packet changes nothing. Notices
     * with the same title are replaced, and notices missing from the list are kept.
     */
    synchronized void eventNotices(int op,KoConnection.Reader snapshot)throws IOException{
        if(op != 0x2e || snapshot.remaining()<1)return;
        KoConnection.Reader r=new KoConnection.Reader(snapshot.data);r.offset=snapshot.offset;int sub=r.u8();if(sub==255)sub=r.u8();
        if(sub != 2)return;int count=r.u8();if(count>64)throw new IOException("Geçersiz event listesi");
        Map<String,Row> events=new LinkedHashMap<String,Row>();
        for(int i=0;i<count;i++){
            String title=WireNames.display(r.string(4096));String message=WireNames.display(r.string(16384));
            if(!eventTitle(title))continue;
            // Appends the first percentage in the message to the title and turns "percent" into
            // "%": "Bonus 50 percent" gives "Exp Event 50%".
            Matcher percent=Pattern.compile("(?i)[0-9]+(?:[.,][0-9]+)?\\s*(?:%|percent)|%\\s*[0-9]+(?:[.,][0-9]+)?").matcher(message);
            String displayTitle=title+(percent.find()?" "+percent.group().replaceAll("(?i)\\s*percent","%"):"");
            events.put(title,new Row("notice:"+title,displayTitle,message,4,0xfff9eed7));
        }
        r.end();if(events.isEmpty())return;notices.putAll(events);cached=null;
    }
    /**
     * Capacity is the highest value seen so far: hours 40 then 25 leave hours 25 and capacity 40.
     */
    synchronized void genie(int hours){genieHours=hours;genieCapacity=Math.max(genieCapacity,hours);cached=null;}

    /**
     * Returns true for every op this class owns (0x97, 0x13, 0x71, 0x2e), even when the subtype is
     * ignored, and false otherwise. Parsed values are mirrored into realtime when it is given.
     */
    synchronized boolean accept(int op,KoConnection.Reader r,WorldSession.Snapshot realtime)throws IOException{
        // Only a first byte of 1 is parsed. Subs 1 and 6 carry hours directly; subs 4 and 5 carry
        // a status word and carry hours only when the status is 1.
        if(op == 0x97){if(r.u8()==1){int sub=r.u8();if(sub==1||sub==6){int value=r.u16();r.end();genie(value);genieReceived=true;if(realtime!=null)realtime.genieTime=value;}
                else if(sub==4||sub==5){int ok=r.u16();int value=(ok==1)?r.u16():0;r.end();if(ok==1){genie(value);genieReceived=true;if(realtime!=null)realtime.genieTime=value;}}} return true;}
        // Month, day, hour and minute are range-checked; the year is not. For example h=7 and mi=5
        // format as "07:05".
        if(op == 0x13){int y=r.u16();int m=r.u16();int d=r.u16();int h=r.u16();int mi=r.u16();r.end();
            if(m<1||m>12||d<1||d>31||h>23||mi>59)throw new IOException("Geçersiz sunucu saati");
            clock=String.format(Locale.ROOT,"Sunucu saati: %02d:%02d\n%02d.%02d.%04d",h,mi,d,m,y);cached=null;return true;}
        if(op == 0x71){int sub=r.u8();
            // Sub 1 replaces the whole list, but a count over 32 or a type of 0 throws before any
            // state changes. A pending request is resolved by comparing the new active type with
            // it.
            if(sub==1){int count=r.u8();if(count>32)throw new IOException("Geçersiz premium sayısı");int[][]list=new int[count][2];
                for(int[]p:list){p[0]=r.u8();p[1]=r.u16();if(p[0]==0)throw new IOException("Geçersiz premium türü");}
                int current=r.u8();r.u32();r.end();premiums=list;active=current;if(pending!=0){premiumMessage=(current==pending)?"Premium değiştirildi":"Premium değiştirilemedi";pending=0;}if(realtime!=null){realtime.premiums=copy(list);realtime.premiumInUse=current;}cached=null;return true;}
            // Sub 4 is a failure reply: it clears pending and shows category and error as a signed
            // byte and a signed short. Sub 2 sets clan premium, with minutes forced to 0 when it
            // is disabled.
            if(sub==4){byte category=(byte)r.u8();short error=(short)r.u16();r.end();pending=0;premiumMessage="Premium değiştirilemedi ("+category+"/"+error+")";cached=null;}
            else if(sub==2){int enabled=r.u8();long minutes=r.u32();r.u16();r.u8();r.end();clan=enabled!=0;clanMinutes=enabled==0?0:minutes;cached=null;}
            return true;}
        // Type 0x63 is the flash notice: mode 2 removes it, and mode 1 with a non-empty title sets
        // it. Other modes only clear the cache.
        if(op != 0x2e)return false;int type=r.u8();if(type==255)type=r.u8();if(type==0x63){int mode=r.u8();String title=zeroString(r,4096);String text=zeroString(r,4096);r.end();
            if(mode==2)notices.remove("flash");else if(mode==1&&!title.isEmpty())notices.put("flash",new Row("flash",title,text,1,0xfff9eed7));cached=null;}
        else if(type==4){int mode=r.u8();String title=WireNames.display(r.string(4096));String text=r.remaining()>0?WireNames.display(r.string(16384)):"";r.end();
            // The key falls back to the text when the title is empty; when both are empty the
            // packet is ignored.
            String key=title.isEmpty()?text:title;if(key.isEmpty())return true;
            // Adding a new key when 64 notices exist first evicts the oldest inserted one.
            // Replacing an existing key keeps its place in the order.
            if(mode==2)notices.remove(key);else if(mode==1){if(!notices.containsKey(key)&&notices.size()>=64)notices.remove(notices.keySet().iterator().next());notices.put(key,new Row("notice:"+key,title.isEmpty()?text:title,text,4,0xfff9eed7));}
            cached=null;return true;}
        // Other 0x2e types are consumed without any change.
        return true;
    }
}
