/*
 * Dashcam stand-in: a small program of its own that plays the car dashcam the app links to over
 * the P2P SDK. It is NOT the dashcam nor its firmware: it listens on loopback TCP for the
 * sessions of the P2P replacement (com.p2p.pppp_api.TcpSession, whose framing it speaks), serves
 * one or several DIDs, each a Dashcam with its own settings and a folder of recordings and photos.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Start: {@code new DashcamStandIn(port).addDashcam(did, folder)} then {@link #start()} (port 0
 * takes a free one, {@link #getAddress()} tells it); point the app at it with the system property
 * {@code p2p.dashcam=<getAddress()>}. Alone: {@code java standin.DashcamStandIn [--port N] FOLDER [DID]}.
 */
public class DashcamStandIn {

    public static final int DEFAULT_PORT = 32100;
    public static final String DEFAULT_DID = "DASHCAM-000001";

    private final int mPort;
    private final Map<String, Dashcam> mDashcams = new ConcurrentHashMap<>();
    private final Map<String, Integer> mAttempts = new ConcurrentHashMap<>();
    private final Set<DashcamLink> mLinks = ConcurrentHashMap.newKeySet();
    private ServerSocket mServer;

    /**
     * port 0 takes a free port at start.
     */
    public DashcamStandIn(int port) {
        mPort = port;
    }

    /**
     * Serves did from folder (its recordings and photos; made if missing).
     */
    public Dashcam addDashcam(String did, File folder) {
        folder.mkdirs();
        Dashcam dashcam = new Dashcam(did, folder);
        mDashcams.put(did, dashcam);
        return dashcam;
    }

    public Dashcam dashcam(String did) {
        return mDashcams.get(did);
    }

    public synchronized DashcamStandIn start() throws IOException {
        mServer = new ServerSocket(mPort, 50, InetAddress.getLoopbackAddress());
        final ServerSocket server = mServer;
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        Socket socket = server.accept();
                        DashcamLink link = new DashcamLink(DashcamStandIn.this, socket);
                        mLinks.add(link);
                        Thread thread = new Thread(link, "dashcam-link");
                        thread.setDaemon(true);
                        thread.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "dashcam-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public synchronized int getPort() {
        return mServer.getLocalPort();
    }

    /**
     * "host:port" for the p2p.dashcam setting.
     */
    public String getAddress() {
        return InetAddress.getLoopbackAddress().getHostAddress() + ":" + getPort();
    }

    /**
     * Closes the listening socket and every open session.
     */
    public synchronized void stop() {
        try {
            if (mServer != null) {
                mServer.close();
            }
        } catch (IOException ignored) {
        }
        for (DashcamLink link : mLinks) {
            link.close();
        }
        mLinks.clear();
    }

    /**
     * How many sessions were asked for did, served or not.
     */
    public int attempts(String did) {
        Integer count = mAttempts.get(did);
        return count == null ? 0 : count;
    }

    /**
     * The dashcam a session asks for, counting the attempt; null when did is not served.
     */
    Dashcam open(String did) {
        mAttempts.merge(did, 1, Integer::sum);
        return mDashcams.get(did);
    }

    void closed(DashcamLink link) {
        mLinks.remove(link);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = DEFAULT_PORT;
        int i = 0;
        if (args.length >= 2 && args[0].equals("--port")) {
            port = Integer.parseInt(args[1]);
            i = 2;
        }
        if (args.length <= i) {
            System.err.println("usage: DashcamStandIn [--port N] FOLDER [DID]");
            System.exit(2);
        }
        File folder = new File(args[i]);
        String did = args.length > i + 1 ? args[i + 1] : DEFAULT_DID;
        DashcamStandIn standIn = new DashcamStandIn(port);
        standIn.addDashcam(did, folder);
        standIn.start();
        System.out.println("Dashcam stand-in: " + did + " on " + standIn.getAddress() + ", folder "
                + folder.getAbsolutePath() + " (app setting: -Dp2p.dashcam=" + standIn.getAddress() + ")");
        System.out.println("Its QR code text: " + standIn.dashcam(did).qrText());
        // Its threads are daemons: this one keeps the program up until it is killed.
        Thread.currentThread().join();
    }
}
