package app.docx.render;

/**
 * A comment, or with a run template a query whose lines continue in that template's runs.
 */
class CommentTemplate extends TextTemplate {

  private ChartPartBase runTemplate;

  public CommentTemplate(ElementKind type, String source) {
    super(type, source);
  }

  /**
   * Keeps the lines of the text, e.g. pretty-printed JSON. During the constructor's dry run
   * runTemplate is still null, so plain runs are used.
   */
  @Override
  public CommentTemplate setText(String text) {
    putPlaceholder("text", toXmlText(text, runTemplate));
    return this;
  }

  public void setRunTemplate(ChartPartBase runTemplate) {
    this.runTemplate = runTemplate;
  }
}
