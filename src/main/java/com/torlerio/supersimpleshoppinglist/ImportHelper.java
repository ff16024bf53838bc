/*
 * Merges rows read from an import file with the items already stored and returns rows to apply,
 * headed by the file's first header row. One constructor reads stored items from a ListsRepository
 * as delimited strings; the other reads them from a FirebaseRepository as item objects, and
 * whichever field is null decides the source. Each import row is matched to the first stored item
 * with the same name and color. A match with a different checked value yields the stored key and
 * pinned value with the imported name, color and checked value; a match with the same checked
 * value yields nothing. An unmatched row is passed through unchanged.
 */
package com.torlerio.supersimpleshoppinglist;

import com.torlerio.supersimpleshoppinglist.data.FirebaseRepository;
import com.torlerio.supersimpleshoppinglist.data.ListsRepository;
import com.torlerio.supersimpleshoppinglist.model.ShoppingListItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ImportHelper {

    private ListsRepository listsRepository;
    private FirebaseRepository firebaseRepository;

    public ImportHelper(ListsRepository listRepo)
    {
        listsRepository = listRepo;
    }

    public ImportHelper(FirebaseRepository firebaseRepo)
    {
        firebaseRepository = firebaseRepo;
    }

    /**
     * Removes the two header rows from the caller's list, so the list must hold at least two rows,
     * and the second must have at least five columns.
     */
    public List<String[]> mergeImportedItems(List<String[]> importItems)
    {
        List mergedItems = new ArrayList<>();
        // The first header row is copied to the output unchecked; only the second row is
        // validated.
        String[] header = (String[])importItems.remove(0);
        mergedItems.add(header);
        String[] header2 = (String[])importItems.remove(0);

        // Any column name out of the order key, item, color, checked, pinned stops the merge and
        // returns just the first header.
        if(!header2[0].equals("key")) {
            System.out.println("error reading file");
            return mergedItems;
        } else if(!header2[1].equals("item")) {
                System.out.println("error reading file");
                return mergedItems;
        } else if(!header2[2].equals("color")) {
                System.out.println("error reading file");
                return mergedItems;
        } else if(!header2[3].equals("checked")) {
                System.out.println("error reading file");
                return mergedItems;
        } else if(!header2[4].equals("pinned")) {
                System.out.println("error reading file");
                return mergedItems;
        }

        List listUnboughtItems = null;

        // With the list-repository constructor firebaseRepository is null, so stored items are
        // fetched once here as strings.
        if(firebaseRepository == null) {
            listUnboughtItems = listsRepository.getAllItemStrings();
        }

        Iterator it = importItems.iterator();

        while(it.hasNext())
        {
            String[] itemAry = (String[])it.next();
            // A row with fewer than five columns is skipped.
            if (itemAry.length < 5) continue;

            String itemKey2 = itemAry[0];
            String itemName2 = itemAry[1];
            String itemColor2 = itemAry[2];
            String itemBought2 = itemAry[3];
            String itemPinned2 = itemAry[4];

            String itemKey = "";
            String itemName = "";
            String itemColor = "";
            String itemBought = "";
            String itemPinned = "";

            boolean itemExists = false;

            if(listUnboughtItems != null) {
                Iterator itu = listUnboughtItems.iterator();

                while (itu.hasNext()) {
                    String existingItem = (String) itu.next();
                    // The regex escapes the pipes, so stored strings are split on the literal
                    // three-character separator "|;|".
                    String[] itemArray = existingItem.split("\\|;\\|");
                    itemKey = itemArray[0];
                    itemName = itemArray[1];
                    itemColor = itemArray[2];
                    itemBought = itemArray[3];
                    itemPinned = itemArray[4];

                    // Matching ignores the key and pinned columns; only name and color must agree,
                    // and the break keeps the first match.
                    if (itemName.equals(itemName2) && itemColor.equals(itemColor2)) {

                        itemExists = true;
                        if (!itemBought.equals(itemBought2)) {
                            // The stored key is kept so the output updates the existing item, and
                            // the stored pinned flag wins over the imported one.
                            String itemParts[] = {itemKey, itemName2, itemColor2, itemBought2, itemPinned};
                            mergedItems.add(itemParts);
                        }
                        break;
                    }
                }

            } else {
                // Stored items are fetched again for every import row on this path.
                List<ShoppingListItem> firebaseItems = firebaseRepository.getAllItems();
                Iterator itf = firebaseItems.iterator();

                while (itf.hasNext()) {
                    ShoppingListItem existingItem = (ShoppingListItem) itf.next();

                    itemKey = existingItem.getItemKey();
                    itemName = existingItem.getItemName();
                    // Color and flags are turned into strings so they compare with the file's
                    // text, for example "true" against "true".
                    itemColor = String.valueOf(existingItem.getColor());
                    itemBought = String.valueOf(existingItem.isBought());
                    itemPinned = String.valueOf(existingItem.isPinned());

                    if (itemName.equals(itemName2) && itemColor.equals(itemColor2)) {

                        itemExists = true;
                        if (!itemBought.equals(itemBought2)) {
                            String itemParts[] = {itemKey, itemName2, itemColor2, itemBought2, itemPinned};
                            mergedItems.add(itemParts);
                        }
                        break;
                    }
                }
            }

            if(!itemExists)
                {
                    // Unmatched rows keep every imported column, key included.
                    String itemParts[] = {itemKey2, itemName2, itemColor2, itemBought2, itemPinned2};
                mergedItems.add(itemParts);
            }
        }
        return mergedItems;
    }
}
