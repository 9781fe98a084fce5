/*
 * Displays a live MJPEG stream. setSource starts a daemon thread that opens the HTTP connection
 * and splits the multipart body into JPEGs with readFrame and readLine. It decodes each JPEG into
 * a Bitmap and publishes it through the volatile bitmap field, the listener and postInvalidate.
 * onDraw then runs on the UI thread and paints the newest frame, either letterboxed or stretched
 * according to displayMode. Rotation and scale are applied to the View itself through setRotation
 * and setScaleX/Y, so they move the drawn frame without touching the decoded data.
 */
package com.landano.app.record;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows an MJPEG stream: multipart JPEG frames over HTTP, as a camera serves at
 * ".../?action=stream". A thread of its own reads the frames; the latest is kept for getBitmap and
 * drawn.
 */
public class MjpegView extends View {
	/**
	 * The default mode. onDraw only compares against this value, so every other int selects the
	 * stretched drawing.
	 */
	public static final int SIZE_BEST_FIT = 4;
	/**
	 * Milliseconds, used for the connect and for each read. A camera that sends nothing for 5 s
	 * makes the read throw, which ends the reader and reports error().
	 */
	private static final int TIMEOUT = 5000;

	private final MjpegViewListener listener;
	/**
	 * Written by the reader thread and read on the UI thread by onDraw and getBitmap; volatile
	 * makes each new frame visible there without locking. It is null until the first frame
	 * decodes.
	 */
	private volatile Bitmap bitmap;
	private int displayMode = SIZE_BEST_FIT;
	private int overlayBackgroundColor;
	/**
	 * Product of every factor passed to setScalerate, starting from 1.
	 */
	private float scalerate = 1f;
	/**
	 * Sum of every rotation step, kept within one turn by rotate.
	 */
	private int degree = 0;

	public MjpegView(Context context, MjpegViewListener listener) {
		super(context);
		this.listener = listener;
	}

	/**
	 * Starts reading the stream. The listener hears sucess() once connected, hasBitmap for each
	 * frame, and error() when the stream fails or ends.
	 */
	public void setSource(final String url) {
		// Network reads cannot run on the main thread, so each call starts its own reader thread.
		Thread reader = new Thread() {
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(TIMEOUT);
					connection.setReadTimeout(TIMEOUT);
					DataInputStream in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
					// Reached only after getInputStream has returned, meaning the connection
					// opened and the response arrived. An HTTP error status makes getInputStream
					// throw instead, and the listener then hears error() without sucess().
					listener.sucess();
					// readFrame returns null at the end of the stream, which ends the loop
					// normally.
					for (byte[] jpeg = readFrame(in); jpeg != null; jpeg = readFrame(in)) {
						Bitmap bm = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
						// A part that does not decode as an image is dropped, and the previous
						// frame stays on screen.
						if (bm != null) {
							bitmap = bm;
							// This runs on the reader thread, so the listener must hand any view
							// work to the main thread itself.
							listener.hasBitmap(bm);
							// invalidate() may only be called on the UI thread; postInvalidate
							// queues the redraw from here.
							postInvalidate();
						}
					}
					connection.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Reached after a clean end of stream and after an IOException alike, so the
				// listener learns either way that the stream has stopped.
				listener.error();
			}
		};
		// A daemon thread does not keep the VM from exiting.
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Reads the headers of the next part, then its JPEG: Content-Length bytes when the part says
	 * how long it is, else up to the end-of-image marker. Null at the end of the stream.
	 */
	static byte[] readFrame(DataInputStream in) throws IOException {
		// -1 means the part carried no Content-Length header.
		int length = -1;
		// Tells blank lines before a part, such as the line break after the previous JPEG, apart
		// from the blank line that closes the part's headers; only the latter ends the loop.
		boolean inHeaders = false;
		while (true) {
			// Every non-blank line counts as a header, the boundary line included. Example:
			// "--frame", "Content-Type: image/jpeg", "Content-Length: 5120", "" leaves length at
			// 5120 and breaks.
			String line = readLine(in);
			if (line == null) {
				return null;
			}
			if (line.length() == 0) {
				if (inHeaders) {
					break;
				}
				continue;
			}
			inHeaders = true;
			int colon = line.indexOf(':');
			// colon > 0 rules out a line that starts with ':'. The name is matched ignoring case
			// and surrounding spaces, so "content-length : 5120" also counts.
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
				length = Integer.parseInt(line.substring(colon + 1).trim());
			}
		}
		if (length >= 0) {
			byte[] jpeg = new byte[length];
			// readFully blocks until exactly length bytes are in. It throws EOFException if the
			// stream ends first, and the reader treats that like any other IOException.
			in.readFully(jpeg);
			return jpeg;
		}
		// Without a length, the JPEG is copied byte by byte until the two-byte end-of-image marker
		// FF D9, which is kept in the result.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int previous = -1;
		for (int c = in.read(); c != -1; c = in.read()) {
			out.write(c);
			if (previous == 0xFF && c == 0xD9) {
				return out.toByteArray();
			}
			previous = c;
		}
		// The stream ended before a marker, so the partial frame is discarded and null signals the
		// end.
		return null;
	}

	/**
	 * Reads one byte at a time so the stream is left exactly at the start of the body, where
	 * readFully or the marker scan takes over; the BufferedInputStream underneath keeps these
	 * single reads cheap. Each byte becomes one char, so header text is treated as 8-bit.
	 */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != -1; c = in.read()) {
			if (c == '\n') {
				// trim drops the '\r' of a CRLF line ending along with any surrounding spaces.
				return line.toString().trim();
			}
			line.append((char) c);
		}
		// At end of stream a final line without '\n' is still returned. null comes back only when
		// nothing at all was read, so a blank line ("") and the end (null) stay distinct.
		return line.length() == 0 ? null : line.toString().trim();
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setDisplayMode(int mode) {
		displayMode = mode;
	}

	public void setOverlayBackgroundColor(int color) {
		overlayBackgroundColor = color;
	}

	/**
	 * Adds to the view's rotation; the angle stays in (-360, 360).
	 */
	public void rotate(int degree) {
		// Java's % keeps the sign of the left side: 270 + 180 = 450 gives 90, and -90 + -300 =
		// -390 gives -30.
		this.degree = (this.degree + degree) % 360;
		// setRotation turns the whole view about its pivot, the centre by default, rather than the
		// frame inside it.
		setRotation(this.degree);
	}

	/**
	 * Scale factors multiply together.
	 */
	public void setScalerate(float scalerate) {
		// Example: setScalerate(2) followed by setScalerate(0.5) leaves the view at 1. Scaling is
		// about the pivot and does not change the view's layout size.
		this.scalerate *= scalerate;
		setScaleX(this.scalerate);
		setScaleY(this.scalerate);
	}

	/**
	 * Best fit fills the view as far as the frame's aspect allows, centred; any other mode
	 * stretches the frame over the whole view.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// Painted first so that the bars beside a best-fit frame, and the whole view before the
		// first frame arrives, take this colour.
		canvas.drawColor(overlayBackgroundColor);
		// Read once into a local so the reader thread cannot swap the frame between the null check
		// and the draw.
		Bitmap bm = bitmap;
		if (bm == null) {
			return;
		}
		int width = getWidth();
		int height = getHeight();
		if (displayMode == SIZE_BEST_FIT) {
			// Example: a 1080x1920 view and a 640x480 frame give rates 1.6875 and 4. The smaller
			// wins, so the frame is drawn at 1080x810 with top (1920 - 810) / 2 = 555 and left 0.
			float rate = Math.min((float) width / bm.getWidth(), (float) height / bm.getHeight());
			width = (int) (bm.getWidth() * rate);
			height = (int) (bm.getHeight() * rate);
		}
		// In stretch mode width and height still equal the view's, so left and top come out as 0.
		int left = (getWidth() - width) / 2;
		int top = (getHeight() - height) / 2;
		// A null source rectangle takes the whole bitmap and scales it into the destination.
		canvas.drawBitmap(bm, null, new Rect(left, top, left + width, top + height), null);
	}
}
