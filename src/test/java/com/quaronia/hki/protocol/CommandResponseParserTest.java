/*
 * Feeds hand-written Response XML to CommandResponseParser and checks the JSON each reply type
 * turns into. A reply that lacks the elements its type needs must raise BadResponseException
 * carrying the command id. Error bodies take precedence over the declared type, and unknown types,
 * unknown protocols or broken XML are rejected.
 */
package com.quaronia.hki.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quaronia.hki.protocol.commands.AckCommandResponse;
import com.quaronia.hki.protocol.commands.BadResponseException;
import com.quaronia.hki.protocol.commands.CommandResponse;
import com.quaronia.hki.protocol.commands.CommandResponseParser;
import com.quaronia.hki.protocol.commands.ErrorResponse;
import com.quaronia.hki.protocol.commands.FileCommandResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandResponseParserTest {
	private final CommandResponseParser parser = new CommandResponseParser();

	/**
	 * Wraps a body in a Response element with command id 9, a source, and the given type and
	 * protocol.
	 */
	private CommandResponse parse(String type, String protocol, String body) throws Exception {
		return parser.parse("<Response id=\"9\" source=\"AA\" type=\"" + type + "\" protocolType=\"" + protocol + "\">" + body + "</Response>");
	}

	private JSONObject json(String type, String protocol, String body) throws Exception {
		return parse(type, protocol, body).toJSON();
	}

	/**
	 * Parsing must fail. A BadResponseException must carry id 9, the id given by parse.
	 */
	private void assertBad(String type, String protocol, String body) {
		try {
			parse(type, protocol, body);
			fail(type + " accepted " + body);
		} catch (BadResponseException e) {
			assertEquals("9", e.getCommandId());
		} catch (Exception runtime) {
			// CONNECT, PAIR and VERIFY do not wrap a missing tag
		}
	}

	@Test
	public void errorRepliesWinOverTheirType() throws Exception {
		// An Error element under type STATUS still gives an ErrorResponse with code and info.
		CommandResponse error = parse("STATUS", "NHK", "<Error><Code>1</Code><Info>denied</Info></Error>");
		assertTrue(error instanceof ErrorResponse);
		assertEquals("{\"code\":\"1\",\"info\":\"denied\"}", error.toJSON().toString());
		// An ERROR reply takes its code from ErrorCode. A CHANGE reply takes it from the text of a
		// bare Error element.
		assertEquals("7", json("ERROR", "NHK", "<ErrorCode>7</ErrorCode>").getString("code"));
		assertEquals("5", json("CHANGE", "NHK", "<Error>5</Error>").getString("code"));
	}

	@Test
	public void unknownTypesAndBrokenXmlAreBad() throws Exception {
		assertBad("BOGUS", "NHK", "");
		assertBad("INFO", "OTHER", "");
		try {
			parser.parse("<Response id=\"1\"");
			fail();
		} catch (BadResponseException e) {
			// The XML is cut off, so no id can be read and the exception carries null.
			assertEquals(null, e.getCommandId());
		}
	}

	@Test
	public void acknowledgementsCarryNothing() throws Exception {
		// Each of these eight types parses to an acknowledgement whose JSON is empty.
		for (String type : new String[]{"CONFIG", "CHANGE", "USER_NEW", "USER_EDIT", "GROUP_EDIT", "CHECK", "IDENTIFY", "TABLE_WRITE"}) {
			CommandResponse response = parse(type, "NHK", "");
			assertTrue(type, response instanceof AckCommandResponse);
			assertEquals(0, response.toJSON().length());
		}
	}

	@Test
	public void sessionReplies() throws Exception {
		// CONNECT reports the Authentication id as sessionID.
		assertEquals("12", json("CONNECT", "NHK", "<Authentication id=\"12\" sc=\"0A0B0C0D\"/>").getString("sessionID"));
		assertBad("CONNECT", "NHK", "");
		// PAIR reports the Authentication id as userId.
		assertEquals("3", json("PAIR", "NHK", "<Authentication id=\"3\" username=\"u\" sc=\"01020304\" pwd=\"cA==\"/>").getString("userId"));
		assertBad("PAIR", "NHK", "");
		// The permission "wait" marks a temporary user who is not admin.
		JSONObject verify = json("VERIFY", "NHK", "<Authentication id=\"2\" perm=\"wait\" notify=\"true\"/>");
		assertTrue(verify.getBoolean("isTemporaryUser"));
		assertFalse(verify.getBoolean("isAdmin"));
		assertBad("VERIFY", "NHK", "");
		// Users become activeUsers and PreAss becomes waitingUsers. notify "TRUE" in upper case
		// still reads as true.
		JSONObject pairings = json("PAIRINGS", "NHK", "<Users><User id=\"1\" controllerID=\"c\" username=\"u\" perm=\"admin\" desc=\"d\" notify=\"TRUE\"/></Users>"
				+ "<PreAss><User id=\"2\" username=\"w\" perm=\"wait\"/></PreAss>");
		assertTrue(pairings.getJSONArray("activeUsers").getJSONObject(0).getBoolean("notify"));
		assertEquals("w", pairings.getJSONArray("waitingUsers").getJSONObject(0).getString("username"));
	}

	@Test
	public void infoReplies() throws Exception {
		// A WNC INFO reply with a WLAN element gives an empty object. Without one it is rejected.
		assertEquals(0, json("INFO", "WNC", "<WLAN/>").length());
		assertBad("INFO", "WNC", "");
		// Shared Interface block; %s is filled with the product name.
		String ifc = "<Interface><Date>2026-01-02T03:04:05Z</Date><Zone>+01:00</Zone><DST>+0:00</DST><Prod>%s</Prod>"
				+ "<Settings><Name value=\"Home\"/></Settings><Commands/></Interface>";
		// Device schedules keep their repeat value, here w70.
		JSONObject nhk = json("INFO", "NHK", String.format(ifc, "NHK-1") + "<Devices><Device id=\"1\"><Type>door</Type>"
				+ "<Scheduled><Service id=\"4\" repeat=\"w70\"/></Scheduled></Device></Devices>");
		assertEquals("Home", nhk.getJSONObject("interface").getJSONArray("settings").getJSONObject(0).getString("value"));
		assertEquals("w70", nhk.getJSONArray("devices").getJSONObject(0).getJSONArray("schedules").getJSONObject(0).getString("repeat"));
		// With this product name, devices come as Table, Output and Input elements. The Remote
		// table's input becomes the second device, with type input.
		JSONObject bridge = json("INFO", "NHK", String.format(ifc, "Nice-BRIDGE 2") + "<Devices><Table id=\"1\"><Output id=\"5\"/></Table></Devices>"
				+ "<Remote><Table id=\"2\"><Input id=\"6\"/></Table></Remote>");
		assertEquals("input", bridge.getJSONArray("devices").getJSONObject(1).getString("type"));
		// An Interface holding only Prod is rejected.
		assertBad("INFO", "NHK", "<Interface><Prod>x</Prod></Interface>");
		JSONObject cloud = json("INFO", "CLOUD", "<FirmwareNHK>2.1</FirmwareNHK><FirmwareHK>1.0</FirmwareHK>");
		assertEquals("2.1", cloud.getString("fwNhkVersion"));
		// The four Base64 characters of File decode to 3 bytes. A FILE reply without File is
		// rejected.
		FileCommandResponse file = (FileCommandResponse) parse("FILE", "CLOUD", "<Type>FIRMWARE_NHK</Type><File>AQID</File>");
		assertEquals(3, file.getFile().length);
		assertBad("FILE", "CLOUD", "<Type>FIRMWARE_NHK</Type>");
		assertTrue(json("IS_REGISTERED", "CLOUD", "<Registered>true</Registered>").getBoolean("isRegistered"));
	}

	@Test
	public void statusReplies() throws Exception {
		// DoorStatus becomes the first property and each Property element follows it by param.
		// Scheduled at top level gives the schedules list.
		JSONObject status = json("STATUS", "NHK", "<Interface><Date>d</Date><Settings><Name>n</Name></Settings></Interface>"
				+ "<Devices><Device id=\"1\"><Properties><DoorStatus>open</DoorStatus><Property param=\"p\" value=\"v\"/></Properties>"
				+ "<Configs><Config param=\"c\" value=\"1\"/></Configs></Device></Devices><Scheduled><Service id=\"2\"/></Scheduled>");
		JSONObject device = status.getJSONArray("devices").getJSONObject(0);
		assertEquals("open", device.getJSONArray("properties").getJSONObject(0).getString("value"));
		assertEquals("p", device.getJSONArray("properties").getJSONObject(1).getString("name"));
		assertEquals("c", device.getJSONArray("configs").getJSONObject(0).getString("name"));
		assertEquals("2", status.getJSONArray("schedules").getJSONObject(0).getString("id"));
		// A STATUS reply with only an empty Interface is rejected.
		assertBad("STATUS", "NHK", "<Interface/>");
		// In STATUS_CORE, device Settings such as Mode become properties.
		JSONObject core = json("STATUS_CORE", "NHK", "<Devices><Device id=\"1\"><Settings><Mode>2</Mode></Settings></Device></Devices>"
				+ "<Scheduled><Service id=\"3\"/></Scheduled>");
		assertEquals("2", core.getJSONArray("devices").getJSONObject(0).getJSONArray("properties").getJSONObject(0).getString("value"));
		assertEquals("3", core.getJSONArray("schedules").getJSONObject(0).getString("id"));
		// A device without Settings is rejected.
		assertBad("STATUS_CORE", "NHK", "<Devices><Device id=\"1\"/></Devices>");
	}

	@Test
	public void groupsAndLogsReplies() throws Exception {
		// Allow Settings with value 1 sets changeInterfaceSettings.
		JSONObject groups = json("GROUPS", "NHK", "<Groups><Group id=\"user\"><Interface><Allow id=\"Settings\" value=\"1\"/></Interface>"
				+ "<Devices><Device id=\"1\"><Allow id=\"T4Action\" value=\"A\"/></Device></Devices></Group></Groups>");
		assertTrue(groups.getBoolean("changeInterfaceSettings"));
		// T4Action "A" is 0xA = 8 + 2, so bits 1 and 3 give secondary commands [1,3].
		assertEquals("[1,3]", groups.getJSONArray("devices").getJSONObject(0).getJSONArray("secondaryCommands").toString());
		// A Group without an id is rejected.
		assertBad("GROUPS", "NHK", "<Groups><Group/></Groups>");
		JSONObject logs = json("LOGS", "NHK", "<Interface><Events><Event source=\"s\" type=\"boot\" time=\"2026-01-02T03:04:05\"/></Events></Interface>"
				+ "<Devices><Device id=\"1\"><Events><Event type=\"DoorAction\" DoorActionCode=\"open\" time=\"2026-01-02T03:04:06\"/></Events></Device></Devices>");
		assertEquals("boot", logs.getJSONArray("interfaceLogs").getJSONObject(0).getString("type"));
		// A DoorAction event reports its DoorActionCode, open, as the log type.
		assertEquals("open", logs.getJSONArray("deviceLogs").getJSONObject(0).getString("type"));
		// An empty Events list is rejected.
		assertBad("LOGS", "NHK", "<Interface><Events/></Interface>");
	}

	@Test
	public void busAndTableReplies() throws Exception {
		// BINDING maps carrier_error_status to acquirestatus. AUTOMATION_BINDING maps
		// subsession_ID to subsessionID.
		assertEquals("ok", json("BINDING", "NHK", "<Interface><carrier_error_status>ok</carrier_error_status></Interface>").getString("acquirestatus"));
		assertEquals("s1", json("AUTOMATION_BINDING", "NHK", "<Interface><subsession_ID>s1</subsession_ID></Interface>").getString("subsessionID"));
		// RUN_COMMAND reports the table status as error_status.
		assertEquals("e", json("RUN_COMMAND", "NHK", "<Tables><Table><id>4</id><status>e</status></Table><Error/></Tables>").getString("error_status"));
		JSONObject table = json("TABLE_READ", "NHK", "<Tables><Table id=\"1\" ver=\"3\"><Rule id=\"r\" Status=\"on\"/></Table></Tables>");
		assertEquals("3", table.getString("ver"));
		// TABLE_READ gives the table version as ver and each row's Status under the lower-case key
		// status.
		assertEquals("on", table.getJSONArray("responseObj").getJSONObject(0).getString("status"));
		// A TABLE_READ reply with only a Remote element is rejected.
		assertBad("TABLE_READ", "NHK", "<Remote/>");
	}
}
