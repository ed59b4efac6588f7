/*
 * Checks that MessageParser turns Event XML into the typed event class chosen by its type
 * attribute. It reads the timestamp, the source and target attributes and each type's body fields.
 * It also checks that events missing required parts, or with an unknown type, throw
 * BadEventException. Every case goes through the parse helper, which wraps a body in an Event
 * element with a fixed source and target.
 */
package com.quaronia.hki.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quaronia.hki.protocol.events.BadEventException;
import com.quaronia.hki.protocol.events.ChangeEvent;
import com.quaronia.hki.protocol.events.Event;
import com.quaronia.hki.protocol.events.EventParser;
import com.quaronia.hki.protocol.events.GroupEditEvent;
import com.quaronia.hki.protocol.events.RemotecontrolEvent;
import com.quaronia.hki.protocol.events.TableChangeEvent;
import com.quaronia.hki.protocol.events.UserNewEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventParserTest {
	/**
	 * A shared timestamp element; the first test reads its seconds field back as 7.
	 */
	private static final String STAMP = "<Timestamp>2026-03-04T05:06:07</Timestamp>";

	/**
	 * Every event gets source AA and target bob, so the getSource and getTarget values asserted
	 * below come from here. The cast means a parse that returns something other than an Event
	 * fails with ClassCastException, not BadEventException.
	 */
	private Event parse(String type, String body) throws Exception {
		return (Event) new MessageParser().parse("<Event type=\"" + type + "\" source=\"AA\" target=\"bob\">" + body + "</Event>");
	}

	@Test
	public void changeEventsReadDoorStatusOrTheNumberedTags() throws Exception {
		ChangeEvent door = (ChangeEvent) parse("CHANGE", STAMP + "<Devices><Device id=\"1\"><Properties><DoorStatus>open</DoorStatus>"
				+ "<Obstruct>0</Obstruct></Properties></Device></Devices>");
		// The expected string joins the device id, status, obstruct and source with spaces: 1,
		// open, 0 and the AA set by the helper.
		assertEquals("1 open 0 AA", door.getDeviceId() + " " + door.getStatus() + " " + door.getObstruct() + " " + door.getSource());
		assertEquals(7, door.getTimestamp().getSeconds());
		// DoorStatus is empty here, so the test expects status and obstruct to come from the
		// numbered tags 5002 and 5001 instead.
		ChangeEvent numbered = (ChangeEvent) parse("CHANGE", STAMP + "<Devices><Device id=\"2\"><Properties><DoorStatus/>"
				+ "<5002>moving</5002><5001>1</5001></Properties></Device></Devices>");
		assertEquals("moving 1", numbered.getStatus() + " " + numbered.getObstruct());
	}

	@Test
	public void userGroupTableAndBindingEvents() throws Exception {
		assertEquals("carl", ((UserNewEvent) parse("USER_NEW", STAMP + "<User>carl</User>")).getUsername());
		// USER_EDIT carries only the stamp, so the bob read back is the target attribute set by
		// the helper.
		assertEquals("bob", parse("USER_EDIT", STAMP).getTarget());
		assertTrue(parse("GROUP_EDIT", STAMP) instanceof GroupEditEvent);
		TableChangeEvent table = (TableChangeEvent) parse("TABLE_CHANGE", STAMP + "<Tables><Table id=\"3\" ver=\"8\"/></Tables>");
		assertEquals("3 8", table.getTable() + " " + table.getVersion());
		// BINDING maps carrier_error_status to getAcquireStatus and devices_addr to
		// getDeviceAddress.
		RemotecontrolEvent binding = (RemotecontrolEvent) parse("BINDING", STAMP + "<Interface><carrier_error_status>ok</carrier_error_status>"
				+ "<devices_addr>12</devices_addr></Interface>");
		assertEquals("ok 12", binding.getAcquireStatus() + " " + binding.getDeviceAddress());
	}

	@Test
	public void missingOrBadPartsAreRejected() throws Exception {
		// Each pair must throw BadEventException: CHANGE with no timestamp, USER_NEW with an
		// unparseable timestamp, BINDING and TABLE_CHANGE without their body elements, and an
		// unknown type.
		for (String[] bad : new String[][]{{"CHANGE", ""}, {"USER_NEW", "<Timestamp>yesterday</Timestamp>"},
				{"BINDING", STAMP}, {"TABLE_CHANGE", STAMP}, {"UNKNOWN", STAMP}}) {
			try {
				parse(bad[0], bad[1]);
				// The AssertionError from fail is not a BadEventException, so it escapes the catch
				// and fails the test.
				fail(bad[0] + bad[1]);
			} catch (BadEventException expected) {
			}
		}
		try {
			new EventParser().parse("<Event source=\"AA\">" + STAMP + "</Event>");
			fail("no type");
		} catch (BadEventException expected) {
		}
		try {
			// A root that is not an Event may fail in any way, hence the broad catch.
			new MessageParser().parse("<Other/>");
			fail();
		} catch (Exception expected) {
		}
	}
}
