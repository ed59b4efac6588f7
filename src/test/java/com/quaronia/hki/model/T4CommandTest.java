/*
 * Checks that T4Command maps command code n to bit n in both directions.
 */
package com.quaronia.hki.model;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class T4CommandTest {

	@Test
	public void codeNIsBitNBothWays() {
		int bitmask = T4Command.getBitmaskFromCommandCodes("0,3, 31".split(","));
		// "0,3, 31" sets bits 0, 3 and 31: 1 + 8 + 0x80000000 = 0x80000009. The space before 31 is
		// tolerated.
		assertEquals(0x80000009, bitmask);
		assertEquals(Arrays.asList(0, 3, 31), T4Command.fromBitmask(bitmask));
		// A single empty code yields 0.
		assertEquals(0, T4Command.getBitmaskFromCommandCodes(new String[]{""}));
	}
}
