package t3.docx.model.charts;

import t3.docx.source.FieldStats;

/**
 * The most frequent values of a field.
 */
public class ValueChart {
  private final FieldStats stats;

  public ValueChart(FieldStats stats) {
    this.stats = stats;
  }

  public FieldStats getStats() {
    return stats;
  }

  public void accept(ChartElementVisitor visitor) {
    visitor.visit(this);
  }
}
