import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsOnTheSplashAndReachesTheMenuList() throws Exception {
        Emulator.canvas(); // the first start passes the splash with F1 and opens the list, as a player does
        MainMenuScreen menu = Play.list(); // back to the list where another test left the game
        byte first = menu.selectedIndex;
        Emulator.press(Emulator.RIGHT);
        assertEquals((first + 1) % 7, menu.selectedIndex);
        Emulator.press(Emulator.LEFT);
        assertEquals(first, menu.selectedIndex);
    }
}
