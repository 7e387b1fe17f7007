package app.docx.render;

/**
 * One styled run, e.g. bold text or a field name of a BSON type.
 */
class InlineTemplate extends ChartPartBase {
  // The run's opening XML up to and including its <w:t>; it starts continuation lines of text laid
  // out in this style.
  private final String runPrefix;

  public InlineTemplate(ElementKind type, String template) {
    super(type, template);
    this.runPrefix = template.trim().substring(0, template.trim().indexOf("{{{TEXT"));
  }

  @Override
  protected InlineTemplate resetDefaults() {
    super.resetDefaults();
    setText("");
    return this;
  }

  public InlineTemplate setText(String text) {
    putPlaceholder("text", toRunText(text));
    return this;
  }

  @Override
  public String getTemplate() {
    return runPrefix;
  }
}
