/*
 * Shows a six-column row: an icon, then the connection, database and collection names with a "/"
 * label between each pair, and the collection cell takes the spare width. create builds the labels
 * and then pushes the first values through the same setters later updates use, so null and empty
 * input is handled in one place for both.
 */
package app.eldanex.gui;

import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.connman.ConnectionHandle;
import t3.utils.gui.icons.SliderDotImages;
import t3.utils.gui.icons.SliderDotState;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * A row showing the connection, database and collection a tab works on. The tab owns the choice;
 * the row follows it through the setters.
 */
public class CollectionSelector extends Composite {

    private final Label iconLabel;
    private final Label connectionLabel;
    private final Label databaseLabel;
    private final Label collectionLabel;
    /**
     * Fixed when the row is built; setCollection shows it whenever the collection is null or
     * empty.
     */
    private final String emptyText;

    private CollectionSelector(Composite parent, ContextType kind, String emptyText) {
        super(parent, SWT.NONE);
        this.emptyText = emptyText;
        setLayout(GridLayoutBuilder.fillDefaults().numColumns(6).create());
        iconLabel = new Label(this, SWT.NONE);
        // Only ContextType.NONE gets the connection dot; any other kind gets the collection dot,
        // and the icon is never changed afterwards.
        iconLabel.setImage(SliderDotImages.getImage(kind == ContextType.NONE
                ? SliderDotState.OpenConnectionsTreeConnection : SliderDotState.OpenConnectionsTreeCollection));
        connectionLabel = new Label(this, SWT.NONE);
        new Label(this, SWT.NONE).setText("/");
        databaseLabel = new Label(this, SWT.NONE);
        new Label(this, SWT.NONE).setText("/");
        collectionLabel = new Label(this, SWT.NONE);
        collectionLabel.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).create());
    }

    /**
     * @param emptyText shown in place of a collection not set yet; "No collection" when empty
     */
    public static CollectionSelector create(Composite parent, ConnectionHandle connection, String database,
            String collection, ContextType kind, Optional<String> emptyText) {
        CollectionSelector selector = new CollectionSelector(parent, kind, emptyText.orElse("No collection"));
        selector.setConnection(connection);
        selector.setDatabase(database);
        selector.setCollection(collection);
        return selector;
    }

    public void setConnection(ConnectionHandle connection) {
        // A null connection blanks the label rather than showing a placeholder.
        connectionLabel.setText(connection == null ? "" : connection.getConnectionInfo().getDisplayName());
        // Relayout is needed because the new text can change the label's preferred width.
        layout(true);
    }

    public void setDatabase(String database) {
        databaseLabel.setText(database == null ? "" : database);
        layout(true);
    }

    public void setCollection(String collection) {
        // Null and "" are treated alike here, whereas the database setter shows "" for null and
        // passes an empty name through unchanged.
        collectionLabel.setText(collection == null || collection.isEmpty() ? emptyText : collection);
        layout(true);
    }
}
