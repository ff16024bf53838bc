/*
 * Shows a dialog for editing one shopping list item, with the fields filled from the item and a
 * spinner of color labels. A change is committed in one of four ways: the OK button updates the
 * item through a repository, picking a different label updates it at once and closes the dialog,
 * the in-layout edit button copies the fields into the item for onSave, and the delete button
 * passes the item to onDelete. Updates go to ListsRepository when the user has no encoded email
 * and to FirebaseRepository otherwise. Every path, and a delayed task after showing, repaints a
 * theme-dependent layer of mainLayout's background with the item's color.
 */
package com.torlerio.supersimpleshoppinglist.dialogs;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.torlerio.supersimpleshoppinglist.R;
import com.torlerio.supersimpleshoppinglist.adapter.LabelsSpinnerAdapter;
import com.torlerio.supersimpleshoppinglist.ads.AdsManager;
import com.torlerio.supersimpleshoppinglist.data.FirebaseRepository;
import com.torlerio.supersimpleshoppinglist.data.ListsRepository;
import com.torlerio.supersimpleshoppinglist.data.SettingsRepository;
import com.torlerio.supersimpleshoppinglist.data.UserDataRepository;
import com.torlerio.supersimpleshoppinglist.model.ShoppingListItem;
import com.torlerio.supersimpleshoppinglist.model.User;
import com.torlerio.supersimpleshoppinglist.utils.Utils;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Locale;

public class EditItemDialog {

    /**
     * Callbacks the dialog drives: onSave comes from the edit button, onDelete from the delete
     * button, onColorChangedLocal from any local update, and onColorChangedRemote only when a
     * label change is sent to FirebaseRepository.
     */
    public interface Listener {
        void onSave(ShoppingListItem item);
        void onDelete(ShoppingListItem item);
        void onColorChangedLocal(int oldColor, int newColor);
        void onColorChangedRemote(int oldColor, int newColor);
    }

    /**
     * mainLayout's background must be a LayerDrawable whose layer 1 (theme 0) or layer 0 (any
     * other theme) is a GradientDrawable, because every repaint casts it that way. item.getColor()
     * is one-based, and every color array is indexed with it minus 1.
     */
    public static void showEditItemDialog(Context context, ListsRepository listsRepository, SettingsRepository settingsRepository,
                                   UserDataRepository userDataRepository, FirebaseRepository firebaseRepository,
                                   ShoppingListItem item, LinearLayout mainLayout,
                                   boolean allColors, boolean fancyColors, Listener listener ) {

        final AlertDialog.Builder dialogEdit = new AlertDialog.Builder(context,
                R.style.AlertDialogStyle);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View editItemView = layoutInflater.inflate(R.layout.edit_item_layout, null);
        final EditText txtDialogItemName = editItemView.findViewById(R.id.txtDialogItemName);
        Spinner spinnerLabels = editItemView.findViewById(R.id.spinnerLabels);
        TextView txtDialogItemCommentOwner = editItemView.findViewById(R.id.txtDialogItemCommentOwner);
        EditText txtDialogItemComment = editItemView.findViewById(R.id.txtDialogItemComment);
        final EditText txtDialogItemQuantity = editItemView.findViewById(R.id.txtDialogItemQuantity);
        TextInputLayout layoutTxtDialogItemPrice = editItemView.findViewById(
                R.id.layoutTxtDialogItemPrice);
        final EditText txtDialogItemPrice = editItemView.findViewById(R.id.txtDialogItemPrice);
        final Button btnDialogEditItem = editItemView.findViewById(R.id.btnDialogEditItem);
        final Button btnDialogDeleteItem = editItemView.findViewById(R.id.btnDialogDeleteItem);

        dialogEdit.setView(editItemView).setNegativeButton(R.string.abc_action_cancel,
                (dialogEdit_, id) -> {
                    // Cancel leaves the item unchanged; it only reports the click to AdsManager
                    // when ads apply.
                    if (AdsManager.shouldShowAds(context)) {
                        AdsManager.notifyEditItemDialogClicked();
                    }
                }).setPositiveButton(R.string.dialog_ok, (dialogEdit_, id) -> {
                    String itemName = txtDialogItemName.getText().toString().trim();
                    String itemComment = txtDialogItemComment.getText().toString().trim();
                    String aux = txtDialogItemQuantity.getText().toString().trim();
                    // An empty quantity field means 1 and an empty price field means 0. A
                    // non-empty price goes through Utils.parseFloatSafe with the current price as
                    // its second argument.
                    int itemQuantity = aux.isEmpty() ? 1 : Integer.parseInt(aux);
                    aux = txtDialogItemPrice.getText().toString().trim();
                    float itemPrice = aux.isEmpty() ? 0F : Utils.parseFloatSafe(aux, item.getPrice());
                    // A blank name keeps the old name. Names over 100 characters and comments over
                    // 200 characters are cut, so a 130-character name keeps its first 100.
                    itemName = itemName.isEmpty() ? item.getItemName() : itemName;
                    itemName = itemName.length() > 100 ? itemName.substring(0, 100)
                            : itemName;
                    itemComment = itemComment.length() > 200
                            ? itemComment.substring(0, 200) : itemComment;
                    // The stored values are taken before any update, so the comparison below and
                    // the old color given to onColorChangedLocal describe the item's previous
                    // state.
                    int aux1 = item.getColor();
                    String auxs = item.getComment();
                    int auxi = item.getQuantity();
                    float auxf = item.getPrice();
                    aux = itemName;
                    // The spinner position indexes getColorOrder(), which holds zero-based color
                    // indexes; adding 1 gives the one-based color stored on items. For example,
                    // position 0 with getColorOrder()[0] == 3 gives color 4.
                    int newColor = listsRepository.getColorOrder()[spinnerLabels.getSelectedItemPosition()]
                            + 1;

                    // Nothing is written unless the name, color, comment, quantity or price
                    // differs; otherwise only the ads notification runs.
                    if (!aux.equals(item.getItemName()) || aux1 != newColor ||
                            !auxs.equals(itemComment) || auxi != itemQuantity
                            || auxf != itemPrice) {

                        // Without an encoded email the change stays in ListsRepository, and the
                        // listener hears the old and new color even when they are equal. With one,
                        // the change goes to FirebaseRepository and no listener method is called
                        // here.
                        if (!userDataRepository.hasEncodedEmail()) {
                            listsRepository.updateItem(item, aux, newColor,
                                    itemComment, itemQuantity, itemPrice, false);
                            listener.onColorChangedLocal(aux1, newColor);
                        } else {
                            firebaseRepository.updateItem(item, aux, newColor,
                                    itemComment, itemQuantity, itemPrice, false);
                        }

                        Animation animation = AnimationUtils.loadAnimation(context, R.anim.saveitem_anim);
                        mainLayout.startAnimation(animation);

                        // The tinted layer is layer 1 under theme 0 and layer 0 under any other
                        // theme.
                        GradientDrawable gradientDrawable;
                        if (settingsRepository.getTheme() == 0) {
                            gradientDrawable =
                                    (GradientDrawable)
                                            ((LayerDrawable) mainLayout.getBackground())
                                                    .getDrawable(1);
                        } else {
                            gradientDrawable =
                                    (GradientDrawable)
                                            ((LayerDrawable) mainLayout.getBackground())
                                                    .getDrawable(0);
                        }

                        // Bought items take their shade from getBoughtColors() and other items
                        // from getColors(), both indexed by the one-based color minus 1.
                        if (!item.isBought())
                            gradientDrawable.setColor(listsRepository.getColors()[item.getColor()-1]);
                        else
                            gradientDrawable.setColor(listsRepository.getBoughtColors()[item.getColor()-1]);

                        if (AdsManager.shouldShowAds(context))
                            AdsManager.notifyEditItemDialogClicked();
                    } else if (AdsManager.shouldShowAds(context))
                        AdsManager.notifyEditItemDialogClicked();
                });

        final AlertDialog dialog = dialogEdit.show();

        // Half a second after the dialog is shown, the same layer is repainted with the item's
        // color, using the same theme and bought rules as the OK path.
        new Handler().postDelayed(() -> {
            GradientDrawable gradientDrawable;
            if (settingsRepository.getTheme() == 0) {
                gradientDrawable =
                        (GradientDrawable) ((LayerDrawable) mainLayout.getBackground())
                                .getDrawable(1);
            } else {
                gradientDrawable =
                        (GradientDrawable) ((LayerDrawable) mainLayout.getBackground())
                                .getDrawable(0);
            }
            if (!item.isBought())
                gradientDrawable.setColor(listsRepository.getColors()[item.getColor() - 1]);
            else
                gradientDrawable.setColor(listsRepository.getBoughtColors()[item.getColor() - 1]);
        }, 500);

        txtDialogItemName.setText(item.getItemName());
        // The cursor is placed at the end of the name, except for names of 100 characters or more.
        if (item.getItemName().length()<100)
            txtDialogItemName.setSelection(item.getItemName().length());

        txtDialogItemComment.setText(item.getComment());
        txtDialogItemQuantity.setText(String.valueOf(item.getQuantity()));
        String auxs = context.getString(R.string.price_hint);
        // The price hint gains the currency symbol in parentheses for any currency code whose
        // length is not 1.
        if (settingsRepository.getCurrencyCode().length() != 1)
            auxs = auxs + " (" + Utils.getCurrencySymbol(settingsRepository.getCurrencyCode()) + ")";
        layoutTxtDialogItemPrice.setHint(auxs);

        // A zero or negative price leaves the field empty so the hint shows. Prices above 0.05 get
        // two decimals and smaller positive prices get five, so 0.012 shows as 0.01200 in the
        // default locale's number format.
        if (item.getPrice() > 0F) {
            if (item.getPrice() > 0.05) {
                txtDialogItemPrice.setText(String.format(Locale.getDefault(), "%.2f",
                        item.getPrice()));
            } else {
                txtDialogItemPrice.setText(String.format(Locale.getDefault(), "%.5f",
                        item.getPrice()));
            }
        }

        spinnerLabels.setAdapter(new LabelsSpinnerAdapter(context, listsRepository,
                allColors, fancyColors));
        // This loop finds the spinner position whose getColorOrder() entry equals the item's
        // zero-based color. For example, color 3 matches the position that holds 2.
        int selection = 0;
        while (
                selection < listsRepository.getColorOrder().length
                        && item.getColor() - 1 != listsRepository.getColorOrder()[selection]
        ) {
            selection ++;
        }
        spinnerLabels.setSelection(selection);

        // The color preview box gets the item's color as its fill and a 2-pixel stroke in
        // colorEmpty.
        GradientDrawable auxg = (GradientDrawable) ((LinearLayout)
                editItemView.findViewById(R.id.layoutEditItemColor))
                .getBackground();
        auxg.setColor(listsRepository.getColors()[item.getColor()-1]);
        auxg.setStroke(2, ContextCompat.getColor(context,
                R.color.colorEmpty));

        // For a signed-in user looking at someone else's item, the owner's name is shown. It is
        // read first from the cached shared users for this color (the list at color minus 1, keyed
        // by owner). If it is not cached, loadOwnerData fetches it and its callback fills in the
        // text later.
        if (userDataRepository.hasEncodedEmail() &&
                !item.getOwner().equals(userDataRepository.getUserId())) {
            User u = firebaseRepository.getSharedWithUsers().get(item.getColor() - 1)
                    .get(item.getOwner());
            if (u != null) {
                txtDialogItemCommentOwner.setText("("
                        + context.getString(R.string.item_owner) + " "
                        + u.getName() + ")");
                txtDialogItemCommentOwner.setVisibility(View.VISIBLE);
            } else {
                txtDialogItemCommentOwner.setVisibility(View.VISIBLE);
                firebaseRepository.loadOwnerData(item.getOwner(),
                        user -> {
                    txtDialogItemCommentOwner.setText("("
                            + context.getString(R.string.item_owner) + " "
                            + user.getName() + ")");
                    // The callback must return a value, and it returns null.
                    return null;
                });
            }
        }

        // The listener is attached after setSelection. When the initial position matches the
        // item's color, the check below finds no change and nothing happens.
        spinnerLabels.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int newColor = listsRepository.getColorOrder()[spinnerLabels.getSelectedItemPosition()] + 1;
                int oldColor = item.getColor();
                // A different label commits at once. Both buttons are disabled and the dialog is
                // cancelled, then the current field values are saved with the new color and true
                // as the last argument.
                if (oldColor != newColor) {
                    btnDialogEditItem.setEnabled(false);
                    btnDialogDeleteItem.setEnabled(false);

                    dialog.cancel();

                    String itemName = txtDialogItemName.getText().toString();
                    String itemComment = txtDialogItemComment.getText().toString().trim();
                    String aux = txtDialogItemQuantity.getText().toString().trim();
                    int itemQuantity = aux.isEmpty() ? 1 : Integer.parseInt(aux);
                    aux = txtDialogItemPrice.getText().toString().trim();
                    float itemPrice = aux.isEmpty() ? 0F : Utils.parseFloatSafe(aux, item.getPrice());
                    // Unlike the OK path, the name is trimmed only for the blank check, so spaces
                    // around a non-blank name are kept.
                    itemName = itemName.trim().isEmpty() ? item.getItemName() : itemName;
                    itemName = itemName.length() > 100 ? itemName.substring(0, 100) : itemName;
                    itemComment = itemComment.length() > 200 ? itemComment.substring(0, 200)
                            : itemComment;

                    if (!userDataRepository.hasEncodedEmail()) {
                        listsRepository.updateItem(item, itemName,
                                                newColor, itemComment, itemQuantity, itemPrice, true);
                        // The local listener call waits 150 ms, while the remote call below
                        // happens immediately.
                        Handler handler = new Handler();
                        handler.postDelayed(() ->
                                listener.onColorChangedLocal(oldColor, newColor), 150);
                    } else {
                        firebaseRepository.updateItem(item, itemName,
                                newColor, itemComment, itemQuantity, itemPrice, true);
                        listener.onColorChangedRemote(oldColor, newColor);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        // The edit button calls no repository. It repaints the background with the item's current
        // color, copies the name, comment, quantity and price into the item (the color is left as
        // it is), and leaves saving to onSave.
        btnDialogEditItem.setOnClickListener(view -> {
            dialog.cancel();

            int position;
            if (settingsRepository.getTheme() == 0) {
                position = 1;
            } else {
                position = 0;
            }
            ((GradientDrawable) ((LayerDrawable) mainLayout.getBackground())
                    .getDrawable(position)).setColor(
                    listsRepository.getColors()[item.getColor() - 1]);

            String itemName = txtDialogItemName.getText().toString();
            String itemComment = txtDialogItemComment.getText().toString().trim();
            String aux = txtDialogItemQuantity.getText().toString().trim();
            int itemQuantity = aux.isEmpty() ? 1 : Integer.parseInt(aux);
            aux = txtDialogItemPrice.getText().toString().trim();
            float itemPrice = aux.isEmpty() ? 0F : Utils.parseFloatSafe(aux, item.getPrice());
            itemName = itemName.trim().isEmpty() ? item.getItemName() : itemName;
            itemName = itemName.length() > 100 ? itemName.substring(0, 100) : itemName;
            itemComment = itemComment.length() > 200 ? itemComment.substring(0, 200)
                    : itemComment;

            item.setItemName(itemName);
            item.setComment(itemComment);
            item.setQuantity(itemQuantity);
            item.setPrice(itemPrice);
            listener.onSave(item);
        });

        // Delete closes the dialog, restores the background color and leaves the removal itself to
        // onDelete.
        btnDialogDeleteItem.setOnClickListener(view -> {
            dialog.cancel();
            int position;
            if (settingsRepository.getTheme() == 0) {
                position = 1;
            } else {
                position = 0;
            }
            ((GradientDrawable) ((LayerDrawable) mainLayout.getBackground())
                    .getDrawable(position)).setColor(
                    listsRepository.getColors()[item.getColor() - 1]);
            listener.onDelete(item);
        });
    }
}
