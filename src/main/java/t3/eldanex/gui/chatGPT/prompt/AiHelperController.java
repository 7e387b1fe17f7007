package t3.eldanex.gui.chatGPT.prompt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.memory.ChatMemory;
import dev.langchain4j.model.openai.OpenAiChatModel;
import okhttp3.OkHttpClient;
import t3.eldanex.gui.chatGPT.ChatPrompts;
import t3.eldanex.gui.chatGPT.history.ChatHistory;
import t3.eldanex.gui.chatGPT.model.Conversation;
import t3.eldanex.gui.chatGPT.service.McpToolChat;
import t3.eldanex.gui.chatGPT.service.OkHttpClientBuilderAdapter;
import t3.utils.connman.ConnectionHandle;
import t3.utils.connman.ConnectionManager;
import t3.utils.settings.ai.AiProviders;
import t3.utils.settings.ai.NetworkSettings;
import t3.utils.swt.SwtUtil;

/**
 * The chat engine of an AI Helper panel: sends the prompt's question with the panel's context to
 * the configured provider, with the MongoDB MCP tools of the panel's connection on offer, keeps
 * the conversation in {@link ChatHistory} under the panel's state key and shows question and
 * answer in the panel's view.
 */
class AiHelperController {

    private final AiHelperControllerConfig config;
    private final List<Conversation> conversations = new ArrayList<>();
    private Supplier<String> connectionId = () -> null;
    private boolean busy;
    private String failure;

    AiHelperController(AiHelperControllerConfig config) {
        this.config = config;
    }

    /**
     * The id of the connection whose MongoDB MCP tools the model is offered; null offers none.
     */
    void setConnectionId(Supplier<String> connectionId) {
        this.connectionId = connectionId;
    }

    /** A provider is configured and no answer is awaited. */
    boolean canSend() {
        return ChatPrompts.isAvailable() && !busy;
    }

    List<Conversation> getConversations() {
        return conversations;
    }

    void setConversations(List<Conversation> list) {
        conversations.clear();
        conversations.addAll(list);
    }

    /**
     * Sends the prompt's question. The prompt is disabled until the answer or the failure is shown.
     */
    void sendPrompt() {
        String question = config.getPrompt().getQuery();
        if (StringUtils.isBlank(question) || !canSend()) return;
        AiProviders provider = AiProviders.getInstance();
        OpenAiChatModel model = OpenAiChatModel.builder()
                .httpClientBuilder(new OkHttpClientBuilderAdapter(new OkHttpClient.Builder().proxy(NetworkSettings.getInstance().getProxy())))
                .baseUrl(provider.getBaseUrl()).modelName(provider.getModelName())
                .apiKey(StringUtils.defaultIfBlank(provider.getApiKey(), "none")).build();
        ChatMemory memory = ChatHistory.get(config.getStateKey().get());
        memory.add(SystemMessage.from(config.getSessionContext().get()));
        memory.add(UserMessage.from(question));
        String connection = connectionString();
        setBusy(true);
        Thread.ofVirtual().start(() -> {
            String answer = null;
            String error = null;
            try {
                AiMessage reply = McpToolChat.chat(model, memory, connection);
                memory.add(reply);
                answer = reply.text();
            } catch (RuntimeException e) {
                Logger.error(e, "The AI provider did not answer");
                error = GlobalAiHelpComposite.CONTINUE_MESSAGE + "\n" + StringUtils.defaultString(e.getMessage());
            }
            String shownAnswer = answer;
            String shownError = error;
            SwtUtil.runOnUiThread(() -> {
                if (config.getIsDisposed().getAsBoolean()) return;
                failure = shownError;
                if (shownAnswer != null) {
                    conversations.add(new Conversation(question, shownAnswer));
                    config.getPrompt().setText("");
                    config.getView().onConversationsChanged(List.copyOf(conversations));
                }
                setBusy(false);
            });
        });
    }

    private String connectionString() {
        String id = connectionId.get();
        if (StringUtils.isBlank(id)) return null;
        ConnectionHandle handle = ConnectionManager.getInstance().getConnection(UUID.fromString(id), false);
        return handle == null || !handle.isConnected() ? null : handle.connectionString();
    }

    private void setBusy(boolean waiting) {
        busy = waiting;
        config.getView().setBusy(waiting);
        config.getSetInteractive().accept(!waiting && !conversations.isEmpty());
        if (waiting) {
            config.getPrompt().disableAll();
        } else {
            refreshContent();
            config.getPrompt().refreshStateFocused();
            config.getPersist().run();
        }
    }

    /**
     * Without a provider, or after it failed, the view shows what to check; the input is usable
     * only while a provider is configured.
     */
    void refreshContent() {
        boolean available = ChatPrompts.isAvailable();
        config.getView().showMessage(available ? failure : GlobalAiHelpComposite.CONTINUE_MESSAGE);
        if (available) {
            config.getPrompt().refreshState();
            config.getPrompt().showChatPlaceholder();
        } else {
            config.getPrompt().disableAll();
        }
        config.getOnUiRefresh().run();
    }

    /** After a settings change the last failure no longer holds. */
    void refreshStatus() {
        failure = null;
        refreshContent();
    }

    void refreshContext() {
        refreshContent();
    }

    /**
     * Starts a new conversation: the provider forgets the old one and the view is emptied.
     */
    void refreshHelper() {
        ChatHistory.discard(config.getStateKey().get());
        conversations.clear();
        config.getView().onConversationsChanged(List.of());
        config.getSetInteractive().accept(false);
        config.getPersist().run();
    }

    void clearHelper() {
        refreshHelper();
    }

    /**
     * The provider forgets the conversation, so what follows does not build on another tab's
     * answers; the view keeps showing it.
     */
    void clearConversation() {
        ChatHistory.discard(config.getStateKey().get());
    }
}
