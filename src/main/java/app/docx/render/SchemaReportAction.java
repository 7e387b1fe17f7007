/*
 * Runs the schema report for one collection in two halves. On the UI thread a save dialog picks
 * the .docx path. A named background thread then samples the collection, builds the report with
 * SchemaReportBuilder and writes it. The outcome is posted back to the UI thread through
 * asyncExec, where an information or error dialog is shown unless the shell has meanwhile been
 * closed.
 */
package app.docx.render;

import java.io.File;

import org.bson.Document;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoCollection;

import app.eldanex.gui.AppContext;
import t3.docx.source.SourceTree;
import t3.utils.NamedThread;
import t3.utils.connman.ConnectionHandle;
import t3.utils.connman.ConnectionManager;
import t3.utils.tree.CollectionNode;

/**
 * The "Schema Report" action on a collection: asks where to save the .docx, then samples the
 * newest documents and writes their schema report off the UI thread.
 */
public class SchemaReportAction {
  /**
   * The number of documents sampled, taken in the sort order given below.
   */
  private static final int SAMPLE_SIZE = 1000;

  /**
   * The "Schema Report..." item of a collection's context menu in the connection tree.
   */
  public static void open(CollectionNode node) {
    ConnectionHandle handle = ConnectionManager.getInstance().getConnection(node.getConnectionNode().getConnection().getId(), false);
    run(AppContext.getShell(), handle.getDatabase(node.getDatabaseNode().getName()).getCollection(node.getCollectionName()));
  }

  public static void run(Shell shell, MongoCollection<Document> collection) {
    FileDialog dialog = new FileDialog(shell, SWT.SAVE);
    dialog.setText("Save Schema Report");
    dialog.setFilterExtensions(new String[] {"*.docx"});
    dialog.setFileName(collection.getNamespace().getCollectionName() + ".docx");
    dialog.setOverwrite(true);
    String path = dialog.open();
    // A null path means the dialog was cancelled, so nothing is sampled or written.
    if (path == null) {
      return;
    }

    // The display is read here on the UI thread, because SWT allows widget calls only there. The
    // worker uses it for chart rendering and to post its result.
    Display display = shell.getDisplay();
    new NamedThread(() -> {
      String message;
      try {
        // The empty filter matches every document, and sorting by _id descending takes the highest
        // ids first, up to SAMPLE_SIZE.
        SourceTree tree = SourceTree.sample(collection, new Document(), new Document("_id", -1), SAMPLE_SIZE);
        DocxReportWriter writer = new DocxReportWriter();
        new SchemaReportBuilder(tree, new ChartRenderer(display)).write(writer, System.getProperty("user.name"));
        writer.writeDocx(new File(path), text -> Logger.info(text + " " + path));
        message = null;
      } catch (RuntimeException e) {
        Logger.error(e, "Schema report of {} failed", collection.getNamespace());
        message = e.getMessage();
      }
      // This is a final copy of the message, because the lambda below can capture only effectively
      // final variables.
      String error = message;
      display.asyncExec(() -> {
        // The window may have closed while the report was being built; in that case no dialog is
        // opened.
        if (shell.isDisposed()) {
          return;
        }
        if (error == null) {
          MessageDialog.openInformation(shell, "Schema Report", "The schema report was written to " + path + ".");
        } else {
          MessageDialog.openError(shell, "Schema Report", "The schema report could not be written: " + error);
        }
      });
    }, "Schema Report").start();
  }
}
