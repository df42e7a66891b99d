package com.baidu.appx.util;

/**
 * Stand-in for the ad SDK's logger, which no registry serves: prints each line.
 */
public class Logger {
	public static void log(String message) {
		System.out.println("appx: " + message);
	}
}
