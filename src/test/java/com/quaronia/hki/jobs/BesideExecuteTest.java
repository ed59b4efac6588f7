/*
 * Uses NativeDiscoveryService directly instead of through a plugin action, with the host's plugin
 * and activity, and checks the printed output of Utils.main. Discovery is stopped before asserting
 * so it doesn't outlive the test.
 */
package com.quaronia.hki.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quaronia.hki.Host;
import com.quaronia.hki.Plugin;
import com.quaronia.hki.Utils;
import com.quaronia.hki.discovery.NativeDiscoveryService;
import com.quaronia.hki.discovery.Service;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BesideExecuteTest extends HostTest {

	@Test
	public void nativeDiscoveryFindsTheConfiguredDevice() throws Exception {
		NativeDiscoveryService discovery = new NativeDiscoveryService((Plugin) host.pluginManager.getPlugin(Host.FEATURE), host.activity);
		List<String> found = new ArrayList<String>();
		// The listener collects each reported MAC, so the test can check that the found device was
		// also announced.
		discovery.addServiceDiscoveredListener(service -> found.add(service.getMac()));
		Service[] devices = discovery.getConfiguredDevices();
		discovery.stopDiscovery();
		assertEquals(1, devices.length);
		assertEquals(MAC + " 127.0.0.2", devices[0].getMac() + " " + devices[0].getAddress());
		assertTrue(found.contains(MAC));
	}

	@Test
	public void utilsMainPrintsTheSetupCodeCheck() {
		// System.out is swapped for a buffer and restored in finally, so a failure inside main
		// does not leave later tests printing into the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			Utils.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Only the start is compared, so anything main prints afterwards doesn't matter.
		assertTrue(printed.toString(), printed.toString().startsWith("CRC: 4F82B255, Expected: 4F82B255"));
	}
}
