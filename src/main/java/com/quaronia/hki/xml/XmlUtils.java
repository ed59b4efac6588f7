/*
 * Static helpers that turn an XML string into an Element tree, read the text of an element's first
 * child, split comma-separated text into typed values, and escape a string for XML. The methods
 * share no state and can be called in any order.
 */
package com.quaronia.hki.xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class XmlUtils {

	public static Element parse(String input) throws Exception {
		XmlParser parser = new XmlParser();
		parser.setCaseSensitive(true);
		// The string is encoded to UTF-8 bytes and decoded back through a reader, so the parser
		// reads characters; a null input throws NullPointerException here.
		InputStream is = new ByteArrayInputStream(input.getBytes("UTF-8"));
		Reader reader = new InputStreamReader(is, "UTF-8");
		Element root = parser.parse(reader);
		if (root == null) {
			throw new Exception("Parsing error (no root element)");
		}

		return root;
	}

	public static String getTagValue(Element element) {
		if (element == null) {
			return "";
		}
		// Gives the text of the first child only, or "" for a null element or one with no
		// children.
		return element.getNumChildren() > 0 && element.getChildAt(0) != null ? element.getChildAt(0).getText() : "";
	}
	
	public static String getTagValue(Element element, String tagName) {
		// Unlike the one-argument form, a missing tag or child gives null rather than ""; a null
		// element throws NullPointerException.
		Element temp = element.getFirstChildByTagName(tagName);
		 if(temp == null){
			 return null;
		 }
		 temp = temp.getChildAt(0);
		 return temp != null ? temp.getText() : null;
	 }



	/**
	 * Blank or null values give an empty list, and an unknown dataType adds nothing. Example:
	 * ("Int", "10, ff") gives 10 from decimal, then "ff" fails decimal and gives 255.
	 */
	public static List<Object> splitValues(String dataType, String values) {

		List<Object> result = new ArrayList<Object>();
		if (values == null || values.trim().length() == 0) {
			return result;
		}
		
		String[] arr = values.split(",");
		for (String str : arr) {
			if (dataType.equalsIgnoreCase("String")) {
				result.add(str.trim());
			} else

			if (dataType.equalsIgnoreCase("Int")) {
				// decimal first, hexadecimal as fallback
				try {
					result.add(Integer.parseInt(str.trim()));
				} catch (NumberFormatException nfe) {
					// "10" is always ten here; a token invalid in both bases throws
					// NumberFormatException out of the method.
					result.add(Integer.parseInt(str.trim(), 16));
				}
			} else

			if (dataType.equalsIgnoreCase("Hex")) {
				result.add(Integer.parseInt(str.trim(), 16));
			} else

			if (dataType.equalsIgnoreCase("Bool")) {
				if (str.trim().equals("1")) {
					result.add(true);
				} else 
				if (str.trim().equals("0")) {
					result.add(false);
				} else {
					// Any other token is false unless it is "true", ignoring case.
					result.add(Boolean.parseBoolean(str.trim()));
				}
			} 
	

		}
		
		return result;
	}



	public static String escapeXML(String s) {
	    StringBuilder sb = new StringBuilder();
	    for (int i=0; i<s.length(); i++) {
	         char c = s.charAt(i);
	         switch (c) {
	             case '<': sb.append("&lt;"); break;
	             case '>': sb.append("&gt;"); break;
	             case '\"': sb.append("&quot;"); break;
	             case '&': sb.append("&amp;"); break;
	             case '\'': sb.append("&apos;"); break;
	             default:
	                 // characters beyond ASCII '~' become numeric character references
	                 if (c > 0x7e) {
	                     // For example, 'é' (233) becomes "&#233;"; a surrogate pair is one code point.
	                     int codePoint = s.codePointAt(i);
	                     sb.append("&#" + codePoint + ";");
	                     // Skips the low surrogate so a pair is written once, e.g. U+1F600 gives
	                     // "&#128512;".
	                     i += Character.charCount(codePoint) - 1;
	                 }
	                 else
	                     sb.append(c);
	        }
	    }
	    return sb.toString();
	}

}
