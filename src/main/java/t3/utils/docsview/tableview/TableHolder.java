package t3.utils.docsview.tableview;

import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;

import app.utils.docsview.TableConfig;

/**
 * Owns the table viewer of a DocsView, which is made when the first documents are set.
 */
public class TableHolder {

    private final TableConfig config;
    private TableViewer viewer;

    public TableHolder(final TableConfig config) {
        this.config = config;
    }

    public TableConfig getConfig() {
        return config;
    }

    /**
     * Empty until documents were set, and after the viewer is disposed.
     */
    public Optional<TableViewer> findViewer() {
        return Optional.ofNullable(viewer).filter(v -> !v.isDisposed());
    }

    public void setModel(final TableModel model) {
        if (!findViewer().isPresent()) {
            viewer = new TableViewer(config.getView(), config);
            viewer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            config.getView().layout(true, true);
        }
        viewer.setModel(model);
    }

    /**
     * Before other documents are shown: the edit history and the page are dropped, the viewer
     * and its model stay.
     */
    public void reset() {
        findViewer().ifPresent(TableViewer::resetHistory);
    }
}
