/*
 * Wraps Apache Commons CLI. parse declares seven options, parses the arguments with BasicParser,
 * and requires at least two positional arguments: username, then password. The getters read the
 * parsed CommandLine, so parse must have succeeded before any of them is called, and showHelp
 * relies on parse having built options. Numeric options fall back to 0 when absent or not numeric,
 * and callers treat that as "use the default".
 */
package cinnamon;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Properties;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class CliOptions {
	private static final String OS_OPTION = "o";
	private static final String BROWSER_OPTION = "b";
	private static final String BROWSER_VERSION_OPTION = "v";
	private static final String TESTS_OPTION = "t";
	private static final String SERVER_URL_OPTION = "s";
	private static final String STREAMING_UPDATE_TIMEOUT  = "update_timeout";
	private static final String MAX_LOOP_LIMIT = "max_loop_limit";
	
	private CommandLine line;
	private Options options;
	
	public void parse(String[] args) throws ParseException {
		CommandLineParser parser = new BasicParser();
		this.options = new Options();
		
		// OptionBuilder is used through static-style chained calls, hence the suppression. Each
		// create call consumes the builder's pending settings.
		@SuppressWarnings("static-access")
		Option os = OptionBuilder.hasArg()
									.withArgName("OS")
									.withDescription( "VM operating system for the tests")
									.create(OS_OPTION);
		
		@SuppressWarnings("static-access")
		Option browser = OptionBuilder.hasArg()
							.withArgName("browser")
							.withDescription( "Browser to be used for the tests")
							.create(BROWSER_OPTION);
		
		// The value of -v and -t may be omitted on the command line.
		@SuppressWarnings("static-access")
		Option browserVersion = OptionBuilder.hasOptionalArg()
					.withArgName("browser-version")
					.withDescription( "Browser version to be used for the tests")
					.create(BROWSER_VERSION_OPTION);
		@SuppressWarnings("static-access")
		Option tests = OptionBuilder.hasOptionalArg()
									.withArgName("comma separated testnames")
									.withDescription( "Tests to be executed")
									.create(TESTS_OPTION);
		
		@SuppressWarnings("static-access")
		Option loginURL = OptionBuilder.hasArg()
									.withArgName("serverURL")
									.withDescription( "Server URL to be used for login")
									.create(SERVER_URL_OPTION);	
		
		@SuppressWarnings("static-access")
		Option streamingUpdateTimeout = OptionBuilder.hasArg()
							.withArgName("streamingUpdateTimeout")
							.withDescription( "the timeout between streaming updates from server")
							.create(STREAMING_UPDATE_TIMEOUT);
		
		@SuppressWarnings("static-access")
		Option maxLoopLimit = OptionBuilder.hasArg()
										.withArgName("maxLoopLimit")
										.withDescription("maximum loop limit to be executed")
										.create(MAX_LOOP_LIMIT);
		
		options.addOption(os);
		options.addOption(browser);
		options.addOption(browserVersion);
		options.addOption(tests);
		options.addOption(loginURL);
		options.addOption(streamingUpdateTimeout);
		options.addOption(maxLoopLimit);
		
		// Options are registered on this.options before parsing, so showHelp can print them even
		// when parsing fails.
		line = parser.parse( options, args );
		// Positional arguments beyond the second are ignored. Fewer than two raise a
		// ParseException, which makes main print help and exit.
		if(line.getArgs().length < 2){
			throw new ParseException("Invalid number of arguments");	
		}
			
	}
	
	public void showHelp(PrintStream out){
		HelpFormatter formatter = new HelpFormatter();
	    PrintWriter writer = new PrintWriter(out, true);
	    writer.println("Version: " + getVersion());
	    // Width is 80 columns with no left or description padding. The usage line is a fixed
	    // string.
	    formatter.printHelp(writer, 80, "ccli [-o=<OS> -b=<browser> -v=<browser-version> -s=<serverURL>] <username> <password[token]>", "Options:", options, 0, 0, "");
	    writer.flush();
	}
	
	public String getVersion(){
		// When the commit id can't be read, this prints as "0.0.1 (null)".
		return "0.0.1 (" + getGitCommitId() + ")";
	}
	
	private String getGitCommitId() {
		Properties properties = new Properties();
		try {
			// A missing git.properties gives a null stream, and the resulting exception is caught
			// below: the stack trace is printed and null is returned.
			properties.load(getClass().getClassLoader().getResourceAsStream("git.properties"));
			return properties.get("git.commit.id.abbrev").toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	} 
	
	public String getUser(){
		return line.getArgs()[0];
	}
	
	public String getPassword(){
		return line.getArgs()[1];
	}
	
	public boolean hasEnvironmentTuple(){
		// Both -o and -b are required; -v alone adds nothing to the request.
		return line.hasOption(OS_OPTION) && line.hasOption(BROWSER_OPTION);
	}
		
	public String getOS(){
		return line.getOptionValue(OS_OPTION);
	}
	
	public String getBrowser(){
		return line.getOptionValue(BROWSER_OPTION);
	}
	
	public String getBrowserVersion(){
		String version = line.getOptionValue(BROWSER_VERSION_OPTION);
		return version == null ? "" : version;
	}
	
	public boolean hasTestList(){
		return line.hasOption(TESTS_OPTION);
	}
	
	public String[] getTests(){
		// The value is split on commas without trimming, so "a, b" yields "a" and " b".
		return line.getOptionValue(TESTS_OPTION).split(",");
	}

	public String getServerURL() {
		return line.getOptionValue(SERVER_URL_OPTION);
	}
	
	public int getStreamingUpdateTimeout(){
		try{
			// The value is in minutes; Ccli multiplies it by 60000. A missing option makes
			// parseInt see null and throw, which yields 0. Negative values pass through, but Ccli
			// only applies values above 0.
			return Integer.parseInt(line.getOptionValue(STREAMING_UPDATE_TIMEOUT));
		}catch(NumberFormatException e){
			return 0;
		}
	}
	
	public long getMaxLoopLimit(){
		try{
			// The value is a count of two-second ticks, not a time. It falls back to 0 exactly
			// like the timeout above.
			return Long.parseLong(line.getOptionValue(MAX_LOOP_LIMIT));
		}catch(NumberFormatException e){
			return 0;
		}
	}
}
