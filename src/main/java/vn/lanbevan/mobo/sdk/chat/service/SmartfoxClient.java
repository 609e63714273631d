/*
 * Wraps one SmartFox client and turns its events into IMessageListener callbacks. The constructor
 * registers this object for twelve event types. connect then builds the server configuration and
 * starts the connection. dispatch splits events three ways: connect results, events treated as a
 * disconnect, and everything else passed to onMessage. sendMessage forwards requests only while
 * connected.
 */
package vn.lanbevan.mobo.sdk.chat.service;

import com.smartfoxserver.v2.exceptions.SFSException;

import sfs2x.client.SmartFox;
import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.IEventListener;
import sfs2x.client.core.SFSEvent;
import sfs2x.client.requests.IRequest;
import sfs2x.client.util.ConfigData;

import vn.lanbevan.mobo.common.MoboLogger;

public class SmartfoxClient implements IEventListener {

	// --------------------------------------------------------------------------
	// Private Variables
	// --------------------------------------------------------------------------
	private static final String	TAG	= "SmartfoxClient";

	private IMessageListener					messageListener;
	private SmartFox							sfsClient;

	/**
	 * The listener is stored before the client is created, so events dispatched after registration
	 * find it set.
	 */
	public SmartfoxClient(IMessageListener messageListener) {
		setMessageListener(messageListener);
		createSfsClient();
	}

	private void createSfsClient() {
		sfsClient = new SmartFox(true);

		sfsClient.addEventListener(SFSEvent.CONNECTION, this);
		sfsClient.addEventListener(SFSEvent.LOGIN, this);
		sfsClient.addEventListener(SFSEvent.LOGOUT, this);
		sfsClient.addEventListener(SFSEvent.LOGIN_ERROR, this);
		sfsClient.addEventListener(SFSEvent.CONNECTION_ATTEMPT_HTTP, this);
		sfsClient.addEventListener(SFSEvent.CONNECTION_LOST, this);
		sfsClient.addEventListener(SFSEvent.CONNECTION_RESUME, this);
		sfsClient.addEventListener(SFSEvent.CONNECTION_RETRY, this);
		sfsClient.addEventListener(SFSEvent.HANDSHAKE, this);
		sfsClient.addEventListener(SFSEvent.CONFIG_LOAD_SUCCESS, this);
		sfsClient.addEventListener(SFSEvent.SOCKET_ERROR, this);
		sfsClient.addEventListener(SFSEvent.EXTENSION_RESPONSE, this);
	}

	/**
	 * Uses the same host and port for TCP and UDP, enables BlueBox with HTTP port 80 and targets
	 * the zone "ServerMobo". The result arrives later as a CONNECTION event in dispatch, so the
	 * debug line records only the attempt.
	 */
	public void connect(String host, int port) {
		try {
			ConfigData cfg = new ConfigData();
			cfg.setHost(host);
			cfg.setPort(port);
			cfg.setUdpHost(host);
			cfg.setUdpPort(port);
			cfg.setUseBBox(true);
			cfg.setHttpPort(80);
			cfg.setDebug(false);
			cfg.setZone("ServerMobo");
			sfsClient.connect(cfg);
			MoboLogger.getInstance().debug(TAG, "Connected to " + host + ":" + port);

		} catch (Exception e) {
			// Failures are logged and not rethrown, so the caller gets no direct signal from this
			// method.
			MoboLogger.getInstance().error(TAG, "connect Error: " + e.getMessage());
		}
	}

	/**
	 * Does nothing when the client is not connected.
	 */
	public void disconnect() {
		if (sfsClient.isConnected())
			sfsClient.disconnect();
	}

	/**
	 * A CONNECTION event calls onConnectOK only when its "success" argument is Boolean.TRUE; false
	 * or a missing value calls onConnectionFail. A lost connection, a socket error or a fallback
	 * to HTTP all call onDisconnected. Every other registered event, such as LOGIN or
	 * EXTENSION_RESPONSE, goes to onMessage.
	 */
	@Override
	public void dispatch(BaseEvent event) throws SFSException {
		if (SFSEvent.CONNECTION.equalsIgnoreCase(event.getType()) && messageListener != null) {
			if (Boolean.TRUE.equals(event.getArguments().get("success"))) {
				messageListener.onConnectOK();
			} else {
				messageListener.onConnectionFail();
			}
		} else if ((SFSEvent.CONNECTION_LOST.equalsIgnoreCase(event.getType()) || SFSEvent.SOCKET_ERROR.equalsIgnoreCase(event.getType()) ||
				SFSEvent.CONNECTION_ATTEMPT_HTTP.equalsIgnoreCase(event.getType())) && messageListener != null) {
			messageListener.onDisconnected();
		}
		else {
			messageListener.onMessage(event);
		}
	}

	/**
	 * Reads the zone from the client's current config, which connect sets.
	 */
	public String getZone() {
		return sfsClient.getConfig().getZone();
	}

	/**
	 * Guards against a null client before asking for its state.
	 */
	public boolean isConnected() {
		return ((sfsClient != null) && sfsClient.isConnected());
	}

	public boolean isConnecting() {
		return ((sfsClient != null) && sfsClient.isConnecting());
	}

	/**
	 * When not connected, the request is dropped with a warning instead of being queued; send
	 * failures are logged, not thrown.
	 */
	public void sendMessage(IRequest request) {
		try {
			if (isConnected()) {
				sfsClient.send(request);
			} else {
				MoboLogger.getInstance().warning(TAG, "Smartfox disconnected");
			}
		} catch (Exception e) {
			MoboLogger.getInstance().error(TAG, "sendMessage Error: " + e.getMessage());
		}
	}

	/**
	 * Can swap the listener at any time; dispatch uses whichever listener is set when an event
	 * arrives.
	 */
	public void setMessageListener(IMessageListener messageListener) {
		this.messageListener = messageListener;
	}

}
