/*
 * Provides a logging entry point whose log method currently discards every message.
 */
package com.callenia.util;

public class LogUtil
{

	private static final String gameCenterTag = "GAME_CENTER";

	public LogUtil()
	{
	}

	public static <T> void log(T message)
	{
		// Logging is disabled.
	}
}
