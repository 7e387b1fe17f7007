/*
 * Renders a paragraph whose content is a sequence of raw run elements: wrapContent widens the
 * CONTENT placeholder to the whole run holding it, begin() clears the content and addRun appends
 * checked runs.
 */
package app.docx.render;

import java.util.List;

class ParagraphTemplate extends TemplateBase {

  public ParagraphTemplate(ElementKind type, String source) {
    super(type, wrapContent(source));
  }

  private static String wrapContent(String source) {
    if (!source.contains("{{{CONTENT}}}")) {
      throw new IllegalArgumentException("Template source does not contain a CONTENT placeholder.");
    }
    
    int contentOffset = source.indexOf("{{{CONTENT}}}");
    
    // Replaces the run containing the placeholder, from its "<w:r" to past its "</w:r>", with the
    // bare placeholder so added runs do not nest inside it.
    return 
        source.substring(0, Math.max(source.lastIndexOf("<w:r>", contentOffset), source.lastIndexOf("<w:r ", contentOffset))) +
        "{{{CONTENT}}}" +
        source.substring(source.indexOf("</w:r>", contentOffset) + 6);
  }

  protected ParagraphTemplate begin() {
    super.self();
    putPlaceholder("content", "");
    return this;
  }

  public ParagraphTemplate addRun(String runXml) {
    runXml = runXml.trim();
    // Only text that starts with "<w:r" and ends with "</w:r>" after trimming is accepted.
    if (!runXml.startsWith("<w:r") || !runXml.endsWith("</w:r>")) {
      throw new IllegalArgumentException("Given run does not seem to represent one in XML.");
    }
    putPlaceholder("content", getPlaceholder("content", "") + runXml);
    return this;
  }

  public ParagraphTemplate addRuns(List<String> runs) {
    runs.forEach(this::addRun);
    return this;
  }

  @Override
  protected TemplateBase self() {
    return begin();
  }
}
