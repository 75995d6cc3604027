/*
 * Runs room discovery on a repeating task and holds the WAMP session to one hub. Results go into
 * the shared Status and into two room maps guarded by currentToBeShownRoomsMutex. Each discovery
 * cycle sends one UDP request and collects JSON answers for up to a second. It merges them into
 * discoveredRooms, rebuilds currentToBeShownRooms for the current filter and asks the UI for the
 * start page. clientConnectClick opens a client; on connection it subscribes to presenter updates
 * and calls the connect procedure. A closed client clears the session state and starts discovery
 * again. Client callbacks are observed on status.applicationScheduler.
 */
package si.ralvelix.hhone.singleton;

import android.preference.PreferenceManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Subscription;

import si.ralvelix.hhone.concurrent.CyclicTaskExecutor;
import si.ralvelix.hhone.concurrent.ThreadPoolsKt;
import si.ralvelix.hhone.events.BusProvider;
import si.ralvelix.hhone.events.StatusChangedEvent;
import si.ralvelix.hhone.events.UserInterfaceEvent;
import si.ralvelix.hhone.utils.LogUtilsKt;
import si.ralvelix.hhone.utils.PresenterInfo;
import si.ralvelix.hhone.utils.RoomInfo;

import ws.wamp.jawampa.ApplicationError;
import ws.wamp.jawampa.WampClient;
import ws.wamp.jawampa.WampClientBuilder;
import ws.wamp.jawampa.connection.IWampConnectorProvider;
import ws.wamp.jawampa.transport.netty.NettyWampClientConnectorProvider;

/**
 * Finds the hubs on the local network and holds the WAMP connection to the chosen one.
 * Discovery asks the discovery address (the DISCOVERYADDRESS setting, broadcast by default) on
 * UDP; each hub answers with its room. The hub's side of the connection is the connect procedure,
 * the disconnect procedure and the presenters topic.
 */
public class NetworkCommunication {

    public enum ApplicationType {
        TV
    }

    private static final String TAG = "NetworkCommunication";
    private static final Logger logger = LoggerFactory.getLogger(TAG);

    public static final int DISCOVERY_PORT = 45545;
    public static final String DISCOVERY_REQUEST = "SI.RALVELIX.DISCOVER";
    public static final String DISCOVERY_ADDRESS = "DISCOVERYADDRESS";
    public static final String CONNECT_PROCEDURE = "si.ralvelix.message.client_connect";
    public static final String PRESENTERS_TOPIC = "si.ralvelix.message.presenters";
    public static final String WRONG_PASSCODE_ERROR = "si.ralvelix.error.wrong_passcode";
    /**
     * Milliseconds that each askHubs call waits for all answers together, not per answer.
     */
    private static final int ANSWER_TIMEOUT = 1000;
    private static final long DISCOVERY_PERIOD = 1000;
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final IWampConnectorProvider CONNECTOR_PROVIDER = new NettyWampClientConnectorProvider();

    /** Held while a caller checks isDiscoveryRunning and starts discovery. */
    public static final ReentrantLock discoveryMutex = new ReentrantLock();

    private static NetworkCommunication instance;

    public static synchronized NetworkCommunication getInstance() {
        if (instance == null) instance = new NetworkCommunication();
        return instance;
    }

    private final Status status = Status.getInstance();
    /** Guards discoveredRooms and currentToBeShownRooms. */
    public final ReentrantLock currentToBeShownRoomsMutex = new ReentrantLock();
    public final Map<String, RoomInfo> currentToBeShownRooms = new LinkedHashMap<>();
    /**
     * Rooms that answered, by hub uid; clientConnectClick finds rooms only here, so a room can be
     * joined only after it has answered.
     */
    private final Map<String, RoomInfo> discoveredRooms = new LinkedHashMap<>();
    private final CyclicTaskExecutor discoveryExecutor = new CyclicTaskExecutor(this::discoveryCycle, DISCOVERY_PERIOD, ThreadPoolsKt.getFAIR_THREAD_POOL());
    private Subscription presentersSubscription;

    public volatile ApplicationType applicationType = ApplicationType.TV;
    public volatile boolean isDiscoveryRunning, isWAMPConnectionRunning, isExitRequired, isFirstDiscoveryDone;
    public volatile boolean disconnectedPhase, isChannelClosedForWrongPassCode;

    private NetworkCommunication() {
    }

    // region discovery

    /** Runs discovery cycles in the background until exit is required or a room is joined. */
    public void multiHubDiscovery() {
        // Set before the executor starts, so a caller holding discoveryMutex that sees it true
        // does not start a second loop.
        isDiscoveryRunning = true;
        discoveryExecutor.start();
    }

    private void discoveryCycle() {
        // Each cycle first checks whether it should end, so the first cycle after a room is joined
        // clears the flag and stops the executor.
        if (isExitRequired || status.amIConnected) {
            isDiscoveryRunning = false;
            discoveryExecutor.stop();
            return;
        }
        // An address filter is asked again each cycle; otherwise the discovery address is.
        String filter = status.selectRoomFilter;
        // A filter with a dot is taken as an address and asked directly; a filter such as
        // 'kitchen' makes the cycle ask the discovery address and match room names.
        boolean byAddress = filter.contains(".");
        try {
            // An unknown host throws UnknownHostException, an IOException, and is logged by the
            // catch below.
            InetAddress address = InetAddress.getByName(byAddress ? filter
                    : PreferenceManager.getDefaultSharedPreferences(status.currentContext).getString(DISCOVERY_ADDRESS, "255.255.255.255"));
            Map<String, RoomInfo> rooms = askHubs(address);
            currentToBeShownRoomsMutex.lock();
            try {
                // A broadcast's answers replace the known rooms, dropping hubs that stopped
                // answering; the answers of an address only add rooms.
                if (!byAddress) discoveredRooms.clear();
                discoveredRooms.putAll(rooms);
                // A search that came during the cycle has shown its own rooms already.
                if (filter.equals(status.selectRoomFilter)) showRooms(byAddress ? rooms : discoveredRooms, filter);
            } finally {
                currentToBeShownRoomsMutex.unlock();
            }
        } catch (IOException e) {
            logger.warn(LogUtilsKt.buildLog(TAG, "discoveryCycle - " + e));
        }
        // If a room was joined or exit was required while the request was out, no page event is
        // posted.
        if (isExitRequired || status.amIConnected) return;
        // Also reached after a cycle whose request failed with an IOException, so the first
        // completed cycle sets the flag either way.
        isFirstDiscoveryDone = true;
        BusProvider.postOnMainThread(new UserInterfaceEvent(UserInterfaceEvent.UserInterfaceEventType.LOAD_START_PAGE));
    }

    /** Asks one address and shows the rooms that answer. */
    public void discoverByIP(InetAddress address) {
        // Runs on the calling thread and waits up to ANSWER_TIMEOUT for answers.
        Map<String, RoomInfo> rooms = askHubs(address);
        currentToBeShownRoomsMutex.lock();
        try {
            discoveredRooms.putAll(rooms);
            // The filter becomes this address, so the following discovery cycles ask this host
            // instead of broadcasting.
            status.selectRoomFilter = address.getHostAddress();
            status.roomSearchError = 0;
            // Shows only this address's answers, unfiltered by name, even when other rooms are
            // known.
            showRooms(rooms, "");
        } finally {
            currentToBeShownRoomsMutex.unlock();
        }
    }

    /** Shows the discovered rooms whose name holds the query. */
    public void filterAlreadyDiscoveredRooms(String query) {
        currentToBeShownRoomsMutex.lock();
        try {
            // A query without a dot makes later cycles broadcast and filter by it; a query with a
            // dot counts as an address, both in discoveryCycle and in showRooms, which then shows
            // every known room.
            status.selectRoomFilter = query;
            status.roomSearchError = 0;
            showRooms(discoveredRooms, query);
        } finally {
            currentToBeShownRoomsMutex.unlock();
        }
    }

    /** Called under currentToBeShownRoomsMutex. An address filter keeps every room given. */
    private void showRooms(Map<String, RoomInfo> rooms, String filter) {
        // Case-insensitive substring match, where an empty query keeps every room; e.g. 'Lab'
        // matches 'Main lab 2'.
        String query = filter.contains(".") ? "" : filter.toLowerCase(Locale.ROOT);
        // Cleared and refilled in place, because TVSelectRoomFragment copies this same map under
        // the lock.
        currentToBeShownRooms.clear();
        for (RoomInfo room : rooms.values()) {
            if (room.roomName.toLowerCase(Locale.ROOT).contains(query)) currentToBeShownRooms.put(room.hubUid, room);
        }
    }

    private Map<String, RoomInfo> askHubs(InetAddress address) {
        Map<String, RoomInfo> rooms = new LinkedHashMap<>();
        // try-with-resources closes the socket on every path, the timeout included.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            byte[] request = DISCOVERY_REQUEST.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(request, request.length, address, DISCOVERY_PORT));
            // One deadline covers all answers, and each receive waits only for the time left, so
            // repeated answers cannot stretch the wait past ANSWER_TIMEOUT.
            long end = System.currentTimeMillis() + ANSWER_TIMEOUT;
            // A datagram longer than the buffer is cut short, so its JSON fails to parse and that
            // answer is skipped.
            byte[] buffer = new byte[4096];
            // E.g. answers at 300 ms and 700 ms leave 700 ms and then 300 ms for the next receive;
            // when left reaches zero the loop ends without a timeout.
            for (long left = ANSWER_TIMEOUT; left > 0; left = end - System.currentTimeMillis()) {
                // left is always positive here; a timeout of zero would make receive wait forever.
                socket.setSoTimeout((int) left);
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                // With no answer in time this throws SocketTimeoutException, which ends the loop
                // through the catch below.
                socket.receive(answer);
                try {
                    // Only the received length is read, because the buffer still holds bytes from
                    // longer earlier answers.
                    JsonNode hub = MAPPER.readTree(new String(buffer, 0, answer.getLength(), StandardCharsets.UTF_8));
                    // A missing field makes get return null, and the NullPointerException that
                    // follows skips only this answer.
                    RoomInfo room = new RoomInfo(hub.get("uid").asText(), answer.getAddress().getHostAddress(), hub.get("wampPort").asInt(),
                            hub.get("roomName").asText(), hub.get("realm").asText(), hub.get("privateRoomCode").asText(), hub.get("passCodeRequired").asBoolean());
                    // A hub that answers twice keeps one entry, holding the later answer.
                    rooms.put(room.hubUid, room);
                } catch (IOException | NullPointerException e) {
                    logger.warn(LogUtilsKt.buildLog(TAG, "askHubs - unreadable answer from " + answer.getAddress()));
                }
            }
        } catch (SocketTimeoutException e) {
            // every hub that answered in time is in
        } catch (IOException e) {
            logger.warn(LogUtilsKt.buildLog(TAG, "askHubs - " + e));
        }
        return rooms;
    }

    // endregion

    // region connection

    /**
     * Joins the room of the hub. A room that asks a pass code gets the pass-code page first,
     * until a pass code of full length is entered.
     */
    public void clientConnectClick(String hubUid) {
        RoomInfo room;
        currentToBeShownRoomsMutex.lock();
        try {
            room = discoveredRooms.get(hubUid);
        } finally {
            currentToBeShownRoomsMutex.unlock();
        }
        // An unknown uid does nothing and posts no event.
        if (room == null) return;
        status.selectedHubUid = hubUid;
        final String passCode = status.getPassCodeAtFullLength();
        // The room list's tap clears the code, so a room that requires one goes to the pass-code
        // page first, and that page calls back here once the code is complete.
        if (room.passCodeRequired && passCode == null) {
            BusProvider.postOnMainThread(new UserInterfaceEvent(UserInterfaceEvent.UserInterfaceEventType.LOAD_PASSCODE_PAGE));
            return;
        }
        isChannelClosedForWrongPassCode = false;
        disconnectedPhase = false;
        // amIConnecting stays true until the connect call succeeds or the client closes.
        status.amIConnecting = true;
        isWAMPConnectionRunning = true;
        try {
            // With zero reconnects, a dropped connection ends in DisconnectedState, which
            // onClientClosed handles.
            final WampClient client = new WampClientBuilder().withConnectorProvider(CONNECTOR_PROVIDER)
                    .withUri("ws://" + room.hubIP + ":" + room.wampPort + "/ws").withRealm(room.realm).withNrReconnects(0).build();
            status.wampClient = client;
            // The first state is the client's initial disconnected one.
            client.statusChanged().skip(1).observeOn(status.applicationScheduler).subscribe(state -> {
                // On connection it subscribes and calls connect; when no code was entered, an
                // empty string is sent.
                if (state instanceof WampClient.ConnectedState) {
                    callConnect(client, room, passCode == null ? "" : passCode);
                } else if (state instanceof WampClient.DisconnectedState) {
                    // Any later disconnected state, including the one after client.close below,
                    // runs onClientClosed.
                    onClientClosed();
                }
            });
            // The outcome arrives as a state on the subscription above, which is why that
            // subscription is made before open.
            client.open();
        } catch (Exception e) {
            // A failed build or open is handled like a closed client, so discovery resumes.
            logger.error(LogUtilsKt.buildLog(TAG, "clientConnectClick - " + e));
            onClientClosed();
        }
    }

    private void callConnect(final WampClient client, final RoomInfo room, String passCode) {
        // Subscribed before the call: the hub handles a session's messages in order, so no update
        // after the reply is missed.
        presentersSubscription = client.makeSubscription(PRESENTERS_TOPIC).observeOn(status.applicationScheduler).subscribe(event -> {
            // Each event replaces the presenter map with an unmodifiable one built from the first
            // argument.
            status.presenters = readPresenters(event.arguments().get(0));
            BusProvider.postOnMainThread(new StatusChangedEvent());
        }, throwable -> logger.warn(LogUtilsKt.buildLog(TAG, "presenters - " + throwable)));
        // Arguments are the device name, the pass code and the application type's name.
        client.call(CONNECT_PROCEDURE, status.getDeviceName(), passCode, applicationType.name()).observeOn(status.applicationScheduler).subscribe(reply -> {
            // The reply is read by position: session id, welcome screen URL, then the presenter
            // array.
            status.sessionID = reply.arguments().get(0).asText();
            status.welcomeScreenUrl = reply.arguments().get(1).asText();
            status.presenters = readPresenters(reply.arguments().get(2));
            status.roomName = room.roomName;
            status.roomRealm = room.realm;
            status.hubIP = room.hubIP;
            // Once amIConnected is set, the next discovery cycle stops the discovery loop.
            status.amIConnected = true;
            status.amIConnecting = false;
            logger.info(LogUtilsKt.buildLog(TAG, "callConnect - connected to " + room.roomName));
            BusProvider.postOnMainThread(new StatusChangedEvent());
        }, throwable -> {
            // A wrong pass code leaves the client open and only tells the pass-code page to clear
            // the code; any other error closes the client, which leads to onClientClosed.
            if (throwable instanceof ApplicationError && WRONG_PASSCODE_ERROR.equals(((ApplicationError) throwable).uri())) {
                BusProvider.postOnMainThread(new UserInterfaceEvent(UserInterfaceEvent.UserInterfaceEventType.WRONG_PASSCODE));
            } else {
                logger.warn(LogUtilsKt.buildLog(TAG, "callConnect - " + throwable));
                client.close();
            }
        });
    }

    /**
     * Keyed by presenter id in array order; a duplicate id keeps the later entry at the earlier
     * position, and a missing field throws NullPointerException.
     */
    private static Map<String, PresenterInfo> readPresenters(JsonNode array) {
        Map<String, PresenterInfo> presenters = new LinkedHashMap<>();
        for (JsonNode p : array) {
            presenters.put(p.get("id").asText(), new PresenterInfo(p.get("id").asText(), p.get("name").asText(), p.get("position").asInt(),
                    p.get("paused").asBoolean(), p.get("streamAvailable").asBoolean(), p.get("audioStreamAvailable").asBoolean()));
        }
        return Collections.unmodifiableMap(presenters);
    }

    /** Leaves the connected state and, unless the pass-code page stays, discovers again. */
    private void onClientClosed() {
        logger.info(LogUtilsKt.buildLog(TAG, "onClientClosed"));
        // Unsubscribing first stops presenter events from filling status.presenters again after it
        // is cleared.
        closeSubscriptions();
        status.amIConnected = false;
        status.amIConnecting = false;
        status.presenters = Collections.emptyMap();
        status.receivingPresenterSessionId = "";
        isWAMPConnectionRunning = false;
        disconnectedPhase = false;
        if (!isChannelClosedForWrongPassCode) {
            status.passCode = "";
            // Under the lock the isDiscoveryRunning check and the start are one step, so two
            // closes cannot start two loops.
            discoveryMutex.lock();
            try {
                if (!isDiscoveryRunning && !isExitRequired) multiHubDiscovery();
            } finally {
                discoveryMutex.unlock();
            }
        }
        BusProvider.postOnMainThread(new StatusChangedEvent());
    }

    public void closeSubscriptions() {
        // The field is read and cleared before unsubscribing, so a second call finds null and does
        // nothing.
        Subscription subscription = presentersSubscription;
        presentersSubscription = null;
        if (subscription != null) subscription.unsubscribe();
    }

    // endregion
}
