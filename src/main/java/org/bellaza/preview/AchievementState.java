/*
 * Holds achievement definitions, per-achievement progress reported by the server, and at most one
 * outstanding request, either a progress batch or a title command. scan starts a sweep, and
 * repeated pump calls send the next batch of up to nine ids once the previous one is answered.
 * accept consumes 0x99 replies and advances the cursor only when a reply matches the batch in
 * flight. select sends a cover or skill title command, and accept applies the result to the
 * character snapshot. expire drops a request left unanswered for eight seconds, and packets are
 * built under the monitor but sent outside it.
 */
package org.bellaza.preview;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Achievement progress and cover/skill title selection. */
final class AchievementState {
    static final class Row {
        final int id; final int title; final int points; final String name; final String description; final String bonus; final boolean bonusTitle;
        /**
         * Fields are tab-separated: 0 id, 1 title and 2 points (blank means 0), then 7 to 9 texts
         * and 10 the bonus-title flag "1".
         */
        Row(String[] c) { id=Integer.parseInt(c[0]); title=optionalNumber(c[1]); points=optionalNumber(c[2]);
            name=c[7]; description=c[8]; bonus=c[9]; bonusTitle=c[10].equals("1"); }
    }
    /**
     * Statuses 4 and 5 count as earned; count is the server's progress counter, shown while not
     * earned.
     */
    static final class Progress { final int status; final long count; Progress(int status,long count){this.status=status;this.count=count;} boolean earned(){return status==4||status==5;} }
    final WorldCombat.Sender sender; final LinkedHashMap<Integer,Row> rows=new LinkedHashMap<>();
    /**
     * pending holds the title command in flight (16 to 19) or 0; pendingId and pendingTitle let
     * accept match the reply to it.
     */
    final Map<Integer,Progress> progress=new HashMap<>(); String notice=""; boolean loaded; boolean scanning; int pending; int pendingId;int pendingTitle;
    /**
     * requested is the id batch in flight, cursor the index of the next row to query, nextQuery
     * the earliest time for another batch, and deadline the time at which expire gives up.
     */
    int cursor; int[] requested; double nextQuery; double deadline;
    AchievementState(WorldCombat.Sender sender){this.sender=sender;}
    synchronized void load(Reader stream) throws IOException {
        // Loading happens once, and rows is filled only after the whole input parses, so a bad
        // line leaves no partial table.
        if (loaded) return; LinkedHashMap<Integer,Row> parsed=new LinkedHashMap<>();
        BufferedReader reader=new BufferedReader(stream);
        // The -1 limit keeps trailing empty fields, so blank last columns still make 11; ids must
        // be 1 to 65535 to fit the u16 used in packets, and must be unique.
        try { String line; while((line=reader.readLine())!=null) { String[] c=line.split("\t",-1); if(c.length!=11) throw new IOException("Achievement tanımı eksik"); Row r=new Row(c); if(r.id<=0||r.id>65535||parsed.put(r.id,r)!=null) throw new IOException("Achievement kimliği geçersiz"); } }
        catch(NumberFormatException e){throw new IOException("Achievement tanımı geçersiz",e);}
        rows.putAll(parsed); loaded=true;
    }
    private static int optionalNumber(String value){return value.trim().isEmpty()?0:Integer.parseInt(value.trim());}
    synchronized boolean earned(int id){Progress p=progress.get(id);return p!=null&&p.earned();}
    synchronized List<Row> list(boolean all){ArrayList<Row> view=new ArrayList<>();for(Row row:rows.values())if(all||earned(row.id))view.add(row);return view;}
    /**
     * Does nothing before load or while a batch or title command waits; otherwise restarts from
     * the first row, leaving the sending to pump.
     */
    synchronized void scan(){if(!loaded||requested!=null||pending!=0)return;cursor=0;scanning=true;notice="Başarılar yükleniyor…";}
    /**
     * A request is dropped once its 8-second deadline passes, e.g. sent at t=10 and cleared on the
     * first call with now >= 18, which also ends the sweep.
     */
    synchronized void expire(double now){if((requested!=null||pending!=0)&&now>=deadline){requested=null;pending=0;scanning=false;notice="Sunucu yanıtı alınamadı. Yenile ile tekrar dene.";}}
    void pump(double now) throws IOException {
        byte[] packet;
        // Returns without sending while a reply is outstanding or within 0.15 s of the last batch;
        // reaching the end of rows finishes the sweep.
        synchronized(this){expire(now); if(!scanning||requested!=null||pending!=0||now<nextQuery)return; List<Row> values=new ArrayList<>(rows.values()); if(cursor>=values.size()){scanning=false;notice="";return;}
            // At most nine ids per batch: with 20 rows and cursor 18 only 2 are sent, as 0x99,
            // command 3, a u16 count, then one u16 per id.
            int count=Math.min(9,values.size()-cursor); requested=new int[count]; KoConnection.Writer out=new KoConnection.Writer().u8(0x99).u8(3).u16(count);
            for(int i=0;i<count;i++){requested[i]=values.get(cursor+i).id;out.u16(requested[i]);} deadline=now+8;nextQuery=now+.15;packet=out.toByteArray();}
        // Sending outside the monitor keeps drawing, which locks this object, from waiting on the
        // network.
        transmit(packet);
    }
    boolean select(int action,int id,double now) throws IOException {
        byte[] packet; synchronized(this){expire(now);if(pending!=0||requested!=null)return false; Row row=rows.get(id); KoConnection.Writer out;
            // Selecting needs an earned achievement with a title, and the skill slot (17) also
            // needs the bonus-title flag.
            switch(action){case 16:case 17: if(row==null||row.title<=0||!earned(id)||(action==17&&!row.bonusTitle)){notice="Bu unvan henüz açılmadı.";return false;} pendingId=id;pendingTitle=row.title; out=new KoConnection.Writer().u8(0x99).u8(action).u16(id).u16(row.title); break;
                // Clearing (18, 19) sends only the command byte after 0x99.
                case 18:case 19: pendingId=0;pendingTitle=0; out=new KoConnection.Writer().u8(0x99).u8(action); break; default:return false;}
            packet=out.toByteArray(); pending=action;deadline=now+8;notice="Unvan seçimi bekleniyor…";}
        transmit(packet); return true;
    }
    /**
     * A failed send cancels what the request set up, so the next scan or select is not blocked
     * until the deadline, and the error still reaches the caller.
     */
    private void transmit(byte[] packet) throws IOException { try{sender.send(packet);}catch(IOException failure){synchronized(this){requested=null;pending=0;scanning=false;notice="İstek gönderilemedi.";} throw failure;}}
    synchronized boolean accept(int opcode,KoConnection.Reader in,WorldSession.Snapshot character) throws IOException {
        // Any opcode other than 0x99 gives false with the reader untouched.
        if(opcode!=0x99) return false; int command=in.u8();
        // Entries are stored only after in.end() has checked the whole body, and the cursor moves
        // only when the ids equal the batch in flight in the same order; a reply to an older batch
        // still updates progress.
        if(command==3){int count=in.u16();if(count>9)throw new IOException("Achievement detay sayısı geçersiz");int[]ids=new int[count];Progress[]values=new Progress[count];for(int i=0;i<count;i++){ids[i]=in.u16();values[i]=new Progress(in.u8(),in.u32());}in.end();for(int i=0;i<count;i++)progress.put(ids[i],values[i]);if(Arrays.equals(ids,requested)){cursor+=count;requested=null;if(cursor>=rows.size()){scanning=false;notice="";}}return true;}
        // Marks one achievement earned with status 4 and keeps any earlier count.
        if(command==1){int id=in.u16();in.end();progress.put(id,new Progress(4,progress.containsKey(id)?progress.get(id).count:0));return true;}
        // Status 1 marks the achievement earned; the title is applied only when command, id and
        // title all match the pending selection, otherwise pending stays until expire.
        if(command==16||command==17){int id=in.u16();int title=in.u16();int status=in.u8();in.u8();in.end();if(status==1){progress.put(id,new Progress(4,progress.containsKey(id)?progress.get(id).count:0));if(pending==command&&pendingId==id&&pendingTitle==title){if(character!=null){if(command==16)character.coverTitle=pendingTitle;else character.skillTitle=title;}pending=0;notice="Unvan seçildi.";}}return true;}
        // Without id and title, status 1 confirms a removal; with them, a reply matching a pending
        // 16 or 17 means the selection was refused. E.g. pending 16 for id 7 title 3, then reply
        // 18 carrying 7 and 3, clears pending.
        if(command==18||command==19){int id=-1;int title=-1;if(in.remaining()==6){id=in.u16();title=in.u16();}int status=in.u8();in.u8();in.end();if(id<0&&status==1){if(character!=null){if(command==18)character.coverTitle=0;else character.skillTitle=0;}if(pending==command){pending=0;notice="Unvan kaldırıldı.";}}else if(pending==command-2&&pendingId==id&&pendingTitle==title){pending=0;notice="Sunucu bu unvanı kabul etmedi.";if(command==19&&character!=null)character.skillTitle=0;}return true;}
        // Unknown 0x99 commands are skipped by moving the reader to the end of its data.
        in.offset=in.data.length;return true;
    }
}
