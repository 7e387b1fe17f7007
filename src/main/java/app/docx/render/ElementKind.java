package app.docx.render;

/**
 * The kinds of block and inline element the report template defines; it holds exactly one template
 * for each.
 */
public enum ElementKind {
  Heading1, Heading2, Heading3, Heading4, Heading5, Heading6, Heading7, Heading8, Heading9,
  Paragraph,
  InlineText, InlineBoldText, InlineBoldItalicText, InlineItalicText, InlineMonospace,
  InlineObjectPathElement, InlineArrayPathElement, InlineBinaryPathElement, InlineBoolPathElement,
  InlineCodePathElement, InlineDatePathElement, InlineIdPathElement, InlineInt32PathElement,
  InlineInt64PathElement, InlineDecimal128PathElement, InlineMaxKeyPathElement,
  InlineMinKeyPathElement, InlineDoublePathElement, InlineNumericPathElement, InlineOtherPathElement,
  InlineReferencePathElement, InlineRegexPathElement, InlineStringPathElement,
  InlineSymbolPathElement, InlineTimePathElement,
  Comment, Query, SortBy, TableOfContents, Chart, CoverPage;

  /**
   * Maps a template marker name in upper snake case, e.g. INLINE_INT32_PATH_ELEMENT or SORT_BY, to
   * its kind.
   */
  public static ElementKind parse(String name) {
    String key = name.replace("_", "");
    for (ElementKind kind : values()) {
      if (kind.name().equalsIgnoreCase(key)) {
        return kind;
      }
    }
    throw new IllegalArgumentException("Unknown template kind '" + name + "'.");
  }
}
