/*
 * Runs the main play screen of a MIDP game. initGame sets up the hero, the item stores and the
 * MapDataLoader tables, and refresh rebuilds the world each time a map is entered. On every frame
 * paint2, and on every key press handleKey, switch on the shared static sceneState to draw and
 * drive one of about thirty sub-screens: field play, pause menu, bag, shop, travel, level select
 * and offer prompts. Hero values such as bar levels, stats, equipment ids and equipment levels
 * live in table 3 row 0, which updateStats, the HUD, the bag and the save code all read and write.
 * Progress is stored through SaveData under two record ids: record 1 holds the map, position,
 * chest flags and hero values, and record 2 holds eight purchase flags. Map changes go through
 * startFade or startTransition, which set sceneState to 3 and play a closing animation before
 * calling GameCanvas.setState, while refresh starts the opening animation with startFadeIn.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

import engine.game.inventory.data.Commerce;
import engine.game.inventory.data.ItemStore;
import engine.game.inventory.data.ItemTable;
import engine.game.quest.BoardUtil;
import engine.game.ui.UiSprites;
import engine.gfx.text.TextRenderer;
import engine.map.ImageLoader;
import engine.map.MathUtil;
import engine.map.CellGrid;
import engine.map.TaskTable;

/**
 * One instance is bound to a GameCanvas through the constructor. Many fields are static, so their
 * values outlive an instance and are reset only by initGame, resetGame or refresh.
 */
public class GameScreen {
	static final byte TILE_SIZE_A = 30;
	static final byte TILE_SIZE_B = 15;
	static final int[] HP_BAR_COLORS = { 0xffffff, 0xff0000, 0xffff00, 0xffff00 };
	static final byte DEFAULT_MODE_A = 0;
	static final byte DEFAULT_MODE_B = 0;
	static final byte BOX_SIZE_A = 40;
	static final byte BOX_SIZE_B = 40;
	static final byte BOX_STEP = 30;
	static final byte BOX_LIMIT = 50;
	static final String SAVE_STORE_NAME = "jmd";
	static final byte MAX_SLOTS = 3;
	static final boolean FLAG_A = false;
	static final boolean FLAG_B = false;
	static final boolean FLAG_C = false;
	static final boolean FLAG_D = false;
	static final boolean FLAG_E = true;
	static final byte PAGE_SIZE_A = 12;
	static final byte PAGE_SIZE_B = 12;
	static final boolean FLAG_F = false;
	static final String ZERO_TEXT = "000";
	static final String GAME_TITLE = "\u5e7b\u5c9b\u4f20\u8bf4\u4e4b\u5931\u843d\u9057\u4ea7";
	static final String SAVE_FILE_PATH = "/jmd.dat";
	public static final String VERSION_TAG = "N73";
	public static final String STORE_NAME = "jmd";
	public static final boolean FLAG_G = false;
	/**
	 * Picks the animation used by paintFade and paintTransition and the start value of fadeStep in
	 * startFadeIn. 0 draws a grid of squares that grow or shrink, and 1 draws vertical bars
	 * sweeping in from the right edge.
	 */
	private byte transitionKind = 0;
	public static boolean running = true;
	/**
	 * Ids registered with TaskTable in initGame. initGame passes the same numbers as literals, and
	 * the hero spawn call uses 200, so a change here must be made there too.
	 */
	static final short ITEM_HERO = 200;
	static final short CODE_1 = 1;
	static final short CODE_2 = 2;
	static final short CODE_3 = 3;
	static final short CODE_4 = 4;
	static final short CODE_5 = 5;
	static final short CODE_12 = 12;
	static final short CODE_13 = 13;
	static final short CODE_14 = 14;
	static final short CODE_15 = 15;
	static final short CODE_16 = 16;
	static final short CODE_100 = 100;
	static final short CODE_101 = 101;
	static final short CODE_102 = 102;
	static final short CODE_103 = 103;
	static final short CODE_104 = 104;
	static final short CODE_105 = 105;
	static final short ITEM_DICI = 201;
	static final short ITEM_JIAZI = 202;
	static final short ITEM_ZADAN = 203;
	static final short ITEM_GJTX = 204;
	static final short CODE_20 = 20;
	static final short ITEM_WENHAO = 206;
	/**
	 * Set by startFade and cleared when the opening animation in paintFadeIn0 or paintFadeOut0
	 * ends. While it is true, field-play keys and key releases are ignored and the script message
	 * box is not updated.
	 */
	public static boolean paused;
	static int pendingIndex;
	/**
	 * Index into gameCtx.npcs of the NPC the confirm key will interact with, or -1 for none.
	 * refresh clears it, and handleGameKey only interacts when it is not -1.
	 */
	static int selectedItem;
	/**
	 * Entrance number refresh uses to place the hero after a map change. At -1, refresh leaves the
	 * hero where loading put them. enterMap, handleTravelKey and handleMapSelect set it.
	 */
	public int selectedIndex;
	/**
	 * fightingBar and animating choose which health bar paintGame draws for enemy barEnemy.
	 * fightingBar gives a full-width bar. animating gives a narrower bar that turns itself off
	 * once animTimer passes 20.
	 */
	public static boolean fightingBar;
	/**
	 * 0 on ordinary maps and 1 after refresh handles pendingState 1 and moves to map 16. The next
	 * refresh on any other map sets it back to 0 and refills both bars. checkUnlock plays no sign
	 * script while it is 1, and the treasury save option refuses to save.
	 */
	public byte mapState;
	public static int barEnemy;
	public static boolean animating;
	public int animTimer;
	public static boolean bossFlag;
	public static final byte HUD_OFFSET = 48;
	/**
	 * Computed once when the class is initialised, so GameCanvas.height must already hold the
	 * screen height by then. paintGame draws its 48-pixel dialog strip from this row down to the
	 * bottom.
	 */
	public static final int hudTop = GameCanvas.height - HUD_OFFSET;
	public static final int HUD_ROW = 30;
	/**
	 * Passed to viewport.configure on every field frame. initGame, resetGame and refresh put them
	 * back to 3 and 0.
	 */
	public static int cursorY;
	public static int cursorX;
	/**
	 * Row highlighted in the bag's popup. handleBagKey equips the selected item at 0 and discards
	 * it at 1. paintBag moves the cursor image 40 pixels per row.
	 */
	public static int confirmIndex;
	public static int prevSelect;
	/**
	 * Set when the back key ends a waiting dialog during a cutscene. refresh clears it.
	 */
	public static boolean exitRequested;
	public static boolean hideHud;
	/**
	 * initGame loads record 1 and marks the game as bought only when this is true. This class
	 * reads it but never assigns it.
	 */
	public static boolean hasSave;
	/**
	 * While true, paintGame covers the map with black and shows only the script dialog. Each intro
	 * script that refresh starts sets it.
	 */
	public static boolean inScene;
	/**
	 * Request consumed by the next refresh. 100 plays the city script for a new game, 1 moves to
	 * map 16 and plays gstart, and 50 plays the over script. Each value is set back to 0 once
	 * handled.
	 */
	public static int pendingState;
	/**
	 * Prompt raised for a script. inputKind picks the key that answers it (0 '7', 1 '9', 2 '*', 3
	 * '#', 4 confirm, 5 left, 6 right, 7 up), and handleGameKey clears inputPending when that key
	 * arrives while a script is busy.
	 */
	public boolean inputPending;
	private int inputKind;
	/**
	 * Raised by handleReviveKey or checkReviveDeclined. paintGame and paintReviveOffer clear it on
	 * their next frame and call startTransition.
	 */
	public static boolean wantsExit;
	/**
	 * Set outside this class and polled by paintGame. 1 starts the map-16 entry through startFade,
	 * and 50 sets up the over script and re-enters map 6 at entrance 0.
	 */
	public static int pendingCommand;
	/**
	 * Map id for each row of the travel screen, in the order paintTravel lists them.
	 * handleTravelKey and refresh repeat these same ids as literals, so all three must change
	 * together.
	 */
	private byte[] travelMaps;
	/**
	 * Indices into menuLabels giving the pause menu rows from top to bottom. handleMenuKey acts on
	 * the index value, not on the row, so label 0 (which opens the treasury) is reachable only if
	 * 0 is added here.
	 */
	public byte[] menuOrder;
	public String[] menuLabels;
	public int mapId;
	/**
	 * Set to 1 when initGame loads a saved game. The save signpost in handleGameKey writes record
	 * 1 only while it is nonzero.
	 */
	static byte boughtFlag;
	/**
	 * Number of open rows on the level-select screen. titleSel wraps inside it, and
	 * paintLevelSelect marks rows below it as open.
	 */
	static byte unlockedStage;
	/**
	 * Number of open rows on the travel screen. refresh raises it when a travel map is entered,
	 * and it is never lowered there.
	 */
	static byte unlockedCount;
	/**
	 * Purchase flags kept in record 2. Each pairs with a selectOption number: H with 0, A with 1,
	 * B with 2, C with 4, E with 6, D with 7, F with 8 and G with 9. The treasury checks the same
	 * pairing to choose between the bought notice and the purchase flow.
	 */
	public byte hasItemA;
	public byte hasItemB;
	public byte hasItemC;
	public byte hasItemD;
	public byte hasItemE;
	public byte hasItemF;
	public static byte hasItemG;
	/**
	 * One flag per chest parameter, 75 entries, saved in record 1. refresh shows an NPC of type 1
	 * in its opened action when the entry at that NPC's parameter is 1.
	 */
	public byte[] bagItems;
	/**
	 * One flag per sign id from 7 to 20, 14 entries in all. checkUnlock sets an entry after
	 * playing that sign's script so the script plays once.
	 */
	public byte[] unlockedStages;
	public byte hasItemH;
	/**
	 * Lets paintLoading pick one tip per loading run. It is reset when step reaches max.
	 */
	private boolean drawnOnce;
	/**
	 * Frame sequence paintGame loops for the waiting indicator in cutscenes: four frames of 6,
	 * then four of 7.
	 */
	private final byte[] animFrames = { 6, 6, 6, 6, 7, 7, 7, 7 };
	private byte animFrame;
	private final byte softkeyPad;
	private int menuSel;
	/**
	 * Frame count on the bag, shop, level-select and task screens. Whenever it passes 20 the text
	 * box turns a page, and moving the cursor sets it back to 0 so a new description starts on its
	 * first page.
	 */
	private int frameCounter;
	/**
	 * Bag screen step. 0 browses the grid, 1 shows the equip/discard popup, and back returns from
	 * 1 or 2 to 0.
	 */
	private int shopStep;
	private int travelSel;
	private int buyStep;
	private int restStep;
	private int restTimer;
	private final int PANEL_W;
	private final int PANEL_H;
	/**
	 * Top-left corner of the 176 by 220 panel centred on the screen. Every panel screen draws
	 * relative to this point.
	 */
	private final int panelX;
	private final int panelY;
	private int titleSel;
	private final int gridCell;
	private final int pageCols;
	private final int pageRows;
	private final int padSpacing;
	private final int padBase;
	private final int padTop;
	private final int padSide;
	private int toggleSel;
	private int storeStep;
	/**
	 * Row count of the treasury list. It must equal the seven labels paintTreasury draws and the
	 * seven branches in handleTreasuryKey, because both wrap optionSel with it.
	 */
	private byte optionCount;
	private int optionSel;
	private final int boxW;
	private final int boxH;
	private final int boxX;
	private final int boxY;
	GameCanvas gameCtx;
	/**
	 * Current sub-screen, shared by every instance. handleKey and paint2 both switch on it, and
	 * the STATE_ constants below name its values.
	 */
	static byte sceneState = 0;
	static final byte STATE_MAIN = 0;
	static final byte STATE_MENU = 1;
	static final byte STATE_BLANK = 2;
	static final byte STATE_TRANSITION = 3;
	static final byte STATE_VILLAGE = 4;
	static final byte STATE_ITEM_PROMPT = 5;
	static final byte STATE_LEVEL_SELECT = 6;
	static final byte STATE_TRAVEL = 7;
	static final byte STATE_EQUIP = 8;
	static final byte STATE_TASK = 9;
	static final byte STATE_REST = 11;
	static final byte STATE_COMMERCE = 12;
	static final byte STATE_SHOP = 13;
	static final byte STATE_OPTIONS = 14;
	static final byte STATE_OUTSIDE = 15;
	static final byte STATE_BOUGHT = 16;
	static final byte STATE_PROMPT_B = 17;
	static final byte STATE_PROMPT_D = 18;
	static final byte STATE_TALK = 19;
	static final byte STATE_PROMPT_F = 20;
	static final byte STATE_PROMPT_A = 21;
	static final byte STATE_NO_SAVE = 22;
	static final byte STATE_SAVED = 23;
	static final byte STATE_PROMPT_E = 24;
	static final byte STATE_FULL = 25;
	static final byte STATE_PROMPT_C = 26;
	static final byte STATE_HELP = 28;
	static final byte STATE_SOUND = 29;
	static final byte STATE_QUIT = 30;
	private final byte fadeSize;
	/**
	 * Size of the transition squares, or the sweep position of the bars. Closing animations grow
	 * it from 0, and opening animations shrink it from the value startFadeIn sets.
	 */
	private byte fadeStep;
	/**
	 * True while paintTransition still draws the opening animation over the scene. Each animation
	 * clears it when it finishes.
	 */
	private boolean transitionActive;
	/**
	 * Frames since startFadeIn. The opening animation stays fully covered until this passes 10.
	 */
	private int transitionTimer;
	/**
	 * Canvas state passed to GameCanvas.setState when a closing animation ends. It is 2 after
	 * startTransition and 3 after startFade.
	 */
	private int transitionNext;
	/**
	 * Twenty floating numbers, each a row of eight ints. [0] marks the row active, [1] is the
	 * actor index, [2] is an x offset, [3] is the value, [4] is the kind, [5] is the rise counter,
	 * [6] is the owner (3 means the heroes layer), and [7] is a fixed lift used by kind 1.
	 */
	private int[][] floatTexts;
	/**
	 * Next row addFloatText overwrites. It wraps back to 0 once it reaches 19.
	 */
	private int floatIndex;
	public static boolean hintActive;
	public static int hintIndex;
	/**
	 * Frame counter shared by the hint bar in paintGame and by paintOutside. Each clears it after
	 * about 20 frames.
	 */
	public static byte pageTimer;
	public final byte fadeSteps;
	/**
	 * Upper limit handleSellKey applies to the diamond count.
	 */
	static final int MAX_DIAMONDS = 999;
	static final int PANEL_MARGIN = 10;
	static final int PANEL_GAP = 20;
	static final int PANEL_GAP_LARGE = 40;
	static final int PANEL_PAD = 8;
	/**
	 * The player's bag grid and diamond count. saveGame stores it under slot 0, and it is filled
	 * by initGame, selectOption and handleBuyKey.
	 */
	ItemStore itemStore;
	/**
	 * Shop stock browsed by paintBuy and handleBuyKey. Its selected item and that item's price
	 * column decide each purchase.
	 */
	Commerce commerce;
	/**
	 * Images from mtkui.dat addressed by position. 28 to 37 and 12 to 21 are two digit sets used
	 * by drawDigits, 11 is the separator drawn by drawNumber, 4 is the cursor, and 39 and 38 are
	 * the left and right soft-key images.
	 */
	public Image[] uiImages;
	public UiSprites uiSprites;
	/**
	 * Referenced by position across the class: 3 to 6 by titleSel plus 3, 7 and 8 in the bag
	 * popup, 10 on the rest screen, 11 and 12 in the store menu, 13 to 19 in the offer frames, 24
	 * rewritten by requestKey, 27 after saving, and 28 on the help screen. Inserting an entry
	 * shifts every one of these callers.
	 */
	public static String[] messages = new String[] {
		"\u786E\u8BA4",
		"\u8FD4\u56DE",
		"\u8DF3\u8FC7",
		"\u6DF1\u5904\u7684\u68EE\u6797\u5C71\u8DEF\u662F\u5F88\u5371\u9669\u7684\uFF0C\u8D1D\u5947\u8981\u5C0F\u5FC3\u524D\u8FDB\uFF01",
		"\u6697\u9ED1\u7684\u5C71\u6D1E\u673A\u5173\u5BC6\u5E03\uFF0C\u5371\u9669\u65E0\u5904\u4E0D\u5728\uFF01",
		"\u9057\u8FF9\u4E2D\u901A\u8DEF\u590D\u6742\uFF0C\u6781\u6613\u8FF7\u8DEF\uFF0C\u4E0D\u8981\u4E3A\u4F17\u591A\u7684\u5B9D\u85CF\u800C\u4E22\u6389\u4E86\u6027\u547D\uFF01",
		"\u767B\u4E0A\u9AD8\u5C71\uFF0C\u4E0D\u540C\u7684\u5730\u5F62\u6C47\u96C6\u4E8E\u6B64\uFF0C\u8FD8\u6709\u66F4\u51F6\u6076\u7684\u654C\u4EBA\u57CB\u4F0F\u5728\u5176\u4E2D\uFF01",
		"\u88C5\u5907",
		"\u4E22\u5F03",
		"\u5347\u7EA7",
		"\u786E\u8BA4\u6D88\u80D730\u4E2A\u94BB\u77F3\u8FDB\u884C\u4F11\u606F\uFF1F",
		"\u4E70\u88C5\u5907",
		"\u5356\u88C5\u5907",
		"#c1\u662F\u5426\u60F3\u8981\u83B7\u5F97\u6700\u5F3A\u88C5\u5907\uFF1F",
		"#c1\u8FD8\u6709\u6781\u591A\u7684\u79D8\u5B9D\u7B49\u7740\u4F60\u63A2\u7D22\uFF0C\u73B0\u5728\u600E\u4E48\u53EF\u4EE5\u5012\u4E0B\uFF1F\u662F\u5426\u60F3\u8981\u83B7\u5F97\u539F\u5730\u590D\u6D3B\uFF1F",
		"#c1\u6240\u6709\u88C5\u5907\u53EF\u4EE5\u66F4\u5FEB\u7684\u5347\u7EA7\uFF0C\u662F\u5426\u60F3\u8981\u83B7\u5F97\u53CC\u500D\u7ECF\u9A8C\uFF1F",
		"#c1\u662F\u5426\u60F3\u8981\u83B7\u5F97\u4E09\u500D\u94BB\u77F3\uFF1F\u8FD9\u6837\u4EE5\u540E\u5C31\u4E0D\u6101\u6CA1\u94B1\u82B1\u4E86\uFF01",
		"#c1\u662F\u5426\u60F3\u8981\u83B7\u5F97\u65E0\u9650\u65CB\u8F6C\uFF1F\u653B\u51FB\u66F4\u723D\u5FEB\uFF01",
		"#c1\u662F\u5426\u7ED9\u6A59\u8272\u7EA7\u522B\u7684\u5934\u76D4\u5145\u6EE1\u9B54\u529B\u5427\uFF1F",
		"#c1\u662F\u5426\u60F3\u8981\u83B7\u5F97\u201C\u9EC4\u91D1\u94A5\u5319\u201D\uFF0C\u6253\u5F00\u4E4B\u540E\u7684\u6240\u6709\u5B9D\u7BB1\uFF01",
		"\u6B66\u5668\u5347\u7EA7",
		"\u76FE\u724C\u5347\u7EA7",
		"\u5934\u76D4\u5347\u7EA7",
		"\u94BB\u77F3\u8FBE\u5230\u4E0A\u9650",
		"",
		"\u80CC\u5305\u5DF2\u6EE1",
		"\u8BF7\u63099\u952E",
		"\u5B58\u50A8\u6210\u529F",
		"#c3\u6E38\u620F\u7B80\u4ECB\uFF1A#r#c0\u4F20\u8BF4\u4E2D\u7684\u5B9D\u85CF\uFF0C\u4E03\u6D77\u4E2D\u7684\u79D8\u5883\uFF0C\u90AA\u6076\u7684\u90E8\u843D\uFF0C\u7B49\u5F85\u7740\u52C7\u58EB\u53BB\u5BFB\u627E\u3002\u624B\u673A\u4E0A\u7684\u52A8\u4F5C\u6E38\u620F\u5927\u4F5C\uFF0C\u5AB2\u7F8E\u9B54\u517D\u4F20\u5947\u7684\u53F2\u8BD7\u5DE8\u4F5C\u3002#r#c3\u64CD\u4F5C\u8BF4\u660E\uFF1A#r#c1\u8D70\u8DEF\uFF1A#c0\u5DE6/\u53F3\u65B9\u5411\u952E\u62164/6\u952E#c1#r\u653B\u51FB\uFF1A#c0OK\u952E/5\u952E#r#c1\u8DF3\u8DC3\u952E\uFF1A#c0\u4E0A\u65B9\u5411\u952E/2\u952E\uFF0C\u8DF3\u8D77\u4E4B\u540E\u518D\u6309\u4E0A\u65B9\u5411\u952E/2\u952E\u4E3A\u4E8C\u6BB5\u8DF3#r#c1\u653E\u5730\u523A\uFF1A#c0*\u952E#r#c1\u653E\u94C1\u5939\uFF1A#c0#\u952E#r#c1\u653E\u70B8\u5F39\uFF1A#c09\u952E#r#c1\u65CB\u98CE\u8FDE\u51FB\uFF1A#c07\u952E"
	};
	/**
	 * Purchase flow entered through setScene. paint and handleSceneKey both switch on subMode: 0
	 * shows item details, 1 runs the payment menu, and 2 shows an already-bought notice. subArg is
	 * the option number passed to payMenu and finally to selectOption.
	 */
	int subMode;
	int subArg;

	public void onEnter() {
	}

	public void onExit() {
	}

	/**
	 * One byte for each of the eight purchase flags written by save.
	 */
	public int getSaveSize() {
		return 7 + 1;
	}

	/**
	 * Writes the eight purchase flags as record 2. Neither side stores names, so this byte order
	 * (H, A, B, C, E, D, F, G) must match load exactly. SaveData is a static buffer that saveGame
	 * also uses, so it is reset before allocating and again after writing.
	 */
	public boolean save() {
		SaveData.reset();
		SaveData.allocate(getSaveSize());
		SaveData.writeByte(hasItemH);
		SaveData.writeByte(hasItemA);
		SaveData.writeByte(hasItemB);
		SaveData.writeByte(hasItemC);
		SaveData.writeByte(hasItemE);
		SaveData.writeByte(hasItemD);
		SaveData.writeByte(hasItemF);
		SaveData.writeByte(hasItemG);
		SaveData.writeRecord(SaveData.getBuffer(), (byte) 2);
		SaveData.reset();
		return true;
	}

	/**
	 * A first byte of -1 from readRecord is taken to mean there is no record, and the method
	 * returns false with every flag unchanged. Otherwise it reads the flags back in the order save
	 * wrote them.
	 */
	public boolean load() {
		if (SaveData.readRecord((byte) 2, 1)[0] == -1) {
			return false;
		}
		byte[] data = null;
		int pos = 0;
		data = SaveData.readRecord((byte) 2, getSaveSize());
		hasItemH = data[pos++];
		hasItemA = data[pos++];
		hasItemB = data[pos++];
		hasItemC = data[pos++];
		hasItemE = data[pos++];
		hasItemD = data[pos++];
		hasItemF = data[pos++];
		hasItemG = data[pos++];
		return true;
	}

	/**
	 * With the 14 stage flags and 75 chest flags made by initGame, this is 6 + 14 + 8 + 75 + 13 ×
	 * 4 = 155 bytes. The 6 covers the mapId int and two bytes, the 8 covers the hero position, and
	 * the 13 ints are hero values. It must follow any change to the writes in saveGame.
	 */
	public int getSaveLength() {
		return 6 + unlockedStages.length + 4 + 4 + bagItems.length + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4;
	}

	/**
	 * Builds record 1 in write order: mapId, the two unlock counters, the stage flags, the hero x
	 * and y, the chest flags, and then hero values 0 to 6 and 11 to 16. Values 7 to 10 are not
	 * written. The bag and the quest board are saved separately under slot 0, and any exception
	 * from BoardUtil.save is caught and dropped.
	 */
	private void saveGame() {
		SaveData.reset();
		SaveData.allocate(getSaveLength());
		SaveData.writeInt(mapId);
		SaveData.writeByte(unlockedStage);
		SaveData.writeByte(unlockedCount);
		for (int i = 0; i < unlockedStages.length; i++) {
			SaveData.writeByte(unlockedStages[i]);
		}
		// The hero position is stored in this record and restored by loadGame. A refresh with
		// selectedIndex at -1 keeps that saved spot instead of an entrance.
		SaveData.writeInt(gameCtx.heroes.getX(0));
		SaveData.writeInt(gameCtx.heroes.getY(0));
		for (int i = 0; i < bagItems.length; i++) {
			SaveData.writeByte(bagItems[i]);
		}
		SaveData.writeInt(MapDataLoader.get(3, 0, 0));
		SaveData.writeInt(MapDataLoader.get(3, 0, 1));
		SaveData.writeInt(MapDataLoader.get(3, 0, 2));
		SaveData.writeInt(MapDataLoader.get(3, 0, 3));
		SaveData.writeInt(MapDataLoader.get(3, 0, 4));
		SaveData.writeInt(MapDataLoader.get(3, 0, 5));
		SaveData.writeInt(MapDataLoader.get(3, 0, 6));
		SaveData.writeInt(MapDataLoader.get(3, 0, 11));
		SaveData.writeInt(MapDataLoader.get(3, 0, 12));
		SaveData.writeInt(MapDataLoader.get(3, 0, 13));
		SaveData.writeInt(MapDataLoader.get(3, 0, 14));
		SaveData.writeInt(MapDataLoader.get(3, 0, 15));
		SaveData.writeInt(MapDataLoader.get(3, 0, 16));
		// Written under id 1 so it does not overlap the purchase flags that save keeps under id 2.
		SaveData.writeRecord(SaveData.getBuffer(), (byte) 1);
		SaveData.reset();
		gameCtx.screen.itemStore.save(0);
		try {
			BoardUtil.save(0);
		} catch (Exception ex1) {
		}
	}

	/**
	 * Mirror of saveGame. It returns false when the first byte reads -1, then reads every field in
	 * the same order and restores the bag and quest board. RecordStoreException from the bag load
	 * is caught and ignored.
	 */
	public boolean loadGame() {
		if (SaveData.readRecord((byte) 1, 1)[0] == -1) {
			return false;
		}
		byte[] data = null;
		int pos = 0;
		data = SaveData.readRecord((byte) 1, getSaveLength());
		// Java evaluates the four data[pos++] arguments left to right, so each toInt call takes
		// the next four bytes in the order SaveData wrote them.
		mapId = SaveData.toInt(data[pos++], data[pos++], data[pos++], data[pos++]);
		unlockedStage = data[pos++];
		unlockedCount = data[pos++];
		for (int i = 0; i < unlockedStages.length; i++) {
			unlockedStages[i] = data[pos++];
		}
		gameCtx.heroes.setX(0, SaveData.toInt(data[pos++], data[pos++], data[pos++], data[pos++]));
		gameCtx.heroes.setY(0, SaveData.toInt(data[pos++], data[pos++], data[pos++], data[pos++]));
		for (int i = 0; i < bagItems.length; i++) {
			bagItems[i] = data[pos++];
		}
		MapDataLoader.set(3, 0, 0, SaveData.toInt(data[pos++], data[pos++], data[pos++], data[pos++]));
		MapDataLoader.set(3, 0, 1, SaveData.toInt(data[pos++], data[pos++], data[pos++], data[pos++]));
		MapDataLoader.set(3, 0, 2, SaveData.toInt(data[pos++], data[pos++], data[pos++], data[pos++]));
		MapDataLoader.set(3, 0, 3, SaveData.toInt(data[pos++], data[pos++], data[pos++], data[pos++]));
		MapDataLoader.set(3, 0, 4, SaveData.toInt(data[pos++], data[pos++], data[pos++], data[pos++]));
		MapDataLoader.set(3, 0, 5, SaveData.toInt(data[pos++], data[pos++], data[pos++], data[pos++]));
		MapDataLoader.set(3, 0, 6, SaveData.toInt(data[pos++], data[pos++], data[pos++], data[pos++]));
		MapDataLoader.set(3, 0, 11, SaveData.toInt(data[pos++], data[pos++], data[pos++], data[pos++]));
		MapDataLoader.set(3, 0, 12, SaveData.toInt(data[pos++], data[pos++], data[pos++], data[pos++]));
		MapDataLoader.set(3, 0, 13, SaveData.toInt(data[pos++], data[pos++], data[pos++], data[pos++]));
		MapDataLoader.set(3, 0, 14, SaveData.toInt(data[pos++], data[pos++], data[pos++], data[pos++]));
		MapDataLoader.set(3, 0, 15, SaveData.toInt(data[pos++], data[pos++], data[pos++], data[pos++]));
		MapDataLoader.set(3, 0, 16, SaveData.toInt(data[pos++], data[pos++], data[pos++], data[pos++]));
		try {
			gameCtx.screen.itemStore.load(0);
		} catch (RecordStoreException ex1) {
		}
		BoardUtil.load(0);
		return true;
	}

	/**
	 * Sets up a session. It registers the task types, spawns the hero and loads the stores, images
	 * and data files, then clears the counters and flags. It reads record 2 before deciding
	 * between loading record 1 and starting fresh, because the fresh path grants items for
	 * purchases already made. IOExceptions from the data files are caught and ignored.
	 */
	public void initGame() {
		TaskTable.register((short) 200, "hero", 0);
		TaskTable.register((short) 201, "dici", 1);
		TaskTable.register((short) 202, "jiazi", 2);
		TaskTable.register((short) 203, "zadan", 3);
		TaskTable.register((short) 204, "gjtx", 4);
		TaskTable.register((short) 206, "wenhao", 5);
		// Spawns hero row 0 at pixel 420, 431 with type 200, the id registered just above.
		gameCtx.heroes.spawn(0, 420, 431, (short) 200, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0,
				(short) 77);
		itemStore = new ItemStore(1000, 4);
		itemStore.setup(1, 4, false);
		itemStore.setDiamonds(0);
		uiImages = ImageLoader.loadAll("/da/mtkui.dat");
		try {
			ItemTable.load("/goods.bin");
			commerce = new Commerce("/commerce.dat");
			commerce.setup(1, 4, false);
			BoardUtil.init(30, 5, 10);
			uiSprites = new UiSprites(uiImages, "/ui.bin");
		} catch (IOException ex) {
		}
		// Table 3 gets one row for the hero, table 1 gets 40 rows for the enemy values refresh
		// scales, and table 2 gets 30 rows.
		MapDataLoader.init(5);
		MapDataLoader.setCellCount(3, 1);
		MapDataLoader.setCellCount(1, 40);
		MapDataLoader.setCellCount(2, 30);
		MapDataLoader.refreshRow(gameCtx.heroes, 3);
		pendingIndex = -1;
		selectedItem = -1;
		selectedIndex = -1;
		boughtFlag = 0;
		unlockedStage = 0;
		unlockedCount = 0;
		fightingBar = false;
		mapState = 0;
		animating = false;
		hasItemG = 0;
		animTimer = 0;
		hasItemA = 0;
		hintActive = false;
		pageTimer = 0;
		bossFlag = false;
		hasItemB = 0;
		confirmIndex = 0;
		prevSelect = -1;
		// Sizes here and at unlockedStages feed getSaveLength, so they fix the length of record 1.
		bagItems = new byte[75];
		exitRequested = false;
		hideHud = false;
		hasItemC = 0;
		hasItemE = 0;
		hasItemD = 0;
		hasItemF = 0;
		unlockedStages = new byte[14];
		mapState = 0;
		inScene = false;
		wantsExit = false;
		travelMaps = new byte[6];
		// Purchase flags must be in place before the branch below, because the new-game path reads
		// hasItemC and hasItemF.
		load();
		if (hasSave) {
			loadGame();
			boughtFlag = 1;
		} else {
			// New game: start on map 6. Base values 7 to 10 are copied into the current values, so
			// slots 0 and 1 start from 7, slots 2 and 3 from 8, slot 4 from 9 and slot 6 from 10.
			mapId = 6;
			MapDataLoader.set(3, 0, 0, MapDataLoader.get(3, 0, 7));
			MapDataLoader.set(3, 0, 1, MapDataLoader.get(3, 0, 7));
			MapDataLoader.set(3, 0, 2, MapDataLoader.get(3, 0, 8));
			MapDataLoader.set(3, 0, 3, MapDataLoader.get(3, 0, 8));
			MapDataLoader.set(3, 0, 4, MapDataLoader.get(3, 0, 9));
			MapDataLoader.set(3, 0, 6, MapDataLoader.get(3, 0, 10));
			// -1 marks an empty equipment slot. updateStats, the bag swap and paintCharacter all
			// treat it that way.
			MapDataLoader.set(3, 0, 11, -1);
			MapDataLoader.set(3, 0, 12, -1);
			MapDataLoader.set(3, 0, 13, -1);
			// A fresh store starts empty, so equipment paid for earlier is added again at level 0.
			// The index is read from size() before each addItem and then given to setAttribute for
			// the new entry.
			if (hasItemC == 1) {
				int slot = itemStore.size();
				itemStore.addItem(97, 1);
				itemStore.setAttribute(slot, 0, 0);
				int slot2 = itemStore.size();
				itemStore.addItem(125, 1);
				itemStore.setAttribute(slot2, 0, 0);
				int slot3 = itemStore.size();
				itemStore.addItem(153, 1);
				itemStore.setAttribute(slot3, 0, 0);
			}
			if (hasItemF == 1) {
				int slot = itemStore.size();
				itemStore.addItem(142, 1);
				itemStore.setAttribute(slot, 0, 0);
			}
			pendingState = 100;
		}
		// Same order as the rows paintTravel draws. Entry 0 is the starting map 6.
		travelMaps[0] = 6;
		travelMaps[1] = 17;
		travelMaps[2] = 7;
		travelMaps[3] = 18;
		travelMaps[4] = 24;
		travelMaps[5] = 36;
		// Row order for the pause menu; see the field comment on menuOrder.
		menuOrder = new byte[] { 1, 2, 3, 4 };
		menuLabels = new String[] { "\u5B9D\u5E93", "\u7EE7\u7EED\u6E38\u620F", "\u6E38\u620F\u5E2E\u52A9",
				"\u97F3\u4E50\u8BBE\u7F6E", "\u56DE\u4E3B\u83DC\u5355" };
		cursorY = 3;
		cursorX = 0;
	}

	/**
	 * Ends a session by clearing flags and dropping the stores, images and arrays. The arrays
	 * become null, so refresh, saveGame and the paint methods need initGame to run again before
	 * they are used.
	 */
	public void resetGame() {
		pendingIndex = -1;
		selectedItem = -1;
		selectedIndex = -1;
		boughtFlag = 0;
		unlockedStage = 0;
		unlockedCount = 0;
		fightingBar = false;
		mapState = 0;
		animating = false;
		hasItemG = 0;
		animTimer = 0;
		hasItemA = 0;
		floatTexts = null;
		hintActive = false;
		pageTimer = 0;
		bossFlag = false;
		hasItemB = 0;
		bagItems = null;
		confirmIndex = 0;
		prevSelect = -1;
		exitRequested = false;
		hideHud = false;
		hasItemC = 0;
		hasItemE = 0;
		hasItemD = 0;
		hasItemF = 0;
		itemStore = null;
		uiImages = null;
		uiSprites = null;
		BoardUtil.clear();
		MapDataLoader.clear();
		unlockedStages = null;
		mapState = 0;
		inScene = false;
		wantsExit = false;
		cursorY = 3;
		cursorX = 0;
		travelMaps = null;
		menuOrder = null;
		menuLabels = null;
	}

	/**
	 * Builds the current map. It first consumes any pendingState request and any return from map
	 * 16, then loads the map and actors. After that it places the hero at the chosen entrance,
	 * opens chests already looted and scales enemy values by area. Last it centres the camera,
	 * raises the travel count, clears per-map flags and starts the opening animation.
	 */
	public void refresh() {
		cursorY = 3;
		cursorX = 0;
		// A new game from initGame lands here first and plays the city intro as a cutscene.
		if (pendingState == 100) {
			gameCtx.scripts.run("city", "city");
			ScriptRunner.busy = true;
			inScene = true;
			pendingState = 0;
		}
		// Leaving map 16 restores normal play and refills both bars. Slot 0 is set from slot 1 and
		// slot 2 from slot 3 before the start script runs.
		if (mapState == 1 && mapId != 16) {
			mapState = 0;
			MapDataLoader.set(3, 0, 0, MapDataLoader.get(3, 0, 1));
			MapDataLoader.set(3, 0, 2, MapDataLoader.get(3, 0, 3));
			gameCtx.scripts.run("start", "start");
			ScriptRunner.busy = true;
			inScene = true;
		}
		// The map-16 request overrides mapId and the hero position before loadMap below runs, so
		// the map that loads is map 16.
		if (pendingState == 1) {
			mapState = 1;
			mapId = 16;
			gameCtx.scripts.run("gstart", "gstart");
			ScriptRunner.busy = true;
			inScene = true;
			pendingState = 0;
			gameCtx.heroes.setPosition(0, 360, 415);
			MapDataLoader.setCellStateFull(gameCtx.heroes, 3, 0, (byte) 0, (byte) 2);
		} else if (pendingState == 50) {
			gameCtx.scripts.run("over", "over");
			ScriptRunner.busy = true;
			pendingState = 0;
		}
		// Loads the map chosen above for the current mapState. The actor layers are then filled
		// from it, and enemy values are refreshed into table 1.
		MathUtil.loadMap((short) mapId, mapState);
		MathUtil.spawnActors(gameCtx.npcs, gameCtx.enemies, gameCtx.effects);
		MapDataLoader.refreshRow(gameCtx.enemies, 1);
		// entrance[4] says which side of the entrance box the hero appears on: 2 is one column
		// left of the box, 3 is one column right of it, and 1 is the middle column one row lower.
		// With entrance {5, 10, 2, 4, 3} the hero goes to column 10 + 4 + 1 = 15, at row 5 + 2 + 1
		// = 8, one pixel above rowToY(8).
		if (selectedIndex != -1) {
			short[] entrance = MathUtil.getEntrance((byte) selectedIndex);
			if (entrance[4] == 2) {
				gameCtx.heroes.setPosition(0, MathUtil.columnToX((short) (entrance[1] - 1)),
						MathUtil.rowToY((short) (entrance[0] + entrance[2] + 1)) - 1);
			} else if (entrance[4] == 3) {
				gameCtx.heroes.setPosition(0, MathUtil.columnToX((short) (entrance[1] + entrance[3] + 1)),
						MathUtil.rowToY((short) (entrance[0] + entrance[2] + 1)) - 1);
			} else if (entrance[4] == 1) {
				gameCtx.heroes.setPosition(0, MathUtil.columnToX((short) (entrance[1] + (entrance[3] >> 1))),
						MathUtil.rowToY((short) (entrance[0] + entrance[2] + 2)) - 1);
			}
			MapDataLoader.setCellStateFull(gameCtx.heroes, 3, 0, (byte) 0, (byte) entrance[4]);
		}
		// chests that were already opened start in their opened state
		for (int k = 0; k < 40; k++) {
			// Only live NPCs of type 1 are checked, and their parameter indexes bagItems.
			if (!gameCtx.npcs.isRemoved(k) && gameCtx.npcs.getType(k) == 1
					&& bagItems[gameCtx.npcs.getParam(k)] == 1) {
				gameCtx.npcs.setAction(k, 6, 0);
			}
		}
		// enemies get stronger in later areas
		for (int m = 0; m < 40; m++) {
			if (!gameCtx.enemies.isRemoved(m)) {
				// Enemy value 0 is multiplied by 3, 4 or 5 and value 3 by 2, 4 or 5 for maps 8 to
				// 15, 19 to 27 and 28 to 35 respectively. Other maps keep their values. For
				// example, on map 20 a value 0 of 50 becomes 200.
				if (mapId >= 8 && mapId <= 15) {
					MapDataLoader.set(1, m, 0, MapDataLoader.get(1, m, 0) * 3);
					MapDataLoader.set(1, m, 3, MapDataLoader.get(1, m, 3) * 2);
				} else if (mapId >= 19 && mapId <= 27) {
					MapDataLoader.set(1, m, 0, MapDataLoader.get(1, m, 0) * 4);
					MapDataLoader.set(1, m, 3, MapDataLoader.get(1, m, 3) * 4);
				} else if (mapId >= 28 && mapId <= 35) {
					MapDataLoader.set(1, m, 0, MapDataLoader.get(1, m, 0) * 5);
					MapDataLoader.set(1, m, 3, MapDataLoader.get(1, m, 3) * 5);
				}
				// Value 7 keeps the scaled value 0 as the full amount that the enemy health bars
				// in paintGame measure against.
				MapDataLoader.set(1, m, 7, MapDataLoader.get(1, m, 0));
			}
		}
		// Camera centre is the hero's tile, found by dividing pixels by the tile size.
		gameCtx.viewport.centerOn(gameCtx.heroes.getX(0) / GameCanvas.tileSize,
				gameCtx.heroes.getY(0) / GameCanvas.tileSize, GameCanvas.tileSize);
		// Entering a travel map opens every travel row up to it: map 17 gives 2, 7 gives 3, 18
		// gives 4, 24 gives 5 and 36 gives 6. The count is only raised, never lowered.
		if (mapId == 17 && unlockedCount < 2) {
			unlockedCount = 2;
		}
		if (mapId == 7) {
			if (unlockedCount < 3) {
				unlockedCount = 3;
			}
		} else if (mapId == 18) {
			if (unlockedCount < 4) {
				unlockedCount = 4;
			}
		} else if (mapId == 24) {
			if (unlockedCount < 5) {
				unlockedCount = 5;
			}
		} else if (mapId == 36 && unlockedCount < 6) {
			unlockedCount = 6;
		}
		// Per-map flags of MoveController and this screen start clear on every map, and a new
		// floating-number table is made so numbers from the last map are not drawn.
		MoveController.itemOneSpawned = false;
		MoveController.itemTwoSpawned = false;
		MoveController.itemThreeSpawned = false;
		pageTimer = 0;
		exitRequested = false;
		hideHud = false;
		MoveController.pendingSwitch = false;
		pendingIndex = -1;
		selectedItem = -1;
		fightingBar = false;
		animating = false;
		animTimer = 0;
		floatTexts = new int[20][8];
		hintActive = false;
		pageTimer = 0;
		// paused stays true from startFade until this opening animation finishes.
		startFadeIn();
	}

	public void onReset() {
	}

	/**
	 * Puts hero row 0 back into a resting cell state: 15 unless its cell argument is 1 or 16, in
	 * which case 0. It also drops any held or pending movement in MoveController. checkUnlock
	 * calls it before a sign script takes over.
	 */
	public void resetInput() {
		if (MapDataLoader.getCellArg(3, 0, 0) != 1 && MapDataLoader.getCellArg(3, 0, 0) != 16) {
			MapDataLoader.setCellState(gameCtx.heroes, 3, 0, (byte) 15);
		} else {
			MapDataLoader.setCellState(gameCtx.heroes, 3, 0, (byte) 0);
		}
		MoveController.pendingSwitch = false;
		MoveController.holding = false;
	}

	/**
	 * Draws a loading frame: a black screen, one tip chosen at random when loading starts, and a
	 * bar along the bottom whose width GameMath.scaleValue derives from step out of max.
	 */
	public void paintLoading(Graphics g, int step, int max) {
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
		// Guards against picking a new tip on every frame. When step reaches max, the flag and the
		// text box are reset so the next loading run picks again.
		if (!drawnOnce) {
			drawnOnce = true;
			gameCtx.textBox.reset();
			if (gameCtx.textBox.needsText()) {
				String[] tips = {
						"\u6728\u6876\u602a\u7684\u5f31\u70b9\u662f\u5730\u523a\u3002*\u952e\u53ef\u4ee5\u653e\u7f6e\u5730\u523a\u3002",
						"\u679c\u51bb\u602a\u7684\u5f31\u70b9\u662f\u70b8\u5f39\u30029\u952e\u53ef\u4ee5\u653e\u7f6e\u70b8\u5f39\u3002",
						"\u86cb\u58f3\u602a\u7684\u5f31\u70b9\u662f\u94c1\u5939\u3002#\u952e\u53ef\u4ee5\u653e\u7f6e\u94c1\u5939\u3002",
						"\u53f2\u83b1\u59c6\u602a\u6ca1\u6709\u5f31\u70b9\uff0c\u56e0\u4e3a\u672c\u8eab\u5c31\u5f88\u5f31\u3002",
						"\u4e09\u79cd\u9053\u5177\u4e0d\u4ec5\u53ef\u4ee5\u4f7f\u654c\u4eba\u66b4\u9732\u5f31\u70b9\uff0c\u4e5f\u53ef\u4ee5\u7528\u6765\u5f00\u542f\u673a\u5173\u3002",
						"\u6ca1\u6709\u66b4\u9732\u5f31\u70b9\u7684\u654c\u4eba\uff0c\u662f\u5f88\u96be\u7ed9\u4e88\u4f24\u5bb3\u7684\u3002",
						"BOSS\u6218\u9700\u8981\u4e09\u4e2a\u9053\u5177\u76f8\u4e92\u914d\u5408\u4f7f\u7528\u624d\u53ef\u4ee5\u3002",
						"\u5b9d\u7bb1\u4e2d\u53ef\u4ee5\u5f00\u51fa\u94bb\u77f3\u548c\u5927\u91cf\u7684\u88c5\u5907\u3002",
						"\u94bb\u77f3\u7684\u603b\u4e0a\u9650\u662f999\u4e2a\uff0c\u63a7\u5236\u597d\u4f7f\u7528\u548c\u79ef\u6512\u4f7f\u81ea\u5df1\u7acb\u4e8e\u4e0d\u8d25\u4e4b\u5730\u3002",
						"\u66f4\u6362\u66f4\u597d\u7684\u88c5\u5907\uff0c\u662f\u53d6\u80dc\u7684\u5173\u952e\u3002",
						"\u751f\u547d\u4e0d\u6ee1\u7684\u65f6\u5019\uff0c\u53ef\u4ee5\u56de\u7ef4\u4eac\u6751\u627e\u5948\u7f8e\u7f8e\u8865\u6ee1\uff0c\u4f46\u8981\u6d88\u801730\u4e2a\u94bb\u77f3\u3002",
						"\u6709\u80cc\u5305\u7684\u6728\u724c\u662f\u53ef\u4ee5\u5b58\u6863\u7684\u3002",
						"\u6709\u5730\u56fe\u7684\u6728\u724c\u662f\u53ef\u4ee5\u9009\u5173\u7684\u3002",
						"\u6709\u5fbd\u8bb0\u7684\u6728\u724c\u662f\u53ef\u4ee5\u4f20\u9001\u7684\u3002",
						"\u5f53\u94bb\u77f3\u4e0d\u591f\u7684\u65f6\u5019\u65e0\u6cd5\u5bf9\u5546\u5e97\u91cc\u7684\u88c5\u5907\u8fdb\u884c\u8d2d\u4e70\u3002",
						"\u6253\u602a\u83b7\u5f97\u7684\u7ecf\u9a8c\u53ef\u4ee5\u4f7f\u6b63\u5728\u4f7f\u7528\u7684\u6240\u6709\u88c5\u5907\u5347\u7ea7\u3002" };
				// The tip shares the text box with the rest of the screen, so the text box must be
				// reset before the next screen sets its own text.
				String str = "\u5c0f\u63d0\u793a\uff1a#r" + tips[GameMath.randomRange(0, tips.length)];
				gameCtx.textBox.setText(str, GameCanvas.width - 40, GameCanvas.height - 50, false, 0, 0xffffff);
			}
		}
		gameCtx.textBox.paint(g, 20, 20);
		g.setColor(154, 127, 80);
		g.drawLine(0, GameCanvas.height - 28, GameCanvas.width, GameCanvas.height - 28);
		g.drawLine(0, GameCanvas.height - 21, GameCanvas.width, GameCanvas.height - 21);
		g.setColor(33, 25, 15);
		g.drawLine(0, GameCanvas.height - 27, GameCanvas.width, GameCanvas.height - 27);
		g.drawLine(0, GameCanvas.height - 22, GameCanvas.width, GameCanvas.height - 22);
		g.setColor(44, 35, 24);
		g.fillRect(0, GameCanvas.height - 26, GameCanvas.width, 4);
		g.setColor(227, 220, 202);
		g.fillRect(0, GameCanvas.height - 26, GameMath.scaleValue(step, max, GameCanvas.width), 4);
		if (step == max) {
			drawnOnce = false;
			gameCtx.textBox.reset();
		}
	}

	/**
	 * Frame painter for the purchase flow, switching on subMode as handleSceneKey does.
	 */
	public void paint(Graphics g) {
		switch (subMode) {
		case 0: {
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
			GameCanvas.drawSoftKeys(g, (byte) 7, (byte) 1, 0xffffff);
			int dx = 20;
			int dy = 20;
			int dw = GameCanvas.width - 40;
			int dh = GameCanvas.height - 50;
			if (gameCtx.textBox.needsText()) {
				// The text height is cut down to whole lines. With dh 270 and a line height of 16,
				// 270 / 16 × 16 gives 256, so no half line is drawn at the bottom.
				gameCtx.textBox.setText(gameCtx.payMenu.getItemDetail(subArg), dw,
						dh / gameCtx.textBox.getLineHeight() * gameCtx.textBox.getLineHeight(), false, 0, 0xffffff);
			}
			gameCtx.textBox.paint(g, dx, dy);
			if (gameCtx.textBox.getPageCount() > 1) {
				g.drawString(gameCtx.textBox.getPage() + " / " + gameCtx.textBox.getPageCount(),
						GameCanvas.width / 2, dy + dh, Graphics.TOP | Graphics.HCENTER);
			}
			break;
		}
		case 1:
			g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
			gameCtx.payMenu.paint(g);
			// Moving the payment menu out of its sent state makes the grant run once. selectOption
			// then applies the option for the menu's current index.
			if (gameCtx.payMenu.state == gameCtx.payMenu.sent) {
				gameCtx.payMenu.state = gameCtx.payMenu.bought;
				selectOption(gameCtx.payMenu.currentIndex);
			}
			break;
		case 2:
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
			TextRenderer.drawString(g, "\u5df2\u7ecf\u8d2d\u4e70\u65e0\u9700\u518d\u8d2d\u4e70",
					GameCanvas.width / 2, GameCanvas.height / 2, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);
			GameCanvas.drawSoftKeys(g, (byte) -1, (byte) 1, 0xffffff);
			break;
		default:
			break;
		}
	}

	/**
	 * Grants purchase option opt. Flag options set their hasItem flag and rewrite record 2 through
	 * save. Options 4 and 8 also add equipment at level 0 and save the bag first. Options 3 and 5
	 * only refill bars and write nothing.
	 */
	public void selectOption(int opt) {
		switch (opt) {
		case 0:
			hasItemH = 1;
			save();
			break;
		case 1:
			hasItemA = 1;
			save();
			break;
		case 2:
			hasItemB = 1;
			save();
			break;
		case 3:
			// Option 3 refills only the red bar, setting value 0 to its maximum in value 1.
			MapDataLoader.set(3, 0, 0, MapDataLoader.get(3, 0, 1));
			break;
		case 4: {
			// size() is read before each addItem, so setAttribute sets level 0 on the entry just
			// added.
			int slot = itemStore.size();
			itemStore.addItem(97, 1);
			itemStore.setAttribute(slot, 0, 0);
			int slot2 = itemStore.size();
			itemStore.addItem(125, 1);
			itemStore.setAttribute(slot2, 0, 0);
			int slot3 = itemStore.size();
			itemStore.addItem(153, 1);
			itemStore.setAttribute(slot3, 0, 0);
			hasItemC = 1;
			itemStore.save(0);
			save();
			break;
		}
		case 5:
			// Option 5 refills both bars.
			MapDataLoader.set(3, 0, 0, MapDataLoader.get(3, 0, 1));
			MapDataLoader.set(3, 0, 2, MapDataLoader.get(3, 0, 3));
			break;
		case 6:
			hasItemE = 1;
			save();
			break;
		case 7:
			hasItemD = 1;
			save();
			break;
		case 8: {
			int slot = itemStore.size();
			itemStore.addItem(142, 1);
			itemStore.setAttribute(slot, 0, 0);
			hasItemF = 1;
			itemStore.save(0);
			save();
			break;
		}
		case 9:
			hasItemG = 1;
			save();
			break;
		default:
			break;
		}
	}

	/**
	 * Leaves for map id at entrance number entrance. The closing animation runs first, and the
	 * next refresh reads both values.
	 */
	public void enterMap(int id, int entrance) {
		mapId = id;
		this.selectedIndex = entrance;
		startFade();
	}

	/**
	 * Draws "n / k" right-aligned ending at x: the digits of k leftward from x, the separator
	 * image, then the digits of n one pixel further left. For n 45, k 120, x 95 and width 8, k
	 * lands at 95, 87 and 79, the separator at 71, and 5 and 4 at 62 and 54. The do-while loops
	 * draw one digit even when a value is 0.
	 */
	void drawNumber(Graphics g, int x, int y, int n, int k, int width) {
		do {
			int number = k % 10;
			g.drawImage(uiImages[number + 28], x, y, 0);
			x -= width;
		} while ((k /= 10) != 0);
		g.drawImage(uiImages[11], x, y, 0);
		int nx = x - (width + 1);
		do {
			int number = n % 10;
			g.drawImage(uiImages[number + 28], nx, y, 0);
			nx -= width;
		} while ((n /= 10) != 0);
	}

	/**
	 * Top-left HUD: two 58-pixel bars, red for values 0 out of 1 and blue for 2 out of 3, their
	 * numbers beside them, and the diamond count. Along the bottom it adds four sprites and the
	 * two soft-key images.
	 */
	private void drawHud(Graphics g) {
		g.drawImage(uiImages[0], 20, 5, Graphics.TOP | Graphics.LEFT);
		g.setColor(192, 192, 192);
		g.fillRect(45, 5, 58, 8);
		g.fillRect(45, 21, 58, 8);
		g.setColor(0xff0000);
		g.fillRect(45, 5, GameMath.scaleValue(MapDataLoader.get(3, 0, 0), MapDataLoader.get(3, 0, 1), 58), 8);
		g.setColor(0xff);
		g.fillRect(45, 21, GameMath.scaleValue(MapDataLoader.get(3, 0, 2), MapDataLoader.get(3, 0, 3), 58), 8);
		// A maximum of 1000 or more adds a digit, so the red numbers are anchored 16 pixels
		// further right.
		if (MapDataLoader.get(3, 0, 1) < 1000) {
			drawNumber(g, 95, 11, MapDataLoader.get(3, 0, 0), MapDataLoader.get(3, 0, 1), 8);
		} else {
			drawNumber(g, 111, 11, MapDataLoader.get(3, 0, 0), MapDataLoader.get(3, 0, 1), 8);
		}
		drawNumber(g, 95, 25, MapDataLoader.get(3, 0, 2), MapDataLoader.get(3, 0, 3), 8);
		g.drawImage(uiImages[10], 55, 33, 0);
		drawDigits(g, 85, 35, itemStore.getDiamonds(), 8, 28);
		uiSprites.paint(g, 3, null, GameCanvas.width - 75 - 50, GameCanvas.height - 25);
		uiSprites.paint(g, 1, null, GameCanvas.width - 50 - 50, GameCanvas.height - 25);
		uiSprites.paint(g, 2, null, GameCanvas.width - 25 - 50, GameCanvas.height - 25);
		uiSprites.paint(g, 0, null, GameCanvas.width - 50, GameCanvas.height - 25);
		g.drawImage(uiImages[27], 5, GameCanvas.height - 5, Graphics.LEFT | Graphics.BOTTOM);
		g.drawImage(uiImages[26], GameCanvas.width - 5, GameCanvas.height - 5, Graphics.RIGHT | Graphics.BOTTOM);
	}

	/**
	 * Portals are ignored while bossFlag is set. findPortal returns the target map in [0], or a
	 * negative value for none, and the entrance number in [1]. On map 6 a portal also needs a
	 * nonzero [2].
	 */
	private void checkPortal() {
		if (!bossFlag) {
			short[] portal = MathUtil.findPortal(gameCtx.heroes.getX(0), gameCtx.heroes.getY(0));
			if ((mapId != 6 || portal[2] != 0) && portal[0] >= 0) {
				enterMap(portal[0], portal[1]);
			}
		}
	}

	/**
	 * Reads the sign under the hero, and on ordinary maps plays the script named after sign ids 7
	 * to 20 once. Sign 14 also marks entry 6, which is sign 13, so reading sign 14 first also
	 * stops sign 13's script from playing later.
	 */
	private void checkUnlock() {
		byte sign = MathUtil.getSignAt(gameCtx.heroes.getX(0), gameCtx.heroes.getY(0));
		if (sign >= 7 && sign <= 20 && mapState == 0 && unlockedStages[sign - 7] == 0) {
			gameCtx.scripts.run("" + sign, "" + sign);
			ScriptRunner.busy = true;
			resetInput();
			if (sign == 14 && unlockedStages[6] == 0) {
				unlockedStages[6] = 1;
			}
			unlockedStages[sign - 7] = 1;
		}
	}

	/**
	 * Field-play frame. It draws the map and layers or the cutscene screen, then bars, floating
	 * numbers and one of the dialog strip, hint bar or HUD. After drawing it runs the per-frame
	 * checks: bar empty, signs, the quest on map 35, portals, exit and pending commands.
	 */
	private void paintGame(Graphics g) {
		gameCtx.viewport.configure(cursorY, cursorX, GameCanvas.width / 2, GameCanvas.height / 2, 1, 1);
		Viewport.paint(g);
		if (inScene) {
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
			// During a cutscene only the dialog and the looping indicator are drawn, positioned
			// with the camera offset added back.
			if (ScriptRunner.waiting) {
				gameCtx.textBox.paint(g, 20, 30);
				GameCanvas.drawSoftKeys(g, (byte) -1, (byte) 4, 0xffffff);
				TaskTable.paint(g, GameCanvas.width / 2 + MathUtil.getCameraX(),
						GameCanvas.height - 5 + MathUtil.getCameraY(), (short) 20, animFrames[animFrame], false);
				if (++animFrame >= animFrames.length) {
					animFrame = 0;
				}
			}
		} else {
			gameCtx.npcs.paint(g);
			gameCtx.enemies.paint(g);
			gameCtx.heroes.paint(g);
			gameCtx.props.paint(g);
			gameCtx.effects.paint(g);
			if (!paused) {
				// Both enemy bars read enemy values 0 out of 7, the full amount refresh recorded.
				if (fightingBar) {
					g.setColor(192, 192, 192);
					g.fillRect(20, 48, GameCanvas.width - 40, 5);
					g.setColor(0xff0000);
					g.fillRect(20, 48, GameMath.scaleValue(MapDataLoader.get(1, barEnemy, 0),
							MapDataLoader.get(1, barEnemy, 7), GameCanvas.width - 40), 5);
					g.setColor(255, 255, 255);
				} else if (animating) {
					g.setColor(192, 192, 192);
					g.fillRect(60, 48, GameCanvas.width - 120, 5);
					g.setColor(0xff0000);
					g.fillRect(60, 48, GameMath.scaleValue(MapDataLoader.get(1, barEnemy, 0),
							MapDataLoader.get(1, barEnemy, 7), GameCanvas.width - 120), 5);
					g.setColor(255, 255, 255);
					// The narrower bar stays for 21 frames after animTimer was last reset.
					if (++animTimer > 20) {
						animating = false;
					}
				}
			}
			drawFloatTexts(g);
			// Only one of the three overlays shows per frame, in priority order: script dialog,
			// then the timed hint, then the HUD.
			if (ScriptRunner.waiting) {
				g.setColor(0);
				g.fillRect(0, hudTop, GameCanvas.width, 48);
				g.setColor(60, 47, 42);
				g.drawRect(2, hudTop + 2, GameCanvas.width - 4, 44);
				g.setColor(243, 224, 201);
				g.drawRect(1, hudTop + 1, GameCanvas.width - 2, 46);
				gameCtx.textBox.paint(g, 8, hudTop + 2);
			} else if (hintActive) {
				g.setColor(0);
				g.fillRect(0, 0, GameCanvas.width, GameCanvas.font.getHeight());
				g.setColor(0xffffff);
				g.drawString(messages[hintIndex], GameCanvas.width >> 1, 0, Graphics.TOP | Graphics.HCENTER);
				if (++pageTimer >= 20) {
					pageTimer = 0;
					hintActive = false;
				}
			} else {
				drawHud(g);
			}
			// When red value 0 drops to 0 or below, the closing animation starts with canvas state
			// 2 as its target.
			if (MapDataLoader.get(3, 0, 0) <= 0) {
				startTransition();
			}
			checkUnlock();
			// Map 35 checks its first quest every frame and runs that quest's script once
			// BoardUtil reports it in state 3.
			if (mapId == 35 && BoardUtil.count() > 0) {
				BoardUtil.check(mapId, 0, 3, 26);
				if (BoardUtil.getState(BoardUtil.getQuestId(0)) == 3) {
					gameCtx.scripts.run(BoardUtil.getScriptName(0), BoardUtil.getScriptLabel(0));
					ScriptRunner.busy = true;
					BoardUtil.complete(0);
				}
			}
			checkPortal();
		}
		if (!paused) {
			gameCtx.scripts.messageBox.update();
		}
		// wantsExit is cleared before startTransition so the transition is started only once.
		if (wantsExit) {
			wantsExit = false;
			startTransition();
		}
		// Command 1 sets pendingState so the refresh after the fade enters map 16. Command 50
		// routes through enterMap to map 6 entrance 0 so that refresh plays the over script.
		if (pendingCommand == 1) {
			pendingState = 1;
			pendingCommand = 0;
			startFade();
		} else if (pendingCommand == 50) {
			pendingState = 50;
			enterMap(6, 0);
			pendingCommand = 0;
		}
	}

	/**
	 * Draws value right-aligned ending at x, one digit image per step leftward from imageBase. For
	 * 305 at x 85 with spacing 8, the 5, 0 and 3 land at 85, 77 and 69. A value of 0 still draws
	 * one digit.
	 */
	private void drawDigits(Graphics g, int x, int y, int value, int spacing, int imageBase) {
		do {
			int number = value % 10;
			g.drawImage(uiImages[number + imageBase], x, y, 0);
			x -= spacing;
		} while ((value /= 10) != 0);
	}

	/**
	 * Draws every active floating number above its actor, minus the camera offset. Kind 1 uses the
	 * 12 digit set at the fixed lift in [7], and other kinds use the 28 set at the rising height
	 * in [5].
	 */
	private void drawFloatTexts(Graphics g) {
		for (int m = 0; m < 20; m++) {
			// Owner 3 reads the actor from the heroes layer, and any other owner reads it from
			// enemies.
			if (floatTexts[m][0] == 1) {
				if (floatTexts[m][4] == 1) {
					if (floatTexts[m][6] == 3) {
						drawDigits(g, gameCtx.heroes.getX(floatTexts[m][1]) + floatTexts[m][2] - MathUtil.getCameraX(),
								gameCtx.heroes.getY(floatTexts[m][1]) - gameCtx.heroes.getHeight(floatTexts[m][1])
										- floatTexts[m][7] - MathUtil.getCameraY(),
								floatTexts[m][3], 8, 12);
					} else {
						drawDigits(g, gameCtx.enemies.getX(floatTexts[m][1]) + floatTexts[m][2] - MathUtil.getCameraX(),
								gameCtx.enemies.getY(floatTexts[m][1]) - gameCtx.enemies.getHeight(floatTexts[m][1])
										- floatTexts[m][7] - MathUtil.getCameraY(),
								floatTexts[m][3], 8, 12);
					}
				} else if (floatTexts[m][6] == 3) {
					drawDigits(g, gameCtx.heroes.getX(floatTexts[m][1]) + floatTexts[m][2] - MathUtil.getCameraX(),
							gameCtx.heroes.getY(floatTexts[m][1]) - gameCtx.heroes.getHeight(floatTexts[m][1])
									- floatTexts[m][5] - MathUtil.getCameraY(),
							floatTexts[m][3], 8, 28);
				} else {
					drawDigits(g, gameCtx.enemies.getX(floatTexts[m][1]) + floatTexts[m][2] - MathUtil.getCameraX(),
							gameCtx.enemies.getY(floatTexts[m][1]) - gameCtx.enemies.getHeight(floatTexts[m][1])
									- floatTexts[m][5] - MathUtil.getCameraY(),
							floatTexts[m][3], 8, 28);
				}
				// The counter rises 4 per frame and the row is freed after it passes 20. A number
				// is therefore drawn on six frames, at heights 0 to 20.
				floatTexts[m][5] += 4;
				if (floatTexts[m][5] > 20) {
					floatTexts[m][5] = 0;
					floatTexts[m][0] = 0;
				}
			}
		}
	}

	/**
	 * Spaces the rows evenly with two spare gaps. On a 320-pixel screen with four rows, gap is 320
	 * / 6 = 53 and top is (320 - 212) / 2 = 54.
	 */
	private void paintMenuList(Graphics g) {
		int gap = GameCanvas.height / (menuOrder.length + 2);
		int top = (GameCanvas.height - gap * menuOrder.length) / 2;
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
		g.setColor(0xffffff);
		for (int i = 0; i < menuOrder.length; i++) {
			g.drawString(menuLabels[menuOrder[i]], GameCanvas.width / 2,
					top + gap * i - GameCanvas.font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
		}
		g.setColor(0xff0000);
		g.drawImage(uiImages[4], GameCanvas.width / 2, top + menuSel * gap + gap / 3 - 10, 0);
		GameCanvas.drawSoftKeys(g, (byte) 0, (byte) 1, 0xffffff);
	}

	private void paintEmpty(Graphics g) {
	}

	/**
	 * Key handler for the revive offer. Back asks for exit through wantsExit, and -6 opens the
	 * purchase flow for option 3, which refills red value 0.
	 */
	private void handleReviveKey(int k) {
		if (k == -7) {
			wantsExit = true;
		} else if (k == -6) {
			sceneState = 0;
			setScene(0, 3);
		}
	}

	/**
	 * Field-play keys. While a script is busy they answer prompts or advance dialog. Otherwise -7
	 * opens the character screen, -6 opens the pause menu, '5' or FIRE interacts, and any other
	 * key goes to the hero.
	 */
	private void handleGameKey(int k) {
		// The first test sends every key other than confirm ('5', FIRE or -6) to the prompt
		// checks. Only confirm pages the dialog.
		if (ScriptRunner.busy) {
			if (k != 53 && k != 8 && k != -6) {
				// Answering a '7' prompt also sets blue value 2 to 100.
				if (k == 55) {
					if (inputPending && inputKind == 0) {
						MapDataLoader.set(3, 0, 2, 100);
						inputPending = false;
					}
				} else if (k == 57) {
					if (inputPending && inputKind == 1) {
						inputPending = false;
					}
				} else if (k == 42) {
					if (inputPending && inputKind == 2) {
						inputPending = false;
					}
				} else if (k == 35) {
					if (inputPending && inputKind == 3) {
						inputPending = false;
					}
				} else if (k != 52 && k != 2) {
					if (k != 54 && k != 5) {
						if (k != 50 && k != 1) {
							// Back during a cutscene only ends the current dialog wait and raises
							// exitRequested.
							if (k == -7 && inScene && ScriptRunner.waiting) {
								ScriptRunner.waiting = false;
								exitRequested = true;
							}
						} else if (inputPending && inputKind == 7) {
							inputPending = false;
						}
					} else if (inputPending && inputKind == 6) {
						inputPending = false;
					}
				} else if (inputPending && inputKind == 5) {
					inputPending = false;
				}
			} else if (inputPending) {
				if (inputKind == 4) {
					inputPending = false;
				}
			} else if (ScriptRunner.waiting) {
				if (gameCtx.textBox.hasNextPage()) {
					gameCtx.textBox.nextPage();
				} else {
					ScriptRunner.waiting = false;
				}
			}
		} else if (k == -7) {
			sceneState = 8;
			if (MapDataLoader.getCellArg(3, 0, 0) == 1) {
				MapDataLoader.setCellState(gameCtx.heroes, 3, 0, (byte) 0);
			}
			MoveController.pendingSwitch = false;
			MoveController.holding = false;
		} else if (k == -6) {
			sceneState = 1;
			if (MapDataLoader.getCellArg(3, 0, 0) == 1) {
				MapDataLoader.setCellState(gameCtx.heroes, 3, 0, (byte) 0);
			}
			MoveController.pendingSwitch = false;
			MoveController.holding = false;
		} else if (k != 53 && k != 8 && k != -6) {
			gameCtx.heroes.handleKeyPress(k);
		} else if (selectedItem != -1 && !ScriptRunner.busy && MapDataLoader.getCellArg(3, 0, 0) == 0) {
			BoardUtil.trigger(gameCtx.npcs.getOperand(selectedItem));
			// A finished quest on this NPC takes priority over the NPC's own script.
			if (BoardUtil.count() > 0 && BoardUtil.getState(BoardUtil.getQuestId(0)) == 3) {
				gameCtx.scripts.run(BoardUtil.getScriptName(0), BoardUtil.getScriptLabel(0));
				ScriptRunner.busy = true;
				BoardUtil.complete(0);
			} else if (gameCtx.npcs.getType(selectedItem) == 13) {
				gameCtx.scripts.run("npc1", "npc1");
				ScriptRunner.busy = true;
			} else if (gameCtx.npcs.getType(selectedItem) == 14) {
				// Type 14 runs a different label of the npc2 script when the player holds 30
				// diamonds or more, the price handleRestKey charges.
				if (itemStore.getDiamonds() < 30) {
					gameCtx.scripts.run("npc2", "npc2");
				} else {
					gameCtx.scripts.run("npc2", "npcw");
				}
				ScriptRunner.busy = true;
			} else if (gameCtx.npcs.getType(selectedItem) == 15) {
				gameCtx.scripts.run("npc3", "npc3");
				ScriptRunner.busy = true;
			} else if (gameCtx.npcs.getType(selectedItem) == 16) {
				gameCtx.scripts.run("npc4", "npc4");
				ScriptRunner.busy = true;
			} else if (gameCtx.npcs.getType(selectedItem) == 12) {
				// signposts: 0 opens level select, 1 saves, 2 opens travel
				if (gameCtx.npcs.getParam(selectedItem) == 0) {
					sceneState = 6;
					frameCounter = 0;
					gameCtx.textBox.reset();
				} else if (gameCtx.npcs.getParam(selectedItem) == 1) {
					// The save signpost works only after a saved game was loaded.
					if (boughtFlag != 0) {
						saveGame();
						showMessage(27);
					}
				} else if (gameCtx.npcs.getParam(selectedItem) == 2 && unlockedCount != 0) {
					sceneState = 7;
				}
			}
		} else {
			gameCtx.heroes.handleKeyPress(k);
		}
	}

	/**
	 * Up and down wrap travelSel inside unlockedCount. Confirm enters the chosen map at entrance
	 * 0, using the same ids as travelMaps.
	 */
	private void handleTravelKey(int k) {
		if (k != 53 && k != 8 && k != -6) {
			if (k == -7) {
				sceneState = 0;
				gameCtx.textBox.reset();
			} else if (k != 50 && k != 1) {
				if ((k == 56 || k == 6) && ++travelSel >= unlockedCount) {
					travelSel = 0;
				}
			} else if (--travelSel < 0) {
				travelSel = unlockedCount - 1;
			}
		} else {
			// This chain must match travelMaps, which paintTravel uses to mark the current map.
			if (travelSel == 0) {
				mapId = 6;
			} else if (travelSel == 1) {
				mapId = 17;
			} else if (travelSel == 2) {
				mapId = 7;
			} else if (travelSel == 3) {
				mapId = 18;
			} else if (travelSel == 4) {
				mapId = 24;
			} else if (travelSel == 5) {
				mapId = 36;
			}
			selectedIndex = 0;
			sceneState = 0;
			gameCtx.textBox.reset();
			startFade();
		}
	}

	/**
	 * Up and down wrap titleSel inside unlockedStage and reset the description. Confirm enters the
	 * first map of the chosen stage at entrance 0.
	 */
	private void handleMapSelect(int k) {
		if (k != 53 && k != 8 && k != -6) {
			if (k == -7) {
				sceneState = 0;
				gameCtx.textBox.reset();
			} else if (k != 50 && k != 1) {
				if (k == 56 || k == 6) {
					if (++titleSel >= unlockedStage) {
						titleSel = 0;
					}
					frameCounter = 0;
					gameCtx.textBox.reset();
				}
			} else {
				if (--titleSel < 0) {
					titleSel = unlockedStage - 1;
				}
				frameCounter = 0;
				gameCtx.textBox.reset();
			}
		} else {
			// Maps 8, 19 and 28 are where refresh's enemy scaling bands begin.
			if (titleSel == 0) {
				mapId = 0;
			} else if (titleSel == 1) {
				mapId = 8;
			} else if (titleSel == 2) {
				mapId = 19;
			} else if (titleSel == 3) {
				mapId = 28;
			}
			selectedIndex = 0;
			sceneState = 0;
			gameCtx.textBox.reset();
			startFade();
		}
	}

	/**
	 * Character screen. Left goes to the task screen, right goes to the bag, and back returns to
	 * play. The same left and right cycle runs through the bag and task handlers.
	 */
	private void handleCharacterKey(int k) {
		if (k != 52 && k != 2) {
			if (k != 54 && k != 5) {
				if (k == -7) {
					sceneState = 0;
					gameCtx.textBox.reset();
				}
			} else {
				sceneState = 4;
				frameCounter = 0;
				shopStep = 0;
				gameCtx.textBox.reset();
			}
		} else {
			sceneState = 9;
			frameCounter = 0;
			gameCtx.textBox.reset();
		}
	}

	/**
	 * Bag screen. At step 0, left and right switch pages, up and down move the grid, and confirm
	 * opens the popup for equipment. At step 1, up and down toggle between equip and discard,
	 * confirm applies the choice, and back closes the popup.
	 */
	private void handleBagKey(int k) {
		if (k != 52 && k != 2) {
			if (k != 54 && k != 5) {
				if (k == -7) {
					if (shopStep == 0) {
						sceneState = 0;
						gameCtx.textBox.reset();
					} else if (shopStep == 1 || shopStep == 2) {
						shopStep = 0;
					}
				} else if (k != 50 && k != 1) {
					if (k != 56 && k != 6) {
						if (k == 53 || k == 8 || k == -6) {
							if (shopStep == 0) {
								// Only items whose column 0 is nonzero open the popup. Column 0 is
								// the equipment slot kind, 1 to 3.
								if (itemStore.size() > 0 && ItemTable.getInt(itemStore.getSelectedItem(), 0) != 0) {
									shopStep = 1;
									confirmIndex = 0;
								}
							} else {
								if (confirmIndex == 0) {
									// equip the selected item and put the old one back into the bag
									int slot = itemStore.getIndex(itemStore.getColumn(), itemStore.getRow());
									// Kind 1 swaps with hero values 11 and 14, kind 2 with 12 and
									// 15, and kind 3 with 13 and 16. The item id and its level
									// come from the bag entry under the cursor.
									if (ItemTable.getInt(itemStore.getSelectedItem(), 0) == 1) {
										int oldItem = MapDataLoader.get(3, 0, 11);
										int oldLevel = MapDataLoader.get(3, 0, 14);
										MapDataLoader.set(3, 0, 11, itemStore.getSelectedItem());
										MapDataLoader.set(3, 0, 14, itemStore.getAttribute(slot, 0));
										// The old equipment and its level go back into the same
										// bag entry. With nothing equipped (-1), the bag entry is
										// removed instead.
										if (oldItem != -1) {
											itemStore.setItem(slot, oldItem, 1);
											itemStore.setAttribute(slot, 0, oldLevel);
										} else {
											itemStore.removeSelected(1);
										}
									} else if (ItemTable.getInt(itemStore.getSelectedItem(), 0) == 2) {
										int oldItem = MapDataLoader.get(3, 0, 12);
										int oldLevel = MapDataLoader.get(3, 0, 15);
										MapDataLoader.set(3, 0, 12, itemStore.getSelectedItem());
										MapDataLoader.set(3, 0, 15, itemStore.getAttribute(slot, 0));
										if (oldItem != -1) {
											itemStore.setItem(slot, oldItem, 1);
											itemStore.setAttribute(slot, 0, oldLevel);
										} else {
											itemStore.removeSelected(1);
										}
									} else if (ItemTable.getInt(itemStore.getSelectedItem(), 0) == 3) {
										int oldItem = MapDataLoader.get(3, 0, 13);
										int oldLevel = MapDataLoader.get(3, 0, 16);
										MapDataLoader.set(3, 0, 13, itemStore.getSelectedItem());
										MapDataLoader.set(3, 0, 16, itemStore.getAttribute(slot, 0));
										if (oldItem != -1) {
											itemStore.setItem(slot, oldItem, 1);
											itemStore.setAttribute(slot, 0, oldLevel);
										} else {
											itemStore.removeSelected(1);
										}
									}
								} else if (confirmIndex == 1) {
									itemStore.removeSelected(1);
								}
								if (itemStore.size() > 0) {
									gameCtx.textBox.reset();
									frameCounter = 0;
								}
								// Stats and bar maximums are recomputed after either choice, so
								// changes in equipment show at once.
								updateStats();
								shopStep = 0;
							}
						}
					} else if (shopStep == 0) {
						if (itemStore.size() > 0) {
							gameCtx.textBox.reset();
							itemStore.moveDown(itemStore.columns);
							frameCounter = 0;
						}
					} else if (shopStep == 1) {
						if (confirmIndex == 0) {
							confirmIndex = 1;
						} else if (confirmIndex == 1) {
							confirmIndex = 0;
						}
					} else if (shopStep == 2 && ++confirmIndex > 2) {
						confirmIndex = 0;
					}
				} else if (shopStep == 0) {
					if (itemStore.size() > 0) {
						itemStore.moveUp(itemStore.columns);
						gameCtx.textBox.reset();
						frameCounter = 0;
					}
				} else if (shopStep == 1) {
					if (confirmIndex == 0) {
						confirmIndex = 1;
					} else if (confirmIndex == 1) {
						confirmIndex = 0;
					}
				} else if (shopStep == 2 && --confirmIndex < 0) {
					confirmIndex = 2;
				}
			} else if (shopStep == 0) {
				sceneState = 9;
				gameCtx.textBox.reset();
				frameCounter = 0;
			}
		} else if (shopStep == 0) {
			sceneState = 8;
			gameCtx.textBox.reset();
		}
	}

	/**
	 * Task screen. Left goes to the bag, right goes to the character screen, and back returns to
	 * play.
	 */
	private void handleTaskKey(int k) {
		if (k != 52 && k != 2) {
			if (k != 54 && k != 5) {
				if (k == -7) {
					sceneState = 0;
					gameCtx.textBox.reset();
				}
			} else {
				sceneState = 8;
				gameCtx.textBox.reset();
			}
		} else {
			sceneState = 4;
			frameCounter = 0;
			shopStep = 0;
			gameCtx.textBox.reset();
		}
	}

	/**
	 * Up and down wrap menuSel over the rows. Confirm acts on the label index stored in that row,
	 * and back returns to play.
	 */
	private void handleMenuKey(int k) {
		if (k != 50 && k != 1) {
			if (k != 56 && k != 6) {
				if (k != 53 && k != 8 && k != -6) {
					if (k == -7) {
						sceneState = 0;
						gameCtx.textBox.reset();
					}
				} else if (menuOrder[menuSel] == 0) {
					sceneState = 14;
				} else if (menuOrder[menuSel] == 1) {
					sceneState = 0;
					gameCtx.textBox.reset();
				} else if (menuOrder[menuSel] == 2) {
					gameCtx.textBox.reset();
					sceneState = 28;
				} else if (menuOrder[menuSel] == 3) {
					sceneState = 29;
					gameCtx.textBox.reset();
				} else if (menuOrder[menuSel] == 4) {
					sceneState = 30;
					gameCtx.textBox.reset();
				}
			} else if (menuSel == menuOrder.length - 1) {
				menuSel = 0;
			} else {
				menuSel++;
			}
		} else if (menuSel == 0) {
			menuSel = menuOrder.length - 1;
		} else {
			menuSel--;
		}
	}

	/**
	 * Help screen: up and down turn text box pages, and back returns to the pause menu.
	 */
	private void handleHelpPageKey(int k) {
		if (k != 50 && k != 1) {
			if (k != 56 && k != 6) {
				if (k == -7) {
					sceneState = 1;
				}
			} else {
				gameCtx.textBox.nextPage();
			}
		} else {
			gameCtx.textBox.previousPage();
		}
	}

	/**
	 * -6 flips the sound setting shared through GameCanvas, and back returns to the pause menu.
	 */
	private void handleSoundKey(int k) {
		if (k == -7) {
			sceneState = 1;
		} else if (k == -6) {
			GameCanvas.soundEnabled = !GameCanvas.soundEnabled;
		}
	}

	/**
	 * Confirming quit starts the closing animation toward canvas state 2.
	 */
	private void handleQuitKey(int k) {
		if (k == -7) {
			sceneState = 1;
		} else if (k == -6) {
			startTransition();
		}
	}

	/**
	 * Up and down toggle between the two store rows. Confirm opens buy for row 0 or sell for row
	 * 1, and back returns to play.
	 */
	private void handleStoreKey(int k) {
		if (k != 50 && k != 1) {
			if (k != 56 && k != 6) {
				if (k == -7) {
					sceneState = 0;
				} else if (k == 53 || k == 8 || k == -6) {
					if (toggleSel == 0) {
						sceneState = 12;
						gameCtx.textBox.reset();
						frameCounter = 0;
					} else if (toggleSel == 1) {
						sceneState = 13;
						gameCtx.textBox.reset();
						frameCounter = 0;
					}
				}
			} else if (toggleSel == 0) {
				toggleSel = 1;
			} else if (toggleSel == 1) {
				toggleSel = 0;
			}
		} else if (toggleSel == 0) {
			toggleSel = 1;
		} else if (toggleSel == 1) {
			toggleSel = 0;
		}
	}

	/**
	 * Sell screen. At step 0 it browses and confirm asks about equipment items. At step 1 confirm
	 * sells the selected item, and back returns to step 0 or to the store menu.
	 */
	private void handleSellKey(int k) {
		if (k != 50 && k != 1) {
			if (k != 56 && k != 6) {
				if (k == -7) {
					if (storeStep == 0) {
						sceneState = 5;
						frameCounter = 0;
					} else if (storeStep == 1) {
						storeStep = 0;
					}
				} else if (k == 53 || k == 8 || k == -6) {
					if (storeStep == 0) {
						if (itemStore.size() > 0 && ItemTable.getInt(itemStore.getSelectedItem(), 0) != 0) {
							storeStep = 1;
						}
					} else if (storeStep == 1) {
						// items sell for half their price, at least one diamond
						int price = ItemTable.getInt(itemStore.getSelectedItem(), 3) / 2;
						if (price == 0) {
							price = 1;
						}
						int total = itemStore.getDiamonds() + price;
						// The total is capped at 999, so holding 990 and selling for 22 leaves 999
						// and the rest is lost.
						if (total > MAX_DIAMONDS) {
							total = MAX_DIAMONDS;
						}
						storeStep = 0;
						frameCounter = 0;
						itemStore.setDiamonds(total);
						itemStore.removeSelected(1);
						gameCtx.textBox.reset();
					}
				}
			} else if (storeStep == 0 && itemStore.size() > 0) {
				gameCtx.textBox.reset();
				itemStore.moveDown(itemStore.columns);
				frameCounter = 0;
			}
		} else if (storeStep == 0 && itemStore.size() > 0) {
			itemStore.moveUp(itemStore.columns);
			gameCtx.textBox.reset();
			frameCounter = 0;
		}
	}

	/**
	 * Buy screen. Confirm asks only when the diamonds cover column 3 of the selected stock item,
	 * and a second confirm charges and adds the item. Up and down move through the stock only at
	 * step 0.
	 */
	private void handleBuyKey(int k) {
		if (k != 50 && k != 1) {
			if (k != 56 && k != 6) {
				if (k == -7) {
					if (buyStep == 0) {
						sceneState = 5;
						frameCounter = 0;
					} else if (buyStep == 1) {
						buyStep = 0;
					}
				} else if (k == 53 || k == 8 || k == -6) {
					if (buyStep == 0) {
						// paintBuy tests the same price when deciding whether to draw the left
						// soft key, so both places must change together.
						if (itemStore.getDiamonds() >= ItemTable.getInt(commerce.getSelectedItem(), 3)) {
							buyStep = 1;
						}
					} else if (buyStep == 1) {
						// The entry index is read before addItem so the new item can be set to
						// level 0.
						int slot = itemStore.size();
						itemStore.setDiamonds(itemStore.getDiamonds() - ItemTable.getInt(commerce.getSelectedItem(), 3));
						itemStore.addItem(commerce.getSelectedItem(), 1);
						itemStore.setAttribute(slot, 0, 0);
						buyStep = 0;
					}
				}
			} else if (buyStep == 0) {
				commerce.moveDown(commerce.columns);
				gameCtx.textBox.reset();
				frameCounter = 0;
			}
		} else if (buyStep == 0) {
			commerce.moveUp(commerce.columns);
			gameCtx.textBox.reset();
			frameCounter = 0;
		}
	}

	/**
	 * Confirm at step 0 charges 30 diamonds, refills both bars and starts the 21-frame wait in
	 * paintRest. Back leaves only before resting.
	 */
	private void handleRestKey(int k) {
		if (k == -6) {
			if (restStep == 0) {
				gameCtx.textBox.reset();
				restStep = 1;
				restTimer = 0;
				// handleGameKey uses the same 30 to pick which npc2 script label runs.
				itemStore.setDiamonds(itemStore.getDiamonds() - 30);
				MapDataLoader.set(3, 0, 0, MapDataLoader.get(3, 0, 1));
				MapDataLoader.set(3, 0, 2, MapDataLoader.get(3, 0, 3));
			}
		} else if (k == -7 && restStep == 0) {
			sceneState = 0;
			gameCtx.textBox.reset();
		}
	}

	/**
	 * Up and down wrap optionSel. Confirm either shows a notice or opens the purchase flow through
	 * setScene, and back returns to the pause menu.
	 */
	private void handleTreasuryKey(int k) {
		if (k != 50 && k != 1) {
			if (k != 56 && k != 6) {
				if (k != 53 && k != 8 && k != -6) {
					if (k == -7) {
						sceneState = 1;
						gameCtx.textBox.reset();
					}
				} else if (optionSel == 0) {
					if (hasItemA == 1) {
						sceneState = 16;
					} else {
						setScene(0, 1);
					}
					gameCtx.textBox.reset();
				} else if (optionSel == 1) {
					if (hasItemB == 1) {
						sceneState = 16;
					} else {
						setScene(0, 2);
					}
					gameCtx.textBox.reset();
				} else if (optionSel == 2) {
					if (hasItemC == 1) {
						sceneState = 16;
					} else {
						setScene(0, 4);
					}
					gameCtx.textBox.reset();
				} else if (optionSel == 3) {
					// Refilling when both bars are already at their maximum shows the full notice
					// instead of charging.
					if (MapDataLoader.get(3, 0, 0) == MapDataLoader.get(3, 0, 1)
							&& MapDataLoader.get(3, 0, 2) == MapDataLoader.get(3, 0, 3)) {
						sceneState = 25;
					} else {
						setScene(0, 5);
					}
					gameCtx.textBox.reset();
				} else if (optionSel == 4) {
					if (hasItemE == 1) {
						sceneState = 16;
					} else {
						setScene(0, 6);
					}
					gameCtx.textBox.reset();
				} else if (optionSel == 5) {
					// Once paid for, this row saves at once, except while bossFlag is set or on
					// map 16. In those cases it shows the cannot-save notice.
					if (hasItemD == 1) {
						if (!bossFlag && mapState != 1) {
							saveGame();
							sceneState = 23;
						} else {
							sceneState = 22;
						}
					} else {
						setScene(0, 7);
					}
					gameCtx.textBox.reset();
				} else if (optionSel == 6) {
					if (hasItemG == 1) {
						sceneState = 16;
					} else {
						setScene(0, 9);
					}
					gameCtx.textBox.reset();
				}
			} else if (optionSel == optionCount - 1) {
				optionSel = 0;
			} else {
				optionSel++;
			}
		} else if (optionSel == 0) {
			optionSel = optionCount - 1;
		} else {
			optionSel--;
		}
	}

	/**
	 * This and the next three notice handlers send back to the treasury list.
	 */
	private void handleBoughtKey(int k) {
		if (k == -7) {
			sceneState = 14;
		}
	}

	private void handleFullKey(int k) {
		if (k == -7) {
			sceneState = 14;
		}
	}

	private void handleNoSaveKey(int k) {
		if (k == -7) {
			sceneState = 14;
		}
	}

	private void handleSavedKey(int k) {
		if (k == -7) {
			sceneState = 14;
		}
	}

	/**
	 * Offer prompts shown during play. Back dismisses the prompt, and confirm opens the purchase
	 * flow for the matching option. The six handlers differ only in that option number.
	 */
	private void handleSpinOfferKey(int k) {
		if (k == -7) {
			sceneState = 0;
		} else if (k == 53 || k == 8 || k == -6) {
			sceneState = 0;
			setScene(0, 6);
		}
	}

	private void handleGearOfferKey(int k) {
		if (k == -7) {
			sceneState = 0;
		} else if (k == 53 || k == 8 || k == -6) {
			sceneState = 0;
			setScene(0, 4);
		}
	}

	private void handleKeyOfferKey(int k) {
		if (k == -7) {
			sceneState = 0;
		} else if (k == 53 || k == 8 || k == -6) {
			sceneState = 0;
			setScene(0, 9);
		}
	}

	private void handleDiamondOfferKey(int k) {
		if (k == -7) {
			sceneState = 0;
		} else if (k == 53 || k == 8 || k == -6) {
			sceneState = 0;
			setScene(0, 2);
		}
	}

	private void handleExpOfferKey(int k) {
		if (k == -7) {
			sceneState = 0;
		} else if (k == 53 || k == 8 || k == -6) {
			sceneState = 0;
			setScene(0, 1);
		}
	}

	private void handleHelmetOfferKey(int k) {
		if (k == -7) {
			sceneState = 0;
		} else if (k == 53 || k == 8 || k == -6) {
			sceneState = 0;
			setScene(0, 8);
		}
	}

	/**
	 * Routes a key to the handler for sceneState. Values 1, 2, 5, 6 and 8 match the MIDP Canvas
	 * UP, LEFT, RIGHT, DOWN and FIRE constants, and 48 to 57, 42 and 35 are the digit, star and
	 * pound key codes. States 2, 3 and 15 have no handler, so keys pressed during a transition are
	 * dropped.
	 */
	public void handleKey(int k) {
		switch (sceneState) {
		case 0:
			if (paused) {
				return;
			}
			handleGameKey(k);
			break;
		case 1:
			handleMenuKey(k);
			break;
		case 4:
			handleBagKey(k);
			break;
		case 5:
			handleStoreKey(k);
			break;
		case 6:
			handleMapSelect(k);
			break;
		case 7:
			handleTravelKey(k);
			break;
		case 8:
			handleCharacterKey(k);
			break;
		case 9:
			handleTaskKey(k);
			break;
		case 11:
			handleRestKey(k);
			break;
		case 12:
			handleBuyKey(k);
			break;
		case 13:
			handleSellKey(k);
			break;
		case 14:
			handleTreasuryKey(k);
			break;
		case 16:
			handleBoughtKey(k);
			break;
		case 17:
			handleGearOfferKey(k);
			break;
		case 18:
			handleExpOfferKey(k);
			break;
		case 19:
			handleReviveKey(k);
			break;
		case 20:
			handleDiamondOfferKey(k);
			break;
		case 21:
			handleSpinOfferKey(k);
			break;
		case 22:
			handleNoSaveKey(k);
			break;
		case 23:
			handleSavedKey(k);
			break;
		case 24:
			handleHelmetOfferKey(k);
			break;
		case 25:
			handleFullKey(k);
			break;
		case 26:
			handleKeyOfferKey(k);
			break;
		case 28:
			handleHelpPageKey(k);
			break;
		case 29:
			handleSoundKey(k);
			break;
		case 30:
			handleQuitKey(k);
			break;
		default:
			break;
		}
	}

	/**
	 * Releases reach the hero only in field play, when not paused and with no script running.
	 */
	public void handleKeyReleased(int k) {
		switch (sceneState) {
		case 0:
			if (paused) {
				return;
			}
			if (!ScriptRunner.busy) {
				gameCtx.heroes.handleKeyRelease(k);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Backing out of the revive purchase, option 3, asks to leave the screen, the same as pressing
	 * back on the revive offer.
	 */
	private void checkReviveDeclined() {
		if (subArg != 0 && subArg == 3) {
			wantsExit = true;
		}
	}

	/**
	 * Keys for the payment menu by its state. State 1 pages the text, and confirm on the last page
	 * moves to waiting. State 3 retries on confirm or clears the failure on back. State 5 accepts
	 * confirm. The return value is true when the flow should leave the payment menu.
	 */
	private boolean handleEventKey(int k) {
		switch (gameCtx.payMenu.state) {
		case 1:
			if (k == -6) {
				if (PaymentCanvas.currentPage == PaymentCanvas.pageCount) {
					gameCtx.payMenu.state = gameCtx.payMenu.waiting;
					PaymentCanvas.resetPaging();
				}
				break;
			}
			if (k == -7) {
				PaymentCanvas.resetPaging();
				return true;
			}
			if (k != 50 && k != 1) {
				if (k != 56 && k != 6) {
					break;
				}
				gameCtx.payMenu.nextPage();
				break;
			}
			gameCtx.payMenu.previousPage();
			break;
		case 3:
			if (k != -6 && k != 53 && k != 8) {
				if (k == -7) {
					gameCtx.payMenu.clearFailure();
					return true;
				}
				break;
			}
			gameCtx.payMenu.markWaiting();
			break;
		case 5:
			if (k != -6 && k != 53 && k != 8) {
				break;
			}
			return true;
		default:
			break;
		}
		return false;
	}

	/**
	 * Leaves the purchase flow. The sub-mode values are cleared, the canvas's next state is set to
	 * 3, and the text box is reset for the next screen.
	 */
	private void resetSceneState() {
		subMode = 0;
		subArg = 0;
		GameCanvas.nextState = 3;
		gameCtx.textBox.reset();
	}

	/**
	 * Purchase-flow keys. In details mode, up and down page, back leaves, and confirm turns pages
	 * until the last one and then opens the payment menu for subArg.
	 */
	public void handleSceneKey(int k) {
		switch (subMode) {
		case 0:
			if (k != 50 && k != 1) {
				if (k != 56 && k != 6) {
					if (k == -7) {
						gameCtx.textBox.reset();
						checkReviveDeclined();
						resetSceneState();
						break;
					}
					if (k != -6 && k != 53 && k != 8) {
						break;
					}
					if (gameCtx.textBox.hasNextPage()) {
						gameCtx.textBox.nextPage();
						break;
					}
					subMode = 1;
					gameCtx.payMenu.selectItem(subArg, 0);
					break;
				}
				gameCtx.textBox.nextPage();
				break;
			}
			gameCtx.textBox.previousPage();
			break;
		case 1:
			// The payment state is read after handleEventKey ran. States 3 and 1 go back to the
			// details page, and anything else ends the flow.
			if (handleEventKey(k)) {
				if (gameCtx.payMenu.state != 3 && gameCtx.payMenu.state != 1) {
					resetSceneState();
					break;
				}
				gameCtx.textBox.reset();
				subMode = 0;
			}
			break;
		case 2:
			if (k == -7) {
				resetSceneState();
			}
			break;
		default:
			break;
		}
	}

	public void onKeyIgnored(int keyCode) {
	}

	public void onPointerPressed(int x, int y) {
	}

	public void onPointerReleased(int x, int y) {
	}

	public void onPointerDragged(int x, int y) {
	}

	public void onPointerMoved(int x, int y) {
	}

	/**
	 * Points the viewport at actor i of the npcs (0), enemies (1) or props (4) layer, in screen
	 * coordinates. The step speed is taken from the actor's velocity, or the viewport default when
	 * it is 0. Any other layer leaves the viewport as it was.
	 */
	public void placeSprite(byte layer, int i) {
		if (layer == 0) {
			gameCtx.viewport.targetX = gameCtx.npcs.getX(i) - MathUtil.getCameraX();
			gameCtx.viewport.targetY = gameCtx.npcs.getY(i) - MathUtil.getCameraY();
			gameCtx.viewport.zoomX = 1;
			gameCtx.viewport.zoomY = 1;
			gameCtx.viewport.stepX = GameMath.abs(gameCtx.npcs.getDx(i)) == 0 ? gameCtx.viewport.defaultStep
					: (byte) GameMath.abs(gameCtx.npcs.getDx(i));
			gameCtx.viewport.stepY = GameMath.abs(gameCtx.npcs.getDy(i)) == 0 ? gameCtx.viewport.defaultStep
					: (byte) GameMath.abs(gameCtx.npcs.getDy(i));
		} else if (layer == 1) {
			gameCtx.viewport.targetX = gameCtx.enemies.getX(i) - MathUtil.getCameraX();
			gameCtx.viewport.targetY = gameCtx.enemies.getY(i) - MathUtil.getCameraY();
			gameCtx.viewport.zoomX = 1;
			gameCtx.viewport.zoomY = 1;
			gameCtx.viewport.stepX = GameMath.abs(gameCtx.enemies.getDx(i)) == 0 ? gameCtx.viewport.defaultStep
					: (byte) GameMath.abs(gameCtx.enemies.getDx(i));
			gameCtx.viewport.stepY = GameMath.abs(gameCtx.enemies.getDy(i)) == 0 ? gameCtx.viewport.defaultStep
					: (byte) GameMath.abs(gameCtx.enemies.getDy(i));
		} else if (layer == 4) {
			gameCtx.viewport.targetX = gameCtx.props.getX(i) - MathUtil.getCameraX();
			gameCtx.viewport.targetY = gameCtx.props.getY(i) - MathUtil.getCameraY();
			gameCtx.viewport.zoomX = 1;
			gameCtx.viewport.zoomY = 1;
			gameCtx.viewport.stepX = GameMath.abs(gameCtx.props.getDx(i)) == 0 ? gameCtx.viewport.defaultStep
					: (byte) GameMath.abs(gameCtx.props.getDx(i));
			gameCtx.viewport.stepY = GameMath.abs(gameCtx.props.getDy(i)) == 0 ? gameCtx.viewport.defaultStep
					: (byte) GameMath.abs(gameCtx.props.getDy(i));
		}
	}

	/**
	 * Draws the map under panel screens and then every live, visible actor. Layers go in the order
	 * npcs, enemies, heroes, effects, props, so later layers cover earlier ones.
	 */
	private void paintMap(Graphics g) {
		MathUtil.paint(g);
		for (int i = 0; i < gameCtx.npcs.size(); i++) {
			if (!gameCtx.npcs.isRemoved(i) && gameCtx.npcs.isVisible(i)) {
				gameCtx.npcs.paintSprite(g, i);
			}
		}
		for (int i = 0; i < gameCtx.enemies.size(); i++) {
			if (!gameCtx.enemies.isRemoved(i) && gameCtx.enemies.isVisible(i)) {
				gameCtx.enemies.paintSprite(g, i);
			}
		}
		for (int i = 0; i < gameCtx.heroes.size(); i++) {
			if (!gameCtx.heroes.isRemoved(i) && gameCtx.heroes.isVisible(i)) {
				gameCtx.heroes.paintSprite(g, i);
			}
		}
		for (int i = 0; i < gameCtx.effects.size(); i++) {
			if (!gameCtx.effects.isRemoved(i) && gameCtx.effects.isVisible(i)) {
				gameCtx.effects.paintSprite(g, i);
			}
		}
		for (int i = 0; i < gameCtx.props.size(); i++) {
			if (!gameCtx.props.isRemoved(i) && gameCtx.props.isVisible(i)) {
				gameCtx.props.paintSprite(g, i);
			}
		}
	}

	/**
	 * -1 skips a side, and any other value draws that side's image.
	 */
	public void paintSoftKeys(Graphics g, byte index, byte s) {
		if (index != -1) {
			paintSoftKey(g, index, true);
		}
		if (s != -1) {
			paintSoftKey(g, s, false);
		}
	}

	/**
	 * Images sit 5 pixels inside the bottom corners of the 176-pixel panel, anchored by their
	 * outer edges.
	 */
	private void paintSoftKey(Graphics g, byte i, boolean leftSide) {
		if (leftSide) {
			g.drawImage(uiImages[39], panelX + 5, GameCanvas.height - panelY - 5, Graphics.LEFT | Graphics.BOTTOM);
		} else {
			g.drawImage(uiImages[38], panelX + 176 - 5, GameCanvas.height - panelY - 5,
					Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	/**
	 * Draws the revive offer with message 14. It also starts the exit transition as soon as a back
	 * press raises wantsExit.
	 */
	private void paintReviveOffer(Graphics g) {
		paintFrame(g, 14);
		if (wantsExit) {
			wantsExit = false;
			startTransition();
		}
	}

	/**
	 * Four stage rows 32 pixels apart, each marked open or closed against unlockedStage. The
	 * description of the highlighted stage comes from messages at titleSel plus 3 and turns a page
	 * every 21 frames.
	 */
	private void paintLevelSelect(Graphics g) {
		paintMap(g);
		uiSprites.paint(g, 8, null, panelX, panelY);
		g.setColor(0xffffff);
		g.drawString("\u9009\u62e9\u5173\u5361", GameCanvas.width / 2 + 20, 5 + panelY,
				Graphics.TOP | Graphics.HCENTER);
		g.drawString("\u5bc6\u6797\u5c71\u8def", 57 + panelX, 46 + panelY - GameCanvas.font.getHeight() / 2,
				Graphics.TOP | Graphics.HCENTER);
		g.drawString("\u53e4\u52d2\u65af\u6d1e", 57 + panelX, 77 + panelY - GameCanvas.font.getHeight() / 2,
				Graphics.TOP | Graphics.HCENTER);
		g.drawString("\u674f\u7518\u9057\u8ff9", 57 + panelX, 109 + panelY - GameCanvas.font.getHeight() / 2,
				Graphics.TOP | Graphics.HCENTER);
		g.drawString("\u8428\u514b\u8fbe\u9686\u5c71", 57 + panelX, 141 + panelY - GameCanvas.font.getHeight() / 2,
				Graphics.TOP | Graphics.HCENTER);
		// The cursor row follows titleSel at 32 pixels per row, the same spacing as the labels.
		g.drawImage(uiImages[4], 73 + panelX, 53 + titleSel * 32 + panelY, 0);
		paintSoftKeys(g, (byte) 2, (byte) 3);
		for (int i = 0; i < 4; i++) {
			if (i < unlockedStage) {
				g.drawString("\u5f00\u542f", 144 + panelX, 46 + i * 32 + panelY - GameCanvas.font.getHeight() / 2,
						Graphics.TOP | Graphics.HCENTER);
			} else {
				g.drawString("\u5173\u95ed", 144 + panelX, 46 + i * 32 + panelY - GameCanvas.font.getHeight() / 2,
						Graphics.TOP | Graphics.HCENTER);
			}
		}
		if (gameCtx.textBox.needsText()) {
			gameCtx.textBox.setText(messages[titleSel + 3], GameCanvas.width - (panelX << 1), 48, false, 0,
					0xffffff);
		}
		gameCtx.textBox.paint(g, panelX, panelY + 160);
		if (++frameCounter > 20) {
			gameCtx.textBox.nextPage();
			frameCounter = 0;
		}
		if (!paused) {
			gameCtx.scripts.messageBox.update();
		}
	}

	/**
	 * Six travel rows 30 pixels apart. Open rows whose travelMaps entry equals mapId get a red
	 * marker instead of the open label.
	 */
	private void paintTravel(Graphics g) {
		paintMap(g);
		uiSprites.paint(g, 11, null, panelX, panelY);
		g.setColor(0xffffff);
		g.drawString("\u4f20\u9001", GameCanvas.width / 2, 5 + panelY, Graphics.TOP | Graphics.HCENTER);
		g.drawString("\u7ef4\u4eac\u6751", 62 + panelX, 44 + panelY - GameCanvas.font.getHeight() / 2,
				Graphics.TOP | Graphics.HCENTER);
		g.drawString("\u5bc6\u6797\u5c71\u8def", 62 + panelX, 74 + panelY - GameCanvas.font.getHeight() / 2,
				Graphics.TOP | Graphics.HCENTER);
		g.drawString("\u957f\u8001\u5bb6", 62 + panelX, 104 + panelY - GameCanvas.font.getHeight() / 2,
				Graphics.TOP | Graphics.HCENTER);
		g.drawString("\u53e4\u52d2\u65af\u6d1e", 62 + panelX, 134 + panelY - GameCanvas.font.getHeight() / 2,
				Graphics.TOP | Graphics.HCENTER);
		g.drawString("\u674f\u7518\u9057\u8ff9", 62 + panelX, 164 + panelY - GameCanvas.font.getHeight() / 2,
				Graphics.TOP | Graphics.HCENTER);
		g.drawString("\u8428\u514b\u8fbe\u9686\u5c71", 62 + panelX, 194 + panelY - GameCanvas.font.getHeight() / 2,
				Graphics.TOP | Graphics.HCENTER);
		g.drawImage(uiImages[4], 73 + panelX, 53 + travelSel * 30 + panelY, 0);
		paintSoftKeys(g, (byte) 0, (byte) 3);
		for (int i = 0; i < 6; i++) {
			if (i < unlockedCount) {
				if (mapId == travelMaps[i]) {
					g.setColor(0xff0000);
					g.drawString("\u6b64\u5730", 149 + panelX,
							44 + i * 30 + panelY - GameCanvas.font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
					g.setColor(0xffffff);
				} else {
					g.drawString("\u5f00\u542f", 149 + panelX,
							44 + i * 30 + panelY - GameCanvas.font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
				}
			} else {
				g.drawString("\u5173\u95ed", 149 + panelX, 44 + i * 30 + panelY - GameCanvas.font.getHeight() / 2,
						Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Character panel: diamonds, both bars with their numbers, the three equipment slots with name
	 * and level, and the three stats from hero values 4 to 6.
	 */
	private void paintCharacter(Graphics g) {
		paintMap(g);
		uiSprites.paint(g, 7, null, panelX, panelY);
		drawDigits(g, 140 + panelX, 43 + panelY, itemStore.getDiamonds(), 8, 28);
		g.setColor(255, 228, 156);
		g.fillRect(panelX, panelY, 35, 30);
		g.setColor(192, 192, 192);
		g.fillRect(26 + panelX, 67 + panelY, 70, 10);
		g.fillRect(106 + panelX, 67 + panelY, 60, 8);
		g.setColor(0xff0000);
		g.fillRect(26 + panelX, 67 + panelY,
				GameMath.scaleValue(MapDataLoader.get(3, 0, 0), MapDataLoader.get(3, 0, 1), 70), 10);
		g.setColor(0xff);
		g.fillRect(106 + panelX, 67 + panelY,
				GameMath.scaleValue(MapDataLoader.get(3, 0, 2), MapDataLoader.get(3, 0, 3), 60), 8);
		drawNumber(g, 86 + panelX, 75 + panelY, MapDataLoader.get(3, 0, 0), MapDataLoader.get(3, 0, 1), 8);
		drawNumber(g, 158 + panelX, 73 + panelY, MapDataLoader.get(3, 0, 2), MapDataLoader.get(3, 0, 3), 8);
		g.setColor(0xffffff);
		if (MapDataLoader.get(3, 0, 11) != -1) {
			// Column 14 gives the item's colour tier, 1 to 4. Any other value keeps the white set
			// above.
			if (ItemTable.getInt(MapDataLoader.get(3, 0, 11), 14) == 1) {
				g.setColor(30, 255, 0);
			} else if (ItemTable.getInt(MapDataLoader.get(3, 0, 11), 14) == 2) {
				g.setColor(0, 112, 221);
			} else if (ItemTable.getInt(MapDataLoader.get(3, 0, 11), 14) == 3) {
				g.setColor(163, 53, 238);
			} else if (ItemTable.getInt(MapDataLoader.get(3, 0, 11), 14) == 4) {
				g.setColor(255, 209, 0);
			}
			g.drawString(ItemTable.getText(MapDataLoader.get(3, 0, 11), 1), 45 + panelX,
					109 + panelY - GameCanvas.font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
			g.setColor(0xffffff);
			// Column 15 of 999 hides the level numbers. Otherwise they show as level out of the
			// cap in column 12.
			if (ItemTable.getInt(MapDataLoader.get(3, 0, 11), 15) != 999) {
				drawNumber(g, 70 + panelX, 89 + panelY, MapDataLoader.get(3, 0, 14),
						ItemTable.getInt(MapDataLoader.get(3, 0, 11), 12), 8);
			}
		} else {
			g.drawString("\u65e0\u88c5\u5907", 45 + panelX, 109 + panelY - GameCanvas.font.getHeight() / 2,
					Graphics.TOP | Graphics.HCENTER);
		}
		if (MapDataLoader.get(3, 0, 12) != -1) {
			if (ItemTable.getInt(MapDataLoader.get(3, 0, 12), 14) == 1) {
				g.setColor(30, 255, 0);
			} else if (ItemTable.getInt(MapDataLoader.get(3, 0, 12), 14) == 2) {
				g.setColor(0, 112, 221);
			} else if (ItemTable.getInt(MapDataLoader.get(3, 0, 12), 14) == 3) {
				g.setColor(163, 53, 238);
			} else if (ItemTable.getInt(MapDataLoader.get(3, 0, 12), 14) == 4) {
				g.setColor(255, 209, 0);
			}
			g.drawString(ItemTable.getText(MapDataLoader.get(3, 0, 12), 1), 45 + panelX,
					151 + panelY - GameCanvas.font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
			g.setColor(0xffffff);
			if (ItemTable.getInt(MapDataLoader.get(3, 0, 12), 15) != 999) {
				drawNumber(g, 70 + panelX, 129 + panelY, MapDataLoader.get(3, 0, 15),
						ItemTable.getInt(MapDataLoader.get(3, 0, 12), 12), 8);
			}
		} else {
			g.drawString("\u65e0\u88c5\u5907", 45 + panelX, 151 + panelY - GameCanvas.font.getHeight() / 2,
					Graphics.TOP | Graphics.HCENTER);
		}
		if (MapDataLoader.get(3, 0, 13) != -1) {
			if (ItemTable.getInt(MapDataLoader.get(3, 0, 13), 14) == 1) {
				g.setColor(30, 255, 0);
			} else if (ItemTable.getInt(MapDataLoader.get(3, 0, 13), 14) == 2) {
				g.setColor(0, 112, 221);
			} else if (ItemTable.getInt(MapDataLoader.get(3, 0, 13), 14) == 3) {
				g.setColor(163, 53, 238);
			} else if (ItemTable.getInt(MapDataLoader.get(3, 0, 13), 14) == 4) {
				g.setColor(255, 209, 0);
			}
			g.drawString(ItemTable.getText(MapDataLoader.get(3, 0, 13), 1), 45 + panelX,
					193 + panelY - GameCanvas.font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
			g.setColor(0xffffff);
			if (ItemTable.getInt(MapDataLoader.get(3, 0, 13), 15) != 999) {
				drawNumber(g, 70 + panelX, 171 + panelY, MapDataLoader.get(3, 0, 16),
						ItemTable.getInt(MapDataLoader.get(3, 0, 13), 12), 8);
			}
		} else {
			g.drawString("\u65e0\u88c5\u5907", 45 + panelX, 193 + panelY - GameCanvas.font.getHeight() / 2,
					Graphics.TOP | Graphics.HCENTER);
		}
		g.drawString("\u653b\u51fb", 120 + panelX, 109 + panelY - GameCanvas.font.getHeight() / 2,
				Graphics.TOP | Graphics.HCENTER);
		g.drawString("\u9632\u5fa1", 120 + panelX, 151 + panelY - GameCanvas.font.getHeight() / 2,
				Graphics.TOP | Graphics.HCENTER);
		g.drawString("\u66b4\u51fb", 120 + panelX, 193 + panelY - GameCanvas.font.getHeight() / 2,
				Graphics.TOP | Graphics.HCENTER);
		drawDigits(g, 167 + panelX, 109 + panelY, MapDataLoader.get(3, 0, 4), 8, 28);
		drawDigits(g, 167 + panelX, 151 + panelY, MapDataLoader.get(3, 0, 5), 8, 28);
		drawDigits(g, 167 + panelX, 193 + panelY, MapDataLoader.get(3, 0, 6), 8, 28);
		paintSoftKeys(g, (byte) -1, (byte) 3);
		g.drawString("\u5c5e\u6027", 6 + panelX, 34 + panelY, 0);
		uiSprites.paint(g, 12, null, panelX, panelY);
	}

	private int getEntryIndex(int col, int row) {
		return itemStore.getIndex(col, row);
	}

	/**
	 * Draws every occupied cell of the bag grid in rows 32 pixels apart, with the name in its tier
	 * colour and a level column. The cell under the cursor also shows the item description and the
	 * cursor image.
	 */
	private void paintItems(Graphics g) {
		for (int row = 0; row < itemStore.rows; row++) {
			for (int col = 0; col < itemStore.columns; col++) {
				int itemId = itemStore.getItemAt(col, row);
				int dx1 = 57 + panelX;
				int dy1 = 45 + row * 32 + panelY;
				int dx2 = 144 + panelX;
				int dx3 = 160 + panelX;
				if (itemId >= 0) {
					int entry = getEntryIndex(col, row);
					if (ItemTable.getInt(itemId, 14) == 1) {
						g.setColor(30, 255, 0);
					} else if (ItemTable.getInt(itemId, 14) == 2) {
						g.setColor(0, 112, 221);
					} else if (ItemTable.getInt(itemId, 14) == 3) {
						g.setColor(163, 53, 238);
					} else if (ItemTable.getInt(itemId, 14) == 4) {
						g.setColor(255, 209, 0);
					}
					g.drawString(ItemTable.getText(itemId, 1), dx1, dy1 - GameCanvas.font.getHeight() / 2,
							Graphics.TOP | Graphics.HCENTER);
					g.setColor(0xffffff);
					// Column 15 picks the level column: 0 and 999 draw fixed labels, and any other
					// value draws level out of column 12.
					if (ItemTable.getInt(itemId, 15) == 0) {
						g.drawString("\u7269\u54c1", dx2, dy1 - GameCanvas.font.getHeight() / 2,
								Graphics.TOP | Graphics.HCENTER);
					} else if (ItemTable.getInt(itemId, 15) == 999) {
						g.drawString("\u6ee1\u7ea7", dx2, dy1 - GameCanvas.font.getHeight() / 2,
								Graphics.TOP | Graphics.HCENTER);
					} else {
						drawNumber(g, dx3 + 5, dy1, itemStore.getAttribute(entry, 0), ItemTable.getInt(itemId, 12), 8);
					}
				}
				// The description is set once and kept until the cursor or screen resets the text
				// box. Pages turn every 21 frames only while the popup is closed.
				if (itemStore.getRow() == row && itemStore.getColumn() == col && itemStore.size() > 0) {
					if (gameCtx.textBox.needsText()) {
						gameCtx.textBox.setText(ItemTable.getText(itemStore.getSelectedItem(), 2),
								GameCanvas.width - (panelX << 1), 48, false, 0, 0xffffff);
					}
					gameCtx.textBox.paint(g, panelX, 160 + panelY);
					g.drawImage(uiImages[4], dx1, dy1 + 10, 0);
					// The page timer is not advanced while the popup is open.
					if (shopStep == 0 && ++frameCounter > 20) {
						gameCtx.textBox.nextPage();
						frameCounter = 0;
					}
				}
			}
		}
	}

	/**
	 * Bag page: grid, diamonds and soft keys. With the popup open, the equip and discard rows are
	 * drawn in a 100 by 200 box centred on screen.
	 */
	private void paintBag(Graphics g) {
		paintMap(g);
		uiSprites.paint(g, 8, null, panelX, panelY);
		drawDigits(g, 156 + panelX, 13 + panelY, itemStore.getDiamonds(), 8, 28);
		g.setColor(255, 228, 156);
		g.fillRect(35 + panelX, panelY, 35, 30);
		g.setColor(0xffffff);
		g.drawImage(uiImages[10], 125 + panelX, 10 + panelY, 0);
		uiSprites.paint(g, 12, null, panelX, panelY);
		if (itemStore.size() > 0 && ItemTable.getInt(itemStore.getSelectedItem(), 0) != 0 && shopStep == 0) {
			paintSoftKeys(g, (byte) 2, (byte) -1);
		}
		if (shopStep == 0) {
			paintSoftKeys(g, (byte) -1, (byte) 3);
		}
		paintItems(g);
		// Steps 1 and 2 share this popup. The cursor sits at -30 or +10 from the centre for
		// confirmIndex 0 or 1.
		if (shopStep == 1 || shopStep == 2) {
			g.setColor(255, 228, 156);
			g.fillRect(GameCanvas.width / 2 - 50, GameCanvas.height / 2 - 100, 100, 200);
			g.setColor(106, 76, 76);
			g.fillRect(GameCanvas.width / 2 - 50 + 2, GameCanvas.height / 2 - 100 + 2, 96, 196);
			g.drawRect(GameCanvas.width / 2 - 50, GameCanvas.height / 2 - 100, 100, 200);
			g.setColor(0xffffff);
			g.drawString(messages[7], GameCanvas.width / 2,
					GameCanvas.height / 2 - 40 - GameCanvas.font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
			g.drawString(messages[8], GameCanvas.width / 2, GameCanvas.height / 2 - GameCanvas.font.getHeight() / 2,
					Graphics.TOP | Graphics.HCENTER);
			g.drawImage(uiImages[4], GameCanvas.width / 2, GameCanvas.height / 2 - 30 + confirmIndex * 40,
					Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(uiImages[39], GameCanvas.width / 2 - 50 + 5, GameCanvas.height / 2 + 100 - 5,
					Graphics.LEFT | Graphics.BOTTOM);
			g.drawImage(uiImages[38], GameCanvas.width / 2 + 50 - 5, GameCanvas.height / 2 + 100 - 5,
					Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	/**
	 * Task page. It shows the first quest's title and paged description, or a fixed label when
	 * BoardUtil has no quests.
	 */
	private void paintTask(Graphics g) {
		paintMap(g);
		uiSprites.paint(g, 9, null, panelX, panelY);
		drawDigits(g, 140 + panelX, 43 + panelY, itemStore.getDiamonds(), 8, 28);
		g.setColor(255, 228, 156);
		g.fillRect(70 + panelX, panelY, 35, 30);
		g.setColor(0xffffff);
		g.drawString("\u4efb\u52a1", 6 + panelX, 34 + panelY, 0);
		// The description pages turn every 21 frames, sharing frameCounter with the other panel
		// screens.
		if (BoardUtil.count() > 0) {
			g.drawString(BoardUtil.getTitle(0), GameCanvas.width / 2,
					86 + panelY - GameCanvas.font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
			if (gameCtx.textBox.needsText()) {
				gameCtx.textBox.setText(BoardUtil.getDescription(0), GameCanvas.width - 4 - (panelX << 1), 90,
						false, 0, 0xffffff);
			}
			gameCtx.textBox.paint(g, 2 + panelX, 110 + panelY);
			if (++frameCounter > 20) {
				gameCtx.textBox.nextPage();
				frameCounter = 0;
			}
		} else {
			g.drawString("\u6ca1\u6709\u4efb\u52a1", GameCanvas.width / 2,
					86 + panelY - GameCanvas.font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
		}
		uiSprites.paint(g, 12, null, panelX, panelY);
		paintSoftKeys(g, (byte) -1, (byte) 3);
	}

	public void paintSound(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
		g.setColor(255, 255, 255);
		g.drawString("\u97f3\u4e50\u8bbe\u7f6e", GameCanvas.width >> 1, 20, Graphics.TOP | Graphics.HCENTER);
		if (!GameCanvas.soundEnabled) {
			g.drawString("\u58f0\u97f3\uff1a\u5173", GameCanvas.width >> 1, GameCanvas.height >> 1,
					Graphics.TOP | Graphics.HCENTER);
		} else {
			g.drawString("\u58f0\u97f3\uff1a\u5f00", GameCanvas.width >> 1, GameCanvas.height >> 1,
					Graphics.TOP | Graphics.HCENTER);
		}
		GameCanvas.drawSoftKeys(g, (byte) 6, (byte) 1, 0xffffff);
	}

	public void paintHelp(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
		g.setColor(255, 255, 255);
		g.drawString("\u6e38\u620f\u5e2e\u52a9", GameCanvas.width >> 1, 10, Graphics.TOP | Graphics.HCENTER);
		if (gameCtx.textBox.needsText()) {
			gameCtx.textBox.setText(messages[28], GameCanvas.width - 40,
					GameCanvas.height - 30 - GameCanvas.font.getHeight() - 10, false, 0, 0xffffff);
		}
		gameCtx.textBox.paint(g, 20, 10 + GameCanvas.font.getHeight());
		if (gameCtx.textBox.getPageCount() > 1) {
			g.drawString(gameCtx.textBox.getPage() + " / " + gameCtx.textBox.getPageCount(), GameCanvas.width / 2,
					GameCanvas.height - 25, Graphics.TOP | Graphics.HCENTER);
		}
		GameCanvas.drawSoftKeys(g, (byte) -1, (byte) 1, 0xffffff);
	}

	private void paintQuit(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
		g.setColor(0xffffff);
		g.drawString("\u662f\u5426\u9000\u51fa\u6e38\u620f", GameCanvas.width / 2, GameCanvas.height / 2,
				Graphics.BOTTOM | Graphics.HCENTER);
		GameCanvas.drawSoftKeys(g, (byte) 2, (byte) 3, 0xffffff);
	}

	/**
	 * Shows a fixed label on black for 21 frames, then returns to play.
	 */
	private void paintOutside(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
		g.setColor(0xffffff);
		g.drawString("\u7ef4\u4eac\u6751\u91ce\u5916", GameCanvas.width / 2, GameCanvas.height / 2,
				Graphics.TOP | Graphics.HCENTER);
		// paintGame's hint bar uses the same pageTimer.
		if (++pageTimer > 20) {
			pageTimer = 0;
			sceneState = 0;
		}
	}

	/**
	 * Store menu over the map, with two rows 40 pixels apart and the cursor following toggleSel.
	 */
	private void paintStoreMenu(Graphics g) {
		paintMap(g);
		g.setColor(255, 228, 156);
		g.fillRect(GameCanvas.width / 2 - 50, GameCanvas.height / 2 - 100, 100, 200);
		g.setColor(106, 76, 76);
		g.fillRect(GameCanvas.width / 2 - 48, GameCanvas.height / 2 - 98, 96, 196);
		g.setColor(0xffffff);
		g.drawString(messages[11], GameCanvas.width / 2,
				GameCanvas.height / 2 - 40 - GameCanvas.font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
		g.drawString(messages[12], GameCanvas.width / 2, GameCanvas.height / 2 - GameCanvas.font.getHeight() / 2,
				Graphics.TOP | Graphics.HCENTER);
		g.drawImage(uiImages[4], GameCanvas.width / 2, GameCanvas.height / 2 - 30 + toggleSel * 40,
				Graphics.VCENTER | Graphics.HCENTER);
		g.drawImage(uiImages[39], GameCanvas.width / 2 - 50 + 5, GameCanvas.height / 2 + 100 - 5,
				Graphics.LEFT | Graphics.BOTTOM);
		g.drawImage(uiImages[38], GameCanvas.width / 2 + 50 - 5, GameCanvas.height / 2 + 100 - 5,
				Graphics.RIGHT | Graphics.BOTTOM);
		if (!paused) {
			gameCtx.scripts.messageBox.update();
		}
	}

	/**
	 * Sell panel over the bag grid. The left soft key shows only for equipment items, and step 1
	 * adds a 176 by 100 confirmation box.
	 */
	private void paintSell(Graphics g) {
		uiSprites.paint(g, 8, null, panelX, panelY);
		drawDigits(g, 156 + panelX, 13 + panelY, itemStore.getDiamonds(), 8, 28);
		g.drawImage(uiImages[10], 125 + panelX, 10 + panelY, 0);
		g.setColor(255, 255, 255);
		g.drawString("\u5546\u5e97", GameCanvas.width / 2, 5 + panelY, Graphics.TOP | Graphics.HCENTER);
		paintItems(g);
		if (storeStep == 0) {
			if (itemStore.size() > 0 && ItemTable.getInt(itemStore.getSelectedItem(), 0) != 0) {
				paintSoftKeys(g, (byte) 2, (byte) -1);
			}
			paintSoftKeys(g, (byte) -1, (byte) 3);
		} else if (storeStep == 1) {
			g.setColor(255, 228, 156);
			g.fillRect(GameCanvas.width / 2 - 88, GameCanvas.height / 2 - 50, 176, 100);
			g.setColor(106, 76, 76);
			g.fillRect(GameCanvas.width / 2 - 86, GameCanvas.height / 2 - 48, 172, 96);
			g.drawRect(GameCanvas.width / 2 - 88, GameCanvas.height / 2 - 50, 176, 100);
			g.setColor(255, 255, 255);
			g.drawString("\u51fa\u552e\u8be5\u7269\u54c1\uff1f", GameCanvas.width / 2,
					GameCanvas.height / 2 - GameCanvas.font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(uiImages[39], GameCanvas.width / 2 - 88 + 5, GameCanvas.height / 2 + 50 - 5,
					Graphics.LEFT | Graphics.BOTTOM);
			g.drawImage(uiImages[38], GameCanvas.width / 2 - 88 + 171, GameCanvas.height / 2 + 50 - 5,
					Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	/**
	 * Wraps paintSell with the map underneath and turns the description page every 21 frames while
	 * browsing a non-empty bag.
	 */
	private void paintSellWrap(Graphics g) {
		paintMap(g);
		paintSell(g);
		if (storeStep == 0 && itemStore.size() > 0 && ++frameCounter > 20) {
			gameCtx.textBox.nextPage();
			frameCounter = 0;
		}
		if (!paused) {
			gameCtx.scripts.messageBox.update();
		}
	}

	/**
	 * Buy panel listing the shop stock with tier colours and prices. The left soft key appears
	 * only when the diamonds cover the selected price.
	 */
	private void paintBuy(Graphics g) {
		uiSprites.paint(g, 8, null, panelX, panelY);
		drawDigits(g, 156 + panelX, 13 + panelY, itemStore.getDiamonds(), 8, 28);
		g.drawImage(uiImages[10], 125 + panelX, 10 + panelY, 0);
		g.setColor(255, 255, 255);
		g.drawString("\u5546\u5e97", GameCanvas.width / 2, 5 + panelY, Graphics.TOP | Graphics.HCENTER);
		for (int row = 0; row < commerce.rows; row++) {
			for (int col = 0; col < commerce.columns; col++) {
				int itemId = commerce.getItemAt(col, row);
				int dx1 = 57 + panelX;
				int dy1 = 45 + row * 32 + panelY;
				int dx2 = 152 + panelX;
				if (itemId >= 0) {
					if (ItemTable.getInt(itemId, 14) == 1) {
						g.setColor(30, 255, 0);
					} else if (ItemTable.getInt(itemId, 14) == 2) {
						g.setColor(0, 112, 221);
					} else if (ItemTable.getInt(itemId, 14) == 3) {
						g.setColor(163, 53, 238);
					} else if (ItemTable.getInt(itemId, 14) == 4) {
						g.setColor(255, 209, 0);
					}
					g.drawString(ItemTable.getText(itemId, 1), dx1, dy1 - GameCanvas.font.getHeight() / 2,
							Graphics.TOP | Graphics.HCENTER);
					g.setColor(255, 255, 255);
					drawDigits(g, dx2, dy1, ItemTable.getInt(itemId, 3), 8, 28);
					if (commerce.getRow() == row && commerce.getColumn() == col) {
						if (gameCtx.textBox.needsText()) {
							gameCtx.textBox.setText(ItemTable.getText(commerce.getSelectedItem(), 2),
									GameCanvas.width - (panelX << 1), 48, false, 0, 0xffffff);
						}
						gameCtx.textBox.paint(g, panelX, 160 + panelY);
						g.drawImage(uiImages[4], dx1, dy1 + 10, 0);
					}
				}
			}
		}
		// Uses the same affordability test as handleBuyKey.
		if (buyStep == 0) {
			if (itemStore.getDiamonds() >= ItemTable.getInt(commerce.getSelectedItem(), 3)) {
				paintSoftKeys(g, (byte) 2, (byte) -1);
			}
			paintSoftKeys(g, (byte) -1, (byte) 3);
		} else if (buyStep == 1) {
			g.setColor(255, 228, 156);
			g.fillRect(GameCanvas.width / 2 - 88, GameCanvas.height / 2 - 50, 176, 100);
			g.setColor(106, 76, 76);
			g.fillRect(GameCanvas.width / 2 - 86, GameCanvas.height / 2 - 48, 172, 96);
			g.drawRect(GameCanvas.width / 2 - 88, GameCanvas.height / 2 - 50, 176, 100);
			g.setColor(255, 255, 255);
			g.drawString("\u8d2d\u4e70\u8be5\u7269\u54c1\uff1f", GameCanvas.width / 2,
					GameCanvas.height / 2 - GameCanvas.font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(uiImages[39], GameCanvas.width / 2 - 88 + 5, GameCanvas.height / 2 + 50 - 5,
					Graphics.LEFT | Graphics.BOTTOM);
			g.drawImage(uiImages[38], GameCanvas.width / 2 - 88 + 171, GameCanvas.height / 2 + 50 - 5,
					Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	/**
	 * Wraps paintBuy with the map underneath and turns the description page every 21 frames while
	 * browsing.
	 */
	private void paintBuyWrap(Graphics g) {
		paintMap(g);
		paintBuy(g);
		if (buyStep == 0 && ++frameCounter > 20) {
			gameCtx.textBox.nextPage();
			frameCounter = 0;
		}
		if (!paused) {
			gameCtx.scripts.messageBox.update();
		}
	}

	/**
	 * Step 0 shows the rest prompt from messages[10]. Step 1 shows a fixed label, and after 21
	 * frames returns to step 0 and to play.
	 */
	private void paintRest(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
		g.setColor(0xffffff);
		if (restStep == 0) {
			if (gameCtx.textBox.needsText()) {
				gameCtx.textBox.setText(messages[10], GameCanvas.width - 10,
						GameCanvas.height - 10 - 5 - GameCanvas.font.getHeight(), false, 0, 0xffffff);
			}
			gameCtx.textBox.paint(g, 5, 5);
			GameCanvas.drawSoftKeys(g, (byte) 0, (byte) 1, 0xffffff);
		} else if (restStep == 1) {
			g.drawString("\u4f11\u606f\u4e2d", GameCanvas.width / 2, GameCanvas.height / 2,
					Graphics.TOP | Graphics.HCENTER);
		}
		// Counting is done here, not in the key handler, so the wait runs by frames.
		if (restStep == 1 && ++restTimer > 20) {
			restTimer = 0;
			restStep = 0;
			sceneState = 0;
		}
	}

	/**
	 * Seven fixed labels spaced like paintMenuList. On a 320-pixel screen, gap is 320 / 9 = 35 and
	 * top is (320 - 245) / 2 = 37.
	 */
	private void paintTreasury(Graphics g) {
		int gap = GameCanvas.height / (optionCount + 2);
		int top = (GameCanvas.height - gap * optionCount) / 2;
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
		g.setColor(0xffffff);
		g.drawString("\u53cc\u500d\u7ecf\u9a8c", GameCanvas.width / 2, top, Graphics.TOP | Graphics.HCENTER);
		g.drawString("\u4e09\u500d\u94bb\u77f3", GameCanvas.width / 2, top + gap * 1,
				Graphics.TOP | Graphics.HCENTER);
		g.drawString("\u6700\u5f3a\u88c5\u5907", GameCanvas.width / 2, top + gap * 2,
				Graphics.TOP | Graphics.HCENTER);
		g.drawString("\u8865\u6ee1\u751f\u547d/\u6c14\u529b", GameCanvas.width / 2, top + gap * 3,
				Graphics.TOP | Graphics.HCENTER);
		g.drawString("\u65e0\u9650\u65cb\u8f6c", GameCanvas.width / 2, top + gap * 4,
				Graphics.TOP | Graphics.HCENTER);
		g.drawString("\u7acb\u5373\u5b58\u6863", GameCanvas.width / 2, top + gap * 5,
				Graphics.TOP | Graphics.HCENTER);
		g.drawString("\u6253\u5f00\u6240\u6709\u5b9d\u7bb1", GameCanvas.width / 2, top + gap * 6,
				Graphics.TOP | Graphics.HCENTER);
		g.drawImage(uiImages[4], GameCanvas.width / 2, top + optionSel * gap + gap / 3, 0);
		GameCanvas.drawSoftKeys(g, (byte) 0, (byte) 1, 0xffffff);
	}

	/**
	 * This and the next three screens each draw one fixed centred label with the back soft key.
	 * Their handlers return to the treasury.
	 */
	private void paintBought(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
		g.setColor(0xffffff);
		g.drawString("\u5df2\u8d2d\u4e70\u6210\u529f", GameCanvas.width / 2, GameCanvas.height / 2,
				Graphics.TOP | Graphics.HCENTER);
		GameCanvas.drawSoftKeys(g, (byte) -1, (byte) 1, 0xffffff);
	}

	private void paintFull(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
		g.setColor(0xffffff);
		g.drawString("\u6ee1\u751f\u547d\u6ee1\u6c14\u529b", GameCanvas.width / 2, GameCanvas.height / 2,
				Graphics.TOP | Graphics.HCENTER);
		GameCanvas.drawSoftKeys(g, (byte) -1, (byte) 1, 0xffffff);
	}

	private void paintNoSave(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
		g.setColor(0xffffff);
		g.drawString("\u6682\u65f6\u65e0\u6cd5\u5b58\u6863", GameCanvas.width / 2, GameCanvas.height / 2,
				Graphics.TOP | Graphics.HCENTER);
		GameCanvas.drawSoftKeys(g, (byte) -1, (byte) 1, 0xffffff);
	}

	private void paintSaved(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
		g.setColor(0xffffff);
		g.drawString("\u50a8\u5b58\u6210\u529f", GameCanvas.width / 2, GameCanvas.height / 2,
				Graphics.TOP | Graphics.HCENTER);
		GameCanvas.drawSoftKeys(g, (byte) -1, (byte) 1, 0xffffff);
	}

	/**
	 * Shared frame for offer prompts: the map, panel sprite 14, messages[lineIndex] wrapped to 160
	 * by 190 in the box, and both soft-key images.
	 */
	private void paintFrame(Graphics g, int lineIndex) {
		paintMap(g);
		uiSprites.paint(g, 14, null, panelX + 3, panelY + 10);
		if (gameCtx.textBox.needsText()) {
			gameCtx.textBox.setText(messages[lineIndex], 160, 190, false, 0, 0xffffff);
		}
		gameCtx.textBox.paint(g, boxX + 5, boxY + 5);
		g.drawImage(uiImages[39], GameCanvas.width / 2 - 85 + 5, GameCanvas.height / 2 + 100 - 5,
				Graphics.LEFT | Graphics.BOTTOM);
		g.drawImage(uiImages[38], GameCanvas.width / 2 + 85 - 5, GameCanvas.height / 2 + 100 - 5,
				Graphics.RIGHT | Graphics.BOTTOM);
	}

	/**
	 * Offer screens pass their own message index: 17 here, 13, 19, 16 and 15 below, and 18 for the
	 * helmet offer.
	 */
	private void paintSpinOffer(Graphics g) {
		paintFrame(g, 17);
	}

	private void paintGearOffer(Graphics g) {
		paintFrame(g, 13);
		if (!paused) {
			gameCtx.scripts.messageBox.update();
		}
	}

	private void paintKeyOffer(Graphics g) {
		paintFrame(g, 19);
		if (!paused) {
			gameCtx.scripts.messageBox.update();
		}
	}

	private void paintDiamondOffer(Graphics g) {
		paintFrame(g, 16);
		if (!paused) {
			gameCtx.scripts.messageBox.update();
		}
	}

	private void paintExpOffer(Graphics g) {
		paintFrame(g, 15);
		if (!paused) {
			gameCtx.scripts.messageBox.update();
		}
	}

	private void paintHelmetOffer(Graphics g) {
		paintFrame(g, 18);
	}

	/**
	 * Prepares the frame through the canvas, paints the sub-screen for sceneState, then lays any
	 * opening animation over it.
	 */
	public void paint2(Graphics g) {
		gameCtx.prepareFrame(g);
		switch (sceneState) {
		case 0:
			paintGame(g);
			break;
		case 1:
			paintMenuList(g);
			break;
		case 2:
			paintEmpty(g);
			break;
		case 3:
			paintFade(g);
			break;
		case 4:
			paintBag(g);
			break;
		case 5:
			paintStoreMenu(g);
			break;
		case 6:
			paintLevelSelect(g);
			break;
		case 7:
			paintTravel(g);
			break;
		case 8:
			paintCharacter(g);
			break;
		case 9:
			paintTask(g);
			break;
		case 11:
			paintRest(g);
			break;
		case 12:
			paintBuyWrap(g);
			break;
		case 13:
			paintSellWrap(g);
			break;
		case 14:
			paintTreasury(g);
			break;
		case 15:
			paintOutside(g);
			break;
		case 16:
			paintBought(g);
			break;
		case 17:
			paintGearOffer(g);
			break;
		case 18:
			paintExpOffer(g);
			break;
		case 19:
			paintReviveOffer(g);
			break;
		case 20:
			paintDiamondOffer(g);
			break;
		case 21:
			paintSpinOffer(g);
			break;
		case 22:
			paintNoSave(g);
			break;
		case 23:
			paintSaved(g);
			break;
		case 24:
			paintHelmetOffer(g);
			break;
		case 25:
			paintFull(g);
			break;
		case 26:
			paintKeyOffer(g);
			break;
		case 28:
			paintHelp(g);
			break;
		case 29:
			paintSound(g);
			break;
		case 30:
			paintQuit(g);
			break;
		default:
			break;
		}
		// Drawn last so the opening animation covers whatever the sub-screen drew.
		paintTransition(g);
	}

	/**
	 * Arms the opening animation: full-size squares (16), or bars at 32 when transitionKind is 1.
	 * They stay still until transitionTimer passes 10.
	 */
	public void startFadeIn() {
		transitionActive = true;
		fadeStep = 16;
		transitionTimer = 0;
		if (transitionKind == 1) {
			fadeStep = 32;
		}
	}

	/**
	 * Begins the closing animation toward canvas state 2 without pausing play keys. sceneState 3
	 * then routes painting to paintFade and drops key presses.
	 */
	public void startTransition() {
		fadeStep = 0;
		sceneState = 3;
		transitionNext = 2;
	}

	/**
	 * Begins the closing animation toward canvas state 3 and pauses field play until the next
	 * opening animation ends.
	 */
	public void startFade() {
		paused = true;
		fadeStep = 0;
		sceneState = 3;
		transitionNext = 3;
	}

	/**
	 * Squares centred on a 16-pixel grid. A side of 16 covers the screen. Starting from 16, they
	 * stay full for 11 frames, then shrink 2 per frame. The pass that takes fadeStep below 0
	 * unpauses play, so the animation lasts 20 frames.
	 */
	private void paintFadeIn0(Graphics g) {
		for (int x = 0; x <= GameCanvas.width / 16; x++) {
			for (int y = 0; y <= GameCanvas.height / 16; y++) {
				g.fillRect(8 + x * 16 - fadeStep / 2, 8 + y * 16 - fadeStep / 2, fadeStep, fadeStep);
			}
		}
		// transitionTimer counts frames since startFadeIn and gives the 11-frame hold.
		if (transitionTimer > 10) {
			fadeStep -= 2;
		}
		if (fadeStep < 0) {
			fadeStep = 0;
			paused = false;
			transitionActive = false;
		}
		transitionTimer++;
	}

	/**
	 * Vertical bars from the right edge. Bar m shows while fadeStep - 8 exceeds m and is fadeStep
	 * - m wide. After the 11-frame hold the bars shrink by 1 per frame until fadeStep reaches 0.
	 */
	private void paintFadeOut0(Graphics g) {
		for (int m = 0; m < GameCanvas.width / 16; m++) {
			if (fadeStep - 8 > m) {
				g.fillRect(GameCanvas.width - m * 16 - 16, 0, fadeStep - m, GameCanvas.height);
			}
		}
		if (transitionTimer > 10) {
			fadeStep--;
		}
		if (fadeStep <= 0) {
			paused = false;
			transitionActive = false;
		}
		transitionTimer++;
	}

	/**
	 * Does nothing once the opening animation has ended. The clip is reset so the overlay covers
	 * the whole screen whatever the sub-screen left set.
	 */
	private void paintTransition(Graphics g) {
		if (!transitionActive) {
			return;
		}
		g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
		g.setColor(0);
		switch (transitionKind) {
		case 0:
			paintFadeIn0(g);
			break;
		case 1:
			paintFadeOut0(g);
			break;
		default:
			break;
		}
	}

	/**
	 * Closing squares grow from 0 by 2 per frame and are drawn at sizes 0 to 16, nine frames in
	 * all. The pass that takes fadeStep past 16 hands transitionNext to GameCanvas.setState.
	 */
	private void paintFadeIn(Graphics g) {
		for (int x = 0; x <= GameCanvas.width / 16; x++) {
			for (int y = 0; y <= GameCanvas.height / 16; y++) {
				g.fillRect(8 + x * 16 - fadeStep / 2, 8 + y * 16 - fadeStep / 2, fadeStep, fadeStep);
			}
		}
		fadeStep += 2;
		if (fadeStep > 16) {
			fadeStep = 0;
			transitionActive = false;
			GameCanvas.setState((byte) transitionNext);
		}
	}

	/**
	 * Closing bars grow by 1 per frame, and canvas state changes once fadeStep reaches 32.
	 */
	private void paintFadeOut(Graphics g) {
		for (int n = 0; n < GameCanvas.width / 16; n++) {
			if (fadeStep - 8 > n) {
				g.fillRect(GameCanvas.width - n * 16 - 16, 0, fadeStep - n, GameCanvas.height);
			}
		}
		fadeStep++;
		if (fadeStep >= 32) {
			fadeStep = 0;
			transitionActive = false;
			GameCanvas.setState((byte) transitionNext);
		}
	}

	/**
	 * Painter for sceneState 3, the closing half of a map change or exit.
	 */
	private void paintFade(Graphics g) {
		g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
		g.setColor(0);
		switch (transitionKind) {
		case 0:
			paintFadeIn(g);
			break;
		case 1:
			paintFadeOut(g);
			break;
		default:
			break;
		}
	}

	/**
	 * Layout is fixed at creation from the screen size. On a 240 by 320 screen the 176 by 220
	 * panel sits at 32, 50 and the 170 by 200 box at 35, 60.
	 */
	public GameScreen(GameCanvas canvas) {
		softkeyPad = 18;
		PANEL_W = 176;
		PANEL_H = 220;
		panelX = GameCanvas.width / 2 - 88;
		panelY = GameCanvas.height / 2 - 110;
		gridCell = 32;
		pageCols = 16;
		pageRows = 50;
		padSpacing = 100;
		padBase = 40;
		padTop = 88;
		padSide = 50;
		optionCount = 7;
		boxW = 170;
		boxH = 200;
		boxX = (GameCanvas.width - 170) / 2;
		boxY = (GameCanvas.height - 200) / 2;
		fadeSize = 16;
		fadeStep = 0;
		transitionActive = false;
		transitionTimer = 0;
		transitionNext = 0;
		fadeSteps = 20;
		gameCtx = canvas;
	}

	/**
	 * Drops the canvas reference. Every method that uses gameCtx needs it again before it runs.
	 */
	public void dispose() {
		gameCtx = null;
	}

	/**
	 * Stores a floating number in the next row. Kind 1 gets a random x offset within half the
	 * actor's width and a fixed lift from randomRange(20, 30). Other kinds get an offset from
	 * randomRange(-10, 5) and rise from 0. The row must exist, so refresh must have made
	 * floatTexts first.
	 */
	public void addFloatText(int value, int kind, int index, int owner, CellGrid layer) {
		floatTexts[floatIndex][0] = 1;
		floatTexts[floatIndex][1] = index;
		floatTexts[floatIndex][3] = value;
		floatTexts[floatIndex][4] = kind;
		floatTexts[floatIndex][6] = owner;
		if (kind == 1) {
			floatTexts[floatIndex][2] = GameMath.randomRange(-(layer.getWidth(index) >> 1), layer.getWidth(index) >> 1);
			floatTexts[floatIndex][7] = GameMath.randomRange(20, 30);
		} else {
			floatTexts[floatIndex][2] = GameMath.randomRange(-10, 5);
			floatTexts[floatIndex][7] = 0;
		}
		floatIndex++;
		if (floatIndex >= 19) {
			floatIndex = 0;
		}
	}

	/**
	 * Recomputes bar maximums and stats from base values 7 to 10 plus the three equipped items.
	 * With base 100 and column-8 bonuses of 10, 20 and 5, value 1 becomes 135, and a current value
	 * 0 of 150 is cut to 135.
	 */
	public void updateStats() {
		int weapon = MapDataLoader.get(3, 0, 11);
		int shield = MapDataLoader.get(3, 0, 12);
		int helmet = MapDataLoader.get(3, 0, 13);
		// An empty slot (-1) is looked up as item id 1, so that item's columns are what an empty
		// slot contributes.
		if (weapon == -1) {
			weapon = 1;
		}
		if (shield == -1) {
			shield = 1;
		}
		if (helmet == -1) {
			helmet = 1;
		}
		// Columns 8 to 11 add to the red maximum, value 4, value 5 and value 6. Only the helmet's
		// column 18 adds to the blue maximum, and value 5 has no base.
		MapDataLoader.set(3, 0, 1, MapDataLoader.get(3, 0, 7) + ItemTable.getInt(weapon, 8)
				+ ItemTable.getInt(shield, 8) + ItemTable.getInt(helmet, 8));
		MapDataLoader.set(3, 0, 3, MapDataLoader.get(3, 0, 8) + ItemTable.getInt(helmet, 18));
		MapDataLoader.set(3, 0, 4, MapDataLoader.get(3, 0, 9) + ItemTable.getInt(weapon, 9)
				+ ItemTable.getInt(shield, 9) + ItemTable.getInt(helmet, 9));
		MapDataLoader.set(3, 0, 5,
				ItemTable.getInt(weapon, 10) + ItemTable.getInt(shield, 10) + ItemTable.getInt(helmet, 10));
		MapDataLoader.set(3, 0, 6, MapDataLoader.get(3, 0, 10) + ItemTable.getInt(weapon, 11)
				+ ItemTable.getInt(shield, 11) + ItemTable.getInt(helmet, 11));
		if (MapDataLoader.get(3, 0, 0) > MapDataLoader.get(3, 0, 1)) {
			MapDataLoader.set(3, 0, 0, MapDataLoader.get(3, 0, 1));
		}
		if (MapDataLoader.get(3, 0, 2) > MapDataLoader.get(3, 0, 3)) {
			MapDataLoader.set(3, 0, 2, MapDataLoader.get(3, 0, 3));
		}
	}

	/**
	 * Shows messages[index] in the top hint bar. paintGame hides it after 20 frames, and it
	 * replaces the HUD while showing.
	 */
	public static void showMessage(int index) {
		hintActive = true;
		hintIndex = index;
		pageTimer = 0;
	}

	/**
	 * Rewrites messages[24] to name the key for kind and shows it as a hint. The caller must also
	 * set inputPending for handleGameKey to accept the answer.
	 */
	public void requestKey(int kind) {
		this.inputKind = kind;
		if (this.inputKind == 0) {
			messages[24] = "\u8bf7\u63097\u952e";
		} else if (this.inputKind == 1) {
			messages[24] = "\u8bf7\u63099\u952e";
		} else if (this.inputKind == 2) {
			messages[24] = "\u8bf7\u6309*\u952e";
		} else if (this.inputKind == 3) {
			messages[24] = "\u8bf7\u6309#\u952e";
		} else if (this.inputKind == 4) {
			messages[24] = "\u8bf7\u63095\u952e";
		} else if (this.inputKind == 5) {
			messages[24] = "\u8bf7\u6309\u5de6\u952e";
		} else if (this.inputKind == 6) {
			messages[24] = "\u8bf7\u6309\u53f3\u952e";
		} else if (this.inputKind == 7) {
			messages[24] = "\u8bf7\u6309\u4e0a\u952e";
		}
		showMessage(24);
	}

	/**
	 * Opens the purchase flow for option arg, starting on the details page in mode 0. It resets
	 * the text box so the details are laid out fresh and sets the canvas's next state to 4.
	 */
	public void setScene(int mode, int arg) {
		subMode = (byte) mode;
		subArg = (byte) arg;
		gameCtx.textBox.reset();
		GameCanvas.nextState = 4;
	}
}
