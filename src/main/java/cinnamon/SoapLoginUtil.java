/*
 * Logs a user in with a SOAP login request and reduces the reply to a session id and the org's
 * base URL. login builds the envelope with escape, posts it through the given Jetty client and
 * blocks until the exchange ends, then reads the reply with text. It returns null when the
 * exchange does not complete or the reply lacks sessionId or serverUrl; the fault string is logged
 * in that case.
 */
package cinnamon;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.client.ContentExchange;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpExchange;
import org.eclipse.jetty.io.ByteArrayBuffer;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Logs in with the SOAP login call of the partner API.
 */
public class SoapLoginUtil {

	private static final Logger log = Logger.getLogger(SoapLoginUtil.class.getName());
	private static final String LOGIN_PATH = "/services/Soap/u/28.0";

	/**
	 * @return the session id and the endpoint (scheme, host and port of the org), or null if the
	 *         login failed
	 */
	public static String[] login(HttpClient httpClient, String username, String password, String serverURL) throws Exception {
		// The credentials go in as element text, so only &, < and > need escaping; quotes are left
		// as they are.
		String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<env:Body><n1:login xmlns:n1=\"urn:partner.soap.sforce.com\">"
				+ "<n1:username>" + escape(username) + "</n1:username>"
				+ "<n1:password>" + escape(password) + "</n1:password>"
				+ "</n1:login></env:Body></env:Envelope>";

		ContentExchange exchange = new ContentExchange(true);
		exchange.setURL(serverURL + LOGIN_PATH);
		exchange.setMethod("POST");
		exchange.addRequestHeader("Content-Type", "text/xml; charset=utf-8");
		exchange.addRequestHeader("SOAPAction", "login");
		exchange.setRequestContent(new ByteArrayBuffer(body.getBytes("UTF-8")));
		log.finest("Sending request to: " + exchange.getURI());
		httpClient.send(exchange);

		// STATUS_COMPLETED means a whole response came back, whatever its HTTP status, so a SOAP
		// fault sent with status 500 still gets parsed and reported through its faultstring below.
		int exchangeState = exchange.waitForDone();
		if (exchangeState != HttpExchange.STATUS_COMPLETED) {
			log.severe("Could not log in at " + serverURL + ": " + exchange);
			return null;
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness lets text match elements by local name under any prefix, so it does
		// not matter whether the reply uses n1:, soapenv: or a default namespace.
		factory.setNamespaceAware(true);
		Document response = factory.newDocumentBuilder().parse(new ByteArrayInputStream(exchange.getResponseContentBytes()));
		String sessionId = text(response, "sessionId");
		String serverUrl = text(response, "serverUrl");
		if (sessionId == null || serverUrl == null) {
			log.severe("Login refused: " + text(response, "faultstring"));
			return null;
		}
		URL url = new URL(serverUrl);
		String endPoint = url.getProtocol() + "://" + url.getHost() + (url.getPort() == -1 ? "" : ":" + url.getPort());
		return new String[] { sessionId, endPoint };
	}

	private static String text(Document document, String element) {
		// Takes the first element with that local name in any namespace. It gives null only when
		// there is none; an empty element gives "".
		NodeList nodes = document.getElementsByTagNameNS("*", element);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
