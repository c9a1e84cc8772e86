import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * One canvas runs the whole game as a state machine on screenState: update() handles input and
 * logic, render() draws on a 128 x 160 layout.
 */
public final class GameScreen extends BaseGameCanvas {

    private BitmapFont        smallFont;
    private BitmapFont        largeFont;

    public static  int        hitType              = -1;

    private TextRenderer      textRenderer;
    private StringTable       stringTable;

    private LoadingBar        loadingBar;
    public  int               scrollOffset         = 0;
    public static Random      random;
    public static Image logoImage, splashImage, titleImage;
    public static int         splashTimer;
    public static int         keyHeld;
    public static int         keyPressed;
    public static boolean     musicOn;

    /**
     * Current screen. render() and handleMenuInput() switch on it, and enterScreenState() must
     * follow each change.
     */
    public byte               screenState          = 0;
    public static int         frameDelta;
    /**
     * Seconds played in the current level, counted by tickTimer.
     */
    public int                frameCounter;
    public static byte        levelIndex           = 0;
    public byte               menuSelection;
    public boolean            hasRage              = false;
    public static boolean     outOfHealth          = false;
    public static int         lives                = 0;
    public static Vector      particles;
    public static int         waypointCount;
    public static int[]       waypointIds;
    public static int         unlockedLevels;
    public static int         cameraMinX, cameraMaxX, cameraStep;
    public String[]           levelNames           = { "LEVEL 1", "LEVEL 2", "LEVEL 3", "LEVEL 4" };
    public static int         messageIndex, messageY;

    /**
     * Rage reaches at most 70; 68 or more sets rageActive.
     */
    public static int         rageMeter            = 0;
    public        int         meterX               = 5;
    public        int         meterY               = 15;
    public static boolean     rageActive           = false;
    public        Image nextArrowImage;
    public static int         playerMinY, playerMaxY;
    /**
     * Map x past which level 2 switches to the boundary strip.
     */
    public static int         scrollLimit          = 1255;
    private       boolean showNextArrow;
    public        int         blinkCounter;
    public boolean            bossVisible          = false;
    public int                bossHealth           = 0;
    public Tile[]       tileSprites;
    public Sprite[]           enemyTypes;
    public boolean[]          enemyDefeated;
    public int                pickupCounter        = 1;
    private boolean           atWave               = true;
    private int               facingDirection;
    public static String[]    highScoreNames       = { "JACK", "JOHN", "JANE", "ANON" };
    public static int[]       highScores           = new int[4];
    public static int         currentScore;
    public static String      playerName           = "ANON";
    public static StringBuffer playerNameBuffer    = new StringBuffer("ANON");
    public static int         nameCursor;
    public static int         nameBlinkTick;
    public static char        nameChar             = 'A';
    public static byte        introPhase           = 30;
    public  int               attackTimer = 0;
    public  boolean           walkInPending = true;
    public  int               savedLives, comboTimer;
    public  int               comboEnemyLane, comboSavedLane, enemyX;
    /**
     * Map x strip for level 2 after scrollLimit; enemies and player are kept strictly between
     * these bounds.
     */
    public static int leftBoundary  = 1072;
    public static int rightBoundary = 1296;
    public int                oneSecTimer = 0;
    public boolean            jumpLock;
    public int                cooldown;
    public byte               lastMove, moveTimer;
    public boolean            attackPending;
    public static int comboCount;
    public static int crowdCounter;
    public static boolean hasTarget;
    public        boolean titleActive       = true;
    public static boolean tutorialActive = false;
    public static int playerX, playerY;
    public static boolean     facingRight, oversize;
    public static byte        playerState, animationFrame;
    public Sprite playerSprite;
    public static Player      player;
    /**
     * enemyFlags holds one Boolean per enemy index, true only for MobAgent.hitLane.
     */
    public  Vector            enemies, enemyFlags;
    public byte               waveIndex, waveTick;
    public int                loadStep             = 0;
    public int                dotTimer             = 0;
    public static byte        hitFlashTimer, pressBlink;
    public static int         listScroll, listY, listItemCount,
                listVisibleCount;
    public int                listClipHeight      = 0;
    public Image arrowUpImage, arrowDownImage;
    public boolean            resetHidden         = false;
    private static int        mainMenuY           = 30;
    private String[]          mainMenuItems       = new String[5];
    private static int        menuCursor          = 0;
    private String[]          pauseMenuItems      = new String[2];
    public int                pauseMenuY          = 40;
    public int                baseScore           = 60000;
    public int                timePenalty         = 100;
    public Hitbox[] playerHitboxes, enemyHitboxes;
    public boolean            transitionDone      = false;
    public boolean            levelCleared        = false;
    public boolean            forceNextWave;
    public int                rageFlashTimer      = 0;
    public int                scrollBackgroundY   = 275;
    public int                bandTop             = 0;
    public int                bandBottom          = 80;
    public int                bobTimer            = 0;
    public int                bobDirection        = 1;
    public Image introImage;
    public int                rageTimer           = 0;
    public int                stepSize;
    public int                savedPlayerY;
    public int                attackLock          = 0;
    public int                waveStartX          = 128;
    public static int scrollDelta         = 0;
    public boolean            skipDown, skipUp, blockedLeft, blockedRight,
                              pastScrollLimit;
    public byte[][]     levelTiles;
    public Image[]      levelSelectImages;
    public int                tileImageId;
    public boolean[]          tileSolid;
    public int                tileWidth;
    public int                tileHeight;
    public int                mapPixelWidth;
    public int                mapPixelHeight;
    public int                mapCols;
    public int                mapRows;
    public TileMap            tileMap;
    public boolean[][]        solidGrid;
    public int[][]      waveData;
    public byte[][] spawnData;
    public  int[]     pickupX;
    public  int[]     pickupY;
    public  int               healthBarX          = 5;
    public  int               healthBarY          = 8;
    /**
     * Player health, also the red bar width in px; 95 is full.
     */
    public static int healthBarWidth = 95;
    public int                healthBarHeight     = 4;
    public int                bonusTimer;

    public GameScreen(MIDlet midlet) {
        super(midlet);
        levelTiles = (new byte[][] { { 1, 0 },
            { 1, 0 },
            { 1, 0 },
            { 1, 0 },
            { 1, 0 }
        });
    }

    /**
     * Stage 0 loads the startup images, fonts, strings and saved scores. Stage 1 ticks the loading
     * bar and pauses a running level (state 16 to 13). enemyDefeated is reallocated on every call.
     */
    public final void setupState(int stage) {
        switch (stage) {
        case 0:
            loadingBar = new LoadingBar(this, 25);
            random = new Random();
            Hitbox.createArray(null, 5);
            logoImage   = ResourceLoader.loadImage(1038);
            titleImage  = ResourceLoader.loadImage(5122);
            splashImage = ResourceLoader.loadImage(1033);
            arrowUpImage    = ResourceLoader.loadImage(2057);
            arrowDownImage  = ResourceLoader.loadImage(2053);
            introImage      = ResourceLoader.loadImage(4099);
            smallFont = BitmapFont.create(ResourceLoader.loadData(2050));
            largeFont = BitmapFont.create(ResourceLoader.loadData(2048));

            textRenderer = new TextRenderer(this);
            stringTable  = new StringTable(2058);
            BitmapFont.setPaletteColor(1, 0xff0000);

            waypointCount  = 0;
            waypointCount += 1;
            waypointCount += 1;
            waypointCount += 1;
            waypointCount += 1;
            waypointIds    = new int[waypointCount];
            loadHighScores(0);

            int k = 0;
            while (k < waypointCount) {
                waypointIds[k++] = 75;
                waypointIds[k++] = 76;
                waypointIds[k++] = 77;
                waypointIds[k++] = 78;
            }
            break;

        case 1:
            updateLoader();
            if (screenState == 16) {
                listScroll  = 0;
                listY       = 0;
                screenState = 13;
                enterScreenState();
            }
            break;

        default:
            break;
        }

        enemyDefeated = new boolean[4];
        super.setupState(stage);
    }

    /**
     * Name entry (state 17). The box is sized from the width of WWWW, and the underline under the
     * current character blinks every other frame.
     */
    private void drawNameEntry(Graphics g) {
        drawBackdrop(g);
        currentScore = 300;
        nameBlinkTick++;

        int pw = smallFont.stringWidth("WWWW");
        int ph = smallFont.stringHeight("WWWW");

        drawTextCentered(g, "Enter your Name", 64, 80 - ph / 2 - 30, 17, 0);
        drawTextCentered(g, playerName, 64 - pw / 2, 80 - ph / 2, 20, 0);

        g.setColor(0xffffff);
        g.drawRect(64 - pw / 2 - 2, 80 - ph / 2 - 3, pw + 4, ph + 7);

        if (nameBlinkTick % 2 == 0) {
            g.setColor(0xff00);
            g.fillRect(
                64 - pw / 2 + smallFont.substringWidth(playerName, 0, nameCursor),
                80   + (ph / 2 + 1),
                smallFont.substringWidth(playerName, nameCursor, 1),
                3);
        }

        drawTextCentered(g, (new StringBuffer("Your Score: ")).append(currentScore).toString(), 64, 120, 17, 0);
        drawButtons(g);
    }

    /**
     * Inserts currentScore before the first lower entry and shifts the rest down, dropping the
     * last. A score equal to an entry goes after it, and 0 is never stored.
     */
    private static void saveHighScore() {
        for (int i = 0; i < highScores.length; i++) {
            if (highScores[i] < currentScore && currentScore != 0) {
                for (int j = highScores.length - 1; j > i; j--) {
                    highScores[j]     = highScores[j - 1];
                    highScoreNames[j] = highScoreNames[j - 1];
                }
                highScoreNames[i] = playerName;
                highScores[i]     = currentScore;
                return;
            }
        }
    }

    /**
     * Per-level state reset; healthBarWidth 95 is full health.
     */
    private void resetGameFlags() {
        hasRage         = false;
        healthBarWidth  = 95;
        lives           = 0;
        rageMeter       = 0;
        rageActive      = false;
        pastScrollLimit = false;
        levelCleared    = false;
        forceNextWave   = false;
        outOfHealth     = false;
        walkInPending   = true;
        atWave          = true;
        MobAgent.bossAppearances = 0;
        MobAgent.freezePlayer    = false;
    }

    /**
     * Mode 0 loads record 0 and mode 1 saves it. The layout is unlockedLevels, then one int per
     * highScores entry, in the same order both ways. A missing record leaves the defaults.
     */
    private void loadHighScores(int mode) {
        if (mode == 0) {
            readBuffer = loadRecord(0);
            readOffset = 0;
            if (readBuffer != null) {
                unlockedLevels = readInt();
                for (int i = 0; i < highScores.length; i++) {
                    highScores[i] = readInt();
                }
            }
            readBuffer = null;
        } else if (mode == 1) {
            // 256 bytes holds the 5 ints written.
            writeBuffer = new byte[256];
            writeOffset = 0;
            writeInt(unlockedLevels);
            for (int i = 0; i < highScores.length; i++) {
                writeInt(highScores[i]);
            }
            saveRecord(0, writeBuffer);
            writeBuffer = null;
        }
    }

    /**
     * Per-frame logic. Input is read except in play (state 16) while the opening bands still run.
     * The tutorial flag survives only on level 0.
     */
    public final void update() {
        frameDelta = super.frameTime;

        if (transitionDone || screenState != 16) {
            updateKeys();
            handleMenuInput();
        }
        if (tutorialActive && levelIndex != 0) {
            tutorialActive = false;
        }

        switch (screenState) {
        case 16:
            // During the opening transition only the player animates; waves and enemies wait.
            if (!transitionDone) {
                updatePhysics();
                return;
            }
            if (!tutorialActive) {
                // On level 2, waves advance only on an empty field, or on a forced skip past
                // scrollLimit before the level is cleared.
                if (levelIndex != 2
                        || (pastScrollLimit && !levelCleared && forceNextWave)
                        || enemies.size() == 0) {
                    advanceWave();
                }
                // atWave true means the player is at the wave and fighting; false means the
                // walk-in to the next wave is running.
                if (atWave) {
                    updatePhysics();
                    updateEnemies();
                    sortEnemiesByY();
                } else {
                    walkToNextWave();
                }
            } else {
                updatePhysics();
                updateTutorialEnemies();
            }
            break;

        case 15:
            break;

        default:
            break;
        }
    }

    /**
     * Walk-in between waves, run while atWave is false. Returns true once the player
     * reaches the next wave and fighting resumes.
     */
    private boolean walkToNextWave() {
        facingRight = true;
        if (walkInPending && playerX <= 64) {
            savedLives = lives;
            if (hasRage) {
                player.setAnimation(12);
            } else {
                player.setAnimation(1);
            }
            walkInPending = false;
        } else if (playerX > 64) {
            if (hasRage) {
                player.setAnimation(13);
            } else {
                player.setAnimation(0);
            }
        }

        if (!player.advance(frameDelta)) {
            if (playerX > 64) {
                if (hasRage) {
                    player.setAnimation(13);
                } else {
                    player.setAnimation(0);
                }
            } else {
                if (hasRage) {
                    player.setAnimation(12);
                } else {
                    player.setAnimation(1);
                }
            }
        }
        attackTimer++;

        if (waveIndex == 0) {
            atWave = true;
            return true;
        }
        player.setX(playerX);
        player.setY(playerY);

        // Eases y toward the middle of the walk band, to within 5 px. With the band 100..140 it
        // settles between 115 and 125.
        if (playerY < (playerMinY + playerMaxY) / 2 - 5) {
            playerY++;
        } else if (playerY > (playerMinY + playerMaxY) / 2 + 5) {
            playerY--;
        }

        // Below x 42 the player walks in at 3 px per frame. Beyond x 64 the map takes over at 4 px
        // per frame while the player moves back.
        if (playerX <= 42) {
            playerX += 3;
        } else if (playerX > 42) {
            if (playerX > 64) {
                playerX -= 4;
                tileMap.setPosition(tileMap.x + 4, tileMap.y);
            } else {
                // The walk stops half a scrollOffset short of the wave x. A wave at 700 after a
                // gap of 300 stops when the map x reaches 550.
                if (tileMap.x + playerX >= waveData[waveIndex][0] - scrollOffset / 2) {
                    // lives returns to the value saved in savedLives when this walk began.
                    lives = savedLives;
                    atWave = true;
                    walkInPending = true;
                    attackTimer   = 0;
                    return true;
                }
                tileMap.setPosition(tileMap.x + 4, tileMap.y);
            }
        }

        return false;
    }

    /**
     * Tutorial step on confirm: introPhase goes 30, 31, 34, 35, 36, 37, and never reaches 32 or 33
     * this way.
     */
    private void stepTutorial() {
        boolean confirmed = canConfirm();

        if (confirmed) {
            if (titleActive) {
                switch (introPhase) {
                case 30:
                    introPhase = 31;
                    titleActive = true;
                    break;

                case 31:
                    introPhase = 34;
                    titleActive = true;
                    break;

                case 34:
                    introPhase = 35;
                    titleActive = true;
                    break;

                case 35:
                    introPhase = 36;
                    titleActive = true;
                    break;

                case 36:
                    introPhase = 37;
                    break;

                default:
                    break;
                }

                // From phase 31 on, one practice enemy (type 0 at 260, 240) is kept present and
                // made the target.
                if (introPhase != 30 && enemies.size() == 0) {
                    enemies.addElement(new MobAgent(
                                           (byte) 0, 260, 240, (byte) 100,
                                           enemyTypes[0], (byte) 0, enemies.size()));
                    enemyFlags.addElement(new Boolean(true));
                    MobAgent.hitLane = 0;
                }
            }

            refresh();
        }
    }

    private static void drawBackdrop(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 160);
    }

    /**
     * Each splash stays for 50 frames. The order is state 0, 1, 2, then 4.
     */
    private void drawLogo(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 160);
        BaseGameCanvas.drawImage(g, logoImage, 64, 80 - logoImage.getHeight() / 2, 17);

        splashTimer++;
        if (splashTimer % 50 == 0) {
            logoImage     = null;
            splashTimer   = 0;
            screenState   = 2;
            enterScreenState();
        }
    }

    private void drawSplash(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 160);
        BaseGameCanvas.drawImage(g, splashImage, 64, 80 - splashImage.getHeight() / 2, 17);

        splashTimer++;
        if (splashTimer % 50 == 0) {
            splashImage = null;
            splashTimer = 0;
            screenState = 4;
            enterScreenState();
        }
    }

    private void drawTitle(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 160);
        BaseGameCanvas.drawImage(g, titleImage, 64, 80 - titleImage.getHeight() / 2, 17);

        splashTimer++;
        if (splashTimer % 50 == 0) {
            // splashTimer is not reset here, yet the next splash still waits 50 frames because the
            // check fires on every multiple of 50.
            titleImage  = null;
            screenState = 1;
            enterScreenState();
        }
    }

    /**
     * Per-frame enemy logic during a wave. It places enemies, picks the single target, removes
     * finished ones and keeps confined enemies inside the level 2 strip. worldPx is the player's
     * map x.
     */
    private void updateEnemies() {
        int worldPx = tileMap.x + playerX;

        // Once started, comboTimer runs for 50 frames and then resets to 0.
        if (comboTimer > 0) {
            comboTimer++;
        }
        if (comboTimer > 50) {
            comboTimer = 0;
        }

        int prevBottom = 240;

        for (int i = 0; i < enemies.size(); i++) {
            MobAgent e = (MobAgent) enemies.elementAt(i);

            if (e.kind == 1 && e.state == 6 && e.sprite.getFrameId() == 20 && e.hitFlag) {
                e.hitFlag = false;
            }

            if (e.state == -1) {
                comboTimer = 0;
            } else {
                // When a stunned enemy (state 7 or 8) is one of several, the target moves to
                // another enemy. The loop stops here, so enemies after it are not placed this
                // frame.
                if (enemies.size() > 1 && (e.state == 8 || e.state == 7)) {
                    if (comboTimer == 0) {
                        comboEnemyLane = e.lane;
                        if (i == 0) {
                            MobAgent.hitLane = ((MobAgent) enemies.elementAt(1)).lane;
                        } else {
                            MobAgent.hitLane = ((MobAgent) enemies.elementAt(0)).lane;
                        }
                        comboSavedLane = MobAgent.hitLane;
                        comboTimer++;
                        break;
                    }

                    if (e.lane == MobAgent.hitLane) {
                        if (MobAgent.hitLane == comboEnemyLane) {
                            MobAgent.hitLane = comboSavedLane;
                        } else {
                            MobAgent.hitLane = comboEnemyLane;
                        }
                    }
                    comboTimer = 0;
                    break;
                }

                // Each enemy is placed with the value returned for the one before it, starting at
                // 240.
                prevBottom = e.checkTarget(worldPx, playerY, prevBottom);
            }
        }

        // enemyFlags is indexed by each enemy's lane field; afterwards only MobAgent.hitLane is
        // true.
        for (int i = 0; i < enemies.size(); i++) {
            enemyFlags.setElementAt(new Boolean(false), i);
        }

        if (enemies.size() == 0) {
            MobAgent.hitLane = 0;
        }
        if (enemyFlags.size() > 0) {
            enemyFlags.setElementAt(new Boolean(true), MobAgent.hitLane);
        }

        for (int i = 0; i < enemies.size(); i++) {
            MobAgent e = (MobAgent) enemies.elementAt(i);

            // After a removal, i-- keeps the loop on the element that moved into this slot.
            if (e.state == -1) {
                enemies.removeElementAt(i);
                bossVisible = false;

                if (enemies.size() > 0 && (Boolean) enemyFlags.elementAt(e.lane)) {
                    enemyFlags.setElementAt(new Boolean(false), e.lane);
                    MobAgent.hitLane = ((MobAgent) enemies.elementAt(0)).lane;
                    enemyFlags.setElementAt(new Boolean(true), MobAgent.hitLane);

                    for (int k = 0; k < enemies.size(); k++) {
                        enemyFlags.setElementAt(new Boolean(false), k);
                    }

                    enemyFlags.setElementAt(new Boolean(true), MobAgent.hitLane);
                }
                i--;
            } else {
                enemyX = e.x;
                e.update(worldPx, playerY,
                    tileMap.x, tileMap.y,
                    ((Boolean) enemyFlags.elementAt(e.lane)).booleanValue());

                // On level 2, an enemy that steps between leftBoundary and rightBoundary becomes
                // confined and stays so.
                if (levelIndex == 2 && !e.ignoreHits
                        && e.x > leftBoundary && e.x < rightBoundary) {
                    e.ignoreHits = true;
                }

                // After pastScrollLimit, a confined enemy outside the strip is put back one pixel
                // inside the edge it crossed.
                if (!isInsideBounds(e.x) && e.ignoreHits && pastScrollLimit) {
                    if (e.x >= rightBoundary) {
                        e.x = rightBoundary - 1;
                    } else {
                        e.x = leftBoundary + 1;
                    }
                }
            }
        }
    }

    /**
     * Bubble sort on ascending y, so drawWorld draws enemies back to front and inserts the player
     * at its own y.
     */
    private void sortEnemiesByY() {
        for (int i = 0; i < enemies.size(); i++) {
            for (int j = 0; j < enemies.size() - 1 - i; j++) {
                if (((MobAgent) enemies.elementAt(j)).y
                        > ((MobAgent) enemies.elementAt(j + 1)).y) {
                    MobAgent  saved   = (MobAgent) enemies.elementAt(j);
                    Object savedFlag = enemyFlags.elementAt(j);

                    enemyFlags.setElementAt(enemyFlags.elementAt(j + 1), j);
                    enemyFlags.setElementAt(savedFlag, j);
                    enemies.setElementAt(enemies.elementAt(j + 1), j);
                    enemies.setElementAt(saved, j + 1);
                }
            }
        }
    }

    /**
     * Adds frame time in ms; each 1000 ms raises frameCounter, the level's seconds. Any overshoot
     * counts toward the next second.
     */
    private void tickTimer() {
        oneSecTimer += frameDelta;
        if (oneSecTimer >= 1000) {
            oneSecTimer -= 1000;
            frameCounter++;
        }
    }

    /**
     * Input handler for every screen. A case that returns does its own redraw. A break out of the
     * labelled switch falls to the shared enterScreenState() and refresh() at the end, which set up
     * the new state's text.
     */
    private void handleMenuInput() {
        boolean confirm = canConfirm();
        boolean back    = canBack();
        boolean up      = canUp();
        boolean down    = canDown();
        boolean cursorLeft  = canCursorLeft();
        boolean cursorRight = canCursorRight();
        boolean pause   = canPause();

        menu:
        switch (screenState) {
        case 3:
            if (confirm) {
                musicOn     = true;
                splashTimer = 0;
                screenState = 4;
                refresh();
                enterScreenState();
                return;
            }
            if (back) {
                musicOn     = false;
                splashTimer = 0;
                screenState = 4;
                refresh();
                enterScreenState();
                return;
            }
            return;

        case 4:
            if (!pause && !confirm) {
                return;
            }
            screenState = 5;
            introImage = null;
            break;

        case 5:
            listScroll = 0;
            listY = 0;
            if (up) {
                menuCursor--;
                if (menuCursor < 0) {
                    menuCursor = 4;
                }
                refresh();
            }
            if (down) {
                menuCursor++;
                if (menuCursor > 4) {
                    menuCursor = 0;
                }
                refresh();
            }
            if (confirm) {
                // A plain break here leaves only the inner switch and then returns; break menu
                // reaches the shared tail.
                switch (menuCursor) {
                case 0: screenState = 26; break menu;
                case 1: screenState = 7;  break menu;
                case 2: screenState = 8;  break menu;
                case 3: screenState = 10; break menu;
                case 4:
                    screenState = 12;
                    enterScreenState();
                    refresh();
                    break;
                default:
                    break;
                }
                return;
            }
            return;

        case 7:
        case 10:
        case 11:
            scrollText();
            if (back) {
                menuCursor = 0;
                screenState = 5;
                break;
            }
            return;

        case 8:
            if (confirm) {
                screenState = 20;
                enterScreenState();
                refresh();
            }
            if (back) {
                menuCursor = 0;
                screenState = 5;
                break;
            }
            return;

        case 9:
            if (up) {
                menuCursor--;
                refresh();
                if (menuCursor < 0) {
                    menuCursor = 1;
                    refresh();
                }
            }
            if (down) {
                menuCursor++;
                refresh();
                if (menuCursor > 1) {
                    menuCursor = 0;
                    refresh();
                }
            }
            if (confirm) {
                switch (menuCursor) {
                case 0:
                    musicOn = !musicOn;
                    refresh();
                    break;
                case 1:
                    screenState = 8;
                    enterScreenState();
                    menuCursor = 0;
                    refresh();
                    break;
                default:
                    break;
                }
            }
            if (back) {
                screenState = 5;
                enterScreenState();
                menuCursor = 0;
                refresh();
                return;
            }
            return;

        case 12:
            if (confirm) {
                exitApp(3);
            }
            if (back) {
                menuCursor = 0;
                screenState = 5;
                enterScreenState();
                menuCursor = 0;
                refresh();
                return;
            }
            return;

        case 13:
            if (up) {
                menuCursor--;
                refresh();
                if (menuCursor < 0) {
                    menuCursor = 1;
                    refresh();
                }
            }
            if (down) {
                menuCursor++;
                refresh();
                if (menuCursor > 1) {
                    menuCursor = 0;
                    refresh();
                }
            }
            if (confirm) {
                switch (menuCursor) {
                case 0:
                    screenState = 16;
                    break menu;
                case 1:
                    screenState = 5;
                    releaseIntroImage();
                    menuCursor = 0;
                    levelIndex++;
                    releaseLevel();
                    enterScreenState();
                    menuCursor = 0;
                    refresh();
                    break;
                default:
                    break;
                }
                return;
            }
            return;

        case 14:
            return;

        case 15:
            listScroll = 0;
            listY      = 0;

            // Down moves only to levels already unlocked, at most index 3.
            if (canDown() && levelIndex < 3 && levelIndex < unlockedLevels) {
                levelIndex++;
            }
            if (canUp() && levelIndex > 0) {
                levelIndex--;
            }
            if (canConfirm()) {
                System.gc();
                screenState = 28;
                releaseLevelSelectImages();
                enterScreenState();
                refresh();
            }
            if (canBack()) {
                screenState = 5;
                releaseLevelSelectImages();
                enterScreenState();
                refresh();
            }
            if (super.keyChanged) {
                refresh();
                return;
            }
            return;

        case 16:
            scrollText();
            if (confirm && tutorialActive) {
                listScroll = 0;
            }

            // animationFrame keeps the last non-idle state, and the combo chain reads it to pick
            // the next hit.
            if (playerState != 0) {
                animationFrame = playerState;
            }

            // moveTimer is the 5-frame window after a key release. When it runs out, lastMove,
            // animationFrame and comboCount reset.
            if (moveTimer > 0) {
                moveTimer--;
            } else {
                lastMove       = 0;
                animationFrame = 15;
                comboCount     = 0;
            }

            if (cooldown > 0) {
                cooldown--;
            }

            for (int i = 0; i < particles.size(); i++) {
                Particle p = (Particle) particles.elementAt(i);
                if (p.x < waveStartX - scrollOffset) {
                    particles.removeElementAt(i--);
                }
            }

            if (player.animation == 3) {
                lastMove = -1;
            }

            // Input is ignored during the special attack (6), death (30), a hit (-1) and a
            // knockdown or knockback (27 to 29). Walking input also waits for animations 3 and 7
            // and for jumpLock.
            if (player.animation != 6 && playerState != 30 && playerState != -1
                    && (playerState < 27 || playerState > 29)) {
                if (player.animation != 3 && !jumpLock && player.animation != 7) {
                    playerState = 0;

                    // Up and down start only while the player is inside playerMinY..playerMaxY.
                    if ((isKeyHeld((byte) 1) || isKeyHeld((byte) 18)) && playerY > playerMinY) {
                        playerState = 1;
                    }
                    if ((isKeyHeld((byte) 6) || isKeyHeld((byte) 24)) && playerY < playerMaxY) {
                        playerState = 2;
                    }

                    // During rage a horizontal key always runs (state 5 or 6).
                    if (isKeyHeld((byte) 2) || isKeyHeld((byte) 20)) {
                        if (!rageActive) {
                            playerState = 3;
                            facingRight = false;
                            if (player.animation == 2) {
                                playerState = 5;
                            }
                        } else {
                            playerState = 5;
                            facingRight  = false;
                            if (player.animation != 2) {
                                player.setAnimation(2);
                            }
                        }
                    }

                    if (isKeyHeld((byte) 5) || isKeyHeld((byte) 22)) {
                        if (!rageActive) {
                            playerState = 4;
                            facingRight  = true;
                            if (player.animation == 2) {
                                playerState = 6;
                            }
                        } else {
                            playerState = 6;
                            if (player.animation != 2) {
                                player.setAnimation(2);
                            }
                            facingRight = true;
                        }
                    }

                    if (canRageAttack() && rageActive) {
                        playerState   = 20;
                        attackPending = true;
                        refresh();
                    }

                    if (!facingRight) {
                        if (canCrouch()) {
                            playerState = 10;
                            attackPending = true;
                            refresh();
                        }
                        if (canLeft()) {
                            playerState = 11;
                            attackPending = true;
                            refresh();
                        }
                    } else {
                        if (canCrouch()) {
                            playerState = 12;
                            attackPending = true;
                            refresh();
                        }
                        if (canLeft()) {
                            playerState = 10;
                            attackPending = true;
                            refresh();
                        }
                    }

                    // With rage and lives left, this key starts the special attack (26). Otherwise
                    // it is a normal hit whose kind depends on the last release.
                    if (pause || canSelect()) {
                        if (hasRage && lives > 0) {
                            playerState = 26;
                            refresh();
                        } else {
                            // Within the window after releasing a run, or while running, the hit
                            // becomes the directional attack 11 or 12.
                            if ((lastMove < 0 && moveTimer > 0) || player.animation == 2) {
                                playerState = facingRight ? (byte) 12 : (byte) 11;
                            } else if (lastMove == 21) {
                                switch (animationFrame) {
                                case 13: playerState = 14; break;
                                case 14: playerState = 15; break;
                                default: playerState = 13; break;
                                }
                                moveTimer = 5;
                                comboCount++;
                            } else {
                                playerState = 13;
                            }

                            pickupCounter++;
                            if (pickupCounter > 3) {
                                pickupCounter = 0;
                            }
                            attackPending = true;
                            refresh();
                        }
                    }

                    if (canDodgeLeft()) {
                        playerState   = 16;
                        attackPending = true;
                        facingRight   = false;
                        refresh();
                    }

                    if (canDodgeRight()) {
                        attackPending = true;
                        facingRight   = true;
                        playerState   = 16;
                        refresh();
                    }
                }

                // While an attack animation plays, playerState is held to it so held keys cannot
                // replace it.
                if (player.animation == 5)  { playerState = 13; }
                if (player.animation == 18) { playerState = 20; }
                if (player.animation == 11) { playerState = 10; }
                if (player.animation == 14) { playerState = 14; }
                if (player.animation == 4)  { playerState = 15; }
                if (player.animation == 15) { playerState = 16; }

                // A release records the key in lastMove and opens a 5-frame window if none was
                // open. A release while running stores the negative code.
                if (isKeyReleased((byte) 1) || isKeyReleased((byte) 18)) {
                    if (lastMove == 0) { moveTimer = 5; }
                    lastMove = 1;
                }
                if (isKeyReleased((byte) 6) || isKeyReleased((byte) 24)) {
                    if (lastMove == 0) { moveTimer = 5; }
                    lastMove = 6;
                }
                if (isKeyReleased((byte) 2) || isKeyReleased((byte) 20)) {
                    if (lastMove == 0) { moveTimer = 5; }
                    lastMove = 2;
                    if (player.animation == 2) { lastMove = -2; }
                }
                if (isKeyReleased((byte) 5) || isKeyReleased((byte) 22)) {
                    if (lastMove == 0) { moveTimer = 5; }
                    lastMove = 5;
                    if (player.animation == 2) { lastMove = -5; }
                }
                if (isKeyReleased((byte) 28) || isKeyReleased((byte) 21)) {
                    if (lastMove == 0) { moveTimer = 5; }
                    lastMove = 21;
                }
            }

            // Back during the tutorial jumps to its last phase; in normal play it opens the pause
            // menu (13).
            if (canBack()) {
                if (tutorialActive) {
                    introPhase = 37;
                    break;
                }
                screenState = 13;
                break;
            }
            return;

        case 17:
            if (up) {
                // Up cycles space, A to Z, then space; down runs the other way. The cursor covers
                // 4 characters, the length of the name buffer.
                if (nameChar == ' ')       { nameChar = 'A'; }
                else if (nameChar < 'Z')   { nameChar++; }
                else                       { nameChar = ' '; }
                playerNameBuffer.setCharAt(nameCursor, nameChar);
                playerName = playerNameBuffer.toString();
                refresh();
            }
            if (down) {
                if (nameChar == ' ')       { nameChar = 'Z'; }
                else if (nameChar > 'A')   { nameChar--; }
                else                       { nameChar = ' '; }
                playerNameBuffer.setCharAt(nameCursor, nameChar);
                playerName = playerNameBuffer.toString();
                refresh();
            }
            if (cursorLeft && nameCursor > 0) {
                nameCursor--;
                nameChar = playerNameBuffer.charAt(nameCursor);
                refresh();
            }
            if (cursorRight && nameCursor < 3) {
                nameCursor++;
                nameChar = playerNameBuffer.charAt(nameCursor);
                refresh();
            }
            if (confirm) {
                playerName  = playerNameBuffer.toString();
                saveHighScore();
                screenState = 8;
                break;
            }
            return;

        case 18:
            if (confirm) {
                // enterScreenState for state 18 already raised levelIndex, so 4 here means the last
                // level is done.
                if (levelIndex == 4) {
                    screenState = 29;
                    enterScreenState();
                    refresh();
                    return;
                }
                releaseLevel();
                screenState = 15;
                loadLevelSelectImages();
                break;
            }
            return;

        case 19:
            if (confirm) {
                levelIndex++;
                releaseLevel();
                screenState = 5;
                break;
            }
            return;

        case 20:
            if (confirm) {
                // Reset restores the default table and saves it at once.
                highScoreNames = new String[] { "JACK", "JOHN", "JANE", "ANON" };
                highScores     = new int[4];
                screenState    = 8;
                loadHighScores(1);
                enterScreenState();
                refresh();
            }
            if (back) {
                screenState = 8;
                break;
            }
            return;

        case 26:
            scrollText();
            if (confirm) {
                listY  = 0;
                listScroll = 0;
                screenState = 27;
                break;
            }
            return;

        case 27:
            scrollText();
            if (confirm) {
                releaseIntroImage();
                screenState = 15;
                loadLevelSelectImages();
                break;
            }
            return;

        case 28:
            scrollText();
            if (confirm) {
                releaseLevelSelectImages();
                tutorialActive = true;
                screenState = 32;
                listScroll = 0;
                setupLevel();
                break;
            }
            return;

        case 29:
            if (confirm) {
                screenState = 5;
                break;
            }
            return;

        case 30:
            releaseLevel();
            if (confirm) {
                // Retry: the death path raised levelIndex, so lowering it replays the same level.
                levelIndex--;
                healthBarWidth   = 80;
                screenState = 28;
                listScroll  = 0;
                enterScreenState();
                refresh();
            }
            if (back) {
                healthBarWidth = 80;
                levelIndex++;
                releaseLevel();
                screenState = 5;
                break;
            }
            return;

        default:
            return;
        }

        enterScreenState();
        refresh();
    }

    /**
     * Loading screen (state 32). Each frame runs setupLevel once, then advances loadStep by 2, so
     * a level loads one chunk per frame. After loadStep passes 150, that is 76 frames, play starts
     * in state 16.
     */
    private void drawLoadingScreen(Graphics g) {
        setupLevel();
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        drawBackdrop(g);

        dotTimer++;

        drawTextAligned(g, stringTable.get(92 + levelIndex), 115, 64, 10, 17, 0);
        drawTextAligned(g, "Brightfield", 128, 64, messageY, 17, 2);

        // Dots appear after 6, 12 and 17 frames and restart after 26.
        if (dotTimer > 5)  { drawTextAligned(g, ".",        128, 89, messageY, 17, 2); }
        if (dotTimer > 11) { drawTextAligned(g, "    .",    128, 89, messageY, 17, 2); }
        if (dotTimer > 16) { drawTextAligned(g, "       .", 128, 89, messageY, 17, 2); }
        if (dotTimer > 25) { dotTimer = 0; }

        loadStep += 2;

        if (loadStep > 150) {
            waveStartX  = 128;
            scrollOffset = 64;
            screenState = 16;
            enterScreenState();
        }

        enterScreenState();
    }

    /**
     * Loads one step of the current level, chosen by loadStep, which takes even values only. Every
     * call also resets the level flags and the start position.
     */
    private void setupLevel() {
        transitionDone = false;
        bandTop        = 0;
        bandBottom     = 80;
        frameCounter   = 0;

        resetGameFlags();

        switch (levelIndex) {
        case 3: {
            playerMinY = 100;
            playerMaxY = 146;
            playerX    = 42;
            // Start in the middle of the walk band: (100 + 146) / 2 = 123.
            playerY    = (playerMinY + playerMaxY) / 2;

            switch (loadStep) {
            case  2: enemyFlags = new Vector(0); break;

            case  4:
                playerSprite      = ResourceLoader.loadSprite(1025);
                playerSprite.data = ResourceLoader.loadData(1028);
                player            = new Player(playerSprite);
                playerState       = 0;
                player.setAnimation(playerState);
                facingRight = true;
                break;

            case  6:
                enemyTypes  = new Sprite[4];
                tileSprites = Tile.create(ResourceLoader.loadData(5120));

                enemyTypes[0] = ResourceLoader.loadSprite(1026);
                enemyTypes[0].data = ResourceLoader.loadData(1029);

                enemyTypes[2] = ResourceLoader.loadSprite(1024);
                enemyTypes[2].data = ResourceLoader.loadData(1027);
                break;

            case  8:
                break;

            case 10:
                break;

            case 12:
                break;

            case 14:
                nextArrowImage = ResourceLoader.loadImage(1032);
                break;

            case 16:
                enemies       = new Vector(0);
                particles     = new Vector(0);
                playerHitboxes  = Hitbox.createArray(null, 5);
                enemyHitboxes = Hitbox.createArray(null, 5);
                break;

            case 18:
                waveIndex = 0;
                waveTick  = -1;
                loadLevel(1041);

                for (int i = 0; i < 4; i++) {
                    enemyDefeated[i] = false;
                }
                break;

            default:
                break;
            }
            break;
        }

        case 0: {
            playerMinY = 100;
            playerMaxY = 140;
            enemyFlags = new Vector(0);
            playerX = 42;
            playerY = (playerMinY + playerMaxY) / 2;

            switch (loadStep) {
            // Step 0 of level 0 switches the tutorial on and returns before the shared steps.
            case  0: tutorialActive = true; titleActive = true; introPhase = 30; return;

            case  2:
                playerSprite      = ResourceLoader.loadSprite(1025);
                playerSprite.data = ResourceLoader.loadData(1028);
                player            = new Player(playerSprite);
                playerState       = 0;
                player.setAnimation(playerState);
                facingRight = true;
                break;

            case  4:
                enemyTypes = new Sprite[4];
                enemyTypes[0] = ResourceLoader.loadSprite(1026);
                enemyTypes[0].data = ResourceLoader.loadData(1029);
                break;

            case  6:
                break;

            case  8:
                break;

            case 10:
                nextArrowImage = ResourceLoader.loadImage(1032);
                break;

            case 12:
                enemies       = new Vector(0);
                particles     = new Vector(0);
                playerHitboxes  = Hitbox.createArray(null, 5);
                enemyHitboxes = Hitbox.createArray(null, 5);
                break;

            case 14:
                waveIndex = 0;
                waveTick  = -1;
                loadLevel(1042);
                for (int i = 0; i < 4; i++) {
                    enemyDefeated[i] = false;
                }
                break;

            default:
                break;
            }
            break;
        }

        case 1: {
            playerMinY  = 110;
            playerMaxY  = 146;
            playerX     = 42;
            playerY     = (playerMinY + playerMaxY) / 2;

            switch (loadStep) {
            case  0: break;

            case  2:
                enemyFlags = new Vector(0);
                break;

            case  4:
                playerSprite      = ResourceLoader.loadSprite(1025);
                playerSprite.data = ResourceLoader.loadData(1028);
                player            = new Player(playerSprite);
                playerState       = 0;
                break;

            case  6:
                player.setAnimation(playerState);
                facingRight = true;
                tileSprites    = Tile.create(ResourceLoader.loadData(5120));
                break;

            case  8:
                enemyTypes = new Sprite[4];
                enemyTypes[0] = ResourceLoader.loadSprite(1026);
                enemyTypes[0].data = ResourceLoader.loadData(1029);
                break;

            case 10:
                break;

            case 12:
                break;

            case 14:
                nextArrowImage = ResourceLoader.loadImage(1032);
                break;

            case 16:
                enemies       = new Vector(0);
                particles     = new Vector(0);
                playerHitboxes  = Hitbox.createArray(null, 5);
                enemyHitboxes = Hitbox.createArray(null, 5);
                break;

            case 18:
                waveIndex = 0;
                waveTick  = -1;
                loadLevel(3073);
                for (int i = 0; i < 4; i++) {
                    enemyDefeated[i] = false;
                }
                break;

            default:
                break;
            }
            break;
        }

        case 2: {
            playerMinY  = 118;
            playerMaxY  = 146;
            playerX     = 42;
            playerY     = (playerMinY + playerMaxY) / 2;

            switch (loadStep) {
            case  0: break;
            case  2: break;

            case  4:
                enemyFlags = new Vector(0);
                break;

            case  6:
                playerSprite      = ResourceLoader.loadSprite(1025);
                playerSprite.data = ResourceLoader.loadData(1028);
                player            = new Player(playerSprite);
                playerState       = 0;
                player.setAnimation(playerState);
                facingRight = true;
                tileSprites    = Tile.create(ResourceLoader.loadData(5120));
                break;

            case  8:
                enemyTypes = new Sprite[4];
                enemyTypes[0] = ResourceLoader.loadSprite(1026);
                enemyTypes[0].data = ResourceLoader.loadData(1029);
                break;

            case 10:
                break;

            case 12:
                break;

            case 14:
                break;

            case 16:
                nextArrowImage = ResourceLoader.loadImage(1032);
                break;

            case 18:
                enemies       = new Vector(0);
                particles     = new Vector(0);
                playerHitboxes  = Hitbox.createArray(null, 5);
                enemyHitboxes = Hitbox.createArray(null, 5);
                break;

            case 20:
                waveIndex = 0;
                waveTick  = -1;
                loadLevel(4101);
                for (int i = 0; i < 4; i++) {
                    enemyDefeated[i] = false;
                }
                break;

            default:
                break;
            }
            break;
        }

        default:
            break;
        }
    }

    private void updateLoader() {
        loadingBar.update();
    }

    /**
     * Boss health bar: an 85 px track at x 40, filled leftward from x 125 at 2 px per point.
     * Health 40 fills x 45 to 125.
     */
    private void drawBossHealthBar(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(40, 25, 85, 10);
        g.setColor(0xff0000);
        g.fillRect(125 - bossHealth * 2, 25, bossHealth * 2, 10);
    }

    /**
     * Draws the screen for screenState on a 128 x 160 layout. In state 16 it also resolves hits
     * between the player and each enemy before drawing.
     */
    public final void render(Graphics g) {
        // A display wider than 240 px shows a not-supported notice, and a running level is paused
        // into state 13.
        if (getWidth() > 240) {
            oversize = true;
            updateLoader();
            if (screenState == 16) {
                menuCursor  = 0;
                listScroll  = 0;
                listY       = 0;
                screenState = 13;
                enterScreenState();
            }
            g.setColor(0x000000);
            g.fillRect(0, 0, 500, 500);
            drawTextCentered(g, "The Game Does Not Support", 160, 100, 17, 2);
            drawTextCentered(g, "This Mode.", 160, 120, 17, 2);
            refresh();
            return;
        } else if (oversize) {
            oversize = false;
        }

        switch (screenState) {
        case  0: drawTitle(g);  return;

        case  1: drawLogo(g);  return;

        case  2: drawSplash(g);  return;

        case  3: drawStatusScreen(g);  return;

        case  4: drawIntroImage(g);  return;

        case  5: drawMainMenu(g);  return;

        case  6: return;

        case  7: drawHelp(g);      return;

        case  8: drawHighScores(g); return;

        case  9: return;

        case 10: drawAbout(g);        return;

        case 11: drawResultScreen(g); return;

        case 12: drawExitScreen(g);   return;

        case 13: drawPauseMenu(g);    break;

        case 14: return;

        case 15:
            drawLevelSelect(g);
            g.setColor(0xffffff);
            drawTextCentered(g, "SELECT", 5, 145, 20, 2);
            drawTextCentered(g, "BACK", 93, 145, 20, 2);
            return;

        case 16:
            int    distY;

            player.update();

            for (int i = 0; i < enemies.size(); i++) {
                MobAgent enemy = (MobAgent) enemies.elementAt(i);
                enemy.sprite.update();

                // Only enemies within 5 px of the player's row, or 10 px during animation 3, can
                // trade hits.
                distY = Math.abs(player.y - enemy.sprite.y);

                if (distY <= 5 || (player.animation == 3 && distY <= 10)) {
                    for (int playerZone = 0; playerZone < 2; playerZone++) {
                        for (int enemyZone = 0; enemyZone < 2; enemyZone++) {

                            // Player zone 1 on enemy zone 0 is the player's hit; enemy zone 1 on
                            // player zone 0 is the enemy's.
                            if (checkHit(playerZone, enemyZone, enemy)) {
                                comboCount = 0;

                                // Player attacking enemy
                                if (playerZone == 1 && enemyZone == 0) {
                                    // attackPending limits a press to one landed hit. State 20
                                    // hits regardless of the enemy's stateTime.
                                    if ((enemy.stateTime == 0 || enemy.stateTime > 10
                                            || playerState == 20) && attackPending) {

                                        enemyX = enemy.x;
                                        if (facingRight) {
                                            enemy.x += 10;
                                        } else {
                                            enemy.x -= 10;
                                        }
                                        // A confined enemy is never knocked out of the boundary
                                        // strip.
                                        if (enemy.ignoreHits && !isInsideBounds(enemy.x)) {
                                            enemy.x = enemyX;
                                        }

                                        if (enemy.hp <= 1) {
                                            if (enemy.kind == 2) {
                                                enemy.sprite.setAnimation(2);
                                                enemy.state = 8;
                                            } else {
                                                if (player.animation == 18) {
                                                    hitType = 1;
                                                } else if (player.animation == 3 || player.animation == 11) {
                                                    hitType = 0;
                                                } else {
                                                    hitType = -1;
                                                }
                                                enemy.state = 5;
                                            }
                                            // Each kill adds 10 rage while below 68, so the
                                            // seventh kill reaches 70 and sets rageActive.
                                            if (rageMeter < 68 && !rageActive) rageMeter += 10;
                                            if (rageMeter >= 68 && !hasRage)    rageActive = true;
                                        } else {
                                            if (enemy.kind != 2) {
                                                if (player.animation == 3 || player.animation == 11) {
                                                    enemy.state = 7;
                                                } else if (player.animation == 18) {
                                                    enemy.state = 9;
                                                } else if (enemy.sprite.animation != 3) {
                                                    enemy.state = 8;
                                                }
                                            } else {
                                                enemy.state = 7;
                                                if (enemy.kind == 0) enemy.hasHit = true;
                                            }
                                        }

                                        enemy.sprite.setX(enemy.x - tileMap.x);
                                        attackPending = false;
                                        hitFlashTimer = 5;
                                        break;
                                    }

                                // Enemy attacking player
                                } else if (enemyZone == 1 && playerZone == 0 && enemy.attacking) {

                                    // A hit pushes the player 5 px: right while left of x 103 when
                                    // the enemy faces right, otherwise left while right of x 25.
                                    // On level 2 this happens only where walkable.
                                    if (levelIndex != 2 || isWalkable(tileMap.x + playerX, playerY, 2)) {
                                        if (enemy.facingLeft && playerX < 103) {
                                            playerX += 5;
                                        } else if (playerX > 25) {
                                            playerX -= 5;
                                        }
                                    }

                                    switch (enemy.kind) {
                                    case 0:
                                        if (!enemy.hasHit) {
                                            enemy.sprite.setAnimation(14);
                                            enemy.state = 10;
                                            enemy.hasHit = true;
                                        }
                                        if (healthBarWidth > 0) player.setAnimation(7);
                                        playerState = -1;
                                        // Each such hit costs 4 of the 95 px health, so 24 hits
                                        // empty it.
                                        healthBarWidth -= 4;
                                        break;

                                    case 2:
                                        if (enemy.sprite.animation == 5) {
                                            playerState = 27;
                                        } else if (enemy.sprite.animation == 4) {
                                            playerState  = 29;
                                            enemy.x      = enemy.sprite.x + tileMap.x;
                                            enemy.state  = 2;
                                        } else {
                                            if (healthBarWidth > 0) player.setAnimation(7);
                                            playerState = -1;
                                            healthBarWidth -= 4;
                                        }
                                        break;

                                    default:
                                        break;
                                    }

                                    if (healthBarWidth <= 0) outOfHealth = true;

                                    player.setX(playerX);

                                    if (playerX < enemy.x - tileMap.x) {
                                        facingRight = true;
                                    } else {
                                        facingRight = false;
                                    }

                                    // Clearing attacking lets one enemy attack land at most once.
                                    enemy.attacking = false;
                                    hitFlashTimer = 5;
                                }
                            }

                        }
                    }
                }
            }

            drawWorld(g);

            // hitFlashTimer counts down 5 frames after a hit. On level 3 drawWorld counts it
            // instead.
            if (hitFlashTimer > 0 && levelIndex != 3) {
                countDownHitFlash();
            }

            if (showNextArrow && !atWave) {
                blinkCounter++;
                BaseGameCanvas.drawImage(g, nextArrowImage, 78 + blinkCounter + 4, 60, 20);
                if (blinkCounter > 5) blinkCounter = 0;
            }

            if (tutorialActive && titleActive && transitionDone) {
                drawTutorialCard(g);
                return;
            }
            break;

        case 17: drawNameEntry(g);      return;

        case 18: drawLevelComplete(g);  return;

        case 19: drawGameOverPage(g);   return;

        case 20:
        case 21: drawMessagePanel(g);   return;

        case 22: drawPlainMessage(g);   return;

        case 23: return;

        case 24: return;

        case 25: return;

        case 26: drawFirstStoryPage(g); return;

        case 27: drawSecondStoryPage(g); return;

        case 28: drawLevelIntro(g);     return;

        case 29: drawWinScreen(g);      return;

        case 30: drawGameOver(g);       return;

        case 32: drawLoadingScreen(g);  return;

        default: break;
        }
    }

    private static void countDownHitFlash() {
        hitFlashTimer--;
    }

    /**
     * Draws text from stringTable in a clip starting at yPos, plus arrows when more lines lie
     * below or above.
     */
    private void drawTextBox(Graphics g, int textIndex, int yPos, int maxWidth, int maxHeight) {
        textRenderer.setText(smallFont, stringTable.get(textIndex), maxWidth);
        // listY follows yPos until the text is scrolled; after that scrollText moves it one line
        // at a time.
        if (listScroll == 0) listY = yPos;

        // The clip is rounded down to whole lines, so 100 px with 12 px lines gives 96 px and 8
        // lines.
        int clipH = (maxHeight / textRenderer.lineHeight()) * textRenderer.lineHeight();
        updateKeys();
        listClipHeight = clipH;
        g.setClip(0, yPos, 128, clipH);
        textRenderer.draw(g, 64 - textRenderer.width / 2, listY, 17);
        g.setClip(0, 0, 128, 160);

        listItemCount    = textRenderer.lineCount();
        listVisibleCount = clipH / textRenderer.lineHeight();

        if (listItemCount > listVisibleCount + listScroll) {
            if (screenState == 27 || screenState == 28) {
                drawImage(g, arrowDownImage, 62, yPos + clipH + 10, 24);
            } else if (screenState == 16) {
                drawImage(g, arrowDownImage, 62, yPos + clipH + 4, 24);
            } else {
                drawImage(g, arrowDownImage, 62, yPos + clipH + 10, 24);
            }
        }

        if (listScroll > 0) {
            if (screenState == 27 || screenState == 28) {
                drawImage(g, arrowUpImage, 72, yPos + clipH + 10, 24);
            } else if (screenState == 16) {
                drawImage(g, arrowUpImage, 72, yPos + clipH + 4, 24);
            } else {
                drawImage(g, arrowUpImage, 72, yPos + clipH + 10, 24);
            }
        }
    }

    private void drawTextAligned(Graphics g, String text,
                                         int maxWidth, int x, int y, int anchor, int fontSize) {
        switch (fontSize) {
        case 0: textRenderer.setText(smallFont, text, maxWidth); break;
        case 2: textRenderer.setText(largeFont, text, maxWidth); break;
        default: break;
        }
        // Anchor 17 centres by hand from the laid-out width; other anchors use x as given.
        int drawX = (anchor == 17) ? x - textRenderer.width / 2 : x;
        textRenderer.draw(g, drawX, y, anchor);
    }

    /**
     * Scrolls one line per key press, never past the last page or above the first line. In play
     * the alternate keys scroll too.
     */
    private void scrollText() {
        if (canDown()) {
            if (listItemCount > listVisibleCount + listScroll) {
                listScroll++;
                listY -= textRenderer.lineHeight();
            }
        } else if (canUp() && listScroll > 0) {
            listScroll--;
            listY += textRenderer.lineHeight();
        }

        if (screenState == 16) {
            if (canScrollDown()) {
                if (listItemCount > listVisibleCount + listScroll) {
                    listScroll++;
                    listY -= textRenderer.lineHeight();
                }
            } else if (canScrollUp() && listScroll > 0) {
                listScroll--;
                listY += textRenderer.lineHeight();
            }
        }
    }

    private void drawTextCentered(Graphics g, String text, int x, int y, int anchor, int fontSize) {
        switch (fontSize) {
        case 2: largeFont.drawString(g, text, x, y, anchor); break;
        default: smallFont.drawString(g, text, x, y, anchor); break;
        }
    }

    /**
     * Soft key labels, chosen by screenState: left labels at x 5, right labels at x 93 to 103.
     */
    private void drawButtons(Graphics g) {
        g.setColor(0xffffff);

        if (screenState == 5) {
            drawTextCentered(g, "SELECT", 5, 145, 20, 2);
        }

        if (keyHeld != -1) {
            if (screenState == 26) drawTextCentered(g, "OK", 5, 150, 20, 2);
            if (screenState == 8 && !resetHidden) drawTextCentered(g, "RESET", 5, 150, 20, 2);

            if (screenState == 4) {
                // PRESS OK shows for 10 frames out of every 21.
                if (pressBlink < 10) {
                    g.setColor(0x000000);
                    g.fillRect(34, 145, 60, 30);
                    drawTextCentered(g, "PRESS OK", 37, 148, 20, 2);
                }
                pressBlink++;
                if (pressBlink > 20) pressBlink = 0;
            }

            if (screenState == 20 || screenState == 9
                    || screenState == 27 || screenState == 28
                    || screenState == 3  || screenState == 18
                    || screenState == 30 || screenState == 29
                    || screenState == 13) {
                g.setColor(0xffffff);
                String okLabel = (screenState == 3 || screenState == 30
                                  || screenState == 20) ? "YES" : "OK";
                drawTextCentered(g, okLabel, 5, 150, 20, 2);

            } else if (screenState != 7  && screenState != 10
                       && screenState != 8  && screenState != 11
                       && screenState == 12 && screenState != 26
                       && screenState != 4  && !tutorialActive) {
                g.setColor(0xffffff);
                drawTextCentered(g, "YES", 5, 150, 20, 2);
            }
        }

        if (keyPressed != -1
                && (screenState == 3 || screenState == 12
                    || screenState == 20 || screenState == 30)) {
            g.setColor(0xffffff);
            drawTextCentered(g, "NO", 103, 150, 20, 2);
        } else if (keyPressed != -1
                   && (screenState == 7 || screenState == 10
                       || screenState == 9  || screenState == 11
                       || screenState == 8)) {
            drawTextCentered(g, "BACK", 93, 150, 20, 2);
        }

        if (tutorialActive) {
            switch (screenState) {
            case 5:  case 3:  case 4:
            case 7:  case 10: case 11: case 9:
                break;

            default:
                g.setColor(0xffffff);
                if (titleActive && screenState == 16) {
                    switch (introPhase) {
                    case 36:
                    case 37:
                        drawTextCentered(g, "OK", 5, 150, 20, 2);
                        break;
                    default:
                        drawTextCentered(g, "NEXT", 5, 150, 20, 2);
                        break;
                    }
                    drawTextCentered(g, "SKIP", 98, 150, 20, 2);
                }
                break;
            }
        }
    }

    private void drawStatusScreen(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 160);
        drawBackdrop(g);
        drawTextAligned(g, stringTable.get(messageIndex), 68, 64, 60, 17, 0);
        drawButtons(g);
    }

    private void drawIntroImage(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 160);
        g.setColor(0xffffff);
        BaseGameCanvas.drawImage(g, introImage, 0, 0, 20);
        drawButtons(g);
    }

    private void drawMainMenu(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 160);
        g.setColor(0xffffff);

        mainMenuItems[0] = "PLAY";
        mainMenuItems[1] = "HELP";
        mainMenuItems[2] = "HIGHSCORES";
        mainMenuItems[3] = "ABOUT";
        mainMenuItems[4] = "EXIT";

        // mainMenuY runs 30 to 110 in steps of 20, and is restored to 30 afterwards.
        // The cursor item draws red in the large font.
        for (int i = 0; i < 5; i++) {
            if (menuCursor == i) {
                g.setColor(0xff0000);
                drawTextAligned(g, mainMenuItems[menuCursor], 128, 64, mainMenuY, 17, 2);
                g.setColor(0xffffff);
                mainMenuY += 20;
            } else {
                drawTextAligned(g, mainMenuItems[i], 128, 64, mainMenuY, 17, 0);
                mainMenuY += 20;
            }
        }
        mainMenuY = 30;
        drawButtons(g);
        enterScreenState();
    }

    private void drawPauseMenu(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 160);
        g.setColor(0xffffff);
        pauseMenuItems[0] = "RESUME";
        pauseMenuItems[1] = "MAIN MENU";

        // pauseMenuY runs 40 then 60 and is restored afterwards.
        for (int i = 0; i < 2; i++) {
            if (menuCursor == i) {
                g.setColor(0xff0000);
                drawTextAligned(g, pauseMenuItems[menuCursor], 128, 64, pauseMenuY, 17, 2);
                g.setColor(0xffffff);
                pauseMenuY += 20;
            } else {
                drawTextAligned(g, pauseMenuItems[i], 128, 64, pauseMenuY, 17, 0);
                pauseMenuY += 20;
            }
        }
        pauseMenuY = 40;
        drawButtons(g);
        enterScreenState();
    }

    private void drawHelp(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 160);
        drawBackdrop(g);
        g.setColor(0xffffff);
        decayBonus();
        g.setColor(0xffffff);
        drawTextCentered(g, "HELP", 64, 5, 17, 2);
        drawTextBox(g, 28, 30, 120, 100);
        drawButtons(g);
    }

    private void drawAbout(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 160);
        drawBackdrop(g);
        g.setColor(0xffffff);
        decayBonus();
        g.setColor(0xffffff);
        drawTextCentered(g, "ABOUT", 64, 5, 17, 2);
        drawTextBox(g, 29, 30, 120, 100);
        drawButtons(g);
    }

    private void drawResultScreen(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 160);
        drawBackdrop(g);
        g.setColor(0xffffff);
        drawTextAligned(g, stringTable.get(messageIndex), 128, 64, messageY, 17, 1);
        drawTextBox(g, 30, 30, 120, 80);
        drawButtons(g);
    }

    private void drawExitScreen(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 160);
        drawBackdrop(g);
        decayBonus();
        g.setColor(0xffffff);
        drawTextCentered(g, "EXIT", 64, 5, 17, 2);
        drawTextAligned(g, stringTable.get(messageIndex), 68, 64, messageY, 17, 0);
        drawButtons(g);
    }

    private void drawMessagePanel(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 160);
        drawBackdrop(g);
        drawTextAligned(g, stringTable.get(messageIndex), 68, 64, messageY, 17, 0);
        drawButtons(g);
    }

    private void drawFirstStoryPage(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 160);
        drawTextAligned(g, "RAVI", 128, 64, 5, 17, 2);
        drawTextBox(g, 68, 30, 120, 100);
        drawTextCentered(g, "NEXT", 5, 145, 20, 2);
    }

    private void drawSecondStoryPage(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 160);
        drawTextAligned(g, "SHER SINGH", 128, 64, 5, 17, 2);
        drawTextBox(g, 69, 30, 120, 100);
        drawButtons(g);
    }

    private void drawLevelIntro(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 160);

        switch (levelIndex) {
        case 0:
            drawTextAligned(g, "Level 1", 128, 64, 5, 17, 2);
            drawTextBox(g, 70, messageY, 120, 100);
            break;
        case 1:
            drawTextAligned(g, "Level 2", 128, 64, 5, 17, 2);
            drawTextBox(g, 71, messageY, 120, 100);
            break;
        case 2:
            drawTextAligned(g, "level 3", 128, 64, 5, 17, 2);
            drawTextBox(g, 72, messageY, 120, 100);
            break;
        case 3:
            drawTextAligned(g, "Level 4", 128, 64, 5, 17, 2);
            drawTextBox(g, 73, messageY, 120, 100);
            break;
        default:
            break;
        }
        drawButtons(g);
    }

    private void drawPlainMessage(Graphics g) {
        drawBackdrop(g);
        drawTextAligned(g, stringTable.get(messageIndex), 68, 64, messageY, 17, 0);
        drawButtons(g);
    }

    private void drawWinScreen(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 160);
        drawTextAligned(g, "YOU WIN", 68, 64, 10, 17, 2);
        g.setColor(204, 106, 60);
        g.drawRect(27, 185, 190, 80);
        drawTextAligned(g, stringTable.get(messageIndex), 108, 64, 50, 17, 0);
        drawButtons(g);
    }

    private void drawLevelComplete(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 160);
        drawTextAligned(g, "LEVEL COMPLETE", 128, 64, 5, 17, 2);
        drawTextAligned(g, stringTable.get(messageIndex), 68, 64, messageY - 70, 17, 0);

        // The score is 60000 minus 100 per second, so 75 s gives 52500, the same value advanceWave
        // compares with the stored best.
        drawTextAligned(g,
                        (new StringBuffer("Your Score: ")).append(
                            baseScore - frameCounter * timePenalty).toString(),
                        68, 64, 85, 17, 0);

        // frameCounter counts seconds, so 75 gives minute 1 and second 15.
        byte min = (byte) (frameCounter / 60);
        short sec = (short) (frameCounter % 60);
        drawTextAligned(g,
                        (new StringBuffer("Time Taken: ")).append(min < 10 ? "0" : "")
                        .append(min).append(sec < 10 ? ":0" : ": ").append(sec).toString(),
                        68, 64, 60, 17, 0);

        drawButtons(g);
    }

    private void drawGameOver(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 160);
        drawTextAligned(g, "Game Over", 68, 64, 30, 17, 0);
        drawTextAligned(g, stringTable.get(messageIndex), 68, 64, messageY + 55, 17, 0);
        drawTextAligned(g, "Retry?", 68, 64, 60, 17, 0);
        drawButtons(g);
    }

    private void drawGameOverPage(Graphics g) {
        drawBackdrop(g);
        g.setColor(204, 106, 60);
        g.drawString("GAME OVER PAGE", 64, 80, 17);
        drawButtons(g);
    }

    private void drawHighScores(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 160);
        drawBackdrop(g);
        drawTextAligned(g, stringTable.get(messageIndex), 118, 64, messageY, 17, 2);

        // One entry per level, at y 35, 60, 85 and 110.
        for (int i = 0; i < highScores.length; i++) {
            drawTextCentered(g, (new StringBuffer("Level ")).append(i + 1).toString(),
                             64, 60 + (i - 1) * 25, 17, 0);
            drawTextCentered(g, (new StringBuffer()).append(highScores[i]).toString(),
                             64, 60 + (i - 1) * 25 + 12, 17, 0);
        }
        drawButtons(g);
    }

    private void drawTutorialCard(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 2, 128, 50);

        switch (introPhase) {
        case 30: drawTextBox(g, 86, 10, 120, 30); break;
        case 31: drawTextBox(g, 87, 10, 120, 30); break;
        case 32: return;
        case 34: drawTextBox(g, 88, 10, 120, 30); break;
        case 35: drawTextBox(g, 89, 10, 120, 30); break;
        case 36: drawTextBox(g, 90, 10, 120, 30); break;
        default: break;
        }
    }

    private boolean checkHit(int zoneA, int zoneB, MobAgent enemy) {
        boolean hit   = false;
        int     countA = player.collectHitboxes(playerHitboxes, zoneA);

        for (int i = 0; i < countA; i++) {
            Hitbox boxA = playerHitboxes[i];
            boxA.x += player.x;
            boxA.y += player.y;
            int countB = enemy.sprite.collectHitboxes(enemyHitboxes, zoneB);

            for (int j = 0; j < countB; j++) {
                Hitbox boxB = enemyHitboxes[j];
                boxB.x += enemy.sprite.x;
                boxB.y += enemy.sprite.y;

                if (boxA.intersects(boxB)) {
                    hit = true;
                    break;
                }
            }
        }
        return hit;
    }

    private boolean canDodgeLeft() { return isKeyPressed((byte) 17); }
    private boolean canScrollUp()  { return isKeyPressed((byte) 18) || isKeyPressed((byte) 1); }
    private boolean canDodgeRight() { return isKeyPressed((byte) 19); }
    private boolean canSelect()    { return isKeyPressed((byte) 21) || isKeyPressed((byte) 8); }
    private boolean canLeft()      { return isKeyPressed((byte) 23); }
    private boolean canScrollDown() { return isKeyPressed((byte) 24) || isKeyPressed((byte) 6); }
    private boolean canCrouch()    { return isKeyPressed((byte) 25); }
    private boolean canRageAttack() { return isKeyPressed((byte) 16); }
    private boolean canUp()        { return isKeyPressed((byte) 1); }
    private boolean canDown()      { return isKeyPressed((byte) 6); }
    private boolean canCursorLeft() { return isKeyPressed((byte) 2); }
    private boolean canCursorRight() { return isKeyPressed((byte) 5); }
    private boolean canConfirm()   { return isKeyPressed((byte) 27) || isKeyPressed((byte) 8); }
    private boolean canBack()      { return isKeyPressed((byte) 29); }
    private boolean canPause()     { return isKeyPressed((byte) 8); }

    /**
     * Draws one frame of play: map, player and enemies in y order, level effects, the opening
     * bands, the HUD and the rage prompt.
     */
    private void drawWorld(Graphics g) {
        // Draw background / tile map
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());

        switch (levelIndex) {
        case 0:
            tileMap.animate(1000);
            tileMap.draw(g);
            drawLevelEffects(g);
            break;
        case 1:
            tileMap.animate(1000);
            tileMap.draw(g);
            break;
        case 2:
            tileMap.animate(1000);
            tileMap.draw(g);
            break;
        case 3:
            tileMap.animate(1000);
            tileMap.draw(g);
            break;
        default:
            break;
        }

        boolean playerDrawn = false;

        if (tutorialActive) {
            drawPlayerSprite(g);
            drawButtons(g);
            if (transitionDone) {
                drawRageMeter(g);
            }
        } else {
            // The level clock runs only outside the tutorial.
            tickTimer();

            byte  min = (byte)  (frameCounter / 60);
            short sec = (short) (frameCounter % 60);

            // Erase region before redrawing timer
            g.setColor(0x000000);
            g.fillRect(5, 28, 41, 20);

            drawTextAligned(g,
                            (new StringBuffer(String.valueOf(min < 10 ? "0" : "")))
                            .append(min).append(sec < 10 ? " : 0" : " : ").append(sec).toString(),
                            128, 8, 32, 20, 0);
        }

        bossVisible = false;
        for (int i = 0; i < enemies.size(); i++) {
            MobAgent enemy = (MobAgent) enemies.elementAt(i);

            // Enemies arrive sorted by y, so the player is drawn just before the first enemy lower
            // on screen. At equal y the player goes first unless that enemy is in state 2 or 3.
            if (!playerDrawn && enemy.y > playerY) {
                drawPlayerSprite(g);
                playerDrawn = true;
            }

            if (!playerDrawn && enemy.y == playerY
                    && enemy.state != 2 && enemy.state != 3) {
                drawPlayerSprite(g);
                playerDrawn = true;
            }

            enemy.paint(g, tileMap.x, tileMap.y);

            // bossVisible is true while any enemy in the list is type 2.
            if (enemy.kind == 2) {
                bossVisible = true;
                bossHealth = enemy.hp;
            }
        }

        if (!playerDrawn) {
            drawPlayerSprite(g);
        }

        if (levelIndex == 3) {
            if (hitFlashTimer > 0) countDownHitFlash();
            drawLevelEffects(g);
            if (bossVisible && atWave && transitionDone) {
                drawBossHealthBar(g);
            }
        }

        // Two 80 px bands cover the screen and open by 3 px a frame each way. After 27 frames one
        // passes its limit and transitionDone is set.
        if (!transitionDone) {
            g.setColor(0x000000);
            g.fillRect(0, bandTop,    128, 80);
            g.fillRect(0, bandBottom, 128, 80);
            bandTop    -= 3;
            bandBottom += 3;
            if (bandTop < -80 || bandBottom > 160) {
                transitionDone = true;
            }
        }

        if (levelIndex == 2 && !levelCleared && waveIndex == 1) {
            scrollBackgroundY -= 4;
            if (scrollBackgroundY <= 0) scrollBackgroundY = 320;
        }

        if (transitionDone) {
            drawHealthBar(g);
            drawRageMeter(g);

            // rageFlashTimer cycles 0 to 14, and Press 0 shows only for 11 to 14.
            if (rageActive && levelIndex != 4) {
                if (rageFlashTimer <= 5) {
                    drawTextAligned(g, "RAGE!", 68, 64, 30, 17, 0);
                } else if (rageFlashTimer > 5 && rageFlashTimer <= 10) {
                    drawTextAligned(g, "RAGE!", 68, 64, 30, 17, 0);
                } else if (rageFlashTimer > 10) {
                    drawTextAligned(g, "RAGE!", 68, 64, 30, 17, 0);
                    drawTextAligned(g, "Press 0", 68, 64, 40, 17, 0);
                }
                rageFlashTimer++;
                if (rageFlashTimer >= 15) {
                    rageFlashTimer = 0;
                }
            }
        }

        if (!tutorialActive) {
            g.setColor(0xff00);
            for (int i = 0; i < 5; i++) {
                g.drawLine(123 - (5 - i), 153 + i, 123 + (5 - i), 153 + i);
            }
            return;
        }
    }

    private void drawLevelEffects(Graphics g) {
        switch (levelIndex) {
        case 0:
            if (bobTimer % 12 == 0) {
                bobDirection = -bobDirection;
            } else if (bobTimer > 24) {
                bobTimer = 0;
            }
            bobTimer++;
            break;
        default:
            break;
        }

        if (levelIndex == 2) {
            drawPickups(g);
        }
    }

    /**
     * Level 2 pickups. The player's box, 10 px tall above the feet, is tested against a 20 x 20
     * item box in screen coordinates. A pickup works only when health is not full.
     */
    private void drawPickups(Graphics g) {
        for (int i = 0; i < pickupX.length; i++) {
            int playerLeft = playerX - player.getFrameWidth(0) / 2;
            int bulletLeft = pickupX[i] - tileMap.x;

            if (BaseGameCanvas.rectsOverlap(
                    playerLeft,            playerY - 10,
                    player.getFrameWidth(0), 10,
                    bulletLeft,            pickupY[i],
                    20, 20)
                    && healthBarWidth != 95) {
                // Picking the item up hides it and restores full health
                pickupY[i] = -100;
                healthBarWidth = 95;
            } else {
                tileSprites[0].draw(g, pickupX[i] - tileMap.x, pickupY[i], 0);
            }
        }
    }

    private void drawPlayerSprite(Graphics g) {
        // Transform 2 draws the mirrored sprite for facing left.
        if (!facingRight) {
            player.setTransform(2);
        } else {
            player.setTransform(0);
        }

        player.draw(g);

        // Beam from the player to the first enemy in line while animation frame 47 shows
        g.setColor(0xff0000);
        if (player.animation == 6 && player.getFrameId() == 47) {
            g.setColor(192, 192, 192);
            int targetX = findBeamTargetX();
            if (facingRight) {
                g.drawLine(playerX + 28, playerY - 63, targetX, playerY - 63);
            } else {
                g.drawLine(playerX - 28, playerY - 63, targetX, playerY - 63);
            }
        }
    }

    /**
     * Rage bar on a 68 px track, 68 being the rage level that sets rageActive.
     */
    private void drawRageMeter(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(meterX, meterY + 2, 68, 4);

        g.setColor(247, 197, 45);
        for (int i = 0; i < rageMeter; i++) {
            g.fillRect(meterX - 1, meterY + 2, rageMeter, 4);
        }
    }

    /**
     * Returns the screen x where the beam ends: the first enemy in line, or the screen edge (240
     * or 0) when there is none. With attackPending it also applies one hit, 10 to a type 2 enemy
     * and 2 to others.
     */
    private int findBeamTargetX() {
        for (int i = 0; i < enemies.size(); i++) {
            MobAgent e = (MobAgent) enemies.elementAt(i);
            // Player must be within 5 px vertically and facing the enemy
            if (Math.abs(playerY - e.y) <= 5
                    && ((playerX - (e.x - tileMap.x) < 0 && facingRight)
                        || (playerX - (e.x - tileMap.x) > 0 && !facingRight))) {

                if (attackPending) {
                    if (e.kind == 2) {
                        e.hp -= 10;
                        if (e.hp > 0) {
                            if (e.sprite.animation != 8) { e.sprite.setAnimation(8); e.state = 7; }
                        } else if (e.sprite.animation != 2) {
                            e.sprite.setAnimation(2);
                            e.state = 8;
                        }
                    } else {
                        e.hp -= 2;
                        if (e.hp > 0) {
                            if (e.sprite.animation != 3) { e.sprite.setAnimation(3); e.state = 8; }
                        } else if (e.sprite.animation != 6) {
                            e.sprite.setAnimation(6);
                            e.state = 5;
                        }
                    }
                    attackPending = false;
                }

                return e.x - tileMap.x;
            }
        }
        return facingRight ? 240 : 0;
    }

    /**
     * Sets up the text, layout and counters for the screenState just entered, so it must run after
     * screenState changes. Several cases also reset game values.
     */
    private void enterScreenState() {
        updateLoader();
        switch (screenState) {
        case 3:
            messageIndex = 0;
            messageY = 30;
            return;

        case 5:
            cameraMinX = 14; cameraMaxX = 18; cameraStep = 30;
            levelIndex = 0;
            return;

        case 7:
            messageIndex = 15; messageY = 10;
            menuCursor = 0;
            bonusTimer = 175;
            return;

        case 8:
            messageIndex = 20; messageY = 5;
            break;

        case 9:
            cameraMinX = 0; cameraMaxX = 1; cameraStep = 25;
            return;

        case 10:
            messageIndex = 17; messageY = 10;
            menuCursor = 0;
            bonusTimer = 175;
            return;

        case 11:
            messageIndex = 21; messageY = 10;
            menuCursor = 0;
            return;

        case 12:
            messageIndex = 1; messageY = 50;
            return;

        case 13:
            cameraMinX = 0; cameraMaxX = 2; cameraStep = 25;
            return;

        case 16:
            return;

        case 18:
            switch (levelIndex) {
            case 0: messageIndex = 82; break;
            case 1: messageIndex = 83; break;
            case 2: messageIndex = 84; break;
            case 3: messageIndex = 85; break;
            default: break;
            }
            // Entering level complete raises levelIndex and unlocks it, up to index 3, saving at
            // once.
            levelIndex++;
            if (unlockedLevels < levelIndex && levelIndex <= 3) {
                unlockedLevels = levelIndex;
                loadHighScores(1);
            }
            messageY = 100;
            return;

        case 19:
            messageIndex = 61; messageY = 140;
            lives = 5;
            return;

        case 20:
            messageIndex = 2; messageY = 50;
            return;

        case 22:
            messageIndex = 33; messageY = 30;
            lives = 5;
            return;

        case 26:
            messageIndex = 62; messageY = 20;
            return;

        case 27:
            messageIndex = 63; messageY = 20;
            return;

        case 28:
            // Entering the level intro restarts loading and restores full health and zero rage.
            loadStep = 0;
            healthBarWidth   = 95;
            rageActive  = false;
            rageMeter   = 0;
            switch (levelIndex) {
            case 0: messageIndex = 64; break;
            case 1: messageIndex = 65; break;
            case 2: messageIndex = 66; break;
            case 3: messageIndex = 67; break;
            default: break;
            }
            messageY = 25;
            return;

        case 29:
            messageIndex = 60; messageY = 140;
            return;

        case 30: messageY = 140; messageIndex = 80; return;

        case 32:
            messageY = 125;
            return;

        default:
            break;
        }
    }

    private void releaseIntroImage() {
        introImage = null;
    }

    private void releaseLevel() {
        switch (levelIndex) {
        case 0:
            return;
        case 1:
            playerSprite = null;
            player   = null;
            enemyTypes    = null;
            enemies      = null;
            enemyFlags  = null;
            nextArrowImage  = null;
            if (tileMap != null) tileMap.animate(0);
            tileMap      = null;
            return;
        case 2:
            playerSprite = null;
            player   = null;
            enemyTypes    = null;
            enemies      = null;
            enemyFlags  = null;
            nextArrowImage  = null;
            if (tileMap != null) tileMap.animate(0);
            tileMap      = null;
            return;
        case 3:
            playerSprite = null;
            player   = null;
            enemyTypes    = null;
            enemies      = null;
            enemyFlags  = null;
            tileMap      = null;
            return;
        case 4:
            playerSprite = null;
            player   = null;
            enemyTypes    = null;
            enemies      = null;
            enemyFlags  = null;
            tileMap      = null;
            break;
        default:
            break;
        }
    }

    /**
     * Drives wave progress during a level. waveTick is one count across the whole level and
     * indexes spawnData. A wave lasts until waveTick passes waveData[w][3], so a wave whose value
     * is 2 ends when the group after index 2 is due, and the player then walks to the next wave.
     */
    private void advanceWave() {
        // menuSelection 1 holds all wave progress.
        if (menuSelection == 1) {
            return;
        }

        // This runs only on an empty field or a requested skip, so each call spawns at most one
        // group.
        if (enemies.size() == 0 || forceNextWave) {
            waveTick++;
            // For the first wave the gap is the wave's own x. That makes cameraFloor in
            // applyMovement start at 0.
            if (waveIndex == 0) {
                scrollOffset = waveData[waveIndex][0];
            }
            if (waveTick > waveData[waveIndex][3]) {
                waveIndex++;
                if (forceNextWave) {
                    forceNextWave = false;
                    // A forced skip past the last wave stays on the last wave instead of
                    // completing the level.
                    if (waveIndex == waveData.length) {
                        waveIndex--;
                        return;
                    }
                }
                atWave = false;

                if (waveIndex < waveData.length) {
                    // scrollOffset becomes the gap to the previous wave. Waves at x 400 and 700
                    // give 300, which keeps the camera from scrolling back past 400.
                    scrollOffset = waveData[waveIndex][0] - waveData[waveIndex - 1][0];
                }
                showNextArrow = true;
            } else {
                forceNextWave = false;
            }

            if (waveIndex >= waveData.length) {
                // Level complete
                atWave = true;

                // The level score is 60000 minus 100 per counted second, so 90 s gives 51000. It
                // is stored and saved only when it beats this level's slot.
                if (highScores[levelIndex] < baseScore - frameCounter * timePenalty) {
                    highScores[levelIndex] = baseScore - frameCounter * timePenalty;
                    loadHighScores(1);
                }

                screenState = 18;
                enterScreenState();
                MobAgent.hitLane = 0;

            } else {
                waveStartX = waveData[waveIndex][0];
            }

            // No new enemies while the screen still scrolls to the next wave
            if (!atWave) {
                // This undoes the increment, so the same group index spawns when the walk-in ends
                // and this method runs again.
                waveTick--;
                return;
            }

            if (screenState == 18) {
                return;
            }

            // enemyFlags is cleared, padded to the surviving count, then grows by one entry per
            // spawned enemy. A new entry is true only when that enemy is alone in the list.
            enemyFlags.removeAllElements();
            enemyFlags.setSize(enemies.size());

            for (int i = 0; i <= 7; i++) {
                // Each group has eight slots. 0 is an empty slot; any other value v spawns type v
                // - 1 from enemyTypes[v - 1].
                if (spawnData[waveTick][i] != 0) {

                    // Until the camera passes scrollLimit + 100, enemies enter right of the wave
                    // start. They are 5 px apart per slot, on rows 210 and 220 alternately.
                    if (tileMap.x < scrollLimit + 100) {
                        enemies.addElement(new MobAgent(
                                               (byte) (spawnData[waveTick][i] - 1),
                                               waveStartX + 40 + i * 5,
                                               (i % 2 == 0) ? 210 : 220,
                                               (byte) 100,
                                               enemyTypes[spawnData[waveTick][i] - 1],
                                               (byte) 0,
                                               enemies.size()));

                    } else if (tileMap.x + playerX > scrollLimit + 225) {
                        // Once the player's map x is beyond scrollLimit + 225, the group enters
                        // from the left of the previous wave's edge instead.
                        enemies.addElement(new MobAgent(
                                               (byte) (spawnData[waveTick][i] - 1),
                                               waveStartX - scrollOffset - 40 - i * 5,
                                               (i % 2 == 0) ? 210 : 220,
                                               (byte) 100,
                                               enemyTypes[spawnData[waveTick][i] - 1],
                                               (byte) 0,
                                               enemies.size()));

                    } else {
                        // Between those limits, slots 0 to 3 enter from the left and 4 to 7 from
                        // the right, on rows 210 and 230.
                        enemies.addElement(new MobAgent(
                                               (byte) (spawnData[waveTick][i] - 1),
                                               (i <= 3) ? waveStartX - scrollOffset - 40 : waveStartX + 40,
                                               (i % 2 == 0) ? 210 : 230,
                                               (byte) 100,
                                               enemyTypes[spawnData[waveTick][i] - 1],
                                               (byte) 0,
                                               enemies.size()));
                    }

                    enemyFlags.addElement(
                        (enemies.size() < 2) ? new Boolean(true) : new Boolean(false));
                }
            }
            MobAgent.hitLane = 0;
        }
    }

    /**
     * Tutorial version of the enemy update. Enemies get the player's screen x instead of map x,
     * and finished ones are dropped.
     */
    private void updateTutorialEnemies() {
        for (int i = 0; i < enemies.size(); i++) {
            MobAgent e = (MobAgent) enemies.elementAt(i);
            if (e.state == -1) {
                enemies.removeElementAt(i);
                if (enemies.size() > 0 && (Boolean) enemyFlags.elementAt(e.lane)) {
                    enemyFlags.setElementAt(new Boolean(false), e.lane);
                    enemyFlags.setElementAt(new Boolean(true), 0);
                    MobAgent.hitLane = ((MobAgent) enemies.elementAt(0)).lane;
                }
                i--;
            } else {
                e.update(playerX, playerY,
                     tileMap.x, tileMap.y,
                     ((Boolean) enemyFlags.elementAt(e.lane)).booleanValue());
            }
        }
    }

    /**
     * Tutorial gate. Each introPhase allows only the states it teaches and forces anything else
     * back to idle (0).
     */
    private void applyTutorialGate() {
        switch (introPhase) {
        case 30:
            if (playerState < 1 || playerState > 6) playerState = 0;
            break;

        case 31:
            if ((playerState < 13 || playerState > 14)
                    && (playerState < 13 || playerState > 15)
                    && (playerState < 11 || playerState > 12)
                    && (playerState < 1  || playerState > 6)) {
                playerState = 0;
            }
            // A walk that has reached frame 7 becomes a run in this phase.
            if (playerState == 4 && player.animation == 1 && player.frame >= 7) {
                playerState = 6;
            }
            if (playerState == 3 && player.animation == 1 && player.frame >= 7) {
                playerState = 5;
            }
            break;

        case 34:
            if (playerState != 16 && (playerState < 1 || playerState > 4)) {
                playerState = 0;
            }
            break;

        case 35:
            if (playerState != 10
                    && (playerState < 11 || playerState > 12)
                    && (playerState < 1 || playerState > 4)) {
                playerState = 0;
            }
            break;

        case 36:
            if (playerState != 20 && (playerState < 1 || playerState > 4)) {
                playerState = 0;
            }
            // This phase holds rage at the full 68 and keeps it active.
            rageMeter  = 68;
            rageActive = true;
            break;

        // The last phase ends the tutorial: play values reset, the practice enemy is removed and
        // the first wave starts.
        case 37:
            tutorialActive  = false;
            titleActive    = false;
            healthBarWidth = 95;
            rageMeter   = 0;
            if (enemies.size() > 0) {
                enemies.removeElementAt(0);
            }
            rageActive = false;
            advanceWave();
            break;

        default:
            break;
        }
    }

    /**
     * Runs once per frame in play. It advances the player animation, maps playerState to the
     * matching animation, then applies this frame's step. A false result from advance() is treated
     * throughout as the current animation having ended.
     */
    private void updatePhysics() {
        boolean playerAnimPlaying = player.advance(frameDelta);

        if (lives <= 0) hasRage = false;

        // While MobAgent.freezePlayer is set the player stands idle, and no movement or state
        // change runs.
        if (MobAgent.freezePlayer) {
            player.setAnimation(0);
            return;
        }

        // Outside the tutorial, rage drains one point every 4 frames and ends at 1 or below. From
        // the full 68 that takes about 268 frames.
        if (rageActive && !tutorialActive) {
            rageTimer++;
            if (rageMeter > 0 && rageTimer % 4 == 0) rageMeter--;
            if (rageMeter <= 0 || rageMeter == 1) {
                rageActive = false;
                rageMeter  = 0;
            }
            if (rageTimer >= 100) rageTimer = 0;
        }

        if (tutorialActive) {
            applyTutorialGate();
            stepTutorial();
        }

        // A hurt player (state -1) recovers when the hurt animation ends or idle replaced it. The
        // result is death if health ran out, otherwise rage idle or plain idle.
        if (playerState == -1 && (!playerAnimPlaying || player.animation == 0)) {
            if (outOfHealth) {
                playerState = 30;
            } else if (hasRage) {
                player.setAnimation(13);
                playerState = 21;
            } else {
                player.setAnimation(0);
                playerState = 0;
            }
        }

        // The death animation ending opens the game over screen. levelIndex is raised here, and
        // the retry choice in state 30 lowers it again.
        if (player.animation == 8 && !playerAnimPlaying) {
            screenState = 30;
            levelIndex++;
            outOfHealth = false;
            enterScreenState();
            playerState = 0;
        }

        if (playerState == 30 && player.animation != 8) {
            player.setAnimation(8);
        }

        // blockedRight stops a left walk (state 3) and blockedLeft stops a right walk (state 4);
        // both flags are used up here.
        if ((playerState == 3 && blockedRight) || (playerState == 4 && blockedLeft)) {
            playerState  = 0;
            player.setAnimation(1);
            blockedRight = false;
            blockedLeft  = false;
        }

        if (playerState == 0) {
            if (hasRage && lives > 0) {
                if (player.animation != 13) player.setAnimation(13);
            } else {
                if (player.animation != 0) player.setAnimation(0);
            }
        }
        if (playerState >= 1 && playerState <= 4) {
            if (hasRage && lives > 0) {
                if (player.animation != 12) player.setAnimation(12);
            } else {
                if (player.animation != 1) player.setAnimation(1);
            }
        }

        // A walk cycle that ends while a horizontal key is still held turns into a run: animation
        // 2, state 5 or 6.
        if ((player.animation == 1 || player.animation == 12) && !playerAnimPlaying) {
            if (playerState >= 3 && playerState <= 4) {
                playerState = facingRight ? (byte) 6 : (byte) 5;
                player.setAnimation(2);
            } else if (hasRage && lives > 0) {
                if (player.animation != 12) player.setAnimation(12);
            } else {
                if (player.animation != 1) player.setAnimation(1);
            }
        }

        if (playerState >= 5  && playerState <= 6  && player.animation != 2)   { player.setAnimation(2);  }
        if (playerState >= 11 && playerState <= 12 && player.animation != 3)   { player.setAnimation(3);  }
        if (playerState == 20 && player.animation != 18) { player.setAnimation(18); }

        if (player.animation == 3  && !playerAnimPlaying) { player.setAnimation(0); }
        if (player.animation == 18 && !playerAnimPlaying) { player.setAnimation(0); playerState = 0; }

        // Combo hits 13, 14 and 15 start only from idle, so a playing attack is never cut into.
        if (player.animation == 0) {
            if (playerState == 13 && player.animation != 5)  { player.setAnimation(5);  }
            if (playerState == 14 && player.animation != 14) { player.setAnimation(14); }
            if (playerState == 15 && player.animation != 4)  { player.setAnimation(4);  }
        }

        if (player.animation == 5  && !playerAnimPlaying) { player.setAnimation(0); }
        if (player.animation == 14 && !playerAnimPlaying) { player.setAnimation(0); }
        if (player.animation == 4  && !playerAnimPlaying) { player.setAnimation(0); }

        if (player.animation == 15 && !playerAnimPlaying) { playerState = 0; player.setAnimation(0); }
        if (playerState == 16 && player.animation != 15) { player.setAnimation(15); }

        if (player.animation == 16 && attackLock == 0) { player.setAnimation(0); }
        if (playerState == 21 && player.animation != 6 && player.animation != 13) { player.setAnimation(13); }
        if (playerState >= 22 && playerState <= 25 && !playerAnimPlaying) { player.setAnimation(12); }

        // When the special attack (animation 6) ends, rage idle continues only while lives remain;
        // otherwise rage ends.
        if (!playerAnimPlaying && player.animation == 6) {
            attackPending = false;
            if (lives <= 0) {
                hasRage   = false;
                playerState  = 0;
                player.setAnimation(0);
            } else {
                player.setAnimation(13);
                playerState = 21;
            }
        }

        // State 26 starts the special attack once and spends one of lives. attackPending lets
        // findBeamTargetX apply its damage.
        if (playerState == 26 && player.animation != 6) {
            player.setAnimation(6);
            attackPending = true;
            if (lives > 0) lives--;
        }

        if (playerState == 10 && player.animation != 11) { player.setAnimation(11); }
        if (player.animation == 11 && !playerAnimPlaying)  { playerX = player.x; player.setAnimation(0); }

        if (playerState == 27 && player.animation != 9) { player.setAnimation(9); }

        if (player.animation == 17 && !playerAnimPlaying) {
            playerState = 28;
            facingRight = !facingRight;
            playerX = player.x;
        }

        if (playerState == 29 && player.animation != 17) { player.setAnimation(17); }

        if (player.animation == 9 && !playerAnimPlaying) { playerState = 28; }

        if (player.animation == 10 && !playerAnimPlaying) {
            playerState = 0;
            facingRight = !facingRight;
        }
        if (playerState == 28 && player.animation != 10) { player.setAnimation(10); }

        // Per-frame movement steps
        stepSize = 0;
        // savedPlayerY lets detectCollisions undo a vertical step that passed through an enemy.
        savedPlayerY        = playerY;

        // Horizontal step per animation: walk 5, run 7, animations 9 and 17 take 6, animation 11
        // takes 1, others 0. Up and down moves use 3 px and zero the horizontal step.
        switch (player.animation) {
        case 13:
            if (levelIndex == 2 && !isWalkable(playerX + tileMap.x, playerY, 1)) { break; }
            playerY += stepSize;
            if (playerY < playerMinY || playerY > playerMaxY) {
                playerY -= stepSize;
            }
            stepSize = 0;
            break;

        case 4:
            stepSize = 0;
            break;
        case 14:
            stepSize = 0;
            break;
        case 5:
            stepSize = 0;
            break;
        case 2:
            stepSize = 7;
            break;
        case 17:
            stepSize = 6;
            break;
        case 9:
            stepSize = 6;
            break;
        case 11:
            stepSize = 1;
            break;

        case 10:
            stepSize = 0;
            break;

        case 15:
            stepSize = 0;
            break;

        case 1:
        case 12:
            stepSize = 5;
            if (levelIndex == 2 && !isWalkable(playerX + tileMap.x, playerY, 1)) {
                break;
            }
            if (playerState == 1 || playerState == 22) { // move up
                // skipUp is set when the blocking enemy is above; it cancels one upward step.
                if (!skipUp) { playerY -= 3; } else { skipUp = false; }
                stepSize = 0;
            }
            if (playerState == 2 || playerState == 23) { // move down
                if (!skipDown) { playerY += 3; } else { skipDown = false; }
                stepSize = 0;
            }
            break;

        default:
            break;
        }

        applyMovement();
    }

    /**
     * Blocks the player against the first enemy found on the same row; both branches return after
     * it, so later enemies are not checked. Dodging (state 16) skips blocking.
     */
    private void detectCollisions() {
        for (int i = 0; i < enemies.size(); i++) {
            MobAgent enemyI = (MobAgent) enemies.elementAt(i);
            int    distX;

            // Only enemies on the player's row that are not already knocked back
            if (Math.abs(enemyI.sprite.y - player.y) > 5
                    || enemyI.state == 5
                    || enemyI.state == 8) {
                continue;
            }

            // distX is the gap after this frame's step in the facing direction.
            if (facingRight) {
                distX = (stepSize + player.x) - enemyI.sprite.x;
            } else {
                distX = (player.x - stepSize) - enemyI.sprite.x;
            }

            if (playerState != 16) {
                // Type 1 enemies block at 10 px, all others at 20 px.
                int collideRange = (enemyI.kind == 1) ? 10 : 20;

                if (Math.abs(distX) <= collideRange) {
                    // distX < 0, an enemy on the right, sets blockedLeft, which stops state 4. The
                    // other side sets blockedRight, which stops state 3.
                    if (player.x != 0) {
                        // Block movement in the direction of the enemy
                        if (distX < 0) { blockedLeft  = true; }
                        else           { blockedRight = true; }

                        // skipDown and skipUp cancel the next vertical step toward the enemy.
                        if (player.y - enemyI.sprite.y < 0) { skipDown = true; }
                        if (player.y - enemyI.sprite.y > 0) { skipUp   = true; }

                        if (player.animation == 1 || player.animation == 2) {
                            player.setAnimation(0); playerState = 0;
                        }
                        if (player.animation == 12) {
                            player.setAnimation(13); playerState = 21;
                        }
                    }

                    // Snap player Y back if enemy blocks the direction of travel
                    if (enemyI.sprite.y > playerY && enemyI.sprite.y < savedPlayerY
                            || enemyI.sprite.y < playerY && enemyI.sprite.y > savedPlayerY) {
                        playerY = savedPlayerY;
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Moves the player or scrolls the map by this frame's stepSize. The camera x stays between
     * cameraFloor, the previous wave's x, and waveStartX - 128, so the 128 px screen ends at the
     * current wave. Waves at 400 and 700 limit tileMap.x to 400..572.
     */
    private void applyMovement() {
        // scrollDelta holds the old map x here and becomes old minus new at the end. It is
        // negative when the map moved right this frame.
        scrollDelta = tileMap.x;

        // A zero waveStartX is replaced by scrollOffset, which makes cameraFloor 0.
        if (waveStartX == 0) {
            waveStartX = scrollOffset;
        }
        int cameraFloor = waveStartX - scrollOffset;

        // detectCollisions rebuilds these flags every frame, so they are cleared before it runs.
        blockedRight = false;
        blockedLeft  = false;
        skipUp       = false;
        skipDown     = false;

        // Collision checks
        detectCollisions();

        if (levelIndex != 2 || isWalkable(playerX + tileMap.x, playerY, 0)) {

            facingDirection = -1;

            // State 29 travels against the facing direction.
            if (playerState == 29 && !facingRight) {
                facingDirection = 0; // scroll right
            } else if (playerState == 29 && facingRight) {
                facingDirection = 1; // scroll left
            }

            if (facingDirection == -1) {
                if (facingRight) {
                    facingDirection = 0;
                } else {
                    facingDirection = 1;
                }
            }

            switch (facingDirection) {
            case 0:
                if (playerState != 0) {
                    // Scroll tile map right, or move player right
                    if (playerX >= 42 && tileMap.x != waveStartX - 128) {
                        tileMap.setPosition(Math.min(tileMap.x + stepSize, waveStartX - 128), tileMap.y);
                    } else if (playerX < 103) {
                        playerX += stepSize;
                    } else if (stepSize != 0 && playerState != 1 && playerState != 2 && playerState != 29) {
                        if (hasRage) { player.setAnimation(13); } else { player.setAnimation(0); }
                        if (attackLock > 0) { jumpLock = true; }
                    }
                }
                // While the player stands right of x 42, scroll the map and move the player back
                if (playerX > 42 && tileMap.x < waveStartX - 128) {
                    tileMap.setPosition(Math.min(tileMap.x + stepSize, waveStartX - 128), tileMap.y);
                    playerX -= stepSize;
                }
                break;

            case 1:
                if (playerState != 0) {
                    // Scroll tile map left, or move player left
                    if (playerX <= 85 && tileMap.x > cameraFloor) {
                        tileMap.setPosition(Math.max(tileMap.x - stepSize, cameraFloor), tileMap.y);
                    } else {
                        if (playerX > 25) {
                            playerX -= stepSize;
                        } else if (stepSize != 0 && playerState != 1 && playerState != 2 && playerState != 29) {
                            if (hasRage) { player.setAnimation(13); } else { player.setAnimation(0); }
                            if (attackLock > 0) { jumpLock = true; }
                        }
                    }
                }
                // While the player stands left of x 85, scroll the map and move the player back
                if (playerX < 85 && tileMap.x > cameraFloor) {
                    // As on the right side, the player's map position stays fixed while the map
                    // moves.
                    tileMap.setPosition(Math.max(tileMap.x - stepSize, cameraFloor), tileMap.y);
                    playerX += stepSize;
                }
                break;

            default:
                break;
            }
        }

        player.setX(playerX);

        // States 27, 16 and 29 leave the sprite's y untouched; only x is synced.
        if (playerState != 27 && playerState != 16 && playerState != 29) {
            player.setY(playerY);
        }

        scrollDelta -= tileMap.x;

        // On level 2, passing scrollLimit raises the top of the walk band to 200, once. From then
        // on isWalkable uses the boundary strip instead of the grid.
        if (levelIndex == 2 && tileMap.x > scrollLimit && !pastScrollLimit) {
            pastScrollLimit = true;
            playerMinY = 200;
        }
    }

    /**
     * Strict bounds: x 1072 or 1296 itself counts as outside.
     */
    private static boolean isInsideBounds(int x) {
        return x > leftBoundary && x < rightBoundary;
    }

    /**
     * Returns whether the player may move at map x, y. Mode 0 checks the cell to the right, mode 1
     * vertical moves, mode 2 push-back. Other modes, and cells off the grid, count as walkable.
     */
    private boolean isWalkable(int x, int y, int mode) {

        // Past scrollLimit the grid is ignored. The strip between the boundaries is open; outside
        // it only a move facing back toward the strip passes, never for push-back (mode 2). Mode 1
        // always passes.
        if (pastScrollLimit) {
            if (x > leftBoundary && x < rightBoundary) {
                return true;
            }
            if (x <= leftBoundary && facingRight && mode != 2) return true;
            if (x >= rightBoundary && !facingRight && mode != 2) return true;
            if (mode == 1) return true;
            return false;
        }

        int gapCol = 0;

        // col and row are tile indices, so with 16 px tiles x 200 is column 12.
        int col = x / tileWidth;
        if (y > 215 && y < 255 && col < 135) {
            gapCol = 1;
        }

        int row = y / tileHeight;

        switch (mode) {
        case 0: // horizontal walkability
            if (col <= 0 || col >= mapCols - 1
                    || row < 0 || row >= mapRows
                    || !solidGrid[col + 1][row]) {
                break; // next cell is not solid, so fall through to return true
            }
            // A solid cell to the right blocks only when facing right.
            if (gapCol == 0 && facingRight) return false;
            return true;

        case 1: // vertical walkability
            if (gapCol != 0) return true;

            if (row > 0 && row < mapRows - 1) {
                // Only the cell in the direction of travel matters: above for states 1 and 22,
                // below for 2 and 23.
                if (solidGrid[col][row - 1] && (playerState == 1  || playerState == 22)) return false;
                if (solidGrid[col][row + 1] && (playerState == 2  || playerState == 23)) return false;
            }

            if (col == 126) return false;
            return true;

        default:
            break;
        }

        return true;
    }

    /**
     * Returns a value in min..max inclusive, so (3, 5) gives 3, 4 or 5. max must be at least min,
     * and max == min - 1 divides by zero.
     */
    public static int randomRange(int min, int max) {
        return Math.abs(random.nextInt() % (max + 1 - min)) + min;
    }

    private void releaseLevelSelectImages() {
        levelSelectImages = null;
    }

    private void loadLevelSelectImages() {
        ResourceLoader.loadImage(2051);
        ResourceLoader.loadImage(2052);
        ResourceLoader.loadImage(4096);
        ResourceLoader.loadImage(4097);

        levelSelectImages = new Image[10];
        levelSelectImages[4] = ResourceLoader.loadImage(1035);
        ResourceLoader.clearCache();
    }

    private void drawLevelSelect(Graphics g) {
        try {
            g.setColor(0x000000);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            drawTextAligned(g, "Select Level", 150, 64, 5, 17, 2);
            for (int i = 0; i < 4; i++) {
                if (levelIndex == i) {
                    drawTextAligned(g, levelNames[i], 128, 64, 40 + i * 20, 17, 2);
                } else {
                    drawTextAligned(g, levelNames[i], 128, 64, 40 + i * 20, 17, 0);
                }
            }
            // Lock icons on the levels not yet unlocked
            for (int i = 0; i < 3 - unlockedLevels; i++) {
                // Locks stack up from the Level 4 row. unlockedLevels 1 draws two, at y 96 and 76,
                // beside Level 4 and Level 3.
                BaseGameCanvas.drawImage(g, levelSelectImages[4], 24, 100 - i * 20 - 4, 17);
            }
            if (unlockedLevels > 0 && levelIndex < unlockedLevels) {
                BaseGameCanvas.drawImage(g, arrowDownImage, 62, 125, 24);
            }
            if (levelIndex > 0) {
                BaseGameCanvas.drawImage(g, arrowUpImage, 72, 125, 24);
                return;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            e.printStackTrace();
            return;
        }
    }

    /**
     * Health bar: a 95 px black track with a red width of healthBarWidth; 95 is full health.
     */
    private void drawHealthBar(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(healthBarX, healthBarY, 95, healthBarHeight);
        g.setColor(255, 0, 0);
        g.fillRect(healthBarX, healthBarY, healthBarWidth, healthBarHeight);
    }

    /** Counts the help and about screen timer down by 10 per call until it reaches zero. */
    private void decayBonus() {
        if (bonusTimer > 0) bonusTimer -= 10;
    }

    /**
     * Defines tile palette metadata.
     * @param tileCount   number of tile types
     * @param imageId     resource id of the tileset image
     * @param tileW       width of a single tile in pixels
     * @param tileH       height of a single tile in pixels
     */
    public final void initTiles(int tileCount, int imageId, int tileW, int tileH) {
        // Tile ids run from 0 to tileCount, hence the extra slot.
        tileSolid    = new boolean[tileCount + 1];
        tileSolid[0] = true;       // tile 0 is always solid
        tileImageId  = imageId;
        tileWidth    = tileW;
        tileHeight   = tileH;
    }

    /** Reads whether the given tile type is solid. */
    public final void setTileRow(int row) {
        // Reads the solidity of tile id row from the data stream, so calls must follow the stream
        // order.
        tileSolid[row] = readBoolean();
    }

    /**
     * Allocates the world map.
     * @param cols   grid columns
     * @param rows   grid rows
     */
    public final void initMap(int cols, int rows) {
        mapCols        = cols;
        mapRows        = rows;
        // The visible map is never larger than the screen: 200 columns of 16 px on a 128 px screen
        // give 128.
        mapPixelWidth  = Math.min(super.screenWidth, cols * tileWidth);
        mapPixelHeight = Math.min(super.screenHeight, rows * tileHeight);

        tileMap = TileMap.create(mapPixelWidth, mapPixelHeight);
        tileMap.init(cols, rows,
            ResourceLoader.loadImage(tileImageId),
            tileWidth, tileHeight);

        // solidGrid is indexed [column][row].
        solidGrid = new boolean[cols][];
        for (int i = 0; i < cols; i++) solidGrid[i] = new boolean[rows];
    }

    /** Fills one solid-map cell. */
    public final void setTile(int col, int row, int tileId) {
        tileMap.setCell(col, row, tileId);
        // Solidity is copied when the cell is set, so tileSolid must be complete before setTile
        // runs.
        solidGrid[col][row] = tileSolid[tileId];
    }

    /**
     * Table 0 holds one {x, y, spawn index, last group} row per wave; table 1 holds eight spawn
     * slots per group.
     */
    public final void allocMapData(int mapIdx, int waves) {
        switch (mapIdx) {
        case 0: waveData  = new int[waves][4]; break;
        case 1: spawnData = new byte[waves][8]; break;
        default: break;
        }
    }

    public final void readMapData(int mapIdx, int screenX, int screenY) {
        switch (mapIdx) {
        case 0: {
            int wave     = readBits(16);
            int spawnIdx = readBits(16);
            int timing   = readBits(16);
            // The wave index comes from the stream, so rows may arrive in any order but must be
            // below the allocated count.
            waveData[wave][0] = screenX;
            waveData[wave][1] = screenY;
            // These are truncated to byte, so values above 127 wrap: 200 reads back as -56.
            waveData[wave][2] = (byte) spawnIdx;
            waveData[wave][3] = (byte) timing;
            break;
        }
        case 1: {
            int wave = readBits(16);
            // 3 bits per slot give 0 to 7, where 0 is an empty slot.
            spawnData[wave][0] = (byte) readBits(3);
            spawnData[wave][1] = (byte) readBits(3);
            spawnData[wave][2] = (byte) readBits(3);
            spawnData[wave][3] = (byte) readBits(3);
            spawnData[wave][4] = (byte) readBits(3);
            spawnData[wave][5] = (byte) readBits(3);
            spawnData[wave][6] = (byte) readBits(3);
            spawnData[wave][7] = (byte) readBits(3);
            break;
        }
        default:
            break;
        }
    }
}
