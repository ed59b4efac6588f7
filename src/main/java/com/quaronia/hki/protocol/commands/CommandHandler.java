package com.quaronia.hki.protocol.commands;

import android.os.Build;
import android.util.Log;

import com.quaronia.hki.Plugin;
import com.quaronia.hki.Utils;
import com.quaronia.hki.authentication.Session;
import com.quaronia.hki.firmware.FirmwareUpgrader;
import com.quaronia.hki.firmware.ProgressHandler;
import com.quaronia.hki.model.ConnectionContext;
import com.quaronia.hki.model.Constants;
import com.quaronia.hki.model.T4Command;
import com.quaronia.hki.protocol.ConnectionsManager;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandHandler implements Constants {

	private static int cmdSequence = 1;
	private ConcurrentHashMap<String, CommandExecutionContext> commandsHistory;
	private Timer timeoutTimer;

	public CommandHandler() {
		commandsHistory = new ConcurrentHashMap<String, CommandExecutionContext>();
		timeoutTimer = new Timer();

		/**
		 * Task periodically executed to remove pending commands that have
		 * exceeded their timeout.
		 */
		timeoutTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				try {
					Collection<CommandExecutionContext> commands = commandsHistory.values();
					for (CommandExecutionContext command : commands) {
						if (command.getEndTime() == null) {
							String cmdId = command.getCommand().getId();
							Long startTime = command.getStartTime();
							if (startTime != null) {
								if (System.currentTimeMillis() - startTime > command.getTimeout()) {
									// answered meanwhile: the response took it
									if (commandsHistory.remove(cmdId) == null) continue;

									Log.w("NHK-Plugin", "Timeout of command " + command.getCommand().toString() + " (time elapsed:" + (System.currentTimeMillis() - startTime) + ")");

									if (Plugin.DEBUG) {
										Log.d("NHK-Plugin", "Removed command #" + cmdId + " (ERROR_TIMEOUT)");
									}

									//Send timeout message to calling context
									if (command.getCallback() != null) {
										command.getCallback().error(Utils.buildJsonError("TIMEOUT"));
									}
								}

							}
						}
					}
				} catch (Exception e) {
					Log.e("NHK-Plugin",
							"timeout timer exception " + e.getMessage());
				}

			}
		}, 0, 2000);
	}

	public void dismiss() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
	}

	/**
	 * Removes all pending commands, notifying each of them with a TIMEOUT error.
	 */
	public void clearPendingCommands() {
		List<String> pendingCommandIds = Collections.list(commandsHistory.keys());
		for (String cmdId : pendingCommandIds) {
			CommandExecutionContext command = commandsHistory.remove(cmdId);
			if (command != null && command.getCallback() != null) {
				command.getCallback().error(Utils.buildJsonError("TIMEOUT"));
			}
		}
	}

	/**
	 * This method is invoked when a response to a pending command could not be handled
	 * because of a bad response format.
	 *
	 * @param cmdId ID of the command our controller was trying to parse
	 * @param info human-readable info on the occurred problem
	 */
	public void onBadResponseException(String cmdId, String info) {
		CommandExecutionContext command = commandsHistory.remove(cmdId);
		if (command != null) {
			if (command.getCallback() != null) {
				command.getCallback().error(Utils.buildJsonError("BAD_RESPONSE"));
			}

			if (Plugin.DEBUG) {
				Log.d("NHK-Plugin", "Removed command #" + cmdId + " (ERROR_BAD_RESPONSE)");
			}
		}
	}

	/**
	 * This method is invoked by the controller when a protocol response is sent
	 * by a NHK device (or received from the cloud). It is used to notify the command
	 * listeners.
	 *
	 * @param cmdResponse the received response
	 */
	public synchronized void dispatchResponse(CommandResponse cmdResponse) {
		if (cmdResponse == null) {
			Log.w("NHK-Plugin", "WARNING: Null cmdResponse inside dispatchResponse !");
		} else {

			String cmdId = cmdResponse.getId();

			if (cmdResponse instanceof ErrorResponse) {
				if (Plugin.DEBUG) {
					Log.d("NHK-Plugin", "Received error response to " + cmdResponse.getType()
							+ " request #" + cmdId + " with code " + ((ErrorResponse) cmdResponse).getCode()
							+ " (" + ((ErrorResponse) cmdResponse).getInfo() + ")");
				} else if (Plugin.DEBUG) {
					Log.d("NHK-Plugin", "Received response to " + cmdResponse.getType() + " request #" + cmdId + " on CommandHandler " + this.toString());
				}
			}

			//Allow the response object to access the connection that was used to send the corresponding command.
			ConnectionContext conn = ConnectionsManager.getInstance().getActiveConnection(cmdResponse.getSource());
			cmdResponse.processResponse(conn);

			//take corresponding command from history
			CommandExecutionContext command = commandsHistory.remove(cmdId);
			if (command != null) {

				if (Plugin.DEBUG) {
					Log.d("NHK-Plugin", "Removed command #" + cmdId + " (" + cmdResponse.getType() + ") from history");
				}

				//retrieve command listeners
				CallbackContext callback = command.getCallback();
				CommandResponseListener listener = command.getResponseListener();

				try {
					if (Plugin.DEBUG) {
						Log.d("NHK-Plugin", "Sending response " + cmdResponse.toJSON().toString());
					}

					if (cmdResponse instanceof ErrorResponse) {
						if (callback != null) {
							callback.error(cmdResponse.toJSON());
						}
						if (listener != null) {
							listener.onError(" Error " + ((ErrorResponse) cmdResponse).getCode());
						}
					} else {
						if (callback != null) {
							callback.success(cmdResponse.toJSON());
						}
						if (listener != null) {
							listener.onResponseReceived(cmdResponse);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (callback != null) {
						callback.error(Utils.buildJsonError("BAD_RESPONSE"));
					}
				}
			} else {
				Log.e("NHK-Plugin", "Error: command #" + cmdId + " NOT found on CommandHandler " + this.toString());
			}
		}
	}

	/**
	 * Sends a command over the connection to its target.
	 * If supplied, a callback to the web application is stored along with
	 * the command for later use in dispatchResponse();
	 *
	 * @param command the command to send
	 */
	private void sendCommand(CommandExecutionContext command) {
		sendCommand(command, true);
	}

	/**
	 * @param command command to send to a Nice HKI component
	 * @param mandatoryContext false when retrying with a new socket; the command
	 *                         is then not stored again in history
	 */
	private synchronized void sendCommand(CommandExecutionContext command, boolean mandatoryContext) {
		Command cmd = command.getCommand();
		String target = cmd.getTarget();
		if (Plugin.DEBUG) {
			Log.d("NHK-Plugin", "Sending command " + cmd.toString() + " to " + target + " ...");
		}

		ConnectionContext conn;
		if (cmd.getProtocol().equals("CLOUD")) {
			conn = ConnectionsManager.getInstance().getCloudConnection();
		} else if (cmd.getType() == CommandType.CONFIG) {
			conn = ConnectionsManager.getInstance().getLocalConnection(target);
		} else {
			conn = ConnectionsManager.getInstance().getActiveConnection(target);
		}

		if (conn == null || conn.getSocket() == null) {
			Log.e("NHK-Plugin", "Can't connect to " + target + " !!");
			//Send error message to calling context
			if (command.getCallback() != null) {
				command.getCallback().error(Utils.buildJsonError("NOT_CONNECTED"));
			} else {
				command.error("NOT_CONNECTED");
			}
			return;
		} else if (conn.isCloudConnection() && cmd.getProtocol().equals("WNC")) {
			//Send error message to calling context
			command.error("NOT_CONNECTED");
			return;
		}

		try {
			if (mandatoryContext) {
				//store the command on the history
				commandsHistory.put(cmd.getId(), command);
				if (Plugin.DEBUG) {
					Log.d("NHK-Plugin", "Inserted command " + cmd.toString() + " into history on CommandHandler " + this.toString());
				}
			}

			if (Plugin.DEBUG) {
				Log.d("NHK-Plugin", "Writing command " + cmd.toString() + " on socket " + conn.getSocket().toString());
			}

			//finally write the command over network, framed by STX/ETX
			OutputStream outToServer = conn.getSocket().getOutputStream();
			outToServer.write(('\u0002' + cmd.getXml() + "\u0003").getBytes("UTF-8"));
			outToServer.flush();
			if (Plugin.DEBUG) {
				Log.d("NHK-Plugin", String.format(">> %s", cmd.getXml()));
			}
		} catch (Exception e) {
			Log.e("NHK-Plugin", "Write error: " + e.getMessage());

			//ensure that we do not retry forever...
			if (mandatoryContext) {
				if (Plugin.DEBUG) {
					Log.d("NHK-Plugin", "Trying again...");
				}
				conn.setSocket(null);
				sendCommand(command, false);
			} else {
				command.error("WRITE_ERROR");
				commandsHistory.remove(cmd.getId());
				if (Plugin.DEBUG) {
					Log.d("NHK-Plugin", "Removed command " + cmd.toString() + " (ERROR_WRITE)");
				}
			}
		}
	}

	/**
	 * Builds a command from a given type and the xml body that varies with the type.
	 *
	 * @param cmndType type of command to build
	 * @param body     variable xml part of the command
	 * @return instance of Command containing the full xml text ready to be sent
	 * @throws Exception
	 */
	private synchronized Command buildCommand(CommandType cmndType, String target, String protocol, String body) throws Exception {
		if (Plugin.DEBUG) {
			Log.d("NHK-Plugin", "Building command " + cmndType.name());
		}
		String id = generateCommandID(target, cmndType);
		String xml = buildStartRequest(id, cmndType, Plugin.APP_UDID, target, protocol) + body;

		if (isSignNeeded(cmndType, protocol)) {
			xml += buildSign(target, cmndType, xml);
		}
		xml += buildEndRequest();
		return new Command(id, target, cmndType, protocol, xml);
	}

	private boolean isSignNeeded(CommandType cmndType, String protocol) {
		return !protocol.equals("CLOUD") && cmndType.needsSign();
	}

	/**
	 * Generates a command ID made of an increasing sequence number shifted by 8 bits,
	 * with the low byte of the session ID in the lowest 8 bits.
	 *
	 * @return ID of the next command
	 */
	private String generateCommandID(String target, CommandType cmndType) {

		Session s;
		if (cmndType.equals(CommandType.CONFIG)) {
			s = ConnectionsManager.getInstance().getLocalConnection(target).getSession(target);
		} else {
			s = ConnectionsManager.getInstance().getActiveConnection(target).getSession(target);
		}

		Integer sessionID = 0;
		if (s != null && s.getSessionID() != null) {
			sessionID = s.getSessionID();
		}

		int cmdID = cmdSequence++ << 8 | sessionID & 0xFF;

		return String.valueOf(cmdID);
	}

	/**
	 * The beginning of an xml command request.
	 *
	 * @param commID ID of the command
	 * @param type   type of the command
	 * @return the generated beginning of a command request
	 */
	private String buildStartRequest(String commID, CommandType type, String app_udid, String target, String protocol) {
		String xml = "<Request id=\"%s\" source=\"%s\" target=\"%s\" gw=\"gwID\" protocolType=\"%s\" protocolVersion=\"%s\" type=\"%s\">\r\n";
		return String.format(xml, commID, app_udid, escapeXml(target), protocol, "1.0", type);
	}

	/**
	 * @param cmndType type of command being sent
	 * @param cmndStr  content of the corresponding request
	 * @return an xml String representing the sign
	 * @throws Exception
	 */
	private String buildSign(String target, CommandType cmndType, String cmndStr) throws Exception {
		Session s = ConnectionsManager.getInstance().getActiveSession(target);

		if (s == null || s.getSessionPassword() == null) {
			if (Plugin.DEBUG) {
				Log.d("NHK-Plugin", "No session set: command " + cmndType + " not signable!! (missing CONNECT command ?)");
			}
			throw new Exception("NO_SESSION");
		}

		return String.format("<Sign>%s</Sign>", s.signRequest(cmndStr));
	}

	/**
	 * @return the generated end of a command request
	 */
	private String buildEndRequest() {
		return "</Request>\r\n";
	}

	/**
	 * Escapes a value for use as XML text or attribute content.
	 *
	 * @param value the raw value (may be null)
	 * @return the escaped value, or null if value is null
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/***
	 * This class holds the context of an executing command, which is used to store the pending command
	 * in history and timeout management, along with a CallbackContext to be used for JS callbacks.
	 */
	private class CommandExecutionContext {
		private Command command;
		private Long startTime;
		private Long endTime;
		private Integer timeout;
		private CallbackContext callback;
		private CommandResponseListener responseListener;

		public CommandExecutionContext(Command command) {
			this.startTime = System.currentTimeMillis();
			this.endTime = null;
			this.timeout = 8000;
			this.command = command;
		}

		public CommandExecutionContext(Command command, CommandResponseListener responseListener) {
			this.startTime = System.currentTimeMillis();
			this.endTime = null;
			this.timeout = 8000;
			this.command = command;
			this.responseListener = responseListener;
		}

		public CommandExecutionContext(Command command, Integer timeout, CommandResponseListener responseListener) {
			this.startTime = System.currentTimeMillis();
			this.endTime = null;
			this.timeout = timeout;
			this.command = command;
			this.responseListener = responseListener;
		}

		public CommandExecutionContext(Command command, Integer timeout, CallbackContext callback) {
			this.startTime = System.currentTimeMillis();
			this.endTime = null;
			this.timeout = timeout;
			this.command = command;
			this.callback = callback;
		}

		public CommandExecutionContext(Command command, CallbackContext callback) {
			this.startTime = System.currentTimeMillis();
			this.endTime = null;
			this.timeout = 8000;
			this.command = command;
			this.callback = callback;
		}

		public Command getCommand() {
			return command;
		}

		public Long getStartTime() {
			return startTime;
		}

		public Long getEndTime() {
			return endTime;
		}

		public Integer getTimeout() {
			return timeout;
		}

		public CallbackContext getCallback() {
			return callback;
		}

		public CommandResponseListener getResponseListener() {
			return responseListener;
		}

		public void setCallback(CallbackContext callback) {
			this.callback = callback;
		}

		public void setResponseListener(CommandResponseListener responseListener) {
			this.responseListener = responseListener;
		}

		public void setEndTime(Long endTime) {
			this.endTime = endTime;
		}

		public void setTimeout(Integer timeout) {
			this.timeout = timeout;
		}

		public void error(String err) {
			if (callback != null) {
				callback.error(err);
			} else if (responseListener != null) {
				responseListener.onError(err);
			}
		}
	}

	public void sendConnectCommand(String target, final String username, String pairingPasswordBase64, final CallbackContext callbackContext) {
		ConnectionContext conn = ConnectionsManager.getInstance().getActiveConnection(target);
		if (conn == null) {
			callbackContext.error(Utils.buildJsonError("NOT_CONNECTED"));
			return;
		}
		Session session = conn.getSession(target);
		if (session == null) {
			session = conn.createNewSession(target, pairingPasswordBase64);
		}
		String clientChallenge = session.getClientChallenge();
		String body = String.format("<Authentication username=\"%s\" cc=\"%s\"/>", escapeXml(username), clientChallenge);

		Command command;
		try {
			command = buildCommand(CommandType.CONNECT, target, "NHK", body);
			sendCommand(new CommandExecutionContext(command, callbackContext));
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

	public void sendCheckCommand(String target, final String username, final CallbackContext callbackContext) {
		Session session = ConnectionsManager.getInstance().getActiveSession(target);
		if (session == null) {
			callbackContext.error(Utils.buildJsonError("NO_SESSION"));
			return;
		}
		String body = String.format("<Authentication id=\"%s\" username=\"%s\"/>", session.getSessionID(), escapeXml(username));

		Command command;
		try {
			command = buildCommand(CommandType.CHECK, target, "NHK", body);
			sendCommand(new CommandExecutionContext(command, callbackContext));
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

	public void sendVerifyCommand(String target, String username, final CallbackContext callbackContext) {
		String body = String.format("<User username=\"%s\"/>", escapeXml(username));

		Command command;
		try {
			command = buildCommand(CommandType.VERIFY, target, "NHK", body);
			sendCommand(new CommandExecutionContext(command, callbackContext));
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

	/**
	 * Pairs the application with a controller. When a setup code is given, a new session
	 * is created and the request carries a check value derived from the setup code.
	 *
	 * @param target HA device ID
	 * @param login user login
	 * @param appName name of the application being paired
	 * @param setupCode optional setup code
	 * @param callbackContext used for cordova callbacks
	 */
	public void sendPairCommand(String target, String login, String appName, String setupCode, CallbackContext callbackContext) {
		ConnectionContext conn = ConnectionsManager.getInstance().getActiveConnection(target);
		String body;

		String sc = "", clientChallenge = null;
		if (conn == null) {
			callbackContext.error(Utils.buildJsonError("NOT_CONNECTED"));
			return;
		}
		if (setupCode != null && !"null".equals(setupCode) && setupCode.trim().length() > 0) {
			Session session = conn.createNewSession(target, null);
			clientChallenge = session.getClientChallenge();
			session.setSetupCode(setupCode);
			String checkSetup = Utils.checkSetupCode(clientChallenge, setupCode);
			sc = "check=\"" + checkSetup + "\"";
		}

		body = String.format("<Authentication username=\"%s\" cc=\"%s\" CType=\"%s\" OSType=\"%s\" OSVer=\"%s\" desc=\"%s\" %s/>",
				escapeXml(login), clientChallenge, "phone", "Android", Build.VERSION.RELEASE, escapeXml(appName), sc);

		Command command;
		try {
			command = buildCommand(CommandType.PAIR, target, "NHK", body);
			sendCommand(new CommandExecutionContext(command, callbackContext));

		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

	/**
	 * Pairs the cloud controller (IFTTT) with a device.
	 *
	 * @param target HA device ID
	 * @param login user login
	 * @param appName name of the application being paired
	 * @param callbackContext used for cordova callbacks
	 */
	public void sendPairIFTTTCommand(String target, String login, String appName, CallbackContext callbackContext) {
		String body = String.format("<Authentication username=\"%s\" cc=\"%s\" controllerID=\"%s\" "
						+ "CType=\"%s\" OSType=\"%s\" OSVer=\"%s\" desc=\"%s\" %s/>",
				escapeXml(login), null, "CLOUD", "phone", "Android", Build.VERSION.RELEASE, escapeXml(appName), "");

		Command command;
		try {
			command = buildCommand(CommandType.PAIR, target, "NHK", body);
			sendCommand(new CommandExecutionContext(command, callbackContext));
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

	/**
	 * Requests the pairings of a controller
	 * @param target HA device ID
	 * @param callbackContext used for cordova callbacks
	 */
	public void sendPairingsCommand(String target, CallbackContext callbackContext) {
		Command command;
		try {
			command = buildCommand(CommandType.PAIRINGS, target, "NHK", "");
			sendCommand(new CommandExecutionContext(command, callbackContext));
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

	/**
	 * Creates a user in a NHK controller
	 *
	 * @param target HA device ID
	 * @param login user id
	 * @param passw value of the username attribute
	 * @param callbackContext used for cordova callbacks
	 */
	public void sendUserNewCommand(String target, String login, String passw, CallbackContext callbackContext) {
		String body = String.format("<User id=\"%s\" username=\"%s\"/>", escapeXml(login), escapeXml(passw));

		Command command;
		try {
			command = buildCommand(CommandType.USER_NEW, target, "NHK", body);
			sendCommand(new CommandExecutionContext(command, callbackContext));

		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

	/**
	 * Edits a user configuration in a NHK controller. Empty or null values are omitted.
	 *
	 * @param target   HA device ID
	 * @param user     user id
	 * @param password value of the username attribute
	 * @param perm     user permissions
	 * @param notify   notification flag
	 * @param desc     user's custom description
	 * @param callbackContext used for cordova callbacks
	 */
	public void sendUserEditCommand(String target, String user, String password, String perm, Boolean notify, String desc, CallbackContext callbackContext) {
		String body = String.format("<User id=\"%s\" %s %s %s %s />"
				, escapeXml(user)
				, password != null && password.trim().length() > 0 ? "username=\"" + escapeXml(password) + "\"" : ""
				, perm != null && perm.trim().length() > 0 ? "perm=\"" + escapeXml(perm) + "\"" : ""
				, notify != null ? "notify=\"" + notify + "\"" : ""
				, desc != null && desc.trim().length() > 0 ? "desc=\"" + escapeXml(desc) + "\"" : ""
		);

		Command command;
		try {
			command = buildCommand(CommandType.USER_EDIT, target, "NHK", body);
			sendCommand(new CommandExecutionContext(command, callbackContext));

		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

	/**
	 * Fetch the list of user groups managed by the controller
	 *
	 * @param target HA device ID
	 * @param callbackContext used for cordova callbacks
	 */
	public void sendGroupsCommand(String target, CallbackContext callbackContext) {
		Command command;
		try {
			command = buildCommand(CommandType.GROUPS, target, "NHK", "");
			sendCommand(new CommandExecutionContext(command, callbackContext));
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

	/**
	 * Edits permissions of a user group in a NHK controller for secondary commands for a device
	 * (using bitmask in the body of the request to the controller)
	 *
	 * @param target HA device ID
	 * @param deviceId device ID
	 * @param commandList list of secondary commands codes (comma separated)
	 * @param callbackContext used for cordova callbacks
	 */
	public void sendGroupEditCommand(String target, String deviceId, String commandList, CallbackContext callbackContext) {
		String body = String.format("<Groups>\n" +
				"<Group id=\"%s\">\n" +
				"<Devices>\n" +
				"<Device id=\"%s\">\n" +
				"<Allow id=\"T4Action\" value=\"%s\"/>\n" +
				"</Device>\n" +
				"</Devices>\n" +
				"</Group>\n" +
				"</Groups>", "user", escapeXml(deviceId), Integer.toHexString(T4Command.getBitmaskFromCommandCodes(commandList.split(","))));

		Command command;
		try {
			command = buildCommand(CommandType.GROUP_EDIT, target, "NHK", body);
			sendCommand(new CommandExecutionContext(command, callbackContext));

		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

	/**
	 * Disables a NHK device
	 *
	 * @param target HA device ID
	 * @param deviceId device ID
	 * @param callbackContext used for cordova callbacks
	 */
	public void sendDisableDeviceCommand(String target, String deviceId, CallbackContext callbackContext) {
		String body = String.format("<Groups>\n" +
				"<Group id=\"%s\">\n" +
				"<Interface>\n" +
				"<Allow id=\"Settings\" value=\"0\"/>\n" +
				"</Interface>" +
				"<Devices>\n" +
				"<Device id=\"%s\">\n" +
				"<Allow id=\"T4Action\" value=\"00000000\"/>\n" +
				"<Allow id=\"Action\" value=\"0\"/>" +
				"</Device>\n" +
				"</Devices>\n" +
				"</Group>\n" +
				"</Groups>", "user", escapeXml(deviceId));

		Command command;
		try {
			command = buildCommand(CommandType.GROUP_EDIT, target, "NHK", body);
			sendCommand(new CommandExecutionContext(command, callbackContext));

		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

	/**
	 * Enables a NHK device
	 *
	 * @param target HA device ID
	 * @param deviceId device ID
	 * @param callbackContext used for cordova callbacks
	 */
	public void sendEnableDeviceCommand(String target, String deviceId, CallbackContext callbackContext) {
		String body = String.format("<Groups>\n" +
				"<Group id=\"%s\">\n" +
				"<Interface>\n" +
				"<Allow id=\"Settings\" value=\"0\"/>\n" +
				"</Interface>" +
				"<Devices>\n" +
				"<Device id=\"%s\">\n" +
				"<Allow id=\"T4Action\" value=\"FFFFFFFF\"/>\n" +
				"<Allow id=\"Action\" value=\"1\"/>" +
				"</Device>\n" +
				"</Devices>\n" +
				"</Group>\n" +
				"</Groups>", "user", escapeXml(deviceId));

		Command command;
		try {
			command = buildCommand(CommandType.GROUP_EDIT, target, "NHK", body);
			sendCommand(new CommandExecutionContext(command, callbackContext));

		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

	/**
	 * Builds and sends a command to retrieve the "Info" from a controller (using WNC).
	 *
	 * @param target HA device ID
	 * @param callbackContext used for cordova callbacks
	 */
	public void sendInfoWNCCommand(String target, CallbackContext callbackContext) {
		String OSVer = Build.VERSION.RELEASE;
		String body = String.format("<Controller id=\"%s\">"
				+ "   <Date>%s</Date>"
				+ "   <OSType>%s</OSType>"
				+ "   <OSVer>%s</OSVer>"
				+ "</Controller>", Plugin.APP_UDID, "2002-05-30T09:00:00", "Android", OSVer);

		Command command;
		try {
			command = buildCommand(CommandType.INFO, target, "WNC", body);
			sendCommand(new CommandExecutionContext(command, callbackContext));
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

	public void sendInfoNHKCommand(final String target, CallbackContext callbackContext) {
		Command command;
		try {
			command = buildCommand(CommandType.INFO, target, "NHK", "");
			CommandExecutionContext ctx = new CommandExecutionContext(command, callbackContext);
			ctx.setResponseListener(new CommandResponseListener() {

				@Override
				public void onResponseReceived(CommandResponse cmdResponse) {
					InfoNHKCommandResponse infoResponse = (InfoNHKCommandResponse) cmdResponse;

					Date appDate, ifaceDate;
					try {
						appDate = Utils.getUTCDate();
						ifaceDate = Utils.parseUTCTimestamp(infoResponse.getInterface().getDateUTC());

						String ifaceDst = infoResponse.getInterface().getDst();        //DST on interface
						String appDst = "+0:00";                                                     //DST on app
						Calendar cal = Calendar.getInstance();
						if (cal.getTimeZone().inDaylightTime(new Date())) {
							if (cal.getTimeZone().getDSTSavings() == 3600000) {
								appDst = "+1:00";
							} else if (cal.getTimeZone().getDSTSavings() == 1800000) {
								appDst = "+0:30";
							}
						}

						String ifaceZone = infoResponse.getInterface().getTimezone();  //timezone on interface
						String appZone = cal.getTimeZone().getDisplayName(false, TimeZone.SHORT);  //timezone on app

						if (Plugin.DEBUG) {
							Log.d("NHK-Plugin", "Interface date: " + ifaceDate);
						}
						if (Plugin.DEBUG) {
							Log.d("NHK-Plugin", "App date: " + appDate);
						}
						if (Plugin.DEBUG) {
							Log.d("NHK-Plugin", "Interface DST: " + ifaceDst + ", app DST: " + appDst);
						}
						if (Plugin.DEBUG) {
							Log.d("NHK-Plugin", "Interface TZ: " + ifaceZone + ", app TZ: " + appZone);
						}

						// update if different by more than 10 minutes or DST is different
						if (Utils.getMinutesDiff(appDate, ifaceDate) > 10 || (!appDst.equals(ifaceDst))) {
							//get active connection to check if it's local
							ConnectionContext conn = ConnectionsManager.getInstance().getActiveConnection(target);
							if (conn != null && !conn.isCloudConnection()) {
								String time = Utils.formatUTCTimestamp(appDate);
								if (Plugin.DEBUG) {
									Log.d("NHK-Plugin", "Changing interface date to " + time + " (DST=" + appDst + ")");
								}
								sendChangeDateCommand(target, time, null, appDst, null);
							}
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}

				}

				@Override
				public void onError(String err) {
				}
			});

			sendCommand(ctx);

		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

	/**
	 * Builds and sends a command to retrieve the "Identity" from a controller.
	 *
	 * @param target HA device ID
	 * @param callbackContext used for cordova callbacks
	 */
	public void sendIdentifyCommand(String target, CallbackContext callbackContext) {

		Command command;
		try {
			command = buildCommand(CommandType.IDENTIFY, target, "NHK", "");
			sendCommand(new CommandExecutionContext(command, callbackContext));
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

	/**
	 * Builds and sends a command to retrieve the "Logs" from a controller.
	 *
	 * @param target HA device ID
	 * @param callbackContext used for cordova callbacks
	 */
	public void sendLogsCommand(String target, CallbackContext callbackContext) {

		Command command;
		try {
			command = buildCommand(CommandType.LOGS, target, "NHK", "");
			sendCommand(new CommandExecutionContext(command, callbackContext));
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

	/**
	 * Builds and sends a command to change the date/time and Day Light Saving of a controller.
	 *
	 * @param target HA device ID
	 * @param time new date/time of the controller
	 * @param callbackContext used for cordova callbacks (may be null)
	 */
	public void sendChangeDateCommand(String target, final String time, String timezone, String dst, final CallbackContext callbackContext) {
		String bodyChangeDate = "<Interface>" +
				"<Settings>" +
				"<DateTime>" + escapeXml(time) + "</DateTime>";
		if (timezone != null) {
			bodyChangeDate += "<Zone>" + escapeXml(timezone) + "</Zone>";
		}
		if (dst != null) {
			bodyChangeDate += "<DST>" + escapeXml(dst) + "</DST>";
		}
		bodyChangeDate += "</Settings>" +
				"</Interface>";
		Command command;
		try {
			command = buildCommand(CommandType.CHANGE, target, "NHK", bodyChangeDate);
			if (callbackContext != null) {
				sendCommand(new CommandExecutionContext(command, callbackContext));
			} else {
				sendCommand(new CommandExecutionContext(command));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds and sends a command to change the date/time of a controller to sync with the mobile date/time.
	 *
	 * @param target HA device ID
	 * @param callbackContext used for cordova callbacks
	 */
	public void sendChangeTimezoneCommand(String target, final CallbackContext callbackContext) {
		Date appDate = Utils.getUTCDate();

		String timezone;
		TimeZone tz;
		Calendar cal = Calendar.getInstance();
		tz = cal.getTimeZone();

		timezone = Utils.getTimezoneOffset();  //get timezone on app

		String appDst = "+0:00"; //get DST on app
		if (cal.getTimeZone().inDaylightTime(new Date())) {
			if (cal.getTimeZone().getDSTSavings() == 3600000) {
				appDst = "+1:00";
			} else if (cal.getTimeZone().getDSTSavings() == 1800000) {
				appDst = "+0:30";
			}
		}

		String time = Utils.formatUTCTimestamp(appDate);

		if (Plugin.DEBUG) {
			Log.d("NHK-Plugin", "Changing interface date to " + time + " (timezone=" + timezone + ", DST=" + appDst + ", DST offset=" + tz.getDSTSavings() + ")");
		}

		try {
			sendChangeDateCommand(target, time, timezone, appDst, callbackContext);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/*
	 * Sends a settings reset to a controller
	 */
	public void sendSettingsResetCommand(String target, CallbackContext callbackContext) {
		Command command;
		try {
			command = buildCommand(CommandType.CHANGE, target, "NHK", "<Interface>"
					+ "   <Commands>"
					+ "     <SettingReset>true</SettingReset>"
					+ "   </Commands>"
					+ "</Interface>");
			sendCommand(new CommandExecutionContext(command, callbackContext));
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

	/*
	 * Sends a factory reset to a controller
	 */
	public void sendFactoryResetCommand(String target, CallbackContext callbackContext) {
		Command command;
		try {
			command = buildCommand(CommandType.CHANGE, target, "NHK", "<Interface>"
					+ "   <Commands>"
					+ "     <FactoryReset>true</FactoryReset>"
					+ "   </Commands>"
					+ "</Interface>");

			sendCommand(new CommandExecutionContext(command, callbackContext));
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

	/**
	 * This method is invoked to update the firmware of a device.
	 *
	 * @param deviceId the gateway ID of the device
	 * @param brand the brand the firmware is built for
	 * @param model the model the firmware is built for
	 * @param plugin an instance of the plugin in order to notify upper layers about the progress via JS callback
	 * @param callbackContext the JS callback
	 */
	public void sendFirmwareUpgradeCommand(String deviceId, String brand, final String model, final Plugin plugin, final CallbackContext callbackContext) {

		final FirmwareUpgrader upgrader = new FirmwareUpgrader(FileType.FIRMWARE_NHK, deviceId, brand, model);

		if (!upgrader.isFirmwareAvailable()) {
			callbackContext.error(Utils.buildJsonError("ERROR_FIRMWARE_UNAVAILABLE"));
		} else {
			try {
				Command command = buildCommand(CommandType.CHANGE, deviceId, "NHK", "<Interface>"
						+ "   <Commands>"
						+ "     <FWupgrade>true</FWupgrade>"
						+ "   </Commands>"
						+ "</Interface>");

				CommandExecutionContext cmdCtx = new CommandExecutionContext(command, new CommandResponseListener() {

					public void onResponseReceived(CommandResponse response) {
						upgrader.startUpgrade(new ProgressHandler() {

							public void percentCompleted(int percentCompleted) {
								plugin.fireFirmwareUpgradeProgressEvent(percentCompleted);
							}

							public void error(String errMessage) {
								callbackContext.error(errMessage);
							}
						});
						
					}

					public void onError(String errMessage) {
						callbackContext.error(errMessage);
					}

				});

				sendCommand(cmdCtx);

			} catch (Exception e) {
				callbackContext.error(e.getMessage());
			}
		}
	}

	/*
	 * Builds and sends a command to retrieve the "Status" from a device.
	 */
	public void sendStatusCommand(String target, CallbackContext callbackContext) {
		Command command;
		try {
			command = buildCommand(CommandType.STATUS, target, "NHK", "");
			sendCommand(new CommandExecutionContext(command, callbackContext));
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

	public void sendStatusCoreCommand(String target, CallbackContext callbackContext) {
		Command command;
		try {
			command = buildCommand(CommandType.STATUS_CORE, target, "NHK", "");
			sendCommand(new CommandExecutionContext(command, callbackContext));
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

	public void executePrimaryCommand(String target, String deviceId, String command, CallbackContext callbackContext) {
		String body = String.format("<Devices>" +
				"<Device id=\"%s\">\n" +
				"<Services>" +
				"<DoorAction>%s</DoorAction>\n" +
				"</Services >" +
				"</Device>" +
				"</Devices>", escapeXml(deviceId), escapeXml(command));
		Command cmd;
		try {
			cmd = buildCommand(CommandType.CHANGE, target, "NHK", body);
			sendCommand(new CommandExecutionContext(cmd, callbackContext));
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

	public void executeSecondaryCommand(String target, String deviceId, String command, CallbackContext callbackContext) {
		String body = String.format("<Devices>" +
				"<Device id=\"%s\">\n" +
				"<Services>" +
				"<T4Action>%s</T4Action>\n" +
				"</Services >" +
				"</Device>" +
				"</Devices>", escapeXml(deviceId), escapeXml(command));
		Command cmd;
		try {
			cmd = buildCommand(CommandType.CHANGE, target, "NHK", body);
			sendCommand(new CommandExecutionContext(cmd, callbackContext));
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

	public void setDeviceProperty(String target, String deviceId, String property, String value, CallbackContext callbackContext) {
		String body = String.format("<Devices>" +
				"<Device id=\"%s\">\n" +
				"<Properties>" +
				"<%s>%s</%s>\n" +
				"</Properties >" +
				"</Device>" +
				"</Devices>", escapeXml(deviceId), property, escapeXml(value), property);
		Command cmd;
		try {
			cmd = buildCommand(CommandType.CHANGE, target, "NHK", body);
			sendCommand(new CommandExecutionContext(cmd, callbackContext));
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

	public void setInterfaceName(String target, String interfaceName, CallbackContext callbackContext) {
		String body = String.format("<Interface>\n" +
				"<Settings>\n" +
				"<Name value=\"%s\"/>\n" +
				"</Settings>\n" +
				"</Interface>", escapeXml(interfaceName));
		Command cmd;
		try {
			cmd = buildCommand(CommandType.CHANGE, target, "NHK", body);
			sendCommand(new CommandExecutionContext(cmd, callbackContext));
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

	/**
	 * Adds or modifies a trigger
	 *
	 * @param target HA device ID
	 * @param deviceId device ID
	 * @param triggerId trigger ID
	 * @param action trigger action
	 * @param status trigger status
	 * @param time trigger time
	 * @param repeat repeat date as comma separated values
	 */

	public void saveTrigger(String target, String deviceId, String triggerId, String action, boolean status, String time, String repeat, CallbackContext callbackContext) {
		String typeAction = action.startsWith("MD") ? "T4Action" : "DoorAction";
		String statusAction = status ? "active" : "disable";
		String repeatStr = "";
		if(repeat.trim().length()!=0) {
			String[] repeatDaysSplit = repeat.split(",");
			int repeatDaysBitmask = 0;
			for (String day : repeatDaysSplit) {
				int bit = 1 << Integer.parseInt(day);
				repeatDaysBitmask = repeatDaysBitmask | bit;
			}
			String repeatDaysHexString = Integer.toHexString(repeatDaysBitmask).toUpperCase();
			if(repeatDaysHexString.length() == 1) {
				repeatDaysHexString = "0" + repeatDaysHexString;
			}
			repeatStr = "repeat=\"w" + repeatDaysHexString + "\"";
		}
		String body = String.format("<Devices>" +
				"<Device id=\"%s\">\n" +
				"<Services></Services>" +
				"<Scheduled><Service id=\"%s\" type=\"%s\" action=\"%s\" status=\"%s\" time=\"%s\" %s/>\n" +
				"</Scheduled >" +
				"</Device>" +
				"</Devices>", escapeXml(deviceId), escapeXml(triggerId), typeAction, escapeXml(action), statusAction, escapeXml(time), "".equals(repeatStr)?"repeat=\"0\"":repeatStr);
		Command cmd;
		try {
			cmd = buildCommand(CommandType.CHANGE, target, "NHK", body);
			sendCommand(new CommandExecutionContext(cmd, callbackContext));
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

	public void sendChangeBidiConfigCommand(String target, String deviceId, String body, CallbackContext callbackContext) {
		body = "<Interface>\n"+
				"<Settings>\n"+
				"</Settings>\n"+
				"<Commands>\n"+
				"</Commands>\n"+
				"</Interface>"+
				"<Devices>"+
				"<Device id=\""+escapeXml(deviceId)+"\">\n"+
				"<Configs>"+
				body+
				"\n</Configs>"+
				"</Device>"+
				"</Devices>";
		Command cmd;
		try {
			cmd = buildCommand(CommandType.CHANGE, target, "NHK", body);
			sendCommand(new CommandExecutionContext(cmd, callbackContext));
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

	/**
	 * Adds or modifies a trigger
	 *
	 * @param target HA device ID
	 * @param rules list of rule properties
	 */
	public void saveTriggerCore(String target, JSONArray rules, CallbackContext callbackContext) {
		String rulesStr = "";

		try {
			for (int r=0; r<rules.length(); r++) {
				JSONObject rule = rules.getJSONObject(r);
				JSONArray properties = rule.names();
				String ruleStr = "";

				for (int p=0; p<properties.length(); p++) {
					String propertyName = properties.getString(p);
					String propertyValue = "";
					if (propertyName.equals("repeat")) {
						String repeat = rule.getString(propertyName);
						if (repeat.trim().length() != 0) {
							String[] repeatDaysSplit = repeat.split(",");
							int repeatDaysBitmask = 0;
							for (String day : repeatDaysSplit) {
								int bit = 1 << Integer.parseInt(day);
								repeatDaysBitmask = repeatDaysBitmask | bit;
							}
							String repeatDaysHexString = Integer.toHexString(repeatDaysBitmask).toUpperCase();
							if (repeatDaysHexString.length() == 1) {
								repeatDaysHexString = "0" + repeatDaysHexString;
							}
							propertyValue = "w" + repeatDaysHexString;
						}
						if ("".equals(propertyValue)) {
							propertyValue = "0";
						}
					} else {
						propertyValue = rule.getString(propertyName);
					}
					ruleStr += String.format("%s=\"%s\" ", propertyName, escapeXml(propertyValue));
				}

				rulesStr += String.format("\t\t<Service %s/>\n", ruleStr);
			}


			String body = "<Scheduled>\n" +
					rulesStr +
					"</Scheduled>";
			Command cmd = buildCommand(CommandType.CHANGE, target, "NHK", body);
			sendCommand(new CommandExecutionContext(cmd, callbackContext));

		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

	/**
	 * Deletes a trigger
	 *
	 * @param target HA device ID
	 * @param deviceId device ID
	 * @param triggerId trigger ID
	 */
	
	public void deleteTrigger(String target, String deviceId, String triggerId, CallbackContext callbackContext) {
		String body = String.format("<Devices>" +
				"<Device id=\"%s\">\n" +
				"<Scheduled><Service id=\"%s\" type=\"delete\" status=\"delete\" />\n" +
				"</Scheduled >" +
				"</Device>" +
				"</Devices>", escapeXml(deviceId), escapeXml(triggerId));
		Command cmd;
		try {
			cmd = buildCommand(CommandType.CHANGE, target, "NHK", body);
			sendCommand(new CommandExecutionContext(cmd, callbackContext));
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

	/**
	 * Deletes a trigger
	 *
	 * @param target HA device ID
	 * @param triggerId trigger ID
	 */

	public void deleteTriggerCore(String target, String triggerId, CallbackContext callbackContext) {
		String body = String.format("<Scheduled>" +
				"<Service id=\"%s\" type=\"delete\" status=\"delete\" />\n" +
				"</Scheduled >", escapeXml(triggerId));
		Command cmd;
		try {
			cmd = buildCommand(CommandType.CHANGE, target, "NHK", body);
			sendCommand(new CommandExecutionContext(cmd, callbackContext));
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}



	public void sendConfigCommand(String target, String ssid, String security, String key, String conf, String host,
			CallbackContext callbackContext) {
		String encodedKey = "";
		try {
			encodedKey = Utils.base64Encode(key.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		final String body = "<Interface>\n" +
				"<WLAN>\n" +
				"<SSID>%s</SSID>\n" +
				"<Sec>%s</Sec>\n" +
				"<Key>%s</Key>\n" +
				"<KeyLen>%s</KeyLen>\n" +
				"<Band>%s</Band>\n" +
				"<Country>%s</Country>\n" +
				"<Hostname>%s</Hostname>\n" +
				"</WLAN >" +
				"<CONF><Mode>%s</Mode><Check>true</Check></CONF>" +
				"</Interface>";

		String band = "2_4GHZ";
		String countryCode = Plugin.APP_LOCALE.getCountry();
		int keyLen = key.length();
		Command cmd;
		try {
			cmd = buildCommand(CommandType.CONFIG, target, "WNC", String.format(body,
					escapeXml(ssid), escapeXml(security), encodedKey, keyLen, band, countryCode, escapeXml(host), escapeXml(conf)));
			sendCommand(new CommandExecutionContext(cmd, 20000, callbackContext));
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}

	}

	public void sendBindingCommand(String target, String action, String btn_tag, String id, CallbackContext callbackContext) {
		final String body = "<Interface>\n\t" +
				"<action>%s</action>\n" +
				btn_tag+
				"\t<subsession_ID>%s</subsession_ID>\n" +
				"</Interface>\n";

		Command cmd;
		try {
			cmd = buildCommand(CommandType.BINDING, target, "NHK", String.format(body, escapeXml(action), escapeXml(id)));
			if (Plugin.DEBUG) {
				Log.d("NHK-Plugin", cmd.xml);
			}
			sendCommand(new CommandExecutionContext(cmd, 20000, callbackContext));
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

	public void sendRunCommand(String target, String table_id, String output, CallbackContext callbackContext) {
		String body = String.format("<Tables>\n" +
				"\t<Table id=\"%s\">\n" +
				"\t\t<Output>%s</Output>\n" +
				"\t</Table>\n" +
				"</Tables>\n", escapeXml(table_id), escapeXml(output));
		Log.d("sendRunCommand", "body " + body);
		Command cmd;
		try {
			cmd = buildCommand(CommandType.RUN_COMMAND, target, "NHK", body);
			if (Plugin.DEBUG) {
				Log.d("NHK-Plugin", cmd.xml);
			}
			sendCommand(new CommandExecutionContext(cmd, 20000, callbackContext));
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}
	
	public void sendTableReadCommand(String target, String table_id, String input_name, CallbackContext callbackContext) {
		String body = String.format("<%s>\n" +
				"\t<Table id=\"%s\" />\n" +
				"</%s>", input_name, escapeXml(table_id), input_name);
		Log.d("sendTableReadCommand", "body " + body);
		Command cmd;
		try {
			cmd = buildCommand(CommandType.TABLE_READ, target, "NHK", body);
			if (Plugin.DEBUG) {
				Log.d("NHK-Plugin", cmd.xml);
			}
			sendCommand(new CommandExecutionContext(cmd, 20000, callbackContext));
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}
	
	public void sendTableWriteCommand(String target, String table_id, String input_name, String row, JSONArray input_params, CallbackContext callbackContext) {
		Log.d("sendTableWriteCommand", "input_name "+row);
		Log.d("sendTableWriteCommand", "input_params "+input_params);
		
		String tableRow = "\t\t<"+row+" %s/>\n";
		String tableRows = "";
		
		try {
			for (int i=0; i<input_params.length(); i++) {
				JSONObject jo = input_params.getJSONObject(i);
				JSONArray ja = jo.names();
				String rowAttributes = "";
				for(int k=0; k<ja.length(); k++) {
					String key = ja.getString(k);
					rowAttributes += String.format("%s=\"%s\" ", key, escapeXml(jo.getString(key)));
				}
								
				tableRows += String.format(tableRow, rowAttributes);
			}
			
			String body = String.format("<%s>\n" +
					"\t<Table id=\"%s\">\n" +
						tableRows +
					"\t</Table>\n" +
					"</%s>", input_name, escapeXml(table_id), input_name);
			
			Log.d("sendTableWriteCommand", "body " + body);
			Command cmd = buildCommand(CommandType.TABLE_WRITE, target, "NHK", body);
			if (Plugin.DEBUG) {
				Log.d("NHK-Plugin", cmd.xml);
			}
			sendCommand(new CommandExecutionContext(cmd, 20000, callbackContext));
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}
	
	public void sendAutomationBindingCommand(String target, String manuf, String buttonTag, String action, String descr, String subid, CallbackContext callbackContext) {
		final String body = "<Interface>\n" +
				"        <manuf>%s</manuf>\n" +
				"        <button_tag>%s</button_tag>\n" +
				"        <action>%s</action>\n" +
				"        <description>%s</description>\n" +
				"        <subsession_ID>%s</subsession_ID>\n" +
				"</Interface>\n";

		Command cmd;
		try {
			cmd = buildCommand(CommandType.AUTOMATION_BINDING, target, "NHK", String.format(body, escapeXml(manuf), escapeXml(buttonTag), escapeXml(action), escapeXml(descr), escapeXml(subid)));
			if (Plugin.DEBUG) {
				Log.d("NHK-Plugin", cmd.xml);
			}
			sendCommand(new CommandExecutionContext(cmd, 20000, callbackContext));
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

	public void sendCloudInfoRequestCommand(String brand, String model, CallbackContext context) {
		final String body = "<Brand>%s</Brand>\n" +
				"<Model>%s</Model>\n";

		try {
			Command command = buildCommand(CommandType.INFO, "CLOUD", "CLOUD", String.format(body, escapeXml(brand), escapeXml(model)));
			sendCommand(new CommandExecutionContext(command, context));
		} catch (Exception e) {
			context.error(e.getMessage());
		}
	}

	public void sendCloudFileRequestCommand(FileType type, String brand, String model, CommandResponseListener responseListener) {
		String bodyFile = "<Type>%s</Type>\n" +
				"<Brand>%s</Brand>\n" +
				"<Model>%s</Model>\n";

		try {
			Command command = buildCommand(CommandType.FILE, "CLOUD", "CLOUD", String.format(bodyFile, type, escapeXml(brand), escapeXml(model)));
			sendCommand(new CommandExecutionContext(command, 10000, responseListener));
		} catch (Exception e) {
			responseListener.onError(e.getMessage());
		}
	}

	public void sendReachableByCloudCommand(String controllerID, CallbackContext callbackContext) {
		String bodyIsControllerRegistered = "<Interface>%s</Interface>\n";
		try {
			Command command = buildCommand(CommandType.IS_REGISTERED, "CLOUD", "CLOUD", String.format(bodyIsControllerRegistered, escapeXml(controllerID)));
			sendCommand(new CommandExecutionContext(command, callbackContext));
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}
}
