package t3.eldanex.gui.chatGPT.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One question and the provider's answer to it; saved with the AI Helper's state.
 */
public record Conversation(String question, String answer) {

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("question", question);
        map.put("answer", answer);
        return map;
    }

    public static Conversation fromMap(Map<String, Object> map) {
        return new Conversation((String) map.get("question"), (String) map.get("answer"));
    }
}
