/*
 * Connects a Cordova JavaScript layer to a device-control protocol. execute() answers a few
 * actions at once on the calling thread and sends the rest to the Cordova thread pool, where most
 * are passed to the CommandHandler obtained from the ConnectionsManager; every result goes back
 * through that call's CallbackContext. pluginInitialize() must run first: it sets the static
 * DEBUG, APP_UDID and APP_LOCALE, builds the discovery service and the connections manager, and
 * registers a receiver for Wi-Fi supplicant changes. That receiver keeps currentSSID in step with
 * the joined network and tells the connections manager when Wi-Fi is lost or a different network
 * is joined. Events travel the other way through the fire* methods, which build JSON objects and
 * push them to the callback saved by the enableEvents action.
 */
package com.quaronia.hki;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;

import com.quaronia.hki.discovery.DiscoveryService;
import com.quaronia.hki.discovery.JmDNSDiscoveryService;
import com.quaronia.hki.discovery.Service;
import com.quaronia.hki.model.ConnectionContext;
import com.quaronia.hki.model.Constants;
import com.quaronia.hki.protocol.ConnectionsManager;
import com.quaronia.hki.protocol.commands.CommandHandler;

import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Plugin extends CordovaPlugin implements Constants {
	/**
	 * Callback saved by the enableEvents action and reused for every pushed event; null until that
	 * action arrives, so events fired earlier are dropped, and a later enableEvents replaces the
	 * earlier callback.
	 */
	private CallbackContext eventsCallbackContext;

	/**
	 * Written on every pluginInitialize from the app's debuggable flag; it gates all Log.d output
	 * in this class.
	 */
	public static boolean DEBUG;
	/**
	 * Android ID of the device, cut to at most 19 characters; returned as-is by the
	 * getControllerID action.
	 */
	public static String APP_UDID;
	/**
	 * Locale read from the activity configuration once at initialization; nothing in this class
	 * refreshes it later.
	 */
	public static Locale APP_LOCALE;

	private DiscoveryService discoveryService;
	private ConnectionsManager connectionsManager;
	/**
	 * SSID last seen connected with an IP address; null means none is known yet or Wi-Fi was lost.
	 * It starts null, so the first completed connection after startup always notifies the
	 * connections manager. Receiver threads read and write it only while holding the plugin's
	 * lock.
	 */
	private String currentSSID = null;
	private BroadcastReceiver wifiReceiver;

	/**
	 * Reads the ApplicationInfo flags of the app's own package; FLAG_DEBUGGABLE is set for
	 * debuggable builds, and a failed package lookup yields false.
	 */
	private boolean isDebug() {
		try {
			int flags = cordova.getActivity().getApplicationContext().getPackageManager().getPackageInfo(cordova.getActivity().getApplicationContext().getPackageName(), 0).applicationInfo.flags;
			return ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		} catch (PackageManager.NameNotFoundException e) {}

		return false;
	}

	@Override
	protected void pluginInitialize() {
		super.pluginInitialize();

		// Assigned before any logging so that the debug lines below already honour it.
		DEBUG = isDebug();
		if (DEBUG) Log.d("NHK-Plugin", "NHK Protocol v 1.0.3");
		if (DEBUG) Log.d("NHK-Plugin", "Android " + Build.VERSION.RELEASE + " (API level " + Build.VERSION.SDK_INT + ")");

		APP_UDID = Settings.Secure.getString(this.cordova.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		// the controller id is limited to 19 characters
		if (APP_UDID.length() > 19) APP_UDID = APP_UDID.substring(0,19);

		APP_LOCALE = this.cordova.getActivity().getResources().getConfiguration().locale;

		if (DEBUG) Log.d("NHK-Plugin", "Using jmDNS for discovery");

		// The application context is used here so the WifiManager is not tied to the activity; the
		// same manager is handed to the discovery service.
		WifiManager wifi = (WifiManager)this.cordova.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		discoveryService = new JmDNSDiscoveryService(this, wifi);
		// The connections manager receives both this plugin and the discovery service, so the
		// discovery service has to be built first.
		connectionsManager = ConnectionsManager.create(this, discoveryService);

		// Intent filter to watch for wifi supplicant state changes
		IntentFilter intentFilter = new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

		// The receiver is kept in wifiReceiver so onDestroy can unregister the same instance; the
		// filter admits only supplicant state changes.
		this.cordova.getActivity().registerReceiver(wifiReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				// Only DISCONNECTED and COMPLETED are acted on; every other supplicant state
				// (scanning, associating and so on) falls through both branches and is ignored.
				SupplicantState supplicantState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);

				if (supplicantState == SupplicantState.DISCONNECTED) {
					// Each broadcast starts its own worker thread, so several waits can run at
					// once; they read and write currentSSID under the plugin's lock.
					new Thread() {
						public void run() {
							try {
								// sleep until the device is actually disconnected from the previous wifi
								while (isConnectedWifi()) {
									sleep(1000);
								}

								synchronized (Plugin.this) {
									// Only a known SSID triggers a notification, so several
									// DISCONNECTED broadcasts collapse into one call: with two
									// waiting threads, the first to take the lock clears the SSID
									// and notifies, and the second finds null and does nothing.
									if (currentSSID != null) {
										currentSSID = null;
										connectionsManager.onWifiDisconnected();
									}
								}

							} catch (Exception e) {}
						}
					}.start();
				} else if (supplicantState == SupplicantState.COMPLETED) {
					// Taken from the receiver's context; it is final so the worker thread below
					// can poll it.
					final WifiManager wifi = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

					// wait in a thread for the connection, then notify only if the SSID changed
					new Thread() {
						public void run() {
							try {
								// sleep until there is actually a wireless connection and an ip address
								while (!isConnectedWifi() || wifi.getConnectionInfo().getIpAddress() == 0) {
									sleep(1000);
								}

								// The SSID is stored exactly as WifiInfo returns it, so the
								// equality check below compares strings of the same form each
								// time.
								String SSID = wifi.getConnectionInfo().getSSID();

								synchronized (Plugin.this) {
									// Reconnecting to the same network returns without notifying.
									// Example: currentSSID is "A" and "A" reconnects, so nothing
									// happens; if "B" is joined instead, currentSSID becomes "B"
									// and onWifiConnected runs. No onWifiDisconnected is sent for
									// a direct switch from A to B.
									if (currentSSID != null && currentSSID.equals(SSID)) {
										return;
									}

									currentSSID = SSID;
								}

								if (DEBUG) Log.d("NHK-Plugin", "Connected to "+currentSSID+" with IP "+Formatter.formatIpAddress(wifi.getConnectionInfo().getIpAddress()));

								// Called after the lock is released and after currentSSID has been
								// updated; any exception here or in the wait, including an
								// interrupted sleep, is swallowed and the thread ends.
								connectionsManager.onWifiConnected();
							} catch (Exception e) {}
						}
					}.start();
				}
			}
		}, intentFilter);

		// Discovery starts at once only if Wi-Fi is already up when the plugin loads, and it runs
		// on Cordova's thread pool rather than the calling thread.
		if (isConnectedWifi()) {
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					discoveryService.startDiscovery();
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		// Unregistering stops new broadcasts, but worker threads that are already polling keep
		// running until their loops end.
		cordova.getActivity().unregisterReceiver(wifiReceiver);
		super.onDestroy();
	}

	/**
	 * From API 21 on, every network is checked, and any Wi-Fi network that is available and
	 * connected counts even when it is not the default route; below API 21 only the active network
	 * is considered. Example: with mobile data as the default and Wi-Fi connected but not active,
	 * the result is true on API 21+ and false on older releases.
	 */
	public boolean isConnectedWifi(){
                ConnectivityManager connManager = (ConnectivityManager) this.cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);   
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        final Network[] allNetworks = connManager.getAllNetworks();
                        // A null array from getAllNetworks is treated as no Wi-Fi.
                        if (allNetworks == null) return false;
                        for (final Network net : allNetworks) {
                                NetworkInfo anInfo = connManager.getNetworkInfo(net);
                                if (DEBUG) Log.d("NHK-Plugin", "Network info:"+anInfo);
                                // getNetworkInfo can return null for a network that has just gone
                                // away, so null entries are skipped.
                                if (anInfo != null && anInfo.getType() == ConnectivityManager.TYPE_WIFI && anInfo.isAvailable() && anInfo.isConnected()) {
                                        return true;
                                }
                        }
                        return false;
                }
                NetworkInfo info = connManager.getActiveNetworkInfo();
		if (DEBUG) Log.d("NHK-Plugin", "Network info:"+info);
		return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI);
	}

	/**
	 * Returns true for every action name, so Cordova never reports an invalid action; the actions
	 * checked before the thread-pool block are answered on the calling thread.
	 */
	@Override
	public boolean execute(final String action, final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
		if ("enableEvents".equals(action)) {
			// No result is sent now; the JavaScript callback stays pending until _fireJsonEvent
			// delivers results with keepCallback set.
			eventsCallbackContext = callbackContext;
			return true;
		}else if ("setAccessoryType".equals(action)) {
			String accessoryType = args.getString(0);
			// Argument 0 goes straight to the connections manager, and success is reported without
			// waiting for anything further.
			this.connectionsManager.setAccessoryType(accessoryType);
			callbackContext.success();
			return true;
		}else if ("bidiParser".equals(action)) {
			return true;
		} else if ("getControllerID".equals(action)) {
			callbackContext.success(APP_UDID);
			return true;
		} else if ("getCurrentSSID".equals(action)) {
			WifiInfo info = ((WifiManager)this.cordova.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
			// An SSID is returned only while the supplicant state is COMPLETED; in any other state
			// the caller gets an empty string.
			callbackContext.success(info.getSupplicantState() == SupplicantState.COMPLETED? info.getSSID():"");
			return true;
		} else if ("discoverUnconfiguredDevices".equals(action)) {
			// The boolean picks the list: false for unconfigured devices, true for configured
			// ones.
			getDiscoveredDevices(false, callbackContext);
			return true;
		} else if ("discoverConfiguredDevices".equals(action)) {
			getDiscoveredDevices(true, callbackContext);
			return true;
		} else if ("checkFirmwareVersion".equals(action)) {
			String brand = args.getString(0);
			if (DEBUG) Log.d("NHK-Plugin", "checkFirmwareVersion brand " + brand);
			String model = args.getString(1);
			if (DEBUG) Log.d("NHK-Plugin", "checkFirmwareVersion model " + model);
			
			// Cloud actions need only a command handler, not a device connection; a null handler
			// is answered with a NO_WIFI_CONNECTION error built by Utils.
			final CommandHandler commandHandler = connectionsManager.getCommandHandler();
			if (commandHandler == null) {
				Log.e("NHK-Plugin", "Unable to reach cloud! No WI-FI available");
				callbackContext.error(Utils.buildJsonError("NO_WIFI_CONNECTION"));
			} else {
				commandHandler.sendCloudInfoRequestCommand(brand, model, callbackContext);
			}
			return true;
		} else if ("isReachableByCloud".equals(action)) {
			String mac = args.getString(0);
			final CommandHandler commandHandler = connectionsManager.getCommandHandler();
			if (commandHandler == null) {
				Log.e("NHK-Plugin", "Unable to reach cloud! No WI-FI available");
				callbackContext.error(Utils.buildJsonError("NO_WIFI_CONNECTION"));
			} else {
				commandHandler.sendReachableByCloudCommand(mac, callbackContext);
			}
			return true;
		}

		// All other actions run on the Cordova thread pool, take the device MAC as argument 0 and
		// answer through callbackContext from the command handler; a JSONException from a missing
		// or mistyped argument is caught below and answered as an error.
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {
					String mac = args.getString(0);
					final CommandHandler commandHandler = connectionsManager.getCommandHandler();
					// A null MAC is answered with NOT_FOUND before any action is matched.
					if (mac == null) {
						callbackContext.error(Utils.buildJsonError("NOT_FOUND"));
					} else if ("connect".equals(action)) {
						String username = args.getString(1);
						String password = args.getString(2);
						commandHandler.sendConnectCommand(mac, username, password, callbackContext);
					} else if ("checkSession".equals(action)) {
						String username = args.getString(1);
						commandHandler.sendCheckCommand(mac, username, callbackContext);
					} else if ("verify".equals(action)) {
						String username = args.getString(1);
						commandHandler.sendVerifyCommand(mac, username, callbackContext);
					} else if ("pair".equals(action)) {
						String login = args.getString(1);
						String appName = args.getString(2);
						String setupCode = args.getString(3);
						commandHandler.sendPairCommand(mac, login, appName, setupCode, callbackContext);
					} else if ("pairIFTTT".equals(action)) {
						String login = args.getString(1);
						String appName = args.getString(2);
						commandHandler.sendPairIFTTTCommand(mac, login, appName, callbackContext);
					} else if ("pairings".equals(action)) {
						commandHandler.sendPairingsCommand(mac, callbackContext);
					} else if ("userNew".equals(action)) {
						String username = args.getString(1);
						String password = args.getString(2);
						commandHandler.sendUserNewCommand(mac, username, password, callbackContext);
					} else if ("userEdit".equals(action)) {
						String username = args.getString(1);
						String newPassword = args.getString(2);
						String perm = args.getString(3);
						// notify is the one boolean argument here; the same method is called below
						// with null in its place, so that parameter takes a boxed value.
						boolean notify = args.getBoolean(4);
						String desc = args.getString(5);
						commandHandler.sendUserEditCommand(mac, username, newPassword, perm, notify, desc, callbackContext);
					} else if ("userDisable".equals(action)) {
						String username = args.getString(1);
						String newPassword = args.getString(2);
						// userDisable, userEnable and userDelete reuse the edit command, passing
						// the operation keyword as the permission and no notify flag or description.
						commandHandler.sendUserEditCommand(mac, username, newPassword, "disable", null, null, callbackContext);
					} else if ("userEnable".equals(action)) {
						String username = args.getString(1);
						String newPassword = args.getString(2);
						// Enabling is sent as the permission keyword "user".
						commandHandler.sendUserEditCommand(mac, username, newPassword, "user", null, null, callbackContext);
					} else if ("userDelete".equals(action)) {
						String username = args.getString(1);
						String newPassword = args.getString(2);
						commandHandler.sendUserEditCommand(mac, username, newPassword, "delete", null, null, callbackContext);
					} else if ("getUsersPermissions".equals(action)) {
						// The permissions request is sent as the groups command.
						commandHandler.sendGroupsCommand(mac, callbackContext);
					} else if ("groupEdit".equals(action)) {
						String deviceId = args.getString(1);
						String commandList = args.getString(2);
						commandHandler.sendGroupEditCommand(mac, deviceId, commandList, callbackContext);
					} else if ("disableDevice".equals(action)) {
						String deviceId = args.getString(1);
						commandHandler.sendDisableDeviceCommand(mac, deviceId, callbackContext);
					} else if ("enableDevice".equals(action)) {
						String deviceId = args.getString(1);
						commandHandler.sendEnableDeviceCommand(mac, deviceId, callbackContext);
					} else if ("info_wnc".equals(action)) {
						commandHandler.sendInfoWNCCommand(mac, callbackContext);
					} else if ("info_nhk".equals(action)) {
						commandHandler.sendInfoNHKCommand(mac, callbackContext);
					} else if ("config".equals(action)) {
						String ssid = args.getString(1);
						String security = args.getString(2);
						String key = args.getString(3);
						String conf = args.getString(4);
						String host = args.getString(5);
						commandHandler.sendConfigCommand(mac, ssid, security, key, conf, host, callbackContext);
					} else if ("binding".equals(action)) {
						String bindingAction = args.getString(1);
						String buttonTag = args.getString(2);
						String subsessionId = args.getString(3);
						commandHandler.sendBindingCommand(mac, bindingAction, buttonTag, subsessionId, callbackContext);
					} else if ("run_command".equals(action)) {
						String tableId = args.getString(1);
						String output = args.getString(2);
						commandHandler.sendRunCommand(mac, tableId, output, callbackContext);
					} else if ("table_read".equals(action)) {
						String tableId = args.getString(1);
						String inputName = args.getString(2);
						commandHandler.sendTableReadCommand(mac, tableId, inputName, callbackContext);
					} else if ("table_write".equals(action)) {
						String tableId = args.getString(1);
						String inputName = args.getString(2);
						String row = args.getString(3);
						// Argument 4 must be a JSON array, not a string; anything else makes
						// getJSONArray throw, and the error is returned through the catch below.
						JSONArray inputParams = args.getJSONArray(4);
						commandHandler.sendTableWriteCommand(mac, tableId, inputName, row, inputParams, callbackContext);
					} else if ("save_trigger_core".equals(action)) {
						// The trigger rules arrive as a JSON array in argument 1.
						JSONArray rules = args.getJSONArray(1);
						commandHandler.saveTriggerCore(mac, rules, callbackContext);
					} else if ("change_bidi_config".equals(action)) {
						String deviceId = args.getString(1);
						String configs = args.getString(2);
						commandHandler.sendChangeBidiConfigCommand(mac, deviceId, configs, callbackContext);
					} else if ("identify".equals(action)) {
						commandHandler.sendIdentifyCommand(mac, callbackContext);

					} else if ("status".equals(action)) {
						commandHandler.sendStatusCommand(mac, callbackContext);
					} else if ("status_core".equals(action)) {
						commandHandler.sendStatusCoreCommand(mac, callbackContext);
					} else if ("logs".equals(action)) {
						commandHandler.sendLogsCommand(mac, callbackContext);
					} else if ("setTimezone".equals(action)) {
						// Only the MAC is read from args; this action takes no other argument.
						commandHandler.sendChangeTimezoneCommand(mac, callbackContext);
					} else if ("executePrimaryCommand".equals(action)) {
						String deviceId = args.getString(1);
						String command = args.getString(2);
						commandHandler.executePrimaryCommand(mac, deviceId, command, callbackContext);
					} else if ("executeSecondaryCommand".equals(action)) {
						String deviceId = args.getString(1);
						String command = args.getString(2);
						commandHandler.executeSecondaryCommand(mac, deviceId, command, callbackContext);
					} else if ("setDeviceProperty".equals(action)) {
						String deviceId = args.getString(1);
						String property = args.getString(2);
						String value = args.getString(3);
						commandHandler.setDeviceProperty(mac, deviceId, property, value, callbackContext);
					} else if ("setInterfaceName".equals(action)) {
						String name = args.getString(1);
						commandHandler.setInterfaceName(mac, name, callbackContext);
					} else if ("settingsReset".equals(action)) {
						commandHandler.sendSettingsResetCommand(mac, callbackContext);
					} else if ("factoryReset".equals(action)) {
						commandHandler.sendFactoryResetCommand(mac, callbackContext);
					} else if ("saveTrigger".equals(action)) {
						String deviceId = args.getString(1);
						String triggerId = args.getString(2);
						String triggerAction = args.getString(3);
						// Argument 4 must be a JSON boolean, so getBoolean can read it.
						boolean status = args.getBoolean(4);
						String time = args.getString(5);
						String repeat = args.getString(6);
						commandHandler.saveTrigger(mac, deviceId, triggerId, triggerAction, status, time, repeat, callbackContext);
					} else if ("deleteTrigger".equals(action)) {
						String deviceId = args.getString(1);
						String triggerId = args.getString(2);
						commandHandler.deleteTrigger(mac, deviceId, triggerId, callbackContext);
					} else if ("deleteTriggerCore".equals(action)) {
						String triggerId = args.getString(1);
						commandHandler.deleteTriggerCore(mac, triggerId, callbackContext);
					} else if ("startFirmwareUpgrade".equals(action)) {
						// A firmware upgrade needs an active connection for this MAC that is not a
						// cloud connection: with no connection the answer is NOT_CONNECTED, and
						// with a cloud connection it is NOT_LOCAL_CONNECTION. Brand and model are
						// read only after both checks pass.
						ConnectionContext context = connectionsManager.getActiveConnection(mac);
						if (context != null) {
							if (context.isCloudConnection()) {
								callbackContext.error(Utils.buildJsonError("NOT_LOCAL_CONNECTION"));
							} else {
								String brand = args.getString(1);
								if (DEBUG) Log.d("NHK-Plugin", "startFirmwareUpgrade brand " + brand);
								String model = args.getString(2);
								if (DEBUG) Log.d("NHK-Plugin", "startFirmwareUpgrade model " + model);
								// The plugin itself is passed to the handler together with the
								// callback.
								commandHandler.sendFirmwareUpgradeCommand(mac, brand, model, Plugin.this, callbackContext);
							}
						} else {
							callbackContext.error(Utils.buildJsonError("NOT_CONNECTED"));
						}
					} else {
						// An unrecognized action is only logged; its callback gets no result.
						Log.e("NHK-Plugin", "Unknown command '" + action + "'");
					}
				} catch (JSONException e) {
					Log.e("NHK-Plugin", "Error executing command '" + action + "': " + e.getMessage());
					e.printStackTrace();
					// The exception's message is returned as a plain string, not through
					// Utils.buildJsonError as the other errors are.
					callbackContext.error(e.getMessage());
				}
			}
		});

		// The return comes at once, before the pooled task runs; the outcome reaches JavaScript
		// later through callbackContext.
		return true;
	}

	/**
	 * Runs on the thread pool, fetches either the configured or the unconfigured devices from the
	 * discovery service, turns each Service into JSON with toJSON, and reports the array as
	 * success. No devices gives an empty array, and a null callback means the list is built but
	 * not sent.
	 */
	private void getDiscoveredDevices(final boolean configured, final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				Service devices[];

				if (configured) {
					devices = discoveryService.getConfiguredDevices();
				} else {
					devices = discoveryService.getUnconfiguredDevices();
				}

				JSONArray array = new JSONArray();

				for (Service result : devices) {
					array.put(result.toJSON());
				}

				if (callbackContext != null) {
					callbackContext.success(array);
				}
			}
		});
	}

	/**
	 * setKeepCallback(true) keeps the JavaScript callback registered after each result; without it
	 * Cordova would release the callback after the first event. The debug log line is written only
	 * when an event was actually sent.
	 */
	private void _fireJsonEvent(JSONObject event) {
		if (eventsCallbackContext != null) {
			PluginResult res = new PluginResult(PluginResult.Status.OK, event);
			res.setKeepCallback(true);
			eventsCallbackContext.sendPluginResult(res);
			if (DEBUG) Log.d("jsonEvent", "jsonEvent: " + event.toString());
		}
	}

	/**
	 * Every fire* method follows this pattern: build a JSONObject with an eventType and its
	 * fields, then pass it to _fireJsonEvent. With org.json, putting a null value removes the key,
	 * so a null mac gives an event with no "mac" field.
	 */
	public void fireConnectedEvent(String mac) {
		JSONObject event;
		try {
			event = new JSONObject();
			event.put("eventType", "connected");
			event.put("mac", mac);
			_fireJsonEvent(event);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void fireDisconnectedEvent(String mac) {
		JSONObject event;
		try {
			event = new JSONObject();
			event.put("eventType", "disconnected");
			event.put("mac", mac);
			_fireJsonEvent(event);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The status argument is published under the key "state", not "status".
	 */
	public void fireDeviceChangeStateEvent(String mac, String deviceId, String status, String obstruct) {
		JSONObject event;
		try {
			event = new JSONObject();
			event.put("eventType", "newDeviceState");
			event.put("mac", mac);
			event.put("deviceId", deviceId);
			event.put("state", status);
			event.put("obstruct", obstruct);
			_fireJsonEvent(event);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The device address goes out under the key "devicesAddr", which differs from the parameter
	 * name, so JavaScript listeners must read that key.
	 */
	public void fireRemotecontrolEvent(String mac, String acquireStatus, String attributesIN, String attributesOUT, String manufProt, String deviceAddress) {
		JSONObject event;
		try {
			event = new JSONObject();
			event.put("eventType", "RemoteControlStatus");
			event.put("mac", mac);
			event.put("acquireStatus", acquireStatus);
			event.put("attributesIN", attributesIN);
			event.put("attributesOUT", attributesOUT);
			event.put("manufProt", manufProt);
			event.put("devicesAddr", deviceAddress);
			_fireJsonEvent(event);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This event puts the MAC under "source" instead of the "mac" key used by the connection
	 * events.
	 */
	public void fireTableChangeEvent(String mac, String table, String version) {
		JSONObject event;
		try {
			event = new JSONObject();
			event.put("eventType", "tableChange");
			event.put("source", mac);
			event.put("table", table);
			event.put("version", version);
			_fireJsonEvent(event);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void fireUserNewEvent(String username) {
		JSONObject event;
		try {
			event = new JSONObject();
			event.put("eventType", "newUser");
			event.put("username", username);
			_fireJsonEvent(event);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both arguments are copied as given into "source" and "target".
	 */
	public void fireUserEditEvent(String source, String target) {
		JSONObject event;
		try {
			event = new JSONObject();
			event.put("eventType", "editedUser");
			event.put("source", source);
			event.put("target", target);
			_fireJsonEvent(event);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Carries only its eventType; listeners get no detail about which group changed.
	 */
	public void fireGroupEditEvent() {
		JSONObject event;
		try {
			event = new JSONObject();
			event.put("eventType", "editedGroup");
			_fireJsonEvent(event);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The device JSON is nested whole under "service", next to the eventType.
	 */
	public void fireUnconfiguredDeviceFoundEvent(JSONObject device) {
		JSONObject event;
		try {
			event = new JSONObject();
			event.put("eventType", "unconfiguredDeviceFound");
			event.put("service", device);
			_fireJsonEvent(event);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same shape as the unconfigured event; only the eventType tells the two apart.
	 */
	public void fireConfiguredDeviceFoundEvent(JSONObject device) {
		JSONObject event;
		try {
			event = new JSONObject();
			event.put("eventType", "configuredDeviceFound");
			event.put("service", device);
			_fireJsonEvent(event);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The percentage is stored as a JSON number under "progress", with no check on its range.
	 */
	public void fireFirmwareUpgradeProgressEvent(int percentCompleted) {
		JSONObject event;
		try {
			event = new JSONObject();
			event.put("eventType", "firmwareUpgradeProgress");
			event.put("progress", percentCompleted);
			_fireJsonEvent(event);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
