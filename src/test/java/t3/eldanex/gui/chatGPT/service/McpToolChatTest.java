/*
 * Checks end to end that McpToolChat answers a data question through the MongoDB MCP server. An
 * in-memory MongoDB holds two orders, a local stub speaks the OpenAI chat API, and an OpenAI chat
 * model pointed at the stub gets a memory holding the question. The test is skipped unless npx is
 * found on the PATH. The finally block closes the MCP clients, then the stub, then the server.
 */
package t3.eldanex.gui.chatGPT.service;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.memory.ChatMemory;
import dev.langchain4j.memory.chat.MessageWindowChatMemory;
import dev.langchain4j.model.openai.OpenAiChatModel;
import stubs.AiProviderStub;

class McpToolChatTest {

    /** A data question is answered with the documents the MongoDB MCP server's find tool fetched. */
    @Test
    void answerQuotesDocumentsFoundThroughMcpTool() throws Exception {
        // Looks for an executable named npx in each PATH entry, split by the platform's path
        // separator.
        boolean npx = List.of(System.getenv("PATH").split(File.pathSeparator)).stream()
                .anyMatch(dir -> Files.isExecutable(Path.of(dir, "npx")));
        // A failed assumption skips the test rather than failing it.
        Assumptions.assumeTrue(npx, "npx is not on the PATH, so the MongoDB MCP server cannot be started");
        MongoServer server = new MongoServer(new MemoryBackend());
        String uri = "mongodb://127.0.0.1:" + server.bind().getPort();
        // The stub is given the MongoDB URI as well.
        AiProviderStub provider = new AiProviderStub(0, uri);
        provider.start();
        try (MongoClient mongo = MongoClients.create(uri)) {
            // Only lamp (120) is over 100; pen (3) is not.
            mongo.getDatabase("shop").getCollection("orders").insertMany(List.of(
                    new Document("item", "lamp").append("total", 120), new Document("item", "pen").append("total", 3)));
            // Before chatting, the MCP client for this URI must list a tool named find.
            assertTrue(McpClientRegistry.getClient(new McpClientConfig(uri, false, null)).listTools().stream()
                    .anyMatch(tool -> tool.name().equals("find")));
            // The memory holds up to 20 messages; here, only the question.
            ChatMemory memory = MessageWindowChatMemory.withMaxMessages(20);
            memory.add(UserMessage.from("Which orders have total over 100?"));
            // The model's base URL points at the stub; the chat is given the memory and the
            // MongoDB URI.
            String answer = McpToolChat.chat(OpenAiChatModel.builder().baseUrl("http://127.0.0.1:" + provider.getPort() + "/v1")
                    .apiKey("none").modelName("stub").build(), memory, uri).text();
            // The answer must carry the query and lamp but not pen, so it reflects the filtered
            // documents.
            assertTrue(answer.contains("db.orders.find({total: {$gt: 100}})") && answer.contains("lamp") && !answer.contains("pen"),
                    answer);
        } finally {
            McpClientRegistry.closeAll();
            provider.stop();
            server.shutdownNow();
        }
    }
}
