/*
 * Runs an external command as a process with its error output merged into standard output, and a
 * daemon reader thread appends every output line to one shared list under that list's lock,
 * notifying waiters each time. The constructor blocks until a line containing the ready text
 * arrives, failing after 60 s, and takes the first colon-and-digits in that line as the port.
 * awaitLine, count and lines all read the same list. close destroys the process and waits for it
 * to exit.
 */
package it.selbera.chiamataxiclient;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One stand-in of stubs/ (or a peer from Debian) run as a process for a test: its output lines are
 * collected, and the test waits for the line that says it is ready.
 */
class StandIn implements AutoCloseable {
	private final Process process;
	private final List<String> lines = new ArrayList<>();
	/** The port taken from the ready line, where it names one. */
	int port;

	StandIn(String ready, String... command) throws IOException {
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// The loop ends at end of stream, which comes when the process exits or is destroyed.
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line; (line = in.readLine()) != null; ) {
					synchronized (lines) {
						lines.add(line);
						lines.notifyAll();
					}
				}
			} catch (IOException e) {
			}
		});
		// A daemon thread, so a reader still blocked on a live process does not keep the JVM
		// running.
		reader.setDaemon(true);
		reader.start();
		java.util.regex.Matcher matcher = java.util.regex.Pattern.compile(":(\\d+)").matcher(awaitLine(ready, 60000));
		if (matcher.find())
			port = Integer.parseInt(matcher.group(1));
	}

	/** The control-centre stand-in on a free port, with its default config and the given overrides. */
	static StandIn controlCenter(String... overrides) throws IOException {
		// With "--port=0" the port is not known beforehand, so it is read back from the ready
		// line.
		List<String> command = new ArrayList<>(Arrays.asList("java", "stubs/controlcenter/ControlCenterStub.java",
				"stubs/controlcenter/controlcenter.properties", "--port=0"));
		// Overrides are appended after the defaults as further arguments.
		command.addAll(Arrays.asList(overrides));
		return new StandIn("listening", command.toArray(new String[0]));
	}

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Waits for an output line that contains the text, and returns it. */
	String awaitLine(String text, long timeout) {
		long end = System.currentTimeMillis() + timeout;
		synchronized (lines) {
			// Every pass rescans the whole list, so a line that arrived before the call also
			// matches, and the earliest matching line is returned.
			while (true) {
				for (String line : lines)
					if (line.contains(text))
						return line;
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					fail("no line with [" + text + "] in " + lines);
				try {
					// wait releases the lock so the reader can add lines; the 200 ms cap makes the
					// deadline get checked again even if no notify comes.
					lines.wait(Math.min(left, 200));
				} catch (InterruptedException e) {
					fail("interrupted");
				}
			}
		}
	}

	/** How many output lines contain the text. */
	long count(String text) {
		return lines().stream().filter(line -> line.contains(text)).count();
	}

	List<String> lines() {
		synchronized (lines) {
			// Returns a copy, so callers iterate over it without holding the lock while the reader
			// keeps adding.
			return new ArrayList<>(lines);
		}
	}

	@Override
	public void close() {
		process.destroy();
		try {
			// Returns only once the process has exited, so its port is no longer held when the
			// next test starts.
			process.waitFor();
		} catch (InterruptedException e) {
		}
	}
}
