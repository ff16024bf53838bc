/*
 * Shows a marketing promo from an in-app message JSON and follows it through a purchase. A
 * listener records every callback with a prefix, and the message is checked to be a promo rather
 * than a modal. The dialog is shown and its placeholder texts are checked, then the promo button
 * is clicked and the purchase reported. The final check expects prepare, purchase and the
 * message's on_shown_event in that order, with the dialog removed.
 */
package io.torverel.marketing.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MM_MarketingPromoTest {

    /**
     * The product id has surrounding spaces and is expected trimmed to premium_yearly in the
     * callbacks. {PROMO_SAVINGS} takes discountPercentage 40, and {PROMO_DAYS_FREE}, which no
     * field here supplies, renders as 0.
     */
    private static final String MESSAGE = "{\"name\":\"Maple Media Marketing Promo\",\"id\":\"spring\","
            + "\"campaignName\":\"Spring sale\",\"on_shown_event\":\"promo_closed\","
            + "\"promoProduct\":{\"androidProductId\":\" premium_yearly \",\"discountPercentage\":40},"
            + "\"title\":{\"text\":\"Go premium\",\"color\":\"#212121\"},"
            + "\"features\":[{\"title\":\"No ads\",\"subtitle\":\"Lists only\",\"image\":{\"url\":\"\"}}],"
            + "\"promoTitle\":{\"text\":\"Save {PROMO_SAVINGS}%\",\"color\":\"#FFFFFF\",\"backgroundColor\":\"#D1213B\"},"
            + "\"promoButton\":{\"action\":\"openPaymentTray\",\"text\":\"Try {PROMO_DAYS_FREE} days free\"}}";

    @Test
    public void promoFromInAppMessageOffersItsProduct() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<String> events = new ArrayList<>();
        // Each callback is tagged with its own prefix, so the single ordered list at the end tells
        // them apart.
        MM_MarketingPromo.INSTANCE.registerEventsListener(new MM_MarketingPromo.EventsListener() {
            @Override public void emitIvoryEvent(String eventName) { events.add("ivory:" + eventName); }
            @Override public void onPreparePurchase(String productId) { events.add("prepare:" + productId); }
            @Override public void onPurchase(String productId) { events.add("purchase:" + productId); }
            @Override public void onRestorePurchase() { events.add("restore"); }
        });
        assertFalse(MM_MarketingPromo.INSTANCE.shouldShowMarketingModal(MESSAGE));
        assertTrue(MM_MarketingPromo.INSTANCE.shouldShowMarketingPromo(MESSAGE));

        MM_MarketingPromo.INSTANCE.showMarketingPromo(activity, MESSAGE);
        // Idling runs the fragment transaction, so the dialog exists before it is looked up by
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment promo = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("MarketingPromoDialogFragment");
        assertTrue(promo.getDialog().isShowing());
        assertEquals("Go premium", ((TextView) promo.getDialog().findViewById(R.id.title_text)).getText().toString());
        assertEquals("Save 40%", ((TextView) promo.getDialog().findViewById(R.id.promo_title_text)).getText().toString());
        assertEquals("Try 0 days free", ((TextView) promo.getDialog().findViewById(R.id.promo_button_text)).getText().toString());

        promo.getDialog().findViewById(R.id.promo_button).performClick();
        MM_MarketingPromo.INSTANCE.productPurchased("premium_yearly");
        // Idling again lets the dismissal run, so the isAdded check sees the dialog removed.
        shadowOf(Looper.getMainLooper()).idle();
        // promo_closed is the on_shown_event value from the message, expected through
        // emitIvoryEvent after both purchase callbacks.
        assertEquals(List.of("prepare:premium_yearly", "purchase:premium_yearly", "ivory:promo_closed"), events);
        assertFalse(promo.isAdded());
    }
}
