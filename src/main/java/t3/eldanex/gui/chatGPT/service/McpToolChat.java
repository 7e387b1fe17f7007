package t3.eldanex.gui.chatGPT.service;

import java.util.List;

import org.pmw.tinylog.Logger;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.agent.tool.ToolSpecification;
import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ToolExecutionResultMessage;
import dev.langchain4j.mcp.client.McpClient;
import dev.langchain4j.memory.ChatMemory;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.request.ChatRequest;

/**
 * Asks the model with the tools of the MongoDB MCP server of one connection on offer, and runs the
 * tool calls the model makes until it answers in text. The calls and their results join the
 * memory, so a follow-up question sees them; the answer itself is left to the caller to add.
 */
public final class McpToolChat {

    private McpToolChat() {
    }

    /**
     * Without a connection string, or when its MCP server cannot be started, the model is asked
     * without tools.
     */
    public static AiMessage chat(ChatModel model, ChatMemory memory, String connectionString) {
        McpClient client = null;
        List<ToolSpecification> tools = List.of();
        if (connectionString != null) {
            try {
                client = McpClientRegistry.getClient(new McpClientConfig(connectionString, false, null));
                tools = client.listTools();
            } catch (RuntimeException e) {
                Logger.warn(e, "MongoDB MCP tools unavailable; the model is asked without them");
                client = null;
            }
        }
        while (true) {
            AiMessage reply = model.chat(ChatRequest.builder().messages(memory.messages()).toolSpecifications(tools).build())
                    .aiMessage();
            if (client == null || !reply.hasToolExecutionRequests()) return reply;
            memory.add(reply);
            for (ToolExecutionRequest call : reply.toolExecutionRequests()) {
                memory.add(ToolExecutionResultMessage.from(call, client.executeTool(call).resultText()));
            }
        }
    }
}
