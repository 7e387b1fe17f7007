/*
 * Lays out a three-column row: a lock icon, a read-only line describing the ExportSource, and a
 * button that runs the caller's choose action. setSource stores the source and rebuilds the line
 * through refresh. The constructor calls refresh once, so the row starts with whatever the label
 * factory makes of an empty description. Selections dropped through the local selection transfer
 * go to onPicked as a new list.
 */
package app.eldanex.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.export.ExportSource;
import t3.utils.gui.icons.SliderDotImages;
import t3.utils.gui.icons.SliderDotState;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * Shows the chosen sources (server, database, collections, or why none are usable) with a button
 * that chooses them. Nodes dragged from the connection tree and dropped here are handed on as a
 * pick of their own.
 */
public class SourcePicker extends Composite {

    /**
     * Applied on every refresh to the describe() text; it receives "" while no source is set.
     */
    private final Function<String, StyledString> labelFactory;
    private final StyledText sourceText;
    private final Label lockLabel;
    private final Button chooseButton;
    /**
     * Null until setSource is called; refresh and describe check for null before each read.
     */
    private ExportSource source;

    public SourcePicker(Composite parent, PickerAction action, Function<String, StyledString> labelFactory,
            Runnable onChoose, Consumer<List<?>> onPicked) {
        super(parent, SWT.NONE);
        this.labelFactory = labelFactory;
        setLayout(GridLayoutBuilder.fillDefaults().numColumns(3).create());

        lockLabel = new Label(this, SWT.NONE);
        // Starts excluded so a hidden lock takes no space; refresh switches exclude together with
        // visibility.
        lockLabel.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.LEFT, SWT.CENTER).exclude(true).create());
        sourceText = new StyledText(this, SWT.SINGLE | SWT.READ_ONLY);
        sourceText.setLayoutData(GridDataBuilder.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
        sourceText.setBackground(getBackground());
        chooseButton = new Button(this, SWT.PUSH);
        chooseButton.setText(action.getLabel());
        chooseButton.addListener(SWT.Selection, event -> onChoose.run());

        DropTarget dropTarget = new DropTarget(this, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK);
        // Only the in-process selection transfer is accepted; drop reads the selection from that
        // transfer rather than from the event's data.
        dropTarget.setTransfer(new Transfer[] { LocalSelectionTransfer.getTransfer() });
        dropTarget.addDropListener(new DropTargetAdapter() {
            @Override
            public void drop(DropTargetEvent event) {
                if (LocalSelectionTransfer.getTransfer().getSelection() instanceof IStructuredSelection) {
                    IStructuredSelection dropped = (IStructuredSelection) LocalSelectionTransfer.getTransfer().getSelection();
                    // Copied into a new list so the consumer gets its own list; a selection that
                    // is not structured is ignored.
                    onPicked.accept(new ArrayList<>(dropped.toList()));
                }
            }
        });
        refresh();
    }

    public void setSource(ExportSource source) {
        this.source = source;
        refresh();
    }

    /**
     * Rebuilds the line from the source's current values.
     */
    public void refresh() {
        StyledString line = labelFactory.apply(describe());
        String error = source == null ? null : source.getValidationError();
        if (error != null) {
            // The error follows two spaces in decoration style, or stands alone when the line is
            // empty: with no parts known and no label text, the line is just the error.
            line.append(line.length() == 0 ? error : "  " + error, StyledString.DECORATIONS_STYLER);
        }
        sourceText.setText(line.getString());
        sourceText.setStyleRanges(line.getStyleRanges());
        // A null source clears the tooltip.
        sourceText.setToolTipText(source == null ? null : source.getTitle());

        boolean locked = source != null && source.isReadOnlyLocked();
        lockLabel.setImage(locked ? SliderDotImages.getImage(SliderDotState.LockLocked) : null);
        lockLabel.setToolTipText(locked ? "The connection is read-only" : null);
        ((org.eclipse.swt.layout.GridData) lockLabel.getLayoutData()).exclude = !locked;
        lockLabel.setVisible(locked);
    }

    /**
     * "server / database / collections", leaving out the parts not known yet.
     */
    private String describe() {
        if (source == null) return "";
        StringBuilder text = new StringBuilder();
        // Null or empty parts are skipped: server "local", database "", collections "orders" gives
        // "local / orders".
        for (String part : new String[] { source.getServerName(), source.getDatabaseName(), source.getCollectionNames() }) {
            if (part == null || part.isEmpty()) continue;
            if (text.length() > 0) text.append(" / ");
            text.append(part);
        }
        return text.toString();
    }
}
