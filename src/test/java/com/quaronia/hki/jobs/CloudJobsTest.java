package com.quaronia.hki.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CloudJobsTest extends HostTest {

	@Test
	public void checkFirmwareVersionAsksTheGateway() throws Exception {
		assertEquals("2.0.1", ok("checkFirmwareVersion", "Nice", "NHK-STUB").getString("fwNhkVersion"));
		host.cloud.addFirmware("Nice", "NHK-2", "3.4.5");
		assertEquals("3.4.5", ok("checkFirmwareVersion", "Nice", "NHK-2").getString("fwHkVersion"));
		// An unknown model is an error answer carrying code NOT_FOUND, so call is used and not ok.
		assertEquals("NOT_FOUND", call("checkFirmwareVersion", "Nice", "unknown").json().getString("code"));
	}

	@Test
	public void isReachableByCloudTellsAttachedDevices() throws Exception {
		assertTrue(ok("isReachableByCloud", MAC).getBoolean("isRegistered"));
		assertFalse(ok("isReachableByCloud", "00:00:00:00:00:00").getBoolean("isRegistered"));
	}
}
