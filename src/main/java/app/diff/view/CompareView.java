package app.diff.view;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bson.Document;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

import app.diff.match.CompareOptions;
import app.diff.match.DiffContext;
import app.diff.match.DiffItem;
import app.diff.match.FieldMatchRule;
import app.diff.match.QuerySpec;
import t3.diff.compare.task.ComparisonTask;
import t3.utils.bson.DocumentConverter;
import t3.utils.bson.query.parser.QueryParser;
import t3.utils.connman.ConnectionHandle;
import t3.utils.document.DiffStatus;
import t3.utils.document.FieldNode;

/**
 * The comparison of two collections: the match results above the side-by-side documents.
 * Documents are matched on the values of the match fields; documents that share them are paired
 * in the order read, and each pair is read and compared by DiffLoader.
 */
public class CompareView extends TreeView {

    final List<FieldMatchRule> rules;
    final FieldModel results;

    public CompareView(Composite parent, ConnectionHandle sourceConnection, QuerySpec sourceQuery, ConnectionHandle targetConnection,
            QuerySpec targetQuery, List<FieldMatchRule> rules) {
        super(parent, sourceConnection, sourceQuery, targetConnection, targetQuery, new CompareOptions(false, false),
                new DiffContext(fieldNames(rules)), new DiffContext());
        this.rules = rules;
        results = new FieldModel(body, rules);
        Tree resultsTree = results.viewer.getTree();
        resultsTree.moveAbove(null);
        body.setWeights(1, 3);
        results.viewer.addSelectionChangedListener(e -> showPairs((IStructuredSelection) e.getSelection()));
        resultsTree.addSelectionListener(new LinkedSelectionListener(this));
        resultsTree.addKeyListener(new CompareKeyListener(this));
        resultsTree.addFocusListener(new FocusRefreshListener(this));
    }

    private static List<String> fieldNames(List<FieldMatchRule> rules) {
        List<String> names = new ArrayList<>();
        for (FieldMatchRule rule : rules) {
            names.add(rule.fieldName);
        }
        return names;
    }

    /**
     * Tells the consumer, whenever the match results' selection changes, whether documents are
     * selected in the active pane.
     */
    void addSelectionCountListener(Consumer consumer) {
        results.viewer.addSelectionChangedListener(new SelectionCountListener(this, consumer));
    }

    /**
     * Selects the documents of the chosen result rows in both trees.
     */
    private void showPairs(IStructuredSelection selection) {
        List<FieldNode> sources = new ArrayList<>();
        List<FieldNode> targets = new ArrayList<>();
        for (Object element : selection.toList()) {
            List children = element instanceof DiffItem ? ((DiffItem) element).getChildItems() : List.of(element);
            for (Object child : children) {
                sources.add((FieldNode) child);
                targets.add(((FieldNode) child).getLinked());
            }
        }
        if (!sources.isEmpty()) {
            defaultItem = activePane == sourcePane ? sources.get(0) : targets.get(0);
        }
        sourcePane.getTreeHolder().setSelection(new StructuredSelection(sources), true);
        targetPane.getTreeHolder().setSelection(new StructuredSelection(targets), true);
    }

    /**
     * Matches the documents of the two collections anew and compares every pair.
     */
    public void compare() {
        load(this::match);
    }

    /**
     * Reads the _id and match fields of every document on both sides and pairs the documents
     * whose match values are equal.
     */
    private List<Row> match() throws Exception {
        List<String> fields = fieldNames(rules);
        Map<List<Object>, List<Object>[]> ids = new LinkedHashMap<>();
        collectIds(sourceConnection, sourceQuery, fields, ids, 0);
        collectIds(targetConnection, targetQuery, fields, ids, 1);
        List<Row> matched = new ArrayList<>();
        for (Map.Entry<List<Object>, List<Object>[]> entry : ids.entrySet()) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (int n = 0; n < fields.size(); ++n) {
                values.put(fields.get(n), entry.getKey().get(n));
            }
            DiffItem item = new DiffItem(values);
            List<Object> sourceIds = entry.getValue()[0];
            List<Object> targetIds = entry.getValue()[1];
            for (int n = 0; n < Math.max(sourceIds.size(), targetIds.size()); ++n) {
                Object sourceId = n < sourceIds.size() ? sourceIds.get(n) : null;
                Object targetId = n < targetIds.size() ? targetIds.get(n) : null;
                matched.add(new Row(new ComparisonTask(sourceId, sourceQuery, targetId, targetQuery), item));
            }
        }
        return matched;
    }

    private static void collectIds(ConnectionHandle connection, QuerySpec query, List<String> fields, Map<List<Object>, List<Object>[]> ids,
            int side) throws Exception {
        Document filter = DocumentConverter.toBsonDocument(new QueryParser().parse(query.getFilterQuery(), false));
        Document projection = new Document("_id", 1);
        for (String field : fields) {
            projection.put(field, 1);
        }
        for (Document document : connection.getDatabase(query.getDatabaseName()).getCollection(query.getCollectionName()).find(filter)
                .projection(projection)) {
            List<Object> key = new ArrayList<>();
            for (String field : fields) {
                key.add(valueAt(document, field));
            }
            ids.computeIfAbsent(key, k -> new List[] {new ArrayList<>(), new ArrayList<>()})[side].add(document.get("_id"));
        }
    }

    /**
     * Shows the trees, then the match results with each row's pairs and outcome.
     */
    @Override
    void showRows() {
        super.showRows();
        List<DiffItem> items = new ArrayList<>();
        for (Row row : rows) {
            if (!items.contains(row.item)) {
                items.add(row.item);
                row.item.getChildItems().clear();
                row.item.setStatus(row.task.getStatus());
            } else if (row.item.getStatus() != row.task.getStatus()) {
                row.item.setStatus(DiffStatus.DIFFERING);
            }
            row.item.getChildItems().add(row.sides.getSource());
        }
        // A re-read keeps the rows' items, so the rows the user opened (e.g. with the click that
        // gave the table focus and started the re-read) are opened again.
        Object[] expanded = results.viewer.getExpandedElements();
        results.viewer.setInput(items);
        results.viewer.setExpandedElements(expanded);
    }
}
