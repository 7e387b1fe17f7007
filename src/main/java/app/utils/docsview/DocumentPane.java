package app.utils.docsview;

/**
 * The pane of a document view that has the focus; it says which commands apply to it now.
 */
public interface DocumentPane {

    boolean canRefresh();

    boolean canStepIntoColumn();

    boolean canStepIntoCell();

    boolean canStepOut();
}
