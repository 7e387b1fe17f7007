/*
 * Holds an XML template source with {{{NAME}}} or {{{NAME:anything}}} placeholders and a map of
 * values for them, and renders by substituting every value. The constructor runs a dry run: self()
 * lets the subclass set defaults for all placeholders it supports, then the source's placeholder
 * names must match that set exactly and a render must leave no "{{{". Subclasses chain begin() or
 * resetDefaults() through self(), setters add values, and render() produces the fragment. Helpers
 * turn plain text into run markup or escaped text.
 */
package app.docx.render;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;

class TemplateBase {

  /**
   * Keys are stored upper-cased, so "text" and "TEXT" name the same placeholder.
   */
  private final Map placeholders = new HashMap<>();

  private final ElementKind type;

  // The template source.
  private final String source;

  public TemplateBase(ElementKind type, String source) {
    this.type = type;
    this.source = source;
    // initialize runs from this constructor, before subclass constructors and field initializers,
    // so self() overrides see subclass fields at their default values.
    initialize();
  }

  protected final void putPlaceholder(String name, String value) {
    placeholders.put(name.toUpperCase(), value);
  }

  protected final String getPlaceholder(String name, String def) {
    return (String) placeholders.getOrDefault(name.toUpperCase(), def);
  }

  /**
   * Instantiates the template.
   * 
   * @return An XML fragment for the document tree.
   */
  public final String render() {
    return fillPlaceholders(source);
  }

  protected TemplateBase self() {
    return resetDefaults();
  }

  /**
   * Sets the defaults of the placeholders a subclass owns; self() calls it, so the dry run sees them.
   */
  protected TemplateBase resetDefaults() {
    return this;
  }

  private final String fillPlaceholders(String raw) {
    String rendered = raw;
    for (Map.Entry<String, String> placeholder : (Set<Map.Entry<String, String>>) placeholders.entrySet()) {
      // Each key becomes a pattern matching {{{KEY}}} or {{{KEY:...}}}; the value is quoted so "$"
      // and "\" stay literal.
      rendered = Pattern
          .compile("\\{\\{\\{" + placeholder.getKey() + "(:[^\\}]*)?\\}\\}\\}")
          .matcher(rendered)
          .replaceAll(Matcher.quoteReplacement(placeholder.getValue()));
    }

    return rendered;
  }

  /**
   * Dry run to check the given template source for broken placeholders.
   */
  protected final void initialize() {
    self();

    Set<String> requiredPlaceholders = new HashSet<>();
    int pos = -1;
    do {
      pos = source.indexOf("{{{", pos + 1);
      if (pos >= 0) {
        // The name runs up to the next "}}}"; text after a colon is dropped, so {{{TEXT:x}}}
        // requires TEXT.
        String placeholder = source.substring(pos + 3, source.indexOf("}}}", pos));
        if (placeholder.contains(":")) {
          placeholder = placeholder.substring(0, placeholder.indexOf(":"));
        }

        // Names must be upper-case letters and underscores only.
        if (!placeholder.matches("[A-Z_]+")) {
          throw new IllegalArgumentException("Placeholder '" + placeholder + "' contains forbidden characters.");
        }
        requiredPlaceholders.add(placeholder);
      }
    } while (pos >= 0);

    // A default set by the subclass but absent from the source is rejected.
    Sets.difference(placeholders.keySet(), requiredPlaceholders)
        .forEach(unused -> {
          throw new IllegalArgumentException("Template source of type '" + getType() + "' " +
              "does not define required placeholder '" + unused + "' " +
              "in class '" + getClass().getName() + "'.");
        });

    // A name used in the source with no default from the subclass is rejected.
    Sets.difference(requiredPlaceholders, placeholders.keySet())
        .forEach(missing -> {
          throw new IllegalArgumentException("Template implementation '" + getClass().getName() + "' " +
              "does not provide  placeholder '" + missing + "' used in template source of type '" + getType() + "'.");
        });

    // Render template with dummy values to see if all placeholders are covered.
    if (fillPlaceholders(source).contains("{{{")) {
      throw new IllegalArgumentException("Instantiated template still contains placeholders.");
    }
  }

  protected String toRunText(String raw) {
    // Uses the plain "<w:r><w:t>" prefix.
    return toXmlText(raw, null);
  }

  /**
   * Returns text that starts and ends inside a run; the caller's template supplies the outer
   * opening and closing tags. With a null run template, "a\tb" becomes
   * "a</w:t></w:r><w:r><w:tab/></w:r><w:r><w:t>b".
   */
  protected String toXmlText(String raw, ChartPartBase runTemplate) {
    String prefix;
    // With a run template, its getTemplate() text opens each new run instead of "<w:r><w:t>".
    if (runTemplate != null) {
      prefix = runTemplate.getTemplate();
    } else {
      prefix = "<w:r><w:t>";
    }

    // Line breaking in MS Word.
    return String.join(
        "</w:t></w:r><w:br/>" + prefix,
        Arrays.stream(raw.replace("\r", "").split("\n"))
            .map(line -> {

              // "\r" is removed and the text split on "\n"; String.split drops trailing empty
              // strings, so "a\n" yields one line. Each leading space becomes an instrText element
              // holding a space, so "  x" gives two such elements before "x".
              String indent = "";
              while (line.length() > 0) {
                if (line.charAt(0) == ' ') {
                  indent += "</w:t><w:instrText xml:space=\"preserve\"> </w:instrText><w:t>";
                } else {
                  // The rest of the line is split on tabs and each piece escaped separately, so
                  // the inserted run and tab markup itself is not escaped.
                  break;
                }
                line = line.substring(1);
              }

              // Tabs in MS Word.
              return indent + String.join(
                  "</w:t></w:r><w:r><w:tab/></w:r>" + prefix,
                  Arrays.stream(line.split("\t"))
                      .map(s -> StringEscapeUtils.escapeXml10(s))
                      .collect(Collectors.toList()));
            })
            .collect(Collectors.toList()));
  }

  protected String escapeLineBreaks(String raw) {
    // Carriage returns are dropped and tabs and newlines become the two-character sequences \t and
    // \n before XML escaping, so "a<b\nc" gives "a&lt;b\nc" with a literal backslash.
    return StringEscapeUtils.escapeXml10(raw.replace("\r", "").replace("\t", "\\t").replace("\n", "\\n"));
  }

  protected String escapeXmlText(String raw) {
    return StringEscapeUtils.escapeXml10(raw);
  }

  public final ElementKind getType() {
    return type;
  }
}
