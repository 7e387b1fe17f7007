package t3.eldanex.gui.chatGPT.prompt;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Composite;

import lombok.Value;

/**
 * What the AI Helper header is built with: where it goes, its title and its actions.
 */
@Value
class HeaderConfig {
    Composite container;
    Composite parentComposite;
    Cursor cursor;
    ConnectionTitle titleState;
    Runnable onNewConversation;
    Runnable onClose;
    Runnable onOpenSettings;
    Supplier<Color> backgroundSupplier;
    Consumer<Boolean> onDockChanged;
}
