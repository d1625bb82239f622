/*
 * Draws the character information page and finds its clickable areas, laying the parent's state
 * art onto the page. Art coordinates go through mapped, then each rect goes through the
 * SocialCanvas from parent.pageUi[0] under a string id, so draw and the hit tests statAt, amount
 * and reset share the same ids. draw paints art, labels, values, identity and buttons, then dims
 * controls the snapshot or session makes unavailable.
 */
package org.bellaza.preview;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class CharInfoPage {
    /**
     * Both maps index the state art's string and button nodes by id, filled once in the
     * constructor; a repeated id keeps the last node.
     */
    final CharacterPanel parent; final Map<String,JSONObject>text=new HashMap<>(), buttons=new HashMap<>();
    CharInfoPage(CharacterPanel parent){this.parent=parent;for(JSONObject n:parent.art.nodes("state","string"))text.put(n.optString("id"),n);for(JSONObject n:parent.art.nodes("state","button"))buttons.put(n.optString("id"),n);}
    SocialCanvas ui(){return parent.pageUi[0];} static final String[] STAT={"Btn_Strength","Btn_Stamina","Btn_Dexterity","Btn_Intelligence","Btn_MagicAttack"};
    /**
     * The 285×379 art area is scaled onto the page less 10 pixels at each side, 62 above and 63
     * below.
     */
    float sx(GameMenus.Page p){return (p.width-20)/285f;} float sy(GameMenus.Page p){return (p.height-125)/379f;}
    /**
     * Art point (1,83) lands on page point (10,62); on a 590-wide page sx is 2, so art x 143 maps
     * to 10+142×2=294.
     */
    RectF mapped(GameMenus.Page p,RectF r){return new RectF(10+(r.left-1)*sx(p),62+(r.top-83)*sy(p),10+(r.right-1)*sx(p),62+(r.bottom-83)*sy(p));}
    /**
     * Returns the STAT index whose hit rect contains the point, or -1; buttons absent from the art
     * are skipped.
     */
    int statAt(GameMenus.Page p,float x,float y){for(int i=0;i<STAT.length;i++){JSONObject b=buttons.get(STAT[i]);if(b!=null&&ui().hit("button-"+STAT[i],mapped(p,NpcUiSource.rect(b))).contains(x,y))return i;}return -1;}
    RectF amountBase(GameMenus.Page p,boolean ten){return new RectF(ten?70:15,p.height-53,ten?129:66,p.height-25);}
    RectF amount(GameMenus.Page p,boolean ten){return ui().hit(ten?"ten":"one",amountBase(p,ten));}
    RectF resetBase(GameMenus.Page p){return new RectF(p.width-128,p.height-53,p.width-15,p.height-25);}
    RectF reset(GameMenus.Page p){return ui().hit("reset",resetBase(p));}
    void value(Canvas c,GameMenus.Page p,String id,String value,int clean){JSONObject n=text.get(id);if(n!=null)ui().label(c,"value-"+id,WireNames.display(value),mapped(p,NpcUiSource.rect(n)),Math.max(11,n.optInt("fontHeight",9)*1.3f),clean);}
    /**
     * Indexes follow STAT order; family 1 favours 0 and 1, family 2 favours 2 and 1, family 3
     * favours 3 and 4, family 4 favours 3, 1 and 0, any other family none.
     */
    boolean primaryStat(int classId,int stat){int f=PlayerClass.family(classId);return f==1&&(stat==0||stat==1)||f==2&&(stat==2||stat==1)||f==3&&(stat==3||stat==4)||f==4&&(stat==3||stat==1||stat==0);}
    /**
     * The label index advances for every string node, skipped ones too, so each label keeps a
     * stable id. A STAT abbreviation takes the highlight color when primaryStat holds; text_08
     * becomes Attack and other texts swap Attack for Resist.
     */
    void labels(Canvas c,GameMenus.Page p,WorldSession.Snapshot s){String[] fixed={"STR","HP","DEX","INT","MP"};int index=0;for(JSONObject n:parent.art.nodes("state","string")){String id="label-"+index++,raw=n.optString("id"),t=n.optString("text").trim();if(raw.startsWith("Text_")||raw.equals("text_Id")||raw.startsWith("img_")&&!raw.equals("img_14")||t.isEmpty())continue;int color=-1056322;for(int i=0;i<fixed.length;i++)if(t.equals(fixed[i])&&primaryStat(s.classId,i))color=-5706131;if(raw.equals("text_08"))t="Attack";else t=t.replace("Attack","Resist.");if(raw.equals("text_06"))t="EXP";if(raw.equals("text_07"))t="NP";ui().label(c,id,t,mapped(p,NpcUiSource.rect(n)),Math.max(10,n.optInt("fontHeight",9)*1.15f),color);}}
    /**
     * A tag text of - counts as none. With neither tag nor clan the name fills the rect; otherwise
     * it splits into thirds for tag, name and clan, an empty part still drawn.
     */
    void identity(Canvas c,GameMenus.Page p,WorldSession.Snapshot s){JSONObject n=text.get("text_Id");if(n==null)return;RectF r=mapped(p,NpcUiSource.rect(n));IdentityState.Tag tag=s.tags.get(s.name.toLowerCase(Locale.ROOT));String tagText=tag==null||tag.text.equals("-")?"":tag.text.trim();String clan=s.clan!=null?s.clan:"";if(tagText.isEmpty()&&clan.isEmpty()){value(c,p,"text_Id",s.name,-1059221);return;}float h=r.height()/3;ui().label(c,"identity-tag",tagText,new RectF(r.left,r.top,r.right,r.top+h),11,tag==null?-1:tag.color);ui().label(c,"identity-name",s.name,new RectF(r.left,r.top+h,r.right,r.bottom-h),13,-1059221);ui().label(c,"identity-clan",clan,new RectF(r.left,r.bottom-h,r.right,r.bottom),11,0xffff0000);}
    /**
     * Images and buttons end the recursion, so their children are never visited; other nodes
     * recurse with path ids such as source-root-0-2.
     */
    void drawArt(Canvas c,GameMenus.Page p,JSONObject n,String path){String type=n.optString("type");if(type.equals("image")||type.equals("button")){String id=(type.equals("button")?"button-"+n.optString("id"):"source-"+path);RectF r=mapped(p,NpcUiSource.rect(n));ui().image(c,id,r,canvas->parent.source(canvas,n,r,false));return;}JSONArray kids=n.optJSONArray("children");if(kids!=null)for(int i=0;i<kids.length();i++)drawArt(c,p,kids.optJSONObject(i),path+"-"+i);}
    void draw(Canvas c,GameMenus.Page p,WorldSession.Snapshot s){
        drawArt(c,p,parent.art.layout("state"),"root");labels(c,p,s);value(c,p,"Text_Manner",""+s.manner,-1056322);
        identity(c,p,s);
        // Weight is kept in tenths: 1234 of 1500 shows as 123.4 / 150.0.
        value(c,p,"Text_Level",""+s.level,-1056322);value(c,p,"Text_Class",CharacterDraft.job(s.classId),-1056322);value(c,p,"Text_Race",""+s.race,-1056322);value(c,p,"Text_Nation",GameMenus.nation(s.nation),-1056322);value(c,p,"Text_HP",s.hp+" / "+s.maxHp,-1056322);value(c,p,"Text_MP",s.mp+" / "+s.maxMp,-1056322);value(c,p,"Text_Exp",s.exp+" / "+s.maxExp,-1056322);value(c,p,"Text_RealmPoint",s.loyalty+" / "+s.monthlyLoyalty,-1056322);value(c,p,"Text_AP",""+s.attack,-1056322);value(c,p,"Text_GP",""+s.defense,-1056322);value(c,p,"Text_Weight",String.format(Locale.ROOT,"%.1f / %.1f",s.weight/10.0,s.maxWeight/10.0),-1056322);value(c,p,"Text_BonusPoint",""+s.points,-5706131);
        // Bonus 5 on 60 shows 60(+5), -3 shows 60(-3), 0 just 60. A stat button is dimmed while a
        // stat request is busy or canStat rejects the chosen ×1/×10 amount.
        String[] sv={"Text_Strength","Text_Stamina","Text_Dexterity","Text_Intelligence","Text_MagicAttack"};for(int i=0;i<5;i++){value(c,p,sv[i],s.stats[i]+(s.bonuses[i]==0?"":"("+(s.bonuses[i]>0?"+":"")+s.bonuses[i]+")"),primaryStat(s.classId,i)?-5706131:-1056322);RectF b=ui().rect("button-"+STAT[i],mapped(p,NpcUiSource.rect(buttons.get(STAT[i]))));boolean ready=!parent.menus.session.statBusy()&&parent.menus.session.canStat(s,i,parent.menus.statAmount);if(!ready)parent.hud.box(c,b.left,b.top,b.width(),b.height(),0x99000000);}
        String[] rv={"Text_RegistFire","Text_RegistIce","Text_RegistLightR","Text_RegistMagic","Text_RegistCurse","Text_RegistPoison"};for(int i=0;i<rv.length;i++)value(c,p,rv[i],""+s.resists[i],-1056322);
        ui().button(c,"one","×1",amountBase(p,false),parent.menus.statAmount==1);ui().button(c,"ten","×10",amountBase(p,true),parent.menus.statAmount==10);ui().button(c,"reset","Reset Stat",resetBase(p),false);
        // ×10 is dimmed below 10 points; reset is dimmed while busy or while normal equipment is
        // worn.
        if(s.points<10){RectF b=amount(p,true);parent.hud.box(c,b.left,b.top,b.width(),b.height(),0x99000000);}
        if(parent.menus.session.statBusy()||!SessionUiState.normalEquipmentEmpty(s)){RectF b=reset(p);parent.hud.box(c,b.left,b.top,b.width(),b.height(),0x99000000);}
        ui().label(c,"notice",parent.menus.session.notice,new RectF(12,p.height-23,p.width-12,p.height-5),10,0xffe1c589);
    }
}
