package a.c.b;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import engine.data.io.RecordReader;

/**
 * The script interpreter. A script is the UTF-8 text file /script/NAME.txt, one command a line:
 * the numeric command id, then its arguments separated by spaces. A number is an int argument, text
 * in double quotes a string argument (may hold spaces and text-box markup such as #r, no quote
 * inside), any other bare word a string (a label). "name:" alone on a line defines a label, lines
 * starting with // are comments, blank lines are ignored. Ids 20, 24 and 26 are jumps to their label
 * argument, taken when handler.getStatusValue(id) != 0; every other id goes to handler.runCommand.
 * Missing trailing arguments read as 0 / "". Example:
 *   city:
 *   12 1
 *   2 "很久以前……#r一座岛屿"
 *   4 20
 *   24 city
 *   0
 */
public class MessageBox {
	private final CommandHandler handler;
	private boolean autoHide;
	private Vector commands = new Vector(); // Object[]: Integer id, then the arguments
	private Hashtable labels = new Hashtable(); // label -> Integer command index
	private int pc;
	private Object[] current;
	private boolean running;
	private String note, title;

	/** a, b, c (3, 5, 5 from ScriptRunner) are not used by this interpreter. */
	public MessageBox(CommandHandler handler, boolean autoHide, int a, int b, int c) {
		this.handler = handler;
		this.autoHide = autoHide;
	}

	/** When true, closing a script also drops it (as clear()). */
	public void setAutoHide(boolean autoHide) {
		this.autoHide = autoHide;
	}

	public void clear() {
		commands = new Vector();
		labels = new Hashtable();
		current = null;
		running = false;
	}

	/** Loads /script/NAME.txt as the current script, stopped until start. */
	public void loadScript(String name) throws IOException {
		clear();
		String text = RecordReader.readText("/script/" + name + ".txt");
		// A leading byte-order mark is dropped so the first line parses; trim also removes a
		// trailing \r.
		String[] lines = RecordReader.split(text.startsWith("\uFEFF") ? text.substring(1) : text, '\n');
		for (int i = 0; i < lines.length; i++) {
			parseLine(lines[i].trim());
		}
	}

	private void parseLine(String line) {
		if (line.length() == 0 || line.startsWith("//")) {
			return;
		}
		// A label points at the index of the next command. A label on the last line points past
		// the end, which ends the script; a repeated name keeps its last position.
		if (line.endsWith(":")) {
			labels.put(line.substring(0, line.length() - 1).trim(), new Integer(commands.size()));
			return;
		}
		Vector parts = new Vector();
		int i = 0, n = line.length();
		while (i < n) {
			char c = line.charAt(i);
			if (c == ' ' || c == '\t') {
				i++;
			} else if (c == '"') {
				// An unclosed quote runs to the end of the line.
				int e = line.indexOf('"', i + 1);
				if (e < 0) {
					e = n;
				}
				parts.addElement(line.substring(i + 1, e));
				i = e + 1;
			} else {
				int e = i;
				while (e < n && line.charAt(e) != ' ' && line.charAt(e) != '\t') {
					e++;
				}
				String word = line.substring(i, e);
				try {
					// Digit-only words become Integers, so a label such as 12 is stored as a
					// number; readArgStringAt still returns it as text through toString.
					parts.addElement(new Integer(Integer.parseInt(word)));
				} catch (NumberFormatException ex) {
					parts.addElement(word);
				}
				i = e;
			}
		}
		// The first part must be a number: update casts current[0] to Integer.
		Object[] cmd = new Object[parts.size()];
		parts.copyInto(cmd);
		commands.addElement(cmd);
	}

	private int find(String label) {
		Integer at = (Integer) labels.get(label);
		// An unknown label maps to one past the end, which update treats as the end of the script.
		return at == null ? commands.size() : at.intValue();
	}

	/** Runs the loaded script from LABEL (an unknown label ends it at once). */
	public void start(String label) {
		handler.reset();
		pc = find(label);
		running = true;
	}

	public void close() {
		running = false;
		handler.reset();
		if (autoHide) {
			// With no commands left, a later start closes at once.
			clear();
		}
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** Once a frame: runs commands until one is not done yet. */
	public void update() {
		// Jumps and finished commands run within the same frame; only a command returning false
		// waits for the next one.
		while (running) {
			if (pc >= commands.size()) {
				close();
				return;
			}
			current = (Object[]) commands.elementAt(pc);
			int id = ((Integer) current[0]).intValue();
			if (id == 20 || id == 24 || id == 26) {
				// A false condition falls through to the next line.
				pc = handler.getStatusValue(id) != 0 ? find(readArgStringAt(0)) : pc + 1;
			} else if (handler.runCommand(id)) {
				pc++;
			} else {
				return;
			}
		}
	}

	public int readArgIntAt(int k) {
		// k counts arguments from 0, after the id. The argument must be a number; a missing one
		// reads 0.
		return k + 1 < current.length ? ((Integer) current[k + 1]).intValue() : 0;
	}

	public String readArgStringAt(int k) {
		return k + 1 < current.length ? current[k + 1].toString() : "";
	}
}
