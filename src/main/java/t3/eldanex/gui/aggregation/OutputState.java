package t3.eldanex.gui.aggregation;

/**
 * What the content area of a {@link StageOutputPanel} shows.
 */
enum OutputState {
    Empty, ExecutionPlaceholder, Results;
}
