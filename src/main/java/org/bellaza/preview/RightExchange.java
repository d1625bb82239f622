/*
 * Tracks which inventory items can be exchanged and runs a two-step exchange. view() asks the
 * server for an item's reward preview, accept() parses server replies (type lists, previews and
 * completion), and exchange() submits the chosen reward. While pending is set, new previews and
 * exchanges are blocked until a completion reply or a recognized rejection arrives. revision
 * increases whenever a preview lands, an exchange completes or a rejection clears it, so observers
 * can tell when to redraw. tick() reports timeouts only once and never resends.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * HOOK is the second byte of every request and the group byte the caller matches before handing
 * replies to accept().
 */
final class RightExchange{static final int HOOK=230;static final class Reward{final long id;final long rental;Reward(long id,long rental){this.id=id;this.rental=rental;}}
static final class Preview{final long item;final int type;final List<Reward>rewards;Preview(long item,int type,List<Reward>rewards){this.item=item;this.type=type;this.rewards=Collections.unmodifiableList(rewards);}}
/**
 * requested, requestedType and requestedAt describe the outstanding preview request, and requested
 * set to 0 means there is none. The two report flags make each timeout notice fire only once.
 */
final WorldCombat.Sender sender;final Map<Long,Integer>types=new HashMap<Long,Integer>();boolean pending;double pendingAt;long requested;int requestedType;double requestedAt;boolean previewTimeoutReported;boolean timeoutReported;Preview preview;String notice="";int revision;InfoMessages info=InfoMessages.NONE;RightExchange(WorldCombat.Sender sender){this.sender=sender;}
static boolean supported(int type){return type==1||type==2||type==3||type==4||type==6||type==7||type==8;}
synchronized int type(long item){return types.getOrDefault(Long.valueOf(item),Integer.valueOf(0)).intValue();}synchronized boolean busy(){return pending;}synchronized Preview preview(long item){return preview!=null&&preview.item==item?preview:null;}synchronized String message(){return notice;}
/**
 * A repeat request for the same item and type within 8 seconds is skipped silently. For example,
 * after a request at now=10, a call at 15 does nothing and a call at 18.5 resends. If the send
 * fails, requested is reset so the next call sends again.
 */
synchronized void view(WorldSession.Snapshot state,int row,long item,int revision,double now)throws IOException{if(pending){notice="Exchange yanıtı bekleniyor";return;}if(!valid(state,row,item,revision)||type(item)==0){notice="Eşya değişti; tekrar seç";info.fail(notice);return;}if(requested==item&&requestedType==type(item)&&now-requestedAt<8)return;previewTimeoutReported=false;requested=item;requestedType=type(item);requestedAt=now;preview=null;notice="İçerik sunucudan alınıyor…";try{sender.send(new KoConnection.Writer().u8(233).u8(HOOK).u8(3).u8(requestedType).u32(item).toByteArray());}catch(IOException exception){requested=0;notice=exception.getMessage();throw exception;}}
/**
 * Only rows 14 to 41 qualify. The revision must match, so a selection made against an older
 * inventory is refused.
 */
static boolean valid(WorldSession.Snapshot state,int row,long item,int revision){return state!=null&&state.hp>0&&row>=14&&row<42&&state.inventoryRevision==revision&&state.items[row]!=null&&state.items[row].id==item&&state.items[row].count>0;}
/**
 * Type 1 needs a reward id taken from the preview and appends it to the request; the other types
 * send only the item. If sending throws, pending stays set because the server may still have
 * received the request.
 */
synchronized void exchange(WorldSession.Snapshot state,int row,long item,int revision,long reward,double now)throws IOException{if(pending)return;Preview current=preview(item);if(!valid(state,row,item,revision)||current==null||current.type!=type(item)){notice="Eşya veya içerik değişti; yeniden View aç";info.fail(notice);return;}if(current.type==1){boolean owned=false;for(Reward value:current.rewards)owned|=value.id==reward;if(!owned){notice="Önce bir ödül seç";info.fail(notice);return;}}KoConnection.Writer request=new KoConnection.Writer().u8(233).u8(HOOK).u8(4).u8(current.type).u32(item);if(current.type==1)request.u32(reward);timeoutReported=false;pending=true;pendingAt=now;notice="Exchange sunucu yanıtı bekleniyor…";try{sender.send(request.toByteArray());}catch(IOException exception){notice="Exchange gönderimi belirsiz; tekrar giriş yap";throw exception;}}
/**
 * The exchange timeout of 12 seconds takes priority over the preview timeout of 8. The notice is
 * rewritten on every tick, but info.fail is called only once.
 */
synchronized void tick(double now){if(pending&&now-pendingAt>12){notice="Exchange yanıtı gecikti; tekrar gönderilmedi. Bakiye ve envanteri doğrula.";if(!timeoutReported){info.fail(notice);timeoutReported=true;}}else if(requested!=0&&preview==null&&now-requestedAt>8){notice="İçerik yanıtı gelmedi; View ile tekrar deneyebilirsin.";if(!previewTimeoutReported){info.fail(notice);previewTimeoutReported=true;}}}
/**
 * Only a cancel message clears pending. Both spellings are matched, so text with or without the
 * Turkish dotted i is recognized.
 */
synchronized void rejection(String value){if(!pending)return;/* drop the combining dot left by lower-casing a dotted capital I */String name=value.toLowerCase(Locale.ROOT).replace("\u0307","");if(name.contains("islem iptal edildi")||name.contains("işlem iptal edildi")){pending=false;notice=value;info.fail(value);revision++;}}
/**
 * A group 2 list replaces every entry of its type, so items that are missing from it stop being
 * exchangeable. Anything other than groups 2 and 3 rewinds the reader and returns false for other
 * handlers. A preview has 25 fixed id/rental slots; ids of 0 or 0xffffffff and duplicate ids are
 * dropped. The preview is kept only if it matches the outstanding request, the item's type is
 * unchanged and nothing is pending; otherwise it is read and discarded.
 */
synchronized boolean accept(KoConnection.Reader reader)throws IOException{int start=reader.offset;int group=reader.u8();if(group==2){int type=reader.u8(),count=reader.u16();if(!supported(type)){reader.skip(count*4);reader.end();return true;}Set<Long>active=new HashSet<Long>();for(int index=0;index<count;index++){long item=reader.u32();if(item>0)active.add(Long.valueOf(item));}reader.end();types.entrySet().removeIf(entry->entry.getValue().intValue()==type);for(long item:active)types.put(Long.valueOf(item),Integer.valueOf(type));return true;}if(group!=3){reader.offset=start;return false;}int function=reader.u8();if(function==5){reader.end();if(pending){pending=false;preview=null;requested=0;notice="Exchange tamamlandı";info.success(notice);revision++;}return true;}if(!supported(function))return true;int content=reader.u8();long item=reader.u32();if(content!=function)throw new IOException("Geçersiz exchange içerik türü");List<Reward>items=new ArrayList<Reward>();Set<Long>distinct=new HashSet<Long>();for(int index=0;index<25;index++){long value=reader.u32(),rental=reader.u32();if(value!=0&&value!=0xffffffffL&&distinct.add(Long.valueOf(value)))items.add(new Reward(value,rental));}reader.end();if(!pending&&requested==item&&requestedType==function&&type(item)==function){preview=new Preview(item,function,items);notice=function==1?"Bir ödül seç":"Listelenen içerik sunucu tarafından verilir";revision++;}return true;}}
