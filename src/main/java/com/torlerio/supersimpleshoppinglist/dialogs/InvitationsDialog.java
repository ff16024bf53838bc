/*
 * Shows a dialog that cannot be cancelled, listing pending shared-list invitations, each row with
 * accept and reject buttons. The static pendingLists array and currentDialog are kept between
 * calls. showInvitations stores the given lists and, unless updateOnly is set, dismisses any
 * previous dialog and builds a new one with its own ListView. Accepting shares the list through
 * FirebaseRepository behind a progress dialog, and rejecting removes the invitation. Both then
 * drop the entry from pendingLists and rebuild the adapter from the array.
 */
package com.torlerio.supersimpleshoppinglist.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.torlerio.supersimpleshoppinglist.R;
import com.torlerio.supersimpleshoppinglist.data.FirebaseRepository;
import com.torlerio.supersimpleshoppinglist.data.ListsRepository;
import com.torlerio.supersimpleshoppinglist.model.ShoppingList;
import com.torlerio.supersimpleshoppinglist.utils.AppExecutors;
import com.torlerio.supersimpleshoppinglist.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InvitationsDialog {

    /**
     * These are the invitations still listed. The array is replaced on each showInvitations call
     * and shrunk by removeList.
     */
    private static ShoppingList[] pendingLists;
    /**
     * This is the dialog built last. It is dismissed before a new one replaces it and is returned
     * to callers.
     */
    private static AlertDialog currentDialog;

    public static AlertDialog showInvitations(Activity activity, ListsRepository listsRepository,
                                              FirebaseRepository firebaseRepository,
                                              ShoppingList[] lists, boolean updateOnly,
                                              DialogInterface.OnClickListener onDismissListener) {
        pendingLists = lists;

        ListView mListInvitations = null;
        LayoutInflater inflater = LayoutInflater.from(activity);

        // With updateOnly true, only pendingLists is replaced. The refresh below then gets a null
        // ListView, so no adapter is set, and the existing dialog is returned.
        if (!updateOnly) {
            View dialogView = inflater.inflate(R.layout.invitations_dialog_layout, null);
            mListInvitations = dialogView.findViewById(R.id.listInvitations);
            mListInvitations.addHeaderView(inflater.inflate(R.layout.invitations_dialog_header,
                    null, false));
            mListInvitations.addFooterView(inflater.inflate(R.layout.invitations_dialog_footer,
                    null, false));

            if (currentDialog != null)
                currentDialog.dismiss();

            currentDialog = new AlertDialog.Builder(activity, R.style.AlertDialogStyle)
                    .setTitle(R.string.invitations_title)
                    .setView(dialogView)
                    .setCancelable(false)
                    .setNegativeButton(R.string.close, onDismissListener)
                    .show();
        }

        refreshInvitationsList(activity, firebaseRepository, listsRepository, mListInvitations);

        return currentDialog;
    }

    /**
     * Builds a new ArrayAdapter over the current pendingLists array and sets it only when a
     * ListView is passed. Accept and reject call back into this method with the same ListView.
     */
    private static void refreshInvitationsList(Activity activity,
                                               FirebaseRepository firebaseRepository,
                                               ListsRepository listsRepository,
                                               ListView listInvitations) {
        ArrayAdapter<ShoppingList> adapter = new ArrayAdapter<ShoppingList>(
                activity,
                R.layout.inv_list_item_layout,
                R.id.textViewSender,
                pendingLists)
        {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View listItem = super.getView(position, convertView, parent);
                View statusIndicator = listItem.findViewById(R.id.imgInvitation);
                TextView mTxtListName = listItem.findViewById(R.id.textViewElement1);
                TextView mTxtListUserID = listItem.findViewById(R.id.textViewSender);
                TextView mTxtListEmail = listItem.findViewById(R.id.email);

                // Rows read the adapter's own array, which pendingLists may have replaced since.
                ShoppingList list = getItem(position);
                // The recipient's own list name comes from FirebaseRepository's list at the
                // invitation's one-based color minus 1.
                String listName = firebaseRepository.getShoppingLists().get(list.getColor()-1).getListName();
                String displayName;
                // The two names are combined as follows: both set gives "A --> B", only the
                // invitation's name gives "A", only the local name gives "(B)", and neither gives
                // an empty string.
                if (list.getListName().trim().isEmpty() && !listName.trim().isEmpty()) {
                    displayName = "(" + listName + ")";
                } else if (!list.getListName().trim().isEmpty() && listName.trim().isEmpty()) {
                    displayName = list.getListName();
                } else if (list.getListName().trim().isEmpty() && listName.trim().isEmpty()) {
                    displayName = "";
                } else {
                    displayName = list.getListName() + " --> " + listName;
                }
                mTxtListName.setText(displayName);
                mTxtListName.setBackgroundResource(R.drawable.tag_background);
                GradientDrawable backgroundGradient =
                        (GradientDrawable) mTxtListName.getBackground();
                backgroundGradient.setColor(listsRepository.getColors()[list.getColor()-1]);

                // The owner field holds the owner key and, optionally, the owner's name separated by "|;|"
                String[] ownerEntry = list.getOwner().split("\\|;\\|");
                // For example, "key|;|name" gives listOwner "key" and listOwnerName "name"; an
                // owner without the separator gives an empty name. The key is passed through
                // Utils.commaToDot before it is shown.
                String listOwner = ownerEntry[0];
                String listOwnerName = ownerEntry.length > 1 ? ownerEntry[1] : "";
                mTxtListUserID.setText(listOwnerName);
                mTxtListEmail.setText(Utils.commaToDot(listOwner));

                // The first row hides its status image, and every other row shows it.
                if (position == 0) {
                    statusIndicator.setVisibility(View.INVISIBLE);
                } else {
                    statusIndicator.setVisibility(View.VISIBLE);
                }

                View acceptListButton = listItem.findViewById(R.id.btnAcceptInvitation);
                View rejectListButton = listItem.findViewById(R.id.btnRejectInvitation);

                acceptListButton.setOnClickListener(view -> InvitationsDialog.acceptInvitation(
                        activity, firebaseRepository, listsRepository, listInvitations, list, listOwner));

                // Reject removes the invitation remotely, drops it locally and redraws at once,
                // without waiting for a reply.
                rejectListButton.setOnClickListener(view -> {
                    firebaseRepository.removeSharingInvitation(list);
                    removeList(list);
                    refreshInvitationsList(activity, firebaseRepository,
                            listsRepository, listInvitations);
                });

                return listItem;
            }
        };
        if (listInvitations != null) {
            listInvitations.setAdapter(adapter);
        }
    }

    private static void acceptInvitation(Activity activity, FirebaseRepository firebaseRepository,
                                         ListsRepository listsRepository,
                                         ListView listInvitations, ShoppingList list,
                                         String listOwner) {
        // The user cannot close the progress dialog; only the shareList callback dismisses it.
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

        firebaseRepository.shareList(list, listOwner, () -> {
            removeList(list);
            // The dismissal and the redraw are posted to the main-thread executor, so they run on
            // the UI thread whichever thread the callback arrives on.
            AppExecutors.INSTANCE.getMainThreadExecutor().execute(() -> {
                progressDialog.dismiss();
                refreshInvitationsList(activity, firebaseRepository,
                        listsRepository, listInvitations);
            });
            return null;
        });
    }

    /**
     * Copies the array into a list, removes the first element equal to the argument (nothing
     * changes if there is none), and stores the result as a new array.
     */
    private static void removeList(ShoppingList list) {
        List<ShoppingList> aux = new ArrayList<>(Arrays.asList(pendingLists));
        aux.remove(list);
        pendingLists = aux.toArray(new ShoppingList[0]);
    }
}
