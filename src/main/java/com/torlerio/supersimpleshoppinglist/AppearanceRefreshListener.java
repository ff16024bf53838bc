/*
 * Reacts to changes made in the appearance dialogs by redrawing the parts of MainActivity they
 * affect. Lists are rebuilt from local data when hasEncodedEmail is false and reloaded through
 * refreshAllLists otherwise, while theme, display and hidden-item changes update the background,
 * the floating button and the toolbar total.
 */
package com.torlerio.supersimpleshoppinglist;

import android.view.View;
import android.widget.TextView;

import com.torlerio.supersimpleshoppinglist.dialogs.AppearanceDialogs;

class AppearanceRefreshListener implements AppearanceDialogs.RefreshUiListener {
    final MainActivity activity;

    AppearanceRefreshListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void refreshUi() {
        if (!this.activity.userDataRepository.hasEncodedEmail()) {
            this.activity.uiBuilder.showAllItems(this.activity.getListLayout(), this.activity.getUiListener());
        } else {
            this.activity.refreshAllLists();
        }
    }

    @Override
    public void onThemeChanged() {
        this.activity.updateBackground();
    }

    @Override
    public void onDisplayChanged() {
        this.activity.updateFab();
    }

    @Override
    public void onItemsHidden() {
        View toolbar = this.activity.findViewById(R.id.toolbar);
        // The toolbar may be absent from the current layout, so the total price is cleared only
        // when the toolbar is found.
        if (toolbar != null) {
            ((TextView) toolbar.findViewById(R.id.totalPriceTV)).setText("");
        }
    }
}
