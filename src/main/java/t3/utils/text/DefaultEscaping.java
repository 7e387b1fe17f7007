package t3.utils.text;

/**
 * Escaping of text for the places it is shown in.
 */
public enum DefaultEscaping {

    /** Text content of a web page: the characters that would start markup or an entity. */
    WEB;

    public String escape(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder escaped = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
