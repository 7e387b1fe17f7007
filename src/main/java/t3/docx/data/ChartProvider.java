/*
 * Turns each kind of chart's sampled statistics into an ordered map from bar label to bar value,
 * with one overload per chart kind. Frequency and value charts keep only their largest bars,
 * numeric charts split values into ten equal ranges, titled charts keep value order and labeled
 * charts take every type of the field. Each map is a LinkedHashMap, so the order chosen here is
 * the order of the bars.
 */
package t3.docx.data;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import t3.docx.model.charts.FrequencyChart;
import t3.docx.model.charts.LabeledChart;
import t3.docx.model.charts.NumericChart;
import t3.docx.model.charts.TitledChart;
import t3.docx.model.charts.ValueChart;
import t3.docx.source.SourceSection;

/**
 * Gathers the bars of each chart, label to value, from the sampled statistics.
 */
public class ChartProvider {
  // More bars would not be readable in the report's chart frame.
  private static final int MAX_BARS = 12;
  /**
   * Longer labels are cut to this many characters followed by an ellipsis.
   */
  private static final int MAX_LABEL = 40;

  public Map<String, Number> collectData(FrequencyChart chart) {
    Map<String, Number> bars = new LinkedHashMap<>();
    // Fields are ranked by how many enclosing objects hold them, most first; the sort is stable,
    // so ties keep the order the fields were first seen in.
    chart.getObject().getChildren().stream()
        .sorted(Comparator.comparingInt(SourceSection::getCount).reversed())
        .limit(MAX_BARS)
        .forEach(field -> bars.put(field.getName(), field.getCount()));
    return bars;
  }

  public Map<String, Number> collectData(LabeledChart chart) {
    Map<String, Number> bars = new LinkedHashMap<>();
    chart.getField().getChildren().forEach(stats -> bars.put(stats.getFieldType().getDescription(), stats.getCount()));
    return bars;
  }

  public Map<String, Number> collectData(NumericChart chart) {
    // Every value must be a Number, or the cast throws.
    List<Double> values = chart.getStats().getValues().stream().map(value -> ((Number) value).doubleValue()).toList();
    double min = values.stream().mapToDouble(Double::doubleValue).min().orElse(0);
    double max = values.stream().mapToDouble(Double::doubleValue).max().orElse(0);
    Map<String, Number> bins = new LinkedHashMap<>();
    // All values are equal, or there are none and both bounds default to 0: one bar holds their
    // count, so an empty field gives the bar "0" with 0.
    if (min == max) {
      bins.put(NumericChart.format(min), values.size());
      return bins;
    }
    int binCount = 10;
    double width = (max - min) / binCount;
    int[] counts = new int[binCount];
    // The maximum falls into the last bin, which is closed at both ends.
    values.forEach(value -> counts[Math.min(binCount - 1, (int) ((value - min) / width))]++);
    // Bins of whole numbers get whole bounds.
    boolean whole = values.stream().allMatch(value -> value == Math.rint(value));
    for (int bin = 0; bin < binCount; bin++) {
      // With whole values from 0 to 100 the labels run "0 – 10", "10 – 20" and so on.
      bins.put(bound(min + bin * width, whole) + " – " + bound(min + (bin + 1) * width, whole), counts[bin]);
    }
    return bins;
  }

  public Map<String, Number> collectData(ValueChart chart) {
    // Values are grouped by their cut label, so values sharing the first 40 characters count as
    // one bar; among equal counts the order is that of the hash map.
    Map<String, Long> counts = chart.getStats().getValues().stream()
        .collect(Collectors.groupingBy(ChartProvider::label, Collectors.counting()));
    Map<String, Number> bars = new LinkedHashMap<>();
    counts.entrySet().stream()
        .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
        .limit(MAX_BARS)
        .forEach(entry -> bars.put(entry.getKey(), entry.getValue()));
    return bars;
  }

  public Map<String, Number> collectData(TitledChart chart) {
    Map<Object, Long> counts = chart.getStats().getValues().stream()
        .collect(Collectors.groupingBy(Function.identity(), () -> new TreeMap<>(), Collectors.counting()));
    Map<String, Number> bars = new LinkedHashMap<>();
    counts.entrySet().stream().limit(MAX_BARS).forEach(entry -> bars.put(label(entry.getKey()), entry.getValue()));
    return bars;
  }

  private static String bound(double value, boolean whole) {
    // A bound that is not whole is rounded to two decimals, e.g. 3.14159 becomes 3.14.
    return NumericChart.format(whole ? Math.round(value) : Math.round(value * 100) / 100.0);
  }

  private static String label(Object value) {
    String text = String.valueOf(value);
    return text.length() > MAX_LABEL ? text.substring(0, MAX_LABEL) + "…" : text;
  }
}
