package app.eldanex.gui;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.StyledString;

public class StyledTexts {
    private StyledTexts() {
    }

    /**
     * A value that carries a hint is set in italics, followed by the hint as a qualifier; without
     * a hint the value stays plain.
     */
    public static StyledString styled(String text, String hint) {
        if (StringUtils.isBlank(hint)) {
            return new StyledString(text);
        }
        StyledString styled = new StyledString(text, new ItalicStyler());
        styled.append(" (" + hint + ")", StyledString.QUALIFIER_STYLER);
        return styled;
    }
}
