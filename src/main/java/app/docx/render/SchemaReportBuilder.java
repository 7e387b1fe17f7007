/*
 * Turns the sampled source tree into report content through a DocumentWriter: a cover page, the
 * table of contents marker, then one pass over the block nodes prepared by BlockTreeBuilder. Each
 * block is written as the overview (the root), as a field section or as the stats of one value
 * type. The chart tasks collected by its ChartTaskBuilder are rendered right after it, so text and
 * charts alternate in document order.
 */
package app.docx.render;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import t3.docx.data.ChartProvider;
import t3.docx.model.charts.FrequencyChart;
import t3.docx.model.charts.LabeledChart;
import t3.docx.model.charts.NumericChart;
import t3.docx.model.charts.TitledChart;
import t3.docx.model.charts.ValueChart;
import t3.docx.source.ArrayStats;
import t3.docx.source.FieldStats;
import t3.docx.source.ObjectStats;
import t3.docx.source.SourceSection;
import t3.docx.source.SourceTree;

/**
 * Writes the schema report of a sampled collection: cover page, contents, the query used, then a
 * numbered section with text and charts for every field and for each type of its values.
 */
public class SchemaReportBuilder extends BlockTreeBuilder {
  /**
   * At most this many distinct sample values are listed for a scalar type.
   */
  private static final int SAMPLE_VALUES = 5;

  private final ChartRenderer renderer;
  private final ChartProvider provider = new ChartProvider();

  public SchemaReportBuilder(SourceTree source, ChartRenderer renderer) {
    super(source);
    this.renderer = renderer;
  }

  public void write(DocumentWriter writer, String author) {
    ObjectStats root = source.data.getRoot();
    // The date uses the long format of the default locale, and the cover subtitle is the source's
    // name.
    writer.appendCoverPage("Schema Report", author, DateFormat.getDateInstance(DateFormat.LONG).format(new Date()),
        source.getName());
    writer.markTocPosition();

    // A fresh ChartTaskBuilder per block collects that block's chart tasks into block.tasks, which
    // the loop below drains.
    for (BlockNode block : (List<BlockNode>) nodes) {
      ChartTaskBuilder charts = new ChartTaskBuilder(renderer, provider, writer, block);
      if (block.node == root) {
        writeOverview(writer, root, charts);
      } else if (block.node instanceof SourceSection) {
        writeField(writer, block, (SourceSection) block.node, charts);
      } else {
        writeStats(writer, block, (FieldStats) block.node, charts);
      }
      // The tasks run in document order, so each chart lands after its block's text.
      int width = block.node == root ? LARGE_WIDTH : SMALL_WIDTH;
      for (DeferredTask task : block.tasks) {
        // Each task's data map is rendered to a PNG at the chosen width. Its handler turns the
        // bytes into a step that is run at once, before the next block is written.
        byte[] png = renderer.render((Map<String, ? extends Number>) task.dataSupplier.get(), width);
        task.bytesHandler.apply(png).run();
      }
    }
  }

  private void writeOverview(DocumentWriter writer, ObjectStats root, ChartTaskBuilder charts) {
    writer.appendHeading(HeadingLevel.Heading1, "Overview");
    writer.appendBlock(writer.createSection()
        .appendText("This report describes the schema of the collection")
        .appendBold(source.getName())
        .appendText("as found in")
        .appendBold(root.getCount() + " sampled documents")
        .appendText(", chosen by this query:")
        .build());
    writer.appendQuery(source.getQuery(), source.getSort(), source.getLimit());
    // With no fields found, a comment replaces the field frequency chart.
    if (root.getChildren().isEmpty()) {
      writer.appendComment("The query matched no documents.");
    } else {
      new FrequencyChart("Field Frequency", root).accept(charts);
    }
  }

  private void writeField(DocumentWriter writer, BlockNode block, SourceSection field, ChartTaskBuilder charts) {
    writer.appendHeading(level(block), number(block) + " " + field.getName());
    // Percentages are taken against the parent's count. For example, a field seen 250 times under
    // a root of 1000 gives Math.round(25.0), which is 25 %.
    int total = ((FieldStats) field.getParent()).getCount();
    String types = field.getChildren().stream()
        .map(stats -> stats.getFieldType().getDescription())
        .collect(Collectors.joining(", "));
    writer.appendBlock(writer.createSection()
        .appendText("The field")
        .appendPath(field)
        .appendText("is present in")
        .appendBold(field.getCount() + " of " + total)
        .appendText((field.getParent() == source.data.getRoot() ? "documents (" : "objects (")
            + Math.round(100.0 * field.getCount() / total) + " %). Its values are of type")
        .appendItalic(types)
        .appendText(".")
        .build());
    // A type distribution is only drawn when the field has values of more than one type.
    if (field.getChildren().size() > 1) {
      new LabeledChart("Type Distribution", field).accept(charts);
    }
  }

  private void writeStats(DocumentWriter writer, BlockNode block, FieldStats stats, ChartTaskBuilder charts) {
    String type = stats.getFieldType().getDescription();
    // When the parent is an array, these stats describe its elements, and the wording switches to
    // "elements", e.g. "tags elements as String".
    boolean element = stats.getParent() instanceof ArrayStats;
    writer.appendHeading(level(block), number(block) + " " + stats.getField().getName()
        + (element ? " elements" : "") + " as " + type);
    TextBuilder text = writer.createSection()
        .appendPath(stats)
        .appendText(element ? "has" : "holds")
        .appendBold(stats.getCount() + (element ? " elements" : " values"))
        .appendText("of type")
        .appendItalic(type)
        .appendText(".");
    // Samples are listed only for scalar types; objects and arrays are described by their own
    // sections and charts.
    if (!(stats instanceof ObjectStats) && !(stats instanceof ArrayStats) && !stats.getValues().isEmpty()) {
      text.appendText("Sample values:").appendItalic(stats.getValues().stream()
          .map(String::valueOf).distinct().limit(SAMPLE_VALUES).collect(Collectors.joining(", ")));
    }
    writer.appendBlock(text.build());

    switch (stats.getFieldType()) {
      case NUMBER, NUMBER_INT, NUMBER_LONG, NUMBER_DECIMAL -> new NumericChart("Numeric Distribution", stats).accept(charts);
      case STRING, BOOLEAN -> {
        // Values that never repeat, such as names or keys, have no distribution to show.
        if (stats.getValues().stream().distinct().count() < stats.getCount()) {
          new ValueChart(stats).accept(charts);
        }
      }
      case ARRAY -> new TitledChart("Array Lengths", stats).accept(charts);
      case OBJECT -> new FrequencyChart("Field Frequency", (ObjectStats) stats).accept(charts);
      // Other types get only the text block.
      default -> { }
    }
  }

  private static HeadingLevel level(BlockNode block) {
    // The depth of the section number picks the level: [2] gives Heading1, and a 12-part number
    // gives min(12, 9) - 1 = 8, which is Heading9. The number must not be empty, as index -1 would
    // throw.
    return HeadingLevel.values()[Math.min(block.number.size(), HeadingLevel.values().length) - 1];
  }

  private static String number(BlockNode block) {
    // Joins the section number with dots, so [2, 1, 3] becomes "2.1.3".
    return block.number.stream().map(String::valueOf).collect(Collectors.joining("."));
  }
}
