/*
 * Shows the items of one color list in a draggable list so the user can order them by hand. The
 * dialog is shown before the adapter is attached, and drags only change the adapter's own item
 * list. OK switches sorting to manual and passes that list, with the list's color, to the
 * listener. Both buttons report the click to AdsManager when ads apply. The builder is returned to
 * the caller.
 */
package com.torlerio.supersimpleshoppinglist.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.torlerio.supersimpleshoppinglist.ItemAdapter;
import com.torlerio.supersimpleshoppinglist.R;
import com.torlerio.supersimpleshoppinglist.ads.AdsManager;
import com.torlerio.supersimpleshoppinglist.data.ListsRepository;
import com.torlerio.supersimpleshoppinglist.data.SettingsRepository;
import com.torlerio.supersimpleshoppinglist.model.ShoppingListItem;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.List;

public class RearrangeItemsDialog {

    /**
     * Receives pairs whose first value is the item's index in the original array, in the order the
     * user left them, together with the color the list belongs to.
     */
    public interface Listener {
        void onItemsRearranged(List<Pair<Long, ShoppingListItem>> rearrangedList,
                                          int selectedColor);
    }

    public static AlertDialog.Builder createItemsDialog (Context context,
                                                         int selectedColor,
                                                         ShoppingListItem[] array,
                                                         SettingsRepository settingsRepository,
                                                         ListsRepository listsRepository,
                                                         Listener listener) {
        final AlertDialog.Builder dialogRearrangeItems = new AlertDialog.Builder(context,
                R.style.AlertDialogStyle);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View rearrangeItemsView = layoutInflater.inflate(
                R.layout.rearrange_items_layout, null);
        DragListView mDragListView = rearrangeItemsView.findViewById(R.id.drag_listView);

        dialogRearrangeItems.setTitle(R.string.rearrange_items_title)
                .setView(rearrangeItemsView).setNegativeButton(
                        R.string.abc_action_cancel,
                (dialogRearrangeItems_, id) -> {
                    if (AdsManager.shouldShowAds(context))
                        AdsManager.notifyRearrangeDialogClicked();
                }).setPositiveButton(R.string.dialog_ok,
                        (dialogRearrangeItems_, id) -> {
                            // The manual order takes precedence: hand sorting is turned on and the
                            // A-Z and new-items-first orders are turned off before the list
                            // reaches the listener.
                            settingsRepository.setSortHand(true);
                            settingsRepository.setSortAZ(false);
                            settingsRepository.setNewItemsFirst(false);
                            List<Pair<Long, ShoppingListItem>> mItemArray =
                                    ((ItemAdapter) mDragListView.getAdapter()).getItemList();
                            listener.onItemsRearranged(mItemArray, selectedColor);
                            if (AdsManager.shouldShowAds(context))
                                AdsManager.notifyRearrangeDialogClicked();
                        });
        dialogRearrangeItems.create().show();

        // Each pair's id is the item's position in array, so moving the third item to the top
        // gives a list that starts with id 2.
        ArrayList<Pair<Long, ShoppingListItem>> mItemArrayList = new ArrayList<>();
        for (int i = 0; i < array.length; ++i){
            mItemArrayList.add(new Pair<>((long) i, array[i]));
        }

        mDragListView.setLayoutManager(new LinearLayoutManager(context));
        ItemAdapter adapter = new ItemAdapter(context, mItemArrayList,
                selectedColor, settingsRepository, listsRepository,
                R.layout.list_item_layout,
                R.id.imageView, false);
        mDragListView.setAdapter(adapter, true);
        mDragListView.setCanDragHorizontally(false);
        // These callbacks are empty. The new order lives in the adapter's item list, which is read
        // when OK is pressed.
        mDragListView.setDragListListener(new DragListView.DragListListener() {
            @Override
            public void onItemDragStarted(int position) { }

            @Override
            public void onItemDragEnded(int oldPosition, int newPosition) { }

            @Override
            public void onItemDragging(int itemPosition, float actionX, float actionY) { }
        });

        return dialogRearrangeItems;
    }
}
