/*
 * Part of the stand-ins for the controller device and the cloud gateway (neither can be had here):
 * a TLS server, keyed by stubs/stub.p12, whose clients exchange messages framed by STX (0x02) and
 * ETX (0x03).
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public abstract class FramedTlsServer {

	/** Where a message's answers and later events go. */
	public interface Link {
		void send(String message);
	}

	private final SSLServerSocket server;
	private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();

	protected FramedTlsServer(String address, int port) throws Exception {
		char[] password = "stubpass".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/stub.p12")) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName(address));
		Thread acceptor = new Thread(this::accept, "stub " + address + ":" + port);
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Handles one framed message from a client. */
	protected abstract void onMessage(String message, Link link);

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				clients.add(socket);
				Thread reader = new Thread(() -> read(socket), "stub client " + socket.getPort());
				reader.setDaemon(true);
				reader.start();
			} catch (Exception e) {
				// closed
			}
		}
	}

	private void read(Socket socket) {
		Link link = message -> {
			try {
				OutputStream out = socket.getOutputStream();
				synchronized (socket) {
					out.write(("\u0002" + message + "\u0003").getBytes(StandardCharsets.UTF_8));
					out.flush();
				}
			} catch (Exception e) {
				clients.remove(socket);
			}
		};
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		try {
			InputStream in = socket.getInputStream();
			int b;
			while ((b = in.read()) != -1) {
				if (b == 0x02) {
					frame.reset();
				} else if (b == 0x03) {
					onMessage(new String(frame.toByteArray(), StandardCharsets.UTF_8), link);
				} else {
					frame.write(b);
				}
			}
		} catch (Exception e) {
			// client gone
		}
		clients.remove(socket);
	}

	/** Drops every client connection, as a device does when it restarts. */
	public void dropClients() {
		for (Socket socket : clients) {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
		clients.clear();
	}

	public void close() {
		try {
			server.close();
		} catch (Exception e) {
		}
		dropClients();
	}
}
