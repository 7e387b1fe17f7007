package t3.eldanex.gui.chatGPT.service;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.mcp.client.McpClient;

class McpClientRegistryTest {

    MongoServer server;

    @AfterEach
    void stop() {
        McpClientRegistry.closeAll();
        if (server != null) server.shutdownNow();
    }

    /** The MongoDB MCP server started for a connection lists its tools and finds seeded documents. */
    @Test
    void clientListsToolsAndFinds() {
        boolean npx = List.of(System.getenv("PATH").split(java.io.File.pathSeparator)).stream()
                .anyMatch(dir -> Files.isExecutable(Path.of(dir, "npx")));
        Assumptions.assumeTrue(npx, "npx is not on the PATH, so the MongoDB MCP server cannot be started");
        server = new MongoServer(new MemoryBackend());
        InetSocketAddress address = server.bind();
        String uri = "mongodb://127.0.0.1:" + address.getPort();
        try (MongoClient mongo = MongoClients.create(uri)) {
            mongo.getDatabase("shop").getCollection("orders").insertOne(new Document("item", "lamp").append("total", 120));
        }
        McpClient client = McpClientRegistry.getClient(new McpClientConfig(uri, false, null));
        assertTrue(client.listTools().stream().anyMatch(tool -> tool.name().equals("find")));
        String result = client.executeTool(ToolExecutionRequest.builder().id("1").name("find")
                .arguments("{\"database\": \"shop\", \"collection\": \"orders\", \"filter\": {}}").build()).resultText();
        assertTrue(result.contains("lamp"), result);
    }
}
