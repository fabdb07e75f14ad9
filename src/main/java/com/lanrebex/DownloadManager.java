/*
 * Downloads a shared queue of URLs with several worker threads, each given its own clone of the
 * user agent but the same deque and content directory. download starts the workers and, unless
 * asynchronous, waits for them. The two getters then gather every worker's results, clearing and
 * refilling one reused list on each call.
 */
package com.lanrebex;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class DownloadManager {
	
	private Set<DownloaderThread> downloaderThreads;
	private List<ResponseException> exceptions;
	private List<String> jsonContentItems;
	
	DownloadManager(int nThreads, UserAgent ua, ArrayDeque<String> urls, String contentDirPath) {
		downloaderThreads = new HashSet<DownloaderThread>(nThreads);
		for (int i = 0; i < nThreads; i++) {
			UserAgent newUa = ua.buildClone(false);
			DownloaderThread downloaderThread = new DownloaderThread(newUa, urls, contentDirPath );
			downloaderThreads.add(downloaderThread);
		}
		exceptions = new ArrayList<ResponseException>();
		jsonContentItems = new ArrayList<String>();
	}
	
	public void download(boolean asynch) {
		for (DownloaderThread th:downloaderThreads) {
			th.start();
		}
		// In asynchronous mode the getters return only what the workers have recorded so far.
		if (asynch) return;

		for (DownloaderThread th:downloaderThreads) {
			try {
				th.join();
			} catch (InterruptedException e) {
				// After an interrupt during join, the remaining joins are replaced by polling
				// every two seconds until no worker reports running.
				while (isRunning()) {
					try{Thread.sleep(2000);} catch(InterruptedException e2) {}
				}
			}
		}
		return;
	}
	
	private boolean isRunning() {
		boolean isRunning = false;
		for (DownloaderThread th : downloaderThreads) {
			 isRunning = th.isRunning();
			 if (isRunning) return true;
		}
		return false;
	}
	public List<ResponseException> getResponseExceptions() {
		exceptions.clear();
		for (DownloaderThread th:downloaderThreads) {
			List<ResponseException> threadsExceptions = th.getResponseExceptions();
			exceptions.addAll(threadsExceptions);
		}
		return exceptions;
	}
	public List<String> getJSONContentItems() {
		jsonContentItems.clear();
		for (DownloaderThread th:downloaderThreads) {
			List<String> threadsContentItems = th.getJSONContentItems();
			jsonContentItems.addAll(threadsContentItems);
		}
		return jsonContentItems;
	}
}
