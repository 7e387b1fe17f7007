package t3.docx.source;

import org.bson.Document;

import com.mongodb.client.MongoCollection;

/**
 * The schema of a collection as found in a sample of its documents, with the query that chose
 * them.
 */
public class SourceTree {
  public final Data data = new Data();
  private final String name;
  private final Document query;
  private final Document sort;
  private final int limit;

  private SourceTree(String name, Document query, Document sort, int limit) {
    this.name = name;
    this.query = query;
    this.sort = sort;
    this.limit = limit;
  }

  /**
   * Reads the documents that match the query, in sort order, up to the limit, and counts the
   * fields, types and values found in them.
   */
  public static SourceTree sample(MongoCollection<Document> collection, Document query, Document sort, int limit) {
    SourceTree tree = new SourceTree(collection.getNamespace().getFullName(), query, sort, limit);
    for (Document document : collection.find(query).sort(sort).limit(limit)) {
      tree.data.root.add(document);
    }
    return tree;
  }

  public String getName() {
    return name;
  }

  public Document getQuery() {
    return query;
  }

  public Document getSort() {
    return sort;
  }

  public int getLimit() {
    return limit;
  }

  /**
   * The sampled documents, as the object statistics at the root of the tree.
   */
  public static class Data {
    private final ObjectStats root = new ObjectStats(null);

    public ObjectStats getRoot() {
      return root;
    }
  }
}
