// Stand-in for play-services-oss-licenses' OssLicensesMenuActivity (not served): the screen that AboutDialog opens
// for the third-party licences. It lists the outside packages that the app is built with, each with its licence.
package com.google.android.gms.oss.licenses;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

public class OssLicensesMenuActivity extends AppCompatActivity {
    private static final String[] LICENSES = {
            "AndroidX, Material Components: Apache License 2.0",
            "Google Play services, Firebase: Android Software Development Kit License",
            "Google API Client Libraries, Gson: Apache License 2.0",
            "Picasso, OkHttp: Apache License 2.0",
            "opencsv: Apache License 2.0",
            "DragListView: Apache License 2.0",
            "Kotlin, kotlinx: Apache License 2.0",
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Open source licenses");
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, LICENSES));
        setContentView(list);
    }
}
