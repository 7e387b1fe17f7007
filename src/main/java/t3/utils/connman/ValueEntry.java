package t3.utils.connman;

/**
 * One row of a {@link ValueTable}.
 */
class ValueEntry {

    // Never null: the table shows a prompt for an empty value.
    String value = "";

    ValueEntry(String value) {
        this.value = value;
    }
}
