/*
 * Three modes, Input, Output and FullPipeline; no behaviour is attached to them here.
 */
package t3.eldanex.gui.aggregation;

enum PipelineMode {
    Input, Output, FullPipeline;
}
