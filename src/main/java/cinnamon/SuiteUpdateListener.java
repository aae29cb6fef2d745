package cinnamon;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;

/**
 * Hands each suite update streamed on the channel to the suite. A message the suite cannot read
 * is recorded on it as an error, so the polling loop stops.
 */
public class SuiteUpdateListener implements ClientSessionChannel.MessageListener {

	private static final Logger log = Logger.getLogger(SuiteUpdateListener.class.getName());

	private final CinnamontTestSuite suite;

	public SuiteUpdateListener(CinnamontTestSuite suite) {
		this.suite = suite;
	}

	@Override
	public void onMessage(ClientSessionChannel channel, Message message) {
		try {
			suite.updateResults(message);
		} catch (Exception e) {
			log.log(Level.SEVERE, "Could not read the suite update " + message, e);
			suite.handleError(e.toString());
		}
	}
}
