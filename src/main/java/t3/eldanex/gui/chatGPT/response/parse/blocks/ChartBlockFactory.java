package t3.eldanex.gui.chatGPT.response.parse.blocks;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Reads a chart block's JSON: {"title": "...", "labels": [...], "values": [...]}, or "data" as a
 * list of {"label": ..., "value": ...}. A body that is no such chart stays a code block, so
 * nothing of the answer is lost.
 */
public final class ChartBlockFactory {

    private ChartBlockFactory() {
    }

    public static ChatBlock createChart(String content) {
        try {
            JsonObject spec = JsonParser.parseString(content).getAsJsonObject();
            List<String> labels = new ArrayList<>();
            List<Double> values = new ArrayList<>();
            if (spec.has("data")) {
                for (JsonElement point : spec.getAsJsonArray("data")) {
                    labels.add(point.getAsJsonObject().get("label").getAsString());
                    values.add(point.getAsJsonObject().get("value").getAsDouble());
                }
            } else {
                JsonArray names = spec.getAsJsonArray("labels");
                JsonArray numbers = spec.getAsJsonArray("values");
                for (int i = 0; i < Math.min(names.size(), numbers.size()); i++) {
                    labels.add(names.get(i).getAsString());
                    values.add(numbers.get(i).getAsDouble());
                }
            }
            if (labels.isEmpty()) return BlockFactory.create(content, "chart");
            String title = spec.has("title") ? spec.get("title").getAsString() : "";
            return new ChartBlock(content, title, labels, values);
        } catch (RuntimeException e) {
            return BlockFactory.create(content, "chart");
        }
    }
}
