package t3.utils.document;

/**
 * The root of a tree that describes the fields of many documents rather than one, as the schema
 * sampler builds it.
 */
public class DocumentTree extends DiffLeaf {
}
