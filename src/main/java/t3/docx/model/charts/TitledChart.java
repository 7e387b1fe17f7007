package t3.docx.model.charts;

import t3.docx.source.FieldStats;

/**
 * How often each value occurs, in value order, e.g. the lengths of arrays.
 */
public class TitledChart {
  private final String title;
  private final FieldStats stats;

  public TitledChart(String title, FieldStats stats) {
    this.title = title;
    this.stats = stats;
  }

  public String getTitle() {
    return title;
  }

  public FieldStats getStats() {
    return stats;
  }

  public void accept(ChartElementVisitor visitor) {
    visitor.visit(this);
  }
}
