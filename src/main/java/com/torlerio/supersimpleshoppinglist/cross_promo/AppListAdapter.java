/*
 * Feeds a ListView rows that each show an app's name, description and icon, plus a button that
 * passes that row's RootAppInfo to the OnClickListener given at construction. replaceItems fills
 * the backing list, and getCount and getItem read it by position. getView inflates a new row or
 * reuses a recycled one, and gets the row's child views through the ViewHolder stored as the row's
 * tag. Picasso loads each icon asynchronously.
 */
package com.torlerio.supersimpleshoppinglist.cross_promo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlerio.supersimpleshoppinglist.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AppListAdapter extends BaseAdapter {

    /**
     * Callback supplied by the owner at construction; it receives the item whose button was
     * tapped.
     */
    public interface OnClickListener {
        void onItemButtonClick(RootAppInfo rootAppInfo);
    }

    private final ArrayList items = new ArrayList();
    private OnClickListener listener;

    public AppListAdapter(OnClickListener listener){
        this.listener = listener;
    }

    @Override
    public RootAppInfo getItem(int position) {
        return (RootAppInfo) items.get(position);
    }

    /**
     * Empties the backing list and then copies the given list's elements into it, so later edits
     * to the caller's list do not reach the adapter.
     */
    public void replaceItems(ArrayList list) {
        items.clear();
        items.addAll(list);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than item identity.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ViewHolder viewHolder;
        // A new row gets a ViewHolder, whose constructor sets itself as the row's tag; that is
        // what lets a recycled row be cast back from getTag below.
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cross_promo_list_item, parent, false);
            viewHolder = new ViewHolder(view);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        final RootAppInfo rootAppInfo = getItem(position);

        final ImageView imageIcon = (ImageView) viewHolder.getCachedView(R.id.imageIcon);
        final TextView textName = (TextView) viewHolder.getCachedView(R.id.textName);
        final TextView textDescription = (TextView) viewHolder.getCachedView(R.id.textDescription);
        final ImageButton imageButton = (ImageButton) viewHolder.getCachedView(R.id.imageButton);

        textName.setText(rootAppInfo.getName());
        textDescription.setText(rootAppInfo.getDescription());

        Picasso.get().load(rootAppInfo.getIconUrl())
                .placeholder(R.drawable.bw10_70px_square)
                .into(imageIcon);

        // The click listener is set again on every bind, so a recycled row's button reports the
        // item now at this position, not the one the row first showed.
        imageButton.setOnClickListener( (View listener) -> onClickItemMoreDetails(rootAppInfo) );

        return view;
    }

    private void onClickItemMoreDetails(RootAppInfo rootAppInfo) {
        listener.onItemButtonClick(rootAppInfo);
    }

}
