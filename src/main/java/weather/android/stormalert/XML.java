package weather.android.stormalert;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Reads XML from a URL and parses it into a DOM document. The parser is not namespace aware, so
 * prefixed names such as cap:polygon are looked up as they are written.
 */
public class XML {
	public String getXmlFromUrl(String url) throws Exception {
		return new String(Utilities.readUrl(url), StandardCharsets.UTF_8);
	}

	public Document getDomElement(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}
}
