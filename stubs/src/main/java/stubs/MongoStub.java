/*
 * Stands in for a MongoDB server. Eldanex connects to MongoDB through the real driver; here that
 * server is de.bwaldvogel mongo-java-server with its in-memory backend (taught views by
 * ViewsMemoryBackend, and currentOp by CurrentOpBackend), bound to a loopback port and seeded
 * from JSON files. Nothing is kept when it stops.
 *
 * Usage: MongoStub [port] [db.collection.json ...]
 *   port defaults to 27017; each file holds an array of extended-JSON documents that go into the
 *   collection its name gives (the first dot separates database and collection).
 */
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;

public class MongoStub {

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = 27017;
        List<Path> files = new ArrayList<>();
        for (String arg : args) {
            if (arg.matches("\\d+")) {
                port = Integer.parseInt(arg);
            } else {
                files.add(Path.of(arg));
            }
        }

        MongoServer server = new MongoServer(new CurrentOpBackend());
        server.bind("127.0.0.1", port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));

        try (MongoClient client = MongoClients.create("mongodb://127.0.0.1:" + port)) {
            for (Path file : files) {
                seed(client, file);
            }
        }
        System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    /** Inserts the documents of one {@code db.collection.json} file. */
    static void seed(MongoClient client, Path file) throws IOException {
        String name = file.getFileName().toString().replaceFirst("\\.json$", "");
        int dot = name.indexOf('.');
        if (dot <= 0 || dot == name.length() - 1) {
            throw new IllegalArgumentException("File name must be db.collection.json: " + file);
        }
        BsonArray array = BsonArray.parse(Files.readString(file, StandardCharsets.UTF_8));
        List<BsonDocument> documents = new ArrayList<>();
        for (BsonValue value : array) {
            documents.add(value.asDocument());
        }
        if (!documents.isEmpty()) {
            client.getDatabase(name.substring(0, dot))
                    .getCollection(name.substring(dot + 1), BsonDocument.class)
                    .insertMany(documents);
        }
        System.out.println("Loaded " + documents.size() + " documents into " + name);
    }
}
