package app.utils.docsview;

import t3.utils.document.DocumentNode;

/**
 * A documents view that can show one document and be styled.
 */
public interface SearchableView {

    void setDocument(DocumentNode node);

    void setCustomStyle(CellStyle style);

    /**
     * Sets the style of the documents shown and saves it with their state.
     */
    void changeStyle(CellStyle style);

    CellStyle getCellStyle();

    boolean hasCustomStyle();
}
