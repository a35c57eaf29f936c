/*
 * Runs a tile-grid game on a MIDP canvas: it loads each level's map from a resource, builds a
 * full-size and a half-size TiledLayer from it, moves the player one square at a time under key
 * input, and scores entered gem tiles, caught pickups and finished levels. A numeric state field
 * drives everything: each updateState call advances the intro, play, pause, death, ready, ending
 * or mini-map logic by one step, and paint picks the matching drawing routine, or a full
 * paintOverlay redraw when needsRedraw is set. The map array is shared by player movement, block
 * sliding and hazard checks, and setTile keeps the layers showing the matching tiles. A level runs
 * beginNextLevel, the intro, addRestartOption, the ready pause and play, then either completeLevel
 * or die, loseLife and retryLevel. Static helpers hold the sound, music and vibration switches and
 * the playback code.
 */
import com.siemens.mp.color_game.LayerManager;
import com.siemens.mp.color_game.TiledLayer;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;
import com.siemens.mp.game.Vibrator;
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;
import com.siemens.mp.media.control.VolumeControl;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * GameCanvas - the main game canvas.
 * Loads the levels, runs the game logic and does all of the game rendering,
 * plus static helpers for music, sound effects and vibration.
 */

public class GameCanvas extends Canvas implements CommandListener
{

    /* Constants */

    public static final String levelNames[] = {
        "Easy Peasy",
        "Iceland",
        "Lost In The Woods",
        "Eyes, Eyes, Baby",
        "Ratrace",
        "Guess Who?",
        "There & Back Again",
        "The Gauntlet",
        "Ginger Attack",
        "The Cauldron",
        "Patience",
        "Snowballs Galore",
        "Run, Forrest",
        "Good Luck!",
        ""
    };

    /* Public static variables */

    public static boolean vibrationEnabled = true;
    /**
     * Gates every sound effect in playMelody except index 6, which musicEnabled gates instead.
     */
    public static boolean soundEnabled = true;
    /**
     * Gates startMusic and melody index 6; it starts false, so music stays silent until something
     * sets it.
     */
    public static boolean musicEnabled = false;
    /**
     * Zero-based index of the furthest level reached; updateIntro raises it and the level chooser
     * offers entries 0 through this value, so it must stay below levelNames.length.
     */
    public static byte highestLevel = 0;
    /**
     * Zero-based level that the constructor passes to startFromLevel.
     */
    public static byte startLevel = 0;
    /**
     * Added to the main menu; choosing it resumes a paused game and shows this canvas again.
     */
    private Command backCommand = new Command("Back", Command.BACK, 1);
    /**
     * Rebuilt each time the level chooser opens; commandAction compares the source screen with it
     * to tell level picks from main-menu picks.
     */
    private List levelList;

    // Minimap tile index for each game map tile index
    public static final byte[] tileLayerMap = new byte[] {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17
    };


    /* Public non-static variables */

    public short screenWidth;
    public short screenHeight;

    /**
     * Size of the map view: the full screen width, and the screen height less the panel image
     * height, both set in loadMap.
     */
    public short viewWidth;
    public short viewHeight;

    /**
     * Top-left of the map view on screen; loadMap sets both to 0.
     */
    public short viewX;
    public short viewY;
    /**
     * Half the view size; camera and mini-map placement keep the focus at this point whenever the
     * map can scroll.
     */
    public short centerX;
    public short centerY;
    /**
     * Top-left of the status panel, directly below the view.
     */
    public short panelX;
    public short panelY;
    public short panelWidth;
    public short panelHeight;

    /**
     * Half of a 12-pixel tile, added to the player's pixel position so the camera centres on the
     * middle of the player's square rather than its corner.
     */
    public short mapOffsetX;
    public short mapOffsetY;


    /**
     * Map size in tiles, including the one-tile border when loadMap adds it.
     */
    public byte mapWidth;
    public byte mapHeight;


    public Random random;

    private Font font;

    /* Static sprites (non-animating) */
    public Sprite[][][] edgeTiles;
    /**
     * Eighteen 12 x 12 tiles indexed by map tile value; tiles[6] is also the floor drawn beneath
     * every tile in tilesImage.
     */
    public Sprite tiles[];
    public Sprite stepTiles[];
    public Sprite flagTile;
    /**
     * Tile i sits at x = i*12 in this strip, so main layer cell value i+1 shows tile i.
     */
    private Image tilesImage;	// all tiles drawn over the floor tile, in one strip
    private Image smallTilesImage;	// small tiles for the minimap



    /* Tile sequence for the opened exit's animation */
    public byte[] animFrames = new byte[] {
        3, 17
    };

    public Image gameOverImage;
    public Image readyImage;
    public Image endImage;

    /**
     * Its height fixes panelHeight and with it the view height.
     */
    public Image panelImage;

    private CavemanMidlet midlet;

    /* The game map, one tile identifier per cell, indexed map[x][y]. */

    public byte[][] map;

    /* Current game state */
    public byte state;

    /**
     * Zero-based index of the level being played. During the intro it still holds the previous
     * index, so intro code uses levelIndex+1 for the loaded map and levelIndex+2 for the 1-based
     * number shown; addRestartOption then increments it.
     */
    private short levelIndex;
    /**
     * Gem tiles entered so far; moveBlock raises it and the exit opens once it equals totalGems.
     */
    private int gemsCollected;
    private int totalGems;
    /**
     * Gems add 20, caught pickups 10 and finishing a level 50; only startFromLevel resets it.
     */
    private int score = 0;

    public int timeLimit = 200;
    /**
     * Set to 3 for each new game; loseLife decrements it, and at 0 or below the game ends instead
     * of retrying.
     */
    public byte lives;
    /**
     * Exit square in pixels (square index times 12), compared directly with playerPos so the level
     * ends only when a step has fully finished on the exit.
     */
    private short[] exitPos = new short[2];
    /**
     * When the current state began; the timed states 3, 4, 6 and 7 and the mini-map blink measure
     * their delays from it.
     */
    public long stateStartTime = 0;

    /* Game action of the key held down, -1 if none */

    private int pressedAction;

    /**
     * Pickup objects built from tile 8 cells; each one can kill the player or be caught for
     * points.
     */
    public Vector hazards; // Pickup objects
    /**
     * This and popups are replaced by empty Vectors on every loadMap.
     */
    public Vector slides = null;	// Slide objects
    public Vector popups = null;	// Popup objects

    /* Exit animation */
    private byte animIndex = 0;
    /**
     * When the exit animation last advanced; paintGame steps animFrames every 200 ms.
     */
    private long animTime;

    /* Level intro notice box */

    private int introX;
    /**
     * With introX, introWidth and introHeight, the intro box geometry set by beginNextLevel;
     * introX slides from off the left edge until it reaches viewWidth, which ends the first intro
     * phase.
     */
    private int introY;
    private int introWidth;
    private int introHeight;

    /* Display and animation */

    private Display display;
    // Game map layer and its minimap version
    private TiledLayer mainLayer;
    /**
     * Same cells drawn with 6 x 6 tiles from smallTilesImage; only one of the two layers is in the
     * LayerManager at a time, swapped by the mini-map code.
     */
    private TiledLayer overlayLayer;
    private LayerManager layers;
    /**
     * Where the player and the camera must end up when the intro fall finishes, saved by
     * beginNextLevel before the player is moved above the view.
     */
    public int targetPlayerY;
    public int targetCameraY;


    private boolean painting = true;

    /* Blinking player marker on the minimap */
    private boolean blinkVisible = true;

    /* Mini-map */

    // Width and height in pixels
    private short mapPixelWidth;
    private short mapPixelHeight;

    /**
     * Screen offset of the mini-map, chosen the way cameraX and cameraY are but at 6 pixels per
     * tile.
     */
    private int panX;
    private int panY;
    /**
     * Player's square on the mini-map, in mini-map pixels.
     */
    private short miniX;
    private short miniY;
    /**
     * When true, paintGame redraws the panel; paintHud clears it, so gems, score and lives repaint
     * only after they change or after the mini-map has covered the panel.
     */
    private boolean hudDirty = false;


    /* Screen shake while the player lands in the level intro */

    public int shakeX = 0;
    public int shakeY = 0;

    /**
     * Counts landing shake updates; at 10 the intro ends and paintIntro stops offsetting the map.
     */
    public int shakeCount = 0;

    /**
     * Set once the end image is loaded; paint then draws only that image and updateEnding waits
     * for a key.
     */
    private boolean finished = false;
    /**
     * Forces paint to do one full paintOverlay redraw, used after state changes and when the
     * canvas is shown again.
     */
    private boolean needsRedraw = false;


    /* Audio playback */
    public static Player music;
    /**
     * Indexed by playMelody; composeMelodies fills indices 0 to 5, 7 and 8.
     */
    public static Melody[] melodies;


    /* Player animation frames */
    public Sprite[] playerTiles;
    /**
     * Player's top-left in map pixels; a multiple of 12 on both axes means the player stands
     * squarely on a square.
     */
    public int[] playerPos = new int[2];
    /**
     * Pixels moved per update; the step code relies on it dividing 12 and passing exactly through
     * the half-square offset 6, as 2 does.
     */
    public byte stepSize = 2;

    /**
     * Index into playerTiles: finished steps leave 0 after moving up, 3 after down, 6 after left
     * and 9 after right, the two frames after each are its walking frames, and 12 and 13 are the
     * angel.
     */
    public byte playerFrame;

    /**
     * Direction of the step in progress as a Canvas game action, or -1 between steps.
     */
    public byte moveDirection;
    /**
     * 0 while alive, 1 during the death animation.
     */
    public byte playerState;
    /**
     * Start of the death animation, also reused as the frame timer during the intro fall.
     */
    public long playerStateTime;
    public long playerAnimTime;

    // Map layer scrolling
    public int mapPixelCols;
    public int mapPixelRows;
    /**
     * Screen offset added to map pixel coordinates; it is 0 or negative when the map is larger
     * than the view, and positive to centre a map that is smaller.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Screen positions of the map's right and bottom edges, kept in step with cameraX and cameraY
     * so the pan methods can tell whether more map lies beyond the view.
     */
    public int cameraRight;
    public int cameraBottom;
    /**
     * Point the camera follows, in map pixels; the pan methods move it with the player even while
     * the camera itself is clamped.
     */
    public int focusX;
    public int focusY;


    /* GameCanvas constructor */

    public GameCanvas(CavemanMidlet midlet) throws Exception
    {
        // Frees memory before the images load; the same call repeats after each large allocation.
        System.gc();
        
        this.midlet = midlet;
        display = Display.getDisplay(this.midlet);
        random = new Random();
        
        // This font sets the layout of the intro box and the message box, and paint installs it on
        // every Graphics.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        screenWidth = (short)getWidth();
        screenHeight = (short)getHeight();
        
        /* Menu screens report their commands here */

        MenuCanvas.mainMenu.addCommand(backCommand);
        // The canvas listens to all menu screens, so commandAction handles their commands as well
        // as its own; MenuCanvas's static screens must exist before this constructor runs.
        MenuCanvas.mainMenu.setCommandListener(this);
        MenuCanvas.settingsForm.setCommandListener(this);
        MenuCanvas.aboutForm.setCommandListener(this);
        MenuCanvas.helpForm.setCommandListener(this);

        // Simple pixel based tiles
        smallTilesImage = Image.createImage("/resources/smalltiles.png");
        Image tilesSource = Image.createImage("/resources/tiles.png");
        // Index i here is map tile value i, and the layer code depends on there being exactly 18.
        tiles = new Sprite[18];
        tiles[0] = new Sprite(tilesSource, 7, 2, 12, 12, 0, 0);
        tiles[1] = new Sprite(tilesSource, 9, 2, 12, 12, 0, 0);
        tiles[2] = new Sprite(tilesSource, 10, 2, 12, 12, 0, 0);
        tiles[3] = new Sprite(tilesSource, 11, 3, 12, 12, 0, 0);
        tiles[4] = new Sprite(tilesSource, 11, 2, 12, 12, 0, 0);
        tiles[5] = new Sprite(tilesSource, 7, 1, 12, 12, 0, 0);
        tiles[6] = new Sprite(tilesSource, 8, 2, 12, 12, 0, 0);
        tiles[7] = new Sprite(tilesSource, 0, 3, 12, 12, 0, 0);
        tiles[8] = new Sprite(tilesSource, 1, 3, 12, 12, 0, 0);
        tiles[9] = new Sprite(tilesSource, 2, 3, 12, 12, 0, 0);
        tiles[10] = new Sprite(tilesSource, 3, 3, 12, 12, 0, 0);
        tiles[11] = new Sprite(tilesSource, 4, 3, 12, 12, 0, 0);
        tiles[12] = new Sprite(tilesSource, 5, 3, 12, 12, 0, 0);
        tiles[13] = new Sprite(tilesSource, 6, 3, 12, 12, 0, 0);
        tiles[14] = new Sprite(tilesSource, 7, 3, 12, 12, 0, 0);
        tiles[15] = new Sprite(tilesSource, 8, 3, 12, 12, 0, 0);
        tiles[16] = new Sprite(tilesSource, 9, 3, 12, 12, 0, 0);
        tiles[17] = new Sprite(tilesSource, 10, 3, 12, 12, 0, 0);
        
        // A strip 18 tiles wide, one tile per 12-pixel column, matching the TiledLayer's tile
        // numbering.
        tilesImage = Image.createImage(12*18, 12);

        Graphics g = tilesImage.getGraphics();
        g.setClip(0, 0, tilesImage.getWidth(), tilesImage.getHeight());

        // Pre-render every tile over the floor tile into the strip used by the tiled layer
        for (byte i = 0; i < 18; ++i) {
            // Drawing the floor first makes any transparent part of a tile show floor in the
            // layer, which has no separate background.
            tiles[6].draw(g, i*12, 0);
            tiles[i].draw(g, i*12, 0);
        }


        flagTile = new Sprite(tilesSource, 11, 1, 12, 12, 0, 0);
        stepTiles = new Sprite[3];
        stepTiles[0] = new Sprite(tilesSource, 8, 1, 12, 12, 0, 0);
        stepTiles[1] = new Sprite(tilesSource, 9, 1, 12, 12, 0, 0);
        stepTiles[2] = new Sprite(tilesSource, 10, 1, 12, 12, 0, 0);


        edgeTiles = new Sprite[2][2][];
        edgeTiles[0][0] = new Sprite[3];
        edgeTiles[0][0][0] = new Sprite(tilesSource, 0, 1, 12, 12, 0, 0);
        edgeTiles[0][0][1] = new Sprite(tilesSource, 1, 1, 12, 12, 0, 0);
        edgeTiles[0][0][2] = new Sprite(tilesSource, 2, 1, 12, 12, 0, 0);
        edgeTiles[0][1] = new Sprite[4];
        edgeTiles[0][1][0] = new Sprite(tilesSource, 3, 1, 12, 12, 0, 0);
        edgeTiles[0][1][1] = new Sprite(tilesSource, 4, 1, 12, 12, 0, 0);
        edgeTiles[0][1][2] = new Sprite(tilesSource, 5, 1, 12, 12, 0, 0);
        edgeTiles[0][1][3] = new Sprite(tilesSource, 6, 1, 12, 12, 0, 0);

        edgeTiles[1][0] = new Sprite[3];
        edgeTiles[1][0][0] = new Sprite(tilesSource, 0, 2, 12, 12, 0, 0);
        edgeTiles[1][0][1] = new Sprite(tilesSource, 1, 2, 12, 12, 0, 0);
        edgeTiles[1][0][2] = new Sprite(tilesSource, 2, 2, 12, 12, 0, 0);
        edgeTiles[1][1] = new Sprite[4];
        edgeTiles[1][1][0] = new Sprite(tilesSource, 3, 2, 12, 12, 0, 0);
        edgeTiles[1][1][1] = new Sprite(tilesSource, 4, 2, 12, 12, 0, 0);
        edgeTiles[1][1][2] = new Sprite(tilesSource, 5, 2, 12, 12, 0, 0);
        edgeTiles[1][1][3] = new Sprite(tilesSource, 6, 2, 12, 12, 0, 0);

        /* Player. Twelve 12 X 12 frames from the main tile sheet, plus two 24 X 24 angel frames. */

        playerTiles = new Sprite[14];
        playerTiles[0] = new Sprite(tilesSource, 0, 0, 12, 12, 0, 0);
        playerTiles[1] = new Sprite(tilesSource, 1, 0, 12, 12, 0, 0);
        playerTiles[2] = new Sprite(tilesSource, 2, 0, 12, 12, 0, 0);
        playerTiles[3] = new Sprite(tilesSource, 3, 0, 12, 12, 0, 0);
        playerTiles[4] = new Sprite(tilesSource, 4, 0, 12, 12, 0, 0);
        playerTiles[5] = new Sprite(tilesSource, 5, 0, 12, 12, 0, 0);

        playerTiles[6] = new Sprite(tilesSource, 6, 0, 12, 12, 0, 0);
        playerTiles[7] = new Sprite(tilesSource, 7, 0, 12, 12, 0, 0);
        playerTiles[8] = new Sprite(tilesSource, 8, 0, 12, 12, 0, 0);

        playerTiles[9] = new Sprite(tilesSource, 9, 0, 12, 12, 0, 0);
        playerTiles[10] = new Sprite(tilesSource, 10, 0, 12, 12, 0, 0);
        playerTiles[11] = new Sprite(tilesSource, 11, 0, 12, 12, 0, 0);

        tilesSource= null;

        Image angelImage = Image.createImage("/resources/angel.png");
        // The two 24 x 24 angel frames follow the twelve walking frames; die shifts the player 6
        // pixels left so the wider frame sits centred over the 12-pixel square.
        playerTiles[12] = new Sprite(angelImage, 0, 0, 24, 24, 0, 0);
        playerTiles[13] = new Sprite(angelImage, 1, 0, 24, 24, 0, 0);
        angelImage = null;

        System.gc();

        /* Other interface images */

        readyImage = Image.createImage("/resources/ready.png");
        gameOverImage = Image.createImage("/resources/gameover.png");
        panelImage = Image.createImage("/resources/panel.png");

        // Map rendering offsets
        mapOffsetX = 6;
        mapOffsetY = 6;

        // The panel's size fixes the view height that loadMap computes.
        panelHeight = (short)panelImage.getHeight();
        panelWidth = (short)panelImage.getWidth();
        
        System.gc();

        // Each helper class is given this canvas before startFromLevel loads the first map and
        // creates Pickup objects.
        Slide.init(this);
        Popup.init(this);
        Pickup.init(this);

        startFromLevel(startLevel);
    }

    /**
     * Returning to this canvas from a menu or list forces one full redraw, because paintGame
     * repaints the panel only when hudDirty is set.
     */
    public void showNotify()
    {
        needsRedraw = true;
    }

    /**
     * Starts a new game at zero-based level levelIndex with fresh lives and score; storing
     * levelIndex-1 lets beginNextLevel load levelIndex+1, so startFromLevel(3) stores 2 and loads
     * map 3.
     */
    public void startFromLevel(int levelIndex)
    {
        finished = false;
        endImage = null;

        /* Reset player variables. */

        lives = 3;
        score = 0;
        this.levelIndex = (short)(levelIndex-1);
        beginNextLevel();

        stateStartTime = System.currentTimeMillis();
    }


    /* Handle back and OK events */

    public void commandAction(Command c, Displayable d)
    {
        if (c == backCommand)
        {
            // Back from the menu resumes a paused game and brings back the game canvas.
            if (state == 2)
                state = 1;

            // Restarting the state clock keeps a resumed ready timer from expiring the moment the
            // canvas returns.
            stateStartTime = System.currentTimeMillis();
            Display.getDisplay(midlet).setCurrent(this);
        }
        else if (c == MenuCanvas.backCommand)
        {
            Display.getDisplay(midlet).setCurrent(MenuCanvas.mainMenu);
        }
        else if (c == MenuCanvas.okCommand)
        {
            // OK saves the settings through MenuCanvas before the main menu returns.
            MenuCanvas.saveSettings();
            Display.getDisplay(midlet).setCurrent(MenuCanvas.mainMenu);
        }
        else if (c == List.SELECT_COMMAND)
        {
            if (d == levelList)
            {
                // A negative index means nothing is selected, so the list just closes and the
                // current game carries on.
                if (levelList.getSelectedIndex() >= 0)
                    startFromLevel(levelList.getSelectedIndex());

                Display.getDisplay(midlet).setCurrent(this);
            }
            else
            {
                // Menu actions are matched by their visible text, so these strings must match
                // MenuCanvas.menuItems and the entry addRestartOption inserts.
                String action = MenuCanvas.mainMenu.getString(MenuCanvas.mainMenu.getSelectedIndex());

                if (action.equals("Restart level"))
                {
                    // Restart goes through die, so the normal death sequence runs and a life is
                    // lost before the level reloads.
                    state = 1;
                    die();
                    Display.getDisplay(midlet).setCurrent(this);
                }
                else if (action.equals(MenuCanvas.menuItems[0]))
                {
                    startFromLevel(0);
                    Display.getDisplay(midlet).setCurrent(this);
                }
                else if (action.equals(MenuCanvas.menuItems[1]))
                {
                    // List every level reached so far

                    String[] levelStrings = new String[highestLevel+1];
                    // One entry per level from 0 through highestLevel, labelled with its 1-based
                    // number and name, so index 2 shows as "3-Lost In The Woods".
                    Image[] levelIcons = new Image[highestLevel+1];

                    for (int i=0; i<highestLevel+1; ++i)
                    {
                        levelIcons[i] = MenuCanvas.levelListIcon;
                        levelStrings[i] = (i+1) + "-" + levelNames[i];
                    }

                    levelList = new List("Choose Level", List.IMPLICIT, levelStrings, levelIcons);
                    levelList.addCommand(MenuCanvas.backCommand);
                    levelList.setCommandListener(this);
                    Display.getDisplay(midlet).setCurrent(levelList);
                }
                else if (action.equals(MenuCanvas.menuItems[2]))
                {
                    midlet.highScores.returnTo(MenuCanvas.mainMenu);
                }
                else if (action.equals(MenuCanvas.menuItems[3]))
                {
                    Display.getDisplay(midlet).setCurrent(MenuCanvas.settingsForm);
                }
                else if (action.equals(MenuCanvas.menuItems[4]))
                {
                    Display.getDisplay(midlet).setCurrent(MenuCanvas.helpForm);
                }
                else if (action.equals(MenuCanvas.menuItems[5]))
                {
                    Display.getDisplay(midlet).setCurrent(MenuCanvas.aboutForm);
                }
                else if (action.equals(MenuCanvas.menuItems[6]))
                {
                    CavemanMidlet.exitApp();
                }
            }
        }
    }

    /* beginNextLevel - loads the next level and starts its intro. */

    public void beginNextLevel()
    {
        try
        {
            // Loads map levelIndex+1 while levelIndex still names the previous level;
            // addRestartOption advances it after the intro.
            loadMap((short)(levelIndex+1));

            state = 5;
            // loadMap has already centred the camera on the player, and that position is where the
            // intro must finish.
            targetCameraY = cameraY;
            // Keep the player's landing spot in view
            if (playerPos[1] + cameraY < centerY)
                cameraY = (short)(centerY - playerPos[1]);

            // Example of the shift above: with playerPos[1] 24, centerY 60 and cameraY 0, cameraY
            // becomes 36 so the landing spot shows at y 60; the player is then placed at map y
            // -cameraY-12, screen y -12, and updateIntro scrolls back to targetCameraY.
            targetPlayerY = playerPos[1];

            // Start the player just above the top of the view
            setPlayerPos(playerPos[0], -cameraY-12);

            // The intro notice/animation.

            introWidth = Math.max(font.stringWidth("Level " + (levelIndex+2)),
                                         font.stringWidth(levelNames[levelIndex+1]));

            // The box is 10 pixels wider than the longer of its two lines and two text lines tall,
            // each with 4 pixels of spacing.
            introWidth += 10;
            introHeight = (font.getHeight()+4)*2;
            // It starts fully off the left edge and vertically centred in the view.
            introX = -introWidth;
            introY = viewHeight/2 - introHeight/2;

            needsRedraw = true;
            repaint();
        }
        catch (Exception ex)
        {
            // state is set only after loadMap returns, so a failed load leaves the previous state
            // value in place.
            CavemanMidlet.showError("Failed to load level\n" + ex.toString());
            ex.printStackTrace();
        }
    }


    /* loadMap - loads a level's map file, places the player, the exit and the pickups,
     * and builds the map layers.
     */

    public void loadMap(short level) throws Exception
    {
        int addBorder = 0;
        
        System.gc();
        
        // Map files are named by zero-based level number, so level 2 reads /resources/2.map.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/resources/" + level + ".map"));

        // Map dimensions
        mapWidth = (byte)in.readInt();
        mapHeight = (byte)in.readInt();

        // Maps with fewer than 1000 cells get a one-tile frame and are read into its interior.
        // Example: a 20 x 15 file (300 cells) becomes a 22 x 17 array with data in columns 1 to 20
        // and rows 1 to 15, while a 40 x 30 file (1200 cells) fills its array edge to edge.
        if (mapWidth*mapHeight < 1000)		// Smaller maps get a one tile border
        {
            addBorder = 1;
            mapWidth += 2;
            mapHeight += 2;
            map = new byte[mapWidth][mapHeight];

            for (byte xx = 1; xx < mapWidth-1; ++xx)
            {
                for (byte yy = 1; yy < mapHeight-1; ++yy)
                {
                    // Cells are stored column by column, all rows of column 0 before column 1, and
                    // a value of -1 is read as tile 6.
                    map[xx][yy] = in.readByte();
                    if (map[xx][yy] == -1)
                        map[xx][yy] = 6;
                }
            }
        }
        else
        {
            map = new byte[mapWidth][mapHeight];

            for (byte xx = 0; xx < mapWidth; ++xx)
            {
                for (byte yy = 0; yy < mapHeight; ++yy)
                {
                    map[xx][yy] = in.readByte();
                    if (map[xx][yy] == -1)
                        map[xx][yy] = 6;
                }
            }
        }
        in.close();

        gemsCollected = 0;
        // Clearing the held action keeps a key held during loading from moving the player at once.
        pressedAction = -1;

        slides = new Vector();
        hazards = new Vector();
        popups = new Vector();

        // Count up how many gems there are and find the player, the exit and the pickups
        totalGems = 0;
        // The scan runs before the border is written, so the border's own values 7 and 8 are not
        // taken for a player start or a pickup.
        for (byte yy = 0; yy < mapHeight; ++yy)
        {
            for (byte xx = 0; xx < mapWidth; ++xx)
            {
                if (map[xx][yy] == 7)
                {
                    // The start cell becomes floor; the player is drawn from playerPos, not from
                    // the layer.
                    setPlayerPos(xx*12, yy*12);
                    map[xx][yy] = 6;
                }
                else if (map[xx][yy] == 3)
                {
                    // Note the exit position
                    exitPos[0] = (short)(xx*12);
                    exitPos[1] = (short)(yy*12);
                    // The exit cell is stored as floor, so the layer shows floor there until
                    // moveBlock writes tile 3 back when the last gem is taken.
                    map[xx][yy] = 6;
                }
                else if (map[xx][yy] == 8)
                {
                    // Each tile 8 becomes a Pickup at that square's pixel position, with floor
                    // left beneath it.
                    hazards.addElement(new Pickup(xx*12, yy*12, (byte)0));
                    map[xx][yy] = 6;
                }
                else if (map[xx][yy] == 4)
                    ++totalGems;
            }
        }
        // Add the border tiles
        if (addBorder != 0)
        {
            // With a border, the top and bottom rows and the left and right columns get their own
            // edge values, and the four corners are overwritten last.
            for (byte xx = 0; xx < mapWidth; ++xx)
            {
                map[xx][0] = 8;
                map[xx][mapHeight-1] = 11;
            }

            for (byte yy = 0; yy < mapHeight; ++yy)
            {
                map[0][yy] = 13;
                map[mapWidth-1][yy] = 14;
            }

            map[0][0] = 7;
            map[mapWidth-1][0] = 9;
            map[0][mapHeight-1] = 10;
            map[mapWidth-1][mapHeight-1] = 12;
        }

        // The view is recomputed for every level from the screen size and the panel height.
        viewWidth = screenWidth;
        viewHeight = (short)(screenHeight-panelHeight);
        viewX = 0;
        viewY = 0;
        centerX = (short)(viewWidth/2);
        centerY = (short)(viewHeight/2);
        panelX = viewX;
        panelY = (short)(viewY+viewHeight);

        // Collect the garbage and build the map layers.
        System.gc();
        // The camera centres on the middle of the start square, so a start at (36, 48) focuses on
        // (42, 54).
        buildLayers(map, playerPos[0] + mapOffsetX, playerPos[1] + mapOffsetY);
        System.gc();
    }

    /* updateState -- advances whatever the current game state is doing. */

    public void updateState()
    {
        // Each call advances the current state by one step. State -1, set when the game ends,
        // matches no case and so does nothing.
        switch (state)
        {
            case 7:	// Ending state
                updateEnding();
                break;
            case 1:  // Game in progress
                updateGame();
                break;
            case 2:	// Pause
                break;
            case 3: // Caveman dies
                // 1.5 seconds after loseLife, the level reloads or the game ends.
                if (System.currentTimeMillis()-stateStartTime >= 1500)
                    retryLevel();
                break;
            case 4:  // 'Ready' message
                if (System.currentTimeMillis()-stateStartTime >= 1000)
                {
                    state = 1;
                    stateStartTime = System.currentTimeMillis();
                }
                break;
            case 5:  // Level intro notice and the player dropping in
                updateIntro();
                break;
            case 6:  // Level intro finished
                // After 1.5 seconds at rest the restart entry is added and the ready state
                // follows.
                if (System.currentTimeMillis()-stateStartTime >= 1500)
                    addRestartOption();
                break;
            case 8:	// Mini-map
                updateMiniMap();
                break;
        }
    }

    /* Switch to the mini-map, centred on the player where possible. */
    public void showMiniMap()
    {
        // The mini-map uses 6 pixels per tile, half the game scale, so a 30 x 20 map is 180 x 120
        // pixels.
        mapPixelWidth = (short)(6*mapWidth);
        mapPixelHeight = (short)(6*mapHeight);
        // Integer division first takes the player's square, so a player mid-step at x 30 is marked
        // at square 2, mini-map x 12.
        miniX = (short) (playerPos[0]/12 * 6);
        miniY = (short) (playerPos[1]/12 * 6);

        // Placement mirrors centerCamera: centre a map that fits, otherwise keep the player near
        // the view centre without showing past either edge. Example with viewWidth 132, centerX 66
        // and mapPixelWidth 180: miniX 100 is past 66 and below 114, so panX is -34.
        if (mapPixelWidth <= viewWidth)
            panX = (viewWidth-mapPixelWidth)/2;
        else
        {
            if (miniX <= centerX)
                panX = 0;
            else
            {
                if (miniX >= (mapPixelWidth-centerX))
                    panX = viewWidth-mapPixelWidth;
                else
                    panX = centerX-miniX;
            }
        }

        if (mapPixelHeight <= viewHeight)
            panY = (viewHeight-mapPixelHeight)/2;
        else
        {
            if (miniY <= centerY)
                panY = 0;
            else
            {
                if (miniY >= (mapPixelHeight-centerY))
                    panY = viewHeight-mapPixelHeight;
                else
                    panY = centerY-miniY;
            }
        }

        // Switch layers
        state = 8;	// Mini-map panning
        // Swapping the main layer for the overlay layer makes paintMap draw the small tiles;
        // updateMiniMap swaps them back.
        layers.remove(mainLayer);
        layers.append(overlayLayer);
        repaint();
        serviceRepaints();
    }


    public void updateMiniMap()
    {
        if (pressedAction == Canvas.FIRE)	// Key 5, back to level
        {
            state = 1;
            // The panel was overdrawn with the level name, so the next paintGame must repaint the
            // HUD.
            hudDirty = true;
            // Clearing FIRE keeps updateGame from reopening the mini-map on its next call.
            pressedAction = -1;
            
            layers.remove(overlayLayer);
            layers.append(mainLayer);
            
            return;
        }

        // Each call with a direction held pans 6 pixels, one mini-map tile, clamped so the map's
        // edge never moves inside the view; a held key keeps panning on every call.
        switch (pressedAction)
        {
            case Canvas.LEFT:	// Left
                if (panX < 0)
                {
                    painting = false;
                    panX += 6;
                    if (panX > 0)
                        panX = 0;
                    repaint();
                    serviceRepaints();
                    // Resetting the clock on each pan postpones the next blink while the map
                    // moves.
                    stateStartTime = System.currentTimeMillis();
                }
                break;
            case Canvas.RIGHT:	// Right
                if ((panX + mapPixelWidth) > viewWidth)
                {
                    painting = false;
                    panX -= 6;
                    if (panX < viewWidth-mapPixelWidth)
                        panX = viewWidth-mapPixelWidth;
                    repaint();
                    serviceRepaints();
                    stateStartTime = System.currentTimeMillis();
                }
                break;
            case Canvas.UP:	// Up
                if (panY < 0)
                {
                    painting = false;
                    panY += 6;
                    if (panY > 0)
                        panY = 0;
                    repaint();
                    serviceRepaints();
                    stateStartTime = System.currentTimeMillis();
                }
                break;
            case Canvas.DOWN:	// Down
                if ((panY + mapPixelHeight) > viewHeight)
                {
                    painting = false;
                    panY -= 6;
                    if (panY < viewHeight-mapPixelHeight)
                        panY = viewHeight-mapPixelHeight;
                    repaint();
                    serviceRepaints();
                    stateStartTime = System.currentTimeMillis();
                }
                break;
        }

        // Blink the player marker
        if ((System.currentTimeMillis()-stateStartTime) >= 500)
        {
            painting = false;
            blinkVisible = !blinkVisible;
            repaint();
            serviceRepaints();
            painting = true;
            stateStartTime = System.currentTimeMillis();
        }
    }


    public void paintMiniMap(Graphics g)
    {
        // Clipped to the view so the map does not spill onto the panel.
        g.setClip(viewX, viewY, viewWidth, viewHeight);
        paintMap(g, panX, panY);

        // Border
        g.setColor(0x000000);
        // The outline marks the map's extent, which may be smaller than the view.
        g.drawRect(panX, panY, mapPixelWidth-1, mapPixelHeight-1);

        // Flashing player position
        if (blinkVisible)
        {
            g.setColor(0xffff00);
            // A 5 x 5 square inside the player's 6 x 6 mini-map cell.
            g.fillRect(panX+miniX, panY+miniY, 5, 5);
        }
        
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(panelImage, panelX, panelY, Graphics.LEFT | Graphics.TOP);
        g.setColor(0x000000);
        // The panel shows the current level's name instead of the score line, which is why leaving
        // the mini-map sets hudDirty.
        g.drawString(levelNames[levelIndex], panelX+(panelWidth/2), panelY+3, Graphics.HCENTER | Graphics.TOP);
    }


    /**
     * The panel is anchored to the screen bottom, which is the same place as panelY; the gem icon
     * and count, the score, a player frame and the lives follow at fixed offsets across it.
     */
    private void paintHud(Graphics g)
    {
        /* Draw the panel image, then the gem count, score and lives on top of it. */

        g.drawImage(panelImage, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        
        g.setColor(0x000000);
        tiles[4].draw(g, panelX+1, panelY);
        g.drawString(gemsCollected + "/" + totalGems, panelX+14, panelY+3, Graphics.LEFT | Graphics.TOP);
        g.drawString("" + score,   panelX+50, panelY+3, Graphics.LEFT | Graphics.TOP);
        playerTiles[3].draw(g, panelX+78, panelY);
        g.drawString("" + lives, panelX+92, panelY+3, Graphics.LEFT | Graphics.TOP);
        // Clean up
        hudDirty = false;
    }

    /* updateGame() -- updates the game world */

    public void updateGame()
    {
        // Only update while the game canvas is shown
        if (display.getCurrent() != this)
            return;

        // Switch to minimap mode
        if (pressedAction == Canvas.FIRE) 
        {
            // FIRE opens the mini-map; clearing it afterwards keeps the mini-map's first update
            // from reading FIRE and closing straight away.
            state = 8;
            showMiniMap();
            pressedAction = -1;
            return;
        }
        
        // Falling and rolling blocks
        for (byte i = 0; i < slides.size(); ++i)
        {
            // Slides move first; one that reaches the player kills it, but the loop carries on.
            Slide slide = (Slide) slides.elementAt(i);
            slide.update();
            if (slide.hitsPlayer())
                die();
        }

        // Popups
        for (byte i = 0; i < popups.size(); ++i)
            ((Popup) popups.elementAt(i)).update();

        // Player movement
        updatePlayer(pressedAction);
 
        // Pickups
        for (byte i = 0; i < hazards.size(); ++i)
        {
            // Pickups are updated with the player's position after the player has moved.
            Pickup pickup = (Pickup) hazards.elementAt(i);
            pickup.update(playerPos[0], playerPos[1]);
            if (pickup.touchesPlayer())
                die();
            if (pickup.isCaught())
            {
                // Up the player's score
                pickup.reset();
                score += 10;
                hudDirty = true;
            }
        }

        // Was something changed by the collision detection etc?
        if (state != 1)
            return;
        
        // Only the view and panel are repainted; the state check above skips this when this update
        // changed the state, since those changes ask for a full redraw.
        repaint(viewX, viewY, viewWidth, viewHeight+panelHeight);
        serviceRepaints();

        // The exit test needs exact pixel equality with exitPos, so it passes only once a step has
        // fully ended on the exit square.
        if (gemsCollected >= totalGems && playerPos[0] == exitPos[0] && playerPos[1] == exitPos[1])
        {
            score += 50;	// For actually finishing
            completeLevel();
        }
    }


    /**
     * Changes what both layers show at square (x, y) without touching map, so callers that need
     * the game logic to change also write map, as moveBlock does for the exit.
     */
    public void setTile(int x, int y, int index)
    {
        mainLayer.setCell(x, y, index+1);
        // The overlay cell goes through tileLayerMap, which maps each tile to the same index.
        overlayLayer.setCell(x, y, tileLayerMap[index]+1);
    }


    /* paint the running game */

    public void paintGame(Graphics g)
    {
        // Animate exit
        if (gemsCollected >= totalGems && (System.currentTimeMillis()-animTime) >= 200)
        {
            // Only while the exit is open, every 200 ms the exit cell alternates between the two
            // animFrames tiles: 3, 17, 3 and so on.
            animIndex = (byte)((animIndex+1) % animFrames.length);
            setTile(exitPos[0]/12, exitPos[1]/12, animFrames[animIndex]);
            animTime = System.currentTimeMillis();
        }

        // White fill covers whatever part of the view the map does not reach when it is smaller
        // than the view.
        g.setClip(viewX, viewY, viewWidth, viewHeight);
        g.setColor(0xFFFFFF);
        g.fillRect(viewX, viewY, viewWidth, viewHeight);
        paintMap(g, cameraX, cameraY);

        for (int i = 0; i < hazards.size(); ++i)
        {
            Pickup p = (Pickup) hazards.elementAt(i);
            p.paint(g);
        }

        paintPlayer(g);

        for (int i = 0; i < slides.size(); ++i)
        {
            Slide s = (Slide)slides.elementAt(i);
            // Moving blocks are drawn as sprites at their pixel positions over the layer.
            tiles[s.tile].draw(g, (s.x + cameraX), (s.y + cameraY));
        }

        // Popups rising above the player
        for (int i = 0; i < popups.size(); ++i)
        {
            Popup pop = (Popup) popups.elementAt(i);
            // Each popup is drawn in the player's column, one tile above it and raised by its
            // offset.
            flagTile.draw(g, playerPos[0] + cameraX, playerPos[1] - 12 - pop.offset + cameraY);
        }

        // The clip is widened to include the panel for the HUD.
        g.setClip(viewX, viewY, viewWidth, viewHeight+panelHeight);
        if (hudDirty)
            paintHud(g);
    }

    /**
     * Runs the intro in two phases: the notice box slides across the view, then the player falls
     * onto the start square and the map shakes for 10 updates before state 6.
     */
    public void updateIntro()
    {
        if (introX < viewWidth)
        {
            // The box moves a quarter of its distance from the centred position each update, at
            // least 1 pixel, so it slows near the centre and speeds up after passing it. Example:
            // viewWidth 132 and introWidth 80 give a target of 26; from -80 it moves 26 to -54,
            // then 20 to -34, and so on.
            int stepX = Math.abs((centerX-introWidth/2)-introX)/4;
            if (stepX < 1)
                stepX = 1;
            introX += stepX;
            // The melody plays once, on the update the box leaves the view.
            if (introX >= viewWidth)
                playMelody(7, 1);
        }
        else
        {
            // Move the caveman down to his start position once the notice has gone
            if (playerPos[1] + cameraY >= (targetPlayerY + targetCameraY))
                cameraY -= 3;

            // Once the player has reached his final screen height, the camera line above scrolls
            // the map up by the same 3 pixels, so he stays there while the map catches up.
            playerPos[1] += 3;

            if (playerPos[1] >= targetPlayerY)
            {
                // Reached the bottom
                playerFrame = 3;

                // Snaps both to their targets, since 3-pixel steps can overshoot.
                playerPos[1] = targetPlayerY;
                cameraY = targetCameraY;
                if (shakeCount >= 10)
                {
                    // Level intro animation has completed
                    shakeCount = 0;

                    // levelIndex still holds the previous level here, so highestLevel becomes the
                    // index of the level just loaded and is saved only when that is a new furthest
                    // level. Example: arriving at index 4 with levelIndex 3 and highestLevel 3
                    // sets highestLevel to 4.
                    if (levelIndex >= highestLevel)
                    {
                        highestLevel = (byte)(levelIndex+1);
                        MenuCanvas.saveLevels();
                    }

                    state = 6;
                    stateStartTime = System.currentTimeMillis();
                }
                else
                {
                    // shakeX goes 0, -2, 2, -2 and so on, one change per update, until 10 updates
                    // have passed.
                    if (shakeX == 0 || shakeX == 2)
                        shakeX = -2;
                    else
                    {
                        if (shakeX == -2)
                            shakeX = 2;
                    }

                    shakeCount++;
                }
            }
            else
            {
                // Cycle through the walking frames while falling

                if ((System.currentTimeMillis()-playerStateTime) > 150)
                {
                    // During the fall the frame cycles 3, 6, 0, 9 every 150 ms; other frame values
                    // are left as they are.
                    switch (playerFrame)
                    {
                        case 0:
                            playerFrame = 9;
                            break;
                        case 3:
                            playerFrame = 6;
                            break;
                        case 6:
                            playerFrame = 0;
                            break;
                        case 9:
                            playerFrame = 3;
                            break;
                    }
                    
                    playerStateTime = System.currentTimeMillis();
                }

                // The landing melody starts one step before the player reaches the target.
                if ((playerPos[1]+3) >= targetPlayerY)
                    playMelody(8, 1);
            }
        }
        
        repaint();
        serviceRepaints();
    }

    public void paintIntro(Graphics g)
    {
        g.setClip(viewX, viewY, viewWidth, viewHeight);
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight-panelHeight);

        // Display the map, shaking while the player lands
        if (shakeCount >= 10)
            paintMap(g, cameraX, cameraY);
        else
            paintMap(g, cameraX+shakeX, cameraY+shakeY);

        // Pickups in the game map
        for (int i = 0; i < hazards.size(); ++i)
        {
            Pickup p = (Pickup)hazards.elementAt(i);
            p.paint(g);
        }

        // While the box is on screen it is drawn instead of the player; after it leaves, the
        // falling player is drawn.
        if (introX < viewWidth)
        {
            g.setColor(255, 255, 255);
            g.fillRect(introX, introY, introWidth, introHeight);
            g.setColor(0, 0, 0);
            g.drawString("Level " + (levelIndex + 2),
                    introX + (introWidth/2), introY+4, Graphics.HCENTER | Graphics.TOP);
            g.drawString(levelNames[levelIndex+1], introX + (introWidth/2),
                    introY + font.getHeight() + 6, Graphics.HCENTER | Graphics.TOP);
            g.drawRect(introX, introY, introWidth, introHeight);
        }
        else
        {
            playerTiles[playerFrame].draw(g, (playerPos[0] + cameraX), (playerPos[1] + cameraY));
        }
    }


    /**
     * Waits 2 seconds after the last level, then shows the end image; after that, the next key
     * press hands the score to the high-score table and sets state -1.
     */
    public void updateEnding()
    {
        // User pressed a key after finishing the game
        if (finished)
        {
            if (pressedAction != -1)
            {
                this.midlet.highScores.addScore(score, this);
                state = -1;
            }
            
            return;
        }

        // Display the image
        if ((System.currentTimeMillis()-stateStartTime) >= 2000)
        {

            try {
                playMelody(9, 1);
                
                endImage = Image.createImage("/resources/end.png");
                finished = true;
                // Clearing the held key means only a key pressed after the image appears ends the
                // game.
                pressedAction = -1;
                repaint();
                serviceRepaints();
                stateStartTime = System.currentTimeMillis();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /* paintOverlay() -- full redraw of the view and the HUD, plus any game over, ready or pause message.
     */
    public void paintOverlay(Graphics g)
    {
        // Map and pickups
        g.setClip(viewX, viewY, viewWidth, viewHeight);
        paintMap(g, cameraX, cameraY);
        
        // The player is left out in the intro and ending states.
        if (state != 5 && state != 7)
            paintPlayer(g);

        for (byte i = 0; i < hazards.size(); ++i)
        {
            Pickup p = (Pickup)hazards.elementAt(i);
            p.paint(g);
        }

        // HUD
        g.setClip(viewX, viewY, viewWidth, viewHeight+panelHeight);
        g.setColor(0x000000);
        paintHud(g);

        /* Overlay messages */

        String[] messages = null;
        byte num = 0;

        // With no lives left, the game over image replaces every state message.
        if (lives <= 0)
        {
            g.drawImage(gameOverImage, screenWidth/2, viewY+centerY, Graphics.HCENTER | Graphics.VCENTER);
        }
        else
        {
            switch (state)
            {
                case 4:
                    g.drawImage(readyImage, screenWidth/2, viewY+centerY, Graphics.HCENTER | Graphics.VCENTER);
                    break;

                case 2:
                    num = 1;
                    messages = new String[num];
                    messages[0] = "Paused";
                    break;
            }
        }

        // Actual messages
        if (num > 0)
        {
            // The box fits the widest message plus 4 pixels and each line's height plus 2, clamped
            // to the screen, and is centred on the whole screen.
            short w = 0;
            short h = 0;

            for (byte i = 0; i < num; ++i)
            {
                short currentW = (short)font.stringWidth(messages[i]);
                if (currentW > w)
                    w = currentW;

                h += font.getHeight()+2;
            }

            w += 4;
            if (w >= screenWidth)
                w = (short)(screenWidth - 1);

            if (h >= screenHeight)
                h = (short)(screenHeight - 1);

            short x = (w >= screenWidth) ? 0 : (short)((screenWidth-w)/2);
            short y = (h >= screenHeight) ? 0 : (short)((screenHeight-h)/2);
            g.setClip(0, 0, screenWidth, screenHeight);
            
            // Draw
            g.setColor(0xffffff);
            g.fillRect(x, y, w, h);
            g.setColor(0x000000);

            for (byte i = 0; i < messages.length; ++i)
                g.drawString(messages[i], screenWidth/2, (y+2)+i*font.getHeight(), Graphics.HCENTER | Graphics.TOP);

            // Border
            g.drawRect(x, y, w, h);
            g.setClip(viewX, viewY, viewWidth, viewHeight+panelHeight);
        }
    }

    /* paint(), overrides the built-in Canvas.paint method */
    public void paint(Graphics g)
    {
        g.setFont(font);
        
        // Once the ending is finished, only the end image is drawn.
        if (finished)
        {
            g.drawImage(endImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            return;
        }
        
        // A pending full redraw takes precedence over the state routine for one paint; states
        // other than 1, 5 and 8 are drawn only through this path.
        if (needsRedraw)
        {
            paintOverlay(g);
            needsRedraw = false;
        }
        else
        {
            switch (state)
            {
                case 1:
                    paintGame(g);
                    break;
                case 5:
                    paintIntro(g);
                    break;
                case 8:
                    paintMiniMap(g);
                    break;
            }
        }
    }


    /* Key events. The number keys map onto game actions, other keys use the device's mapping. */

    public void keyPressed(int keyCode)
    {
        // Each press replaces pressedAction, which is held until the matching release, so movement
        // and mini-map panning repeat on every update.
        switch (keyCode)
        {
            // Soft keys go back to the menu
            case -4:
            case -1:
                Display.getDisplay(midlet).setCurrent(MenuCanvas.mainMenu);
                break;
            // Toggle pause
            case Canvas.KEY_STAR:
                // Star toggles pause: in pause it resumes play and restarts the state clock,
                // otherwise pause decides whether pausing applies.
                if (state == 2)
                {
                    state = 1;
                    stateStartTime = System.currentTimeMillis();
                    break;
                }
                pause();
                break;
            case Canvas.KEY_NUM2:
                pressedAction = Canvas.UP;
                break;
            case Canvas.KEY_NUM4:
                pressedAction = Canvas.LEFT;
                break;
            case Canvas.KEY_NUM5:
                pressedAction = Canvas.FIRE;
                break;
            case Canvas.KEY_NUM6:
                pressedAction = Canvas.RIGHT;
                break;
            case Canvas.KEY_NUM8:
                pressedAction = Canvas.DOWN;
                break;
            // Other keys use the device's game action, which is 0 for a key that has none.
            default:
                pressedAction = getGameAction(keyCode);
                break;
        }
    }


    public void keyReleased(int keyCode)
    {
        // Only releasing a key whose game action matches the held one clears it, so releasing some
        // other key keeps the player moving.
        if (getGameAction(keyCode) == pressedAction)
            pressedAction = -1;
    }

    /* pause() - switches the game into pause mode. */
    public void pause()
    {
        // Only the ready and playing states can pause; the full redraw then shows the Paused box.
        if (state == 4 || state == 1)
        {
            state = 2;
            needsRedraw = true;		
            repaint();
            stateStartTime = System.currentTimeMillis();
        }
    }


    /* loseLife() -- takes a life. When the last life is gone and the score doesn't make the
     * high-score table, the game ends here.
     */
    public void loseLife()
    {
        // State 3 leads to retryLevel after 1.5 seconds.
        state = 3;
        lives--;
        
        // When the last life is gone and the score cannot enter the table, the game stops here:
        // the first menu entry is removed and state -1 leaves the game over image on screen. A
        // qualifying score goes through retryLevel instead, which records it.
        if (lives <= 0 && (!midlet.highScores.qualifies(score)))
        {
            MenuCanvas.mainMenu.delete(0);
            needsRedraw = true;
            repaint();
            state = -1;
        }
        else
        {
            needsRedraw = true;
            repaint();
        }
        
        stateStartTime = System.currentTimeMillis();
    }


    /* retryLevel -- reloads the current level, or ends the game when no lives are left. */
    public void retryLevel()
    {
        // With no lives left, the restart entry is removed and the score goes to the high-score
        // table.
        if (lives <= 0 || state == 7)
        {
            // Remove the menu's 'Restart level' option
            MenuCanvas.mainMenu.delete(0);
            midlet.highScores.addScore(score, this);
            state = -1;
        }
        else
        {
            try
            {
                // Reloads the current level directly, with no intro, and shows Ready; the
                // setPlayerPos call inside loadMap revives the player.
                loadMap(levelIndex);
                state = 4;
                needsRedraw = true;
                repaint();
                stateStartTime = System.currentTimeMillis();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                CavemanMidlet.showError("Failed to load level\n" + ex.toString());
            }
        }
    }


    public void completeLevel()
    {
        playMelody(5, 1);
        // Puts the exit cell back on its first animation frame so it does not stay on the second.
        setTile(exitPos[0]/12, exitPos[1]/12, 3);
        
        // Removes the first main-menu entry, which addRestartOption inserts as "Restart level";
        // the next level's addRestartOption puts it back.
        MenuCanvas.mainMenu.delete(0);

        // Finishing level index 14 or higher goes to the ending state; any other level starts the
        // next intro at once.
        if (levelIndex >= 14)
        {
            state = 7;
            needsRedraw = true;
            repaint();
            stateStartTime = System.currentTimeMillis();
        }
        else
            beginNextLevel();
    }


    /* addRestartOption -- puts 'Restart level' into the main menu and moves on to the new level. */
    public void addRestartOption()
    {
        // The check keeps the entry from being inserted twice.
        if (!MenuCanvas.mainMenu.getString(0).equals("Restart level"))
            MenuCanvas.mainMenu.insert(0, "Restart level", MenuCanvas.levelIcon);

        // Advances levelIndex to the level just introduced, which retryLevel, the mini-map and the
        // next intro rely on.
        levelIndex++;
        state = 4;
        needsRedraw = true;

        repaint();
        stateStartTime = System.currentTimeMillis();
    }

    /**
     * Only tiles 6, 1, 4 and 3 can be walked onto; the movement code also allows 15 horizontally
     * and 16 vertically. x and y must lie inside the map.
     */
    public boolean isWalkable(int x, int y)
    {
        // Tiles the player can walk onto

        byte tile = map[x][y];
        if ((tile != 6) && (tile != 1) &&  (tile != 4) && (tile != 3))
            return false;

        return true;
    }


    /* moveBlock -- the player has stepped from (x, y) onto (toX, toY). Collects what was there
     * and lets blocks fall or roll into the square just left.
     */

    public void moveBlock(int x, int y, int toX, int toY)
    {
        // Called when a step has finished, with (x, y) the square just left and (toX, toY) the
        // square now occupied.
        byte tile = map[toX][toY];

        // Tile 1 is cleared to floor on entry and earns nothing.
        if (tile == 1)
        {
            // Replace with blank floor
            setTile(toX, toY, 6);
        }

        else if (tile == 4)
        {
            // Gem collected, replace with blank floor
            setTile(toX, toY, 6);
            ++gemsCollected;
            // A Popup starts at the square above the gem.
            popups.addElement(new Popup(toX, (toY-1)));

            if (gemsCollected == totalGems)
            {
                // The exit opens
                animIndex = 0;
                animTime = System.currentTimeMillis();
                // Writing tile 3 to both layers and to map restores the exit that loadMap hid and
                // restarts its animation.
                setTile(exitPos[0]/12, exitPos[1]/12, 3);
                map[exitPos[0]/12][exitPos[1]/12] = 3;
                playMelody(2, 1);
            }
            else
            {
                playMelody(0, 1);
            }

            score += 20;
            hudDirty = true;
        }

        // map marks the player's new square as 7 and the square left as floor, while the layer
        // keeps showing floor under the player sprite.
        map[x][y] = 6;
        map[toX][toY] = 7;

        // Slides
        spawnSlides(x, y);
    }


    /* spawnSlides() -- the player has just left square (x, y). A block above it falls into it,
     * otherwise a block beside it may roll in, the left side being tried first.
     */
    public void spawnSlides(int x, int y)
    {
        // Called with the square the player just left. At most one Slide starts per call, tried in
        // order: the block above, then the left side, then the right side.
        int above = y - 1;

        // Block directly above falls down
        if (y > 0 && (map[x][above] == 0 ||
                (map[x][above] == 5 && !isHazardAt(x*12, above*12))))
        {
            // Tile 0 above always falls; tile 5 falls only when no pickup in state 0 sits on it.
            new Slide(x, above, Canvas.DOWN);
            return;
        }

        // Blocks on the left roll right
        int left = x - 1;
        if (left >= 0)
        {
            byte side = map[left][y];
            if (side == 0 || side == 5)
            {
                // With a 0 or 5 on the left, an up-left tile 0 starts a Slide to the right when
                // the square above the gap is floor.
                if (y > 0 && map[x][above] == 6 && map[left][above] == 0)
                {
                    new Slide(left, above, Canvas.RIGHT);
                    return;
                }
                // Otherwise a tile 0 directly on the left rolls right into the gap when the square
                // below the gap is floor and the tile below the block is 0 or 5.
                if (side == 0 && y < mapHeight-1)
                {
                    byte below = map[left][y+1];
                    if (map[x][y+1] == 6 && (below == 0 || below == 5))
                    {
                        new Slide(left, y, Canvas.RIGHT);
                        return;
                    }
                }
            }
        }

        // Blocks on the right roll left
        int right = x + 1;
        if (right < mapWidth)
        {
            byte side = map[right][y];
            if (side == 0 || side == 5)
            {
                // The right side mirrors the left, sending Slides to the left.
                if (y > 0 && map[x][above] == 6 && map[right][above] == 0)
                {
                    new Slide(right, above, Canvas.LEFT);
                }
                else if (side == 0 && y < mapHeight-1)
                {
                    byte below = map[right][y+1];
                    if (map[x][y+1] == 6 && (below == 0 || below == 5))
                    {
                        new Slide(right, y, Canvas.LEFT);
                    }
                }
            }
        }
    }


    /* isHazardAt -- is there a pickup in state 0 at this pixel position? */
    public boolean isHazardAt(int hazardX, int hazardY)
    {
        for (int i = 0; i < hazards.size(); ++i)
        {
            Pickup p = (Pickup)hazards.elementAt(i);

            // Positions are in pixels and must match exactly, so callers pass square index times
            // 12.
            if (p.state == 0 && p.pos[0] == hazardX && p.pos[1] == hazardY)
                return true;
        }

        return false;
    }


    /* Vibration callers */

    public static void vibrate(int ms)
    {
        try
        {
            // Vibration is skipped when disabled, and any failure from the device call is ignored.
            if (vibrationEnabled == true)
                Vibrator.triggerVibrator(ms);
        }
        catch (Exception ex) {}
    }

    /* Sound playback methods. Sound effects are Melodies, without looping. The only exception
     * is the background music. */
    public static void loadMusic()
    {
        try
        {
            // The theme is a MIDI player set to loop without end (loop count -1) and realized in
            // advance; its volume is set to 50 when it offers a VolumeControl.
            music = Manager.createPlayer(CavemanMidlet.instance.getClass().getResourceAsStream("/theme.mid"), "audio/midi");
            music.setLoopCount(-1);
            music.realize();
            VolumeControl vc = (VolumeControl)music.getControl("VolumeControl");
            
            if (vc != null)
                vc.setLevel(50);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts playback only when music is on; loadMusic must have run first.
     */
    public static void startMusic()
    {
        if (musicEnabled == true)
        {
            try
            {
                music.start();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    public static void stopMusic()
    {
        try
        {
            music.stop();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops and releases the player; failures are only printed.
     */
    public static void closeMusic()
    {
        try
        {
            music.stop();
            music.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the effect melodies once with a single MelodyComposer that is reset before each; a
     * setBPM value stays in effect for later melodies until changed. A failure stops composing and
     * leaves the remaining entries null.
     */
    public static void composeMelodies()
    {
        // Pre-load the melodies
        try
        {
            melodies = new Melody[10];
            MelodyComposer melody = new MelodyComposer();

            // Gem pick up
            melody.setBPM(160);
            melody.resetMelody();
            melody.appendNote(31, 4);
            melody.appendNote(35, 4);
            melody.appendNote(38, 4);
            melodies[0] = melody.getMelody();

            melody.resetMelody();
            melody.appendNote(31, 4);
            melody.appendNote(30, 4);
            melody.appendNote(29, 4);
            melody.appendNote(28, 3);
            melodies[1] = melody.getMelody();

            // Exit opened
            melody.resetMelody();
            melody.appendNote(26, 4);
            melody.appendNote(31, 4);
            melody.appendNote(35, 4);
            melody.appendNote(38, 10);
            melodies[2] = melody.getMelody();

            // Death theme
            melody.resetMelody();
            melody.appendNote(33, 4);
            melody.appendNote(30, 4);
            melody.appendNote(27, 4);
            melody.appendNote(24, 10);
            melodies[3] = melody.getMelody();

            melody.resetMelody();
            melody.appendNote(28, 4);
            melody.appendNote(35, 4);
            melody.appendNote(40, 4);
            melody.appendNote(28, 4);
            melodies[4] = melody.getMelody();

            // End level
            melody.resetMelody();
            melody.appendNote(28, 4);
            melody.appendNote(58, 4);
            melody.appendNote(28, 4);
            melody.appendNote(32, 4);
            melody.appendNote(35, 2);
            melodies[5] = melody.getMelody();

            // Level intro notice has gone
            melody.setBPM(250);
            melody.resetMelody();
            melody.appendNote(33, 4);
            melody.appendNote(32, 4);
            melody.appendNote(31, 4);
            melody.appendNote(30, 4);
            melody.appendNote(29, 4);
            melody.appendNote(28, 4);
            melody.appendNote(27, 4);
            melody.appendNote(26, 4);
            melody.appendNote(25, 4);
            melody.appendNote(24, 4);
            melody.appendNote(23, 4);
            melody.appendNote(22, 4);
            melody.appendNote(21, 4);
            melody.appendNote(20, 4);
            melody.appendNote(19, 4);
            melodies[7] = melody.getMelody();

            // Player landing in the level intro
            melody.setBPM(250);
            melody.resetMelody();
            melody.appendNote(19, 4);
            melody.appendNote(23, 4);
            melody.appendNote(19, 4);
            melody.appendNote(35, 4);
            melodies[8] = melody.getMelody();
        }

        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Plays melody index once; index 6 follows musicEnabled and every other index soundEnabled.
     * Any exception is discarded, so a failed effect does not interrupt the game.
     */
    public static void playMelody(int index, int notice)
    {
        try
        {
            if (index == 6)
            {
                if (musicEnabled == true)
                    melodies[6].play();
            }
            else
            {
                if (soundEnabled == true)
                    melodies[index].play();
            }
        }
        catch (Exception ex) {
        }
    }

    public void setPlayerPos(int x, int y)
    {
        playerPos[0] = x;
        playerPos[1] = y;
        // Also revives the player and shows the down-facing frame with no step in progress, which
        // is how a reload clears a death.
        playerState = 0;
        playerFrame = 3;
        moveDirection = -1;	// None
    }


    /**
     * Each call continues the current step by stepSize, or finishes it and may start the next, or
     * advances the death animation. Example moving left from x 24: positions 22, 20, 18, 16, 14,
     * 12 over six calls, the leg frame switching when leaving 18 (offset 6); the next call sees
     * offset 0 and runs moveBlock from square 2 to square 1.
     */
    public void updatePlayer(int pressedAction)
    {
        switch (playerState)
        {
            case 0: // Alive

                // Finish a step that is under way

                switch (moveDirection)
                {
                    case Canvas.LEFT:	// Left
                        int offsetX = (playerPos[0] % 12);
                        if (offsetX != 0)
                        {
                            playerPos[0] -= stepSize;
                            panCameraLeft(stepSize);
                            // Left frames alternate 7 and 8: (6-6)%2+7 is 7, (7-6)%2+7 is 8,
                            // (8-6)%2+7 is 7.
                            if (offsetX == 6)
                                playerFrame = (byte)((((playerFrame-6) % 2)+7));
                            return;
                        }

                        // Step finished, the player has left the square to the right
                        moveBlock((playerPos[0]/12+1), (playerPos[1]/12), (playerPos[0]/12),
                                (playerPos[1]/12));
                        // When the held key still points a way, the switch below starts the next
                        // step in this same call; otherwise the standing frame is shown.
                        moveDirection = -1;

                        // No key is being held down, so stand still
                        if (pressedAction == -1)
                            playerFrame = 6;
                        break;
                    case Canvas.RIGHT: // Right
                        offsetX = (playerPos[0] % 12);

                        if (offsetX != 0)
                        {
                            playerPos[0] += stepSize;
                            // Right frames alternate 10 and 11 in the same way.
                            panCameraRight(stepSize);
                            // Switch legs half way across
                            if (offsetX == 6)
                                playerFrame = (byte)((((playerFrame-9) % 2)+10));
                            return;
                        }

                        // Step finished, the player has left the square to the left
                        moveBlock((playerPos[0]/12-1), (playerPos[1]/12), (playerPos[0]/12),
                                (playerPos[1]/12));
                        moveDirection = -1;

                        if (pressedAction == -1)
                            playerFrame = 9;
                        break;
                    case Canvas.DOWN: // Down
                        int offsetY = (playerPos[1] % 12);
                        if (offsetY != 0)
                        {
                            playerPos[1] += stepSize;
                            panCameraDown(stepSize);
                            // Down frames alternate 4 and 5, and up frames 1 and 2.
                            if (offsetY == 6)
                                playerFrame = (byte)((((playerFrame-3) % 2)+4));
                            return;
                        }

                        // Step finished, the player has left the square above
                        moveBlock((playerPos[0]/12), (playerPos[1]/12-1), (playerPos[0]/12),
                                (playerPos[1]/12));
                        moveDirection = -1;
                        if (pressedAction == -1)
                            playerFrame = 3;
                        break;
                    case Canvas.UP: // Up
                        offsetY = (playerPos[1] % 12);
                        if (offsetY != 0)
                        {
                            playerPos[1] -= stepSize;
                            panCameraUp(stepSize);
                            if (offsetY == 6)
                                playerFrame = (byte)(((playerFrame % 2)+1));
                            return;
                        }

                        // Step finished, the player has left the square below
                        moveBlock((playerPos[0]/12), (playerPos[1]/12+1), (playerPos[0]/12),
                                (playerPos[1]/12));
                        moveDirection = -1;
                        if (pressedAction == -1)
                            playerFrame = 0;
                        break;
                }

                // Start a new step in the direction held

                switch (pressedAction)
                {
                    case Canvas.DOWN:	// Down
                        // A new step begins by moving stepSize pixels at once, making the offset
                        // non-zero so later calls finish it; the target must lie inside the map
                        // and be walkable, or be 16, which is entered only vertically.
                        int x = playerPos[0]/12;
                        int y = playerPos[1]/12+1;
                        if (y < mapHeight && (isWalkable(x, y) || map[x][y] == 16))
                        {
                            playerPos[1] += stepSize;
                            // Floor and 16 targets become 7 in map at the start of the step; gem,
                            // tile 1 and exit squares keep their value until moveBlock handles
                            // them.
                            if (map[x][y] == 6 || map[x][y] == 16)
                                // Mark the square as taken by the player
                                map[x][y] = 7;
                            panCameraDown(stepSize);
                            playerFrame = (byte)((((playerFrame-3) % 2)+4));
                            moveDirection = Canvas.DOWN;
                        }
                        else
                        {
                            // When blocked, the down-facing standing frame is shown.
                            if (moveDirection != Canvas.DOWN)
                                playerFrame = 3;
                        }
                        break;
                    case Canvas.UP:	// Up
                        x = playerPos[0]/12;
                        y = (playerPos[1]/12)-1;
                        if (y >= 0 && (isWalkable(x, y) || (map[x][y] == 16)))
                        {
                            playerPos[1] -= stepSize;
                            if (map[x][y] == 6 || map[x][y] == 16)
                                // Mark the square as taken by the player
                                map[x][y] = 7;
                            panCameraUp(stepSize);
                            playerFrame = (byte)(((playerFrame % 2)+1));
                            moveDirection = Canvas.UP;
                        }
                        else
                        {
                            if (moveDirection != Canvas.UP)
                                playerFrame = 0;
                        }
                        break;
                    case Canvas.RIGHT:	// Right
                        x = (playerPos[0]/12)+1;
                        y = (playerPos[1]/12);
                        // Horizontal steps accept 15 as well as walkable tiles.
                        if (x < mapWidth && (isWalkable(x, y) || map[x][y] == 15))
                        {
                            playerPos[0] += stepSize;
                            if (map[x][y] == 6 || map[x][y] == 15)
                                map[x][y] = 7;
                            panCameraRight(stepSize);
                            playerFrame = (byte)((((playerFrame-9) % 2)+10));
                            moveDirection = Canvas.RIGHT;
                        }
                        else
                        {
                            // Push a block if there is floor behind it
                            if (x < (mapWidth-1) && (map[x+1][y] == 6) &&
                                    (map[x][y] == 0 || (map[x][y] == 5 &&
                                    !isHazardAt(playerPos[0]+12, playerPos[1]))))
                            {
                                // Spawn a slide object that actually moves the block
                                new Slide(x, y, Canvas.RIGHT);

                                // A push needs floor beyond the block inside the map, and either a
                                // tile 0 or a tile 5 with no pickup in state 0; the Slide is
                                // created without being kept here, and the player starts stepping
                                // into the block's square in the same call.
                                playerPos[0] += stepSize;
                                if (map[x][y] == 6 || map[x][y] == 15)
                                    map[x][y] = 7;

                                panCameraRight(stepSize);
                                playerFrame = (byte)((((playerFrame-9) % 2)+10));
                                moveDirection = Canvas.RIGHT;
                            }
                            else
                            {
                                if (moveDirection != Canvas.RIGHT)
                                    playerFrame = 9;
                            }
                        }
                        break;
                    case Canvas.LEFT:	// Left
                        x = (playerPos[0]/12)-1;
                        y = (playerPos[1]/12);
                        if (x >= 0 && (isWalkable(x, y) || map[x][y] == 15))
                        {
                            playerPos[0] -= stepSize;
                            if (map[x][y] == 6 || map[x][y] == 15)
                                map[x][y] = 7;
                            panCameraLeft(stepSize);
                            playerFrame = (byte)((((playerFrame-6) % 2)+7));
                            moveDirection = Canvas.LEFT;
                        }
                        else
                        {
                            // Push a block if there is floor behind it
                            if ((x > 0) && (map[x-1][y] == 6) &&
                                    (map[x][y] == 0 || (map[x][y] == 5 &&
                                    !isHazardAt(playerPos[0]-12, playerPos[1]))))
                            {
                                // Spawn a slide object that actually moves the block
                                new Slide(x, y, Canvas.LEFT);
                                playerPos[0] -= stepSize;
                                if (map[x][y] == 6 || map[x][y] == 15)
                                    map[x][y] = 7;
                                panCameraLeft(stepSize);
                                playerFrame = (byte)((((playerFrame-6) % 2)+7));
                                moveDirection = Canvas.LEFT;
                            }
                            else
                            {
                                if (moveDirection != Canvas.LEFT)
                                    playerFrame = 6;
                            }
                        }
                        break;
                }

                break;
            case 1: // Death
                /* After two seconds the life is lost */
                if ((System.currentTimeMillis()-playerStateTime) >= 2000)
                {
                    // Two seconds after die the life is taken; loseLife changes the state, so
                    // updateGame skips its repaint.
                    loseLife();
                    return;
                }
                // Cycle the angel frames
                if ((System.currentTimeMillis()-playerAnimTime) >= 200)
                {
                    // Alternates frames 12 and 13: (12-11)%2+12 is 13, (13-11)%2+12 is 12.
                    playerFrame = (byte)(((playerFrame-11) % (playerTiles.length-12)) + 12);
                    playerAnimTime = System.currentTimeMillis();
                }
                // Float upwards
                playerPos[1] -= 1;
                break;
        }
    }


    /* paintPlayer -- draws the player at the camera offset */

    public void paintPlayer(Graphics g)
    {
        playerTiles[playerFrame].draw(g, (playerPos[0] + cameraX),
                (playerPos[1] + cameraY));
    }


    /* die() - caveman has been killed; starts the angel animation. */

    public void die()
    {
        // Hits while already dying are ignored, so one death costs one life.
        if (playerState == 1)
            return;

        // The 24-pixel angel frame is drawn 6 pixels further left to centre it over the 12-pixel
        // square; setPlayerPos on reload resets the position.
        playerPos[0] -= 6;
        playerFrame = 12;

        playerState = 1;

        playerStateTime = System.currentTimeMillis();
        playerAnimTime = playerStateTime;
        playMelody(3, 1);
        vibrate(100);
    }

    /* Layer methods */

    public void buildLayers(byte[][] map, int playerX, int playerY)
    {
        // Map size in pixels at 12 per tile; map is indexed [x][y], so map.length is the width.
        mapPixelCols = 12*map.length;
        mapPixelRows = 12*map[0].length;

        // Create a layer manager
        layers = new LayerManager();

        mainLayer = new TiledLayer(map.length, map[0].length, tilesImage, 12, 12);
        // Both layers get the same cell values so setTile can keep them matched; only the main
        // layer goes into the manager now.
        overlayLayer = new TiledLayer(map.length, map[0].length, smallTilesImage, 6, 6);

        layers.append(mainLayer);

        for (int x=0; x < map.length; x++)
        {
            for (int y=0; y < map[0].length; y++)
            {
                // Cell values are tile + 1 because a TiledLayer cell of 0 is left empty.
                mainLayer.setCell(x, y, map[x][y]+1);
                overlayLayer.setCell(x, y, tileLayerMap[map[x][y]]+1);
            }
        }

        // Centre the camera on the given point
        centerCamera(playerX, playerY);
    }

    /**
     * Sets cameraX and cameraY so the focus point is shown. Example with viewWidth 132 (centerX
     * 66) and a 360-pixel map: focus 40 gives 0, focus 100 gives -34, and focus 320, past 360-66 =
     * 294, gives -228, which shows the right edge.
     */
    public void centerCamera(int x, int y)
    {
        // Save the focus points
        focusX = x;
        focusY = y;

        // For each axis, there are three cases:
        // The whole map is visible, keep it central
        // The focus is near an edge, keep that edge on the screen
        // Otherwise, keep the focus in the centre

        if (mapPixelCols <= viewWidth)
        {
            // A map narrower than the view gets a positive offset that centres it; 96 pixels in
            // 132 gives 18.
            cameraX = (viewWidth-mapPixelCols)/2;
        }
        else
        {
            if (focusX <= centerX)
                cameraX = 0;
            else
            {
                if (focusX >= (mapPixelCols-centerX))
                    cameraX = viewWidth-mapPixelCols;
                else
                    cameraX = centerX-focusX;
            }
        }

        if (mapPixelRows <= viewHeight)
            cameraY = (viewHeight-mapPixelRows)/2;
        else
        {
            if (focusY <= centerY)
                cameraY = 0;
            else
            {
                if (focusY >= (mapPixelRows-centerY))
                    cameraY = viewHeight-mapPixelRows;
                else
                    cameraY = centerY-focusY;
            }
        }

        cameraRight = cameraX + mapPixelCols;
        cameraBottom = cameraY + mapPixelRows;
    }


    /* Crude panning mechanism */

    public void panCameraLeft(int distance)
    {
        // The focus always follows the player; the camera moves only while map lies hidden on the
        // left and the focus is more than half a view from the right edge, and it never passes 0.
        focusX -= distance;

        if (cameraX < 0 && (mapPixelCols-focusX) > centerX)
        {
            cameraX += distance;
            if (cameraX > 0)
                cameraX = 0;
            cameraRight = cameraX + mapPixelCols;
        }
    }

    public void panCameraRight(int distance)
    {
        focusX += distance;

        // Scrolls only while map extends past the right of the view and the focus is past the
        // centre, clamped at viewWidth - mapPixelCols.
        if (cameraRight > viewWidth && focusX > centerX)
        {
            cameraX -= distance;
            if (cameraX < (viewWidth-mapPixelCols))
                cameraX = viewWidth-mapPixelCols;
            cameraRight = cameraX + mapPixelCols;
        }
    }

    public void panCameraUp(int distance)
    {
        focusY -= distance;

        // Vertical panning mirrors the horizontal methods, using viewHeight, centerY and
        // mapPixelRows.
        if (cameraY < 0 && (mapPixelRows-focusY) > centerY)
        {
            cameraY += distance;
            if (cameraY > 0)
                cameraY = 0;
            cameraBottom = cameraY + mapPixelRows;
        }
    }


    public void panCameraDown(int distance)
    {
        focusY += distance;

        if (cameraBottom > viewHeight && focusY > centerY)
        {
            cameraY -= distance;

            if (cameraY < (viewHeight-mapPixelRows))
                cameraY = viewHeight-mapPixelRows;

            cameraBottom = cameraY + mapPixelRows;
        }
    }


    public void paintMap(Graphics g, int x, int y)
    {
        // (x, y) is where the layers' origin is drawn, so the same call serves the game camera,
        // the shaken intro and the mini-map pan.
        layers.paint(g, x, y);
    }
}
