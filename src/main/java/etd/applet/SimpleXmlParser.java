/*
 * Reads or replaces the text of one element by plain string search, without XML parsing. Only the
 * first opening and first closing tag for a name are used, and a tag written with attributes is
 * not matched.
 */
package etd.applet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimpleXmlParser {
	private static Log logger = LogFactory.getLog(SimpleXmlParser.class);

	public static String getValue(String xml, String tagName) {
		String value = "";
		try {
			int startIndex = xml.indexOf("<" + tagName + ">");
			// Skips '<', the name and '>'. For example, with tag "id" found at index 10, the value
			// starts at 14. Any exception, such as a missing closing tag, returns an empty string.
			startIndex += tagName.length() + 2;
			int endIndex = xml.indexOf("</" + tagName + ">");
			value = xml.substring(startIndex, endIndex);
			logger.debug("Value :" + value);

		} catch (Exception e) {
			return "";
		}
		return value;
	}

	public static String setValue(String document, String tag, String data) {
		String result = "";
		tag = tag.trim();
		if (document.indexOf("<" + tag + ">") > -1) {
			logger.error("Put value <" + data + "> in tag <" + tag +">");
			// Keeps the text through the first opening tag and from the first closing tag onward,
			// putting data in between.
			result = document.substring(0, document.indexOf("<" + tag + ">")
					+ tag.length() + 2)
					+ data
					+ document.substring(
							document.indexOf("</" + tag + ">"), document
									.length());
		} else if (document.indexOf("<" + tag + "/>") > -1) {
			// The tag and the data are quoted, so both are taken literally.
			result = document.replaceFirst(Pattern.quote("<" + tag + "/>"), Matcher.quoteReplacement("<" + tag + ">"
					+ data + "</" + tag + ">"));
		} else {
			logger.error("Tag <" + tag + "> dosn't exist in form");
			result = document;
		}
		return result;
	}
}
