package com.landano.app.record;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class ProcessInfo {
	private static ProcessInfo processInfo;

	public static ProcessInfo getInstance() {
		if (null == processInfo)
			processInfo = new ProcessInfo();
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
			drain(ffmpegProcess);
			ffmpegProcess.waitFor();
			ison = true;
		}
		return ison;
	}

	/**
	 * Runs the command and returns once it has exited, so its output file is complete.
	 */
	public void processToVideo(String[] ffmpegCommand) throws Exception {
		Process ffmpegProcess = new ProcessBuilder(ffmpegCommand).redirectErrorStream(true).start();
		drain(ffmpegProcess);
		ffmpegProcess.waitFor();
	}

	/**
	 * Reads the process's output to its end: a command whose output pipe fills up stops until it
	 * is read.
	 */
	static void drain(Process process) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		while (reader.readLine() != null) {
		}
		reader.close();
	}

}
