package t3.utils.docsview.tableview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.utils.docsview.DocsTableViewState;
import t3.utils.bson.FieldTextWriter;
import t3.utils.document.DiffArray;
import t3.utils.document.DiffDocument;
import t3.utils.document.DiffLeaf;
import t3.utils.document.DocumentNode;
import t3.utils.document.DocumentSource;
import t3.utils.document.FieldNode;

/**
 * Documents as table rows and columns under a TableQuery. Models made from one another share
 * the same list of documents, so an edit or an added document shows in each of them; the rows
 * and columns are worked out when the query is applied.
 */
public class TableModel {

    private final String name;
    private final List<DiffLeaf> documents;
    private final Object document;
    private final TableQuery query;
    private final List<TableRow> rows = new ArrayList<>();
    private final List<TableColumn> columns = new ArrayList<>();

    TableModel(final String name, final List<DiffLeaf> documents, final Object document, final TableQuery query) {
        this.name = name;
        this.documents = documents;
        this.document = document;
        this.query = query;
        build();
    }

    public static TableModel ofSource(final DocumentSource source) {
        return new TableModel(source.getName(), source.getDocuments(), source, new TableQuery());
    }

    /**
     * A table of one document. The query of the previous model, if any, is kept.
     */
    public static TableModel ofDocument(final DocumentNode node, final TableModel previous) {
        final List<DiffLeaf> documents = new ArrayList<>();
        documents.add(node);
        return new TableModel(node.getName(), documents, node, previous == null ? new TableQuery() : previous.getQuery());
    }

    /**
     * The same documents and query, worked out again (e.g. after the documents changed).
     */
    public TableModel snapshot() {
        return new TableModel(name, documents, document, query);
    }

    public TableModel applyQuery(final TableQuery query) {
        return new TableModel(name, documents, document, query);
    }

    public TableQuery getQuery() {
        return query;
    }

    /**
     * The name of the documents' source, e.g. "db.collection"; saved layouts are found by it.
     */
    public String getName() {
        return name;
    }

    /**
     * What the documents came from: the DocumentSource, or the DocumentNode of a one-document
     * table.
     */
    public Object getDocument() {
        return document;
    }

    public List<DiffLeaf> getDocuments() {
        return documents;
    }

    public List<TableRow> getRows() {
        return rows;
    }

    public List<TableColumn> getColumns() {
        return columns;
    }

    /**
     * Rows start as the documents. Each step replaces every row (or, for a step into a cell, the
     * one row) by the value at the column's path; an array gives one row per element.
     */
    private void build() {
        final DocsTableViewState state = query.getState();
        List<TableRow> level = new ArrayList<>();
        for (DiffLeaf record : documents) {
            level.add(new TableRow(record, record, record.getName(), level.size()));
        }
        for (DocsTableViewState.Step step : state.getSteps()) {
            final List<String> path = Arrays.asList(step.getColumn().split("\\."));
            final List<TableRow> next = new ArrayList<>();
            for (int i = 0; i < level.size(); i++) {
                if (step.getRow() >= 0 && step.getRow() != i) {
                    continue;
                }
                final TableRow row = level.get(i);
                final FieldNode value = TableColumn.resolve(row.getNode(), path);
                final String label = row.getLabel() + "." + step.getColumn();
                if (value instanceof DiffArray) {
                    for (FieldNode element : ((DiffArray) value).getChildren()) {
                        next.add(new TableRow(element, row.getRecord(), label + "." + element.getName(), next.size()));
                    }
                } else if (value != null) {
                    next.add(new TableRow(value, row.getRecord(), label, next.size()));
                }
            }
            level = next;
        }
        final Map<String, TableColumn> found = new LinkedHashMap<>();
        for (TableRow row : level) {
            if (query.matches(row.getNode())) {
                rows.add(row);
                collectColumns(row.getNode(), new ArrayList<>(), state.isFlat(), found);
            }
        }
        columns.addAll(found.values());
    }

    private static void collectColumns(final FieldNode node, final List<String> prefix, final boolean flat, final Map<String, TableColumn> found) {
        if (!(node instanceof DiffDocument)) {
            if (prefix.isEmpty()) {
                found.putIfAbsent(TableColumn.VALUE_COLUMN, new TableColumn(prefix));
            }
            return;
        }
        for (FieldNode child : ((DiffDocument) node).getChildren()) {
            final List<String> path = new ArrayList<>(prefix);
            path.add(child.getName());
            if (flat && child instanceof DiffDocument && child.childCount() > 0) {
                collectColumns(child, path, true, found);
            } else {
                found.putIfAbsent(String.join(".", path), new TableColumn(path));
            }
        }
    }

    /**
     * The source name and the text of every document, so two models with the same documents
     * read the same whatever their queries.
     */
    @Override
    public String toString() {
        final FieldTextWriter writer = new FieldTextWriter();
        final StringBuilder text = new StringBuilder(String.valueOf(name));
        for (DiffLeaf record : documents) {
            text.append('\n').append(writer.write(record));
        }
        return text.toString();
    }
}
