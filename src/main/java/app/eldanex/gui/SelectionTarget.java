package app.eldanex.gui;

/**
 * Something that acts when its control is selected.
 */
interface SelectionTarget {

    void onSelected();
}
