/*
 * Shows a promotional upgrade dialog whose icon, title, message, button text and target product id
 * all come from Firebase Remote Config. show() attaches a new instance to the activity's fragment
 * manager. onCreateDialog then reads the config values, builds the view and stores the product id
 * in a field. onClick later passes that stored id to purchaseProduct, which routes it to
 * MainActivity's purchase methods, so the id is only available once onCreateDialog has run.
 */
package com.torlerio.supersimpleshoppinglist;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.torlerio.supersimpleshoppinglist.billing.BillingConstants;
import com.torlerio.supersimpleshoppinglist.utils.DialogUtils;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.squareup.picasso.Picasso;

public class DialogCustomizableUpgrade extends DialogFragment implements View.OnClickListener {

    /**
     * Stays null until onCreateDialog reads it from remote config; purchaseProduct treats null and
     * empty alike and does nothing.
     */
    private String productId;

    public static void show(Activity activity) {
        DialogFragment dFragment = new DialogCustomizableUpgrade();

        // The bundle is empty and nothing in this class reads the arguments back.
        Bundle args = new Bundle();
        dFragment.setArguments(args);

        FragmentManager fm = activity.getFragmentManager();

        // The class's simple name is used as the fragment tag.
        dFragment.show(fm, DialogCustomizableUpgrade.class.getSimpleName());
    }

    public void purchaseProduct(String productId) {
        // A null or empty id returns silently, with no toast, unlike an unknown id.
        if (TextUtils.isEmpty(productId)) return;
        // Purchases only start when the host is MainActivity; any other host makes the tap a
        // no-op.
        if (getActivity() instanceof MainActivity) {
            // In-app product ids take the in-app route and subscription ids the subscription
            // route. In-app ids are checked first, so an id in both is bought in-app.
            if (BillingConstants.getInAppProductIds().contains(productId)) {
                ((MainActivity) getActivity()).startPurchase(productId);
            } else if (BillingConstants.getSubscriptionProductIds().contains(productId)) {
                ((MainActivity) getActivity()).startSubscriptionPurchase(productId);
            } else {
                Toast.makeText(getActivity(), R.string.product_id_not_found, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();

        // Only the upgrade button buys; the close button (iv_close) skips straight to dismiss, and
        // both paths dismiss.
        if (id == R.id.tv_upgrade) {
            purchaseProduct(productId);
        }
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        String saleIcon = firebaseRemoteConfig.getString("sale_dialog_icon");
        String saleTitle = firebaseRemoteConfig.getString("sale_dialog_title");
        String saleMessage = firebaseRemoteConfig.getString("sale_dialog_message");
        String saleBtnText = firebaseRemoteConfig.getString("sale_dialog_btn_text");
        productId = firebaseRemoteConfig.getString("sale_dialog_product_id");

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View rootView = inflater.inflate(R.layout.dialog_customizable_upgrade, null, false);

        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(rootView);
        Window window = dialog.getWindow();
        if (window != null) {
            // A ColorDrawable with colour 0 is fully transparent, so only the inflated layout's
            // own background is visible.
            window.setBackgroundDrawable(new ColorDrawable(0));
        }

        DialogUtils.dismissDialog(dialog);

        View closeButton = rootView.findViewById(R.id.iv_close);
        closeButton.setOnClickListener(this);
        TextView applyButton = rootView.findViewById(R.id.tv_upgrade);
        applyButton.setOnClickListener(this);

        // setBackground exists from API 16 onward; older devices need the deprecated
        // setBackgroundDrawable with the same drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            applyButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.upgrade_customize_button_bg));
        } else {
            applyButton.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.upgrade_customize_button_bg));
        }

        TextView tvSaleTitle = rootView.findViewById(R.id.tv_sale_title);
        TextView tvSaleMessage = rootView.findViewById(R.id.tv_sale_message);
        ImageView ivSaleIcon = rootView.findViewById(R.id.iv_sale_icon);

        tvSaleTitle.setText(saleTitle);
        tvSaleMessage.setText(saleMessage);
        applyButton.setText(saleBtnText);

        // With no icon URL the ImageView is left as the layout defines it instead of being given
        // an empty load request.
        if (!TextUtils.isEmpty(saleIcon)) {
            Picasso.get().load(saleIcon).into(ivSaleIcon);
        }

        // The font is read from assets on every dialog creation; a missing asset makes
        // createFromAsset throw and the dialog fails to build.
        Typeface tfNunitoBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/nunito_bold.ttf");

        tvSaleTitle.setTypeface(tfNunitoBold);
        tvSaleMessage.setTypeface(tfNunitoBold);
        applyButton.setTypeface(tfNunitoBold);

        return dialog;

    }

}
