/*
 * Checks that each raw resource id in PINS still names the resource written beside it, as
 * type/name. The test splits PINS into entries and parses each number. It then asks the app's
 * Resources for that id's type name and entry name, and compares the two against the text.
 */
package com.torlerio.supersimpleshoppinglist;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The manifest's Application is swapped for the platform's plain one, so no app startup runs and
 * the test touches only resources.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PinnedIdsTest {

    /** Each number the app code was written with, and the resource its call means (type/name). */
    private static final String PINS =
            "2130771985 anim/item_fade_in; 2130771998 anim/item_delete; 2130771999 anim/list_delete;" +
            "2130772005 anim/alpha_01_10; 2130772032 anim/alpha_10_03;" +
            "2130903045 array/currency_codes; 2131099707 color/rearrange_text_default;" +
            "2131099710 color/background_cards; 2131099711 color/background_minimal;" +
            "2131099800 color/rearrange_text; 2131099824 color/hearts;" +
            "2131099888 color/rearrange_text_checked; 2131230966 drawable/color_label_shape;" +
            "2131231097 drawable/color_button_shape; 2131231146 drawable/ic_collapse;" +
            "2131231415 drawable/rearrange_item_unchecked; 2131231416 drawable/rearrange_item_checked;" +
            "2131231417 drawable/rearrange_item_card; 2131361907 id/action_delete_list;" +
            "2131361909 id/action_delete_checked_items; 2131361919 id/action_rearrange_items;" +
            "2131361922 id/action_share_list; 2131361923 id/action_share_list_via_google;" +
            "2131361928 id/action_check_items; 2131361936 id/autoCompleteTextView; 2131362110 id/btnRemove;" +
            "2131362123 id/buttonColor1; 2131362124 id/buttonColor10; 2131362125 id/buttonColor11;" +
            "2131362126 id/buttonColor12; 2131362127 id/buttonColor13; 2131362128 id/buttonColor14;" +
            "2131362129 id/buttonColor15; 2131362130 id/buttonColor16; 2131362131 id/buttonColor2;" +
            "2131362132 id/buttonColor3; 2131362133 id/buttonColor4; 2131362134 id/buttonColor5;" +
            "2131362135 id/buttonColor6; 2131362136 id/buttonColor7; 2131362137 id/buttonColor8;" +
            "2131362138 id/buttonColor9; 2131362401 id/new_user_fab; 2131362403 id/featureName1;" +
            "2131362404 id/featureName2; 2131362405 id/featureName3; 2131362406 id/featureIcon1;" +
            "2131362407 id/featureIcon2; 2131362408 id/featureIcon3; 2131362409 id/featureDescription1;" +
            "2131362410 id/featureDescription2; 2131362411 id/featureDescription3; 2131362569 id/imageView;" +
            "2131362658 id/linearColorsRow2; 2131362659 id/linearColorsRow3; 2131362777 id/chipsView;" +
            "2131363160 id/statusDone; 2131363204 id/subscriptionTray; 2131363353 id/totalPriceTV;" +
            "2131363401 id/userEmailTextView; 2131558431 layout/activity_main;" +
            "2131558432 layout/activity_subscription; 2131558439 layout/autocomplete_simple_item;" +
            "2131558473 layout/dialog_add_item; 2131558474 layout/dialog_advanced;" +
            "2131558475 layout/dialog_appearance; 2131558549 layout/list_item_currency;" +
            "2131951645 string/button_more_lists; 2131951674 string/sharing_email_already_added;" +
            "2131951737 string/list_button_description; 2131951788 string/dialog_close;" +
            "2131951790 string/dialog_delete_all_message; 2131951791 string/dialog_delete_list_message;" +
            "2131951792 string/dialog_delete_checked_message; 2131951793 string/dialog_no_checked_items;" +
            "2131951796 string/dialog_no; 2131951797 string/dialog_ok; 2131951801 string/dialog_yes;" +
            "2131951806 string/pref_edit_suggestions; 2131951919 string/invalid_email;" +
            "2131952250 string/invitations_title; 2131952318 string/title_preferences;" +
            "2132017155 style/PreferencesDialogTheme; 2132017528 style/AppearanceDialogTheme;";

    @Test
    public void eachNumberInTheCodeResolvesToTheResourceItMeans() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        // String.split drops the trailing empty string left by the final ";", so every element
        // holds one entry. trim removes the space that follows some separators.
        for (String pin : PINS.split(";")) {
            // parts[0] is the number and parts[1] the expected "type/name", for example
            // "2131361907" and "id/action_delete_list".
            String[] parts = pin.trim().split(" ");
            // Parsing as long and narrowing keeps the low 32 bits of the value. Every number
            // listed fits in an int, so each passes through unchanged.
            int id = (int) Long.parseLong(parts[0]);
            // The whole entry is the failure message, so a mismatch names the pin that broke. An
            // id absent from the resource table makes these lookups throw
            // Resources.NotFoundException, which errors the test instead of failing the assertion.
            assertEquals(pin, parts[1], resources.getResourceTypeName(id) + "/" + resources.getResourceEntryName(id));
        }
    }
}
