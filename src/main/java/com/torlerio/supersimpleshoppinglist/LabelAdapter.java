/*
 * Shows color labels as editable, draggable rows; each item is an (index, text) pair. The texts
 * are copied into a 16-slot array indexed by the pair's first value, and each row's text view
 * carries that index as its tag. A text watcher writes edits back into the slot named by the tag,
 * so getLabels returns the edited texts in index order, one per color. The row at focusPosition
 * asks for focus on its first bind only.
 */
package com.torlerio.supersimpleshoppinglist;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;

public class LabelAdapter
        extends DragItemAdapter<Pair<Long, String>, LabelAdapter.ViewHolder>
{
    /**
     * Slots indexed by label number, not by list position, so dragging rows doesn't change which
     * label a color gets.
     */
    private String[] labels;
    private final int layoutResId;
    private final int dragHandleId;
    private final boolean dragOnLongPress;
    private final int[] colors;
    private int focusPosition = 0;
    /**
     * Cleared after the first focus request and never set again; setFocusPosition alone doesn't
     * re-arm it.
     */
    private boolean focusPending = true;

    public LabelAdapter(ArrayList labelItems, int[] labelColors, int layoutId, int grabHandleId, boolean longPressDrag)
    {
        // Sixteen slots, so every pair's first value must be below 16.
        labels = new String[16];
        layoutResId = layoutId;
        dragHandleId = grabHandleId;
        dragOnLongPress = longPressDrag;
        colors = labelColors;
        setHasStableIds(true);
        setItemList(labelItems);
        loadLabels(labelItems);
    }

    private void loadLabels(ArrayList labelItems)
    {
        for (int i = 0; i < labelItems.size(); i++)
        {
            // The Long index goes through a string to an int array index; slots with no pair stay
            // null.
            labels[Integer.valueOf(((Long)((Pair)labelItems.get(i)).first).toString()).intValue()] = ((String)((Pair)labelItems.get(i)).second);
        }
    }

    @Override
    public long getUniqueItemId(int position)
    {
        return ((Long)((Pair)mItemList.get(position)).first).longValue();
    }

    public String[] getLabels()
    {
        // The result holds one entry per color, taken from the first slots of labels in index
        // order.
        String[] arrayOfString = new String[colors.length];
        for (int i = 0; i < colors.length; i++) {
            arrayOfString[i] = labels[i];
        }
        return arrayOfString;
    }

    @Override
    public void onBindViewHolder(LabelAdapter.ViewHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);

        int i = ((Long)((Pair)mItemList.get(position)).first).intValue();

        // The tag is set before the text, so the watcher fired by setText writes into this row's
        // own slot and not the slot of the row's previous binding.
        String label = labels[i];
        ((ViewHolder)holder).textView.setTag(Integer.valueOf(i));
        ((ViewHolder)holder).textView.setText(label);

        // Focus goes to the text only on the first bind of focusPosition, for example opening a
        // new label for editing.
        if((i == focusPosition) && (focusPending == true)) {
            holder.textView.requestFocus();
            focusPending = false;
        }

        holder.itemView.setTag(Integer.valueOf(i));
        ((ViewHolder)holder).container.setBackgroundResource(R.drawable.color_label_shape);

        // The background resource is reset on every bind, so each row tints its own shape object.
        GradientDrawable shape = (GradientDrawable)((ViewHolder)holder).container.getBackground();
        shape.setColor(colors[i]);
        // Each label shape gets a 2-pixel dark outline.
        shape.setStroke(2, Color.parseColor("#ff212121"));
    }

    @Override
    public LabelAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return new ViewHolder(v);
    }

    public void setFocusPosition(int position) {
        focusPosition = position;
    }

    private class GenericTextWatcher
            implements TextWatcher
    {
        private View view;

        private GenericTextWatcher(View watchedView)
        {
            view = watchedView;
        }

        @Override
        public void afterTextChanged(Editable editable)
        {
            if (view != null)
            {
                // The tag is read back as text and parsed, because the view holder first sets it
                // to the string "-1".
                int i = Integer.valueOf(view.getTag().toString()).intValue();
                // Edits made before the row's first bind, while the tag is still -1, are ignored.
                if (i >= 0) {
                    labels[i] = editable.toString();
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
    }

    public class ViewHolder
            extends DragItemAdapter.ViewHolder
    {
        public TextView textView;
        public RelativeLayout container;

        public ViewHolder(View view)
        {
            super(view, dragHandleId, dragOnLongPress);
            textView = ((TextView)view.findViewById(R.id.text));
            container = ((RelativeLayout)view.findViewById(R.id.item_container));

            // A negative tag until the first bind, so early text changes are dropped by the
            // watcher.
            textView.setTag("-1");
            textView.addTextChangedListener(new GenericTextWatcher(textView));
        }
    }
}
