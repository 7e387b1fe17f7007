package t3.eldanex.gui.chatGPT.prompt;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Widget;

import lombok.Getter;

/**
 * What the context lock works with: where its bar goes, the panel whose disposal ends it, the
 * tab attachment, and the AI Helper controller whose conversation a change of tab clears.
 */
@Getter
class ChatContext {
    private final Composite lockParent;
    private final Widget tabWidget;
    private final TabAttachmentManager tabAttachmentManager;
    private final AiHelperController helperSession;
    private final Runnable onChange;

    /**
     * From here on the owner's controller offers the MCP tools of the attached tab's connection.
     */
    ChatContext(Composite lockParent, GlobalAiHelpComposite owner, TabAttachmentManager tabs, AttachedSchemaPrompter prompter,
            Runnable onChange) {
        this.lockParent = lockParent;
        this.tabWidget = owner;
        this.tabAttachmentManager = tabs;
        this.helperSession = owner.aiHelper;
        this.onChange = onChange;
        helperSession.setConnectionId(() -> tabs.getAttachedTab() == null ? null : tabs.getAttachedTab().connectionId());
    }
}
