/*
 * Static helpers for toasts, logging, connectivity, currency symbols and dp conversion. The main
 * routine parses free text into a ShoppingListItem, using isPriceWord and parseFloatSafe to pull
 * out a quantity and a price. Other helpers build Firebase-style update paths for a list's owner
 * and its shared users, and manage string LinkedLists used as recent-item stacks.
 */
package com.torlerio.supersimpleshoppinglist.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import com.torlerio.supersimpleshoppinglist.model.ShoppingList;
import com.torlerio.supersimpleshoppinglist.model.ShoppingListItem;
import com.torlerio.supersimpleshoppinglist.model.User;

import java.text.NumberFormat;
import java.util.Collection;
import java.util.Currency;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

public class Utils {
    public static void showToast(Context context, String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Returns false when the list has no owner.
     */
    public static boolean isOwnedBy(ShoppingList list, String uid) {
        return list.getOwner() != null && list.getOwner().equals(uid);
    }

    /**
     * An empty code gives the default locale's currency symbol and "_" gives no symbol. Any other
     * value is looked up as an ISO code, and any IllegalArgumentException, such as an unknown
     * code, yields "?".
     */
    public static String getCurrencySymbol(String currencyCode) {
        try {
            if (currencyCode.equals(""))
                return Currency.getInstance(Locale.getDefault()).getSymbol();
            else if (currencyCode.equals("_")) {
                return "";
            } else {
                Currency currency = Currency.getInstance(currencyCode);
                NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
                numberFormat.setCurrency(currency);
                return numberFormat.getCurrency().getSymbol();
            }
        } catch (IllegalArgumentException e) {
            return "?";
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns false when there is no active network at all.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void log(String msg) {
        Log.i("OUTPUT", msg);
    }

    public static int dpToPx(int dp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // The result is truncated, not rounded: 3 dp at density 1.5 gives 4.5, which becomes 4.
        return (int) (dp * density);
    }

    public static String joinIntArray(int[] arr) {
        StringBuilder colorCodes = new StringBuilder();
        for (int i : arr) {
            colorCodes.append(i).append(",");
        }
        // Drops the trailing comma, so [1, 2] becomes "1,2"; the array must be non-empty, or
        // substring receives -1 and throws.
        return colorCodes.substring(0, colorCodes.length() - 1);
    }

    /**
     * Reads a leading or trailing integer as the quantity and a trailing price, either joined to
     * the unit ("3eur") or separated from it ("3 eur"). Examples: "2 apples" gives apples×2, "eggs
     * 12" gives eggs×12, and "milk 3eur" gives milk at price 3; a single word keeps quantity 1 and
     * price 0.
     */
    public static ShoppingListItem parseShoppingListItem(String text, String currency) {
        String itemName = text;
        // The unit and the last word are both lowercased, so the currency matches in any case
        // while the item name keeps its case.
        String unit = currency.toLowerCase();
        int quantity = 1;
        float price = 0.0F;
        final String[] words = itemName.split(" ");
        if (words.length > 1) {
            try {
                // If the first word is not an integer, control jumps to the outer catch, which
                // tries the last word instead.
                quantity = Integer.parseInt(words[0]);
                itemName = itemName.substring(words[0].length(), itemName.length()).trim();

                try {
                    if (words.length > 2) {
                        final String lastWord = words[words.length - 1].toLowerCase();
                        if (isPriceWord(lastWord, unit)) {
                            String lastWordNoUnit = lastWord.replace(unit, "").trim();
                            if (lastWordNoUnit.length() == 0) {//the price is separated
                                String priceStr = words[words.length - 2];
                                price = Utils.parseFloatSafe(priceStr, price);
                                // For "2 milk 3 eur", itemName is "milk 3 eur" (10 chars) and
                                // priceStr is "3", so priceIndex is 8; the substring ends at
                                // 8-3=5, giving "milk".
                                int priceIndex = itemName.length() - 1 - priceStr.length();
                                itemName = itemName.substring(0, priceIndex - lastWord.length()).trim();//crop
                            } else {
                                price = Utils.parseFloatSafe(lastWordNoUnit, price);
                                itemName = itemName.substring(0, itemName.length() - lastWord.length() - 1).trim();
                            }
                        }
                    }

                } catch (ArrayIndexOutOfBoundsException e) {
                    Utils.log("out of bounds: " + e);
                }

            } catch (NumberFormatException ex3) {

                try {
                    final String lastWord = words[words.length - 1];
                    // A trailing integer becomes the quantity; if it is not an integer, the inner
                    // catch tests it as a price word.
                    quantity = Integer.parseInt(lastWord);
                    itemName = itemName.substring(0, itemName.length() - 1 - lastWord.length()).trim();
                } catch (NumberFormatException ex) {

                    final String lastWord = words[words.length - 1].toLowerCase();
                    if (isPriceWord(lastWord, unit)) {
                        String lastWordNoUnit = lastWord.replace(unit, "").trim();
                        if (lastWordNoUnit.length() == 0) {//the price is separated
                            try {
                                String priceStr = words[words.length - 2];
                                price = Utils.parseFloatSafe(priceStr, price);
                                int priceIndex = itemName.length() - 1 - priceStr.length();
                                itemName = itemName.substring(0, priceIndex - lastWord.length()).trim();//crop
                            } catch (ArrayIndexOutOfBoundsException e) {
                                Utils.log("out of bounds: " + e);
                            }
                        } else {
                            price = Utils.parseFloatSafe(lastWordNoUnit, price);
                            itemName = itemName.substring(0, itemName.length() - lastWord.length() - 1).trim();
                        }
                    }
                }

            }


        }
        // Names longer than 100 characters are cut to 100 and get "..." appended, so the result is
        // 103 characters.
        if (itemName.length() > 100) {
            itemName = itemName.substring(0, 100) + "...";
        }
        return new ShoppingListItem(itemName, quantity, price);
    }

    /**
     * Tries Float.valueOf with dot notation first, then the default locale's NumberFormat, then
     * that format again with commas turned into dots; if all three fail, defaultValue is returned.
     */
    public static float parseFloatSafe(String floatStr, float defaultValue) {
        float price;
        try {
            price = Float.valueOf(floatStr);
        } catch (Exception ee) {
            try {
                // NumberFormat.parse reads a leading number and may ignore trailing text.
                price = NumberFormat.getInstance(Locale.getDefault()).parse(floatStr).floatValue();
            } catch (Exception e) {//translate coma
                try {
                    String floatStrWithDot = floatStr.replace(",", ".");
                    price = NumberFormat.getInstance(Locale.getDefault()).parse(floatStrWithDot).floatValue();
                } catch (Exception e1) {
                    price = defaultValue;
                }
            }
        }
        return price;
    }

    private static boolean isPriceWord(String word, String unit) {
        // An empty unit never matches, so with no currency, price parsing is skipped entirely.
        if (unit.length() == 0 || !word.contains(unit)) {
            return false;
        }
        String rest = word.replace(unit, "").trim();
        // True for a bare unit ("eur") or when the rest parses as a number ("3eur" leaves "3");
        // NaN is the failure signal.
        return rest.length() == 0 || !Float.isNaN(parseFloatSafe(rest, Float.NaN));
    }

    public static boolean isValidEmail(String email) {
        log("isValidEmail: " + email);
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Writes value under /userLists/{owner}/{listPushId}/{key} and under the same path for each
     * shared user, keyed by that user's email. With a null map, only the owner path is written.
     * The same childUpdates map is returned.
     */
    public static Map putUserListPaths(Map allSharedUsers, String listOwner, String listPushId, Map childUpdates, String key, Object value) {
        childUpdates.put("/userLists/" + listOwner + "/" + listPushId + "/" + key, value);
        if (allSharedUsers != null) {
            Collection<User> userSet = allSharedUsers.values();
            // The map's values are treated as User objects.
            for (User user : userSet) {
                String userEmail = user.getEmail();
                childUpdates.put("/userLists/" + userEmail + "/" + listPushId + "/" + key, value);
            }
        }
        return childUpdates;
    }

    public static String dotToComma(String priceFloat) {
        // Replaces every dot, so "1.5" becomes "1,5".
        return priceFloat.replace(".", ",");
    }

    public static String commaToDot(String priceFloat) {
        return priceFloat.replace(",", ".");
    }

    /**
     * Skips entries shorter than 2 characters and stops after limit entries have been appended;
     * each entry keeps a trailing delimiter. Example: ["a","bread","milk"], ",", 1 gives "bread,".
     * A limit of 0 or less is never reached, so all entries are joined.
     */
    public static String joinItems(LinkedList<String> items, String delimiter, int limit) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (String itemTxt : items) {
            if (itemTxt.length() < 2) {
                continue;
            }
            sb.append(itemTxt).append(delimiter);
            i++;
            if (i == limit) {
                break;
            }
        }
        return sb.toString();
    }

    public static LinkedList<String> splitToList(String words, String delimiter) {
        // Null or empty input gives a new empty list.
        if (words == null || words.isEmpty()) {
            return new LinkedList<>();
        }
        // The delimiter is a regular expression, and empty pieces are dropped, so "a,,b" split on
        // "," gives [a, b].
        String[] splitWords = words.split(delimiter);
        LinkedList<String> queue = new LinkedList<>();
        for (String word : splitWords) {
            if (!TextUtils.isEmpty(word)) {
                queue.addLast(word);
            }
        }
        return queue;
    }

    /**
     * Prepends item only if no equal entry exists, and returns the same list in both cases.
     */
    public static LinkedList<String> addFirstUnique(LinkedList<String> stack, String item) {
        for (String stackItem : stack) {
            if (stackItem.equals(item)) //already exists
                return stack;
        }
        stack.addFirst(item);
        return stack;
    }

    public static void removeItem(LinkedList<String> stack, String item) {
        for (String stackItem : stack) {
            if (stackItem.equals(item)) //already exists
            {
                stack.remove(stackItem);
                // Stops right after the removal, because continuing the for-each over a
                // structurally modified LinkedList can throw ConcurrentModificationException.
                break;
            }

        }
    }
}
