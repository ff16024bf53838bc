/*
 * Routes UiBuilder callbacks to MainActivity. These cover showing the empty-list message,
 * expanding or collapsing a list panel, menu visibility, the total price and per-list menu
 * actions. It also handles touches on item rows: a swipe is finished by either deleting the item
 * or restoring its scale, and every touch is passed on to the activity's scroll detector. The only
 * state it writes lives on the activity: longPressedView, selectedColor and swiping.
 */
package com.torlerio.supersimpleshoppinglist;

import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.view.MotionEventCompat;

import com.torlerio.supersimpleshoppinglist.data.ShareUtils;
import com.torlerio.supersimpleshoppinglist.dialogs.RearrangeItemsDialog;
import com.torlerio.supersimpleshoppinglist.model.ShoppingListItem;
import com.torlerio.supersimpleshoppinglist.ui.UiBuilder;

class ListsUiListener implements UiBuilder.Listener {
    final MainActivity activity;

    ListsUiListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeShowAllItems() {
        activity.rebuildList();
    }

    @Override
    public void showEmptyListMessage() {
        // The empty message and the scroll container are toggled as a pair so that only one of
        // them is visible. hideEmptyListMessage does the reverse.
        activity.findViewById(R.id.text_no_list_yet).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.linScrollParent).setVisibility(View.GONE);
    }

    @Override
    public void showEasterEgg() {
        activity.showEasterEgg();
    }

    @Override
    public void collapseItems(final FlowLayout flowLayout) {
        activity.collapsePanel(flowLayout);
    }

    @Override
    public void hideEmptyListMessage() {
        activity.findViewById(R.id.text_no_list_yet).setVisibility(View.GONE);
        activity.findViewById(R.id.linScrollParent).setVisibility(View.VISIBLE);
    }

    @Override
    public void expandItems(final FlowLayout flowLayout) {
        activity.expandPanel(flowLayout);
    }

    @Override
    public void beforeUpdateColorGroup() {
        activity.hideKeyboard();
    }

    @Override
    public void hideProgressBar() {
        activity.findViewById(R.id.progress_bar).setVisibility(View.GONE);
    }

    @Override
    public void onShowAllItems() {
        // The empty view is added only when hasEmptyMessage reports none, so repeated calls do not
        // stack duplicates.
        if (!activity.hasEmptyMessage(activity.getListLayout())) {
            activity.addEmptyView(activity.getListLayout());
        }
    }

    @Override
    public void showDeleteCheckedItem(final MenuItem menuItem) {
        activity.showItem(menuItem);
    }

    @Override
    public boolean onItemTouch(View view, MotionEvent event, int colorPosition, ShoppingListItem shoppingListItem) {
        // Every touch event records the touched view and its list's color position on the
        // activity, whatever the action is.
        activity.longPressedView = view;
        activity.selectedColor = colorPosition;
        int actionMasked = MotionEventCompat.getActionMasked(event);

        // A swipe is settled only when the finger lifts or the gesture is cancelled while a swipe
        // is in progress. All other actions go straight to the scroll detector.
        if ((actionMasked == MotionEvent.ACTION_CANCEL || actionMasked == MotionEvent.ACTION_UP)
                && activity.swiping) {
            View view2 = activity.longPressedView;

            float alpha = activity.swipeAlpha;
            LinearLayout layout = (LinearLayout) view2;

            // At or below 0.55, the row scales from its current swipeAlpha down to 0 over 250 ms,
            // and SwipeDeleteListener then deletes it with undo and clears swiping. Above that
            // value, for example 0.8, the row scales back to 1 and swiping is cleared at once.
            if (activity.swipeAlpha <= 0.55) {
                activity.scaleView(layout, alpha, 0f, 250L).
                        setAnimationListener(new SwipeDeleteListener(this, shoppingListItem));
            } else {
                activity.scaleView(layout, alpha, 1f, 250L);
                activity.swiping = false;
            }
        }

        // The scroll detector's result is returned as whether the event was consumed, even when a
        // swipe has just been settled.
        return activity.scrollDetector.onTouchEvent(event);
    }

    @Override
    public void onCategoryMenuItemClick(final MenuItem menuItem, final int listPosition) {
        // Menu positions arrive zero-based, while the activity's list methods take one-based list
        // numbers, so each branch adds 1. For example, the first list, at position 0, becomes list
        // 1.
        switch (menuItem.getItemId()) {

            case R.id.action_delete_list:
                activity.confirmDeleteList(listPosition + 1);
                break;

            case R.id.action_rearrange_items:
                int listPosition2 = listPosition + 1;
                ShoppingListItem[] itemsForList2 = activity.getItemsForList(listPosition2, true);

                // The dialog built here is kept in the static currentDialogBuilder field. Its
                // callback passes the rearranged list and its position back to rearrangeItems.
                MainActivity.currentDialogBuilder = RearrangeItemsDialog.createItemsDialog(activity, listPosition2, itemsForList2,
                        activity.settingsRepository, activity.listsRepository,
                        (list, position) -> activity.rearrangeItems(list, position));

                break;

            case R.id.action_check_items:
                activity.checkItems(listPosition + 1);
                break;

            case R.id.action_delete_checked_items:
                activity.deleteCheckedInCategory(listPosition + 1);
                break;

            case R.id.action_share_list:
                ShareUtils.shareList(activity, activity.listsRepository,
                        activity.firebaseRepository,
                        activity.userDataRepository, activity.settingsRepository,
                        listPosition + 1);
                break;

            case R.id.action_share_list_via_google:
                activity.showSharingDialog(listPosition + 1);
                break;
        }
    }

    @Override
    public void setHasItems(final boolean hasItems) {
        activity.updateClearMenu(hasItems);
    }

    @Override
    public void onItemsShown() {
        activity.updateTotalPrice();
    }

    @Override
    public void hideDeleteCheckedItem(final MenuItem menuItem) {
        activity.hideItem(menuItem);
    }
}
