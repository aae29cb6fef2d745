/*
 * Meta-channel listener that logs every message and decides whether an unsuccessful one should
 * abort streaming. It reports the error text to the suite through handleError and throws
 * ApplicationErrorException. Errors starting with 403::Unknown client, and exceptions whose
 * message starts with an unexpected 504 or 408 response, are tolerated and only logged as a
 * warning.
 */
package cinnamon;

import java.util.Arrays;
import java.util.logging.Logger;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;

public class LoggingListener implements ClientSessionChannel.MessageListener {

    private static final Logger log = Logger.getLogger(LoggingListener.class.getName());

    private final CinnamontTestSuite suite;
    
    /* this is only here so that this class fits the builder constructors from StreamingClient */
    public LoggingListener() {
    	suite = null;
    }
    
    public LoggingListener(CinnamontTestSuite suite) {
        this.suite = suite;
    }
    
    @Override
    public void onMessage(ClientSessionChannel channel, Message message) {
    	
        log.fine("[CHANNEL:] "+ channel.toString() + " [MESSAGE:] " + message.toString());

        // The error string is checked before the exception, so a fatal error throws before the
        // exception branch runs.
        if (!message.isSuccessful()) {
            String error = (String)message.get("error");
            if (shouldThrowOnError(error)) {
            	log.severe(error);
            	if (suite != null)
            		suite.handleError(error);
            	throw new ApplicationErrorException();
            }

            Exception exception = (Exception)message.get("exception");
            if (shouldThrowOnException(exception)) {
            	log.severe("Exception: " + Arrays.toString(exception.getStackTrace()));
            	if (suite != null)
            		suite.handleError(exception.getMessage() == null ? exception.toString() : exception.getMessage());
            	throw new ApplicationErrorException();
            }
            
            log.warning("Message is not successful, but no error or exception reported");
        }
        
    }

    /**
     * "Unexpected response 504 ..." gives false, "Connection refused" gives true, and a null
     * message gives true.
     */
    private boolean shouldThrowOnException(Exception exception) {
    	// 504 and 408 responses from long polling are tolerated. An exception without a message is
    	// not.
    	return exception != null && (exception.getMessage() == null ||
    			!(exception.getMessage().startsWith("Unexpected response 504") ||
    					exception.getMessage().startsWith("Unexpected response 408"))); 
    }

    /**
     * A null error gives false, so such a message falls through to the exception check.
     */
    private boolean shouldThrowOnError(String error) {
        return error != null && !error.startsWith("403::Unknown client");
    }
}
