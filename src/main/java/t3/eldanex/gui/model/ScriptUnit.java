/*
 * Pairs an export source with script text, a target, a target file path and an optional number. It
 * also holds listeners that receive the path of each export. The source fixes sourceId and the
 * source label, and the target fixes targetFilePath, so both are updated through their setters.
 * toMap writes version 2, and fromMap rebuilds a unit from either that form or the older version 1
 * form.
 */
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

public class ScriptUnit {
    // Field names are looked up by name in ScriptJob.registerConverters
    UUID unitId;
    UUID sourceId;
    String script;
    String targetFilePath;
    SourcePathText sourceLabel;
    ExportSource source;
    ScriptTarget target;
    /**
     * Not written by toMap, so a unit rebuilt from a map starts with no listeners.
     */
    private List listeners = new ArrayList<>();
    private Integer unitNumber;

    /**
     * Used by fromMap; sourceId is always taken from source, so source must not be null.
     */
    private ScriptUnit(UUID unitId, String script, String targetFilePath, ExportSource source, Integer unitNumber, ScriptTarget target) {
        this.unitId = unitId;
        this.sourceId = source.getConnectionId();
        this.script = script;
        this.targetFilePath = targetFilePath;
        this.source = source;
        this.unitNumber = unitNumber;
        this.target = target;
        this.setSourceLabel(new SourcePathText(source));
    }

    /**
     * Used by create; script, targetFilePath, unitNumber and target stay null until their setters
     * run.
     */
    private ScriptUnit(UUID unitId, ExportSource source) {
        this.unitId = unitId;
        this.sourceId = source.getConnectionId();
        this.source = source;
        this.setSourceLabel(new SourcePathText(source));
    }

    public static ScriptUnit create(UUID uuid, ExportSource source) {
        // A null uuid means a new unit, which gets a random id.
        return new ScriptUnit(uuid != null ? uuid : UUID.randomUUID(), source);
    }

    public UUID getUnitId() {
        return unitId;
    }

    public void setSourceLabel(SourcePathText sourceLabel) {
        this.sourceLabel = sourceLabel;
    }

    public Integer getUnitNumber() {
        return unitNumber;
    }

    public void setUnitNumber(Integer unitNumber) {
        this.unitNumber = unitNumber;
    }

    public SourcePathText getSourceLabel() {
        return sourceLabel;
    }

    public UUID getSourceId() {
        return sourceId;
    }

    public void setSourceId(UUID uuid) {
        this.sourceId = uuid;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public ExportSource getSource() {
        return source;
    }

    public String getTargetFilePath() {
        return targetFilePath;
    }

    public void setTargetFilePath(String targetFilePath) {
        this.targetFilePath = targetFilePath;
    }

    /**
     * Changing the source also resets sourceId and rebuilds the label, so all three stay
     * consistent.
     */
    public void setSource(ExportSource source) {
        this.source = source;
        this.sourceId = source.getConnectionId();
        this.setSourceLabel(new SourcePathText(source));
    }

    public boolean isSourceValid() {
        return null != source && source.isValid();
    }

    public ScriptTarget getTarget() {
        return target;
    }

    public void setTarget(ScriptTarget target) {
        this.target = target;
        // targetFilePath follows the target's text, which is its container's toString.
        this.targetFilePath = target.describe();
    }

    public String getFileExtension() {
        return ".txt";
    }

    public void regenerateId() {
        this.unitId = UUID.randomUUID();
    }

    public void addListener(Consumer consumer) {
        listeners.add(consumer);
    }

    /**
     * Listeners hear about the export only after PathUtils.prepare has returned the path.
     */
    public Path export(Path jobDir) {
        Path exportedPath = PathUtils.prepare(jobDir);
        notifyListeners(exportedPath);
        return exportedPath;
    }

    public void notifyListeners(Path path) {
        // Each consumer receives the path as a String, in the order the listeners were added.
        listeners.forEach((Consumer<Consumer>) consumer -> consumer.accept(path.toString()));
    }

    /**
     * Expects source and target to be set, since both are converted with toMap. sourceId and the
     * label are left out, because fromMap derives them from the source.
     */
    public Map toMap() {
        Map map = new HashMap();
        map.put("version", 2);
        map.put("unitId", unitId.toString());
        map.put("script", script);
        map.put("targetFilePath", targetFilePath);
        map.put("source", source.toMap());
        map.put("unitNumber", unitNumber);
        map.put("intelliShellScriptTarget", target.toMap());
        return map;
    }

    public static ScriptUnit fromMap(Map map) {
        // Version 1 stored the id and the source as objects rather than as string and map
        UUID unitId = null!=map.get("version") && (Integer)map.get("version")>1 ? UUID.fromString((String) map.get("unitId"))
                : (UUID) map.get("unitId");
        String script = (String) map.get("script");
        String targetFilePath = (String) map.get("targetFilePath");
        ExportSource source;
        // Version 2 rebuilds the source through ExportSourceFactory, using the enum name stored
        // under "type". A map without a version falls back to the stored object.
        if(null!=map.get("version") && (Integer)map.get("version")>1){
            Map sourceMap = (Map)map.get("source");
            source = ExportSourceFactory.create(ExportSourceType.valueOf((String) sourceMap.get("type")), sourceMap);
        } else {
            source = (ExportSource) map.get("source");
        }
        Integer unitNumber = (Integer) map.get("unitNumber");
        // The target map must be present, since ScriptTarget.fromMap reads its container without a
        // check.
        ScriptTarget target = ScriptTarget.fromMap((Map)map.get("intelliShellScriptTarget"));


        return new ScriptUnit(unitId, script, targetFilePath, source, unitNumber, target);
    }

    public String describe() {
        // The connection is looked up by sourceId in the shared ConnectionManager. If no
        // connection matches, a placeholder text is used, so the description is still built.
        ConnectionInfo connection = (ConnectionInfo) ConnectionManager.getInstance().findById(this.getSourceId());
        StringBuilder sb = new StringBuilder();
        sb.append("Source connection (MongoDB):\n\t")
                .append(connection!=null ? connection.getDisplayName() : "<Connection not found>");
        sb.append("\nTarget File path:\n\t ").append(this.getTarget().describe());
        return sb.toString();
    }

}
