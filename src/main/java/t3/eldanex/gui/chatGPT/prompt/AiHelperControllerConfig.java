package t3.eldanex.gui.chatGPT.prompt;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Shell;

import lombok.Value;

/**
 * What the AI Helper controller works with: the prompt and the answer view, and suppliers of the
 * panel's current state.
 */
@Value
class AiHelperControllerConfig {
    PromptComposite prompt;
    QueryResultPanel view;
    Supplier<String> stateKey;
    Runnable persist;
    Runnable onUiRefresh;
    Supplier<String> sessionContext;
    Supplier<Shell> shell;
    BooleanSupplier isDisposed;
    BooleanSupplier isVisible;
    Consumer<Boolean> setInteractive;
}
