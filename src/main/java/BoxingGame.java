import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The boxing match: the player's gloves at the bottom of the screen against one opponent, until
 * one of the two is knocked out. It lives in the root widget list, takes the key focus and runs
 * on the canvas timer.
 */
public class BoxingGame
    extends Menu
{
    //
    // Prefs and flags.
    //
    public static boolean isReady;        // saved with the prefs
    public static boolean musicEnabled;
    public static boolean vibrateEnabled;
    public static boolean soundEnabled;   // choice 137
    public static boolean isExiting;      // the fight is paused behind the pause menu, or over

    //
    // Shared tables, from the first 2320 bytes of /sequences.bin (Boxing.loadSequences).
    //
    // The opponent body's sideways sway over a 17-tick cycle, a row per bodyType.
    public static byte[][] bodyOffsetX = new byte[10][17];
    // The scene's sideways shift (the player's lean) for each player frame, a row per trainer.
    public static byte[][] legOffsetX = new byte[3][18];
    // The screen position of each player frame's glove, a row per trainer.
    public static byte[][] armOffsetX = new byte[3][18];
    public static byte[][] armOffsetY = new byte[3][18];
    // The opponent legs' sideways shift for each of the 12 footwork frames, a row per legType.
    public static byte[][] legsShiftX = new byte[2][12];
    // The player's glove sprites in miscImage (x, y, w, h): trainer 0, 1 and 2.
    public static short[][] frameSetA = new short[18][4];
    public static short[][] frameSetB = new short[18][4];
    public static short[][] frameSetC = new short[18][4];
    // The opponent's leg sprites in miscImage for the 12 footwork frames: legType 0 and 1.
    public static short[][] legFrameSetA = new short[12][4];
    public static short[][] legFrameSetB = new short[12][4];
    // For each of the 19 opponent animations and its up to 15 steps: the body sprite (an index
    // into opponentFrames, -1 ends the animation), the step's length in ticks, and the body's
    // offset.
    public static byte[][] opponentAnimFrame = new byte[19][15];
    public static byte[][] opponentAnimDuration = new byte[19][15];
    public static byte[][] opponentOffsetX = new byte[19][15];
    public static byte[][] opponentOffsetY = new byte[19][15];
    // The opponent's body and glove sprites in miscImage (x, y, w, h).
    public static short[][] opponentFrames = new short[25][4];

    //
    // Per opponent tables, from its record of /sequences.bin (Boxing.loadSequence).
    //
    public static int bodyType;          // the row of bodyOffsetX
    public static int legType;           // legFrameSetA or B, and the row of legsShiftX
    // The head sprites in headImage (x, y, w, h); 2 is the one the menus show.
    public static short[][] headFrames = new short[17][4];
    // For each animation step: the head sprite (an index into headFrames).
    public static byte[][] frameIndexA = new byte[19][15];
    // The left and right glove sprites (indexes into opponentFrames).
    public static byte[][] animFrameA = new byte[19][15];
    public static byte[][] animFrameB = new byte[19][15];
    // What happens on the step: CUE_STRIKE or CUE_GUARD, else 0.
    public static byte[][] animCueTable = new byte[19][15];
    // How far the gloves stand out from the body's centre.
    public static byte[][] animBlendTable = new byte[19][15];
    // How far the gloves stand below the body's top.
    public static byte[][] animYOffset = new byte[19][15];

    //
    // Game state shared with the menus.
    //
    public static BoxingGame instance;
    public static Image miscImage;        // /boxingMisc.png: menu art and the fight's sprites
    public static Image headImage;        // the opponent's head sheet
    public static int difficulty;         // the opponent, 0 to 7; 8 once the circuit is won
    public static int paletteIndex;       // the trainer, 0 to 2
    public static int highScore;
    public static int pointsScored;
    public static int bonusScore;
    public static int[] comboInputs = new int[3];
    public static short[] comboIndexes = new short[3];
    public static int[] comboLevels = new int[3];
    // The ten combos as move bits: first move in bits 0-4, second in 5-9, third in 10-14.
    public static int[] comboTable = new int[10];
    public static int playerSpeed;
    public static int playerPower;
    public static int opponentPower;
    public static int opponentSpeed;
    public static int opponentStamina;

    // The player's moves, in the bit order of the combos: '*', '+', '<<', '>>', '++'.
    private static final int MOVE_JAB = 0;
    private static final int MOVE_HOOK = 1;
    private static final int MOVE_DODGE_LEFT = 2;
    private static final int MOVE_DODGE_RIGHT = 3;
    private static final int MOVE_UPPERCUT = 4;

    // The punches' base damage, by move; dodges deal none.
    private static final int[] moveDamage = { 2, 3, 0, 0, 4 };

    // The player's poses; a pose shows player frames 2 * pose (left glove) and 2 * pose + 1.
    private static final int POSE_GUARD = 0;
    private static final int POSE_HURT = 6;
    private static final int POSE_DOWN = 7;
    private static final int POSE_WIN = 8;

    // The opponent's animations.
    private static final int ANIM_IDLE = 0;
    private static final int ANIM_GUARD = 1;
    private static final int ANIM_HIT = 6;
    private static final int ANIM_BLOCKED = 7;
    private static final int ANIM_STAGGER = 8;
    private static final int ANIM_KO = 9;
    private static final int ANIM_WIN = 10;
    private static final int ANIM_TAUNT = 18;
    private static final int[] attackAnims = { 2, 3, 4, 5, 11, 12, 13, 14, 15, 16, 17 };

    private static final int CUE_STRIKE = 1;
    private static final int CUE_GUARD = 2;

    private static final int PLAYER_HEALTH = 60;
    // Ticks after the last move's recovery in which the next move still counts for a combo.
    private static final int COMBO_WINDOW = 8;
    // Ticks the last picture stays after a knock-out.
    private static final int KO_DELAY = 8;
    // The timer interval: under the canvas's 125 ms, so the fight ticks on every canvas tick.
    private static final int TICK = 100;

    private Random random = new Random();

    private int playerHealth;
    private int opponentHealth;
    private int opponentHealthMax;

    private int playerPose;
    private int playerTimer;
    /**
     * Written by the key handler and read by the tick, which may run on another thread. There is
     * one slot, so a second press before the next tick replaces the first.
     */
    private volatile int pendingMove = -1;
    private int comboHistory;
    private int comboTimer;

    private int anim;
    private int animStep;
    private int animTimer;
    private int swayPhase;
    private int legFrame;
    /**
     * -1 while the fight runs. Otherwise it counts down, and the tick that finds it at 0 ends the
     * fight.
     */
    private int finishTimer = -1;

    public BoxingGame(int id, int x, int y, int width, int height, int flags)
    {
        controlId = id;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.flags = flags;
        active = true;
        instance = this;
        isExiting = false;
        Menu.rootWidgets.addElement(this);

        // A new fight against opponent difficulty, with the stats that match info set.
        playerHealth = PLAYER_HEALTH;
        // Opponent health grows with stamina: stamina 3 gives 50.
        opponentHealthMax = 20 + 10 * opponentStamina;
        opponentHealth = opponentHealthMax;
        pointsScored = 0;
        bonusScore = 0;
        playerPose = POSE_GUARD;
        startAnim(ANIM_IDLE);

        Menu.requestFocus(this);
        GameController.schedule(this, TICK);
        GameController.setRepaintEnabled(true);
    }

    /**
     * Brings the fight back after the pause menu, which has loaded miscImage again.
     */
    public void resetFight()
    {
        if (null == headImage)
        {
            // The pause menu reloads only miscImage, so the head sheet dropped with it is loaded
            // here.
            BoxingScreen.loadFighterHead();
        }
        isExiting = false;
        Menu.requestFocus(this);
        GameController.setRepaintEnabled(true);
    }

    /**
     * Drops the fight's images while the pause menu is up.
     */
    public static void releaseImages()
    {
        miscImage = null;
        headImage = null;
    }

    /**
     * Ends the fight: it gives up the focus and leaves the timer and the root list.
     */
    public static void exitScreens()
    {
        if (null != instance)
        {
            Menu.releaseFocus(instance);
            instance.dispose();
            instance = null;
        }
    }

    public int handleEvent(int type, int keyCode, int key)
    {
        switch (type)
        {
        case WGT_EVENT_KEY_DOWN:
            // A key press: the move waits for the next tick.
            int move = keyMove(keyCode, key);
            if (move >= 0)
            {
                pendingMove = move;
            }
            // Every key press is consumed, whether or not it maps to a move, so none reaches the
            // base handler.
            return 1;

        case 517:
            // The right soft key pauses, as the canvas does when it is hidden.
            Boxing.gameCanvas.hideNotify();
            return 1;

        case 516:
            // There are no ticks while paused or over, so the fight stands still until resetFight
            // clears the flag.
            if (!isExiting)
            {
                tick();
            }
            return 1;
        }
        return super.handleEvent(type, keyCode, key);
    }

    private static int keyMove(int action, int key)
    {
        // action is matched against the canvas game actions and key against the keypad digits.
        // Either one selects the move, tested in this order.
        if (action == Canvas.FIRE || key == '5')
        {
            return MOVE_JAB;
        }
        if (action == Canvas.UP || key == '2')
        {
            return MOVE_HOOK;
        }
        if (action == Canvas.LEFT || key == '4')
        {
            return MOVE_DODGE_LEFT;
        }
        if (action == Canvas.RIGHT || key == '6')
        {
            return MOVE_DODGE_RIGHT;
        }
        if (action == Canvas.DOWN || key == '8')
        {
            return MOVE_UPPERCUT;
        }
        return -1;
    }

    private void tick()
    {
        // The wraps match the table widths: 17 sway columns and 12 footwork frames. They run
        // before the finish check, so the opponent keeps moving through a knock-out's delay.
        swayPhase = (swayPhase + 1) % 17;
        legFrame = (legFrame + 1) % 12;

        if (finishTimer >= 0)
        {
            advanceAnim();
            // This is a post-decrement, so a delay of 8 ends the fight on the ninth tick.
            if (0 == finishTimer--)
            {
                finishFight();
            }
            return;
        }

        // Counted down before the move check, so a pressed move can start on the very tick the
        // recovery ends.
        if (playerTimer > 0 && 0 == --playerTimer)
        {
            playerPose = POSE_GUARD;
        }
        if (comboTimer > 0 && 0 == --comboTimer)
        {
            comboHistory = 0;
        }
        // A move needs a free pose and a standing opponent. After a knock-out, presses are
        // ignored.
        if (0 == playerTimer && pendingMove >= 0 && opponentHealth > 0)
        {
            playerMove(pendingMove);
        }
        // Cleared even when unused, so a press during recovery is dropped rather than kept for
        // later.
        pendingMove = -1;

        advanceAnim();
    }

    private void playerMove(int move)
    {
        // A dodge or punch holds its pose for the recovery, shorter for a faster trainer.
        int recovery = 6 - playerSpeed;
        if (recovery < 1)
        {
            recovery = 1;
        }
        // Poses 1 to 5 are the moves in order. The uppercut, pose 5, shows player frames 10 and
        // 11.
        playerPose = 1 + move;
        playerTimer = recovery;

        if (0 != moveDamage[move])
        {
            // A guard cue on the opponent's current step blocks the punch with no damage or
            // points, though the punch still counts towards a combo.
            if (CUE_GUARD == animCueTable[anim][animStep])
            {
                startAnim(ANIM_BLOCKED);
            }
            else
            {
                // A hook with power 2 deals 3 + 2 = 5.
                hitOpponent(moveDamage[move] + playerPower);
                // An attack that has begun goes on through the punch.
                if (!isAttack(anim) && opponentHealth > 0)
                {
                    startAnim(ANIM_HIT);
                }
            }
        }

        // The last three moves, the oldest in the low bits, against the unlocked combos.
        comboHistory = (comboHistory >> 5) | ((1 << move) << 10);
        // The timer also runs during the recovery, so the next move must start within COMBO_WINDOW
        // ticks of the recovery's end or the history clears.
        comboTimer = recovery + COMBO_WINDOW;
        for (int i = 0; i < 3; i++)
        {
            // Slots holding 0 or 255 never match.
            if (0 != comboInputs[i] && 255 != comboInputs[i] && comboHistory == comboInputs[i])
            {
                // Cleared so a further combo needs three new moves. The break scores at most one
                // combo per move.
                comboHistory = 0;
                bonusScore += 100 * comboLevels[i];
                // This comes on top of the move's own damage: level 2 with power 3 adds 6.
                hitOpponent(comboLevels[i] * playerPower);
                if (opponentHealth > 0)
                {
                    startAnim(ANIM_STAGGER);
                }
                break;
            }
        }
    }

    private void hitOpponent(int damage)
    {
        // Once the opponent is down, no further damage or points count.
        if (opponentHealth <= 0)
        {
            return;
        }
        // 10 points per damage point, so a 5-damage hook scores 50.
        pointsScored += 10 * damage;
        opponentHealth -= damage;
        if (opponentHealth <= 0)
        {
            opponentHealth = 0;
            // With playerTimer at 0 the win pose never counts back down to guard.
            playerPose = POSE_WIN;
            playerTimer = 0;
            startAnim(ANIM_KO);
        }
    }

    private void hitPlayer()
    {
        // Either dodge avoids the punch.
        if (playerPose == 1 + MOVE_DODGE_LEFT || playerPose == 1 + MOVE_DODGE_RIGHT)
        {
            return;
        }
        if (vibrateEnabled)
        {
            Boxing.display.vibrate(200);
        }
        // Damage is 2 + 2 * power: power 3 takes 8, so 60 health lasts 8 hits.
        playerHealth -= 2 + 2 * opponentPower;
        if (playerHealth <= 0)
        {
            playerHealth = 0;
            playerPose = POSE_DOWN;
            playerTimer = 0;
            startAnim(ANIM_WIN);
            // Set here rather than when the animation ends: 16 gives 17 ticks before the lost
            // screen.
            finishTimer = KO_DELAY * 2;
            return;
        }
        playerPose = POSE_HURT;
        // The hurt pose replaces any recovery in progress and blocks moves for its 2 ticks.
        playerTimer = 2;
    }

    private static boolean isAttack(int animation)
    {
        for (int i = 0; i < attackAnims.length; i++)
        {
            if (attackAnims[i] == animation)
            {
                return true;
            }
        }
        return false;
    }

    private void startAnim(int animation)
    {
        anim = animation;
        animStep = 0;
        // Entering step 0 applies its cue at once, so an animation can strike on its first tick.
        enterStep();
    }

    private void enterStep()
    {
        animTimer = opponentAnimDuration[anim][animStep];
        // No strike lands once the player is down.
        if (CUE_STRIKE == animCueTable[anim][animStep] && playerHealth > 0)
        {
            hitPlayer();
        }
    }

    private void advanceAnim()
    {
        // A step lasts its duration in ticks, but at least one: 0 and 1 both last a single tick.
        if (--animTimer > 0)
        {
            return;
        }
        if (animStep + 1 < 15 && opponentAnimFrame[anim][animStep + 1] >= 0)
        {
            animStep++;
            enterStep();
            return;
        }

        // The animation is over: the last picture of a knock-out stays, else the opponent picks
        // what comes next.
        if (ANIM_KO == anim || ANIM_WIN == anim)
        {
            // Holding the timer at 1 brings every later tick back here, so the last step stays.
            animTimer = 1;
            // ANIM_WIN already set its longer delay in hitPlayer. The check also keeps the
            // knock-out delay from restarting on every tick.
            if (ANIM_KO == anim && finishTimer < 0)
            {
                finishTimer = KO_DELAY;
            }
            return;
        }
        // A faster opponent attacks more often; the rest of the time it guards, taunts or waits.
        int r = random.nextInt(12);
        // Out of 12 with speed 2: 0-2 attack, 3-5 guard, 11 taunts and 6-10 idle. From speed 8 the
        // guard range takes 11 and the taunt never comes.
        if (r < opponentSpeed + 1)
        {
            startAnim(attackAnims[random.nextInt(attackAnims.length)]);
        }
        else if (r < opponentSpeed + 4)
        {
            startAnim(ANIM_GUARD);
        }
        else if (r == 11)
        {
            startAnim(ANIM_TAUNT);
        }
        else
        {
            startAnim(ANIM_IDLE);
        }
    }

    private void finishFight()
    {
        // The fight stays in the root list until a results screen ends it; it no longer ticks.
        isExiting = true;
        GameController.setRepaintEnabled(false);
        if (playerHealth <= 0)
        {
            new BoxingScreen(8);
            return;
        }
        // Each point of health left adds 10: 40 left gives 400.
        bonusScore += 10 * playerHealth;
        difficulty++;
        // Wins that take difficulty to 3, 6 or 8 open stage 13, the circuit screen, instead of the
        // results stage 9.
        if (3 == difficulty || 6 == difficulty || 8 == difficulty)
        {
            new BoxingScreen(13);
        }
        else
        {
            new BoxingScreen(9);
        }
    }

    public void paintSelf(Graphics g)
    {
        // Each image is read once, so releaseImages running between the check and the draws cannot
        // hand drawImage a null.
        Image misc = miscImage;
        Image heads = headImage;
        if (isExiting || null == misc || null == heads)
        {
            return;
        }

        // The ring: crowd, ropes and canvas.
        g.setClip(0, 0, 128, 128);
        g.setColor(0x202040);
        g.fillRect(0, 0, 128, 128);
        g.setColor(0x3a6ea5);
        g.fillRect(0, 84, 128, 44);
        g.setColor(0xd02020);
        for (int rope = 0; rope < 3; rope++)
        {
            g.fillRect(0, 46 + 12 * rope, 128, 2);
        }

        short[][] playerFrames = (0 == paletteIndex) ? frameSetA : (1 == paletteIndex) ? frameSetB : frameSetC;
        int left = 2 * playerPose;
        // The lean comes from the player's left-glove frame and shifts the whole opponent with it.
        int lean = legOffsetX[paletteIndex][left];

        // The opponent: legs, body, head, then gloves, all centred on the body. The tick may
        // have just changed the animation, so a step past its end shows the first.
        int anim = this.anim;
        int step = animStep;
        if (opponentAnimFrame[anim][step] < 0)
        {
            step = 0;
        }
        short[] body = opponentFrames[opponentAnimFrame[anim][step]];
        // 64 is the middle of the 128 px area. Sway and the step's offset move the body from
        // there.
        int centreX = 64 + lean + bodyOffsetX[bodyType][swayPhase] + opponentOffsetX[anim][step];
        int bodyY = 44 + opponentOffsetY[anim][step];
        short[] legs = (0 == legType) ? legFrameSetA[legFrame] : legFrameSetB[legFrame];
        // The legs hang from the body's bottom, overlapping it by 2 px, centred and then shifted
        // by legsShiftX.
        drawFrame(g, misc, legs, centreX - legs[2] / 2 + legsShiftX[legType][legFrame], bodyY + body[3] - 2);
        drawFrame(g, misc, body, centreX - body[2] / 2, bodyY);
        short[] head = headFrames[frameIndexA[anim][step]];
        drawFrame(g, heads, head, centreX - head[2] / 2, bodyY - head[3] + 4);
        short[] gloveL = opponentFrames[animFrameA[anim][step]];
        short[] gloveR = opponentFrames[animFrameB[anim][step]];
        int gloveY = bodyY + animYOffset[anim][step];
        // The left glove's right edge sits animBlendTable left of the centre, and the right glove
        // starts the same distance right of it.
        drawFrame(g, misc, gloveL, centreX - animBlendTable[anim][step] - gloveL[2], gloveY);
        drawFrame(g, misc, gloveR, centreX + animBlendTable[anim][step], gloveY);

        // The player's gloves.
        for (int frame = left; frame <= left + 1; frame++)
        {
            drawFrame(g, misc, playerFrames[frame], armOffsetX[paletteIndex][frame], armOffsetY[paletteIndex][frame]);
        }

        // Health: the player's bar on the left, the opponent's on the right.
        drawBar(g, misc, 4, 32, playerHealth, PLAYER_HEALTH);
        drawBar(g, misc, 74, 28, opponentHealth, opponentHealthMax);
    }

    private static void drawFrame(Graphics g, Image image, short[] frame, int x, int y)
    {
        // The clip is the sprite's destination rectangle. The whole sheet is drawn shifted so only
        // the sprite at (frame[0], frame[1]) shows, and the clip stays set after the call.
        g.setClip(x, y, frame[2], frame[3]);
        g.drawImage(image, x - frame[0], y - frame[1], Graphics.TOP | Graphics.LEFT);
    }

    private static void drawBar(Graphics g, Image image, int x, int sourceY, int value, int max)
    {
        // Reset first, because drawFrame leaves its clip behind.
        g.setClip(0, 0, 128, 128);
        g.setColor(0x000000);
        g.fillRect(x - 1, 3, 52, 6);
        // Integer division: 30 of 60 fills 25 px, and zero health gives width 0, so only the black
        // frame shows.
        g.setClip(x, 4, 50 * value / max, 4);
        g.drawImage(image, x, 4 - sourceY, Graphics.TOP | Graphics.LEFT);
    }
}
