package org.valvilor.com.cache;

import java.io.InputStream;
import java.io.Serializable;

/**
 * Entries are addressed by domain plus key, and each domain constant names a root that cleanDomain
 * can empty as a whole.
 */
public interface ComCache {
	
	// A serializable object is put and identified by a domain
	// and a key
	public void putObject(String domain, String key, Serializable object);

	// A serializable object is retrieved and identified by a domain
	// and a key
	public <T> T getObject(String domain, String key);
	
	// The domain root:s -> Enables us to clear this domain later on
	public static final String MAP_TILES = "sol_map_tiles";
	public static final String WEATHER = "sol_weather";
	/**
	 * FileComCache's one-argument constructor registers only MAP_TILES and WEATHER, so this domain
	 * must be passed in explicitly.
	 */
	public static final String RACE_IMAGES = "race_images";
	
	
	// Put data into a domain 
	public void putData(String domain, String key, String data);
	// Get put data from a domain
	public String getData(String domain, String key);
	
	// Put data into a domain
	public void putStreamData(String domain, String key, InputStream data);
	// Get put data from a domain
	public InputStream getStreamData(String domain, String key);
	
	// Remove all data from a domain
	public void cleanDomain(String domain);

}
