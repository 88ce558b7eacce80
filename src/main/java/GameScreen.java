/*
 * Runs a whole game as a full-screen MIDP canvas driven one frame at a time. The constructor
 * starts a thread whose gameLoop repaints about every 70 ms. Each paint goes to renderFrame, which
 * turns key callbacks into newly-pressed bits and dispatches on the static screenState to one
 * routine per screen. Those routines move on by changing screenState, subState and their own step
 * counters. Nearly all state is static and shared: key bits, the menu chain used by selectMenu,
 * updateMenuSelection and handleMenuAction, and the tile map that loadLevel fills and renderMap
 * draws through a wrapping off-screen buffer. Startup runs splash, sound question, stepwise
 * loading, curtain and main menu, then a level-load wipe and play. A purchase dialog, gated by a
 * counter saved through SmsTrigger, sends through progress and waits in state 99.
 */
import com.qq.sms.QQSMS;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * flushFrame calls serviceRepaints, so each pass of gameLoop on the thread started by the
 * constructor waits until paint has finished that frame.
 */
public final class GameScreen extends Canvas implements Runnable {

    /**
     * Set by the constructor before the thread starts; flushFrame, drawPurchaseDialog and case 99
     * of renderFrame reach the canvas through it.
     */
    private static GameScreen instance;
    public static int tickCounter = 0;
    public static int spawnCount = 0;
    /**
     * Either 0 or 1. Banner phase 0 flips it, drawBannerScreen picks its panel art by it, and
     * every level load resets it to 0.
     */
    public static int controlledIndex;
    /**
     * Per-screen frame counter. Most screens treat 0, or -1 about to be incremented, as "draw the
     * static background", then count up, so setting it back forces a full redraw on the next
     * frame.
     */
    public static int subState;
    /**
     * Frames left in the option-label slide. updateMenuSelection sets it to 6 and runOptionsMenu
     * counts it down; 0 means no slide is running.
     */
    public static int slideTimer;
    /**
     * An index into menuChain, not an action id. Navigation keeps it within 1 to menuChain.length
     * - 3.
     */
    public static int menuIndex = 1;
    public static Random random = new Random();
    /**
     * Created at loading step 2; runMainScene and updateLoading call updateSprites on it once per
     * drawn frame.
     */
    public static Level world;
    public static Font font;
    /**
     * Cached line height. Text loops step by fontHeight + 1, and soft keys sit at 320 -
     * fontHeight.
     */
    public static short fontHeight;
    /**
     * The Graphics of the paint in progress. renderFrame sets it at the start and nulls it at the
     * end, so the static drawing helpers work only while renderFrame runs.
     */
    public static Graphics gfx;
    /**
     * Draws into mapBuffer; loadImage case 5 creates it together with the buffer.
     */
    public static Graphics offGraphics;
    /**
     * Bits from mapKeyCode. keyPressed and keyRepeated replace the whole value, so it holds the
     * most recent key rather than a set of held keys.
     */
    public static int keyState;
    /**
     * Bits that appear in keyState this frame but did not appear in the previous one, computed at
     * the top of renderFrame. Most input tests read this field.
     */
    public static int keysPressed;
    /**
     * keyState as it was at the previous renderFrame; keyReleased checks it to see whether a key
     * was already seen held.
     */
    public static int keysPrevious;
    /**
     * Keys released before any frame saw them held. renderFrame zeroes keyState after drawing, so
     * a tap shorter than a frame still counts for one frame.
     */
    public static int keysReleased;
    /**
     * Frames left in which keyPressed and keyRepeated ignore input. gameLoop decrements it once
     * per pass.
     */
    public static int inputLock;
    /**
     * 0 exits, 1 splash, 2 level-load wipe, 3 intro, 4 curtain, 5 option menu, 6 loading, 7 play,
     * 9 pause or result menu, 11 text pages, 99 waiting on a message send.
     */
    public static int screenState = 1;
    /**
     * Set by hideNotify. While it is true gameLoop spins on Thread.yield without painting.
     */
    public static boolean paused;
    /**
     * While true, playSound does nothing and gameLoop skips its frame wait.
     */
    private static boolean hidden;
    /**
     * Scratch for readShort, which fills only the first two bytes. It is static, so it is shared
     * by every call.
     */
    private static byte[] readBuffer = new byte[4];
    /**
     * tileData[0] holds both map layers back to back: the first layer starts at 0 and the second
     * at tileDataOffset.
     */
    public static byte[][] tileData = new byte[1][];
    public static Image robotImage;
    public static Image manImage;
    public static Image miscImage;
    public static Image coolImage;
    /**
     * Two tile sheets; tileSet chooses one (levels 0 and 1 use sheet 0, levels 2 and 3 use sheet
     * 1).
     */
    public static Image tileImages[] = new Image[2];
    public static Image impactImage;
    public static Image metalmanImage;
    /**
     * Wrap-around tile cache, bufferWidth by bufferHeight. renderMap copies the visible part from
     * it in up to four pieces.
     */
    public static Image mapBuffer;
    /**
     * Entry 0 is the splash art, also drawn on curtains and the drop background. Entry 1 is the
     * falling image in drawIntroBackground.
     */
    public static Image menuImages[] = new Image[2];
    public static Image logoImage;
    public static Image overlayImage;
    /**
     * Computed in loadImage case 5 as 312 by 360 for 24-pixel tiles, which is 13 columns by 15
     * rows.
     */
    public static int bufferWidth;
    public static int bufferHeight;
    public static int tileWidth = 24;
    public static int tileHeight = 24;
    /**
     * Inclusive tile range already drawn into mapBuffer. renderMap compares it with the camera's
     * range so that only newly exposed columns or rows are drawn.
     */
    public int drawnStartX;
    public int drawnEndX;
    public int drawnStartY;
    public int drawnEndY;
    /**
     * Tiles across one sheet, taken from tileImages[0]. Tile n sits at column n % tilesPerRow and
     * row n / tilesPerRow of the sheet.
     */
    public static int tilesPerRow;
    /**
     * rows times columns of the loaded map, which is also the start of the second layer in
     * tileData[0].
     */
    public int tileDataOffset;
    /**
     * Makes the next renderMap draw the whole visible tile range. updateLoading sets it when a
     * level starts.
     */
    public static boolean fullRedraw = true;
    /**
     * Pending text command, -1 for none. 1 means next page, 2 previous page, and 4 (from
     * runMainScene) advances the story text.
     */
    public static byte inputCode;
    /**
     * The next storyTexts entry to show; each level load sets it to levelIndex * 2.
     */
    public static byte storyIndex;
    /**
     * Story limit per level. Level L shows entries 2L and 2L + 1 and stops when storyIndex reaches
     * (L + 1) * 2; level 1 shows entries 2 and 3 and stops at 4.
     */
    public static byte textPagesPerLevel[] = {2, 4, 6, 8, 10};
    /**
     * Lines are separated by '^'. drawStoryText puts even entries in the top status bar and odd
     * ones in the bottom bar.
     */
    public static String storyTexts[] = {
        "\u679c\u7136\u5728\u8fd9\u91cc,^\u5b83\u4eec\u5c45\u7136\u5728\u8fd9^\u79cd\u5730\u65b9\u5efa\u9020\u6b66^\u5668\u548c\u65b0\u578b\u673a\u5668^\u4eba,\u4e00\u5b9a\u6709\u4ec0^\u4e48\u9634\u8c0b,\u5982\u679c^\u771f\u662f\u8fd9\u6837,\u6211^\u4eec\u5c06\u4f1a\u9762\u4e34\u4e00^\u573a\u5728\u52ab\u96be\u9003\u7684^\u707e\u96be!",
        "\u54d4!\u6211\u4eec\u5148\u63a2^\u8def,\u719f\u6089\u4e00\u4e0b^\u8fd9\u91cc\u7684\u5730\u5f62.^^",
        "\u8fd9\u91cc\u5730\u5f62\u5f88\u590d^\u6742,\u6ce8\u610f\u4e0d\u8981^\u8ff7\u8def.",
        "\u7ee7\u7eed\u5411\u524d!^^",
        "\u4e2d\u592e\u667a\u80fd\u7cfb\u7edf^\u5df2\u7ecf\u88ab\u5b83\u4eec^\u63a7\u5236\u4e86.",
        "\u654c\u4eba\u8d8a\u6765\u8d8a\u591a^\u4e86!\u5982\u679c\u4e0d\u91c7\u53d6\u884c^\u52a8,\u5927\u6279\u53d7\u63a7^\u5236\u7684\u673a\u5668\u4eba\u5c31^\u4f1a\u88ad\u51fb\u4eba\u7c7b\u6211^\u4eec\u53ef\u5c31\u9ebb\u70e6\u4e86^\u4e0d\u8fc7\u76ee\u524d\u6700\u5173^\u952e\u7684\u662f\u627e\u5230\u63a7^\u5236\u4e2d\u592e\u7cfb\u7edf\u8ba1^\u7b97\u673a,\u5e76\u4e14\u6467^\u6bc1\u6389,\u8fd9\u6837\u624d^\u80fd\u5236\u6b62\u4e00\u5207!^^",
        "\u5feb,\u65f6\u95f4\u4e0d\u591a^\u4e86!\u4e00\u5b9a\u8981\u6467^\u6bc1\u7535\u8111!",
        "\u660e\u767d!^^"
    };
    /**
     * Appended to label 3 in both menus. Each sound toggle in handleMenuAction rewrites it.
     */
    public static String soundLabel = "";
    /**
     * Labels of the pause and result menu. drawMenuList draws entries 1 to 5, each 16 pixels below
     * the one before.
     */
    public static String menuLabels[] = {
        "", "\u8fd4\u56de\u6e38\u620f", "\u8fd4\u56de\u4e3b\u83dc\u5355", "\u58f0\u97f3:", "\u6e38\u620f\u5e2e\u52a9", "\u9000\u51fa\u6e38\u620f"
    };
    /**
     * runOptionsMenu shows one entry at a time, chosen by menuIndex. Entry 0 appears only after
     * openMenu sets menuIndex to 0.
     */
    public String optionLabels[];
    /**
     * With 0, runOptionsMenu and runLoadingScreen draw the drop background themselves. Any other
     * value makes runOptionsMenu call runCurtain every frame; runCurtain sets it to 6.
     */
    public static int sceneId;
    /**
     * Each chain is a header, the entries at indices 1 to length - 3, the left-soft action at
     * length - 2 and the right-soft action at length - 1. 39 in a soft-key slot means no action.
     * Entries are action ids for handleMenuAction; chain 0 of length 9 has entries 1 to 6.
     */
    private static int menuChains[][] = {
        {
            39, 1, 2, 3, 4, 5, 6, 39, 36
        }, {
            39, 8, 9, 10, 11, 12, 13, 14, 15, 16, 
            17, 18, 35, 36
        }, {
            3, 19, 21, 35, 36
        }, {
            39, 1, 2, 3, 4, 5, 6, 35, 36
        }, {
            39, 26, 28, 27
        }, {
            39, 32, 34, 33
        }, {
            39, 29, 31, 30
        }
    };
    /**
     * The chain selected by selectMenu; updateMenuSelection, drawMenuHighlight and runOptionsMenu
     * all read it.
     */
    public static int menuChain[];
    /**
     * 2 closes the curtain, then beginTransition switches to 1, which opens it. 3 holds it open
     * under the menu, and 0 only draws fixed lines.
     */
    public static int transitionMode;
    public static int transitionStep;
    /**
     * y of the upper and lower separator lines that runCurtain moves.
     */
    public static int curtainTop;
    public static int curtainBottom;
    /**
     * Set from menuChain[menuIndex] & 0xffff before a move; runOptionsMenu uses it as the
     * optionLabels index of the label sliding out.
     */
    public static int prevMenuIndex;
    /**
     * Action id waiting for handleMenuAction; -1 means none.
     */
    public static int pendingAction;
    /**
     * +1 after a move up and -1 after a move down. It sets which way the option labels slide.
     */
    public static int menuSlide;
    /**
     * Count of chain entries without the 0x20000 flag. 0 makes soft-key actions run at once, 1
     * routes the select key to the left-soft action, and more than 1 enables up and down.
     */
    public static int selectableCount;
    public static int introStep;
    /**
     * 8 bands times 20 rows times a left and a right offset gives 320 entries, filled by
     * initStars.
     */
    public static int starPoints[] = new int[320];
    public long lastFrameTime;
    /**
     * Loading step from 0 to 16, advanced once per frame by runLoadingScreen.
     */
    public static int loadStep;
    /**
     * Current level, 0 to 3. It picks /p<levelIndex>.bin, the tile sheet, the story range and the
     * solidTileLimits entry.
     */
    public static int levelIndex = 0;
    /**
     * Lines scrolled off the top of the text in use: +2 per story press, +12 or -12 per page.
     */
    public static byte textScroll;
    /**
     * Set when a text's last line has been drawn, so the next command is not spent scrolling the
     * fresh text.
     */
    public static boolean textWaiting;
    public static boolean soundOn = true;
    public static boolean bannerMoving;
    /**
     * 0 while the startup sound question is shown and 1 once the main menu is up; runOptionsMenu
     * draws a different label line for each.
     */
    public static byte menuMode;
    /**
     * 4 shows the unpaged text, 5 the paged help text with its counter.
     */
    public static byte creditsPage;
    /**
     * While true, runMainScene shows story text instead of running play.
     */
    public static boolean showingText = true;
    /**
     * Index into tileImages: 0 for levels 0 and 1, 1 for levels 2 and 3.
     */
    public static int tileSet;
    /**
     * While true, runMainScene shows the closing text and waits for the left soft key.
     */
    public static boolean gameOver;
    public static ByteArrayInputStream soundStreams[] = new ByteArrayInputStream[3];
    /**
     * One Player per clip, each created, realized and prefetched once by loadSounds.
     */
    public static Player players[] = new Player[3];
    public static String soundTypes[] = {
        "audio/x-tone-seq", "audio/midi", "audio/x-wav"
    };
    // pairs of (byte length, index into soundTypes) for each clip in /s.bin
    public static int soundSizes[] = {
        5647, 1, 7116, 2, 2942, 2
    };
    /**
     * Raw clip bytes, kept alive because soundStreams reads from them.
     */
    public static byte soundData[][] = new byte[3][];
    public static byte soundTypeIndex[] = new byte[3];
    /**
     * Once true in state 7, renderFrame shows the map with the purchase dialog instead of running
     * the scene. gameLoop sets it when level 1 is reached without paidUnlock.
     */
    public boolean tutorialDone;
    /**
     * Set when the saved counter shows enough completed sends; it stops gameLoop from setting
     * tutorialDone.
     */
    public boolean paidUnlock;
    /**
     * Created by the constructor. case 99 of renderFrame polls its busy and result fields after
     * confirmPurchase.
     */
    public static SmsTrigger progress;
    /**
     * Set on the first play frame, and reset to 0 when a new game starts from the menu.
     */
    public static long startTime;
    /**
     * Stage of updateLoading: 0 wipe in, 1 load the level, 2 to 6 wait, 7 wipe out, 8 finish.
     */
    public int slideStep;
    /**
     * Stripe width for wipeTransition; it runs 0 to 16 going in and back down going out.
     */
    public int slideWidth;
    /**
     * Column and row count from the map header; tile (x, y) of the first layer sits at y *
     * mapWidth + x.
     */
    public static int mapWidth;
    public static int mapHeight;
    public static byte linkedIds[][] = {
        {
            15, 16
        }, {
            6, 7, 9, 11, 12
        }
    };
    /**
     * One table per level. loadLevelData passes each table whole to Level.loadLevel.
     */
    public static byte levelData[][] = {
        {
            0, 1, 12, 0, 0, 0, 40, 2, 96, 0, 
            0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 
            0, 0, 0, 40, 2, 96, 0, 0, 0, 0, 
            0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 
            40, 2, 96, 0, 0, 0, 0, 0, 0, 0, 
            0, 9, 0, 0, 0, 0, 0, 40, 2, 96, 
            0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 
            12, 0, 0, 3, -64, 1, -29, 0, 0, 0, 
            0, 0, 0, 0, 0, 2, 0, 12, 0, 0, 
            4, 126, 0, 75, 0, 0, 0, 0, 0, 0, 
            0, 0, 4, 4, 8, 0, 0, 0, 80, 2, 
            60, 0, 68, 2, 56, 0, 92, 2, 60, 4, 
            1, 8, 0, 0, 0, -128, 2, 10, 0, 116, 
            2, 6, 0, -116, 2, 10, 4, 1, 8, 0, 
            0, 0, 70, 1, 102, 0, 58, 1, 98, 0, 
            82, 1, 102, 4, 1, 8, 0, 0, 0, -120, 
            0, -30, 0, 124, 0, -34, 0, -108, 0, -30, 
            4, 4, 8, 0, 0, 0, -30, 0, 88, 0, 
            -42, 0, 84, 0, -18, 0, 88, 4, 2, 8, 
            0, 0, 2, 64, 0, -122, 2, 52, 0, -126, 
            2, 76, 0, -122, 4, 5, 8, 0, 0, 2, 
            0, 0, -40, 1, -12, 0, -44, 2, 12, 0, 
            -40, 4, 0, 8, 0, 0, 2, 108, 2, 30, 
            2, 96, 2, 26, 2, 120, 2, 30, 4, 3, 
            8, 0, 0, 3, -64, 2, 44, 3, -76, 2, 
            40, 3, -52, 2, 44, 6, 1, 8, 0, 0, 
            4, 38, 2, 88, 4, 26, 2, 84, 4, 50, 
            2, 88, 6, 1, 8, 0, 0, 4, 62, 2, 
            88, 4, 32, 2, 84, 4, 92, 2, 88, 7, 
            2, 8, 2, 0, 3, -80, 2, 64, 3, -92, 
            2, 60, 3, -68, 2, 64
        }, {
            0, 1, 12, 0, 0, 0, 40, 2, 96, 0, 
            0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 
            0, 0, 0, 40, 2, 96, 0, 0, 0, 0, 
            0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 
            40, 2, 96, 0, 0, 0, 0, 0, 0, 0, 
            0, 9, 0, 0, 0, 0, 0, 40, 2, 96, 
            0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 
            12, 0, 0, 5, 40, 2, 91, 0, 0, 0, 
            0, 0, 0, 0, 0, 7, 2, 9, 1, 0, 
            0, -24, 1, -66, 0, -36, 1, -70, 0, -12, 
            1, -66, 5, 2, 8, 0, 0, 0, -4, 1, 
            104, 0, -28, 1, 100, 0, -4, 1, 104, 5, 
            0, 8, 0, 0, 2, -84, 0, -64, 2, -96, 
            0, -68, 2, -72, 0, -64, 7, 2, 9, 1, 
            1, 2, -101, 0, -102, 2, -113, 0, -106, 2, 
            -89, 0, -102, 5, 1, 8, 0, 0, 1, -32, 
            1, -104, 1, -44, 1, -108, 1, -20, 1, -104, 
            7, 2, 10, 1, 2, 1, -120, 1, 110, 1, 
            124, 1, 106, 1, -108, 1, 110, 6, 1, 8, 
            0, 0, 2, 88, 2, 88, 2, 72, 2, 84, 
            2, 100, 2, 88, 6, 1, 8, 0, 0, 2, 
            -48, 2, 88, 2, -58, 2, 84, 2, -36, 2, 
            88, 7, 2, 10, 2, 3, 2, 118, 2, 45, 
            2, 106, 2, 41, 2, -126, 2, 45
        }, {
            0, 1, 12, 0, 0, 0, 64, 2, 72, 0, 
            0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 
            0, 0, 0, 64, 2, 72, 0, 0, 0, 0, 
            0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 
            64, 2, 72, 0, 0, 0, 0, 0, 0, 0, 
            0, 9, 0, 0, 0, 0, 0, 64, 2, 72, 
            0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 
            12, 0, 0, 0, -28, 0, 99, 0, 0, 0, 
            0, 0, 0, 0, 0, 2, 6, 12, 0, 0, 
            1, 114, 1, -29, 0, 0, 0, 0, 0, 0, 
            0, 0, 2, 0, 12, 0, 0, 0, 61, 1, 
            -29, 0, 0, 0, 0, 0, 0, 0, 0, 2, 
            0, 12, 0, 0, 1, -63, 1, -29, 0, 0, 
            0, 0, 0, 0, 0, 0, 2, 6, 12, 0, 
            0, 3, 122, 0, 75, 0, 0, 0, 0, 0, 
            0, 0, 0, 2, 0, 12, 0, 0, 0, -76, 
            1, 107, 0, 0, 0, 0, 0, 0, 0, 0, 
            2, 6, 12, 0, 0, 0, 58, 1, 107, 0, 
            0, 0, 0, 0, 0, 0, 0, 2, 0, 12, 
            0, 0, 0, -125, 1, -29, 0, 0, 0, 0, 
            0, 0, 0, 0, 2, 0, 12, 0, 0, 1, 
            21, 2, 91, 0, 0, 0, 0, 0, 0, 0, 
            0, 2, 6, 12, 0, 0, 1, -66, 2, 91, 
            0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 
            12, 0, 0, 1, -115, 2, 91, 0, 0, 0, 
            0, 0, 0, 0, 0, 2, 0, 12, 0, 0, 
            3, 36, 2, 43, 0, 0, 0, 0, 0, 0, 
            0, 0, 2, 0, 12, 0, 0, 4, 46, 2, 
            43, 0, 0, 0, 0, 0, 0, 0, 0, 2, 
            0, 12, 0, 0, 4, -19, 2, 91, 0, 0, 
            0, 0, 0, 0, 0, 0, 2, 0, 12, 0, 
            0, 4, 67, 1, -125, 0, 0, 0, 0, 0, 
            0, 0, 0
        }, {
            0, 1, 12, 0, 0, 0, 40, 2, 96, 0, 
            0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 
            0, 0, 0, 40, 2, 96, 0, 0, 0, 0, 
            0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 
            40, 2, 96, 0, 0, 0, 0, 0, 0, 0, 
            0, 9, 0, 0, 0, 0, 0, 40, 2, 96, 
            0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 
            12, 0, 0, 1, 19, 0, 75, 0, 0, 0, 
            0, 0, 0, 0, 0, 2, 6, 12, 0, 0, 
            1, 46, 0, 75, 0, 0, 0, 0, 0, 0, 
            0, 0, 2, 0, 12, 0, 0, 1, -22, 0, 
            75, 0, 0, 0, 0, 0, 0, 0, 0, 2, 
            0, 12, 0, 0, 1, -116, 1, -29, 0, 0, 
            0, 0, 0, 0, 0, 0, 2, 6, 12, 0, 
            0, 2, 78, 1, -77, 0, 0, 0, 0, 0, 
            0, 0, 0, 2, 0, 12, 0, 0, 0, 85, 
            2, 91, 0, 0, 0, 0, 0, 0, 0, 0, 
            2, 6, 12, 0, 0, 0, 105, 2, 91, 0, 
            0, 0, 0, 0, 0, 0, 0, 2, 0, 12, 
            0, 0, 0, -101, 2, 91, 0, 0, 0, 0, 
            0, 0, 0, 0, 2, 6, 12, 0, 0, 0, 
            -6, 2, 91, 0, 0, 0, 0, 0, 0, 0, 
            0, 2, 6, 12, 0, 0, 0, 105, 2, 91, 
            0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 
            12, 0, 0, 1, 44, 2, 91, 0, 0, 0, 
            0, 0, 0, 0, 0, 2, 6, 12, 0, 0, 
            1, -48, 2, 91, 0, 0, 0, 0, 0, 0, 
            0, 0, 2, 6, 12, 0, 0, 4, -45, 2, 
            91, 0, 0, 0, 0, 0, 0, 0, 0, 2, 
            0, 12, 0, 0, 3, 12, 0, 99, 0, 0, 
            0, 0, 0, 0, 0, 0, 2, 6, 12, 0, 
            0, 2, -62, 2, 43, 0, 0, 0, 0, 0, 
            0, 0, 0, 2, 6, 12, 0, 0, 4, 46, 
            2, 43, 0, 0, 0, 0, 0, 0, 0, 0, 
            2, 0, 12, 0, 0, 5, 5, 1, -125, 0, 
            0, 0, 0, 0, 0, 0, 0, 2, 6, 12, 
            0, 0, 4, -66, 1, -125, 0, 0, 0, 0, 
            0, 0, 0, 0, 2, 6, 12, 0, 0, 4, 
            46, 0, -13, 0, 0, 0, 0, 0, 0, 0, 
            0, 2, 0, 12, 0, 0, 4, 92, 0, -13, 
            0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 
            12, 0, 0, 2, -13, 0, -13, 0, 0, 0, 
            0, 0, 0, 0, 0
        }
    };
    /**
     * Set by failMission. runMissionResult then offers retry and quit instead of the pause menu.
     */
    public static boolean missionFailed;
    /**
     * True from each level load until resetToTitle. While true, leaving a text page returns to
     * state 9 rather than 5.
     */
    public boolean stageFinished;
    /**
     * Moves the banner cursor, drawn at x = 147 + 14 * selectedItem.
     */
    public static int selectedItem;
    // the robot's mode (0 to 2) and the mode its last action used
    public static int robotMode;
    public static int lastRobotMode;
    /**
     * Vertical shift of the banner and health bar; 0 is the rest position.
     */
    public static int bannerOffset;
    /**
     * Rest value 61 puts the side panel at x 143. startBanner sets it to 0 and phase 2 brings it
     * back.
     */
    public static int bannerSlide = 61;
    public static int bannerPhase;
    public static byte bannerStepsUp[] = {
        21, 21, 21, 10, 8, 5, -2
    };
    public static byte bannerStepsDown[] = {
        20, 20, 21
    };
    /**
     * Index into bannerStepsUp or bannerStepsDown for the running banner phase.
     */
    public static int bannerStep;
    /**
     * Width in pixels of the yellow health strip and its outline; each level load sets it to 167.
     */
    public static int health;
    /**
     * Per level, first-layer values below this entry count as solid (3) in tileAt.
     */
    public static byte solidTileLimits[] = {
        16, 16, 7, 7
    };
    /**
     * Extra lift for each of the five energy strips drawn by drawStatusEnergy.
     */
    public static int energyStripRaises[] = {
        8, 23, -7, 8, 5
    };
    /**
     * Page shown by drawPagedText, from 0 to pageCount - 1; each page is 12 lines.
     */
    public static int pageIndex;
    public static int pageCount = 2;
    /**
     * Splash frames shown so far; 20 frames, about 1.4 s at 70 ms each, then startGame.
     */
    public int titleTicks;
    /**
     * Frames before a selected entry's action runs; set to 3 by updateMenuSelection and counted
     * down in runOptionsMenu.
     */
    public static int pendingDelay;
    /**
     * While true, updateDrops starts one drop column per frame until all 15 have been started.
     */
    public boolean spawnPending;
    public int spawnIndex;
    /**
     * Per-column drop speed of 5 to 9 pixels a frame. Columns not yet started keep 0 from the new
     * array, so they stand still.
     */
    public byte dropSpeeds[];
    public int dropY[];
    /**
     * Colour per star band; drawStars uses the first bands entries.
     */
    public static int barColors[] = {
        34047, 155863, 340388, 403867, 0xffffff, 0xffffff, 0xffffff, 0xffffff
    };
    /**
     * Set when a Player fails to start; runOptionsMenu then fills the label strip in red during a
     * slide.
     */
    public static boolean soundError;
    /**
     * Left edge of the scrolling marquee line, moved 4 pixels left per frame.
     */
    public static int marqueeX = 240;
    /**
     * Despite the name, drawPurchaseDialog stores the current screenState here and case 99
     * restores it after a successful send.
     */
    public static byte nextSound;
    /**
     * Count of completed sends, loaded from and saved through SmsTrigger.
     */
    public static int levelCount = 0;
    public static int freeLevelLimit = 0;
    /**
     * Assigned purchaseMessages by the constructor, so writing entry 0 in drawMarquee also changes
     * purchaseMessages[0].
     */
    public static String marqueeMessages[];
    /**
     * Lines are separated by '^'. drawMarquee mode 1 centres each line, and entry 0 is rebuilt
     * with the current count.
     */
    public static String purchaseMessages[] = {
        "\u8bd5\u73a9\u7ed3\u675f,\u9700\u652f\u4ed8\u4fe1\u606f\u8d394\u5143^\u9700\u53d1\u90012\u6761\u77ed\u4fe1^2\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)^\u5373\u53ef\u7ec8\u8eab\u514d\u8d39",
        "1\u5143\u94b1\u8d2d\u4e702\u4e2a\u5347\u7ea7\u70b9\u6570",
        "\u4eba\u5728\u6c5f\u6e56\u98d8,\u54ea\u6709\u4e0d\u6328\u5200^\u53d1\u77ed\u4fe11\u5143\u5373\u53ef\u518d\u6218\u6c5f\u6e56!",
        "\u6b7c\u706d\u654c\u4eba100%\u540e,\u5373\u53ef\u83b7\u5f97\u4e00\u4e2a\u5347\u7ea7\u70b9",
        "\u82f1\u96c4,\u606d\u559c\u60a8\u95ef\u51fa\u654c\u4eba\u91cd\u56f4^\u4e0b\u9762\u5c06\u8fdb\u5165\u6050\u6016\u7684\u50f5\u5c38\u6751^\u8bf7\u53d1\u77ed\u4fe11\u5143\u8fdb\u5165",
        "\u4f60\u5df2\u7ecf\u83b7\u5f97\u4e00\u4e2a\u5347\u7ea7\u7403,\u5728\u680f\u4e0a\u9009\u62e9\u81ea\u5df1\u60f3\u5347\u7ea7\u7684\u5c5e\u6027",
        "", "", "\u82b11\u5143\u5c31\u53ef\u4ee5\u6362\u66f4\u523a\u6fc0\u7684\u80cc\u666f\u56fe\u7247\u54e6"
    };
    /**
     * Defaults for the two message targets and texts. loadSmsConfig replaces them when smsService
     * answers and puts them back if it throws.
     */
    public static String smsPort1 = "106000001";
    public static String smsPort2 = "1060000002";
    public static String smsText2 = "JG 106 001#Z600";
    public static String smsText1 = "63 106 001#Z600";
    /**
     * Set to 1 each time confirmPurchase starts a send.
     */
    public static int purchaseResult;
    private static QQSMS smsService;
    public static String term;
    public static String channelFirst;
    public static String channelSecond;
    public static String interChannel;
    public static String qq;
    /**
     * Appended, with serviceCode, to each message text built in loadSmsConfig.
     */
    public static String carrierCode = "106";
    public static String serviceCode = "001";

    static {
        // Runs after every static field initializer above. It needs cMIDlet.midlet already set,
        // because both calls and the QQSMS constructor use it.
        loadAppProperties();
        smsService = new QQSMS(cMIDlet.midlet);
        loadSmsConfig();
    }

    /**
     * Prepares per-instance arrays, the purchase state and the font. It publishes instance, makes
     * the canvas current and only then starts the thread, because gameLoop reaches the canvas
     * through instance.
     */
    public GameScreen() {
        optionLabels = new String[]{"\u9000\u51fa\u6e38\u620f? ", "\u5f00\u59cb\u6e38\u620f", "QQ\u6e38\u620f\u4e2d\u5fc3",
                "\u58f0\u97f3:", "\u6e38\u620f\u5173\u4e8e", "\u6e38\u620f\u5e2e\u52a9", "\u9000\u51fa\u6e38\u620f"};
        spawnPending = true;
        dropSpeeds = new byte[15];
        dropY = new int[15];
        progress = new SmsTrigger();
        // A saved count of at least freeLevelLimit + 2, which is 2, means both sends completed, so
        // play is unlocked from the start.
        if(SmsTrigger.hasRecords() && SmsTrigger.loadCounter() > freeLevelLimit + 1) {
            tutorialDone = false;
            paidUnlock = true;
        }
        marqueeMessages = purchaseMessages;
        setFullScreenMode(true);
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = (short)font.getHeight();
        // Must precede the thread start below; flushFrame dereferences instance on the first loop
        // pass.
        instance = this;
        levelCount = SmsTrigger.loadCounter();
        Display.getDisplay(cMIDlet.midlet).setCurrent(this);
        (new Thread(this)).start();
    }

    /**
     * Loads resources by id, one id per loading step. Image ids are created only if still null, so
     * repeated calls reuse them. Case 5 always rebuilds the map buffer and needs tileImages[0]
     * from id 0 first. Any exception is swallowed and leaves later fields of that case unset.
     */
    private static void loadImage(int id) {
        try {
            switch (id) {
                default:
                    break;
                case 0:
                    if(tileImages[0] == null)
                        tileImages[0] = Image.createImage("/level1_tile.png");
                    break;
                case 1:
                    if(tileImages[1] == null)
                        tileImages[1] = Image.createImage("/level2_tile.png");
                    break;
                case 2:
                    if(robotImage == null)
                        robotImage = Image.createImage("/robot.png");
                    break;
                case 3:
                    if(manImage == null)
                        manImage = Image.createImage("/man.png");
                    break;
                case 4:
                    if(miscImage == null)
                        miscImage = Image.createImage("/misc.png");
                    break;
                case 5:
                    // (240 + 56) & ~23 gives 296 because + binds tighter than &; adding 16 makes
                    // 312, which is 13 tiles of 24.
                    bufferWidth = 240 + (tileWidth * 2 + 8) & ~(tileWidth -1);
                    bufferWidth += 16;
                    // (320 + 56) & ~23 clears bit 4 of 376, giving 360, which is 15 rows of 24.
                    bufferHeight = 320 + (tileHeight * 2 + 8) & ~(tileHeight -1);
                    mapBuffer = Image.createImage(bufferWidth, bufferHeight);
                    tilesPerRow = tileImages[0].getWidth() / tileWidth;
                    offGraphics = mapBuffer.getGraphics();
                    break;
                case 6:
                case 7:
                    break;
                case 8:
                    if(impactImage == null)
                        impactImage = Image.createImage("/impact.png");
                    if(coolImage == null)
                        coolImage = Image.createImage("/cool.png");
                    break;
                case 9:
                    if(metalmanImage == null)
                        metalmanImage = Image.createImage("/metalman.png");
                    break;
            }
        } catch (Exception exception) {
			return;
        }
    }

    /**
     * Returns false instead of throwing when the image cannot be created; the entry is then left
     * as it was.
     */
    private static boolean loadMenuImage(int id, String name) {
        try {
			menuImages[id] = Image.createImage(name);
			return true;
        } catch (Exception exception) {
			return false;
        } 
    }

    public final void showCanvas() {
        Display.getDisplay(cMIDlet.midlet).setCurrent(this);
    }

    /**
     * Hands the display back by setting no current displayable.
     */
    public static void hideCanvas() {
        Display.getDisplay(cMIDlet.midlet).setCurrent(null);
    }

    /**
     * Reached from flushFrame's serviceRepaints on each gameLoop pass; all frame logic happens
     * inside this paint.
     */
    public final void paint(Graphics graphics) {
        renderFrame(graphics);
    }

    /**
     * subState 0 makes runMainScene skip drawing on the first frame and draw the first story text
     * on the next.
     */
    private static void beginLevelText() {
        showingText = true;
        subState = 0;
    }

    /**
     * Draws the given number of vertical stripes 16 pixels apart. Their width grows to 16 for
     * direction 1 and shrinks to 0 for any other direction. Past the limit it sets slideStep to 1
     * or 8 and draws nothing.
     */
    private void wipeTransition(int stripes, int direction) {
        // Colour and clip are set before the early returns, so gfx is left black and full-screen
        // even on the frame that only changes slideStep.
        gfx.setColor(0);
        setClipRect(0, 0, 240, 320);
        if(direction == 1) {
            slideWidth++;
            if(slideWidth > 16) {
                slideStep = 1;
                return;
            }
        } else {
            slideWidth--;
            if(slideWidth < 0) {
                slideStep = 8;
                return;
            }
        }
        // 15 stripes 16 pixels apart span all 240 pixels once slideWidth reaches 16.
        for (int i = 0; i < stripes; i++)
            gfx.fillRect(i * 16, 0, slideWidth, 320);

    }

    /**
     * Runs one frame of the level-load sequence. Each slideStep value takes one or more frames,
     * and the step advances at the bottom except where wipeTransition or step 8 ends the frame. It
     * always sets health back to 167 and clears missionFailed, so a retry from runMissionResult
     * starts fresh.
     */
    private void updateLoading() {
        stageFinished = true;
        missionFailed = false;
        health = 167;
        // Frames of wipe-in: slideWidth grows by one per frame, and wipeTransition moves slideStep
        // to 1 when it passes 16.
        if(slideStep == 0) {
            textScroll = 0;
            Level.commitState(false);
            storyIndex = (byte)(levelIndex * 2);
            // Runs once per load, on the first wipe frame, and sets subState to 1 so the next
            // frames skip it.
            if(subState == 0) {
                health = 167;
                fullRedraw = true;
                subState = 1;
            }
            wipeTransition(15, 1);
            return;
        }
        // Loads the map for levelIndex. Story text starts only if the file was read; afterwards
        // slideStep++ moves on to the empty steps 2 to 6.
        if(slideStep == 1) {
            tileSet = levelIndex >= 2 ? 1 : 0;
            Level.clearLevel();
            world.reloadLevel();
            controlledIndex = 0;
            if(loadLevel("/p" + levelIndex + ".bin"))
                beginLevelText();
        } else {
            // Draws the new level under shrinking stripes; wipeTransition sets slideStep to 8 once
            // slideWidth drops below 0.
            if(slideStep == 7) {
                world.updateSprites();
                renderMap(Level.cameraX, Level.cameraY);
                Level.drawAll();
                if(showingText) {
                    drawStatusBar(0, 16);
                    drawStatusBar(0, 237);
                    // Portrait regions from coolImage: an 81 by 81 one at the bottom left and an
                    // 86 by 86 one at the top right.
                    drawSprite(0, 0, 81, 81, 0, 217, 0, 1);
                    drawSprite(0, 81, 86, 86, 154, 0, 0, 1);
                }
                wipeTransition(15, 2);
                return;
            }
            // Last step: hand over to play in state 7. subState 0 is what beginLevelText left for
            // the story text.
            if(slideStep == 8) {
                slideStep = 0;
                subState = 0;
                screenState = 7;
                return;
            }
        }
        // Steps 1 to 6 each take one frame here, so steps 2 to 6 add a five-frame pause between
        // the load and the wipe-out.
        slideStep++;
    }

    /**
     * Turns a key code into one bit. A game action found by getGameAction wins over the digit
     * mapping. Negative codes are made positive only for the second switch, so -6 and 6 both give
     * 32768.
     */
    private int mapKeyCode(int keyCode) {
        int rawCode = keyCode;
        if(keyCode < 0)
            keyCode = -keyCode;
        // When the device reports a digit key as a game action, that key gives the direction bit.
        // Tests such as isUpPressed accept both 0x400 and 0x4, so either mapping works.
        switch(getGameAction(rawCode)) {
        case UP:
            return 1024;

        case DOWN:
            return 2048;

        case LEFT:
            return 4096;

        case RIGHT:
            return 8192;
        }
        switch(keyCode) {
        case KEY_NUM0:
            return 1;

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

        case KEY_STAR:
            return 262144;

        // Raw codes 5, 8 and 20 share the select bit 16384; 6 and 21 give 32768 and 7 and 22 give
        // 65536, the bits isLeftSoftPressed and isRightSoftPressed test.
        case 5:
        case 8:
        case 20:
            return 16384;

        case 7:
        case 22:
            return 65536;

        case 6:
        case 21:
            return 32768;

        case KEY_POUND:
            return 524288;
        }
        // An unmapped key gives 0, which clears keyState in keyPressed.
        return 0;
    }

    public final void keyPressed(int key) {
        if(inputLock > 0)
            return;
        keyState = mapKeyCode(key);
    }

    /**
     * A key already seen as held in the last frame clears its bit at once. Otherwise the release
     * is queued in keysReleased, so the press survives one renderFrame before keyState is zeroed.
     */
    public final void keyReleased(int key) {
        int mask = mapKeyCode(key);
        if((keysPrevious & mask) != 0) {
            keyState &= ~mask;
            return;
        } else {
            keysReleased |= mask;
            return;
        }
    }

    public final void keyRepeated(int key) {
        if(inputLock > 0)
            return;
        keyState = mapKeyCode(key);
    }

    /**
     * Both flags stay set until showNotify; hidden also blocks sound.
     */
    public final void hideNotify() {
        hidden = true;
        paused = true;
    }

    /**
     * In the menu, coming back restarts clip 0. During play, outside story text and the game-over
     * text, it opens the pause menu with input locked for two frames so keys held during the
     * interruption do nothing.
     */
    public final void showNotify() {
        paused = false;
        hidden = false;
        if(screenState == 5) {
            playSound(0);
            return;
        }
        if(screenState == 7 && !showingText && !gameOver) {
            subState = -1;
            screenState = 9;
            lockInput(2);
        }
    }

    /**
     * repaint queues a paint and serviceRepaints blocks until it has run, so each frame completes
     * before gameLoop times the next one.
     */
    private static void flushFrame() {
        instance.repaint();
        instance.serviceRepaints();
    }

    private static void loadSplash() {
        try {
			if(menuImages[0] == null)
				loadMenuImage(0, "/splash.png");
        } catch (Exception exception) {
			return;
        } 
    }

    /**
     * Chain 5 is {39, 32, 34, 33}, so entry 32 is its only selectable entry. Select or left soft
     * yields 34 and right soft 33; handleMenuAction turns those into sound on or off and then
     * starts loading.
     */
    private static void startGame() {
        selectMenu(5, 1);
        lockInput(10);
        menuMode = 0;
        screenState = 5;
        subState = 0;
    }

    /**
     * One pass per frame: exit checks, pause handling, the input-lock countdown, a synchronous
     * paint, then a busy wait with Thread.yield. screenState 0 stops the sounds and destroys the
     * MIDlet from this thread.
     */
    private void gameLoop() {
        while (true) {
			if(screenState == 7) {
				if(startTime == 0L)
				startTime = System.currentTimeMillis();
			}
			// Reaching level 1 without an unlock turns on the purchase dialog in renderFrame. The
			// check runs every pass, so it takes effect on the frame play reaches level 1.
			if(screenState == 7 && !paidUnlock && !tutorialDone && levelIndex == 1)
				tutorialDone = true;

			if(screenState == 0) {
				stopSounds();
				cMIDlet.midlet.destroyApp(true);
				return;
			}
			Thread.yield();
			if(paused)
				continue;
			// Counted per loop pass, which is one frame while not paused.
			if(inputLock > 0)
				inputLock--;
			lastFrameTime = System.currentTimeMillis();
			flushFrame();
			// No wait while hidden: the loop goes straight to the next pass.
			if(hidden)
				continue;
			// keep each frame at roughly 70 ms
			long elapsed;
			do
				Thread.yield();
			while((elapsed = System.currentTimeMillis() - lastFrameTime) < 70L && elapsed > 0L);
		}
    }

    /**
     * Shows the splash image first, then runs gameLoop until screenState becomes 0.
     */
    public final void run() {
        Thread.yield();
        loadSplash();
        gameLoop();
    }

    /**
     * Reads two bytes big-endian. At end of stream each read gives -1, stored as 0xFF, so the
     * result is 65535; -1 comes back only when an exception is thrown.
     */
    public static int readShort(InputStream stream) {
        try {
			for(int i = 0; i < 2; i++)
				readBuffer[i] = (byte)stream.read();
			return readUnsignedShort(readBuffer, 0);
        } catch (Exception exception) {
			return -1;
        }
    }
    
    /**
     * Passes InputStream.read straight through, so end of stream and an exception both give -1.
     */
    public static int readByte(InputStream is) {
		try { return is.read(); }
		catch (Exception e) { return -1; }   
	}

    /**
     * Copies length bytes, one read at a time, into bytes starting at offset, and reports length
     * even if the stream ended. Bytes past the end arrive as -1, which drawTiles shows as an empty
     * tile.
     */
    public static int readInto(InputStream stream, byte[] bytes, int offset, int length) {
        try {
			for(int i = 0; i < length; i++)
				bytes[offset + i] = (byte)stream.read();
			return length;
        } catch (Exception exception) {
			return -1;
        }
    }

    /**
     * Big-endian unsigned 16-bit value. Bytes 0x01, 0xF4: high 1, then 256 + (-12) = 244, plus 256
     * for the negative low byte gives 500.
     */
    public static final int readUnsignedShort(byte buffer[], int offset) {
		int high = buffer[offset++];
		if (high < 0) high += 256;
		int value = (high << 8) + buffer[offset];
		if (buffer[offset] < 0) value += 256;
		return value;
    }

    /**
     * Reads a one-byte row count and a one-byte column count, then both layers, into tileData[0].
     * Returns false on any exception, including a missing resource, since getResourceAsStream then
     * returns null.
     */
    private boolean loadLevel(final String name) {
        try {
			InputStream stream = getClass().getResourceAsStream(name);
			// Header order is rows then columns. For 20 rows by 50 columns, 1000 cells per layer
			// means 2000 bytes, with the second layer starting at 1000.
			int rows = stream.read();
			int columns = stream.read();
			tileDataOffset = rows * columns;
			mapWidth = columns;
			mapHeight = rows;
			// two layers of tiles follow the header
			final int size = tileDataOffset * 2;
			tileData[0] = new byte[size];
			readInto(stream, tileData[0], 0, size);
			stream.close();

			return true;
        } catch (Exception e) { return false; }
    }

	/**
	 * Calls Level.loadLevel on each of the four levelData tables with levelIndex set to that
	 * table's index, then restores levelIndex and tileSet to level 0. The result is always 0.
	 */
	private static int loadLevelData() {
		for(int j = 0; j < 4; j++) {
			levelIndex = j;
			Level.loadLevel(levelData[levelIndex], levelData[levelIndex].length);
		}
		levelIndex = 0;
		tileSet = levelIndex >= 2 ? 1 : 0;

		return 0;
	}

	/**
	 * Reads a two-byte count, then that many FrameSet records into Level.frames, each from the
	 * same stream in order. Returns 2 plus the bytes each read reports, or 0 after printing on any
	 * failure.
	 */
	private int loadStageTable() {
        try {
			InputStream stream = getClass().getResourceAsStream("/a.bin");
			int count = readShort(stream);
			int offset = 2;
			Level.frames = new FrameSet[count];
			for(int i = 0; i < count; i++) {
				FrameSet set = new FrameSet();
				Level.frames[i] = set;
				offset += set.read(stream);
			}
			stream.close();
			return offset;
        } catch (Exception exception) {
			System.out.println("err");
			return 0;
        }
    }

    /**
     * Clears the whole 240 by 320 screen to one colour with a full clip.
     */
    private static void clearScreen(int color) {
        gfx.setClip(0, 0, 240, 320);
        gfx.setColor(color);
        gfx.fillRect(0, 0, 240, 320);
    }

    private static final void setClipRect(int x, int y, int width, int height) {
	    gfx.setClip(x, y, width, height);
    }

    /**
     * Runs one frame: key edges first, then the screen routine for screenState, then key-release
     * cleanup. An exception in a routine ends the frame early; it is printed and the cleanup below
     * is skipped.
     */
    private void renderFrame(Graphics g) {
        // Example: keysPrevious 0x20 and keyState 0x420 give keysPressed 0x400, so a held key
        // counts only on its first frame.
        keysPressed = ~keysPrevious & keyState;
        keysPrevious = keyState;
        gfx = g;
        setClipRect(0, 0, 240, 320);
        try {
            switch(screenState) {
            case 1:
                runSplashScreen();
                break;

            case 3:
                runIntroScreen();
                break;

			case 9:
                runMissionResult();
                break;

            case 5:
                runOptionsMenu();
                break;

            // While tutorialDone is set, the scene is frozen: the map and sprites are drawn
            // without updateSprites, under the banner and the purchase dialog for message 0.
            case 7:
				if(!tutorialDone)
					runMainScene();
				else {
               		renderMap(Level.cameraX, Level.cameraY);
               		Level.drawAll();
               		drawBannerScreen();
               		drawPurchaseDialog(0, 78, -1, 0, 0, 100);
				}
                break;

            case 11:
                runStoryPage();
                break;

            case 4:
                runCurtain();
                break;

            case 2:
                updateLoading();
                break;

            case 6:
                runLoadingScreen();
                break;

            // Waits while progress is busy. A success raises and saves levelCount, and a failure
            // returns to the menu. The first success, from count 0, starts a second send and stays
            // here; the next one unlocks play and restores the state drawPurchaseDialog saved in
            // nextSound.
            case 99:
                fillScreen(0);
                gfx.setFont(font);
                gfx.setColor(-1);
                gfx.drawString("\u77ed\u4fe1\u53d1\u9001\u4e2d...", 240 - font.stringWidth("\u77ed\u4fe1\u53d1\u9001\u4e2d...") >> 1, 160, 20);
                if(progress.busy)
                    break;
                if(progress.result == 0) {
                    if(levelCount > freeLevelLimit) {
                        levelCount++;
                        SmsTrigger.saveCounter(levelCount);
                        tutorialDone = false;
                        paidUnlock = true;
                        setScreenState(nextSound);
                        return;
                    }
                    levelCount++;
                    SmsTrigger.saveCounter(levelCount);
                    confirmPurchase();
                    setScreenState(99);
                    return;
                }
                instance.resetToTitle();
                return;
            }
            // Any release this frame clears keyState completely, not only the released bit.
            if(keysReleased != 0)
                keyState = 0;
            keysReleased = 0;
            gfx = null;
        } catch(Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    private static void applyClip(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    /**
     * Draws entries 1 to 5 in black with a white outline, 16 pixels apart and centred at x. With y
     * 158 they start at 116.
     */
    private static void drawMenuList(Graphics graphics, int x, int y) {
        applyClip(graphics, 0, 0, 240, 320);
        // 58 above y, so entry i sits at y - 58 + 16i; drawMenuHighlight uses the same formula.
        int top = y - 45 - 13;
        for(int i = 1; i < menuLabels.length; i++) {
            String s = menuLabels[i];
            if(i == 3)
                s = menuLabels[i] + soundLabel;
            drawOutlinedText(s, x, top + i * 16, 0, 0xffffff, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Redraws the selected entry with a yellow outline over the white one. Index 6 has no label:
     * if an up or left key (0x1414) is held it becomes 5, otherwise 7 % 6 = 1, so passing the end
     * wraps in the direction of travel.
     */
    private static void drawMenuHighlight(final int y) {
        if(selectableCount <= 0) return;
        int top = y - 45 - 13;
        // Only a chain whose header is not 39 (chain 2 has 3) shifts the highlight 10 pixels down.
        if((menuChain[0] & 0xffff) != 39)
            top += 10;
        int index = menuIndex;
        if(index == 6)
            if((keysPrevious & 0x1414) != 0)
                menuIndex = index = menuLabels.length - 1;
            else
                menuIndex = index = ++index % menuLabels.length;
        String s = menuLabels[index];
        if(index == 3)
            s = menuLabels[index] + soundLabel;
        drawOutlinedText(s, -1, top + index * 16, 0, 0xffe45f);
    }

    /**
     * Pause menu, or retry and quit after failMission. Callers set subState to -1 so the first
     * frame draws the frame once; later frames update only the highlight or read the soft keys.
     */
    private void runMissionResult() {
        String leftLabel;
        String rightLabel;
        subState++;
        if(subState == 0) {
            setClipRect(0, 0, 240, 320);
            gfx.setColor(0);
            renderMap(Level.cameraX, Level.cameraY);
            if(!missionFailed)
                Level.drawAll();
            // Lines two pixels apart with slope 1 cover the whole screen, darkening the map under
            // every other diagonal.
            for (int i = -320; i < 240; i += 2)
                gfx.drawLine(i, 0, i + 320, 320);

            if(missionFailed)
                drawOutlinedText("\u4efb\u52a1\u5931\u8d25", -1, 160, 0, 0xffffff);
            // Black bands above 100 and below 220 leave the menu strip between the separator
            // lines.
            gfx.setColor(0);
            gfx.fillRect(0, 0, 240, 100);
            gfx.fillRect(0, 220, 240, 100);
            drawSeparators(100, 220);
            if(!missionFailed) {
                leftLabel = "\u786e\u8ba4";
                rightLabel = "\u8fd4\u56de";
            } else {
                leftLabel = "\u9000\u51fa";
                rightLabel = "\u7ee7\u7eed\u6e38\u620f";
            }
            drawSoftKeys(leftLabel, rightLabel);
            subState++;
        }
        if(!missionFailed) {
            setClipRect(0, 0, 240, 320);
            // After a move, updateMenuSelection sets subState to 0. The next frame increments it
            // to 1 and redraws the list in white over the old highlight.
            if(subState == 1)
                drawMenuList(gfx, 120, 158);
            drawMenuHighlight(158);
            updateMenuSelection();
            // Unlike runOptionsMenu, the chosen action runs on the next frame, and subState -1
            // forces a redraw of whichever screen comes back.
            if(pendingDelay > 0) {
                handleMenuAction(pendingAction);
                subState = -1;
                pendingDelay = 0;
                return;
            }
        } else
        if(isRightSoftPressed()) {
            // Retry: slideStep 0 restarts the load of the same levelIndex.
            slideStep = 0;
            screenState = 2;
            return;
        } else
        if(isLeftSoftPressed())
            resetToTitle();
    }

	/**
	 * Switches straight to the failure screen; runMissionResult draws it from subState -1 on the
	 * next frame.
	 */
	public static void failMission() {
        subState = -1;
        missionFailed = true;
        screenState = 9;
	}
    /**
     * 0x8000 comes from raw codes 6 and 21 and 0x10000 from 7 and 22 in mapKeyCode. Up accepts the
     * UP action or key 2 and down the DOWN action or key 8.
     */
    private static boolean isLeftSoftPressed() {
        return (keysPressed & 0x8000) != 0;
    }
    private static boolean isRightSoftPressed() {
        return (keysPressed & 0x10000) != 0;
    }
    private static boolean isUpPressed() {
	return (keysPressed & 0x404) != 0;
    }
    private static boolean isDownPressed() {
	return (keysPressed & 0x900) != 0;
    }

    /**
     * Drops the splash and overlay images before loading starts, and asks for a collection so
     * their memory can be reused.
     */
    private static void releaseImages() {
        logoImage = null;
        overlayImage = null;
        System.gc();
    }

    /**
     * Does one loading step per frame and draws the bar first, so each step's cost shows as a
     * frame. Steps 3 to 12 map to loadImage ids 0 to 9, so the tile sheet at step 3 precedes the
     * buffer at step 8. Step 16 hands over to the curtain without advancing loadStep.
     */
    private void runLoadingScreen() {
        if(subState <= 0) {
            setClipRect(0, 0, 240, 320);
            gfx.setColor(0);
            gfx.fillRect(0, 0, 240, 320);
            if(sceneId == 0)
                drawIntroBackground(false);
            gfx.setColor(4337419);
            gfx.drawRect(90, 289, 64, 6);
            gfx.drawRect(92, 291, 60, 2);
            subState = 1;
        }
        drawOutlinedText("\u88c5\u8f7d\u4e2d......", -1, 267, 0, 0xffffff);
        // 16 steps fill 60 pixels; step 8 shows 30.
        int i = 60 * loadStep / 16;
        gfx.setColor(9204786);
        gfx.fillRect(92, 291, i, 2);
        if(loadStep != 0) {
        	if(loadStep == 1)
            	releaseImages();
        	else if(loadStep == 2) {
            	world = new Level();
            	if(menuImages[1] == null)
			loadMenuImage(1, "/menu.png");
        	} else if(loadStep >= 3 && loadStep <= 12)
            		loadImage(loadStep - 3);
        	else if(loadStep >= 13 && loadStep <= 14) {
            	if(loadStep == 13)
					loadStageTable();
				else {
	       	        loadLevelData();
        	        loadLevel("/p" + levelIndex + ".bin");
        		}
			}
			else {
				// Only step 16 reaches here, since step 15 loads the sounds; it plays clip 0 and
				// starts the closing curtain in mode 2.
				if(loadStep != 15) {
					menuMode = 1;
					screenState = 4;
					playSound(0);
					transitionMode = 2;
					subState = 1;
					return;
				}
				loadSounds();
			}
		}
        loadStep++;
    }

    /**
     * Text screen for creditsPage 4 or 5. Up, down, select and left soft become inputCode values
     * for drawPagedText; page 4 takes none. Right soft leaves to the menu, or to the pause menu
     * while stageFinished. subState 0 only clears; later frames redraw fully.
     */
    private void runStoryPage() {
		int next;
        if(isRightSoftPressed()) {
            if(!stageFinished)
                next = 5;
            else {
                subState = -1;
                next = 9;
            }
			screenState = next;
			// Resets the command and the scroll so the next text page starts at the top of page 1.
			inputCode = -1;
			pageIndex = 0;
			textScroll = 0;
			return;
        }
        if(creditsPage != 4) {
            if(isUpPressed())
				inputCode = 2;
            else if(isDownPressed() || isLeftSoftPressed() || (keysPressed & 0x4020) != 0)
                inputCode = 1;
        }
        if(subState == 0) {
            gfx.setColor(0);
            gfx.setClip(0, 0, 240, 320);
            gfx.fillRect(0, 0, 240, 320);
        } else
        if(subState >= 0) {
            clearScreen(0);
            if(creditsPage == 4) {
                drawPagedText("\u7b56\u5212^Robin^^\u7a0b\u5e8f^Robin^^\u7f8e\u672f^Robin ", 0xffe45f);
            } else {
            	drawPagedText("\u6e38\u620f\u63cf\u8ff0^\u516c\u51432085\u5e74,\u667a\u80fd\u673a\u5668\u4eba^\u5df2\u7ecf\u88ab\u4eba\u7c7b\u5e7f\u6cdb\u5e94\u7528\u4e86,^\u5728\u5404\u4e2a\u9886\u57df\u90fd\u62c5\u4efb\u7740\u91cd\u8981^\u7684\u89d2\u8272,\u53ef\u662f\u9010\u6e10\u7684\u8fd9\u4e9b^\u6240\u8c13\u7684\u673a\u5668\u6162\u6162\u5f00\u59cb\u62e5\u6709^\u4e86\u81ea\u5df1\u7684\u601d\u7ef4,\u5f00\u59cb\u5b9e\u65bd^\u81ea\u5df1\u7684\u8ba1\u5212,\u4f01\u56fe\u80cc\u53db\u4eba^\u7c7b!\u6e38\u620f\u89c4\u5219\u73a9\u5bb6\u5728\u6e38\u620f^\u4e2d\u540c\u65f6\u626e\u6f14\u4eba\u548c\u673a\u5668\u4eba,^\u901a\u8fc7\u4eba\u7269\u4e4b\u95f4\u7684\u5207\u6362^\u6765\u8fdb\u884c\u6e38\u620f,^\u73a9\u5bb6\u88ab\u6253\u65f6\u5019\u6389\u8840,^\u4e3a\u96f6\u65f6\u5019\u6e38\u620f\u7ed3\u675f!^\u64cd\u4f5c\u8bf4\u660e^\u6570\u5b57\u952e1,3\u5207\u6362\u73a9\u5bb6\u72b6\u6001^\u6570\u5b57\u952e5,\u786e\u8ba4\u952e\u6fc0\u6d3b\u73a9^\u5bb6\u72b6\u6001\u6570\u5b57\u952e0\u5207\u6362\u73a9\u5bb6^", 0xffe45f);
                // Example: pageIndex 0 with pageCount 2 shows 1/2.
                String s = (new StringBuffer()).append(pageIndex + 1).append("/").append(pageCount).toString();
                drawOutlinedText(s, -1, 320 - fontHeight, 0, 0xffffff);
            }
            if(creditsPage != 4)
                drawSoftKeys("\u4e0b\u4e00\u9875", null);
            drawSoftKeys(null, "\u8fd4\u56de");
        }
		subState++;
    }

    /**
     * Two-tone horizontal lines: a 3-pixel dark bar centred on each y with a lighter 1-pixel line
     * on top.
     */
    private static void drawSeparators(final int y, final int y2) {
        gfx.setColor(2630173);
        gfx.fillRect(0, y - 1, 240, 3);
        gfx.fillRect(0, y2 - 1, 240, 3);
        gfx.setColor(3878952);
        gfx.drawLine(0, y, 240, y);
        gfx.drawLine(0, y2, 240, y2);
    }

    /**
     * Blacks out 90 pixels above the upper line and 90 below the lower one, so only the strip
     * between the curtain lines and the edges beyond the bands keep the background.
     */
    private static void clearBands(int upperY, int bottomY) {
        gfx.setColor(0);
        gfx.fillRect(0, upperY - 90, 240, 90);
        gfx.fillRect(0, bottomY + 2, 240, 90);
    }

    /**
     * true opens from step 0 with subState 0; false closes with subState 1.
     */
    private static void beginTransition(boolean toTitle) {
        screenState = 4;
        transitionStep = 0;
        if(toTitle) {
            transitionMode = 1;
			subState = 0;
		} else {
            transitionMode = 2;
            subState = 1;
        }
    }

    /**
     * Curtain animation. Mode 2 moves lines at 20 and 296 eight pixels inward per step for steps 1
     * to 17, reaching 156 and 160, then switches to mode 1. Mode 1 holds lines at 100 and 160,
     * opens them by 8 per step from 17 to 29 to reach -4 and 264, then enters the menu in mode 3.
     */
    private void runCurtain() {
        gfx.fillRect(0, 0, 240, 320);
        if(subState <= 0) {
            gfx.setColor(0);
            gfx.fillRect(0, 0, 240, 320);
            if(sceneId == 1)
                drawIntroBackground(false);
        }
        switch(transitionMode) {
        case 1:
        case 3:
            if(transitionStep == 0) {
                curtainTop = 100;
                curtainBottom = 160;
            } else if(transitionStep >= 17 && transitionStep <= 29) {
                curtainTop -= 8;
                curtainBottom += 8;
            }
            // From step 22 the falling drops run behind the opening curtain; in mode 3 they keep
            // running under the menu.
            if(transitionStep >= 22)
                drawIntroBackground(true);
            drawSeparators(curtainTop, curtainBottom);
            clearBands(curtainTop, curtainBottom);
            // The splash art rides 41 pixels above the upper line, so it moves up as the curtain
            // opens.
            gfx.drawImage(menuImages[0], 120, curtainTop - 41, Graphics.TOP | Graphics.HCENTER);
            break;

        case 2:
            subState = 1;
            if(transitionStep == 0) {
                curtainTop = 20;
                curtainBottom = 296;
            } else if(transitionStep >= 1 && transitionStep <= 17) {
                curtainTop += 8;
                curtainBottom -= 8;
            }
            setClipRect(0, 0, 240, 320);
            gfx.setColor(0);
            gfx.fillRect(0, 0, 240, curtainTop - 1);
            gfx.fillRect(0, curtainBottom + 1, 240, 320 - curtainBottom - 1);
            drawSeparators(curtainTop, curtainBottom);
            gfx.drawImage(menuImages[0], 120, curtainTop - 41, Graphics.TOP | Graphics.HCENTER);
            transitionStep++;
            if(transitionStep >= 18)
                beginTransition(true);
            break;

        case 0:
            subState = 1;
            drawSeparators(100, 160);
            break;
        }
        // Mode 3 never increments transitionStep, so the lines stay where mode 1 left them.
        if(transitionMode == 1) {
            subState = 0;
            transitionStep++;
            if(transitionStep >= 30) {
                transitionMode = 3;
                pendingAction = -1;
                sceneId = 6;
                screenState = 5;
                subState = 0;
            }
        }
    }

    /**
     * A 71-pixel strip: 12-pixel black edges carrying 8-pixel white squares every 19 pixels (13 of
     * 15 fall inside 240), around a 47-pixel filled middle.
     */
    private static void drawStatusBar(int x, int y) {
        gfx.setColor(0);
        gfx.fillRect(x, y, 240, 12);
        gfx.fillRect(x, y + 59, 240, 12);
        gfx.setColor(0xffffff);
        for(int i = 0; i < 15; i++) {
            int offset = i * 19;
            gfx.fillRect(x + offset, y + 2, 8, 8);
            gfx.fillRect(x + offset, y + 61, 8, 8);
        }
        gfx.setColor(11645361);
        gfx.fillRect(x, y + 12, 240, 47);
    }

    private static void fillScreen(int color) {
        gfx.setClip(0, 0, 240, 320);
        gfx.setColor(color);
        gfx.fillRect(0, 0, 240, 320);
    }

    /**
     * -1 means no entry. Even entries are centred near x 48 in the top bar and odd ones near x 129
     * in the bottom bar, since drawWrappedText halves centerX.
     */
    private static void drawStoryText(int index) {
        if(index == -1)
            return;
        String text = storyTexts[index];
        int centerX = 96;
        int y = 30;
        if((index & 1) == 1) {
            centerX = 258;
            y = 252;
        }
        drawWrappedText(text, centerX, y);
    }

    /**
     * Play-state frame. Game over shows the closing text. During story text, each left soft press
     * draws the next two lines once, and right soft skips the rest. Otherwise left soft opens the
     * pause menu on chain 3, and any other frame updates and draws the level and banner.
     */
    private void runMainScene() {
        if(gameOver) {
            clearScreen(0);
            drawPagedText("\u7cfb\u7edf\u7ec8\u4e8e\u88ab\u7834\u574f\u6389\u4e86,^\u8fd9\u573a\u707e\u96be\u4e5f\u968f\u4e4b\u88ab\u5236\u6b62\u4e86^\u57ce\u5e02\u518d\u6b21\u6062\u590d\u4e86\u6b63\u5e38,^\u673a\u5668\u4eba\u4ece\u65b0\u5f00\u59cb\u4e3a\u4eba\u7c7b\u670d^\u52a1\u76f8\u4fe1\u53ea\u8981\u6d88\u9664\u4e86\u5bf9^\u673a\u5668\u4eba\u7684\u6000\u7591\u548c\u538c\u6076,^\u4f60\u4e5f\u53ef\u4ee5\u548c\u5b83\u4eec\u6210\u4e3a\u670b\u53cb", 0xffe45f);
            drawSoftKeys("\u83dc\u5355", null);
            if(isLeftSoftPressed())
                resetToTitle();
            return;
        }
        if(showingText) {
            if(isLeftSoftPressed()) {
                subState = 1;
                inputCode = 4;
            }
            // Drawing happens only on subState 1: the frame after beginLevelText and each frame a
            // left soft press resets it. Between presses the screen is left as drawn.
            if(subState != 0)
                if(subState == 1) {
                    renderMap(Level.cameraX, Level.cameraY);
                    setClipRect(0, 0, 240, 320);
                    drawStatusBar(0, 16);
                    drawStatusBar(0, 237);
                    drawSprite(0, 0, 81, 81, 0, 217, 0, 1);
                    drawSprite(0, 81, 86, 86, 154, 0, 0, 1);
                    drawStoryText(storyIndex);
                    drawSoftKeys("\u7ee7\u7eed", "\u8df3\u8fc7");
                }
            if(isRightSoftPressed()) {
                showingText = false;
                return;
            }
            subState++;
            return;
        }
        if(isLeftSoftPressed()) {
            screenState = 9;
            selectMenu(3, 1);
            subState = -1;
            return;
        } else {
            world.updateSprites();
            renderMap(Level.cameraX, Level.cameraY);
            Level.drawAll();
            drawBannerScreen();
            return;
        }
    }

    /**
     * Draws nothing while the banner animates.
     */
    private static void drawCursor(int x, int y) {
        if(!bannerMoving) {
            gfx.setClip(x, y, 20, 20);
            gfx.setColor(-1);
            gfx.drawArc(x, y, 14, 14, 0, 360);
        }
    }

    /**
     * Clips to the target rectangle and offsets the sheet so that (srcX, srcY) lands at (x, y). A
     * transform other than TRANS_NONE is applied to the whole sheet, so srcX and srcY are then
     * measured on the transformed sheet.
     */
    private static void drawSprite(int srcX, int srcY, int width, int height, int x, int y, int transform, int sheet) {
        gfx.setClip(x, y, width, height);
        Image image = sheet == 0 ? miscImage : coolImage;
        if(transform == Sprite.TRANS_NONE) {
            gfx.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
            return;
        } else {
            gfx.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
            return;
        }
    }

    /**
     * Starts phase 0 with bannerSlide at 0, which moves the side panel off to x 204 until phase 2
     * slides it back.
     */
    public static void startBanner() {
        bannerMoving = true;
        bannerPhase = 0;
        bannerOffset = 0;
        bannerSlide = 0;
        bannerStep = 0;
    }

    /**
     * The red strip is a fixed 163 pixels; the yellow strip and the outline are health pixels
     * wide, so the yellow shrinks from the right as health falls.
     */
    private static void drawHealthBar() {
        int y = 8 + bannerOffset;
        gfx.setColor(0);
        gfx.drawRect(36, y, health, 6);
        gfx.setColor(0xff0000);
        gfx.fillRect(37, y + 1, 163, 5);
        gfx.setColor(0xffce00);
        gfx.fillRect(37, y + 1, health, 5);
    }

    /**
     * Phase 0 lifts the banner 21 pixels a frame until it is below -63 (four frames, to -84) and
     * flips controlledIndex. Phase 1 adds 21+21+21+10+8+5-2 = 84 to bring it back to 0. Phase 2
     * moves bannerSlide by 20+20+21 = 61, its value before startBanner zeroes it.
     */
    private void drawBannerScreen() {
        if(bannerMoving)
            switch(bannerPhase) {
            case 0:
                bannerOffset -= 21;
                if(bannerOffset < -63) {
                    bannerPhase = 1;
                    controlledIndex = ++controlledIndex & 1;
                }
                break;

            case 1:
                bannerOffset += bannerStepsUp[bannerStep];
                bannerStep++;
                if(bannerStep > 6) {
                    bannerStep = 0;
                    bannerPhase = 2;
                }
                break;

            case 2:
                bannerSlide += bannerStepsDown[bannerStep];
                bannerStep++;
                if(bannerStep > 2)
                    bannerMoving = false;
                break;
            }
        // The health bar and all banner parts follow bannerOffset, so they lift away and return
        // together.
        drawHealthBar();
        drawSprite(0, 44, 63, 9, 26, bannerOffset + 13, 0, 0);
        drawSprite(11, 44, 63, 9, 153, bannerOffset + 13, Sprite.TRANS_MIRROR, 0);
        // Panel, frame pieces and cursor for index 0; index 1 draws only the two end pieces from
        // other sheet areas.
        if(controlledIndex == 0) {
            drawSprite(0, 31, 65, 13, 204 - bannerSlide, bannerOffset + 17, 0, 0);
            drawSprite(0, 0, 37, 29, 0, bannerOffset, 0, 0);
            drawSprite(37, 0, 37, 29, 204, bannerOffset, Sprite.TRANS_MIRROR, 0);
            drawCursor(147 + selectedItem * 14, 16 + bannerOffset);
        } else {
            drawSprite(38, 0, 37, 31, 0, bannerOffset, 0, 0);
            drawSprite(0, 0, 37, 31, 204, bannerOffset, Sprite.TRANS_MIRROR, 0);
        }
        drawSoftKeys("\u83dc\u5355", null);
    }

    /**
     * Keeps mapBuffer in step with the camera and then copies the 240 by 320 view from it. The
     * buffer is addressed modulo its size, so scrolling redraws only the tiles that come into
     * view.
     */
    private void renderMap(int x, int y) {
        Graphics g = offGraphics;
        // 240 / 24 + 1 gives 12 columns inclusive in a 13-column buffer; 320 / 24 + 1 gives 15
        // rows, exactly the 15 rows the buffer holds.
        int startX = x / tileWidth;
        int endX = (startX + 240 / tileWidth) + 1;
        int startY = y / tileHeight;
        int endY = (startY + 320 / tileHeight) + 1;
        if(fullRedraw) {
            fullRedraw = false;
            drawTiles(g, startX, startY, endX, endY);
            drawnStartX = startX;
            drawnStartY = startY;
            drawnEndX = endX;
            drawnEndY = endY;
        }
        // Scrolling right draws columns past drawnEndX up to the new endX; scrolling left draws
        // from the new startX up to drawnStartX - 1. Each new tile lands in the slot of one that
        // left view.
        if(drawnStartX != startX) {
            int startXActual;
            int endXActual;
            if(drawnStartX < startX) {
                startXActual = drawnEndX + 1;
                endXActual = endX;
            } else {
                startXActual = startX;
                endXActual = drawnStartX - 1;
            }
            drawTiles(g, startXActual, startY, endXActual, endY);
            drawnStartX = startX;
            drawnEndX = endX;
        }
        // Same rule for rows, drawn across the new column range so both updates together cover a
        // diagonal move.
        if(drawnStartY != startY) {
            int startYActual;
            int endYActual;
            if(drawnStartY < startY) {
                startYActual = drawnEndY + 1;
                endYActual = endY;
            } else {
                startYActual = startY;
                endYActual = drawnStartY - 1;
            }
            drawTiles(g, startX, startYActual, endX, endYActual);
            drawnStartY = startY;
            drawnEndY = endY;
        }
        // the off-screen buffer wraps around, so the view may need up to four pieces
        int srcX;
        int srcY;
        int w;
        int h;
        int x2;
        int y2;
        int top;
        // Worked case with bufferWidth 312: x = 300 gives left 300 and right = 540 % 312 = 228, so
        // the view wraps. The first 12 pixels come from buffer x 300 and the other 228 from buffer
        // x 0, drawn at screen x 12.
        int left = x % bufferWidth;
        top = y % bufferHeight;
        int right = (x + 240) % bufferWidth;
        y2 = (y + 320) % bufferHeight;
        // right > left means the 240-pixel span does not cross the buffer's right edge. The same
        // test on y2 and top decides the vertical split.
        if(right > left) {
            if(y2 > top) {
                srcX = left;
                srcY = top;
                w = 240;
                h = 320;
                x2 = 0;
                y2 = 0;
            } else {
                drawMapBuffer(left, top, 240, 320 - y2, 0, 0);
                srcX = left;
                srcY = 0;
                w = 240;
                h = y2;
                x2 = 0;
                y2 = 320 - y2;
            }
        } else
        if(y2 > top) {
            // Horizontal wrap only. With x 72, right is 0, so the first piece is all 240 pixels
            // and the final one has width 0.
            drawMapBuffer(left, top, 240 - right, 320, 0, 0);
            srcX = 0;
            srcY = top;
            w = right;
            h = 320;
            x2 = 240 - right;
            y2 = 0;
        } else {
            // Both wrap: the top-left piece comes from (left, top), the bottom-left from (left, 0)
            // and the top-right from (0, top). The bottom-right, from (0, 0), is drawn below.
            drawMapBuffer(left, top, 240 - right, 320 - y2, 0, 0);
            drawMapBuffer(left, 0, 240 - right, y2, 0, 320 - y2);
            drawMapBuffer(0, top, right, 320 - y2, 240 - right, 0);
            srcX = 0;
            srcY = 0;
            w = right;
            h = y2;
            x2 = 240 - right;
            y2 = 320 - y2;
        }
        drawMapBuffer(srcX, srcY, w, h, x2, y2);
    }

    /**
     * Clips to the destination and offsets the whole buffer so buffer point (x, y) lands at screen
     * point (x2, y2).
     */
    private static void drawMapBuffer(int x, int y, int width, int height, int x2, int y2) {
        gfx.setClip(x2, y2, width, height);
        gfx.drawImage(mapBuffer, x2 - x, y2 - y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the inclusive tile range into the wrapping buffer, starting each row and column at map
     * position * tile size modulo the buffer size. Example: column 14 goes to 336 % 312 = 24.
     */
    private void drawTiles(Graphics graphics, int startX, int startY, int endX, int endY) {
        int screenY = (startY * tileHeight) % bufferHeight;
        for(int mapY = startY; mapY <= endY; mapY++) {
            int screenX = (startX * tileWidth) % bufferWidth;
            for(int mapX = startX; mapX <= endX; mapX++) {
                // offset reads the second layer and rawOffset the first; the second layer is drawn
                // first, so the first layer covers it.
                int offset = tileIndex(mapX, mapY);
                int rawOffset = tileIndexRaw(mapX, mapY);
                graphics.setClip(screenX, screenY, tileWidth, tileHeight);
                try {
                    if(offset >= 0) {
                        byte tile1 = tileData[0][offset];
                        byte tile2 = tileData[0][rawOffset];
                        int srcX;
                        int srcY;
                        // -1 means empty. Other values are read as unsigned; tile 30 with 10 tiles
                        // per row comes from sheet x 0, y 72.
                        if(tile1 != -1) {
                            srcY = (tile1 & 0xff) / tilesPerRow * tileHeight;
                            srcX = (tile1 & 0xff) % tilesPerRow * tileWidth;
                            graphics.drawImage(tileImages[tileSet], screenX - srcX, screenY - srcY, Graphics.TOP | Graphics.LEFT);
                        }
                        if(tile2 != -1) {
                            srcY = (tile2 & 0xff) / tilesPerRow * tileHeight;
                            srcX = (tile2 & 0xff) % tilesPerRow * tileWidth;
                            graphics.drawImage(tileImages[tileSet], screenX - srcX, screenY - srcY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    screenX += tileWidth;
                    if(screenX >= bufferWidth)
                        screenX -= bufferWidth;
                } catch(Exception exception) { }
            }

            screenY += tileHeight;
            if(screenY >= bufferHeight)
                screenY -= bufferHeight;
        }
    }

    /**
     * Index into the second layer; negative coordinates give -1, which drawTiles skips.
     */
    private int tileIndex(final int x, final int y) {
        if(x >= 0 && y >= 0)
            return y * mapWidth + x + tileDataOffset;
        return -1;
    }

    /**
     * Same cell in the first layer, with no tileDataOffset added.
     */
    private static int tileIndexRaw(final int x, final int y) {
        if(x >= 0 && y >= 0)
            return y * mapWidth + x;
        return -1;
    }

    /**
     * Reads only the first layer. Off the left, top or right edge counts as 3, and an empty cell
     * (-1) gives 1. Any value below solidTileLimits[levelIndex] is folded to 3, so levelIndex must
     * stay within 0..3.
     */
    public static byte tileAt(int x, int y) {
        if(x < 0 || y < 0 || x >= mapWidth)
            return 3;
        byte tile = tileData[0][y * mapWidth + x];
        if(tile == -1)
            return 1;
        if(tile < solidTileLimits[levelIndex])
            return 3;
        else
            return tile;
    }

    /**
     * Reads the first layer like tileAt but also treats y past mapHeight as 3. Levels 0 and 1 turn
     * values 0, 1, 8 and 9 into 3; levels 2 and 3 turn 0 to 4 into 3. An empty cell stays -1 here,
     * unlike tileAt.
     */
    public static byte walkableTileAt(int x, int y) {
        if(x < 0 || y < 0 || x >= mapWidth || y >= mapHeight)
            return 3;
        byte b = tileData[0][y * mapWidth + x];
        if(levelIndex < 2) {
            if(b == 0 || b == 1 || b == 8 || b == 9)
                b = 3;
        } else
        if(b < 5 && b > -1)
            b = 3;
        return b;
    }

    /**
     * Blacks out a 44-pixel column centred on x, from the top down to y. It then draws five 3 by
     * 52 strips from impactImage at sheet position 200, 92, placed 8 pixels apart. Each strip is
     * raised by energy, plus 65, plus its energyStripRaises entry.
     */
    public static void drawStatusEnergy(final int x, final int y, final int energy) {
        int left = x - 22;
        int barX = x - 15;
        gfx.setClip(left, 0, 44, y);
        gfx.setColor(0);
        gfx.fillRect(left, 0, 44, y);
        for(int i = 0; i < 5; i++) {
            int stripX = barX + i * 8;
            int stripY = y - energy - (energyStripRaises[i] + 65);
            gfx.setClip(stripX, stripY, 3, 52);
            gfx.drawImage(impactImage, stripX - 200, stripY - 92, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * x -1 centres the text on the 240-pixel screen. A negative outlineColor skips the four
     * one-pixel outline copies. This form resets the clip to the full screen before drawing.
     */
    private static void drawOutlinedText(final String s, int x, final int y,
            final int color, final int outlineColor) {
        if(x == -1)
            x = (240 - font.stringWidth(s)) / 2;
        gfx.setFont(font);
        applyClip(gfx, 0, 0, 240, 320);
        if(outlineColor >= 0) {
            gfx.setColor(outlineColor);
            gfx.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
            gfx.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
            gfx.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
            gfx.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
        }
        gfx.setColor(color);
        gfx.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Same as the five-argument form but with a caller-given anchor, and it keeps the caller's
     * clip; runOptionsMenu relies on that to confine sliding labels.
     */
    private static void drawOutlinedText(String s, int x, int y,
            int color, int outlineColor, int anchor) {
		if(x == -1)
			x = (240 - font.stringWidth(s)) / 2;
		gfx.setFont(font);
		if(outlineColor >= 0) {
			gfx.setColor(outlineColor);
			gfx.drawString(s, x + 1, y, anchor);
			gfx.drawString(s, x - 1, y, anchor);
			gfx.drawString(s, x, y + 1, anchor);
			gfx.drawString(s, x, y - 1, anchor);
		}
		gfx.setColor(color);
		gfx.drawString(s, x, y, anchor);
    }

    /**
     * Left label at x 3, right label ending 2 pixels from the right edge, both on the bottom line.
     * Either may be null to leave that side as it is.
     */
    private static void drawSoftKeys(String left, String right) {
        try {
            if(left != null)
                drawOutlinedText(left, 3, 320 - fontHeight, 0, 0xffffff);
            if(right != null)
                drawOutlinedText(right, 240 - font.stringWidth(right) - 2,
                        320 - fontHeight, 0, 0xffffff);
        } catch(Exception exception) {
            return;
        }
    }

    private static void resetKeyTextFlag() {
        inputCode = -1;
    }

    /**
     * Shows two lines of text, starting textScroll lines into it, with x centred at centerX / 2. A
     * pending command scrolls two lines unless the text just changed. Drawing the last line moves
     * storyIndex on and turns off story text once the level's limit is reached.
     */
    private static void drawWrappedText(String text, int centerX, int startY) {
        int segStart = 0;
        if(inputCode != -1 && !textWaiting) {
            textScroll += 2;
            resetKeyTextFlag();
        }
        // Lines scrolled past sit above startY; the loop still walks through them to find where
        // the visible ones begin.
        int y = startY - textScroll * (fontHeight + 1);
        textWaiting = false;
        for(; y < startY + (fontHeight + 1) * 2; y += fontHeight + 1) {
            int end = text.indexOf("^", segStart);
            if(end == -1)
                end = text.length();
            String line = text.substring(segStart, end);
            if(y >= startY) {
                // centerX 96 and a 60-pixel line give x 19, so the line is centred near x 49.
                int startX = (centerX - font.stringWidth(line)) / 2 + 1;
                drawOutlinedText(line, startX, y + 1, 0, -1);
            }
            segStart = end + 1;
            // segStart past the end means the line just handled was the last. textWaiting then
            // makes the next press show the new entry from its top instead of scrolling it.
            if(segStart > text.length()) {
                storyIndex++;
                textScroll = 0;
                textWaiting = true;
                if(storyIndex >= textPagesPerLevel[levelIndex]) {
                    showingText = false;
                    textWaiting = false;
                }
                return;
            }
        }
    }

    /**
     * Shows 12 lines from textScroll with a one-pixel grey shadow. Command 1 moves to the next
     * page if there is one and any other command to the previous page, each 12 lines. After the
     * last line was drawn, only command 2 moves back.
     */
    private static void drawPagedText(String text, int color) {
		int segStart = 0;
		if(inputCode != -1 && !textWaiting) {
			if(inputCode == 1) {
				if(pageIndex < pageCount - 1) {
					pageIndex++;
					textScroll += 12;
				}
			}
			else if(pageIndex > 0) {
				pageIndex--;
				textScroll -= 12;
			}
			resetKeyTextFlag();
		}
		else if(textWaiting && textScroll > 0 && inputCode == 2 && pageIndex > 0) {
			textScroll -= 12;
			pageIndex--;
			resetKeyTextFlag();
		}
		int y = 2 - textScroll * (fontHeight + 1);
		textWaiting = false;
		for(; y < 2 + (fontHeight + 1) * 12; y += fontHeight + 1) {
			int end = text.indexOf("^", segStart);
			if(end == -1) end = text.length();
			String line = text.substring(segStart, end);
			if(y >= 2) {
                int startX = (240 - font.stringWidth(line)) / 2 + 1;
				// The shadow sits one pixel right of and one below the plain centred copy drawn
				// next.
				drawOutlinedText(line, startX, y + 1, 0x444444, 0);
				drawOutlinedText(line, -1, y, color, -1);
			}
			segStart = end + 1;
			if(segStart > text.length()) {
				textWaiting = true;
				return;
			}
		}
	}

    /**
     * Centres the logo on an orange-filled screen each frame. After 20 frames it opens the startup
     * question and frees the logo.
     */
    private void runSplashScreen() {
        try {
            if(logoImage == null)
                logoImage = Image.createImage("/logo.png");
            if(logoImage != null) {
                fillScreen(0xff9000);
                int x = (240 - logoImage.getWidth()) >> 1;
                int y = (320 - logoImage.getHeight()) >> 1;
                gfx.drawImage(logoImage, x, y, Graphics.TOP | Graphics.LEFT);
            }
            titleTicks++;
            if(titleTicks >= 20) {
                startGame();
                logoImage = null;
                System.gc();
            }
        } catch(Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Option menu frame. The background is drawn by scene, then either the static label with its
     * arrows or one frame of the label slide. Selected entries run after pendingDelay counts down,
     * while soft-key actions differing from the highlighted id run on the next frame.
     */
    private void runOptionsMenu() {
		if(sceneId == 0) {
            if(subState == 0) {
                drawIntroBackground(false);
                subState++;
            }
        } else
            runCurtain();
        if(subState == 1) {
            setClipRect(0, 0, 240, 320);
            drawSoftKeys("\u662f", "\u5426");
            subState++;
        }
        if(slideTimer == 0) {
            if(menuMode > 0) {
                String s = optionLabels[menuIndex];
                if(menuIndex == 3)
                    s += soundLabel;
                drawOutlinedText(s, -1, 280, 0, 0xffffff);
                if(menuIndex == 0) {
                    drawSoftKeys("\u662f", "\u5426");
                } else {
                    drawOutlinedText("<", 64, 342 - 3 * fontHeight, 0xffe45f, -1);
                    drawOutlinedText(">", 169, 342 - 3 * fontHeight, 0xffe45f, -1);
                }
            } else
                drawOutlinedText("\u662f\u5426\u5f00\u542f\u97f3\u6548?", -1, 282, 0, 0xffffff);
            // With nothing pending, pendingAction is -1, whose id 0xffff matches no case, so the
            // call does nothing. A selected entry equals menuChain[menuIndex], so it waits until
            // pendingDelay reaches 1, the third frame after the press.
            if(pendingDelay == 1 || pendingAction != menuChain[menuIndex]) {
                handleMenuAction(pendingAction);
                pendingAction = -1;
            }
            // Input is ignored while the delay runs.
            if(pendingDelay > 0) {
                pendingDelay--;
                return;
            }
            updateMenuSelection();
            return;
        }
        if(!soundError)
            gfx.setColor(0);
        else
            gfx.setColor(0xff0000);
        setClipRect(70, 280, 96, fontHeight * 2);
        gfx.fillRect(70, 280, 96, fontHeight * 2);
        // Moving down (menuSlide -1) with slideTimer 6 puts the new label at 216 and the old one
        // at 120. At slideTimer 1 they reach 136 and 40, inside the 96-pixel clip from x 70.
        int x = 120 - menuSlide * 96 * slideTimer / 6;
        drawOutlinedText(optionLabels[menuIndex], x, 280, 0, 0xffffff, Graphics.TOP | Graphics.HCENTER);
        x += 96 * menuSlide;
        drawOutlinedText(optionLabels[prevMenuIndex], x, 280, 0, 0xffffff, Graphics.TOP | Graphics.HCENTER);
        drawOutlinedText("<", 64, 342 - 3 * fontHeight, 0xffe45f, -1);
        drawOutlinedText(">", 169, 342 - 3 * fontHeight, 0xffe45f, -1);
        slideTimer--;
        if(slideTimer == 0) {
            subState = 0;
            slideTimer = 0;
            menuSlide = 0;
        }
    }

    /**
     * Black screen, then with withBars the 15 drop columns 15 pixels apart, each wrapping to y
     * -100 with a new speed of 5 to 9 once below 258. The splash art is drawn at the top only
     * while transitionStep is under 17.
     */
    private void drawIntroBackground(boolean withBars) {
        gfx.setColor(0);
        gfx.fillRect(0, 0, 240, 320);
        if(withBars) {
            updateDrops();
            for(int i = 0; i < 15; i++) {
                int x = i * 15;
                dropY[i] += dropSpeeds[i];
                gfx.drawImage(menuImages[1], x, dropY[i], Graphics.TOP | Graphics.LEFT);
                if(dropY[i] > 258) {
                    // nextInt() % 5 lies in -4 to 4, so its absolute value plus 5 is 5 to 9.
                    dropSpeeds[i] = (byte)(Math.abs(random.nextInt() % 5) + 5);
                    dropY[i] = -100;
                }
            }

        }
        if(transitionStep < 17 && menuImages[0] != null)
            gfx.drawImage(menuImages[0], 120, 10, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Starts one column per call, with start heights 0, 0, 15, 15 up to 105 for column 14, then
     * stops.
     */
    private void updateDrops() {
        if(spawnPending) {
            dropSpeeds[spawnIndex] = (byte)(Math.abs(random.nextInt() % 5) + 5);
            dropY[spawnIndex] = (spawnIndex >> 1) * 15;
            if(spawnIndex < 14)
                spawnIndex++;
			else    {
                spawnPending = false;
                spawnIndex = 0;
            }
        }
    }

    /**
     * Enters a chain on index 0, the chain header, so runOptionsMenu shows optionLabels[0]. Chain
     * 4 then sends left soft to 28 (exit) and right soft to 27 (back to the main menu).
     */
    private static void openMenu(int menu) {
        prevMenuIndex = 0;
        selectableCount = 0;
        selectMenu(menu, 1);
        menuIndex = 0;
        subState = 1;
    }

    /**
     * Returns to the option menu on index 6, the last entry of chain 0.
     */
    private static void openSubMenu(final int menu) {
        selectMenu(menu, 1);
        screenState = 5;
        menuIndex = 6;
        subState = 1;
    }

    /**
     * Shows text page 4 or 5 in state 11, starting with a clearing frame.
     */
    private static void openCredits(int page) {
        subState = 0;
        creditsPage = (byte)page;
        screenState = 11;
    }

    /**
     * Back to the option menu on entry 1 with the level flags cleared. It does not call
     * selectMenu, so the current menuChain stays.
     */
    private void resetToTitle() {
        menuIndex = 1;
        slideTimer = 0;
        stageFinished = false;
        pendingAction = -1;
        slideStep = 0;
        missionFailed = false;
        gameOver = false;
        screenState = 5;
    }

    /**
     * Runs an action id by screen. In state 5, ids 1 to 6 come from the main menu entries, 27 and
     * 28 from the exit question, and 33 and 34 from the startup question. 30, 33 and 34 go on to
     * startLoading. In state 9, chain 3 ids return to play, go to the menu, toggle sound, open
     * help or exit.
     */
    private void handleMenuAction(int action) {
        switch(screenState) {
        case 5: {
            int id = action & 0xffff;
            switch(id) {
			case 1:
				// A saved count above 1 means both sends completed, so this run is unlocked.
				if(SmsTrigger.hasRecords() && SmsTrigger.loadCounter() > 1)
					paidUnlock = true;
				startTime = 0L;
				tutorialDone = false;
				levelIndex = 0;
				slideStep = 0;
				inputCode = -1;
				storyIndex = 0;
				// Stopping sounds before state 2 leaves the first playSound of the level free to
				// start.
				stopSounds();
				screenState = 2;
				return;
			case 2:
				try {
					cMIDlet.midlet.platformRequest("http://g.qq.com/g/s?aid=g_index&cid=kjavagame");
				} catch (Exception ce) { }
				return;
			case 3:
				soundOn = !soundOn;
				soundLabel = soundOn ? "\u5f00\u542f" : "\u5173\u95ed";
				return;
			case 4:
			case 5:
				openCredits(id);
				return;
			case 6:
				openMenu(4);
				return;
			case 27:
				openSubMenu(0);
				return;
			case 28:
				screenState = 0;
				return;
			case 30:
				break;
			case 33:
			case 34:
				soundOn = (id == 34);
				soundLabel = soundOn ? "\u5f00\u542f" : "\u5173\u95ed";
				break;
			default:
				return;
            }
            startLoading();
            return;
        }
        case 9:
            switch(action & 0xffff) {
			case 1:
			case 36:
				screenState = 7;
				return;
			case 2:
				resetToTitle();
				return;
			case 3:
				soundOn = !soundOn;
				soundLabel = soundOn ? "\u5f00\u542f" : "\u5173\u95ed";
				return;
			case 4:
				openCredits(5);
				return;
			case 5:
				screenState = 0;
				return;
            }
            return;
        }
    }

    /**
     * Besides blocking presses for the given frames, clears all key bits so nothing held before
     * the lock acts afterwards.
     */
    private static void lockInput(int frames) {
        inputLock = frames;
        keysPrevious = 0;
        keysPressed = 0;
        keyState = 0;
    }

    /**
     * Prepares the main menu chain for after loading, then starts the loading screen at step 0.
     */
    private static void startLoading() {
        lockInput(10);
        screenState = 5;
        selectMenu(0, 1);
        screenState = 6;
        loadStep = 0;
        subState = 0;
    }

    /**
     * Up keys (left, up, 4, 2) step back and down keys (right, down, 8, 6) step forward, wrapping
     * within 1 to length - 3 and starting a 6-frame slide. Select (bit 16384 or key 5) or left
     * soft queue an action with a 3-frame delay.
     */
    private void updateMenuSelection() {
        // 0x20000 in a menu entry marks it as not selectable
        if(selectableCount > 1)
            if((keysPressed & 0x1414) != 0) {
                prevMenuIndex = menuChain[menuIndex] & 0xffff;
                do {
                    menuIndex--;
                    if(menuIndex <= 0)
						menuIndex = menuChain.length - 3;
				} while((menuChain[menuIndex] & 0x20000) != 0);
				subState = 0;
                menuSlide = 1;
                slideTimer = 6;
            } else
            if((keysPressed & 0x2940) != 0) {
                prevMenuIndex = menuChain[menuIndex] & 0xffff;
                do {
                    menuIndex++;
                    if(menuIndex > menuChain.length - 3)
                        menuIndex = 1;
                } while((menuChain[menuIndex] & 0x20000) != 0);
                subState = 0;
                menuSlide = -1;
                slideTimer = 6;
            }
        // With more than one entry, select runs the highlighted entry. With one, it runs the
        // chain's left-soft action; with none, that action runs at once.
        if((keysPressed & 0x4020) != 0 || (keysPressed & 0x8000) != 0) {
            if(selectableCount > 1) {
                pendingAction = menuChain[menuIndex];
                pendingDelay = 3;
            } else
            if(menuChain[menuChain.length - 2] != 39) {
                pendingAction = menuChain[menuChain.length - 2];
                pendingDelay = 3;
                if(selectableCount == 0) {
                    handleMenuAction(pendingAction);
                    return;
                }
            }
		} else
        if((keysPressed & 0x10000) != 0 && menuChain[menuChain.length - 1] != 39) {
            pendingAction = menuChain[menuChain.length - 1];
            pendingDelay = 3;
            if(selectableCount == 0) {
                handleMenuAction(pendingAction);
                return;
            }
        }
    }

    /**
     * Switches to a chain, counts its selectable entries and moves startIndex forward past flagged
     * ones, wrapping to 1. It also clears any slide or pending action.
     */
    private static void selectMenu(int chain, int startIndex) {
        menuIndex = startIndex;
        menuChain = menuChains[chain];
        selectableCount = 0;
        for(int i = 1; i <= menuChain.length - 3; i++)
            if((menuChain[i] & 0x20000) == 0)
                selectableCount++;

        if(selectableCount > 0)
            while((menuChain[menuIndex] & 0x20000) != 0) {
                menuIndex++;
                if(menuIndex > menuChain.length - 3)
                    menuIndex = 1;
            }

        menuSlide = 0;
        pendingDelay = 0;
        pendingAction = -1;
    }

    /**
     * true when any of the three players is in the STARTED state.
     */
    private static boolean isSoundPlaying() {
        for(int i = 0; i < 3; i++)
            if(players[i] != null && players[i].getState() == Player.STARTED)
                return true;

        return false;
    }

    /**
     * Reads the three clips back to back from one resource, using the lengths in soundSizes: 5647,
     * 7116 and 2942 bytes, so clip 1 starts at 5647 and clip 2 at 12763. Any exception stops at
     * that clip, and players not yet built stay null.
     */
    private static void loadSounds() {
        try {
            InputStream stream = "a".getClass().getResourceAsStream("/s.bin");
            for(int i = 0; i < 3; i++) {
                int size = soundSizes[i << 1];
                soundData[i] = new byte[size];
                readInto(stream, soundData[i], 0, size);
                if(soundData[i] != null) {
                    soundStreams[i] = new ByteArrayInputStream(soundData[i]);
                    soundTypeIndex[i] = (byte)soundSizes[i * 2 + 1];
                    players[i] = Manager.createPlayer(soundStreams[i], soundTypes[soundTypeIndex[i]]);
                    players[i].realize();
                    players[i].prefetch();
                }
            }
            stream.close();

            System.gc();
        } catch (Exception exception) {
            exception.printStackTrace();
	    }
    }

    /**
     * Does nothing when sound is off, the index is negative, the canvas is hidden or any clip is
     * still playing, so a new request never cuts off a running clip. A start failure sets
     * soundError.
     */
    public static void playSound(int index) {
        if(!soundOn || index < 0 || hidden)
            return;
        if(isSoundPlaying())
            return;
        stopSounds();
        try {
            if(players[index] != null) {
                players[index].realize();
                players[index].prefetch();
                players[index].start();
            }
        } catch(Exception exception) {
            soundError = true;
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Stops any player in the STARTED state; exceptions are swallowed.
     */
    private static void stopSounds() {
        try {
            for(int i = 0; i < 3; i++)
                if(players[i] != null && players[i].getState() == Player.STARTED)
                    players[i].stop();

        } catch(Exception exception) { }
    }

    /**
     * Builds 8 bands of 20 rows. Each row's left and right inset is a random 0 to 49, plus 20 per
     * band, plus (row - 10) squared, so rows near the middle reach furthest. Band 0, row 10 can
     * run from 0 to 240; row 0 starts at least 100 in.
     */
    private static void initStars() {
        for(int j = 0, i = 0; j < 8; j++) {
            for(int k = 0; k < 20; k++) {
                int l = k - 10;
                if(l < 0)
                    l = -l;
                l *= l;
                starPoints[i++] = Math.abs(random.nextInt() % 50) + j * 20 + l;
                starPoints[i++] = Math.abs(random.nextInt() % 50) + j * 20 + l;
            }

        }
    }

    /**
     * Draws the given number of bands in barColors order, all on rows 148 to 167, so later bands
     * cover earlier ones. Each unit of spread moves both line ends 10 pixels outward, and a row is
     * skipped once its ends cross.
     */
    private static void drawStars(int bands, int spread) {
        int point = 0;
        for(int band = 0; band < bands; band++) {
            gfx.setColor(barColors[band]);
            for(int row = 0; row < 20; row++) {
                int left = starPoints[point++] - spread * 10;
                int right = 240 - starPoints[point++] + spread * 10;
                if(left < right)
                    gfx.drawLine(left, 148 + row, right, 148 + row);
            }

        }
    }

    /**
     * Reads introStep each frame: step 10 clears and seeds the stars, steps 11 to 19 redraw the
     * band area, and from 19 the overlay is drawn. From step 59 on it opens the startup question
     * exactly as startGame does.
     */
    private static void runIntroScreen() {

        if(introStep == 10 || subState == 0) {
	 	   gfx.setColor(0);
	 	   gfx.fillRect(0, 0, 240, 320);
            subState++;
        } 
	
	if(introStep == 10) initStars();

        if(introStep >= 11 && introStep <= 19) {
            gfx.setColor(0);
            gfx.fillRect(0, 138, 240, 40);
        }

        // Steps 11 to 14 draw 2, 4, 6 and 8 bands with spread 14, 10, 6 and 2. Steps 15 to 18 draw
        // the same counts with spread 2, 4, 6 and 8.
        if(introStep >= 11 && introStep <= 14) drawStars((introStep - 10) * 2, (9 - (introStep - 10) * 2) * 2);
        if(introStep >= 15 && introStep <= 18) drawStars((introStep - 14) * 2, (introStep - 14) * 2);
	
    	if(introStep >= 19 && overlayImage != null)
		gfx.drawImage(overlayImage, 120, 140, Graphics.TOP | Graphics.HCENTER);

	if(introStep >= 59) {
	    selectMenu(5, 1);
	    lockInput(10);
	    menuMode = 0;
	    screenState = 5;
	    subState = 0;
	}
    }


    private static void drawMarquee(final int index, final int mode, final int x,
            final int y, final int height, final boolean erase) {
		gfx.setClip(0, 0, 240, 320);
		if(erase) {
			gfx.setColor(0);
			gfx.fillRect(x, y, 240, height);
		}
		gfx.setColor(0xffffff);
		if(mode == 0) {
			// single line scrolling to the left
			gfx.setClip(marqueeX, y, 240 - marqueeX, fontHeight);
			gfx.drawString(marqueeMessages[index], marqueeX, y, Graphics.TOP | Graphics.LEFT);
			marqueeX -= 4;
			if(marqueeX <= -font.stringWidth(marqueeMessages[index]))
				marqueeX = 240;
		} else {
			// centred paragraph, lines separated by '^'
			if(index == 0) {
				// Message 0 is rebuilt with 2 - levelCount. Example: levelCount 1 gives 1, and the
				// first number in the text is twice that, 2.
				int remaining = 2 - levelCount;
				marqueeMessages[index] = "\u8bd5\u73a9\u7ed3\u675f,\u9700\u652f\u4ed8\u4fe1\u606f\u8d39" + 2 * remaining + "\u5143^\u9700\u53d1\u9001" + remaining + "\u6761\u77ed\u4fe1^2\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)^\u5373\u53ef\u7ec8\u8eab\u514d\u8d39";
			}
			String text = marqueeMessages[index];
			int lineWidth = font.stringWidth(text);
			int lineStart = 0;
			int textLength = text.length();
			int lineX = (240 - lineWidth) >> 1;
			int lineY = y;
			for (int i = 0; i < textLength; i++) {
				if (text.charAt(i) == '^') {
					String line = text.substring(lineStart, i);
					lineX = (240 - font.stringWidth(line)) >> 1;
					gfx.drawString(line, lineX, lineY, Graphics.TOP | Graphics.LEFT);
					i++;
					lineStart = i;
					lineY += fontHeight;
				}
			}
			// With no '^' the whole text goes on one line at the centred x computed from its full
			// width.
			if (lineStart != 0) {
				String rest = text.substring(lineStart, textLength);
				gfx.drawString(rest, (240 - font.stringWidth(rest)) >> 1, lineY, Graphics.TOP | Graphics.LEFT);
			} else
				gfx.drawString(text, lineX, lineY, Graphics.TOP | Graphics.LEFT);
		}
    }
     
	/**
	 * The byte cast keeps values up to 127, which covers every state used, including 99.
	 */
	private static void setScreenState(final int state) {
        screenState = (byte) state;
	}
	private static void setPendingSound(final byte sound) {
		nextSound = sound;
    }

    /**
     * Draws a framed box with a mode-1 marquee and two soft labels. Held left soft starts a send
     * and saves the current state in nextSound before switching to 99; held right soft goes back
     * to the menu.
     */
    private static void drawPurchaseDialog(final int x, final int y, final int frameColor, final int fillColor, final int message, final int height) {
		gfx.setClip(0, 0, 240, 320);
		gfx.setColor(frameColor);
		gfx.fillRect(x, y, 240, height);
		gfx.setColor(fillColor);
		gfx.fillRect(x + 1, y + 1, 238, height - 2);
		gfx.setColor(frameColor);
		gfx.setFont(font);
		drawMarquee(message, 1, 0, y + 6, 0, false);

		// Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, so both labels sit on the box's
		// bottom edge.
		gfx.drawString("\u662f", 1, y + height, 36);
		gfx.drawString("\u5426", 238, y + height, 40);
		// keyState holds keys as held, not only newly pressed ones.
		if((keyState & 0x8000) != 0) {
			confirmPurchase();
			setPendingSound((byte)screenState);
			screenState = 99;
			return;
		}
		if((keyState & 0x10000) != 0) {
			instance.resetToTitle();
			return;
		}
     }

    /**
     * Marks a send in progress and calls progress.start2(); case 99 of renderFrame then waits on
     * progress.
     */
    private static void confirmPurchase() {
        purchaseResult = 1;
        progress.start2();
    }

    /**
     * The first six lookups keep no result. The last five fill term, the channel fields and qq,
     * which loadSmsConfig then assigns again from smsService.
     */
    private static void loadAppProperties() {
        ((MIDlet)cMIDlet.midlet).getAppProperty("SmsCode1");
        ((MIDlet)cMIDlet.midlet).getAppProperty("SmsCode2");
        ((MIDlet)cMIDlet.midlet).getAppProperty("SmsDest1");
        ((MIDlet)cMIDlet.midlet).getAppProperty("SmsDest2");
        ((MIDlet)cMIDlet.midlet).getAppProperty("FreeCode");
        ((MIDlet)cMIDlet.midlet).getAppProperty("FreeDest");
        term = ((MIDlet)cMIDlet.midlet).getAppProperty("Term");
        channelFirst = ((MIDlet)cMIDlet.midlet).getAppProperty("ChannelFirst");
        channelSecond = ((MIDlet)cMIDlet.midlet).getAppProperty("ChannelSecond");
        interChannel = ((MIDlet)cMIDlet.midlet).getAppProperty("InterChannel");
        qq = ((MIDlet)cMIDlet.midlet).getAppProperty("QQ");
    }

    /**
     * Asks smsService for two message targets. Each answer gives the text at [0] and the number at
     * [1], and the text gets the codes and channel fields appended, separated by spaces. A null
     * answer leaves that pair at its default.
     */
    private static void loadSmsConfig() {
        try {
            channelFirst = smsService.getChannelFirst();
            channelSecond = smsService.getChannelSecond();
            interChannel = smsService.getInterChannel();
            term = smsService.getTerm();
            qq = smsService.getQQ();
            String as[] = smsService.requestSMS(1);
            if(as != null) {
                smsPort1 = as[1];
                smsText1 = as[0];
                smsText1 = smsText1 + " " + carrierCode + " " + serviceCode + " " + "Z600" + " " + channelFirst + " " + channelSecond + " " + interChannel + " " + term + " " + qq + " " + "01" + " " + "01" + " " + "Z600";
            }
            as = smsService.requestSMS(2);
            if(as != null) {
                smsPort2 = as[1];
                smsText2 = as[0];
                smsText2 = smsText2 + " " + carrierCode + " " + serviceCode + " " + "Z600" + " " + channelFirst + " " + channelSecond + " " + interChannel + " " + term + " " + qq + " " + "01" + " " + "01" + " " + "Z600";
            }
        } catch(Exception exception) {
            smsPort1 = "106000001";
            smsPort2 = "1060000002";
            smsText2 = "JG 106 001#Z600";
            smsText1 = "63 106 001#Z600";
        }
    }
}
