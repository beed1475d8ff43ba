/*
 * Starts the game as a MIDlet: on first start it installs the shared display and canvas, sets up
 * fonts, loads or creates stored preferences, reads animation tables from a bundled binary
 * resource into static arrays of BoxingGame, then builds the first screen. Preferences are three
 * booleans kept in record 1 of the "prefs" record store. savePrefs drives the canvas progress bar
 * while writing, so gameCanvas must exist before it is called. The sequences resource holds a
 * 2320-byte shared header followed by fixed 1848-byte blocks, one per index, which loadSequence
 * reads on demand.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Boxing extends MIDlet
{
	/**
	 * Set once by startApp and used by loadImage for its error alert, so loadImage must not run
	 * before startApp.
	 */
	public static Display display;

	// character widths of the font image
	public final byte charWidths[] = { 5, 7, 9, 10, 10, 10, 3, 6, 6, 10, 10, 5,
	5, 3, 6, 8, 6, 8, 8, 8, 8, 8, 8, 8, 8, 4, 10, 6, 10, 6, 10, 10, 10, 8, 8,
	8, 8, 7, 9, 8, 4, 7, 8, 7, 10, 8, 9, 8, 9, 8, 8, 8, 8, 10, 10, 8, 8, 7, 8,
	8, 8, 8, 8, 6, 8, 8, 4, 6, 7, 4, 10, 8, 8, 8, 8, 6, 8, 6, 8, 9, 10, 8, 8,
	7 };

	// game controller
	public static GameController gameCanvas;

	/** Called when the MIDlet is started. */
	public void startApp ()
	{
		// Suite Start
		if (null != display)
			return;

		// Startup runs only once: a non-null display means it already ran, so a resume after
		// pauseApp returns early and keeps the existing canvas and state.
		display = Display.getDisplay (this);

		// set up the game controller
		gameCanvas = new GameController (this);
		// gameCanvas is assigned before savePrefs below can run, since savePrefs sets its progress
		// fields and repaints through it.
		display.setCurrent (gameCanvas);

		// Init fonts
		Menu.setFontResources ("/font2.png", 10, 11, 0, charWidths, "/font2.png",
				10, 11, 0, charWidths);

		// load prefs
		if (!BoxingScreen.hasSaveRecord ("prefs"))
		{
			// create fresh prefs
			BoxingGame.isReady = false;
			// First-run defaults are written at once so the next start takes the loadPrefs path.
			BoxingGame.musicEnabled = true;
			BoxingGame.vibrateEnabled = true;
			savePrefs ();
		}
		else
		{
			// use existing prefs
			loadPrefs ();
		}

		// Load Sequence Data
		loadSequences ();

		// Stops the 125 ms timer from repainting the canvas until setRepaintEnabled turns it back
		// on.
		GameController.setRepaintEnabled (false);
		BoxingGame.comboTable[0] = 1089;
		BoxingGame.comboTable[1] = 2081;
		BoxingGame.comboTable[2] = 2082;
		BoxingGame.comboTable[3] = 1090;
		BoxingGame.comboTable[4] = 8257;
		BoxingGame.comboTable[5] = 4161;
		BoxingGame.comboTable[6] = 8226;
		BoxingGame.comboTable[7] = 16642;
		BoxingGame.comboTable[8] = 16513;
		BoxingGame.comboTable[9] = 16514;
		new BoxingScreen (1);
	}

	/** Called when MIDlet is paused. */
	public void pauseApp ()
	{
	}

	/**
	 * Only clears the canvas's dirty flag; the argument is ignored and nothing is saved here, so
	 * exit saves prefs first.
	 */
	public void destroyApp (boolean unconditional)
	{
		gameCanvas.clearDirty ();
	}

	/** Called to signal the MIDlet to terminate. */
	public void exit ()
	{
		// Prefs are saved while gameCanvas can still show the progress bar, before the MIDlet
		// reports itself destroyed.
		savePrefs ();
		destroyApp (false);
		notifyDestroyed ();
	}

	/** Loads an image. */
	public static Image loadImage (String resourceName)
	{
		// On any failure the error replaces the current screen as an alert and null is returned,
		// so callers must cope with a null image.
		try
		{
			return Image.createImage (resourceName);
		}
		catch (Exception ex)
		{
			display.setCurrent (new Alert ("ERROR", "Error in image \n"
					+ resourceName + ": " + ex, null, AlertType.ERROR));
			return null;
		}
	}

	// reads a little-endian 16-bit value
	private static short
	readShort (byte b[], int offset)
	{
		// The low byte comes first, and masking each byte stops sign extension; bytes 0x34, 0x12
		// give 0x1234 = 4660, and 0xFF, 0xFF give -1 after the cast.
		return (short) (((b[offset + 1] << 8) & 0xFF00) | (b[offset + 0] & 0xFF));
	}

	/**
	 * Fills the shared tables from the header in the order below; their sizes add up to exactly
	 * 2320 bytes, so changing any table's size or order requires a matching change to the
	 * resource.
	 */
	public static void loadSequences ()
	{
		int sequenceIndex = 0;

		try
		{
			String resourceName = "/sequences.bin";
			InputStream is = resourceName.getClass ().getResourceAsStream (
					resourceName);
			DataInputStream dis = new DataInputStream (is);
			byte[] headerBuffer = new byte[2320];
			// readFully throws if the resource holds fewer than 2320 bytes; the catch below then
			// prints a message and returns, leaving tables already filled with new values and the
			// rest unchanged.
			dis.readFully (headerBuffer, 0, 2320);
			dis.close ();

			for (byte i = 0; i < 10; i++)
			{
				for (byte j = 0; j < 17; j++)
				{
					BoxingGame.bodyOffsetX[i][j] = headerBuffer[sequenceIndex++];
				}
			}
			for (byte i = 0; i < 3; i++)
			{
				for (byte j = 0; j < 18; j++)
				{
					BoxingGame.legOffsetX[i][j] = headerBuffer[sequenceIndex++];
				}
			}
			for (byte i = 0; i < 3; i++)
			{
				for (byte j = 0; j < 18; j++)
				{
					BoxingGame.armOffsetX[i][j] = headerBuffer[sequenceIndex++];
				}
			}
			for (byte i = 0; i < 2; i++)
			{
				for (byte j = 0; j < 12; j++)
				{
					BoxingGame.legsShiftX[i][j] = headerBuffer[sequenceIndex++];
				}
			}
			for (byte i = 0; i < 3; i++)
			{
				for (byte j = 0; j < 18; j++)
				{
					BoxingGame.armOffsetY[i][j] = headerBuffer[sequenceIndex++];
				}
			}
			for (byte i = 0; i < 18; i++)
			{
				for (byte j = 0; j < 4; j++)
				{
					// From here entries are 16-bit little-endian values taking two bytes each, so
					// the index advances by 2 per entry.
					BoxingGame.frameSetA[i][j] = readShort (headerBuffer,
							sequenceIndex);
					sequenceIndex += 2;
				}
			}
			for (byte i = 0; i < 18; i++)
			{
				for (byte j = 0; j < 4; j++)
				{
					BoxingGame.frameSetB[i][j] = readShort (headerBuffer,
							sequenceIndex);
					sequenceIndex += 2;
				}
			}
			for (byte i = 0; i < 18; i++)
			{
				for (byte j = 0; j < 4; j++)
				{
					BoxingGame.frameSetC[i][j] = readShort (headerBuffer,
							sequenceIndex);
					sequenceIndex += 2;
				}
			}
			for (byte i = 0; i < 12; i++)
			{
				for (byte j = 0; j < 4; j++)
				{
					BoxingGame.legFrameSetA[i][j] = readShort (headerBuffer,
							sequenceIndex);
					sequenceIndex += 2;
				}
			}
			for (byte i = 0; i < 12; i++)
			{
				for (byte j = 0; j < 4; j++)
				{
					BoxingGame.legFrameSetB[i][j] = readShort (headerBuffer,
							sequenceIndex);
					sequenceIndex += 2;
				}
			}
			for (byte i = 0; i < 19; i++)
			{
				for (byte j = 0; j < 15; j++)
				{
					BoxingGame.opponentAnimFrame[i][j] = headerBuffer[sequenceIndex++];
				}
			}
			for (byte i = 0; i < 19; i++)
			{
				for (byte j = 0; j < 15; j++)
				{
					BoxingGame.opponentAnimDuration[i][j] = headerBuffer[sequenceIndex++];
				}
			}
			for (byte i = 0; i < 19; i++)
			{
				for (byte j = 0; j < 15; j++)
				{
					BoxingGame.opponentOffsetX[i][j] = headerBuffer[sequenceIndex++];
				}
			}
			for (byte i = 0; i < 19; i++)
			{
				for (byte j = 0; j < 15; j++)
				{
					BoxingGame.opponentOffsetY[i][j] = headerBuffer[sequenceIndex++];
				}
			}
			for (byte i = 0; i < 25; i++)
			{
				for (byte j = 0; j < 4; j++)
				{
					BoxingGame.opponentFrames[i][j] = readShort (headerBuffer,
							sequenceIndex);
					sequenceIndex += 2;
				}
			}
		}
		catch (Exception e)
		{
			System.out.println ("Caught Exception: LoadSequenceData()");
			return;
		}

		System.gc ();
	}

	/**
	 * Loads one per-index block after skipping the 2320-byte header and index earlier blocks of
	 * 1848 bytes, so index 2 starts at 2320 + 3696 = 6016. Two type bytes, 17x4 shorts (136 bytes)
	 * and six 19x15 byte tables (1710 bytes) fill exactly 1848 bytes.
	 */
	public static void loadSequence (int index)
	{
		int sequenceIndex = 0;

		try
		{
			String resourceName = "/sequences.bin";
			InputStream is = resourceName.getClass ().getResourceAsStream (
					resourceName);
			DataInputStream dis = new DataInputStream (is);
			byte[] binaryData = new byte[1848];
			dis.skipBytes (2320 + 1848 * index);
			dis.readFully (binaryData, 0, 1848);
			dis.close ();

			BoxingGame.bodyType = binaryData[sequenceIndex++];
			BoxingGame.legType = binaryData[sequenceIndex++];
			for (byte i = 0; i < 17; i++)
			{
				for (byte j = 0; j < 4; j++)
				{
					BoxingGame.headFrames[i][j] = readShort (binaryData,
							sequenceIndex);
					sequenceIndex += 2;
				}
			}
			for (byte i = 0; i < 19; i++)
			{
				for (byte j = 0; j < 15; j++)
				{
					BoxingGame.frameIndexA[i][j] = binaryData[sequenceIndex++];
				}
			}
			for (byte i = 0; i < 19; i++)
			{
				for (byte j = 0; j < 15; j++)
				{
					BoxingGame.animFrameA[i][j] = binaryData[sequenceIndex++];
				}
			}
			for (byte i = 0; i < 19; i++)
			{
				for (byte j = 0; j < 15; j++)
				{
					BoxingGame.animFrameB[i][j] = binaryData[sequenceIndex++];
				}
			}
			for (byte i = 0; i < 19; i++)
			{
				for (byte j = 0; j < 15; j++)
				{
					BoxingGame.animCueTable[i][j] = binaryData[sequenceIndex++];
				}
			}
			for (byte i = 0; i < 19; i++)
			{
				for (byte j = 0; j < 15; j++)
				{
					BoxingGame.animBlendTable[i][j] = binaryData[sequenceIndex++];
				}
			}
			for (byte i = 0; i < 19; i++)
			{
				for (byte j = 0; j < 15; j++)
				{
					BoxingGame.animYOffset[i][j] = binaryData[sequenceIndex++];
				}
			}

		}
		catch (Exception e)
		{
			// As in loadSequences, a failure prints a message and may leave the tables partly
			// overwritten.
			System.out.println ("Caught Exception: LoadSequenceData()");
			return;
		}

		System.gc ();
	}

	// load user preferences
	public boolean loadPrefs ()
	{
		// Record 1 holds three booleans: isReady, musicEnabled, then vibrateEnabled. This order must
		// match savePrefs. Returns false for an empty store or any read failure.
		try
		{
			// Opened without create, so a missing store throws RecordStoreNotFoundException, which
			// the outer catch turns into false.
			RecordStore settings = RecordStore.openRecordStore ("prefs", false);
			if (0 == settings.getNumRecords ())
			{
				settings.closeRecordStore ();
				return false;
			}
			byte[] record = settings.getRecord (1);

			try
			{
				DataInputStream in;
				in = new DataInputStream (new ByteArrayInputStream (
						record));

				BoxingGame.isReady = in.readBoolean ();
				BoxingGame.musicEnabled = in.readBoolean ();
				BoxingGame.vibrateEnabled = in.readBoolean ();
				in.close ();
			}
			catch (IOException ioe)
			{
				settings.closeRecordStore ();
				return false;
			}

			settings.closeRecordStore ();
		}
		catch (RecordStoreException e)
		{
			return false;
		}

		return true;
	}

	// save user preferences
	public static boolean savePrefs ()
	{
		// Any progress above zero makes paint draw the bar instead of the menus; the three writes
		// below advance it from 1 to 4 of 8, and every return path resets it to 0.
		gameCanvas.progress = 1;
		gameCanvas.progressMax = 8;

		try
		{
			// Created on first use; addRecord on an empty store yields record ID 1, the ID
			// loadPrefs reads and later saves overwrite.
			RecordStore settings = RecordStore.openRecordStore ("prefs", true);

			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream ();
			DataOutputStream out;

			try
			{
				out = new DataOutputStream (
						byteArrayOutputStream);

				out.writeBoolean (BoxingGame.isReady);
				gameCanvas.advanceProgress ();
				out.writeBoolean (BoxingGame.musicEnabled);
				gameCanvas.advanceProgress ();
				out.writeBoolean (BoxingGame.vibrateEnabled);
				gameCanvas.advanceProgress ();
				out.close ();
			}
			catch (IOException ioe)
			{
				gameCanvas.progress = 0;
				return false;
			}

			if (0 == settings.getNumRecords ())
				settings.addRecord (byteArrayOutputStream.toByteArray (), 0,
						byteArrayOutputStream.size ());
			else
				settings.setRecord (1, byteArrayOutputStream.toByteArray (), 0,
						byteArrayOutputStream.size ());

			settings.closeRecordStore ();
		}
		catch (RecordStoreException e)
		{
			gameCanvas.progress = 0;
			return false;
		}

		gameCanvas.progress = 0;
		return true;
	}

}
