/*
 * Keeps one socket per local interface, keyed by MAC, plus a single cloud connection context, and
 * gives each caller the one to use. Discovery callbacks create or update the local contexts.
 * getActiveConnection picks local or cloud from the Wi-Fi state and the "CLOUD" key, and it can
 * start discovery and wait up to 5 seconds for a missing interface. Any chosen context that is not
 * active gets a new socket from _openSocket and a fresh SocketReaderThread that feeds the shared
 * command and event handlers. The single instance is held statically, so create must run before
 * getInstance.
 */
package com.quaronia.hki.protocol;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.quaronia.hki.Plugin;
import com.quaronia.hki.authentication.Session;
import com.quaronia.hki.authentication.TrustAllManager;
import com.quaronia.hki.discovery.DiscoveryService;
import com.quaronia.hki.discovery.Service;
import com.quaronia.hki.discovery.ServiceDiscoveredListener;
import com.quaronia.hki.model.ConnectionContext;
import com.quaronia.hki.model.Constants;
import com.quaronia.hki.protocol.commands.CommandHandler;
import com.quaronia.hki.protocol.events.EventHandler;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

public class ConnectionsManager implements Constants, ServiceDiscoveredListener {
    /**
     * Replaced on every create call; getInstance throws until the first call.
     */
    private static ConnectionsManager connectionsManager;

    /**
     * Assigned only by setAccessoryType, so that call must come before getCloudConnection,
     * onWifiDisconnected or any cloud fallback.
     */
    private ConnectionContext cloudConnection;
    /**
     * Concurrent map because onServiceFound writes to it without taking the manager lock, while
     * synchronized methods read from it and remove from it.
     */
    private Map<String, ConnectionContext> localConnections = new ConcurrentHashMap<>();

    private Plugin plugin;
    private DiscoveryService discoveryService;
    private ConnectivityManager connectivityManager;

    private CommandHandler commandHandler;
    private EventHandler eventHandler;

    private ConnectionsManager(Plugin plugin, DiscoveryService discoveryService) {
        this.plugin = plugin;
        this.discoveryService = discoveryService;
        this.connectivityManager = (ConnectivityManager)plugin.cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        this.commandHandler = new CommandHandler();
        this.eventHandler = new EventHandler(plugin);

        // Registering here is what lets found services fill localConnections.
        discoveryService.addServiceDiscoveredListener(this);
    }

    /**
     * Each call replaces the static instance with a new manager, which has its own command and
     * event handlers.
     */
    public static ConnectionsManager create(Plugin plugin, DiscoveryService discoveryService) {
        connectionsManager = new ConnectionsManager(plugin, discoveryService);
        return connectionsManager;
    }

    public static ConnectionsManager getInstance() {
        // ExceptionInInitializerError is an Error, so a caller's catch of Exception does not catch
        // it.
        if(connectionsManager == null)
            throw new ExceptionInInitializerError("ConnectionsManager not initialized!");

        return connectionsManager;
    }

    public CommandHandler getCommandHandler() {
        return commandHandler;
    }

    public EventHandler getEventHandler() {
        return eventHandler;
    }

    /**
     * Closes connections and stops discovery also
     */
    public synchronized void onWifiDisconnected() {
        if (Plugin.DEBUG)
            Log.d("NHK-Plugin", "Wi-fi network disconnected, closing connections and stopping discovery service");

        // Each local context is closed, announced as disconnected and then removed, so a later
        // lookup for that MAC has to be rediscovered.
        Iterator<ConnectionContext> iterator = localConnections.values().iterator();
        while(iterator.hasNext()) {
            ConnectionContext connectionContext = iterator.next();
            connectionContext.close();
            plugin.fireDisconnectedEvent(connectionContext.getMac());
            iterator.remove();
        }

        cloudConnection.close();

        discoveryService.stopDiscovery();

        commandHandler.clearPendingCommands();
    }

    public synchronized void onWifiConnected() {
        discoveryService.startDiscovery();
    }

    /**
     * Gets a connection context for the given mac.
     * If wi-fi is disconnected, always returns CLOUD connection context.
     * If wi-fi is connected, return the local connection context (if available) of the mac, otherwise
     * gets the CLOUD connection context.
     */
    public ConnectionContext getActiveConnection(String mac) {
        return getActiveConnection(mac, false);
    }

    /**
     * Example: with getOnlyLocal false and Wi-Fi off, any mac returns cloudConnection. With Wi-Fi
     * on and no entry for the mac, it starts discovery if that is not running, waits, looks again
     * and then falls back to cloud. With getOnlyLocal true, the result is a local context or null.
     */
    private synchronized ConnectionContext getActiveConnection(String mac, boolean getOnlyLocal) {
        if(mac == null) return null;

        if(Plugin.DEBUG)
            Log.d("NHK-Plugin", "Getting active connection for " + mac + " (Wi-Fi: " + plugin.isConnectedWifi() + ")");

        ConnectionContext connectionContext = localConnections.get(mac);

        // The "CLOUD" key selects the cloud context even on Wi-Fi, and the map entry read just
        // before is discarded in that case.
        if (!getOnlyLocal && (mac.equals("CLOUD") || !plugin.isConnectedWifi())) {
            if (Plugin.DEBUG) Log.d("NHK-Plugin", "Using CLOUD connection for " + mac);

            connectionContext = cloudConnection;
        }

        // Waits only when discovery was not already running, so lookups made during an ongoing
        // scan fall through at once.
        if (connectionContext == null && plugin.isConnectedWifi() && !discoveryService.isDiscoveryStarted()) {
            Log.w("NHK-Plugin", "Interface " + mac + " not found, scanning local network...");

            discoveryService.startDiscovery();

            try {
                // waits without holding this manager's lock
                wait(5000);

                // The map is read again after the timeout or an earlier notify, so a context that
                // onServiceFound added meanwhile is picked up.
                connectionContext = localConnections.get(mac);
            } catch (InterruptedException e) {}
        }

        if (connectionContext == null && !getOnlyLocal) {
            if (Plugin.DEBUG) Log.d("NHK-Plugin", "Using CLOUD connection for " + mac);

            connectionContext = cloudConnection;
        }

        // Reconnection is lazy and happens on lookup. If it fails, the context is still returned,
        // with its socket cleared.
        if(connectionContext != null && !connectionContext.isActive())
            createOrRestoreSocket(connectionContext);

        return connectionContext;
    }

    public ConnectionContext getLocalConnection(String mac) {
        return getActiveConnection(mac, true);
    }

    public ConnectionContext getCloudConnection() {
        // Reconnects the cloud context on demand before returning it.
        if(!cloudConnection.isActive()) {
            createOrRestoreSocket(cloudConnection);
        }
        return cloudConnection;
    }

    /**
     * Any value other than "IT4WIFI" selects the second endpoint. Each call replaces
     * cloudConnection with a fresh, unconnected context whose socket opens on first use.
     */
    public ConnectionContext setAccessoryType(String accessoryType) {
        if(accessoryType.equals("IT4WIFI")) {
            cloudConnection = new ConnectionContext();
            cloudConnection.setCloudConnection(true);
            cloudConnection.setAddress("gateway-a.example");
            cloudConnection.setPort(7890);
        } else {
            cloudConnection = new ConnectionContext();
            cloudConnection.setCloudConnection(true);
            cloudConnection.setAddress("gateway-b.example");
            cloudConnection.setPort(7890);
        }

        return cloudConnection;
    }

    public synchronized Session getActiveSession(String mac) {
        // The session is looked up by mac on whichever context was chosen, local or cloud.
        ConnectionContext connectionContext = getActiveConnection(mac);

        if(connectionContext != null)
            return connectionContext.getSession(mac);

        return null;
    }

    /**
     * Always opens a new socket. The checks below only choose which reason gets logged. The
     * previous reader is stopped only after the new socket connects, so a failed connect leaves
     * the old reader untouched and the socket field null.
     */
    private synchronized void createOrRestoreSocket(ConnectionContext connectionContext) {
        Socket socket = connectionContext.getSocket();
        SocketReaderThread socketReaderThread = connectionContext.getSocketReaderThread();

        try {
            if(socket == null) {
                if (Plugin.DEBUG) Log.d("NHK-Plugin", "Opening new socket");
            } else {
                if (socket.isClosed()) {
                    if (Plugin.DEBUG) Log.d("NHK-Plugin", "Reopening socket (was closed)");
                } else if (socketReaderThread == null) {
                    if (Plugin.DEBUG) Log.d("NHK-Plugin", "Reopening socket (SocketReaderThread was null)");
                } else if (socketReaderThread.isStopped()) {
                    if (Plugin.DEBUG) Log.d("NHK-Plugin", "Reopening socket (SocketReaderThread was stopped)");
                }
            }

            // Reached in every case above, including a socket that still looks open.
            socket = _openSocket(connectionContext.getAddress(), connectionContext.getPort());
            connectionContext.setSocket(socket);

            String target;
            if(connectionContext.isCloudConnection()) {
                target = "CLOUD";
            } else {
                target = connectionContext.getMac();
            }

            // Stopping the old reader closes the socket it holds, which is the previous socket and
            // not the one just set.
            if(socketReaderThread != null) {
                socketReaderThread.stop();
            }

            socketReaderThread = new SocketReaderThread(socket, commandHandler, eventHandler, target);
            socketReaderThread.start();
            connectionContext.setSocketReaderThread(socketReaderThread);

            if(Plugin.DEBUG)
                Log.d("NHK-Plugin", "Created socket reader for " + target);

            // Only local contexts fire a connected event, keyed by their MAC.
            if(!connectionContext.isCloudConnection())
                plugin.fireConnectedEvent(connectionContext.getMac());
        } catch (Exception e) {
            Log.e("NHK-Plugin", "Error connecting to socket at " + connectionContext.getAddress() + " : " + e.getMessage());
            // The exception is swallowed, and the null socket lets the next lookup try again.
            connectionContext.setSocket(null);
        }
    }

    @Override
    public void onServiceFound(Service service) {
        String mac = service.getMac();

        ConnectionContext connectionContext = localConnections.get(mac);

        if(connectionContext != null) {
            // A changed address closes the context, so the old socket is not reused and the next
            // lookup reconnects to the new address. The same address keeps the open socket.
            if(!connectionContext.getAddress().equals(service.getAddress())) {
                if(Plugin.DEBUG)
                    Log.d("NHK-Plugin", "Interface " + mac + " changed address");

                connectionContext.close();
            }

            connectionContext.setAddress(service.getAddress());
            // Local connections always use port 443, whatever the service reported, and
            // _openSocket wraps them in TLS.
            connectionContext.setPort(443);
            connectionContext.setServiceType(service.getType());
        } else {
            // no context found: create a new connection
            connectionContext = new ConnectionContext();
            connectionContext.setMac(mac);
            connectionContext.setAddress(service.getAddress());
            connectionContext.setPort(443);
            connectionContext.setServiceType(service.getType());
            connectionContext.setCloudConnection(false);

            // Added without the manager lock, which is why getActiveConnection re-reads the map
            // after waiting.
            localConnections.put(mac, connectionContext);

            if(Plugin.DEBUG)
                Log.d("NHK-Plugin", "Created new local connection for " + mac );
        }
    }

    /**
     * On API 21 and later, creates a socket bound to a network: Wi-Fi when plugin reports Wi-Fi,
     * otherwise the first mobile network whose factory succeeds. It connects with a 5000 ms
     * timeout, then layers TLS and completes the handshake before returning. Below Lollipop it
     * always throws.
     */
    private Socket _openSocket(String hostname, int port) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // get current network types
            Log.d("NHK-Plugin"," >= VERSION LOLLIPOP ");
            // This first pass over the networks only logs their info.
            for(Network net : connectivityManager.getAllNetworks()) {
                NetworkInfo netInfo = connectivityManager.getNetworkInfo(net);
                if(Plugin.DEBUG) Log.d("NHK-Plugin", "Network info:" + netInfo);
            }

            Network[] networks = connectivityManager.getAllNetworks();
            Socket socket = null;

            for(Network n : networks) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(n);
                int netType = networkInfo.getType();
                if(plugin.isConnectedWifi()) {
                    if(netType == ConnectivityManager.TYPE_WIFI) {
                        // On Wi-Fi, a createSocket failure propagates to the caller, while the
                        // mobile branch catches it and tries the next network.
                        socket = n.getSocketFactory().createSocket();
                        break;
                    }
                } else {
                    if(netType == ConnectivityManager.TYPE_MOBILE ||
                            netType == ConnectivityManager.TYPE_MOBILE_DUN ||
                            netType == ConnectivityManager.TYPE_MOBILE_HIPRI) {
                        if(Plugin.DEBUG) Log.d("NHK-Plugin", "Creo il socket");
                        try {
                            socket = n.getSocketFactory().createSocket();
                            if(Plugin.DEBUG) Log.d("NHK-Plugin", "Socket creato");
                            break;
                        } catch(Exception e) {
                            if(Plugin.DEBUG) Log.d("NHK-Plugin", "Errore in creazione Socket");
                        }
                    }
                }
            }

            // Thrown when no network of the wanted type exists, for example Wi-Fi is reported but
            // no TYPE_WIFI network is listed.
            if(socket == null) {
                if(Plugin.DEBUG) Log.d("NHK-Plugin", " Socket non creato ");
                throw new Exception("No network available!");
            }

            // to avoid "socket already in use" error
            if(Plugin.DEBUG) Log.d("NHK-Plugin", "Trying to open socket " + hostname + ":" + port + " ...");
            socket.setReuseAddress(true);
            socket.connect(new InetSocketAddress(hostname, port), 5000);
            if(Plugin.DEBUG) Log.d("NHK-Plugin", "New socket detail: " + socket.toString());

            TrustManager trustAllCerts[] = { new TrustAllManager() };

            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustAllCerts, new SecureRandom());

            // autoClose true makes closing the TLS socket also close the plain socket beneath it.
            socket = sc.getSocketFactory().createSocket(socket, hostname, port, true);
            ((SSLSocket)socket).startHandshake();

            if (Plugin.DEBUG) Log.d("NHK-Plugin", "Connected to " + socket.toString());

            return socket;
        } else {
            if(Plugin.DEBUG) Log.d("NHK-Plugin", " < VERSION LOLLIPOP ");
            throw new Exception("No version available!");
        }
    }
}
