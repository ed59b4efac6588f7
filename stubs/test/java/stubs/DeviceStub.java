/*
 * Stand-in for the home-automation controller device (hardware that can't be had here). It speaks
 * the plug-in's XML protocol over TLS on port 443 of a loopback address, announces itself by mDNS
 * through jmdns (anew every 5 s: this sandbox keeps later queries from its responder), keeps a
 * little state and answers from it, pushes the matching events, and takes firmware chunks by HTTP
 * on port 80.
 */
package stubs;

import com.quaronia.hki.Utils;
import com.quaronia.hki.protocol.commands.CommandType;
import com.quaronia.hki.xml.Element;
import com.quaronia.hki.xml.XmlUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class DeviceStub extends FramedTlsServer {
	private static final SecureRandom RANDOM = new SecureRandom();

	public final String mac;
	public final String address;
	private final String setupCode;
	private final boolean configured;
	private volatile JmDNS jmdns;
	private final ScheduledExecutorService announcer = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable, "device announcer");
		thread.setDaemon(true);
		return thread;
	});
	private final HttpServer http;
	private final Set<Link> links = new CopyOnWriteArraySet<Link>();

	/** Test switches: answer nothing, or answer with a reply the plug-in cannot parse. */
	public volatile boolean silent;
	public volatile boolean garbled;

	private static class User {
		String id, secret, perm, desc = "", notify = "false", controllerId = "";
		byte[] pairKey;
	}

	private static class Session {
		int id;
		byte[] key;
	}

	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private int nextSessionId = 1;
	private String name = "Home";
	private String zone = "+00:00";
	private String dst = "+0:00";
	private long clockOffset = -3600000L;
	private String door = "closed";
	private String ssid;
	private final Map<String, String> properties = new LinkedHashMap<String, String>();
	private final Map<String, String> configs = new LinkedHashMap<String, String>();
	private final Map<String, String> schedules = new LinkedHashMap<String, String>();
	private final Map<String, String> coreSchedules = new LinkedHashMap<String, String>();
	private String settingsAllow = "1";
	private final Map<String, Map<String, String>> deviceAllows = new LinkedHashMap<String, Map<String, String>>();
	private final Map<String, String> tables = new HashMap<String, String>();
	private final Map<String, Integer> tableVersions = new HashMap<String, Integer>();
	private final List<String> interfaceLog = new ArrayList<String>();
	private final List<String> deviceLog = new ArrayList<String>();
	private int logCount;
	private final ByteArrayOutputStream firmware = new ByteArrayOutputStream();

	public DeviceStub(String mac, String address, String setupCode, boolean configured) throws Exception {
		super(address, 443);
		this.mac = mac;
		this.address = address;
		this.setupCode = setupCode;
		this.configured = configured;
		deviceAllows.put("1", new LinkedHashMap<String, String>());
		deviceAllows.get("1").put("T4Action", "FFFF");
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), 80), 10);
		http.createContext("/wiced_ota_server/upgrade_chunk.html", exchange -> {
			Map<String, String> query = new HashMap<String, String>();
			for (String pair : exchange.getRequestURI().getQuery().split("&")) {
				query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			}
			byte[] chunk = exchange.getRequestBody().readAllBytes();
			String answer;
			synchronized (firmware) {
				answer = Integer.parseInt(query.get("offset")) == firmware.size() ? "0" : "-1";
				if (answer.equals("0")) firmware.write(chunk);
			}
			exchange.sendResponseHeaders(200, answer.length());
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer.getBytes());
			}
		});
		http.start();
		announce();
		// Queries do not reach the responder in this sandbox, so the device announces itself anew
		// every few seconds, as a fresh responder does, for browsers that start later.
		announcer.scheduleWithFixedDelay(() -> {
			try {
				announce();
			} catch (Exception e) {
			}
		}, 5, 5, TimeUnit.SECONDS);
	}

	private void announce() throws Exception {
		JmDNS old = jmdns;
		Map<String, String> txt = new HashMap<String, String>();
		txt.put("mac", mac);
		jmdns = JmDNS.create(InetAddress.getByName(address), "device-" + address);
		jmdns.registerService(ServiceInfo.create(configured ? "_nap._tcp.local." : "_wnc-config._tcp.local.", "NHK " + mac.replace(":", ""), 443, 0, 0, txt));
		if (old != null) old.close();
	}

	/** The firmware bytes received so far over HTTP. */
	public byte[] receivedFirmware() {
		synchronized (firmware) {
			return firmware.toByteArray();
		}
	}

	public synchronized String getSsid() {
		return ssid;
	}

	@Override
	public void close() {
		announcer.shutdownNow();
		try {
			jmdns.close();
		} catch (Exception e) {
		}
		http.stop(0);
		super.close();
	}

	@Override
	protected void onMessage(String message, Link link) {
		links.add(link);
		if (silent) return;
		String answer;
		try {
			Element request = XmlUtils.parse(message);
			if (garbled) {
				answer = "<Response id=\"" + request.getAttribute("id") + "\" source=\"" + mac + "\" type=\"GARBLED\"/>";
			} else {
				answer = handle(message, request);
			}
		} catch (Exception e) {
			return;
		}
		link.send(answer);
	}

	private synchronized String handle(String message, Element request) throws Exception {
		String type = request.getAttribute("type");
		String source = request.getAttribute("source");
		Session session = sessions.get(source);
		if (!"CLOUD".equals(request.getAttribute("protocolType")) && CommandType.fromString(type).needsSign()) {
			int sign = message.indexOf("<Sign>");
			if (session == null || sign < 0) return error(request, "NO_SESSION", "not connected");
			String expected = Base64.getEncoder().encodeToString(Utils.sha256(Utils.sha256(message.substring(0, sign).getBytes("UTF-8")), session.key));
			if (!message.startsWith("<Sign>" + expected + "</Sign>", sign)) return error(request, "INVALID_SIGN", "bad signature");
		}
		switch (type) {
			case "PAIR": return pair(request);
			case "CONNECT": return connect(request);
			case "CHECK": {
				Element auth = request.getFirstChildByTagName("Authentication");
				return String.valueOf(session.id).equals(auth.getAttribute("id")) ? response(request, "") : error(request, "NO_SESSION", "unknown session");
			}
			case "VERIFY": {
				User user = users.get(request.getFirstChildByTagName("User").getAttribute("username"));
				if (user == null) return error(request, "NOT_FOUND", "no such user");
				return response(request, "<Authentication id=\"" + esc(user.id) + "\" perm=\"" + user.perm + "\" notify=\"" + user.notify + "\"/>");
			}
			case "PAIRINGS": return response(request, "<Users>" + usersXml(false) + "</Users><PreAss>" + usersXml(true) + "</PreAss>");
			case "USER_NEW": return userNew(request);
			case "USER_EDIT": return userEdit(request);
			case "GROUPS": return response(request, groupsXml());
			case "GROUP_EDIT": return groupEdit(request);
			case "INFO": return "WNC".equals(request.getAttribute("protocolType"))
					? response(request, "<WLAN><WLAN name=\"" + esc(String.valueOf(ssid)) + "\" type=\"WPA2\" required=\"true\"/></WLAN>")
					: response(request, infoXml());
			case "IDENTIFY": return response(request, "");
			case "STATUS": return response(request, statusXml(false));
			case "STATUS_CORE": return response(request, statusXml(true));
			case "LOGS": return response(request, "<Interface><Events>" + String.join("", interfaceLog) + "</Events></Interface><Devices><Device id=\"1\"><Events>"
					+ String.join("", deviceLog) + "</Events></Device></Devices>");
			case "CHANGE": return change(request);
			case "CONFIG": {
				ssid = XmlUtils.getTagValue(request.getFirstChildByTagName("Interface").getFirstChildByTagName("WLAN"), "SSID");
				return response(request, "");
			}
			case "BINDING": return binding(request);
			case "AUTOMATION_BINDING": return response(request, "<Interface><carrier_error_status>0</carrier_error_status><subsession_ID>"
					+ esc(XmlUtils.getTagValue(request.getFirstChildByTagName("Interface"), "subsession_ID")) + "</subsession_ID></Interface>");
			case "RUN_COMMAND": {
				String table = request.getFirstChildByTagName("Tables").getFirstChildByTagName("Table").getAttribute("id");
				return response(request, tableVersions.containsKey(table) ? "<Tables><Table id=\"" + esc(table) + "\"/></Tables>"
						: "<Tables><Table><id>" + esc(table) + "</id><status>NOT_FOUND</status></Table><Error/></Tables>");
			}
			case "TABLE_WRITE": return tableWrite(request);
			case "TABLE_READ": {
				Element group = request.getChildAt(0);
				String id = group.getFirstChildByTagName("Table").getAttribute("id");
				String key = group.getTagName() + "/" + id;
				return response(request, "<" + group.getTagName() + "><Table id=\"" + esc(id) + "\" ver=\"" + tableVersions.getOrDefault(key, 0) + "\">"
						+ tables.getOrDefault(key, "") + "</Table></" + group.getTagName() + ">");
			}
			default: return error(request, "UNKNOWN_COMMAND", type);
		}
	}

	private String pair(Element request) throws Exception {
		Element auth = request.getFirstChildByTagName("Authentication");
		String login = auth.getAttribute("username");
		String cc = auth.getAttribute("cc");
		String check = auth.getAttribute("check");
		String sc = Utils.intToHexString(RANDOM.nextInt());
		User user = new User();
		user.id = login;
		user.secret = auth.getAttribute("desc");
		user.controllerId = request.getAttribute("source");
		if (check != null) {
			if (!check.equals(Utils.checkSetupCode(cc, setupCode))) return error(request, "WRONG_SETUP_CODE", "setup code check failed");
			user.perm = "admin";
			user.pairKey = Utils.sha256(setupCode.getBytes(), reversed(sc), reversed(cc), "Nice".getBytes());
		} else {
			user.perm = "wait";
			user.pairKey = Utils.sha256(sc.getBytes(), login.getBytes());
		}
		users.put(login, user);
		return response(request, "<Authentication id=\"" + (check != null ? "1" : "0") + "\" username=\"" + esc(login) + "\" sc=\"" + sc
				+ "\" pwd=\"" + Base64.getEncoder().encodeToString(user.pairKey) + "\"/>");
	}

	private String connect(Element request) throws Exception {
		Element auth = request.getFirstChildByTagName("Authentication");
		User user = users.get(auth.getAttribute("username"));
		if (user == null || user.perm.equals("disable")) return error(request, "NOT_PAIRED", "unknown user");
		Session session = new Session();
		session.id = nextSessionId++;
		String sc = Utils.intToHexString(RANDOM.nextInt());
		session.key = Utils.sha256(user.pairKey, reversed(sc), reversed(auth.getAttribute("cc")));
		sessions.put(request.getAttribute("source"), session);
		return response(request, "<Authentication id=\"" + session.id + "\" sc=\"" + sc + "\"/>");
	}

	private String userNew(Element request) {
		Element element = request.getFirstChildByTagName("User");
		User user = new User();
		user.id = element.getAttribute("id");
		user.secret = element.getAttribute("username");
		user.perm = "user";
		users.put(user.id, user);
		push("USER_NEW", "", "<User>" + esc(user.id) + "</User>");
		return response(request, "");
	}

	private String userEdit(Element request) {
		Element element = request.getFirstChildByTagName("User");
		User user = users.get(element.getAttribute("id"));
		if (user == null) return error(request, "NOT_FOUND", "no such user");
		String perm = element.getAttribute("perm");
		if ("delete".equals(perm)) {
			users.remove(user.id);
		} else {
			if (perm != null) user.perm = perm;
			if (element.getAttribute("username") != null) user.secret = element.getAttribute("username");
			if (element.getAttribute("notify") != null) user.notify = element.getAttribute("notify");
			if (element.getAttribute("desc") != null) user.desc = element.getAttribute("desc");
		}
		push("USER_EDIT", user.id, "");
		return response(request, "");
	}

	private String groupEdit(Element request) {
		Element group = request.getFirstChildByTagName("Groups").getFirstChildByTagName("Group");
		Element ifc = group.getFirstChildByTagName("Interface");
		if (ifc != null) {
			for (Element allow : ifc.getChildrenByTagName("Allow")) {
				if ("Settings".equals(allow.getAttribute("id"))) settingsAllow = allow.getAttribute("value");
			}
		}
		for (Element device : group.getFirstChildByTagName("Devices").getChildrenByTagName("Device")) {
			Map<String, String> allows = deviceAllows.computeIfAbsent(device.getAttribute("id"), k -> new LinkedHashMap<String, String>());
			for (Element allow : device.getChildrenByTagName("Allow")) {
				allows.put(allow.getAttribute("id"), allow.getAttribute("value"));
			}
		}
		push("GROUP_EDIT", "", "");
		return response(request, "");
	}

	private String change(Element request) {
		Element ifc = request.getFirstChildByTagName("Interface");
		if (ifc != null && ifc.getFirstChildByTagName("Settings") != null) {
			for (int i = 0; i < ifc.getFirstChildByTagName("Settings").getNumChildren(); i++) {
				Element setting = ifc.getFirstChildByTagName("Settings").getChildAt(i);
				String value = setting.getAttribute("value") != null ? setting.getAttribute("value") : XmlUtils.getTagValue(setting);
				switch (setting.getTagName()) {
					case "Name": name = value; break;
					case "Zone": zone = value; break;
					case "DST": dst = value; break;
					case "DateTime":
						try {
							clockOffset = Utils.parseUTCTimestamp(value).getTime() - Utils.getUTCDate().getTime();
						} catch (Exception e) {
							return error(request, "BAD_VALUE", value);
						}
						break;
					default: break;
				}
				log(interfaceLog, "<Event source=\"" + esc(request.getAttribute("source")) + "\" type=\"" + setting.getTagName() + "\" idx=\"0\"");
			}
		}
		if (ifc != null && ifc.getFirstChildByTagName("Commands") != null) {
			Element commands = ifc.getFirstChildByTagName("Commands");
			if (commands.getFirstChildByTagName("SettingReset") != null || commands.getFirstChildByTagName("FactoryReset") != null) {
				name = "Home";
				zone = "+00:00";
				dst = "+0:00";
				properties.clear();
				configs.clear();
			}
			if (commands.getFirstChildByTagName("FactoryReset") != null) {
				schedules.clear();
				coreSchedules.clear();
				tables.clear();
				tableVersions.clear();
			}
			if (commands.getNumChildren() > 0) log(interfaceLog, "<Event source=\"" + esc(request.getAttribute("source")) + "\" type=\"" + commands.getChildAt(0).getTagName() + "\" idx=\"0\"");
		}
		Element devices = request.getFirstChildByTagName("Devices");
		Element device = devices == null ? null : devices.getFirstChildByTagName("Device");
		if (device != null) {
			Element services = device.getFirstChildByTagName("Services");
			String doorAction = services == null ? null : XmlUtils.getTagValue(services, "DoorAction");
			String t4Action = services == null ? null : XmlUtils.getTagValue(services, "T4Action");
			if (doorAction != null) {
				door = doorAction;
				log(deviceLog, "<Event source=\"" + esc(request.getAttribute("source")) + "\" type=\"DoorAction\" DoorActionCode=\"" + esc(doorAction) + "\" idx=\"1\"");
				push("CHANGE", "", "<Devices><Device id=\"1\"><Properties><DoorStatus>" + esc(door) + "</DoorStatus><Obstruct>0</Obstruct></Properties></Device></Devices>");
			}
			if (t4Action != null) log(deviceLog, "<Event source=\"" + esc(request.getAttribute("source")) + "\" type=\"T4 action\" T4ActionCode=\"" + esc(t4Action) + "\" idx=\"1\"");
			Element props = device.getFirstChildByTagName("Properties");
			for (int i = 0; props != null && i < props.getNumChildren(); i++) {
				properties.put(props.getChildAt(i).getTagName(), XmlUtils.getTagValue(props.getChildAt(i)));
			}
			Element configsElement = device.getFirstChildByTagName("Configs");
			for (int i = 0; configsElement != null && i < configsElement.getNumChildren(); i++) {
				Element config = configsElement.getChildAt(i);
				if (config.getAttribute("param") != null) configs.put(config.getAttribute("param"), config.getAttribute("value"));
			}
			schedule(device.getFirstChildByTagName("Scheduled"), schedules);
		}
		schedule(request.getFirstChildByTagName("Scheduled"), coreSchedules);
		return response(request, "");
	}

	private static void schedule(Element scheduled, Map<String, String> into) {
		if (scheduled == null) return;
		for (Element service : scheduled.getChildrenByTagName("Service")) {
			if ("delete".equals(service.getAttribute("type"))) {
				into.remove(service.getAttribute("id"));
			} else {
				into.put(service.getAttribute("id"), service.toString());
			}
		}
	}

	private String binding(Element request) {
		Element ifc = request.getFirstChildByTagName("Interface");
		String subsession = XmlUtils.getTagValue(ifc, "subsession_ID");
		String action = XmlUtils.getTagValue(ifc, "action");
		push("BINDING", "", "<Interface><carrier_error_status>0</carrier_error_status><attributes_in>" + esc(action) + "</attributes_in>"
				+ "<attributes_out>1</attributes_out><manuf_prot>NHK</manuf_prot><devices_addr>" + esc(subsession) + "</devices_addr></Interface>");
		return response(request, "<Interface><carrier_error_status>0</carrier_error_status><subsession_ID>" + esc(subsession) + "</subsession_ID>"
				+ "<devices_addr>1</devices_addr><input_addr>" + esc(action) + "</input_addr><output_addr>1</output_addr></Interface>");
	}

	private String tableWrite(Element request) {
		Element group = request.getChildAt(0);
		Element table = group.getFirstChildByTagName("Table");
		String key = group.getTagName() + "/" + table.getAttribute("id");
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < table.getNumChildren(); i++) rows.append(table.getChildAt(i));
		tables.put(key, rows.toString());
		int version = tableVersions.getOrDefault(key, 0) + 1;
		tableVersions.put(key, version);
		tableVersions.put(table.getAttribute("id"), version);
		push("TABLE_CHANGE", "", "<Tables><Table id=\"" + esc(table.getAttribute("id")) + "\" ver=\"" + version + "\"/></Tables>");
		return response(request, "");
	}

	private String infoXml() {
		StringBuilder sb = new StringBuilder("<Interface><Date>").append(Utils.formatUTCTimestamp(clock())).append("</Date><Zone>").append(esc(zone))
				.append("</Zone><DST>").append(esc(dst)).append("</DST><VersionFW>1.0.0</VersionFW><VersionHW>2</VersionHW><SerialNr>")
				.append(mac.replace(":", "")).append("</SerialNr><Manuf>Nice</Manuf><Prod>NHK-STUB</Prod><Settings><Name value=\"").append(esc(name))
				.append("\"/></Settings><Commands><FWupgrade value=\"false\"/></Commands></Interface><Devices><Device id=\"1\"><Type>door</Type>")
				.append("<Prod>Gate</Prod><Desc>Gate</Desc><VersionFW>1.0</VersionFW><VersionHW>1</VersionHW><SerialNr>1</SerialNr><Services><DoorAction>")
				.append(esc(door)).append("</DoorAction></Services><Properties>");
		propertyTags(sb);
		return sb.append("</Properties><Scheduled>").append(String.join("", schedules.values())).append("</Scheduled></Device></Devices>").toString();
	}

	private String statusXml(boolean core) {
		StringBuilder sb = new StringBuilder();
		if (!core) sb.append("<Interface><Date>").append(Utils.formatUTCTimestamp(clock())).append("</Date><Settings><Name>").append(esc(name)).append("</Name></Settings></Interface>");
		sb.append("<Devices><Device id=\"1\"><").append(core ? "Settings" : "Properties").append("><DoorStatus>").append(esc(door)).append("</DoorStatus>");
		if (core) {
			propertyTags(sb);
		} else {
			for (Map.Entry<String, String> property : properties.entrySet()) {
				sb.append("<Property param=\"").append(esc(property.getKey())).append("\" value=\"").append(esc(property.getValue())).append("\"/>");
			}
		}
		sb.append(core ? "</Settings>" : "</Properties><Configs>");
		if (!core) {
			for (Map.Entry<String, String> config : configs.entrySet()) {
				sb.append("<Config param=\"").append(esc(config.getKey())).append("\" value=\"").append(esc(config.getValue())).append("\"/>");
			}
			sb.append("</Configs><Scheduled>").append(String.join("", schedules.values())).append("</Scheduled>");
		}
		return sb.append("</Device></Devices><Scheduled>").append(String.join("", coreSchedules.values())).append("</Scheduled>").toString();
	}

	/** Each property as an element named after it. */
	private void propertyTags(StringBuilder sb) {
		for (Map.Entry<String, String> property : properties.entrySet()) {
			sb.append("<").append(property.getKey()).append(">").append(esc(property.getValue())).append("</").append(property.getKey()).append(">");
		}
	}

	private String groupsXml() {
		StringBuilder sb = new StringBuilder("<Groups><Group id=\"user\"><Interface><Allow id=\"Settings\" value=\"").append(esc(settingsAllow)).append("\"/></Interface><Devices>");
		for (Map.Entry<String, Map<String, String>> device : deviceAllows.entrySet()) {
			sb.append("<Device id=\"").append(esc(device.getKey())).append("\">");
			for (Map.Entry<String, String> allow : device.getValue().entrySet()) {
				sb.append("<Allow id=\"").append(esc(allow.getKey())).append("\" value=\"").append(esc(allow.getValue())).append("\"/>");
			}
			sb.append("</Device>");
		}
		return sb.append("</Devices></Group></Groups>").toString();
	}

	private String usersXml(boolean waiting) {
		StringBuilder sb = new StringBuilder();
		for (User user : users.values()) {
			if (user.perm.equals("wait") == waiting) {
				sb.append("<User id=\"").append(esc(user.id)).append("\" controllerID=\"").append(esc(user.controllerId)).append("\" username=\"")
						.append(esc(String.valueOf(user.secret))).append("\" perm=\"").append(user.perm).append("\" desc=\"").append(esc(user.desc))
						.append("\" notify=\"").append(user.notify).append("\"/>");
			}
		}
		return sb.toString();
	}

	private Date clock() {
		return new Date(Utils.getUTCDate().getTime() + clockOffset);
	}

	private void log(List<String> into, String eventStart) {
		into.add(eventStart + " id=\"" + (++logCount) + "\" time=\"" + Utils.formatISO8601Timestamp(new Date()) + "\"/>");
	}

	private void push(String type, String target, String body) {
		String event = "<Event type=\"" + type + "\" source=\"" + mac + "\" target=\"" + esc(target) + "\"><Timestamp>"
				+ new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()) + "</Timestamp>" + body + "</Event>";
		for (Link link : links) link.send(event);
	}

	private String response(Element request, String body) {
		return "<Response id=\"" + request.getAttribute("id") + "\" source=\"" + mac + "\" target=\"" + esc(request.getAttribute("source"))
				+ "\" type=\"" + request.getAttribute("type") + "\" protocolType=\"" + request.getAttribute("protocolType") + "\">" + body + "</Response>";
	}

	private String error(Element request, String code, String info) {
		return response(request, "<Error><Code>" + code + "</Code><Info>" + esc(info) + "</Info></Error>");
	}

	private static String esc(String text) {
		return text == null ? "" : XmlUtils.escapeXML(text);
	}

	private static byte[] reversed(String hex) {
		return Utils.invertArray(Utils.hexStringToByteArray(hex));
	}

	/** Lets the gateway stand-in relay a request to this device. */
	void relay(String message, Link link) {
		onMessage(message, link);
	}
}
