/*
 * Manages the user's autocomplete suggestions in dialogs backed by SettingsRepository.
 * showSuggestions either builds a new dialog with an input, an add button and a list, or, when
 * handed an existing ListView, only refreshes that list. Each add or remove saves the items and
 * calls it again with the same list to redraw. The Clear button goes through
 * showClearConfirmation, whose No answer opens a fresh suggestions dialog.
 */
package com.torlerio.supersimpleshoppinglist.dialogs;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.torlerio.supersimpleshoppinglist.R;
import com.torlerio.supersimpleshoppinglist.data.SettingsRepository;
import com.torlerio.supersimpleshoppinglist.utils.Utils;

import java.text.Collator;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;

public class SuggestionsDialogs {
    /**
     * Yes replaces the stored suggestions with an empty list. No opens the suggestions dialog
     * again, because pressing its Clear button dismissed it.
     */
    public static void showClearConfirmation(Context context, SettingsRepository settingsRepository) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(context.getResources().getString(R.string.clear_autocomplete_text) + "?")
                .setPositiveButton(R.string.text_yes, (dialog, which) -> {
                    Utils.showToast(context, context.getString(R.string.toast_autocomplete_cleared));
                    settingsRepository.setAutocompleteItems(new LinkedList<>());
                })
                .setNegativeButton(R.string.text_no, (dialog, which) -> {
                    showSuggestions(context, null, 0, settingsRepository);
                });
        builder.show();
    }

    /**
     * A null list means a new dialog is opened; otherwise the given list is refreshed in place and
     * scrolled to selected. The suggestions are read once here, and all rows built below share
     * that list.
     */
    public static void showSuggestions(Context context,
                                       ListView list,
                                       int selected,
                                       SettingsRepository settingsRepository) {
        boolean update;
        AutoCompleteTextView AutocompleteText;
        ListView listView;
        LinkedList<String> autocomplete = settingsRepository.getAutocompleteItems();

        if (list == null) {
            View view;
            update = false;

            final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.edit_autocomplete, null);

            ImageView add_autocomplete = view.findViewById(R.id.add);
            // mutate() gives this button background its own drawable state, so the green tint does
            // not carry over to other views using the same drawable.
            Drawable add_icon = add_autocomplete.getBackground().mutate();
            add_icon.setColorFilter(ContextCompat.getColor(context, R.color.greenBtn), PorterDuff.Mode.SRC_ATOP);

            AutocompleteText = view.findViewById(R.id.input);
            listView = view.findViewById(R.id.sharedUsersList);
            View listEmpty = inflater.inflate(R.layout.list_item_empty, null, false);
            View listEmptyBottom = inflater.inflate(R.layout.empty_bottom, null, false);
            listView.addHeaderView(listEmpty);
            listView.addFooterView(listEmptyBottom);

            builder.setTitle(R.string.pref_autocomplete)
                    .setView(view)
                    .setCancelable(true)
                    .setNeutralButton(R.string.button_clear, (dialog, which) -> {
                        showClearConfirmation(context, settingsRepository);
                    })
                    .setNegativeButton(R.string.text_cancel, null);

            AlertDialog dialog = builder.create();
            dialog.show();

            add_autocomplete.setOnClickListener(view2 -> {
                String text = AutocompleteText.getText().toString();
                if (!text.isEmpty()) {
                    // Appends to a copy of the stored list with line breaks flattened to spaces,
                    // saves it, then redraws this dialog's list before clearing the input.
                    LinkedList<String> items = new LinkedList<>(settingsRepository.getAutocompleteItems());
                    items.add(text.replaceAll("\n", " "));
                    settingsRepository.setAutocompleteItems(items);
                    showSuggestions(context, listView, 0, settingsRepository);
                    AutocompleteText.setText("");
                }
            });
        }
        else {
            listView = list;
            update = true;
        }

        // With no suggestions the list is hidden and no adapter is set.
        if (autocomplete.isEmpty()) {
            listView.setVisibility(View.GONE);
            return;
        }
        else {
            listView.setVisibility(View.VISIBLE);
        }

        ListView finalList = listView;

        // PRIMARY strength compares base letters only, so 'apple', 'Apple' and 'äpple' sort
        // together regardless of case or accents; the sort reorders the list read above.
        Collator c = Collator.getInstance(Locale.getDefault());
        c.setStrength(Collator.PRIMARY);
        Collections.sort(autocomplete, c);

        final String[] items = autocomplete.toArray(new String[0]);

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                context,
                R.layout.edit_list_item,
                R.id.title,
                items) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                final View view = super.getView(position, convertView, parent);

                final String itemText = items[position];
                TextView titleText = view.findViewById(R.id.title);

                titleText.setText(itemText);

                View btnRemove = view.findViewById(R.id.removeAccess);

                // The first row's removeAccess view is hidden; INVISIBLE keeps its space in the
                // layout.
                if (position == 0)
                    btnRemove.setVisibility(View.INVISIBLE);
                else
                    btnRemove.setVisibility(View.VISIBLE);

                // Long-pressing a row copies its text into the dialog's input, found through the
                // list's parent view, and raises the keyboard; the cursor moves to the end only
                // for texts under 100 characters.
                view.setOnLongClickListener(v -> {
                    AutoCompleteTextView AutocompleteText2;
                    View dialog = (View) finalList.getParent();
                    View layoutTop = dialog.findViewById(R.id.input);
                    AutocompleteText2 = layoutTop.findViewById(R.id.input);
                    AutocompleteText2.setText(itemText);
                    AutocompleteText2.requestFocus();
                    if (itemText.length() < 100) {
                        AutocompleteText2.setSelection(itemText.length());
                    }
                    InputMethodManager imm = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(AutocompleteText2, InputMethodManager.SHOW_IMPLICIT);
                    return true;
                });

                // Removal changes the shared list at once but saves it only when the first
                // animation of the set ends; the redraw is posted 20 ms later and asks to scroll
                // to position - 1, the row above.
                view.findViewById(R.id.btnRemove).setOnClickListener(view2 -> {
                    Utils.removeItem(autocomplete, itemText);

                    AnimationSet removeAnimation = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.list_item_remove);
                    view.startAnimation(removeAnimation);

                    Animation anim = removeAnimation.getAnimations().get(0); //0 for first animation,...
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation arg0) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {
                        }

                        @Override
                        public void onAnimationEnd(Animation arg0) {

                            settingsRepository.setAutocompleteItems(autocomplete);

                            new Handler().postDelayed(() -> {
                                showSuggestions(context, finalList, position - 1, settingsRepository);
                            }, 20);
                        }
                    });
                });
                return view;
            }
        };

        listView.setAdapter(arrayAdapter);

        if (update) {
            listView.setSelection(selected);
        }
    }
}
