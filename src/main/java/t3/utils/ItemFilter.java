package t3.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ItemFilter {
    private ItemFilter() {}

    /**
     * The items that are instances of the type, in their order.
     */
    public static <T> List<T> ofType(Collection<?> items, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Object item : items)
            if (type.isInstance(item))
                result.add(type.cast(item));
        return result;
    }
}
