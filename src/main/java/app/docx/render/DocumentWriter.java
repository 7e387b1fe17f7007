package app.docx.render;

import java.io.File;

/**
 * Writes a report in document order; DocxReportWriter renders it as a Word file.
 */
public interface DocumentWriter {
  /**
   * Stores an image and returns the id that appendChart refers to.
   */
  String addImage(String baseName, byte[] data);

  TextBuilder createSection();

  void appendBlock(RunSequence nodes);

  void appendHeading(HeadingLevel level, String text);

  /**
   * The table of contents goes where this was last called.
   */
  void markTocPosition();

  /**
   * Appends a query and its sort as JSON; both are org.bson.Document, never null.
   */
  void appendQuery(Object query, Object sort, long limit);

  void appendCoverPage(String title, String who, String when, String subtitle);

  void appendChart(String title, String imageId);

  void writeDocx(File docxFile, ProgressListener listener);

  void appendComment(String text);
}
