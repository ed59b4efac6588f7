/*
 * Checks that calls needing a device connection answer NOT_CONNECTED when no accessory type has
 * been set and Wi-Fi is off.
 */
package com.quaronia.hki.jobs;

import static org.junit.Assert.assertEquals;

import com.quaronia.hki.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Device calls before the app has chosen a gateway, while Wi-Fi is off: no connection to use.
 */
@RunWith(RobolectricTestRunner.class)
public class NoGatewayJobsTest {
	private Host host;

	@Before
	public void startHostWithoutGateway() throws Exception {
		host = new Host(null);
		// setAccessoryType is left out on purpose, unlike in HostTest, so no gateway is chosen.
		host.wifi(false);
	}

	@After
	public void stopHost() {
		host.stop();
	}

	@Test
	public void deviceCallsAnswerNotConnected() throws Exception {
		for (String action : new String[]{"connect", "startFirmwareUpgrade"}) {
			// The same arguments serve both actions: startFirmwareUpgrade needs the brand and
			// model, and connect gets them as extras.
			Host.Result result = host.call(action, "[\"" + Host.MAC + "\", \"Nice\", \"NHK-STUB\"]");
			// String.valueOf also turns a missing result into "null", so no answer fails the
			// comparison instead of throwing.
			assertEquals(action, "ERROR {\"code\":\"NOT_CONNECTED\"}", String.valueOf(result));
		}
	}
}
