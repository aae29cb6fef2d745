/*
 * Runs cinnamon.Ccli end to end as its own process against a StandInOrg on a free local port, with
 * one test for each outcome: help, refused login, full and filtered runs, a refused suite, lost or
 * revoked streaming, and both time limits. ccli starts the JVM in a temporary folder whose file
 * log gathers all output. finish waits for the exit and checks the status, while report and
 * assertReportHolds read the output.xml written in the same folder. stopOrg stops the org after
 * each test.
 */
package cinnamon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.StandInOrg;

/**
 * One test for each job of the program, each run as a user runs it: in its own JVM and working
 * directory, against the stand-in org.
 */
public class CcliTest {

	/**
	 * These must match the credentials startOrg gives the org, or the login is refused.
	 */
	static final String USER = "admin@example.org";
	static final String PASSWORD = "secret";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Set by startOrg; it stays null in tests that never need an org, which is why stopOrg checks
	 * it.
	 */
	StandInOrg org;

	@After
	public void stopOrg() throws Exception {
		if (org != null) {
			org.stop();
		}
	}

	/**
	 * A null namespace means no prefix. Port 0 lets the server choose a free port, which getPort
	 * reads back. stepSeconds is the delay between two phase steps of the org.
	 */
	String startOrg(String namespace, long stepSeconds) throws Exception {
		org = new StandInOrg(USER, PASSWORD, new String[] { "LoginTest", "SearchTest" }, namespace);
		org.start(0, stepSeconds);
		return "http://localhost:" + org.getPort();
	}

	/**
	 * Uses the current JVM and class path, so the program runs with the same classes as the test.
	 * The working directory is the temporary folder, and stdout and stderr are merged into its
	 * file log.
	 */
	Process ccli(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "cinnamon.Ccli"));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).directory(folder.getRoot()).redirectErrorStream(true)
				.redirectOutput(new File(folder.getRoot(), "log")).start();
	}

	String output() throws Exception {
		return new String(Files.readAllBytes(new File(folder.getRoot(), "log").toPath()), "UTF-8");
	}

	String finish(Process process, int exitStatus) throws Exception {
		// Caps each run at 120 seconds, so a program that hangs fails the test instead of blocking
		// the build.
		assertTrue("the program did not end", process.waitFor(120, TimeUnit.SECONDS));
		// The whole log is the assertion message, so a wrong exit status shows what the program
		// printed.
		assertEquals(output(), exitStatus, process.exitValue());
		return output();
	}

	/** Waits for the first streamed update, then for the client's next long poll to be held. */
	void waitForFirstUpdate() throws Exception {
		// Polls up to 300 times at 100 ms, about 30 seconds, for the log line of the first Running
		// phase.
		for (int i = 0; i < 300 && !output().contains("=Running"); i++) {
			Thread.sleep(100);
		}
		assertTrue(output(), output().contains("=Running"));
		// The extra 300 ms gives the client time to start its next long poll before the test drops
		// or revokes the connection.
		Thread.sleep(300);
	}

	String report() throws Exception {
		File report = new File(folder.getRoot(), "output.xml");
		return report.exists() ? new String(Files.readAllBytes(report.toPath()), "UTF-8") : null;
	}

	void assertReportHolds(String... tests) throws Exception {
		String report = report();
		// Splitting on "<testcase " gives one more part than there are test cases: a report with
		// two tests splits into 3 parts.
		assertEquals(report, tests.length, report.split("<testcase ").length - 1);
		for (String test : tests) {
			// Only completed tests close their testcase element inline with "/>"; a skipped test
			// has a body, so it does not match here.
			assertTrue(report, report.contains("name=\"" + test + "\"/>"));
		}
	}

	@Test
	public void tooFewArgumentsOrUnknownOptionShowHelpWithVersion() throws Exception {
		// (?s) lets .* cross line ends. The help must show version 0.0.1 followed by a hex hash of
		// at least seven digits in parentheses, then the usage text, down to the last option.
		String help = "(?s).*Version: 0\\.0\\.1 \\([0-9a-f]{7,}\\).*usage: ccli.*-update_timeout.*";
		assertTrue(finish(ccli(), 1).matches(help));
		// -x is no known option, so the program prints the same help and exits with status 1.
		assertTrue(finish(ccli("-x", USER, PASSWORD), 1).matches(help));
	}

	@Test
	public void badCredentialsEndWithoutRunning() throws Exception {
		// A refused login still ends with exit status 0; only the log tells it apart from a
		// successful run.
		String output = finish(ccli("-s", startOrg(null, 1), USER, "wrong"), 0);
		assertTrue(output, output.contains("Login failed, tests will not be executed."));
		assertFalse(output.contains("Starting suite run"));
	}

	@Test
	public void runsEveryTestOfTheOrg() throws Exception {
		String output = finish(ccli("-s", startOrg(null, 1), USER, PASSWORD), 0);
		// a0S is the prefix the org gives to suite ids.
		assertTrue(output, output.contains("Suite started, id is a0S"));
		assertReportHolds("LoginTest", "SearchTest");
	}

	@Test
	public void runsOnlyNamedTestsTheOrgHas() throws Exception {
		// NoSuchTest is left out before the suite starts, so only SearchTest reaches the report.
		finish(ccli("-s", startOrg(null, 1), "-t", "SearchTest,NoSuchTest", USER, PASSWORD), 0);
		assertReportHolds("SearchTest");
	}

	@Test
	public void environmentGoesWithTheSuite() throws Exception {
		finish(ccli("-s", startOrg(null, 1), "-t", "LoginTest", "-o", "Linux", "-b", "chrome", "-v", "99", USER, PASSWORD), 0);
		String report = report();
		assertTrue(report, report.contains("\"OS\" value=\"Linux\"") && report.contains("\"browser\" value=\"chrome\"")
				&& report.contains("\"browserVersion\" value=\"99\""));
	}

	@Test
	public void refusedSuiteLogsTheOrgsMessage() throws Exception {
		// Naming only a test the org lacks makes the org refuse the suite; the program then exits
		// with status 1 and logs the org's message.
		String output = finish(ccli("-s", startOrg(null, 1), "-t", "NoSuchTest", USER, PASSWORD), 1);
		assertTrue(output, output.contains("No tests to run"));
	}

	@Test
	public void droppedStreamingClientIsRebuilt() throws Exception {
		// A step of 2 seconds keeps the run going long enough for the stream to be dropped in the
		// middle of it.
		Process process = ccli("-s", startOrg(null, 2), USER, PASSWORD);
		waitForFirstUpdate();
		org.dropStreaming();
		String output = finish(process, 0);
		assertTrue(output, output.contains("streaming client is disconnected"));
		assertReportHolds("LoginTest", "SearchTest");
	}

	@Test
	public void refusedStreamingStopsTheLoop() throws Exception {
		Process process = ccli("-s", startOrg(null, 2), USER, PASSWORD);
		waitForFirstUpdate();
		// With the sessions gone, the rebuilt client's handshake is denied with 403, which ends
		// the loop before any report is written.
		org.revokeSessions();
		String output = finish(process, 0);
		assertTrue(output, output.contains("Error in client: 403::Handshake denied"));
		assertNull(report());
	}

	@Test
	public void givesUpAfterMaxLoopLimit() throws Exception {
		// With 600 seconds between steps no test finishes, so only the loop limit can end the run.
		String output = finish(ccli("-s", startOrg(null, 600), "-max_loop_limit", "1", USER, PASSWORD), 0);
		assertTrue(output, output.contains("exceeded the limit of time waiting for the suite to finish"));
		assertNull(report());
	}

	@Test
	public void givesUpWithoutStreamingUpdates() throws Exception {
		// No update comes within the 1-unit update timeout, because the org's first step is 600
		// seconds away.
		String output = finish(ccli("-s", startOrg(null, 600), "-update_timeout", "1", USER, PASSWORD), 0);
		assertTrue(output, output.contains("exceeded the limit of time between updates"));
		assertNull(report());
	}

	@Test
	public void namespacedPackageCompletes() throws Exception {
		finish(ccli("-s", startOrg("cns", 1), USER, PASSWORD), 0);
		assertReportHolds("LoginTest", "SearchTest");
	}
}
