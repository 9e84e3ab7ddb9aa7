/*
 * Stores cache entries as files, with one directory per domain under a base directory and each key
 * mapped to a file name. String, object and stream puts all open their file through
 * createFileStream, and the matching gets read through getStreamData, so all of them share one
 * key-to-file rule. Objects are written with Java serialization and strings with the platform
 * default charset. Only domains given to the constructor are known: calls for any other domain are
 * logged and do nothing, or return null. cleanOldCache trims each domain by deleting its oldest
 * files while it is over DOMAIN_MAX_SIZE.
 */
package org.valvilor.com.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Logger;

public class FileComCache implements ComCache {
	
	/**
	 * Byte limit applied to each domain separately by cleanOldCacheForDomain; the size it checks
	 * includes files in subdirectories.
	 */
	private static final int DOMAIN_MAX_SIZE = 5000000;	// 5 mega bytes in bytes
	
	private Logger log = Logger.getLogger(getClass().getName());
	/**
	 * Maps each domain name to its directory; it is filled only in the constructor and checked by
	 * every method before any file is touched.
	 */
	private Map<String, File> domains = new HashMap<String, File>();
	
	// domains must be created if they not exists!
	public FileComCache(File baseDir, String ... domains) {
		if(baseDir == null || !baseDir.isDirectory()) {
			throw new RuntimeException("Base dir is not a directory or is null!");
		}
		// Check to see that domain directorys exists
		for(String domain : domains) {
			// An existing directory is reused and its files are kept, so cached entries survive a
			// new instance.
			File domainDir = new File(baseDir.getAbsolutePath() + "/" + domain);
			if(!domainDir.exists()) {
				domainDir.mkdirs();
			}
			this.domains.put(domain, domainDir);
		}
	}
	
	public FileComCache(File baseDir) {
		this(baseDir, ComCache.MAP_TILES, ComCache.WEATHER);		
	}
	
	@Override
	public void cleanDomain(String domain) {
		if(!domains.containsKey(domain)) {
			log.info("Domain does not exists: " + domain);
		} else {
			File[] filesArray = domains.get(domain).listFiles();
			for(File f : filesArray) {
				log.info("Deleteing " + f.getName() + " in domains " + domain);
				f.delete();
			}
		}
	}
	
	// Cleans all domains to get to the maximum allowed
	// cache size 
	public void cleanOldCache() {
		for(String domain : domains.keySet()) {
			cleanOldCacheForDomain(domain);
		}
	}
	
	private void cleanOldCacheForDomain(String domain) {
		if(!domains.containsKey(domain)) {
			log.info("Domain does not exists: " + domain);
		} else {
			File domainDir = domains.get(domain);
			File[] filesArray = domainDir.listFiles();		
			// Orders files oldest-modified first, so pollFirst below always removes the oldest
			// remaining file.
			TreeSet<File> files = new TreeSet<File>(new Comparator<File>() { public int compare(File f1, File f2) {
				int byModified = Long.compare(f1.lastModified(), f2.lastModified());
				// Files with equal timestamps must not be treated as duplicates
				return byModified != 0 ? byModified : f1.compareTo(f2);
			}});		 
			long totalSize = folderSize(domainDir);
			log.info("Size of " + domain + " cache: " + totalSize);
			
			// Sorty by last modified
			for(File f : filesArray) {
				files.add(f);
			}
			
			// Stops when one file is left, so the newest file stays even if it alone exceeds the
			// limit. Example: oldest-first files of 3, 2 and 1 MB total 6 MB; deleting the 3 MB
			// file leaves 3 MB, which is under the limit, so the loop ends.
			while(totalSize > DOMAIN_MAX_SIZE && files.size() > 1) {
				File file = files.pollFirst();
				log.info("Deleteing " + file.getName() + " modified " + new Date(file.lastModified()));
				// Subtracts the tracked total instead of measuring the directory again on each
				// pass.
				totalSize -= file.length();
				file.delete();
			}
			
			log.info("Size of " + domain + " cache after delete: " + folderSize(domainDir));
		}
	}
	
	/**
	 * Recurses into subdirectories, so the result is the byte total of every file below the
	 * directory.
	 */
	public static long folderSize(File directory) {
	    long length = 0;
	    for (File file : directory.listFiles()) {
	        if (file.isFile())
	            length += file.length();
	        else
	            length += folderSize(file);
	    }
	    return length;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getObject(String domain, String key) {
		InputStream in = getStreamData(domain, key);
		
		if(in == null) {
			return null;
		}
		
		Object o = null;
		// The resource block closes the file even when deserialization fails; in that case the
		// failure is logged and null is returned.
		try (InputStream s = in) {
			ObjectInputStream r = new ObjectInputStream(s);
			o = r.readObject();
			r.close();
		} catch (Exception ex) {
			log.info(ex.getMessage());
		}
		// Unchecked cast: if T does not match the stored type, the ClassCastException happens at
		// the caller's assignment, not here.
		return (T)o;
	}

	@Override
	public void putObject(String domain, String key, Serializable data) {
		OutputStream o = createFileStream(domain, key);
		if(o != null) {
			try (OutputStream s = o) {
				ObjectOutputStream out = new ObjectOutputStream(s); 
				out.writeObject(data);
				out.flush();
				out.close();
			} catch (IOException ex) {
				log.info(ex.getMessage());
			}
		}
	}
	
	@Override
	public String getData(String domain, String key) {
		String s = null;
		
		InputStream in = getStreamData(domain, key);
		
		if(in != null) {
			try (Reader r = new InputStreamReader(in)) {
				StringBuilder builder = new StringBuilder();
				char[] buffer = new char[1024];
				int read = -1;
				while((read = r.read(buffer)) > 0) {
					builder.append(buffer, 0, read);
				}
				r.close();
				
				s = builder.toString();
				
			} catch (IOException ex) {
				log.info(ex.getMessage());
			}
		}
		
		return s;
	}

	@Override
	public void putData(String domain, String key, String data) {
		OutputStream o = createFileStream(domain, key);
		if(o != null) {
			try (OutputStream s = o) {
				OutputStreamWriter out = new OutputStreamWriter(s); 
				out.write(data);
				out.flush();
				out.close();
				log.info("Cached " + data.length() + " bytes for domain " + domain + " and key " + key);
			} catch (IOException ex) {
				log.info(ex.getMessage());
			}
		}		
	}

	@Override
	public InputStream getStreamData(String domain, String key) {
		InputStream s = null;
		
		if(!domains.containsKey(domain)) {
			log.info("Domain does not exists: " + domain);
		} else {
			//Remove / from key
			String fileName = key.replaceAll("/","_").replaceFirst(":", "");
			File file = new File(domains.get(domain).getAbsolutePath() + "/" + fileName);
			if(file.exists()) {
				try {
					s = new FileInputStream(file); 				
				} catch (IOException ex) {
					log.info(ex.getMessage());
				}						
			}
		}
		
		return s;		
	}

	@Override
	public void putStreamData(String domain, String key, InputStream data) {
		// A null stream from an unknown domain is allowed as a resource here. The input stream
		// data is not closed by this method, so the caller still owns it.
		try (OutputStream w = createFileStream(domain, key)) {
			if(w != null) {
				byte[] buffer = new byte[1024];
				int read = -1;
				int total = 0;
				while((read = data.read(buffer)) > 0) {
					w.write(buffer, 0, read);
					total += read;
				}
				w.flush();
				w.close();
				log.info("Cached " + total + " bytes for domain " + domain + " and key " + key);
			}
		} catch(IOException ex) {
			log.info(ex.getMessage());
		}
	}	
	
	private OutputStream createFileStream(String domain, String key) {
		OutputStream s = null;
		
		if(!domains.containsKey(domain)) {
			log.info("Domain does not exists: " + domain);
		} else {
			//Remove / from key
			String fileName = key.replaceAll("/","_").replaceFirst(":", "");
			File file = new File(domains.get(domain).getAbsolutePath() + "/" + fileName);			
			try {
				// FileOutputStream truncates an existing file, so a put replaces any earlier entry
				// for the same key.
				file.createNewFile();
				s = new FileOutputStream(file);				
			} catch (IOException ex) {
				log.info(ex.getMessage());			
			}
		}
		
		return s;
	}

}
