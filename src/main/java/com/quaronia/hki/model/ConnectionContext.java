package com.quaronia.hki.model;

import com.quaronia.hki.authentication.Session;
import com.quaronia.hki.protocol.SocketReaderThread;

import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One connection, to a device or to the cloud gateway: where it goes, its socket and reader, and
 * the sessions opened over it, one per device MAC.
 */
public class ConnectionContext implements Constants {
	private String mac;
	private String address;
	private int port;
	private String serviceType;
	private boolean cloudConnection;
	private Socket socket;
	private SocketReaderThread socketReaderThread;
	private Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	public boolean isCloudConnection() {
		return cloudConnection;
	}

	public void setCloudConnection(boolean cloudConnection) {
		this.cloudConnection = cloudConnection;
	}

	public Socket getSocket() {
		return socket;
	}

	public void setSocket(Socket socket) {
		this.socket = socket;
	}

	public SocketReaderThread getSocketReaderThread() {
		return socketReaderThread;
	}

	public void setSocketReaderThread(SocketReaderThread socketReaderThread) {
		this.socketReaderThread = socketReaderThread;
	}

	/**
	 * True while the socket is open and its reader runs.
	 */
	public boolean isActive() {
		return socket != null && !socket.isClosed() && socketReaderThread != null && !socketReaderThread.isStopped();
	}

	/**
	 * Stops the reader, which closes the socket.
	 */
	public void close() {
		if (socketReaderThread != null) {
			socketReaderThread.stop();
		}
		try {
			if (socket != null) socket.close();
		} catch (Exception e) {}
		socket = null;
	}

	public Session getSession(String mac) {
		return sessions.get(mac);
	}

	/**
	 * A new session for the MAC, replacing any older one; pairingPasswordBase64 is the password a
	 * PAIR returned, or null before pairing.
	 */
	public Session createNewSession(String mac, String pairingPasswordBase64) {
		Session session = new Session();
		session.setPairingPasswordBase64(pairingPasswordBase64);
		sessions.put(mac, session);
		return session;
	}
}
