/*
 * Client for the remote test-runner REST service. It finds the runner's namespace, lists test
 * definitions, starts a suite run, tracks each test's phase from streamed updates and downloads a
 * JUnit report. Every request goes through the shared Jetty HttpClient with an OAuth header built
 * from sessionId, and blocks on waitForDone. run has to come first: it calls getTestDefinitions,
 * which creates testStatus keyed by test Id, and it stores the suiteId that getResultsReport uses.
 * updateResults and isRunning are synchronized on the suite because streaming callbacks and the
 * polling tick both reach testStatus, and handleError records an error that isRunning turns into
 * an exception.
 */
package cinnamon;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.cometd.bayeux.Message;
import org.eclipse.jetty.client.ContentExchange;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpExchange;
import org.eclipse.jetty.io.ByteArrayBuffer;

import wiremock.org.mortbay.util.ajax.JSON;

public class CinnamontTestSuite {

	private static final Logger log = Logger.getLogger(CinnamontTestSuite.class.getName());
	
	HttpClient httpClient;
	// 'host' in http terminology
	String endPoint;
	String sessionId;
	private String namespacePrefix;
	/**
	 * Set only after a query completes, so a failed request is retried on the next call. If the
	 * query completes without exactly one record, it stays true with namespacePrefix null, and
	 * URLs are built without a prefix.
	 */
	boolean checkedNamespace;
	private String suiteId;	
	/**
	 * Null until getTestDefinitions succeeds. Keys are test record Ids, and a value stays null
	 * until a phase arrives for that test.
	 */
	private Map<String, String> testStatus;
	private String error;
	
	public String getEndPoint() {
		return endPoint;
	}

	public String getSessionId() {
		return sessionId;
	}
	
	/**
	 * Initialized at construction, so the update-gap timer in Ccli starts counting from when the
	 * suite object is created.
	 */
	private long lastUpdate = System.currentTimeMillis();
	private CliOptions options;
	
	public CinnamontTestSuite(HttpClient httpClient, String sessionId,
			String endPoint, CliOptions options) {
		this.httpClient = httpClient;
		this.endPoint = endPoint;
		this.sessionId = sessionId;
		this.options = options;
	}
	
	/**
	 * @return the namespacePrefix
	 * @throws Exception 
	 */
	public String getCinnamonNamespace() throws Exception {
		// The result is cached: the query runs at most until one attempt completes. It looks up
		// the class named CN_Runner and takes its NamespacePrefix only when exactly one record
		// comes back.
		if (checkedNamespace)
			return namespacePrefix;

		ContentExchange exchange = new ContentExchange(true);  
		exchange.setURL(endPoint+"/services/data/v28.0/query?q=SELECT+namespaceprefix+FROM+ApexClass+WHERE+name='CN_Runner'");
		exchange.setMethod("GET");
		exchange.addRequestHeader("Authorization", "OAuth "+sessionId);

		log.finest("Sending request to: " + exchange.getURI());
		httpClient.send(exchange);
		int exchangeState = exchange.waitForDone();
		
		if (exchangeState == HttpExchange.STATUS_COMPLETED) {
			String response = exchange.getResponseContent();
			
			Map<String, Object> objs = getMapFromJson(JSON.parse(response));

			// The JSON parser returns integers as Long, which is what this unboxing cast relies
			// on.
			long totalSize = (Long)objs.get("totalSize");
			if (totalSize == 1) {
				Object[] records = (Object[])objs.get("records");
				Map<String,Object> record = getMapFromJson(records[0]);
				namespacePrefix = (String)record.get("NamespacePrefix");
				log.finest("Cinnamon namespace: " + namespacePrefix);
			} else {
				log.severe("Could not determine cinnamon namespace: " + objs);
			}
			checkedNamespace = true;
		} else {
			log.severe("Could not determine cinnamon namespace: " + exchange);
		}
		return namespacePrefix;
	}

	@SuppressWarnings("unchecked")
	private Map<String,Object> getMapFromJson(Object json) {
		return (Map<String, Object>) json;
	}
	
	/**
	 * Get the list of tests defined in this org
	 * @return the test names
	 * @throws Exception
	 */
	public List<String> getTestDefinitions() throws Exception {
		return getTestDefinitions(null);
	}
	
	/**
	 * Get the list of tests defined in this org.  If filter is null the whole 
	 * list of tests will be returned, otherwise only the ones that appear in 
	 * filter.
	 * @param filter
	 * @return the test names, or null if the request failed
	 * @throws Exception
	 */
	public List<String> getTestDefinitions(List<String> filter) throws Exception {
		ContentExchange exchange = new ContentExchange(true);  
		// With prefix cn the path becomes apexrest/cn/tests/definition. The second
		// getCinnamonNamespace call is served from the cache.
		exchange.setURL(endPoint+"/services/apexrest/" + 
			    (getCinnamonNamespace()==null ? "" : getCinnamonNamespace()+"/") + "tests/definition");
		exchange.setMethod("GET");
		exchange.addRequestHeader("Authorization", "OAuth "+sessionId);

		log.finest("Sending request to: " + exchange.getURI());
		httpClient.send(exchange);
		int exchangeState = exchange.waitForDone();
		if (exchangeState == HttpExchange.STATUS_COMPLETED) {
			String response = exchange.getResponseContent();
			
			Object[] objs = (Object[])JSON.parse(response);
			List<String> tests = new ArrayList<String>(objs.length);
			
			// Save the Id of each configured test to be used later
			testStatus = new HashMap<String, String>(objs.length);

			for(int i = 0; i < objs.length; i ++){
				Map<String,Object> record = getMapFromJson(objs[i]);
				String testName = (String)record.get("Name");
				log.finest("Candidate test for execution: " + testName);
				// List.contains matches names exactly and case-sensitively. A filter name with no
				// matching definition is simply not added.
				if(filter == null || filter.contains(testName)){
					log.finest("Adding test for execution: " + testName);
					tests.add(testName);
					testStatus.put((String)record.get("Id"), null);
				}
			}
			return tests;
		} else {
			log.severe("Could not retrieve the list of cinnaon tests: " + exchange);
		}
		// Null is returned only when the exchange did not complete.
		return null;
	}
	
	public String run() throws Exception {
		
		List<String> tests;
		if(!options.hasTestList()){
			tests = getTestDefinitions();
		}else{
			// Test names come from the -t value split on commas.
			tests = getTestDefinitions(Arrays.asList(options.getTests()));
		}
		
		HashMap<String, Object> jsonMap = new HashMap<String, Object>();
		jsonMap.put("TestNames", tests);
		String body;
		
		// The environment fields are sent only when both -o and -b are given. browserVersion
		// becomes an empty string when -v is absent.
		if(options.hasEnvironmentTuple()){
			jsonMap.put("OS", options.getOS());
			jsonMap.put("browser", options.getBrowser());
			jsonMap.put("browserVersion", options.getBrowserVersion());
		}
		body = JSON.toString(jsonMap);
	
		ContentExchange exchange = new ContentExchange(true);
		exchange.setURL(endPoint+"/services/apexrest/" + 
			    (getCinnamonNamespace()==null ? "" : getCinnamonNamespace()+"/") + "runner/testSuite");
		exchange.setMethod("POST");
		exchange.addRequestHeader("Authorization", "OAuth "+sessionId);
		exchange.addRequestHeader("Content-Type", "application/json; charset=utf-8");
		exchange.setRequestContent(new ByteArrayBuffer(body));
		log.finest("Sending request to: " + exchange.getURI() + "\nwith body:" + body);
		httpClient.send(exchange);
	
		int exchangeState = exchange.waitForDone();
		if (exchangeState == HttpExchange.STATUS_COMPLETED) {
			String response = exchange.getResponseContent();
			log.fine("/runner/testSuite response: " + response);
			Map<String, Object> record = getMapFromJson(JSON.parse(response));
			String status = (String) record.get("status");
			// The status check ignores case. Any other status throws with the server's message,
			// which propagates out of Ccli.run to main. An exchange that doesn't complete is only
			// logged, and the previous suiteId, null on the first call, is returned.
			if(status != null && status.equalsIgnoreCase("success")){
				this.suiteId = (String)record.get("suiteId");
			}else{
				throw new ApplicationErrorException((String)record.get("message"));
			}
		} else {
			log.severe("Could not determine cinnamon namespace: " + exchange);
		}
		return this.suiteId;
	}
	

	public synchronized void updateResults(Message message) throws Exception {
		log.fine("TestSuiteUpdate received: " + message.toString());
		
		// The message is serialized back to JSON and re-parsed to reach data.sobject. With prefix
		// cn the fields read are cn__Test__c and cn__Phase__c.
		Map<String, Object> msg = getMapFromJson(JSON.parse(message.toString()));
		Map<String, Object> data = getMapFromJson(msg.get("data"));
		Map<String, Object> sobject = getMapFromJson(data.get("sobject"));
		
		// Get the Test Id and its phase
		String prefix = getCinnamonNamespace() == null ? "" : getCinnamonNamespace() + "__";
		String testId = (String)sobject.get(prefix + "Test__c");
		String status = (String)sobject.get(prefix + "Phase__c");
		// An Id that didn't come from getTestDefinitions adds a new entry, and isRunning then
		// waits on it too.
		testStatus.put(testId, status);
		log.info("Current testStatus: " + testStatus);
		//Update the latest update timestamp
		lastUpdate = System.currentTimeMillis();
	}


	/**
	 * Checks the current status of the different tests
	 * @return true if there are tests running correctly.
	 */
	public synchronized boolean isRunning() {
		// A recorded error takes precedence and is thrown to the polling tick. A null map counts
		// as running, because definitions haven't been fetched yet.
		if(error != null){
			throw new ApplicationErrorException(error);
		}
		if(testStatus == null){
			return true;
		}
		// Example: {a=completed, b=null} is still running because b has no phase. An empty map
		// returns false.
		for(String status :testStatus.values()){
			if(! isTestCompleted(status)){
				return true;
			}
		}
		return false;
	}

	private boolean isTestCompleted(String phase) {
		if(phase == null){
			return false;
		}
		return phase.equalsIgnoreCase("completed");
	}

	
	/**
	 * Uses the suiteId stored by run. The response body is written to output.xml in the working
	 * directory, replacing any earlier file.
	 */
	public void getResultsReport() throws Exception{
		ContentExchange exchange = new ContentExchange(true);
		exchange.setURL(endPoint+"/services/apexrest/" + 
			    (getCinnamonNamespace()==null ? "" : getCinnamonNamespace()+"/") + "runner/testSuite/" + this.suiteId + "?format=junit");
		
		exchange.setMethod("GET");
		exchange.addRequestHeader("Authorization", "OAuth "+sessionId);
		log.finest("Sending request to: " + exchange.getURI());
		httpClient.send(exchange);
		
		int exchangeState = exchange.waitForDone();
		if (exchangeState == HttpExchange.STATUS_COMPLETED) {
			String response = exchange.getResponseContent();
			PrintWriter writer = new PrintWriter("output.xml", "UTF-8");
			writer.println(response);
			writer.close();
		} else {
			log.severe("Could not get test suite run status: " + exchange);
		}
	}


	public void handleError(String error) {
		log.warning("Error in client: " + error);
		// The next isRunning call throws with this text. A later error overwrites an earlier one.
		this.error = error;
	}  
	
	/**
	 * Milliseconds since construction or since the last updateResults call.
	 */
	public long getMillisFromLastUpdate(){
		return System.currentTimeMillis() - lastUpdate;
	}
}
