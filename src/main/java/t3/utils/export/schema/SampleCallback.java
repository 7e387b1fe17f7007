package t3.utils.export.schema;

/**
 * Receives the field tree of a schema scan, with how far the scan got (0..1) and how many
 * documents it read.
 */
@FunctionalInterface
public interface SampleCallback {

    void accept(Object root, double progress, long count);
}
