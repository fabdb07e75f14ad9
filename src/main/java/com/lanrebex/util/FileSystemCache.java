/*
 * Keeps string content in files under one directory, keyed by URL. put and get build the same file
 * name by lowercasing the URL, removing every non-word character and keeping only the last 200
 * characters, so URLs that differ only in case or punctuation share one file. get returns null
 * when no such file exists, and I/O failures in either method surface as CacheException.
 */
package com.lanrebex.util;

import java.io.File;
import java.io.IOException;

public class FileSystemCache implements Cache{
	private File directory;
	
	public FileSystemCache(File directory) throws CacheException{
			if(directory.exists()){
				// An existing path that is a plain file is rejected rather than used as the cache
				// directory.
				if(!directory.isDirectory()) throw new CacheException("FileSystemCache.FileSystemCache; specified directory is not a directory; directory: " + directory);
				this.directory = directory;
			}
			else{
				directory.mkdirs();
				this.directory = directory;
			}
	}
	public File getDirectory(){
		return this.directory;
	}
	
	public void put(String url, String content) throws CacheException{
		url = normalize(url);
		String filepath = directory.getPath() + File.separator + urlToFilename(url);
		try{
			IOUtil.write(new File(filepath), content);
		}
		catch(IOException i){
			throw new CacheException("FileSystemCache.put; error writing to cache for url " + url + "; IOException: " + i);
		}
	}

	public String get(String url) throws CacheException{
		url = normalize(url);
		String filepath = directory.getPath() + File.separator + urlToFilename(url);
		File file = new File(filepath);
		if(file.exists()){
			try{
				return IOUtil.read(file);
			}
			catch(IOException i){
				throw new CacheException("FileSystemCache.get; error reading from cache for url " + url + "; IOException: " + i);
			}
		}
		else return null;
	}
	// urls are treated as case insensitive
	private static String normalize(String url){
		return url.toLowerCase();
	}
	// strips non-word characters and keeps at most the last 200 characters
	private static String urlToFilename(String url){
		String result = url.replaceAll("\\W+","");
		int length = result.length();
		if(length > 200){
			// A 250-character name keeps the characters from index 50 onward.
			int startPos = length - 200;
			result = result.substring(startPos);
		}
		return result;
	}
}
