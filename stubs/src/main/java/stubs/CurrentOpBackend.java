/*
 * Stands in for the part of a MongoDB server that answers the currentOp command, which the
 * mongo-java-server memory backend lacks. It keeps one entry per open client connection, from what
 * the server really sees on it: the connection's number, the client's address, the thread that
 * serves it and the command it runs now or ran last. It keeps the views of ViewsMemoryBackend.
 * MongoStub serves it; the tests start it in-process.
 */
package stubs;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

public class CurrentOpBackend extends ViewsMemoryBackend {

    private final AtomicInteger connectionIds = new AtomicInteger();
    private final AtomicLong opIds = new AtomicLong();
    private final Map<Channel, ClientConnection> connections = new ConcurrentHashMap<>();

    /** What one client connection runs now, or ran last. */
    private static final class ClientConnection {
        final int connectionId;
        final String client;
        volatile long opid;
        volatile Document command;
        volatile Instant started;
        volatile boolean active;
        volatile long threadId;

        ClientConnection(int connectionId, SocketAddress address) {
            this.connectionId = connectionId;
            this.client = address instanceof InetSocketAddress inet
                    ? inet.getHostString() + ":" + inet.getPort() : String.valueOf(address);
        }
    }

    @Override
    public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
        ClientConnection connection = connections.computeIfAbsent(channel,
                c -> new ClientConnection(connectionIds.incrementAndGet(), c.remoteAddress()));
        connection.opid = opIds.incrementAndGet();
        connection.command = query;
        connection.started = Instant.now();
        connection.threadId = Thread.currentThread().threadId();
        connection.active = true;
        try {
            if (command.equalsIgnoreCase("currentOp") && databaseName.equals("admin")) {
                return currentOp(Boolean.TRUE.equals(query.get("$all")));
            }
            return super.handleCommand(channel, databaseName, command, query);
        } finally {
            connection.active = false;
        }
    }

    @Override
    public void handleClose(Channel channel) {
        connections.remove(channel);
        super.handleClose(channel);
    }

    /**
     * One entry per open connection, in the order they connected; without $all, only the
     * connections that are running a command.
     */
    Document currentOp(boolean all) {
        List<ClientConnection> open = new ArrayList<>(connections.values());
        open.sort((a, b) -> Integer.compare(a.connectionId, b.connectionId));
        List<Document> inprog = new ArrayList<>();
        for (ClientConnection connection : open) {
            boolean active = connection.active;
            if (!all && !active) {
                continue;
            }
            Document entry = new Document("opid", connection.opid)
                    .append("active", active)
                    .append("client", connection.client)
                    .append("connectionId", connection.connectionId)
                    .append("desc", "conn" + connection.connectionId)
                    .append("threadId", String.valueOf(connection.threadId))
                    .append("command", connection.command);
            if (active) {
                entry.append("secs_running", Duration.between(connection.started, Instant.now()).toSeconds());
            }
            inprog.add(entry);
        }
        return new Document("inprog", inprog).append("ok", 1.0);
    }
}
