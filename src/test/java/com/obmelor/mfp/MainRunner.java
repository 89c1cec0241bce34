package com.obmelor.mfp;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts a program's main in a child java process, as a user runs it, with JGAME set to a test
 * tree. main calls System.exit, so it cannot run inside the test's own JVM.
 */
class MainRunner {

    int exitCode;
    String output;

    MainRunner(Path jgame, Class<?> program, String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(program.getName());
        command.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        pb.environment().put("JGAME", jgame.toString());
        Process process = pb.start();
        // A run still going after half a minute is stopped, so that a hang fails its test. Its
        // output waits in the pipe, which holds far more than a run prints.
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            exitCode = -1;
            output = "No end within 30 s";
            return;
        }
        output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        exitCode = process.waitFor();
    } // constructor
} // class
