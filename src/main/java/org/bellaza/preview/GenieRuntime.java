/*
 * Runs an automated hunting loop. lifecycle decides whether a run is still active and resets
 * per-run state whenever the epoch changes. tick runs at most every 0.2 s and tries, in order,
 * repair or town return, potions, recovery and support skills, then attacks a hostile target near
 * the home point. Navigation data comes back from the port each tick and is trusted only while its
 * header matches the current zone, position revision, epoch and player position. Casts briefly
 * override shared WorldCombat fields such as target, autoZ and genieCasting, then restore them.
 * Timestamps in attempted and avoided stop the same heal, buff or unreachable target from being
 * retried too soon.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class GenieRuntime {
    final WorldCombat combat;
    final GenieState genieState;
    /**
     * Maps a skill id to the three numeric columns after the id in each recovery row. Index 0
     * equal to 2 or 21 marks a mana skill. If index 1 and index 2 are both zero or less, the skill
     * is skipped. Index 2 above zero means an active effect blocks recasting.
     */
    final Map<Integer, int[]> recovery = new HashMap<>();
    /**
     * Retry-after times keyed "skillId:target" for self or friendly casts and
     * "buff:skillId:memberId" for party buffs; a key is retried only once now reaches its value.
     */
    final Map<String, Double> attempted = new HashMap<>();
    /**
     * Holds death, zone-change, position-revision or configured-town-limit after an automatic
     * stop, and goes back to none when a new epoch starts.
     */
    volatile String stopReason = "none";
    /**
     * zone and position are captured when an epoch starts, and any later change to them ends the
     * run; homeX/homeZ is where the player stood at that moment.
     */
    int epoch = -1; int zone = -1; int position = -1; float homeX; float homeZ; int attackIndex; double nextTick; double nextRepair; double nextManaNotice = Double.NEGATIVE_INFINITY;
    /**
     * progressX/progressZ/progressAt record the last spot where real movement was seen, for stall
     * detection. routeTarget and routeReach are sent in the navigation request. detourAt is -1
     * when no detour is running.
     */
    double progressAt; int routeTarget = -1; int tracking = -1; float progressX; float progressZ; float routeReach = 1f; double detourAt = -1;
    /**
     * navigation is a 5-float header followed by 7-float rows; avoided maps a target id to the
     * time it may be chosen again.
     */
    float[] navigation; boolean wasRunning; final Map<Integer, Double> avoided = new HashMap<>();

    GenieRuntime(WorldCombat combat, GenieState genieState, CombatCatalog.Source source) throws java.io.IOException {
        this.combat = combat; this.genieState = genieState;
        // Each row needs four integer columns; a short or non-numeric row throws and the
        // constructor fails.
        for (String[] row : CombatCatalog.read(source.open("live/genie-recovery.tsv"))) recovery.put(Integer.parseInt(row[0]), new int[]{Integer.parseInt(row[1]), Integer.parseInt(row[2]), Integer.parseInt(row[3])});
    }

    boolean ranged(GenieState.Options options) {
        // Ranged mode makes target choice and movement require line of sight instead of walking
        // closer.
        if (SkillWeapon.bow(combat.catalog.weapon(combat.state)[2])) return true;
        for (int id : options.slots[0]) {
            CombatCatalog.Skill skill = combat.catalog.resolve(id);
            // && binds tighter than ||, so castSeconds() > 0 and v[11] > 6 must both hold as one
            // alternative; class family 3 counts any accepted skill that is not type 1.
            if (skill != null && GenieState.accepts(GenieState.ATTACK, id, combat.catalog) && (skill.type() == 2 || skill.flying() || skill.castSeconds() > 0 && skill.v[11] > 6
                    || PlayerClass.family(combat.state.classId) == 3 && skill.type() != 1)) return true;
        }
        return false;
    }

    void navigation(GenieState.Options options) {
        // With attacking off, a null request clears navigation on the port side.
        if (!options.attack) { navigation = combat.port.genieNavigation(null); return; }
        Map<Integer, Double> distances = new HashMap<>();
        List<Integer> identifiers = new ArrayList<>();
        // npcs is a flat array with a stride of 8: id at i, x at i + 2, z at i + 3; only targets
        // valid around home are sent.
        for (int i = 0; i + 7 < combat.state.npcs.length; i += 8)
            if (valid((int)combat.state.npcs[i], options)) { identifiers.add((int)combat.state.npcs[i]); distances.put((int)combat.state.npcs[i], Math.hypot(combat.state.npcs[i + 2] - combat.x, combat.state.npcs[i + 3] - combat.z)); }
        // Current target first, then nearest first
        identifiers.sort((first, second) -> first == combat.target ? second == first ? 0 : -1 : second == combat.target ? 1 : distances.get(first).compareTo(distances.get(second)));
        // At most 128 ids are sent; ids travel as floats, so they stay exact only up to 2^24.
        int count = Math.min(128, identifiers.size());
        float[] request = new float[count + 8];
        // Header order is zone, position revision, epoch, home x/z, activity range, route target
        // and route reach; navRow later checks the first three of these echoed back.
        request[0] = combat.state.zone; request[1] = combat.state.positionRevision; request[2] = genieState.epoch; request[3] = homeX; request[4] = homeZ;
        request[5] = options.activityRange; request[6] = routeTarget; request[7] = routeReach;
        for (int i = 0; i < count; i++) request[i + 8] = identifiers.get(i);
        navigation = combat.port.genieNavigation(request);
    }

    int navRow(int target) {
        // A reply is stale if it was built for another zone, position revision or epoch, or if the
        // player has moved more than 2.5 units from the position it echoes.
        if (navigation == null || navigation.length < 5 || navigation[0] != combat.state.zone || navigation[1] != combat.state.positionRevision
                || navigation[2] != genieState.epoch || Math.hypot(navigation[3] - combat.x, navigation[4] - combat.z) > 2.5) return -1;
        float[] entity = combat.npc(target);
        if (entity == null) return -1;
        // Rows of 7 floats follow a 5-float header
        for (int row = 5; row + 6 < navigation.length; row += 7)
            if ((int)navigation[row] == target && Math.hypot(navigation[row + 1] - entity[2], navigation[row + 2] - entity[3]) < 1.5) return row;
        return -1;
    }

    int sight(int target) {
        // With no navigation at all, everything counts as visible (1). A stale reply or missing
        // row gives -1, which callers treat as neither visible (1) nor blocked (0).
        if (navigation == null) return 1;
        int row = navRow(target);
        return row < 0 ? -1 : (int)navigation[row + 3];
    }

    boolean selectable(int target, GenieState.Options options, double now) {
        // The sight test applies only in ranged mode; melee targets stay selectable even when
        // blocked.
        return valid(target, options) && now >= avoided.getOrDefault(target, 0d) && (!ranged(options) || sight(target) == 1);
    }

    void avoid(int target, double now) {
        // Blocks the target for 10 s and clears all route and stall state, so a later target
        // starts fresh.
        avoided.put(target, now + 10); routeTarget = -1; tracking = -1; detourAt = -1;
        combat.port.chase(-1, 0, combat.manual, combat.speed);
        if (combat.target == target) { combat.target = -1; combat.targetHp = -1; combat.targetMax = 0; combat.port.targetMarker(-1); }
    }

    /**
     * Returns true when it has already handled movement this tick, so tick must not issue its own
     * chase. False means in range and visible, ranged-but-visible, or no movement problem.
     */
    boolean navigate(int target, float range, double distance, GenieState.Options options, double now) {
        // A new target resets stall tracking, so progress made toward the previous one does not
        // count.
        if (tracking != target) { tracking = target; progressX = combat.x; progressZ = combat.z; progressAt = now; detourAt = -1; routeTarget = -1; }
        if (distance <= range && sight(target) == 1) { routeTarget = -1; detourAt = -1; progressAt = now; return false; }
        if (ranged(options)) {
            if (sight(target) != 1) { combat.port.chase(-1, 0, combat.manual, combat.speed); return true; }
            return false;
        }
        if (!options.move) {
            combat.port.chase(-1, 0, combat.manual, combat.speed);
            if (sight(target) == 0) avoid(target, now);
            return true;
        }
        // Movement under 0.45 units does not count as progress; 1.2 s without progress marks the
        // player as stalled.
        if (Math.hypot(combat.x - progressX, combat.z - progressZ) > 0.45) { progressX = combat.x; progressZ = combat.z; progressAt = now; }
        boolean stalled = now - progressAt >= 1.2;
        // Once a detour starts it keeps going until it clears or 6 s pass. Example: detour from
        // 10.0, still unresolved at 16.0, so the target is avoided until 26.0.
        if (sight(target) == 0 || stalled || detourAt >= 0) {
            if (detourAt < 0) detourAt = now;
            if (now - detourAt >= 6) { avoid(target, now); return true; }
            // routeReach is capped at 5, so a range of 12 asks for a route to within 5, while a
            // range of 3 keeps 3.
            routeTarget = target; routeReach = Math.min(5f, range);
            int row = navRow(target);
            // Follows the move point only when the row's route flag is exactly 1; otherwise it
            // stops chasing.
            if (row >= 0 && navigation[row + 4] == 1f) combat.port.genieMove(navigation[row + 5], navigation[row + 6], combat.manual, combat.speed);
            else combat.port.chase(-1, 0, combat.manual, combat.speed);
            // The detour ends early only when the target is visible, the player is moving, and the
            // route flag is negative.
            if (sight(target) == 1 && !stalled && row >= 0 && navigation[row + 4] < 0) { routeTarget = -1; detourAt = -1; return false; }
            return true;
        }
        return false;
    }

    void accept(int[] packet, double now) {
        // Only opcode 0x31 0x03 packets with a nonzero byte 6 count; when there are at least 12
        // fields, a negative field 8 drops the packet.
        if (packet.length < 8 || packet[0] != CombatWire.MAGIC || packet[1] != CombatWire.EFFECTING || packet[6] == 0 || packet.length >= 12 && packet[8] < 0) return;
        ActiveEffects.Spec spec = combat.effects.catalog.get(packet[2]);
        if (spec == null || !spec.buff || spec.duration <= 0) return;
        for (int support : genieState.options().slots[2]) {
            CombatCatalog.Skill skill = combat.catalog.resolve(support);
            ActiveEffects.Spec skillEffect = skill == null ? null : combat.effects.catalog.get(skill.id());
            if (skillEffect != null && ActiveEffects.key(skillEffect) == ActiveEffects.key(spec))
                attempted.put("buff:" + skill.id() + ":" + packet[4], now + (packet.length >= 12 && packet[8] > 0 ? packet[8] : spec.duration));
        }
    }

    void stop(double now) throws java.io.IOException {
        // Cancels any cast, asks GenieState to stop, and clears the range circle.
        combat.cancel(now); genieState.request(false, combat.state, now);
        combat.port.genieRange(0, 0, 0);
    }

    void lifecycle(double now) throws java.io.IOException {
        genieState.tick(now);
        if (!genieState.running()) {
            // wasRunning makes the cleanup happen once per run and not on every call while
            // stopped.
            if (wasRunning) { combat.cancel(now); combat.port.genieRange(0, 0, 0); combat.port.genieNavigation(null); }
            wasRunning = false; routeTarget = -1; tracking = -1; navigation = null; return;
        }
        if (epoch != genieState.epoch) {
            // A new epoch snapshots home, zone and position revision, and drops all timers and
            // avoidances from the previous run.
            stopReason = "none"; epoch = genieState.epoch; homeX = combat.x; homeZ = combat.z; zone = combat.state.zone; position = combat.state.positionRevision;
            attempted.clear(); avoided.clear(); routeTarget = -1; tracking = -1; detourAt = -1; navigation = null; combat.port.genieNavigation(null); attackIndex = 0; nextTick = now; wasRunning = true;
            combat.cancel(now);
        }
        // Death, a zone change or a position revision change (for example a teleport) ends the
        // run, with the cause recorded in stopReason.
        if (combat.state.hp <= 0 || combat.state.zone != zone || combat.state.positionRevision != position) {
            stopReason = combat.state.hp <= 0 ? "death" : combat.state.zone != zone ? "zone-change" : "position-revision";
            stop(now); return;
        }
        GenieState.Options options = genieState.options();
        // A radius of 0 hides the circle when options.circle is off.
        combat.port.genieRange(homeX, homeZ, options.circle ? options.attackRange : 0);
    }

    boolean valid(int target, GenieState.Options options) {
        float[] entity = combat.npc(target);
        // Distance is measured from home, not from the player, so targets outside the hunting area
        // are never valid.
        return entity != null && !combat.manualSelect(target) && combat.npcKind(target) != 0 && combat.hostile(target) && !combat.dead.contains(target)
                && Math.hypot(entity[2] - homeX, entity[3] - homeZ) <= options.attackRange;
    }

    int target(GenieState.Options options, double now) throws java.io.IOException {
        // In leader mode only the leader's target is used, with no fallback to the nearest NPC.
        if (options.leader) {
            genieState.queryLeader(now);
            int leader = genieState.leaderTarget(combat.state.partyState, now);
            return selectable(leader, options, now) ? leader : -1;
        }
        // The current target is kept while still selectable, so the loop does not jump to
        // whichever NPC is nearest.
        if (selectable(combat.target, options, now)) return combat.target;
        int best = -1; double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i + 7 < combat.state.npcs.length; i += 8) {
            int identifier = (int)combat.state.npcs[i];
            if (!selectable(identifier, options, now)) continue;
            float[] entity = combat.npc(identifier);
            double distance = Math.hypot(entity[2] - combat.x, entity[3] - combat.z);
            if (distance < bestDistance) { best = identifier; bestDistance = distance; }
        }
        return best;
    }

    boolean ready(int skillId, int target, double now) {
        CombatCatalog.Skill skill = combat.catalog.resolve(skillId);
        // Skills with v[12] of 3 or 25 never target the player. Self or friendly skills wait for
        // their attempted key to expire.
        if (skill == null || combat.animationBlocked(skill) || target == combat.state.socketId && (skill.v[12] == 3 || skill.v[12] == 25) || (skill.self() || skill.friendly()) && now < attempted.getOrDefault(skill.id() + ":" + target, 0d)) return false;
        String reason = combat.unavailable(skill, now);
        if (!reason.isEmpty()) {
            boolean potion = skill.potion();
            // local is true when the block comes from this client's own timers, such as a
            // cooldown, the potion lock, or a pending or type-1 cast. Those cases never show the
            // mana notice.
            boolean local = now < combat.cooldowns.getOrDefault(skill.id(), 0d) || potion && now < combat.potionUntil
                    || !potion && !skill.minor() && !skill.instantSupport() && !SkillAnimation.warriorSupport(skill) && (combat.pending != null || now < combat.nextType1);
            // The mana-shortage notice fires at most once every 4 s.
            if (reason.equals("MP YOK") && !local && now >= nextManaNotice) { combat.skillFailed(skill, reason, now); nextManaNotice = now + 4; }
            return false;
        }
        // Negative ids are inventory items that must still be held
        if (skillId < 0) {
            boolean present = false;
            // Bag slots 14–41 are scanned; the item id is the negated skill id, and a displayed
            // amount of 0 counts as absent.
            for (int slot = 14; slot < 42; slot++) if (combat.state.items[slot] != null && combat.state.items[slot].id == -(long)skillId && ItemAmounts.display(combat.catalog.items.get(combat.state.items[slot].id), combat.state.items[slot]) > 0) present = true;
            if (!present) return false;
        }
        return true;
    }

    boolean cast(int skillId, int target, double now) throws java.io.IOException {
        // Returns true only when the use actually started a cooldown. The player's target and
        // marker are restored afterward for self or friendly casts; offensive casts keep the new
        // target.
        if (!ready(skillId, target, now)) return false;
        CombatCatalog.Skill skill = combat.catalog.resolve(skillId);
        int savedTarget = combat.target; boolean savedAuto = combat.autoZ;
        combat.genieCasting = true; combat.genieTarget = target; combat.autoZ = false;
        try {
            if (target != combat.state.socketId) combat.select(target);
            combat.use(skillId, now);
            // No cooldown in the future after use means the use was rejected, so the cast reports
            // failure.
            if (combat.cooldowns.getOrDefault(skill.id(), 0d) <= now) return false;
            // For instant type-1 skills with no cast bar, pending is cleared so tick does not wait
            // on a cast that has already completed.
            if (skill.type() == 1 && skill.castSeconds() <= .05 && !skill.flying() && combat.pending == skill && combat.castEnd == 0) combat.pending = null;
            // Self or friendly skills are not retried on the same target for at least 1 s, or for
            // their cooldown if longer.
            if (skill.self() || skill.friendly()) attempted.put(skill.id() + ":" + target, now + Math.max(1f, skill.cooldown()));
        } finally {
            combat.genieCasting = false; combat.genieTarget = -2; combat.autoZ = savedAuto;
            // Because this runs in finally, the saved target is restored even if use throws.
            if (target == combat.state.socketId || skill.friendly()) { combat.target = savedTarget; combat.port.targetMarker(savedTarget); }
        }
        return true;
    }

    /**
     * Multiplies in long to avoid overflow; 350 of 1000 gives 35. A non-positive maximum gives
     * 100, which stays above any threshold below 100.
     */
    static int percent(int value, int maximum) { return maximum <= 0 ? 100 : (int)((long)value * 100 / maximum); }

    /**
     * Recovery slots come first, then support slots; the first successful cast ends this call with
     * true, which ends the tick.
     */
    boolean assist(GenieState.Options options, double now) throws java.io.IOException {
        if (options.recovery) for (int id : options.slots[1]) {
            CombatCatalog.Skill skill = combat.catalog.resolve(id);
            if (skill == null) continue;
            int[] recipe = recovery.get(skill.id());
            if (skill.type() == 5) {
                boolean cured = false;
                // recoveryKind -1 cures debuffs of kind 3 and matches party status bit 2; -2 cures
                // kind 4 and matches bit 4.
                for (ActiveEffects.Effect effect : combat.effects.visible(now)) if (!effect.buff && (skill.recoveryKind == -1 && effect.spec.kind == 3 || skill.recoveryKind == -2 && effect.spec.kind == 4)) cured = true;
                if (cured && cast(id, combat.state.socketId, now)) return true;
                if (options.partyHeal) for (PartyState.Member member : combat.state.partyState.members) if (member.id != combat.state.socketId && member.hp > 0 && (member.status & (skill.recoveryKind == -1 ? 2 : 4)) != 0 && near(member.id, skill) && cast(id, member.id, now)) return true;
                continue;
            }
            if (recipe == null || recipe[1] <= 0 && recipe[2] <= 0) continue;
            ActiveEffects.Spec spec = combat.effects.catalog.get(skill.id());
            ActiveEffects.Effect effect = spec == null ? null : combat.effects.active.get(ActiveEffects.key(spec));
            boolean present = recipe[2] > 0 && effect != null && effect.end > now;
            boolean magic = recipe[0] == 2 || recipe[0] == 21;
            // Mana skills use the mp threshold, potions the hp threshold, other heals the heal
            // threshold.
            int threshold = magic ? options.mp : skill.potion() ? options.hp : options.heal;
            int selfValue = magic ? combat.state.mp : combat.state.hp;
            int selfMaximum = magic ? combat.state.maxMp : combat.state.maxHp;
            if (!present && percent(selfValue, selfMaximum) <= threshold && cast(id, combat.state.socketId, now)) return true;
            // Party heals never use mana, self-only or potion skills, and never target members who
            // are dead or out of range.
            if (options.partyHeal && !magic && !skill.self() && !skill.potion()) for (PartyState.Member member : combat.state.partyState.members)
                if (member.id != combat.state.socketId && member.hp > 0 && percent(member.hp, member.maxHp) <= options.heal && near(member.id, skill) && cast(id, member.id, now)) return true;
        }
        if (options.support) for (int id : options.slots[2]) {
            CombatCatalog.Skill skill = combat.catalog.resolve(id);
            if (skill == null) continue;
            ActiveEffects.Spec spec = combat.effects.catalog.get(skill.id());
            if (spec == null || !spec.buff) continue;
            ActiveEffects.Effect effect = combat.effects.active.get(ActiveEffects.key(spec));
            // The player's own buff is recast once its effect is missing or has expired.
            if ((effect == null || effect.end <= now) && cast(id, combat.state.socketId, now)) return true;
            if (options.partyBuff && !skill.self() && skill.v[12] != 3) for (PartyState.Member member : combat.state.partyState.members)
                if (member.id != combat.state.socketId && member.hp > 0 && near(member.id, skill)) {
                    String key = "buff:" + skill.id() + ":" + member.id;
                    // Party buffs are retried at most every 5 s per member; accept can push the
                    // key further when the buff is seen landing.
                    if (now >= attempted.getOrDefault(key, 0d) && cast(id, member.id, now)) { attempted.put(key, now + 5); return true; }
                }
        }
        return false;
    }

    boolean near(int target, CombatCatalog.Skill skill) {
        // An undying skill has no distance check. Otherwise members must be within v[11], with a
        // minimum of 1.
        if (skill.undying()) return true;
        float[] entity = combat.npc(target);
        // Party members are looked up through npc, so one not found there is never in range.
        return entity != null && Math.hypot(entity[2] - combat.x, entity[3] - combat.z) <= Math.max(1, skill.v[11]);
    }

    int potionCount(boolean mana, GenieState.Options options) { return GeniePotions.count(mana ? options.mpPotion : options.hpPotion, combat.state, combat.catalog); }

    boolean potions(GenieState.Options options, double now) throws java.io.IOException {
        int hpPotion = options.hpPotion;
        int mpPotion = options.mpPotion;
        // Health potions are tried before mana, and only when the configured item is of kind 0 and
        // some are still held.
        if (GeniePotions.kind(hpPotion, combat.catalog) == 0 && potionCount(false, options) > 0 && percent(combat.state.hp, combat.state.maxHp) <= options.hp && cast(hpPotion, combat.state.socketId, now)) return true;
        return GeniePotions.kind(mpPotion, combat.catalog) == 1 && potionCount(true, options) > 0 && percent(combat.state.mp, combat.state.maxMp) <= options.mp && cast(mpPotion, combat.state.socketId, now);
    }

    boolean maintenance(GenieState.Options options, double now) throws java.io.IOException {
        boolean repairNeeded = false; boolean broken = false;
        // Slots 0–13 are equipment; items whose maximum durability is 1 or less are ignored.
        for (int slot = 0; slot < 14; slot++) {
            WorldSession.Item item = combat.state.items[slot];
            if (item == null) continue;
            ItemCatalog.Row row = combat.catalog.items.get(item.id);
            if (row == null || row.details[5] <= 1) continue;
            if (item.durability == 0) broken = true;
            if (percent(item.durability, row.details[5]) <= options.repairAt) repairNeeded = true;
        }
        if (options.repair && repairNeeded && now >= nextRepair) for (int slot = 14; slot < 42; slot++) {
            WorldSession.Item tool = combat.state.items[slot];
            // A hammer is cast by its negated item id, and repairs are at most every 5 s.
            if (tool != null && tool.count > 0 && GenieState.hammer(tool.id) && cast(-(int)tool.id, combat.state.socketId, now)) { nextRepair = now + 5; return true; }
        }
        // Any configured limit that is reached stops the run and sends the player home; potion
        // limits compare the remaining count to potionLimit.
        if (options.townBroken && broken || options.townHp && potionCount(false, options) <= options.potionLimit || options.townMp && potionCount(true, options) <= options.potionLimit) {
            stopReason = "configured-town-limit"; stop(now); if (combat.session != null) combat.session.home(); return true;
        }
        return false;
    }

    void tick(double now) throws java.io.IOException {
        if (!genieState.running() || now < nextTick) return;
        nextTick = now + .2;
        GenieState.Options options = genieState.options();
        // Combat's own auto-attack, auto-Z and approach are turned off every tick so only this
        // loop moves and attacks.
        combat.auto = false; combat.autoZ = false; combat.approaching = null;
        if (combat.stunned(now)) return;
        if (maintenance(options, now) || potions(options, now) || assist(options, now)) return;
        // Navigation is refreshed only after support actions, and expired avoidances are removed
        // here.
        navigation(options); avoided.entrySet().removeIf(entry -> entry.getValue() <= now);
        if (combat.pending != null) {
            // During a hostile cast with a cast bar, a target that becomes blocked cancels the
            // cast and is avoided.
            if (combat.castEnd > 0 && combat.pendingTarget >= 0 && !combat.pending.friendly()
                    && sight(combat.pendingTarget) == 0) { int blocked = combat.pendingTarget; combat.cancel(now); avoid(blocked, now); }
            return;
        }
        if (combat.manualMoving) { combat.port.chase(-1, 0, combat.manual, combat.speed); return; }
        // Outside the activity range, the player walks back home before doing anything else; speed
        // 0 when movement is disabled.
        if (Math.hypot(combat.x - homeX, combat.z - homeZ) > options.activityRange) {
            combat.port.genieMove(homeX, homeZ, combat.manual, options.move ? combat.speed : 0); return;
        }
        int target = options.attack ? target(options, now) : -1;
        if (target < 0) {
            routeTarget = -1; tracking = -1;
            // An unselectable leftover target is cleared so its marker does not stay on screen.
            if (combat.target >= 0 && !selectable(combat.target, options, now)) { combat.target = -1; combat.targetHp = -1; combat.targetMax = 0; combat.port.targetMarker(-1); }
            combat.port.chase(-1, 0, combat.manual, combat.speed);
            if (options.move && Math.hypot(combat.x - homeX, combat.z - homeZ) > 1) combat.port.genieMove(homeX, homeZ, combat.manual, combat.speed);
            return;
        }
        if (target != combat.target) combat.select(target);
        float[] entity = combat.npc(target);
        double distance = Math.hypot(entity[2] - combat.x, entity[3] - combat.z);
        float range = Float.MAX_VALUE;
        // Slots are tried in rotation starting at attackIndex. Example: index 8 fails, index 9 is
        // skipped, index 0 casts, so the next tick starts at 1. range ends as the shortest range
        // seen.
        for (int offset = 0; offset < 10; offset++) {
            int index = (attackIndex + offset) % 10;
            int skillId = options.slots[0][index];
            CombatCatalog.Skill skill = combat.catalog.resolve(skillId);
            if (skill == null || !GenieState.accepts(GenieState.ATTACK, skillId, combat.catalog)) continue;
            float skillRange = combat.skillRange(skill); range = Math.min(range, skillRange);
            if (distance <= skillRange && sight(target) == 1 && cast(skillId, target, now)) { routeTarget = -1; detourAt = -1; tracking = -1; attackIndex = (index + 1) % 10; return; }
        }
        int[] profile = combat.catalog.weapon(combat.state);
        // Basic range is the weapon's second value in tenths, plus the bonus and the target's body
        // size.
        float basicRange = profile[1] / 10f + combat.rangeBonus() + combat.bodyRange(target);
        if (options.rAttack) {
            // Family 2 with a bow uses the class's skill id classId * 1000 + 3 as its basic ranged
            // attack.
            CombatCatalog.Skill basicRanged = PlayerClass.family(combat.state.classId) == 2 && SkillWeapon.bow(profile[2])
                    ? combat.catalog.skills.get(combat.state.classId * 1000 + 3) : null;
            if (basicRanged != null) basicRange = combat.skillRange(basicRanged);
            range = Math.min(range, basicRange);
            if (distance <= basicRange && sight(target) == 1 && now >= combat.nextAttack && now >= combat.nextType1) {
                if (basicRanged != null) cast(basicRanged.id(), target, now);
                else {
                    combat.stopForAction();
                    // The delay sent is at least 100, and the distance is sent in tenths after
                    // subtracting body size.
                    combat.sender.send(CombatWire.attack(target, Math.max(100, profile[0] + 10), Math.max(0, Math.round(((float) distance - combat.bodyRange(target)) * 10f))));
                    combat.port.animate(-1, new int[]{WorldCombat.basicClip(profile[2], combat.swing++), -1, -1});
                }
                // The next basic attack waits at least 0.9 s, or profile[0]/100 seconds if longer.
                routeTarget = -1; detourAt = -1; tracking = -1; combat.nextAttack = now + Math.max(.9, profile[0] / 100.0); return;
            }
        }
        if (range != Float.MAX_VALUE && navigate(target, range, distance, options, now)) return;
        // With no usable skill, range stays Float.MAX_VALUE and nothing is chased. Otherwise the
        // player chases to 90% of range, at least 0.1, so it ends just inside reach.
        combat.port.chase(options.move && range != Float.MAX_VALUE && distance > range ? target : -1,
                range == Float.MAX_VALUE ? 0 : Math.max(.1f, range * .9f), combat.manual, combat.speed);
    }
}
