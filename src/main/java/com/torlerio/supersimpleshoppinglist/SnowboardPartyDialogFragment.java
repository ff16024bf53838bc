/*
 * Promotional dialog whose title, description, button text and link come from Firebase Remote
 * Config when onCreateDialog builds it. The fragment handles both buttons' clicks itself. The play
 * button schedules a delayed wake-up alarm carrying an event pending intent from
 * InstalledEventReceiver and opens the configured link, and either button then dismisses the
 * dialog. playButtonLink is set in onCreateDialog and read in onClick, so clicks rely on the
 * dialog having been created first.
 */
package com.torlerio.supersimpleshoppinglist;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torlerio.supersimpleshoppinglist.receivers.InstalledEventReceiver;
import com.torlerio.supersimpleshoppinglist.utils.DialogUtils;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class SnowboardPartyDialogFragment extends DialogFragment implements View.OnClickListener{

    private String playButtonLink;

    public SnowboardPartyDialogFragment(){}

    @Override
    public void onClick(View v){
        if (v.getId() == R.id.play_button){

            String eventName = getString(R.string.event_app_event_snowboard_party_aspen);
            AlarmManager alarmManager = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
            // Fires 600000 ms (ten minutes) after the tap and wakes the device if needed; the
            // pending intent is built from the event name and package name given here.
            alarmManager.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 600000,
                    InstalledEventReceiver.createEventPendingIntent(getActivity(), eventName, "com.torverel.snowboardpartyaspen", true));
            if(playButtonLink!=null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(playButtonLink));
                // Opens the link only when some activity can handle it, which avoids
                // ActivityNotFoundException.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        }
        // Runs for both buttons; the state-loss variant still works after the activity's state has
        // been saved.
        dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        playButtonLink = remoteConfig.getString("snow_aspen_play_button_link");
        String title = remoteConfig.getString("snow_aspen_title");
        String description = remoteConfig.getString("snow_aspen_description");
        String playButtonTitle = remoteConfig.getString("snow_aspen_play_button_title");

        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_snowboard_party, null, false);
        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(dialogView);
        Window window = dialog.getWindow();
        if (window != null) {

            // A transparent window background leaves only the layout's own drawing visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        DialogUtils.dismissDialog(dialog);

        TextView playButtonTextView = dialogView.findViewById(R.id.play_button);
        TextView cancelButtonTextView = dialogView.findViewById(R.id.cancel_button);
        playButtonTextView.setOnClickListener(this);
        cancelButtonTextView.setOnClickListener(this);
        playButtonTextView.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.play_button_snowboard_party));

        // The font is loaded from assets on each dialog creation and applied to all four text
        // views.
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/nunito_bold.ttf");
        TextView titleTextView = dialogView.findViewById(R.id.title);
        TextView descriptionTextView = dialogView.findViewById(R.id.description_text_view);
        titleTextView.setTypeface(tf);
        descriptionTextView.setTypeface(tf);
        playButtonTextView.setTypeface(tf);
        cancelButtonTextView.setTypeface(tf);
        titleTextView.setText(title);
        descriptionTextView.setText(description);
        playButtonTextView.setText(playButtonTitle);

        return dialog;
    }
}
