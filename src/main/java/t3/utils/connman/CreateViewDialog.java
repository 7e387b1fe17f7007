/*
 * Collects a view name and a pipeline for one collection, and then runs the server's create
 * command to make that view. The static open method builds the dialog with the collection name as
 * viewOn. okPressed checks the input and fills the definition, keeping the dialog open on bad
 * input. After OK, open sends the definition to the collection's database and refreshes that
 * database's node.
 */
package t3.utils.connman;

import org.bson.Document;
import org.bson.json.JsonParseException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.mongodb.MongoException;

import app.eldanex.gui.AppContext;
import t3.utils.tree.CollectionNode;
import t3.utils.tree.DatabaseNode;

/**
 * Asks for the name and pipeline of a view on a collection; on OK, {@link #getDefinition()} holds
 * the view to create.
 */
public class CreateViewDialog extends Dialog {

    /**
     * Filled in stages: viewOn is set in the constructor, and pipeline and name are set only in
     * okPressed, so the definition is complete only after OK.
     */
    private final ViewDefinition definition = new ViewDefinition();
    private Text nameText;
    private Text pipelineText;
    private Label errorLabel;

    /**
     * The "Create View..." item of a collection's context menu in the connection tree: asks for a
     * view on the collection and creates it with the create command.
     */
    public static void open(CollectionNode collection) {
        Shell shell = AppContext.getShell();
        CreateViewDialog dialog = new CreateViewDialog(shell, collection.getCollectionName());
        // Cancel or closing the window creates nothing.
        if (dialog.open() != Window.OK) {
            return;
        }
        DatabaseNode database = collection.getDatabaseNode();
        ConnectionManager manager = ConnectionManager.getInstance();
        try {
            manager.getConnection(database.getConnectionNode().getConnection().getId(), false)
                    .getDatabase(database.getName()).runCommand(dialog.getDefinition().toDocument());
        } catch (MongoException e) {
            // The ampersand is doubled so the label shows it as typed instead of as a mnemonic
            // marker.
            MessageDialog.openError(shell, "Create View", "The view was not created: " + e.getMessage().replace("&", "&&"));
            return;
        }
        // Runs only when the command succeeded, so the new view shows under the database.
        manager.refresh(database);
    }

    public CreateViewDialog(Shell parent, String collectionName) {
        super(parent);
        definition.viewOn = collectionName;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        // Works because viewOn is set in the constructor, which runs before the shell is
        // configured.
        shell.setText("Create View on " + definition.viewOn);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(new GridLayout(2, false));
        new Label(area, SWT.NONE).setText("View name:");
        nameText = new Text(area, SWT.BORDER);
        nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Label pipelineLabel = new Label(area, SWT.NONE);
        pipelineLabel.setText("Pipeline:");
        pipelineLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        pipelineText = new Text(area, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.WRAP);
        // The default pipeline is one $match stage with an empty filter, which passes every
        // document.
        pipelineText.setText("[\n  { \"$match\": {} }\n]");
        pipelineText.setLayoutData(new GridData(420, 140));
        errorLabel = new Label(area, SWT.WRAP);
        GridData errorData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
        errorData.widthHint = 420;
        errorLabel.setLayoutData(errorData);
        return area;
    }

    @Override
    protected void okPressed() {
        // The name is trimmed, so a name of only spaces counts as empty and keeps the dialog open.
        String name = nameText.getText().trim();
        if (name.isEmpty()) {
            errorLabel.setText("Enter a name for the view.");
            return;
        }
        try {
            // The pipeline is typed as a JSON array of stages; wrapping it lets the BSON parser read it.
            definition.pipeline = Document.parse("{\"pipeline\": " + pipelineText.getText() + "}").getList("pipeline", Object.class);
        } catch (JsonParseException | ClassCastException e) {
            // A ClassCastException comes from input that is not an array: typing {"$match": {}}
            // parses as a document, and getList then rejects it.
            errorLabel.setText("The pipeline must be a JSON array of stages: " + e.getMessage().replace("&", "&&"));
            // Packing makes the shell large enough to show the wrapped error text.
            getShell().pack();
            return;
        }
        // The name is stored only after the pipeline parses, so a failed attempt leaves the
        // definition as it was.
        definition.name = name;
        super.okPressed();
    }

    public ViewDefinition getDefinition() {
        return definition;
    }
}
