package com.torlerio.supersimpleshoppinglist.utils;

import android.content.Intent;
import android.net.Uri;

public class Intents {

    /**
     * Opens the address in a browser.
     */
    public static Intent viewUrl(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
}
