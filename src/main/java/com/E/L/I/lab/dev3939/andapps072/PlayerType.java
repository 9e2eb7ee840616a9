package com.E.L.I.lab.dev3939.andapps072;

/**
 * How the player gets its audio; STREAM is 0, the player type the screens send.
 */
public enum PlayerType
{
	/**
	 * Keep it first, so its ordinal stays 0.
	 */
	STREAM
}
