/*
 * The emulator is started alone, without Play, and the test checks the launcher menu's nine rows
 * in order, Purchase Game among them.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void launchWhileUnpaidShowsTheLauncherMenu() throws Exception {
        Phone.start();
        assertEquals("Play|Purchase Game|Rate It [link]|Tell-A-Friend|More Free Games|Premium Games|"
                + "Cool Stuff [link]|Latest Version? [link]|Exit|", Phone.text());
    }
}
