/*
 * Runs the Cordova plugin under Robolectric for tests, with a host made of a real PluginManager,
 * an activity and a proxy web view that records each plugin result. The constructor starts two
 * device stubs and a gateway stub, fakes Wi-Fi, initialises the plugin and polls discovery until
 * both stub MACs are found. Calls go through exec, which hands out callback ids; onResult sorts
 * finished answers into results and kept callbacks into events. await and awaitEvent poll these
 * while idling the main looper, and stop must be called last to shut the plugin and stubs down.
 */
package com.quaronia.hki;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import com.quaronia.hki.protocol.ConnectionsManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.CloudStub;
import stubs.DeviceStub;

/**
 * The Cordova host's part, under Robolectric: a real CordovaInterfaceImpl over an activity,
 * Cordova's PluginManager with the feature plugin.xml declares, and a web view that keeps (and may
 * print) every plugin result. It starts the device and gateway stand-ins and drives Wi-Fi.
 */
public class Host {
	/**
	 * The service name under which the plugin is registered, and the prefix of every callback id.
	 */
	public static final String FEATURE = "NHKPlugin";
	public static final String MAC = "AA:BB:CC:00:00:01";
	/**
	 * The second stub's MAC; the constructor waits until unconfigured discovery lists it.
	 */
	public static final String UNCONFIGURED_MAC = "AA:BB:CC:00:00:02";
	/**
	 * Both stubs are given the same setup code.
	 */
	public static final String SETUP_CODE = "878-77-989";

	/** One answer: ok, and the message as JS would get it. */
	public static class Result {
		/**
		 * True when the result status equals the ordinal of PluginResult.Status.OK.
		 */
		public final boolean ok;
		public final String message;

		Result(boolean ok, String message) {
			this.ok = ok;
			this.message = message;
		}

		public JSONObject json() throws Exception {
			// Throws when the message is not a JSON object, for example for a plain string answer.
			return new JSONObject(message);
		}

		@Override
		public String toString() {
			return (ok ? "OK " : "ERROR ") + message;
		}
	}

	public final DeviceStub device;
	public final DeviceStub unconfigured;
	public final CloudStub cloud;
	public final Activity activity;
	public final PluginManager pluginManager;
	private final PrintStream out;
	private final CordovaWebView webView;
	/**
	 * Final answers keyed by callback id; a later answer for the same id replaces the earlier one.
	 */
	private final Map<String, Result> results = new ConcurrentHashMap<String, Result>();
	/**
	 * Results sent with keepCallback, parsed as JSON, in arrival order; iteration must hold the
	 * list's lock.
	 */
	private final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());
	/**
	 * Shared by exec and callbackContext, so ids stay distinct within one Host.
	 */
	private int nextCallback;

	public Host(PrintStream out) throws Exception {
		this.out = out;
		device = new DeviceStub(MAC, "127.0.0.2", SETUP_CODE, true);
		unconfigured = new DeviceStub(UNCONFIGURED_MAC, "127.0.0.3", SETUP_CODE, false);
		cloud = new CloudStub("127.0.0.1");
		cloud.attach(device);
		cloud.addFirmware("Nice", "NHK-STUB", "2.0.1");

		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A fixed ANDROID_ID, so every read of it returns the same value on each run.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef0123");
		// Wi-Fi is set up before the plugin exists, so its first look at the network sees it
		// connected.
		setWifi(true);
		// A dynamic proxy answers only the listed methods; any other method returns false when it
		// returns boolean, and null otherwise.
		webView = (CordovaWebView) Proxy.newProxyInstance(CordovaWebView.class.getClassLoader(), new Class<?>[]{CordovaWebView.class},
				(proxy, method, args) -> {
					switch (method.getName()) {
						case "sendPluginResult": onResult((PluginResult) args[0], (String) args[1]); return null;
						case "getPreferences": return new CordovaPreferences();
						case "getContext": return activity;
						// Identity-based hashCode and equals let the proxy serve as a key in
						// hashed collections.
						case "hashCode": return System.identityHashCode(proxy);
						case "equals": return proxy == args[0];
						default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
					}
				});
		pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity),
				Collections.singletonList(new PluginEntry(FEATURE, "com.quaronia.hki.Plugin", true)));
		// init loads the plugin entry, whose third argument asks for loading at start-up.
		pluginManager.init();
		// Broadcast after init, so a receiver registered by the plugin during init gets it.
		broadcastSupplicantState(SupplicantState.COMPLETED);
		// Retries both discovery calls every half second until each lists its MAC or 30 s pass;
		// each call may wait 30 s itself, so this can run longer, and a timeout raises no error.
		long end = System.currentTimeMillis() + 30000;
		while (!(call("discoverConfiguredDevices", "[]").message.contains(MAC) && call("discoverUnconfiguredDevices", "[]").message.contains(UNCONFIGURED_MAC))
				&& System.currentTimeMillis() < end) {
			Thread.sleep(500);
		}
	}

	private void onResult(PluginResult result, String callbackId) {
		if (out != null) out.println("  [" + callbackId + "] " + result.getMessage());
		// Kept callbacks are events and must carry a JSON object; anything else throws on the
		// thread that sent the result.
		if (result.getKeepCallback()) {
			try {
				events.add(new JSONObject(result.getMessage()));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		} else {
			results.put(callbackId, new Result(result.getStatus() == PluginResult.Status.OK.ordinal(), result.getMessage()));
		}
	}

	/** Calls an action as cordova.exec does, without waiting; returns the callback id. */
	public String exec(String action, String jsonArgs) {
		// Ids run "NHKPlugin1", "NHKPlugin2" and so on.
		String callbackId = FEATURE + (++nextCallback);
		pluginManager.exec(FEATURE, action, callbackId, jsonArgs);
		return callbackId;
	}

	/** A callback for a call made directly on the plug-in's classes. */
	public CallbackContext callbackContext() {
		// Draws on the same counter as exec, so its id cannot collide with a pending call.
		return new CallbackContext(FEATURE + (++nextCallback), webView);
	}

	/** Calls an action and waits (up to 30 s) for its answer; null when none came. */
	public Result call(String action, String jsonArgs) throws Exception {
		// Null when no answer arrived within 30 s.
		return await(exec(action, jsonArgs), 30000);
	}

	public Result await(String callbackId, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!results.containsKey(callbackId) && System.currentTimeMillis() < end) {
			// Idles the main looper on each poll, so work posted to the main thread runs while we
			// wait.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return results.get(callbackId);
	}

	/** True once the call has its answer. */
	public boolean results(String callbackId) {
		// Named results but returns a boolean: whether an answer for this id has arrived.
		return results.containsKey(callbackId);
	}

	/** Waits (up to 30 s) for an event that matches; null when none came. */
	public JSONObject awaitEvent(Predicate<JSONObject> matches) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			// The lock is held while iterating, because the list is synchronized but its iterator
			// is not.
			synchronized (events) {
				for (JSONObject event : events) {
					// Returns the first match in arrival order, which may be an event received
					// before this call; clearEvents drops old ones.
					if (matches.test(event)) return event;
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return null;
	}

	public JSONObject awaitEvent(String eventType) throws Exception {
		// optString gives "" when eventType is missing, so such events never match.
		return awaitEvent(event -> eventType.equals(event.optString("eventType")));
	}

	public void clearEvents() {
		events.clear();
	}

	/** Switches Wi-Fi as Android does: the network state, then the supplicant broadcast. */
	public void wifi(boolean on) throws Exception {
		// The connectivity state is set first, so the receiver that reacts to the broadcast reads
		// the new state.
		setWifi(on);
		broadcastSupplicantState(on ? SupplicantState.COMPLETED : SupplicantState.DISCONNECTED);
		// the plug-in's receiver checks the network state once a second
		Thread.sleep(1500);
	}

	private void setWifi(boolean on) throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only Wi-Fi networks get a replaced NetworkInfo; other networks are left as they were.
		for (Network network : connectivity.getAllNetworks()) {
			if (connectivity.getNetworkInfo(network).getType() == ConnectivityManager.TYPE_WIFI) {
				shadowOf(connectivity).addNetwork(network, ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
			}
		}
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("home");
		shadowOf(info).setSupplicantState(on ? SupplicantState.COMPLETED : SupplicantState.DISCONNECTED);
		// An address is set only when on; when off the info carries none.
		if (on) shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	private void broadcastSupplicantState(SupplicantState state) {
		// The cast picks the putExtra(String, Parcelable) overload for the enum value.
		activity.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) state));
		// Idling the looper delivers the broadcast before this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Stops the plug-in's connections, discovery and timer, then the stand-ins. */
	public void stop() {
		try {
			// Any exception here is ignored, so stop still goes on to close everything else.
			ConnectionsManager.getInstance().onWifiDisconnected();
		} catch (Exception e) {
			// no gateway chosen yet
		}
		ConnectionsManager.getInstance().getCommandHandler().dismiss();
		// The stubs are closed only after the plugin side has been told to stop.
		device.close();
		unconfigured.close();
		cloud.close();
	}
}
