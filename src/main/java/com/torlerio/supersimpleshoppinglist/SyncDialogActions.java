/*
 * Maps the sync dialog's choices to MainActivity actions: signing out, signing in, disconnecting,
 * and starting the export or import file picker.
 */
package com.torlerio.supersimpleshoppinglist;

import com.torlerio.supersimpleshoppinglist.dialogs.SyncDialog;

class SyncDialogActions implements SyncDialog.SyncDialogListener {
    final MainActivity activity;

    SyncDialogActions(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSyncDisabled() {
        this.activity.signOut();
    }

    @Override
    public void onSignInRequested() {
        this.activity.signIn();
    }

    @Override
    public void onDisconnectConfirmed() {
        // pendingSync is set before signOut runs, so anything signOut triggers already sees it as
        // true. initRunnables runs only after signing out.
        this.activity.pendingSync = true;
        this.activity.signOut();
        this.activity.initRunnables();
    }

    @Override
    public void onSignOutRequested() {
        this.activity.startExportPicker();
    }

    @Override
    public void onSyncRequested() {
        this.activity.startImportPicker();
    }
}
