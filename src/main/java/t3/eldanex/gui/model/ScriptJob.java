/*
 * Holds a job as an id plus an ordered list of ScriptUnit entries, and converts it to and from a
 * plain map. toMap writes version 2 with the id as a string and each unit through
 * ScriptUnit.toMap. The map constructor reads that form back and also accepts version 1 maps,
 * where the id was stored as a UUID object. copy is the same round trip, so a copy keeps the ids
 * but holds freshly built units, and copyWithNewId then replaces the job id and every unit id.
 */
package t3.eldanex.gui.model;

import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.pmw.tinylog.Logger;

import t3.utils.export.ExportContainer;
import t3.utils.export.ExportEntry;

public class ScriptJob {
    /**
     * Written into every map; the map constructor treats any version above 1 as holding
     * string-encoded ids.
     */
    private static final int VERSION = 2;
    // Field names are looked up by name in registerConverters
    UUID jobId;
    /**
     * Raw list that the code casts to List<ScriptUnit>, so only ScriptUnit instances belong in it.
     */
    private List units = new ArrayList<>();

    public ScriptJob(UUID jobId) {
        this.jobId = jobId;
    }

    /**
     * Above version 1 the id string is parsed, and at exactly 1 the stored UUID is cast. A map
     * without jobId, or with version 0 or below, gets a random id. The
     * "intelliShellScriptJobUnits" list must be present, since it is iterated without a check.
     */
    public ScriptJob(Map map) {
        this.units = new ArrayList<>();
        if (map.containsKey("jobId") && (Integer) map.get("version") > 1) {
            this.jobId = UUID.fromString((String) map.get("jobId"));
        } else if (map.containsKey("jobId") && (Integer) map.get("version") == 1) {
            this.jobId = (UUID) map.get("jobId");
        } else {
            this.jobId = UUID.randomUUID();
        }


        for(Map unitMap : (List<Map>)map.get("intelliShellScriptJobUnits")) {
            units.add(ScriptUnit.fromMap(unitMap));
        }
    }

    public UUID getJobId() {
        return jobId;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list show up in this
     * job.
     */
    public void setUnits(List units) {
        this.units = units;
    }

    public List getUnits() {
        return units;
    }

    /**
     * Units are converted in list order, so their order survives a round trip through the map
     * constructor.
     */
    public Map toMap(){
        Map map = new HashMap<>();
        map.put("version", VERSION);
        map.put("jobId", jobId.toString());

        List unitList = ((List<ScriptUnit>) units).stream()
                .map(ScriptUnit::toMap)
                .collect(Collectors.toList());

        map.put("intelliShellScriptJobUnits", unitList );
        return map;
    }

    public ScriptJob copy() {
        // Units are rebuilt through ScriptUnit.fromMap, so their listeners are not carried over
        // and each sourceId is taken again from its source.
        return new ScriptJob(toMap());
    }

    public ScriptJob copyWithNewId() {
        // The copy is made before the ids change, so the original keeps its job and unit ids.
        ScriptJob copy = this.copy();
        copy.regenerateId();
        return copy;
    }

    public void regenerateId() {
        this.jobId = UUID.randomUUID();
        for(ScriptUnit unit : (List<ScriptUnit>)this.units){
            unit.regenerateId();
        }
    }

    /**
     * Each field is fetched with getDeclaredField before its name is aliased, so renaming a field
     * makes that call throw NoSuchFieldException. The exception is logged, and every alias after
     * the failing line stays unregistered. The passed stream has to be set up this way before it
     * reads a stored job.
     */
    public static void registerConverters(XStream stream) {
        // Maps stored element and type names onto the current fields and classes
        try {
            stream.aliasField("IZ", ScriptJob.class, ScriptJob.class.getDeclaredField("jobId").getName());
            stream.aliasField("Ja", ScriptJob.class, ScriptJob.class.getDeclaredField("units").getName());
            stream.aliasField("Jb", ScriptUnit.class, ScriptUnit.class.getDeclaredField("unitId").getName());
            stream.aliasField("fJ", ScriptUnit.class, ScriptUnit.class.getDeclaredField("sourceId").getName());
            stream.aliasField("Jc", ScriptUnit.class, ScriptUnit.class.getDeclaredField("script").getName());
            stream.aliasField("Jd", ScriptUnit.class, ScriptUnit.class.getDeclaredField("targetFilePath").getName());
            stream.aliasField("Je", ScriptUnit.class, ScriptUnit.class.getDeclaredField("sourceLabel").getName());
            stream.aliasField("IA", ScriptUnit.class, ScriptUnit.class.getDeclaredField("source").getName());
            stream.aliasField("Jf",ScriptUnit.class, ScriptUnit.class.getDeclaredField("target").getName());
            stream.aliasField("Jg",ScriptUnit.class, ScriptUnit.class.getDeclaredField("listeners").getName());
            stream.aliasField("Jh",ScriptUnit.class, ScriptUnit.class.getDeclaredField("unitNumber").getName());
            stream.aliasField("IA",SourcePathText.class, SourcePathText.class.getDeclaredField("source").getName());
            stream.aliasField("Ji",NumberedUnit.class, NumberedUnit.class.getDeclaredField("number").getName());
            stream.aliasField("Gb",NumberedUnit.class, NumberedUnit.class.getDeclaredField("unit").getName());
            stream.aliasField("Jj",NumberedUnit.class, NumberedUnit.class.getDeclaredField("tabItem").getName());
            stream.aliasField("Jk",ScriptTarget.class, ScriptTarget.class.getDeclaredField("status").getName());
            stream.aliasField("Jl",ScriptTarget.class, ScriptTarget.class.getDeclaredField("container").getName());
            stream.aliasField("Jm",ValidationStatus.class, ValidationStatus.class.getDeclaredField("errorMessage").getName());
            stream.aliasField("Jn",ValidationStatus.class, ValidationStatus.class.getDeclaredField("valid").getName());
            stream.aliasField("bsa", ExportEntry.class, ExportEntry.class.getDeclaredField("source").getName());
            stream.aliasField("boa", ExportEntry.class, ExportEntry.class.getDeclaredField("container").getName());
            stream.aliasType("t3.eldanex.gui.h.a.b.a", ScriptJob.class);
            stream.aliasType("t3.eldanex.gui.h.a.b.b", ScriptUnit.class);
            stream.aliasType("t3.eldanex.gui.h.a.b.d", NumberedUnit.class);
            stream.aliasType("t3.eldanex.gui.h.a.b.e", ScriptTarget.class);
            stream.aliasType("t3.eldanex.gui.h.a.b.f", ValidationStatus.class);
            stream.aliasType("t3.utils.export.u", ExportContainer.class);
            stream.aliasType("t3.utils.export.w", ExportEntry.class);
        } catch (NoSuchFieldException e) {
            Logger.error(e,"Field not found");
        }
    }


}
