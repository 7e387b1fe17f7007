/*
 * Pairs a chart title with the object statistics whose fields are counted; accept hands the chart
 * to the visitor's FrequencyChart overload.
 */
package t3.docx.model.charts;

import t3.docx.source.ObjectStats;

/**
 * How often each field of an object occurs.
 */
public class FrequencyChart {
  private final String title;
  private final ObjectStats object;

  public FrequencyChart(String title, ObjectStats object) {
    this.title = title;
    this.object = object;
  }

  public String getTitle() {
    return title;
  }

  public ObjectStats getObject() {
    return object;
  }

  public void accept(ChartElementVisitor visitor) {
    visitor.visit(this);
  }
}
