package app.docx.render;

class HeadingTemplate extends AnchorTemplate {
  public HeadingTemplate(ElementKind type, String template) {
    super(type, template);
  }

  /**
   * Word pairs a bookmark's start and end by a numeric id, unique in the document; it is taken from
   * the digits of the anchor name (Headline_n).
   */
  @Override
  public AnchorTemplate setAnchorId(String s) {
    super.setAnchorId(s);
    putPlaceholder("bookmark_id", s.replaceAll("\\D", ""));
    return this;
  }
}
