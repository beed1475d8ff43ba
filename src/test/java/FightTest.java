/*
 * Plays whole fights through the game's own screens and canvas keys, using Phone to press keys on
 * the display thread and to read BoxingGame's statics and fight fields by reflection. The fight
 * advances on its own timer, apart from the key presses, so tests sleep between moves and wait for
 * stages instead of counting ticks. Results come from the statics that finishFight and the results
 * screens update: difficulty, pointsScored, bonusScore and highScore. A test that polls until a
 * deadline passes then checks the stage, so a fight that never ends fails rather than hangs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The fight, started through the game's own screens and played with the canvas's keys.
 */
public class FightTest
{
    /** New game with the first trainer, through match info, the vs screen and the help pages. */
    static Phone startFirstFight() throws Exception
    {
        Phone phone = Phone.start();
        // Seven FIRE presses pass the screens before the fight; the assertion proves that the last
        // one built the fight.
        phone.keys(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertNotNull(phone.get("BoxingGame", "instance"));
        return phone;
    }

    /** New game against the last opponent, set before the trainer is confirmed. */
    static Phone startLastFight() throws Exception
    {
        Phone phone = Phone.start();
        phone.key(Phone.FIRE);
        // Set after the first FIRE and before the trainer is confirmed, so the screens that
        // follow, and the fight, use the last opponent.
        phone.set("BoxingGame", "difficulty", 7);
        phone.keys(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertNotNull(phone.get("BoxingGame", "instance"));
        return phone;
    }

    static int opponentHealth(Phone phone, Object fight) throws Exception
    {
        return (Integer) phone.get(fight, "opponentHealth");
    }

    /** Jabs until the fight is over. */
    static void jabUntilOver(Phone phone) throws Exception
    {
        // 150 ms is longer than the 125 ms canvas tick, so each jab lands on its own tick; tick
        // keeps one pendingMove and clears it every tick, even during recovery, so a faster key
        // would overwrite or lose moves.
        long end = System.currentTimeMillis() + 60000;
        while (null != phone.get("BoxingGame", "instance") && System.currentTimeMillis() < end)
        {
            phone.key(Phone.FIRE);
            Thread.sleep(150);
        }
    }

    @Test
    public void aKnockOutByThePlayersJabsOpensTheWonResultsWithTheScore() throws Exception
    {
        Phone phone = startFirstFight();
        jabUntilOver(phone);
        // Stage 9 opens only on a win: finishFight adds 10 times the remaining health to
        // bonusScore and raises difficulty from 0 to 1, so both checks below hold.
        phone.waitForStage(9);
        int points = (Integer) phone.get("BoxingGame", "pointsScored");
        int bonus = (Integer) phone.get("BoxingGame", "bonusScore");
        assertTrue(points > 0 && bonus > 0);
        assertEquals(points + bonus, phone.get("BoxingGame", "highScore"));
        assertEquals(1, phone.get("BoxingGame", "difficulty"));
        phone.waitForText(122, "" + points);
    }

    @Test
    public void aWinThatEndsAPartOfTheCircuitOpensTheCircuitScreenOnceWithANewCombo() throws Exception
    {
        Phone phone = Phone.start();
        phone.key(Phone.FIRE);
        // the third opponent, a gang leader: the champ match announcement comes first
        phone.set("BoxingGame", "difficulty", 2);
        phone.keys(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertNotNull(phone.get("BoxingGame", "instance"));
        long end = System.currentTimeMillis() + 120000;
        // Difficulty 2 becomes 3 on a win, one of the values for which finishFight opens stage 13;
        // DOWN is the uppercut, and FIRE on lost stage 8 fights again.
        while (13 != phone.stage() && System.currentTimeMillis() < end)
        {
            // uppercuts; a lost fight is fought again ("Rematch")
            phone.key(8 == phone.stage() ? Phone.FIRE : Phone.DOWN);
            Thread.sleep(150);
        }
        // The wait shows that stage 13 stays up and is not opened a second time.
        Thread.sleep(2000);
        assertEquals(13, phone.stage());
        assertEquals(3, phone.get("BoxingGame", "difficulty"));
        assertEquals(3, ((short[]) phone.get("BoxingGame", "comboIndexes"))[1]);
        phone.waitForText(130, "+ + *");

        // Leaving the circuit screen goes on to the results, by which time exitScreens has cleared
        // the instance.
        phone.key(Phone.FIRE);
        phone.waitForStage(9);
        assertNull(phone.get("BoxingGame", "instance"));
    }

    @Test
    public void theLastWinLeadsThroughCircuitWonAndYouWonToTheMainMenu() throws Exception
    {
        // the last opponent, one punch from a knock-out
        Phone phone = startLastFight();
        Object fight = phone.get("BoxingGame", "instance");
        // With one health left, the first jab that is not guarded knocks out; hitOpponent starts
        // the knock-out and finishFight raises difficulty from 7 to 8.
        Phone.field(fight.getClass(), "opponentHealth").set(fight, 1);
        long end = System.currentTimeMillis() + 60000;
        while (13 != phone.stage() && System.currentTimeMillis() < end)
        {
            phone.key(Phone.FIRE);
            Thread.sleep(150);
        }
        phone.waitForStage(13);
        assertEquals(8, phone.get("BoxingGame", "difficulty"));

        phone.key(Phone.FIRE);
        phone.waitForStage(9);
        // "Main Menu", the one choice shown
        phone.key(Phone.FIRE);
        Thread.sleep(500);
        assertEquals(3, phone.stage());
    }

    @Test
    public void aPlayerWhoOnlyWaitsIsKnockedOutAndLoses() throws Exception
    {
        // the last opponent, who hits hardest
        Phone phone = startLastFight();
        long end = System.currentTimeMillis() + 60000;
        // With no input there are no dodges, so each strike cue takes 2 + 2 * opponentPower; a
        // loss returns before the difficulty rise and the bonus.
        while (null != phone.get("BoxingGame", "instance") && System.currentTimeMillis() < end)
        {
            Thread.sleep(100);
        }
        phone.waitForStage(8);
        assertEquals(7, phone.get("BoxingGame", "difficulty"));
        assertEquals(0, phone.get("BoxingGame", "highScore"));
    }

    @Test
    public void threeMovesOfTheUnlockedComboDealItsExtraDamageAndOthersDoNot() throws Exception
    {
        Phone phone = startFirstFight();
        Object fight = phone.get("BoxingGame", "instance");
        int power = (Integer) phone.get("BoxingGame", "playerPower");
        int level = ((int[]) phone.get("BoxingGame", "comboLevels"))[0];

        // '* * *' is no combo of the first trainer's
        for (int key : new int[] { Phone.FIRE, Phone.FIRE, Phone.FIRE })
        {
            phone.key(key);
            // Each pause must stay within recovery plus COMBO_WINDOW ticks, or comboTimer clears
            // comboHistory.
            Thread.sleep(400);
        }
        assertEquals(0, phone.get("BoxingGame", "bonusScore"));

        // '* + *' is: the last three moves are now '* + *'
        int before = opponentHealth(phone, fight);
        for (int key : new int[] { Phone.UP, Phone.FIRE })
        {
            phone.key(key);
            Thread.sleep(400);
        }
        assertEquals(100 * level, phone.get("BoxingGame", "bonusScore"));
        // At least the combo's level * power: the last jab adds its own damage unless the opponent
        // guards, but a guard does not stop the combo.
        assertTrue(before - opponentHealth(phone, fight) >= level * power);
    }

    @Test
    public void pauseStopsTheFightAndResumeBringsTheSameFightBack() throws Exception
    {
        Phone phone = startFirstFight();
        Object fight = phone.get("BoxingGame", "instance");
        phone.key(Phone.FIRE);
        Thread.sleep(300);

        // The right soft key calls hideNotify; while isExiting is set, the timer event skips tick,
        // so swayPhase, which tick advances, must stay the same.
        phone.key(Phone.SOFT_RIGHT);
        phone.waitForStage(4);
        assertTrue((Boolean) phone.get("BoxingGame", "isExiting"));
        Object phase = phone.get(fight, "swayPhase");
        int health = opponentHealth(phone, fight);
        Thread.sleep(400);
        assertEquals(phase, phone.get(fight, "swayPhase"));

        // "Resume"
        phone.key(Phone.FIRE);
        assertSame(fight, phone.get("BoxingGame", "instance"));
        assertFalse((Boolean) phone.get("BoxingGame", "isExiting"));
        assertNotNull(phone.get("BoxingGame", "miscImage"));
        assertNotNull(phone.get("BoxingGame", "headImage"));
        assertEquals(health, opponentHealth(phone, fight));
        Thread.sleep(400);
        // swayPhase steps through a 17-tick cycle each tick, so after about three ticks it differs
        // from the paused value.
        assertTrue(!phase.equals(phone.get(fight, "swayPhase")));
    }
}
