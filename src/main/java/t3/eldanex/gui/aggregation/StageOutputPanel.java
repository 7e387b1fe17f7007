/*
 * Shows the output area of an aggregation stage or pipeline: a header bar with a title, an
 * out-of-date warning and an optional toggle button, above one content control that is swapped
 * between states. showEmpty installs a RunStatusPanel, showPlaceholder a TimestampPanel stamped
 * with the run start, and showResults a CursorMenuPanel holding the rows. Each of these records
 * the new OutputState, disposes the previous content, relayouts and asks the controller to refresh
 * its view. Paging and row limit from an earlier docs view are cached so a new result view keeps
 * them. setUpToDate tints the header when results go stale.
 */
package t3.eldanex.gui.aggregation;

import com.mongodb.client.MongoCursor;

import java.time.Duration;
import java.time.LocalDateTime;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.eldanex.gui.AppContext;
import t3.utils.connman.ConnectionHandle;
import t3.utils.docsprefs.DocsSettings;
import t3.utils.docsprefs.paging.DocsPage;
import app.utils.docsview.DocsViewPanel;
import t3.utils.docsview.results.ResultsDocsPanel;
import t3.utils.events.ChangeEvent;
import t3.utils.gui.Colors;
import t3.utils.gui.icons.SliderDotImages;
import t3.utils.gui.icons.SliderDotState;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.ThemeColors;
import t3.utils.gui.theming.ThemeManager;
import t3.utils.resultset.model.ResultSetModel;
import t3.utils.swt.ControlFactory;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtil;
import t3.utils.swt.data.DataSource;

public class StageOutputPanel extends Composite {
    
    /**
     * Starts as Empty; each show method overwrites it, and setUpToDate reads it to skip the stale
     * tint on an empty view.
     */
    private OutputState state = OutputState.Empty;
    /**
     * Set by setUpToDate to the inverse of its argument; on an Empty view it can be true without
     * any tint being shown.
     */
    protected boolean outOfDate;
    /**
     * SWT.NONE means no toggle button; SWT.UP, DOWN, LEFT or RIGHT picks the toggle icon, and any
     * other value leaves the button without an image.
     */
    protected int mode;
    protected Runnable onRerun;
    protected Runnable onCancel;
    protected StageController controller;
    protected StageEntry stage;
    /**
     * Row limit and page copied from the last DocsViewPanel content by captureCounts; zero and
     * null mean nothing was captured, and the values persist until the next capture overwrites
     * them.
     */
    protected int cachedRowLimit;
    protected DocsPage cachedDocsPage;
    
    protected Composite headerBar;
    protected Label titleLabel;
    protected Label warningIcon;
    protected Label warningLabel;
    
    /**
     * The single swapped control below the header; each show method disposes the old one before
     * creating its replacement.
     */
    protected Composite content;
    
    /**
     * Title foreground as first created; setEnabled restores it and uses it as the dark theme's
     * fallback text colour.
     */
    protected Color defaultTitleColor;
    
    protected ToolItem toggleItem;
    protected ToolBar toolBar;

    /**
     * Set by showPlaceholder and used as the start time of the next result view; it stays null if
     * results arrive without a placeholder first.
     */
    protected LocalDateTime lastRunTime;

    private DataSource dataSource;

    public StageOutputPanel(Composite parent, StageController controller, StageEntry stage, int mode, Runnable onRerun,
            Runnable onCancel, DataSource dataSource) {
        super(parent, SWT.NONE);
        this.controller = controller;
        this.stage = stage;
        this.onRerun = onRerun;
        this.onCancel = onCancel;
        this.mode = mode;
        this.dataSource = dataSource;
        // All fields are assigned before build, which reads mode for the header layout and
        // controller for showEmpty.
        build();
    }

    protected void applyLayout() {
        setLayout(GridLayoutBuilder.create().build());
    }
    
    protected void build() {
        applyLayout();
        
        headerBar = new Composite(this, SWT.NONE);
        headerBar.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.TOP).grab(true, false).build());
        // Three columns hold the title, warning icon and warning text; a fourth is added for the
        // tool bar when mode is not SWT.NONE.
        headerBar.setLayout(GridLayoutBuilder.create().margins(5, 5, 5, 6).spacing(0, 0).columns(mode == SWT.NONE ? 3 : 4).build());
        
        headerBar.addPaintListener(evt -> SwtUtil.paintFrame(evt.gc, headerBar, false, true, false, false));
        
        titleLabel = new Label(headerBar, SWT.NONE);
        titleLabel.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        defaultTitleColor = titleLabel.getForeground();
        
        warningIcon = new Label(headerBar, SWT.NONE);
        warningIcon.setLayoutData(GridDataBuilder.create().align(SWT.CENTER, SWT.CENTER).grab(false, false).build());
        warningIcon.setImage(SliderDotImages.getImage(SliderDotState.Warning));
        warningIcon.setAlignment(SWT.CENTER);
        // Hidden until setUpToDate(false) marks a non-empty view stale.
        warningIcon.setVisible(false);
        
        warningLabel = new Label(headerBar, SWT.NONE);
        warningLabel.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(false, false).build());
        warningLabel.setAlignment(SWT.CENTER);

        if (mode != SWT.NONE) {
            toolBar = (ToolBar) ControlFactory.INSTANCE.create(headerBar);
            toolBar.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).build());
            toggleItem = new ToolItem(toolBar, SWT.PUSH);
            toggleItem.setImage(getToggleImage());
            toggleItem.addSelectionListener(new ToggleListener(this));
        }
        
        // Deferred to the event loop after construction returns; applyBackground checks isDisposed
        // because the panel may be gone by then.
        Display.getDefault().asyncExec(() -> {
            applyBackground(getDefaultColor());
        });
        
        showEmpty(controller.getConnection());
        setUpToDate(true);
    }
    
    private Image getToggleImage() {
        // Example: mode SWT.LEFT gives the CollapseLeft image. SWT.NONE falls through to null,
        // which build never requests because it makes no toggle in that case.
        switch (mode) {
        case SWT.UP:
            return SliderDotImages.getImage(SliderDotState.CollapseUp);
        case SWT.DOWN:
            return SliderDotImages.getImage(SliderDotState.ExpandDown);
        case SWT.LEFT:
            return SliderDotImages.getImage(SliderDotState.CollapseLeft);
        case SWT.RIGHT:
            return SliderDotImages.getImage(SliderDotState.ExpandRight);
        }
        return null;
    }

    public void setMode(int mode) {
        this.mode = mode;
        // toggleItem exists only when the panel was built with a mode other than SWT.NONE, so
        // switching mode later cannot add a button.
        if (toggleItem != null) {
            toggleItem.setImage(getToggleImage());
        }
    }
    
    @Override
    public void setEnabled(boolean b) {
        // Disabled titles use the system inactive title colour. Enabled ones use the theme "text"
        // colour in a dark theme, and otherwise the original colour. content must already exist,
        // as it does once build has run.
        if (!b) {
            titleLabel.setForeground(getDisplay().getSystemColor(SWT.COLOR_TITLE_INACTIVE_FOREGROUND));
        }
        else if (ThemeManager.INSTANCE.isDark()) {
            titleLabel.setForeground(Theme.getColor("text", defaultTitleColor));
        }
        else {
            titleLabel.setForeground(defaultTitleColor);
        }
        content.setEnabled(b);
    }
    
    /**
     * Show a blank view, to indicate that no results are loaded.
     */
    public void showEmpty(ConnectionHandle connection) {
        if (isDisposed()) {
            return;
        }

        state = OutputState.Empty;
        // Brings the header back too, so no out-of-date tint or warning stays over the empty view.
        setUpToDate(true);
        
        // Saves paging from a results view before it is disposed, so a later showResults can reuse
        // it.
        captureCounts();
        if (!SwtUtil.isDisposed(content)) {
            content.dispose();
        }
        
        RunStatusPanel statusPanel = new RunStatusPanel(this, onRerun);
        statusPanel.setMessage(getHeaderText());
        statusPanel.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        content = statusPanel;
        
        layout(true, true);
        // Each show method ends this way, asking the controller to refresh only after the new
        // content is laid out.
        controller.refreshView();
    }
    
    /**
     * Replaces the content with a TimestampPanel marked with the current time and wired to the
     * cancel callback passed in here, not to the onCancel field.
     */
    public void showPlaceholder(ConnectionHandle connection, Runnable onCancel) {
        if (!SwtUtil.isDisposed(content)) {
            content.dispose();
        }
        
        state = OutputState.ExecutionPlaceholder;
        
        captureCounts();
        TimestampPanel timestampPanel = new TimestampPanel(this, onCancel);
        content = timestampPanel;
        content.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        
        // Stored so showResults can use the same instant as the start of the run's timing.
        lastRunTime = LocalDateTime.now();
        timestampPanel.setTime(lastRunTime);
        
        layout(true, true);
        controller.refreshView();
    }
    
    /**
     * Only a DocsViewPanel content is read; for any other content the cached values stay as they
     * were.
     */
    private void captureCounts() {
        if (content instanceof DocsViewPanel) {
            DocsViewPanel docsView = (DocsViewPanel) content;
            cachedRowLimit = docsView.getRowLimit();
            cachedDocsPage = docsView.getPage();
        }
    }

    /**
     * Returns the current content only while it is a DocsViewPanel, otherwise null, so callers
     * must check.
     */
    DocsViewPanel getExecutionTab() {
        if (content instanceof DocsViewPanel) {
            return (DocsViewPanel) content;
        }
        return null;
    }

    /**
     * A call that matches the current state returns at once: upToDate true with outOfDate false,
     * or false with outOfDate true. Going stale on an Empty view only flips the flag without
     * tinting. The final relayout of the header's parent lets the shown or hidden warning take or
     * release space.
     */
    protected void setUpToDate(boolean upToDate) {
        if (upToDate != outOfDate) {
            return;
        }
        if (upToDate) {
            applyBackground(getDefaultColor());
            warningIcon.setVisible(false);
            warningLabel.setText("");
            content.setBackground(getBackgroundColor());
        }
        else if (state != OutputState.Empty) {
            applyBackground(getOutOfDateColor());
            warningIcon.setVisible(true);
            warningLabel.setText(getOutOfDateMessage());
            content.setBackground(getOutOfDateColor());
        }
        outOfDate = !upToDate;
   
        headerBar.getParent().layout(true, true);
    }
    
    /**
     * Colours every header control; the tool bar exists only when a toggle was built.
     */
    void applyBackground(Color color) {
        if (isDisposed()) {
            return;
        }
        
        headerBar.setBackground(color);
        titleLabel.setBackground(color);
        warningLabel.setBackground(color);
        warningIcon.setBackground(color);
        if (toolBar != null) {
            toolBar.setBackground(color);
        }
    }   

    /**
     * Picks paging for the new view in rising priority. First come the global DocsSettings page
     * and the connection's row limit, or the global limit when there is no connection. Values
     * cached by captureCounts override these, and the page and limit of a ResultsDocsPanel still
     * shown override everything. Example: a connection limit of 50 and a cached limit of 200 give
     * 200, but a shown results panel with limit 100 wins with 100.
     */
    public void showResults(ConnectionHandle connection, MongoCursor cursor, Duration duration,
            ResultSetModel rows, ResultSetModel totals) {
        if (isDisposed()) {
            return;
        }
        
        DocsPage page = DocsSettings.instance().getPage();
        int rowLimit;
        if (connection != null) {
            rowLimit = connection.getSettings().getRowLimit();    
        }
        else {
            rowLimit = DocsSettings.instance().getRowLimit();
        }
        
        if (cachedRowLimit > 0) {
            rowLimit = cachedRowLimit;
        }
        if (cachedDocsPage != null) {
            page = cachedDocsPage;
        }
        
        if (this.content instanceof ResultsDocsPanel) {
            ResultsDocsPanel docsPanel = (ResultsDocsPanel) this.content;
            page = docsPanel.getPage();
            rowLimit = docsPanel.getRowLimit();
        }
        
        
        // Disposed only after its page and row limit were read above.
        if (!SwtUtil.isDisposed(this.content)) {
            this.content.dispose();
        }
        
        state = OutputState.Results;
        
        // The new panel is timed from lastRunTime to now and told whether a cursor was supplied.
        StagePanelBase panel = new CursorMenuPanel(this, this, rows, totals, cursor, AppContext.getServices().getSessionStore(),
                controller, onRerun, page, rowLimit);
        panel.setDuration(duration);
        panel.getTimes().setStart(lastRunTime);
        panel.getTimes().setEnd(LocalDateTime.now());
        panel.setHeader("Output"); 
        panel.setConnection(connection);
        panel.setLayoutState(controller.getLayoutState());
        panel.setHasCursor(cursor != null);
        panel.setDataSource(dataSource);
        
        this.content = panel;
        this.content.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        layout(true, true);
        
        setUpToDate(!outOfDate);
        controller.refreshView();
    };
    
    public OutputState getState() {
        return state;
    }
    
    protected void refresh() {
        controller.refreshView();
    }

    /**
     * Does nothing here; it is a protected hook for subclasses.
     */
    protected void onEvent(ChangeEvent e) {
        
    }
    
    protected void setTitle(String text) {
        titleLabel.setText(text);
    }

    protected String getHeaderText() {
        return "";
    }
    
    /**
     * With no stage the title is "Pipeline output"; a stage numbered 3 gives "Stage 3 output".
     */
    protected String getDefaultTitle() {
        StageEntry stage = getStage();
        if (stage == null) {
            return "Pipeline output";
        }
        return "Stage " + stage.stageNum + " output";
    }
    
    /**
     * Background that setUpToDate restores on the content; here it equals the default colour.
     */
    protected Color getBackgroundColor() {
        return getDefaultColor();
    }

    protected static Color getDefaultColor() {
        return ThemeColors.defaultColor();
    }
    
    /**
     * Theme colour "out-of-date-background", with the given RGB as fallback.
     */
    protected Color getOutOfDateColor() {
        return Theme.getColor("out-of-date-background", Colors.rgb(242, 229, 189));
    }
    
    protected String getOutOfDateMessage() {
        return "Results may be out of date - please refresh to update.";
    }

    /**
     * Returns null here rather than the stage field, so getDefaultTitle gives the pipeline title
     * unless this is overridden.
     */
    protected StageEntry getStage() {
        return null;
    }
}
