/*
 * Builds two settings dialogs that take their starting state from a SettingsRepository, write each
 * change straight back to it, and ask the host screen to redraw through RefreshUiListener
 * callbacks. The appearance dialog sets text size and theme, and its neutral button opens the
 * preferences dialog. The preferences dialog maps groups of boolean flags onto spinner positions
 * and single flags onto switches. Controls are seeded from stored values before their listeners
 * are attached, so most listeners can tell a real change from the current value being selected
 * again. Many redraws are posted on a Handler with a short delay instead of running at once.
 */
package com.torlerio.supersimpleshoppinglist.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.torlerio.supersimpleshoppinglist.ThemeAdapter;
import com.torlerio.supersimpleshoppinglist.data.SettingsRepository;
import com.torlerio.supersimpleshoppinglist.R;

import java.text.NumberFormat;
import java.util.Currency;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * Holds only static entry points; each call inflates a fresh layout and builds a new AlertDialog,
 * so nothing is kept between calls except what is written to the repository.
 */
public class AppearanceDialogs {

    /**
     * Shows the text size bar, the minus and plus buttons and the theme grid; text size changes
     * are stored at once and redrawn through refreshListener, and picking a theme closes the
     * dialog.
     */
    public static void showAppearanceDialog(Activity activity, SettingsRepository settingsRepository, RefreshUiListener refreshListener) {
        // Skips the dialog entirely when the activity is going away, because an AlertDialog needs
        // a live activity window to attach to.
        if (!activity.isDestroyed() && !activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppearanceDialogTheme);
            LayoutInflater inflater = LayoutInflater.from(activity);
            View view = inflater.inflate(R.layout.dialog_appearance, null);
            // The neutral button opens the preferences dialog with the same repository and
            // listener; AlertDialog closes this dialog when any of its buttons is pressed.
            builder.setView(view).setNeutralButton(R.string.title_preferences, (dialogInterface, i) -> showPreferencesDialog(activity, settingsRepository, refreshListener)).setNegativeButton(R.string.dialog_close, null);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            DiscreteSeekBar seekBar = view.findViewById(R.id.seek_bar);
            // Seeds the bar before its change listener is attached, so this initial value is not
            // written back as if the user had moved it.
            seekBar.setProgress(settingsRepository.getTextSize());
            seekBar.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {

                @Override
                public int transform(int value) {
                    return 0;
                }

                @Override
                public String transformToString(int value) {
                    // Shows the raw value as a share of 24, cut down to a whole number: 24 shows
                    // "100%", 18 shows "75%" and 20 shows "83%" (83.33 truncated).
                    return ((int) ((double) value / (double) 24 * (double) 100)) + "%";
                }

                @Override
                public boolean useStringTransform() {
                    // Returning true makes the bar label its indicator with transformToString
                    // above instead of with the numeric transform.
                    return true;
                }
            });
            View buttonMinus = view.findViewById(R.id.button_minus);
            View buttonPlus = view.findViewById(R.id.button_plus);
            buttonMinus.setOnClickListener(v -> {
                // Steps the stored size down by 4 and then clamps it to the bar's minimum, so 14
                // becomes 10, while a result below getMin() is replaced by getMin(); the bar is
                // then moved to match and the list redrawn at once.
                settingsRepository.setTextSize(settingsRepository.getTextSize() - 4);
                if (settingsRepository.getTextSize() < seekBar.getMin())
                    settingsRepository.setTextSize(seekBar.getMin());
                seekBar.setProgress(settingsRepository.getTextSize());
                refreshListener.refreshUi();
            });
            buttonPlus.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Mirror of the minus button: adds 4 and clamps to getMax(), so the stored
                    // size never leaves the bar's range through these buttons.
                    settingsRepository.setTextSize(settingsRepository.getTextSize() + 4);
                    if (settingsRepository.getTextSize() > seekBar.getMax())
                        settingsRepository.setTextSize(seekBar.getMax());
                    seekBar.setProgress(settingsRepository.getTextSize());
                    refreshListener.refreshUi();
                }
            });

            final SettingsRepository settings = settingsRepository;
            seekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {

                // The handler and runnable are fields so every callback shares one instance;
                // removeCallbacks matches the exact Runnable object, which is why a single
                // refreshRunnable is kept instead of a new lambda per release.
                final Handler handler = new Handler();
                final Runnable refreshRunnable = refreshListener::refreshUi;

                @Override
                public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                    // Stores every intermediate value while dragging but does not redraw; the
                    // redraw is deferred to onStopTrackingTouch.
                    settings.setTextSize(value);
                }

                @Override
                public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                    // refresh once the user stops dragging
                    handler.removeCallbacks(refreshRunnable);
                    // Drops any redraw still pending from an earlier release and posts a new one
                    // 250 ms later, so quick successive drags end in a single refreshUi call.
                    handler.postDelayed(refreshRunnable, 250);
                }
            });
            GridView gridViewTheme = view.findViewById(R.id.grid_view_theme);
            // The adapter is handed the stored theme so it can show the current choice.
            gridViewTheme.setAdapter(new ThemeAdapter(activity, settingsRepository.getTheme()));
            gridViewTheme.requestFocusFromTouch();
            gridViewTheme.setSelection(14);
            gridViewTheme.setOnItemClickListener((parent, v, position, id) -> {
                // The clicked grid position is stored directly as the theme value, so the
                // adapter's order must match the values getTheme returns.
                settingsRepository.setTheme(position);
                // onThemeChanged runs before refreshUi, so the host can switch theme before it
                // redraws.
                refreshListener.onThemeChanged();
                refreshListener.refreshUi();
                // Closes the dialog once a theme is picked; a text size change leaves it open.
                alertDialog.cancel();
            });
        }
    }

    /**
     * Shows the preferences dialog: each spinner and switch is first set from the repository, then
     * given a listener that writes the new choice back and redraws only when something visible
     * changed.
     */
    public static void showPreferencesDialog(Context context, SettingsRepository settingsRepository, RefreshUiListener refreshListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.PreferencesDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_advanced, null);
        builder.setView(view);
        final AlertDialog alertDialog = builder.create();
        final SettingsRepository settings = settingsRepository;

        alertDialog.show();

        ImageView cancelImageView = view.findViewById(R.id.cancel_image_view);
        TextView descriptionTextView = view.findViewById(R.id.description_text_view);
        // The label is the suggestions preference text followed by an ellipsis; tapping it opens
        // the suggestions dialog further down.
        descriptionTextView.setText(context.getString(R.string.pref_edit_suggestions) + " ...");
        Spinner spinnerSort = view.findViewById(R.id.spinner_sort);
        Spinner spinnerChecked = view.findViewById(R.id.spinner_checked);
        Spinner spinnerShake = view.findViewById(R.id.spinner_shake);
        Spinner spinnerOldCounter = view.findViewById(R.id.spinner_old_counter);
        Spinner spinnerPrice = view.findViewById(R.id.spinner_price);

        // Maps three sort flags onto one position, checked in this order: newItemsFirst without
        // sortAZ gives 1, sortAZ without newItemsFirst gives 2, then sortHand gives 3, and
        // anything else, such as all three false, gives 0.
        if (settings.isNewItemsFirst() && !settings.isSortAZ()) {
            spinnerSort.setSelection(1);
        } else if (!settings.isNewItemsFirst() && settings.isSortAZ()) {
            spinnerSort.setSelection(2);
        } else if (settings.isSortHand()) {
            spinnerSort.setSelection(3);
        } else {
            spinnerSort.setSelection(0);
        }

        // Maps three checked-item flags: only checkedLastNew gives 0, only checkedFirst gives 1,
        // none gives 2, and every other combination, for example one with checkedMerge set, gives
        // 3.
        if (!settings.isCheckedFirst() && settings.isCheckedLastNew() && !settings.isCheckedMerge()) {
            spinnerChecked.setSelection(0);
        } else if (settings.isCheckedFirst() && !settings.isCheckedLastNew() && !settings.isCheckedMerge()) {
            spinnerChecked.setSelection(1);
        } else if (!settings.isCheckedFirst() && !settings.isCheckedLastNew() && !settings.isCheckedMerge()) {
            spinnerChecked.setSelection(2);
        } else {
            spinnerChecked.setSelection(3);
        }

        // Only shakeDelete gives 0, only shakeExpandCollapse gives 1, and both or neither give 2.
        if (settings.isShakeDelete() && !settings.isShakeExpandCollapse()) {
            spinnerShake.setSelection(0);
        } else if (!settings.isShakeDelete() && settings.isShakeExpandCollapse()) {
            spinnerShake.setSelection(1);
        } else {
            spinnerShake.setSelection(2);
        }

        spinnerOldCounter.setSelection(settings.isOldCounter() ? 1 : 0);

        // showAllPrice is tested first, so it wins over showUnboughtPrice when both are set.
        if (settings.isShowAllPrice()) {
            spinnerPrice.setSelection(2);
        } else if (settings.isShowUnboughtPrice()) {
            spinnerPrice.setSelection(0);
        } else {
            spinnerPrice.setSelection(1);
        }

        // Positions 0 and 1 of this array are special entries; only positions from 2 upward are
        // treated as currency codes below.
        final String[] currencyCodes = context.getResources().getStringArray(R.array.currency_codes);
        Spinner spinnerCurrency = view.findViewById(R.id.spinner_currency);
        spinnerCurrency.setAdapter(new ArrayAdapter<String>(context, R.layout.list_item_currency, currencyCodes) {

            // One formatter per adapter, reused for each drop-down row; only its currency is
            // changed before its display name is read.
            final NumberFormat numberFormat = NumberFormat.getCurrencyInstance();

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Reuses the collapsed row view, so drop-down rows share the list_item_currency
                // layout but get a longer label.
                View view = super.getView(position, convertView, parent);
                String currencyCode = currencyCodes[position];
                // Positions from 2 upward get the display name added, for example "EUR - Euro" in
                // an English locale; positions 0 and 1 show the array text as it is.
                if (position > 1) {
                    try {
                        numberFormat.setCurrency(Currency.getInstance(currencyCode));
                        currencyCode += " - " + numberFormat.getCurrency().getDisplayName();
                    } catch (IllegalArgumentException | UnsupportedOperationException e) {
                        // An entry that Currency.getInstance rejects is still listed, labelled
                        // with "?" in place of a name.
                        currencyCode += " - ?";
                    }
                }
                ((TextView) view.findViewById(R.id.text1)).setText(currencyCode);
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(R.id.text1)).setTextSize(14);
                return view;
            }
        });

        // Stored value to position: an empty code selects 0, "_" selects 1, and any other code
        // selects its index in the array.
        if (settings.getCurrencyCode().isEmpty()) {
            spinnerCurrency.setSelection(0);
        } else if (!settings.getCurrencyCode().equals("_")) {
            // A stored code that is not in the array leaves the spinner on its default selection.
            for (int i = 0; i < currencyCodes.length; i++) {
                if (settings.getCurrencyCode().equals(currencyCodes[i])) {
                    spinnerCurrency.setSelection(i);
                    break;
                }
            }
        } else {
            spinnerCurrency.setSelection(1);
        }

        spinnerCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Inverse of the mapping above: position 0 stores "", position 1 stores "_", and
                // later positions store the array entry.
                String currencyCode = "";
                if (position > 1)
                    currencyCode = currencyCodes[position];
                if (position == 1)
                    currencyCode = "_";

                // Compared before any write, so the redraw at the end happens only when the stored
                // code actually changes, and selecting the current entry again does nothing
                // visible.
                boolean dontChange = settings.getCurrencyCode().equals(currencyCode);
                if (position > 1) {
                    try {
                        // Currency.getInstance throws for a code it does not know, and then "" is
                        // stored instead of that code.
                        NumberFormat.getCurrencyInstance().setCurrency(Currency.getInstance(currencyCode));
                        settings.setCurrencyCode(currencyCode);
                    } catch (IllegalArgumentException | UnsupportedOperationException e) {
                        settings.setCurrencyCode("");
                    }
                } else if (position == 1) {
                    settings.setCurrencyCode("_");
                } else {
                    settings.setCurrencyCode("");
                }
                // Redraws at once when the currency changes, unlike the delayed redraws used by
                // the spinners further down.
                if (!dontChange)
                    refreshListener.refreshUi();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // sort order
        spinnerSort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                boolean update = false;
                // Each case stores one fixed combination of the three sort flags and sets update
                // only if that combination differs from what was stored; for example, case 1 with
                // newItemsFirst already true and the other two false leaves update false.
                switch (position) {

                    case 0:
                        update = settings.isNewItemsFirst() || settings.isSortAZ() || settings.isSortHand();
                        settings.setNewItemsFirst(false);
                        settings.setSortAZ(false);
                        settings.setSortHand(false);
                        break;

                    case 1:
                        update = !settings.isNewItemsFirst() || settings.isSortAZ() || settings.isSortHand();
                        settings.setNewItemsFirst(true);
                        settings.setSortAZ(false);
                        settings.setSortHand(false);
                        break;

                    case 2:
                        update = settings.isNewItemsFirst() || !settings.isSortAZ() || settings.isSortHand();
                        settings.setNewItemsFirst(false);
                        settings.setSortAZ(true);
                        settings.setSortHand(false);
                        break;

                    case 3:
                        // Choosing hand sort redraws only when sortHand was off before.
                        update = !settings.isSortHand();
                        settings.setNewItemsFirst(false);
                        settings.setSortAZ(false);
                        settings.setSortHand(true);
                        break;
                }
                if (update)
                    refreshListener.refreshUi();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // position of checked items
        spinnerChecked.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                boolean update = false;
                // Each case writes a fixed set of the three checked-item flags, matching the
                // mapping used to seed this spinner, and redraws only if a flag differs from its
                // target.
                switch (position) {

                    case 0:
                        update = settings.isCheckedFirst() || !settings.isCheckedLastNew() || settings.isCheckedMerge();
                        settings.setCheckedFirst(false);
                        settings.setCheckedLastNew(true);
                        settings.setCheckedMerge(false);
                        break;

                    case 1:
                        update = !settings.isCheckedFirst() || settings.isCheckedLastNew() || settings.isCheckedMerge();
                        settings.setCheckedFirst(true);
                        settings.setCheckedLastNew(false);
                        settings.setCheckedMerge(false);
                        break;

                    case 2:
                        update = settings.isCheckedFirst() || settings.isCheckedLastNew() || settings.isCheckedMerge();
                        settings.setCheckedFirst(false);
                        settings.setCheckedLastNew(false);
                        settings.setCheckedMerge(false);
                        break;

                    case 3:
                        // Case 3 redraws only when checkedMerge was off; changes to the other two
                        // flags alone do not trigger a redraw here.
                        update = !settings.isCheckedMerge();
                        settings.setCheckedFirst(false);
                        settings.setCheckedLastNew(true);
                        settings.setCheckedMerge(true);
                        break;
                }
                if (update)
                    refreshListener.refreshUi();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // shake action
        spinnerShake.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Shake settings change no visible content, so no redraw is requested.
                switch (position) {

                    case 0:
                        settings.setShakeDelete(true);
                        settings.setShakeExpandCollapse(false);
                        break;

                    case 1:
                        settings.setShakeDelete(false);
                        settings.setShakeExpandCollapse(true);
                        break;

                    case 2:
                        settings.setShakeDelete(false);
                        settings.setShakeExpandCollapse(false);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Old counter
        spinnerOldCounter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                boolean refresh = false;
                switch (position) {
                    case 0:
                        refresh = settings.isOldCounter();
                        settings.setOldCounter(false);
                        break;
                    case 1:
                        refresh = !settings.isOldCounter();
                        settings.setOldCounter(true);
                        break;
                }
                // The redraw is posted 250 ms later and only when the stored flag actually
                // flipped.
                if (refresh) {
                    new Handler().postDelayed(refreshListener::refreshUi, 250);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // show price
        spinnerPrice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                boolean update = false;
                switch (position) {
                    case 0:
                        // Case 0 keeps unbought prices on and all prices off; case 1 turns both
                        // off.
                        update = !settings.isShowUnboughtPrice() || settings.isShowAllPrice();
                        settings.setShowUnboughtPrice(true);
                        settings.setShowAllPrice(false);
                        break;
                    case 1:
                        update = settings.isShowUnboughtPrice() || settings.isShowAllPrice();
                        settings.setShowUnboughtPrice(false);
                        settings.setShowAllPrice(false);
                        break;
                    case 2:
                        // Case 2 sets showAllPrice and leaves showUnboughtPrice as it was, and it
                        // redraws only if showAllPrice was off.
                        update = !settings.isShowAllPrice();
                        settings.setShowAllPrice(true);
                        break;
                }
                if (update) {
                    new Handler().postDelayed(refreshListener::refreshUi, 250);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // delete items
        CompoundButton.OnCheckedChangeListener switchDeleteOnCheckedChangeListener = (buttonView, isChecked) -> {
            // Swipe deletion changes no visible content, so no redraw is requested.
            settings.setSwipeDelete(isChecked);
        };
        // first letter upper case
        CompoundButton.OnCheckedChangeListener switchCapitalOnCheckedChangeListener = (buttonView, isChecked) -> {
            settings.setCapitalItems(isChecked);
            // Capitalisation changes how item text is shown, so a redraw is posted 250 ms later.
            new Handler().postDelayed(refreshListener::refreshUi, 250);
        };

        CompoundButton.OnCheckedChangeListener switchSmallPlusOnCheckedChangeListener = (buttonView, isChecked) -> {
            settings.setSmallPlus(isChecked);
            // Toggling the small plus calls onDisplayChanged at once instead of refreshUi.
            refreshListener.onDisplayChanged();
        };

        // Animate touch
        CompoundButton.OnCheckedChangeListener switchAnimateTouchOnCheckedChangeListener = (buttonView, isChecked) -> {
            settings.setAnimateTouch(isChecked);
        };

        // Show comments
        CompoundButton.OnCheckedChangeListener switchShowCommentsOnCheckedChangeListener = (buttonView, isChecked) -> {
            settings.setShowComments(isChecked);
            new Handler().postDelayed(refreshListener::refreshUi, 250);
        };

        // Individual prices
        CompoundButton.OnCheckedChangeListener switchIndividualPricesOnCheckedChangeListener = (buttonView, isChecked) -> {
            settings.setIndividualPrices(isChecked);
            new Handler().postDelayed(refreshListener::refreshUi, 250);
        };

        // Display grand total
        CompoundButton.OnCheckedChangeListener switchShowGrandTotalOnCheckedChangeListener = (buttonView, isChecked) -> {
            settings.setShowGrandTotal(isChecked);
            // Turning the grand total off calls onItemsHidden at once, while turning it on posts a
            // delayed refreshUi.
            if (!isChecked) {
                refreshListener.onItemsHidden();
            } else {
                new Handler().postDelayed(refreshListener::refreshUi, 250);
            }
        };

        // Display Send list to all
        CompoundButton.OnCheckedChangeListener switchShowSendAllOnCheckedChangeListener = (buttonView, isChecked) -> {
            settings.setShowSendAll(isChecked);
        };

        // Only delete checked items in category
        CompoundButton.OnCheckedChangeListener switchShowDelCheckedCatOnCheckedChangeListener = (buttonView, isChecked) -> {
            settings.setShowDelCheckedCat(isChecked);
            new Handler().postDelayed(refreshListener::refreshUi, 250);
        };

        // Display Suggestions
        CompoundButton.OnCheckedChangeListener switchShowSuggestionsOnCheckedChangeListener = (buttonView, isChecked) -> {
            settings.setShowSuggestions(isChecked);
        };

        SwitchCompat switchDelete = view.findViewById(R.id.switch_delete);
        SwitchCompat switchCapital = view.findViewById(R.id.switch_capital);
        SwitchCompat switchSmallPlus = view.findViewById(R.id.switch_small_plus);
        SwitchCompat switchAnimateTouch = view.findViewById(R.id.switch_animate_touch);
        SwitchCompat switchShowComments = view.findViewById(R.id.switch_show_comments);
        SwitchCompat switchIndividualPrices = view.findViewById(R.id.switch_individual_prices);
        SwitchCompat switchShowGrandTotal = view.findViewById(R.id.switch_show_grand_total);
        SwitchCompat switchShowSendAll = view.findViewById(R.id.switch_show_send_all);
        SwitchCompat switchShowDelCheckedCat = view.findViewById(R.id.switch_show_del_checked_cat);
        SwitchCompat switchShowSuggestions = view.findViewById(R.id.switch_show_suggestions);

        // Seeds every switch before any listener is attached below, so these calls write nothing
        // and trigger no redraw.
        switchDelete.setChecked(settings.isSwipeDelete());
        switchCapital.setChecked(settings.isCapitalItems());
        switchSmallPlus.setChecked(settings.isSmallPlus());
        switchAnimateTouch.setChecked(settings.isAnimateTouch());
        switchShowComments.setChecked(settings.isShowComments());
        switchIndividualPrices.setChecked(settings.isIndividualPrices());
        switchShowGrandTotal.setChecked(settings.isShowGrandTotal());
        switchShowSendAll.setChecked(settings.isShowSendAll());
        switchShowDelCheckedCat.setChecked(settings.isShowDelCheckedCat());
        switchShowSuggestions.setChecked(settings.isShowSuggestions());

        // Listeners are attached only after seeding, so from here on each toggle stores its new
        // value.
        switchDelete.setOnCheckedChangeListener(switchDeleteOnCheckedChangeListener);
        switchCapital.setOnCheckedChangeListener(switchCapitalOnCheckedChangeListener);
        switchSmallPlus.setOnCheckedChangeListener(switchSmallPlusOnCheckedChangeListener);
        switchAnimateTouch.setOnCheckedChangeListener(switchAnimateTouchOnCheckedChangeListener);
        switchShowComments.setOnCheckedChangeListener(switchShowCommentsOnCheckedChangeListener);
        switchIndividualPrices.setOnCheckedChangeListener(switchIndividualPricesOnCheckedChangeListener);
        switchShowGrandTotal.setOnCheckedChangeListener(switchShowGrandTotalOnCheckedChangeListener);
        switchShowSendAll.setOnCheckedChangeListener(switchShowSendAllOnCheckedChangeListener);
        switchShowDelCheckedCat.setOnCheckedChangeListener(switchShowDelCheckedCatOnCheckedChangeListener);
        switchShowSuggestions.setOnCheckedChangeListener(switchShowSuggestionsOnCheckedChangeListener);

        // Opens the suggestions dialog for this context, passing null and 0 together with the
        // shared repository.
        descriptionTextView.setOnClickListener(v -> SuggestionsDialogs.showSuggestions(context, null, 0, settings));

        // Closes the dialog 200 ms after the tap instead of at once.
        cancelImageView.setOnClickListener(v -> new Handler().postDelayed(alertDialog::cancel, 200));
    }

    /**
     * Callbacks through which both dialogs ask their host to react to stored setting changes; the
     * dialogs only call them and never redraw anything themselves.
     */
    public interface RefreshUiListener {
        /**
         * Called after most setting changes, either at once or posted with a delay.
         */
        void refreshUi();
        /**
         * Called when a theme is picked, just before refreshUi.
         */
        void onThemeChanged();
        /**
         * Called only when the small plus switch is toggled.
         */
        void onDisplayChanged();
        /**
         * Called only when the grand total switch is turned off.
         */
        void onItemsHidden();
    }
}
