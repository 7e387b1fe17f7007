/*
 * Fills a single TEXT placeholder: begin() resets it to empty and setText stores text XML-escaped,
 * with tabs and newlines as literal \t and \n.
 */
package app.docx.render;

class TextTemplate extends TemplateBase {

  public TextTemplate(ElementKind type, String source) {
    super(type, source);
  }

  public TextTemplate setText(String text) {
    putPlaceholder("text", escapeLineBreaks(text));
    return this;
  }

  protected TextTemplate begin() {
    super.self();
    setText("");
    return this;
  }

  @Override
  protected TemplateBase self() {
    return begin();
  }
}
