package org.valvilor.com.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileComCacheTest {

	private static final String TILE_KEY = "http://localhost:8080/site_media/maps/tiles/i/91_73.xml.z";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void keepsDataObjectsAndStreamsUnderUrlKeys() throws Exception {
		FileComCache cache = new FileComCache(dir.getRoot());
		cache.putData(ComCache.WEATHER, "http://localhost/webclient/weather_730_1.xml", "<weathersystem/>");
		assertEquals("<weathersystem/>", cache.getData(ComCache.WEATHER, "http://localhost/webclient/weather_730_1.xml"));

		ArrayList<String> object = new ArrayList<String>();
		object.add("tile");
		cache.putObject(ComCache.MAP_TILES, TILE_KEY, object);
		assertEquals(object, cache.<ArrayList<String>> getObject(ComCache.MAP_TILES, TILE_KEY));

		cache.putStreamData(ComCache.MAP_TILES, TILE_KEY, new ByteArrayInputStream(new byte[] {1, 2, 3}));
		try (InputStream in = cache.getStreamData(ComCache.MAP_TILES, TILE_KEY)) {
			assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
		}

		assertNull("not cached", cache.getData(ComCache.WEATHER, "other"));
		cache.putData(ComCache.RACE_IMAGES, "a", "b");
		assertNull("the one-argument cache has no race image domain", cache.getData(ComCache.RACE_IMAGES, "a"));

		cache.cleanDomain(ComCache.MAP_TILES);
		assertNull(cache.getStreamData(ComCache.MAP_TILES, TILE_KEY));
		assertEquals("<weathersystem/>", cache.getData(ComCache.WEATHER, "http://localhost/webclient/weather_730_1.xml"));
	}

	@Test
	public void cleaningOldCacheDropsTheOldestEntriesAboveFiveMegabytes() throws Exception {
		FileComCache cache = new FileComCache(dir.getRoot(), ComCache.MAP_TILES);
		byte[] twoMegabytes = new byte[2000000];
		File domain = new File(dir.getRoot(), ComCache.MAP_TILES);
		for (int i = 0; i < 3; i++) {
			cache.putStreamData(ComCache.MAP_TILES, "tile" + i, new ByteArrayInputStream(twoMegabytes));
			new File(domain, "tile" + i).setLastModified(1000000000000L + i * 60000L);
		}
		cache.cleanOldCache();
		assertFalse(new File(domain, "tile0").exists());
		assertTrue(new File(domain, "tile1").exists());
		assertTrue(new File(domain, "tile2").exists());
	}
}
