/*
 * Runs the start program in a child JVM. The class path is target/classes plus the list read from
 * target/classpath.txt, and the agent jar is taken from target, so these build outputs must exist.
 * All console lines are written at once, followed by "quit", before any output is read. Standard
 * error is merged into the returned text.
 */
package efsm.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: runs the start program (the same command line as start.sh) in a child JVM on a game
 * folder, feeds it console lines and returns everything it printed.
 */
public final class HostRun {
    private HostRun() {}

    public static String run(Path gameDir, List<String> options, String... lines) throws IOException, InterruptedException {
        Path target = Path.of("target").toAbsolutePath();
        String classPath = target.resolve("classes") + java.io.File.pathSeparator
                + Files.readString(target.resolve("classpath.txt")).trim();
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:" + target.resolve("epic_fight_sheathing_master-1.0.0-agent.jar"),
                "-cp", classPath, "efsm.host.Start", "--gamedir", gameDir.toString()));
        command.addAll(options);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The appended "quit" ends the program after the last line, and closing the input stream
        // marks the end of input.
        process.getOutputStream().write((String.join("\n", lines) + "\nquit\n").getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        // readAllBytes returns once the child closes its output, normally when it exits; the wait
        // then ends the process, killing it if it has not exited within 60 seconds.
        byte[] out = process.getInputStream().readAllBytes();
        if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroyForcibly();
        return new String(out, StandardCharsets.UTF_8);
    }

    public static String run(Path gameDir, String... lines) throws IOException, InterruptedException {
        return run(gameDir, List.of(), lines);
    }

}
