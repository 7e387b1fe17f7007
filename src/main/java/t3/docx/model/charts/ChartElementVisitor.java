package t3.docx.model.charts;

/**
 * Visits the charts of a report block, one method per kind of chart.
 */
public interface ChartElementVisitor {
  void visit(FrequencyChart chart);

  void visit(NumericChart chart);

  void visit(TitledChart chart);

  void visit(ValueChart chart);

  void visit(LabeledChart chart);
}
