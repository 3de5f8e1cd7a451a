/*
 * Runs the game as one full-screen Canvas that owns input, timing, painting and the swap between
 * map and results screens, and also acts as the central store for game data and career progress.
 * The constructor loads car, track, vehicle, layout, upgrade and event tables from numbered
 * resource streams, then reads settings and progress from two record stores whose field order
 * saveSettings and saveProgress write back. startTimer schedules a FrameTask every 15 ms, and
 * update is the per-frame step: it turns buffered key events into a bitmask, applies any screen
 * switch queued by setPending, ticks the current screen and advances achievement banners. paint
 * draws that screen into an off-screen image and copies it to the display only in portrait
 * orientation. Most career and settings fields are static and shared through the single instance
 * made by create.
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
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Only one instance exists, made by create and returned by getInstance. Sound ids come from
 * KeyMap.sounds and model file ids from ButtonMap.modelFiles, both reached through the implemented
 * interfaces.
 */
public final class RaceScreen extends Canvas implements Lifecycle, KeyMap, Pausable, ButtonMap, Resettable, Saveable {

    private MonkeyApp app;
    /**
     * Set true by startTimer and false by stop and deactivate; paint draws the current screen only
     * while it is true.
     */
    private boolean active;
    /**
     * Replaced only inside update when a pending screen id is applied; the old screen releases its
     * resources before the new one is built.
     */
    private BaseScreen currentScreen;
    /**
     * Set by pause and cleared by resume and startGame; showNotify restarts the timer only while
     * this is true.
     */
    private boolean paused;
    /**
     * Stays false until startGame finishes; before that paint fills the frame with colour 57 and
     * skips the orientation check.
     */
    private boolean started;
    /**
     * Indexed by the bit position of an achievement flag: flag 1 uses entry 0, flag 4096 uses
     * entry 12. achievementDescriptionIds runs parallel with the same 26 slots.
     */
    private static final int[] achievementNameIds = {175, 122, 124, 126, 128, 130, 132, 134, 137, 139, 141, 143, 145, 147, 149, 151, 154, 156, 158, 161, 163, 165, 167, 169, 171, 173};
    private static final int[] achievementDescriptionIds = {176, 123, 125, 127, 129, 131, 133, 135, 138, 140, 142, 144, 146, 148, 150, 152, 155, 157, 159, 162, 164, 166, 168, 170, 172, 174};
    /**
     * Built lazily by buildMenu and set to null on every screen switch, so buildMenu must run
     * again before the menu is used.
     */
    private Menu menu = null;
    /**
     * True only while the menu is both requested and active; while true, update hands the frame to
     * the menu and paint draws only the menu.
     */
    private boolean menuOpen = false;
    private Graphics3D graphics3D = Graphics3D.getInstance();
    /**
     * Shared resource source: audio, the scene loader, every table loader and the sprite and pack
     * helpers open streams or nodes through it.
     */
    private NodeFactory resourceLoader = null;
    private SceneLoader sceneLoader = null;
    private int musicTrack;
    private Audio audio;
    private Random random;
    private TextSource strings;
    private StateMachine gameState;
    private InputListener sceneRenderer;
    /**
     * Set by scheduleGc(false); the garbage collection it asks for runs at the end of the next
     * update and the flag is then cleared.
     */
    private boolean gcPending;
    private static RaceScreen instance = null;
    public int selectedEvent = 0;
    /**
     * Static so that a second startTimer call can cancel the task scheduled by the first instead
     * of running two at once.
     */
    private static Timer timer = null;
    /**
     * Raised by queueRepaint and cleared at the end of every paint, including the menu-only path.
     */
    private static boolean repaintQueued = false;
    /**
     * Back buffer the size of the canvas; paint recreates it, with frameGraphics, whenever the
     * canvas size no longer matches.
     */
    private static Image frameImage = null;
    private static Graphics frameGraphics = null;
    /**
     * True while the canvas is wider than tall; input is dropped and a black notice screen is
     * painted instead of the game.
     */
    private boolean landscape = false;
    /**
     * Makes paint re-check the orientation after start until one portrait paint has happened.
     */
    private boolean checkSize = true;
    /**
     * Bitmask of held keys, using the flags from keyToFlag; sent to the current screen each frame
     * as keyStatePair[1].
     */
    private int keyState;
    /**
     * Soft key presses: bit 1 for flag 131072, bit 2 for flag 262144; sent to the screen as
     * keyStatePair[0].
     */
    private int softKeys;
    /**
     * Key events collected between frames: a positive entry is a pressed flag, a negative entry a
     * released flag. Eight slots; events beyond that are dropped until update empties it.
     */
    private int[] keyBuffer;
    /**
     * Reused each frame to hand soft keys and held keys to the current screen without allocating.
     */
    private int[] keyStatePair = new int[2];
    /**
     * Number of filled keyBuffer slots; static but reset by the constructor, resume and update.
     */
    private static int keyCount;
    private static final TextBuffer plusChar = new TextBuffer("+");
    private static final TextBuffer starChar = new TextBuffer("*");
    private static final TextBuffer caretChar = new TextBuffer("^");
    private static final TextBuffer underscoreChar = new TextBuffer("_");
    private final TextBuffer openChar = new TextBuffer("{");
    private final TextBuffer barChar = new TextBuffer("|");
    private final TextBuffer closeChar = new TextBuffer("}");
    /**
     * Static so fillOverlay, which has no instance, can share the painter that fadeScreen uses.
     */
    private static UiPainter fader;
    private UiPainter background;
    /**
     * Set by invalidateBackdrop; the next paint redraws the backdrop sprite once and clears it.
     */
    private boolean backdropInvalid;
    /**
     * Screen id requested by setPending; -1 means no switch is pending. pendingArg is the state
     * the new screen starts in.
     */
    private static int pendingScreen;
    private static int pendingArg;
    /**
     * Six flags, one per combo sequence, set by keyPressed and read through isCheatOn.
     */
    private boolean[] cheats;
    private static final int[][] comboSequences;
    /**
     * playPreview plays only while this is true; cycleAudioMode raises it just around its own
     * preview call.
     */
    private boolean previewing = false;
    /**
     * Music mode, kept in 0..1 by cycleAudioMode; getMenuText item 1 shows it.
     */
    private int musicMode = 0;
    /**
     * Milliseconds added by every update with a positive delta; reset to zero when a preview
     * starts.
     */
    private int elapsedTime;
    private boolean musicPlaying = false;
    private static short[] spriteGroups;
    /**
     * Number of id and mask pairs in packTable before its -1 terminator, counted once in the
     * constructor.
     */
    public final short packCount;
    public static final long[] packTable;
    /**
     * The settings below are the fields saveSettings writes, in the same order after the leading
     * int.
     */
    private static boolean musicEnabled;
    private static boolean vibrationEnabled;
    private static boolean sfxEnabled;
    private static boolean imperialUnits;
    private static boolean introOffered;
    private int language;
    private static byte difficulty;
    /**
     * upgradeCosts[type][level - 1] and upgradeMultipliers[type][level - 1] come from stream 81;
     * level 0 means no upgrade.
     */
    private static int[][] upgradeCosts;
    private static int[][] upgradeMultipliers;
    private static boolean careerStarted;
    private static byte lastChoice;
    /**
     * Player money; raised by cheat 1 and capped at 99999999 there, lowered by buyUpgrade.
     */
    private static int credits;
    /**
     * Vehicles in the order they were unlocked; -1 marks a free slot. One slot per vehicle.
     */
    private static byte[] unlockOrder;
    private static byte unlockCount;
    /**
     * Vehicles not yet unlocked, packed at the front; removeFromList shifts entries down and fills
     * the tail with -1.
     */
    private static byte[] unlockLookup;
    /**
     * upgradeLevels[vehicle][type] for five upgrade types, each 0 or a 1-based level.
     */
    private static byte[][] upgradeLevels;
    /**
     * Per-event records; bestLapTime and bestRaceTime use 0 for no time yet.
     */
    private static int[] bestLapTime;
    private static int[] bestRaceTime;
    private static byte[] medals;
    private static int[] maxSpeeds;
    private static int[] maxDistances;
    /**
     * Time shown by getMenuText item 87, set by setPendingValue.
     */
    private int pendingValue;
    /**
     * Medal whose event reward getMenuText item 94 formats.
     */
    private byte rewardMedal;
    /**
     * Per-event bit flags ORed in by addEventFlags and drawn as icons by appendFlagIcons.
     */
    private static byte[] eventFlags;
    /**
     * Last five results, newest at index 0; computeTotals compares the upper and lower 16 bits of
     * each time and sums the flags.
     */
    private static int[] recentTimes;
    private static byte[] recentFlags;
    private static int totalTime;
    /**
     * Bitmask of pages already shown, tested by isPageSeen.
     */
    private static byte seenPages;

    /**
     * Previous best and medal, captured by recordRaceTime and recordMedal before they overwrite
     * the stored value.
     */
    public int lastBest;
    public int lastMedal;

    /**
     * Stack of vehicles unlocked since the last notifications, popped newest first by
     * nextNotification; four slots.
     */
    private byte[] newCars = new byte[4];
    private int newCarCount = 0;
    /**
     * Car class and selected index set by selectEventCar from the event tables.
     */
    private byte currentCarClass;
    private int selected;
    private byte carCount;
    /**
     * Car tables from stream 80, indexed by selected.
     */
    private short[] carModelIds;
    private short[] carPaints;
    private byte[] carClasses;
    private int[] carPrices;
    private short[] carUnlockCosts;
    private byte[] carTypes;
    /**
     * Race mode from setupRace: 3 counts as career and 1 as quick race.
     */
    private int mode;
    private byte currentEvent;
    /**
     * Player car stats copied by applyVehicleStats from the vehicle tables, then scaled by
     * upgrades in career mode.
     */
    private int playerTopSpeed;
    private int playerAcceleration;
    private int playerBrakePower;
    private int playerGrip;
    private int playerSteering;
    private int playerMass;
    private int playerDrift;
    private int[] playerGearRatios;
    private int[] playerGearLimits;
    private int[] playerShiftPoints;
    /**
     * Scale factor where 65536 is the neutral value; set by applyVehicleStats.
     */
    private int scale;
    /**
     * Characters used by buildPercentBar for empty and filled cells.
     */
    private static final TextBuffer emptyChar;
    private static final TextBuffer fillChar;
    /**
     * segmentData[i] holds four ints per segment; segmentPoints[i] holds its points as three ints
     * and a byte each.
     */
    private int[][] segmentData;
    private int[][][] segmentPoints;
    /**
     * Vehicle tables from stream 9, parallel arrays indexed by vehicle number; vehicleIds[i] is
     * simply i.
     */
    private byte[] vehicleIds;
    private short[] vehicleNames;
    private short[] vehicleModels;
    private short[] vehicleExtras;
    private short[] vehicleWheels;
    private short[] vehicleSounds;
    private short[] vehicleSkins;
    private short[] vehicleCopSkins;
    private int[] vehicleValues;
    private int[] upgradeFactors;
    private int[] vehicleFlags;
    /**
     * vehicleBounds[i] keeps the four box values read from the stream; widths and lengths are
     * derived from them.
     */
    private int[][] vehicleBounds;
    private int[] vehicleWidths;
    private int[] vehicleLengths;
    private int[] bodyHeights;
    private int[] frontWheelX;
    private int[] frontWheelY;
    private int[] frontWheelZ;
    private int[] rearWheelX;
    private int[] rearWheelY;
    private int[] rearWheelZ;
    private int[] lightX;
    private int[] lightY;
    private int[] lightZ;
    private int[] exhaustX;
    private int[] exhaustY;
    private int[] exhaustZ;
    private int[] spoilerX;
    private int[] spoilerY;
    private int[] spoilerZ;
    private int[] mirrorX;
    private int[] mirrorY;
    private int[] mirrorZ;
    private int[] topSpeeds;
    private int[] accelerations;
    private int[] brakePowers;
    private int[] grips;
    private int[] steerings;
    private int[] masses;
    private int[] drifts;
    private int[] unlockScores;
    private short[] vehicleUnlockIds;
    private byte[] gearCounts;
    /**
     * Per-vehicle gear tables, each array gearCounts[i] long; gearLimits are shifted left 12 bits
     * when read.
     */
    private int[][] gearRatios;
    private int[][] gearLimits;
    private int[][] gearShiftPoints;
    /**
     * Layout tables from stream 57.
     */
    private short[] layoutIds;
    private short[] layoutSpeeds;
    private short[] layoutLanes;
    private short[] layoutTypes;
    private int[] layoutLengths;
    /**
     * Vehicle index of the player's car; applyVehicleStats and prepareOpponents read it.
     */
    private int playerCar;
    /**
     * When true, getRivalCount and getRivalLevel return 0 and getOpponentCars returns the list
     * built by prepareOpponents.
     */
    private boolean copMode;
    /**
     * Event tables from stream 40, all eventCount long and indexed by event number.
     */
    private byte eventCount;
    private byte[] eventMapX;
    private byte[] eventMapY;
    private byte[] eventArrows;
    private byte[] eventTypes;
    private byte[] eventCars;
    private short[] eventNames;
    private byte[] eventLapCounts;
    private byte[] eventOpponentCounts;
    private byte[] eventDirections;
    private byte[] eventCarClasses;
    private int[] eventDistances;
    private int[] rewardGold;
    private int[] rewardSilver;
    private int[] rewardBronze;
    private int[] startOffsets;
    private int[] endOffsets;
    private int[] trafficDensities;
    private byte[] copLevels;
    private byte[] trafficLevels;
    private byte[] rivalCounts;
    private byte[] rivalLevels;
    private byte[] timesOfDay;
    private byte[] weathers;
    private int[][] medalTargets;
    private int[] eventStartTimes;
    private int[] checkpointTimeLimits;
    private int[] eventTimeLimits;
    private int[] routeStarts;
    private int[] routeEnds;
    private int[] altRouteStarts;
    private int[] altRouteEnds;
    private int[] spawnNodes;
    private int[] spawnDirections;
    private int[] eventMusic;
    /**
     * eventOpponents[i] lists vehicle numbers for event i; opponentCars is a copy of one of them
     * made by prepareOpponents.
     */
    private int[][] eventOpponents;
    private int[] opponentCars;
    /**
     * Prerequisites for isEventOpen: two event numbers, -1 meaning none, and a minimum career
     * score.
     */
    private int[] requiredEventsFirst;
    private int[] requiredEventsSecond;
    private int[] requiredScores;
    /**
     * loadEvents gives each event five empty route slots.
     */
    private short[][][][] eventRoutes;
    /**
     * Scratch objects reused by the static 3D helpers, so each helper's result must be read before
     * another helper call reuses them.
     */
    private static final Transform scratchTransform;
    private static final Transform scratchInverse;
    private static final float[] scratchVector;
    private static final float[] scratchMatrix;
    /**
     * Raised by addBonus and compared with unlockScores and requiredScores.
     */
    private int careerScore;
    /**
     * Bit i set once event i is completed, so it holds at most 32 events.
     */
    private int completedMask;
    /**
     * Eleven counters, slot chosen by getCounterIndex for each counting achievement.
     */
    private int[] achievementCounters = new int[11];
    /**
     * Bitmask of earned achievement flags, saved with progress.
     */
    private int earnedAchievements;
    /**
     * Ring buffer of achievement flags waiting for a banner: bannerHead is the next to show,
     * bannerTail the last queued, and bannerTail -1 means empty.
     */
    private int[] bannerQueue = new int[5];
    private int bannerHead;
    private int bannerTail;
    /**
     * Milliseconds until the next banner may appear; update counts it down and sets 3000 after
     * each banner.
     */
    private int bannerDelay;
    private boolean bannersEnabled;
    /**
     * Snapshot of which events were open, so completeEvent can tell which ones a completion newly
     * opens.
     */
    private boolean[] knownOpen;
    private int[] newEvents = null;
    private boolean newEventsOpened = false;
    private boolean allEventsDone = false;
    private int uncompletedBefore = 0;
    /**
     * Shared buffer returned by nextNotification; each call overwrites it.
     */
    private final TextBuffer raceText = new TextBuffer(256);
    /**
     * Totals computed by computeTotals from the five recent results and drawn by drawRankChart.
     */
    private int rankCount;
    private int rankLess;
    private int rankSum;
    private int rankNeg;
    /**
     * Banner animation: bannerTime is passed to the banner sprite, bannerTextId is the text
     * getMenuText item 162 returns.
     */
    private int bannerTime;
    private boolean bannerVisible;
    private int bannerTextId;
    /**
     * consumeFirstStart returns true only once, then clears this.
     */
    private boolean firstStart = true;
    /**
     * Free slot for callers, -1 until setReturnState stores a state.
     */
    private int returnState = -1;

    static {
        new TextBuffer("[");
        new TextBuffer("\\");
        new TextBuffer("]");
        new TextBuffer("~");
        // Static so that fillOverlay can use it without an instance.
        fader = new UiPainter();
        // cheat key sequences; element 0 holds the current match position
        comboSequences = new int[][]{{0, 42, 42, 51, 56, 51, 54, 56, 55, 35, 35}, {0, 42, 42, 50, 54, 56, 54, 56, 57, 35, 35},
                {0, 42, 42, 50, 50, 55, 55, 35, 35}, {0, 42, 42, 48, 48, 42, 48, 48, 35, 35}, {0, 42, 42, 57, 52, 54},
                {0, 42, 42, 53, 54, 55, 51}};
        // pairs of sprite id and group mask, terminated by -1
        spriteGroups = new short[]{7, 34, 4, 8, 5, 2, 54, 4, 39, 8, 56, 34, 55, 2, 66, 2, 62, 2, 63, 2, 8, 2, 59, 2, 60, 2, 61,
                2, 32, 6, -1};
        // pairs of pack id and group mask, terminated by -1
        packTable = new long[]{50L, 1L, -1L};
        // Cells drawn by buildPercentBar.
        emptyChar = new TextBuffer("{");
        fillChar = new TextBuffer("|");
        // Made once for the whole class; transformBetween, transformVector, lookAt,
        // computeViewProjection, project and cloneNode all write into these.
        scratchTransform = new Transform();
        scratchInverse = new Transform();
        scratchVector = new float[4];
        scratchMatrix = new float[16];
    }

    /**
     * Maps an index into the achievement name table to its text; getAchievementDescription does
     * the same for descriptions.
     */
    public final TextBuffer getAchievementName(int i) {
        return strings.getText(achievementNameIds[i]);
    }

    public final TextBuffer getAchievementDescription(int i) {
        return strings.getText(achievementDescriptionIds[i]);
    }

    public final String getAppVersion() {
        // Reads the standard version attribute from the application descriptor.
        return app.getAppProperty("MIDlet-Version");
    }

    public final boolean isMenuActive() {
        if (menu != null && menu.isActive())
            return true;
        return false;
    }

    /**
     * Builds the menu at most once per menu lifetime, sized to the canvas, with five font slots
     * picked from the string table's fonts and data read from the "/moregames" resource.
     */
    private void buildMenu() {
        if (menu != null)
            return;
        menu = new Menu(super.getWidth(), super.getHeight());
        Object[] fonts = strings.getFonts();
        Object[] menuFonts = new Object[5];
        menuFonts[0] = fonts[2];
        menuFonts[1] = fonts[2];
        menuFonts[2] = fonts[3];
        menuFonts[3] = fonts[2];
        menuFonts[4] = fonts[1];
        menu.setResources(menuFonts);
        // Fonts are applied both before and after loading the data.
        menu.loadData(readResource("/moregames"));
        menu.setResources(menuFonts);
        yieldCpu();
    }

    /**
     * Reads a bundled resource into an exactly sized array, or returns null when it is missing,
     * unreadable or empty at the first read.
     */
    private static byte[] readResource(String resName) {
        byte[] result = null;
        // Contents past 10000 bytes are not read, so a larger resource comes back truncated to
        // this size.
        byte[] buf = new byte[10000];
        TextBuffer marker = new TextBuffer("");
        InputStream is = null;
        try {
            is = marker.getClass().getResourceAsStream(resName);
            if (is != null) {
                int len = is.read(buf);
                // Keeps reading into the free part of the buffer until a read returns nothing more
                // or the buffer is full.
                for (int n; len > 0 && len < buf.length && (n = is.read(buf, len, buf.length - len)) > 0;)
                    len += n;
                is.close();
                // A first read of -1 means an empty stream, so null is returned.
                if (len != -1) {
                    result = new byte[len];
                    System.arraycopy(buf, 0, result, 0, len);
                }
            }
        } catch (IOException e) {
        }
        return result;
    }

    /**
     * Opening frees sprite group 2 and loads packs with mask 16 before showing the menu; closing
     * releases those packs and reloads the sprites, so only one of the two sets is held at a time.
     */
    public final void setMenuOpen(boolean open) {
        // Stays false if the menu is not active even when asked to open, so update and paint keep
        // drawing the game.
        menuOpen = open && menu.isActive();
        if (open) {
            unloadSprites(2);
            yieldCpu();
            loadPacks(16L);
            menu.setSize(super.getWidth(), super.getHeight());
            menu.show("mnu");
        } else {
            releasePacks(16L, 0);
            yieldCpu();
            loadSprites(2);
        }
    }

    public final Graphics3D getGraphics3D() {
        return graphics3D;
    }

    public final NodeFactory getNodeFactory() {
        return resourceLoader;
    }

    public final SceneLoader getSceneLoader() {
        return sceneLoader;
    }

    public final Audio getAudio() {
        return audio;
    }

    public static void create(MonkeyApp app) {
        // Must run before getInstance returns anything other than null.
        instance = new RaceScreen(app);
    }

    public static RaceScreen getInstance() {
        return instance;
    }

    /**
     * Order matters: the data tables are read first because initGameState sizes its arrays from
     * eventCount and the vehicle count, and initGameState must run before loadProgress fills those
     * arrays.
     */
    private RaceScreen(MonkeyApp app) {
        MessageFactory.init(app);
        this.app = app;
        active = false;
        keyBuffer = new int[8];
        // Static key count is reset so a new instance starts with an empty buffer.
        keyCount = 0;
        gcPending = false;
        resourceLoader = new NodeFactory();
        strings = new StringTable();
        audio = Audio.getInstance();
        // Audio starts disabled; cycleAudioMode turns it on.
        audio.setEnabled(false);
        audio.setMode(0);
        audio.setNodeFactory(resourceLoader);
        musicTrack = -1;
        language = -1;
        random = new Random();
        started = false;
        resetAchievements();
        short count;
        // Counts id and mask pairs until the -1 id, e.g. packTable {50, 1, -1} gives a count of 1.
        for (count = 0; packTable[(count << 1)] != -1L; count++)
            ;
        packCount = count;
        Resources.loadColors(resourceLoader);
        Resources.loadFonts(resourceLoader);
        Resources.loadImages(resourceLoader);

        // The scene loader shares the same resource source as everything else.
        if (sceneLoader == null) {
            sceneLoader = new SceneLoader();
            sceneLoader.setNodeFactory(resourceLoader);
        }

        loadCars();
        loadTrackSegments();
        loadVehicles();
        loadLayouts();
        loadUpgrades();
        loadEvents();
        DataInputStream dataInputStream = null;
        ByteArrayInputStream byteArrayInputStream = null;
        RecordStore settingsStore = null;
        try {
            // Settings live in record 1 of the settings store: an int that must be 173, four
            // booleans, the difficulty byte and the language byte.
            settingsStore = RecordStore.openRecordStore("nfs10set", false);
            byte[] settingsData = settingsStore.getRecord(1);
            byteArrayInputStream = new ByteArrayInputStream(settingsData);
            dataInputStream = new DataInputStream(byteArrayInputStream);
            if (dataInputStream.readInt() == 173) {
                musicEnabled = dataInputStream.readBoolean();
                musicEnabled = false;
                vibrationEnabled = dataInputStream.readBoolean();
                sfxEnabled = dataInputStream.readBoolean();
                imperialUnits = dataInputStream.readBoolean();
                difficulty = dataInputStream.readByte();
                language = dataInputStream.readByte();
            } else {
                resetSettings();
                saveSettings();
            }
        } catch (RecordStoreNotFoundException e) {
            resetSettings();
        } catch (Exception e) {
        }
        // Each close has its own try because the streams stay null when opening failed, and that
        // failure must not skip the remaining cleanup.
        try {
            dataInputStream.close();
        } catch (Exception e) {
        }
        try {
            byteArrayInputStream.close();
        } catch (Exception e) {
        }
        if (settingsStore != null) {
            try {
                settingsStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
        initGameState();
        loadProgress();

        // Loads every pack whose mask has bit 1, blocking until each is in.
        loadPacks(1L);
        strings.loadDefaults();
        resourceLoader.configure(2, 99);
        resourceLoader.configure(1, 99);
        resourceLoader.configure(3, 1);
        resourceLoader.configure(4, 1);
        resourceLoader.configure(5, -1);
        // The input listener reads stream 53 and the strings; the state machine built below reads
        // stream 41 and drives that listener.
        sceneRenderer = new InputListener(new DataInputStream(resourceLoader.openStream(53)), strings);
        // Mask 41 selects sprite entries whose group mask shares a bit with it: in spriteGroups
        // those are sprites 7, 4, 39 and 56.
        loadSprites(41);
        gameState = new StateMachine(new DataInputStream(resourceLoader.openStream(41)), sceneRenderer);
    }

    /**
     * Queues the map screen (id 0) for the next update, then prepares the menu. Synchronized with
     * paint so paint never sees a half-started game.
     */
    public final synchronized void startGame() {
        strings.reload();
        // The state passed to the map screen is 0 when MessageFactory.chooseLanguage returns -1
        // for the stored language, otherwise 1.
        int hasSaveSlot = 1;
        if (MessageFactory.chooseLanguage(language) == -1)
            hasSaveSlot = 0;
        setPending(0, hasSaveSlot);
        buildMenu();
        menu.setSize(super.getWidth(), super.getHeight());
        new ResultsScreen(this, strings, gameState, sceneRenderer);
        yieldCpu();
        paused = false;
        started = true;
    }

    /**
     * Releases the current screen and saves both records before the collection runs; audio is
     * stopped last.
     */
    public final void stop() {
        active = false;
        if (currentScreen != null)
            currentScreen.releaseResources();
        saveSettings();
        saveProgress();
        scheduleGc(true);
        audio.stopAll();
    }

    /**
     * Waits one second, then resumes and restarts the frame timer only if the game was paused;
     * sizeChanged also calls this on returning to portrait.
     */
    public final void showNotify() {
        try {
            Thread.sleep(1000L);
        } catch (Exception e) {
        }
        if (paused) {
            resume();
            startTimer();
        }
        yieldCpu();
    }

    /**
     * Waits one second and then pauses, which clears key state and stops audio.
     */
    public final void hideNotify() {
        try {
            Thread.sleep(1000L);
        } catch (Exception e) {
        }
        pause();
    }

    /**
     * Marks the canvas active and replaces any running timer with a new FrameTask at a 15 ms
     * period starting at once.
     */
    public final void startTimer() {
        active = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
            yieldCpu();
        }
        timer = new Timer();
        timer.schedule(new FrameTask(this), 0L, 15L);
    }

    /**
     * Per-frame step. Key events are applied in two passes: releases first, then presses. A key
     * pressed and released in the same frame is therefore seen as held by this frame's ticks, and
     * its release flag is gathered into releasedState and cleared only at the end.
     */
    public final void update(int deltaMs) {
        // In landscape nothing is processed and buffered events stay queued until the canvas is
        // portrait again.
        if (landscape)
            return;
        for (int m = keyCount - 1; m >= 0; m--)
            if (keyBuffer[m] < 0) {
                keyState &= ~(-keyBuffer[m]);
                // Releasing either soft key or flag 524288 drops all soft key bits.
                if (-keyBuffer[m] == 131072 || -keyBuffer[m] == 262144 || -keyBuffer[m] == 524288)
                    softKeys = 0;
            }

        for (int n = keyCount - 1; n >= 0; n--)
            if (keyBuffer[n] > 0) {
                keyState |= keyBuffer[n];
                if (keyBuffer[n] == 262144) {
                    // Soft key presses are not recorded while the state machine is in state 36 or
                    // 6.
                    if (gameState.currentState != 36 && gameState.currentState != 6)
                        softKeys |= 2;
                } else if (keyBuffer[n] == 131072 && gameState.currentState != 36 && gameState.currentState != 6)
                    softKeys |= 1;
            }

        // Collects all released flags and empties the buffer; the key bits are cleared after the
        // screen has ticked, at clearKeyBits below.
        int releasedState = 0;
        for (int p = 1; p <= 18; p++) {
            for (int z = 0; z < keyCount; z++) {
                if (keyBuffer[z] < 0) {
                    releasedState |= -keyBuffer[z];
                } else if (releasedState == 1 << p && keyBuffer[z] > 0) {
                    releasedState &= ~keyBuffer[z];
                }
                keyBuffer[z] = 0;
            }
        }

        keyCount = 0;
        // A zero or negative delta skips ticking, screen switching and banners, but still clears
        // released keys and runs a pending collection.
        if (deltaMs > 0) {
            int stepMs = deltaMs;
            elapsedTime += deltaMs;
            boolean menuConsumed;
            // While the menu runs it takes the whole frame; once it stops running it is closed
            // here and the game continues in the same frame.
            if (menuOpen) {
                menu.update();
                if (menu.isRunning()) {
                    menuConsumed = true;
                } else {
                    setMenuOpen(false);
                    menuConsumed = false;
                }
            } else {
                menuConsumed = false;
            }
            if (!menuConsumed) {
                // Caps the game step at 200 ms so a long stall cannot advance the game by more
                // than that in one frame.
                if (deltaMs > 200)
                    stepMs = 200;
                // Screen switch: the old screen, its sprites, the menu and the background are
                // dropped and the state machine reset before the new screen is built, so both
                // screens' resources are never held together.
                if (pendingScreen != -1) {
                    int pendingScreenId = pendingScreen;
                    int pendingScreenArg = pendingArg;
                    if (currentScreen != null) {
                        unloadSprites(14);
                        menuOpen = false;
                        menu = null;
                        yieldCpu();
                        background = null;
                        currentScreen.releaseResources();
                        currentScreen = null;
                        sceneRenderer.setScreen(null);
                        gameState.reset();
                        gameState.screen = null;
                    }
                    scheduleGc(true);
                    // Id 0 builds the map screen and its menu, id 1 loads sprite group 4 and
                    // builds the results screen.
                    switch (pendingScreenId) {
                        case 0:
                            currentEvent = (byte) selectedEvent;
                            currentScreen = new MapScreen(this, strings, gameState, sceneRenderer);
                            gameState.mapMode = true;
                            buildMenu();
                            break;

                        case 1:
                            loadSprites(4);
                            currentScreen = new ResultsScreen(this, strings, gameState, sceneRenderer);
                            gameState.mapMode = false;
                            break;
                    }
                    sceneRenderer.setScreen(currentScreen);
                    gameState.screen = currentScreen;
                    // The new screen starts in state pendingArg with a fresh state timer.
                    gameState.stateTimer = 0;
                    gameState.changeState(pendingScreenArg);
                    gameState.initState(pendingScreenArg);
                    currentScreen.resetLoadStage();
                    // Key state is cleared so a key held across the switch does not act on the new
                    // screen.
                    keyState = 0;
                    clearKeys();
                    super.repaint();
                    // Cleared only after the switch finished, so a setPending call made during the
                    // switch is overwritten.
                    pendingScreen = -1;
                    pendingArg = -1;
                }
                if (currentScreen != null) {
                    keyStatePair[1] = keyState;
                    keyStatePair[0] = softKeys;
                    currentScreen.setKeys(0, keyStatePair);
                    // The step is split into three equal ticks; integer division drops the
                    // remainder, e.g. 200 ms gives three ticks of 66 ms.
                    int singleDelta = stepMs / 3;
                    for (int step = 0; step < 3; step++)
                        currentScreen.tick(singleDelta);

                }
                bannerTime += stepMs;
                if (bannerDelay >= 0)
                    bannerDelay -= stepMs;
                // show the next queued achievement banner
                if (bannersEnabled && !isBannerQueueEmpty() && bannerDelay < 0) {
                    // Takes the head of the ring buffer; when head equals tail it held one entry,
                    // so tail goes back to -1 for empty before head advances.
                    int nextAchievement = -1;
                    if (!isBannerQueueEmpty()) {
                        nextAchievement = bannerQueue[bannerHead];
                        if (bannerTail == bannerHead)
                            bannerTail = -1;
                        bannerHead = (bannerHead + 1) % bannerQueue.length;
                    }
                    if (isAchievementEnabled(nextAchievement)) {
                        bannerVisible = true;
                        bannerTime = 0;
                        // Shifts the flag right until it reaches 1 to find its bit position, e.g.
                        // flag 4096 needs 12 shifts and shows name id 145.
                        int bitIndex = 0;
                        for (; nextAchievement != 1 && nextAchievement > 0; nextAchievement >>= 1)
                            bitIndex++;
                        bannerTextId = achievementNameIds[bitIndex];
                    }
                    // The next banner waits 3000 ms even when the dequeued flag was skipped.
                    bannerDelay = 3000;
                }
                try {
                    // Gives other threads a short slice every frame.
                    Thread.yield();
                    Thread.sleep(5L);
                } catch (Exception e) {
                }
            }
        }
        // Clears the keys released this frame only now, after the ticks have seen them held.
        clearKeyBits(releasedState);
        if (gcPending) {
            yieldCpu();
            gcPending = false;
        }
    }

    public final void deactivate() {
        audio.stopAll();
        active = false;
    }

    /**
     * Repeated calls do nothing until resume clears the flag.
     */
    public final void pause() {
        if (paused)
            return;
        clearKeys();
        keyState = 0;
        if (currentScreen != null)
            currentScreen.pause();
        audio.stopAll();
        paused = true;
    }

    /**
     * Unlike pause, this runs even when not paused and also empties the key buffer.
     */
    public final void resume() {
        if (currentScreen != null)
            currentScreen.resume();

        clearKeys();
        keyState = 0;
        keyCount = 0;
        paused = false;
    }

    public final boolean isPaused() {
        return paused;
    }

    public final int screenWidth() {
        return super.getWidth();
    }

    public final int screenHeight() {
        return super.getHeight();
    }

    /**
     * Turning wider than tall sets landscape; turning back to portrait clears it, stops further
     * size checks in paint and calls showNotify so a paused game resumes.
     */
    public final void sizeChanged(int newWidth, int newHeight) {
        try {
            if (newWidth > newHeight && !landscape)
                landscape = true;
            if (newHeight > newWidth && landscape) {
                landscape = false;
                checkSize = false;

                showNotify();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Covers the screen in black, centres string 16 on it and pauses the game, so turning the
     * device sideways pauses play; any error while drawing is ignored.
     */
    private void paintBlack(Graphics g) {
        try {
            g.setColor(0);
            g.fillRect(0, 0, super.getWidth(), super.getHeight());
            g.setColor(0);
            g.fillRect(0, 0, super.getWidth(), super.getHeight());
            g.setColor(0xffffff);
            strings.layoutText(strings.getText(16), 3, super.getWidth());
            strings.drawText(3, super.getWidth() / 2, super.getHeight() / 2, 3);
            pause();
        } catch (Throwable t) {
            return;
        }
    }

    /**
     * Synchronized with startGame. Order: orientation check, menu, then the game frame drawn into
     * the back buffer and copied to the display.
     */
    public final synchronized void paint(Graphics g) {
        if (checkSize && started) {
            sizeChanged(super.getWidth(), super.getHeight());
            if (landscape)
                paintBlack(g);
            else
                checkSize = false;
        }

        boolean drawn = false;
        // With the menu open only the menu is drawn, and the game frame is skipped for this paint.
        if (menuOpen) {
            if (landscape)
                paintBlack(g);
            else {
                menu.paint(g);
                repaintQueued = false;
            }
            drawn = true;
        }

        if (drawn)
            return;

        // The back buffer is remade when the canvas size changes, e.g. after a rotation.
        if (frameImage == null || frameImage.getWidth() != super.getWidth() || frameImage.getHeight() != super.getHeight()) {
            frameImage = Image.createImage(super.getWidth(), super.getHeight());
            frameGraphics = frameImage.getGraphics();
        }

        Graphics fg = frameGraphics;
        // Other drawing code reaches the back buffer's Graphics through MessageFactory.
        MessageFactory.setGraphics(fg);

        if (!started) {
            Resources.setColor(fg, 57);
            fg.fillRect(0, 0, super.getWidth(), super.getHeight());
        }

        if (this.currentScreen != null && active) {
            // The backdrop sprite is redrawn only once after each invalidateBackdrop, not every
            // frame.
            if (backdropInvalid) {
                drawBackdrop(fg, true);
                backdropInvalid = false;
            }
            if (landscape)
                paintBlack(g);
            else {
                currentScreen.paintScene(fg);
            }
            if (bannerVisible) {
                // The banner sprite spans the lower half of the screen, starting at mid height,
                // and animates with bannerTime.
                sceneRenderer.drawSprite(fg, 90, 0, super.getHeight() >> 1, super.getWidth(), super.getHeight(), bannerTime);
            }
        }

        if (!landscape)
            g.drawImage(frameImage, 0, 0, 0);
        repaintQueued = false;
    }

    /**
     * Maps a key code to one bit: 0 to 9 give 1, 2, 4 ... 512, pound 1024, star 2048, FIRE 4096,
     * UP 8192, DOWN 16384, LEFT 32768, RIGHT 65536, and codes -6 and -7 give 131072 and 262144;
     * anything else gives 0.
     */
    private int keyToFlag(int keyCode) {
        switch (keyCode) {
            case -7:
                return 262144;

            case -6:
                return 131072;

            case KEY_NUM1:
                return 2;

            case KEY_NUM2:
                return 4;

            case KEY_NUM3:
                return 8;

            case KEY_NUM4:
                return 16;

            case KEY_NUM5:
                return 32;

            case KEY_NUM6:
                return 64;

            case KEY_NUM7:
                return 128;

            case KEY_NUM8:
                return 256;

            case KEY_NUM9:
                return 512;

            case KEY_NUM0:
                return 1;

            case KEY_STAR:
                return 2048;

            case KEY_POUND:
                return 1024;
        }
        // Game actions are checked only after the digit keys, so a digit key that also maps to a
        // game action yields only its digit flag.
        switch (super.getGameAction(keyCode)) {
            case UP:
                return 8192;

            case LEFT:
                return 32768;

            case DOWN:
                return 16384;

            case FIRE:
                return 4096;

            case RIGHT:
                return 65536;
        }
        return 0;
    }

    /**
     * Drops code -10, all keys in landscape, all keys in states 2 to 6, and all keys while the
     * state machine is busy. With the menu open every key goes to the menu, except codes -11 and
     * -8, which are swallowed.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == -10)
            return;
        if (landscape)
            return;
        boolean blocked = false;
        switch (gameState.currentState) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                blocked = true;
                break;
        }
        if (blocked)
            return;

        boolean menuHandled = false;
        if (menuOpen) {
            if (keyCode == -11)
                menuHandled = true;
            else if (keyCode == -8)
                menuHandled = true;
            else {
                menu.keyPressed(keyCode);
                menuHandled = true;
            }
        }
        if (menuHandled)
            return;

        if (gameState.isBusy())
            return;
        int flag = keyToFlag(keyCode);
        // Combos are only tracked for keys that map to a flag and fit in the buffer.
        if (flag != 0 && keyCount < keyBuffer.length) {
            keyBuffer[keyCount++] = flag;

            // Each sequence keeps its match position in element 0 and is compared against the raw
            // key code. A mismatch resets to 0 without testing that key as a new first step, so
            // star, star, star, 9, 4, 6 fails sequence 4, while star, star, 9, 4, 6 completes it.
            for (int m = 0; m < comboSequences.length; m++) {
                int combo[] = comboSequences[m];
                int comboLen = combo.length - 1;
                int cur = combo[0];
                if (combo[cur + 1] == keyCode) {
                    cur++;
                    if (cur == comboLen) {
                        boolean unlocked = false;
                        // The position is reset when a sequence completes, whether or not its
                        // effect applies on the current screen.
                        combo[0] = 0;
                        switch (m) {
                            case 0:
                            case 1:
                            case 2:
                                // Sequences 0 to 2 work only on the map screen; sequence 1 also
                                // adds 1000000 to the career score and credits.
                                if (currentScreen instanceof MapScreen) {
                                    if (m == 0) {
                                        unlocked = true;
                                        break;
                                    }
                                    if (m == 1) {
                                        unlocked = true;
                                        addBonus(1000000);
                                        if ((credits += 1000000) > 99999999)
                                            credits = 99999999;
                                        break;
                                    }
                                    if (m == 2)
                                        unlocked = true;
                                }
                                break;

                            // Sequence 3 completes the lowest-numbered uncompleted event and sets
                            // its flags 1, 2 and 4; it never sets a cheat flag.
                            case 3: {
                                int event = -1;
                                for (int i1 = 0; i1 < eventCount; i1++)
                                    if (!isEventCompleted(i1)) {
                                        event = i1;
                                        break;
                                    }

                                if (event != -1) {
                                    completeEvent(event);
                                    addEventFlags(event, (byte) 7);
                                }
                                break;
                            }

                            case 4:
                            case 5:
                                // Sequences 4 and 5 work only on the results screen.
                                if (currentScreen instanceof ResultsScreen) {
                                    if (m == 4) {
                                        unlocked = true;
                                        break;
                                    }
                                    if (m == 5)
                                        unlocked = true;
                                }
                                break;
                        }
                        if (unlocked) {
                            cheats[m] = true;
                            vibrate();
                        }
                    } else {
                        combo[0] = cur;
                    }
                } else {
                    combo[0] = 0;
                }
            }
        }
    }

    /**
     * Releases are recorded even in states where presses are refused, so a key pressed earlier
     * does not stay held.
     */
    public final void keyReleased(int keyCode) {
        int flag = keyToFlag(keyCode);
        if (flag != 0 && keyCount < keyBuffer.length)
            keyBuffer[keyCount++] = -flag;
    }

    public final void clearKeyBits(int flags) {
        keyState &= ~flags;
    }

    /**
     * Clears the soft key bits and flag 524288 from the held keys.
     */
    public final void clearKeys() {
        softKeys = 0;
        clearKeyBits(524288);
    }

    /**
     * Writes value as decimal digits into out, with string 3 after the billions, millions and
     * thousands digit when grouped. Example -12345 grouped: the first nonzero digit comes at
     * divisor 10000, so '-' and '1' are written, then '2' and the separator at divisor 1000, then
     * "345", giving "-12", separator, "345". Zero gives "0".
     */
    public final void formatNumber(int value, boolean grouped, TextBuffer out) {
        TextBuffer separator = strings.getText(3);
        boolean negative = value < 0;
        if (negative)
            value = -value;
        int length = 0;
        if (value == 0) {
            out.setCharAt(0, '0');
            length = 1;
        } else {
            boolean leading = false;
            // Walks the divisors from 10^9 down so leading zeros are skipped until the first
            // nonzero digit.
            for (int divisor = 1000000000; divisor > 0; divisor /= 10) {
                int digit = value / divisor;
                if (digit != 0 || leading) {
                    if (negative && !leading) {
                        out.setCharAt(0, '-');
                        length++;
                    }
                    leading = true;
                    out.setCharAt(length, (char) (digit + 48));
                    length++;
                    if (grouped && (divisor == 1000000000 || divisor == 1000000 || divisor == 1000)) {
                        out.setLength(length);
                        out.append(separator);
                        length = out.length();
                    }
                }
                value -= digit * divisor;
            }
        }
        out.setLength(length);
    }

    /**
     * Writes millis as [hh:]mm, string 2, ss and, when decimals is above 0, string 4 and the
     * fraction. Example 3723456 ms with 2 decimals: 1 hour, 2 minutes, 3 seconds and 456 ms,
     * fraction 456 / 10 = 45, giving "01:02", "03", "45" with the separators between. The fraction
     * is cut, not rounded, and decimals above 3 are treated as 3.
     */
    public final void formatTime(int millis, int decimals, TextBuffer out) {
        boolean negative = false;
        if (millis < 0) {
            millis = -millis;
            negative = true;
        }
        int totalSeconds = millis / 1000;
        int totalMinutes = totalSeconds / 60;
        int hours = totalMinutes / 60;
        int remainder = millis % 1000;
        int seconds = totalSeconds % 60;
        int minutes = totalMinutes % 60;
        int digits = decimals <= 3 ? decimals : 3;
        int divisor = 1000;
        for (int k = 0; k < digits; k++)
            divisor /= 10;
        int fraction = remainder / divisor;
        // The scratch buffer from the string table holds each number before it is padded and
        // appended.
        TextBuffer part = strings.getScratch();
        out.setLength(0);
        if (negative) {
            out.setCharAt(0, '-');
            out.setLength(1);
        }
        if (hours > 0) {
            formatNumber(hours, false, part);
            if (part.length() == 1) {
                out.setCharAt(out.length(), '0');
                out.setLength(out.length() + 1);
            }
            out.append(part);
            out.setCharAt(out.length(), ':');
            out.setLength(out.length() + 1);
        }
        formatNumber(minutes, false, part);
        if (part.length() == 1) {
            out.setCharAt(out.length(), '0');
            out.setLength(out.length() + 1);
        }
        out.append(part);
        out.append(strings.getText(2));
        formatNumber(seconds, false, part);
        if (part.length() == 1) {
            out.setCharAt(out.length(), '0');
            out.setLength(out.length() + 1);
        }
        out.append(part);
        if (digits > 0) {
            formatNumber(fraction, false, part);
            out.append(strings.getText(4));
            int partLength = part.length();
            // Pads the fraction with leading zeros, e.g. 5 with 2 decimals becomes "05".
            if (partLength < digits) {
                int k = 0;
                for (; k + partLength < digits; k++)
                    out.setCharAt(out.length() + k, '0');

                out.setLength(out.length() + k);
            }
            out.append(part);
        }
    }

    public final void formatLapTime(int millis, TextBuffer out) {
        // -1 stands for no time; the string table is asked for text 6 and out is left as it was.
        if (millis == -1) {
            strings.loadText(6);
            return;
        }
        formatTime(millis, 1, out);
    }

    /**
     * Whole seconds from the upper 16 bits times 1000, lower bits dropped, e.g. 0x18000 gives
     * 1000.
     */
    private static int toMillis(int fixedSeconds) {
        return (fixedSeconds >> 16) * 1000;
    }

    /**
     * Formats the amount grouped, strips a leading minus by shifting the characters left, fills
     * string 5 with the digits, then puts the minus in front of the whole result so it sits
     * outside the money template.
     */
    public final void formatMoney(int amount, TextBuffer out) {
        formatNumber(amount, true, out);
        boolean negative = amount < 0;
        if (negative) {
            int n = out.length();
            for (int i1 = 0; i1 < n - 1; i1++)
                out.setCharAt(i1, out.charAt(i1 + 1));

            out.setLength(n - 1);
        }
        TextBuffer unitLabel = strings.getText(5).formatWith(out);
        out.setLength(0);
        if (negative) {
            out.setCharAt(0, '-');
            out.setLength(1);
        }
        out.append(unitLabel);
    }

    /**
     * Appends five icons: bits 1, 2 and 4 as star or plus, then bits 8 and 16 as underscore or
     * caret. Code 5 gives "*+*^^".
     */
    public static void appendFlagIcons(byte code, TextBuffer out) {
        appendLowFlagIcons(code, out);
        for (int j = 8; j < 32; j <<= 1)
            if ((j & code) != 0)
                out.append(underscoreChar);
            else
                out.append(caretChar);

    }

    public static void appendLowFlagIcons(byte code, TextBuffer out) {
        for (int j = 1; j < 8; j <<= 1)
            if ((j & code) != 0)
                out.append(starChar);
            else
                out.append(plusChar);

    }

    /**
     * Builds a four-cell meter: filled cells first, one half cell when half is set and there is
     * room, then empty cells. filled 2 with half gives "}}|{".
     */
    public final void buildMeter(int filled, int unused, boolean half, TextBuffer out) {
        out.setLength(0);
        for (int j = 0; j < filled; j++)
            out.append(closeChar);

        if (half && filled < 4) {
            out.append(barChar);
            filled++;
        }
        for (int k = filled; k < 4; k++)
            out.append(openChar);

    }

    /**
     * The map screen uses sprite 41 and every other screen sprite 43, stretched to the canvas.
     */
    public final void drawBackdrop(Graphics g, boolean flag) {
        int height = super.getHeight();
        if (currentScreen instanceof MapScreen) {
            sceneRenderer.drawSprite(g, 41, 0, 0, super.getWidth(), height, 0);
            return;
        }
        sceneRenderer.drawSprite(g, 43, 0, 0, super.getWidth(), height, 0);
    }

    /**
     * Repeats level in all three colour channels and modulates the frame with it, so 255 leaves it
     * unchanged and lower values darken it.
     */
    public final void fadeScreen(Graphics g, int level) {
        int color = level | level << 8 | level << 16;
        fader.setSize(super.getWidth(), super.getHeight());
        fader.setBlending(CompositingMode.MODULATE);
        fader.setColor(color);
        fader.draw(g);
    }

    /**
     * Alpha-add blends a full-size rectangle of the given colour onto the frame.
     */
    public static void fillOverlay(Graphics g, int color, int width, int height) {
        fader.setBlending(CompositingMode.ALPHA_ADD);
        fader.setSize(width, height);
        fader.setColor(color);
        fader.draw(g);
    }

    /**
     * Built once until update sets the background to null on a screen switch. Image 7 gets alpha
     * 0x7f on every pixel, keeping its colours, so it draws about half transparent.
     */
    public final void createBackground() {
        if (background == null) {
            yieldCpu();
            Image image = NodeFactory.loadImage(7);
            int width = image.getWidth();
            int height = image.getHeight();
            int[] pixels = new int[width * height];
            image.getRGB(pixels, 0, width, 0, 0, width, height);
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = pixels[i] & 0xffffff | 0x7f000000;
            }
            Image translucent = Image.createRGBImage(pixels, width, height, true);
            UiPainter painter = new UiPainter(new Image2D(Image2D.RGBA, translucent));
            painter.setBlending(CompositingMode.ALPHA_ADD);
            painter.setSize(super.getWidth(), super.getHeight());
            background = painter;
            yieldCpu();
        }
    }

    /**
     * createBackground must have run first, since the painter is read directly.
     */
    public final void renderBackground(Graphics3D g3d) {
        g3d.render(background.world);
    }

    public final void invalidateBackdrop() {
        backdropInvalid = true;
    }

    /**
     * Collects garbage, yields and sleeps 15 ms; called between resource steps to give the
     * collector and other threads time.
     */
    public static final void yieldCpu() {
        System.gc();
        Thread.yield();
        try {
            Thread.sleep(15L);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * true collects at once; false defers it to the end of the next update.
     */
    public final void scheduleGc(boolean immediate) {
        if (immediate) {
            yieldCpu();
            gcPending = false;
        } else {
            gcPending = true;
        }
    }

    public final BaseScreen getCurrentScreen() {
        return currentScreen;
    }

    /**
     * Applied at the next update; a later call before then replaces the earlier request.
     */
    public static void setPending(int screenId, int arg) {
        pendingScreen = screenId;
        pendingArg = arg;
    }

    /**
     * Returns a value from min to max inclusive, e.g. (0, 99) draws nextInt(100); max must not be
     * below min.
     */
    public final int randomRange(int min, int max) {
        return min + random.nextInt((max + 1) - min);
    }

    public final int randomValue() {
        return randomRange(0, 99);
    }

    public final void vibrate() {
        if (vibrationEnabled)
            audio.vibrate();
    }

    public static boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    /**
     * Enabling vibrates once as feedback, then the setting is saved.
     */
    public final void setVibrationEnabled(boolean flag) {
        vibrationEnabled = flag;
        if (flag)
            vibrate();
        saveSettings();
    }

    public final boolean isCheatOn(int i) {
        return cheats[i];
    }

    public final void clearCheat(int i) {
        cheats[i] = false;
    }

    /**
     * Steps between the two music modes, wrapping both ways: from 0 backwards, -1 plus 2 gives 1.
     * Turning music on replays the remembered track, or plays sound 4 once as a preview when none
     * was set.
     */
    public final void cycleAudioMode(boolean forward) {
        int i = forward ? 1 : -1;
        musicMode += i;
        if (musicMode < 0)
            musicMode += 2;
        musicMode %= 2;
        switch (musicMode) {
            case 0:
                musicEnabled = false;
                audio.setEnabled(musicEnabled);
                previewing = false;
                musicPlaying = false;
                musicMode = 0;
                saveSettings();
                break;

            case 1:
                musicEnabled = true;
                audio.setEnabled(musicEnabled);
                if (musicTrack == -1) {
                    // The preview flag is raised only around this call because playPreview refuses
                    // to play otherwise.
                    previewing = true;
                    playPreview(4, true);
                    previewing = false;
                } else {
                    previewing = false;
                    musicPlaying = false;
                    playMusic(musicTrack);
                }
                musicMode = 1;
                saveSettings();
                break;
        }
    }

    public final void playEffect(int soundIndex) {
        // A table entry of -1 marks an index with no sound.
        if (KeyMap.sounds[soundIndex] != -1)
            audio.playEffect(soundIndex);
    }

    public final void previewTrack(int soundIndex) {
        playPreview(soundIndex, false);
    }

    /**
     * Plays a sound once, only while previewing is set and the table has a non-negative entry for
     * it; alone selects audio mode 0, otherwise 1.
     */
    public final void playPreview(int soundIndex, boolean alone) {
        if (KeyMap.sounds.length > soundIndex && KeyMap.sounds[soundIndex] >= 0 && previewing) {
            yieldCpu();
            audio.setLoopCount(1);
            audio.setMode(alone ? 0 : 1);
            audio.play(soundIndex);
            elapsedTime = 0;
        }
    }

    /**
     * Does nothing when this track is already playing or a preview is active. The track is
     * remembered even while music is disabled, so cycleAudioMode can start it later.
     */
    public final void playMusic(int soundIndex) {
        if (musicPlaying && soundIndex == this.musicTrack || previewing)
            return;
        if (this.musicTrack != soundIndex && this.musicTrack != -1)
            audio.stop(this.musicTrack);
        this.musicTrack = soundIndex;
        // -1 stops music: the previous track was stopped above and looping is turned off.
        if (soundIndex == -1) {
            audio.setLoopCount(1);
            return;
        }
        if (KeyMap.sounds.length <= soundIndex || KeyMap.sounds[soundIndex] >= 0 && musicEnabled) {
            yieldCpu();
            // Loop count -1 repeats the track without end.
            audio.setLoopCount(-1);
            audio.setMode(0);
            audio.play(soundIndex);
            musicPlaying = true;
        }
    }

    public final void stopMusic() {
        stopMusic(false);
    }

    /**
     * Without force, only stops when music is flagged as playing; force also stops a remembered
     * track that never started.
     */
    public final void stopMusic(boolean force) {
        if (force || musicPlaying) {
            musicPlaying = false;
            if (musicTrack != -1) {
                audio.stop(musicTrack);
                musicTrack = -1;
                yieldCpu();
            }
        }
    }

    /**
     * Loads every pack whose mask shares a bit with flags, e.g. flags 1 loads pack 50. A pack that
     * fails is retried after a 16 ms sleep and a collection, with no retry limit, so the caller
     * blocks until it loads.
     */
    private void loadPacks(long flags) {
        for (int k = 0; packTable[k << 1] != -1L; k++)
            if ((packTable[(k << 1) + 1] & flags) != 0L) {
                int id = (int) packTable[k << 1];
                boolean done = Resources.loadPack(resourceLoader, id);
                while (!done) {
                    try {
                        Thread.sleep(16L);
                        System.gc();
                    } catch (InterruptedException e) {
                    }
                    done = Resources.loadPack(resourceLoader, id);
                }
            }

    }

    /**
     * Releases every pack whose mask shares a bit with flags.
     */
    public static void releasePacks(long flags, int p) {
        for (int k = 0; packTable[k << 1] != -1L; k++)
            if ((packTable[(k << 1) + 1] & flags) != 0L)
                Resources.releasePack((int) packTable[k << 1], 0);

    }

    /**
     * Loads each sprite whose group mask shares a bit with groups, collecting garbage before each
     * one.
     */
    public final void loadSprites(int groups) {
        yieldCpu();
        for (int j = 0; spriteGroups[j] != -1; j += 2)
            if ((spriteGroups[j + 1] & groups) != 0) {
                yieldCpu();
                sceneRenderer.loadSprite(spriteGroups[j]);
            }

    }

    /**
     * unloadSprites(14) on a screen switch matches every entry in spriteGroups, while
     * unloadSprites(2) for the menu removes only the entries with bit 2.
     */
    public final void unloadSprites(int groups) {
        for (int j = 0; spriteGroups[j] != -1; j += 2)
            if ((spriteGroups[j + 1] & groups) != 0)
                sceneRenderer.unloadSprite(spriteGroups[j]);

        yieldCpu();
    }

    public static final void clearBooleans(boolean arr[], boolean flag) {
        for (int i = 0; i < arr.length; i++)
            arr[i] = false;
    }

    public static final void clearBytes(byte arr[], int value) {
        for (int i = 0; i < arr.length; i++)
            arr[i] = (byte) value;
    }

    public static final void clearShorts(short arr[], int value) {
        for (int i = 0; i < arr.length; i++)
            arr[i] = -1;
    }

    public static final void clearInts(int arr[], int value) {
        for (int i = 0; i < arr.length; i++)
            arr[i] = 0;
    }

    /**
     * These return the first index at or after start holding value, or -1 when none does.
     */
    public static final int indexOfShort(int value, short arr[]) {
        return indexOfShort(value, arr, 0);
    }

    public static final int indexOfByte(int value, byte arr[]) {
        return indexOfByte(value, arr, 0);
    }

    public static final int indexOfShort(int value, short arr[], int start) {
        for (int i = start; i < arr.length; i++)
            if (arr[i] == value)
                return i;

        return -1;
    }

    public static final int indexOfByte(int value, byte arr[], int start) {
        for (int i = start; i < arr.length; i++)
            if (arr[i] == value)
                return i;

        return -1;
    }

    /**
     * Counts the elements equal to value.
     */
    public static final int countBytes(int value, byte arr[]) {
        int count = 0;
        for (int i = 0; i < arr.length; i++)
            if (arr[i] == value)
                count++;

        return count;
    }

    /**
     * Returns null for null, otherwise an independent array, so scaling the copy leaves the source
     * table unchanged.
     */
    private static int[] copyInts(int source[]) {
        if (source == null)
            return null;
        int result[] = new int[source.length];
        System.arraycopy(source, 0, result, 0, source.length);
        return result;
    }

    public static void markIntroOffered() {
        introOffered = true;
    }

    public static boolean isIntroOffered() {
        return introOffered;
    }

    /**
     * Defaults: music off, vibration, sound effects and imperial units on, difficulty 0, language
     * unset as -1.
     */
    private void resetSettings() {
        musicEnabled = false;
        vibrationEnabled = true;
        sfxEnabled = true;
        imperialUnits = true;
        difficulty = 0;
        language = -1;
    }

    /**
     * Resets career progress to a new game. Arrays are allocated only when still null, so they
     * keep their first sizes and are cleared in place.
     */
    public final void initGameState() {
        int carCount = vehicleNames.length;
        if (cheats == null)
            cheats = new boolean[6];
        for (int i = 0; i < 6; i++)
            cheats[i] = false;

        careerStarted = false;
        seenPages = 0;
        lastChoice = 0;
        // Starting money is vehicle 0's value, plus the cost of the first level of upgrade type 3
        // for vehicle 0, plus 5000.
        credits = vehicleValues[0] + upgradeCost(0, 3, 1) + 5000;
        if (bestLapTime == null)
            bestLapTime = new int[eventCount];
        clearInts(bestLapTime, 0);
        if (bestRaceTime == null)
            bestRaceTime = new int[eventCount];
        clearInts(bestRaceTime, 0);
        if (medals == null)
            medals = new byte[eventCount];
        clearBytes(medals, 0);
        if (maxSpeeds == null)
            maxSpeeds = new int[eventCount];
        clearInts(maxSpeeds, 0);
        if (maxDistances == null)
            maxDistances = new int[eventCount];
        clearInts(maxDistances, 0);
        completedMask = 0;
        careerScore = 0;
        if (eventFlags == null)
            eventFlags = new byte[eventCount];
        clearBytes(eventFlags, 0);
        if (recentTimes == null)
            recentTimes = new int[5];
        clearInts(recentTimes, 0);
        if (recentFlags == null)
            recentFlags = new byte[5];
        clearBytes(recentFlags, 0);
        totalTime = 0;
        if (unlockOrder == null)
            unlockOrder = new byte[carCount];
        if (unlockLookup == null)
            unlockLookup = new byte[carCount];
        // Every unlock slot becomes empty and the not-yet-unlocked list holds every vehicle in
        // order.
        for (int i = 0; i < carCount; i++) {
            unlockOrder[i] = -1;
            unlockLookup[i] = (byte) i;
        }
        unlockCount = 0;
        if (upgradeLevels == null)
            upgradeLevels = new byte[carCount][5];
        for (int i = 0; i < carCount; i++)
            clearBytes(upgradeLevels[i], 0);

        introOffered = false;
        // Derived totals, the open-event snapshot and achievements are rebuilt from the cleared
        // data.
        computeTotals();
        initKnownOpen();
        resetAchievements();
        // Vehicle 0 is unlocked for free and the new-car count cleared again so it produces no
        // notification.
        newCarCount = 0;
        unlockVehicle((byte) 0);
        newCarCount = 0;
    }

    /**
     * Reads progress from record 1 of the progress store. The field order must match saveProgress
     * exactly. The record is used only when its leading int is 173 and its event count equals the
     * loaded one; otherwise progress is reset and written back.
     */
    private void loadProgress() {
        DataInputStream dataInputStream = null;
        ByteArrayInputStream byteArrayInputStream = null;
        RecordStore progressStore = null;
        try {
            progressStore = RecordStore.openRecordStore("nfs10dat", false);
            byte[] progressData = progressStore.getRecord(1);
            byteArrayInputStream = new ByteArrayInputStream(progressData);
            dataInputStream = new DataInputStream(byteArrayInputStream);
            int version = dataInputStream.readInt();
            byte storedEventCount = dataInputStream.readByte();

            if (version == 173 && storedEventCount == eventCount) {
                careerStarted = dataInputStream.readBoolean();
                seenPages = dataInputStream.readByte();
                introOffered = dataInputStream.readBoolean();
                lastChoice = dataInputStream.readByte();
                int carCount = vehicleNames.length;
                unlockCount = 0;

                // Each stored unlock is removed from the lookup list, rebuilding the
                // not-yet-unlocked list from the full list initGameState left.
                for (int index = 0; index < carCount; index++) {
                    unlockOrder[index] = dataInputStream.readByte();
                    if (unlockOrder[index] != -1) {
                        unlockCount++;
                        removeFromList(unlockLookup, unlockOrder[index]);
                    }
                }

                credits = dataInputStream.readInt();
                for (int carIdx = 0; carIdx < carCount; carIdx++) {
                    for (int part = 0; part < 5; part++)
                        upgradeLevels[carIdx][part] = dataInputStream.readByte();

                }

                completedMask = dataInputStream.readInt();
                for (int i = 0; i < eventCount; i++)
                    eventFlags[i] = dataInputStream.readByte();

                for (int i = 0; i < 5; i++)
                    recentTimes[i] = dataInputStream.readInt();

                for (int i = 0; i < 5; i++)
                    recentFlags[i] = dataInputStream.readByte();

                totalTime = dataInputStream.readInt();
                for (int i = 0; i < eventCount; i++) {
                    bestLapTime[i] = dataInputStream.readInt();
                    bestRaceTime[i] = dataInputStream.readInt();
                    medals[i] = dataInputStream.readByte();
                    maxSpeeds[i] = dataInputStream.readInt();
                    maxDistances[i] = dataInputStream.readInt();
                }

                careerScore = dataInputStream.readInt();
                earnedAchievements = dataInputStream.readInt();
                for (int i = 0; i < 11; i++)
                    achievementCounters[i] = dataInputStream.readInt();

                // Derived totals and the open-event snapshot are rebuilt from the loaded data.
                computeTotals();
                initKnownOpen();
            } else {
                initGameState();
                saveProgress();
            }
        } catch (RecordStoreNotFoundException e) {
            initGameState();
        } catch (Exception e) {
        }
        try {
            dataInputStream.close();
        } catch (Exception e) {
        }
        try {
            byteArrayInputStream.close();
        } catch (Exception e) {
        }
        if (progressStore != null) {
            try {
                progressStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes the settings record and returns false when any step, including closing, fails. An
     * empty store gets the record added, which becomes record 1; later saves overwrite record 1.
     */
    public final boolean saveSettings() {
        boolean error = false;
        RecordStore recordStore = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeInt(173);
            dataOutputStream.writeBoolean(musicEnabled);
            dataOutputStream.writeBoolean(vibrationEnabled);
            dataOutputStream.writeBoolean(sfxEnabled);
            dataOutputStream.writeBoolean(imperialUnits);
            dataOutputStream.writeByte(difficulty);
            dataOutputStream.writeByte(language);
            byte output[] = byteArrayOutputStream.toByteArray();
            recordStore = RecordStore.openRecordStore("nfs10set", true);
            if (recordStore.getNumRecords() == 0)
                recordStore.addRecord(output, 0, output.length);
            else
                recordStore.setRecord(1, output, 0, output.length);
        } catch (Exception e) {
            error = true;
        }
        try {
            dataOutputStream.close();
        } catch (Exception ex) {
            error = true;
        }
        try {
            byteArrayOutputStream.close();
        } catch (Exception ex) {
            error = true;
        }
        if (recordStore != null)
            try {
                recordStore.closeRecordStore();
            } catch (Exception ex) {
                error = true;
            }
        if (!error)
            return true;
        else
            return false;
    }

    /**
     * Writes progress in the order loadProgress reads it: leading int, event count, flags and last
     * choice, one unlock byte per vehicle, credits, five upgrade bytes per vehicle, the completed
     * mask, event flags, five recent results, the total time, five values per event, the score,
     * the achievement mask and eleven counters.
     */
    public final boolean saveProgress() {
        boolean error = false;
        RecordStore recordStore = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            int carCount = vehicleNames.length;
            dataOutputStream.writeInt(173);
            dataOutputStream.writeByte(eventCount);
            dataOutputStream.writeBoolean(careerStarted);
            dataOutputStream.writeByte(seenPages);
            dataOutputStream.writeBoolean(introOffered);
            dataOutputStream.writeByte(lastChoice);
            for (int i = 0; i < carCount; i++)
                dataOutputStream.writeByte(unlockOrder[i]);

            dataOutputStream.writeInt(credits);
            for (int i = 0; i < carCount; i++)
                for (int part = 0; part < 5; part++)
                    dataOutputStream.writeByte(upgradeLevels[i][part]);

            dataOutputStream.writeInt(completedMask);
            for (int i = 0; i < eventCount; i++)
                dataOutputStream.writeByte(eventFlags[i]);

            for (int i = 0; i < 5; i++)
                dataOutputStream.writeInt(recentTimes[i]);

            for (int i = 0; i < 5; i++)
                dataOutputStream.writeByte(recentFlags[i]);

            dataOutputStream.writeInt(totalTime);
            for (int i = 0; i < eventCount; i++) {
                dataOutputStream.writeInt(bestLapTime[i]);
                dataOutputStream.writeInt(bestRaceTime[i]);
                dataOutputStream.writeByte(medals[i]);
                dataOutputStream.writeInt(maxSpeeds[i]);
                dataOutputStream.writeInt(maxDistances[i]);
            }

            dataOutputStream.writeInt(careerScore);
            dataOutputStream.writeInt(earnedAchievements);
            for (int i = 0; i < 11; i++)
                dataOutputStream.writeInt(achievementCounters[i]);

            byte record[] = byteArrayOutputStream.toByteArray();
            recordStore = RecordStore.openRecordStore("nfs10dat", true);
            if (recordStore.getNumRecords() == 0)
                recordStore.addRecord(record, 0, record.length);
            else
                recordStore.setRecord(1, record, 0, record.length);
        } catch (Exception e) {
            error = true;
        }
        try {
            dataOutputStream.close();
        } catch (Exception ex) {
            error = true;
        }
        try {
            byteArrayOutputStream.close();
        } catch (Exception ex) {
            error = true;
        }
        if (recordStore != null)
            try {
                recordStore.closeRecordStore();
            } catch (Exception ex) {
                error = true;
            }
        if (!error)
            return true;
        else
            return false;
    }

    public final int getLanguage() {
        return language;
    }

    public final void setLanguage(int lang) {
        language = lang;
        saveProgress();
    }

    /**
     * Stream 81 is opened twice: first only to read the count for sizing the arrays, then to read
     * each entry as a short id, a level count and an int cost and an int multiplier per level. On
     * failure the tables are left as they were.
     */
    private void loadUpgrades() {
        try {
            InputStream is = resourceLoader.openStream(81);
            DataInputStream dis = new DataInputStream(is);
            byte count = dis.readByte();
            dis.close();
            System.gc();
            short partIdsTemp[] = new short[count];
            int costsTemp[][] = new int[count][];
            int multipliersTemp[][] = new int[count][];
            is = resourceLoader.openStream(81);
            dis = new DataInputStream(is);
            byte readCount = dis.readByte();
            for (int i = 0; i < readCount; i++) {
                partIdsTemp[i] = dis.readShort();
                byte levelCount = dis.readByte();
                costsTemp[i] = new int[levelCount];
                multipliersTemp[i] = new int[levelCount];
                for (int j = 0; j < levelCount; j++) {
                    costsTemp[i][j] = dis.readInt();
                    multipliersTemp[i][j] = dis.readInt();
                }
            }
            dis.close();
            upgradeCosts = costsTemp;
            upgradeMultipliers = multipliersTemp;
        } catch (Exception e) {
            return;
        }
    }

    public static byte getUpgradeLevel(int carIndex, int upgradeType) {
        return upgradeLevels[carIndex][upgradeType];
    }

    /**
     * Raises one upgrade by a level if the cost table has that level, subtracting its cost without
     * comparing it to credits; progress is saved either way.
     */
    public final void buyUpgrade(int carIndex, int upgradeType) {
        byte level = (byte) (upgradeLevels[carIndex][upgradeType] + 1);
        if (level <= upgradeCosts[upgradeType].length) {
            credits -= upgradeCost(carIndex, upgradeType, level);
            upgradeLevels[carIndex][upgradeType] = level;
        }
        saveProgress();
    }

    /**
     * level is 1-based; the base cost for that level is scaled by the car's upgrade factor through
     * MathUtil.multiply.
     */
    public final int upgradeCost(int carIndex, int upgradeType, int level) {
        return MathUtil.multiply(upgradeCosts[upgradeType][level - 1], upgradeFactors[carIndex]);
    }

    public static boolean isSfxEnabled() {
        return sfxEnabled;
    }

    public static boolean isImperialUnits() {
        return imperialUnits;
    }

    public final void setSfxEnabled(boolean enabled) {
        sfxEnabled = enabled;
        saveSettings();
    }

    public final void setImperialUnits(boolean enabled) {
        imperialUnits = enabled;
        saveSettings();
    }

    public static boolean isCareerStarted() {
        return careerStarted;
    }

    public final void markCareerStarted() {
        careerStarted = true;
        saveProgress();
    }

    public static boolean isPageSeen(int page) {
        // Page n is seen when bit n of the seen mask is set.
        if ((seenPages & 1 << page) != 0)
            return true;
        return false;
    }

    public final void markPageSeen(int page) {
        seenPages |= 1 << page;
        saveProgress();
    }

    public static byte getLastChoice() {
        return lastChoice;
    }

    public static void setLastChoice(byte choice) {
        lastChoice = choice;
    }

    public static int getCredits() {
        return credits;
    }

    public static int getBestRaceTime(int event) {
        return bestRaceTime[event];
    }

    public final boolean hasBestTimeOfType(int eventType) {
        // True when any event of the given type has a recorded best race time.
        int i = eventCount;
        while (--i >= 0) {
            if (eventTypes[i] == eventType && bestRaceTime[i] != 0)
                return true;
        }
        return false;
    }

    public static byte getMedal(int event) {
        return medals[event];
    }

    /**
     * Highest medal over all events, 0 when none is above 0.
     */
    public static int getBestMedal() {
        byte result = 0;
        for (int i = medals.length - 1; i >= 0; i--)
            if (medals[i] > result)
                result = medals[i];

        return result;
    }

    /**
     * Shifts the five recent results one place towards the end, dropping the oldest, and puts a
     * zero time with the new flags at the front.
     */
    public final void pushRecentResult(byte flags) {
        System.arraycopy(recentTimes, 0, recentTimes, 1, 4);
        System.arraycopy(recentFlags, 0, recentFlags, 1, 4);
        recentTimes[0] = 0;
        recentFlags[0] = flags;
        computeTotals();
    }

    /**
     * Flags are ORed in, so earlier flags are kept; progress is saved at once.
     */
    public final void addEventFlags(int index, byte flag) {
        eventFlags[index] |= flag;
        saveProgress();
    }

    public static byte getEventFlags(int event) {
        return eventFlags[event];
    }

    public final void recordLapTime(int time) {
        // A stored time of 0 or less counts as no time yet.
        int lastTime = bestLapTime[currentEvent];
        if (lastTime <= 0 || time < lastTime)
            bestLapTime[currentEvent] = time;
    }

    /**
     * 0 means no time yet. lastBest keeps the previous value; improving an existing best outside
     * event type 2 counts toward achievement 65536.
     */
    public final void recordRaceTime(int time) {
        int currentBest = bestRaceTime[currentEvent];
        lastBest = bestRaceTime[currentEvent];
        if (currentBest == 0 || time < currentBest) {
            bestRaceTime[currentEvent] = time;
            if (time < currentBest && currentBest != 0 && eventTypes[currentEvent] != 2)
                updateAchievement(65536, -1);
        }
    }

    public final void recordSpeed(int speed) {
        if (maxSpeeds[currentEvent] < speed) {
            maxSpeeds[currentEvent] = speed;
        }
    }

    public final void recordDistance(int distance) {
        if (maxDistances[currentEvent] < distance) {
            maxDistances[currentEvent] = distance;
        }
    }

    public final void setPendingValue(int value) {
        pendingValue = value;
    }

    /**
     * lastMedal keeps the previous medal. A new or better medal is stored; medal 3 counts toward
     * achievements 1 and, by mode, 4194304 and 524288 or 4096 and 2048.
     */
    public final void recordMedal(byte medal) {
        byte currentMedal = medals[currentEvent];
        lastMedal = medals[currentEvent];
        if (currentMedal == 0 || medal > currentMedal) {
            medals[currentEvent] = medal;
            if (medal == 3) {
                updateAchievement(1, -1);
                if (copMode) {
                    updateAchievement(4194304, -1);
                    updateAchievement(524288, -1);
                } else {
                    updateAchievement(4096, -1);
                    updateAchievement(2048, -1);
                }
            }
            if (medal != -1) {
                updateAchievement(2, -1);
                if (eventTypes[currentEvent] == 2 && currentMedal != 0)
                    updateAchievement(65536, -1);
            }
        }
    }

    public final void setRewardMedal(byte medal) {
        rewardMedal = medal;
    }

    /**
     * Puts the vehicle in the first free unlock slot, removes it from the not-yet-unlocked list
     * and pushes it on the new-car stack, which has four slots.
     */
    public final void unlockVehicle(byte vehicle) {
        int index;
        for (index = 0; unlockOrder[index] != -1 && index < unlockOrder.length; index++)
            ;
        unlockOrder[index] = vehicle;
        removeFromList(unlockLookup, vehicle);
        unlockCount++;
        // The newly unlocked vehicle becomes the last choice.
        lastChoice = vehicle;
        newCars[newCarCount] = vehicle;
        newCarCount++;
        updateAchievement(256, -1);
        updateAchievement(32, -1);
    }

    /**
     * Half of the base value plus the scaled costs of upgrade types 0 to 3 at their current
     * levels; type 4 is not counted. Base 10000 plus a 3000 upgrade gives 13000 >> 1 = 6500.
     */
    public final int getResaleValue(byte vehicle) {
        int factor = upgradeFactors[vehicle];
        int value = vehicleValues[vehicle];
        for (int i = 0; i < 4; i++) {
            byte upgrade = upgradeLevels[vehicle][i];
            if (upgrade > 0)
                value += MathUtil.multiply(upgradeCosts[i][upgrade - 1], factor);
        }
        return value >> 1;
    }

    /**
     * Returns the first vehicle whose unlock id equals unlockIndex, or -1.
     */
    public final byte findVehicleByUnlock(int unlockIndex) {
        for (int i = 0; i < vehicleIds.length; i++) {
            short vehicleId = vehicleIds[i];
            if (vehicleUnlockIds[vehicleId] == unlockIndex)
                return vehicleIds[i];
        }
        return -1;
    }

    /**
     * With cheat 2 on every vehicle counts as owned.
     */
    public final boolean isVehicleOwned(byte vehicle) {
        if (cheats[2])
            return true;
        for (int i = 0; i < unlockOrder.length; i++)
            if (unlockOrder[i] == vehicle)
                return true;
        return false;
    }

    public static byte getFirstUnlock() {
        return unlockOrder[0];
    }

    public final byte[] getVehicleIds() {
        return vehicleIds;
    }

    /**
     * Removes the first occurrence of value, shifts the rest down and sets the last of carCount
     * slots to -1, so the list stays packed at the front.
     */
    private void removeFromList(byte arr[], byte value) {
        int carCount = vehicleNames.length;
        int found = -1;
        for (int i = 0; i < carCount; i++)
            if (arr[i] == value) {
                found = i;
                break;
            }

        if (found >= 0) {
            for (int j = found; j < unlockOrder.length - 1; j++)
                arr[j] = arr[j + 1];

            arr[carCount - 1] = -1;
        }
    }

    public final byte getCurrentCarClass() {
        return currentCarClass;
    }

    /**
     * Stream 80 is read twice: once for the count, then per car a class byte, model short, paint
     * short, price int, unlock cost short, type byte and one more int. On failure the previous
     * tables stay.
     */
    private void loadCars() {
        try {
            InputStream is = resourceLoader.openStream(80);
            DataInputStream disCount = new DataInputStream(is);
            carCount = disCount.readByte();
            disCount.close();
            System.gc();
            byte count = carCount;
            byte classes[] = new byte[count];
            short modelIds[] = new short[count];
            short paints[] = new short[count];
            int prices[] = new int[count];
            short unlockCosts[] = new short[count];
            byte types[] = new byte[count];
            int statsC[] = new int[count];
            is = resourceLoader.openStream(80);
            DataInputStream dis = new DataInputStream(is);
            dis.readByte();
            for (int index = 0; index < count; index++) {
                classes[index] = dis.readByte();
                modelIds[index] = dis.readShort();
                paints[index] = dis.readShort();
                prices[index] = dis.readInt();
                unlockCosts[index] = dis.readShort();
                types[index] = dis.readByte();
                statsC[index] = dis.readInt();
            }
            dis.close();
            carModelIds = modelIds;
            carPaints = paints;
            carPrices = prices;
            carClasses = classes;
            carUnlockCosts = unlockCosts;
            carTypes = types;
        } catch (IOException e) {
            return;
        }
    }

    public final int getSelectedCar() {
        return selected;
    }

    public final int getSelectedModel() {
        return carModelIds[selected];
    }

    public final int getSelectedPaint(int direction) {
        // Any nonzero direction returns paint 73 instead of the selected car's paint.
        return direction != 0 ? 73 : carPaints[selected];
    }

    public final int getSelectedPrice() {
        return carPrices[selected];
    }

    public final short getSelectedUnlockCost() {
        return carUnlockCosts[selected];
    }

    public final byte getCarType(int carIndex) {
        return carTypes[carIndex];
    }

    /**
     * Appends a 17-cell bar: value 50 gives 850 / 100 = 8 filled cells and 9 empty ones. Values
     * above 100 produce more than 17 cells.
     */
    public static TextBuffer buildPercentBar(int value, TextBuffer e) {
        int percent = (value * 17) / 100;
        for (int i = 0; i < percent; i++)
            e.append(fillChar);

        for (int i = percent; i < 17; i++)
            e.append(emptyChar);

        return e;
    }

    /**
     * Stream 65 holds a count, then per entry four ints and a point count, each point being three
     * ints and a byte.
     */
    private void loadTrackSegments() {
        try {
            InputStream is = resourceLoader.openStream(65);
            DataInputStream dis = new DataInputStream(is);
            byte count = dis.readByte();
            int packedDataTemp[][] = new int[count][4];
            int endPointsTemp[][][] = new int[count][][];
            for (byte i = 0; i < count; i++) {
                packedDataTemp[i][0] = dis.readInt();
                packedDataTemp[i][1] = dis.readInt();
                packedDataTemp[i][2] = dis.readInt();
                packedDataTemp[i][3] = dis.readInt();
                byte segmentCount = dis.readByte();
                endPointsTemp[i] = new int[segmentCount][4];
                for (byte j = 0; j < segmentCount; j++) {
                    endPointsTemp[i][j][0] = dis.readInt();
                    endPointsTemp[i][j][1] = dis.readInt();
                    endPointsTemp[i][j][2] = dis.readInt();
                    endPointsTemp[i][j][3] = dis.readByte();
                }
            }
            dis.close();
            segmentData = packedDataTemp;
            segmentPoints = endPointsTemp;
        } catch (IOException e) {
            return;
        }
    }

    public final int[] getSegment(int segmentIndex) {
        return segmentData[segmentIndex];
    }

    public final int[][] getSegmentPoints(int segmentIndex) {
        return segmentPoints[segmentIndex];
    }

    /**
     * Stream 9 holds an unsigned count, then one fixed-order record per vehicle ending with its
     * gear table. The arrays are assigned to the fields only after every record has been read, so
     * a failure keeps the previous tables.
     */
    private void loadVehicles() {
        try {
            InputStream is = resourceLoader.openStream(9);
            DataInputStream dis = new DataInputStream(is);
            int count = dis.readUnsignedByte();
            System.gc();
            byte ids[] = new byte[count];
            short codes[] = new short[count];
            short names[] = new short[count];
            short models[] = new short[count];
            short extras[] = new short[count];
            short wheels[] = new short[count];
            short sounds[] = new short[count];
            short skins[] = new short[count];
            short copSkins[] = new short[count];
            int values[] = new int[count];
            int factors[] = new int[count];
            int flags[] = new int[count];
            int bounds[][] = new int[count][];
            int lengths[] = new int[count];
            int widths[] = new int[count];
            int heights[] = new int[count];
            int frontX[] = new int[count];
            int frontY[] = new int[count];
            int frontZ[] = new int[count];
            int rearX[] = new int[count];
            int rearY[] = new int[count];
            int rearZ[] = new int[count];
            int lightsX[] = new int[count];
            int lightsY[] = new int[count];
            int lightsZ[] = new int[count];
            int exhaustsX[] = new int[count];
            int exhaustsY[] = new int[count];
            int exhaustsZ[] = new int[count];
            int spoilersX[] = new int[count];
            int spoilersY[] = new int[count];
            int spoilersZ[] = new int[count];
            int mirrorsX[] = new int[count];
            int mirrorsY[] = new int[count];
            int mirrorsZ[] = new int[count];
            int speeds[] = new int[count];
            int accels[] = new int[count];
            int brakes[] = new int[count];
            int gripValues[] = new int[count];
            int steeringValues[] = new int[count];
            int massValues[] = new int[count];
            int driftValues[] = new int[count];
            int scores[] = new int[count];
            short unlockIds[] = new short[count];
            byte gears[] = new byte[count];
            int ratios[][] = new int[count][];
            int shiftPoints[][] = new int[count][];
            int limits[][] = new int[count][];
            for (int i = 0; i < count; i++) {
                ids[i] = (byte) i;
                codes[i] = dis.readShort();
                names[i] = dis.readShort();
                models[i] = dis.readShort();
                extras[i] = dis.readShort();
                wheels[i] = dis.readShort();
                sounds[i] = dis.readShort();
                skins[i] = dis.readShort();
                copSkins[i] = dis.readShort();
                values[i] = dis.readInt();
                factors[i] = dis.readInt();
                flags[i] = dis.readInt();
                int box[] = new int[4];
                for (int z = 0; z < 4; z++)
                    box[z] = dis.readInt();

                bounds[i] = box;
                // Length and width come from the box: length is box[3] minus box[1], width box[2]
                // minus box[0].
                lengths[i] = box[3] - box[1];
                widths[i] = box[2] - box[0];
                heights[i] = dis.readInt();
                frontX[i] = dis.readInt();
                frontY[i] = dis.readInt();
                frontZ[i] = dis.readInt();
                rearX[i] = dis.readInt();
                rearY[i] = dis.readInt();
                rearZ[i] = dis.readInt();
                lightsX[i] = dis.readInt();
                lightsY[i] = dis.readInt();
                lightsZ[i] = dis.readInt();
                exhaustsX[i] = dis.readInt();
                exhaustsY[i] = dis.readInt();
                exhaustsZ[i] = dis.readInt();
                spoilersX[i] = dis.readInt();
                spoilersY[i] = dis.readInt();
                spoilersZ[i] = dis.readInt();
                mirrorsX[i] = dis.readInt();
                mirrorsY[i] = dis.readInt();
                mirrorsZ[i] = dis.readInt();
                speeds[i] = dis.readInt();
                accels[i] = dis.readInt();
                brakes[i] = dis.readInt();
                gripValues[i] = dis.readInt();
                steeringValues[i] = dis.readInt();
                massValues[i] = dis.readInt();
                driftValues[i] = dis.readInt();
                scores[i] = dis.readInt();
                unlockIds[i] = dis.readShort();
                byte gearCount = dis.readByte();
                gears[i] = gearCount;
                ratios[i] = new int[gearCount];
                shiftPoints[i] = new int[gearCount];
                limits[i] = new int[gearCount];
                for (int g = 0; g < gearCount; g++) {
                    ratios[i][g] = dis.readInt();
                    // Limits are stored shifted left 12 bits.
                    limits[i][g] = dis.readInt() << 12;
                    // The first gear's shift point is 0; each later gear's comes from the previous
                    // gear's limit passed through MathUtil.multiply with 54613.
                    if (g == 0)
                        shiftPoints[i][g] = 0;
                    else
                        shiftPoints[i][g] = MathUtil.multiply(limits[i][g - 1], 54613);
                }
            }
            dis.close();

            vehicleIds = ids;
            vehicleNames = names;
            vehicleModels = models;
            vehicleExtras = extras;
            vehicleWheels = wheels;
            vehicleSounds = sounds;
            vehicleSkins = skins;
            vehicleCopSkins = copSkins;
            vehicleValues = values;
            upgradeFactors = factors;
            vehicleFlags = flags;
            vehicleBounds = bounds;
            vehicleLengths = lengths;
            vehicleWidths = widths;
            bodyHeights = heights;
            frontWheelX = frontX;
            frontWheelY = frontY;
            frontWheelZ = frontZ;
            rearWheelX = rearX;
            rearWheelY = rearY;
            rearWheelZ = rearZ;
            lightX = lightsX;
            lightY = lightsY;
            lightZ = lightsZ;
            exhaustX = exhaustsX;
            exhaustY = exhaustsY;
            exhaustZ = exhaustsZ;
            spoilerX = spoilersX;
            spoilerY = spoilersY;
            spoilerZ = spoilersZ;
            mirrorX = mirrorsX;
            mirrorY = mirrorsY;
            mirrorZ = mirrorsZ;
            topSpeeds = speeds;
            accelerations = accels;
            brakePowers = brakes;
            grips = gripValues;
            steerings = steeringValues;
            masses = massValues;
            drifts = driftValues;
            unlockScores = scores;
            vehicleUnlockIds = unlockIds;
            gearCounts = gears;
            gearRatios = ratios;
            gearShiftPoints = shiftPoints;
            gearLimits = limits;
        } catch (Exception e) {
            return;
        }
    }

    public final int getVehicleCount() {
        return vehicleNames.length;
    }

    public final short getVehicleName(int i) {
        return vehicleNames[i];
    }

    /**
     * Draws a count from 0 to eventCount inclusive, then walks the events in a circle starting at
     * 1, counting down at each eligible one: type not 7, and chase events only in cop mode, others
     * only outside it. With three eligible events and a draw of 0, event 1 is returned. At least
     * one event must be eligible for the walk to end.
     */
    public final int pickRandomEvent() {
        int remaining = randomRange(0, eventCount);
        int event = 0;
        while (remaining >= 0) {
            event++;
            if (event >= 0 + eventCount)
                event = 0;
            if (eventTypes[event] != 7 && (copMode && isChaseEvent(event) || !copMode && !isChaseEvent(event)))
                remaining--;
        }
        return event;
    }

    public final int getVehicleBaseValue(int i) {
        return vehicleValues[i];
    }

    public final int countSpecialVehicles() {
        int i = 0;
        for (int j = 0; j < vehicleFlags.length; j++)
            if (isSpecialVehicle(j))
                i++;

        return i;
    }

    /**
     * Bit 1 of the vehicle flags marks it as special.
     */
    public final boolean isSpecialVehicle(int vehicle) {
        if ((vehicleFlags[vehicle] & 1) != 0)
            return true;
        return false;
    }

    public final short getVehicleModel(int i) {
        return vehicleModels[i];
    }

    public final short getVehicleExtra(int i) {
        return vehicleExtras[i];
    }

    public final short getVehicleWheels(int i) {
        return vehicleWheels[i];
    }

    public final short getVehicleSound(int i) {
        return vehicleSounds[i];
    }

    public final short getVehicleSkin(int i) {
        return selectVehicleSkin(i, false);
    }

    /**
     * Cop mode takes the cop skin table, otherwise the normal one.
     */
    public final short selectVehicleSkin(int i, boolean cop) {
        if (cop)
            return vehicleCopSkins[i];
        return vehicleSkins[i];
    }

    public final int countSkinUses(int skin) {
        int count = 0;
        for (int z = 0; z < vehicleSkins.length; z++)
            if (vehicleSkins[z] == skin)
                count++;

        return count;
    }

    /**
     * Returns the vehicle index of the occurrence-th use of skin, counting from 0 and skipping
     * excludeIndex entirely; -1 when there are not that many.
     */
    public final int findSkinUse(int skin, int occurrence, int excludeIndex) {
        int found = 0;
        for (int z = 0; z < vehicleSkins.length; z++)
            if (vehicleSkins[z] == skin && excludeIndex != z && found++ == occurrence)
                return z;

        return -1;
    }

    public final int[] getVehicleBounds(int i) {
        return vehicleBounds[i];
    }

    public final int getVehicleWidth(int i) {
        return vehicleWidths[i];
    }

    public final int getVehicleLength(int i) {
        return vehicleLengths[i];
    }

    public final int getBodyHeight(int i) {
        return bodyHeights[i];
    }

    public final int getRearWheelX(int i) {
        return rearWheelX[i];
    }

    public final int getRearWheelZ(int i) {
        return rearWheelZ[i];
    }

    public final int getTopSpeed(int i) {
        return topSpeeds[i];
    }

    public final int getSteering(int i) {
        return steerings[i];
    }

    public final int getMass(int i) {
        return masses[i];
    }

    public final int getDrift(int i) {
        return drifts[i];
    }

    public final byte getPlayerGearCount() {
        return gearCounts[playerCar];
    }

    public final byte getGearCount(int index) {
        return gearCounts[index];
    }

    public final int[] getGearRatios(int index) {
        return gearRatios[index];
    }

    public final int[] getGearShiftPoints(int index) {
        return gearShiftPoints[index];
    }

    public final int[] getGearLimits(int index) {
        return gearLimits[index];
    }

    public final int getGearLimit(int vehicle, byte gear) {
        return gearLimits[vehicle][gear];
    }

    /**
     * Stream 57 is read twice: once for the count, then per layout an id short, speed short, lanes
     * byte, type short and length int.
     */
    private void loadLayouts() {
        try {
            InputStream is = resourceLoader.openStream(57);
            DataInputStream dis = new DataInputStream(is);
            byte count = dis.readByte();
            dis.close();
            System.gc();
            layoutIds = new short[count];
            layoutSpeeds = new short[count];
            layoutLanes = new short[count];
            layoutTypes = new short[count];
            layoutLengths = new int[count];
            is = resourceLoader.openStream(57);
            dis = new DataInputStream(is);
            byte readCount = dis.readByte();
            for (int i = 0; i < readCount; i++) {
                layoutIds[i] = dis.readShort();
                layoutSpeeds[i] = dis.readShort();
                layoutLanes[i] = dis.readByte();
                layoutTypes[i] = dis.readShort();
                layoutLengths[i] = dis.readInt();
            }
            dis.close();
        } catch (Exception e) {
            return;
        }
    }

    public final int getLayoutSpeed(int index) {
        return layoutSpeeds[index];
    }

    public final int getLayoutLanes(int index) {
        return layoutLanes[index];
    }

    public final int getLayoutType(int index) {
        return layoutTypes[index];
    }

    public final int getLayoutLength(int index) {
        return layoutLengths[index];
    }

    public final int getPlayerCar() {
        return playerCar;
    }

    public final void setPlayerCar(int i) {
        playerCar = i;
    }

    public final boolean isCopMode() {
        return copMode;
    }

    public final void setCopMode(boolean state) {
        copMode = state;
    }

    /**
     * Builds a car's node tree and returns a 27-slot table: 0 root, 1 scaled group, 2 damaged
     * body, 3 chassis, 4 body group, 5 body, 6 body extra, 7 wheel group, 8 to 11 wheel meshes, 12
     * shadow, 13 mirror group, 14 and 15 mirrors, 16 and 17 exhaust, 18 and 19 lights, 20 to 23
     * wheel pivots, 24 and 25 spoilers, 26 rig. body and shadow must not be null, since
     * setDamageState dereferences them.
     */
    public final Node[] buildVehicle(int vehicle, Node body, Node wheel, Node bodyExtra, Node damagedBody, Node exhaust, Node lights, Node mirrors, Node shadow, Node spoiler, Node altSpoiler, boolean withRig) {
        Node nodeTable[] = new Node[27];
        int height = bodyHeights[vehicle];
        Group root = new Group();
        nodeTable[0] = root;
        Group scaled = new Group();
        nodeTable[1] = scaled;
        root.addChild(scaled);
        Group chassis = new Group();
        nodeTable[3] = chassis;
        Group rigAnchor = null;
        // With a rig, the chassis hangs under the rig node with user id 12, is scaled and lowered
        // by 42598, and the shadow goes under the node with user id 13.
        if (withRig) {
            Node rig = resourceLoader.loadNode(3);
            nodeTable[26] = rig;
            setUniformScale(rig, 8388);
            Group mount = (Group) rig.find(12);
            rigAnchor = (Group) rig.find(13);
            scaled.addChild(rig);
            mount.addChild(chassis);
            setUniformScale(chassis, 511999);
            height -= 42598;
        } else {
            scaled.addChild(chassis);
        }
        Group bodyGroup = new Group();
        chassis.addChild(bodyGroup);
        nodeTable[4] = bodyGroup;
        translateNode(bodyGroup, 0, height, 0);
        if (body != null) {
            Node clone = cloneNode(body);
            bodyGroup.addChild(clone);
            nodeTable[5] = clone;
        }
        if (bodyExtra != null) {
            Node clone = cloneNode(bodyExtra);
            bodyGroup.addChild(clone);
            nodeTable[6] = clone;
        }
        if (damagedBody != null) {
            Node clone = cloneNode(damagedBody);
            bodyGroup.addChild(clone);
            nodeTable[2] = clone;
        }
        if (exhaust != null) {
            int x = exhaustX[vehicle];
            int y = exhaustY[vehicle];
            int z = exhaustZ[vehicle];
            Group container = (Group) nodeTable[4];
            // Paired parts are placed at x and -x with the same y and z, so the car is symmetric
            // from one position per vehicle.
            Node first = cloneNode(exhaust);
            nodeTable[16] = first;
            container.addChild(first);
            translateNode(first, x, y, z);
            Node second = cloneNode(first);
            nodeTable[17] = second;
            container.addChild(second);
            translateNode(second, -x, y, z);
        }
        if (lights != null) {
            int x = lightX[vehicle];
            int y = lightY[vehicle];
            int z = lightZ[vehicle];
            Group container = (Group) nodeTable[4];
            Node first = cloneNode(lights);
            nodeTable[18] = first;
            container.addChild(first);
            translateNode(first, x, y, z);
            Node second = cloneNode(first);
            nodeTable[19] = second;
            container.addChild(second);
            translateNode(second, -x, y, z);
        }
        if (spoiler != null || altSpoiler != null) {
            int x = spoilerX[vehicle];
            int y = spoilerY[vehicle];
            int z = spoilerZ[vehicle];
            Group container = (Group) nodeTable[4];
            if (spoiler != null) {
                Node first = cloneNode(spoiler);
                nodeTable[24] = first;
                container.addChild(first);
                translateNode(first, x, y, z);
            }
            if (altSpoiler != null) {
                Node first = cloneNode(altSpoiler);
                nodeTable[25] = first;
                container.addChild(first);
                translateNode(first, x, y, z);
                first.setRenderingEnable(true);
            }
        }
        if (mirrors != null) {
            Group container = new Group();
            ((Group) nodeTable[4]).addChild(container);
            nodeTable[13] = container;
            int x = mirrorX[vehicle];
            int y = mirrorY[vehicle];
            int z = mirrorZ[vehicle];
            Node first = cloneNode(mirrors);
            container.addChild(first);
            nodeTable[14] = first;
            translateNode(first, x, y, z);
            Node second = cloneNode(first);
            container.addChild(second);
            nodeTable[15] = second;
            translateNode(second, -x, y, z);
        }
        Group wheelGroup = new Group();
        chassis.addChild(wheelGroup);
        nodeTable[7] = wheelGroup;
        translateNode(wheelGroup, 0, height, 0);
        int frontX = frontWheelX[vehicle];
        int frontY = frontWheelY[vehicle];
        int frontZ = frontWheelZ[vehicle];
        int rearX = rearWheelX[vehicle];
        int rearY = rearWheelY[vehicle];
        int rearZ = rearWheelZ[vehicle];
        if (wheel != null) {
            Node mesh = cloneNode(wheel);
            nodeTable[10] = mesh;
            Group group = new Group();
            // 0xb40000 is 180 in 16.16 fixed point, so the pivots at positive x are turned half a
            // turn about the Y axis relative to the pivots at -x.
            orientNode(group, 0xb40000, 0, 0x10000);
            translateNode(group, frontX, frontY, frontZ);
            nodeTable[23] = group;
            group.addChild(mesh);
            wheelGroup.addChild(group);
            Node mesh2 = cloneNode(wheel);
            nodeTable[11] = mesh2;
            group = new Group();
            translateNode(group, -frontX, frontY, frontZ);
            orientNode(group, 0, 0, 0x10000);
            nodeTable[22] = group;
            group.addChild(mesh2);
            wheelGroup.addChild(group);
            Node mesh3 = cloneNode(wheel);
            nodeTable[9] = mesh3;
            group = new Group();
            translateNode(group, rearX, rearY, rearZ);
            orientNode(group, 0xb40000, 0, 0x10000);
            nodeTable[21] = group;
            group.addChild(mesh3);
            wheelGroup.addChild(group);
            Node mesh4 = cloneNode(wheel);
            nodeTable[8] = mesh4;
            group = new Group();
            translateNode(group, -rearX, rearY, rearZ);
            orientNode(group, 0, 0, 0x10000);
            nodeTable[20] = group;
            group.addChild(mesh4);
            wheelGroup.addChild(group);
        }
        Node shadowClone = cloneNode(shadow);
        nodeTable[12] = shadowClone;
        if (withRig)
            rigAnchor.addChild(shadowClone);
        else
            scaled.addChild(shadowClone);
        // Scales are set last because cloneNode copies each source node's scale, which these calls
        // then replace.
        setScaleIfPresent(nodeTable[1], 0.128F);
        setDefaultScale(nodeTable[5]);
        setDefaultScale(nodeTable[11]);
        setDefaultScale(nodeTable[10]);
        setDefaultScale(nodeTable[8]);
        setDefaultScale(nodeTable[9]);
        setDefaultScale(nodeTable[2]);
        setDefaultScale(nodeTable[16]);
        setDefaultScale(nodeTable[17]);
        setDefaultScale(nodeTable[18]);
        setDefaultScale(nodeTable[19]);
        setDefaultScale(nodeTable[14]);
        setDefaultScale(nodeTable[15]);
        setScaleIfPresent(nodeTable[12], withRig ? 0.7812485F : 0.1F);
        setDefaultScale(nodeTable[6]);
        setDefaultScale(nodeTable[24]);
        setDefaultScale(nodeTable[25]);
        // The car starts in damage state 0.
        setDamageState(0, nodeTable);
        return nodeTable;
    }

    /**
     * Steers the front pivots 22 and 23; pivot 23 keeps its extra half turn.
     */
    public static final void steerWheels(int angle, Node nodes[]) {
        orientNode(nodes[22], angle, 0, 0x10000);
        orientNode(nodes[23], angle + 0xb40000, 0, 0x10000);
    }

    /**
     * Spins the wheel meshes about the X axis, with opposite signs on the two sides so both roll
     * the same way.
     */
    public static final void spinWheels(int angle, Node nodes[]) {
        orientNode(nodes[11], angle, 0x10000, 0);
        orientNode(nodes[10], -angle, 0x10000, 0);
        orientNode(nodes[8], angle, 0x10000, 0);
        orientNode(nodes[9], -angle, 0x10000, 0);
    }

    /**
     * Lights are set to a fixed scale of 6553; exhausts get a tenth of exhaustScale, cut to an
     * int, e.g. 65536 gives 6553.
     */
    public static final void scaleEffects(int unused, int exhaustScale, Node nodes[]) {
        int scaled = (int) (exhaustScale * 0.1F);
        Node lightLeft = nodes[18];
        if (lightLeft != null) {
            setUniformScale(lightLeft, 6553);
            Node lightRight = nodes[19];
            if (lightRight != null)
                setUniformScale(lightRight, 6553);
        }
        Node exhaustLeft = nodes[16];
        if (exhaustLeft != null) {
            setUniformScale(exhaustLeft, scaled);
            Node exhaustRight = nodes[17];
            if (exhaustRight != null)
                setUniformScale(exhaustRight, scaled);
        }
    }

    /**
     * State 0 shows the body, shadow, wheels and spoiler; 1 hides the spoiler; 2 swaps the body
     * and shadow for the damaged body; 3 hides everything except nodes 16 and 17. The body extra
     * follows the body's visibility in every state.
     */
    public static final void setDamageState(int state, Node nodes[]) {
        Node body = nodes[5];
        Node bodyExtra = nodes[6];
        Node shadow = nodes[12];
        Node wheels = nodes[7];
        Node damagedBody = nodes[2];
        Node spoiler = nodes[24];
        Node exhaustLeft = nodes[16];
        Node exhaustRight = nodes[17];
        switch (state) {
            case 0:
                body.setRenderingEnable(true);
                shadow.setRenderingEnable(true);
                wheels.setRenderingEnable(true);
                if (spoiler != null)
                    spoiler.setRenderingEnable(true);
                if (damagedBody != null)
                    damagedBody.setRenderingEnable(false);
                if (exhaustLeft != null) {
                    exhaustLeft.setRenderingEnable(false);
                    exhaustRight.setRenderingEnable(false);
                }
                break;

            case 1:
                body.setRenderingEnable(true);
                shadow.setRenderingEnable(true);
                wheels.setRenderingEnable(true);
                if (spoiler != null)
                    spoiler.setRenderingEnable(false);
                if (damagedBody != null)
                    damagedBody.setRenderingEnable(false);
                if (exhaustLeft != null) {
                    exhaustLeft.setRenderingEnable(false);
                    exhaustRight.setRenderingEnable(false);
                }
                break;

            case 2:
                body.setRenderingEnable(false);
                shadow.setRenderingEnable(false);
                wheels.setRenderingEnable(true);
                if (spoiler != null)
                    spoiler.setRenderingEnable(false);
                if (damagedBody != null)
                    damagedBody.setRenderingEnable(true);
                if (exhaustLeft != null) {
                    exhaustLeft.setRenderingEnable(false);
                    exhaustRight.setRenderingEnable(false);
                }
                break;

            case 3:
                body.setRenderingEnable(false);
                shadow.setRenderingEnable(false);
                wheels.setRenderingEnable(false);
                if (spoiler != null)
                    spoiler.setRenderingEnable(false);
                if (damagedBody != null)
                    damagedBody.setRenderingEnable(false);
                if (exhaustLeft != null) {
                    exhaustLeft.setRenderingEnable(true);
                    exhaustRight.setRenderingEnable(true);
                }
                break;
        }
        if (bodyExtra != null)
            bodyExtra.setRenderingEnable(body.isRenderingEnabled());
    }

    /**
     * Stream 40 is read twice: once for the count used to size every table, then one fixed-order
     * record per event, ending with a skipped byte and an opponent list of shorts.
     */
    private void loadEvents() {
        try {
            InputStream is = resourceLoader.openStream(40);
            DataInputStream dis = new DataInputStream(is);
            byte count = dis.readByte();
            eventCount = count;
            dis.close();
            System.gc();
            eventMapX = new byte[count];
            eventMapY = new byte[count];
            eventArrows = new byte[count];
            eventTypes = new byte[count];
            eventCars = new byte[count];
            eventLapCounts = new byte[count];
            eventOpponentCounts = new byte[count];
            eventDirections = new byte[count];
            eventNames = new short[count];
            eventCarClasses = new byte[count];
            eventDistances = new int[count];
            rewardGold = new int[count];
            rewardSilver = new int[count];
            rewardBronze = new int[count];
            startOffsets = new int[count];
            endOffsets = new int[count];
            trafficDensities = new int[count];
            copLevels = new byte[count];
            trafficLevels = new byte[count];
            rivalCounts = new byte[count];
            rivalLevels = new byte[count];
            timesOfDay = new byte[count];
            weathers = new byte[count];
            eventOpponents = new int[count][];
            medalTargets = new int[count][3];
            eventStartTimes = new int[count];
            checkpointTimeLimits = new int[count];
            eventTimeLimits = new int[count];
            routeStarts = new int[count];
            routeEnds = new int[count];
            altRouteStarts = new int[count];
            altRouteEnds = new int[count];
            spawnNodes = new int[count];
            spawnDirections = new int[count];
            eventMusic = new int[count];
            requiredEventsFirst = new int[count];
            requiredEventsSecond = new int[count];
            requiredScores = new int[count];
            eventRoutes = new short[count][][][];
            is = resourceLoader.openStream(40);
            dis = new DataInputStream(is);
            dis.readByte();
            for (int i = 0; i < count; i++) {
                eventMapX[i] = dis.readByte();
                eventMapY[i] = dis.readByte();
                eventArrows[i] = dis.readByte();
                eventTypes[i] = dis.readByte();
                // The car id is stored as a short but kept as a byte.
                eventCars[i] = (byte) dis.readShort();
                eventNames[i] = dis.readShort();
                eventLapCounts[i] = dis.readByte();
                eventOpponentCounts[i] = dis.readByte();
                eventDirections[i] = dis.readByte();
                eventCarClasses[i] = dis.readByte();
                eventDistances[i] = dis.readInt();
                rewardGold[i] = dis.readInt();
                rewardSilver[i] = dis.readInt();
                rewardBronze[i] = dis.readInt();
                startOffsets[i] = dis.readInt();
                endOffsets[i] = dis.readInt();
                trafficDensities[i] = dis.readInt();
                copLevels[i] = dis.readByte();
                trafficLevels[i] = dis.readByte();
                rivalLevels[i] = dis.readByte();
                rivalCounts[i] = dis.readByte();
                timesOfDay[i] = dis.readByte();
                weathers[i] = dis.readByte();
                for (int j = 0; j < 3; j++)
                    medalTargets[i][j] = dis.readInt();

                eventStartTimes[i] = dis.readInt();
                checkpointTimeLimits[i] = dis.readInt();
                eventTimeLimits[i] = dis.readInt();
                spawnNodes[i] = dis.readInt();
                spawnDirections[i] = dis.readInt();
                routeStarts[i] = dis.readInt();
                routeEnds[i] = dis.readInt();
                altRouteStarts[i] = dis.readInt();
                altRouteEnds[i] = dis.readInt();
                eventMusic[i] = dis.readShort();
                requiredEventsFirst[i] = dis.readShort();
                requiredEventsSecond[i] = dis.readShort();
                requiredScores[i] = dis.readInt();
                eventRoutes[i] = new short[5][][];
                dis.readByte();
                byte opponentCount = dis.readByte();
                eventOpponents[i] = new int[opponentCount];
                for (int k = 0; k < opponentCount; k++)
                    eventOpponents[i][k] = dis.readShort();

            }
            dis.close();

        } catch (Exception e) {
            return;
        }
    }

    public final short getEventName(int i) {
        return eventNames[i];
    }

    public final byte getEventType(int i) {
        return eventTypes[i];
    }

    /**
     * Types 0 to 6 map to text ids 111 to 117; any other type gets text 24.
     */
    public static short getEventTypeName(int type) {
        switch (type) {
            case 0:
                return 111;

            case 1:
                return 112;

            case 2:
                return 113;

            case 3:
                return 114;

            case 4:
                return 115;

            case 5:
                return 116;

            case 6:
                return 117;
        }
        return 24;
    }

    public final byte getEventLapCount(int event) {
        return eventLapCounts[event];
    }

    public final byte getEventOpponentCount(int event) {
        return eventOpponentCounts[event];
    }

    public final byte getEventDirection(int i) {
        return eventDirections[i];
    }

    // distances are kept in miles: converted to kilometres unless imperial units are chosen
    public static int convertDistance(int i) {
        if (imperialUnits)
            return i;
        else
            return MathUtil.multiply(i, 105447);
    }

    private int getEventDistance(int i) {
        return convertDistance(eventDistances[i]);
    }

    /**
     * Medal 3 pays the gold reward, 2 silver, 1 bronze; anything else pays nothing.
     */
    public final int getEventReward(int i, int medal) {
        switch (medal) {
            case 3:
                return rewardGold[i];

            case 2:
                return rewardSilver[i];

            case 1:
                return rewardBronze[i];
        }
        return 0;
    }

    public final int[] getMedalTargets(int i) {
        return medalTargets[i];
    }

    public final int getEventStartTime(int i) {
        return eventStartTimes[i];
    }

    public final int getCheckpointTimeLimit(int event) {
        return checkpointTimeLimits[event];
    }

    public final int getEventTimeLimit(int event) {
        return eventTimeLimits[event];
    }

    /**
     * Route ends are stored 1-based, so a stored 0 comes back as -1.
     */
    public final int getRouteStart(int event) {
        return routeStarts[event] - 1;
    }

    public final int getRouteEnd(int event) {
        return routeEnds[event] - 1;
    }

    public final int getAltRouteStart(int event) {
        return altRouteStarts[event] - 1;
    }

    public final int getAltRouteEnd(int event) {
        return altRouteEnds[event] - 1;
    }

    public final int getSpawnNode(int event) {
        return spawnNodes[event];
    }

    public final int getSpawnDirection(int event) {
        return spawnDirections[event];
    }

    public final byte getCurrentEventType() {
        return eventTypes[currentEvent];
    }

    /**
     * Event types 5 and 6 are the chase events.
     */
    public final boolean isChaseEvent(int event) {
        byte v = eventTypes[event];
        if (v == 5 || v == 6)
            return true;
        return false;
    }

    public final int getStartOffset() {
        if (copMode)
            return MathUtil.multiply(startOffsets[currentEvent], 0);
        else
            return startOffsets[currentEvent];
    }

    public final int getEndOffset() {
        if (copMode)
            return MathUtil.multiply(endOffsets[currentEvent], 0);
        else
            return endOffsets[currentEvent];
    }

    public final int getTrafficDensity() {
        return trafficDensities[currentEvent];
    }

    public final int getCopLevel() {
        return copLevels[currentEvent];
    }

    public final int getTrafficLevel() {
        return trafficLevels[currentEvent];
    }

    public final int getRivalCount() {
        if (copMode)
            return 0;
        else
            return rivalCounts[currentEvent];
    }

    public final int getRivalLevel() {
        if (copMode)
            return 0;
        else
            return rivalLevels[currentEvent];
    }

    public final int getTimeOfDay() {
        return timesOfDay[currentEvent];
    }

    public final int getWeather() {
        return weathers[currentEvent];
    }

    /**
     * In cop mode prepareOpponents must have run for the current event, since its copy is returned
     * here.
     */
    public final int[] getOpponentCars() {
        if (copMode)
            return opponentCars;
        else
            return eventOpponents[currentEvent];
    }

    // replaces opponents that match the player's car with random other ones
    public final void prepareOpponents() {
        // The copy is always made, but opponents are replaced only in cop mode.
        opponentCars = copyInts(eventOpponents[currentEvent]);
        if (!copMode)
            return;
        int j = opponentCars.length;
        for (int i = 0; i < opponentCars.length; i++)
            if (opponentCars[i] == playerCar)
                j--;

        // others holds the opponents that differ from the player's car, filled from its end. With
        // {3, 5, 3} and car 3 it is {5} and the result is {5, 5, 5}. If every opponent matched,
        // others would be empty and randomRange(0, -1) would fail.
        int others[] = new int[j];
        for (int i = 0; i < opponentCars.length; i++)
            if (opponentCars[i] != playerCar)
                others[--j] = opponentCars[i];

        for (int i = 0; i < opponentCars.length; i++)
            if (opponentCars[i] == playerCar)
                opponentCars[i] = others[randomRange(0, others.length - 1)];

    }

    /**
     * Sets mode and event, then refreshes the player stats for them.
     */
    public final void setupRace(int raceMode, int eventIndex) {
        mode = raceMode;
        currentEvent = (byte) eventIndex;
        applyVehicleStats();
    }

    /**
     * Copies the player's base stats, then in career mode scales them by upgrades: type 2 scales
     * top speed and acceleration, type 1 gear ratios, type 0 gear limits, and type 3 sets scale.
     * Level 0 of a type gives factor 65536, leaving the value unchanged. Outside career, scale is
     * the first-level multiplier of type 3.
     */
    public final void applyVehicleStats() {
        playerTopSpeed = topSpeeds[playerCar];
        playerAcceleration = accelerations[playerCar];
        playerBrakePower = brakePowers[playerCar];
        playerGrip = grips[playerCar];
        playerSteering = steerings[playerCar];
        playerMass = masses[playerCar];
        playerDrift = drifts[playerCar];
        // Ratios and limits are copied because they are scaled in place; shift points are shared
        // with the vehicle table and never scaled.
        playerGearRatios = copyInts(gearRatios[playerCar]);
        playerShiftPoints = gearShiftPoints[playerCar];
        playerGearLimits = copyInts(gearLimits[playerCar]);
        scale = 65536;
        if (isCareerMode()) {
            playerTopSpeed = MathUtil.multiply(playerTopSpeed, getUpgradeMultiplier(2));
            playerAcceleration = MathUtil.multiply(playerAcceleration, getUpgradeMultiplier(2));
            int ratioFactor = getUpgradeMultiplier(1);
            int limitFactor = getUpgradeMultiplier(0);
            byte gears = getPlayerGearCount();
            for (int k1 = 0; k1 < gears; k1++) {
                playerGearRatios[k1] = MathUtil.multiply(playerGearRatios[k1], ratioFactor);
                playerGearLimits[k1] = MathUtil.multiply(playerGearLimits[k1], limitFactor);
            }

            scale = getUpgradeMultiplier(3);
            return;
        }
        scale = getUpgradeFactor(3, 1);
    }

    public final int getPlayerTopSpeed() {
        return playerTopSpeed;
    }

    public final int getPlayerAcceleration() {
        return playerAcceleration;
    }

    public final int getPlayerBrakePower() {
        return playerBrakePower;
    }

    public final int getPlayerGrip() {
        return playerGrip;
    }

    public final int getPlayerSteering() {
        return playerSteering;
    }

    public final int getPlayerMass() {
        return playerMass;
    }

    public final int getPlayerDrift() {
        return playerDrift;
    }

    public final int getScale() {
        return scale;
    }

    public final int[] getPlayerGearRatios() {
        return playerGearRatios;
    }

    public final int[] getPlayerShiftPoints() {
        return playerShiftPoints;
    }

    public final int[] getPlayerGearLimits() {
        return playerGearLimits;
    }

    /**
     * Multiplier of the player's current level for that upgrade type.
     */
    private int getUpgradeMultiplier(int upgradeType) {
        return getUpgradeFactor(upgradeType, upgradeLevels[playerCar][upgradeType]);
    }

    /**
     * Level 0 returns 65536, the neutral factor; level n uses the multiplier at index n - 1.
     */
    private static int getUpgradeFactor(int upgradeType, int level) {
        if (level > 0)
            return upgradeMultipliers[upgradeType][level - 1];
        else
            return 65536;
    }

    public final boolean isCareerMode() {
        if (mode == 3)
            return true;
        else
            return false;
    }

    public final boolean isQuickRace() {
        if (mode == 1) {
            return true;
        } else {
            return false;
        }
    }

    public final byte getCurrentEvent() {
        return currentEvent;
    }

    /**
     * Selects the event's car and class, stops music and asks the state machine to queue state 36.
     */
    public final void selectEventCar(int event) {
        selected = eventCars[event];
        currentCarClass = eventCarClasses[event];
        stopMusic(false);
        gameState.queueState(1, 36);
    }

    /**
     * These helpers take 16.16 fixed-point arguments and convert each through MathUtil.toFloat
     * before calling the matching Transform method.
     */
    public static void rotateTransform(Transform transform, int angle, int axisX, int axisY, int axisZ) {
        transform.postRotate(MathUtil.toFloat(angle), MathUtil.toFloat(axisX), MathUtil.toFloat(axisY), MathUtil.toFloat(axisZ));
    }

    public static void translateTransform(Transform transform, int x, int y, int z) {
        transform.postTranslate(MathUtil.toFloat(x), MathUtil.toFloat(y), MathUtil.toFloat(z));
    }

    public static void scaleTransform(Transform transform, int x, int y, int z) {
        transform.postScale(MathUtil.toFloat(x), MathUtil.toFloat(y), MathUtil.toFloat(z));
    }

    /**
     * Transforms a four-component fixed-point vector in place through the shared scratch vector.
     */
    public static void transformVector(Transform transform, int values[]) {
        float arr[] = scratchVector;
        for (int i = 0; i < 4; i++)
            arr[i] = MathUtil.toFloat(values[i]);

        transform.transform(arr);
        for (int i = 0; i < 4; i++)
            values[i] = MathUtil.toFixed(arr[i]);

    }

    /**
     * Applies the same fixed-point scale on all three axes.
     */
    public static void setUniformScale(Transformable node, int scale) {
        float sc = MathUtil.toFloat(scale);
        node.setScale(sc, sc, sc);
    }

    private static void setScaleIfPresent(Transformable node, float sc) {
        if (node != null) {
            node.setScale(sc, sc, sc);
        }
    }

    private static void setDefaultScale(Transformable node) {
        if (node != null) {
            node.setScale(0.1F, 0.1F, 0.1F);
        }
    }

    /**
     * Sets an orientation of angle degrees about the axis (axisX, axisY, 0); all values are fixed
     * point.
     */
    public static void orientNode(Transformable node, int angle, int axisX, int axisY) {
        node.setOrientation(MathUtil.toFloat(angle), MathUtil.toFloat(axisX), MathUtil.toFloat(axisY), MathUtil.toFloat(0));
    }

    public static void translateNode(Transformable node, int x, int y, int z) {
        node.setTranslation(MathUtil.toFloat(x), MathUtil.toFloat(y), MathUtil.toFloat(z));
    }

    public static void setCameraPerspective(Camera cam, int fov, int aspect, int near, int far) {
        cam.setPerspective(MathUtil.toFloat(fov), MathUtil.toFloat(aspect), MathUtil.toFloat(near), MathUtil.toFloat(far));
    }

    /**
     * Converts result, a four-component fixed-point vector, from nodeA's space to nodeB's, using
     * the shared scratch transform.
     */
    public static void transformBetween(Node nodeA, Node nodeB, int result[]) {
        Transform t = scratchTransform;
        nodeA.getTransformTo(nodeB, t);
        transformVector(t, result);
    }

    /**
     * Walks meshes and groups and sets texture 0 of each mesh's first appearance. An appearance is
     * created only when a texture is given; a null texture removes an existing one; an existing
     * texture gets the new image in place.
     */
    public static void applyTexture(Node root, Image2D tex) {
        if (root instanceof Mesh) {
            Mesh mesh = (Mesh) root;
            Appearance ap = mesh.getAppearance(0);
            if (ap == null && tex != null) {
                ap = new Appearance();
                mesh.setAppearance(0, ap);
            }
            if (ap != null) {
                Texture2D t = ap.getTexture(0);
                if (t == null) {
                    if (tex != null) {
                        t = new Texture2D(tex);
                        t.setBlending(Texture2D.FUNC_REPLACE);
                        ap.setTexture(0, t);
                    }
                } else if (tex == null) {
                    ap.setTexture(0, null);
                } else {
                    t.setImage(tex);
                }
            }
        } else if (root instanceof Group) {
            Group grp = (Group) root;
            for (int i = 0, childCount = grp.getChildCount(); i < childCount; i++)
                applyTexture(grp.getChild(i), tex);

        }
    }

    /**
     * Applies render flags to the first appearance of every mesh in the tree. Bit 1: layer 1 with
     * depth test but no depth write. Bit 2: perspective correction. Bit 4: the appearance and
     * polygon mode are duplicated so shared ones stay untouched, then clockwise winding. Bits 2
     * and 16 together pick counter-clockwise winding with bit 4, clockwise without. Bit 8:
     * additive or modulating blends get alpha threshold 0, no depth write and layer 2, while alpha
     * blending gets threshold 1.
     */
    public static void applyRenderFlags(Node root, int flags) {
        Mesh mesh = null;
        if (root instanceof Mesh) {
            mesh = (Mesh) root;
        }
        if (mesh != null) {
            Appearance ap = mesh.getAppearance(0);
            if ((flags & 4) != 0 && ap != null) {
                ap = (Appearance) ap.duplicate();
                mesh.setAppearance(0, ap);
            } else if (ap == null && (flags & 0xf) != 0) {
                ap = new Appearance();
                mesh.setAppearance(0, ap);
            }
            CompositingMode cm = null;
            if (ap != null) {
                cm = ap.getCompositingMode();
            }
            // A compositing mode is created only when bit 1 or 8 needs one.
            if (cm == null && (flags & 9) != 0) {
                cm = new CompositingMode();
                ap.setCompositingMode(cm);
            }
            PolygonMode pm = null;
            if (ap != null) {
                pm = ap.getPolygonMode();
            }
            if ((flags & 4) != 0 && pm != null) {
                pm = (PolygonMode) pm.duplicate();
                ap.setPolygonMode(pm);
            }
            // A polygon mode is created when any of bits 1, 2 or 4 is set.
            if (pm == null && (flags & 7) != 0) {
                pm = new PolygonMode();
                ap.setPolygonMode(pm);
            }
            if ((flags & 1) != 0) {
                ap.setLayer(1);
                cm.setDepthTestEnable(true);
                cm.setDepthWriteEnable(false);
            }
            if ((flags & 2) != 0)
                pm.setPerspectiveCorrectionEnable(true);
            if ((flags & 4) != 0) {
                pm.setWinding(PolygonMode.WINDING_CW);
            }
            if ((flags & 2) != 0 && (flags & 0x10) != 0)
                if ((flags & 4) != 0) {
                    pm.setWinding(PolygonMode.WINDING_CCW);
                } else {
                    pm.setWinding(PolygonMode.WINDING_CW);
                }
            if ((flags & 8) != 0) {
                if (cm != null && (cm.getBlending() == CompositingMode.ALPHA_ADD || cm.getBlending() == CompositingMode.MODULATE)) {
                    cm.setAlphaThreshold(0.0F);
                    cm.setDepthTestEnable(true);
                    cm.setDepthWriteEnable(false);
                    ap.setLayer(2);
                } else if (cm != null && cm.getBlending() == CompositingMode.ALPHA) {
                    cm.setAlphaThreshold(1.0F);
                }
            }
        } else {
            if (root instanceof Group) {
                Group grp = (Group) root;
                for (int i = 0, childCount = grp.getChildCount(); i < childCount; i++) {
                    applyRenderFlags(grp.getChild(i), flags);
                }

            }
        }
    }

    /**
     * Removes the node from its parent, which is cast to Group, and returns it either way.
     */
    public static Node detach(Node node) {
        if (node != null && node.getParent() != null) {
            ((Group) node.getParent()).removeChild(node);
        }
        return node;
    }

    /**
     * Sets t to a camera transform placed at the eye and facing the target, all given in 16.16
     * fixed point. It builds the view rotation from right, up and backward axes, appends the eye
     * translation and inverts the result. The right axis lies in the XZ plane, so looking straight
     * up or down, or an eye equal to the target, divides by zero.
     */
    public static void lookAt(Transform t, int eyeX, int eyeY, int eyeZ, int targetX, int targetY, int targetZ) {
        if (t == null) {
            return;
        }
        float ex = eyeX * (1.0F / 65536.0F);
        float ey = eyeY * (1.0F / 65536.0F);
        float ez = eyeZ * (1.0F / 65536.0F);
        float dx = (targetX - eyeX) * (1.0F / 65536.0F);
        float dy = (targetY - eyeY) * (1.0F / 65536.0F);
        float dz = (targetZ - eyeZ) * (1.0F / 65536.0F);
        float dlen = 1.0F / (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        float fx = dx * dlen;
        float fy = dy * dlen;
        float fz = dz * dlen;
        float sideX = -fz;
        float rlen = 1.0F / (float) Math.sqrt(sideX * sideX + fx * fx);
        float rx = sideX * rlen;
        float rz = fx * rlen;
        float ux = -(rz * fy);
        float uy = rz * fx - rx * fz;
        float uz = rx * fy;
        float m[] = scratchMatrix;
        m[0] = rx;
        m[1] = 0.0F;
        m[2] = rz;
        m[3] = 0.0F;
        m[4] = ux;
        m[5] = uy;
        m[6] = uz;
        m[7] = 0.0F;
        m[8] = -fx;
        m[9] = -fy;
        m[10] = -fz;
        m[11] = 0.0F;
        m[12] = 0.0F;
        m[13] = 0.0F;
        m[14] = 0.0F;
        m[15] = 1.0F;
        t.set(m);
        t.postTranslate(-ex, -ey, -ez);
        t.invert();
    }

    /**
     * out becomes the camera projection multiplied by the inverse of view, which is the camera's
     * world transform.
     */
    public static void computeViewProjection(Camera cam, Transform view, Transform out) {
        cam.getProjection(out);
        Transform tInv = scratchInverse;
        tInv.set(view);
        tInv.invert();
        out.postMultiply(tInv);
    }

    /**
     * Projects a 16.16 point to pixels: after the transform, w is scaled by 1.5, x and y are
     * divided by it, scaled by 0.8 with y flipped, and centred. Clip x 0.75 with w 1 on a
     * 240-pixel width gives 0.5 * 0.8 * 240 + 120 = 216. Points with w not above 0 return
     * Integer.MAX_VALUE for both coordinates.
     */
    public static void project(int screenX[], int modelCoords[], int width, int height, Transform transform) {
        float v[] = scratchVector;
        v[0] = modelCoords[0] * (1.0F / 65536.0F);
        v[1] = modelCoords[1] * (1.0F / 65536.0F);
        v[2] = modelCoords[2] * (1.0F / 65536.0F);
        v[3] = 1.0F;
        transform.transform(v);
        float w = v[3] * 1.5F;
        if (w > 0.0F) {
            float inv = 1.0F / w;
            float x = v[0] * inv;
            float y = v[1] * inv;
            x *= 0.8F;
            y *= -0.8F;
            screenX[0] = (int) (x * width + (width >> 1));
            screenX[1] = (int) (y * height + (height >> 1));
        } else {
            screenX[0] = Integer.MAX_VALUE;
            screenX[1] = Integer.MAX_VALUE;
        }
    }

    /**
     * Copies a tree of meshes and groups; any other node type leaves the result null and the next
     * line fails. Each mesh copy reuses the source's vertex buffer, index buffers and appearances,
     * and every copy takes the source's user id, translation, orientation, scale and animation
     * tracks.
     */
    private static Node cloneNode(Node node) {
        Node result = null;
        if (node instanceof Mesh) {
            Mesh mesh = (Mesh) node;
            VertexBuffer vb = mesh.getVertexBuffer();
            int submeshCount = mesh.getSubmeshCount();
            IndexBuffer ib[] = new IndexBuffer[submeshCount];
            Appearance ap[] = new Appearance[submeshCount];
            for (int i = 0; i < submeshCount; i++) {
                ib[i] = mesh.getIndexBuffer(i);
                ap[i] = mesh.getAppearance(i);
            }

            result = new Mesh(vb, ib, ap);
        } else if (node instanceof Group) {
            Group g = new Group();
            Group grp = (Group) node;
            int childCount = grp.getChildCount();
            for (int i = 0; i < childCount; i++)
                g.addChild(cloneNode(grp.getChild(i)));

            result = g;
        }
        result.setUserID(node.getUserID());
        float v[] = scratchVector;
        node.getTranslation(v);
        result.setTranslation(v[0], v[1], v[2]);
        node.getOrientation(v);
        result.setOrientation(v[0], v[1], v[2], v[3]);
        node.getScale(v);
        result.setScale(v[0], v[1], v[2]);
        int trackTotal = node.getAnimationTrackCount();
        for (int i = 0; i < trackTotal; i++)
            result.addAnimationTrack(node.getAnimationTrack(i));

        return result;
    }

    /**
     * Returns a category for a resource id: fixed ids give 3, 4 or 16, a vehicle skin 1, a model
     * file referenced by the high byte of any vehicle model 2, anything else 5.
     */
    public final int classifyPart(int j) {
        if (j == 78 || j == 76)
            return 3;
        if (j == 42 || j == 33)
            return 4;
        if (j == 67 || j == 49 || j == 58 || j == 64 || j == 3 || j == 2)
            return 16;
        if (indexOfShort(j, vehicleSkins, 0) != -1) {
            return 1;
        }
        for (int k = 0; k < vehicleModels.length; k++) {
            short model = vehicleModels[k];
            if (ButtonMap.modelFiles[model >> 8 & 0xff] == j)
                return 2;
        }

        return 5;
    }

    public final int getCareerScore() {
        return careerScore;
    }

    /**
     * Raises the career score and unlocks every vehicle whose unlock score is now reached; a score
     * of -1 never unlocks.
     */
    public final void addBonus(int bonus) {
        careerScore += bonus;
        for (int i = 0; i < vehicleIds.length; i++) {
            byte vehicle = vehicleIds[i];
            int required = unlockScores[vehicle];
            if (required != -1 && required <= careerScore && !isVehicleOwned(vehicle))
                unlockVehicle(vehicle);
        }

    }

    /**
     * Marks an event completed and works out what that opened. Events open now but not in the
     * snapshot are stored in newEvents and added to the snapshot. allEventsDone is set when this
     * call took the count of uncompleted events from 2 to 1; completing an event twice leaves the
     * count unchanged and the flag false.
     */
    public final void completeEvent(int event) {
        if (event >= 0) {
            uncompletedBefore = countUncompletedEvents();
            completedMask |= 1 << event;
            newEventsOpened = false;
            int validCount = 0;
            for (int i = 0; i < eventCount; i++)
                if (!knownOpen[i] && isEventOpen(i))
                    validCount++;

            if (validCount > 0) {
                newEvents = new int[validCount];
                int k = 0;
                for (int j2 = 0; j2 < eventCount; j2++)
                    if (!knownOpen[j2] && isEventOpen(j2)) {
                        knownOpen[j2] = true;
                        newEvents[k++] = j2;
                    }

                newEventsOpened = true;
            }
            allEventsDone = false;
            int remaining = countUncompletedEvents();
            if (remaining == 1 && uncompletedBefore == remaining + 1)
                allEventsDone = true;
        }
    }

    public final boolean isEventCompleted(int i) {
        if ((completedMask & 1 << i) != 0)
            return true;
        else
            return false;
    }

    // map image position of an event: bytes 0 and 1 of its record
    public final int getLocationX(int event) {
        return eventMapX[event] & 0xff;
    }

    public final int getLocationY(int event) {
        return eventMapY[event] & 0xff;
    }

    // arrow on the map: 38 up, 39 down, anything else the plain marker
    public final int getMapArrow(int event) {
        return eventArrows[event];
    }

    /**
     * East is +x and south is +y in map image coordinates.
     */
    public final int getEastOf(int event) {
        return findNeighbour(event, 1, 0);
    }

    public final int getWestOf(int event) {
        return findNeighbour(event, -1, 0);
    }

    public final int getSouthOf(int event) {
        return findNeighbour(event, 0, 1);
    }

    public final int getNorthOf(int event) {
        return findNeighbour(event, 0, -1);
    }

    // the nearest map event on that side, sideways distance counting double; the event itself if none
    private int findNeighbour(int event, int dirX, int dirY) {
        // Scans events 0 to 23. From (10, 10) going east, (20, 12) costs 10 + 2 * 2 = 14 and beats
        // (15, 20), which costs 5 + 2 * 10 = 25.
        int best = event;
        int bestCost = Integer.MAX_VALUE;
        for (int j = 0; j < 24; j++) {
            int dx = getLocationX(j) - getLocationX(event);
            int dy = getLocationY(j) - getLocationY(event);
            int ahead = dx * dirX + dy * dirY;
            int cost = ahead + 2 * Math.abs(dx * dirY + dy * dirX);
            if (j != event && ahead > 0 && cost < bestCost) {
                best = j;
                bestCost = cost;
            }
        }
        return best;
    }

    public final void freeGroup(int category) {
        resourceLoader.unloadGroup(category);
    }

    /**
     * Checks and, when met, awards an achievement without changing a counter.
     */
    public final boolean checkAchievement(int i) {
        return updateAchievement(i, -1);
    }

    /**
     * For a counting achievement the counter is updated first, then the achievement's condition is
     * tested; when met, the flag is added to the earned mask and queued for a banner. Returns
     * false for an achievement already earned.
     */
    public final boolean updateAchievement(int i, int amount) {
        if (isAchievementEnabled(i) && !isAchievementEarned(i)) {
            if (hasCounter(i)) {
                int count = getCounter(i);
                int newCount;
                // Achievement 1048576 keeps a bitmask instead of a sum: bit amount, moved up by
                // the special vehicle count in cop mode. With two special vehicles, amount 1 in
                // cop mode sets bit 3.
                if (i == 1048576) {
                    int specialCount = countSpecialVehicles();
                    newCount = count | 1 << amount + (copMode ? specialCount : 0);
                } else
                    newCount = count + amount;
                int bonusIndex;
                if ((bonusIndex = getCounterIndex(i)) >= 0 && bonusIndex < achievementCounters.length)
                    achievementCounters[bonusIndex] = newCount;
            }
            boolean satisfied = false;
            if (isAchievementEnabled(i)) {
                switch (i) {
                    case 1:
                        satisfied = true;
                        // Achievements 1 and 2 check events 0 to eventCount - 2, leaving out the
                        // last event.
                        for (int j = 0; j < eventCount - 1; j++)
                            if (!isEventCompleted(j) || medals[j] != 3) {
                                satisfied = false;
                                break;
                            }
                        break;

                    case 2:
                        satisfied = true;
                        for (int j = 0; j < eventCount - 1; j++)
                            if (!isEventCompleted(j) || medals[j] == -1) {
                                satisfied = false;
                                break;
                            }
                        break;

                    case 4:
                        if (hasCounter(i))
                            satisfied = getCounter(i) >= 100;
                        break;

                    case 8:
                        satisfied = true;
                        break;

                    case 16:
                        satisfied = true;
                        break;

                    case 32:
                        satisfied = unlockCount == 2;
                        break;

                    case 64:
                        // Achievements 64 and 32768 compare amount itself with 250 instead of a
                        // stored counter.
                        satisfied = amount < 250;
                        break;

                    case 128:
                        if (hasCounter(i))
                            satisfied = getCounter(i) >= 13107200;
                        break;

                    case 256:
                        // True when the lookup slot countSpecialVehicles places from the end is
                        // empty.
                        satisfied = unlockLookup[unlockLookup.length - countSpecialVehicles()] == -1;
                        break;

                    case 512:
                        if (hasCounter(i))
                            satisfied = getCounter(i) >= 50;
                        break;

                    case 1024:
                        if (hasCounter(i))
                            satisfied = getCounter(i) >= 30;
                        break;

                    case 2048:
                        satisfied = true;
                        for (int j = 0; j < eventCount - 1; j++)
                            if (!isChaseEvent(j) && (!isEventCompleted(j) || medals[j] != 3)) {
                                satisfied = false;
                                break;
                            }
                        break;

                    case 4096: {
                        int c = 0;
                        for (int j = 0; j < eventCount && c < 2; j++)
                            if (!isChaseEvent(j) && isEventCompleted(j) && medals[j] == 3)
                                c++;

                        satisfied = c == 1;
                        break;
                    }

                    case 8192:
                        satisfied = true;
                        break;

                    case 16384:
                        satisfied = true;
                        break;

                    case 32768:
                        satisfied = amount > 250;
                        break;

                    case 65536:
                        satisfied = true;
                        break;

                    case 131072:
                        if (hasCounter(i))
                            satisfied = getCounter(i) >= 100;
                        break;

                    case 262144:
                        if (hasCounter(i))
                            satisfied = getCounter(i) >= 0x640000;
                        break;

                    case 524288:
                        satisfied = true;
                        break;

                    case 1048576: {
                        // Met when all of the lowest 2 * special-vehicle-count bits are set.
                        int scanLimit = countSpecialVehicles() << 1;
                        int bits = getCounter(i);
                        satisfied = true;
                        for (int k = 0; k < scanLimit && satisfied; k++)
                            if ((bits & 1 << k) == 0)
                                satisfied = false;
                        break;
                    }

                    case 2097152:
                        if (hasCounter(i))
                            satisfied = getCounter(i) >= 10;
                        break;

                    case 4194304:
                        satisfied = true;
                        for (int j = 0; j < eventCount; j++)
                            if (isChaseEvent(j) && (!isEventCompleted(j) || medals[j] != 3)) {
                                satisfied = false;
                                break;
                            }
                        break;

                    case 8388608:
                        if (hasCounter(i))
                            satisfied = getCounter(i) >= 500;
                        break;

                    case 16777216:
                        if (hasCounter(i))
                            satisfied = getCounter(i) >= 10;
                        break;

                    case 33554432:
                        if (hasCounter(i))
                            satisfied = getCounter(i) >= 10;
                        break;
                }
            }
            if (satisfied) {
                if (isAchievementEnabled(i) && !isAchievementEarned(i))
                    earnedAchievements |= i;
                // queue the banner unless the ring buffer is full
                boolean full = !isBannerQueueEmpty() && (bannerTail + 1) % bannerQueue.length == bannerHead;
                if (!full) {
                    // Queuing into an empty buffer also clears a running delay so the banner can
                    // show on the next update.
                    if (isBannerQueueEmpty()) {
                        bannerQueue[bannerHead] = i;
                        bannerTail = bannerHead;
                        if (bannerDelay < 0)
                            bannerDelay = 0;
                    } else {
                        bannerTail = (bannerTail + 1) % bannerQueue.length;
                        bannerQueue[bannerTail] = i;
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final boolean isAchievementEarned(int flag) {
        if (isAchievementEnabled(flag) && (earnedAchievements & flag) != 0)
            return true;
        else
            return false;
    }

    /**
     * Clears earned flags and counters and empties the banner queue with no delay.
     */
    private void resetAchievements() {
        earnedAchievements = 0;
        for (int index = 0; index < achievementCounters.length; index++)
            achievementCounters[index] = 0;

        bannerHead = 0;
        bannerTail = -1;
        bannerDelay = 0;
        bannersEnabled = true;
    }

    /**
     * Maps counting achievements to their slot in the counters array; other flags return -1.
     */
    private static int getCounterIndex(int code) {
        switch (code) {
            case 4:
                return 0;

            case 128:
                return 2;

            case 512:
                return 3;

            case 1024:
                return 4;

            case 131072:
                return 7;

            case 262144:
                return 8;

            case 1048576:
                return 9;

            case 2097152:
                return 10;

            case 8388608:
                return 1;

            case 16777216:
                return 5;

            case 33554432:
                return 6;
        }
        return -1;
    }

    private boolean hasCounter(int code) {
        if (isAchievementEnabled(code)) {
            int index = getCounterIndex(code);
            if (index >= 0 && index < achievementCounters.length)
                return true;
            return false;
        }
        return false;
    }

    /**
     * Returns -1 for an achievement without a counter.
     */
    private int getCounter(int code) {
        if (isAchievementEnabled(code) && hasCounter(code)) {
            int index = getCounterIndex(code);
            return achievementCounters[index];
        }
        return -1;
    }

    public static boolean isAchievementEnabled(int flagCode) {
        int flag = 0;
        if ((flag & flagCode) == 0)
            return true;
        else
            return false;
    }

    private boolean isBannerQueueEmpty() {
        if (bannerTail == -1)
            return true;
        else
            return false;
    }

    /**
     * Turning banners back on clears the delay so a queued banner shows on the next update.
     */
    public final void setBannersEnabled(boolean newState) {
        if (bannersEnabled != newState) {
            if (!bannersEnabled)
                bannerDelay = 0;
            bannersEnabled = newState;
        }
    }

    /**
     * Cheat 0 opens every event; otherwise both prerequisite events, each -1 for none, must be
     * completed and the career score must reach the requirement.
     */
    public final boolean isEventOpen(int event) {
        if (cheats[0])
            return true;
        int requirementA = requiredEventsFirst[event];
        int requirementB = requiredEventsSecond[event];
        int scoreRequirement = requiredScores[event];
        boolean condA = requirementA == -1 || isEventCompleted(requirementA);
        boolean condB = requirementB == -1 || isEventCompleted(requirementB);
        boolean condScore = scoreRequirement <= careerScore;
        if (condA && condB && condScore)
            return true;
        else
            return false;
    }

    /**
     * Snapshot used by completeEvent to detect newly opened events.
     */
    private void initKnownOpen() {
        knownOpen = new boolean[eventCount];
        for (int i = 0; i < eventCount; i++)
            knownOpen[i] = isEventOpen(i);

    }

    private int countUncompletedEvents() {
        int count = 0;
        for (int i = 0; i < eventCount; i++) {
            if (!isEventCompleted(i))
                count++;
        }
        return count;
    }

    public final int[] getNewEvents() {
        return newEvents;
    }

    public final void clearNewEvents() {
        newEvents = null;
    }

    /**
     * Returns one pending message per call, in this order: all events done (text 212 filled with
     * the newest car's name comes next, then text 211 for opened events), or null when nothing is
     * pending. Each message is consumed when returned.
     */
    public final TextBuffer nextNotification() {
        if (allEventsDone) {
            allEventsDone = false;
            raceText.setLength(0);
            raceText.append(strings.getText(213));
            return raceText;
        }
        if (newCarCount > 0) {
            newCarCount--;
            byte vehicle = newCars[newCarCount];
            short nameId = vehicleNames[vehicle];
            TextBuffer label = strings.getText(212).formatWith(this.strings.getText(nameId));
            raceText.setLength(0);
            raceText.append(label);
            return raceText;
        }
        if (newEventsOpened) {
            newEventsOpened = false;
            raceText.setLength(0);
            raceText.append(strings.getText(211));
            return raceText;
        }
        return null;
    }

    /**
     * For each recent result, compares the upper and lower 16 bits of its time: 0x00050003 has
     * upper 5 and lower 3 and raises rankLess. Flags are summed, and negative ones counted, into
     * the other two totals.
     */
    private void computeTotals() {
        int rankCount = 0;
        int rankLess = 0;
        int rankSum = 0;
        int rankNeg = 0;
        for (int index = 0; index < 5; index++) {
            int high = recentTimes[index] >> 16;
            int low = recentTimes[index] & 0xffff;
            byte flag = recentFlags[index];
            if (high > low)
                rankLess++;

            if (low > high)
                rankCount++;

            if (flag < 0)
                rankNeg++;

            rankSum += flag;
        }

        this.rankCount = rankCount;
        this.rankLess = rankLess;
        this.rankSum = rankSum;
        this.rankNeg = rankNeg;
    }

    /**
     * Draws a diamond as two triangles around the box centre: rankCount pushes the left point out,
     * rankLess the right, rankSum divided by 3 the top and rankNeg the bottom, each in fifths of
     * the half size. For x from 0 to 100 the centre is 51 and rankCount 2 puts the left point at
     * 31. Each point sits at least 5 pixels from the centre.
     */
    public final void drawRankChart(Graphics g, int x1, int y1, int x2, int y2) {
        int centerX = (x1 + x2) / 2 + 1;
        int centerY = (y1 + y2) / 2 + 1;
        int rangeX = (x2 - x1) / 2;
        int rangeY = (y2 - y1) / 2;
        int leftEdge = centerX - ((rangeX * rankCount) / 5);
        int rightEdge = centerX + ((rangeX * rankLess) / 5);
        int topEdge = centerY - Math.max(0, ((rangeY * rankSum) / 5) / 3);
        int bottomEdge = centerY + ((rangeY * rankNeg) / 5);
        if (leftEdge == centerX)
            leftEdge -= 5;
        if (rightEdge == centerX)
            rightEdge += 5;
        if (topEdge == centerY)
            topEdge -= 5;
        if (bottomEdge == centerY)
            bottomEdge += 5;
        Resources.setColor(g, 60);
        g.fillTriangle(leftEdge, centerY, centerX, topEdge, rightEdge, centerY);
        g.fillTriangle(leftEdge, centerY, centerX, bottomEdge, rightEdge, centerY);
    }

    public static int getTotalTime() {
        return totalTime;
    }

    /**
     * Maps states to title texts; unknown states get a new "XXX" buffer.
     */
    public final TextBuffer getStateTitle(int state) {
        switch (state) {
            case 16:
            case 17:
            case 20:
                return strings.getText(51);

            case 18:
            case 19:
                return strings.getText(110);

            case 21:
                return strings.getText(50);

            case 22:
                return strings.getText(53);

            default:
                return new TextBuffer("XXX");
        }
    }

    /**
     * Text for the target of a medal in the current event. Types 0 to 2 use fixed texts, type 3 a
     * distance with its unit, types 4 and 5 a time with two decimals, type 6 a count filled into
     * text 182. A medal outside 1 to 3 gives a zero value or leaves result unchanged, by type.
     */
    public final TextBuffer getMedalTargetText(byte medal, TextBuffer result) {
        byte type = eventTypes[currentEvent];
        int targets[] = medalTargets[currentEvent];
        switch (type) {
            case 0:
            case 1:
            case 2:
                if (medal == 3)
                    return strings.getText(179);
                if (medal == 2)
                    return strings.getText(180);
                if (medal == 1)
                    return strings.getText(181);
                return result;

            case 3: {
                int value = 0;
                if (medal == 3)
                    value = convertDistance(medalTargets[currentEvent][2]);
                else if (medal == 2)
                    value = convertDistance(medalTargets[currentEvent][1]);
                else if (medal == 1)
                    value = convertDistance(medalTargets[currentEvent][0]);
                // The upper 16 bits of the converted target are printed as a whole number.
                formatNumber(value >> 16, false, result);
                result.append(" ");
                result.append(getMenuText(132, result));
                return result;
            }

            case 4:
            case 5:
                if (medal == 3)
                    formatTime(toMillis(targets[2]), 2, result);
                else if (medal == 2)
                    formatTime(toMillis(targets[1]), 2, result);
                else if (medal == 1)
                    formatTime(toMillis(targets[0]), 2, result);
                return result;

            case 6: {
                // Each obtain from the shared pool is matched by the release below.
                int params[] = IntPool.getShared().obtain(1);
                if (medal == 3)
                    params[0] = targets[2] >> 16;
                else if (medal == 2)
                    params[0] = targets[1] >> 16;
                else if (medal == 1)
                    params[0] = targets[0] >> 16;
                TextBuffer format = this.strings.getText(182);
                this.strings.format(result, format, params);
                IntPool.getShared().release();
                return result;
            }

            default:
                return strings.getText(24);
        }
    }

    /**
     * Maps a menu item id to its text. Some items return a shared string, others append to e and
     * return it; ids without a case, and event types a case does not list, return a new "XXX"
     * buffer.
     */
    public final TextBuffer getMenuText(int item, TextBuffer e) {
        switch (item) {
            case 1:
                switch (musicMode) {
                    case 0:
                        return strings.getText(9);

                    case 1:
                        return strings.getText(14);

                    case 2:
                        return strings.getText(15);

                    default:
                        return strings.getText(9);
                }

            case 2:
                if (vibrationEnabled)
                    return strings.getText(10);
                return strings.getText(9);

            case 3:
                if (sfxEnabled)
                    return strings.getText(10);
                return strings.getText(9);

            // Item 68 repeats the type-to-text mapping of getEventTypeName.
            case 68: {
                int textId;
                switch (eventTypes[currentEvent]) {
                    case 0:
                        textId = 111;
                        break;

                    case 1:
                        textId = 112;
                        break;

                    case 2:
                        textId = 113;
                        break;

                    case 3:
                        textId = 114;
                        break;

                    case 4:
                        textId = 115;
                        break;

                    case 5:
                        textId = 116;
                        break;

                    case 6:
                        textId = 117;
                        break;

                    default:
                        textId = 24;
                        break;
                }
                return strings.getText(textId);
            }

            // Car classes 0, 1 and 2 map to texts 209, 208 and 210; any other class asks for text
            // -1.
            case 70: {
                int option;
                switch (carClasses[selected]) {
                    case 0:
                        option = 209;
                        break;

                    case 1:
                        option = 208;
                        break;

                    case 2:
                        option = 210;
                        break;

                    default:
                        option = -1;
                        break;
                }
                return strings.getText(option);
            }

            case 71:
                return strings.getText(getEventTypeName(eventTypes[currentEvent]));

            case 72:
                if (isCareerMode())
                    appendFlagIcons(eventFlags[currentEvent], e);
                return e;

            case 74:
                return getMedalTargetText((byte) 3, e);

            case 75:
                return getMedalTargetText((byte) 2, e);

            case 76:
                return getMedalTargetText((byte) 1, e);

            case 87:
                formatLapTime(pendingValue, e);
                return e;

            case 94:
                formatMoney(getEventReward(currentEvent, rewardMedal), e);
                return e;

            case 122:
                return e;

            case 130:
                return strings.getText(eventNames[currentEvent]);

            case 131:
                if (eventDirections[currentEvent] == 1)
                    return strings.getText(224);
                return strings.getText(223);

            case 132:
                if (imperialUnits)
                    return strings.getText(220);
                return strings.getText(221);

            // Locked events show a blank; open ones show the medal text, or text 6 with no medal.
            case 133:
                if (isEventOpen(currentEvent)) {
                    if (medals[currentEvent] == 3)
                        return strings.getText(121);
                    if (medals[currentEvent] == 2)
                        return strings.getText(120);
                    if (medals[currentEvent] == 1)
                        return strings.getText(119);
                    return strings.getText(6);
                }
                return e.append("");

            case 134:
                if (isEventOpen(currentEvent)) {
                    formatLapTime(bestRaceTime[currentEvent], e);
                } else {
                    e.append("");
                }
                return e;

            case 135:
                return e.append(eventCarClasses[currentEvent]);

            case 136:
                e.append(MathUtil.toUnits(getEventDistance(currentEvent)));
                e.append(" ");
                if (imperialUnits)
                    e.append(strings.getText(218));
                else
                    e.append(strings.getText(219));
                return e;

            case 137:
                formatMoney(getEventReward(currentEvent, 1), e);
                return e;

            case 138:
                formatMoney(getEventReward(currentEvent, 2), e);
                return e;

            case 139:
                formatMoney(getEventReward(currentEvent, 3), e);
                return e;

            case 156:
                if (isEventOpen(currentEvent))
                    return e.append("");
                return strings.getText(118);

            case 162:
                return strings.getText(bannerTextId);

            // Items 171 to 179 are info columns whose content depends on the current event's type;
            // most show a blank while the event is locked.
            case 171:
                switch (eventTypes[currentEvent]) {
                    case 0:
                    case 1:
                    case 2:
                    case 4:
                        return e.append(strings.getText(36));

                    case 3:
                        if (isEventOpen(currentEvent))
                            return e.append(strings.getText(42));
                        return e.append("");

                    case 5:
                        if (isEventOpen(currentEvent))
                            return e.append(strings.getText(178));
                        return e.append("");

                    case 6:
                        return e.append(strings.getText(41));
                }
                break;

            case 172:
                switch (eventTypes[currentEvent]) {
                    case 0:
                    case 4:
                        if (isEventOpen(currentEvent))
                            return e.append(strings.getText(178));
                        return e.append("");

                    case 1:
                    case 2:
                        return e.append(strings.getText(37));

                    case 3:
                    case 5:
                        if (isEventOpen(currentEvent))
                            return e.append(strings.getText(188));
                        return e.append("");

                    case 6:
                        if (isEventOpen(currentEvent))
                            return e.append(strings.getText(43));
                        return e.append("");
                }
                break;

            case 173:
                switch (eventTypes[currentEvent]) {
                    case 0:
                    case 2:
                    case 4:
                    case 6:
                        if (isEventOpen(currentEvent))
                            return e.append(strings.getText(188));
                        return e.append("");

                    case 1:
                        if (isEventOpen(currentEvent))
                            return e.append(strings.getText(178));
                        return e.append("");

                    case 3:
                    case 5:
                        return e.append("");
                }
                break;

            case 174:
                switch (eventTypes[currentEvent]) {
                    case 0:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        return e.append("");

                    case 1:
                        if (isEventOpen(currentEvent))
                            return e.append(strings.getText(188));
                        return e.append("");
                }
                break;

            case 176:
                switch (eventTypes[currentEvent]) {
                    case 0:
                    case 1:
                    case 2:
                    case 4:
                        e.append(MathUtil.toUnits(getEventDistance(currentEvent)));
                        e.append(" ");
                        if (imperialUnits)
                            e.append(strings.getText(218));
                        else
                            e.append(strings.getText(219));
                        return e;

                    case 3:
                        if (isEventOpen(currentEvent)) {
                            e.append(convertDistance(maxSpeeds[currentEvent]));
                            e.append(" ");
                            if (imperialUnits)
                                e.append(strings.getText(220));
                            else
                                e.append(strings.getText(221));
                            return e;
                        }
                        return e.append("");

                    case 5:
                        if (isEventOpen(currentEvent)) {
                            formatLapTime(bestRaceTime[currentEvent], e);
                            return e;
                        }
                        return e.append("");

                    case 6: {
                        int timeLimit = eventTimeLimits[currentEvent];
                        // A time limit of 0 is shown as 240 seconds.
                        if (timeLimit == 0)
                            timeLimit = 240;
                        formatLapTime(timeLimit * 1000, e);
                        return e;
                    }
                }
                break;

            case 177:
                switch (eventTypes[currentEvent]) {
                    case 0:
                    case 4:
                        if (isEventOpen(currentEvent)) {
                            formatLapTime(bestRaceTime[currentEvent], e);
                            return e;
                        }
                        return e.append("");

                    case 1:
                    case 2:
                        return e.append(eventCarClasses[currentEvent]);

                    case 3:
                    case 5:
                        if (isEventOpen(currentEvent)) {
                            if (medals[currentEvent] == 3)
                                return strings.getText(121);
                            if (medals[currentEvent] == 2)
                                return strings.getText(120);
                            if (medals[currentEvent] == 1)
                                return strings.getText(119);
                            return strings.getText(6);
                        }
                        return e.append("");

                    case 6:
                        if (isEventOpen(currentEvent)) {
                            return e.append(maxDistances[currentEvent]);
                        }
                        return e.append("");
                }
                break;

            case 178:
                switch (eventTypes[currentEvent]) {
                    case 0:
                    case 2:
                    case 4:
                    case 6:
                        if (isEventOpen(currentEvent)) {
                            if (medals[currentEvent] == 3)
                                return strings.getText(121);
                            if (medals[currentEvent] == 2)
                                return strings.getText(120);
                            if (medals[currentEvent] == 1)
                                return strings.getText(119);
                            return strings.getText(6);
                        }
                        return e.append("");

                    case 1:
                        if (isEventOpen(currentEvent)) {
                            formatLapTime(bestRaceTime[currentEvent], e);
                            return e;
                        }
                        return e.append("");

                    case 3:
                    case 5:
                        return e.append("");
                }
                break;

            case 179:
                switch (eventTypes[currentEvent]) {
                    case 0:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        return e.append("");

                    case 1:
                        if (isEventOpen(currentEvent)) {
                            if (medals[currentEvent] == 3)
                                return strings.getText(121);
                            if (medals[currentEvent] == 2)
                                return strings.getText(120);
                            if (medals[currentEvent] == 1)
                                return strings.getText(119);
                            return strings.getText(6);
                        }
                        return e.append("");
                }
                break;

            case 184:
                e.append("");
                return e;

            case 185:
                e.append("");
                return e;

            default:
                break;
        }
        return new TextBuffer("XXX");
    }

    /**
     * Returns true on the first call only.
     */
    public final boolean consumeFirstStart() {
        if (firstStart) {
            firstStart = false;
            return true;
        } else {
            return false;
        }
    }

    public final int getReturnState() {
        return returnState;
    }

    public final void setReturnState(int state) {
        returnState = state;
    }

    /**
     * Static accessors let code outside the instance read its flags and app object.
     */
    static boolean isActive(RaceScreen screen) {
        return screen.active;
    }

    static MonkeyApp getApp(RaceScreen screen) {
        return screen.app;
    }

    static boolean isPaused(RaceScreen screen) {
        return screen.paused;
    }

    static boolean isRepaintQueued() {
        return repaintQueued;
    }

    /**
     * Marks a repaint as queued until the next paint clears it; always returns true.
     */
    static boolean queueRepaint() {
        repaintQueued = true;
        return true;
    }

}
