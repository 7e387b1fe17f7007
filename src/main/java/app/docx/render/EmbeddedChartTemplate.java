/*
 * Chart template whose image reference in the source is rewritten to an IMAGE_ID placeholder, with
 * the title and image id placeholders cleared on reset.
 */
package app.docx.render;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class EmbeddedChartTemplate extends TemplateBase {
  public EmbeddedChartTemplate(ElementKind type, String template) {
    super(type, replaceImageLinks(template));

    // The check runs on the unmodified template and requires an alphanumeric id, so a source whose
    // embed id holds other characters is rewritten by replaceImageLinks but still rejected here.
    Matcher m = Pattern.compile("<a:blip r:embed=\"[a-zA-Z0-9]+\">").matcher(
        template);
    if (!m.find())
      throw new IllegalArgumentException(
          "Could not find embedded image section in chart template source.");
  }

  private static String replaceImageLinks(String template) {
    return template.replaceAll("<a:blip r:embed=\"[^\"]+\">",
        "<a:blip r:embed=\"{{{IMAGE_ID}}}\">");
  }

  @Override
  protected EmbeddedChartTemplate resetDefaults() {
    super.resetDefaults();
    setTitle("");
    setImageId("");
    return this;
  }

  public EmbeddedChartTemplate setTitle(String s) {
    putPlaceholder("title", escapeLineBreaks(s));
    return this;
  }

  public EmbeddedChartTemplate setImageId(String s) {
    putPlaceholder("image_id", escapeXmlText(s));
    return this;
  }
}
