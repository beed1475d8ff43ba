/*
 * Serves as the game's only full-screen canvas: paint draws a progress bar while progress is above
 * zero and otherwise lets Menu paint every widget. A java.util.Timer calls dispatchTimers every
 * 125 ms, which fires the Menu handlers registered through schedule, then repaints if
 * repaintEnabled is set. Key presses, releases and repeats are converted to game actions and
 * passed to Menu.dispatchEvent.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class GameController extends FullCanvas
{

	public Boxing owner;

	public static boolean dirty = false;
	public static boolean repaintEnabled = false;

	private Timer timer;
	private static boolean initialized = false;
	private static Command okCommand = null;
	private static Command exitCommand = null;

	public int progress = 0; // progress steps completed
	public int progressMax = 1; // maximum value

	private static String label = null;

	// list of timers
	private static int count = 0;
	/**
	 * Parallel timer tables: slot i pairs handlers[i] with its interval and last fire time; only
	 * the first count slots are live, and schedule ignores any registration beyond eight.
	 */
	private static int[] intervals = new int[8];
	private static long[] lastTimes = new long[8];
	private static Menu[] handlers = new Menu[8];

	protected void hideNotify ()
	{
		if ((BoxingScreen.stage == 3)
				&& BoxingGame.musicEnabled)
		{
			BoxingScreen.stopSound ();
		}

		// isExiting is set before the teardown so a second hide does not release images or build
		// the screen again.
		if (null != BoxingGame.instance && !BoxingGame.isExiting)
		{
			System.gc ();
			BoxingGame.isExiting = true;
			GameController.setRepaintEnabled (false);
			BoxingGame.releaseImages ();
			new BoxingScreen (4);
		}
	}

	protected void showNotify ()
	{
		if ((BoxingScreen.stage == 3)
				&& BoxingGame.musicEnabled)
		{
			BoxingScreen.playSound (-1);
		}

		Menu.repaintNeeded = true;
		Menu.enabled = true;
		repaint ();
		// MicroEmulator calls showNotify before the canvas is current, where serviceRepaints
		// throws and ends its event thread; it repaints the canvas itself right after.
		if (isShown ())
			serviceRepaints ();
	}

	public GameController (Boxing owner)
	{
		this.owner = owner;
		timer = new Timer ();
		TimerTask task = new TimerTask ()
		{
			public void run ()
			{
				// Runtime exceptions are swallowed because one escaping from run would cancel the
				// java.util.Timer and stop all later ticks.
				try
				{
					GameController.dispatchTimers ();
					if (repaintEnabled)
						repaint ();
				}
				catch (RuntimeException ex)
				{
				}
			}
		};
		timer.schedule (task, 125, 125);
	}

	public void advanceProgress ()
	{
		progress++;
		// serviceRepaints completes the repaint before returning, so each progress step is drawn
		// before the caller continues.
		this.repaint (0, 0, getWidth (), getHeight ());
		this.serviceRepaints ();
	}

	private void drawProgress (Graphics g)
	{
		int filledWidth;
		int barX = 5;
		int barBottom = getHeight () - 4;

		g.setColor (0x00000000);
		g.setClip (barX, barBottom - 10, getWidth () - 10, 10);
		g.fillRect (barX, barBottom - 10, getWidth () - 10, 10);
		g.setColor (0x00FFFFFF);
		g.fillRect (barX + 2, barBottom - 8, getWidth () - 10 - 4, 6);

		// A 176-pixel-wide canvas gives a 162-pixel track; progress 3 of 8 fills 162*3/8 = 60
		// pixels, and the clamp keeps progress beyond progressMax from overrunning the track.
		filledWidth = ((getWidth () - 10 - 4) * progress) / progressMax;
		if (filledWidth > getWidth () - 10 - 4)
			filledWidth = getWidth () - 10 - 4;

		g.setColor (0x00FF0000);
		g.fillRect (barX + 2, barBottom - 8, filledWidth, 6);
	}

	public void paint (Graphics g)
	{
		if (progress > 0)
			drawProgress (g);
		else
			Menu.paintAll (g);
	}

	protected void keyPressed (int keyCode)
	{
		// Keys -6 and -7 first send their extra select or 517 event, then every key also gets the
		// ordinary key-down event below.
		if (keyCode == -6)
		{
			Menu.dispatchEvent (null, Menu.WGT_EVENT_KEY_SELECT,
					getGameAction (keyCode), 0);
		}
		else if (keyCode == -7)
		{
			Menu.dispatchEvent (null, 517,
					getGameAction (keyCode), 0);
		}
		Menu.dispatchEvent (null, Menu.WGT_EVENT_KEY_DOWN, getGameAction (keyCode),
				keyCode);
	}

	protected void keyReleased (int keyCode)
	{
		Menu.dispatchEvent (null, Menu.WGT_EVENT_KEY_UP, getGameAction (keyCode),
				keyCode);
	}

	protected void keyRepeated (int keyCode)
	{
		Menu.dispatchEvent (null, 515, getGameAction (keyCode),
				keyCode);
	}

	public static void setRepaintEnabled (boolean enabled)
	{
		repaintEnabled = enabled;
	}

	public void clearDirty ()
	{
		dirty = false;
	}

	// signal owning MIDlet to exit
	public void quit ()
	{
		if (null != owner)
			owner.exit ();
	}

	// register a timer
	public static void schedule (Menu obj, int interval)
	{
		if (count >= 8)
			return;

		lastTimes[count] = System.currentTimeMillis ();
		intervals[count] = interval;
		handlers[count] = obj;
		count++;
	}

	// process timer events
	public static void dispatchTimers ()
	{
		if (0 == count)
			return;

		long currentTime = System.currentTimeMillis ();

		for (int i = 0; i < count; ++i)
		{
			long elapsed = currentTime - lastTimes[i];
			// A handler fires only once more than its interval has passed, checked on 125 ms
			// ticks; with interval 200 it fires at the 250 ms tick, then every 250 ms, receiving
			// the elapsed time as its first parameter.
			if (elapsed > intervals[i])
			{
				handlers[i].handleEvent (516, (int) elapsed, intervals[i]);
				lastTimes[i] = currentTime;
			}
		}
	}

	// unregister a timer
	public static void unschedule (Menu obj)
	{
		// find the element
		for (int i = 0; i < count; ++i)
		{
			if (handlers[i] == obj)
			{
				int len = count - (i + 1);
				if (len > 0)
				{
					System.arraycopy (intervals, i + 1, intervals, i, len);
					System.arraycopy (lastTimes, i + 1, lastTimes, i, len);
					System.arraycopy (handlers, i + 1, handlers, i, len);
				}
				// Stepping i back rechecks the slot the shift just filled, so every registration
				// of obj is removed, not only the first.
				i--;
				count--;
			}
		}
	}

}
