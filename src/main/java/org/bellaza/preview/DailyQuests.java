/*
 * Stores quest definitions and per-quest progress decoded from server packets, merges them, and
 * hands deep copies to the UI. Every method that reads or changes state is synchronized on the
 * instance, so the packet thread and the panel's worker can share it. Definitions and progress are
 * kept in separate maps, so they can arrive in either order. apply() copies progress onto each
 * definition whenever either side changes.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class DailyQuests {
    /**
     * seconds() rounds the remaining time up and never goes below 0: with until 10.2 and now 5, it
     * returns 6.
     */
    static final class Row{int id,type,killType,zone,min,max,premium;long replay;String name="";int[]mobs=new int[4],required=new int[4],kills=new int[4];long[]rewards=new long[4],counts=new long[4];int status=2;double until;Row copy(){Row r=new Row();r.id=id;r.type=type;r.killType=killType;r.zone=zone;r.min=min;r.max=max;r.premium=premium;r.status=status;r.replay=replay;r.name=name;r.until=until;r.mobs=mobs.clone();r.required=required.clone();r.kills=kills.clone();r.rewards=rewards.clone();r.counts=counts.clone();return r;}long seconds(double now){return Math.max(0,(long)Math.ceil(until-now));}}
    /**
     * lastOpen starts at -100 so that the first request passes the one-second throttle.
     */
    final WorldCombat.Sender sender;Map<Integer,Row>rows=new LinkedHashMap<>(),progress=new HashMap<>();int revision,showRevision;boolean loaded;String message="";double lastOpen=-100;
    DailyQuests(WorldCombat.Sender s){sender=s;}
    /**
     * lastOpen is updated only after a successful send, so a failed send can be retried at once.
     */
    synchronized void request(double now)throws IOException{if(now-lastOpen<1)return;sender.send(new KoConnection.Writer().u8(233).u8(211).u8(1).toByteArray());lastOpen=now;}
    synchronized List<Row>list(){List<Row>out=new ArrayList<>();for(Row r:rows.values())out.add(r.copy());return out;}
    /**
     * A null progress restores the definition's defaults: status 2, zero kills and no timer.
     */
    static void apply(Row row,Row progress){if(progress!=null){row.status=progress.status;row.kills=progress.kills.clone();row.until=progress.until;}else{row.status=2;Arrays.fill(row.kills,0);row.until=0;}}
    // Packet 233/211; sub 0 quest list, 1 progress, 2 kill update, 4 show request, others skipped.
    synchronized boolean accept(int opcode,KoConnection.Reader reader,double now)throws IOException{if(opcode!=233||reader.remaining()<1||(reader.data[reader.offset]&255)!=211)return false;reader.u8();int sub=reader.u8();if(sub==0){int count=reader.u16();if(count>255)throw new IOException("Daily Quest liste sınırı");Map<Integer,Row>next=new LinkedHashMap<>();for(int i=0;i<count;i++){Row row=new Row();row.id=reader.u8();row.type=reader.u8();row.killType=reader.u8();for(int j=0;j<4;j++){row.mobs[j]=reader.u16();row.required[j]=reader.u16();row.rewards[j]=reader.u32();row.counts[j]=reader.u32();}row.zone=reader.u8();row.replay=reader.u32();row.min=reader.u8();row.max=reader.u8();row.name=reader.string(1024);row.premium=reader.u8();if(row.type>2||row.killType>2||next.containsKey(row.id))throw new IOException("Daily Quest tanımı");apply(row,progress.get(row.id));next.put(row.id,row);}reader.end();rows=next;loaded=true;}
        else if(sub==1){int count=reader.u16();if(count>255)throw new IOException("Daily Quest ilerleme sınırı");Map<Integer,Row>next=new HashMap<>();for(int i=0;i<count;i++){Row row=new Row();row.id=reader.u8();row.status=reader.u8();if(row.status>2||next.containsKey(row.id))throw new IOException("Daily Quest durumu");for(int j=0;j<4;j++)row.kills[j]=reader.u16();row.until=now+reader.u32();next.put(row.id,row);}reader.end();progress=next;for(Row row:rows.values())apply(row,progress.get(row.id));message="";revision++;return true;}
        else if(sub==2){int quest=reader.u8();int mob=reader.u16();reader.end();Row row=rows.get(quest);if(row!=null&&row.status!=1&&row.seconds(now)==0){if(row.status==0){row.status=2;Arrays.fill(row.kills,0);}boolean counted=false;for(int i=0;i<4;i++)if(!counted&&row.mobs[i]==mob&&row.kills[i]<row.required[i]){row.kills[i]++;counted=true;}boolean complete=true;for(int i=0;i<4;i++)if(row.kills[i]<row.required[i])complete=false;if(counted&&complete){row.status=row.type==2?1:row.type==1?0:2;row.until=row.type==1?now+row.replay*3600:0;if(row.type!=2)Arrays.fill(row.kills,0);}progress.put(quest,row.copy());}}
        else if(sub==4){reader.end();showRevision++;}else{reader.skip(reader.remaining());return true;}message="";revision++;return true;}
}
