/*
 * Lets the user reorder the color labels by dragging them in a DragListView. The dialog is created
 * and shown before the list is filled, and each drag end writes the rows' color indexes into
 * listsRepository.getColorOrder(). OK merges the adapter's labels into the repository's labels,
 * mirrors them to FirebaseRepository for a signed-in user, saves the color order through
 * SettingsRepository and notifies the listener. It returns null when the activity is finishing or
 * destroyed, and the builder otherwise.
 */
package com.torlerio.supersimpleshoppinglist.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.torlerio.supersimpleshoppinglist.LabelAdapter;
import com.torlerio.supersimpleshoppinglist.R;
import com.torlerio.supersimpleshoppinglist.data.FirebaseRepository;
import com.torlerio.supersimpleshoppinglist.data.ListsRepository;
import com.torlerio.supersimpleshoppinglist.data.SettingsRepository;
import com.torlerio.supersimpleshoppinglist.data.UserDataRepository;
import com.torlerio.supersimpleshoppinglist.utils.Utils;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RearrangeColorsDialog {

    public interface Listener {
        void onColorsRearranged();
    }

    public static AlertDialog.Builder createColorsDialog(Activity activity,
                                                           ListsRepository listsRepository,
                                                           FirebaseRepository firebaseRepository,
                                                           UserDataRepository userDataRepository,
                                                           SettingsRepository settingsRepository,
                                                           boolean showAllLabels,
                                                           boolean showLabelColors,
                                                           Listener listener) {
        if (activity.isDestroyed() || activity.isFinishing())
            return null;

        final AlertDialog.Builder dialogRearrangeColors = new AlertDialog.Builder(activity,
                R.style.AlertDialogStyle);
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View rearrangeColorsView = layoutInflater.inflate(R.layout.rearrange_colors_layout, null);
        DragListView mDragListView = rearrangeColorsView.findViewById(R.id.drag_listView);

        dialogRearrangeColors.setTitle(R.string.rearrange_colors_title).setView(rearrangeColorsView)
                .setPositiveButton(R.string.dialog_ok, (dialogRearrangeColors_, id) -> {
                    // Each non-null entry of the adapter's label array replaces the label with the
                    // same key, so the array needs at least as many entries as the map. The map's
                    // values, in its iteration order, then become the stored label array.
                    Map<Integer, String> aux = listsRepository.getLabels();
                    String[] newLabels =
                            ((LabelAdapter) mDragListView.getAdapter()).getLabels();
                    for (int i = 0; i < aux.size(); ++i) {
                        if (newLabels[i] != null) {
                            aux.put(i, newLabels[i]);
                        }
                    }
                    String[] auxs = aux.values().toArray(new String[0]);
                    listsRepository.setLabels(auxs);

                    // For a signed-in user, the same index-to-label pairs are also sent through
                    // renameLists.
                    if (userDataRepository.hasEncodedEmail()) {
                        Map<Integer, String> mapData = new HashMap<>();
                        for (int i = 0; i < auxs.length; ++i)
                            mapData.put(i, auxs[i]);
                        firebaseRepository.renameLists(mapData);
                    }

                    // The order built up by the drags is saved as one joined string.
                    settingsRepository.setColorsOrder(Utils.joinIntArray(
                            listsRepository.getColorOrder()
                    ));
                    listener.onColorsRearranged();
                });
        Dialog rearrangeColorsAux = dialogRearrangeColors.create();
        // The dialog is shown only while the activity is alive, and the builder is still returned
        // to the caller.
        if (!activity.isFinishing() && !activity.isDestroyed())
            rearrangeColorsAux.show();

        Map<Integer, String> colorsNameList = listsRepository.getLabels();

        // Each false flag drops four entries from the end of the order. For example, 12 labels
        // with both flags false leave 4 rows.
        int listSize = colorsNameList.size();
        if (!showAllLabels) {
            listSize -= 4;
        }
        if (!showLabelColors) {
            listSize -= 4;
        }

        ArrayList<Pair<Long, String>> mItemArrayList = new ArrayList<>();
        // Each row pairs a color index from getColorOrder(), used as its id, with that color's
        // label.
        for (int i = 0; i < listSize; ++ i){
            mItemArrayList.add(new Pair<>((long) listsRepository.getColorOrder()[i],
                    colorsNameList.get(listsRepository.getColorOrder()[i])));
        }

        mDragListView.setLayoutManager(new LinearLayoutManager(activity));
        LabelAdapter adapter = new LabelAdapter(mItemArrayList,
                listsRepository.getColors(),
                R.layout.label_list_item, R.id.imageView, false);
        adapter.setFocusPosition(0);
        mDragListView.setAdapter(adapter, true);
        mDragListView.setCanDragHorizontally(false);
        mDragListView.getRecyclerView().scrollToPosition(0);
        mDragListView.setDragListListener(new DragListView.DragListListener() {
            @Override
            public void onItemDragStarted(int position) {}

            @Override
            public void onItemDragEnded(int oldPosition, int newPosition) {
                // Write the new label order back into the repository's color order
                List<Pair<Long, String>> mItemArray = adapter.getItemList();
                // Row i's id becomes color order entry i, so the array follows the order on
                // screen. Entries past the shown rows are left as they are.
                for (int i = 0; i < mItemArray.size(); ++i) {
                    listsRepository.getColorOrder()[i] = mItemArray.get(i).first.intValue();
                }
            }

            @Override
            public void onItemDragging(int itemPosition, float actionX, float actionY) { }
        });

        return dialogRearrangeColors;
    }
}
