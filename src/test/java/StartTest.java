import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsOnTheSplashAndReachesTheMenuList() throws Exception {
        Emulator.canvas(); // the first start passes the splash with F1 and opens the list, as a player does
        MainMenuScreen menu = Play.list(); // back to the list where another test left the game
        byte first = menu.selectedIndex;
        Emulator.press(Emulator.RIGHT);
        // Seven entries wrapping: from 6, RIGHT gives 0.
        assertEquals((first + 1) % 7, menu.selectedIndex);
        Emulator.press(Emulator.LEFT);
        assertEquals(first, menu.selectedIndex);
    }

    @Test
    public void theSplashGoesOnWhenItsMusicDidNotLoad() throws Exception {
        Emulator.canvas();
        LogoScreen logo = new LogoScreen(GameCanvas.width, GameCanvas.height, -1, true, true); // as the menu makes it
        // With the player released the splash has no music; ready is set by hand so keys are
        // handled.
        logo.release(); // no player, as when the MIDI is missing
        logo.ready = true;
        assertEquals(true, logo.handleKey(-6, -6, -7, 53, 8, false)); // F1: sound on
        assertEquals(1, logo.state);
    }
}
