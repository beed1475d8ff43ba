/*
 * Drives the menu screens from the main menu by keys, checking stages, the texts of controls by
 * id, and the statics that the screens set. Two tests start the game again on the record stores of
 * a first run, so options and a saved game are checked as read back at a new start.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The menus, through the game's own screens and keys.
 */
public class MenuTest
{
    @Test
    public void newGameCyclesTheTrainersAndShowsTheFirstOpponent() throws Exception
    {
        Phone phone = Phone.start();
        phone.key(Phone.FIRE);
        phone.waitForStage(5);
        assertEquals("Rob", phone.text(116));
        // The trainer choice wraps around: RIGHT from Rob gives James, and two LEFTs go back past
        // Rob to Billy.
        phone.key(Phone.RIGHT);
        assertEquals("James", phone.text(116));
        phone.keys(Phone.LEFT, Phone.LEFT);
        assertEquals("Billy", phone.text(116));

        phone.key(Phone.FIRE);
        phone.waitForStage(10);
        int[] combos = (int[]) phone.get("BoxingGame", "comboInputs");
        // Only the first combo slot is unlocked at the start, filled from comboTable[2] for this
        // trainer; the second is 0.
        assertEquals(((int[]) phone.get("BoxingGame", "comboTable"))[2], combos[0]);
        assertEquals(0, combos[1]);
        phone.waitForText(116, "Miami Ice");
    }

    @Test
    public void optionsAreSavedOnLeavingAndReadAtTheNextStart() throws Exception
    {
        Phone phone = Phone.start();
        phone.keys(Phone.DOWN, Phone.FIRE);
        phone.waitForStage(6);
        phone.waitForText(138, "Music ON");
        // FIRE toggles the focused option: music off, then DOWN to vibrate and off.
        phone.keys(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        phone.waitForText(139, "Vibrate OFF");
        phone.key(Phone.SOFT_RIGHT);
        phone.waitForStage(3);

        // The record stores are reused, so the options come from what leaving the options screen
        // saved.
        Phone again = Phone.start(phone.records());
        assertFalse((Boolean) again.get("BoxingGame", "musicEnabled"));
        assertFalse((Boolean) again.get("BoxingGame", "vibrateEnabled"));
    }

    @Test
    public void helpLeadsThroughControlsTipsAndAboutPagesAndBack() throws Exception
    {
        Phone phone = Phone.start();
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitForStage(7);
        phone.key(Phone.FIRE);
        phone.waitForStage(14);
        phone.key(Phone.FIRE);
        phone.waitForStage(7);
        phone.keys(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        phone.waitForStage(16);
        phone.key(Phone.FIRE);
        phone.waitForStage(7);
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitForStage(20);
        // The about pages run from 21 to 30, one FIRE each.
        for (int page = 21; page <= 30; page++)
        {
            phone.key(Phone.FIRE);
            phone.waitForStage(page);
        }
        // The right soft key goes back one page, from 30 to 29.
        phone.key(Phone.SOFT_RIGHT);
        phone.waitForStage(29);
        phone.keys(Phone.FIRE, Phone.FIRE);
        phone.waitForStage(7);
        phone.key(Phone.SOFT_RIGHT);
        phone.waitForStage(3);
    }

    @Test
    public void theSaveDialogWritesTheGameAndContinueReadsItAtTheNextStart() throws Exception
    {
        Phone phone = FightTest.startFirstFight();
        FightTest.jabUntilOver(phone);
        phone.waitForStage(9);
        assertFalse((Boolean) phone.call("BoxingScreen", "hasSaveRecord", "save"));
        // DOWN and FIRE on the results choose save, which opens the dialog at stage 11; confirming
        // writes the save record.
        phone.keys(Phone.DOWN, Phone.FIRE);
        phone.waitForStage(11);
        phone.key(Phone.FIRE);
        phone.waitForStage(10);
        assertTrue((Boolean) phone.call("BoxingScreen", "hasSaveRecord", "save"));

        Phone again = Phone.start(phone.records());
        // DOWN and FIRE on the main menu of the new start choose continue, which reads the saved
        // opponent, score and combos.
        again.keys(Phone.DOWN, Phone.FIRE);
        again.waitForStage(10);
        assertEquals(1, again.get("BoxingGame", "difficulty"));
        assertEquals(phone.get("BoxingGame", "highScore"), again.get("BoxingGame", "highScore"));
        assertArrayEquals((int[]) phone.get("BoxingGame", "comboLevels"), (int[]) again.get("BoxingGame", "comboLevels"));
        again.waitForText(116, "Dusta Busta");
    }

    @Test
    public void exitConfirmEndsTheMidlet() throws Exception
    {
        Phone phone = Phone.start();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitForStage(33);
        phone.key(Phone.FIRE);
        // The game only counts as ended once the emulator's current MIDlet is another one.
        phone.waitFor(() -> midlet != MIDletBridge.getCurrentMIDlet(), "the MIDlet to end");
        assertNotEquals("Boxing", MIDletBridge.getCurrentMIDlet().getClass().getName());
    }
}
