/*
 * Builds a schema report from 20 documents seeded into an in-memory MongoDB server, writes it as a
 * .docx, and opens the result as a zip. The checks cover the headings and field paths in the body
 * text, the query as written, the chart image with its relationship id, and the absence of any
 * "///" template marker.
 */
package app.docx.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bson.Document;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.NodeList;

import com.mongodb.MongoClientSettings;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import t3.docx.source.SourceTree;

class SchemaReportTest {

  @Test
  void writesSchemaReportOfSeededCollection(@TempDir File dir) throws Exception {
    MongoServer server = new MongoServer(new MemoryBackend());
    InetSocketAddress address = server.bind();
    try (MongoClient client = MongoClients.create(MongoClientSettings.builder()
        .applyToClusterSettings(cluster -> cluster.hosts(List.of(new ServerAddress(address)))).build())) {
      MongoCollection<Document> people = client.getDatabase("shop").getCollection("people");
      for (int i = 0; i < 20; i++) {
        // Names cycle over seven values. code is an int on even i and a string on odd i, so one
        // field holds two types. tags has 0, 1 or 2 elements depending on i % 3. address nests a
        // city that takes one of two values.
        people.insertOne(new Document("name", "person " + (i % 7))
            .append("age", 20 + i)
            .append("code", i % 2 == 0 ? i : "c" + i)
            .append("created", new Date(1_600_000_000_000L + i * 86_400_000L))
            .append("tags", Arrays.asList("a", "b").subList(0, i % 3))
            .append("address", new Document("city", i % 3 == 0 ? "Oslo" : "Bergen").append("zip", 5000 + i)));
      }

      // The sample gets a filter on age and name, an _id sort in descending order, and 15. The
      // name value "a<b" puts a '<' through the XML of the report.
      SourceTree tree = SourceTree.sample(people, new Document("age", new Document("$gte", 22)).append("name", new Document("$ne", "a<b")), new Document("_id", -1), 15);
      DocxReportWriter writer = new DocxReportWriter();
      new SchemaReportBuilder(tree, new ChartRenderer(Display.getDefault())).write(writer, "tester");
      File report = new File(dir, "report.docx");
      // The zip is closed by try-with-resources before the server shuts down in the finally block.
      writer.writeDocx(report, null);

      try (ZipFile zip = new ZipFile(report)) {
        String xml = new String(zip.getInputStream(zip.getEntry("word/document.xml")).readAllBytes(), StandardCharsets.UTF_8);
        String rels = new String(zip.getInputStream(zip.getEntry("word/_rels/document.xml.rels")).readAllBytes(), StandardCharsets.UTF_8);
        // document.xml is parsed as a DOM, so the text checks see entities decoded, for example
        // "a<b" rather than its escaped form.
        org.w3c.dom.Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(zip.getInputStream(zip.getEntry("word/document.xml")));
        NodeList texts = dom.getElementsByTagName("w:t");
        StringBuilder text = new StringBuilder();
        // Every w:t text is followed by '|', so a pattern such as "|Overview|" matches only a run
        // whose whole text is Overview and which comes after another run.
        for (int i = 0; i < texts.getLength(); i++) {
          text.append(texts.item(i).getTextContent()).append('|');
        }
        assertTrue(text.indexOf("|Overview|") >= 0, "overview heading");
        assertTrue(text.indexOf("|7.1.1 address.city|") >= 0, "numbered heading of a nested field");
        // The field path sits in a run of its own, between two runs holding a quote mark.
        assertTrue(text.indexOf("|'|address.city|'|") >= 0, "field path");
        assertTrue(text.indexOf("\"$gte\": 22|") >= 0 && text.indexOf("\"$ne\": \"a<b\"|") >= 0, "query as written");
        // The chart's relationship id and media path must agree with the r:embed reference in the
        // body and with the zip entry checked below.
        assertTrue(rels.contains("Id=\"chart_0\"") && rels.contains("Target=\"media/chart_0.png\""), "chart relationship");
        assertTrue(xml.contains("r:embed=\"chart_0\""), "chart image in the body");
        assertNotNull(zip.getEntry("word/media/chart_0.png"));
        assertEquals(-1, xml.indexOf("///"), "no template markers left");
      }
    } finally {
      // The server is stopped even when an assertion fails.
      server.shutdownNow();
    }
  }
}
