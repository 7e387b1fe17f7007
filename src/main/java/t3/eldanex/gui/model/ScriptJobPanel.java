/*
 * Builds the editor panel for one script job: a button row, a single-selection table of
 * NumberedUnit rows, a folder with one tab of editable script per unit, and a read-only output
 * area. The job is loaded once in the constructor. Rows, tabs and listeners are made together in
 * show, after the unit is in the job, so row i, tab i and the i-th unit stay aligned. Table
 * selection drives the tab and the output, and a tab picked by the user selects its row. Script
 * edits and target changes are saved through ScriptJobStore, and failures are only logged.
 */
package t3.eldanex.gui.model;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.labels.StyledUnitLabelProvider;
import t3.eldanex.gui.labels.TargetPathLabelProvider;
import t3.eldanex.gui.labels.UnitNumberLabelProvider;
import t3.utils.connman.ConnectionManager;
import t3.utils.export.ExportContainer;
import t3.utils.export.source.ExportSource;
import t3.utils.gui.Tabs;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.tabs.TabContainer;
import t3.utils.tabs.TabPanel;
import t3.utils.tree.CollectionNode;

/**
 * Shows one ScriptJob: a table of its units (number, source, target), one tab per unit holding
 * its script, and the description and export results of the units. Every change is saved.
 */
public class ScriptJobPanel extends TabPanel implements Tabs.TabFolderControl {
    private final ScriptJobTab tab;
    private final ScriptJob job;
    /**
     * Rows in table order; the list is also the viewer's input, so adding to it and refreshing
     * shows new units.
     */
    private final List<NumberedUnit> rows = new ArrayList<>();
    private final TableViewer viewer;
    private final CTabFolder unitFolder;
    private final Text output;

    public ScriptJobPanel(TabContainer container, ScriptJobTab tab) {
        super(container);
        this.tab = tab;
        this.job = load(tab);
        setLayout(GridLayoutBuilder.create().columns(1).build());

        Composite buttons = new Composite(this, SWT.NONE);
        buttons.setLayout(new RowLayout());
        addButton(buttons, "Add Unit", this::addUnit);
        addButton(buttons, "Set Target...", this::chooseTarget);
        addButton(buttons, "Export", this::export);

        // SWT.SINGLE keeps at most one row selected, which getSelected and chooseTarget rely on.
        viewer = new TableViewer(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
        viewer.getTable().setHeaderVisible(true);
        viewer.getTable().setLinesVisible(true);
        viewer.getTable().setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).hint(SWT.DEFAULT, 120).build());
        addColumn("#", 40, new UnitNumberLabelProvider());
        // Only the delegating provider draws the styled source text.
        addColumn("Source", 280, new DelegatingStyledCellLabelProvider(new StyledUnitLabelProvider()));
        addColumn("Target", 380, new TargetPathLabelProvider());
        ColumnViewerToolTipSupport.enableFor(viewer);
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        // Selection changes from the table, including the ones set in code below, update the unit
        // tab and the output text.
        viewer.addSelectionChangedListener(event -> showSelected());

        unitFolder = new CTabFolder(this, SWT.BORDER);
        unitFolder.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        unitFolder.addListener(SWT.Selection, event -> selectRowOf(unitFolder.getSelection()));
        output = new Text(this, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.WRAP);
        output.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).hint(SWT.DEFAULT, 90).build());

        // Stored units get their rows and tabs in order before the viewer receives its input, and
        // the first row is selected so a tab and description show from the start.
        for (ScriptUnit unit : (List<ScriptUnit>) job.getUnits()) {
            show(unit);
        }
        viewer.setInput(rows);
        if (!rows.isEmpty()) {
            viewer.setSelection(new StructuredSelection(rows.get(0)));
        }
        container.setTitle(tab.getSource() != null ? "Script Job: " + new SourcePathText(tab.getSource()).describe() : "Script Job");
    }

    private static ScriptJob load(ScriptJobTab tab) {
        try {
            // A null from the store means no saved job; that case and a read failure both yield a
            // new empty job with the tab's id, so load always returns a job.
            ScriptJob saved = ScriptJobStore.load(tab.getJobId());
            if (saved != null) {
                return saved;
            }
        } catch (IOException | RuntimeException e) {
            Logger.error(e, "Cannot read script job {}", tab.getJobId());
        }
        return new ScriptJob(tab.getJobId());
    }

    private static void addButton(Composite parent, String text, Runnable action) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.addListener(SWT.Selection, event -> action.run());
    }

    private void addColumn(String title, int width, CellLabelProvider labelProvider) {
        TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
        column.getColumn().setText(title);
        column.getColumn().setWidth(width);
        column.setLabelProvider(labelProvider);
    }

    public ScriptJob getJob() {
        return job;
    }

    public TableViewer getViewer() {
        return viewer;
    }

    public String getOutput() {
        return output.getText();
    }

    /**
     * Adds a unit for the collection selected in the connection tree, else for the tab's own
     * collection. Its target starts as a file in the job's folder.
     */
    public NumberedUnit addUnit() {
        CollectionNode selected = ConnectionManager.getInstance().getSelectedCollection();
        ExportSource source = selected != null ? ScriptJobTab.sourceOf(selected) : tab.getSource();
        if (source == null) {
            MessageDialog.openInformation(getShell(), "Add Unit", "Select a collection in the connection tree first.");
            return null;
        }
        ScriptUnit unit = ScriptUnit.create(null, source);
        // Numbers continue from the row count, so with three rows the new unit is 4 and its
        // default target is "4" plus the unit's file extension in the job folder.
        unit.setUnitNumber(rows.size() + 1);
        Path target = ScriptJobStore.getJobFolder(job.getJobId()).resolve(unit.getUnitNumber() + unit.getFileExtension());
        unit.setTarget(new ScriptTarget(new ExportContainer(ExportContainer.FILE, target.toString())));
        job.getUnits().add(unit);
        NumberedUnit row = show(unit);
        // The unit joins the job before changed(), so the save includes it and the refresh shows
        // the new row.
        changed();
        viewer.setSelection(new StructuredSelection(row));
        return row;
    }

    private NumberedUnit show(ScriptUnit unit) {
        NumberedUnit row = new NumberedUnit(unit.getUnitNumber(), unit);
        CTabItem item = new CTabItem(unitFolder, SWT.NONE);
        item.setText("Unit " + row.getNumber());
        item.setData(row);
        Text script = new Text(unitFolder, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        script.setText(unit.getScript() != null ? unit.getScript() : "");
        // Every modification writes the script back into the unit and saves the whole job.
        script.addListener(SWT.Modify, event -> {
            unit.setScript(script.getText());
            save();
        });
        item.setControl(script);
        row.setTabItem(item);
        // Paths the unit reports during export are appended to the output under this row's number.
        unit.addListener(path -> output.append("Unit " + row.getNumber() + ": prepared " + path + "\n"));
        rows.add(row);
        return row;
    }

    private NumberedUnit getSelected() {
        // Null when nothing is selected; the viewer is single-select, so the first element is the
        // only one.
        return (NumberedUnit) ((IStructuredSelection) viewer.getSelection()).getFirstElement();
    }

    private void showSelected() {
        NumberedUnit row = getSelected();
        if (row != null) {
            unitFolder.setSelection(row.getTabItem());
            output.setText(row.getUnit().describe() + "\n");
        }
    }

    private void selectRowOf(CTabItem item) {
        // The identity check against the current row avoids resetting the table selection, and
        // with it the output text, when the tab already matches.
        if (item != null && item.getData() != getSelected()) {
            viewer.setSelection(new StructuredSelection(item.getData()));
        }
    }

    @Override
    public boolean selectPreviousTab() {
        return selectUnit(unitFolder.getSelectionIndex() - 1);
    }

    @Override
    public boolean selectNextTab() {
        return selectUnit(unitFolder.getSelectionIndex() + 1);
    }

    /** Selects the unit at that index; false past either end, so the outer folder moves instead. */
    private boolean selectUnit(int index) {
        if (index < 0 || index >= unitFolder.getItemCount()) {
            return false;
        }
        // Selecting the row rather than the tab lets the table listener move the tab and refresh
        // the output.
        viewer.setSelection(new StructuredSelection(unitFolder.getItem(index).getData()));
        return true;
    }

    private void chooseTarget() {
        NumberedUnit row = getSelected();
        if (row == null) {
            return;
        }
        FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
        dialog.setText("Target File of Unit " + row.getNumber());
        // The unit's own extension is offered first, with all files as the fallback filter.
        dialog.setFilterExtensions(new String[] {"*" + row.getUnit().getFileExtension(), "*.*"});
        String path = dialog.open();
        if (path != null) {
            setTarget(row, path);
        }
    }

    /**
     * A target whose folder cannot be written is kept but marked invalid, with that folder as the
     * path the table shows.
     */
    public void setTarget(NumberedUnit row, String path) {
        ScriptTarget target = new ScriptTarget(new ExportContainer(ExportContainer.FILE, path));
        // toAbsolutePath resolves a relative path against the working directory before its parent
        // is taken.
        Path folder = Paths.get(path).toAbsolutePath().getParent();
        if (!isWritableFolder(folder)) {
            // The target is still stored, so the unit keeps the chosen path; export then skips it
            // and reports this folder.
            target.setValid(false);
            target.setInvalidPath(folder.toString());
        }
        row.getUnit().setTarget(target);
        changed();
        showSelected();
    }

    /** The folder, or the nearest of its parents that exists, must be a folder that can be written. */
    static boolean isWritableFolder(Path folder) {
        Path existing = folder;
        // Walks up to the nearest existing ancestor: for /data/new/sub where only /data exists,
        // /data is the folder checked.
        while (existing != null && !Files.exists(existing)) {
            existing = existing.getParent();
        }
        // With no existing ancestor, or when the nearest one is a plain file, the folder counts as
        // not writable.
        return existing != null && Files.isDirectory(existing) && Files.isWritable(existing);
    }

    /** Prepares the folder of each valid target; the units' listeners report the prepared paths. */
    public void export() {
        // Output is cleared first, so it shows only this run's skips, errors and prepared paths.
        output.setText("");
        for (NumberedUnit row : rows) {
            ScriptTarget target = row.getUnit().getTarget();
            if (!target.isValid()) {
                output.append("Unit " + row.getNumber() + ": skipped, cannot write to " + target.getInvalidPath() + "\n");
                continue;
            }
            try {
                // The unit receives the absolute parent folder of its target's described path.
                row.getUnit().export(Paths.get(target.describe()).toAbsolutePath().getParent());
            } catch (UncheckedIOException e) {
                Logger.error(e, "Export of unit {} failed", row.getNumber());
                output.append("Unit " + row.getNumber() + ": " + e.getMessage() + "\n");
            }
        }
    }

    private void changed() {
        // The refresh comes first, so the table shows new rows and targets even when the save
        // fails.
        viewer.refresh();
        save();
    }

    /**
     * A failed save is only logged; the edit stays in memory and the user sees no message.
     */
    private void save() {
        try {
            ScriptJobStore.save(job);
        } catch (IOException e) {
            Logger.error(e, "Cannot save script job {}", job.getJobId());
        }
    }
}
