package com.lanrebex;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;

/** This class stores either a BufferedInputStream/BufferedReader inner field.
 * Provides methods for close(), mark(), reset(), markSupported(), read() and skip();
 */
class BufferedInputReader {
	/**
	 * Exactly one of bis and br is set by a constructor; every method uses br whenever bis is
	 * null.
	 */
	private BufferedInputStream bis = null;
	private BufferedReader br = null;
	/** Construct this wrapper BufferedInputReader class with bis.
	 * 
	 * @param bis
	 */
	public BufferedInputReader(BufferedInputStream bis) {
		this.bis = bis;
	}

	/** Construct this wrapper BufferedInputReader class with br.
	 * 
	 * @param br
	 */
	public BufferedInputReader(BufferedReader br) {
		this.br = br;
	}

	/**
	 * @throws IOException
	 */
	public void close() throws IOException {
		if (bis == null) {
			br.close();
		} else {
			bis.close();
		}
	}

	/**
	 * @param readlimit
	 * @throws IOException
	 */
	public void mark(int readlimit) throws IOException {
		// For the stream, readlimit counts bytes; for the reader, it counts chars.
		if (bis == null) {
			br.mark(readlimit);
		} else {
			bis.mark(readlimit);
		}
	}

	/**
	 * @throws IOException
	 */
	public void reset() throws IOException {
		if (bis == null) {
			br.reset();
		} else {
			bis.reset();
		}
	}

	/**
	 * @return
	 */
	public boolean markSupported() {
		return (bis == null) ? br.markSupported() : bis.markSupported();
	}

	/**
	 * @return
	 * @throws IOException
	 */
	public int read() throws IOException {
		// The stream returns a byte 0-255 and the reader a char 0-65535; both return -1 at end of
		// input.
		return (bis == null) ? br.read() : bis.read();
	}

	/**
	 * @param n
	 * @return
	 * @throws IOException
	 */
	public long skip(long n) throws IOException {
		return (bis == null) ? br.skip(n) : bis.skip(n);
	}
}
