/*
 * Holds one shopping-list item and moves it two ways. toMap builds the database node from every
 * field but the key, and the Parcelable half writes and reads all ten fields so an item can travel
 * in an Intent or Bundle. The constructors chain into the four-argument name/owner/bought/color
 * one, and each fills a different subset of fields. Fields that no constructor sets keep their
 * initializers, so comment starts empty and quantity starts at 1 unless a constructor overrides
 * it.
 */
package com.torlerio.supersimpleshoppinglist.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * One item of a list. color is the 1-based list number. In the local store the price is kept per
 * name and list, in the database per list under the name's hash; the item carries it for display.
 */
public class ShoppingListItem implements Parcelable {
    /**
     * Null until a keyed constructor or setItemKey gives it; the Parcel carries it like any other
     * field.
     */
    private String itemKey;
    private String itemName;
    private String owner;
    private boolean bought;
    private int color;
    private boolean pinned;
    private String comment = "";
    private int quantity = 1;
    private float price;
    private int order;

    public ShoppingListItem() {
    }

    /**
     * Runs the name/owner/bought/color constructor first and then sets the key, so the key is the
     * only field it adds.
     */
    public ShoppingListItem(String itemKey, String itemName, String owner, boolean bought, int color) {
        this(itemName, owner, bought, color);
        this.itemKey = itemKey;
    }

    public ShoppingListItem(String itemName, String owner, boolean bought, int color) {
        this.itemName = itemName;
        this.owner = owner;
        this.bought = bought;
        this.color = color;
    }

    /**
     * An item built with a key this way is never bought, since bought is passed as false.
     */
    public ShoppingListItem(String itemKey, String itemName, String owner, int color) {
        this(itemKey, itemName, owner, false, color);
    }

    /**
     * Owner is left null, and quantity replaces the default of 1 after the chained constructor has
     * run.
     */
    public ShoppingListItem(String itemName, int color, boolean bought, int quantity) {
        this(itemName, null, bought, color);
        this.quantity = quantity;
    }

    /**
     * Owner, bought and color are not touched, so owner stays null, bought false and color 0; only
     * name, quantity and price are filled.
     */
    public ShoppingListItem(String itemName, int quantity, float price) {
        this.itemName = itemName;
        this.quantity = quantity;
        this.price = price;
    }

    /**
     * The database node of the item; the key is the node's own name, so it is not in the map.
     */
    public Map<String, Object> toMap() {
        // A fresh HashMap is built on each call, with primitives boxed, so changing the returned
        // map does not change the item.
        Map<String, Object> map = new HashMap<>();
        map.put("itemName", itemName);
        map.put("owner", owner);
        map.put("bought", bought);
        map.put("color", color);
        map.put("pinned", pinned);
        map.put("comment", comment);
        map.put("quantity", quantity);
        map.put("price", price);
        map.put("order", order);
        return map;
    }

    public String getItemKey() { return itemKey; }
    public void setItemKey(String itemKey) { this.itemKey = itemKey; }
    public String getItemName() { return itemName; }
    public void setItemName(String itemName) { this.itemName = itemName; }
    public String getOwner() { return owner; }
    public void setOwner(String owner) { this.owner = owner; }
    public boolean isBought() { return bought; }
    public void setBought(boolean bought) { this.bought = bought; }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public boolean isPinned() { return pinned; }
    public void setPinned(boolean pinned) { this.pinned = pinned; }
    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }
    public int getQuantity() { return quantity; }
    public void setQuantity(int quantity) { this.quantity = quantity; }
    public float getPrice() { return price; }
    public void setPrice(float price) { this.price = price; }
    public int getOrder() { return order; }
    public void setOrder(int order) { this.order = order; }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; adding or moving a field in
     * one method without the other shifts every later value.
     */
    protected ShoppingListItem(Parcel in) {
        itemKey = in.readString();
        itemName = in.readString();
        owner = in.readString();
        // A boolean travels as one byte: 1 for true, 0 for false, and any nonzero byte reads back
        // as true.
        bought = in.readByte() != 0;
        color = in.readInt();
        pinned = in.readByte() != 0;
        comment = in.readString();
        quantity = in.readInt();
        price = in.readFloat();
        order = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(itemKey);
        dest.writeString(itemName);
        dest.writeString(owner);
        dest.writeByte((byte) (bought ? 1 : 0));
        dest.writeInt(color);
        dest.writeByte((byte) (pinned ? 1 : 0));
        dest.writeString(comment);
        dest.writeInt(quantity);
        dest.writeFloat(price);
        dest.writeInt(order);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires this public static field named CREATOR; Android uses it to rebuild
     * single items and item arrays from a Parcel.
     */
    public static final Creator<ShoppingListItem> CREATOR = new Creator<ShoppingListItem>() {
        @Override
        public ShoppingListItem createFromParcel(Parcel in) {
            return new ShoppingListItem(in);
        }

        @Override
        public ShoppingListItem[] newArray(int size) {
            return new ShoppingListItem[size];
        }
    };
}
