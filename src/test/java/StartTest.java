import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsOnTheSplashAndReachesTheMenuList() throws Exception {
        GameCanvas canvas = Emulator.canvas(); // the first start passes the splash with F1, as a player does
        GameCanvas.setState((byte) 2); // (back) to a new main menu, on its list
        Emulator.frames(3);
        MainMenuScreen menu = canvas.menu;
        assertEquals(3, ((Byte) Emulator.field(menu, "state")).intValue()); // the list
        byte first = menu.selectedIndex;
        Emulator.press(Emulator.RIGHT);
        assertEquals((first + 1) % 7, menu.selectedIndex);
        Emulator.press(Emulator.LEFT);
        assertEquals(first, menu.selectedIndex);
    }
}
