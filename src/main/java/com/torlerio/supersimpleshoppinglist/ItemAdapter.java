/*
 * Binds shopping items, held as (id, item) pairs, into rows of the drag-list library's adapter.
 * The constructor reads the display style, text size and capitalization setting, plus the
 * per-theme bought and unbought colors, once, so later changes to them need a new adapter. Each
 * bind picks a layered background by display style, tints its shape layer with the theme color,
 * strikes through bought items and shows or hides the pin layer by alpha. The row's id is stored
 * as the item view's tag.
 */
package com.torlerio.supersimpleshoppinglist;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.torlerio.supersimpleshoppinglist.data.ListsRepository;
import com.torlerio.supersimpleshoppinglist.data.SettingsRepository;
import com.torlerio.supersimpleshoppinglist.model.ShoppingListItem;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;

public class ItemAdapter extends DragItemAdapter<Pair<Long, ShoppingListItem>, ItemAdapter.ViewHolder>
{
    private final Context context;
    private final int layoutResId;
    private final int dragHandleId;
    private final boolean dragOnLongPress;
    /**
     * Display style from settings; 0, 1, 2 and 3 pick the background drawables and text colors,
     * and any other value uses the default text color.
     */
    private final int displayStyle;
    private final int textSize;
    private final boolean capitalizeText;
    /**
     * Indexed by themeIndex - 1, so theme 1 reads slot 0.
     */
    private final int[] unboughtColors;
    private final int[] boughtColors;
    /**
     * 1-based theme number; also picks the text color under display style 3.
     */
    private final int themeIndex;

    public ItemAdapter(Context contextPlease, ArrayList items, int themeIndex, SettingsRepository settingsRepository, ListsRepository listsRepository, int layoutId, int grabHandleId, boolean longPressDrag)
    {
        context = contextPlease;
        layoutResId = layoutId;
        dragHandleId = grabHandleId;
        dragOnLongPress = longPressDrag;
        this.themeIndex = themeIndex;

        displayStyle = settingsRepository.getTheme();
        textSize = settingsRepository.getTextSize();
        capitalizeText = settingsRepository.isCapitalItems();

        unboughtColors = listsRepository.getUnboughtColors();
        boughtColors = listsRepository.getBoughtColors();

        // Stable ids come from the pair's first value, which getUniqueItemId returns.
        setHasStableIds(true);
        setItemList(items);
    }

    @Override
    public long getUniqueItemId(int position)
    {
        return ((Long)((Pair)mItemList.get(position)).first).longValue();
    }

    @Override
    public void onBindViewHolder(ItemAdapter.ViewHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);

        // The long id is narrowed to int for the view tag.
        int id = ((Long)((Pair)mItemList.get(position)).first).intValue();
        ShoppingListItem item = (ShoppingListItem)((Pair)mItemList.get(position)).second;

        String itemName = item.getItemName();

        // Only the first letter is raised, and a one-letter name is left as it is.
        if (capitalizeText && itemName.length() > 1) {
            itemName = itemName.substring(0, 1).toUpperCase() + itemName.substring(1);
        }

        holder.textView.setText(itemName);
        holder.textView.setTextSize(textSize);

        holder.itemView.setTag(Integer.valueOf(id));
        int bgBought = R.drawable.rearrange_item_checked;
        int bgUnbought = R.drawable.rearrange_item_unchecked;
        int bgText = 0;
        int bgTextB = 0;
        // bgNum: layer holding the colored shape, bgHid: layer that is always hidden; the pin layer sits just below it
        int bgNum = 0;
        int bgHid = 0;

        switch (displayStyle) {
            case 0:
                bgText = ContextCompat.getColor(context, R.color.rearrange_text);
                bgTextB = ContextCompat.getColor(context, R.color.rearrange_text_checked);
                bgNum = 1;
                bgHid = 3;
                break;
            case 1:
                bgBought = R.drawable.rearrange_item_card;
                bgUnbought = R.drawable.rearrange_item_card;
                bgText = ContextCompat.getColor(context, R.color.rearrange_text);
                bgTextB = ContextCompat.getColor(context, R.color.rearrange_text_checked);
                bgNum = 0;
                bgHid = 2;
                break;
            case 2:
                bgBought = R.drawable.rearrange_item_card;
                bgUnbought = R.drawable.rearrange_item_card;
                bgText = ContextCompat.getColor(context, R.color.rearrange_text);
                bgTextB = ContextCompat.getColor(context, R.color.rearrange_text_checked);
                bgNum = 0;
                bgHid = 2;
                break;
            case 3:
                int i = themeIndex;
                    bgBought = R.drawable.rearrange_item_card;
                    bgUnbought = R.drawable.rearrange_item_card;
                    // Under style 3, themes 9 through 13 keep the regular text color and every
                    // other theme gets white text.
                    if (i >= 9 && i <= 13) {
                        bgText = ContextCompat.getColor(context, R.color.rearrange_text);
                        bgTextB = ContextCompat.getColor(context, R.color.rearrange_text_checked);
                    } else {
                        bgText = ContextCompat.getColor(context, R.color.white);
                        bgTextB = ContextCompat.getColor(context, R.color.rearrange_text_checked);
                    }
                bgNum = 0;
                bgHid = 2;
                break;
            default:
                bgText = ContextCompat.getColor(context, R.color.rearrange_text_default);
                bgTextB = ContextCompat.getColor(context, R.color.rearrange_text_checked);
                bgNum = 1;
                bgHid = 3;
                break;
        }

        if (item.isBought()) {
            holder.container.setBackgroundResource(bgBought);
        } else {
            holder.container.setBackgroundResource(bgUnbought);
        }

        // The casts rely on the background being a layer list with a gradient shape at bgNum and
        // bitmaps at bgHid - 1 and bgHid.
        LayerDrawable bg = (LayerDrawable)holder.container.getBackground();
        // mutate() gives this row its own drawable state, so the tint doesn't spread to other rows
        // built from the same resource.
        GradientDrawable shape = (GradientDrawable)bg.getDrawable(bgNum).mutate();

        if (item.isBought()) {
            holder.textView.setTextColor(bgTextB);
            // Setting or clearing the flag on every bind keeps a recycled row from carrying a
            // strike-through from its previous item.
            holder.textView.setPaintFlags(holder.textView.getPaintFlags() |
                    Paint.STRIKE_THRU_TEXT_FLAG);
            shape.setColor(boughtColors[(themeIndex - 1)]);
        } else {
            holder.textView.setTextColor(bgText);
            holder.textView.setPaintFlags(holder.textView.getPaintFlags() &
                    ~Paint.STRIKE_THRU_TEXT_FLAG);
            shape.setColor(unboughtColors[(themeIndex - 1)]);
        }

        BitmapDrawable pinHack = (BitmapDrawable) bg.getDrawable(bgHid - 1);

        if (item.isPinned()) {
            // 180 out of 255 shows the pin partly transparent; 0 hides it.
            pinHack.mutate().setAlpha(180);
        } else {
            pinHack.mutate().setAlpha(0);
        }

        BitmapDrawable transHack = (BitmapDrawable) bg.getDrawable(bgHid);

        // This layer is hidden on every bind, whatever the item's state.
        transHack.mutate().setAlpha(0);

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The view isn't attached here, because the list attaches it itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Inner, not static, so it can read the adapter's drag handle id and long-press setting.
     */
    public class ViewHolder
            extends DragItemAdapter.ViewHolder
    {
        public TextView textView;
        public LinearLayout container;

        public ViewHolder(View view)
        {
            super(view, dragHandleId, dragOnLongPress);
            textView = ((TextView)view.findViewById(R.id.text));
            container = ((LinearLayout)view.findViewById(R.id.item_container));
        }
    }
}
