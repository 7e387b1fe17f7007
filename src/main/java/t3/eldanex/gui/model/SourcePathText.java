/*
 * Builds a readable path for an export source from its connection, database and collection names,
 * in plain and styled forms. Each getter reads straight from the wrapped source, so the text
 * always reflects the source's current values.
 */
package t3.eldanex.gui.model;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.StyledString;

import app.eldanex.gui.StyledTexts;
import t3.utils.export.source.ExportSource;
import t3.utils.export.SourceDescription;

public class SourcePathText implements SourceDescription {

    // Field name is looked up by name in ScriptJob.registerConverters
    private final ExportSource source;

    public SourcePathText(ExportSource source) {
        this.source = source;
    }
    /**
     * Connection name, followed by database and collection where present, joined by " > ".
     * @return description
     */
    @Override
    public String describe() {

        StringBuilder sb = new StringBuilder(getConnectionName());
        // The collection is shown only when a database is present. For example, "local", "shop"
        // and "orders" give "local > shop > orders", while a blank database gives just "local".
        if(StringUtils.isNotBlank(getDatabase())) {
            sb.append(" > ").append(getDatabase());
            if(StringUtils.isNotBlank(getCollection())) sb.append(" > ").append(getCollection());
        }

        return sb.toString();
    }



    @Override
    public StyledString getStyledDescription() {
        StyledString sb = new StyledString(getConnectionName());
        if(StringUtils.isNotBlank(getDatabase())) {
            // Same layout as describe, but the database and collection parts are built by
            // StyledTexts.styled from each name and its hint.
            sb.append(" > ").append(StyledTexts.styled(getDatabase(), getDatabaseHint()));
            if(StringUtils.isNotBlank(getCollection())) sb.append(" > ").append(StyledTexts.styled(getCollection(),getCollectionHint()));
        }

        return sb;
    }
    @Override
    public String getDatabase() {
        return source.getDatabaseName();
    }
    @Override
    public String getCollection() {
        return source.getCollectionName();
    }
    @Override
    public String getDatabaseHint() {
        return source.getDatabaseHint();
    }
    @Override
    public String getCollectionHint() {
        return source.getCollectionHint();
    }

    @Override
    public String getConnectionName() {
        return source.getConnectionName();
    }


}
