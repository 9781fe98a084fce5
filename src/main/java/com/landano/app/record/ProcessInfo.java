package com.landano.app.record;

import java.util.List;

public class ProcessInfo {
	private static ProcessInfo processInfo;

	public static ProcessInfo getInstance() {
		if (null == processInfo)
			return new ProcessInfo();
		return processInfo;
	}

	/**
	 * Runs each command in list order and waits for it to exit. Returns false only for an empty
	 * list.
	 */
	public boolean processBuild(List<String[]> ffmpegCommand) throws Exception {
		boolean ison = false;
		for (int i = 0; i < ffmpegCommand.size(); i++) {
			Process ffmpegProcess = new ProcessBuilder(ffmpegCommand.get(i))
					.redirectErrorStream(true).start();
			ffmpegProcess.waitFor();
			ison = true;
		}
		return ison;
	}

	/**
	 * Starts the command and returns at once without waiting for it.
	 */
	public void processToVideo(String[] ffmpegCommand) throws Exception {
		new ProcessBuilder(ffmpegCommand).redirectErrorStream(true).start();
	}

}
