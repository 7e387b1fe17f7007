/*
 * Holds a fixed from/to attribute name pair, compared by value with null-aware equals and
 * hashCode. It turns lists of pairs into lists of {from, to} maps for saving and back again.
 */
package t3.utils.lineage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Links a parent dataset's attribute (from) to a child dataset's attribute (to), as a foreign key
 * does.
 */
public class NameMapping {
    private final String from;
    private final String to;

    public NameMapping(String from, String to) {
        this.from = from;
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    /**
     * Order is kept both ways, so a list comes back from a toMaps then fromMaps round trip equal
     * element by element. An empty list gives an empty list.
     */
    static List<Map<String,Object>> toMaps(List<NameMapping> mappings) {
        List<Map<String,Object>> maps = new ArrayList<>();
        for (NameMapping mapping : mappings) {
            Map<String,Object> map = new HashMap<>();
            map.put("from", mapping.from);
            map.put("to", mapping.to);
            maps.add(map);
        }
        return maps;
    }

    static List<NameMapping> fromMaps(List<Map<String,Object>> maps) {
        List<NameMapping> mappings = new ArrayList<>();
        // A missing key reads as null, which gives a mapping with that side null rather than an
        // error.
        for (Map<String,Object> map : maps)
            mappings.add(new NameMapping((String) map.get("from"), (String) map.get("to")));
        return mappings;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NameMapping))
            return false;
        NameMapping other = (NameMapping) o;
        return Objects.equals(from, other.from) && Objects.equals(to, other.to);
    }

    @Override
    public int hashCode() {
        return Objects.hash(from, to);
    }
}
