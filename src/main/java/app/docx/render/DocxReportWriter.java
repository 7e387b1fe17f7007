/*
 * Produces a DOCX file by unpacking a bundled template document into a timestamped work directory,
 * cutting reusable XML fragments out of its word/document.xml, and concatenating rendered
 * fragments into an in-memory body. The constructor must extract the archive before loadTemplates
 * reads the extracted document.xml. The append methods, markTocPosition and addImage then fill the
 * shared body, headings, TOC offset and image map. writeDocx splices the body between the
 * template's prefix and suffix, inserts the table of contents, registers images as relationships,
 * zips the src tree to the target file and deletes the work directory even on failure, after which
 * the template tree is gone.
 */
package app.docx.render;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.oracle.truffle.js.runtime.SuppressFBWarnings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

import t3.utils.JsonUtils;
import t3.utils.PlatformUtils;

/**
 * Renders a document in DOCX-format.
 */
public class DocxReportWriter implements DocumentWriter {

  /**
   * Maps the first eight bytes of an image's MD5 digest, read as a big-endian long, to the name
   * returned by addImage; its values become relationship Ids in writeRelationships.
   */
  private final Map imageNames = new ConcurrentHashMap<>();
  /**
   * Rendered XML of every appended element in call order; writeDocumentXml places it between
   * documentPrefix and documentSuffix.
   */
  private final StringBuilder body = new StringBuilder();
  /**
   * Next numeric suffix for image names; it advances on every attempt, including names skipped
   * because the file already exists.
   */
  private int imageCounter = 0;
  private File workDir;

  /**
   * One template per ElementKind, filled by loadTemplates; the append methods cast entries to
   * their concrete template classes.
   */
  Map templates = new ConcurrentHashMap<>();
  /**
   * Text of document.xml after the paragraph holding the END_TEMPLATES marker.
   */
  private String documentSuffix;
  /**
   * Text of document.xml before the paragraph holding the BEGIN_TEMPLATES marker.
   */
  private String documentPrefix;
  /**
   * Offset into body where the table of contents goes; -1 means no table is written.
   */
  private int tocInsertOffset = -1;
  /**
   * HeadingInfo entries in the order appendHeading was called, used to build the table of
   * contents.
   */
  private List headings = new ArrayList<>();

  public DocxReportWriter() {
    // The work directory is C:\temp\<millis> on Windows, $TMPDIR/3T/<millis> on a Mac with TMPDIR
    // set, and the relative temp/3T/<millis> otherwise.
    if (PlatformUtils.isWindows()) {
      workDir = new File("C:\\temp\\" + System.currentTimeMillis());
    } else if (PlatformUtils.isMac()) {
      String tempDir = System.getenv("TMPDIR");
      if (StringUtils.isNotBlank(tempDir)) {
        workDir = new File(tempDir + "/3T/" + System.currentTimeMillis());
      } else {
        workDir = new File("temp/3T/" + System.currentTimeMillis());
      }
    } else {
      workDir = new File("temp/3T/" + System.currentTimeMillis());
    }
    // mkdirs returns false when the directory could not be created or already exists; the relative
    // path with a fresh timestamp is used then.
    if (!workDir.mkdirs()) {
      workDir = new File("temp/3T/" + System.currentTimeMillis());
      workDir.mkdirs();
    }
    // Extraction must run first because loadTemplates reads src/word/document.xml from the
    // extracted tree.
    extractTemplateArchive();
    loadTemplates();
  }

  private void loadTemplates() {
    String documentXml;
    try (InputStream in = new FileInputStream(new File(workDir, "src/word/document.xml"))) {
      documentXml = IOUtils.toString(in, StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    // Marker texts are found first, then widened to whole paragraphs: startPos moves back to the
    // "<w:p " opening the BEGIN paragraph and endPos past the six characters of "</w:p>" closing
    // the END paragraph, so neither marker paragraph reaches the output.
    int startPos = documentXml.indexOf("<w:t>///BEGIN_TEMPLATES</w:t>");
    int endPos = documentXml.indexOf("<w:t>///END_TEMPLATES</w:t>");
    startPos = documentXml.lastIndexOf("<w:p ", startPos);
    endPos = documentXml.indexOf("</w:p>", endPos) + 6;

    documentPrefix = documentXml.substring(0, startPos);
    documentSuffix = documentXml.substring(endPos);

    String xml = documentXml.substring(startPos, endPos);
    int pos = 0;
    // Each pass handles one "<w:t>///NAME</w:t>" marker; pos is later moved past the template
    // body, so text inside a template is not scanned as a marker.
    while (true) {
      // Find next template annotation
      pos = xml.indexOf("<w:t>///", pos);
      if (pos < 0) {
        break;
      }

      // Read template type
      pos += 8;
      String templateName = xml.substring(pos, xml.indexOf("</w:t>", pos));
      int templateStart = 0, templateEnd = 0;

      // Locate start and end of template source
      if (templateName.startsWith("INLINE_") && templateName.endsWith("_TEMPLATE(")) {
        templateName = templateName.substring(0, templateName.length() - 10);

        templateStart = xml.indexOf("</w:r>", pos) + 6;
        int closingRun = xml.indexOf("<w:t>)</w:t>", pos);
        templateEnd = Math.max(xml.lastIndexOf("<w:r>", closingRun), xml.lastIndexOf("<w:r ", closingRun));

      } else if (templateName.equals("BEGIN_TEMPLATES")
          || templateName.equals("END_TEMPLATES")
          || (templateName.startsWith("END_") && templateName.endsWith("_TEMPLATE"))) {
        // Boundary and END markers carry no source; pos already sits past "<w:t>///", so the scan
        // moves on to the next marker.
        continue;

      } else if (templateName.startsWith("BEGIN_") && templateName.endsWith("_TEMPLATE")) {
        // BEGIN_X_TEMPLATE keeps X by dropping six leading and nine trailing characters; the
        // source spans from after the BEGIN marker's paragraph to the "<w:p " opening the
        // paragraph of the matching END_X_TEMPLATE marker.
        templateName = templateName.substring(6, templateName.length() - 9);

        templateStart = xml.indexOf("</w:p>", pos) + 6;
        templateEnd = xml.lastIndexOf("<w:p ", xml.indexOf("<w:t>///END_" + templateName + "_TEMPLATE</w:t>", pos));
      } else {
        throw new IllegalArgumentException("Unrecognized template instruction '" + templateName + "'.");
      }

      pos = templateEnd + 1;
      ElementKind templateType = ElementKind.parse(templateName);

      // A ">///" sequence inside a source would be a marker nested in another template, so it is
      // rejected.
      String templateXml = xml.substring(templateStart, templateEnd);
      if (templateXml.contains(">///")) {
        throw new IllegalArgumentException("Template source contains special sequence >///.");
      }
      if (templates.containsKey(templateType)) {
        throw new IllegalArgumentException("Duplicate template definition for '" + templateType + "'.");
      }

      TemplateBase template;
      // Each construction runs TemplateBase's placeholder dry run, so a source whose placeholders
      // do not match its class fails here, while the template document is loaded.
      switch (templateType) {
        case Heading1:
        case Heading2:
        case Heading3:
        case Heading4:
        case Heading5:
        case Heading6:
        case Heading7:
        case Heading8:
        case Heading9:
          template = new HeadingTemplate(templateType, templateXml);
          break;

        case Paragraph:
          template = new ParagraphTemplate(templateType, templateXml);
          break;

        case InlineText:
        case InlineBoldText:
        case InlineBoldItalicText:
        case InlineItalicText:
        case InlineMonospace:
        case InlineObjectPathElement:
        case InlineArrayPathElement:
        case InlineBinaryPathElement:
        case InlineBoolPathElement:
        case InlineCodePathElement:
        case InlineDatePathElement:
        case InlineIdPathElement:
        case InlineInt32PathElement:
        case InlineInt64PathElement:
        case InlineDecimal128PathElement:
        case InlineMaxKeyPathElement:
        case InlineMinKeyPathElement:
        case InlineDoublePathElement:
        case InlineNumericPathElement:
        case InlineOtherPathElement:
        case InlineReferencePathElement:
        case InlineRegexPathElement:
        case InlineStringPathElement:
        case InlineSymbolPathElement:
        case InlineTimePathElement:
          template = new InlineTemplate(templateType, templateXml);
          break;

        case Comment:
        case Query:
          template = new CommentTemplate(templateType, templateXml);
          break;

        case SortBy:
          template = new SortByTemplate(templateType, templateXml);
          break;

        case TableOfContents:
          template = new TableOfContentsTemplate(templateType, templateXml);
          break;

        case Chart:
          template = new EmbeddedChartTemplate(templateType, templateXml);
          break;

        case CoverPage:
          template = new CoverPageTemplate(templateType, templateXml);
          break;

        // Reached by an ElementKind value that has no case in this switch.
        default:
          throw new RuntimeException("Template '" + templateType + "' was not handled.");
      }
      templates.put(templateType, template);
    }

    // Every ElementKind needs a definition, so the template document must hold one template per
    // kind.
    for (ElementKind templateType : ElementKind.values()) {
      if (!templates.containsKey(templateType)) {
        throw new IllegalArgumentException("No template definition given for '" + templateType + "'.");
      }
    }
    // Query and sort-by templates render their text runs with the monospace inline template.
    CommentTemplate queryTmpl = (CommentTemplate) templates.get(ElementKind.Query);
    // This wiring happens after the loop because both templates must exist by then; the SortBy dry
    // run has already run without a run template.
    queryTmpl.setRunTemplate((ChartPartBase) templates.get(ElementKind.InlineMonospace));

    SortByTemplate sortByTmpl = (SortByTemplate) templates.get(ElementKind.SortBy);
    sortByTmpl.setRunTemplate((ChartPartBase) templates.get(ElementKind.InlineMonospace));
  }

  /**
   * Prepares the temp directory to render a DOCX-file. The directory will contain
   * a pre-populated source tree of a DOCX-file (unzipped).
   */
  private void extractTemplateArchive() {
    try {
      // The bundled template.docx is copied into the work directory first because ZipFile needs a
      // file on disk.
      try (InputStream template = getClass().getClassLoader().getResourceAsStream("t3/schemaexplorer/docx/template.docx");
          OutputStream out = new FileOutputStream(new File(workDir, "template.docx"))) {
        IOUtils.copy(template, out);
      }

      ZipFile zipFile = new ZipFile(new File(workDir, "template.docx"));
      // Entries are collected into a list before writing; directory entries are skipped because
      // each file's parent directories under src are created as it is written.
      List<? extends ZipEntry> entries = zipFile.stream().collect(Collectors.toList());
      for (ZipEntry entry : entries) {
        if (entry.isDirectory()) {
          continue;
        }
        File targetFile = new File(new File(workDir, "src"), entry.getName());
        targetFile.getParentFile().mkdirs();
        try (InputStream in = zipFile.getInputStream(entry);
            OutputStream out = new FileOutputStream(targetFile)) {
          IOUtils.copy(in, out);
        }
      }
      zipFile.close();
      
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  @SuppressFBWarnings(value = "WEAK_MESSAGE_DIGEST_MD5", justification = "MD5 is only used for generating a hash key")
  public String addImage(String baseName, byte[] data) {
    try {
      // Identical images are stored only once, keyed by the first bytes of their MD5 hash.
      long hash = ByteBuffer.wrap(DigestUtils.md5(data)).getLong();
      // A repeated image returns its earlier name without writing a second file.
      String name = (String) imageNames.get(hash);
      if (name != null) {
        return name;
      }

      // Tries baseName_N with rising N until no file of that name exists; with baseName "chart"
      // and a fresh counter the first image becomes chart_0.png. The bytes are stored under a .png
      // name whatever their format.
      while (true) {
        name = baseName + "_" + imageCounter++;
        File imageFile = new File(workDir + "/src/word/media/" + name + ".png");
        imageFile.getParentFile().mkdirs();
        if (!imageFile.exists()) {
          try (OutputStream out = new FileOutputStream(imageFile)) {
            IOUtils.write(data, out);
            out.flush();
          }
          // The hash is recorded only after the file is written, so a failed write leaves no name
          // behind.
          imageNames.put(hash, name);
          return name;
        }
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public TextBuilder createSection() {
    // Returns a RichTextBuilder bound to this writer with a new empty node list; nothing is added
    // to body here.
    List nodes = new ArrayList<>();
    return new RichTextBuilder(this, nodes);
  }

  @Override
  public void appendBlock(RunSequence nodes) {
    // The argument must be a ParagraphBlock; begin() clears the content placeholder so runs of an
    // earlier paragraph are not repeated.
    ParagraphBlock block = (ParagraphBlock) nodes;
    ParagraphTemplate tmpl = (ParagraphTemplate) templates.get(ElementKind.Paragraph);
    body.append(tmpl.begin().addRuns(block.runs).render());
  }

  @Override
  public void appendHeading(HeadingLevel level, String text) {
    HeadingInfo heading = new HeadingInfo();

    ElementKind headingTemplate;
    // Maps each heading level to its template kind and to the numeric level 1 to 9 stored with the
    // heading.
    switch (level) {
      case Heading1:
        headingTemplate = ElementKind.Heading1;
        heading.level = 1;
        break;
      case Heading2:
        headingTemplate = ElementKind.Heading2;
        heading.level = 2;
        break;
      case Heading3:
        headingTemplate = ElementKind.Heading3;
        heading.level = 3;
        break;
      case Heading4:
        headingTemplate = ElementKind.Heading4;
        heading.level = 4;
        break;
      case Heading5:
        headingTemplate = ElementKind.Heading5;
        heading.level = 5;
        break;
      case Heading6:
        headingTemplate = ElementKind.Heading6;
        heading.level = 6;
        break;
      case Heading7:
        headingTemplate = ElementKind.Heading7;
        heading.level = 7;
        break;
      case Heading8:
        headingTemplate = ElementKind.Heading8;
        heading.level = 8;
        break;
      case Heading9:
        headingTemplate = ElementKind.Heading9;
        heading.level = 9;
        break;
      default:
        throw new RuntimeException("Missing template for headline style '" + level + "'.");
    }

    // Bookmark names are numbered in the order the headings are added.
    heading.bookmarkName = "Headline_" + headings.size();
    heading.text = text;

    // Render headline
    HeadingTemplate tmpl = (HeadingTemplate) templates.get(headingTemplate);
    // The same bookmark name is set as the anchor id here and kept in headings for the table of
    // contents.
    body.append(tmpl.resetDefaults().setAnchorId(heading.bookmarkName).setText(text).render());

    headings.add(heading);
  }

  @Override
  public void markTocPosition() {
    // Records the current body length; the table is inserted there at write time, so headings
    // appended later still appear in it, and a later call replaces the offset.
    tocInsertOffset = body.length();
  }

  @Override
  public void appendQuery(Object query, Object sort, long limit) {
    // Both query and sort must be org.bson.Document instances.
    String queryString = toPrettyJson((org.bson.Document) query);
    String sortBy = toPrettyJson((org.bson.Document) sort);

    CommentTemplate commentTemplate = (CommentTemplate) templates.get(ElementKind.Query);
    body.append(commentTemplate.begin().setText(queryString).render());

    // The sort block is left out when the sort prints as "{}", the pretty output of an empty
    // document; the limit is shown only with it, as decimal text, so 25 becomes "25".
    if (!sortBy.equals("{}")) {
      SortByTemplate sortByTemplate = (SortByTemplate) templates.get(ElementKind.SortBy);
      body.append(sortByTemplate.begin().setSortBy(sortBy).setLimit(limit + "").render());
    }
  }

  /**
   * Converts a MongoDB query or sort expression into pretty printed JSON.
   * 
   * @param doc The BSON document to format.
   */
  private String toPrettyJson(org.bson.Document doc) {
    // Round-trips through a Map only to get pretty printing. Numbers are kept as written, so a
    // value 1 stays 1, and characters such as "<" and "=" are not escaped.
    Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER).create();
    return new GsonBuilder()
        .setPrettyPrinting()
        .disableHtmlEscaping()
        .create().toJson(gson.fromJson(JsonUtils.toJsonString(doc), Map.class));
  }

  @Override
  public void appendCoverPage(String title, String who, String when, String subtitle) {
    // who fills the author and when fills the date.
    CoverPageTemplate tmpl = (CoverPageTemplate) templates.get(ElementKind.CoverPage);
    body.append(tmpl.begin().setTitle(title).setSubtitle(subtitle).setAuthor(who).setDate(when).render());
  }

  @Override
  public void appendChart(String title, String image) {
    EmbeddedChartTemplate tmpl = (EmbeddedChartTemplate) templates.get(ElementKind.Chart);
    // The image argument is a name from addImage, which is also the Id of its relationship entry.
    body.append(tmpl.resetDefaults().setTitle(title).setImageId(image).render());
  }

  @Override
  public void writeDocx(File docxFile, ProgressListener listener) {
    try {
      // A null listener is allowed.
      if (listener != null) {
        listener.setText("Writing DOCX-file...");
      }

      // document.xml and the relationships file are rewritten in src before the tree is zipped,
      // since the archive is built from src.
      writeDocumentXml();
      writeRelationships();
      File zipFile = zipSourceTree();
      
      // The target is deleted first, then replaced by a copy of the zipped work file.
      FileUtils.deleteQuietly(docxFile);
      FileUtils.copyFile(zipFile, docxFile);

    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      // The work directory is removed whether writing succeeded or not.
      FileUtils.deleteQuietly(workDir);
    }
  }

  private File zipSourceTree() throws IOException {
    // The archive lives in the work directory, outside src, so it is not listed among its own
    // entries.
    File targetFile = new File(workDir, "temp.docx");
    try (OutputStream docxOut = new FileOutputStream(targetFile);
        ZipOutputStream zip = new ZipOutputStream(docxOut)) {
      
      URI root = new File(workDir, "src/").toURI();
      // All files under src, recursively, become entries named relative to src;
      // src/word/document.xml becomes "word/document.xml".
      FileUtils.listFiles(new File(workDir, "src/"), null, true).forEach(f -> {
        try {
          String relativePath = root.relativize(f.toURI()).getPath();
          zip.putNextEntry(new ZipEntry(relativePath));
          try (InputStream in = new FileInputStream(f)) {
            IOUtils.copy(in, zip);
          }
          zip.closeEntry();
            
        } catch (IOException e) {
          // The lambda cannot throw checked exceptions, so IOException is wrapped.
          throw new RuntimeException(e);
        }
      });
    }
    
    return targetFile;
  }

  /**
   * Updates the XML-document tree with the rendered body and optional TOC.
   */
  private void writeDocumentXml() throws IOException {
    StringBuilder document = new StringBuilder(body.toString());
    // The table is inserted before the prefix is prepended, so tocInsertOffset, measured in body,
    // still points to the right place.
    if (tocInsertOffset >= 0) {
      TableOfContentsTemplate tmpl = (TableOfContentsTemplate) templates.get(ElementKind.TableOfContents);
      document.insert(tocInsertOffset, tmpl.begin().addHeadings(headings).render());
    }

    document.insert(0, documentPrefix);
    document.append(documentSuffix);

    try (OutputStream out = new FileOutputStream(new File(workDir, "src/word/document.xml"))) {
      IOUtils.write(document.toString(), out, StandardCharsets.UTF_8);
      out.flush();
    }
  }

  /**
   * Updates the document relationship with added images.
   */
  private void writeRelationships() throws IOException {
    StringBuilder docRels;
    try (InputStream in = new FileInputStream(new File(workDir, "src/word/_rels/document.xml.rels"))) {
      docRels = new StringBuilder(IOUtils.toString(in, StandardCharsets.UTF_8));
    }
    // Removes the closing tag and everything after it so new entries can be appended before it is
    // written back.
    docRels.replace(docRels.indexOf("</Relationships>"), docRels.length(), "");

    // Each image gets an Id equal to its name and a target of media/<name>.png, so chart_0 points
    // to media/chart_0.png.
    for (String imgName : (Collection<String>) imageNames.values()) {
      docRels.append("<Relationship Id=\"" + imgName + "\" "
          + "Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/image\" "
          + "Target=\"media/" + imgName + ".png\"/>");
    }

    docRels.append("</Relationships>");
    try (OutputStream out = new FileOutputStream(new File(workDir, "src/word/_rels/document.xml.rels"))) {
      IOUtils.write(docRels.toString(), out, StandardCharsets.UTF_8);
      out.flush();
    }
  }

  @Override
  public void appendComment(String text) {
    // Comment text uses the template stored under ElementKind.Comment, which must be a
    // TextTemplate for this cast.
    TextTemplate tmpl = (TextTemplate) templates.get(ElementKind.Comment);
    body.append(tmpl.begin().setText(text).render());
  }
}
