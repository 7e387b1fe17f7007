/*
 * Text template that adds an anchor_id placeholder, XML-escaped when set and cleared to an empty
 * string whenever defaults are reset.
 */
package app.docx.render;

class AnchorTemplate extends TextTemplate {
  public AnchorTemplate(ElementKind type, String template) {
    super(type, template);
  }

  @Override
  protected AnchorTemplate resetDefaults() {
    super.resetDefaults();
    setAnchorId("");
    return this;
  }

  public AnchorTemplate setAnchorId(String s) {
    putPlaceholder("anchor_id", escapeXmlText(s));
    return this;
  }
}
