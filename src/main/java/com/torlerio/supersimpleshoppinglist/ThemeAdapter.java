/*
 * Builds the preview rows for a list of four theme choices, where each row shows a sample header,
 * icon and two sample items styled the way that theme looks. getView either reuses the recycled
 * convertView or inflates a new row, then restyles it for the theme at that position. Last, it
 * shows the selection circle on the one row whose position matches the index given to the
 * constructor. getItem returns null and getItemId returns 0, so callers have to work with
 * positions alone.
 */
package com.torlerio.supersimpleshoppinglist;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ThemeAdapter extends BaseAdapter {
    private Context context;
    /**
     * Index of the row that shows the selection circle. It is set only in the constructor, so
     * showing a different selection needs a new adapter.
     */
    private int selectedPosition = 0;

    /**
     * A name's index here is its theme number. getCount uses this array's length, while getView's
     * switch only styles positions 0 to 3, so a new name also needs a matching case.
     */
    private String[] themeNames = {
            "Classic",
            "Cards",
            "Cards light",
            "Minimal"
    };

    public ThemeAdapter(Context context, int selectedPosition) {
        this.context = context;
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getCount() {
        return themeNames.length; // Number of themes
    }

    @Override
    public Object getItem(int position) {
        // Always null, so a spinner or list using this adapter must turn the selected position
        // into a theme on its own.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            // The row is inflated with no parent, so the root's XML layout parameters are not
            // applied.
            view = inflater.inflate(R.layout.settings_preview_row, null);
        }
        TextView desc = view.findViewById(R.id.desc);
        desc.setText(themeNames[position]);
        View row = view.findViewById(R.id.row);
        View icon2 = view.findViewById(R.id.icon2);
        ImageView icon = view.findViewById(R.id.icon);
        TextView header = view.findViewById(R.id.header);
        ImageView headerIcon = view.findViewById(R.id.headerIcon);
        View headerbackground = view.findViewById(R.id.headerbackground);
        TextView tv1 = view.findViewById(R.id.item1);
        TextView tv2 = view.findViewById(R.id.item2);
        // A recycled row may still carry another theme's styling. Each case therefore resets the
        // row background, icon, icon2 background, header colour, header background visibility and
        // both sample items.
        switch (position) {
            case 0: {
                // Classic: the row uses a drawable background, and setBackgroundResource(0)
                // removes any square a Cards row left behind on icon2.
                row.setBackgroundResource(R.drawable.prev_bckgrd_500);
                icon2.setBackgroundResource(0);
                icon.setImageResource(R.drawable.pref_icon1);
                icon.clearColorFilter();
                header.setTextColor(context.getResources().getColor(R.color.dark_gray_text));
                headerIcon.setColorFilter(context.getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
                headerbackground.setVisibility(View.VISIBLE);
                tv1.setTextColor(context.getResources().getColor(R.color.dark_gray_text));
                tv1.setBackgroundResource(R.drawable.prev_tv_bckgrd);
                // In prev_tv_bckgrd, layer 1 is the gradient tinted light gray and layers 2 and 3
                // are bitmaps hidden by alpha 0. mutate() gives those bitmaps their own state, so
                // the alpha change does not spread to other drawables loaded from the same
                // resource.
                LayerDrawable tv1Drawable = (LayerDrawable) tv1.getBackground();
                GradientDrawable tv1DrawableOne = (GradientDrawable) tv1Drawable.getDrawable(1);
                tv1DrawableOne.setColor(context.getResources().getColor(R.color.light_gray));
                BitmapDrawable tv1DrawableTwo = (BitmapDrawable) tv1Drawable.getDrawable(2);
                tv1DrawableTwo.mutate().setAlpha(0);
                BitmapDrawable tv1DrawableThree = (BitmapDrawable) tv1Drawable.getDrawable(3);
                tv1DrawableThree.mutate().setAlpha(0);
                // Setting a background applies the drawable's padding to the view, so the padding
                // is zeroed again after each background change.
                tv1.setPadding(0, 0, 0, 0);
                tv2.setTextColor(context.getResources().getColor(R.color.dark_gray_text));
                tv2.setBackgroundResource(R.drawable.prev_tv_bckgrd);
                LayerDrawable tv2Drawable = (LayerDrawable) tv2.getBackground();
                GradientDrawable tv2DrawableOne = (GradientDrawable) tv2Drawable.getDrawable(1);
                tv2DrawableOne.setColor(context.getResources().getColor(R.color.light_gray));
                BitmapDrawable tv2DrawableTwo = (BitmapDrawable) tv2Drawable.getDrawable(2);
                tv2DrawableTwo.mutate().setAlpha(0);
                BitmapDrawable tv2DrawableThree = (BitmapDrawable) tv2Drawable.getDrawable(3);
                tv2DrawableThree.mutate().setAlpha(0);
                tv2.setPadding(0, 0, 0, 0);
                break;
            }
            // Cards: white row, dark gray square behind the icon, collapse icon, white header
            // text, and no header background.
            case 1: {
                row.setBackgroundColor(context.getResources().getColor(R.color.white));
                icon2.setBackgroundColor(context.getResources().getColor(R.color.dark_gray));
                icon.setImageResource(R.drawable.ic_collapse);
                icon.clearColorFilter();
                header.setTextColor(context.getResources().getColor(R.color.white));
                headerbackground.setVisibility(View.GONE);
                tv1.setTextColor(context.getResources().getColor(R.color.dark_gray_text));
                tv1.setBackgroundResource(R.drawable.prev_bckgrd_card);
                // In prev_bckgrd_card the layers start at 0, so here the gradient is layer 0 and
                // the hidden bitmaps are layers 1 and 2, one lower than in the Classic background.
                LayerDrawable tv1Drawable = (LayerDrawable) tv1.getBackground();
                GradientDrawable tv1DrawableOne = (GradientDrawable) tv1Drawable.getDrawable(0);
                tv1DrawableOne.setColor(context.getResources().getColor(R.color.light_gray));
                BitmapDrawable tv1DrawableTwo = (BitmapDrawable) tv1Drawable.getDrawable(1);
                tv1DrawableTwo.mutate().setAlpha(0);
                BitmapDrawable tv1DrawableThree = (BitmapDrawable) tv1Drawable.getDrawable(2);
                tv1DrawableThree.mutate().setAlpha(0);
                tv1.setPadding(0, 0, 0, 0);
                tv2.setTextColor(context.getResources().getColor(R.color.dark_gray_text));
                tv2.setBackgroundResource(R.drawable.prev_bckgrd_card);
                LayerDrawable tv2Drawable = (LayerDrawable) tv2.getBackground();
                GradientDrawable tv2DrawableOne = (GradientDrawable) tv2Drawable.getDrawable(0);
                tv2DrawableOne.setColor(context.getResources().getColor(R.color.light_gray));
                BitmapDrawable tv2DrawableTwo = (BitmapDrawable) tv2Drawable.getDrawable(1);
                tv2DrawableTwo.mutate().setAlpha(0);
                BitmapDrawable tv2DrawableThree = (BitmapDrawable) tv2Drawable.getDrawable(2);
                tv2DrawableThree.mutate().setAlpha(0);
                tv2.setPadding(0, 0, 0, 0);
                break;
            }
            // Cards light: the white row and card items of Cards, with the Classic icon, dark
            // header text and visible header background.
            case 2: {
                row.setBackgroundColor(context.getResources().getColor(R.color.white));
                icon2.setBackgroundResource(0);
                icon.setImageResource(R.drawable.pref_icon1);
                icon.clearColorFilter();
                header.setTextColor(context.getResources().getColor(R.color.dark_gray_text));
                headerIcon.setColorFilter(context.getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
                headerbackground.setVisibility(View.VISIBLE);
                tv1.setTextColor(context.getResources().getColor(R.color.dark_gray_text));
                tv1.setBackgroundResource(R.drawable.prev_bckgrd_card);
                LayerDrawable tv1Drawable = (LayerDrawable) tv1.getBackground();
                GradientDrawable tv1DrawableOne = (GradientDrawable) tv1Drawable.getDrawable(0);
                tv1DrawableOne.setColor(context.getResources().getColor(R.color.light_gray));
                BitmapDrawable tv1DrawableTwo = (BitmapDrawable) tv1Drawable.getDrawable(1);
                tv1DrawableTwo.mutate().setAlpha(0);
                BitmapDrawable tv1DrawableThree = (BitmapDrawable) tv1Drawable.getDrawable(2);
                tv1DrawableThree.mutate().setAlpha(0);
                tv1.setPadding(0, 0, 0, 0);
                tv2.setTextColor(context.getResources().getColor(R.color.dark_gray_text));
                tv2.setBackgroundResource(R.drawable.prev_bckgrd_card);
                LayerDrawable tv2Drawable = (LayerDrawable) tv2.getBackground();
                GradientDrawable tv2DrawableOne = (GradientDrawable) tv2Drawable.getDrawable(0);
                tv2DrawableOne.setColor(context.getResources().getColor(R.color.light_gray));
                BitmapDrawable tv2DrawableTwo = (BitmapDrawable) tv2Drawable.getDrawable(1);
                tv2DrawableTwo.mutate().setAlpha(0);
                BitmapDrawable tv2DrawableThree = (BitmapDrawable) tv2Drawable.getDrawable(2);
                tv2DrawableThree.mutate().setAlpha(0);
                tv2.setPadding(0, 0, 0, 0);
                break;
            }
            // Minimal: the collapse icon is tinted dark gray with SRC_ATOP, the header background
            // is hidden and the sample item text is white.
            case 3: {
                row.setBackgroundColor(context.getResources().getColor(R.color.white));
                icon2.setBackgroundResource(0);
                icon.setImageResource(R.drawable.ic_collapse);
                icon.setColorFilter(context.getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
                header.setTextColor(context.getResources().getColor(R.color.dark_gray_text));
                headerIcon.setColorFilter(context.getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
                headerbackground.setVisibility(View.GONE);
                tv1.setTextColor(context.getResources().getColor(R.color.white));
                tv1.setBackgroundResource(R.drawable.prev_bckgrd_card);
                LayerDrawable tv1Drawable = (LayerDrawable) tv1.getBackground();
                GradientDrawable tv1DrawableOne = (GradientDrawable) tv1Drawable.getDrawable(0);
                tv1DrawableOne.setColor(context.getResources().getColor(R.color.light_gray));
                BitmapDrawable tv1DrawableTwo = (BitmapDrawable) tv1Drawable.getDrawable(1);
                tv1DrawableTwo.mutate().setAlpha(0);
                BitmapDrawable tv1DrawableThree = (BitmapDrawable) tv1Drawable.getDrawable(2);
                tv1DrawableThree.mutate().setAlpha(0);
                tv1.setPadding(0, 0, 0, 0);
                tv2.setTextColor(context.getResources().getColor(R.color.white));
                tv2.setBackgroundResource(R.drawable.prev_bckgrd_card);
                LayerDrawable tv2Drawable = (LayerDrawable) tv2.getBackground();
                GradientDrawable tv2DrawableOne = (GradientDrawable) tv2Drawable.getDrawable(0);
                tv2DrawableOne.setColor(context.getResources().getColor(R.color.light_gray));
                BitmapDrawable tv2DrawableTwo = (BitmapDrawable) tv2Drawable.getDrawable(1);
                tv2DrawableTwo.mutate().setAlpha(0);
                BitmapDrawable tv2DrawableThree = (BitmapDrawable) tv2Drawable.getDrawable(2);
                tv2DrawableThree.mutate().setAlpha(0);
                tv2.setPadding(0, 0, 0, 0);
                break;
            }
            // getCount is 4, so positions outside 0 to 3 are not requested.
            default:
                break;
        }
        ImageView circle = view.findViewById(R.id.circle);

        // Unselected rows use INVISIBLE rather than GONE, so the circle still takes up space and
        // all rows keep the same layout.
        if (selectedPosition == position) {
            circle.setVisibility(View.VISIBLE);
        } else {
            circle.setVisibility(View.INVISIBLE);
        }

        return view;
    }
}
