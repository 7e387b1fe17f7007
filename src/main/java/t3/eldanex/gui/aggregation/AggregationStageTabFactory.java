/*
 * Builds the pieces of an aggregation stage tab for the shared tab framework. createTab delegates
 * to createStageTab, which returns a StageEditor bound to this factory and the given context.
 * createHost supplies the AggregationTab that hosts the editor in an editor area. getType and
 * getVersion identify the tab kind as "AggregationStageTab" at version 1.
 */
package t3.eldanex.gui.aggregation;

import java.util.Map;

import app.eldanex.gui.AggregationTab;
import t3.utils.tabs.StageTab;
import t3.utils.tabs.StageTabBase;
import t3.utils.tabs.StageTabContext;
import t3.utils.widgets.editor.DescriptorTab;
import t3.utils.widgets.editor.EditorArea;

public class AggregationStageTabFactory extends StageTabBase {
    
    static final String EDITOR_WEIGHT = "editorWeight";
    static final String RESULTS_WEIGHT = "resultsWeight";
    static final String INPUT_WEIGHT = "inputWeight";
    static final String OUTPUT_WEIGHT = "outputWeight";
    static final String EXPAND_STATE = "expandState";
    static final String RESULTS_SECTION_EXPAND_STATE = "resultsSectionExpandState";
    static final String HORIZONTAL_RESULTS_SPLIT = "horizontalResultsSplit";

    public AggregationStageTabFactory() {

    }
    
    /**
     * Hands the map straight to StageTabBase; this class reads none of its entries itself.
     */
    public AggregationStageTabFactory(Map map) {
        super(map);
    }
    
    @Override
    public int getVersion() {
        return 1;
    }
    
    @Override
    public String getType() {
        return "AggregationStageTab";
    }

    public StageEditor createStageTab(StageTabContext context) {
        return new StageEditor(this, context);
    }
    
    @Override
    public StageTab createTab(StageTabContext context) {
        return createStageTab(context);
    }

    /**
     * Its editor tab is an AggregationTab, whether opened on a collection or restored.
     */
    @Override
    public DescriptorTab createHost(EditorArea area) {
        return new AggregationTab(area, this);
    }
}
