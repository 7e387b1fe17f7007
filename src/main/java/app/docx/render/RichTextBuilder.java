/*
 * Builds a paragraph as a list of WordprocessingML run strings, rendering each piece through the
 * writer's inline templates and inserting a single space run between pieces. The pendingSpace flag
 * carries the spacing decision from one append to the next: each append sets it, and the next
 * append consumes it, adding a space unless the new text starts with punctuation. Parts go into
 * the caller-supplied list, which build wraps in a ParagraphBlock.
 */
package app.docx.render;

import java.util.List;
import java.util.Objects;

import t3.docx.source.FieldStats;
import t3.docx.source.PathNode;
import t3.docx.source.SourceSection;
import t3.utils.StringMatcher;

class RichTextBuilder implements TextBuilder {
  final List<String> parts;
  final DocxReportWriter context;
  private boolean pendingSpace;

  RichTextBuilder(DocxReportWriter context, List<String> parts) {
    this.context = context;
    this.parts = parts;
    this.pendingSpace = false;
  }

  @Override
  public TextBuilder appendText(String text) {
    addSpaceIfNeeded(text);
    parts.add(((InlineTemplate) context.templates.get(ElementKind.InlineText))
        .resetDefaults().setText(text).render());
    pendingSpace = true;
    return this;
  }
  /**
   * Clears pendingSpace in every case, so a skipped space (empty text or leading punctuation) is
   * not carried further; for example, appending "x" then "," puts no space before the comma.
   */
  private void addSpaceIfNeeded(String str) {
    if (pendingSpace && str.length() > 0 && !".,:?!;".contains(""
        + str.charAt(0)))
      addSpace();
    pendingSpace = false;
  }

  private void addSpace() {
    parts.add("<w:r><w:t xml:space=\"preserve\"> </w:t></w:r>");
  }

  @Override
  public TextBuilder appendItalic(String text) {
    addSpaceIfNeeded(text);
    parts.add(((InlineTemplate) context.templates.get(ElementKind.InlineItalicText))
        .resetDefaults().setText(text).render());
    pendingSpace = true;
    return this;
  }

  @Override
  public TextBuilder appendBold(String text) {
    addSpaceIfNeeded(text);
    parts.add(((InlineTemplate) context.templates.get(ElementKind.InlineBoldText))
        .resetDefaults().setText(text).render());
    pendingSpace = true;
    return this;
  }

  @Override
  public RunSequence build() {
    return new ParagraphBlock(parts);
  }

  @Override
  public TextBuilder appendLineBreak() {
    // A line break drops any pending space, so the next piece starts flush after the break.
    pendingSpace = false;
    parts.add("<w:r></w:r><w:br/><w:r></w:r>");
    return this;
  }

  @Override
  public TextBuilder appendPath(PathNode node) {
    // Passing a single space forces a space run after any previous piece, because " " has length
    // one and is not in the punctuation set.
    addSpaceIfNeeded(" "); // pad with single white space
    InlineTemplate pathTmpl = (InlineTemplate) context.templates.get(ElementKind.InlineItalicText);
    InlineTemplate typeTmpl;
    // open italicized path
    parts.add(pathTmpl.resetDefaults().setText("'").render());
    // append path elements
    typeTmpl = null;
    // Each non-section segment picks the template for the next section name, and that section
    // renders with it and then clears it. A section with no preceding typed segment is therefore
    // skipped, and two typed segments in a row leave only the second one's template.
    for (PathNode segment : node.getElements())
      if (segment instanceof SourceSection)
      // add field wherever typeTmpl holds an unclosed field type tag
      {
        if (typeTmpl != null) {
          // checked above - cannot be null
          parts.add(typeTmpl.resetDefaults().setText(
              StringMatcher.truncate(((SourceSection) segment).getName(), 50)).render());
          typeTmpl = null;
        }
      } else {
        ElementKind tkind = mapPathElement(((FieldStats) segment));
        // A field type that mapPathElement does not map (null) falls back to the plain italic
        // template.
        typeTmpl = (InlineTemplate) context.templates.get(Objects.requireNonNullElse(tkind,
            ElementKind.InlineItalicText));
      }
    // A trailing typed segment still emits one empty run rendered with its template.
    if (typeTmpl != null) {
      // path did not end with a field
      parts.add(typeTmpl.resetDefaults().setText("").render());
    }
    // closing quote for path wrapping
    parts.add(pathTmpl.resetDefaults().setText("'").render());
    pendingSpace = true;
    return this;
  }

  private ElementKind mapPathElement(FieldStats field) {
    return switch (field.getFieldType()) {
      case ARRAY        -> ElementKind.InlineArrayPathElement;
      case BINARY       -> ElementKind.InlineBinaryPathElement;
      case BOOLEAN      -> ElementKind.InlineBoolPathElement;
      case CODE         -> ElementKind.InlineCodePathElement;
      case CODE_WITH_SCOPE -> ElementKind.InlineCodePathElement;
      case DBREF        -> ElementKind.InlineReferencePathElement;
      case DATE         -> ElementKind.InlineDatePathElement;
      case MAX_KEY      -> ElementKind.InlineMaxKeyPathElement;
      case MIN_KEY      -> ElementKind.InlineMinKeyPathElement;
      case NUMBER       -> ElementKind.InlineDoublePathElement;
      case NUMBER_INT   -> ElementKind.InlineInt32PathElement;
      case NUMBER_LONG  -> ElementKind.InlineInt64PathElement;
      case NUMBER_DECIMAL -> ElementKind.InlineDecimal128PathElement;
      case OBJECT       -> ElementKind.InlineObjectPathElement;
      case OBJECT_ID    -> ElementKind.InlineIdPathElement;
      case NULL         -> ElementKind.InlineOtherPathElement;
      case REGEX        -> ElementKind.InlineRegexPathElement;
      case STRING       -> ElementKind.InlineStringPathElement;
      case SYMBOL       -> ElementKind.InlineSymbolPathElement;
      case TIMESTAMP    -> ElementKind.InlineTimePathElement;
      case UNDEFINED    -> ElementKind.InlineOtherPathElement;
      case UNKNOWN      -> ElementKind.InlineOtherPathElement;
      default           -> null;
    };
  }
}
