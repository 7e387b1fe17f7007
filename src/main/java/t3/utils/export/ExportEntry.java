package t3.utils.export;

import t3.utils.export.source.ExportSource;

/**
 * One source paired with the container its output goes to. It is only read from XStream-saved
 * data, whose stored field names ScriptJob.registerConverters maps onto these fields by name.
 */
public class ExportEntry {
    private ExportSource source;
    private ExportContainer container;
}
