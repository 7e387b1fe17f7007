/*
 * Immutable name/value pair with no setters; the one-argument constructor takes its name from
 * NamingScope.DEFAULT.
 */
package t3.eldanex.gui.aggregation;

public class NamedSetting {

    private String name;
    private String value;

    /**
     * The name comes from the enum constant's toString, not from defaultName.
     */
    NamedSetting( String value ) {
        this( NamingScope.DEFAULT.toString(), value );
    }

    NamedSetting( String name, String value ) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    static String defaultName() {
        return "default";
    }

    public String getValue() {
        return value;
    }
}
