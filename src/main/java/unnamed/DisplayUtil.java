package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.rms.RecordStore;
import com.alvazo.project.GameMIDlet;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.IOException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;
import java.util.Random;
import java.io.InputStream;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreNotOpenException;
import java.util.Hashtable;
import java.util.NoSuchElementException;

public class DisplayUtil implements Enumeration {
    // made for this build: numeric entry inserts the pressed key's own digit
    private static final char[] charBuffer = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
    // made for this build: each of the 8 AI script columns carries one value byte (record 5)
    private static final byte[] scriptValueCounts = {1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Rows are (start, length) pairs into keyHistory. A row with a negative start or a length of 0 or
     * less marks the first unused row.
     */
    /**
     * Rows whose column 1 holds a length; the first length of zero or less ends the table for
     * totalRangeLength.
     */
    /**
     * Each slot holds a [start, length] pair into keyHistory. The pair -1, -1 means the slot has no
     * range, and releaseSlot leaves it that way.
     */
    /**
     * Pairs of [start, length] over positions in keyHistory; -1 marks an unused pair.
     */
    private static int[][] rangeTable;
    // made for this build: the standard table cos(deg) * 1024, rounded, for deg 0..90 (cosValue
    // reads it as an even function, and sinValue is cosValue 90 degrees on)
    private static final short[] cosTable = {
            1024, 1024, 1023, 1023, 1022, 1020, 1018, 1016, 1014, 1011, 1008, 1005, 1002, 998, 994,
            989, 984, 979, 974, 968, 962, 956, 949, 943, 935, 928, 920, 912, 904, 896,
            887, 878, 868, 859, 849, 839, 828, 818, 807, 796, 784, 773, 761, 749, 737,
            724, 711, 698, 685, 672, 658, 644, 630, 616, 602, 587, 573, 558, 543, 527,
            512, 496, 481, 465, 449, 433, 416, 400, 384, 367, 350, 333, 316, 299, 282,
            265, 248, 230, 213, 195, 178, 160, 143, 125, 107, 89, 71, 54, 36, 18,
            0
    };
    // made for this build: TrackRenderer's 13 background stripes, dark to light sky (turnStripeColors),
    // dark red to orange (effectStripeColors), and each stripe's percent of the height (sum 100)
    public static final int[] turnStripeColors = {
            0x102040, 0x192D4E, 0x223A5D, 0x2C486C, 0x35557A, 0x3E6289, 0x487098,
            0x517DA6, 0x5A8AB5, 0x6498C4, 0x6DA5D2, 0x76B2E1, 0x80C0F0};
    public static final int[] effectStripeColors = {
            0x400000, 0x4E0A02, 0x5D1505, 0x6C2008, 0x7A2A0A, 0x89350D, 0x984010,
            0xA64A12, 0xB55515, 0xC46018, 0xD26A1A, 0xE1751D, 0xF08020};
    public static final int[] stripeHeights = {4, 4, 5, 5, 6, 6, 7, 8, 9, 10, 11, 12, 13};
    // no code reads this table: it gets the plain empty value the class needs to load
    private static final byte[] byteFlags = null;
    // made for this build: 26 bytes per record (fighter types 0..4, then the two layers 5 and 6 of
    // the profile avatar): the contentIds index, then 5 x {bank id or -1, palette column (-1 none) per draw
    // mode 0..3}; each fighter draws from one bank, the avatar from banks 15, 9, 11 and 13, 12, whose
    // locked look (mode 1) uses column 2, which initTables loads mirrored too, and highlight column 1
    private static final byte[] layoutRecords = {
            0, 31, 0, 1, 2, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            1, 32, 0, 1, 2, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            2, 33, 0, 1, 2, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            3, 34, 0, 1, 2, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            4, 35, 0, 1, 2, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            5, 15, 0, 2, 1, 3, 9, 0, 2, 1, 3, 11, 0, 2, 1, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            6, 13, 0, 2, 1, 3, 12, 0, 2, 1, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };
    private static int[][] pairTable;
    // made for this build: every slot kind gets the delay kind 1 gets in startSlotSetup (32)
    public static int[] valueTable = {32, 32, 32, 32, 32};
    private static int[] widthTable;
    public static int[] levels;
    public static int maxCount;
    private static boolean initialized;
    private static DisplayUtil[] entries;
    private static long startTime;
    private static byte[][] byteRows;
    private static int[] indices;
    private static short[] shortValues;
    private static String[] labels;
    private static DisplayUtil[] children;
    private static RecordStore recordStore;
    public static boolean[] flags;
    private static int[][] grid;
    private static int count;
    private static int[] valueList;
    /**
     * poolSize holds this array's length only after syncPoolSize has been called.
     */
    private static DisplayUtil[] pool;
    /**
     * Entries enumerated here are the items that handleUiEvents applies confirm and back keys to.
     */
    private static DisplayUtil current;
    /**
     * A null entry marks a free text slot. openNewRecord claims the first null entry and stores its
     * index in the record.
     */
    public static StringBuffer[] textBuffers;
    public static boolean[] visibleFlags;
    private static int cursorIndex;
    private static int[][] cellGrid;
    public static boolean dirtyFlag;
    private static int[] order;
    private static short[] shortBuffer;
    private static long lastTime;
    private static short shortValue;
    private static RecordStore settingsStore;
    private static short[][] shortRows;
    private static long[] times;
    private static int positionValue;
    private static int[] positions;
    private static DataInputStream[] inputs;
    private static boolean loading;
    private static Vector queueVector;
    private static int[] slots;
    private static int[][] matrix;
    private static short[] shortIds;
    private static long elapsedTime;
    private static byte[][] resources;
    private static int state;
    private static String[] messages;
    private static byte[] bufferBytes;
    private static int frame;
    private static DisplayUtil nextInstance;
    private static boolean paused;
    private static int[] counters;
    private static long deadline;
    private static short[] shortCodes;
    private static int[][] tiles;
    private static String text;
    private static RecordStore dataStore;
    private static byte modeByte;
    private static boolean running;
    public static boolean[] enabledFlags;
    private static int[] scores;
    private static boolean ready;
    private static int width;
    private static int[] xs;
    private static boolean[] selected;
    private static int[][] rects;
    private static int index;
    private static int[] ys;
    private static boolean[] activeFlags;
    private static long[] timestamps;
    private static boolean started;
    private static int height;
    private static boolean finished;
    private static int[] ids;
    private static int[][] boundsTable;
    private static boolean pending;
    private static boolean[] lockedFlags;
    private static int[] colors;
    private static int offset;
    private static boolean shown;
    private static int[][] paths;
    private static int[] stack;
    private static int stackSize;
    private static int[][][] layers;
    private static boolean changed;
    private static DisplayUtil root;
    private static int[][] regions;
    private static int[] buttons;
    private static boolean soundOn;
    private static int[] keys;
    public static int keyCode;
    private static int[] items;
    private static boolean saved;
    private static long[] longTable = new long[256];
    private static int itemCount;
    private static int[] sequence;
    private static boolean repeat;
    private static int[][] links;
    private static boolean[] marks;
    private static boolean waiting;
    /**
     * Set to -1 when no delay screen is needed; startSlotSetup reads it to choose the next screen.
     */
    private static int delay;
    private static int[][] spans;
    private static boolean scrolling;
    private static int[][] segments;
    private static int[] steps;
    private static int step;
    private static int scroll;
    private static boolean blocked;
    private static int[] targets;
    private static int[] velocities;
    private static boolean moving;
    private static int target;
    private static int[] amounts;
    private static boolean selecting;
    private static int selection;
    private static int level;
    private static boolean looping;
    private static int[] weights;
    private static boolean held;
    private static int x;
    private static int[] lefts;
    public static boolean pressed;
    private static int[] tops;
    private static boolean released;
    private static int y;
    private static boolean closing;
    private static int[] rights;
    private static int score;
    private static int lives;
    private static int[] bottoms;
    private static boolean gameOver;
    private static int[] phases;
    private static boolean canceled;
    private static int phase;
    // made for this build: intro phase 0..5 lengths in ms; each over frameCounts gives frames of 100 ms
    private static int[] delays = {800, 1000, 3000, 100, 2000, 1000};
    private static boolean confirmed;
    private static int tick;
    private static int[] angles;
    private static int angle;
    private static boolean flipped;
    private static boolean hidden;
    private static int alpha;
    private static boolean blinking;
    private static int blinkTimer;
    /**
     * Elapsed time is measured by subtracting stored currentTime() values, and updateBattle
     * compares those differences in milliseconds.
     */
    private static int[] timers;
    private static boolean error;
    private static int errorCode;
    private static boolean busy;
    private static int progress;
    private static int[] progressValues;
    private static boolean reloaded;
    private static int total;
    private static int[] totalValues;
    private static int pageNumber;
    private static boolean paging;
    private static boolean focused;
    private static int[] pages;
    private static int column;
    private static boolean wrapped;
    private static int row;
    private static int[] columns;
    /**
     * Toggled by items 19 and 20; the menus show whichever of the two items switches to the other
     * state.
     */
    private static boolean expanded;
    private static int rowCount;
    private static boolean collapsed;
    private static int[] rows;
    private static int columnCount;
    private static boolean overflow;
    private static int[] lengths;
    private static int startX;
    private static int[] startXs;
    private static int startY;
    private static int[] startYs;
    private static int endX;
    private static int[] endXs;
    private static int endY;
    private static int[] endYs;
    private static int originX;
    private static int[] originXs;
    public static int originY;
    private static int[] originYs;
    public static int deltaX;
    private static int[] deltaXs;
    private static int deltaY;
    private static int[] deltaYs;
    private static int viewX;
    private static int[] viewXs;
    private static int viewY;
    private static int[] viewYs;
    public static int cameraX;
    private static int[] cameraXs;
    private static int[] cameraYs;
    public static int cameraY;
    private static int[] spriteIds;
    private static int spriteId;
    private static int spriteCount;
    private static int[] frameIds;
    private static int frameId;
    // made for this build: intro frames per phase (phase 0 opens a 48-pixel logo in 8 one-pixel steps)
    private static int[] frameCounts = {8, 10, 30, 1, 20, 10};
    private static int frameTotal;
    private static int animationId;
    private static int animationFrame;
    public static int animationTimer;
    private static int[] animationIds;
    private static int animationCount;
    private static int[] soundIds;
    private static int soundId;
    private static int volume;
    private static int musicId;
    private static int[] lessonKeys;
    private static int menuIndex;
    private static int[] menuOffsets;
    private static int menuOffset;
    private static int[] menuSizes;
    private static int menuSize;
    private static int menuTop;
    private static int dialogId;
    private static int[] dialogIds;
    private static int textX;
    private static int[] textXs;
    private static int textY;
    private static int[] textYs;
    private static int textWidth;
    private static int textHeight;
    private static int[] textWidths;
    private static int lineHeight;
    private static int lineTotal;
    private static int lineIndex;
    private static int[] lineOffsets;
    private static int charIndex;
    private static int charCount;
    private static int fontId;
    /**
     * Entry 0 supplies the label font and the line height for type 17's panel and the header label
     * of type 32.
     */
    private static int[] fontIds;
    private static int money;
    private static int[] prices;
    private static int itemId;
    private static int[] itemIds;
    private static int quantity;
    private static int[] quantities;
    private static int experience;
    private static int[] experienceTable;
    private static int health;
    private static int[] healthValues;
    private static int maxHealth;
    private static int[] maxHealthValues;
    private static int attack;
    private static int[] attackValues;
    private static int defense;
    private static int[] defenseValues;
    private static int power;
    private static int[] powerValues;
    private static int[] enemyIds;
    private static int enemyCount;
    private static int[] enemyXs;
    private static int[] enemyYs;
    private static int enemyIndex;
    private static int[] enemyStates;
    private static int enemyState;
    private static int[] enemyTimers;
    private static int[] playerStats;
    private static int playerState;
    private static int[] playerItems;
    private static int playerDir;
    private static int[] records;
    private static int recordId;
    private static int recordCount;
    public static int screenWidth;
    public static int screenHeight;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int seed;
    private static int turn;
    public static int round;
    private static int stage;
    private static int difficulty;
    private static int combo;
    private static int bonus;
    private static int highScore;
    private static int result;
    private static int choice;
    private static int messageId;
    private static int waitTime;
    private static int fadeLevel;
    private static int shakeX;
    private static int shakeY;
    private static int retries;
    private static int language;
    private static int vibration;
    public static int loadStep;
    private static int loadTotal;
    private static int saveSlot;
    private static int exitCode;
    /**
     * Each row holds character groups, each ended by a 0 char; handleTextKey walks to the group of
     * the pressed digit.
     */
    // made for this build: each key's group holds its own digit alone, in both tables (no letters)
    private static final char[][] charTable = {
            {'0', 0, '1', 0, '2', 0, '3', 0, '4', 0, '5', 0, '6', 0, '7', 0, '8', 0, '9', 0},
            {'0', 0, '1', 0, '2', 0, '3', 0, '4', 0, '5', 0, '6', 0, '7', 0, '8', 0, '9', 0}};
    /**
     * Each row must hold its own index at position 0; from position 2 it holds groups of five
     * values, and a -1 where a group would start ends the row.
     */
    // made for this build: action state 0..9 = {state, 0 to start the move's animation, then
    // entries {action id, key or frame flag bit (0 any), 0, kind, next state}, -1}. A move (1, or 5
    // when the AI starts it) ends with its
    // animation (flag bit 7); keys 13 and 11 during it queue its follow-up move (3), which starts
    // when the move ends; 7 (input refused) waits for the next frame flag or key.
    private static final int[][] actionStateTable = {
            {0, 1, -1},
            {1, 0, 2, 13, 0, 0, 3, 2, 11, 0, 0, 3, 1, 7, 0, -1, 0, -1},
            {2, 0, -1},
            {3, 1, 1, 7, 0, -1, 1, -1},
            {4, 0, -1},
            {5, 0, 1, 7, 0, -1, 0, -1},
            {6, 0, -1},
            {7, 1, 1, 0, 0, -1, 0, 2, 0, 0, -1, 0, -1},
            {8, 0, -1},
            {9, 0, -1}
    };
    // no code reads this table: it gets the plain empty value the class needs to load
    public static final int[] dataTable = null;
    /**
     * Card carousel slots in display order; an entry of -1 is passed to drawIcon as the image id
     * itself, while any other entry indexes cardImages.
     */
    // made for this build: character select lists fighter types 0..4, then -1 for a random pick
    public static final int[] entryOrder = {0, 1, 2, 3, 4, -1};
    private static long lastTick;
    private static DisplayUtil[] instancePool;
    private static DisplayUtil[] activeInstances;
    private static DisplayUtil activeItems;
    private static boolean active;
    /**
     * Clock of the current intro phase: 0 means not started (the next draw records currentTime()), -1 means
     * all frames are shown and the phase is holding, and a positive value is the start time that
     * introFrame is computed from.
     */
    private static long animStart;
    private static int infoIndex;
    private static int[] stateTimes;
    private static int gaugeWidth;
    public static int[] indexTable;
    private static boolean[] dirty;
    private static int[] lastIndex;
    private static int confirmedEntry;
    private static boolean cancelled;
    private static int firstSelection;
    private static int[][][] stepTargets;
    private static boolean key11ChainMade;
    /**
     * Holds Integer item ids that applyItemType adds for type 37. The fighter loops treat every
     * other type as an error.
     */
    /**
     * Source of listener ids; each id is dispatched on getItemType, and any type other than 37
     * prints a message and throws.
     */
    /**
     * Receives the id of each released type-37 item, boxed as an Integer and added through
     * addElement.
     */
    private static DisplayUtil listenerList;
    private static boolean enabled2;
    private static int gaugeMax;
    private static int[] panelValues;
    private static boolean[] activeStates;
    private static boolean cancelFlag;
    private static int secondSelection;
    private static boolean row5HitChecked;
    private static int pendingChoice;
    private static int[] auxValues;
    private static boolean runInProgress;
    private static int xPos;
    private static boolean toggled;
    private static boolean ackFlag;
    private static int accumulated;
    private static int[] auxTable;
    private static boolean confirmPending;
    private static int scrollbarPermille;
    private static int secondLabel;
    private static int baseX;
    private static int labelDelay;
    private static int promptVariant;
    private static boolean statusReady;
    private static int blinkInterval;
    private static boolean key13ChainMade;
    private static int scoreAmount;
    private static boolean selectionCancelled;
    private static int labelState;
    private static int selectedOption;
    private static int[] runTable;
    private static int layoutValue;
    private static int[] rangeBuffer;
    private static int highlight;
    private static int[] baseIds;
    private static int[] attackStrength;
    private static int runFighter;
    private static int mode;
    private static int multiplier;
    private static int[] keyHistory;
    private static int stepCount;
    private static int secondToState;
    private static int frameSkip;
    /**
     * Horizontal scroll offset of the keyHistory row in pixels; drawStatusBar keeps it at 0 or above
     * and trims it so the row does not pass scrollLimit.
     */
    private static int historyScrollX;
    private static int secondFromState;
    public static int hitCount;
    private static int[] chainLength;
    private static int cachedValue;
    private static int firstFromState;
    private static int[] cellStates;
    public static int[] lookupTable;
    private static int titleId;
    private static int[] copies;
    private static int[] actionState;
    private static int[] comboKeys;
    private static int firstLabel;
    /**
     * 0 waits for the first pick, 1 waits for the second pick, and 2 means selection is finished
     * and the screen is popped.
     */
    private static int confirmState;
    private static int[] cursorIds;
    private static int firstToState;
    private static int tickCount;
    private static int bonusValue;
    private static int gaugeValue;
    private static int menuCount;
    public static int keyState;
    private static int elapsedCount;
    private static int scrollbarContent;
    private static int statusLabel;
    private static int remainingSlots;
    private static int fadeAlpha;
    private static int barWidth;
    private static int sliderContent;
    private static int barValue;
    private static int barMax;
    /**
     * Value of elapsed at which the phase 4 blink began; 0 means unset.
     */
    private static int anchor;
    public static int textMargin;
    public static int worldId;
    public static int[] fighterTypes;
    public static int ctMask;
    public static int statusWidth;
    public static int duration;
    public static int panelTop;
    /**
     * Scroll position for type 25; offsets from 0 down to -(gaugeMax - gaugeValue) map to thumb
     * positions 0 to 1000, and anything outside that is clamped.
     */
    /**
     * Kept in the range viewLength-contentLength through 0 by scrollHorizontal, so it is never
     * positive.
     */
    public static int scrollOffset;
    public static int entryCount;
    public static int defaultWidth;
    public static int pendingItem;
    public static int turnValue;
    public static int currentEntry;
    private int itemValue;
    /**
     * Sprite data shared by all sheets. loadSpriteData writes blocks into it, and drawGlyphRun
     * reads three-byte glyph records from it.
     */
    /**
     * Record storage that the handle-based readers and writers index into. Each call to startGame
     * replaces it with a new 12450-byte array, so earlier contents are lost.
     */
    public static byte[] byteBuffer;
    // made for this build: fighter type 0..4 name = text ids no code names directly
    private static final int[] nameTextIds = {161, 162, 163, 164, 165};
    // made for this build: ms each intro phase holds its last frame
    private static final int[] initialStates = {500, 0, 0, 100, 500, 2000};
    // no code reads this table: it gets the plain empty value the class needs to load
    public static final int[] typeTable = null;
    /**
     * Time of the last spinner frame change; the type 24 spinner advances only when more than 300
     * ms have passed since it.
     */
    private static long lastSpinnerStep;
    /**
     * Indexed in step with profileIconBanks over the first five slots; the entry whose id matches the
     * selected profile icon becomes activeIcon.
     */
    private static byte[][] iconData;
    private static int[] intValues;
    /**
     * Loaded instances indexed by bank id; loadBanks fills only slots that are still null.
     */
    /**
     * Engine blocks indexed by block number, filled lazily by loadResourceSlot and loadSprites;
     * a null entry means the block is not loaded yet.
     */
    /**
     * Indexed by the high 16 bits of a packed sprite id; a null entry makes the draw methods do
     * nothing.
     */
    private static DisplayUtil[] instances;
    /**
     * Time reference for intro phases 2 and 4 and for the hold after a phase's last frame; it is
     * reset at frame 0 of those phases and again when a phase's frames run out.
     */
    private static long phaseStart;
    /**
     * Set to true every time type 39 or 44 is drawn; nothing in drawItem clears it.
     */
    private static boolean redrawAll;
    private static int resultTextId;
    private static DisplayUtil currentItem;
    private static boolean altMode;
    private static long slideStart;
    /**
     * Current column of the three-column spinner strip, cycling 0, 1, 2.
     */
    private static byte spinnerFrame;
    private static int leftCard;
    private static boolean compact;
    private static int scrollTop;
    // made for this build: fighter type 0..4 shows the icon bank profileIconBanks gives it
    private static int[] cardImages = {2, 3, 4, 5, 6};
    private static boolean singleCardMode;
    /**
     * When true, the type 32 screen shows the result text line instead of the card carousel.
     */
    private static boolean showingResult;
    private static int rightCard;
    private static int stateValue;
    /**
     * -1 makes type 32 build a randomized score text; any other value is formatted into text 384
     * with resultTextId.
     */
    private static int resultValue;
    // The tip's roll, made once when the dialog opens (openDialog), so each draw shows one line.
    private static int tipRoll;
    private static int leftLabelY;
    private static int selectedSlot;
    /**
     * introFrame at which the first rising sprite started in phases 2 and 4; 0 means not yet
     * recorded, and it is reset to 0 when a phase ends.
     */
    private static int firstRiseFrame;
    private static boolean targetHidden;
    private static int rightLabelX;
    private static int rightLabelItem;
    private static int leftLabelX;
    /**
     * When 1, type 44 moves its arrow during the first 5000 ms after slideStart.
     */
    private static int slideMode;
    private static int nextScreen;
    private static boolean loaded;
    /**
     * Milliseconds per pixel of arrow movement in type 44; for example 25 moves the arrow 40 pixels
     * per second.
     */
    private static int slideSpeed;
    public static int slideOffset;
    private static int[] offsets;
    private static int[] heights;
    private static int anchorValue;
    private static int[] itemBounds;
    /**
     * Carousel position of the picked card, negative when no card is picked.
     */
    private static int pickedIndex;
    /**
     * Carousel position of the target card, negative when there is none.
     */
    private static int targetIndex;
    private static int pendingCount;
    private static int childTotal;
    private static int[] columnWidths;
    private static int[] rowHeights;
    private static int leftLabelItem;
    /**
     * Card screen step: 0 blinks the picked card and gives it state bit 4, 1 blinks the target and
     * gives it bit 0x10, and 2 shows leftCard and rightCard directly.
     */
    private static int dragPhase;
    private static int secondRiseFrame;
    /**
     * Intro phase 0 to 5, used to index delays, frameCounts and initialStates; after phase 5
     * finishes its hold, the next screen is asked for instead of advancing.
     */
    private static int introPhase;
    private static int rightLabelY;
    private static int headerItem;
    private static int rowY;
    private static int panelX;
    /**
     * How many of the five profile icons, counted from the end, get state bit 1.
     */
    private static int lockedCount;
    /**
     * Index 0 to 4 of the highlighted profile icon; it gets state bit 2 and its data is published
     * in activeIcon.
     */
    private static int selectedIcon;
    private static int iconSpacing;
    private static int panelY;
    private static int sliderWidth;
    /**
     * Thumb size of the type 14 slider in thousandths of its inner height; 500 makes the thumb half
     * the track.
     */
    private static int sliderRatio;
    private static int sliderHeight;
    private static int sliderX;
    private static int sliderY;
    /**
     * Time of a press on the card screen, or -1 when there is none; type 32 puts it back to -1 200
     * ms later.
     */
    private static int pressTime;
    /**
     * Frame within the current intro phase, computed from elapsed time rather than counted, so a
     * slow device skips frames instead of running the intro longer.
     */
    private static int introFrame;
    public static int resultTextY;
    public static int buttonGap;
    public static int carouselY;
    public static int bottomY;
    /**
     * Data of the last selected profile icon, or null when its id is not among the first five
     * profileIconBanks entries.
     */
    public static byte[] activeIcon;
    public static int panelWidth;
    public static int footerMargin;
    public static int captionY;
    public static int cardRowY;
    public static int lineWidth;
    public static int marginX;
    public static int rowSpacing;
    public static int baseline;
    public static int barTopGap;
    public static int buttonsY;
    public static int lineGap;
    /**
     * Carousel slot drawn at the fixed focus position, marked with state bit 2.
     */
    public static int carouselIndex;
    // no code reads this table: it gets the plain empty value the class needs to load
    public static final int[] primaryKeyOrder = null;
    // no code reads this table: it gets the plain empty value the class needs to load
    public static final int[] secondaryKeyOrder = null;
    // no code reads this table: it gets the plain empty value the class needs to load
    public static final int[] tertiaryKeyOrder = null;
    /**
     * Flat pairs per wrapped line: element 2i is the start index in currentText and 2i+1 is the
     * character count.
     */
    private static short[] lineRanges;
    private static DisplayUtil[] fonts;
    private static int[] pendingMoves;
    private static boolean enabled;
    /**
     * Five combo sets of 130 bytes each, read as 10 rows of 13 bytes; after loading, bytes 5..7 of
     * a row are input codes or the end marker -1.
     */
    /**
     * Each row holds 10 slots of 13 bytes; bytes 5 to 7 hold a value list ended by -1, and bytes
     * 10 to 12 hold per-type values.
     */
    /**
     * One byte record of 13 entries per action kind: offset 0 hit kind, 1 the progress at which
     * the move stops being active (-1 means never), 2 speed, 3 power, 4 reaction type.
     */
    private static byte[][] moveData;
    public static int currentIndex;
    private static boolean[] slotFlags;
    private static int[] comboSteps;
    private static int[][][] menuLayout;
    private static int[][] actionParams;
    private static int[] cursorTable;
    private static boolean animating;
    /**
     * Per-row values kept between adjustMin[row] and 50 by handleMenuKey.
     */
    private static int[] adjust;
    private static int resultCode;
    private static int[] roundsWon;
    private static int[] extraValues;
    /**
     * Reduced by each landed hit's damage and never left below zero.
     */
    private static int[] currentVitality;
    private static int baseCount;
    private static int[] uniqueMoves;
    private static int bottomRow;
    private static int lessonKeyCount;
    private static int rowOffset;
    private static int menuColumn;
    /**
     * Pixels per second for historyScrollX; drawStatusBar only ever stores zero or a negative value
     * here.
     */
    private static int scrollSpeed;
    public static int extraCount;
    private static int[] chainTable;
    // made for this build: a match is the best of three rounds
    private static int totalRounds = 3;
    private static int[] comboIndices;
    private static int roundCount;
    private static int[] columnOffsets;
    private static int lastFrameTime;
    /**
     * -1 means the two-second wait in phase 1 has not started yet.
     */
    private static int waitStart;
    private static int introStep;
    private static int phaseElapsed;
    private static int roundWinner;
    private static int introStart;
    private static int layoutWidth;
    private static int queueSize;
    private static int phaseBaseTime;
    public static boolean[] playerFlags;
    /**
     * Five move sets, each sized as seven times a count byte from record stream 14.
     */
    public static byte[][] moveTables;
    public static boolean[] mirroredSides;
    /**
     * Index into fighterStats per fighter; 0 means no row, which hasLink treats as linked to
     * everything.
     */
    public static int[] fighterState;
    /**
     * Selects the 13-byte record in moveData; kinds 7, 8 and 9 get special handling in the hit
     * code.
     */
    public static int[] actionKind;
    public static int scrollLimit;
    public static int eventCount;
    public static int footerHeight;
    private DisplayUtil page;
    private short[] glyphYOffsets;
    /**
     * Per-glyph advance, indexed by glyphIndex; the values are signed bytes from -128 to 127.
     */
    private byte[] advanceWidths;
    /**
     * Target of putInt, which writes big-endian, the opposite byte order to the heap.
     */
    /**
     * Passed to Image.createImage as encoded image bytes whenever images are rebuilt, and set to
     * null once all frames are prebuilt.
     */
    private byte[] glyphTops;
    private byte[] glyphHeights;
    private short[] glyphXOffsets;
    /**
     * Set to -1 by loadObject right after construction.
     */
    private int currentColumn;
    private Image currentImage;
    /**
     * Counts the elements this list has nulled out in place rather than removed, so indices of the
     * remaining elements stay stable.
     */
    private int currentRow;
    private int headerByte;
    public int fontBaseline;
    // no code reads this table: it gets the plain empty value the class needs to load
    public static final int intConstants[] = null;
    private static int currentActions[];
    private static String resourcePaths[];
    private static boolean highlighted[];
    /**
     * One stream per resource file, ten files in all; a null entry means the file is closed and
     * ensureStreamOpen reopens it.
     */
    private static DataInputStream streams[];
    private static Vector itemQueue;
    /**
     * Four shorts per frame, in the order source x, source y, width and height within the owning
     * image.
     */
    private static short frameRects[];
    private static String entryPaths[];
    private static short entrySizes[];
    private static int fourthStats[];
    private static int comboStartTimes[];
    private static boolean finishedFlags[];
    private static int targetIndexes[];
    private static int firstStats[];
    /**
     * After loadStatTables, these hold rates in 1/32 units rather than percent.
     */
    private static int rateStats[];
    private static int comboInputs[][];
    private static int totalBonus;
    private static int roundScore;
    private static int timerValues[];
    private static int outcomeCodes[];
    private static int totalScore;
    private static int savedValues[];
    private static int activeEntry;
    private static int lifePoints[];
    private static int unitHeights[];
    /**
     * Holds the ten index files one after another, each block led by a 0; tableStarts[f + 1] is
     * the position just past block f.
     */
    /**
     * Absolute start offset of every record, grouped by file from tableStarts[file]; the entry
     * after a record marks where it ends.
     */
    private static int recordOffsets[];
    private static int pendingStates[];
    private static int blobIds[];
    private static int secondStats[];
    private static int selectedIndex;
    private static int bonusCounts[];
    private static int clockValue;
    private static int blockValues[];
    private static int stepCounters[];
    private static int stateCodes[];
    private static int thirdStats[];
    private static int comboLengths[];
    private static int channelValues[];
    private static int colorValues[];
    /**
     * tableStarts[file + 1] - tableStarts[file] is the record count of a file, so this needs one
     * more entry than there are files.
     */
    private static int tableStarts[];
    private static int displayIndex;
    public static int gameMode;
    private static int frameMark;
    private static int focusIndex;
    private static int roundStartTime;
    private static int flagValue;
    /**
     * Lines of the page last read by loadTexts; 375 entries are written per page.
     */
    public static String stringCache[];
    public static int unitModes[];
    public static int comboSets[];
    public static int roundBonus;
    public static int loadedCount;
    public static int loadedIndex;
    /**
     * parseArchive sets this to the number of PLTE entries, and flushPending also counts its calls
     * with it, so a transfer happens only while it is 0.
     */
    private int paletteSize;
    /**
     * Position of the PLTE chunk data in glyphTops, or -1 until found.
     */
    private int pixelPos;
    private int imageHeight;
    private int imageWidth;
    /**
     * applyTransform starts its row data 7 bytes past this offset and its CRC range 4 bytes before
     * it.
     */
    /**
     * Position of the first IDAT chunk data in glyphTops, or -1 until found.
     */
    public int baseline2;
    /**
     * When true, swapPalette copies a whole color set into the tail of the palette instead of
     * matching colors one by one.
     */
    public boolean cached;
    // made for this build: fontIds 0..3 = {font, palette column}: font 0 yellow, white, grey; font 1 white
    private static final byte[] glyphWidths = {0, 1, 0, 0, 0, 2, 1, 0};
    // made for this build: the screen with id i = {key mask, item type,
    // record size, text id, target, info, then (text id, entry kind, target) per menu entry};
    // null = no such screen. The move-list pages (30..34) read text 363, which holds its tokens.
    private static final int[][] menuLayouts = {
            null,  // 0
            {0x7003, 18, 0, 0, 0, -1},
            {0x7003, 18, 0, 0, 0, -1},
            {0x7003, 18, 0, 0, 0, -1},
            {0x7003, 18, 0, 0, 0, -1},
            {0x7003, 18, 0, 0, 0, -1},  // 5
            {0x7003, 18, 0, 0, 0, -1},
            {3, 31, 0, 33, 0, -1},
            {3, 35, 0, 0, 0, -1, 351, 4, 0, 74, 2, 72},
            {0, 32, 11, 0, 0, -1},
            {0, 0, 0, 0, 0, -1},  // 10
            {0, 0, 0, 0, 0, -1},
            {3, 17, 0, 36, 16, -1},
            {3, 17, 0, 13, 0, -1},
            {3, 39, 11, 0, 0, -1},
            {1, 26, 0, 0, 0, -1, 373, 4, 0},  // 15
            {1, 26, 0, 0, 0, -1, 11, 4, 0, 12, 4, 0, 351, 4, 0, 9, 0, 23, 2, 4, 0, 6, 0, 20,
                    66, 4, 0, 107, 4, 0},
            {3, 26, 0, 0, 0, -1, 373, 4, 0},
            {3, 26, 0, 0, 0, -1, 3, 0, 71},
            {3, 26, 0, 0, 0, -1, 14, 4, 0, 120, 0, 48, 121, 0, 50},
            {3, 26, 0, 0, 0, -1, 26, 4, 0, 65, 0, 22},  // 20
            {3, 26, 0, 0, 0, -1},
            {3, 26, 0, 0, 0, -1},
            {3, 26, 0, 0, 0, -1, 27, 4, 0, 28, 4, 0, 29, 4, 0, 30, 4, 0, 31, 4, 0, 333, 4, 0,
                    350, 4, 0, 360, 4, 0},
            {3, 26, 0, 0, 0, -1, 27, 4, 0, 28, 4, 0, 29, 4, 0, 30, 4, 0, 31, 4, 0},
            {3, 26, 0, 0, 0, -1, 358, 4, 0},  // 25
            {3, 26, 0, 0, 0, -1, 358, 4, 0},
            {3, 26, 0, 0, 0, -1, 123, 4, 0, 124, 3, 0},
            {3, 26, 0, 0, 0, -1, 123, 4, 0, 124, 3, 0},
            {3, 17, 0, 123, 0, -1},
            {3, 17, 0, 363, 0, 0},  // 30
            {3, 17, 0, 363, 0, 1},
            {3, 17, 0, 363, 0, 2},
            {3, 17, 0, 363, 0, 3},
            {3, 17, 0, 363, 0, 4},
            {3, 17, 0, 27, 0, 0},  // 35
            {3, 17, 0, 28, 0, 1},
            {3, 17, 0, 31, 0, 2},
            {3, 17, 0, 29, 0, 3},
            {3, 17, 0, 30, 0, 4},
            {3, 17, 0, 2, 21, -1},  // 40
            {3, 17, 0, 26, 0, -1},
            {3, 17, 0, 358, 0, -1},
            {3, 27, 0, 0, 0, -1},
            {3, 17, 0, 4, 0, -1},
            {3, 17, 0, 5, 0, -1},  // 45
            {3, 17, 0, 5, 0, -1},
            {3, 44, 11, 297, 0, -1},
            {0, 21, 0, 0, 0, -1},
            {3, 17, 0, 120, 0, -1},
            {0, 41, 0, 0, 0, -1},  // 50
            {3, 17, 0, 121, 0, -1},
            {3, 17, 0, 21, 0, -1},
            {3, 17, 0, 34, 0, -1},
            {3, 17, 0, 14, 0, -1},
            {3, 17, 0, 36, 16, -1},  // 55
            {3, 17, 0, 128, 0, -1},
            {3, 17, 0, 127, 0, -1},
            {3, 17, 0, 136, 0, -1},
            {3, 26, 0, 0, 0, -1, 351, 4, 0, 74, 2, 72},
            {3, 26, 0, 0, 0, -1, 351, 4, 0, 74, 2, 72},  // 60
            {3, 26, 0, 0, 0, -1, 351, 4, 0, 74, 2, 72},
            {3, 26, 0, 0, 0, -1, 351, 4, 0, 74, 2, 72},
            {3, 17, 0, 292, 0, -1},
            {3, 17, 0, 293, 0, -1},
            {3, 17, 0, 0, 0, -1},  // 65
            {3, 17, 0, 0, 0, -1},
            {3, 17, 0, 0, 0, -1},
            {3, 17, 0, 0, 0, -1},
            {2, 24, 11, 0, 0, -1},
            {3, 30, 11, 0, 0, -1},  // 70
            {3, 28, 0, 0, 0, -1},
            {2, 34, 11, 0, 0, -1},  // 72
            {3, 32, 11, 0, 0, -1}
    };
    // the one language choice (text 373) sets languageCodes[0]
    public static final int[] choiceTextIds = {373};
    // no code reads this table: it gets the plain empty value the class needs to load
    public static final int[] iconIndex = null;
    public static final int[] choiceValues = {0};
    private static DisplayUtil[] bankCache;
    /**
     * Each of the three stores holds a single record that saveState rewrites and loadState reads
     * back.
     */
    private static RecordStore fightersStore;
    private static int[][] menuItemGrid;
    private static DisplayUtil activeBank;
    /**
     * Index in loadQueue just past the last queued entry; loadBanks stops walking entries when it
     * reaches this index.
     */
    private static int queueEnd;
    private static boolean primaryToggle;
    /**
     * Cumulative offsets into scriptBytes; entry i covers entryRefs[i] up to entryRefs[i+1], and
     * entryRefs[0] is always 0.
     */
    private static short[] entryRefs;
    /**
     * Number of valid pairs in lineRanges for cachedTextId.
     */
    private static short lineCount;
    private static RecordStore optionsStore;
    /**
     * Set to true at the end of every handleMenuSelection call, whatever the item type.
     */
    private static boolean inputHandled;
    private static byte[] scriptBytes;
    /**
     * Category index 0 to 4 last chosen from a category menu or from fighterTypes[1].
     */
    private static int selectedCategory;
    private static String currentText;
    private static RecordStore gamaramaStore;
    private static int cursorRow;
    /**
     * Entries of the form [bank id, id count, ids...] start at index instances.length; loadBanks
     * writes entry offsets into the slots from index 0 and marks finished entries with -1.
     */
    private static int[] loadQueue;
    private static int stateIndex;
    /**
     * When true, starting or restarting a game goes through a confirmation screen; items 64 and
     * 379 switch it on and off.
     */
    private static boolean confirmEnabled;
    /**
     * Cleared and saved the first time item 2 is chosen, so FIRST_LAUNCH_SCREEN is shown only
     * once.
     */
    private static boolean firstLaunch;
    private static boolean[] slotDirty;
    private static boolean refreshPending;
    private static int[] slotFonts;
    private static int[][] slotRows;
    private static boolean menuChanged;
    private static boolean redrawNeeded;
    private static int[] slotExtras;
    /**
     * Chooses which target item 5 of EXTRAS_MENU gets.
     */
    private static boolean bonusUnlocked;
    private static boolean settingEnabled;
    private static boolean secondaryToggle;
    private static int scrollValue;
    private static boolean featureEnabled;
    private static int[] menuStack;
    private static boolean stackChanged;
    /**
     * Menu row 0 to 4; rows 0 to 2 select an adjust[] entry, and rows 3 and 4 cannot be adjusted.
     */
    private static int selectedRow;
    private static int firstVisibleRow;
    private static int visibleRows;
    private static int[] itemOffsets;
    /**
     * Text id whose layout lineRanges currently holds.
     */
    private static int cachedTextId;
    private static int textFont;
    private static int wrapWidth;
    /**
     * Index into choiceTextIds and choiceValues, or -1 when none is chosen; stored as one signed
     * byte.
     */
    private static int selectedChoice;
    /**
     * Eight ints per slot; saveState reads the eighth value of slot i directly at i * 8 + 7.
     */
    private static int[] slotData;
    private static int profileCounter;
    private static int profileStatus;
    private static int drawOffset;
    private static int offsetX;
    private static int colWidth;
    private static int choiceCount;
    private static int loadProgress;
    public static byte[] saveBuffer;
    /**
     * Passed to game.load when item 49 is chosen.
     */
    public static byte[] resumeData;
    /**
     * Action that confirmation item 358 runs: 32 starts a game, 34 restarts it, and 0 means none,
     * which sends 358 to CONFIRM_FALLBACK_SCREEN.
     */
    public static int pendingConfirm;
    // no code reads this table: it gets the plain empty value the class needs to load
    private static final int[][] attackTable = null;
    // no code reads this table: it gets the plain empty value the class needs to load
    public static final int[] sharedTable = null;
    /**
     * Unspent points shared with adjust[]: each increase takes one from here and each decrease
     * gives one back, so their sum stays constant.
     */
    private static int freePoints;
    private static boolean key14Pressed;
    private static boolean decreaseHeld;
    private static int loadIndex;
    private static boolean returnToAlt;
    private static boolean optionFlag;
    private static boolean tutorialFlag;
    private static int[][][] tutorialSteps;
    private static boolean stateFlag;
    private static boolean key12Pressed;
    private static boolean key13Pressed;
    private static boolean revealAll;
    private static int[] elapsedTimes;
    private static boolean key11Pressed;
    private static int[] slotValues;
    private static int statusValue;
    private static boolean slotSetupStarted;
    private static boolean increaseHeld;
    private static boolean lockFlag;
    private static int[] adjustMin;
    private static int[] partColors;
    private static int animCount;
    private static short[] poseSprites;
    private static int modeValue;
    private static int colorBase;
    private static int stageKind;
    private static int stageProgress;
    private static int stageScore;
    public static int anchorX;
    private static int frameWidth;
    private static int anchorY;
    private static int tutorialStep;
    private static int viewMode;
    private static int completedTutorial;
    private static int spareValue;
    private static int tutorialIndex;
    private static int lastPick;
    private static int[] cellIds;
    private static int pickLevel;
    private static int bonusBase;
    private static int bestScore;
    private static int spawnLevel;
    private static int pickedMove;
    private static int spawnTarget;
    private static int lockedCardLabel;
    private static int spawnCount;
    private static int roundIndex;
    /**
     * Cursor on the slot screen; lockedCount narrows both its wrap range and the down moves.
     */
    private static int menuCursor;
    private static int spareCount;
    private static int spawnSource;
    /**
     * Created in startGame. spawnParticles draws from it, so startGame has to have run before
     * spawnParticles.
     */
    public static Random random;
    public static int globalState;
    public static int globalMode;
    public static int globalTimer;
    public static int globalFrame;
    public static int globalPhase;
    /**
     * Rows of {threshold, duration}; findTimingIndex only gives correct results when the
     * thresholds ascend.
     * Filled by loadStatTables: 15 entries, each holding a 32-bit big-endian value and two signed
     * bytes.
     */
    private static final int[][] frameTimings = new int[15][];
    // made for this build: record ids of the layouts in file 2, one per layoutRecords record
    private static final int[] contentIds = {131072, 131073, 131074, 131075, 131076, 131077, 131078};
    // made for this build: record 12 holds one text page, in English
    public static final String[] languageCodes = {"EN"};
    // no code reads this table: it gets the plain empty value the class needs to load
    public static final int[] entryTable = null;
    // no code reads this table: it gets the plain empty value the class needs to load
    public static final int[] bitMasks = null;
    /**
     * Per slot, true while its countdown started by startTimer is running; resetTimer sets it back
     * to false.
     */
    private static boolean[] rageActive;
    private static int[][] rowTable;
    private static DisplayUtil activeInstance;
    /**
     * Holds, per sheet k, the byteBuffer offset where each data block starts, as filled by
     * loadSpriteData.
     */
    private static short[][] blockOffsets;
    private static boolean needsRedraw;
    private static int[][] spriteParams;
    private static boolean eventFlag;
    private static int headerIndex;
    /**
     * Set to -1 whenever a type-17 item is released.
     */
    public static int activeIndex;
    private static boolean keyLocked;
    private static boolean[] lockedSlots;
    private static boolean listOpen;
    /**
     * Indexed as [lessonIndex][bottomRow][field]. advanceTurn dispatches fields 0 and 1, and
     * resetLevel zeroes field 5 of every entry.
     */
    private static int[][][] stepTable;
    private static int[] defaultFontIds;
    private static boolean roundFlag;
    private static boolean stepFlag;
    private static int[] paramList;
    private static int[][] frameSizes;
    private static boolean queueFlag;
    private static boolean cueFlag;
    private static boolean stageActive;
    private static int scoreValue;
    private static boolean phaseFlag;
    private static int pendingSlot;
    /**
     * Deferred request: -1 means none, -2 means pop the history, and any other value is passed to
     * returnToPrevious.
     */
    private static int pendingAction;
    private static int[] codeList;
    private static boolean menuShown;
    private static int savedCount;
    private static boolean pausedFlag;
    private static int savedState;
    private static boolean paramsRestored;
    private static boolean hintFlag;
    private static int startIndex;
    private static int[] anchors;
    private static int barCount;
    private static int[] rowValues;
    private static int lineScreenH;
    private static int baseTime;
    private static int lineScreenW;
    private static int lineScreenY;
    private static int lineScreenX;
    private static int cursorX;
    private static int[] defaultPairs;
    private static int[] sheetWidths;
    private static int[] menuLists;
    private static int[] displayedTimes;
    private static int[] anchorYs;
    public static int[] scoreTable;
    private static int totalPoints;
    private static int moveCount;
    private static int bonusIndex;
    private static int lossCount;
    private static int[] rankTable;
    private static int extraPoints;
    private static int previousSlot;
    private static int passCount;
    private static int key11FollowUp;
    private static int turnCount;
    private static int playerSlot;
    /**
     * A value of -1 means no delayed turn advance is pending; otherwise it holds the start time of
     * the pending delay in milliseconds.
     */
    private static int pendingSince;
    private static int key11Move;
    private static int columnB;
    private static int[] defaultParams;
    private static int choiceIndex;
    private static int key13Move;
    private static int targetArea;
    private static int targetSection;
    private static int stagePhase;
    private static int[] commandList;
    private static int regionY;
    private static int regionX;
    private static int regionHeight;
    private static int stageTicks;
    private static int[] typeList;
    private static int[] sheetModes;
    private static int regionWidth;
    private static int key13FollowUp;
    private static int phaseValue;
    /**
     * A value of -1 means no displayed-time update is waiting; otherwise it holds the time the
     * wait began.
     */
    private static int lastTickTime;
    private static int effectValue;
    private static int fighterValue;
    private static int listScrollOffset;
    private static int flashValue;
    public static boolean[] frozenSlots;
    public static int[] lastPressTimes;
    public static int doCount;
    public static int frameDelay;
    public static int markerValue;
    private int frameCount;
    /**
     * Receiver of this object's queued elements in flushPending; it must be non-null whenever
     * elements is not empty at that point.
     */
    /**
     * Created only by the DisplayUtil(boolean) constructor; enumerate reads its elements, so it
     * needs an instance built that way.
     */
    public DisplayUtil next;
    /**
     * Elements are compared with equals, so a fresh Integer with the same value matches a stored
     * one.
     */
    public Vector elements;
    /**
     * Rows of {mapped id, raw id}, consulted by mapId and unmapId only while expanded is true.
     */
    // made for this build: the alternate layout trades keys '1'/'7' and '3'/'9', which no arrow stands for
    private static final int[][] idRemap = {{15, 9}, {9, 15}, {17, 11}, {11, 17}};
    /**
     * Rows indexed by a nonzero fighterState value; from column 4 on, each row holds a list of
     * values ended by -1, which hasLink scans.
     */
    /**
     * Row per fighter state: column 0 is the default frame slot, column 1 is 1 when the animation
     * loops, column 2 is the timing passed to applyFighterState, and column 3 is the listener
     * value, where -1 means none.
     */
    // made for this build: fighter state 0..12 (0 idle, 1/2 walk, 3/4 side-step, 5 guard, 6 move,
    // 7/8 hit, 9 getting up, 12 stun, 10 round start (plays once, then idle), 11 round end) =
    // {animation slot (-1: given; slot 3 is the fall a hit gives), reversed, end
    // action (1 loop, 3 release, 4 hold), tutorial value, then the states it may change to, -1}
    private static final int[][] fighterStats = {
            {0, 0, 1, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, -1},
            {1, 0, 1, 11, 0, 1, 2, 3, 4, 5, 6, 7, 8, 11, 12, -1},
            {2, 0, 1, 12, 0, 1, 2, 3, 4, 5, 6, 7, 8, 11, 12, -1},
            {4, 0, 3, 13, 0, 1, 2, 3, 4, 5, 6, 7, 8, 11, 12, -1},
            {4, 0, 3, 14, 0, 1, 2, 3, 4, 5, 6, 7, 8, 11, 12, -1},
            {5, 0, 4, 15, 0, 1, 2, 3, 4, 5, 6, 7, 8, 11, 12, -1},
            {-1, 0, 3, -1, 0, 6, 7, 8, 11, 12, -1},
            {6, 0, 3, -1, 0, 5, 7, 8, 9, 11, 12, -1},
            {7, 0, 3, -1, 0, 5, 7, 8, 11, 12, -1},
            {8, 0, 3, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, -1},
            {0, 0, 3, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, -1},
            {-1, 0, 4, -1, 0, 10, 11, -1},
            {20, 0, 1, -1, 0, 5, 7, 8, 11, 12, -1}
    };
    // no code reads this table: it gets the plain empty value the class needs to load
    private static final int[][] offsetPairs = null;
    // made for this build: banks 2..6 hold the five profile icons (no code names them directly)
    private static final int[] profileIconBanks = {2, 3, 4, 5, 6};
    // made for this build: no fighter type's special holds the rival with a drawn obstacle
    public static final int[] obstacleTypes = {0, 0, 0, 0, 0};
    // no code reads this table: it gets the plain empty value the class needs to load
    public static final int[] maskTable = null;
    private static long timestamp;
    // made for this build: key id (0..20) -> kind; the keys with a key name (resolveTextId) are 0
    // and go into the lesson's key history, the others (-1) do not
    private static int[] kinds = {-1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, -1};
    private static int commandCount;
    private static int[] slotTypes;
    /**
     * Stack of Integer values whose top is the last element; currentScreen reads it and the pop
     * methods remove from that end.
     */
    private static Vector history;
    private static int[] flagsTable;
    private static boolean pendingFlag;
    private static boolean visibleFlag;
    /**
     * Packed commands laid out as code, entry count, entries; commandCount is the next free index.
     */
    private static int[] commandBuffer;
    private static int counter;
    private static int[] groups;
    private static int updateCount;
    private static int[] adjustments;
    private static int[] spriteSlots;
    private static int stepSize;
    private static int[] baseValues;
    private static int[] rarities;
    private static int[] frameValues;
    private static int[] objectData;
    private static int[] weightIndices;
    private static int totalCount;
    private static int[] charWidths;
    private static int commandOffset;
    private static int[] columnTypes;
    /**
     * Byte position each file stream has reached, counted from the end of its offset table; it
     * lets openRecordStream skip forward instead of reopening.
     */
    private static int[] streamPositions;
    private static int scrollAmount;
    private static int eventValue;
    private static int menuState;
    private static int extraHeight;
    private static int pageIndex;
    private static int margin;
    private static int eventCode;
    private static int fontBase;
    private static int fillLevel;
    private static int frameNumber;
    private static int fontOffset;
    private static int frameRate;
    public static int displayMode;
    public static int deltaTime;
    public static int depth;
    public static int drawWidth;
    public static int edge;
    public static int fieldEnd;
    public static int fontHeight;
    public static int zoom;
    private int[] values;
    // made for this build: move row (action kind) 0..9 plays animation slot 9..18
    private static final byte[] moveFrameSlots = {9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
    // no code reads this table: it gets the plain empty value the class needs to load
    public static final int[] slotTable = null;
    private static int[] slotColors;
    // startGame reads the bank ids of layoutRecords records 5 and 6 into these rows
    private static int[][] recordRows = new int[2][5];
    private static int[][] colorRows;
    private static int[] currentAnimation;
    // made for this build: startGame (run at start-up) takes row 0 of this; plain zeros
    private static short[][] presetRows = {{0, 0, 0, 0}};
    private static boolean pauseRequested;
    private static Vector history2;
    private static int[][] entryTimes;
    private static boolean[] canCombo;
    private static int[] slotParams;
    private static boolean[] slotDone;
    private static int[][] entryColors;
    private static int[][] entryArgs;
    private static int[][][] layerTable;
    private static int[][] entryValues;
    private static int[] rowOffsets;
    private static boolean confirmFlag;
    // made for this build: startGame (run at start-up) takes row 0 of this; plain zeros
    private static int[][] patternRows = {{0}};
    private static boolean cursorActive;
    private static int labelId;
    private static int viewOffset;
    private static boolean advanced;
    private static int offsetValue;
    private static int auxValue;
    private static boolean locked;
    private static int[] activePattern;
    private static boolean rotating;
    private static int gameHandle;
    /**
     * Number of filled ring entries for each slot, from 0 to 3. recordEntry stops increasing it at
     * 3 and advances ringStarts instead.
     */
    private static int[] counts;
    private static int pointer;
    private static int panelItem;
    // the presetCount values startGame copies from presetRows
    public static int[] presetValues = new int[4];
    private static int[] rangeValues;
    private static int[] slotRates;
    private static int[] alternates;
    // made for this build: startGame (run at start-up) takes row 0 of this; plain zeros
    private static int[] primaryValues = {0};
    private static int counterValue;
    // made for this build: startGame (run at start-up) takes row 0 of this; plain zeros
    private static int[] secondaryValues = {0};
    /**
     * Position of the oldest ring entry for each slot. It grows by one on every overwrite and is
     * only used modulo 3.
     */
    private static int[] ringStarts;
    private static int extraValue;
    private static int secondaryValue;
    private static int primaryValue;
    private static int tertiaryValue;
    private static int[] slotModes;
    private static int currentValue;
    private static int capacity;
    private static int lastDirection;
    private static int cooldown;
    private static int cycle;
    private static int targetColumn;
    private static int targetRow;
    private static int[] pointsY;
    private static int firstOffset;
    private static int[] pointerDeltas;
    private static int depthLimit;
    private static int thirdOffset;
    private static int[] pointsX;
    private static int[] angleSteps;
    private static int[] bounds;
    private static int[] typeOrder;
    // made for this build: startGame (run at start-up) takes row 0 of this; plain zeros
    private static int[] tertiaryValues = {0};
    private static int secondOffset;
    private static int ladderFighter;
    private static int stepValue;
    private static int holdStart;
    private static int lastStepTime;
    public static boolean[] slotEnabled;
    public static boolean[] completedFlags;
    public static boolean[] slotLoops;
    public static int stepCounter;
    /**
     * In dispatchKeys, bit 1 enables the horizontal group and bit 2 the vertical group. startGame
     * sets it to 3, which enables both.
     */
    public static int enabledAxes;
    public static int inputMask;
    public static int viewWidth;
    public static int centerY;
    /**
     * resetPhase only applies a change that keeps this within 768 to 3072.
     */
    public static int radius;
    public static int heading;
    public static int centerX;
    /**
     * Index of the next element to read; hasNextValid moves it past null entries.
     */
    private int position;
    // no code reads this table: it gets the plain empty value the class needs to load
    public static final int[] sharedValues = null;
    // only copied into layoutValues[0], which no code reads: the plain value
    public static final int maxSlots = 0;
    private static boolean flagA;
    private static DisplayUtil[] itemLists;
    private static DisplayUtil[] spareLists;
    private static long[] lastTimestamps;
    private static boolean stateChanged;
    /**
     * Offset into frameRects where each instance's frames begin, so frame f of instance k starts at
     * frameStarts[k] + f * 4.
     */
    private static short[] frameStarts;
    private static boolean[] stageTouched;
    private static boolean historyConsumed;
    private static boolean secondaryFlag;
    private static int[][] layoutGrid;
    private static int[][][] levelData;
    private static int[] orderTable;
    // CRC-32 lookup table
    private static long[] crcTable = new long[256];
    private static boolean readyFlag;
    private static int[][] rectTable;
    private static int[] pausedCounts;
    private static int viewIndex;
    private static int[] vitalityBase;
    private static int[] accumulatedTimes;
    private static int animFrame;
    private static int[] scratchTable;
    private static int[] counterTable;
    private static int[] deltaTable;
    private static boolean altFlag;
    private static boolean refreshFlag;
    public static int selectedItem;
    private static boolean menuFlag;
    private static boolean rowChanged;
    private static int[] keyCodes;
    private static int animTick;
    private static int arrowState;
    private static int selectionState;
    private static int[] stageStates;
    private static int[] stageModes;
    private static int[] valueBuffer;
    private static int[] weightTable;
    private static int cachedState;
    private static int scrollState;
    private static int[] baseTable;
    private static int nextPackedOffset;
    private static int[] fieldTable;
    private static int pendingDelta;
    // eight ints per entry
    private static int[] entryRecords;
    /**
     * Entry i occupies entryRecords[i*8] to entryRecords[i*8+7]; the getField and setField helpers
     * below add the field number to that base.
     */
    private static int recordCursor;
    private static int[] blockTable;
    private static int pendingEntry;
    private static int bottomState;
    private static int cachedIndex;
    private static int cycleCount;
    private static int[] groupTable;
    private static int effectStage;
    private static int effectOffsetX;
    private static int[] roundScores;
    private static int[] roundBonuses;
    private static int effectOffsetY;
    private static int[] roundPenalties;
    private static int[] colorPalette;
    private static int[] queueTable;
    private static int effectDuration;
    private static int rightEntry;
    private static int challengeFighter;
    private static int rightMessage;
    private static int challengeOpponent;
    private static int totalDelta;
    private static int phaseStep;
    private static int phaseTicks;
    private static int selectedEntry;
    private static int extraWidth;
    private static int firstMarkTime;
    private static int secondMarkTime;
    private static int fontLine;
    private static int fontMode;
    public static int scrollX;
    public static int[] layoutValues = new int[3];
    public static int midOffset;
    public static StringBuffer[] pageBuffers;
    public static boolean[] enabledSlots;
    public static int selectedValue;
    public static int[] columnStarts = new int[3];
    public static int[] columnAlign = new int[3];
    public static int tabWidth;
    public static int secondColumnX;
    public static int comboCount;
    public static int streakCount;
    public static int lastFrame;
    /**
     * charCodes, charAdvances and charOffsets are parallel arrays of frameCount entries sorted by
     * ascending start code, each describing a run of consecutive characters.
     */
    private char[] charCodes;
    private int[] charOffsets;
    /**
     * Per-character advance; charOffsets holds their running sums, so the advances 3, 2 give the
     * offsets 0, 3.
     */
    private int[] charAdvances;
    // no code reads this table: it gets the plain empty value the class needs to load
    public static final int[] bonusTable = null;
    // made for this build: only entry 4 is read, into messageValue, which nothing reads
    public static final int[] modeValues = {0, 0, 0, 0, 0};
    // the four presetValues that startGame copies from presetRows
    public static final int presetCount = 4;
    // no code reads this table: it gets the plain empty value the class needs to load
    public static final int valueLimit = 0;
    private static int[] slotFirstRows;
    private static DisplayUtil[] spareInstances;
    private static int[][] slotGrid;
    private static int barTargetWidth;
    /**
     * Ring of reusable enumerators, and nextEnumerator is the ring's cursor.
     */
    private static DisplayUtil[] enumerators;
    private static int poolSize;
    private static int[] slotResources;
    /**
     * Indexed by currentIndex, the same index currentId uses on activeIds.
     */
    private static long[] totals;
    private static int nextEnumerator;
    private static int textColor;
    private static boolean updatePending;
    private static int[] slotOffsets;
    private static int messageType;
    private static boolean nested;
    private static boolean overlayOpen;
    private static int[] fixedValues;
    private static boolean hoverColor;
    private static boolean keepColor;
    private static int messageValue;
    private static int[][] slotState;
    private static int primaryCount;
    private static int[] sizes;
    private static int messageFlags;
    private static int titleText;
    private static int idCounter;
    private static boolean visible;
    private static int[] slotStyles;
    private static boolean altLayout;
    private static boolean cursorMoved;
    private static boolean highlightOn;
    private static int secondaryCount;
    private static int spacing;
    private static boolean autoScroll;
    private static int[] slotHeights;
    private static int[] barThresholds;
    private static int[] slotWidths;
    private static boolean grouped;
    private static int titleTextId;
    private static int[] slotPositions;
    private static int[] cursor;
    private static boolean keyHeld;
    private static int[] barInitialThresholds;
    private static int amount;
    private static int returnState;
    private static int barTotal;
    private static int range;
    private static int[] extents;
    private static int baseY;
    private static int[] yPositions;
    private static int scale;
    /**
     * queueLength is the next free index; enqueue stores the value there and then advances it.
     */
    private static int[] queue;
    private static int base;
    private static int[] slotInitialTargets;
    private static int[] deltas;
    private static int elapsed;
    private static int[] buffer;
    private static int bits;
    private static int[] bonusList;
    private static int modeIndex;
    /**
     * Element 0 is returned by firstId, and the element at currentIndex is returned by currentId.
     */
    private static int[] activeIds;
    private static int attempts;
    private static int attemptOwner;
    private static int cost;
    private static int[] slotTargets;
    private static int cell;
    private static int[] slotOwners;
    private static int overlayMode;
    private static int[] cells;
    private static int cellCount;
    private static int[] endpoints;
    private static int modeCode;
    private static int messageMode;
    private static int[] curve;
    private static int startTick;
    private static int balance;
    private static int decay;
    private static int drift;
    private static int dialogHeight;
    private static int dialogWidth;
    private static int dialogScroll;
    private static int queueLength;
    private static int elapsedMillis;
    private static int marker;
    private static int queueHead;
    private static int dialogSelection;
    private static int easing;
    private static int fade;
    private static int fontSize;
    private static int version;
    public static int gap;
    public static int inset;
    /**
     * Read as little-endian unsigned shorts by readResourceShort.
     */
    public static byte[] resourceBytes;
    /**
     * Backing store for every record field; only the handle's low 17 bits pick the base offset, so
     * handles reach at most offset 131071.
     */
    public static byte[] heapBytes;
    public static boolean[] slotEnabledDefaults;
    /**
     * Counts writeInt calls only; byte and short writes leave it unchanged.
     */
    public static int writeCount;
    public static int[] bonusQueue;
    public static int bottomMargin;
    public static int marginTop;
    public static int marginLeft;
    public static int marginRight;
    public static int marginBottom;
    public static int fontScale;
    public static int lineSpacing;
    private int writeIndex;
    // made for this build: fighter type x stat 0..9 = text ids no code names directly
    private static final int[][] statTextIds = {
            {231, 232, 233, 234, 235, 236, 237, 238, 239, 240},
            {241, 242, 243, 257, 258, 259, 260, 261, 262, 263},
            {264, 266, 267, 268, 269, 270, 271, 272, 273, 274},
            {275, 276, 277, 278, 279, 280, 281, 283, 284, 285},
            {286, 287, 288, 289, 290, 291, 292, 293, 302, 303}
    };
    /**
     * When true, startTimer skips its placeSlot call; resetFighter clears it for every slot at once.
     */
    private static boolean effectsMuted;
    private static byte[][] resourceData;
    private static int[] originalTypes;
    private static boolean levelPending;
    private static int[] selectedValues;
    private static int timerCount;
    private static boolean[] holdFlags;
    private static int stepIndex;
    private static boolean[] activatedFlags;
    private static long[] resumeTimes;
    /**
     * Set by popHistoryState when it removed an entry, and while set enterLevel skips its
     * writeSlot11 call.
     */
    private static boolean restoringState;
    private static int firstEntry;
    private static int[] pointTable;
    private static int secondEntry;
    private static int[] timerStartTimes;
    private static int subState;
    private static int[] timerActive;
    private static int cursorCount;
    private static int[] resetTimes;
    private static int[] timerAmounts;
    private static int[] activationTimes;
    private static boolean modeFlag;
    private static int layerCount;
    private static int offsetCount;
    private static int[] linkedIndex;
    private static int delayValue;
    private static int[] attackIndex;
    private static int[] levelTable;
    private static int languageIndex;
    private static int[] stepCounts;
    private static int[] displayTimes;
    /**
     * Damage landed in the current action run; reset on entering state 6 and compared with the
     * stun threshold.
     */
    private static int[] comboScore;
    private static int[] statusCodes;
    private static int queueValue;
    private static int[] comboValues;
    private static int categoryValue;
    private static int[] customTimes;
    private static int selectionMode;
    private static int delayTicks;
    private static int nextIndex;
    private static int detailIndex;
    private static int excludedSlot;
    private static int queueIndex;
    private static int effectIndex;
    private static int gameState;
    private static int gamePhase;
    private static int eventIndex;
    private static int equipIndex;
    /**
     * A negative value means no save time is recorded yet; ensureSaveTime fills it once.
     */
    private static int saveTime;
    private static int finalTick;
    public static boolean[] toggleStates;
    /**
     * Per fighter, maps a frame slot to the animation id that applyFighterState, paletteCount and
     * the frame helpers take.
     */
    public static int[][] frameIndexTable;
    public static int[] statusTimes;
    public static int[] targetSlots;
    public static int displayState;
    public static int drawState;
    public static int selectionIndex;
    private static int pendingValue;
    private static int phaseCount;
    private static int selectionValue;
    private static int slotCount;
    private static int levelValue;
    private static int cursorValue;
    private static int frameLimit;
    public static int trackCount;
    public static int lastKey;
    public static int depthValue;
    /**
     * Indexed [row][column]; the row is the flip bit set and the column is the frame, and rows not
     * built stay null.
     */
    private Image[][] frames;
    public static boolean[] autoPlay;
    public static boolean[] flippedFrames;
    private static boolean practiceMode;
    private static int[] currentFrame;
    private static boolean statusFlag;
    private static int[] frameStartTime;
    private static boolean[] animationDone;
    // made for this build: the text of each lesson's entry in the category menu (lessons 0 and 1;
    // lesson 2, which never advances, is the free practice on the training screen)
    private static final int[] lessonEntries = {333, 350, 360};
    /**
     * Indexed [lessonIndex][bottomRow][field]: field 4 is the action that counts for the row and
     * field 5 counts successes, with the third one ending the round.
     */
    // made for this build: lesson 0..2 x row 0..7 (lessons 0, 1: row 8 = done, whose cell gap the
    // HUD reads until the result screen) = {0, 0, header text (holds token 214), gap
    // between key cells, tutorial value or move row to perform (-1 none; lesson 2 rows only show
    // moves), success count}
    private static int[][][] missionTable = {
            {{0, 0, 330, 4, -1, 0}, {0, 0, 331, 4, -1, 0}, {0, 0, 332, 4, 15, 0}, {0, 0, 334, 4, 0, 0},
             {0, 0, 335, 4, 1, 0}, {0, 0, 336, 4, 2, 0}, {0, 0, 337, 4, 3, 0}, {0, 0, 338, 4, -1, 0},
             {0, 0, 0, 4, -1, 0}},
            {{0, 0, 339, 4, 4, 0}, {0, 0, 340, 4, 5, 0}, {0, 0, 341, 4, 6, 0}, {0, 0, 346, 4, 7, 0},
             {0, 0, 347, 4, 8, 0}, {0, 0, 348, 4, 9, 0}, {0, 0, 349, 4, -1, 0}, {0, 0, 352, 4, -1, 0},
             {0, 0, 0, 4, -1, 0}},
            {{0, 0, 353, 4, 0, 0}, {0, 0, 354, 4, 1, 0}, {0, 0, 355, 4, 2, 0}, {0, 0, 356, 4, 3, 0},
             {0, 0, 357, 4, 4, 0}, {0, 0, 359, 4, 5, 0}, {0, 0, 361, 4, 6, 0}, {0, 0, 362, 4, 7, 0}}
    };
    private static int[] blockFactors;
    private static int[] lastUpdateTime;
    private static int[] stateStartTime;
    /**
     * Filled by hits and capped at maxHealthOf; emptied when an action of kind 9 starts outside
     * practice mode.
     */
    private static int[] meter;
    private static int[] guardWeights;
    private static int[] powerScale;
    private static boolean bonusArmed;
    private static boolean positionChanged;
    private static int[] animationMode;
    private static int[] animationEndAction;
    private static int limit;
    /**
     * Takes 0, 1 or 2 here; any nonzero value falls back to 0 once 3500 ms pass after
     * lastPressTimes for that side.
     */
    private static int[] hitStatus;
    private static int value;
    private static int[] nextState;
    private static int tutorialTimer;
    private static int lessonIndex;
    private static int[] moveDeltaX;
    private static int[] moveDeltaY;
    private static int bonusAction;
    /**
     * Type 39's release keeps the banks listed here and drops every other one.
     */
    // made for this build: the banks loadSprites loads once at start (portraits 2..6, icon 7)
    public static final int[] residentBanks = {2, 3, 4, 5, 6, 7};
    // no code reads this table: it gets the plain empty value the class needs to load
    public static final int[] auxBuffer = null;
    // no code reads this table: it gets the plain empty value the class needs to load
    public static final int defaultSize = 0;
    /**
     * Reset to 0 each time a type-24 item is prepared.
     */
    private static byte layoutPhase;
    private static int[][][] layoutGrids;
    private static boolean wrapEnabled;
    private static int[] itemFlags;
    private static int[] itemLinks;
    private static int[] itemValues;
    private static int viewTop;
    private static int viewLeft;
    private static int lastItemIndex;
    private static int[] itemOrder;
    private static int bufferSize;
    private static int[] itemData;
    private static int[] itemExtras;
    private static int headerLabel;
    /**
     * boxX, rowSize and boxY are recomputed each time a type-30 item is prepared.
     */
    private static int boxX;
    private static int rowSize;
    private static int boxY;
    private static int marginY;
    public static int timer;
    public static int zoomLevel;

    /*
     * Routes fighter and UI events to handlers chosen by the item type code that getItemType returns.
     * Fighter state changes (setActionKind, releaseSlot) and fighter keys (handleFighterKey)
     * walk listenerList, which accepts only type 37 entries; they update tutorial flags and a bounded
     * key history, and any other type prints a message and throws NullPointerException. handleUiEvents
     * turns a key into confirm (1) or back (2 or 18) and applies it to every entry enumerated from
     * current, usually by popping the history state. applyItemType sets up an item by type, and
     * registering type 37 items there is what puts them in front of the listener loops. All shared
     * state lives in static fields.
     */
	/**
	 * Reports a slot's change from actionKind[slot] to state to every type 37 listener, then
	 * resets the fighter and stores the new state. The store has to come after the loop, because
	 * each listener check compares the old value against the from/to pairs.
	 */
	private static void setActionKind(int slot, int state) {
		int prevState = actionKind[slot];

		Enumeration listeners = listenerList.enumerate();
		while (listeners.hasMoreElements()) {
			int eventId = ((Integer)listeners.nextElement()).intValue();
			switch (getItemType(eventId)) {
			case 37:
				// The first from/to pair passes keys 13 then 11, and the second pair passes them
				// reversed; both go with count 2. comboKeys is shared, so it keeps whatever the
				// last match wrote.
				if (prevState == key13Move
						&& state == key13FollowUp) {
					comboKeys[0] = 13;
					comboKeys[1] = 11;
					insertRun(eventId, slot, comboKeys, 2);
				}
				if (prevState == key11Move && state == key11FollowUp) {
					comboKeys[0] = 11;
					comboKeys[1] = 13;
					insertRun(eventId, slot, comboKeys, 2);
				}

				// Tutorial checks run only when lessonIndex is 1. Step 5 clears row5HitChecked when the new
				// state equals missionTable[1][5][4]. Steps 5 and 6 then set key13ChainMade from
				// the first pair. Step 7 sets key11ChainMade from the second pair and skips the
				// key13ChainMade update. Other steps do nothing.
				if (lessonIndex == 1) {
					switch (bottomRow) {
					case 5:
						if (state == missionTable[lessonIndex][bottomRow][4]) {
							row5HitChecked = false;
						}
						break;
					case 6:
						break;
					case 7:
						if (prevState == key11Move
								&& state == key11FollowUp) {
							key11ChainMade = true;
						} else {
							key11ChainMade = false;
						}
						continue;
					default:
						continue;
					}

					if (prevState == key13Move
							&& state == key13FollowUp) {
						key13ChainMade = true;
					} else {
						key13ChainMade = false;
					}
				}
				continue;

			default:
				System.out.println("unrecognized FighterListener type "
						+ getItemType(eventId));
				throw new NullPointerException();
			}
		}
		releaseSizeClass(slot);
		actionKind[slot] = state;
		return;
	}

	/**
	 * When actionStateTable[state][1] is 0, the move's animation starts, and a slot whose actionKind value
	 * is 9 is also assigned its fighterTypes entry. State 0 also notifies the type 37 listeners with
	 * the previous move, ends that move (releaseSizeClass) and clears the per-slot combat fields. Every call records
	 * the state and its start time.
	 */
	private static void releaseSlot(int slot, int state) {
		if (actionStateTable[state][1] == 0) {
			drawSlotFrame(slot);

			if (actionKind[slot] == 9) {
				TurnState.assign(slot, fighterTypes[slot]);
			}
		}

		if (state == 0) {
			int prevState = actionKind[slot];
			Enumeration listeners = listenerList.enumerate();
			while (listeners.hasMoreElements()) {
				int entryId = ((Integer)listeners.nextElement()).intValue();
				switch (getItemType(entryId)) {
				case 37:
					checkTutorialStep(entryId, slot, prevState);
					continue;

				default:
					System.out.println("unrecognized FighterListener type "
							+ getItemType(entryId));
					throw new NullPointerException();
				}
			}
			releaseSizeClass(slot);
			lastIndex[slot] = -1;
			chainLength[slot] = 1;
			cellStates[slot] = 0;
		}

		actionState[slot] = state;
		stateTimes[slot] = currentTime();
		return;
	}

	/**
	 * Returns false with no effect when the slot is dirty, the world is running, or input is
	 * blocked for the slot. Otherwise the key becomes slotValue, which is recorded in the keyHistory
	 * and then acted on by the slot logic below.
	 */
	public static boolean handleFighterKey(int slot, int key) {
		if (dirty[slot] || isRunning(worldId)) {
			return false;
		}
		int keyCode = KeyEventQueue.toKeyCode(key);
		if (autoPlay[slot]) {
			return false;
		}

		int slotValue = unmapId(keyCode);

		Enumeration listeners = listenerList.enumerate();
		while (listeners.hasMoreElements())
		{
			int entryId = ((Integer)listeners.nextElement()).intValue();
			switch (getItemType(entryId))
			{
			case 37:
				// keyHistory is full: drop the oldest range and shift the rest down
				if (totalRangeLength() >= keyHistory.length) {
					// oldestLength is the length of the oldest range. Example: keyHistory length 5 with rows
					// (0,2),(2,3) totals 5. The move shifts keyHistory[2..4] down to [0..2] and turns
					// row 0 into (0,3).
					int oldestLength = rangeTable[0][1];
					int j = oldestLength;

					historyScrollX += oldestLength * getImageWidth(917504) + 7;

					for (; j < keyHistory.length; ++j) {
						keyHistory[j - oldestLength] = keyHistory[j];
					}

					for (int k = 1; k < rangeTable.length; ++k) {
						rangeTable[k - 1][0] = rangeTable[k][0] - oldestLength;
						rangeTable[k - 1][1] = rangeTable[k][1];
					}

					// After the copy loop the last row duplicates the row above it, so it is
					// cleared.
					releaseSlot(rangeTable.length - 1);
				}

				// Only values whose mapped id has a non-negative rank are recorded. The loop sums
				// the used rows to find the end of the keyHistory, claims the first unused row as a
				// length-1 range starting there, and writes slotValue at that end. Example: rows
				// (0,2),(2,1),(-1,0) give historyEnd 3, row 2 becomes (3,1), and keyHistory[3] gets the
				// value.
				if (getKindOf(mapId(slotValue)) >= 0) {
					int historyEnd = 0;
					for(int rangeIndex=0;rangeIndex<rangeTable.length;++rangeIndex)
					{
						int rangeStart=rangeTable[rangeIndex][0];
						int rangeLength=rangeTable[rangeIndex][1];
						if(rangeStart<0||rangeLength<=0)
						{
							rangeTable[rangeIndex][0]=historyEnd;
							rangeTable[rangeIndex][1]=1;
							break;
						}
						historyEnd+=rangeLength;
					}
					keyHistory[historyEnd]=slotValue;
				}
				for (int j = 0; j < rangeTable.length; ++j) {
					int rangeStart = rangeTable[j][0];
					int rangeLength = rangeTable[j][1];

					if (rangeStart < 0 || rangeLength <= 0) {
						break;
					}
				}

				continue;

			default:
				System.out.println("unrecognized FighterListener type "
						+ getItemType(entryId));
				throw new NullPointerException();
			}
		}

		// A slot that may enter state 6 (a move), whose key starts or continues a combo that
		// leaves a countdown, enters it. It returns true without running the key switch below.
		if (hasLink(slot, 6) && receiveAction(slot, 2, slotValue)
				&& hasCountdown(slot)) {
			setFighterState(slot, 6, -1);
			return true;
		}

		// Values 9, 10, 12, 14 and 16 reinitialize the slot into states 5, 3, 1, 2 and 4. Value 19
		// starts the slot's timer. Every one of these paths returns false.
		switch (slotValue)
		{
		case 9:
			reinitializeSlot(slot, 5, -1);
			break;
		case 10:
			reinitializeSlot(slot, 3, -1);
			break;
		case 12:
			reinitializeSlot(slot, 1, -1);
			break;
		case 14:
			reinitializeSlot(slot, 2, -1);
			break;
		case 16:
			reinitializeSlot(slot, 4, -1);
			break;
		case 19:
			startTimer(slot);
			break;
		default:
		}

		return false;
	}

	/**
	 * listenerCalled is never set, so every path returns false. Confirm and back actions therefore
	 * show up only as changes to shared state and screen history.
	 */
	public static boolean handleUiEvents(int fighterIndex, int key)
	{
		boolean listenerCalled = false;
		// The mask is read once, so the key remapping and both branches see the same value.
		int keyMask = inputMask;
		int keyCode = KeyEventQueue.toKeyCode(key);
		// keys 13 and 7 act as key 1 unless the mask enables them
			if (keyCode == 13 && (keyMask & 0x2000) == 0)
				keyCode = 1;
			if (keyCode == 7 && (keyMask & 0x4000) == 0)
				keyCode = 1;

		switch (keyCode)
		{
		// Confirm does nothing unless one of the bits in 0x99 is set. When one is, each entry is
		// handled according to its type.
		case 1:
			if((keyMask & 0x99) == 0)
			{
				break;
			}
		{
			Enumeration listeners = current.enumerate();
			while (listeners.hasMoreElements())
			{
				int entryId = ((Integer)listeners.nextElement()).intValue();
				
				switch (getItemType(entryId))
				{
				case 18:
					GameScreen.onConfirmKey(entryId);
					break;

				case 5:
				{
					dirtyFlag = false;
					// The menu entry is resolved through flag byte 5. Type 42 menus step menuIndex
					// forward and pop the history once the last entry is reached.
					int menuId = packPair(readByte(entryId, 5),
							entryId);

					int chosenItem = getEntryValue(menuId, getSelectedIndex(menuId));
					switch (getItemType(menuId))
					{
						case 42:
						{
							if (menuIndex < menuSize - 1)
							{
								selectItem(menuId, menuIndex + 1);
							}
							else
							{
								popHistoryState();
							}
							break;
						}
						case 31:
						{
							ItemMenu.updateItem(menuId, chosenItem);
							break;
						}
						case 26:
						{
							handleMenuSelection(menuId, chosenItem);
							break;
						}
						case 35:
						{
							RowMenu.updateRow(menuId, chosenItem);
							break;
						}
						case 19:
						{
	
							break;
						}
						default:
						{
							System.out.println("unrecognized Menu type " + getItemType(menuId));
							throw new NullPointerException();
						}
					}
					break;

				}
				case 17:
				{
					cancelled = false;
					// A stored target of 0 means no explicit screen, so the history is popped. Any
					// other value is passed to returnToPrevious.
					int targetScreen = readInt(entryId, 33);
					if (targetScreen == 0)
					{
						popHistoryState();
					}
					else
					{
						returnToPrevious(targetScreen);
					}
					break;
				}
				case 39:
				{
					returnToPrevious(GameConstants.MENU_STATE);
					break;
				}
				case 44:
				{
					paused = false;
					popHistoryState();
					break;
				}
				case 34:
				{
					applyPendingState(entryId);
					break;
				}
				case 32:
				{
					// Two-step selection that accepts only unlocked entries; a locked entry leaves
					// selectionMode unchanged. When singleCardMode or confirmPending is set, one pick
					// jumps straight to state 2. Reaching state 2 pops the history and starts the
					// challenge fight with the picks, the first on the player's side.
					switch (selectionMode)
					{
					default:
						break;
					case 0:
					{
	
						if (isFighterUnlocked(pickRandomEntry(selectionIndex)))
						{
	
							confirmedEntry = selectionIndex;
	
							if (singleCardMode || confirmPending)
							{
								selectionMode = 2;
								currentTime();
							}
							else
							{
						
								selectionMode = 1;
							}
							firstEntry = pickRandomEntry(selectionIndex);
	
							refreshCounters();
						}
						break;
					}
					case 1:
					{
						if (isFighterUnlocked(pickRandomEntry(selectionIndex)))
						{
							selectionMode = 2;
							secondEntry = pickRandomEntry(selectionIndex);
							refreshCounters();
							currentTime();
						}
						break;
					}
					}
	
					if (selectionMode == 2)
					{
						popHistoryState();
						challengeFighter = firstEntry;
						challengeOpponent = secondEntry;
						refreshLeft();
					}
					break;
				}
				case 27:
				case 28:
				{
					popHistoryState();
					break;
				}
				case 24:
				case 30:
					break;
				default:
				{
					System.out.println("unrecognized UIListener type " + getItemType(entryId));
					throw new NullPointerException();
				}
				}
			}
		}
			break;
		case 2:
		case 18:
				{
					int screen;
					// Back acts on the entries only when a bit in 0x46 is set. If none is and bit
					// 0x20 is set, the current screen decides the outcome instead.
					if ((keyMask & 0x46) != 0)
					{
						Enumeration listeners = current.enumerate();
						while (listeners.hasMoreElements())
						{
							int entryId = ((Integer)listeners.nextElement()).intValue();
							switch (getItemType(entryId))
							{

							case 18:
								GameScreen.onBackKey(entryId);
								break;
							case 5:
								dirtyFlag = true;
								// Flag bit 0x2 restarts the game: it empties the history, puts the
								// play and retry screens back on it and enters the retry screen. Otherwise bit 0x1
								// keeps the menu open, and without it the history is popped.
								if ((readSlot12Alt(entryId) & 0x2) != 0)
								{
									GameScreen.tryRestart();
									clearState();
									pushHistory(GameConstants.MENU_STATE);
									pushHistory(GameConstants.SCREEN_RETRY);
									showCurrentScreen(false);
									break;
								}
	
								if ((readSlot12Alt(entryId) & 0x1) == 0)
								{
									popHistoryState();
								}
								break;
							case 17:
							{
								// Back sets cancelled to true and confirm sets it to false, so the
								// flag records which key closed this item.
								cancelled = true;
								popHistoryState();
								break;
							}
							case 44: {
								paused = true;
								popHistoryState();
								break;
							}
							case 39:
							{
								GameMIDlet.getInstance().stopRunning();
								break;
							}
							case 32:
							{
	
								selectionCancelled = true;
								popHistoryState();
								break;
							}
							case 34: {
								selectedRow = 4;
								applyPendingState(entryId);
								break;
							}
							case 27:
							case 28:
							{
								popHistoryState();
								break;
							}
							case 30:
								break;
							case 24:
							{
	
								GameCanvasScreen.getInstance().session.stop();
								popHistoryState();
								break;
							}
							default:
							{
								System.out.println("unrecognized UIListener type " + getItemType(entryId));
								throw new NullPointerException();
							}
							}
						}
					} else if ((keyMask & 0x20) != 0)
					{
						// Any screen other than MENU_STATE stops the MIDlet right away.
						// MENU_STATE instead queues the menu screen.
						screen = currentScreen();
						if (screen != GameConstants.MENU_STATE)
						{
							GameMIDlet.getInstance().stopRunning();
							return false;
						}
						setPendingScreen(GameConstants.MENU_STATE);
					}
					break;
				}
				
				default:
					break;
		}
		return listenerCalled;
	}

	/**
	 * Sets an item up according to its type code. An unknown type throws NullPointerException,
	 * which the catch below does not handle, so it reaches the caller.
	 */
	public static void applyItemType(int eventId) {
		try {
			switch (getItemType(eventId)) {
			default:
				System.out.println("unrecognized Item type "
						+ getItemType(eventId));
				throw new NullPointerException();

			case 21:
				DialogPanel.resetDialog(eventId);
				break;

			case 0:
			case 4:
				clearChildren(eventId);
				break;

			case 6:
			case 2:
			case 3:
			case 22:
				beginUpdate(eventId);
				break;

			case 12:
				selectedOption = -1;
				beginUpdate(eventId);
				break;
			case 1:
				beginUpdate(eventId);
				break;
			case 13:
				setContentX(eventId, 0);
				setContentY(eventId, 0);
				clearChildren(eventId);
				break;
			case 41:
				DialogPanel.resetDialog(eventId);
				break;
			case 14:
			{
				KeyEventQueue.registerKeyHandler(eventId);

				sliderX = getPaddingXOf(eventId);
				sliderY = getOffsetXOf(eventId);
				sliderWidth = readShort(eventId, 5);
				sliderHeight = getItemHeight(eventId);
				listScrollOffset = 0;

				sliderContent = readInt(eventId, 9);
				barValue = getBoxHeight(sliderContent);
				barMax = maxWidthOf(sliderContent);

				sliderRatio = permilleOf(barValue, barMax);

				beginUpdate(eventId);
				break;
			}
			case 17:
			{
				addCurrentItem(eventId);

				// textId chooses the text to lay out and starts as the source string. The end,
				// select, summary and info cases build text in string slot 377 and switch textId to
				// it. Each replace call reads its first argument and writes into 377, so later
				// calls build on the earlier result.
				int textItem = readInt(eventId, 29);
				int sourceId = getSourceTextId(eventId);
				int screen = currentScreen();
				int textId;

				if (screen == GameConstants.SCREEN_END)
				{
					replaceSubstringWithString(sourceId, 377, 37, 0);
					replaceSubstringWithString(377, 377, 38, 1);
					textId = 377;
				}
				else
				{
					textId = sourceId;
				}

				if (screen == GameConstants.SCREEN_SELECT || screen == GameConstants.SCREEN_SELECT_ALT)
				{
					// With a negative runFighter, levelIndex stays -1, so the value inserted is 0.
					int fighter = runFighter;
					int levelIndex = -1;
					if (fighter >= 0)
					{
						levelIndex = levelOf(fighter);
					}
					replaceSubstringWithInt(sourceId, 377, 129, levelIndex + 1);
					
					replaceSubstringWithInt(377, 377, 130, multiplier);
					
					if (screen == GameConstants.SCREEN_SELECT_ALT) {
						replaceSubstringWithInt(377, 377, 132, bonusScore());
					} else {
						replaceSubstringWithString(377, 377, 131, bonusValue);
					}
					textId = 377;
				}

				if (screen == GameConstants.SCREEN_SUMMARY)
				{
					textId = 377;
					replaceSubstringWithInt(sourceId, 377, 137, 2);
				}

				if (infoIndex >= 0)
				{
					// The info case resets buffer 377 to the plain source string, which discards
					// the substitutions made above before the info entries are added.
					StringBuffer msgBuffer = builderAt(377);
					msgBuffer.delete(0, msgBuffer.length());
					msgBuffer.append(stringAt(sourceId));

					showEntryInfo(infoIndex, 0, 304, 305);
					showEntryInfo(infoIndex, 1, 306, 307);
					showEntryInfo(infoIndex, 2, 308, 309);
					showEntryInfo(infoIndex, 3, 310, 311);
					showEntryInfo(infoIndex, 4, 312, 313);
					showEntryInfo(infoIndex, 5, 314, 315);
					showEntryInfo(infoIndex, 6, 316, 317);
					showEntryInfo(infoIndex, 7, 318, 319);
					showEntryInfo(infoIndex, 9, 320, 321);
					showEntryInfo(infoIndex, 8, 324, 325);
					showEntryInfo(infoIndex, 10, 322, 323);

					textId = 377;
				}

				setText(textItem, textId);

				// The wrap width is the screen width minus the width of image 655365, minus 1, minus
				// textMargin.
				int maxWidth = getScreenWidth() - getImageWidth(655365) - 1;
				wrapText(textItem, maxWidth - textMargin);

				clearChildren(eventId);
				break;
			}
			case 18:
			{
				GameScreen.startGame(eventId);
				break;
			}
			case 27:
			{
				scrollToItem(eventId);
				break;
			}
			case 28:
			{
				scrollToItem(eventId);
				break;
			}
			case 30:
			{
				clearChildren(eventId);
				addCurrentItem(eventId);
				KeyEventQueue.registerKeyHandler(eventId);
				setTitleText(46);

				// The count starts at 3 and drops by one for each of entries 2, 3 and 4 that is
				// unlocked. Example: with 2 and 4 unlocked, the count is 1.
				int lockedEntries = 3;
				if (isFighterUnlocked(4))
				{
					lockedEntries--;
				}
				if (isFighterUnlocked(3))
				{
					lockedEntries--;
				}
				if (isFighterUnlocked(2))
				{
					lockedEntries--;
				}
				lockedCount = lockedEntries;
				break;
			}
			case 32:
			{
				// Resets the selection fields and leaves the result view, so the two-step confirm in
				// handleUiEvents starts again at state 0, with selectionIndex restored to the last
				// confirmed entry.
				selectionIndex = confirmedEntry;
				highlight = -1;
				mode = -1;
				firstSelection = -1;
				secondSelection = -1;

				selectionCancelled = false;
				showingResult = false;

				pendingChoice = -1;
				
				confirmPending = false;
				selectionMode = 0;

				beginUpdate(eventId);

				KeyEventQueue.registerKeyHandler(eventId);

				addCurrentItem(eventId);
				
				init(0, panelTop, getScreenWidth(), 53);
				refreshCounters();
				break;
			}
			case 33:
			{
				beginUpdate(eventId);

				addActiveItem(eventId);

				break;
			}
			case 34:
			{
				selectedRow = 0;
				statusReady = false;
				openSheet(selectedSlot);
				beginUpdate(eventId);

				KeyEventQueue.registerKeyHandler(eventId);

				addCurrentItem(eventId);
				updateStatusBit();
				break;
			}
			case 35:
			{
				RowMenu.commitRows(eventId);
				break;
			}
			case 36:
			{
				beginUpdate(eventId);

				addActiveItem(eventId);
				
				break;
			}
			case 37:
			{
				beginUpdate(eventId);

				addActiveItem(eventId);

				// This registration is the only way an item enters listenerList. Without it the
				// fighter listener loops never see the item.
				listenerList.addItem(new Integer(eventId));
				break;
			}
			case 38:
			{
				beginUpdate(eventId);

				break;
			}
			case 39:
			{
				// Clears the elapsed, tick and accumulated counters before the item starts its
				// timing.
				elapsedCount = 0;
				animStart = 0;

				tickCount = 0;
				accumulated = 0;
				anchor = 0;

				clearChildren(eventId);
				addCurrentItem(eventId);
				KeyEventQueue.registerKeyHandler(eventId);

				break;
			}
			case 42:
			{
				selectItem(eventId, 0);
				ItemMenu.finishItem(eventId);
				break;
			}
			case 43:
			{
				beginUpdate(eventId);

				addActiveItem(eventId);

				break;
			}
			case 26:
			{
				handleMenuAction(eventId);
				break;
			}
			case 29:
			{
				RecordListPainter.resetSlot(eventId);
				break;
			}
			case 19:
			{
				break;
			}
			case 24:
			{
				clearChildren(eventId);
				addCurrentItem(eventId);

				setTitleText(40);

				lastTick = currentTime();

				setText(statusLabel, 380);
				wrapText(statusLabel, statusWidth);

				break;
			}
			case 31:
			{
				ItemMenu.finishItem(eventId);

				break;
			}
			case 25:
			{
				KeyEventQueue.registerKeyHandler(eventId);

				baseX = getPaddingXOf(eventId);
				scrollTop = getOffsetXOf(eventId);
				getImageWidth(655365);
				gaugeWidth = readShort(eventId, 5);
				scrollOffset = 0;

				scrollbarContent = readInt(eventId, 7);
				gaugeValue = getBoxHeight(scrollbarContent);
				gaugeMax = maxWidthOf(scrollbarContent);
				        
				scrollbarPermille = permilleOf(gaugeValue, gaugeMax);

				beginUpdate(eventId);

				break;
			}
			case 44:
			{
				clearChildren(eventId);
				addCurrentItem(eventId);

				setTitleText(297);

				int secondTextId = 0;
				labelState = 0;
				int firstTextId = 0;

				// Variants 0 and 1 choose the two label strings. Any other value leaves both
				// labels set to 0.
				switch (promptVariant)
				{
				default:
					break;
				case 0:
					secondTextId = 299;
					firstTextId = 298;
					break;
				case 1:
					secondTextId = 301;
					firstTextId = 300;
					break;
				}

				setText(firstLabel, firstTextId);
				setText(secondLabel, secondTextId);

				wrapText(firstLabel, 107);
				wrapText(secondLabel, 107);

				labelDelay = 10;
				scrollbarPermille = 10;
				int firstWidth = getWrappedHeight(firstLabel);
				int secondWidth = getWrappedHeight(secondLabel);

				// center both labels side by side with a 15 pixel gap
				int width = firstWidth + secondWidth + 15;
				int baseX2 = getViewX();
				int width2 = getPanelWidth();

				// Example: label widths 40 and 30 give a total of 85. With base 0 and panel width
				// 175, xPos is 45 and endX is 45 + 15 + 40 = 100, which is where the second label
				// starts.
				xPos = baseX2 + (width2 - width) / 2;

				endX = xPos + 15 + getWrappedHeight(firstLabel);
				blinkInterval = 5000 / (getImageWidth(1638401) + 5);

				// startTime is taken last, so the blink timing is measured from the end of this
				// setup.
				startTime = currentTime();
				break;
			}
			}
		} catch (ArrayIndexOutOfBoundsException ex) {
			// Only out-of-range array accesses are caught and printed. In that case the setup
			// stops part-way, and any fields already assigned keep their new values.
			ex.printStackTrace();
		}
	}


    /*
     * Draws one UI item onto the shared canvas Graphics by switching on its numeric type. Each type is
     * either drawn inline or handed to a panel class such as ScrollPanel, GridPanel, TablePanel,
     * ChartPanel or DialogPanel. Container types call drawItem again for their children, so one call
     * draws a whole item tree. Many cases read static layout and animation state, such as slider and
     * scroll bounds, carousel selection and intro phase timers, that is set elsewhere before drawing.
     * Several animated cases also advance that state from currentTime() while they draw, so drawing is what
     * moves those animations forward. An unknown type prints a message and throws.
     */
    /**
     * Keeps all rendering and animation state in static fields, so every draw call and every caller
     * sees the same values; drawItem never works on an instance.
     */
   /**
    * Draws item with its top-left corner at (x, y). Most types add their own padding and offset
    * from getPaddingXOf and getOffsetXOf, while several ignore x and y and use fixed or static
    * positions. Nothing follows the switch, so a return inside a case ends the call the same way a
    * break does.
    */
   public static void drawItem(int item, int x, int y) {
      switch (getItemType(item)) {
         case 0:
            drawBasicItem(item, x, y);
            break;
         case 1:
            drawText(item, x, y);
            break;
         case 2: {
            // Types 2 and 3 draw a single image whose id is property 5, using the item's
            // transform; type 3 also crops it starting at the region given by getRegionX and
            // getRegionY.
            int drawX = x + getPaddingXOf(item);
            int drawY = y + getOffsetXOf(item);
            drawSprite(GameCanvasScreen.getInstance().getGraphics(), readInt(item, 5), readByte(item, 9), drawX, drawY, 0);
            break;
         }
         case 3: {
            int drawX = x + getPaddingXOf(item);
            int drawY = y + getOffsetXOf(item);
            drawTiled(GameCanvasScreen.getInstance().getGraphics(), readInt(item, 5), readByte(item, 9), drawX, drawY, getTiledWidth(item), getTiledHeight(item), 0, 0, -1, -1);
            break;
         }
         case 4:
            // A group gets neither x nor y, so it places itself.
            drawBasicItem(item, 0, 0);
            break;
         case 6:
            // Solid rectangle in the color held in property 9.
            GameCanvasScreen.getInstance().getGraphics().setColor(readInt(item, 9));
            GameCanvasScreen.getInstance().getGraphics().fillRect(x + getPaddingXOf(item), y + getOffsetXOf(item), getItemWidth(item), getItemHeight(item));
            break;
         case 12:
            wrapText(item, x, y);
            break;
         case 13: {
            // clipped container: draws its children shifted by the content offset
            Graphics graphics = GameCanvasScreen.getInstance().getGraphics();
            // The current clip is saved first and restored after the children, so children cannot
            // draw past the container and siblings get the parent's clip back.
            GameCanvasScreen.pushClip(graphics);
            int offsetX = getPaddingXOf(item);
            int offsetY = getOffsetXOf(item);
            GameCanvasScreen.setClip(graphics, x + offsetX, y + offsetY, getItemWidth(item), getItemHeight(item));
            int childCount = getEntryCount(item);
            for (int index = 0; index < childCount; index++) {
               // Every child is offset by the same scroll amounts (getContentOffsetX for x, short
               // property 29 for y), so changing those values scrolls all children at once.
               drawItem(getChild(item, index), x + offsetX + getContentX(item), y + offsetY + readShort(item, 29));
            }
            GameCanvasScreen.popClip(graphics);
            break;
         }
         case 14: {
            Graphics graphics = GameCanvasScreen.getInstance().getGraphics();
            // Slider: a black outline, a white inner area and then the thumb, all placed from the
            // static slider fields rather than from the item.
            graphics.setColor(0);
            graphics.drawRect(x + sliderX, y + sliderY, sliderWidth, sliderHeight);
            graphics.setColor(16777215);
            graphics.fillRect(x + sliderX + 1, y + sliderY + 1, sliderWidth - 1, sliderHeight - 1);
            graphics.setColor(7368816);
            // With sliderHeight 101 and sliderRatio 250, the thumb is 100 * 250 / 1000 = 25 pixels
            // and travel is 100 - 25 = 75.
            int thumbHeight = (sliderHeight - 1) * sliderRatio / 1000;
            int barX = x + sliderX + 1;
            int barY = y + sliderY;
            int travel = sliderHeight - 1 - thumbHeight;
            int range = barMax - barValue;
            // The offset maps to 0 to 1000: with content 400 longer than the view and offset
            // -100, position = -1000 * -100 / 400 = 250, so the thumb sits 75 * 250 / 1000 = 18
            // pixels down. Values past either end are clamped so the thumb stays in the track.
            int position = -1000 * listScrollOffset / range;
            if (position < 0) {
               position = 0;
            }
            if (position > 1000) {
               position = 1000;
            }
            // The +1 keeps the thumb below the outline's top edge.
            graphics.fillRect(barX, barY + travel * position / 1000 + 1, sliderWidth - 1, thumbHeight);
            break;
         }
         case 17:
            // Drawn as a basic item pinned to the origin, whatever x and y were passed.
            drawBasicItem(item, 0, 0);
            break;
         case 18:
            GameScreen.drawHeader(item, x, y);
            break;
         case 19:
         case 33:
         case 36:
         case 38:
         case 43:
            // These types draw nothing here.
            break;
         case 21:
            DialogPanel.drawDialog(item, x, y);
            break;
         case 22: {
            int offsetX = getPaddingXOf(item);
            int offsetY = getOffsetXOf(item);
            int state;
            // Field state: 0 when locked, 1 when unlocked, 2 when unlocked with the pending flag
            // set; it selects the frame colors below.
            if (isUnlocked(item)) {
               if (hasPendingFlag(item)) {
                  state = 2;
               } else {
                  state = 1;
               }
            } else {
               state = 0;
            }
            switch (getItemType(item)) {
               case 22: {
                  Graphics graphics = GameCanvasScreen.getInstance().getGraphics();
                  int boxY = y + offsetY;
                  // The starting colors are for the locked state; states 1 and 2 switch the outer
                  // frame to white and use their own fill colors.
                  int outerColor = 9079434;
                  int boxX = x + offsetX;
                  int innerColor = 4802889;
                  switch (state) {
                     case 1:
                        innerColor = 9079434;
                        outerColor = 16777215;
                        break;
                     case 2:
                        outerColor = 16777215;
                        innerColor = 14876672;
                        break;
                     default:
                        break;
                  }
                  graphics.setColor(outerColor);
                  // Unlocked fields get the full 87 by 22 backing as a border around the box,
                  // while locked ones get a smaller inset backing.
                  if (state != 0) {
                     graphics.fillRect(boxX, boxY, 85 + 2, 22);
                  } else {
                     graphics.fillRect(boxX + 1, boxY + 1, 85, 20);
                  }
                  graphics.setColor(0);
                  graphics.drawRect(boxX + 2, boxY + 2, 85 - 3, 17);
                  graphics.setColor(innerColor);
                  graphics.fillRect(boxX + 3, boxY + 3, 85 - 4, 16);
                  break;
               }
               default:
                  break;
            }
            switch (getItemType(item)) {
               case 22: {
                  String shownText = textOf(item);
                  int cursorPos = readLowBits(item);
                  int blinkStart = readInt(item, 26);
                  // When property 26 holds a start time, the cursor shows for 300 ms and hides for
                  // 300 ms in turn; -1 turns it off. For example, 450 ms after the start, 450 /
                  // 300 = 1 is odd, so the cursor is hidden.
                  int showCursor = (blinkStart != -1) && ((currentTime() - blinkStart) / 300 % 2 == 0) ? 1 : 0;
                  int textY = y + offsetY;
                  int font = fontIds[0];
                  int textX = x + offsetX;
                  int masked = readByte(item, 30) != 0 ? 1 : 0;
                  if (masked != 0) {
                     // password field: every character but the one just typed becomes '*'
                     StringBuffer maskedText = new StringBuffer(shownText);
                     int visibleIndex = -1;
                     // While editing with the cursor shown, the character just before the cursor
                     // stays readable: text "abc" with cursor 3 shows as "**c".
                     int showLast = (hasPendingFlag(item)) && (!isTimeExpired(item)) ? 1 : 0;
                     if (showLast != 0) {
                        visibleIndex = cursorPos - 1;
                     }
                     for (int charIndex = 0; charIndex < maskedText.length(); charIndex++) {
                        if (charIndex != visibleIndex) {
                           maskedText.setCharAt(charIndex, '*');
                        }
                     }
                     shownText = maskedText.toString();
                  }
                  // The cursor x is measured on the displayed, possibly masked, string, so it
                  // lines up with what is drawn.
                  int cursorX = stringWidth(font, shownText, 0, cursorPos);
                  // Centers the text in the inner width; for example, an inner width of 81 and a
                  // text width of 41 give an offset of 20.
                  int centerOffset = (getInnerWidth(item) - stringWidth(font, shownText)) / 2;
                  drawString(font, shownText, textX + centerOffset, textY + (getInnerHeight(item) - getHeight(font)) / 2 + 1);
                  if (showCursor != 0) {
                     GameCanvasScreen.getInstance().getGraphics().setColor(16777215);
                     GameCanvasScreen.getInstance().getGraphics().fillRect(textX + centerOffset + cursorX, textY + (getInnerHeight(item) - getHeight(font)) / 2, 1, getHeight(font));
                  }
                  break;
               }
               default:
                  break;
            }
            break;
         }
         case 24: {
            if (GameCanvasScreen.getInstance().session.showMultiplier) {
               // The header text is rebuilt on every draw: text 395, formatted with
               // multiplier * 10, when the multiplier setting is on, otherwise fixed text
               // 39.
               replaceSubstringWithInt(365, 395, 366, multiplier * 10);
               setText(headerItem, 395);
            } else {
               setText(headerItem, 39);
            }
            Graphics graphics = GameCanvasScreen.getInstance().getGraphics();
            int headerTop = getFlagState() + bottomY;
            int headerX = getScreenWidth() / 2 - getItemWidth(headerItem) / 2;
            int headerY = headerTop + getImageHeight(1638402) + lineGap;
            drawImage(graphics, 1638402, getScreenWidth() / 2 - getImageWidth(1638402) / 2, getFlagState() + bottomY, 0);
            // The spinner strip holds three equal frames side by side. Subtracting a sixth of its
            // width (half of one frame) centers it horizontally, and shifting it up by half the
            // height difference centers it on the image drawn above.
            int spinnerShift = (getImageHeight(1638403) - getImageHeight(1638402)) / 2;
            int spinnerWidth = getImageWidth(1638403) / 3;
            drawScaled(graphics, 1638403, 0, getScreenWidth() / 2 - getImageWidth(1638403) / 6, getFlagState() + bottomY - spinnerShift, spinnerFrame * spinnerWidth, 0, spinnerWidth, getImageHeight(1638403), 0);
            drawItem(headerItem, headerX, headerY);
            // Two tiled bars frame the footer text: the lower one sits footerMargin above the
            // panel's bottom, and the upper one sits two footer-font lines plus 2 pixels above it.
            int lowerBarY = getPanelWidth() - footerMargin - getImageHeight(1638400);
            int upperBarY = lowerBarY - 2 - getHeight(fontIds[0]) * 2 - getImageHeight(1638400);
            int centerX = getScreenWidth() / 2;
            // rowY vertically centers statusLabel's lines (wrapped by the apply) between the top of
            // the upper bar and the bottom of the lower bar.
            rowY = (lowerBarY + upperBarY + getImageHeight(1638400) - getItemHeight(statusLabel)) / 2;
            drawTiled(graphics, 1638400, 0, lowerBarY, getScreenWidth(), -1);
            drawTiled(graphics, 1638400, 0, upperBarY, getScreenWidth(), -1);
            wrapText(statusLabel, 0, rowY);
            // The spinner advances at most once per 300 ms and wraps after frame 2, so its speed
            // does not depend on the frame rate.
            if (currentTime() - lastSpinnerStep > 300) {
               lastSpinnerStep = currentTime();
               spinnerFrame++;
            }
            if (spinnerFrame > 2) {
               spinnerFrame = 0;
            }
            break;
         }
         case 25:
            // The scrollbar is drawn only while scrollbarPermille is below 1000, the visible share of
            // the content in thousandths.
            if (scrollbarPermille < 1000) {
               Graphics graphics = GameCanvasScreen.getInstance().getGraphics();
               // width is the track length here: width 120 and scrollbarPermille 250 give a 30 pixel
               // thumb and 90 pixels of free travel.
               int thumbLength = width * scrollbarPermille / 1000;
               int thumbWidth = getImageWidth(655366);
               int trackTop = y + scrollTop;
               int freeLength = width - thumbLength;
               int range = gaugeMax - gaugeValue;
               // Same offset-to-position mapping and clamping as the type 14 slider.
               int position = -1000 * scrollOffset / range;
               if (position < 0) {
                  position = 0;
               }
               if (position > 1000) {
                  position = 1000;
               }
               int thumbY = trackTop + freeLength * position / 1000 + 0;
               int capHeight = getImageHeight(655366);
               int trackCapHeight = getImageHeight(655363);
               // The thumb is built from a top cap, a bottom cap and a tiled middle; when it is no
               // longer than two caps the middle is skipped and the caps overlap.
               int middleLength = thumbLength - capHeight * 2;
               // The track's drawn length comes from short property 5 rather than width, and it is
               // built the same way from two caps and a tiled middle.
               short trackLength = readShort(item, 5);
               int trackHalf = getImageWidth(655362) / 2;
               int thumbHalf = thumbWidth / 2;
               int trackX = x + baseX;
               drawImage(graphics, 655363, trackX, y + scrollTop, 0);
               drawImage(graphics, 655361, trackX, y + scrollTop + trackLength - trackCapHeight, 0);
               drawTiled(graphics, 655362, trackX, y + scrollTop + trackCapHeight, -1, trackLength - trackCapHeight * 2);
               // Centers the thumb on the track by lining up their half widths.
               int thumbX = trackX + trackHalf - thumbHalf;
               drawImage(graphics, 655366, thumbX, thumbY, 0);
               drawImage(graphics, 655364, thumbX, thumbY + thumbLength - capHeight, 0);
               if (middleLength > 0) {
                  drawTiled(graphics, 655365, thumbX, thumbY + capHeight, -1, middleLength);
               }
            }
            break;
         case 26:
            ListPanel.paintRows(item, x, y);
            break;
         case 27:
            drawBasicItem(item, x, y);
            break;
         case 28:
            drawBasicItem(item, x, y);
            break;
         case 29:
            RecordListPainter.paintRecordList(item, x, y);
            break;
         case 30: {
            Graphics graphics = GameCanvasScreen.getInstance().getGraphics();
            // Shows the portrait with a frame when portrait exists, otherwise icon 7 in
            // its place.
            if (DisplayUtil.portrait != null) {
               Image portrait = DisplayUtil.portrait;
               int left = boxX;
               int top = boxY;
               graphics.drawImage(portrait, left, top, 0);
               drawFrame(graphics, portrait.getWidth(), 0, left, top);
            } else {
               drawFrameIcon(graphics, 7, 0, boxX, boxY);
            }
            int font = fontIds[0];
            graphics.setColor(9079434);
            // A 90 pixel separator line, with the title right-aligned to its end.
            graphics.drawLine(boxX + rowSize, boxY + rowSize / 2, boxX + rowSize + 90, boxY + rowSize / 2);
            drawString(font, SpritePool.playerName, boxX + 90 - stringWidth(font, SpritePool.playerName), boxY + 3);
            // five icons, each as: id, x, y, and two unused slots
            int[] layout = new int[25];
            layout[0] = 6;
            layout[1] = boxX;
            layout[2] = boxY + rowSize + 18;
            layout[3] = 0;
            layout[4] = 1;
            layout[5] = 2;
            layout[6] = boxX + 9 + rowSize;
            layout[7] = boxY + rowSize + 18;
            layout[8] = 0;
            layout[9] = 1;
            int index = 0;
            layout[10] = 3;
            layout[11] = boxX + (9 + rowSize) * 2;
            layout[12] = boxY + rowSize + 18;
            layout[13] = 0;
            layout[14] = 1;
            layout[15] = 4;
            layout[16] = boxX + 23;
            layout[17] = boxY + rowSize * 2 + 18 + 9;
            layout[18] = 0;
            layout[19] = 1;
            layout[20] = 5;
            layout[21] = boxX + 23 + rowSize + 9;
            layout[22] = boxY + rowSize * 2 + 18 + 9;
            layout[23] = 0;
            layout[24] = 1;
            for (; index < 5; index++) {
               int state = 0;
               // Icons at index 5 - lockedCount and above get bit 1; for example, lockedCount 2
               // marks indices 3 and 4.
               if (index >= 5 - lockedCount) {
                  state = 0 | 1;
               }
               if (menuCursor == index) {
                  // Linear search of the first five profileIconBanks entries for the selected icon's id; if none
                  // matches, activeIcon becomes null.
                  int iconId = layout[index * 5];
                  int slot = 0;
                  byte[] data;
                  while (true) {
                     if (slot == 5) {
                        data = null;
                        break;
                     }
                     if (profileIconBanks[slot] == iconId) {
                        data = resourceData[slot];
                        break;
                     }
                     slot++;
                  }
                  activeIcon = data;
                  state |= 2;
               }
               drawFrameIcon(graphics, layout[index * 5], state, layout[index * 5 + 1], layout[index * 5 + 2]);
            }
            break;
         }
         case 31:
            ItemMenu.drawMenu(item, x, y);
            break;
         case 32: {
            // Press feedback lasts 200 ms, after which pressTime returns to -1.
            if (pressTime >= 0 && currentTime() - pressTime >= 200) {
               pressTime = -1;
            }
            Graphics graphics = GameCanvasScreen.getInstance().getGraphics();
            drawBackground();
            if (!showingResult) {
               // card carousel, wrapping around the item list
               int startX = getScreenWidth() / 2 - 16;
               // startX is where the current card goes, and cards are laid out from enough earlier
               // slots, plus one, to reach past the left edge. On a 240 pixel screen startX = 104
               // and before = 2, so drawing starts 3 slots earlier at slotX = 104 - 126 = -22.
               int before = startX / 42;
               int index = selectionIndex - before - 1;
               int slotX = startX - (selectionIndex - index) * 42;
               // Wraps a negative start index around the list: selectionIndex 1 in a 10-item list
               // starts at -2, which becomes 8.
               for (; index < 0; index += entryOrder.length) {}
               // Cards are drawn 42 pixels apart, with the index wrapping by modulo, until the
               // next slot would start past the right edge; the do-while always draws at least one
               // card.
               do {
                  int state = 0;
                  // State bits: 1 unavailable, 2 current, 4 or 8 for the picked card depending on
                  // selectionMode, 0x10 or 0x20 for the target.
                  if (!isValidSlot(entryOrder[index])) {
                     state = 1;
                  }
                  if (index == selectionIndex) {
                     state |= 2;
                  }
                  if (firstSelection == index) {
                     if (selectionMode == 0) {
                        state |= 4;
                     } else {
                        state |= 8;
                     }
                  }
                  if (secondSelection == index) {
                     if (selectionMode != 1) {
                        if (!targetHidden) {
                           state |= 0x20;
                        }
                     } else {
                        state |= 0x10;
                     }
                  }
                  int image;
                  // A -1 slot is drawn as image -1 itself; any other slot is a card index mapped
                  // through cardImages.
                  if (entryOrder[index] != -1) {
                     int card = entryOrder[index];
                     image = cardImages[card];
                  } else {
                     image = entryOrder[index];
                  }
                  drawFrameIcon(graphics, image, state, slotX, carouselY);
                  slotX += 42;
                  index = (index + 1) % entryOrder.length;
               } while (slotX <= getScreenWidth());
            } else {
               int font = fontIds[0];
               // With resultValue -1, the dialog's roll and the matches for firstEntry make the tip.
               // The template is 198 for two matches, 199 for three, and 197 otherwise
               // (including 0 and 1), and one bonus line is appended per match, up to three.
               if (resultValue == -1) {
                  int roll = tipRoll;
                  int[] matches = new int[3];
                  int matchCount = fillSlotValues(firstEntry, roll, matches);
                  int templateId;
                  switch (matchCount) {
                     case 2:
                        templateId = 198;
                        break;
                     case 3:
                        templateId = 199;
                        break;
                     default:
                        templateId = 197;
                        break;
                  }
                  replaceSubstringWithString(templateId, 384, 214, getStatValue(firstEntry, roll));
                  if (matchCount > 0) {
                     replaceSubstringWithString(384, 384, 200, resolveTextId(mapId(matches[0])));
                  }
                  if (matchCount > 1) {
                     replaceSubstringWithString(384, 384, 201, resolveTextId(mapId(matches[1])));
                  }
                  if (matchCount > 2) {
                     replaceSubstringWithString(384, 384, 202, resolveTextId(mapId(matches[2])));
                  }
               } else {
                  replaceSubstringWithInt(resultTextId, 384, 134, resultValue);
               }
               int textY = resultTextY;
               int textX = screenWidth / 2 - stringWidth(font, stringAt(384)) / 2;
               drawString(font, stringAt(384), textX, textY);
            }
            int cardY = cardRowY + 26;
            int centerX = getScreenWidth() / 2;
            int picked = firstSelection;
            int pickedCard;
            if (picked >= 0) {
               pickedCard = entryOrder[picked];
            } else {
               pickedCard = -1;
            }
            int target = secondSelection;
            int targetCard;
            if (target >= 0) {
               targetCard = entryOrder[target];
            } else {
               targetCard = -1;
            }
            // In phase 2 the pair shown is firstEntry and secondEntry themselves, skipping the
            // carousel lookup, and both are treated as present.
            if (selectionMode == 2) {
               picked = firstEntry;
               pickedCard = picked;
               targetCard = secondEntry;
               target = targetCard;
            }
            if (!singleCardMode) {
               drawImage(graphics, 655369, centerX, cardY, 3);
               // The picked card is always drawn once selectionMode leaves 0; in phase 0 it shows only
               // while the blink is on.
               if (picked >= 0 && (selectionMode != 0 || isBlinkOn())) {
                  drawFighterCard(graphics, pickedCard, centerX - 25 - 22, cardY, true, 382, false);
               }
               if (target >= 0 && (selectionMode != 1 || isBlinkOn())) {
                  int targetX = centerX + 25 + 22;
                  boolean sameCard;
                  // sameCard tells drawCard that the target is the same card as the picked one.
                  if (targetCard == pickedCard) {
                     sameCard = true;
                  } else {
                     sameCard = false;
                  }
                  drawFighterCard(graphics, targetCard, targetX, cardY, false, 383, sameCard);
                  return;
               }
               break;
            }
            // Single-card mode shows only the picked card, centered and blinking.
            if (picked >= 0 && isBlinkOn()) {
               drawFighterCard(graphics, pickedCard, centerX, cardY, true, 382, false);
               return;
            }
            break;
         }
         case 34: {
            Graphics graphics = GameCanvasScreen.getInstance().getGraphics();
            drawTiled(graphics, 1638411, 8, 0, -1, 145);
            drawImage(graphics, 1638410, 9, 137, 0);
            drawImage(graphics, 1638412, 8, 23, 0);
            drawLayout(graphics, selectedSlot, true, 34, 143, false);
            int nameFont = fontIds[0];
            // The name and level lines are each centered on the width of the backing image that
            // starts at x 8.
            int nameWidth = stringWidth(nameFont, stringAt(nameTextIds[selectedSlot]));
            int nameX = 8 + getImageWidth(1638411) / 2 - nameWidth / 2;
            drawString(nameFont, stringAt(nameTextIds[selectedSlot]), nameX, 43);
            replaceSubstringWithInt(73, 385, 69, levelOf(selectedSlot) + 1);
            int levelFont = fontIds[0];
            int levelWidth = stringWidth(levelFont, stringAt(385));
            int levelX = 8 + getImageWidth(1638411) / 2 - levelWidth / 2;
            drawString(levelFont, stringAt(385), levelX, 43 + getHeight(nameFont));
            // computeLayout runs before the baseline, captionY, rowSpacing, barTopGap and buttonsY
            // values below are read.
            computeLayout();
            int statsFont = fontIds[3];
            graphics.setColor(9079434);
            graphics.fillRect(82, baseline + getHeight(statsFont) + 1, 94, 1);
            replaceSubstringWithInt(75, 387, 82, freePoints);
            drawString(statsFont, stringAt(387), 82, baseline);
            drawString(fontIds[0], stringAt(74), 82 + stringWidth(statsFont, stringAt(387)) + 10, captionY);
            // Bars are stacked rowSpacing + 11 apart, starting below the underline and barTopGap;
            // rowSpacing 4 puts them 15 pixels apart.
            int spacing = rowSpacing + 11;
            int barY = baseline + getHeight(fontIds[3]) + 1 + 1 + barTopGap;
            int value = adjustMin[0];
            int limit = adjust[0];
            drawStatBar(graphics, 82, barY, 76, 77, 83, 387, value, limit, selectedRow == 0);
            value = adjustMin[1];
            limit = adjust[1];
            int nextBarY = barY + spacing;
            drawStatBar(graphics, 82, nextBarY, 78, 79, 84, 388, value, limit, selectedRow == 1);
            value = adjustMin[2];
            limit = adjust[2];
            nextBarY += spacing;
            drawStatBar(graphics, 82, nextBarY, 80, 81, 85, 389, value, limit, selectedRow == 2);
            int buttonY = buttonsY;
            // Buttons are one button-font line plus buttonGap apart, and rows 3 and 4 of selectedRow
            // highlight them.
            int buttonStep = buttonGap + getHeight(fontIds[1]);
            drawCenteredTitle(graphics, buttonY, 86, selectedRow == 3);
            buttonY += buttonStep;
            drawCenteredTitle(graphics, buttonY, 87, selectedRow == 4);
            break;
         }
         case 35:
            RowMenu.drawRows(item, x, y);
            break;
         case 37:
            drawStatusBar(item, x, y);
            break;
         case 39: {
            // intro animation, one phase after another
            redrawAll = true;
            Graphics graphics = GameCanvasScreen.getInstance().getGraphics();
            switch (introPhase) {
               case 0: {
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, getScreenWidth(), getPanelWidth());
                  int logoHeight = getImageHeight(1966084);
                  int logoWidth = getImageWidth(1966084);
                  int logoX = getScreenWidth() / 2 - logoWidth / 2;
                  int logoY = getPanelWidth() / 2 - logoHeight / 2;
                  drawImage(graphics, 1966084, logoX, logoY, 0);
                  // Phase 0 reveal: the logo is split into three bands, and two black bars per
                  // band shrink by one pixel per frame, so the logo opens up as introFrame grows.
                  int band = logoHeight / 3;
                  for (int index = 0; index < 3; index++) {
                     graphics.setColor(0);
                     graphics.fillRect(logoX, logoY + band * index + introFrame, logoWidth, band / 2 - introFrame);
                     graphics.fillRect(logoX, logoY + band / 2 + band * index, logoWidth, band / 2 - introFrame);
                  }
                  break;
               }
               case 1: {
                  // Phase 1 narrows a colored column from both screen edges: inset grows linearly,
                  // so by the last frame the column is about 93 pixels wide.
                  int inset = (getScreenWidth() - 93) / 2 / frameCounts[introPhase] * introFrame;
                  int step = (16777215 - 16776960 + 147) / frameCounts[introPhase];
                  int color = step * introFrame <= 255 ? 16777215 - step * introFrame : 16776960 - (step * introFrame << 8);
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, getScreenWidth(), getPanelWidth());
                  graphics.setColor(color);
                  graphics.fillRect(inset, 0, getScreenWidth() - inset * 2, getPanelWidth());
                  break;
               }
               case 2: {
                  if (introFrame == 0) {
                     phaseStart = currentTime();
                  }
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, getScreenWidth(), getPanelWidth());
                  int tileHeight = getImageHeight(1966085);
                  int tileWidth = getImageWidth(1966085);
                  int tileX = getScreenWidth() / 2 - tileWidth / 2;
                  // Tiles the full height, with one extra row so the bottom edge is covered.
                  for (int tileRow = 0; tileRow <= getPanelWidth() / tileHeight; tileRow++) {
                     drawImage(graphics, 1966085, tileX, tileRow * tileHeight, 0);
                  }
                  int stripe = getImageHeight(1966088) * 2;
                  // The stripes scroll 345 pixels over the phase; stripeTop wraps modulo the
                  // stripe period so the copies keep covering the panel.
                  int scroll = 345 * introFrame / frameCounts[introPhase];
                  int stripeCount = getPanelWidth() / stripe + 2;
                  int stripeX = getScreenWidth() / 2 - getImageWidth(1966088) / 2;
                  for (int index = 0; index < stripeCount; index++) {
                     int stripeTop = -scroll;
                     if (-stripeTop > stripe) {
                        stripeTop %= stripe;
                     }
                     drawImage(graphics, 1966088, stripeX, stripeTop + stripe * index, 0);
                  }
                  int frameTime = delays[introPhase] / frameCounts[introPhase];
                  int travel = getPanelWidth() + getImageHeight(1966083);
                  // Rise timing comes from the phase's frame time so each rising sprite takes
                  // about 500 ms. For example, delays 3000 and frameCounts 30 give 100 ms frames,
                  // 5 rise frames, and a step of (panel height + sprite height) / 5 per frame,
                  // enough to leave the top.
                  int riseFrames = 500 / frameTime;
                  int risePerFrame = travel / riseFrames;
                  // The first sprite starts 750 ms into the phase and the second at 1500 ms; each
                  // records the introFrame it started at, so elapsed counts frames from its own
                  // start.
                  if (currentTime() - phaseStart > 750) {
                     if (firstRiseFrame == 0) {
                        firstRiseFrame = introFrame;
                     }
                     int elapsed = introFrame - firstRiseFrame;
                     if (elapsed < riseFrames) {
                        drawImage(graphics, 1966083, tileX + 20, getPanelWidth() - elapsed * risePerFrame, 0);
                     }
                  }
                  if (currentTime() - phaseStart > 1500) {
                     if (secondRiseFrame == 0) {
                        secondRiseFrame = introFrame;
                     }
                     int elapsed = introFrame - secondRiseFrame;
                     if (elapsed < riseFrames) {
                        drawImage(graphics, 1966083, tileX + 67, getPanelWidth() - elapsed * risePerFrame, 0);
                     }
                  }
                  // This image moves up from y 220 to y 60 over the phase.
                  drawImage(graphics, 1966081, tileX, 220 - 160 * introFrame / frameCounts[introPhase], 0);
                  for (int index = 0; index < stripeCount; index++) {
                     int stripeTop = stripe / 2 - scroll + 2;
                     if (-stripeTop > stripe) {
                        stripeTop %= stripe;
                     }
                     drawImage(graphics, 1966087, stripeX, stripeTop + stripe * index, 0);
                  }
                  break;
               }
               case 3:
                  graphics.setColor(16777215);
                  graphics.fillRect(0, 0, getScreenWidth(), getPanelWidth());
                  break;
               case 4: {
                  if (introFrame == 0) {
                     phaseStart = currentTime();
                  }
                  // Lift grows from 0 toward 94 pixels across the phase, and the final two frames
                  // pull it back by 1 and 2 pixels.
                  int lift = (100 - 9 + 3) * introFrame / frameCounts[introPhase];
                  if (introFrame == frameCounts[introPhase] - 2) {
                     lift--;
                  }
                  if (introFrame == frameCounts[introPhase] - 1) {
                     lift -= 2;
                  }
                  int halfWidth = getImageWidth(1900544);
                  int leftX = (getScreenWidth() - halfWidth * 2) / 2;
                  drawTiled(graphics, 1966086, 0, 0, getScreenWidth(), getPanelWidth());
                  int topY = 100 - lift;
                  int sparkHeight = getImageHeight(524288);
                  int frameTime = delays[introPhase] / frameCounts[introPhase];
                  int travel = getPanelWidth() + sparkHeight * 2;
                  int riseFrames = 500 / frameTime;
                  int risePerFrame = travel / riseFrames;
                  int sparkX = 0;
                  int elapsed = -1;
                  // After 600 ms a spark rises at leftX + 40, and after 1300 ms it is replaced by
                  // one at leftX + 170 counted from its own start frame. elapsed -1 means no spark
                  // yet, and each spark has a copy drawn with transform 2 just below it.
                  if (currentTime() - phaseStart > 600) {
                     if (firstRiseFrame == 0) {
                        firstRiseFrame = introFrame;
                     }
                     sparkX = leftX + 40;
                     elapsed = introFrame - firstRiseFrame;
                  }
                  if (currentTime() - phaseStart > 1300) {
                     if (secondRiseFrame == 0) {
                        secondRiseFrame = introFrame;
                     }
                     elapsed = introFrame - secondRiseFrame;
                     sparkX = leftX + 170;
                  }
                  if (elapsed != -1) {
                     int sparkY = getPanelWidth() - elapsed * risePerFrame;
                     if (elapsed < riseFrames) {
                        drawImage(graphics, 524288, sparkX, sparkY, 0);
                        drawSprite(graphics, 524288, 2, sparkX, sparkY + sparkHeight, 0);
                     }
                  }
                  drawImage(graphics, 1900544, leftX, topY, 0);
                  // The right half is the same image drawn with transform 1 next to the left half.
                  drawSprite(graphics, 1900544, 1, leftX + halfWidth, topY, 0);
                  // Once the current spark is past half its rise, anchor records that point and
                  // the eye strip moves one column every 3 frames, over its 5 columns, while blink is
                  // below 15.
                  if ((elapsed != -1) && (elapsed > riseFrames / 2)) {
                     if (anchor == 0) {
                        anchor = elapsed;
                     }
                     int blink = elapsed - anchor;
                     int eyeWidth = getImageWidth(1900546) / 5;
                     int eyeHeight = getImageHeight(1900546);
                     if (blink < 15) {
                        drawScaled(graphics, 1900546, 0, leftX + 58, topY + 20, blink / 3 * eyeWidth, 0, eyeWidth, eyeHeight, 0);
                        drawScaled(graphics, 1900546, 1, leftX + 125, topY + 20, blink / 3 * eyeWidth, 0, eyeWidth, eyeHeight, 0);
                     }
                  }
                  // Everything below the image is blacked out.
                  int floorY = topY + getImageHeight(1900544);
                  graphics.setColor(0);
                  graphics.fillRect(0, floorY, getScreenWidth(), getPanelWidth() - floorY);
                  break;
               }
               case 5: {
                  int halfWidth = getImageWidth(1900544);
                  int leftX = (getScreenWidth() - halfWidth * 2) / 2;
                  int rightX = halfWidth + leftX;
                  drawTiled(graphics, 1966086, 0, 0, getScreenWidth(), getPanelWidth());
                  drawImage(graphics, 1900544, leftX, 9, 0);
                  drawSprite(graphics, 1900544, 1, rightX, 9, 0);
                  int eyeWidth = getImageWidth(1900545) / 3;
                  int eyeHeight = getImageHeight(1900545);
                  // The eyes open over frames 0 to 2 and then stay on the last column.
                  int eyeFrame = introFrame > 2 ? 2 : introFrame;
                  drawScaled(graphics, 1900545, 0, leftX + 71, 9 + 22, eyeFrame * eyeWidth, 0, eyeWidth, eyeHeight, 0);
                  drawScaled(graphics, 1900545, 1, leftX + 114, 9 + 22, eyeFrame * eyeWidth, 0, eyeWidth, eyeHeight, 0);
                  int floorY = 9 + getImageHeight(1900544);
                  graphics.setColor(0);
                  graphics.fillRect(0, floorY, getScreenWidth(), getPanelWidth() - floorY);
                  // From frame 6 the logo is shown: frames 6 to 8 step through the three title
                  // rows while the band mask shrinks, and at frame 9 only the logo is drawn,
                  // unmasked.
                  if (introFrame >= 6) {
                     int titleWidth = getImageWidth(1966080);
                     int titleHeight = getImageHeight(1966080) / 3;
                     int logoHeight = getImageHeight(1966082);
                     int logoWidth = getImageWidth(1966082);
                     int logoX = getScreenWidth() / 2 - logoWidth / 2;
                     int logoY = getPanelWidth() - logoHeight - 4;
                     drawImage(graphics, 1966082, logoX, logoY, 0);
                     if (introFrame != 9) {
                        int titleX = getScreenWidth() / 2 - titleWidth / 2;
                        if (introFrame < 9) {
                           drawScaled(graphics, 1966080, 0, titleX, getPanelWidth() - titleHeight - 7, 0, (introFrame - 6) * titleHeight, titleWidth, titleHeight, 0);
                        }
                        int band = logoHeight / 4;
                        for (int index = 0; index < 4; index++) {
                           graphics.setColor(0);
                           graphics.fillRect(logoX, logoY + band * index + (introFrame - 6), logoWidth, band / 2 - (introFrame - 6));
                           graphics.fillRect(logoX, logoY + band / 2 + band * index, logoWidth, band / 2 - (introFrame - 6));
                        }
                     }
                  }
                  break;
               }
               default:
                  break;
            }
            // Frame timing: animStart 0 starts the phase clock now, and afterwards introFrame is
            // elapsed time divided by the per-frame delay. For example, delays 1000 and
            // frameCounts 10 give frame 3 at 350 ms.
            if (introPhase != -1) {
               if (animStart != 0L) {
                  if (animStart > 0L) {
                     introFrame = (int) ((currentTime() - animStart) / (delays[introPhase] / frameCounts[introPhase]));
                  }
               } else {
                  animStart = currentTime();
               }
            }
            // When frames run out, animStart -1 freezes introFrame and phaseStart marks the start
            // of the hold. After initialStates[introPhase] ms the next phase starts at frame 0
            // with all rise anchors cleared, except after phase 5, which asks for the next screen.
            if (introFrame >= frameCounts[introPhase]) {
               if (animStart != -1) {
                  animStart = -1;
                  phaseStart = currentTime();
               }
               if (currentTime() - phaseStart >= initialStates[introPhase]) {
                  if (introPhase >= 5) {
                     setPendingScreen(ScreenIds.afterIntro);
                  } else {
                     introPhase += 1;
                  }
                  introFrame = 0;
                  animStart = 0L;
                  secondRiseFrame = (firstRiseFrame = anchor = 0);
                  return;
               }
            }
            break;
         }
         case 41:
            DialogPanel.drawDialog(item, x, y);
            break;
         case 42:
            ItemMenu.drawMenu(item, x, y);
            break;
         case 44: {
            Graphics graphics = GameCanvasScreen.getInstance().getGraphics();
            getFlagState();
            int top = bottomY;
            // The panel is one image plus the same image drawn with transform 2 below it, so it is
            // twice the image height, right-aligned and vertically centered from getFlagState().
            int panelHeight = getImageHeight(1048576) * 2;
            int panelLeft = getScreenWidth() - getImageWidth(1048576);
            int panelTop = getFlagState() + (getPanelWidth() - panelHeight) / 2;
            drawImage(graphics, 1048576, panelLeft, panelTop, 0);
            drawSprite(graphics, 1048576, 2, panelLeft, panelTop + panelHeight / 2, 0);
            int arrowX = getScreenWidth() - getImageWidth(1638401);
            int arrowY = panelTop + panelHeight - getImageHeight(1638401);
            // The arrow sits at the panel's bottom-right and is shifted right by slideOffset.
            drawImage(graphics, 1638401, arrowX + slideOffset, arrowY, 0);
            wrapText(firstLabel, xPos, leftLabelY);
            wrapText(secondLabel, endX, rightLabelY);
            long time = currentTime();
            // For 5000 ms after slideStart in slideMode 1, slideOffset grows by one pixel per
            // slideSpeed ms; after that it keeps its last value.
            if (slideMode == 1 && time - slideStart < 5000) {
               slideOffset = (int) (time - slideStart) / slideSpeed;
            }
            redrawAll = true;
            return;
         }
         default:
            // An unknown type is reported on standard output, and the draw then ends with a
            // NullPointerException.
            System.out.println(new StringBuffer().append("unrecognized Item type ").append(getItemType(item)).toString());
            throw new NullPointerException();
      }
   }


   /**
    * Avatar of the signed-in player, drawn by type 30 with a frame; the online session sets it,
    * and while it is null icon 7 stands in for it.
    */
   public static Image portrait;
   /**
    * Width of the centred menu box that ItemMenu and RowMenu draw; initMenus sets it and the
    * margins below from the screen size.
    */
   public static int contentWidth;

   /**
    * Menu box metrics: like computeLayout, every value is a share of the screen, so the box keeps
    * its proportions on any device. Runs once from GameCanvasScreen.initialize.
    */
   public static void initMenus() {
      contentWidth = (80 * screenWidth) / 100;
      marginLeft = (4 * screenWidth) / 100;
      marginTop = (3 * screenHeight) / 100;
      marginBottom = (3 * screenHeight) / 100;
      gap = (3 * screenHeight) / 100;
      lineSpacing = (1 * screenHeight) / 100;
      // The wait screen's status lines run across the screen, between its full-width bars.
      statusWidth = screenWidth;
   }

   // Menus use the whole screen width, so nothing moves the left edge of the view from 0.
   public static int getViewX() {
      return viewLeft;
   }

   // A text field's inner box leaves 2 pixels of frame on every side, so 85 by 20 gives 81 by 16.
   public static int getInnerWidth(int field) {
      return getExtentWidth(field) - 4;
   }

   public static int getInnerHeight(int field) {
      return getTextFieldHeight(field) - 4;
   }

   // The carousel's picked cards blink with the same 300 ms phase as the text cursor.
   public static boolean isBlinkOn() {
      return currentTime() / 300 % 2 == 0;
   }

   public static int getSecondaryValue() {
      return secondaryValue;
   }


    /*
     * Renders and measures text with bitmap fonts kept in the static fonts array, and runs a two-sided
     * battle through static arrays indexed by side 0 or 1. Every text call takes an item id whose type
     * must be 8, and byte 0 of that item picks the font; any other type is printed and ends in a
     * NullPointerException. Player input enters receiveAction, which walks the actionStateTable row of the
     * player's current actionState and passes matches to applyAction, which always finishes in
     * releaseSlot. startBattle loads the tables and queues commands before play, then updateBattle
     * advances the phase each frame while changed is set, and drawStatusBar draws the menu row and a
     * history row that scrolls by itself.
     */
	/**
	 * Draws count characters of s from start, with y taken as the baseline, clipping each glyph
	 * from the font's page image to its own rectangle.
	 */
	public static void drawString(int itemId, String s, int start, int count, int x, int y) {
		switch (getItemType(itemId)) {
			case 8:
				byte fontIndex = readByte(itemId, 0);
				DisplayUtil font = fonts[fontIndex];
				byte column = readByte(itemId, 1);
				DisplayUtil columnPage = font.page;
				columnPage.setColumn(column);
				Graphics g = GameCanvasScreen.getInstance().getGraphics();
				int oldClipX = g.getClipX();
				int oldClipY = g.getClipY();
				int oldClipWidth = g.getClipWidth();
				int oldClipHeight = g.getClipHeight();
				// Moves y from the baseline to the top of the line, which is where the line-level
				// visibility test and glyphTops are measured from.
				y -= font.currentRow;
				// If text is visible...
				if ((y <= (oldClipY + oldClipHeight)) && (y + font.headerByte >= oldClipY)) {
					int index = start;
					// Stops as soon as the pen passes the right edge of the clip, so characters
					// past it are never read or drawn.
					while ((index < (start + count))
							&& (x <= (oldClipX + oldClipWidth))) {
						int charPos = index;
						index++;
						char ch = s.charAt(charPos);
						int glyph = font.glyphIndexOf(ch);
						int glyphY = y + font.glyphTops[glyph];
						int glyphWidth = font.advanceWidths[glyph];
						int glyphHeight = font.glyphHeights[glyph];
						// A glyph lying wholly left of the clip is skipped, but x still advances
						// past it below.
						if (!(x + glyphWidth <= oldClipX)) {
							// clip the glyph rectangle against the current clip
							int clipTop;
							if (oldClipY > glyphY) {
								clipTop = oldClipY;
							} else {
								clipTop = glyphY;
							}
							int clipHeight;
							if (oldClipY + oldClipHeight > glyphY + glyphHeight) {
								clipHeight = (glyphY + glyphHeight) - clipTop;
							} else {
								clipHeight = (oldClipY + oldClipHeight) - clipTop;
							}
							int clipLeft;
							if (oldClipX > x) {
								clipLeft = oldClipX;
							} else {
								clipLeft = x;
							}
							int clipWidth;
							if (oldClipX + oldClipWidth > x + glyphWidth) {
								clipWidth = (x + glyphWidth) - clipLeft;
							} else {
								clipWidth = (oldClipX + oldClipWidth) - clipLeft;
							}
							// The clip is narrowed to the glyph's own box, so only that glyph's
							// part of the shared page image shows.
							if ((clipHeight > 0) && (clipWidth > 0)) {
								GameCanvasScreen.setClip(g, clipLeft, clipTop, clipWidth, clipHeight);
								DisplayUtil glyphPage = font.page;
								// The whole page image is shifted so the glyph's source position
								// lands on the pen; for example, with glyphXOffsets 30 and x 10 the
								// image is drawn at -20, putting sheet column 30 at screen column
								// 10.
								int imageX = x
										- font.glyphXOffsets[glyph];
								int imageY = glyphY
										- font.glyphYOffsets[glyph];
								g.drawImage(glyphPage.currentImage, imageX, imageY, 0);
							}
						}
						x += font.advanceWidths[glyph] + font.currentColumn;
					}
					// Restores the caller's clip after all the per-glyph clips.
					GameCanvasScreen.setClip(g, oldClipX, oldClipY, oldClipWidth, oldClipHeight);
				}
				break;
			default:
				System.out.println("unrecognized Font type "
						+ getItemType(itemId));
				throw new NullPointerException();
		}
	}

	/**
	 * Returns how many characters from begin fit in width. The spacing after a character is added
	 * only once that character has fitted. For example, with widths 5, 5, 5, spacing 1 and width
	 * 11, the running total goes 5, 6, 11, 12 and then 17 breaks, so the result is 2.
	 */
	private static int charsFitting(String str, int itemId, int begin, int width) {
		switch (getItemType(itemId)) {
			case 8:
				// Counts the characters from begin that fit into width.
				int end = begin;
				int usedWidth = 0;
				byte fontIndex = readByte(itemId, 0);
				DisplayUtil font = fonts[fontIndex];
				int fontBaseline = font.fontBaseline;

				int length = str.length();

				while (!(end == length)) {
					char ch = str.charAt(end);
					usedWidth = usedWidth + font.charWidth(ch);
					if (usedWidth > width) {
						break;
					}
					usedWidth += font.currentColumn;
					end++;
				}
				return end - begin;
			default:
				System.out.println("unrecognized Font type "
						+ getItemType(itemId));
				throw new NullPointerException();
		}
	}

	/**
	 * Sums each character's width and spacing, walking backward from the last character, then
	 * removes one trailing spacing. For widths 4 and 6 with spacing 2 this gives 4+2+6+2-2 = 12. A
	 * count of 0 returns 0.
	 */
	public static int stringWidth(int itemId, String str, int offset, int count) {
		switch (getItemType(itemId)) {
			case 8:
				byte fontIndex = readByte(itemId, 0);

				DisplayUtil font = fonts[fontIndex];
				int fontBaseline = font.fontBaseline;
				int width = 0;
				for (int i = offset + count - 1; i >= offset; i--) {
					width += font.charWidth(str.charAt(i));
					width += font.currentColumn;
				}
				if (count > 0) { // no spacing after the last character
					width -= font.currentColumn;
				}
				return width;
			default:
				System.out.println("unrecognized Font type "
						+ getItemType(itemId));
				throw new NullPointerException();
		}
	}

	public static int getHeight(int itemId) {
		switch (getItemType(itemId)) {
			case 8:
				byte fontIndex = readByte(itemId, 0);
				// The font's full height (headerByte), the same value drawString uses to decide whether a
				// line is visible.
				return fonts[fontIndex].headerByte;
			default:
				System.out.println("unrecognized Font type "
						+ getItemType(itemId));
				throw new NullPointerException();
		}
	}

	/**
	 * Notify all fighter listeners about the current action
	 * @param side - side (0 or 1) whose action it is
	 * @param effectInitData - data passed to each listener
	 * @param effectInitDataLength - amount of entries to use
	 */
	public static void notifyFighters(int side, int[] effectInitData, int effectInitDataLength) {
		Enumeration fighters = listenerList.enumerate();
		while (fighters.hasMoreElements()) //for each fighter
		{
			// Each enumerated element is an Integer item id. Every listener must be of type 37,
			// and the first one that is not throws, leaving the later listeners unnotified.
			int listenerId = ((Integer) fighters.nextElement()).intValue();
			switch (getItemType(listenerId)) {
				case 37:
					insertRun(listenerId, side, effectInitData, effectInitDataLength);
					break;
				default:
					System.out
							.println("unrecognized FighterListener type "
									+ getItemType(listenerId));
					throw new NullPointerException();
			}
		}
	}

	/**
	 * Process an action
	 * @param side - index of the player
	 * @param actionId - id of the action
	 * @param fromKey - key or parameter of the action
	 * @return true if it was processed
	 */
	public static boolean receiveAction(int side, int actionId, int fromKey) {
		boolean processed = true;
		// Checks the row layout before any state changes; a row whose first value is not its own
		// index aborts the call.
		if (actionStateTable[actionState[side]][0] != actionState[side]) {
			throw new ArrayIndexOutOfBoundsException(
					"ActionStateProcessor.receive: wrong action table configuration; actionState = "
							+ actionState);
		}
		// actionId 4 skips the table completely and starts a combo from the player's palette row,
		// in the else branch.
		if (actionId != 4) {
			if (actionState[side] == 0) { // if initial state
				if (actionId == 2) {
					// In the initial state, actionId 2 goes to matchCombo, and the table is not
					// consulted.
					return matchCombo(side, fromKey);
				}
			}
			int[] currentActions = actionStateTable[actionState[side]];
			// entries of five values: actionKey, param, nextState, stateAction, value; -1 ends the list
			for (int currentAction = 2; currentActions[currentAction] != -1; currentAction += 5) {
				boolean matches = false;
				int actionKey = currentActions[currentAction + 0];
				int param = currentActions[currentAction + 1];
				int nextState = currentActions[currentAction + 2];
				int stateAction = currentActions[currentAction + 3];
				int value = currentActions[currentAction + 4];
				// Only keys 0 to 3 can match, so an entry with any other key never fires even when
				// it equals actionId.
				if (actionKey == actionId) {
					switch (actionKey) {
						// a zero param matches any key
						case 0:
						case 1:
						case 2:
						case 3:
							if (param != 0) {
								if (fromKey == param) {
									matches = true;
								}
							} else {
								matches = true;
							}
					}
				}
				// Every matching entry reaches applyAction, but applyAction acts only when
				// nextState is 0, and that same case ends the scan with true. Matches with any
				// other nextState leave the loop running.
				if (matches) {
					applyAction(side, actionId, fromKey, nextState,
							stateAction, value);

					if (nextState == 0) {
						return processed;
					}
				}
			}
			// Reached when no entry with nextState 0 matched.
			return false;
		} else {
			// Palette rows use 7 bytes per key, and step 0 sits at fromKey * 7, so fromKey 2 reads
			// index 14.
			byte firstMove = moveTables[fighterTypes[side]][fromKey
					* 7];

			if (isTitleSlot(side, firstMove)) {
				return false;
			} else {

				// Records the combo key and resets its step, so later stateAction 2 transitions
				// read steps 1, 2 and so on of this same row.
				lastIndex[side] = fromKey;
				comboSteps[side] = 0;
				releaseSlot(side,
						setTypeState(side,
								firstMove));

				return true;
			}
		}
	}

	/**
	 * Apply an action
	 * @param side - index of the player
	 * @param actionId - id of the action
	 * @param fromKey - key or parameter of the action
	 * @param nextState - the action is applied only when this is 0
	 * @param stateAction - kind of transition to perform
	 * @param targetState - state passed on when a transition happens
	 */
	public static void applyAction(int side, int actionId,
								   int fromKey, int nextState, int stateAction, int targetState) {
		// A nonzero nextState makes the whole call do nothing, including releaseSlot.
		if (nextState == 0) {
			boolean transition = false;
			// actionKind selects a 13-byte block within the player's moveData row.
			int kind = actionKind[side];
			switch (stateAction) {
				case 3:
				case 4:
					// When kind 9 cannot act, the switch ends with transition still false, so the
					// slot is released with state 7.
					if (actionKind[side] == 9 && !TurnState.canAct(side, fighterTypes[side])) {
						break;
					}
					if (stateAction == 4) {
						// StateAction 4 reruns as stateAction 2 with the same arguments; returning
						// here keeps releaseSlot from running a second time.
						applyAction(side, actionId, fromKey, nextState, 2, targetState);
						return;
					}
					// falls through
				case -1:
					transition = true;
					// Stateaction 3 falls through to here and counts as a transition; in action
					// state 3 the pending move is dispatched first.
					if (actionState[side] == 3) {
						setActionKind(side,
								pendingMoves[side]);
					}
					break;
				case 0: {
					// Bytes 8 and 9 of the kind's block, where -1 means none; kind 2 reads indexes
					// 34 and 35.
					byte firstMove = moveData[fighterTypes[side]][kind
					* 13 + 8];
					byte secondMove = moveData[fighterTypes[side]][kind
					* 13 + 9];
					// fromKey 13 picks the first move and 11 the second. The passed targetState is
					// kept unchanged for the release.
					if (fromKey == 13 && firstMove != -1) {
						transition = true;
						pendingMoves[side] = firstMove;
					}
					if (fromKey == 11 && secondMove != -1) {
						pendingMoves[side] = secondMove;
						transition = true;
					}
					if (transition) {
						// Only the first two actionParams values go to the listeners, with the key
						// stored in position 1.
						actionParams[side][1] = fromKey;
						notifyFighters(side,
								actionParams[side], 2);
					}
					break;
				}
				case 1: {
					// Keys 13, 11 and 9 map to bytes 10, 11 and 12 of the block, and the first
					// match wins. For example, fromKey 9 with kind 1 reads index 25.
					int[] codes = new int[3];
					codes[0] = 13;
					codes[1] = 11;
					codes[2] = 9;

					for (int i = 0; i < codes.length; i++) {
						byte move = moveData[fighterTypes[side]][kind
						* 13 + 10 + i];
						if (fromKey == codes[i] && move != -1
								&& isBelowLimit(side)) {
							chainLength[side]++;
							transition = true;
							targetState = setTypeState(
									side, move);
							break;
						}
					}
					break;
				}
				case 2:
					transition = true;
					// A transition is always reported here. With a live combo below the limit, the
					// step advances; for example, lastIndex 3 with step 2 reads index 23.
					if (lastIndex[side] != -1 && isBelowLimit(side)) {
						comboSteps[side]++;
						byte move = moveTables[fighterTypes[side]][lastIndex[side] * 7 + comboSteps[side]];
						if (move != -1) {
							chainLength[side]++;
							targetState = setTypeState(
									side, move);
							break;
						}
						// A -1 step ends the combo, but the passed targetState is still used
						// because transition stays true.
						lastIndex[side] = -1;
					}
					break;
				default:
					break;
			}
			if (!transition) {
				// State 7 is what the slot receives whenever no branch accepted the action.
				targetState = 7;
			}

			releaseSlot(side, targetState);
		}
	}

	public static void startBattle(int playerFighter, int opponentFighter, int fightScreen, boolean opponentAutoPlay) {
		try {
			// keeps the InterruptedException handler below reachable
			if (false) {
				throw (InterruptedException) null;
			}
			// Progress advances 2, 5, 10, 15 and then 100, and it reaches 100 only when every step
			// finishes without an exception. Slot 1 is set up before slot 0.
			resetBattle();
			startNewGame();
			GameCanvasScreen.getInstance().setProgressTarget(2);
			TrackRenderer.resetTrack();
			clearScreen();
			GameCanvasScreen.getInstance().setProgressTarget(5);
			int i = 0;
			initSlot(1, playerFighter, false);
			GameCanvasScreen.getInstance().setProgressTarget(10);
			initSlot(0, opponentFighter, opponentAutoPlay);
			GameCanvasScreen.getInstance().setProgressTarget(15);
			clearScreen();
			int moveCount = 0;
			// collect the distinct move ids of both players
			for (; i != 2; i++) {
				int pos = fighterTypes[i] * 26 + 1;
				int end = pos + 25;
				while (pos != end) {
					if (layoutRecords[pos] != -1) {
						int seen = 0;
						while (seen != moveCount) {
							if (uniqueMoves[seen] == layoutRecords[pos]) {
								break;
							}
							seen++;
						}
						if (seen == moveCount) {
							uniqueMoves[moveCount] = layoutRecords[pos];
							moveCount++;
						}
					}
					pos += 5;
				}
			}
			for (int moveIndex = 0; moveIndex != moveCount; moveIndex++) {
				int strengthCount = 0;
				int moveId = uniqueMoves[moveIndex];
				int sameTypeOffset;
				// When both sides share the same table, column offset 0 becomes 2 for any side
				// whose mirroredSides is false.
				if (fighterTypes[1] == fighterTypes[0]) {
					sameTypeOffset = 2;
				} else {
					sameTypeOffset = 0;
				}
				for (int side = 0; side != 2; side++) {
					int pos = fighterTypes[side] * 26 + 1;
					int end = pos + 25;
					while (pos != end) {
						if (layoutRecords[pos] != moveId) {
							pos += 5;
							continue;
						}
						int base = pos + 1;
						columnOffsets[0] = !mirroredSides[side] ? sameTypeOffset : 0;
						int flipped = mirroredSides[side] ? 1 : 0;

						for (int k = 0; k != columnOffsets.length; k++) {
							int entryPos = base + columnOffsets[k];
							byte entry = layoutRecords[entryPos];
							// A -1 column is packed as 0.
							if (entry == -1) {
								entry = 0;
							}
							int packed = unitSlotOf(flipped, entry);
							// Equal values in a row are collapsed, so attackStrength holds only
							// changes between consecutive packed values.
							if (k == 0
									|| attackStrength[strengthCount - 1] != packed) {
								attackStrength[strengthCount++] = packed;
							}
						}
						pos += 5;
					}
				}
				if (moveId == 19 && strengthCount == 1) {
					int extraIndex = strengthCount;
					int flip;
					if ((attackStrength[strengthCount - 1] & 3) == 0) {
						flip = 1;
					} else {
						flip = 0;
					}
					attackStrength[extraIndex] = unitSlotOf(flip, 0);
					strengthCount = extraIndex + 1;
				}
				// One command is queued for each distinct move id, carrying the first
				// strengthCount packed values; a bank an earlier fight left is read again, as
				// loadBanks keeps a present bank with only the variants that fight drew.
				instances[moveId] = null;
				insertRun(moveId, attackStrength, strengthCount);
				if (1 == 0) {
					break;
				}
			}

			clearScreen();
			// These state commands are queued before TurnState.reset and before loadQueued(20)
			// processes the queue.
			pushStateCommand(18, 0);
			pushStateCommand(17, 0);
			pushStateCommand(14, 0);
			pushStateCommand(1, 1);
			// Bank 0 is read again too, with the two colour sets this fight's arena draws it in
			// (TurnState.reset queues them; an earlier fight's bank holds another arena's).
			instances[0] = null;
			TurnState.reset();
			loadBanks(20);
			clearScreen();
			GameCanvasScreen.getInstance().setNextScreen(
					fightScreen);
			GameCanvasScreen.getInstance().setProgressTarget(100);
		} catch (InterruptedException ie) {
			// On interruption the battle data is cleared and next screen -2 is selected in place
			// of fightScreen.
			GameCanvasScreen.getInstance().clearFlags();
			resetBattle();
			clearBuffers();
			GameCanvasScreen.getInstance().setNextScreen(-2);
		} catch (Exception thr) {
			// Any other exception is only printed, so progress never reaches 100 and no next
			// screen is set.
			thr.printStackTrace();
		} catch (OutOfMemoryError e) {
			// loading is abandoned
		}
	}

	/**
	 * Each call also advances the scroll from the time elapsed since the previous call, so it has
	 * to run every frame for the motion to stay smooth.
	 */
	public static void drawStatusBar(int item, int x, int y) {
		Graphics g = GameCanvasScreen.getInstance().getGraphics();
		// Draws the header string 398 at y 36 and the menu items below it, each centered in a cell
		// of item 917504. A 40-pixel cell with 20-pixel text puts the text 10 pixels in from the
		// cell edge.
		if (lessonKeyCount > 0) {
			int menuFont = fontIds[0];
			int itemIndex = 0;
			drawString(menuFont, stringAt(398), 4, 36);
			int rowY = 36 + (getHeight(menuFont) + 1);
			int slotWidth = getImageWidth(917504);
			int slotX = 4;
			int slotHeight = getImageHeight(917504);
			int menuTextHeight = getHeight(menuFont);
			while (itemIndex < lessonKeyCount) {
				drawImage(g, 917504, slotX, rowY, 0);
				int textWidth = stringWidth(menuFont,
						stringAt(lessonKeys[itemIndex]));
				drawString(menuFont, stringAt(lessonKeys[itemIndex]), slotX
						+ slotWidth / 2 - textWidth / 2, rowY
						+ slotHeight / 2 - menuTextHeight / 2);
				slotX += slotWidth + missionTable[lessonIndex][bottomRow][3];
				itemIndex++;
			}
		}
		int now = currentTime();
		int delta = now - lastFrameTime;
		lastFrameTime = now;
		// Integer division truncates toward zero; for example, 50 ms at speed -30 gives -1500 /
		// 1000 = -1.
		int step = delta * scrollSpeed / 1000;
		// A slow speed over a short frame would truncate to 0 and stall the scroll, so it is
		// forced to one pixel; 20 ms at -30 gives 0, which becomes -1.
		if (scrollSpeed != 0 && step == 0 && delta != 0) {
			step = -1;
		}
		historyScrollX += step;
		if (historyScrollX < 0) {
			historyScrollX = 0;
		}
		int startX = 4 + historyScrollX;
		int historyFont = fontIds[0];
		int cellWidth = getImageWidth(917504);
		int cellHeight = getImageHeight(917504);
		int historyTextHeight = getHeight(historyFont);
		int range = 0;
		int cellY = screenHeight - 4 - cellHeight;
		int endX = startX;
		// measure the keyHistory row first to limit the scroll offset
		while (range < rangeTable.length) {
			int first = rangeTable[range][0];
			int length = rangeTable[range][1];
			if (first < 0 || length <= 0) {
				break;
			}
			for (int entry = first; entry < first + length;
					entry++) {
				stringWidth(historyFont,
						stringAt(resolveTextId(mapId(keyHistory[entry]))));
				endX += cellWidth;
			}
			range++;
			endX += 7;
		}
		// Pulls the offset back so the measured row ends at scrollLimit.
		if (endX > scrollLimit) {
			historyScrollX -= endX - scrollLimit;
		}
		int drawX = 4 + historyScrollX;
		int drawRange = 0;
		// Draws with the same geometry as the measuring pass, but from the corrected offset.
		while (drawRange < rangeTable.length) {
			int first = rangeTable[drawRange][0];
			int length = rangeTable[drawRange][1];
			if (first >= 0 && length > 0) {
				for (int entry = first; entry < first + length;
						entry++) {
					int textId = resolveTextId(mapId(keyHistory[entry]));
					int textWidth = stringWidth(historyFont,
							stringAt(textId));
					drawImage(g, 917504, drawX, cellY, 0);
					drawString(historyFont,
							stringAt(textId), drawX + cellWidth / 2
									- textWidth / 2, cellY + cellHeight
									/ 2 - historyTextHeight / 2);
					drawX += cellWidth;
				}
				drawRange++;
				drawX += 7;
				continue;
			}
			break;
		}
		int backSpeed = 0;
		int forwardSpeed = 0;
		// Both speeds are zero or negative and grow with their overshoot, and the more negative
		// one wins. For example, startX 14 gives -20 and an overrun of 6 gives -12, so the speed
		// becomes -20.
		int maxX = 6 * cellWidth + 42 + 4;
		if (drawX > maxX) {
			forwardSpeed = (maxX - drawX) * 2;
		}
		if (startX > 4) {
			backSpeed = (4 - startX) * 2;
		}
		if (forwardSpeed < backSpeed) {
			scrollSpeed = forwardSpeed;
		} else {
			scrollSpeed = backSpeed;
		}
	}

	/**
	 * Fixed item lists exist for some values of lessonRow in lessons 0 and 1; every other case takes its
	 * count from fillSlotValues, using the stat index in missionTable entry 4.
	 */
	private static void loadMenuItems(int lessonRow) {
		lessonKeyCount = 0;
		switch (lessonIndex) {
			case 0:
				switch (lessonRow) {
					case 0:
						lessonKeys[0] = 14;
						lessonKeys[1] = 12;
						lessonKeyCount = 2;
						break;
					case 1:
						lessonKeys[0] = 10;
						lessonKeys[1] = 16;
						lessonKeyCount = 2;
						break;
					case 2:
						lessonKeys[0] = 9;
						lessonKeyCount = 1;
						break;
					case 7:
						lessonKeys[0] = 19;
						lessonKeys[1] = 13;
						lessonKeyCount = 2;
				}
				break;
			case 1:
				switch (lessonRow) {
					case 6:
						lessonKeys[0] = 13;
						lessonKeys[1] = 11;
						lessonKeyCount = 2;
						break;
					case 7:
						lessonKeys[0] = 11;
						lessonKeys[1] = 13;
						lessonKeyCount = 2;
				}
		}
		int statIndex = 0;
		if (lessonKeyCount <= 0) {
			statIndex = missionTable[lessonIndex][bottomRow][4];
			lessonKeyCount = fillSlotValues(selectedSlot, statIndex,
					lessonKeys);
		}
		// Uses string id 398, the header that drawStatusBar draws. The stat index stays 0 whenever
		// a fixed list was used.
		replaceSubstringWithString(
				missionTable[lessonIndex][bottomRow][2], 398, 214,
				getStatValue(selectedSlot, statIndex));
		for (int item = 0; item < lessonKeyCount; item++) {
			// Converts the ids in place, so lessonKeys ends up holding the text ids that
			// drawStatusBar passes to getString.
			lessonKeys[item] = resolveTextId(mapId(lessonKeys[item]));
		}
	}

	public static void updateMatch() {
		// Nothing advances while changed is false; it is cleared when a match result is set.
		if (changed) {
			// The animating flag makes the win count of roundWinner rise only once per stay in
			// phase 1.
			if (!(phase != 1 || animating)) {
				roundsWon[roundWinner]++;
				animating = true;
			}
			if (phase == 3) {
				animating = false;
				// A side needs more than half of totalRounds, so with 3 rounds it needs 2. With a
				// winner set, resultCode becomes -2 and updating stops; otherwise the method
				// returns here on every frame.
				if (roundsWon[roundWinner] > totalRounds / 2) {
					if (currentScreen() != GameConstants.TRAINING_FIGHT) {
						resultCode = -2;
						changed = false;
						return;
					}
					return;
				}

				round++;
				// After nextRound, the switch below runs on the new phase in the same frame.
				nextRound();
			}

			switch (phase) {
				case 0:
					int elapsed = currentTime() - introStart;
					switch (introStep) {
						case 0:
							// Grows by 80 per millisecond until 184320, which takes 2304 ms. Until
							// then the method returns early, so fighters and TurnState are not
							// updated during the slide.
							slideOffset = elapsed * 80;
							if (slideOffset >= 184320) {
								introStep = 1;
								introStart = currentTime();
								resetFighter(1);
							} else {
								return;
							}
							break;
						case 1:
							// Waits one second after slot 1 is reset before resetting slot 0.
							if (elapsed > 1000) {
								introStep = 2;
								introStart = currentTime();
								resetFighter(0);
							}
							break;
						case 2:
							if (fighterState[0] == 0) {
								introStep = 3;
							}
							break;
						default:
							break;
					}
					break;
				case 1:
					if (isSpecialType(1) && isSpecialType(0)) {
						// The two-second wait starts the first time both sides are of the special
						// type, and finishRound resets it to -1.
						if (waitStart == -1) {
							waitStart = currentTime();
						}
						if (currentTime() - waitStart > 2000) {
							ensureMenuOpen();
						}
					}
					break;
				case 2:
					phaseElapsed = currentTime() - phaseBaseTime;
					boolean timedOut;
					// the phase times out after 60 seconds
					if (currentScreen() != GameConstants.UNTIMED_FIGHT) {
						// The 60-second limit does not apply when currentScreen reports
						// UNTIMED_FIGHT.
						if (phaseElapsed >= 60000) {
							timedOut = true;
						} else {
							timedOut = false;
						}
					} else {
						timedOut = false;
					}

					// The round ends when either base time is zero or the limit has passed, and
					// the elapsed time is capped at the limit.
					if (currentVitality[0] == 0 || currentVitality[1] == 0 || timedOut) {
						phaseElapsed = Math.min(phaseElapsed, 60000);
						// Compares elapsed-to-base ratios by cross-multiplying, and ties go to
						// side 0. With bases 100 and 200 and elapsed times 50 and 120, 200*50 =
						// 10000 <= 100*120 = 12000, so the side is 0.
						roundWinner = currentVitality[1] * getTrackLength(0) <= currentVitality[0] * getTrackLength(1) ? 0 : 1;
						endRound(1, roundWinner, timedOut);
						endRound(0, roundWinner, timedOut);
						waitStart = -1;
						phase = 1;
					}
					break;
				case 3:
					// Phase 3 skips the shared per-frame updates below.
					return;
				default:
					break;
			}
			// Runs for phases 0, 1 and 2, except while the intro slide is still moving.
			resetPhase();
			updateFighter(1);
			updateFighter(0);
			TurnState.update();
		}
	}


    /*
     * Two-sided game state kept in static arrays indexed by unit (0 or 1), plus loaders that fill
     * lookup tables from numbered record streams and a loader for 375-line text pages. endRound scores
     * a finished round. drawUnitLayer draws one of four layers for a unit, including a fading trail of
     * afterimages. matchCombo follows partial input sequences against the loaded combo rows. The
     * instance methods edit one image byte buffer in place: they flip its rows or columns or swap its
     * palette colors, then rewrite the Adler-32 and CRC values that follow. The loaders write into
     * static arrays that must already exist, except for the arrays they allocate themselves.
     */
    /**
     * Static fields carry per-unit state and shared tables; each instance describes one image buffer
     * and the palette sets used to recolor it.
     */
    /**
     * Ends the round for one unit; reaching the scoring block needs a call with unit 1, so totals
     * are updated at most once per pair of calls.
     */
    public static void endRound(int unit, int winner, boolean skipPending) {
        // Outcome codes: 19 when the unit is the winner, 3 with a pending state of 11 for a loser,
        // and 1 for a loser when skipPending is set.
        stateCodes[unit] = 11;
        if (unit != winner) {
            if (!skipPending) {
                outcomeCodes[unit] = 3;
                pendingStates[unit] = 11;
            } else {
                outcomeCodes[unit] = 1;
            }
        } else {
            outcomeCodes[unit] = 19;
        }
        finishedFlags[unit] = true;
        targetIndexes[unit] = -1;
        stepCounters[unit] = 0;
        // Scoring runs only for unit 1; roundScore is cleared first, so outside a ladder fight it
        // adds 0 to totalScore.
        if (unit != 0) {
            roundScore = 0;
            if (gameMode == GameConstants.LADDER_FIGHT) {
                // The time bonus is whole seconds left of a 60 s limit times 7, plus 3 per bonus;
                // for example, 45000 ms elapsed and 4 bonuses give 15 * 7 + 12 = 117. Past 60 s
                // this term turns negative.
                roundScore += (60000 - (currentTime() - phaseBaseTime)) / 1000 * 7 + bonusCounts[1] * 3;
                int lifeLead = currentVitality[1] - currentVitality[0];
                if (lifeLead > 0) {
                    roundScore += lifeLead * speedOf(0);
                }
            }
            totalScore += roundScore;
            totalBonus += roundBonus;
            // Both sides save their remaining time before resetTimer runs, so each saved value
            // reflects the state before the reset.
            for (int side = 0; side < 2; side++) {
                savedValues[side] = remainingTime(side);
                resetTimer(side);
            }
        }
        markDirtyAt(unit);
        // Units in mode 7 keep their slot; all others are reinitialized with state 11 and the
        // outcome chosen above.
        if (unitModes[unit] != 7) {
            reinitializeSlot(unit, 11, outcomeCodes[unit]);
        }
    }

    /**
     * Works in two passes over ten streams named "/0" to "/9". The first pass reads each count and
     * sums the sizes, so one array can be allocated. The second pass reads the entries from the
     * same still-open streams, continuing after the count.
     */
    public static boolean openResources() {
        int total = 0;
        try {
            tableStarts[0] = 0;
            for (int file = 0; file != 10; file++) {
                resourcePaths[file] = new StringBuffer().append("/").append(file).toString();
                openStream(file);
                // The extra 1 reserves the leading zero slot each block gets in recordOffsets.
                int count = streams[file].readInt() + 1;
                total += count;
                tableStarts[file + 1] = count;
            }
            int pos = 0;
            int file = 0;
            recordOffsets = new int[total];
            // tableStarts[file + 1] still holds the count plus one when it is read here; it is
            // overwritten only after the block is copied. For example, counts 2 and 3 fill
            // positions 0..2 and 3..6, giving tableStarts 0, 3, 7.
            for (; file != 10; file++) {
                int next = pos + 1;
                int read = 0;
                int count = tableStarts[file + 1] - 1;
                recordOffsets[pos] = 0;
                while (true) {
                    pos = next;
                    if (read == count) {
                        break;
                    }
                    read++;
                    recordOffsets[pos] = streams[file].readInt();
                    next = pos + 1;
                }
                // pos now sits just past the block, so the count is replaced by a cumulative end
                // offset.
                tableStarts[file + 1] = pos;
                streams[file].close();
                streams[file] = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        System.gc();
        return true;
    }

    /**
     * Record 4 holds a signed byte count, then for each entry a short, an int and a UTF path.
     * After these come a short byte length and the shared shorts.
     */
    public static boolean loadEntryTable() {
        DataInputStream stream = openRecordStream(4);
        try {
            int entry = 0;
            // The count is a signed byte, so at most 127 entries can be described.
            byte count = stream.readByte();
            entryPaths = new String[count];
            blobIds = new int[count];
            instances = new DisplayUtil[count];
            // Queued load commands go after the index table that loadBanks keeps at the front.
            queueEnd = count;
            entrySizes = new short[count];
            for (; entry < entrySizes.length; entry++) {
                // The stored value is halved, so 40 becomes 20; an odd value rounds toward zero.
                entrySizes[entry] = (short) (stream.readShort() / 2);
                blobIds[entry] = stream.readInt();
                entryPaths[entry] = new StringBuffer().append("/").append(stream.readUTF()).toString();
            }
            int index = 0;
            // The length field is halved in the same way, and then that many shorts follow.
            frameRects = new short[stream.readShort() / 2];
            for (; index < frameRects.length; index++) {
                frameRects[index] = stream.readShort();
            }
            initFrameStarts();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads five move tables from record 14, then five combo tables from record 15. A failure in
     * the first stream is printed, and the combo tables are still loaded.
     */
    public static void loadMoveTables() {
        DataInputStream stream = openRecordStream(14);
        try {
            // Each move set takes seven bytes per counted item; for example, a count of 12 gives
            // 84 bytes.
            int length = stream.readUnsignedByte() * 7;
            for (int set = 0; set != 5; set++) {
                moveTables[set] = new byte[length];
                stream.readFully(moveTables[set]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        DataInputStream comboStream = openRecordStream(15);
        // Remap table indexed by stored value plus one: stored -1 stays -1, which matchCombo reads
        // as the end of a combo, and stored 2 becomes inputCodes[3] = 10.
        byte[] inputCodes = new byte[8];
        inputCodes[0] = -1;
        inputCodes[1] = 14;
        inputCodes[2] = 12;
        inputCodes[3] = 10;
        inputCodes[4] = 16;
        inputCodes[5] = 13;
        inputCodes[6] = 11;
        inputCodes[7] = 9;
        try {
            for (int set = 0; set != 5; set++) {
                moveData[set] = new byte[130];
                comboStream.readFully(moveData[set]);
                // each of the 10 rows is 13 bytes; bytes 5..7 hold the steps, stored as -1..6
                for (int row = 0; row != 10; row++) {
                    for (int step = 0; step != 3; step++) {
                        byte[] table = moveData[set];
                        int index = row * 13 + 5 + step;
                        table[index] = inputCodes[moveData[set][index] + 1];
                    }
                }
            }
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Record 13 holds a 115-byte block: 25 stat bytes, five for each of the five arrays in turn,
     * then 15 six-byte records.
     */
    public static void loadStatTables() {
        DataInputStream stream = openRecordStream(13);
        int[][] columns = new int[5][];
        columns[0] = firstStats;
        columns[1] = secondStats;
        columns[2] = thirdStats;
        columns[3] = fourthStats;
        columns[4] = rateStats;
        try {
            int pos = 0;
            // 5 * 5 + 90 = 115 bytes; the 90 covers 15 records of 6 bytes.
            byte[] buffer = new byte[5 * columns.length + 90];
            stream.readFully(buffer);
            for (int column = 0; column != columns.length; column++) {
                int index = 0;
                while (index != 5) {
                    columns[column][index] = buffer[pos];
                    index++;
                    pos++;
                }
            }
            // percent to 1/32 fixed point
            for (int index = 0; index != 5; index++) {
                // For example, 50 percent becomes (50 << 5) / 100 = 16, that is 16/32.
                rateStats[index] = (rateStats[index] << 5) / 100;
            }
            // Each record is a 4-byte big-endian value built from unsigned bytes, followed by two
            // bytes kept signed.
            for (int entry = 0; entry != 15; entry++) {
                int read = 0;
                frameTimings[entry] = new int[3];
                int value = 0;
                for (; read != 4; read++) {
                    int unsigned = buffer[pos];
                    pos++;
                    if (unsigned < 0) {
                        unsigned += 256;
                    }
                    value = value << 8 | unsigned;
                }
                frameTimings[entry][0] = value;
                frameTimings[entry][1] = buffer[pos];
                int[] triple = frameTimings[entry];
                int next = pos + 1;
                pos = next + 1;
                triple[2] = buffer[next];
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.gc();
    }

    // Each page: 375 little-endian line end offsets, then the characters as big-endian 16-bit values.
    public static void loadTexts(int page) {
        // Pages are read in order from the start of record 12, skipping the characters of earlier
        // pages. remaining tracks the bytes left after the chosen page so the stream can be
        // skipped to its end.
        int remaining = fileLengthOf(12);
        try {
            DataInputStream stream = openRecordStream(12);
            byte[] header = new byte[750];
            // starts[0] stays 0 across pages, so each page's line offsets count characters from
            // the start of that page.
            int[] starts = new int[376];
            starts[0] = 0;
            int current = 0;
            int longest;
            while (true) {
                int pos = 0;
                stream.readFully(header);
                int line = 0;
                int left = remaining - header.length;
                // longest is reset for every page, so only the chosen page sizes the line buffer.
                longest = 0;
                while (line != 375) {
                    int low = header[pos];
                    pos++;
                    if (low < 0) {
                        low = 256 + low;
                    }
                    int high = header[pos];
                    pos++;
                    if (high < 0) {
                        high = 256 + high;
                    }
                    int end = high << 8 | low;
                    int length = end - starts[line];
                    if (length > longest) {
                        longest = length;
                    }
                    line++;
                    starts[line] = end;
                }
                // The last end offset is the page's total character count; at two bytes per
                // character, 100 characters mean 200 bytes to skip or read.
                int pageBytes = starts[375] * 2;
                remaining = left - pageBytes;
                // For page 2 the loop reads and skips pages 0 and 1, then stops with the header of
                // page 2 parsed.
                if (current == page) {
                    break;
                }
                current++;
                stream.skip(pageBytes);
            }
            int pos = 0;
            byte[] chars = new byte[starts[375] * 2];
            stream.readFully(chars);
            // One buffer sized to the longest line is reused for every line; new String copies
            // only the first length characters.
            char[] lineChars = new char[longest];
            for (int line = 0; line != 375; line++) {
                int length = starts[line + 1] - starts[line];
                for (int index = 0; index != length; index++) {
                    int next = pos + 1;
                    int high = chars[pos];
                    if (high < 0) {
                        high = 256 + high;
                    }
                    int low = chars[next];
                    pos = next + 1;
                    if (low < 0) {
                        low = 256 + low;
                    }
                    lineChars[index] = (char) (high << 8 | low);
                }
                stringCache[line] = new String(lineChars, 0, length);
            }
            // Skipping the rest leaves the stream at the end of the record.
            if (remaining > 0) {
                stream.skip(remaining);
            }
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Positions include the viewport offset. left and top give the sprite's top-left corner, and
     * screenLeft adds the caller's x. Layers 0 to 3 are the body, the afterimage trail, the
     * TurnState layer, and the base plus overlay sprites.
     */
    public static void drawUnitLayer(int unit, Graphics graphics, int x, int y, int layer) {
        int width = sheetWidths[unit];
        int height = unitHeights[unit];
        int anchorX = anchors[unit];
        int anchorY = anchorYs[unit];
        int viewX = TrackRenderer.centerX;
        int viewY = TrackRenderer.centerY;
        int posX = bounds[unit] + viewX;
        int posY = offsets[unit] + viewY;
        int left;
        // When mirroredSides, the anchor is measured from the right edge: with width 40 and anchorX 10,
        // left is posX - 30 instead of posX - 10.
        if (mirroredSides[unit]) {
            left = posX - (width - anchorX);
        } else {
            left = posX - anchorX;
        }
        int top = y + posY - anchorY;
        int screenLeft = x + left;
        switch (layer) {
            case 0:
                {
                    int frame = TurnState.getDelay(unit);
                    if (frame != -1) {
                        int dx = 0;
                        int dy = 0;
                        // A nonzero part offset shifts the body, and the horizontal shift changes
                        // sign when the unit is mirroredSides.
                        int part = findEntryOffset(unit, 1);
                        if (part != 0) {
                            dx = offsetX(unit, part);
                            dy = offsetY(unit, part);
                            if (mirroredSides[unit]) {
                                dx = -dx;
                            }
                        }
                        // A highlighted unit is drawn from image 3 + unit and returns at once;
                        // otherwise the flash frame replaces the normal frame if TurnState reports
                        // flashing or the other unit is highlighted.
                        if (!highlighted[unit]) {
                            int other;
                            if (unit == 0) {
                                other = 1;
                            } else {
                                other = 0;
                            }
                            int flashing;
                            if (!TurnState.hasActive() && !highlighted[other]) {
                                flashing = 0;
                            } else {
                                flashing = 1;
                            }
                            if (flashing != 0) {
                                frame = TurnState.applyFlashColors();
                            }
                            drawImage(graphics, frame, posX + x + dx, posY + y + dy, 3);
                            if (flashing != 0) {
                                TurnState.applyArenaColors();
                                return;
                            }
                            break;
                        }
                        SpriteAnimator.drawOwned(3 + unit, graphics, posX + x + dx, posY + y + dy, 3);
                        return;
                    }
                    break;
                }
            case 1:
                // afterimages kept in a ring of 3, each shown for 500 ms
                if (activatedFlags[unit]) {
                    // An empty ring always gets the current pose recorded first, so the comparison
                    // below has a last slot to read.
                    if (counts[unit] == 0) {
                        recordEntry(unit, screenLeft, top);
                    }
                    int now = currentTime();
                    int last = (ringStarts[unit] + counts[unit] - 1) % 3;
                    int frame = currentAnimation[unit];
                    int action = currentFrame[unit];
                    // The ring gets a new pose only when the frame or action differs from the
                    // newest slot, so a still pose adds no duplicates.
                    if (colorRows[unit][last] != frame || entryColors[unit][last] != action) {
                        recordEntry(unit, screenLeft, top);
                    }
                    // Entries older than 500 ms are dropped from the front, oldest first, until
                    // one is young enough; this stops at the first one that is still young enough.
                    for (int index = ringStarts[unit]; index < ringStarts[unit] + counts[unit] && now - entryTimes[unit][index % 3] >= 500; index++) {
                        ringStarts[unit]++;
                        counts[unit]--;
                    }
                }
                if (activatedFlags[unit]) {
                    // Remaining afterimages are drawn oldest first, each at its recorded screen
                    // position plus the current x and y.
                    for (int index = ringStarts[unit]; index < ringStarts[unit] + counts[unit]; index++) {
                        int slot = index % 3;
                        drawLayout(unit, graphics, mirroredSides[unit], 3, colorRows[unit][slot], entryColors[unit][slot], entryArgs[unit][slot] + x, entryValues[unit][slot] + y);
                    }
                }
                break;
            case 2:
                // Layer 2 is drawn entirely by TurnState, which gets both the anchor point and the
                // computed top-left corner.
                TurnState.drawSlot(unit, graphics, posX + x, posY + y, screenLeft, top);
                return;
            case 3:
                // The base image 0 + unit is drawn first and image 1 + unit over it, both at the
                // unit's anchor point.
                SpriteAnimator.drawSprite(0 + unit, graphics, posX + x, posY + y, 3);
                SpriteAnimator.drawOwned(1 + unit, graphics, posX + x, posY + y, 3);
                break;
            default:
                break;
        }
    }

    /**
     * Returns true when the input extends or completes some combo row. A completed combo triggers
     * notifyFighters, setActionKind and releaseSlot. Inputs are matched only while
     * hasLink(unit, 6) holds; otherwise any partial combo is dropped.
     */
    private static boolean matchCombo(int unit, int input) {
        int now = currentTime();
        // A partial combo expires 1000 ms after its first input, measured from comboStartTimes.
        if (comboLengths[unit] > 0 && now - comboStartTimes[unit] > 1000) {
            comboLengths[unit] = 0;
        }
        if (hasLink(unit, 6)) {
            // 130 / 13 gives 10 rows per set; locked rows are never matched.
            for (int row = 0; row < moveData[comboSets[unit]].length / 13; row++) {
                if (!isTitleSlot(unit, row)) {
                    int matches = 1;
                    // A row qualifies only if the inputs already collected equal its first steps;
                    // with no inputs yet, every unlocked row qualifies.
                    for (int step = 0; step < comboLengths[unit]; step++) {
                        if (moveData[comboSets[unit]][13 * row + 5 + step] != comboInputs[unit][step]) {
                            matches = 0;
                            break;
                        }
                    }
                    if (matches != 0) {
                        int step = comboLengths[unit];
                        // The row's next step must equal this input; a row that differs is passed
                        // over, and later rows may still match.
                        if (moveData[comboSets[unit]][13 * row + 5 + step] != input) {
                            continue;
                        }
                        if (step == 0) {
                            comboStartTimes[unit] = now;
                        }
                        comboInputs[unit][comboLengths[unit]] = input;
                        comboLengths[unit]++;
                        // A combo completes after three steps or when the next step is the -1
                        // marker. The length is reset before the next call, so the step index
                        // never passes byte 7 of a row.
                        if (comboLengths[unit] == 3 || moveData[comboSets[unit]][13 * row + 5 + comboLengths[unit]] == -1) {
                            notifyFighters(unit, comboInputs[unit], comboLengths[unit]);
                            comboLengths[unit] = 0;
                            setActionKind(unit, row);
                            releaseSlot(unit, 1);
                        }
                        return true;
                    }
                }
            }
            // no row continues the partial combo: start over with this input
            if (comboLengths[unit] > 0) {
                comboLengths[unit] = 0;
                // The retry starts with length 0, so it recurses at most once.
                return matchCombo(unit, input);
            }
        } else {
            comboLengths[unit] = 0;
        }
        return false;
    }

    // Rows start with a filter byte that is left in place; mode 1 reverses each row,
    // mode 2 reverses the row order, mode 3 reverses both.
    private void applyTransform(int mode) {
        // Mode 1 swaps bytes within each row, mode 2 swaps whole rows, and mode 3 reverses all
        // data bytes; every pointer steps over the filter byte at each row start. Other modes
        // change nothing but still rewrite both checksums.
        if (mode != 0 && this.glyphTops != null) {
            int start = baseline2 + 7;
            if (mode != 3) {
                if (mode != 2) {
                    if (mode == 1) {
                        int rows = this.imageHeight;
                        int rowStart = start;
                        for (; rows > 0; rows--) {
                            int right = rowStart + this.imageWidth;
                            // With an odd imageWidth the middle byte stays in place; for example, 5
                            // bytes make 2 swaps.
                            int pairs = this.imageWidth >> 1;
                            int leftPos = rowStart + 1;
                            while (pairs > 0) {
                                byte tmp = this.glyphTops[leftPos];
                                this.glyphTops[leftPos] = this.glyphTops[right];
                                leftPos++;
                                pairs--;
                                this.glyphTops[right] = tmp;
                                right--;
                            }
                            rowStart += this.imageWidth + 1;
                        }
                    }
                } else {
                    // bottom is the first data byte of the last row. After one row pair it has
                    // moved forward imageWidth, so stepping back 2 * imageWidth + 1 lands on the first
                    // data byte of the row above.
                    int bottom = start + (this.imageWidth + 1) * (this.imageHeight - 1) + 1;
                    int topPos = start + 1;
                    for (int pairs = this.imageHeight >> 1; pairs > 0; pairs--) {
                        int cols = this.imageWidth;
                        while (cols > 0) {
                            byte tmp = this.glyphTops[topPos];
                            this.glyphTops[topPos] = this.glyphTops[bottom];
                            this.glyphTops[bottom] = tmp;
                            cols--;
                            bottom++;
                            topPos++;
                        }
                        bottom -= (this.imageWidth << 1) + 1;
                        topPos++;
                    }
                }
            } else {
                int total = this.imageWidth * this.imageHeight;
                // This is the last data byte, start + imageHeight * (imageWidth + 1) - 1. Both pointers
                // skip one filter byte each time imageWidth bytes have been swapped.
                int back = total + start + this.imageHeight - 1;
                int pairs = total >> 1;
                int cols = this.imageWidth;
                int front = start + 1;
                while (pairs > 0) {
                    byte tmp = this.glyphTops[back];
                    this.glyphTops[back] = this.glyphTops[front];
                    back--;
                    cols--;
                    this.glyphTops[front] = tmp;
                    front++;
                    pairs--;
                    if (cols == 0) {
                        cols = this.imageWidth;
                        back--;
                        front++;
                    }
                }
            }
            // Adler-32 of the rows, then the CRC of the chunk
            int length = this.imageWidth * this.imageHeight + this.imageHeight;
            byte[] data = this.glyphTops;
            int sumA = 1;
            int end = start + length;
            int sumB = 0;
            for (int index = start; index < start + length; index++) {
                if (data[index] >= 0) {
                    sumA = (sumA + data[index]) % 65521;
                } else {
                    sumA = (sumA + (data[index] + 256)) % 65521;
                }
                sumB = (sumB + sumA) % 65521;
            }
            // sumB * 65536 may wrap to a negative int, but its 32 bits are still the checksum.
            // putInt's return value is added to end to place the CRC.
            int crcPos = end + putInt(sumB * 65536 + sumA, end);
            putInt(crc32(this.glyphTops, baseline2 - 4, length + 11 + 4), crcPos);
        }
    }

    /**
     * glyphHeights holds a set count and a colors-per-set count, then the sets as RGB triples from
     * index 2. Both modes rewrite the CRC after the paletteSize image colors that start at
     * pixelPos.
     */
    private void swapPalette(int from, int to) {
        if (from != to && glyphTops != null && glyphHeights != null) {
            byte setCount = glyphHeights[0];
            byte colors = glyphHeights[1];
            if (!cached) {
                // replace every color found in set "from" by the same entry of set "to"
                int shift = (to - from) * colors * 3;
                int pos = this.pixelPos;
                int rowStart = 2 + from * colors * 3;
                for (int color = 0; color < paletteSize; color++) {
                    byte red = glyphTops[pos];
                    byte green = glyphTops[pos + 1];
                    byte blue = glyphTops[pos + 2];
                    int index = rowStart;
                    int left = colors;
                    while (left > 0) {
                        if (glyphHeights[index] == red && glyphHeights[index + 1] == green && glyphHeights[index + 2] == blue) {
                            glyphTops[pos] = glyphHeights[index + shift];
                            glyphTops[pos + 1] = glyphHeights[index + shift + 1];
                            glyphTops[pos + 2] = glyphHeights[index + shift + 2];
                            break;
                        }
                        left--;
                        index += 3;
                    }
                    pos += 3;
                }
                putInt(crc32(glyphTops, this.pixelPos - 4, pos - this.pixelPos + 4), this.pixelPos + paletteSize * 3);
                return;
            }
            // In tail mode, from only matters for the from != to check. Set to is copied as a
            // whole.
            int source = 2 + to * colors * 3;
            int copied = 0;
            // The last byte of glyphHeights gives the entry at which the copied set ends; with 16
            // and 4 colors, entries 12 to 15 are overwritten.
            int target = (glyphHeights[glyphHeights.length - 1] - colors) * 3 + this.pixelPos;
            while (copied < colors) {
                glyphTops[target] = glyphHeights[source];
                glyphTops[target + 1] = glyphHeights[source + 1];
                glyphTops[target + 2] = glyphHeights[source + 2];
                target += 3;
                copied++;
                source += 3;
            }
            putInt(crc32(glyphTops, this.pixelPos - 4, paletteSize * 3 + 4), this.pixelPos + paletteSize * 3);
        }
    }

    /**
     * Text 380 changed under the wait screen: its status label is measured again, and the next
     * draw lays its lines out anew (wrapText keeps the lines of the last label it drew).
     */
    public static void refreshWaitStatus() {
        wrapText(statusLabel, statusWidth);
        cachedTextId = 0;
    }

    /**
     * Counts how many lines the unit's text needs at the given width. The width is stored in
     * field 13, and the line count times the font's line height in field 15.
     */
    public static void wrapText(int unit, int width) {
        int lineCount = 0;
        int pos = 0;
        writeShort(unit, 13, (short) width);
        String text = stringAt(getTextId(unit));
        int font = readInt(unit, 5);
        while (pos < text.length()) {
            int fit = charsFitting(text, font, pos, width);
            // Character codes 13 and 10 are carriage return and line feed; when both appear ahead,
            // the later of the two is used as the break.
            int breakAt = text.indexOf(13, pos);
            int newline = text.indexOf(10, pos);
            int max;
            if (breakAt >= 0 && newline >= 0) {
                max = Math.max(breakAt, newline);
                breakAt = Math.max(breakAt, newline);
            } else if (breakAt >= 0) {
                max = breakAt;
            } else {
                breakAt = newline;
                max = newline;
            }
            // A break within the fitting span ends the line there, and the break character itself
            // is skipped.
            if (max >= 0 && max <= pos + fit) {
                if (1 == 0) {
                    drawAlignedText(unit, lineCount, pos, breakAt - pos, 0, 0);
                }
                lineCount++;
                pos = breakAt + 1;
                continue;
            }
            // When text remains past the fitting span, a line ends at the position wordWrapPosition
            // returns only if that position falls within this line; that character is then
            // skipped.
            if (pos + fit < text.length()) {
                int wrapAt = wordWrapPosition(text, pos + fit - 1);
                if (wrapAt >= pos && wrapAt < pos + fit) {
                    if (1 == 0) {
                        drawAlignedText(unit, lineCount, pos, wrapAt - pos, 0, 0);
                    }
                    lineCount++;
                    pos = wrapAt + 1;
                    continue;
                }
            }
            if (1 == 0) {
                drawAlignedText(unit, lineCount, pos, fit, 0, 0);
            }
            // When there is neither a break nor a usable wrap point, the line is cut after exactly
            // fit characters.
            pos += fit;
            lineCount++;
        }
        writeShort(unit, 15, (short) (lineCount * getHeight(font)));
    }

    /**
     * Block b's rectangles start in frameRects after those of blocks 0 to b-1; entrySizes already
     * counts shorts, four to a frame.
     */
    private static void initFrameStarts() {
        frameStarts = new short[entrySizes.length];
        for (int block = 1; block < entrySizes.length; block++) {
            frameStarts[block] = (short) (frameStarts[block - 1] + entrySizes[block - 1]);
        }
    }

    /**
     * Builds the CRC-32 table that applyTransform and swapPalette need to rewrite chunk CRCs, then
     * reads the image-block table (record 4) and the stat tables (record 13).
     */
    public static void loadBaseData() {
        for (int n = 0; n != 256; n++) {
            long crc = n;
            // PNG's CRC-32, reflected polynomial 0xEDB88320
            for (int bit = 0; bit != 8; bit++) {
                crc = (crc & 1) != 0 ? 0xEDB88320L ^ (crc >>> 1) : crc >>> 1;
            }
            crcTable[n] = crc;
        }
        loadEntryTable();
        loadStatTables();
    }

    /**
     * Makes the text buffers, then loads the text page of the chosen or detected language.
     */
    public static void loadTexts() {
        initTextBuffers();
        applyLocale();
    }

    /**
     * Reads the AI action scripts that runScript follows from record 5.
     */
    public static void initAnimations() {
        readOffsets(openRecordStream(5));
    }

    /**
     * x (byte 2) and y (byte 3) of the 4-byte attach record that findEntryOffset found at pos in
     * the unit's layout block.
     */
    public static int offsetX(int unit, int pos) {
        return byteBuffer[currentAnimation[unit] + pos + 2];
    }

    public static int offsetY(int unit, int pos) {
        return byteBuffer[currentAnimation[unit] + pos + 3];
    }

    // The game ships no sound files and has no player code, so MMAPI would have nothing to play:
    // the sound calls below do nothing.
    public static int menuSoundId;

    public static void loadSounds() {
    }

    public static void initSound() {
    }

    public static void startSound(int id) {
    }

    public static void stopSound(int id) {
    }

    public static void pauseSound() {
    }

    public static void flushSound() {
    }

    public static void releaseSounds() {
    }


    /*
     * Holds the shared static state for text wrapping, resource bank loading, saved profile and
     * settings data, and menu building and dispatch. wrapText (3 args) splits a text into (start,
     * length) line pairs in lineRanges and reuses them while the same text id is drawn again.
     * loadBanks walks the entry list in loadQueue and fills empty slots of banks. loadState and
     * saveState move the same fields through three record stores in one fixed order, so the two
     * methods must change together. handleMenuAction fills a menu for the screen that currentScreen
     * reports. handleMenuSelection acts on the chosen item using flags such as confirmEnabled,
     * expanded and pendingConfirm, which the other methods also read and write.
     */
    /**
     * Every member shown here is static, so all callers share one copy of this state.
     */
    
    /**
     * Wraps the text for textId into lines no wider than its item width, breaking at line-break
     * characters, then at the position wordWrapPosition returns, and otherwise cutting mid-word; then
     * draws every line at x, y.
     */
    public static void wrapText(final int textId, final int x, final int y) {
        // Line ranges are rebuilt only when a different text is requested
        if (textId != DisplayUtil.cachedTextId) {
            // start is the index of the first character of the next line.
            int start = 0;
            DisplayUtil.cachedTextId = textId;
            // Width, paddings, font and line height are cached together with the text id, so a
            // repeat call skips these lookups as well as the layout.
            DisplayUtil.wrapWidth = getItemCount(textId);
            DisplayUtil.colWidth = getPaddingXOf(textId);
            DisplayUtil.offsetX = getOffsetXOf(textId);
            DisplayUtil.textFont = readInt(textId, 5);
            DisplayUtil.currentText = stringAt(getTextId(textId));
            DisplayUtil.lineHeight = getHeight(DisplayUtil.textFont);
            final String text = DisplayUtil.currentText;
            final int font = DisplayUtil.textFont;
            final int width = DisplayUtil.wrapWidth;
            int lineCount = 0;
            while (start < text.length()) {
                // Number of characters from start that fit in the width; the loop moves forward
                // only when this is positive or a break character is reached.
                final int fitting = charsFitting(text, font, start, width);
                // When both '\r' and '\n' occur after start, the earlier position is used, so for
                // "A\nB\rC" the break is at index 1 and the first line is "A".
                int breakAt = text.indexOf('\r', start);
                final int newlineAt = text.indexOf('\n', start);
                int lineEnd;
                if (breakAt >= 0 && newlineAt >= 0) {
                    breakAt = Math.min(breakAt, newlineAt);
                    lineEnd = Math.min(breakAt, newlineAt);
                }
                else if (breakAt >= 0) {
                    lineEnd = breakAt;
                }
                else {
                    breakAt = newlineAt;
                    lineEnd = newlineAt;
                }
                // A break inside the fitting span ends the line there; the break character is left
                // out and skipped, so "AB\nCD" with 5 fitting gives the pair (0, 2) and the next
                // line starts at 3.
                if (breakAt >= 0 && breakAt <= start + fitting) {
                    DisplayUtil.lineRanges[lineCount * 2 + 0] = (short)start;
                    DisplayUtil.lineRanges[lineCount * 2 + 1] = (short)(lineEnd - start);
                    start = lineEnd + 1;
                    ++lineCount;
                }
                else if (start + fitting < text.length()) {
                    final int lineEndIndex = wordWrapPosition(text, start + fitting - 1);
                    // That index is accepted only inside the current span, and the character at it
                    // belongs to neither line; otherwise the line is cut hard after fitting
                    // characters.
                    if (lineEndIndex >= start && lineEndIndex < start + fitting) {
                        DisplayUtil.lineRanges[lineCount * 2 + 0] = (short)start;
                        DisplayUtil.lineRanges[lineCount * 2 + 1] = (short)(lineEndIndex - start);
                        start = lineEndIndex + 1;
                        ++lineCount;
                    }
                    else {
                        DisplayUtil.lineRanges[lineCount * 2 + 0] = (short)start;
                        DisplayUtil.lineRanges[lineCount * 2 + 1] = (short)fitting;
                        ++lineCount;
                        start += fitting;
                    }
                }
                else {
                    // The rest of the text fits, so it becomes the final line.
                    DisplayUtil.lineRanges[lineCount * 2 + 0] = (short)start;
                    DisplayUtil.lineRanges[lineCount * 2 + 1] = (short)fitting;
                    ++lineCount;
                    start += fitting;
                }
            }
            DisplayUtil.lineCount = (short)lineCount;
        }
        // This runs on every call, cached or not, passing each line number and its pair to
        // drawAlignedText with the same x, y origin.
        for (int i = 0; i < DisplayUtil.lineCount; ++i) {
            drawAlignedText(textId, i, DisplayUtil.lineRanges[i * 2 + 0], DisplayUtil.lineRanges[i * 2 + 1], x, y);
        }
    }

    
    /**
     * Loads every queued bank that is not yet in instances, optionally stepping a progress value
     * toward 100; pass -1 as progress to skip progress updates.
     */
    public static void loadBanks(int progress) {
        int queued = 0;
        int bestIndex = -1;
        int offset = DisplayUtil.instances.length;
        int entryCount = 0;
        // Queue entries follow the index table: [bank id, id count, ids...]
        while (offset != DisplayUtil.queueEnd) {
            ++entryCount;
            DisplayUtil.loadQueue[queued++] = offset;
            offset += DisplayUtil.loadQueue[offset + 1] + 2;
        }
        int step = 0;
        if (entryCount != 0) {
            // Spreads the remaining percent evenly: a start of 40 with 3 entries gives step 20, so
            // the bar shows 40, 60, 80 and then 100 on the pass that finds nothing left; integer
            // division can stop short of 100.
            step = (100 - progress) / entryCount;
        }
        // Banks are loaded highest id first; a loaded entry is marked with -1
        while (true) {
            int best = -1;
            if (progress != -1) {
                GameCanvasScreen.getInstance().setProgressTarget(progress);
                progress += step;
            }
            // The screen is refreshed between loads, so progress stays visible during long reads.
            GameCanvasScreen.getInstance().repaint();
            for (int k = 0; k != queued; ++k) {
                final int key = DisplayUtil.loadQueue[DisplayUtil.loadQueue[k]];
                // The strict comparison keeps the first of equal bank ids, and entries already
                // marked -1 never beat the starting value of -1.
                if (best < key) {
                    bestIndex = k;
                    best = key;
                }
            }
            if (best == -1) {
                break;
            }
            final int entry = DisplayUtil.loadQueue[bestIndex];
            final int bankId = DisplayUtil.loadQueue[entry];
            final int count = DisplayUtil.loadQueue[entry + 1];
            final int[] ids = new int[count];
            for (int l = 0; l != count; ++l) {
                ids[l] = DisplayUtil.loadQueue[entry + l + 2];
            }
            // A bank already present is kept as is, so repeated ids in the queue cause no second
            // read.
            if (DisplayUtil.instances[bankId] == null) {
                final byte[][] data = readBlobPair(bankId, null);
                if (data != null) {
                    DisplayUtil.instances[bankId] = new DisplayUtil(data[0], data[0].length, ids, count, data[1], true);
                    // The local references are dropped before System.gc, so only what the new bank
                    // keeps stays reachable.
                    data[0] = null;
                    data[1] = null;
                    System.gc();
                }
            }
            // The entry is marked even when readBlobPair returned null, so a bank that failed to
            // load is not retried in this call.
            DisplayUtil.loadQueue[entry] = -1;
        }
        flushSound();
    }

    
    /**
     * Reads a count byte (0 to 255), then that many two-byte end offsets, then the data block they
     * index into entryRefs and scriptBytes.
     */
    public static void readOffsets(DataInputStream stream) {
        try {
            int entry = 0;
            int pos = 0;
            final int scriptCount = stream.readUnsignedByte();
            final byte[] offsetBytes = new byte[2 * scriptCount];
            DisplayUtil.entryRefs = new short[scriptCount + 1];
            stream.readFully(offsetBytes);
            // Starting the table at 0 makes entry 0 begin at the front, and the last element
            // becomes the total data size.
            DisplayUtil.entryRefs[0] = 0;
            // Each offset is a big-endian unsigned 16-bit value
            while (entry != scriptCount) {
                int byteIndex = 0;
                int endOffset = 0;
                while (byteIndex != 2) {
                    int b = offsetBytes[pos++];
                    // Turns the signed byte into 0 to 255, so -1 becomes 255; the bytes 0x01 and
                    // 0x2C combine to 300.
                    if (b < 0) {
                        b += 256;
                    }
                    endOffset = (endOffset << 8 | b);
                    ++byteIndex;
                }
                DisplayUtil.entryRefs[entry + 1] = (short)endOffset;
                ++entry;
            }
            // The data block is sized from the final cumulative offset.
            DisplayUtil.scriptBytes = new byte[DisplayUtil.entryRefs[scriptCount] & 0xFFFF];
            stream.readFully(DisplayUtil.scriptBytes);
        }
        catch (IOException ex) {
            // On a read error the stack trace is printed, and entryRefs may already be replaced
            // while scriptBytes is not.
            ex.printStackTrace();
        }
    }

    
    /**
     * Sets the profile, names and settings to defaults, then overlays whatever the stores hold; it
     * returns true even when nothing could be read.
     */
    public static boolean loadState() {
        // Name buffers 375, 376 and 380 are emptied first, so a missing names record leaves them
        // blank.
        final StringBuffer nameBuffer = builderAt(375);
        nameBuffer.delete(0, nameBuffer.length());
        final StringBuffer passwordBuffer = builderAt(376);
        passwordBuffer.delete(0, passwordBuffer.length());
        setBuilderText(380, "");
        DisplayUtil.profileCounter = 0;
        DisplayUtil.confirmEnabled = true;
        resetState();
        // By default only slots 0 and 1 are enabled.
        for (int i = 0; i < 5; ++i) {
            setFlagFor(i, false);
        }
        setFlagFor(0, true);
        setFlagFor(1, true);
        if (true) {
            DisplayUtil.expanded = false;
            DisplayUtil.firstLaunch = true;
            DisplayUtil.settingEnabled = true;
            DisplayUtil.featureEnabled = true;
            DisplayUtil.primaryToggle = true;
            DisplayUtil.secondaryToggle = true;
            DisplayUtil.selectedChoice = -1;
        }
        DisplayUtil.bonusUnlocked = false;
        // If openStores reports failure, none of the three stores is read and the defaults stay.
        if (openStores()) {
            try {
                // Only the first record is used, because saveState leaves exactly one; on an empty
                // store nextRecord throws InvalidRecordIDException, a RecordStoreException caught
                // below, and the defaults remain.
                final RecordEnumeration enumeration = DisplayUtil.fightersStore.enumerateRecords(null, null, false);
                final byte[] record = enumeration.nextRecord();
                final DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                // The field order must match saveState exactly: one boolean and seven ints, then
                // for each of 5 slots one boolean and seven ints; an error partway through keeps
                // the fields already read.
                DisplayUtil.runInProgress = in.readBoolean();
                DisplayUtil.roundCount = in.readInt();
                DisplayUtil.runFighter = in.readInt();
                DisplayUtil.lastPick = in.readInt();
                DisplayUtil.roundIndex = in.readInt();
                DisplayUtil.stageKind = in.readInt();
                DisplayUtil.stageProgress = in.readInt();
                DisplayUtil.stageScore = in.readInt();
                for (int j = 0; j < 5; ++j) {
                    setFlagFor(j, in.readBoolean());
                    setField6(j, in.readInt());
                    setGuardStat(j, in.readInt());
                    setVitalityStat(j, in.readInt());
                    setPowerStat(j, in.readInt());
                    setFreePoints(j, in.readInt());
                    setExperience(j, in.readInt());
                    setField7(j, in.readInt());
                }
                enumeration.destroy();
            }
            catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            try {
                final RecordEnumeration enumeration = DisplayUtil.gamaramaStore.enumerateRecords(null, null, false);
                final byte[] record = enumeration.nextRecord();
                final DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                final StringBuffer name = builderAt(375);
                name.delete(0, name.length());
                name.append(in.readUTF());
                final StringBuffer password = builderAt(376);
                password.delete(0, password.length());
                password.append(in.readUTF());
                final StringBuffer status = builderAt(380);
                status.delete(0, status.length());
                status.append(in.readUTF());
                DisplayUtil.profileCounter = in.readInt();
                DisplayUtil.profileStatus = in.readInt();
                enumeration.destroy();
            }
            catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            try {
                final RecordEnumeration enumeration = DisplayUtil.optionsStore.enumerateRecords(null, null, false);
                // The settings store is checked with hasNextElement first, so an empty store is
                // skipped without an exception.
                if (enumeration.hasNextElement()) {
                    final byte[] record = enumeration.nextRecord();
                    final DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                    DisplayUtil.confirmEnabled = in.readBoolean();
                    DisplayUtil.expanded = in.readBoolean();
                    DisplayUtil.bonusUnlocked = in.readBoolean();
                    DisplayUtil.firstLaunch = in.readBoolean();
                    DisplayUtil.settingEnabled = in.readBoolean();
                    DisplayUtil.featureEnabled = in.readBoolean();
                    DisplayUtil.primaryToggle = in.readBoolean();
                    DisplayUtil.secondaryToggle = in.readBoolean();
                    // readByte sign-extends, so -1 saved as a byte comes back as -1.
                    DisplayUtil.selectedChoice = in.readByte();
                    enumeration.destroy();
                }
            }
            catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            // The stores are closed only on the path where openStores succeeded.
            closeStores();
        }
        try {
            // DebugData is opened on its own and created if it is missing; the first UTF string of
            // its first record goes into string 395.
            final RecordStore debugStore = RecordStore.openRecordStore("DebugData", true);
            final RecordEnumeration enumeration = debugStore.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                final byte[] record = enumeration.nextRecord();
                final DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                setBuilderText(395, in.readUTF());
            }
            enumeration.destroy();
            debugStore.closeRecordStore();
        }
        catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        stringAt(395);
        return true;
    }

    
    /**
     * Writes the three records in the order loadState reads them, replacing each store's contents
     * with one new record.
     */
    public static void saveState() {
        openStores();
        final ByteArrayOutputStream fightersBytes = new ByteArrayOutputStream();
        final DataOutputStream fightersOut = new DataOutputStream(fightersBytes);
        try {
            fightersOut.writeBoolean(DisplayUtil.runInProgress);
            fightersOut.writeInt(DisplayUtil.roundCount);
            fightersOut.writeInt(DisplayUtil.runFighter);
            fightersOut.writeInt(DisplayUtil.lastPick);
            fightersOut.writeInt(DisplayUtil.roundIndex);
            fightersOut.writeInt(DisplayUtil.stageKind);
            fightersOut.writeInt(DisplayUtil.stageProgress);
            fightersOut.writeInt(DisplayUtil.stageScore);
            for (int i = 0; i < 5; ++i) {
                fightersOut.writeBoolean(isFighterUnlocked(i));
                fightersOut.writeInt(getField6(i));
                fightersOut.writeInt(getGuardStat(i));
                fightersOut.writeInt(getVitalityStat(i));
                fightersOut.writeInt(getPowerStat(i));
                fightersOut.writeInt(getFreePoints(i));
                fightersOut.writeInt(getExperience(i));
                // The eighth per-slot value is taken straight from entryRecords rather than through
                // a getter.
                fightersOut.writeInt(DisplayUtil.entryRecords[i * 8 + 7]);
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        // Deleting before adding keeps one record per store, which loadState's first-record read
        // relies on.
        deleteAllRecords(DisplayUtil.fightersStore);
        try {
            DisplayUtil.fightersStore.addRecord(fightersBytes.toByteArray(), 0, fightersBytes.size());
        }
        catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        final ByteArrayOutputStream profileBytes = new ByteArrayOutputStream();
        final DataOutputStream profileOut = new DataOutputStream(profileBytes);
        try {
            profileOut.writeUTF(builderAt(375).toString());
            profileOut.writeUTF(builderAt(376).toString());
            profileOut.writeUTF(builderAt(380).toString());
            profileOut.writeInt(DisplayUtil.profileCounter);
            profileOut.writeInt(DisplayUtil.profileStatus);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        deleteAllRecords(DisplayUtil.gamaramaStore);
        try {
            DisplayUtil.gamaramaStore.addRecord(profileBytes.toByteArray(), 0, profileBytes.size());
        }
        catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        final ByteArrayOutputStream optionsBytes = new ByteArrayOutputStream();
        final DataOutputStream optionsOut = new DataOutputStream(optionsBytes);
        try {
            optionsOut.writeBoolean(DisplayUtil.confirmEnabled);
            optionsOut.writeBoolean(DisplayUtil.expanded);
            optionsOut.writeBoolean(DisplayUtil.bonusUnlocked);
            optionsOut.writeBoolean(DisplayUtil.firstLaunch);
            optionsOut.writeBoolean(DisplayUtil.settingEnabled);
            optionsOut.writeBoolean(DisplayUtil.featureEnabled);
            optionsOut.writeBoolean(DisplayUtil.primaryToggle);
            optionsOut.writeBoolean(DisplayUtil.secondaryToggle);
            // selectedChoice is narrowed to a byte, so only values from -128 to 127, including -1,
            // come back unchanged.
            optionsOut.writeByte((byte)DisplayUtil.selectedChoice);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        deleteAllRecords(DisplayUtil.optionsStore);
        try {
            DisplayUtil.optionsStore.addRecord(optionsBytes.toByteArray(), 0, optionsBytes.size());
        }
        catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        closeStores();
    }

    
    /**
     * Fills menu with items for the screen currentScreen reports, choosing targets from the current
     * flags; then KeyEventQueue and ListPanel update it, and a choice index is written for the two
     * choice menus.
     */
    public static void handleMenuAction(final int menu) {
        final int screen = currentScreen();
        if (screen == GameConstants.PROMPT_MENU) {
            // Entering the prompt clears any pending confirmation.
            DisplayUtil.pendingConfirm = 0;
        }
        if (screen == GameConstants.OPTIONS_MENU) {
            DialogPanel.pendingReset = true;
        }
        if (screen == GameConstants.RESTART_CONFIRM) {
            // 34 and 32 tell the later confirmation item 358 whether to restart or start a new
            // game.
            DisplayUtil.pendingConfirm = 34;
            buildMenuItems(menu);
            // The target of item 47 depends on whether a game is running.
            if (DisplayUtil.runInProgress) {
                ItemMenu.addItem(menu, 47, GameConstants.GAME_OPTIONS_MENU);
            }
            else {
                ItemMenu.addItem(menu, 47, GameConstants.OPTIONS_MENU);
            }
            addBackItem(menu, 48);
        }
        if (screen == GameConstants.START_CONFIRM) {
            DisplayUtil.pendingConfirm = 32;
            buildMenuItems(menu);
            if (DisplayUtil.runInProgress) {
                ItemMenu.addItem(menu, 47, GameConstants.GAME_OPTIONS_MENU);
            }
            else {
                ItemMenu.addItem(menu, 47, GameConstants.OPTIONS_MENU);
            }
            addBackItem(menu, 48);
        }
        if (screen == GameConstants.PROMPT_MENU) {
            buildMenuItems(menu);
            addActionItem(menu, 64);
            if (DisplayUtil.runInProgress) {
                setMenuItem(menu, 43, GameConstants.GAME_OPTIONS_MENU);
            }
            else {
                setMenuItem(menu, 43, GameConstants.OPTIONS_MENU);
            }
            if (DisplayUtil.runInProgress && DisplayUtil.confirmEnabled) {
                // When a game is running and confirmations are on, text 379 is built from texts
                // 65, 63 and 375 and added as an item; choosing it turns confirmations off, and
                // item 64 turns them back on.
                replaceSubstringWithString(65, 379, 63, 375);
                addActionItem(menu, 379);
            }
        }
        if (screen == GameConstants.PAUSE_MENU && !GameScreen.isRunning() && !GameScreen.isFinished()) {
        }
        if (screen == GameConstants.EXTRAS_MENU) {
            buildMenuItems(menu);
            setMenuItem(menu, 3, GameConstants.EXTRAS_FIRST_TARGET);
            setMenuItem(menu, 4, GameConstants.EXTRAS_SECOND_TARGET);
            if (DisplayUtil.bonusUnlocked) {
                setMenuItem(menu, 5, GameConstants.EXTRAS_UNLOCKED_TARGET);
            }
            else {
                setMenuItem(menu, 5, GameConstants.EXTRAS_LOCKED_TARGET);
            }
            // made for this build: the fighter cards, under text 8, the challenge's own dialog text
            setMenuItem(menu, 8, GameConstants.CARD_PICK);
            setMenuItem(menu, 297, GameConstants.EXTRAS_LAST_TARGET);
        }
        if (screen == GameConstants.SETTINGS_MENU) {
            buildMenuItems(menu);
            // Items 19 and 20 stand for the two states of expanded; handleMenuSelection swaps one
            // for the other in place.
            if (!DisplayUtil.expanded) {
                addActionItem(menu, 19);
            }
            else {
                addActionItem(menu, 20);
            }
            setMenuItem(menu, 21, GameConstants.SETTINGS_FIRST_TARGET);
            setMenuItem(menu, 141, GameConstants.RESET_CONFIRM);
            setMenuItem(menu, 372, GameConstants.CHOICE_MENU);
            setMenuItem(menu, 34, GameConstants.SETTINGS_LAST_TARGET);
        }
        if (screen == GameConstants.OPTIONS_MENU) {
            buildMenuItems(menu);
            if (DisplayUtil.primaryToggle) {
                setMenuItem(menu, 120, GameConstants.PRIMARY_ON_TARGET);
            }
            else {
                setMenuItem(menu, 120, GameConstants.PRIMARY_OFF_TARGET);
            }
            if (DisplayUtil.secondaryToggle) {
                setMenuItem(menu, 121, GameConstants.SECONDARY_ON_TARGET);
            }
            else {
                setMenuItem(menu, 121, GameConstants.SECONDARY_OFF_TARGET);
            }
        }
        if (screen == GameConstants.PAUSE_MENU) {
            buildMenuItems(menu);
            addBackItem(menu, 33);
            addActionItem(menu, 9);
            if (!DisplayUtil.expanded) {
                addActionItem(menu, 19);
            }
            else {
                addActionItem(menu, 20);
            }
            addBackItem(menu, 101);
        }
        KeyEventQueue.registerKeyHandler(menu);
        ListPanel.update(menu);
        // currentScreen is read again after the two updates, and that result decides the choice-index
        // write.
        final int screenAfter = currentScreen();
        if (screenAfter == GameConstants.CHOICE_MENU) {
            // This can be -1 when no choice has been made.
            writeSlot11(menu, DisplayUtil.selectedChoice);
        }
        if (screenAfter == GameConstants.GAME_CHOICE_MENU) {
            writeSlot11(menu, languageIndexOf(getLocale().toUpperCase()));
        }
    }

    
    /**
     * Acts on the selected row of menu by its item type: types 0 to 3 move through the screen
     * stack, and type 4 runs the action for the item id given; inputHandled is set afterwards for
     * every type.
     */
    public static void handleMenuSelection(final int menu, final int item) {
        final int selected = getSelectedIndex(menu);
        switch (getItemType(menu, selected)) {
            case 0:
                showScreen(getItemTarget(menu, selected));
                break;
            case 1:
                // Type 1 empties the screen stack first, so the target starts a new navigation
                // path.
                clearState();
                showScreen(getItemTarget(menu, selected));
                break;
            case 2:
                showScreen(getItemTarget(menu, selected));
                break;
            case 3:
                popHistoryState();
                break;
            case 4: {
                // Maps fighterTypes[1], the player's fighter type 0 to 4, to the matching category
                // view screen.
                final int[] categoryViews = new int[5];
                categoryViews[0] = GameConstants.CATEGORY_0_VIEW;
                categoryViews[1] = GameConstants.CATEGORY_1_VIEW;
                categoryViews[2] = GameConstants.CATEGORY_2_VIEW;
                categoryViews[3] = GameConstants.CATEGORY_3_VIEW;
                categoryViews[4] = GameConstants.CATEGORY_4_VIEW;
                final int screen = currentScreen();
                // The two category menus use the item-to-category switch at the end; all other
                // screens use the switch below.
                if (screen != GameConstants.CATEGORY_MENU && screen != GameConstants.CATEGORY_MENU_ALT) {
                    switch (item) {
                        case 2:
                            // The flag is cleared and saved at once, so the first-launch screen
                            // stays skipped after a restart.
                            if (DisplayUtil.firstLaunch) {
                                showScreen(GameConstants.FIRST_LAUNCH_SCREEN);
                                DisplayUtil.firstLaunch = false;
                                saveState();
                                break;
                            }
                            showScreen(GameConstants.EXTRAS_MENU);
                            break;
                        case 9:
                            ItemMenu.soundOnRelease = false;
                            DisplayUtil.selectedCategory = DisplayUtil.fighterTypes[1];
                            showScreen(categoryViews[DisplayUtil.fighterTypes[1]]);
                            break;
                        case 11:
                            start(true);
                            break;
                        case 12:
                            // With confirmations on, START_CONFIRM is shown and handleMenuAction
                            // sets pendingConfirm to 32 for item 358.
                            if (DisplayUtil.confirmEnabled) {
                                showScreen(GameConstants.START_CONFIRM);
                                break;
                            }
                            start(false);
                            break;
                        case 14:
                            if (!DisplayUtil.confirmEnabled) {
                                restart();
                                break;
                            }
                            showScreen(GameConstants.RESTART_CONFIRM);
                            break;
                        case 19:
                            // Swaps the row's text to the opposite item and updates expanded to
                            // match.
                            writeRowEntry(menu, getSelectedIndex(menu), 20);
                            DisplayUtil.expanded = true;
                            break;
                        case 20:
                            writeRowEntry(menu, getSelectedIndex(menu), 19);
                            DisplayUtil.expanded = false;
                            break;
                        case 26:
                            saveState();
                            showScreen(GameConstants.SAVE_DONE_SCREEN);
                            break;
                        case 49:
                            popHistoryState();
                            // Memory is collected before resumeData is loaded.
                            System.gc();
                            resume();
                            break;
                        case 64:
                            DisplayUtil.confirmEnabled = true;
                            popHistoryState();
                            break;
                        case 66:
                            showScreen(GameConstants.OPTIONS_MENU);
                            break;
                        case 101:
                            GameScreen.setEnabled(true);
                            break;
                        case 107:
                            GameMIDlet.getInstance().stopRunning();
                            break;
                        case 123:
                            // Item 123 confirms: on RESET_CONFIRM the defaults are applied and
                            // saved right away.
                            if (screen == GameConstants.RESET_CONFIRM) {
                                resetState();
                                saveState();
                                popHistoryState();
                            }
                            if (screen == GameConstants.LEAVE_CONFIRM) {
                                showScreen(GameConstants.LEAVE_TARGET);
                                popHistoryState();
                            }
                            break;
                        case 124:
                            if (screen == GameConstants.RESET_CONFIRM) {
                                popHistoryState();
                            }
                            break;
                        case 351:
                            resume();
                            break;
                        case 358:
                            // Confirmed: leave the confirmation screens and run the pending action
                            switch (DisplayUtil.pendingConfirm) {
                                case 32:
                                    for (int i = 0; i < 3; ++i) {
                                        popHistoryState();
                                    }
                                    start(false);
                                    break;
                                case 34:
                                    for (int i = 0; i < 3; ++i) {
                                        popHistoryState();
                                    }
                                    restart();
                                    break;
                                default:
                                    showScreen(GameConstants.CONFIRM_FALLBACK_SCREEN);
                                    break;
                            }
                            // pendingConfirm is cleared after any branch, so pressing 358 again
                            // without a new prompt goes to CONFIRM_FALLBACK_SCREEN.
                            DisplayUtil.pendingConfirm = 0;
                            break;
                        case 364:
                            popHistoryState();
                            break;
                        case 379:
                            DisplayUtil.confirmEnabled = false;
                            popHistoryState();
                            break;
                        default: {
                            // Linear search for the item id in choiceTextIds; index ends as -1
                            // when the item is not a choice.
                            int index = 0;
                            while (true) {
                                if (index == DisplayUtil.choiceTextIds.length) {
                                    index = -1;
                                    break;
                                }
                                if (DisplayUtil.choiceTextIds[index] == item) {
                                    break;
                                }
                                ++index;
                            }
                            // choiceTextIds and choiceValues are parallel, so the matched index
                            // gives the setting value; the index is kept for saveState.
                            if (index != -1) {
                                selectChoice(index);
                                applySetting(DisplayUtil.choiceValues[index]);
                                DisplayUtil.selectedChoice = index;
                            }
                            // Even an item that matched no choice pops the screen, except in
                            // GAME_CHOICE_MENU, which moves on to AFTER_CHOICE_SCREEN.
                            if (screen == GameConstants.GAME_CHOICE_MENU) {
                                showScreen(GameConstants.AFTER_CHOICE_SCREEN);
                                break;
                            }
                            popHistoryState();
                            break;
                        }
                    }
                    break;
                }
                switch (item) {
                    // Items 27 to 31 map to categories 0, 1, 3, 4 and 2 in that order, so item 31
                    // selects category 2.
                    case 27:
                        DisplayUtil.selectedCategory = 0;
                        showScreen(GameConstants.CATEGORY_0_PAGE);
                        break;
                    case 28:
                        DisplayUtil.selectedCategory = 1;
                        showScreen(GameConstants.CATEGORY_1_PAGE);
                        break;
                    case 29:
                        DisplayUtil.selectedCategory = 3;
                        showScreen(GameConstants.CATEGORY_3_PAGE);
                        break;
                    case 30:
                        DisplayUtil.selectedCategory = 4;
                        showScreen(GameConstants.CATEGORY_4_PAGE);
                        break;
                    case 31:
                        DisplayUtil.selectedCategory = 2;
                        showScreen(GameConstants.CATEGORY_2_PAGE);
                        break;
                    default:
                        // A lesson: the player's fighter meets fighter 0 of its level, as
                        // resetAllEntries sets them; the practice fights it on the training screen.
                        for (int lesson = 0; lesson < lessonEntries.length; lesson++) {
                            if (item == lessonEntries[lesson]) {
                                lessonIndex = lesson;
                                spawnParticles(selectedSlot, 0, levelOf(selectedSlot));
                                restartStage(lesson == 2 ? GameConstants.TRAINING_FIGHT
                                        : GameConstants.TUTORIAL_FIGHT, true);
                            }
                        }
                        break;
                }
                break;
            }
            default:
                break;
        }
        DisplayUtil.inputHandled = true;
    }


    /*
     * Screens and navigation. A screen is an id (GameConstants, GameState, Screens); the history
     * holds the ids, and currentScreen reads the current one. Each history position keeps the item
     * built for its screen, so going back finds the screen as it was left. Only the current
     * screen's item is active and drawn; menuLayouts describes what each screen shows.
     */
    /**
     * Per history position, the screen id and the item built for it (0 until it is shown).
     */
    private static int[] screenIds;
    private static int[] screenItems;
    private static int screenCount;
    private static int shownScreen;
    private static int shownItem;
    /**
     * The item of the fight screen last built; GameScreen.changeState takes its keys in play
     * states and gives them back outside them.
     */
    private static int fightItem;
    /** The lesson screen's key HUD (type 37), made with its fight item and shown on TUTORIAL_FIGHT. */
    public static int lessonHud;

    /**
     * Starts navigation empty: no deferred request, no screen built or shown.
     */
    public static void loadMenus() {
        pendingAction = -1;
        screenIds = new int[32];
        screenItems = new int[32];
        screenCount = 0;
        shownScreen = 0;
        shownItem = 0;
    }

    public static void showScreen(int id) {
        pushHistory(id);
        showCurrentScreen(true);
    }

    /**
     * Asks for a screen change after the current frame (processPendingAction): -2 goes back, any
     * other id replaces the current screen. Code that runs while a frame is drawn or on another
     * thread uses this.
     */
    public static void setPendingScreen(int id) {
        pendingAction = id;
    }

    /**
     * Shows the screen the history now ends with. Items of screens that left the history are
     * dropped; the new screen's item is built on its first showing. When changed is true,
     * GameScreen hears of the change from the old screen to the new one.
     */
    public static void showCurrentScreen(boolean changed) {
        int depth = history.size();
        int from = shownScreen;
        if (shownItem != 0) {
            hideItem(shownItem);
            if (from == GameConstants.TUTORIAL_FIGHT) {
                releaseItemByType(lessonHud);
            }
        }
        // Positions up to the first one whose id differs keep their items.
        int keep = 0;
        while (keep < screenCount && keep < depth
                && screenIds[keep] == ((Integer) history.elementAt(keep)).intValue()) {
            keep++;
        }
        // Newest first: dropping a record gives back the heap from it on.
        boolean fightDropped = false;
        while (screenCount > keep) {
            screenCount--;
            if (screenItems[screenCount] != 0) {
                fightDropped |= screenItems[screenCount] == fightItem;
                releaseRecord(screenItems[screenCount]);
            }
        }
        while (screenCount < depth) {
            screenIds[screenCount] = ((Integer) history.elementAt(screenCount)).intValue();
            screenItems[screenCount] = 0;
            screenCount++;
        }
        shownScreen = currentScreen();
        shownItem = 0;
        if (depth != 0) {
            int[] layout = menuLayouts[shownScreen];
            // Set first: building an item sizes it from the screen's mask (getPanelWidth).
            inputMask = layout[0];
            infoIndex = layout[5];
            if (screenItems[depth - 1] == 0) {
                screenItems[depth - 1] = buildScreen(layout);
                // A new item starts on its first entry.
                restoringState = false;
            }
            shownItem = screenItems[depth - 1];
            if (shownItem != 0) {
                // Other listeners join current in their own apply; the login dialogs are none.
                if (isMenuType(shownItem)) {
                    enterLevel(shownItem);
                } else if (shownItem == fightItem) {
                    addCurrentItem(shownItem);
                }
                applyItemType(shownItem);
                if (shownScreen == GameConstants.TUTORIAL_FIGHT) {
                    applyItemType(lessonHud);
                }
            }
        }
        restoringState = false;
        redrawAll = true;
        if (changed) {
            GameScreen.changeState(fightItem, from, shownScreen);
        }
        if (fightDropped) {
            fightItem = 0;
            GameScreen.dropGame();
        }
    }

    /**
     * Builds a screen's item from its layout, with the creator of the item type; types without
     * one take a plain record of the layout's size.
     */
    private static int buildScreen(int[] layout) {
        int item;
        switch (layout[1]) {
            case 0:
                return 0;
            case 17:
                item = spawnEntity(layout[3]);
                setReturnScreen(item, layout[4]);
                break;
            case 18:
                item = GameScreen.allocateGame();
                fightItem = item;
                lessonHud = allocSlotInRange(37, 11);
                break;
            case 21:
            case 41:
                item = DialogPanel.openDialog(layout[1] == 41);
                break;
            case 26:
                // findPlayableRecord prepares the list itself; preparing it again would empty
                // the entries.
                item = findPlayableRecord();
                buildMenuItems(item);
                return item;
            case 27:
            case 28:
                item = allocSlotOf(layout[1] == 27);
                break;
            case 31:
                item = ItemMenu.allocateItemMenu(layout[3]);
                buildMenuItems(item);
                break;
            case 35:
                item = RowMenu.allocateRowMenu();
                buildMenuItems(item);
                break;
            default:
                item = allocSlotInRange(layout[1], layout[2]);
                break;
        }
        if (item != 0) {
            prepareItem(item);
        }
        return item;
    }

    /**
     * Menus take keys through their type-5 twin (enterLevel); other items are listeners
     * themselves.
     */
    private static boolean isMenuType(int item) {
        switch (getItemType(item)) {
            case 19:
            case 26:
            case 31:
            case 35:
            case 42:
                return true;
            default:
                return false;
        }
    }

    private static void hideItem(int item) {
        releaseItemByType(item);
        removeCurrentItem(item);
        if (isMenuType(item)) {
            KeyEventQueue.unregisterKeyHandler(packPair(5, item));
            removeCurrentItem(packPair(5, item));
        }
    }

    /**
     * Draws the current screen with its soft-key icons; after a screen change (redrawAll) the
     * screen is cleared first, otherwise each item draws over its last picture.
     */
    public static void beginFrame() {
        if (redrawAll) {
            Graphics g = GameCanvasScreen.getInstance().getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            redrawAll = false;
            // The fight draws itself (GameScreen.redraw): after a clear its HUD is drawn whole once,
            // then only what changed, so its header must not be cleared on every frame here.
            GameScreen.resetState();
        }
        if (shownItem != 0 && shownItem != fightItem) {
            updateFrame(shownItem, true);
        }
    }

    /**
     * The whole screen is cleared and drawn again on the next frame, as after a pause or a load
     * covered it.
     */
    public static void redrawAll() {
        redrawAll = true;
    }

    /**
     * The fight starts with its whole HUD drawn.
     */
    public static void prepareGameScreen() {
        GameScreen.resetState();
    }

    /**
     * The saved choice (selectedChoice), -1 before the first run's choice.
     */
    public static int getSelectedChoice() {
        return selectedChoice;
    }

    /**
     * Setting 16 is the choice (language): the value of the saved choice, or -1 (the phone's
     * locale) when none is saved.
     */
    public static int getSetting(int key) {
        return selectedChoice >= 0 ? choiceValues[selectedChoice] : -1;
    }

    /**
     * Loads the texts of language value (an index of languageCodes, -1 for the phone's locale).
     */
    public static void applySetting(int value) {
        languageIndex = value;
        applyLocale();
    }

    /**
     * Keeps choice index and saves it at once, so the first-run choice is asked only once.
     */
    private static void selectChoice(int index) {
        selectedChoice = index;
        saveState();
    }

    /**
     * Starts a menu's entries from the entries the current screen's layout lists.
     */
    private static void buildMenuItems(int menu) {
        int[] layout = menuLayouts[currentScreen()];
        setEntryCount(menu, 0);
        for (int i = 6; i + 2 < layout.length; i += 3) {
            int index = getEntryCount(menu);
            writeSlotOp(menu, index, layout[i + 1]);
            writeByte(menu, 41 + index, (byte) layout[i + 2]);
            appendSlot(menu, layout[i]);
        }
    }

    /** Text id of menu entry index. */
    public static void writeRowEntry(int menu, int index, int textId) {
        writeShort(menu, 13 + 2 * index, (short) textId);
    }

    /** Kind of menu entry index: 0 push, 1 clear and push, 2 show, 3 back, 4 action. */
    public static void writeSlotOp(int menu, int index, int kind) {
        writeByte(menu, 33 + index, (byte) kind);
    }

    public static int getItemType(int menu, int index) {
        return readByte(menu, 33 + index);
    }

    public static int getItemTarget(int menu, int index) {
        return readByte(menu, 41 + index);
    }

    /**
     * Starts a run: the fighter grid comes first. alt picks where the grid's confirm leads
     * (returnToAlt) and the delay rule of startSlotSetup (altMode).
     */
    public static void start(boolean alt) {
        returnToAlt = alt;
        altMode = alt;
        slotSetupStarted = true;
        runInProgress = true;
        // The grid sits right on the menu, also when a confirmation's 358 has left three screens.
        clearState();
        pushHistory(GameConstants.MENU_STATE);
        showScreen(GameConstants.FIGHTER_SELECT);
    }

    /**
     * Runs the current fighter's run again from its first fight.
     */
    public static void restart() {
        slotSetupStarted = true;
        // startSlotSetup's screen takes the grid's place right on the menu, as after start.
        clearState();
        pushHistory(GameConstants.MENU_STATE);
        pushHistory(GameConstants.FIGHTER_SELECT);
        startSlotSetup();
    }

    /**
     * Goes on with the run in progress (loadState restores a saved one): its next fight, or its
     * ending once its last fight is won.
     */
    public static void resume() {
        if (runInProgress) {
            // A run loadState restored knows its fighter by runFighter alone.
            selectedSlot = runFighter;
            setSlotPair(runFighter, getKindFor(runFighter));
            if (isFinalLevel()) {
                GameScreen.showLevel(runFighter);
            } else {
                startNextFight(false);
            }
        } else {
            // The run is over (or none was started): back to the menu alone.
            clearState();
            showScreen(GameConstants.MENU_STATE);
        }
    }

    /**
     * Blocks the calling thread for ms milliseconds.
     */
    private static void waitMillis(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * The eight bytes every PNG file starts with.
     */
    private static final byte[] signature = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};

    /*
     * Game screen logic kept entirely in static fields: it handles tutorial and menu keys, sets up
     * slot rounds, runs fighter scripts and draws fighter cards, stat bars and framed cells. Key
     * handlers change cursors, point pools and held-arrow flags, and the draw methods later read those
     * same flags to pick which images to show. Slot setup takes two calls: the first starts a level
     * pick, and the next one sets the round count and the delay screen. Random picks scan up to five
     * candidates and choose one by its rank among the eligible ones. Text output is built by filling
     * numbered text buffers with values and then drawing them by id.
     */
	/**
	 * Acts only for tutorial 0, while lessonIndex is not 2 and pendingSince is negative.
	 * Step 0 waits until key codes 11 and 12 have both been seen and step 1 until 13 and 14 have,
	 * in any order, since the flags persist. Step 2 counts presses of the key stored at index 4 of
	 * the step row in index 5: the first press plays sound 2, the second plays sound 1 and the
	 * third completes the step.
	 */
	private static void checkTutorialStep(int listener, int fighter, int code) {
		if (!(lessonIndex == 2 || pendingSince >= 0)) {
			switch (lessonIndex) {
				case 0:
					switch (bottomRow) {
						case 0:
							switch (code) {
								case 11:
									key11Pressed = true;
									break;
								case 12:
									key12Pressed = true;
									break;
								default:
									break;
							}

							if (key12Pressed && key11Pressed) {
								endRound();
							}
							break;
						case 2:
							if (code == missionTable[lessonIndex][bottomRow][4]) {
								missionTable[lessonIndex][bottomRow][5]++;
								if (missionTable[lessonIndex][bottomRow][5] < 3) {
									playSound(3 - missionTable[lessonIndex][bottomRow][5]);
								} else {
									endRound();
								}
							}
							break;
						case 1:
							switch (code) {
								case 13:
									key13Pressed = true;
									break;
								case 14:
									key14Pressed = true;
									break;
								default:
									break;
							}

							if (key13Pressed && key14Pressed) {
								endRound();
							}
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}

			if (bottomRow < missionTable[lessonIndex].length) {
				return;
			}

		}
	}

	/**
	 * Stat allocation keys. An increase moves a point from freePoints into the selected row only
	 * if points remain and the row is below 50, and a decrease only goes back down to
	 * adjustMin[row]. Up and down wrap rows from 0 to 4 and back, and they clear the held flags
	 * that drawStatBar uses for pressed arrow images. The status bit is refreshed after every key,
	 * handled or not.
	 */
	public static void handleMenuKey(int item, int input) {
		switch (KeyEventQueue.toKeyCode(input)) {
			case 6:
			case 14:
				if (selectedRow < 3) {
					int row = selectedRow;
					if (freePoints > 0 && adjust[row] < 50) {
						adjust[row]++;
						freePoints--;
					}
				}
				increaseHeld = true;
				break;
			case 5:
			case 12:
				if (selectedRow < 3) {
					int row = selectedRow;
					if (adjust[row] > adjustMin[row]) {
						adjust[row]--;
						freePoints++;
					}
				}
				decreaseHeld = true;
				break;
			case 3:
			case 10:
				decreaseHeld = false;
				increaseHeld = false;
				selectedRow--;
				if (selectedRow < 0) {
					selectedRow = 4;
				}
				break;
			case 4:
			case 16:
				decreaseHeld = false;
				increaseHeld = false;
				selectedRow++;
				if (selectedRow >= 5) {
					selectedRow = 0;
				}
				break;
			default:
				break;
		}
		updateStatusBit();
	}

	/**
	 * Returns true when the screen is left or the key is not handled, and false when it only moved
	 * the cursor. Left and right cycle the cursor through 0 to 4 - lockedCount; with lockedCount
	 * 1, left from 0 goes to 3. Down reaches 3 from 0 or 1 only when lockedCount is below 2, and
	 * reaches 4 from 2 only when it is 0; up takes 3 back to 1 and 4 back to 2.
	 */
	public static boolean handleScreenKey(int item, int input) {
		switch (KeyEventQueue.toKeyCode(input)) {
			case 1:
			case 7:
			case 13:
				// The picked fighter's ladder is set up; the screen shown next leads to its first
				// fight.
				selectedSlot = menuCursor;
				restart();
				if (!returnToAlt) {
					returnToPrevious(GameConstants.MAIN_SCREEN);
					return true;
				} else {
					returnToPrevious(GameConstants.ALT_SCREEN);
					return true;
				}
			case 2:
				popHistoryState();
				return false;
			case 3:
			case 10:
				switch (menuCursor) {
					case 3:
						menuCursor = 1;
						break;
					case 4:
						menuCursor = 2;
						return false;
					default:
						break;
				}
				break;
			case 4:
			case 16:
				switch (menuCursor) {
					case 0:
					case 1:
						if (lockedCount < 2) {
							menuCursor = 3;
							return false;
						}
						break;
					case 2:
						if (lockedCount == 0) {
							menuCursor = 4;
							return false;
						}
						break;
					default:
						break;
				}
				break;
			case 5:
			case 12:
				if (menuCursor < 1) {
					menuCursor = 5 - lockedCount - 1;
					return false;
				}
				menuCursor--;
				return false;
			case 6:
			case 14:
				if (menuCursor < 5 - lockedCount - 1) {
					menuCursor++;
					return false;
				}
				menuCursor = 0;
				return false;
			default:
				return true;
		}
		return false;
	}

	/**
	 * The first call only marks setup as started and starts a level pick. Later calls set up a
	 * round for selectedSlot: a timing index of 7 gives 7 / 3 + 3 = 5 rounds.
	 */
	private static void startSlotSetup() {
		if (slotSetupStarted) {
			final int slot = selectedSlot;
			final int rounds = findTimingIndex(getExperience(slot)) / 3 + 3;
			setSlotPair(slot, getKindFor(slot));
			roundCount = rounds;
			runFighter = slot;
			roundIndex = 0;
			stageKind = levelOf(slot);
			stageProgress = 0;
			stageScore = 0;
			lastPick = -1;
			// Kinds 0, 2 and 3 leave delay unassigned here, so the screen depends on whatever
			// value delay holds after selectNextIndex.
			switch (getKindFor(runFighter)) {
				case 0:
				{
					selectNextIndex(4);
					break;
				}
				case 1:
				{
					delay = (altMode) ? -1 : 32;
					break;
				}
				case 2:
				{
					selectNextIndex(2);
					break;
				}
				case 3:
				{
					selectNextIndex(3);
					break;
				}
				default:
				{
					delay = -1;
					break;
				}
			}
			int screen;
			if (delay == -1) {
				screen = GameConstants.SLOT_READY_SCREEN;
			} else {
				screen = GameConstants.SLOT_DELAY_SCREEN;
			}
			returnToPrevious(screen);
			return;
		}
		slotSetupStarted = true;
		startNextFight(false);
	}

	/**
	 * Every call raises the level by one more step, because spawnCount is added before it is
	 * incremented.
	 */
	private static void chooseNextSlot() {
		int eligible = 0;
		spawnLevel = clampIndex(levelOf(spawnSource) + spawnCount);
		for (int i = 0; i < 5; i++) {
			if (isNotExcluded(i)) {
				eligible++;
			}
		}
		// Pick a random eligible slot, -1 when there is none
		int index = 0;
		// The result of randomInt is used as a rank among eligible slots. With slots 1, 3 and 4
		// eligible, rank 2 stops at slot 4, and a rank the scan never reaches ends with -1.
		int target = randomInt(0, eligible);
		int seen = 0;
		while (true) {
			if (index >= 5) {
				index = -1;
				break;
			}
			if (isNotExcluded(index)) {
				if (target == seen) {
					break;
				}
				seen++;
			}
			index++;
		}
		spawnTarget = index;
		spawnParticles(spawnSource, spawnTarget, spawnLevel);
		spawnCount++;
		refreshSlots(true);
		if (bonusBase >= 0) {
			// With a total of 45 and bonusBase 3, this shows 45 * 10 / 100 + 3 = 7, never more
			// than the total itself.
			int total = getTrackLength(1);
			setVitalityValue(1, Math.min(total * 10 / 100 + bonusBase, total));
		}
	}

	/**
	 * Uses the same rank scan as chooseNextSlot, over moves allowed in the current round. The
	 * level is the slot level plus randomInt(0, 2), clamped and floored at 0. Text 135 marks
	 * the final round, when roundIndex equals roundCount - 1, and the dialog shows the round
	 * counting from 1.
	 */
	private static void startNextFight(boolean stackable) {
		int slotIdx = runFighter;
		int level = levelOf(slotIdx);
		int round = roundIndex;
		int eligible = 0;
		for (int i = 0; i < 5; i++) {
			if (checkMoveAllowed(i, round)) {
				eligible++;
			}
		}
		// Pick a random allowed move, -1 when there is none
		int pick = 0;
		int target = randomInt(0, eligible);
		int count = 0;
		while (true) {
			if (pick >= 5) {
				pick = -1;
				break;
			}
			if (checkMoveAllowed(pick, round)) {
				if (target == count) {
					break;
				}
				count++;
			}
			pick++;
		}
		pickedMove = pick;
		pickLevel = clampIndex(level + randomInt(0, 2));
		if (pickLevel < 0) {
			pickLevel = 0;
		}
		spawnParticles(slotIdx, pickedMove, pickLevel);
		int lastRound;
		if (roundIndex != roundCount - 1) {
			lastRound = 0;
		} else {
			lastRound = 1;
		}
		int textId;
		if (lastRound == 0) {
			textId = 133;
		} else {
			textId = 135;
		}
		GameScreen.showDialog(selectedSlot, pickedMove, pickLevel, textId, roundIndex + 1, stackable);
		restartStage(GameConstants.LADDER_FIGHT, true);
		// Stored only after restartStage, so that call still sees the previous pick in lastPick.
		lastPick = pickedMove;
		saveState();
	}

	// Runs a weighted random entry of a fighter's script; negative actions jump to another entry
	private static void runScript(int fighter, int entry) {
		int total = 0;
		// Pass 0 adds up the positive weights of every record in the entry and then turns the
		// total into a random number below it. Pass 1 subtracts weights in the same order and acts
		// on the first record that brings the total to zero or below. If no record has a positive
		// weight, nothing runs.
		for (int pass = 0; pass != 2; pass++) {
			int next;
			// A record is an action byte, then column bytes that are each followed by
			// scriptValueCounts[column] value bytes, ending in -1. A further -1 in the action position
			// ends the entry.
			for (int pos = entryRefs[entry] & 0xFFFF; scriptBytes[pos] != -1; pos = next + 1) {
				next = pos + 1;
				byte column = scriptBytes[next];
				int weight = 0;
				for (; column != -1; column = scriptBytes[next]) {
					// The fighter's slotState row chooses which value byte after each column
					// counts toward the weight.
					weight += scriptBytes[next + slotState[fighter][column] + 1];
					next += scriptValueCounts[column] + 1;
				}
				if (weight > 0) {
					if (pass != 0) {
						total -= weight;
						// With weights 3, 0 and 5 the total is 8: a draw of 0 to 3 picks the first
						// record and 4 to 7 picks the third, as the zero weight is skipped.
						if (total <= 0) {
							byte head = scriptBytes[pos];
							// A negative action jumps to another entry, so -3 runs entry 2 with a
							// fresh draw.
							if (head < 0) {
								runScript(fighter, -1 - head);
								return;
							}
							int state = -1;
							byte action = scriptBytes[pos];
							switch (action) {
								case 0:
									break;
								case 1:
									if (mirroredSides[fighter]) {
										state = 2;
										break;
									}
									state = 1;
									break;
								case 2:
									if (!mirroredSides[fighter]) {
										state = 2;
										break;
									}
									state = 1;
									break;
								case 3:
									if (random.nextInt() % 2 == 0) {
										state = 3;
										break;
									}
									state = 4;
									break;
								case 4:
									state = 5;
									break;
								case 5:
									startTimer(fighter);
									break;
								default:
									if (hasLink(fighter, 6) && receiveAction(fighter, 4, action - 10) && hasCountdown(fighter)) {
										setFighterState(fighter, 6, -1);
									}
									break;
							}
							if (state != -1) {
								int refresh;
								// State 5 is set without refreshObjectState; every other state is
								// refreshed.
								if (state == 5) {
									refresh = 0;
								} else {
									refresh = 1;
								}
								setFighterState(fighter, state, -1);
								if (refresh != 0) {
									refreshObjectState(fighter, state);
									return;
								}
							}
							return;
						}
					} else {
						total += weight;
					}
				}
			}
			if (total != 0) {
				total = Math.abs(random.nextInt()) % total;
			}
		}
	}

	/**
	 * A negative fighter draws that pose and then text 146. A locked fighter is shown as pose -1
	 * unless singleCardMode is set, or confirmPending is set on the unmirrored side. The name is
	 * centred at y + 35, with the subtitle one title-font height plus 1 pixel below it.
	 */
	private static void drawFighterCard(Graphics graphics, int fighter, int x, int y, boolean mirrored, int subtitleId, boolean highlighted) {
		int shown;
		if (fighter >= 0) {
			if (!isFighterUnlocked(fighter)) {
				if (confirmPending && !mirrored) {
					shown = fighter;
				} else if (!singleCardMode) {
					shown = -1;
				} else {
					shown = fighter;
				}
			} else {
				shown = fighter;
			}
		} else {
			shown = fighter;
		}
		drawLayout(graphics, shown, mirrored, x, y + 27, highlighted);
		if (fighter >= 0) {
			if (shown >= 0) {
				int textY = y + 35;
				String name = stringAt(nameTextIds[fighter]);
				int titleFont = fontIds[0];
				drawString(titleFont, name, x - stringWidth(titleFont, name) / 2, textY);
				String subtitle;
				if (confirmPending && !mirrored) {
					replaceSubstringWithInt(68, 383, 69, 15);
					subtitle = stringAt(383);
				} else {
					subtitle = stringAt(subtitleId);
				}
				int subtitleFont = fontIds[1];
				drawString(subtitleFont, subtitle, x - stringWidth(subtitleFont, subtitle) / 2, textY + getHeight(titleFont) + 1);
			} else if (!confirmPending || mirrored) {
				int variant;
				// Fighters 2 and 3 use variants 2 and 3 and every other fighter uses 0, so the
				// formatted value is 3, 4 or 1.
				switch (fighter) {
					case 2:
						variant = 2;
						break;
					case 3:
						variant = 3;
						break;
					case 4:
						variant = 0;
						break;
					default:
						variant = 0;
						break;
				}
				replaceSubstringWithInt(138, 395, 139, variant + 1);
				setText(lockedCardLabel, 395);
				wrapText(lockedCardLabel, 70);
				drawItem(lockedCardLabel, x - getItemWidth(lockedCardLabel) / 2, y - getItemHeight(lockedCardLabel) / 2);
				return;
			}
			return;
		}
		int font = fontIds[0];
		int textX = x - stringWidth(font, stringAt(146)) / 2;
		drawString(font, stringAt(146), textX, y + 35);
	}

	/**
	 * Pose 4 moves 7 pixels toward the unmirrored left and shares layer 1 with pose 1. Mirroring
	 * measures the anchor from the other edge: with frameWidth 40 and anchorX 12, the origin
	 * becomes 28. Pose -1 draws like pose 0 but in frame mode 1, and highlighting only applies
	 * when unmirrored.
	 */
	public static void drawLayout(Graphics graphics, int pose, boolean mirrored, int x, int y, boolean highlighted) {
		int layer = 0;
		switch (pose) {
			case 4:
			{
				int shift;
				if (!mirrored) {
					shift = -7;
				} else {
					shift = 7;
				}
				x += shift;
			}
			// falls through: pose 4 uses layer 1 too
			case 1:
				layer = 1;
				break;
			default:
				break;
		}

		int width = frameWidth;
		int originX = anchorX;
		int originY = anchorY;
		if (mirrored) {
			originX = width - originX;
		}
		int drawY = y - originY;
		int poseIndex = -1;
		int drawX = x - originX;
		int frameMode;
		if (!mirrored && highlighted) {
			frameMode = 2;
		} else {
			frameMode = 0;
		}
		int partId = 12;
		switch (pose) {
			case -1:
				frameMode = 1;
				// falls through
			case 0:
				poseIndex = 1;
				break;

			case 1:
			case 3:
				poseIndex = 2;
				partId = 13;
				break;

			case 2:
				partId = 9;
				poseIndex = 0;
				break;

			case 4:
				poseIndex = 3;
				partId = 11;
				break;

			default:
				break;
		}

		for (int i = 0; i != recordRows[layer].length; i++) {
			int part = recordRows[layer][i];
			// Only parts matching the pose's part id, or part 15, get a new frame; a result of -1
			// leaves the current frame unchanged.
			if (part == partId || part == 15) {
				int frame = layoutByte(layer + 5, i, frameMode);
				if (frame != -1) {
					applyLevel(part, frame);
				}
			}
		}
		drawGlyphRun(poseSprites[poseIndex], graphics, mirrored, partColors, recordRows[layer], 0, drawX, drawY, frameWidth);
	}

	/**
	 * The bar is 71 by 9 pixels with 69 pixels inside, and it scales values out of 50. A value of
	 * 25 gives 25 * 100 / 50 = 50 percent, which is 69 * 50 / 100 = 34 pixels. The selected bar
	 * gets a larger backing box, centred on the bar, and side arrows that switch to the held image
	 * while the key is held.
	 */
	private static void drawStatBar(Graphics graphics, int x, int y, int labelId, int formatId, int tokenId, int valueTextId, int baseValue, int value, boolean selected) {
		int boxHeight;
		int boxWidth;
		int color;
		int font;
		if (selected) {
			boxHeight = 13;
			boxWidth = 75;
			color = 16777215;
			font = fontIds[0];
		} else {
			boxWidth = 73;
			font = fontIds[1];
			color = 9079434;
			boxHeight = 11;
		}
		int barX = x + 1;
		int barY = y + getHeight(font) - 1;
		graphics.setColor(color);
		graphics.fillRect(barX + 71 / 2 - boxWidth / 2, barY + 9 / 2 - boxHeight / 2, boxWidth, boxHeight);
		graphics.setColor(0);
		graphics.fillRect(barX, barY, 71, 9);
		int inner = 71 - 2;
		int baseLength = inner * (baseValue * 100 / 50) / 100;
		int valueLength = inner * (value * 100 / 50) / 100;
		// keep a raised value visible over the base bar
		if (value > baseValue && valueLength == baseLength) {
			baseLength--;
		}
		// The value bar is drawn first and the base bar on top of it, so only the part above the
		// base keeps the value image.
		drawTiled(graphics, 655371, barX + 1, barY + 1, valueLength, -1);
		drawTiled(graphics, 655370, barX + 1, barY + 1, baseLength, -1);
		if (selected) {
			int leftX;
			int leftY;
			int leftIcon;
			if (decreaseHeld) {
				leftX = barX - getImageWidth(1638414) - 3;
				leftY = barY + 9 / 2 - getImageHeight(1638414) / 2;
				leftIcon = 1638414;
			} else {
				leftIcon = 1638413;
				leftX = barX - getImageWidth(1638413) - 3;
				leftY = barY + 9 / 2 - getImageHeight(1638413) / 2;
			}
			int rightY;
			int rightX;
			int rightIcon;
			if (!increaseHeld) {
				rightY = barY + 9 / 2 - getImageHeight(1638415) / 2;
				rightX = barX + 71 + 3;
				rightIcon = 1638415;
			} else {
				rightY = barY + 9 / 2 - getImageHeight(1638416) / 2;
				rightIcon = 1638416;
				rightX = barX + 71 + 3;
			}
			drawImage(graphics, leftIcon, leftX, leftY, 0);
			drawImage(graphics, rightIcon, rightX, rightY, 0);
		}
		replaceSubstringWithInt(formatId, valueTextId, tokenId, value);
		drawString(font, stringAt(labelId), x, y);
		// The value text is right-aligned to x + 73, the same width as the unselected box.
		int valueX = x + 73 - stringWidth(font, stringAt(valueTextId));
		drawString(font, stringAt(valueTextId), valueX, y);
	}

	/**
	 * The text is centred on the screen; when selected, an arrow sits 6 pixels to each side,
	 * centred on the line height.
	 */
	private static void drawCenteredTitle(Graphics graphics, int y, int textId, boolean selected) {
		int font;
		if (!selected) {
			font = fontIds[1];
		} else {
			font = fontIds[0];
		}
		int width = stringWidth(font, stringAt(textId));
		int height = getHeight(font);
		int textX = getScreenWidth() / 2 - width / 2;
		drawString(font, stringAt(textId), textX, y);
		if (selected) {
			int leftX = textX - 6 - getImageWidth(655367);
			int arrowY = y + height / 2 - getImageHeight(655367) / 2;
			drawImage(graphics, 655367, leftX, arrowY, 0);
			drawImage(graphics, 655368, textX + width + 6, arrowY, 0);
		}
	}

	//draw a framed cell
	public static void drawFrame(Graphics graphics, int size, int flags, int x, int y) {
		// Bit 1 draws a background sprite centred at x + 16, y + 16, before the borders so they
		// are drawn over it.
		if ((flags & 1) != 0) {
			drawImage(graphics, 1638405, x + 16 - getImageWidth(1638405) / 2, y + 16 - getImageHeight(1638405) / 2, 0);
		}
		graphics.setColor(0);
		graphics.drawRect(x - 1, y - 1, size + 1, size + 1);
		// Bit 2 draws a two-pixel border in colour -1; without it there is a single grey ring.
		if ((flags & 2) != 0) {
			graphics.setColor(-1);
			graphics.drawRect(x - 2, y - 2, size + 3, size + 3);
			graphics.drawRect(x - 3, y - 3, size + 5, size + 5);
		} else {
			graphics.setColor(9079434);
			graphics.drawRect(x - 2, y - 2, size + 3, size + 3);
		}
		// Bits 4 and 8 both put an icon under the cell, and bit 4 wins when both are set.
		if ((flags & 0xc) != 0) {
			int icon;
			if ((flags & 4) != 0) {
				icon = 1638418;
			} else {
				icon = 1638419;
			}
			drawImage(graphics, icon, x - 2, y + size + 4, 0);
		}
		if ((flags & 0x30) != 0) {
			drawImage(graphics, 1638417, x - 2, y - 4, 32);
		}
	}

	/**
	 * The header text is picked by how many values fillSlotValues reports: 2 or 3 get their own
	 * header, and any other count uses 326. Placeholders 200 to 202 in text 399 are filled with
	 * kind names, one per reported value. Text 399 has to be complete before it is put into text
	 * 377 at rowB, next to the stat value at rowA.
	 */
	private static void showEntryInfo(int slot, int entry, int rowA, int rowB) {
		int[] values = new int[3];
		int statValue = getStatValue(slot, entry);
		int count = fillSlotValues(slot, entry, values);
		int headerId;
		switch (count) {
			case 2:
				headerId = 327;
				break;
			case 3:
				headerId = 328;
				break;
			default:
				headerId = 326;
				break;
		}
		setBuilderText(399, stringAt(headerId));
		if (count >= 1) {
			replaceSubstringWithString(399, 399, 200, resolveTextId(mapId(values[0])));
		}
		if (count >= 2) {
			replaceSubstringWithString(399, 399, 201, resolveTextId(mapId(values[1])));
		}
		if (count >= 3) {
			replaceSubstringWithString(399, 399, 202, resolveTextId(mapId(values[2])));
		}
		replaceSubstringWithString(377, 377, rowA, statValue);
		replaceSubstringWithString(377, 377, rowB, 399);
	}

	/**
	 * The 4-byte records sit after the last section, at its offset plus three times its length,
	 * and the byte at slot + 3 gives how many there are. A record matches when byte 0 equals the
	 * unit's current frame and byte 1 equals kind. The result is its position relative to slot, or
	 * 0 when nothing matches.
	 */
	public static int findEntryOffset(int unit, int kind) {
		final int slot = currentAnimation[unit];
		final int unitFrame = currentFrame[unit];
		final byte attachCount = byteBuffer[slot + 3];
		final int last = frameCountOf(slot) - 1;
		int offset = slotOffset(slot, last) + averageStep(slot, last) * 3;

		for (int i = 0; i < attachCount; i++) {
			int pos = offset + i * 4;
			if (byteBuffer[slot + pos + 1] == kind && byteBuffer[slot + pos + 0] == unitFrame) {
				return pos;
			}
		}
		return 0;
	}


    /*
     * Draws and lays out game screens: table-cell text, glyph runs mapped to sprite frames, and a
     * scrolling progress band. It also loads sprite sheet blocks into the shared byteBuffer, scans PNG
     * chunks, allocates and fills record slots, builds substituted strings, clamps scroll offsets,
     * handles keys, and steps turns on timers. Almost all state is static and shared. The cell layout
     * fields must be set before drawAlignedText runs, and loadSpriteData must fill byteBuffer before
     * drawGlyphRun reads it. resetLevel seeds the turn fields, which updateTimers then drives through
     * advanceTurn once a pending delay runs out.
     */
    
	public static void drawAlignedText(final int tableId,final int row,final int start,final int length,final int x,final int y)
	{
		// Flag 17 of the table selects alignment: 0 is left, 1 is right, and any other value
		// centers the text.
		final byte align=readByte(tableId,17);
		// The cell is the layout wrapText caches for the text it draws.
		final int colSpace=wrapWidth;
		final int colWidth=DisplayUtil.colWidth;
		final int drawAtY=offsetX+y;
		final int font=textFont;
		final int rowStep=lineHeight;
		// Rows are lineHeight tall, counted down from offsetX+y. For example, lineHeight 12,
		// offsetX 20, y 0 and row 3 give a band from 56 to 68.
		final int drawAtStartY=rowStep*row+drawAtY;
		final int drawAtEndY=rowStep+drawAtStartY;
		final String str=currentText;
		final Graphics g=GameCanvasScreen.getInstance().getGraphics();
		// Skips rows that lie wholly outside the clip. A row that only touches the clip edge
		// counts as outside.
		if (drawAtEndY<=g.getClipY()||drawAtStartY>=g.getClipY()+g.getClipHeight())
			return;

		int drawFromX;
		// Measures only the substring that will be drawn, so the alignment matches the drawn text.
		final int strWidth=stringWidth(font,str,start,length);
		switch (align)
		{
			case 0:
				{
					// 靠左
					drawFromX=x+colWidth;
				}
				break;
			// Right alignment ends the text at x+colWidth+wrapWidth. With x 0, colWidth 4,
			// wrapWidth 60 and a 30-pixel string, drawing starts at 34.
			case 1:
				{
					// 靠右
					drawFromX=x+colWidth+colSpace-strWidth;
				}
				break;
			// Centering puts the string midpoint at the cell midpoint. The same numbers as above
			// give 4+30-15=19.
			default:
				{
					// 居中
					drawFromX=x+colWidth+colSpace/2-strWidth/2;
				}
				break;
		}

		drawString(font,str,start,length,drawFromX,drawAtStartY);
	}

	
	public static void drawGlyphRun(final int base, final Graphics graphics, final boolean mirror, final int[] srcMap, final int[] dstMap, final int frame, final int x, final int y, final int width)
	{
		// Each glyph record is three bytes in byteBuffer: the glyph code, the x offset, then the y
		// offset. count records start at slotOffset(base,frame)+base.
		final int count=averageStep(base,frame);
		final int offs=slotOffset(base,frame);
		int xIndex=offs+base+1;
		int yIndex=offs+base+2;
		int codeIndex=base+offs+0;
		int glyphKey;
		for (int idx=0; idx<count; idx++)
		{
			glyphKey=byteBuffer[codeIndex];
			// Java bytes are signed, so adding 256 turns -128..-1 into 128..255 and each record
			// byte reads as 0..255.
			if (glyphKey<0)
				glyphKey=256+glyphKey;
			int map;
			int found=-1;
			// the highest range whose start is not above the glyph code maps it into its sprite bank
			for (int j=dstMap.length-1; j!=-1; j--)
			{
				if (j>=srcMap.length||glyphKey<srcMap[j])
					continue;
				map=j;
				if (dstMap[map]!=-1)
					found=((dstMap[map]<<16)|(glyphKey-srcMap[map]));
				break;
			}
			if (found!=-1)
			{
				int glyphX=byteBuffer[xIndex];
				int glyphY=byteBuffer[yIndex];
				if (glyphX<0)
					glyphX=256+glyphX;
				if (glyphY<0)
					glyphY=256+glyphY;
				
				int flip=0;
				// Mirroring reflects the glyph inside the run width. With width 100, glyph x 10
				// and frame width 20, the glyph is drawn at x 70 with flip 1.
				if (mirror)
				{
					flip=1;
					glyphX=width-(glyphX+getImageWidth(found));
				}
				drawSprite(graphics,found,flip,x+glyphX,y+glyphY,0);
			}
			yIndex+=3;
			codeIndex+=3;
			xIndex+=3;
		}
	}

	
	public static boolean loadSpriteData(final int sheet,final int record)
	{
		// Byte 0 of the 26-byte record in layoutRecords picks the content id of the resource to
		// open.
		final DataInputStream is=openRecordStream(contentIds[layoutRecords[record*26+0]]);
		if (is!=null)
		{
			// When the resource opens, the method returns true even if a later read throws,
			// because IOExceptions are only printed.
			loadRecordValues(record,spriteParams[sheet]);
			// Records 5 and up load at offset 0. Lower records use a separate region per sheet:
			// sheet 0 starts at 251 and sheet 1 at 6351.
			int ofs=((record>=5)?0:(6100*sheet+250+1));
			try
			{
				// The header is width and x anchor (both unsigned), the y anchor (anchorYs) and
				// mode (both signed), then the frame count and block count.
				int sheetWidth=(byte)is.read();
				int anchor=(byte)is.read();
				if (sheetWidth<0)
					sheetWidth=256+sheetWidth;
				if (anchor<0)
					anchor=256+anchor;
				DisplayUtil.sheetWidths[sheet]=sheetWidth;
				DisplayUtil.anchors[sheet]=anchor;
                DisplayUtil.anchorYs[sheet]=(byte)is.read();
                DisplayUtil.sheetModes[sheet]=(byte)is.read();
				final byte frameCount=(byte)is.read();
				final byte blockCount=(byte)is.read();
				// frameDefs holds one size byte per frame, followed by two length bytes per block.
				byte[] frameDefs=new byte[frameCount+(2*blockCount)];
				is.readFully(frameDefs);
				final int[] sizes=new int[frameCount];
				// sizes keeps each bank's first glyph code, the running sum of the sizes before it:
				// drawGlyphRun's srcMap
				int first=0;
				for (int idx=0; idx!=frameCount;idx++)
				{
					int size;
					if (frameDefs[idx]<0)
						size=256+frameDefs[idx];
					else
						size=frameDefs[idx];
					sizes[idx]=first;
					first+=size;
				}
				int block=0;
				frameSizes[sheet]=sizes;
				blockOffsets[sheet]=new short[blockCount];
				// (frameDefs.length-frameCount)/2 equals blockCount, so the loop reads exactly one
				// data block per declared length.
				while(block<(frameDefs.length-frameCount)/2)
				{
					// Block lengths are little-endian. The bytes 0x10 and 0x02 give 0x0210, which
					// is 528 bytes copied into byteBuffer.
					final int blockLength=((frameDefs[frameCount+block*2+1]&255)<<8)|(frameDefs[frameCount+block*2]&255);
					try
					{
						is.readFully(byteBuffer,ofs,blockLength);
					}
					catch (final IOException ex)
					{
						// A failed block read is only printed. The offset still advances by the
						// declared length, so later blocks keep their positions.
						ex.printStackTrace();
					}
					// Offsets are stored as short, so they read back correctly only while they
					// stay within the short range.
					blockOffsets[sheet][block]=(short)ofs;
					ofs+=blockLength;
					block++;
				}
			}
			catch (final IOException ex)
			{
				ex.printStackTrace();
			}
			return true;
		}
		return false;
	}

	
    /**
     * Scans the PNG chunks for the palette and the image data.
     */
    private void parseArchive(final byte[] data,final int dataLen,final int chunkInfo,final byte[] headInfo)
    {
            // Keeps the whole PNG byte array, which later readers index through pixelPos and
            // baseline2.
            glyphTops=data;
            for (int i=0;i<8;i++)
            {
                if (glyphTops[i]!=signature[i])
                {
                }
            }
            // In PNG, the IHDR chunk follows the 8-byte signature, and its width and height sit at
            // bytes 16 and 20.
            imageWidth=readBigEndianInt(glyphTops,16);
            imageHeight=readBigEndianInt(glyphTops,20);
            pixelPos=-1;
            baseline2=-1;
            int pos=8;
            // Each chunk is a 4-byte length, a 4-byte type, the data, then a 4-byte CRC.
            while (pos<dataLen)
            {
                int chunkLength=readBigEndianInt(glyphTops,pos);
                pos+=4;
                int type=readBigEndianInt(glyphTops,pos);
                pos+=4;
                if (pixelPos==-1&&type==1347179589)// "PLTE"
                {
                    // PLTE stores 3 bytes per colour, so a 48-byte chunk gives 16 entries.
                    // pixelPos points at the first entry.
                    paletteSize=chunkLength/3;
                    pixelPos=pos;
                }
                else if (baseline2==-1&&type==1229209940)// "IDAT"
                {
                    baseline2=pos;
                }
                else if (baseline2!=-1 && pixelPos!=-1)
                    break;
                // chunk data followed by its CRC
                pos+=chunkLength+4;
            }
            if (pixelPos== -1)
            {
            }
            if (baseline2== -1)
            {
            }

            // Reads the first three bytes of IDAT data to test for the header layout checked
            // below.
            final int b0=glyphTops[baseline2] & 255;
            final int b1=glyphTops[baseline2+1]& 255;
            final byte b2=glyphTops[baseline2+2];
           
            // zlib header followed by a stored (uncompressed) final block
            final int compressed;
            if (b0==120&&b1==156&&b2==1)
                 compressed=0;
            else
                 compressed=1;
           
            // Without headInfo the frame count is 1. Otherwise the first byte is read unsigned, so
            // 0xFF gives 255.
            int count=1;
            if (headInfo!=null)
                 count=headInfo[0]&255;
            glyphHeights=headInfo;
            frameCount=count;
    }

   
    public void flushPending()
    {
           // The transfer runs only while paletteSize is still 0. The increment at the end means
           // later calls just count up.
           if (paletteSize==0&&elements.size()!=0)
           {
                   Enumeration queued=elements.elements();
                   while (queued.hasMoreElements())
                   {
                          DisplayUtil receiver=next;
                          Object element=queued.nextElement();
                          // If next has no holes (currentRow 0), the element is appended.
                          // Otherwise it fills the first null entry and currentRow drops by one.
                          if (receiver.currentRow==0)
                          {
                                 receiver.elements.addElement(element);
                          }
                          else
                          {
                                 for (int i=0;i<receiver.elements.size();i++)
                                 {
                                        if (receiver.elements.elementAt(i)==null)
                                        {
                                               receiver.elements.setElementAt(element,i);
                                               receiver.currentRow--;
                                               break;
                                        }
                                 }
                          }
                   }
                   // The local list is always emptied, including elements that found no null entry
                   // in next.
                   elements.removeAllElements();
           }
           paletteSize++;
    }

    
    public static boolean resetSlot(final int handle)
    {
           // Returns false and changes nothing when isValid(handle) is false. Otherwise it writes the
           // item type to byte 5 and zeroes fields 10Alt, 11 and 12.
           if (isValid(handle))
           {
                  final int type=getItemType(handle);
                  writeByte(handle,5,(byte)type);
                  setMenuEntryCount(handle,0);
                  writeSlot11(handle,0);
                  setMenuEntryCount(handle,0);
                  writeSlot12(handle,0);
                  return true;
           }
           return false;
    }

   
    public static boolean appendSlot(final int handle,final int value)
    {
           // getEntryCount gives the number of stored entries. Only indices 0..7 are written, so a
           // count of 7 stores one last value, moves the count to 8, and the next call returns
           // false.
           final int stored=getEntryCount(handle);
           if (stored<8)
           {
                  writeRowEntry(handle,stored,value);
                  setMenuEntryCount(handle,stored+1);
                  return true;
           }
           return false;
    }

   
    public static int allocPairEntry(final int imageId,final int value)
    {
           // Takes a slot from range (2,10). A result of 0 means no slot, and the method returns 0
           // if either allocation or insertion fails.
           final int record=allocSlotInRange(2,10);
           if (record==0||!assignRecord(record,imageId,value))
                  return 0;
           return record;
    }

   
    public static int allocLabel(final int textId,final int value)
    {
           // Copies the whole string textId, from 0 to its length, into a slot from range (1,13).
           final int length=stringAt(textId).length();
           final int record=allocSlotInRange(1,13);
           if (record==0||!configureText(record,textId,0,length,value))
                  return 0;
           return record;
    }

   
    public static int allocNamedLabel(final int textId,final int value)
    {
           final int record=allocSlotInRange(12,18);
           final String text=stringAt(textId);
           if (record==0)
           {
                   return 0;
           }
           // Field 17 is set to 2 before the text is written, so it holds 2 even when the string
           // write fails and 0 is returned.
           setTextAlign(record,2);
           if (configureText(record,textId,0,text.length(),value))
                  return record;
           return 0;
    }

   
    public static void initTables(final boolean reset){
		if (reset)
			resetBattle();
		// Pushes state commands (25,0), (16,2) and (10,0) before the command lists: bank 10 holds
		// the menus' scrollbars, arrows and bars (the results' experience bar, the sheet's stats).
		pushStateCommand(25,0);
		pushStateCommand(16,2);
		pushStateCommand(10,0);
		// unitSlots and unitSlotsCopy hold equal slot lists but are separate arrays. tenUnitSlots
		// holds ten slots in a different order.
		final int[] unitSlots={unitSlotOf(0,0),unitSlotOf(1,0),unitSlotOf(0,1),unitSlotOf(0,3),unitSlotOf(1,3),unitSlotOf(0,2),unitSlotOf(1,2)};
		final int[] unitSlotsCopy={unitSlotOf(0,0),unitSlotOf(1,0),unitSlotOf(0,1),unitSlotOf(0,3),unitSlotOf(1,3),unitSlotOf(0,2),unitSlotOf(1,2)};
        final int[] tenUnitSlots={unitSlotOf(0,0),unitSlotOf(1,0),unitSlotOf(0,2),unitSlotOf(1,2),unitSlotOf(0,1),unitSlotOf(0,3),unitSlotOf(0,4),unitSlotOf(1,4),unitSlotOf(0,5),unitSlotOf(1,5)};
		insertRun(15,unitSlots,unitSlots.length);
		insertRun(12,unitSlotsCopy,unitSlotsCopy.length);
		insertRun(13,tenUnitSlots,tenUnitSlots.length);
		insertRun(9,unitSlots,unitSlots.length);
		insertRun(11,unitSlots,unitSlots.length);
		// The queued banks are loaded at once, with no progress bar (-1).
		loadBanks(-1);
	}

	
	
	public static void restartStage(final int playState,final boolean applyPlayerEntry)
	{
		// The phase, active flag and tick counter are set before resetLevel runs, so that call
		// sees the new stage values.
		stagePhase=3;
		stageActive=true;
		stageTicks=0;
		// endRound scores the rounds of a ladder fight (screen 1) only
		gameMode=playState;
		resetLevel();
		if (applyPlayerEntry)
		{
			applyEntry(targetColumn);
		}
        // The computer's side gets spawnParticles' opponent and stats before loading starts;
        // applyEntry gave the player's side its fighter's.
        initSlot(0,targetRow,depthLimit,secondOffset,thirdOffset,firstOffset);
        GameCanvasScreen.getInstance().startLoading(targetColumn,targetRow,playState,true);
	}

	public static void replaceSubstringWithInt(final int stringId,final int bufferId,final int searchId,final int value)
	{
		final String str=stringAt(stringId);
		final StringBuffer buffer=builderAt(bufferId);
		final String subStr=stringAt(searchId);
		final int indexOf=str.indexOf(subStr);
		final int orgSubLen=subStr.length();
		// The buffer is emptied first, so it holds only this result. When the search string is
		// absent, it ends up holding the original text.
		buffer.delete(0,buffer.length());
		if (indexOf<0)
		{
			buffer.append(str);
			return;
		}
		// Only the first occurrence is replaced. For example, "Lv %" with "%" and value 12 gives
		// "Lv 12".
		buffer.append(str.substring(0,indexOf));
		buffer.append(value);
		buffer.append(str.substring(indexOf+orgSubLen,str.length()));
	}

	
	public static void replaceSubstringWithString(final int oriStrID,final int strBufID,final int replaceSrcStrID,final int replaceDstStrID)
	{
		final String oriStr=stringAt(oriStrID);
		final StringBuffer strBuf=builderAt(strBufID);
		final String replaceSrcStr=stringAt(replaceSrcStrID);
		final int idx=oriStr.indexOf(replaceSrcStr);
		final int replaceSrcStrLen=replaceSrcStr.length();
		// Works like replaceSubstringWithInt, but the replacement is the string for
		// replaceDstStrID.
		strBuf.delete(0,strBuf.length());
		if (idx>=0)
		{
			strBuf.append(oriStr.substring(0,idx));
			strBuf.append(stringAt(replaceDstStrID));
			strBuf.append(oriStr.substring(idx+replaceSrcStrLen,oriStr.length()));
		}
		else
		{
			strBuf.append(oriStr);
		}
	}

	
	private static void selectItem(final int item,final int listIndex) {
		// menuIndex is updated after the page is rebuilt; the page starts on its first row.
		ItemMenu.setContent(item,menuLists[listIndex]);
		ItemMenu.refresh(item);
		menuIndex=listIndex;
		writeSlot11(item,0);
		// Label 245 marks the last item (index menuSize-1 or beyond). Any other item gets 244.
		final int label= menuIndex>=menuSize-1?245:244;
		ItemMenu.setLabel(item,label);
		needsRedraw=true;
	}

	
	public static void scrollHorizontal(final int slot,final int delta)
	{
		// With view 100 and content 250, the minimum is -150, so an offset of -140 scrolled by -20
		// clamps to -150. If content is shorter than the view, the minimum is positive and the
		// second clamp forces 0.
		final int minValue=gaugeValue-gaugeMax;
		scrollOffset+=delta;
		if (scrollOffset<minValue)
			scrollOffset=minValue;
		if (scrollOffset>0)
			scrollOffset=0;
		setContentOffset(scrollbarContent,getContentX(scrollbarContent),scrollOffset);
		needsRedraw=true;
	}

	
	private static void scrollVertical(final int slot,final int delta)
	{
		// Uses the same clamping as scrollHorizontal, but on the list fields and listTarget.
		final int minValue=barValue- barMax;
		listScrollOffset +=delta;
		if (listScrollOffset<minValue)
			listScrollOffset=minValue;
		if (listScrollOffset>0)
			listScrollOffset=0;
		setContentOffset(sliderContent,getContentX(sliderContent),listScrollOffset);
		needsRedraw=true;
	}

	
	public static void setMasked(final int handle, final boolean flag)
	{
		// The boolean is stored as 1 or 0 in byte 30.
		writeByte(handle,30,(byte)(flag?1:0));
	}

	
	public static int allocSlot()
	{
		// Takes a slot from range (25,14) and writes 0 to byte 13.
		final int handle=allocSlotInRange(25,14);
		writeByte(handle,13,(byte)0);
		return handle;
	}

	
	public static int allocSlotOf(final boolean flag)
	{
		int type;
		int size;
		byte listMode;
		// false uses range (28,24) with value 0, and true uses range (27,24) with value 1. Both
		// store the value in byte 19.
		if (!flag)
		{
			type=28;
			size=24;
			listMode=0;
		}
		else
		{
			type=27;
			size=24;
			listMode=1;
		}
		final int handle=allocSlotInRange(type,size);
		writeByte(handle,19,listMode);
		return handle;
	}

	
	public static boolean handleCommand(final int slot, final int input)
	{
		final int key=KeyEventQueue.toKeyCode(input);
		boolean handled = false;
		switch (key)
		{
			// Key 18 stops the MIDlet, and every other key opens the menu screen, so the method
			// always returns true.
			case 18:
				GameMIDlet.getInstance().stopRunning();
				handled=true;
				break;
            default:
                showScreen(GameConstants.MENU_STATE);
                handled=true;
                break;
		}
		return handled;
	}

	
	private static void playSound(final int repeatsLeft)
	{
		// With one repeat left, text 294 goes to message cell 0; any other count places 295.
		final int textId=(repeatsLeft==1)?294:295;
		GameScreen.placeSlot(textId,0);
	}

	
	private static void releaseItem(final int record)
	{
		final int cursorPos=readLowBits(record);
		// A positive cursor is moved back one, so 3 becomes 2. The multi-tap window is closed
		// either way.
		if (cursorPos>0)
		{
			setCursorPos(record,cursorPos-1);
		}
		closeTapWindow(record);
	}

	
	private static void processEvent(final int record)
	{
		// Field 11 links to another slot. 0 means no link, and then nothing happens.
		final int linked=readInt(record,11);
		if (linked!=0)
		{
			// Types 21 and 41 both hear the field's new text through DialogPanel.updateSubmitState.
			switch (getItemType(linked))
			{
				case 21:
					DialogPanel.updateSubmitState(linked,textOf(record));
					break;
				case 41:
					DialogPanel.updateSubmitState(linked,textOf(record));
					return;
				default:
					break;
			}
		}
	}

	
	public static void clearKeyFlag(final int slot, final int input)
	{
		switch (KeyEventQueue.toKeyCode(input))
		{
			// Codes 12 and 5 release the decrease key, codes 14 and 6 the increase key that
			// handleMenuKey holds, and other keys change nothing.
			case 12:
			case 5:
				decreaseHeld=false;
				break;

			case 14:
			case 6:
				increaseHeld=false;
				break;
		}
	}

	
	public static void handleKeyHold(final int slot, final int input)
	{
		final int code=KeyEventQueue.toKeyCode(input);
		final int entryIndex=readSlot10Alt(slot);
		final int action=getEntryValue(slot,entryIndex);
		final int kind=getItemType(slot,entryIndex);
		// Acts only when the selected entry's kind is 4 (an action). All four navigation codes then
		// pass that entry's action to dispatchNavigationKey.
		if (kind!=4)
		{
			return;
		}
		switch (code)
		{
			case 12:
			case 6:
				dispatchNavigationKey(slot,action);
				break;
			case 5:
			case 14:
				dispatchNavigationKey(slot,action);
				return;
		}
	}

	public static boolean handleInput(final int slot, final int input)
	{
		// Input is ignored while the slot is locked, the world is busy, or the slot is frozen.
		if (!lockedSlots[slot]&&!isRunning(worldId))
		{
			final int code=KeyEventQueue.toKeyCode(input);
			if (!frozenSlots[slot])
			{
				// Mapped key 9 sets object state 5, 12 sets 1 and 14 sets 2. The method returns
				// false on every path.
				switch (unmapId(code))
				{
					case 9:
						refreshObjectState(slot,5);
						break;
					case 12:
						refreshObjectState(slot,1);
						return false;
					case 14:
						refreshObjectState(slot,2);
						return false;
					default:
						break;
				}
			}
		}
		return false;
	}

	
	
	private static void advanceTurn()
	{
		// Column 2 never advances. Column 1 runs extra side updates on rows 1 and 2 before the
		// common row handling.
		if (lessonIndex==2)
			return;
		if (lessonIndex==1)
		{
			if (bottomRow==1)
			{
				updateSide(1,0,1);
				lastPressTimes[0]=Integer.MAX_VALUE;
				reinitializeSlot(0,8,3);
			}
			if (bottomRow==2)
			{
				updateSide(1,0,0);
			}
		}
		// Rows below 8 load their menu items and dispatch the two step values of that row. Row 8
		// and above end the column with a result screen.
		if (bottomRow<8)
		{
			loadMenuItems(bottomRow);
			// The row just loaded; finishStep leaves bottomRow there (endRound moves it on).
			final int loadedRow=bottomRow;
			finishStep();
			final int firstPage=missionTable[lessonIndex][loadedRow][0];
			final int secondPage=missionTable[lessonIndex][loadedRow][1];
			// menuSize is cleared before the dispatches, so they rebuild the menu from empty.
			menuSize=0;
			dispatchValue(firstPage);
			dispatchValue(secondPage);
			setPendingScreen(GameConstants.TUTORIAL_FIGHT);
			return;
		}
		finishStep();
		GameScreen.clearSlot(1);
		// The lesson is over: its practice rules end with it, as the pause menu's quit ends them.
		setEnabled(true);
		if (lessonIndex==0)
		{
			setPendingScreen(GameConstants.FIRST_RESULT_STATE);
			return;
		}
		if (lessonIndex==1)
		{
			setPendingScreen(GameConstants.SECOND_RESULT_STATE);
		}
	}

	
	public static void resetLevel()
	{
		// Starts at row 1 with no pending advance, and clears field 5 of every step in every
		// column.
		bottomRow=1;
		pendingSince=-1;
		turnCount=0;
		for (int lesson=0;lesson<missionTable.length;lesson++)
		{
			for (int lessonRow=0;lessonRow<missionTable[lesson].length;lessonRow++)
			{
				missionTable[lesson][lessonRow][5]=0;
			}
		}
		roundFlag=false;
		phaseFlag=false;
		stepFlag=false;
		eventFlag=false;
		cueFlag=false;
		hintFlag=false;
		key11ChainMade=false;
		// The single-key moves of keys 13 and 11 are found in the player's move rows, then the
		// follow-up each one has on the other key.
		key13Move=findSlotWithValue(selectedSlot,13);
		key13FollowUp=getSlotValueByType(selectedSlot,key13Move,11);
		key11Move=findSlotWithValue(selectedSlot,11);
		key11FollowUp=getSlotValueByType(selectedSlot,key11Move,13);
		resetAllTimers();
	}

	
	public static void resetState()
	{
		totalPoints=0;
		extraPoints=0;
		runInProgress=false;
		roundIndex=-1;
		previousSlot=-1;
		runFighter=-1;
		choiceIndex=-1;
		moveCount=0;
		hitCount=0;
		lossCount=0;
		passCount=0;
		// Each of the 5 fighters gets its defaults: no experience, and as free points the timing
		// sum up to its start index (what a CPU fighter of that level gets on its stats).
		for (int fighter=0;fighter<5;fighter++)
		{
			setField6(fighter,0);
			setGuardStat(fighter,thirdStats[fighter]);
			setVitalityStat(fighter,firstStats[fighter]);
			setPowerStat(fighter,secondStats[fighter]);
			setExperience(fighter,0);
			setFreePoints(fighter,sumTimingUpTo(fourthStats[fighter]));
			setField7(fighter,0);
		}
	}

	
	public static void applyPendingState(final int slot)
	{
		switch (selectedRow)
		{
			// Button row 3 applies adjust[0..2] as the three stats and the points left to
			// pendingSlot, saves, then pops the history state.
			case 3:
				setVitalityStat(pendingSlot,adjust[0]);
				setPowerStat(pendingSlot,adjust[1]);
				setGuardStat(pendingSlot,adjust[2]);
				setFreePoints(pendingSlot,freePoints);
				saveState();
				popHistoryState();
				break;
			case 4:
			{
				// Action 4 restores the saved parameters and state without applying them, and
				// marks them restored. Other actions do nothing.
				for (int i=0;i<3;i++)
				{
					adjust[i]=adjustMin[i];
				}
				freePoints=savedState;
				paramsRestored=true;
				popHistoryState();
				break;
			}
		}
	}

	
	public static void updateTimers()
	{
		if (pendingSince>=0)
		{
			final int known=currentTime();
			// The advance waits 2000 ms. While the pause menu is up, pendingSince moves to now-1900,
			// so another check passes 100 ms later. With pendingSince 1000 and now 3100, it becomes 1200 and
			// retries once now passes 3200.
			if (known-pendingSince>2000)
			{
				if (currentScreen()==GameConstants.PAUSE_MENU)
				{
					pendingSince=known-1900;
				}
				else
				{
					pendingSince=-1;
					advanceTurn();
				}
			}
		}
		resetPhase();
		// Fighter 1 is updated before fighter 0, and the turns tick only after both.
		updateFighter(1);
		updateFighter(0);
		TurnState.update();
		final int now=currentTime();
		// The displayed time is copied from elapsedOf(0) one second after a lag is seen. A new wait
		// then starts only while displayTimes[0] still lags.
		if (lastTickTime>=0&&now-lastTickTime>=1000)
		{
			displayTimes[0]=elapsedOf(0);
			lastTickTime=-1;
		}
		if (lastTickTime<0&&displayTimes[0]<elapsedOf(0))
		{
			lastTickTime=now;
		}
	}

	
	public static void drawProgressBar(final Graphics g)
	{
		final int tileWidth=getImageWidth(1638407);
		final int elapsedMs=(currentTime()-baseTime);
		// The band scrolls 20 pixels per second of elapsed time. Math.abs keeps the value
		// non-negative if the current time is before baseTime.
		final int mapX=Math.abs(elapsedMs*20/1000);
		final int spriteShift=mapX*2;
		// off wraps the shift within one frame width. With 2500 ms elapsed and a 32-pixel frame,
		// mapX is 50 and the band starts 18 pixels left and is drawn 18 pixels wider.
		final int off=mapX%tileWidth;
        // The clip is pushed and popped around the band, so only the scrolling band is limited to
        // the line area.
        GameCanvasScreen.pushClip(g);
        GameCanvasScreen.setClip(g,lineScreenX,lineScreenY,lineScreenW,lineScreenH);
        drawTiled(g,1638407,lineScreenX-off,lineScreenY,lineScreenW+off,lineScreenH);
        GameCanvasScreen.popClip(g);
		final int spriteWidth=SpriteAnimator.getFrameWidth(4);
		for (int i=0;i< spriteSlots.length;i++)
		{
            // Sprites shift by twice mapX, so they move at twice the band speed.
            SpriteAnimator.drawSprite(spriteSlots[i],g,-spriteShift,lineScreenY,0);
			// A sprite that has moved more than its width past the left edge is handed to
			// tickSound with a position just right of the view.
			if (SpriteAnimator.getPosX(spriteSlots[i])-spriteShift<-spriteWidth)
            {
				tickSound(i,lineScreenX+lineScreenW+spriteWidth,lineScreenW);
            }
		}
        drawTiled(g,1638409,lineScreenX,lineScreenY,lineScreenW,-1);
        // The lower overlay is placed so its frame ends at the bottom of the line area.
        drawTiled(g,1638408,lineScreenX,lineScreenY+lineScreenH- getImageHeight(1638408),lineScreenW,-1);
	}


    /*
     * Static helpers for a game display keep all their working state in shared static tables and
     * arrays, which the methods read and write by slot, row or fighter index. Resource data comes
     * through openRecordStream, which holds one forward-only DataInputStream per file and reopens it
     * whenever a caller asks for an earlier record. loadObject and readBlobPair use that stream to
     * build Enumeration instances and to read raw byte blobs. Other groups pack commands into
     * commandBuffer, read and grow container child lists, turn key codes into scrolling, pick a
     * language, decode arrays packed in strings and place sprites at random positions.
     */
    /**
     * Implements Enumeration; in the code here, instances are made only by loadObject, which reads a
     * header record into a byte array, passes it with a data record stream to the constructor, and
     * sets currentColumn to -1.
     */
    /**
     * Allocates a sprite slot on first use, then shows a random frame of sprite type 4 further
     * right as time passes. x = |(now - baseTime) * 20 / 1000| * 2 + minX + random[0, rangeX);
     * e.g. 500 ms after baseTime gives 10 * 2 = 20 plus minX. rangeX and lineScreenH minus the
     * frame height must be nonzero, because both are used as modulus divisors.
     */
    private static void tickSound(int slot, int minX, int rangeX) {
        if (spriteSlots[slot] < 0) {
            spriteSlots[slot] = SpriteAnimator.findFreeSlot();
        }

        SpriteAnimator.ensureSpriteType(spriteSlots[slot], 4);
        // Math.abs of nextInt() % n gives a value from 0 to n - 1 for a positive n.
        int frame = Math.abs(random.nextInt() % SpriteAnimator.getFrameCount(4));
        SpriteAnimator.setFrame(spriteSlots[slot], frame);
        int x = Math.abs((currentTime() - baseTime) * 20 / 1000) * 2 + minX;
        int height = SpriteAnimator.getFrameHeight(4);
        x = x + Math.abs(random.nextInt() % rangeX);
        int y = Math.abs(random.nextInt() % (lineScreenH - height));
        SpriteAnimator.setPosition(spriteSlots[slot], x, y);
    }

    /**
     * Acts only when bit value 4 is set in the slot's flags; the sprite id equals the slot number.
     */
    private static void emitSound(int slot) {
        if ((flagsTable[slot] & 4) != 0) {
            SpriteAnimator.ensureSpriteType(0 + slot, 0);
            int entry = findEntryOffset(slot, 1);
            int posY = 0;
            int posX = 0;
            // An entry of 0 means none was found, and the sprite is placed at (0, 0).
            if (entry != 0) {
                posX = offsetX(slot, entry);
                posY = offsetY(slot, entry);
                // mirroredSides mirrors the horizontal offset for this slot.
                if (mirroredSides[slot]) {
                    posX = -posX;
                }
            }

            SpriteAnimator.setPosition(0 + slot, posX, posY);
            if (matchesThreshold(slot, 3)) {
                GameScreen.startShake(10, 10, 400);
            }
        }
    }

    /**
     * Makes a type-3 tiled image item of image with flip kind. A negative itemWidth or height asks
     * for the image's own width or height. 0 means no item was made.
     */
    public static int createTiledSprite(int image, int kind, int itemWidth, int height) {
        if (itemWidth < 0) {
            itemWidth = getImageWidth(image);
        }

        if (height < 0) {
            height = getImageHeight(image);
        }

        int record = allocSlotInRange(3, 14);
        if (record != 0) {
            boolean placed = false;
            if (assignRecord(record, image, kind)) {
                setRange(record, itemWidth, height);
                placed = true;
            }

            if (placed) {
                return record;
            }
        }

        return 0;
    }

    /**
     * Returns the largest item height among the container's children, or 0 when it has none or all
     * heights are 0 or less.
     */
    public static int maxWidthOf(int container) {
        int count = getEntryCount(container);
        int max = 0;

        for(int i = 0; i < count; ++i) {
            int childHeight = getItemHeight(getChild(container, i));
            if (max < childHeight) {
                max = childHeight;
            }
        }

        return max;
    }

    /**
     * The value in thousandths of the maximum, capped at 1000, and 1 when the maximum is 0, which
     * avoids dividing by zero. Example: value 30 and max 120 give 250. The type 14 bar and the type
     * 25 gauge both take their ratio from here.
     */
    private static int permilleOf(int value, int max) {
        int permille = 1;
        if (max != 0) {
            permille = 1000 * value / max;
        }
        if (permille > 1000) {
            permille = 1000;
        }
        return permille;
    }

    /**
     * Releases the active children first, then marks the container itself inactive.
     */
    public static void removeChildren(int container) {
        int count = getEntryCount(container);

        for(int i = 0; i < count; ++i) {
            int child = getChild(container, i);
            if (hasFlagSet(child)) {
                releaseItemByType(child);
            }
        }

        endUpdate(container);
    }

    /**
     * beginUpdate marks the container active before its children are counted and typed.
     */
    public static void clearChildren(int container) {
        beginUpdate(container);
        int count = getEntryCount(container);

        for(int i = 0; i < count; ++i) {
            applyItemType(getChild(container, i));
        }

    }

    /**
     * An unset container gives false; a set container with no children gives true.
     */
    public static boolean allChildrenVisible(int container) {
        if (isAvailable(container)) {
            int count = getEntryCount(container);

            for(int i = 0; i < count; ++i) {
                if (!prepareItem(getChild(container, i))) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true when the fighter has no state row or when value appears in the row's list from
     * column 4; e.g. a list {7, 9, -1} matches 9 but not 8.
     */
    public static boolean hasLink(int fighter, int value) {
        if (fighterState[fighter] != 0) {
            for(int i = 4; fighterStats[fighterState[fighter]][i] != -1; ++i) {
                if (fighterStats[fighterState[fighter]][i] == value) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Resets slots 1 then 0 only on the first call after phase leaves 3, so repeated calls do
     * nothing.
     */
    public static void ensureMenuOpen() {
        if (phase != 3) {
            resetFighter(1);
            resetFighter(0);
            phase = 3;
        }

    }

    private static boolean isTitleSlot(int slot, int type) {
        if (type == 9 && getPower(slot) != maxHealthOf(slot)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares only baseline2 and cached; no other field is part of the comparison.
     */
    public boolean sameSlotAs(DisplayUtil other) {
        return baseline2 == other.baseline2 && cached == other.cached;
    }

    public static boolean isCategoryThree(int index) {
        return animationMode[index] == 3;
    }

    /**
     * Compares the time stored in the int at offset 22 of the slot with the current time.
     */
    private static boolean isTimeExpired(int slot) {
        return readInt(slot, 22) < currentTime();
    }

    /**
     * entryRecords holds 8 ints per fighter, and field 5 equal to 1 marks it unlocked.
     */
    public static boolean isFighterUnlocked(int index) {
        return entryRecords[index * 8 + 5] == 1;
    }

    /**
     * Reads the same short at offset 5 as getTileWidthOf.
     */
    public static int getPriceOf(int slot) {
        return readShort(slot, 5);
    }

    public static int getTileWidthOf(int slot) {
        return readShort(slot, 5);
    }

    public static int getOffsetXOf(int slot) {
        return readShort(slot, 3);
    }

    public static int getPaddingXOf(int slot) {
        return readShort(slot, 1);
    }

    public static int getFontBaseOf(int slot) {
        return allocPairEntry(slot, 0);
    }

    public static int getFont(int index) {
        return fontIds[index];
    }

    public static int getPlayerStatOf(int index) {
        return playerStats[index];
    }

    public static int getKindOf(int index) {
        return kinds[index];
    }

    public static int getStarCount(int index) {
        return roundsWon[index];
    }

    public static int getBaseFlagsOf(int index) {
        return flagsTable[index];
    }

    public static int getGroupOf(int index) {
        return groups[index];
    }

    public static int fighterOfSide(int index) {
        return fighterTypes[index];
    }

    public static int getRarityOf(int index) {
        return rarities[index];
    }

    public static int getWeightIndexOf(int index) {
        return weightIndices[index];
    }

    /**
     * Finds the first of the 10 slots whose list holds only the given value, meaning byte 5
     * matches and byte 6 is the -1 end mark; returns -1 if none does.
     */
    public static int findSlotWithValue(int row, int value) {
        for(int slot = 0; slot != 10; ++slot) {
            if (moveData[row][slot * 13 + 5] == value && moveData[row][slot * 13 + 6] == -1) {
                return slot;
            }
        }

        return -1;
    }

    /**
     * Maps type 9 to byte 12, 11 to byte 11 and 13 to byte 10; e.g. slot 2, type 11 reads index 2
     * * 13 + 11 = 37. Every other type returns -1.
     */
    public static int getSlotValueByType(int row, int slot, int type) {
        int column = -1;
        switch(type) {
            case 9:
                column = 12;
                break;
            case 10:
            case 12:
            default:
                return -1;
            case 11:
                column = 11;
                break;
            case 13:
                column = 10;
        }

        return moveData[row][slot * 13 + column];
    }

    /**
     * Returns how many values were written to out, which must hold at least 3 entries.
     */
    public static int fillSlotValues(int row, int type, int[] out) {
        switch(type) {
            case 2:
            case 3:
                // Types 2 and 3 read byte 5 of slot 0 or 1 and write that value twice.
                out[0] = out[1] = moveData[row][(type - 2 + 0) * 13 + 5];
                return 2;
            case 10:
                out[0] = 9;
                return 1;
            default:
                // Other types copy the list that starts at byte 5 of slot `type`, stopping at -1;
                // e.g. bytes {4, 7, -1} give out {4, 7} and return 2.
                int offset = type * 13 + 5;

                for(int count = 0; count != 3; ++count) {
                    byte value = moveData[row][offset];
                    if (value == -1) {
                        return count;
                    }

                    out[count] = value;
                    ++offset;
                }

                return 3;
        }
    }

    /**
     * Loads the two Enumeration objects, then creates four owner records, each given one pair of
     * bytes from glyphWidths. Always returns true; only NegativeArraySizeException is caught.
     */
    public static boolean loadFonts() {
        try {
            // Both ids have zero high bits, so header and data records come from file 0, and each
            // header is read before its data record, in ascending record order.
            fonts[1] = loadObject(1, 0);
            fonts[0] = loadObject(3, 2);

            for(int i = 0; i < 4; ++i) {
                byte first = glyphWidths[i * 2];
                byte second = glyphWidths[i * 2 + 1];
                int record = allocSlotInRange(8, 2);
                writeByte(record, 0, first);
                writeByte(record, 1, second);
                fontIds[i] = record;
            }
        } catch (NegativeArraySizeException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Record format: a marker byte; if it is 14, an int length and that many extra bytes; then an
     * int length and the main bytes. Returns {data, extra}, where extra is null without the
     * marker, or null on IOException.
     */
    public static byte[][] readBlobPair(int index, String name) {
        DataInputStream stream = openRecordStream(blobIds[index]);

        try {
            byte[] extra = null;
            if (stream.readByte() == 14) {
                int extraLength = stream.readInt();
                extra = new byte[extraLength];
                stream.readFully(extra, 0, extraLength);
            }

            int length = stream.readInt();
            byte[] data = new byte[length];
            stream.readFully(data, 0, length);
            return new byte[][]{data, extra};
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The header record is read completely before the data record is opened, because
     * openRecordStream hands out one shared stream per file and moves or reopens it. A header read
     * error leaves header null; a constructor IOException returns null.
     */
    private static DisplayUtil loadObject(int dataRecord, int headerRecord) {
        DataInputStream headerStream = openRecordStream(headerRecord);

        byte[] header;
        try {
            header = new byte[fileLengthOf(headerRecord)];
            headerStream.readFully(header);
        } catch (IOException e) {
            header = null;
            e.printStackTrace();
        }

        DataInputStream dataStream = openRecordStream(dataRecord);

        try {
            DisplayUtil result = new DisplayUtil(dataStream, header);
            result.currentColumn = -1;
            return result;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Deletes every record in enumeration order; the first exception is printed and ends the
     * deletion, leaving later records in place.
     */
    private static void deleteAllRecords(RecordStore store) {
        try {
            RecordEnumeration records = store.enumerateRecords(null, null, false);

            while(records.hasNextElement()) {
                store.deleteRecord(records.nextRecordId());
            }

            records.destroy();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears every instance whose index is not among the first keepCount entries of keep, then
     * requests garbage collection and sleeps 10 ms.
     */
    public static void releaseUnusedObjects(int[] keep, int keepCount) {
        nextInstance:
        for(int index = 0; index != instances.length; ++index) {
            for(int k = 0; k != keepCount; ++k) {
                if (keep[k] == index) {
                    continue nextInstance;
                }
            }

            instances[index] = null;
        }

        System.gc();
        int delay = 10;

        try {
            Thread.sleep((long)delay);
        } catch (Exception e) {
        }

    }

    /**
     * Closes all ten file streams and resets their positions, so the next openRecordStream for any
     * file starts from a fresh stream.
     */
    public static void clearScreen() {
        for(int file = 0; file != 10; ++file) {
            if (streams[file] != null) {
                try {
                    streams[file].close();
                } catch (IOException e) {
                }

                streams[file] = null;
                streamPositions[file] = 0;
            }
        }

        System.gc();
        int delay = 10;

        try {
            Thread.sleep((long)delay);
        } catch (Exception e) {
        }

    }

    /**
     * Opens a file stream only when none is open.
     */
    public static void ensureStreamOpen(int file) {
        if (streams[file] == null) {
            // The skip below calls streams[file], so this call must leave a new stream there; any
            // exception in the skip is swallowed.
            openStream(file);

            try {
                // skip the offset table at the start of the file
                streams[file].skipBytes(4 * (tableStarts[file + 1] - tableStarts[file]));
            } catch (Exception e) {
            }

            streamPositions[file] = 0;
        }

    }

    /**
     * Returns the shared stream positioned at the start of the record. The caller must read the
     * whole record before the next call, because the stored position is set to the record's end
     * without checking.
     */
    public static DataInputStream openRecordStream(int id) {
        // high 16 bits select the file, low 16 bits the record within it
        int file = id >> 16;
        int record = id & '\uffff';
        int start = recordOffsets[tableStarts[file] + record];
        // Streams only move forward, so a record before the current position needs the file closed
        // and reopened.
        if (streamPositions[file] > start) {
            try {
                streams[file].close();
            } catch (IOException e) {
            }

            streams[file] = null;
        }

        ensureStreamOpen(file);

        try {
            if (start != streamPositions[file]) {
                streams[file].skipBytes(start - streamPositions[file]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The record's end is the next record's start offset.
        streamPositions[file] = recordOffsets[tableStarts[file] + record + 1];
        return streams[file];
    }

    /**
     * Ignores keys when flag byte 13 is 1 but still returns true. Key codes 50, 56, 52 and 54 are
     * the MIDP number keys 2, 8, 4 and 6 and work alongside their mapped actions; 3 and 4 scroll
     * by the scrolled container's step (short 31), 5 and 6 by scrollAmount, with opposite signs.
     */
    public static boolean applyMoveKey(int slot, int keyCode) {
        boolean locked = false;
        if (readByte(slot, 13) == 1) {
            locked = true;
        }

        if (!locked) {
            int action = KeyEventQueue.toKeyCode(keyCode);
            if (action == 3 || keyCode == 50) {
                scrollHorizontal(slot, getScrollStep(scrollbarContent));
            }

            if (action == 4 || keyCode == 56) {
                scrollHorizontal(slot, -getScrollStep(scrollbarContent));
            }

            if (action == 5 || keyCode == 52) {
                scrollHorizontal(slot, scrollAmount);
            }

            if (action == 6 || keyCode == 54) {
                scrollHorizontal(slot, -scrollAmount);
            }
        }

        return true;
    }

    /**
     * Has no lock check; action 3 or key 2 scrolls by the negative vertical step, the reverse of
     * the sign in applyMoveKey, and action 4 or key 8 by the positive step. Always returns true.
     */
    public static boolean applyTurnKey(int slot, int keyCode) {
        int action = KeyEventQueue.toKeyCode(keyCode);
        if (action == 3 || keyCode == 50) {
            scrollVertical(slot, -getScrollStep(sliderContent));
        }

        if (action == 4 || keyCode == 56) {
            scrollVertical(slot, getScrollStep(sliderContent));
        }

        return true;
    }

    /**
     * Sums durations of rows from + 1 through to, excluding from; e.g. from 1, to 3 adds rows 2
     * and 3. Gives 0 when to is not above from.
     */
    public static int sumTimingRange(int from, int to) {
        int sum = 0;

        for(int i = from + 1; i <= to; ++i) {
            sum += frameTimings[i][1];
        }

        return sum;
    }

    /**
     * Sums durations of rows 0 through last inclusive.
     */
    public static int sumTimingUpTo(int last) {
        int sum = 0;

        for(int i = 0; i <= last; ++i) {
            sum += frameTimings[i][1];
        }

        return sum;
    }

    /**
     * Returns the last row whose threshold is at most value; e.g. thresholds {0, 100, 250} and
     * value 120 give 1. It also returns 0 when value is below the first threshold.
     */
    public static int findTimingIndex(int value) {
        int found = 0;

        int i;
        // found takes the index just tested as i advances, so it trails the failing index by one.
        for(i = 0; i < frameTimings.length && value >= frameTimings[i][0]; found = i++) {
        }

        return found;
    }

    /**
     * Adds lengths until the first entry of zero or less.
     */
    private static int totalRangeLength() {
        int total = 0;

        for(int i = 0; i < rangeTable.length; ++i) {
            int length = rangeTable[i][1];
            if (length <= 0) {
                break;
            }

            total += length;
        }

        return total;
    }

    /**
     * Returns the mapped id for a raw id while expanded; otherwise, or with no match, the id comes
     * back unchanged.
     */
    public static int mapId(int id) {
        if (expanded) {
            for(int i = 0; i < idRemap.length; ++i) {
                if (idRemap[i][1] == id) {
                    return idRemap[i][0];
                }
            }
        }

        return id;
    }

    /**
     * Ids 3 to 7 map to fixed values whether or not expanded is set; other ids use the reverse of
     * mapId's lookup.
     */
    private static int unmapId(int id) {
        switch(id) {
            case 3:
                return 10;
            case 4:
                return 16;
            case 5:
                return 12;
            case 6:
                return 14;
            case 7:
                return 13;
            default:
                if (expanded) {
                    for(int i = 0; i < idRemap.length; ++i) {
                        if (idRemap[i][0] == id) {
                            return idRemap[i][1];
                        }
                    }
                }

                return id;
        }
    }

    /**
     * Type 2 applies state 0 and type 3 applies state 1, then records the type and lays the slot
     * out again, returning 3; every other type is applied as the state itself and returns 5.
     */
    private static int setTypeState(int slot, int type) {
        if (type != 2 && type != 3) {
            setActionKind(slot, type);
            return 5;
        } else {
            int state;
            if (type == 2) {
                state = 0;
            } else {
                state = 1;
            }

            setActionKind(slot, state);
            pendingMoves[slot] = type;
            drawSlotFrame(slot);
            return 3;
        }
    }

    /**
     * Does nothing unless the fighter is already in the given state; state 5 also resets the
     * fighter to state 0 with -1.
     */
    public static void refreshObjectState(int fighter, int state) {
        if (fighterState[fighter] == state) {
            switch(state) {
                case 5:
                    stopAnimationLoop(fighter, currentScreen());
                    setFighterState(fighter, 0, -1);
                    break;
                default:
                    stopAnimationLoop(fighter, currentScreen());
            }
        }
    }

    /**
     * Mirrors the index when reversed; e.g. with 8 angles, index 2 becomes 5.
     */
    public static int adjustForDirection(int slot, int index, boolean reversed) {
        return reversed ? frameCountOf(slot) - index - 1 : index;
    }

    /**
     * Tries the exact code, then its first two characters, then "EN". A code shorter than two
     * characters with no exact match makes substring throw, and -1 is still possible if "EN" is
     * missing.
     */
    private static int languageIndexOf(String code) {
        int index = findLanguageCode(code);
        if (index == -1) {
            index = findLanguageCode(code.substring(0, 2));
            if (index == -1) {
                index = findLanguageCode("EN");
            }
        }

        return index;
    }

    private static int findLanguageCode(String code) {
        for(int i = 0; i != languageCodes.length; ++i) {
            if (code.equals(languageCodes[i])) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the last space at or before from that is not followed by punctuation, or -1 if there
     * is none; e.g. "Go now !" from 7 skips the space at 6 and returns 2.
     */
    private static int wordWrapPosition(String text, int from) {
        int space = text.lastIndexOf(32, from);
        // never break right before punctuation
        if (space >= 0 && text.length() > space + 1 && (text.charAt(space + 1) == '.' || text.charAt(space + 1) == ',' || text.charAt(space + 1) == '!' || text.charAt(space + 1) == '?' || text.charAt(space + 1) == ':' || text.charAt(space + 1) == ';')) {
            space = wordWrapPosition(text, space - 1);
        }

        return space;
    }

    /**
     * Format: a count char, a bit-width char, then count value chars. With a width of 4 the mask
     * is 15, so char 17 decodes to 15 - 17 = -2.
     */
    public static int[] decodeIntArray(int offset, String data) {
        char count = data.charAt(offset);
        int pos = offset + 1;
        char bits = data.charAt(pos);
        int mask = (1 << bits) - 1;
        int[] result = new int[count];
        ++pos;

        for(int i = 0; i < count; ++i) {
            int value = data.charAt(pos);
            ++pos;
            // values above the mask stand for negative numbers
            if (value > mask) {
                value = mask - value;
            }

            result[i] = value;
        }

        return result;
    }

    /**
     * Format: a count char followed by count value chars; e.g. 130 decodes to 127 - 130 = -3.
     */
    public static byte[] decodeByteArray(int offset, String data) {
        char count = data.charAt(offset);
        byte[] result = new byte[count];
        ++offset;

        for(int i = 0; i < count; ++i) {
            int value = data.charAt(offset);
            ++offset;
            // values above 127 stand for negative numbers
            if (value > 127) {
                value = 127 - value;
            }

            result[i] = (byte)value;
        }

        return result;
    }

    /**
     * side must be 0 or 1, since the other side is read as 1 - side. Mode 0, not mirrored, with
     * both sides on the same action becomes mode 2; items whose frame index is -1 keep their
     * current level.
     */
    public static void drawLayout(int side, Graphics graphics, boolean mirrored, int mode, int layer, int x, int y, int anchor) {
        int style;
        if (mode == 0 && !mirrored && fighterTypes[1 - side] == fighterTypes[side]) {
            mode = 2;
        }

        int action = fighterTypes[side];
        int[] items = spriteParams[side];
        int[] coords = frameSizes[side];
        style = sheetWidths[side];

        for(int i = 0; i != items.length; ++i) {
            int frame = layoutByte(action, i, mode);
            if (frame != -1) {
                applyLevel(items[i], frame);
            }
        }

        drawGlyphRun(layer, graphics, mirrored, coords, items, x, y, anchor, style);
    }

    /**
     * Appends code, count and the first count entries of run to loadQueue; e.g. a run of 2
     * advances queueEnd by 4. Nothing checks the queue's size.
     */
    public static void insertRun(int code, int[] run, int count) {
        int copied = 0;
        int index = queueEnd;
        loadQueue[index++] = code;
        loadQueue[index++] = count;

        for(; copied != count; ++index) {
            loadQueue[index] = run[copied];
            ++copied;
        }

        queueEnd = index;
    }

    /**
     * Always writes entry 0, adds entry 1 for flag bit 1 and entry 2 for bit 2, and fills in the
     * count afterwards; e.g. flags 3 write 3 entries and advance queueEnd by 5.
     */
    public static void pushStateCommand(int code, int flags) {
        // layout: command, entry count, entries
        int start = queueEnd;
        loadQueue[start] = code;
        int lengthIndex = start + 1;
        int index = lengthIndex + 1;
        loadQueue[index] = unitSlotOf(0, 0);
        ++index;
        if ((flags & 1) != 0) {
            loadQueue[index++] = unitSlotOf(1, 0);
        }

        if ((flags & 2) != 0) {
            loadQueue[index++] = unitSlotOf(2, 0);
        }

        loadQueue[lengthIndex] = index - lengthIndex - 1;
        queueEnd = index;
    }

    /**
     * Reads the mode byte before clearing the item's children and active state. Mode 1 only sends
     * command 11; any other mode centres the selected row in the target and sends 12.
     */
    public static void scrollToItem(int item) {
        byte mode = readByte(item, 19);
        KeyEventQueue.registerKeyHandler(item);
        clearChildren(item);
        addCurrentItem(item);
        int target = readInt(item, 20);
        short width = readShort(target, 5);
        if (mode == 1) {
            GameCanvasScreen.getInstance().session.fetchRanking(11);
        } else {
            GameCanvasScreen screen = GameCanvasScreen.getInstance();
            int row = screen.spritePool.playerRow - 1;
            // E.g. width 200, rowHeight 20 and selectedRow 3 (row 2) give 100 - 10 - 40 = 50.
            int offset = width / 2 - RecordListPainter.rowHeight / 2 - RecordListPainter.rowHeight * row;
            scrollHorizontal(target, offset);
            GameCanvasScreen.getInstance().session.fetchRanking(12);
        }
    }

    /**
     * Grows the container's width and height to fit the item but never shrinks them, then appends
     * the item to the child table, which has 4 bytes per child from offset 11; e.g. a third child
     * goes at offset 19. Always returns true.
     */
    public static boolean addChild(int container, int item) {
        int width = readShort(container, 5);
        int height = getBoxHeight(container);
        if (width < getItemWidth(item)) {
            width = getItemWidth(item);
        }

        if (height < getItemHeight(item)) {
            height = getItemHeight(item);
        }

        setSize(container, width, height);
        int count = getEntryCount(container);
        writeInt(container, count * 4 + 11, item);
        setEntryCount(container, count + 1);
        // A child added to a flagged container gets its item type applied unless it is flagged
        // itself.
        if (hasFlagSet(container) && !hasFlagSet(item)) {
            applyItemType(item);
        }

        return true;
    }

    /**
     * Draws every flagged child at the same point: the container's x plus dx and its y plus dy.
     */
    public static void drawBasicItem(int container, int dx, int dy) {
        int count = getEntryCount(container);
        int containerX = getPaddingXOf(container);
        int containerY = getOffsetXOf(container);

        for(int i = 0; i < count; ++i) {
            int child = getChild(container, i);
            if (hasFlagSet(child)) {
                drawItem(child, containerX + dx, containerY + dy);
            }
        }

    }


    /*
     * Keeps the program's shared state in static tables and offers helpers over it: fixed-offset
     * readers and writers for records that integer handles locate in byteBuffer, per-slot setup with a
     * three-entry history ring, option cycling by key code, and panel placement driven by the bits of
     * inputMask. startGame must run first, because it allocates byteBuffer, loads the first rows of
     * the value tables, builds random and the panel item, and returns the game handle or 0. On each
     * frame, updateFrame acts on inputMask bits and, when drawing, calls dispatchKeys. resetPhase
     * separately advances the two-point rotation kept in angles, radius and the center.
     */
    /**
     * Instances serve as Enumeration objects whose only per-instance state is cursor and total.
     * startGame creates two of them, stored in current and activeItems.
     */
   // Keeps the last three entries of a slot in a ring.
   private static void recordEntry(int slot, int arg, int value) {
      // The write index is computed before the counters change, so while filling it is the next
      // free cell. Once full, it is the oldest cell, which gets overwritten. For example, with
      // ringStarts 4 and counts 3, idx is (4+3)%3 = 1 and ringStarts becomes 5, so the oldest
      // entry now sits at 5%3 = 2.
      int idx = (ringStarts[slot] + counts[slot]) % 3;
      if (counts[slot] != 3) {
         counts[slot]++;
      } else {
         ringStarts[slot]++;
      }
      // The slot's current color index and color are copied into the ring, so later setupSlot
      // calls do not change entries already recorded.
      int color = currentAnimation[slot];
      int slotColor = currentFrame[slot];
      colorRows[slot][idx] = color;
      entryColors[slot][idx] = slotColor;
      entryArgs[slot][idx] = arg;
      entryValues[slot][idx] = value;
      entryTimes[slot][idx] = currentTime();
   }

   private static boolean checkMoveAllowed(int opponent, int fightIndex) {
      int limit = roundCount;
      // The last fight, roundCount-1, allows only one opponent per kind: 4 in kind 0, 2 in kind 2
      // and 3 in kind 3. Kind 1 and any other value fall through to the general test below.
      if (fightIndex >= limit - 1) {
         switch (getKindFor(ladderFighter)) {
            case 0:
               if (opponent == 4) {
                  return true;
               }

               return false;
            case 1:
            default:
               break;
            case 2:
               if (opponent == 2) {
                  return true;
               }

               return false;
            case 3:
               if (opponent == 3) {
                  return true;
               }

               return false;
         }
      }

      // This band also catches the last fight when its kind fell through above. The fight before
      // the last forbids the opponent the last fight would require. For example, with roundCount
      // 10, fightIndex 8, kind 0 and opponent 4, the result is false.
      if (fightIndex >= limit - 2) {
         switch (getKindFor(ladderFighter)) {
            case 0:
               if (opponent == 4) {
                  return false;
               }
               break;
            case 1:
            default:
               break;
            case 2:
               if (opponent == 2) {
                  return false;
               }
               break;
            case 3:
               if (opponent == 3) {
                  return false;
               }
         }
      }

      // An opponent that repeats lastPick is always refused. Any other opponent is decided by
      // isFighterUnlocked.
      return lastPick != opponent ? isFighterUnlocked(opponent) : false;
   }

   public static boolean navigateOption(int slot, int key) {
      // The option record is found through the byte at offset 5 of the slot. Its selected index is
      // at offset 11 and the option count at offset 10.
      int type = readByte(slot, 5);
      int optionRecord = packPair(type, slot);
      int selected = getSelectedIndex(optionRecord);
      int count = getEntryCount(optionRecord);
      switch (KeyEventQueue.toKeyCode(key)) {
         // Keys 3 and 10 step backwards, wrapping from 0 to count-1. With a count of 5, pressing
         // one of them at 0 gives 4. Returning false tells the caller the key was consumed.
         case 3:
         case 10:
            if (selected > 0) {
               selected--;
               writeSlot11(optionRecord, selected);
            } else {
               selected = count - 1;
               writeSlot11(optionRecord, selected);
            }

            return false;
         case 4:
         case 16:
            if (selected < count - 1) {
               selected++;
               writeSlot11(optionRecord, selected);
            } else {
               selected = 0;
               writeSlot11(optionRecord, selected);
            }

            return false;
         // Any other key is left unhandled and reported with true, so the caller can process it.
         default:
            return true;
      }
   }

   private static void releaseSlot(int slot) {
      // The range is read before it is reset to -1, -1. A second call therefore finds no range and
      // clears nothing, and a slot that never had a range skips the loop.
      int start = rangeTable[slot][0];
      int length = rangeTable[slot][1];
      rangeTable[slot][0] = -1;
      rangeTable[slot][1] = -1;
      if (start >= 0 && length > 0) {
         for (int pos = start; pos < start + length; pos++) {
            keyHistory[pos] = -1;
         }
      }
   }

   /**
    * Each of these accessors reads one fixed offset of the record at the handle. A name with Alt
    * reads the same offset as its twin without Alt, and Short, Double and the plain name choose
    * readShort, readInt or readByte.
    */
   public static int getSelectedIndex(int handle) {
      return readByte(handle, 11);
   }

   public static int getTextStart(int handle) {
      return readByte(handle, 11);
   }

   private static int readSlot12(int handle) {
      return readByte(handle, 12);
   }

   public static int readSlot12Alt(int handle) {
      return readByte(handle, 12);
   }

   public static int getEntryCount(int handle) {
      return readByte(handle, 10);
   }

   public static int readSlot10Alt(int handle) {
      return readByte(handle, 10);
   }

   public static int getTiledWidth(int handle) {
      return readShort(handle, 10);
   }

   public static int getTextId(int handle) {
      return readShort(handle, 9);
   }

   public static int getContentX(int handle) {
      return readShort(handle, 27);
   }

   private static int getSourceTextId(int handle) {
      return readShort(handle, 27);
   }

   public static int getExtentWidth(int handle) {
      return readShort(handle, 6);
   }

   public static int getListPanelWidth(int handle) {
      return readShort(handle, 6);
   }

   public static int getWrappedHeight(int handle) {
      return readShort(handle, 15);
   }

   public static int getScrollStep(int handle) {
      return readShort(handle, 31);
   }

   public static int getExtentHeight(int handle) {
      return readShort(handle, 8);
   }

   public static int getTextFieldHeight(int handle) {
      return readShort(handle, 8);
   }

   public static int getSliderHeight(int handle) {
      return readShort(handle, 7);
   }

   public static int getBoxHeight(int handle) {
      return readShort(handle, 7);
   }

   public static int getTiledHeight(int handle) {
      return readShort(handle, 12);
   }

   public static int getItemCount(int handle) {
      return readShort(handle, 13);
   }

   private static int getMaxTextLength(int handle) {
      return readInt(handle, 32);
   }

   public static int readSlot9(int handle) {
      return readByte(handle, 9);
   }

   public static int slotOffset(int handle, int index) {
      // The first byte of the pair at handle+4+index*2 is read as unsigned. For example, the byte
      // -56 becomes 200.
      int entry = byteBuffer[handle + 4 + index * 2 + 0];
      if (entry < 0) {
         entry += 256;
      }

      // The result is relative to the handle. It skips the 4-byte header and (frameCountOf+1)
      // two-byte pairs, then moves 3 bytes per entry. With 3 slots and entry 2, it gives 4 + 8 + 6
      // = 18.
      return 4 + (frameCountOf(handle) + 1) * 2 + entry * 3;
   }

   public static int slotByte(int handle, int entry) {
      // The second byte of the same pair is returned signed, without the unsigned correction that
      // slotOffset applies.
      return byteBuffer[handle + 4 + entry * 2 + 1];
   }

   public static int getEntryValue(int handle, int entry) {
      // Consecutive fields are two bytes apart starting at offset 13, so entry = 2 reads offset 17.
      // getChild below steps four bytes from offset 11 in the same way.
      return readShort(handle, 13 + entry * 2);
   }

   public static int getChild(int handle, int childIndex) {
      return readInt(handle, 11 + childIndex * 4);
   }

   public static int stringWidth(int handle, String text) {
      // Measures the whole string from 0 to its length. A null text throws NullPointerException at
      // text.length().
      return stringWidth(handle, text, 0, text.length());
   }

   public static void init(int left, int top, int areaWidth, int areaHeight) {
      // The rectangle and the starting tick are stored first. Every sprite slot then gets one
      // tickSound call with the new x and width.
      lineScreenX = left;
      lineScreenY = top;
      lineScreenW = areaWidth;
      lineScreenH = areaHeight;
      baseTime = currentTime();

      for (int i = 0; i < spriteSlots.length; i++) {
         tickSound(i, left, areaWidth);
      }
   }

   private static void setTapCycleIndex(int handle, int value) {
      // These three writers hand setSlotBits different fixed mask and shift pairs together with
      // the same value. The other writers narrow the value with a cast, so out-of-range input wraps:
      // 300 stored as a byte becomes 44, and 40000 stored as a short becomes -25536.
      setSlotBits(handle, 16128, (byte)8, value);
   }

   private static void setCharTableMode(int handle, int value) {
      setSlotBits(handle, 48, (byte)4, value);
   }

   private static void setCursorPos(int handle, int value) {
      setSlotBits(handle, 15, (byte)0, value);
   }

   private static void setTapGroupStart(int handle, int value) {
      writeByte(handle, 21, (byte)value);
   }

   public static void writeSlot11(int handle, int value) {
      writeByte(handle, 11, (byte)value);
   }

   private static void writeSlot11Alt(int handle, int value) {
      writeByte(handle, 11, (byte)value);
   }

   private static void writeSlot12(int handle, int value) {
      writeByte(handle, 12, (byte)value);
   }

   private static void writeSlot12Alt(int handle, int value) {
      writeByte(handle, 12, (byte)value);
   }

   public static void setTextAlign(int handle, int value) {
      writeByte(handle, 17, (byte)value);
   }

   public static void setEntryCount(int handle, int value) {
      writeByte(handle, 10, (byte)value);
   }

   public static void setMenuEntryCount(int handle, int value) {
      writeByte(handle, 10, (byte)value);
   }

   public static void setContentX(int handle, int value) {
      writeShort(handle, 27, (short)value);
   }

   public static int findPlayableRecord() {
      // 0 is the value meaning there is no record. A nonzero handle is returned only while
      // ListPanel reports it focused.
      int handle = allocSlotInRange(26, 49);
      if (handle != 0 && ListPanel.preparePanel(handle)) {
         return handle;
      } else {
         return 0;
      }
   }

   public static int openNewRecord() {
      boolean opened = false;
      int handle = allocSlotInRange(22, 36);
      if (handle != 0) {
         boolean result;
         if (isAvailable(handle)) {
            int slot = 0;
            int type = getItemType(handle);
            // The item type is written to offset 5 before the text-slot search. If every text slot
            // is taken, the record keeps this type even though 0 is returned.
            writeByte(handle, 5, (byte)type);

            while (slot != textBuffers.length) {
               if (textBuffers[slot] == null) {
                  // The StringBuffer's initial capacity comes from the int at offset 32 of the
                  // same record.
                  int size = getMaxTextLength(handle);
                  textBuffers[slot] = new StringBuffer(size);
                  break;
               }

               slot++;
            }

            if (slot != textBuffers.length) {
               // The claimed text slot's index goes to offset 15, and the flag and alternates are
               // reset only after a slot was found.
               writeByte(handle, 15, (byte)slot);
               setFlag(handle, false);
               resetSlotState(handle);
               result = true;
            } else {
               result = false;
            }
         } else {
            result = false;
         }

         opened = result;
      }

      if (opened) {
         return handle;
      } else {
         return 0;
      }
   }

   public static int getPanelWidth() {
      // The starting value is screenHeight, minus getFlagState when the extended flags are
      // present.
      int areaHeight = screenHeight;
      if (hasExtendedFlags()) {
         areaHeight -= getFlagState();
      }

      int hasLeftRight;
      // 153 covers bits 1, 8, 16 and 128, and 102 covers bits 2, 4, 32 and 64. After this block,
      // hasLeftRight is 1 if any bit of either group is set.
      if ((inputMask & 153) != 0) {
         hasLeftRight = 1;
      } else {
         hasLeftRight = 0;
      }

      if (hasLeftRight == 0) {
         int hasUpDown;
         if ((inputMask & 102) != 0) {
            hasUpDown = 1;
         } else {
            hasUpDown = 0;
         }

         hasLeftRight = hasUpDown != 0 ? 1 : 0;
      } else {
         hasLeftRight = 1;
      }

      if (hasLeftRight != 0) {
         int reserve;
         // Bit 4096 cancels the reserve. With inputMask 8, getItemHeight(panelItem) is subtracted; with
         // 4096|8, nothing is.
         if ((inputMask & 4096) != 0) {
            reserve = 0;
         } else {
            reserve = getItemHeight(panelItem);
         }

         areaHeight -= reserve;
      }

      return areaHeight;
   }

   public static void setScrollStep(int handle, int value) {
      writeShort(handle, 31, (short)value);
   }

   public static void setContentY(int handle, int value) {
      writeShort(handle, 29, (short)value);
   }

   public static void setScrollbarHeight(int handle, int value) {
      writeShort(handle, 5, (short)value);
   }

   public static void setMaxTextLength(int handle, int value) {
      writeInt(handle, 32, value);
   }

   public static void setScrolledPane(int handle, int value) {
      writeInt(handle, 7, value);
   }

   public static void setLinkedDialog(int handle, int value) {
      writeInt(handle, 11, value);
   }

   public static void setReturnScreen(int handle, int value) {
      writeInt(handle, 33, value);
   }

   private static void resumeAfterPause() {
      // Both resume paths set confirmFlag and show the RESUMED screen, and neither reads any other
      // state.
      confirmFlag = true;
      showScreen(ScreenIds.RESUMED);
   }

   private static void resumeGame() {
      confirmFlag = true;
      showScreen(ScreenIds.RESUMED);
   }

   private static void stopGame() {
      confirmFlag = false;
      showScreen(ScreenIds.STOPPED);
   }

   private static void pauseOrResume() {
      // ackFlag applies once: the first call after it is set shows the acknowledgement, clears the
      // flag and saves. Later calls behave like a plain resume.
      if (ackFlag) {
         showScreen(ScreenIds.ACKNOWLEDGED);
         ackFlag = false;
         saveState();
      } else {
         confirmFlag = true;
         showScreen(ScreenIds.RESUMED);
      }
   }

   public static int startGame() {
      int handle = allocSlotInRange(11, 91);
      if (handle != 0) {
         selection = -1;
         // The buffer is replaced on every start and the type order is reset to 0, 1, 3 before any
         // sprite data is loaded.
         byteBuffer = new byte[12450];
         typeOrder = new int[]{0, 1, 3};
         boolean ready;
         if (byteBuffer != null) {
            ready = true;
         } else {
            ready = false;
         }

         if (ready) {
            boolean loaded = false;
            if (loadSpriteData(0, 5)) {
               // After a successful load, row 0 of each value table becomes the current values.
               // Records 5 and 6 receive the two recordRows.
               primaryValue = primaryValues[0];
               secondaryValue = secondaryValues[0];
               tertiaryValue = tertiaryValues[0];
               activePattern = patternRows[0];

               for (int n = 0; n != 4; n++) {
                  presetValues[n] = presetRows[0][n];
               }

               for (int n = 0; n != 2; n++) {
                  loadRecordValues(n + 5, recordRows[n]);
               }
               // The profile poses keep record 5's blocks, bank starts and size: the fighters'
               // sheets replace slot 0's later, while byteBuffer 0..250 stays the poses'.
               poseSprites = blockOffsets[0];
               partColors = frameSizes[0];
               frameWidth = sheetWidths[0];
               anchorX = anchors[0];

               loaded = true;
            }

            ready = loaded;
         }

         if (ready) {
            boolean started = false;
            // Tables and the shared objects are rebuilt only after loading succeeded. If slot 20
            // is unavailable, this state stays in place but 0 is returned.
            initTables(false);
            history = new Vector();
            current = new DisplayUtil(false);
            activeItems = new DisplayUtil(false);
            gameHandle = handle;
            frameTotal = 0;
            enabledAxes = 3;
            if (initRecord(gameHandle, 20)) {
               int width = screenWidth;
               int label = allocSlotInRange(6, 13);
               if (label != 0) {
                  // The label record gets the screen width at offset 5, the value 14 at offset 7
                  // and a fixed color constant at offset 9.
                  writeShort(label, 5, (short)width);
                  writeShort(label, 7, (short)14);
                  writeInt(label, 9, 16711935);
                  if (!isAvailable(label)) {
                  }
               }

               // The panel item, label, random generator and step counter are created here, so
               // dispatchKeys, getPanelWidth and spawnParticles depend on this start having
               // completed.
               panelItem = allocPairEntry(655374, 0);
               titleText = allocLabel(8, fontIds[0]);
               random = new Random();
               stepCounter = 0;
               KeyEventQueue.registerKeyHandler(handle);
               started = true;
            }

            if (started) {
               return handle;
            }
         }
      }

      return 0;
   }

   // Splits the free points of the given level at random over the opponent's three stats.
   public static void spawnParticles(int player, int opponent, int opponentLevel) {
      int sum = 0;
      int limit = clampIndex(opponentLevel);
      targetColumn = player;
      targetRow = opponent;
      depthLimit = limit;
      int amount = sumTimingUpTo(depthLimit);
      int[] shares = new int[]{0, 0, 0};

      for (int n = 0; n < shares.length; n++) {
         // The remainder of nextInt lies between -99 and 99, so each weight after abs is between 0
         // and 99.
         shares[n] = Math.abs(random.nextInt() % 100);
         sum += shares[n];
      }

      int assigned = 0;

      for (int n = 0; n < shares.length; n++) {
         // Integer division rounds every share down. With amount 10 and weights 33, 33, 34 (sum
         // 100), each share is 3, so 9 are assigned and 1 is left over.
         shares[n] = amount * shares[n] * 100 / sum / 100;
         assigned += shares[n];
      }

      // what rounding left over goes to random shares
      while (assigned < amount) {
         int pick = Math.abs(random.nextInt() % shares.length);
         shares[pick]++;
         assigned++;
      }

      // The three final offsets add each share to the base tables entry for targetRow. Across the
      // three, exactly amount is added in total.
      firstOffset = firstStats[targetRow] + shares[0];
      secondOffset = secondStats[targetRow] + shares[1];
      thirdOffset = thirdStats[targetRow] + shares[2];
   }

   public static void resetPhase() {
      if (rotating) {
         // turn is half the difference of the two pointer deltas and grow is half their sum. For
         // deltas 40 and 20, turn is 10 and grow is 30.
         int turn = (pointerDeltas[0] - pointerDeltas[1]) / 2;
         int grow = (pointerDeltas[0] + pointerDeltas[1]) / 2;
         // A radius change outside 768 to 3072 is dropped, and the turn for that frame is dropped
         // with it.
         if (radius + grow <= 3072 && radius + grow >= 768) {
            radius += grow;
         } else {
            turn = 0;
         }

         // Each point only moves by its step while it stays within 30720 of the other point's
         // angle.
         if (Math.abs(difference(angles[0] + angleSteps[0], angles[1])) < 30720) {
            angles[0] += angleSteps[0];
         }

         if (Math.abs(difference(angles[1] + angleSteps[1], angles[0])) < 30720) {
            angles[1] += angleSteps[1];
         }

         // The heading snaps to the nearer of the two angles, and gap measures how far the other
         // one is from it.
         int nearest = Math.abs(difference(heading, angles[0])) < Math.abs(difference(heading, angles[1])) ? 0 : 1;
         heading = angles[nearest];
         int gap = difference(heading, angles[1 - nearest]);
         boolean apart;
         if (Math.abs(gap) < 3072) {
            apart = false;
         } else {
            apart = true;
         }

         if (apart) {
            // Closing only starts once the points have been apart for 150 ms. holdStart is -1
            // while no hold is running.
            if (holdStart != -1) {
               if (currentTime() - holdStart >= 150) {
                  // step grows by 35840 per second of time since the previous frame and never
                  // exceeds the gap. For a gap of 10240 and 100 ms, step is 3584, so each point
                  // moves 1792 toward the other.
                  int step = Math.min(Math.abs(gap), 35840 * (currentTime() - lastStepTime) / 1000);
                  int sign;
                  if (gap >= 0) {
                     sign = 1;
                  } else {
                     sign = -1;
                  }

                  step *= sign;
                  angles[nearest] = heading -= step / 2;
                  angles[1 - nearest] += step / 2;
               }
            } else {
               holdStart = currentTime();
            }

            lastStepTime = currentTime();
         } else {
            // When the points are within 3072 of each other, the hold resets and rotation stops.
            // This frame still applies the position updates below.
            holdStart = -1;
            rotating = false;
         }

         // The center moves along the heading by turn. Each product with sinValue or cosValue is
         // shifted right by 10.
         centerX += sinValue(heading) * turn >> 10;
         centerY += cosValue(heading) * turn >> 10;
         pointsX[0] = (radius * sinValue(angles[0]) >> 10) + centerX;
         pointsY[0] = (radius * cosValue(angles[0]) >> 10) + centerY;
         pointsX[1] = (radius * sinValue(angles[1]) >> 10) + centerX;
         pointsY[1] = (radius * cosValue(angles[1]) >> 10) + centerY;
         // Multiplication binds tighter than shift, so this is 20 times the product, shifted right
         // 20 bits in total. The second point uses -radius, which mirrors its offset and bound.
         offsets[0] = 20 * (radius * sinValue(angles[0] - heading)) >> 10 >> 10;
         bounds[0] = 20 * (radius * cosValue(angles[0] - heading)) >> 10 >> 10;
         offsets[1] = 20 * (-radius * sinValue(angles[1] - heading)) >> 10 >> 10;
         bounds[1] = 20 * (-radius * cosValue(angles[1] - heading)) >> 10 >> 10;
         // Deltas and steps are cleared so that each input is applied only once.
         pointerDeltas[1] = 0;
         pointerDeltas[0] = 0;
         angleSteps[1] = 0;
         angleSteps[0] = 0;
      }
   }

   public static void dispatchKeys() {
      int mask = inputMask;
      // Bit 4096 turns off all panel dispatch, just as it drops the reserve in getPanelWidth.
      if ((mask & 4096) == 0) {
         boolean horizontal;
         boolean vertical;
         if ((mask & 153) != 0) {
            horizontal = true;
         } else {
            horizontal = false;
         }

         if ((mask & 102) != 0) {
            vertical = true;
         } else {
            vertical = false;
         }

         if (horizontal || vertical) {
            // Both groups draw on the same row, which lies the item's height plus one above
            // screenHeight.
            int row = screenHeight - getItemHeight(panelItem) - 1;
            if (vertical && (enabledAxes & 2) != 0) {
               // The switch only matches single bits. Bit 64 alone selects 655373, bits 2, 4 or 32
               // alone select 655372, and several bits together match no case, but the item is
               // still drawn.
               switch (mask & 102) {
                  case 2:
                     setImage(panelItem, 655372);
                     break;
                  case 4:
                     setImage(panelItem, 655372);
                     break;
                  case 32:
                     setImage(panelItem, 655372);
                     break;
                  case 64:
                     setImage(panelItem, 655373);
                     break;
                  default:
                     break;
               }

               int item = panelItem;
               // The vertical group places the item against the right edge, at screenWidth minus
               // its width minus 1.
               drawItem(item, screenWidth - getItemWidth(item) - 1, row);
            }

            if (horizontal && (enabledAxes & 1) != 0) {
               switch (mask & 153) {
                  case 1:
                     setImage(panelItem, 655374);
                     break;
                  case 8:
                     setImage(panelItem, 655374);
                     break;
                  case 16:
                     setImage(panelItem, 655374);
                     break;
                  case 128:
                     setImage(panelItem, 655374);
                     break;
                  default:
                     break;
               }

               // The horizontal group draws at x = 1. When both groups are active, the item is
               // drawn twice, on the right first and then on the left.
               drawItem(panelItem, 1, row);
            }
         }
      }
   }

   public static void updateFrame(int item, boolean doDraw) {
      boolean pauseBit;
      if ((inputMask & 256) != 0) {
         pauseBit = true;
      } else {
         pauseBit = false;
      }

      boolean soundBit;
      if ((inputMask & 512) != 0) {
         soundBit = true;
      } else {
         soundBit = false;
      }

      boolean screenBit;
      // The character literal serves as an int bit mask. When its bit is set, the game updates and
      // paints, passing doDraw through.
      if ((inputMask & '耀') != 0) {
         screenBit = true;
      } else {
         screenBit = false;
      }

      // Bit 256 pauses sound and also sets pauseRequested. Bit 512 only pauses sound, and nothing
      // here clears pauseRequested.
      if (pauseBit) {
         pauseSound();
         pauseRequested = true;
      }

      if (soundBit) {
         pauseSound();
      }

      if (screenBit) {
         GameScreen.updateGame();
         GameScreen.paint(true, doDraw);
      }

      boolean clearFirst;
      if ((inputMask & 1024) != 0) {
         clearFirst = true;
      } else {
         clearFirst = false;
      }

      boolean clearSecond;
      if ((inputMask & 2048) != 0) {
         clearSecond = true;
      } else {
         clearSecond = false;
      }

      if (clearFirst) {
         drawBackground();
      }

      if (clearSecond) {
         drawBackground();
      }

      // State is set every frame, but key dispatch only happens on frames that draw.
      int activeValue = getActiveValue();
      drawItem(item, 0, activeValue);
      if (doDraw) {
         dispatchKeys();
      }
   }

   public static void playAnimation(int slot, int startedAt, int endAction, int animation, boolean reversed, int frameIndex) {
      // Configuration comes first and per-slot progress and completion are reset. completedFlags
      // is set when endAction equals 1.
      canCombo[slot] = false;
      slotModes[slot] = animation;
      slotFlags[slot] = reversed;
      animationEndAction[slot] = endAction;
      animationMode[slot] = 0;
      int slotMode = slotModes[slot];
      boolean mirrored = slotFlags[slot];
      boolean single;
      if (animationEndAction[slot] == 1) {
         single = true;
      } else {
         single = false;
      }

      currentAnimation[slot] = slotMode;
      frameStartTime[slot] = startedAt;
      animationDone[slot] = false;
      flippedFrames[slot] = mirrored;
      completedFlags[slot] = single;
      // currentAnimation and flippedFrames must already be stored, because they are read back from the
      // arrays. flagsTable then passes currentAnimation as the handle to slotByte, with the new color as
      // the index.
      currentFrame[slot] = adjustForDirection(currentAnimation[slot], frameIndex, flippedFrames[slot]);
      flagsTable[slot] = slotByte(currentAnimation[slot], currentFrame[slot]);
   }


    /*
     * Holds a large body of shared static state for a game screen, plus helpers that read and write
     * it. Layout metrics are derived from the screen size. Packed integers index into offset tables,
     * and bit fields are kept inside slot fields. Per-entry records hold eight ints each, and lookup
     * tables drive fixed-point trigonometry and CRC-32 checksums. Round and phase resets tie the two
     * sides (indices 0 and 1) to timers, vitality values and entry records. Timing changes flow
     * through a two-step pattern: advanceTimers accumulates a pending delta, and flushRun later
     * commits it into fields 3 and 4 of the pending entry. Instances act as item lists with a parent
     * link and per-instance glyph range tables.
     */
    /**
     * Most behaviour is static; an instance only owns an items Vector, a parent reference, a reference
     * count, and the parallel range arrays searched by glyphIndexOf.
     */
    /**
     * Size class 9 is the only class whose slot is also released in TurnState; every slot ends at
     * -1 regardless.
     */
    private static void releaseSizeClass(int slot) {
        if (actionKind[slot] == 9)
            TurnState.release(slot);
        actionKind[slot] = -1;
    }

    /**
     * Indices below 375 come from the fixed string cache; from 375 up the text is built fresh from
     * pageBuffers[i - 375], so a call allocates a new String each time.
     */
    public static String stringAt(int i) {
        if (i < 375)
            return stringCache[i];
        else
            return pageBuffers[i - 375].toString();
    }

    /**
     * Only valid for textId >= 375; a smaller textId gives a negative array index.
     */
    public static StringBuffer builderAt(int textId) {
        return pageBuffers[textId - 375];
    }

    public static int getTrackLength(int slot) {
        return GameTuning.balanceVitalityFactor * vitalityBase[slot];
    }

    /**
     * Zeroes slot field 11 before marking the entry completed, so the count never survives a
     * completion; always returns true.
     */
    public static boolean resetCompleted(int record) {
        writeSlot11(record, 0);
        return markCompleted(record);
    }

    /**
     * Returns false when nothing is pending. With the cursor (low 4 bits) at 0 it only clears the
     * pending flag; otherwise it deletes the character at that cursor, so the cursor must be below
     * the buffer length or deleteCharAt throws.
     */
    public static boolean deleteAtCursor(int record) {
        StringBuffer chars = stringFor(record);
        if (hasPendingFlag(record)) {
            if (readLowBits(record)==0) {
                setFlag(record, false);
                return true;
            } else {
                releaseItem(record);
                chars.deleteCharAt(readLowBits(record));
                processEvent(record);
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * A stored non-negative order value is returned directly; -1 means choose uniformly among
     * entries that pass isValidSlot. At least one must pass, or roll % validCount divides by zero.
     * Math.abs(roll % validCount) lies in 0..validCount-1, so the second loop always reaches a
     * match. Example: three valid slots and roll = -7 gives index 1, the second valid slot.
     */
    private static int pickRandomEntry(int orderIndex) {
        if (entryOrder[orderIndex]==-1) {
            int validCount = 0;
            int roll = random.nextInt();
            for (int slot = 0; slot < entryOrder.length; slot++) {
                if (entryOrder[slot] >= 0 && isValidSlot(entryOrder[slot]))
                    validCount++;
            }

            int seen = 0;
            int pick = Math.abs(roll % validCount);
            for (int slot = 0; slot < entryOrder.length; slot++) {
                if (entryOrder[slot] >= 0 && isValidSlot(entryOrder[slot])) {
                    if (seen == pick) {
                        return entryOrder[slot];
                    }
                    seen++;
                }
            }

            return -1;
        } else {
            return entryOrder[orderIndex];
        }
    }

    /**
     * While paused, the frozen elapsedTimes value is returned. Otherwise the result is wall-clock
     * time since lastTimestamps minus accumulatedTimes, truncated to int.
     */
    public static int elapsedOf(int timerIndex) {
        if (timerActive[timerIndex] > 0)
            return elapsedTimes[timerIndex];
        else
            return (int)((System.currentTimeMillis() - lastTimestamps[timerIndex]) - (long)accumulatedTimes[timerIndex]);
    }

    // angle is in degrees shifted left by 10 bits
    public static int cosValue(int fixedAngle) {
        // The arithmetic shift drops the 10 fraction bits, flooring negative angles. The remainder
        // keeps the sign of the dividend, so the two checks below bring the angle into -180..180.
        int degrees = fixedAngle >> 10;
        degrees %= 360;
        if (degrees > 180)
            degrees -= 360;
        if (degrees < -180)
            degrees += 360;
        // Only the magnitude indexes the table; past 90 it reflects to 180 - magnitude and
        // negates.
        // Example: 150 << 10 gives -cosTable[30]; 270 << 10 wraps to -90 and reads
        // cosTable[90].
        int magnitude = Math.abs(degrees);
        if (magnitude > 90)
            return -cosTable[180 - magnitude];
        else
            return cosTable[magnitude];
    }

    /**
     * Types 7 and 13 share icon 208. Type 18 and every type outside 7..19 give -1.
     */
    public static int resolveTextId(int type) {
        switch (type) {
        default:
            return -1;
        case 7:
        case 13:
            return 208;
        case 8:
            return 203;
        case 9:
            return 204;
        case 10:
            return 205;
        case 11:
            return 206;
        case 12:
            return 207;
        case 14:
            return 209;
        case 15:
            return 210;
        case 16:
            return 211;
        case 17:
            return 212;
        case 19:
            return 213;
        }
    }

    /**
     * Clears both sides' score, penalty and bonus slots. firstMarkTime and secondMarkTime use -1
     * as "not yet recorded".
     */
    public static void advanceRound() {
        radius = 3072;
        roundScores[0] = 0;
        roundScores[1] = 0;
        roundPenalties[0] = 0;
        roundPenalties[1] = 0;
        roundBonuses[0] = 0;
        roundBonuses[1] = 0;
        hitCount = 0;
        comboCount = 0;
        streakCount = 0;
        rotating = true;
        firstMarkTime = -1;
        secondMarkTime = -1;
    }

    /**
     * Every metric is a percentage of screenHeight, except marginX, which uses screenWidth.
     * Integer division truncates: with screenHeight 320, scrollX is 16*320/100 = 51. Needs
     * screenHeight, screenWidth and maxSlots set first, and layoutValues, columnStarts and
     * columnAlign allocated with at least three elements.
     */
    public static void computeLayout() {
        viewWidth = (5 * screenHeight) / 100;
        scrollX = (16 * screenHeight) / 100;
        secondColumnX = (24 * screenHeight) / 100;
        midOffset = (32 * screenHeight) / 100;
        buttonGap = (2 * screenHeight) / 100;
        marginX = (1 * screenWidth) / 100;
        bottomY = (10 * screenHeight) / 100;
        lineGap = (5 * screenHeight) / 100;
        tabWidth = (10 * screenHeight) / 100;
        carouselY = (69 * screenHeight) / 100;
        cardRowY = (19 * screenHeight) / 100;
        resultTextY = (70 * screenHeight) / 100;
        baseline = (16 * screenHeight) / 100;
        captionY = (16 * screenHeight) / 100;
        rowSpacing = (9 * screenHeight) / 100;
        barTopGap = (3 * screenHeight) / 100;
        buttonsY = (79 * screenHeight) / 100;
        layoutValues[0] = maxSlots;
        layoutValues[1] = 10;
        layoutValues[2] = scrollOffset;
        columnStarts[0] = scrollX;
        columnStarts[1] = secondColumnX;
        columnStarts[2] = midOffset;
        columnAlign[0] = 2;
        columnAlign[1] = 0;
        columnAlign[2] = 1;
    }

    public void decrementCount() {
        paletteSize--;
    }

    public static void setBitTwo(int record) {
        writeSlot12(record, readSlot12(record) | 2);
    }

    /**
     * Uses the same mask and shift as setTapTableIndex and subtracts the 1 that it adds, so a stored 0
     * reads back as -1.
     */
    private static int getTapTableIndex(int record) {
        return readBits(record, 192, (byte)6) - 1;
    }

    /**
     * The high 16 bits pick a base in tableStarts; the low 16 bits are an offset from it. The
     * length is the gap to the next offset, so recordOffsets needs one more element than the
     * entries it describes. Example: (2 << 16) | 5 reads recordOffsets at tableStarts[2] + 5 and
     * the element after it.
     */
    public static int fileLengthOf(int fileRecord) {
        int tableStart = tableStarts[fileRecord >> 16];
        int entryIndex = tableStart + (fileRecord & 0xffff);
        return recordOffsets[entryIndex + 1] - recordOffsets[entryIndex];
    }

    /**
     * Each frame holds four shorts in frameRects; elements 2 and 3 are the width and height. The
     * high 16 bits select the frame group, and the low 16 bits select the frame within it.
     */
    public static int getImageWidth(int imageId) {
        int rectIndex = frameStarts[imageId >> 16];
        rectIndex += (imageId & 0xffff) * 4;
        rectIndex += 2;
        return frameRects[rectIndex];
    }

    public static int getImageHeight(int imageId) {
        int rectIndex = frameStarts[imageId >> 16];
        rectIndex += (imageId & 0xffff) * 4;
        rectIndex += 3;
        return frameRects[rectIndex];
    }

    public static int frameCountOf(int resource) {
        return byteBuffer[resource + 2];
    }

    /**
     * Cursor field: mask 15 at shift 0, so values range 0..15.
     */
    private static int readLowBits(int record) {
        return readBits(record, 15, (byte)0);
    }

    private static int readMidBits(int record) {
        return readBits(record, 48, (byte)4);
    }

    /**
     * Reverses packPair's type field: 6 bits taken from bits 17..22.
     */
    public static int getItemType(int itemHandle) {
        return (itemHandle & 0x7e0000) >> 17;
    }

    // shifted by 90 degrees in the same fixed-point scale
    public static int sinValue(int fixedAngle) {
        return cosValue(fixedAngle - 92160);
    }

    public static int levelThreshold(int timingRow) {
        return frameTimings[timingRow][0];
    }

    public static int shortRowValue(int c,int id) {
        return shortRows[c][id];
    }

    /**
     * Only the low 2 bits of i are kept; j is stored above them unmasked.
     */
    public static int unitSlotOf(int i, int j) {
        return i & 3 | j << 2;
    }

    // type in bits 17..22, offset in the low 17 bits
    private static int packPair(int type, int heapOffset) {
        // Both parts are masked, so a type above 63 or an offset above 0x1ffff is silently
        // truncated.
        return type << 17 & 0x7e0000 | heapOffset << 0 & 0x1ffff;
    }

    /**
     * Returns min..max-1. If max equals min the modulo divides by zero.
     */
    public static int randomInt(int min, int max) {
        return Math.abs(random.nextInt() % (max - min)) + min;
    }

    /**
     * Integer division truncates, so a gap of 10 gives 3.
     */
    public static int averageStep(int handle, int pairIndex) {
        return (slotOffset(handle, pairIndex + 1) - slotOffset(handle, pairIndex)) / 3;
    }

    /**
     * The opcode is written at the position slot 10 holds before the call; appendSlot then adds
     * textId.
     */
    public static void addActionItem(int menu, int textId) {
        writeSlotOp(menu, getEntryCount(menu), 4);
        appendSlot(menu, textId);
    }

    public static void addBackItem(int menu, int textId) {
        writeSlotOp(menu, getEntryCount(menu), 3);
        appendSlot(menu, textId);
    }

    /**
     * Slot 10 is read again after the opcode is written; targetScreen goes to the entry it counts,
     * the one appendSlot then fills.
     */
    public static void addShowItem(int menu, int textId, int targetScreen) {
        writeSlotOp(menu, getEntryCount(menu), 2);
        writeByte(menu, 41 + getEntryCount(menu), (byte) targetScreen);
        appendSlot(menu, textId);
    }

    public static void setMenuItem(int menu, int textId, int targetScreen) {
        writeSlotOp(menu, getEntryCount(menu), 0);
        writeByte(menu, 41 + getEntryCount(menu), (byte) targetScreen);
        appendSlot(menu, textId);
    }

    /**
     * Clears the buffer before appending, so the text replaces rather than extends the old
     * contents; textId must be 375 or higher.
     */
    public static void setBuilderText(int textId, String newText) {
        StringBuffer chars = builderAt(textId);
        chars.delete(0, chars.length());
        chars.append(newText);
    }

    public static void clearBuilder(int textId) {
        StringBuffer chars = builderAt(textId);
        chars.delete(0, chars.length());
    }

    public static void clearHitState(int slot) {
        rageActive[slot] = false;
        activatedFlags[slot] = false;
    }

    public static void markActive(int slot) {
        stageStates[slot] = 3;
        activeFlags[slot] = true;
    }

    public static void markDirtyAt(int slot) {
        dirty[slot] = true;
        setFighterState(slot, 0, -1);
    }

    public static void beginUpdate(int record) {
        setStateByte(record, (byte)(readByte(record, 0) | 1));
    }

    /**
     * Clears bit 0 and sets bit 1 of state byte 0 in one write. Example: 0x01 becomes 0x02, and
     * 0x05 becomes 0x06.
     */
    public static boolean markCompleted(int record) {
        setStateByte(record, (byte)((byte)(readByte(record, 0) & 0xfe) | 2));
        return true;
    }

    public static void endUpdate(int record) {
        setStateByte(record, (byte)(readByte(record, 0) & 0xfe));
    }

    /**
     * Byte 10 is set to 0 while key 20 of the slot is held; releaseSlotKey sets it back to 1 and
     * removes the key.
     */
    public static void initSlotKeys(int record) {
        writeByte(record, 10, (byte)0);
        int handler = packPair(20, record);
        KeyEventQueue.unregisterKeyHandler(handler);
        setFlag(record, false);
    }

    public static void releaseSlotKey(int record) {
        writeByte(record, 10, (byte)1);
        int handler = packPair(20, record);
        KeyEventQueue.registerKeyHandler(handler);
    }

    /**
     * Takes the field's key handler off first; fields 22 and 26 use -1 as empty.
     */
    public static void resetSlotState(int record) {
        initSlotKeys(record);
        writeInt(record, 11, 0);
        setCursorPos(record, 0);
        writeByte(record, 16, (byte)0);
        writeInt(record, 22, -1);
        writeInt(record, 26, -1);
    }

    private static void closeTapWindow(int record) {
        writeInt(record, 22, -1);
    }

    public static int readByteAt(int slot, int resourceOffset) {
        int byteIndex = currentAnimation[slot] + resourceOffset;
        byteIndex += 2;
        return byteBuffer[byteIndex];
    }

    public static int readByteAt3(int slot, int resourceOffset) {
        int byteIndex = currentAnimation[slot] + resourceOffset;
        byteIndex += 3;
        return byteBuffer[byteIndex];
    }

    /**
     * Reserves size units: the returned id carries the old offset, and the next call starts size
     * further on. Example: offset 100 and allocPacked(3, 20) return (3 << 17) | 100 and leave 120.
     */
    public static int allocPacked(int type, int size) {
        int handle = packPair(type, nextPackedOffset);
        nextPackedOffset += size;
        return handle;
    }

    /**
     * Only accumulates: pendingEntry is set to runFighter and pendingDelta grows by gain + stepSize.
     * Nothing reaches the entry record until flushRun.
     */
    private static void advanceTimers(int gain) {
        pendingEntry = runFighter;
        pendingDelta += gain + stepSize;
        totalDelta += stepSize;
    }

    /**
     * startValue is read before field 3 changes and the second levelOf after it, so
     * sumTimingRange sees the before and after pair. Both pending values are cleared afterwards so
     * the same delta is not applied twice.
     */
    public static void flushRun() {
        int startValue = levelOf(pendingEntry);
        setExperience(pendingEntry, pendingDelta + getExperience(pendingEntry));
        int timingSum = sumTimingRange(startValue, levelOf(pendingEntry));
        setFreePoints(pendingEntry, getFreePoints(pendingEntry) + timingSum);
        pendingEntry = 0;
        pendingDelta = 0;
    }

    /**
     * Adds a random 0..2 to the threshold entry's value and clamps it before showing the message
     * and particles.
     */
    private static void refreshLeft() {
        int rolledLevel = levelOf(challengeFighter) + randomInt(0, 3);
        int clampedLevel = clampIndex(rolledLevel);
        GameScreen.showMessage(challengeFighter, challengeOpponent, clampedLevel);
        spawnParticles(challengeFighter, challengeOpponent, clampedLevel);
        restartStage(GameConstants.CHALLENGE_FIGHT, true);
    }

    /**
     * Always uses index 14, clamped to the last valid timing row.
     */
    private static void refreshRight() {
        levelOf(rightEntry);
        int clampedLevel = clampIndex(14);
        applyLevel(4, 0);
        GameScreen.showMessage(rightEntry, rightMessage, clampedLevel);
        spawnParticles(rightEntry, rightMessage, clampedLevel);
        effectOffsetX = 27;
        effectDuration = 48;
        effectOffsetY = 27;
        restartStage(GameConstants.BONUS_FIGHT, true);
        effectStage = 2;
    }

    /**
     * Both event channels are cleared before phase 2 starts, with phaseBaseTime as its reference
     * count.
     */
    public static void closePrompt() {
        phaseBaseTime = currentTime();
        clearEvent(1);
        clearEvent(0);
        phase = 2;
    }

    /**
     * Resets the round first, then both timers, then records the start count and puts phase and
     * introStep back at 0.
     */
    public static void nextRound() {
        advanceRound();
        TurnState.applyArenaColors();
        resetTimer(1);
        resetTimer(0);
        introStart = currentTime();
        phase = 0;
        introStep = 0;
        markDirtyAt(1);
        markDirtyAt(0);
        phaseElapsed = 0;
        GameScreen.resetState();
    }

    /**
     * Both sides take the timing index and fields 1 and 0 from selectedEntry. Side 1 records
     * selectedEntry with field 2 set to 1; side 0 records entry 0 with 0.
     */
    public static void resetAllEntries() {
        initSlot(1, selectedEntry, findTimingIndex(getExperience(selectedEntry)), getPowerStat(selectedEntry), 1, getVitalityStat(selectedEntry));
        initSlot(0, 0, findTimingIndex(getExperience(selectedEntry)), getPowerStat(selectedEntry), 0, getVitalityStat(selectedEntry));
        resetCounts();
        advanceRound();
        TurnState.applyArenaColors();
        resetFighter(1);
        resetFighter(0);
        clearEvent(1);
        clearEvent(0);
        setVitalityValue(1, getTrackLength(1));
        practiceMode = true;
        setVitalityValue(0, getTrackLength(0));
    }

    public static void applyEntry(int entry) {
        int entryExperience = getExperience(entry);
        int levelIndex = findTimingIndex(entryExperience);
        int powerStat = getPowerStat(entry);
        int guardStat = getGuardStat(entry);
        int vitalityStat = getVitalityStat(entry);
        initSlot(1, entry, levelIndex, powerStat, guardStat, vitalityStat);
    }

    /**
     * The -1 values are stored as 0 in the high and 6-bit fields, because the setters add 1.
     */
    private static void resetEntry(int record) {
        setSlotBitsHigh(record, -1);
        closeTapWindow(record);
        setTapTableIndex(record, -1);
        setTapGroupStart(record, 0);
        setTapCycleIndex(record, 0);
    }

    public static void resetActionState(int slot) {
        setMenuEntryCount(slot, 0);
    }

    public static boolean isEffectActive(int slot) {
        return rageActive[slot];
    }

    /**
     * Caps the index at the last row of frameTimings; there is no lower bound, so a negative index
     * passes through.
     */
    public static int clampIndex(int timingRow) {
        return Math.min(timingRow, frameTimings.length - 1);
    }

    public static int getExperience(int entry) {
        return entryRecords[entry * 8 + 3];
    }

    public static int getVitalityStat(int entry) {
        return entryRecords[entry * 8 + 0];
    }

    public static int getFreePoints(int entry) {
        return entryRecords[entry * 8 + 4];
    }

    public static int getGuardStat(int entry) {
        return entryRecords[entry * 8 + 2];
    }

    public static int getField6(int entry) {
        return entryRecords[entry * 8 + 6];
    }

    public static int getPowerStat(int entry) {
        return entryRecords[entry * 8 + 1];
    }

    public static void setField6(int entry, int newValue) {
        entryRecords[entry * 8 + 6] = newValue;
    }

    public static void setField7(int entry, int newValue) {
        entryRecords[entry * 8 + 7] = newValue;
    }

    public static void setFreePoints(int entry, int newValue) {
        entryRecords[entry * 8 + 4] = newValue;
    }

    public static void setExperience(int entry, int newValue) {
        entryRecords[entry * 8 + 3] = newValue;
    }

    public static void setPowerStat(int entry, int newValue) {
        entryRecords[entry * 8 + 1] = newValue;
    }

    public static void setVitalityStat(int entry, int newValue) {
        entryRecords[entry * 8 + 0] = newValue;
    }

    public static void setGuardStat(int entry, int newValue) {
        entryRecords[entry * 8 + 2] = newValue;
    }

    public static void setVitalityValue(int slot, int vitality) {
        currentVitality[slot] = vitality;
    }

    public static void setTextFont(int record, int newValue) {
        writeInt(record, 5, newValue);
    }

    public static void setSlotField5Alt(int record, int newValue) {
        writeInt(record, 5, newValue);
    }

    public static void setStateByte(int record, byte stateByte) {
        writeByte(record, 0, stateByte);
    }

    /**
     * Adds 1 so that -1 fits the unsigned 2-bit field at bits 6..7; the largest storable newValue
     * is 2.
     */
    private static void setTapTableIndex(int record, int newValue) {
        setSlotBits(record, 192, (byte)6, newValue + 1);
    }

    /**
     * Mask 245760 covers bits 14..17, a 4-bit field; storing newValue + 1 allows newValue from -1
     * to 14.
     */
    private static void setSlotBitsHigh(int record, int newValue) {
        setSlotBits(record, 245760, (byte)14, newValue + 1);
    }

    /**
     * Sets stateChanged so a later pass can tell that field 11 was written.
     */
    public static void writeCountE(int record, int newCount) {
        writeSlot11(record, newCount);
        stateChanged = true;
    }

    /**
     * Invalidates cachedState with -1 after each write so it is recomputed.
     */
    public static void resetStateValue(int record, int newState) {
        setStateByte(record, (byte) newState);
        cachedState = -1;
    }

    public static void setFlagAlt(int record, boolean on) {
        setFlag(record, on);
    }

    public void addItem(Object item) {
        elements.addElement(item);
    }

    /**
     * The item is first looked up in the next's list. There it is replaced by null at its index
     * and the next's currentRow grows; only when absent is it removed from this list. next
     * must be non-null.
     */
    public void removeItem(Object item) {
        DisplayUtil owner = next;
        int itemIndex = owner.elements.indexOf(item);
        boolean found = false;
        if (itemIndex != -1) {
            found = true;
            owner.elements.setElementAt(null, itemIndex);
            owner.currentRow++;
        }
        if (!found)
            elements.removeElement(item);
    }

    // binary search over the character ranges
    private int glyphIndexOf(char ch) {
        int low = 0;
        int high = frameCount - 1;
        while (low <= high) {
            // Addition binds tighter than the shift, so this is the midpoint (low + high) >> 1.
            int mid = high + low >> 1;
            if (ch >= charCodes[mid]) {
                // Within a range, the glyph is its base plus the distance from the start code.
                // Example: start 65, advance 26, base 10 maps 'C' (67) to 12. A character outside
                // every range gives glyph 0.
                if (ch < charCodes[mid] + charAdvances[mid])
                    return (charOffsets[mid] + ch) - charCodes[mid];
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        return 0;
    }

    private static int crc32(byte[] data, int offset, int len) {
        int crc = -1;
        for (int k = offset; k < offset + len; k++) {
            // XOR with the signed byte is masked to 8 bits, so sign extension of negative bytes
            // does not affect the table index. The running value starts at -1 and is inverted at
            // the end.
            crc = (int) (crcTable[(crc ^ data[k]) & 0xFF] ^ (crc >>> 8));
        }
        return ~crc;
    }

    /**
     * With image == -1, frame group 7 is used and no level is applied; otherwise the level follows
     * the parity of frameFlags. Shifting image left by 16 makes a packed id for frame 0 of that
     * group.
     */
    public static void drawFrameIcon(Graphics graphics, int image, int frameFlags, int left, int top) {
        if (image != -1) {
            if ((frameFlags & 1) == 0)
                applyLevel(image, 0);
            else
                applyLevel(image, 1);
        } else {
            image = 7;
        }
        image <<= 16;
        drawImage(graphics, image, left, top, 0);
        int iconWidth = getImageWidth(image);
        drawFrame(graphics, iconWidth, frameFlags, left, top);
    }

    public static void drawImage(Graphics graphics, int imageId, int left, int top, int anchorFlags) {
        drawSprite(graphics, imageId, 0, left, top, anchorFlags);
    }

    public static void applyFighterState(int slot, int animationStart, int endAction, int animation, boolean loop) {
        playAnimation(slot, animationStart, endAction, animation, loop, 0);
    }

    public static void drawTiled(Graphics graphics, int imageId, int left, int top, int areaWidth, int areaHeight) {
        int tileWidth = getImageWidth(imageId);
        int tileHeight = getImageHeight(imageId);
        drawTiled(graphics, imageId, 0, left, top, areaWidth, areaHeight, 0, 0, tileWidth, tileHeight);
    }

    /**
     * Read-modify-write of slot field 17: the masked bits are cleared and the shifted value is
     * masked into them. Bits outside the mask are kept, and value bits beyond the field width are
     * dropped.
     */
    private static void setSlotBits(int record, int mask, byte bitShift, int newValue) {
        int field = 17;
        int fieldBits = readInt(record, field);
        fieldBits &= ~mask;
        newValue <<= bitShift;
        fieldBits |= newValue & mask;
        writeInt(record, field, fieldBits);
    }

    /**
     * The value is read before and after field 3 changes. A difference sets rowChanged, and the
     * pair bounds the timing sum added to field 4. flag chooses between RowMenu.setRange and
     * RowMenu.initRange, which also takes the old values.
     */
    private static void advanceEntry(int gain, boolean flag) {
        int oldLevel = levelOf(currentEntry);
        int oldExperience = getExperience(currentEntry);
        setExperience(currentEntry, oldExperience + gain);
        int newLevel = levelOf(currentEntry);
        int timingSum = sumTimingRange(oldLevel, newLevel);
        setFreePoints(currentEntry, getFreePoints(currentEntry) + timingSum);
        if (oldLevel != newLevel)
            rowChanged = true;
        if (flag)
            RowMenu.setRange(newLevel, getExperience(currentEntry));
        else
            RowMenu.initRange(oldLevel, oldExperience, newLevel, getExperience(currentEntry));
    }

    /**
     * Clearing and pushing both reset historyConsumed, so new history is seen as unread.
     */
    public static void clearState() {
        history.removeAllElements();
        historyConsumed = false;
    }

    public static void pushHistory(int screenId) {
        history.addElement(new Integer(screenId));
        historyConsumed = false;
    }

    public static void addActiveItem(int id) {
        activeItems.addItem(new Integer(id));
    }

    public static void addCurrentItem(int id) {
        current.addItem(new Integer(id));
    }

    public static void removeCurrentItem(int id) {
        current.removeItem(new Integer(id));
    }

    public static void removeActiveItem(int id) {
        activeItems.removeItem(new Integer(id));
    }

    /**
     * The resource name in resourcePaths[streamIndex] is resolved through the Integer class, so a
     * name without a leading slash is looked up relative to that class's package.
     */
    private static void openStream(int streamIndex) {
        streams[streamIndex] = new DataInputStream(new Integer(0).getClass().getResourceAsStream(resourcePaths[streamIndex]));
    }

    /**
     * Zeroes state byte 0 and writes a zero int at field 0; always returns true.
     */
    public static boolean clearBufferAt(int record) {
        setStateByte(record, (byte)0);
        writeInt(record, 0, 0);
        return true;
    }

    public static void resetNamedSlot(int record, int j, int k) {
        writeInt(record, 0, 0);
    }

    public static void applyItem(int record, int field, int newValue) {
        writeInt(record, field, newValue);
    }

    public static void bufferSet(int record, int field, int newValue) {
        writeInt(record, field, newValue);
    }

    /**
     * Every call sets stageTouched. From state 0, modes 0 and 2 toggle and move to state 2, while
     * mode 1 clears completedFlags and stays in state 0. State 1 always toggles and moves to 2.
     * Any other state or mode changes nothing else.
     */
    public static void advanceStage(int slot, int toggleValue) {
        stageTouched[slot] = true;
        switch (stageStates[slot]) {
            default:
                break;
            case 0:
                if (stageModes[slot] == 0 || stageModes[slot] == 2) {
                    toggleFlag(slot, toggleValue);
                    stageStates[slot] = 2;
                } else if (stageModes[slot] == 1) {
                    completedFlags[slot] = false;
                    return;
                }
                break;
            case 1:
                toggleFlag(slot, toggleValue);
                stageStates[slot] = 2;
                break;
        }
    }

    public static void viewKeyReleased(int a, int b) {
    }

    public static void choiceKeyReleased(int a, int b) {
    }

    public static void onSlotChange(int a, int b) {
    }

    public static void onIdle() {
    }


    /*
     * Keeps the display's shared state in static fields and packs records into the heapBytes array,
     * where a record handle's low 17 bits give its base offset and multi-byte fields are stored
     * little-endian. Slots are kept in parallel arrays indexed by slot number, with initSlot,
     * resetSlot and the drawing methods all reading the same index. Text is drawn by resolving a text
     * id, then clipping it to the start and end stored in the record before drawing through
     * MainScreen's Graphics. Counters, totals, the message, the bar and dialog values are set by one
     * group of methods and read by another through getters. Instances act as Enumerations over a
     * shared Vector and are handed out from a fixed ring. Every static array must be allocated before
     * its methods run, because each indexes it directly.
     */
    /**
     * Implements Enumeration so pooled instances can be handed out; hasMoreElements delegates to
     * hasNextValid.
     */
	/** Sets or clears bit 0 of the flag byte at offset 16 of a record. */
	private static void setFlag(int record, boolean on) {
		// Returns at once when the bit already matches, so a repeated call skips the record
		// update, the frame reset and the id handling.
		if (hasPendingFlag(record) != on) {
			byte flags = readByte(record, 16);

			if (on) {
				writeByte(record, 16, (byte) (flags | 0x1));
			} else {
				writeByte(record, 16, (byte) (flags & ~0x1));
			}

			// The record is updated after the flag byte is written; when the bit is turned on, the
			// stored text length is also resynced with the record's buffer.
			resetEntry(record);
			if (on) {
				refreshLength(record);
			}

			// Every real change of the flag restarts the record at frame 0.
			setCharTableMode(record, 0);

			// The int at offset 26 holds an id: it is set to -1 when the flag clears, and it takes
			// firstId() when the flag sets while it is -1, so an existing id is kept.
			if (!hasPendingFlag(record)) {
				writeInt(record, 26, -1);
			} else if (readInt(record, 26) == -1) {
				writeInt(record, 26, firstId());
			}

		}

	}

	public static void openDialog(int firstFighter, int firstLevel, int secondFighter, int secondLevel,
			int resultText, int resultNumber) {
		// The card screen shows its result: the pair itself (selectionMode 2), and both levels
		// are passed one-based; for example, firstLevel 0 becomes 1 in parameter 382.
		firstEntry = firstFighter;
		secondEntry = secondFighter;
		selectionMode = 2;
		replaceSubstringWithInt(68, 382, 69, firstLevel + 1);
		replaceSubstringWithInt(68, 383, 69, secondLevel + 1);
		// resultText is the result line's text and resultNumber the number put in it (-1 for a
		// tip), under both cards.
		resultTextId = resultText;
		singleCardMode = false;
		showingResult = true;
		resultValue = resultNumber;
		tipRoll = randomInt(0, 10);
	}

	public static void setBar(int value, int totalValue, int width, int low, int med,
			int high) {
		// The current width and the target width start out equal.
		barValue = value;
		barTotal = totalValue;
		barWidth = width;
		barTargetWidth = width;
		// Each threshold is written to both arrays, so barInitialThresholds keeps the starting
		// values that later edits to barThresholds do not touch.
		barInitialThresholds[0] = barThresholds[0] = low;
		barInitialThresholds[1] = barThresholds[1] = med;
		barInitialThresholds[2] = barThresholds[2] = high;
	}

	public static void initSlot(int slot, int type, int levelIndex, int powerStat, int guardStat, int vitalityStat) {
		// Fills every parallel slot array at index slot; the target is set to -1 before
		// activateSlot, so activation sees the slot as having no target.
		slotTypes[slot] = type;
		slotPositions[slot] = levelIndex;
		powerScale[slot] = powerStat;
		guardWeights[slot] = guardStat;
		vitalityBase[slot] = vitalityStat;
		slotTargets[slot] = -1;
		clearEvent(slot);
	}

	public static void clearEvent(int slot) {
		// Enabled state comes from the per-slot default, and the owner becomes the current id.
		boolean enabled = slotEnabledDefaults[slot];
		slotEnabled[slot] = enabled;
		slotOwners[slot] = currentId();
		slotState[slot][0] = 0;
		// The phase comes from the position: position / 3 modulo scriptValueCounts[7]; for example,
		// position 20 with a cycle of 4 gives 6 % 4 = 2. A negative position gives a negative
		// remainder in Java.
		slotState[slot][7] = slotPositions[slot] / 3 % scriptValueCounts[7];
		setFighterState(slot, 0, -1);
		dirty[slot] = false;
	}

	public static void resetRecord(int record) {
		// Clears fields 1, 2 and 5 in that order.
		clearField(record, 1);
		clearField(record, 2);
		clearField(record, 5);
	}

	private static void refreshLength(int record) {
		// The length is taken from the record's shared line buffer, stored, and then committed
		// with updateRecord.
		int len = stringFor(record).length();
		setCursorPos(record, len);
		resetEntry(record);
	}

	public static void addPrimary(int count) {
		award(1, count);
	}

	public static void addSecondary(int count) {
		awardSecondary(1, count);
	}

	public static void stopEffect(int index) {
		// Effect index i maps to owner 3 + i, so effects 0 and 1 stop owners 3 and 4.
		SpriteAnimator.stopOwned(3 + index);
	}

	public static void setTitleText(int textId) {
		setText(titleText, textId);
	}

	/** The text buffer selected by the byte at offset 15 of a record. */
	private static StringBuffer stringFor(int record) {
		return textBuffers[readByte(record, 15)];
	}

	public static void clearBuffer(int record) {
		// The buffer is shared by every record that selects the same index, so emptying it also
		// clears their text, and then this record's anchor is reset.
		stringFor(record).setLength(0);
		resetAnchor(record);
	}

	public static void fitText(int record) {
		// The end is set to the full length of the record's resolved text, and relayout runs
		// afterwards.
		String fullText = stringAt(getTextId(record));
		writeSlot12(record, fullText.length());
		applyItemType(record);
	}

	public static void dismissLinked(int record) {
		// The record's type-5 twin is made twice, once to leave the UI-listener list and once to
		// leave the key queue, before the record itself is deactivated.
		removeCurrentItem(resolveField(record, 5));
		KeyEventQueue.unregisterKeyHandler(resolveField(record, 5));
		endUpdate(record);
	}

	public static void dismiss(int id) {
		// Same order as dismissLinked: release, then unregister the id's key handler, then dismiss its text.
		removeCurrentItem(id);
		KeyEventQueue.unregisterKeyHandler(id);
		endUpdate(id);
	}

	public static void dismissPanel(int id) {
		ListPanel.releasePanel(id);
		KeyEventQueue.unregisterKeyHandler(id);
	}

	public static void enterState(int state) {
		// The state is set before refresh(true), so the refresh draws the new state.
		showScreen(state);
		redrawAll();
	}

	public static void releaseRecord(int record) {
		dropRecord(record);
	}

	public static void setPrimaryValue(int value) {
		primaryValue = value;
	}

	public static void setPageIndex(int index) {
		pageIndex = index;
	}

	public static void setSelectedIndex(int index) {
		selectedIndex = index;
	}

	public static void setToggled(boolean value) {
		toggled = value;
	}

	public static void setAltLayout(boolean value) {
		altLayout = value;
	}

	public static boolean isMarked(int record) {
		return hasFlagSet(record);
	}

	public static boolean isPanelSelected(int id) {
		return ListPanel.preparePanel(id);
	}

	public static boolean isValid(int record) {
		return isAvailable(record);
	}

	public static boolean update(int record) {
		return hasFlagSet(record);
	}

	public static int lookup(int index) {
		return itemAt(index);
	}

	public static int measure(int record) {
		return getItemWidth(record);
	}

	public static String textOf(int record) {
		return bufferText(record);
	}

	public static String bufferText(int record) {
		return stringFor(record).toString();
	}

	public static int resolve(int record) {
		// Line height of the font item the record keeps at int 5, as fontHeightOf reads it.
		return getHeight(readInt(record, 5));
	}

	public static int allocateRecord(int kind) {
		// Size grows by 4 bytes per kind on top of 11, so kind 2 takes 19 bytes; the handle is
		// returned whether or not initRecord's commit succeeds.
		int record = allocSlotInRange(0, 11 + kind * 4);
		initRecord(record, kind);
		return record;
	}

	/** Little-endian unsigned short from the resource bytes. */
	public static int paletteCount(int offset) {
		// Each byte is masked to stay unsigned, so the result runs from 0 to 65535; for example,
		// bytes 0x34, 0x12 give 0x1234.
		return (byteBuffer[offset] & 0xff) | ((byteBuffer[offset + 1] & 0xff) << 8);
	}

	/** Little-endian int at a field of a record; the handle's low 17 bits are its heap offset. */
	public static int readInt(int record, int field) {
		// The mask drops bits above 17, so handle 0x20010 reads from offset 0x10; each byte is
		// masked so sign extension cannot spread into the higher bytes.
		return ((heapBytes[field + (record & 0x1ffff) + 3] & 0xff) << 24) |
			   ((heapBytes[field + (record & 0x1ffff) + 2] & 0xff) << 16) |
			   ((heapBytes[field + (record & 0x1ffff) + 1] & 0xff) << 8) |
			   ((heapBytes[field + (record & 0x1ffff) + 0] & 0xff));
	}

	public static short readShort(int record, int field) {
		// The cast to short restores the sign, so bytes 0xFF, 0xFF read as -1.
		return (short) (((heapBytes[field + (record & 0x1ffff) + 1] & 0xff) << 8) |
		  					(heapBytes[field + (record & 0x1ffff) + 0] & 0xff));
	}

	public static byte readByte(int record, int field) {
		return heapBytes[field + (record & 0x1ffff)];
	}

	public static void writeByte(int record, int field, byte value) {
		heapBytes[field + (record & 0x1ffff)] = value;
	}

	public static void writeShort(int record, int field, short value) {
		// Low byte first, matching readShort.
		heapBytes[field + (record & 0x1ffff)] = (byte) (value & 0xff);
		heapBytes[field + (record & 0x1ffff) + 1] = (byte) ((value >> 8) & 0xff);
	}

	public static void writeInt(int record, int field, int value) {
		writeCount++;
		// Byte order is the reverse of putInt and matches readInt.
		heapBytes[field + (record & 0x1ffff) + 0] = (byte) (value & 0xFF);
		heapBytes[field + (record & 0x1ffff) + 1] = (byte) ((value >> 8) & 0xFF);
		heapBytes[field + (record & 0x1ffff) + 2] = (byte) ((value >> 16) & 0xFF);
		heapBytes[field + (record & 0x1ffff) + 3] = (byte) ((value >> 24) & 0xFF);
	}

	/** Writes a big-endian int into the output bytes and returns the bytes written. */
	private int putInt(int value, int position) {
		// Returns the 4 bytes written so the caller can advance its position.
		glyphTops[position + 0] = (byte) ((value >> 24) & 0xFF);
		glyphTops[position + 1] = (byte) ((value >> 16) & 0xFF);
		glyphTops[position + 2] = (byte) ((value >> 8) & 0xFF);
		glyphTops[position + 3] = (byte) (value & 0xFF);
		return 4;
	}

	public static int resolveField(int record, int field) {
		// Re-types the handle: field becomes the item type over the same heap offset, which is how
		// a menu's type-5 key twin is made; the shift by 0 leaves the offset unchanged.
		return packPair(field, (record & 0x1ffff) >> 0);
	}

	public int charWidth(char ch) {
		// Width comes from the glyph's slot in advanceWidths, not from the character code itself.
		int index = glyphIndexOf(ch);
		return (advanceWidths[index]);
	}

	public static boolean initRecord(int record, int kind) {
		// Stores the kind at byte 9 and zeroes the anchor, flags and status, then returns commit's
		// result.
		writeByte(record, 9, (byte) kind);
		setAnchor(record, 0, 0);
		setEntryCount(record, 0);
		return isAvailable(record);
	}

	public static boolean assignRecord(int record, int target, int kind) {
		setImage(record, target);
		// The kind is written after assign, so assign cannot overwrite it.
		writeByte(record, 9, (byte) kind);
		return isAvailable(record);
	}

	public static boolean configureText(int record, int textId, int start, int end, int color) {
		// setText already sets a full-length range; the explicit start and end here then narrow
		// it.
		setText(record, textId);
		writeSlot11(record, start);
		writeSlot12(record, end);
		setTextFont(record, color);
		readInt(record, 5);
		return isAvailable(record);
	}

	public static int fontHeightOf(int record) {
		// The int at offset 5 is the font value that drawText also passes to drawSubstring.
		return getHeight(readInt(record, 5));
	}

	public static int fontExtentOf(int record) {
		return widthOf(readInt(record, 5));
	}

	public static int fixedValue(int index) {
		// Shifts the stored value left by 16 bits; for example, 3 becomes 196608.
		return fixedValues[index] << 16;
	}

	
	public static int ratio(int record) {
		int totalDuration = durationOf(record);
		int elapsedTime = elapsedOf(record);
		// The ratio is scaled by 1024; a duration of 500 over an elapsed time of 250 gives 2048,
		// and an elapsed time of 0 throws ArithmeticException.
		return (1024 * totalDuration) / elapsedTime;
	}

	/** Byte pairs start at offset 33 of a record, two bytes per slot. */
	private static int readPairHigh(int record, int slot) {
		return readByte(record, 33 + 2 * slot + 1);
	}

	private static int readPairLow(int record, int slot) {
		return readByte(record, 33 + 2 * slot + 0);
	}

	private static void writePairLow(int record, int slot, int value) {
		writeByte(record, 33 + 2 * slot + 0, (byte) value);
	}

	private static void writePairHigh(int record, int slot, int value) {
		writeByte(record, 33 + 2 * slot + 1, (byte) value);
	}

	public static void setPosition(int record, int x, int y) {
		// The casts keep only 16 bits, so x = 70000 is stored as 4464.
		writeShort(record, 1, (short) x);
		writeShort(record, 3, (short) y);
	}

	public static void setRange(int record, int x, int y) {
		writeShort(record, 10, (short) x);
		writeShort(record, 12, (short) y);
	}

	public static void setOffset(int record, int x, int y) {
		writeShort(record, 6, (short) x);
		writeShort(record, 8, (short) y);
	}

	public static void setAnchor(int record, int anchor, int flags) {
		writeShort(record, 5, (short) anchor);
		writeShort(record, 7, (short) flags);
	}

	public static void setSlotValue(int record, int slot, int value) {
		// Slot values are shorts starting at offset 13, so slot 2 sits at offset 17.
		writeShort(record, 13 + slot * 2, (short) value);
	}

	/**
	 * Scroll position of a type-13 container: the shorts 27 (x) and 29 (y) its draw offsets the
	 * children by. (setSlotValue's menu shorts from 13 would overwrite the child handles there.)
	 */
	public static void setContentOffset(int record, int x, int y) {
		setContentX(record, x);
		setContentY(record, y);
	}

    /**
     * Gets its own Vector but leaves next null.
     */
    public DisplayUtil(boolean b, boolean c) {
        elements = new Vector();
    }

    public DisplayUtil(boolean b) {
        // Builds a second instance with its own Vector; enumerate reads that inner Vector.
        next = new DisplayUtil(false, false);
        elements = new Vector();
    }

    public DisplayUtil(int baseline2, boolean cached) {
        // Leaves elements and next null, so this form cannot be used with enumerate.
        this.baseline2 = baseline2;
        this.cached = cached;
    }

    private DisplayUtil() {
    }

    public boolean hasMoreElements() {
        return hasNextValid();
    }

    private static int readBits(int record, int mask, byte shift) {
        // Masks the int at offset 17 and then shifts; mask 0xF0 with shift 4 returns bits 4 to 7,
        // and a mask that includes bit 31 keeps the sign because >> is arithmetic.
        return (readInt(record, 17) & mask) >> shift;
    }

    public static void setExtent(int record, int width, int height) {
        setWidth(record, width);
        setHeight(record, height);
    }

    public static void drawText(int record, int offsetX, int offsetY) {
        // The record's own offsets are added to the caller's origin.
        int x = offsetX + getPaddingXOf(record);
        int y = offsetY + getOffsetXOf(record);

        String fullText = stringAt(getTextId(record));
        // Draws only the characters between the stored start and end, in the font taken from
        // offset 5.
        drawString(readInt(record, 5), fullText, getTextStart(record), readSlot12Alt(record), x, y);
    }

    public static void drawString(int font, String text, int x, int y) {
        drawString(font, text, 0, text.length(), x, y);
    }

    private static void drawSlotFrame(int slot) {
        // The slot's kind picks a selector, and the selector picks which of the slot's frames is
        // shown.
        byte frameIndex = moveFrameSlots[actionKind[slot]];
        applyFighterState(slot, currentId(), 3, frameIndexTable[slot][frameIndex], false);
    }

    public static void setText(int record, int textId) {
        String text = stringAt(textId);
        // Storing a new id resets the range to the whole text, so any earlier start and end are
        // lost.
        writeShort(record, 9, (short) textId);
        writeSlot11(record, 0);
        writeSlot12(record, text.length());
    }

    public static void setSlotTarget(int slot, int target) {
        // The current and initial targets are set together.
        slotTargets[slot] = slotInitialTargets[slot] = target;
    }

    private static int difference(int first, int second) {
        return toFixedAngle(first - second);
    }

    private static void openDialog(boolean flag) {
        // The overlay opens before the state changes, and overlayMode is set last.
        GameScreen.showDialog(dialogId, dialogWidth, dialogHeight, 133, dialogSelection, flag);
        returnToPrevious(States.DIALOG);
        overlayMode = 1;
    }

    public static void spend(int cost) {
        // The cost is widened to long before subtracting, so a negative cost adds to the total;
        // the totals are refreshed afterwards.
        totals[currentIndex] -= (long) cost;
        redrawAll();
    }

    public static void drawPlayer(int slot, Graphics graphics, boolean mirrored, int drawMode, int x, int y) {
        // Supplies the slot's resource and first row to the row drawer.
        drawLayout(slot, graphics, mirrored, drawMode, currentAnimation[slot], currentFrame[slot], x, y);
    }

    public static int getDuration(int slot, int row, int value) {
        int resource = currentAnimation[slot];
        // Rows are counted inclusively, so the first row itself counts as 1.
        int rows = row - currentFrame[slot] + 1;
        int shift = value - frameStartTime[slot];
        // Multiplying before dividing keeps precision; for example, first row 2, row 4, resource
        // short 120, row height 10, value 5 and slot offset 2 give 3 * 120 / 10 - 3 = 33.
        return rows * paletteCount(resource) / frameCountOf(resource) - shift;
    }

    private static int readBigEndianInt(byte[] bytes, int position) {
        // Reads most significant byte first; for example, bytes 00 00 01 02 give 258.
        return (bytes[position] & 0xff) << 24 | (bytes[position + 1] & 0xff) << 16 | (bytes[position + 2] & 0xff) << 8 | bytes[position + 3] & 0xff;
    }

	/**
	 * This key-release handler and the six after it ignore their arguments and always return the
	 * same fixed answer: their item types do nothing when a key is released.
	 */
	public static boolean listKeyReleased(int first, int second) {
		return true;
	}

	public static boolean gridKeyReleased(int first, int second) {
		return true;
	}

	public static boolean scrollKeyReleased(int first, int second) {
		return false;
	}

	public static boolean tabKeyReleased(int first, int second) {
		return false;
	}

	public static boolean sliderKeyReleased(int first, int second) {
		return false;
	}

	public static boolean popupKeyReleased(int first, int second) {
		return false;
	}

	public static boolean tickerKeyReleased(int first, int second) {
		return false;
	}

	public static int baseOffset() {
		return 0;
	}

	public static int getPrimaryCount() {
		return primaryCount;
	}

	public static int getSecondaryCount() {
		return secondaryCount;
	}

	public static int getElapsed() {
		return elapsed;
	}

	public static int getEventCode() {
		return eventCode;
	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getPrimaryValue() {
		return primaryValue;
	}

	public static int getExtraHeight() {
		return extraHeight;
	}

	public static int getModeCode() {
		return modeCode;
	}

	public static int getPageIndex() {
		return pageIndex;
	}

	public static boolean isReady() {
		return ready;
	}

	public static boolean isToggled() {
		return toggled;
	}

	public static int getLineCount() {
		return lineTotal;
	}

	public static int upperCaseCode() {
		// The name is upper-cased first, so its case never affects the code.
		return languageIndexOf(getLocale().toUpperCase());
	}

	public static int contentHeight() {
		// Uses the same image whose height drawBackground reads, so the panel drawn there
		// ends exactly at this height.
		return getImageHeight(655360) + bottomMargin;
	}

	public static int lineHeight() {
		// fontScale works in units of 1024, so 1024 gives 40 and 512 gives 20.
		return 40 * fontScale >> 10;
	}

	public static int spanWidth() {
		// Takes the absolute value of the normalized difference and divides it by 1024; for
		// example, -5120 gives 5.
		return Math.abs(difference(endpoints[0], endpoints[1])) >> 10;
	}

	public static int currentId() {
		return activeIds[currentIndex];
	}

	public static int firstId() {
		return activeIds[0];
	}

	public static int allocateId() {
		// Returns the value before the increment, so consecutive calls hand out consecutive ids.
		idCounter++;
		return idCounter - 1;
	}

	public static int totalCount() {
		return primaryCount + secondaryCount;
	}

	public static void syncPoolSize() {
		poolSize = pool.length;
	}

	public static void hide() {
		// Pending output is flushed before the screen is marked hidden.
		flushGraphics();
		visible = false;
	}

	private static void resetAttempts() {
		attempts = 0;
		resetRange();
	}

	private static void startAttempt() {
		// Each attempt records the current id as its owner and restarts progress at zero before
		// the overlay is triggered.
		attempts++;
		attemptOwner = currentId();
		progress = 0;
		GameScreen.placeSlot(296, 0);
	}

	public static void drawBackground() {
		Graphics graphics = GameCanvasScreen.getInstance().getGraphics();
		int height = getImageHeight(655360);
		// The whole area down to contentHeight is cleared to black first, then the panel is placed
		// so its bottom edge lies at contentHeight.
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, contentHeight());
		drawTiled(graphics, 655360, 0, contentHeight() - height, screenWidth, -1);
		drawTitle();
	}

	private static void clearBottom() {
		Graphics graphics = GameCanvasScreen.getInstance().getGraphics();
		graphics.setColor(0);
		// Fills black from contentTop down through screenHeight minus the footer height.
		graphics.fillRect(0, getActiveValue(), getScreenWidth(), screenHeight - footerHeight - getActiveValue());
	}

	public static void resetCursor() {
		cursor[1] = 0;
		cursor[0] = 0;
		cursorMoved = false;
	}

	public static void enqueue(int value) {
		queue[queueLength] = value;
		queueLength++;
	}

	public static void createShared() {
		// Uses the one-argument constructor, so the listener list has an inner instance for
		// enumerate.
		listenerList = new DisplayUtil(false);
	}

	public static void leave() {
		// The screen is marked hidden before returnTo runs.
		shown = false;
		returnToPrevious(returnState);
	}

	private static void confirm() {
		hoverColor = false;
		enterState(States.CONFIRM);
		confirmed = true;
		// Index 4 selects the value from modeValues that becomes the message value.
		modeIndex = 4;
		messageValue = modeValues[modeIndex];
	}

	public static void applyPresets() {
		applyValues(presetValues, presetCount);
	}

	/** Shows the title text (104 when none is set) centred near the top. */
	public static void drawTitle() {
		if (titleTextId >= 0) {
			setText(titleText, titleTextId);
		} else {
			setText(titleText, 104);
		}
		// Centred by halving both widths; for example, a 240-pixel screen and a 100-pixel title
		// give x = 70, at y = 8.
		drawText(titleText, screenWidth / 2 - getItemWidth(titleText) / 2, 8);
	}

	public static int layoutByte(int group, int row, int column) {
		// Groups are 26 bytes apart and rows 5 bytes apart, with 2 bytes skipped; group 1, row 2,
		// column 3 reads index 26 + 10 + 2 + 3 = 41.
		return layoutRecords[group * 26 + row * 5 + 1 + 1 + column];
	}

    public Enumeration enumerate() {
        // The enumerator shares the inner Vector itself, so later changes to it show through the
        // enumeration.
        Vector list = next.elements;
        DisplayUtil enumerator = enumerators[nextEnumerator];
        // Round-robin reuse: after enumerators.length calls, the same enumerator is handed out
        // again with its read index reset to 0.
        nextEnumerator = (nextEnumerator + 1) % enumerators.length;
        enumerator.elements = list;
        enumerator.position = 0;
        return PooledEnumeration.obtain(this, enumerator);
    }

    public static void drawDemoBoard(Graphics g, int x, int y) {
        boolean[] parts = new boolean[]{true, true};
        // Both frame parts are drawn, and the cursor is then reset to zero.
        drawLayers(g, x, y, parts);
        resetCursor();
    }

    public static boolean supportsHashtable() {
        // Constructs a throwaway Hashtable and returns true once that succeeds.
        new Hashtable();
        return true;
    }

    public static void clearReady() {
        ready = false;
    }

    public static void clearHighlight() {
        highlightOn = false;
    }

    public static void clearBusy() {
        busy = false;
    }

    public static void show() {
        shown = true;
    }

    public static void resetCounts() {
        primaryCount = 0;
        secondaryCount = 0;
    }

    public static void stopEffects() {
        stopEffect(1);
        stopEffect(0);
    }

    public static void layoutDialog() {
        // Selection, scroll, drift and counts are reset before the dialog loads; startTick is
        // taken last, after loading and state reset.
        dialogSelection = 0;
        scrolling = false;
        dialogScroll = 0;
        drift = 0;
        primaryCount = 0;
        secondaryCount = 0;
        loadDialog(dialogId);
        resetDialogState();
        startTick = elapsedOf(1);
    }

    public static void refreshAll() {
        // Animations are updated before the overlay.
        SpriteAnimator.tickAnimations();
        GameScreen.updateGame();
    }

    public static void resetAll() {
        // Counts are zeroed before updateTotals, so the totals reflect the reset.
        resetCounts();
        redrawAll();
        stopEffects();
    }

    public static void showDefault() {
        GameScreen.placeSlot(10, 0);
    }

    public static int bonusScore() {
        // For example, level 2 with multiplier 3 gives 3 * 3 * 100 = 900.
        return (level + 1) * multiplier * 100;
    }

    public static int getRoundTimeLeft() {
        // Counts down from one minute; an elapsed time of 45000 leaves 15000, and the result turns
        // negative once elapsed time passes 60000.
        return 60000 - phaseElapsed;
    }

    /**
     * The first loader step: makes the record heap and the arrays that the loaders and the item
     * code write into before anything else allocates them. A handle keeps a record's offset in 17
     * bits, so the heap holds 131072 bytes, and offset 0 is never handed out because a handle of 0
     * means no record.
     */
    public static void initSystem() {
        heapBytes = new byte[131072];
        nextPackedOffset = 1;
        // One enumerator per PooledEnumeration wrapper, so both rings wrap around together.
        enumerators = new DisplayUtil[15];
        for (int i = 0; i != enumerators.length; ++i) {
            enumerators[i] = new DisplayUtil();
        }
        // Text fields are only made by the login and register dialogs, two fields each, and a
        // claimed buffer is never given back, so this allows four showings of each dialog.
        textBuffers = new StringBuffer[16];
        createShared();
        // (start, length) of each wrapped line of one text, 64 lines at most
        lineRanges = new short[128];
        resourcePaths = new String[10];
        streams = new DataInputStream[10];
        tableStarts = new int[11];
        streamPositions = new int[10];
        moveTables = new byte[5][];
        moveData = new byte[5][];
        firstStats = new int[5];
        secondStats = new int[5];
        thirdStats = new int[5];
        fourthStats = new int[5];
        rateStats = new int[5];
        fonts = new DisplayUtil[2];
        fontIds = new int[4];
        resourceData = new byte[5][];
        counters = new int[5];
        // Sprite layout state of the two sheets loadSpriteData fills (k = 0 and 1).
        spriteParams = new int[2][5];
        sheetWidths = new int[2];
        anchors = new int[2];
        anchorYs = new int[2];
        sheetModes = new int[2];
        frameSizes = new int[2][];
        blockOffsets = new short[2][];
        // Per-unit state of the two fighters.
        ringStarts = new int[2];
        counts = new int[2];
        colorRows = new int[2][3];
        entryColors = new int[2][3];
        entryArgs = new int[2][3];
        entryValues = new int[2][3];
        entryTimes = new int[2][3];
        comboInputs = new int[2][3];
        comboLengths = new int[2];
        comboStartTimes = new int[2];
        comboSets = new int[2];
        lifePoints = new int[2];
        bonusCounts = new int[2];
        stateCodes = new int[2];
        outcomeCodes = new int[2];
        pendingStates = new int[2];
        targetIndexes = new int[2];
        stepCounters = new int[2];
        savedValues = new int[2];
        unitModes = new int[2];
        unitHeights = new int[2];
        finishedFlags = new boolean[2];
        highlighted = new boolean[2];
        roundScores = new int[2];
        stateTimes = new int[2];
        holdFlags = new boolean[2];
        selectedValues = new int[2];
        cellStates = new int[2];
        roundBonuses = new int[2];
        roundPenalties = new int[2];
        actionKind = new int[2];
        actionState = new int[2];
        fighterTypes = new int[2];
        activationTimes = new int[2];
        alternates = new int[2];
        angleSteps = new int[2];
        angles = new int[2];
        animationEndAction = new int[2];
        animationMode = new int[2];
        attackIndex = new int[2];
        chainLength = new int[2];
        currentVitality = new int[2];
        currentAnimation = new int[2];
        comboScore = new int[2];
        comboValues = new int[2];
        currentFrame = new int[2];
        cursorTable = new int[2];
        customTimes = new int[2];
        fighterState = new int[2];
        flagsTable = new int[2];
        frameStartTime = new int[2];
        guardWeights = new int[2];
        hitStatus = new int[2];
        roundsWon = new int[2];
        lastIndex = new int[2];
        lastPressTimes = new int[2];
        lastUpdateTime = new int[2];
        linkedIndex = new int[2];
        meter = new int[2];
        nextState = new int[2];
        offsets = new int[2];
        bounds = new int[2];
        originalTypes = new int[2];
        pointerDeltas = new int[2];
        pointsX = new int[2];
        pointsY = new int[2];
        powerScale = new int[2];
        resetTimes = new int[2];
        slotModes = new int[2];
        stateStartTime = new int[2];
        statusCodes = new int[2];
        stepCounts = new int[2];
        targetSlots = new int[2];
        timerStartTimes = new int[2];
        vitalityBase = new int[2];
        pendingMoves = new int[2];
        comboSteps = new int[2];
        activatedFlags = new boolean[2];
        activeStates = new boolean[2];
        animationDone = new boolean[2];
        autoPlay = new boolean[2];
        canCombo = new boolean[2];
        completedFlags = new boolean[2];
        dirty = new boolean[2];
        rageActive = new boolean[2];
        mirroredSides = new boolean[2];
        flippedFrames = new boolean[2];
        slotFlags = new boolean[2];
        toggleStates = new boolean[2];
        actionParams = new int[2][2];
        frameIndexTable = new int[2][21];
        // Scratch lists of startBattle, and one blocking factor per fighter type.
        uniqueMoves = new int[64];
        attackStrength = new int[64];
        blockFactors = new int[5];
        // The palette columns startBattle prepares per bank: draw mode 0 (2 for the unmirrored side
        // when both fighters are of one type, set per side there), 1 and the trail's 3.
        columnOffsets = new int[] {0, 1, 3};
        // Eight ints for each of the five fighters.
        entryRecords = new int[40];
        // The sprites that drift over a list's highlight band (init, drawProgressBar); -1 = none
        // yet, tickSound takes a sprite slot on first use.
        spriteSlots = new int[] {-1, -1, -1};
        // The id currentId reads (clearEvent stores it as a side's owner).
        activeIds = new int[1];
        // loadBanks uses the first ints as scratch for the index table (at most 127 banks); the
        // queued entries of a battle follow.
        loadQueue = new int[1024];
        // The two cursor values resetCursor clears.
        cursor = new int[2];
        // Per side: initSlot's fighter record and AI script state, and the key locks of a lesson.
        slotTypes = new int[2];
        slotPositions = new int[2];
        slotTargets = new int[2];
        slotOwners = new int[2];
        slotEnabled = new boolean[2];
        slotEnabledDefaults = new boolean[2];
        slotState = new int[2][scriptValueCounts.length];
        lockedSlots = new boolean[2];
        frozenSlots = new boolean[2];
        // The two instruction pages advanceTurn gives a lesson row.
        menuLists = new int[2];
        // The lesson HUD (type 37): a row's keys (at most 3), the pressed-key history in runs of
        // (start, length), and the two-key pair setActionKind looks for.
        lessonKeys = new int[3];
        keyHistory = new int[16];
        rangeTable = new int[16][2];
        comboKeys = new int[2];
        // One timer per fighter.
        timerCount = 2;
        timerActive = new int[timerCount];
        elapsedTimes = new int[timerCount];
        displayTimes = new int[timerCount];
        accumulatedTimes = new int[timerCount];
        resumeTimes = new long[timerCount];
        lastTimestamps = new long[timerCount];
        resetAllTimers();
    }

    /**
     * Hands out a record of size bytes from heapBytes under the given item type, or 0 when the heap
     * has no room left. The bytes are cleared first, since freeSlot can give them back.
     */
    public static int allocSlotInRange(int type, int size) {
        if (nextPackedOffset + size > heapBytes.length) {
            return 0;
        }
        for (int i = nextPackedOffset; i != nextPackedOffset + size; ++i) {
            heapBytes[i] = 0;
        }
        return allocPacked(type, size);
    }

    /**
     * Gives the heap back from this record on. Records are handed out one after another, so every
     * record made after it goes too: the newest screen's item must be dropped first. A handle
     * given out again may hold another text, so wrapText lays out its lines anew.
     */
    private static void dropRecord(int record) {
        nextPackedOffset = record & 0x1ffff;
        cachedTextId = 0;
    }

    /** Gives back the record of this size that allocSlotInRange handed out last. */
    public static void freeSlot(int type, int size) {
        nextPackedOffset -= size;
    }

    /**
     * A handle of 0 is what a failed allocation returns, so only such an item cannot be shown and
     * only such a record is left incomplete.
     */
    public static boolean isAvailable(int record) {
        return record != 0;
    }

    /** Sets an item's size in the fields that getItemWidth and getItemHeight read for its type. */
    public static void setSize(int itemId, int width, int height) {
        switch (getItemType(itemId)) {
            case 3:
                setRange(itemId, width, height);
                break;
            // Menus and text fields keep their size in the shorts at 6 and 8.
            case 22:
            case 26:
            case 31:
            case 35:
            case 42:
                setExtent(itemId, width, height);
                break;
            default:
                setAnchor(itemId, width, height);
        }
    }

    public static void setWidth(int record, int width) {
        writeShort(record, 6, (short) width);
    }

    public static void setHeight(int record, int height) {
        writeShort(record, 8, (short) height);
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    /** Puts a text field's cursor back at the start, where an emptied buffer needs it. */
    private static void resetAnchor(int record) {
        setCursorPos(record, 0);
    }

    /** Zeroes one int field of a record. */
    private static void clearField(int record, int field) {
        writeInt(record, field, 0);
    }

    /** Adds count, times over, to the primary tally that getPrimaryCount shows. */
    private static void award(int times, int count) {
        primaryCount += times * count;
    }

    private static void awardSecondary(int times, int count) {
        secondaryCount += times * count;
    }

    /** The id at index of activeIds, as firstId and currentId read it. */
    private static int itemAt(int index) {
        return activeIds[index];
    }

    /** Width of one digit in a font item: the cell a number's character takes. */
    private static int widthOf(int font) {
        return stringWidth(font, "0", 0, 1);
    }

    /** The full time resetTimer gave a slot's timer. */
    private static int durationOf(int slot) {
        return currentVitality[slot];
    }

    private static void resetRange() {
        range = 0;
    }

    /** Copies the first count values into modeValues, the table confirm reads from. */
    private static void applyValues(int[] values, int count) {
        System.arraycopy(values, 0, modeValues, 0, count);
    }

    /** Makes id the dialog that openDialog(flag) opens. */
    private static void loadDialog(int id) {
        dialogId = id;
    }

    /** The dialog's overlay is closed until openDialog(flag) opens it. */
    private static void resetDialogState() {
        overlayMode = 0;
    }


    /*
     * Keeps a fighting-style game's shared state in static per-slot arrays and offers the routines
     * that reset, time, navigate and load it. initSlot and resetFighter prepare a slot, the timer
     * methods start, pause and read actionState and stopwatches, and the key handlers move a wrapping
     * selection through entryOrder and then refresh its on-screen labels. A Vector of Integer acts as
     * a history stack that returnToPrevious, popHistoryState and currentScreen read from its top, and
     * pendingAction defers those pops until processPendingAction runs. Data blobs are loaded lazily
     * into the instances array, and the options are saved in three record stores that openStores opens
     * and closeStores closes. Each instance is also an Enumeration over its elements Vector that skips
     * null entries.
     */
    /**
     * As an Enumeration, an instance walks elements from position onward and passes over null entries.
     */
    /**
     * Clears the slot's flags, records value as its type, then fills all 21 frameIndexTable
     * entries even when loadFighterData reports failure, and returns that load result.
     */
    public static boolean initSlot(int slot, int value, boolean cpuControlled) {
        attackIndex[slot] = value;
        // Only slot 1 gets the mirrored flag that playSlotSound uses to negate sprite x positions.
        mirroredSides[slot] = slot == 1;
        // The computer plays this side: its AI runs and it takes no keys.
        autoPlay[slot] = cpuControlled;
        fighterTypes[slot] = value;
        linkedIndex[slot] = -1;
        activatedFlags[slot] = false;
        originalTypes[slot] = value;
        toggleStates[slot] = false;
        completedFlags[slot] = false;
        currentAnimation[slot] = 0;
        boolean success = loadSpriteData(slot, value);
        // Four table entries take alternate ids for type 3; for example with value 3, entry 14 is
        // filled from blockOffsets[slot][21] instead of id 14.
        int idA = 14, idB = 15, idC = 16, idD = 20;
        if (value == 3) {
            idA = 21;
            idB = 22;
            idC = 23;
            idD = 24;
        }
        frameIndexTable[slot][0] = blockOffsets[slot][0];
        frameIndexTable[slot][1] = blockOffsets[slot][1];
        frameIndexTable[slot][2] = blockOffsets[slot][2];
        frameIndexTable[slot][3] = blockOffsets[slot][3];
        frameIndexTable[slot][4] = blockOffsets[slot][4];
        frameIndexTable[slot][5] = blockOffsets[slot][5];
        frameIndexTable[slot][6] = blockOffsets[slot][6];
        frameIndexTable[slot][7] = blockOffsets[slot][7];
        frameIndexTable[slot][8] = blockOffsets[slot][8];
        frameIndexTable[slot][9] = blockOffsets[slot][9];
        frameIndexTable[slot][10] = blockOffsets[slot][10];
        frameIndexTable[slot][11] = blockOffsets[slot][11];
        frameIndexTable[slot][12] = blockOffsets[slot][12];
        frameIndexTable[slot][13] = blockOffsets[slot][13];
        frameIndexTable[slot][14] = blockOffsets[slot][idA];
        frameIndexTable[slot][15] = blockOffsets[slot][idB];
        frameIndexTable[slot][16] = blockOffsets[slot][idC];
        frameIndexTable[slot][17] = blockOffsets[slot][17];
        frameIndexTable[slot][18] = blockOffsets[slot][18];
        frameIndexTable[slot][19] = blockOffsets[slot][19];
        frameIndexTable[slot][20] = blockOffsets[slot][idD];
        return success;
    }

    public static void drawBoard(Graphics g, int x, int y) {
        // The first flag is true when phase is nonzero or introStep is neither 0 nor 1, and
        // the second when either is nonzero; phase 0 with introStep 1 gives {false, true}.
        drawLayers(g, x, y, new boolean[] {phase != 0 || (introStep != 0 && introStep != 1), phase != 0 || introStep != 0});
    }

    public static void toggleFlag(int slot, int value) {
        selectedValues[slot] = value;
        holdFlags[slot] = false;
        // Each call flips the toggle, so two calls bring it back to its earlier value.
        toggleStates[slot] = !toggleStates[slot];
    }

    public static void resetTimer(int slot) {
        // A positive custom time wins over defaultTime; clearing the amount also means startTimer
        // will not start this slot until meter is set above zero.
        currentVitality[slot] = customTimes[slot] > 0 ? customTimes[slot] : getTrackLength(slot);
        meter[slot] = 0;
        rageActive[slot] = false;
    }

    public static void startTimer(int slot) {
        // Starts only a stopped slot with time left, so repeated calls while running change
        // nothing.
        if (!rageActive[slot] && meter[slot] > 0) {
            rageActive[slot] = true;
            timerStartTimes[slot] = currentTime();
            activatedFlags[slot] = true;
            stepCounts[slot] = 0;
            counts[slot] = 0;
            activationTimes[slot] = currentTime();
            if (!effectsMuted) {
                GameScreen.placeSlot(109, slot == 1 ? 1 : 2);
            }
        }
    }

    public static int remainingTime(int slot) {
        if (rageActive[slot]) {
            // The meter maximum is divided by 10 before multiplying, so a full meter lasts 10 s:
            // with amount 30, maximum 100 and 2500 ms elapsed the remaining time is
            // 30 - 10*2500/1000 = 5; maxima below 10 give no decrease at all.
            int remaining = meter[slot] - maxHealthOf(slot) / 10 * (currentTime() - timerStartTimes[slot]) / 1000;
            // Clamped so an expired timer reads 0, never negative.
            return remaining <= 0 ? 0 : remaining;
        }
        return meter[slot];
    }

    // Wraps a fixed-point angle into the range -184320..184320.
    public static int toFixedAngle(int angle) {
        // The period is twice the bound, so 200000 wraps to -168640 and -200000 to 168640, while
        // values inside the range come back unchanged.
        int rem = angle % 368640;
        if (rem < -184320) {
            return rem + 368640;
        }
        return rem <= 184320 ? rem : rem - 368640;
    }

    public static void keyPressed(int value) {
        // Item events are processed only in state 2, channel 1 before channel 0.
        if (phase == 2) {
            handleFighterKey(1, value);
            handleFighterKey(0, value);
        }

        // Blocks the caller, updating the game every 3000-unit wait, until introStep reaches 3; if
        // it is already 3 it returns at once.
        while (introStep != 3) {
            waitMillis(3000);
            GameScreen.updateGame();
        }
    }

    public static void keyReleased(int value) {
        // As in drainPending, input is handled only in state 2, channel 1 first, but no wait
        // follows.
        if (phase == 2) {
            handleInput(1, value);
            handleInput(0, value);
        }
    }

    public static boolean isSpecialType(int slot) {
        return fighterState[slot] == 11;
    }

    public static boolean hasFlagSet(int record) {
        // Tests only bit 0 of field 0 of the record.
        return (readByte(record, 0) & 1) != 0;
    }

    private static boolean isNotExcluded(int slot) {
        return slot != excludedSlot && isFighterUnlocked(slot);
    }

    private static boolean isAssigned(int record) {
        return readInt(record, 22) != -1;
    }

    public static boolean isUnlocked(int record) {
        return readByte(record, 10) == 1;
    }

    private static boolean hasPendingFlag(int record) {
        return (readByte(record, 16) & 1) != 0;
    }

    public static boolean hasCountdown(int slot) {
        return actionState[slot] > 0;
    }

    public static boolean isRunning(int slot) {
        return timerActive[slot] > 0;
    }

    private static boolean isValidSlot(int slot) {
        // -1 stands for no slot and is accepted without checking whether an object is active.
        return slot == -1 || isFighterUnlocked(slot);
    }

    private static boolean isBitSet(int bit, int mask) {
        // For example bit 2 of mask 6 gives (6 >> 2) & 1 = 1, so true.
        return ((mask >> bit) & 1) != 0;
    }

    public static boolean matchesThreshold(int slot, int index) {
        return currentAnimation[slot] == frameIndexTable[slot][index];
    }

    private static boolean isBelowLimit(int slot) {
        // The limit comes from column 2 of the frameTimings row selected by the side's level
        // (slotPositions, set by initSlot).
        return chainLength[slot] < frameTimings[slotPositions[slot]][2];
    }

    public static boolean hasExtendedFlags() {
        // True when either bit 1024 or bit 2048 of inputMask is set.
        return (inputMask & 1024) != 0 || (inputMask & 2048) != 0;
    }

    public static int getFlagState() {
        // Both bits lead to the same result, so the count is returned when either is set and 0
        // otherwise, which makes getActiveValue return the same value.
        if ((inputMask & 1024) != 0 ) {
            return contentHeight();
        }
        return (inputMask & 2048) != 0 ? contentHeight() : 0;
    }

    private static void updateStatusBit() {
        switch (selectedRow) {
            case 3:
            case 4:
                inputMask |= 1;
                break;

            default:
                // Masking with -2 clears only bit 0 and leaves the other status bits alone.
                inputMask &= -2;
                break;
        }
    }

    private static void refreshCounters() {
        // Mode 0 stores the selection as the first entry and mode 1 as the second; in other modes
        // both keep their earlier values.
        switch (selectionMode) {
            case 0:
                firstSelection = selectionIndex;
                firstEntry = entryOrder[firstSelection];
                break;

            case 1:
                secondSelection = selectionIndex;
                secondEntry = entryOrder[secondSelection];
                break;
        }
        if (firstEntry >= 0) {
            // The level depth is shown one-based, so depth 0 appears as 1; a negative entry means
            // nothing is chosen and the caption is left empty.
            replaceSubstringWithInt(68, 382, 69, levelOf(firstEntry) + 1);
        } else {
            clearBuilder(382);
        }
        if (secondEntry < 0) {
            clearBuilder(383);
        } else {
            replaceSubstringWithInt(68, 383, 69, levelOf(secondEntry) + 1);
        }
        // The cards of the old selection are wiped on the next frame.
        redrawAll();
    }

    private static boolean playSlotSound(int slot, int kind) {
        // An offset of 0 means the slot has no entry, so no sprite is made and false is returned.
        int offset = findEntryOffset(slot, 0);
        if (offset != 0) {
            int entryX = offsetX(slot, offset), entryY = offsetY(slot, offset);
            // Sprite ids are one above the slot, so slot 0 uses sprite 1.
            int sprite = slot + 1;

            // Kinds 0, 1 and 2 map to sprite kinds 1, 2 and 8; any other kind makes no sprite but
            // still returns true.
            switch (kind) {
                case 0:
                    SpriteAnimator.createSprite(sprite, 1, mirroredSides[slot] ? -entryX : entryX, entryY);
                    break;
                case 1:
                    SpriteAnimator.createSprite(sprite, 2, mirroredSides[slot] ? -entryX : entryX, entryY);
                    break;
                case 2:
                    SpriteAnimator.createSprite(sprite, 8, mirroredSides[slot] ? -entryX : entryX, entryY);
                    break;
                default:
                    break;
            }
            return true;
        }
        return false;
    }

    public static void handleKeyNavigation(int index, int keycode) {
        // Navigation is ignored in selection mode 2.
        if (selectionMode != 2) {
            switch (KeyEventQueue.toKeyCode(keycode)) {
                case 6:
                case 14: {
                    boolean push = true;
                    int next = selectionIndex;

                    // The flag is already true, so the loop stops after one step and the selection
                    // moves forward by one with wraparound: with four entries, index 3 goes to 0.
                    for (int step = 0; step < entryOrder.length; ++step) {
                        if (++next >= entryOrder.length) {
                            next = 0;
                        }

                        if (push) {
                            break;
                        }
                    }

                    selectionIndex = next;
                    ensureSaveTime();
                    refreshCounters();
                    break;
                }
                case 5:
                case 12: {
                    boolean pop = true;
                    int previous = selectionIndex;

                    // Likewise moves back by one, so index 0 wraps to entryOrder.length - 1.
                    for (int step = 0; step < entryOrder.length; ++step) {
                        if (--previous < 0) {
                            previous = entryOrder.length - 1;
                        }

                        if (pop) {
                            break;
                        }
                    }

                    selectionIndex = previous;
                    ensureSaveTime();
                    refreshCounters();
                }
            }
        }
    }

    /**
     * Leaves position on the next non-null element so nextElement can read it without searching
     * again.
     */
    private boolean hasNextValid() {
        while (position < elements.size()) {
            if (elements.elementAt(position) != null) {
                return true;
            }
            position++;
        }
        return false;
    }

    public Object nextElement() {
        if (hasNextValid()) {
            Object o = elements.elementAt(position);
            position++;
            return o;
        } else {
            // Keeps the Enumeration contract by throwing once no non-null element is left.
            throw new NoSuchElementException();
        }
    }

    public static int spawnEntity(int entityType) {
        // allocSlotInRange returns 0 when the heap is full, and 0 is then returned.
        int id = allocSlotInRange(17, 37);
        if (id != 0 && initRecord(id, 4)) {
            // The cast to short keeps only the low 16 bits of entityType.
            writeShort(id, 27, (short)entityType);
            setReturnScreen(id, 0);
            return id;
        } else {
            return 0;
        }
    }

    public static int spawnDefaultEntity() {
        int id = allocSlotInRange(13, 33);
        if (id != 0 && initRecord(id, 4)) {
            // Same checks as spawnEntity, but field 31 is set to 10 instead of sending an action.
            setScrollStep(id, 10);
            return id;
        } else {
            return 0;
        }
    }

    public static void setFlagFor(int slot, boolean flag) {
        // entryRecords holds 8 ints per slot and the flag lives at offset 5, so slot 2 writes
        // index 21.
        entryRecords[slot * 8 + 5] = flag ? 1 : 0;
    }

    private static void loadRecordValues(int slot, int[] values) {
        for (int i = 0; i != 5; ++i) {
            // Each slot spans 26 bytes and the five values sit 5 bytes apart from offset 1, so
            // slot 1 reads indices 27, 32, 37, 42 and 47; values needs at least 5 elements and the
            // bytes are sign-extended.
            values[i] = layoutRecords[1 + slot * 26 + i * 5];
        }
    }

    public static boolean applyLocale() {
        // A languageIndex of -1 means automatic detection from the upper-cased locale; false is
        // returned when no language matches and no texts are loaded.
        int idx = languageIndex != -1 ? languageIndex : languageIndexOf(getLocale().toUpperCase());
        if (idx != -1) {
            loadTexts(idx);
            return true;
        } else {
            return false;
        }
    }

    public static void enterLevel(int menu) {
        if (!restoringState) {
            // While a history pop is being restored, the slot-11 write is skipped.
            writeSlot11(menu, 0);
        }
        removeCurrentItem(menu);
        // The menu's key handler is registered again before the same encoded slot is made active.
        KeyEventQueue.registerKeyHandler(packPair(5, menu));
        addCurrentItem(packPair(5, menu));
    }

    public static void returnToPrevious(int screenId) {
        // An empty history is tolerated, and the entry state is still applied afterwards.
        if (history.size() != 0) {
            history.removeElementAt(history.size() - 1);
        }
        pushHistory(screenId);
        showCurrentScreen(true);
    }

    public static void popHistoryState() {
        if (history.size() != 0) {
            history.removeElementAt(history.size() - 1);
            // restoringState stays true only when an entry was actually removed, and an empty
            // history clears it.
            restoringState = true;
            showCurrentScreen(true);
        } else {
            restoringState = false;
        }
    }

    public static int currentScreen() {
        // Every history element must be an Integer for this cast, and an empty history yields 0.
        return history.size() != 0 ? (Integer) history.elementAt(history.size() - 1) : 0;
    }

    public static int getActiveValue() {
        return hasExtendedFlags() ? getFlagState() : 0;
    }

    private static int getRenderFlags(int slot) {
        // Held slots get no render flags, all others 1536.
        return holdFlags[slot] ? 0 : 1536;
    }

    private static String getLocale() {
        // The application property wins, and the device locale is used only when that property is
        // absent or empty.
        String localeName = GameMIDlet.getInstance().getProperty("Locale");
        if ((localeName == null) || (localeName.length() == 0)) {
            localeName = System.getProperty("microedition.locale");
        }
        return localeName;
    }

    private static void applyTypeDefaults(int slot) {
        switch (fighterTypes[slot]) {
            default:
                return;
        }
    }

    public static void processPendingAction(int btn) {
        // The deferred request is run once and then reset to -1, so a second call does nothing
        // until a new request is stored.
        if (pendingAction != -1) {
            if (pendingAction == -2) {
                popHistoryState();
            } else {
                returnToPrevious(pendingAction);
            }
            pendingAction = -1;
        }
        if (levelPending) {
            // The match's results are up: their experience bar shows.
            levelPending = false;
            RowMenu.updateDirty();
        }
    }

    public static void dispatchNavigationKey(int slot, int action) {
        // Only these six action codes reach handleMenuSelection, and all others are dropped.
        if (action == 18 || action == 17 || action == 343 || action == 342
                || action == 19 || action == 20) {
            handleMenuSelection(slot, action);
        }
    }

    public static boolean tryPlaceItem(int container) {
        // Builds a pair: a default entity and a newly allocated slot that the container links to
        // through field 20 and that points back at the entity.
        int pane = spawnDefaultEntity();
        // A full heap gives no entity: the item cannot be shown.
        if (pane == 0) {
            return false;
        }
        int scrollbar = allocSlot();
        writeInt(container, 20, scrollbar);
        setScrolledPane(scrollbar, pane);
        setScrollStep(pane, RecordListPainter.rowHeight);
        int scrollbarWidth = getImageWidth(655365);
        // The scrollbar's x is counted in from the right edge by its width plus one.
        int paneWidth = getScreenWidth() - (scrollbarWidth + 1);
        int painter = RecordListPainter.allocateList(paneWidth, RecordListPainter.rowHeight * 10);
        setPosition(scrollbar, getScreenWidth() - scrollbarWidth - 1, getFlagState() + 4);
        setPosition(pane, 4, getFlagState() + 4);
        // The panel width minus 8 serves as both the scrollbar's short 5 and the pane's height.
        int paneHeight = getPanelWidth() - 4 - 4;
        setScrollbarHeight(scrollbar, paneHeight);
        addChild(pane, painter);
        setSize(pane, paneWidth, paneHeight);
        // The scrollbar is added to the container before the pane, and the result reports whether
        // all of the container's children are visible.
        addChild(container, scrollbar);
        addChild(container, pane);
        return allChildrenVisible(container);
    }

    public static void resetFighter(int slot) {
        comboValues[slot] = 0;
        cursorTable[slot] = -1;
        alternates[slot] = 9;
        // Sprite ids for these reset effects start at slot + 3, kind 3, placed at the origin.
        SpriteAnimator.createSprite(slot + 3, 3, 0, 0);
        // effectsMuted, activeIndex and subState are shared by all slots, so resetting any one
        // slot clears them for every slot.
        effectsMuted = false;
        hitStatus[slot] = 0;
        resetTimer(slot);
        activeIndex = 0;
        subState = 0;
        int type = fighterTypes[slot];
        actionState[slot] = 0;
        lastIndex[slot] = -1;
        chainLength[slot] = 1;
        targetSlots[slot] = -1;
        // State 10 with -1 puts the slot into its reset state.
        setFighterState(slot, 10, -1);
        resetTimes[slot] = currentTime();
    }

    public static void reinitializeSlot(int fighter, int newState, int frameSlot) {
        // Nothing changes unless hasLink allows newState after the fighter's current state.
        if (hasLink(fighter, newState)) {
            targetSlots[fighter] = -1;
            actionState[fighter] = 0;
            lastIndex[fighter] = -1;
            resetEntry(fighter);
            setFighterState(fighter, newState, frameSlot);
        }
    }

    public static void setStatusCode(int slot, int statusSlot, int status) {
        // The status and its time are stored under statusSlot, while the combo score is cleared
        // under slot.
        hitStatus[statusSlot] = status;
        lastPressTimes[statusSlot] = currentTime();
        comboScore[slot] = 0;
        switch (status) {
            default:
                return;
        }
    }

    public static void pauseTimer(int slot) {
        if (timerActive[slot] != 0) {
            timerActive[slot] = 0;
            // Adds the time since the last resume; resumed at 1000 and paused at 4500 adds 3500
            // ms, and pausing an idle timer adds nothing.
            accumulatedTimes[slot] = (int) (accumulatedTimes[slot] + (System.currentTimeMillis() - resumeTimes[slot]));
        }
    }

    public static void resumeTimer(int timerIdx) {
        // The resume time is taken only when the timer was idle, so a second resume keeps the
        // first start time, while the timer is marked active either way.
        if (timerActive[timerIdx] == 0) {
            elapsedTimes[timerIdx] = elapsedOf(timerIdx);
            resumeTimes[timerIdx] = System.currentTimeMillis();
            displayTimes[timerIdx] = elapsedTimes[timerIdx];
        }

        timerActive[timerIdx] = 1;
    }

    public static void resetAllTimers() {
        // Covers indices 0 to timerCount - 1, so every timer array must hold at least timerCount
        // entries.
        for (int i = 0; i != timerCount; ++i) {
            lastTimestamps[i] = System.currentTimeMillis();
            displayTimes[i] = 0;
            accumulatedTimes[i] = 0;
            elapsedTimes[i] = 0;
            timerActive[i] = 0;
        }
    }

    public static void refreshAllRemaining() {
        for (int i = 0; i != timerCount; ++i) {
            displayTimes[i] = elapsedOf(i);
        }
    }

    public static void resumeAllTimers() {
        for (int i = 0; i != timerCount; ++i) {
            resumeTimer(i);
        }
    }

    public static void pauseAllTimers() {
        for (int i = 0; i != timerCount; ++i) {
            pauseTimer(i);
        }
    }

    private static void updateAllBlocks() {
        // Releases one slot for each row of rangeTable, starting from row 0.
        for (int level = 0; level < rangeTable.length; ++level) {
            releaseSlot(level);
        }
    }

    private static void waitTenFrames() {
        // Ten waits of 1000 each, with one game update after every wait.
        for (int i = 0; i < 10; ++i) {
            waitMillis(1000);
            GameScreen.updateGame();
        }
    }

    public static void initTextBuffers() {
        pageBuffers = new StringBuffer[26];

        for (int i = 0; i != 26; ++i) {
            pageBuffers[i] = new StringBuffer();
        }

        // Cache entries begin as null until texts are filled in.
        stringCache = new String[375];
    }

    public static boolean loadSprites() {
        for (int slot = 0; slot != 5; ++slot) {
            // Each of the five codes gives a blob pair whose first array is copied into a separate
            // resourceData array before the instance is built at the index profileIconBanks gives.
            byte[][] blob = readBlobPair(profileIconBanks[slot], null);
            resourceData[slot] = new byte[blob[0].length];
            System.arraycopy(blob[0], 0 , resourceData[slot], 0, blob[0].length);
            // 255 & 1 evaluates to flag value 1.
            instances[profileIconBanks[slot]] = new DisplayUtil(blob[0], blob[0].length, 255 & 1, blob[1], false, true);
        }

        // Block 7 is then loaded with flags 0, and true is always returned.
        loadResourceSlot(7, 0);
        return true;
    }

    public static boolean loadResourceSlot(int slot, int flags) {
        // Loads a block only once, and an already loaded block returns true at once.
        if (instances[slot] == null) {
            byte[][] blob = readBlobPair(slot, null);
            int outFlags = (255 & flags);
            // A missing blob leaves the slot empty and reports false, so a later call will try
            // again.
            if (blob == null) {
                return false;
            }

            instances[slot] = new DisplayUtil(blob[0], blob[0].length, outFlags, blob[1], false, true);
            // Drops this method's references to the blob arrays before requesting collection.
            blob[0] = null;
            blob[1] = null;
            System.gc();
        }
        return true;
    }

    public static void applyLevel(int block, int level) {
        DisplayUtil bank = instances[block];
        // Does nothing for a block that is not loaded.
        if (bank != null) {
            bank.setColumn(level);
        }
    }

    public static void clearFieldIf(int slot, int variant) {
        // Clears field 11 only when it currently equals variant.
        if (readInt(slot, 11) == variant) {
            writeInt(slot, 11, 0);
        }
    }

    public static int getStatValue(int charType, int stat) {
        // Stat 10 always yields 329 for every character type, and other stats come from the table.
        return stat != 10 ? statTextIds[charType][stat] : 329;
    }

    public static boolean isSaveMissing() {
        return saveTime < 0;
    }

    public static void ensureSaveTime() {
        // Records the time only once, and later calls keep the first value.
        if (saveTime < 0) {
            saveTime = currentTime();
        }

    }

    public static void clearBuffers() {
        try {
            if (false) {
                throw (InterruptedException) null;
            }
            // Any InterruptedException from initTables is caught and ignored.
            initTables(true);
        } catch (InterruptedException ignored) {
        }

    }

    private static void closeStores() {
        try {
            // Closed in order, so an exception from one store skips closing the stores after it.
            fightersStore.closeRecordStore();
            gamaramaStore.closeRecordStore();
            optionsStore.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

    }

    private static boolean openStores() {
        int opened = 0;
        try {
            // Each store is created if missing, and on failure false is returned after the stores
            // this call opened before it are closed again.
            fightersStore = RecordStore.openRecordStore("FightersData", true);
            opened++;
            gamaramaStore = RecordStore.openRecordStore("Gamarama", true);
            opened++;
            optionsStore = RecordStore.openRecordStore("Options", true);
            return true;
        } catch (RecordStoreException e) {
            e.printStackTrace();
            try {
                if (opened > 0) {
                    fightersStore.closeRecordStore();
                }
                if (opened > 1) {
                    gamaramaStore.closeRecordStore();
                }
            } catch (RecordStoreException e2) {
            }
            return false;
        }
    }

    private static void selectNextIndex(int value) {
        // An active object gets -1, otherwise the slot's entry from valueTable.
        nextIndex = isFighterUnlocked(value) ? -1 : valueTable[value];
    }


    /*
     * Turns keypad presses into multi-tap text edits and draws sprite frames, with each frame stored
     * in four mirrored variants. Frames come from packed images kept per instance in the static
     * instances array. Callers pass a packed id whose high 16 bits pick the instance and whose low 16
     * bits pick the frame. That frame's source rectangle is read from frameRects, and setRow is called
     * to select the flip variant before the clipped draw. The stream constructor reads a glyph and row
     * layout table and builds its image page with the archive constructor. The static helpers also
     * match runs against history to resize ranges in rangeTable, and fill per-side slotState.
     */
  
  public static boolean handleTextKey(int handler, int rawKey)
  {
    int record = packPair(readByte(handler, 5), handler);
    int textChanged = 0;
    StringBuffer textBuffer = stringFor(record);
    int digit = -1;
    switch (KeyEventQueue.toKeyCode(rawKey))
    {
    case 10: 
      digit = 2;
      break;
    case 11: 
      digit = 3;
      break;
    case 12: 
      digit = 4;
      break;
    case 13: 
      digit = 5;
      break;
    case 14: 
      digit = 6;
      break;
    case 15: 
      digit = 7;
      break;
    case 16: 
      digit = 8;
      break;
    case 17: 
      digit = 9;
      break;
    case 18: 
      return deleteAtCursor(record);
    case 8: 
      digit = 0;
      break;
    case 9: 
      digit = 1;
      break;
    case 1: 
    case 7: 
      // Keys 1 and 7 toggle edit mode and consume the key without touching the text.
      setFlag(record, !hasPendingFlag(record));
      return true;
    case 5: 
      // Outside edit mode this key falls through and acts like any other non-digit key.
      if (hasPendingFlag(record)) {
        if (readLowBits(record) > 0)
        {
          releaseItem(record);
          return true;
        }
        resetEntry(record);
        
        return true;
      }
      break;
    case 6: 
      if (hasPendingFlag(record)) {
        // Advances the cursor by one, but never past the end of the text.
        if (readLowBits(record) < textBuffer.length())
        {
          int caret = readLowBits(record);
          if (caret < stringFor(record).length())
          {
            setCursorPos(record, caret + 1);
          }
          resetEntry(record);
          return true;
        }
        resetEntry(record);
        return true;
      }
      break;
    case 19: 
      if (hasPendingFlag(record))
      {
        // Cycles the value stored through setCharTableMode: 0 becomes 1 at cursor 0 and 2 elsewhere, 1
        // becomes 2, and 2 becomes 1.
        int tableMode = readMidBits(record);
        switch (tableMode)
        {
        case 0: 
          if (readLowBits(record) == 0) {
            setCharTableMode(record, 1);
          } else {
            setCharTableMode(record, 2);
          }
          break;
        case 1: 
          setCharTableMode(record, 2);
          break;
        case 2: 
          setCharTableMode(record, 1);
        }
        resetEntry(record);
        return true;
      }
      break;
    }
    // a digit key outside edit mode starts a fresh text
    if (!hasPendingFlag(record) && digit != -1)
    {
      textChanged = 1;
      textBuffer.setLength(0);
      clearBuffer(record);
      setFlag(record, true);
    }
    if ((hasPendingFlag(record)) && (digit != -1))
    {
      // a repeated press of the same key cycles the last character instead of inserting
      boolean newChar = true;
      if ((getTapTableIndex(record) != -1) && 
        (readBits(record, 245760, (byte)14) - 1 == digit) && (isAssigned(record)) && (
        !isTimeExpired(record))) {
        newChar = false;
      }
      int groupStart = 0;
      int tableMode = readMidBits(record);
      char[] keyChars;
      if (newChar)
      {
        // Table 1 is used when the stored value is 1, or when it is 0 and the cursor is not at the
        // start; otherwise table 0 is used.
        if ((tableMode == 1) || ((tableMode == 0) && (readLowBits(record) != 0)))
        {
          keyChars = charTable[1];
          
          setTapTableIndex(record, 1);
        }
        else
        {
          keyChars = charTable[0];
          
          setTapTableIndex(record, 0);
        }
        // skip to the zero-terminated character group of the pressed key
        for (int n = 0; n < digit; n++)
        {
          while (keyChars[groupStart] != 0) {
            groupStart++;
          }
          groupStart++;
        }
      }
      else
      {
        // On a repeat press the same table, read back through getTapTableIndex, and the saved group
        // start from flag byte 21 are reused, so the cycle stays in one group.
        keyChars = charTable[getTapTableIndex(record)];
        groupStart = readByte(record, 21);
      }
      setTapGroupStart(record, groupStart);
      // When flag byte 31 is nonzero, a press always inserts charBuffer[digit] rather than
      // cycling.
      int insertDigit = readByte(record, 31) == 0 ? 0 : 1;
      if ((!newChar) && (insertDigit == 0))
      {
        int charPos = readLowBits(record) - 1;
        // Steps to the next character in the group and wraps at the 0 terminator, so for a group
        // of three a fourth press returns to index 0.
        int cycleIndex = readBits(record, 16128, (byte)8) + 1;
        if (keyChars[(groupStart + cycleIndex)] == 0) {
          cycleIndex = 0;
        }
        setTapCycleIndex(record, cycleIndex);
        
        // The character being cycled sits just before the cursor, because the first press advanced
        // the cursor past it.
        textBuffer.setCharAt(charPos, keyChars[(groupStart + cycleIndex)]);
        textChanged = 1;
      }
      else if (textBuffer.length() < getMaxTextLength(record))
      {
        char ch = keyChars[groupStart];
        int caret = readLowBits(record);
        if (insertDigit != 0) {
          ch = charBuffer[digit];
        }
        textChanged = 1;
        textBuffer.insert(caret, ch);
        setCursorPos(record, caret + 1);
        // Resets the cycle index so that the next repeat press steps from the group's first
        // character.
        setTapCycleIndex(record, 0);
      }
      else
      {
        resetEntry(record);
      }
    }
    setSlotBitsHigh(record, digit);
    if (digit != -1) {
      // A digit arms timer 22 to 1000 ticks ahead; any other key calls closeTapWindow instead.
      writeInt(record, 22, currentTime() + 1000);
    } else {
      closeTapWindow(record);
    }
    if (textChanged != 0) {
      processEvent(record);
    }
    // Keys that reach this point count as handled only when they were digits.
    return digit != -1;
  }

  
  public static void drawLayers(Graphics graphics, int drawX, int drawY, boolean[] showUnit)
  {
    // The track is painted first, so that both units appear over it.
    TrackRenderer.paint(graphics, drawX, drawY);
    // The unit with the larger bounds entry is drawn second within each of the four layers;
    // drawing is interleaved by layer, so a higher layer of either unit covers lower layers of
    // both.
    int first = bounds[1] < bounds[0] ? 1 : 0;
    int second = 1 - first;
    for (int layer = 0; layer != 4; layer++)
    {
      if (showUnit[first]) {
        drawUnitLayer(first, graphics, drawX, drawY, layer);
      }
      if (showUnit[second]) {
        drawUnitLayer(second, graphics, drawX, drawY, layer);
      }
    }
  }

  
  public static void insertRun(int paramInt1, int paramInt2, int[] run, int runLength)
  {
    // Scans end positions from the newest down, so only the latest run equal to
    // run[0..runLength-1] is used, and end is its last position.
    for (int end = totalRangeLength() - 1; end >= runLength - 1; end--)
    {
      boolean b = true;
      int pos = end;
      int runPos = runLength - 1;
      for (; pos > end - runLength; pos--)
      {
        if (keyHistory[pos] != run[runPos])
        {
          b = false;
          break;
        }
        runPos--;
      }
      if (b)
      {
        // find the range that holds the start of the match
        int rangeRow = 0;
        int start = pos + 1;
        while (true)
        {
          if (rangeRow >= rangeTable.length)
          {
            rangeRow = -1;
            break;
          }
          int rangeStart = rangeTable[rangeRow][0];
          int rangeLength = rangeTable[rangeRow][1];
          if ((start >= rangeStart) && (start < rangeStart + rangeLength)) {
            break;
          }
          rangeRow++;
        }
        // The range is resized to the run length; growth is the change in length, and later pairs
        // are shifted by growth. With growth = 1, pair rangeRow+1 takes pair rangeRow+2's values
        // and the last pair becomes -1, -1.
        int growth = runLength - rangeTable[rangeRow][1];
        if (growth != 0)
        {
          int pair = rangeRow + 1;
          rangeTable[rangeRow][1] = runLength;
          for (; pair < rangeTable.length; pair++)
          {
            int newStart = -1;
            int newLength = -1;
            if (pair + growth < rangeTable.length)
            {
              newStart = rangeTable[(pair + growth)][0];
              newLength = rangeTable[(pair + growth)][1];
            }
            rangeTable[pair][0] = newStart;
            rangeTable[pair][1] = newLength;
          }
        }
        // Returns after the first match; when nothing matches, rangeTable is left unchanged.
        return;
      }
    }
  }

  
  public void setColumn(int newColumn)
  {
    if ((newColumn < this.frameCount) && (newColumn < 0)) {}
    // Rebuilds only when the column changes or no image exists yet.
    if ((newColumn < this.frameCount) && ((newColumn != this.currentColumn) || (this.currentImage == null)))
    {
      if ((this.glyphTops != null) && (this.glyphHeights != null))
      {
        // The old image is released and gc is run before decoding, so that two decoded images are
        // not held at once.
        this.currentImage = null;
        System.gc();
        // The remap is relative to the frame currently held in the bytes, so currentColumn must
        // still hold the old frame here.
        swapPalette(this.currentColumn, newColumn);
        this.currentImage = Image.createImage(this.glyphTops, 0, this.glyphTops.length);
      }
      else
      {
        this.currentImage = this.frames[this.currentRow][newColumn];
      }
      this.currentColumn = newColumn;
    }
  }

  
  public void setRow(int newRow)
  {
    if (newRow != this.currentRow)
    {
      if (this.glyphTops == null)
      {
        if ((newRow >= 0) && (newRow < 4) && (this.frames[newRow] == null)) {}
        this.currentImage = this.frames[newRow][this.currentColumn];
      }
      else
      {
        this.currentImage = null;
        System.gc();
        // The XOR gives the flip bits that differ from the current variant, so only the change is
        // applied to the bytes; currentRow is updated only afterwards.
        applyTransform(newRow ^ this.currentRow);
        this.currentRow = newRow;
        this.currentImage = Image.createImage(this.glyphTops, 0, this.glyphTops.length);
      }
      this.currentRow = newRow;
    }
  }

  
  public DisplayUtil(byte[] png, int pngLength, int rowMask, byte[] paletteSets, boolean lazy, boolean tailMode)
  {
    parseArchive(png, pngLength, rowMask, paletteSets);
    this.cached = tailMode;
    if (!lazy)
    {
      this.frames = new Image[4][];
      for (int flip = 0; flip < 4; flip++) {
        // Builds only the rows whose flip bits are a subset of rowMask; for example 1 gives rows
        // 0 and 1, and 3 gives all four.
        if ((flip & rowMask) == flip)
        {
          this.frames[flip] = new Image[this.frameCount];
          applyTransform(flip ^ this.currentRow);
          this.currentRow = flip;
          for (int frameIndex = 0; frameIndex < this.frameCount; frameIndex++)
          {
            swapPalette(this.currentColumn, frameIndex);
            this.currentColumn = frameIndex;
            this.frames[flip][frameIndex] = Image.createImage(this.glyphTops, 0, this.glyphTops.length);
          }
        }
        else
        {
          this.frames[flip] = null;
        }
      }
      // Once every variant is decoded, the source bytes are dropped, and setColumn and setRow then
      // just pick from frames.
      this.glyphTops = null;
      this.glyphHeights = null;
      System.gc();
      this.currentImage = this.frames[0][0];
    }
    else
    {
      // In lazy mode only one image exists at a time, and setColumn and setRow rebuild it from the
      // kept bytes.
      this.currentImage = Image.createImage(this.glyphTops, 0, this.glyphTops.length);
      System.gc();
    }
    this.currentRow = 0;
    this.currentColumn = 0;
  }

  
  public DisplayUtil(byte[] png, int pngLength, int[] requestedIds, int idCount, byte[] paletteSets, boolean tailMode)
  {
    // sort the requested frame ids ascending
    for (int sorted = 0; sorted != idCount; sorted++)
    {
      // The ids are sorted with a selection sort; each id is frame << 2 | row.
      int minIndex = -1;
      int minId = Integer.MAX_VALUE;
      for (int candidate = sorted; candidate != idCount; candidate++) {
        if (minId > requestedIds[candidate])
        {
          minId = requestedIds[candidate];
          minIndex = candidate;
        }
      }
      int swap = requestedIds[sorted];
      requestedIds[sorted] = requestedIds[minIndex];
      requestedIds[minIndex] = swap;
    }
    int frameMask = 0;
    int rowMask = 0;
    for (int idIndex = 0; idIndex != idCount; idIndex++)
    {
      // rowMask collects the rows used and frameMask the frames used; Java takes the shift count
      // mod 32, so only frames 0 to 31 map to distinct bits.
      rowMask |= 1 << (requestedIds[idIndex] & 0x3);
      frameMask |= 1 << (requestedIds[idIndex] >> 2);
    }
    parseArchive(png, pngLength, rowMask >> 1, paletteSets);
    this.cached = tailMode;
    this.frames = new Image[4][];
    for (int flip = 0; flip < 4; flip++) {
      if (isBitSet(flip, rowMask)) {
        this.frames[flip] = new Image[this.frameCount];
      } else {
        this.frames[flip] = null;
      }
    }
    int built = 0;
    // Because the ids are sorted, walking frames and then rows meets them in order, so one index,
    // built, is enough. For ids {0, 5}, frame 0 row 0 is built first, then frame 1 row 1, and the loop
    // then returns.
    for (int frameIndex = 0; frameIndex < this.frameCount; frameIndex++) {
      if (isBitSet(frameIndex, frameMask))
      {
        swapPalette(this.currentColumn, frameIndex);
        this.currentColumn = frameIndex;
        for (int flip = 0; flip < 4; flip++) {
          if ((requestedIds[built] >> 2 == frameIndex) && ((requestedIds[built] & 0x3) == flip))
          {
            applyTransform(flip ^ this.currentRow);
            built++;this.currentRow = flip;
            this.currentImage = (this.frames[flip][frameIndex] = Image.createImage(this.glyphTops, 0, this.glyphTops.length));
            if (built == idCount)
            {
              this.glyphTops = null;
              this.glyphHeights = null;
              System.gc();
              
              return;
            }
          }
        }
      }
    }
    this.glyphTops = null;
    this.glyphHeights = null;
    System.gc();
  }

  
  public DisplayUtil(InputStream in, byte[] paletteSets)
    throws IOException
  {
    try
    {
      // header: three skipped bytes and a format marker
      in.read();
      in.read();
      in.read();
      if (in.read() != 100) {}
      // The three single bytes below are stored as they are; the starting column is read as a
      // signed byte.
      this.headerByte = in.read();
      this.currentRow = in.read();
      this.currentColumn = ((byte)in.read());
      int numRows = in.read();
      int[] heightOfRow = new int[numRows];
      int[] glyphsInRow = new int[numRows];
      // Each row has a height in heightOfRow and a glyph count in glyphsInRow.
      for (int rowIndex = 0; rowIndex < numRows; rowIndex++)
      {
        heightOfRow[rowIndex] = in.read();
        glyphsInRow[rowIndex] = in.read();
      }
      int inRow = 0;
      // The glyph count is little-endian.
      int glyphCount = in.read() | in.read() << 8;
      this.advanceWidths = new byte[glyphCount];
      this.glyphHeights = new byte[glyphCount];
      this.glyphTops = new byte[glyphCount];
      this.glyphXOffsets = new short[glyphCount];
      this.glyphYOffsets = new short[glyphCount];
      int curRow = 0;
      int glyphY = 0;
      int tallest = heightOfRow[0];
      int currentHeight = tallest;
      int glyphX = 0;
      // Glyphs are laid out left to right across rows. With heights {10, 12}, counts {2, 1} and
      // advances 5, 6 and 7, the glyphs get x, y of 0, 0, then 5, 0, then 0, 10, with height 12.
      for (int glyph = 0; glyph < glyphCount; glyph++)
      {
        inRow++;
        this.advanceWidths[glyph] = ((byte)in.read());
        
        this.glyphTops[glyph] = ((byte)in.read());
        
        this.glyphHeights[glyph] = ((byte)currentHeight);
        this.glyphYOffsets[glyph] = ((short)glyphY);
        this.glyphXOffsets[glyph] = ((short)glyphX);
        glyphX += this.advanceWidths[glyph];
        // end of a row: move down by the row height and start the next row
        if (inRow >= glyphsInRow[curRow])
        {
          glyphX = 0;
          curRow++;
          glyphY += currentHeight;
          inRow = 0;
          if (curRow < numRows)
          {
            currentHeight = heightOfRow[curRow];
            if (currentHeight > tallest) {
              tallest = currentHeight;
            }
          }
        }
      }
      this.frameCount = (in.read() | in.read() << 8);
      
      this.charCodes = new char[this.frameCount];
      this.charAdvances = new int[this.frameCount];
      this.charOffsets = new int[this.frameCount];
      int charStart = 0;
      int i12;
      for (i12 = 0; i12 < this.frameCount; i12++)
      {
        // Character codes are 16-bit little-endian.
        this.charCodes[i12] = ((char)(in.read() | in.read() << 8));
        
        this.charAdvances[i12] = in.read();
        this.charOffsets[i12] = charStart;
        charStart += this.charAdvances[i12];
      }
      // The page length is read big-endian, unlike the counts above.
      i12 = in.read() << 8 | in.read();
      byte[] pageData = new byte[i12];
      new DataInputStream(in).readFully(pageData, 0, i12);
      // Row mask 0 with prebuilding means the page gets only unflipped frames.
      this.page = new DisplayUtil(pageData, i12, 0, paletteSets, false, false);
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      e.printStackTrace();
    }
  }

  
  public void drawClipped(Graphics graphics, int drawX, int drawY, int srcX, int srcY, int srcWidth, int srcHeight, int anchorFlags)
  {
    // The anchor uses the Graphics constants: RIGHT (8) moves left by the width and HCENTER (1) by
    // half of it; BOTTOM (32) and VCENTER (2) do the same vertically.
    if (anchorFlags != 0)
    {
      if ((anchorFlags & 0x8) == 0)
      {
        if ((anchorFlags & 0x1) != 0) {
          drawX -= (srcWidth >> 1);
        }
      }
      else {
        drawX -= srcWidth;
      }
      if ((anchorFlags & 0x20) == 0)
      {
        if ((anchorFlags & 0x2) != 0) {
          drawY -= (srcHeight >> 1);
        }
      }
      else {
        drawY -= srcHeight;
      }
    }
    int savedClipX = graphics.getClipX();
    int savedClipY = graphics.getClipY();
    int savedClipWidth = graphics.getClipWidth();
    int savedClipHeight = graphics.getClipHeight();
    graphics.clipRect(drawX, drawY, srcWidth, srcHeight);
    // The clip shows only the width by height window, and the image is drawn offset so that source
    // point (srcX, srcY) lands on the anchored corner.
    graphics.drawImage(this.currentImage, drawX - srcX, drawY - srcY, 0);
    // The caller's clip is restored, so clipping does not leak to later draws.
    graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
  }

  
  public static void drawSprite(Graphics graphics, int sprite, int transform, int drawX, int drawY, int anchorFlags)
  {
    DisplayUtil bank = instances[(sprite >> 16)];
    int flip = transform & 0xFF;
    if (bank != null)
    {
      int rect = frameStarts[(sprite >> 16)] + (sprite & 0xFFFF) * 4;
      
      int srcX = frameRects[(rect + 0)];
      
      int srcY = frameRects[(rect + 1)];
      
      short srcWidth = frameRects[(rect + 2)];
      short srcHeight = frameRects[(rect + 3)];
      // Bit 0 mirrors the source x inside the flipped image: with width 100, x 10 and frame width
      // 20, x becomes 70. Bit 1 does the same vertically.
      if ((flip & 0x1) != 0) {
        srcX = bank.imageWidth - srcX - srcWidth;
      }
      if ((flip & 0x2) != 0) {
        srcY = bank.imageHeight - srcY - srcHeight;
      }
      bank.setRow(flip);
      try
      {
        // Draw exceptions are swallowed, so a failed frame is simply skipped.
        bank.drawClipped(graphics, drawX, drawY, srcX, srcY, srcWidth, srcHeight, anchorFlags);
      }
      catch (Exception ignored) {}
    }
  }

  
  public static void drawScaled(Graphics graphics, int sprite, int transform, int drawX, int drawY, int srcOffsetX, int srcOffsetY, int srcWidth, int srcHeight, int anchorFlags)
  {
    int flip = transform & 0xFF;
    DisplayUtil bank = instances[(sprite >> 16)];
    if (bank != null)
    {
      int rect = frameStarts[(sprite >> 16)] + (sprite & 0xFFFF) * 4;
      
      // Offsets into the frame by srcOffsetX and srcOffsetY and uses srcWidth by srcHeight as the
      // size, which draws a sub-rectangle of the frame.
      int srcX = frameRects[(rect + 0)] + srcOffsetX;
      
      int srcY = frameRects[(rect + 1)] + srcOffsetY;
      if ((flip & 0x1) != 0) {
        srcX = bank.imageWidth - srcX - srcWidth;
      }
      if ((flip & 0x2) != 0) {
        srcY = bank.imageHeight - srcY - srcHeight;
      }
      bank.setRow(flip);
      try
      {
        bank.drawClipped(graphics, drawX, drawY, srcX, srcY, srcWidth, srcHeight, anchorFlags);
      }
      catch (Exception ignored) {}
    }
  }

  
  public static void drawTiled(Graphics graphics, int sprite, int transform, int drawX, int drawY, int areaWidth, int areaHeight, int srcOffsetX, int srcOffsetY, int tileWidth, int tileHeight)
  {
    int flip = transform & 0xFF;
    int bankNo = sprite >> 16;
    int rect = frameStarts[(sprite >> 16)] + (sprite & 0xFFFF) * 4;
    // A negative tile width or height falls back to the frame's size, and a negative area size
    // falls back to one tile.
    if (tileWidth < 0) {
      tileWidth = getImageWidth(sprite);
    }
    if (tileHeight < 0) {
      tileHeight = getImageHeight(sprite);
    }
    int fillWidth = areaWidth < 0 ? tileWidth : areaWidth;
    int fillHeight = areaHeight < 0 ? tileHeight : areaHeight;
    int srcX = frameRects[(rect + 0)] + srcOffsetX;
    
    int srcY = frameRects[(rect + 1)] + srcOffsetY;
    DisplayUtil bank = instances[bankNo];
    if (bank != null)
    {
      if ((flip & 0x1) != 0) {
        srcX = bank.imageWidth - srcX - tileWidth;
      }
      if ((flip & 0x2) != 0) {
        srcY = bank.imageHeight - srcY - tileHeight;
      }
      bank.setRow(flip);
      try
      {
        int savedClipX = graphics.getClipX();
        int areaRight = drawX + fillWidth;
        int savedClipY = graphics.getClipY();
        int savedClipWidth = graphics.getClipWidth();
        int areaBottom = drawY + fillHeight;
        int savedClipHeight = graphics.getClipHeight();
        
        // repeat the frame over the area, clipped to both the area and the current clip
        for (int tileY = drawY; (tileY < areaBottom) && (tileY <= savedClipY + savedClipHeight); tileY += tileHeight) {
          if (tileY + tileHeight >= savedClipY) {
            for (int tileX = drawX; (tileX < areaRight) && (tileX <= savedClipX + savedClipWidth); tileX += tileWidth) {
              if (tileX + tileWidth >= savedClipX)
              {
                int cellX = tileX >= savedClipX ? tileX : savedClipX;
                int cellY = tileY >= savedClipY ? tileY : savedClipY;
                // Each tile's clip is the overlap of the tile, the saved clip and the area; for
                // example the last tile in a 50-wide area of 20-wide tiles is cut to 10.
                int cellWidth = savedClipX + savedClipWidth > tileX + tileWidth ? tileX + tileWidth - cellX : savedClipX + savedClipWidth - cellX;
                int cellHeight = savedClipY + savedClipHeight > tileY + tileHeight ? tileY + tileHeight - cellY : savedClipY + savedClipHeight - cellY;
                
                if (cellX + cellWidth > areaRight) {
                  cellWidth = areaRight - cellX;
                }
                if (cellY + cellHeight > areaBottom) {
                  cellHeight = areaBottom - cellY;
                }
                graphics.setClip(cellX, cellY, cellWidth, cellHeight);
                graphics.drawImage(bank.currentImage, tileX - srcX, tileY - srcY, 0);
              }
            }
          }
        }
        graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
      }
      catch (Exception ignored) {}
    }
  }

  
  private static void setTileInfo(int fighter, int opponentProgress, int reaction)
  {
    // Buckets opponentProgress: below 35 gives 0, 35 to 42 gives 1, 43 to 64 gives 2, and 65 or
    // more gives 3, so 40 gives 1.
    slotState[fighter][1] = (opponentProgress < 43 ? opponentProgress < 35 ? 0 : 1 : opponentProgress < 65 ? 2 : 3);
    slotState[fighter][2] = reaction;
    slotState[fighter][3] = (remainingTime(fighter) != maxHealthOf(fighter) ? 1 : 0);
    // Gives the quarter of time left: with a total of 100 and 60 remaining this is 60 / 25 = 2,
    // and full time gives 4.
    slotState[fighter][4] = (
      remainingTime(fighter) / (maxHealthOf(fighter) / 4));
    // 0 when this side is dirty, otherwise 1.
    slotState[fighter][5] = (rageActive[fighter] ? 0 : 1);
    // state of the other side
    int opponent = 1 - fighter;
    switch (actionState[opponent])
    {
    case 0: 
      switch (fighterState[opponent])
      {
      case 8: 
      case 9: 
        slotState[fighter][6] = 4;
        runScript(fighter, 0);
        return;
      }
      break;
    case 1: 
      slotState[fighter][6] = 3;
      runScript(fighter, 0);
      return;
    case 2: 
      slotState[fighter][6] = 2;
      runScript(fighter, 0);
      return;
    }
    // With no special opponent state, slot 6 holds the opponent's dirty flag as 1 or 0; every
    // branch ends by calling runScript with 0.
    slotState[fighter][6] = (rageActive[opponent] ? 1 : 0);
    runScript(fighter, 0);
  }


    /*
     * Runs a two-fighter fight state machine: setFighterState moves a fighter into a new state,
     * notifies listeners and restarts its animation from that state's stats row. updateFighter is the
     * per-tick step for one fighter. It expires hit status and timed modes, lets the AI react,
     * resolves a hit against the other fighter (evasion, damage, blocking, stun, tutorial mission
     * counts, hit reactions), then turns the state into a movement delta and advances the animation
     * frame. All state lives in static arrays indexed by fighter 0 or 1, so both fighters share one
     * engine. Each call reads currentTime once and stores it in lastUpdateTime, so movement and frame
     * timing use the time since the previous call for that fighter.
     */
    /**
     * frameSlot of -1 asks for the new state's default slot; if that default is also -1, the
     * running animation is left alone.
     */
    public static void setFighterState(int fighter, int state, int frameSlot) {
        // Only the move into state 6 runs this, not a repeat of it. The switch has only a default,
        // so for kind 9 its body always runs. Outside practice it empties the meter and places
        // slot 110, using side 2 for fighter 0 and side 1 for fighter 1.
        if (state == 6 && fighterState[fighter] != 6) {
            comboScore[fighter] = 0;
            if (actionKind[fighter] == 9) {
                switch (attackIndex[fighter]) {
                    default:
                        if (!practiceMode) {
                            meter[fighter] = 0;
                            int side;
                            if (fighter != 1) {
                                side = 2;
                            } else {
                                side = 1;
                            }
                            GameScreen.placeSlot(110, side);
                        }
                        break;
                }
                clearHitState(fighter);
            }
        }
        // activeStates is set by a hit with combo above 1, so leaving state 6 after such a hit
        // places slot 108 once and clears the flag.
        if (state != 6 && fighterState[fighter] == 6 && activeStates[fighter] && !practiceMode) {
            activeStates[fighter] = false;
            int side;
            if (fighter == 1) {
                side = 1;
            } else {
                side = 2;
            }
            GameScreen.placeSlot(108, side);
        }
        // Listeners are told only on a real state change where the old or new state has a column-3
        // value. This runs before fighterState is overwritten and passes the old state's value.
        if (fighterState[fighter] != state) {
            int newValue = fighterStats[state][3];
            int oldValue = fighterStats[fighterState[fighter]][3];
            if (newValue != -1 || oldValue != -1) {
                Enumeration enumeration = listenerList.enumerate();
                while (enumeration.hasMoreElements()) {
                    int listener = ((Integer) enumeration.nextElement()).intValue();
                    switch (getItemType(listener)) {
                        case 37:
                            checkTutorialStep(listener, fighter, oldValue);
                            break;

                        default:
                            System.out.println(new StringBuffer().append("unrecognized FighterListener type ").append(getItemType(listener)).toString());
                            // Any listener type other than 37 stops the update with an exception
                            // instead of being skipped.
                            throw new NullPointerException();
                    }
                }
            }
        }
        // The start time is stamped even when the state is unchanged, so setting the same state
        // again restarts its timing.
        fighterState[fighter] = state;
        stateStartTime[fighter] = currentTime();
        if (frameSlot == -1) {
            frameSlot = fighterStats[fighterState[fighter]][0];
        }
        if (frameSlot != -1) {
            int now = currentTime();
            int timing = fighterStats[fighterState[fighter]][2];
            int frame = frameIndexTable[fighter][frameSlot];
            boolean looping;
            // Only a column-1 value of exactly 1 makes the animation loop; any other value plays
            // it once.
            if (fighterStats[fighterState[fighter]][1] != 1) {
                looping = false;
            } else {
                looping = true;
            }
            applyFighterState(fighter, now, timing, frame, looping);
        }
    }

    /**
     * Must run once per tick per fighter; the hit step always targets the other fighter, 1 -
     * fighter.
     */
    public static void updateFighter(int fighter) {
        int now = currentTime();
        // break update leaves this block early, skipping movement, but the animation step and the
        // lastUpdateTime stamp below still run.
        update:
        if (fighterState[fighter] == 11) {
            emitSound(fighter);
            if (isCategoryThree(fighter) && matchesThreshold(fighter, 12)) {
                int time = currentTime();
                int timing = fighterStats[fighterState[fighter]][2];
                int frame = frameIndexTable[fighter][0x13];
                boolean looping;
                if (fighterStats[fighterState[fighter]][1] != 1) {
                    looping = false;
                } else {
                    looping = true;
                }
                applyFighterState(fighter, time, timing, frame, looping);
            }
        } else {
            // Both sides are checked on every call, whichever fighter is being updated.
            for (int side = 0; side < 2; side++) {
                if (hitStatus[side] != 0 && currentTime() - lastPressTimes[side] > 3500) {
                    hitStatus[side] = 0;
                }
                // When remainingTime drops to zero or below, the meter takes that value and hit
                // state is cleared. In practice mode the meter is then refilled to maxHealthOf.
                if (rageActive[side]) {
                    int remaining = remainingTime(side);
                    if (remaining <= 0) {
                        meter[side] = remaining;
                        clearHitState(side);
                        if (practiceMode) {
                            meter[side] = maxHealthOf(side);
                        }
                    }
                }
            }

            // The AI reacts only for an autoPlay fighter whose dirty flag is clear.
            if (!dirty[fighter] && autoPlay[fighter]) {
                int progress = actionProgress(1 - fighter);
                int opponent = 1 - fighter;
                boolean threatened;
                // An opponent action of kind 7 always counts as a threat; actionState 0 or 7 never
                // does. Otherwise it is a threat while progress is below the move's active-until
                // byte: with byte 5 and progress 3 it is a threat, and at progress 5 it is not.
                if (actionKind[opponent] == 7) {
                    threatened = true;
                } else {
                    switch (actionState[opponent]) {
                        case 0:
                        case 7:
                            threatened = false;
                            break;

                        default:
                            if (moveData[fighterTypes[opponent]][actionKind[opponent] * 13 + 1] <= progress) {
                                threatened = false;
                            } else {
                                threatened = true;
                            }
                            break;
                    }
                }
                int reaction;
                // Threats get reaction 1 only when difficulty() is below 4; at higher values the
                // AI always acts as if unthreatened.
                if (threatened && difficulty() < 4) {
                    reaction = 1;
                } else {
                    reaction = 0;
                }
                // State 0 always picks a response, state 5 only when not threatened (after
                // refreshing state 5), states 6 to 9 and 12 never, and any other state only under
                // threat.
                switch (fighterState[fighter]) {
                    case 0:
                        setTileInfo(fighter, progress, reaction);
                        break;

                    case 5:
                        if (reaction == 0) {
                            refreshObjectState(fighter, 5);
                            setTileInfo(fighter, progress, reaction);
                        }
                        break;

                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 12:
                        break;

                    default:
                        if (reaction != 0) {
                            setTileInfo(fighter, progress, reaction);
                        }
                        break;
                }
            }
            int baseFlags = getBaseFlagsOf(fighter);
            if (baseFlags != 0) {
                // offers each set flag bit in turn until one is accepted
                for (int bit = 0; bit < 8 && ((1 << bit & baseFlags) == 0 || !receiveAction(fighter, 1, bit)); bit++) {
                }
                // The flags are read again instead of reusing baseFlags, so bit 0 is tested on the
                // value as it stands after the receiveAction offers.
                if ((1 & getBaseFlagsOf(fighter)) != 0) {
                    int action = actionKind[fighter];
                    // These four bytes come from the attacker's current move record and drive
                    // activity, damage, reaction and hit slot for every target below.
                    byte activeUntil = moveData[fighterTypes[fighter]][action * 13 + 1];
                    byte power = moveData[fighterTypes[fighter]][action * 13 + 3];
                    byte reactionType = moveData[fighterTypes[fighter]][action * 13 + 4];
                    byte hitKind = moveData[fighterTypes[fighter]][action * 13 + 0];
                    for (int target = 0; target < 2; target++) {
                        if (target != fighter) {
                            // chainLength serves as the combo count in the damage formula; a count
                            // of 1 or less gives no combo bonus.
                            int combo = chainLength[fighter];
                            int hitSlot = -1;
                            boolean active;
                            // A move with active-until -1 stays active for its whole run;
                            // otherwise it stops once actionProgress reaches that byte.
                            if (activeUntil != -1 && actionProgress(fighter) >= activeUntil) {
                                active = false;
                            } else {
                                active = true;
                            }
                            if (active) {
                                boolean guarding;
                                if (matchesThreshold(target, 3) || matchesThreshold(target, 12)) {
                                    guarding = true;
                                } else {
                                    guarding = false;
                                }
                                boolean normalAction;
                                if (actionKind[fighter] == 8) {
                                    normalAction = false;
                                } else {
                                    normalAction = true;
                                }
                                // The hit goes through when exactly one side is true. A normal
                                // move lands on a target that is not falling (slots 3 and 12, the
                                // fall of a knock-down or of a round's loser), and kind 8 lands
                                // only on a falling one. Example: kind 8 against a standing target
                                // skips the whole hit.
                                if (guarding ^ normalAction) {
                                    int rage;
                                    if (rageActive[fighter]) {
                                        rage = GameTuning.rageFactor;
                                    } else {
                                        rage = 1;
                                    }
                                    // Subtraction binds before the shift, so the combo term is
                                    // (combo - 1) * 32, a 1/32 fixed-point multiplier. Example:
                                    // combo 1, rage 1 gives 32 >> 5 = 1, so damage = powerScale *
                                    // power. Combo 3 with comboBonus 50 gives 32 + 64 * 50 / 100 =
                                    // 64, so 64 >> 5 = 2 and damage doubles.
                                    int damage = powerScale[fighter] * (rage * (32 + (combo - 1 << 5) * GameTuning.comboBonus / 100) >> 5) * power;
                                    // The attacker's meter grows only when its timed mode is off
                                    // and the move is not kind 9, and it is capped at maxHealthOf.
                                    if (!rageActive[fighter] && actionKind[fighter] != 9) {
                                        meter[fighter] += damage * GameTuning.rageGainFactor;
                                        if (meter[fighter] > maxHealthOf(fighter)) {
                                            meter[fighter] = maxHealthOf(fighter);
                                        }
                                    }
                                    // Evasion is rolled only for an unguarded target that has no
                                    // hit status.
                                    if (!guarding && hitStatus[target] == 0) {
                                        boolean evaded;
                                        evade:
                                        if (TurnState.isNotReady(target)) {
                                            if (difficulty() <= 15) {
                                                int ownWeight = guardWeights[target];
                                                int otherWeight = guardWeights[fighter];
                                                if (difficulty() < 3) {
                                                    if (!TurnState.isIdle(target)) {
                                                        evaded = false;
                                                        break evade;
                                                    }
                                                    otherWeight *= 3;
                                                } else {
                                                    ownWeight *= 2;
                                                }
                                                // The roll is uniform from 1 to own + other, and the
                                                // target evades when the roll is at most its own
                                                // weight. Example: weights 10 and 10 at difficulty 5
                                                // give 20 against 10, so rolls 1 to 20 of 30 evade.
                                                if (ownWeight < Math.abs(random.nextInt()) % (ownWeight + otherWeight) + 1) {
                                                    evaded = false;
                                                } else {
                                                    evaded = true;
                                                }
                                            } else {
                                                evaded = true;
                                            }
                                        } else {
                                            evaded = false;
                                        }
                                        // An evaded hit plays sound slot 2 on the attacker, or on
                                        // the target if that fails, and skips the rest of this
                                        // target's handling.
                                        if (evaded) {
                                            if (!playSlotSound(fighter, 2)) {
                                                playSlotSound(target, 2);
                                            }
                                            continue;
                                        }
                                    }
                                    boolean blocking;
                                    if (fighterState[target] == 5) {
                                        blocking = true;
                                    } else {
                                        blocking = false;
                                    }
                                    boolean absorbed;
                                    // Absorbed means the target is in state 5 and the move is not
                                    // kind 9; an absorbed hit still deals reduced damage but gets
                                    // no hit reaction.
                                    if (blocking && actionKind[fighter] != 9) {
                                        absorbed = true;
                                    } else {
                                        absorbed = false;
                                    }
                                    // Records whether this hit came from a combo; setFighterState
                                    // reads it when the attacker leaves state 6.
                                    if (combo <= 1) {
                                        activeStates[fighter] = false;
                                    } else {
                                        activeStates[fighter] = true;
                                    }
                                    // Block reduction for non-kind-9 moves: damage * factor /
                                    // powerScale[target] >> 5. Example: damage 64, factor 16,
                                    // powerScale 2 gives 512 >> 5 = 16.
                                    if (blocking) {
                                        if (actionKind[fighter] != 9) {
                                            int guardIndex = attackIndex[target];
                                            int factor = rateStats[guardIndex];
                                            int divisor;
                                            if (blocking) {
                                                divisor = powerScale[target];
                                            } else {
                                                divisor = 32;
                                            }
                                            damage = damage * factor / divisor >> 5;
                                        }
                                    } else if (rageActive[fighter]) {
                                        GameScreen.startShake(5, 5, 200);
                                    }
                                    // Only damage dealt by fighter 1 is added to activeIndex.
                                    if (fighter == 1) {
                                        activeIndex += damage;
                                    }
                                    // Damage counts toward the stun combo only while the target
                                    // has no hit status.
                                    if (hitStatus[target] == 0) {
                                        comboScore[fighter] += damage;
                                    }
                                    currentVitality[target] -= damage;
                                    if (currentVitality[target] < 0) {
                                        currentVitality[target] = 0;
                                    }
                                    // A target already at status 2 gets code 1. Otherwise status 2
                                    // is applied once comboScore reaches thresholdOf(target) *
                                    // damageForStun / 100, for example threshold 200 at 50 gives
                                    // 100.
                                    switch (hitStatus[target]) {
                                        case 2:
                                            setStatusCode(fighter, target, 1);
                                            break;
                                    }
                                    if (hitStatus[target] == 0 && comboScore[fighter] >= thresholdOf(target) * GameTuning.damageForStun / 100) {
                                        setStatusCode(fighter, target, 2);
                                    }
                                    // Tutorial listeners count a landed hit only while
                                    // pendingSince is negative. Success raises field 5; counts 1
                                    // and 2 play sounds 2 and 1, and the third ends the round.
                                    Enumeration enumeration = listenerList.enumerate();
                                    while (enumeration.hasMoreElements()) {
                                        int listener = ((Integer) enumeration.nextElement()).intValue();
                                        switch (getItemType(listener)) {
                                            case 37:
                                                if (pendingSince < 0) {
                                                    switch (lessonIndex) {
                                                        case 0:
                                                            switch (bottomRow) {
                                                                case 3:
                                                                case 4:
                                                                case 5:
                                                                case 6:
                                                                    if (action == missionTable[lessonIndex][bottomRow][4]) {
                                                                        missionTable[lessonIndex][bottomRow][5]++;
                                                                        if (missionTable[lessonIndex][bottomRow][5] < 3) {
                                                                            playSound(3 - missionTable[lessonIndex][bottomRow][5]);
                                                                        } else {
                                                                            endRound();
                                                                        }
                                                                    }
                                                                    break;

                                                                // This row ignores which action landed and counts
                                                                // any hit while fighter 1 has its timed mode on.
                                                                case 7:
                                                                    if (rageActive[1]) {
                                                                        missionTable[lessonIndex][bottomRow][5]++;
                                                                        if (missionTable[lessonIndex][bottomRow][5] < 3) {
                                                                            playSound(3 - missionTable[lessonIndex][bottomRow][5]);
                                                                        } else {
                                                                            endRound();
                                                                        }
                                                                    }
                                                                    break;
                                                            }
                                                            break;

                                                        case 1:
                                                            switch (bottomRow) {
                                                                case 0:
                                                                case 1:
                                                                case 2:
                                                                case 3:
                                                                case 4:
                                                                case 5:
                                                                    // Row 5 is tried only on the first hit after row5HitChecked
                                                                    // is cleared. row5HitChecked is set even when the action
                                                                    // does not match, so a wrong first hit uses up the
                                                                    // chance.
                                                                    if (bottomRow == 5) {
                                                                        if (row5HitChecked) {
                                                                            break;
                                                                        }
                                                                        row5HitChecked = true;
                                                                    }
                                                                    if (action == missionTable[lessonIndex][bottomRow][4]) {
                                                                        missionTable[lessonIndex][bottomRow][5]++;
                                                                        if (missionTable[lessonIndex][bottomRow][5] < 3) {
                                                                            playSound(3 - missionTable[lessonIndex][bottomRow][5]);
                                                                        } else {
                                                                            endRound();
                                                                        }
                                                                    }
                                                                    break;

                                                                case 6:
                                                                    // Row 6 needs key13FollowUp while key13ChainMade is set,
                                                                    // and disarms on success, so each arming counts
                                                                    // once. Row 7 does the same with key11FollowUp and
                                                                    // key11ChainMade.
                                                                    if (action == key13FollowUp && key13ChainMade) {
                                                                        key13ChainMade = false;
                                                                        missionTable[lessonIndex][bottomRow][5]++;
                                                                        if (missionTable[lessonIndex][bottomRow][5] < 3) {
                                                                            playSound(3 - missionTable[lessonIndex][bottomRow][5]);
                                                                        } else {
                                                                            endRound();
                                                                        }
                                                                    }
                                                                    break;

                                                                case 7:
                                                                    if (action == key11FollowUp && key11ChainMade) {
                                                                        key11ChainMade = false;
                                                                        missionTable[lessonIndex][bottomRow][5]++;
                                                                        if (missionTable[lessonIndex][bottomRow][5] < 3) {
                                                                            playSound(3 - missionTable[lessonIndex][bottomRow][5]);
                                                                        } else {
                                                                            endRound();
                                                                        }
                                                                    }
                                                                    break;
                                                            }
                                                            break;
                                                    }
                                                }
                                                break;

                                            default:
                                                System.out.println(new StringBuffer().append("unrecognized FighterListener type ").append(getItemType(listener)).toString());
                                                throw new NullPointerException();
                                        }
                                    }

                                    // A target with hit status 1 goes straight to state 8 with
                                    // slot 3; any other target gets a reaction chosen below.
                                    if (hitStatus[target] != 1) {
                                        // If TurnState.isFinished reports the attacker finished,
                                        // the target goes to state 7 with slot 3 whatever the
                                        // reaction type.
                                        if (!TurnState.isFinished(fighter)) {
                                            // Reaction type 0 takes the hit slot from the hit kind
                                            // (0 gives 5, 1 gives 6, 3 comes from toggleArmed);
                                            // any other kind leaves -1, which means the state's
                                            // default slot. Reaction type 1 always uses slot 3,
                                            // and any other type gives no reaction here.
                                            switch (reactionType) {
                                                case 0:
                                                    if (!guarding) {
                                                        switch (hitKind) {
                                                            case 0:
                                                                hitSlot = 5;
                                                                break;

                                                            case 1:
                                                                hitSlot = 6;
                                                                break;

                                                            case 3:
                                                                hitSlot = TurnState.toggleArmed(target);
                                                                break;
                                                        }
                                                        if (!absorbed) {
                                                            reinitializeSlot(target, 7, hitSlot);
                                                        }
                                                    }
                                                    // When the slot is 3, the target's type defaults are
                                                    // applied; otherwise pickUnit(0, 3) is called, which
                                                    // also covers a guarded target whose slot stayed -1.
                                                    if (!absorbed) {
                                                        if (hitSlot != 3) {
                                                            onSlotChange(0, 3);
                                                        } else {
                                                            applyTypeDefaults(target);
                                                        }
                                                    }
                                                    break;

                                                case 1:
                                                    if (!absorbed) {
                                                        applyTypeDefaults(target);
                                                        reinitializeSlot(target, 7, 3);
                                                    }
                                                    break;
                                            }
                                        } else {
                                            reinitializeSlot(target, 7, 3);
                                        }
                                        // If beginHold refuses, the hit sound is skipped for this
                                        // target.
                                        if (!TurnState.beginHold(target)) {
                                            continue;
                                        }
                                    } else {
                                        reinitializeSlot(target, 8, 3);
                                    }
                                    // Sound slot 1 marks an absorbed hit and 0 a clean one; the
                                    // attacker is tried first and the target only if that fails.
                                    int soundSlot;
                                    if (absorbed) {
                                        soundSlot = 1;
                                    } else {
                                        soundSlot = 0;
                                    }
                                    if (!playSlotSound(fighter, soundSlot)) {
                                        playSlotSound(target, soundSlot);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // In state 7, once isCategoryThree holds, the fighter returns to its alternate state,
            // or goes to 12 when stunned. Either way break update skips the exit and movement
            // below.
            if (fighterState[fighter] == 7 && isCategoryThree(fighter)) {
                if (matchesThreshold(fighter, 3) && currentFrame[fighter] != 0) {
                    reinitializeSlot(fighter, alternates[fighter], -1);
                    break update;
                }
                if (hitStatus[fighter] == 2) {
                    reinitializeSlot(fighter, 12, -1);
                    break update;
                }
            }
            // State 6 exits to nextState with cursorTable's slot once actionState is 0; other
            // states exit whenever isCategoryThree holds.
            boolean finishedAction;
            if (fighterState[fighter] == 6) {
                if (actionState[fighter] != 0) {
                    finishedAction = false;
                } else {
                    finishedAction = true;
                }
                if (finishedAction) {
                    setFighterState(fighter, nextState[fighter], cursorTable[fighter]);
                }
            } else if (fighterState[fighter] != 6 && isCategoryThree(fighter)) {
                setFighterState(fighter, nextState[fighter], cursorTable[fighter]);
            }
            // Speeds are per 1000 ms, because the delta is speed times elapsed ms divided by 1000.
            // Example: state 2 facing forward for 20 ms gives 3072 * 20 / 1000 = 61.
            int horizontal = 0;
            int vertical = 0;
            int elapsed = now - lastUpdateTime[fighter];
            boolean facingForward;
            // direction is +1 while mirroredSides is false and -1 when it is set; it scales every case
            // except state 6.
            if (!mirroredSides[fighter]) {
                facingForward = true;
            } else {
                facingForward = false;
            }
            int direction;
            if (facingForward) {
                direction = 1;
            } else {
                direction = -1;
            }
            emitSound(fighter);
            switch (fighterState[fighter]) {
                case 3:
                    vertical = -35840 * direction;
                    break;

                case 4:
                    vertical = 35840 * direction;
                    break;

                case 1:
                    horizontal = -2457 * direction;
                    break;

                case 2:
                    horizontal = 3072 * direction;
                    break;

                // State 6 moves backward at the action's speed. Kind 9 on table 4 gets its speed
                // from computeSpeed. Otherwise speed is (byte 2 << 10) * 1000 / (20 * paletteCount
                // of the action's frame). Example: byte 3 with paletteCount 10 gives 3072 * 1000 /
                // 200 = 15360.
                case 6:
                    int speed;
                    if (actionState[fighter] != 0) {
                        if (actionKind[fighter] == 9 && fighterTypes[fighter] == 4) {
                            speed = TurnState.computeSpeed(fighter);
                        } else {
                            byte frameSlot = moveFrameSlots[actionKind[fighter]];
                            int duration = 20 * paletteCount(frameIndexTable[fighter][frameSlot]);
                            speed = (moveData[fighterTypes[fighter]][actionKind[fighter] * 13 + 2] << 10) * 1000 / duration;
                        }
                    } else {
                        speed = 0;
                    }
                    horizontal = -speed;
                    break;

                // In state 7 the speed comes from getRenderFlags while matchesThreshold(fighter,
                // 3) holds, and is a fixed 512 otherwise.
                case 7:
                    if (matchesThreshold(fighter, 3)) {
                        horizontal = getRenderFlags(fighter);
                    } else {
                        horizontal = 512;
                    }
                    break;

                // State 8 lasts while hit status is 1 and returns to the alternate state as soon
                // as it is not.
                case 8:
                    if (hitStatus[fighter] != 1) {
                        reinitializeSlot(fighter, alternates[fighter], -1);
                    } else {
                        horizontal = getRenderFlags(fighter);
                    }
                    break;

                // State 12 lasts while hit status is 2 and then returns to state 0.
                case 12:
                    if (hitStatus[fighter] != 2) {
                        reinitializeSlot(fighter, 0, -1);
                    }
                    break;

                case 0:
                    break;
            }
            int deltaX = horizontal * elapsed;
            // The deltas are written only when nonzero, so a still fighter keeps its previous
            // moveDelta values; rotating is only ever set here.
            if (deltaX != 0) {
                rotating = true;
                pointerDeltas[fighter] = deltaX / 1000;
            }
            int deltaY = vertical * elapsed;
            if (deltaY != 0) {
                rotating = true;
                angleSteps[fighter] = deltaY / 1000;
            }
        }
        // Animation stops advancing when animationMode is -1 or the end action is 4.
        if (animationEndAction[fighter] != 4 && animationMode[fighter] != -1) {
            if (!animationDone[fighter]) {
                // flagsTable carries this tick's frame byte and stays 0 unless the frame changes
                // or the animation finishes.
                flagsTable[fighter] = 0;
                int animation = currentAnimation[fighter];
                int frame = currentFrame[fighter];
                int frameElapsed = now - frameStartTime[fighter];
                boolean flipped = flippedFrames[fighter];
                boolean looping = completedFlags[fighter];
                // Each frame lasts duration / frameCount ms; for example 300 ms over 6 frames
                // gives 50 ms per frame.
                int duration = paletteCount(animation);
                int frameCount = frameCountOf(animation);
                // adjustForDirection maps the stored frame into play order for flipped animations,
                // and maps the result back before it is stored.
                int frameNumber = adjustForDirection(animation, frame, flipped);
                int frameTime;
                if (looping) {
                    frameTime = duration / frameCount;
                } else {
                    frameTime = duration / frameCount;
                }
                int nextFrame;
                // Looping animations wrap (frame 5 of 6 goes to 0), while one-shot ones stay on
                // the last frame.
                if (looping) {
                    nextFrame = (frameNumber + 1) % frameCount;
                } else {
                    nextFrame = Math.min(frameNumber + 1, frameCount - 1);
                }
                // The frame advances only once the current one has been shown for its full time.
                if (frameElapsed < frameTime) {
                    nextFrame = frameNumber;
                }
                int newFrame = adjustForDirection(animation, nextFrame, flipped);
                if (newFrame != currentFrame[fighter]) {
                    currentFrame[fighter] = newFrame;
                    frameStartTime[fighter] = now;
                    flagsTable[fighter] = slotByte(currentAnimation[fighter], currentFrame[fighter]);
                }
                int checkAnimation = currentAnimation[fighter];
                int checkFrame = currentFrame[fighter];
                int checkElapsed = now - frameStartTime[fighter];
                boolean checkFlipped = flippedFrames[fighter];
                boolean checkLooping = completedFlags[fighter];
                boolean finished;
                // Only a one-shot animation can finish, and only after its last frame has been
                // shown for a full frame time.
                if (!checkLooping) {
                    int lastFrameCount = frameCountOf(checkAnimation);
                    if (adjustForDirection(checkAnimation, checkFrame, checkFlipped) == lastFrameCount - 1) {
                        int checkDuration = paletteCount(checkAnimation);
                        int lastFrameTime;
                        if (!checkLooping) {
                            lastFrameTime = checkDuration / lastFrameCount;
                        } else {
                            lastFrameTime = checkDuration / lastFrameCount;
                        }
                        if (checkElapsed >= lastFrameTime) {
                            finished = true;
                        } else {
                            finished = false;
                        }
                    } else {
                        finished = false;
                    }
                } else {
                    finished = false;
                }
                // If no frame byte was set this tick, -128 marks the completion in flagsTable.
                if (finished) {
                    if (flagsTable[fighter] == 0) {
                        flagsTable[fighter] = -128;
                    }
                    animationDone[fighter] = true;
                }
            } else if (flagsTable[fighter] != 0 && (flagsTable[fighter] & 0x80) == 0) {
                flagsTable[fighter] = -128;
            } else {
                flagsTable[fighter] = 0;
            }
            // Mode 3 never releases the slot. A finished animation that can combo is released at
            // once; otherwise mode 2 releases when finished, and mode 0 acts on the end action.
            if (animationMode[fighter] != 3) {
                if (animationDone[fighter] && canCombo[fighter]) {
                    releaseAnimation(fighter);
                } else {
                    switch (animationMode[fighter]) {
                        case 2:
                            if (animationDone[fighter]) {
                                releaseAnimation(fighter);
                            }
                            break;

                        case 0:
                            if (animationDone[fighter]) {
                                // End action 0 moves to mode 1, which never releases here. End
                                // action 2 toggles the flag and moves to mode 2, which releases on
                                // a later tick. End actions 1 and 3 release now.
                                switch (animationEndAction[fighter]) {
                                    case 0:
                                        animationMode[fighter] = 1;
                                        break;

                                    case 2:
                                        toggleFlag(fighter, now);
                                        animationMode[fighter] = 2;
                                        break;

                                    case 1:
                                    case 3:
                                        releaseAnimation(fighter);
                                        break;
                                }
                            }
                            break;
                    }
                }
            }
        }
        // Stamped on every path, including state 11 and the early exits, so the next call measures
        // elapsed time from here.
        lastUpdateTime[fighter] = now;
    }

    // Releasing a finished animation sets mode 3: isCategoryThree then lets the fighter's state
    // exit, and the animation is not released again.
    private static void releaseAnimation(int fighter) {
        animationMode[fighter] = 3;
    }

    // The game clock starts when the class is loaded, so its int milliseconds stay small and
    // positive; callers only store readings and subtract them.
    private static final long clockStart = System.currentTimeMillis();

    public static int currentTime() {
        return (int) (System.currentTimeMillis() - clockStart);
    }

    // Tangent in the same fixed point as sinValue: sine over cosine, scaled by 1024.
    public static int tan(int angle) {
        return (sinValue(angle) << 10) / cosValue(angle);
    }

    // A tutorial row is done: updateTimers loads the next row 2 s after this time, and the
    // mission counters ignore hits until then.
    public static void endRound() {
        pendingSince = currentTime();
        bottomRow++;
    }

    // Vitality left to a side; updateBattle ends the round when it reaches 0.
    public static int getPosition(int side) {
        return currentVitality[side];
    }

    // The side's power meter, filled by hits and emptied by specials and rage mode.
    public static int getPower(int side) {
        return meter[side];
    }

    // The meter is capped at the side's full vitality, so a side fills it by dealing that much.
    public static int maxHealthOf(int side) {
        return getTrackLength(side);
    }

    // A combo stuns once it deals damageForStun percent of this, the target's full vitality.
    public static int thresholdOf(int side) {
        return getTrackLength(side);
    }

    // Frame of the side's running move in play order, compared with the move's active-until byte.
    public static int actionProgress(int side) {
        return adjustForDirection(currentAnimation[side], currentFrame[side], flippedFrames[side]);
    }

    // The computer's level index, as spawnParticles set it for this fight; the AI guards and
    // evades more often at low values.
    public static int difficulty() {
        return depthLimit;
    }

    // 0-based round of the running match; updateBattle counts it up after each round.
    public static int getRound() {
        return round;
    }

    // Intro step of the round: 3 once both fighters stand ready.
    public static int getPromptState() {
        return introStep;
    }

    // 0 when the screen plays rounds without a time limit, as updateBattle tests it, so the HUD
    // shows no clock.
    public static int getTimerMode() {
        return currentScreen() != GameConstants.UNTIMED_FIGHT ? 1 : 0;
    }

    // The match stops updating once a side has won it.
    public static boolean isMatchOver() {
        return resultCode == -2;
    }

    // Turns the per-frame battle update on or off; updateBattle itself turns it off at a win.
    public static void setRunning(boolean on) {
        changed = on;
    }

    // The training screen turns the practice rules on (the meter refills, no combo messages);
    // leaving it through the pause menu turns them off again.
    public static void setEnabled(boolean on) {
        practiceMode = !on;
    }

    // A plain container (type 0) with room for capacity children, or 0 when the heap is full.
    public static int createLayer(int capacity) {
        int layer = allocSlotInRange(0, 11 + capacity * 4);
        return layer != 0 && initRecord(layer, capacity) ? layer : 0;
    }

    public static void setImage(int item, int spriteId) {
        writeInt(item, 5, spriteId);
    }

    // Painting happens inside Canvas.paint, which the platform shows when paint returns, so
    // there is nothing left to push here.
    public static void flushGraphics() {
    }

    // Drops what the last battle left: the load queue starts empty again right after the index
    // table, and the match stops updating until startNewGame.
    public static void resetBattle() {
        queueEnd = instances.length;
        changed = false;
    }

    // A new match: no round won yet, round 0, then the first round's intro starts.
    public static void startNewGame() {
        roundsWon[0] = 0;
        roundsWon[1] = 0;
        round = 0;
        resultCode = 0;
        animating = false;
        nextRound();
        changed = true;
    }

    // Stops the sprite effects of the fight: the fighters' (owners 3 and 4, see resetFighter) and
    // the arena's (owner 5), so none keeps running behind the results.
    public static void releaseBoard() {
        SpriteAnimator.stopOwned(3);
        SpriteAnimator.stopOwned(4);
        SpriteAnimator.stopOwned(5);
    }

    // The match score is the run's fighter's experience: advanceEntry adds it and sets the
    // results' experience bar, which shows once the results are up (processPendingAction).
    public static void finishMatch() {
        // Only a ladder fight (the stage startNextFight loads) scores for the run's fighter.
        if (gameMode != GameConstants.LADDER_FIGHT) {
            return;
        }
        currentEntry = runFighter;
        advanceEntry(totalScore, false);
        totalScore = 0;
        levelPending = true;
        // A won ladder fight moves the run on to its next fight; after the last one, continuing
        // shows the ending (resume).
        if (isMatchOver() && roundWinner == 1) {
            roundIndex++;
        }
    }

    // The fighter sheet (type 34) edits fighter slot: its three stats, none below its value now,
    // and its free points; applyPendingState writes them back or drops them.
    private static void openSheet(int slot) {
        pendingSlot = slot;
        adjust = new int[] {getVitalityStat(slot), getPowerStat(slot), getGuardStat(slot)};
        adjustMin = new int[] {getVitalityStat(slot), getPowerStat(slot), getGuardStat(slot)};
        freePoints = savedState = getFreePoints(slot);
    }

    // Entering a lesson: both sides get their entries, the computer's side stands still (its
    // guards and side-steps would count for the player's row) and the first row is shown.
    public static void startDemo() {
        resetAllEntries();
        autoPlay[0] = false;
        advanceTurn();
    }

    // Leaving a lesson drops a pending row advance, so updateTimers does not fire afterwards.
    public static void finishDemo() {
        pendingSince = -1;
    }

    // In a lesson only the player's fighter (side 1, as startLoading sets it) takes keys, at any
    // phase of the round.
    public static void demoKeyPressed(int key) {
        handleFighterKey(1, key);
    }

    public static void demoKeyReleased(int key) {
        handleInput(1, key);
    }

    // The run's fights are all won: finishMatch has moved roundIndex past the last one.
    public static boolean isFinalLevel() {
        return roundIndex == roundCount;
    }

    // Portrait of a fighter type: frame 0 of its icon bank.
    public static int getPortrait(int type) {
        return profileIconBanks[type] << 16;
    }

    // Draws the dialog screen showDialog has just entered into the off-screen picture, so its
    // repaint shows it at once. (openDialog(flag) is not this: it calls showDialog itself.)
    public static void renderDialog() {
        beginFrame();
    }

    // Paints the opened dialog at once, so it shows before the caller goes on (a background load
    // follows it on the ladder).
    public static void runDialog() {
        GameCanvasScreen.getInstance().serviceRepaints();
    }

    // The next ladder fight of fighter slot as startNextFight announces it: the opponent, its
    // level, the title (135 for the last fight, else 133) and the fight number from 1.
    public static int getMessageX(int slot) {
        return pickedMove;
    }

    public static int getMessageY(int slot) {
        return pickLevel;
    }

    public static int getMessageWidth(int slot) {
        return roundIndex != roundCount - 1 ? 133 : 135;
    }

    public static int getMessageDuration(int slot) {
        return roundIndex + 1;
    }

    // Level index of fighter entry i, from the experience kept in its field 3.
    public static int levelOf(int i) {
        return findTimingIndex(getExperience(i));
    }

    // Per-fighter look of the special that holds the rival (TurnState id 2), 0..7.
    public static int getObstacleType(int side) {
        return obstacleTypes[fighterTypes[side]];
    }

    // made for this build: per fighter, the kind of its ladder, i.e. whom its last fight is
    // against (0 = fighter 4, 2 = fighter 2, 3 = fighter 3, 1 = any unlocked fighter), so each
    // of the first three ladders ends on a locked fighter
    private static final int[] ladderKinds = {2, 3, 0, 1, 1};

    // Kind of fighter slot's ladder, as startSlotSetup and checkMoveAllowed switch on it.
    public static int getKindFor(int slot) {
        return ladderKinds[slot];
    }

    // The running ladder is fighter slot's: checkMoveAllowed reads its kind back through
    // ladderFighter.
    private static void setSlotPair(int slot, int kind) {
        ladderFighter = slot;
    }

    // The computer's side takes the opponent spawnParticles just made (stats, and with reload
    // its fighter type and sprites too) without restarting the stage.
    private static void refreshSlots(boolean reload) {
        initSlot(0, targetRow, depthLimit, secondOffset, thirdOffset, firstOffset);
        if (reload) {
            initSlot(0, targetRow, false);
        }
    }

    // The side's speed stat, which also weighs its evasion in updateFighter; endRound pays each
    // point of life lead this many times.
    public static int speedOf(int side) {
        return guardWeights[side];
    }

    // A walk, side step or guard key was let go (or the AI took one step): the state's animation
    // stops looping, so the state ends with its current cycle.
    public static void stopAnimationLoop(int fighter, int screen) {
        completedFlags[fighter] = false;
    }

    // Which keys of a side a lesson row ignores: locked all its key releases, frozen only the
    // guard and walk releases (handleInput reads both).
    private static void updateSide(int side, int locked, int frozen) {
        lockedSlots[side] = locked != 0;
        frozenSlots[side] = frozen != 0;
    }

    // A row's keys are shown: the walk and side-step keys it waits for start unseen (the count
    // of the row's successes is field 5, which resetLevel clears). bottomRow stays the row
    // shown, as the counters read it; endRound moves it on.
    private static void finishStep() {
        key11Pressed = key12Pressed = key13Pressed = key14Pressed = false;
    }

    // Adds text id as the next page of the lesson row's instructions (the pages selectItem
    // turns, menuSize of them).
    private static void dispatchValue(int textId) {
        menuLists[menuSize] = textId;
        menuSize++;
    }

    // The final fight of a ladder is won: the run is over, and the fighter it ended on (the
    // locked one getKindFor forces there) joins the unlocked ones; both are saved.
    public static void startEnding() {
        runInProgress = false;
        setFlagFor(lastPick, true);
        saveState();
    }

    // The round's engine variables live in counters, one slot per id; nothing in the present code
    // reads them back, so clearing them at the round start is all they do.
    public static int getVarId(int n) {
        return n;
    }

    public static void setVar(int id, int value) {
        counters[id] = value;
    }

    // Leaving the pause menu sets the engine phase; the present code keeps it in globalPhase and
    // reads it nowhere else.
    public static void setPhase(int value) {
        globalPhase = value;
    }


    /*
     * Dispatches per-item work on the item's type code: prepareItem sets an item up and reports
     * whether it can be shown, getItemHeight and getItemWidth read its size, and releaseItem tears it
     * down. Each method switches on getItemType and either reads a value from the item's slot storage,
     * hands off to a type-specific helper (GameScreen, DialogPanel, ItemMenu, RowMenu,
     * RecordListPainter) or runs shared routines such as isAvailable, allChildrenVisible, endUpdate
     * and removeChildren. Some types also write static layout state (labels, box geometry,
     * layoutPhase, activeIndex) that every item shares. In all four methods an unknown type code is
     * printed and then thrown as a NullPointerException.
     */
    /**
     * Only values and position belong to an instance; every other field is static, so all callers
     * share one set of layout and item state.
     */
    /** Prepares an item according to its type; returns false if it cannot be shown. */
    public static boolean prepareItem(int itemId) {
        // Only ArrayIndexOutOfBoundsException is caught: it prints the stack trace and turns any
        // out-of-range slot access in any case into a false result, while the default branch's
        // NullPointerException still propagates.
        try {
            // Used only by cases 24 and 44, which break out of the switch instead of returning
            // directly.
            boolean result;
            switch (getItemType(itemId)) {
                case 0:
                    return allChildrenVisible(itemId);
                case 1:
                    return isAvailable(itemId);
                case 2:
                    return isAvailable(itemId);
                case 3:
                    return isAvailable(itemId);
                case 4:
                    return allChildrenVisible(itemId);
                case 6:
                    return isAvailable(itemId);
                case 12:
                    return isAvailable(itemId);
                case 13:
                    return allChildrenVisible(itemId);
                case 14:
                    return isAvailable(itemId);
                case 17: {
                    // Type 17 builds two entities and a named label, sizes them from the font's
                    // line height, lays them out and then attaches them to the item; the result
                    // depends only on allChildrenVisible at the end.
                    int entity = spawnDefaultEntity();
                    if (entity == 0) {
                        return false;
                    }
                    int baseSlot = allocNamedLabel(getSourceTextId(itemId), fontIds[0]);
                    setTextAlign(baseSlot, 0);
                    int anchor = baseSlot;
                    int secondEntity = allocSlot();
                    setScrollStep(entity, getHeight(fontIds[0]));
                    setScrolledPane(secondEntity, entity);
                    int bottomSize = getImageWidth(655365);
                    // stepY rounds the span down to a whole number of lines: with a panel height
                    // of 200 and line height 14, panelSpan is 155, 155 % 14 is 1, so stepY is 154.
                    int panelSpan = getPanelWidth() - 30 - 15;
                    int stepY = panelSpan - panelSpan % getHeight(fontIds[0]);
                    // With a screen width of 240 and bottomSize 10, topY is 229; with textMargin
                    // 20, midY is 209, the width passed to wrapText and layoutRange.
                    int topY = getScreenWidth() - bottomSize - 1;
                    int midY = topY - textMargin;
                    setPosition(secondEntity, topY, 30);
                    setPosition(entity, 2, 30);
                    setScrollbarHeight(secondEntity, stepY);
                    // The label is wrapped before it is attached to entity and before the range is
                    // laid out, and both entities are attached to the item only after that,
                    // secondEntity first.
                    wrapText(anchor, midY);
                    addChild(entity, anchor);
                    setSize(entity, midY, stepY);
                    addChild(itemId, secondEntity);
                    addChild(itemId, entity);
                    // Records the label slot in field 29 of the item.
                    writeInt(itemId, 29, anchor);
                    return allChildrenVisible(itemId);
                }
                case 18:
                    return GameScreen.buildLayout(itemId);
                case 19:
                    // Type 19 is never shown; it also reports zero size and its release does
                    // nothing.
                    return false;
                case 21:
                    return DialogPanel.layoutDialog(itemId);
                case 22:
                    if (isAvailable(itemId)) {
                        // Both actions are sent only when the item is available; a false result
                        // skips them.
                        writeShort(itemId, 6, (short) 85);
                        writeShort(itemId, 8, (short) 20);
                        return true;
                    } else {
                        return false;
                    }
                case 24:
                    // statusLabel and the header label the draw fills with 39 or 395 are allocated
                    // and layoutPhase reset whatever allChildrenVisible returned.
                    result = allChildrenVisible(itemId);
                    statusLabel = allocLabel(39, fontIds[0]);
                    headerItem = allocLabel(39, fontIds[0]);
                    layoutPhase = 0;
                    break;
                case 25:
                    return isAvailable(itemId);
                case 26:
                    return isPanelSelected(itemId);
                case 27:
                    return tryPlaceItem(itemId);
                case 28:
                    return tryPlaceItem(itemId);
                case 29:
                    return RecordListPainter.isSlotReady(itemId);
                case 30: {
                    boolean ok = allChildrenVisible(itemId);
                    // With a depth of 10, rowSize is 12, width 102 and boxHeight 3*12+27 = 63; a
                    // screen width of 240 gives boxX 69, and a panel width of 200 with an active
                    // value of 0 gives boxY 68.
                    rowSize = getImageHeight(131072) + 2;
                    int width = rowSize + 90;
                    int boxHeight = rowSize * 3 + 18 + 9;
                    boxX = (getScreenWidth() - width) / 2;
                    boxY = getActiveValue() + (getPanelWidth() - boxHeight) / 2;
                    return ok;
                }
                case 31:
                    return ItemMenu.isUsable(itemId);
                case 32:
                    // The label of the locked cards (drawFighterCard) is allocated before the
                    // availability check, so it is replaced even when the item reports false.
                    lockedCardLabel = allocNamedLabel(104, fontIds[0]);
                    return isAvailable(itemId);
                case 33:
                    return isAvailable(itemId);
                case 34:
                    return isAvailable(itemId);
                case 35:
                    return RowMenu.prepareRows(itemId);
                case 36:
                    return isAvailable(itemId);
                case 37:
                    return isAvailable(itemId);
                case 38:
                    // The cursor is reset before the availability check, whatever its result.
                    resetCursor();
                    return isAvailable(itemId);
                case 39:
                    return allChildrenVisible(itemId);
                case 41:
                    return DialogPanel.layoutDialog(itemId);
                case 42:
                    return ItemMenu.isUsable(itemId);
                case 43:
                    return isAvailable(itemId);
                case 44:
                    result = allChildrenVisible(itemId);
                    // The two labels are allocated only when the children are visible; otherwise
                    // the break returns false.
                    if (result) {
                        firstLabel = allocNamedLabel(298, fontIds[0]);
                        secondLabel = allocNamedLabel(299, fontIds[0]);
                        return result;
                    }
                    break;
                default:
                    // The type is read a second time for the message, and the exception is not
                    // caught by the handler below.
                    System.out.println(new StringBuffer().append("unrecognized Item type ").append(getItemType(itemId)).toString());
                    throw new NullPointerException();
            }
            return result;
        } catch (ArrayIndexOutOfBoundsException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /** Returns the height of an item according to its type. */
    public static int getItemHeight(int itemId) {
        // Container-like types (0, 4, 13, 17, 24, 27, 28, 30, 39, 44) share getBoxHeight; the
        // others read their own slot or ask their helper class.
        switch (getItemType(itemId)) {
            case 0:
                return getBoxHeight(itemId);
            case 1:
                return fontHeightOf(itemId);
            case 2:
                return getImageHeight(readInt(itemId, 5));
            case 3:
                return getTiledHeight(itemId);
            case 4:
                return getBoxHeight(itemId);
            case 6:
                return readShort(itemId, 7);
            case 12:
                return getWrappedHeight(itemId);
            case 13:
                return getBoxHeight(itemId);
            case 14:
                return getSliderHeight(itemId);
            case 17:
                return getBoxHeight(itemId);
            case 18:
                return GameScreen.itemHeight(itemId);
            // These types have no visual extent and report zero, the same group that reports zero
            // width.
            case 19:
            case 32:
            case 33:
            case 34:
            case 36:
            case 37:
            case 38:
            case 43:
                return 0;
            case 21:
                return DialogPanel.dialogPanelHeight(itemId);
            case 22:
                return getTextFieldHeight(itemId);
            case 24:
                return getBoxHeight(itemId);
            case 25:
                // Type 25 takes its height from slot 5, the slot that most other types use for
                // width.
                return readShort(itemId, 5);
            case 26:
                return getExtentHeight(itemId);
            case 27:
                return getBoxHeight(itemId);
            case 28:
                return getBoxHeight(itemId);
            case 29:
                return RecordListPainter.getListHeight(itemId);
            case 30:
                return getBoxHeight(itemId);
            case 31:
                return ItemMenu.menuHeight(itemId);
            case 35:
                return RowMenu.rowMenuHeight(itemId);
            case 39:
                return getBoxHeight(itemId);
            case 41:
                return DialogPanel.dialogPanelHeight(itemId);
            case 42:
                return ItemMenu.menuHeight(itemId);
            case 44:
                return getBoxHeight(itemId);
            default:
                System.out.println(new StringBuffer().append("unrecognized Item type ").append(getItemType(itemId)).toString());
                throw new NullPointerException();
        }
    }

    /** Returns the width of an item according to its type. */
    public static int getItemWidth(int itemId) {
        // Types 0, 4, 6, 13, 14, 17, 24, 30, 39 and 44 all read their width from slot 5.
        switch (getItemType(itemId)) {
            case 0:
                return readShort(itemId, 5);
            case 1:
                // Type 1 is measured as text: the name is looked up by the short in slot 9, then
                // measured together with field 5 and the slot 11 and slot 12 values.
                String name = stringAt(getTextId(itemId));
                return stringWidth(readInt(itemId, 5), name, getTextStart(itemId), readSlot12Alt(itemId));
            case 2:
                // The value in field 5 serves as the key into the wide slot storage.
                return getImageWidth(readInt(itemId, 5));
            case 3:
                return getTiledWidth(itemId);
            case 4:
                return readShort(itemId, 5);
            case 6:
                return readShort(itemId, 5);
            case 12:
                return getItemCount(itemId);
            case 13:
                return readShort(itemId, 5);
            case 14:
                return readShort(itemId, 5);
            case 17:
                return readShort(itemId, 5);
            case 18:
                return GameScreen.itemWidth(itemId);
            case 19:
            case 32:
            case 33:
            case 34:
            case 36:
            case 37:
            case 38:
            case 43:
                return 0;
            case 21:
                return DialogPanel.dialogPanelWidth(itemId);
            case 22:
                return getExtentWidth(itemId);
            case 24:
                return readShort(itemId, 5);
            case 25:
                // Uses the same key as type 17's bottomSize, so a type-25 item's width equals the
                // margin reserved below type 17's panel.
                return getImageWidth(655365);
            case 26:
                return getListPanelWidth(itemId);
            case 27:
                // Types 27 and 28 share one tile-width lookup.
                return getTileWidthOf(itemId);
            case 28:
                return getTileWidthOf(itemId);
            case 29:
                return RecordListPainter.getListWidth(itemId);
            case 30:
                return readShort(itemId, 5);
            case 31:
                return ItemMenu.menuWidth(itemId);
            case 35:
                return RowMenu.rowMenuWidth(itemId);
            case 39:
                return readShort(itemId, 5);
            case 41:
                return DialogPanel.dialogPanelWidth(itemId);
            case 42:
                return ItemMenu.menuWidth(itemId);
            case 44:
                return readShort(itemId, 5);
            default:
                System.out.println(new StringBuffer().append("unrecognized Item type ").append(getItemType(itemId)).toString());
                throw new NullPointerException();
        }
    }

    /** Releases an item according to its type. */
    public static void releaseItemByType(int itemId) {
        // Release order matters for some types: slot resets and key-queue entries come before the
        // children are removed or the item is restored.
        switch (getItemType(itemId)) {
            // Types 0, 4 and 13 only detach their children.
            case 0:
                removeChildren(itemId);
                return;
            case 1:
                endUpdate(itemId);
                return;
            case 2:
                endUpdate(itemId);
                return;
            case 3:
                endUpdate(itemId);
                return;
            case 4:
                removeChildren(itemId);
                return;
            case 6:
                endUpdate(itemId);
                return;
            case 12:
                endUpdate(itemId);
                return;
            case 13:
                removeChildren(itemId);
                return;
            case 14:
                endUpdate(itemId);
                // Types 14, 25, 30, 32, 34 and 39 also hand their id to KeyEventQueue.unregisterKeyHandler.
                KeyEventQueue.unregisterKeyHandler(itemId);
                return;
            case 17:
                // activeIndex is cleared before the slot reset and child removal.
                activeIndex = -1;
                removeCurrentItem(itemId);
                removeChildren(itemId);
                return;
            case 18:
                GameScreen.releaseGame(itemId);
                return;
            case 19:
                // Type 19 leaves the switch and the method returns without doing anything.
                break;
            case 21:
                DialogPanel.closeDialog(itemId);
                return;
            case 22:
                endUpdate(itemId);
                return;
            case 24:
                removeCurrentItem(itemId);
                removeChildren(itemId);
                return;
            case 25:
                endUpdate(itemId);
                KeyEventQueue.unregisterKeyHandler(itemId);
                return;
            case 26:
                dismissPanel(itemId);
                return;
            case 27:
                removeCurrentItem(itemId);
                return;
            case 28:
                removeCurrentItem(itemId);
                return;
            case 29:
                RecordListPainter.releaseSlot(itemId);
                return;
            case 30:
                removeCurrentItem(itemId);
                KeyEventQueue.unregisterKeyHandler(itemId);
                removeChildren(itemId);
                return;
            case 31:
                ItemMenu.resetItem(itemId);
                return;
            case 32:
                removeCurrentItem(itemId);
                KeyEventQueue.unregisterKeyHandler(itemId);
                endUpdate(itemId);
                return;
            case 33:
                removeActiveItem(itemId);
                endUpdate(itemId);
                return;
            case 34:
                removeCurrentItem(itemId);
                KeyEventQueue.unregisterKeyHandler(itemId);
                endUpdate(itemId);
                return;
            case 35:
                RowMenu.resetRows(itemId);
                return;
            case 36:
                removeActiveItem(itemId);
                endUpdate(itemId);
                return;
            case 37:
                // The id leaves listenerList before the item's state is cleared and restored,
                // undoing the registration applyItemType made.
                listenerList.removeItem(new Integer(itemId));
                removeActiveItem(itemId);
                endUpdate(itemId);
                return;
            case 38:
                endUpdate(itemId);
                return;
            case 39:
                removeCurrentItem(itemId);
                KeyEventQueue.unregisterKeyHandler(itemId);
                removeChildren(itemId);
                // Type 39 drops every bank but those in residentBanks and then reloads the menus'
                // banks, after its children are removed.
                releaseUnusedObjects(residentBanks, residentBanks.length);
                clearBuffers();
                return;
            case 41:
                DialogPanel.closeDialog(itemId);
                return;
            case 42:
                ItemMenu.resetItem(itemId);
                return;
            case 43:
                removeActiveItem(itemId);
                endUpdate(itemId);
                return;
            case 44:
                removeCurrentItem(itemId);
                removeChildren(itemId);
                return;
            default:
                // Any type not listed is reported and raised as a NullPointerException, as in the
                // other dispatchers.
                System.out.println(new StringBuffer().append("unrecognized Item type ").append(getItemType(itemId)).toString());
                throw new NullPointerException();
        }
    }

}
