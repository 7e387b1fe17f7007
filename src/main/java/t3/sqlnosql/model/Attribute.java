package t3.sqlnosql.model;

/**
 * A column of an entity, with its java.sql.Types code.
 */
public class Attribute {
    private final String name;
    private final int sqlType;

    public Attribute(String name, int sqlType) {
        this.name = name;
        this.sqlType = sqlType;
    }

    public String getName() {
        return name;
    }

    public int getSqlType() {
        return sqlType;
    }
}
