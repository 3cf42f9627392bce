/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.ncs;

import com.tailf.maapi.MaapiSchemas;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * The host: started once per JVM by {@link #getInstance()}, it loads the schema and accepts
 * connections on {@code ncs.host}:{@code ncs.port} (system properties; port 0 takes any free port).
 */
public class NcsMain {

    private static final Logger LOGGER = Logger.getLogger(NcsMain.class);
    private static final List<ApplicationComponent> COMPONENTS = new CopyOnWriteArrayList<>();
    private static NcsMain instance;

    private final String host;
    private final ServerSocket server;

    private NcsMain() throws IOException {
        MaapiSchemas.getInstance();
        host = System.getProperty("ncs.host", "localhost");
        // Accepts client connections here, unlike the real NcsMain, which connects as a client to
        // a running NSO on this host and port.
        server = new ServerSocket(Integer.getInteger("ncs.port", 0), 50, InetAddress.getByName(host));
        Thread accept = new Thread(this::accept, "ncs-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public static synchronized NcsMain getInstance() {
        if (instance == null) {
            try {
                instance = new NcsMain();
            } catch (IOException e) {
                throw new IllegalStateException("Unable to start the host", e);
            }
        }
        return instance;
    }

    /** Accepts connections and holds each open until its client closes it. */
    private void accept() {
        while (true) {
            try {
                Socket client = server.accept();
                Thread reader = new Thread(() -> drain(client), "ncs-session");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void drain(Socket client) {
        try (Socket s = client; InputStream in = s.getInputStream()) {
            while (in.read() != -1) {
                // the store is in-process; nothing is sent on the socket
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    public String getNcsHost() {
        return host;
    }

    public int getNcsPort() {
        return server.getLocalPort();
    }

    /**
     * Starts application components as the host does: each class made with its no-arg
     * constructor, init(), run() on its own thread; at the end of standard input or on JVM
     * shutdown, finish() on each that is still registered.
     */
    public static void main(String... classNames) throws Exception {
        getInstance();
        for (String className : classNames) {
            ApplicationComponent component = (ApplicationComponent) Class.forName(className)
                    .getDeclaredConstructor().newInstance();
            component.init();
            COMPONENTS.add(component);
            new Thread(component::run, className).start();
            LOGGER.info("Started " + className);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(NcsMain::finishComponents));
        while (System.in.read() != -1) {
            // runs until the end of standard input
        }
        finishComponents();
    }

    private static void finishComponents() {
        for (ApplicationComponent component : COMPONENTS) {
            unregister(component);
            try {
                component.finish();
            } catch (Exception e) {
                LOGGER.error("Unable to finish " + component.getClass().getName(), e);
            }
        }
    }

    /** Forgets a component, so the host does not finish it again. */
    static boolean unregister(Object component) {
        return COMPONENTS.remove(component);
    }
}
