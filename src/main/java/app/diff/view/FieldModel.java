/*
 * Builds the results tree that CompareView places above the panes. The content provider opens each
 * DiffItem to its child items and treats anything else as a leaf. Columns are laid out as status,
 * then one per FieldMatchRule in rule order, then the pair count. Child rows are FieldNodes
 * labelled by name in the status column, and statusText and statusColour map an item's DiffStatus
 * to its label and background.
 */
package app.diff.view;

import java.util.List;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

import app.diff.match.DiffItem;
import app.diff.match.FieldMatchRule;
import t3.utils.bson.FieldTextWriter;
import t3.utils.document.DiffStatus;
import t3.utils.document.FieldNode;

/**
 * The match results: a row per set of match-field values, with a column per match field and the
 * number of compared pairs that share them. A row opens to the pairs, named by their source document.
 */
class FieldModel {

    final FieldTextWriter formatter = new FieldTextWriter();
    final TreeViewer viewer;

    FieldModel(Composite parent, List<FieldMatchRule> rules) {
        viewer = new TreeViewer(parent, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION);
        viewer.getTree().setHeaderVisible(true);
        viewer.getTree().setLinesVisible(true);
        viewer.setContentProvider(new TreeView.DocumentContentProvider() {
            @Override
            public Object[] getChildren(Object parent) {
                return parent instanceof DiffItem ? ((DiffItem) parent).getChildItems().toArray() : new Object[0];
            }

            @Override
            public Object getParent(Object element) {
                // A child holds no link back to its DiffItem, so no parent is reported.
                return null;
            }

            @Override
            public boolean hasChildren(Object element) {
                // An item with no child items shows no expand arrow.
                return element instanceof DiffItem && !((DiffItem) element).getChildItems().isEmpty();
            }
        });

        TreeViewerColumn status = new TreeViewerColumn(viewer, SWT.LEFT);
        status.getColumn().setText("Status");
        status.getColumn().setWidth(150);
        status.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                if (element instanceof DiffItem) {
                    return statusText(((DiffItem) element).getStatus());
                }
                // A child row shows its node's name here; any other element gets empty text.
                return element instanceof FieldNode ? ((FieldNode) element).getName() : "";
            }

            @Override
            public Color getBackground(Object element) {
                // Only item rows are coloured; their children keep the default background.
                return element instanceof DiffItem ? statusColour(((DiffItem) element).getStatus()) : null;
            }
        });
        for (FieldMatchRule rule : rules) {
            TreeViewerColumn column = new TreeViewerColumn(viewer, SWT.LEFT);
            column.getColumn().setText(rule.fieldName);
            column.getColumn().setWidth(200);
            column.setLabelProvider(new EscapedFieldLabelProvider(this, rule));
        }
        TreeViewerColumn count = new TreeViewerColumn(viewer, SWT.RIGHT);
        count.getColumn().setText("Pairs");
        count.getColumn().setWidth(60);
        count.setLabelProvider(new ChildCountLabelProvider(this));
    }

    /**
     * A null status, as on an item whose status was never set, gives empty text. DIFFERING and any
     * status without a case fall through to "Differing".
     */
    static String statusText(DiffStatus status) {
        if (status == null) {
            return "";
        }
        switch (status) {
            case IDENTICAL:   return "Identical";
            case SOURCE_ONLY: return "Source only";
            case TARGET_ONLY: return "Target only";
            default:          return "Differing";
        }
    }

    /** The colour the trees give the source side of such a pair. */
    private static Color statusColour(DiffStatus status) {
        // A null status, IDENTICAL and any status without a case give null, which leaves the
        // default background.
        if (status == null) {
            return null;
        }
        switch (status) {
            case DIFFERING:   return DiffStatus.DIFFERING_SOURCE_SIDE.getSyncColour();
            case SOURCE_ONLY: return DiffStatus.SOURCE_ONLY_SOURCE_SIDE.getSyncColour();
            case TARGET_ONLY: return DiffStatus.TARGET_ONLY_SOURCE_SIDE.getSyncColour();
            default:          return null;
        }
    }
}
