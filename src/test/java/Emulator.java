import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts CMidlet once in MicroEmulator (headless, system class loader, memory RMS) and drives its canvas. */
public class Emulator {
    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static GameCanvas canvas;

    /**
     * The MIDlet starts once per JVM and every test class shares this canvas. Synchronized, so two
     * callers cannot both start it.
     */
    static synchronized GameCanvas canvas() throws Exception {
        if (canvas == null) {
            Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--device",
                    "org/microemu/device/large/device.xml", "CMidlet" });
            // Polls every 50 ms with no time limit: if a GameCanvas never becomes current, the
            // test waits forever.
            while (!(Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas)) {
                Thread.sleep(50);
            }
            canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            passSplash();
        }
        return canvas;
    }

    /** As a player does: F1 (sound on) at the splash's question, the logo animation, then a key for the menu's list. */
    private static void passSplash() throws Exception {
        // Twenty frames let the splash reach its sound question before SOFT_LEFT answers it.
        frames(20);
        press(SOFT_LEFT);
        if (!until(100, () -> ((Byte) field(canvas.menu, "state")) == 2)) {
            throw new AssertionError("the splash did not end on the menu");
        }
        press(FIRE);
        // No wait is needed here: press has already let two frames pass.
        if ((Byte) field(canvas.menu, "state") != 3) {
            throw new AssertionError("FIRE did not open the menu's list");
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** Lets frames pass until the check holds, at most that many; whether it holds. */
    static boolean until(int frames, Check check) throws Exception {
        // The check runs before each frame, so one that already holds costs no frame. After the
        // last frame the result is read once more.
        for (int i = 0; i < frames && !check.ok(); i++) {
            frames(1);
        }
        return check.ok();
    }

    /** Ends the running script and its scene, as its last command would. */
    static void stopScripts(GameCanvas c) {
        c.scripts.messageBox.close();
        ScriptRunner.busy = ScriptRunner.waiting = GameScreen.inScene = false;
    }

    static void frames(int n) throws InterruptedException {
        // Each frame gets FRAME_TIME plus 10 ms of margin. This is wall-clock time, not counted
        // game ticks.
        Thread.sleep(n * (GameCanvas.FRAME_TIME + 10));
    }

    /** Presses and releases a key as the phone sends it, then lets two frames pass. */
    static void press(int keyCode) throws Exception {
        call("keyPressed", keyCode);
        call("keyReleased", keyCode);
        frames(2);
    }

    static void call(String method, int keyCode) throws Exception {
        // The lookup is on Canvas, where the key handlers are declared. Invoke still dispatches to
        // the canvas's override.
        java.lang.reflect.Method m = Canvas.class.getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        m.invoke(canvas, keyCode);
    }

    static Object field(Object owner, String name) throws Exception {
        Class<?> c = owner.getClass();
        // Walks up through the superclasses. A name that no class declares ends in a
        // NullPointerException once the walk passes Object.
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }
}
