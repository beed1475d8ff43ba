/*
 * Starts a fresh game and checks that the splash screens end at stage 3, the main menu, and that a
 * "prefs" save record then exists.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
    @Test
    public void splashScreensLeadToTheMainMenuAndThePrefsAreWritten() throws Exception
    {
        Phone phone = Phone.start();
        assertEquals(3, phone.stage());
        assertTrue((Boolean) phone.call("BoxingScreen", "hasSaveRecord", "prefs"));
    }
}
