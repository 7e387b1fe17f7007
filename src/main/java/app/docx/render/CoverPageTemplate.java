/*
 * Fills the cover page's placeholders: self() is routed through begin(), which runs the base reset
 * and then sets title, subtitle, author and date to empty, so a reset carries none of the previous
 * cover's values.
 */
package app.docx.render;

class CoverPageTemplate extends TemplateBase {

  public CoverPageTemplate(ElementKind type, String source) {
    super(type, source);
  }

  protected CoverPageTemplate begin() {
    super.self();
    setTitle("");
    setSubtitle("");
    setAuthor("");
    setDate("");
    return this;
  }

  public CoverPageTemplate setTitle(String s) {
    // Title and subtitle pass through toXmlText, while author and date are only escaped as XML
    // text.
    putPlaceholder("title", toXmlText(s, null));
    return this;
  }

  public CoverPageTemplate setSubtitle(String s) {
    putPlaceholder("subtitle", toXmlText(s, null));
    return this;
  }

  public CoverPageTemplate setAuthor(String s) {
    putPlaceholder("author", escapeXmlText(s));
    return this;
  }

  public CoverPageTemplate setDate(String s) {
    putPlaceholder("date", escapeXmlText(s));
    return this;
  }

  @Override
  protected TemplateBase self() {
    return begin();
  }
}
