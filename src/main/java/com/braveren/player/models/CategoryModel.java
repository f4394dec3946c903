/*
 * One live category of the account: its provider id and display name.
 */
package com.braveren.player.models;

public class CategoryModel {
    private final String id, name;

    public CategoryModel(String id, String name) { this.id = id; this.name = name; }

    public String getId() { return id; }
    public String getName() { return name; }
}
