/*
 * Thin wrapper around a CometD BayeuxClient that long-polls the streaming endpoint with the
 * session's OAuth header. Builder collects the HttpClient and three meta-channel listeners. build
 * creates the transport, attaches the listeners to the handshake, connect and subscribe channels,
 * handshakes, and waits up to 10 seconds for CONNECTED, throwing ApplicationErrorException
 * otherwise. The built instance then forwards subscribe, unsubscribe, disconnect and connection
 * checks to that same BayeuxClient.
 */
package cinnamon;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.cometd.bayeux.Channel;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.BayeuxClient;
import org.cometd.client.transport.LongPollingTransport;
import org.eclipse.jetty.client.ContentExchange;
import org.eclipse.jetty.client.HttpClient;

public class StreamingClient {

    private static final Logger log = Logger.getLogger(StreamingClient.class.getName());

    private BayeuxClient bayeuxClient;

    private StreamingClient(BayeuxClient bayeuxClient) {
        this.bayeuxClient = bayeuxClient;
    }

    public static class Builder {

        /**
         * Appended as-is to endPoint to form the streaming URL.
         */
        private static final String STREAMING_ENDPOINT_URI = "/cometd/28.0";

        private BayeuxClient bayeuxClient;

        /**
         * The default listeners have no suite, so they log and throw but never call handleError.
         */
        private ClientSessionChannel.ClientSessionChannelListener handShakeListener = new LoggingListener();
        private ClientSessionChannel.ClientSessionChannelListener connectListener = new LoggingListener();
        private ClientSessionChannel.ClientSessionChannelListener subscribeListener = new LoggingListener();

        private HttpClient httpClient;

        public StreamingClient build(final String sessionId, final String endPoint) throws MalformedURLException {
            BayeuxClient bayeux = getBayeuxClient(sessionId, endPoint);
            
            // Listeners are attached before handshake so that the handshake reply itself reaches
            // them.
            bayeux.getChannel(Channel.META_HANDSHAKE).addListener(getHandshakeListener());
            bayeux.getChannel(Channel.META_CONNECT).addListener(getConnectListener());
            bayeux.getChannel(Channel.META_SUBSCRIBE).addListener(getSubscribeListener());

            StreamingClient client = new StreamingClient(bayeux);
            bayeux.handshake();
            // waitFor returns false if CONNECTED isn't reached within 10000 ms. The client is then
            // disconnected before throwing, so no half-open session is left running.
            boolean handshaken = bayeux.waitFor(10000, BayeuxClient.State.CONNECTED);
            if (!handshaken)
            {
            	log.severe("Failed to handshake: " + bayeux);
            	bayeux.disconnect();
            	throw new ApplicationErrorException();
            	
            }
            return client;
        }

        public Builder withBayeuxClient(BayeuxClient client) {
            // A supplied client is used as-is: no OAuth transport is made, and the sessionId and
            // endPoint passed to build are ignored.
            bayeuxClient = client;
            return this;
        }

        private BayeuxClient getBayeuxClient(final String sessionId, final String endPoint) throws MalformedURLException {
            // The first build caches the client, so a second build on the same Builder reuses it.
            // Ccli creates a fresh Builder for each reconnect.
            if (bayeuxClient == null) {
                bayeuxClient = makeClient(sessionId, endPoint);
            }
            return bayeuxClient;
        }

        private BayeuxClient makeClient(final String sessionId, final String endPoint)
                throws MalformedURLException {

            Map<String, Object> options = new HashMap<String, Object>();
            // An empty options map leaves the transport at its defaults. It sends through the
            // HttpClient given to withHttpClient, which must therefore be set before build.
            LongPollingTransport transport = new LongPollingTransport(options, httpClient) {

                @Override
                protected void customize(final ContentExchange exchange) {
                    super.customize(exchange);
                    // customize runs for every exchange, so each handshake, connect and poll
                    // request carries the OAuth header.
                    exchange.addRequestHeader("Authorization", "OAuth " + sessionId);
                }
            };

            return new BayeuxClient(salesforceStreamingEndpoint(endPoint), transport);
        }

        private static String salesforceStreamingEndpoint(final String endpoint) throws MalformedURLException {
            // Constructing a URL validates the string and throws MalformedURLException on a bad
            // endpoint; the returned string is the normalized form.
            return new URL(endpoint + STREAMING_ENDPOINT_URI).toExternalForm();
        }

        public Builder withHandshakeListener(final ClientSessionChannel.ClientSessionChannelListener listener) {
            handShakeListener = listener;
            return this;
        }

        private ClientSessionChannel.ClientSessionChannelListener getHandshakeListener() {
            return handShakeListener;
        }

        public Builder withConnectListener(final ClientSessionChannel.ClientSessionChannelListener listener) {
            connectListener = listener;
            return this;
        }

        private ClientSessionChannel.ClientSessionChannelListener getConnectListener() {
            return connectListener;
        }

        public Builder withSubscribeListener(final ClientSessionChannel.ClientSessionChannelListener listener) {
            subscribeListener = listener;
            return this;
        }

        private ClientSessionChannel.ClientSessionChannelListener getSubscribeListener() {
            return subscribeListener;
        }
        
        public Builder withHttpClient(final HttpClient httpClient){
    		this.httpClient = httpClient;
    		return this;
    	}
    }

    public void subscribe(final String channel, final ClientSessionChannel.MessageListener handler) {
        // The handler receives every message published on the channel. The subscription is sent on
        // the already-handshaken client.
        bayeuxClient.getChannel(channel).subscribe(handler);
    }

	public void disconnect() {
		bayeuxClient.disconnect();
	}	
	
	public boolean isConnected(){
		return bayeuxClient.isConnected();
	}
	
	public void unsubscribe(String channel) {
		bayeuxClient.getChannel(channel).unsubscribe();
	}
}
