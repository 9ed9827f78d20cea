/*
 * Holds one tab category: an id matched against app category values, a display name, whether it is
 * switched on, and an order number that only the constructor sets.
 */
package com.lordafen.apphub;

public class Category {
    private int id;
    private String name;
    private boolean enabled;
    private int order;

    public Category() {
    }

    public Category(int id, String name, boolean enabled, int order) {
        this.id = id;
        this.name = name;
        this.enabled = enabled;
        this.order = order;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
