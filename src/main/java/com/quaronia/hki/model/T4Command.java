package com.quaronia.hki.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Secondary (T4) command codes and the bitmask that grants them: code n is bit n.
 */
public class T4Command {

	public static int getBitmaskFromCommandCodes(String[] codes) {
		int bitmask = 0;
		for (String code : codes) {
			if (code.trim().length() > 0) {
				bitmask |= 1 << Integer.parseInt(code.trim());
			}
		}
		return bitmask;
	}

	public static List<Integer> fromBitmask(int bitmask) {
		List<Integer> codes = new ArrayList<Integer>();
		for (int code = 0; code < 32; code++) {
			if ((bitmask & (1 << code)) != 0) {
				codes.add(code);
			}
		}
		return codes;
	}
}
