/*
 * Builds an SWT panel that edits the MCP server's auto-start flag and port, and shows the server's
 * live state and URL with start, stop and restart controls. The constructor creates the widgets,
 * fills them from McpConfig, subscribes to McpServerManager "status" and "error" events, then
 * paints the current state. Server actions run on new named threads, and their results reach the
 * panel only through those events, each passed to SwtUtil.runSafely with this panel. Port
 * keystrokes are filtered as they are typed, but only Apply writes the port to McpConfig.
 */
package t3.utils.connman.mcp;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.mcp.server.McpServerLookup;
import t3.mcp.server.McpServerManager;
import t3.mcp.server.ServerState;
import t3.utils.ClipboardUtil;
import t3.utils.NamedThread;
import t3.utils.config.mcp.McpConfig;
import t3.utils.swt.SwtUtil;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.GridDataBuilder;
import t3.utils.gui.translation.labels.DeferredLabelHost;
import t3.utils.gui.icons.SliderDotState;
import t3.utils.gui.icons.SliderDotImages;

/**
 * Settings panel for MCP (Model Context Protocol) server configuration.
 * Provides controls for starting the server on startup, configuring the port,
 * starting, stopping and restarting the server, and viewing its status and URL.
 */
public class McpSettingsPanel extends Composite {

	/**
	 * Assigned inside a label-host supplier, so it holds a widget only once the host has run that
	 * supplier; every reader guards it with SwtUtil.isDisposed.
	 */
	private Button autoStartCheckbox;
	private Text portText;
	private Label statusIconLabel;
	private Label statusTextLabel;
	private Label urlLabel;
	private Button copyUrlButton;
	private Button startStopButton;
	private Button restartButton;
	private Button applyButton;

	/**
	 * Creates the MCP settings panel.
	 *
	 * @param parent the parent composite
	 * @param labelHost the host that registers the translatable labels
	 */
	public McpSettingsPanel(Composite parent, DeferredLabelHost labelHost) {
		super(parent, SWT.NONE);

		// Order matters: loadSettings, registerListeners and refreshStatus all read widgets that
		// initLayout creates, and refreshStatus paints the state before any event arrives.
		initLayout(labelHost);
		loadSettings();
		registerListeners();
		refreshStatus();
		// Lays out this panel and all its descendants, so rows are sized for the texts that
		// loadSettings and refreshStatus just set.
		layout(true, true);
	}

	/**
	 * Children go into the content composite in creation order: title, checkbox, port row, status
	 * rows, then the control row.
	 */
	private void initLayout(DeferredLabelHost labelHost) {
		// Fill parent
		setLayout(GridLayoutBuilder.create().margins(0, 0).build());
		setLayoutData(GridDataBuilder.create().grab(true, true).build());

		// Content composite
		var content = new Composite(this, SWT.NONE);
		content.setLayoutData(GridDataBuilder.create().grab(true, false).build());
		content.setLayout(GridLayoutBuilder.create()
			.spacing(5, 5)
			.margins(SWT.DEFAULT, 20)
			.build());

		// Title
		labelHost.addLabel(() -> {
			var title = new Label(content, SWT.NONE);
			title.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
			var original = "Configure the local MCP server";
			title.setText(original);
			// The supplier returns the untranslated text with the widget that shows it, so the
			// host can register the widget under that text.
			return new Pair<>(original, title);
		});

		// Enable checkbox
		labelHost.addLabel(() -> {
			this.autoStartCheckbox = new Button(content, SWT.CHECK);
			var original = "Start local MCP server on startup";
			this.autoStartCheckbox.setText(original);
			return new Pair<>(original, this.autoStartCheckbox);
		});

		createPortRow(content, labelHost);
		createStatusAndUrlRows(content, labelHost);
	}

	private void createPortRow(Composite parent, DeferredLabelHost labelHost) {
		Composite row = new Composite(parent, SWT.NONE);
		row.setLayoutData(GridDataBuilder.create().grab(true, false).indent(-2, 0).build());
		row.setLayout(GridLayoutBuilder.create()
			.columns(3)
			.margins(10, 0)
			.spacing(2, 4)
			.build());

		labelHost.addLabel(() -> {
			var label = new Label(row, SWT.NONE);
			var original = "MCP server port:";
			label.setText(original);
			return new Pair<>(original, label);
		});

		this.portText = new Text(row, SWT.BORDER);
		this.portText.setLayoutData(GridDataBuilder.createDefault()
			.hint(80, SWT.DEFAULT)
			.build());
		this.portText.setToolTipText("Valid ports: 1-65535");
		// Setting doit to false cancels the keystroke or paste, so the field can only hold an
		// empty string or something Integer.parseInt accepts.
		this.portText.addVerifyListener(
			event -> event.doit = this.isValidPortEdit(event));
		// Runs on every text change, including the setText in loadSettings, so Apply is
		// re-evaluated as the user types.
		this.portText.addModifyListener(
			event -> this.updateApplyButton());

		this.applyButton = new Button(row, SWT.PUSH);
		this.applyButton.setText("Apply");
		this.applyButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> this.applyPort()));
	}

	private void createStatusAndUrlRows(Composite parent, DeferredLabelHost labelHost) {
		createStatusRows(parent, labelHost);
		createControlRow(parent);
	}

	private void createStatusRows(Composite parent, DeferredLabelHost labelHost) {
		Composite statusComposite = new Composite(parent, SWT.NONE);
		statusComposite.setLayoutData(GridDataBuilder.create().grab(true, false).indent(-2, 0).build());
		statusComposite.setLayout(GridLayoutBuilder.create()
			.columns(2)
			.margins(6, 4)
			.spacing(2, 4)
			.build());

		createStatusRow(statusComposite, labelHost);
		createUrlRow(statusComposite, labelHost);
	}

	private void createStatusRow(Composite statusComposite, DeferredLabelHost labelHost) {
		labelHost.addLabel(() -> {
			var label = new Label(statusComposite, SWT.NONE);
			var original = "Status:";
			label.setText(original);
			return new Pair<>(original, label);
		});

		Composite statusHolder = new Composite(statusComposite, SWT.NONE);
		statusHolder.setLayoutData(GridDataBuilder.create().grab(true, false).build());
		statusHolder.setLayout(GridLayoutBuilder.create()
			.columns(2)
			.margins(4, 0)
			.build());

		this.statusIconLabel = new Label(statusHolder, SWT.NONE);
		this.statusIconLabel.setLayoutData(GridDataBuilder.createDefault().hint(16, SWT.DEFAULT).build());

		this.statusTextLabel = new Label(statusHolder, SWT.NONE);
		this.statusTextLabel.setLayoutData(GridDataBuilder.create().grab(true, false).build());
	}

	private void createUrlRow(Composite statusComposite, DeferredLabelHost labelHost) {
		labelHost.addLabel(() -> {
			var label = new Label(statusComposite, SWT.NONE);
			var original = "URL:";
			label.setText(original);
			return new Pair<>(original, label);
		});

		Composite urlHolder = new Composite(statusComposite, SWT.NONE);
		urlHolder.setLayoutData(GridDataBuilder.createDefault().build());
		urlHolder.setLayout(GridLayoutBuilder.create()
			.columns(2)
			.margins(6, 0)
			.build());

		this.urlLabel = new Label(urlHolder, SWT.NONE);
		this.urlLabel.setLayoutData(GridDataBuilder.createDefault().build());

		this.copyUrlButton = new Button(urlHolder, SWT.PUSH);
		this.copyUrlButton.setText("Copy URL");
		this.copyUrlButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> this.copyUrl()));
	}

	/**
	 * Copies whatever refreshStatus last displayed, which can be the URL derived from the
	 * configured port; the button is enabled only while the server is RUNNING.
	 */
	private void copyUrl() {
		if (SwtUtil.isDisposed(this.urlLabel)) {
			return;
		}
		var url = this.urlLabel.getText();
		if (url == null || url.isEmpty()) {
			return;
		}
		ClipboardUtil.copyToClipboard(url);
	}

	private void createControlRow(Composite parent) {
		Composite controlComposite = new Composite(parent, SWT.NONE);
		controlComposite.setLayoutData(GridDataBuilder.create().grab(true, false).build());
		controlComposite.setLayout(GridLayoutBuilder.create()
			.columns(2)
			.margins(6, 0)
			.build());

		this.startStopButton = new Button(controlComposite, SWT.PUSH);
		this.startStopButton.setText("Start");
		this.startStopButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> this.onStartStopClicked()));

		this.restartButton = new Button(controlComposite, SWT.PUSH);
		this.restartButton.setText("Restart");
		this.restartButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> this.restartServer()));
	}

	/**
	 * Reads the state at click time. Any state other than RUNNING starts the server, but
	 * updateButtons disables this button during STARTING and STOPPING, so in practice STOPPED or
	 * ERROR leads to a start.
	 */
	private void onStartStopClicked() {
		var mgr = McpServerManager.getInstance();
		if (mgr.getState() == ServerState.RUNNING) {
			this.stopServer();
		} else {
			this.startServer();
		}
	}

	/**
	 * Both handlers ignore the event payload and re-read the whole state from the manager.
	 */
	private void registerListeners() {
		var mgr = McpServerManager.getInstance();
		mgr.addListener("status", e -> SwtUtil.runSafely(this, this::refreshStatus), this);
		mgr.addListener("error", e -> SwtUtil.runSafely(this, this::refreshStatus), this);
	}

	/**
	 * The call runs on a new thread so the click handler returns at once. Success or failure is
	 * seen only through the status and error listeners.
	 */
	private void startServer() {
		runInThread("mcp-start", () -> McpServerManager.getInstance().start());
	}

	private void stopServer() {
		runInThread("mcp-stop", () -> McpServerManager.getInstance().stop());
	}

	private void restartServer() {
		runInThread("mcp-restart", () -> McpServerManager.getInstance().restart());
	}

	/**
	 * The thread is started and not joined; its reference is dropped.
	 */
	private static void runInThread(String threadName, Runnable action) {
		var thread = new NamedThread(action, threadName);
		thread.start();
	}

	/**
	 * Returns early once the status label is gone. updateStatus and updateButtons each re-check
	 * their own widgets, because they can be disposed separately.
	 */
	private void refreshStatus() {
		if (SwtUtil.isDisposed(this.statusTextLabel)) {
			return;
		}
		var mgr = McpServerManager.getInstance();
		var state = mgr.getState();
		this.updateStatus(state, mgr);
		this.updateButtons(state);
	}

	private void updateStatus(ServerState state, McpServerManager mgr) {
		if (this.isStatusDisposed()) {
			return;
		}

		// For example, ERROR with the message "port in use" gives "Error: port in use"; ERROR with
		// a null message gives just "Error".
		var text = describeState(state, mgr.getErrorMessage());
		this.statusTextLabel.setText(text);
		this.statusIconLabel.setImage(stateImage(state));

		// Fall back to the URL derived from the configured port
		var url = mgr.getUrl();
		// applyPort does not refresh the status, so after Apply with no URL from the manager, the
		// new configured port's URL appears on the next refresh.
		if (url == null) {
			url = McpServerLookup.lookup(McpConfig.getInstance().getPort()).getUrl();
		}
		this.urlLabel.setText(url);
		// The URL text changes length, so its holder and the rows around it must lay out again:
		// laying out the holder alone leaves it at its old width and clips the Copy URL button.
		this.urlLabel.requestLayout();

		if (!SwtUtil.isDisposed(this.copyUrlButton)) {
			this.copyUrlButton.setEnabled(state == ServerState.RUNNING);
		}
	}

	/**
	 * The switch covers every ServerState constant and has no default, so adding a constant causes
	 * a compile error here until it is handled.
	 */
	private String describeState(ServerState state, String errorMessage) {
		return switch (state) {
			case RUNNING -> "Running";
			case STARTING -> "Starting...";
			case STOPPING -> "Stopping...";
			case ERROR -> errorMessage != null ? "Error: " + errorMessage : "Error";
			case STOPPED -> "Stopped";
		};
	}

	/**
	 * Running shows the enabled dot, transitions show the neutral dot, and both error and stopped
	 * show the disabled dot.
	 */
	private Image stateImage(ServerState state) {
		var sliderState = switch (state) {
			case RUNNING -> SliderDotState.SliderDotEnabled;
			case STARTING, STOPPING -> SliderDotState.SliderDot;
			case ERROR, STOPPED -> SliderDotState.SliderDotDisabled;
		};
		return SliderDotImages.getImage(sliderState);
	}

	/**
	 * RUNNING gives "Stop" with both buttons enabled. STARTING or STOPPING gives "Start" with both
	 * disabled. STOPPED or ERROR gives "Start" enabled and Restart disabled.
	 */
	private void updateButtons(ServerState state) {
		if (this.isButtonsDisposed()) {
			return;
		}
		var transitioning = (state == ServerState.STARTING) || (state == ServerState.STOPPING);
		var running = state == ServerState.RUNNING;
		this.startStopButton.setText(running ? "Stop" : "Start");
		this.startStopButton.setEnabled(!transitioning);
		// "Start" and "Stop" differ in width, so the row is laid out again to resize the button.
		this.startStopButton.getParent().layout();
		this.restartButton.setEnabled(running && !transitioning);
	}

	/** @return true if the status label, icon or URL label has been disposed */
	private boolean isStatusDisposed() {
		return SwtUtil.isDisposed(this.statusTextLabel)
			|| SwtUtil.isDisposed(this.statusIconLabel)
			|| SwtUtil.isDisposed(this.urlLabel);
	}

	/** @return true if the start/stop or restart button has been disposed */
	private boolean isButtonsDisposed() {
		return SwtUtil.isDisposed(this.startStopButton)
			|| SwtUtil.isDisposed(this.restartButton);
	}

	/**
	 * A VerifyEvent describes replacing the range start to end with event.text. With "80" and "8"
	 * typed at the end (start=2, end=2), the result "808" passes; "80a" fails. Clearing the field
	 * gives "", which passes. "-5" and "99999" also pass here, and the 1-65535 range is checked
	 * only in isPortValid.
	 */
	private boolean isValidPortEdit(VerifyEvent event) {
		var currentText = this.portText.getText();
		var newText = currentText.substring(0, event.start) + event.text + currentText.substring(event.end);
		return newText.isEmpty() || isInteger(newText);
	}

	private boolean isInteger(String text) {
		try {
			Integer.parseInt(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Checks whether the port text field contains a valid port number (1-65535).
	 *
	 * @return true if the port is valid, false otherwise
	 */
	public boolean isPortValid() {
		if (SwtUtil.isDisposed(this.portText)) {
			return true;
		}
		var text = this.portText.getText().trim();
		if (text.isEmpty()) {
			return false;
		}
		try {
			var port = Integer.parseInt(text);
			return port >= 1 && port <= 65535;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Checks whether the entered port differs from the port the server is running on.
	 * Returns false if no running port is known.
	 *
	 * @return true if the port has been changed and a restart is needed
	 */
	public boolean isPortChanged() {
		var runningPort = McpServerManager.getInstance().getRunningPort();
		if (runningPort == -1) {
			return false;
		}
		return this.getPort() != runningPort;
	}

	/**
	 * Invalid input saves nothing and selects the field for correction. A valid port is only
	 * stored: the running server is not restarted.
	 */
	private void applyPort() {
		if (!this.isPortValid()) {
			this.focusPortField();
			return;
		}
		McpConfig.getInstance().setPort(this.getPort());
		this.updateApplyButton();
	}

	/**
	 * With 3000 stored: "3000" disables Apply, "3001" enables it, "70000" differs but is invalid
	 * so it disables Apply, and an empty field falls back to 3000 so it disables Apply.
	 */
	private void updateApplyButton() {
		if (SwtUtil.isDisposed(this.applyButton)) {
			return;
		}
		var configPort = McpConfig.getInstance().getPort();
		var currentPort = this.getPort();
		this.applyButton.setEnabled(currentPort != configPort && this.isPortValid());
	}

	/**
	 * The final updateApplyButton call sets the button even when portText is disposed and no
	 * modify event fires.
	 */
	private void loadSettings() {
		if (!SwtUtil.isDisposed(this.autoStartCheckbox)) {
			this.autoStartCheckbox.setSelection(McpConfig.getInstance().getAutoStart());
		}
		if (!SwtUtil.isDisposed(this.portText)) {
			this.portText.setText(String.valueOf(McpConfig.getInstance().getPort()));
		}
		this.updateApplyButton();
	}

	/** @return true if the auto-start checkbox is selected */
	public boolean getAutoStartEnabled() {
		if (SwtUtil.isDisposed(this.autoStartCheckbox)) {
			return false;
		}
		return this.autoStartCheckbox.getSelection();
	}

	/** @return the entered port, or the stored port if the field is disposed, empty or not a number */
	public int getPort() {
		if (SwtUtil.isDisposed(this.portText)) {
			return McpConfig.getInstance().getPort();
		}
		var text = this.portText.getText().trim();
		if (text.isEmpty()) {
			return McpConfig.getInstance().getPort();
		}
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return McpConfig.getInstance().getPort();
		}
	}

	/** Refreshes the panel display (status, port, and checkbox state). */
	public void refresh() {
		this.loadSettings();
		this.refreshStatus();
	}

	/** Focuses and selects the contents of the port text field. */
	public void focusPortField() {
		if (!SwtUtil.isDisposed(this.portText)) {
			this.portText.setFocus();
			this.portText.selectAll();
		}
	}
}
