/*
 * Wraps a numeric field's statistics with a title and formats their minimum, maximum, average and
 * zero count as text. Every value must be a Number, as each reading casts it.
 */
package t3.docx.model.charts;

import java.math.BigDecimal;
import java.util.DoubleSummaryStatistics;

import t3.docx.source.FieldStats;

/**
 * The distribution of a numeric field's values, with their minimum, maximum, average and zero
 * count.
 */
public class NumericChart {
  private final String title;
  private final FieldStats stats;
  private final DoubleSummaryStatistics summary;

  public NumericChart(String title, FieldStats stats) {
    this.title = title;
    this.stats = stats;
    // The summary is taken once here, so values added later change the zero count but not the
    // minimum, maximum or average.
    this.summary = stats.getValues().stream().mapToDouble(value -> ((Number) value).doubleValue()).summaryStatistics();
  }

  public String getTitle() {
    return title;
  }

  public FieldStats getStats() {
    return stats;
  }

  public String getValueName() {
    return stats.getField().getName();
  }

  public String getMinimum() {
    return format(summary.getMin());
  }

  public String getMaximum() {
    return format(summary.getMax());
  }

  public String getAverage() {
    // Rounded to two decimals, e.g. 2.3456 gives 235 / 100.0 = 2.35.
    return format(Math.round(summary.getAverage() * 100) / 100.0);
  }

  public long getZeroCount() {
    return stats.getValues().stream().filter(value -> ((Number) value).doubleValue() == 0).count();
  }

  /**
   * Whole numbers are written without a fraction, and no number in exponent form.
   */
  public static String format(double value) {
    // Whole finite values drop the fraction, e.g. 5.0 becomes "5"; infinities are kept out of the
    // long cast, and other values avoid exponent form through toPlainString.
    return value == Math.rint(value) && !Double.isInfinite(value) ? String.valueOf((long) value)
        : BigDecimal.valueOf(value).toPlainString();
  }

  public void accept(ChartElementVisitor visitor) {
    visitor.visit(this);
  }
}
