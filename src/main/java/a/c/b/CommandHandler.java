package a.c.b;

import javax.microedition.lcdui.Graphics;

/** The game side of the script interpreter (MessageBox). */
public interface CommandHandler {
	/**
	 * MessageBox itself never calls render or onEvent.
	 */
	void render(Graphics g);

	void onEvent(int keyCode);

	/** Clears the per-script state; MessageBox calls it when a script starts and when it ends. */
	void reset();

	/** Runs one command; true when it is done, false to run it again next frame. */
	boolean runCommand(int cmd);

	/** The condition of jump command cmd (20, 24, 26): not 0 means jump. */
	int getStatusValue(int code);
}
