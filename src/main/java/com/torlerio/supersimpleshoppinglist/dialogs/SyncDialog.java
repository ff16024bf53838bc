/*
 * Shows the account and Drive sync dialog and keeps it in a static field, so updateAccountInfo can
 * later refresh its email text and sync switch. The Drive buttons start DriveActivity with an
 * action chosen by whether an encoded email is stored, and the signed-in variants carry all
 * repository items as a parcelable list. The sync switch and the remaining buttons report to
 * SyncDialogListener. Switching sync off while signed in goes through a confirmation first.
 */
package com.torlerio.supersimpleshoppinglist.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.torlerio.supersimpleshoppinglist.DriveActivity;
import com.torlerio.supersimpleshoppinglist.R;
import com.torlerio.supersimpleshoppinglist.data.FirebaseRepository;
import com.torlerio.supersimpleshoppinglist.data.UserDataRepository;
import com.torlerio.supersimpleshoppinglist.utils.Utils;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.List;

public class SyncDialog {
    /**
     * The visible sync dialog, or null once it has been dismissed; updateAccountInfo does nothing
     * while it is null.
     */
    public static AlertDialog dialog;

    public interface SyncDialogListener {
        void onSignInRequested();
        void onSignOutRequested();
        void onDisconnectConfirmed();
        void onSyncRequested();
        void onSyncDisabled();
    }

    /**
     * Confirmation for turning the switch off while signed in. It cannot be cancelled, so one of
     * the two buttons always answers. No turns the switch back on, which reruns the switch
     * listener with isChecked true; because an email is still stored, nothing else happens.
     */
    private static AlertDialog.Builder buildDisconnectConfirmation(Activity activity, SyncDialogListener listener, View layout) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(R.string.disconnect_confirmation);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.text_yes, (dialog, which) -> {
            listener.onDisconnectConfirmed();
        });
        builder.setNegativeButton(R.string.text_no, (dialog, which) -> {
            SwitchCompat toggleSyncAccount = layout.findViewById(R.id.toggle_sync_account);
            toggleSyncAccount.setChecked(true);
        });
        return builder;
    }

    public static void showSyncDialog(Activity activity,
                                       UserDataRepository userDataRepository,
                                       FirebaseRepository firebaseRepository,
                                       SyncDialogListener listener) {
        // Nothing is shown for an activity that is finishing or destroyed; the same check runs
        // again right before show().
        if (activity.isDestroyed() || activity.isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_sync, null);

        TextView email = dialogView.findViewById(R.id.userEmailTextView);
        if (userDataRepository.hasEncodedEmail() && userDataRepository.getEncodedEmail() != null) {
            email.setText(Utils.commaToDot(userDataRepository.getEncodedEmail()));
        }

        Button importDrive = dialogView.findViewById(R.id.import_drive);
        Button syncDrive = dialogView.findViewById(R.id.sync_drive);
        Button replace = dialogView.findViewById(R.id.replace);
        Button replaceDrive = dialogView.findViewById(R.id.replace_drive);

        builder.setView(dialogView)
                .setOnDismissListener(dialog1 -> {
                    if (dialog == dialog1) {
                        dialog = null;
                    }
                })
                .setNegativeButton(R.string.text_cancel, null);
        AlertDialog created = builder.create();

        if (!activity.isFinishing() && !activity.isDestroyed()) {
            dialog = created;
            dialog.show();
        }

        // Signed out, DriveActivity gets a plain 'import' action; signed in, the repository's
        // items travel in the extras under 'items' and the action becomes 'importFB'. Import
        // starts for a result with request code 32154, while export below starts without one.
        importDrive.setOnClickListener(v -> {
            if (!userDataRepository.hasEncodedEmail()) {
                Intent driveIntent = new Intent(activity, DriveActivity.class);
                driveIntent.setAction("import");
                activity.startActivityForResult(driveIntent, 32154);
            } else {
                List items = firebaseRepository.getAllItems();
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("items", (ArrayList) items);

                Intent driveIntent = new Intent(activity, DriveActivity.class);
                driveIntent.putExtras(bundle);
                driveIntent.setAction("importFB");
                activity.startActivityForResult(driveIntent, 32154);
            }
        });

        replace.setOnClickListener(v -> {
            if (!userDataRepository.hasEncodedEmail()) {
                Intent driveIntent = new Intent(activity, DriveActivity.class);
                driveIntent.setAction("export");
                activity.startActivity(driveIntent);
            } else {
                List items = firebaseRepository.getAllItems();
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("items", (ArrayList) items);

                Intent driveIntent = new Intent(activity, DriveActivity.class);
                driveIntent.putExtras(bundle);
                driveIntent.setAction("exportFB");
                activity.startActivity(driveIntent);
            }
        });

        // Turning the switch on while signed out asks for sign-in when online. Offline, it shows a
        // toast and unchecks the switch, which reruns this listener with isChecked false and,
        // still signed out, calls onSyncDisabled. Turning it off while signed in asks for
        // confirmation first.
        CompoundButton.OnCheckedChangeListener listener1 = (button, isChecked) -> {
            if (isChecked) {
                if (Utils.isNetworkConnected(activity)) {
                    if (!userDataRepository.hasEncodedEmail()) {
                        listener.onSignInRequested();
                    }
                } else {
                    if (!userDataRepository.hasEncodedEmail()) {
                        Utils.showToast(activity, activity.getString(R.string.alert_network_not_connected));
                        button.setChecked(false);
                    }
                }
            } else {
                if (userDataRepository.hasEncodedEmail()) {
                    buildDisconnectConfirmation(activity, listener, dialogView).show();
                } else {
                    listener.onSyncDisabled();
                }
            }
        };

        SwitchCompat toggleSyncAccount = dialogView.findViewById(R.id.toggle_sync_account);
        // The starting state is set before the listener is attached, so opening the dialog
        // triggers neither sign-in nor disconnect.
        toggleSyncAccount.setChecked(userDataRepository.hasEncodedEmail());
        toggleSyncAccount.setOnCheckedChangeListener(listener1);

        syncDrive.setOnClickListener(v -> {
            listener.onSyncRequested();
        });

        replaceDrive.setOnClickListener(v -> {
            listener.onSignOutRequested();
        });
    }

    /**
     * Mirrors the Firebase user in the open dialog: a user shows their email and checks the
     * switch, while null shows the offline status and unchecks it. A state change here also runs
     * the switch listener set in showSyncDialog, so unchecking while an email is stored opens the
     * disconnect confirmation.
     */
    public static void updateAccountInfo(FirebaseUser currentUser) {
        if (currentUser != null && dialog != null) {
            TextView userEmailTextView = dialog.findViewById(R.id.userEmailTextView);
            if (userEmailTextView != null) {
                userEmailTextView.setText(currentUser.getEmail());
            }
            SwitchCompat toggleSyncAccount = dialog.findViewById(R.id.toggle_sync_account);
            if (toggleSyncAccount != null) {
                toggleSyncAccount.setChecked(true);
            }
        } else if (currentUser == null && dialog != null) {
            TextView userEmailTextView = dialog.findViewById(R.id.userEmailTextView);
            if (userEmailTextView != null) {
                userEmailTextView.setText(dialog.getContext().getString(R.string.sync_app_offline_status));
            }
            SwitchCompat toggleSyncAccount = dialog.findViewById(R.id.toggle_sync_account);
            if (toggleSyncAccount != null) {
                toggleSyncAccount.setChecked(false);
            }
        }
    }
}
