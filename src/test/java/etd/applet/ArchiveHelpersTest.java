/*
 * Checks AppletHelper's archive format and SimpleXmlParser by calling the static helpers on fixed
 * strings, with no applet or server.
 */
package etd.applet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The form archive helpers and the simple XML parser, as library calls. */
public class ArchiveHelpersTest {

	private static final String HEADER = "application/vnd.xfdl;content-encoding=\"base64-gzip\"\n";

	private static final String FORM = "<XFDL><page><field>Счет-фактура №1</field></page></XFDL>";

	@Test
	public void archiveRoundTrip() throws Exception {
		String archive = AppletHelper.encodeToArchive(FORM);
		assertTrue(archive.startsWith(HEADER));
		assertEquals(FORM, AppletHelper.decodeFromArchive(archive));
		byte[] bytes = FORM.getBytes("UTF-8");
		byte[] archived = AppletHelper.encodeToArchive(bytes);
		assertTrue(AppletHelper.isGZip(archived));
		assertArrayEquals(bytes, AppletHelper.decodeFromArchive(archived));
		// A 4000-bit random number written in base 36 has up to 774 digits, so the archive is
		// expected to break into lines; seed 1 makes the text the same on each run.
		String big = FORM.replace("№1", new java.math.BigInteger(4000, new java.util.Random(1)).toString(36));
		assertTrue(AppletHelper.encodeToArchive(big).contains("\n") && AppletHelper.decodeFromArchive(AppletHelper.encodeToArchive(big)).equals(big));
	}

	@Test
	public void checkErrorWithNoneOneAndTwoHeaders() {
		// checkError is expected to leave exactly one header whether the text has none, one or
		// two.
		assertEquals(HEADER + "abc", AppletHelper.checkError("abc"));
		assertEquals(HEADER + "abc", AppletHelper.checkError(HEADER + "abc"));
		assertEquals(HEADER + "abc", AppletHelper.checkError(HEADER + HEADER + "abc"));
	}

	@Test
	public void isGZipOnTextAndBytes() throws Exception {
		// The text form finds the header after a leading character, but the byte form does not
		// accept it there.
		assertTrue(AppletHelper.isGZip("x" + HEADER));
		assertFalse(AppletHelper.isGZip(FORM));
		assertFalse(AppletHelper.isGZip((FORM + FORM).getBytes("UTF-8")));
		assertFalse(AppletHelper.isGZip(("x" + HEADER).getBytes("UTF-8")));
	}

	@Test
	public void simpleXmlParser() {
		String xml = "<f><a>1</a><b/><a>2</a></f>";
		assertEquals("1", SimpleXmlParser.getValue(xml, "a"));
		assertEquals("", SimpleXmlParser.getValue(xml, "c"));
		// Expected: the tag is trimmed, only the first match changes, an empty element becomes a
		// pair, and $ and \ in the value stay literal.
		assertEquals("<f><a>9</a><b/><a>2</a></f>", SimpleXmlParser.setValue(xml, " a ", "9"));
		assertEquals("<f><a>1</a><b>7</b><a>2</a></f>", SimpleXmlParser.setValue(xml, "b", "7"));
		assertEquals("<f><a>1</a><b>цена $5 \\ шт.</b><a>2</a></f>", SimpleXmlParser.setValue(xml, "b", "цена $5 \\ шт."));
		assertEquals(xml, SimpleXmlParser.setValue(xml, "c", "7"));
	}
}
