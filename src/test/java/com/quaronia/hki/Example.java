package com.quaronia.hki;

import static org.junit.Assert.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the calls of a file (-Dcalls=FILE, default src/test/resources/calls.txt) against
 * the stand-ins, one a line: an action and its JSON argument array, "wifi on", "wifi off" or
 * "sleep SECONDS". Every answer and event is printed with its callback id.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/** Actions that never answer: enableEvents keeps its callback for the events. */
	private static final Set<String> NO_ANSWER = new HashSet<String>(Arrays.asList("enableEvents", "setAccessoryType", "bidiParser"));

	@Test
	public void run() throws Exception {
		Host host = new Host(System.out);
		try {
			for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "src/test/resources/calls.txt")))) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) continue;
				System.out.println("> " + line);
				String[] parts = line.split("\\s+", 2);
				String args = parts.length > 1 ? parts[1] : "[]";
				if (parts[0].equals("wifi")) {
					host.wifi(args.equals("on"));
				} else if (parts[0].equals("sleep")) {
					Thread.sleep((long) (Double.parseDouble(args) * 1000));
				} else if (NO_ANSWER.contains(parts[0])) {
					host.exec(parts[0], args);
				} else if (parts[0].equals("startFirmwareUpgrade")) {
					String callbackId = host.exec(parts[0], args);
					host.awaitEvent(event -> event.optInt("progress") == 100 || host.results(callbackId));
				} else {
					assertNotNull("no answer to " + line, host.call(parts[0], args));
				}
			}
		} finally {
			host.stop();
		}
	}
}
