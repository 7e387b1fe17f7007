/*
 * Shows a collection tree limited by a connection-id predicate against the given server id, with
 * the passed-in sources as the initial selection. Each selection change re-checks the selection
 * and toggles a warning banner and the Select button as a pair. Pressing Select turns each
 * selected tree node into a scan job, keeps only the schema scan jobs, and closes with return code
 * 16. Cancel closes with the standard cancel code.
 */
package t3.eldanex.gui.chatGPT.prompt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.CollectionTreeSelector;
import t3.model.tree.nodes.ConnectionNode;
import t3.utils.export.scan.ScanJob;
import t3.utils.export.scan.ScanJobs;
import t3.utils.export.scan.SchemaScanJob;
import t3.utils.gui.MessageBanner;
import t3.utils.gui.dialogs.BaseDialog;
import t3.utils.gui.icons.SliderDotState;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.tree.CollectionNode;
import t3.utils.tree.DatabaseNode;
import t3.utils.tree.TreeNode;

/**
 * Modal picker for one or more collections of the server with the given id.
 *
 * <p>A warning is shown and the Select button is disabled while the selection is
 * empty, contains anything but collections, or spans more than one database.
 * The dialog returns 16 when Select was pressed.</p>
 */
public class CollectionPickerDialog extends BaseDialog {
    /**
     * These are raw lists: the initial selection goes to the tree selector as given, and
     * selectedSources collects the SchemaScanJob objects added on Select.
     */
    List initialSelection;
    UUID serverId;
    List selectedSources = new ArrayList<>();

    CollectionTreeSelector selector;

    protected CollectionPickerDialog(Shell parentShell, UUID serverId, List selSources) {
        super(parentShell);
        this.initialSelection = selSources;
        this.serverId = serverId;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Select Collections");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        parent.setLayout(GridLayoutBuilder.fillDefaults().numColumns(1).equalWidth(false).create());
        parent.setLayoutData(GridDataBuilder.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, true)
            .hint(SWT.DEFAULT, 400)
            .create());

        // The last argument is a predicate that matches each connection's id against serverId.
        selector = new CollectionTreeSelector(
                parent,
                true,
                SWT.NONE,
                this::onSelectionChanged,
                null,
                initialSelection,
                false,
                false,
                false,
                false,
                true,
                e -> e.getId().equals(
                    serverId));

        warningLabel = new MessageBanner(
                parent, "Selected collections need to belong to the same database.",
                SliderDotState.Warning, e -> {});
        // The tree is loaded first, and the initial warning state is then taken from its
        // selection: the warning shows when nothing is selected.
        selector.loadTree();
        setWarningVisible(selector.getSelection().isEmpty());
        return parent;
    }

    private void onSelectionChanged(IStructuredSelection selection) {
        // Any selected node that is not a collection shows the warning and disables Select.
        if (selection.toList().stream().anyMatch(o -> !(o instanceof CollectionNode))) {
            setWarningVisible(true);
            return;
        }

        var collections = new ArrayList<CollectionNode>(
            selection.toList());
        if (collections.size() == 0) {
            setWarningVisible(true);
            return;
        }
        ConnectionNode server = null;
        DatabaseNode database = null;
        // The first entry fixes the server and database, and each later entry must hold the very
        // same node objects, compared by reference. Example: orders and users under one database
        // pass, while adding a collection from another database shows the warning.
        for (CollectionNode entry : collections) {
            if (server == null && database == null) {
                server = entry.getConnectionNode();
                database = entry.getDatabaseNode();
            } else if (server != entry.getConnectionNode() || database != entry.getDatabaseNode()) {
                setWarningVisible(true);
                return;
            }
        }
        setWarningVisible(false);
    }

    private void setWarningVisible(boolean visible) {
        // Both guards let this run before the banner or the Select button exists; in that case it
        // only lays out the shell again.
        if (warningLabel != null) {
            warningLabel.setVisible(visible);
        }
        if (selectButton != null) {
            selectButton.setEnabled(!visible);
        }
        getShell().layout(true, true);
    }

    private MessageBanner warningLabel;
    private Button selectButton;

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // 'Select' (id 16) and 'Cancel' buttons
        selectButton = createButton(
            parent, 16, "Select", true);
        createButton(
            parent, IDialogConstants.CANCEL_ID, "Cancel", false);

        // The initial enabled state follows the same emptiness test the dialog area used for the
        // warning.
        selectButton.setEnabled(!selector.getSelection().isEmpty());
    }

    @Override
    protected void buttonPressed(int buttonId) {
        switch (buttonId) {
            case 16 -> {
                // Nodes that are not tree nodes, or whose scan job is not a schema scan job, are
                // skipped silently, so the returned list can be shorter than the selection.
                for (Object o : selector.getSelection().toList()) {
                    if (o instanceof TreeNode) {
                        ScanJob sch =
                            ScanJobs.forNode(o);
                        if (sch instanceof SchemaScanJob) {
                            SchemaScanJob scanJob = (SchemaScanJob) sch;
                            selectedSources.add(scanJob);
                        }
                    }
                }
                // 16 is the code that ChatSourcePanel checks before it reads getSelectedSources.
                setReturnCode(16);
                close();
            }
            case IDialogConstants.CANCEL_ID -> {
                setReturnCode(CANCEL);
                close();
            }
            default -> {
                // Any other button id is only logged, and the dialog stays open.
                Logger.warn(
                    String.format(
                        "unrecognized button id: %d", buttonId));
            }
        }
    }

    public List getSelectedSources() {
        return selectedSources;
    }

}
