package t3.eldanex.gui.aggregation;

import org.eclipse.swt.widgets.Composite;

import t3.utils.connman.ConnectionHandle;
import t3.utils.swt.data.DataSource;

/**
 * The input or output pane of the aggregation editor. Each run says which part of the pipeline
 * it shows: what reaches a stage, what leaves it, or what the whole pipeline gives.
 */
class StageResultsPanel extends StageOutputPanel {

    private PipelineMode pipelineMode;

    StageResultsPanel(Composite parent, StageController controller, PipelineMode pipelineMode, int mode, DataSource dataSource) {
        super(parent, controller, null, mode, controller::rerun, null, dataSource);
        this.pipelineMode = pipelineMode;
        setTitle(getDefaultTitle());
    }

    void setRun(PipelineMode runMode, StageEntry runStage) {
        pipelineMode = runMode;
        stage = runStage;
        setTitle(getDefaultTitle());
    }

    /**
     * The empty view's Run item gets a label, for themes whose icons do not show.
     */
    @Override
    public void showEmpty(ConnectionHandle connection) {
        super.showEmpty(connection);
        if (content instanceof RunStatusPanel) {
            ((RunStatusPanel) content).runItem.setText("Run");
            layout(true, true);
        }
    }

    @Override
    protected StageEntry getStage() {
        return pipelineMode == PipelineMode.FullPipeline ? null : stage;
    }

    @Override
    protected String getDefaultTitle() {
        if (pipelineMode == PipelineMode.Input) {
            return stage == null ? "Collection " + controller.collection : "Stage " + stage.stageNum + " input";
        }
        return super.getDefaultTitle();
    }

    @Override
    protected String getHeaderText() {
        return controller.getMessage(this);
    }
}
