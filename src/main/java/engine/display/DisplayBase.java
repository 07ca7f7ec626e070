package engine.display;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A full-screen canvas with a frame loop: update() then a repaint, FRAME_TIME ms a frame.
 * Keys reach onKey/onKeyUp as digits 48-57, '*' 42, '#' 35, soft keys -6/-7, or else the
 * game actions UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8.
 */
public abstract class DisplayBase extends Canvas implements Runnable {
	public static final int FRAME_TIME = 80;
	private volatile boolean running;

	protected DisplayBase() {
		// Set before any subclass constructor body runs.
		setFullScreenMode(true);
	}

	public void start() {
		running = true;
		new Thread(this).start();
	}

	public void stop() {
		// Only clears the flag; the frame in progress still finishes.
		running = false;
	}

	public void run() {
		while (running) {
			long begin = System.currentTimeMillis();
			update();
			repaint();
			// Waits for the paint, so the next update starts only after this frame is drawn.
			serviceRepaints();
			// Sleeps for what is left of the 80 ms frame, and at least 10 ms even when a frame
			// overruns.
			long rest = FRAME_TIME - (System.currentTimeMillis() - begin);
			try {
				Thread.sleep(rest > 10 ? rest : 10);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void update() {
	}

	protected void paintFrame(Graphics g) {
	}

	protected void onKey(int key) {
	}

	protected void onKeyUp(int key) {
	}

	protected void paint(Graphics g) {
		paintFrame(g);
	}

	private int translate(int keyCode) {
		// Digits, '*', '#' and the soft keys pass unchanged; any other key becomes its game
		// action, 0 when it has none.
		if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == KEY_STAR || keyCode == KEY_POUND || keyCode == -6 || keyCode == -7) {
			return keyCode;
		}
		return getGameAction(keyCode);
	}

	protected void keyPressed(int keyCode) {
		onKey(translate(keyCode));
	}

	protected void keyReleased(int keyCode) {
		onKeyUp(translate(keyCode));
	}
}
