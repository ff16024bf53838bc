/*
 * Builds plain-text summaries of unbought shopping items and hands them to the system share sheet.
 * shareList covers one list, and shareAllLists covers every list with one line each. Both read
 * item maps from FirebaseRepository when UserDataRepository reports an encoded email, and
 * otherwise read encoded item strings stored in ListsRepository. Both take list labels from
 * ListsRepository. Lists are numbered from 1: list n uses label n - 1 and the stored items whose
 * index field is n.
 */
package com.torlerio.supersimpleshoppinglist.data;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import com.torlerio.supersimpleshoppinglist.R;
import com.torlerio.supersimpleshoppinglist.model.ShoppingListItem;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ShareUtils {

    public static void shareList(Activity activity, ListsRepository listsRepository, FirebaseRepository firebaseRepository,
                                 UserDataRepository userDataRepository, SettingsRepository settingsRepository, int position) {

        // Label position - 1 belongs to list position; a blank label adds no prefix, and any other
        // label leads the text as "Label: ".
        String list_title;
        if (((String) listsRepository.getLabels().get(position - 1)).trim().equals("")) {
            list_title = "";
        } else {
            list_title = (listsRepository.getLabels().get(position - 1)) + ": ";
        }

        StringBuilder shareText = new StringBuilder();

        if (!userDataRepository.hasEncodedEmail()) {
            List<String> items = listsRepository.getItems();

            if (settingsRepository.isSortAZ()) {
                Collator collator = Collator.getInstance(Locale.getDefault());
                // PRIMARY strength compares only base letters, so case and accents do not change
                // the order; because whole encoded strings are sorted, the name at their start
                // decides it.
                collator.setStrength(Collator.PRIMARY);
                Collections.sort(items, collator);
            }

            for (String str : items) {
                // The separator is a regex, so the pipes are escaped; each string needs at least
                // four fields or the indexing below throws, and a non-numeric index throws
                // NumberFormatException.
                String[] temp = str.split("\\|;\\|");

                String name = temp[0];
                int index = Integer.parseInt(temp[1]);
                boolean bought = Boolean.parseBoolean(temp[2]);
                String categoryName = temp[3];


                // The fourth field is looked up in ListsRepository, and the result is printed as
                // the item's quantity when it is above 1.
                int categoryIndex = listsRepository.getItemQuantity(categoryName);

                if (!bought) {
                    // Only unbought items of the requested list are kept; for example, "Milk" with
                    // 3 becomes "Milk (3), ".
                    if (index == position) {
                        String quantity = "";
                        if (categoryIndex > 1) {
                            quantity = " (" + categoryIndex + ")";
                        }

                        shareText.append(name)
                                .append(quantity)
                                .append(", ");
                    }
                }
            }
        } else {
            // A missing map for this list leaves the text empty; map values come in whatever order
            // the map iterates.
            if (firebaseRepository.getShoppingListItems().get(position - 1) != null) {
                for (ShoppingListItem item : ((Map<?, ShoppingListItem>) firebaseRepository.getShoppingListItems().get(position - 1)).values()) {
                    if (!item.isBought()) {
                        String quantity = "";
                        if (item.getQuantity() > 1) {
                            quantity = " (" + item.getQuantity() + ")";
                        }

                        shareText.append(item.getItemName())
                                .append(quantity)
                                .append(", ");
                    }
                }
            }
        }

        String share = list_title + shareText.toString();
        // Every entry ends with ", ", so the last two characters are cut: "Food: " + "Milk, Eggs
        // (2), " gives "Food: Milk, Eggs (2)". With no label and no items the string is empty and
        // stays as it is.
        if (share.length() > 2) {
            share = share.substring(0, share.length() - 2);
        }

        final String finalShareText = share;

        String maintitle = activity.getString(R.string.share_this);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, maintitle);
        sendIntent.putExtra(Intent.EXTRA_TITLE, maintitle);
        sendIntent.putExtra(Intent.EXTRA_TEXT, finalShareText);
        try {
            // If no activity can handle the chooser, the exception is only logged and nothing is
            // shown.
            activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.share) + "..."));
        } catch (ActivityNotFoundException ex) {
            Log.e("ShareUtils", ex.getMessage(), ex);
        }
    }

    public static void shareAllLists(Activity activity, ListsRepository listsRepository, FirebaseRepository firebaseRepository,
                                     UserDataRepository userDataRepository, SettingsRepository settingsRepository) {

        // One bucket per list, with the number of colors giving the number of lists; every bucket
        // starts empty so the loops below can add to any of them.
        List<ShoppingListItem>[] listitems = new List[listsRepository.getColors().length];
        for (int i = 0; i < listsRepository.getColors().length; i++) {
            listitems[i] = new ArrayList();
        }

        StringBuilder allListsText = new StringBuilder();

        if (!userDataRepository.hasEncodedEmail()) {
            // Sorting a copy leaves the repository's list in its own order.
            List<String> items = new ArrayList<>(listsRepository.getItems());

            if (settingsRepository.isSortAZ()) {
                Collator collator = Collator.getInstance(Locale.getDefault());
                collator.setStrength(Collator.PRIMARY);
                Collections.sort(items, collator);
            }

            for (String str : items) {
                String[] temp = str.split("\\|;\\|");

                String name = temp[0];
                int index = Integer.parseInt(temp[1]);
                boolean bought = Boolean.parseBoolean(temp[2]);
                String categoryName = temp[3];


                int categoryIndex = listsRepository.getItemQuantity(categoryName);

                if (!bought) {
                    ShoppingListItem shoppingListItem = new ShoppingListItem(name, index, false, categoryIndex);
                    // index counts from 1, so list 1 fills bucket 0; an index of 0 or above the
                    // number of lists throws ArrayIndexOutOfBoundsException.
                    listitems[index - 1].add(shoppingListItem);
                }
            }

            for (int i = 0; i < listsRepository.getColors().length; i++) {
                if (!listitems[i].isEmpty()) {
                    String list_title;
                    if (((String) listsRepository.getLabels().get(i)).trim().equals("")) {
                        list_title = "";
                    } else {
                        list_title = (listsRepository.getLabels().get(i)) + ": ";
                    }

                    allListsText.append(list_title);

                    // The prefix is empty before the first item and ", " after it, so separators
                    // fall only between items and nothing needs trimming; for example, "Bread" and
                    // "Eggs" with 2 give "Bread, Eggs (2)".
                    String prefix = "";

                    for (ShoppingListItem item : listitems[i]) {
                        allListsText.append(prefix);
                        if (item.getQuantity() > 1) {
                            allListsText.append(item.getItemName())
                                    .append(" (")
                                    .append(item.getQuantity())
                                    .append(")");
                        } else {
                            allListsText.append(item.getItemName());
                        }
                        prefix = ", ";
                    }

                    // Each listed list ends in a newline, so the whole text ends with one too;
                    // lists with no unbought items are left out, label included.
                    allListsText.append("\n");
                }
            }
        } else {
            for (int i = 0; i < listsRepository.getColors().length; i++) {
                if (firebaseRepository.getShoppingListItems().get(i) != null) {

                    StringBuilder shareText = new StringBuilder();
                    String prefix = "";

                    for (ShoppingListItem item : ((Map<?, ShoppingListItem>) firebaseRepository.getShoppingListItems().get(i)).values()) {
                        if (!item.isBought()) {
                            shareText.append(prefix);
                            if (item.getQuantity() > 1) {
                                shareText.append(item.getItemName())
                                        .append(" (")
                                        .append(item.getQuantity())
                                        .append(")");
                            } else {
                                shareText.append(item.getItemName());
                            }
                            prefix = ", ";
                        }
                    }

                    // The label is added only once the list has an unbought item, which matches
                    // the local branch.
                    if (shareText.length() > 0) {
                        String list_title;
                        if (((String) listsRepository.getLabels().get(i)).trim().equals("")) {
                            list_title = "";
                        } else {
                            list_title = (listsRepository.getLabels().get(i)) + ": ";
                        }
                        allListsText.append(list_title).append(shareText).append("\n");
                    }
                }
            }
        }

        String maintitle = activity.getString(R.string.share_this);

        final String finalShareText = allListsText.toString();

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, maintitle);
        sendIntent.putExtra(Intent.EXTRA_TITLE, maintitle);
        sendIntent.putExtra(Intent.EXTRA_TEXT, finalShareText);
        try {
            // As in shareList, a missing share target is only logged.
            activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.share) + " ..."));
        } catch (ActivityNotFoundException ex) {
            Log.e("ShareUtils", ex.getMessage(), ex);
        }
    }

}
