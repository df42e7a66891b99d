/*
 * Keeps three remotely supplied icons in an "ImageCache" folder under the SDK directory, with a
 * version string stored beside them. checkRemoteVersion sends the local version through
 * ResourceRequest. Its VersionCheckCallback hands the reply map to updateVersion, which clears the
 * folder and requests the three icons through Downloader when the remote version is numerically
 * higher. Each IconDownloadCallback writes its stream to disk, and a static counter shared by
 * those writes stores the remote version once three writes have succeeded. The get*IconPath
 * methods return a cached file's path, or a fallback name when no file matches.
 */
package com.baidu.appx.resource;

import com.baidu.appx.request.ResourceRequest;
import com.baidu.appx.util.Downloader;
import com.baidu.appx.util.FileUtil;
import com.baidu.appx.util.Logger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;

public class ResourceCache {
	/**
	 * Set by updateVersion from the reply and written to disk by saveLocalVersion after the third
	 * successful icon write; null until the first reply arrives.
	 */
	private String remoteVersion;
	/**
	 * Holds "0" when no version file exists, and is parsed as a float in updateVersion.
	 */
	private String localVersion;
	
	private final String versionFileName = "ResourceVersion";
	private final String downloadIconName = "DownloadIcon";
	private final String closeIconName = "CloseIcon";
	private final String cornerIconName = "CornerIcon";
	private final String gifSuffix = ".gif";
	private final String jpgSuffix = ".jpg";
	private final String pngSuffix = ".png";
	/**
	 * Counts successful icon writes across all downloads; reaching 3 triggers saveLocalVersion,
	 * which resets it to 0.
	 */
	private static int downloadedCount = 0;
	
    // Singleton pattern
	public static ResourceCache getInstance() {
		return ResourceCacheHolder.instance;
	}
	
	ResourceCache() {
		localVersion = readLocalVersion();
		Logger.log("local resouce version:" + localVersion);
	}
	
	/**
	 * Matches only the end of the address, so "x/a.png" gives ".png", while "x/a.png?v=2" or any
	 * other ending gives "", and the file is then saved with no extension.
	 */
	private String getImageSuffix(String originName) {
		String suffix = "";
		if (originName.endsWith(gifSuffix)) {
			suffix = gifSuffix;
		} else if (originName.endsWith(jpgSuffix)) {
			suffix = jpgSuffix;
		} else if (originName.endsWith(pngSuffix)) {
			suffix = pngSuffix;
		}
		return suffix;
	}
	
	/**
	 * Returns a bare file name, not a path, or null when the folder is missing or nothing matches.
	 * With several matches it keeps the last one in dir.list() order, which File does not define.
	 */
	private String findFileContaining(String dirPath, String str) {
		String targetFile = null;
		File dir = new File(dirPath);
		if (dir.exists() && dir.isDirectory()) {
			String[] files = dir.list();
			for (int i = 0; i < files.length; ++i) {
				if (files[i].contains(str)) {
					targetFile = files[i];
				}
			}
		}
		return targetFile;
	}
	
	/**
	 * Creates parent folders when needed and copies in 1024-byte chunks. Any exception is
	 * swallowed before the counter increments, so a failed write is not counted toward the three.
	 */
	private void writeStreamToFile(InputStream in, String filePath) {
		try {
			File file = new File(filePath);
			if (!file.exists()) {
				new File(file.getParent()).mkdirs();
				file.createNewFile();
			}
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
			byte[] buffer = new byte[1024];
			while (true) {
				int len = in.read(buffer);
				if (len == -1) {
					break;
				}
				out.write(buffer, 0, len);
			}
			out.flush();
			out.close();
			in.close();
			downloadedCount++;
			if (downloadedCount == 3) {
				// making current version to be effective after download is complete
				saveLocalVersion(remoteVersion);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Compares the versions as floats, so a local "1.2" against a remote "1.10" gives 1.2 > 1.1
	 * and no update. A non-numeric value makes Float.parseFloat throw NumberFormatException.
	 */
	private void updateVersion(HashMap val) {
		remoteVersion = (String)val.get("Version");
		if (Float.parseFloat(localVersion) < Float.parseFloat(remoteVersion)) {
			// Clearing first stops an old icon with a different suffix from still being found by
			// findFileContaining. It also deletes the version file, so localVersion reads "0"
			// until all three new icons are written.
			cleanLocalResource();
			downloadIcons(val);
		}
	}
	
	/**
	 * Writes the version bytes in the platform default charset, and updates localVersion only if
	 * the write got that far without an exception.
	 */
	private void saveLocalVersion(String version) {
		downloadedCount = 0;
		String filePath = getImageCacheDir() + File.separator + versionFileName;
		try {
			File file = new File(filePath);
			if (!file.exists()) {
				new File(file.getParent()).mkdirs();
				file.createNewFile();
			}
			FileOutputStream out = new FileOutputStream(file);
			out.write(version.getBytes());
			out.close();
			// make current version to be effective
			this.localVersion = version;
			Logger.log("local resouce version update to:" + localVersion);
		} catch (Exception e) {
		}
	}
	
	private void downloadIcon(String urlStr, String iconName) {
		Downloader.getInstance().download(urlStr, new IconDownloadCallback(this, iconName));
	}
	
	/**
	 * Issues exactly three requests, which matches the count of 3 checked in writeStreamToFile.
	 */
	private void downloadIcons(HashMap val) {
		// download icon
		downloadIcon((String)val.get("downIconUrl"), 
				downloadIconName);
		// download close icon
		downloadIcon((String)val.get("closeIconUrl"), 
				closeIconName);
		// download corner icon
		downloadIcon((String)val.get("cornerIconUrl"), 
				cornerIconName);
	}
	
	/**
	 * Reads the whole file as one string in the default charset; it returns "0" when the file is
	 * missing or reading fails.
	 */
	private String readLocalVersion() {
		String filePath = getImageCacheDir() + File.separator + versionFileName;
		String version = "0";
		try {
			File file = new File(filePath);
			if (file.exists()) {
				InputStream in = new FileInputStream(file);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] b = new byte[1024];
				while (true) {
					int len = in.read(b);
					if (len == -1) {
						break;
					}
					out.write(b, 0, len);
				}
				version = out.toString();
				out.close();
				in.close();
			}
		}  catch (Exception e) {
		}
		return version;
	}
	
	/**
	 * Returns null when FileUtil.getSdkDir gives null.
	 */
	final String getImageCacheDir() {
		String baseDir = FileUtil.getSdkDir();
		if (baseDir == null) {
			return null;
		} else {
			return baseDir + File.separator + "ImageCache";
		}
	}
	
    public void checkRemoteVersion() { 
    	ResourceRequest.checkVersion(localVersion, new VersionCheckCallback(this));
    }
	
	/**
	 * Deletes every entry in the cache folder, the version file included, then rereads the
	 * version, which yields "0".
	 */
	public void cleanLocalResource() {
		String cacheDir = getImageCacheDir();
		File file = cacheDir != null ? new File(cacheDir) : null;
		if (file != null && file.exists() && file.isDirectory()) {
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; ++i) {
				files[i].delete();
			}
		}
		this.localVersion = readLocalVersion();
		Logger.log("clean local resource");
	}
	
	/**
	 * Returns a full path such as ImageCache/DownloadIcon.png when a cached file exists, otherwise
	 * the plain name "appx_download", so callers must tell the two forms apart.
	 */
	public String getDownloadIconPath() {
		String localName = "appx_download";
		String cacheDir = getImageCacheDir();
		if (cacheDir != null) {
			String targetFile = findFileContaining(cacheDir, downloadIconName);
			if (targetFile != null) {
				localName = cacheDir + File.separator + targetFile;
			}
		}
		return localName;
	}
	
	/**
	 * Same lookup as getDownloadIconPath, with "appx_close" as the fallback.
	 */
	public String getCloseIconPath() {
		String localName = "appx_close";
		String cacheDir = getImageCacheDir();
		if (cacheDir != null) {
			String targetFile = findFileContaining(cacheDir, closeIconName);
			if (targetFile != null) {
				localName = cacheDir + File.separator + targetFile;
			}
		}
		return localName;
	}
	
	/**
	 * Same lookup as getDownloadIconPath, with "appx_logo" as the fallback.
	 */
	public String getCornerIconPath() {
		String localName = "appx_logo";
		String cacheDir = getImageCacheDir();
		if (cacheDir != null) {
			String targetFile = findFileContaining(cacheDir, cornerIconName);
			if (targetFile != null) {
				localName = cacheDir + File.separator + targetFile;
			}
		}
		return localName;
	}

	/**
	 * The holder class defers creating the single instance, and therefore reading the version
	 * file, until getInstance is first called.
	 */
	private static class ResourceCacheHolder {
		private static final ResourceCache instance = new ResourceCache();
	}

	private static class VersionCheckCallback implements ResourceRequest.Callback {
		private final ResourceCache cache;

		VersionCheckCallback(ResourceCache cache) {
			this.cache = cache;
		}

		public void onVersion(HashMap val) {
			cache.updateVersion(val);
		}
	}

	/**
	 * Writes the icon into the cache folder as its name plus the address's image suffix, the
	 * file that findFileContaining finds again.
	 */
	private static class IconDownloadCallback implements Downloader.Callback {
		private final ResourceCache cache;
		private final String iconName;

		IconDownloadCallback(ResourceCache cache, String iconName) {
			this.cache = cache;
			this.iconName = iconName;
		}

		public void onDownloaded(String url, InputStream stream) {
			cache.writeStreamToFile(stream, cache.getImageCacheDir() + File.separator + iconName + cache.getImageSuffix(url));
		}
	}
}
