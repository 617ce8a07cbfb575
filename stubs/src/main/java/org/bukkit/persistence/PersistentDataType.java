// Stand-in for the Bukkit/Paper API (not the real product): the type of a value kept in item data.
package org.bukkit.persistence;

public final class PersistentDataType<P, C> {
    /**
     * Bukkit defines many more.
     */
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>(String.class);

    private final Class<C> complexType;

    private PersistentDataType(Class<C> complexType) {
        this.complexType = complexType;
    }

    public Class<C> getComplexType() {
        return complexType;
    }
}
