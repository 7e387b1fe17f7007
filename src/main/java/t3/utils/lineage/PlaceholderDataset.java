package t3.utils.lineage;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands for a dataset the catalog has no match for; it is named by its number.
 */
public class PlaceholderDataset extends Dataset {
    private final int number;

    public PlaceholderDataset(int number) {
        super("placeholder" + number);
        this.number = number;
    }

    @Override
    Map<String,Object> toMap() {
        Map<String,Object> map = new HashMap<>();
        map.put("type", "placeholder");
        map.put("name", name);
        map.put("number", number);
        return map;
    }
}
