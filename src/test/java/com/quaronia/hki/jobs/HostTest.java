package com.quaronia.hki.jobs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quaronia.hki.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs through the plug-in as its host joins it, against the device and gateway stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
	protected static final String MAC = Host.MAC;
	protected Host host;

	@Before
	public void startHost() throws Exception {
		host = new Host(null);
		host.exec("setAccessoryType", "[\"IT4WIFI\"]");
		host.exec("enableEvents", "[]");
	}

	@After
	public void stopHost() {
		host.stop();
	}

	protected Host.Result call(String action, Object... args) throws Exception {
		Host.Result result = host.call(action, new JSONArray(args).toString());
		assertNotNull("no answer to " + action, result);
		return result;
	}

	/** The JSON object a call answers with success. */
	protected JSONObject ok(String action, Object... args) throws Exception {
		Host.Result result = call(action, args);
		assertTrue(action + ": " + result, result.ok);
		return result.json();
	}

	/** Pairs with the setup code and connects, as the app does first; returns the pairing password. */
	protected String session() throws Exception {
		String password = ok("pair", MAC, "admin", "My phone", Host.SETUP_CODE).getString("password");
		ok("connect", MAC, "admin", password);
		return password;
	}

	protected JSONObject event(String type) throws Exception {
		JSONObject event = host.awaitEvent(type);
		assertNotNull("no " + type + " event", event);
		return event;
	}
}
