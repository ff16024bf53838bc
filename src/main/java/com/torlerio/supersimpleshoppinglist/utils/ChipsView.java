/*
 * A vertical layout that puts a FlowLayout of chip views above a single-line EditText. A
 * TextWatcher splits typed text at commas, passes each piece to addChip, and puts back only what
 * follows the last comma. Text without a comma goes to the listener as plain typing. addChip keeps
 * the chips list and the FlowLayout in step, and each chip's click handler removes that pair
 * again.
 */
package com.torlerio.supersimpleshoppinglist.utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlerio.supersimpleshoppinglist.FlowLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The add-item field: the names entered so far as chips above an EditText. A comma typed in the
 * EditText turns the text before it into a chip; tapping a chip removes it.
 */
public class ChipsView extends LinearLayout {

    public interface ChipsListener {
        void onChipAdded(Chip chip);

        void onChipRemoved(Chip chip);

        void onTextChanged(CharSequence text);
    }

    public static class Chip {
        private final String text;

        Chip(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * Kept in the same order as the chip views in chipsLayout; getChips joins names from this
     * list.
     */
    private final List<Chip> chips = new ArrayList<>();
    private final FlowLayout chipsLayout;
    private final EditText editText;
    /**
     * May be null; every callback below checks for null first.
     */
    private ChipsListener chipsListener;

    public ChipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        chipsLayout = new FlowLayout(context);
        editText = new EditText(context);
        editText.setSingleLine(true);
        addView(chipsLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // Taking the last comma means pasted text such as "milk,eggs,br" makes the chips
                // milk and eggs and leaves "br" in the field.
                int comma = text.lastIndexOf(',');
                if (comma > -1) {
                    for (String name : text.substring(0, comma).split(",")) {
                        addChip(name);
                    }
                    // Setting the text fires afterTextChanged again, but the remainder holds no
                    // comma, so that pass only reports it through onTextChanged.
                    editText.setText(text.substring(comma + 1));
                    // Returning keeps the comma-bearing text from reaching the listener, which
                    // sees the remainder through the nested call instead.
                    return;
                }
                if (chipsListener != null) {
                    chipsListener.onTextChanged(text);
                }
            }
        });
    }

    public void setChipsListener(ChipsListener chipsListener) {
        this.chipsListener = chipsListener;
    }

    public EditText getEditText() {
        return editText;
    }

    /**
     * Blank names make no chip.
     */
    public void addChip(String name) {
        String text = name.trim();
        if (text.isEmpty()) {
            return;
        }
        TextView view = new TextView(getContext());
        // The view shows the name with two spaces and a cross mark, while the Chip keeps only the
        // trimmed name.
        view.setText(text + "  \u2715");
        int padding = Utils.dpToPx(6, getContext());
        view.setPadding(padding, padding, padding, padding);
        Chip chip = new Chip(text);
        // The handler captures this chip and view, so a tap removes exactly this pair even when
        // another chip has the same name.
        view.setOnClickListener(v -> {
            chips.remove(chip);
            chipsLayout.removeView(view);
            if (chipsListener != null) {
                chipsListener.onChipRemoved(chip);
            }
        });
        chips.add(chip);
        chipsLayout.addView(view, new FlowLayout.LayoutParams(padding, padding));
        if (chipsListener != null) {
            chipsListener.onChipAdded(chip);
        }
    }

    /**
     * The chips' names joined by commas.
     */
    public String getChips() {
        List<String> names = new ArrayList<>();
        for (Chip chip : chips) {
            names.add(chip.getText());
        }
        return TextUtils.join(",", names);
    }
}
