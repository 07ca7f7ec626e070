package engine.map;

import javax.microedition.lcdui.Graphics;

/**
 * One layer of sprites: a fixed number of slots, each an animated sprite of one kind
 * (TaskTable data) with position, movement and state. Subclasses react through the hooks.
 */
public abstract class CellGrid {

	/**
	 * Capacity is fixed: spawn returns -1 once all 40 slots are live.
	 */
	private static final int SLOTS = 40;
	private static final int SCREEN_W = 240, SCREEN_H = 320, MARGIN = 64;

	private final boolean scrolls;
	private int step = 1;
	private int ticks = 1;

	private final boolean[] removed = new boolean[SLOTS];
	private final short[] kind = new short[SLOTS];
	private final byte[] index = new byte[SLOTS];
	private final boolean[] flipped = new boolean[SLOTS];
	private final String[] name = new String[SLOTS];
	private final byte[] param = new byte[SLOTS];
	private final byte[] operand = new byte[SLOTS];
	private final byte[] value = new byte[SLOTS];
	private final short[] id = new short[SLOTS];
	private final int[] x = new int[SLOTS];
	private final int[] y = new int[SLOTS];
	private final int[] dx = new int[SLOTS];
	private final int[] dy = new int[SLOTS];
	private final int[] action = new int[SLOTS];
	private final int[] frame = new int[SLOTS];
	private final int[] frameTimer = new int[SLOTS];
	// global TaskTable frame number of the current frame
	private final int[] shown = new int[SLOTS];
	private final byte[] mode = new byte[SLOTS];
	private final byte[] holdState = new byte[SLOTS];

	/** scrolls: the layer's positions are world positions, drawn relative to the camera. */
	public CellGrid(boolean scrolls) {
		this.scrolls = scrolls;
		for (int i = 0; i < SLOTS; i++) {
			removed[i] = true;
		}
	}

	public abstract void onStart();

	public abstract void onStop();

	public abstract void onReset();

	public abstract void onTick(int i);

	public abstract void resolveState(int i);

	/** Calls onStart, onTick for each live slot, then onStop. Once a frame. */
	public void update() {
		onStart();
		for (int i = 0; i < SLOTS; i++) {
			if (!removed[i]) {
				onTick(i);
			}
		}
		onStop();
	}

	/** Empties every slot and calls onReset. */
	public void clear() {
		for (int i = 0; i < SLOTS; i++) {
			removed[i] = true;
		}
		onReset();
	}

	public int spawn(int x, int y, short type, byte index, byte action, boolean flipped, String name, byte param, byte operand, byte value, short id) {
		for (int i = 0; i < SLOTS; i++) {
			if (removed[i]) {
				// Uses the lowest free slot.
				spawn(i, x, y, type, index, action, flipped, name, param, operand, value, id);
				return i;
			}
		}
		return -1;
	}

	/** Fills a slot and starts its animation action at frame 0. */
	public void spawn(int slot, int x, int y, short type, byte index, byte action, boolean flipped, String name, byte param, byte operand, byte value, short id) {
		removed[slot] = false;
		this.x[slot] = x;
		this.y[slot] = y;
		kind[slot] = type;
		this.index[slot] = index;
		this.flipped[slot] = flipped;
		this.name[slot] = name;
		this.param[slot] = param;
		this.operand[slot] = operand;
		this.value[slot] = value;
		this.id[slot] = id;
		mode[slot] = 0;
		holdState[slot] = 0;
		// This comes last because showFrame reads kind and flipped to fetch the frame and mirror
		// its dx.
		setAction(slot, action, 0);
	}

	public int size() { return SLOTS; }

	public short getType(int i) { return kind[i]; }
	public byte getIndex(int i) { return index[i]; }
	public byte getParam(int i) { return param[i]; }
	public void setParam(int i, byte param) { this.param[i] = param; }
	public byte getOperand(int i) { return operand[i]; }
	public byte getValue(int i) { return value[i]; }
	public short getId(int i) { return id[i]; }

	public int findIndex(short key) {
		for (int i = 0; i < SLOTS; i++) {
			// Matches on operand, not id. Operand is a byte, so keys outside -128..127 never
			// match.
			if (!removed[i] && operand[i] == key) {
				return i;
			}
		}
		return -1;
	}

	public int getAction(int i) { return action[i]; }

	public void setAction(int i, int action, int frame) {
		this.action[i] = action;
		showFrame(i, frame);
	}

	public int getFrame(int i) { return frame[i]; }
	public int getFrameTimer(int i) { return frameTimer[i]; }
	public byte getMode(int i) { return mode[i]; }
	public void setMode(int i, byte mode) { this.mode[i] = mode; }
	public byte getHoldState(int i) { return holdState[i]; }
	public void setHoldState(int i, byte state) { holdState[i] = state; }
	public boolean isFlipped(int i) { return flipped[i]; }

	/** Turning round also mirrors this tick's dx, which came from the frame's data. */
	public void setFlipped(int i, boolean flipped) {
		if (this.flipped[i] != flipped) {
			this.flipped[i] = flipped;
			dx[i] = -dx[i];
		}
	}

	public boolean isRemoved(int i) { return removed[i]; }
	public void setRemoved(int i, boolean removed) { this.removed[i] = removed; }

	public int getX(int i) { return x[i]; }
	public int getY(int i) { return y[i]; }
	public void setX(int i, int x) { this.x[i] = x; }
	public void setY(int i, int y) { this.y[i] = y; }

	public void setPosition(int i, int x, int y) {
		this.x[i] = x;
		this.y[i] = y;
	}

	public int getDx(int i) { return dx[i]; }
	public int getDy(int i) { return dy[i]; }

	public void setMove(int i, byte dx, byte dy) {
		this.dx[i] = dx;
		this.dy[i] = dy;
	}

	public int getOffsetX(int i) { return mirror(i, TaskTable.BODY_X, TaskTable.BODY_W); }
	public int getOffsetY(int i) { return data(i, TaskTable.BODY_Y); }
	public int getWidth(int i) { return data(i, TaskTable.BODY_W); }
	public int getHeight(int i) { return data(i, TaskTable.BODY_H); }
	public int getAttackOffsetX(int i) { return mirror(i, TaskTable.HIT_X, TaskTable.HIT_W); }
	public int getAttackOffsetY(int i) { return data(i, TaskTable.HIT_Y); }
	public int getAttackWidth(int i) { return data(i, TaskTable.HIT_W); }
	public int getAttackHeight(int i) { return data(i, TaskTable.HIT_H); }

	/**
	 * Moves by dx/dy, then advances the animation; at its end wraps to frame 0 and calls resolveState.
	 * Each tick's movement starts again from the frame's data: a change made by setMove lasts one tick.
	 */
	public void tick(int i) {
		// Movement is applied before the frame advances, so a tick moves by the frame that was
		// showing.
		x[i] += dx[i];
		y[i] += dy[i];
		frameTimer[i] += step;
		int duration = data(i, TaskTable.DURATION);
		// A frame with duration 0 lasts the layer's ticks. For example, step 1 with ticks 3 gives
		// 3 ticks; step 2 with duration 5 gives 3 ticks.
		if (frameTimer[i] >= (duration == 0 ? ticks : duration)) {
			if (frame[i] + 1 < TaskTable.getAnimation(kind[i], action[i]).length) {
				showFrame(i, frame[i] + 1);
			} else {
				showFrame(i, 0);
				// Called after the wrap to frame 0, so resolveState may set a new action that
				// replaces it.
				resolveState(i);
			}
		} else {
			// Reloads dx/dy from the frame data, which undoes any setMove or setFlipped change
			// made since.
			takeMove(i);
		}
	}

	/**
	 * Layer timing: each tick adds step to a frame's timer, and a frame whose data duration is 0
	 * lasts ticks timer units (default step 1, ticks 1).
	 */
	public void setDelay(int step, byte ticks) {
		this.step = step;
		this.ticks = ticks;
	}

	public boolean isVisible(int i) {
		// A layer that doesn't scroll holds screen positions, so it is tested against a screen at
		// 0, 0.
		int left = scrolls ? MathUtil.getCameraX() : 0;
		int top = scrolls ? MathUtil.getCameraY() : 0;
		int bx = x[i] + getOffsetX(i);
		int by = y[i] + getOffsetY(i);
		// A sprite up to 64 px outside the screen still counts as visible.
		return bx + getWidth(i) > left - MARGIN && bx < left + SCREEN_W + MARGIN
				&& by + getHeight(i) > top - MARGIN && by < top + SCREEN_H + MARGIN;
	}

	public void paint(Graphics g) {
		for (int i = 0; i < SLOTS; i++) {
			if (!removed[i] && isVisible(i)) {
				paintSprite(g, i);
			}
		}
	}

	public void paintSprite(Graphics g, int i) {
		if (scrolls) {
			TaskTable.paint(g, x[i], y[i], kind[i], shown[i], flipped[i]);
		} else {
			// TaskTable.paint subtracts the camera, so adding it here leaves the sprite at its
			// screen position.
			TaskTable.paint(g, x[i] + MathUtil.getCameraX(), y[i] + MathUtil.getCameraY(), kind[i], shown[i], flipped[i]);
		}
	}

	// shows frame f of the current animation from its start and takes its movement
	private void showFrame(int i, int f) {
		frame[i] = f;
		frameTimer[i] = 0;
		// f must be below the animation's length.
		shown[i] = TaskTable.getAnimation(kind[i], action[i])[f];
		takeMove(i);
	}

	// the current frame's movement, mirrored when flipped
	private void takeMove(int i) {
		int mx = TaskTable.getFrameData(kind[i], shown[i], TaskTable.DX);
		dx[i] = flipped[i] ? -mx : mx;
		dy[i] = TaskTable.getFrameData(kind[i], shown[i], TaskTable.DY);
	}

	private int data(int i, int field) {
		return TaskTable.getFrameData(kind[i], shown[i], field);
	}

	private int mirror(int i, int xField, int wField) {
		int ox = data(i, xField);
		// Mirroring a box about the feet: offset 2 with width 10 becomes -12, covering -12..-2.
		return flipped[i] ? -(ox + data(i, wField)) : ox;
	}
}
