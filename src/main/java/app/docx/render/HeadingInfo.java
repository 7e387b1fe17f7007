package app.docx.render;

/**
 * A written heading, kept for the table of contents.
 */
class HeadingInfo {
  int level;
  String bookmarkName;
  String text;
}
