/*
 * The world's combat and state core of one session: the live snapshot, the shared game tables, the
 * game log with the info lines built on it, the right-top info, and the clock that the states'
 * tick methods run on. The instance is also the lock that panels take while they read the
 * snapshot.
 *
 * It holds what the player does in a fight: the target (select; its health comes with health),
 * the skill bar and skill points (learned; a lowered tree is a reset that clears the skills no
 * longer open from the bar and from genie's slots and moves barResetRevision), and the skills in
 * use (use, cancel, with their cooldowns, the cast in progress and its cast bar; magic applies the
 * server's skill packets to them, to the effects on the player and to genie's party buffs; a
 * ground skill lands in the engine's area ring). tick is the frame's work: the player's place, gait
 * and speed from the engine, the bar slot it hands back from a tap (combatInput), the cast bar's end,
 * auto attack and auto select, target info's requests, then genie's hunting loop. Sender is how
 * the world's states send a request packet to the server; while genie runs it wraps gameplay
 * packets in genie's envelope. Port is the engine's movement, marker and animation calls.
 * Packet layouts: CombatWire.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class WorldCombat {
    interface Sender {
        void send(byte[] packet) throws IOException;
    }

    interface Port {
        /** Genie's line-of-sight and route request; null clears it (GenieRuntime.navigation). */
        float[] genieNavigation(float[] request);
        /** Walks after target until within reach; target -1 stops. */
        void chase(int target, float reach, int manual, float speed);
        void targetMarker(int target);
        void genieMove(float x, float z, int manual, float speed);
        /** Draws genie's hunting circle; radius 0 hides it. */
        void genieRange(float x, float z, float radius);
        void animate(int actor, int[] clips);
    }

    static final Port NATIVE = new Port() {
        public float[] genieNavigation(float[] request) { return NativeWorld.genieNavigation(request); }
        public void chase(int target, float reach, int manual, float speed) { NativeWorld.chase(target, reach, manual, speed); }
        public void targetMarker(int target) { NativeWorld.targetMarker(target); }
        public void genieMove(float x, float z, int manual, float speed) { NativeWorld.genieMove(x, z, manual, speed); }
        public void genieRange(float x, float z, float radius) { NativeWorld.genieRange(x, z, radius); }
        public void animate(int actor, int[] clips) { NativeWorld.animate(actor, clips); }
    };

    /** Walking and running speed, units a second, before the effects that change it. */
    static final float WALK = 2.5f, RUN = 5f;
    /** Half a body's width: reach is measured between the bodies' centres. */
    static final float BODY = .5f;
    /** The least time before a used skill can be used again, and auto select's reach. */
    static final double RECAST = .5, SELECT_RANGE = 20;

    /** The session, replaced when a dropped one is resumed. */
    WorldSession session;
    final WorldSession.Snapshot state;
    final CombatCatalog catalog;
    final GameLog log;
    final InfoMessages info;
    final RightTopInfo rightTop;
    /** The GM's fast-travel switch, shown on the shortcut row. */
    boolean gmTurbo;
    final Sender sender;
    Port port = NATIVE;
    final ActiveEffects effects;
    final TargetInspection inspection;
    final GenieRuntime genie;

    /** The selected actor (-1 none) and its last reported health (-1 and 0 until one comes). */
    int target = -1, targetHp = -1, targetMax;
    /** Actors whose health was last reported as 0. */
    final Set<Integer> dead = new HashSet<>();
    /** The player's place as the engine shows it, and the speed it moves at. */
    float x, z, speed = RUN;
    /** The gait the player moves with (1 walk, 2 run), and whether the user steers right now. */
    int manual = 2;
    boolean manualMoving;
    /** Skill points: [0] free, [5]-[8] spent in the four trees. */
    int[] points = new int[9];
    /** The 16 bindings of the skill bar's page barPage: a skill id, -item for an item, 0 empty. */
    int[] bar = new int[16];
    int barPage, barResetRevision;

    /** When each skill id may be used again. */
    final Map<Integer, Double> cooldowns = new HashMap<>();
    /** The skill in use (null none) and its target; castEnd is its cast bar's end, 0 without one. */
    CombatCatalog.Skill pending;
    int pendingTarget = -1;
    double castEnd, pendingUntil;
    /** Potions share one lock; strikes (type 1) and basic attacks wait for the weapon. */
    double potionUntil, nextType1, nextAttack;
    /** Counts basic attacks, to alternate their swing. */
    int swing;
    /** Auto attack on the target, and auto select of the nearest enemy when there is none; the bar's Saldırı and Hedef turn them. */
    boolean auto, autoZ;
    /** The skill that goes off once the player has walked within reach of the target. */
    CombatCatalog.Skill approaching;
    /** While genie casts, use aims at genieTarget (-2 none) and leaves target alone. */
    boolean genieCasting;
    int genieTarget = -2;
    /** Plays a skill's sound at the player when the server says it landed (SessionUiState.cue). */
    java.util.function.IntConsumer skillSound = fx -> { };
    /** Draws the area ring's style for a stage (AreaTargetStyle.upload); WorldActivity sets it. */
    java.util.function.IntConsumer areaStyle = stage -> { };
    /** The area ring's stage for a ground skill (area-target's ring-10035). */
    static final int AREA_STAGE = 10035;

    /** Reads the effects' and genie's tables: live/buff-effects.tsv and live/genie-recovery.tsv. */
    WorldCombat(WorldSession session, CombatCatalog catalog) throws IOException {
        this.session = session;
        this.state = session.state;
        this.catalog = catalog;
        log = session.log;
        info = new InfoMessages(log, () -> catalog.items);
        rightTop = session.rightTop;
        x = state.x;
        z = state.z;
        sender = this::send;
        effects = new ActiveEffects(catalog.source);
        inspection = new TargetInspection(sender);
        inspection.catalog(effects.catalog, catalog.source);
        inspection.enabled = true;
        GenieState genieState = new GenieState(sender);
        genieState.info = info;
        state.partyState.info = info;
        genie = new GenieRuntime(this, genieState, catalog.source);
    }

    private void send(byte[] packet) throws IOException {
        session.send(genie.genieState.running() ? GenieState.gameplay(packet) : packet);
    }

    /** Seconds on Clock's monotonic clock, the time every state's tick is given. */
    static double time() {
        return Clock.now();
    }

    /** The zones where the nations fight: players of the other nation are enemies there. */
    static boolean pvp(int zone) {
        return zone == 30 || zone == 71 || zone == 84 || zone == 85 || zone == 87;
    }

    /** A basic attack's animation for the weapon kind: the best-fitting strike, alternating. */
    static int basicClip(int weaponKind, int swing) {
        if (SkillWeapon.bow(weaponKind)) return SkillAnimation.rangedClip(26 + (swing & 1), weaponKind, 0);
        int clip = 112, best = -2;
        for (int effect : new int[]{112, 116, 118, 120, 124, 126, 128, 130, 132}) {
            int score = SkillAnimation.score(effect, weaponKind, 0);
            if (score > best) { clip = effect; best = score; }
        }
        return clip + (swing & 1);
    }

    /** The frame's combat work, in the order the header gives; the world's frame loop runs it. */
    void tick(double now) throws IOException {
        float[] at = NativeWorld.position(), motion = NativeWorld.motionState();
        x = at[0];
        z = at[1];
        if (motion[0] == 1 || motion[0] == 2) manual = (int) motion[0];
        int command = (int) NativeWorld.combatInput()[0] - 10;
        if (command >= 0 && command < bar.length && bar[command] != 0) use(bar[command], now);
        else if (command == bar.length) auto = !auto;
        else if (command == bar.length + 1) autoZ = !autoZ;
        float percent = 100;
        for (ActiveEffects.Effect effect : effects.visible(now))
            if (effect.spec.speed > 0) percent = percent * effect.spec.speed / 100;
        speed = (manual == 1 ? WALK : RUN) * percent / 100;
        if (castEnd > 0 && now >= castEnd) {
            castEnd = 0;
            pendingUntil = now + 2;
            NativeWorld.finishCasting(true);
            sender.send(effecting(pending, pendingTarget));
        } else if (pending != null && castEnd == 0 && now >= pendingUntil) pending = null;
        dead.removeIf(id -> npc(id) == null);
        if (target >= 0 && target != state.socketId && npc(target) == null) select(-1);
        if (target < 0 && autoZ) select(nearest());
        if (approaching != null && target >= 0) {
            float[] entity = npc(target);
            CombatCatalog.Skill skill = approaching;
            if (entity != null && Math.hypot(entity[2] - x, entity[3] - z) <= skillRange(skill) + bodyRange(target)) {
                approaching = null;
                use(skill.id(), now);
            }
        } else if (auto && pending == null && hostile(target) && !dead.contains(target)) attack(now);
        inspection.tick(state.socketId, target, state.zone, state.positionRevision, now);
        genie.lifecycle(now);
        genie.tick(now);
    }

    /** A basic attack on the target once in reach and the weapon is ready; out of reach, a chase. */
    private void attack(double now) throws IOException {
        float[] entity = npc(target);
        int[] weapon = catalog.weapon(state);
        double distance = Math.hypot(entity[2] - x, entity[3] - z);
        float reach = weapon[1] / 10f + rangeBonus() + bodyRange(target);
        if (distance > reach) { port.chase(target, Math.max(.1f, reach * .9f), manual, speed); return; }
        if (now < nextAttack || now < nextType1) return;
        stopForAction();
        sender.send(CombatWire.attack(target, Math.max(100, weapon[0] + 10), Math.max(0, Math.round(((float) distance - bodyRange(target)) * 10f))));
        port.animate(-1, new int[]{basicClip(weapon[2], swing++), -1, -1});
        nextAttack = now + Math.max(.9, weapon[0] / 100.0);
    }

    void select(int id) {
        if (id == target) return;
        target = id;
        targetHp = -1;
        targetMax = 0;
        approaching = null;
        port.targetMarker(id);
    }

    /** The nearest living enemy NPC within SELECT_RANGE that may be selected automatically, or -1. */
    private int nearest() {
        int best = -1;
        double closest = SELECT_RANGE;
        for (int i = 0; i + 7 < state.npcs.length; i += 8) {
            int id = (int) state.npcs[i];
            double distance = Math.hypot(state.npcs[i + 2] - x, state.npcs[i + 3] - z);
            if (distance < closest && hostile(id) && !dead.contains(id) && !manualSelect(id)) { best = id; closest = distance; }
        }
        return best;
    }

    /**
     * Uses a skill, or the item -id. A usable skill (unavailable gives "") goes at its target: the
     * player for self skills and items, genieTarget while genie casts, else the target (auto
     * select picks one when there is none). Out of reach the player walks there and the skill
     * waits in approaching. Used, it starts its cooldown, the potion lock or the strike wait, its
     * animation, and either its cast bar or at once its effect.
     */
    void use(int id, double now) throws IOException {
        CombatCatalog.Skill skill = catalog.resolve(id);
        if (skill == null) return;
        String reason = unavailable(skill, now);
        if (!reason.isEmpty()) { skillFailed(skill, reason, now); return; }
        int me = state.socketId, kind = skill.v[12];
        int aim = id < 0 || skill.self() || kind == 6 || kind == 15 ? me : genieCasting ? genieTarget : target;
        if (aim < 0 && autoZ && !skill.friendly()) { select(nearest()); aim = target; }
        if (aim < 0 && skill.friendly() && kind != 3 && kind != 25) aim = me;
        if (aim < 0 || aim == me && (kind == 3 || kind == 25) || (kind == 7 || kind == 10) && !hostile(aim)) {
            skillFailed(skill, "HEDEF YOK", now);
            return;
        }
        if (aim != me && !skill.undying()) {
            float[] entity = npc(aim);
            if (entity == null) { skillFailed(skill, "HEDEF YOK", now); return; }
            float reach = skillRange(skill) + bodyRange(aim);
            if (Math.hypot(entity[2] - x, entity[3] - z) > reach) {
                if (!genieCasting) { approaching = skill; port.chase(aim, Math.max(.1f, reach * .9f), manual, speed); }
                return;
            }
        }
        if (kind == 10) area(skill, aim);
        if (!SkillAnimation.nonAction(skill)) stopForAction();
        double ready = now + Math.max(RECAST, skill.cooldown());
        cooldowns.put(skill.id(), ready);
        if (skill.potion()) potionUntil = ready;
        if (skill.type() == 1) nextType1 = now + Math.max(RECAST, catalog.weapon(state)[0] / 100.0);
        pending = skill;
        pendingTarget = aim;
        approaching = null;
        int[] clips = SkillAnimation.clips(skill, hand(6), hand(8));
        if (clips[0] >= 0) port.animate(-1, clips);
        if (skill.castSeconds() > .05) {
            castEnd = now + skill.castSeconds();
            NativeWorld.casting(skill.castSeconds(), false);
            sender.send(CombatWire.magic(CombatWire.CASTING, skill.id(), me, aim));
        } else {
            castEnd = 0;
            pendingUntil = now + 2;
            sender.send(effecting(skill, aim));
        }
    }

    /** A ground skill's ring on the engine, its area radius round where it lands (the aim, else the player). */
    private void area(CombatCatalog.Skill skill, int aim) {
        float[] entity = npc(aim);
        areaStyle.accept(AREA_STAGE);
        NativeWorld.areaTarget(AREA_STAGE, AREA_STAGE, entity == null ? x : entity[2], entity == null ? state.y : entity[4],
                entity == null ? z : entity[3], Math.max(1, skill.v[8]), 0);
    }

    /** The magic that sets the skill off at aim; a ground skill's carries the point its ring shows (areaChoice). */
    private byte[] effecting(CombatCatalog.Skill skill, int aim) {
        if (skill.v[12] != 10) return CombatWire.magic(CombatWire.EFFECTING, skill.id(), state.socketId, aim);
        float[] ring = NativeWorld.areaChoice();
        return CombatWire.magic(CombatWire.EFFECTING, skill.id(), state.socketId, aim, ring[2], ring[4]);
    }

    /** Breaks off the cast in progress, whose skill is ready again at once. */
    void cancel(double now) throws IOException {
        approaching = null;
        CombatCatalog.Skill skill = pending;
        int aim = pendingTarget;
        pending = null;
        pendingTarget = -1;
        if (skill == null || castEnd <= 0) return;
        castEnd = 0;
        cooldowns.put(skill.id(), now);
        NativeWorld.finishCasting(false);
        sender.send(CombatWire.magic(CombatWire.CANCEL, skill.id(), state.socketId, aim));
    }

    /** "" when the skill can be used now, else why not. */
    String unavailable(CombatCatalog.Skill skill, double now) {
        if (state.hp <= 0) return "ÖLÜ";
        if (skill.passive()) return "PASİF";
        if (now < cooldowns.getOrDefault(skill.id(), 0d)) return "BEKLEMEDE";
        if (skill.potion() ? now < potionUntil : !skill.minor() && !skill.instantSupport()
                && !SkillAnimation.warriorSupport(skill) && (pending != null || now < nextType1)) return "MEŞGUL";
        if (stunned(now)) return "SERSEM";
        if (state.mp < skill.v[3]) return "MP YOK";
        return SkillWeapon.blocked(skill, hand(6), hand(8));
    }

    /** An action skill waits while another skill's animation plays. */
    boolean animationBlocked(CombatCatalog.Skill skill) {
        return !SkillAnimation.nonAction(skill) && NativeWorld.skillAnimationActive();
    }

    void skillFailed(CombatCatalog.Skill skill, String reason, double now) {
        info.fail(skill.name + ": " + reason);
    }

    /** The weapon kind in equipment slot 6 (right hand) or 8 (left hand), 0 for none. */
    private int hand(int slot) {
        WorldSession.Item item = state.items[slot];
        return item == null ? 0 : catalog.weaponKind(item.id);
    }

    /** A skill's reach: its range, for a melee skill at least the weapon's, from the player's body. */
    float skillRange(CombatCatalog.Skill skill) {
        float range = skill.v[11];
        if (skill.v[10] == 1) range = Math.max(range, catalog.weapon(state)[1] / 10f);
        return range + rangeBonus();
    }

    /** The player's own body, which every reach starts from. */
    float rangeBonus() {
        return BODY;
    }

    /** How far the actor's body reaches from its centre: scaled NPCs are wider. */
    float bodyRange(int target) {
        float[] entity = npc(target);
        return entity == null ? 0 : BODY * entity[5];
    }

    /** The player stops walking and chasing, so an action plays where it stands. */
    void stopForAction() {
        NativeWorld.stopAutoRun();
        port.chase(-1, 0, manual, speed);
    }

    boolean stunned(double now) {
        for (ActiveEffects.Effect effect : effects.visible(now)) if (!effect.buff && effect.spec.category == 1) return true;
        return false;
    }

    /**
     * An actor in view as NpcScene's 8 floats (id, group index, x, z, y, scale, heading, target
     * heading): an NPC, or a player (party members too) at scale 1; null when not in view.
     */
    float[] npc(int id) {
        float[] npcs = state.npcs;
        for (int i = 0; i + 7 < npcs.length; i += 8) if ((int) npcs[i] == id) return Arrays.copyOfRange(npcs, i, i + 8);
        for (PlayerScene.Player player : state.players)
            if (player.id == id) return new float[]{id, 0, player.x, player.z, player.y, 1, 0, 0};
        return null;
    }

    /** The NPC's type: 1 monster, 2 NPC; 0 for a player or an actor not in view. */
    int npcKind(int id) {
        int[] metadata = state.npcMetadata;
        for (int i = 0; i + 2 < metadata.length; i += 3) if (metadata[i] == id) return metadata[i + 2];
        return 0;
    }

    /** Monsters, and in a PvP zone the players of the other nation. */
    boolean hostile(int id) {
        int kind = npcKind(id);
        if (kind != 0) return kind == 1;
        for (PlayerScene.Player player : state.players)
            if (player.id == id) return player.nation != state.nation && pvp(state.zone);
        return false;
    }

    /** NPCs that the server wants selected by hand, which nothing selects automatically. */
    boolean manualSelect(int id) {
        return ManualSelect.actor(state, id);
    }

    /** Whether the item would go on: it fits a slot and the character meets its needs. */
    boolean equipment(long item) {
        return catalog.items.slot(item, state) >= 0
                && EquipmentRules.requirements(catalog.items.get(item), state).isEmpty();
    }

    /** Whether amount free points may go into tree category (5-8): no tree above the level, and
     * the master tree only for a master. */
    boolean canAllocate(int category, int amount) {
        return category >= 5 && category <= 8 && points[0] >= amount && points[category] + amount <= state.level
                && (category < 8 || PlayerClass.master(state.classId));
    }

    /**
     * The target's health, the answer to CombatWire.target: u32 actor u8 type u32 hp u32 max
     * u8 effects, after the opcode. Target info keeps it; hp 0 marks the actor dead.
     */
    void health(KoConnection.Reader in, double now) throws IOException {
        int actor = (int) in.u32(), type = in.u8(), hp = (int) in.u32(), max = (int) in.u32(), effectCount = in.u8();
        in.end();
        inspection.health(actor, hp, max, type, effectCount, now);
        if (hp <= 0) dead.add(actor); else dead.remove(actor);
        if (actor == target) { targetHp = hp; targetMax = max; }
    }

    /**
     * A skill packet: u8 kind u32 skill u32 caster u32 target 7×s32, after the opcode, handed on as
     * {0x31, kind, skill, caster, target, values...} to the effects on the player and to genie.
     * The server's 3 for the player's own pending skill ends the wait for it; 4 refuses it.
     */
    void magic(KoConnection.Reader in, double now) throws IOException {
        int[] packet = new int[12];
        packet[0] = CombatWire.MAGIC;
        packet[1] = in.u8();
        for (int i = 2; i < packet.length; i++) packet[i] = (int) in.u32();
        in.end();
        effects.accept(packet, state, now);
        genie.accept(packet, now);
        if (packet[3] != state.socketId || pending == null || packet[2] != pending.id()) return;
        if (packet[1] == CombatWire.EFFECTING) skillSound.accept(packet[2]);
        if (packet[1] == CombatWire.EFFECTING && castEnd == 0) pending = null;
        else if (packet[1] == CombatWire.FAIL) {
            CombatCatalog.Skill failed = pending;
            if (castEnd > 0) NativeWorld.finishCasting(false);
            pending = null;
            castEnd = 0;
            cooldowns.put(failed.id(), now);
            skillFailed(failed, "BAŞARISIZ", now);
        }
    }

    /**
     * A state change: u32 actor u8 kind u8 value after the opcode, handed on as {0x29, actor, kind,
     * value} to the effects on the player (kind 7 value 0 ends the minor curses) and to genie.
     */
    void stateChange(KoConnection.Reader in, double now) throws IOException {
        int[] packet = {PlayerScene.STATE, (int) in.u32(), in.u8(), in.u8()};
        in.end();
        effects.accept(packet, state, now);
        genie.accept(packet, now);
    }

    /**
     * The skill points: 9×u8 after the opcode ([0] free, [5]-[8] the trees). A tree that went
     * down is a reset: skills no longer open leave the bar and genie's slots.
     */
    void learned(KoConnection.Reader in) throws IOException {
        int[] value = new int[9];
        for (int i = 0; i < value.length; i++) value[i] = in.u8();
        in.end();
        boolean reset = false;
        for (int tree = 5; tree <= 8; tree++) reset |= value[tree] < points[tree];
        points = value;
        if (!reset) return;
        for (int i = 0; i < bar.length; i++) if (bar[i] > 0 && !unlocked(bar[i])) bar[i] = 0;
        GenieState.Options options = genie.genieState.options();
        for (int[] slots : options.slots) for (int i = 0; i < slots.length; i++) if (slots[i] > 0 && !unlocked(slots[i])) slots[i] = 0;
        genie.genieState.options(options);
        barResetRevision++;
    }

    private boolean unlocked(int id) {
        CombatCatalog.Skill skill = catalog.resolve(id);
        return skill != null && skill.unlocked(state, points);
    }
}
