// Stand-in for the meeting-room hub server, which can't be had here. It answers UDP discovery
// and serves each hub's realm on one local WAMP router: client_connect (with the pass-code
// check), client_disconnect and the presenters topic, driven by commands read from stdin.
package hub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import rx.Observable;
import ws.wamp.jawampa.ApplicationError;
import ws.wamp.jawampa.PublishFlags;
import ws.wamp.jawampa.Request;
import ws.wamp.jawampa.WampClient;
import ws.wamp.jawampa.WampClientBuilder;
import ws.wamp.jawampa.WampRouter;
import ws.wamp.jawampa.WampRouterBuilder;
import ws.wamp.jawampa.transport.netty.NettyWampClientConnectorProvider;
import ws.wamp.jawampa.transport.netty.SimpleWampWebsocketListener;

/**
 * One instance serves all hubs. start binds the UDP socket and its discovery thread, builds a
 * router with each hub's realm, and listens on the loopback address at wampPort. It also opens one
 * client per hub, which registers the two procedures. command then edits a hub's presenters and
 * publishes them, and close shuts everything down.
 */
public class HubStandIn {
    /**
     * A discovery datagram must hold exactly this text, apart from surrounding whitespace, to get
     * answers.
     */
    static final String DISCOVER = "SI.RALVELIX.DISCOVER";
    static final String CONNECT = "si.ralvelix.message.client_connect";
    static final String DISCONNECT = "si.ralvelix.message.client_disconnect";
    static final String PRESENTERS = "si.ralvelix.message.presenters";
    static final String WRONG_PASSCODE = "si.ralvelix.error.wrong_passcode";
    static final ObjectMapper JSON = new ObjectMapper();

    static class Hub {
        /**
         * An empty passCode means none is asked: discovery reports passCodeRequired false, and
         * connect skips the check.
         */
        final String uid, roomName, realm, privateRoomCode, passCode, welcomeUrl;
        /**
         * Presenters and clients are guarded by the hub's own lock, as stdin commands and WAMP
         * calls run on different threads.
         */
        final List<ObjectNode> presenters = new ArrayList<>();
        final List<String> clients = new ArrayList<>();
        WampClient client;

        Hub(String spec) {
            // The limit of 6 keeps any further semicolons inside welcomeUrl; "u1;Room A;r1;77;;w"
            // gives an empty passCode.
            String[] f = spec.split(";", 6);
            if (f.length < 6) throw new IllegalArgumentException("hub spec needs 6 fields: " + spec);
            uid = f[0];
            roomName = f[1];
            realm = f[2];
            privateRoomCode = f[3];
            passCode = f[4];
            welcomeUrl = f[5];
        }
    }

    final int discoveryPort, wampPort;
    final Map<String, Hub> hubs = new LinkedHashMap<>();
    /**
     * Shared by all hubs, so connect ids run client-1, client-2 and so on across them.
     */
    final AtomicInteger sessions = new AtomicInteger();
    DatagramSocket socket;
    WampRouter router;
    SimpleWampWebsocketListener listener;

    public HubStandIn(int discoveryPort, int wampPort, List<String> hubSpecs) {
        this.discoveryPort = discoveryPort;
        this.wampPort = wampPort;
        for (String spec : hubSpecs) {
            Hub h = new Hub(spec);
            // A repeated uid replaces the earlier hub, whose realm is then never served.
            hubs.put(h.uid, h);
        }
    }

    public void start() throws Exception {
        socket = new DatagramSocket(discoveryPort);
        Thread t = new Thread(this::discovery, "hub-discovery");
        // A daemon thread, so the blocked receive can't keep the JVM alive.
        t.setDaemon(true);
        t.start();
        WampRouterBuilder rb = new WampRouterBuilder();
        for (Hub h : hubs.values()) rb.addRealm(h.realm);
        router = rb.build();
        String uri = "ws://127.0.0.1:" + wampPort + "/ws";
        listener = new SimpleWampWebsocketListener(router, URI.create(uri), null);
        listener.start();
        // Counted down once per hub, when that hub's first presenters publication is acknowledged.
        CountDownLatch ready = new CountDownLatch(hubs.size());
        for (Hub h : hubs.values()) {
            h.client = new WampClientBuilder().withConnectorProvider(new NettyWampClientConnectorProvider())
                    .withUri(uri).withRealm(h.realm).build();
            h.client.statusChanged().subscribe(s -> {
                if (!(s instanceof WampClient.ConnectedState)) return;
                h.client.registerProcedure(CONNECT).subscribe(r -> connect(h, r), HubStandIn::log);
                h.client.registerProcedure(DISCONNECT).subscribe(r -> disconnect(h, r), HubStandIn::log);
                // The router handles one session's messages in order: once this publication is
                // acknowledged, both registrations above are in place.
                ArrayNode args;
                // The copy is made under the hub's lock, because a command may be changing the
                // list.
                synchronized (h) {
                    args = JSON.createArrayNode().add(presenters(h));
                }
                // Failures are only logged, so a hub whose publication fails leaves the latch
                // short and start times out.
                h.client.publish(PRESENTERS, EnumSet.of(PublishFlags.RequireAcknowledge), args, null)
                        .subscribe(id -> ready.countDown(), HubStandIn::log);
            });
            h.client.open();
        }
        if (!ready.await(10, TimeUnit.SECONDS)) {
            close();
            throw new IllegalStateException("hub procedures not registered within 10 s");
        }
    }

    void discovery() {
        // Longer datagrams are cut at 1500 bytes. The buffer is reused, and only p.getLength bytes
        // are read.
        byte[] buf = new byte[1500];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                if (!DISCOVER.equals(new String(buf, 0, p.getLength(), StandardCharsets.UTF_8).trim())) continue;
                // Every hub answers a discovery with its own JSON datagram, sent back to the
                // asker; all hubs share the one wampPort.
                for (Hub h : hubs.values()) {
                    byte[] answer = JSON.writeValueAsBytes(JSON.createObjectNode().put("uid", h.uid)
                            .put("wampPort", wampPort).put("roomName", h.roomName).put("realm", h.realm)
                            .put("privateRoomCode", h.privateRoomCode).put("passCodeRequired", !h.passCode.isEmpty()));
                    socket.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
                }
            } catch (IOException e) {
                // close makes receive throw, and the closed socket then ends the loop without a
                // log. Other errors are logged, and the loop goes on.
                if (!socket.isClosed()) log(e);
            }
        }
    }

    void connect(Hub h, Request r) {
        // Missing arguments count as an empty array, and path on an absent index gives the text
        // "". So a hub with a pass code refuses a call that lacks one.
        ArrayNode a = r.arguments() != null ? r.arguments() : JSON.createArrayNode();
        if (!h.passCode.isEmpty() && !h.passCode.equals(a.path(1).asText())) {
            try {
                r.replyError(WRONG_PASSCODE);
            } catch (ApplicationError e) {
                log(e);
            }
            return;
        }
        synchronized (h) {
            h.clients.add(a.path(0).asText());
            // For arguments ["tablet", "77"] to a hub with pass code 77, the reply is ["client-1",
            // welcomeUrl, presenters].
            r.reply(JSON.createArrayNode().add("client-" + sessions.incrementAndGet()).add(h.welcomeUrl)
                    .add(presenters(h)), null);
        }
    }

    void disconnect(Hub h, Request r) {
        synchronized (h) {
            // Removes the oldest client name, whichever session leaves; an empty list is left as
            // is.
            if (!h.clients.isEmpty()) h.clients.remove(0);
        }
        r.reply(null, null);
    }

    // Caller holds the hub's lock. Copies, so later changes don't reach a message not yet sent.
    static ArrayNode presenters(Hub h) {
        List<ObjectNode> sorted = new ArrayList<>(h.presenters);
        sorted.sort(Comparator.comparingInt(p -> p.get("position").asInt()));
        ArrayNode a = JSON.createArrayNode();
        for (ObjectNode p : sorted) a.add(p.deepCopy());
        return a;
    }

    public void command(String line) {
        // Lines read "verb hubUid presenterId [arg]". The limit of 4 keeps spaces in arg, so "add
        // u1 p7 Second Screen" names p7 "Second Screen". Fewer than three words, or an unknown
        // hub, leaves h null and the line ignored.
        String[] w = line.trim().split("\\s+", 4);
        Hub h = w.length > 2 ? hubs.get(w[1]) : null;
        String arg = w.length > 3 ? w[3] : "";
        boolean done = false;
        if (h != null) {
            synchronized (h) {
                ObjectNode p = null;
                // add refuses an existing id, so ids stay unique within a hub.
                for (ObjectNode q : h.presenters) if (q.get("id").asText().equals(w[2])) p = q;
                if (w[0].equals("add") && p == null && !arg.isEmpty()) {
                    int pos = 1;
                    // Finds the lowest free position from 1, rescanning after each step: with 1
                    // and 3 taken, a new presenter gets 2.
                    for (boolean taken = true; taken; ) {
                        taken = false;
                        for (ObjectNode q : h.presenters) if (q.get("position").asInt() == pos) taken = true;
                        if (taken) pos++;
                    }
                    h.presenters.add(JSON.createObjectNode().put("id", w[2]).put("name", arg).put("position", pos)
                            .put("paused", false).put("streamAvailable", true).put("audioStreamAvailable", false));
                    done = true;
                } else if (p != null) {
                    done = true;
                    switch (w[0]) {
                        case "pause": p.put("paused", true); break;
                        case "resume": p.put("paused", false); break;
                        case "remove": h.presenters.remove(p); break;
                        case "audio":
                            // Only on or off is accepted; any other argument leaves done false.
                            done = arg.equals("on") || arg.equals("off");
                            if (done) p.put("audioStreamAvailable", arg.equals("on"));
                            break;
                        default: done = false;
                    }
                }
                // Every change publishes the whole sorted list, unacknowledged, while still
                // holding the lock, so publications are sent in the order of the changes.
                if (done) h.client.publish(PRESENTERS, JSON.createArrayNode().add(presenters(h)), null);
            }
        }
        if (!done) System.err.println("hub stand-in: ignored command: " + line);
    }

    public void close() {
        // Clients close first, then the router, listener and socket, waiting up to 2 s for each
        // close.
        for (Hub h : hubs.values()) if (h.client != null) await(h.client.close());
        if (router != null) await(router.close());
        if (listener != null) listener.stop();
        if (socket != null) socket.close();
    }

    static void await(Observable<Void> done) {
        try {
            // Blocks until the close completes. A time-out or error arrives as a RuntimeException
            // and is only logged, so close goes on.
            done.timeout(2, TimeUnit.SECONDS).toBlocking().lastOrDefault(null);
        } catch (RuntimeException e) {
            log(e);
        }
    }

    static void log(Throwable e) {
        System.err.println("hub stand-in: " + e);
    }

    public static void main(String[] args) throws Exception {
        int discoveryPort = 45545, wampPort = 8081, i = 0;
        // Options come first as name and value pairs, and the first argument not starting with
        // "--" begins the hub specs. A final option without a value is read as a spec and fails
        // its six-field check.
        for (; i + 1 < args.length && args[i].startsWith("--"); i += 2) {
            if (args[i].equals("--discovery-port")) discoveryPort = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--wamp-port")) wampPort = Integer.parseInt(args[i + 1]);
            else throw new IllegalArgumentException("unknown option " + args[i]);
        }
        // With no hub spec left, the usage goes to stderr and the process exits with status 2.
        if (i == args.length) {
            System.err.println("usage: HubStandIn [--discovery-port N] [--wamp-port N]"
                    + " uid;roomName;realm;privateRoomCode;passCode;welcomeUrl ...");
            System.exit(2);
        }
        HubStandIn stand = new HubStandIn(discoveryPort, wampPort, Arrays.asList(args).subList(i, args.length));
        stand.start();
        for (Hub h : stand.hubs.values()) {
            System.out.println("hub " + h.uid + " \"" + h.roomName + "\" realm " + h.realm + " at ws://127.0.0.1:"
                    + wampPort + "/ws, discovery on udp " + discoveryPort + (h.passCode.isEmpty() ? "" : ", pass code asked"));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Commands run until stdin ends, then everything is closed.
        for (String line; (line = in.readLine()) != null; ) stand.command(line);
        stand.close();
    }
}
