/*
 * Drives the AI Helper docked in the main window against an in-memory MongoDB server and a local
 * stub AI provider, both started fresh for each test. Setup points the settings home at a
 * temporary folder and saves the stub as an OpenAI-style provider before the AppContext is built,
 * and teardown undoes these steps in reverse. Tests find the helper among the shell's controls and
 * send prompts through ask, which pumps the SWT event loop until the helper accepts input again.
 * Dialogs are closed through closeDialogOf.
 */
package t3.eldanex.gui.chatGPT.prompt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.eldanex.gui.AppContext;
import app.eldanex.gui.CollectionTab;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import stubs.AiProviderStub;
import t3.mcp.tabs.TabRegistry;
import t3.utils.SettingsPaths;
import t3.utils.connman.ConnectionHandle;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.model.ConnectionDefinition;
import t3.utils.settings.ai.AiProvider;
import t3.utils.settings.ai.AiProviders;

/** The AI Helper docked in the main window: asking, applying an answer, pushed prompts, restore, failures. */
class GlobalAiHelperTest {

    /**
     * Used as the settings home, so everything the app and AiProviders write during a test lands
     * in a per-test folder.
     */
    @TempDir
    Path home;
    /**
     * All SWT work runs on this thread, and every wait below pumps this display.
     */
    Display display = Display.getDefault();
    /**
     * MongoDB kept in memory; bound in start and shut down in stop.
     */
    MongoServer server = new MongoServer(new MemoryBackend());
    AiProviderStub provider;
    AppContext app;

    @BeforeEach
    void start() throws Exception {
        // Set first, so the provider saved below and the window built after it both use the
        // temporary folder.
        System.setProperty(SettingsPaths.HOME_PROPERTY, home.toString());
        // bind() starts the server and returns its address; its port forms the URI handed to the
        // stub provider.
        String uri = "mongodb://127.0.0.1:" + server.bind().getPort();
        provider = new AiProviderStub(0, uri);
        provider.start();
        // Registers the stub's address with a "/v1" base path, the model name "stub-model" and an
        // empty key.
        AiProviders.getInstance().save(AiProvider.OPENAI, "http://127.0.0.1:" + provider.getPort() + "/v1", "stub-model", "");
        // Built last, after the provider settings exist.
        app = new AppContext(display);
    }

    @AfterEach
    void stop() {
        // Disposes every shell, dialogs included, so the next test's AppContext starts without
        // leftover windows.
        for (Shell shell : display.getShells()) shell.dispose();
        // Closes connections opened through ConnectionManager, such as the one the first test
        // opens.
        ConnectionManager.getInstance().getConnections().forEach(ConnectionHandle::close);
        provider.stop();
        server.shutdownNow();
        System.clearProperty(SettingsPaths.HOME_PROPERTY);
    }

    /**
     * Polls the condition for up to 10 seconds. When no event is pending, it schedules a 20 ms
     * no-op timer so that display.sleep wakes up and the condition is checked again, instead of
     * sleeping until the next OS event. The final assert makes a timeout fail with "timed out".
     */
    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                display.timerExec(20, () -> { });
                display.sleep();
            }
        }
        assertTrue(condition.getAsBoolean(), "timed out");
    }

    /**
     * Returns the first GlobalAiHelpComposite among the current main shell's controls; get()
     * throws if there is none.
     */
    static GlobalAiHelpComposite helper() {
        return (GlobalAiHelpComposite) AiHelperViewTest.controls(AppContext.getShell())
                .filter(c -> c instanceof GlobalAiHelpComposite).findFirst().get();
    }

    /**
     * After sendPrompt, sending must be blocked at once; the wait ends when canSend is true again,
     * once the answer or the failure has been handled.
     */
    void ask(GlobalAiHelpComposite helper, String question) {
        helper.promptInput.setText(question);
        helper.sendPrompt();
        assertFalse(helper.aiHelper.canSend());
        waitFor(() -> helper.aiHelper.canSend());
    }

    /** The dialog shown while the task runs is closed; its title is returned. */
    String closeDialogOf(Runnable task) {
        // A one-element array, so the timer lambda can hand the title back.
        String[] title = {null};
        // The timer fires 200 ms later on the same display. If the task blocks inside a dialog's
        // own event loop, the timer still runs there. It closes each visible shell that has a
        // parent, meaning a dialog over the main window, and records its title.
        display.timerExec(200, () -> {
            for (Shell s : display.getShells()) {
                if (s.getParent() != null && s.isVisible()) {
                    title[0] = s.getText();
                    s.close();
                }
            }
        });
        task.run();
        waitFor(() -> title[0] != null);
        return title[0];
    }

    @Test
    void answerAppliedOpensQueryInCollectionTabAndConversationIsRestored() throws Exception {
        // Connection definition as JSON with a random id, pointing at the in-memory server's port.
        String json = "[{\"id\": \"" + UUID.randomUUID() + "\", \"name\": \"Shop\", \"host\": \"127.0.0.1\", \"port\": "
                + server.getLocalAddress().getPort() + "}]";
        ConnectionHandle connection = ConnectionManager.getInstance().open(ConnectionDefinition.load(new StringReader(json)).get(0));
        // Of the three orders, only lamp (120) and desk (340) have a total over 100.
        connection.getDatabase("shop").getCollection("orders").insertMany(java.util.List.of(
                new Document("item", "lamp").append("total", 120), new Document("item", "pen").append("total", 3),
                new Document("item", "desk").append("total", 340)));
        GlobalAiHelpComposite helper = helper();
        ask(helper, "show orders with total over 100");
        String answer = helper.aiHelper.getConversations().get(0).answer();
        assertTrue(answer.contains("db.orders.find({total: {$gt: 100}})"), answer);
        // Exactly one question-and-answer pair is shown after one ask.
        assertEquals(1, helper.answerPanel.getShownConversations().size());

        // Sorting by total descending with limit 1 leaves only desk (340), so the tab must show
        // the range "Documents 1-1".
        GlobalAiHelper.openTabFromCode("db.orders.find({total: {$gt: 100}}).sort({total: -1}).limit(1)");
        // Waits until the active tab is a CollectionTab whose status reports that single document.
        waitFor(() -> app.getEditorArea().getActiveTab() instanceof CollectionTab tab && tab.getStatus().startsWith("Documents 1-1 "));
        assertEquals("desk", ((CollectionTab) app.getEditorArea().getActiveTab()).getDocsPanel().getDocuments().get(0).resolveValue("item"));

        // Unsent text is typed before closing, so the restored window must bring back the prompt
        // box contents as well.
        helper.promptInput.setText("and the pens?");
        AppContext.getShell().close();
        // Empties the shared tab registry, as a fresh process would start.
        TabRegistry.getInstance().update(java.util.List.of(), null); // as in a new run
        // A new AppContext on the same display reads back what the closed window saved.
        app = new AppContext(display);
        GlobalAiHelpComposite restored = helper();
        // Waits instead of asserting at once, giving the restored panel event-loop turns to show
        // the one earlier conversation.
        waitFor(() -> restored.answerPanel.getShownConversations().size() == 1);
        assertEquals("and the pens?", restored.promptInput.getRawText());
        // The collection tab the helper followed is not open again, so its attachment is dropped.
        waitFor(() -> AiHelperViewTest.controls(restored).anyMatch(c -> c instanceof Label l
                && l.getParent() instanceof TabLockBar && l.getText().equals("No active tab")));
    }

    @Test
    void poppedOutHelperFitsTheScreen() {
        // Puts the pointer 5 pixels inside the bottom-right corner of the primary monitor, where a
        // window opened at the pointer would overflow.
        Rectangle screen = display.getPrimaryMonitor().getBounds();
        display.setCursorLocation(screen.x + screen.width - 5, screen.y + screen.height - 5);
        // Searches every toolbar in the main shell for the item labelled "Pop Out".
        ToolItem pop = AiHelperViewTest.controls(AppContext.getShell()).filter(c -> c instanceof ToolBar)
                .flatMap(c -> java.util.Arrays.stream(((ToolBar) c).getItems())).filter(i -> i.getText().equals("Pop Out")).findFirst().get();
        // Fires the selection listeners directly, with no real click.
        pop.notifyListeners(SWT.Selection, new Event());
        Rectangle window = pop.getParent().getShell().getBounds();
        assertEquals("Pop In", pop.getText());
        // Rectangle.contains excludes x+width and y+height, so the last pixel checked is width-1
        // and height-1. Both corners must lie on the screen.
        assertTrue(screen.contains(window.x, window.y) && screen.contains(window.x + window.width - 1, window.y + window.height - 1), window + " on " + screen);
    }

    @Test
    void popOutAndPopInKeepHelperOpen() {
        int[] closed = {0};
        // A separate composite built directly on the main shell; its third argument counts close
        // callbacks.
        GlobalAiHelpComposite helper = new GlobalAiHelpComposite(AppContext.getShell(), v -> { }, () -> closed[0]++, this);
        ToolItem pop = AiHelperViewTest.toolItem(helper, "Pop Out");
        pop.notifyListeners(SWT.Selection, new Event());
        assertEquals("Pop In", pop.getText());
        // Once popped out, the toolbar lives in a shell other than the main one.
        assertTrue(pop.getParent().getShell() != AppContext.getShell());
        pop.notifyListeners(SWT.Selection, new Event());
        assertEquals("Pop Out", pop.getText());
        assertEquals(AppContext.getShell(), pop.getParent().getShell());
        // Neither popping out nor popping back in counts as closing the helper.
        assertEquals(0, closed[0]);
    }

    @Test
    void applyWithoutConnectionShowsDialog() {
        // No connection is opened in this test, so applying code must raise the "No Active
        // Connection" dialog.
        assertEquals("No Active Connection", closeDialogOf(() -> GlobalAiHelper.openTabFromCode("db.orders.find({})")));
    }

    @Test
    void pushedPromptFillsBox() {
        app.pushPrompt("In the collection orders of the database shop, ");
        // The pushed text must be in the box right away, with no event pumping.
        assertEquals("In the collection orders of the database shop, ", helper().promptInput.getRawText());
    }

    @Test
    void failingProviderShowsMessageAndInputStaysUsable() {
        // Stopping the stub before asking makes the request fail.
        provider.stop();
        GlobalAiHelpComposite helper = helper();
        ask(helper, "anything there?");
        // The failure shows a message that starts with CONTINUE_MESSAGE, the editor stays enabled,
        // and no conversation is recorded.
        assertTrue(helper.answerPanel.getMessage().startsWith(GlobalAiHelpComposite.CONTINUE_MESSAGE));
        assertTrue(helper.promptInput.getEditor().isEnabled());
        assertTrue(helper.aiHelper.getConversations().isEmpty());
    }
}
