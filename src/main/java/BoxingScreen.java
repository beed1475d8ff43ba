/*
 * Drives the menu, dialog and splash screens of a boxing game: each screen is a fresh BoxingScreen
 * built from the "/boxing.rsg" resource, and the static stage field says which of the screenIds
 * entries is showing. The constructor clears the menu system while keeping the running game
 * widget, and records where the player came from in previousStage. handleEvent prepares each stage
 * when it activates and maps menu item clicks, the back key and arrow keys to the next screen,
 * chiefly by deactivating the current screen and constructing the next. paintSelf draws the tiled
 * backdrop, faces, stat meters and per-stage labels into a 128 by 128 area. Progress such as
 * difficulty, trainer, score and earned combos lives in BoxingGame statics and is saved to and
 * loaded from the "save" record store in one fixed byte layout.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class BoxingScreen
    extends GameScreen 
{    
    /**
     * Indexed by BoxingGame.paletteIndex, which cycleTrainer keeps in 0 to 2; the chosen name is
     * written to item 116 on the trainer selection stage.
     */
    private static final String[] trainerNames =
    {
        "Rob", "James", "Billy"
    };

    /**
     * One row per trainer: entry 0 becomes playerSpeed and entry 1 playerPower when the match info
     * stage activates. For example trainer 0 gets speed 4 and power 2, and drawMeters shows those
     * as the first two meter rows.
     */
    private static final byte[][] trainerStats =
    {
        {4, 2	}, 
        {2, 4	}, 
        {3, 3	}, 
    };

    /**
     * Indexed by BoxingGame.comboIndexes. Entries 0 to 2 are the starting combos given per trainer
     * on choice 126, entries 3 to 6 are awarded after difficulty 3, entries 7 to 9 after
     * difficulty 6, and entry 10 is shown on the combo log for an empty slot.
     */
    private static final String[] comboSymbols =
    {
        "* + *",
        "* * +",
        "+ * +",
        "+ + *",
        "* + >>",
        "* + <<",
        "+ * >>",
        "+ >> ++",
        "* << ++",
        "+ << ++",
        "-----"
    }; 

    /**
     * Holds one entry per opponent, indexed by BoxingGame.difficulty from 0 to 7, in the same
     * order as fighterRecords, fighterQuotes, fighterStats and the head images in loadFighterHead.
     */
    private static final String[] fighterNames =
    {
        "Miami Ice", "Dusta Busta", "Fat Fist Freddy", "Ruff Neck",
        "Kwik Chilla", "Buck Fitty", "MC Grasshoppa", "Snoop Dogg" 
    };

    /**
     * Shown in item 117 by drawFighterInfo for the current difficulty.
     */
    private static final String[] fighterRecords =
    {
        "1-99, 1 KO", "15-15, 10 KO'S", "13-26, 3 KO's", 
        "30-12, 29 KO's", "25-25, 12 KO's", "35-7, 34 KO's", 
        "45-2, 0 KO's", "50-0, 50 KO's" 
    };

    /**
     * Shown in item 131 on the vs screen (stage 18) for the current difficulty.
     */
    private static final String[] fighterQuotes =
    {
        "\"Beat breakin' & fist fightin'\"", "\"Chihuahuas got more bite, baby boi!\"", 
        "\"Mad skillz throwdown!\"",  "\"Brick city bad man comin'!\"", 
        "\"Mad doggin & quick blazin'!\"", "\"Welcome to the south side.\"", 
        "\"Your face brings you great dishonor.\"", "\"It's my throne 'till I choose to pass it.\"" 
    };

    /**
     * One row per difficulty as power, speed, stamina, copied into the opponent fields on stage
     * 10. drawMeters shows them in the order speed, power, stamina, so difficulty 2 with {2, 4, 6}
     * draws rows of 4, 2 and 6 blocks.
     */
    private static final byte[][] fighterStats = 
    { 
        {1, 1, 1}, 
        {3, 2, 3},
        {2, 4, 6}, 
        {5, 5, 5}, 
        {3, 5, 6}, 
        {7, 6, 5}, 
        {1, 8, 4}, 
        {8, 6, 7}, 
    };

    /**
     * The constructor's id indexes this array, and every stage number used in this class is an
     * index here: 0 to 2 are splashes, 3 main menu, 4 pause, 5 trainer selection, 6 options, 7
     * help, 8 lost, 9 won, 10 match info, 11 save, 12 champion match, 13 circuit won, 14 controls,
     * 15 and 16 tips, 17 game over, 18 vs, 19 combo log, 20 to 30 the eleven about pages, 31 demo
     * over, 32 error, 33 exit confirm.
     */
    private static final String[] screenIds =
    {
        "Splash1", "Splash2", "Splash3", 
        "mainMenu", "pauseMenu", "charSelDlg", "optionsMenu", "helpMenu", "resultsLostDlg", "resultsWonDlg", "matchInfoDlg",
        "saveGameDlg", "champMatchDlg", "circuitWonDlg", "controlsDlg", "gptips1Dlg", "gptips2Dlg", "gameOverDlg", "vsScreenDlg",
        "comboLogDlg", "aboutMenu1Dlg", "aboutMenu2Dlg", "aboutMenu3Dlg", "aboutMenu4Dlg", "aboutMenu5Dlg",
        "aboutMenu6Dlg", "aboutMenu7Dlg", "aboutMenu8Dlg", "aboutMenu9Dlg", "aboutMenu10Dlg",
        "aboutMenu11Dlg", "demoOverDlg", "errorMenu", "ExitConfirm"
    };

    /**
     * Holds the BoxingGame created when a fight is started by choices 113, 120 or 124.
     */
    private static BoxingGame transition;

    /**
     * Static so the newest screen's stage is visible to every handler; it is assigned only by the
     * constructor.
     */
    public static int stage;

    /**
     * Records the stage being left, but only when the constructor opens one of the ids listed in
     * its switch, so splash, about and some dialog stages leave it unchanged.
     */
    private static int previousStage;

    /**
     * Set when a fight resumes from a save or follows a result or save dialog, and read when
     * leaving the match info screen; cleared when a fight starts or when that screen returns to
     * the main menu.
     */
    public static boolean resumeFlag;

    /**
     * While set, backing out of the controls or tips screens leads toward the vs screen instead of
     * the help menu.
     */
    public static boolean challengeFlag;

    /**
     * Set on the vs screen so that confirming the second tips screen starts the fight instead of
     * returning to help.
     */
    public static boolean retryFlag;

    /**
     * Chooses where backing out of options or help goes: the pause menu when true, the main menu
     * when false. Choice 107 clears it.
     */
    public static boolean savedGame;

    /**
     * pendingReturn and sfxPending are read only by the stage 32 selection handler, which clears
     * pendingReturn after using it.
     */
    public static boolean pendingReturn;

    public static boolean sfxPending;

    private boolean initialized = false;

    public static Image splashImage = null;

    /**
     * menuImage and portrait are set to null when the main menu or match info stage activates,
     * which releases them for garbage collection.
     */
    public static Image menuImage = null;

    public static Image portrait = null;

    // The menu tune is missing art: an empty placeholder tune.
    private static Sound sound = new Sound(new byte[0], Sound.FORMAT_TONE);

    private void loadMiscImage()
    {
        // The misc image is loaded once and reused. Clearing miscImage elsewhere causes the
        // next call to reload it.
        if (null == BoxingGame.miscImage)
        {
            // The misc image supplies the backdrop tile, the trainer faces and the meter blocks
            // that paintSelf draws using fixed source offsets.
            BoxingGame.miscImage = Boxing.loadImage("/boxingMisc.png");
        }
    }

    /**
     * Loads the head image for the current difficulty, 0 to 7; any other value leaves
     * BoxingGame.headImage as it was. The stage 13 paint code sets difficulty to 7 for one call to
     * get the last fighter's head while difficulty is 8.
     */
    public static void loadFighterHead()
    {
        if (BoxingGame.difficulty == 0)
        {
            BoxingGame.headImage = Boxing.loadImage("/gpIceHead.png");
        }
        else if (BoxingGame.difficulty == 1)
        {
            BoxingGame.headImage = Boxing.loadImage("/gpBustaHead.png");
        }
        else if (BoxingGame.difficulty == 2)
        {
            BoxingGame.headImage = Boxing.loadImage("/gpEminemHead.png");
        }
        else if (BoxingGame.difficulty == 3)
        {
            BoxingGame.headImage = Boxing.loadImage("/gpShaqHead.png");
        }
        else if (BoxingGame.difficulty == 4)
        {
            BoxingGame.headImage = Boxing.loadImage("/gpChillHead.png");
        }
        else if (BoxingGame.difficulty == 5)
        {
            BoxingGame.headImage = Boxing.loadImage("/gpFittyHead.png");
        }
        else if (BoxingGame.difficulty == 6)
        {
            BoxingGame.headImage = Boxing.loadImage("/gpYukuHead.png");
        }
        else if (BoxingGame.difficulty == 7)
        {
            BoxingGame.headImage = Boxing.loadImage("/gpSnoopHead.png");
        }
    }
    
    /**
     * Runs before resetFight and before a new BoxingGame is created, so memory freed by the menus
     * is collected first.
     */
    private void runGc()
    {
        System.gc();
    }

    public BoxingScreen(int id)
    {
        // id must be 0 to 33, the bounds of screenIds; any other value throws
        // ArrayIndexOutOfBoundsException before the menu system is touched.
        super(null, "/boxing.rsg", screenIds[id], true);

        //
        // Unload the game.
        //
        if (null != BoxingGame.instance)
        {
            // The game screen is taken out of the screen list while Menu.disposeAll runs and is added
            // back afterwards, so it survives the reset.
            Menu.rootWidgets.removeElement(BoxingGame.instance);
        }
        
        //
        // Init the menu system.
        //
        Menu.disposeAll();

        //
        // Reload the game.
        //
        if (null != BoxingGame.instance)
        {
            Menu.rootWidgets.addElement(BoxingGame.instance);
        }

        //
        // Set the background color and remember where we came from.
        //
        backgroundColor = 0x333399;
        // previousStage is copied from stage before stage is overwritten, so it names the screen
        // being left. For example, opening the combo log (19) from the vs screen (18) records 18,
        // which both handlers for stage 19 use to return there.
        switch (id)
        {
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 13:
        case 14:
        case 15:
        case 18:
        case 19:
        case 31:
            previousStage = stage;
            break;
        }

        //
        // Set the current stage.
        //
        stage = id;

        //
        // Show the splash screens for two seconds before proceeding.
        //
        if (stage <= 2)
        {
            // Splash stages get a two second timer; input on a splash, or event 516, goes to
            // advanceStage, which steps 0 to 1 to 2 and then to the main menu.
            GameController.schedule(this, 2000);
        }

        //
        // Display the new screen now.
        //
        Menu.rootWidgets.addElement(this);

        //
        // Setup the game screen.
        //
        activate();

        //
        // Refresh the menu system.
        //
        Menu.enabled = true;
        Menu.repaintNeeded = true;
        repaint();

        //
        // Instigate garbage collection.
        //
        System.gc();
    }

    /**
     * Returns 1 once an event has been consumed. For menu clicks keyCode carries the clicked
     * item's id; most branches deactivate this screen and construct the next one, and the
     * constructor makes that screen current. Events no branch claims fall to the GameScreen
     * handler.
     */
    public synchronized int handleEvent(int type, int keyCode, int x)
    {
        //
        // Treat this event as the back key.
        //
        if (type == 517)
        {
            // Event 517 is rewritten as a click on item 111, so it follows exactly the back-key
            // branch below.
            type = WGT_EVENT_CHILD_CLICKED;
            keyCode = 111;
        }

        // On an inactive screen, select, click, key down and 516 events are consumed with no
        // effect; activate and key up events still go on.
        if (!active 
            && (type == WGT_EVENT_KEY_SELECT 
                || type == WGT_EVENT_CHILD_CLICKED 
                || type == WGT_EVENT_KEY_DOWN
                || type == 516))
        {
            return 1;
        }

        events:
        switch (type)
        {
        case WGT_EVENT_ACTIVATE:
            switch (stage)
            {
            // Without a stored save, item 105 (whose click falls to the stage 3 branch that loads
            // the save) is hidden, leaving only the new game path.
            case 3:
                if (!hasSaveRecord("save"))
                {
                    Menu menuItem = findById(105);
                    if (menuItem != null)
                    {
                        menuItem.handleEvent(WGT_EVENT_SET_VISIBLE, 0, 0);
                        menuItem.flags |= 0xc000;
                    }
                }
                portrait = null;
                menuImage = null;
                loadMiscImage();
                break;

            // The lost (8) and won (9) results stages end the fight screens; at difficulty 8 item
            // 125 is hidden. With no break, both then run the stage 4 case and load the misc
            // image.
            case 8:
            case 9:
                BoxingGame.exitScreens();
                if (BoxingGame.difficulty == 8)
                {
                    Menu menuItem = findById(125);
                    if (menuItem != null)
                    {
                        menuItem.handleEvent(WGT_EVENT_SET_VISIBLE, 0, 0);
                        menuItem.flags |= 0xc000;
                    }
                }
                // Reopening the won screen from the save dialog (11) sets previousStage to 11, so
                // the same points and bonus are not added a second time.
                if (stage == 9 && previousStage != 11)
                {
                    BoxingGame.highScore += BoxingGame.pointsScored + BoxingGame.bonusScore;
                }
                // Caps the running score: for example 99000 plus 800 points and 500 bonus gives
                // 100300, which is stored as 99999.
                if (BoxingGame.highScore > 99999)
                {
                    BoxingGame.highScore = 99999;
                }

            case 4:
                loadMiscImage();
                break;

            case 5:
                loadMiscImage();
                for (int i = 0; i < 3; i++)
                {
                    // 255 marks a combo slot as empty; the combo log paint code tests for it, and
                    // choice 126 later fills slot 0.
                    BoxingGame.comboIndexes[i] = 255;
                    BoxingGame.comboInputs[i] = 255;
                }
                // A zero step leaves the trainer unchanged but wraps paletteIndex into 0 to 2 and
                // writes the trainer name into item 116.
                cycleTrainer(0);
                break;

            case 10:
                // Prepares the next bout: the sequence and head image follow the difficulty, and
                // the cached menu images are released first.
                Boxing.loadSequence(BoxingGame.difficulty);
                portrait = null;
                menuImage = null;
                loadMiscImage();
                loadFighterHead();
                // The player's two stats come from trainerStats, indexed by the chosen trainer. The
                // opponent's stats come from fighterStats, indexed by difficulty, in the order
                // power, speed, stamina.
                BoxingGame.playerSpeed = trainerStats[BoxingGame.paletteIndex][0];
                BoxingGame.playerPower = trainerStats[BoxingGame.paletteIndex][1];
                BoxingGame.opponentPower = fighterStats[BoxingGame.difficulty][0];
                BoxingGame.opponentSpeed = fighterStats[BoxingGame.difficulty][1];
                BoxingGame.opponentStamina = fighterStats[BoxingGame.difficulty][2];
                break;

            // The circuit won screen awards a combo into slot 1 after difficulty 3 or slot 2 after
            // difficulty 6, shows its symbols in item 130 and returns at once.
            case 13:
                loadMiscImage();
                switch (BoxingGame.difficulty)
                {
                case 3:
                    // The threshold uses the running score plus this fight's points and bonus. For
                    // example 8700 plus 400 plus 300 gives 9400, above 9000, so trainer 1 gets
                    // comboTable[5], index 5 and level 6, shown as "* + <<"; at 9000 or less every
                    // trainer gets index 3 at level 5.
                    if (9000 < BoxingGame.highScore + BoxingGame.pointsScored + BoxingGame.bonusScore)
                    {
                        if (0 == BoxingGame.paletteIndex)
                        {
                            BoxingGame.comboInputs[1] = BoxingGame.comboTable[4];
                            BoxingGame.comboIndexes[1] = 4;
                            BoxingGame.comboLevels[1] = 6;
                        }
                        else if (1 == BoxingGame.paletteIndex)
                        {
                            BoxingGame.comboInputs[1] = BoxingGame.comboTable[5];
                            BoxingGame.comboIndexes[1] = 5;
                            BoxingGame.comboLevels[1] = 6;
                        }
                        else
                        {
                            BoxingGame.comboInputs[1] = BoxingGame.comboTable[6];
                            BoxingGame.comboIndexes[1] = 6;
                            BoxingGame.comboLevels[1] = 6;
                        }
                    }
                    else
                    {
                        BoxingGame.comboInputs[1] = BoxingGame.comboTable[3];
                        BoxingGame.comboIndexes[1] = 3;
                        BoxingGame.comboLevels[1] = 5;
                    }
                    setItemText(128, "You've Earned a New Combo!");
                    setItemText(130, comboSymbols[BoxingGame.comboIndexes[1]]);
                    return 1;

                case 6:
                    {
                        // Each trainer gets its own slot 2 combo: trainer 0 gets index 7, trainer
                        // 1 index 8, any other 9, all at level 7.
                        int comboIndex;

                        if (0 == BoxingGame.paletteIndex)
                        {
                            comboIndex = 7;
                        }
                        else if (1 == BoxingGame.paletteIndex)
                        {
                            comboIndex = 8;
                        }
                        else
                        {
                            comboIndex = 9;
                        }
                        BoxingGame.comboInputs[2] = BoxingGame.comboTable[comboIndex];
                        BoxingGame.comboIndexes[2] = (short) comboIndex;
                        BoxingGame.comboLevels[2] = 7;
                        setItemText(128, "You've Earned a New Combo!");
                        setItemText(130, comboSymbols[BoxingGame.comboIndexes[2]]);
                        return 1;
                    }

                case 8:
                    setItemText(128, "Paid Tha Cost To Be Da Boss.");
                    return 1;

                default:
                    return 1;
                }

            case 17:
                // The game over screen shows the running total in item 123.
                setItemText(123, "" + BoxingGame.highScore);
                break;

            case 18:
                // Activating the vs screen sets challengeFlag so the controls and tips screens
                // route back here, and loads the next opponent's head.
                challengeFlag = true;
                loadFighterHead();
                break;
            }
            return 1;

            //
            // These cases handle menu choice keys.
            //
        case WGT_EVENT_CHILD_CLICKED:
            switch (keyCode)
            {
            // A new game restarts the score and the first opponent, then opens trainer selection.
            case 101:
                deactivate();
                BoxingGame.highScore = 0;
                BoxingGame.difficulty = 0;
                new BoxingScreen(5);
                return 1;

            case 102:
                deactivate();
                new BoxingScreen(7);
                return 1;

            case 103:
                deactivate();
                new BoxingScreen(6);
                return 1;

            case 104:
                deactivate();
                // Choice 104 from stage 33 quits the MIDlet. From any other stage it opens
                // stage 33 first.
                if (stage == 33)
                {
                    Boxing.gameCanvas.quit();
                }
                else
                {
                    new BoxingScreen(33);
                }
                return 1;

            case 105:
                // Breaks out to the per-stage selection switch, where the main menu (stage 3)
                // loads the save.
                break;

            case 107:
                deactivate();
                // Leaving the fight for the main menu also clears savedGame, so options and help
                // then return to the main menu instead of the pause menu.
                BoxingGame.exitScreens();
                savedGame = false;
                new BoxingScreen(3);
                return 1;

            case 108:
                deactivate();
                new BoxingScreen(3);
                return 1;

            case 111:
                // Back is ignored on the results, champion match and circuit won stages; on every
                // other stage the screen is deactivated before the per-stage handling below.
                switch (stage)
                {
                case 8:
                case 9:
                case 12:
                case 13:
                    return 1;

                default:
                    deactivate();
                    switch (stage)
                    {
                    case 3:
                        // On the main menu deactivate is called a second time before stage 33
                        // opens.
                        deactivate();
                        new BoxingScreen(33);
                        return 1;

                    case 4:
                        // Backing out of the pause menu resumes the fight through resetFight on
                        // the shared game instance.
                        runGc();
                        BoxingGame.instance.resetFight();
                        return 1;

                    case 5:
                    case 17:
                    case 33:
                        new BoxingScreen(3);
                        return 1;

                    case 6:
                        // Leaving options stores the preferences, then joins help at the savedGame
                        // check below.
                        Boxing.savePrefs();
                        break;

                    case 7:
                        break;

                    // it returns to trainer selection unless it was opened from the main menu, a
                    // result screen or the save dialog, or a saved game is being resumed; then it
                    // clears resumeFlag and opens the main menu.
                    case 10:
                        // Leaving the match info screen
                        if (previousStage != 3 && previousStage != 9 && previousStage != 8 && previousStage != 11
                            && !resumeFlag)
                        {
                            new BoxingScreen(5);
                        }
                        else 
                        {
                            resumeFlag = false;
                            new BoxingScreen(3);
                        }
                        return 1;

                    case 11:
                        new BoxingScreen(previousStage);

                    // The combo log returns to the vs screen or the pause menu, whichever
                    // previousStage names.
                    case 19:
                        if (previousStage == 18)
                        {
                            new BoxingScreen(18);
                        }
                        else if (previousStage == 4)
                        {
                            new BoxingScreen(4);
                        }
                        return 1;

                    case 14:
                    case 15:
                    case 20:
                        // Under challengeFlag, controls return to the vs screen and clear the
                        // flag, and the first tips page returns to controls; otherwise all three
                        // stages return to help.
                        if (challengeFlag && stage == 14)
                        {
                            challengeFlag = false;
                            new BoxingScreen(18);
                        }
                        else if (challengeFlag && stage == 15)
                        {
                            new BoxingScreen(14);
                            // Runs after the constructor, which would otherwise leave
                            // previousStage at 15; with 18 the controls screen's selection handler
                            // opens the first tips page instead of help.
                            previousStage = 18;
                        }
                        else
                        {
                            new BoxingScreen(7);
                        }
                        return 1;

                    case 16:
                        // The second tips page steps back to the first.
                        new BoxingScreen(15);
                        return 1;

                    case 18:
                        // Backing out of the vs screen returns to match info.
                        new BoxingScreen(10);
                        return 1;

                    case 21:
                        // About pages 21 to 30 each step back one page, so stage n opens stage n
                        // minus 1; page 20 returns to help above.
                        new BoxingScreen(20);
                        return 1;

                    case 22:
                        new BoxingScreen(21);
                        return 1;

                    case 23:
                        new BoxingScreen(22);
                        return 1;

                    case 24:
                        new BoxingScreen(23);
                        return 1;

                    case 25:
                        new BoxingScreen(24);
                        return 1;

                    case 26:
                        new BoxingScreen(25);
                        return 1;

                    case 27:
                        new BoxingScreen(26);
                        return 1;

                    case 28:
                        new BoxingScreen(27);
                        return 1;

                    case 29:
                        new BoxingScreen(28);
                        return 1;

                    case 30:
                        new BoxingScreen(29);
                        return 1;

                    default:
                        // Unlisted stages go to the splash check and then the GameScreen handler.
                        break events;
                    }

                    // Reached only from options (6) and help (7), after the savedGame check
                    // decides between pause menu and main menu.
                    if (savedGame)
                    {
                        new BoxingScreen(4);
                    }
                    else
                    {
                        new BoxingScreen(3);
                    }
                    return 1;
                }

            case 112:
                // Choice 112 resumes the fight the same way back does on the pause menu.
                runGc();
                System.err.println("1...");
                deactivate();
                System.err.println("2...");
                BoxingGame.instance.resetFight();
                System.err.println("3...");
                return 1;

            case 113:
            case 120:
            case 124:
                // Starting a fight clears all three flags and replaces the menus with a new
                // BoxingGame kept in transition.
                runGc();
                BoxingGame.exitScreens();
                retryFlag = false;
                resumeFlag = false;
                challengeFlag = false;
                deactivate();
                transition = new BoxingGame(1, 0, 0, 128, 128, 0);
                return 1;

            case 114:
                deactivate();
                new BoxingScreen(15);
                return 1;

            case 115:
                deactivate();
                new BoxingScreen(14);
                return 1;

            case 125:
                // On the save dialog (11) the game is written and the next opponent follows: the
                // champion match for difficulties 2, 5 and 7, match info otherwise. On stages
                // other than 8, 9 and 11 the click passes to the per-stage selection switch.
                deactivate();
                if (stage != 9 && stage != 8)
                {
                    if (stage == 11)
                    {
                        writeSave();
                        switch (BoxingGame.difficulty)
                        {
                        case 2:
                        case 5:
                        case 7:
                            new BoxingScreen(12);
                            return 1;

                        default:
                            new BoxingScreen(10);
                            return 1;
                        }
                    }
                    break;
                }
                if (BoxingGame.difficulty == 8)
                {
                    new BoxingScreen(3);
                    break;
                }
                // From a results screen, difficulty 8 returns to the main menu and any other
                // difficulty opens the save dialog.
                new BoxingScreen(11);
                break;

            case 126:
                // Confirming a trainer gives slot 0 that trainer's starting combo at level 5, with
                // index equal to paletteIndex, and zeroes the inputs of slots 1 and 2, whose
                // indexes stay 255 from activation.
                if (stage == 5)
                {
                    for (int i = 1; i < 3; i++)
                    {
                        BoxingGame.comboInputs[i] = 0;
                    }
                    BoxingGame.comboInputs[0] = BoxingGame.comboTable[BoxingGame.paletteIndex];
                    BoxingGame.comboIndexes[0] = (short) BoxingGame.paletteIndex;
                    BoxingGame.comboLevels[0] = 5;
                }
                // Difficulties 2, 5 and 7 lead to the champion match announcement, 8 to the main
                // menu and others to match info; from the champion match itself (12) the click
                // always opens match info.
                if (stage != 12)
                {
                    switch (BoxingGame.difficulty)
                    {
                    case 2:
                    case 5:
                    case 7:
                        deactivate();
                        new BoxingScreen(12);
                        return 1;

                    case 8:
                        deactivate();
                        new BoxingScreen(3);
                        return 1;

                    default:
                        deactivate();
                        new BoxingScreen(10);
                        return 1;
                    }
                }
                deactivate();
                new BoxingScreen(10);
                return 1;

            case 129:
                deactivate();
                // After a win, difficulty 7 leads to game over (17); lower ones show the won
                // results (9).
                if (BoxingGame.difficulty != 7)
                {
                    new BoxingScreen(9);
                }
                else
                {
                    new BoxingScreen(17);
                }
                return 1;

            case 132:
                deactivate();
                new BoxingScreen(19);
                return 1;

            case 136:
                deactivate();
                new BoxingScreen(20);
                return 1;

            case 137:
                // Toggles 137 to 139 only flip flags and repaint; on stage 6 paintSelf rewrites
                // the music and vibrate labels from the new values.
                BoxingGame.soundEnabled = !BoxingGame.soundEnabled;
                Menu.repaintNeeded = true;
                repaint();
                return 1;

            case 138:
                BoxingGame.musicEnabled = !BoxingGame.musicEnabled;
                Menu.repaintNeeded = true;
                repaint();
                return 1;

            case 139:
                BoxingGame.vibrateEnabled = !BoxingGame.vibrateEnabled;
                Menu.repaintNeeded = true;
                repaint();
                return 1;

            default:
                // Unhandled item ids go to the splash check and then the GameScreen handler.
                break events;
            }

            // Reached only after choices 105 and 125 break out of the item switch; the current
            // stage then decides what confirming means.
            switch (stage)
            {
            case 3:
                // With no save the main menu starts a new game; otherwise readSave restores
                // difficulty, trainer, score and combos, and match info opens with resumeFlag set.
                if (!hasSaveRecord("save"))
                {
                    // Every new game resets the challenge mode score
                    BoxingGame.highScore = 0;
                    BoxingGame.difficulty = 0;
                    deactivate();
                    new BoxingScreen(5);
                }
                else
                {
                    readSave();
                    resumeFlag = true;
                    deactivate();
                    new BoxingScreen(10);
                }
                return 1;

            case 10:
                // Coming from a result screen or the save dialog marks the coming fight as resumed
                // before the vs screen opens.
                if (previousStage == 9
                    || previousStage == 8
                    || previousStage == 11)
                {
                    resumeFlag = true;
                }

                deactivate();
                new BoxingScreen(18);
                return 1;

            case 14:
                deactivate();
                // Controls opened from help go back to help; otherwise the tips pages follow.
                if (previousStage == 7)
                {
                    new BoxingScreen(7);
                }
                else
                {
                    new BoxingScreen(15);
                }
                return 1;

            case 15:
                deactivate();
                new BoxingScreen(16);
                return 1;

            case 16:
                if (retryFlag)
                {
                    // With retryFlag set from the vs screen, the fight starts through choice 120
                    // instead of opening help.
                    return handleEvent(WGT_EVENT_CHILD_CLICKED, 120, 1);
                }
                deactivate();
                new BoxingScreen(7);
                return 1;

            case 18:
                challengeFlag = true;
                retryFlag = true;
                // Before the first opponent (difficulty 0) the controls and tips screens come
                // first; later bouts start the fight at once through choice 120.
                if (BoxingGame.difficulty == 0)
                {
                    deactivate();
                    new BoxingScreen(14);
                    return 1;
                }
                return handleEvent(WGT_EVENT_CHILD_CLICKED, 120, 1);

            case 19:
                if (previousStage == 18)
                {
                    deactivate();
                    new BoxingScreen(18);
                }
                else if (previousStage == 4)
                {
                    deactivate();
                    new BoxingScreen(4);
                }
                return 1;

            case 20:
                // About pages advance one at a time from 20 to 30, and page 30 returns to help.
                deactivate();
                new BoxingScreen(21);
                return 1;

            case 21:
                deactivate();
                new BoxingScreen(22);
                return 1; 
	
            case 22:
                deactivate();
                new BoxingScreen(23);
                return 1; 
                
            case 23:
                deactivate();
                new BoxingScreen(24);
                return 1; 
                    
            case 24:
                deactivate();
                new BoxingScreen(25);
                return 1; 
                    
            case 25:
                deactivate();
                new BoxingScreen(26);
                return 1;

            case 26:
                deactivate();
                new BoxingScreen(27);
                return 1; 
	
            case 27:
                deactivate();
                new BoxingScreen(28);
                return 1; 
                 
            case 28:
                deactivate();
                new BoxingScreen(29);
                return 1; 
                    
            case 29:
                deactivate();
                new BoxingScreen(30);
                return 1;
            
            case 30:
                deactivate();
                new BoxingScreen(7);
                return 1;
                    
            case 32:
                deactivate();
                // With pendingReturn set the flag is cleared and the next opponent's screen opens,
                // the champion match for difficulties 2, 5 and 7 and match info otherwise; with
                // only sfxPending set the MIDlet quits.
                if (pendingReturn)
                {
                    pendingReturn = false;
                    if (stage != 3)
                    {
                        switch (BoxingGame.difficulty)
                        {
                        case 2:
                        case 5:
                        case 7:
                            new BoxingScreen(12);
                            return 1;

                        default:
                            new BoxingScreen(10);
                            return 1;
                        }
                    }
                    new BoxingScreen(3);
                }
                else if (sfxPending)
                {
                    Boxing.gameCanvas.quit();
                }
                return 1;

            default:
                return 1;
            }

        case WGT_EVENT_KEY_DOWN:
        case WGT_EVENT_KEY_SELECT:
            // Key down and select break out to the splash check, so any key press skips a splash
            // screen.
            break;

            //
            // Handle arrows by cycling trainers 
            //
        case WGT_EVENT_KEY_UP:
            // Left and right, or keys '4' and '6', cycle trainers only on the selection stage. Other
            // keys go to the base handler.
            if (5 == stage)
            {
                switch (keyCode)
                {
                case Canvas.LEFT:
                case '4':
                    cycleTrainer(-1);
                    break;

                case Canvas.RIGHT:
                case '6':
                    cycleTrainer(1);
                    break;

                default:
                    return super.handleEvent(type, keyCode, x);
                }
                // The trainer face, name, combo text and meters all change, so a full repaint is
                // requested.
                Menu.repaintNeeded = true;
                repaint();
                return 1;
            }
            return super.handleEvent(type, keyCode, x);

        case 516:
            // Event 516 is the splash timer path and advances only splash stages.
            advanceStage(keyCode, x);
            return 1;

            //
            // All other cases and events escape to the 
            // derived event manager.
            //
        default:
            return super.handleEvent(type, keyCode, x);
        }

        // Splash stages 0 to 2 advance on any key event that reaches here.
        if (stage <= 2)
        {
            advanceStage(0, 0);
            return 1;
        }

        return super.handleEvent(type, keyCode, x);
    }

    /**
     * Implements the paint event.
     */
    public synchronized void paintSelf(Graphics g)
    {
        // Nothing is drawn while inactive or until Menu.repaintNeeded is set. All drawing assumes
        // a 128 by 128 area, and several stages also rewrite menu item text here, so labels follow
        // the current state on every repaint.
        if (!active)
        {
            return;
        }

        if (Menu.repaintNeeded == false)
        {
            return;
        }

        if (stage <= 2)
        {
            // Splash stages get a plain white background; their content is not drawn here.
            g.setClip(0, 0, 128, 128);
            g.setColor(0xffffff);
            g.fillRect(0, 0, 128, 128);
        }
        else if (stage > 2)
        {
            //
            // Draw the tiled backdrop.
            //
            int yStart;
            int xStart;
            int xFinish;
            int yFinish;

            g.setClip(0, 0, 128, 128);
            // Fills the screen with 12 by 8 tiles cut from misc image column 39. The clip per tile
            // is what selects the source: at xStart 24 the image is drawn at x = -15, so image
            // columns 39 to 50 show. This gives 11 columns (the last clipped at the edge) and 16
            // rows.
            for (xStart = 0, xFinish = 128;
                 xStart < xFinish;
                 xStart += 12)
            {
                for (yStart = 0, yFinish = 128;
                     yStart < yFinish;
                     yStart += 8)
                {
                    g.setClip(xStart, yStart, 12, 8);
                    g.drawImage(BoxingGame.miscImage, xStart - 39, yStart, Graphics.TOP | Graphics.LEFT);
                }
            }

            //
            // Draw the selected trainer.
            //
            if (5 == stage)
            {
                // The combo text here matches comboSymbols entries 0 to 2, the starting combo that
                // choice 126 assigns to the same trainer.
                if (BoxingGame.paletteIndex == 0)
                {
                    setItemText(130, "* + *");
                }
                else if (BoxingGame.paletteIndex == 1)
                {
                    setItemText(130, "* * +");
                }
                else 
                {
                    setItemText(130, "+ * +");
                }
                g.setClip(10, 12, 20, 20);
                // Trainer faces sit side by side 20 pixels apart in the misc image; the 20 by 20
                // clip at (10, 12) selects one. For paletteIndex 2 the image is drawn at x = -30,
                // so image columns 40 to 59 show.
                g.drawImage(BoxingGame.miscImage, 10 - 20 * BoxingGame.paletteIndex, 4, Graphics.TOP | Graphics.LEFT);
                drawMeters(g, BoxingGame.miscImage, true);
            }

            //
            // Draw the fighter info
            //
            if (10 == stage)
            {
                // Match info draws the opponent name, record, head and meters, then returns before
                // the backdrop-only stages below.
                drawFighterInfo(g);
                drawMeters(g, BoxingGame.miscImage, false);
                return;
            }

            //
            // Draw the music and vibrate settings
            //
            if (6 == stage)
            {
                if (BoxingGame.musicEnabled)
                {
                    setItemText(138, "Music ON");
                }
                else
                {
                    setItemText(138, "Music OFF");
                }

                if (BoxingGame.vibrateEnabled)
                {
                    setItemText(139, "Vibrate ON");
                }
                else
                {
                    setItemText(139, "Vibrate OFF");
                }

                return;
            }
            
            //
            // Draw the face of the next fighter
            //
            if (18 == stage)
            {
                // The trainer face is drawn at x 29 with the same 20-pixel offset scheme as the
                // selection screen. headFrames[2] gives source x, source y, width and height of
                // the head frame, and the box is 2 pixels larger so a 1-pixel border surrounds it.
                g.setClip(29, 12, 20, 20);
                g.drawImage(BoxingGame.miscImage, 29 - 20 * BoxingGame.paletteIndex, 4, Graphics.TOP | Graphics.LEFT);
                drawBox(g, 79, 11, BoxingGame.headFrames[2][2] + 2, BoxingGame.headFrames[2][3] + 2, 0xffffff, 0x573106);
                g.setClip(80, 12, BoxingGame.headFrames[2][2], BoxingGame.headFrames[2][3]);
                g.drawImage(BoxingGame.headImage, 80 - BoxingGame.headFrames[2][0], 12 - BoxingGame.headFrames[2][1], Graphics.TOP | Graphics.LEFT);
                setItemText(131, fighterQuotes[BoxingGame.difficulty]);
                return;
            }
            //
            // Draw the newly attained combos
            //
            if (19 == stage)
            {	
                // 255 marks an empty slot. Slots 1 and 2 show entry 10 when empty, while an empty
                // slot 0 keeps whatever item 133 held.
                if (BoxingGame.comboIndexes[0] != 255)
                {
                    setItemText(133, comboSymbols[BoxingGame.comboIndexes[0]]);
                }
		
                if (BoxingGame.comboIndexes[1] != 255)
                {
                    setItemText(134, comboSymbols[BoxingGame.comboIndexes[1]]);
                }
                else
                {
                    setItemText(134, comboSymbols[10]);
                }
		
                if (BoxingGame.comboIndexes[2] != 255)
                {
                    setItemText(135, comboSymbols[BoxingGame.comboIndexes[2]]);
                }
                else
                {
                    setItemText(135, comboSymbols[10]);
                }
                return;
            }

            //
            // Draw the champion's head after the last fight
            //
            if (13 == stage)
            {
                // Only difficulty 8 draws here; difficulties 3 and 6 keep the combo text set when
                // the stage activated.
                switch (BoxingGame.difficulty)
                {
                case 3:
                    break;

                case 6:
                    break;

                case 8:
                    Menu menuItem;
                    menuItem = findById(121);
                    if (menuItem != null)
                    {
                        menuItem.handleEvent(WGT_EVENT_SET_VISIBLE, 0, 0);
                        menuItem.flags |= 0xc000;
                    }

                    // loadFighterHead only knows difficulties 0 to 7, so difficulty is set to 7
                    // just for that call and then restored to 8.
                    BoxingGame.difficulty = 7;
                    loadFighterHead();
                    BoxingGame.difficulty = 8;
                    // Centres the head on x 64: for a 30-pixel wide frame the box starts at 48 and
                    // the clip and head at 49.
                    drawBox(g, 64 - (BoxingGame.headFrames[2][2] >> 1) - 1, 15, BoxingGame.headFrames[2][2] + 2, BoxingGame.headFrames[2][3] + 2, 0xffffff, 0x573106);
                    g.setClip(64 - (BoxingGame.headFrames[2][2] >> 1), 16, BoxingGame.headFrames[2][2], BoxingGame.headFrames[2][3]);
                    g.drawImage(BoxingGame.headImage, 64 - (BoxingGame.headFrames[2][2] >> 1) - BoxingGame.headFrames[2][0], 16 - BoxingGame.headFrames[2][1], Graphics.TOP | Graphics.LEFT);
                }
                return; 
            }

            //
            // Draw the score and records
            //
            if (8 == stage || 9 == stage)
            {
                if (8 == stage)
                {
                    // At difficulty 8 a loss hides item 106 and shows a different taunt.
                    if (BoxingGame.difficulty == 8)
                    {
                        Menu menuItem;
                        menuItem = findById(106);
                        if (menuItem != null)
                        {
                            menuItem.handleEvent(WGT_EVENT_SET_VISIBLE, 0, 0);
                            menuItem.flags |= 0xc000;
                        }
                        setItemText(141, "Smacked Yo! Still just a chump.");
                    }
                    else
                    {
                        setItemText(141, "Loser! Your game is stale yo.");
                    }
                }

                // Items 123, 122 and 121 show running total, fight points and bonus; on a win the
                // total already includes this fight, added when the stage activated.
                setItemText(123, "" + BoxingGame.highScore);
                setItemText(122, "" + BoxingGame.pointsScored);
                setItemText(121, "" + BoxingGame.bonusScore);
                return;
            }

            //
            // Announce the gang leader
            //
            if (stage == 12)
            {
                // Only difficulties 2, 5 and 7 have an announcement; for other values item 127
                // keeps its text.
                switch (BoxingGame.difficulty)
                {
                case 2:
                    setItemText(127, "Yo Yo, it's the East Side's Gang Leader!  Check Yoself.");
                    return;

                case 5:
                    setItemText(127, "Yo Yo, it's the Dirty South's Gang Leader!  Check Yoself.");
                    return;

                case 7:
                    setItemText(127, "Yo Yo, it's the West Side's Gang Leader!  Check Yoself.");
                    return;
                }
            }
        }
    }

    public void advanceStage(int keyCode, int x)
    {
        // keyCode and x are not used; only splash stages react, and stage 2 leads to the main menu
        // (3).
        switch (stage)
        {
        case 0:
        case 1:
        case 2:
            deactivate();
            new BoxingScreen(stage + 1);
        }
    }

    //
    // UI Handlers
    //
    public void cycleTrainer(int increment)
    {
        // Wraps by a single add or subtract of 3, so steps of -3 to 3 stay in range: 0 with -1
        // gives 2, and 2 with +1 gives 0.
        int size;

        BoxingGame.paletteIndex += increment;
        size = 3;
        if (BoxingGame.paletteIndex < 0)
        {
            BoxingGame.paletteIndex += size;
        }
        if (BoxingGame.paletteIndex >= size)
        {
            BoxingGame.paletteIndex -= size;
        }
        setItemText(116, trainerNames[BoxingGame.paletteIndex]);
    }

    public void drawMeters(Graphics g, Image miscImage, boolean comboMode)
    {
        // Both modes fill rows in the order speed, power, third row: trainers have no third stat,
        // so that row is 0 and stays blank; opponents show stamina there.
        int[] numBlocks = new int[3];

        if (comboMode)
        {
            numBlocks[0] = trainerStats[BoxingGame.paletteIndex][0];
            numBlocks[1] = trainerStats[BoxingGame.paletteIndex][1];
            numBlocks[2] = 0;
            drawMeterBlocks(g, miscImage, numBlocks, true);
        }
        else 
        {
            numBlocks[0] = fighterStats[BoxingGame.difficulty][1];
            numBlocks[1] = fighterStats[BoxingGame.difficulty][0];
            numBlocks[2] = fighterStats[BoxingGame.difficulty][2];
            drawMeterBlocks(g, miscImage, numBlocks, false);
        }
    }

    public  void drawMeterBlocks(Graphics g, Image image, int[] numBlocks, boolean middle)
    {
        int xStart, yStart, rowIndex, i;

        // Each block is a 5 by 8 cut from misc image column 117, placed 5 pixels apart in rows 11
        // pixels apart. In trainer mode rows start at (84, 24), so 4 blocks on row 1 land at x 84,
        // 89, 94 and 99 with y 35; otherwise rows start at (78, 46).
        yStart = (middle ? 24 : 46);
        for (rowIndex = 0; rowIndex < 3; rowIndex++)
        {
            // Draw the middle meters at a different location than the right side meters
            xStart = (middle ? 84 : 78);
            for (i = 0; i < numBlocks[rowIndex]; i++)
            {
                g.setClip(xStart, yStart, 5, 8);
                g.drawImage(image, xStart - 117, yStart, Graphics.TOP | Graphics.LEFT);
                xStart += 5;
            }
            yStart += 11;
        }
    }

    public void drawFighterInfo(Graphics g)
    {
        // Uses the current difficulty for the name and record, so difficulty must be 0 to 7, and
        // headImage must already hold that opponent's head as loaded when stage 10 activates.
        setItemText(116, fighterNames[BoxingGame.difficulty]);
        setItemText(117, fighterRecords[BoxingGame.difficulty]);
        drawBox(g, 6, 23, BoxingGame.headFrames[2][2] + 2, BoxingGame.headFrames[2][3] + 2, 0xffffff, 0x573106);
        g.setClip(7, 24, BoxingGame.headFrames[2][2], BoxingGame.headFrames[2][3]);
        g.drawImage(BoxingGame.headImage, 7 - BoxingGame.headFrames[2][0], 24 - BoxingGame.headFrames[2][1], Graphics.TOP | Graphics.LEFT);
    }

    public void setItemText(int itemId, String text)
    {
        Menu menuItem;

        // Item ids absent from the current screen are ignored, so paint code can set labels
        // without checking which items a stage has.
        menuItem = findById(itemId);
        if (null != menuItem)
        {
            menuItem.setText(text);
        }
    }

    public static void drawBox(Graphics g, 
                               int xStart, 
                               int yStart, 
                               int width, 
                               int height, 
                               int fgcolor, 
                               int bgcolor)
    {
        // The clip extends 2 pixels beyond the box on each side. drawRect outlines width plus 1 by
        // height plus 1 pixels, so callers pass the content size plus 2 and an origin 1 pixel up
        // and left of the content.
        g.setClip(xStart - 2, yStart - 2, width + 4, height + 4);
        g.setColor(bgcolor);
        g.fillRect(xStart, yStart, width, height);
        g.setColor(fgcolor);
        g.drawRect(xStart, yStart, width, height);
    }

    //
    // Attempts to open a records store.  Returns true if it holds at
    // least one record, false if it is empty or the open failed.
    //
    public static boolean hasSaveRecord(String name)
    {
        RecordStore recordStore;

        try
        {
            // Opening without creation makes a missing store throw a RecordStoreException, which
            // is reported as false.
            recordStore = RecordStore.openRecordStore(name, false);
            if (0 == recordStore.getNumRecords())
            {
                recordStore.closeRecordStore();
                return false;
            }
            recordStore.closeRecordStore();
        }
        catch (RecordStoreException rse)
        {
            return false;
        }

        return true;
    }

    //
    // Attempts to write a game to the persistent store.
    //
    private boolean writeSave()
    {
        // progress is set to 1 for the duration of the save and reset to 0 on every exit path
        // below, including both failure returns.
        Boxing.gameCanvas.progress = 1;
        // progress starts at 1 and advanceProgress is called seven times below, reaching
        // progressMax 8 when the write completes.
        Boxing.gameCanvas.progressMax = 8;

        // Store some persistant data in a stream
        RecordStore recordStore;

        try
        {
            recordStore = RecordStore.openRecordStore("save", true);

            ByteArrayOutputStream byteStream;
            byteStream = new ByteArrayOutputStream();

            try
            {
                // Open up an output stream and write data to it

                DataOutputStream out;

                // The write order here is the record layout: difficulty byte, paletteIndex byte,
                // highScore int, three pairs of comboInputs int and comboIndexes short, then the
                // three comboLevels bytes.
                // readSave reads the same sequence, so any change must be made in both methods.
                out = new DataOutputStream(byteStream);

                // The record is 27 bytes: 1 for difficulty, 1 for trainer, 4 for the score, 3
                // times 6 for the combo inputs and indexes, and 3 for the levels.
                out.writeByte(BoxingGame.difficulty);
                // advanceProgress() is called between the writes so the progress bar moves while the
                // save is in progress.
                Boxing.gameCanvas.advanceProgress();

                out.writeByte(BoxingGame.paletteIndex);
                Boxing.gameCanvas.advanceProgress();

                out.writeInt(BoxingGame.highScore);
                Boxing.gameCanvas.advanceProgress();

                for (int i = 0; i < 3; i++)
                {
                    out.writeInt(BoxingGame.comboInputs[i]);
                    out.writeShort(BoxingGame.comboIndexes[i]);
                    Boxing.gameCanvas.advanceProgress();
                }
                for (int i = 0; i < 3; i++)
                {
                    out.writeByte(BoxingGame.comboLevels[i]);
                }
                Boxing.gameCanvas.advanceProgress();

                // Make sure to close the stream when finished

                out.close();
            }
            catch (IOException ioException)
            {
                Boxing.gameCanvas.progress = 0;
                return false;
            }

            // Get data from the stream and save it to the record store

            if (0 == recordStore.getNumRecords())
            {
                // In a new store the first added record gets id 1, the id that every later save
                // overwrites and readSave reads.
                recordStore.addRecord(byteStream.toByteArray(), 0, byteStream.size());
            }
            else
            {
                recordStore.setRecord(1, byteStream.toByteArray(), 0, byteStream.size());
            }
            recordStore.closeRecordStore();

        }
        catch (RecordStoreException recordException)
        {
            Boxing.gameCanvas.progress = 0;
            return false;
        }

        Boxing.gameCanvas.progress = 0;
        return true;
    }

    //
    // Attempts to read a game from the persistent store.
    //
    public boolean readSave()
    {
        // Uses the same progress range as writeSave, with one advance per field group read.
        Boxing.gameCanvas.progress = 1;
        Boxing.gameCanvas.progressMax = 8;

        RecordStore recordStore;

        try
        {
            recordStore = RecordStore.openRecordStore("save", false);

            if (0 == recordStore.getNumRecords())
            {
                recordStore.closeRecordStore();
                return false;
            }
            else
            {
                // Get data from the record store and put it in an input stream

                byte[] byteArray;
                // Reads record 1, the only record writeSave creates.
                byteArray = recordStore.getRecord(1);
                try
                {
                    ByteArrayInputStream byteStream;
                    byteStream = new ByteArrayInputStream(byteArray);

                    DataInputStream in;
                    in = new DataInputStream(byteStream);

                    // Fields are read in writeSave's order; readByte returns a signed value, which
                    // matches the small difficulty and trainer numbers written.
                    BoxingGame.difficulty = in.readByte();
                    Boxing.gameCanvas.advanceProgress();

                    BoxingGame.paletteIndex = in.readByte();
                    Boxing.gameCanvas.advanceProgress();

                    BoxingGame.highScore = in.readInt();
                    Boxing.gameCanvas.advanceProgress();

                    for (int i = 0; i < 3; i++)
                    {
                        BoxingGame.comboInputs[i] = in.readInt();
                        BoxingGame.comboIndexes[i] = in.readShort();
                        Boxing.gameCanvas.advanceProgress();
                    }
                    for (int i = 0; i < 3; i++)
                    {
                        BoxingGame.comboLevels[i] = in.readByte();
                    }

                    // Make sure to close the stream when finished

                    in.close();
                }
                catch (IOException ioException)
                {
                    // Fields read before the failure keep their new values; only the store is
                    // closed and false returned.
                    recordStore.closeRecordStore();
                    Boxing.gameCanvas.progress = 0;
                    return false;
                }
                recordStore.closeRecordStore();
            }

        }
        catch (RecordStoreException recordException)
        {
            Boxing.gameCanvas.progress = 0;
            return false;
        }

        Boxing.gameCanvas.progress = 0;
        return true;
    }

    public static void playSound(int index)
    {
        // The caller's index is passed on one higher, so 0 reaches Sound.play as 1.
        index++;
        sound.play(index);
    }

    public static void stopSound()
    {
        // Stops the single shared Sound instance used by playSound.
        sound.stop();
    }

    public static void emptyHook(int dummy)
    {
        // Intentionally does nothing
    }
}
