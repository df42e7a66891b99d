package com.baidu.appx.util;

/**
 * Stand-in for the ad SDK's file helper, which no registry serves. The SDK's folder comes from the
 * system property appx.sdk.dir, and is null while that is unset.
 */
public class FileUtil {
	public static String getSdkDir() {
		return System.getProperty("appx.sdk.dir");
	}
}
