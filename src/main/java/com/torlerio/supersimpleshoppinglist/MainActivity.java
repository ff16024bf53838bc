/*
 * Runs the main shopping-list screen: it builds up to sixteen colour-coded list cards, reacts to
 * taps, swipes, long presses, shakes and menu actions, and persists every change. Nearly every
 * action checks userDataRepository.hasEncodedEmail() and then goes one of two ways: local mode
 * edits listsRepository and redraws through uiBuilder, and cloud mode hands the change to
 * firebaseRepository. Views are found again by string tags: "cv"+n for a list card, "fl"+n for its
 * item FlowLayout, "icon"+n for its expand arrow, and the item key for each item, where n is the
 * one-based list number. Whether each list is collapsed is stored in a private SharedPreferences
 * file, keyed by the zero-based list index. Owned purchases arrive in onOwnedPurchasesLoaded and
 * fill purchasesBySku, which then drives ad removal and the unlocking of extra colour rows. Saved
 * codes derived from a hash of the device code are checked by matchesCode and the
 * matchesColors*Code methods.
 */
package com.torlerio.supersimpleshoppinglist;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.GestureDetectorCompat;

import com.android.billingclient.api.Purchase;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkResult;
import com.torlerio.supersimpleshoppinglist.ads.AdsManager;
import com.torlerio.supersimpleshoppinglist.ads.BannerAdView;
import com.torlerio.supersimpleshoppinglist.ads.PurchaseCodeUtils;
import com.torlerio.supersimpleshoppinglist.billing.BillingActivity;
import com.torlerio.supersimpleshoppinglist.billing.BillingConstants;
import com.torlerio.supersimpleshoppinglist.billing.UpgradeHelper;
import com.torlerio.supersimpleshoppinglist.cross_promo.CrossPromoActivity;
import com.torlerio.supersimpleshoppinglist.data.DataExporter;
import com.torlerio.supersimpleshoppinglist.data.FirebaseRepository;
import com.torlerio.supersimpleshoppinglist.data.ItemsSortHelper;
import com.torlerio.supersimpleshoppinglist.data.ListsRepository;
import com.torlerio.supersimpleshoppinglist.data.PricesHelper;
import com.torlerio.supersimpleshoppinglist.data.SettingsRepository;
import com.torlerio.supersimpleshoppinglist.data.ShareUtils;
import com.torlerio.supersimpleshoppinglist.data.UndoDeleteItemsHelper;
import com.torlerio.supersimpleshoppinglist.dialogs.AboutDialog;
import com.torlerio.supersimpleshoppinglist.dialogs.AppearanceDialogs;
import com.torlerio.supersimpleshoppinglist.dialogs.EditItemDialog;
import com.torlerio.supersimpleshoppinglist.dialogs.InvitationsDialog;
import com.torlerio.supersimpleshoppinglist.dialogs.RearrangeColorsDialog;
import com.torlerio.supersimpleshoppinglist.dialogs.RearrangeItemsDialog;
import com.torlerio.supersimpleshoppinglist.dialogs.SharingDialog;
import com.torlerio.supersimpleshoppinglist.dialogs.SyncDialog;
import com.torlerio.supersimpleshoppinglist.emailcollection.EmailCollectionHelper;
import com.torlerio.supersimpleshoppinglist.model.ShoppingList;
import com.torlerio.supersimpleshoppinglist.model.ShoppingListItem;
import com.torlerio.supersimpleshoppinglist.model.User;
import com.torlerio.supersimpleshoppinglist.promo.MarketingPromoHelper;
import com.torlerio.supersimpleshoppinglist.trumpet.TrumpetHelper;
import com.torlerio.supersimpleshoppinglist.ui.UiBuilder;
import com.torlerio.supersimpleshoppinglist.utils.Analytics;
import com.torlerio.supersimpleshoppinglist.utils.AppOpenFlowHelper;
import com.torlerio.supersimpleshoppinglist.utils.AppReviewsHelper;
import com.torlerio.supersimpleshoppinglist.utils.ChipsView;
import com.torlerio.supersimpleshoppinglist.utils.IvoryHelper;
import com.torlerio.supersimpleshoppinglist.utils.PermissionUtils;
import com.torlerio.supersimpleshoppinglist.utils.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.torverel.ivorysdk.core.PlatformHelper;
import com.torverel.trumpet.MM_Trumpet;
import com.torverel.trumpet.deeplinks.MM_TrumpetDeeplinksHelper;
import com.torverel.trumpet.ui.carousel.TrumpetCarouselView;

import io.torverel.commons.android.MM_IvoryNotificationsHelper;
import io.torverel.commons.android.MM_UiUtils;
import io.torverel.commons.android.logs.MM_LogsHelper;
import io.torverel.marketing.promo.MM_MarketingPromo;

import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.Triple;

public class MainActivity extends BillingActivity implements MM_Trumpet.EventsListener, MM_MarketingPromo.EventsListener {
    /**
     * Static, so it holds the builder of the most recently created add-item, rearrange-items or
     * rearrange-colours dialog for every instance of this activity.
     */
    static AlertDialog.Builder currentDialogBuilder;
    /**
     * Options menu captured in onCreateOptionsMenu; hideMenuItem and showMenuItem do nothing until
     * it is set.
     */
    private Menu opt;
    /**
     * The footer layout from setupViews; setKeepScreenOn toggles this view's keep-screen-on flag,
     * so it stays null when the footer is missing.
     */
    private ViewGroup rootFrame;
    /**
     * Created in setupViews and released in onDestroy.
     */
    MediaPlayer mediaPlayer;
    /**
     * Debounces auth events into onAuthSuccess; it is added in setupViews and onStart and removed
     * in onStop and onDestroy.
     */
    private FirebaseAuth.AuthStateListener authStateListener;
    AlertDialog invitationsDialog;
    /**
     * Bottom banner, looked up only when showBottomBanner(true) runs; both banners get onStart
     * from pauseBanners and onStop from onDestroy.
     */
    private BannerAdView bottomBannerAd;
    /**
     * Created once by addBannerAd and then moved into each rebuilt list, tagged "top_banner" so
     * unlockAds can find and hide it.
     */
    private BannerAdView topBannerAd;
    /**
     * Card around the carousel, inflated once by addCarousel and re-parented on every rebuild.
     */
    private CardView trumpetCard;
    /**
     * Paused while it is scrolled off screen, while the add-item dialog is open and in onPause;
     * resumed when it becomes visible again.
     */
    private TrumpetCarouselView trumpetCarousel;
    private ScrollView scrollView;
    /**
     * Registered in onCreate; the subscription screen launched through it leads into the
     * email-collection flow when it returns.
     */
    private ActivityResultLauncher activityResultLauncher;
    /**
     * Created lazily by getUiListener so every redraw passes the same listener instance.
     */
    private UiBuilder.Listener uiListener;
    /**
     * The shake detector is registered with this manager in onResume and unregistered in onPause.
     */
    private SensorManager sensorManager;
    private Sensor shakeSensor;
    private ShakeDetector shakeDetector;
    /**
     * The last toast shown; showToast cancels it so a new message replaces the old one instead of
     * queueing behind it.
     */
    private Toast toast;
    /**
     * Action of the undo snackbar; set in setupViews to call undoDelete.
     */
    View.OnClickListener fabClickListener;
    /**
     * Receives touches on the list background and footer, where a double tap opens the add-item
     * dialog.
     */
    private GestureDetectorCompat doubleTapDetector;
    /**
     * Gesture detector for item views; its listener reads longPressedView, so that field must hold
     * the touched item view before events reach this detector.
     */
    GestureDetectorCompat scrollDetector;
    /**
     * Must be the LinearLayout of the touched item, because MyGesturesListener casts it and reads
     * its tag as the item key.
     */
    View longPressedView;
    /**
     * One-based list number that the gesture listener uses in cloud mode to choose the item map at
     * index selectedColor - 1.
     */
    int selectedColor;
    /**
     * Set to true by the swipe handler once the item fades below 0.9 alpha, and onSingleTapUp
     * skips toggling while it is true; this class never resets it.
     */
    boolean swiping = false;
    /**
     * Last alpha computed by the swipe handler, from 1.0 for no drag down to 0.0 at the full swipe
     * distance.
     */
    float swipeAlpha = 1.0F;
    /**
     * Set by unlockAds and applyPromoCode; addBannerAd and onPrepareOptionsMenu check it to keep
     * ads and the upgrade item away.
     */
    private boolean adsRemoved = false;
    /**
     * When true, the add-item dialog shows its second row of colour buttons; colorsUnlocked2
     * controls the third row.
     */
    boolean colorsUnlocked1 = false;
    boolean colorsUnlocked2 = false;
    /**
     * Holds one redraw task per list, stored at index listNumber - 1 and filled by initRunnables
     * in local mode. toggleItemBought and checkItems cancel and re-post the task, so a run of taps
     * on one list redraws it only once, 2025 ms after the last tap.
     */
    private final Runnable[] delayedRunnables = new Runnable[16];
    /**
     * When the user signs out while this is true, onAuthSuccess copies the cached cloud lists into
     * local storage.
     */
    protected boolean pendingSync = false;
    /**
     * True while the invitations dialog is open; showInvitations uses it to cancel the dialog when
     * the invitations disappear or the network is lost.
     */
    boolean invitationsShown = false;
    /**
     * Built on the thread that creates the activity, so the posted redraw and menu-check tasks run
     * on the UI thread.
     */
    Handler handler = new Handler();
    /**
     * Separate from handler so that removeCallbacks for the auth task cannot cancel unrelated
     * work.
     */
    Handler handlerAuth = new Handler();
    /**
     * Kept so onDestroy can unregister the same callback instance that setupMarketingPromo
     * registered.
     */
    private MarketingPromoHelper.MarketingPromoQueueCompletedCallback promoCallback = null;
    /**
     * Device code read in setupViews and appended after the salt in every code check, so it must
     * be set before matchesCode or the matchesColors*Code methods run.
     */
    private String codeSalt = null;
    /**
     * Set when the marketing promo is due before the purchases have loaded; onOwnedPurchasesLoaded
     * replays showMarketingPromo when it sees this flag.
     */
    private boolean pendingPromoCheck = false;
    /**
     * Message 0 is the only one handled: it turns keep-screen-on off after the delay chosen in
     * setKeepScreenOn.
     */
    private final Handler screenTimeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                setKeepScreenOn(false);
            }
        }
    };
    /**
     * The add-item dialog; handleIntent checks it so that the plus action does not open a second
     * one over it.
     */
    private AlertDialog chipsDialog = null;
    /**
     * Last known visibility of the carousel, so the scroll listener pauses or resumes it only when
     * that visibility changes.
     */
    private boolean carouselVisible = false;
    /**
     * Called on every scroll change, so it does only a visibility check and acts only when the
     * result differs from carouselVisible.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            boolean visible = isCarouselVisible();
            if (visible != carouselVisible) {
                carouselVisible = visible;
                if (trumpetCarousel != null) {
                    if (carouselVisible) {
                        trumpetCarousel.resume();
                        return;
                    }
                    trumpetCarousel.pause();
                }
            }
        }
    };
    /**
     * Maps the first product id of each owned purchase to its Purchase object; a later purchase
     * with the same id replaces the earlier one.
     */
    private final Map purchasesBySku = new HashMap<>();
    /**
     * Gates showMarketingPromo; it becomes true only at the end of onOwnedPurchasesLoaded.
     */
    private boolean ownedPurchasesLoaded = false;

    /**
     * scrollView is assigned in setupViews, so this may only be called after onCreate; onResume
     * adds the listener and onPause removes it.
     */
    private void setScrollListenerEnabled(boolean enabled) {
        if (enabled) {
            scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
            return;
        }
        scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
    }

    /**
     * Only the length of example is used. The result has that length and is filled from the
     * comma-separated values in order, and any positions after the last value stay 0: with a
     * length of 16 and "3,0,1" the result is [3,0,1,0,...]. A value that is not an integer throws
     * NumberFormatException, and more values than the length throw ArrayIndexOutOfBoundsException.
     */
    private static int[] parseCsvInts(int[] example, String csv) {
        String[] parts = csv.split(",");
        int[] values = new int[example.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Integer.parseInt(parts[i]);
        }
        return values;
    }

    /**
     * Slides a panel into view by animating its bottom margin from minus its measured height up to
     * 0 while it fades in over 250 ms. For a panel 300 px tall the margin is -300 at the start,
     * -150 halfway and 0 at the end. It depends on a measured height, so the panel must have been
     * laid out before (collapsePanel leaves it INVISIBLE rather than GONE for this reason).
     */
    final void expandPanel(final ViewGroup expandingPanel) {
        final int heightDiff = expandingPanel.getMeasuredHeight();
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) expandingPanel.getLayoutParams();
        // The margin is set negative before the panel becomes visible, so the first frame does not
        // show it at full size.
        params.bottomMargin = -heightDiff;
        expandingPanel.setVisibility(View.VISIBLE);
        Animation moveUp = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Setting exactly 0 at the final frame avoids the rounding left by truncating
                // heightDiff * interpolatedTime to an int.
                if (interpolatedTime == 1.0F) {
                    params.bottomMargin = 0;
                } else {
                    params.bottomMargin = -heightDiff + (int) ((float) heightDiff * interpolatedTime);
                }

                // Changing the margin fields alone does not move the view; requestLayout makes the
                // parent place it again on every frame.
                expandingPanel.requestLayout();
            }

            // Tells the framework that this animation changes the view's layout bounds, not only
            // how it is drawn.
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // With false, each child keeps its own interpolator; setDuration on the set still applies
        // the 250 ms to both the margin slide and the fade.
        AnimationSet as = new AnimationSet(false);
        as.addAnimation(moveUp);
        as.addAnimation(new AlphaAnimation(0.0F, 1.0F));
        as.setDuration(250L);
        expandingPanel.startAnimation(as);
    }

    /**
     * Cancels any earlier toast first, so quick repeated messages such as text-size changes show
     * the newest one at once.
     */
    private void showToast(String message) {
        Toast currentToast = this.toast;
        if (currentToast != null) {
            currentToast.cancel();
        }
        (this.toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG)).show();
    }

    /**
     * Despite its name, this toggles every list card at once; the shake handler calls it. It first
     * looks for a list that is recorded as expanded and whose FlowLayout is visible. If it finds
     * one, it collapses all visible panels and returns. Otherwise it expands all panels that are
     * INVISIBLE. Each change writes the new state into the collapsed-preferences file and rotates
     * the arrow icon.
     */
    private void restoreCollapsedStates() {
        View listLayout = findViewById(R.id.list);
        if (listLayout != null) {
            Context context = getBaseContext();
            int position = 0;
            SharedPreferences collapsed = context.getSharedPreferences("com.torlerio.simplestshoppinglist.COLLAPSED_FILE_KEY",
                    Context.MODE_PRIVATE);
            int index = 0;
            // The preference key is the zero-based index, read before index is incremented; the
            // tag needs the one-based number read after it. For index 0 the key is "0" and the tag
            // is "fl1".
            while (index < listsRepository.getColors().length) {
                boolean isCollapsed = collapsed.getBoolean(Integer.toString(index), false);
                index++;
                View flow = listLayout.findViewWithTag("fl" + index);
                // Skips lists without a panel, lists recorded as collapsed, and panels that are
                // not visible, so the collapse branch below starts only once the first expanded
                // list is found.
                if (flow == null || isCollapsed || flow.getVisibility() != View.VISIBLE) {
                    continue;
                }
                // At least one list is expanded: collapse every expanded list
                for (; position < listsRepository.getColors().length; position++) {
                    // position starts at 0 and is never reset, so this sweep covers every list
                    // once; the return after it ends the outer scan.
                    int colorNumber = position + 1;
                    View colorView = listLayout.findViewWithTag("cv" + colorNumber);
                    if (colorView != null) {
                        FlowLayout flowLayout = (FlowLayout) listLayout.findViewWithTag("fl" + colorNumber);
                        if (flowLayout != null) {
                            View icon = (ImageView) listLayout.findViewWithTag("icon" + colorNumber);
                            if (flowLayout.getVisibility() == View.VISIBLE) {
                                collapsePanel(flowLayout);
                                SharedPreferences.Editor editor = collapsed.edit();
                                editor.putBoolean(Integer.toString(position), true);
                                editor.apply();
                                if (icon != null) {
                                    // The arrow turns from 0 to -90 degrees around its centre, and
                                    // setFillAfter keeps it turned after the 250 ms run.
                                    Animation rotation = new RotateAnimation(0.0F, -90.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                                    rotation.setDuration(250L);
                                    rotation.setFillAfter(true);
                                    icon.startAnimation(rotation);
                                }
                                // Theme 2 shows a top line only on expanded cards, so it is hidden
                                // when the card collapses.
                                if (settingsRepository.getTheme() == 2) {
                                    colorView.findViewById(R.id.topLine).setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    }
                }
                return;
            }
            // All lists are collapsed: expand them
            for (int colorPosition = 0; colorPosition < listsRepository.getColors().length; colorPosition++) {
                int colorNumber = colorPosition + 1;
                View colorView = listLayout.findViewWithTag("cv" + colorNumber);
                if (colorView != null) {
                    FlowLayout flowLayout = (FlowLayout) listLayout.findViewWithTag("fl" + colorNumber);
                    if (flowLayout != null) {
                        View icon = (ImageView) listLayout.findViewWithTag("icon" + colorNumber);
                        if (flowLayout.getVisibility() == View.INVISIBLE) {
                            expandPanel(flowLayout);
                            SharedPreferences.Editor editor = collapsed.edit();
                            editor.putBoolean(Integer.toString(colorPosition), false);
                            editor.apply();
                            if (icon != null) {
                                // The arrow returns from -90 to 0 degrees, undoing the collapsed
                                // pose.
                                Animation rotation = new RotateAnimation(-90.0F, 0.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                                rotation.setDuration(250L);
                                rotation.setFillAfter(true);
                                icon.startAnimation(rotation);
                            }
                            if (settingsRepository.getTheme() == 2) {
                                colorView.findViewById(R.id.topLine).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Flips an item between bought and not bought, then updates the counter in its list header by
     * parsing and rewriting the shown text, without a full redraw. In local mode it also changes
     * the repository, schedules the debounced group redraw and starts a fade whose listener
     * restyles the item view. In cloud mode only firebaseRepository.toggleBought is called here.
     */
    private void toggleItemBought(final ShoppingListItem item, final LinearLayout itemView) {
        final int color = item.getColor();
        final boolean bought = item.isBought();
        final boolean isBought = !bought;
        final boolean pinned = item.isPinned();
        // getComment must not return null, or this line throws.
        final boolean commentSet = !item.getComment().isEmpty();
        if (!this.userDataRepository.hasEncodedEmail()) {
            this.listsRepository.toggleBought(item);

            // Requires color in 1..16 and initRunnables to have run; removing the task before
            // re-posting it restarts the 2025 ms wait on every tap.
            this.handler.removeCallbacks(this.delayedRunnables[color - 1]);
            this.handler.postDelayed(this.delayedRunnables[color - 1], 2025L);

            final Animation alphaTo05_2 = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.alpha_003_01);
            itemView.startAnimation(alphaTo05_2);

            // The animation starts before its listener is attached; the listener still receives
            // the end callback, because that comes at the end of the animation run.
            alphaTo05_2.setAnimationListener(new ItemRestyleAnimationListener(this, itemView, color, isBought, pinned, commentSet));
        } else {
            this.firebaseRepository.toggleBought(item);
        }

        View rebuiltListLayout = this.findViewById(R.id.list);
        if (rebuiltListLayout != null) {
            View cv = rebuiltListLayout.findViewWithTag("cv" + color);
            // The list card for this colour must exist, because cv is used here without a null
            // check.
            LinearLayout categoryTitleView = cv.findViewById(R.id.catNameCount);
            TextView categoryDoneView = categoryTitleView.findViewById(R.id.statusDone);
            TextView categoryTitleCounterTV = categoryTitleView.findViewById(R.id.counterText);
            int itemsChecked;
            int itemsAll;

            if (this.settingsRepository.isOldCounter()) {
                String[] splitted = categoryTitleCounterTV.getText().toString().split("\\/");
                itemsChecked = Integer.parseInt(splitted[0]);
                itemsAll = Integer.parseInt(splitted[1]);
            } else {
                String itemsCheckedString = categoryTitleCounterTV.getText().toString();
                if (itemsCheckedString.equals("\u2713")) {
                    // The tick mark stands for zero, so it is turned into 0 before the count
                    // changes; itemsAll is not used in the new format.
                    itemsAll = 0;
                    itemsChecked = 0;
                } else {
                    itemsChecked = Integer.parseInt(itemsCheckedString);
                    itemsAll = 0;
                }
            }

            // bought is the state before the toggle. Buying an item adds one to the old "checked"
            // count and takes one from the new "remaining" count: "3/5" becomes "4/5", and "2"
            // becomes "1".
            if (!bought) {
                if (this.settingsRepository.isOldCounter()) {
                    ++itemsChecked;
                } else {
                    --itemsChecked;
                }

                // Buying an item clears this list's entry in the shared UiBuilder.hiddenColors
                // array, indexed by list number - 1.
                UiBuilder.hiddenColors[item.getColor() - 1] = false;
            } else {
                if (this.settingsRepository.isOldCounter()) {
                    --itemsChecked;
                } else {
                    ++itemsChecked;
                }
            }

            if (this.settingsRepository.isOldCounter()) {
                categoryTitleCounterTV.setText(itemsChecked + "/" + itemsAll);
                // In the old format, the statusDone view is hidden once every item is checked, for
                // example at "5/5".
                if (itemsChecked == itemsAll) {
                    categoryDoneView.setVisibility(View.INVISIBLE);
                }
            } else {
                // When nothing is left to buy, the counter shows the tick mark and the list's
                // share action is disabled; any other count enables it again.
                if (itemsChecked == 0) {
                    categoryDoneView.setVisibility(View.INVISIBLE);
                    categoryTitleCounterTV.setText("\u2713");
                    Toolbar toolbar = cv.findViewById(R.id.myToolbar);
                    if (toolbar != null) {
                        MenuItem shareItem = toolbar.getMenu().findItem(R.id.action_share_list);
                        if (shareItem != null) shareItem.setEnabled(false);
                    }
                } else {
                    Toolbar toolbar = cv.findViewById(R.id.myToolbar);
                    if (toolbar != null) {
                        MenuItem shareItem = toolbar.getMenu().findItem(R.id.action_share_list);
                        if (shareItem != null) shareItem.setEnabled(true);
                    }

                    categoryTitleCounterTV.setText(String.valueOf(itemsChecked));
                }

                // Assumes the card has a toolbar; in the new-counter format the delete-checked
                // action follows the isShowDelCheckedCat setting.
                MenuItem btnDeleteChecked = ((Toolbar) cv.findViewById(R.id.myToolbar)).getMenu().findItem(R.id.action_delete_checked_items);
                if (!this.settingsRepository.isShowDelCheckedCat()) {
                    this.hideItem(btnDeleteChecked);
                } else {
                    this.showItem(btnDeleteChecked);
                }
            }

            // AdsManager is told about each toggle only while ads are shown.
            if (AdsManager.shouldShowAds(this.getApplicationContext())) {
                AdsManager.notifyToggleItemChecked();
            }
        }
    }

    /**
     * Writes a backup to the chosen document through DataExporter while a modal progress dialog
     * blocks input. Both callbacks dismiss the dialog first and ignore any exception from
     * dismissing it, so the error toast or the redraw still runs.
     */
    private void exportBackup(Uri uri) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getString(R.string.please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

        DataExporter exporter = new DataExporter(
                this,
                userDataRepository,
                listsRepository,
                firebaseRepository,
                settingsRepository
        );

        exporter.exportTo(uri, new DataExporter.Listener() {
            @Override
            public void onError(Exception e) {
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ignored) {
                }
                showToast(getString(R.string.error));
            }

            @Override
            public void onSuccess() {
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ignored) {
                }

                // After a successful export the lists are redrawn the way the current mode needs:
                // a full local redraw, or refreshAllLists for cloud data.
                if (!userDataRepository.hasEncodedEmail()) {
                    uiBuilder.showAllItems(getListLayout(), getUiListener());
                } else {
                    refreshAllLists();
                }
            }
        });
    }

    /**
     * Restores the items saved by the last delete. In local mode the screen is redrawn here; in
     * cloud mode only firebaseRepository.restoreDeletedItems is called.
     */
    private void undoDelete() {
        if (!userDataRepository.hasEncodedEmail()) {
            listsRepository.restoreDeletedItems();
            uiBuilder.showAllItems(getListLayout(), getUiListener());
            return;
        }
        firebaseRepository.restoreDeletedItems();
    }

    /**
     * Builds the redraw task for each list: array index i redraws list number i + 1. There are 16
     * slots, so getColors() must not return more than 16 entries.
     */
    final void initRunnables() {
        for (int i = 0; i < listsRepository.getColors().length; i++) {
            final int position = i + 1;
            this.delayedRunnables[i] = () -> uiBuilder.updateColorGroup(getListLayout(), position, getUiListener());
        }
    }

    /**
     * Applies the ad-free state to the screen. It sets adsRemoved, optionally saves the unlock
     * code, hides both banners, turns ads off in AdsManager, removes the footer padding, moves the
     * new-user button to the bottom right and hides the upgrade menu item. saveCodeToo is false
     * when the code is already stored.
     */
    private void unlockAds(boolean saveCodeToo) {
        MM_LogsHelper.logInfo(this.getApplicationContext(), "MainActivity", "unlockAds");
        this.adsRemoved = true;
        if (saveCodeToo) {
            PurchaseCodeUtils.saveInputCode(this);
        }

        this.showBottomBanner(false);
        AdsManager.disableAds();

        View listLayout = this.findViewById(R.id.list);
        if (listLayout != null) {
            View topAd = listLayout.findViewWithTag("top_banner");
            if (topAd != null) {
                topAd.setVisibility(View.GONE);
            }
        }

        // The footer layout must exist, because its padding is cleared without a null check.
        FrameLayout fl = this.findViewById(R.id.footer_layout);
        fl.setPadding(0, 0, 0, 0);

        FloatingActionButton fab = findViewById(R.id.new_user_fab);
        if (fab != null) {
            // Gives the button a 24 dp margin from the bottom and right edges, converted to
            // pixels; at a density of 2.0 that is 48 px.
            final int v24 = dpToPx(24);
            LinearLayout.LayoutParams fabLp = (LinearLayout.LayoutParams) fab.getLayoutParams();
            fabLp.bottomMargin = v24;
            fabLp.rightMargin = v24;
            fabLp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            fab.setLayoutParams(fabLp);
        }
        this.hideMenuItem(R.id.action_upgrade);
    }

    final LinearLayout getListLayout() {
        return this.findViewById(R.id.list);
    }

    /**
     * Marks the second colour row as unlocked and stores a code derived from this device, so that
     * matchesColors1Code accepts it on later launches without waiting for the billing data.
     */
    private void unlockColors1() {
        MM_LogsHelper.logInfo(this.getApplicationContext(), "MainActivity", "unlockColors1");
        Utils.log("unlockColors1()");
        this.colorsUnlocked1 = true;

        try {
            String salt = PurchaseCodeUtils.buildSaltFromRepository(this, this.settingsRepository);
            // The code is the SHA-1 hex of the repository salt followed by codeSalt, reduced to a
            // number. It must match matchesColors1Code step for step, or the stored code will
            // never be accepted.
            String checkThisSHA1 = PurchaseCodeUtils.SimpleHash.sha1Hex(salt + this.codeSalt);
            // The Java remainder keeps the sign of the hash, so Math.abs gives a value in
            // 0..999998. A hash of -1234567 gives -234568, which is stored as "234568".
            String checkThisNumber = Integer.toString(Math.abs(checkThisSHA1.hashCode() % 999999));

            this.settingsRepository.setPlacalBarve1(checkThisNumber);
        } catch (NoSuchAlgorithmException ignored) {
        }

    }

    /**
     * Returns the items of one list; i is the one-based list number. Cloud mode copies the values
     * of the cached item map at index i - 1, or returns an empty array when that entry is null.
     * Local mode scans every stored entry and rebuilds the items whose list field equals i. When
     * sort is true, ItemsSortHelper orders the result by the current settings.
     */
    final ShoppingListItem[] getItemsForList(int i, boolean sort) {
        ShoppingListItem[] values;
        if (this.userDataRepository.hasEncodedEmail()) {
            this.firebaseRepository.getShoppingListItems();
            if (this.firebaseRepository.getShoppingListItems().get(i - 1) != null) {
                values = (ShoppingListItem[]) ((Map) this.firebaseRepository.getShoppingListItems().get(i - 1)).values().
                        toArray(new ShoppingListItem[((Map) this.firebaseRepository.getShoppingListItems().get(i - 1)).size()]);
            } else {
                values = new ShoppingListItem[0];
            }
        } else {
            Map itemsListNameColor = this.listsRepository.getItemsMap();
            List<ShoppingListItem> details = new ArrayList<>();
            Iterator iterator = itemsListNameColor.entrySet().iterator();

            // The inner do-while skips entries that belong to other lists; the loops end only
            // through the return, once the iterator is exhausted.
            while (true) {
                while (true) {
                    Map.Entry entry;
                    String[] childArray;
                    do {
                        if (!iterator.hasNext()) {
                            values = details.toArray(new ShoppingListItem[details.size()]);
                            if (sort) {
                                ItemsSortHelper sorter = new ItemsSortHelper(this.settingsRepository);
                                values = sorter.sortItems(values);
                            }

                            return values;
                        }

                        entry = (Map.Entry) iterator.next();
                        // A stored value holds fields joined by the literal "|;|": name, list
                        // number and bought flag. "Milk|;|3|;|false" gives an unbought item "Milk"
                        // in list 3.
                        childArray = entry.getValue().toString().split("\\|;\\|");
                    } while (Integer.parseInt(childArray[1]) != i);

                    String key = (String) entry.getKey();
                    String name = childArray[0];
                    boolean bought = Boolean.parseBoolean(childArray[2]);
                    // The price is left null here; pinned state, comment and quantity are read
                    // from the repository by the item key.
                    ShoppingListItem item = new ShoppingListItem(key, name, null, bought, i);
                    item.setPinned(this.listsRepository.isItemPinned(key));
                    item.setComment(this.listsRepository.getItemComment(key));
                    item.setQuantity(this.listsRepository.getItemQuantity(key));
                    details.add(item);
                }
            }
        }

        // Reached only on the cloud path, because the local path always returns from inside its
        // loop.
        if (sort) {
            ItemsSortHelper sorter = new ItemsSortHelper(this.settingsRepository);
            values = sorter.sortItems(values);
        }

        return values;
    }

    /**
     * Same as unlockColors1 for the third colour row, except that it uses the alternate salt and
     * stores the result with setPlacalBarve2.
     */
    private void unlockColors2() {
        MM_LogsHelper.logInfo(this.getApplicationContext(), "MainActivity", "unlockColors2");
        this.colorsUnlocked2 = true;

        try {
            String salt = PurchaseCodeUtils.buildAltSaltFromRepository(this, this.settingsRepository);
            String checkThisSHA1 = PurchaseCodeUtils.SimpleHash.sha1Hex(salt + this.codeSalt);
            String checkThisNumber = Integer.toString(Math.abs(checkThisSHA1.hashCode() % 999999));

            this.settingsRepository.setPlacalBarve2(checkThisNumber);
        } catch (NoSuchAlgorithmException ignored) {
        }

    }

    /**
     * Created on first use, so every redraw shares one ListsUiListener.
     */
    final UiBuilder.Listener getUiListener() {
        if (this.uiListener == null) {
            this.uiListener = new ListsUiListener(this);
        }

        return this.uiListener;
    }

    /**
     * Asks every placed ShoppingListWidget to refresh. In cloud mode the items are first copied
     * into preferences through saveItemsToPrefs. The broadcast is explicit to the widget class and
     * carries every widget id under the key "appWidgetIds". onPause calls this on each pause.
     */
    private void updateWidgets() {
        if (this.userDataRepository.getEncodedEmail() != null) {
            this.firebaseRepository.saveItemsToPrefs();
        }

        Intent intent = new Intent(this, ShoppingListWidget.class);
        intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");

        int[] ids = AppWidgetManager.getInstance(this.getApplication()).getAppWidgetIds(
                new ComponentName(this.getApplication(), ShoppingListWidget.class));
        intent.putExtra("appWidgetIds", ids);
        this.sendBroadcast(intent);
    }

    /**
     * Offers an incoming intent to the platform, Trumpet and notification deep-link handlers in
     * that order; each returns true when it consumed the intent. Only an intent none of them took
     * is then checked for deferred subscribe deep links, the custom subscribe scheme and the
     * add-item action.
     */
    private void handleIntent(Intent intent) {
        if (intent != null && !PlatformHelper.Instance.HandleIntent(intent)
                && !MM_TrumpetDeeplinksHelper.handleDeeplink(this, intent) && !MM_IvoryNotificationsHelper.tryOpenDeeplink(this, intent)) {

            // Deferred deep links leading to the subscribe flow
            AppsFlyerLib.getInstance().subscribeForDeepLink(result -> {
                // A new deep-link subscription is registered for every unconsumed intent; it opens
                // the subscription flow only for a link value of "subscribe" (in any letter case)
                // while nothing is purchased.
                if (result.getStatus() == DeepLinkResult.Status.FOUND) {
                    DeepLink deepLink = result.getDeepLink();
                    if (deepLink != null &&
                            deepLink.getDeepLinkValue() != null &&
                            deepLink.getDeepLinkValue().equalsIgnoreCase("subscribe") &&
                            !AdsManager.isPurchased(this)) {
                        UpgradeHelper.startSubscription(this);
                    }
                }
            });
            Uri uri = intent.getData();
            if (uri != null && "sssl".equalsIgnoreCase(uri.getScheme()) && "subscribe".equals(uri.getHost())
                    && !AdsManager.isPurchased(this)) {
                new Handler(Looper.getMainLooper()).postDelayed(this::openUpgrade, 500L);
                return;
            }

            String action = intent.getAction();
            if (action != null && "com.torlerio.action.ACTION_PLUS".equals(action)) {
                Dialog dialog = this.chipsDialog;
                // The add dialog opens only when none is showing. The action on the activity's
                // current intent is then cleared, so that intent does not open the dialog again.
                if (dialog == null || !dialog.isShowing()) {
                    this.showAddItemDialog();
                    this.getIntent().setAction("");
                }
            }
        }
    }

    /**
     * Shows the sum of all values in PricesHelper.getPrices() in the toolbar, in parentheses, but
     * only when the grand-total setting is on. The currency code selects the format: "_" uses the
     * locale's currency format with an empty symbol, an empty code uses the locale's own currency,
     * and any other code is passed to Currency.getInstance. With a US locale, "_" and prices 1.5
     * and 2.25, the text is "(3.75)".
     */
    final void updateTotalPrice() {
        if (this.settingsRepository.isShowGrandTotal()) {
            float totalPrice = 0.0F;

            float itemPrice;
            for (Iterator iterator = PricesHelper.getPrices().values().iterator(); iterator.
                    hasNext(); totalPrice += itemPrice) {
                // Every value in the price map must be a Float, or this cast throws.
                itemPrice = (Float) iterator.next();
            }

            String totalPriceString;
            if (this.settingsRepository.getCurrencyCode().equals("_")) {
                DecimalFormat customFormat = (DecimalFormat) NumberFormat.getCurrencyInstance();
                DecimalFormatSymbols symbols = customFormat.getDecimalFormatSymbols();
                symbols.setCurrencySymbol("");
                customFormat.setDecimalFormatSymbols(symbols);
                totalPriceString = "(" + customFormat.format((double) totalPrice) + ")";
            } else if (this.settingsRepository.getCurrencyCode().equals("")) {
                totalPriceString = "(" + NumberFormat.getCurrencyInstance().format((double) totalPrice) + ")";
            } else {
                NumberFormat customFormat = NumberFormat.getCurrencyInstance();
                // Currency.getInstance throws IllegalArgumentException for a code that is not a
                // known ISO 4217 code.
                customFormat.setCurrency(Currency.getInstance(this.settingsRepository.getCurrencyCode()));
                totalPriceString = "(" + customFormat.format((double) totalPrice) + ")";
            }

            View toolbar = this.findViewById(R.id.toolbar);
            if (toolbar != null) {
                TextView tv = (TextView) ((Toolbar) toolbar).findViewById(R.id.totalPriceTV);
                tv.setText(totalPriceString);
            }
        }
    }

    final boolean hasEmptyMessage(LinearLayout listLayout) {
        // The empty-list message is added by addEmptyView; rebuildList uses this check so that
        // only one copy is added.
        return listLayout.findViewById(R.id.emptyListMessage) != null;
    }

    /**
     * Stores a new item order for one list. Local mode saves it and redraws that group right away;
     * in cloud mode the order and list number are handed to firebaseRepository.
     */
    final void rearrangeItems(List rearrangedItems, int color) {
        if (!this.userDataRepository.hasEncodedEmail()) {
            this.listsRepository.saveItemsOrder(rearrangedItems);
            this.uiBuilder.updateColorGroup(this.getListLayout(), color, this.getUiListener());
        } else {
            this.firebaseRepository.saveItemOrder(rearrangedItems, color);
        }

    }

    final void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = this.getCurrentFocus();
        if (focusedView != null) {
            // HIDE_NOT_ALWAYS leaves the keyboard open when the user opened it explicitly; nothing
            // happens when no view has focus.
            inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }

    /**
     * Copies a list's cloud name into its header and writes it into the local labels when it
     * differs, so both stay the same. The "cv" card must already exist, which prepareViews
     * ensures; otherwise only a log line is written.
     */
    final void updateListLabel(int listColor) {
        View itemsLayout = this.findViewById(R.id.list);
        View colorView = itemsLayout.findViewWithTag("cv" + listColor);
        if (colorView == null) {
            Utils.log("ColorView does not exist, first item in color? Did you call prepareViews? (updateLabelFB)");
        } else {
            // The cloud list at index listColor - 1 must be cached, or getListName is called on
            // null.
            String labelFB = ((ShoppingList) this.firebaseRepository.getShoppingLists().get(listColor - 1)).getListName();
            LinearLayout colorHeader = colorView.findViewById(R.id.catNameCount);
            TextView categoryTitleTV = colorHeader.findViewById(R.id.catName);
            String labelLocal = categoryTitleTV.getText().toString();
            categoryTitleTV.setText(labelFB);
            if (!labelLocal.equals(labelFB)) {
                this.listsRepository.setLabel(labelFB, listColor);
            }

        }
    }

    /**
     * Hides a menu item by id; it does nothing before the menu exists or when the item is not in
     * it.
     */
    private void hideMenuItem(int menu_id) {
        if (this.opt != null) {
            MenuItem item = this.opt.findItem(menu_id);
            if (item != null) {
                item.setVisible(false);
            }
        }

    }

    final void hideItem(MenuItem item) {
        if (item != null) {
            item.setVisible(false);
        }

    }

    /**
     * Reads a backup from the chosen document with the same modal dialog and callbacks as
     * exportBackup, and redraws on success so the imported items appear.
     */
    private void importBackup(Uri uri) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getString(R.string.please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

        DataExporter exporter = new DataExporter(
                this,
                userDataRepository,
                listsRepository,
                firebaseRepository,
                settingsRepository
        );

        exporter.importFrom(uri, new DataExporter.Listener() {
            @Override
            public void onError(Exception e) {
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ignored) {
                }
                showToast(getString(R.string.error));
            }

            @Override
            public void onSuccess() {
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ignored) {
                }

                if (!userDataRepository.hasEncodedEmail()) {
                    uiBuilder.showAllItems(getListLayout(), getUiListener());
                } else {
                    refreshAllLists();
                }
            }
        });
    }

    /**
     * Raises the text size by 2 while it is below 100, so an even size stops at 100 (98 becomes
     * 100); then it redraws for the current mode. The toast shows the size even when it is already
     * at the limit.
     */
    private void increaseTextSize() {
        if (this.settingsRepository.getTextSize() < 100) {
            SettingsRepository settings = this.settingsRepository;
            settings.setTextSize(settings.getTextSize() + 2);
            if (!this.userDataRepository.hasEncodedEmail()) {
                this.uiBuilder.showAllItems(this.getListLayout(), this.getUiListener());
            } else {
                this.refreshAllLists();
            }
        }

        this.showToast(this.getResources().getString(R.string.title_textsize) + " " + this.settingsRepository.getTextSize());
    }

    /**
     * Wires up the screen in an order that matters. Gesture detectors and touch listeners come
     * first, then the background. codeSalt must be read before the saved colour codes are checked.
     * rebuildList puts the banner, carousel and empty message in place before the list cards are
     * drawn or prepared. Last come the redraw tasks, the shake detector, the auth listener and the
     * add button.
     */
    private void setupViews(Bundle bundle) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        scrollDetector = new GestureDetectorCompat(this, new MyGesturesListener());
        this.doubleTapDetector = new GestureDetectorCompat(this, new DoubletapGesture());

        LinearLayout listLayout = findViewById(R.id.list);
        ViewGroup footerLayout = findViewById(R.id.footer_layout);
        scrollView = findViewById(R.id.scroll_view);

        if (listLayout != null) {
            // Touches on the list background go to the double-tap detector; performClick keeps the
            // view's click handling and accessibility events working.
            listLayout.setOnTouchListener((v, event) -> {
                v.performClick();
                return doubleTapDetector.onTouchEvent(event);
            });
        }
        if (footerLayout != null) {
            rootFrame = footerLayout;
            footerLayout.setOnTouchListener((v, event) -> {
                v.performClick();
                return doubleTapDetector.onTouchEvent(event);
            });
        }

        updateBackground();

        codeSalt = PurchaseCodeUtils.getDeviceCode(this);

        // A saved code that matches the device unlocks the colour rows without waiting for the
        // billing data.
        if (matchesColors1Code(settingsRepository.getPlacalBarve1())) {
            colorsUnlocked1 = true;
        }

        if (matchesColors2Code(settingsRepository.getPlacalBarve2())) {
            colorsUnlocked2 = true;
        }

        handleIntent(getIntent());
        // rebuildList empties the list layout, so it must run before showAllItems or prepareViews
        // add the list cards.
        rebuildList();

        // A non-null bundle means the activity is being recreated; in cloud mode the cards are
        // then both prepared and refilled from the cached data, while a fresh start only prepares
        // them.
        if (bundle != null) {
            if (this.userDataRepository.getEncodedEmail() == null) {
                this.uiBuilder.showAllItems(this.getListLayout(), this.getUiListener());
            } else {
                this.prepareViews();
                this.refreshAllLists();
            }

        } else if (this.userDataRepository.getEncodedEmail() == null) {
            this.uiBuilder.showAllItems(this.getListLayout(), this.getUiListener());
        } else {
            this.prepareViews();
        }

        // The redraw tasks are built only in local mode, the only mode whose toggle path posts
        // them.
        if (this.userDataRepository.getEncodedEmail() == null) {
            this.initRunnables();
        }

        // Shake
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // The shake detector listens to the accelerometer; registering it is left to onResume.
        shakeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shakeDetector = new ShakeDetector();
        // Delete-on-shake comes first; the expand/collapse toggle runs only when that setting is
        // off, and nothing happens when both are off.
        shakeDetector.setOnShakeListener(count -> {
            if (settingsRepository.isShakeDelete()) {
                confirmDeleteAllChecked(true);
                return;
            }
            if (settingsRepository.isShakeExpandCollapse()) {
                restoreCollapsedStates();
                Utils.showToast(getApplicationContext(), getString(R.string.expand));
            }
        });

        this.fabClickListener = (View v) -> this.undoDelete();

        this.authStateListener = new FirebaseAuth.AuthStateListener() {
            // One shared task lets removeCallbacks cancel the pending run.
            final Runnable authRunnable = MainActivity.this::onAuthSuccess;

            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                // Restarts a 150 ms wait on each auth event, so a burst of changes leads to a
                // single onAuthSuccess.
                MainActivity.this.handlerAuth.removeCallbacks(this.authRunnable);
                MainActivity.this.handlerAuth.postDelayed(this.authRunnable, 150L);
            }
        };
        this.mediaPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.crunch);
        FirebaseAuth.getInstance().addAuthStateListener(this.authStateListener);

        FloatingActionButton fab = findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(v -> showAddItemDialog());
        }

        // With the small-plus setting the floating button is hidden; updateFab then shows the add
        // entry in the toolbar menu instead.
        if (settingsRepository.isSmallPlus() && fab != null) {
            fab.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses how the bottom banner sits next to the floating button. Half of the horizontal
     * margin is compared with half the screen width minus the ad width. Width 1080, ad 960, margin
     * 48: 24 > -420, so the banner is anchored at the start. Width 2400 with the same ad: 24 > 240
     * fails, so it is centred.
     */
    private void updateBannerGravity() {
        if (this.bottomBannerAd != null) {
            Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point point = new Point();
            display.getRealSize(point);
            int availableWidth = point.x;
            int FABright = this.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
            int adWidth = this.getResources().getDimensionPixelSize(R.dimen.ad_width);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.bottomBannerAd.getLayoutParams();
            if (FABright / 2 > availableWidth / 2 - adWidth) {
                lp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            } else {
                lp.gravity = Gravity.CENTER;
            }

            this.bottomBannerAd.setLayoutParams(lp);
        }
    }

    /**
     * Shares a list with an address typed into the sharing dialog. "(at)" is accepted in place of
     * "@". The address is lowercased and converted with Utils.dotToComma to the key form used by
     * the shared-user maps and the stored user email. An invalid address, the user's own address
     * or one already shared keeps the typed text and shows an error; success clears the field.
     */
    private void inviteUserByEmail(String invitedEmail, int color, EditText emailInput) {
        Utils.log("invitedUsersEmail: " + invitedEmail);
        String email;
        if (invitedEmail.contains("(at)")) {
            email = invitedEmail.replace("(at)", "@");
        } else {
            email = invitedEmail;
        }
        String normalizedEmail = Utils.dotToComma(email.toLowerCase());
        // Validation runs on the address after the "(at)" replacement but before lowercasing and
        // the key conversion.
        if (!Utils.isValidEmail(email)) {
            emailInput.setError(getString(R.string.invalid_email));
            emailInput.setText(invitedEmail);
            // The cursor moves to the end of the restored text only when the text is shorter than
            // 100 characters.
            if (invitedEmail.length() < 100) {
                emailInput.setSelection(invitedEmail.length());
            }
        } else if (normalizedEmail.equals(userDataRepository.getEncodedEmail())) {
            emailInput.setError(getString(R.string.sharing_email_already_added));
            emailInput.setText(invitedEmail);
            if (invitedEmail.length() < 100) {
                emailInput.setSelection(invitedEmail.length());
            }
        } else {
            // Requires the shared-users entry for this list to exist; the key form is what that
            // map stores, so the same address in other letter cases is still found.
            if (!((Map) firebaseRepository.getSharedWithUsers().get(color - 1)).containsKey(normalizedEmail)) {
                emailInput.setError(null);
                User user = new User("", normalizedEmail);
                firebaseRepository.shareListWithUser(user, color);
                emailInput.setText("");
                return;
            }
            emailInput.setError(getString(R.string.sharing_email_already_added));
            emailInput.setText(invitedEmail);
            if (invitedEmail.length() < 100) {
                emailInput.setSelection(invitedEmail.length());
            }
        }
    }

    /**
     * Lets the user type a command as an item name; tapping that item then changes a setting.
     * Matching ignores letter case, and a true result tells onSingleTapUp to skip the bought
     * toggle. Some options turn each other off: new-items-first and sort-az, and checked-first and
     * checked-last. Options that change order or display redraw the lists; the swipe and shake
     * switches only show a toast.
     */
    private boolean handleSettingCommand(String itemNameOriginal) {
        String itemName = itemNameOriginal.toLowerCase();
        switch (itemName) {
            case "new-items-first":
                SettingsRepository settings = this.settingsRepository;
                settings.setNewItemsFirst(!this.settingsRepository.isNewItemsFirst());
                this.settingsRepository.setSortAZ(false);
                if (!this.userDataRepository.hasEncodedEmail()) {
                    this.uiBuilder.showAllItems(this.getListLayout(), this.getUiListener());
                } else {
                    this.refreshAllLists();
                }

                this.showToast("New items first: " + (this.settingsRepository.isNewItemsFirst() ? "ON" : "OFF"));
                return true;
            case "checked-first":
                settings = this.settingsRepository;
                settings.setCheckedFirst(!this.settingsRepository.isCheckedFirst());
                this.settingsRepository.setCheckedLastNew(false);
                if (!this.userDataRepository.hasEncodedEmail()) {
                    this.uiBuilder.showAllItems(this.getListLayout(), this.getUiListener());
                } else {
                    this.refreshAllLists();
                }

                this.showToast("Checked first: " + (this.settingsRepository.isCheckedFirst() ? "ON" : "OFF"));
                return true;
            case "checked-last":
                settings = this.settingsRepository;
                settingsRepository.setCheckedLastNew(!this.settingsRepository.isCheckedLastNew());
                this.settingsRepository.setCheckedFirst(false);
                if (!this.userDataRepository.hasEncodedEmail()) {
                    this.uiBuilder.showAllItems(this.getListLayout(), this.getUiListener());
                } else {
                    this.refreshAllLists();
                }

                this.showToast("Checked last: " + (this.settingsRepository.isCheckedLastNew() ? "ON" : "OFF"));
                return true;
            case "capital-items":
                settings = this.settingsRepository;
                settings.setCapitalItems(!this.settingsRepository.isCapitalItems());
                if (!this.userDataRepository.hasEncodedEmail()) {
                    this.uiBuilder.showAllItems(this.getListLayout(), this.getUiListener());
                } else {
                    this.refreshAllLists();
                }

                this.showToast("Capital items: " + (this.settingsRepository.isCapitalItems() ? "ON" : "OFF"));
                return true;
            case "swipe-delete":
                settings = this.settingsRepository;
                settingsRepository.setSwipeDelete(!this.settingsRepository.isSwipeDelete());
                this.showToast("Swipe to delete: " + (this.settingsRepository.isSwipeDelete() ? "ON" : "OFF"));
                return true;
            case "shake-delete":
                settings = this.settingsRepository;
                settingsRepository.setShakeDelete(!this.settingsRepository.isShakeDelete());
                this.showToast("Shake to delete: " + (this.settingsRepository.isShakeDelete() ? "ON" : "OFF"));
                return true;
            case "sort-az":
                settings = this.settingsRepository;
                settingsRepository.setSortAZ(!this.settingsRepository.isSortAZ());
                this.settingsRepository.setNewItemsFirst(false);
                if (!this.userDataRepository.hasEncodedEmail()) {
                    this.uiBuilder.showAllItems(this.getListLayout(), this.getUiListener());
                } else {
                    this.refreshAllLists();
                }

                this.showToast("Sort A-Z: " + (this.settingsRepository.isSortAZ() ? "ON" : "OFF"));
                return true;
            case "text++":
                this.increaseTextSize();
                return true;
            case "text--":
                this.decreaseTextSize();
                return true;
            case "old-counter":
                settings = this.settingsRepository;
                settingsRepository.setOldCounter(!this.settingsRepository.isOldCounter());
                if (!this.userDataRepository.hasEncodedEmail()) {
                    this.uiBuilder.showAllItems(this.getListLayout(), this.getUiListener());
                } else {
                    this.refreshAllLists();
                }

                this.showToast("Old counter: " + (this.settingsRepository.isOldCounter() ? "ON" : "OFF"));
                return true;
            case "buy-adsfree":
                this.purchaseAdsFree();
                return true;
            case "subscribe-adsfree":
                this.subscribeAdsFree();
                return true;
            case "cancel-purchase-col1":
                this.cancelColors1Purchase();
                return true;
            case "cancel-purchase-col2":
                this.cancelColors2Purchase();
                return true;
            case "cancel-purchase-ads":
                this.cancelPurchaseAds();
                return true;
            case "remove-ads":
                this.showRemoveAdsDialog();
                return true;
            default:
                return false;
        }
    }

    /**
     * True only when Trumpet is enabled, both views exist and the carousel is visible inside the
     * scroll view.
     */
    private boolean isCarouselVisible() {
        if (TrumpetHelper.INSTANCE.isTrumpetEnabled()) {
            ScrollView scroll = scrollView;
            if (scroll != null) {
                TrumpetCarouselView carousel = trumpetCarousel;
                if (carousel != null) {
                    return MM_UiUtils.isViewVisibleIn(carousel, scroll);
                }
            }
        }
        return false;
    }

    private void purchaseAdsFree() {
        this.startPurchase("sssl_adsfree");
    }

    /**
     * Applies an updated cloud item to the cached map and animates the change. A changed bought
     * state gets the restyle fade and a menu check after 2025 ms, a changed pinned state a fade-in
     * and a check after 275 ms, and anything else a check after 100 ms. The pending check is
     * removed first, so only the latest one runs.
     */
    final void updateItem(final ShoppingListItem updatedItem, final Runnable checkOptionsMenuRunnable) {
        final String itemKey = updatedItem.getItemKey();
        final int color = updatedItem.getColor();
        final boolean isBought = updatedItem.isBought();
        final boolean isPinned = updatedItem.isPinned();
        final boolean commentSet = !updatedItem.getComment().equals("");
        // List numbers beyond the cached list count are ignored.
        if (color > this.firebaseRepository.getShoppingListItems().size()) {
            return;
        }

        if (color - 1 >= 0 && color - 1 < this.firebaseRepository.getShoppingListItems().size()) {
            // The old copy is read before put replaces it, so the bought and pinned states can be
            // compared; the key must already be in the map.
            ShoppingListItem existingItemFB = (ShoppingListItem) ((Map) this.firebaseRepository.getShoppingListItems().get(color - 1)).get(itemKey);
            ((Map) this.firebaseRepository.getShoppingListItems().get(color - 1)).put(updatedItem.getItemKey(), updatedItem);
            View itemsLayout = this.findViewById(R.id.list);
            final LinearLayout updatedItemView = (LinearLayout) itemsLayout.findViewWithTag(itemKey);

            this.handler.removeCallbacks(checkOptionsMenuRunnable);
            if (existingItemFB.isBought() != updatedItem.isBought()) {  // mark as (un)bought
                this.handler.postDelayed(checkOptionsMenuRunnable, 2025L);
                final Animation alphaTo05 = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.alpha_003_01);
                if (updatedItemView != null) {
                    updatedItemView.startAnimation(alphaTo05);
                }

                alphaTo05.setAnimationListener(new ItemRestyleAnimationListener(this, updatedItemView, color, isBought, isPinned, commentSet));
            } else if (existingItemFB.isPinned() != updatedItem.isPinned()) {  // mark/unmark pinned
                this.handler.postDelayed(checkOptionsMenuRunnable, 275L);
                final Animation fadeIn = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.item_fade_in);
                if (updatedItemView != null) {
                    updatedItemView.startAnimation(fadeIn);
                }
            } else  // Other cases
            {
                this.handler.postDelayed(checkOptionsMenuRunnable, 100L);
            }

        }
    }

    private void subscribeAdsFree() {
        this.startSubscriptionPurchase("sssl_adsfree_year_subs");
    }

    /**
     * Checks a code typed into the remove-ads dialog. On a match it is saved, and the screen gets
     * the same layout changes as unlockAds. Unlike unlockAds, this path does not call
     * AdsManager.disableAds and does not hide the top banner. Either way a short dialog reports
     * the result.
     */
    private void applyPromoCode(String promoCode) {
        if (this.matchesCode(promoCode)) {
            this.settingsRepository.setInputCode(promoCode);
            this.adsRemoved = true;
            this.showBottomBanner(false);
            FrameLayout fl = this.findViewById(R.id.footer_layout);
            fl.setPadding(0, 0, 0, 0);
            FloatingActionButton fab = findViewById(2131362401);
            if (fab != null) {
                final int v24 = dpToPx(24);
                LinearLayout.LayoutParams fabLp = (LinearLayout.LayoutParams) fab.getLayoutParams();
                fabLp.bottomMargin = v24;
                fabLp.rightMargin = v24;
                fabLp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                fab.setLayoutParams(fabLp);
            }
            hideMenuItem(R.id.action_upgrade);

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppThemeDialog);
            builder.setMessage("Thank you for your support!").setNegativeButton(2131951788, null);
            builder.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppThemeDialog);
            builder.setMessage("Wrong code, sorry.").setNegativeButton(2131951788, null);
            builder.show();
        }

    }

    private void showAddItemDialog() {
        showAddItemDialogWithItems("");
    }

    /**
     * Builds the add-item dialog. Typed words become chips, and the last word feeds a hidden
     * autocomplete box that offers suggestions from history. Tapping one of the 16 colour buttons
     * adds everything entered to that list. initialItems is a comma-separated list of chips to
     * start with, and each value is trimmed.
     */
    private void showAddItemDialogWithItems(String initialItems) {
        currentDialogBuilder = new AlertDialog.Builder(this, R.style.AppThemeDialog);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_add_item, null);
        ChipsView chipsView = dialogView.findViewById(R.id.chipsView);
        AutoCompleteTextView autoComplete = dialogView.findViewById(R.id.autoCompleteTextView);
        if (settingsRepository.isShowSuggestions()) {
            LinkedList history = settingsRepository.getAutocompleteItems();
            ArrayAdapter adapter = new ArrayAdapter<>(this, R.layout.autocomplete_simple_item, history);
            autoComplete.setThreshold(1);
            autoComplete.setAdapter(adapter);
        }
        chipsView.setChipsListener(new ChipsView.ChipsListener() {
            @Override
            public void onChipAdded(ChipsView.Chip chip) {
            }

            @Override
            public void onChipRemoved(ChipsView.Chip chip) {
            }

            @Override
            public void onTextChanged(CharSequence text) {
                // Only leading whitespace is stripped. With several words, the lowercased last
                // word is copied into the autocomplete box: "green Ap" gives "ap". A single word
                // is copied as typed, and empty text closes the drop-down.
                CharSequence trimmed = text.toString().replaceAll("^\\s+", "");
                if (trimmed.length() > 0) {
                    String typed = trimmed.toString();
                    String[] words = typed.split(" ");
                    String lastWord = words.length > 1 ? words[words.length - 1].toLowerCase() : typed;
                    autoComplete.setText(lastWord);
                    autoComplete.showDropDown();
                    return;
                }
                autoComplete.dismissDropDown();
            }
        });
        autoComplete.setOnItemClickListener((parent, view, position, id) -> {
            TextView suggestionView = view.findViewById(android.R.id.text1);
            String suggestion = suggestionView.getText().toString();
            String typed = chipsView.getEditText().getText().toString();
            String[] words = typed.split(" ");
            if (words.length > 1) {
                // Replace only the last typed word with the suggestion
                String lastWord = words[words.length - 1].toLowerCase();
                // For text with several words, all but the last word are kept and the suggestion
                // takes the last word's place: typing "green ap" and picking "apples" adds the
                // chip "green apples". The -1 also removes the space before the last word, and it
                // is added back.
                suggestion = typed.substring(0, typed.length() - lastWord.length() - 1) + " " + suggestion;
            }
            suggestionView.setText("");
            chipsView.getEditText().setText("");
            chipsView.addChip(suggestion);
        });
        if (!initialItems.isEmpty()) {
            String[] items = initialItems.split(",");
            for (String initialItem : items) {
                chipsView.addChip(initialItem.trim());
            }
        }
        Map labels = listsRepository.getLabels();
        int[] colorButtonIds = {R.id.buttonColor1, R.id.buttonColor2, R.id.buttonColor3, R.id.buttonColor4, R.id.buttonColor5, R.id.buttonColor6, R.id.buttonColor7, R.id.buttonColor8,
                R.id.buttonColor9, R.id.buttonColor10, R.id.buttonColor11, R.id.buttonColor12, R.id.buttonColor13, R.id.buttonColor14, R.id.buttonColor15, R.id.buttonColor16};
        // Buttons are kept in display order; their colours and labels are set after the dialog is
        // shown.
        Button[] buttons = new Button[16];
        for (int index = 0; index < 16; index++) {
            Button button = dialogView.findViewById(colorButtonIds[index]);
            button.setContentDescription(getString(R.string.list_button_description, index + 1));
            buttons[index] = button;
        }
        // The carousel is paused while the dialog is open; cancelling, the negative button and
        // every colour button resume it.
        if (trumpetCarousel != null) {
            trumpetCarousel.pause();
        }
        currentDialogBuilder.setView(dialogView).setNegativeButton(R.string.dialog_cancel, (dialog, which) -> {
            hideKeyboard();
            if (trumpetCarousel != null) {
                trumpetCarousel.resume();
            }
        });
        // The more-lists button appears only while the third row is locked and at least one cloud
        // list is cached.
        if (!colorsUnlocked2 && firebaseRepository.getShoppingLists().size() > 0) {
            currentDialogBuilder.setNeutralButton(R.string.button_more_lists, (dialog, which) -> openUpgrade());
        }
        currentDialogBuilder.setOnCancelListener(dialog -> {
            if (trumpetCarousel != null) {
                trumpetCarousel.resume();
            }
        });
        (chipsDialog = currentDialogBuilder.create()).show();
        // Keeps the keyboard open; getWindow is non-null because the dialog has just been shown.
        chipsDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        for (int index = 0; index < 16; index++) {
            // The colour order maps display position to list index: if getColorOrder()[0] is 4,
            // the first button gets colour 5, the label stored under key 4 and adds to list 5.
            int colorIndex = listsRepository.getColorOrder()[index];
            int colorNumber = colorIndex + 1;
            String label = (String) labels.get(colorIndex);
            buttons[index].setBackgroundResource(R.drawable.color_button_shape);
            ((GradientDrawable) buttons[index].getBackground()).setColor(listsRepository.getColors()[colorIndex]);
            buttons[index].setTransformationMethod(null);
            buttons[index].setText(label);
            buttons[index].setTextSize(13.0F);
            buttons[index].setOnClickListener(v -> {
                String chips = chipsView.getChips();
                String typed = chipsView.getEditText().getText().toString().trim();
                // Chips and the text still being typed are joined with a comma: chips "milk,eggs"
                // plus typed "bread" give "milk,eggs,bread". Either part alone is used as it is.
                String allItems = typed.isEmpty() ? chips : chips.isEmpty() ? typed : chips + "," + typed;
                // The dialog is cancelled before the items are added, so its cancel listener also
                // resumes the carousel.
                chipsDialog.cancel();
                addItems(allItems, colorNumber);
                if (trumpetCarousel != null) {
                    trumpetCarousel.resume();
                }
            });
        }
        // The layout keeps rows 2 and 3 hidden unless the matching unlock flag is set.
        if (colorsUnlocked1) {
            dialogView.findViewById(R.id.linearColorsRow2).setVisibility(View.VISIBLE);
        }
        if (colorsUnlocked2) {
            dialogView.findViewById(R.id.linearColorsRow3).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns the owned purchases, on a load that is not a fresh purchase, into ad and colour
     * unlocks, and stores or clears the derived codes to match. A one-off ad-free or unlock-all
     * product, or a valid stored code, removes ads. Without a one-off product, a subscription
     * decides. Colour rows unlock by their own product, unlock-all, or any recurring subscription
     * product being present.
     */
    private void verifyPurchases() {
        MM_LogsHelper.logInfo(this.getApplicationContext(), "MainActivity", "onQueryInventoryFinished");
        Log.d("MainActivity", "onQueryInventoryFinished");
        List<String> skus_subs = BillingConstants.getSubscriptionProductIds();
        List<String> recurring_skus = BillingConstants.getRecurringSubscriptionIds();

        // Only the one-off ad-free and unlock-all products count here; subscriptions are checked
        // below.
        boolean purchasedOnce = (this.purchasesBySku.containsKey("sssl_adsfree")) ||
                (this.purchasesBySku.containsKey("sssl_unlockall"));

        // Check if the code is in or not
        boolean codeIn = matchesCode(this.settingsRepository.getInputCode());

        if (purchasedOnce && !codeIn) {
            // Paid but without a stored code: unlockAds(true) also saves the code, so later
            // launches find it.
            Utils.log("User paid, but there is no code. Unlock ads");
            // Simply unlock
            this.unlockAds(true);
        }

        if (codeIn) {
            Utils.log("code entered, unlock ads");
            unlockAds(false);
        }

        if (!purchasedOnce) {
            Purchase purchase = null;
            // Takes the first subscription product id, in BillingConstants order, that has an
            // owned purchase.
            for (String sku_oneoff : skus_subs) {

                purchase = (Purchase) this.purchasesBySku.get(sku_oneoff);

                if (purchase != null) {
                    break;
                }
            }

            boolean subscribed = purchase != null;
            Utils.log("User is " + (subscribed ? "ADS FREE" : "NOT ADS FREE") + " (subscription)");


            if (subscribed) {

                // An auto-renewing subscription removes ads; the code is saved only when it is not
                // stored yet.
                if (purchase.isAutoRenewing()) {
                    Utils.log("subscribed, unlock ads");
                    if (!codeIn) {
                        unlockAds(true);
                    }

                } else {
                    Utils.log("subscription is NOT autorenewing");
                    long purchaseDate = purchase.getPurchaseTime();
                    // A subscription that does not auto-renew still counts while less than
                    // 32227200000 ms have passed since its purchase time; after that the stored
                    // code is cleared.
                    if (System.currentTimeMillis() - purchaseDate > 32227200000L) {
                        Utils.log("subscription expired, show ads again");
                        if (codeIn) {
                            MM_LogsHelper.logInfo(this.getApplicationContext(), "MainActivity", "onQueryInventoryFinished: canceledSubscription: re-enable ads");
                            this.settingsRepository.setInputCode("");
                        }

                    } else {
                        Utils.log("There is a grace period, remove ads");
                        if (!codeIn) {
                            unlockAds(true);
                        }

                    }

                }

            } else {
                Utils.log("subscription has expired, remove code");
                // With no subscription found, a stored code is cleared, so later checks no longer
                // find it.
                if (codeIn) {
                    MM_LogsHelper.logInfo(this.getApplicationContext(), "MainActivity", "onQueryInventoryFinished: subscription not found: re-enable ads");
                    this.settingsRepository.setInputCode("");
                }

            }

        }

        // True if any recurring subscription id has an owned purchase; it unlocks both colour
        // rows.
        boolean subscribed_once = false;
        for (String sku_on_a_sub : recurring_skus) {
            if (purchasesBySku.containsKey(sku_on_a_sub)) {
                subscribed_once = true;
                break;
            }
        }

        // Colors 1
        this.colorsUnlocked1 = this.purchasesBySku.containsKey("sssl_colors1") || this.purchasesBySku.containsKey("sssl_unlockall");

        // Keeps the product-based result and falls back to whether a recurring subscription was
        // ever owned.
        if (!this.colorsUnlocked1) {
            // if subscribed once
            this.colorsUnlocked1 = subscribed_once;
        }

        boolean colorsCodeIn1 = this.matchesColors1Code(this.settingsRepository.getPlacalBarve1());
        // Unlocked but without a matching stored code: unlockColors1 stores one, so the next
        // launch unlocks from setupViews.
        if (this.colorsUnlocked1 && !colorsCodeIn1) {
            Utils.log("paid, there is no code. Unlock colors1");
            // Simply unlock
            this.unlockColors1();
        }

        // A matching stored code alone is enough to unlock the row.
        if (colorsCodeIn1) {
            Utils.log("The code is in. Unlock colors1");
            this.colorsUnlocked1 = true;
        }

        // Colors 2
        this.colorsUnlocked2 = this.purchasesBySku.containsKey("sssl_colors2") || this.purchasesBySku.containsKey("sssl_unlockall");
        if (!this.colorsUnlocked2) {
            // if subscribed once
            this.colorsUnlocked2 = subscribed_once;
        }
        boolean colorsCodeIn2 = this.matchesColors2Code(this.settingsRepository.getPlacalBarve2());
        if (this.colorsUnlocked2 && !colorsCodeIn2) {
            // Simply unlock
            this.unlockColors2();
        }

        if (colorsCodeIn2) {
            this.colorsUnlocked2 = true;
        }

    }

    /**
     * Adds one or more items to list color, which is one-based. Blank text only shows a toast. The
     * text is split into separate items; cloud mode hands them to addItemsToCloudList. Local mode
     * stores them, marks the list expanded, redraws the group and fades in each new item found by
     * its key.
     */
    private void addItems(String validatedText, final int color) {
        if (validatedText != null && !validatedText.trim().isEmpty()) {
            // Runs before the items are stored, so it can still tell whether the list was empty.
            this.maybeAskReview(color);

            String content;
            // The current time in milliseconds, passed to listsRepository.addItems along with the
            // items.
            content = String.valueOf((new Date()).getTime());
            String[] items;

            // Splitting CJK (Chinese, Japanese, and Korean) \u3001 and \uff0c separators
            if (validatedText.contains("\u3001")) {
                // An ideographic comma U+3001, or else a fullwidth comma U+FF0C, takes precedence,
                // and is then the only separator used.
                items = validatedText.split("\u3001");
            } else if (validatedText.contains("\uff0c")) {
                items = validatedText.split("\uff0c");
            } else {
                // Splitting on "," and on ".." between words
                if (validatedText.contains("..")) {
                    // ".." splits only when a word boundary or whitespace is on both sides; commas
                    // always split. "milk..eggs, bread" gives "milk", "eggs" and " bread"; single
                    // dots are kept.
                    items = validatedText.split("\\b\\.\\.\\b|\\b\\.\\.\\s|\\s\\.\\.\\b|\\s\\.\\.\\s|,");
                } else {
                    items = validatedText.split(",");
                }
            }

            if (this.userDataRepository.hasEncodedEmail()) {
                this.addItemsToCloudList(items, color);
            } else {
                // Returns the keys of the new items joined by "|;|".
                String addedItemKeys = this.listsRepository.addItems(items, color, content);
                this.hideKeyboard();

                SharedPreferences collapsed = getSharedPreferences("com.torlerio.simplestshoppinglist.COLLAPSED_FILE_KEY", Context.MODE_PRIVATE);
                // The list is recorded as expanded before the redraw, so new items land in an open
                // panel.
                if (collapsed.getBoolean(Integer.toString(color - 1), false)) {
                    SharedPreferences.Editor editor = collapsed.edit();
                    editor.putBoolean(Integer.toString(color - 1), false);
                    editor.apply();
                }

                this.uiBuilder.updateColorGroup(this.getListLayout(), color, this.getUiListener());
                String[] addedItemKeysArr = addedItemKeys.split("\\|;\\|");
                if (addedItemKeysArr.length >= 1) {
                    View lv = this.findViewById(R.id.list);
                    if (lv != null) {
                        for (String s : addedItemKeysArr) {
                            LinearLayout newItem = lv.findViewWithTag(s);
                            Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.item_fade_in);
                            if (newItem != null) {
                                newItem.startAnimation(fadeIn);
                            }
                            // AdsManager is notified once for each added key while ads are shown.
                            if (AdsManager.shouldShowAds(this.getApplicationContext())) {
                                AdsManager.notifyItemAdded();
                            }
                        }

                    }
                }
            }

        } else {
            this.showToast(this.getResources().getString(R.string.wrong_input));
        }
    }

    /**
     * Despite its name, this saves an edited item; the edit dialog's onSave callback calls it.
     * Local mode stores the item, redraws its list and fades it in. Cloud mode passes name, list,
     * comment, quantity and price to firebaseRepository.updateItem with its last flag false.
     */
    private void deleteItem(final ShoppingListItem item) {
        final String itemID = item.getItemKey();
        final int colorAndList = item.getColor();
        if (!this.userDataRepository.hasEncodedEmail()) {
            this.listsRepository.saveItem(item);
            this.uiBuilder.updateColorGroup(this.getListLayout(), colorAndList, this.getUiListener());
            View rebuiltListLayout = this.findViewById(R.id.list);
            if (rebuiltListLayout != null) {
                LinearLayout newItem = rebuiltListLayout.findViewWithTag(itemID);
                if (newItem != null) {
                    Animation fadeIn = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.item_fade_in);
                    newItem.startAnimation(fadeIn);
                }
            }
        } else {
            this.firebaseRepository.updateItem(item, item.getItemName(), colorAndList, item.getComment(), item.getQuantity(), item.getPrice(), false);
        }

    }

    /**
     * Adds items to the cloud list at index color - 1. A missing list triggers a full refresh, and
     * a list without an id is only logged. parseAndAddItems returns the ids of the new items and a
     * map of pending updates. The group is redrawn, the new items fade in, and applyUpdates later
     * writes the map.
     */
    private void addItemsToCloudList(final String[] items, final int color) {
        final int listIndex = color - 1;
        if (this.firebaseRepository.getShoppingLists().get(listIndex) == null) {
            Utils.log("List is null");
            this.refreshAllLists();
        } else {
            final String listID = ((ShoppingList) this.firebaseRepository.getShoppingLists().get(listIndex)).getListId();
            if (listID == null) {
                Utils.log("listID is null");
            } else {
                Pair updates0 = this.firebaseRepository.parseAndAddItems(listID, items, listIndex);
                final List updatedList = (List) updates0.getFirst();
                final Map notificationsMap = (Map) updates0.getSecond();
                final Context context = this.getBaseContext();
                SharedPreferences collapsed = context.getSharedPreferences("com.torlerio.simplestshoppinglist.COLLAPSED_FILE_KEY", Context.MODE_PRIVATE);
                // As in local mode, the list is recorded as expanded so the new items are visible
                // after the redraw.
                if (collapsed.getBoolean(Integer.toString(listIndex), false)) {
                    SharedPreferences.Editor editor = collapsed.edit();
                    editor.putBoolean(Integer.toString(listIndex), false);
                    editor.apply();
                }

                this.uiBuilder.updateFirebaseColorGroup(this.getListLayout(), color, this.getUiListener());
                // One Animation instance is shared by all new item views, so they fade in
                // together.
                Animation fadeIn = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.item_fade_in);
                View listItemsLayout = this.findViewById(R.id.list);

                for (Object id : updatedList) {
                    View newItem = listItemsLayout.findViewWithTag((String) id);
                    if (newItem != null) {
                        newItem.startAnimation(fadeIn);
                    }
                }
                // Send notifications with a delay
                Handler delayHandler = new Handler(Looper.getMainLooper());
                delayHandler.postDelayed(() -> {
                    firebaseRepository.applyUpdates(notificationsMap);
                }, 380);
            }
        }
    }

    /**
     * Builds one empty card per list in cloud mode, in display colour order, and appends it to the
     * list layout. Each card gets its tags, a toolbar menu for the theme, a FlowLayout panel, an
     * arrow icon and a header that expands or collapses the panel. The collapsed state is restored
     * from preferences. Cards are added with visibility GONE, and this method does not show them.
     */
    private void prepareViews() {
        Utils.log("prepare views Firebase");
        ViewGroup listLayout = getListLayout();
        if (listLayout != null) {
            SharedPreferences collapsed = this.getBaseContext().
                    getSharedPreferences("com.torlerio.simplestshoppinglist.COLLAPSED_FILE_KEY", Context.MODE_PRIVATE);

            for (int i = 0; i < this.listsRepository.getColors().length; ++i) {
                final int colorIndex = this.listsRepository.getColorOrder()[i];

                // colorIndex is the zero-based list index from the display order; colorNumber is
                // the one-based number used in tags and by callees.
                View colorView = this.uiBuilder.createHeaderView(this, false);
                final int colorNumber = colorIndex + 1;
                colorView.setTag("cv" + colorNumber);

                LinearLayout colorItems = colorView.findViewById(R.id.categoryItemViewGroup);
                LinearLayout colorTitle = colorView.findViewById(R.id.catNameCount);

                Toolbar toolbar = colorView.findViewById(R.id.myToolbar);

                if (toolbar != null) {
                    // Theme 1 colours the toolbar with the list's header colour and uses the dark
                    // menu; other themes use the standard menu.
                    if (this.settingsRepository.getTheme() == 1) {
                        toolbar.setBackgroundColor(this.listsRepository.getHeaderColors()[colorIndex]);
                    }

                    if (this.settingsRepository.getTheme() == 1) {
                        toolbar.inflateMenu(R.menu.menu_color_options_inline_dark);
                    } else {
                        toolbar.inflateMenu(R.menu.menu_color_options_inline);
                    }

                    // Every case, including unknown ids, reports the click as handled.
                    toolbar.setOnMenuItemClickListener((MenuItem item) -> {
                        switch (item.getItemId()) {
                            case R.id.action_delete_list:
                                confirmDeleteList(colorIndex + 1);
                                return true;

                            case R.id.action_delete_checked_items:
                                deleteCheckedInCategory(colorIndex + 1);
                                return true;

                            case R.id.action_rearrange_items: {
                                int mainColorNumber = colorIndex + 1;
                                // The rearrange dialog gets the list's items already sorted and
                                // saves the new order through rearrangeItems.
                                currentDialogBuilder = RearrangeItemsDialog.createItemsDialog(
                                        this,
                                        mainColorNumber,
                                        this.getItemsForList(mainColorNumber, true),
                                        this.settingsRepository,
                                        this.listsRepository,
                                        (items, color) -> this.rearrangeItems(items, color)
                                );
                                return true;
                            }

                            case R.id.action_share_list:
                                ShareUtils.shareList(
                                        this,
                                        this.listsRepository,
                                        this.firebaseRepository,
                                        this.userDataRepository,
                                        this.settingsRepository,
                                        colorIndex + 1
                                );
                                return true;

                            case R.id.action_share_list_via_google:
                                showSharingDialog(colorIndex + 1);
                                return true;

                            case R.id.action_check_items:
                                checkItems(colorIndex + 1);
                                return true;
                        }
                        return true;
                    });
                }

                colorView.setVisibility(View.GONE);

                FlowLayout flowLayout = new FlowLayout(this);
                int padding;
                // Theme 3 uses tighter panel padding. The same padding value becomes the card's
                // bottom margin below, giving 6 dp or 8 dp between cards.
                if (settingsRepository.getTheme() == 3) {
                    padding = dpToPx(6);
                    flowLayout.setPadding(padding, dpToPx(4), padding, dpToPx(2));
                } else { // Theme 0,1,2
                    padding = dpToPx(8);
                    flowLayout.setPadding(padding, padding, padding, padding);
                }

                final FlowLayout flowLayoutFinal = flowLayout;
                flowLayoutFinal.setTag("fl" + colorNumber);
                // Panels start INVISIBLE; the header's click handler expands exactly that state.
                flowLayoutFinal.setVisibility(View.INVISIBLE);

                colorItems.addView(flowLayoutFinal);
                ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, padding);
                listLayout.addView(colorView, params);

                final ImageView expandToggle = colorTitle.findViewById(R.id.spinner);

                if (settingsRepository.getTheme() == 0 || settingsRepository.getTheme() == 2) {
                    // Themes 0 and 2 use a per-list arrow image indexed by list index, which
                    // assumes at most 16 lists.
                    final int[] iconResourceIds = new int[]{
                            R.drawable.timage1,
                            R.drawable.timage2,
                            R.drawable.timage3,
                            R.drawable.timage4,
                            R.drawable.timage5,
                            R.drawable.timage6,
                            R.drawable.timage7,
                            R.drawable.timage8,
                            R.drawable.timage9,
                            R.drawable.timage10,
                            R.drawable.timage11,
                            R.drawable.timage12,
                            R.drawable.timage13,
                            R.drawable.timage14,
                            R.drawable.timage15,
                            R.drawable.timage16
                    };
                    expandToggle.setImageResource(iconResourceIds[colorIndex]);
                } else if (settingsRepository.getTheme() == 1) {
                    expandToggle.setImageResource(R.drawable.ic_collapse);
                } else if (settingsRepository.getTheme() == 3) {
                    expandToggle.setImageResource(R.drawable.ic_collapse);
                    expandToggle.setColorFilter(this.listsRepository.getHeaderColors()[colorIndex], PorterDuff.Mode.SRC_ATOP);
                }
                expandToggle.setTag("icon" + colorNumber);

                final View finalColorView = colorView;
                // The header looks the panel up again by tag at click time, so it works on
                // whichever panel the list currently holds.
                colorTitle.setOnClickListener((view) -> {
                    View rebuiltListLayout = this.findViewById(R.id.list);
                    if (rebuiltListLayout != null) {
                        FlowLayout flowLayoutRef = rebuiltListLayout.findViewWithTag("fl" + colorNumber);
                        if (flowLayoutRef != null) {
                            if (flowLayoutRef.getVisibility() == View.INVISIBLE) {
                                this.expandPanel(flowLayoutRef);
                                // The collapsed flag uses the zero-based key colorNumber - 1,
                                // which is colorIndex.
                                collapsed.edit().putBoolean(Integer.toString(colorNumber - 1), false).apply();
                                Animation rotation = new RotateAnimation(-90.0F, 0.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                                rotation.setDuration(250L);
                                rotation.setFillAfter(true);
                                expandToggle.startAnimation(rotation);
                                if (this.settingsRepository.getTheme() == 2) {
                                    finalColorView.findViewById(R.id.topLine).setVisibility(View.VISIBLE);
                                }
                            } else {
                                this.collapsePanel(flowLayoutRef);
                                collapsed.edit().putBoolean(Integer.toString(colorNumber - 1), true).apply();
                                Animation rotation = new RotateAnimation(0.0F, -90.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                                rotation.setDuration(250L);
                                rotation.setFillAfter(true);
                                expandToggle.startAnimation(rotation);
                                if (this.settingsRepository.getTheme() == 2) {
                                    finalColorView.findViewById(R.id.topLine).setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    }
                });
                // Expanded panels become visible right away. A collapsed one stays INVISIBLE with
                // its arrow set to the -90 degree pose.
                if (!collapsed.getBoolean(Integer.toString(colorIndex), false)) {
                    flowLayout.setVisibility(View.VISIBLE);
                    if (this.settingsRepository.getTheme() == 2) {
                        finalColorView.findViewById(R.id.topLine).setVisibility(View.VISIBLE);
                    }
                } else {
                    // A collapsed panel has no height yet, so its margin is first set to
                    // empty_card_height. On the first layout pass it becomes minus the real
                    // height, and the listener then removes itself so this runs once.
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) flowLayout.getLayoutParams();
                    marginParams.bottomMargin = (int) getResources().getDimension(R.dimen.empty_card_height);
                    flowLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            int height = flowLayout.getHeight();
                            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) flowLayout.getLayoutParams();
                            marginParams.bottomMargin = -height;
                            flowLayout.requestLayout();
                            flowLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
                    // A rotation from -90 to -90 degrees with zero duration and fill-after places
                    // the arrow in the collapsed pose at once.
                    Animation rotation = new RotateAnimation(-90.0F, -90.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                    rotation.setDuration(0L);
                    rotation.setFillAfter(true);
                    expandToggle.startAnimation(rotation);
                    if (this.settingsRepository.getTheme() == 2) {
                        finalColorView.findViewById(R.id.topLine).setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    private void updateOptionsMenu() {
        // The clear actions are shown whenever the local item map is not empty.
        this.updateClearMenu(!this.listsRepository.getItemsMap().isEmpty());
    }

    /**
     * Adds the empty-list message centred, with an 8 dp bottom margin.
     */
    final void addEmptyView(LinearLayout ll) {
        LayoutInflater li = LayoutInflater.from(this);
        final View view = li.inflate(R.layout.empty, ll, false);
        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        elp.gravity = Gravity.CENTER;
        elp.bottomMargin = dpToPx(8);
        ll.addView(view, elp);
    }

    /**
     * Rebuilds the fixed top of the list: everything is removed, the banner is inserted at index 0
     * and the carousel is appended, so the banner ends up above the carousel, followed by the
     * empty message.
     */
    final void rebuildList() {
        LinearLayout listLayout = findViewById(R.id.list);
        if (listLayout != null) {
            listLayout.removeAllViews();
            addBannerAd(listLayout);
            addCarousel(listLayout);  // after ads so they stay at the top

            if (!hasEmptyMessage(listLayout)) {
                addEmptyView(listLayout);
            }
        }
    }

    /**
     * Adds the top banner only when ads are not removed, no valid code is stored and the network
     * is connected. The banner view is created once; later calls first detach it from its old
     * parent, because a view with a parent cannot be added again.
     */
    private void addBannerAd(LinearLayout ll) {
        if (!adsRemoved && !matchesCode(this.settingsRepository.getInputCode()) && isNetworkConnected()) {
            if (this.topBannerAd == null) {
                topBannerAd = new BannerAdView(this);
                topBannerAd.setup(v -> openUpgrade());
                topBannerAd.setTag("top_banner");
                topBannerAd.configure(BannerAdView.Location.TOP);
            } else {
                ViewGroup parent = (ViewGroup) topBannerAd.getParent();
                if (parent != null) parent.removeView(topBannerAd);
            }

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.bottomMargin = dpToPx(8);
            ll.addView(topBannerAd, 0, layoutParams);
        }
    }

    // The unlock code is a hash of the salt and the device code
    private boolean matchesCode(String inputCode) {
        // The input matches when it equals the derived number exactly as a string, so a value with
        // a leading zero or spaces never matches.
        try {
            String salt = PurchaseCodeUtils.buildSalt(this);
            String originalCode = PurchaseCodeUtils.SimpleHash.sha1Hex(salt + this.codeSalt);
            // Same reduction as the colour codes: the remainder by 999999 keeps the hash's sign,
            // and abs gives 0..999998.
            String trialCode = Integer.toString(Math.abs(originalCode.hashCode() % 999999));

            return trialCode.equals(inputCode);
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    /**
     * Adds the Trumpet carousel card below the banner when Trumpet is enabled. On first use it
     * inflates the card, sets the icon, image, notification-dot and title styles and binds it to
     * "carousel_home". Later calls detach the existing card and add it again.
     */
    private void addCarousel(LinearLayout ll) {
        if (!TrumpetHelper.INSTANCE.isTrumpetEnabled()) return;

        if (trumpetCard == null) {
            trumpetCard = (CardView) LayoutInflater.from(this).inflate(R.layout.view_trumpet_carousel_card, ll, false);

            trumpetCarousel = trumpetCard.findViewById(R.id.trumpetCarouselIcon);

            trumpetCarousel.setNotificationBadgeEnabled(true);

            trumpetCarousel.setIconStyle(icon -> {
                icon.setIconColor(ContextCompat.getColor(this, R.color.gray));
                ViewGroup.MarginLayoutParams iconParams = (ViewGroup.MarginLayoutParams) icon.getLayoutParams();
                // Each icon is a 40 dp square with a 22 dp wide image; the style lambdas return
                // null because the carousel API expects a value.
                iconParams.height = iconParams.width = MM_UiUtils.dpToPx(this, 40.0F);
                icon.setLayoutParams(iconParams);

                icon.setIconStyle(image -> {
                    ViewGroup.MarginLayoutParams imgParams = (ViewGroup.MarginLayoutParams) image.getLayoutParams();
                    imgParams.width = MM_UiUtils.dpToPx(this, 22.0F);
                    image.setLayoutParams(imgParams);
                    return null;
                });

                icon.setNotificationDotStyle(dot -> {
                    ViewGroup.MarginLayoutParams dotParams = (ViewGroup.MarginLayoutParams) dot.getLayoutParams();
                    dotParams.topMargin = MM_UiUtils.dpToPx(this, 7.0F);
                    dotParams.rightMargin = MM_UiUtils.dpToPx(this, 6.0F);
                    dot.setLayoutParams(dotParams);
                    return null;
                });

                icon.setContentDescription(getString(R.string.title_menu_news));

                return null;
            });

            trumpetCarousel.setTitleStyle(title -> {
                title.setTextSize(16.0F);
                title.setTextColor(ContextCompat.getColor(this, R.color.gray));
                return null;
            });
            trumpetCarousel.bind("carousel_home", true, null);
        } else {
            if (trumpetCard.getParent() != null) {
                ((ViewGroup) trumpetCard.getParent()).removeView(trumpetCard);
            }
        }

        LinearLayout.LayoutParams cardLlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        cardLlp.gravity = Gravity.CENTER;
        cardLlp.bottomMargin = dpToPx(8);
        ll.addView(trumpetCard, cardLlp);
    }

    /**
     * Opens the code entry dialog only when no valid code is stored; the number field is passed to
     * applyPromoCode.
     */
    private void showRemoveAdsDialog() {
        if (!this.matchesCode(this.settingsRepository.getInputCode())) {
            final EditText editText = new EditText(this);
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppThemeDialog);
            builder.setTitle("Remove Ads").setMessage("Enter code:").setView(editText).setPositiveButton(2131951797, (dialog, which) -> {
                String promoCode = editText.getText().toString();
                this.hideKeyboard();
                this.applyPromoCode(promoCode);
            }).setNegativeButton(R.string.dialog_cancel, null);
            AlertDialog dialog = builder.create();
            dialog.show();
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Clears the stored ad code and consumes the owned one-off ad-free purchase, if there is one,
     * which lets that product be bought again.
     */
    private void cancelPurchaseAds() {
        MM_LogsHelper.logInfo(this.getApplicationContext(), "MainActivity", "cancelPurchaseAds: re-enable ads");
        this.settingsRepository.setInputCode("");
        Utils.log("Try to scan the purchase remove ads");
        Purchase purchase = (Purchase) this.purchasesBySku.get("sssl_adsfree");
        if (purchase != null) {
            this.consumePurchase(purchase.getPurchaseToken());
        }
    }

    /**
     * Hands the user and list to firebaseRepository.addSharedUser. If the user is the signed-in
     * one, the sharing dialog closes and its position resets. Otherwise the address is removed
     * from the cached shared-users map of list index color - 1.
     */
    private void removeSharedUser(User user, int color) {
        firebaseRepository.addSharedUser(user, color);
        if (user.getEmail().equals(userDataRepository.getEncodedEmail())) {
            if (SharingDialog.dialog != null) {
                SharingDialog.sharingListPosition = 0;
                SharingDialog.dialog.cancel();
            }
        } else {
            Map users = firebaseRepository.getSharedWithUsers();
            int listIndex = color - 1;
            if (users.get(listIndex) != null) {
                ((Map) firebaseRepository.getSharedWithUsers().get(listIndex)).remove(user.getEmail());
            }
        }
    }

    private void cancelColors1Purchase() {
        // Integer.toString never yields "00", so this value can never match the derived code, and
        // the row stays locked on the next check.
        this.settingsRepository.setPlacalBarve1("00");
        Utils.log("Try to scan the purchase of colors1");
        Purchase purchase = (Purchase) this.purchasesBySku.get("sssl_colors1");
        if (purchase != null) {
            this.consumePurchase(purchase.getPurchaseToken());
        }
    }

    /**
     * Calls onStart on each banner that exists; onResume, onStart and the promo and newsfeed
     * callbacks use it.
     */
    private void pauseBanners() {
        if (this.bottomBannerAd != null) {
            this.bottomBannerAd.onStart();
        }

        if (this.topBannerAd != null) {
            this.topBannerAd.onStart();
        }

    }

    private void cancelColors2Purchase() {
        this.settingsRepository.setPlacalBarve2("00");
        Utils.log("Try to scan the purchase of colors2");
        Purchase purchase = (Purchase) this.purchasesBySku.get("sssl_colors2");
        if (purchase != null) {
            this.consumePurchase(purchase.getPurchaseToken());
        }
    }

    /**
     * Scales a view around its centre from startScale to endScale. The alpha is held at 1.0 when
     * endScale is above 0.55 and at 0.4 otherwise. Fill-after keeps the final state; the swipe
     * handler passes duration 0 so the change is applied at once.
     */
    final AnimationSet scaleView(View thumbView, float startScale, float endScale, long duration) {
        final AnimationSet animationSet = new AnimationSet(false);
        ScaleAnimation animationSet1 = new ScaleAnimation(startScale, endScale, startScale, endScale, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        animationSet.addAnimation(animationSet1);
        if (endScale > 0.55) {
            animationSet.addAnimation(new AlphaAnimation(1.0F, 1.0F));
        } else {
            animationSet.addAnimation(new AlphaAnimation(0.4F, 0.4F));
        }

        animationSet.setFillAfter(true);
        animationSet.setDuration(duration);
        thumbView.startAnimation(animationSet);
        return animationSet;
    }

    /**
     * Tells AppReviewsHelper about added items only when the target list has no stored items yet.
     * It collects the list numbers of at most 800 local entries; the 801st ends the scan before it
     * is parsed.
     */
    private void maybeAskReview(int color) {
        Set containedColorsSet = new HashSet();
        int itemsCount = 0;
        Iterator it = (this.listsRepository.getItemsMap()).entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry keyValuePair = (Map.Entry) it.next();
            ++itemsCount;
            if (itemsCount > 800) {
                break;
            }

            String[] data = keyValuePair.getValue().toString().split("\\|;\\|");
            int itemColor = Integer.parseInt(data[1]);
            containedColorsSet.add(itemColor);
        }

        if (!containedColorsSet.contains(color)) {
            AppReviewsHelper.onItemsAdded(this);
        }

    }

    /**
     * Keeps the screen on for a limited time after the last interaction. The delay is 720000 ms
     * minus the system screen-off timeout, read with 0 as default. With a 60000 ms timeout the
     * screen stays on for 660000 ms. With a timeout of 720000 ms or more the delay is not
     * positive, and nothing is kept on. Any pending expiry is removed first, so each touch
     * restarts the wait.
     */
    private void setKeepScreenOn(boolean on) {
        this.screenTimeoutHandler.removeMessages(0);
        if (on) {
            int screenTimeoutDuration = 720000 - Settings.System.getInt(this.getContentResolver(), "screen_off_timeout", 0);
            if (screenTimeoutDuration > 0) {
                if (this.rootFrame != null) {
                    this.rootFrame.setKeepScreenOn(true);
                }

                this.screenTimeoutHandler.sendEmptyMessageDelayed(0, screenTimeoutDuration);
            }
        } else if (this.rootFrame != null) {
            this.rootFrame.setKeepScreenOn(false);
        }

    }

    /**
     * The floating button must exist; the small-plus setting swaps it for the toolbar menu entry.
     */
    final void updateFab() {
        FloatingActionButton fab = findViewById(R.id.fab);
        if (settingsRepository.isSmallPlus()) {
            fab.hide();
            showMenuItem(R.id.menu_smart_btn);
            return;
        }
        fab.show();
        hideMenuItem(R.id.menu_smart_btn);
    }

    /**
     * Waits for the owned purchases, so that purchase status is known; a pending request is
     * replayed by onOwnedPurchasesLoaded. Email collection is offered only when the marketing
     * promo did not show, and the permission prompt follows either way.
     */
    private void showMarketingPromo() {
        if (!this.ownedPurchasesLoaded) {
            this.pendingPromoCheck = true;
            return;
        }
        this.pendingPromoCheck = false;
        if (!MarketingPromoHelper.INSTANCE.isPromoShown()) {
            EmailCollectionHelper.showIfEligible(this);
        }
        PermissionUtils.INSTANCE.requestPermissionIfNeeded(this);
    }

    final void updateClearMenu(boolean enabled) {
        if (enabled) {
            this.showMenuItem(R.id.menu_clear_btn);
            this.showMenuItem(R.id.menu_clear_ALL_btn);
            return;
        }
        this.hideMenuItem(R.id.menu_clear_btn);
        this.hideMenuItem(R.id.menu_clear_ALL_btn);
    }

    /**
     * Checks or unchecks a whole list, using its header counter to choose. Old format: a partly
     * checked "2/5" becomes "5/5" and everything is marked bought, while a full "5/5" becomes
     * "0/5" and everything is unmarked. New format: a nonzero remaining count becomes the tick
     * mark, and the tick mark means unmark all; cloud mode then shows the list size as the
     * remaining count.
     */
    final void checkItems(int color) {
        View listLayout = findViewById(R.id.list);
        if (listLayout == null) {
            return;
        }
        TextView counterTV = (TextView) ((LinearLayout) listLayout.findViewWithTag("cv" + color).findViewById(R.id.catNameCount))
                .findViewById(R.id.counterText);
        boolean oldCounter = settingsRepository.isOldCounter();
        boolean markUnbought = false;
        if (oldCounter) {
            String[] splitted = counterTV.getText().toString().split("\\/");
            int itemsChecked = Integer.parseInt(splitted[0]);
            int itemsAll = Integer.parseInt(splitted[1]);
            if (itemsChecked != itemsAll) {
                counterTV.setText(itemsAll + "/" + itemsAll);
            } else {
                counterTV.setText("0/" + itemsAll);
                markUnbought = true;
            }
        } else {
            String counterText = counterTV.getText().toString();
            // The tick mark is read as 0, so a finished list is unchecked on the next call.
            if ((counterText.equals("\u2713") ? 0 : Integer.parseInt(counterText)) != 0) {
                counterTV.setText("\u2713");
            } else {
                if (userDataRepository.hasEncodedEmail()) {
                    counterTV.setText(String.valueOf(((Map) firebaseRepository.getShoppingListItems().get(color - 1)).size()));
                }
                markUnbought = true;
            }
        }
        if (!userDataRepository.hasEncodedEmail()) {
            // The callback runs once for each changed local item whose view is found, and animates
            // it the same way as a single toggle, including the debounced redraw.
            listsRepository.setAllBought(color, markUnbought, (itemKey, itemColor, isBought, isPinned, hasComment) -> {
                LinearLayout itemView = (LinearLayout) listLayout.findViewWithTag(itemKey);
                if (itemView == null) {
                    return null;
                }
                // The redraw task is chosen by the item's own list number, itemColor.
                handler.removeCallbacks(delayedRunnables[itemColor.intValue() - 1]);
                handler.postDelayed(delayedRunnables[itemColor.intValue() - 1], 2025L);
                Animation fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha_003_01);
                itemView.startAnimation(fadeOut);
                fadeOut.setAnimationListener(new ItemRestyleAnimationListener(this, itemView, color, isBought, isPinned, hasComment));
                return null;
            });
            return;
        }
        firebaseRepository.setAllItemsChecked(color, markUnbought);
    }

    /**
     * Shows the bottom banner when AdsManager says ads are due; otherwise hides it and turns ads
     * off.
     */
    private void updateAds() {
        if (AdsManager.shouldShowAds(this)) {
            showBottomBanner(true);
            return;
        }
        showBottomBanner(false);
        AdsManager.disableAds();
    }

    /**
     * Reverse of expandPanel: the bottom margin goes from 0 to minus the measured height while the
     * panel fades out over 250 ms. At the end the panel becomes INVISIBLE rather than GONE, so it
     * keeps a measured height for the next expand and matches what the expand code checks. A 300
     * px panel reaches -150 halfway.
     */
    final void collapsePanel(final ViewGroup collapsingPanel) {
        final int heightDiff = collapsingPanel.getMeasuredHeight();
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) collapsingPanel.getLayoutParams();
        Animation moveUp = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1.0F) {
                    params.bottomMargin = -heightDiff;
                    collapsingPanel.setVisibility(View.INVISIBLE);
                } else {
                    params.bottomMargin = -((int) ((float) heightDiff * interpolatedTime));
                }

                collapsingPanel.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        AnimationSet as = new AnimationSet(false);
        as.addAnimation(moveUp);
        as.addAnimation(new AlphaAnimation(1.0F, 0.0F));
        as.setDuration(250L);
        collapsingPanel.startAnimation(as);
    }

    /**
     * Sets the background and list padding for the theme: 0 uses the paper image and 20 dp top
     * padding, 1 and 2 the card colour and 12 dp, and 3 the minimal colour with no side padding.
     * Any other theme value changes nothing.
     */
    final void updateBackground() {
        View background = findViewById(R.id.background);
        if (background != null) {
            View listLayout = findViewById(R.id.list);
            switch (this.settingsRepository.getTheme()) {
                case 0:
                    background.setBackgroundResource(R.drawable.background_paper_001);
                    if (listLayout != null) {
                        listLayout.setPadding((int) getResources().getDimension(R.dimen.padding_left_right), dpToPx(20), (int) getResources().getDimension(R.dimen.padding_left_right), listLayout.getPaddingBottom());
                    }
                    break;
                case 1:
                case 2:
                    background.setBackgroundResource(R.color.background_cards);
                    if (listLayout != null) {
                        listLayout.setPadding((int) getResources().getDimension(R.dimen.padding_left_right), dpToPx(12), (int) getResources().getDimension(R.dimen.padding_left_right), listLayout.getPaddingBottom());
                    }
                    break;
                case 3:
                    background.setBackgroundResource(R.color.background_minimal);
                    if (listLayout != null) {
                        listLayout.setPadding(0, dpToPx(12), 0, listLayout.getPaddingBottom());
                    }
                    break;
            }
        }
    }

    /**
     * Moves local data to the cloud behind a progress indicator. When it succeeds and a sharing
     * request was pending (a one-based list number above 0), the sharing dialog opens again for
     * that list.
     */
    final void syncSharedLists() {
        showProgress();
        firebaseRepository.migrateLocalData(() -> {
            hideProgress();
            int pendingColor = SharingDialog.pendingListPosition;
            if (pendingColor > 0) {
                showSharingDialog(pendingColor);
            }
            return null;
        }, () -> {
            hideProgress();
            return null;
        });
    }

    /**
     * Empty invitations close an open dialog and hide the new-user button. Offline, the same
     * happens after a toast. Online, the invitations dialog opens, and its callback clears
     * invitationsShown.
     */
    final void showInvitations(ShoppingList[] invitedLists, boolean showNotificationBubble) {
        if (invitedLists.length == 0) {
            if (this.invitationsShown) {
                this.invitationsShown = false;
                this.invitationsDialog.cancel();
            }

            FloatingActionButton fab = this.findViewById(R.id.new_user_fab);
            if (fab != null) {
                fab.hide();
            }
        } else if (this.isNetworkConnected()) {
            this.invitationsShown = true;
            this.invitationsDialog = InvitationsDialog.showInvitations(this, this.listsRepository, this.firebaseRepository, invitedLists, showNotificationBubble, (dialog, id) -> {
                this.invitationsShown = false;
            });
        } else {
            Utils.showToast(this.getApplicationContext(), this.getString(R.string.invitations_not_connected_message));
            if (this.invitationsShown) {
                this.invitationsShown = false;
                this.invitationsDialog.cancel();
            }

            FloatingActionButton fab = this.findViewById(R.id.new_user_fab);
            if (fab != null) {
                fab.hide();
            }
        }

    }

    /**
     * Lowers the text size by 2 while it is above 10, so 12 becomes 10 and stops there; the toast
     * always shows the current size.
     */
    private void decreaseTextSize() {
        if (this.settingsRepository.getTextSize() > 10) {
            SettingsRepository settings = this.settingsRepository;
            settings.setTextSize(settings.getTextSize() - 2);
            if (!this.userDataRepository.hasEncodedEmail()) {
                this.uiBuilder.showAllItems(this.getListLayout(), this.getUiListener());
            } else {
                this.refreshAllLists();
            }
        }

        this.showToast(this.getResources().getString(R.string.title_textsize) + " " + this.settingsRepository.getTextSize());
    }

    /**
     * Looks the bottom banner up again each time it is shown, sets it up with the upgrade action
     * and recomputes its gravity; hiding only changes the layout's visibility.
     */
    private void showBottomBanner(boolean visible) {
        View bottomBannerLayout = this.findViewById(R.id.bottomLayout);
        if (bottomBannerLayout == null) return;
        if (visible) {
            bottomBannerLayout.setVisibility(View.VISIBLE);
            this.bottomBannerAd = this.findViewById(R.id.adViewBottom);
            if (this.bottomBannerAd != null) {
                this.bottomBannerAd.setup(v -> openUpgrade());
                this.bottomBannerAd.configure(BannerAdView.Location.BOTTOM);
            }

            this.updateBannerGravity();
        } else {
            bottomBannerLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Asks before deleting every item, and only while the activity is alive. The undo list is
     * emptied first. Local mode deletes everything, while cloud mode moves all items into undo.
     * All collapsed flags are cleared, the list fades out and DeleteAllAnimationListener finishes
     * the job when the first animation ends.
     */
    private void confirmDeleteAll() {
        if (!isDestroyed() && !isFinishing()) {
            new AlertDialog.Builder(this, R.style.AppThemeDialog).setMessage(R.string.dialog_delete_all_message).setPositiveButton(R.string.dialog_yes, (dialog, which) -> {
                UndoDeleteItemsHelper.getUndoItems().clear();
                if (!userDataRepository.hasEncodedEmail()) {
                    listsRepository.deleteAll();
                } else {
                    firebaseRepository.moveAllItemsToUndo();
                }
                getBaseContext()
                        .getSharedPreferences("com.torlerio.simplestshoppinglist.COLLAPSED_FILE_KEY", Context.MODE_PRIVATE).edit().clear()
                        .apply();
                LinearLayout listLayout = findViewById(R.id.list);
                if (listLayout == null) {
                    return;
                }
                AnimationSet fadeOut = (AnimationSet) AnimationUtils.loadAnimation(getApplicationContext(), R.anim.list_delete);
                listLayout.startAnimation(fadeOut);
                ((Animation) fadeOut.getAnimations().get(0)).setAnimationListener(new DeleteAllAnimationListener(this, listLayout));
            }).setNegativeButton(R.string.dialog_no, null).show();
        }
    }

    /**
     * Checks a saved code for the second colour row with the same derivation as unlockColors1; any
     * failure of the hash algorithm counts as no match.
     */
    private boolean matchesColors1Code(String colors1Code) {
        try {
            String salt = PurchaseCodeUtils.buildSaltFromRepository(this, this.settingsRepository);
            String checkThisSHA1 = PurchaseCodeUtils.SimpleHash.sha1Hex(salt + this.codeSalt);
            String checkThisNumber = Integer.toString(Math.abs(checkThisSHA1.hashCode() % 999999));

            return checkThisNumber.equals(colors1Code);
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    /**
     * Asks before deleting one list. After confirmation the undo list is emptied, the items are
     * deleted locally or moved to undo in the cloud, the card fades out and
     * ListDeleteAnimationListener finishes the removal.
     */
    final void confirmDeleteList(int color) {
        new AlertDialog.Builder(this, R.style.AppThemeDialog).setMessage(R.string.dialog_delete_list_message).setPositiveButton(R.string.dialog_yes, (dialog, which) -> {
            UndoDeleteItemsHelper.getUndoItems().clear();
            if (!userDataRepository.hasEncodedEmail()) {
                listsRepository.deleteList(color);
            } else {
                firebaseRepository.moveColorItemsToUndo(color);
            }
            View listLayout = findViewById(R.id.list);
            View colorView = listLayout.findViewWithTag("cv" + color);
            AnimationSet fadeOut = (AnimationSet) AnimationUtils.loadAnimation(getApplicationContext(), R.anim.list_delete);
            colorView.startAnimation(fadeOut);
            ((Animation) fadeOut.getAnimations().get(0)).setAnimationListener(new ListDeleteAnimationListener(this, color, listLayout));
            AppReviewsHelper.onCategoryItemsDeleted(this);
        }).setNegativeButton(R.string.dialog_no, null).show();
    }

    /**
     * Counterpart of matchesColors1Code for the third row, using the alternate salt.
     */
    private boolean matchesColors2Code(String colors2Code) {
        try {
            String salt = PurchaseCodeUtils.buildAltSaltFromRepository(this, this.settingsRepository);
            String checkThisSHA1 = PurchaseCodeUtils.SimpleHash.sha1Hex(salt + this.codeSalt);
            String checkThisNumber = Integer.toString(Math.abs(checkThisSHA1.hashCode() % 999999));

            return checkThisNumber.equals(colors2Code);
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    /**
     * Asks before deleting the checked items of one list. The repositories return the deleted keys
     * joined by "|;|". Cloud mode also returns a backup map, which is written with applyUpdates.
     * The matching views fade out; if the list is collapsed they are hidden at once. After 275 ms
     * the list is redrawn or the map applied, and the undo snackbar appears.
     */
    final void deleteCheckedInCategory(int listId) {
        Utils.log("Delete checked cat");
        new AlertDialog.Builder(this, R.style.AppThemeDialog).setMessage(R.string.dialog_delete_checked_message).setPositiveButton(R.string.dialog_yes, (dialog, which) -> {
            Utils.log("yes, delete all cat");
            UndoDeleteItemsHelper.getUndoItems().clear();
            String itemsKeysList;
            Map backupItemsFirebaseMap;
            if (!this.userDataRepository.hasEncodedEmail()) {
                itemsKeysList = "" + this.listsRepository.deleteCheckedInList(listId);
                backupItemsFirebaseMap = null;
            } else {
                Pair itemsKeysListAndBackupMap = this.firebaseRepository.deleteBoughtItemsOfColor(listId);
                itemsKeysList = "" + ((String) itemsKeysListAndBackupMap.getFirst());
                backupItemsFirebaseMap = (Map) itemsKeysListAndBackupMap.getSecond();
            }

            // Nothing was checked, so there is nothing to animate or undo.
            if (itemsKeysList.trim().isEmpty()) {
                return;
            }
            String[] matchList = itemsKeysList.split("\\|;\\|");
            View rebuiltListLayout = this.findViewById(R.id.list);
            Animation fadeOut = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.item_delete);

            for (String item : matchList) {  // Find all these items in the tags and animate them
                View newItem = (LinearLayout) rebuiltListLayout.findViewWithTag(item);
                if (newItem != null) {
                    newItem.startAnimation(fadeOut);
                }
            }

            boolean makeVisible = false;

            for (String item : matchList) {  // Find all these items in the tags and hide them
                // The card's panel must exist; when it is not visible the items are hidden at once
                // instead of being left to the fade.
                if (((FlowLayout) rebuiltListLayout.findViewWithTag("fl" + String.valueOf(listId))).getVisibility() != View.VISIBLE) {  // hide if collapsed
                    if (!makeVisible) {
                        makeVisible = true;
                    }

                    ((LinearLayout) rebuiltListLayout.findViewWithTag(item)).setVisibility(View.INVISIBLE);
                }
            }

            final Map finalBackupFBMap = backupItemsFirebaseMap;
            (new Handler()).postDelayed(() -> {
                // Waits 275 ms before changing the list, so the fade-out can run before the views
                // are replaced.
                if (!userDataRepository.hasEncodedEmail()) {
                    uiBuilder.showAllItems(getListLayout(), getUiListener());
                } else {
                    firebaseRepository.applyUpdates(finalBackupFBMap);
                }

                this.showUndoSnackbar();
            }, 275L);
        }).setNegativeButton(R.string.dialog_no, null).show();
    }

    /**
     * Redraws every cloud list in display order, four per loop pass; getColors() must have a
     * multiple of 4 entries, so 16 lists take 4 passes.
     */
    final void refreshAllLists() {
        UiBuilder.Listener listener = getUiListener();
        for (int i = 0; i < listsRepository.getColors().length; i += 4) {
            uiBuilder.updateFirebaseColorGroup((LinearLayout) findViewById(R.id.list), listsRepository.getColorOrder()[i] + 1, listener);
            uiBuilder.updateFirebaseColorGroup((LinearLayout) findViewById(R.id.list), listsRepository.getColorOrder()[i + 1] + 1, listener);
            uiBuilder.updateFirebaseColorGroup((LinearLayout) findViewById(R.id.list), listsRepository.getColorOrder()[i + 2] + 1, listener);
            uiBuilder.updateFirebaseColorGroup((LinearLayout) findViewById(R.id.list), listsRepository.getColorOrder()[i + 3] + 1, listener);
        }
    }

    private void deleteAllItems() {
        // Despite the name, this asks to delete only the checked items, without the shake text.
        this.confirmDeleteAllChecked(false);
    }

    private void showMenuItem(int menu_id) {
        if (this.opt != null) {
            MenuItem item = this.opt.findItem(menu_id);
            if (item != null) {
                item.setVisible(true);
            }
        }

    }

    /**
     * Asks before deleting the checked items of every list. The repositories return two
     * "|;|"-joined strings of the same length: item keys and their list numbers, so keys "k1|;|k2"
     * with lists "3|;|5" mean k1 is in list 3. Cloud mode also returns a backup map. An empty
     * result shows a notice instead. When shaken, the prompt starts with the expand text.
     */
    private void confirmDeleteAllChecked(boolean shaken) {
        if (!isFinishing() && !isDestroyed()) {
            String question = getString(R.string.dialog_delete_checked_message);
            String message = shaken ? getString(R.string.expand) + ".\n\n" + question : question;
            new AlertDialog.Builder(this, R.style.AppThemeDialog).setMessage(message).setPositiveButton(R.string.dialog_yes, (dialog, which) -> {
                UndoDeleteItemsHelper.getUndoItems().clear();
                String itemColors;
                String itemKeys;
                Map backupMap;
                if (!userDataRepository.hasEncodedEmail()) {
                    Pair deleted = listsRepository.deleteAllChecked();
                    itemKeys = (String) deleted.getFirst();
                    itemColors = (String) deleted.getSecond();
                    backupMap = null;
                } else {
                    Triple deleted = firebaseRepository.deleteAllBoughtItems();
                    itemKeys = (String) deleted.getFirst();
                    itemColors = (String) deleted.getSecond();
                    backupMap = (Map) deleted.getThird();
                }
                if (itemKeys.trim().isEmpty()) {
                    new AlertDialog.Builder(this, R.style.AppThemeDialog).setMessage(R.string.dialog_no_checked_items)
                            .setPositiveButton(R.string.dialog_ok, null).show();
                    return;
                }
                String[] keys = itemKeys.split("\\|;\\|");
                String[] colors = itemColors.split("\\|;\\|");
                View listLayout = findViewById(R.id.list);
                Animation fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.item_delete);
                for (String key : keys) {
                    View itemView = (LinearLayout) listLayout.findViewWithTag(key);
                    if (itemView != null) {
                        itemView.startAnimation(fadeOut);
                    }
                }
                boolean makeVisible = false;
                for (int index = 0; index < keys.length; index++) {
                    // Uses the list number at the same index to find the item's panel; items in
                    // collapsed lists are hidden at once.
                    if (((FlowLayout) listLayout.findViewWithTag("fl" + colors[index])).getVisibility() != View.VISIBLE) {  // hide if collapsed
                        if (!makeVisible) {
                            makeVisible = true;
                        }
                        View itemView = (LinearLayout) listLayout.findViewWithTag(keys[index]);
                        if (itemView != null) {
                            itemView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
                final Map finalBackupMap = backupMap;
                new Handler().postDelayed(() -> {
                    if (!userDataRepository.hasEncodedEmail()) {
                        uiBuilder.showAllItems(getListLayout(), getUiListener());
                    } else {
                        firebaseRepository.applyUpdates(finalBackupMap);
                    }
                    showUndoSnackbar();
                }, 275L);
            }).setNegativeButton(R.string.dialog_no, null).show();
        }
    }

    final void showItem(MenuItem item) {
        if (item != null) {
            item.setVisible(true);
        }

    }

    /**
     * While ads are shown, the removal goes through AdsManager.emitDeleteItem as a callback;
     * otherwise it runs directly.
     */
    final void deleteItemWithUndo(final ShoppingListItem item, final boolean withAnimation) {
        if (AdsManager.shouldShowAds(this.getApplicationContext())) {
            AdsManager.emitDeleteItem(() -> removeItem(item, withAnimation));
            return;
        }
        this.removeItem(item, withAnimation);
    }

    /**
     * Opens the sharing dialog for one list. Toggling a user who still has a pending invitation
     * cancels the invitation; otherwise removeSharedUser runs. Submitted addresses go to
     * inviteUserByEmail.
     */
    final void showSharingDialog(int color) {
        SharingDialog.showSharingDialog(this, color, listsRepository, userDataRepository, firebaseRepository, new SharingDialog.Listener() {
            @Override
            public void onSignInRequired() {
                MainActivity.this.signIn();
            }

            @Override
            public void onUserAccessToggled(User user, int color) {
                Map invitedUsers = MainActivity.this.firebaseRepository.getInvitationTimestamps();
                int listIndex = color - 1;
                if (invitedUsers.get(listIndex) != null && MainActivity.this.firebaseRepository.getInvitationTimestamps().get(listIndex).containsKey(user.getEmail())) {
                    MainActivity.this.firebaseRepository.cancelInvitation(user, color);
                    return;
                }
                MainActivity.this.removeSharedUser(user, color);
            }

            @Override
            public void onEmailSubmitted(String email, int color, AutoCompleteTextView emailInput) {
                MainActivity.this.inviteUserByEmail(email, color, emailInput);
            }
        });
    }

    /**
     * Deletes one item and offers undo. The undo list is replaced by just this item, and local
     * storage drops it right away. With animation, the redraw or cloud delete waits until the
     * fade-out ends. Without animation, it happens at once.
     */
    private void removeItem(final ShoppingListItem item, boolean withAnimation) {
        final int colorNumberAndList = item.getColor();
        final String itemID = item.getItemKey();
        UndoDeleteItemsHelper.getUndoItems().clear();
        UndoDeleteItemsHelper.getUndoItems().add(item);
        if (!this.userDataRepository.hasEncodedEmail()) {
            this.listsRepository.removeItem(itemID);
        }

        if (withAnimation) {
            View newItem = (LinearLayout) this.findViewById(R.id.list).findViewWithTag(itemID);
            if (newItem == null) {
                return;
            }

            AnimationSet fadeOut = (AnimationSet) AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.item_delete);
            newItem.startAnimation(fadeOut);
            ((Animation) fadeOut.getAnimations().get(0)).setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (!MainActivity.this.userDataRepository.hasEncodedEmail()) {
                        MainActivity.this.uiBuilder.updateColorGroup(MainActivity.this.getListLayout(), colorNumberAndList, MainActivity.this.getUiListener());
                    } else {
                        MainActivity.this.firebaseRepository.deleteItem(colorNumberAndList, itemID);
                    }

                    MainActivity.this.showUndoSnackbar();
                }
            });
            return;
        }
        if (!this.userDataRepository.hasEncodedEmail()) {
            this.uiBuilder.updateColorGroup(this.getListLayout(), colorNumberAndList, this.getUiListener());
        } else {
            this.firebaseRepository.deleteItem(colorNumberAndList, itemID);
        }

        this.showUndoSnackbar();
    }

    final void showUndoSnackbar() {
        // Anchored to the bottom layout; setDuration(6000) replaces LENGTH_LONG, and the action
        // calls undoDelete through fabClickListener.
        Snackbar undoSnackbar = Snackbar.make(findViewById(R.id.bottomLayout), this.getResources().getString(R.string.item_deleted), Snackbar.LENGTH_LONG).setAction(this.getResources().getString(R.string.undo), this.fabClickListener).setDuration(6000);
        undoSnackbar.setActionTextColor(ContextCompat.getColor(this, R.color.highlight));
        undoSnackbar.show();
    }

    private int dpToPx(final int dp) {
        Context context = getApplicationContext();
        // The result is truncated: 8 dp at density 2.75 is 22 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Asks the system for a CSV file to write. Request code 1 sends the chosen URI to exportBackup
     * in onActivityResult.
     */
    final void startExportPicker() {
        Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType("text/csv")
                .putExtra(Intent.EXTRA_TITLE, "super_simple_shopping_list_backup.csv");

        try {
            this.startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            Log.e("MainActivity", "exportBackupFile: No activity found. Should never happen...");
        }

    }

    final void showEasterEgg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppThemeDialog);
        TextView heartsView = new TextView(this);
        heartsView.setText("\u2661     \u2661 \n\u2661 \u2661 \u2661 \u2661 \u2661\n\u2661 Mia & Leo \u2661\n\u2661 \u2661 \u2661 \u2661 \u2661\n\u2661 \u2661 \u2661\n\u2661");
        heartsView.setGravity(Gravity.CENTER);
        heartsView.setTextSize(28.0F);
        heartsView.setTextColor(ContextCompat.getColor(this, R.color.hearts));
        builder.setView(heartsView);
        hideKeyboard();
        builder.create().show();
        heartsView.setVisibility(View.VISIBLE);
        // The view starts one parent height below its place and slides up over 10 s; setAnimation
        // starts it when the view is next drawn.
        Animation slideUp = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0F, Animation.ABSOLUTE, 0.0F,
                Animation.RELATIVE_TO_PARENT, 1.0F, Animation.ABSOLUTE, 0.0F);
        slideUp.setDuration(10000L);
        heartsView.setAnimation(slideUp);
    }

    /**
     * Lets the user pick any text file; request code 2 sends it to importBackup.
     */
    final void startImportPicker() {
        try {
            Intent pathPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
            pathPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
            pathPickerIntent.setType("text/*");
            this.startActivityForResult(pathPickerIntent, 2);
        } catch (ActivityNotFoundException e) {
            Log.e("MainActivity", "startBackupImport: No activity found. Should never happen...");
        }

    }

    /**
     * Runs 150 ms after the last auth change. When signed in, it sets up the user once if no id is
     * stored, then shows the sync dialog and starts periodic sync. When signed out, it clears
     * credentials and shows the signed-out sync dialog. If a sync was pending, the cached cloud
     * lists become local data, the cache is cleared and the lists are redrawn.
     */
    @Override
    protected void onAuthSuccess() {
        Utils.log("authFBstateChanged()");
        FirebaseAuth auth = this.firebaseAuth;
        if (auth != null) {
            FirebaseUser firebaseUser = auth.getCurrentUser();
            if (firebaseUser != null) {
                Utils.log("Firebase Signed in");
                if (this.userDataRepository.getUserId() == null) {
                    this.onUserAuthenticated(firebaseUser);
                }

                this.showSyncDialog(firebaseUser);
                this.firebaseRepository.startPeriodicSync(this, new SyncRefsListener(this));
                return;
            }
            Utils.log("AuthStateChanged: No user is signed in firebase.");
            this.userDataRepository.clearCredentials();
            this.showSyncDialog(null);

            if (this.pendingSync) {
                Map<Integer, String> labels = new HashMap<>();
                // List names are keyed by their cached list index, matching how importFromCloud
                // receives the items.
                for (Map.Entry<Integer, ShoppingList> list : this.firebaseRepository.getShoppingLists().entrySet()) labels.put(list.getKey(), list.getValue().getListName());
                this.listsRepository.importFromCloud(this.firebaseRepository.getShoppingListItems(), labels);
                this.pendingSync = false;
                this.firebaseRepository.clearListsCache();
                this.uiBuilder.showAllItems(this.getListLayout(), this.getUiListener());
            }
        }

    }

    void openDeveloperPage() {
        Intent intent;
        if (this.userDataRepository.isMoreAppActivityOn()) {
            intent = new Intent(this, CrossPromoActivity.class);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
        }

        this.startActivity(intent);
    }

    public void openUpgrade() {
        UpgradeHelper.startSubscription(this);
    }

    /**
     * Can be called from any thread, because the work is posted to the UI thread. Every item goes
     * to list 1, and joining with commas means addItems splits them again: ["milk","eggs"] becomes
     * "milk,eggs", and an item that itself contains a comma becomes two.
     */
    public void addItemsFromVoice(String[] items) {
        runOnUiThread(() -> {
            String internalItems = String.join(",", items);
            this.addItems(internalItems, 1);
        });
    }

    @Override
    public void emitIvoryEvent(String eventName) {
        IvoryHelper.emitEvent(eventName);
    }

    @Override
    public void onNewsfeedOpened() {
        this.pauseBanners();
    }

    @Override
    public void onNoPromos() {
    }

    @Override
    public void onPromosDownloaded() {
    }

    @Override
    public void onPromoUpdatesFound() {
    }

    protected void setupMarketingPromo() {
        // The callback is kept in promoCallback so onDestroy can remove it; initialize gets the
        // current purchase status.
        MarketingPromoHelper.MarketingPromoQueueCompletedCallback callback = this.promoCallback = this::showMarketingPromo;
        MarketingPromoHelper marketingHelper = MarketingPromoHelper.INSTANCE;
        marketingHelper.addQueueCompletedCallback(callback);
        marketingHelper.addEventsListener(this);
        marketingHelper.initialize(AdsManager.isPurchased(this));
    }

    @Override
    public void onPromoUpdatesNotFound() {
    }

    @Override
    public void onPromoFeedRefreshed() {
    }

    @Override
    public void onPromoClicked() {
        this.pauseBanners();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultAction) {
        Utils.log("onActivityResult (MainActivity) " + requestCode + "," + resultCode + "," + resultAction);
        // Request code 32154 returns a "result" extra. "done" redraws the local lists. "doneFB"
        // adds the returned items to the cloud and renames lists from the label array, index by
        // index. Code 1 is the export picker and code 2 the import picker; any other code goes to
        // the superclass.
        if (requestCode == 32154) {
            if (resultCode == RESULT_OK) {
                String message = resultAction.getStringExtra("result");
                if (message != null && message.equals("done")) {
                    this.uiBuilder.showAllItems(this.getListLayout(), this.getUiListener());
                } else if (message != null && message.equals("doneFB")) {
                    ArrayList itemsFromFB = resultAction.getParcelableArrayListExtra("itemsFB");
                    if (itemsFromFB != null) {
                        this.firebaseRepository.addItems(itemsFromFB);
                    }

                    String[] categoryNamesArr = resultAction.getStringArrayExtra("labels");
                    if (categoryNamesArr != null) {
                        Map itemsListNameColorFB = new HashMap<>();

                        for (int i2 = 0; i2 < categoryNamesArr.length; i2++) {
                            itemsListNameColorFB.put(i2, categoryNamesArr[i2]);
                        }

                        this.firebaseRepository.renameLists(itemsListNameColorFB);
                    }
                }
            }
        } else if (requestCode == 1) {
            if (resultCode == RESULT_OK && resultAction != null) {
                Uri filePath = resultAction.getData();
                if (filePath != null) {
                    this.exportBackup(filePath);
                } else {
                    Log.e("MainActivity", "onActivityResult: REQUEST_CODE_CHOOSE_BACKUP_EXPORT_PATH: uri is NULL");
                }
            }
        } else if (requestCode != 2) {
            super.onActivityResult(requestCode, resultCode, resultAction);
        } else if (resultCode == RESULT_OK && resultAction != null) {
            Uri filePath = resultAction.getData();
            if (filePath != null) {
                this.importBackup(filePath);
            } else {
                Log.e("MainActivity", "onActivityResult: REQUEST_CODE_CHOOSE_BACKUP_IMPORT_PATH: uri is NULL");
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The banner gravity depends on screen width, so it is computed again after rotation or
        // resizing.
        if (AdsManager.shouldShowAds(this))
            updateBannerGravity();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The launcher is registered before the activity starts, as the activity result API
        // requires. When the subscription screen returns, email collection runs, then the app-open
        // ad and the marketing promo.
        this.activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            EmailCollectionHelper.showOnFirstLaunch(this, () -> {
                AdsManager.handleAppOpen(this);
                this.setupMarketingPromo();
                return null;
            });
        });
        // The splash screen is installed before super.onCreate.
        SplashScreen.installSplashScreen(this);
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        // A saved colour order replaces the default before setupViews builds anything in display
        // order.
        if (!this.settingsRepository.getColorsOrder().isEmpty()) {
            ListsRepository lists = this.listsRepository;
            lists.setColorOrder(parseCsvInts(lists.getColorOrder(), this.settingsRepository.getColorsOrder()));
        }
        setupViews(bundle);
        TrumpetHelper.INSTANCE.addEventsListener(this);
        Analytics.INSTANCE.updatePurchaseStatus(this);
        updateAds();
        // Once ads are set up, the app-open subscription offer is shown and recorded when due and
        // nothing is purchased; otherwise the marketing promo starts.
        IvoryHelper.initAds(() -> {
            AppOpenFlowHelper appOpenFlowHelper = AppOpenFlowHelper.INSTANCE;
            if (appOpenFlowHelper.shouldShowAppOpenSubscription(this) && !AdsManager.isPurchased(this)) {
                UpgradeHelper.launchSubscription(this, this.activityResultLauncher);
                appOpenFlowHelper.recordAppOpenSubscription(this);
                return;
            }
            this.setupMarketingPromo();
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is stored before updateFab and updateOptionsMenu, which change its items
        // through hideMenuItem and showMenuItem.
        this.opt = menu;
        getMenuInflater().inflate(R.menu.menu_prime, menu);
        this.updateFab();
        this.updateOptionsMenu();
        return true;
    }

    /**
     * Removes the auth listener and the repository listeners, dismisses the sync dialog, releases
     * the media player, stops both banners and unregisters from the marketing and Trumpet helpers.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.authStateListener != null) {
            FirebaseAuth.getInstance().removeAuthStateListener(this.authStateListener);
        }
        this.firebaseRepository.removeAllListeners();
        if (SyncDialog.dialog != null) {
            SyncDialog.dialog.dismiss();
        }
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
        }

        if (this.bottomBannerAd != null) {
            this.bottomBannerAd.onStop();
        }

        if (this.topBannerAd != null) {
            this.topBannerAd.onStop();
        }

        MarketingPromoHelper marketingHelper = MarketingPromoHelper.INSTANCE;
        marketingHelper.removeEventsListener(this);
        marketingHelper.removeQueueCompletedCallback(this.promoCallback);
        TrumpetHelper.INSTANCE.removeEventsListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.handleIntent(intent);
    }

    /**
     * Several actions are passed to an AdsManager.emit* method as a callback, and the action runs
     * from that callback. The arrange-colours callback redraws for the current mode: prepareViews
     * plus refreshAllLists in cloud mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Context applicationContext = this.getApplicationContext();
        switch (item.getItemId()) {
            case R.id.action_upgrade:
                UpgradeHelper.startSubscription(this);
                return true;
            case R.id.menu_about:
                AboutDialog.showAboutDialog(this, this.getOwnedSubscriptions(), this.getOwnedInAppProducts(), () -> this.restorePurchases());
                return true;
            case R.id.menu_appearance_btn:
                AdsManager.emitMenuAppearance(applicationContext, () -> AppearanceDialogs.showAppearanceDialog(this, this.settingsRepository, new AppearanceRefreshListener(this)));
                return true;
            case R.id.menu_clear_ALL_btn:
                AdsManager.emitMenuDeleteAll(applicationContext, () -> this.confirmDeleteAll());
                return true;
            case R.id.menu_clear_btn:
                AdsManager.emitMenuDeleteChecked(applicationContext, () -> this.deleteAllItems());
                return true;
            case R.id.menu_developer_btn:
                this.openDeveloperPage();
                return true;
            case R.id.menu_smart_btn:
                this.showAddItemDialog();
                return true;
            case R.id.menu_share_database:
                ShareUtils.shareAllLists(this, this.listsRepository, this.firebaseRepository, this.userDataRepository, this.settingsRepository);
                return true;
            case R.id.menu_arrange_colors:
                AdsManager.emitMenuEdit(applicationContext, () -> currentDialogBuilder = RearrangeColorsDialog.createColorsDialog(this,
                        this.listsRepository,
                        this.firebaseRepository,
                        this.userDataRepository,
                        this.settingsRepository,
                        this.colorsUnlocked1,
                        this.colorsUnlocked2,
                        () -> {
                            if (!this.userDataRepository.hasEncodedEmail()) {
                                this.uiBuilder.showAllItems(this.getListLayout(), this.getUiListener());
                            } else {
                                this.prepareViews();
                                this.refreshAllLists();
                            }
                            AppReviewsHelper.onColorsSorted(this);
                        }));
                return true;
            case R.id.menu_sync_btn:
                AdsManager.emitMenuSync(applicationContext, () -> SyncDialog.showSyncDialog(this, this.userDataRepository, this.firebaseRepository, new SyncDialogActions(this)));
                return true;
            case R.id.menu_news:
                TrumpetHelper.INSTANCE.showSideMenuAd(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // Stops shake detection and saves settings before updateWidgets, so the widgets are
        // refreshed from saved data. Then it turns keep-screen-on off and stops carousel scroll
        // tracking.
        this.sensorManager.unregisterListener(this.shakeDetector);
        settingsRepository.saveSettings();

        this.updateWidgets();

        this.setKeepScreenOn(false);

        // Carousel
        this.setScrollListenerEnabled(false);
        if (this.trumpetCarousel != null) {
            trumpetCarousel.pause();
        }

        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides the upgrade item when ads are removed, and shows or hides the share-all item and
        // the news item by their settings.
        if (this.adsRemoved) {
            this.hideMenuItem(R.id.action_upgrade);
        }

        if (!this.settingsRepository.isShowSendAll()) {
            this.hideMenuItem(R.id.menu_share_database);
        } else {
            this.showMenuItem(R.id.menu_share_database);
        }

        menu.findItem(R.id.menu_news).setVisible(TrumpetHelper.INSTANCE.isTrumpetModalEnabled());

        return true;
    }

    @Override
    public void onPurchase(String sku) {
        this.startSubscriptionPurchase(sku);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.INSTANCE.onRequestPermissionsResult(this, requestCode);
    }

    @Override
    protected void onResume() {
        // Starts the keep-screen-on timer, registers shake detection and calls pauseBanners. When
        // Trumpet is enabled it tracks scrolling and resumes the carousel if it is visible.
        super.onResume();

        Utils.log("onResume");

        // Screen timeout
        this.setKeepScreenOn(true);

        // Shake detector
        SensorManager sensors = this.sensorManager;
        if (sensors != null)
            sensors.registerListener(shakeDetector, shakeSensor, SensorManager.SENSOR_DELAY_UI);

        this.pauseBanners();

        // Carousel
        TrumpetHelper helper = TrumpetHelper.INSTANCE;
        if (helper.isTrumpetEnabled()) {
            this.setScrollListenerEnabled(true);
            if (this.isCarouselVisible() && this.trumpetCarousel != null) {
                this.trumpetCarousel.resume();
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Adds the auth listener through the superclass's firebaseAuth; onStop removes it again.
        FirebaseAuth auth = this.firebaseAuth;
        if (auth != null) {
            FirebaseAuth.AuthStateListener listener = this.authStateListener;
            if (listener != null) {
                auth.addAuthStateListener(listener);
            }
        }

        AppOpenFlowHelper appOpenFlowHelper = AppOpenFlowHelper.INSTANCE;
        // The resume flag is cleared before the interstitial check, so one resume shows at most
        // one interstitial.
        if (appOpenFlowHelper.isResumeSubscriptionFlagSet(this)) {
            appOpenFlowHelper.setResumeSubscriptionFlag(this, false);
            if (appOpenFlowHelper.shouldShowResumeInterstitial(this)) {
                AdsManager.handleAppResume(this);
            }
        }

        this.pauseBanners();
    }

    @Override
    public void onStop() {
        super.onStop();
        FirebaseAuth.AuthStateListener listener = this.authStateListener;
        if (listener != null) {
            FirebaseAuth auth = this.firebaseAuth;
            if (auth != null) {
                auth.removeAuthStateListener(listener);
            }
        }

    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Each interaction restarts the keep-screen-on timer.
        this.setKeepScreenOn(true);
    }

    @Override
    public void onPromoOpened() {
    }

    @Override
    public void onPromoDismissed() {
    }

    @Override
    public void onOwnedPurchasesLoaded(List purchases, boolean freshPurchase) {
        super.onOwnedPurchasesLoaded(purchases, freshPurchase);
        for (Purchase purchase : (List<Purchase>) purchases) {
            this.purchasesBySku.put((String) purchase.getProducts().get(0), purchase);
        }
        if (freshPurchase) {
            MM_LogsHelper.logInfo(getApplicationContext(), "MainActivity", "onOwnedPurchasesLoaded - fresh purchase");
            for (Purchase purchase : (List<Purchase>) purchases) {
                String sku = (String) purchase.getProducts().get(0);
                Log.d("MainActivity", "new purchase: " + sku);
                switch (sku) {
                    case "sssl_annual_offer":
                    case "sssl_annual_trial":
                    case "sssl_unlockall":
                    case "marketing_promo_annual_60":
                    case "marketing_promo_annual_75":
                    case "sssl_annual":
                    case "sssl_monthly":
                    case "sssl_weekly":
                        unlockAds(true);
                        unlockColors1();
                        unlockColors2();
                        break;
                    case "sssl_adsfree":
                    case "sssl_adsfree_year_subs":
                        unlockAds(true);
                        break;
                    case "sssl_colors1":
                        unlockColors1();
                        showAddItemDialog();
                        break;
                    case "sssl_colors2":
                        unlockColors2();
                        showAddItemDialog();
                        break;
                    default:
                        break;
                }
            }
        } else {
            verifyPurchases();
        }
        this.ownedPurchasesLoaded = true;
        Analytics.INSTANCE.updatePurchaseStatus(this);
        if (this.pendingPromoCheck) {
            showMarketingPromo();
        }
    }

    /**
     * Shows a help dialog about sharing; any exception from showing it is printed and ignored.
     */
    public void sharingHelp(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppThemeDialog);
        builder.setMessage(R.string.sharing_help_message);
        builder.setNegativeButton(R.string.dialog_ok, null);
        Dialog helpDialog = builder.create();
        try {
            helpDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onPromoClosed() {
    }

    @Override
    public void onConfigUpdated() {
    }

    @Override
    public void onPreparePurchase(String sku) {
    }

    @Override
    public void onRestorePurchase() {
        this.restorePurchases();
    }

    /**
     * Handles gestures on item views. longPressedView supplies the item view, and its tag is the
     * item key. Local mode rebuilds the item from its stored entry, while cloud mode reads it from
     * the item map of list selectedColor - 1.
     */
    class MyGesturesListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent event) {
            LinearLayout itemView = (LinearLayout) longPressedView;
            final String itemKeyTag = itemView.getTag().toString();
            ShoppingListItem item;
            if (!userDataRepository.hasEncodedEmail()) {
                String entry = listsRepository.getItemEntry(itemKeyTag);
                // An entry of "0" is treated as no stored item, and the gesture is ignored.
                if (entry.equals("0")) {
                    return;
                }

                String[] itemData = entry.split("\\|;\\|");
                String itemName = itemData[0];
                int itemColor = Integer.parseInt(itemData[1]);
                boolean isItemBoughtDB = Boolean.parseBoolean(itemData[2]);
                item = new ShoppingListItem(itemKeyTag, itemName, null, isItemBoughtDB, itemColor);
                item.setPinned(listsRepository.isItemPinned(itemKeyTag));
                item.setComment(listsRepository.getItemComment(itemKeyTag));
                item.setQuantity(listsRepository.getItemQuantity(itemKeyTag));
                // Only the long-press path reads the price, by item name and list number, for the
                // edit dialog.
                item.setPrice(listsRepository.getItemPrice(itemName, itemColor));
            } else {
                try {
                    Map itemsFB = (Map) firebaseRepository.getShoppingListItems().get(selectedColor - 1);
                    item = (ShoppingListItem) itemsFB.get(itemKeyTag);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    item = null;
                }
            }

            if (item != null) {
                int grabBackgroundAt = settingsRepository.getTheme() == 0 ? 1 : 0; // Two layers for AppTheme 0
                // The item background must be a LayerDrawable whose chosen layer is a
                // GradientDrawable; it is tinted with the list's highlight colour while the dialog
                // is open.
                GradientDrawable background = (GradientDrawable) ((LayerDrawable) itemView.getBackground()).getDrawable(grabBackgroundAt);
                background.setColor(listsRepository.getHighlightColors()[item.getColor() - 1]);
                EditItemDialog.showEditItemDialog(MainActivity.this, listsRepository, settingsRepository, userDataRepository, firebaseRepository, item, itemView, colorsUnlocked1, colorsUnlocked2, new EditItemDialog.Listener() {
                    @Override
                    public void onColorChangedRemote(int oldColor, int newColor) {
                        uiBuilder.updateFirebaseColorGroup(getListLayout(), newColor, getUiListener());
                        uiBuilder.updateFirebaseColorGroup(getListLayout(), oldColor, getUiListener());
                    }

                    @Override
                    public void onColorChangedLocal(int oldColor, int newColor) {
                        // A local colour change redraws the new list, when it differs, and always
                        // the old one.
                        if (oldColor != newColor) {
                            uiBuilder.updateColorGroup(getListLayout(), newColor, getUiListener());
                        }

                        uiBuilder.updateColorGroup(getListLayout(), oldColor, getUiListener());
                    }

                    @Override
                    public void onDelete(ShoppingListItem item) {
                        deleteItemWithUndo(item, true);
                    }

                    @Override
                    public void onSave(ShoppingListItem item) {
                        deleteItem(item);
                    }
                });
            }

        }

        /**
         * Fades and shrinks the touched item as it is dragged sideways, when swipe-to-delete is
         * on. alpha = 1 - min(dx / 1.1, max) / max, where max is 132 dp. At density 2 the max is
         * 264 px, so a 110 px drag gives 100 px and an alpha of about 0.62, which marks a swipe
         * and scales the view to that size. It returns false, so the event is not reported as
         * consumed.
         */
        @Override
        public boolean onScroll(MotionEvent downEvent, MotionEvent currentEvent, float distX, float distY) {
            if (!settingsRepository.isSwipeDelete()) {
                return false;
            }

            float distanceX = Math.abs(currentEvent.getX() - downEvent.getX());
            float maxDistanceX = dpToPx(132);
            LinearLayout itemView = (LinearLayout) longPressedView;
            float scaledDistanceX = distanceX / 1.1F;
            float alpha = 1.0F - (scaledDistanceX > maxDistanceX ? maxDistanceX : scaledDistanceX) / maxDistanceX;
            swipeAlpha = alpha;
            if (alpha < 0.9) {
                swiping = true;
                scaleView(itemView, alpha, alpha, 0L);
            }

            return false;
        }

        /**
         * A tap first tries the item name as a settings command; only when it is not one, and no
         * swipe is under way, is the item toggled.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            LinearLayout tappedItemView = (LinearLayout) longPressedView;
            String itemKeyTag = tappedItemView.getTag().toString();
            ShoppingListItem item;
            if (!userDataRepository.hasEncodedEmail()) {
                String entry = listsRepository.getItemEntry(itemKeyTag);
                if (entry.equals("0")) {
                    return false;
                }

                String[] itemData = entry.split("\\|;\\|");
                String itemName = itemData[0];
                int itemColor = Integer.parseInt(itemData[1]);
                boolean isItemBoughtDB = Boolean.parseBoolean(itemData[2]);
                item = new ShoppingListItem(itemKeyTag, itemName, null, isItemBoughtDB, itemColor);
                item.setPinned(listsRepository.isItemPinned(itemKeyTag));
                item.setComment(listsRepository.getItemComment(itemKeyTag));
                item.setQuantity(listsRepository.getItemQuantity(itemKeyTag));
            } else {
                try {
                    Map itemsFB = (Map) firebaseRepository.getShoppingListItems().get(selectedColor - 1);
                    item = (ShoppingListItem) itemsFB.get(itemKeyTag);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    item = null;
                }
            }

            if (item == null) {
                return false;
            } else {
                if (!handleSettingCommand(item.getItemName())) {
                    if (!swiping) {
                        toggleItemBought(item, tappedItemView);
                    }

                }

                return false;
            }
        }

        @Override
        public boolean onDown(MotionEvent event) {
            // Returning true for the down event makes the detector report it as consumed, so the
            // view keeps receiving the rest of the gesture.
            return true;
        }
    }

    /**
     * Handles touches on the list background and footer: a double tap opens the add-item dialog.
     * Down and scroll events report true, so the view keeps the gesture.
     */
    class DoubletapGesture extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            showAddItemDialog();
            return false;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent downEvent, MotionEvent currentEvent, float distX, float distY) {
            return true;
        }
    }
}
