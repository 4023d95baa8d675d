/*
 * Runs the game's front-end screens as a numbered state machine. The screens are the timed intro
 * images, language and sound pickers, a loading screen, the main menu and its branches, a two-slot
 * name picker and editor, and a paged story intro that ends by starting GameMode. enterState loads
 * sprite sheets, sets the soft-key icons and builds ItemMenu rows for one state. handleInput
 * usually only records pendingState, and updateState applies it at the start of the next update
 * before running per-state timers. paintScreen draws the current state, then the fade-in and exit
 * overlays. State, tick counters, page index and name choices live in static fields shared by all
 * three entry points.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most fields are static, so values such as languageIndex, nameEntered and savedNames stay set
 * when a new MenuMode is created; only the page tables and slideX belong to the instance.
 */
public final class MenuMode extends Modo {
    /**
     * Progress through the key sequence on the about screen (state 12): action 0 moves it 0→2,
     * action 1 moves it 2→4, action 2 moves it 4→6, and action 3 or 4 moves it 6→8 while
     * nameEntered is 0. Keys pressed out of turn are ignored, not reset; only entering states 11
     * or 12 resets it to 0.
     */
    public static byte cheatStep = 0;
    public static int currentState;
    /**
     * Target state recorded by input or timers; updateState compares it with currentState and
     * enters it at the start of the next update.
     */
    public static int pendingState;
    public static int elapsedTicks;
    /**
     * Updates since the current state was entered; enterState resets it to 0, and states 3, 14 and
     * 15 time their animations from it.
     */
    public static int tick;
    /**
     * While 0, state 6 shows one row fewer and the about-screen sequence can still finish; the
     * finished sequence sets it to 1.
     */
    public static byte nameEntered = 0;
    /**
     * Index into Main.textTablePaths, taken from the chosen row in states 1 and 9 and reused
     * whenever the text table is reloaded.
     */
    public static int languageIndex;
    /**
     * When above 0, it rises by one per update and drops to 0 after 19. While it runs, paintScreen
     * draws shrinking black bands and handleInput ignores all keys.
     */
    public static int fadeTimer;
    /**
     * When above 0, it rises by one per update up to 23 and holds there. paintScreen draws growing
     * black bands, and in state 15 a value above 18 starts GameMode.
     */
    public static int exitTimer;
    /**
     * Number of rows built for states 6 and 8; handleInput uses itemCount - 1 to find the last row
     * and itemCount - 2 for the vibration row.
     */
    public static int itemCount;
    /**
     * Text ids for the menu strings are written as stringBase plus an offset, so they follow the
     * position Main.textCount gives.
     */
    public static final byte stringBase = Main.textCount;
    /**
     * Title string id for each state, passed to ItemMenu.init; 5 is used for states that show no
     * distinct title.
     */
    public static final byte[] stringIndexByState = new byte[]{
        5, 5, (byte)(stringBase + 78), 5, 5, 5, 5, 5, 5, 5, (byte)(stringBase + 13), 5, 5, 5, 5, 5
    };
    /**
     * ItemMenu rows for each state; each inner array is one row, and a row with several ids offers
     * several columns, such as the four volume choices in state 8 row 0. States 1 and 9 use ids 0
     * to 4 directly, without stringBase, and state 15's closing menu reuses the state 10 rows.
     */
    public static final byte[][][] menuItems = new byte[][][]{
        null,
        {
            {0}, {1}, {2}, {3}, {4}
        },
        {
            {(byte)(stringBase + 21)}, {(byte)(stringBase + 22)}, {(byte)(stringBase + 23)}, {(byte)(stringBase + 24)}
        },
        null,
        {
            {(byte)(stringBase + 2)}, {(byte)(stringBase + 3)}, {(byte)(stringBase + 10)}, {(byte)(stringBase + 11)}, {(byte)(stringBase + 5)}
        },
        {
            {(byte)(stringBase + 2)}, {(byte)(stringBase + 3)}, {(byte)(stringBase + 10)}, {(byte)(stringBase + 11)}, {(byte)(stringBase + 5)}
        },
        {
            {(byte)(stringBase + 18)}, {(byte)(stringBase + 19)}, {(byte)(stringBase + 58)}, {(byte)(stringBase + 17)}
        },
        {
            {(byte)(stringBase + 0)}, {(byte)(stringBase + 1)}
        },
        {
            {(byte)(stringBase + 21), (byte)(stringBase + 22), (byte)(stringBase + 23), (byte)(stringBase + 24)},
            {(byte)(stringBase + 8), (byte)(stringBase + 9)},
            {(byte)(stringBase + 12)},
            {(byte)(stringBase + 17)}
        },
        {
            {0}, {1}, {2}, {3}, {4}
        },
        {
            {(byte)(stringBase + 0)}, {(byte)(stringBase + 1)}
        },
        null,
        null,
        null,
        null,
        null
    };
    // State to switch to when the back key is pressed, indexed by the current state
    public final byte[] backStates = {
        -1, -1, -1, -1, -1, 10, 5, 6, 5, 8, 
        5, 5, 5, -1, 5, 5
    };
    /**
     * 0 while intro images are showing; set to 2 once the last image has had its time, and the
     * next update then enters state 1.
     */
    public static int introPhase;
    /**
     * Countdown of updates, applied only from state 3 on; the menu music restarts when it reaches
     * 1, and 0 leaves the music alone.
     */
    public static int musicDelay;
    /**
     * Time the current intro image started; each image lasts 2500 ms before introImageIndex
     * advances.
     */
    public static long introStartMillis;
    public static long nowMillis;
    /**
     * Current intro image, clamped to 2; it indexes the three parallel intro arrays below.
     */
    public static int introImageIndex;
    /**
     * Parallel arrays indexed by introImageIndex: the image-cache entry measured for centring, the
     * sprite drawn, and the fill colour behind it; -1 has all RGB bits set, so MIDP setColor gives
     * white.
     */
    public static final byte[] introImageIds = {9, 10, 11};
    public static final byte[] introSpriteIds = {13, 14, 15};
    public static final int[] introBackgroundColors = {-1, 0, 0};
    /**
     * Half the current intro image's size, so the sprite is drawn centred on (88, 110), the middle
     * of the 176 by 220 screen.
     */
    public static int introHalfWidth;
    public static int introHalfHeight;
    /**
     * Current page in help (11), about (12) and the story intro (15); enterState resets it for 11,
     * 12 and 15.
     */
    public static byte pageIndex;
    /**
     * Each row is one about page, a list of text-table ids; paintScreen spaces the lines evenly
     * down the screen, so pages with more ids get tighter spacing.
     */
    public final byte[][] aboutLines = {
        {26, 27, 28}, {(byte)(stringBase + 32), 13, 5, (byte)(stringBase + 33), 14, 5, 29, 13}, {13, 6, 5, 14, 7},
        {(byte)(stringBase + 35), 5, (byte)(stringBase + 36), 8}, {(byte)(stringBase + 37), 5, (byte)(stringBase + 38), 9, 5, (byte)(stringBase + 39),
        10, 5, (byte)(stringBase + 40), 11, 5, (byte)(stringBase + 41), 12}
    };
    /**
     * Its meaning depends on the state. In 7 and 15 it is the y of the wrapped text, where 0 means
     * not yet measured. In 12 it is the line spacing.
     */
    public static int scrollOffset;
    public final int baseOffset = stringBase + 81;
    /**
     * Fourteen help pages of ids for drawWrappedText. The first eight open with baseOffset - 2 and
     * the rest with baseOffset - 1. The bodies run baseOffset + 0 to + 14, with + 11 placed on the
     * last page.
     */
    public final int helpPages[][] = {
        {
            baseOffset - 2, 5, baseOffset + 0
        }, {
            baseOffset - 2, 5, baseOffset + 1
        }, {
            baseOffset - 2, 5, baseOffset + 2
        }, {
            baseOffset - 2, 5, baseOffset + 3
        }, {
            baseOffset - 2, 5, baseOffset + 4
        }, {
            baseOffset - 2, 5, baseOffset + 5
        }, {
            baseOffset - 2, 5, baseOffset + 6
        }, {
            baseOffset - 2, 5, baseOffset + 7
        }, {
            baseOffset - 1, 5, baseOffset + 8, 5, baseOffset + 9
        }, {
            baseOffset - 1, 5, baseOffset + 10
        }, 
        {
            baseOffset - 1, 5, baseOffset + 12
        }, {
            baseOffset - 1, 5, baseOffset + 13
        }, {
            baseOffset - 1, 5, baseOffset + 14
        }, {
            baseOffset - 1, 5, baseOffset + 11
        }
    };
    /**
     * Which of the two name slots state 14 is working on; confirming past slot 1 leaves it at 2
     * and finishes the picker.
     */
    public static byte selectedSlot;
    /**
     * For each slot, the chosen column of nameStringIds and savedNames, kept between 0 and
     * choiceCount - 1 by the modular steps in handleInput.
     */
    public static byte slotChoices[] = {
        0, 0
    };
    /**
     * Text ids of the names offered for each slot; confirming an edited name overwrites the
     * matching text-table entry, so the picker then shows the edited name.
     */
    public static final byte nameStringIds[][];

    /**
     * True while the letter editor is open in state 14; it changes which keys handleInput reads
     * and which half of the screen paintScreen draws.
     */
    public static boolean editingName;
    public static final int choiceCount;

    /**
     * Frame data for the slot pictures: row 0 feeds sheet 8 from slot 0's choice, and row 1 feeds
     * sheet 7 from slot 1's choice.
     */
    public final byte choicePalettes[][] = {
        {
            -1, 3, 4, 5
        }, {
            -1, 0, 1, 2
        }
    };

    public static final byte charHeight;
    public static final byte cursorWidth;
    /**
     * Editor column being changed, kept from 0 to 14 by the left and right checks in handleInput.
     */
    public static int cursorPos;
    /**
     * Positive while up is held and negative while down is held, counting updates; it returns to 0
     * when neither is held.
     */
    public static int scrollDelta;
    /**
     * Width of "W" in font 0, used as the width of every editor cell so the widest letter fits.
     */
    public static final int charSpacing;
    /**
     * Left edge that centres the cells: 14 gaps of charSpacing are taken from 176 and the
     * remainder is halved, e.g. spacing 10 gives (176 - 140) / 2 = 18.
     */
    public static final int charStartX;
    public static char alphabet[];
    /**
     * For each slot and each choice, 15 indices into alphabet that prefill the editor; confirming
     * an edit writes the new indices back here.
     */
    public static byte savedNames[][][] = {
        {
            {
                19, 35, 30, 40, 31, 51, 0, 2, 38, 27, 29, 37, 0, 0, 0
            }, {
                10, 41, 34, 40, 40, 51, 0, 18, 27, 48, 31, 40, 0, 0, 0
            }, {
                4, 49, 35, 33, 34, 46, 0, 19, 27, 42, 49, 27, 46, 31, 44
            }, {
                6, 44, 40, 37, 35, 31, 0, 5, 40, 33, 38, 27, 40, 30, 0
            }
        }, {
            {
                2, 47, 29, 37, 35, 40, 33, 0, 2, 35, 38, 38, 51, 0, 0
            }, {
                1, 44, 46, 32, 47, 38, 0, 4, 41, 30, 33, 31, 44, 0, 0
            }, {
                13, 35, 30, 40, 35, 33, 34, 46, 0, 19, 42, 44, 35, 40, 46
            }, {
                8, 31, 38, 38, 32, 35, 44, 31, 0, 0, 0, 0, 0, 0, 0
            }
        }
    };
    /**
     * The 15 alphabet indices being edited; the up and down keys change the entry at cursorPos
     * with wrap-around.
     */
    public static byte nameChars[] = new byte[15];
    /**
     * Names handed to the game, indexed by slot; they are filled from the text table when the
     * picker is confirmed, from the editor, or by the finished about-screen sequence.
     */
    public static String playerNames[];

    /**
     * Single-entry id list so the state 7 text can go through drawWrappedText like the other
     * pages.
     */
    public final int newGameWarning[] = {
        stringBase + 6
    };
    /**
     * Four story pages shown in order in state 15; the state 9 screen also draws page 2 at the
     * top.
     */
    public final int storyPages[][] = {
        {
            stringBase + 112
        }, {
            stringBase + 115
        }, {
            stringBase + 113
        }, {
            stringBase + 121
        }
    };
    /**
     * Set to -1 when the name screen opens; in state 5 a value of -2 after loading settings slot 0
     * sends row 0 to the name screen instead of state 6.
     */
    public static byte savedStageIndex;
    /**
     * Current x of the sliding sprite 187 in the story intro; it is drawn 2 px left of this value.
     */
    public int slideX;

    public MenuMode(int initialState) {
        // itemCount here reads GameCanvas.vibrationAvailable before state 0 has asked the display for
        // vibration support, so it reflects the flag's earlier value.
        System.out.println("New ModoMenu !!");
        // The menu always starts unpaused; the sound countdown is set to 3 so music starts after
        // two updates once state 3 or later is reached.
        Main.ms_bPausado = false;
        musicDelay = 3;
        Main.setFPS(15);
        itemCount = 0;
        itemCount++;
        if (GameCanvas.vibrationAvailable) {
            itemCount++;
        }
        // The text table is loaded before enterState, because the menu titles and rows are read
        // from it there.
        Main.textTable = Main.Load1DStringArray(Main.textTablePaths[languageIndex], 0);
        // Sheets are requested and frame data is set before updateImageCache; every state below
        // keeps this order so the cache is rebuilt with the new settings.
        Renderer.requestSheets(((new short[]{
                    5, 23
                })));
        Renderer.setFrameData(23, new byte[]{
                    12
                });
        Renderer.updateImageCache();
        enterState(initialState);
    }

    public final void onEnter() {
    }

    private static void setPendingState(int newState) {
        pendingState = newState;
    }

    /**
     * Resets the per-state timers and both soft-key icons, loads resources and menus for newState,
     * and finally sets pendingState and currentState together so updateState does not enter the
     * state again.
     */
    private static void enterState(int newState) {
        tick = 0;
        elapsedTicks = 0;
        exitTimer = 0;
        GameCanvas.leftSoftKeyIcon = 0;
        GameCanvas.rightSoftKeyIcon = 0;
        switch (newState) {
            case 0:
                Renderer.requestSheets(((new short[]{
                            5, 9, 10, 23
                        })));
                Renderer.setFrameData(23, ((new byte[]{
                            12
                        })));
                Renderer.updateImageCache();
                Main.textTable = Main.Load1DStringArray(Main.textTablePaths[languageIndex], 0);
                introStartMillis = System.currentTimeMillis();
                introPhase = 0;
                // Size is read from the cached image for the current index, so the cache must be
                // rebuilt just above before it is measured.
                introHalfWidth = ((Image) Renderer.imageCache[introImageIds[introImageIndex]][0]).getWidth() / 2;
                introHalfHeight = ((Image) Renderer.imageCache[introImageIds[introImageIndex]][0]).getHeight() / 2;
                // MIDP Display.vibrate returns false when the vibrator cannot be controlled, so
                // this call with 0 ms doubles as a support check for the options menu.
                GameCanvas.vibrationAvailable = Main.display.vibrate(0);
                break;

            case 1:
            case 2:
                GameCanvas.leftSoftKeyIcon = 1;
                Renderer.requestSheets(((new short[]{
                            62, 5, 23, 66
                        })));
                Renderer.setFrameData(23, ((new byte[]{
                            12
                        })));
                Renderer.updateImageCache();
                // Both the language list (1) and the sound list (2) come straight from menuItems,
                // placed at (88, 136).
                ItemMenu.init(menuItems[newState], Main.textTable[stringIndexByState[newState]], (short) 88, (short) 136, 0);
                break;

            case 3:
                Renderer.requestSheets(((new short[]{
                            4, 5, 23
                        })));
                Renderer.updateImageCache();
                // Starts the fade-in over the loading screen.
                fadeTimer = 1;
                break;

            case 4:
            case 5:
            case 7:
            case 9:
                // States 5, 7 and 9 get both soft-key icons. State 4 gets none; it starts a fade
                // and prefixes the four volume strings with text stringBase + 7. Those strings
                // appear in menuItems[2] and in the first row of menuItems[8]. The table is
                // changed in place, so the prefix is added again only after a fresh load, as in
                // state 9.
                if (newState != 4) {
                    GameCanvas.leftSoftKeyIcon = 1;
                    GameCanvas.rightSoftKeyIcon = 2;
                } else {
                    fadeTimer = 1;
                    for (int i = 0; i < 4; i++) {
                        String s = Main.textTable[stringBase + 21 + i];
                        Main.textTable[stringBase + 21 + i] = (new StringBuffer()).append(Main.textTable[stringBase + 7]).append(s).toString();
                    }

                }
                Renderer.requestSheets(((new short[]{
                            0, 2, 5, 62, 63, 23
                        })));
                Renderer.setFrameData(23, ((new byte[]{
                            12
                        })));
                Renderer.updateImageCache();
                // Every state in this group resets GameMode.gameType to 0; only the story's
                // closing menu sets it to 2.
                GameMode.gameType = 0;
                ItemMenu.init(menuItems[newState], Main.textTable[stringIndexByState[newState]], (short) 88, (short) 136, 0);
                // Cleared so the first paint of state 7 measures the warning text before it places
                // it.
                if (newState == 7) {
                    scrollOffset = 0;
                }
                break;

            case 6:
                GameCanvas.leftSoftKeyIcon = 1;
                GameCanvas.rightSoftKeyIcon = 2;
                {
                    // menuItems[6] has four rows; the new array always takes rows 0, 1 and 3,
                    // skipping the stringBase+58 entry, and itemCount drops to 3 while nameEntered
                    // is 0. Row 3, back, is always last; with 4 slots a blank row stands before it.
                    itemCount = menuItems[newState].length;
                    if (nameEntered == 0) {
                        itemCount--;
                    }
                    byte newMenuItems[][] = new byte[itemCount][];
                    newMenuItems[0] = menuItems[6][0];
                    newMenuItems[1] = menuItems[6][1];
                    newMenuItems[itemCount - 1] = menuItems[6][3];
                    ItemMenu.init(newMenuItems, Main.textTable[stringIndexByState[newState]], (short) 88, (short) 136, 0);
                }
                break;

            case 8:
                GameCanvas.leftSoftKeyIcon = 1;
                GameCanvas.rightSoftKeyIcon = 2;
                {
                    // Builds one row for sound, a vibration row only when supported, and the row
                    // taken from menuItems[8][2] last. With vibration that gives 3 rows (0 sound,
                    // 1 vibration, 2 last); without it, 2 rows. menuItems[8][3] is never used.
                    itemCount = 1;
                    itemCount++;
                    if (GameCanvas.vibrationAvailable) {
                        itemCount++;
                    }
                    byte newMenuItems[][] = new byte[itemCount][];
                    newMenuItems[0] = menuItems[newState][0];
                    if (GameCanvas.vibrationAvailable) {
                        newMenuItems[itemCount - 2] = menuItems[newState][1];
                    }
                    newMenuItems[itemCount - 1] = menuItems[newState][2];
                    ItemMenu.init(newMenuItems, Main.textTable[stringIndexByState[newState]], (short) 88, (short) 136, 0);
                    int i = 0;
                    int j = 0;
                    // Volume column mirrors the state 2 mapping: level 3 is column 0, level 1 is
                    // column 2, and sound off is column 3; e.g. level 2 gives 3 - 2 = 1.
                    if (GameCanvas.soundOn) {
                        i = 0;
                        j = 3 - GameCanvas.soundLevel;
                    } else {
                        i = 0;
                        j = 3;
                    }
                    ItemMenu.setSelectedIndex(i, j);
                    // Vibration column 0 means on (vibrationOn true), 1 means off.
                    if (GameCanvas.vibrationAvailable) {
                        if (GameCanvas.vibrationOn) {
                            ItemMenu.setSelectedIndex(itemCount - 2, 0);
                        } else {
                            ItemMenu.setSelectedIndex(itemCount - 2, 1);
                        }
                    }
                    break;
                }

            case 10:
                GameCanvas.leftSoftKeyIcon = 1;
                GameCanvas.rightSoftKeyIcon = 2;
                // Same rows as menuItems[10], but with 1 as the last ItemMenu.init argument
                // instead of 0.
                ItemMenu.init(menuItems[newState], Main.textTable[stringIndexByState[newState]], (short) 88, (short) 136, 1);
                break;

            case 11:
            case 12:
                Renderer.requestSheets(((new short[]{
                            62, 2, 5, 23
                        })));
                Renderer.setFrameData(23, ((new byte[]{
                            12
                        })));
                Renderer.updateImageCache();
                // Pages and help show left soft-key icon 3; pageIndex is the page and cheatStep
                // restarts so a sequence cannot carry over between visits.
                GameCanvas.leftSoftKeyIcon = 3;
                GameCanvas.rightSoftKeyIcon = 2;
                pageIndex = 0;
                cheatStep = 0;
                break;

            case 13:
                // Saves settings slot 2 and exits; nothing after this state runs.
                Main.saveSettings(2);
                Main.ms_Main.exitApp();
                break;

            case 14:
                GameCanvas.leftSoftKeyIcon = 1;
                GameCanvas.rightSoftKeyIcon = 2;
                editingName = false;
                // Both slots restart at choice 0 with slot 0 selected, and any earlier edit
                // session is closed.
                slotChoices[0] = slotChoices[1] = 0;
                selectedSlot = 0;
                savedStageIndex = -1;
                Renderer.requestSheets(((new short[]{
                            62, 5, 7, 8, 23
                        })));
                Renderer.updateImageCache();
                break;

            case 15:
                GameCanvas.leftSoftKeyIcon = 3;
                GameCanvas.rightSoftKeyIcon = 2;
                Renderer.requestSheets(((new short[]{
                            62, 5, 23, 60, 61
                        })));
                Renderer.updateImageCache();
                pageIndex = 0;
                scrollOffset = 0;
                // Starts a fade-in if none is running and saves settings slot 0 before the story
                // begins.
                fadeTimer++;
                Main.saveSettings(0);
                break;

            default:
                break;
        }
        pendingState = newState;
        currentState = newState;
    }

    public final void updateState() {
        // Pending transitions are applied before the state logic so a key handled last frame takes
        // effect now.
        if (pendingState != currentState) {
            enterState(pendingState);
        }
        switch (currentState) {
            case 0:
                // Phase 2 was set on an earlier update; this one switches to state 1 and returns
                // at once, so the timers below do not tick.
                if (introPhase == 2) {
                    enterState(1);
                    return;
                }
                nowMillis = System.currentTimeMillis();
                // Each image stays for 2500 ms. Index 0 moves to 1 after 2.5 s and to 2 after 5 s,
                // and index 2 ends the intro after about 7.5 s.
                if (nowMillis - introStartMillis > 2500L) {
                    if (introImageIndex == 2) {
                        introPhase = 2;
                        break;
                    }
                    introStartMillis = System.currentTimeMillis();
                    introImageIndex = Math.min(2, introImageIndex + 1);
                    introHalfWidth = ((Image) Renderer.imageCache[introImageIds[introImageIndex]][0]).getWidth() / 2;
                    introHalfHeight = ((Image) Renderer.imageCache[introImageIds[introImageIndex]][0]).getHeight() / 2;
                }
                break;

            case 3:
                // Loading screen: paintScreen starts the exit bands at tick 60, and after tick 80
                // settings slot 2 is loaded and state 4 follows.
                if (tick > 80) {
                    Main.loadSettings(2);
                    setPendingState(4);
                }
                break;

            case 4:
                // State 4 waits only for its fade to finish, about 19 updates, before moving to
                // state 5.
                if (fadeTimer == 0) {
                    setPendingState(5);
                }
                break;

            case 14:
                // Count how long up/down is held; step once at first press, then every third tick after a delay
                scrollDelta = GameCanvas.isHeld(Canvas.UP, false) ? scrollDelta + 1 : GameCanvas.isHeld(Canvas.DOWN, false) ? scrollDelta - 1 : 0;
                // Up steps to the previous letter on the first held update, and again every third
                // tick once held more than 15 updates. Down does the same toward the next letter.
                // When neither key is held, delta 0 leaves the letter unchanged.
                if (scrollDelta != 1 && (scrollDelta <= 15 || tick % 3 != 0)) {
                    if (scrollDelta != -1 && (scrollDelta >= -15 || tick % 3 != 0)) {
                        break;
                    }
                    nameChars[cursorPos] = (byte) ((nameChars[cursorPos] + 1) % alphabet.length);
                    break;
                }
                // Adding length - 1 modulo length steps back one with wrap-around: index 0 (space)
                // becomes 52, the last entry of the 53-character alphabet.
                nameChars[cursorPos] = (byte) ((nameChars[cursorPos] + (alphabet.length - 1)) % alphabet.length);
                break;

            case 15:
                if (tick == 990000040 && pageIndex < storyPages.length - 1) {
                    tick = 40;
                    scrollOffset = 0;
                    pageIndex++;
                }
                // The closing menu is built once, on the exact update where tick - 40 equals the
                // length of the last page's text. Its y follows that page's scrollOffset.
                if (pageIndex == storyPages.length - 1 && tick - 40 == Main.textTable[storyPages[pageIndex][0]].length()) {
                    ItemMenu.init(menuItems[10], Main.textTable[stringIndexByState[11]], (short) 88, (short) (scrollOffset + 27), 1);
                }
                // exitTimer is started by a pick in the closing menu, so GameMode starts 18
                // updates after that pick.
                if (exitTimer > 18) {
                    GameCanvas.stopSounds();
                    Main.StartMode(new GameMode());
                }
                break;

            default:
                break;
        }
        // Fade runs from 1 to 19 and then clears, and the next update's input is no longer
        // blocked.
        if (fadeTimer > 0) {
            fadeTimer++;
            if (fadeTimer > 19) {
                fadeTimer = 0;
            }
        }
        // Counts up one per update but stops at 23, so the exit bands stay fully drawn until the
        // state changes.
        if (exitTimer > 0) {
            exitTimer++;
            if (exitTimer > 23) {
                exitTimer--;
            }
        }
        // Only from state 3 on: counts down from its start value, and when it reaches 1 the menu
        // music starts again, looping 99 times, once per countdown.
        if (currentState >= 3 && musicDelay > 0) {
            musicDelay--;
            if (musicDelay == 1) {
                GameCanvas.stopSounds();
                GameCanvas.playSound(0, 99);
            }
        }
        // Frame ticks are added up while tick counts updates; both start again at 0 on each state
        // change.
        elapsedTicks += Main.ms_iFrameTicks;
        tick++;
    }

    public final void paintScreen(Graphics graphics1) {
        switch (currentState) {
            case 0:
                graphics1.setColor(0);
                graphics1.fillRect(0, 0, 176, 220);
                // Only the first two intro images are drawn; at index 2 the screen stays black
                // until the intro ends.
                if (introPhase < 2 && introImageIndex < 2) {
                    graphics1.setColor(introBackgroundColors[introImageIndex]);
                    graphics1.fillRect(0, 0, 176, 220);
                    Renderer.drawSprite(introSpriteIds[introImageIndex], 88 - introHalfWidth, 110 - introHalfHeight, 0);
                }
                break;

            case 1:
            case 2:
                paintBackdrop(graphics1, 1);
                ItemMenu.render(graphics1);
                break;

            case 3:
                Renderer.drawSprite(15, 0, 0, 0);
                // The loading screen starts its exit bands at tick 60, 20 updates before
                // updateState leaves at tick 80.
                if (tick == 60) {
                    exitTimer = 1;
                    break;
                }
                break;

            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
                paintBackdrop(graphics1, 0);
                ItemMenu.render(graphics1);
                if (currentState == 9) {
                    // The state 9 screen also draws story page 2 at the top left above its menu.
                    Renderer.drawWrappedText(graphics1, 0, storyPages[2], 0, 0, 159, 11, 0, 0);
                }
                break;

            case 7:
                // On the first paint scrollOffset is 0: the text is drawn once so
                // Renderer.lineCount holds its line count, then the offset centres it around y 69;
                // e.g. 4 lines give 69 - 22 = 47.
                if (scrollOffset != 0) {
                    paintBackdrop(graphics1, 0);
                    ItemMenu.drawHighlight(graphics1, 39, 121);
                    Renderer.drawWrappedText(graphics1, 0, newGameWarning, 8, scrollOffset, 159, 11, 0, -1);
                    ItemMenu.render(graphics1);
                } else {
                    Renderer.drawWrappedText(graphics1, 0, newGameWarning, 8, scrollOffset, 159, 11, 0, 0);
                    scrollOffset = 69 - (Renderer.lineCount * 11) / 2;
                }
                break;
            case 11:
                paintBackdrop(graphics1, 2);
                // Help text wraps at 141 px from (17, 22) with 14 px lines; the footer shows the
                // page as, e.g., "3/14".
                Renderer.drawWrappedText(graphics1, 0, helpPages[pageIndex], 17, 22, 141, 14, 0, -1);
                Renderer.drawText(graphics1, 0, (new StringBuffer()).append(pageIndex + 1).append("/").append(helpPages.length).toString(), 88, 215, 0, 9);
                break;

            case 12:
                int k = 0;
                // Spacing is 220 divided by the line count plus one, and each line sits 5 px above
                // its step. The 3-line first page gets 55 px spacing, with lines at 50, 105 and
                // 160.
                scrollOffset = 220 / (aboutLines[pageIndex].length + 1);
                paintBackdrop(graphics1, 2);
                for (int l = 0; l < aboutLines[pageIndex].length; l++) {
                    Renderer.drawText(graphics1, 0, Main.textTable[aboutLines[pageIndex][l]], 88, (k += scrollOffset) - 5, 0, 1);
                }

                // Blinks while cheatStep is 8, shown 15 of every 20 frames.
                if (cheatStep == 8 && Main.ms_iFrame % 20 < 15) {
                    Renderer.drawText(graphics1, 0, "CHEAT ON", 88, 218, 0, 9);
                }
                break;

            case 14:
                paintBackdrop(graphics1, 2);
                Renderer.drawSprite(7, 88, 110, 0);
                Renderer.drawSprite(8, 88, 110, 0);
                if (editingName) {
                    // The editor panel covers y 128 to 182 with one-pixel lines at top and bottom.
                    graphics1.setColor(31, 37, 22);
                    graphics1.fillRect(0, 128, 176, 54);
                    graphics1.setColor(143, 194, 104);
                    graphics1.fillRect(0, 128, 176, 1);
                    graphics1.fillRect(0, 182, 176, 1);
                    graphics1.setColor(0xffffff);
                    if (Main.ms_iFrame % 6 != 1) {
                        // Two triangles mark the cursor cell, each row 2 px narrower. One points
                        // up from y 141 and one down from just below the letters; e.g. width 8
                        // gives rows of 8, 6, 4 and 2 px. Both are hidden one frame in six.
                        for (int j1 = 0; j1 < cursorWidth / 2; j1++) {
                            graphics1.fillRect((charStartX + charSpacing * cursorPos + j1) - cursorWidth / 2, 141 - j1, cursorWidth - j1 * 2, 1);
                        }

                    }
                    if (Main.ms_iFrame % 6 != 1) {
                        for (int k1 = 0; k1 < cursorWidth / 2; k1++) {
                            graphics1.fillRect((charStartX + charSpacing * cursorPos + k1) - cursorWidth / 2, 146 + charHeight + 5 + k1, cursorWidth - k1 * 2, 1);
                        }

                    }
                    // All 15 cells are drawn, one char each, 1 px right of the cell start.
                    for (int l1 = 0; l1 < 15; l1++) {
                        Renderer.drawText(graphics1, 0, String.valueOf(alphabet[nameChars[l1]]), charStartX + 1 + charSpacing * l1, 146, 0, 1);
                    }

                    Renderer.drawText(graphics1, 0, Main.textTable[stringBase + 97], 88, 110, 0, 1);
                } else {
                    ItemMenu.drawHighlight(graphics1, 129, ItemMenu.highlightHeight);
                    ItemMenu.drawHighlight(graphics1, 165, ItemMenu.highlightHeight);
                    Renderer.drawText(graphics1, 0, Main.textTable[nameStringIds[0][slotChoices[0]]], 88, 128, 0, 1);
                    Renderer.drawText(graphics1, 0, Main.textTable[nameStringIds[1][slotChoices[1]]], 88, 164, 0, 1);
                    Renderer.drawText(graphics1, 0, Main.textTable[stringBase + 60], 88, 111, 0, 1);
                    Renderer.drawText(graphics1, 0, Main.textTable[stringBase + 59], 88, 147, 0, 1);
                    // halfWidth is half the text width plus 3 px, so the arrows sit just outside the
                    // chosen name.
                    int halfWidth = Renderer.stringWidth(0, Main.textTable[nameStringIds[selectedSlot][slotChoices[selectedSlot]]], 0) / 2 + 3;
                    // Arrow y is 128 plus half the highlight minus 1 for slot 0, and 164 plus the
                    // same for slot 1, matching the name rows drawn at 128 and 164.
                    int arrowY = (110 + (18 + 18 * (selectedSlot * 2))) + ItemMenu.highlightHeight / 2 - 1;
                    graphics1.setColor(255, 255, 255);
                    // tick % 16 / 4 runs 0 to 3 and changes every 4 ticks, so both arrows bob up
                    // to 3 px away from the name.
                    graphics1.fillRect((88 - halfWidth) - tick % 16 / 4 - 6, arrowY, 6, 3);
                    graphics1.fillRect(((88 - halfWidth) - tick % 16 / 4) - 7, arrowY + 1, 1, 1);
                    graphics1.fillRect(((88 - halfWidth) - tick % 16 / 4) - 5, arrowY - 1, 1, 5);
                    graphics1.fillRect(88 + halfWidth + tick % 16 / 4, arrowY, 6, 3);
                    graphics1.fillRect(88 + halfWidth + tick % 16 / 4 + 6, arrowY + 1, 1, 1);
                    graphics1.fillRect(88 + halfWidth + tick % 16 / 4 + 4, arrowY - 1, 1, 5);
                    // The hint text built from ids 96 and 97 blinks, shown 12 of every 20 ticks.
                    if (tick % 20 < 12) {
                        Renderer.drawText(graphics1, 0, (new StringBuffer()).append(Main.textTable[stringBase + 96]).append(Main.textTable[stringBase + 97]).toString(), 88, 217, 0, 9);
                    }
                }
                break;

            case 15:
                paintBackdrop(graphics1, 2);
                // Between ticks 20 and 40 the highlight grows about its centre at y 81. At tick 30
                // it is 110 × 10 / 20 = 55 px tall with top 81 - 27 = 54. From tick 40 it stays at
                // 26 to 136.
                if (tick > 20 && tick < 40) {
                    ItemMenu.drawHighlight(graphics1, 81 - ((110 * (tick - 20)) / 20) / 2, ((110 * (tick - 20)) / 20));
                } else if (tick >= 40) {
                    ItemMenu.drawHighlight(graphics1, 26, 110);
                }
                // The state 7 measuring pattern is used again: with scrollOffset 0 the page is
                // drawn once with its last argument 0, then centred on y 81. From tick 41 the text
                // is drawn with tick - 40 as its last argument. The last page is raised 27 px to
                // leave room for the menu.
                if (scrollOffset != 0) {
                    if (tick > 40) {
                        if (pageIndex < storyPages.length - 1) {
                            Renderer.drawWrappedText(graphics1, 1, storyPages[pageIndex], 8, scrollOffset, 159, 11, 0, tick - 40);
                        } else {
                            Renderer.drawWrappedText(graphics1, 1, storyPages[pageIndex], 8, scrollOffset - 27, 159, 11, 0, tick - 40);
                        }
                    }
                } else {
                    Renderer.drawWrappedText(graphics1, 1, storyPages[pageIndex], 11, scrollOffset, 159, 11, 0, 0);
                    scrollOffset = 81 - (Renderer.lineCount * 11) / 2;
                }
                // Entries 3 and 4 of sprite 187's definition place it from the right and bottom
                // edges; startX puts it the same distance off the right edge.
                int spriteY = 220 - Renderer.spriteDefs[187][4];
                int settledX = 176 - Renderer.spriteDefs[187][3];
                int startX = 176 + Renderer.spriteDefs[187][3];
                // At tick 40 the sprite starts off-screen, then each update moves a third of the
                // distance left. For entry 3 = 30 it goes 206, 186, 173, 164, 158, 154, 152, 150,
                // 149, 148. At 148, settledX + 2, integer division gives 0 and this guard also
                // stops the update; the draw at slideX - 2 lands on 146.
                if (slideX != 176 - Renderer.spriteDefs[187][3] + 2) {
                    if (tick == 40) {
                        slideX = startX;
                    }
                    if (tick > 40 && tick < 990000040) {
                        slideX += (settledX - slideX) / 3;
                    }
                }
                if (tick >= 40) {
                    Renderer.drawSprite(187, slideX - 2, spriteY, 0);
                    // Sprite 188 is drawn over 187 for the first 4 of every 40 ticks.
                    if (tick % 40 < 4) {
                        Renderer.drawSprite(188, slideX - 2, spriteY, 0);
                    }
                }
                // Drawn only once tick - 40 is past the text length, one update after updateState
                // built the menu at equality.
                if (pageIndex == storyPages.length - 1 && tick - 40 > Main.textTable[storyPages[pageIndex][0]].length()) {
                    ItemMenu.render(graphics1);
                }
                break;

            default:
                break;
        }
        // Six bands start every 36 px. At fadeTimer 1 each is 36 + 4k tall and covers the screen;
        // each update takes 3 px off, which uncovers the picture.
        if (fadeTimer > 0) {
            graphics1.setColor(0);
            for (int k4 = 0; k4 < 6; k4++) {
                graphics1.fillRect(0, 36 * k4, 176, 36 - (fadeTimer - 1) * 3 + k4 * 4);
            }

        }
        // Exit bands grow 3 px per update from the top of each 36 px band; by 23 they are 69 + 4k
        // tall and cover the whole screen.
        if (exitTimer > 0) {
            graphics1.setColor(0);
            for (int l4 = 0; l4 < 6; l4++) {
                graphics1.fillRect(0, 36 * l4, 176, exitTimer * 3 + l4 * 4);
            }

        }
    }

    /**
     * Backdrop 0 draws animated stripes, sprite 0, a ground strip with moving posts and a cycling
     * sprite at (88, 215). Backdrop 1 draws sprite 12 and then 11, and 2 draws sprite 12 alone.
     * Any other value draws nothing.
     */
    private void paintBackdrop(Graphics gfx, int backdropIndex) {
        int spriteId;
        int x;
        int y;
        if (backdropIndex == 0) {
            paintStripes(gfx, 22, 18, 132, 92);
            Renderer.drawSprite(0, 0, 0, 0);
            gfx.setColor(76, 79, 12);
            gfx.fillRect(0, 184, 176, 2);
            for (int i = 0; i < 6; i++) {
                // Six 2 px posts, 29 px apart, move 8 px per frame and wrap every 176 px.
                gfx.fillRect(176 - ((29 * i + Main.ms_iFrame * 8) % 176), 184, 2, 18);
            }

            // Cycles sprites 193 to 196, changing every second frame.
            spriteId = 193 + (Main.ms_iFrame / 2) % 4;
            x = 88;
            y = 215;
        } else {
            if (backdropIndex == 1) {
                Renderer.drawSprite(12, 0, 0, 0);
                spriteId = 11;
            } else {
                if (backdropIndex != 2) {
                    return;
                }
                spriteId = 12;
            }
            x = 0;
            y = 0;
        }
        Renderer.drawSprite(spriteId, x, y, 0);
    }

    /**
     * Fills a window with vertical stripes whose colour rises across the left half and falls
     * across the right. The pattern scrolls one stripe every two frames, and each channel is
     * clamped to 0..255.
     */
    private static void paintStripes(Graphics graphics1, int x, int y, int width, int height) {
        int color0 = 0x91;
        int color1 = 0xa0;
        int color2 = 0x55;
        int windowWidth = width;
        int stripeWidth = width / 20;
        // Outside state 3 the steps are quartered. For width 132 the stripes are 6 px wide, and
        // the steps are 110/6/4 = 4, 95/6/4 = 3 and 170/6/4 = 7 from the start colour (145, 160,
        // 85).
        int deltaR = 110 / stripeWidth / 2;
        int deltaG = 95 / stripeWidth / 2;
        int deltaB = 170 / stripeWidth / 2;
        if (currentState != 3) {
            deltaR = 110 / stripeWidth / 4;
            deltaG = 95 / stripeWidth / 4;
            deltaB = 170 / stripeWidth / 4;
        }
        // Offset times stripeWidth, taken modulo the window width, shifts every stripe while
        // keeping it inside the window.
        int offset = (Main.ms_iFrame / 2) % 200;
        for (int i = 0; i < windowWidth; i += stripeWidth) {
            if (i < windowWidth / 2) {
                color0 += deltaR;
                color1 += deltaG;
                color2 += deltaB;
            } else {
                color0 -= deltaR;
                color1 -= deltaG;
                color2 -= deltaB;
            }
            if (color0 > 255) {
                color0 = 255;
            }
            if (color0 < 0) {
                color0 = 0;
            }
            if (color1 > 255) {
                color1 = 255;
            }
            if (color1 < 0) {
                color1 = 0;
            }
            if (color2 > 255) {
                color2 = 255;
            }
            if (color2 < 0) {
                color2 = 0;
            }
            graphics1.setColor(color0, color1, color2);
            graphics1.fillRect(x + ((i + windowWidth + offset * stripeWidth) % windowWidth), y, stripeWidth, height);
        }

    }

    public final void handleInput() {
        // No key is read while either fade is running, so a state cannot change halfway through
        // its transition.
        if (fadeTimer > 0 || exitTimer > 0) {
            return;
        }
        // The back key only sets the pending state; a case below may overwrite it in the same
        // frame. While a name is edited, back only ends the edit.
        if ((currentState == 5 || currentState == 6 || currentState == 7 || currentState == 14 && !editingName || currentState == 15 || currentState == 8 || currentState == 9 || currentState == 10 || currentState == 11 || currentState == 12) && Main.isActionPressed(5, true)) {
            setPendingState(backStates[currentState]);
        }
        switch (currentState) {
            case 1:
                ItemMenu.update();
                if (ItemMenu.itemActivated) {
                    // The chosen row is the language; its table is loaded at once so the sound
                    // list in state 2 appears in that language.
                    languageIndex = ItemMenu.currentRow;
                    Main.textTable = Main.Load1DStringArray(Main.textTablePaths[languageIndex], 0);
                    setPendingState(2);
                }
                break;

            case 2:
                ItemMenu.update();
                if (ItemMenu.itemActivated) {
                    // Rows 0 to 2 set volume 3, 2 and 1, and row 3 turns sound off; every pick
                    // then goes to the loading screen.
                    if (ItemMenu.currentRow == 0) {
                        GameCanvas.soundOn = true;
                        GameCanvas.soundLevel = 3;
                    } else if (ItemMenu.currentRow == 1) {
                        GameCanvas.soundOn = true;
                        GameCanvas.soundLevel = 2;
                    } else if (ItemMenu.currentRow == 2) {
                        GameCanvas.soundOn = true;
                        GameCanvas.soundLevel = 1;
                    } else if (ItemMenu.currentRow == 3) {
                        GameCanvas.soundOn = false;
                    }
                    setPendingState(3);
                }
                break;

            case 5:
                ItemMenu.update();
                if (ItemMenu.itemActivated) {
                    if (ItemMenu.currentRow == 0) {
                        // Continues with the existing names only when settings slot 0 loads and
                        // savedStageIndex is not -2; otherwise the name screen (14) opens.
                        setPendingState(Main.loadSettings(0) && savedStageIndex != -2 ? 6 : 14);
                    }
                    // Rows 1 to 4 open states 8, 11, 12 and 10.
                    if (ItemMenu.currentRow == 1) {
                        setPendingState(8);
                    }
                    if (ItemMenu.currentRow == 2) {
                        setPendingState(11);
                    }
                    if (ItemMenu.currentRow == 3) {
                        setPendingState(12);
                    }
                    if (ItemMenu.currentRow == 4) {
                        setPendingState(10);
                    }
                }
                break;

            case 6:
                ItemMenu.update();
                if (ItemMenu.itemActivated) {
                    // Row 0 opens the warning (7), and row 1 starts GameMode at once with gameType
                    // 0. The last row goes back to 5; with four rows the blank third row does
                    // nothing.
                    if (ItemMenu.currentRow == 0) {
                        setPendingState(7);
                    }
                    if (ItemMenu.currentRow == 1) {
                        GameMode.gameType = 0;
                        GameCanvas.stopSounds();
                        Main.StartMode(new GameMode());
                    }
                    if (ItemMenu.currentRow == itemCount - 1) {
                        setPendingState(5);
                    }
                }
                break;

            case 7:
                ItemMenu.update();
                if (ItemMenu.itemActivated) {
                    if (ItemMenu.currentRow == 0) {
                        // Confirming the warning sets GameMode.stageIndex to -1, reloads settings
                        // slot 0 and opens the name screen.
                        GameMode.stageIndex = -1;
                        Main.loadSettings(0);
                        setPendingState(14);
                    }
                    if (ItemMenu.currentRow == 1) {
                        setPendingState(6);
                    }
                }
                break;
            case 8:
                ItemMenu.update();
                // Volume changes apply as soon as the column moves. Music is stopped and
                // musicDelay 15 restarts it 14 updates later. Choosing off sets musicDelay to 0,
                // so it stays silent.
                if (ItemMenu.selectionChanged) {
                    if (ItemMenu.currentRow == 0) {
                        GameCanvas.stopSounds();
                        GameCanvas.soundOn = true;
                        musicDelay = 15;
                        if (ItemMenu.selectedIndex[0] == 0) {
                            GameCanvas.soundLevel = 3;
                        } else if (ItemMenu.selectedIndex[0] == 1) {
                            GameCanvas.soundLevel = 2;
                        } else if (ItemMenu.selectedIndex[0] == 2) {
                            GameCanvas.soundLevel = 1;
                        } else if (ItemMenu.selectedIndex[0] == 3) {
                            GameCanvas.soundOn = false;
                            GameCanvas.soundLevel = 0;
                            musicDelay = 0;
                        }
                    }
                    if (GameCanvas.vibrationAvailable) {
                        // Any selection change on the vibration row flips the flag, without
                        // reading which column is now selected.
                        if (ItemMenu.currentRow == itemCount - 2) {
                            if (GameCanvas.vibrationOn) {
                                GameCanvas.vibrationOn = false;
                            } else {
                                GameCanvas.vibrationOn = true;
                                // Turning the flag on also calls vibrate; turning it off
                                // only clears it.
                                GameCanvas.vibrate();
                            }
                        }
                    }
                }
                // Activating the last row opens the language list (9).
                if (ItemMenu.itemActivated && ItemMenu.currentRow == itemCount - 1) {
                    setPendingState(9);
                }
                break;

            case 9:
                ItemMenu.update();
                if (ItemMenu.itemActivated) {
                    // A fresh table has lost the volume prefix, so it is added again here, as
                    // state 4 does, before returning to 8.
                    languageIndex = ItemMenu.currentRow;
                    Main.textTable = Main.Load1DStringArray(Main.textTablePaths[languageIndex], 0);
                    for (int i = 0; i < 4; i++) {
                        String s = Main.textTable[stringBase + 21 + i];
                        Main.textTable[stringBase + 21 + i] = (new StringBuffer()).append(Main.textTable[stringBase + 7]).append(s).toString();
                    }

                    setPendingState(8);
                }
                break;

            case 10:
                ItemMenu.update();
                if (ItemMenu.itemActivated) {
                    // Row 0 goes to 13, which saves and exits; row 1 returns to the main menu.
                    if (ItemMenu.currentRow == 0) {
                        setPendingState(13);
                    }
                    if (ItemMenu.currentRow == 1) {
                        setPendingState(5);
                    }
                }
                break;

            case 11:
                // Action 2 turns back a page; action 3 or 4 turns forward, and past the last page
                // it returns to backStates[11], which is 5.
                if (Main.isActionPressed(2, true) && pageIndex > 0) {
                    pageIndex--;
                    break;
                }
                if (!Main.isActionPressed(3, true) && !Main.isActionPressed(4, true)) {
                    break;
                }
                if (pageIndex < helpPages.length - 1) {
                    pageIndex++;
                } else {
                    setPendingState(backStates[currentState]);
                }
                break;

            case 12:
                // Page turning and the cheatStep sequence share keys here, so entering the
                // sequence also turns pages and can leave the screen.
                if (Main.isActionPressed(2, true)) {
                    if (pageIndex > 0) {
                        pageIndex--;
                    }
                    if (cheatStep > 3 && cheatStep < 6) {
                        cheatStep++;
                        break;
                    }
                    break;
                }
                if (Main.isActionPressed(3, true) || Main.isActionPressed(4, true)) {
                    if (pageIndex < aboutLines.length - 1) {
                        pageIndex++;
                    } else {
                        setPendingState(backStates[currentState]);
                    }
                    if (cheatStep > 5 && cheatStep < 8 && nameEntered == 0) {
                        cheatStep++;
                        if (cheatStep == 8) {
                            // Sets the stage to the third from last of GameMode.stageEvents, marks
                            // nameEntered, picks choice 0 for both slots with fixed names, and
                            // saves settings slots 0 and 1.
                            GameMode.stageIndex = (byte) ((GameMode.stageEvents.length - 3));
                            nameEntered = 1;
                            slotChoices[0] = 0;
                            slotChoices[1] = 0;
                            playerNames[0] = "Player One";
                            playerNames[1] = "Typhon";
                            Main.saveSettings(0);
                            Main.saveSettings(1);
                        }
                    }
                    break;
                }
                if (Main.isActionPressed(0, true)) {
                    if (cheatStep < 2) {
                        cheatStep++;
                        break;
                    }
                    break;
                }
                if (Main.isActionPressed(1, true) && cheatStep > 1 && cheatStep < 4) {
                    cheatStep++;
                    break;
                }
                break;

            case 14:
                if (!editingName) {
                    // The pound key opens the editor on the selected slot's saved letters for its
                    // current choice, with the cursor at the start.
                    if (GameCanvas.isKeyPressed(Canvas.KEY_POUND, true)) {
                        editingName = true;
                        cursorPos = 0;
                        for (int i = 0; i < 15; i++) {
                            nameChars[i] = savedNames[selectedSlot][slotChoices[selectedSlot]][i];
                        }

                        break;
                    }
                    if (Main.isActionPressed(0, true)) {
                        if (selectedSlot > 0) {
                            selectedSlot--;
                        }
                    } else if (Main.isActionPressed(1, true)) {
                        if (selectedSlot < 1) {
                            selectedSlot++;
                        }
                    } else if (Main.isActionPressed(2, true)) {
                        // Adding choiceCount - 1 modulo choiceCount steps back with wrap-around: 0
                        // becomes 3. The sheets are then rebuilt with both slots' palettes.
                        slotChoices[selectedSlot] = (byte) ((slotChoices[selectedSlot] + choiceCount - 1) % choiceCount);
                        Renderer.requestSheets(((new short[]{
                                    62, 5, 7, 8, 23
                                })));
                        // choicePalettes turns each slot's choice into a palette for its picture; choice 0
                        // maps to -1 in both rows.
                        Renderer.setFrameData(7, ((new byte[]{
                                    choicePalettes[1][slotChoices[1]]
                                })));
                        Renderer.setFrameData(8, ((new byte[]{
                                    choicePalettes[0][slotChoices[0]]
                                })));
                        Renderer.updateImageCache();
                    } else if (Main.isActionPressed(3, true)) {
                        // Steps forward with wrap-around: 3 becomes 0.
                        slotChoices[selectedSlot] = (byte) ((slotChoices[selectedSlot] + choiceCount + 1) % choiceCount);
                        Renderer.requestSheets(((new short[]{
                                    62, 5, 7, 8, 23
                                })));
                        Renderer.setFrameData(7, ((new byte[]{
                                    choicePalettes[1][slotChoices[1]]
                                })));
                        Renderer.setFrameData(8, ((new byte[]{
                                    choicePalettes[0][slotChoices[0]]
                                })));
                        Renderer.updateImageCache();
                    } else if (Main.isActionPressed(4, true)) {
                        // Confirm moves from slot 0 to slot 1; past slot 1 both names are taken
                        // from the text table and the intro (15) opens when gameType is 0.
                        selectedSlot++;
                        if (selectedSlot > 1) {
                            playerNames[0] = Main.textTable[nameStringIds[0][slotChoices[0]]];
                            playerNames[1] = Main.textTable[nameStringIds[1][slotChoices[1]]];
                            if (GameMode.gameType == 0) {
                                setPendingState(15);
                            }
                        }
                    }
                    break;
                }
                if (editingName) {
                    // Back or pound closes the editor without keeping the changes in nameChars.
                    if (Main.isActionPressed(5, true) || GameCanvas.isKeyPressed(Canvas.KEY_POUND, true)) {
                        editingName = false;
                    } else if (GameCanvas.isHeld(Canvas.LEFT, true) && cursorPos > 0) {
                        cursorPos--;
                    } else if (GameCanvas.isHeld(Canvas.RIGHT, true) && cursorPos < 14) {
                        cursorPos++;
                    } else if (Main.isActionPressed(4, true)) {
                        char chars[] = new char[15];
                        for (int j = 0; j < 15; j++) {
                            chars[j] = alphabet[nameChars[j]];
                            savedNames[selectedSlot][slotChoices[selectedSlot]][j] = nameChars[j];
                        }

                        playerNames[selectedSlot] = (new String(chars)).trim();
                        Main.textTable[nameStringIds[selectedSlot][slotChoices[selectedSlot]]] = playerNames[selectedSlot];
                        editingName = false;
                    }
                }
                break;

            case 15:
                // Once the last page has fully appeared, input goes only to the closing menu; row
                // 0 sets gameType 2 and row 1 sets 0, and both start the exit fade.
                if (pageIndex == storyPages.length - 1 && tick - 40 > Main.textTable[storyPages[pageIndex][0]].length()) {
                    ItemMenu.update();
                    if (ItemMenu.itemActivated) {
                        if (ItemMenu.currentRow == 0) {
                            GameMode.gameType = 2;
                            exitTimer++;
                        }
                        if (ItemMenu.currentRow == 1) {
                            GameMode.gameType = 0;
                            exitTimer++;
                        }
                    }
                    break;
                }
                // The first confirm shows the rest of the page at once and snaps the sprite to its
                // resting x. A confirm on a finished page moves to the next one and clears
                // scrollOffset so it is measured again.
                if (Main.isActionPressed(4, true)) {
                    if (tick - 40 < Main.textTable[storyPages[pageIndex][0]].length()) {
                        tick = 40 + Main.textTable[storyPages[pageIndex][0]].length();
                        if (slideX != 176 - Renderer.spriteDefs[187][3] + 2) {
                            slideX = 176 - Renderer.spriteDefs[187][3] + 2;
                        }
                    } else if (pageIndex < storyPages.length - 1) {
                        tick = 40;
                        scrollOffset = 0;
                        pageIndex++;
                    }
                }
                break;

            default:
                break;
        }
    }

    static {
        // Runs when the class loads, so Renderer's font data must already be set up; choiceCount
        // is read from nameStringIds and must come after it.
        nameStringIds = (new byte[][]{
            {
                16, 17, 18, 19
            }, {
                20, 21, 22, 23
            }
        });
        choiceCount = nameStringIds[1].length;
        charHeight = Renderer.maxGlyphHeight[0];
        cursorWidth = Renderer.defaultLineHeight;
        charSpacing = Renderer.stringWidth(0, String.valueOf("W"), 1);
        // Subtracting 14 spacings rather than 15 centres the cells' left edges; letters are drawn
        // 1 px right of each edge.
        charStartX = (176 - charSpacing * 14) / 2;
        // Index 0 is a space, 1..26 are 'A'..'Z', 27..52 are 'a'..'z'
        alphabet = new char[26 + 26 + 1];
        // playerNames gets one entry per choice, but it is indexed by slot.
        playerNames = new String[choiceCount];
        alphabet[0] = ' ';
        for (int i = 1; i < 27; i++) {
            alphabet[i] = (char) (65 + (i - 1));
        }

        for (int j = 27; j < 27 + 26; j++) {
            alphabet[j] = (char) (65 + (j + 5));
        }

        // Starts at 0 when the class loads, so a first visit that skips the name screen does not
        // take the -1 or -2 paths.
        savedStageIndex = 0;
    }
}
