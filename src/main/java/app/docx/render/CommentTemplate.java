package app.docx.render;

/**
 * A comment, or with a heading reference a query whose lines continue in that reference's runs.
 */
class CommentTemplate extends TextTemplate {

  private ChartPartBase headingRef;

  public CommentTemplate(ElementKind type, String source) {
    super(type, source);
  }

  /**
   * Keeps the lines of the text, e.g. pretty-printed JSON. During the constructor's dry run
   * headingRef is still null, so plain runs are used.
   */
  @Override
  public CommentTemplate setText(String text) {
    putPlaceholder("text", toXmlText(text, headingRef));
    return this;
  }

  public void setHeadingRef(ChartPartBase headingRef) {
    this.headingRef = headingRef;
  }
}
