/*
 * Command-line entry point that parses options, logs in with SoapLoginUtil through a shared Jetty
 * HttpClient, starts a remote test suite and then watches it until it ends. main builds CliOptions
 * and hands them to run, which starts the HttpClient before login because login, the suite's REST
 * calls and the streaming transport all send through it. Once the suite has started, a
 * single-thread scheduler runs RunnableLoop every two seconds. The loop owns a StreamingClient
 * subscribed to the suite-update channel with a SuiteUpdateListener built on the suite. On each
 * tick it checks for completion, reconnects a dropped client, and enforces the update-gap and
 * loop-count limits.
 */
package cinnamon;

import java.net.MalformedURLException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.ParseException;
import org.eclipse.jetty.client.HttpClient;

public class Ccli {

	private static final Logger log = Logger.getLogger(Ccli.class.getName());
	/**
	 * Login server used when no -s option is given.
	 */
	private static final String DEFAULT_SERVER_URL = "https://login.salesforce.com";
    private static final String CHANNEL = "/topic/TestSuiteUpdates";
    /**
     * Both timeouts are in milliseconds: 20 s to connect, and 120 s as the upper bound on any
     * single exchange, including a long poll.
     */
    private static final int CONNECTION_TIMEOUT = 20000;
    private static final int READ_TIMEOUT = 120000;
    // Interval at which the loop checking the running tests is scheduled
    private static final int THREAD_POLL_INTERVAL = 2; // seconds
    
    
	public static void main(String[] args) {
		CliOptions options = new CliOptions();
		try {
			options.parse(args);
			log.info("version: " + options.getVersion());
		} catch (ParseException e) {
			// A ParseException, which also covers fewer than two positional arguments, prints the
			// help and exits with status 1 before any network work starts.
			options.showHelp(System.out);
			System.exit(1);
		}
		
		try {
			Ccli ccli = new Ccli ();
			ccli.run(options);
		} catch (Exception e) {
			 // Failures in login, suite start or loop construction end the process with status 1.
			 // Failures inside the scheduled ticks are caught by RunnableLoop itself.
			 log.log(Level.SEVERE, "An unexpected error occurred. aborting test", e);
			 System.exit(1);
		}
	}


	public void run(CliOptions options) throws Exception {
		String username = options.getUser();
		String password = options.getPassword();
		String serverURL = options.getServerURL();
		if(serverURL == null){
			serverURL = DEFAULT_SERVER_URL;
		}
		
		log.fine("Running cinnamon test suite....");
		log.finest("Username is " + username);
		HttpClient httpClient = new HttpClient();
		httpClient.setConnectTimeout(CONNECTION_TIMEOUT);
		// for long polling, we need to set the timeout to a backstop value
		httpClient.setTimeout(READ_TIMEOUT);
		// The client has to be started before SoapLoginUtil or the suite sends anything through
		// it.
		httpClient.start();
		String [] pair = SoapLoginUtil.login(httpClient, username, password, serverURL);
		// If login returns null, run stops here, and neither the suite nor the scheduler is
		// started.
		if(pair == null){
			log.severe("Login failed, tests will not be executed.");
			return;
		}
		
		// pair[0] is passed as the session id and pair[1] as the endpoint, matching the
		// constructor's parameter order.
		CinnamontTestSuite suite = new CinnamontTestSuite(httpClient, pair[0], pair[1], options);
		
		log.info("Starting suite run...");
		String suiteId = suite.run();
		log.info("Suite started, id is " + suiteId);
		
		// A single thread means ticks never overlap. With an initial delay of 0 the first check
		// runs at once, and run returns right away while the scheduler's thread keeps polling.
		ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
		Runnable looper = new RunnableLoop(suite, httpClient, scheduler, options);
		scheduler.scheduleAtFixedRate(looper, 0, THREAD_POLL_INTERVAL, TimeUnit.SECONDS);	
	}
	
	/**
	 * Represents the running thread that gets launched at the beginning of the 
	 * run and checks every 'pollingInterval' the status of the server.
	 *
	 */
	private static final class RunnableLoop implements Runnable {
		
		private static final long DEFAULT_LOOP_TIMEOUT = 30;
		/**
		 * 180000 ms is a three-minute default gap allowed between streaming updates.
		 */
		private static final int  DEFAULT_LIMIT_BETWEEN_UPDATES = 180000;
		/**
		 * Static and shared by all loops. It counts ticks, not seconds: 900 ticks at 2 s each is
		 * about 30 minutes. The constructor overwrites it when the option is positive.
		 */
		private static long maxLoopLimit = 900;
		private int limitBetweenUpdates = DEFAULT_LIMIT_BETWEEN_UPDATES;
		
		private final CinnamontTestSuite suite;
		private StreamingClient client;
		private final ScheduledExecutorService scheduler;
		private final HttpClient httpClient;
		/**
		 * Static tick counter, incremented once per tick in innerRun.
		 */
		static long count = 0; 
			
		/**
		 * The streaming client is handshaken and subscribed here, so a failed handshake throws out
		 * of the constructor and reaches main. An update_timeout of 5 gives 5 * 60 * 1000 = 300000
		 * ms.
		 */
		private RunnableLoop(CinnamontTestSuite suite, HttpClient httpClient, ScheduledExecutorService scheduler, CliOptions options) throws MalformedURLException {
			this.suite = suite;
			this.httpClient = httpClient;
			this.scheduler = scheduler;
			startStreamingClient();
			if(options.getStreamingUpdateTimeout() > 0){
				this.limitBetweenUpdates = options.getStreamingUpdateTimeout() * 60 * 1000;
			}
			if(options.getMaxLoopLimit() > 0){
				maxLoopLimit = options.getMaxLoopLimit();
			}
		}
		
		/**
		 * Any previous client is unsubscribed and disconnected first, so a reconnect leaves only
		 * one active subscription. build blocks for up to 10 s waiting for the handshake.
		 */
		private void startStreamingClient() throws MalformedURLException {
			if(client != null){
				client.unsubscribe(CHANNEL);
				client.disconnect();
			}
			
			client = new StreamingClient.Builder()
				.withHttpClient(httpClient)
				.withHandshakeListener(new LoggingListener(suite))
				.withConnectListener(new LoggingListener(suite))
				.withSubscribeListener(new LoggingListener(suite))
				.build(suite.getSessionId(), suite.getEndPoint());	
			client.subscribe(CHANNEL, new SuiteUpdateListener(suite));
			log.info("Waiting for streamed data from your organization ...");
		}
		
		// Note that this wrapper is used because if any exception 
		// gets to the surface the thread will not exit.
		@Override
		public void run() {
			// isRunning rethrows errors that the listeners recorded through handleError, so a
			// streaming failure lands in this catch and stops the scheduler.
			try {
				innerRun();
			} catch (Exception e){
				log.severe(e.getLocalizedMessage());
				shutdown();
			}
		}
		
		private void innerRun() throws MalformedURLException {
			// Completion is checked first. When no tracked test is pending, the JUnit report is
			// written and the loop stops. Otherwise a dropped connection is rebuilt.
			if(!suite.isRunning()){
				try {
					suite.getResultsReport();
					log.info("Cinnamon test suite run completed.  See test results in output.xml");
				} catch (Exception e) {
					log.log(Level.WARNING, "Something happend during the test report generation and the report may not have been generated correctly.", e);
				}
				shutdown();
			}else{
				if (!client.isConnected()){
					log.warning("streaming client is disconnected");
					startStreamingClient();
				}
			}
			// lastUpdate is reset on every suite-update message. With the default limit, three
			// minutes of silence stops the loop.
			if(suite.getMillisFromLastUpdate() > limitBetweenUpdates){
				log.info("We exceeded the limit of time " +
						"between updates from the server. The streaming api may not be working correctly." +
						" Exiting while tests may still be running.");
				shutdown();
			}
			// The post-increment compares the old value. With a limit of 900, the loop stops on
			// tick 902, when 901 > 900, which is roughly 30 minutes at 2 s per tick.
			if(count++ > maxLoopLimit){
				log.info("We exceeded the limit of time waiting for the suite to finish. Exiting while tests may still be running.");
				shutdown();
			}
		}
		
		/**
		 * Disconnects streaming and stops future ticks. A tick that is already running still
		 * finishes.
		 */
		private void shutdown() {
			log.info("Shutting down...");
			client.disconnect();
			scheduler.shutdown();
		}
		
	}
}
