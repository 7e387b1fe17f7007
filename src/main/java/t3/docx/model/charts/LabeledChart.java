package t3.docx.model.charts;

import t3.docx.source.SourceSection;

/**
 * How often a field holds each of its types, labelled by type.
 */
public class LabeledChart {
  private final String title;
  private final SourceSection field;

  public LabeledChart(String title, SourceSection field) {
    this.title = title;
    this.field = field;
  }

  public String getTitle() {
    return title;
  }

  public SourceSection getField() {
    return field;
  }

  public void accept(ChartElementVisitor visitor) {
    visitor.visit(this);
  }
}
