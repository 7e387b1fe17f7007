/*
 * Checks that a script job survives a round trip through its map and through XStream with the
 * converters the job registers. A version-1 map, which holds the ids and the source as objects, is
 * read and then saved as version 2. Copying gives fresh job and unit ids and leaves everything
 * else equal. The source path and the unit table columns are rendered as expected. The shared
 * fixture is a two-unit job whose second unit has a target marked invalid with a stored invalid
 * path, so the tests see both a valid and an invalid target.
 */
package t3.eldanex.gui.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.thoughtworks.xstream.XStream;

import t3.eldanex.gui.labels.StyledUnitLabelProvider;
import t3.eldanex.gui.labels.TargetPathLabelProvider;
import t3.eldanex.gui.labels.UnitNumberLabelProvider;
import t3.utils.export.ExportContainer;
import t3.utils.export.source.CollectionSource;

class ScriptJobTest {
    /**
     * One connection id for every source, so a unit's getSourceId can be compared against it.
     */
    private static final UUID CONNECTION = UUID.randomUUID();

    /**
     * Builds a unit whose source is connection "local", database "shop" and the given collection,
     * with a find script on that collection and a file target at the given path.
     */
    private static ScriptUnit unit(int number, String collection, String target) {
        ScriptUnit unit = ScriptUnit.create(null, new CollectionSource(CONNECTION, "local", "shop", collection));
        unit.setUnitNumber(number);
        unit.setScript("db." + collection + ".find()");
        unit.setTarget(new ScriptTarget(new ExportContainer(ExportContainer.FILE, target)));
        return unit;
    }

    private static ScriptJob twoUnitJob() {
        ScriptJob job = new ScriptJob(UUID.randomUUID());
        ScriptUnit second = unit(2, "customers", "/etc/hostname/customers.txt");
        // The second target is marked invalid and keeps its own invalid path, which the target
        // column shows instead of the file path.
        second.getTarget().setValid(false);
        second.getTarget().setInvalidPath("/etc/hostname");
        job.getUnits().add(unit(1, "orders", "/tmp/out/orders.txt"));
        job.getUnits().add(second);
        return job;
    }

    /**
     * Shallow-copies a job map and drops the job id and every unit id, so two maps that differ
     * only in ids compare equal. The unit list is rebuilt from per-unit copies, so the caller's
     * map and its unit maps are left untouched.
     */
    private static Map withoutIds(Map jobMap) {
        Map map = new HashMap(jobMap);
        map.remove("jobId");
        List units = new ArrayList();
        for (Map unit : (List<Map>) map.get("intelliShellScriptJobUnits")) {
            Map copy = new HashMap(unit);
            copy.remove("unitId");
            units.add(copy);
        }
        map.put("intelliShellScriptJobUnits", units);
        return map;
    }

    @Test
    void jobRoundTripsThroughItsMapAndThroughXStreamWithTheStoredNames() {
        ScriptJob job = twoUnitJob();
        // Comparing both toMap results checks every stored field, and the asserts on unit 1 check
        // that the invalid flag and path come back through the map.
        ScriptJob back = new ScriptJob(job.toMap());
        assertEquals(job.getJobId(), back.getJobId());
        assertEquals(job.toMap(), back.toMap());
        ScriptUnit invalid = (ScriptUnit) back.getUnits().get(1);
        assertFalse(invalid.getTarget().isValid());
        assertEquals("/etc/hostname", invalid.getTarget().getInvalidPath());

        XStream stream = new XStream();
        // XStream refuses to read types it has not been allowed, so the whole t3 package tree is
        // permitted before converters are registered.
        stream.allowTypesByWildcard(new String[] {"t3.**"});
        ScriptJob.registerConverters(stream);
        String xml = stream.toXML(job);
        // Every alias is registered, down to the last type alias after ExportEntry's fields.
        assertTrue(xml.startsWith("<t3.eldanex.gui.h.a.b.a>"), xml);
        // These element names exist only if the aliases from registerConverters were applied.
        assertTrue(xml.contains("<IZ>") && xml.contains("<Jb>") && xml.contains("<Jl>"), xml);
        // Reads back through the same configured stream, so the aliases resolve to the same types.
        ScriptJob read = (ScriptJob) stream.fromXML(xml);
        assertEquals(job.toMap(), read.toMap());
    }

    @Test
    void legacyVersionOneMapHoldsIdAndSourceAsObjects() {
        UUID jobId = UUID.randomUUID();
        UUID unitId = UUID.randomUUID();
        CollectionSource source = new CollectionSource(CONNECTION, "local", "shop", "orders");
        Map unit = new HashMap();
        unit.put("unitId", unitId);
        unit.put("source", source);
        unit.put("script", "db.orders.find()");
        unit.put("intelliShellScriptTarget", new ScriptTarget(new ExportContainer(ExportContainer.FILE, "/tmp/a.txt")).toMap());
        Map map = new HashMap();
        // Version 1 stores the job id and unit id as UUID objects and the source as a
        // CollectionSource, rather than in their saved forms.
        map.put("version", 1);
        map.put("jobId", jobId);
        map.put("intelliShellScriptJobUnits", List.of(unit));

        ScriptJob job = new ScriptJob(map);
        assertEquals(jobId, job.getJobId());
        ScriptUnit read = (ScriptUnit) job.getUnits().get(0);
        assertEquals(unitId, read.getUnitId());
        assertEquals(CONNECTION, read.getSourceId());
        assertEquals("local > shop > orders", read.getSourceLabel().describe());
        Map saved = job.toMap();
        // Saving writes version 2 and the job id as its string, so a legacy map is upgraded on its
        // first save.
        assertEquals(2, saved.get("version"));
        assertEquals(jobId.toString(), saved.get("jobId"));
    }

    @Test
    void copyWithNewIdChangesOnlyTheIds() {
        ScriptJob job = twoUnitJob();
        ScriptJob copy = job.copyWithNewId();
        assertNotEquals(job.getJobId(), copy.getJobId());
        for (int i = 0; i < 2; i++) {
            assertNotEquals(((ScriptUnit) job.getUnits().get(i)).getUnitId(), ((ScriptUnit) copy.getUnits().get(i)).getUnitId());
        }
        // Apart from the ids, the copy's map equals the original's, including the invalid target
        // of unit 2.
        assertEquals(withoutIds(job.toMap()), withoutIds(copy.toMap()));
    }

    @Test
    void sourcePathShowsTheCollectionOnlyAfterADatabase() {
        assertEquals("local > shop > orders", new SourcePathText(new CollectionSource(CONNECTION, "local", "shop", "orders")).describe());
        // The database name is a single blank, and the description then drops both database and
        // collection, leaving only the connection name.
        SourcePathText blank = new SourcePathText(new CollectionSource(CONNECTION, "local", " ", "orders"));
        assertEquals("local", blank.describe());
        assertEquals("local", blank.getStyledDescription().getString());
    }

    @Test
    void unitTableColumnsShowNumberSourceAndTargetOrTheInvalidPath() {
        ScriptJob job = twoUnitJob();
        NumberedUnit valid = new NumberedUnit(1, (ScriptUnit) job.getUnits().get(0));
        NumberedUnit invalid = new NumberedUnit(2, (ScriptUnit) job.getUnits().get(1));
        // A unit made by create alone has no target, so the target column shows an empty string
        // for it.
        NumberedUnit noTarget = new NumberedUnit(3, ScriptUnit.create(null, new CollectionSource(CONNECTION, "local", "shop", "items")));

        assertEquals("2", new UnitNumberLabelProvider().getText(invalid));
        StyledUnitLabelProvider source = new StyledUnitLabelProvider();
        assertEquals("local > shop > orders", source.getStyledText(valid).getString());
        assertEquals("local > shop > orders", source.getToolTipText(valid));
        TargetPathLabelProvider target = new TargetPathLabelProvider();
        assertEquals("/tmp/out/orders.txt", target.getText(valid));
        assertEquals("/etc/hostname", target.getText(invalid));
        assertEquals("", target.getText(noTarget));
    }
}
