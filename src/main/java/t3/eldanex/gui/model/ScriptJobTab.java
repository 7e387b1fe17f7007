package t3.eldanex.gui.model;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.eldanex.gui.AppContext;
import t3.model.Connection;
import t3.utils.export.source.CollectionSource;
import t3.utils.export.source.ExportSource;
import t3.utils.export.source.ExportSourceFactory;
import t3.utils.export.source.ExportSourceType;
import t3.utils.tabs.Tab;
import t3.utils.tabs.TabContainer;
import t3.utils.tabs.TabPanel;
import t3.utils.tree.CollectionNode;
import t3.utils.widgets.editor.DescriptorTab;

/**
 * The saved kind of a script-job tab: the job's id (the job itself is kept by ScriptJobStore) and
 * the collection the tab was opened on, if any.
 */
public class ScriptJobTab extends Tab {
    public static final String TYPE = "ScriptJobTab";

    public ScriptJobTab(Map preferences) {
        super(preferences);
        // A tab opened without saved preferences starts a new job.
        this.preferences.putIfAbsent("jobId", UUID.randomUUID().toString());
    }

    public ScriptJobTab(ExportSource source) {
        this(new HashMap());
        preferences.put("source", source.toMap());
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    public UUID getJobId() {
        return UUID.fromString((String) preferences.get("jobId"));
    }

    public ExportSource getSource() {
        Map source = (Map) preferences.get("source");
        if (source == null) {
            return null;
        }
        return ExportSourceFactory.create(ExportSourceType.valueOf((String) source.get("type")), source);
    }

    /**
     * Opens a new script job in the main window for a collection of the connection tree.
     */
    public static void open(CollectionNode node) {
        new DescriptorTab(AppContext.getCurrent().getEditorArea(), new ScriptJobTab(sourceOf(node)));
    }

    static ExportSource sourceOf(CollectionNode node) {
        Connection connection = node.getConnectionNode().getConnection();
        return new CollectionSource(connection.getId(), connection.getName(), node.getDatabaseNode().getName(), node.getCollectionName());
    }

    @Override
    public TabPanel createTabPanel(TabContainer container) {
        return new ScriptJobPanel(container, this);
    }
}
