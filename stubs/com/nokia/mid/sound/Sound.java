/*
 * Stand-in for the Nokia UI API's Sound, the phone's speaker, which no registry serves. The
 * speaker is a device and is not rebuilt: this plays nothing, so the game's calls simply run.
 * It sits on the host's classpath, as a phone's own API does, not inside the game.
 */
package com.nokia.mid.sound;

public class Sound
{
	public static final int FORMAT_TONE = 1;

	public Sound (byte[] data, int type)
	{
	}

	/**
	 * This plays nothing, unlike Nokia's Sound, which sounds the given tone.
	 */
	public void play (int loop)
	{
	}

	public void stop ()
	{
	}
}
