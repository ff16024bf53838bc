/*
 * Plain holder of an item's name, key, color name and positions.
 */
package com.torlerio.supersimpleshoppinglist;

class ListItem
{
    public String itemName;
    public int listPosition;
    public int sortOrder;
    public String colorName;
    public String itemKey;
}
