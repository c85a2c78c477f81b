/*
 * Runs the game's single canvas and central model. It drives the frame loop, turns key events into
 * bit flags, swaps screens and animates three on-screen message slots. It also controls music and
 * sound, keeps settings and career progress in two record stores, and holds the unit, track, spawn
 * and event tables read from numbered resources at start-up. create builds the one instance, and
 * its constructor loads every table before the save data, because the defaults and the save layout
 * are sized from unitNameIds and eventCount. start schedules a FrameTask every 15 ms; keyPressed
 * and keyReleased fill a small shared queue, and update drains that queue each tick before
 * applying any pending screen and advancing the scene and the slots. The event and unit getters
 * read the rows chosen by selectedIndex and currentUnit, so select or setCurrentUnit must run
 * before them.
 */
package unnamed;

import com.ea.nfs10.MonkeyApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The constructor is private: create makes the one instance and getInstance returns it, or null
 * before create has run. Much of the state is static, and static accessors such as getStars and
 * getProgress read it without going through the instance.
 */
public final class GameModel extends Canvas implements Screen, Timeline, Listener, LevelData, Sized, Keyed {

    /**
     * The MIDlet that owns this canvas; buildLabel case 59 casts it to MIDlet to read the
     * MIDlet-Version property.
     */
    private MonkeyApp app;
    /**
     * Set by start and cleared by stop and onDeactivate; paint draws the scene only while it is
     * true.
     */
    private boolean running;
    private BaseScreen scene;
    /**
     * True between pauseGame and resumeGame. showNotify resumes and restarts the timer only when
     * it is set, and while it is set queueLevelMusic only records the track.
     */
    private boolean hidden;
    /**
     * False until reset runs; until then paint first fills the whole canvas with palette colour
     * 44.
     */
    private boolean ready;
    /**
     * Built lazily by openMenu and set to null whenever update swaps screens, so the next openMenu
     * builds a fresh one.
     */
    private Menu menu = null;
    /**
     * While true and the menu reports itself open, update runs only menu.update and paint draws
     * only the menu, so the scene is frozen.
     */
    boolean menuOpen = false;
    private ResourceLoader resources = null;
    /**
     * Track that is playing or waiting to play, -1 for none; it is kept even when playback is put
     * off, so that playback can start later.
     */
    private int musicTrack;
    private SoundManager sound;
    private Random random;
    private App texts;
    private Controller hud;
    private Settings sprites;
    /**
     * Asks update to call yieldFrame once at the end of the current tick and then clear itself.
     */
    private boolean deferRedraw;
    private static GameModel instance = null;
    public int mapSelection = 0;
    private int totalPrizes = 0;
    public int wins = 0;
    public int starsMissed = 0;
    public int streak = 0;
    public int bestStreak = 0;
    public int misses = 0;
    public boolean dirty = false;
    public int extraCount = 0;
    public int timeLimit = 500;
    public byte spareByte = 0;
    public int scoreA;
    public int scoreB;
    public int scoreC;
    /**
     * Static, so a second start can cancel the earlier schedule before making a new one.
     */
    private static Timer timer = null;
    /**
     * Set by markRepaintPending and cleared at the end of every paint, including the menu branch.
     */
    private static boolean repaintFlag = false;
    /**
     * Counts ticks with a positive dt; drawTriangleRow blinks on its value modulo 5.
     */
    private static int frameCounter = 0;
    /**
     * Bit set of held keys using the values from keyToFlag; the scene receives it in
     * inputState[1].
     */
    private int keyBits;
    /**
     * Bit 1 while the key mapped to 131072 is down, bit 2 while the one mapped to 262144 is down.
     * It is zeroed when either of those or 524288 is released, and by clearMoveFlags.
     */
    private int keySubBits;
    /**
     * Up to 8 pending key events, holding a positive flag for a press and its negation for a
     * release. The array also serves as the lock shared by keyPressed, keyReleased and update.
     */
    private int[] keyQueue;
    /**
     * Snapshot of keyQueue taken under the lock, so update can work on it after the lock is
     * released.
     */
    private int[] keyBatch;
    /**
     * Reused each tick to pass the sub bits at index 0 and the key bits at index 1 to the scene.
     */
    private int[] inputState = new int[2];
    /**
     * Number of valid entries in keyQueue; it is static, like the queue state it counts.
     */
    private static int queueSize;
    /**
     * Flag of the most recent press. consumeFlag reads and clears it, so a single press dismisses
     * at most one waiting slot; startSlot also clears it.
     */
    private int lastKey;
    private static final Text starText = new Text("*");
    private static final Text plusText = new Text("+");
    private int barHeight = 63;
    /**
     * Start offset for panels sliding in, and the point past which a panel sliding out becomes
     * idle.
     */
    private int barRight = 220;
    /**
     * Pixels moved per tick by a sliding panel; stepSpeedFast (50) is used while the text slides
     * in.
     */
    private int stepSpeed = 40;
    private int stepSpeedFast = stepSpeed + 10;
    /**
     * Canvas width against which side 1 panels are placed.
     */
    private int screenWidth = 240;
    /**
     * Top y of each of the three slot rows, one row per slot.
     */
    private int[] rowY = {20, 132, 238};
    /**
     * Width that slot text is wrapped and measured to.
     */
    private int barInnerWidth = 233;
    /**
     * Each slot array holds one entry per message slot, so there are three slots, drawn on the
     * rows in rowY.
     */
    private static int[] slotText;
    private static int[] slotIcon;
    private static int[] slotSide;
    private static int[] slotTarget;
    /**
     * Per-slot state: 0 idle, 1 just started, 2 panel sliding in, 3 text sliding in, 4 shown and
     * waiting, 5 sliding out, 6 paged display driven by penalty. update moves slots from state to
     * state each tick, and paintSlots draws them.
     */
    private static int[] slotState;
    /**
     * How a slot is dismissed: mode 0 by the key flag in slotValue, mode 1 when slotTimer runs
     * out, mode 2 stays shown and its key only clears skipAllowed.
     */
    private static int[] slotMode;
    /**
     * Milliseconds left for mode 1 slots, reduced by the clamped step on every tick.
     */
    private static int[] slotTimer;
    private static int[] slotValue;
    private static int[] slotPos;
    private static Effect[] slotEffects;
    /**
     * While true, update skips scene.update, and keyPressed lets keys through even when the hud is
     * busy. startSlot sets it from its argument; state 0 or a mode 2 key press clears it.
     */
    private static boolean skipAllowed;
    /**
     * The slot whose key flag is checked; only modes 0 and 2 set it.
     */
    private static int activeSlot;
    /**
     * Page counter for state 6. Each dismiss adds maxPenalty, and paintSlots ends the slot once
     * the counter reaches the measured text value.
     */
    private int penalty;
    private int maxPenalty = 3;
    /**
     * One-shot request from requestBackground for paint to draw the full-screen backdrop before
     * the scene.
     */
    private boolean needsBackground;
    /**
     * Screen to build on the next tick, -1 when none; pendingArg is handed to the hud on entry.
     */
    private static int pendingScreen;
    private static int pendingArg;
    /**
     * One flag per combo in comboCodes. A flag is set when its combo finishes in the right screen
     * and cleared by initDefaults or clearLatch. Flag 0 makes every event available and hides
     * event icons.
     */
    private boolean[] latched;
    // Key sequences: element 0 holds the progress, the rest are the key codes to enter.
    private static final int[][] comboCodes;
    /**
     * While true, queueLevelMusic does nothing and startTrack is allowed to play; toggleMusic sets
     * it only around its own startTrack call.
     */
    private boolean forcedPlay = false;
    /**
     * Music setting, which toggleMusic keeps at 0 or 1.
     */
    private int musicMode = 0;
    /**
     * Milliseconds summed from dt; reset to 0 when startTrack plays.
     */
    private int idleTicks;
    /**
     * Set once queueLevelMusic starts a track. Later calls then only record the track until
     * stopQueuedMusic, toggleMusic or the hidden or menu branch clears it.
     */
    private boolean pendingMusic = false;
    private static short[] layoutImageSets;
    /**
     * Number of (id, mask) pairs before the -1 end marker in resourceMasks, counted in the
     * constructor.
     */
    public final short resourceMaskCount;
    /**
     * Flat list of (resource id, group mask) pairs ended by -1. loadResources and releaseResources
     * act on each entry whose mask shares a bit with the requested group.
     */
    public static final long[] resourceMasks;
    /**
     * musicOn and sfxOn are the stored settings; saveSettings writes them as two booleans after
     * the int 7.
     */
    private static boolean musicOn;
    private static boolean sfxOn;
    /**
     * Filled by shuffle and read round-robin by nextShuffled.
     */
    private static int[] shuffleOrder;
    private int shuffleIndex = 0;
    /**
     * Saved in the progress record; resetProgress clears it and initDefaults sets it.
     */
    private static boolean dataValid;
    public static boolean careerStarted;
    private static byte careerCar;
    /**
     * Five 1-based levels per unit (fields 0 to 4); refreshUnit turns them into table indices in
     * career mode. initDefaults starts each level at the unit's minimum.
     */
    private static byte[][] progress;
    /**
     * Kept as a byte, and saved and loaded as one byte.
     */
    private static byte totalPoints;
    private int raceTime;
    /**
     * Best star count per event; addStars only ever raises an entry.
     */
    private static byte[] stars;
    /**
     * Saved and loaded with the progress record, and returned by getCount.
     */
    private static byte rank;
    private int currentTrack;
    private byte trackTableSize;
    private short[] trackGeometryRows;
    private byte[] trackFlags;
    public int gameMode;
    public byte selectedIndex;
    /**
     * The fields from rangeLimit to gripRate describe the current unit and are filled by
     * refreshUnit.
     */
    private int rangeLimit;
    private int brakeRamp;
    private int unitLimit;
    private int nitroScale;
    /**
     * gearAccel and gearMaxSpeed are private copies that refreshUnit scales; gearMinSpeed is the
     * table row itself.
     */
    private int[] gearAccel;
    private int[] gearMaxSpeed;
    private int[] gearMinSpeed;
    private int attackPower;
    private int maxHealth;
    private int gripRate;
    private static final Text emptyBar;
    private static final Text filledBar;
    /**
     * One row of four ints per entry of resource 106; roadSegments holds the sub-entries of each
     * row.
     */
    private int[][] laneGeometry;
    private int[][][] roadSegments;
    private byte[] shownCars;
    private short[] unitNameIds;
    private int[] scoreBase;
    private int[] scoreBonus;
    private short[] startFrames;
    private short[] endFrames;
    private short[] frameRates;
    private short[] frameSizes;
    private short[][] stepsA;
    private short[][] stepsB;
    private short[] cols;
    private short[] rows;
    private int[] unitFlags;
    private int[][] unitBounds;
    private int[] unitWidths;
    private int[] unitHeights;
    /**
     * Each min and max pair bounds one progress field: top speed levels are field 0, accel levels
     * field 1, buys field 2, nitro levels field 3 and speeds field 4, as in getProgressField and
     * incrementProgress.
     */
    private int[] minTopSpeedLevels;
    private int[] maxTopSpeedLevels;
    private int[] minAccelLevels;
    private int[] maxAccelLevels;
    private int[] minBuys;
    private int[] maxBuys;
    private int[] minNitroLevels;
    private int[] maxNitroLevels;
    private int[] minSpeeds;
    private int[] maxSpeeds;
    private int[] unitLimits;
    private byte[] gearCounts;
    private int[][] carGearAccel;
    private int[][] carGearMaxSpeed;
    private int[][] carGearMinSpeed;
    private short[] spawnIds;
    private short[] spawnKinds;
    private short[] spawnX;
    private int[] spawnIntervals;
    /**
     * Unit whose stats refreshUnit loads; set with setCurrentUnit.
     */
    private int currentUnit;
    /**
     * Number of events read from resource 62. It also sizes stars and eventAvailable and is part
     * of the save header.
     */
    private byte eventCount;
    private byte[] eventTypes;
    private byte[] eventTracks;
    private byte[] eventSizes;
    private byte[] eventClasses;
    private byte[] eventLevels;
    private byte[] eventFlags;
    private int[] eventLeft;
    private int[] eventTop;
    private int[] eventRight;
    private int[] eventBottom;
    private byte[] eventParamA;
    private byte[] eventParamB;
    private byte[] eventParamC;
    private byte[] eventParamD;
    private byte[] boostPercent;
    private int[] eventScore;
    private int[] eventValueA;
    private int[] starCost;
    private int[] eventValueC;
    /**
     * Each linkStart value is stored one higher than the event it names; getLinkA to getLinkH
     * subtract 1.
     */
    private int[] linkStartA;
    private int[] linkStartB;
    private int[] linkStartC;
    private int[] linkStartD;
    private int[] linkStartE;
    private int[] linkStartF;
    private int[] linkStartG;
    private int[] linkStartH;
    private int[] mapX;
    private int[] mapY;
    private int[] statC;
    private int[] firstBendY;
    private int[] bendX;
    private int[] secondBendY;
    private int[] carChoiceMode;
    private int[] requirement;
    private int[] parentNode;
    /**
     * For each event, how many following events belong to it; eventLinkBase sums these counts.
     */
    private int[] linkCounts;
    /**
     * Per-event lists read from resource 62; the getters index them by selectedIndex.
     */
    private int[][] rewardMaxPlaces;
    private int[][] rewardStars;
    private int[][] rewardFlags;
    private byte[][] rewardTypes;
    private int[][] hitFrames;
    private int[][] hitKinds;
    private int[][] hitFlags;
    private int[][] segmentA;
    private int[][] segmentB;
    private int[][] segmentC;
    private int[][] segmentValues;
    private int[][] segmentD;
    private byte[][] offeredCars;
    private byte[][] opponentIds;
    private byte[][] opponentLevels;
    private int[][] eventParams;
    /**
     * Prize unit ids and prize kinds per event; buildLabel cases 39 to 52 read them directly.
     */
    public int[][] prizeIds;
    public int[][] prizeKinds;
    /**
     * buildEventLinks fills these only for events 0 to 6; rows for later events stay null.
     */
    private int[][] linkIds;
    private int[][] linkUnique;
    /**
     * Bit i is set once event i is unlocked; saved as an int.
     */
    private int unlockMask;
    private boolean completionShown;
    /**
     * Availability snapshot per event, which lets unlockUnit tell which events have just become
     * available.
     */
    private boolean[] eventAvailable;
    /**
     * Events made available by the last unlockUnit call that made any available; cleared by
     * clearUnlockedList.
     */
    private int[] unlockedList = null;
    /**
     * Help page shown by buildLabel cases 4, 57 and 58, wrapped by advanceLabelIndex.
     */
    private static int labelIndex;
    private int resumeState;

    static {
        // Sets up the fixed tables and the slot arrays once per class load. comboCodes is final,
        // but the element 0 of each row changes as keys are entered, so its contents are live
        // state.
        slotText = new int[3];
        slotIcon = new int[3];
        slotSide = new int[3];
        slotTarget = new int[3];
        slotState = new int[3];
        slotMode = new int[3];
        slotTimer = new int[3];
        slotValue = new int[3];
        slotPos = new int[3];
        slotEffects = new Effect[3];
        skipAllowed = false;
        activeSlot = 0;
        comboCodes = new int[][]{{0, 42, 42, 51, 56, 51, 54, 56, 55, 35, 35}, {0, 42, 42, 48, 48, 42, 48, 48, 35, 35},
                {0, 42, 42, 57, 52, 54, 35}, {0, 42, 42, 53, 54, 55, 51}, {0, 42, 42, 57, 52, 54, 49},
                {0, 42, 42, 57, 52, 54, 50}, {0, 42, 42, 57, 52, 54, 51}};
        layoutImageSets = new short[]{1, 8, 70, 1, 61, 8, 72, 38, 71, 1, -1};
        resourceMasks = new long[]{64L, 4L, 65L, 824633720832L, 58L, 1L, 112L, 2L, 113L, 2L, 36L, 2L, 111L, 21504L, 110L,
                207872L, 109L, 33792L, 105L, 2112L, 102L, 8256L, 99L, 65600L, 103L, 131136L, 100L, 4160L, 104L, 16448L,
                101L, 32832L, 17L, 201326592L, 20L, 549755813888L, 19L, 549822922752L, 19L, 67108864L, 12L, 3145728L,
                14L, 1048576L, 4L, 50331648L, 6L, 16777216L, 22L, 12884901888L, 24L, 4294967296L, 26L, 805306368L, 28L,
                268435456L, 73L, 206158430208L, 76L, 274877906944L, 75L, 274877906944L, 34L, 34359738368L, 18L,
                134217728L, 13L, 2097152L, 5L, 33554432L, 23L, 8589934592L, 27L, 536870912L, 74L, 137438953472L, 35L,
                34359738368L, 8L, 12582912L, 10L, 4194304L, 30L, 3221225472L, 32L, 1073741824L, 9L, 8388608L, 31L,
                2147483648L, 94L, 824633720832L, 95L, 824633720832L, 93L, 824633720832L, 96L, 549755813888L, 91L, 4L,
                60L, 4L, 67L, 4L, 59L, 549755813888L, 16L, 824633720832L, 98L, 4L, 2L, 4L, 97L, 4L, 114L, 4L, -1L};
        shuffleOrder = new int[1];
        dataValid = true;
        emptyBar = new Text("{");
        filledBar = new Text("|");
        labelIndex = 0;
    }

    /**
     * True only when a menu exists and reports itself active.
     */
    public final boolean isMenuActive() {
        return menu != null && menu.isActive();
    }

    /**
     * Builds the menu only once. A row whose slots hold the two objects from texts.getPair is
     * added before and after the bytes of the /moregames resource, and the yieldFrame afterwards
     * lets the collector run after the build.
     */
    private void openMenu() {
        if(menu != null) {
            return;
        }
        menu = new Menu();
        Object[] items = texts.getPair();
        Object[] row = new Object[5];
        row[2] = items[0];
        row[4] = items[0];
        row[0] = items[1];
        row[1] = items[1];
        row[3] = items[1];
        menu.add(row);
        menu.addData(readResource("/moregames"));
        menu.add(row);
        yieldFrame();
    }

    /**
     * Reads a class-path resource with one read call into a 10000-byte buffer and returns a copy
     * trimmed to the bytes read. It returns null when the resource is missing, when that first
     * read hits end of stream, or when an IOException is thrown before the copy.
     */
    private static byte[] readResource(String s) {
        byte[] data = null;
        byte[] buf = new byte[10000];
        Text owner = new Text("");
        try {
            InputStream in;
            int n;
            // The lookup goes through the Text class; a leading slash in s makes the path absolute
            // rather than relative to that class's package.
            if((in = owner.getClass().getResourceAsStream(s)) != null && (n = in.read(buf)) != -1) {
                data = new byte[n];
                System.arraycopy(buf, 0, data, 0, n);
            }
            if(in != null) {
                in.close();
            }
        } catch(IOException e) {
        }
        return data;
    }

    /**
     * Showing frees layout group 2 and loads resource group 16 before opening the menu on "mnu".
     * Hiding does the reverse in the opposite order and then restarts music track 0. menu must
     * already exist, which openMenu ensures after reset.
     */
    public final void setMenuVisible(boolean visible) {
        if(visible) {
            releaseLayoutImages(2);
            yieldFrame();
            loadResources(16L);
            menu.reset();
            menu.open("mnu");
            menuOpen = true;
            return;
        }
        releaseResources(16L, 0);
        yieldFrame();
        loadLayoutImages(2);
        menuOpen = false;
        musicTrack = 0;
        queueLevelMusic(musicTrack);
    }

    public final ResourceLoader getResources() {
        return resources;
    }

    public final SoundManager getSound() {
        return sound;
    }

    public static void create(MonkeyApp app) {
        instance = new GameModel(app);
    }

    public static GameModel getInstance() {
        return instance;
    }

    /**
     * Loading order matters. The tables must be read before initDefaults and loadSaveData, which
     * size progress and stars from unitNameIds and eventCount. Resource group 1 must be loaded
     * before the texts, sprite settings, layouts, scripts and controller are built from streams
     * 69, 37 and 63.
     */
    private GameModel(MonkeyApp app) {
        TextFactory.init(app);
        this.app = app;
        running = false;
        keyQueue = new int[8];
        keyBatch = new int[8];
        queueSize = 0;
        deferRedraw = false;
        resources = new ResourceLoader();
        texts = new GameText();
        SoundManager manager = SoundManager.get();
        sound = manager;
        // Music starts off; only toggleMusic turns it on.
        manager.setMusicOn(false);
        sound.setLoop(0);
        manager.setSource(resources);
        musicTrack = -1;
        random = new Random();
        ready = false;
        short count;
        // Counts pairs up to the -1 marker, which always sits at an even index.
        for(count = 0; resourceMasks[count << 1] != -1L; count++) {
        }
        resourceMaskCount = count;
        SpriteFrames.loadPalette(resources);
        SpriteFrames.loadRegions(resources);
        SpriteFrames.loadFrames(resources);
        loadTrackTable();
        loadSpawnTable();
        loadUnitData();
        loadSpawnList();
        loadEventTables();
        buildEventLinks();
        // The settings record is an int 7 followed by the music and sound booleans. Another
        // leading value resets and rewrites the record, a missing store resets without writing,
        // and any other failure keeps the static values as they are.
        RecordStore rs = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            rs = RecordStore.openRecordStore("nfs12set_3D", false);
            byte[] bytes = rs.getRecord(1);
            bais = new ByteArrayInputStream(bytes);
            dis = new DataInputStream(bais);
            if(dis.readInt() == 7) {
                musicOn = dis.readBoolean();
                // The stored music flag is read to stay aligned with the record but then
                // overwritten, so music starts off whatever was saved.
                musicOn = false;
                sfxOn = dis.readBoolean();
            } else {
                resetSettings();
                saveSettings();
            }
        } catch(RecordStoreNotFoundException e) {
            resetSettings();
        } catch(Exception e) {
        }
        // These closes run even when opening failed; a null stream throws here and the catch
        // ignores it.
        try {
            dis.close();
        } catch(Exception e) {
        }
        try {
            bais.close();
        } catch(Exception e) {
        }
        if(rs != null) {
            try {
                rs.closeRecordStore();
            } catch(Exception e) {
            }
        }
        // Defaults come first, so a missing or rejected save still leaves progress, stars and
        // latched allocated and filled.
        initDefaults();
        loadSaveData();
        loadResources(1L);
        texts.reset();
        sprites = new Settings(new DataInputStream(resources.openStream(69)), texts);
        loadLayoutImages(41);
        ScriptPlayer.load(new DataInputStream(resources.openStream(37)));
        hud = new Controller(new DataInputStream(resources.openStream(63)), sprites);
    }

    /**
     * The first screen is only queued here; update builds it on its next tick with argument 1. The
     * method is synchronized, like paint, so the two do not run at the same time.
     */
    public final synchronized void reset() {
        texts.clear();
        setPendingScreen(0, 1);
        openMenu();
        menu.reset();
        hidden = false;
        ready = true;
    }

    /**
     * Both records are saved before sound stops; setDeferRedraw(true) calls yieldFrame at once
     * instead of waiting for a tick.
     */
    public final void stop() {
        running = false;
        if(scene != null) {
            scene.release();
        }
        saveSettings();
        saveProgress();
        setDeferRedraw(true);
        sound.stopAll();
    }

    /**
     * Only a canvas hidden by pauseGame is resumed and rescheduled; otherwise this just yields.
     */
    public final void showNotify() {
        if(hidden) {
            resumeGame();
            start();
        }
        yieldFrame();
    }

    public final void hideNotify() {
        pauseGame();
    }

    /**
     * Cancels any earlier timer so that only one FrameTask runs, yielding once so a task in
     * progress can finish. It then schedules a new task at a fixed 15 ms period with no initial
     * delay.
     */
    public final void start() {
        running = true;
        if(timer != null) {
            timer.cancel();
            timer = null;
            yieldFrame();
        }
        timer = new Timer();
        timer.schedule(new FrameTask(this), 0L, 15L);
    }

    public final void update(int dt) {
        // Releases are applied before presses. A key pressed and released in the same tick is
        // therefore still held during this tick and is cleared only by clearFlags(released) at the
        // end. The queue is taken and emptied at once, since keyPressed/keyReleased fill it from
        // another thread. Up to 8 events are accepted per tick and extras are dropped.
        int[] keys = keyBatch;
        int queueSize;
        synchronized(keyQueue) {
            System.arraycopy(keyQueue, 0, keys, 0, queueSize = GameModel.queueSize);
            GameModel.queueSize = 0;
        }
        // Releases are walked from newest to oldest. Releasing any of the three keys tracked with
        // keySubBits zeroes all sub bits.
        for(int i = queueSize - 1; i >= 0; i--) {
            if(keys[i] < 0) {
                keyBits &= ~-keys[i];
                if(-keys[i] == 131072 || -keys[i] == 262144 || -keys[i] == 524288) {
                    keySubBits = 0;
                }
            }
        }
        // A press of one of the two sub-bit keys sets its sub bit, unless the hud is in state 28
        // or 6.
        for(int i = queueSize - 1; i >= 0; i--) {
            if(keys[i] > 0) {
                keyBits |= keys[i];
                if(keys[i] == 262144) {
                    if(hud.state != 28 && hud.state != 6) {
                        keySubBits |= 2;
                    }
                } else if(keys[i] == 131072 && hud.state != 28 && hud.state != 6) {
                    keySubBits |= 1;
                }
            }
        }
        // released collects every flag released this tick, and it is cleared from keyBits only
        // after the scene has read this tick's state. The batch is zeroed as it is read, so the
        // later passes of the outer loop see only zeros.
        int released = 0;
        for(int bit = 1; bit <= 18; bit++) {
            for(int i = 0; i < queueSize; i++) {
                if(keys[i] < 0) {
                    released |= -keys[i];
                } else if(released == 1 << bit && keys[i] > 0) {
                    released &= ~keys[i];
                }
                keys[i] = 0;
            }
        }
        // A tick with dt of 0 only handles key input; nothing else advances.
        if(dt > 0) {
            int step = dt;
            frameCounter++;
            idleTicks += dt;
            boolean handledMenu;
            if(menuOpen && menu.isOpen()) {
                menu.update();
                handledMenu = true;
            } else {
                handledMenu = false;
            }
            if(!handledMenu) {
                // The step is clamped to 200 ms, so a long stall cannot move the scene or the slot
                // timers forward by more than that in one tick.
                if(dt > 200) {
                    step = 200;
                }
                // Screen changes are applied here, on the frame thread, so the old scene is not
                // torn down in the middle of its own update. Layout group 14 and the menu go
                // first; then the old scene is released and detached from sprites and hud.
                if(pendingScreen != -1) {
                    int screen = pendingScreen;
                    int arg = pendingArg;
                    if(scene != null) {
                        releaseLayoutImages(14);
                        menuOpen = false;
                        menu = null;
                        yieldFrame();
                        scene.release();
                        scene = null;
                        sprites.setScene(null);
                        hud.clear();
                        hud.screen = null;
                    }
                    setDeferRedraw(true);
                    // Only index 0 (a PlayScreen starting on mapSelection, with the menu rebuilt)
                    // and index 1 (a CommandHandler) build a screen.
                    switch(screen) {
                    case 0:
                        selectedIndex = (byte)mapSelection;
                        scene = new PlayScreen(this, texts, hud, sprites);
                        openMenu();
                        break;

                    case 1:
                        scene = new CommandHandler(this, texts, hud, sprites);
                        break;

                    default:
                        break;
                    }
                    // The new scene is wired into sprites and hud, and the hud enters state arg,
                    // before scene.enter runs.
                    sprites.setScene(scene);
                    hud.screen = scene;
                    hud.phase = 0;
                    hud.setIndex(arg);
                    hud.enterState(arg);
                    scene.enter();
                    // Held keys are dropped, so a key held on the old screen does not carry over.
                    keyBits = 0;
                    clearMoveFlags();
                    repaint();
                    pendingScreen = -1;
                    pendingArg = -1;
                }
                if(scene != null) {
                    // The scene sees this tick's presses, including keys pressed and released
                    // within the tick. While skipAllowed is set the scene still gets input but is
                    // not updated.
                    inputState[1] = keyBits;
                    inputState[0] = keySubBits;
                    scene.onPointerInput(0, inputState);
                    if(!skipAllowed) {
                        scene.update(step);
                    }
                }
                // Slots move a fixed distance per tick, not per millisecond. Worked example: a
                // slot sliding in starts at barRight 220 and loses 40 a tick, reaching -20 on the
                // sixth tick and entering state 3. State 3 restarts at 220 and loses 50 a tick,
                // reaching -30 after five ticks.
                for(int i = 0; i < 3; i++) {
                    slotTimer[i] -= step;
                    switch(slotState[i]) {
                    // State 1 lasts exactly one tick, during which paintSlots still draws nothing
                    // for the slot.
                    case 1:
                        setSlotState(i, 2);
                        break;

                    case 2:
                        slotPos[i] -= stepSpeed;
                        if(slotPos[i] < 0) {
                            setSlotState(i, 3);
                        }
                        break;

                    case 3:
                        slotPos[i] -= stepSpeedFast;
                        if(slotPos[i] < 0) {
                            setSlotState(i, 4);
                        }
                        break;

                    case 4:
                        // Mode 0 leaves on its key, but only when it is the active slot; mode 1
                        // leaves when its timer runs out; mode 2 stays shown, and its key only
                        // lets the scene run again.
                        if(slotMode[i] == 0) {
                            if(activeSlot == i && consumeFlag(slotValue[i])) {
                                setSlotState(i, 5);
                            }
                            break;
                        }
                        if(slotMode[i] == 1) {
                            if(slotTimer[i] < 0) {
                                setSlotState(i, 5);
                            }
                            break;
                        }
                        if(activeSlot == i && consumeFlag(slotValue[i])) {
                            skipAllowed = false;
                        }
                        break;

                    case 5:
                        // Sliding out from 0 at 40 a tick passes barRight after six ticks, and the
                        // slot goes idle.
                        slotPos[i] += stepSpeed;
                        if(slotPos[i] > barRight) {
                            setSlotState(i, 0);
                        }
                        break;

                    case 6:
                        // In state 6 each dismiss moves the page counter on by maxPenalty, while a
                        // mode 1 slot adds it on every tick once its timer is negative. paintSlots
                        // decides when the pages are used up.
                        if(slotMode[i] == 0) {
                            if(consumeFlag(slotValue[i])) {
                                penalty += maxPenalty;
                            }
                            break;
                        }
                        if(slotTimer[i] < 0) {
                            penalty += maxPenalty;
                        }
                        break;

                    default:
                        break;
                    }
                }
            }
        }
        clearFlags(released);
        // A deferred yield requested during this tick runs only after all the work above.
        if(deferRedraw) {
            yieldFrame();
            deferRedraw = false;
        }
    }

    public final void onDeactivate() {
        running = false;
        sound.stopAll();
    }

    /**
     * Does nothing when already hidden, so repeated hide events do not pause the scene twice.
     */
    public final void pauseGame() {
        if(hidden) {
            return;
        }
        clearMoveFlags();
        keyBits = 0;
        if(scene != null) {
            scene.pause();
        }
        sound.stopAll();
        hidden = true;
    }

    /**
     * Also zeroes the queue count, so key events queued while hidden are dropped.
     */
    public final void resumeGame() {
        if(scene != null) {
            scene.resume();
        }
        clearMoveFlags();
        keyBits = 0;
        queueSize = 0;
        hidden = false;
    }

    public final boolean isHidden() {
        return hidden;
    }

    /**
     * An open menu takes over the whole frame. If menuOpen is still set but the menu has closed
     * itself, paint hides it here, which also reloads layouts and restarts music. needsBackground
     * is a one-shot request: layout 21 is drawn behind a PlayScreen and layout 22 behind any other
     * scene.
     */
    public final synchronized void paint(Graphics g) {
        boolean handledMenu;
        if(menuOpen) {
            if(menu.isOpen()) {
                menu.paint(g);
                repaintFlag = false;
                handledMenu = true;
            } else {
                setMenuVisible(false);
                menuOpen = false;
                handledMenu = false;
            }
        } else {
            handledMenu = false;
        }
        if(handledMenu) {
            return;
        }
        TextFactory.setGraphics(g);
        if(!ready) {
            SpriteFrames.setPaletteColor(g, 44);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        if(scene != null && running) {
            if(needsBackground) {
                int h = getHeight();
                if(scene instanceof PlayScreen) {
                    sprites.drawLayout(g, 21, 0, 0, getWidth(), h, 0, false);
                } else {
                    sprites.drawLayout(g, 22, 0, 0, getWidth(), h, 0, false);
                }
                needsBackground = false;
            }
            scene.paint(g);
        }
        repaintFlag = false;
    }

    // Maps a key code to its bit in the key state.
    private int keyToFlag(int keyCode) {
        // -6 and -7 give 131072 and 262144, the two keys tracked in keySubBits. Digit keys 48 to
        // 57 give 1 shifted left by the digit, so 53 (the 5 key) gives 32, and 35 and 42 give 1024
        // and 2048. Other codes go through getGameAction: UP 8192, DOWN 16384, LEFT 32768, RIGHT
        // 65536 and FIRE 4096. A result of 0 makes callers ignore the key.
        switch(keyCode) {
        case -6:
            return 131072;

        case -7:
            return 262144;

        case 48:
            return 1;

        case 49:
            return 2;

        case 50:
            return 4;

        case 51:
            return 8;

        case 52:
            return 16;

        case 53:
            return 32;

        case 54:
            return 64;

        case 55:
            return 128;

        case 56:
            return 256;

        case 57:
            return 512;

        case 35:
            return 1024;

        case 42:
            return 2048;

        default:
            switch(getGameAction(keyCode)) {
            case 6:
                return 16384;

            case 2:
                return 32768;

            case 5:
                return 65536;

            case 8:
                return 4096;

            case 1:
                return 8192;

            default:
                return 0;
            }
        }
    }

    /**
     * True when the last pressed key has any bit of action. A hit clears lastKey, so each press
     * can be consumed only once.
     */
    private boolean consumeFlag(int action) {
        boolean consumed;
        if((consumed = (lastKey & action) != 0)) {
            lastKey = 0;
        }
        return consumed;
    }

    /**
     * Presses are dropped in hud states 2 to 6. While the menu is open they go only to the menu,
     * and while the hud is busy they are dropped unless a slot allows skipping.
     */
    public final void keyPressed(int keyCode) {
        switch(hud.state) {
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
            return;

        default:
            break;
        }
        if(menuOpen) {
            menu.onKey(keyCode);
            return;
        }
        if(hud.isBusy() && !skipAllowed) {
            return;
        }
        int action = keyToFlag(keyCode);
        lastKey = action;
        // Only a press that maps to a flag and fits in the 8-entry queue is queued and checked
        // against the combos.
        if(action != 0 && queueSize < keyQueue.length) {
            synchronized(keyQueue) {
                keyQueue[queueSize++] = action;
            }
            // Each combo compares the raw key code with its next expected code. A match advances
            // element 0; a mismatch resets it to 0 without retrying the key as a first code.
            // Worked example for a row {0, a, b, c}: last is 3, a stores 1, b stores 2, and c
            // brings pos to 3, which completes the combo and resets element 0.
            for(byte i = 0; i < comboCodes.length; i++) {
                int[] seq = comboCodes[i];
                int last = seq.length - 1;
                int pos = seq[0];
                if(seq[pos + 1] == keyCode) {
                    if(++pos == last) {
                        boolean ok = false;
                        seq[0] = 0;
                        switch(i) {
                        case 0:
                            if(scene instanceof PlayScreen) {
                                ok = true;
                            }
                            break;

                        // Combo 1 unlocks the first locked event and gives it 3 stars; it does not
                        // set a latch.
                        case 1: {
                            int unit;
                            if((unit = findLockedUnit()) != -1) {
                                unlockUnit(unit);
                                addStars(unit, (byte)3);
                            }
                            break;
                        }

                        // Combos 3–6 only latch inside a CommandHandler and combo 0 only inside a
                        // PlayScreen. Combo 2 never latches.
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            if(scene instanceof CommandHandler) {
                                ok = true;
                            }
                            break;

                        default:
                            break;
                        }
                        // Latching a combo plays the sound effect when sound is on.
                        if(ok) {
                            latched[i] = true;
                            playSfxIfOn();
                        }
                    } else {
                        seq[0] = pos;
                    }
                } else {
                    seq[0] = 0;
                }
            }
        }
    }

    /**
     * Queues the negated flag; the release takes effect on the next update.
     */
    public final void keyReleased(int keyCode) {
        int action;
        if((action = keyToFlag(keyCode)) != 0 && queueSize < keyQueue.length) {
            synchronized(keyQueue) {
                keyQueue[queueSize++] = -action;
            }
        }
    }

    public final void clearFlags(int mask) {
        keyBits &= ~mask;
    }

    /**
     * Clears the sub bits and the 524288 bit of keyBits.
     */
    public final void clearMoveFlags() {
        keySubBits = 0;
        clearFlags(524288);
    }

    /**
     * Writes value in decimal into out and trims out to the characters written. Divisors run from
     * one billion down to 1; leading zeros are skipped, and the minus sign goes just before the
     * first non-zero digit. Worked example: -305 gives '-', '3', '0', '5' with length 4, and 0
     * gives "0".
     */
    public final void formatNumber(int value, boolean pad, Text out) {
        texts.getText(3);
        boolean neg;
        if((neg = value < 0)) {
            value = -value;
        }
        int pos = 0;
        if(value == 0) {
            out.setCharAt(0, '0');
            pos = 1;
        } else {
            boolean started = false;
            for(int divisor = 1000000000; divisor > 0; divisor /= 10) {
                int digit;
                if((digit = value / divisor) != 0 || started) {
                    if(neg && !started) {
                        out.setCharAt(0, '-');
                        pos++;
                    }
                    started = true;
                    out.setCharAt(pos, (char)(digit + 48));
                    pos++;
                }
                value -= digit * divisor;
            }
        }
        out.setLength(pos);
    }

    /**
     * Sets the selected item in Settings and the focus index in BaseScreen back to -1.
     */
    public static void resetSelection() {
        Settings.selectedItem = -1;
        BaseScreen.focusIndex = -1;
    }

    /**
     * Draws five slanted bars 5 px apart, each an 8 px high parallelogram filled as two triangles.
     * Bars below lit use the first colour, bars below shown the second, and the rest the third.
     * With blink set, the last shown bar takes the third colour whenever frameCounter % 5 is 0 or
     * 1. Example: lit 2 and shown 4 give two bars of the first colour, one of the second, and a
     * blinking fourth.
     */
    public static void drawTriangleRow(Graphics g, int x, int y, int lit, int shown, int unused, boolean blink) {
        int[] pts = new int[8];
        for(int i = 0; i < 5; i++) {
            int px = x + i * 5;
            pts[0] = px;
            pts[1] = y;
            pts[2] = px + 3;
            pts[3] = y;
            pts[4] = px + 3 - 5;
            pts[5] = y + 8;
            pts[6] = px - 5;
            pts[7] = y + 8;
            if(i < lit) {
                g.setColor(14237696);
            } else if(i < shown && (!blink || i != shown - 1 || frameCounter % 5 >= 2)) {
                g.setColor(14776840);
            } else {
                g.setColor(4013373);
            }
            // j takes the values 2 and 4, so the two triangles share the first corner and split
            // the parallelogram along a diagonal.
            for(int j = 2; j < pts.length - 2; j += 2) {
                g.fillTriangle(0 + pts[0], 0 + pts[1], 0 + pts[j], 0 + pts[j + 1], 0 + pts[j + 2], 0 + pts[j + 3]);
            }
        }
    }

    /**
     * Mode 1: arg is a timeout in milliseconds, and autoSkip comes from skip.
     */
    public final void startSlotRight(int text, int icon, int slot, int side, int arg, boolean skip) {
        startSlot(text, icon, slot, side, 1, arg, skip);
    }

    /**
     * Mode 0: arg is the key flag that dismisses the slot.
     */
    public final void startSlotLeft(int text, int icon, int slot, int side, int arg, boolean skip) {
        startSlot(text, icon, slot, side, 0, arg, skip);
    }

    /**
     * Mode 2: arg is the key flag, and skipping is always allowed.
     */
    public final void startSlotCenter(int text, int icon, int slot, int side, int arg) {
        startSlot(text, icon, slot, side, 2, arg, true);
    }

    /**
     * Fills the slot and puts it in state 1, so update starts the slide on the next tick. Modes 0
     * and 2 make it the active slot whose key is checked; mode 1 leaves activeSlot as it was. The
     * Effect for each slot is created once and reused. lastKey is cleared so that a press made
     * before the slot appeared cannot dismiss it.
     */
    private void startSlot(int text, int icon, int slot, int side, int mode, int arg, boolean autoSkip) {
        slotText[slot] = text;
        slotIcon[slot] = icon;
        slotSide[slot] = side;
        slotTarget[slot] = -1;
        slotMode[slot] = mode;
        if(mode != 0 && mode != 2) {
            slotTimer[slot] = arg;
        } else {
            slotValue[slot] = arg;
            activeSlot = slot;
        }
        slotState[slot] = 1;
        skipAllowed = autoSkip;
        if(slotEffects[slot] == null) {
            slotEffects[slot] = new Effect();
        }
        lastKey = 0;
    }

    /**
     * Sets the entry position for each state: the slide-in states start at barRight, while the
     * shown, paged and slide-out states start at 0. Going idle clears skipAllowed, so the scene
     * updates again.
     */
    public final void setSlotState(int index, int state) {
        switch(state) {
        case 0:
            skipAllowed = false;
            break;

        case 2:
            slotPos[index] = barRight;
            break;

        case 3:
            slotPos[index] = barRight;
            break;

        case 4:
            slotPos[index] = 0;
            break;

        case 5:
            slotPos[index] = 0;
            break;

        case 6:
            slotPos[index] = 0;
            break;

        default:
            break;
        }
        slotState[index] = state;
    }

    /**
     * Draws each slot from its state; states 0 and 1 draw nothing and no label. A side 0 panel
     * sits at x = -slotPos - 1 and a side 1 panel at x = slotPos, so both are in place at slotPos
     * 0 and mostly off screen at 220. snapX follows the panel edge for the label drawn below.
     */
    public final void paintSlots(Graphics g) {
        int snapX = 0;
        for(int i = 0; i < 3; i++) {
            boolean active = true;
            switch(slotState[i]) {
            case 0:
                active = false;
                break;

            case 1:
                active = false;
                break;

            case 2:
            case 5: {
                int ox;
                int cx;
                if(slotSide[i] == 0) {
                    ox = 1;
                    cx = 0 - slotPos[i];
                    snapX = 0 - slotPos[i];
                } else {
                    ox = 240;
                    cx = screenWidth + slotPos[i];
                    snapX = screenWidth + slotPos[i];
                }
                g.setColor(0);
                g.fillRect(cx - ox, rowY[i], 240, barHeight);
                g.setColor(14579720);
                g.drawRect(cx - ox, rowY[i], 240, barHeight);
                break;
            }

            // In state 3 the panel is in place and only the text slides: side 0 text starts at 7 +
            // slotPos, side 1 text at -slotPos.
            case 3: {
                int ox;
                int cx;
                int tx;
                if(slotSide[i] == 0) {
                    ox = 1;
                    cx = 0;
                    snapX = 0;
                    tx = 7 + slotPos[i];
                } else {
                    ox = 240;
                    cx = screenWidth;
                    snapX = screenWidth;
                    tx = -slotPos[i];
                }
                g.setColor(0);
                g.fillRect(cx - ox, rowY[i], 240, barHeight);
                g.setColor(14579720);
                g.drawRect(cx - ox, rowY[i], 240, barHeight);
                if(texts.measure(TextFactory.build(slotText[i], null), 2, barInnerWidth) > maxPenalty) {
                    texts.drawBar(2, tx, rowY[i] + 4, 20, 0, maxPenalty);
                    break;
                }
                sprites.drawText(TextFactory.build(slotText[i], null), 20, tx, rowY[i] + 4, tx + barInnerWidth);
                break;
            }

            case 4: {
                int ox;
                int cx;
                int tx;
                if(slotSide[i] == 0) {
                    ox = 1;
                    cx = 0;
                    snapX = 0;
                    tx = 7;
                } else {
                    ox = 240;
                    cx = screenWidth;
                    snapX = screenWidth;
                    tx = 5;
                }
                g.setColor(0);
                g.fillRect(cx - ox, rowY[i], 240, barHeight);
                g.setColor(14579720);
                g.drawRect(cx - ox, rowY[i], 240, barHeight);
                // A shown slot whose measured text exceeds maxPenalty switches to the paged state
                // 6 with its counter at 0, except in mode 2.
                if(texts.measure(TextFactory.build(slotText[i], null), 2, barInnerWidth) > maxPenalty && slotMode[i] != 2) {
                    penalty = 0;
                    setSlotState(i, 6);
                    break;
                }
                sprites.drawText(TextFactory.build(slotText[i], null), 20, tx, rowY[i] + 4, tx + barInnerWidth);
                break;
            }

            case 6: {
                int ox;
                int cx;
                int tx;
                if(slotSide[i] == 0) {
                    ox = 1;
                    cx = 0;
                    snapX = 0;
                    tx = 7;
                } else {
                    ox = 240;
                    cx = screenWidth;
                    snapX = screenWidth;
                    tx = 5;
                }
                g.setColor(0);
                g.fillRect(cx - ox, rowY[i], 240, barHeight);
                g.setColor(14579720);
                g.drawRect(cx - ox, rowY[i], 240, barHeight);
                // The slot stays paged while penalty is below the measured value, then slides out.
                int lines = texts.measure(TextFactory.build(slotText[i], null), 2, barInnerWidth);
                if(penalty < lines) {
                    texts.drawBar(2, tx, rowY[i] + 4, 20, penalty, maxPenalty);
                    break;
                }
                setSlotState(i, 5);
                break;
            }

            default:
                break;
            }
            // The label picks a text id from slotIcon in pairs (1 and 2 share one, and so on up to
            // 12), or 22 otherwise. Row 0 pins it near the left edge 38 px lower, and row 2
            // against the right edge 39 px higher; for example, a 50 px wide label on row 2 starts
            // at x 192. Row 1 keeps snapX from the panel.
            if(active) {
                int icon;
                switch(slotIcon[i]) {
                case 1:
                case 2:
                    icon = 145;
                    break;

                case 3:
                case 4:
                    icon = 147;
                    break;

                case 5:
                case 6:
                    icon = 149;
                    break;

                case 7:
                case 8:
                    icon = 146;
                    break;

                case 9:
                case 10:
                    icon = 148;
                    break;

                case 11:
                case 12:
                    icon = 150;
                    break;

                default:
                    icon = 22;
                    break;
                }
                int labelY = rowY[i] + texts.fontHeight(1) + 2;
                int labelW = texts.textWidth(icon, 1) + 4;
                if(i == 0) {
                    snapX = 2;
                    labelY += 38;
                } else if(i == 2) {
                    snapX = 240 - labelW + 2;
                    labelY -= 39;
                }
                g.setColor(14579720);
                g.fillRect(snapX - 2, labelY, labelW, texts.fontHeight(1));
                g.setColor(14579720);
                texts.drawText(icon, 1, snapX, labelY, 4);
            }
        }
        // The band at the bottom of the screen is drawn while the active slot waits for a key.
        if(isSlotInteractive()) {
            sprites.drawLayout(g, 11, 0, 295, 240, 320, 0, false);
        }
    }

    public static boolean isSlotInteractive() {
        return slotState[activeSlot] != 0 && slotMode[activeSlot] == 0;
    }

    /**
     * Fills a triangle with its tip at (x2, y2) and a base centred on (x1, y1), offset 3 units
     * each way along the perpendicular of the line after scaling by len. Nothing is drawn when len
     * is 0, which also avoids dividing by it.
     */
    public static void drawArrow(Graphics g, int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        int len;
        if((len = FixedMath.sqrt(dx * dx + dy * dy) >> 8) != 0) {
            int ux = (dx << 16) / len;
            int uy = (dy << 16) / len;
            int px = -uy;
            int py = ux;
            g.fillTriangle(x1 + (px * -3 >> 16), y1 + (py * -3 >> 16), x1 + (px * 3 >> 16), y1 + (py * 3 >> 16), x2, y2);
        }
    }

    public final void requestBackground() {
        needsBackground = true;
    }

    /**
     * Runs the garbage collector, yields, then sleeps 15 ms, giving memory time to be freed
     * between image loads and releases. An interrupt just ends the sleep early.
     */
    public static final void yieldFrame() {
        System.gc();
        Thread.yield();
        try {
            Thread.sleep(15L);
        } catch(InterruptedException e) {
            return;
        }
    }

    /**
     * true yields at once; false puts the yield off to the end of the next update tick.
     */
    public final void setDeferRedraw(boolean immediate) {
        if(immediate) {
            yieldFrame();
            deferRedraw = false;
            return;
        }
        deferRedraw = true;
    }

    public final BaseScreen getScene() {
        return scene;
    }

    /**
     * Takes effect on the next update tick, not here; index -1 cancels a pending change.
     */
    public static void setPendingScreen(int index, int param) {
        pendingScreen = index;
        pendingArg = param;
    }

    /**
     * Inclusive at both ends and accepts the bounds in either order, so randomRange(5, 2) returns
     * 2 to 5. max - min + 1 must be positive for nextInt.
     */
    public final int randomRange(int min, int max) {
        if(min > max) {
            int tmp = max;
            max = min;
            min = tmp;
        }
        return min + random.nextInt(max + 1 - min);
    }

    public final int randomPercent() {
        return randomRange(0, 99);
    }

    public final void playSfxIfOn() {
        if(sfxOn) {
            sound.playSfx();
        }
    }

    public static boolean isSfxOn() {
        return sfxOn;
    }

    /**
     * Turning sound on plays the effect once as feedback; the setting is saved either way.
     */
    public final void setSfxOn(boolean value) {
        sfxOn = value;
        if(value) {
            playSfxIfOn();
        }
        saveSettings();
    }

    public final boolean isLatched(int index) {
        return latched[index];
    }

    public final void clearLatch(int index) {
        latched[index] = false;
    }

    /**
     * With two modes, forward and back both flip between 0 (off) and 1 (on). Turning music on with
     * no remembered track plays track 1 through startTrack inside the forcedPlay window; otherwise
     * the remembered track is queued again. Both paths save the settings.
     */
    public final void toggleMusic(boolean forward) {
        int delta = forward ? 1 : -1;
        musicMode += delta;
        if(musicMode < 0) {
            musicMode += 2;
        }
        musicMode %= 2;
        switch(musicMode) {
        case 0:
            musicOn = false;
            sound.setMusicOn(musicOn);
            forcedPlay = false;
            pendingMusic = false;
            musicMode = 0;
            saveSettings();
            return;

        case 1:
            musicOn = true;
            sound.setMusicOn(musicOn);
            if(musicTrack == -1) {
                forcedPlay = true;
                startTrack(1, true);
                forcedPlay = false;
            } else {
                forcedPlay = false;
                pendingMusic = false;
                queueLevelMusic(musicTrack);
            }
            musicMode = 1;
            saveSettings();
            break;

        default:
            break;
        }
    }

    public final void playTrack(int idx) {
        startTrack(idx, false);
    }

    /**
     * Plays only while forcedPlay is set and index has a non-negative entry in
     * Timeline.trackLengths; a loop request passes 0 to setLoop, otherwise 1.
     */
    private void startTrack(int index, boolean loop) {
        if(Timeline.trackLengths.length > index && Timeline.trackLengths[index] >= 0 && forcedPlay) {
            yieldFrame();
            sound.selectTrack(1);
            sound.setLoop(loop ? 0 : 1);
            sound.playTrack(index);
            idleTicks = 0;
        }
    }

    /**
     * While hidden or in the menu, the track is only remembered and pendingMusic cleared, so a
     * later call can start it. Otherwise nothing plays while a track is pending or forced. A
     * different previous track is stopped, and -1 selects track 1 without playing anything.
     */
    public final void queueLevelMusic(int trackIndex) {
        if(!hidden && !menuOpen) {
            int playing = musicTrack;
            musicTrack = trackIndex;
            if(!pendingMusic && !forcedPlay) {
                if(playing != trackIndex && playing != -1) {
                    sound.stopTrack(playing);
                }
                if(trackIndex == -1) {
                    sound.selectTrack(1);
                    return;
                }
                // Java precedence groups this as length <= trackIndex || (entry >= 0 && musicOn).
                if(Timeline.trackLengths.length <= trackIndex || Timeline.trackLengths[trackIndex] >= 0 && musicOn) {
                    yieldFrame();
                    sound.selectTrack(-1);
                    sound.setLoop(0);
                    sound.playTrack(trackIndex);
                    pendingMusic = true;
                }
                return;
            }
            return;
        }
        pendingMusic = false;
        musicTrack = trackIndex;
    }

    public final void cancelMusic() {
        stopQueuedMusic(false);
    }

    /**
     * Without force it stops only a track that queueLevelMusic started; with force it stops the
     * remembered track whatever started it. When a track is stopped, musicTrack becomes -1.
     */
    public final void stopQueuedMusic(boolean force) {
        if(!force && !pendingMusic) {
            return;
        }
        pendingMusic = false;
        if(musicTrack != -1) {
            sound.stopTrack(musicTrack);
            musicTrack = -1;
            yieldFrame();
        }
    }

    /**
     * Loads every entry whose group mask shares a bit with mask. Each image is retried until
     * SpriteFrames reports success, with a 16 ms sleep and a collection between tries, so the call
     * blocks until all are loaded. For example, mask 16 selects the entries whose mask has bit 4
     * set.
     */
    private void loadResources(long mask) {
        ResourceLoader loader = resources;
        for(int i = 0; resourceMasks[i << 1] != -1L; i++) {
            if((resourceMasks[(i << 1) + 1] & mask) != 0L) {
                int id = (int)resourceMasks[i << 1];
                for(boolean loaded = SpriteFrames.loadImage(loader, id); !loaded; loaded = SpriteFrames.loadImage(loader, id)) {
                    try {
                        Thread.sleep(16L);
                        System.gc();
                    } catch(InterruptedException e) {
                    }
                }
            }
        }
    }

    /**
     * Releases every entry whose group shares a bit with mask, the same set loadResources would
     * load.
     */
    public static void releaseResources(long mask, int ignored) {
        for(int i = 0; resourceMasks[i << 1] != -1L; i++) {
            if((resourceMasks[(i << 1) + 1] & mask) != 0L) {
                SpriteFrames.releaseImage((int)resourceMasks[i << 1], 0);
            }
        }
    }

    /**
     * Yields before the scan and before each sprite, so memory can be reclaimed between loads.
     */
    public final void loadLayoutImages(int flags) {
        yieldFrame();
        // layoutImageSets is a flat list of (sprite id, flag mask) pairs ended by -1.
        for(int i = 0; layoutImageSets[i] != -1; i += 2) {
            if((layoutImageSets[i + 1] & flags) != 0) {
                yieldFrame();
                sprites.loadSprite(layoutImageSets[i]);
            }
        }
    }

    /**
     * Yields after unloading, so the freed images can be collected before the next allocation.
     */
    public final void releaseLayoutImages(int flags) {
        for(int i = 0; layoutImageSets[i] != -1; i += 2) {
            if((layoutImageSets[i + 1] & flags) != 0) {
                sprites.unloadSprite(layoutImageSets[i]);
            }
        }
        yieldFrame();
    }

    /**
     * These helpers zero every element in place; a null array throws a NullPointerException on its
     * length.
     */
    public static final void clearBools(boolean[] array, boolean ignored) {
        for(int i = 0; i < array.length; i++) {
            array[i] = false;
        }
    }

    public static final void clearShorts(short[] array, int unused) {
        for(int i = 0; i < array.length; i++) {
            array[i] = 0;
        }
    }

    public static final void clearInts(int[] array, int unused) {
        for(int i = 0; i < array.length; i++) {
            array[i] = 0;
        }
    }

    public static final void clearIntRows(int[][] rows, int unused) {
        for(int i = 0; i < rows.length; i++) {
            clearInts(rows[i], 0);
        }
    }

    public static final int indexOfByte(int value, byte[] array) {
        return indexOfByte(value, array, 0);
    }

    /**
     * Linear search from start, returning -1 when nothing matches. The byte is sign-extended, so
     * only values from -128 to 127 can match; 200 never does.
     */
    public static final int indexOfByte(int value, byte[] array, int start) {
        for(; start < array.length; start++) {
            if(array[start] == value) {
                return start;
            }
        }
        return -1;
    }

    /**
     * Counts matches using the same sign-extended comparison.
     */
    public static final int countByte(int value, byte[] array) {
        int count = 0;
        for(int i = 0; i < array.length; i++) {
            if(array[i] == value) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns a new array, so callers can change it without touching the table; null stays null.
     */
    private static int[] copyInts(int[] src) {
        if(src == null) {
            return null;
        }
        int[] dst = new int[src.length];
        System.arraycopy(src, 0, dst, 0, src.length);
        return dst;
    }

    /**
     * Values used when no settings record exists: music off, sound on.
     */
    private static void resetSettings() {
        musicOn = false;
        sfxOn = true;
    }

    /**
     * Needs the unit and event tables loaded. latched, stars and progress are allocated on first
     * use and reused afterwards, so arrays handed out earlier stay valid. Each unit's five
     * progress levels start at its table minimum, unlockMask is emptied, and availability is
     * rebuilt from that empty mask.
     */
    public final void initDefaults() {
        int count = unitNameIds.length;
        if(latched == null) {
            latched = new boolean[7];
        }
        for(byte i = 0; i < 7; i++) {
            latched[i] = false;
        }
        careerStarted = false;
        dataValid = true;
        rank = 0;
        careerCar = 0;
        unlockMask = 0;
        if(stars == null) {
            stars = new byte[eventCount];
        }
        byte[] starArr = stars;
        for(int i = 0; i < starArr.length; i++) {
            starArr[i] = 0;
        }
        if(progress == null) {
            progress = new byte[count][5];
        }
        totalPoints = 0;
        for(int i = 0; i < count; i++) {
            progress[i][0] = (byte)minTopSpeedLevels[i];
            progress[i][1] = (byte)minAccelLevels[i];
            progress[i][2] = (byte)minBuys[i];
            progress[i][3] = (byte)minNitroLevels[i];
            progress[i][4] = (byte)minSpeeds[i];
        }
        completionShown = false;
        evaluateAvailability();
        mapSelection = 0;
    }

    /**
     * Save record layout: int 7; a byte with eventCount; dataValid; careerStarted; rank;
     * careerCar; 5 progress bytes per unit; totalPoints; unlockMask; one star byte per event;
     * completionShown. This must stay in step with saveProgress().
     */
    private void loadSaveData() {
        RecordStore rs = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            rs = RecordStore.openRecordStore("nfs12dat_3D", false);
            byte[] bytes = rs.getRecord(1);
            bais = new ByteArrayInputStream(bytes);
            dis = new DataInputStream(bais);
            int magic = dis.readInt();
            byte storedCount = dis.readByte();
            // A record with another event count is rejected and replaced with defaults, since its
            // layout would not line up with the tables.
            if(magic == 7 && storedCount == eventCount) {
                dataValid = dis.readBoolean();
                careerStarted = dis.readBoolean();
                rank = dis.readByte();
                careerCar = dis.readByte();
                int count = unitNameIds.length;
                for(int i = 0; i < count; i++) {
                    for(int j = 0; j < 5; j++) {
                        progress[i][j] = dis.readByte();
                    }
                }
                totalPoints = dis.readByte();
                unlockMask = dis.readInt();
                for(int i = 0; i < eventCount; i++) {
                    stars[i] = dis.readByte();
                }
                completionShown = dis.readBoolean();
                evaluateAvailability();
            } else {
                initDefaults();
                saveProgress();
            }
        } catch(RecordStoreNotFoundException e) {
            // A missing store gives defaults without writing one. Any other exception is ignored,
            // keeping whatever was read before it.
            initDefaults();
        } catch(Exception e) {
        }
        try {
            dis.close();
        } catch(Exception e) {
        }
        try {
            bais.close();
        } catch(Exception e) {
        }
        if(rs != null) {
            try {
                rs.closeRecordStore();
            } catch(Exception e) {
            }
        }
    }

    /**
     * Writes int 7 and the two flags as record 1, adding the record when the store is empty and
     * overwriting it otherwise. Returns false if any step threw, including a close.
     */
    private static boolean saveSettings() {
        boolean error = false;
        RecordStore rs = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(7);
            dos.writeBoolean(musicOn);
            dos.writeBoolean(sfxOn);
            byte[] bytes = baos.toByteArray();
            rs = RecordStore.openRecordStore("nfs12set_3D", true);
            if(rs.getNumRecords() == 0) {
                rs.addRecord(bytes, 0, bytes.length);
            } else {
                rs.setRecord(1, bytes, 0, bytes.length);
            }
        } catch(Exception e) {
            error = true;
        }
        try {
            dos.close();
        } catch(Exception e) {
            error = true;
        }
        try {
            baos.close();
        } catch(Exception e) {
            error = true;
        }
        if(rs != null) {
            try {
                rs.closeRecordStore();
            } catch(Exception e) {
                error = true;
            }
        }
        return !error;
    }

    /**
     * Writes the fields in exactly the order loadSaveData reads them, as record 1 of the progress
     * store. Returns false when any step threw.
     */
    public final boolean saveProgress() {
        boolean error = false;
        RecordStore rs = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            int count = unitNameIds.length;
            dos.writeInt(7);
            dos.writeByte(eventCount);
            dos.writeBoolean(dataValid);
            dos.writeBoolean(careerStarted);
            dos.writeByte(rank);
            dos.writeByte(careerCar);
            for(int i = 0; i < count; i++) {
                for(int j = 0; j < 5; j++) {
                    dos.writeByte(progress[i][j]);
                }
            }
            dos.writeByte(totalPoints);
            dos.writeInt(unlockMask);
            for(int i = 0; i < eventCount; i++) {
                dos.writeByte(stars[i]);
            }
            dos.writeBoolean(completionShown);
            byte[] bytes = baos.toByteArray();
            rs = RecordStore.openRecordStore("nfs12dat_3D", true);
            if(rs.getNumRecords() == 0) {
                rs.addRecord(bytes, 0, bytes.length);
            } else {
                rs.setRecord(1, bytes, 0, bytes.length);
            }
        } catch(Exception e) {
            error = true;
        }
        try {
            dos.close();
        } catch(Exception e) {
            error = true;
        }
        try {
            baos.close();
        } catch(Exception e) {
            error = true;
        }
        if(rs != null) {
            try {
                rs.closeRecordStore();
            } catch(Exception e) {
                error = true;
            }
        }
        return !error;
    }

    /**
     * Only dataValid is changed and saved; isDataValid reports false until initDefaults runs
     * again.
     */
    public final void resetProgress() {
        dataValid = false;
        saveProgress();
    }

    public static boolean isDataValid() {
        return dataValid;
    }

    /**
     * Returns the unit's starting level for a field, the same value initDefaults uses; fields
     * outside 0 to 4 give 5.
     */
    public final byte getProgressField(int unit, int field) {
        switch(field) {
        case 0:
            return (byte)minTopSpeedLevels[unit];

        case 1:
            return (byte)minAccelLevels[unit];

        case 2:
            return (byte)minBuys[unit];

        case 3:
            return (byte)minNitroLevels[unit];

        case 4:
            return (byte)minSpeeds[unit];

        default:
            return 5;
        }
    }

    public static byte getProgress(int unit, int field) {
        return progress[unit][field];
    }

    /**
     * Raises one field by one unless that would pass the unit's maximum, and saves in both cases.
     * Example: a field at 3 with maximum 4 becomes 4, and another call leaves it at 4. An unknown
     * field is capped at 5.
     */
    public final void incrementProgress(int unit, int field) {
        byte next = (byte)(progress[unit][field] + 1);
        byte max;
        switch(field) {
        case 0:
            max = (byte)maxTopSpeedLevels[unit];
            break;

        case 1:
            max = (byte)maxAccelLevels[unit];
            break;

        case 2:
            max = (byte)maxBuys[unit];
            break;

        case 3:
            max = (byte)maxNitroLevels[unit];
            break;

        case 4:
            max = (byte)maxSpeeds[unit];
            break;

        default:
            max = 5;
            break;
        }
        if(next <= max) {
            progress[unit][field] = next;
        }
        saveProgress();
    }

    public final void markCareerStarted() {
        careerStarted = true;
        saveProgress();
    }

    public static byte getCareerCar() {
        return careerCar;
    }

    public static void setCareerCar(byte id) {
        careerCar = id;
    }

    public final int totalStars() {
        int total = 0;
        for(int i = 0; i < eventCount; i++) {
            total += stars[i];
        }
        return total;
    }

    /**
     * Adds the event's own stars to those of its linked events. index must be 0 to 6, since
     * linkIds rows exist only for those events.
     */
    public final int starsForCourse(int index) {
        int sum = stars[index];
        for(int i = 0; i < linkIds[index].length; i++) {
            int linked = linkIds[index][i];
            sum += stars[linked];
        }
        return sum;
    }

    /**
     * Keeps the best result: a lower value leaves the entry unchanged, but progress is saved
     * either way.
     */
    public final void addStars(int id, byte value) {
        if(stars[id] < value) {
            stars[id] = value;
        }
        saveProgress();
    }

    public static byte getStars(int id) {
        return stars[id];
    }

    public final void setRaceTime(int time) {
        raceTime = time;
    }

    public final byte[] getShownCars() {
        return shownCars;
    }

    public final void setShownCars(byte[] shownCars) {
        this.shownCars = shownCars;
    }

    /**
     * Resource 108 is opened twice: once for the count, then again to read the rows after it. Each
     * row is a type byte, an id short, a flag byte and an offset int, and only ids and flags are
     * kept. An IOException leaves both arrays unset.
     */
    private void loadTrackTable() {
        try {
            InputStream is = resources.openStream(108);
            DataInputStream dis = new DataInputStream(is);
            trackTableSize = dis.readByte();
            dis.close();
            System.gc();
            byte count = trackTableSize;
            byte[] types = new byte[count];
            short[] ids = new short[count];
            byte[] flags = new byte[count];
            int[] offsets = new int[count];
            InputStream is2 = resources.openStream(108);
            DataInputStream dis2 = new DataInputStream(is2);
            dis2.readByte();
            for(int i = 0; i < count; i++) {
                types[i] = dis2.readByte();
                ids[i] = dis2.readShort();
                flags[i] = dis2.readByte();
                offsets[i] = dis2.readInt();
            }
            dis2.close();
            trackGeometryRows = ids;
            trackFlags = flags;
        } catch(IOException e) {
        }
    }

    public final int getCurrentTrack() {
        return currentTrack;
    }

    public final short getCurrentGeometryRow() {
        return trackGeometryRows[currentTrack];
    }

    public final byte getTrackFlags(int index) {
        return trackFlags[index];
    }

    /**
     * Appends 17 cells, of which percent * 17 / 100 are filled. Example: 50 gives 850 / 100 = 8
     * filled and 9 empty; 100 gives all 17 filled.
     */
    public static Text appendBar(int percent, Text out) {
        int filled = percent * 17 / 100;
        for(int i = 0; i < filled; i++) {
            out.append(filledBar);
        }
        for(int i = filled; i < 17; i++) {
            out.append(emptyBar);
        }
        return out;
    }

    /**
     * Each row of resource 106 is four ints and a count byte, followed by that many entries of
     * three ints and a byte. The fields are assigned only after a full read, so a failed read
     * leaves both unset.
     */
    private void loadSpawnTable() {
        try {
            InputStream is = resources.openStream(106);
            DataInputStream dis = new DataInputStream(is);
            byte count = dis.readByte();
            int[][] rowsRead = new int[count][4];
            int[][][] entries = new int[count][][];
            for(byte i = 0; i < count; i++) {
                rowsRead[i][0] = dis.readInt();
                rowsRead[i][1] = dis.readInt();
                rowsRead[i][2] = dis.readInt();
                rowsRead[i][3] = dis.readInt();
                byte sub = dis.readByte();
                entries[i] = new int[sub][4];
                for(byte j = 0; j < sub; j++) {
                    entries[i][j][0] = dis.readInt();
                    entries[i][j][1] = dis.readInt();
                    entries[i][j][2] = dis.readInt();
                    entries[i][j][3] = dis.readByte();
                }
            }
            dis.close();
            laneGeometry = rowsRead;
            roadSegments = entries;
        } catch(IOException e) {
        }
    }

    public final int[] getLaneGeometry(int index) {
        return laneGeometry[index];
    }

    public final int[][] getRoadSegments(int index) {
        return roadSegments[index];
    }

    /**
     * Every value of each unit row in resource 3 must be read, even values that are not kept, so
     * the next row lines up. The count is an unsigned byte, allowing up to 255 units. Any
     * exception leaves all unit tables unset.
     */
    private void loadUnitData() {
        try {
            InputStream is = resources.openStream(3);
            DataInputStream dis = new DataInputStream(is);
            int count = dis.readUnsignedByte();
            System.gc();
            byte[] indexArr = new byte[count];
            short[] firstArr = new short[count];
            short[] nameArr = new short[count];
            int[] baseArr = new int[count];
            int[] bonusArr = new int[count];
            short[] startArr = new short[count];
            short[] endArr = new short[count];
            short[] rateArr = new short[count];
            short[] sizeArr = new short[count];
            short[][] stepsAArr = new short[count][];
            short[][] stepsBArr = new short[count][];
            short[] colsArr = new short[count];
            short[] rowsArr = new short[count];
            int[] flagsArr = new int[count];
            int[][] boundsArr = new int[count][];
            int[] heightArr = new int[count];
            int[] widthArr = new int[count];
            int[] minLevelsArr = new int[count];
            int[] maxLevelsArr = new int[count];
            int[] minTimesArr = new int[count];
            int[] maxTimesArr = new int[count];
            int[] minBuysArr = new int[count];
            int[] maxBuysArr = new int[count];
            int[] minCostsArr = new int[count];
            int[] maxCostsArr = new int[count];
            int[] minSpeedsArr = new int[count];
            int[] maxSpeedsArr = new int[count];
            int[] extraArr = new int[count];
            int[] doubledArr = new int[count];
            int[] limitsArr = new int[count];
            byte[] stepCountArr = new byte[count];
            int[][] partsAArr = new int[count][];
            int[][] partsCArr = new int[count][];
            int[][] partsBArr = new int[count][];
            for(int i = 0; i < count; i++) {
                indexArr[i] = (byte)i;
                firstArr[i] = dis.readShort();
                nameArr[i] = dis.readShort();
                baseArr[i] = dis.readInt();
                bonusArr[i] = dis.readInt();
                startArr[i] = dis.readShort();
                endArr[i] = dis.readShort();
                rateArr[i] = dis.readShort();
                sizeArr[i] = dis.readShort();
                short[] stepsRowA = new short[11];
                for(int j = 0; j < 11; j++) {
                    stepsRowA[j] = dis.readShort();
                }
                stepsAArr[i] = stepsRowA;
                short[] stepsRowB = new short[11];
                for(int j = 0; j < 11; j++) {
                    stepsRowB[j] = dis.readShort();
                }
                stepsBArr[i] = stepsRowB;
                colsArr[i] = dis.readShort();
                rowsArr[i] = dis.readShort();
                flagsArr[i] = dis.readInt();
                int[] bounds = new int[4];
                for(int k = 0; k < 4; k++) {
                    // Bounds 1 and 3 are scaled by 131072, and bounds 0 and 2 by 85196, except for
                    // units 3, 7 and 8, which use 65536. Width and height come from the scaled
                    // values.
                    if(k != 0 && k != 2) {
                        bounds[k] = FixedMath.mul(dis.readInt(), 131072);
                    } else if(i != 3 && i != 8 && i != 7) {
                        bounds[k] = FixedMath.mul(dis.readInt(), 85196);
                    } else {
                        bounds[k] = FixedMath.mul(dis.readInt(), 65536);
                    }
                }
                boundsArr[i] = bounds;
                heightArr[i] = bounds[3] - bounds[1];
                widthArr[i] = bounds[2] - bounds[0];
                minLevelsArr[i] = dis.readInt();
                maxLevelsArr[i] = dis.readInt();
                minTimesArr[i] = dis.readInt();
                maxTimesArr[i] = dis.readInt();
                minBuysArr[i] = dis.readInt();
                maxBuysArr[i] = dis.readInt();
                minCostsArr[i] = dis.readInt();
                maxCostsArr[i] = dis.readInt();
                minSpeedsArr[i] = dis.readInt();
                maxSpeedsArr[i] = dis.readInt();
                // These two values are read to keep the stream aligned and are not stored in any
                // field.
                extraArr[i] = dis.readInt();
                doubledArr[i] = 2 * dis.readInt();
                limitsArr[i] = dis.readInt();
                byte steps = dis.readByte();
                stepCountArr[i] = steps;
                partsAArr[i] = new int[steps];
                partsCArr[i] = new int[steps];
                partsBArr[i] = new int[steps];
                for(int j = 0; j < steps; j++) {
                    partsAArr[i][j] = dis.readInt();
                    // carGearMaxSpeed is shifted left by 12. Each carGearMinSpeed entry after the first
                    // is derived from the previous carGearMaxSpeed entry, and carGearMinSpeed[0] is
                    // always 0.
                    partsBArr[i][j] = dis.readInt() << 12;
                    if(j == 0) {
                        partsCArr[i][j] = 0;
                    } else {
                        partsCArr[i][j] = FixedMath.mul(partsBArr[i][j - 1], 54613);
                    }
                }
            }
            // The local arrays are published only once the whole resource has been read.
            unitNameIds = nameArr;
            scoreBase = baseArr;
            scoreBonus = bonusArr;
            startFrames = startArr;
            endFrames = endArr;
            frameRates = rateArr;
            frameSizes = sizeArr;
            stepsA = stepsAArr;
            stepsB = stepsBArr;
            cols = colsArr;
            rows = rowsArr;
            unitFlags = flagsArr;
            unitBounds = boundsArr;
            unitHeights = heightArr;
            unitWidths = widthArr;
            minTopSpeedLevels = minLevelsArr;
            maxTopSpeedLevels = maxLevelsArr;
            minAccelLevels = minTimesArr;
            maxAccelLevels = maxTimesArr;
            minBuys = minBuysArr;
            maxBuys = maxBuysArr;
            minNitroLevels = minCostsArr;
            maxNitroLevels = maxCostsArr;
            minSpeeds = minSpeedsArr;
            maxSpeeds = maxSpeedsArr;
            unitLimits = limitsArr;
            gearCounts = stepCountArr;
            carGearAccel = partsAArr;
            carGearMinSpeed = partsCArr;
            carGearMaxSpeed = partsBArr;
        } catch(Exception e) {
        }
    }

    /**
     * Fixed lookup from a small index to an id; any input not listed gives -1.
     */
    public static int mapRoute(int i) {
        switch(i) {
        case 0:
            return 516;

        case 1:
            return 0;

        case 2:
            return 85;

        case 3:
            return 456;

        case 4:
            return 443;

        default:
            return -1;
        }
    }

    private static int prizeKindTextId(int i) {
        switch(i) {
        case 0:
            return 270;

        case 1:
            return 271;

        case 2:
            return 272;

        case 3:
            return 273;

        case 4:
            return 274;

        default:
            return -1;
        }
    }

    /**
     * Negative indices are treated as unit 0.
     */
    public final short getUnitNameId(int index) {
        if(index < 0) {
            index = 0;
        }
        return unitNameIds[index];
    }

    /**
     * Tests bit 3 (value 8) of the unit's flags; shuffle draws only from units that have it.
     */
    private boolean isTrafficCar(int index) {
        return (unitFlags[index] & 8) != 0;
    }

    /**
     * Cycles through shuffleOrder. With the one-element array made in the static block, it returns
     * shuffleOrder[0] on every call.
     */
    public final int nextShuffled() {
        shuffleIndex %= shuffleOrder.length;
        return shuffleOrder[shuffleIndex++];
    }

    public static int[] getShuffleOrder() {
        return shuffleOrder;
    }

    /**
     * Collects the units with flag bit 3, swaps random pairs 128 times, and copies the first
     * shuffleOrder.length of them into shuffleOrder. There must be at least that many such units.
     */
    public final void shuffle() {
        int total = unitNameIds.length;
        int selected = 0;
        for(int i = 0; i < total; i++) {
            if(isTrafficCar(i)) {
                selected++;
            }
        }
        int[] candidates = new int[selected];
        int pos = 0;
        for(int i = 0; i < total; i++) {
            if(isTrafficCar(i)) {
                candidates[pos] = i;
                pos++;
            }
        }
        for(int i = 0; i < 128; i++) {
            int first = randomRange(0, candidates.length - 1);
            int second = randomRange(0, candidates.length - 1);
            if(first != second) {
                int t = candidates[first];
                candidates[first] = candidates[second];
                candidates[second] = t;
            }
        }
        for(int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = candidates[i];
        }
    }

    public final short getStartFrame(int index) {
        return startFrames[index];
    }

    public final short getEndFrame(int index) {
        return endFrames[index];
    }

    public static short mapIcon(int i, boolean flag) {
        switch(i) {
        case 30:
            if(flag) {
                return 494;
            }
            return 493;

        case 31:
            return 495;

        default:
            return -1;
        }
    }

    public final short getFrameRate(int index) {
        return frameRates[index];
    }

    public final short getFrameSize(int index) {
        return frameSizes[index];
    }

    public final short[] getStepsA(int index) {
        return stepsA[index];
    }

    /**
     * Widened to long before the 20-bit shift, so large table values do not overflow; 3 becomes
     * 3145728.
     */
    public final long getScoreBase(int index) {
        return (long)scoreBase[index] << 20;
    }

    public final long getScoreBonus(int index) {
        return (long)scoreBonus[index] << 20;
    }

    public final short[] getStepsB(int index) {
        return stepsB[index];
    }

    public final short getCols(int index) {
        return cols[index];
    }

    public final short getRows(int index) {
        return rows[index];
    }

    public final int[] getUnitBounds(int index) {
        return unitBounds[index];
    }

    public final int getUnitWidth(int index) {
        return unitWidths[index];
    }

    public final int getUnitHeight(int index) {
        return unitHeights[index];
    }

    public final int getMinAccelLevel(int index) {
        return minAccelLevels[index];
    }

    public final int getMinBuy(int index) {
        return minBuys[index];
    }

    public final int getMinSpeed(int index) {
        return minSpeeds[index];
    }

    public final int getMinNitroLevel(int index) {
        return minNitroLevels[index];
    }

    public static int getAccelLevel(int index) {
        return progress[index][1];
    }

    public static int getProgressC(int index) {
        return progress[index][2];
    }

    public static int getProgressE(int index) {
        return progress[index][4];
    }

    public static int getNitroLevel(int index) {
        return progress[index][3];
    }

    public final byte getGearCount() {
        int index = currentUnit;
        return gearCounts[index];
    }

    public final byte getGearCountAt(int index) {
        return gearCounts[index];
    }

    public final int getCarGearMaxSpeed(int unit, byte part) {
        return carGearMaxSpeed[unit][part];
    }

    /**
     * minSpeeds holds 1-based levels, so level 1 reads entry 0.
     */
    public final int getLevelTime() {
        return LevelData.levelTimes[minSpeeds[currentUnit] - 1];
    }

    /**
     * Resource 92 is read twice, like the track table. Each row is an id short, a kind byte, an x
     * short and an interval int. An exception keeps the rows read so far.
     */
    private void loadSpawnList() {
        try {
            InputStream is = resources.openStream(92);
            DataInputStream dis = new DataInputStream(is);
            byte count = dis.readByte();
            dis.close();
            System.gc();
            spawnIds = new short[count];
            spawnKinds = new short[count];
            spawnX = new short[count];
            spawnIntervals = new int[count];
            InputStream is2 = resources.openStream(92);
            DataInputStream dis2 = new DataInputStream(is2);
            byte count2 = dis2.readByte();
            for(int i = 0; i < count2; i++) {
                spawnIds[i] = dis2.readShort();
                spawnKinds[i] = (short)dis2.readByte();
                spawnX[i] = dis2.readShort();
                spawnIntervals[i] = dis2.readInt();
            }
            dis2.close();
        } catch(Exception e) {
        }
    }

    public final int getSpawnKind(int index) {
        return spawnKinds[index];
    }

    public final int getSpawnInterval(int index) {
        return spawnIntervals[index];
    }

    /**
     * The count is the number of rows allocated from resource 92.
     */
    public final int getSpawnCount() {
        return spawnKinds.length;
    }

    public final int getCurrentUnit() {
        return currentUnit;
    }

    public final void setCurrentUnit(int i) {
        currentUnit = i;
    }

    /**
     * A first pass reads the event count. The second pass reads a fixed block of fields per event,
     * followed by counted lists for rewards, offered cars, opponents, params, prizes, segments and
     * hits. Some pairs are read in a different order from their declaration (stars before max
     * places, segment B before A, hit kinds before frames), so the reads must not be reordered to
     * match the names.
     */
    private void loadEventTables() {
        try {
            InputStream is = resources.openStream(62);
            DataInputStream dis = new DataInputStream(is);
            byte count = dis.readByte();
            eventCount = count;
            dis.close();
            System.gc();
            eventTypes = new byte[count];
            eventTracks = new byte[count];
            eventClasses = new byte[count];
            eventLevels = new byte[count];
            eventSizes = new byte[count];
            eventFlags = new byte[count];
            eventLeft = new int[count];
            eventTop = new int[count];
            eventRight = new int[count];
            eventBottom = new int[count];
            eventParamA = new byte[count];
            eventParamB = new byte[count];
            eventParamC = new byte[count];
            eventParamD = new byte[count];
            boostPercent = new byte[count];
            eventScore = new int[count];
            rewardMaxPlaces = new int[count][];
            rewardStars = new int[count][];
            rewardFlags = new int[count][];
            rewardTypes = new byte[count][];
            hitFrames = new int[count][];
            hitKinds = new int[count][];
            hitFlags = new int[count][];
            segmentA = new int[count][];
            segmentB = new int[count][];
            segmentC = new int[count][];
            segmentValues = new int[count][];
            segmentD = new int[count][];
            offeredCars = new byte[count][];
            opponentIds = new byte[count][];
            opponentLevels = new byte[count][];
            eventParams = new int[count][];
            prizeIds = new int[count][];
            prizeKinds = new int[count][];
            eventValueA = new int[count];
            starCost = new int[count];
            eventValueC = new int[count];
            linkStartA = new int[count];
            linkStartB = new int[count];
            linkStartC = new int[count];
            linkStartD = new int[count];
            linkStartE = new int[count];
            linkStartF = new int[count];
            linkStartG = new int[count];
            linkStartH = new int[count];
            linkCounts = new int[count];
            linkIds = new int[count][];
            linkUnique = new int[count][];
            mapX = new int[count];
            mapY = new int[count];
            statC = new int[count];
            firstBendY = new int[count];
            bendX = new int[count];
            secondBendY = new int[count];
            carChoiceMode = new int[count];
            requirement = new int[count];
            parentNode = new int[count];
            InputStream is2 = resources.openStream(62);
            DataInputStream dis2 = new DataInputStream(is2);
            dis2.readByte();
            for(int i = 0; i < count; i++) {
                eventTypes[i] = dis2.readByte();
                // The track id is stored as a short but kept as a byte.
                eventTracks[i] = (byte)dis2.readShort();
                eventSizes[i] = dis2.readByte();
                eventClasses[i] = dis2.readByte();
                eventLevels[i] = dis2.readByte();
                eventFlags[i] = dis2.readByte();
                eventLeft[i] = dis2.readInt();
                eventTop[i] = dis2.readInt();
                eventRight[i] = dis2.readInt();
                eventBottom[i] = dis2.readInt();
                eventParamA[i] = dis2.readByte();
                eventParamB[i] = dis2.readByte();
                eventParamC[i] = dis2.readByte();
                eventParamD[i] = dis2.readByte();
                boostPercent[i] = dis2.readByte();
                eventScore[i] = dis2.readInt();
                eventValueA[i] = dis2.readInt();
                starCost[i] = dis2.readInt();
                eventValueC[i] = dis2.readInt();
                linkCounts[i] = dis2.readInt();
                mapX[i] = dis2.readInt();
                mapY[i] = dis2.readInt();
                statC[i] = dis2.readInt();
                firstBendY[i] = dis2.readInt();
                bendX[i] = dis2.readInt();
                secondBendY[i] = dis2.readInt();
                linkStartA[i] = dis2.readInt();
                linkStartB[i] = dis2.readInt();
                linkStartC[i] = dis2.readInt();
                linkStartD[i] = dis2.readInt();
                linkStartE[i] = dis2.readInt();
                linkStartF[i] = dis2.readInt();
                linkStartG[i] = dis2.readInt();
                linkStartH[i] = dis2.readInt();
                // read returns an unsigned byte here, unlike the signed readByte calls around it.
                carChoiceMode[i] = dis2.read();
                requirement[i] = dis2.readShort();
                parentNode[i] = dis2.readShort();
                byte rewardCount = dis2.readByte();
                rewardMaxPlaces[i] = new int[rewardCount];
                rewardStars[i] = new int[rewardCount];
                rewardFlags[i] = new int[rewardCount];
                rewardTypes[i] = new byte[rewardCount];
                for(int j = 0; j < rewardCount; j++) {
                    rewardStars[i][j] = dis2.readByte();
                    rewardMaxPlaces[i][j] = dis2.readShort();
                    rewardFlags[i][j] = dis2.readByte();
                    rewardTypes[i][j] = dis2.readByte();
                }
                byte spriteCount = dis2.readByte();
                offeredCars[i] = new byte[spriteCount];
                for(int j = 0; j < spriteCount; j++) {
                    offeredCars[i][j] = (byte)dis2.readShort();
                }
                byte opponentCount = dis2.readByte();
                opponentIds[i] = new byte[opponentCount];
                opponentLevels[i] = new byte[opponentCount];
                for(int j = 0; j < opponentCount; j++) {
                    opponentIds[i][j] = (byte)dis2.readShort();
                    opponentLevels[i][j] = dis2.readByte();
                }
                byte paramCount = dis2.readByte();
                eventParams[i] = new int[paramCount];
                for(int j = 0; j < paramCount; j++) {
                    eventParams[i][j] = dis2.readInt();
                }
                byte prizeCount = dis2.readByte();
                // totalPrizes adds up the prize counts of all events.
                totalPrizes += prizeCount;
                prizeIds[i] = new int[prizeCount];
                prizeKinds[i] = new int[prizeCount];
                for(int j = 0; j < prizeCount; j++) {
                    prizeIds[i][j] = dis2.readShort();
                    prizeKinds[i][j] = dis2.read();
                }
                byte segmentCount = dis2.readByte();
                segmentA[i] = new int[segmentCount];
                segmentB[i] = new int[segmentCount];
                segmentC[i] = new int[segmentCount];
                segmentValues[i] = new int[segmentCount];
                segmentD[i] = new int[segmentCount];
                for(int j = 0; j < segmentCount; j++) {
                    segmentB[i][j] = dis2.readByte();
                    segmentA[i][j] = dis2.readByte();
                    segmentC[i][j] = dis2.readByte();
                    segmentD[i][j] = dis2.readByte();
                    segmentValues[i][j] = dis2.readInt();
                }
                byte hitCount = dis2.readByte();
                hitFrames[i] = new int[hitCount];
                hitKinds[i] = new int[hitCount];
                hitFlags[i] = new int[hitCount];
                for(int j = 0; j < hitCount; j++) {
                    hitKinds[i][j] = dis2.readByte();
                    hitFrames[i][j] = dis2.readShort();
                    hitFlags[i][j] = dis2.readByte();
                }
            }
            dis2.close();
        } catch(Exception e) {
        }
    }

    // Collects for each of the first 7 events its linked events, and the linked events of distinct type.
    private void buildEventLinks() {
        for(int i = 0; i < 7; i++) {
            // Worked example: if event 0 has type 2 and its links 7, 8 and 9 have types 2, 1 and
            // 1, then linkIds[0] is {7, 8, 9} and linkUnique[0] is {0, 8}. Event 6 does not list
            // itself first.
            int offset = eventLinkBase(i);
            int len = linkCounts[i];
            // The first pass counts what the second pass will write, so linkUnique rows are sized
            // exactly.
            int count = i == 6 ? 0 : 1;
            linkIds[i] = new int[len];
            for(int j = 0; j < len; j++) {
                int idx = offset + j;
                linkIds[i][j] = idx;
                boolean unique = i == 6 || eventTypes[i] != eventTypes[idx];
                for(int k = 0; k < j; k++) {
                    if(eventTypes[linkIds[i][k]] == eventTypes[idx]) {
                        unique = false;
                        break;
                    }
                }
                if(unique) {
                    count++;
                }
            }
            linkUnique[i] = new int[count];
            int pos = 0;
            if(i != 6) {
                linkUnique[i][0] = i;
                pos++;
            }
            for(int j = 0; j < len; j++) {
                int idx = offset + j;
                boolean unique = true;
                for(int k = 0; k < pos; k++) {
                    int other = linkUnique[i][k];
                    if(eventTypes[other] == eventTypes[idx]) {
                        unique = false;
                        break;
                    }
                }
                if(unique) {
                    linkUnique[i][pos] = idx;
                    pos++;
                }
            }
        }
    }

    public final byte getEventSize(int index) {
        return eventSizes[index];
    }

    public static int getLevelMax(int index) {
        return LevelData.rewardsA[index];
    }

    public static int getLevelMin(int index) {
        return LevelData.rewardsB[index];
    }

    public final byte getEventType(int index) {
        return eventTypes[index];
    }

    /**
     * Types 0, 1, 2 and 4 map to 1, 2, 0 and 3; any other type gives -1.
     */
    public final byte mapEventType(int index) {
        switch(eventTypes[index]) {
        case 0:
            return 1;

        case 1:
            return 2;

        case 2:
            return 0;

        case 4:
            return 3;

        default:
            return -1;
        }
    }

    public static short eventTypeEffectFrame(int i) {
        switch(i) {
        case 0:
            return 518;

        case 1:
            return 514;

        case 2:
            return 195;

        case 4:
            return 200;

        default:
            return -1;
        }
    }

    public static short mapIconB(int i) {
        switch(i) {
        case 0:
            return 0;

        case 1:
            return 2;

        case 2:
            return 1;

        case 3:
            return 3;

        case 4:
            return 5;

        case 5:
            return 6;

        default:
            return -1;
        }
    }

    public static short eventTypeTextId(int i) {
        switch(i) {
        case 0:
            return 181;

        case 1:
            return 183;

        case 2:
            return 184;

        case 3:
            return 185;

        case 4:
            return 187;

        case 6:
            return 185;

        case 7:
            return 185;

        default:
            return 22;
        }
    }

    public static short mapIconD(int i) {
        switch(i) {
        case 0:
            return 137;

        case 1:
            return 138;

        case 2:
            return 139;

        case 3:
            return 141;

        case 4:
            return 140;

        case 6:
            return 141;

        case 7:
            return 141;

        default:
            return 22;
        }
    }

    public static short mapIconE(int i) {
        switch(i) {
        case 0:
            return 145;

        case 1:
            return 147;

        case 2:
            return 149;

        case 4:
            return 142;

        case 5:
            return 148;

        case 6:
            return 150;

        case 7:
            return 142;

        case 8:
            return 143;

        case 9:
            return 144;

        case 10:
            return 144;

        case 11:
            return 144;

        default:
            return 22;
        }
    }

    public final byte getEventClass(int index) {
        return eventClasses[index];
    }

    public final byte getEventLevel(int index) {
        return eventLevels[index];
    }

    public final int getStarCost(int index) {
        return starCost[index];
    }

    public static int identity(int i) {
        return i;
    }

    /**
     * Link tables are stored one higher than the event they name, so a stored 0 comes back as -1.
     */
    public final int getLinkA(int index) {
        return linkStartA[index] - 1;
    }

    public final int getLinkB(int index) {
        return linkStartB[index] - 1;
    }

    public final int getLinkC(int index) {
        return linkStartC[index] - 1;
    }

    public final int getLinkD(int index) {
        return linkStartD[index] - 1;
    }

    public final int getLinkE(int index) {
        return linkStartE[index] - 1;
    }

    public final int getLinkF(int index) {
        return linkStartF[index] - 1;
    }

    public final int getLinkG(int index) {
        return linkStartG[index] - 1;
    }

    public final int getLinkH(int index) {
        return linkStartH[index] - 1;
    }

    public final int getLinkCount(int index) {
        return linkCounts[index];
    }

    /**
     * The links of all events follow the first seven events in one run. Example: with linkCounts
     * starting {3, 2}, event 0's links start at 7, event 1's at 10 and event 2's at 12.
     */
    public final int eventLinkBase(int event) {
        int offset = 7;
        for(int i = 0; i < event; i++) {
            offset += linkCounts[i];
        }
        return offset;
    }

    /**
     * Only events 0 to 6 have link lists; other events give -1 here and length 0 below.
     */
    public final int getLinkAt(int event, int index) {
        if(event < 7) {
            return linkUnique[event][index];
        }
        return -1;
    }

    public final int getLinkLength(int event) {
        if(event < 7) {
            return linkUnique[event].length;
        }
        return 0;
    }

    /**
     * index is a position in linkIds, which also holds links of repeated types.
     */
    public final int getLinkType(int event, int index) {
        int target = linkIds[event][index];
        return eventTypes[target];
    }

    public final int getMapX(int index) {
        return mapX[index];
    }

    public final int getMapY(int index) {
        return mapY[index];
    }

    public final int getBendX(int index) {
        return bendX[index];
    }

    public final int getFirstBendY(int index) {
        return firstBendY[index];
    }

    public final int getSecondBendX(int index) {
        return bendX[index];
    }

    public final int getSecondBendY(int index) {
        return secondBendY[index];
    }

    public final int getParentNode(int index) {
        return parentNode[index];
    }

    /**
     * selectedIndex is a byte, so these getters reach at most event 127.
     */
    public final byte getSelectedType() {
        byte sel = selectedIndex;
        return eventTypes[sel];
    }

    public final int getEventLeft() {
        return eventLeft[selectedIndex];
    }

    public final int getEventTop() {
        return eventTop[selectedIndex];
    }

    public final int getEventRight() {
        return eventRight[selectedIndex];
    }

    public final int getEventBottom() {
        return eventBottom[selectedIndex];
    }

    public final int getParamA() {
        return eventParamA[selectedIndex];
    }

    public final int getParamB() {
        return eventParamB[selectedIndex];
    }

    public final int getParamC() {
        return eventParamC[selectedIndex];
    }

    public final int getParamD() {
        return eventParamD[selectedIndex];
    }

    public final int getEventScore() {
        return eventScore[selectedIndex];
    }

    public final int getCarChoiceMode() {
        return carChoiceMode[selectedIndex];
    }

    /**
     * Mode 0 returns the table row itself, so callers must not change it. Mode 1 builds a new
     * array with the current unit first; for example, offered {4, 9} with unit 2 gives {2, 4, 9}.
     * Other modes give null.
     */
    public final byte[] getOfferedCars() {
        byte sel = selectedIndex;
        if(carChoiceMode[sel] == 0) {
            return offeredCars[sel];
        }
        if(carChoiceMode[sel] == 1) {
            byte[] out = new byte[offeredCars[sel].length + 1];
            out[0] = (byte)currentUnit;
            System.arraycopy(offeredCars[sel], 0, out, 1, offeredCars[sel].length);
            return out;
        }
        return null;
    }

    public final int[] getEventParams() {
        return eventParams[selectedIndex];
    }

    public final byte[] getOpponentIds() {
        return opponentIds[selectedIndex];
    }

    public final byte[] getOpponentLevels() {
        return opponentLevels[selectedIndex];
    }

    public final int[] getRewardMaxPlaces() {
        return rewardMaxPlaces[selectedIndex];
    }

    public final int[] getRewardStars() {
        return rewardStars[selectedIndex];
    }

    public final int[] getRewardFlags() {
        return rewardFlags[selectedIndex];
    }

    public final byte[] getRewardTypes() {
        return rewardTypes[selectedIndex];
    }

    public final void copyRewardMaxPlaces() {
        copyInts(rewardMaxPlaces[selectedIndex]);
    }

    public final int[] getHitFrames() {
        return hitFrames[selectedIndex];
    }

    public final int[] getHitKinds() {
        return hitKinds[selectedIndex];
    }

    /**
     * refreshUnit reads currentUnit, so setCurrentUnit must come before select.
     */
    public final void select(int mode, int index) {
        gameMode = mode;
        selectedIndex = (byte)index;
        refreshUnit();
    }

    /**
     * Fills the current unit's stats. gearAccel and gearMaxSpeed are copied because they are scaled
     * in place, while gearMinSpeed is shared with the table. Progress levels are 1-based, hence the
     * -1 on every table index.
     */
    public final void refreshUnit() {
        unitLimit = unitLimits[currentUnit];
        gearMinSpeed = carGearMinSpeed[currentUnit];
        gearAccel = copyInts(carGearAccel[currentUnit]);
        gearMaxSpeed = copyInts(carGearMaxSpeed[currentUnit]);
        // Career mode indexes the tables with the player's saved levels; every other mode uses the
        // unit's minimum levels. Example: a saved level of 3 reads entry 2.
        if(isCareerMode()) {
            attackPower = LevelData.unitBonuses[unitIndex(2)];
            maxHealth = LevelData.levelTimes[unitIndex(4)];
            brakeRamp = LevelData.levelSpeeds[unitIndex(4)];
            gripRate = LevelData.levelBonuses[unitIndex(4)];
            rangeLimit = LevelData.levelRanges[unitIndex(4)];
            int scaleB = LevelData.speedScales[unitIndex(1)];
            int scaleA = LevelData.powerScales[unitIndex(0)];
            byte steps = getGearCount();
            for(int i = 0; i < steps; i++) {
                gearAccel[i] = FixedMath.mul(gearAccel[i], scaleB);
                gearMaxSpeed[i] = FixedMath.mul(gearMaxSpeed[i], scaleA);
            }
            nitroScale = LevelData.levelMaxes[unitIndex(3)];
            return;
        }
        attackPower = LevelData.unitBonuses[minBuys[currentUnit] - 1];
        maxHealth = getLevelTime();
        brakeRamp = LevelData.levelSpeeds[minSpeeds[currentUnit] - 1];
        gripRate = LevelData.levelBonuses[minSpeeds[currentUnit] - 1];
        rangeLimit = LevelData.levelRanges[minSpeeds[currentUnit] - 1];
        int scaleB = LevelData.speedScales[minAccelLevels[currentUnit] - 1];
        int scaleA = LevelData.powerScales[minTopSpeedLevels[currentUnit] - 1];
        byte steps = getGearCount();
        for(int i = 0; i < steps; i++) {
            gearAccel[i] = FixedMath.mul(gearAccel[i], scaleB);
            gearMaxSpeed[i] = FixedMath.mul(gearMaxSpeed[i], scaleA);
        }
        nitroScale = LevelData.levelMaxes[minNitroLevels[currentUnit] - 1];
    }

    public final int getNitroScale() {
        return nitroScale;
    }

    public final int getRangeLimit() {
        return rangeLimit;
    }

    public final int getBrakeRamp() {
        return brakeRamp;
    }

    public final int getUnitLimit() {
        return unitLimit;
    }

    public final int[] getGearAccel() {
        return gearAccel;
    }

    public final int[] getGearMinSpeed() {
        return gearMinSpeed;
    }

    public final int[] getGearMaxSpeed() {
        return gearMaxSpeed;
    }

    public final int getAttackPower() {
        return attackPower;
    }

    public final int getMaxHealth() {
        return maxHealth;
    }

    public final int getGripRate() {
        return gripRate;
    }

    /**
     * Levels are 1-based, so subtracting 1 gives the table index.
     */
    private int unitIndex(int field) {
        int index = currentUnit;
        return progress[index][field] - 1;
    }

    /**
     * Falls back to 65536 when the saved level is 0 or less.
     */
    public static int getTopSpeedScale(int ignored, int index) {
        int value;
        if((value = progress[index][0] - 1) >= 0) {
            return LevelData.powerScales[value];
        }
        return 65536;
    }

    public static int getTotalPoints() {
        return totalPoints;
    }

    /**
     * The compound assignment narrows the sum back to byte, so the total wraps past 127.
     */
    public static void addPoints(int value) {
        totalPoints += value;
    }

    public final int getTotalPrizes() {
        return totalPrizes;
    }

    /**
     * Mode 3 selects the saved-level path in refreshUnit.
     */
    public final boolean isCareerMode() {
        return gameMode == 3;
    }

    public final int getMode() {
        return gameMode;
    }

    public final boolean isModeOne() {
        return gameMode == 1;
    }

    public final byte getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * The first 7 events are treated as player units; higher indices use parentNode.
     */
    public final boolean isPlayerUnit() {
        return selectedIndex < 7;
    }

    /**
     * Events 0 to 6 are their own node; later events report parentNode, narrowed to a byte.
     */
    public final byte getSelectedNode() {
        byte result;
        if(selectedIndex >= 7) {
            byte sel = selectedIndex;
            result = (byte)parentNode[sel];
        } else {
            result = selectedIndex;
        }
        return result;
    }

    /**
     * Takes the track from the event row, then stops any queued music and switches the hud to
     * screen 1 in state 28.
     */
    public final void startEventRace(int index) {
        currentTrack = eventTracks[index];
        stopQueuedMusic(false);
        hud.switchScreen(1, 28);
    }

    public static void paintPair(Painter painter, int y, int width) {
        painter.paintLine(y, 0, width, 0);
    }

    public static void paintSingle(Painter painter, int y, int width) {
        painter.paintLine(y, 0, width);
    }

    public static void paintTriple(Painter painter, int x1, int x2, int x3) {
        painter.paintPoint(x1, x2, x3);
    }

    public static void paintArray(Painter painter, int[] values) {
        painter.paintArray(values);
    }

    /**
     * Sets the bit, then in two passes counts and records every event that was not available
     * before but is now, marking each one available. When one of those is below 7,
     * PlayScreen.pendingSlot receives it, and the last such event wins. When nothing new becomes
     * available, unlockedList keeps its earlier value. Negative indices do nothing.
     */
    public final void unlockUnit(int index) {
        if(index >= 0) {
            unlockMask |= 1 << index;
            int count = 0;
            for(int i = 0; i < eventCount; i++) {
                if(!eventAvailable[i] && isUnitAvailable(i)) {
                    count++;
                }
            }
            if(count > 0) {
                unlockedList = new int[count];
                int p = 0;
                for(int i = 0; i < eventCount; i++) {
                    if(!eventAvailable[i] && isUnitAvailable(i)) {
                        eventAvailable[i] = true;
                        unlockedList[p++] = i;
                        if(i < 7) {
                            PlayScreen.pendingSlot = i;
                        }
                    }
                }
            }
        }
    }

    public final boolean isUnlocked(int index) {
        return (unlockMask & 1 << index) != 0;
    }

    /**
     * Returns the lowest event index whose bit is clear, or -1 once every event's bit is set.
     */
    public final int findLockedUnit() {
        for(int i = 0; i < eventCount; i++) {
            if(!isUnlocked(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Latch 0 hides every icon. Otherwise events 0 to 6 read LevelData.levelFlags, and the rest
     * give -1.
     */
    public final byte getIconKind(int index) {
        if(latched[0]) {
            return -1;
        }
        if(index < 7 && index >= 0) {
            return LevelData.levelFlags[index];
        }
        return -1;
    }

    public final boolean isCompletionShown() {
        return completionShown;
    }

    public final void markCompletionShown() {
        completionShown = true;
    }

    /**
     * Latch 0 makes everything available. Otherwise an event with a requirement needs that event
     * unlocked; a requirement of -1 means none.
     */
    public final boolean isUnitAvailable(int index) {
        if(latched[0]) {
            return true;
        }
        int req;
        if((req = requirement[index]) != -1 && !isUnlocked(req)) {
            return false;
        }
        return true;
    }

    /**
     * Rebuilds the snapshot from scratch; unlockUnit compares against it to find newly available
     * events.
     */
    private void evaluateAvailability() {
        eventAvailable = new boolean[eventCount];
        for(int i = 0; i < eventCount; i++) {
            eventAvailable[i] = isUnitAvailable(i);
        }
    }

    public final int[] getUnlockedList() {
        return unlockedList;
    }

    public final void clearUnlockedList() {
        unlockedList = null;
    }

    /**
     * Messages other than 17 and 18 give a new "XXX" text.
     */
    public final Text getLabel(int message) {
        App labels = texts;
        switch(message) {
        case 17:
            return labels.getText(64);

        case 18:
            return labels.getText(67);

        default:
            return new Text("XXX");
        }
    }

    /**
     * Resolves a label id to text. Some cases return shared texts from the text store; others
     * append to the caller's text and return it. Ids that are not handled, including case 27 with
     * an unlisted type, give a new "XXX" text.
     */
    public final Text buildLabel(int message, Text text) {
        switch(message) {
        case 1:
            switch(musicMode) {
            case 0:
                return texts.getText(9);

            case 1:
                return texts.getText(14);

            case 2:
                return texts.getText(15);

            default:
                return texts.getText(9);
            }

        case 2:
            if(sfxOn) {
                return texts.getText(10);
            }
            return texts.getText(9);

        case 4:
            // Page counter "n/m": m is 2 when eventClass is 6, 3 for other challenge screens, and
            // otherwise half the length of labelKeys. Example: labelIndex 0 in a challenge of
            // class 1 gives "1/3".
            return text.append(new StringBuffer().append(labelIndex + 1).append("/")
                    .append(scene instanceof CommandHandler ? CommandHandler.eventClass == 6 ? 2 : 3 : LevelData.labelKeys.length >> 1).toString());

        case 6:
            return texts.getText(eventTypeTextId(eventTypes[selectedIndex]));

        case 7:
            // Career only: rating = streak + starsMissed, giving "+**", "++*" or "+++" for 1 to 3
            // and "***" for any other value. Outside career mode the text is returned unchanged.
            if(isCareerMode()) {
                byte rating = (byte)(streak + starsMissed);
                switch(rating) {
                case 1:
                    text.append(plusText);
                    text.append(starText);
                    text.append(starText);
                    break;

                case 2:
                    text.append(plusText);
                    text.append(plusText);
                    text.append(starText);
                    break;

                case 3:
                    text.append(plusText);
                    text.append(plusText);
                    text.append(plusText);
                    break;

                default:
                    text.append(starText);
                    text.append(starText);
                    text.append(starText);
                    break;
                }
            }
            return text;

        case 23:
            return texts.getText(43);

        case 27:
            switch(eventTypes[selectedIndex]) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 7:
                text.append(texts.getText(192));
                return text;

            case 1:
                text.append(texts.getText(212));
                return text;

            case 6:
                text.append(" ");
                return text;

            default:
                break;
            }
            break;

        case 28:
            switch(eventTypes[selectedIndex]) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 7: {
                // -1 means there is no time, and text slot 6 is filled instead. Otherwise the
                // milliseconds are split into hours, minutes, seconds and tenths; minutes and
                // seconds are padded to two digits, and hours appear only when non-zero. Example:
                // 83456 ms gives 1 minute, 23 seconds and 4 tenths, written as "01", text 2, "23",
                // text 4, then "4".
                int time = raceTime;
                if(time == -1) {
                    texts.setTextSlot(6);
                } else {
                    boolean negative = false;
                    if(time < 0) {
                        time = -time;
                        negative = true;
                    }
                    int totalSec = time / 1000;
                    int totalMin = totalSec / 60;
                    int hours = totalMin / 60;
                    int millis = time % 1000;
                    int sec = totalSec % 60;
                    int min = totalMin % 60;
                    int tenths = millis / 100;
                    Text digits = texts.newText();
                    text.setLength(0);
                    if(negative) {
                        text.setCharAt(0, '-');
                        text.setLength(1);
                    }
                    if(hours > 0) {
                        formatNumber(hours, false, digits);
                        if(digits.length() == 1) {
                            text.setCharAt(text.length(), '0');
                            text.setLength(text.length() + 1);
                        }
                        text.append(digits);
                        text.setCharAt(text.length(), ':');
                        text.setLength(text.length() + 1);
                    }
                    formatNumber(min, false, digits);
                    if(digits.length() == 1) {
                        text.setCharAt(text.length(), '0');
                        text.setLength(text.length() + 1);
                    }
                    text.append(digits);
                    text.append(texts.getText(2));
                    formatNumber(sec, false, digits);
                    if(digits.length() == 1) {
                        text.setCharAt(text.length(), '0');
                        text.setLength(text.length() + 1);
                    }
                    text.append(digits);
                    formatNumber(tenths, false, digits);
                    text.append(texts.getText(4));
                    int len;
                    if((len = digits.length()) <= 0) {
                        int padCount;
                        for(padCount = 0; padCount + len <= 0; padCount++) {
                            text.setCharAt(text.length() + padCount, '0');
                        }
                        text.setLength(text.length() + padCount);
                    }
                    text.append(digits);
                }
                return text;
            }

            case 1:
                text.append(CommandHandler.labels[0]);
                return text;

            case 6:
                text.append(" ");
                return text;

            default:
                text.append(" ");
                return text;
            }

        case 32: {
            byte mode = (scene instanceof CommandHandler ? (CommandHandler)scene : null).getOutcome();
            switch(eventTypes[selectedIndex]) {
            case 3:
                if(mode == 0) {
                    text.append(texts.getText(248));
                } else {
                    text.append(texts.getText(256));
                }
                return text;

            case 4:
                if(mode == 0) {
                    text.append(texts.getText(195));
                } else {
                    text.append(texts.getText(196));
                }
                return text;

            case 6:
                if(mode == 0) {
                    text.append(texts.getText(197));
                } else {
                    text.append(texts.getText(198));
                }
                return text;

            case 7:
                if(mode == 0) {
                    text.append(texts.getText(194));
                } else {
                    text.append(texts.getText(193));
                }
                return text;

            default:
                text.append(" ");
                return text;
            }
        }

        case 36: {
            // Remaining count out of 100 after misses and missed stars, returned as a new Text.
            int remaining = 100 - misses - starsMissed;
            return new Text(String.valueOf(remaining));
        }

        // Cases 39 to 52 leave events 0 to 6 blank. For other events they show the current or the
        // second prize, and the second only when the event has more than one prize and
        // CommandHandler.visibleCount is above 1.
        case 39:
            if(isPlayerUnit()) {
                text.append(" ");
            } else {
                text.append(texts.getText(prizeKindTextId(prizeKinds[selectedIndex][CommandHandler.currentIndex])));
            }
            return text;

        case 40:
            if(isPlayerUnit()) {
                text.append(" ");
            } else if(prizeIds[selectedIndex].length > 1) {
                if(CommandHandler.visibleCount > 1) {
                    text.append(texts.getText(prizeKindTextId(prizeKinds[selectedIndex][1])));
                } else {
                    text.append(" ");
                }
            } else {
                text.append(" ");
            }
            return text;

        case 41:
            text.append(plusText);
            return text;

        case 42:
            if(isPlayerUnit()) {
                text.append(texts.getText(200));
            } else {
                text.append(" ");
            }
            return text;

        case 43:
            if(isPlayerUnit()) {
                text.append(" ");
            } else if(prizeIds[selectedIndex].length > 0) {
                text.append(texts.getText(232));
            } else {
                text.append(" ");
            }
            return text;

        case 44:
            if(isPlayerUnit()) {
                text.append(" ");
            } else if(prizeIds[selectedIndex].length > 1) {
                if(CommandHandler.visibleCount > 1) {
                    text.append(texts.getText(232));
                } else {
                    text.append(" ");
                }
            } else {
                text.append(" ");
            }
            return text;

        case 50:
            if(isPlayerUnit()) {
                text.append(texts.getText(LevelData.labelRows[selectedIndex]));
            } else {
                text.append(" ");
            }
            return text;

        case 51:
            if(isPlayerUnit()) {
                text.append(" ");
            } else {
                text.append(texts.getText(getUnitNameId(prizeIds[selectedIndex][CommandHandler.currentIndex])));
            }
            return text;

        case 52:
            if(isPlayerUnit()) {
                text.append(" ");
            } else if(prizeIds[selectedIndex].length > 1) {
                if(CommandHandler.visibleCount > 1) {
                    text.append(texts.getText(getUnitNameId(prizeIds[selectedIndex][1])));
                } else {
                    text.append(" ");
                }
            } else {
                text.append(" ");
            }
            return text;

        // Label pairs sit at 2*labelIndex and 2*labelIndex+1. In challenges, pages from the third
        // onward come from the row picked by eventClass. The fallback id 22 is used when no entry
        // exists.
        case 57: {
            App labels = texts;
            int base = labelIndex << 1;
            int labelId;
            if(scene instanceof CommandHandler) {
                if(CommandHandler.eventClass != 6) {
                    labelId = base < 4 ? LevelData.raceHelpTextIds[base] : LevelData.raceHelpTextIds[4 + (CommandHandler.eventClass << 1)];
                } else if(base < 4) {
                    labelId = LevelData.raceHelpTextIds[base];
                } else {
                    labelId = 22;
                }
            } else if(base < LevelData.labelKeys.length) {
                labelId = LevelData.labelKeys[base];
            } else {
                labelId = 22;
            }
            return text.append(labels.getText(labelId));
        }

        case 58: {
            App labels = texts;
            // This is the odd entry of the pair, so base <= 4 admits 1 and 3. Example: labelIndex
            // 2 with eventClass 1 gives base 5 and reads raceHelpTextIds[7], while case 57 reads
            // entry 6.
            int base = (labelIndex << 1) + 1;
            int labelId;
            if(scene instanceof CommandHandler) {
                if(CommandHandler.eventClass != 6) {
                    labelId = base <= 4 ? LevelData.raceHelpTextIds[base] : LevelData.raceHelpTextIds[4 + (CommandHandler.eventClass << 1) + 1];
                } else if(base <= 4) {
                    labelId = LevelData.raceHelpTextIds[base];
                } else {
                    labelId = 22;
                }
            } else if(base < LevelData.labelKeys.length) {
                labelId = LevelData.labelKeys[base];
            } else {
                labelId = 22;
            }
            return text.append(labels.getText(labelId));
        }

        case 59:
            return TextFactory.build(19, null).concat(((MIDlet)instance.app).getAppProperty("MIDlet-Version"));

        case 60:
            return TextFactory.build(8, null);

        default:
            break;
        }
        return new Text("XXX");
    }

    public static void resetLabelIndex() {
        labelIndex = 0;
    }

    /**
     * Adding the page count before the modulo keeps the index non-negative when delta is -1. With
     * 3 pages, index 0 and delta -1 give (0 + 3 - 1) % 3 = 2.
     */
    public final void advanceLabelIndex(int delta) {
        if(scene instanceof CommandHandler) {
            if(CommandHandler.eventClass == 6) {
                labelIndex = (labelIndex + 2 + delta) % 2;
                return;
            }
            labelIndex = (labelIndex + 3 + delta) % 3;
            return;
        }
        labelIndex = (labelIndex + (LevelData.labelKeys.length >> 1) + delta) % (LevelData.labelKeys.length >> 1);
    }

    public final int getResumeState() {
        return resumeState;
    }

    public final void setResumeState(int opt) {
        resumeState = opt;
    }

    /**
     * The rivals' skill in the selected event, 16.16 from 0.2 at level 1 to 1.0 at level 5.
     */
    public final int getSkill() {
        return eventLevels[selectedIndex] * 13107;
    }

    public final int getBoostPercent() {
        return boostPercent[selectedIndex];
    }

    /**
     * Returns the saved rank.
     */
    public final int getCount() {
        return rank;
    }

    /**
     * These package-level static accessors let other classes in the package, such as the frame
     * task, read private state.
     */
    static boolean runningOf(GameModel model) {
        return model.running;
    }

    static MonkeyApp appOf(GameModel model) {
        return model.app;
    }

    static boolean hiddenOf(GameModel model) {
        return model.hidden;
    }

    static boolean isRepaintPending() {
        return repaintFlag;
    }

    /**
     * Sets the flag, which paint clears, and returns true on every call.
     */
    static boolean markRepaintPending() {
        repaintFlag = true;
        return true;
    }
}
