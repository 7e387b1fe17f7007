/*
 * Holds a MongoDB view definition and converts it to and from a create-view command Document.
 * Views sort by name.
 */
package t3.utils.connman;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;

/**
 * Storage for a MongoDB view definition
 */
public class ViewDefinition implements Comparable<ViewDefinition> {

    public String name = "";
    public String viewOn = null;
    public List<Object> pipeline = new ArrayList<>();
    public Map<String, Object> options = new HashMap<>();

    public int compareByName(ViewDefinition other) {
        return name.compareTo(other.name);
    }

    public Document toDocument() {
        Document doc = new Document()
                .append("create", name)
                .append("viewOn", viewOn)
                .append("pipeline", pipeline);
        // Options are merged last, so an option keyed create, viewOn or pipeline would replace the
        // value appended above.
        doc.putAll(options);
        return doc;
    }

    public static ViewDefinition fromDocument(Document doc) {
        ViewDefinition def = new ViewDefinition();

        for (Map.Entry<String, Object> e : doc.entrySet()) {
            switch (e.getKey()) {
                case "create":
                    // These casts throw ClassCastException if the document holds a different type
                    // under that key.
                    def.name = (String) e.getValue();
                    break;
                case "viewOn":
                    def.viewOn = (String) e.getValue();
                    break;
                case "pipeline":
                    def.pipeline = (List<Object>) e.getValue();
                    break;
                default:
                    def.options.put(e.getKey(), e.getValue());
            }
        }

        return def;
    }

    @Override
    public int compareTo(ViewDefinition o) {
        // Natural ordering is by name alone, so two views with the same name compare as equal.
        return compareByName(o);
    }
}
