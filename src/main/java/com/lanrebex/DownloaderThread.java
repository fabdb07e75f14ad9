/*
 * A worker that repeatedly takes the next URL from a deque shared with other workers and downloads
 * it into a file under the content directory. Each download yields a text record of the URL, file
 * path, content type, epoch-millisecond start and end times, status, attempt count and error.
 * Records and failures collect in per-thread lists that DownloadManager reads. The loop ends when
 * the deque is empty, when quit is called, or when any exception escapes.
 */
package com.lanrebex;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class DownloaderThread extends Thread {
	
	private UserAgent ua;
	private ArrayDeque<String> urls;
	/**
	 * This is volatile so that quit from another thread stops the loop. It also turns false once
	 * the deque runs dry, and isRunning reports that value.
	 */
	private volatile boolean keepGo = true;
	private String contentDirPath;
	
	private List<ResponseException> exceptions;
	private List<String> jsonContentItems;
	
	public  DownloaderThread(UserAgent ua, ArrayDeque<String> urls, String contentDirPath) {
		this.ua = ua;
		this.urls = urls;
		this.contentDirPath = contentDirPath;
		exceptions = new ArrayList<ResponseException>();
		jsonContentItems =  new ArrayList<String>();
	}
	
	public void quit() {
		keepGo = false;
	}

	public List<ResponseException> getResponseExceptions() {
		return exceptions;
	}

	public List<String> getJSONContentItems() {
		return jsonContentItems;
	}
	
	public boolean isRunning() {
		return keepGo;
	}

	/**
	 * Locking the deque is what serializes the workers, since each instance lock is taken only by
	 * its own thread. pollFirst gives null when the deque is empty.
	 */
	synchronized String getNextUrl(){
		// the queue is shared by all downloader threads
		synchronized (urls) {
			String nextUrl = urls.pollFirst();
			return nextUrl;
		}
	}
	
	public void run() {
		try{
			while (keepGo) {
				
				String nextUrl = getNextUrl();
				
				if (nextUrl != null) {
					String jsonContentItem = downloadJSON(ua, contentDirPath, nextUrl, 1);
					if (ua.settings.showTravel) {
						System.out.println("download ended for " + nextUrl);
					}
					if (jsonContentItem != null) {
						jsonContentItems.add(jsonContentItem);
					}
					
				} else {keepGo = false;}
			}
		} catch (Exception e) {
			
		}
	}
	
	private String downloadJSON(UserAgent ua, String contentDirPath, String uri, int attemptCount) {
		String startTime = "null", endTime = "null", status = "null", responseExceptionMessage = "null", contentType = "null", filePath = "null";
		try {
			File newFile =  new File(contentDirPath + File.separator + Document.urlToFilename(uri));
			
			// An existing target file is left untouched, and null means no record is added.
			if (newFile.exists()) {
				//don't overwrite existing file
				return null;
			}
			startTime = "" + new Date().getTime();
			
			
			ua.download(uri, newFile);
			
			
			if (ua.response.getStatus() != -1) {
				status = "" + ua.response.getStatus() ;
			}
			if (ua.response.getHeader("Content-Type") != null) {
				contentType = ua.response.getHeader("Content-Type");
			}
			endTime = "" + new Date().getTime();
			
			filePath = newFile.getAbsolutePath();
			
		} catch (ResponseException r) {
			// retry once before recording the failure
			if (attemptCount < 2) {
				attemptCount++;
				return downloadJSON(ua, contentDirPath, uri, attemptCount);
			}
			// Only a second failure reaches here. When ua.download throws, the record shows
			// attempts 2, a start time, and endTime and filePath null; a 404 response gives
			// statusCode 404.
			HttpResponse response = r.getResponse();
			if (response != null) {
				
				if (response.getStatus() != -1) {
					status = "" + response.getStatus() ;
				}
				contentType = response.getHeader("Content-Type");
				if (contentType == null) {
					contentType = "null";
				}
			}
			
			String nakedMessage = r.getMessage();
			String message = "Origin url: " + uri+ ", responseException message: " + nakedMessage;
			String messageString = "{ \"message\": \"" +  message + "\" }";
			responseExceptionMessage = messageString;
			
			addResponseException(r);
		}
		// Unset values stay the word null, quoted in string fields and bare in the time and status
		// fields.
		String jsonContentItem = "{ class:contentItem,\n requestUrl:\"" + uri + "\"" + ",\n filePath:\"" + filePath + "\""+
					",\n contentType:\"" + contentType + "\""+ ",\n downloadStartTime:" + startTime + ",\n downloadEndTime:" + endTime + ",\n statusCode:" + status + 
					",\n attempts: " + attemptCount + ",\n exception:" + responseExceptionMessage+ "}";
		return jsonContentItem;
	}
	
	synchronized private void addResponseException(ResponseException r) {
		exceptions.add(r);
	}
}
