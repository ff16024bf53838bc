package com.torlerio.supersimpleshoppinglist.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A synced list as the database keeps it under a user's color: its id, name, owner and 1-based
 * color. In an invitation the owner reads "ownerKey|;|ownerName".
 */
public class ShoppingList {
    private String listId;
    private String listName;
    private String owner;
    private int color;

    public ShoppingList() {
    }

    public ShoppingList(String listId, String listName, String owner, int color) {
        this.listId = listId;
        this.listName = listName;
        this.owner = owner;
        this.color = color;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("listId", listId);
        map.put("listName", listName);
        map.put("owner", owner);
        map.put("color", color);
        return map;
    }

    public String getListId() { return listId; }
    public void setListId(String listId) { this.listId = listId; }
    public String getListName() { return listName; }
    public void setListName(String listName) { this.listName = listName; }
    public String getOwner() { return owner; }
    public void setOwner(String owner) { this.owner = owner; }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
}
