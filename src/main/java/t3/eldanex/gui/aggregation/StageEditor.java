/*
 * Builds an aggregation pipeline editor and keeps its layout and pipeline in the factory's
 * preference map. The constructor reads the saved connection, run options, split state and pane
 * weights from that map, creates the StageController, builds the widgets, sets built, and only
 * then restores the stages. The operator, name and specification fields write straight into the
 * shown StageEntry, except while showStage fills them. Sash drags, orientation toggles and panel
 * collapses end in syncState, which writes the whole state back into the same map.
 */
package t3.eldanex.gui.aggregation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import t3.library.QueryStore;
import t3.library.QueryTargets;
import t3.utils.FeatureFlag;
import t3.utils.connman.ConnectionHandle;
import t3.utils.gui.TabId;
import t3.utils.gui.icons.SliderDotImages;
import t3.utils.gui.icons.SliderDotState;
import t3.utils.persist.LoadContext;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.tabs.StageTab;
import t3.utils.tabs.StageTabContext;

/**
 * The aggregation editor: the stage list with the pipeline's settings on the left, the selected
 * stage's operator and specification on the right, and under them the input and output of the
 * last run. Its layout and pipeline are kept in the preferences of its tab kind, so they come
 * back with the tab.
 */
public class StageEditor extends StageTab {

    /** The operators offered; the last item lets the user type any other. */
    static final String[] OPERATORS = { "$match", "$group", "$project", "$sort", "$limit", "$skip", "$unwind", "$lookup",
            "$addFields", "$set", "$unset", "$count", "$sortByCount", "$facet", "$bucket", "$sample", "$replaceRoot",
            "$out", "$merge", "Other operator..." };

    /**
     * Preference keys. syncState writes them, and the constructor and restoreStages read them
     * back.
     */
    static final String CONNECTION_ID = "connectionId";
    static final String DATABASE = "database";
    static final String COLLECTION = "collection";
    static final String STAGES = "stages";
    static final String SELECTED_STAGE = "selectedStage";
    static final String ALLOW_DISK_USE = "allowDiskUse";
    static final String MAX_TIME_SECONDS = "maxTimeSeconds";

    /**
     * Used when a saved pair is missing or not both positive: the editor pane gets one third of
     * the height, and input and output get equal shares.
     */
    private static final int[] DEFAULT_EDITOR_WEIGHTS = { 1, 2 };
    private static final int[] DEFAULT_RESULTS_WEIGHTS = { 1, 1 };

    final AggregationStageTabFactory factory;
    final StageController controller;

    Combo operatorCombo;
    Button toggleButton;
    Text nameText;
    Text specText;
    ToolItem runItem;
    StageListPanel listPanel;
    SettingsPanel settingsPanel;
    CommandBar commandBar;
    SashForm mainSash;
    SashForm stagesSash;
    SashForm resultsSash;
    Composite listArea;
    StageResultsPanel inputPanel;
    StageResultsPanel outputPanel;

    SplitState splitState = SplitState.Split;
    boolean horizontalResultsSplit;
    boolean resultsExpanded = true;
    /**
     * The split between input and output while neither is collapsed. It is kept while a panel is
     * collapsed, so expanding the panel brings back the share it had.
     */
    private int[] resultsWeights = DEFAULT_RESULTS_WEIGHTS;
    private StageEntry shownStage;
    /** Set while the stage's values are put into the fields, so that is not taken as an edit. */
    private boolean updating;
    /**
     * False until build returns. showStage, refreshView, syncState and the input panel's resize
     * listener do nothing before then, so nothing reads or saves the half-built widgets.
     */
    private boolean built;

    public StageEditor(AggregationStageTabFactory factory, StageTabContext context) {
        super(context);
        this.factory = factory;
        // The map is raw and holds Objects, so each value is checked with toInt, instanceof or
        // Boolean.TRUE.equals before use.
        Map prefs = factory.getPreferences();
        Object id = prefs.get(CONNECTION_ID);
        // newPreferences stores the id as a string, so it is parsed back here. A missing id gives
        // the controller a null connection id.
        controller = new StageController(this, id == null ? null : UUID.fromString(id.toString()),
                (String) prefs.get(DATABASE), (String) prefs.get(COLLECTION));
        // A missing or non-Boolean value counts as false, and a missing or non-numeric time counts
        // as 0.
        controller.getOptionsHandler().allowDiskUse = Boolean.TRUE.equals(prefs.get(ALLOW_DISK_USE));
        controller.getOptionsHandler().maxTimeSeconds = toInt(prefs.get(MAX_TIME_SECONDS), 0);
        // Side by side unless the user chose otherwise: each panel keeps the height to show documents.
        horizontalResultsSplit = !Boolean.FALSE.equals(prefs.get(AggregationStageTabFactory.HORIZONTAL_RESULTS_SPLIT));
        // The results section stays open unless the map holds an explicit false.
        resultsExpanded = !Boolean.FALSE.equals(prefs.get(AggregationStageTabFactory.RESULTS_SECTION_EXPAND_STATE));
        // An index that fromIndex does not map to a state comes back as null, and the editor then
        // starts split.
        SplitState savedSplit = SplitState.fromIndex(toInt(prefs.get(AggregationStageTabFactory.EXPAND_STATE), 0));
        splitState = savedSplit == null ? SplitState.Split : savedSplit;
        resultsWeights = weights(prefs, AggregationStageTabFactory.INPUT_WEIGHT, AggregationStageTabFactory.OUTPUT_WEIGHT,
                DEFAULT_RESULTS_WEIGHTS);

        // built is set only after build and before restoreStages. This lets the showStage(null)
        // call in restoreStages actually fill the fields.
        build(prefs);
        built = true;
        restoreStages(prefs);
        // A null collection gives the plain title, and "orders" gives "Aggregation: orders".
        context.setTitle(controller.collection == null ? "Aggregation" : "Aggregation: " + controller.collection);
        addDisposeListener(e -> controller.dispose());
    }

    /**
     * Replaces the stages with those of a pipeline written as the shell writes it.
     */
    public void setPipelineText(String text) {
        controller.setPipelineText(text);
    }

    /**
     * The preferences of a new editor on the collection.
     */
    public static Map newPreferences(ConnectionHandle connection, String database, String collection) {
        Map prefs = new HashMap();
        prefs.put(CONNECTION_ID, connection.getId().toString());
        prefs.put(DATABASE, database);
        prefs.put(COLLECTION, collection);
        return prefs;
    }

    private void build(Map prefs) {
        setLayout(GridLayoutBuilder.create().margins(0, 0).spacing(0, 0).build());
        buildToolbar();

        mainSash = new SashForm(this, SWT.VERTICAL);
        mainSash.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        stagesSash = new SashForm(mainSash, SWT.HORIZONTAL);
        listArea = new Composite(stagesSash, SWT.NONE);
        listArea.setLayout(GridLayoutBuilder.create().margins(0, 0).spacing(0, 0).build());
        listPanel = new StageListPanel(listArea, controller);
        listPanel.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        settingsPanel = new SettingsPanel(listArea, controller);
        settingsPanel.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.BOTTOM).grab(true, false).build());
        buildStageDetails(stagesSash);
        stagesSash.setWeights(1, 1);

        resultsSash = new SashForm(mainSash, horizontalResultsSplit ? SWT.HORIZONTAL : SWT.VERTICAL);
        // The name is computed once here, so both panels' suppliers return the database and
        // collection the editor was built with, for example "shop.orders".
        String source = controller.database + "." + controller.collection;
        // The arrow direction depends on splitState and horizontalResultsSplit, which the
        // constructor has already read.
        inputPanel = new StageResultsPanel(resultsSash, controller, PipelineMode.Input, getToggleMode(true), () -> source);
        outputPanel = new StageResultsPanel(resultsSash, controller, PipelineMode.Output, getToggleMode(false), () -> source);
        controller.inputPanel = inputPanel;
        controller.outputPanel = outputPanel;

        // The editor and results heights come from the saved pair when both are positive,
        // otherwise from the 1:2 default.
        mainSash.setWeights(weights(prefs, AggregationStageTabFactory.EDITOR_WEIGHT, AggregationStageTabFactory.RESULTS_WEIGHT,
                DEFAULT_EDITOR_WEIGHTS));
        // Dragging a sash resizes the first pane; its new weights are kept for the saved tab.
        listArea.addListener(SWT.Resize, e -> syncState());
        // Weights are recorded only while split. In a collapsed state the weights are derived from
        // the header size, and recording them would replace the user's split.
        inputPanel.addListener(SWT.Resize, e -> {
            if (splitState == SplitState.Split && built) {
                resultsWeights = resultsSash.getWeights();
                syncState();
            }
        });
        // A collapsed panel keeps the size of its header as the editor is resized.
        resultsSash.addListener(SWT.Resize, e -> {
            // The collapsed panel's share is computed in pixels, so it is computed again from the
            // new size.
            if (splitState != SplitState.Split) {
                applySplitState();
            }
        });
        applySplitState();
        applyResultsSection();
    }

    private void buildToolbar() {
        Composite bar = new Composite(this, SWT.NONE);
        // Two columns: the tool bar takes the free width and the toggle button sits at the right.
        bar.setLayout(GridLayoutBuilder.create().columns(2).margins(4, 2).build());
        bar.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        ToolBar toolBar = new ToolBar(bar, SWT.FLAT | SWT.RIGHT);
        toolBar.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());

        ToolItem queryItem = new ToolItem(toolBar, SWT.DROP_DOWN);
        queryItem.setText("Query");
        queryItem.setToolTipText("New query, query actions and shared queries");
        // The menu belongs to the shell rather than to this tab, which is why it is disposed by
        // hand.
        Menu queryMenu = new Menu(getShell(), SWT.POP_UP);
        QueryMenuBuilder builder = new QueryMenuBuilder(controller, FeatureFlag.TEAM_SHARING.isEnabled());
        queryMenu.addMenuListener(builder.createMenuAdapter(queryMenu));
        // The event's detail is not checked, so a click on the arrow or on the item itself opens
        // the menu. It is placed just below the item, in display coordinates.
        queryItem.addListener(SWT.Selection, e -> {
            Rectangle bounds = queryItem.getBounds();
            Point location = toolBar.toDisplay(bounds.x, bounds.y + bounds.height);
            queryMenu.setLocation(location);
            queryMenu.setVisible(true);
        });
        addDisposeListener(e -> queryMenu.dispose());

        runItem = new ToolItem(toolBar, SWT.PUSH);
        runItem.setText("Run Pipeline");
        runItem.setImage(SliderDotImages.getImage(SliderDotState.Run));
        runItem.setToolTipText("Run the whole pipeline");
        runItem.addSelectionListener(new ControllerActionListener(controller));

        ToolItem refreshItem = new ToolItem(toolBar, SWT.PUSH);
        refreshItem.setText("Refresh");
        refreshItem.setImage(SliderDotImages.getImage(SliderDotState.Refresh));
        refreshItem.setToolTipText("Run the last run again");
        refreshItem.addSelectionListener(new RefreshListener(this));

        toggleButton = new Button(bar, SWT.TOGGLE);
        toggleButton.setText("Input and Output Side by Side");
        // The toggle starts in the saved orientation: pressed means side by side.
        toggleButton.setSelection(horizontalResultsSplit);
        toggleButton.addSelectionListener(new SelectionForwardListener(this));
    }

    private void buildStageDetails(Composite parent) {
        Composite details = new Composite(parent, SWT.NONE);
        details.setLayout(GridLayoutBuilder.create().columns(2).build());

        new Label(details, SWT.NONE).setText("Operator:");
        operatorCombo = new Combo(details, SWT.DROP_DOWN);
        operatorCombo.setItems(OPERATORS);
        // Every operator is listed without scrolling.
        operatorCombo.setVisibleItemCount(OPERATORS.length);
        operatorCombo.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        operatorCombo.addSelectionListener(new DollarSelectionListener(this));
        operatorCombo.addModifyListener(e -> {
            // The last item is a label, not an operator, so choosing it never sets the stage's
            // operator. A typed operator is trimmed before it is stored.
            if (!updating && shownStage != null && !operatorCombo.getText().equals(OPERATORS[OPERATORS.length - 1])) {
                shownStage.setOperator(operatorCombo.getText().trim());
                commandBar.showStage(shownStage);
            }
        });

        new Label(details, SWT.NONE).setText("Name:");
        nameText = new Text(details, SWT.BORDER);
        nameText.setMessage("optional");
        nameText.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        nameText.addModifyListener(e -> {
            if (!updating && shownStage != null) {
                // An empty name is stored as null, and showStage turns null back into an empty
                // field.
                shownStage.setStageName(nameText.getText().isEmpty() ? null : nameText.getText());
                commandBar.showStage(shownStage);
            }
        });

        specText = new Text(details, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        specText.setFont(JFaceResources.getTextFont());
        specText.setLayoutData(GridDataBuilder.fillDefaults().span(2, 1).grab(true, true).create());
        specText.addModifyListener(e -> {
            if (!updating && shownStage != null) {
                // The specification is stored exactly as typed, without trimming.
                shownStage.setSpecification(specText.getText());
                commandBar.showStage(shownStage);
            }
        });

        commandBar = new CommandBar(details, controller);
        commandBar.setLayoutData(GridDataBuilder.fillDefaults().span(2, 1).grab(true, false).create());
    }

    private void restoreStages(Map prefs) {
        List<StageEntry> restored = new ArrayList<>();
        Object saved = prefs.get(STAGES);
        // A missing value or anything other than a List gives an empty pipeline.
        if (saved instanceof List) {
            LoadContext loadContext = new LoadContext(factory.getType());
            for (Object value : (List) saved) {
                // Each stage number is its 1-based position: the third saved entry gets 3.
                restored.add(restoreStage((Map<String, Object>) value, restored.size() + 1, loadContext));
            }
        }
        // Read first: setting the stages writes the preferences again.
        int selected = Math.min(toInt(prefs.get(SELECTED_STAGE), 0), restored.size() - 1);
        controller.setStages(restored);
        // Marked unmodified only after setStages, so restoring a saved pipeline does not count as
        // an edit.
        controller.setModified(false);
        controller.selectStageAt(selected);
        // With no stages, the fields are cleared and the details are disabled.
        if (restored.isEmpty()) {
            showStage(null, false);
        }
    }

    /**
     * A stage that cannot be read is kept, disabled and marked, with what could be read of it.
     */
    private static StageEntry restoreStage(Map<String, Object> map, int stageNum, LoadContext loadContext) {
        // Any RuntimeException from reading the saved map leads to the fallback below. Only the
        // operator and specification are kept, and each is used only if it is a String.
        try {
            return new StageEntry(new SavedStage(map), loadContext);
        }
        catch (RuntimeException ex) {
            Logger.warn("A stage saved in {} cannot be read: {}", loadContext.getSource(), map);
            Object operator = map.get("operator");
            Object specification = map.get("specification");
            return StageEntry.create(stageNum, operator instanceof String ? (String) operator : StageController.DEFAULT_OPERATOR,
                    specification instanceof String ? (String) specification : "", false, false, true);
        }
    }

    /**
     * Any Number is truncated with intValue, so 2.7 gives 2. A String such as "3", or null, gives
     * the fallback.
     */
    private static int toInt(Object value, int fallback) {
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    private static int[] weights(Map prefs, String first, String second, int[] fallback) {
        int a = toInt(prefs.get(first), 0);
        int b = toInt(prefs.get(second), 0);
        // Both values must be positive. For example {3, 0}, or a missing key, gives the fallback
        // array.
        return a > 0 && b > 0 ? new int[] { a, b } : fallback;
    }

    /**
     * Puts the stage into the stage fields; the fields show only while the stage is expanded.
     */
    void showStage(StageEntry stage, boolean focus) {
        if (!built) {
            return;
        }
        shownStage = stage;
        // The setText calls fire the modify listeners, and updating makes them ignore it. The
        // finally block clears the flag even if a call throws.
        updating = true;
        try {
            operatorCombo.setText(stage == null ? "" : stage.getOperator());
            nameText.setText(stage == null || stage.getStageName() == null ? "" : stage.getStageName());
            specText.setText(stage == null ? "" : stage.getSpecification());
            commandBar.showStage(stage);
        }
        finally {
            updating = false;
        }
        boolean open = stage != null && stage.isExpanded();
        // The details composite holding the combo is disabled when no stage is shown.
        operatorCombo.getParent().setEnabled(stage != null);
        // A collapsed stage lets the list area fill the sash and hides the details. A null or
        // expanded stage shows both panes.
        stagesSash.setMaximizedControl(open || stage == null ? null : listArea);
        listPanel.refresh();
        // Focus moves only when the caller asks for it and the stage is expanded.
        if (focus && open) {
            specText.setFocus();
        }
    }

    void focusStageList() {
        listPanel.viewer.getTable().setFocus();
    }

    /**
     * The toggle button: input and output side by side, or one above the other.
     */
    void onToggle(boolean sideBySide) {
        horizontalResultsSplit = sideBySide;
        // The orientation changes the axis the header size is measured on, so the split is applied
        // again before the state is saved.
        resultsSash.setOrientation(sideBySide ? SWT.HORIZONTAL : SWT.VERTICAL);
        applySplitState();
        syncState();
    }

    /**
     * An output panel's arrow: collapses that panel to its header, or gives it its share again.
     */
    void togglePanel(StageOutputPanel panel) {
        // Panels are compared by identity, and anything other than inputPanel counts as the
        // output. Clicking the collapsed panel returns to Split, and clicking the other panel
        // collapses it instead.
        SplitState collapsed = panel == inputPanel ? SplitState.InputCollapsed : SplitState.OutputCollapsed;
        splitState = splitState == collapsed ? SplitState.Split : collapsed;
        applySplitState();
        syncState();
    }

    /**
     * The arrow points where the boundary between the panels moves when it is clicked.
     */
    private int getToggleMode(boolean input) {
        // In a side-by-side layout, an open input gives LEFT and a collapsed input gives RIGHT. An
        // open output gives RIGHT and a collapsed output gives LEFT. Stacked panels use UP and
        // DOWN the same way.
        boolean collapsed = splitState == (input ? SplitState.InputCollapsed : SplitState.OutputCollapsed);
        if (horizontalResultsSplit) {
            return input != collapsed ? SWT.LEFT : SWT.RIGHT;
        }
        return input != collapsed ? SWT.UP : SWT.DOWN;
    }

    private void applySplitState() {
        // labelToggle reads each panel's mode, so the modes are set first.
        inputPanel.setMode(getToggleMode(true));
        outputPanel.setMode(getToggleMode(false));
        labelToggle(inputPanel, splitState == SplitState.InputCollapsed);
        labelToggle(outputPanel, splitState == SplitState.OutputCollapsed);
        if (splitState == SplitState.Split) {
            resultsSash.setWeights(resultsWeights);
        }
        else {
            StageOutputPanel collapsed = splitState == SplitState.InputCollapsed ? inputPanel : outputPanel;
            Point header = collapsed.headerBar.computeSize(SWT.DEFAULT, SWT.DEFAULT);
            Point size = resultsSash.getSize();
            // The header's size along the split axis, at least 1 pixel, so the weight is never 0.
            int small = Math.max(horizontalResultsSplit ? header.x : header.y, 1);
            int total = (horizontalResultsSplit ? size.x : size.y) - resultsSash.getSashWidth();
            // Before the first layout there is no size yet; the header then gets a small share.
            int[] weights = { small, total > small ? total - small : small * 20 };
            // When the output is collapsed, the small share goes last.
            resultsSash.setWeights(splitState == SplitState.InputCollapsed ? weights : new int[] { weights[1], weights[0] });
        }
        resultsSash.layout(true, true);
    }

    /**
     * The arrow as text too, for themes whose icons do not show it.
     */
    private static void labelToggle(StageOutputPanel panel, boolean collapsed) {
        String arrow;
        // The case labels are the four directions getToggleMode returns. Any other mode gets the
        // last arrow.
        switch (panel.mode) {
        case SWT.UP:
            arrow = "\u25b2";
            break;
        case SWT.DOWN:
            arrow = "\u25bc";
            break;
        case SWT.LEFT:
            arrow = "\u25c0";
            break;
        default:
            arrow = "\u25b6";
        }
        panel.toggleItem.setText(arrow);
        panel.toggleItem.setToolTipText(collapsed ? "Expand this panel" : "Collapse this panel");
        // The header is laid out again because its size may change with the text.
        panel.headerBar.layout(true, true);
    }

    void showOutput(boolean show) {
        resultsExpanded = show;
        // Showing the results also opens a collapsed output, so the output is visible. Hiding the
        // results leaves splitState as it is.
        if (show && splitState == SplitState.OutputCollapsed) {
            splitState = SplitState.Split;
            applySplitState();
        }
        applyResultsSection();
    }

    private void applyResultsSection() {
        // On the controller's results tab, the results fill the editor whatever resultsExpanded
        // says.
        if (controller.tab == TabId.RESULTS_TAB) {
            mainSash.setMaximizedControl(resultsSash);
        }
        else {
            mainSash.setMaximizedControl(resultsExpanded ? null : stagesSash);
        }
    }

    void refreshView() {
        if (!built || isDisposed()) {
            return;
        }
        listPanel.refresh();
        // The Run Pipeline item follows controller.canExecute each time the view is refreshed.
        runItem.setEnabled(controller.canExecute());
        applyResultsSection();
    }

    public void refreshOutputs() {
        controller.rerun();
    }

    /**
     * Writes the layout and the pipeline into the tab kind's preferences, which are saved with
     * the open tabs.
     */
    void syncState() {
        if (!built || isDisposed()) {
            return;
        }
        Map prefs = factory.getPreferences();
        // A null connection id leaves the previously saved id in place.
        if (controller.getConnectionId() != null) {
            prefs.put(CONNECTION_ID, controller.getConnectionId().toString());
        }
        prefs.put(DATABASE, controller.database);
        prefs.put(COLLECTION, controller.collection);
        List<Map<String, Object>> saved = new ArrayList<>();
        // Each stage is saved as the map of its document, in pipeline order.
        controller.getStages().forEach(stage -> saved.add(stage.toDocument().toMap()));
        prefs.put(STAGES, saved);
        StageEntry selected = controller.getSelectedStage();
        // When nothing is selected, 0 is saved; restoreStages clamps the value when reading it
        // back.
        prefs.put(SELECTED_STAGE, selected == null ? 0 : selected.getIndex());
        prefs.put(ALLOW_DISK_USE, controller.getOptionsHandler().allowDiskUse);
        prefs.put(MAX_TIME_SECONDS, controller.getOptionsHandler().maxTimeSeconds);

        // The editor and results heights are saved only while neither pane is maximized, so a
        // maximized view keeps the last saved pair.
        if (mainSash.getMaximizedControl() == null) {
            int[] editorWeights = mainSash.getWeights();
            prefs.put(AggregationStageTabFactory.EDITOR_WEIGHT, editorWeights[0]);
            prefs.put(AggregationStageTabFactory.RESULTS_WEIGHT, editorWeights[1]);
        }
        // resultsWeights is saved rather than the sash's current weights, so a collapsed panel's
        // header share is never saved.
        prefs.put(AggregationStageTabFactory.INPUT_WEIGHT, resultsWeights[0]);
        prefs.put(AggregationStageTabFactory.OUTPUT_WEIGHT, resultsWeights[1]);
        prefs.put(AggregationStageTabFactory.EXPAND_STATE, SplitState.getIndex(splitState));
        prefs.put(AggregationStageTabFactory.RESULTS_SECTION_EXPAND_STATE, resultsExpanded);
        prefs.put(AggregationStageTabFactory.HORIZONTAL_RESULTS_SPLIT, horizontalResultsSplit);
    }

    boolean confirmClear() {
        // An empty pipeline is cleared without asking.
        return controller.getStages().isEmpty()
                || MessageDialog.openConfirm(getShell(), "Clear Pipeline", "Remove all stages of the pipeline?");
    }

    /**
     * Stores the pipeline under a name the user gives.
     */
    void saveQuery(QueryStore store) {
        QueryRef query = controller.getCurrentQuery();
        if (query == null) {
            return;
        }
        // The suggested name is the query's own name, or the default query's name when it has
        // none.
        String initial = query.getName() != null ? query.getName() : QueryRef.getDefault().getName();
        // The validator returns a message for a blank name, which keeps OK disabled until a name
        // is typed.
        InputDialog dialog = new InputDialog(getShell(), "Save Query", "Name of the query:", initial,
                text -> text.isBlank() ? "A name is required" : null);
        if (dialog.open() != Window.OK) {
            return;
        }
        try {
            // The name is trimmed, so "  top  " is saved as "top". Only an IOException is caught
            // and reported here.
            store.put(QueryTargets.toTarget(query).withName(dialog.getValue().trim()));
        }
        catch (IOException ex) {
            Logger.error(ex, "Cannot save the query");
            MessageDialog.openError(getShell(), "Save Query", "The query cannot be saved: " + ex.getMessage());
        }
    }
}
