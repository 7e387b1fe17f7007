package t3.eldanex.gui.model;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.export.source.ExportSource;
import t3.utils.export.source.ExportSourceFactory;
import t3.utils.export.source.ExportSourceType;
import t3.utils.files.paths.PathUtils;

/**
 * One unit of a job: a script, its export source and its target. It is saved through toMap/fromMap
 * and also by XStream through the field aliases in ScriptJob.registerConverters, so renaming a
 * field breaks stored data.
 */
public class ScriptUnit {
    // Field names are looked up by name in ScriptJob.registerConverters
    UUID aeA;
    UUID Pi;
    String aeB;
    String aeC;
    SourcePathText aeD;
    ExportSource aee;
    ScriptTarget aeE;
    private List aeF = new ArrayList<>();
    private Integer aeG;

    /**
     * Both constructors take the source id and label from the source, so the source must not be
     * null.
     */
    private ScriptUnit(UUID unitId, String script, String targetFilePath, ExportSource source, Integer unitNumber, ScriptTarget target) {
        this.aeA = unitId;
        this.Pi = source.getConnectionId();
        this.aeB = script;
        this.aeC = targetFilePath;
        this.aee = source;
        this.aeG = unitNumber;
        this.aeE = target;
        this.setSourceLabel(new SourcePathText(source));
    }

    private ScriptUnit(UUID unitId, ExportSource source) {
        this.aeA = unitId;
        this.Pi = source.getConnectionId();
        this.aee = source;
        this.setSourceLabel(new SourcePathText(source));
    }

    public static ScriptUnit create(UUID uuid, ExportSource source) {
        // A null id is replaced with a fresh random one.
        return new ScriptUnit(uuid != null ? uuid : UUID.randomUUID(), source);
    }

    public UUID getUnitId() {
        return aeA;
    }

    public void setSourceLabel(SourcePathText sourceLabel) {
        this.aeD = sourceLabel;
    }

    public Integer getUnitNumber() {
        return aeG;
    }

    public void setUnitNumber(Integer unitNumber) {
        this.aeG = unitNumber;
    }

    public SourcePathText getSourceLabel() {
        return aeD;
    }

    public UUID getSourceId() {
        return Pi;
    }

    public void setSourceId(UUID uuid) {
        this.Pi = uuid;
    }

    public String getScript() {
        return aeB;
    }

    public void setScript(String script) {
        this.aeB = script;
    }

    public ExportSource getSource() {
        return aee;
    }

    public String getTargetFilePath() {
        return aeC;
    }

    public void setTargetFilePath(String targetFilePath) {
        this.aeC = targetFilePath;
    }

    public void setSource(ExportSource source) {
        this.aee = source;
        // Keeps the source id and label in step with the new source.
        this.Pi = source.getConnectionId();
        this.setSourceLabel(new SourcePathText(source));
    }

    public boolean isSourceValid() {
        return null != aee && aee.isValid();
    }

    public ScriptTarget getTarget() {
        return aeE;
    }

    public void setTarget(ScriptTarget target) {
        this.aeE = target;
        // The target file path is rewritten from the target's description, so it always follows
        // the last target set.
        this.aeC = target.describe();
    }

    public String getFileExtension() {
        return ".txt";
    }

    public void regenerateId() {
        this.aeA = UUID.randomUUID();
    }

    public void addListener(Consumer consumer) {
        aeF.add(consumer);
    }

    /**
     * Listeners receive the prepared path as a string before it is returned.
     */
    public Path export(Path jobDir) {
        Path exportedPath = PathUtils.prepare(jobDir);
        notifyListeners(exportedPath);
        return exportedPath;
    }

    public void notifyListeners(Path path) {
        aeF.forEach((Consumer<Consumer>) consumer -> consumer.accept(path.toString()));
    }

    public Map toMap() {
        Map map = new HashMap();
        // Version 2 stores the id as a string and the source as a map. fromMap reads both this
        // layout and the older one.
        map.put("version", 2);
        map.put("unitId", aeA.toString());
        map.put("script", aeB);
        map.put("targetFilePath", aeC);
        map.put("source", aee.toMap());
        map.put("unitNumber", aeG);
        map.put("intelliShellScriptTarget", aeE.toMap());
        return map;
    }

    /**
     * With no "version", or version 1, the id and the source are taken as stored objects. The
     * "intelliShellScriptTarget" entry must be present.
     */
    public static ScriptUnit fromMap(Map map) {
        // Version 1 stored the id and the source as objects rather than as string and map
        UUID unitId = null!=map.get("version") && (Integer)map.get("version")>1 ? UUID.fromString((String) map.get("unitId"))
                : (UUID) map.get("unitId");
        String script = (String) map.get("script");
        String targetFilePath = (String) map.get("targetFilePath");
        ExportSource source;
        if(null!=map.get("version") && (Integer)map.get("version")>1){
            Map sourceMap = (Map)map.get("source");
            // The source map's "type" must name an ExportSourceType constant, or valueOf throws.
            source = ExportSourceFactory.create(ExportSourceType.valueOf((String) sourceMap.get("type")), sourceMap);
        } else {
            source = (ExportSource) map.get("source");
        }
        Integer unitNumber = (Integer) map.get("unitNumber");
        ScriptTarget target = ScriptTarget.fromMap((Map)map.get("intelliShellScriptTarget"));


        return new ScriptUnit(unitId, script, targetFilePath, source, unitNumber, target);
    }

    public String describe() {
        // The connection is looked up by source id at call time. An unknown id prints a
        // placeholder rather than failing.
        ConnectionInfo connection = (ConnectionInfo) ConnectionManager.getInstance().findById(this.getSourceId());
        StringBuilder sb = new StringBuilder();
        sb.append("Source connection (MongoDB):\n\t")
                .append(connection!=null ? connection.getDisplayName() : "<Connection not found>");
        // The target must be set.
        sb.append("\nTarget File path:\n\t ").append(this.getTarget().describe());
        return sb.toString();
    }

}
