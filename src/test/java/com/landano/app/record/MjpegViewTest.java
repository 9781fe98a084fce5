/*
 * Builds a multipart stream in memory and reads it back with MjpegView.readFrame, one call per
 * part, checking the exact bytes of each frame.
 */
package com.landano.app.record;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How MjpegView cuts the multipart stream into frames. */
@RunWith(RobolectricTestRunner.class)
public class MjpegViewTest {

	/** A part without Content-Length ends at the JPEG end-of-image marker; the stream's end gives null. */
	@Test
	public void framesWithoutLengthEndAtTheImageMarker() throws Exception {
		// This image holds a lone FF followed by 2 before the closing FF D9, so a reader that
		// stopped at any FF byte would cut the frame short.
		byte[] jpeg = { (byte) 0xFF, (byte) 0xD8, 1, (byte) 0xFF, 2, (byte) 0xFF, (byte) 0xD9 };
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write("--frame\r\nContent-Type: image/jpeg\r\n\r\n".getBytes());
		stream.write(jpeg);
		// The CRLF after the first image comes before the next boundary; the first frame must not
		// include it, because the first assertion compares exact bytes.
		stream.write("\r\n--frame\r\nContent-Type: image/jpeg\r\nContent-Length: 3\r\n\r\nabc\r\n".getBytes());
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(stream.toByteArray()));
		assertEquals(Arrays.toString(jpeg), Arrays.toString(MjpegView.readFrame(in)));
		assertEquals("abc", new String(MjpegView.readFrame(in)));
		assertEquals(null, MjpegView.readFrame(in));
	}
}
