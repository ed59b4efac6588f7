package com.quaronia.hki.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import stubs.CloudStub;

public class FirmwareJobsTest extends HostTest {

	@Test
	public void startFirmwareUpgradeUploadsTheCloudsImage() throws Exception {
		session();
		host.exec("startFirmwareUpgrade", "[\"" + MAC + "\", \"Nice\", \"NHK-STUB\"]");
		// Upload is asynchronous. The test waits for a progress event of 100 before comparing what
		// the device received.
		assertNotNull(host.awaitEvent(event -> event.optInt("progress") == 100));
		assertArrayEquals(CloudStub.firmwareImage("Nice", "NHK-STUB", "2.0.1"), host.device.receivedFirmware());
	}

	@Test
	public void startFirmwareUpgradeNeedsALocalConnection() throws Exception {
		session();
		host.wifi(false);
		// With Wi-Fi off the session still exists, but the upgrade is refused with
		// NOT_LOCAL_CONNECTION.
		assertEquals("NOT_LOCAL_CONNECTION", call("startFirmwareUpgrade", MAC, "Nice", "NHK-STUB").json().getString("code"));
	}
}
