package app.eldanex.gui;

import org.pmw.tinylog.Logger;

import t3.eldanex.gui.aggregation.AggregationStageTabFactory;
import t3.eldanex.gui.aggregation.StageEditor;
import t3.utils.parse.QueryCodeParser;
import t3.model.Connection;
import t3.utils.connman.ConnectionHandle;
import t3.utils.connman.ConnectionManager;
import t3.utils.tree.CollectionNode;
import t3.utils.widgets.editor.DescriptorTab;
import t3.utils.widgets.editor.EditorArea;

/**
 * An editor tab holding an aggregation editor on one collection. Refresh runs its last run
 * again.
 */
public class AggregationTab extends DescriptorTab {

    public AggregationTab(EditorArea area, AggregationStageTabFactory factory) {
        super(area, factory);
    }

    /**
     * Opens a new aggregation editor on a collection of the connection tree.
     */
    public static void open(CollectionNode node) {
        Connection connection = node.getConnectionNode().getConnection();
        ConnectionHandle handle = connection == null ? null : ConnectionManager.getInstance().getConnection(connection.getId(), true);
        if (handle != null) {
            new AggregationTab(AppContext.getCurrent().getEditorArea(), new AggregationStageTabFactory(
                    StageEditor.newPreferences(handle, node.getDatabaseNode().getName(), node.getCollectionName())));
        }
    }

    /**
     * Takes the pipeline of AI-generated code, db.coll.aggregate([...]) or a bare array, as the
     * editor's stages. Code with no pipeline, or one that cannot be read, changes nothing.
     */
    @Override
    public void sendPrompt(String code) {
        try {
            String pipeline = QueryCodeParser.parseAggregationPipeline(code);
            if (pipeline != null) getEditor().setPipelineText(pipeline);
        } catch (RuntimeException e) {
            Logger.warn("The pipeline of {} cannot be read: {}", code, e.getMessage());
        }
    }

    public StageEditor getEditor() {
        return (StageEditor) getComponent();
    }

    @Override
    public boolean canRefresh() {
        return true;
    }

    @Override
    public void refresh() {
        getEditor().refreshOutputs();
    }
}
