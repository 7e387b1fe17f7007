package app.docx.render;

import java.util.List;

/**
 * The table of contents: one paragraph per heading, in style TOC&lt;level&gt;, linking to the
 * heading's bookmark and showing its page.
 */
class TableOfContentsTemplate extends TemplateBase {

  public TableOfContentsTemplate(ElementKind type, String source) {
    super(type, wrapEntries(source));
  }

  /**
   * Replaces the whole paragraph enclosing {{{ENTRIES}}} with the bare placeholder, as each entry
   * is a paragraph of its own.
   */
  private static String wrapEntries(String source) {
    int offset = source.indexOf("{{{ENTRIES}}}");
    if (offset < 0) {
      throw new IllegalArgumentException("Template source does not contain an ENTRIES placeholder.");
    }
    int start = Math.max(source.lastIndexOf("<w:p ", offset), source.lastIndexOf("<w:p>", offset));
    return source.substring(0, start) + "{{{ENTRIES}}}" + source.substring(source.indexOf("</w:p>", offset) + 6);
  }

  protected TableOfContentsTemplate begin() {
    super.self();
    putPlaceholder("entries", "");
    return this;
  }

  public TableOfContentsTemplate addHeadings(List<HeadingInfo> headings) {
    StringBuilder entries = new StringBuilder();
    for (HeadingInfo heading : headings) {
      // The PAGEREF field's page number is filled in when the fields are updated on opening.
      entries.append("<w:p><w:pPr><w:pStyle w:val=\"TOC").append(heading.level).append("\"/></w:pPr>")
          .append("<w:hyperlink w:anchor=\"").append(heading.bookmarkName).append("\" w:history=\"1\">")
          .append("<w:r><w:t xml:space=\"preserve\">").append(escapeXmlText(heading.text)).append("</w:t></w:r>")
          .append("<w:r><w:tab/></w:r><w:r><w:fldChar w:fldCharType=\"begin\"/></w:r>")
          .append("<w:r><w:instrText xml:space=\"preserve\"> PAGEREF ").append(heading.bookmarkName)
          .append(" \\h </w:instrText></w:r><w:r><w:fldChar w:fldCharType=\"separate\"/></w:r>")
          .append("<w:r><w:t>1</w:t></w:r><w:r><w:fldChar w:fldCharType=\"end\"/></w:r>")
          .append("</w:hyperlink></w:p>");
    }
    putPlaceholder("entries", entries.toString());
    return this;
  }

  @Override
  protected TemplateBase self() {
    return begin();
  }
}
