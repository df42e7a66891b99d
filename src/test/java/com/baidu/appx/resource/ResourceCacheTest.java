/*
 * Exercises the shared resource cache against a local folder that plays the server. The version
 * address property points at a file URI, and serve rewrites that version file and its three icons
 * before each check. Cleaning before every test resets the cache folder and the stored version, so
 * each test starts from the bundled icons. Downloads are checked by reading the cached files back
 * as text.
 */
package com.baidu.appx.resource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceCacheTest {
	/**
	 * served holds the remote files. cache is the ImageCache folder under the temporary SDK
	 * directory, where the downloaded icons and the ResourceVersion file are expected.
	 */
	private static File served, cache;

	@BeforeClass
	public static void settings() throws Exception {
		File sdk = Files.createTempDirectory("sdk").toFile();
		served = Files.createTempDirectory("served").toFile();
		cache = new File(sdk, "ImageCache");
		// Both properties are set once, before any test in this class calls getInstance.
		System.setProperty("appx.sdk.dir", sdk.getPath());
		System.setProperty("appx.version.address", new File(served, "version.txt").toURI().toString());
	}

	@Before
	public void empty() {
		ResourceCache.getInstance().cleanLocalResource();
	}

	/** Serves a version description and its three icons, each icon holding the given text. */
	private static void serve(String version, String icons) throws Exception {
		String[] names = { "down.png", "close.gif", "corner.jpg" };
		for (String name : names)
			Files.write(new File(served, name).toPath(), icons.getBytes(StandardCharsets.UTF_8));
		String uri = served.toURI().toString();
		// The file is written as key=value lines with absolute file URIs, so the cache fetches the
		// icons straight from the served folder.
		Files.write(new File(served, "version.txt").toPath(), ("Version=" + version + "\ndownIconUrl=" + uri + names[0]
				+ "\ncloseIconUrl=" + uri + names[1] + "\ncornerIconUrl=" + uri + names[2] + "\n").getBytes(StandardCharsets.UTF_8));
	}

	private static String cached(String name) throws Exception {
		return new String(Files.readAllBytes(new File(cache, name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void instanceIsShared() {
		assertSame(ResourceCache.getInstance(), ResourceCache.getInstance());
	}

	@Test
	public void higherRemoteVersionDownloadsTheIconsOnce() throws Exception {
		serve("1.5", "first");
		ResourceCache.getInstance().checkRemoteVersion();
		assertEquals("first", cached("DownloadIcon.png"));
		assertEquals("first", cached("CloseIcon.gif"));
		assertEquals("first", cached("CornerIcon.jpg"));
		assertEquals("1.5", cached("ResourceVersion"));
		// The equal version 1.5 with new content must leave the cached icons alone, and so must
		// the lower 1.2. Only the higher 2 replaces them with "fourth".
		serve("1.5", "second");
		ResourceCache.getInstance().checkRemoteVersion();
		assertEquals("first", cached("DownloadIcon.png"));
		serve("1.2", "third");
		ResourceCache.getInstance().checkRemoteVersion();
		assertEquals("first", cached("CornerIcon.jpg"));
		serve("2", "fourth");
		ResourceCache.getInstance().checkRemoteVersion();
		assertEquals("fourth", cached("CloseIcon.gif"));
	}

	@Test
	public void iconPathsFallBackToBundledNames() throws Exception {
		ResourceCache resourceCache = ResourceCache.getInstance();
		// Before any download, the paths are plain bundled resource names rather than files.
		assertEquals("appx_download", resourceCache.getDownloadIconPath());
		assertEquals("appx_close", resourceCache.getCloseIconPath());
		assertEquals("appx_logo", resourceCache.getCornerIconPath());
		serve("1", "icon");
		resourceCache.checkRemoteVersion();
		assertEquals(new File(cache, "DownloadIcon.png").getPath(), resourceCache.getDownloadIconPath());
		assertEquals(new File(cache, "CloseIcon.gif").getPath(), resourceCache.getCloseIconPath());
		assertEquals(new File(cache, "CornerIcon.jpg").getPath(), resourceCache.getCornerIconPath());
	}

	@Test
	public void cleaningEmptiesTheCacheAndResetsTheVersion() throws Exception {
		serve("0.5", "kept");
		ResourceCache.getInstance().checkRemoteVersion();
		// Four entries are expected: the three icons plus the ResourceVersion file.
		assertTrue(cache.list().length == 4);
		ResourceCache.getInstance().cleanLocalResource();
		assertArrayEquals(new String[0], cache.list());
		assertFalse(new File(cache, "ResourceVersion").exists());
		ResourceCache.getInstance().checkRemoteVersion();
		assertEquals("kept", cached("DownloadIcon.png"));
		// With the SDK property cleared, cleaning is expected to leave the cache untouched. The
		// finally block restores the property to the SDK folder so later tests still find the
		// cache.
		System.clearProperty("appx.sdk.dir");
		try {
			ResourceCache.getInstance().cleanLocalResource();
		} finally {
			System.setProperty("appx.sdk.dir", cache.getParent());
		}
		assertEquals("kept", cached("DownloadIcon.png"));
	}
}
