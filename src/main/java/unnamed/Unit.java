package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A track-bound actor (player, rival, traffic, pickup or escort, chosen by kind) that keeps a slot
 * on its Track, steers across the road through lateral and moves along it through velocity. Most
 * quantities are 16.16 fixed point, so 65536 stands for 1.0.
 */
public final class Unit implements Steerable, Targetable, Scorable, Sensing, Trackable {
    private static final int[] scratchPos = new int[4];
    private static final int[] scratchVel = new int[4];
    private int tag;
    private short itemA;
    private short itemB;
    private CommandHandler handler;
    private Unit player;
    public int kind;
    private long flags;
    private byte byteFlags;
    private int speed;
    public boolean wrecked;
    private Unit escort;
    private Unit owner;
    private int stateTime;
    private int shotCount;
    public short state;
    private int stateTimer;
    private int age;
    private int offsetX;
    private int offsetY;
    private int width;
    private int height;
    private Effect effectA;
    private Effect effectB;
    private Effect effectC;
    private int level;
    private int range;
    private Effect markerEffect;
    private int carId;
    private int bodyWidth;
    private int bodyLength;
    private int blinkTimer;
    private Track track;
    private int slot;
    private int[] worldPos;
    private int[] trackDir;
    public int tally;
    private int velocity;
    private int pitch;
    public int targetVelocity;
    private int accel;
    private int brakeBase;
    private int brakeRamp;
    private int brake;
    private int gripBrake;
    private int gripRate;
    private int evadeBrake;
    private int evadeBrakeRamp;
    private int boostTimer;
    private int topSpeedInv;
    private int direction;
    private int lastTrackPos;
    private int trackPos;
    private int lateral;
    private int targetLateral;
    private int lateralSpeed;
    private int steerRate;
    private int lateralImpulse;
    private int minLateral;
    private int maxLateral;
    private int previousLateral;
    private int distance;
    private int leftDistance;
    private int phase;
    private int escortRange;
    private int gear;
    private int gearCount;
    private int[] gearAccel;
    private int[] gearMinSpeed;
    private int[] gearMaxSpeed;
    private int shiftDownSpeed;
    private int shiftUpSpeed;
    private int shiftTimer;
    private int raceTime;
    private int counterCopy;
    private int ticks;
    private int formation;
    private int playerGap;
    private int focusGap;
    private int actionTimer;
    private int decisionTimer;
    private int skill;
    private int overtakeSide;
    private int pulseCount;
    private int pulseTimer;
    private Unit primaryTarget;
    private Unit secondTarget;
    private Unit lastTarget;
    private Unit chaseTarget;
    private int damage;
    private int maxHealth;
    private int hitCooldown;
    private int maneuver;
    private int spin;
    private int roll;
    private int sway;
    private int maneuverTime;
    private int maneuverDrag;
    private int maneuverHoldTime;
    private int maneuverEndTime;
    private int maneuverSide;
    private int recoilAngle;
    private int recoil;
    private int contactTimer;
    private int bankTarget;
    private int bank;
    private int targetLead;
    private short itemC;
    private Paint paint = new Paint();
    private int cruiseSpeed;
    private int boostCooldown;
    private int boostRetryTimer;
    private int recoverTimer;
    private int idleTimer;
    private int holdTimer;
    private int swerveTimer;
    private static final int[] angleSteps;
    // Keyframes of six values: duration, roll, spin, sway, lateral drift, unused.
    private static final int[][] maneuverTable;
    private int flashTimer;

    public final boolean isWrecked() {
        return this.wrecked;
    }

    public final boolean hasFlag(long flag) {
        if ((this.flags & flag) != 0L) {
            return true;
        }
        return false;
    }

    public final boolean lacksFlag(long flag) {
        if ((this.flags & flag) == 0L) {
            return true;
        }
        return false;
    }

    public final void setFlag(long flag) {
        this.flags = this.flags | flag;
    }

    public final void clearFlag(long flag) {
        this.flags = this.flags & ~flag;
    }

    public final boolean hasByteFlag(int flag) {
        if ((this.byteFlags & flag) != 0) {
            return true;
        }
        return false;
    }

    public final void setByteFlag(int flag) {
        this.byteFlags = (byte)(this.byteFlags | flag);
    }

    public final int getSpeed() {
        return this.speed;
    }

    public final void setSpeed(int speed) {
        this.speed = speed;
    }

    public final Effect getEffectA() {
        return this.effectA;
    }

    public final Effect getEffectB() {
        return this.effectB;
    }

    public final Effect getEffectC() {
        return this.effectC;
    }

    public final int getOffsetX() {
        return this.offsetX;
    }

    public final int getOffsetY() {
        return this.offsetY;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getRange() {
        return this.range;
    }

    public final int getLevel() {
        return this.level;
    }

    public final void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public final void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final void setLevel(int level) {
        this.level = level;
    }

    public final void enterRange(int range) {
        this.setFlag(131072L);
        this.level = 0;
        this.range = range;
        if (range == 135 || range == 136) {
            this.blinkTimer = 1080;
        }
    }

    public final void setShown(boolean shown) {
        if (shown) {
            this.setFlag(64L);
            return;
        }
        this.clearFlag(64L);
    }

    public final boolean isBlinking() {
        if (this.blinkTimer > 0) {
            return true;
        }
        return false;
    }

    public final boolean isShown() {
        return this.hasFlag(64L);
    }

    public final int getWorldX() {
        return this.worldPos[0];
    }

    public final int getWorldZ() {
        return this.worldPos[2];
    }

    public final int getTrackDirX() {
        return this.trackDir[0];
    }

    public final int getTrackDirZ() {
        return this.trackDir[2];
    }

    public final int getLastTrackPos() {
        return this.lastTrackPos;
    }

    public final int getTrackPos() {
        return this.trackPos;
    }

    public final int getPreviousLateral() {
        return this.previousLateral;
    }

    public final void setAccelerating() {
        this.setFlag(512L);
    }

    public final boolean isAccelerating() {
        return this.hasFlag(512L);
    }

    public final void setBraking(boolean braking) {
        if (braking) {
            this.setFlag(1024L);
            return;
        }
        this.clearFlag(1024L);
    }

    public final boolean isBraking() {
        return this.hasFlag(1024L);
    }

    public final void setLateralSpeed(int lateralSpeed) {
        this.lateralSpeed = lateralSpeed;
    }

    public final int getLateralSpeed() {
        return this.lateralSpeed;
    }

    public final void setLateral(int lateral) {
        this.lateral = lateral;
    }

    public final int getLateral() {
        return this.lateral;
    }

    private int getMinLateral() {
        return this.minLateral;
    }

    private int getMaxLateral() {
        return this.maxLateral;
    }

    public final int getLateralImpulse() {
        return this.lateralImpulse;
    }

    public final void setLateralImpulse(int impulse) {
        this.lateralImpulse = impulse;
    }

    public final void resetRaceTime() {
        this.raceTime = 0;
    }

    public final int getRaceTime() {
        return this.raceTime;
    }

    public final void setCounterCopy(int counterCopy) {
        this.counterCopy = counterCopy;
    }

    public final int getCounterCopy() {
        return this.counterCopy;
    }

    public final void incrementTicks() {
        this.ticks = this.ticks + 1;
    }

    public final int getTicks() {
        return this.ticks;
    }

    public final void setFlag134217728() {
        this.flags = this.flags | 134217728L;
    }

    public final boolean isFlag134217728() {
        if ((this.flags & 134217728L) != 0L) {
            return true;
        }
        return false;
    }

    public final boolean isFlag268435456() {
        return this.hasFlag(268435456L);
    }

    public final void setFlag268435456(boolean bl) {
        if (bl) {
            this.flags = this.flags | 268435456L;
            return;
        }
        this.flags = this.flags & -268435457L;
    }

    public final void setFinished() {
        this.setFlag(16384L);
        this.setBoost(false);
    }

    public final boolean isFinished() {
        return this.hasFlag(16384L);
    }

    public final int getPlayerGap() {
        return this.playerGap;
    }

    public final int getFocusGap() {
        return this.focusGap;
    }

    public final int getPlayerLead() {
        return -this.playerGap;
    }

    public final int getLateralOffsetToPlayer() {
        return this.getLateralOffsetTo(this.player);
    }

    public final int getLateralOffsetTo(Unit u) {
        return u.lateral - this.lateral;
    }

    public final int getVelocity() {
        return this.velocity;
    }

    public final int getPitch() {
        return this.pitch;
    }

    public final int getFacingDiff() {
        return GameModel.identity(this.velocity);
    }

    public final boolean isFlag131072() {
        return this.hasFlag(131072L);
    }

    public final boolean isBoosting() {
        return this.hasFlag(8192L);
    }

    public final boolean isFlag1073741824() {
        return this.hasFlag(0x40000000L);
    }

    public final void setBoost(boolean on) {
        if (on) {
            // Starting the alert resets the handler focus and, for a plain player, arms the boost
            // wind-up at 0.2 seconds. Ending it stops any boost and starts the cool-down.
            if (this.handler.nitroState > 1) {
                this.handler.nitroState = 0;
            }
            if (!this.hasFlag(131072L) && !this.hasFlag(8192L) && !this.hasFlag(549755813888L)) {
                this.boostTimer = 13107;
                this.setFlag(549755813888L);
            }
            return;
        }
        if (this.handler.nitroState != 2) {
            this.handler.nitroState = 2;
            this.handler.messages.post(this.handler.lookupSlot(this.handler.noticeSlot), 16);
        }
        if (this.hasFlag(8192L)) {
            this.boostTimer = 13107;
            this.clearFlag(8192L);
            this.setFlag(0x10000000000L);
        }
    }

    public final void setFlag65536(boolean frozen) {
        if (frozen) {
            this.setFlag(65536L);
            return;
        }
        this.clearFlag(65536L);
    }

    public final int getHealthLeft() {
        return this.maxHealth - this.damage;
    }

    public final int getMaxHealth() {
        return this.maxHealth;
    }

    public final boolean hasPositiveCooldown() {
        if (this.contactTimer > 0) {
            return true;
        }
        return false;
    }

    public final void setMaxHealth(int maxHealth) {
        this.maxHealth = maxHealth;
    }

    /**
     * Damage only counts while allowElapsed is set, and it is capped at maxHealth.
     */
    public final void addDamage(int damage) {
        if (CommandHandler.allowElapsed) {
            this.damage += damage;
            if (this.damage > this.maxHealth) {
                this.damage = this.maxHealth;
            }
        }
    }

    public final void setSkill(int skill) {
        this.skill = skill;
        this.skill = Math.max(0, this.skill);
        int amount = this.skill;
        // The cruise speed blends from 5.625 above the player's first-gear top to 2.5 above its
        // top gear. The skill is clamped to at least 0.
        this.cruiseSpeed = FixedMath.lerp(368640 + this.player.gearMaxSpeed[0], 163840 + this.player.getTopSpeed(), amount);
    }

    public final void setCarId(int carId) {
        this.carId = carId;
        this.refreshAnim();
    }

    public final void setTag(int tag) {
        this.tag = tag;
    }

    public final int getTag() {
        return this.tag;
    }

    public final void setItemA(short itemA) {
        this.itemA = itemA;
    }

    public final int getItemA() {
        return this.itemA;
    }

    public final void setItemB(short itemB) {
        this.itemB = itemB;
    }

    public final int getItemB() {
        return this.itemB;
    }

    public final void setItemC(short itemC) {
        this.itemC = itemC;
    }

    public final short getItemC() {
        return this.itemC;
    }

    public final Paint getPaint() {
        return this.paint;
    }

    public final int getState() {
        return this.state;
    }

    public final int getCarId() {
        return this.carId;
    }

    public final void setRecoil(int recoil) {
        this.recoil = recoil;
    }

    public final int getKind() {
        return this.kind;
    }

    public final boolean isGrounded() {
        if (this.kind == 0) {
            return true;
        }
        return false;
    }

    public final boolean countsAsRacer() {
        if (!this.isGrounded() && !this.hasFlag(8L)) {
            return false;
        }
        return true;
    }

    public final boolean isFlagged8() {
        return this.hasFlag(8L);
    }

    public final boolean isFlagged4() {
        if (this.kind != 4 && !this.hasFlag(4L)) {
            return false;
        }
        return true;
    }

    public final boolean isTraffic() {
        if (this.kind != 7 && this.kind != 8) {
            return false;
        }
        return true;
    }

    public final void setVelocity(int velocity) {
        this.velocity = velocity;
    }

    public final void setRearLimit(int pitch) {
        this.pitch = pitch;
    }

    public final int getDirection() {
        return this.direction;
    }

    public final int getTargetBlendSteer() {
        return FixedMath.mul(this.velocity, this.topSpeedInv);
    }

    public final int getFormation() {
        return this.formation;
    }

    public final void setFormation(int formation) {
        this.formation = formation;
    }

    public final boolean isInManeuver() {
        return this.hasFlag(262144L);
    }

    public Unit(CommandHandler commandHandler) {
        this.tag = -1;
        this.itemA = -1;
        this.itemB = -1;
        this.handler = commandHandler;
        this.kind = -1;
        this.state = 0;
        this.stateTimer = 0;
        this.age = 0;
        this.effectA = null;
        this.track = commandHandler.allocTrack();
        this.slot = this.track.allocSlot();
        this.worldPos = new int[3];
        this.trackDir = new int[3];
        this.wrecked = false;
    }

    /**
     * Resets everything and configures the unit for kind n. Kind 17 is refused outside mode 1, and
     * unknown kinds reset and return false. The handler's racer, traffic and pickup counts must
     * stay paired with reset().
     */
    public final boolean initKind(int newKind) {
        if (CommandHandler.getMode() != 1 && newKind == 17) {
            return false;
        }
        GameModel gameModel = GameModel.getInstance();
        this.kind = newKind;
        this.state = 0;
        this.stateTimer = 0;
        this.age = 0;
        this.carId = -1;
        this.bodyWidth = 0;
        this.bodyLength = 0;
        this.tally = 0;
        this.velocity = 0;
        this.pitch = 0;
        this.targetVelocity = 0;
        this.accel = 0;
        this.brakeBase = 65536;
        this.brake = -1;
        this.brakeRamp = 65536;
        this.boostTimer = 196608;
        this.topSpeedInv = 0;
        this.direction = 0;
        this.lastTrackPos = 0;
        this.lateral = 0;
        this.targetLateral = 0;
        this.lateralSpeed = 0;
        this.steerRate = 65536;
        this.lateralImpulse = 0;
        this.minLateral = 0;
        this.maxLateral = 0;
        this.previousLateral = 0;
        this.gear = 0;
        this.gearCount = 1;
        this.gearAccel = null;
        this.gearMinSpeed = null;
        this.gearMaxSpeed = null;
        this.shiftDownSpeed = 0;
        this.shiftUpSpeed = 0;
        this.shiftTimer = 0;
        this.raceTime = 0;
        this.counterCopy = 0;
        this.ticks = 0;
        this.formation = 0;
        this.playerGap = 0;
        this.focusGap = 0;
        this.flags = 34359738368L;
        this.actionTimer = 0;
        this.decisionTimer = -1;
        this.skill = 0;
        this.overtakeSide = 0;
        this.primaryTarget = null;
        this.chaseTarget = null;
        this.damage = 0;
        this.maxHealth = 0;
        this.contactTimer = 0;
        this.recoverTimer = 0;
        this.hitCooldown = 0;
        this.maneuver = -1;
        this.spin = 0;
        this.roll = 0;
        this.sway = 0;
        this.maneuverTime = 0;
        this.maneuverHoldTime = 0;
        this.maneuverEndTime = 0;
        this.maneuverSide = 0;
        this.recoilAngle = 0;
        this.recoil = 0;
        this.bankTarget = 0;
        this.bank = 0;
        this.targetLead = 0;
        this.itemC = -1;
        this.resetBounds();
        this.player = this.handler.getFocus();
        switch (newKind) {
            case 0: {
                this.maxHealth = gameModel.getMaxHealth();
                this.setFlag(65L);
                this.carId = gameModel.getCurrentUnit();
                this.player = this;
                break;
            }
            case 1: {
                Unit leader = this.player;
                this.carId = 4;
                this.setFlag(137L);
                this.targetVelocity = leader.velocity + 8192;
                this.velocity = leader.velocity + 8192;
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                gameModel.randomRange(1000, 6000);
                this.setFlag(393L);
                this.lateral = -CommandHandler.centerX;
                this.steerRate = 72089;
                // brake is -1 here, so brakeBase becomes -2.
                this.brakeBase = this.brake << 1;
                this.effectB = new Effect();
                this.effectC = new Effect();
                break;
            }
            case 4: {
                if (gameModel.getCount() > 0) {
                    this.carId = 8;
                    this.itemA = 2;
                } else {
                    this.itemA = 2;
                    this.carId = 7;
                }
                this.setFlag(197L);
                this.effectA = new Effect();
                this.effectB = new Effect();
                this.effectC = new Effect();
                this.lateral = CommandHandler.centerX;
                this.targetLateral = CommandHandler.centerX;
                this.steerRate = 26214;
                this.maxHealth = 70;
                this.brakeBase = 229376;
                this.evadeBrake = FixedMath.lerp(52428, 393216, 6553);
                this.evadeBrakeRamp = FixedMath.lerp(19660, 52428, 6553);
                this.setState((short)2);
                break;
            }
            case 6: {
                if (gameModel.getCount() > 0) {
                    this.carId = 8;
                } else {
                    this.carId = 7;
                }
                // Kind 6 becomes kind 4 and falls through into the kind-32 setup without a break.
                this.kind = 4;
                this.setFlag134217728();
            }
            case 32: {
                this.maxHealth = 400;
                this.setFlag(197L);
                this.setPhase(0);
                this.effectA = new Effect();
                this.effectB = new Effect();
                this.effectC = new Effect();
                this.lateral = CommandHandler.centerX;
                this.targetLateral = CommandHandler.centerX;
                this.steerRate = 26214;
                this.brakeBase = 229376;
                this.evadeBrake = FixedMath.lerp(52428, 393216, 6553);
                this.evadeBrakeRamp = FixedMath.lerp(19660, 52428, 6553);
                this.setState((short)1);
                this.escortRange = 491520;
                break;
            }
            case 8: {
                this.carId = gameModel.nextShuffled();
                this.setFlag(131L);
                this.targetVelocity = 20480;
                this.velocity = 20480;
                this.shiftUpSpeed = 323584;
                this.accel = 40960;
                this.direction = 1;
                this.lateral = -CommandHandler.centerX;
                this.targetLateral = this.lateral;
                this.lateralSpeed = 13107;
                this.actionTimer = 3000;
                break;
            }
            case 10: {
                this.carId = gameModel.nextShuffled();
                this.setFlag(8388611L);
                this.targetVelocity = 0;
                this.velocity = 0;
                this.shiftUpSpeed = 0;
                this.accel = 0;
                this.direction = 1;
                this.brakeBase = 327680;
                this.brakeRamp = 524288;
                break;
            }
            case 12: 
            case 13: 
            case 14: 
            case 15: 
            case 16: {
                this.velocity = 0;
                this.setFlag(16L);
                break;
            }
            case 17: 
            case 18: {
                this.setFlag(16L);
                this.clearFlag(34359738368L);
                break;
            }
            case 30: 
            case 31: {
                this.velocity = 0;
                this.setFlag(2147483664L);
                this.handler.addPickup();
                break;
            }
            case 33: 
            case 34: {
                this.setFlag(68719476736L);
                this.clearFlag(34359738368L);
                break;
            }
            default: {
                this.reset();
                return false;
            }
        }
        this.refreshAnim();
        // Kinds 7 and 8 count as traffic. Others count as racers when grounded or flagged 8, which
        // matches the checks in reset.
        if (this.kind != 7 && this.kind != 8) {
            if (this.countsAsRacer()) {
                this.handler.addRacer();
            }
        } else {
            this.handler.addTraffic();
        }
        return true;
    }

    private final void refreshAnim() {
        GameModel gameModel = this.handler.target;
        if (this.carId != -1) {
            if (this.direction == 1 || this.direction == 0) {
                this.bodyLength = gameModel.getUnitHeight(this.carId);
                this.bodyWidth = gameModel.getUnitWidth(this.carId);
                return;
            }
            this.bodyLength = gameModel.getUnitWidth(this.carId);
            this.bodyWidth = gameModel.getUnitHeight(this.carId);
        }
    }

    private final void decayRecoil(int ms) {
        // Recoil turns into angle in proportion to itself, and recoil shrinks by the same step,
        // stopping at zero from either side.
        int step = FixedMath.mul(FixedMath.mul(823550, FixedMath.div(this.recoil, 411775)), ms << 6);
        this.recoilAngle += step;
        if (this.recoil > 0) {
            this.recoil -= step;
            if (this.recoil < 0) {
                this.recoil = 0;
                return;
            }
        } else {
            this.recoil -= step;
            if (this.recoil > 0) {
                this.recoil = 0;
            }
        }
    }

    private final void updateBank(int ms) {
        int scaled = ms << 6;
        // The bank target is -0.196 × lateral speed, capped at steerRate. The bank moves toward it
        // at 0.5 per second.
        this.bankTarget = -FixedMath.mul(12868, FixedMath.div(this.lateralSpeed + this.lateralImpulse, this.steerRate));
        int step = FixedMath.mul(32768, scaled);
        if (this.bankTarget < this.bank) {
            this.bank -= step;
            if (this.bank < this.bankTarget) {
                this.bank = this.bankTarget;
                return;
            }
        } else {
            this.bank += step;
            if (this.bank > this.bankTarget) {
                this.bank = this.bankTarget;
            }
        }
    }

    public final int getDirectionAngle() {
        switch (this.direction) {
            case 0: {
                return 0;
            }
            case 1: {
                return 205887;
            }
            case 2: {
                return 102944;
            }
            case 3: {
                return 308831;
            }
            case 4: {
                return 0;
            }
        }
        return 0;
    }

    public final void setTarget(int position, int lateral) {
        this.track.setPosition(this.slot, position);
        this.lateral = lateral;
        this.targetLateral = lateral;
        this.trackPos = this.getPosition();
    }

    private int getReach() {
        int n;
        // Between about π/4..π/2 or 5π/4..3π/2 of spin, the body's length faces sideways.
        if ((n = Math.abs(this.spin)) > 51472 && n < 102944 || n > 257359 && n < 308831) {
            return this.bodyLength;
        }
        return this.bodyWidth;
    }

    public final int getFootprintWidth() {
        int halfWidth = this.bodyWidth >> 1;
        int halfLength = this.bodyLength >> 1;
        int angle = this.getSteerAngle();
        if (this.isGrounded()) {
            angle += this.handler.getRoadAngle();
        }
        int abs = Math.abs(angle);
        int scale = 65536;
        if (abs > 6553) {
            scale = 55705;
        }
        int cos = FixedMath.cos(abs);
        int sin = FixedMath.sin(abs);
        // The projected width of the rotated body is scaled by 0.85 once the angle exceeds 0.1.
        return Math.abs(FixedMath.mul(FixedMath.mul(halfWidth, cos) + FixedMath.mul(halfLength, sin), scale)) << 1;
    }

    public final int getMinLimit() {
        int n;
        if ((n = Math.abs(this.spin)) > 51472 && n < 102944 || n > 257359 && n < 308831) {
            return this.bodyWidth;
        }
        return this.bodyLength;
    }

    public final int getMaxLimit() {
        int halfWidth = this.bodyWidth >> 1;
        int halfLength = this.bodyLength >> 1;
        int angle = this.getSteerAngle();
        if (this.isGrounded()) {
            angle += this.handler.getRoadAngle();
        }
        int abs;
        int sin = FixedMath.sin(abs = Math.abs(angle));
        int cos = FixedMath.cos(abs);
        return Math.abs(-FixedMath.mul(halfWidth, sin) + FixedMath.mul(halfLength, cos)) << 1;
    }

    private boolean isFalling() {
        if (this.hasFlag(1L) && this.kind != 0 && this.velocity > 245760 && this.direction == 0) {
            return true;
        }
        return false;
    }

    /**
     * Also resets the escort. Counter removal must mirror initKind, so it runs before kind is
     * cleared.
     */
    public final void reset() {
        if (this.owner != null) {
            this.owner = null;
        }
        if (this.escort != null) {
            this.escort.reset();
            this.escort = null;
        }
        if (this.kind != 7 && this.kind != 8) {
            if (this.countsAsRacer()) {
                this.handler.removeRacer();
            } else if (this.kind == 30 || this.kind == 31) {
                this.handler.removePickup();
            }
        } else {
            this.handler.removeTraffic();
        }
        this.kind = -1;
        this.state = 0;
        this.clearFlag(64L);
        this.updatePaintColour();
        this.effectA = null;
        // All flags are cleared last, after updatePaintColour has already read kind -1.
        this.flags = 0L;
    }

    public final boolean isActive() {
        if (this.kind != -1) {
            return true;
        }
        return false;
    }

    public final void showSteady() {
        this.blinkTimer = 0;
        this.setShown(true);
    }

    /**
     * Advances the unit by ms milliseconds. The order matters: gaps are taken before the move, the
     * track position moves first, then kind-specific AI sets targets, then physics, then
     * maneuvers, then the despawn checks. Any RuntimeException silently abandons the rest of this
     * tick.
     */
    public final void update(int ms) {
        try {
            if (this.kind == 0) {
                this.playerGap = 0;
            } else {
                // playerGap is the track distance from the focus unit to this one, and it is zero
                // for the player. Many AI rules use -playerGap as "how far behind the player".
                this.playerGap = this.player.getDistanceFromTarget(this);
            }
            this.focusGap = this.handler.getFocus().getDistanceFromTarget(this);
            int scaled = ms << 6;
            int slot = this.slot;
            Track track = this.track;
            int length = track.getLength();
            // lastTrackPos and previousLateral keep the pre-move values that getLastTrackPos and getPreviousLateral
            // expose.
            this.lastTrackPos = this.getPosition();
            this.previousLateral = this.lateral;
            int moveSpeed;
            int segment;
            // On curved segments, a unit on the inside of the bend (segment sign matches lateral
            // sign) covers less track and one on the outside covers more. The size grows with
            // lateral offset and the angleSteps entry for the curve.
            if ((moveSpeed = this.velocity) != 0 && (segment = this.getSegmentIndex()) != 0) {
                int side;
                int factor = FixedMath.mul(Math.abs(side = this.lateral), CommandHandler.turnFactor);
                // angleSteps has four entries, so |segmentIndex| must stay within 0..3.
                int loss = FixedMath.mul(moveSpeed, FixedMath.mul(angleSteps[Math.abs(segment)], factor));
                if (segment > 0 && side > 0 || segment < 0 && side < 0) {
                    moveSpeed -= loss;
                } else {
                    moveSpeed += loss;
                }
            }
            int travel;
            if (this.isGrounded() && this.hasFlag(8192L)) {
                // 91750 and 72089 are about 1.4 and 1.1, so the player flagged 8192 covers more
                // track per unit of velocity than everyone else.
                travel = FixedMath.mul(moveSpeed, 91750);
            } else {
                travel = FixedMath.mul(moveSpeed, 72089);
            }
            int move = FixedMath.mul(scaled, travel);
            if (this.isGrounded() && this.handler.steerInput != 0) {
                // While the player steers, forward travel shrinks by steerInput/16 from
                // steerLimit. Hard steering costs ground.
                move = FixedMath.mul(FixedMath.div(this.handler.steerLimit - (this.handler.steerInput >> 4), this.handler.steerLimit), move);
            }
            // Direction 1 runs the opposite way along the track, so the move is negated.
            if (this.direction == 1) {
                move = -move;
            }
            // Stage flag 2 makes the track bounded: position is clamped to 0..length instead of
            // wrapping.
            if ((this.handler.getStageFlags() & 2) != 0) {
                if (this.lastTrackPos + move > length) {
                    move = length - this.lastTrackPos;
                } else if (this.lastTrackPos + move < 0) {
                    move = -this.lastTrackPos;
                }
            }
            track.moveBy(slot, move);
            this.updateGeometry();
            this.age += ms;
            this.stateTimer += ms;
            if (this.blinkTimer > 0) {
                int period = this.isGrounded() ? 180 : 90;
                // Visibility (flag 64) toggles each half-period while blinking: 180 ms for the
                // player, 90 ms for others. The unit becomes visible for good when the timer runs
                // out.
                this.setShown(this.blinkTimer % (period << 1) > period);
                this.blinkTimer -= ms;
                if (this.blinkTimer <= 0) {
                    this.blinkTimer = 0;
                    this.setShown(true);
                }
            }
            if (this.effectA != null) {
                this.effectA.update(ms);
            }
            if (this.effectB != null) {
                this.effectB.update(ms);
            }
            if (this.effectC != null) {
                this.effectC.update(ms);
            }
            GameModel gameModel = GameModel.getInstance();
            switch (this.kind) {
                case 0: {
                    CommandHandler game = this.handler;
                    if (this.lacksFlag(16384L) && this.handler.controller.state == 32) {
                        this.raceTime += ms;
                    }
                    // The player is wrecked once accumulated damage reaches maxHealth, since
                    // getHealthLeft is maxHealth - damage.
                    if (this.player.getHealthLeft() <= 0) {
                        this.wrecked = true;
                        this.handler.onPlayerWrecked();
                    }
                    int step = ms << 6;
                    // Flag 549755813888 is the boost wind-up. When boostTimer runs out, boost
                    // (8192) starts with a fresh timer of 196608, which is 3.0 in 16.16.
                    if (this.hasFlag(549755813888L)) {
                        this.boostTimer -= step;
                        if (this.boostTimer <= 0) {
                            this.boostTimer = 196608;
                            this.setFlag(8192L);
                            this.clearFlag(549755813888L);
                        }
                    }
                    // Flag 0x10000000000 is the post-boost cool-down set by setBoost(false). It
                    // only counts down.
                    if (this.hasFlag(0x10000000000L)) {
                        this.boostTimer -= step;
                        if (this.boostTimer <= 0) {
                            this.clearFlag(0x10000000000L);
                        }
                    }
                    // The handler advances only when the player is outside the dead zone and the
                    // handler can advance or is blocked.
                    if (this.lateral >= -CommandHandler.deadZone && this.lateral <= CommandHandler.deadZone || !game.isDraftCharging() && !game.isDrafting()) {
                        break;
                    }
                    game.endDraft();
                    break;
                }
                case 1: {
                    int leaderVelocity = this.player.getVelocity();
                    follow: {
                        if (this.state != 9) {
                            int i;
                            // Picks the first gear whose speed limit is above the current speed,
                            // or the top gear if none is.
                            for (i = 0; i < this.gearCount; i++) {
                                if (this.getGearMaxSpeed(i) > this.getVelocity()) {
                                    this.setGear(i);
                                    break;
                                }
                            }
                            if (i == this.gearCount) {
                                this.setGear(this.gearCount - 1);
                            }
                            int lead;
                            // lead is -playerGap + 0.2. While positive, the target speed is
                            // blended from the leader's speed up to +0.625, saturating at a lead
                            // of 2.0. Otherwise it drops 0.625 below the leader.
                            if ((lead = this.getPlayerLead() + 13107) > 0) {
                                this.targetVelocity = FixedMath.lerp(leaderVelocity, leaderVelocity + 40960, FixedMath.div(Math.min(lead, 131072), 131072));
                            } else {
                                this.targetVelocity = leaderVelocity - 40960;
                            }
                        } else {
                            this.targetVelocity = leaderVelocity - 163840;
                            // In state 9 this unit falls back and is removed once it is more than
                            // 3.0 behind the player.
                            if (this.getPlayerLead() > 196608) {
                                this.reset();
                                break follow;
                            }
                        }
                        this.targetLateral = CommandHandler.centerX - (CommandHandler.spread >> 1);
                        this.clearFlag(1024L);
                        if (this.hasFlag(32768L)) {
                            int steer = this.computeSteer();
                            if (this.overtakeSide == 1 && this.targetLateral > steer || this.overtakeSide == 2 && this.targetLateral < steer) {
                                this.targetLateral = steer;
                            }
                        } else {
                            this.overtakeSide = 0;
                        }
                    }
                    this.updateBank(ms);
                    break;
                }
                case 3: {
                    if (this.state == 11) {
                        this.setBraking(true);
                        break;
                    }
                    if (!this.hasByteFlag(2) && !this.hasByteFlag(1)) {
                        if (this.hasByteFlag(4)) {
                            Unit leader = this.player;
                            this.clearFlag(0x1000000L);
                            this.targetLateral = leader.getLateral();
                            if (leader.hasFlag(2048L) && this.getPlayerLead() > 6553) {
                                int low = this.getMinLateral() >> 1;
                                int high = this.getMaxLateral() >> 1;
                                this.targetLateral = Math.min(Math.max(this.targetLateral, low), high);
                            }
                            this.steerRate = 222822;
                            this.setFlag(0x1000000L);
                            if (this.hasFlag(32768L)) {
                                int steer = this.computeSteer();
                                if (this.overtakeSide == 1 && this.targetLateral > steer || this.overtakeSide == 2 && this.targetLateral < steer) {
                                    if (this.pickTarget() == this.player && this.getPlayerLead() <= 0) {
                                        this.targetLateral = leader.getLateral();
                                    } else {
                                        this.targetLateral = steer;
                                        this.clearFlag(0x1000000L);
                                    }
                                }
                            }
                            this.targetLead = FixedMath.lerp(6553, 26214, Math.min(FixedMath.div(leader.getVelocity(), 491520), 65536));
                            int catchUpRate = 39321;
                            Unit target = this.player;
                            int gap = this.getPlayerLead();
                            int targetSpeed = target.getVelocity();
                            int closing = targetSpeed - this.velocity;
                            int lead = gap + this.targetLead;
                            // catchTime is gap/closing through FixedMath.div (a 16.16 divide), and
                            // it is only meaningful while closing is positive. Otherwise it is
                            // MAX_VALUE, so checks treat it as "never".
                            int catchTime = closing > 0 ? FixedMath.div(lead, closing) : Integer.MAX_VALUE;
                            int wantedLateral = this.targetLateral;
                            this.clearFlag(1024L);
                            int wantedSpeed;
                            if (target.hasFlag(1024L) && gap < 0) {
                                wantedSpeed = 0;
                                this.setFlag(1024L);
                            } else {
                                if (Math.abs(lead) < 117964) {
                                    wantedSpeed = targetSpeed;
                                } else if (lead > 0) {
                                    // randomRange(0,10) ≤ 9 holds for most rolls. The rest halve
                                    // the target speed, an occasional hesitation.
                                    if (this.handler.target.randomRange(0, 10) <= 9) {
                                        wantedSpeed = targetSpeed + FixedMath.div(lead, catchUpRate);
                                    } else {
                                        wantedSpeed = targetSpeed >> 1;
                                    }
                                } else {
                                    wantedSpeed = FixedMath.div(lead, catchUpRate) + targetSpeed;
                                    if (catchTime > 98304) {
                                        this.setFlag(1024L);
                                    }
                                }
                                if (this.state != 7) {
                                    // When just ahead (within 2.5) and closing faster than 0.625,
                                    // aim for the dead-zone edge on this unit's current side, or
                                    // hold the lane if the target is on the left.
                                    if (gap < 0 && -gap < 163840 && closing > 40960) {
                                        if (target.getLateral() > 0) {
                                            if (this.lateral > 0) {
                                                wantedLateral = CommandHandler.deadZone;
                                            } else {
                                                wantedLateral = -CommandHandler.deadZone;
                                            }
                                        } else {
                                            wantedLateral = this.lateral;
                                        }
                                    }
                                    if (target.isBoosting()) {
                                        wantedSpeed -= 40960;
                                    }
                                }
                            }
                            // The target speed is clamped to 0..top-gear limit.
                            this.targetVelocity = Math.max(Math.min(wantedSpeed, this.getGearMaxSpeed(this.gearCount - 1)), 0);
                            this.targetLateral = wantedLateral;
                        }
                    } else {
                        Unit leader = this.player;
                        if (!this.hasByteFlag(1)) {
                            this.clearFlag(0x1000000L);
                            this.steerRate = 26214;
                            this.targetLateral = leader.getLateral();
                            if (leader.hasFlag(2048L) && this.getPlayerLead() > 19660) {
                                int low = this.getMinLateral() >> 1;
                                int high = this.getMaxLateral() >> 1;
                                this.targetLateral = Math.min(Math.max(this.targetLateral, low), high);
                            }
                            float f = 0.0f;
                            if (this.primaryTarget != null && this.primaryTarget != this.player) {
                                f = this.getSpeed() * 0.01f;
                            }
                            this.steerRate = (int)(65536.0f * (f + 0.05f)) << 1;
                            this.setFlag(0x1000000L);
                            if (this.hasFlag(32768L)) {
                                int steer = this.computeSteer();
                                if (this.overtakeSide == 1 && this.targetLateral > steer || this.overtakeSide == 2 && this.targetLateral < steer) {
                                    if (this.pickTarget() == this.player && this.getPlayerLead() <= 0) {
                                        this.targetLateral = leader.getLateral();
                                    } else {
                                        this.targetLateral = steer;
                                        this.clearFlag(0x1000000L);
                                    }
                                }
                            }
                        }
                        this.targetLead = FixedMath.lerp(19660, 58982, Math.min(FixedMath.div(leader.getVelocity(), 819200), 65536));
                        Unit target = this.player;
                        int gap = this.getPlayerLead();
                        int targetSpeed = target.getVelocity();
                        int closing = targetSpeed - this.velocity;
                        int lead = gap + this.targetLead;
                        int wantedLateral = this.targetLateral;
                        this.clearFlag(1024L);
                        int wantedSpeed;
                        if (target.hasFlag(1024L) && gap < 0) {
                            if (Math.abs(lead) < 983040) {
                                wantedSpeed = this.cruiseSpeed;
                            } else {
                                wantedSpeed = (this.cruiseSpeed >> 1) + (this.cruiseSpeed >> 2);
                            }
                        } else if (Math.abs(lead) < 983040) {
                            if (lead > 0) {
                                // >> binds looser than +, so this is (targetSpeed + 450560) / 2,
                                // the mean of the leader's speed and 6.875.
                                wantedSpeed = targetSpeed + 450560 >> 1;
                            } else {
                                wantedSpeed = 450560;
                            }
                        } else if (lead > 0) {
                            wantedSpeed = targetSpeed + 450560 >> 1;
                        } else {
                            wantedSpeed = 450560;
                            if (gap < 0 && -gap < 98304 && closing > 81920) {
                                if (target.getLateral() > 0) {
                                    if (this.lateral > 0) {
                                        wantedLateral = CommandHandler.deadZone;
                                    } else {
                                        wantedLateral = -CommandHandler.deadZone;
                                    }
                                } else {
                                    wantedLateral = this.lateral;
                                }
                            }
                        }
                        if (this.hasFlag(137438953472L) || this.hasFlag(274877906944L)) {
                            if (this.isGrounded()) {
                                this.shiftDown();
                            }
                            if (this.handler.effectTime <= 0) {
                                this.clearFlag(137438953472L);
                                this.clearFlag(274877906944L);
                            }
                        }
                        // The formation bias table compares this rival's formation with the
                        // player's and nudges speed by up to ±1.4.
                        if (this.handler.target.randomRange(0, 10) < 10) {
                            if (this.getFormation() == 3) {
                                if (this.player.getFormation() == 0) {
                                    wantedSpeed -= 81920;
                                } else {
                                    wantedSpeed -= 30720;
                                }
                            } else if (this.getFormation() == 2) {
                                if (this.player.getFormation() == 1) {
                                    wantedSpeed += 81920;
                                } else {
                                    wantedSpeed += 20480;
                                }
                            } else if (this.getFormation() == 1) {
                                if (this.player.getFormation() == 0) {
                                    wantedSpeed += 81920;
                                } else if (this.player.getFormation() == 2) {
                                    wantedSpeed -= 81920;
                                } else {
                                    wantedSpeed += 20480;
                                }
                            } else if (this.getFormation() == 0) {
                                if (this.player.getFormation() == 2) {
                                    wantedSpeed += 92160;
                                } else {
                                    wantedSpeed += 20480;
                                }
                            }
                        }
                        GameModel current = GameModel.getInstance();
                        int limited;
                        if ((limited = Math.max(Math.min(wantedSpeed, this.getGearMaxSpeed(this.gearCount - 1)), 0)) > 0) {
                            // A positive target gets a bonus of getBoostPercent % of the player's
                            // top-gear speed. Zero or negative stays unscaled.
                            limited = (int)(limited + this.player.getTopSpeed() * (current.getBoostPercent() / 100.0f));
                        }
                        this.handler.target.randomRange(0, 2);
                        this.targetVelocity = limited;
                        this.targetLateral = wantedLateral;
                    }
                    this.updateBank(ms);
                    // Boosting for rivals is only considered once skill reaches 0.4 or the model
                    // reports ready.
                    if (this.skill < 26214 && !gameModel.isCareerMode()) {
                        break;
                    }
                    if (this.hasFlag(8192L)) {
                        // This boostTimer counts in ms, unlike the player's, which counts in
                        // 64×ms steps.
                        this.boostTimer -= ms;
                        if (this.boostTimer <= 0) {
                            this.clearFlag(8192L);
                            this.boostCooldown = 10000;
                        }
                        break;
                    }
                    if (this.boostCooldown <= 0) {
                        int playerLead;
                        // The retry applies when the rival is up to 4.0 ahead or anywhere behind.
                        // Each retry has a 10% chance to boost for 4000 ms, otherwise it waits
                        // 3000 ms.
                        if ((playerLead = -this.playerGap) < 0 && playerLead > -262144 || playerLead > 0) {
                            if (this.boostRetryTimer <= 0) {
                                if (GameModel.getInstance().randomRange(0, 99) < 10) {
                                    this.setFlag(8192L);
                                    this.boostTimer = 4000;
                                    break;
                                }
                                this.boostRetryTimer = 3000;
                                break;
                            }
                            this.boostRetryTimer -= ms;
                        }
                        break;
                    }
                    this.boostCooldown -= ms;
                    break;
                }
                case 4: {
                    // Units in the wreck maneuvers 8, 11 and 12 skip all chase AI until the
                    // maneuver ends.
                    if (this.maneuver != 11 && this.maneuver != 12 && this.maneuver != 8) {
                        Unit leader = this.player;
                        this.clearFlag(0x1000000L);
                        this.steerRate = 26214;
                        if (this.idleTimer > 0) {
                            this.idleTimer -= ms;
                        }
                        if (this.holdTimer > 0) {
                            this.holdTimer -= ms;
                        }
                        if (this.swerveTimer > 0) {
                            this.swerveTimer -= ms;
                        }
                        chase: {
                            switch (this.state) {
                                case 1: {
                                    this.velocity = 0;
                                    this.accel = 0;
                                    if (this.shouldBreakAway()) {
                                        this.setState((short)3);
                                    }
                                    break;
                                }
                                case 2: {
                                    // Parked in state 2: below 4.9375 the unit accelerates (512),
                                    // and above it, or while avoiding, it brakes (1024).
                                    if (this.velocity <= 323584 && !this.hasFlag(32768L)) {
                                        if (this.velocity < 323584 && this.lacksFlag(32768L)) {
                                            this.setFlag(512L);
                                            this.clearFlag(1024L);
                                        }
                                    } else {
                                        this.clearFlag(512L);
                                        this.setFlag(1024L);
                                    }
                                    if (this.shouldBreakAway()) {
                                        this.setState((short)3);
                                    }
                                    break;
                                }
                                case 3: 
                                case 4: {
                                    this.targetLead = FixedMath.lerp(52428, 172359, Math.min(FixedMath.div(leader.getVelocity(), 491520), 65536));
                                    this.steerLow(13107);
                                    if (this.hasFlag(32768L)) {
                                        int steer = this.computeSteer();
                                        if (this.overtakeSide == 1 && this.targetLateral > steer || this.overtakeSide == 2 && this.targetLateral < steer) {
                                            this.targetLateral = steer;
                                        }
                                    }
                                    if (this.getPlayerLead() < 0) {
                                        // While ahead of the player, this unit may go at most 3.125
                                        // faster than the leader.
                                        if (this.velocity > leader.getVelocity() + 204800) {
                                            this.velocity = leader.getVelocity() + 204800;
                                        }
                                        if (this.handler.isDrafting()) {
                                            this.setState((short)7);
                                        }
                                        if (this.decisionTimer < 0) {
                                            this.setState((short)4);
                                        }
                                        break;
                                    }
                                    // Being behind keeps refreshing the decision timer, so state 4
                                    // only follows a spell of at least 1600 ms ahead.
                                    this.decisionTimer = 1600;
                                    if (leader.hasFlag(2048L)) {
                                        int low = this.getMinLateral() >> 1;
                                        int high = this.getMaxLateral() >> 1;
                                        this.targetLateral = Math.min(Math.max(this.targetLateral, low), high);
                                    }
                                    break;
                                }
                                case 5: {
                                    this.targetLateral = leader.getLateral();
                                    if (leader.hasFlag(2048L) && this.getPlayerLead() > 0) {
                                        int low = this.getMinLateral() >> 1;
                                        int high = this.getMaxLateral() >> 1;
                                        this.targetLateral = Math.min(Math.max(this.targetLateral, low), high);
                                    }
                                    this.steerRate = 52428;
                                    this.setFlag(0x1000000L);
                                    if (this.hasFlag(32768L)) {
                                        int steer = this.computeSteer();
                                        if (this.overtakeSide == 1 && this.targetLateral > steer || this.overtakeSide == 2 && this.targetLateral < steer) {
                                            if (this.pickTarget() == this.player && this.getPlayerLead() <= 0) {
                                                this.targetLateral = leader.getLateral();
                                            } else {
                                                this.targetLateral = steer;
                                                this.clearFlag(0x1000000L);
                                            }
                                        }
                                    }
                                    if (this.decisionTimer < 0) {
                                        this.setState((short)4);
                                    }
                                    this.targetLead = FixedMath.lerp(0, 7864, Math.min(FixedMath.div(leader.getVelocity(), 491520), 65536));
                                    this.steerLow(32768);
                                    break;
                                }
                                case 6: {
                                    if (this.holdTimer <= 0 && Math.abs(this.getPlayerLead()) < 13107) {
                                        int chance;
                                        // Out of 0..1000: below 100 goes to state 4, 100..799 to
                                        // state 5, and the rest stay in 6.
                                        if ((chance = this.handler.target.randomRange(0, 1000)) < 100) {
                                            this.setState((short)4);
                                        } else if (chance < 800) {
                                            this.setState((short)5);
                                        }
                                    }
                                    this.targetLead = FixedMath.lerp(-6553, 3276, Math.min(FixedMath.div(leader.getVelocity(), 491520), 65536));
                                    this.steerLow(32768);
                                    break;
                                }
                                case 7: {
                                    if (this.playerGap > 0) {
                                        this.brakeBase = this.evadeBrake;
                                        this.brakeRamp = this.evadeBrakeRamp;
                                        this.setFlag(1024L);
                                    }
                                    if (this.hasFlag(32768L)) {
                                        int steer = this.computeSteer();
                                        if (this.overtakeSide == 1 && this.targetLateral > steer || this.overtakeSide == 2 && this.targetLateral < steer) {
                                            this.targetLateral = steer;
                                        }
                                    }
                                    this.actionTimer -= ms;
                                    if (this.actionTimer < 0) {
                                        this.setFlag(0x1000000L);
                                        this.targetLateral = leader.getLateral();
                                        this.steerRate = 26214;
                                    }
                                    if (this.decisionTimer < 0) {
                                        this.setState((short)3);
                                    }
                                    break;
                                }
                                case 8: {
                                    this.targetLateral = leader.getLateral();
                                    int offset = this.getLateralOffsetTo(this.player);
                                    this.targetLateral = this.lateral + offset;
                                    // The lead bias fades from about 2.63 to 0 over the first 1500
                                    // ms of state 8, since 1500 ms through FixedMath.div gives the
                                    // 16.16 fraction.
                                    this.targetLead = FixedMath.lerp(172359, 0, Math.min(FixedMath.div(this.stateTimer, 1500), 65536));
                                    this.steerLow(13107);
                                    if (this.hasFlag(32768L)) {
                                        int steer = this.computeSteer();
                                        if ((this.overtakeSide == 1 && this.targetLateral > steer || this.overtakeSide == 2 && this.targetLateral < steer) && this.pickTarget() != this.player) {
                                            this.targetLateral = steer;
                                        }
                                    }
                                    // Each time the timer has lapsed while the player sits in the
                                    // 2048 zone and this unit is ahead, state 8 gets another 2000
                                    // ms.
                                    if (this.actionTimer < 0 && leader.hasFlag(2048L) && this.getPlayerLead() < 0) {
                                        this.actionTimer = 2000;
                                        break;
                                    }
                                    this.actionTimer -= ms;
                                    if (this.actionTimer >= 0 && this.getPlayerLead() <= 0) {
                                        break;
                                    }
                                    this.setState((short)3);
                                    this.handler.onChaseEnded();
                                    break;
                                }
                                case 9: {
                                    this.targetVelocity = 0;
                                    // The unit moves to state 10 only after any maneuver ends and
                                    // it is more than 4 units behind the player. State 10 removes
                                    // it after 1200 ms.
                                    if (this.lacksFlag(262144L) && this.playerGap < -262144) {
                                        this.setState((short)10);
                                    }
                                    break;
                                }
                                case 10: {
                                    if (this.stateTimer >= 1200) {
                                        this.reset();
                                    }
                                    break;
                                }
                                default: {
                                    break chase;
                                }
                            }
                            if (this.state != 1 && this.state != 2) {
                                this.flashTimer -= ms;
                                if (this.flashTimer < 0) {
                                    this.flashTimer = 300;
                                }
                            }
                        }
                        this.updateBank(ms);
                    }
                    break;
                }
                case 7: 
                case 8: {
                    if (this.state == 9) {
                        this.setFlag(1024L);
                        break;
                    }
                    // Kind 7 cruises at 4.9375 and kind 8 at 0.3125. Both use 4.9375 while the
                    // player is below 11.25.
                    this.targetVelocity = this.kind == 7 ? 323584 : 20480;
                    if (this.player.getVelocity() < 737280) {
                        this.targetVelocity = 323584;
                    }
                    this.clearFlag(1024L);
                    // Segment flag 2 makes traffic brake. Kind 8 at crawl speed uses a near-zero
                    // brake.
                    if ((this.track.getSegmentFlags(this.getTrack()) & 2) != 0) {
                        if (this.kind == 7) {
                            this.brakeBase = 327680;
                            this.brakeRamp = 524288;
                        } else if (this.targetVelocity == 323584) {
                            this.brakeBase = 196608;
                            this.brakeRamp = 131072;
                        } else {
                            this.brakeBase = 0;
                            this.brakeRamp = 131;
                        }
                        this.setFlag(1024L);
                        break;
                    }
                    this.brakeBase = 327680;
                    this.brakeRamp = 524288;
                    this.actionTimer -= ms;
                    if (this.kind == 7 && this.hasFlag(32768L)) {
                        Unit target;
                        // Kind 7 tries to slip past a slower or stopped player. It aims for the
                        // inner or outer lane edge if there is more than its own reach of room,
                        // and brakes otherwise.
                        if ((target = this.pickTarget()).getKind() == 0 && (target.getVelocity() < this.velocity || target.getVelocity() == 0)) {
                            int center;
                            int left = (center = target.getLateral()) - (target.getFootprintWidth() >> 1);
                            int right = center + (target.getFootprintWidth() >> 1);
                            if (this.kind == 7 && target.getDirection() == 0) {
                                int inner = CommandHandler.deadZone - CommandHandler.spread;
                                int outer = CommandHandler.deadZone;
                                if (left - inner > this.getReach()) {
                                    this.targetLateral = inner;
                                    this.chaseTarget = target;
                                    this.steerRate = 98304;
                                } else if (outer - right > this.getReach()) {
                                    this.targetLateral = outer;
                                    this.chaseTarget = target;
                                    this.steerRate = 98304;
                                } else {
                                    this.setFlag(1024L);
                                }
                            }
                        } else if (target.getLateral() > 0) {
                            this.setFlag(1024L);
                        }
                        if (this.hasFlag(1024L)) {
                            // A target slower than a quarter of this unit's speed makes the brake
                            // ramp eight times stronger.
                            if (target.getVelocity() < this.velocity >> 2) {
                                this.brakeRamp = 4194304;
                            } else {
                                this.brakeRamp = 524288;
                            }
                        }
                    }
                    if (this.actionTimer <= 0 && this.chaseTarget == null) {
                        int lane = CommandHandler.deadZone;
                        // On each 3000 ms timer, traffic picks a random lane within spread: kind 7
                        // inward from +deadZone, kind 8 inward from -deadZone.
                        int offset = GameModel.getInstance().randomRange(0, CommandHandler.spread);
                        if (this.kind == 7) {
                            lane = CommandHandler.deadZone - offset;
                        } else if (this.kind == 8) {
                            lane = -CommandHandler.deadZone + offset;
                        }
                        this.targetLateral = lane;
                        this.actionTimer = 3000;
                    }
                    // The chase is dropped once this unit has passed its chase target or the
                    // target is faster.
                    if (this.chaseTarget != null && (this.getDistanceFromTarget(this.chaseTarget) < 0 || this.chaseTarget.getVelocity() > this.velocity)) {
                        this.chaseTarget = null;
                        this.steerRate = 13107;
                    }
                    break;
                }
                case 32: {
                    Unit leader = this.player;
                    this.clearFlag(0x1000000L);
                    this.steerRate = 26214;
                    if (CommandHandler.eventClass == 6 && this.state != 10 && this.state != 9) {
                        CommandHandler.countdown -= ms;
                        // In phase 6 the level resets once this unit is more than 25.0 ahead of the
                        // player and the countdown has lapsed.
                        if (-this.playerGap < -1638400 && CommandHandler.countdown < 0) {
                            CommandHandler.loseBossChase();
                        }
                        if (-this.playerGap < -4587520) {
                            this.handler.endBossChase(false);
                        }
                    }
                    // Phase 2 starts when the time left drops below half, and setPhase(2) enables
                    // escort spawning (flag 17179869184).
                    if (this.phase == 1 && this.getHealthLeft() < this.getMaxHealth() >> 1) {
                        this.setPhase(2);
                    }
                    switch (this.state) {
                        case 1: {
                            this.velocity = 0;
                            this.accel = 0;
                            if (Math.abs(this.getPlayerGap()) < 819200) {
                                this.setState((short)24);
                                this.setGear(0);
                            }
                            break;
                        }
                        case 5: {
                            this.targetLateral = leader.getLateral();
                            if (this.getPlayerLead() > 0) {
                                int low = this.getMinLateral() >> 1;
                                int high = this.getMaxLateral() >> 1;
                                this.targetLateral = Math.min(Math.max(this.targetLateral, low), high);
                            }
                            this.steerRate = 104856;
                            this.setFlag(0x1000000L);
                            if (this.hasFlag(32768L)) {
                                int steer = this.computeSteer();
                                if (this.overtakeSide == 1 && this.targetLateral > steer || this.overtakeSide == 2 && this.targetLateral < steer) {
                                    if (this.pickTarget() == this.player && this.getPlayerLead() <= 0) {
                                        this.targetLateral = leader.getLateral();
                                    } else {
                                        this.targetLateral = steer;
                                        this.clearFlag(0x1000000L);
                                    }
                                }
                            }
                            this.targetLead = FixedMath.lerp(0, 7864, Math.min(FixedMath.div(leader.getVelocity(), 983040), 65536));
                            this.steerHighTo(19660);
                            this.updateEscort();
                            if (this.decisionTimer < 0) {
                                if (this.phase == 2) {
                                    this.setState((short)24);
                                    break;
                                }
                                GameModel current = GameModel.getInstance();
                                // The chance to pick state 18 grows with skill, from 0.2 to 0.9 of
                                // 65536.
                                int chance = FixedMath.lerp(13107, 58982, current.getSkill());
                                if (current.randomRange(0, 65536) < chance) {
                                    this.setState((short)18);
                                    break;
                                }
                                this.setState((short)24);
                            }
                            break;
                        }
                        case 9: {
                            this.targetVelocity = 0;
                            this.setState((short)10);
                            break;
                        }
                        case 10: {
                            if (this.stateTimer >= 1200) {
                                this.reset();
                                if (CommandHandler.eventClass == 6) {
                                    this.handler.endBossChase(true);
                                }
                            }
                            break;
                        }
                        case 18: {
                            this.targetLead = FixedMath.lerp(-3276, 3276, Math.min(FixedMath.div(leader.getVelocity(), 983040), 65536));
                            this.steerHighTo(19660);
                            if (this.hasFlag(32768L)) {
                                int steer = this.computeSteer();
                                if (this.overtakeSide == 1 && this.targetLateral > steer || this.overtakeSide == 2 && this.targetLateral < steer) {
                                    this.targetLateral = steer;
                                }
                            }
                            if (this.phase != 0) {
                                if (this.getPlayerLead() < 0 && this.velocity > leader.getVelocity() + 81920) {
                                    this.velocity = leader.getVelocity() + 81920;
                                }
                                if (this.decisionTimer < 0) {
                                    GameModel current = GameModel.getInstance();
                                    int chance = FixedMath.lerp(13107, 58982, current.getSkill());
                                    if (current.randomRange(0, 65536) < chance) {
                                        this.setState((short)5);
                                    }
                                    this.decisionTimer = 2000;
                                }
                            }
                            this.updateEscort();
                            break;
                        }
                        case 24: {
                            int ratio = Math.min(FixedMath.div(leader.getVelocity(), 983040), 65536);
                            if (this.phase == 0) {
                                this.targetLead = FixedMath.lerp(249036, 399769, ratio);
                            } else {
                                this.targetLead = FixedMath.lerp(6553, 72089, ratio);
                            }
                            this.steerHighTo(19660);
                            if (this.hasFlag(32768L)) {
                                int steer = this.computeSteer();
                                if (this.overtakeSide == 1 && this.targetLateral > steer || this.overtakeSide == 2 && this.targetLateral < steer) {
                                    this.targetLateral = steer;
                                }
                            }
                            if (this.phase == 0) {
                                if (this.getPlayerLead() < 0 && this.velocity > leader.getVelocity() + 81920) {
                                    this.velocity = leader.getVelocity() + 81920;
                                }
                            } else if (this.decisionTimer < 0) {
                                this.setState((short)18);
                            }
                            this.updateEscort();
                            break;
                        }
                        default: {
                            System.out.println("Unknown state");
                            break;
                        }
                    }
                    this.updateBank(ms);
                    break;
                }
                case 33: 
                case 34: {
                    Unit leader = this.player;
                    this.stateTime += ms;
                    switch (this.state) {
                        case 19: {
                            this.enterState((short)20);
                            break;
                        }
                        case 20: {
                            int diff;
                            // State 20 closes the lateral gap by 1969 per tick and the track gap
                            // by velocity offsets. Escorts of a kind-32 owner also snap 1/8 of the
                            // way toward the leader's position.
                            if (Math.abs(diff = leader.getLateral() - this.getLateral()) > 1969) {
                                if (leader.getLateral() > this.getLateral()) {
                                    this.setLateral(this.getLateral() + 1969);
                                } else {
                                    this.setLateral(this.getLateral() - 1969);
                                }
                            }
                            if (leader.getPosition() - this.getPosition() > 6563) {
                                if (this.owner.kind == 32) {
                                    this.velocity = leader.getVelocity();
                                    // Writing (7·own + leader) >> 3 moves one eighth of the way
                                    // toward the leader. The sum can overflow for positions above
                                    // about 2^28.
                                    this.setTrackPosition(this.getPosition() * 7 + leader.getPosition() >> 3);
                                    break;
                                }
                                this.velocity = leader.getVelocity() + 122880;
                                break;
                            }
                            if (this.getPosition() - leader.getPosition() > 6563) {
                                if (this.owner.kind == 32) {
                                    this.velocity = leader.getVelocity();
                                    this.setTrackPosition(this.getPosition() * 7 + leader.getPosition() >> 3);
                                    break;
                                }
                                this.velocity = leader.getVelocity() - 122880;
                                break;
                            }
                            if (Math.abs(diff) < 1969) {
                                this.velocity = leader.getVelocity();
                                this.enterState((short)21);
                            }
                            break;
                        }
                        case 21: {
                            if (Math.abs(leader.getLateral() - this.getLateral()) > 328) {
                                if (leader.getLateral() > this.getLateral()) {
                                    this.setLateral(this.getLateral() + 328);
                                } else {
                                    this.setLateral(this.getLateral() - 328);
                                }
                            }
                            if (leader.getPosition() - this.getPosition() > 6563) {
                                this.velocity = leader.getVelocity() + 20480;
                            } else if (this.getPosition() - leader.getPosition() > 6563) {
                                this.velocity = leader.getVelocity() - 20480;
                            }
                            if (this.stateTime >= 2200) {
                                this.enterState((short)22);
                            }
                            break;
                        }
                        case 22: {
                            if (this.stateTime >= 2000) {
                                this.enterState((short)23);
                            }
                            // One random shot every 200 ms of state 22. It hits when the player is
                            // within ±26254 along the track and ±13127 across from the jittered
                            // aim point, costing 15 health.
                            if (this.shotCount * 200 < this.stateTime) {
                                int aimPosition = this.getPosition() + GameModel.getInstance().randomRange(-13127, 13127);
                                int aimLateral = this.getLateral() + GameModel.getInstance().randomRange(-13127, 13127);
                                // Both branches run the same test.
                                if (this.owner.hasFlag(8589934592L)) {
                                    if (Math.abs(this.player.getPosition() - aimPosition) < 26254 && Math.abs(this.player.getLateral() - aimLateral) < 13127) {
                                        this.player.addDamage(15);
                                        this.pulseTimer = 300;
                                        this.pulseCount = 0;
                                    }
                                } else if (Math.abs(this.player.getPosition() - aimPosition) < 26254 && Math.abs(this.player.getLateral() - aimLateral) < 13127) {
                                    this.player.addDamage(15);
                                    this.pulseTimer = 300;
                                    this.pulseCount = 0;
                                }
                                this.shotCount++;
                            }
                            break;
                        }
                        case 23: {
                            if (this.stateTime >= 500) {
                                this.enterState((short)20);
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    if (this.markerEffect != null && this.markerEffect.isPlaying()) {
                        this.markerEffect.update(ms);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            // A reset during the AI above leaves kind -1, and then physics is skipped.
            if (!this.isActive()) {
                return;
            }
            if (this.hasFlag(128L) && this.canSteerLaterally() && this.decisionTimer >= 0) {
                this.decisionTimer -= ms;
            }
            if (this.recoverTimer > 0) {
                this.recoverTimer -= ms;
            }
            // Physics runs only for units on the track (1) or flagged 8589934592.
            if (this.hasFlag(1L) || this.hasFlag(8589934592L)) {
                int step = ms << 6;
                if (this.isGrounded()) {
                    int gain = this.accel;
                    int cap = this.shiftUpSpeed;
                    if (this.isFlag131072()) {
                        this.setFlag(1024L);
                        // The drag factor is zero here, so an out-of-range player only gets the
                        // brake flag and a clamp to zero.
                        this.velocity -= FixedMath.mul(0, step);
                        if (this.velocity < 0) {
                            this.velocity = 0;
                        }
                    }
                    if (this.getSegmentIndex() != 0 && !this.handler.isHeld(1) && !this.handler.isHeld(2)) {
                        // 65208 is about 0.995. Coasting through a curve without the held inputs 1
                        // or 2 bleeds 0.5% of speed each tick.
                        this.velocity = FixedMath.mul(this.velocity, 65208);
                    }
                    if (this.hasFlag(8192L)) {
                        // Boost (or the handler being blocked) triples acceleration and lifts the
                        // gear cap by about 12% (or 20%).
                        gain = FixedMath.mul(this.accel, 196608);
                        cap = FixedMath.mul(cap, 73400);
                    } else if (this.handler.isDrafting()) {
                        gain = FixedMath.mul(this.accel, 196608);
                        cap = FixedMath.mul(cap, 78643);
                    }
                    if (this.hasFlag(1024L)) {
                        // brake is -1 while not braking. Braking starts at brakeBase and grows by
                        // brakeRamp, so a longer hold brakes harder.
                        if (this.brake == -1) {
                            this.brake = this.brakeBase;
                        }
                        this.brake += FixedMath.mul(this.brakeRamp, step);
                        this.velocity -= FixedMath.mul(this.brake, step);
                        if (this.velocity < 0) {
                            this.velocity = 0;
                        }
                    } else if (this.hasFlag(512L) && !this.hasFlag(131072L) && this.velocity < cap) {
                        this.velocity += FixedMath.mul(gain, step);
                        if (this.velocity > cap) {
                            this.velocity = cap;
                        }
                    }
                    if (this.handler.holdGrip) {
                        if (this.gripBrake == -1) {
                            this.gripBrake = this.brakeBase;
                        }
                        // The grip brake ramps with |pitchInput| - |steerInput| over 16, times
                        // gripRate.
                        int rate = FixedMath.mul(Math.abs(this.handler.pitchInput) - Math.abs(this.handler.steerInput) >> 4, this.gripRate);
                        this.gripBrake += FixedMath.mul(rate, step);
                        this.velocity -= FixedMath.mul(this.gripBrake, step);
                        if (this.velocity < 0) {
                            this.velocity = 0;
                        }
                    } else {
                        this.gripBrake = -1;
                    }
                    if (!this.hasFlag(1024L)) {
                        this.brake = -1;
                    }
                    // The 2048 zone (off the centre strip) drags the player down toward 3.125, and
                    // never below it.
                    if (this.hasFlag(2048L) && this.getVelocity() > 204800) {
                        this.velocity -= FixedMath.mul(124518, step);
                        if (this.velocity < 204800) {
                            this.velocity = 204800;
                        }
                    }
                    if (this.hasFlag(262144L)) {
                        this.velocity -= FixedMath.mul(this.maneuverDrag, step);
                        if (this.velocity < 0) {
                            this.velocity = 0;
                        }
                    }
                    // Above the gear cap, speed falls by 1.0 per second instead of snapping to it.
                    if (this.velocity > cap) {
                        this.velocity -= FixedMath.mul(65536, step);
                    }
                } else {
                    if (this.targetVelocity < 0) {
                        this.targetVelocity = 0;
                    }
                    int gain = this.accel;
                    int wanted = this.targetVelocity;
                    if (this.hasFlag(8192L)) {
                        wanted = FixedMath.mul(this.targetVelocity, 72089);
                        gain = FixedMath.mul(this.accel, 131072);
                    }
                    if (this.hasFlag(1024L)) {
                        if (this.brake == -1) {
                            this.brake = this.brakeBase;
                        }
                        this.brake += FixedMath.mul(this.brakeRamp, step);
                        if (this.velocity > 0) {
                            this.velocity -= FixedMath.mul(this.brake, step);
                            if (this.velocity < 0) {
                                this.velocity = 0;
                            }
                        } else {
                            this.velocity += FixedMath.mul(this.brake, step);
                            if (this.velocity > 0) {
                                this.velocity = 0;
                            }
                        }
                    } else if (this.velocity > wanted) {
                        this.velocity -= FixedMath.mul(this.accel, step);
                        if (this.velocity < wanted) {
                            this.velocity = wanted;
                        }
                    } else {
                        this.velocity += FixedMath.mul(gain, step);
                        if (this.velocity > wanted) {
                            this.velocity = wanted;
                        }
                    }
                    if (!this.hasFlag(1024L)) {
                        this.brake = -1;
                    }
                    // Off the centre strip, non-player units are dragged toward 3.75: 3.0 per
                    // second on the far side (4096) or 1.9 nearer in.
                    if (this.hasFlag(6144L) && this.velocity > 245760) {
                        int drag = this.hasFlag(4096L) ? 196608 : 124518;
                        this.velocity -= FixedMath.mul(drag, step);
                        if (this.velocity < 245760) {
                            this.velocity = 245760;
                        }
                    }
                    if (this.hasFlag(262144L)) {
                        if (this.velocity > 0) {
                            this.velocity -= FixedMath.mul(this.maneuverDrag, step);
                            if (this.velocity < 0) {
                                this.velocity = 0;
                            }
                        } else {
                            this.velocity += FixedMath.mul(this.maneuverDrag, step);
                            if (this.velocity > 0) {
                                this.velocity = 0;
                            }
                        }
                    }
                }
                if (this.state != 9 && !this.hasFlag(2L)) {
                    // At the top of a gear, speed is held at shiftUpSpeed for a shift delay (0.05
                    // with boost, 0.25 otherwise) before the next gear.
                    if (this.velocity >= this.shiftUpSpeed && this.gear < this.gearCount - 1) {
                        int delay = this.isBoosting() ? 3276 : 16384;
                        if (this.shiftTimer >= delay) {
                            if (this.gear < this.gearCount - 1) {
                                this.setGear(this.gear + 1);
                            }
                            this.shiftTimer = 0;
                        } else {
                            this.velocity = this.shiftUpSpeed;
                            this.shiftTimer += step;
                        }
                    } else if (this.velocity < this.shiftDownSpeed && this.gear > 0) {
                        this.shiftDown();
                    }
                }
                if (!this.isGrounded()) {
                    // Clamping to temporary bounds restores the default bounds, so custom bounds
                    // last for one hit only.
                    if (this.lateral < this.minLateral) {
                        this.lateral = this.minLateral;
                        this.resetBounds();
                    } else if (this.lateral > this.maxLateral) {
                        this.lateral = this.maxLateral;
                        this.resetBounds();
                    }
                }
                if (this.hasFlag(128L) && this.canSteerLaterally() && this.lateralImpulse == 0) {
                    this.steerHigh(ms);
                }
                // lateralImpulse decays toward zero at 8.0 per second, and the sign is kept.
                this.lateral += FixedMath.mul(this.lateralImpulse, step);
                if (this.lateralImpulse != 0) {
                    if (this.lateralImpulse > 0) {
                        this.lateralImpulse -= FixedMath.mul(524288, step);
                        if (this.lateralImpulse < 0) {
                            this.lateralImpulse = 0;
                        }
                    } else {
                        this.lateralImpulse += FixedMath.mul(524288, step);
                        if (this.lateralImpulse > 0) {
                            this.lateralImpulse = 0;
                        }
                    }
                }
                if (this.lacksFlag(131072L)) {
                    int limit = this.isGrounded() ? CommandHandler.limitFar : CommandHandler.lateralLimit;
                    if (this.lateral < -limit) {
                        this.lateral = -limit;
                    } else if (this.lateral > limit) {
                        this.lateral = limit;
                    }
                }
            }
            if (this.isGrounded()) {
                // travelled = (velocity × 16 / 3600) × (ms/1000 in 16.16). These are accumulated
                // distance totals for the player and its left-side share.
                int travelled = FixedMath.mul((this.velocity << 4) / 3600, (ms << 16) / 1000);
                this.distance += travelled;
                if (this.lateral < 0) {
                    this.leftDistance += travelled;
                }
            }
            this.updateMovement(ms);
            if (CommandHandler.allowElapsed) {
                this.checkWrecked();
            }
            if (this.pulseTimer > 0) {
                this.pulseTimer -= ms;
                if (this.pulseTimer <= 0) {
                    this.pulseCount++;
                    if (this.pulseCount < 4) {
                        this.pulseTimer += 300;
                    }
                }
            }
            if (!this.isGrounded() && this.hasFlag(8388608L) && this.recoil != 0) {
                this.decayRecoil(ms);
            }
            if (!this.handler.isDraftCharging() && !this.player.hasFlag(262144L) && this.isFalling()) {
                int gap = this.playerGap;
                int sideGap = Math.abs(this.getLateralOffsetToPlayer());
                // Release happens when a falling unit is 0..6.0 ahead of the player and within 0.2
                // laterally.
                if (gap > 0 && gap < 393216 && sideGap < 13107) {
                    this.handler.startDraft(this);
                }
            }
            if (this.hasFlag(2L)) {
                int gap = this.playerGap;
                // Despawn range: traffic flagged 2 goes once more than 14.0 ahead or beyond 1.0
                // behind (4.0 for other kinds). Kinds 9 and 10 only despawn behind.
                int behindLimit = this.kind == 7 ? -65536 : -262144;
                if (this.kind != 9 && this.kind != 10) {
                    if (gap > 917504 || gap < behindLimit) {
                        this.reset();
                        return;
                    }
                } else if (gap < behindLimit) {
                    this.reset();
                    return;
                }
            }
            // Targets are cleared every tick, so callers must set them again before the next
            // update for computeSteer to see them.
            this.clearFlag(32768L);
            this.primaryTarget = null;
            this.secondTarget = null;
            this.trackPos = this.getPosition();
            return;
        }
        catch (RuntimeException runtimeException) {
            return;
        }
    }

    private void queueEvadeIfNeeded() {
        if (this.state != 9 && this.state != 10) {
            this.setState((short)9);
        }
    }

    private final void checkWrecked() {
        // The state test is true for every state except 9. Being wrecked rolls 11 below 20, 12 for
        // 21..39, and 8 otherwise, so exactly 20 falls to 8.
        if (this.maxHealth != 0 && this.damage >= this.maxHealth && (this.state != 9 || this.state == 10)) {
            int roll;
            if ((roll = this.handler.target.randomPercent()) < 20) {
                this.startManeuver(11, 1);
            } else if (roll > 20 && roll < 40) {
                this.startManeuver(12, 1);
            } else {
                this.startManeuver(8, 1);
            }
            if (this.state != 9 && this.state != 10) {
                this.setState((short)9);
            }
        }
    }

    private final void updateEscort() {
        Unit leader;
        if (this.hasFlag(17179869184L) && (leader = this.player) != null) {
            // Escorts spawn and restart only within escortRange of the player. Outside it, the
            // escort is sent to state 0.
            if (Math.abs(leader.getPosition() - this.getPosition()) < this.escortRange) {
                if (this.escort == null) {
                    this.escort = this.handler.spawn(this, 34);
                    this.escort.enterState((short)19);
                }
                if (this.escort.state == 0) {
                    this.escort.enterState((short)19);
                    return;
                }
            } else if (this.escort != null) {
                this.escort.enterState((short)0);
            }
        }
    }

    public final void setOwner(Unit owner) {
        this.owner = owner;
    }

    /**
     * Escort state machine. Entering a state restarts stateTime and plays that state's marker
     * effect. markerEffect must already exist, which state 19 ensures.
     */
    private final void enterState(short newState) {
        Unit leader = this.player;
        switch (newState) {
            case 0: {
                this.clearFlag(64L);
                break;
            }
            case 19: {
                if (this.markerEffect == null) {
                    this.markerEffect = new Effect();
                }
                this.markerEffect.start(523, 4);
                this.setFlag(64L);
                this.setTrackPosition(this.owner.getPosition());
                this.lateral = this.owner.lateral;
                break;
            }
            case 20: {
                this.markerEffect.start(523, 4);
                this.velocity = leader.velocity;
                break;
            }
            case 21: {
                this.markerEffect.start(524, 4);
                this.velocity = leader.velocity;
                break;
            }
            case 22: {
                this.shotCount = 0;
                this.markerEffect.start(522, 0);
                break;
            }
            case 23: {
                this.markerEffect.start(523, 4);
                break;
            }
            default: {
                break;
            }
        }
        this.state = newState;
        this.stateTime = 0;
    }

    public final void drawWarning(Graphics g, int x, int y) {
        this.markerEffect.draw(g, x, y);
    }

    private final boolean canSteerLaterally() {
        // Lateral steering is locked out during a maneuver or recovery (786432) and on stage 30.
        if (this.lacksFlag(786432L) && this.handler.controller.state != 30) {
            return true;
        }
        return false;
    }

    public final void triggerEvade() {
        this.setState((short)8);
    }

    /**
     * Breakaway tests use the gap behind the player, measured as -playerGap, within about
     * 1.4167.
     */
    private final boolean shouldBreakAway() {
        int hardMode = CommandHandler.getMode() == 3 ? 1 : 0;
        int playerLead = -this.playerGap;
        if (this.hasFlag(33554432L)) {
            // With flag 33554432, breaking away needs the player above 4.9375 (always in mode 3)
            // and this unit 0..1.4167 behind. Otherwise any gap within that range qualifies.
            if (this.player.velocity <= 323584 && hardMode == 0 || playerLead <= 0 || playerLead >= 92842) {
                return false;
            }
            return true;
        }
        if (Math.abs(playerLead) <= 92842) {
            return true;
        }
        return false;
    }

    private final void steerLow(int maxCatchTime) {
        Unit leader = this.player;
        int gap = -this.playerGap;
        int leaderSpeed = leader.velocity;
        int closing = leaderSpeed - this.velocity;
        int lead = gap + this.targetLead;
        int catchTime = closing > 0 ? FixedMath.div(lead, closing) : Integer.MAX_VALUE;
        this.clearFlag(1024L);
        int wanted;
        // Braking is forced while ahead of a braking or boosting leader.
        if (leader.hasFlag(1024L) && gap < 0 || leader.hasFlag(8192L) && gap < 0) {
            wanted = 0;
            this.setFlag(1024L);
        } else {
            if (Math.abs(lead) < 3276) {
                wanted = leaderSpeed;
            } else if (lead > 0) {
                // While the catch time exceeds maxCatchTime, the extra speed is limited to the lead over
                // maxCatchTime. Closer in, it uses lead over catchTime, so it eases off on approach.
                if (catchTime > maxCatchTime) {
                    wanted = leaderSpeed + FixedMath.div(lead, maxCatchTime);
                } else {
                    wanted = leaderSpeed + FixedMath.div(lead, catchTime);
                }
            } else {
                wanted = FixedMath.div(lead, maxCatchTime) + leaderSpeed;
                if (catchTime > 98304) {
                    this.setFlag(1024L);
                }
            }
            if (this.state != 5) {
                // >>16 takes the integer part. A player whose integer part is in -49..-1 gets an
                // offset of +0.245, anything else -0.245.
                if (this.player.lateral >> 16 > -50 && this.player.lateral >> 16 < 0) {
                    this.swerveTimer = 300;
                    this.targetLateral = this.player.lateral + 16056;
                } else {
                    this.swerveTimer = 300;
                    this.targetLateral = this.player.lateral - 16056;
                }
            }
        }
        this.targetVelocity = Math.max(Math.min(wanted, this.getGearMaxSpeed(this.gearCount - 1)), 0);
    }

    private final void steerHighTo(int n) {
        Unit leader = this.player;
        int gap = -this.playerGap;
        int leaderSpeed = leader.velocity;
        int closing = leaderSpeed - this.velocity;
        int lead = gap + this.targetLead;
        int catchTime = closing > 0 ? FixedMath.div(lead, closing) : Integer.MAX_VALUE;
        int wantedLateral = this.targetLateral;
        this.clearFlag(1024L);
        int wanted;
        if (Math.abs(lead) < 3276) {
            wanted = leaderSpeed;
        } else if (lead > 0) {
            if (catchTime > 19660) {
                wanted = leaderSpeed + FixedMath.div(lead, 19660);
            } else {
                wanted = leaderSpeed + FixedMath.div(lead, catchTime);
            }
        } else {
            wanted = FixedMath.div(lead, 19660) + leaderSpeed;
        }
        // The target speed never goes below 5.625.
        if (wanted < 368640) {
            wanted = 368640;
        }
        if (this.state != 7 && this.state != 5) {
            if (gap < 0 && -gap < 557056 && closing > 81920) {
                if (leader.lateral > 0) {
                    if (this.lateral > leader.lateral) {
                        wantedLateral = CommandHandler.deadZone;
                    } else {
                        wantedLateral = -(CommandHandler.deadZone >> 1);
                    }
                } else {
                    wantedLateral = this.lateral;
                }
            } else if (this.decisionTimer < 0) {
                // When the decision timer lapses, a random lateral within ±deadZone is chosen.
                wantedLateral = GameModel.getInstance().randomRange(0, CommandHandler.deadZone << 1) - CommandHandler.deadZone;
            }
        }
        this.targetVelocity = wanted;
        this.targetLateral = wantedLateral;
    }

    private int getDistanceTo(Unit u) {
        int x1 = this.worldPos[0];
        int x2 = u.worldPos[0];
        int z1 = this.worldPos[2];
        int z2 = u.worldPos[2];
        int dx = Math.abs(x1 - x2);
        int dz = Math.abs(z1 - z2);
        return FixedMath.sqrt(FixedMath.mul(dx, dx) + FixedMath.mul(dz, dz));
    }

    private final Unit pickTarget() {
        if (this.primaryTarget != null && this.secondTarget != null) {
            if (this.getDistanceTo(this.primaryTarget) <= this.getDistanceTo(this.secondTarget)) {
                return this.primaryTarget;
            }
        } else if (this.primaryTarget != null) {
            return this.primaryTarget;
        }
        return this.secondTarget;
    }

    /**
     * Chooses the overtaking side against the nearer target and returns the lateral to aim for.
     * The side is remembered in overtakeSide until the target changes.
     */
    private final int computeSteer() {
        Unit u;
        Unit u2 = (u = this.pickTarget()) == this.primaryTarget ? this.secondTarget : this.primaryTarget;
        if (u != this.lastTarget) {
            this.overtakeSide = 0;
        }
        this.lastTarget = u;
        int gap = this.getDistanceFromTarget(u);
        int offset;
        int absOffset = Math.abs(offset = this.getLateralOffsetTo(u));
        int otherOffset = u2 != null ? this.getLateralOffsetTo(u2) : 0;
        int closing = u.velocity - this.velocity;
        int clearance = this.bodyWidth + u.getReach() >> 1;
        int side = this.overtakeSide;
        int forced = 0;
        // A same-direction target more than 3.0 ahead that is not being caught keeps any side
        // already chosen.
        int blocked = u.direction == 0 && closing >= 0 && gap > 196608 ? 1 : 0;
        if (side == 0 && blocked == 0) {
            // Within 0.3 laterally the side is a coin flip. Otherwise the unit passes on the side
            // away from the target's offset.
            if (absOffset < 19660) {
                if (GameModel.getInstance().randomPercent() >= 50) {
                    side = 2;
                } else {
                    side = 1;
                }
            } else if (offset < 0) {
                side = 2;
            } else {
                side = 1;
            }
            // If the second target sits on the chosen side, the other side is used and marked
            // forced, which makes the unit brake to match if that side is blocked too.
            if (u2 != null && (otherOffset < 0 && side == 1 || otherOffset > 0 && side == 2)) {
                side = flipSide(side);
                forced = 1;
            }
        }
        int aim;
        // An aim beyond ±0.8 counts as out of the lane.
        if ((aim = this.targetAtOffsetMode(u, side)) < -52428 || aim > 52428) {
            if (forced != 0) {
                this.targetVelocity = u.velocity;
                this.setFlag(1024L);
            } else if (gap > 131072) {
                int flipped = flipSide(side);
                int retry;
                if ((retry = this.targetAtOffsetMode(u, flipped)) > -52428 && retry < 52428) {
                    side = flipped;
                }
            } else {
                this.targetVelocity = FixedMath.mul(u.velocity, 45875);
            }
        }
        int ownSpeed;
        int relative;
        // Above 3.125, overlapping laterally, and reaching the target within 0.5 at the relative
        // speed means brake. Opposite-direction targets add their speed.
        if ((ownSpeed = this.velocity) > 204800 && Math.abs(offset) < clearance && (relative = ownSpeed - (isOppositeDirection(this, u) ? -u.velocity : u.velocity)) > 0 && FixedMath.div(gap, relative) < 32768) {
            this.setFlag(1024L);
        }
        int result = this.targetAtOffsetMode(u, side);
        this.overtakeSide = side;
        return result;
    }

    private static int flipSide(int side) {
        if (side == 2) {
            return 1;
        }
        return 2;
    }

    /**
     * Side 1 aims left of the unit's reach minus 0.4, side 2 right of it plus 0.4, and any other
     * side keeps the current lateral.
     */
    private final int targetAtOffsetMode(Unit target, int side) {
        int center = target.lateral;
        int reach = target.getReach();
        int result;
        switch (side) {
            case 1: {
                result = center - reach - 26214;
                break;
            }
            case 2: {
                result = center + reach + 26214;
                break;
            }
            default: {
                result = this.lateral;
                break;
            }
        }
        return result;
    }

    public final void setPrimaryTarget(Unit target) {
        this.setFlag(32768L);
        this.primaryTarget = target;
    }

    public final void setSecondTarget(Unit target) {
        this.setFlag(32768L);
        this.secondTarget = target;
    }

    public final Unit getPrimaryTarget() {
        return this.primaryTarget;
    }

    public final Unit getSecondTarget() {
        return this.secondTarget;
    }

    private void steerHigh(int ms) {
        int step = ms << 6;
        int diff = Math.abs(this.targetLateral - this.lateral);
        // No lateral steering below 0.25 speed.
        if (this.velocity < 16384) {
            return;
        }
        // Reversing direction first zeroes lateralSpeed for one tick. The speed scales with
        // distance (×2.857, so full rate once 0.35 away), and the move stops exactly on the
        // target.
        if (this.lateral < this.targetLateral) {
            if (this.lateralSpeed < 0) {
                this.lateralSpeed = 0;
            } else {
                int ratio;
                int clamped = (ratio = FixedMath.mul(diff, 187250)) > 65536 ? 65536 : ratio;
                this.lateralSpeed = FixedMath.mul(this.steerRate, clamped);
                if (this.hasFlag(131072L)) {
                    this.lateralSpeed -= FixedMath.mul(1966, step);
                }
            }
            if (this.lacksFlag(65536L)) {
                this.lateral += FixedMath.mul(this.lateralSpeed, step);
                if (this.lateral > this.targetLateral) {
                    this.lateral = this.targetLateral;
                }
            }
        } else if (this.lateral > this.targetLateral) {
            if (this.lateralSpeed > 0) {
                this.lateralSpeed = 0;
            } else {
                int ratio;
                int clamped = (ratio = FixedMath.mul(diff, 187250)) > 65536 ? 65536 : ratio;
                this.lateralSpeed = -FixedMath.mul(this.steerRate, clamped);
                if (this.hasFlag(131072L)) {
                    this.lateralSpeed += FixedMath.mul(1966, step);
                }
            }
            if (this.lacksFlag(65536L)) {
                this.lateral += FixedMath.mul(this.lateralSpeed, step);
                if (this.lateral < this.targetLateral) {
                    this.lateral = this.targetLateral;
                }
            }
        }
        // Zone flags: the centre dead zone clears 2048/4096, within limitFar sets 2048, and beyond
        // it sets 4096. 2048 is never cleared when moving further out.
        if (this.lateral >= -CommandHandler.deadZone && this.lateral <= CommandHandler.deadZone) {
            this.clearFlag(6144L);
            return;
        }
        if (this.lateral >= -CommandHandler.limitFar && this.lateral <= CommandHandler.limitFar) {
            this.setFlag(2048L);
            return;
        }
        this.setFlag(4096L);
    }

    public final int getGearMaxSpeed(int gear) {
        if (this.hasFlag(4L)) {
            // Flag 4 doubles every gear limit. setGear also doubles for kind 32.
            return this.gearMaxSpeed[gear] << 1;
        }
        return this.gearMaxSpeed[gear];
    }

    public final int getTopSpeed() {
        return this.gearMaxSpeed[this.gearCount - 1];
    }

    public final void setGearCount(byte count) {
        this.gearCount = count;
    }

    public final void setBrakeRamp(int ramp) {
        this.brakeRamp = ramp;
    }

    public final void setGripRate(int rate) {
        this.gripRate = rate;
    }

    public final void setGearAccel(int[] accels) {
        this.gearAccel = accels;
        this.accel = accels[this.gear];
    }

    public final void setGearMinSpeed(int[] minSpeeds) {
        this.gearMinSpeed = minSpeeds;
        this.shiftDownSpeed = minSpeeds[this.gear];
    }

    public final void setGearMaxSpeed(int[] maxSpeeds) {
        this.gearMaxSpeed = maxSpeeds;
        this.shiftUpSpeed = maxSpeeds[this.gear];
        this.topSpeedInv = FixedMath.div(65536, this.getTopSpeed());
    }

    private void shiftDown() {
        if (this.gear > 0) {
            this.setGear(this.gear - 1);
        }
    }

    /**
     * Chooses the lowest gear whose top speed reaches n, or the top gear.
     */
    public final void selectGearFor(int speed) {
        int gear;
        for (gear = 0; gear < this.gearCount - 1 && this.gearMaxSpeed[gear] < speed; ++gear) {
        }
        this.setGear(gear);
    }

    private void setGear(int gear) {
        if (!this.hasFlag(4L) && this.kind != 32) {
            this.shiftDownSpeed = this.gearMinSpeed[gear];
            this.shiftUpSpeed = this.gearMaxSpeed[gear];
            this.accel = this.gearAccel[gear];
        } else {
            this.shiftDownSpeed = this.gearMinSpeed[gear] << 1;
            this.shiftUpSpeed = this.gearMaxSpeed[gear] << 1;
            this.accel = this.gearAccel[gear] << 1;
        }
        this.gear = gear;
    }

    public final int getShiftUpSpeed() {
        return this.shiftUpSpeed;
    }

    /**
     * State transitions can chain through continue (3→4, 4→6, 12→13/14/15). Leaving state 7
     * restores the default brakes. States that break the switch instead of transition get
     * decisionTimer 1600.
     */
    public final void setState(short newState) {
        transition: while (true) {
            this.stateTimer = 0;
            switch (this.state) {
                case 7: {
                    this.brakeBase = 229376;
                    this.brakeRamp = 65536;
                    break;
                }
                default: {
                    break;
                }
            }
            switch (newState) {
                case 1: {
                    this.flashTimer = 0;
                    break transition;
                }
                case 2: {
                    this.targetVelocity = 323584;
                    this.targetLateral = CommandHandler.centerX;
                    this.flashTimer = 0;
                    break transition;
                }
                case 3: {
                    // Flag 0x200000 makes the launch (hold release, direction 0, random effect
                    // frame) happen only once.
                    if (this.lacksFlag(0x200000L)) {
                        if (this.state == 1) {
                            this.setGear(0);
                        }
                        this.handler.addChaser(this);
                        this.direction = 0;
                        if (this.effectA != null) {
                            GameModel gameModel = GameModel.getInstance();
                            this.effectA.start(125, 4);
                            Effect effect = this.effectA;
                            this.effectA.value = gameModel.randomRange(0, (effect.id == -1 ? 0 : SpriteFrames.getPartCount(effect.id)) - 1);
                        }
                    }
                    this.setFlag(0x200000L);
                    newState = 4;
                    continue;
                }
                case 4: {
                    GameModel gameModel = GameModel.getInstance();
                    // The skill-scaled chance runs from 1.4 to 3.9 out of 65536. At higher skill
                    // this is almost always true.
                    int chance = FixedMath.lerp(91750, 255590, gameModel.getSkill());
                    int roll = gameModel.randomRange(0, 65536);
                    this.holdTimer = 2000;
                    if (roll < chance) {
                        Unit[] unitArray = this.handler.getAllUnits();
                        int found = 0;
                        for (int i = 0; i < this.handler.unitCount; i++) {
                            if (unitArray[i] != null && (unitArray[i].state == 6 || unitArray[i].state == 5)) {
                                this.decisionTimer = 3200;
                                found = 1;
                                break;
                            }
                        }
                        if (found == 0) {
                            newState = 6;
                            continue;
                        }
                        break transition;
                    }
                    this.decisionTimer = 3200;
                    break transition;
                }
                case 5: {
                    this.decisionTimer = 3200;
                    break transition;
                }
                case 6: {
                    // The skill argument becomes 65636 - skill, so the top skill still leaves a
                    // small value of 100 rather than exactly 0.
                    this.holdTimer = FixedMath.lerp(2000, 5000, 65636 - GameModel.getInstance().getSkill());
                    break;
                }
                case 7: {
                    this.actionTimer = 500;
                    this.decisionTimer = 3000;
                    break transition;
                }
                case 10: {
                    this.velocity = 0;
                    this.flags = 0L;
                    this.targetLateral = this.lateral;
                    break transition;
                }
                case 12: {
                    GameModel gameModel = GameModel.getInstance();
                    // The chance grows with speed from 0.4 to 0.9. Rolls under one eighth of it
                    // pick 15, other successes 14, and failures 13.
                    int chance = FixedMath.lerp(26214, 58982, (this.speed << 16) / 10);
                    int roll;
                    if ((roll = gameModel.randomRange(0, 65536)) < chance) {
                        if (roll < chance >> 3) {
                            newState = 15;
                            continue;
                        }
                        newState = 14;
                        continue;
                    }
                    newState = 13;
                    continue;
                }
                case 13: {
                    this.decisionTimer = 3200;
                    break transition;
                }
                case 14: {
                    break;
                }
                case 15: {
                    // State 15 needs an existing escort.
                    this.escort.enterState((short)0);
                    break;
                }
                case 17: {
                    this.velocity = 0;
                    this.flags = 0L;
                    if (this.escort != null) {
                        this.escort.enterState((short)0);
                    }
                    break transition;
                }
                case 18: {
                    this.decisionTimer = 3200;
                    break transition;
                }
                case 24: {
                    this.decisionTimer = 3200;
                    break transition;
                }
                default: {
                    break transition;
                }
            }
            this.decisionTimer = 1600;
            break;
        }
        this.state = newState;
    }

    public final void setPhase(int phase) {
        switch (phase) {
            case 2: {
                this.setFlag(17179869184L);
                break;
            }
            default: {
                break;
            }
        }
        this.phase = phase;
    }

    /**
     * A wreck is registered at most once, and a launch hold is dropped first.
     */
    private final void registerWreckOnce() {
        if (this.hasFlag(0x20000000L)) {
            return;
        }
        if (this.hasFlag(0x200000L)) {
            this.handler.removeChaser(this);
        }
        this.clearFlag(0x200000L);
        this.setFlag(0x20000000L);
        this.handler.registerWreck(this);
    }

    public final void setMinLateral(int min) {
        this.minLateral = min;
    }

    public final void setMaxLateral(int max) {
        this.maxLateral = max;
    }

    public final void resetBounds() {
        this.minLateral = -CommandHandler.lateralLimit;
        this.maxLateral = CommandHandler.lateralLimit;
    }

    public final int getSteerAngle() {
        if (this.hasFlag(8388608L)) {
            return this.spin + this.recoilAngle;
        }
        return this.spin;
    }

    public final void startPulse(int hitType, boolean doubled) {
        // Damage applies to the player, or to units flagged 4 or 0x100000000, and only once
        // hitCooldown has run out. Any call, hit or not, restarts the 800 ms cooldown.
        boolean armored = this.hasFlag(4L) || this.hasFlag(0x100000000L);
        boolean exposed = this.isGrounded() || armored;
        if (exposed && this.hitCooldown <= 0) {
            int amount = 0;
            switch (hitType) {
                case 0: {
                    amount = 8;
                    break;
                }
                case 1: {
                    amount = 60;
                    break;
                }
                case 2: {
                    amount = 35;
                    break;
                }
                case 3: 
                case 4: {
                    amount = 35;
                    break;
                }
                case 6: {
                    amount = 35;
                    break;
                }
                case 7: {
                    amount = 0;
                    break;
                }
                default: {
                    break;
                }
            }
            if (doubled) {
                // doubled counts the damage twice.
                this.addDamage(amount << 1);
            } else {
                this.addDamage(amount);
            }
            this.pulseTimer = 300;
            this.pulseCount = 0;
        }
        this.hitCooldown = 800;
    }

    public final void startManeuver(int maneuver, int side) {
        if (this.kind == 19) {
            return;
        }
        int holdTime = 0;
        int endTime = -1;
        this.maneuverDrag = 0;
        // Restarting the maneuver already running is ignored, except for 0 and 1, which may
        // restart.
        if (this.maneuver == maneuver) {
            switch (maneuver) {
                case 0: 
                case 1: {
                    break;
                }
                default: {
                    return;
                }
            }
        }
        switch (maneuver) {
            case 1: {
                this.maneuverDrag = 32768;
                break;
            }
            case 2: {
                this.maneuverDrag = 98304;
                break;
            }
            case 3: 
            case 4: {
                this.maneuverDrag = 98304;
                holdTime = 0;
                endTime = 98304;
                // 85196 is about 1.3 in 16.16, so these hits add roughly 30% to the current speed
                // before the decay starts.
                this.velocity = FixedMath.mul(this.velocity, 85196);
                break;
            }
            case 8: 
            case 11: 
            case 12: {
                this.setBoost(false);
                holdTime = 131072;
                endTime = 1800;
                if (this.hasFlag(4L)) {
                    this.registerWreckOnce();
                } else if (!this.hasFlag(0x100000000L) && this.hasFlag(2L)) {
                    this.setFlag(0x20000000L);
                }
                if (!this.isGrounded()) {
                    this.queueEvadeIfNeeded();
                }
                this.maneuverDrag = 98304;
                break;
            }
            case 13: 
            case 14: {
                this.setBoost(false);
                // Maneuvers 13 and 14 play the keyframes of 11. Only their setup differs: a
                // shorter decay window and a blink period.
                maneuver = 11;
                this.maneuverDrag = 98304;
                this.blinkTimer = 2160;
                holdTime = 0;
                endTime = 49152;
                this.velocity = FixedMath.mul(this.velocity, 85196);
                if (this.hasFlag(4L)) {
                    this.registerWreckOnce();
                } else if (this.hasFlag(0x100000000L)) {
                    if (!this.hasFlag(0x20000000L)) {
                        this.setFlag(0x20000000L);
                        this.handler.onObstacleHit();
                    }
                }
                if (!this.isGrounded()) {
                    this.queueEvadeIfNeeded();
                }
                break;
            }
            default: {
                break;
            }
        }
        int chosen = maneuver;
        // These bits clear flags 524288 (spin recovery) and 67108864 (instant end) together, so a
        // new maneuver never inherits the recovery mode of an old one.
        this.clearFlag(67633152L);
        this.setFlag(262144L);
        this.maneuverTime = 0;
        this.maneuver = chosen;
        this.maneuverSide = side;
        this.maneuverHoldTime = holdTime;
        this.maneuverEndTime = endTime;
        // A table row of length 1 has no full keyframe, so flag 67108864 makes updateMovement end
        // the maneuver on its next tick without reading the keyframes.
        if (maneuverTable[chosen].length == 1) {
            this.setFlag(67108864L);
        }
    }

    private final void startRecovery() {
        this.setFlag(524288L);
        this.maneuverTime = 0;
    }

    public final boolean canAct() {
        // A unit can act when it is active, not a kind 17 or 22, not in state 10, not in a
        // maneuver/recovery/4194304, and flag-16 units are also not mid-maneuver.
        if (!this.hasFlag(4325376L) && this.kind != -1 && this.kind != 17 && this.kind != 22 && this.state != 10 && (!this.hasFlag(16L) || !this.hasFlag(262144L))) {
            return true;
        }
        return false;
    }

    public final void onTargetEvent(Unit other) {
        if (other.kind == 0) {
            this.contactTimer = 1500;
        }
        switch (this.kind) {
            case 0: {
                if (this.handler.isDrafting()) {
                    this.handler.endDraft();
                }
                if (other.kind == 30) {
                    other.setFlag(0x20000000L);
                    this.handler.applyPickup();
                    return;
                }
                if (other.kind == 31) {
                    other.setFlag(0x20000000L);
                    // A kind-31 pickup adds a quarter of the player's maxHealth as damage, through
                    // addDamage.
                    this.addDamage(this.player.maxHealth >> 2);
                    return;
                }
                if (other.hasFlag(16L)) {
                    other.setFlag(0x20000000L);
                    this.handler.awardBonus(2);
                    return;
                }
                break;
            }
            case 4: {
                if (this.hasFlag(0x1000000L)) {
                    this.clearFlag(0x1000000L);
                    this.actionTimer = 500;
                }
                if (other.isGrounded() && this.lacksFlag(0x20000000L)) {
                    this.setState((short)4);
                    return;
                }
                break;
            }
            case 7: 
            case 8: 
            case 9: 
            case 10: {
                this.targetVelocity = 0;
                this.brakeBase = 655360;
                this.brakeRamp = 524288;
                this.setFlag(1024L);
                this.setState((short)9);
                break;
            }
            case 32: {
                if (this.hasFlag(0x1000000L)) {
                    this.clearFlag(0x1000000L);
                    this.actionTimer = 500;
                    return;
                }
                if (other.isGrounded() && this.lacksFlag(0x20000000L)) {
                    this.setState((short)24);
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    public final void startDefend() {
        this.startManeuver(10, 1);
    }

    /**
     * Per-tick timers and the maneuver/recovery animation. ms is elapsed milliseconds, and step =
     * ms<<6 turns ms into 16.16 seconds (1000 ms × 64 ≈ 65536).
     */
    private final void updateMovement(int ms) {
        int step = ms << 6;
        this.hitCooldown -= ms;
        if (this.hitCooldown < 0) {
            this.hitCooldown = 0;
        }
        if (this.contactTimer > 0) {
            this.contactTimer -= ms;
        }
        this.maneuverTime += step;
        boolean onTrack;
        // A maneuver with no decay window (endTime -1) is cut short into recovery if an on-track
        // unit starts moving backwards.
        if ((onTrack = this.hasFlag(1L)) && this.hasFlag(262144L) && this.velocity < 0 && this.maneuverEndTime == -1) {
            this.clearFlag(262144L);
            this.setFlag(524288L);
        }
        // With no maneuver running, sway eases back to zero at 1.0 per 16.16 step.
        if (this.lacksFlag(262144L) && onTrack) {
            if (this.sway != 0) {
                if (this.sway < 0) {
                    this.sway += FixedMath.mul(65536, step);
                    if (this.sway > 0) {
                        this.sway = 0;
                    }
                } else if (this.sway > 0) {
                    this.sway -= FixedMath.mul(65536, step);
                    if (this.sway < 0) {
                        this.sway = 0;
                    }
                }
            }
        }
        // Flag 524288 is the recovery mode after a maneuver. Spin is wrapped into 0..411775, which
        // is about 2π in 16.16, and then turned toward whichever of 0 or 2π is nearer.
        if (this.hasFlag(524288L)) {
            int done = 0;
            if (!this.hasFlag(131072L)) {
                if (this.spin != 0) {
                    // Java's % keeps the sign of the dividend, so a negative remainder is shifted
                    // up by a full turn to land in 0..411775.
                    this.spin %= 411775;
                    if (this.spin < 0) {
                        this.spin = 411775 + this.spin;
                    }
                    int goal;
                    int turnDir;
                    // 205887 is about π. Above it, the nearer upright is a full turn (turnDir +1);
                    // otherwise it is zero (turnDir -1).
                    if (this.spin > 205887) {
                        goal = 411775;
                        turnDir = 1;
                    } else {
                        goal = 0;
                        turnDir = -1;
                    }
                    // The turn rate grows with velocity: 411775 × velocity × 8192/65536 per 64×ms
                    // step.
                    int turn = FixedMath.mul(FixedMath.mul(411775, FixedMath.mul(this.velocity, 8192)), step) * turnDir;
                    this.spin += turn;
                    // Sideways drift applies only while the spin is within π/2 of a side-on angle
                    // (π/2 or 3π/2), so the body slides while it faces across the road.
                    if (turnDir == -1 && Math.abs(this.spin - 102944) < 102944 || turnDir == 1 && Math.abs(this.spin - 308831) < 102944) {
                        int drift = FixedMath.mul(FixedMath.mul(196608, FixedMath.mul(this.velocity, 8192)), step) * turnDir;
                        if (this.direction == 1) {
                            drift = -drift;
                        }
                        this.lateral += drift;
                    }
                    // Recovery ends once spin reaches or passes its goal. Clearing 786432 removes
                    // both the recovery bit and the maneuver bit 262144.
                    if (turnDir == 1 && this.spin >= goal || turnDir == -1 && this.spin <= goal) {
                        done = 1;
                    }
                } else {
                    done = 1;
                }
                if (done != 0) {
                    this.spin = 0;
                    this.clearFlag(786432L);
                }
            }
            return;
        }
        if (this.hasFlag(262144L)) {
            int startTime = 0;
            int endTime = 0;
            int fromSpin = 0;
            int fromRoll = 0;
            int fromSway = 0;
            if (this.hasFlag(67108864L)) {
                this.clearFlag(262144L);
                this.startRecovery();
                if (this.isGrounded() && (this.maneuver == 3 || this.maneuver == 4)) {
                    this.blinkTimer = 1080;
                }
                if ((this.maneuver == 11 || this.maneuver == 12 || this.maneuver == 8) && this.hasFlag(4L)) {
                    this.setState((short)9);
                }
                this.maneuver = -1;
                this.clearFlag(67108864L);
                return;
            }
            // Each keyframe is six ints, and keys[i] is its duration. The walk sums durations
            // until the running end passes maneuverTime, and then interpolates from the previous
            // keyframe toward this one.
            int[] keys = maneuverTable[this.maneuver];
            int i = 0;
            while (i < keys.length) {
                // endTime collects keyframe durations. A keyframe whose end is already at or
                // before maneuverTime becomes the "from" pose for the next keyframe.
                if ((endTime += keys[i]) <= this.maneuverTime) {
                    startTime = endTime;
                    fromSpin = keys[i + 2];
                    fromRoll = keys[i + 1];
                    fromSway = keys[i + 3];
                    i += 6;
                    continue;
                }
                int toSpin = keys[i + 2];
                int toRoll = keys[i + 1];
                int toSway = keys[i + 3];
                int drift = keys[i + 4];
                // maneuverSide 0 mirrors the maneuver. Spin, sway and drift change sign, but roll
                // keeps its sign here, while the final-pose branch below also negates roll.
                if (this.maneuverSide == 0) {
                    toSpin = -toSpin;
                    toSway = -toSway;
                    drift = -drift;
                    fromSpin = -fromSpin;
                    fromSway = -fromSway;
                }
                // The fraction is the elapsed time inside this keyframe divided by its duration,
                // through FixedMath.div. For example, 4548 ms into a 9096 keyframe gives a result
                // near 32768, so about halfway.
                int fraction = FixedMath.div(this.maneuverTime - startTime, keys[i]);
                this.spin = FixedMath.lerp(fromSpin, toSpin, fraction);
                this.roll = FixedMath.lerp(fromRoll, toRoll, fraction);
                this.sway = FixedMath.lerp(fromSway, toSway, fraction);
                int shift = FixedMath.mul(drift, step);
                if (this.direction == 1) {
                    shift = -shift;
                }
                this.lateral += shift;
                break;
            }
            // i only reaches keys.length after every keyframe has ended, so the last pose is held.
            // Units flagged 16 are removed instead.
            if (i == keys.length) {
                if (this.hasFlag(16L)) {
                    this.reset();
                } else {
                    // last points at the start of the final six-int keyframe.
                    int last = keys.length - 6;
                    this.spin = keys[last + 2];
                    this.roll = keys[last + 1];
                    this.sway = keys[last + 3];
                    if (this.maneuverSide == 0) {
                        this.spin = -this.spin;
                        this.roll = -this.roll;
                        this.sway = -this.sway;
                    }
                    this.clearFlag(262144L);
                    this.startRecovery();
                }
                this.maneuver = -1;
                return;
            }
            // After the hold time, speed decays by a share of itself each step until
            // maneuverEndTime. An endTime of -1 means no decay at all.
            if (this.maneuverTime > this.maneuverHoldTime && this.maneuverEndTime != -1 && this.velocity > 0) {
                int remaining;
                if ((remaining = this.maneuverEndTime - this.maneuverTime) > 0) {
                    // The step is capped by the remaining time, so the last step never removes
                    // more than that share. Speed is clamped to zero once the window is over or
                    // the result goes negative.
                    this.velocity -= FixedMath.mul(this.velocity, FixedMath.div(step, remaining));
                    if (this.velocity >= 0) {
                        return;
                    }
                }
                this.velocity = 0;
            }
            return;
        }
    }

    public final Track getSpriteBox() {
        return this.track;
    }

    public final void updateGeometry() {
        Track track = this.track;
        int n = this.slot;
        // The lateral offset is applied along the unit perpendicular of the track heading to get
        // world x and z. Height comes from the track point.
        int[] posOnTrack = track.getPointAt(n);
        int[] heading = track.getDirectionAt(n);
        scratchPos[0] = heading[0];
        scratchPos[1] = heading[2];
        FixedMath.normalize(scratchPos);
        FixedMath.rotate(scratchPos, scratchVel);
        int n2 = posOnTrack[1];
        int n3;
        int n4;
        int n5;
        if ((n3 = this.lateral) != 0) {
            n4 = posOnTrack[0] + FixedMath.mul(scratchVel[0], n3);
            n5 = posOnTrack[2] + FixedMath.mul(scratchVel[1], n3);
        } else {
            n4 = posOnTrack[0];
            n5 = posOnTrack[2];
        }
        this.worldPos[0] = n4;
        this.worldPos[1] = n2;
        this.worldPos[2] = n5;
        this.trackDir[0] = heading[0];
        this.trackDir[1] = heading[1];
        this.trackDir[2] = heading[2];
    }

    public final void updatePaintColour() {
        int[] nArray = this.track.getPointAt(this.slot);
        // Kind 4 flashes: the first colour while flashTimer is under 150 of its 300 ms cycle.
        int n = this.flashTimer < 150 ? 437970 : 16711680;
        Paint paint = this.paint;
        if (this.kind == 4 || this.kind == 1 || this.kind == 3) {
            paint.setEnabled(true);
            paint.setColour(this.kind == 4 ? n : 16711680);
            paint.setLocation(nArray[0], nArray[2]);
        } else if (this.kind == 0) {
            paint.setEnabled(false);
            paint.setLocation(nArray[0], nArray[2]);
        } else if (this.kind == 17 || this.kind == 18) {
            paint.setLocation(nArray[0], nArray[2]);
            paint.setEnabled(true);
            paint.setColour(1046788);
        } else if (this.kind == 32) {
            paint.setEnabled(true);
            paint.setColour(65280);
            paint.setLocation(nArray[0], nArray[2]);
        } else {
            paint.setEnabled(false);
        }
    }

    public final int getDistanceFromTarget(Unit other) {
        return this.track.getDistanceBetween(this.slot, other.slot);
    }

    public final int getTrack() {
        return this.track.getSegmentOf(this.slot);
    }

    public final int getTrackSegment() {
        return this.track.getSegmentStart(this.getTrack());
    }

    public final int getSegmentIndex() {
        int n = this.track.getSegmentOf(this.slot);
        return this.track.getSegmentCurve(n);
    }

    public final int getPosition() {
        return this.track.getPositionOf(this.slot);
    }

    public final void setTrackPosition(int position) {
        this.track.setPosition(this.slot, position);
        this.trackPos = this.getPosition();
    }

    public static boolean isOppositeDirection(Unit a, Unit b) {
        if (a.direction != b.direction) {
            return true;
        }
        return false;
    }

    public final void drawGauge(Graphics g, int x, int y) {
        if (this.maxHealth != 0) {
            int barWidth;
            // The bar is 24 px wide for remaining health. It shows at least 1 px while not empty,
            // and nothing is drawn when maxHealth is 0.
            if ((barWidth = (this.maxHealth - this.damage) * 24 / this.maxHealth) <= 0) {
                barWidth = 1;
            }
            SpriteFrames.setPaletteColor(g, 32);
            g.fillRect(x - 13, y, 26, 4);
            SpriteFrames.setPaletteColor(g, 0);
            g.fillRect(x + 1 - 13, y + 1, 24, 2);
            if (this.isGrounded()) {
                SpriteFrames.setPaletteColor(g, 35);
            } else {
                SpriteFrames.setPaletteColor(g, 5);
            }
            g.fillRect(x + 1 - 13, y + 1, barWidth, 2);
        }
    }

    static {
        (new int[1])[0] = 9;
        angleSteps = new int[] { 0, 5170, 14915, 30539 };
        maneuverTable = new int[][] { { 9096, 0, -8000, -8000, -10000, 0, 4096, 0, -8000, -8000, -10000, 0, 9000, 0, -4000, 0, 0, 0, 9000, 0, 0, 4000, 0, 0, 10000, 0, 0, 0, 0, 0 }, { 9096, 0, -28000, -12000, -100000, 0, 4096, 0, -28000, -12000, -50000, 0, 9000, 0, -14000, 0, 0, 0, 9000, 0, 0, 8000, 0, 0, 10000, 0, 0, 0, 0, 0 }, { 2524, 0, -9500, -2500, -25000, 0, 2524, 0, -9500, 0, -25000, 0, 3798, 0, -500, 0, 0, 0, 3442, 0, 10000, 2500, -12500, 0, 3442, 0, 12000, 2500, 0, 0, 3024, 0, 10000, 2500, 0, 0, 7000, 0, 0, -2500, 0, 0, 2500, 0, 0, 0, 0, 0 }, { 196608, 0, 0, 0, 0, 0 }, { 196608, 0, 0, 0, 0, 0 }, { 4096, 9000, -28000, 0, 0, 0, 9096, 9000, -56000, 0, -90000, 0, 5000, 0, -70000, 0, -70000, 0, 14096, 0, -100000, 0, -40000, 0, 5000, 0, -100000, 0, -30000, 0, 50000, 0, -100000, 0, -20000, 0 }, { 5096, 5000, 0, 0, 0, 0, 5096, 5000, 0, 0, 0, 0, 10000, 0, 0, 0, 0, 0 }, { 4096, 4000, 0, 0, 0, 0, 9096, 4000, 0, 0, 0, 0, 5000, 0, 0, 0, 0, 0, 14096, 0, 0, 0, 0, 0, 5000, 0, 0, 0, 0, 0, 20000, 0, 0, 0, 0, 0 }, { 196608, 0, 0, 0, 0, 0 }, { 4096, 4000, -28000, 0, 0, 0, 9096, 4000, -56000, 0, -10000, 0, 5000, 0, -60000, 0, -10000, 0, 14096, 0, -60000, 0, -10000, 0, 5000, 0, -30000, 0, -10000, 0, 100000, 0, 0, 0, 0, 0 }, { 20000, 100000, -50000, 0, 0, 25000, 1000, 100000, -50000, 0, -20000, 25000, 20000, 100000, -50000, 0, -20000, 0 }, { 131072, 0, 0, 0, 0, 0 }, { 131072, 0, 0, 0, 0, 0 }, { 196608, 0, 0, 0, 0, 0 }, { 196608, 0, 0, 0, 0, 0 }, { 196608, 0, 0, 0, 0, 0 }, { 196608, 0, 0, 0, 0, 0 }, { 196608, 0, 0, 0, 0, 0 }, { 262144, 0, 0, 0, 0, 0 }, { 196608, 0, 0, 0, 0, 0 }, { 196608, 0, 0, 0, 0, 0 } };
    }
}
