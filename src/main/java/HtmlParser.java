/*
 * Turns markup text into handler events in document order. parse reads the whole Reader into one
 * string, then alternates between reporting the text before each '<' and handing the markup at
 * that '<' to parseTag, which returns the index where scanning resumes. startDocument comes first
 * and endDocument last, with every element, end-tag and text event between them. Comments,
 * declarations and processing instructions produce no event, and a self-closed tag yields a start
 * event followed at once by an end event.
 */
import java.io.Reader;
import java.util.Hashtable;

/**
 * A small event parser for the portal's HTML and the ad server's XML. Names and attribute values
 * are passed on as written; entities are not decoded, and whitespace-only text is not reported.
 */
public final class HtmlParser {

	private HtmlParser() {
	}

	public static void parse(final AdHandler handler, final Reader reader) throws Exception {
		final StringBuffer buffer = new StringBuffer();
		final char[] chunk = new char[256];
		int n;
		while ((n = reader.read(chunk)) != -1) {
			buffer.append(chunk, 0, n);
		}
		final String s = buffer.toString();
		final int length = s.length();
		int i = 0;
		handler.startDocument();
		// Each pass consumes one text run and one tag; e.g. for "<a>hi</a>" the passes start at 0
		// and 3, and the loop ends when i reaches 9.
		while (i < length) {
			int open = s.indexOf('<', i);
			if (open == -1) {
				open = length;
			}
			if (open > i) {
				final String text = s.substring(i, open);
				// Text is tested trimmed but reported untrimmed, so " a " arrives with its spaces.
				if (text.trim().length() > 0) {
					handler.characters(text);
				}
			}
			if (open == length) {
				break;
			}
			i = parseTag(handler, s, open);
		}
		handler.endDocument();
	}

	/**
	 * Reads the markup that starts at open and returns the index just past it.
	 */
	private static int parseTag(final AdHandler handler, final String s, final int open) throws Exception {
		final int length = s.length();
		int i = open + 1;
		// Checked before the '!' case so that a '>' inside a comment does not end it; an unclosed
		// comment skips to the end of input.
		if (s.startsWith("!--", i)) {
			return skipPast(s, "-->", i);
		}
		if (i < length && (s.charAt(i) == '!' || s.charAt(i) == '?')) {
			return skipPast(s, ">", i);
		}
		if (i < length && s.charAt(i) == '/') {
			final int close = skipPast(s, ">", i);
			// The name is whatever lies between "</" and '>', trimmed; it is not matched against
			// any open element.
			handler.endElement(s.substring(i + 1, close - 1).trim());
			return close;
		}
		final int nameStart = i;
		while (i < length && !isSpace(s.charAt(i)) && s.charAt(i) != '>' && s.charAt(i) != '/') {
			i++;
		}
		final String name = s.substring(nameStart, i);
		final Hashtable attrs = new Hashtable();
		boolean empty = false;
		while (i < length) {
			final char c = s.charAt(i);
			if (isSpace(c)) {
				i++;
			} else if (c == '>') {
				i++;
				break;
			} else if (c == '/') {
				empty = true;
				i++;
			} else {
				final int attrStart = i;
				// An attribute name stops at whitespace, '=', '>' or '/'; with no '=' the value
				// stays "", as for a bare "flag".
				while (i < length && !isSpace(s.charAt(i)) && "=>/".indexOf(s.charAt(i)) < 0) {
					i++;
				}
				final String attrName = s.substring(attrStart, i);
				while (i < length && isSpace(s.charAt(i))) {
					i++;
				}
				String value = "";
				if (i < length && s.charAt(i) == '=') {
					i++;
					while (i < length && isSpace(s.charAt(i))) {
						i++;
					}
					if (i < length && (s.charAt(i) == '"' || s.charAt(i) == '\'')) {
						// A quoted value ends at the next quote of the same kind, so the other
						// kind may appear inside, e.g. 'a "b"'.
						final int end = s.indexOf(s.charAt(i), i + 1);
						final int valueEnd = end == -1 ? length : end;
						value = s.substring(i + 1, valueEnd);
						i = valueEnd + 1;
					} else {
						final int valueStart = i;
						// Unquoted values stop only at whitespace or '>', so slashes in a URL stay
						// part of the value.
						while (i < length && !isSpace(s.charAt(i)) && s.charAt(i) != '>') {
							i++;
						}
						value = s.substring(valueStart, i);
					}
				}
				// A repeated attribute name keeps the last value.
				attrs.put(attrName, value);
				// A '/' marks the tag self-closed only as the last thing before '>'; any attribute
				// after it clears the flag.
				empty = false;
			}
		}
		handler.startElement(name, attrs);
		if (empty) {
			handler.endElement(name);
		}
		return i;
	}

	private static int skipPast(final String s, final String end, final int from) {
		final int at = s.indexOf(end, from);
		return at == -1 ? s.length() : at + end.length();
	}

	private static boolean isSpace(final char c) {
		return c == ' ' || c == '\n' || c == '\t' || c == '\r' || c == '\f';
	}
}
