package t3.utils.docsview.tableview;

import java.util.List;

import t3.utils.document.DiffLeaf;
import t3.utils.document.DocumentSource;

/**
 * Documents already read, e.g. one batch of a find, under the name of where they came from.
 */
public class DocumentList implements DocumentSource {

    private final String name;
    private final List<DiffLeaf> documents;

    public DocumentList(final String name, final List<DiffLeaf> documents) {
        this.name = name;
        this.documents = documents;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<DiffLeaf> getDocuments() {
        return documents;
    }
}
