/*
 * Copies an input stream into a file path in 8 KB chunks. The constructor only records both ends,
 * and moveIt does the copy once and then closes both streams, so an instance can be used only
 * once.
 */
package com.landano.app.record;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a stream, such as an asset, into a file, replacing what the file held.
 */
public class FileMover {
	private InputStream inputStream;
	private String destination;

	public FileMover(InputStream inputStream, String destination) {
		this.inputStream = inputStream;
		this.destination = destination;
	}

	public void moveIt() throws IOException {
		// FileOutputStream without append truncates an existing file, so the old content is gone
		// from this line on, even if the copy then fails.
		OutputStream out = new FileOutputStream(destination);
		try {
			byte[] buffer = new byte[8192];
			int n;
			// read reports how many bytes it filled, which may be fewer than 8192; writing only n
			// bytes keeps the stale tail of the buffer out of the file.
			while ((n = inputStream.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
			inputStream.close();
		}
	}
}
