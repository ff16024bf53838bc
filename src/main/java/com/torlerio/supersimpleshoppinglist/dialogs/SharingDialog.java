/*
 * Shows a dialog for sharing one shopping list, identified by a 1-based position, and lists
 * everyone who has access to it. showSharingDialog first checks the network and sign-in, then
 * records the list position in static fields and builds the dialog. For the list's owner it also
 * wires an email autocomplete box that hands submitted addresses to the Listener. It then fills a
 * User array with the owner first, shared users next and pending invitees last, and passes it to
 * createUserAdapter, whose rows read owner, invitation and shared-flag data from
 * FirebaseRepository at index position minus one.
 */
package com.torlerio.supersimpleshoppinglist.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torlerio.supersimpleshoppinglist.R;
import com.torlerio.supersimpleshoppinglist.data.FirebaseRepository;
import com.torlerio.supersimpleshoppinglist.data.ListsRepository;
import com.torlerio.supersimpleshoppinglist.data.UserDataRepository;
import com.torlerio.supersimpleshoppinglist.model.User;
import com.torlerio.supersimpleshoppinglist.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class SharingDialog {
    /**
     * The sharing dialog most recently shown; each successful showSharingDialog call dismisses the
     * previous one and stores the new one here.
     */
    public static AlertDialog dialog;
    private static View dialogView;
    private static ListView userListView;

    /**
     * Callbacks through which the dialog hands email submission, access toggling and the need to
     * sign in back to the caller.
     */
    public interface Listener {
        void onEmailSubmitted(String email, int listPosition, AutoCompleteTextView emailInput);

        void onUserAccessToggled(User user, int listPosition);

        void onSignInRequired();
    }

    /**
     * 1-based position of the list whose sharing dialog is open, reset to 0 by Cancel or when the
     * network is lost while it is open.
     */
    public static int sharingListPosition;
    /**
     * 1-based position recorded when sharing was requested without a stored encoded email, and
     * reset to 0 as soon as a dialog is actually built.
     */
    public static int pendingListPosition;

    /**
     * Builds the row adapter for the user list; listPosition is 1-based, so every repository
     * lookup uses listPosition - 1. Rows are drawn from the users array captured here, so showing
     * a changed entry needs a new adapter, as the owner-name callback does.
     */
    private static ArrayAdapter createUserAdapter(Context context,
                                                  User[] users,
                                                  int listPosition,
                                                  ListsRepository listsRepository,
                                                  FirebaseRepository firebaseRepository,
                                                  UserDataRepository userDataRepository,
                                                  Listener listener) {
        return new ArrayAdapter<User>(
                context,
                R.layout.shared_user_list_item,
                R.id.username,
                users
        ) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                View removeAccess = view.findViewById(R.id.removeAccess);
                TextView ownerText = view.findViewById(R.id.ownerText);
                TextView usernameText = view.findViewById(R.id.username);
                TextView emailText = view.findViewById(R.id.email);

                User user = users[position];

                // A row whose email matches the list's owner gets a badge in the list's colour;
                // INVISIBLE rather than GONE keeps the remove icon's space in the row layout.
                if (user.getEmail().equals(firebaseRepository.getShoppingLists().get(listPosition - 1).getOwner())) {
                    ownerText.setVisibility(View.VISIBLE);
                    ownerText.setBackgroundColor(listsRepository.getColors()[listPosition - 1]);
                    ownerText.setTextColor(Color.WHITE);
                    removeAccess.setVisibility(View.INVISIBLE);
                } else {
                    ownerText.setVisibility(View.GONE);
                    removeAccess.setVisibility(View.VISIBLE);
                }

                String name = user.getName();
                String email = userDataRepository.getEncodedEmail();

                // Only the signed-in user's own row gets the status label appended to the name;
                // emails are stored with commas in place of dots and converted back for display.
                if (email.equals(user.getEmail())) {
                    name += " (" + context.getString(R.string.auth_google_status_message) + ")";
                }

                usernameText.setText(name);
                emailText.setText(Utils.commaToDot(user.getEmail()));

                ImageView pending = view.findViewById(R.id.pending);
                View button = view.findViewById(R.id.remove);

                // The pending icon shows only when the list has an invitation map and that map
                // holds this user's email key.
                if (firebaseRepository.getInvitationTimestamps().get(listPosition - 1) == null
                        || !firebaseRepository.getInvitationTimestamps().get(listPosition - 1).containsKey(user.getEmail())) {
                    pending.setVisibility(View.GONE);
                } else {
                    pending.setVisibility(View.VISIBLE);
                }

                // Tracing the nested checks, with owner meaning the list's shared flag: the owner
                // sees the button on every row except their own, and a non-owner sees it only on
                // their own row, so onUserAccessToggled fires for other rows from the owner and
                // for one's own row otherwise.
                if (!userDataRepository.getEncodedEmail().equals(user.getEmail())
                        || firebaseRepository.getSharedFlags().get(listPosition - 1)) {
                    if (!firebaseRepository.getSharedFlags().get(listPosition - 1)
                            || userDataRepository.getEncodedEmail().equals(user.getEmail())) {
                        button.setVisibility(View.GONE);
                    } else {
                        button.setVisibility(View.VISIBLE);
                    }
                } else {
                    button.setVisibility(View.VISIBLE);
                }

                View.OnClickListener listener1 = v -> listener.onUserAccessToggled(user, listPosition);
                button.setOnClickListener(listener1);

                return view;
            }
        };
    }

    /**
     * dialogMode is the 1-based list position. Offline, the call only shows a toast and closes an
     * open dialog; without a stored encoded email it records the position and asks the listener
     * for sign-in instead of opening anything.
     */
    public static void showSharingDialog(Context context,
                                         int dialogMode,
                                         ListsRepository listsRepository,
                                         UserDataRepository userDataRepository,
                                         FirebaseRepository firebaseRepository,
                                         Listener listener) {
        if (Utils.isNetworkConnected(context)) {
            if (!userDataRepository.hasEncodedEmail()) {
                pendingListPosition = dialogMode;
                listener.onSignInRequired();
                return;
            }

            // Stops when there is no list at that slot, before any state field or view is touched.
            if (firebaseRepository.getShoppingLists().get(dialogMode - 1) == null) {
                Utils.log("shopping list " + dialogMode + " is null");
                return;
            }

            // Dismissing first keeps at most one sharing dialog on screen, since the static field
            // can hold only one.
            if (dialog != null) {
                dialog.dismiss();
            }

            pendingListPosition = 0;
            sharingListPosition = dialogMode;
            LayoutInflater inflater = LayoutInflater.from(context);
            dialogView = inflater.inflate(R.layout.share_list_dialog, null);
            userListView = dialogView.findViewById(R.id.sharedUsersList);
            View emptyView = inflater.inflate(R.layout.list_item_empty, null, false);

            // The blank header and footer pad the list; ListView passes adapter positions that
            // exclude them, so getView still indexes users from 0.
            userListView.addHeaderView(emptyView);
            View _emptyView = inflater.inflate(R.layout.empty_bottom, null, false);
            userListView.addFooterView(_emptyView);

            // Cancel only clears sharingListPosition; the listener is not told.
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                    .setTitle(R.string.action_share_list)
                    .setView(dialogView)
                    .setCancelable(true)
                    .setNegativeButton(R.string.text_cancel, (dialog1, which) -> sharingListPosition = 0);

            dialog = builder.show();

            Map<String, User> sharedUsers = firebaseRepository.getSharedWithUsers().get(dialogMode - 1);
            Map<String, Long> pendingUsers = firebaseRepository.getInvitationTimestamps().get(dialogMode - 1);
            // The list's shared flag decides whether the current user is treated as owner: it
            // controls the add-user box, who fills the first row and whether pending invitees are
            // listed.
            boolean isOwner = firebaseRepository.getSharedFlags().get(dialogMode - 1);

            if (dialogView != null) {
                AutoCompleteTextView emailInput = dialogView.findViewById(R.id.sharedUserEmail);
                TableLayout addUserLayout = dialogView.findViewById(R.id.layout_add_user);

                if (isOwner) {
                    addUserLayout.setVisibility(View.VISIBLE);

                    // Known addresses from the repository's email-key map feed the dropdown;
                    // copying them into an ArrayList makes the adapter's list resizable, which the
                    // add and remove calls below need, as the list from Arrays.asList has a fixed
                    // size.
                    String[] users = (firebaseRepository.getEmailKeys().values().toArray(new String[firebaseRepository.getEmailKeys().size()]));
                    var adapter = new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line, new ArrayList<>(Arrays.asList(users)));
                    // A threshold of 1 lets suggestions appear after the first typed character.
                    emailInput.setThreshold(1);
                    emailInput.setAdapter(adapter);

                    emailInput.setOnItemClickListener((parent, view, position, id) -> {
                        String item = ((TextView) view.findViewById(android.R.id.text1)).getText().toString();

                        listener.onEmailSubmitted(item.toLowerCase(), dialogMode, emailInput);
                    });

                    emailInput.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            if (count == 1) {
                                String text = s.toString();

                                if (text.endsWith("@")) {
                                    String text2 = text + "gmail.com";
                                    text2 = text2.toLowerCase();
                                    Map<String, User> sharedUsers = firebaseRepository.getSharedWithUsers().get(dialogMode - 1);
                                    if (!sharedUsers.containsKey(Utils.dotToComma(text2))) {
                                        adapter.remove(text2);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            String text = s.toString();

                            if (!text.isEmpty() && text.endsWith("@")) {
                                String text2 = text + "gmail.com";
                                text2 = text2.toLowerCase();

                                adapter.remove(text2);
                                adapter.add(text2);
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            String text = emailInput.getText().toString();

                            // Forces the dropdown open whenever the text ends with '@', so the
                            // gmail suggestion just added is shown.
                            if (!text.isEmpty() && text.endsWith("@")) {
                                emailInput.showDropDown();
                            }
                        }
                    });

                    emailInput.setOnEditorActionListener((v, actionId, event) -> {
                        // On Done, a non-empty lowercased address is submitted; an empty box just
                        // drops focus and toggles the keyboard. Returning false lets the editor's
                        // default Done handling run as well.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            String email = emailInput.getText().toString().toLowerCase();

                            if (!email.isEmpty()) {
                                listener.onEmailSubmitted(email, dialogMode, emailInput);
                            } else {
                                emailInput.clearFocus();

                                InputMethodManager imm = (InputMethodManager) context.getApplicationContext()
                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(0, 0);
                            }
                        }
                        return false;
                    });
                } else {
                    addUserLayout.setVisibility(View.GONE);
                }
            }

            // One slot for the owner row at index 0, then one per shared user and, for the owner,
            // one per pending invitation.
            User[] users = new User[(sharedUsers != null ? sharedUsers.size() : 0)
                    + (isOwner && pendingUsers != null ? pendingUsers.size() : 0)
                    + 1];
            // Example: an owner with two shared users and one invitation gets 4 slots, filled as
            // self, shared, shared, invitee; a non-owner with the same data gets 3, because
            // invitations are not counted. i tracks the next free slot.
            int i = 0;

            if (isOwner) {
                users[0] = new User(userDataRepository.getGoogleUsername(), userDataRepository.getEncodedEmail());
            } else {
                // A non-owner first sees the owner with a blank name; when loadOwnerData delivers
                // the owner's record, slot 0 is replaced and a fresh adapter is set on the
                // captured list view so the name appears.
                String ownerEmail = firebaseRepository.getShoppingLists().get(dialogMode - 1).getOwner();
                users[0] = new User("", ownerEmail);
                ListView ownerListView = userListView;
                firebaseRepository.loadOwnerData(ownerEmail, user -> {
                    users[0] = new User(user.getName(), ownerEmail);
                    ownerListView.setAdapter(createUserAdapter(
                            context, users, dialogMode, listsRepository, firebaseRepository, userDataRepository, listener));
                    return null;
                });
            }
            i++;

            // Shared users follow the owner row in the map's iteration order.
            for (User user : sharedUsers.values()) {
                users[i++] = user;
            }

            if (isOwner) {
                if (firebaseRepository.getInvitationTimestamps().get(dialogMode - 1) != null) {
                    // Invitees are known only by email, so they get blank names; the adapter marks
                    // them with the pending icon.
                    for (String email : firebaseRepository.getInvitationTimestamps().get(dialogMode - 1).keySet()) {
                        users[i++] = new User("", email);
                    }
                }
            }

            userListView.setAdapter(createUserAdapter(
                    context, users, dialogMode, listsRepository, firebaseRepository, userDataRepository, listener));
        } else {
            // Without network no dialog is built; an open sharing dialog is cancelled and its
            // position cleared.
            Utils.showToast(context, context.getString(R.string.alert_network_not_connected));

            if (sharingListPosition > 0) {
                sharingListPosition = 0;
                if (dialog != null) {
                    dialog.cancel();
                }
            }
        }
    }
}
