package com.pelvavel;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Runs the stand-in license server (stubs/licserver.py) on a free port with a working folder of its own.
 */
class StandIn {

	final int port;
	final Path workdir;
	final String url;
	private final Process process;

	StandIn() throws IOException, InterruptedException {
		// Port 0 lets the system choose a free port. The socket is closed so the script can bind
		// that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		workdir = Files.createTempDirectory("licserver");
		url = "http://localhost:" + port + "/";
		process = new ProcessBuilder("python3", "stubs/licserver.py", "--port", String.valueOf(port),
				"--workdir", workdir.toString()).redirectErrorStream(true)
				.redirectOutput(new File("target/standin-" + port + ".log")).start();
		// Polls up to 100 times at 100 ms, 10 seconds in all, until GetStatus answers.
		for (int i = 0; i < 100 && HttpPage.get(url + "?json=GetStatus", null) == null; i++)
			Thread.sleep(100);
		// Points the activation client at the StandIn's lac path. This setting is global for the
		// JVM.
		System.setProperty("lac.endpoint", url + "lac");
	}

	String file(String name) throws IOException {
		return Files.readString(workdir.resolve(name));
	}

	/** Stops the stand-in from answering, or lets it go on: a server that is slow to reply. */
	void pause(boolean paused) throws IOException, InterruptedException {
		// SIGSTOP freezes the process without ending it, and SIGCONT lets it go on.
		new ProcessBuilder("kill", paused ? "-STOP" : "-CONT", String.valueOf(process.pid())).start().waitFor();
	}

	boolean isRunning() {
		return process.isAlive();
	}

	void stop() {
		process.destroy();
	}
}
