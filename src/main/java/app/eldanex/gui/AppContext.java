package app.eldanex.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import app.utils.docsview.DocumentView;
import t3.utils.swt.GridDataBuilder;
import t3.utils.widgets.editor.EditorArea;
import t3.utils.widgets.editor.EditorTab;

/**
 * The main window: one per run. It holds the connection tree area on the left and the editor area
 * on the right, and is reached from anywhere through getCurrent()/getInstance().
 */
public class AppContext {

    private static AppContext current;

    private final Shell shell;
    private final SashForm mainSash;
    private final Composite treeArea;
    private final EditorArea editorArea;
    private boolean closing;

    public AppContext(Display display) {
        shell = new Shell(display);
        shell.setText("Eldanex");
        shell.setSize(1200, 800);
        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 0;
        shell.setLayout(layout);

        mainSash = new SashForm(shell, SWT.HORIZONTAL);
        mainSash.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        treeArea = new Composite(mainSash, SWT.NONE);
        treeArea.setLayout(new FillLayout());
        editorArea = new EditorArea(mainSash, SWT.NONE);
        mainSash.setWeights(1, 3);

        shell.addListener(SWT.Close, event -> closing = true);
        shell.addDisposeListener(event -> {
            if (current == this) current = null;
        });
        current = this;
    }

    /**
     * The main window, or null before it is built and after it is gone.
     */
    public static AppContext getCurrent() {
        return current;
    }

    /**
     * Same as {@link #getCurrent()}.
     */
    public static AppContext getInstance() {
        return current;
    }

    /**
     * The main window's shell, or null when there is no main window.
     */
    public static Shell getShell() {
        return current == null ? null : current.shell;
    }

    /**
     * True from the moment the window is asked to close.
     */
    public boolean isClosing() {
        return closing;
    }

    public void open() {
        shell.open();
    }

    /** Where the connection tree lives. */
    public Composite getTreeArea() {
        return treeArea;
    }

    public EditorArea getEditorArea() {
        return editorArea;
    }

    /**
     * The document view of the area's active tab, or null.
     */
    public DocumentView getDocumentView(EditorArea area) {
        if (area == null || area.isDisposed()) return null;
        EditorTab tab = area.getActiveTab();
        return tab == null ? null : tab.getDocumentView();
    }
}
