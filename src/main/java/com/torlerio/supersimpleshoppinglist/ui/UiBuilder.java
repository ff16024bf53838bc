/*
 * Turns stored shopping data into category views: one header per colour group, each holding a
 * FlowLayout of item tiles, with a counter and a price sum for the group. Local items arrive as
 * delimited strings from listsRepository, and Firebase lists arrive as ShoppingListItem maps from
 * firebaseRepository. showAllItems builds all cards at once; updateColorGroup or
 * updateFirebaseColorGroup later rebuild one card, found by its "cv" tag. Cards, flows and spinner
 * icons are linked only by string tags built from the 1-based colour index, while the collapsed
 * state is kept in SharedPreferences under the 0-based index. The static hiddenColors flags and
 * the PricesHelper price map are shared state that these builds read and write, and UI events are
 * handed back through the Listener callbacks.
 */
package com.torlerio.supersimpleshoppinglist.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.torlerio.supersimpleshoppinglist.FlowLayout;
import com.torlerio.supersimpleshoppinglist.R;
import com.torlerio.supersimpleshoppinglist.data.FirebaseRepository;
import com.torlerio.supersimpleshoppinglist.data.ItemsSortHelper;
import com.torlerio.supersimpleshoppinglist.data.ListsRepository;
import com.torlerio.supersimpleshoppinglist.data.PricesHelper;
import com.torlerio.supersimpleshoppinglist.data.SettingsRepository;
import com.torlerio.supersimpleshoppinglist.data.UserDataRepository;
import com.torlerio.supersimpleshoppinglist.model.ShoppingList;
import com.torlerio.supersimpleshoppinglist.model.ShoppingListItem;
import com.torlerio.supersimpleshoppinglist.utils.Utils;

import java.text.Collator;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds list/category UI, computes group statistics and applies item styling.
 */
public class UiBuilder {

    /**
     * Callbacks through which the host screen handles touches, menus, progress and empty-state
     * messages; the builder decides only when each one is called.
     */
    public interface Listener {
        /**
         * Receives the raw touch on an unmerged item tile, together with the item's 1-based colour
         * index. Its return value is passed straight back as the touch listener's result, so
         * returning true consumes the event.
         */
        boolean onItemTouch(View v, final MotionEvent event, int color, ShoppingListItem item);

        /**
         * beforeShowAllItems and then onShowAllItems are called at the very start of showAllItems,
         * before the item list is read.
         */
        void beforeShowAllItems();

        void onShowAllItems();

        /**
         * Called in updateColorGroup after the raw items are fetched and before they are filtered
         * down to the colour.
         */
        void beforeUpdateColorGroup();

        /**
         * Called only from showAllItems, and only when the user has no encoded email.
         */
        void hideProgressBar();

        /**
         * Fired at the end of each full build and each local group rebuild, including the local
         * early exit for an emptied group. The Firebase rebuild calls it only when the group still
         * has items.
         */
        void onItemsShown();

        void showEmptyListMessage();

        /**
         * Called from showAllItems when the list matches one fixed label and item-name
         * combination; see the check at the end of that method.
         */
        void showEasterEgg();

        void hideEmptyListMessage();

        /**
         * collapseItems and expandItems receive the FlowLayout of the tapped header. Which one is
         * called depends on whether that flow is currently INVISIBLE.
         */
        void collapseItems(FlowLayout itemFlowLayout);

        void expandItems(FlowLayout itemFlowLayout);

        /**
         * showDeleteCheckedItem and hideDeleteCheckedItem receive the result of Menu.findItem,
         * which is null when the inflated menu has no such entry.
         */
        void showDeleteCheckedItem(MenuItem checkedItemsInvisibleItem);

        /**
         * The index passed is the 0-based colour index of the card whose toolbar menu was tapped.
         */
        void onCategoryMenuItemClick(MenuItem item, int index);

        /**
         * Receives whether any item exists at all, across every colour, not only in the group
         * being rebuilt.
         */
        void setHasItems(boolean visible);

        void hideDeleteCheckedItem(MenuItem checkedItemsShowInvisibleItem);
    }

    /**
     * One flag per colour group, indexed by colour index minus one. True stops createItemFlow from
     * merging that group's bought items into a counter tile. The array is static, so every
     * UiBuilder shares the flags and they outlive rebuilds; this class only ever sets entries to
     * true.
     */
    public static final boolean[] hiddenColors = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};

    /**
     * These four repositories are what the builder reads: local items, labels and palettes;
     * whether the user has an encoded email; the Firebase lists; and the display settings.
     */
    private final UserDataRepository userDataRepository;
    private final ListsRepository listsRepository;
    private final FirebaseRepository firebaseRepository;
    private final SettingsRepository settingsRepository;

    /**
     * Only stores the repositories; no view is created until a build method is called.
     */
    public UiBuilder(UserDataRepository userDataRepository, ListsRepository listsRepository, FirebaseRepository firebaseRepository, SettingsRepository settingsRepository) {
        this.userDataRepository = userDataRepository;
        this.listsRepository = listsRepository;
        this.firebaseRepository = firebaseRepository;
        this.settingsRepository = settingsRepository;
    }

    /**
     * Builds the tile flow for one group. When the merge setting is on, bought items whose colour
     * is not flagged in hiddenColors are held back and shown after all the others as a single
     * tile. Every other item gets its own tile, in array order. Null entries and items with a null
     * name are skipped, so callers can pass sparse arrays. The method returns null only for a
     * zero-length array; an array that holds only nulls still yields an empty flow.
     */
    private FlowLayout createItemFlow(LinearLayout cView, ShoppingListItem[] items, Listener listener) {
        Context context = cView.getContext();

        FlowLayout fl = new FlowLayout(context);
        // boughtCount, totalPrice, alwaysShow and lastitem describe the held-back bought items,
        // while lastItem is only the latest view added.
        int boughtCount = 0;
        float totalPrice = 0.0f;
        boolean alwaysShow = true;
        LinearLayout lastItem = null;
        ShoppingListItem lastitem = null;

        for (final ShoppingListItem item : items) {
            if (item == null) continue;
            if (item.getItemName() == null) continue;

            // Item colours are treated as 1-based here: colour 1 reads hiddenColors[0], and a
            // colour outside 1..16 would index past the array.
            if (settingsRepository.isCheckedMerge() && item.isBought() && !hiddenColors[item.getColor() - 1]) {
                boughtCount += 1;
                // The sum is taken per line, as quantity times unit price. Bought items of 2 ×
                // 1.50 and 1 × 3.00 give a totalPrice of 6.00.
                totalPrice += item.getQuantity() * item.getPrice();
                // The merged tile counts as pinned only if every held-back item is pinned; a
                // single unpinned item clears alwaysShow.
                if (!item.isPinned()) {
                    alwaysShow = false;
                }
                lastitem = item;
            } else {
                lastItem = createItemView(cView, item, false, listener);

                // getItemSizePx returns a theme-dependent size in pixels, which is passed as both
                // arguments of the FlowLayout layout params.
                int size = getItemSizePx(context, settingsRepository.getTheme());
                fl.addView(lastItem, new FlowLayout.LayoutParams(size, size));
            }
        }

        if (settingsRepository.isCheckedMerge() && (boughtCount > 0)) {
            int size = getItemSizePx(context, settingsRepository.getTheme());

            // merge several bought items into one counter view
            if (boughtCount > 1) {
                // For three held-back items, the synthetic tile is named " 3 " and takes the
                // colour of the last item collected. It carries the summed total as its price and
                // is created with click set, so tapping it unmerges the group instead of
                // forwarding touches.
                ShoppingListItem item = new ShoppingListItem();
                item.setItemName(" " + boughtCount + " ");
                item.setBought(true);
                item.setColor(lastitem.getColor());
                item.setPrice(totalPrice);
                item.setPinned(alwaysShow);
                lastItem = createItemView(cView, item, true, listener);
                fl.addView(lastItem, new FlowLayout.LayoutParams(size, size));
            } else {
                // A single held-back item is shown as an ordinary tile, still placed after the
                // unbought ones.
                lastItem = createItemView(cView, lastitem, false, listener);
                fl.addView(lastItem, new FlowLayout.LayoutParams(size, size));
            }
        }

        if (items.length > 0)
            return fl;
        else return null;
    }

    /**
     * Inflates the card header used by the thin-colour theme; its bottom text is visible only in
     * tutorial mode. Inflating with a null parent leaves the layout params to be supplied by
     * whoever adds the view.
     */
    private CardView createCardHeader(Context c, boolean isTutorial) {
        LayoutInflater inflater = LayoutInflater.from(c);

        CardView cv = (CardView) inflater.inflate(R.layout.list_header_card_view, null);

        TextView bt = cv.findViewById(R.id.bottomText);
        if (isTutorial) {
            bt.setVisibility(View.VISIBLE);
        } else {
            bt.setVisibility(View.GONE);
        }

        return cv;
    }

    /**
     * Works like createCardHeader, but inflates the tinted layout and tints its category icon gray
     * with SRC_ATOP.
     */
    private CardView createTintedCardHeader(Context c, boolean isTutorial) {
        LayoutInflater inflater = LayoutInflater.from(c);

        CardView cv = (CardView) inflater.inflate(R.layout.list_header_card_view_tinted, null);
        ImageView catIcon = cv.findViewById(R.id.categoryIcon);
        catIcon.setColorFilter(ContextCompat.getColor(c, R.color.gray), android.graphics.PorterDuff.Mode.SRC_ATOP);

        TextView bt = cv.findViewById(R.id.bottomText);
        if (isTutorial) {
            bt.setVisibility(View.VISIBLE);
        } else {
            bt.setVisibility(View.GONE);
        }

        return cv;
    }

    /**
     * Header for the thick-colour theme and the fallback for unknown themes. It is a plain section
     * layout rather than a card, but follows the same gray icon tint and tutorial-text rule as the
     * card headers.
     */
    private LinearLayout createSectionLayout(Context c, boolean isTutorial) {
        LayoutInflater inflater = LayoutInflater.from(c);

        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.list_header_section_view, null);
        ImageView catIcon = ll.findViewById(R.id.categoryIcon);
        catIcon.setColorFilter(ContextCompat.getColor(c, R.color.gray), android.graphics.PorterDuff.Mode.SRC_ATOP);

        TextView bt = ll.findViewById(R.id.bottomText);
        if (isTutorial) {
            bt.setVisibility(View.VISIBLE);
        } else {
            bt.setVisibility(View.GONE);
        }

        return ll;
    }

    /**
     * Compact variant of createSectionLayout, used by theme 3.
     */
    private LinearLayout createCompactSectionLayout(Context c, boolean isTutorial) {
        LayoutInflater inflater = LayoutInflater.from(c);

        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.list_header_section_view_compact, null);
        ImageView catIcon = ll.findViewById(R.id.categoryIcon);
        catIcon.setColorFilter(ContextCompat.getColor(c, R.color.gray), android.graphics.PorterDuff.Mode.SRC_ATOP);

        TextView bt = ll.findViewById(R.id.bottomText);
        if (isTutorial) {
            bt.setVisibility(View.VISIBLE);
        } else {
            bt.setVisibility(View.GONE);
        }

        return ll;
    }

    /**
     * Maps the theme to a size in dp and converts it to pixels: theme 0 gives 2, themes 1 and 2
     * give 8, theme 3 gives 6, and any other value gives 2.
     */
    private int getItemSizePx(Context context, int theme) {
        switch (theme) {
            // thick colors
            case 0:
                return Utils.dpToPx(2, context);
            // thin colors
            case 1:
                return Utils.dpToPx(8, context);
            // tinted cards
            case 2:
                return Utils.dpToPx(8, context);

            case 3:
                return Utils.dpToPx(6, context);
        }

        return Utils.dpToPx(2, context);
    }

    /**
     * Parses each "name|;|colour|;|bought|;|key" string into a ShoppingListItem at the same array
     * position. For example, "milk|;|3|;|false|;|k1" splits into four parts and becomes an
     * unbought item of colour 3 with key k1. A null string, or one with fewer than four parts,
     * leaves a null slot that createItemFlow skips.
     */
    public FlowLayout createFlowFromStrings(LinearLayout cView, String[] strArray, Listener listener) {
        ShoppingListItem[] items = new ShoppingListItem[strArray.length];

        for (int i = 0; i < strArray.length; i++) {
            String str = strArray[i];
            if (str != null) {
                // The regex escapes both bars, so the separator matches literally as the three
                // characters "|;|".
                String itemData[] = str.split("\\|;\\|");
                if (itemData.length >= 4) {
                    String itemName = itemData[0];
                    // A non-numeric colour field throws NumberFormatException out of this method,
                    // since nothing here catches it.
                    int itemColor = Integer.parseInt(itemData[1]);
                    boolean itemIsBought = Boolean.parseBoolean(itemData[2]);
                    String itemId = itemData[3];

                    items[i] = new ShoppingListItem(itemId, itemName, null, itemIsBought, itemColor);
                    // Pin, comment and quantity are looked up by item key, but the price is looked
                    // up by name and colour, so same-named items in one colour share a price.
                    items[i].setPinned(listsRepository.isItemPinned(itemId));
                    items[i].setComment(listsRepository.getItemComment(itemId));
                    items[i].setQuantity(listsRepository.getItemQuantity(itemId));
                    items[i].setPrice(listsRepository.getItemPrice(itemName, itemColor));
                }
            }
        }

        return createItemFlow(cView, items, listener);
    }

    /**
     * Picks the header layout by theme, following the same theme numbering as getItemSizePx.
     * Unknown theme values fall back to the theme 0 section layout.
     */
    public View createHeaderView(Context context, boolean showTutorial) {
        switch (settingsRepository.getTheme()) {
            // thick colors
            case 0:
                return createSectionLayout(context, showTutorial);

            // thin colors
            case 1:
                return createCardHeader(context, showTutorial);

            // tinted cards
            case 2:
                return createTintedCardHeader(context, showTutorial);

            case 3:
                return createCompactSectionLayout(context, showTutorial);
        }

        return createSectionLayout(context, showTutorial);
    }

    /**
     * Inflates one item tile, fills in its name, price, quantity and comment text, styles it
     * through applyItemStyle and attaches input handling. With click false, touches go to the
     * listener. With click true, as for the merged counter tile from createItemFlow, a tap
     * unmerges the colour and rebuilds that group. The item's comment must be non-null, because
     * isEmpty is called on it directly.
     */
    public LinearLayout createItemView(LinearLayout cView, final ShoppingListItem item, boolean click, Listener listener) {
        Context context = cView.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        LinearLayout ll;
        final String itemId = item.getItemKey();
        final String itemName;
        itemName = item.getItemName();
        final int color = item.getColor();
        boolean isBought = item.isBought();
        boolean isPinned = item.isPinned();
        boolean hasComment = !item.getComment().isEmpty();

        String item_n = itemName;
        // Only the first character is upper-cased, and only for names of two or more characters.
        // "milk" shows as "Milk", while a one-letter name stays as typed.
        if (settingsRepository.isCapitalItems() && item_n.length()>1)
            item_n = item_n.substring(0, 1).toUpperCase() + item_n.substring(1);

        ll = (LinearLayout) inflater.inflate(R.layout.item_element_compact_view, null);

        TextView tv = ll.findViewById(R.id.fieldText);
        TextView priceTV = ll.findViewById(R.id.priceText);
        TextView quantityTV = ll.findViewById(R.id.quantityText);
        TextView commentTV = ll.findViewById(R.id.commentText);
        // The price view is made visible only for a positive price; otherwise it keeps the
        // layout's own visibility.
        if (item.getPrice() > 0.0f) {

            // text formatter with currency sign
            String curr_s;
            NumberFormat formatter;
            String currencyCode = settingsRepository.getCurrencyCode();

            // The currency setting takes three forms. "_" uses the locale's currency pattern with
            // an empty symbol, and an empty string uses the locale's own currency. Anything else
            // is read as an ISO 4217 code, and Currency.getInstance throws
            // IllegalArgumentException for an unknown one.
            if (currencyCode.equals("_")) {
                DecimalFormat decimalFormatter = (DecimalFormat) NumberFormat.getCurrencyInstance();
                DecimalFormatSymbols symbols = decimalFormatter.getDecimalFormatSymbols();
                symbols.setCurrencySymbol("");
                decimalFormatter.setDecimalFormatSymbols(symbols);
                formatter = decimalFormatter;
                // The shown amount is the line total. With individual prices on and a quantity
                // above 1, the unit price follows in brackets, so in a US-style locale with the
                // symbol-less form, 3 × 1.50 shows as "4.50 [1.50]".
                curr_s = formatter.format(item.getQuantity() * item.getPrice());
                String price_i = formatter.format(item.getPrice());
                if (settingsRepository.isIndividualPrices() && item.getQuantity() > 1)
                    curr_s = curr_s + " [" + price_i + "]";
            } else if (currencyCode.isEmpty()) {
                formatter = NumberFormat.getCurrencyInstance();
                curr_s = formatter.format(item.getQuantity() * item.getPrice());
                String price_i = formatter.format(item.getPrice());
                if (settingsRepository.isIndividualPrices() && item.getQuantity() > 1)
                    curr_s = curr_s + " [" + price_i + "]";
            } else {
                formatter = NumberFormat.getCurrencyInstance();
                formatter.setCurrency(Currency.getInstance(currencyCode));
                curr_s = formatter.format(item.getQuantity() * item.getPrice());
                String price_i = formatter.format(item.getPrice());
                if (settingsRepository.isIndividualPrices() && item.getQuantity() > 1)
                    curr_s = curr_s + " [" + price_i + "]";
            }
            priceTV.setText(curr_s);
            priceTV.setVisibility(View.VISIBLE);
        }

        // A quantity of 1 or below is not shown, so only real multiples are marked.
        if (item.getQuantity() > 1) {
            quantityTV.setText(String.valueOf(item.getQuantity()));
            quantityTV.setVisibility(View.VISIBLE);
        }

        tv.setText(item_n);
        tv.setTextSize(settingsRepository.getTextSize());
        // The quantity badge is 8 units smaller than the name text.
        quantityTV.setTextSize(settingsRepository.getTextSize() - 8);
        tv.setSingleLine(true);
        // The comment text is filled in here, but whether it can be seen is decided by
        // applyItemStyle from the show-comments setting.
        if (hasComment)
            commentTV.setText(item.getComment());


        ll.setTag(itemId);
        tv.setGravity(Gravity.CENTER);
        // Names longer than four characters are set to end with an ellipsis when they do not fit
        // on the single line.
        if (item_n.length() > 4)
            tv.setEllipsize(TextUtils.TruncateAt.END);

        applyItemStyle(
                ll,
                color,
                isBought,
                isPinned,
                hasComment
        );

        if (!click) {
            // The colour is captured once, when the tile is built, and passed along with each
            // touch event.
            ll.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, final MotionEvent event) {
                    return listener.onItemTouch(v, event, color, item);
                }
            });
        } else {
            ll.setOnClickListener(v -> {
                // stop merging the bought items of this color and rebuild the group
                UiBuilder.hiddenColors[item.getColor() - 1] = true;

                // Users with an encoded email are rebuilt from the Firebase lists, all others from
                // the local item strings. Both paths now see the hiddenColors flag set and show
                // every bought item as its own tile.
                if (!userDataRepository.hasEncodedEmail()) {
                    updateColorGroup(cView, item.getColor(), listener);
                } else {
                    updateFirebaseColorGroup(cView, item.getColor(), listener);
                }
            });
        }

        return ll;
    }

    /**
     * Rebuilds the card for one 1-based colorIndex from the local item strings, recomputing its
     * counter, price sum, menu state and tile flow in place. The 0-based color is used for labels,
     * the PricesHelper map and the collapsed-state preference key. If no card tagged
     * "cv"+colorIndex exists yet, the method falls back to a full showAllItems build.
     */
    public void updateColorGroup(LinearLayout cView, int colorIndex, Listener listener) {
        int color = colorIndex - 1;
        View cv = cView.findViewWithTag("cv" + colorIndex);
        if (cv == null) {
            showAllItems(cView, listener);

            return;
        }

        // Clears any running animation on the card before it is refilled.
        cv.clearAnimation();

        // itemList holds every item of every colour, so setHasItems reports whether the whole list
        // is non-empty.
        List<String> itemList = listsRepository.getItems();
        listener.setHasItems(!itemList.isEmpty());
        Map<Integer, String> headersMap = listsRepository.getLabels();
        // itemsArray and both rows of categoriesArray have one slot per raw item, indexed by
        // position in the sorted list, so the slots for other colours stay null.
        String[] itemsArray = new String[itemList.size()];
        listener.beforeUpdateColorGroup();

        // sorting categories
        String[][] categoriesArray = new String[2][itemList.size()];

        // sort by A-Z
        if (settingsRepository.isSortAZ()) {
            Collator coll = Collator.getInstance(Locale.getDefault());
            // PRIMARY strength compares base letters only, so case and accents do not change the
            // A–Z order.
            coll.setStrength(Collator.PRIMARY);
            Collections.sort(itemList, coll);
        }
        // checkedItemsCount counts the bought items of this colour, while boughtItemsCount counts
        // all items of this colour.
        int checkedItemsCount = 0, boughtItemsCount = 0;

        float boughtItemsPrice = 0.0f;

        // get items info from raw list

        for (int k = 0; k < itemList.size(); k++) {
            String[] sItemData = itemList.get(k).split("\\|;\\|");
            try {
                if (Integer.parseInt(sItemData[1]) == colorIndex) {
                    String itemName = sItemData[0];
                    boolean itemIsBought = Boolean.parseBoolean(sItemData[2]);
                    String itemKey = sItemData[3];
                    int quantity = listsRepository.getItemQuantity(itemKey);
                    float price = listsRepository.getItemPrice(itemName, colorIndex);

                    // Two settings decide which items enter the sum. By default only bought items
                    // count, with show-unbought only unbought items count, and with show-all every
                    // item counts. For example, a bought 2 × 1.00 and an unbought 1 × 4.00 give
                    // 2.00, 4.00 or 6.00 respectively.
                    if (itemIsBought) {
                        checkedItemsCount++;
                        if (!settingsRepository.isShowUnboughtPrice() || settingsRepository.isShowAllPrice())
                            boughtItemsPrice += quantity * price;

                    } else {

                        if (settingsRepository.isShowUnboughtPrice() || settingsRepository.isShowAllPrice())
                            boughtItemsPrice += quantity * price;

                    }
                    boughtItemsCount++;

                    // In the two checked ordering modes, the string is parked in the bought or
                    // unbought row at its original position. Otherwise it goes straight into
                    // itemsArray at that position.
                    if (settingsRepository.isCheckedFirst() || settingsRepository.isCheckedLastNew()) {
                        if (itemIsBought)
                            categoriesArray[0][k] = itemList.get(k);
                        else
                            categoriesArray[1][k] = itemList.get(k);
                    } else {
                        itemsArray[k] = itemList.get(k);
                    }
                }
            } catch (Exception exc) {
                // A malformed string, such as one with a non-numeric colour or fewer than four
                // parts, is logged and skipped. The counters are raised only after all its fields
                // and lookups have succeeded.
                exc.printStackTrace();
            }
        }

        // An emptied category hides its card and drops its flow, but the card itself stays so
        // later updates can still find it by tag; it counts 0 in the totals. The empty-list
        // message appears only if no item of any colour remains.
        if (boughtItemsCount == 0) {
            cv.setVisibility(View.GONE);
            ViewGroup lwr = cv.findViewById(R.id.categoryItemViewGroup);
            FlowLayout fl = lwr.findViewWithTag("fl" + colorIndex);
            lwr.removeView(fl);
            // show that list is empty if no other lists available
            if (itemList.isEmpty()) {
                listener.showEmptyListMessage();
            }
            PricesHelper.getPrices().put(color, 0.0f);
            // Even on this early exit, the listener is told that the items are shown.
            listener.onItemsShown();
            return;
        } else {
            if (cv.getVisibility() == View.GONE) {
                cv.setVisibility(View.VISIBLE);
            }
        }

        listener.hideEmptyListMessage();

        // Compacts the two rows into the front of itemsArray. Say unbought A sits at position 0,
        // another colour at 1 and bought B at 2: checked-first gives B, A, null and checked-last
        // gives A, B, null. Slots past add_index stay null, because in these modes the loop above
        // left itemsArray empty.
        if (settingsRepository.isCheckedFirst()) {
            int add_index = 0;
            // sorting category - checked first
            for (int k = 0; k < itemList.size(); k++) {
                if (categoriesArray[0][k] != null) {
                    itemsArray[add_index] = categoriesArray[0][k];
                    add_index++;
                }
            }
            for (int k = 0; k < itemList.size(); k++) {
                if (categoriesArray[1][k] != null) {
                    itemsArray[add_index] = categoriesArray[1][k];
                    add_index++;
                }
            }
        } else if (settingsRepository.isCheckedLastNew()) {
            int add_index = 0;
            // sorting category - unchecked first
            for (int k = 0; k < itemList.size(); k++) {
                if (categoriesArray[1][k] != null) {
                    itemsArray[add_index] = categoriesArray[1][k];
                    add_index++;
                }
            }
            for (int k = 0; k < itemList.size(); k++) {
                if (categoriesArray[0][k] != null) {
                    itemsArray[add_index] = categoriesArray[0][k];
                    add_index++;
                }
            }
        }

        LinearLayout ll = cv.findViewById(R.id.categoryItemViewGroup);
        LinearLayout linearLayout = cv.findViewById(R.id.catNameCount);
        TextView catName = linearLayout.findViewById(R.id.catName);
        TextView boughtItemsPriceTV = linearLayout.findViewById(R.id.boughtItemsPriceTV);
        TextView counter = linearLayout.findViewById(R.id.counterText);

        // Labels are keyed by the 0-based colour.
        catName.setText(headersMap.get(color));

        // A positive sum is stored in PricesHelper and shown in brackets, for example "(6.00)"
        // with the symbol-less form. Any other sum stores 0 and makes the view INVISIBLE, so it
        // keeps its space.
        if (boughtItemsPrice > 0.0f) {
            PricesHelper.getPrices().put(color, boughtItemsPrice);
            String curr_s;
            NumberFormat formatter;
            // generate price string
            if (settingsRepository.getCurrencyCode().equals("_")) {
                DecimalFormat decimalFormatter = (DecimalFormat) NumberFormat.getCurrencyInstance();
                DecimalFormatSymbols symbols = decimalFormatter.getDecimalFormatSymbols();
                symbols.setCurrencySymbol("");
                decimalFormatter.setDecimalFormatSymbols(symbols);
                formatter = decimalFormatter;
                curr_s = formatter.format(boughtItemsPrice);
                curr_s = "(" + curr_s + ")";
            } else if (settingsRepository.getCurrencyCode().equals("")) {
                formatter = NumberFormat.getCurrencyInstance();
                curr_s = formatter.format(boughtItemsPrice);
                curr_s = "(" + curr_s + ")";
            } else {
                formatter = NumberFormat.getCurrencyInstance();
                formatter.setCurrency(java.util.Currency.getInstance(settingsRepository.getCurrencyCode()));
                curr_s = formatter.format(boughtItemsPrice);
                curr_s = "(" + curr_s + ")";
            }
            boughtItemsPriceTV.setText(curr_s);
            boughtItemsPriceTV.setVisibility(View.VISIBLE);
        } else {
            boughtItemsPriceTV.setVisibility(View.INVISIBLE);
            PricesHelper.getPrices().put(color, 0.0f);
        }

        // The old counter shows checked over total, such as "2/5". The newer one shows how many
        // are left, such as "3", or a check mark once none are left.
        if (settingsRepository.isOldCounter()) {
            counter.setText(checkedItemsCount + "/" + boughtItemsCount);
        } else {
            String str_count = String.valueOf(boughtItemsCount - checkedItemsCount);
            if (boughtItemsCount - checkedItemsCount == 0)
                str_count = "✓";
            counter.setText(str_count);
        }

        Toolbar toolbarView = cv.findViewById(R.id.myToolbar);

        // The check-items action is disabled once every item of the colour is bought.
        MenuItem deleteMI = toolbarView.getMenu().findItem(R.id.action_check_items);
        if (deleteMI != null) {
            deleteMI.setEnabled(boughtItemsCount != checkedItemsCount);
        }

        // show or hide the menu entry for checked items
        MenuItem MIDeleteCheckedCategories = toolbarView.getMenu().findItem(R.id.action_delete_checked_items);
        if (!settingsRepository.isShowDelCheckedCat()) {
            listener.hideDeleteCheckedItem(MIDeleteCheckedCategories);
        } else {
            listener.showDeleteCheckedItem(MIDeleteCheckedCategories);
        }


        // An old flow that was INVISIBLE means the group was collapsed. This is remembered so the
        // arrow can be turned back if the saved state now says expanded.
        FlowLayout oldFl = ll.findViewWithTag("fl" + colorIndex);
        boolean prevState = false;
        if (oldFl != null) {
            if (oldFl.getVisibility() == View.INVISIBLE)
                prevState = true;
        }
        ll.removeView(oldFl);

        // The rebuilt flow starts INVISIBLE and is shown below only when the group is not saved as
        // collapsed, so a collapsed group never flashes open.
        FlowLayout flowLayout = createFlowFromStrings(cView, itemsArray, listener);
        if (flowLayout != null) {

            if (settingsRepository.getTheme() == 3) {
                int pX6 = Utils.dpToPx(6, cView.getContext());
                int pX4 = Utils.dpToPx(4, cView.getContext());
                int pX2 = Utils.dpToPx(2, cView.getContext());
                flowLayout.setPadding(pX6, pX4, pX6, pX2);
            } else {
                int pX8 = Utils.dpToPx(8, cView.getContext());
                flowLayout.setPadding(pX8, pX8, pX8, pX8);
            }

            flowLayout.setTag("fl" + colorIndex);
            flowLayout.setVisibility(View.INVISIBLE);
            ll.addView(flowLayout);

            // The collapsed state is one boolean per colour, keyed by the 0-based colour, and is
            // written by the header click handler in showAllItems.
            SharedPreferences sharedPreferences = cView.getContext().getSharedPreferences("com.torlerio.simplestshoppinglist.COLLAPSED_FILE_KEY", Context.MODE_PRIVATE);

            // A collapsed flow stays INVISIBLE in the layout. After its first layout pass, the
            // global-layout listener sets its bottom margin to minus its own height, pulling the
            // following content up over that space. The listener then removes itself, so this runs
            // only once.
            if (sharedPreferences.getBoolean(Integer.toString(color), false)) {
                ((ViewGroup.MarginLayoutParams) flowLayout.getLayoutParams()).bottomMargin = (int) cView.getContext().getResources().getDimension(R.dimen.recycler_view_margin_bottom);
                ViewTreeObserver vto = flowLayout.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int height = flowLayout.getHeight();
                        ((ViewGroup.MarginLayoutParams) flowLayout.getLayoutParams()).bottomMargin = -height;
                        flowLayout.requestLayout();
                        ViewTreeObserver obs = flowLayout.getViewTreeObserver();
                        obs.removeOnGlobalLayoutListener(this);
                    }
                });

                // A zero-length rotation from -90 to -90 with fill-after turns the arrow to the
                // collapsed position at once. The arrow is found by the "icon" tag set in
                // showAllItems.
                RotateAnimation r = new RotateAnimation(-90, -90, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                r.setDuration(0);
                r.setFillAfter(true);
                ImageView im = cView.findViewWithTag("icon" + colorIndex);
                im.startAnimation(r);

                // In the tinted-card theme, the top line is hidden while the group is collapsed
                // and shown while it is expanded.
                if (settingsRepository.getTheme() == 2) {
                    cv.findViewById(R.id.topLine).setVisibility(View.INVISIBLE);
                }
            } else {
                flowLayout.setVisibility(View.VISIBLE);

                // The arrow needs an instant turn back from -90 to 0 only if the old flow was
                // collapsed.
                if (prevState) {
                    RotateAnimation r = new RotateAnimation(-90, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    r.setDuration(0);
                    r.setFillAfter(true);
                    ImageView im = cView.findViewWithTag("icon" + colorIndex);
                    im.startAnimation(r);
                }

                if (settingsRepository.getTheme() == 2) {
                    cv.findViewById(R.id.topLine).setVisibility(View.VISIBLE);
                }
            }
        }
        listener.onItemsShown();
    }

    /**
     * Builds the whole screen from the local item strings. It first tallies every colour in one
     * pass, then, for each colour in the stored order, creates a header card with its counter,
     * price, toolbar menu, spinner arrow and tile flow, and appends it to cView. Cards are tagged
     * "cv", flows "fl" and arrows "icon", each followed by the 1-based colour, which is how
     * updateColorGroup finds them later. Colours with no items still get a hidden card and an
     * empty flow, so those lookups succeed.
     */
    public void showAllItems(final LinearLayout cView, Listener listener) {
        Utils.log("showItems(all)");
        listener.beforeShowAllItems();

        final Context context = cView.getContext();

        listener.onShowAllItems();

        List<String> itemList = listsRepository.getItems();
        listener.setHasItems(!itemList.isEmpty());
        Map<Integer, String> headersMap = listsRepository.getLabels();
        // There are 16 fixed colour rows, each with one slot per raw item. Entries sit at their
        // position in the sorted list, and all other slots stay null.
        String[][] itemsArray = new String[16][itemList.size()];

        // sorting categories
        String[][][] categoriesArray = new String[2][16][itemList.size()];

        SharedPreferences sharedPreferences = context.getSharedPreferences("com.torlerio.simplestshoppinglist.COLLAPSED_FILE_KEY", Context.MODE_PRIVATE);

        // Per-colour tallies, indexed by colour minus one. baughtItemsCounter counts bought items,
        // allItemsCounter counts all items, and boughtItemsPriceWithoutCurrency holds the sum
        // chosen by the price settings, following the same rule as updateColorGroup.
        int[] baughtItemsCounter = new int[16];
        int[] allItemsCounter = new int[16];

        // prices of group sums
        float[] boughtItemsPriceWithoutCurrency = new float[16];

        if (settingsRepository.isSortAZ()) {
            Collator coll = Collator.getInstance(Locale.getDefault());
            coll.setStrength(Collator.PRIMARY);
            Collections.sort(itemList, coll);
        }

        // get items info from raw list
        int color = 0;
        for (int k = 0; k < itemList.size(); k++) {
            String[] sItemData = itemList.get(k).split("\\|;\\|");
            try {
                String itemName = sItemData[0];
                // A colour outside 1..16 makes the array writes below throw, so the catch logs and
                // skips such an item.
                color = Integer.parseInt(sItemData[1]);
                boolean itemIsBought = Boolean.parseBoolean(sItemData[2]);
                String itemKey = sItemData[3];
                int quantity = listsRepository.getItemQuantity(itemKey);
                float price = listsRepository.getItemPrice(itemName, color);

                if (itemIsBought) {
                    baughtItemsCounter[color - 1] += 1;
                    if (!settingsRepository.isShowUnboughtPrice() || settingsRepository.isShowAllPrice())
                        boughtItemsPriceWithoutCurrency[color - 1] += quantity * price;
                } else {
                    if (settingsRepository.isShowUnboughtPrice() || settingsRepository.isShowAllPrice())
                        boughtItemsPriceWithoutCurrency[color - 1] += quantity * price;
                }
                allItemsCounter[color - 1] += 1;

                if (settingsRepository.isCheckedFirst() || settingsRepository.isCheckedLastNew()) {
                    if (itemIsBought)
                        categoriesArray[0][color - 1][k] = itemList.get(k);
                    else
                        categoriesArray[1][color - 1][k] = itemList.get(k);
                } else {
                    itemsArray[color - 1][k] = itemList.get(k);
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }

        int[] colors_ids = listsRepository.getColors();

        // add_index keeps counting across colours, so within each colour row the bought entries
        // land at lower positions than the unbought ones under checked-first, and the reverse
        // under checked-last. The null gaps left between them are skipped by createItemFlow. The
        // total never exceeds the list size, so every index fits in a row.
        if (settingsRepository.isCheckedFirst()) {
            int add_index = 0;
            // sorting category - checked first
            for (int c = 0; c < colors_ids.length; c++) {
                for (int k = 0; k < itemList.size(); k++) {
                    if (categoriesArray[0][c][k] != null) {
                        itemsArray[c][add_index] = categoriesArray[0][c][k];
                        add_index++;
                    }
                }
            }

            for (int c = 0; c < colors_ids.length; c++) {
                for (int k = 0; k < itemList.size(); k++) {
                    if (categoriesArray[1][c][k] != null) {
                        itemsArray[c][add_index] = categoriesArray[1][c][k];
                        add_index++;
                    }
                }
            }
        } else if (settingsRepository.isCheckedLastNew()) {
            int add_index = 0;
            // sorting category - unchecked first
            for (int c = 0; c < colors_ids.length; c++) {
                for (int k = 0; k < itemList.size(); k++) {
                    if (categoriesArray[1][c][k] != null) {
                        itemsArray[c][add_index] = categoriesArray[1][c][k];
                        add_index++;
                    }
                }
            }

            for (int c = 0; c < colors_ids.length; c++) {
                for (int k = 0; k < itemList.size(); k++) {
                    if (categoriesArray[0][c][k] != null) {
                        itemsArray[c][add_index] = categoriesArray[0][c][k];
                        add_index++;
                    }
                }
            }
        }


        // getColorOrder maps each display position to a 0-based colour. Cards are therefore
        // appended in the stored order, while all per-colour arrays are read with no.
        for (int i = 0; i < colors_ids.length; i++) {
            int no = listsRepository.getColorOrder()[i];
            View cv = createHeaderView(context, false);
            // The tag uses no + 1 so that it matches the 1-based colorIndex taken by
            // updateColorGroup.
            cv.setTag("cv" + (no + 1));

            ViewGroup ll = cv.findViewById(R.id.categoryItemViewGroup);

            LinearLayout linearLayout = cv.findViewById(R.id.catNameCount);
            TextView boughtItemsPriceTV = linearLayout.findViewById(R.id.boughtItemsPriceTV);
            TextView counterTextView = linearLayout.findViewById(R.id.counterText);

            TextView headerText = linearLayout.findViewById(R.id.catName);
            headerText.setText(headersMap.get(no));

            // Follows the same price rule and currency forms as updateColorGroup; the PricesHelper
            // entry is keyed by the 0-based colour.
            if (boughtItemsPriceWithoutCurrency[no] > 0.0f) {
                PricesHelper.getPrices().put(no, boughtItemsPriceWithoutCurrency[no]);
                String curr_s;
                NumberFormat formatter;

                String curr = settingsRepository.getCurrencyCode();

                // generate price string
                if (curr.equals("_")) {
                    DecimalFormat decimalFormatter = (DecimalFormat) NumberFormat.getCurrencyInstance();
                    DecimalFormatSymbols symbols = decimalFormatter.getDecimalFormatSymbols();
                    symbols.setCurrencySymbol("");
                    decimalFormatter.setDecimalFormatSymbols(symbols);
                    formatter = decimalFormatter;

                    curr_s = formatter.format(boughtItemsPriceWithoutCurrency[no]);
                    curr_s = "(" + curr_s + ")";
                } else if (curr.equals("")) {
                    formatter = NumberFormat.getCurrencyInstance();
                    curr_s = formatter.format(boughtItemsPriceWithoutCurrency[no]);
                    curr_s = "(" + curr_s + ")";
                } else {
                    formatter = NumberFormat.getCurrencyInstance();
                    formatter.setCurrency(java.util.Currency.getInstance(curr));
                    curr_s = formatter.format(boughtItemsPriceWithoutCurrency[no]);
                    curr_s = "(" + curr_s + ")";
                }
                boughtItemsPriceTV.setText(curr_s);
                boughtItemsPriceTV.setVisibility(View.VISIBLE);
            } else {
                boughtItemsPriceTV.setVisibility(View.INVISIBLE);
                PricesHelper.getPrices().put(no, 0.0f);
            }

            if (settingsRepository.isOldCounter()) {
                counterTextView.setText(baughtItemsCounter[no] + "/" + allItemsCounter[no]);
            } else {
                int cntr = allItemsCounter[no] - baughtItemsCounter[no];
                String str_count = String.valueOf(cntr);
                if (cntr == 0)
                    str_count = "✓";
                counterTextView.setText(str_count);
            }

            int theme = settingsRepository.getTheme();
            Toolbar toolbarView = cv.findViewById(R.id.myToolbar);
            // Menu setup and the menu click handler are skipped when the header layout has no
            // toolbar view.
            if (toolbarView != null) {
                // thin colors
                if (theme == 1) {
                    toolbarView.setBackgroundColor(listsRepository.getAccentColors()[no]);
                }

                // Theme 1 paints the toolbar in the colour's accent and inflates its own menu
                // resource; all other themes use the plain category menu.
                if (theme == 1) {
                    toolbarView.inflateMenu(R.menu.category_options_menu_color_change);
                } else {
                    toolbarView.inflateMenu(R.menu.category_options_menu);
                }

                // When every item of the colour is bought, the check-items action is disabled.
                if (allItemsCounter[no] == baughtItemsCounter[no]) {
                    MenuItem accenabledItem = toolbarView.getMenu().findItem(R.id.action_check_items);
                    if (accenabledItem != null)
                        accenabledItem.setEnabled(false);
                }

                // show or hide the menu entry for checked items
                MenuItem MIDeleteCheckedCategories = toolbarView.getMenu().findItem(R.id.action_delete_checked_items);
                if (!settingsRepository.isShowDelCheckedCat()) {
                    listener.hideDeleteCheckedItem(MIDeleteCheckedCategories);
                } else {
                    listener.showDeleteCheckedItem(MIDeleteCheckedCategories);
                }

                final int fno = no;
                // Every menu tap passes the 0-based colour, captured in fno, and is always
                // consumed.
                toolbarView.setOnMenuItemClickListener(item -> {
                    listener.onCategoryMenuItemClick(item, fno);
                    return true;
                });
            }

            FlowLayout flowLayout;
            // An empty colour gets a hidden card and a bare FlowLayout rather than nothing, so the
            // "fl" tag set below still exists for later updates.
            if (allItemsCounter[no] == 0) {
                cv.setVisibility(View.GONE);
                flowLayout = new FlowLayout(context);
            } else {
                cv.setVisibility(View.VISIBLE);
                flowLayout = createFlowFromStrings(cView, itemsArray[no], listener);
            }

            // The padding is also used as the card's bottom margin further down.
            int padding;

            // themed compact cards
            if (theme == 3) {
                padding = Utils.dpToPx(6, context);
                int pX4 = Utils.dpToPx(4, context);
                int pX2 = Utils.dpToPx(2, context);
                flowLayout.setPadding(padding, pX4, padding, pX2);
            } else {
                padding = Utils.dpToPx(8, context);
                flowLayout.setPadding(padding, padding, padding, padding);
            }

            flowLayout.setTag("fl" + (no + 1));
            flowLayout.setVisibility(View.INVISIBLE);

            ll.addView(flowLayout);

            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            lp.setMargins(0, 0, 0, padding);

            cView.addView(cv, lp);

            // resolve spinner image
            ImageView im = linearLayout.findViewById(R.id.spinner);
            // Themes 0 and 2 pick a per-colour arrow drawable from this 16-entry table, indexed by
            // the 0-based colour. Theme 1 uses one dark arrow, and theme 3 tints that same arrow
            // with the colour's accent. Any other theme keeps the layout's own image.
            if (theme == 0 || theme == 2) {
                final int[] in = {
                        R.drawable.category_spinner_pink, R.drawable.category_spinner_red, R.drawable.category_spinner_orange,
                        R.drawable.category_spinner_yellow, R.drawable.category_spinner_olive, R.drawable.category_spinner_lime,
                        R.drawable.category_spinner_green, R.drawable.category_spinner_mint, R.drawable.category_spinner_teal,
                        R.drawable.category_spinner_pink_pastel, R.drawable.category_spinner_red_pastel, R.drawable.category_spinner_orange_pastel,
                        R.drawable.category_spinner_yellow_pastel, R.drawable.category_spinner_olive_pastel, R.drawable.category_spinner_lime_pastel,
                        R.drawable.category_spinner_green_pastel
                };
                int imgId = in[no];
                im.setImageResource(imgId);
            } else if (theme == 1) {
                im.setImageResource(R.drawable.category_spinner_dark);
            } else if (theme == 3) {
                im.setImageResource(R.drawable.category_spinner_dark);
                im.setColorFilter(listsRepository.getAccentColors()[no], android.graphics.PorterDuff.Mode.SRC_ATOP);
            }

            im.setTag("icon" + (no + 1));

            final int fno = no;
            // Tapping the header toggles the group. An INVISIBLE flow is expanded, its preference
            // set to false and the arrow turned from -90 to 0 over 250 ms; otherwise the flow is
            // collapsed, the preference set to true and the arrow turned back. The flow is looked
            // up by tag at tap time, so a flow replaced by updateColorGroup is still the one
            // toggled.
            linearLayout.setOnClickListener((v) -> {
                FlowLayout itemFlowLayout = cView.findViewWithTag("fl" + (fno + 1));
                if (itemFlowLayout != null) {
                    if (itemFlowLayout.getVisibility() == View.INVISIBLE) {
                        listener.expandItems(itemFlowLayout);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean(Integer.toString(fno), false).apply();

                        RotateAnimation r = new RotateAnimation(-90, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                        r.setDuration(250);
                        r.setFillAfter(true);
                        im.startAnimation(r);

                        if (theme == 2)
                            cv.findViewById(R.id.topLine).setVisibility(View.VISIBLE);
                    } else {
                        listener.collapseItems(itemFlowLayout);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean(Integer.toString(fno), true).apply();

                        RotateAnimation r = new RotateAnimation(0, -90, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                        r.setDuration(250);
                        r.setFillAfter(true);
                        im.startAnimation(r);

                        if (theme == 2)
                            cv.findViewById(R.id.topLine).setVisibility(View.INVISIBLE);
                    }
                }
            });


            // Restores the saved collapsed state in the same way as updateColorGroup. The margin
            // cast relies on the addView above, because a view has no layout params before it is
            // added.
            if (sharedPreferences.getBoolean(Integer.toString(no), false)) {
                ((ViewGroup.MarginLayoutParams) flowLayout.getLayoutParams()).bottomMargin = (int) context.getResources().getDimension(R.dimen.recycler_view_margin_bottom);
                ViewTreeObserver vto = flowLayout.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int height = flowLayout.getHeight();
                        ((ViewGroup.MarginLayoutParams) flowLayout.getLayoutParams()).bottomMargin = -height;
                        flowLayout.requestLayout();
                        ViewTreeObserver obs = flowLayout.getViewTreeObserver();
                        obs.removeOnGlobalLayoutListener(this);
                    }
                });

                RotateAnimation r = new RotateAnimation(-90, -90, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                r.setDuration(0);
                r.setFillAfter(true);
                im.startAnimation(r);

                if (theme == 2) {
                    cv.findViewById(R.id.topLine).setVisibility(View.INVISIBLE);
                }

            } else {
                flowLayout.setVisibility(View.VISIBLE);

                if (theme == 2) {
                    cv.findViewById(R.id.topLine).setVisibility(View.VISIBLE);
                }
            }
        }

        // Users with an encoded email never get the empty message from this build, even when the
        // local list is empty.
        if(itemList.isEmpty() && !userDataRepository.hasEncodedEmail()) {
            listener.showEmptyListMessage();
        } else {
            listener.hideEmptyListMessage();
        }

        if(!userDataRepository.hasEncodedEmail()) {
            listener.hideProgressBar();
        }
        // showEasterEgg is called only when the list has exactly two items, the label of 0-based
        // colour 5 equals one fixed string, and the first two slots of that colour row hold two
        // fixed item names. A null slot or a short split is swallowed by the catch.
        if (itemList.size() == 2 && listsRepository.getLabels().get(5).equals("Korte")) {
            try {
                String[] d1 = itemsArray[5][0].split("\\|;\\|"),
                        d2 = itemsArray[5][1].split("\\|;\\|");
                if (d1[0].equals("vinček") && d2[0].equals("tartufi")) {
                    listener.showEasterEgg();
                }
            } catch (Exception ignored) {
            }
        }
        listener.onItemsShown();
    }

    /**
     * Rebuilds one card, found by the tag "cv"+colorIndex, from the Firebase list stored under the
     * 0-based key colorIndex - 1. Unlike updateColorGroup, it has no fallback to a full build: a
     * missing card, list info or item map ends the method without notifying the listener. It uses
     * the ShoppingListItem objects directly, so price and quantity come from the items rather than
     * from listsRepository.
     */
    public void updateFirebaseColorGroup(LinearLayout cView, int colorIndex, Listener listener) {

        Context context = cView.getContext();

        View cv = cView.findViewWithTag("cv" + colorIndex);
        if (cv == null) {
            Utils.log("colorView does not exist?? (showItemsFB color)");
            return;
        }

        Map<Integer, ShoppingList> firebaseListsInfoMap = firebaseRepository.getShoppingLists();

        ShoppingList currentListInfo = firebaseListsInfoMap.get(colorIndex - 1);
        Map<String, ShoppingListItem> currentOneListItems = firebaseRepository.getShoppingListItems().get(colorIndex - 1);
        if (currentListInfo == null)
            return;
        if (currentOneListItems == null)
            return;

        int shownListSize = currentOneListItems.size();

        boolean atLeastOneItemVisible = false;

        // allIL totals the items across all Firebase lists, so setHasItems reflects every list.
        int allIL = 0;
        for (Map<String, ShoppingListItem> map : firebaseRepository.getShoppingListItems().values()) {
            allIL += map.size();
        }
        listener.setHasItems(allIL != 0);

        cv.clearAnimation();

        // An emptied list hides its card and drops its flow, as in the local path. The empty
        // message appears only if every list at indexes 0 to the colour count minus one is null or
        // empty, and this exit does not call onItemsShown.
        if (shownListSize == 0) {
            cv.setVisibility(View.GONE);
            ViewGroup lwr = cv.findViewById(R.id.categoryItemViewGroup);
            FlowLayout fl = lwr.findViewWithTag("fl" + colorIndex);
            lwr.removeView(fl);

            // go through lists and find whether an item is actually in a list or not
            for (int j = 0; j < listsRepository.getColors().length; j++) {
                if (!(firebaseRepository.getShoppingListItems().get(j) == null || firebaseRepository.getShoppingListItems().get(j).isEmpty())) {
                    atLeastOneItemVisible = true;
                    break;
                }
            }
            if (!atLeastOneItemVisible) {
                listener.showEmptyListMessage();
            }
            PricesHelper.getPrices().put(colorIndex - 1, 0.0f);

            return;
        } else {
            if (cv.getVisibility() == View.GONE) {
                cv.setVisibility(View.VISIBLE);
            }
        }

        listener.hideEmptyListMessage();

        // The map values are copied into a new array so they can be sorted and reordered without
        // touching the map.
        ShoppingListItem[] cloneItems = currentOneListItems.values().toArray(new ShoppingListItem[shownListSize]); // clone of itemlistmap

        // ORDERING
        ShoppingListItem[][] categoriesArray = new ShoppingListItem[2][shownListSize];

        int boughtItemsCount = 0;

        int colorCount = 0;

        float boughtItemsPrice = 0.0f;

        ItemsSortHelper sorter = new ItemsSortHelper(settingsRepository);

        // ItemsSortHelper orders the array according to the settings. The loop then counts bought
        // items, sums prices with the same three-way rule as the local path, and records each item
        // by its position in the sorted order.
        ShoppingListItem[] listItems = sorter.sortItems(cloneItems);

        for (final ShoppingListItem listItem : listItems) {
            if (listItem.isBought()){
                boughtItemsCount++;
                if (!settingsRepository.isShowUnboughtPrice() || settingsRepository.isShowAllPrice())
                    boughtItemsPrice += listItem.getQuantity() * listItem.getPrice();
            }
            else {
                if (settingsRepository.isShowUnboughtPrice() || settingsRepository.isShowAllPrice())
                    boughtItemsPrice += listItem.getQuantity() * listItem.getPrice();
            }

            // Each position lands in exactly one of the two rows, so the compaction below refills
            // every slot of listItems: bought then unbought under checked-first, and the reverse
            // under checked-last. Without either mode, the sorter's order stands.
            if (settingsRepository.isCheckedFirst() || settingsRepository.isCheckedLastNew()) {
                if (listItem.isBought())
                    categoriesArray[0][colorCount] = listItem;
                else
                    categoriesArray[1][colorCount] = listItem;
            }

            colorCount++;
        }

        if (settingsRepository.isCheckedFirst()) {
            int addIndex = 0;
            // sorting category - checked first
            for (int k = 0; k < shownListSize; k++) {
                if (categoriesArray[0][k] != null) {
                    listItems[addIndex] = categoriesArray[0][k];
                    addIndex++;
                }
            }
            for (int k = 0; k < shownListSize; k++) {
                if (categoriesArray[1][k] != null) {
                    listItems[addIndex] = categoriesArray[1][k];
                    addIndex++;
                }
            }
        } else if (settingsRepository.isCheckedLastNew()) {
            int addIndex = 0;
            // sorting category - unchecked first
            for (int k = 0; k < shownListSize; k++) {
                if (categoriesArray[1][k] != null) {
                    listItems[addIndex] = categoriesArray[1][k];
                    addIndex++;
                }
            }
            for (int k = 0; k < shownListSize; k++) {
                if (categoriesArray[0][k] != null) {
                    listItems[addIndex] = categoriesArray[0][k];
                    addIndex++;
                }
            }
        }

        String catNameText = currentListInfo.getListName();

        LinearLayout ll = cv.findViewById(R.id.categoryItemViewGroup);
        LinearLayout linearLayout = cv.findViewById(R.id.catNameCount);
        ImageView categoryIconView = cv.findViewById(R.id.categoryIcon);
        if(!firebaseRepository.getSharedWithUsers().get(colorIndex - 1).isEmpty()) {
            categoryIconView.setVisibility(View.VISIBLE);
        } else
            categoryIconView.setVisibility(View.GONE);

        TextView catName = linearLayout.findViewById(R.id.catName);
        TextView boughtItemsPriceTV = linearLayout.findViewById(R.id.boughtItemsPriceTV);
        TextView counter = linearLayout.findViewById(R.id.counterText);

        catName.setText(catNameText);

        if (boughtItemsPrice > 0.0f) {
            PricesHelper.getPrices().put(colorIndex - 1, boughtItemsPrice);

            String curr_s, curr = settingsRepository.getCurrencyCode();
            NumberFormat formatter;
            // generate price string
            if (curr.equals("_")) {
                DecimalFormat decimalFormatter = (DecimalFormat) NumberFormat.getCurrencyInstance();
                DecimalFormatSymbols symbols = decimalFormatter.getDecimalFormatSymbols();
                symbols.setCurrencySymbol("");
                decimalFormatter.setDecimalFormatSymbols(symbols);
                formatter = decimalFormatter;
                curr_s = formatter.format(boughtItemsPrice);
                curr_s = "(" + curr_s + ")";
            } else if (curr.isEmpty()) {
                formatter = NumberFormat.getCurrencyInstance();
                curr_s = formatter.format(boughtItemsPrice);
                curr_s = "(" + curr_s + ")";
            } else {
                formatter = NumberFormat.getCurrencyInstance();
                formatter.setCurrency(java.util.Currency.getInstance(curr));
                curr_s = formatter.format(boughtItemsPrice);
                curr_s = "(" + curr_s + ")";
            }
            boughtItemsPriceTV.setText(curr_s);
            boughtItemsPriceTV.setVisibility(View.VISIBLE);
        } else {
            boughtItemsPriceTV.setVisibility(View.INVISIBLE);
            PricesHelper.getPrices().put(colorIndex - 1, 0.0f);
        }

        // Here boughtItemsCount counts only bought items and shownListSize counts all of them, so
        // "2/5" or "3" read the same as in the local path.
        if (settingsRepository.isOldCounter()) {
            counter.setText(boughtItemsCount + "/" + shownListSize);
        } else {
            String str_count = String.valueOf(shownListSize - boughtItemsCount);
            if (shownListSize - boughtItemsCount == 0)
                str_count = "✓";
            counter.setText(str_count);
        }

        Toolbar toolbarView = cv.findViewById(R.id.myToolbar);

        MenuItem accenabledItem = toolbarView.getMenu().findItem(R.id.action_check_items);
        if (accenabledItem != null)
            accenabledItem.setEnabled(shownListSize != boughtItemsCount);

        // show or hide the menu entry for checked items
        MenuItem MIDeleteCheckedCategories = toolbarView.getMenu().findItem(R.id.action_delete_checked_items);
        if (!settingsRepository.isShowDelCheckedCat()) {
            listener.hideDeleteCheckedItem(MIDeleteCheckedCategories);
        } else {
            listener.showDeleteCheckedItem(MIDeleteCheckedCategories);
        }

        // Collapse handling works as in updateColorGroup, keyed by colorIndex - 1 and using the
        // "icon" tag created by showAllItems.
        FlowLayout oldFlowLayout = ll.findViewWithTag("fl" + colorIndex);

        boolean wasHidden_bak = false;
        if (oldFlowLayout != null) {
            if (oldFlowLayout.getVisibility() == View.INVISIBLE)
                wasHidden_bak = true;
        }
        ll.removeView(oldFlowLayout);

        // The sorted items go straight to createItemFlow, skipping the string parsing done by
        // createFlowFromStrings.
        FlowLayout flowLayout = createItemFlow(cView, listItems, listener);

        int theme = settingsRepository.getTheme();

        if (flowLayout != null) {

            if (theme == 3) {
                int pX6 = Utils.dpToPx(6, context);
                int pX4 = Utils.dpToPx(4, context);
                int pX2 = Utils.dpToPx(2, context);
                flowLayout.setPadding(pX6, pX4, pX6, pX2);
            } else {
                int pX8 = Utils.dpToPx(8, context);
                flowLayout.setPadding(pX8, pX8, pX8, pX8);
            }

            flowLayout.setTag("fl" + colorIndex);
            flowLayout.setVisibility(View.INVISIBLE);

            ll.addView(flowLayout);
            SharedPreferences sharedPreferences = context.getSharedPreferences("com.torlerio.simplestshoppinglist.COLLAPSED_FILE_KEY", Context.MODE_PRIVATE);

            if (sharedPreferences.getBoolean(Integer.toString(colorIndex - 1), false)) {
                ((ViewGroup.MarginLayoutParams) flowLayout.getLayoutParams()).bottomMargin = (int) context.getResources().getDimension(R.dimen.recycler_view_margin_bottom);
                ViewTreeObserver vto = flowLayout.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int height = flowLayout.getHeight();
                        ((ViewGroup.MarginLayoutParams) flowLayout.getLayoutParams()).bottomMargin = -height;
                        flowLayout.requestLayout();
                        ViewTreeObserver obs = flowLayout.getViewTreeObserver();
                        obs.removeOnGlobalLayoutListener(this);
                    }
                });

                RotateAnimation r = new RotateAnimation(-90, -90, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                r.setDuration(0);
                r.setFillAfter(true);
                ImageView im = cView.findViewWithTag("icon" + colorIndex);
                im.startAnimation(r);

                if (theme == 2) {
                    cv.findViewById(R.id.topLine).setVisibility(View.INVISIBLE);
                }
            } else {
                if (wasHidden_bak) {
                    RotateAnimation r = new RotateAnimation(-90, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    r.setDuration(0);
                    r.setFillAfter(true);
                    ImageView im = cView.findViewWithTag("icon" + colorIndex);
                    im.startAnimation(r);
                }

                flowLayout.setVisibility(View.VISIBLE);

                if (settingsRepository.getTheme() == 2) {
                    cv.findViewById(R.id.topLine).setVisibility(View.VISIBLE);
                }
            }
        }
        listener.onItemsShown();
    }


    /**
     * Styles an item tile's background and text for the current theme. The background must be a
     * LayerDrawable whose layers, at theme-dependent indexes, are a GradientDrawable behind the
     * icon, a BitmapDrawable pin and a BitmapDrawable comment icon; any other structure makes the
     * casts fail. colorIndex is 1-based and is clamped at 0 after one is subtracted.
     */
    public void applyItemStyle(
            View itemLayout,
            int colorIndex,
            boolean isBought,
            boolean isPinned,
            boolean hasComment
    ) {
        Context context = itemLayout.getContext();
        int theme = settingsRepository.getTheme();

        int bought_res_shape;
        int unchecked_res_shape;
        int textColor;
        int textColor_ul;

        int commentsIconIndex;
        int pinIconIndex;
        int backgroundIconShapeIndex;
        // Theme 0 and the default case use layers 1, 2 and 3 and separate bought and unchecked
        // backgrounds, and they differ only in text colour. Themes 1 to 3 use layers 0, 1 and 2
        // and one thin background for both states.
        switch (theme) {
            // thick colors
            case 0:
                textColor = ContextCompat.getColor(context, R.color.color_primary_dark);
                commentsIconIndex = 3;
                pinIconIndex = 2;
                backgroundIconShapeIndex = 1;
                bought_res_shape = R.drawable.bg_item_bought_thick;
                unchecked_res_shape = R.drawable.bg_item_unchecked_thick;
                break;

            // thin colors
            case 1:
                commentsIconIndex = 2;
                pinIconIndex = 1;
                backgroundIconShapeIndex = 0;
                bought_res_shape = R.drawable.bg_item_bought_thin;
                unchecked_res_shape = R.drawable.bg_item_bought_thin;
                textColor = ContextCompat.getColor(context, R.color.color_primary_dark);
                break;

            // tinted cards
            case 2:
                commentsIconIndex = 2;
                pinIconIndex = 1;
                backgroundIconShapeIndex = 0;
                bought_res_shape = R.drawable.bg_item_bought_thin;
                unchecked_res_shape = R.drawable.bg_item_bought_thin;
                textColor = ContextCompat.getColor(context, R.color.color_primary_dark);
                break;

            case 3:
                // In theme 3, colour indexes 9 to 13 get dark text and all others get white text,
                // set against the accent colours used below.
                if (colorIndex >= 9 && colorIndex <= 13) {
                    textColor = ContextCompat.getColor(context, R.color.color_primary_dark);
                } else {
                    textColor = ContextCompat.getColor(context, R.color.white);
                }
                commentsIconIndex = 2;
                pinIconIndex = 1;
                backgroundIconShapeIndex = 0;
                bought_res_shape = R.drawable.bg_item_bought_thin;
                unchecked_res_shape = R.drawable.bg_item_bought_thin;
                break;

            default:
                commentsIconIndex = 3;
                pinIconIndex = 2;
                backgroundIconShapeIndex = 1;
                bought_res_shape = R.drawable.bg_item_bought_thick;
                unchecked_res_shape = R.drawable.bg_item_unchecked_thick;
                textColor = ContextCompat.getColor(context, R.color.dark);

                break;
        }

        // Bought items use this colour for their name, price and comment, together with
        // strike-through.
        textColor_ul = ContextCompat.getColor(context, R.color.color_bought_text);

        if (isBought) {
            itemLayout.setBackgroundResource(bought_res_shape);
        } else {
            itemLayout.setBackgroundResource(unchecked_res_shape);
        }

        // getBackground returns the drawable just set from bought_res_shape or
        // unchecked_res_shape.
        LayerDrawable itemShape = (LayerDrawable) itemLayout.getBackground();
        GradientDrawable backgroundIconShape = (GradientDrawable) itemShape.getDrawable(backgroundIconShapeIndex);

        TextView tv = itemLayout.findViewById(R.id.fieldText);
        TextView priceTV = itemLayout.findViewById(R.id.priceText);
        TextView commentTV = itemLayout.findViewById(R.id.commentText);

        int color = (colorIndex - 1);
        // The clamp guards only the lower end, so a colorIndex of 0 uses palette entry 0, the same
        // as 1.
        if (color < 0) color = 0;
        if (isBought) {
            priceTV.setTextColor(textColor_ul);
            commentTV.setTextColor(textColor_ul);
            tv.setTextColor(textColor_ul);
            // Strike-through is added for bought items and removed for unbought ones, leaving the
            // other paint flags as they are.
            tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            backgroundIconShape.setColor(listsRepository.getBoughtColors()[color]);
        } else {
            priceTV.setTextColor(textColor);
            commentTV.setTextColor(textColor);
            tv.setTextColor(textColor);
            tv.setPaintFlags(tv.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            // Unbought icons use the accent palette in theme 3 and the base palette elsewhere;
            // bought icons always use the bought palette.
            if (settingsRepository.getTheme() == 3) {
                backgroundIconShape.setColor(listsRepository.getAccentColors()[color]);
            } else {
                backgroundIconShape.setColor(listsRepository.getColors()[color]);
            }
        }

        // make pin visible or transparent
        BitmapDrawable pinDrawable = (BitmapDrawable) itemShape.getDrawable(pinIconIndex);
        // mutate gives this drawable its own state, so the alpha of 180 or 0 does not spread to
        // other tiles built from the same resource.
        if (isPinned) {
            pinDrawable.mutate().setAlpha(180);
        } else {
            pinDrawable.mutate().setAlpha(0);
        }
        
        // With a comment and show-comments off, a tinted icon marks the comment (alpha 92 when
        // bought, 235 otherwise) and the text view is hidden. With show-comments on, the icon is
        // hidden and the text is shown. Without a comment, only the icon is hidden.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) itemShape.getDrawable(commentsIconIndex);
        if (hasComment) {
            if (!settingsRepository.isShowComments()) {
                // The white tint is used only for unbought theme 3 items outside colours 9 to 13,
                // matching the white text chosen above; everything else gets the dark tint.
                if (settingsRepository.getTheme() == 3 && ((colorIndex < 9 || colorIndex > 13) && !isBought)) {
                    bitmapDrawable.setColorFilter(ContextCompat.getColor(context, R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
                } else {
                    bitmapDrawable.setColorFilter(ContextCompat.getColor(context, R.color.color_primary_dark), android.graphics.PorterDuff.Mode.SRC_ATOP);
                }

                if (isBought) {
                    bitmapDrawable.mutate().setAlpha(92);
                } else {
                    bitmapDrawable.mutate().setAlpha(235);
                }
                commentTV.setVisibility(View.INVISIBLE);
            } else {
                bitmapDrawable.mutate().setAlpha(0);
                commentTV.setVisibility(View.VISIBLE);
            }
        } else {
            bitmapDrawable.mutate().setAlpha(0);
        }
    }
}
