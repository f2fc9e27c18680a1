/*
 * Runs a full-screen MIDP game canvas whose own thread draws every frame: run() calls updateGame()
 * while state is 4 and updateMenu() otherwise, flushes the buffer and sleeps so a frame takes
 * about 46 ms. Most data is static and shared between that thread and the key callbacks, which set
 * and clear the key flags the loop polls. The state number orders the screens: 0 logo, 1 sound
 * question, 7 loading, 2 menu, 8 continue or new game, 6 stage intro, 3 room load, 4 play, 5 help
 * and 9 final pages. init() must run first, and loadInfo(), reached from state 0, allocates what
 * later states use.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Input arrives through keyPressed() and keyReleased(), which GameCanvas calls because the
 * constructor passes false; commandAction() does nothing.
 */
public final class GameView extends GameCanvas implements Runnable, CommandListener {

    // Sound support
    public static AudioPlayer sp;
    /**
     * Slot 0 holds the current intro or story text and is replaced by startStageIntro() and the
     * final pages; slots 1 to 13 are filled once by loadInfo(). The menu reads slots 1 to 5, the
     * typed dialogs 10 to 12 and the loading screen 13.
     */
    public static final StringBuffer[] texts = new StringBuffer[20];
    /**
     * Default font set in loadInfo(); its height is the row step of the menu and the line step of
     * drawTypeText().
     */
    static Font textFont;

    //help screen: text position and text index
    public int helpPos;
    /**
     * helpPos holds the offset where the next help page starts, or -1 once drawTypeText() has
     * reached the end; helpText is the texts slot shown, set to 10 by the menu. strCount plays the
     * same role for the dialogs of states 1 and 8.
     */
    public int helpText;
    //how many chars to type
    public int strCount;

    // pause menu
    public int menuIndex;
    /**
     * Highest selectable menu row; start_continue_menu() sets it to 3 for the four entries, and
     * menuIndex is clamped to 0..maxIndex.
     */
    public int maxIndex;

    /**
     * Used only to quit from the menu; nothing in this class assigns it, so it has to be set from
     * outside before the quit entry is chosen.
     */
    static Startup midlet;
    /**
     * Off-screen Graphics taken at the top of run(); every drawing helper writes through it, so
     * they are called from the game thread after that point.
     */
    static Graphics g = null;

    //loading progress
    static int loadStep = 0;
    /**
     * Counters for the loading screen: loadStep counts loading frames and loadStepMax, set to 5 by
     * loadInfo(), is the last step before the menu opens.
     */
    static int loadStepMax = 0;

    /**
     * Kept so start() creates the loop thread at most once.
     */
    private static Thread mainThread; //game thread

    //exit from game
    public static boolean running = false;

    /**
     * Created in init(); the sprite sheets, tile strips and artwork are read through its
     * loadImage().
     */
    static ImageLoader loader;

    //screen
    public static int screenW, screenH;
    /**
     * Redraw request: screens that paint once per change draw while it is set and clear it
     * afterwards, and key handling sets it again after any change.
     */
    public static boolean screenChanged;

    //keystatus
    public static boolean keyA = false;         //move left
    public static boolean keyD = false;         //move right
    public static boolean keyW = false;         //move up
    public static boolean keyS = false;         //fire key
    public static boolean keyX = false;         //move down 
    /**
     * keyQ and keyE are set by the soft keys or by star and pound; keyReleased() clears both on
     * the release of any key.
     */
    public static boolean keyQ = false;         //key soft left
    public static boolean keyE = false;         //key soft right

    /**
     * The use flags mark a press as consumed, so a held key acts only once; keyReleased() clears
     * them.
     */
    public static boolean useKeyQ = false;      //key soft left handled
    public static boolean useKeyE = false;      //key soft right handled
    /////////////////////////////
    public static boolean useKeyW = false;      //key up pressed [pause menu]
    public static boolean useKeyX = false;      //key down pressed [pause menu]
    /**
     * Held flags for digit keys 0 to 9, indexed by digit; anykey[0] is passed to the hero as its
     * bomb request each play frame.
     */
    public static boolean[] anykey;
    public static boolean[] anytime;
    /////////////////////////////
    public static boolean useKeyS = false;      //fire key pressed [pause menu]

    //some timers
    public static long time2;
    /**
     * time2 is taken at frame start and now after the flush, so now - time2 is the frame's work
     * time that sets the sleep; time1 opens each FPS window and cnt counts the frames in it.
     */
    public static long now;
    public static long start;
    public static long time1;
    public static int cnt;
    public static int FPS;
    public static String text_FPS;

    // game 
    public static byte finalPage;
    /**
     * Written mostly on the game thread; keyReleased() can also move play (4) to the menu (2)
     * through start_continue_menu().
     */
    public static byte state;
    /**
     * Set once a room has been loaded in state 3, so the menu's first entry resumes play instead
     * of starting a game; enterNextRoom() clears it after the last stage.
     */
    public static boolean infoLoaded;

    // images
    static Image titleImg;
    static Image fontImg;

    /**
     * Shared frame counter: the menu counts it down from 300 and reloads 400, while play and the
     * stage intro cycle it through 0 to 100.
     */
    static int animation;

    //map array
    public static int[] mapArray;
    //animation offset, also used as a scratch counter in the menu
    public static int animOffset;

    //text page positions
    static int nextPage;
    /**
     * Paging for texts[0]: pageStart is the offset drawn from and nextPage the value
     * drawTypeText() returned, -1 when the text is finished.
     */
    static int pageStart;

    //animated dialog box
    public static int[] vector;
    /**
     * vector[0..3] hold the dialog's target x, y, width and height and vector[4..7] the box as
     * currently drawn; speedX and speedY are the per-frame steps updateDialog() applies to the
     * current x and y.
     */
    public static int speedX;
    public static int speedY;
    /**
     * Becomes true once the dialog has reached its target size; callers wait for it before typing
     * text or accepting answers.
     */
    public static boolean dialogOpen;

    //view sector
    public static int tileX;
    public static int tileY;
    /**
     * Scratch values of the tile loop in updateGame(), also reused by loadMap().
     */
    public static int tile;

    //personality
    public static Hero players;

    //first visible tile
    public static int view_y;
    /**
     * Top-left visible tile column and row, recomputed each play frame from the hero position and
     * clamped to the map.
     */
    public static int view_x;

    //pixel offsets of the tile grid
    static int offsetXx;
    static int offsetXx2;
    /**
     * Negative pixel offsets of the first visible tile, 0 to -15, so the grid scrolls smoothly
     * between whole tiles; the stage intro reuses offsetYy as its light phase.
     */
    static int offsetYy;

    //visible tiles
    public static int scrollVal;
    /**
     * Visible tile columns and rows, with a spare for partial tiles, set in state 3: a 176 px wide
     * screen gives (192 >> 4) + 1 = 13 columns.
     */
    public static int scrollVal2;

    //camera position in pixels
    public static int cameraX;
    /**
     * World pixel shown at the screen's top-left; sprites are drawn at their world position minus
     * these.
     */
    public static int cameraY;

    public static int Hmap;
    /**
     * Computed in state 3 from the screen size and the 512 px room. For a width of 240: 512 - 120
     * - 0 = 392, and since 240 is a multiple of 16, 392 & 15 = 8 is subtracted to give 384.
     */
    public static int Vmap;

    //tile images
    static Image[] imgs;
    //sprite images
    static Image[] Images;

    //bullets arrays
    static ObjectList bullets;
    //enemies arrays
    static ObjectList enemies;
    //particle arrays
    static ObjectList particles;

    //level progress
    static int stage, substage;
    /**
     * stage runs 1 to 3, reaching 4 only while the final pages are set up, and substage 0 to 7
     * selects the room within the stage; the save fields mirror the last stored values.
     */
    static int saveStage, saveSubstage;
    /**
     * saveSettings() writes these four save fields and loadSettings() reads them back in the same
     * order.
     */
    static int saveAmmo, saveHealth;

    /**
     * Tells state 3 to rebuild the 24 tiles and reload stage art; set for a new stage and cleared
     * once the room has loaded.
     */
    static boolean startGame;
    /**
     * Chosen in state 1 and toggled from the menu; playSoundEffect() plays nothing while it is
     * false.
     */
    static boolean sound = true;

    //soft key codes
    public static int softKeyLeft = 21;
    /**
     * Compared with the absolute key code, so both signs of a reported code match; a value of 0
     * disables the check.
     */
    public static int softKeyRight = 22;


    /**
     * The start time taken here is what state 0 measures its two-second logo against; g and the
     * thread are only set up later by init() and run().
     */
    public GameView() throws IOException {
        super(false);

        infoLoaded = false;

        state = 0;

        screenChanged = true;
        start = System.currentTimeMillis();

        vector = new int[8];

        g = null;
        mainThread = null;
    }

    /**
     * Full-screen mode is set before the size is read so screenW and screenH describe the full
     * canvas; settings load before the thread starts, so the menu sees the saved position.
     */
    final synchronized void init() {
        //full screen
        setFullScreenMode(true);
        
        screenW = getWidth();
        screenH = getHeight();

        loader = new ImageLoader("/pal");

        //load settings
        loadSettings();
        //run from thread
        start();
    }

    /**
     * running must be true before the thread starts, otherwise run() would leave its loop at once.
     */
    private void start() {
        if (mainThread == null) {
            mainThread = new Thread(this);
            running = true;

            screenChanged = true;

            mainThread.start();
        }
    }


    /**
     * g is fetched on this thread before any drawing; each pass draws one frame into the buffer
     * and flushes it.
     */
    public final void run() 
    {
        g = this.getGraphics();

        //FPS
        time1 = System.currentTimeMillis();
        cnt = 0;
        while (running) //main loop
        {
            time2 = System.currentTimeMillis();

            if (state == 4) {
                //actual game here, moving, etc
                updateGame();
            } else {
                updateMenu();
            }

            this.flushGraphics();

            now = System.currentTimeMillis();
            //FPS
            if (now - time1 > 1000) {
                time1 = System.currentTimeMillis();
                FPS = cnt;
                cnt = 0;
            } else {
                cnt++;
            }

            int tick;
            // Sleeps for what remains of a 46 ms frame: 10 ms of work sleeps 36 ms, 43 ms sleeps 3
            // ms, and 44 ms or more still sleeps 2 ms so other threads get time.
            if (now - time2 < 44) {
                tick = 46 - (int) (now - time2);
            } else {
                tick = 2;
            }

            //to drop 100% CPU usage
            try {
                Thread.sleep(tick);
            } catch (InterruptedException e) {
            }
        }
    }


    /**
     * Draws and handles one frame of the non-play screen that state selects. Transitions set state
     * and screenChanged and usually return at once, so the new screen starts on the next frame.
     */
    private void updateMenu() {
        int x;
        switch (state) {

            ///////////////////////////
            // first screen
            ///////////////////////////
            case 0:
                // The size is re-read on each logo frame, and the logo image is loaded and drawn
                // every frame until two seconds have passed since the constructor.
                screenW = getWidth();
                screenH = getHeight();

                g.setColor(0xffffff);
                //clearing to white color
                g.fillRect(0, 0, screenW, screenH);
                g.setColor(0x000000);
                try {
                    //logo
                    g.drawImage(Image.createImage("/lg"), (screenW >> 1) - 50, (screenH >> 1) - 22, Graphics.TOP | Graphics.LEFT);
                } catch (IOException ex) {
                }
                //show logo
                if (now - start > 2000) {
                    //load resources and texts
                    loadInfo();

                    // loadInfo() runs first so font, images and texts exist when state 1 draws;
                    // the dialog targets a 32 px strip starting 48 px above the bottom.
                    initDialog(0, screenH - 48, screenW, 32);
                    state = 1;
                }
                break;

            //////////////////////
            // sound question
            //////////////////////
            case 1:
                x = screenW >> 1;

                // Repaints only while the dialog is still opening or a redraw is requested; once
                // it opens, one last paint types the text and the screen is then left alone.
                if (!dialogOpen || screenChanged) {
                    g.setClip(0, 0, screenW, screenH);
                    clearScreen();

                    //show logo
                    g.drawImage(titleImg, (screenW >> 1) - 64, 0, Graphics.TOP | Graphics.LEFT);

                    updateDialog(false, true);

                    if (dialogOpen) {
                        g.setColor(0xffffff);
                        //init text
                        strCount = drawTypeText(vector[4] + 2, vector[5] + 2, 12, vector[4] + vector[6] - 4, vector[5] + vector[7] - 4, strCount);
                    }

                    //only one time while at this part
                    screenChanged = false;
                }

                // The soft keys answer here even before the dialog is fully open; either answer
                // moves on to the loading screen.
                if (keyQ) {
                    //sound on
                    sound = true;
                    state = 7;
                }
                if (keyE) {
                    //sound off
                    sound = false;
                    state = 7;
                }
                break;

            ///////////////////
            // main menu
            //////////////////
            case 2:
                x = screenW >> 1;
                g.setClip(0, 0, screenW, screenH);
                if (screenChanged) {
                    clearScreen();

                    g.drawImage(titleImg, (screenW >> 1) - 64, 0, Graphics.TOP | Graphics.LEFT);

                    //show menu rect
                    x = (screenW >> 1) - 60;
                    // Rows start at y 68 and step by the font height, so with a 16 px font
                    // menuIndex 2 puts the bar at 100.
                    int menuY = 68 + menuIndex * textFont.getHeight();
                    g.setColor(0x0378c9);
                    //selection
                    g.fillRect(x, menuY, 120, textFont.getHeight());

                    // Both arrows are bottom-aligned in the bar. The left clip shows the first 24
                    // px cell of Images[5]; the right one draws the sheet 24 px left of its clip,
                    // so the second cell shows.
                    int dY = menuY + textFont.getHeight() - 21;
                    x += 2;
                    g.setClip(x, dY, 24, 21);
                    //left arrow
                    g.drawImage(Images[5], x, dY, Graphics.TOP | Graphics.LEFT);
                    g.setClip(x + 92, dY, 24, 21);
                    //right arrow
                    g.drawImage(Images[5], x + 92 - 24, dY, Graphics.TOP | Graphics.LEFT);

                    g.setColor(0xffffff);

                    animOffset = 8;
                    drawText(texts[1].toString(), -1, 68);
                    animOffset += 8;
                    int textY = 68 + textFont.getHeight();
                    drawText(texts[2].toString(), -1, textY);
                    animOffset += 8;
                    textY += textFont.getHeight();
                    // The third row shows the current sound setting, texts[4] when on and texts[5]
                    // when off.
                    if (sound) {
                        drawText(texts[4].toString(), -1, textY);
                    } else {
                        drawText(texts[5].toString(), -1, textY);
                    }
                    animOffset += 8;
                    textY += textFont.getHeight();
                    drawText(texts[3].toString(), -1, textY);
                    animOffset += 8;
                    screenChanged = false;
                }
                //animation
                if (animation > 0) {
                    animation--;
                } else {
                    animation = 333 + 67;
                }

                // Up and down move one row per press: a held key is ignored until released, and
                // the index is clamped rather than wrapped.
                if (keyW && !useKeyW) {
                    useKeyW = true;
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = 0;
                    }
                    screenChanged = true;
                } else if (!keyW) {
                    useKeyW = false;
                }
                if (keyX && !useKeyX) {
                    useKeyX = true;
                    menuIndex++;
                    if (menuIndex > maxIndex) {
                        menuIndex = maxIndex;
                    }
                    screenChanged = true;
                } else if (!keyX) {
                    useKeyX = false;
                }
                if (keyS && !useKeyS) {
                    useKeyS = true;
                    switch (menuIndex) {
                        case 0:
                            // Without a loaded room the game starts from the saved position:
                            // progress past the first room asks continue or new game in state 8,
                            // otherwise the first room starts with its stage intro, where
                            // startStageIntro() overwrites state 3 with 6.
                            if (!infoLoaded) {
                                stage = saveStage;
                                substage = saveSubstage;
                                //new level
                                startGame = true;

                                //set default values
                                players.reset();

                                // Progress counts as saved once the substage is above 0 or the
                                // stage above 1.
                                if (saveSubstage > 0 || saveStage > 1) {
                                    //ask to continue or start a new game
                                    initDialog(0, screenH - 48, screenW, 32);
                                    screenChanged = true;
                                    strCount = 0;
                                    state = 8;
                                } else {
                                    state = 3;

                                    if (substage == 0) {
                                        startStageIntro();
                                    }
                                }
                            } else {
                                //back to the running game
                                animOffset = 0;
                                // Returns to the room already loaded without reloading it, so hero
                                // and enemies keep their positions.
                                state = 4;
                            }

                            screenChanged = true;
                            return;
                        case 1:
                            //help
                            helpPos = 0;
                            helpText = 10;
                            state = 5;
                            screenChanged = true;
                            return;
                        case 2:
                            // The change takes effect at once and stopping the player cuts a sound
                            // in progress; saveSettings() stores only the four progress ints, not
                            // this flag.
                            sound = !sound;
                            if (!sound) {
                                sp.stop();
                            }
                            screenChanged = true;
                            //save set
                            saveSettings();
                            return;
                        case 3:
                            // Progress is written before quitting.
                            saveSettings();
                            midlet.quit();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;

            // Loads the room given by stage and substage and enters play. It runs on every room
            // change and after death, so leftover bullets, enemies and particles are dropped
            // first.
            case 3:
                //move to next level
                clearLists();
                System.gc();

                infoLoaded = true;
                
                if (startGame) {
                    int counter = 0;
                    for (int i = 1; i < 4; i++) {
                        // Same tile build as in startStageIntro(): strips /t<stage>1 to 3 give
                        // imgs[0..23]. Images[0] is released afterwards, before the next resources
                        // load.
                        Images[0] = loader.loadImage("/t" + stage + "" + i);

                        for (int l2 = 0; l2 < 8; l2++) {
                            // Tile images are created on first use and drawn over for later stages
                            // rather than reallocated.
                            if (imgs[counter] == null) {
                                imgs[counter] = Image.createImage(16, 16);
                            }
                            Graphics gx = imgs[counter].getGraphics();

                            // Drawing the strip at x = -16 * l2 puts its l2-th 16 px cell at the
                            // tile's origin; for l2 = 3 the cell from 48 to 63 is copied.
                            gx.drawImage(Images[0], -(l2 << 4), 0, Graphics.TOP | Graphics.LEFT);

                            counter++;
                        }
                    }
                    
                    Images[0] = null;
                    Images[3] = loader.loadImage("/t" + stage + "4");
                    loader.loadImage("/p" + stage);
                }
 
                // loadMap() fills mapArray and places the hero, so the scroll offsets below are
                // taken after it.
                loadMap();

                state = 4;
                startGame = false;

                // The view starts at the top-left; updateGame() recentres on the hero in its first
                // frame.
                view_x = 0;
                view_y = 0;

                scrollVal = (screenW + 16 >> 4) + 1;
                scrollVal2 = (screenH + 16 >> 4) + 1;

                //32*16=512
                Hmap = 512 - (screenW >> 1) - ((screenW - (screenW >> 4 << 4)) << 1);
                if ((screenW & 15) == 0) {
                    Hmap -= (512 - (screenW >> 1)) & 15;
                }

                Vmap = 512 - (screenH >> 1) - ((screenH - (screenH >> 4 << 4)) << 1);
                if ((screenH & 15) == 0) {
                    Vmap -= (512 - (screenH >> 1)) & 15;
                }

                offsetXx = -(Hero.worldX & 0x0F);
                offsetXx2 = -(Hero.worldX & 0x7F);
                offsetYy = -(Hero.worldY & 0x0F);

                // Because enterNextRoom() saves ammo and health on entering a room, a room
                // reloaded after death starts with the values held on entry.
                players.ammo = saveAmmo;
                players.health = saveHealth;

                screenChanged = true;
                // Each loaded room becomes the saved resume point.
                saveSettings();
                break;
            case 5:
                //help screen
                if (screenChanged) {
                    // x serves as the box's top edge here: the 128 px box starts 64 px above the
                    // middle of the screen, so it is centred vertically.
                    x = (screenH >> 1) - 60;

                    //rect
                    drawHelpScreen(4, x - 4, screenW - 8, 128, true);

                    // init text
                    g.setColor(0);
                    // Text starts 36 px in so '#' icons, drawn 28 px left of the pen, fit in the
                    // margin; the result becomes the next page's start or -1.
                    helpPos = drawTypeText(36, x, helpText, screenW - 44, 112, helpPos);
                    screenChanged = false;
                }
                //fire
                if (keyS && !useKeyS) {
                    useKeyS = true;
                    // With text left, fire redraws from the stored offset; after the last page it
                    // resets the offset and opens the menu.
                    if (helpPos >= 0) {
                        //next page
                        screenChanged = true;
                        return;
                    }
                    helpPos = 0;
                    start_continue_menu();
                    return;
                }
                break;
            // Stage intro: the art and a walking figure are redrawn every frame under a dialog
            // whose text pages forward with fire, and after the last page state 3 loads the first
            // room.
            case 6: {
                // stage intro
                int dY;
                g.setClip(0, 0, screenW, screenH);
                g.setColor(0);
                g.fillRect(0, 0, screenW, screenH);

                if (animation < 100) {
                    animation++;
                } else {
                    animation = 0;
                }

                switch (stage) {
                    case 1:
                        x = (screenW >> 1) - 32;
                        dY = (screenH >> 1) - 64;

                        g.setClip(x, dY, 16, 64);
                        g.drawImage(Images[0], x, dY, Graphics.TOP | Graphics.LEFT);
                        g.setClip(x + 16, dY, 48, 64);
                        g.drawImage(Images[0], x + 16, dY, Graphics.TOP | Graphics.LEFT);

                        // Every fourth frame the two 10 px sprites step their frame rows through
                        // 0, 10 and 20.
                        if (animation % 4 == 0) {
                            animOffset += 10;
                            if (animOffset > 20) {
                                animOffset = 0;
                            }
                            players.animFrame += 10;
                            if (players.animFrame > 20) {
                                players.animFrame = 0;
                            }
                        }

                        // The figure walks left two pixels every fourth frame from x 49 to 0, then
                        // jumps back to 49.
                        if (animation % 4 == 0) {
                            if (Hero.worldX > 0) {
                                Hero.worldX -= 2;
                            } else {
                                Hero.worldX = 49;
                            }
                        }

                        x = (screenW >> 1) - 32 + Hero.worldX;
                        dY = (screenH >> 1) - 64 + Hero.worldY;

                        g.setClip(x, dY, 10, 10);
                        // Each 10 x 10 sprite comes from the column at x 48 of Images[0], with the
                        // frame offset choosing its row.
                        g.drawImage(Images[0], x - 48, dY - players.animFrame, Graphics.TOP | Graphics.LEFT);
                        x = (screenW >> 1) - 32 + Hero.worldX + 10;
                        g.setClip(x, dY, 10, 10);
                        g.drawImage(Images[0], x - 48, dY - animOffset, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 2:
                        x = (screenW >> 1) - 32;
                        dY = (screenH >> 1) - 64;

                        g.setClip(x, dY, 48, 64);
                        g.drawImage(Images[0], x, dY, Graphics.TOP | Graphics.LEFT);
                        g.setClip(x + 48, dY, 16, 64);
                        g.drawImage(Images[0], x + 48, dY, Graphics.TOP | Graphics.LEFT);

                        if (animation % 4 == 0) {
                            animOffset += 10;
                            if (animOffset > 20) {
                                animOffset = 0;
                            }
                            players.animFrame += 10;
                            // animFrame climbs from 0 to 50 once, then cycles 30, 40, 50.
                            if (players.animFrame > 50) {
                                players.animFrame = 30;
                            }
                        }

                        if (animation % 2 == 0) {
                            // Every second frame the figure walks right; past x 32 it falls with a
                            // speed rising by one up to 3, stops at y 37, walks on to 64 and
                            // restarts at (-8, 1).
                            if (Hero.worldX > 32) {
                                if (Hero.worldY < 32 + 5) {
                                    Hero.worldY += players.velY;
                                    if (players.velY < 3) {
                                        players.velY++;
                                    }
                                } else {
                                    Hero.worldY = 32 + 5;
                                    players.velY = 0;
                                    if (Hero.worldX >= 64) {
                                        Hero.worldX = -8;
                                        Hero.worldY = 1;
                                    } else {
                                        Hero.worldX += 2;
                                    }
                                }
                            } else {
                                Hero.worldX += 2;
                            }
                        }

                        x = (screenW >> 1) - 32 + Hero.worldX;
                        dY = (screenH >> 1) - 64 + Hero.worldY;

                        g.setClip(x, dY, 10, 10);
                        g.drawImage(Images[0], x - 48, dY - players.animFrame, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 3:
                        x = (screenW >> 1) - 32;
                        dY = (screenH >> 1) - 64;

                        g.setClip(x, dY, 48, 64);
                        g.drawImage(Images[0], x, dY, Graphics.TOP | Graphics.LEFT);
                        g.setClip(x + 48, dY, 16, 64);
                        g.drawImage(Images[0], x + 16, dY, Graphics.TOP | Graphics.LEFT);

                        if (animation % 4 == 0) {
                            animOffset += 10;
                            if (animOffset > 20) {
                                animOffset = 0;
                            }
                            players.animFrame += 10;
                            if (players.animFrame > 50) {
                                players.animFrame = 30;
                            }
                        }

                        if (animation % 2 == 0) {
                            // The figure walks right two pixels every second frame and restarts at
                            // -8 after passing 64.
                            if (Hero.worldX > 64) {
                                Hero.worldX = -8;
                            } else {
                                Hero.worldX += 2;
                            }
                        }

                        x = (screenW >> 1) - 32 + Hero.worldX;
                        dY = (screenH >> 1) - 64 + Hero.worldY;

                        g.setClip(x, dY, 10, 10);
                        g.drawImage(Images[0], x - 48, dY - players.animFrame, Graphics.TOP | Graphics.LEFT);
                        break;
                    default:
                        break;
                }

                //side columns with moving lights
                if (animation % 2 == 0) {
                    x = screenW >> 1;
                    int dX = screenW >> 1;
                    dY = (screenH >> 1) - 64;

                    g.setColor(64<<0, 64<<0, 64<<0);
                    g.setClip(0, 0, screenW,screenH);

                    g.fillRect(x-40,dY,8,64);
                    g.fillRect(x+32,dY,8,64);

                    g.setColor(0xffffff);
                    g.setClip(x-48, dY, x+80, 64);

                    // The white lights move down one pixel per frame in a 16 px cycle, with
                    // offsetYy reused as the phase. startStageIntro() resets it to 0.
                    x = dY;
                    dY = x-offsetYy;
                    offsetYy++;
                    if (offsetYy > 16) {
                        offsetYy -= 16;
                    }
                    for (int k = 5; --k >= 0;) {
                        g.fillRect(dX-38, dY+(k<<4),4,4);
                        g.fillRect(dX+34,dY+(k<<4),4,4);
                    }
                }else{
                    // On odd frames the columns are painted black and no lights are drawn, so
                    // columns and lights blink at half the frame rate.
                    x = screenW >> 1;
                    dY = (screenH >> 1) - 64;

                    g.setColor(0x000000);
                    g.setClip(0, 0, screenW,screenH);
                    //columns
                    g.fillRect(x-40,dY,8,64);
                    g.fillRect(x+32,dY,8,64);
                }

                //draw dialog rect
                updateDialog(true, false);

                if (dialogOpen) {
                    // init text
                    g.setColor(0xffffff);
                    // The whole screen, dialog included, is repainted every frame, so the page is
                    // typed again from pageStart each time.
                    nextPage = drawTypeText(vector[0] + 4, vector[1] + 4, 0, vector[2] - 8, vector[3] - 12, pageStart);
                    // Fire pages forward while nextPage is 0 or more; on the last page it sets
                    // state 3 to load the room.
                    if (keyS && !useKeyS) {
                        useKeyS = true;
                        if (nextPage >= 0) {
                            pageStart = nextPage;
                            return;
                        }
                        //start the level
                        state = 3;
                        return;
                    }
                }
                break;
            }

            case 7: {
                //Loading screen
                g.setClip(0, 0, screenW, screenH);
                clearScreen();

                // The bar is 64 px wide, centred, with its top 18 px above the bottom edge.
                x = (screenW >> 1) - 32;
                int y = screenH - 18;

                //draw logo
                g.drawImage(titleImg, (screenW >> 1) - 64, 0, Graphics.TOP | Graphics.LEFT);

                //text here
                g.setColor(0xffffff);
                drawText(texts[13].toString(), -1, 100);

                int wm = 0;
                try {
                    // Scales the load step against loadStepMax into a bar width out of 64
                    // pixels. With a max of 5: step 1 gives 1000/50 = 20, then 100/20 = 5, then
                    // 64/5 = 12 px; step 2 gives 32 px; steps 3 and up give 64 px. At step 0 the
                    // middle division is by zero, the catch swallows it, and the bar stays 0 wide.
                    int sz1 = loadStep * 1000 / (loadStepMax * 10);
                    sz1 = (100 / sz1);
                    wm = 64 / sz1;

                } catch (Exception e) {
                }
                g.setClip(0, 0, screenW, screenH);

                //progress bar
                g.setColor(0xff8000);
                g.fillRect(x, y + 1, wm, 3);
                g.setColor(0xd74e00);
                g.fillRect(x, y + 3, wm, 3);
                g.setColor(0x000000);
                g.drawRect(x, y, 64, 6);

                // One pair of resources is loaded per frame, so the progress bar gets redrawn
                // between loads. Step numbers must stay below loadStepMax for every image to
                // be loaded.
                switch (loadStep) {
                    case 0:
                        Images[4] = loader.loadImage("/legs1");
                        Images[5] = loader.loadImage("/player");
                        break;
                    case 1:
                        Images[6] = loader.loadImage("/fx");
                        Images[7] = loader.loadImage("/a01");
                        break;
                    case 2:
                        Images[8] = loader.loadImage("/cape");
                        Images[9] = loader.loadImage("/a02");
                        break;
                    case 3:
                        Images[10] = loader.loadImage("/a03");
                        Images[11] = loader.loadImage("/a04");
                        break;
                    case 4:
                        Images[14] = loader.loadImage("/mnu");
                        break;
                    default:
                        break;
                }
                loadStep++;
                // Leaves the loading screen only after every step up to loadStepMax has run.
                // If fire is still held, useKeyS is set so that the held press does not also
                // select the first menu entry.
                if (loadStep > loadStepMax) {
                    strCount = 0;

                    screenChanged = true;

                    if (keyS) {
                        useKeyS = true;
                    } else {
                        useKeyS = false;
                    }

                    start_continue_menu();
                    return;
                }
                break;
            }

            //////////
            //continue or new game
            ////////
            case 8:
                if (!dialogOpen || screenChanged) {
                    g.setClip(0, 0, screenW, screenH);
                    clearScreen();

                    x = screenW >> 1;
                    //show logo
                    g.drawImage(titleImg, (screenW >> 1) - 64, 0, Graphics.TOP | Graphics.LEFT);

                    updateDialog(false, true);

                    if (dialogOpen) {
                        g.setColor(0xffffff);
                        //init text
                        strCount = drawTypeText(vector[4] + 2, vector[5] + 2, 11, vector[4] + vector[6] - 4, vector[5] + vector[7] - 4, strCount);
                    }

                    //only one time while at this part
                    screenChanged = false;
                }
                // Unlike state 1, answers count only after the dialog has opened.
                if (dialogOpen) {
                    if (keyQ) {
                        //continue saved game
                        substage = saveSubstage;
                        stage = saveStage;
                        // A saved stage past 3 restarts from the first room of stage 1.
                        if (stage > 3) {
                            stage = 1;
                            substage = 0;
                        }

                        state = 3;

                        if (substage == 0) {
                            startStageIntro();
                        }

                        // useKeyQ stays set while the soft key is held, so when play begins the
                        // same press does not open the pause menu; keyReleased() clears it.
                        useKeyQ = true;
                    }
                }
                if (dialogOpen) {
                    if (keyE) {
                        //new game
                        substage = 0;
                        stage = 1;
                        // Resetting the saved ammo and health makes state 3 give the hero 8 and 5
                        // for the new game.
                        saveAmmo = 8;
                        saveHealth = 5;
                        startStageIntro();
                        useKeyE = true;
                        return;
                    }
                }
                break;

            //////////////////////
            // final story pages with pictures
            //////////////////////
            case 9:
                x = screenW >> 1;

                if (screenChanged) {
                    g.setClip(0, 0, screenW, screenH);
                    g.setColor(0x000000);
                    g.fillRect(0, 0, screenW, screenH);

                    // x centres the 96 px picture; y puts its top 80 px above the middle and is
                    // clamped to 0 on short screens. The top 80 px hold picture and frame, the
                    // bottom 48 px the text.
                    x = (screenW >> 1) - 32 - 16;
                    int y = (screenH >> 1) - 64 - 16;
                    if (y < 0) {
                        y = 0;
                    }

                    //3x3 background tiles
                    int xx, yy;
                    switch (finalPage) {
                        // Each page starts with a 3 x 3 grid of 32 px cells, every cell showing
                        // the top-left 32 x 32 of Images[0].
                        case 0:
                            for (yy = 3; --yy >= 0;) {
                                for (xx = 3; --xx >= 0;) {
                                    g.setClip(x + (xx << 5), y + (yy << 5), 32, 32);
                                    g.drawImage(Images[0], x + (xx << 5), y + (yy << 5), Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            g.setClip(x, y, 96, 48 - 32);

                            // Page 0 lays a row of tiles along the top: slot 2 uses imgs[2], slot
                            // 4 imgs[0], slot 3 stays empty and the rest use imgs[1].
                            for (int i = 6; --i >= 0;) {
                                if (i == 2 ) {
                                    g.drawImage(imgs[2], x + (i << 4), y, Graphics.TOP | Graphics.LEFT);
                                } else if ( i == 4 ) {
                                    g.drawImage(imgs[0], x + (i << 4), y, Graphics.TOP | Graphics.LEFT);
                                } else if ( i != 3 ) {
                                    g.drawImage(imgs[1], x + (i << 4), y, Graphics.TOP | Graphics.LEFT);
                                }
                            }

                            drawActor(x + 36, y + 48, 82, 0, 1, false, 2);
                            break;
                        case 1:
                            for (yy = 3; --yy >= 0;) {
                                for (xx = 3; --xx >= 0;) {
                                    g.setClip(x + (xx << 5), y + (yy << 5), 32, 32);
                                    g.drawImage(Images[0], x + (xx << 5), y + (yy << 5), Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            // Pages 1 to 5 lay imgs[1] along a row 64 px down instead.
                            g.setClip(x, y + 64, 96, 48 - 32);

                            for (int i = 6; --i >= 0;) {
                                g.drawImage(imgs[1], x + (i << 4), y + 64, Graphics.TOP | Graphics.LEFT);
                            }

                            g.setClip(x + 48, y + 16, 32, 32);
                            g.drawImage(Images[3], x + 48, y + 16, Graphics.TOP | Graphics.LEFT);

                            drawActor(x + 24, y + 40, 0, 0, 1, false, 0);
                            break;
                        case 2:
                            for (yy = 3; --yy >= 0;) {
                                for (xx = 3; --xx >= 0;) {
                                    g.setClip(x + (xx << 5), y + (yy << 5), 32, 32);
                                    g.drawImage(Images[0], x + (xx << 5), y + (yy << 5), Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            g.setClip(x, y + 64, 96, 48 - 32);

                            for (int i = 6; --i >= 0;) {
                                g.drawImage(imgs[1], x + (i << 4), y + 64, Graphics.TOP | Graphics.LEFT);
                            }

                            g.setClip(x + 48, y + 16, 32, 32);
                            g.drawImage(Images[3], x + 16, y + 16, Graphics.TOP | Graphics.LEFT);

                            drawActor(x + 24, y + 40, 0, 0, 1, true, 5);
                            break;
                        case 3:
                            for (yy = 3; --yy >= 0;) {
                                for (xx = 3; --xx >= 0;) {
                                    g.setClip(x + (xx << 5), y + (yy << 5), 32, 32);
                                    g.drawImage(Images[0], x + (xx << 5), y + (yy << 5), Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            g.setClip(x, y + 64, 96, 48 - 32);

                            for (int i = 6; --i >= 0;) {
                                g.drawImage(imgs[1], x + (i << 4), y + 64, Graphics.TOP | Graphics.LEFT);
                            }

                            g.setClip(x, y + 16, 32, 32);
                            g.drawImage(Images[3], x - 32, y + 16, Graphics.TOP | Graphics.LEFT);

                            g.setClip(x + 48, y + 40, 24, 48 - 24);
                            g.drawImage(Images[3], x + 48, y + 40 - 32, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 4:
                            for (yy = 3; --yy >= 0;) {
                                for (xx = 3; --xx >= 0;) {
                                    g.setClip(x + (xx << 5), y + (yy << 5), 32, 32);
                                    g.drawImage(Images[0], x + (xx << 5), y + (yy << 5), Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            g.setClip(x, y + 64, 96, 48 - 32);

                            for (int i = 6; --i >= 0;) {
                                g.drawImage(imgs[1], x + (i << 4), y + 64, Graphics.TOP | Graphics.LEFT);
                            }

                            g.setClip(x + 48 + 8, y + 40, 24, 48 - 24);
                            g.drawImage(Images[3], x + 32, y + 40 - 32, Graphics.TOP | Graphics.LEFT);

                            drawActor(x + 24, y + 40, 14, 0, 1, false, 0);
                            break;
                        case 5:
                            for (yy = 3; --yy >= 0;) {
                                for (xx = 3; --xx >= 0;) {
                                    g.setClip(x + (xx << 5), y + (yy << 5), 32, 32);
                                    g.drawImage(Images[0], x + (xx << 5), y + (yy << 5), Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            g.setClip(x, y + 64, 96, 48 - 32);

                            for (int i = 6; --i >= 0;) {
                                g.drawImage(imgs[1], x + (i << 4), y + 64, Graphics.TOP | Graphics.LEFT);
                            }

                            g.setClip(x + 36, y + 48 - 14, 24, 48 - 24);
                            g.drawImage(Images[6], x + 36, y + 48 - 14, Graphics.TOP | Graphics.LEFT);

                            g.setClip(x + 56, y + 40 - 20, 24, 48 - 24);
                            g.drawImage(Images[3], x + 32, y + 20 - 32, Graphics.TOP | Graphics.LEFT);

                            drawActor(x + 12, y + 40, 0, 0, 1, false, 1);
                            break;

                        // Page 6 matches no case, so only the frame and its text are drawn.
                        default:
                            break;
                    }

                    //white frame and text area
                    g.setClip(0, 0, screenW, screenH);
                    // The frame covers 5 px on three sides of the picture plus the 48 px text area
                    // below it, where the text is typed in black.
                    g.setColor(0xffffff);

                    g.fillRect(x, y, 96, 5);	//top
                    g.fillRect(x, y, 5, 80);	//left
                    g.fillRect(x + 96 - 5, y, 5, 80);	//right
                    g.fillRect(x, y + 80, 96, 48);	//down

                    // init text
                    g.setColor(0);
                    nextPage = drawTypeText(x + 2, y + 82, 0, 92, 48 - 10, pageStart);

                    screenChanged = false;
                }

                //pressed select on stage
                if (keyS && !useKeyS) {
                    useKeyS = true;
                    if (nextPage >= 0) {
                        pageStart = nextPage;
                        screenChanged = true;
                        return;
                    }
                    // The story runs pages 0 to 6, with texts 17 + finalPage. The seventh press
                    // returns to the menu.
                    finalPage++;
                    if (finalPage == 7) {
                        //create menu
                        start_continue_menu();
                        return;
                    }
                    // The next page's text replaces slot 0 and paging restarts at its beginning.
                    texts[0] = null;
                    texts[0] = new StringBuffer(locText("/loc", 17 + finalPage));
                    pageStart = 0;
                    nextPage = 0;
                    screenChanged = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * One play frame: feeds input into the hero, sets the camera, draws tiles while spawning
     * enemies from map cells as they come into view, updates enemies, hero, bullets and particles,
     * then draws the status bar. Leaving the room ends the frame early.
     */
    private void updateGame() {
        animation++;
        if (animation > 100) {
            animation = 0;
        }
        // Soft keys open the pause menu unless the press was already consumed.
        if (keyQ && !useKeyQ) {
            start_continue_menu();
        }
        if (keyE && !useKeyE) {
            start_continue_menu();
        }
        // Input reaches the hero only while deathTimer is 0; at 1, state 3 reloads the room.
        if (players.deathTimer == 0) {
            players.upPressed = keyW;
            players.downPressed = keyX;
            players.bombRequested = anykey[0];
            //jump
            if (keyW && players.standing) {
                // The jump sets an upward speed of 10 that the gravity step below reduces by one
                // per frame, with falling capped at 13.
                players.velY = -10;
            }
            // The use flag and fireCooldown both limit firing. A held key fires once; releasing key
            // 5 or fire clears useKeyS. The shot animation still plays when ammo is 0.
            if (keyS && !useKeyS && players.fireCooldown == 0 && !players.climbing) {
                useKeyS = true;
                // cooldown also draws the shooting overlay on the legs while it stays above 0.
                players.fireCooldown = 7;
                players.cooldown = 14;
                if (players.ammo > 0) {
                    if (Hero.facing > 0) {
                        // Shots start 4 px below worldY, 12 px to the right when facing right and
                        // at worldX otherwise, with the speed argument carrying the direction's
                        // sign.
                        bullets.add(new Sprite(0, (byte) 0, Hero.worldX + 12, Hero.worldY + 4, 12, 0));
                    } else {
                        bullets.add(new Sprite(0, (byte) 0, Hero.worldX, Hero.worldY + 4, -12, 0));
                    }
                    players.ammo--;
                }
            } else if (keyA) {
                // In stage 2, off ladders and platforms, speed changes by one per frame up to 2;
                // elsewhere walking sets it to 2 or -2 at once.
                if (stage == 2 && !players.climbing && !players.onPlatform) {
                    players.sliding = false;
                    if (players.velX > -2) {
                        players.velX--;
                    }
                } else {
                    players.velX = -2;
                }
            } else if (keyD) {
                if (stage == 2 && !players.climbing && !players.onPlatform) {
                    players.sliding = false;
                    if (players.velX < 2) {
                        players.velX++;
                    }
                } else {
                    players.velX = 2;
                }
            } else if (stage == 2 && !players.climbing && !players.onPlatform) {
                //slow down gradually in world 2
                if (animation % 8 == 0) {
                    // With no direction key, speed decays by one every eighth frame here while
                    // sliding is set, but by one each frame in the other stages.
                    players.sliding = true;
                    if (players.velX > 0) {
                        players.velX--;
                    } else if (players.velX < 0) {
                        players.velX++;
                    } else if (players.velX == 0) {
                        players.sliding = false;
                    }
                }
            } else if (players.velX > 0) {
                players.velX--;
            } else if (players.velX < 0) {
                players.velX++;
            }
            //gravity
            if (players.velY < 13) {
                players.velY++;
            }
            // Centres the view on the hero: with 13 columns and the hero at x 200 (tile 12),
            // view_x = 12 - 6 + 2 = 8. At the map's far edge view_x is held at 32 - scrollVal with
            // a fixed pixel offset.
            view_x = (Hero.worldX >> 4) - (scrollVal >> 1) + 2;
            view_y = (Hero.worldY >> 4) - (scrollVal2 >> 1) + 1;
            if (view_x < 0) {
                view_x = 0;
            } else if (32 - view_x < scrollVal) {
                view_x = 32 - scrollVal;
                offsetXx = -16 + (screenW - (screenW >> 4 << 4));
            } else {
                offsetXx = -(Hero.worldX & 0xf);
                offsetXx2 = -(Hero.worldX & 0x7f);
            }
            if (view_y < 0) {
                view_y = 0;
            } else if (33 - view_y < scrollVal2) {
                view_y = 33 - scrollVal2;
                offsetYy = -16 + (screenH - (screenH >> 4 << 4));
            } else {
                offsetYy = -(Hero.worldY & 0xf);
            }
        } else if (players.deathTimer == 1) {
            state = 3;
        }
        g.setClip(0, 0, screenW, screenH);
        //background color of the world
        switch (stage) {
            case 1:
                g.setColor(75, 88, 107);
                g.fillRect(0, 0, screenW, screenH);
                break;
            case 2:
                g.setColor(31, 35, 13);
                g.fillRect(0, 0, screenW, screenH);
                break;
            case 3:
                g.setColor(228, 211, 185);
                g.fillRect(0, 0, screenW, screenH);
                break;
            default:
                break;
        }
        try {
            // Screen position is world position minus camera for every sprite drawn below.
            cameraX = (view_x << 4) - offsetXx;
            cameraY = (view_y << 4) - offsetYy;
            g.setClip(0, 0, screenW, screenH);
            // Tiles are drawn from the bottom-right backwards; each position is stepped back 16 px
            // before drawing, so row r lands at offsetYy + 16 * r.
            int tileScreenY = offsetYy + (scrollVal2 << 4);
            int row = scrollVal2;
            while (--row >= 0) {
                tileY = row + view_y;
                tileScreenY -= 16;
                int tileScreenX = offsetXx + (scrollVal << 4);
                int col = scrollVal;
                while (--col >= 0) {
                    tileScreenX -= 16;
                    tileX = view_x + col;
                    // Only cells inside the 32 x 32 map are read. The index x + y * 32 matches the
                    // layout written by readMapFile.
                    if (tileX < 32 && tileY < 32 && tileX >= 0 && tileY >= 0) {
                        tile = mapArray[tileX + (tileY << 5)];
                        // Values above 32 are spawn markers: spawnEnemy() creates the object,
                        // writes 0xff into the cell and returns it, so each marker spawns once per
                        // room load; values 41 to 44 stay in the map and draw nothing.
                        if (tile > 32) {
                            tile = spawnEnemy(tile, tileX, tileY);
                        }
                        // loadMap() turns 25 to 32 into 0xff, which leaves 1 to 24 here, mapping
                        // to imgs[0] through imgs[23].
                        if (tile != 0 && tile < 33) {
                            if (tile > 100) {
                                tile -= 100;
                            }
                            tile--;
                            g.drawImage(imgs[tile], tileScreenX, tileScreenY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
            // Cleared before enemies and hero update, so it is true afterwards only if set again
            // during this frame.
            players.climbing = false;
            updateEnemies();
            players.update();
            int heroX = Hero.worldX;
            int heroY = Hero.worldY;
            //hero left the room
            if (players.deathTimer == 0 && (heroX > 480 || heroY > 464 || heroX < 12 || heroY < 4)) {
                enterNextRoom();
                playSoundEffect(6);
                return;
            }
            int dX = heroX - cameraX;
            int dY = heroY - cameraY;
            // On a ladder one 24 x 24 frame shows, switching every 8 px of height: worldY 36 gives
            // 4 and shows the sheet's second cell, worldY 44 gives 12 and shows the first.
            if (players.climbing) {
                g.setClip(dX, dY, 24, 24);
                if (Hero.worldY % 16 < 8) {
                    g.drawImage(Images[5], dX - 24, dY - 37, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(Images[5], dX, dY - 37, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                // Same layout as drawActor(): frames 14 and 42 lift the body 2 px, pose picks the
                // body column, the legs sit 16 px below the body top with animFrame as their row,
                // and the row at 70 is drawn over them while cooldown is above 0.
                if (players.animFrame == 14 || players.animFrame == 42) {
                    dY -= 2;
                }
                dY -= 6;
                g.setClip(dX, dY, 24, 21);
                g.drawImage(Images[5], dX - players.pose, dY, Graphics.TOP | Graphics.LEFT);
                dY += 11;
                dY += 5;
                g.setClip(dX, dY, 24, 14);
                g.drawImage(Images[4], dX - players.pose, dY - players.animFrame, Graphics.TOP | Graphics.LEFT);
                if (players.cooldown > 0) {
                    g.setClip(dX, dY, 24, 12);
                    g.drawImage(Images[4], dX - players.pose, dY - 70, Graphics.TOP | Graphics.LEFT);
                }
            }
            updateBullets();
            updateParticles();
        } catch (Exception e) {
            System.out.println(e);
        }
        //status icons and counters
        g.setClip(8, 2, 4, 8);
        // Both status icons switch to another cell of fontImg while the hero is invulnerable.
        if (players.invulnerable > 0) {
            g.drawImage(fontImg, -17, -8, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(fontImg, -1, -8, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(16, 2, 8, 10);
        // Digits are 8 px cells: drawing the strip at 16 - value * 8 shows cell value inside the
        // clip, so ammo 3 places the image at -8 and shows its columns 24 to 31.
        g.drawImage(fontImg, 16 - (players.ammo << 3), 2, Graphics.TOP | Graphics.LEFT);
        int x = screenW - 40;
        g.setClip(x, 2, 8, 8);
        if (players.invulnerable > 0) {
            g.drawImage(fontImg, x - 32, -8, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(fontImg, x - 16, -8, Graphics.TOP | Graphics.LEFT);
        }
        x += 8;
        g.setClip(x, 2, 8, 10);
        g.drawImage(fontImg, x - (players.health << 3), 2, Graphics.TOP | Graphics.LEFT);
        g.setColor(255, 255, 255);
        text_FPS = Integer.toString(FPS);
        g.drawString(text_FPS + "fps", screenW - 32, 16, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Ends the game: run() leaves its loop after finishing the current frame, and the object lists
     * are emptied first.
     */
    public static void stop() {
        clearLists();
        //clear garbage
        System.gc();
        //EXIT
        running = false;
    }

    /**
     * Runs on the UI thread and only sets flags the loop reads next frame. Digits 1, 3, 7 and 9
     * set two directions at once (1 is left and up), and the game-action mapping applies too, so
     * one key can set flags through both.
     */
    protected final void keyPressed(int key) 
    {
        if (softKeyLeft != 0) {
            if ((Math.abs(key) == softKeyLeft || key == KEY_STAR)) {
                keyQ = true;
            }
        }
        if (softKeyRight != 0) {
            if ((Math.abs(key) == softKeyRight || key == KEY_POUND)) {
                keyE = true;
            }
        }

        switch (key) {
            case KEY_NUM0:
                anykey[0] = true;
                break;
            case KEY_NUM1:
                keyA = true;
                keyW = true;
                anykey[1] = true;
                break;
            case KEY_NUM2:
                keyW = true;
                anykey[2] = true;
                break;
            case KEY_NUM3:
                keyD = true;
                keyW = true;
                anykey[3] = true;
                break;
            case KEY_NUM4:
                keyA = true;
                anykey[4] = true;
                break;
            case KEY_NUM5:
                keyS = true;
                anykey[5] = true;
                break;
            case KEY_NUM6:
                keyD = true;
                anykey[6] = true;
                break;
            case KEY_NUM7:
                keyA = true;
                keyX = true;
                anykey[7] = true;
                break;
            case KEY_NUM8:
                keyX = true;
                anykey[8] = true;
                break;
            case KEY_NUM9:
                keyD = true;
                keyX = true;
                anykey[9] = true;
                break;
        }

        switch (this.getGameAction(key)) {
            case LEFT:
                keyA = true;
                break;
            case RIGHT:
                keyD = true;
                break;
            case UP:
                keyW = true;
                break;
            case DOWN:
                keyX = true;
                break;
            case FIRE:
                keyS = true;
                break;
        }
    }

    
    /**
     * Releasing any key clears both soft-key flags and their use flags. Releasing 5 or the fire
     * action also clears useKeyS, which re-arms firing and menu selection.
     */
    protected final void keyReleased(int key) 
    {
        //star opens the menu while playing
        if (key == KEY_STAR && state == 4) {
            start_continue_menu();
        }

        //release
        keyQ = false;
        useKeyQ = false;
        keyE = false;
        useKeyE = false;

        if (key == KEY_NUM0) {
            anykey[0] = false;
            anytime[0]=false;
        }
        if (key == KEY_NUM1) {
            anytime[1]=false;
            keyA = false;
            keyW = false;
            anykey[1] = false;
        }
        if (key == KEY_NUM2) {
            anytime[2]=false;
            keyW = false;
            anykey[2]=false;
        }
        if (key == KEY_NUM3) {
            anytime[3]=false;
            keyD = false;
            keyW = false;
            anykey[3] = false;
        }
        if (key == KEY_NUM4) {
            anytime[4]=false;
            keyA = false;
            anykey[4] = false;
        }
        if (key == KEY_NUM5) {
            anykey[5] = false;
            anytime[5] = false;
            keyS = false;
            useKeyS = false;
        }
        if (key == KEY_NUM6) {
            anytime[6] = false;
            keyD = false;
            anykey[6] = false;
        }
        if (key == KEY_NUM7) {
            anytime[7] = false;
            keyA = false;
            keyX = false;
            anykey[7] = false;
        }
        if (key == KEY_NUM8) {
            anytime[8] = false;
            keyX = false;
            anykey[8] = false;
        }
        if (key == KEY_NUM9) {
            anytime[9] = false;
            keyD = false;
            keyX = false;
            anykey[9] = false;
        }

        switch (this.getGameAction(key)) {
            case LEFT:
                keyA = false;
                break;
            case RIGHT:
                keyD = false;
                break;
            case UP:
                keyW = false;
                break;
            case DOWN:
                keyX = false;
                break;
            case FIRE:
                //fire
                keyS = false;
                useKeyS = false;
                break;
        }
    }    

    protected final void hideNotify() {
    }

    protected final void showNotify() {
    }

    /**
     * Forces a full redraw and, when playing, drops into the pause menu; a fire key still held is
     * marked used so it does not pick the first entry.
     */
    public final void resumeGame() 
    {
        screenChanged=true;
        if (state==4) {
            start_continue_menu();
            if (keyS) {
                useKeyS=true;
            }
        }
    }

    /**
     * Empties the three object lists shared by play.
     */
    private static void clearLists() {
        particles.clear();
        bullets.clear();
        enemies.clear();

        System.gc();
    }

    /**
     * Draws one line in the current colour; x of -1 centres it, so a 60 px string on a 176 px
     * screen starts at 58.
     */
    private static void drawText(String str, int x, int y) {
        int strW = textFont.stringWidth(str);
        //-1 centers the text
        if (x == -1) {
            x = (screenW >> 1) - (strW >> 1);
        }
        g.setClip(0, 0, screenW, screenH);
        g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Reads stage, substage, ammo and health in that order, matching saveSettings(). Without a
     * stored record it writes the defaults 1, 0, 8 and 5. Failures are caught, leaving any values
     * assigned before the failure.
     */
    private static void loadSettings() {
        SaveStore file = new SaveStore("Comet1");
        try {
            if (file.load()) {
                saveStage = file.input.readInt();
                saveSubstage = file.input.readInt();
                saveAmmo = file.input.readInt();
                saveHealth = file.input.readInt();
                return;
            }
            //creating
            saveStage = 1;
            saveSubstage = 0;
            saveAmmo = 8;
            saveHealth = 5;
            file.output.writeInt(saveStage);
            file.output.writeInt(saveSubstage);
            file.output.writeInt(saveAmmo);
            file.output.writeInt(saveHealth);
            file.save();
        } catch (Exception e) {
        }
    }

    /**
     * Rewrites the whole record from the four save fields; errors are ignored.
     */
    private static void saveSettings() {
        SaveStore file = new SaveStore("Comet1");
        try {
            file.output.writeInt(saveStage);
            file.output.writeInt(saveSubstage);
            file.output.writeInt(saveAmmo);
            file.output.writeInt(saveHealth);
            //save
            file.save();
        } catch (Exception e) {
        }
    }

    /**
     * One-time set-up at the end of the logo screen: hero, image and tile arrays, the 32 x 32 map,
     * key arrays, audio player, font, object lists and texts. Images 4 to 14 are loaded later, one
     * step per frame, by state 7.
     */
    private void loadInfo() {
        loadStep = 0;
        loadStepMax = 5;

        //player
        players = new Hero();

        Images = new Image[15];
        //24 tiles of 16x16
        imgs = new Image[24];

        titleImg = loader.loadImage("/tit");
        fontImg = loader.loadImage("/nrs");

        mapArray = new int[1024];

        //keys
        anykey = new boolean[10];
        anytime = new boolean[10];
        for (int i = 9; i >= 0; i--) {
            anykey[i] = false;
            anytime[i] = false;
        }

        sp = new AudioPlayer();

        //set font
        textFont = Font.getDefaultFont();

        //bullets arrays
        bullets = new ObjectList();
        //enemies arrays
        enemies = new ObjectList();
        //particle arrays
        particles = new ObjectList();

        // Fills slots 1 to 13 from the resource entries of the same number.
        for (int i = 1; i < 10 + 4; i++) {
            texts[i] = new StringBuffer(locText("/loc", i));
        }
    }

    /**
     * Opens the main menu on its first row. Also serves as pause, since play is left without
     * touching the room, which the first entry resumes while infoLoaded is set.
     */
    private void start_continue_menu() {
        System.gc();

        //start animation frame
        animation = 300;
        state = 2;
        System.gc();

        //menu
        menuIndex = 0;
        //[4] choices
        maxIndex = 3;

        screenChanged = true;
    }

    /**
     * Only enemies overlapping the view widened by 16 px on each side are updated and drawn; the
     * rest stay frozen. Iterating from the end keeps every index still to be visited below any
     * removed one.
     */
    private static void updateEnemies() {
        int left = view_x << 4;
        int top = view_y << 4;
        int right = left + screenW + 16;
        int bottom = top + screenH + 16;
        left -= 16;
        top -= 16;
        int n = enemies.size;
        while (--n >= 0) {
            Enemy enemy = (Enemy) enemies.get(n);
            if (enemy != null && enemy.overlaps(left, top, right, bottom)) {
                enemy.update();
                int dX = enemy.x - cameraX;
                int dY = enemy.y - cameraY;
                if (enemy.dead) {
                    enemies.remove(n);
                    continue;
                }
                // Enemies are drawn only when at least partly inside the screen height. A
                // mode of 0 is never drawn, because Images[0] holds level artwork rather
                // than a sprite sheet.
                if (dY >= -24 && dY < screenH && enemy.mode > 0) {
                    g.setClip(dX, dY, enemy.width, enemy.height);
                    g.drawImage(Images[enemy.mode], dX - enemy.animValue, dY - enemy.frameY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Same pattern for particles: update, drop finished ones, and draw those whose top lies from
     * -24 to the screen height, with imageIndex choosing the sheet.
     */
    private static void updateParticles() {
        int n = particles.size;
        while (--n >= 0) {
            Missile particle = (Missile) particles.get(n);
            if (particle != null) {
                particle.update();
                if (particle.finished) {
                    particles.remove(n);
                    continue;
                }
                int dX = particle.x - cameraX;
                int dY = particle.y - cameraY;
                if (dY >= -24 && dY < screenH) {
                    g.setClip(dX, dY, particle.width, particle.height);
                    g.drawImage(Images[particle.imageIndex], dX - particle.phase, dY - particle.frameY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Moves each bullet, tests it against the hero and every enemy, removes finished ones and
     * draws the rest from Images[7]. A hit accepted by enemy.interact() ends the bullet unless its
     * kind is 2; kind 2 bullets are never drawn.
     */
    private static void updateBullets() {
        int n = bullets.size;
        while (--n >= 0) {
            Sprite bullet = (Sprite) bullets.get(n);
            if (bullet != null) {
                bullet.update();
                // Every bullet is tested against the hero as well as the enemies. The value 1 is
                // passed to hitTest for the hero and 2 for enemies.
                if (bullet.hitTest(Hero.worldX, Hero.worldY, 24, 24, 1)) {
                    players.hit();
                }
                int m = enemies.size;
                while (--m >= 0) {
                    Enemy enemy = (Enemy) enemies.get(m);
                    if (enemy != null && bullet.hitTest(enemy.x, enemy.y, enemy.width, enemy.height, 2)
                            && enemy.interact(bullet.dx, bullet.kind) && bullet.kind != 2) {
                        bullet.finished = true;
                    }
                }
                if (bullet.finished) {
                    bullets.remove(n);
                    continue;
                }
                if (bullet.kind != 2) {
                    int dX = bullet.x - cameraX;
                    int dY = bullet.y - cameraY;
                    g.setClip(dX, dY, bullet.width, bullet.height);
                    g.drawImage(Images[7], dX - bullet.offsetX, dY - bullet.offsetY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Plays one sound by id, with id 0 picking a resource named after the current stage. Nothing
     * happens while sound is off or the player is not prefetched. After load() it spins until the
     * player reports prefetched again, blocking the calling thread, usually the game loop.
     */
    public static final void playSoundEffect(int id) {
        if (sound && sp.isPrefetched()) {
            switch (id) {
                case 0:
                    sp.load("/t" + stage, (byte) 0);
                    break;
                case 1:
                    sp.load("/tb", (byte) 0);
                    break;
                case 2:
                    sp.load("/cdie", (byte) 0);
                    break;
                case 3:
                    sp.load("/boom", (byte) 0);
                    break;
                case 4:
                    sp.load("/die", (byte) 0);
                    break;
                case 5:
                    sp.load("/pu", (byte) 0);
                    break;
                case 6:
                    sp.load("/wd", (byte) 0);
                    break;
                case 7:
                    sp.load("/wdie", (byte) 0);
                    break;
                case 8:
                    sp.load("/bdie", (byte) 0);
                    break;
                case 9:
                    sp.load("/switch", (byte) 0);
                    break;
                default:
                    break;
            }
            while (!sp.isPrefetched()) {
            }
            sp.play(1);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    //draws text number nStr word by word from pos, returns the next page start or -1 at the end
    private static int drawTypeText(int x, int y, int nStr, int width, int height, int pos) {
        // Types one page of texts[nStr] from offset pos, word by word, wrapping at x + width and
        // stopping when the next line would pass the page bottom.
        g.setClip(0, 0, screenW, screenH);

        // y2 keeps the top plus 4 while y moves down, so a line fits while y + font height is at
        // most top + 4 + height.
        int y2 = y + 4;
        int x2 = x;
        int nE = texts[nStr].length() - 1;
        char[] chBuf = new char[32];
        int i = pos, o = pos;
        boolean br2 = false;
        while (br2 == false) {

            // Scans to the next space or ';' without passing nE, the last index; a space is kept
            // with its word, a ';' is not.
            while (i < nE) {
                if (texts[nStr].charAt(i) == ' ' || texts[nStr].charAt(i) == ';') {
                    break;
                } else {
                    i++;
                }
            }
            // Trace for "A B;C" from 0: token "A " is drawn, "B" stops at ';', which starts a new
            // line, then "C" runs to the end and -1 is returned.
            if (texts[nStr].charAt(i) != ';' && i <= nE) {
                i++;
            }
            //copy tokens to chBuf
            texts[nStr].getChars(o, i, chBuf, 0);

            // A token starting with '#' draws the icon numbered by its second character from
            // Images[14], 24 px per icon, in the 28 px left of the pen; the pen does not move.
            if (chBuf[0] == '#') 
            {
                //'#' and a digit draw a menu icon
                int icon = chBuf[1] - 48;
                g.setClip(x2-28, y, 24, 24);
                g.drawImage(Images[14], x2 - (28 + icon * 24), y, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenW, screenH);
            } 
            else              
            {
                //check wrap
                if (x2 + textFont.charsWidth(chBuf, 0, i - o) > x + width) {
                    // A word that would cross x + width moves to the start of the next line.
                    y += textFont.getHeight();
                    x2 = x;
                }
                //check page end
                if (y + textFont.getHeight() <= y2 + height) {
                    //OK. draw string
                    g.drawChars(chBuf, 0, i - o, x2, y, Graphics.TOP | Graphics.LEFT);
                    x2 += textFont.charsWidth(chBuf, 0, i - o);
                } else {
                    // A word that no longer fits the page is not drawn; the returned offset is one
                    // character before it, and the next call resumes there.
                    i = o - 1;
                    br2 = true;
                }
            }
            //';' starts a new line
            if (i < nE && texts[nStr].charAt(i) == ';') {
                // ';' forces a line break and is skipped.
                x2 = x;
                y += textFont.getHeight();
                if (i < nE) {
                    i++;
                }
            }
            //check page end
            if ((y + textFont.getHeight() > y2 + height) || i >= nE) {
                br2 = true;
            }
            o = i;
        }

        // Returns -1 once the scan has reached the last character, otherwise the offset to pass as
        // pos for the next page.
        return (i >= nE) ? -1 : i;
    }

    /**
     * Fills the whole screen with the background colour of the menu screens.
     */
    private static void clearScreen() {
        g.setClip(0, 0, screenW, screenH);
        g.setColor(45, 57, 71);
        g.fillRect(0, 0, screenW, screenH);
    }

    /**
     * White panel with two grey outlines 2 px apart; with button set, an 8 px fire mark from
     * fontImg sits centred 10 px above the bottom.
     */
    private static void drawHelpScreen(int x, int y, int width, int height, boolean button) {
        g.setClip(0, 0, screenW, screenH);
        g.setColor(0xffffff);
        g.fillRect(x, y, width, height);

        g.setColor(0xc2caca);
        g.drawRect(x, y, width, height);

        g.drawRect(x + 2, y + 2, width - 4, height - 4);

        if (button) {
            g.setClip(x + (width >> 1) - 4, y + height - 10, 8, 8);
            g.drawImage(fontImg, x + (width >> 1) - 4, y + height - 20, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Called when the hero leaves the room: advances substage and reloads through state 3. After
     * room 7 the stage advances, its intro overrides state, and startGame makes state 3 rebuild
     * tiles. The new position and the hero's current ammo and health are saved.
     */
    private void enterNextRoom() {
        substage++;
        state = 3;

        if (substage > 7) {
            substage = 0;
            stage++;            
            // startStageIntro() runs while stage may be 4, which shows the final pages. The wrap
            // back to stage 1 comes after it, so the save records a fresh game.
            startStageIntro();
            if (stage > 3)
            {
                stage = 1;
                substage = 0;
                infoLoaded = false;
                players.ammo = 8;
                players.health = 5;
            }
            startGame = true;
        }
        saveStage = stage;
        saveSubstage = substage;
        saveAmmo = players.ammo;
        saveHealth = players.health;
        saveSettings();
    }

    /**
     * Sets up the current stage's intro: artwork into Images[0], the figure's start, a 64 px
     * dialog in the lower half and the text into slot 0. Stage 4 instead builds tiles and final
     * art and switches to the final pages (state 9). Only stages 1 to 3 play sound 0.
     */
    private void startStageIntro() {
        state = 6;

        switch (stage) {
            //world 1
            case 1:
                Images[0] = loader.loadImage("/an1");

                offsetYy = 0;
                Hero.worldX = 49;
                Hero.worldY = 40;
                animOffset = 10;
                players.animFrame = 0;

                initDialog(4, screenH >> 1, screenW - 8, 64);

                texts[0] = null;
                texts[0] = new StringBuffer(locText("/loc", 14));

                pageStart = 0;
                nextPage = 0;
                break;

            //world 2
            case 2:
                Images[0] = loader.loadImage("/an2");

                offsetYy = 0;
                Hero.worldX = -8;
                Hero.worldY = 1;
                players.velY = 0;
                animOffset = 50;
                players.animFrame = 0;

                initDialog(4, screenH >> 1, screenW - 8, 64);

                texts[0] = null;
                texts[0] = new StringBuffer(locText("/loc", 15));

                pageStart = 0;
                nextPage = 0;
                break;

            //world 3
            case 3:
                Images[0] = loader.loadImage("/an3");

                offsetYy = 0;
                Hero.worldX = -8;
                Hero.worldY = 50;
                players.velY = 0;
                animOffset = 50;
                players.animFrame = 0;

                initDialog(4, screenH >> 1, screenW - 8, 64);

                texts[0] = null;
                texts[0] = new StringBuffer(locText("/loc", 16));

                pageStart = 0;
                nextPage = 0;
                break;

            //final pages
            case 4: {
                // Same slicing as in state 3, but always from the stage 3 strips, since stage
                // reads 4 here.
                int k = 0;
                for (int l = 1; l < 4; l++) {
                    Images[0] = loader.loadImage("/t3" + l);

                    for (int l2 = 0; l2 < 8; l2++) {
                        if (imgs[k] == null) {
                            imgs[k] = Image.createImage(16, 16);
                        }
                        Graphics gx = imgs[k].getGraphics();

                        gx.drawImage(Images[0], -(l2 << 4), 0, Graphics.TOP | Graphics.LEFT);

                        k++;
                    }
                }
                Images[0] = null;

                // After slicing, Images[0] holds the backdrop drawn in the pages' 3 x 3 grid and
                // Images[3] the extra art the pages clip from.
                Images[0] = loader.loadImage("/p3");

                Images[3] = loader.loadImage("/an4");

                finalPage = 0;

                state = 9;

                texts[0] = null;
                texts[0] = new StringBuffer(locText("/loc", 17));

                pageStart = 0;
                nextPage = 0;
                break;
            }
            default:
                break;
        }
        if (stage != 4) {
            playSoundEffect(0);
        }
    }

    /**
     * Draws the hero from parts for the final pages: body from Images[5] at column offsetX, a head
     * cell at dX + 11 from row 21 when face > 0 or at dX + 5 from row 29 otherwise, then legs from
     * Images[4] with frame as their row; shaded adds the row 70 overlay. Frames 14 and 42 lift the
     * figure 2 px, frame 82 the legs 1 px.
     */
    private static void drawActor(int dX, int dY, int frame, int offsetX, int face, boolean shaded, int head) {
        if (frame == 14 || frame == 42) {
            dY -= 2;
        }

        dY = dY - 6;
        g.setClip(dX, dY, 24, 21);
        g.drawImage(Images[5], dX - offsetX, dY, Graphics.TOP | Graphics.LEFT);

        dY += 11;
        // head picks an 8 px cell in the head row of the player sheet.
        head = head << 3;
        if (face > 0) {
            dX += 11;
            g.setClip(dX, dY, 8, 8);
            g.drawImage(Images[5], dX - head, dY - 21, Graphics.TOP | Graphics.LEFT);
            dX -= 11;
        } else {
            dX += 5;
            g.setClip(dX, dY, 8, 8);
            g.drawImage(Images[5], dX - head, dY - 24 - 5, Graphics.TOP | Graphics.LEFT);
            dX -= 5;
        }

        dY += 2 + 3;

        if (frame == 82) {
            dY--;
        }
        //legs
        g.setClip(dX, dY, 24, 24 - 10);
        g.drawImage(Images[4], dX - offsetX, dY - frame, Graphics.TOP | Graphics.LEFT);
        if (shaded) {
            g.setClip(dX, dY, 24, 24 - 12);
            g.drawImage(Images[4], dX - offsetX, dY - 70, Graphics.TOP | Graphics.LEFT);
        }
    }

    //turns an enemy tile into an enemy object and returns the tile left in the map
    private static int spawnEnemy(int i, int col, int row) {
        // Values 41 to 44 spawn nothing, keep their cell and report 255, so nothing is drawn for
        // them.
        if (i > 40 && i < 45) {
            return 255;
        }

        if (i == 57) {
            enemies.add(new Enemy(col, row, 0, 0, 0, (byte) 5, 1));
        }
        if (i == 58) {
            enemies.add(new Enemy(col, row, 0, 0, 0, (byte) 5, -1));
        }
        if (i == 59) {
            enemies.add(new Enemy(col, row, 0, 0, 0, (byte) 4, 1));
        }
        if (i == 60) {
            enemies.add(new Enemy(col, row, 0, 0, 0, (byte) 4, -1));
        }
        if (i == 33) {
            enemies.add(new Enemy(col, row, 0, 0, 0, (byte) 6, 7));
        }
        if (i == 37) {
            enemies.add(new Enemy(col, row, 0, 0, 0, (byte) 6, -7));
        }
        if (i == 34) {
            enemies.add(new Enemy(col, row, 0, 0, 0, (byte) 7, 7));
        }
        if (i == 35) {
            enemies.add(new Enemy(col, row, 0, 0, 0, (byte) 8, 7));
        }
        if (i == 36) {
            enemies.add(new Enemy(col, row, 0, 0, 0, (byte) 9, 0));
        }
        if (i == 38) {
            enemies.add(new Enemy(col, row, 0, 0, -1, (byte) 10, 7));
        }
        if (i == 39) {
            enemies.add(new Enemy(col, row, 0, 0, 1, (byte) 10, 7));
        }
        if (i == 45) {
            enemies.add(new Enemy(col, row, 0, 0, 0, (byte) 1, 9));
        }
        if (i == 46) {
            enemies.add(new Enemy(col, row, 0, 0, 0, (byte) 3, 9));
        }
        if (i == 47) {
            enemies.add(new Enemy(col, row, 0, 1, 0, (byte) 10, 7));
        }
        if (i == 48) {
            enemies.add(new Enemy(col, row, 0, -1, 0, (byte) 10, 7));
        }
        if (i == 49) {
            enemies.add(new Enemy(col, row, 0, 0, 0, (byte) 2, 10));
        }
        if (i == 50) {
            enemies.add(new Enemy(col, row, 0, 0, 0, (byte) 11, 11));
        }
        if (i == 56) {
            enemies.add(new Enemy(col, row, 0, 0, 0, (byte) 12, 0));
        }
        if (i == 61) {
            enemies.add(new Enemy(col, row, 0, 0, 0, (byte) 5, 2));
        }
        if (i == 62) {
            enemies.add(new Enemy(col, row, 0, 0, 0, (byte) 5, -2));
        }
        if (i == 63) {
            enemies.add(new Enemy(col, row, 0, 0, 0, (byte) 4, 2));
        }
        if (i == 64) {
            enemies.add(new Enemy(col, row, 0, 0, 0, (byte) 4, -2));
        }

        // The cell is cleared for every other value, listed or not, so the marker is not processed
        // again until the room reloads.
        if (mapArray[col + (row << 5)] == i) {
            mapArray[col + (row << 5)] = 0xff;
        }
        return mapArray[col + (row << 5)];
    }

    /**
     * Reads the room, then scans it once: value 40 marks the hero's start and is cleared, and
     * values 25 to 32 are cleared too.
     */
    private static void loadMap() {
        int x, y;
        readMapFile();

        for (y = 32; --y >= 0;) {
            for (x = 32; --x >= 0;) {
                tile = mapArray[x + (y << 5)];
                //hero start position
                if (tile == 40) {
                    players.spawn(x, y);
                    mapArray[x + (y << 5)] = 0xff;
                }

                if (mapArray[x + (y << 5)] > 24 && mapArray[x + (y << 5)] < 33) {
                    mapArray[x + (y << 5)] = 0xff;
                }
            }
        }
        animation = 0;
    }

    //main level loader: the map file holds 8 rooms of 32x32 side by side
    private static void readMapFile() {
        int offset2 = 0;
        int offset = 0;
        // The file is read as rows of 256 bytes, one byte per cell, holding 8 rooms of 32 columns
        // side by side. Only columns substage * 32 to substage * 32 + 31 of each row are kept, so
        // substage 2 takes bytes 64 to 95 of every row; offset counts rows.
        int y = substage << 5;
        int x = 0;

        try {
            // Read through the String class, so the path resolves from the root of the
            // application's resources.
            InputStream is = String.class.getResourceAsStream("/m" + stage + ".map");
            int i;
            while ((i = is.read()) >= 0) {
                if (offset2 >= y && offset2 < y + 32) {
                    mapArray[x + (offset << 5)] = (byte) i;
                    // A stored 0 becomes 0xff, a value the tile loop never draws.
                    if (mapArray[x + (offset << 5)] == 0) {
                        mapArray[x + (offset << 5)] = 0xff;
                    }
                    x++;
                    if (x == 32) {
                        x = 0;
                    }
                }
                offset2++;
                if (offset2 == 256) {
                    offset2 = 0;
                    offset++;
                }
            }
            is.close();
        } catch (IOException e) {
            System.out.println(e);
        }
    }

    /**
     * Stores the target rectangle and starts the drawn box as a zero-width column at the target's
     * horizontal centre, full height, opening 12 px per side per frame; dialogOpen is cleared so
     * callers wait for the new box.
     */
    private static void initDialog(int buffX, int buffY, int buffW, int buffH) {
        dialogOpen = false;
        vector[0] = buffX;
        vector[1] = buffY;
        vector[2] = buffW;
        vector[3] = buffH;
        vector[4] = buffX + (buffW >> 1);
        vector[5] = vector[1];
        vector[6] = 0;
        vector[7] = vector[3];
        speedX = -12;
    }

    //opens the dialog box from its center and draws it
    private static void updateDialog(boolean fireMark, boolean softKeyMarks) 
    {
        // The x step moves the left edge and widens the box by twice as much, so its centre never
        // moves; on overshoot the step reverses and roughly halves. For a 176 px target at x 0 the
        // left edge goes 88, 76, ..., 4, -8, -1, 6, 2, -2, 1, -1, 1, 0, where the step becomes 0
        // and the box is full width.
        int itm;
        if (dialogOpen == false) {
            vector[4] += speedX;
            vector[6] -= speedX << 1;

            if (vector[4] > vector[0] && speedX > 0) {
                speedX = -speedX;
                if (speedX < -1) {
                    speedX = speedX >> 1;
                }
            } else if (vector[4] < vector[0] && speedX < 0) {
                speedX = -(speedX - 2);
                if (speedX > 1) {
                    speedX = speedX >> 1;
                }
            } else if (vector[4] == vector[0]) {
                if (speedX < 2 && speedX > -2) {
                    speedX = 0;
                }
            }

            vector[5] += speedY;
            vector[7] -= speedY << 1;

            if (vector[5] > vector[1] && speedY > 0) {
                speedY = -(speedY >> 1);
                if (speedY < -1) {
                    speedY = speedY >> 1;
                }
            } else if (vector[5] < vector[1] && speedY < 0) {
                speedY = -(speedY >> 1);
                if (speedY > 1) {
                    speedY = speedY >> 1;
                }
            } else if (vector[5] == vector[1]) {
                if (speedY < 2 && speedY > -2) {
                    speedY = 0;
                }
            }

            // dialogOpen becomes true only after the box has settled. The callers wait for it
            // before typing text or accepting keys.
            if (speedX == 0 && speedY == 0) {
                dialogOpen = true;
            }
        }

        g.setClip(0, 0, screenW, screenH);
        g.setColor(0xffffff);
        g.fillRect(vector[4] + 1, vector[5] + 1, vector[6] - 2, vector[7] - 2);

        itm = vector[5] + vector[7] - 10;

        g.setClip(vector[4] + 2, vector[5] + 2, vector[6] - 4, vector[7] - 4);
        //gradient stripes
        int ee = (vector[7] - 2 >> 3) + 1;
        for (; --ee >= 0;) {
            g.setColor(ee << 1, 32 + (ee << 1), 64 + (ee << 3));
            g.fillRect(vector[4] + 2, itm - (ee << 3), vector[6] - 4, 8);
        }
        g.setClip(0, 0, screenW, screenH);
        g.setColor(0, 0, 0);
        g.drawRect(vector[4], vector[5], vector[6], vector[7]);

        // fireMark draws the fire symbol centred on the bottom edge; softKeyMarks draws the two
        // soft-key labels in the bottom corners, both from fontImg.
        if (fireMark) {
            int xs = vector[4] + (vector[6] >> 1) - 4;
            int ys = vector[5] + vector[7] - 10;
            g.setClip(xs, ys, 8, 8);
            g.drawImage(fontImg, xs, ys - 10, Graphics.TOP | Graphics.LEFT);
        }

        if (softKeyMarks) {
            int ar = vector[5] + vector[7] - 10;
            int al = vector[4] + 2;
            g.setClip(al + 4, ar, 16, 8);
            g.drawImage(fontImg, al - 36, ar - 10, Graphics.TOP | Graphics.LEFT);
            al = vector[4] + vector[6] - 16;
            g.setClip(al, ar, 13, 8);
            g.drawImage(fontImg, al - 56, ar - 10, Graphics.TOP | Graphics.LEFT);
        }
    }

    //reads entry number index from a text resource, entries end at a newline or '|'
    private String locText(String path, int index) {
        // Returns entry index (counting from 1) of a text resource whose entries end at a newline
        // or '|', dropping carriage returns and NUL characters. For index 3, index becomes 2, the
        // first separator raises line to 2, the second sets found, and reading stops at the third.
        StringBuffer buffer = null;
        boolean found = false;
        boolean done = false;
        int line = 1;
        try {
            InputStream is = this.getClass().getResourceAsStream(path);
            if (is == null) {
                throw new Exception("File Does Not Exist");
            }
            InputStreamReader reader;
            // Tries several spellings of the UTF-8 encoding name, falling back to the platform
            // default when none is accepted.
            try {
                reader = new InputStreamReader(is, "UTF8");
            } catch (Exception e1) {
                try {
                    reader = new InputStreamReader(is, "UTF-8");
                } catch (Exception e2) {
                    try {
                        reader = new InputStreamReader(is, "utf-8");
                    } catch (Exception e3) {
                        try {
                            reader = new InputStreamReader(is, "utf8");
                        } catch (Exception e4) {
                            reader = new InputStreamReader(is);
                        }
                    }
                }
            }
            buffer = new StringBuffer();
            if (--index == 0) {
                found = true;
            }
            int read;
            while ((read = reader.read()) > -1 && !done) {
                char ch = (char) read;
                if (ch != '\n' && read != 124) {
                    if (found && ch != '\n' && read != 124 && read != 10 && read != 13 && read != 0) {
                        buffer.append(ch);
                    }
                    continue;
                }
                if (found) {
                    done = true;
                } else if (line == index) {
                    found = true;
                }
                line++;
            }
            reader.close();
        } catch (Exception e) {
            System.out.println(e);
        }
        return buffer.toString();
    }
}
