package app.docx.render;

/**
 * Base for chart parts that must also expose their template string.
 */
abstract class ChartPartBase extends TemplateBase {
  /**
   * Creates a new template base with a fixed {@link ElementKind}
   *
   * @param type     the element kind that defines the resulting block type
   * @param template the template string used for replacement
   */
  public ChartPartBase(ElementKind type, String template) {
    super(type, template);
  }

  /**
   * Each subclass returns its own template text.
   */
  public abstract String getTemplate();
}
