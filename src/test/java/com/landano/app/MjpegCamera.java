/*
 * A local HTTP server stands in for a Wi-Fi camera's MJPEG stream, on a port the system picks.
 * Every request gets its own long response: up to 600 parts, one every 100 ms, which is about a
 * minute. Each part is a freshly encoded solid-colour JPEG. With sendFrames false, the response
 * sends headers and then stays open and silent for the same time, so a viewer connects but never
 * gets a frame. Call url() after construction and stop() when the test ends.
 */
package com.landano.app;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/** A loopback camera serving multipart JPEG frames of 64 x 48, ten a second, as ".../?action=stream". */
final class MjpegCamera {
	static final int WIDTH = 64;
	static final int HEIGHT = 48;
	private final HttpServer server;

	MjpegCamera(boolean sendFrames) throws IOException {
		// Port 0 lets the system choose a free port, and url() reads the chosen port back from the
		// server address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Daemon threads keep a viewer that is still connected at the end from holding the JVM
		// open.
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r);
			thread.setDaemon(true);
			return thread;
		}));
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "multipart/x-mixed-replace;boundary=frame");
			// A length of 0 makes the body chunked and open-ended, so parts can follow one another
			// for as long as the loop runs.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < 600; i++) {
					if (sendFrames) {
						byte[] jpeg = frame(i);
						out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes());
						out.write(jpeg);
						out.write("\r\n".getBytes());
						out.flush();
					}
					Thread.sleep(100);
				}
			} catch (IOException | InterruptedException e) {
				// the viewer went away
			}
		});
		server.start();
	}

	String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/?action=stream";
	}

	void stop() {
		server.stop(0);
	}

	private static byte[] frame(int i) throws IOException {
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		// Green is (i * 10) % 256, so consecutive frames differ; for example, frame 30 gives 300 %
		// 256 = 44.
		g.setColor(new Color(200, (i * 10) % 256, 40));
		g.fillRect(0, 0, WIDTH, HEIGHT);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}
}
