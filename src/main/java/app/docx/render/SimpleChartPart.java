package app.docx.render;

/**
 * Adds nothing to TemplateBase beyond fixing this constructor signature.
 */
class SimpleChartPart extends TemplateBase {

  /**
   * Creates a new template base with a fixed {@link ElementKind}
   *
   * @param type     the element kind that defines the resulting block type
   * @param template the template string used for replacement
   */
  public SimpleChartPart(ElementKind type, String template) {
    super(type, template);
  }
}
