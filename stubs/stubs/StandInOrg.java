/*
 * Stand-in for a Salesforce org with the test-runner package installed, so that ccli can be tried
 * and tested on a machine with no org. It is not Salesforce: a small server on this machine that
 * answers the SOAP login, the REST calls and the streaming channel ccli uses. It runs no browser:
 * each test of a suite steps through the phases Running and Completed, and passes.
 *
 * Start: StandInOrg <port> <username> <password> <test names, comma separated>
 *                   [<namespace prefix, "" for none> [<seconds between two phase steps>]]
 */
package stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.bayeux.server.ConfigurableServerChannel;
import org.cometd.bayeux.server.LocalSession;
import org.cometd.bayeux.server.ServerChannel;
import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;
import org.cometd.server.CometdServlet;
import org.cometd.server.DefaultSecurityPolicy;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Document;

import wiremock.org.mortbay.util.ajax.JSON;

public class StandInOrg extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final String CHANNEL = "/topic/TestSuiteUpdates";
	private static final String[] PHASES = { "Running", "Completed" };
	private static final String SOAP_START = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
			+ " xmlns=\"urn:partner.soap.sforce.com\"><soapenv:Body>";
	private static final String SOAP_END = "</soapenv:Body></soapenv:Envelope>";

	private final String username;
	private final String password;
	private final String namespace;
	/** Test definition Id to test name, in the order given. */
	private final Map<String, String> tests = new LinkedHashMap<String, String>();
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final Map<String, Suite> suites = new ConcurrentHashMap<String, Suite>();
	private final ScheduledExecutorService stepper = Executors.newSingleThreadScheduledExecutor();
	private Server server;
	private BayeuxServer bayeux;
	private LocalSession publisher;

	private static class Suite {
		final Map<String, String> phases = new LinkedHashMap<String, String>();
		final Map<String, Object> request;

		Suite(Map<String, Object> request) {
			this.request = request;
		}
	}

	public static void main(String[] args) throws Exception {
		String namespace = args.length > 4 ? args[4] : "";
		long step = args.length > 5 ? Long.parseLong(args[5]) : 1;
		StandInOrg org = new StandInOrg(args[1], args[2], args[3].split(","), namespace);
		org.start(Integer.parseInt(args[0]), step);
		System.out.println("Stand-in org listening on http://localhost:" + org.getPort());
		org.server.join();
	}

	public StandInOrg(String username, String password, String[] testNames, String namespace) {
		this.username = username;
		this.password = password;
		this.namespace = namespace == null || namespace.isEmpty() ? null : namespace;
		for (int i = 0; i < testNames.length; i++) {
			tests.put(String.format("a0T%015d", i + 1), testNames[i]);
		}
	}

	public void start(int port, long stepSeconds) throws Exception {
		server = new Server(port);
		ServletContextHandler context = new ServletContextHandler();
		ServletHolder cometd = new ServletHolder(new CometdServlet());
		cometd.setInitOrder(1);
		context.addServlet(cometd, "/cometd/28.0/*");
		context.addServlet(new ServletHolder(this), "/services/*");
		server.setHandler(context);
		server.start();

		bayeux = (BayeuxServer) context.getServletContext().getAttribute(BayeuxServer.ATTRIBUTE);
		bayeux.setSecurityPolicy(new DefaultSecurityPolicy() {
			@Override
			public boolean canHandshake(BayeuxServer server, ServerSession session, ServerMessage message) {
				return session.isLocalSession() || authorized(server.getContext().getHeader("Authorization"));
			}
		});
		bayeux.createIfAbsent(CHANNEL, new ConfigurableServerChannel.Initializer() {
			public void configureChannel(ConfigurableServerChannel channel) {
				channel.setPersistent(true);
			}
		});
		publisher = bayeux.newLocalSession("org");
		publisher.handshake();
		stepper.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				step();
			}
		}, stepSeconds, stepSeconds, TimeUnit.SECONDS);
	}

	public int getPort() {
		return server.getConnectors()[0].getLocalPort();
	}

	public void stop() throws Exception {
		stepper.shutdownNow();
		server.stop();
	}

	/** Ends every streaming connection; the sessions stay valid. */
	public void dropStreaming() {
		for (ServerSession session : bayeux.getSessions()) {
			if (!session.isLocalSession()) {
				session.disconnect();
			}
		}
	}

	/** Ends every session, so the org refuses all further calls and handshakes. */
	public void revokeSessions() {
		sessions.clear();
		dropStreaming();
	}

	/** Moves one test of each started suite to its next phase, once a client listens. */
	private void step() {
		ServerChannel channel = bayeux.getChannel(CHANNEL);
		// No event is published and no phase moves while nothing subscribes, whereas Salesforce
		// raises streaming events on record changes whether or not a client listens.
		if (channel.getSubscribers().isEmpty()) {
			return;
		}
		String prefix = namespace == null ? "" : namespace + "__";
		for (Suite suite : suites.values()) {
			for (Map.Entry<String, String> test : suite.phases.entrySet()) {
				if (PHASES[1].equals(test.getValue())) {
					continue;
				}
				test.setValue(test.getValue() == null ? PHASES[0] : PHASES[1]);
				Map<String, Object> sobject = new HashMap<String, Object>();
				sobject.put(prefix + "Test__c", test.getKey());
				sobject.put(prefix + "Phase__c", test.getValue());
				channel.publish(publisher, mapOf("sobject", sobject), null);
				break;
			}
		}
	}

	private boolean authorized(String header) {
		return header != null && header.startsWith("OAuth ") && sessions.contains(header.substring(6));
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String path = request.getRequestURI();
		String method = request.getMethod();
		String rest = "/services/apexrest/" + (namespace == null ? "" : namespace + "/");
		try {
			if (path.equals("/services/Soap/u/28.0") && method.equals("POST")) {
				login(request, response);
			} else if (!authorized(request.getHeader("Authorization"))) {
				send(response, 401, "[{\"errorCode\":\"INVALID_SESSION_ID\",\"message\":\"Session expired or invalid\"}]");
			} else if (path.equals("/services/data/v28.0/query") && method.equals("GET")) {
				// Only this one query for the runner class's namespace is understood; any other
				// text gives zero records, unlike Salesforce, which runs the SOQL it is sent.
				boolean runner = String.valueOf(request.getParameter("q"))
						.matches("(?i)SELECT\\s+namespaceprefix\\s+FROM\\s+ApexClass\\s+WHERE\\s+name\\s*=\\s*'CN_Runner'");
				Object[] records = runner ? new Object[] { mapOf("NamespacePrefix", namespace) } : new Object[0];
				// The answer carries no done flag, which Salesforce query results include.
				Map<String, Object> result = mapOf("totalSize", records.length);
				result.put("records", records);
				send(response, 200, JSON.toString(result));
			} else if (path.equals(rest + "tests/definition") && method.equals("GET")) {
				List<Object> definitions = new ArrayList<Object>();
				for (Map.Entry<String, String> test : tests.entrySet()) {
					Map<String, Object> definition = mapOf("Id", test.getKey());
					definition.put("Name", test.getValue());
					definitions.add(definition);
				}
				send(response, 200, JSON.toString(definitions));
			} else if (path.equals(rest + "runner/testSuite") && method.equals("POST")) {
				startSuite(request, response);
			} else if (path.startsWith(rest + "runner/testSuite/") && method.equals("GET")) {
				report(path.substring((rest + "runner/testSuite/").length()), response);
			} else {
				send(response, 404, "[{\"errorCode\":\"NOT_FOUND\",\"message\":\"Could not find a match for URL " + path + "\"}]");
			}
		} catch (Exception e) {
			send(response, 400, JSON.toString(mapOf("message", e.toString())));
		}
	}

	private void login(HttpServletRequest request, HttpServletResponse response) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document envelope = factory.newDocumentBuilder().parse(request.getInputStream());
		String user = envelope.getElementsByTagNameNS("*", "username").item(0).getTextContent();
		String pass = envelope.getElementsByTagNameNS("*", "password").item(0).getTextContent();
		response.setContentType("text/xml; charset=UTF-8");
		if (!username.equals(user) || !password.equals(pass)) {
			response.setStatus(500);
			response.getWriter().write(SOAP_START + "<soapenv:Fault><faultcode>INVALID_LOGIN</faultcode>"
					+ "<faultstring>INVALID_LOGIN: Invalid username, password, security token; or user locked out.</faultstring>"
					+ "</soapenv:Fault>" + SOAP_END);
			return;
		}
		String sessionId = UUID.randomUUID().toString();
		sessions.add(sessionId);
		String serverUrl = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()
				+ "/services/Soap/u/28.0/00D000000000001";
		// The login result holds only serverUrl and sessionId, where Salesforce also returns
		// fields such as userId and metadataServerUrl.
		response.getWriter().write(SOAP_START + "<loginResponse><result><serverUrl>" + serverUrl
				+ "</serverUrl><sessionId>" + sessionId + "</sessionId></result></loginResponse>" + SOAP_END);
	}

	@SuppressWarnings("unchecked")
	private void startSuite(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Map<String, Object> body = (Map<String, Object>) JSON.parse(request.getReader());
		Object[] names = (Object[]) body.get("TestNames");
		Map<String, Object> answer = mapOf("status", "error");
		if (names == null || names.length == 0) {
			answer.put("message", "No tests to run: TestNames is empty");
			send(response, 200, JSON.toString(answer));
			return;
		}
		Suite suite = new Suite(body);
		for (Object name : names) {
			if (!tests.containsValue(name)) {
				answer.put("message", "No test named " + name + " in this org");
				send(response, 200, JSON.toString(answer));
				return;
			}
			for (Map.Entry<String, String> test : tests.entrySet()) {
				if (test.getValue().equals(name)) {
					suite.phases.put(test.getKey(), null);
				}
			}
		}
		String suiteId = String.format("a0S%015d", suites.size() + 1);
		suites.put(suiteId, suite);
		answer.put("status", "success");
		answer.put("suiteId", suiteId);
		send(response, 200, JSON.toString(answer));
	}

	private void report(String suiteId, HttpServletResponse response) throws IOException {
		Suite suite = suites.get(suiteId);
		if (suite == null) {
			send(response, 404, "[{\"errorCode\":\"NOT_FOUND\",\"message\":\"No such suite\"}]");
			return;
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<testsuite name=\"").append(suiteId).append("\" tests=\"").append(suite.phases.size()).append("\" failures=\"0\" errors=\"0\">\n");
		xml.append("  <properties>\n");
		for (String key : Arrays.asList("OS", "browser", "browserVersion")) {
			Object value = suite.request.get(key);
			xml.append("    <property name=\"").append(key).append("\" value=\"").append(escape(value == null ? "" : value.toString())).append("\"/>\n");
		}
		xml.append("  </properties>\n");
		for (Map.Entry<String, String> test : suite.phases.entrySet()) {
			xml.append("  <testcase classname=\"").append(suiteId).append("\" name=\"").append(escape(tests.get(test.getKey())))
					.append(PHASES[1].equals(test.getValue()) ? "\"/>\n" : "\">\n    <skipped/>\n  </testcase>\n");
		}
		response.setContentType("application/xml; charset=UTF-8");
		response.getWriter().write(xml.append("</testsuite>\n").toString());
	}

	private static Map<String, Object> mapOf(String key, Object value) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(key, value);
		return map;
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpServletResponse response, int status, String json) throws IOException {
		response.setStatus(status);
		response.setContentType("application/json; charset=UTF-8");
		response.getWriter().write(json);
	}
}
