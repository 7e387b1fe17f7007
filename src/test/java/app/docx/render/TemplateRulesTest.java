/*
 * Checks that DocxReportWriter's constructor rejects a template that lacks a block, duplicates
 * one, or lacks a required placeholder. Each case builds an altered copy of the bundled
 * template.docx in a temp directory and loads the writer through a new class loader that finds
 * that copy first. The check reads the cause of the reflective constructor failure. A second test
 * renders a TextTemplate and a ParagraphTemplate directly.
 */
package app.docx.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DocxReportWriter refuses a template that breaks its rules; each case loads the writer with a
 * changed template.docx in front of the classpath.
 */
class TemplateRulesTest {
  /**
   * The same relative path under a temp root shadows the bundled template for a class loader that
   * searches that root first.
   */
  private static final String TEMPLATE = "t3/schemaexplorer/docx/template.docx";

  @TempDir
  File dir;

  @Test
  void refusesMissingDuplicateAndPlaceholderlessTemplates() throws Exception {
    String xml = new String(entry("word/document.xml"), StandardCharsets.UTF_8);
    // Block names are uppercase in the markers, while the expected messages name the kinds as
    // 'Chart' and 'Heading2'.
    String chart = block(xml, "CHART");
    String heading = block(xml, "HEADING2");
    String comment = block(xml, "COMMENT");

    // Removing the chart block, doubling the heading block, and replacing {{{TEXT}}} in the
    // comment block with plain text each produce a different refusal.
    assertRefused(xml.replace(chart, ""), "No template definition given for 'Chart'");
    assertRefused(xml.replace(heading, heading + heading), "Duplicate template definition for 'Heading2'");
    assertRefused(xml.replace(comment, comment.replace("{{{TEXT}}}", "text")),
        "does not define required placeholder 'TEXT'");
  }

  @Test
  void acceptsAPlaceholderAtTheStartAndAContentRunWithAttributes() {
    // A placeholder at the very start of the text is replaced.
    assertEquals("x", new TextTemplate(ElementKind.InlineText, "{{{TEXT}}}").setText("x").render());
    // The run holding {{{CONTENT}}} is replaced whole by the added run, even though it carries a
    // w:rsidR attribute, and the run before it is kept.
    assertEquals("<w:p><w:r><w:t>a</w:t></w:r><w:r><w:t>b</w:t></w:r></w:p>", new ParagraphTemplate(ElementKind.Paragraph,
        "<w:p><w:r><w:t>a</w:t></w:r><w:r w:rsidR=\"00A1\"><w:t>{{{CONTENT}}}</w:t></w:r></w:p>").addRun("<w:r><w:t>b</w:t></w:r>").render());
  }

  private static String block(String xml, String name) {
    // DOTALL lets the block span line breaks, and the lazy .*? stops at the first END marker of
    // that name, so only one block is taken. The paragraph's opening tag must carry attributes.
    Matcher m = Pattern.compile("<w:p [^>]*><w:r><w:t>///BEGIN_" + name + "_TEMPLATE</w:t>.*?///END_" + name
        + "_TEMPLATE</w:t></w:r></w:p>", Pattern.DOTALL).matcher(xml);
    // A template without this block fails here, naming the block.
    assertTrue(m.find(), name);
    return m.group();
  }

  private void assertRefused(String documentXml, String message) throws Exception {
    File root = Files.createTempDirectory(dir.toPath(), "cp").toFile();
    File template = new File(root, TEMPLATE);
    template.getParentFile().mkdirs();
    try (ZipInputStream in = new ZipInputStream(resource());
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(template))) {
      // Every entry is copied, with document.xml swapped for the altered text. Each entry is new
      // and built from its name alone, so no size or checksum of the original carries over to the
      // changed content.
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        out.putNextEntry(new ZipEntry(e.getName()));
        out.write(e.getName().equals("word/document.xml") ? documentXml.getBytes(StandardCharsets.UTF_8) : in.readAllBytes());
      }
    }

    // The temp root comes first, followed by every classpath entry, so the writer's classes still
    // load but the template resolves to the altered copy.
    List<URL> urls = new ArrayList<>(List.of(root.toURI().toURL()));
    for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
      urls.add(new File(path).toURI().toURL());
    }
    // The platform class loader is the parent, so DocxReportWriter is loaded fresh by this loader
    // instead of being taken from the test's already loaded copy.
    try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
      Class<?> writer = loader.loadClass(DocxReportWriter.class.getName());
      // A constructor that throws, called through reflection, surfaces as
      // InvocationTargetException; the real message is on its cause.
      InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> writer.getConstructor().newInstance());
      assertTrue(e.getCause().getMessage().contains(message), e.getCause().getMessage());
    }
  }

  private static InputStream resource() {
    // This reads the unaltered template from the test's own class loader.
    return TemplateRulesTest.class.getClassLoader().getResourceAsStream(TEMPLATE);
  }

  private static byte[] entry(String name) throws Exception {
    try (ZipInputStream in = new ZipInputStream(resource())) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        if (e.getName().equals(name)) {
          return in.readAllBytes();
        }
      }
    }
    // Reached only when the template has no entry of that name.
    throw new IllegalStateException(name);
  }
}
