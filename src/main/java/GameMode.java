/*
 * Runs a side-scrolling race as a small screen state machine: setStage loads the sprites, palettes
 * and frame rate for the course map, course statistics, race, two result screens and closing
 * scroll, and records the screen in stage for update, paint and handleInput to follow. During a
 * race, updatePhase moves every runner each tick through static arrays indexed by lane. Lane 0 is
 * steered by updatePlayer and the rest by updateLane, while checkEvent tests each lane against
 * course events near the screen. paint reads the same arrays to draw the track, runners and HUD,
 * and the flashTimer and fadeTimer wipes cover every screen and block input until they end. A
 * one-lane tutorial course (gameType 2) adds timed text sections and then hands over to the first
 * normal course.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameMode extends Modo {
    /**
     * Progress through the eight-press key sequence that handleInput checks on the course map
     * screen; handleInput puts it back to 0 when it reaches 8.
     */
    public static byte cheatStep = 0;
    /**
     * 0 while a screen runs normally; handleInput sets it to 1 when a pause menu opens. In the
     * race, update then steps it 1, 2, 3, so drawTrack still draws the course under the menu for
     * two frames and afterwards redraws only the menu.
     */
    public static int subState;
    /**
     * Offset added to every text id of this mode. pauseMenuRows casts stringBase + 42 to byte, so
     * stringBase has to stay at or below 85 for those ids to survive the cast.
     */
    public static final byte stringBase = Main.textCount;
    /**
     * Current screen: 1 course map, 2 course statistics, 3 race, 4 result after placing well
     * enough, 5 result with a retry menu, 6 closing scroll. setStage writes it after loading.
     */
    public static int stage;
    /**
     * Ticks since the last setStage. update increments it, screens time their animations from it,
     * and handleInput jumps it to 49999999 or 100000000 to skip ahead on the result screens.
     */
    public static int frameCount;
    /**
     * Cleared whenever a new screen or mode starts; paint draws nothing while it is false and then
     * sets it, so the first paint after a change is blank.
     */
    public static boolean painted = false;
    /**
     * Wipe-in counter: setStage(1) and setStage(6) start it, update counts it to 18 and back to 0,
     * and paint draws shrinking black bars meanwhile. handleInput ignores all input while it is
     * non-zero.
     */
    public static int flashTimer;
    /**
     * Wipe-out counter: handleInput starts it, update raises it by one per tick and holds it at
     * 23, and paint draws black bars fadeTimer*3 + i*4 tall. From 12 every bar fills its 36-pixel
     * band; screens leave once it passes 18.
     */
    public static int fadeTimer;
    /**
     * Race phase: 2 countdown, 3 racing, 4 finished, 5 the player is out. Always change it through
     * setPhase so phaseTimer restarts with it.
     */
    public static int phase;
    public static int phaseTimer;
    /**
     * Counts paint calls while the current event is the finish line on the last lap; drawTrack
     * uses it for the converging and then shaking finish text.
     */
    public static int finishTimer;
    /**
     * 0 for the normal game, 2 for the tutorial course; updatePhase sets it back to 0 when the
     * tutorial finishes.
     */
    public static byte gameType = 0;
    /**
     * Number of runners: 8 normally and 1 in the tutorial. laneStartY reads it during class
     * initialisation, while it is still 8.
     */
    public static byte laneCount = 8;

    // Lane state, index 0 is the player; positions are fixed point with 4 fractional bits
    public static byte[] laneFlag = new byte[8];
    /**
     * Per-lane behaviour read by updatePhase: 0 not moving, 1 running with speed-driven animation,
     * 2 in a jump arc, 3 knocked back with lives left, 4 recovering, 5 knocked back with none
     * left, 6 out. The arrays below are indexed by lane and sized 8, the largest laneCount.
     */
    public static byte[] laneState = new byte[8];
    /**
     * Requested state. updatePhase copies it into laneState only at the end of a lane's tick,
     * resetting laneFrame and laneMotion[1], so every handler in one tick sees the same laneState.
     */
    public static byte[] laneNextState = new byte[8];
    /**
     * Running animation accumulator: each tick adds 6000*speed/189 and advances laneFrame once it
     * reaches 8000, then restarts from 0. At speed 189 that is 6000 per tick, so the frame changes
     * every second tick; at 95 it takes three ticks.
     */
    public static int[] laneAccum = new int[8];
    /**
     * Index into the frameSprites row of the lane's state; reset to 0 on every state change.
     */
    public static byte[] laneFrame = new byte[8];
    /**
     * Forward movement per tick in fixed-point units (16 per pixel); during racing phases it is
     * kept between 0 and trackLimits[1].
     */
    public static short[] laneSpeed = new short[8];
    /**
     * Row velocity added to laneY each tick and then pulled 22 units towards zero. Steering adds
     * or subtracts 46 only while the velocity is not already past 26 the same way.
     */
    public static short[] laneVelocity = new short[8];
    /**
     * Lives per lane, 3 at race start. In checkEvent only lane 0 loses lives; a lane with none
     * left stops counting in rank.
     */
    public static byte[] laneLives = new byte[8];
    /**
     * Index of the last event registered on the lane. The other-row branch of checkEvent fires
     * only for a higher index, so each event counts once per lap, and the finish line resets it to
     * 0.
     */
    public static byte[] laneHit = new byte[8];
    /**
     * Distance along the course in fixed point; a runner's screen x is (laneX - scrollX) >> 4. The
     * result screens reuse laneX[0] as a plain pixel x for a sliding sprite, since the race is
     * over by then.
     */
    public static int[] laneX = new int[8];
    /**
     * Row position in fixed point, clamped to at most 3520 (220 px); checkEvent and updateLane
     * split rows at 2840.
     */
    public static int[] laneY = new int[8];
    /**
     * Player's place: 1 plus the number of lanes that still have lives and whose laneX is ahead of
     * the player's. Phase 4 chooses the next screen from it.
     */
    public static byte rank;
    /**
     * Pixel distance from the player to the nearest rival while leading (negative) or last
     * (positive), else 0; updatePhase uses it to keep the rivals near the player.
     */
    public static int gap;
    /**
     * laneCount minus the rivals without lives, recounted with rank.
     */
    public byte lanesLeft;
    /**
     * Raised every update and zeroed while the player holds the charge key.
     */
    public int tick;
    /**
     * Scratch value for the laneAccum step of the lane being updated.
     */
    public int laneBoost;
    /**
     * Set to 30 when the player loses a life; drawTrack counts it down each paint and blinks the
     * lost life icon and a message while it is positive.
     */
    public static byte hitFlash;
    /**
     * laneDelay[1] is each rival's acceleration period in global frames, kept within 4..12 by
     * updateLane; both rows start at 10.
     */
    public static short[][] laneDelay = new short[2][8];
    /**
     * [0] vertical velocity of a jump or knock-back arc, [1] height offset from the ground
     * (negative is up), [2] the player's jump charge, 0..79.
     */
    public static int[][] laneMotion = new int[3][8];
    /**
     * [1] lane indices in drawing order and [0] their laneY; drawTrack refreshes [0] and reorders
     * both together on each paint, starting from the previous order.
     */
    public static int[][] laneOrder = new int[2][8];

    // Speed control
    public static final short[] trackLimits = {165, 189};
    /**
     * 24, the extra speed allowed on the final stretch; drawTrack marks this range on the speed
     * bar.
     */
    public final int boostRange = trackLimits[1] - trackLimits[0];
    /**
     * Integer steps: 48*189 = 9072, /100 = 90, /20 = 4. This is the player's speed gain per racing
     * tick, set against the one-per-tick decay in updatePhase.
     */
    public final int accelStep = 48 * trackLimits[1] / 100 / 20;
    /**
     * Sprite ids by laneState then laneFrame. frameSpritesAlt is drawn over frameSprites at the
     * same spot and frameSpritesBack earlier, so all three need equal row lengths for each state;
     * state 4 ends when laneFrame passes the end of its row.
     */
    public final byte[][] frameSprites = {{30}, {31, 32, 33, 34}, {35, 36, 37, 38, 39, 40}, {39, 40},
            {41, 41, 41, 41, 41, 42}, {39, 40}, {43}};
    public final byte[][] frameSpritesAlt = {{44}, {45, 46, 47, 48}, {49, 50, 51, 52, 53, 54}, {53, 54},
            {55, 55, 55, 55, 55, 56}, {57, 57}, {58}};
    public final byte[][] frameSpritesBack = {{60}, {61, 62, 63, 64}, {65, 66, 67, 68, 69, 70}, {69, 70},
            {71, 71, 71, 71, 71, 72}, {69, 70}, {59}};
    /**
     * Which way the last life was lost: true when an event was passed in the other row, false
     * after a collision; drawTrack adds an extra message when true.
     */
    public static boolean playerHit;
    /**
     * Camera position along the course in fixed point; everything on the track is drawn relative
     * to it.
     */
    public static int scrollX;
    public static int scrollOffset;
    /**
     * scrollX saved at the last lap wrap; drawTrack adds it for the scenery so the scenery keeps
     * moving forward when scrollX is pulled back to the start.
     */
    public static int prevScrollX;
    /**
     * Vertical camera shift equal to minus a quarter of the player's jump offset, so the scene
     * follows the player a quarter of the way up a jump.
     */
    public static int scrollY;
    /**
     * Zero-based current lap; a race has lapCount laps, 2 normally and 1 in the tutorial.
     */
    public static byte lap;
    public static byte lapCount = 2;
    /**
     * Width of the ground tile; drawTrack lays four copies offset by the scroll modulo this width.
     */
    public static final int tileWidth = Renderer.spriteDefs[95][3];
    /**
     * Per theme: [0] ground tile, then the base sprite for event types 1 to 5; drawEvent adds
     * spriteSeq offsets to these bases.
     */
    public final short[][] trackSprites = {{95, 111, 106, 101, 116, 121, 121}, {99, 111, 106, 101, 116, 121, 121},
            {100, 136, 131, 126, 141, 146, 146}};
    public static final short[][] themeSprites = {{6, 15}, {21, 15}, {22, 24}};
    /**
     * Row of sceneTable and sceneryRows for the current course, taken from
     * stageConfig[stageIndex][1]; it also offsets the course name and result text ids.
     */
    public static byte trackIndex;
    /**
     * Per course: [0] a code from 17 to 20 and [1] the trackIndex. The code minus 17 indexes
     * skyColors and plus 74 gives the backdrop sprite; 18 and 19 pick bonusType, 19 adds particles
     * and 20 overrides palettes. Row 13 is the tutorial course.
     */
    public static final byte[][] stageConfig = {{18, 0}, {18, 5}, {17, 3}, {19, 2}, {17, 4}, {17, 1}, {19, 0},
            {17, 5}, {18, 3}, {18, 2}, {20, 4}, {17, 1}, {17, 0}, {17, 0}};
    /**
     * Indexed by stageConfig[..][0] - 17, so the codes must stay within 17..20.
     */
    public static final int[] skyColors = {10660810, 12829892, 8752533, 16567058};
    public static byte themeIndex;
    /**
     * 0, 1 or 2 from the course code; the statistics screen offsets a text id by it.
     */
    public static byte bonusType;
    /**
     * Per trackIndex: [0] and [2] are loaded for the race, [1] and [3] drawn alternately as
     * scenery, [4] is the themeIndex.
     */
    public static final byte[][] sceneTable = {{25, 85, 50, 1, 0}, {26, 86, 51, 2, 0}, {27, 87, 52, 3, 1},
            {28, 88, 53, 4, 0}, {29, 89, 54, 5, 2}, {30, 90, 55, 6, 0}};
    /**
     * Sheet loaded for the statistics screen; its last index, 12, marks the final normal course
     * in several checks.
     */
    public static final byte[] statsSheets = {37, 38, 39, 40, 41, 42, 37, 38, 39, 40, 41, 42, 43};
    /**
     * Icon drawn on the statistics screen; its length matches statsSheets, and length - 1 also
     * marks the final course.
     */
    public final short[] stageIcons = {159, 160, 161, 162, 163, 164, 159, 160, 161, 162, 163, 164, 165};
    /**
     * Text id of the course description shown on the map screen, one per normal course.
     */
    public final int[][] labelIds = {{stringBase + 45}, {stringBase + 46}, {stringBase + 47},
            {stringBase + 48}, {stringBase + 49}, {stringBase + 50}, {stringBase + 51},
            {stringBase + 52}, {stringBase + 53}, {stringBase + 54}, {stringBase + 55},
            {stringBase + 56}, {stringBase + 57}};
    /**
     * Text ids drawn as the closing scroll and measured on the result screens.
     */
    public final int[][] creditsTexts = {{stringBase + 109, stringBase + 110, stringBase + 111}};
    /**
     * Course number. setStage(1) pre-increments it and clamps negatives to 0, so -1 starts the
     * first course. The tutorial uses the last event row, 13; 12 is the final normal course.
     */
    public static byte stageIndex = -1;
    /**
     * First event still in play: the event loops start here, and it moves on once that event is
     * more than 1200 units (75 px) behind scrollX.
     */
    public static short eventIndex;
    /**
     * Base sprite that drawEvent stacks from; set just before each drawEvent call.
     */
    public static short currentSprite;
    /**
     * Position of the course's last event, the finish line; the progress bar divides by it.
     */
    public static int finishX;
    /**
     * Course length figure for the statistics screen, derived in setStage(2).
     */
    public static int courseLength;
    /**
     * Number of events involving types 1 to 3, counted in setStage(2).
     */
    public static int hazardCount;
    /**
     * Per course, a list of {type, second type, row flag}. Type 7 is the start line and 6 the
     * finish line, always last. Types 4 and 5 only slow a running lane and never hit a jumping
     * one. A non-zero second type sits 300 units further on. The row flag tells checkEvent which
     * rows the event applies to and drawEvent which sprite stack to use. Each row needs as many
     * entries as the matching eventX row.
     */
    public static final byte[][][] stageEvents = {{{7, 0, 1}, {1, 0, 0}, {4, 1, 2}, {2, 0, 1}, {2, 0, 1}, {4, 5, 1},
            {2, 0, 1}, {6, 0, 1}},
            {{7, 0, 1}, {4, 1, 1}, {2, 0, 1}, {2, 0, 1}, {4, 5, 1}, {1, 5, 1}, {2, 0, 1}, {4, 5, 1}, {6, 0, 1}},
            {{7, 0, 1}, {4, 5, 1}, {4, 5, 1}, {4, 1, 1}, {2, 0, 1}, {1, 5, 1}, {2, 5, 1}, {4, 5, 1}, {1, 0, 0},
            {1, 0, 2}, {6, 0, 1}},
            {{7, 0, 1}, {4, 1, 2}, {4, 2, 2}, {4, 2, 1}, {4, 3, 1}, {4, 5, 1}, {1, 5, 1}, {4, 5, 1}, {1, 0, 1},
            {1, 0, 1}, {4, 5, 1}, {4, 5, 1}, {6, 0, 1}},
            {{7, 0, 1}, {1, 5, 1}, {4, 1, 2}, {4, 2, 2}, {4, 2, 1}, {4, 5, 1}, {2, 5, 1}, {4, 5, 1}, {4, 5, 1},
            {4, 1, 2}, {4, 2, 2}, {4, 3, 2}, {6, 0, 1}},
            {{7, 0, 1}, {4, 1, 1}, {4, 2, 1}, {4, 3, 1}, {1, 5, 0}, {4, 5, 1}, {4, 2, 2}, {4, 5, 1}, {4, 1, 2},
            {1, 2, 2}, {2, 5, 1}, {4, 5, 1}, {2, 5, 1}, {6, 0, 1}},
            {{7, 0, 1}, {4, 5, 1}, {4, 1, 1}, {4, 2, 1}, {4, 3, 1}, {4, 5, 1}, {1, 5, 0}, {4, 2, 2}, {4, 5, 1},
            {4, 1, 0}, {4, 5, 1}, {4, 5, 1}, {4, 5, 1}, {4, 1, 0}, {4, 2, 0}, {4, 3, 0}, {6, 0, 1}},
            {{7, 0, 1}, {4, 1, 2}, {4, 2, 0}, {4, 3, 1}, {4, 5, 1}, {4, 2, 2}, {4, 3, 1}, {4, 2, 1}, {4, 5, 1},
            {4, 2, 0}, {4, 1, 2}, {4, 1, 0}, {4, 1, 2}, {6, 0, 1}},
            {{7, 0, 1}, {4, 5, 1}, {4, 5, 1}, {4, 1, 2}, {4, 2, 2}, {4, 3, 1}, {4, 5, 1}, {1, 5, 1}, {4, 5, 1},
            {4, 2, 2}, {4, 3, 1}, {4, 2, 0}, {4, 5, 1}, {4, 2, 0}, {4, 5, 1}, {4, 3, 1}, {4, 3, 1}, {6, 0, 1}},
            {{7, 0, 1}, {1, 5, 1}, {4, 1, 2}, {4, 2, 0}, {4, 3, 2}, {4, 5, 1}, {1, 5, 1}, {4, 5, 1}, {4, 2, 2},
            {4, 1, 2}, {4, 5, 1}, {4, 2, 1}, {4, 5, 1}, {4, 1, 0}, {4, 1, 2}, {4, 1, 0}, {4, 1, 2}, {6, 0, 1}},
            {{7, 0, 1}, {4, 5, 1}, {4, 5, 1}, {4, 5, 1}, {4, 1, 2}, {4, 2, 1}, {4, 5, 1}, {1, 5, 1}, {4, 5, 1},
            {4, 2, 2}, {4, 3, 1}, {4, 2, 1}, {4, 5, 1}, {4, 3, 1}, {4, 5, 1}, {4, 2, 1}, {4, 2, 0}, {4, 5, 1},
            {4, 2, 2}, {4, 1, 2}, {4, 1, 2}, {4, 1, 2}, {6, 0, 1}},
            {{7, 0, 1}, {4, 1, 2}, {4, 2, 1}, {4, 3, 1}, {4, 5, 1}, {1, 1, 1}, {4, 5, 1}, {1, 5, 2}, {2, 5, 1},
            {3, 5, 1}, {4, 5, 1}, {4, 2, 1}, {4, 5, 1}, {4, 2, 1}, {4, 5, 1}, {4, 2, 0}, {4, 5, 1}, {4, 2, 2},
            {4, 2, 0}, {4, 5, 1}, {4, 2, 2}, {3, 5, 1}, {4, 5, 1}, {6, 0, 1}},
            {{7, 0, 1}, {4, 5, 1}, {4, 5, 1}, {4, 1, 1}, {4, 2, 1}, {4, 2, 1}, {4, 5, 1}, {1, 5, 1}, {4, 5, 1},
            {1, 3, 2}, {4, 2, 1}, {4, 3, 1}, {4, 2, 1}, {4, 5, 1}, {3, 5, 1}, {4, 5, 1}, {4, 1, 0}, {4, 1, 2},
            {4, 2, 1}, {4, 2, 0}, {4, 3, 2}, {4, 5, 1}, {1, 3, 0}, {6, 0, 1}},
            {{7, 0, 1}, {1, 5, 1}, {4, 5, 1}, {4, 2, 0}, {4, 5, 1}, {6, 0, 1}}};
    /**
     * Event positions in fixed point, ascending within a row. Every row starts at 791, which lets
     * checkEvent use eventX[0][0] as the start of any course when wrapping a lap. The last entry
     * is the finish line and becomes finishX.
     */
    public static final int[][] eventX = {{791, 23730, 34804, 55370, 64862, 68026, 75937, 94921},
            {791, 22148, 33222, 44296, 47460, 63280, 75937, 79101, 102831},
            {791, 23730, 28476, 34804, 47460, 55370, 63280, 68026, 79101, 91757, 113905},
            {791, 20566, 26894, 39550, 53788, 55370, 71191, 74355, 83847, 91757, 96503, 99667, 118651},
            {791, 18984, 34804, 44296, 56952, 60116, 75937, 80683, 85429, 98085, 104413, 110741, 132889},
            {791, 27685, 31640, 44296, 52206, 55370, 79101, 82265, 91757, 99667, 107577, 110741, 124979, 148710},
            {791, 18984, 31640, 39550, 47460, 50624, 63280, 75937, 83847, 91757, 104413, 112323, 120233, 134471,
            140800, 148710, 170858},
            {791, 23730, 31640, 39550, 44296, 60116, 75937, 83847, 88593, 110741, 120233, 137635, 143964, 166112},
            {791, 19775, 23730, 39550, 50624, 58534, 61698, 77519, 82265, 94921, 110741, 126561, 134471, 142382,
            145546, 153456, 161366, 183514},
            {791, 15820, 31640, 39550, 47460, 52206, 63280, 71191, 94921, 110741, 113905, 120233, 123397, 147128,
            155038, 162948, 170858, 196170},
            {791, 28476, 33222, 37968, 47460, 55370, 58534, 63280, 68026, 82265, 90175, 98085, 101249, 121815,
            129725, 137635, 153456, 161366, 169276, 178768, 186678, 193006, 215155},
            {791, 15820, 31640, 47460, 52206, 63280, 71191, 79101, 85429, 98085, 101249, 118651, 122606, 142382,
            147128, 158202, 166112, 174022, 181932, 189842, 197752, 205662, 210408, 234139},
            {791, 23730, 28476, 36386, 50624, 64862, 68026, 75937, 85429, 101249, 109159, 129725, 148710, 153456,
            164530, 169276, 188260, 196170, 204080, 211991, 226229, 234139, 243631, 249959},
            {791, 118651, 134471, 150292, 166112, 197752}};
    /**
     * Sprite offsets stacked by drawEvent, chosen by the event's row flag 0, 1 or 2.
     */
    public final byte[][] spriteSeq;
    public static final short gaugeWidth = Renderer.spriteDefs[151][3];
    public static final short gaugeHeight = Renderer.spriteDefs[151][4];
    /**
     * Vertical position within the gauge sprite of the 4-pixel countdown bar drawn by drawMarker.
     */
    public static final short gaugeOffset = (short) (gaugeHeight - 7);
    /**
     * Icon sprite for each event type on the HUD gauge, indexed by type; types 0, 6 and 7 have
     * none.
     */
    public final short[] gaugeSprites;
    /**
     * Next event shown on the HUD gauge and read by rival row steering. drawTrack advances it when
     * the event reaches the right screen edge, independently of eventIndex.
     */
    public static byte nextEvent;
    /**
     * Starting rows, with + binding before <<: lane i gets (135 + 8 + 10*i) << 4, so lane 0 starts
     * at 2288 (143 px) and lane 7 at 3408 (213 px). It is computed once, with laneCount still 8.
     */
    public static final int[] laneStartY = {135 + laneCount + 85 / laneCount * 0 << 4,
            135 + laneCount + 85 / laneCount * 1 << 4, 135 + laneCount + 85 / laneCount * 2 << 4,
            135 + laneCount + 85 / laneCount * 3 << 4, 135 + laneCount + 85 / laneCount * 4 << 4,
            135 + laneCount + 85 / laneCount * 5 << 4, 135 + laneCount + 85 / laneCount * 6 << 4,
            135 + laneCount + 85 / laneCount * 7 << 4, 135 + laneCount + 85 / laneCount * 8 << 4};
    /**
     * Screen x of a scenery sprite drawn at half scroll speed. Java's % keeps the sign of
     * nextInt(), so the start lies in 1..351.
     */
    public static int sceneryX = 176 + GameCanvas.random.nextInt() % 176;
    /**
     * Column of sceneryRows used for that scenery sprite; setStage and drawTrack pick 1 when the
     * signed remainder of nextInt() % 6 is below 2.
     */
    public static int scenerySide = GameCanvas.random.nextInt() % 2;
    /**
     * Pairs of sprites: [0] is loaded for the race and [1] drawn as scenery.
     */
    public static final short[][] scenerySprites = {{44, 166}, {45, 167}, {46, 168}, {47, 169}, {48, 170}, {49, 171}};
    /**
     * Per trackIndex, the two scenerySprites rows that scenerySide chooses between.
     */
    public static final byte[][] sceneryRows = {{4, 2}, {5, 0}, {2, 1}, {4, 3}, {3, 0}, {2, 1}};

    // Tutorial sections
    public byte sectionIndex;
    /**
     * 0 while the countdown holds for the opening messages, 1 for messages tied to course position
     * during the race.
     */
    public byte sectionGroup;
    /**
     * Ticks spent in the current opening section, compared with section times multiplied by 20,
     * the ticks per second that setStage(3) sets with setFPS(20).
     */
    public int sectionTimer;
    /**
     * Reveal counter for the current message. drawTrack increments it each paint and passes twice
     * its value to drawWrappedText; while it is positive in phase 3 of the tutorial, updatePhase
     * stops the race.
     */
    public int textProgress;
    /**
     * Column indices into sectionData rows: 0 is the trigger (seconds of sectionTimer in group 0,
     * a scrollX position in group 1), 1 the duration in seconds, and 2 to 5 the x, y, width and
     * height of a highlight box.
     */
    public byte triggerField;
    public byte durationField;
    public byte rectX;
    public byte rectY;
    public byte rectW;
    public byte rectH;
    /**
     * Text ids per section, one per sectionData row of the same group; the last one of group 1 is
     * also shown when the tutorial finishes.
     */
    public final int[][][] messageTexts;
    /**
     * Section timing and highlight boxes, read through the column indices above.
     */
    public final int[][][] sectionData;
    /**
     * Vertical position for wrapped text, worked out from the line count so the block is centred
     * in its box.
     */
    public static int textY;
    /**
     * Result screen message: one fixed text id plus slot 24 of Main.textTable, which setStage(4)
     * and setStage(5) rebuild from the player names and the outcome.
     */
    public final int[] resultTexts;
    /**
     * Per course: [0] loaded on the map screen and [1] drawn as the map at y 22.
     */
    public static final short[][] mapSprites = {{58, 180}, {57, 179}, {57, 179}, {58, 180}, {58, 180},
            {56, 178}, {56, 178}, {57, 179}, {57, 179}, {58, 180}, {58, 180}, {56, 178}, {56, 178}};
    /**
     * Per course map: start marker sprite, end marker sprite, start x and y, end x and y.
     */
    public final short[][] stageLayouts;
    /**
     * Palette choices; row 0 feeds palette 12 and row 1 palette 13, and the same index is used in
     * both rows so the pair stays matched.
     */
    public static final byte[][] paletteSlots = {{-1, 6, 7, 8}, {-1, 9, 10, 11}};
    /**
     * Jump height each event type demands, indexed by type: a jumping lane clears the event while
     * laneMotion[1] <= -jumpHeights[type], so type 2 needs an offset of -142 or higher.
     */
    public static final int[] jumpHeights = {0, 47, 142, 237, 0, 0, 0};
    /**
     * Top of the HUD gauge, so that its bottom edge sits at y 177.
     */
    public static final int hudY = 177 - gaugeHeight;
    /**
     * Pause menu rows: [0] resume, [1] restart, [2] the four sound levels, [3] the optional vibration
     * toggle, [4] quit to menu.
     */
    public static final byte[][] pauseMenuRows = {{(byte) (stringBase + 15)}, {(byte) (stringBase + 42)},
            {(byte) (stringBase + 21), (byte) (stringBase + 22), (byte) (stringBase + 23), (byte) (stringBase + 24)},
            {(byte) (stringBase + 8), (byte) (stringBase + 9)}, {(byte) (stringBase + 17)}};
    /**
     * One random value per updateLane call; each rival decision in that call reads it.
     */
    public int randomRoll;
    /**
     * Extra distance added to the next event's position when a rival times its jump; 300 for type
     * 4 events.
     */
    public int eventWindow;

    /**
     * Builds the per-instance tables; the column indices set here are what updatePhase, drawTrack
     * and handleInput use to read sectionData.
     */
    public GameMode() {
        spriteSeq = new byte[][]{{0, 1, 4}, {0, 1, 2, 3, 4}, {0, 3, 4}};
        gaugeSprites = new short[]{0, 157, 156, 155, 154, 154, 0, 0};
        sectionIndex = 0;
        sectionGroup = 0;
        sectionTimer = 0;
        textProgress = 0;
        triggerField = 0;
        durationField = 1;
        rectX = 2;
        rectY = 3;
        rectW = 4;
        rectH = 5;
        messageTexts = new int[][][]{{{122 + stringBase}, {123 + stringBase}, {124 + stringBase}, {125 + stringBase},
                {126 + stringBase}, {127 + stringBase}, {128 + stringBase}, {129 + stringBase}, {130 + stringBase}},
                {{130 + stringBase}, {131 + stringBase}, {132 + stringBase}, {133 + stringBase}}};
        sectionData = new int[][][]{{{2, 6, 0, 0, 0, 0}, {7, 15, 10, 6, 127, 21}, {16, 24, 3, 27, 95, 13},
                {24, 32, 3, 27, 95, 13}, {33, 41, 107, 27, 57, 13}, {41, 49, 107, 27, 57, 13}, {50, 58, 152, 7, 17, 18},
                {59, 67, 0, 0, 0, 0}, {69, 77, 0, 0, 0, 0}}, {{7910, 8}, {39550, 8}, {71191, 8}, {197752, 8}}};
        resultTexts = new int[]{stringBase + 44, 24};
        stageLayouts = new short[][]{{181, 181, 82, 24, 82, 24}, {181, 184, 134, 35, 33, 38},
                {184, 182, 33, 38, 158, 45}, {182, 183, 112, 38, 90, 50}, {183, 185, 90, 50, 64, 72},
                {185, 186, 29, 63, 144, 53}, {186, 181, 144, 53, 42, 26}, {181, 184, 134, 35, 33, 38},
                {184, 182, 33, 38, 158, 45}, {182, 183, 112, 38, 90, 50}, {183, 185, 90, 50, 64, 72},
                {185, 186, 29, 63, 144, 53}, {186, 181, 144, 53, 42, 26}};
        randomRoll = 0;
        eventWindow = 0;
    }

    /**
     * Called from the menu to begin play. It takes the course number, reloads the text table with
     * the table id for the game type, prefixes four option labels, then opens the race directly
     * for the tutorial or the map screen for the normal game. setStage(1) advances stageIndex
     * first, so the value read here is the course before the one played.
     */
    public final void onEnter() {
        stageIndex = MenuMode.savedStageIndex;
        painted = false;

        String langPath = Main.textTablePaths[MenuMode.languageIndex];
        int langId = gameType == 2 ? 2 : 1;
        Main.textTable = Main.Load1DStringArray(langPath, langId);

        // Prefixes the four sound-level labels used by pauseMenuRows[2]. The reload just above
        // replaced the old strings, so each load is prefixed exactly once; running this loop again
        // without a reload would double the prefix. updatePhase repeats the same reload and loop
        // when the tutorial ends.
        for (int i = 0; i < 4; i++) {
            String temp = Main.textTable[stringBase + 21 + i];
            Main.textTable[stringBase + 21 + i] = new StringBuffer().append(Main.textTable[stringBase + 7]).append(temp).toString();
        }

        subState = 0;
        if (gameType == 2) {
            setStage(3);
        } else if (gameType == 0) {
            setStage(1);
        }
    }

    /**
     * Loads the resources and resets the state for one screen, then records it in stage and
     * restarts frameCount. Each case loads a sprite list, commits it and sets a frame rate; the
     * race case also resets every lane, the event cursors and the scroll.
     */
    private static void setStage(final int newStage) {
        try {
            fadeTimer = 0;
            final short[] spriteList;
            switch (newStage) {
                case 3:
                {
                    // Race start: sound stops and the random generator is reseeded from the clock,
                    // so every race plays differently.
                    GameCanvas.stopSounds();

                    GameCanvas.random.setSeed(System.currentTimeMillis());
                    Renderer.repaintRequested = true;

                    laneCount = 8;
                    // The tutorial races one lane over one lap on the last event row, and finishX
                    // is taken here because setStage(2) is skipped in that mode.
                    if (gameType == 2) {
                        laneCount = 1;
                        lapCount = 1;
                        stageIndex = (byte) (stageEvents.length - 1);
                        finishX = eventX[stageIndex][eventX[stageIndex].length - 1];
                    }
                    GameCanvas.leftSoftKeyIcon = 0;
                    GameCanvas.rightSoftKeyIcon = 4;
                    if (gameType == 0) {
                        Renderer.requestSheets(new short[]{2, 5, 11, 12, 13, 14,
                            16, 23, themeSprites[themeIndex][0], themeSprites[themeIndex][1],
                            stageConfig[stageIndex][0], sceneTable[trackIndex][0], sceneTable[trackIndex][2], 31, 32, 33, 34, scenerySprites[sceneryRows[trackIndex][0]][0], scenerySprites[sceneryRows[trackIndex][1]][0]});
                        // Picks three palette entries starting at the player's choice and rotating
                        // with the course. Example: choice 1 on course 0 gives indices 1, 2, 3; on
                        // course 3 the second index (1+8)%4 = 1 collides with the first and is
                        // replaced by index 0. The r values follow the same indices in row 1.
                        byte t0 = paletteSlots[0][MenuMode.slotChoices[1]];
                        byte t1 = paletteSlots[0][(MenuMode.slotChoices[1] + 4 + 1 + stageIndex) % 4];
                        byte t2 = paletteSlots[0][(MenuMode.slotChoices[1] + 4 + 2 + stageIndex) % 4];
                        byte r0 = paletteSlots[1][MenuMode.slotChoices[0]];
                        byte r1 = paletteSlots[1][(MenuMode.slotChoices[0] + 4 + 1 + stageIndex) % 4];
                        byte r2 = paletteSlots[1][(MenuMode.slotChoices[0] + 4 + 2 + stageIndex) % 4];
                        if (t1 == t0) {
                            t1 = paletteSlots[0][(MenuMode.slotChoices[1] + 4 + 3) % 4];
                            r1 = paletteSlots[1][(MenuMode.slotChoices[0] + 4 + 3) % 4];
                        }
                        if (t2 == t0) {
                            t2 = paletteSlots[0][(MenuMode.slotChoices[1] + 4 + 2) % 4];
                            r2 = paletteSlots[1][(MenuMode.slotChoices[0] + 4 + 2) % 4];
                        }
                        Renderer.setFrameData(12, new byte[]{t0, t1, t2});
                        Renderer.setFrameData(13, new byte[]{r0, r1, r2});
                        // For courses with code 20, the scenery and theme sprites get fixed
                        // palettes.
                        if (stageConfig[stageIndex][0] == 20) {
                            Renderer.setFrameData(sceneTable[trackIndex][0], new byte[]{14});
                            Renderer.setFrameData(sceneTable[trackIndex][2], new byte[]{14});
                            Renderer.setFrameData(themeSprites[themeIndex][0], new byte[]{15});
                        }

                    } else if (gameType == 2) {
                        // The tutorial loads a slightly different sprite set and keeps only the
                        // player's own palette choice.
                        GameCanvas.leftSoftKeyIcon = 3;
                        Renderer.requestSheets(new short[]{2, 5, 12, 13, 14,
                            16, 23, 60, 61,
                            themeSprites[themeIndex][0], themeSprites[themeIndex][1],
                            stageConfig[stageIndex][0], sceneTable[trackIndex][0], sceneTable[trackIndex][2], 31, 32, 33, 34, scenerySprites[sceneryRows[trackIndex][0]][0], scenerySprites[sceneryRows[trackIndex][1]][0]});
                        Renderer.setFrameData(12, new byte[]{paletteSlots[0][MenuMode.slotChoices[1]]});
                        Renderer.setFrameData(13, new byte[]{paletteSlots[1][MenuMode.slotChoices[0]]});
                    }

                    Renderer.updateImageCache();
                    Main.setFPS(20);

                    sceneryX = 176 + GameCanvas.random.nextInt() % 176;
                    scenerySide = 0;
                    if (GameCanvas.random.nextInt() % 6 < 2) {
                        scenerySide = 1;
                    }

                    // Every lane starts at x 474 (29 px), on its own row from laneStartY, with 3
                    // lives and an acceleration period of 10. laneOrder starts in reverse lane
                    // order for the depth ordering in drawTrack.
                    for (int i = 0; i < laneCount; i++) {
                        laneX[i] = 474;
                        laneY[i] = laneStartY[i];
                        laneState[i] = laneNextState[i] = 0;
                        laneSpeed[i] = 0;
                        laneFrame[i] = 0;

                        laneOrder[0][i] = laneY[i];
                        laneOrder[1][i] = laneCount - i - 1;
                        laneLives[i] = 3;
                        laneMotion[0][i] = 0;
                        laneMotion[1][i] = 0;
                        laneMotion[2][i] = 0;
                        laneDelay[0][i] = 10;
                        laneDelay[1][i] = laneDelay[0][i];
                        laneHit[i] = 0;
                    }
                    eventIndex = 0;
                    nextEvent = 1;
                    hitFlash = 0;
                    lap = 0;
                    if (gameType == 2) {
                        // The tutorial's single runner starts at row 2895, on the far side of the
                        // 2840 row split from laneStartY[0].
                        laneY[0] = 2895;
                    }
                    prevScrollX = 0;
                    scrollY = 0;
                    scrollOffset = 0;
                    scrollX = 0;

                    // For code 19 courses, particles are spread down the screen in 4-pixel steps
                    // so the effect is already on screen at the start.
                    if (stageConfig[stageIndex][0] == 19) {
                        for (int yy = 0; yy < 220; yy += 4) {
                            Renderer.addParticle((laneX[0] >> 4) + GameCanvas.random.nextInt() % 176, yy, (byte) 0, (byte) 13, (byte) 0, (byte) 0, (byte) 1, (byte) 4, (byte) 16, 12961478);
                            Renderer.addParticle((laneX[0] >> 4) + GameCanvas.random.nextInt() % 176, yy, (byte) 0, (byte) 12, (byte) 0, (byte) 0, (byte) 1, (byte) 3, (byte) 16, 12632319);
                        }
                    }

                    // Phase 2 is the countdown; updatePhase moves to racing after 60 ticks, or
                    // after the opening messages in the tutorial.
                    setPhase(2);
                    break;
                }
                // Course statistics screen.
                case 2:
                    GameCanvas.leftSoftKeyIcon = 1;
                    GameCanvas.rightSoftKeyIcon = 4;

                    finishX = eventX[stageIndex][eventX[stageIndex].length - 1];
                    courseLength = 0;
                    // Course length figure. For course 0: finishX 94921 >> 4 = 5932, *178 =
                    // 1055896, /176 = 5999, /870 = 6; paint multiplies by lapCount and shows 12.
                    courseLength = (finishX >> 4) * 178 / 176 / 870;
                    hazardCount = 0;
                    // Counts every event but the finish with a type of 1 to 3 in either slot.
                    // Course 0 gives 5, shown as 10 for two laps.
                    for (int i = 0; i < stageEvents[stageIndex].length - 1; i++) {
                        if (stageEvents[stageIndex][i][0] == 1 || stageEvents[stageIndex][i][0] == 2 || stageEvents[stageIndex][i][0] == 3 || stageEvents[stageIndex][i][1] == 1 || stageEvents[stageIndex][i][1] == 2 || stageEvents[stageIndex][i][1] == 3) {
                            hazardCount++;
                        }
                    }
                    Renderer.requestSheets(new short[]{62, 5, 23, 35, 65, statsSheets[stageIndex]});
                    Renderer.updateImageCache();
                    Main.setFPS(10);

                    break;
                // Result screen with the retry menu: slot 24 of the text table is rebuilt from
                // both player names plus the final-course or per-track text.
                case 5:
                    GameCanvas.leftSoftKeyIcon = 1;
                    GameCanvas.rightSoftKeyIcon = 0;

                    GameCanvas.stopSounds();

                    GameCanvas.playSound(3, 1);
                    Renderer.requestSheets(new short[]{2, 5, 23, 36, 60, 61});
                    Renderer.updateImageCache();
                    Main.textTable[24] = new StringBuffer().append(MenuMode.playerNames[0]).append(Main.textTable[stringBase + 98]).append(MenuMode.playerNames[1]).append(Main.textTable[stringBase + 102]).toString();
                    Main.textTable[24] = stageIndex == statsSheets.length - 1 ? new StringBuffer().append(Main.textTable[24]).append(Main.textTable[stringBase + 143]).toString() : new StringBuffer().append(Main.textTable[24]).append(Main.textTable[stringBase + 137 + trackIndex]).toString();
                    Main.setFPS(10);
                    break;
                // Course map screen for the next course: stageIndex advances here and the course's
                // track, theme and bonus type follow from it.
                case 1:
                    GameCanvas.stopSounds();

                    GameCanvas.playSound(1, 99);

                    GameCanvas.leftSoftKeyIcon = 1;
                    GameCanvas.rightSoftKeyIcon = 4;

                    // From the tutorial's -2 this gives -1 and clamps to 0; from -1 it gives 0
                    // directly.
                    if (++stageIndex < 0) {
                        stageIndex = 0;
                    }
                    trackIndex = stageConfig[stageIndex][1];
                    themeIndex = sceneTable[trackIndex][4];

                    // lapCount is reset to 2 because the tutorial set it to 1.
                    lapCount = 2;
                    bonusType = 0;
                    if (stageConfig[stageIndex][0] == 18) {
                        bonusType = 1;
                    } else if (stageConfig[stageIndex][0] == 19) {
                        bonusType = 2;
                    }
                    Renderer.requestSheets(new short[]{62, 3, 5, 23, 35, 60, 61, mapSprites[stageIndex][0]});
                    Renderer.updateImageCache();
                    Main.setFPS(10);

                    textY = 0;
                    // Starts the wipe-in; update counts it up to 18 and clears it.
                    flashTimer++;
                    break;
                // Result screen after placing well: slot 24 gets the player names, a text chosen
                // by lives left, then the final-course or per-track text.
                case 4:
                    GameCanvas.leftSoftKeyIcon = 1;
                    GameCanvas.rightSoftKeyIcon = 0;
                    GameCanvas.stopSounds();
                    GameCanvas.playSound(2, 1);

                    if (stageIndex == statsSheets.length - 1) {
                        spriteList = new short[]{2, 5, 23, 36, 1, 60, 61};
                    } else {
                        spriteList = new short[]{2, 5, 23, 35, 36, 60, 61};
                    }

                    Renderer.requestSheets(spriteList);
                    Renderer.updateImageCache();
                    Main.textTable[24] = new StringBuffer().append(MenuMode.playerNames[0]).append(Main.textTable[stringBase + 98]).append(MenuMode.playerNames[1]).toString();
                    // Three lives picks text 99, two picks 100, and fewer picks 101.
                    Main.textTable[24] = laneLives[0] == 3 ? new StringBuffer().append(Main.textTable[24]).append(Main.textTable[stringBase + 99]).toString() : laneLives[0] == 2 ? new StringBuffer().append(Main.textTable[24]).append(Main.textTable[stringBase + 100]).toString() : new StringBuffer().append(Main.textTable[24]).append(Main.textTable[stringBase + 101]).toString();
                    Main.textTable[24] = stageIndex == statsSheets.length - 1 ? new StringBuffer().append(Main.textTable[24]).append(Main.textTable[stringBase + 143]).toString() : new StringBuffer().append(Main.textTable[24]).append(Main.textTable[stringBase + 137 + trackIndex]).toString();
                    // Second place replaces the whole message with a single text.
                    if (rank == 2) {
                        Main.textTable[24] = Main.textTable[stringBase + 136];
                    }
                    Main.setFPS(10);

                    // Progress is saved after every normal course except the final one.
                    if (stageIndex < statsSheets.length - 1) {
                        Main.saveSettings(0);
                    }
                    break;
                // Closing scroll: particles are spread over the screen height in 3-pixel steps.
                // Each colour channel is 100 plus the absolute value of a remainder below 155, so
                // 100..254.
                case 6:
                    GameCanvas.leftSoftKeyIcon = 1;
                    GameCanvas.rightSoftKeyIcon = 0;
                    Renderer.requestSheets(new short[]{5, 23, 35, 59});
                    Renderer.setFrameData(59, new byte[]{-1, 17});
                    Renderer.updateImageCache();

                    for (int yy = 0; yy < 220; yy += 3) {
                        Renderer.addParticle(88 + GameCanvas.random.nextInt() % 88, yy + (-5 + GameCanvas.random.nextInt() % 10), (byte) (GameCanvas.random.nextInt() % 2), (byte) 5, (byte) 0, (byte) 0, (byte) 2, (byte) 2, (byte) 49, (100 + Math.abs(GameCanvas.random.nextInt() % 155) << 16) + (100 + Math.abs(GameCanvas.random.nextInt() % 155) << 8) + (100 + Math.abs(GameCanvas.random.nextInt() % 155)));
                    }

                    Main.setFPS(10);

                    textY = 0;

                    flashTimer++;
                    break;
                default:
                    break;
            }
        } catch (Exception exception) {
        }
        stage = newStage;
        frameCount = 0;
    }

    /**
     * Switching phase always restarts phaseTimer, which phases 2, 4 and 5 and the race overlays
     * time themselves by.
     */
    private static void setPhase(final int newPhase) {
        phase = newPhase;
        phaseTimer = 0;
    }

    /**
     * Per-tick logic for the current screen, followed by the wipe counters shared by all screens.
     */
    public final void updateState() {
        frameCount++;
        tick++;
        switch (stage) {
            case 1:
            case 2:
                // While a pause menu is open, the increment above is undone so map and statistics
                // animations freeze.
                if (subState > 0) {
                    frameCount--;
                }
                fadeTimer = 0;
                break;
            case 3:
                // Only an unpaused race advances; after a pause menu opens, subState runs 1, 2, 3,
                // which drawTrack uses to stop drawing the course behind the menu.
                if (subState == 0) {
                    updatePhase();
                } else if (subState == 1 || subState == 2) {
                    subState++;
                }
                break;
            case 4:
                // The fade started by handleInput leaves after 18 ticks: to the closing scroll
                // after the final course, otherwise to the next course's map.
                if (fadeTimer > 18) {
                    setStage(stageIndex == stageIcons.length - 1 ? 6 : 1);
                    painted = false;
                }
                break;
            case 5:
                if (frameCount == 99999999) {
                    ItemMenu.init(MenuMode.menuItems[7], Main.textTable[stringBase + 16], (short) 88, (short) 165, 0);
                }

                if (fadeTimer > 18) {
                    Renderer.repaintRequested = true;

                    MenuMode menu = new MenuMode(4);
                    Main.StartMode(menu);
                }
                break;
            case 6:
                // Starts the fade once the scroll text has moved off: the text starts at y 220
                // after frame 50 and is 27 pixels per line, so the first 270 frames and 27 per
                // line must pass.
                if (frameCount - 50 - 220 > 27 * (Renderer.lineCount + 1) && fadeTimer == 0) {
                    fadeTimer++;
                }

                if (fadeTimer > 18) {
                    Renderer.repaintRequested = true;
                    MenuMode menu = new MenuMode(4);

                    Main.StartMode(menu);
                }
                break;
            default:
                break;
        }
        // The wipe-in runs ticks 1 to 18, then stops.
        if (flashTimer > 0) {
            flashTimer++;
            if (flashTimer > 18) {
                flashTimer = 0;
            }
        }
        // Raising and then lowering past 23 holds the fade at 23, fully dark, until the screen
        // changes.
        if (fadeTimer > 0) {
            fadeTimer++;
            if (fadeTimer > 23) {
                fadeTimer--;
            }
        }
    }

    /**
     * One race tick: handles the phase, moves the camera, then for each lane applies movement, the
     * state machine, steering or AI, event checks, speed decay and the state change, and finally
     * recounts the rank.
     */
    private void updatePhase() {
        phaseTimer++;
        int offset = 0;

        switch (phase) {
            case 2:
                // In the tutorial's opening section group, undoing the phaseTimer increment holds
                // the countdown while sectionTimer runs the messages.
                if (gameType == 2 && sectionGroup == 0) {
                    phaseTimer--;

                    sectionTimer++;
                    // The group ends once the last row's duration (in units of 20 ticks) has
                    // passed; the countdown then proceeds with group 1.
                    if (sectionTimer > sectionData[sectionGroup][sectionIndex][durationField] * 20 && sectionIndex >= sectionData[sectionGroup].length - 1) {
                        sectionIndex = 0;
                        textProgress = 0;
                        sectionTimer = 0;
                        sectionGroup++;
                        GameCanvas.leftSoftKeyIcon = 0;
                    }
                } else if (phaseTimer > 60) {
                    // After 60 ticks of countdown the race starts.
                    setPhase(3);
                }
                break;
            case 3:
                if (gameType == 2) {
                    // Tutorial group 1 moves to the next message once scrollX passes that row's
                    // position; while a message is revealing, the race is frozen by returning
                    // here.
                    if (sectionIndex < sectionData[sectionGroup].length - 1 && scrollX > sectionData[sectionGroup][sectionIndex + 1][triggerField]) {
                        sectionIndex++;
                        textProgress = 0;
                        sectionTimer = 0;
                    }
                    if (textProgress > 0) {
                        GameCanvas.leftSoftKeyIcon = 1;
                        return;
                    }
                }
                // When leading, gap becomes the largest (least negative) rival offset, i.e. the
                // nearest chaser; when last, the smallest offset, i.e. the nearest rival ahead.
                // Both are converted to pixels.
                if (rank == 1) {
                    gap = laneX[1] - laneX[0];
                    for (int i = 2; i < laneCount; i++) {
                        if (laneX[i] - laneX[0] > gap) {
                            gap = laneX[i] - laneX[0];
                        }
                    }
                    gap >>= 4;
                } else if (rank == laneCount) {
                    gap = laneX[1] - laneX[0];
                    for (int i = 2; i < laneCount; i++) {
                        if (laneX[i] - laneX[0] < gap) {
                            gap = laneX[i] - laneX[0];
                        }
                    }
                    gap >>= 4;
                } else {
                    gap = 0;
                }
                break;
            case 4:
                if (gameType == 2) {
                    // The tutorial gives 60 extra ticks for its closing message.
                    offset = 60;
                }

                if (phaseTimer > 60 + offset) {
                    // The end of the tutorial switches to the normal game: stageIndex -2 becomes 0
                    // after setStage(1) increments and clamps it, and the text table is reloaded
                    // for game type 0 with the same label prefix.
                    if (gameType == 2) {
                        gameType = 0;
                        stageIndex = -2;
                        Main.textTable = Main.Load1DStringArray(Main.textTablePaths[MenuMode.languageIndex], 1);
                        for (int i = 0; i < 4; i++) {
                            String temp = Main.textTable[stringBase + 21 + i];
                            Main.textTable[stringBase + 21 + i] = new StringBuffer().append(Main.textTable[stringBase + 7]).append(temp).toString();
                        }
                        setStage(1);
                    } else {
                        // The final course needs first place to reach screen 4; other courses need
                        // rank 1 or 2. Example: third place on course 5 goes to screen 5.
                        setStage(stageIndex == stageIcons.length - 1 ? (rank == 1 ? 4 : 5) : (rank < 3 ? 4 : 5));
                    }
                }
                break;
            case 5:
                // When the player is out, the retry screen follows after 80 ticks; the tutorial
                // has no such transition here.
                if (phaseTimer > 80 && gameType == 0) {
                    setStage(5);
                }
                break;
            default:
                break;
        }

        // scrollX trails the player's position by one frame
        scrollX = scrollOffset;
        scrollX += laneSpeed[0];
        scrollOffset = scrollX;
        scrollX -= laneSpeed[0];
        // jump offsets are negative upwards, so scrollY is positive while the player is in the
        // air.
        scrollY = -(laneMotion[1][0] / 4);

        for (int lane = 0; lane < laneCount; lane++) {
            // laneFlag switches the lane to the higher cap once every event is behind or the
            // final-lap finish line is the current event.
            laneFlag[lane] = 0;
            if (eventIndex >= stageEvents[stageIndex].length
                || (stageEvents[stageIndex][eventIndex][0] == 6 && lap == lapCount - 1)) {
                laneFlag[lane] = 1;
            }

            // Rivals keep up with a leading player: once the nearest rival trails by more than 88
            // px, rivals move at least as fast as the player. When the player is last and the
            // nearest rival is 184 px or more ahead, rivals do not move at all.
            if (lane != 0) {
                if (gap < -88) {
                    if (laneSpeed[0] > laneSpeed[lane]) {
                        laneX[lane] += laneSpeed[0];
                    } else {
                        laneX[lane] += laneSpeed[lane];
                    }
                } else if (gap < 184) {
                    laneX[lane] += laneSpeed[lane];
                }
            } else {
                laneX[lane] += laneSpeed[lane];
            }

            // Row movement is applied before the clamp, so the same tick's steering only lands
            // next tick.
            laneY[lane] += laneVelocity[lane];
            if (laneY[lane] > 3520) {
                laneY[lane] = 3520;
            }

            if (laneY[lane] < 2160 + scrollY) {
                laneY[lane] = 2160;
            }

            // Per-state behaviour; any change is only requested through laneNextState and takes
            // effect at the end of this lane's tick.
            switch (laneState[lane]) {
                case 0:
                    // A stopped lane starts running as soon as it has speed; updateLane gives
                    // rivals 22 per tick in this state.
                    if (laneSpeed[lane] > 0) {
                        laneNextState[lane] = 1;
                    }
                    laneMotion[0][lane] = 0;
                    laneMotion[2][lane] = 0;
                    break;

                case 1:
                    laneBoost = 6000 * laneSpeed[lane] / trackLimits[1];
                    laneAccum[lane] += laneBoost;
                    if (laneAccum[lane] >= 8000) {
                        laneFrame[lane]++;
                        laneAccum[lane] = 0;
                        if (laneFrame[lane] > frameSprites[laneState[lane]].length - 1) {
                            laneFrame[lane] = 0;
                        }
                    }
                    // A running lane that reaches speed 0 goes back to state 0.
                    if (laneSpeed[lane] == 0) {
                        laneNextState[lane] = 0;
                    }
                    break;

                // Jump arc: velocity grows by 10 per tick and the offset moves by 1.5 times the
                // velocity. A rival jump at -52 rises to -63, -111, -144, -162, -165, then falls
                // and lands on the tenth tick; at -165 it clears types 1 and 2 but not type 3.
                case 2:
                    laneMotion[0][lane] += 10;
                    laneMotion[1][lane] += laneMotion[0][lane] * 30 / 20;

                    if (laneMotion[0][lane] < -30) {
                        laneFrame[lane] = 0;
                    } else if (laneMotion[0][lane] < -20) {
                        laneFrame[lane] = 1;
                    } else if (laneMotion[0][lane] < 10) {
                        laneFrame[lane] = 2;
                    } else if (laneMotion[0][lane] > 30) {
                        laneFrame[lane] = 5;
                    } else if (laneMotion[0][lane] > 10) {
                        laneFrame[lane] = 4;
                    } else if (laneMotion[0][lane] > 0) {
                        laneFrame[lane] = 3;
                    }

                    // Landing happens when the offset goes above 0; the lane returns to running
                    // and the offset is zeroed.
                    if (laneMotion[1][lane] > 0) {
                        laneFrame[lane]++;
                        laneMotion[1][lane] = 0;
                        laneNextState[lane] = 1;
                    }
                    break;

                // Knock-back arc starting from velocity -63; on landing the lane stops and
                // recovers, or is out if it has no lives left, and the player's race ends.
                case 3:
                    laneMotion[0][lane] += 10;
                    laneMotion[1][lane] += laneMotion[0][lane] * 30 / 20;
                    laneFrame[lane] = laneMotion[0][lane] < 0 ? (byte) 0 : (byte) 1;
                    laneMotion[1][lane] += laneMotion[0][lane] * 30 / 20;
                    if (laneMotion[1][lane] > 0) {
                        laneMotion[1][lane] = 0;
                        laneSpeed[lane] = 0;
                        laneNextState[lane] = 4;

                        if (laneLives[lane] < 1) {
                            laneNextState[lane] = 6;
                            if (lane == 0) {
                                setPhase(5);
                            }
                        }
                    }
                    break;

                // Recovery plays the state's frames once, then restarts the lane from standing
                // with speed trackLimits[0]/4 = 41 and all motion cleared.
                case 4:
                    laneFrame[lane]++;
                    if (laneFrame[lane] > frameSprites[laneState[lane]].length - 1) {
                        laneNextState[lane] = 0;
                        laneSpeed[lane] = (short) (trackLimits[0] / 4);
                        laneMotion[2][lane] = 0;
                        laneMotion[0][lane] = 0;
                        laneMotion[1][lane] = 0;
                    }
                    break;

                // Knock-back with no lives left: on landing the lane is out, and for the player
                // the race moves to phase 5.
                case 5:
                    laneMotion[0][lane] += 10;
                    laneMotion[1][lane] += laneMotion[0][lane] * 30 / 20;
                    laneFrame[lane] = laneMotion[0][lane] < 0 ? (byte) 0 : (byte) 1;
                    laneMotion[1][lane] += laneMotion[0][lane] * 30 / 20;
                    if (laneMotion[1][lane] > 0) {
                        laneMotion[1][lane] = 0;
                        laneSpeed[lane] = 0;
                        laneNextState[lane] = 6;

                        if (lane == 0) {
                            setPhase(5);
                        }
                    }
                    break;

                default:
                    break;
            }

            if (lane == 0) {
                // The player accelerates by accelStep only while standing or running in phases 3
                // and 4, up to the cap selected by laneFlag.
                updatePlayer();
                if ((phase == 3 || phase == 4)
                    && (laneState[0] == 0 || laneState[0] == 1)) {

                    if (laneSpeed[0] <= trackLimits[laneFlag[0]]) {
                        laneSpeed[0] += accelStep;
                    }
                    if (laneSpeed[0] > trackLimits[laneFlag[0]]) {
                        laneSpeed[0] = trackLimits[laneFlag[0]];
                    }
                }
            } else {
                updateLane(lane);
            }

            // Checks every event from eventIndex up to 50 px past the right screen edge against
            // this lane; a second event type is checked 300 units further on.
            if (eventIndex < stageEvents[stageIndex].length) {
                for (int i = eventIndex;
                     i < stageEvents[stageIndex].length
                     && eventX[stageIndex][i] >> 4 <= (scrollX >> 4) + 176 + 50;
                     i++) {
                    checkEvent(lane, stageEvents[stageIndex][i][0], eventX[stageIndex][i], stageEvents[stageIndex][i][2], i);
                    if (stageEvents[stageIndex][i][1] != 0) {
                        checkEvent(lane, stageEvents[stageIndex][i][1], eventX[stageIndex][i] + 300, stageEvents[stageIndex][i][2], i);
                    }
                }
                // eventIndex advances by at most one per lane per tick, once its event is 75 px
                // behind the camera.
                if (eventX[stageIndex][eventIndex] < scrollX - 1200) {
                    eventIndex++;
                }
            }

            if (phase == 3 || phase == 4) {
                // While racing, a running lane loses 1 speed per tick. Rivals above trackLimits[0]
                // that are ahead of the player lose 1 + speed/180 instead, e.g. 2 at speed 185.
                if (laneSpeed[lane] < 0) {
                    laneSpeed[lane] = 0;
                }
                if (laneState[lane] == 1 && laneSpeed[lane] > 0) {
                    if (lane != 0) {
                        if (laneSpeed[lane] > trackLimits[0] && laneX[lane] > laneX[0]) {
                            laneSpeed[lane] -= 1 + laneSpeed[lane] / 180;
                        } else {
                            laneSpeed[lane]--;
                        }
                    } else {
                        laneSpeed[lane]--;
                    }
                }
            } else if (phase == 5 && laneSpeed[lane] > trackLimits[1] / 3) {
                laneSpeed[lane]--;
            }

            // Row velocity decays by 22 per tick towards zero. A single press sets -46, decays to
            // -24 the same tick, then moves the lane 24 and 2 units before stopping.
            if (laneVelocity[lane] > 0) {
                laneVelocity[lane] -= 22;
                if (laneVelocity[lane] < 0) {
                    laneVelocity[lane] = 0;
                }
            }
            if (laneVelocity[lane] < 0) {
                laneVelocity[lane] += 22;
                if (laneVelocity[lane] > 0) {
                    laneVelocity[lane] = 0;
                }
            }

            if (laneSpeed[lane] > trackLimits[1]) {
                laneSpeed[lane] = trackLimits[1];
            }

            // Applies the requested state, restarting the animation and jump offset so the new
            // state starts cleanly.
            if (laneState[lane] != laneNextState[lane]) {
                laneState[lane] = laneNextState[lane];
                laneFrame[lane] = 0;
                laneMotion[1][lane] = 0;
            }
        }

        // Rank is recounted during the countdown and the race, and once more on the tick the
        // finish line calls setPhase(4), which leaves phaseTimer at 0; after that it stays fixed
        // for the result.
        if (phase == 2 || phase == 3 || (phase == 4 && phaseTimer == 0)) {
            for (int i = 0; i < laneCount; i++) {
                if (i == 0) {
                    rank = 1;
                    lanesLeft = laneCount;
                }
                if (laneLives[i] > 0) {
                    if (laneX[i] > laneX[0]) {
                        rank++;
                    }
                } else if (i != 0) {
                    lanesLeft--;
                }
            }
        }
    }

    /**
     * Tests one lane against one event position. Outside a window of ±the lane's speed cap it does
     * nothing. Inside it handles lap wraps and the finish, then either the other-row penalty or a
     * collision for the lane's current state.
     */
    private static void checkEvent(final int lane, final int type1, final int xPos, final int flag, final int eventIdx) {
        if (Math.abs(laneX[lane] - xPos) <= trackLimits[laneFlag[lane]]) {
            if (type1 == 6) {
                laneHit[lane] = 0;
            }
            // Only the player's crossing of the finish line wraps the lap or ends the race; rivals
            // only reset laneHit there.
            if (type1 == 6 && lane == 0) {
                if (lap < lapCount - 1) {
                    // wrap back to the start line for the next lap
                    prevScrollX = scrollX;
                    // Moves the camera and every lane back by the distance from the finish to the
                    // course start at 791, so the next lap replays the same events. On course 0
                    // the shift is 94921 - 791 = 94130. scrollOffset is rebuilt so scrollX still
                    // trails it by the player's speed.
                    scrollX -= xPos - eventX[0][0];
                    scrollX += laneSpeed[0];
                    scrollOffset = scrollX;
                    scrollX -= laneSpeed[0];
                    for (int i = 0; i < laneCount; i++) {
                        laneX[i] -= xPos - eventX[0][0];
                    }
                    eventIndex = 0;
                    nextEvent = 1;
                    lap++;
                } else {
                    setPhase(4);
                }
            }
            // Start and finish lines never hit or penalise a lane.
            if (type1 == 7 || type1 == 6) {
                return;
            }
            // Flag 1 events apply in every row, flag 0 events only to lanes with laneY below 2840,
            // and flag 2 events only above 2840. A lane in the other half that moves past the
            // event registers it once through laneHit, and only the player loses a life for it.
            if (flag != 1 && (flag != 0 || laneY[lane] >= 2840) && (flag != 2 || laneY[lane] <= 2840)) {
                // obstacle passed in another row
                if (laneHit[lane] < eventIdx && laneX[lane] > xPos) {
                    laneHit[lane] = (byte) eventIdx;
                    if (lane == 0) {
                        laneLives[lane]--;
                        hitFlash = 30;
                        playerHit = true;
                        if (laneLives[0] < 1) {
                            setPhase(5);
                        }
                    }
                }
            } else {
                // A running lane: types 4 and 5 take an eighth of its speed on each tick inside
                // the window, e.g. 160 drops to 140. Any other type knocks it back.
                if (laneState[lane] == 1) {
                    if (type1 == 4 || type1 == 5) {
                        laneSpeed[lane] -= laneSpeed[lane] / 8;
                        return;
                    }
                    if (lane == 0) {
                        laneLives[lane]--;
                        hitFlash = 30;
                        playerHit = false;
                        GameCanvas.playSound(4, 1);
                        GameCanvas.vibrate();
                    }
                    // Knock-back: state 3 with lives left, otherwise state 5. It starts an upward
                    // arc at -63 with speed 94, and laneHit is set so the other-row branch ignores
                    // this event afterwards.
                    laneNextState[lane] = laneLives[lane] > 0 ? (byte) 3 : (byte) 5;
                    laneMotion[2][lane] = 0;
                    laneMotion[0][lane] = -63;
                    laneSpeed[lane] = 94;
                    laneHit[lane] = (byte) eventIdx;
                    return;
                }
                // A jumping lane is hit only by types 1 to 3, and only while its height offset has
                // not reached -jumpHeights[type].
                if (laneState[lane] == 2) {
                    if (type1 == 4 || type1 == 5 || laneMotion[1][lane] <= -jumpHeights[type1]) {
                        return;
                    }
                    if (lane == 0) {
                        laneLives[lane]--;
                        hitFlash = 30;
                        playerHit = false;
                        GameCanvas.playSound(4, 1);
                        GameCanvas.vibrate();
                    }
                    laneNextState[lane] = laneLives[lane] > 0 ? (byte) 3 : (byte) 5;
                    laneMotion[2][lane] = 0;
                    laneMotion[0][lane] = -63;
                    laneSpeed[lane] = 94;
                    laneHit[lane] = (byte) eventIdx;
                }
            }
        }
    }

    /**
     * Draws the current screen, then the wipe bars on top. Nothing is drawn on the first call
     * after painted is cleared.
     */
    public final void paintScreen(final Graphics g) {
        if (painted) {
            switch (stage) {
                case 1:
                    // Map screen: title, map, an animated dotted route from the previous course's
                    // marker to this one, the destination marker, the description text box and a
                    // character sprite.
                    if (subState == 0) {
                        Renderer.drawSprite(12, 0, 0, 0);

                        Renderer.drawText(g, 0, new StringBuffer().append(stageIndex == stageIcons.length - 1 ? new StringBuffer().append(Main.textTable[stringBase + 104 + trackIndex]).append(Main.textTable[stringBase + 74]).append(" - ").append(Main.textTable[15]).toString() : new StringBuffer().append(Main.textTable[stringBase + 74]).append(stageIndex + 1).append(" - ").append(Main.textTable[stringBase + 65 + trackIndex]).toString()).toString(), 88, 10, 0, 17);

                        Renderer.drawSprite(mapSprites[stageIndex][1], 0, 22, 0);

                        short x0 = stageLayouts[stageIndex][2];
                        short x1 = stageLayouts[stageIndex][4];
                        short y0 = stageLayouts[stageIndex][3];
                        short y1 = stageLayouts[stageIndex][5];

                        // Route line by integer stepping along the longer axis: decisionParam
                        // accumulates the shorter span and steps the other coordinate when twice
                        // its value reaches the longer span.
                        int dx = x1 - x0;
                        int dy = y1 - y0;
                        int stepX = 1;
                        int stepY = 1;
                        int startY = y0;
                        int startX = x0;

                        if (dx < 0) {
                            stepX = -1;
                            dx = -dx;
                        }
                        if (y1 < y0) {
                            stepY = -1;
                            dy = -dy;
                        }

                        // dotted route between the two map markers
                        int decisionParam = 0;
                        if (dx > dy) {
                            int yy = startY;
                            for (int i = 0; i < dx; i++) {
                                // The colour travels along the route: (frameCount*5 + dx - i)*10 %
                                // 510 above 254 gives a pale tint fading back to red. For frame 0,
                                // dx 30 and i 0 the value is 300, so green and blue are 210.
                                int value = (frameCount * 5 + dx - i) * 10 % 510;
                                if (value > 254) {
                                    g.setColor(255, 510 - value, 510 - value);
                                } else {
                                    g.setColor(255, 0, 0);
                                }

                                // Dots are drawn every third step and not at all on the first
                                // course; the marker below is drawn on every course.
                                if (i % 3 == 0 && stageIndex != 0) {
                                    g.fillRect(x0 + i * stepX, yy + 22, 2, 2);
                                }

                                decisionParam += dy;
                                if ((decisionParam << 1) >= dx) {
                                    yy += stepY;
                                    decisionParam -= dx;
                                }
                            }
                        } else {
                            int xx = startX;
                            for (int i = 0; i <= dy; i++) {
                                int value = (frameCount * 5 + dy - i) * 10 % 510;
                                if (value > 254) {
                                    g.setColor(255, 510 - value, 510 - value);
                                } else {
                                    g.setColor(255, 0, 0);
                                }

                                if (i % 3 == 0 && stageIndex != 0) {
                                    g.fillRect(xx, y0 + i * stepY + 22, 2, 2);
                                }
                                decisionParam += dx;
                                if ((decisionParam << 1) >= dy) {
                                    xx += stepX;
                                    decisionParam -= dy;
                                }
                            }
                        }

                        g.fillRect(stageLayouts[stageIndex][4] - 2, stageLayouts[stageIndex][5] + 22 - 2, 5, 5);
                        g.fillRect(stageLayouts[stageIndex][4] - 1, stageLayouts[stageIndex][5] + 22 - 3, 3, 7);
                        g.fillRect(stageLayouts[stageIndex][4] - 3, stageLayouts[stageIndex][5] + 22 - 1, 7, 3);

                        // Whichever marker has the larger y is drawn last, so the lower one
                        // overlaps the upper.
                        if (stageLayouts[stageIndex][3] > stageLayouts[stageIndex][5]) {
                            Renderer.drawSprite(stageLayouts[stageIndex][1], stageLayouts[stageIndex][4], stageLayouts[stageIndex][5] + 22, 0);
                            Renderer.drawSprite(stageLayouts[stageIndex][0], stageLayouts[stageIndex][2], stageLayouts[stageIndex][3] + 22, 0);
                        } else {
                            Renderer.drawSprite(stageLayouts[stageIndex][0], stageLayouts[stageIndex][2], stageLayouts[stageIndex][3] + 22, 0);
                            Renderer.drawSprite(stageLayouts[stageIndex][1], stageLayouts[stageIndex][4], stageLayouts[stageIndex][5] + 22, 0);
                        }

                        int highlightY = 22 + (Renderer.spriteDefs[mapSprites[stageIndex][1]][4] + 5);
                        int highlightHeight = 220 - (highlightY + 11);
                        ItemMenu.drawHighlight(g, highlightY, highlightHeight);

                        // The description is revealed from frame 18 on, two units per frame;
                        // handleInput can jump frameCount forward to show it all.
                        if (frameCount - 18 > 0) {
                            Renderer.drawWrappedText(g, 1, labelIds[stageIndex], 5, textY, 112, 11, 0, (frameCount - 18) * 2);
                        } else {
                            Renderer.drawWrappedText(g, 1, labelIds[stageIndex], 5, textY, 112, 11, 0, 0);
                            // During the first 18 frames nothing is revealed, and textY is set
                            // from Renderer.lineCount after the call so the block is centred in
                            // the highlight box.
                            textY = highlightY + highlightHeight / 2 - Renderer.lineCount * 11 / 2;
                        }

                        int foxY = 220 - Renderer.spriteDefs[187][4];
                        int foxX = 176 - Renderer.spriteDefs[187][3];

                        Renderer.drawSprite(187, foxX, foxY, 0);
                        // Overlay sprite 188 shows for 4 of every 40 frames.
                        if (frameCount % 40 < 4) {
                            Renderer.drawSprite(188, foxX, foxY, 0);
                        }
                    } else {
                        // Pause menu over a black band with green edge lines.
                        g.setColor(0);
                        g.fillRect(0, 55, 176, 92);
                        g.setColor(143, 194, 104);
                        g.fillRect(0, 55, 176, 1);
                        g.fillRect(0, 147, 176, 1);
                        ItemMenu.render(g);
                    }
                    break;
                case 2:
                    // Statistics screen: course icon, title, a two-row ground strip and labelled
                    // values appearing one per frame from frame 3.
                    if (subState == 0) {
                        Renderer.drawSprite(12, 0, 0, 0);
                        if (frameCount > 2) {
                            Renderer.drawSprite(stageIcons[stageIndex], 88 - Renderer.spriteDefs[stageIcons[stageIndex]][3] / 2, 48, 0);
                        }

                        Renderer.drawText(g, 0, new StringBuffer().append(stageIndex == stageIcons.length - 1 ? new StringBuffer().append(Main.textTable[stringBase + 104 + trackIndex]).append(Main.textTable[stringBase + 74]).append(" - ").append(Main.textTable[15]).toString() : new StringBuffer().append(Main.textTable[stringBase + 74]).append(stageIndex + 1).append(" - ").append(Main.textTable[stringBase + 65 + trackIndex]).toString()).toString(), 88, 10, 0, 17);
                        int startY = 48 + Renderer.spriteDefs[stageIcons[stageIndex]][4];
                        int screenWidth = 0;
                        // Tiles sprite 9 across the full 176-pixel width in two rows.
                        while (screenWidth < 176) {
                            for (int i = 0; i < 2; i++) {
                                Renderer.drawSprite(9, screenWidth, startY + 16 - Renderer.spriteDefs[9][4] / 8 + Renderer.spriteDefs[9][4] * i, 0);
                            }
                            screenWidth += Renderer.spriteDefs[9][3];
                        }

                        // Labels use text 61, 63 and 64; text 62 is skipped.
                        for (int i = 0; i < 3; i++) {
                            if (i < 1) {
                                if (frameCount > 3 + i) {
                                    Renderer.drawText(g, 0, Main.textTable[stringBase + 61 + i], 22, startY + 16 * (i + 1), 0, 4);
                                }
                            } else if (frameCount > 3 + i) {
                                Renderer.drawText(g, 0, Main.textTable[stringBase + 61 + i + 1], 22, startY + 16 * (i + 1), 0, 4);
                            }
                        }

                        if (frameCount > 3) {
                            startY += 16;
                            Renderer.drawText(g, 0, Main.textTable[stringBase + 106 + bonusType], 154, startY, 0, 6);
                        }
                        if (frameCount > 4) {
                            startY += 16;
                            // Hazard count and course length are per lap, so both are multiplied
                            // by lapCount.
                            Renderer.drawText(g, 0, String.valueOf(hazardCount * lapCount), 154, startY, 0, 6);
                        }
                        if (frameCount > 5) {
                            startY += 16;
                            Renderer.drawText(g, 0, new StringBuffer().append(courseLength * lapCount).append(Main.textTable[5]).append(Main.textTable[25]).toString(), 154, startY, 0, 6);
                        }
                    } else {
                        g.setColor(0);
                        g.fillRect(0, 55, 176, 92);
                        g.setColor(143, 194, 104);
                        g.fillRect(0, 55, 176, 1);
                        g.fillRect(0, 147, 176, 1);
                        ItemMenu.render(g);
                    }
                    break;
                case 3:
                    drawTrack(g);
                    break;
                case 4:
                case 5:
                    // On frame 10 the texts are drawn once with no reveal to measure them, and
                    // textY is centred around y 146 from Renderer.lineCount.
                    if (frameCount == 10) {
                        Renderer.drawWrappedText(g, 0, creditsTexts[0], 0, 0, 176, 27, 0, 1);
                        Renderer.drawWrappedText(g, 1, resultTexts, 8, textY, 176 - Renderer.spriteDefs[187][3], 11, 16, 0);

                        textY = 146 - Renderer.lineCount * 11 / 2;
                    }

                    int bgY = 0;
                    // The background slides up from the bottom at 22 px per frame over the first
                    // 10 frames.
                    if (frameCount < 10) {
                        bgY = 220 - 22 * frameCount;
                    }
                    Renderer.drawSprite(23, 0, bgY, 0);

                    if (stage == 4) {
                        Renderer.drawSprite(stageIndex == statsSheets.length - 1 ? 24 : 22, 2, bgY + 20, 0);
                    }
                    if (frameCount < 10) {
                        break;
                    }

                    // Frames 10 to 29: a sprite runs in from the left at 17 px per frame, trailing
                    // a dark line with green edges.
                    if (frameCount < 30) {
                        Renderer.drawSprite(174 + frameCount / 2 % 4, 17 * (frameCount - 10) - 88, 146, 0);
                        g.setColor(31, 37, 22);
                        g.fillRect(0, 146, 17 * (frameCount - 10) - 88, 1);
                        g.setColor(143, 194, 104);
                        g.fillRect(0, 145, 17 * (frameCount - 10) - 88, 1);
                        g.fillRect(0, 147, 17 * (frameCount - 10) - 88, 1);
                    } else {
                        if (frameCount < 40) {
                            // Frames 30 to 39: the text box opens symmetrically around y 146, e.g.
                            // y 119 and height 56 at frame 35, until it reaches y 91 and height
                            // 110 at frame 40.
                            ItemMenu.drawHighlight(g, 146 - 110 * (frameCount - 30) / 10 / 2, 1 + 110 * (frameCount - 30) / 10);
                        } else if (frameCount <= 99999999) {
                            ItemMenu.drawHighlight(g, 91, 110);

                            Renderer.drawWrappedText(g, 1, resultTexts, 8, textY, 176 - Renderer.spriteDefs[187][3], 11, 16, (frameCount - 40) * 2);

                            // From frame 40 a sprite enters from off-screen right, covering a
                            // third of the remaining distance each frame. Integer division stops
                            // it 1 or 2 px past the target, which is why handleInput's skip puts
                            // it at the target plus 2.
                            int armY = 201 - Renderer.spriteDefs[187][4] - 1;
                            int armX = 176 - Renderer.spriteDefs[187][3];
                            int startX = 176 + Renderer.spriteDefs[187][3];
                            if (frameCount == 40) {
                                laneX[0] = startX;
                            }
                            if (frameCount > 40) {
                                laneX[0] += (armX - laneX[0]) / 3;
                            }
                            Renderer.drawSprite(187, laneX[0] - 2, armY, 0);

                            if (stage == 5) {
                                Renderer.drawSprite(192, laneX[0] - 2, armY, 0);
                            } else {
                                Renderer.drawSprite(189, laneX[0] - 2, armY, 0);
                                Renderer.drawSprite(190, laneX[0] - 2, armY, 0);
                            }
                        } else if (stage == 5) {
                            ItemMenu.render(g);
                        }
                    }
                    break;
                // Closing scroll: background, a sprite whose last argument changes after frame 50,
                // two new particles per paint, and the credits text scrolling up.
                case 6:
                    g.setColor(130, 151, 76);
                    g.fillRect(0, 0, 176, 220);

                    if (frameCount < 50) {
                        Renderer.drawSprite(27, 0, 0, 0);
                    } else {
                        Renderer.drawSprite(27, 0, 0, 1);
                    }

                    for (int i = 0; i < 2; i++) {
                        Renderer.addParticle(88 + GameCanvas.random.nextInt() % 88, -20 + GameCanvas.random.nextInt() % 15, (byte) (GameCanvas.random.nextInt() % 2), (byte) 5, (byte) 0, (byte) 0, (byte) 2, (byte) 2, (byte) 49, (100 + Math.abs(GameCanvas.random.nextInt() % 155) << 16) + (100 + Math.abs(GameCanvas.random.nextInt() % 155) << 8) + (100 + Math.abs(GameCanvas.random.nextInt() % 155)));
                    }
                    Renderer.drawParticles(g, 1);

                    // frameCount is also advanced here, so during this screen it grows by two per
                    // update-and-paint pair and the credits move 2 px per tick.
                    if (frameCount++ > 50) {
                        Renderer.drawWrappedText(g, 0, creditsTexts[0], 17, 220 - (frameCount - 50), 141, 27, 0, -1);
                    }
                    break;
                default:
                    break;
            }

            // Wipe-in bars: six bands 36 px apart, each 36 - flashTimer*3 + i*4 tall. At 1 they
            // are 33 to 53 px, almost covering the screen; at 18 they are -18 to 2, so gone.
            if (flashTimer > 0) {
                g.setColor(0);
                for (int i = 0; i < 6; i++) {
                    g.fillRect(0, 36 * i, 176, 36 - flashTimer * 3 + i * 4);
                }
            }
            // Wipe-out bars grow instead; at fadeTimer 12 the top bar already fills its band.
            if (fadeTimer > 0) {
                g.setColor(0);
                for (int i = 0; i < 6; i++) {
                    g.fillRect(0, 36 * i, 176, fadeTimer * 3 + i * 4);
                }
            }
        }
        painted = true;
    }

    /**
     * Draws the race: sky, parallax layers, ground, events and runners in depth layers, particles,
     * then the HUD and the text for the current phase.
     */
    private void drawTrack(final Graphics g) {
        // Scenery scrolls by the camera plus the value saved at the last lap wrap, so it keeps
        // advancing across laps.
        final int bgScroll = scrollX + prevScrollX >> 4;
        final int scrollYY = scrollY >> 4;

        // With a pause menu open the menu is drawn first; from subState 3 on nothing else is
        // drawn.
        if (subState > 0) {
            g.setColor(0);
            g.fillRect(0, 55, 176, 128);
            g.setColor(143, 194, 104);
            g.fillRect(0, 55, 176, 1);
            g.fillRect(0, 183, 176, 1);
            ItemMenu.render(g);

            if (subState > 2) {
                return;
            }
        }
        g.setColor(skyColors[stageConfig[stageIndex][0] - 17]);
        g.fillRect(0, 73, 176, 55);

        // Far backdrop at a tenth of the scroll speed: two copies 176 px apart cover the screen
        // for any xx in 0..175.
        int xx = bgScroll / 10 % 176;
        int yy = scrollYY * 2 / 3 - 4;

        Renderer.drawSprite(stageConfig[stageIndex][0] + 74, -xx, yy, 0);
        Renderer.drawSprite(stageConfig[stageIndex][0] + 74, -xx + 176, yy, 0);

        short sprite = trackSprites[themeIndex][0];
        xx = bgScroll / 5 % 352;

        // Near scenery at a fifth of the scroll speed, four copies over a 352-pixel cycle
        // alternating two sprites; positioned above the ground tile and shifted by the jump
        // camera.
        Renderer.drawSprite(sceneTable[trackIndex][3], 0 - xx, 220 - Renderer.spriteDefs[sprite][4] + scrollYY, 0);
        Renderer.drawSprite(sceneTable[trackIndex][1], 176 - xx, 220 - Renderer.spriteDefs[sprite][4] + scrollYY, 0);
        Renderer.drawSprite(sceneTable[trackIndex][3], 352 - xx, 220 - Renderer.spriteDefs[sprite][4] + scrollYY, 0);
        Renderer.drawSprite(sceneTable[trackIndex][1], 528 - xx, 220 - Renderer.spriteDefs[sprite][4] + scrollYY, 0);
        // Ground tiles at full scroll speed, offset by the scroll modulo tileWidth.
        for (int i = 0; i < 4; i++) {
            Renderer.drawSprite(sprite, 0 - bgScroll % tileWidth + i * tileWidth, 220 + scrollYY, 0);
        }

        // Scenery sprite at half scroll speed. Once it is more than 150 px off the left it
        // reappears 177 to 527 px to the right with a new side.
        Renderer.drawSprite(scenerySprites[sceneryRows[trackIndex][scenerySide]][1], sceneryX - bgScroll / 2, 220 - Renderer.spriteDefs[sprite][4] + scrollYY, 0);
        if (sceneryX - bgScroll / 2 < -150) {
            sceneryX = bgScroll / 2 + 176 + 176 + GameCanvas.random.nextInt() % 176;
            scenerySide = 0;
            if (GameCanvas.random.nextInt() % 6 < 2) {
                scenerySide = 1;
            }
        }

        if (gameType == 0) {
            for (int i = 0; i < 4; i++) {
                Renderer.drawSprite(97, -((scrollX >> 4) % tileWidth) + i * tileWidth, 106 + scrollYY, 0);
            }
        }

        // First event layer, behind all runners: second-slot type 5, type 4 events, the start line
        // on the first lap and the finish line on the last lap.
        if (eventIndex < stageEvents[stageIndex].length) {
            for (int i = eventIndex; i < stageEvents[stageIndex].length && eventX[stageIndex][i] >> 4 <= (scrollX >> 4) + 176 + 50; i++) {
                if (stageEvents[stageIndex][i][1] == 5) {
                    currentSprite = trackSprites[themeIndex][stageEvents[stageIndex][i][1]];
                    drawEvent(i, eventX[stageIndex][i] - scrollX + 300 >> 4);
                }
                if (stageEvents[stageIndex][i][0] == 4) {
                    currentSprite = trackSprites[themeIndex][stageEvents[stageIndex][i][0]];
                    drawEvent(i, eventX[stageIndex][i] - scrollX >> 4);
                } else if ((stageEvents[stageIndex][i][0] == 7 && lap == 0) || (stageEvents[stageIndex][i][0] == 6 && lap == lapCount - 1)) {
                    g.setColor(16777215);
                    g.fillRect(eventX[stageIndex][i] - scrollX >> 4, 2160 + scrollY >> 4, 3, tileWidth);
                    Renderer.drawSprite(20, eventX[stageIndex][i] - scrollX >> 4, 2160 + scrollY >> 4, 0);
                }
            }
        }

        // Back layer of every runner, drawn before the second event layer so those events sit
        // between a runner's back and front sprites.
        for (int i = 0; i < laneCount; i++) {
            Renderer.drawSprite(frameSpritesBack[laneState[i]][laneFrame[i]], laneX[i] - scrollX >> 4, laneY[i] + scrollY >> 4, 0);
        }

        // Second event layer: types 1 to 3 and second-slot types other than 0 and 5.
        if (eventIndex < stageEvents[stageIndex].length) {
            for (int i = eventIndex; i < stageEvents[stageIndex].length && eventX[stageIndex][i] >> 4 <= (scrollX >> 4) + 176 + 50; i++) {
                if (stageEvents[stageIndex][i][0] < 4) {
                    currentSprite = trackSprites[themeIndex][stageEvents[stageIndex][i][0]];
                    drawEvent(i, eventX[stageIndex][i] - scrollX >> 4);
                }
                if (stageEvents[stageIndex][i][1] != 5 && stageEvents[stageIndex][i][1] != 0) {
                    currentSprite = trackSprites[themeIndex][stageEvents[stageIndex][i][1]];
                    drawEvent(i, eventX[stageIndex][i] - scrollX + 300 >> 4);
                }
            }
        }

        int lx;
        // Refreshes each entry's laneY; the order carried over from the last frame stays close to
        // right because rows change little per tick.
        for (int i = 0; i < laneCount; i++) {
            laneOrder[0][i] = laneY[laneOrder[1][i]];
        }

        // sort lanes by depth so nearer runners are drawn last
        for (int i = 0; i < laneCount - 1; i++) {
            // Each pass swaps neighbouring entries whose laneY is smaller first, moving lane
            // indices in laneOrder[1] with their rows.
            for (int j = 0; j + i < laneCount - 1; j++) {
                if (laneOrder[0][j + i] < laneOrder[0][j + i + 1]) {
                    int swap = laneOrder[0][j + i];
                    laneOrder[0][j + i] = laneOrder[0][j + i + 1];
                    laneOrder[0][j + i + 1] = swap;

                    swap = laneOrder[1][j + i];
                    laneOrder[1][j + i] = laneOrder[1][j + i + 1];
                    laneOrder[1][j + i + 1] = swap;
                }
            }
        }

        // Drawn from the end of the list backwards, so lanes with smaller laneY come first and
        // nearer lanes overlap them; rivals pass 1 or 2 alternately as the last drawSprite
        // argument.
        for (int ll = laneCount - 1; ll >= 0; ll--) {
            lx = laneOrder[1][ll];
            if (lx == 0) {
                Renderer.drawSprite(frameSprites[laneState[lx]][laneFrame[lx]], laneX[lx] - scrollX >> 4, laneY[lx] + scrollY + laneMotion[1][lx] >> 4, 0);
                Renderer.drawSprite(frameSpritesAlt[laneState[lx]][laneFrame[lx]], laneX[lx] - scrollX >> 4, laneY[lx] + scrollY + laneMotion[1][lx] >> 4, 0);
            } else {
                Renderer.drawSprite(frameSprites[laneState[lx]][laneFrame[lx]], laneX[lx] - scrollX >> 4, laneY[lx] + scrollY + laneMotion[1][lx] >> 4, 1 + lx % 2);
                Renderer.drawSprite(frameSpritesAlt[laneState[lx]][laneFrame[lx]], laneX[lx] - scrollX >> 4, laneY[lx] + scrollY + laneMotion[1][lx] >> 4, 1 + lx % 2);
            }
            // Dust trail size is speed / 63: 2 at 165 and 3 at 189; particles spawn on the first
            // running frame only.
            int sparkSize = laneSpeed[lx] / (trackLimits[1] / 3);
            if (laneState[lx] == 1 && laneFrame[lx] == 0) {
                for (int p = 0; p < sparkSize; p++) {
                    Renderer.addParticle((laneX[lx] >> 4) - 11 - 11, (laneY[lx] >> 4) - 5, (byte) -(GameCanvas.random.nextInt() % 2), (byte) -(4 - GameCanvas.random.nextInt() % 2), (byte) 1, (byte) 1, (byte) (sparkSize - GameCanvas.random.nextInt() % 2), (byte) (sparkSize - GameCanvas.random.nextInt() % 2), (byte) (2 + sparkSize), 12294451);
                }
            }
        }

        // Particles fed in from above for code 19 courses, matching those placed at race start.
        if (stageConfig[stageIndex][0] == 19) {
            for (int p = 0; p < 3; p++) {
                Renderer.addParticle((laneX[0] >> 4) + GameCanvas.random.nextInt() % 352, -20 + GameCanvas.random.nextInt() % 15, (byte) 0, (byte) 13, (byte) 0, (byte) 0, (byte) 1, (byte) 4, (byte) 15, 12961478);
                Renderer.addParticle((laneX[0] >> 4) + GameCanvas.random.nextInt() % 352, -20 + GameCanvas.random.nextInt() % 15, (byte) 0, (byte) 12, (byte) 0, (byte) 0, (byte) 1, (byte) 3, (byte) 15, 12632319);
            }
        }
        Renderer.drawParticles(g, 2);

        // Progress bar 119 px wide. With 2 laps, on lap 1 and halfway to finishX it is 29 + 59 =
        // 88; after the finish it is full.
        g.setColor(0);
        g.fillRect(14, 10, 119, 13);
        g.setColor(230, 180, 24);
        g.fillRect(14, 10, phase == 4 ? 119 : laneX[0] * 119 / finishX / lapCount + 119 / lapCount * lap, 13);

        Renderer.drawSprite(98, 4, 2, 0);
        Renderer.drawSprite(158, 4, 29, 0);
        int i;
        // One icon per remaining life.
        for (i = 0; i < laneLives[0]; i++) {
            Renderer.drawSprite(84, 107 + 19 * i, 27, 0);
        }

        // While hitFlash counts down, the icon of the life just lost blinks on 7 of every 10
        // paints, with a message during the race away from the finish.
        if (hitFlash > 0) {
            if (hitFlash % 10 > 2) {
                Renderer.drawSprite(84, 107 + 19 * i, 27, 0);

                if (stageEvents[stageIndex][eventIndex][0] != 6 && phase == 3) {
                    Renderer.drawText(g, 0, Main.textTable[stringBase + 105], 88, 102, 0, 9);
                    if (playerHit) {
                        Renderer.drawText(g, 0, Main.textTable[stringBase + 114], 88, 102, 0, 5);
                    }
                }
            }
            hitFlash--;
        }

        // Speed bar in 5-pixel segments, shifting from yellow-green towards red. Speed 165 fills
        // 79 px, or 16 segments; the 91-pixel end is reached only at the final-stretch cap.
        for (int i2 = 0; i2 < laneSpeed[0] * 91 / trackLimits[1] && 5 + i2 < 91; i2 += 5) {
            g.setColor(210 + i2 / 3, 225 - i2 * 2, 0);
            g.fillRect(5 + i2 + 1, 31, 4, 5);
        }

        // White band of width 24*91/189 = 11 at x 86 marks the range above trackLimits[0]; it is
        // hidden on the final stretch, where that range opens.
        if (phase != 4 && (lap != lapCount - 1 || stageEvents[stageIndex][eventIndex][0] != 6)) {
            g.setColor(255, 255, 255);
            g.fillRect(96 - boostRange * 91 / trackLimits[1] + 1, 30, boostRange * 91 / trackLimits[1], 7);
        }

        Renderer.drawText(g, 0, new StringBuffer().append(rank).append("/").append(laneCount).toString(), 160, 7, 0, 1);

        // Jump charge gauge, shown above a charge of 5: the fill is (height - 1)*charge/79. It
        // turns orange above 39 and red at the maximum 79.
        if (laneMotion[2][0] > 5) {
            g.setColor(16772608);
            if (laneMotion[2][0] > 39) {
                g.setColor(16755200);
            }
            if (laneMotion[2][0] == 79) {
                g.setColor(16711680);
            }
            int chargeX = 176 - gaugeWidth - gaugeWidth / 3 + 1 + Renderer.spriteDefs[152][3];
            int fill = (Renderer.spriteDefs[152][4] - 1) * laneMotion[2][0] / 79;
            g.fillRect(chargeX, hudY + Renderer.spriteDefs[152][4] - 1 - fill, 4, fill);
            g.setColor(16777215);
            g.fillRect(chargeX - 1, hudY, 1, Renderer.spriteDefs[152][4] - 1);
            g.fillRect(chargeX + 4, hudY, 1, Renderer.spriteDefs[152][4] - 1);
            g.fillRect(chargeX, hudY - 1, 4, 1);
            g.fillRect(chargeX, hudY + Renderer.spriteDefs[152][4] - 1, 4, 1);
        }

        // The next event appears on the gauge once it is within 7910 units beyond the right screen
        // edge (2816 units from scrollX), and moves on once it reaches that edge.
        if (nextEvent < stageEvents[stageIndex].length && eventX[stageIndex][nextEvent] - scrollX - 2816 < 7910) {
            if (stageEvents[stageIndex][nextEvent][0] != 6) {
                drawMarker(g, stageEvents[stageIndex][nextEvent][0], stageEvents[stageIndex][nextEvent][1]);
            }
            if (eventX[stageIndex][nextEvent] < scrollX + 2816) {
                nextEvent++;
            }
        }

        switch (phase) {
            case 5:
                if (phaseTimer % 20 > 5) {
                    Renderer.drawText(g, 0, Main.textTable[stringBase + 25], 88, 102, 0, 9);
                }
                break;
            case 4:
                // The tutorial shows its closing message in a box during phase 4.
                if (gameType == 2) {
                    if (phaseTimer > 0) {
                        g.setColor(0);
                        g.fillRect(8, 50, 158, Renderer.lineCount * 11 + 2);
                        g.setColor(13421772);
                        g.drawRect(8, 50, 158, Renderer.lineCount * 11 + 2);
                    }
                    Renderer.drawWrappedText(g, 1, messageTexts[sectionGroup][messageTexts[sectionGroup].length - 1], 11, 51, 154, 11, 0, phaseTimer * 2);
                }

                // Phase 4's first paint flashes the screen white; the finish text blinks for 60
                // ticks outside the tutorial.
                if (phaseTimer == 1) {
                    g.setColor(16777215);
                    g.fillRect(0, 0, 176, 220);
                }

                if (phaseTimer < 60 && gameType != 2 && phaseTimer % 10 < 6) {
                    Renderer.drawText(g, 0, Main.textTable[stringBase + 26], 88, 102, 0, 9);
                }
                break;
            case 3:
                // In the tutorial, the current section's message shows once scrollX passes its
                // position; the box appears after the first increment of textProgress.
                if (gameType == 2 && scrollX > sectionData[sectionGroup][sectionIndex][triggerField] && sectionTimer < sectionData[sectionGroup][sectionIndex][durationField] * 20) {
                    if (textProgress > 0) {
                        g.setColor(0);
                        g.fillRect(8, 50, 158, Renderer.lineCount * 11 + 2);
                        g.setColor(13421772);
                        g.drawRect(8, 50, 158, Renderer.lineCount * 11 + 2);
                    }
                    textProgress++;
                    Renderer.drawWrappedText(g, 1, messageTexts[sectionGroup][sectionIndex], 11, 51, 154, 11, 0, textProgress * 2);
                }

                // Start of racing: white flash on the first tick and blinking start text for 60
                // ticks.
                if (phaseTimer < 60) {
                    if (phaseTimer == 1) {
                        g.setColor(16777215);
                        g.fillRect(0, 0, 176, 220);
                    }
                    if (phaseTimer % 10 < 6) {
                        Renderer.drawText(g, 0, Main.textTable[stringBase + 28], 88, 102, 0, 9);
                    }
                }

                // Final approach: two copies of the text close in by 13 px per paint, flash white
                // at the 13th paint, then jitter by up to 5 px horizontally and 6 px vertically.
                if (stageEvents[stageIndex][eventIndex][0] == 6 && lap == lapCount - 1) {
                    finishTimer++;

                    if (finishTimer == 13) {
                        g.setColor(16777215);
                        g.fillRect(0, 0, 176, 220);
                    }

                    if (finishTimer < 13) {
                        Renderer.drawText(g, 0, Main.textTable[stringBase + 76], 88 - (13 - finishTimer) * 13, 102, 0, 9);
                        Renderer.drawText(g, 0, Main.textTable[stringBase + 76], 88 + (13 - finishTimer) * 13, 102, 0, 9);
                    } else {
                        int shakeX = GameCanvas.random.nextInt() % 176 / 32;
                        int shakeY = GameCanvas.random.nextInt() % 220 / 32;

                        Renderer.drawText(g, 0, Main.textTable[stringBase + 76], 88 + shakeX, 102 + shakeY, 0, 9);
                    }
                }
                break;
            case 2:
                // Tutorial opening: once a section's time is reached its message is revealed, and
                // rows with a non-zero x also get a highlight box blinking white on 2 of every 10
                // frames. The return skips the countdown text.
                if (gameType == 2 && sectionGroup == 0) {
                    if (sectionTimer > sectionData[sectionGroup][sectionIndex][triggerField] * 20) {
                        if (textProgress > 0) {
                            if (sectionData[sectionGroup][sectionIndex][rectX] != 0) {
                                g.setColor(Main.ms_iFrame % 10 < 2 ? 16777215 : 16711680);
                                int x1 = sectionData[sectionGroup][sectionIndex][rectX];
                                int y1 = sectionData[sectionGroup][sectionIndex][rectY];
                                int w1 = sectionData[sectionGroup][sectionIndex][rectW];
                                int h1 = sectionData[sectionGroup][sectionIndex][rectH];
                                g.drawRect(x1, y1, w1, h1);
                                g.drawRect(x1 - 1, y1 - 1, w1 + 2, h1 + 2);
                                g.fillRect(x1 - w1 / 10, y1 + h1 / 2 - 1, w1 / 5, 2);
                                g.fillRect(x1 + w1 - w1 / 10, y1 + h1 / 2 - 1, w1 / 5, 2);
                                g.fillRect(x1 + w1 / 2, y1 - h1 / 10, 2, h1 / 5);
                                g.fillRect(x1 + w1 / 2, y1 + h1 - h1 / 10, 2, h1 / 5);
                                g.fillRect(x1 + w1 / 2 - 1, y1 + h1 / 2 - 1, 3, 3);
                            }
                            g.setColor(0);
                            g.fillRect(7, 49, 159, Renderer.lineCount * 11 + 4);
                            g.setColor(13421772);
                            g.drawRect(7, 49, 159, Renderer.lineCount * 11 + 4);
                        }
                        textProgress++;
                        Renderer.drawWrappedText(g, 1, messageTexts[sectionGroup][sectionIndex], 11, 51, 154, 11, 0, textProgress * 2);
                    }

                    int foxY = 220 - Renderer.spriteDefs[187][4];
                    int foxX = 176 - Renderer.spriteDefs[187][3];
                    Renderer.drawSprite(187, foxX, foxY, 0);
                    return;
                }
                if (gameType == 2 && sectionGroup == 1) {
                    // Once the tutorial race starts, its character sprite slides off to the right
                    // at 4 px per tick.
                    int foxY = 220 - Renderer.spriteDefs[187][4];
                    int foxX = 176 - Renderer.spriteDefs[187][3] + phaseTimer * 4;
                    Renderer.drawSprite(187, foxX, foxY, 0);
                }

                g.setColor(16777215);
                // Countdown text blinks until tick 47; the two copies then close in from 169 px
                // apart and meet at tick 60, the start of racing.
                if (phaseTimer < 47) {
                    if (phaseTimer % 20 > 5) {
                        Renderer.drawText(g, 0, Main.textTable[stringBase + 27], 88, 102, 0, 9);
                    }
                } else {
                    Renderer.drawText(g, 0, Main.textTable[stringBase + 28], 88 - (60 - phaseTimer) * 13, 102, 0, 9);
                    Renderer.drawText(g, 0, Main.textTable[stringBase + 28], 88 + (60 - phaseTimer) * 13, 102, 0, 9);
                }

                // A small wedge next to the player's row, jittering 3 px every 10 frames, with a
                // label beside it.
                int lineX = 58;
                if (Main.ms_iFrame % 20 < 10) {
                    lineX -= 3;
                }
                for (int i2 = 0; i2 < 4; i2++) {
                    g.fillRect(lineX + i2, (laneY[0] >> 4) - i2 - 4 - 18, 1, (i2 + 1) * 2);
                }

                Renderer.drawText(g, 0, Main.textTable[stringBase + 75], 66, (laneY[0] >> 4) - 18, 0, 8);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the HUD gauge for the next event: a row arrow for flag 0 or 2, a frame chosen by
     * whether type 3 or type 2 is involved, a bar counting down the distance, and one or two type
     * icons.
     */
    private void drawMarker(final Graphics g, final int type1, final int type2) {
        int gaugeX = 176 - gaugeWidth - gaugeWidth / 3;
        if (stageEvents[stageIndex][nextEvent][2] == 0) {
            // The arrow bobs 2 px, switching every 5 frames.
            Renderer.drawSprite(172, gaugeX - Renderer.spriteDefs[172][3] - 1, hudY + frameCount % 10 / 5 * 2, 0);
        } else if (stageEvents[stageIndex][nextEvent][2] == 2) {
            Renderer.drawSprite(173, gaugeX - Renderer.spriteDefs[172][3] - 1, hudY + frameCount % 10 / 5 * 2, 0);
        }

        Renderer.drawSprite(type1 != 3 && type2 != 3 ? (type1 != 2 && type2 != 2 ? 151 : 152) : 153, gaugeX, hudY, 0);

        g.setColor(0);
        // The black bar is (width - 4)*(1 - distance/7910) wide, so it is empty at 7910 units and
        // full when the event reaches the screen edge.
        g.fillRect(gaugeX + 1, hudY + gaugeOffset, gaugeWidth - 4 - (eventX[stageIndex][nextEvent] - scrollX - 2816) * (gaugeWidth - 4) / 7910, 4);

        // One icon is centred; two icons sit at one and two thirds of the gauge width.
        int iconX = gaugeX + gaugeWidth / (type2 == 0 ? 2 : 3);
        Renderer.drawSprite(gaugeSprites[type1], iconX, hudY, 0);
        if (type2 != 0) {
            Renderer.drawSprite(gaugeSprites[type2], iconX + gaugeWidth / 3, hudY, 0);
        }
    }

    /**
     * Draws one event as a vertical stack of pieces from currentSprite, chosen by spriteSeq for
     * the event's row flag, each piece lower by the heights accumulated so far; flag 2 stacks
     * start lower still.
     */
    private void drawEvent(final int index, final int x) {
        int addSum = 0;
        if (stageEvents[stageIndex][index][2] == 2) {
            addSum = Renderer.spriteDefs[currentSprite + 1][4] - 4 + Renderer.spriteDefs[currentSprite + 2][4];
        }
        for (int i = 0; i < spriteSeq[stageEvents[stageIndex][index][2]].length; i++) {
            Renderer.drawSprite(currentSprite + spriteSeq[stageEvents[stageIndex][index][2]][i], x, 220 + (scrollY >> 4) + addSum, 0);
            addSum += Renderer.spriteDefs[currentSprite + i][4];
        }

    }

    /**
     * Reads actions for the current screen; all input is ignored while a wipe is running so
     * transitions cannot be interrupted.
     */
    public final void handleInput() {
        if (flashTimer > 0 || fadeTimer > 0) {
            return;
        }
        switch (stage) {
            case 1:
                if (subState == 0) {
                    // secret key sequence skips to the next stage
                    if (cheatStep < 2 && Main.isActionPressed(0, true)) {
                        cheatStep++;
                    }
                    if (cheatStep >= 2 && cheatStep < 4 && Main.isActionPressed(1, true)) {
                        cheatStep++;
                    }
                    if ((cheatStep == 4 || cheatStep == 6) && Main.isActionPressed(2, true)) {
                        cheatStep++;
                    }
                    if ((cheatStep == 5 || cheatStep == 7) && Main.isActionPressed(3, true)) {
                        cheatStep++;
                    }
                    if (cheatStep == 8) {
                        cheatStep = 0;
                        setStage(1);
                    }
                }
                // Map pause menu: action 5 or row 1 resumes, and row 0 returns to the main menu.
                if (subState > 0) {
                    ItemMenu.update();

                    if (Main.isActionPressed(5, true)) {
                        GameCanvas.leftSoftKeyIcon = 1;
                        GameCanvas.rightSoftKeyIcon = 4;
                        subState = 0;
                        return;
                    }
                    if (ItemMenu.itemActivated) {
                        if (ItemMenu.currentRow == 0) {
                            GameCanvas.stopSounds();
                            Renderer.repaintRequested = true;

                            MenuMode menu = new MenuMode(4);
                            Main.StartMode(menu);
                            painted = false;
                            return;
                        }
                        if (ItemMenu.currentRow == 1) {
                            GameCanvas.leftSoftKeyIcon = 1;
                            GameCanvas.rightSoftKeyIcon = 4;
                            subState = 0;
                            return;
                        }
                    }
                    return;
                }

                // The first press reveals all of the description if under half is shown; otherwise
                // the statistics screen opens.
                if (Main.isActionPressed(4, true)) {
                    if (frameCount < Main.textTable[labelIds[stageIndex][0]].length() / 2) {
                        frameCount = Main.textTable[labelIds[stageIndex][0]].length();
                    } else {
                        painted = false;
                        setStage(2);
                    }
                    return;
                } else if (Main.isActionPressed(5, true)) {
                    ItemMenu.init(MenuMode.menuItems[7], Main.textTable[stringBase + 103], (short) 88, (short) 110, 1);
                    GameCanvas.leftSoftKeyIcon = 1;
                    GameCanvas.rightSoftKeyIcon = 2;
                    subState = 1;
                }
                break;
            case 2:
                // Statistics pause menu, which opens only after frame 5; same rows as on the map
                // screen.
                if (subState > 0) {
                    ItemMenu.update();

                    if (Main.isActionPressed(5, true)) {
                        GameCanvas.leftSoftKeyIcon = 1;
                        GameCanvas.rightSoftKeyIcon = 4;
                        subState = 0;
                    }

                    if (ItemMenu.itemActivated) {
                        if (ItemMenu.currentRow == 0) {
                            GameCanvas.stopSounds();
                            Renderer.repaintRequested = true;

                            MenuMode menu = new MenuMode(4);
                            Main.StartMode(menu);
                            painted = false;
                            return;
                        }
                        if (ItemMenu.currentRow == 1) {
                            GameCanvas.leftSoftKeyIcon = 1;
                            GameCanvas.rightSoftKeyIcon = 4;
                            subState = 0;
                            return;
                        }
                    }
                    return;
                }
                // Confirm starts the race; action 5 opens the pause menu.
                if (Main.isActionPressed(4, true)) {
                    setStage(3);
                    return;
                } else if (frameCount > 5 && Main.isActionPressed(5, true)) {
                    ItemMenu.init(MenuMode.menuItems[7], Main.textTable[stringBase + 103], (short) 88, (short) 110, 1);
                    GameCanvas.leftSoftKeyIcon = 1;
                    GameCanvas.rightSoftKeyIcon = 2;
                    subState = 1;
                }
                break;
            case 3:
                // Tutorial opening: confirm first jumps the timer to the section's start with the
                // text fully revealed, then completes a partial reveal, then moves on. Half the
                // string length is where the reveal argument, twice textProgress, covers the whole
                // string.
                if (gameType == 2 && subState == 0) {
                    if (sectionGroup == 0 && Main.isActionPressed(4, true)) {
                        if (sectionTimer < sectionData[sectionGroup][sectionIndex][triggerField] * 20) {
                            sectionTimer = sectionData[sectionGroup][sectionIndex][triggerField] * 20;
                            textProgress = 100;
                        } else if (sectionIndex < sectionData[sectionGroup].length - 1) {
                            if (textProgress < Main.textTable[messageTexts[sectionGroup][sectionIndex][0]].length() / 2) {
                                textProgress = Main.textTable[messageTexts[sectionGroup][sectionIndex][0]].length() / 2;
                            } else {
                                sectionIndex++;
                                sectionTimer = sectionData[sectionGroup][sectionIndex][triggerField] * 20;
                                textProgress = 0;
                            }
                        } else {
                            textProgress = 0;
                            sectionTimer = 0;
                            sectionIndex = 0;
                            sectionGroup++;
                            GameCanvas.leftSoftKeyIcon = 0;
                        }
                    }
                    // During the tutorial race, confirm completes or dismisses the current
                    // message, which lets updatePhase resume the race.
                    if (sectionGroup == 1 && textProgress > 0 && Main.isActionPressed(4, true)) {
                        if (textProgress < Main.textTable[messageTexts[sectionGroup][sectionIndex][0]].length() / 2) {
                            textProgress = Main.textTable[messageTexts[sectionGroup][sectionIndex][0]].length() / 2;
                        } else {
                            sectionTimer = 0;
                            textProgress = 0;
                            sectionIndex++;
                            GameCanvas.leftSoftKeyIcon = 0;
                        }
                    }
                }

                // Action 5 closes an open pause menu or builds one: 4 rows, or 5 when the vibration
                // toggle is available, with quit always last.
                if (Main.isActionPressed(5, true)) {
                    if (subState > 0) {
                        subState = 0;
                        GameCanvas.leftSoftKeyIcon = 0;
                        GameCanvas.rightSoftKeyIcon = 4;
                    } else {
                        GameCanvas.leftSoftKeyIcon = 1;
                        GameCanvas.rightSoftKeyIcon = 2;

                        MenuMode.itemCount = 3;
                        MenuMode.itemCount++;
                        if (GameCanvas.vibrationAvailable) {
                            MenuMode.itemCount++;
                        }
                        byte[][] rows = new byte[MenuMode.itemCount][];

                        rows[0] = pauseMenuRows[0];
                        rows[1] = pauseMenuRows[1];
                        rows[2] = pauseMenuRows[2];
                        if (GameCanvas.vibrationAvailable) {
                            rows[MenuMode.itemCount - 2] = pauseMenuRows[3];
                        }
                        rows[MenuMode.itemCount - 1] = pauseMenuRows[4];

                        ItemMenu.init(rows, Main.textTable[stringBase + 14], (short) 88, (short) 132, 0);

                        // Sound row index is 3 - soundLevel while sound is on and 3 when off,
                        // matching the selection handler below: level 3 is index 0 and level 1
                        // index 2.
                        ItemMenu.setSelectedIndex(2, GameCanvas.soundOn ? 3 - GameCanvas.soundLevel : 3);
                        if (GameCanvas.vibrationAvailable) {
                            ItemMenu.setSelectedIndex(MenuMode.itemCount - 2, GameCanvas.vibrationOn ? 0 : 1);
                        }
                        subState = 1;
                    }
                }

                if (subState > 0) {
                    ItemMenu.update();

                    if (ItemMenu.selectionChanged) {
                        if (ItemMenu.currentRow == 2) {
                            if (ItemMenu.selectedIndex[2] == 0) {
                                GameCanvas.soundOn = true;
                                GameCanvas.soundLevel = 3;
                            } else if (ItemMenu.selectedIndex[2] == 1) {
                                GameCanvas.soundOn = true;
                                GameCanvas.soundLevel = 2;
                            } else if (ItemMenu.selectedIndex[2] == 2) {
                                GameCanvas.soundOn = true;
                                GameCanvas.soundLevel = 1;
                            } else if (ItemMenu.selectedIndex[2] == 3) {
                                GameCanvas.soundOn = false;
                            }
                        }
                        // Changing the vibration row flips vibrationOn and vibrates when it is turned on.
                        if (GameCanvas.vibrationAvailable && ItemMenu.currentRow == MenuMode.itemCount - 2) {
                            if (GameCanvas.vibrationOn) {
                                GameCanvas.vibrationOn = false;
                            } else {
                                GameCanvas.vibrationOn = true;
                                GameCanvas.vibrate();
                            }

                        }
                        return;
                    }

                    if (ItemMenu.itemActivated) {
                        if (ItemMenu.currentRow == 0) {
                            subState = 0;
                            GameCanvas.leftSoftKeyIcon = 0;
                            GameCanvas.rightSoftKeyIcon = 4;
                        }
                        // Restart clears the tutorial section state and frameCount, then reruns
                        // race setup.
                        if (ItemMenu.currentRow == 1) {
                            subState = 0;

                            sectionIndex = 0;
                            sectionGroup = 0;
                            sectionTimer = 0;
                            textProgress = 0;
                            frameCount = 0;

                            setStage(3);
                        }
                        // The last row quits to the main menu.
                        if (ItemMenu.currentRow == MenuMode.itemCount - 1) {
                            Renderer.repaintRequested = true;

                            MenuMode menu = new MenuMode(4);
                            Main.StartMode(menu);

                            painted = false;
                            return;
                        }
                    }
                }
                break;
            case 4:
                // Result screen: input is ignored until the intro animation reaches frame 10. The
                // first confirm jumps to the settled state with the sliding sprite in place, and
                // the next starts the fade.
                if (frameCount <= 10) {
                    return;
                }
                if (Main.isActionPressed(4, true)) {
                    if (frameCount < 49999999) {
                        if (frameCount > 10) {
                            frameCount = 49999999;
                            laneX[0] = 176 - Renderer.spriteDefs[187][3] + 2;
                        }
                        return;
                    }

                    fadeTimer++;
                }
                break;
            case 5:
                // Retry screen: any press first skips the animation, the next opens the menu and
                // clears pending input, and in the menu row 0 restarts the race while other rows
                // fade back to the main menu.
                if (frameCount <= 10) {
                    return;
                }

                if (frameCount <= 99999999) {
                    if (frameCount < 49999999) {
                        frameCount = 49999999;
                        laneX[0] = 176 - Renderer.spriteDefs[187][3] + 2;
                        return;
                    }
                    frameCount = 100000000;
                    ItemMenu.init(MenuMode.menuItems[7], Main.textTable[stringBase + 16], (short) 88, (short) 162, 0);
                    GameCanvas.resetInput();
                    ItemMenu.itemActivated = false;
                } else {
                    ItemMenu.update();
                    if (ItemMenu.itemActivated) {
                        if (ItemMenu.currentRow == 0) {
                            setStage(3);
                            return;
                        }
                        fadeTimer++;
                    }
                }
                break;
            case 6:
                // Confirm on the closing scroll starts the fade back to the main menu.
                if (Main.isActionPressed(4, true)) {
                    fadeTimer++;
                }
                break;
            default:
                break;
        }
        return;
    }

    /**
     * Player controls, acting only while racing and running. Holding the charge key builds
     * laneMotion[2] at the cost of speed, releasing it jumps, and actions 0, 1 and 2 steer and
     * brake.
     */
    private void updatePlayer() {
        if (phase != 3) {
            return;
        }

        if (laneState[0] == 1) {
            if (!GameCanvas.isHeld(Canvas.FIRE, false) && !GameCanvas.isKeyPressed(Canvas.KEY_NUM5, false)) {
                // releasing the charged jump
                if (laneMotion[2][0] > 0) {
                    laneNextState[0] = 2;
                    laneMotion[0][0] = -Math.min(79, 15 + laneMotion[2][0]);
                    laneMotion[2][0] = 0;
                }
            } else {
                tick = 0;
                // Charging costs 3 speed per tick and one more on even frames; with the +4 gain
                // and -1 decay in updatePhase, speed holds on odd frames and drops 1 on even ones.
                laneMotion[2][0] += 5;
                laneSpeed[0]--;
                laneSpeed[0] -= 2;
                if (Main.ms_iFrame % 2 == 0) {
                    laneSpeed[0]--;
                }
                if (laneMotion[2][0] > 79) {
                    laneMotion[2][0] = 79;
                }
            }
            // Steering adds 46 either way only while the velocity is not already past 26 in that
            // direction, which caps how fast the row changes.
            if (Main.isActionPressed(0, false) && laneVelocity[0] >= -26) {
                laneVelocity[0] -= 46;
            }
            if (Main.isActionPressed(1, false) && laneVelocity[0] <= 26) {
                laneVelocity[0] += 46;
            }
            if (Main.isActionPressed(2, false)) {
                // Braking costs 4 per tick and 5 on even frames, a net loss of 1 or 2 after the
                // gain and decay.
                laneSpeed[0]--;
                laneSpeed[0] -= 3;

                if (Main.ms_iFrame % 2 == 0) {
                    laneSpeed[0]--;
                }
            }
        }
    }

    /**
     * Rival AI for one lane: accelerates on a self-adjusting period, jumps ahead of obstacles,
     * steers towards the row the next event applies to, and adds random speed and row nudges.
     * Nothing happens during the countdown.
     */
    private void updateLane(final int lane) {
        randomRoll = GameCanvas.random.nextInt();
        if (phase == 2) {
            return;
        }

        switch (laneState[lane]) {
            case 0:
                // A stopped rival gets 22 speed, which moves it to running on the next tick.
                laneSpeed[lane] = (short) (laneSpeed[lane] + 22);
                return;
            case 1:
                // Acceleration fires on frames where the global counter is a multiple of
                // laneDelay[1]. Rivals ahead of the player lengthen the period, up to 12, on a
                // remainder of 0 mod 4; those behind shorten it, down to 4, on a remainder of 0
                // mod 8.
                if (Main.ms_iFrame % laneDelay[1][lane] < 1) {
                    if (laneX[lane] > laneX[0]) {
                        if (randomRoll % 4 == 0) {
                            laneDelay[1][lane]++;
                            if (laneDelay[1][lane] > 12) {
                                laneDelay[1][lane] = 12;
                            }
                        }
                    } else if (laneX[lane] < laneX[0] && randomRoll % 8 == 0) {
                        laneDelay[1][lane]--;
                        if (laneDelay[1][lane] < 4) {
                            laneDelay[1][lane] = 4;
                        }
                    }
                    if (laneSpeed[lane] < trackLimits[laneFlag[lane]]) {
                        laneSpeed[lane] += 22;
                    }
                    if (laneSpeed[lane] > trackLimits[laneFlag[lane]]) {
                        laneSpeed[lane] = trackLimits[laneFlag[lane]];
                    }
                }
                if (eventIndex < stageEvents[stageIndex].length && stageEvents[stageIndex][eventIndex][0] < 6) {
                    // Jumps when the position three ticks ahead is within the speed cap of the
                    // current event, and the rival is still short of it; type 4 events are aimed
                    // 300 units further on.
                    eventWindow = 0;
                    if (stageEvents[stageIndex][eventIndex][0] == 4) {
                        eventWindow = 300;
                    }
                    // jump when the next obstacle is about three frames ahead
                    if (Math.abs(laneX[lane] + laneSpeed[lane] * 3 - (eventX[stageIndex][eventIndex] + eventWindow)) < trackLimits[laneFlag[lane]] && laneX[lane] < eventX[stageIndex][eventIndex] + eventWindow) {
                        // Normal jumps start at -52; any type 2 or 3 in the event uses -79, since
                        // the lower jump peaks at -165 and misses type 3's -237.
                        laneNextState[lane] = 2;

                        laneSpeed[lane]--;
                        laneMotion[0][lane] = -52;
                        laneMotion[2][lane] = 0;
                        if (stageEvents[stageIndex][eventIndex][0] == 2 || stageEvents[stageIndex][eventIndex][1] == 2 || stageEvents[stageIndex][eventIndex][0] == 3 || stageEvents[stageIndex][eventIndex][1] == 3) {
                            laneSpeed[lane]--;
                            laneMotion[0][lane] = -79;
                        }
                        // A rival slowed below 44 gets 44 added so it keeps moving through the
                        // jump.
                        if (laneSpeed[lane] < 44) {
                            laneSpeed[lane] += 44;
                        }
                    }
                }

                int prob = 24;
                // Steers towards the half of the rows where the next event's flag applies: flag 0
                // upwards past 2841, flag 2 downwards below 2839; flag 1 lets the lane drift back
                // towards its start row on a remainder of 4 mod 24.
                if (nextEvent < stageEvents[stageIndex].length) {
                    if (stageEvents[stageIndex][nextEvent][2] == 0) {
                        if (laneY[lane] > 2841) {
                            laneSpeed[lane]++;
                            if (laneVelocity[lane] >= -26) {
                                laneVelocity[lane] = (short) (laneVelocity[lane] - 46);
                            }
                        }
                    } else if (stageEvents[stageIndex][nextEvent][2] == 2) {
                        if (laneY[lane] < 2839) {
                            laneSpeed[lane]++;
                            if (laneVelocity[lane] <= 26) {
                                laneVelocity[lane] = (short) (laneVelocity[lane] + 46);
                            }
                        }
                    } else if (laneY[lane] < laneStartY[lane]) {
                        if (randomRoll % 24 == 4) {
                            laneVelocity[lane] = (short) (laneVelocity[lane] + 46);
                        }
                    } else if (randomRoll % 24 == 4) {
                        laneVelocity[lane] = (short) (laneVelocity[lane] - 46);
                    }
                }

                // Rivals far ahead of the screen get a larger divisor: at 352 px ahead prob is 26,
                // so nudges come less often.
                if ((laneX[lane] - scrollX >> 4) > 176) {
                    prob = 24 + (laneX[lane] - scrollX >> 4) / 176;
                }

                // Remainders 0 and 1 nudge upwards and 2 and 3 downwards, each adding 1 speed;
                // negative remainders other than 0 never match.
                if (randomRoll % prob == 0 || randomRoll % prob == 1) {
                    laneSpeed[lane]++;
                    if (laneVelocity[lane] >= -26) {
                        laneVelocity[lane] = (short) (laneVelocity[lane] - 46);
                    }
                    return;
                }

                if (randomRoll % prob != 2 && randomRoll % prob != 3) {
                    return;
                }
                laneSpeed[lane]++;
                if (laneVelocity[lane] <= 26) {
                    laneVelocity[lane] = (short) (laneVelocity[lane] + 46);
                }
                return;
            default:
                return;
        }

    }

}
