package t3.utils.swt.data;

/**
 * Where the documents a view shows come from, e.g. a database and collection. Views keep their
 * layout under its name.
 */
public interface DataSource {

    String getName();
}
