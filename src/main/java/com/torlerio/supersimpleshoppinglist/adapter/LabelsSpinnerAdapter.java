/*
 * Feeds a spinner of coloured label cells taken from ListsRepository. A position is mapped to a
 * label id through the repository's colour order, and that id picks both the label text and the
 * cell's background colour. Long names are cut to 20 characters and split into two lines. getCount
 * leaves out a fixed number of entries at the end of that order, depending on the two flags.
 */
package com.torlerio.supersimpleshoppinglist.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torlerio.supersimpleshoppinglist.R;
import com.torlerio.supersimpleshoppinglist.data.ListsRepository;
import com.torlerio.supersimpleshoppinglist.utils.Utils;

import java.util.Map;

public class LabelsSpinnerAdapter extends BaseAdapter {
    private final Context context;
    private final ListsRepository listsRepository;
    /**
     * Raw map from label id to label text. It is fetched once in the constructor, and the adapter
     * keeps that reference for every later lookup.
     */
    private final Map labelsById;
    private final boolean showAllLabels;
    private final boolean showLabelColors;

    public LabelsSpinnerAdapter(Context context, ListsRepository listsRepository, boolean showAllLabels, boolean showLabelColors) {
        this.context = context;
        this.listsRepository = listsRepository;
        this.showAllLabels = showAllLabels;
        this.showLabelColors = showLabelColors;
        this.labelsById = listsRepository.getLabels();
    }

    @Override
    public int getCount() {
        // Leave out the last entries of the label order
        int count = labelsById.size();
        if (!showAllLabels) {
            // showAllLabels takes precedence over showLabelColors. For example, with 12 labels,
            // hiding labels gives 4 entries and showing all labels without colours gives 8.
            // Because positions go through getColorOrder, the entries left out are the last ones
            // in that order.
            count -= 8;
        } else if (!showLabelColors) {
            count -= 4;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // The int id is autoboxed to Integer for the lookup, so the map's keys must be Integers
        // for a match.
        int labelId = listsRepository.getColorOrder()[position];

        return labelsById.get(labelId);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            // A new cell reuses the item_icon TextView from edit_item_dialog, set to 38dp high,
            // 12sp text and centred. A recycled cell skips this and gets its TextView back from
            // the tag.
            convertView = LayoutInflater.from(context).inflate(R.layout.edit_item_dialog, parent, false);

            holder = new ViewHolder();
            holder.label = (TextView) convertView.findViewById(R.id.item_icon);
            ViewGroup.LayoutParams layoutParams = holder.label.getLayoutParams();
            layoutParams.height = Utils.dpToPx(38, context);
            holder.label.setLayoutParams(layoutParams);
            holder.label.setTextSize(12f);
            holder.label.setGravity(Gravity.CENTER);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        int labelId = listsRepository.getColorOrder()[position];
        String label = (String) labelsById.get(labelId);
        // Example: a 25-character label becomes its first 17 characters plus "...", which is 20
        // characters. Since that is over 10, it is then split into 10 characters, a newline and
        // the remaining 10.
        if (label != null && label.length() > 20) {
            label = label.substring(0, 17) + "...";
        }

        String limitedText = label;

        if (label != null && label.length() > 10) {
            String firstRow = label.substring(0, 10);
            String secondRow = label.substring(10);
            limitedText = firstRow + '\n' + secondRow;
        }

        // The colour array is indexed by label id, not by position, so it must cover every id that
        // appears in the colour order.
        holder.label.setBackgroundColor(listsRepository.getColors()[labelId]);
        holder.label.setText(limitedText);

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // BaseAdapter's drop-down view is built by getView, so the drop-down list shows the same
        // coloured cells, only re-centred.
        View view = super.getDropDownView(position, convertView, parent);
        TextView label = (TextView) view;
        label.setGravity(Gravity .CENTER);
        return view;
    }

    static class ViewHolder {
        TextView label;
    }
}
