package com.baidu.appx.request;

import com.baidu.appx.util.Logger;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;

/**
 * Stand-in for the ad SDK's version request, which no registry serves. It reads the version
 * description (Version, downIconUrl, closeIconUrl, cornerIconUrl as key=value lines) from the
 * address in the system property appx.version.address and hands it to the callback as a map. With
 * no address, or a failed read, the callback is not called.
 */
public class ResourceRequest {
	public interface Callback {
		void onVersion(HashMap val);
	}

	public static void checkVersion(String localVersion, Callback callback) {
		String address = System.getProperty("appx.version.address");
		Logger.log("check version " + localVersion + " at " + address);
		if (address == null) {
			return;
		}
		Properties description = new Properties();
		try (InputStream in = new URL(address).openStream()) {
			description.load(in);
		} catch (Exception e) {
			Logger.log("version check failed: " + e);
			return;
		}
		callback.onVersion(new HashMap<Object, Object>(description));
	}
}
