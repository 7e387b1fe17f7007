/*
 * Stands in for the views of a MongoDB server, which mongo-java-server lacks (its "create" ignores
 * viewOn and makes an empty collection). "create" with "viewOn" keeps the view's options,
 * "listCollections" lists it as type "view" with those options, "find", "count" and "aggregate" on
 * a view run its pipeline over its source, and "drop" removes it. Used by MongoStub.
 */
package stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import de.bwaldvogel.mongo.backend.DatabaseResolver;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.backend.memory.MemoryDatabase;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.oplog.Oplog;
import io.netty.channel.Channel;

public class ViewsMemoryBackend extends MemoryBackend {

    @Override
    public MemoryDatabase openOrCreateDatabase(String databaseName) {
        return new ViewsDatabase(databaseName);
    }

    private class ViewsDatabase extends MemoryDatabase {

        // view name -> {viewOn, pipeline}, in creation order
        private final Map<String, Document> views = new LinkedHashMap<>();

        ViewsDatabase(String databaseName) {
            super(databaseName, getCursorRegistry());
        }

        @Override
        public synchronized Document handleCommand(Channel channel, String command, Document query, DatabaseResolver resolver, Oplog oplog) {
            Object target = query.get(command);
            Document view = target instanceof String ? views.get(target) : null;
            if (command.equals("create") && query.containsKey("viewOn")) {
                views.put((String) target, new Document("viewOn", query.get("viewOn")).append("pipeline", query.getOrDefault("pipeline", List.of())));
                return new Document("ok", 1.0);
            }
            if (command.equals("listCollections")) {
                Document response = super.handleCommand(channel, command, query, resolver, oplog);
                List<Object> batch = (List<Object>) ((Document) response.get("cursor")).get("firstBatch");
                views.forEach((name, options) -> batch.add(new Document("name", name).append("type", "view")
                        .append("options", options.clone()).append("info", new Document("readOnly", true))));
                return response;
            }
            if (command.equals("drop") && view != null) {
                views.remove(target);
                return new Document("ns", getDatabaseName() + "." + target).append("ok", 1.0);
            }
            if (view == null) {
                return super.handleCommand(channel, command, query, resolver, oplog);
            }
            // A view is read by running its pipeline, then the request's own stages, on its source.
            List<Object> pipeline = new ArrayList<>((List<Object>) view.get("pipeline"));
            switch (command) {
                case "aggregate" -> pipeline.addAll((List<Object>) query.get("pipeline"));
                case "find", "count" -> {
                    addStage(pipeline, "$match", query.get(command.equals("find") ? "filter" : "query"));
                    addStage(pipeline, "$sort", query.get("sort"));
                    addStage(pipeline, "$skip", query.get("skip"));
                    addStage(pipeline, "$limit", query.get("limit"));
                    addStage(pipeline, "$project", query.get("projection"));
                    if (command.equals("count")) {
                        pipeline.add(new Document("$count", "n"));
                    }
                }
                default -> {
                    return new Document("ok", 0.0).append("errmsg", "Namespace " + target + " is a view, not a collection").append("code", 166);
                }
            }
            Document aggregate = new Document("aggregate", view.get("viewOn")).append("pipeline", pipeline).append("cursor", new Document());
            // Run through this method again, so a view on a view is resolved too.
            Document response = handleCommand(channel, "aggregate", aggregate, resolver, oplog);
            if (command.equals("count")) {
                List<Object> batch = (List<Object>) ((Document) response.get("cursor")).get("firstBatch");
                return new Document("n", batch.isEmpty() ? 0 : ((Document) batch.get(0)).get("n")).append("ok", 1.0);
            }
            return response;
        }

        private void addStage(List<Object> pipeline, String stage, Object argument) {
            if (argument != null && !(argument instanceof Map && ((Map) argument).isEmpty())) {
                pipeline.add(new Document(stage, argument));
            }
        }
    }
}
