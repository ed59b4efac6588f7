/*
 * Checks that XmlUtils.parse reads attributes in either quote style, named and numeric entities,
 * tag names that start with a digit, and whitespace between tags. It also checks that malformed
 * input throws, while input holding only a declaration gives a null root.
 */
package com.quaronia.hki.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class XmlParserTest {

	@Test
	public void parsesTextChildrenEntitiesAndDigitLedTags() throws Exception {
		Element root = XmlUtils.parse("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<Response id=\"7\" a='x &amp; y'>\n  <Props>\n    <5002>on &lt;1&gt; &quot;q&quot; &apos;s&apos; &#233;</5002>\n"
				+ "    <Name value=\"n\"/>\n  </Props>\n</Response>");
		assertEquals("Response", root.getTagName());
		assertEquals("x & y", root.getAttribute("a"));
		assertNull(root.getAttribute("missing"));
		// Whitespace between tags is not counted as a child: Response holds only Props, and Props
		// holds only 5002 and Name.
		assertEquals(1, root.getNumChildren());
		Element props = root.getFirstChildByTagName("Props");
		assertEquals(2, props.getNumChildren());
		assertEquals("on <1> \"q\" 's' \u00e9", XmlUtils.getTagValue(props, "5002"));
		// The self-closing Name has no children. Index 2 is past the end and gives null rather
		// than throwing, and a tag with no text gives a null value.
		assertEquals(0, props.getChildAt(1).getNumChildren());
		assertNull(props.getChildAt(2));
		assertNull(XmlUtils.getTagValue(props, "Name"));
		assertNull(root.getFirstChildByTagName("None"));
		assertEquals(0, root.getChildrenByTagName("None").size());
	}

	@Test
	public void rejectsMalformedInputAndFindsNoRootInEmptyInput() throws Exception {
		// In order: a mismatched close tag, an unclosed root, an unquoted attribute, two roots and
		// an undefined entity.
		for (String bad : new String[]{"<a><b></a>", "<a>", "<a x=1/>", "<a/><b/>", "<a>&bogus;</a>"}) {
			try {
				XmlUtils.parse(bad);
				fail(bad);
			} catch (Exception expected) {
			}
		}
		// A declaration followed only by whitespace holds no element, so the parser returns null
		// instead of throwing.
		assertNull(new XmlParser().parse(new java.io.StringReader("<?xml version=\"1.0\"?> ")));
	}
}
