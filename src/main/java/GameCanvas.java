/*
 * Runs a state machine over the game's parts: state 1 shows the main menu, 3 loads then plays the
 * game, and 4 shows the purchase pages. Requests arrive through the static pendingState (via
 * setState) and nextState, and update applies them at the start of its call before advancing the
 * load or the five layers. Loading is spread over LOAD_STEPS calls, so paintFrame can draw a
 * progress screen between steps. Keys reach the menu, the game or the purchase pages by state, and
 * reach state 3 only once loading has finished.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import engine.gfx.text.TextRenderer;
import engine.map.CellGrid;

/**
 * The game's canvas. State 1 the main menu, 3 the game (loading first when entered through
 * setState(3)), 4 the purchase pages (nextState 4, back with nextState 3).
 */
public class GameCanvas extends GameMath {
    public static int width;
    public static int height;
    public static final int tileSize = 16;
    public static Font font;
    public static Random random = new Random();
    public static boolean soundEnabled;
    public static boolean showLogo = true;
    /**
     * Other code sets this to switch state directly; update copies it into state and zeroes it
     * after handling pendingState, so a nextState set for the same frame wins.
     */
    public static byte nextState;
    public static String[] infoTexts = { GameScreen.GAME_TITLE, "wap.gamesite.example" };
    private static final String[] softKeyLabels = { "\u786e\u8ba4", "\u8fd4\u56de", "\u662f", "\u5426", "\u8df3\u8fc7", "\u7ee7\u7eed", "\u5207\u6362", "\u8d2d\u4e70" };
    private static final byte LOAD_STEPS = 4;
    private static GameCanvas instance;
    private static byte pendingState;

    public boolean moreGamesEnabled = true;
    public String moreGamesLink = "http://" + infoTexts[1];
    public TileController npcs;
    public UnitBrain enemies;
    public ScreenHandler props;
    public MoveController heroes;
    public InstructionPatcher effects;
    public GameScreen screen;
    public ScriptRunner scripts;
    public TextRenderer textBox;
    public Viewport viewport;
    public PaymentCanvas payMenu;
    private final CMidlet midlet;
    MainMenuScreen menu;
    private byte state;
    private byte loadStep;
    /**
     * Set after initGame runs and cleared only when leaving for the menu, so re-entering state 3
     * without going through the menu skips initGame.
     */
    private boolean gameLoaded;
    /**
     * Frames of shaking left; shake(n) stores 2n.
     */
    private int shakeTimer;

    public GameCanvas(CMidlet midlet) {
        instance = this;
        this.midlet = midlet;
        width = getWidth();
        height = getHeight();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        npcs = new TileController(true, this);
        enemies = new UnitBrain(true, this);
        props = new ScreenHandler(true, this);
        heroes = new MoveController(this);
        effects = new InstructionPatcher(true, this);
        screen = new GameScreen(this);
        scripts = new ScriptRunner(this);
        textBox = new TextRenderer(font);
        viewport = new Viewport(this);
        payMenu = new PaymentCanvas();
        payMenu.initialize(midlet, "", GameScreen.VERSION_TAG, "price.dat", "fee.dat", "4000000000", false, 0, PaymentCanvas.LAYOUT_NORMAL, width, height);
        payMenu.setColor(0xffffff); // its pages are drawn on black
        // Construction ends in state 1, so the first frame shows the main menu.
        openMenu();
    }

    private void openMenu() {
        menu = new MainMenuScreen();
        menu.init(this, midlet);
        state = 1;
    }

    /** 3 enters the game and loads the map (the whole game on the first entry); 2 leaves it for the main menu. */
    public static void setState(byte s) {
        pendingState = s;
    }

    /** Layer by its number: 0 npcs, 1 enemies, 2 props, 3 heroes, 4 effects. */
    public CellGrid getLayer(int layer) {
        // Any number other than 0, 1, 2 or 4 falls to heroes, so both 3 and out-of-range values
        // return the heroes layer.
        switch (layer) {
        case 0:
            return npcs;
        case 1:
            return enemies;
        case 2:
            return props;
        case 4:
            return effects;
        default:
            return heroes;
        }
    }

    public void shake(int frames) {
        shakeTimer = frames * 2;
    }

    public void prepareFrame(Graphics g) {
        // Undoes any translation left over from earlier drawing before this frame's shake offset
        // is applied.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, width, height);
        g.setFont(font);
        if (shakeTimer > 0) {
            shakeTimer--;
            // The offset alternates with the parity of the remaining count: after shake(2) the
            // timer goes 3, 2, 1, 0, and those frames draw at -2, +2, -2, +2.
            g.translate((shakeTimer & 1) == 0 ? 2 : -2, 0);
        }
    }

    /** Soft key labels by index (-1 none) in the bottom corners. */
    public static void drawSoftKeys(Graphics g, byte left, byte right, int color) {
        g.setColor(color);
        g.setFont(font);
        // -1 leaves a corner empty; any other value indexes softKeyLabels, so it must lie between
        // 0 and 7.
        if (left != -1) {
            g.drawString(softKeyLabels[left], 2, height - 2, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (right != -1) {
            g.drawString(softKeyLabels[right], width - 2, height - 2, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    protected void update() {
        // A pending 3 restarts loading at step 0 even when the canvas is already in state 3.
        if (pendingState == 3) {
            pendingState = 0;
            loadStep = 0;
            state = 3;
            GameScreen.sceneState = 0; // the game starts playing, not in the fade that led here
        } else if (pendingState == 2) {
            // Leaving for the menu resets the game, the scripts, the props and the effects, and
            // clears gameLoaded so the next entry runs initGame again.
            pendingState = 0;
            screen.resetGame();
            scripts.reset();
            props.clear();
            effects.clear();
            gameLoaded = false;
            openMenu();
        }
        if (nextState != 0) {
            state = nextState;
            nextState = 0;
        }
        // Each call does one loading step: step 1 runs initGame when needed, step 2 refreshes the
        // screen, and steps 0 and 3 only paint. Play therefore starts on the fifth update after
        // entering.
        if (state == 3 && loadStep < LOAD_STEPS) {
            if (loadStep == 1 && !gameLoaded) {
                screen.initGame();
                gameLoaded = true;
            } else if (loadStep == 2) {
                screen.refresh();
            }
            loadStep++;
        } else if (state == 3 && GameScreen.sceneState == 0 && !GameScreen.paused) {
            heroes.update();
            npcs.update();
            enemies.update();
            props.update();
            effects.update();
        }
    }

    protected void paintFrame(Graphics g) {
        g.setFont(font);
        if (state == 1) {
            menu.paint(g);
        } else if (state == 3 && loadStep < LOAD_STEPS) {
            // Progress runs from 0 to 3 out of 3.
            screen.paintLoading(g, loadStep, LOAD_STEPS - 1);
        } else if (state == 3) {
            screen.paint2(g);
        } else if (state == 4) {
            screen.paint(g);
        }
    }

    protected void onKey(int key) {
        if (state == 1) {
            menu.handleKey(key);
        } else if (state == 3 && loadStep >= LOAD_STEPS) {
            screen.handleKey(key);
        } else if (state == 4) {
            screen.handleSceneKey(key);
        }
    }

    protected void onKeyUp(int key) {
        if (state == 3 && loadStep >= LOAD_STEPS) {
            screen.handleKeyReleased(key);
        }
    }
}
