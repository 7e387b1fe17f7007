/*
 * Builds the global AI helper panel, a bordered composite holding a header, an answer panel and a
 * prompt input. Controllers for tab attachment, schema prompts, the context lock, AI requests and
 * session state are wired around these widgets. Construction needs the AI_HELPER_GLOBAL flag, and
 * parts are created in a fixed order because later controllers take earlier ones. Most public and
 * protected methods delegate to AiHelperController or the header. Session state reads and writes
 * the shared stateKey, and getInstance either restores a saved panel from the state registry or
 * builds and registers a new one.
 */
package t3.eldanex.gui.chatGPT.prompt;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppContext;
import t3.eldanex.gui.chatGPT.ChatPrompts;
import t3.eldanex.gui.chatGPT.PromptEvent;
import t3.eldanex.gui.chatGPT.history.ChatHistory;
import t3.mcp.context.AttachedTab;
import t3.mcp.tabs.TabRegistry;
import t3.utils.FeatureFlag;
import t3.utils.gui.dialogs.settings.SettingsDialog;
import t3.utils.gui.dialogs.settings.pages.SettingsPage;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.ThemeManager;
import t3.utils.settings.ai.AiProviders;
import t3.utils.settings.ai.NetworkSettings;
import t3.utils.state.ComponentState;
import t3.utils.state.StateArgs;
import t3.utils.state.StateRegistry;
import t3.utils.state.StatefulComponent;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtil;
import t3.utils.telemetry.Telemetry;

public class GlobalAiHelpComposite extends Composite
        implements t3.utils.state.StatefulComponent {

    public static final String CONTINUE_MESSAGE = "To continue, please review and correct your proxy settings and AI Helper configuration.";
    private static final String AI_HELPER_TITLE = "AI Helper";
    /**
     * Key under which getInstance looks up saved state in StateRegistry, and which getComponentKey
     * reports.
     */
    protected static final String COMPOSITE_KEY = "GlobalAiHelpComposite";
    private static final String PROMPT_REVIEW_LABEL = "Review and change prompt data";

    // ───────── Fields ─────────
    protected final Cursor handCursor = new Cursor(Display.getDefault(), SWT.CURSOR_HAND);

    /**
     * Built once in the constructor; the controllers created afterwards hold references to these
     * widgets.
     */
    protected final QueryResultPanel answerPanel;
    protected final PromptComposite promptInput;
    protected final Composite contentArea;
    protected final ConnectionTitle settingsSummary;
    /**
     * Each instance starts with its own random key, and its chat history is discarded under this
     * key on dispose. The session state can replace the key through the setter it is given, so
     * collaborators read it through a supplier.
     */
    private String stateKey = UUID.randomUUID().toString();
    protected Consumer onResult;
    protected Runnable onCloseCallback;

    /**
     * Written by the header through the setter lambda passed in its HeaderConfig.
     */
    protected boolean interactive = false;
    private AttachedSchemaPrompter promptController;
    private TabAttachmentManager attachmentManager;
    private TabAttachmentController attachmentController;
    private AiHelperHeader header;
    /**
     * Package-private, unlike the other controllers, so other classes in this package can reach
     * it.
     */
    AiHelperController aiHelper;
    private ContextLockController contextLock;
    private ChatSessionState sessionState;
    
    /**
     * Method references are stored once so that the same object reaches both the add and remove
     * calls; a fresh reference would be a different object and would not match on removal.
     */
    private final Consumer onDataChanged = (Consumer<PromptEvent>) this::onDataChangedEvent;
    private final Consumer tabClosedListener = (Consumer<UUID>) this::onTabClosed;

    @Override
    public boolean canTakeFocus() {
        return true;
    }

    @Override
    public String getComponentKey() {
        return COMPOSITE_KEY;
    }

    /**
     * This constructor restores the panel from saved state. A missing "callback" or "onClose"
     * becomes a no-op, and a missing "caller" becomes this class. The session state is created inside
     * the delegated constructor, so it is non-null by the time restoreState runs.
     */
    public GlobalAiHelpComposite(GlobalAiHelpCompositeFactory state, StateArgs args) {
        this((Composite)args.get("parent"), 
                args.get("callback") != null? (Consumer) args.get("callback") : (v) -> {},
                args.get("onClose") != null ? (Runnable) args.get("onClose") : () -> {},
                args.get("caller") != null ? args.get("caller") : GlobalAiHelpComposite.class
        );
        // Restores onto the session state that the delegated constructor has just built, after
        // every controller exists.
        sessionState.restoreState(state);
        // The panel subscribes to prompt events and drops the header's close button only when an
        // appWindow argument is present.
        attachAppWindow(args);
    }

    private void attachAppWindow(StateArgs args) {
        AppContext appWindow = (AppContext) args.get("appWindow");
        if (appWindow != null) {
            registerWindow(appWindow);
        }
    }

    /**
     * Embeds the panel in an application window: the header's close button is disposed, prompts
     * sent by the window fill the prompt input, and the subscription is removed when the panel is
     * disposed.
     */
    private void registerWindow(AppContext appWindow) {
        if (header != null) {
            header.disposeCloseButton();
        }
        appWindow.addPromptListener(onDataChanged);
        addDisposeListener(e -> appWindow.removePromptListener(onDataChanged));
    }

    /**
     * Panel for an application window: it has no result handler and no close action, and the class
     * itself serves as the caller.
     */
    public GlobalAiHelpComposite(Composite parent, AppContext appWindow) {
        this(parent, (Consumer<String>) (v) -> {}, () -> {}, GlobalAiHelpComposite.class);
        registerWindow(appWindow);
    }

    /**
     * Build order matters here. The content area comes before the header, which uses it. The
     * answer panel and prompt input come before the controllers that wrap them. The session state needs every
     * controller, and refreshContent runs last.
     */
    public GlobalAiHelpComposite(Composite parent, Consumer onResult, Runnable onClose, Object caller) {
        super(parent, SWT.NONE);
        // Checked right after super, so with the flag off the constructor throws before any child
        // widget or listener is created.
        requireFeatureFlag();
        initDisposeListener();
        this.onResult = onResult;
        this.onCloseCallback = onClose;
        initLayout();
        contentArea = createContentArea();
        settingsSummary = loadSettingsSummary();
        // The header gets its actions as callbacks for refresh, close, settings, background color
        // and setting the interactive flag.
        header = new AiHelperHeader(
                new HeaderConfig(this,
                        contentArea,
                        handCursor,
                        settingsSummary,
                        this::refreshHelper,
                        () -> onClose.run(),
                        this::openSettings,
                        this::computeBackground,
                        v -> interactive = v
                )
        );
        header.build();
        answerPanel = createAnswerPanel(caller);
        promptInput = createPromptInput();
        // The chat manager's callback uses promptController and contextLock, which are assigned
        // after this call. It is safe only because the callback runs later, and contextLock is
        // still null-checked there.
        initChatManager();
        initPromptController();
        initAiHelper();
        initContextLock();
        initSessionState();
        // Runs after the context lock exists, because its attach callback calls promptController
        // and contextLock.
        initPopup();
        registerPropertyListeners();
        refreshContent();
    }

    private void initSessionState() {
        // The session state shares stateKey through a getter and setter pair, and receives the
        // controllers plus refresh and hint callbacks.
        sessionState = new ChatSessionState(new ChatSessionStateConfig(
                promptInput, answerPanel, attachmentManager, promptController, contextLock, aiHelper,
                ()-> stateKey, (s)-> stateKey = s,
                this::refreshContent, this::runAfterRestore, this::showPromptHint));
    }

    private void initContextLock() {
        // Whenever the lock changes, the prompt hint is reset and the state is saved.
        contextLock = new ContextLockController(new ChatContext(contentArea, this, attachmentManager, promptController, () -> {
            showPromptHint();
            persistState();
        }));
        // Moving the lock widget above the prompt input puts it earlier in child order, so it lays out
        // before the prompt input.
        contextLock.getLockWidget().moveAbove(promptInput);
        // Initialized only after the widget has been moved into position.
        contextLock.initialize();
    }
    
    private void initDisposeListener() {
        // On dispose, the history for the current key is discarded, the tab-removed listener is
        // unregistered and the hand cursor is freed, since SWT resources must be disposed
        // explicitly.
        addListener(SWT.Dispose, e -> {
            ChatHistory.discard(stateKey);
            TabRegistry.getInstance().removeTabRemovedListener(this.tabClosedListener);
            handCursor.dispose();
            // initPopup may not have run when dispose fires, so the controller can still be null.
            if (attachmentController != null) {
                attachmentController.dispose();
            }
        });
    }

    private void initLayout() {
        configureLayout();
        // The border is drawn on every paint in the smooth-border theme color, with system gray as
        // the fallback.
        addPaintListener(e ->
                t3.utils.swt.SwtUtil.drawBorder(
                        e.gc, this,
                        Theme.getColor("smooth-border",
                                Display.getDefault().getSystemColor(SWT.COLOR_GRAY))));
        setBackground(Theme.getColor("primary-background", t3.utils.gui.Colors.rgb(227, 227, 227)));
        setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
    }

    private Composite createContentArea() {
        Composite area = new Composite(this, SWT.NONE);
        // A single column with zero spacing stacks the area's children vertically without gaps.
        area.setLayout(GridLayoutBuilder.create().columns(1).spacing(0, 0).build());
        area.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        return area;
    }

    private ConnectionTitle loadSettingsSummary() {
        // If the model name lookup throws, an empty name is used so the title still builds.
        String llm = "";
        try {
            llm = AiProviders.getInstance().getModelName();
        } catch (Exception e) {
            Logger.error(e);
        }
        return new ConnectionTitle(AI_HELPER_TITLE, llm);
    }

    private QueryResultPanel createAnswerPanel(Object caller) {
        // The answer panel saves through persistState and opens returned code in a tab through
        // openInTab; it starts collapsed.
        QueryResultPanel e = new QueryResultPanel(contentArea, this::persistState, this::openInTab, caller);
        e.setLayout(GridLayoutBuilder.create().build());
        e.setLayoutData(
                GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true)
                        .build());
        e.setExpanded(false);
        return e;
    }

    /**
     * The height hint is sized to five lines of input. The prompt input grabs horizontal space only.
     */
    private PromptComposite createPromptInput() {
        // createDefaultPromptInput is protected, so a subclass can supply its own input, which
        // still receives the five-line hint.
        PromptComposite promptInput = createDefaultPromptInput();
        promptInput.setLayoutData(
                GridDataBuilder.create()
                        .align(SWT.FILL, SWT.FILL)
                        .hint(SWT.DEFAULT, promptInput.computeHeightForLines(new ValueHolder(5)))
                        .grab(true, false)
                        .build());
        return promptInput;
    }
    /**
     * When the attached tab closes, schemas are cleared, the hint is reset and the state is
     * persisted. contextLock may still be null if this fires during construction.
     */
    private void initChatManager() {
        attachmentManager = new TabAttachmentManager(promptInput, (Consumer<AttachedTab>) o -> {
            promptController.clearSchemas();
            showPromptHint();
            if (contextLock != null) {
                contextLock.refreshLockWidget();
            }
            persistState();
        });
    }

    private void initPromptController() {
        // The prompter takes persistState as its update callback.
        promptController = new AttachedSchemaPrompter(contentArea, promptInput, attachmentManager, this::persistState);
    }

    private void initAiHelper() {
        // The AI helper reads stateKey and gets callbacks for saving, refreshing the title,
        // building session keys, reaching the shell, checking disposal and visibility, and
        // toggling interactivity.
        aiHelper = new AiHelperController(new AiHelperControllerConfig(
                promptInput, answerPanel,
                ()-> stateKey,
                this::persistState,
                this::onUiRefresh,
                this::buildSessionKey,
                this::getShell,
                this::isDisposed,
                this::isVisible,
                this::setInteractive
        ));
    }

    private void onDataChangedEvent(PromptEvent event) {
        // Prompts from the app window replace the input text through setPromptText, so blank
        // prompts are ignored.
        setPromptText(event.getPrompt());
    }

    private void openInTab(String code) {
        // The flag is read again on each call; when it is off, only a warning is logged and no tab
        // opens.
        if(! FeatureFlag.AI_HELPER_GLOBAL.isEnabled()) {
            Logger.warn("GlobalAiHelper: 'Change Query' triggered but feature flag is disabled.");
            return;
        }
        Logger.info("GlobalAiHelper: handling AI response for tab opening");
        GlobalAiHelper.openTabFromCode(code);
    }

    protected void configureLayout() {
        setLayout(
                GridLayoutBuilder.create()
                        .columns(1)
                        .margins(0, 0)
                        .spacing(0, 0)
                        .build());
    }

    /**
     * Restores a panel from the state saved under COMPOSITE_KEY, passing the parent and window as
     * arguments. When restore yields null, a new panel is built and registered through
     * registerState.
     */
    public static GlobalAiHelpComposite getInstance(Composite parent, AppContext appWindow) {
        requireFeatureFlag();
        ComponentState s = StateRegistry.getInstance().getState(COMPOSITE_KEY);
        StateArgs args = new StateArgs("parent", parent, "appWindow", appWindow);
        GlobalAiHelpComposite c = (GlobalAiHelpComposite) StatefulComponent.restore(GlobalAiHelpComposite.class, s, args);
        if (c == null) {
            c = new GlobalAiHelpComposite(parent, appWindow);
            c.registerState();
        }
        return c;
    }
    
    public static String getSubordinateStateKey() {
        return "globalAiHelpComposite";
    }

    /**
     * Changes to either the network settings or the AI provider settings end in onSettingsChanged.
     */
    private void registerPropertyListeners() {
        NetworkSettings.getInstance().addPropertyChangeListener(
                (e) -> onSettingsChanged(),
                this);
        AiProviders.getInstance().addPropertyChangeListener(
                (e) -> onSettingsChanged(),
                this);
    }

    private void onSettingsChanged() {
        // A null model name becomes an empty suffix, and any exception is logged rather than
        // thrown back from the listener.
        try {
            if (settingsSummary != null) {
                String s = AiProviders.getInstance().getModelName();
                settingsSummary.setSuffix(s != null ? s : "");
            }
            refreshContent();
            refreshStatus();
        } catch (Exception e) {
            Logger.error("Exception during execution of property change listener of AISettingsStore");
            Logger.error(e);
        }

    }
    
    public void refreshHelper() {
        aiHelper.refreshHelper();
    }
    
    /**
     * The key is the context prefix plus tab, schema and lock context, so any change in these
     * yields a different key. contextLock can be null before initContextLock runs.
     */
    protected String buildSessionKey() {
        return ChatPrompts.getContextPrefix(GlobalAiHelpComposite.class)
                + promptController.buildTabContext()
                + promptController.buildSchemaContext()
                + (contextLock != null ? contextLock.buildContextPrompt() : "");
    }

    private void clearPromptState() {
        // Passed to the embedded prompt input as its clear callback.
        promptController.onPromptRequested();
    }
    
    protected PromptComposite createDefaultPromptInput() {
        // The review label is the same one that showPromptHint writes back into the input's attach
        // label.
        return new EmbeddedPromptComposite(this, contentArea, this::sendPrompt, this::persistState, this::clearPromptState, PROMPT_REVIEW_LABEL);
    }
    
    private void initPopup() {
        attachmentController = new TabAttachmentController(promptInput, getShell(),
                tab -> {
                    // differs is true when nothing was attached or the tab id changed. For
                    // example, attaching tab A while tab B is attached clears B's schemas, but
                    // choosing A again keeps them.
                    boolean differs = attachmentManager.getAttachedTab() == null || !attachmentManager.getAttachedTab().tabId().equals(tab.tabId());
                    attachmentManager.setAttachedTab(tab);
                    if (differs) {
                        promptController.clearSchemas();
                    }
                    if (contextLock != null) {
                        // Choosing a tab by hand stops the context lock from following.
                        contextLock.stopFollowing();
                    }
                    // A schema scan for the newly attached tab is scheduled before the hint and
                    // lock widget refresh.
                    promptController.scheduleSchemaScan();
                    showPromptHint();
                    if (contextLock != null) {
                        contextLock.refreshLockWidget();
                    }
                    persistState();
                },
                id -> onTabClosed(id),
                this::detachTab
        );
        // initialize runs before registerListener.
        attachmentController.initialize();
        attachmentController.registerListener();
        // Key presses are routed to handleKeyPress and text changes to onPromptTextChanged.
        promptInput.setKeyFilter((Function<KeyEvent, Boolean>) this::handleKeyPress);
        promptInput.setCompletionSource(this::onPromptTextChanged);
        showPromptHint();
    }
    private static void requireFeatureFlag() {
        if (!FeatureFlag.AI_HELPER_GLOBAL.isEnabled()) {
            throw new IllegalStateException("GlobalAiHelpComposite requires "
                    + "AI_HELPER_GLOBAL"
                    + " feature flag to be enabled.");
        }
    }

    private void onTabClosed(UUID tabId) {
        // Ignored while the app is closing or while the panel or input is disposed, so tabs
        // closing at shutdown do not touch disposed widgets.
        if (isUnavailable()) return;
        attachmentManager.onTabClosed(tabId);
    }

    /**
     * A null AppContext counts as not closing. Also unavailable when this panel or the prompt input is
     * disposed.
     */
    private boolean isUnavailable() {
        AppContext app = AppContext.getInstance();
        boolean windowDisposed = app != null && app.isClosing();
        return windowDisposed || isDisposed() || t3.utils.swt.SwtUtil.isDisposed(promptInput);
    }

    private void resetChatState() {
        attachmentManager.attachWithRetry();
    }

    private boolean handleKeyPress(KeyEvent event) {
        // false is returned until initPopup has created the controller.
        if (attachmentController == null) {
            return false;
        }
        return attachmentController.handleKey(event, this::sendPrompt);
    }

    private void onPromptTextChanged() {
        // Does nothing until initPopup has created the controller.
        if (attachmentController == null) return;
        attachmentController.onTextChanged(attachmentManager.getAttachedTab());
    }

    private void detachTab() {
        attachmentManager.detach();
    }

    private void showPromptHint() {
        promptInput.setAttachLabel(PROMPT_REVIEW_LABEL);
    }

    protected void setInteractive(boolean interactive) {
        // Only the header's new-conversation control reflects the value; the interactive field
        // itself is set through the header's own callback.
        if (header != null) {
            header.setNewConversationEnabled(interactive);
        }
    }

    public void clearHelper() {
        aiHelper.clearHelper();
    }

    /**
     * Null, empty or whitespace-only text is ignored. The update is run in the UI thread, and the
     * prompt input is checked again there because it may be disposed before the runnable runs.
     */
    public void setPromptText(String text) {
        if (StringUtils.isBlank(text)) return;
        t3.utils.swt.SwtUtil.runOnUiThread(() -> {
            if (SwtUtil.isDisposed(promptInput)) return;
            promptInput.setText(text);
            promptInput.updateButtons();
            promptInput.focusInput();
        });
    }

    private void refreshStatus() {
        aiHelper.refreshStatus();
    }

    private void onUiRefresh() {
        if (header != null) {
            header.refreshTitle();
        }
    }

    public void setSelectedIndex(int index) {
        answerPanel.setSelectedIndex(index);
    }
    
    /**
     * Returns false when there is no header.
     */
    public boolean activateUndocked() {
        if (header != null) {
            return header.activateUndocked();
        }
        return false;
    }

    protected void setUndockedWindow(UndockedWindow window) {
        if(header != null) {
            header.setUndockHandler(window);
        }
    }

    private void openSettings() {
        // A telemetry event naming this class's source is logged before the AI helper settings
        // page opens.
        Telemetry.INSTANCE.logAiHelperSettingsOpened(ChatPrompts.getSourceName(GlobalAiHelpComposite.class));
        SettingsDialog.open(getShell(), SettingsPage.AIHELPER);
    }
    
    protected void refreshContent() {
        // Called last in construction, by the session state and after each settings change.
        aiHelper.refreshContent();
    }
        
   protected void sendPrompt() {
       aiHelper.sendPrompt();
   }

   protected Color computeBackground() {
        Color base = Theme.getColor("primary-background", t3.utils.gui.Colors.rgb(227, 227, 227));
        // In dark themes each channel is raised by 6, so a base of (30,30,30) becomes (36,36,36);
        // in light themes the channel values stay as they are, for example the default
        // (227,227,227).
        int d = ThemeManager.INSTANCE.isDark() ? 6 : 0;
        return t3.utils.gui.Colors.rgbColor(
                base.getRed() + d,
                base.getGreen() + d,
                base.getBlue() + d
        );
    }

    /**
     * Captures the session state. getLaunchSettings returns this same object to the registry.
     */
    public GlobalAiHelpCompositeFactory getLaunchConfig() {
        return sessionState.captureState();
    }

    @Override
    public ComponentState getLaunchSettings() {
        return getLaunchConfig();
    }
}
