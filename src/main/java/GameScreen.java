import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A screen that holds child controls, moves key focus among them, and can build its controls from
 * a resource.
 */
public class GameScreen extends Menu
{
	private Menu focusedChild = null;
	public int activeIndex = -1;

	public GameScreen ()
	{
	}

	// event handler
	public int handleEvent (int eventid, int param1, int param2)
	{
		switch (eventid)
		{
		// Focus and blur, as sent by setFocus.
		case WGT_EVENT_FOCUS:
		case WGT_EVENT_BLUR:
			// pass focus changes on to the focused child
			if (null != focusedChild)
				focusedChild.handleEvent (eventid, param1, param2);
			break;

		case WGT_EVENT_KEY_DOWN:
		case WGT_EVENT_KEY_UP:
		case 515:
		case 517:
		case WGT_EVENT_KEY_SELECT:

			// While inactive, key events are consumed here and never reach the base handler.
			if (!active)
				return 1;

			if (eventid == WGT_EVENT_KEY_DOWN)
			{
				// check directional input
				if (0 != (flags & 1))
				{
					if (param1 == Canvas.UP || param2 == '2')
					{
						moveFocus (0, -1);
						return 1;
					}
					else if (param1 == Canvas.DOWN || param2 == '8')
					{
						moveFocus (0, 1);
						return 1;
					}
				}

				if (0 != (flags & 2))
				{
					if (param1 == Canvas.LEFT || param2 == '4')
					{
						moveFocus (-1, 0);
						return 1;
					}
					else if (param1 == Canvas.RIGHT || param2 == '6')
					{
						moveFocus (1, 0);
						return 1;
					}
				}
			}
			else if (eventid == 517)
			{
				// When activeIndex is set, 517 is re-sent as 265 carrying that index, instead of
				// going to the focused child.
				if (activeIndex != -1)
					return handleEvent (WGT_EVENT_CHILD_CLICKED, activeIndex, 0);
			}

			// dispatch event to active child
			if (null != focusedChild)
				return focusedChild.handleEvent (eventid, param1, param2);
			break;
		}

		return super.handleEvent (eventid, param1, param2);
	}

	// paint event handler
	public void paintSelf (Graphics g)
	{
		// 0x00FF00FF means no background is painted.
		if (0x00FF00FF != backgroundColor)
		{
			// paint the background color
			g.setColor (backgroundColor);
			g.fillRect (x, y, width, height);
		}
	}

	// set the focus to a specific child (null for no focus)
	protected void setFocus (Menu c)
	{
		if (null != focusedChild) // de-focus old child
			focusedChild.handleEvent (WGT_EVENT_BLUR, 0, 0);

		// set new focus
		focusedChild = c;

		if (null != focusedChild) // give focus to new child
			focusedChild.handleEvent (WGT_EVENT_FOCUS, 0, 0);
	}

	// move the focus in a specific direction
	protected void moveFocus (int xdir, int ydir)
	{
		// if no one has the focus, give it to the first one we find
		if (null == focusedChild)
		{
			Enumeration e = children.elements ();
			Menu c;
			while (e.hasMoreElements ())
			{
				c = (Menu) e.nextElement ();
				// Children with any of the 0xD000 flag bits set never take focus.
				if (0 == (c.flags & 0xD000))
				{
					setFocus (c);
					return;
				}
			}
			return;
		}

		// compute a point in the proximity of the focused object
		// in the direction specified to move
		int xmid = focusedChild.x + (xdir * focusedChild.width);
		int ymid = focusedChild.y + (ydir * focusedChild.height);

		// prefer neighbors which are aligned with the current focus
		int bestdist = 10000;
		int secdist = 0;
		Menu best = null;
		if (0 != xdir)
			secdist = focusedChild.width;
		else if (0 != ydir)
			secdist = focusedChild.height;
		// Level 0 searches with alignment. Level 1 searches again from the far screen edge. Level
		// 2 drops the cross-axis distance and the secdist limit. After that the focus stays put.
		int level = 0;

		while (true)
		{
			// get the first child
			Enumeration e = children.elements ();
			// focusedChild must be one of the children, or this scan runs past the end.
			Menu c = (Menu) e.nextElement ();

			// find the focused item
			while (c != focusedChild)
				c = (Menu) e.nextElement ();

			do
			{
				// loop to the start;
				if (!e.hasMoreElements ())
					e = children.elements ();
				c = (Menu) e.nextElement ();

				if (c == focusedChild)
					break;
				if (null == c || 0 != (c.flags & 0xD000))
					continue;

				// get the distance metric to this neighbor
				int dist = 0;
				boolean wraparound = false;

				if (0 != xdir)
				{
					int adjdist = c.x - xmid;
					if ((adjdist < 0 && xdir < 0) || (adjdist > 0 && xdir > 0))
						wraparound = true;
					dist = Math.abs (adjdist);
					if (level < 2)
						dist += Math.abs (c.y - ymid);
				}

				if (0 != ydir)
				{
					int adjdist = c.y - ymid;
					if ((adjdist < 0 && ydir < 0) || (adjdist > 0 && ydir > 0))
						wraparound = true;
					dist += Math.abs (adjdist);
					if (level < 2)
						dist += Math.abs (c.x - xmid);
				}

				// remember the best candidate found so far
				if ((dist < secdist) || (wraparound && dist < bestdist))
				{
					best = c;
					if (secdist > dist)
						secdist = dist;

					bestdist = dist;
				}
			}
			while (null != c);

			if (null == best)
			{
				// didn't find anyone, start the search from the opposite
				// side of the focus in the direction of movement
				if (0 == level)
				{
					// Moving right restarts the probe at x=0, and moving left restarts it at the
					// canvas width. The other axis keeps the focus's position.
					if (xdir > 0)
						xmid = 0;
					else if (xdir < 0)
						xmid = Boxing.gameCanvas.getWidth ();
					if (ydir > 0)
						ymid = 0;
					else if (ydir < 0)
						ymid = Boxing.gameCanvas.getHeight ();
				}
				else if (1 == level)
				{
					// last ditch, no alignment
					secdist = 10000;
				}
				else
				{
					break;
				}
				level++;
			}
			if (null != best)
				break;
		}

		// shift focus to our final candidate
		if (null != best)
			setFocus (best);
	}

	/**
	 * Each child gets event 263 before this screen does. The first focusable child is assigned
	 * directly, without a 258 event.
	 */
	public void activate ()
	{
		if (null == children)
			return;

		// find the first available focus target
		focusedChild = null;
		Enumeration e = children.elements ();

		while (e.hasMoreElements ())
		{
			Menu c = (Menu) e.nextElement ();
			c.handleEvent (WGT_EVENT_ACTIVATE, 0, 0);

			if (null == focusedChild && 0 == (c.flags & 0xD000))
				focusedChild = c;
		}

		// run activation event
		handleEvent (WGT_EVENT_ACTIVATE, 0, 0);
		Menu.requestFocus (this);

		// mark as active
		active = true;
		repaint ();
	}

	// deactivate and unload this screen
	public void deactivate ()
	{
		// mark as inactive
		active = false;

		// defocus any focused child
		if (null != focusedChild)
		{
			// Order matters: the child loses focus and 264 is sent before focus is released and
			// the screen disposed.
			focusedChild.handleEvent (WGT_EVENT_BLUR, 0, 0);
			focusedChild = null;
		}

		// send deactivation event
		handleEvent (264, 0, 0);
		Menu.releaseFocus (this);
		dispose ();

		// we've deleted the screen, attempt to cleanup unused resources
		System.gc ();
		repaint ();
	}

	// find a child by ID
	public Menu findById (int id)
	{
		Enumeration e = children.elements ();
		Menu c;
		while (e.hasMoreElements ())
		{
			c = (Menu) e.nextElement ();
			if (c.controlId == id)
				return c;
		}
		// Returns the first child with a matching id, or null.
		return null;
	}

	public int readInt (byte[] b, int offset)
	{
		// Big-endian: bytes {0, 0, 1, 2} give 258. Each mask drops the sign bits of the widened
		// byte.
		return (0xFF000000 & (b[offset + 0] << 24))
				| (0x00FF0000 & (b[offset + 1] << 16))
				| (0x0000FF00 & (b[offset + 2] << 8))
				| (0x000000FF & (b[offset + 3]));
	}

	// constructor
	public GameScreen (Menu parent, String resourcePath, String screenName, boolean loadingScreen)
	{
		// Resource layout: an int of flags, an int control count, and unsigned bytes x, y, width
		// and height, with the size clamped to the canvas. Each control then has a 21-byte header
		// followed by a UTF string.
		this.parent = parent;
		controlId = 1;
		focusedChild = null;
		backgroundColor = 0x00000000;

		DataInputStream dis;
		if (null != (dis = openEntry (resourcePath, screenName)))
		{
			try
			{
				// parse the screen header
				flags = dis.readInt ();
				int numctls = dis.readInt ();
				x = 0x000000FF & dis.readByte ();
				y = 0x000000FF & dis.readByte ();
				width = 0x000000FF & dis.readByte ();
				height = 0x000000FF & dis.readByte ();
				if (width > Boxing.gameCanvas.getWidth ())
					width = Boxing.gameCanvas.getWidth ();
				if (height > Boxing.gameCanvas.getHeight ())
					height = Boxing.gameCanvas.getHeight ();

				if (loadingScreen)
				{
					// One step for the header plus one per control, so 5 controls give 6 steps.
					Boxing.gameCanvas.progressMax = numctls + 1;
					Boxing.gameCanvas.advanceProgress ();
				}

				byte[] buf = new byte[21];
				// parse out the controls
				for (int i = 0; i < numctls; i++)
				{
					dis.readFully (buf, 0, 21);
					int id = readInt (buf, 0);
					// These locals shadow the screen's flags, width and height. The screen fields
					// keep the header values.
					int flags = readInt (buf, 4);
					int color = readInt (buf, 8);
					int align = readInt (buf, 12);
					byte type = buf[16];
					int xpos = 0x000000FF & buf[17];
					int ypos = 0x000000FF & buf[18];
					int width = 0x000000FF & buf[19];
					int height = 0x000000FF & buf[20];

					// Type 0 is a caption in the default color, 1 is text, and 2 is an image path.
					// Any other type reads only the 21-byte header.
					switch (type)
					{
					case 0:
					{
						String caption = dis.readUTF ();
						new Menu (this, id, xpos, ypos, width, height, flags,
								color, align, defaultColor, caption);
					}
						break;

					case 1:
					{
						String txt = dis.readUTF ();
						new Menu (this, id, xpos, ypos, width, height, flags,
								color, align, txt);
					}
						break;

					case 2:
					{
						String path = dis.readUTF ();
						new Menu (this, id, xpos, ypos, width, height, flags,
								Boxing.loadImage (path), align);
					}
						break;
					}

					if (loadingScreen)
						Boxing.gameCanvas.advanceProgress ();
				}

				dis.close ();
			}
			catch (IOException ioe)
			{
				// A read failure zeroes the screen geometry. Controls built before it remain.
				flags = 0;
				width = 0;
				height = 0;
				x = 0;
				y = 0;
			}
		}
		else // default size
		{
			flags = 0;
			width = 0;
			height = 0;
			x = 0;
			y = 0;
		}

		if (loadingScreen)
			Boxing.gameCanvas.progress = 0;
	}
}
