import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsOnTheSplashAndReachesTheMenuList() throws Exception {
        GameCanvas canvas = Emulator.canvas();
        Emulator.frames(20);
        Emulator.press(Emulator.SOFT_LEFT); // sound on: the logo animation plays
        MainMenuScreen menu = canvas.menu;
        for (int i = 0; i < 100 && ((Byte) Emulator.field(menu, "state")) != 2; i++) {
            Emulator.frames(1);
        }
        assertEquals(2, ((Byte) Emulator.field(menu, "state")).intValue());
        assertEquals(true, GameCanvas.soundEnabled);
        Emulator.press(Emulator.FIRE); // any key shows the list
        assertEquals(3, ((Byte) Emulator.field(menu, "state")).intValue());
        byte first = menu.selectedIndex;
        Emulator.press(Emulator.RIGHT);
        assertEquals(first + 1, menu.selectedIndex);
        Emulator.press(Emulator.LEFT);
        assertEquals(first, menu.selectedIndex);
    }
}
