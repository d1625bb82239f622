/*
 * Drives the achievement tab of the character panel. It loads row definitions from a tab-separated
 * asset into the session's AchievementState. It draws a filtered list of six rows per page with
 * progress, a detail area and title buttons, and click turns control ids into actions. Network
 * work runs on one background worker: refresh pumps progress queries and the title buttons send
 * select commands, so drawing never waits on a send. draw holds the model's monitor for the whole
 * frame, so each frame sees one consistent state of rows, progress and notice.
 */
package org.bellaza.preview;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Achievement tab: localized table, paged rows, progress and title selection. */
final class AchievementPanel {
    /**
     * model comes from the session rather than being created here, so its rows and progress
     * outlive this panel.
     */
    final CharacterPanel parent; final AchievementState model;
    /**
     * One thread keeps pump and select calls in submission order and off the drawing thread;
     * dispose stops it.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * queued is volatile because the worker clears it while the UI thread reads it; page is
     * bounded in draw, and selected holds an achievement id, not a list index.
     */
    boolean all; boolean disposed; volatile boolean queued; int page; int selected;
    AchievementPanel(CharacterPanel parent) {
        // The model skips loading if it already loaded, so reopening the panel does not reparse; a
        // read or format failure leaves rows as they were and only sets the notice.
        this.parent = parent; model = parent.menus.session.achievements;
        try (InputStream in = PatchAssets.open(parent.menus.activity, "live/achievements.tsv");
             java.io.Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) { model.load(reader); }
        catch (IOException ignored) { synchronized (model) { model.notice = "Başarı tanımları yüklenemedi."; } }
    }
    /**
     * Starts a sweep only when some row still has no progress entry, e.g. 40 rows with 40 entries
     * skip it; the model also refuses while a request is in flight.
     */
    void open() { synchronized (model) { if (model.progress.size() < model.rows.size()) model.scan(); } }
    /**
     * At most one pump is queued at a time; further calls are dropped until the worker clears
     * queued, and a failed send already shows in the model's notice.
     */
    void refresh() { if (disposed || queued) return; queued = true;
        worker.execute(() -> { try { model.pump(WorldCombat.time()); } catch (IOException ignored) { } finally { queued = false; } }); }
    /**
     * After this refresh queues nothing, and click's title branch also checks disposed.
     */
    void dispose() { disposed = true; worker.shutdownNow(); }
    void draw(Canvas canvas, GameMenus.Page ui, WorldSession.Snapshot character) {
        synchronized (model) {
        // expire runs every frame, so an unanswered request times out even when refresh is never
        // called.
        model.expire(WorldCombat.time()); float right = ui.width, bottom = ui.height;
        parent.button(canvas, 500, all ? "Tümü" : "Açılanlar", new RectF(13, 65, right/2f-4, 96));
        parent.button(canvas, 501, "Yenile", new RectF(right/2f+4, 65, right-13, 96));
        // pages is a ceiling division with a floor of one: 13 rows give (13+5)/6 = 3, and 0 rows
        // give 1.
        List<AchievementState.Row> list = model.list(all); int pages = Math.max(1,(list.size()+5)/6);
        // page is pulled back into range here because click only bounds it below; row height is
        // capped at 42 and shrinks on short screens, e.g. bottom 400 gives (400-265)/6 = 22.5.
        page = Math.max(0,Math.min(page,pages-1)); float row = Math.min(42f, (bottom-265f)/6f);
        for (int i=0;i<6 && page*6+i<list.size();i++) {
            AchievementState.Row value = list.get(page*6+i); RectF bounds = new RectF(14,104+i*row,right-14,102+(i+1)*row);
            // click does not read the row from here; it recomputes it from page and slot against
            // the current list.
            parent.controls.put(520+i, parent.ui().hit("achievement-row", bounds)); final AchievementState.Row visible = value;
            parent.ui().image(canvas, "achievement-row", bounds, overlay -> { parent.hud.box(overlay,bounds.left,bounds.top,bounds.width(),bounds.height(),
                    selected==visible.id?0xCF38452A:0xA0161715); parent.outline(overlay,bounds,selected==visible.id?0xFFCCB36A:0xFF645940); });
            parent.label(canvas, "row-name", value.name, new RectF(bounds.left+7,bounds.top+1,bounds.right-5,bounds.top+22), 13f,
                    model.earned(value.id)?0xFFEDDAA1:0xFF9E9D97);
            // A row with no progress entry has not been answered by the server yet and shows the
            // waiting text.
            AchievementState.Progress sample = model.progress.get(value.id);
            parent.label(canvas, "row-progress", sample==null?"Bekleniyor…":sample.earned()?"Açıldı · "+value.points+" puan":"İlerleme: "+sample.count,
                    new RectF(bounds.left+7,bounds.top+22,bounds.right-5,bounds.bottom), 10f, 0xFFB0C99B);
        }
        if (list.isEmpty()) parent.label(canvas, "empty", model.scanning ? "Başarılar yükleniyor…" : "Açılmış başarı bulunamadı",
                new RectF(15,123,right-15,163), 13f,0xFFD9C58E);
        // The pager sits just below the sixth row slot whether or not the page is full.
        float y=109+row*6; parent.button(canvas, 502, "◀", new RectF(right/2f-77,y,right/2f-36,y+29));
        parent.label(canvas, "page", (page+1)+" / "+pages, new RectF(right/2f-34,y,right/2f+34,y+29), 13f, 0xFFEAD7A4);
        parent.button(canvas, 503, "▶", new RectF(right/2f+36,y,right/2f+77,y+29));
        // selected starts at 0, an id load never accepts, so no detail is drawn until a row is
        // clicked.
        AchievementState.Row detail=model.rows.get(selected); float detailY=bottom-145;
        if (detail != null) {
            final AchievementState.Row open=detail;
            parent.ui().live.draw(canvas, "description", new RectF(17,detailY-12,right-17,detailY+20), open.description, "",
                    overlay -> parent.textLines(overlay, open.description, 17f, detailY, right-34f, 12f, 2));
            parent.label(canvas, "bonus", open.bonus, new RectF(15,detailY+22,right-15,detailY+46), 11f, 0xFFA4D69D);
            // has requires an earned achievement that carries a title; without it both title
            // buttons are dimmed, and a non-bonus title dims only the bonus button. Dimming is
            // only drawn, and select repeats these checks.
            boolean has=model.earned(detail.id)&&detail.title>0; float buttonY=bottom-91; float half=right/2f-4;
            parent.button(canvas, 504, detail.title>0&&character.coverTitle==detail.title?"Görünüm ✓":"Unvan seç", new RectF(15,buttonY,half,buttonY+30));
            parent.button(canvas, 505, detail.title>0&&character.skillTitle==detail.title?"Bonus ✓":"Bonus seç", new RectF(right/2f+4,buttonY,right-15,buttonY+30));
            if (!has) parent.hud.box(canvas,15,buttonY,right-30,30,0x99000000); else if (!detail.bonusTitle) parent.hud.box(canvas,right/2f+4,buttonY,right/2f-19,30,0x99000000);
        }
        parent.button(canvas, 506,"Unvan kaldır",new RectF(15,bottom-56,right/2f-4,bottom-28)); parent.button(canvas,507,"Bonus kaldır",new RectF(right/2f+4,bottom-56,right-15,bottom-28));
        parent.label(canvas, "notice", model.notice, new RectF(12,bottom-26,right-12,bottom-5),10,0xFFE8C38D);
        }
    }
    /**
     * Paging is floored at zero here and capped by draw on the next frame; a row click past the
     * end of the current filtered list is ignored.
     */
    void click(int id) { if (id==500) { all=!all; page=0; } else if (id==501) model.scan(); else if (id==502||id==503) page=Math.max(0,page+(id==502?-1:1));
        else if (id>=520&&id<526) { List<AchievementState.Row> list=model.list(all); if (page*6+id-520<list.size()) selected=list.get(page*6+id-520).id; }
        // controls 504..507 map to title commands 16..19
        else if (id>=504&&id<=507&&!disposed) { int action=id-488; int chosen=selected; worker.execute(() -> { try { model.select(action, chosen, WorldCombat.time()); } catch (IOException ignored) { } }); } }
}
