/*
 * Shows the controller's stages in a single-column TableViewer, with a tool bar above it, and
 * passes every action to the StageController. Selection flows both ways. A user selection calls
 * controller.selectStageAt, while refresh pushes the controller's selection into the viewer with
 * selecting set, so that change is not sent back. The output menu and each row's context menu are
 * built when they open: the first by controller.fillOutputMenu, the second by StageRowContext
 * after the old items are disposed.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.gui.icons.SliderDotImages;
import t3.utils.gui.icons.SliderDotState;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * The pipeline's stages in order, one row each, with a tool bar to add, run, step through and
 * edit them, and the output menu. Each row has its own context menu.
 */
class StageListPanel extends Composite {

    final StageController controller;
    final TableViewer viewer;
    final ToolItem dropdown;
    /**
     * True while refresh sets the viewer's selection, so the selection listener ignores that
     * change.
     */
    private boolean selecting;

    StageListPanel(Composite parent, StageController controller) {
        super(parent, SWT.NONE);
        this.controller = controller;
        setLayout(GridLayoutBuilder.create().margins(0, 0).spacing(0, 0).build());

        ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
        toolBar.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        ToolItem add = new ToolItem(toolBar, SWT.PUSH);
        add.setText("Add");
        add.setToolTipText("Add a stage after the selected one");
        add.addListener(SWT.Selection, e -> controller.addStage());
        ToolItem run = new ToolItem(toolBar, SWT.PUSH);
        run.setText("Run");
        run.setImage(SliderDotImages.getImage(SliderDotState.Run));
        run.setToolTipText("Run the pipeline up to the selected stage");
        run.addSelectionListener(new RunStageListener(this));
        ToolItem next = new ToolItem(toolBar, SWT.PUSH);
        next.setText("Next");
        next.setToolTipText("Select the next stage");
        next.addSelectionListener(new NextStageListener(this));
        ToolItem edit = new ToolItem(toolBar, SWT.PUSH);
        edit.setText("Edit");
        edit.setToolTipText("Edit the selected stage");
        edit.addSelectionListener(new StageEditListener(this));
        dropdown = new ToolItem(toolBar, SWT.DROP_DOWN);
        dropdown.setText("Output");
        dropdown.setToolTipText("Show the output; the arrow opens more actions");
        // The menu belongs to the shell, not to this panel, so it is disposed with the panel by
        // hand.
        Menu menu = new Menu(getShell(), SWT.POP_UP);
        // The menu is filled on SWT.Show, just before it appears, so it reflects the controller's
        // state at that moment.
        menu.addListener(SWT.Show, e -> controller.fillOutputMenu(menu));
        dropdown.addSelectionListener(new MenuDropdownListener(this, toolBar, menu));
        addDisposeListener(e -> menu.dispose());

        Composite tableArea = new Composite(this, SWT.NONE);
        tableArea.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        tableArea.setLayout(new FillLayout());
        // Single selection, so the first selected element is the only one.
        viewer = new TableViewer(tableArea, SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.BORDER);
        TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
        column.setLabelProvider(new DelegatingStyledCellLabelProvider(new StageLabelProvider(this)));
        Table table = viewer.getTable();
        // The one column fills the table.
        tableArea.addListener(SWT.Resize, e -> column.getColumn().setWidth(Math.max(table.getClientArea().width, 100)));
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        // setInput is called once; later changes reach the table through refresh.
        viewer.setInput(controller.getStages());
        viewer.addSelectionChangedListener(e -> {
            StageEntry stage = getSelectedStage();
            // Skipped while refresh sets the selection, when nothing is selected, and when the
            // stage is already the controller's selection. This keeps the two from calling each
            // other in a loop.
            if (!selecting && stage != null && stage != controller.getSelectedStage()) {
                controller.selectStageAt(stage.getIndex());
            }
        });
        viewer.addDoubleClickListener(e -> controller.editStage(getSelectedStage()));
        table.addKeyListener(new StageKeyListener(this));

        Menu rowMenu = new Menu(table);
        // The old items are disposed each time the menu opens. With no stage selected, the menu
        // stays empty.
        rowMenu.addListener(SWT.Show, e -> {
            for (org.eclipse.swt.widgets.MenuItem item : rowMenu.getItems()) {
                item.dispose();
            }
            StageEntry stage = getSelectedStage();
            if (stage != null) {
                new StageRowContext(this, stage).fillMenu(rowMenu);
            }
        });
        table.setMenu(rowMenu);
    }

    /**
     * Null when no stage is selected.
     */
    StageEntry getSelectedStage() {
        return (StageEntry) ((IStructuredSelection) viewer.getSelection()).getFirstElement();
    }

    /**
     * Delete removes the stage, Enter runs up to it, space turns it on or off.
     */
    void handleKey(KeyEvent e) {
        StageEntry stage = getSelectedStage();
        if (stage == null) {
            return;
        }
        // Delete removes the stage. Enter or keypad Enter runs up to it. Space flips its enabled
        // flag. Other keys do nothing.
        if (e.keyCode == SWT.DEL) {
            controller.removeStage(stage);
        }
        else if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
            controller.runStage(stage);
        }
        else if (e.character == ' ') {
            controller.setStageEnabled(stage, !stage.isEnabled());
        }
    }

    /**
     * Shows the stages as they are now, with the controller's selection.
     */
    void refresh() {
        if (isDisposed()) {
            return;
        }
        viewer.refresh();
        StageEntry selected = controller.getSelectedStage();
        selecting = true;
        try {
            // Passing true scrolls the selected row into view. With no controller selection, the
            // viewer's selection is cleared.
            viewer.setSelection(selected == null ? StructuredSelection.EMPTY : new StructuredSelection(selected), true);
        }
        finally {
            selecting = false;
        }
    }
}
