/*
 * Receives Firebase repository events during sync and applies them to MainActivity's views. It
 * shows or hides a list's shared icon, manages the invitations button and dialog as the count of
 * received lists changes, and toggles the progress and empty-state views. It also redraws color
 * groups and labels as they load, and reopens the sharing dialog when a list position is waiting
 * for it. Single item changes are forwarded to the activity, while bulk changes are debounced
 * through the activity's handler.
 */
package com.torlerio.supersimpleshoppinglist;

import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torlerio.supersimpleshoppinglist.data.FirebaseRepository;
import com.torlerio.supersimpleshoppinglist.dialogs.SharingDialog;
import com.torlerio.supersimpleshoppinglist.model.ShoppingList;
import com.torlerio.supersimpleshoppinglist.model.ShoppingListItem;
import com.torlerio.supersimpleshoppinglist.utils.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

class SyncRefsListener implements FirebaseRepository.PrepareRefsListener {
    final MainActivity activity;

    SyncRefsListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNoList() {
        activity.signOut();
    }

    @Override
    public void onSharedChanged(int position, boolean flag) {
        // Each list's row carries the tag "cv" followed by its position, so position 2 is found by
        // the tag "cv2". Its categoryIcon is shown when flag is true and hidden otherwise.
        ImageView findViewById = ((LinearLayout) activity.findViewById(R.id.list)).findViewWithTag("cv" + position).findViewById(R.id.categoryIcon);
        if (flag) {
            findViewById.setVisibility(View.VISIBLE);
            return;
        }
        findViewById.setVisibility(View.GONE);
    }

    @Override
    public void onListsLoaded(int listsCount, final ShoppingList[] lists) {
        final FloatingActionButton button = activity.findViewById(R.id.new_user_fab);
        // When there are lists, an open invitations dialog is refreshed in place. Otherwise, if
        // the button exists and the network is connected, the button appears after 1.5 s.
        if (listsCount > 0) {
            if (activity.invitationsShown) {
                activity.showInvitations(lists, true);
                return;
            }
            if (button != null && activity.isNetworkConnected()) {
                new Handler().postDelayed(() -> {
                    try {
                        // Playback errors are logged and swallowed so that the button is still
                        // shown.
                        activity.mediaPlayer.seekTo(0);
                        activity.mediaPlayer.start();
                    } catch (Exception e) {
                        Utils.log("Error playing sound: " + e.getMessage());
                    }
                    button.show();
                    button.startAnimation(AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.scale_up));
                    // The click handler reads invitationsShown when the button is clicked, not
                    // when it appeared.
                    button.setOnClickListener(view -> {
                        MainActivity activity2 = activity;
                        activity2.showInvitations(lists, activity2.invitationsShown);
                    });
                }, 1500L);
                return;
            }
            return;
        }
        // With no lists, an open invitations dialog is cancelled, its flag is cleared, and the
        // button is hidden.
        if (activity.invitationsShown) {
            activity.invitationsDialog.cancel();
            activity.invitationsShown = false;
        }
        if (button != null) {
            button.hide();
        }
    }

    @Override
    public void onEmpty() {
        // Posted to the UI thread so that the views are changed there, whatever thread calls this
        // method. onLoadDone and onSyncStart do the same.
        activity.runOnUiThread(() -> {
            activity.findViewById(R.id.progress_bar).setVisibility(View.GONE);
            activity.findViewById(R.id.text_no_list_yet).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.linScrollParent).setVisibility(View.GONE);
        });
    }

    @Override
    public void onColorLoaded(int position) {
        activity.updateListLabel(position);
    }

    @Override
    public void onColorReady(int listPosition) {
        activity.uiBuilder.updateFirebaseColorGroup((LinearLayout) activity.findViewById(R.id.list), listPosition, activity.getUiListener());
    }

    @Override
    public void onLoadDone() {
        // A pendingListPosition of 0 or less means no sharing dialog is waiting, since list
        // positions start at 1.
        if (SharingDialog.pendingListPosition > 0) {
            activity.runOnUiThread(() -> {
                activity.showSharingDialog(SharingDialog.pendingListPosition);
            });
        }
    }

    @Override
    public void onStart() {
        activity.syncSharedLists();
        activity.firebaseRepository.renameLists(activity.listsRepository.getLabels());
    }

    @Override
    public void onSyncStart() {
        activity.runOnUiThread(() -> {
            activity.findViewById(R.id.progress_bar).setVisibility(View.GONE);
        });
    }

    @Override
    public void onItemChanged(ShoppingListItem item, Runnable uiRefreshRunnable) {
        activity.updateItem(item, uiRefreshRunnable);
    }

    @Override
    public void onColorUpdated(int listPosition) {
        // The sharing dialog is reopened only for the list it is currently showing, so an update
        // to another color leaves it alone.
        if (SharingDialog.sharingListPosition == listPosition) {
            activity.showSharingDialog(listPosition);
        }
    }

    @Override
    public void onItemsChanged(Runnable uiRefreshRunnable) {
        // Removing the pending copy first debounces bursts: five changes 30 ms apart that pass the
        // same runnable produce a single refresh, 100 ms after the last change.
        activity.handler.removeCallbacks(uiRefreshRunnable);
        activity.handler.postDelayed(uiRefreshRunnable, 100L);
    }
}
