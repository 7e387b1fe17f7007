/*
 * Turns each visited chart into a DeferredTask queued on the section's task list instead of
 * rendering it at once. Each task's supplier fetches the chart's data from the provider. Its bytes
 * handler later receives the rendered PNG bytes and returns a Runnable that writes to the document
 * writer. Most chart kinds delegate to the renderer's append action with the chart title. Value
 * charts use a fixed heading, and numeric charts build their own append step with a statistics
 * paragraph.
 */
package app.docx.render;

import t3.docx.data.ChartProvider;
import t3.docx.model.charts.ChartElementVisitor;
import t3.docx.model.charts.FrequencyChart;
import t3.docx.model.charts.LabeledChart;
import t3.docx.model.charts.NumericChart;
import t3.docx.model.charts.TitledChart;
import t3.docx.model.charts.ValueChart;

class ChartTaskBuilder implements ChartElementVisitor {
  final BlockNode section;
  final ChartRenderer renderer;
  final ChartProvider provider;
  final DocumentWriter writer;

  ChartTaskBuilder(ChartRenderer renderer, ChartProvider provider,
                   DocumentWriter writer, BlockNode section) {
    this.renderer = renderer;
    this.provider = provider;
    this.writer = writer;
    this.section = section;
  }

  @Override
  public void visit(FrequencyChart chart) {
    var task = new DeferredTask();
    task.dataSupplier = () -> provider.collectData(chart);
    task.bytesHandler = png -> renderer.createAppendAction(writer,
        chart.getTitle(), png);
    // Tasks only accumulate in visit order here; neither the supplier nor the handler is invoked
    // by this class.
    section.tasks.add(task);
  }

  @Override
  public void visit(NumericChart chart) {
    var task = new DeferredTask();
    task.dataSupplier = () -> provider.collectData(chart);
    task.bytesHandler = png -> {
      // The image is registered with the writer as soon as the handler runs. The chart and its
      // summary paragraph are appended only when the returned Runnable runs, so their position in
      // the document follows the order in which those Runnables are executed.
      String id = writer.addImage("chart", png);
      return () -> {
        writer.appendChart(chart.getTitle(), id);
        writer.appendBlock(writer.createSection()
            .appendText("The ")
            .appendItalic(chart.getValueName())
            .appendText(
                " within the sampled data-set is always between ")
            .appendBold("" + chart.getMinimum())
            .appendText(" and ")
            .appendBold("" + chart.getMaximum())
            .appendText(", with an average of ")
            .appendBold("" + chart.getAverage())
            .appendText(". There are ")
            .appendBold("" + chart.getZeroCount())
            .appendText(" entries with a zero ")
            .appendItalic("" + chart.getValueName())
            .appendText(".")
            .build());
      };
    };
    section.tasks.add(task);
  }

  @Override
  public void visit(TitledChart chart) {
    var task = new DeferredTask();
    task.dataSupplier = () -> provider.collectData(chart);
    task.bytesHandler = png -> renderer.createAppendAction(writer,
        chart.getTitle(), png);
    section.tasks.add(task);
  }

  @Override
  public void visit(ValueChart chart) {
    var task = new DeferredTask();
    task.dataSupplier = () -> provider.collectData(chart);
    // Value charts ignore any chart title and always use this fixed heading.
    task.bytesHandler = png -> renderer.createAppendAction(writer,
        "Value Distribution", png);
    section.tasks.add(task);
  }

  @Override
  public void visit(LabeledChart chart) {
    var task = new DeferredTask();
    task.dataSupplier = () -> provider.collectData(chart);
    task.bytesHandler = png -> renderer.createAppendAction(writer,
        chart.getTitle(), png);
    section.tasks.add(task);
  }
}
