/*
 * Runs external commands, such as the ffmpeg binary, as child processes with stderr merged into
 * stdout, and blocks the caller until each one exits. One shared instance is created the first
 * time it is asked for.
 */
package com.evnotor.camera.record;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

public class ProcessInfo {

    private static ProcessInfo processInfo;


    public static ProcessInfo getInstance() {

        if (null == processInfo) {
            processInfo = new ProcessInfo();
        }

        return processInfo;
    }

    /**
     * Each command starts only after the previous one has exited. Output is never read and exit
     * codes are not checked, so true means a command ran, not that it succeeded. An empty list
     * returns false.
     */
    public boolean processBuild(List<String[]> commandList) throws Exception {
        // true only if at least one command was run
        boolean executed = false;

        for (int i = 0; i < commandList.size(); i++) {
            Process process = new ProcessBuilder(commandList.get(i))
                    .redirectErrorStream(true).start();
            process.waitFor();
            executed = true;
        }
        return executed;

    }

    /**
     * Logs the merged stdout/stderr line by line and returns once the process has exited.
     */
    public void processToVideo(String[] command) throws Exception {

        Process process = new ProcessBuilder(command)
                .redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "utf8"));
        String line = null;
        while ((line = reader.readLine()) != null) {
            Log.d("FFMPEG", line);
        }
        reader.close();
        // The output is read to end of stream before waiting, so the wait cannot stall on a full
        // pipe.
        process.waitFor();
    }

}
