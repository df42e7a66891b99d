package com.baidu.appx.util;

import java.io.InputStream;
import java.net.URL;

/**
 * Stand-in for the ad SDK's downloader, which no registry serves. It reads the address (file: and
 * http: alike) and hands the open stream, with the address, to the callback. A failed read is
 * logged and the callback is not called.
 */
public class Downloader {
	public interface Callback {
		void onDownloaded(String url, InputStream stream);
	}

	private static final Downloader instance = new Downloader();

	public static Downloader getInstance() {
		return instance;
	}

	public void download(String url, Callback callback) {
		InputStream stream;
		try {
			stream = new URL(url).openStream();
		} catch (Exception e) {
			Logger.log("download failed: " + url);
			return;
		}
		callback.onDownloaded(url, stream);
	}
}
