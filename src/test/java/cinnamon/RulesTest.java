/*
 * Checks without the command line the rules a run relies on: which streaming failures
 * LoggingListener tolerates or turns into an error on the suite, when a CinnamontTestSuite stops
 * counting as running as updates arrive through SuiteUpdateListener, and how CliOptions reads its
 * arguments. Messages are built by hand as HashMapMessage objects and passed straight to the
 * listeners with a fake channel. Only the second test talks to a StandInOrg, for the login and the
 * test definitions.
 */
package cinnamon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.common.HashMapMessage;
import org.eclipse.jetty.client.HttpClient;
import org.junit.Test;

import stubs.StandInOrg;

/**
 * The rules the jobs rest on: which streaming failures stop a run, when a suite counts as
 * running, and the values read from the command line.
 */
public class RulesTest {

	/**
	 * A dynamic proxy in place of a real channel: every call answers with the topic name, so it
	 * suits only methods whose return type can hold a String.
	 */
	static final ClientSessionChannel CHANNEL = (ClientSessionChannel) Proxy.newProxyInstance(RulesTest.class.getClassLoader(),
			new Class<?>[] { ClientSessionChannel.class }, new InvocationHandler() {
				public Object invoke(Object proxy, Method method, Object[] args) {
					return "/topic/TestSuiteUpdates";
				}
			});

	/**
	 * Builds an unsuccessful message like the ones the streaming client reports; either error or
	 * exception may be null.
	 */
	static HashMapMessage failure(String error, Exception exception) {
		HashMapMessage message = new HashMapMessage();
		message.setSuccessful(false);
		message.put("error", error);
		message.put("exception", exception);
		return message;
	}

	/**
	 * Builds a streamed record update, with the test id and phase under data.sobject and field
	 * names carrying no namespace prefix.
	 */
	static HashMapMessage update(String testId, String phase) {
		Map<String, Object> sobject = new HashMap<String, Object>();
		sobject.put("Test__c", testId);
		sobject.put("Phase__c", phase);
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("sobject", sobject);
		HashMapMessage message = new HashMapMessage();
		message.setChannel("/topic/TestSuiteUpdates");
		message.setData(data);
		return message;
	}

	/**
	 * Once an error has been recorded, isRunning must throw ApplicationErrorException whose
	 * message is that error.
	 */
	static void assertStops(CinnamontTestSuite suite, String error) {
		try {
			suite.isRunning();
			fail("the suite should report " + error);
		} catch (ApplicationErrorException e) {
			assertEquals(error, e.getMessage());
		}
	}

	@Test
	public void loggingListenerStopsOnlyOnUntoleratedFailures() {
		// No HTTP client is given, because this test only records errors and never calls the org.
		CinnamontTestSuite suite = new CinnamontTestSuite(null, "session", "http://localhost", null);
		LoggingListener listener = new LoggingListener(suite);
		listener.onMessage(CHANNEL, failure("403::Unknown client", null));
		listener.onMessage(CHANNEL, failure(null, new Exception("Unexpected response 504: gateway")));
		// An unknown-client 403 and an exception naming response 504 are both tolerated, so the
		// suite still counts as running.
		assertTrue(suite.isRunning());

		try {
			listener.onMessage(CHANNEL, failure(null, new Exception("Connection refused")));
			fail("an unknown exception must stop the run");
		} catch (ApplicationErrorException e) {
			// The listener throws at once, and the error it records is the exception's message.
			assertStops(suite, "Connection refused");
		}
		try {
			listener.onMessage(CHANNEL, failure(null, new IOException()));
			fail("an exception without a message must stop the run");
		} catch (ApplicationErrorException e) {
			// An exception with no message is recorded by its class name instead.
			assertStops(suite, "java.io.IOException");
		}
		try {
			listener.onMessage(CHANNEL, failure("401::Authentication invalid", null));
			fail("an untolerated error must stop the run");
		} catch (ApplicationErrorException e) {
			assertStops(suite, "401::Authentication invalid");
		}
	}

	@Test
	public void suiteRunsUntilEveryTestIsCompleted() throws Exception {
		StandInOrg org = new StandInOrg("user", "pass", new String[] { "LoginTest", "SearchTest" }, null);
		HttpClient httpClient = new HttpClient();
		try {
			// With 600 seconds between steps the org never advances a phase during the test, so
			// the updates below are the only ones.
			org.start(0, 600);
			httpClient.start();
			// login[0] is the session id and login[1] the endpoint.
			String[] login = SoapLoginUtil.login(httpClient, "user", "pass", "http://localhost:" + org.getPort());
			CinnamontTestSuite suite = new CinnamontTestSuite(httpClient, login[0], login[1], null);
			// The suite counts as running before any test is known.
			assertTrue(suite.isRunning());
			// Loads the ids a0T000000000000001 and a0T000000000000002, which the org gives to
			// LoginTest and SearchTest in order.
			suite.getTestDefinitions();
			SuiteUpdateListener listener = new SuiteUpdateListener(suite);
			listener.onMessage(CHANNEL, update("a0T000000000000001", "Completed"));
			listener.onMessage(CHANNEL, update("a0T000000000000002", "Running"));
			assertTrue(suite.isRunning());
			// The upper-case COMPLETED still ends the run, so the phase is compared without regard
			// to case.
			listener.onMessage(CHANNEL, update("a0T000000000000002", "COMPLETED"));
			assertFalse(suite.isRunning());

			// An empty message makes updateResults fail with a NullPointerException. The listener
			// records it with handleError, so the next isRunning throws.
			listener.onMessage(CHANNEL, new HashMapMessage());
			try {
				suite.isRunning();
				fail("an unreadable update must stop the run");
			} catch (ApplicationErrorException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("NullPointerException"));
			}
		} finally {
			httpClient.stop();
			org.stop();
		}
	}

	@Test
	public void optionValues() throws Exception {
		CliOptions options = new CliOptions();
		// A non-numeric -update_timeout reads as 0. "a, b" is split only on the comma, so the
		// space stays on " b". The extra argument after the password is not used.
		options.parse(new String[] { "-o", "Linux", "-t", "a, b", "-update_timeout", "x", "-max_loop_limit", "5", "user", "pass", "extra" });
		assertEquals("user", options.getUser());
		assertEquals("pass", options.getPassword());
		// Only -o was given, which is not enough for an environment, and the browser version left
		// unset reads as "".
		assertFalse(options.hasEnvironmentTuple());
		assertEquals("", options.getBrowserVersion());
		assertArrayEquals(new String[] { "a", " b" }, options.getTests());
		assertEquals(0, options.getStreamingUpdateTimeout());
		assertEquals(5, options.getMaxLoopLimit());
	}
}
