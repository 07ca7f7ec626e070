package engine.game.quest;

import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

import engine.data.io.RecordReader;

/**
 * The quests and the board of open ones. /mission.dat, UTF-8 text, one quest a line:
 * id|giverNpcKey|goalType|goalKey|goalCount|scriptName|scriptLabel|title|description
 * goalType 0 talk to the NPC whose operand is goalKey, 1 kill enemies of kind goalKey,
 * 2 find item goalKey (findSlot), 3 reach map goalKey (check).
 * State of a quest: 0 not taken, 1 accepted, 2 in progress, 3 done.
 * Saved to the RecordStore "jmdtask", record slot + 1.
 */
public class BoardUtil {

	private static final String FILE = "/mission.dat";

	private static int maxGoal;
	private static byte[] state;
	private static byte[] progress;
	private static int[] giver, goalType, goalKey, goalCount;
	private static String[] script, label, title, text;
	private static int[] board;
	private static int boardSize;

	/** maxQuests quest ids, a board of boardCap entries, goal counts at most maxGoal; reads every row of /mission.dat */
	public static void init(int maxQuests, int boardCap, int maxGoal) {
		BoardUtil.maxGoal = maxGoal;
		state = new byte[maxQuests];
		progress = new byte[maxQuests];
		giver = new int[maxQuests];
		goalType = new int[maxQuests];
		goalKey = new int[maxQuests];
		goalCount = new int[maxQuests];
		script = new String[maxQuests];
		label = new String[maxQuests];
		title = new String[maxQuests];
		text = new String[maxQuests];
		board = new int[boardCap];
		boardSize = 0;
		for (int i = 0; i < maxQuests; i++) {
			// -1 marks quests that no row defines, so only the key -1 can match them in
			// getOfferedQuest.
			giver[i] = -1;
		}
		loadFile(FILE, -1);
	}

	/** forgets every quest's state */
	public static void clear() {
		for (int i = 0; i < state.length; i++) {
			state[i] = 0;
			progress[i] = 0;
		}
		boardSize = 0;
	}

	/** record: the states, the progress counts, the board size, the board's quest ids */
	public static void save(int slot) throws RecordStoreException {
		int n = state.length;
		// 20 quests with 3 on the board take 44 bytes. The board size and board ids are stored as
		// bytes, so they must stay below 128.
		byte[] b = new byte[2 * n + 1 + boardSize];
		System.arraycopy(state, 0, b, 0, n);
		System.arraycopy(progress, 0, b, n, n);
		b[2 * n] = (byte) boardSize;
		for (int i = 0; i < boardSize; i++) {
			b[2 * n + 1 + i] = (byte) board[i];
		}
		RecordReader.writeRecord("jmdtask", slot + 1, b);
	}

	/** no record: leaves the quests as they are */
	public static void load(int slot) {
		byte[] b = null;
		try {
			b = RecordReader.readRecord("jmdtask", slot + 1);
		} catch (RecordStoreException ex) {
		}
		if (b == null || b.length == 0) {
			return;
		}
		int n = state.length;
		// maxQuests must be the same as when saving, or the states, counts and board are read from
		// the wrong offsets.
		System.arraycopy(b, 0, state, 0, n);
		System.arraycopy(b, n, progress, 0, n);
		// The saved board size must not exceed boardCap.
		boardSize = b[2 * n];
		for (int i = 0; i < boardSize; i++) {
			board[i] = b[2 * n + 1 + i];
		}
	}

	public static int count() {
		return boardSize;
	}

	public static int getQuestId(int index) {
		return board[index];
	}

	public static int getState(int questId) {
		return state[questId];
	}

	public static String getScriptName(int index) {
		return script[board[index]];
	}

	public static String getScriptLabel(int index) {
		return label[board[index]];
	}

	public static String getTitle(int index) {
		return title[board[index]];
	}

	public static String getDescription(int index) {
		return text[board[index]];
	}

	/** takes entry index off the board; its quest stays done */
	public static void complete(int index) {
		// index must be below boardSize. Later entries shift down one, so index now names the next
		// quest.
		state[board[index]] = 3;
		boardSize--;
		System.arraycopy(board, index + 1, board, index, boardSize - index);
	}

	/** an NPC talked to (its operand) or an enemy killed (its kind): advances the talk and kill quests on that key */
	public static void trigger(int key) {
		for (int i = 0; i < boardSize; i++) {
			int q = board[i];
			// Talk and kill goals share one counter. Done quests and quests off the board never
			// advance.
			if (goalType[q] <= 1 && goalKey[q] == key && state[q] != 3) {
				progress[q]++;
				// With goalCount 3 the first two hits give state 2 and the third gives 3.
				state[q] = (byte) (progress[q] >= goalCount[q] ? 3 : 2);
			}
		}
	}

	/** board entry index, when it holds quest questId and that quest's goal key is value (e.g. the map reached), gets state */
	public static void check(int value, int index, int state, int questId) {
		// Any state may be set, even back from 3.
		if (index < boardSize && board[index] == questId && goalKey[questId] == value) {
			BoardUtil.state[questId] = (byte) state;
		}
	}

	/** accepts questId (script command 1): sets its state and restarts its count, unless it is taken or done already */
	public static void accept(int questId, byte newState) {
		// Any state but 0 is kept, so accepting twice does not restart the count.
		if (state[questId] != 0) {
			return;
		}
		state[questId] = newState;
		progress[questId] = 0;
	}

	/** reads quest questId's row from path (-1: every row) */
	public static void loadFile(String path, int questId) {
		String all;
		try {
			all = RecordReader.readText(path);
		} catch (IOException ex) {
			// A missing file leaves the tables as they were.
			return;
		}
		String[] lines = RecordReader.split(all, '\n');
		for (int i = 0; i < lines.length; i++) {
			String[] p = RecordReader.split(lines[i].trim(), '|');
			if (p.length < 9) {
				continue;
			}
			// Ids must be below maxQuests. Numeric fields must have no spaces around the '|',
			// since only the whole line is trimmed.
			int q = Integer.parseInt(p[0]);
			if (questId != -1 && q != questId) {
				continue;
			}
			giver[q] = Integer.parseInt(p[1]);
			goalType[q] = Integer.parseInt(p[2]);
			goalKey[q] = Integer.parseInt(p[3]);
			// Goals above maxGoal are cut to it: with maxGoal 10, a goal of 15 kills needs 10.
			goalCount[q] = Math.min(Integer.parseInt(p[4]), maxGoal);
			script[q] = p[5];
			label[q] = p[6];
			title[q] = p[7];
			text[q] = p[8];
		}
	}

	/** puts questId on the board unless it is there, done, or the board is full */
	public static void addToBoard(int questId) {
		// Done quests never return to the board.
		if (state[questId] == 3) {
			return;
		}
		for (int i = 0; i < boardSize; i++) {
			if (board[i] == questId) {
				return;
			}
		}
		// On a full board the quest is dropped without notice.
		if (boardSize < board.length) {
			board[boardSize++] = questId;
		}
	}

	/** the quest the NPC with that operand can still give (not taken yet), or -1 */
	public static byte getOfferedQuest(int npcKey) {
		// When one NPC gives several quests, the lowest id wins.
		for (int q = 0; q < state.length; q++) {
			if (giver[q] == npcKey && state[q] == 0) {
				return (byte) q;
			}
		}
		return -1;
	}

	/** the board entry whose goal is finding itemId, or -1 */
	public static int findSlot(int itemId) {
		for (int i = 0; i < boardSize; i++) {
			// Returns a board index, not a quest id; the first match wins.
			if (goalType[board[i]] == 2 && goalKey[board[i]] == itemId) {
				return i;
			}
		}
		return -1;
	}
}
