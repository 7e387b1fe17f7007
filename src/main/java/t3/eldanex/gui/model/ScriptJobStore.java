package t3.eldanex.gui.model;

import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import t3.utils.SettingsPaths;

/**
 * Script jobs saved in the settings folder, one file per job: the job's toMap written by XStream.
 */
public class ScriptJobStore {
    private static final String FOLDER = "scriptJobs";

    private ScriptJobStore() {
    }

    static XStream createStream() {
        XStream stream = new XStream();
        stream.allowTypesByWildcard(new String[] {"t3.**"});
        // Older saves hold the job objects themselves under their stored names.
        ScriptJob.registerConverters(stream);
        return stream;
    }

    /** The job's own folder, which also holds the default targets of its units. */
    public static Path getJobFolder(UUID jobId) {
        return SettingsPaths.getCommonSettingsPath().resolve(FOLDER).resolve(jobId.toString());
    }

    private static Path getFile(UUID jobId) {
        return SettingsPaths.getCommonSettingsPath().resolve(FOLDER).resolve(jobId + ".xml");
    }

    public static void save(ScriptJob job) throws IOException {
        Path file = getFile(job.getJobId());
        Files.createDirectories(file.getParent());
        Files.writeString(file, createStream().toXML(job.toMap()));
    }

    /**
     * Null when the job was never saved.
     */
    public static ScriptJob load(UUID jobId) throws IOException {
        Path file = getFile(jobId);
        if (!Files.exists(file)) {
            return null;
        }
        Object read = createStream().fromXML(Files.readString(file));
        // XStream runs no field initialisers, so a stored job object is rebuilt through its map.
        return read instanceof ScriptJob ? ((ScriptJob) read).copy() : new ScriptJob((Map) read);
    }
}
