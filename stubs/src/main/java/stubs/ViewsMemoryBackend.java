/*
 * Stands in for the views of a MongoDB server, which mongo-java-server lacks (its "create" ignores
 * viewOn and makes an empty collection). "create" with "viewOn" keeps the view's options,
 * "listCollections" lists it as type "view" with those options, and "find" and "aggregate" on a
 * view run its pipeline over its source. Used by MongoStub.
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
            // As a server does, a name already taken by a view or a collection is refused.
            if (command.equals("create") && (view != null || resolveCollection((String) target, false) != null)) {
                return new Document("ok", 0.0).append("errmsg", "Collection " + databaseName + "." + target + " already exists.").append("code", 48);
            }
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
            if (view == null) {
                return super.handleCommand(channel, command, query, resolver, oplog);
            }
            // A view is read by running its pipeline, then the request's own stages, on its source.
            List<Object> pipeline = new ArrayList<>((List<Object>) view.get("pipeline"));
            if (command.equals("aggregate")) {
                pipeline.addAll((List<Object>) query.get("pipeline"));
            } else if (command.equals("find")) {
                addStage(pipeline, "$match", query.get("filter"));
                addStage(pipeline, "$sort", query.get("sort"));
                addStage(pipeline, "$skip", query.get("skip"));
                addStage(pipeline, "$limit", query.get("limit"));
                addStage(pipeline, "$project", query.get("projection"));
            } else {
                return new Document("ok", 0.0).append("errmsg", "Namespace " + target + " is a view, not a collection").append("code", 166);
            }
            // Run through this method again, so a view on a view is resolved too.
            return handleCommand(channel, "aggregate", new Document("aggregate", view.get("viewOn"))
                    .append("pipeline", pipeline).append("cursor", new Document()), resolver, oplog);
        }

        private void addStage(List<Object> pipeline, String stage, Object argument) {
            if (argument != null && !(argument instanceof Map && ((Map) argument).isEmpty())) {
                pipeline.add(new Document(stage, argument));
            }
        }
    }
}
