package app.eldanex.gui;

/**
 * An entry of the main toolbar's Open list: the type string of a tab kind. The entry the Open
 * button holds is changed in place, so its listener reads the id when clicked.
 */
class MenuEntry {

    String id;

    MenuEntry(String id) {
        this.id = id;
    }
}
