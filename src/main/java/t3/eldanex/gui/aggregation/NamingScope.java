package t3.eldanex.gui.aggregation;

/**
 * Where a setting's name applies; a setting given no name is named after its scope.
 */
enum NamingScope {
    DEFAULT;
}
