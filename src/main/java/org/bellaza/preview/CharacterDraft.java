/*
 * Holds a character-creation draft and turns it into a creation packet. select keeps race and
 * class a valid pair, adjust spends the 10 starting points one at a time, and packet checks every
 * field again before writing; createError turns a server result code into a message.
 */
package org.bellaza.preview;

final class CharacterDraft {
    int race, classId, face, hair; final int[] bonus=new int[5]; String name="";
    /**
     * Nation 1 starts at race 1, class 101; any other value at race 11, class 201.
     */
    CharacterDraft(int nation){select(nation==1?1:11,nation==1?101:201);}
    static int[] races(int nation){return nation==1?new int[]{1,2,3,4}:new int[]{11,12,13};}
    static int[] classes(int race){return switch(race){case 1->new int[]{101};case 2->new int[]{102,104};case 3->new int[]{103};case 4->new int[]{103,104};case 11->new int[]{201};case 12,13->new int[]{201,202,203,204};default->new int[0];};}
    /**
     * Only the last two digits count: 107 gives 7, family 2, and any remainder not listed falls to
     * family 4.
     */
    static int family(int c){int r=c%100;return r==1||r==5||r==6?1:r==2||r==7||r==8?2:r==3||r==9||r==10?3:4;}
    static String job(int c){return new String[]{"","Warrior","Rogue","Mage","Priest"}[family(c)];}
    static String raceName(int r){return switch(r){case 1->"Arch Tuarek";case 2->"Tuarek";case 3->"Wrinkle Tuarek";case 4->"Puri Tuarek";case 11->"Barbarian";case 12->"Erkek";case 13->"Kadın";default->"Bilinmeyen";};}
    /**
     * Face and hair reset only on a race change, bonuses on every call since base stats follow the
     * class.
     */
    void select(int r,int c){boolean ok=false;for(int x:classes(r))if(x==c)ok=true;if(!ok)throw new IllegalArgumentException("Irk / sınıf uyumsuz.");if(r!=race){hair=0;face=0;}race=r;classId=c;java.util.Arrays.fill(bonus,0);}
    int[] base(){return switch(family(classId)){case 1->new int[]{65,65,60,50,50};case 2->new int[]{60,60,70,50,50};default->new int[]{50,60,60,70,50};};} // STR STA DEX INT MAG
    int left(){int x=10;for(int b:bonus)x-=b;return x;}
    /**
     * Moves one point per call, refusing when none are left to add or the stat has none to remove,
     * so bonuses stay 0..10 and sum at most 10.
     */
    boolean adjust(int stat,int d){if(stat<0||stat>4||Math.abs(d)!=1||d>0&&left()==0||d<0&&bonus[stat]==0)return false;bonus[stat]+=d;return true;}
    byte[] packet(int slot,int nation) throws java.io.IOException{
        if(nation<1||nation>2)throw new java.io.IOException("Önce ulus seç.");if(slot<0||slot>2)throw new java.io.IOException("Geçersiz karakter yuvası.");
        boolean nationOk=false;for(int n:races(nation))if(n==race)nationOk=true;if(!nationOk)throw new java.io.IOException("Irk ulusla eşleşmiyor.");
        boolean classOk=false;for(int c:classes(race))if(c==classId)classOk=true;if(!classOk)throw new java.io.IOException("Irk / sınıf uyumsuz.");
        // Round-tripping through windows-1254 rejects characters that charset cannot encode; the
        // 20 limit counts encoded bytes.
        var cp=java.nio.charset.Charset.forName("windows-1254");byte[] raw=name.getBytes(cp);if(raw.length<1||raw.length>20||!new String(raw,cp).equals(name)||!name.matches("[\\p{L}0-9_]+"))throw new java.io.IOException("İsim 1–20 harf, rakam veya _ içermeli.");
        int faces=race==1||race==2?4:8, hairs=race<=3?4:race==4?8:7;if(face<0||face>=faces||hair<0||hair>=hairs)throw new java.io.IOException("Geçersiz görünüm.");if(left()!=0)throw new java.io.IOException("Kalan 10 başlangıç puanını dağıt.");
        // Writes byte 2, slot, name, race, class as u16, face, hair as u32, then base plus bonus
        // per stat; a warrior with 10 on strength sends 75.
        var w=new KoConnection.Writer().u8(2).u8(slot);GameLog.encoded(w,name);w.u8(race).u16(classId).u8(face).u32(hair);int[] b=base();for(int i=0;i<5;i++){if(bonus[i]<0||bonus[i]>10)throw new java.io.IOException("Geçersiz puan.");w.u8(b[i]+bonus[i]);}return w.toByteArray();
    }
    /**
     * Unknown codes keep the numeric code in the message.
     */
    static String createError(int code){return switch(code){case 1->"Karakter yuvası dolu.";case 2->"Irk, sınıf veya başlangıç puanları geçersiz.";case 3->"Bu karakter adı kullanılıyor.";case 4->"Sunucu karakter kaydını oluşturamadı.";case 5,6->"Karakter adı geçersiz.";case 7,8->"Bu ırk seçimi desteklenmiyor.";case 9->"Sınıf seçimi geçersiz.";case 10->"Kalan başlangıç puanlarını dağıt.";case 11->"Başlangıç statları çok düşük.";default->"Karakter oluşturulamadı (sunucu kodu "+code+").";};}
}
