package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The race screen (screen 1): runs the units of the selected event on its Track, handles the race
 * scripts and shows the results. Its flow states (flow.bin): 28 sets the race up, 30 is the start
 * (the units wait; its timer goes on to 32), 32 is the race (the player's timer runs and the units
 * are live) and 33 the results, whose action 5 returns to the map. 34 and 35 pause the start and
 * the race, 36 shows the race's help pages.
 *
 * The race ends at the finish line (after the event's laps on a circuit, at the end of an open
 * road), when the player is wrecked (Unit: onPlayerWrecked), in a police event when the police
 * lose the chase (onChaseEnded), and in the boss chase (mode 6) when the boss is wrecked and gone
 * (endBossChase(true)), has got away (endBossChase(false)) or the countdown has run out with the
 * boss well ahead (loseBossChase). Reaching the finish line before the boss is caught loses the boss chase.
 *
 * The stand-in view is paint and its helpers drawRoad, drawUnits and drawHud: the road from above
 * (not bent), each visible unit at its place relative to the player (track distance along,
 * lateral across), a radar of the units' blips and a plain HUD; the game's road renderer is
 * missing.
 */
final class CommandHandler extends BaseScreen {

    // Lane geometry (16.16) of the track: traffic lanes run from deadZone - spread to deadZone,
    // within +-deadZone is the road, the player keeps within +-limitFar and the others within
    // +-lateralLimit; centerX is a lane's centre. turnFactor scales the lateral offset's effect on
    // curves.
    static int centerX;
    static int deadZone;
    static int spread;
    static int limitFar;
    static int lateralLimit;
    /**
     * 0.25 in 16.16.
     */
    static int turnFactor = 16384;
    // Damage and wrecks count only while the race is live.
    static boolean allowElapsed;
    // The race mode, the event's class: it picks the help pages, and 6 is the boss chase.
    static int eventClass;
    // The boss chase's time (ms), counted down by the boss.
    static int countdown;
    static int currentIndex;
    /**
     * One slot; finish replaces it with "place/field".
     */
    static Text[] labels = {new Text("")};
    static int visibleCount;
    private static boolean bossChaseLost;

    /**
     * Slot 0 is always the player; opponents and spawns take free slots from 1 up.
     */
    private static final int POOL = 24;
    /**
     * 12 track units (16.16) ahead of the player, where scheduled objects appear.
     */
    private static final int AHEAD = 786432;
    private static final int STEER_RATE = 104857;
    /**
     * 2.0 lateral units (16.16), the bump given to each side of a car contact.
     */
    private static final int PUSH = 131072;

    GameModel target;
    // 2 once the player's nitro has ended (Unit.setBoost), 0 while it is in use.
    int nitroState;
    CommandHandler messages = this;
    // The HUD notice slot of the nitro gauge.
    int noticeSlot;
    int steerInput;
    int steerLimit = 65536;
    int pitchInput;
    boolean holdGrip;
    int effectTime;
    int unitCount;
    private Track track;
    private Unit[] units = new Unit[0];
    private Unit player;
    private Unit boss;
    private boolean ready;
    private ScriptPlayer scripts;
    private boolean held;
    private int keys;
    private int eventType;
    private int lapCount;
    private int finishLine;
    private int[] laps = new int[0];
    private int[] lastPos = new int[0];
    private int[] spawnTimes = new int[0];
    private int nitro;
    private int nitroMax;
    private int draft;
    private int draftTime;
    private int steerAngle;
    private int startTime;
    private int place = 1;
    private int field = 1;
    private int outcome = -1;
    private int bonus;
    private int wrecks;
    private int chasers;
    private final Effect notice = new Effect();
    private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    CommandHandler(GameModel scene, App menu, Controller controller, Settings resources) {
        super(scene, menu, controller, resources);
        target = scene;
    }

    public static int getMode() {
        return GameModel.getInstance().getMode();
    }

    /**
     * The boss chase is lost: its countdown ran out while the boss was well ahead.
     */
    public static void loseBossChase() {
        bossChaseLost = true;
    }

    /**
     * The outcome the results show: 0 won, 1 lost.
     */
    public final byte getOutcome() {
        // Anything but 0 reads as lost, including -1, which means the race is still undecided.
        return (byte)(outcome == 0 ? 0 : 1);
    }

    /**
     * Plays a HUD notice (a frame of SpriteFrames) in the notice slot; Unit's only slot is that of
     * noticeSlot, 0.
     */
    public final void post(int slot, int frame) {
        // slot is ignored: there is only one notice, and a new one restarts it.
        notice.start(frame, 0);
    }

    public final int lookupSlot(int store) {
        return store;
    }

    /**
     * Builds the race of the selected event: the track, the player's car, the opponents and the
     * spawn schedule.
     */
    public final void enter() {
        GameModel game = target;
        int index = game.getSelectedIndex();
        eventType = game.getEventType(index);
        eventClass = game.getEventClass(index);
        int id = game.getCurrentGeometryRow();
        int[] lanes = game.getLaneGeometry(id);
        centerX = lanes[0];
        deadZone = lanes[1];
        spread = lanes[2];
        limitFar = lanes[3];
        lateralLimit = limitFar;
        allowElapsed = false;
        bossChaseLost = false;
        Track road = allocTrack();
        road.load(game.getRoadSegments(id), (getStageFlags() & 2) == 0);
        int[] params = game.getEventParams();
        // At least one lap. The boss countdown defaults to 60000 ms when the event gives none.
        lapCount = params.length > 0 && params[0] > 0 ? params[0] : 1;
        countdown = params.length > 1 ? params[1] : 60000;
        // An open road starts 2 units (131072) in and ends 2 units before its end. A circuit ends
        // after lapCount laps, e.g. 3 laps of a 40-unit track finish at 120 units.
        int start = road.isCircuit() ? 0 : 131072;
        finishLine = road.isCircuit() ? lapCount * road.getLength() : road.getLength() - 131072;
        // A fresh pool every race; the units of the last race are dropped.
        units = new Unit[POOL];
        for(int i = 0; i < POOL; i++) {
            units[i] = new Unit(this);
        }
        unitCount = POOL;
        laps = new int[POOL];
        lastPos = new int[POOL];
        Unit p = units[0];
        player = p;
        // The player's own unit is refreshed before setGears, which restores and refreshes it
        // again afterwards.
        game.refreshUnit();
        p.initKind(0);
        setGears(p, game.getCurrentUnit());
        p.setBrakeRamp(game.getBrakeRamp());
        p.setGripRate(game.getGripRate());
        p.setTarget(start, centerX);
        // 3000 ms of nitro at scale 1.0 (65536); scale 0.5 gives 1500 ms.
        nitroMax = FixedMath.mul(3000, game.getNitroScale());
        nitro = nitroMax;
        nitroState = 2;
        byte[] ids = game.getOpponentIds();
        byte[] levels = game.getOpponentLevels();
        for(int i = 0; i < ids.length; i++) {
            addOpponent(ids[i], levels[i], i, start);
        }
        // Positions are taken only after everyone is placed, so the first track() sees no jump and
        // counts no lap.
        for(int i = 0; i < POOL; i++) {
            laps[i] = 0;
            lastPos[i] = units[i].getPosition();
        }
        // Every counter starts at 0, so each kind first appears after one full interval.
        spawnTimes = new int[game.getSpawnCount()];
        scripts = new ScriptPlayer(this, null);
        ready = true;
    }

    // An opponent: the boss in the boss chase (the first one), a police car (cars 7 and 8, as
    // Unit's police), otherwise a rival on the grid ahead of the player.
    private void addOpponent(int car, int level, int i, int start) {
        Unit u = free();
        // The boss starts 8 units (524288) ahead of the grid.
        if(eventClass == 6 && i == 0) {
            u.initKind(32);
            u.setCarId(car);
            setGears(u, car);
            u.setTarget(start + 524288, centerX);
            boss = u;
        } else if(car == 7 || car == 8) {
            u.initKind(4);
            // A police car keeps the car id initKind gave it; car is not applied.
            setGears(u, u.getCarId());
            // Police start 25 units ahead, and 20 more for each further index.
            u.setTarget(start + 1638400 + i * 1310720, centerX);
        } else {
            u.initKind(3);
            u.setCarId(car);
            setGears(u, car);
            // Skill is (level - 1) in 16.16 quarters: level 1 gives 0 and level 5 gives 65536.
            u.setSkill(level - 1 << 14);
            u.setByteFlag(1);
            // Even indices take the -centerX lane and odd ones 0. Rivals are staggered 1.5 units
            // (98304) apart.
            int lateral = (i & 1) == 0 ? -centerX : 0;
            u.setTarget(start + 98304 + i * 98304, lateral);
        }
        u.showSteady();
    }

    // The gears of a car, as refreshUnit makes them for the player's.
    private void setGears(Unit u, int car) {
        GameModel game = target;
        // setGears borrows the game's current unit to read another car's gears, so it must be
        // restored and refreshed last.
        int own = game.getCurrentUnit();
        game.setCurrentUnit(car);
        game.refreshUnit();
        u.setGearCount(game.getGearCount());
        u.setGearAccel(game.getGearAccel());
        u.setGearMinSpeed(game.getGearMinSpeed());
        u.setGearMaxSpeed(game.getGearMaxSpeed());
        game.setCurrentUnit(own);
        game.refreshUnit();
    }

    private Unit free() {
        // Starts at 1, so the player's slot is never handed out. The result is null when every
        // slot is busy.
        for(int i = 1; i < units.length; i++) {
            if(!units[i].isActive()) {
                return units[i];
            }
        }
        return null;
    }

    public final void onCommand(int code) {
        switch(code) {
        case 30:
            startTime = 0;
            break;

        case 32:
            allowElapsed = true;
            if(boss != null) {
                // The boss only sets off once the race is live.
                boss.setPhase(1);
            }
            break;

        case 36:
            GameModel.resetLabelIndex();
            break;

        default:
            break;
        }
    }

    public final void onButton(int key, short button) {
        if(key == 5) {
            controller.switchScreen(0, 6);
            return;
        }
        super.onButton(key, button);
    }

    public final void onPointerInput(int type, int[] args) {
        // The keys are taken before the blocked check, so held keys stay current even while input
        // is blocked.
        keys = args[1];
        super.onPointerInput(type, args);
    }

    public final void pause() {
        target.cancelMusic();
    }

    public final void release() {
        allowElapsed = false;
        ready = false;
    }

    public final void update(int elapsed) {
        controller.advance(elapsed);
        notice.update(elapsed);
        switch(controller.state) {
        case 28:
            // 28 only sets the race up and passes on at its first tick.
            controller.changeState(30);
            break;

        case 30:
            startTime += elapsed;
            scripts.tick(elapsed, this);
            break;

        case 32:
            scripts.tick(elapsed, this);
            // A script hold (command 2) freezes the race while the scripts keep running.
            if(!held) {
                race(elapsed);
            }
            break;

        default:
            break;
        }
    }

    // One tick of the race: the player's keys, the neighbours, every unit, the contacts, what the
    // schedule brings, the laps and the end.
    private void race(int ms) {
        Unit p = player;
        drive(p, ms);
        Unit[] all = units;
        // Order matters. The player moves first, AI cars pick targets before any unit moves, and
        // contacts use the new places.
        for(int i = 1; i < all.length; i++) {
            if(all[i].isActive()) {
                pair(all[i]);
            }
        }
        for(int i = 0; i < all.length; i++) {
            if(all[i].isActive()) {
                all[i].update(ms);
            }
        }
        for(int i = 1; i < all.length; i++) {
            Unit u = all[i];
            if(u.isActive()) {
                contact(p, u);
                tidy(p, u);
            }
        }
        for(int i = 0; i < all.length; i++) {
            if(all[i].isActive()) {
                all[i].updatePaintColour();
            }
        }
        // The slipstream charges for 1000 ms, lifts for 2000 ms, then ends.
        if(draft != 0 && (draftTime -= ms) <= 0) {
            if(draft == 1) {
                draft = 2;
                draftTime = 2000;
            } else {
                draft = 0;
            }
        }
        spawn(ms);
        track(p);
        // end keeps the first outcome, so an earlier result stands.
        if(bossChaseLost) {
            end(false);
        }
        if(outcome != -1) {
            // finish changes to state 33, where race no longer runs, so it runs once.
            finish();
        }
    }

    private void drive(Unit p, int ms) {
        int k = keys;
        boolean left = isHeld(1);
        boolean right = isHeld(2);
        if((k & 8196) != 0) {
            p.setAccelerating();
        } else {
            p.clearFlag(512L);
        }
        p.setBraking((k & 16640) != 0);
        // Nitro is spent before the key is read, so it can dip below 0 and is clamped just after.
        if(p.isBoosting()) {
            nitro -= ms;
        }
        if((k & 4128) != 0 && nitro > 0) {
            p.setBoost(true);
        } else if(p.isBoosting()) {
            p.setBoost(false);
        }
        if(nitro < 0) {
            nitro = 0;
        }
        // Both steering keys held, or neither, means no steering.
        int dir = left == right ? 0 : left ? -1 : 1;
        steerInput = dir != 0 ? 65536 : 0;
        // The steering rate grows with speed up to velocity 10.0 (655360) and is full from there.
        // At 5.0 it is half of STEER_RATE.
        int rate = FixedMath.mul(STEER_RATE, Math.min(FixedMath.div(p.getVelocity(), 655360), 65536));
        int lateral = p.getLateral() + dir * FixedMath.mul(rate, ms << 6);
        if(lateral < -limitFar) {
            lateral = -limitFar;
        } else if(lateral > limitFar) {
            lateral = limitFar;
        }
        p.setLateral(lateral);
        p.setLateralSpeed(dir * rate);
        // Inside the road both flag bits of 6144 clear; off it only 2048 is set.
        if(lateral >= -deadZone && lateral <= deadZone) {
            p.clearFlag(6144L);
        } else {
            p.setFlag(2048L);
        }
        // The steering angle aims at 0.15 (9830) per side and moves toward it at most ms << 4 a
        // tick, e.g. 256 at 16 ms.
        int aim = dir * 9830;
        int turn = Math.min(Math.abs(aim - steerAngle), ms << 4);
        steerAngle += aim > steerAngle ? turn : -turn;
    }

    // The two nearest units ahead of an AI car in its way.
    private void pair(Unit u) {
        // Only these AI kinds look for cars ahead.
        if(u.getKind() != 1 && u.getKind() != 3 && u.getKind() != 4 && u.getKind() != 32) {
            return;
        }
        Unit first = null;
        Unit second = null;
        int d1 = 0;
        int d2 = 0;
        for(int i = 0; i < units.length; i++) {
            Unit v = units[i];
            // Hazards of kinds 33 and 34 are never targets.
            if(v == u || !v.isActive() || v.getKind() == 33 || v.getKind() == 34) {
                continue;
            }
            int d = u.getDistanceFromTarget(v);
            // Only units up to 8 units ahead (524288) and within 0.8 across (52428).
            if(d <= 0 || d > 524288 || Math.abs(v.getLateral() - u.getLateral()) > 52428) {
                continue;
            }
            // A nearer unit pushes the old nearest into second place. With none found, the unit's
            // targets stay as they were.
            if(first == null || d < d1) {
                second = first;
                d2 = d1;
                first = v;
                d1 = d;
            } else if(second == null || d < d2) {
                second = v;
                d2 = d;
            }
        }
        if(first != null) {
            u.setPrimaryTarget(first);
            if(second != null) {
                u.setSecondTarget(second);
            }
        }
    }

    private static int sizeOf(int size) {
        // Sizes below 0.3 (19660) count as 0.3, so tiny units can still be touched.
        return size < 19660 ? 19660 : size;
    }

    // A touch between the player and a unit: both are told, cars bump apart and take damage (the
    // police and the boss only when the player hits them), objects fly off.
    private void contact(Unit p, Unit u) {
        if(u.getKind() == 33 || u.getKind() == 34 || !u.canAct() || !p.canAct()) {
            return;
        }
        int gap = p.getDistanceFromTarget(u);
        int across = u.getLateral() - p.getLateral();
        // Here + binds before >>, so the test is against half the summed sizes. Two 0.3-sized
        // units touch when less than 0.3 apart.
        if(Math.abs(gap) >= sizeOf(p.getMinLimit()) + sizeOf(u.getMinLimit()) >> 1
                || Math.abs(across) >= sizeOf(p.getFootprintWidth()) + sizeOf(u.getFootprintWidth()) >> 1) {
            return;
        }
        // 1 when the unit is on the player's right. The impulses below push the two apart.
        int side = across > 0 ? 1 : 0;
        int kind = u.getKind();
        p.onTargetEvent(u);
        u.onTargetEvent(p);
        // Pickups only get the two onTargetEvent calls, with no bump.
        if(kind == 30 || kind == 31) {
            return;
        }
        // Objects of kinds 12 to 18 fly off, and the player only gets a pulse.
        if(kind >= 12 && kind <= 18) {
            p.startPulse(0, false);
            u.startManeuver(13, side);
            return;
        }
        p.startPulse(kind == 8 || kind == 10 ? 2 : 0, false);
        u.startPulse(2, p.isBoosting());
        p.setLateralImpulse(side == 1 ? -PUSH : PUSH);
        u.setLateralImpulse(side == 1 ? PUSH : -PUSH);
        // Kinds 8 and 10 ahead of the player also start the player's maneuver 3.
        if((kind == 8 || kind == 10) && gap > 0) {
            p.startManeuver(3, side);
        }
    }

    // Pickups taken and objects left behind go; a police car 25 behind (as far as the boss gets
    // ahead before it is lost) gives up.
    private void tidy(Unit p, Unit u) {
        int kind = u.getKind();
        int gap = p.getDistanceFromTarget(u);
        boolean pickup = kind == 30 || kind == 31;
        // Taken pickups go at once. Pickups and objects more than 4 units (262144) behind the
        // player go too.
        if(pickup && u.hasFlag(0x20000000L) || (pickup || kind >= 12 && kind <= 18) && gap < -262144) {
            u.reset();
            return;
        }
        // In a police event, a police car in states 3 to 6 gives up when more than 25 units
        // behind.
        if(kind == 4 && eventType == 3 && gap < -1638400 && u.getState() >= 3 && u.getState() <= 6) {
            u.triggerEvade();
        }
    }

    // The schedule of /objects.bin: each entry's kind every so many ms, ahead of the player.
    private void spawn(int ms) {
        for(int i = 0; i < spawnTimes.length; i++) {
            // Each entry has its own counter. It resets to 0 even when nothing can spawn, and the
            // overshoot is dropped.
            if((spawnTimes[i] += ms) < target.getSpawnInterval(i)) {
                continue;
            }
            spawnTimes[i] = 0;
            int pos = player.getPosition() + AHEAD;
            // On an open road nothing appears past the end.
            if(!track.isCircuit() && pos > track.getLength()) {
                continue;
            }
            Unit u = free();
            int kind = target.getSpawnKind(i);
            if(u == null || !u.initKind(kind)) {
                continue;
            }
            int lateral;
            switch(kind) {
            case 8:
                // Kind 8 keeps the lateral initKind gave it.
                lateral = u.getLateral();
                break;

            case 10:
                // Kind 10 goes at 7/8 of deadZone, e.g. 3.5 when deadZone is 4.0.
                lateral = deadZone - (deadZone >> 3);
                break;

            default:
                // A multiple of centerX picked by randomRange(0, 2), less 1.
                lateral = (target.randomRange(0, 2) - 1) * centerX;
                break;
            }
            u.setTarget(pos, lateral);
            u.showSteady();
            int slot = indexOf(u);
            // The slot may have held another unit, so its lap history restarts.
            laps[slot] = 0;
            lastPos[slot] = u.getPosition();
        }
    }

    private int indexOf(Unit u) {
        for(int i = 0; i < units.length; i++) {
            if(units[i] == u) {
                return i;
            }
        }
        return 0;
    }

    // Laps and places: each unit's way covered is its laps times the length plus its position.
    private void track(Unit p) {
        int length = track.getLength();
        for(int i = 0; i < units.length; i++) {
            int pos = units[i].getPosition();
            if(track.isCircuit()) {
                int d = pos - lastPos[i];
                // A drop of more than half the length means the line was crossed forward. On a
                // 40-unit lap, 39 to 1 gives -38, one lap more; crossing backward takes one off.
                if(d < -(length >> 1)) {
                    laps[i]++;
                } else if(d > length >> 1) {
                    laps[i]--;
                }
            }
            lastPos[i] = pos;
        }
        int covered = progress(0);
        place = 1;
        field = 1;
        for(int i = 1; i < units.length; i++) {
            // Only rivals (kind 3) make up the field; a tie does not lower the place.
            if(units[i].getKind() == 3) {
                field++;
                if(progress(i) > covered) {
                    place++;
                }
            }
        }
        if(covered >= finishLine) {
            // In the boss chase, reaching the finish line is always a loss.
            if(eventClass == 6) {
                end(false);
            } else {
                // In a police event, reaching the line wins whatever the place.
                end(eventType == 3 || place == 1);
            }
        }
    }

    private int progress(int i) {
        return laps[i] * track.getLength() + lastPos[i];
    }

    private void end(boolean won) {
        // Only the first result counts.
        if(outcome == -1) {
            outcome = won ? 0 : 1;
        }
    }

    // The race is over: the time, the stars (the event's rewards: so many stars for a place up to
    // the amount), the unlock and the prizes of a win, the points (bonuses and takedowns), into the
    // progress; then the results.
    private void finish() {
        Unit p = player;
        GameModel game = target;
        p.setFinished();
        allowElapsed = false;
        game.setRaceTime(p.getRaceTime());
        int index = game.getSelectedIndex();
        // A won police event or boss chase ranks as first.
        int rank = outcome == 0 && (eventType == 3 || eventClass == 6) ? 1 : place;
        int stars = 0;
        // Stars come with a win, or in a plain race with health left. Lost police events and boss
        // chases get none.
        if(outcome == 0 || eventType != 3 && eventClass != 6 && p.getHealthLeft() > 0) {
            int[] amounts = game.getRewardMaxPlaces();
            int[] kinds = game.getRewardStars();
            for(int i = 0; i < amounts.length; i++) {
                // Gives the most stars of any reward whose max place covers the rank. Amounts
                // {1,3,5} with stars {3,2,1} give rank 2 two stars.
                if(rank <= amounts[i] && kinds[i] > stars) {
                    stars = kinds[i];
                }
            }
        }
        // 0 to 3 stars missed.
        game.starsMissed = 3 - stars;
        labels[0] = new Text(String.valueOf(place)).append("/").append(field);
        currentIndex = 0;
        visibleCount = 0;
        if(stars > 0) {
            game.addStars(index, (byte)stars);
            if(!game.isPlayerUnit()) {
                int prizes = game.prizeIds[index].length;
                // Three stars give up to two prizes, fewer stars one, limited by the prizes the
                // event has.
                visibleCount = Math.min(prizes, stars == 3 ? 2 : 1);
                for(int i = 0; i < visibleCount; i++) {
                    game.incrementProgress(game.prizeIds[index][i], game.prizeKinds[index][i]);
                }
            }
        }
        if(outcome == 0) {
            game.unlockUnit(index);
        }
        GameModel.addPoints(bonus + wrecks);
        // A career race played (mode 3) makes the career one to continue; either way it's saved.
        if(game.isCareerMode()) {
            game.markCareerStarted();
        } else {
            game.saveProgress();
        }
        controller.changeState(33);
    }

    public final Track allocTrack() {
        // One Track is kept and reloaded by every race.
        if(track == null) {
            track = new Track();
        }
        return track;
    }

    public final Unit getFocus() {
        return player;
    }

    public final Unit spawn(Unit owner, int kind) {
        Unit u = free();
        // Null when the pool is full or initKind refuses the kind. The unit starts where its owner
        // is.
        if(u == null || !u.initKind(kind)) {
            return null;
        }
        u.setOwner(owner);
        u.setTarget(owner.getPosition(), owner.getLateral());
        return u;
    }

    public final Unit[] getAllUnits() {
        return units;
    }

    // Unit counts its racers, traffic and pickups in and out; nothing in the race reads the counts.
    public final void addRacer() {
    }

    public final void removeRacer() {
    }

    public final void addTraffic() {
    }

    public final void removeTraffic() {
    }

    public final void addPickup() {
    }

    public final void removePickup() {
    }

    /**
     * The player's car turns on the road while steering.
     */
    public final int getRoadAngle() {
        return steerAngle;
    }

    public final int getStageFlags() {
        return target.getTrackFlags(target.getCurrentTrack());
    }

    /**
     * The slipstream: a fast car just ahead in the player's line (startDraft) charges it for a
     * second (isDraftCharging), then it lifts the player for two (isDrafting); leaving the road or
     * a knock ends it (endDraft).
     */
    public final boolean isDraftCharging() {
        return draft == 1;
    }

    public final boolean isDrafting() {
        return draft == 2;
    }

    public final void endDraft() {
        draft = 0;
    }

    public final void startDraft(Unit unit) {
        // Ignored while charging or drafting; the unit plays no part.
        if(draft == 0) {
            draft = 1;
            draftTime = 1000;
        }
    }

    public final void onPlayerWrecked() {
        end(false);
    }

    /**
     * A police car's last try beside the player has ended: in a police event the chase is lost.
     */
    public final void onChaseEnded() {
        if(eventType == 3) {
            end(true);
        }
    }

    public final void onObstacleHit() {
        bonus++;
    }

    public final void registerWreck(Unit unit) {
        wrecks++;
    }

    public final void addChaser(Unit unit) {
        chasers++;
    }

    public final void removeChaser(Unit unit) {
        chasers--;
    }

    public final void applyPickup() {
        nitro = nitroMax;
    }

    public final void awardBonus(int amount) {
        bonus += amount;
    }

    /**
     * The boss chase is decided: true once the wrecked boss is gone, false when it has got away.
     */
    public final void endBossChase(boolean caught) {
        end(caught);
    }

    /**
     * 1 and 2 are the steering keys, left and right.
     */
    public final boolean isHeld(int key) {
        // Any key other than 1 tests the right mask.
        return (keys & (key == 1 ? 32784 : 65600)) != 0;
    }

    /**
     * Script commands: 2 holds the race (1) or lets it go on (0); 3 opens a message slot (text,
     * speaker, slot, side, style, time), 4 closes one.
     */
    public final void handleCommand(int code, ScriptPlayer script) {
        switch(code) {
        case 2:
            // Only operand 1 holds; any other value releases.
            held = ScriptPlayer.nextOperand() == 1;
            break;

        case 3: {
            int text = ScriptPlayer.nextOperand();
            int icon = ScriptPlayer.nextOperand();
            int slot = ScriptPlayer.nextOperand();
            int side = ScriptPlayer.nextOperand();
            int style = ScriptPlayer.nextOperand();
            int time = ScriptPlayer.nextOperand();
            // All six operands are read whatever the style, so the script stays in step. Styles 0,
            // 1 and 4 use the fixed 0x21020 instead of time; unknown styles show nothing.
            switch(style) {
            case 0:
                target.startSlotLeft(text, icon, slot, side, 0x21020, false);
                break;

            case 1:
                target.startSlotLeft(text, icon, slot, side, 0x21020, true);
                break;

            case 2:
                target.startSlotRight(text, icon, slot, side, time, false);
                break;

            case 3:
                target.startSlotRight(text, icon, slot, side, time, true);
                break;

            case 4:
                target.startSlotCenter(text, icon, slot, side, 0x21020);
                break;

            default:
                break;
            }
            break;
        }

        case 4:
            target.setSlotState(ScriptPlayer.nextOperand(), 5);
            break;

        default:
            break;
        }
    }

    /**
     * A script ran past its end: nothing holds the race any more.
     */
    public final void onScriptFinished() {
        held = false;
    }

    public final void paint(Graphics g) {
        Unit p = player;
        if(!ready || p == null) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            return;
        }
        drawRoad(g, p);
        drawUnits(g, p);
        drawHud(g, p);
        controller.drawFrame(g, 0, 0, scene.getWidth(), scene.getHeight());
        target.paintSlots(g);
    }

    // Screen place of a unit: the player at (120, 260); 60 px a unit across, 20 px along.
    private static int screenX(int lateral) {
        // The long product keeps lateral * 60 from overflowing. Lateral 1.0 (65536) puts a unit at
        // x 180.
        return 120 + (int)((long)lateral * 60 >> 16);
    }

    private static int screenY(int gap) {
        // A unit 4.0 ahead is drawn at y 180.
        return 260 - (int)((long)gap * 20 >> 16);
    }

    private void drawRoad(Graphics g, Unit p) {
        g.setColor(0x2f6f2f);
        g.fillRect(0, 0, 240, 320);
        int far = screenX(limitFar);
        int edge = screenX(deadZone);
        g.setColor(0x8a7a5a);
        // Bands are symmetric about x 120, from 240 - far to far.
        g.fillRect(240 - far, 0, far - (240 - far), 320);
        g.setColor(0x505050);
        g.fillRect(240 - edge, 0, edge - (240 - edge), 320);
        int pos = p.getPosition();
        // The bends ahead: the edge on the inside of a curve goes yellow, red on a sharp one.
        for(int y = 0; y < 320; y += 7) {
            // The inverse of screenY: row 0 shows the road 13 units ahead.
            int at = pos + ((260 - y) << 16) / 20;
            if(!track.isCircuit() && (at < 0 || at > track.getLength())) {
                g.setColor(0x101010);
                g.fillRect(240 - edge, y, edge - (240 - edge), 7);
                continue;
            }
            int c = track.getSegmentCurve(track.segmentAt(track.isCircuit() ? wrapPos(at) : at));
            // A curve under 3 shows yellow, a sharper one red. A negative curve marks the left
            // edge and a positive one the right.
            int bend = Math.abs(c) < 3 ? 0xe0c000 : 0xe00000;
            g.setColor(c < 0 ? bend : 0xe0e0e0);
            g.fillRect(240 - edge - 3, y, 3, 5);
            g.setColor(c > 0 ? bend : 0xe0e0e0);
            g.fillRect(edge, y, 3, 5);
        }
        // The centre line's dashes, every 4 units of the road.
        g.setColor(0xffffff);
        int first = pos - (4 << 16);
        // Rounds down to a multiple of 4 units, also below 0; the double modulo handles a negative
        // first.
        first -= (first % 262144 + 262144) % 262144;
        for(int at = first; at < pos + (14 << 16); at += 262144) {
            int y = screenY(at - pos);
            g.fillRect(119, y - 12, 2, 24);
        }
        // The finish line.
        int toGo = finishLine - progress(0);
        // The finish line is shown only when under 14 units ahead.
        if(toGo < 14 << 16) {
            int y = screenY(toGo);
            g.setColor(0xffffff);
            g.fillRect(240 - edge, y - 2, edge - (240 - edge), 4);
        }
    }

    private int wrapPos(int at) {
        int length = track.getLength();
        // Java's % keeps the sign, so a negative remainder is moved into 0..length.
        at %= length;
        return at < 0 ? at + length : at;
    }

    private void drawUnits(Graphics g, Unit p) {
        // Drawn backwards so the player, slot 0, comes last and on top.
        for(int i = units.length - 1; i >= 0; i--) {
            Unit u = units[i];
            if(!u.isActive() || !u.isShown()) {
                continue;
            }
            int x = screenX(u.getLateral());
            int y = screenY(p.getDistanceFromTarget(u));
            // Off-screen units are skipped, with a 20 px margin.
            if(y < -20 || y > 340) {
                continue;
            }
            int w = Math.max(6, (int)((long)u.getFootprintWidth() * 60 >> 16));
            int h = Math.max(10, (int)((long)u.getMinLimit() * 20 >> 16));
            int kind = u.getKind();
            switch(kind) {
            case 0:
                g.setColor(0x2060ff);
                break;

            case 3:
                g.setColor(0xd02020);
                break;

            case 4:
                // A police car in state 3 or above flashes, switching every 128 ms of race time.
                g.setColor((u.getState() >= 3 && (p.getRaceTime() >> 7 & 1) == 0) ? 0xffffff : 0x2020a0);
                break;

            case 32:
                g.setColor(0x20c020);
                break;

            case 30:
                g.setColor(0x00e0e0);
                break;

            case 31:
                g.setColor(0xa000a0);
                break;

            case 33:
            case 34:
                g.setColor(0xff8000);
                g.drawArc(x - 8, y - 8, 16, 16, 0, 360);
                u.drawWarning(g, x, y);
                // Hazards get a ring and their warning only, no box or gauge.
                continue;

            default:
                g.setColor(kind >= 12 && kind <= 18 ? 0xff8000 : 0xb0b0b0);
                break;
            }
            g.fillRect(x - (w >> 1), y - (h >> 1), w, h);
            g.setColor(0);
            g.drawRect(x - (w >> 1), y - (h >> 1), w - 1, h - 1);
            // The unit's own animation (a police car's lights, a wreck's smoke) on top of it.
            Effect effect = u.getEffectA();
            if(effect != null && effect.isPlaying()) {
                effect.draw(g, x, y);
            }
            if(kind != 0) {
                u.drawGauge(g, x, y - (h >> 1) - 6);
            }
        }
    }

    private void drawHud(Graphics g, Unit p) {
        g.setFont(font);
        g.setColor(0);
        g.fillRect(0, 0, 240, 30);
        p.drawGauge(g, 20, 4);
        g.setColor(0xffffff);
        int time = p.getRaceTime();
        StringBuffer s = new StringBuffer();
        s.append(time / 60000).append(':');
        int sec = time / 1000 % 60;
        // m:ss.t, e.g. 83450 ms shows 1:23.4.
        s.append(sec < 10 ? "0" : "").append(sec).append('.').append(time / 100 % 10);
        g.drawString(s.toString(), 236, 2, Graphics.TOP | Graphics.RIGHT);
        String middle;
        if(eventClass == 6) {
            // The countdown can pass 0, so it shows 0 then.
            middle = String.valueOf(Math.max(0, countdown / 1000));
        } else if(eventType == 3) {
            middle = chasers > 0 ? "POLICE " + chasers : "";
        } else {
            middle = place + "/" + field;
        }
        g.drawString(middle, 120, 2, Graphics.TOP | Graphics.HCENTER);
        if(track.isCircuit()) {
            // After the last lap the count stays at lapCount.
            g.drawString(Math.min(laps[0] + 1, lapCount) + "/" + lapCount, 4, 14, Graphics.TOP | Graphics.LEFT);
        }
        // The shown speed is velocity * 16 in whole numbers, so 1.0 shows 16.
        g.drawString(String.valueOf(p.getVelocity() * 16 >> 16), 236, 14, Graphics.TOP | Graphics.RIGHT);
        // The nitro left, and the slipstream.
        g.setColor(0x404040);
        g.fillRect(60, 18, 100, 6);
        g.setColor(draft == 2 ? 0xffffff : 0x00c0ff);
        // A full tank fills 100 px; nitroMax 0 draws an empty bar.
        g.fillRect(60, 18, nitroMax > 0 ? nitro * 100 / nitroMax : 0, 6);
        if(draft != 0) {
            g.drawRect(58, 16, 103, 9);
        }
        notice.draw(g, 170, 21);
        drawRadar(g, p);
        if(controller.state == 30) {
            g.setColor(0xffff00);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
            // Shows 3, 2, 1 over the first 3000 ms, then GO.
            int left = 3 - startTime / 1000;
            g.drawString(left > 0 ? String.valueOf(left) : "GO", 120, 140, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // The radar: each unit's blip (Unit.getPaint) round the player, the road's way up.
    private void drawRadar(Graphics g, Unit p) {
        int cx = 214;
        int cy = 58;
        g.setColor(0x000000);
        g.fillRect(cx - 22, cy - 22, 44, 44);
        int hx = p.getTrackDirX();
        int hz = p.getTrackDirZ();
        for(int i = 1; i < units.length; i++) {
            Paint blip = units[i].getPaint();
            if(!units[i].isActive() || !blip.enabled) {
                continue;
            }
            int dx = blip.x - p.getWorldX();
            int dz = blip.z - p.getWorldZ();
            // Projected onto the track direction, ahead upward; one world unit is one pixel.
            int ahead = FixedMath.mul(dx, hx) + FixedMath.mul(dz, hz);
            int across = FixedMath.mul(dx, hz) - FixedMath.mul(dz, hx);
            int x = cx + (across >> 16);
            int y = cy - (ahead >> 16);
            // Blips outside the 44 px box are not drawn.
            if(x > cx - 22 && x < cx + 21 && y > cy - 22 && y < cy + 21) {
                g.setColor(blip.colour);
                g.fillRect(x, y, 2, 2);
            }
        }
        g.setColor(0x2060ff);
        g.fillRect(cx - 1, cy - 1, 3, 3);
    }
}
