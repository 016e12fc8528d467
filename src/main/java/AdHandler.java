import java.util.Hashtable;

/**
 * Receives the events of the ad markup parser.
 */
public interface AdHandler {
	/**
	 * AdLoader adds and removes entries in attrs, so the caller may see the table changed.
	 */
	void startElement(String name, Hashtable attrs) throws Exception;
	void endElement(String name) throws Exception;
	void startDocument() throws Exception;
	void endDocument() throws Exception;
	void characters(String ch) throws Exception;
}
