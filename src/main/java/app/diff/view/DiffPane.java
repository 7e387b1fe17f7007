/*
 * Builds one side's widgets: a composite with a zero-margin grid holding a title label that
 * stretches across, above a bordered tree viewer that takes all the remaining space. The pane
 * keeps its Binding so callers can tell which side it shows.
 */
package app.diff.view;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.binding.Binding;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * One side of a compare view: a header saying where the side's documents come from, above the
 * tree of those documents.
 */
class DiffPane {

    final Binding side;
    final Composite control;
    private final TreeViewer treeHolder;

    DiffPane(Composite parent, Binding side, String title) {
        this.side = side;
        control = new Composite(parent, SWT.NONE);
        control.setLayout(GridLayoutBuilder.create().margins(0, 0).spacing(0, 2).build());
        Label header = new Label(control, SWT.NONE);
        header.setText(title);
        header.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        // MULTI lets several documents be selected at once, as the results selection needs when it
        // marks the documents of several pairs.
        treeHolder = new TreeViewer(control, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION);
        treeHolder.getTree().setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
    }

    TreeViewer getTreeHolder() {
        return treeHolder;
    }
}
