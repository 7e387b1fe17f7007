/*
 * An immutable holder: Lombok's @Value makes each of the eleven fields private and final and
 * generates getters and an all-arguments constructor, so every collaborator is fixed once the
 * config is built.
 */
package t3.eldanex.gui.chatGPT.prompt;

import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.Value;

/**
 * What ChatSessionState saves and restores the AI Helper panel's chat state through.
 */
@Value
class ChatSessionStateConfig {
    PromptComposite prompt;
    QueryResultPanel chatViewListener;
    TabAttachmentManager tabAttachment;
    AttachedSchemaPrompter promptDataInfo;
    ContextLockController followTabControl;
    AiHelperController conversationStore;
    Supplier<String> sessionIdSupplier;
    Consumer<String> sessionIdConsumer;
    Runnable sessionRestoredAction;
    Consumer<Runnable> uiExecutor;
    Runnable postRestoreHook;
}
