/*
 * Drives MainActivity under Robolectric against the Firebase database and auth libraries, signing
 * in by answering the sync switch's sign-in request with a built GoogleSignInAccount, then checks
 * both the database paths and the list panels on screen. Each test clears both library singletons
 * in start, signs in through signIn, and acts as other users' apps by writing straight to the
 * database with join, invitedBy and write. Assertions read back through read, which only sees data
 * once the main looper runs, so every action is followed by idle with a time budget. Email keys in
 * paths use the comma-for-dot form held by ANN, BOB and CARA.
 */
package com.torlerio.supersimpleshoppinglist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.torlerio.supersimpleshoppinglist.dialogs.SharingDialog;
import com.torlerio.supersimpleshoppinglist.dialogs.SyncDialog;
import com.torlerio.supersimpleshoppinglist.model.ShoppingList;
import com.torlerio.supersimpleshoppinglist.model.ShoppingListItem;
import com.torlerio.supersimpleshoppinglist.model.User;
import com.torlerio.supersimpleshoppinglist.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Sync and sharing lists with people, from the main screen, with the database replacement. */
@RunWith(RobolectricTestRunner.class)
public class SyncAndSharingTest {
    /**
     * Reassigned when signInUploadsTheLocalListsAndShowsTheDatabase rebuilds the activity, so stop
     * tears down whichever controller is current.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * The order matters: the singletons are cleared and ANDROID_ID is set before the activity is
     * built, since setup may reach them.
     */
    @Before
    public void start() throws ReflectiveOperationException {
        // A new database server and sign-in service for each test: the stand-ins live as long as the process.
        for (Class<?> service : new Class<?>[]{FirebaseDatabase.class, FirebaseAuth.class}) {
            // The field is not public, so setAccessible is needed; passing null as the target
            // works because the field is static.
            Field instance = service.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The same fixed ANDROID_ID that TestDevice.setUp writes, but no accelerometer is added
        // here.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // setup drives the activity through create, start and resume, so its menu and list panels
        // exist before the first idle.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(100);
    }

    @After
    public void stop() {
        // Signs out before the activity is destroyed, then idles so callbacks queued by the
        // sign-out and the teardown run inside this test.
        FirebaseAuth.getInstance().signOut();
        controller.pause().stop().destroy();
        idle(1000);
    }

    private static final String ANN = "ann,lee@example,com", BOB = "bob,ray@example,com", CARA = "cara@example,com";

    @Test
    public void signInUploadsTheLocalListsAndShowsTheDatabase() {
        // A label and two local items in list 2 exist before any account, so the sign-in below has
        // something to upload.
        activity.listsRepository.setLabel("Groceries", 2);
        activity.listsRepository.addItems(new String[]{"milk", "bread"}, 2, "1000");
        // The address is given in mixed case, yet the asserted paths use the lower-case key ANN,
        // so the address is lower-cased before encoding.
        signIn("Ann.Lee@example.com", "Ann Lee", "1001");

        // names sorts, so the key order of the upload doesn't matter here, while shown keeps the
        // panel's order, milk before bread.
        assertEquals(Arrays.asList("bread", "milk"), names(read("/shoppingListItems/" + listId(ANN, 2))));
        assertEquals("Groceries", ((Map<?, ?>) read("/userLists/" + ANN + "/2")).get("listName"));
        // With the local item store now empty, the label and items on screen can only come from
        // the database.
        assertTrue(activity.listsRepository.getItemsMap().isEmpty());
        assertEquals("Groceries", ((TextView) list(2).findViewById(R.id.catName)).getText().toString());
        assertEquals(Arrays.asList("milk", "bread"), shown(2));

        // A fresh activity with nothing stored locally has to load label and items from the
        // database again; idle(3000) gives its listeners time before the panel is checked.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(3000);
        assertEquals("Groceries", ((TextView) list(2).findViewById(R.id.catName)).getText().toString());
        assertEquals(Arrays.asList("milk", "bread"), shown(2));
    }

    @Test
    public void anItemAddedByASecondUserOfASharedListAppears() {
        signIn("ann.lee@example.com", "Ann Lee", "1001");
        String listId = listId(ANN, 2);
        // Makes BOB a member of list 2's database list the way that member's app would, before
        // anything is added remotely.
        join(BOB, "Bob Ray", listId, 2, ANN);
        // push().getKey() makes a new child key on the client without writing, so the item can
        // carry its own key inside its stored map.
        String key = database().push().getKey();
        write("/shoppingListItems/" + listId + "/" + key, new ShoppingListItem(key, "cheese", BOB, 2).toMap());

        assertEquals(Collections.singletonList("cheese"), shown(2));
        assertTrue(list(2).isShown());
        // categoryIcon shows while the list has another member; removeAMember checks that it turns
        // GONE once that member is removed.
        assertEquals(View.VISIBLE, list(2).findViewById(R.id.categoryIcon).getVisibility());
        // An item added on this device goes to the same shared path, so the database holds both
        // names and the panel shows the remote item first.
        MainActivityJobsTest.addItems(activity, "eggs", 2);
        assertEquals(Arrays.asList("cheese", "eggs"), names(read("/shoppingListItems/" + listId)));
        assertEquals(Arrays.asList("cheese", "eggs"), shown(2));
        // Another member marking cheese bought reaches this device through the database; with one
        // of the two items bought the counter reads 1.
        write("/shoppingListItems/" + listId + "/" + key + "/bought", true);
        idle(3000);
        assertEquals("1", ((TextView) list(2).findViewById(R.id.counterText)).getText().toString());
        String eggs = keyOf(listId, "eggs");
        View view = list(2).findViewWithTag(eggs);
        // A down and an up at the same instant make a tap, which marks eggs bought and writes that
        // to the database; the next test's long press differs only in its up coming 1000 ms later.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        idle(3000);
        assertEquals(true, read("/shoppingListItems/" + listId + "/" + eggs + "/bought"));
    }

    @Test
    public void anEditedItemMovesToItsNewListOnceAndCheckingAllKeepsTheOrder() {
        signIn("ann.lee@example.com", "Ann Lee", "1001");
        // Added after sign-in, so each item gets a database key that keyOf can find by name.
        MainActivityJobsTest.addItems(activity, "milk, bread, eggs", 1);
        String listId = listId(ANN, 1);
        View milk = list(1).findViewWithTag(keyOf(listId, "milk"));
        long now = SystemClock.uptimeMillis();
        // Down, an idle of 1000 ms, then an up stamped 1000 ms after the down make a long press,
        // which opens the item's edit dialog instead of toggling it.
        milk.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(1000);
        milk.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 10, 10, 0));
        // Choosing spinner position 1 moves milk to list 2; the asserts check it is stored there
        // and gone from list 1, so the move is not a copy.
        idle(100);
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.spinnerLabels)).setSelection(1);
        idle(1000);
        assertEquals(Arrays.asList("bread", "eggs"), names(read("/shoppingListItems/" + listId)));
        assertEquals(Collections.singletonList("milk"), names(read("/shoppingListItems/" + listId(ANN, 2))));

        // the list as another device rearranged it
        write("/shoppingListItems/" + listId + "/" + keyOf(listId, "eggs") + "/order", 1);
        write("/shoppingListItems/" + listId + "/" + keyOf(listId, "bread") + "/order", 2);
        ((Toolbar) list(1).findViewById(R.id.myToolbar)).getMenu().performIdentifierAction(R.id.action_check_items, 0);
        // Check-all runs from list 1's toolbar menu after the remote reorder; eggs ends up bought
        // while each order keeps the value written from outside, 1 for eggs and 2 for bread.
        idle(1000);
        assertEquals(true, read("/shoppingListItems/" + listId + "/" + keyOf(listId, "eggs") + "/bought"));
        assertEquals(1, ((Number) read("/shoppingListItems/" + listId + "/" + keyOf(listId, "eggs") + "/order")).intValue());
        assertEquals(2, ((Number) read("/shoppingListItems/" + listId + "/" + keyOf(listId, "bread") + "/order")).intValue());
    }

    @Test
    public void disconnectKeepsTheListsLocally() {
        // milk is stored locally before sign-in and bread is added while synced, so the test
        // covers both kinds of item surviving the disconnect.
        activity.listsRepository.addItems(new String[]{"milk"}, 1, "1000");
        signIn("ann.lee@example.com", "Ann Lee", "1001");
        MainActivityJobsTest.addItems(activity, "bread", 1);

        // Turning the switch off in the sync dialog and confirming with the positive button is the
        // disconnect path.
        shadowOf(activity).clickMenuItem(R.id.menu_sync_btn);
        idle(100);
        ((SwitchCompat) SyncDialog.dialog.findViewById(R.id.toggle_sync_account)).setChecked(false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);

        // After disconnect no user is signed in and no encoded email is kept, yet both items are
        // back in the local store and shown in their order.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(activity.userDataRepository.hasEncodedEmail());
        assertEquals(2, activity.listsRepository.getItemsMap().size());
        assertEquals(Arrays.asList("milk", "bread"), shown(1));
    }

    @Test
    public void inviteAcceptRejectAndLeave() {
        signIn("ann.lee@example.com", "Ann Lee", "1001");
        AlertDialog sharing = sharingDialog(2);
        // A mixed-case address still files the invitation under the lower-case key BOB, in slot 2,
        // the colour number of the shared list.
        invite(sharing, "Bob.Ray@example.com");
        Map<?, ?> invitation = (Map<?, ?>) read("/sharingInvitations/" + BOB + "/2");
        assertEquals(listId(ANN, 2), invitation.get("listId"));
        // The owner field joins the inviter's encoded email and display name with |;|, the same
        // form invitedBy writes.
        assertEquals(ANN + "|;|Ann Lee", invitation.get("owner"));
        // Reopening the dialog shows the invitee at row 1, marked pending, below this user's own
        // row 0 labelled as you.
        AlertDialog members = sharingDialog(2);
        assertEquals(View.VISIBLE, row(members, 1).findViewById(R.id.pending).getVisibility());
        assertEquals("Ann Lee (you)", ((TextView) row(members, 0).findViewById(R.id.username)).getText().toString());

        // Three invitations from CARA arrive for lists 3, 4 and 5; only the ids of Party and Work
        // are kept for the checks.
        String party = invitedBy(CARA, "Cara", 3, "Party", "cake"), work = invitedBy(CARA, "Cara", 4, "Work", "pens");
        invitedBy(CARA, "Cara", 5, "Gym", "mat");
        FloatingActionButton invitations = activity.findViewById(R.id.new_user_fab);
        // The invitations button shows while any invitation waits; further down it is GONE once
        // none are left.
        assertEquals(View.VISIBLE, invitations.getVisibility());
        invitations.performClick();
        idle(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // An invitation withdrawn while the dialog is open leaves the rows on screen drawable.
        write("/sharingInvitations/" + ANN + "/5", null);
        // After list 5's invitation is deleted under the open dialog, row 2 still builds and still
        // names its sender.
        assertEquals("Cara", ((TextView) row(dialog, 2).findViewById(R.id.textViewSender)).getText().toString());
        // Rejecting row 1, the Work invitation for list 4, deletes it, and this user's list 4
        // keeps an id other than the inviter's list.
        row(dialog, 1).findViewById(R.id.btnRejectInvitation).performClick();
        idle(500);
        assertNull(read("/sharingInvitations/" + ANN + "/4"));
        assertNotEquals(work, listId(ANN, 4));
        // Accepting row 0 points list 3 at the Party list and adds this user to its members under
        // the stored name; with no invitation left, the button hides.
        row(dialog, 0).findViewById(R.id.btnAcceptInvitation).performClick();
        idle(3000);
        assertEquals(party, listId(ANN, 3));
        assertEquals("Ann Lee", ((Map<?, ?>) read("/sharedWith/" + party + "/" + ANN)).get("name"));
        assertEquals(View.GONE, invitations.getVisibility());
        assertEquals(Collections.singletonList("cake"), shown(3));

        // In the Party list's sharing dialog, remove on row 1 takes this user out: the membership
        // is deleted and list 3 gets a new id holding a copy of cake.
        row(sharingDialog(3), 1).findViewById(R.id.remove).performClick();
        idle(1000);
        assertNull(read("/sharedWith/" + party + "/" + ANN));
        assertNotEquals(party, listId(ANN, 3));
        assertEquals(Collections.singletonList("cake"), names(read("/shoppingListItems/" + listId(ANN, 3))));
    }

    @Test
    public void removeAMember() {
        // milk is stored before sign-in so list 2 is uploaded with one item, which the removed
        // member's copy must carry.
        activity.listsRepository.addItems(new String[]{"milk"}, 2, "1000");
        signIn("ann.lee@example.com", "Ann Lee", "1001");
        String listId = listId(ANN, 2);
        join(BOB, "Bob Ray", listId, 2, ANN);

        // The owner removes row 1, the only joined member, from list 2's sharing dialog.
        row(sharingDialog(2), 1).findViewById(R.id.remove).performClick();
        idle(1000);
        // With that member gone nothing is left under sharedWith for the list; the removed
        // member's list 2 now has a new id, owned by them per ownerMappings, holding milk.
        assertNull(read("/sharedWith/" + listId));
        String copy = listId(BOB, 2);
        assertNotEquals(listId, copy);
        assertEquals(BOB, read("/ownerMappings/" + copy));
        assertEquals(Collections.singletonList("milk"), names(read("/shoppingListItems/" + copy)));
        assertEquals(View.GONE, list(2).findViewById(R.id.categoryIcon).getVisibility());
    }

    @Test
    public void emailAddressesAreKeptWithCommasForDotsAndChecked() {
        // Round trip between an address and its key: each dot becomes a comma and back again.
        assertEquals(ANN, Utils.dotToComma("ann.lee@example.com"));
        assertEquals("ann.lee@example.com", Utils.commaToDot(ANN));
        signIn("Ann.Lee@example.com", "Ann Lee", "1001");
        assertEquals(ANN, activity.userDataRepository.getEncodedEmail());
        // uidMappings ties the sign-in subject 1001 to the encoded email.
        assertEquals(ANN, read("/uidMappings/1001"));

        // (at) in place of @ and a capitalised domain are accepted with no error and land under
        // the key BOB.
        assertNull(invite(sharingDialog(2), "Bob.Ray(at)Example.com").getError());
        assertEquals(listId(ANN, 2), ((Map<?, ?>) read("/sharingInvitations/" + BOB + "/2")).get("listId"));
        join(BOB, "Bob Ray", listId(ANN, 2), 2, ANN);
        // Each is refused with an error on the input: no @, the signed-in user's own address, and
        // an address that is already a member after join.
        for (String refused : new String[]{"bob.ray", "ann.lee@example.com", "bob.ray@example.com"}) {
            assertTrue(refused, invite(sharingDialog(2), refused).getError() != null);
        }
        // The self-invite left nothing under the signed-in user's own key.
        assertNull(read("/sharingInvitations/" + ANN));
    }

    @Test
    public void invitationStates() {
        signIn("ann.lee@example.com", "Ann Lee", "1001");
        String listId = listId(ANN, 2), dan = "dan@example,com";
        // Three invitations to list 2, so BOB, CARA and dan are all pending before the states
        // change.
        for (String email : new String[]{"bob.ray@example.com", "cara@example.com", "dan@example.com"}) invite(sharingDialog(2), email);
        // An invitation older than five days lapses on both sides.
        write("/pendingInvitations/" + listId + "/" + CARA, System.currentTimeMillis() - 6L * 24 * 3600 * 1000);
        // The timestamp lies 6 × 24 × 3600 × 1000 = 518,400,000 ms back, past the 432,000,000 ms
        // of five days, so writing it alone clears both the pending entry and the invitee's
        // invitation.
        assertNull(read("/pendingInvitations/" + listId + "/" + CARA));
        assertNull(read("/sharingInvitations/" + CARA));
        // An invitee who joins is a member, no longer pending.
        join(BOB, "Bob Ray", listId, 2, ANN);
        assertNull(read("/pendingInvitations/" + listId + "/" + BOB));
        AlertDialog sharing = sharingDialog(2);
        // Rows now read this user at 0, BOB at 1 without the pending mark, and dan still pending
        // at 2.
        assertEquals(View.GONE, row(sharing, 1).findViewById(R.id.pending).getVisibility());
        assertEquals(View.VISIBLE, row(sharing, 2).findViewById(R.id.pending).getVisibility());
        // The owner withdraws a pending invitation; the member stays.
        row(sharing, 2).findViewById(R.id.remove).performClick();
        idle(1000);
        // Removing dan's row empties the list's whole pendingInvitations node, since CARA's entry
        // had already lapsed, and deletes dan's invitation, while BOB stays a member.
        assertNull(read("/pendingInvitations/" + listId));
        assertNull(read("/sharingInvitations/" + dan));
        assertEquals(BOB, ((Map<?, ?>) read("/sharedWith/" + listId + "/" + BOB)).get("email"));
    }

    /** Turns sync on in the sync dialog and answers the Google sign-in as the host does, with an account whose ID token names the user. */
    private void signIn(String email, String name, String subject) {
        shadowOf(activity).clickMenuItem(R.id.menu_sync_btn);
        idle(100);
        ((SwitchCompat) SyncDialog.dialog.findViewById(R.id.toggle_sync_account)).setChecked(true);
        idle(100);
        // Switching sync on starts the sign-in activity for a result; its intent is taken back so
        // the result can be answered against it.
        Intent signInIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // JSON claims with sub, email and name taken from the arguments; the email is passed on
        // exactly as given, in any case.
        String claims = "{\"sub\":\"" + subject + "\",\"email\":\"" + email + "\",\"name\":\"" + name + "\"}";
        // The ID token has three dot-separated parts: a fixed first part, the claims as unpadded,
        // unwrapped URL-safe Base64, and an empty last part.
        String idToken = "e30." + Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + ".";
        // subject goes in as both the first and the ninth argument; Long.MAX_VALUE / 2000 is far
        // in the future and still fits a long when multiplied by 1000.
        GoogleSignInAccount account = GoogleSignInAccount.zaa(subject, idToken, email, name, null, null, null, Long.MAX_VALUE / 2000, subject, Collections.emptySet());
        // The account travels under the googleSignInAccount extra with RESULT_OK; idle(6000) lets
        // sign-in and any upload it starts finish before the caller asserts.
        shadowOf(activity).receiveResult(signInIntent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        idle(6000);
    }

    /** What the invitee's app writes when it accepts the invitation to listId (FirebaseRepository.shareList). */
    private void join(String email, String name, String listId, int color, String owner) {
        // All paths go in one updateChildren call so they apply together; the null value deletes
        // the member's invitation in that slot.
        Map<String, Object> update = new HashMap<>();
        update.put("/sharedWith/" + listId + "/" + email, new User(name, email).toMap());
        // The member's own entry for the list has an empty name and records owner as the list's
        // owner.
        update.put("/userLists/" + email + "/" + color, new ShoppingList(listId, "", owner, color).toMap());
        update.put("/sharingInvitations/" + email + "/" + color, null);
        database().updateChildren(update);
        idle(1000);
    }

    /** What another user's app writes when it invites Ann to its list (FirebaseRepository.shareListWithUser). */
    private String invitedBy(String email, String name, int color, String listName, String item) {
        // The list id comes from a client-side push key, so each call makes a distinct list.
        String listId = database().push().getKey();
        Map<String, Object> update = new HashMap<>();
        update.put("/userLists/" + email + "/" + color, new ShoppingList(listId, listName, email, color).toMap());
        // The item key is the item name with a leading dash, for example -cake, used both in the
        // path and inside the item.
        update.put("/shoppingListItems/" + listId + "/-" + item, new ShoppingListItem("-" + item, item, email, color).toMap());
        // The invitation goes in ANN's slot with the same colour number, owner written as
        // email|;|name.
        update.put("/sharingInvitations/" + ANN + "/" + color, new ShoppingList(listId, listName, email + "|;|" + name, color).toMap());
        // ServerValue.TIMESTAMP is filled in with the database's own time, so this invitation
        // starts fresh and does not lapse the way the six-day-old one in invitationStates does.
        update.put("/pendingInvitations/" + listId + "/" + ANN, ServerValue.TIMESTAMP);
        database().updateChildren(update);
        idle(2000);
        return listId;
    }

    /**
     * Opens the sharing dialog from the list's toolbar menu and returns whatever
     * SharingDialog.dialog holds after the idle.
     */
    private AlertDialog sharingDialog(int list) {
        ((Toolbar) list(list).findViewById(R.id.myToolbar)).getMenu().performIdentifierAction(R.id.action_share_list_via_google, 0);
        idle(500);
        return SharingDialog.dialog;
    }

    /**
     * Types the address and sends IME_ACTION_DONE to submit it; the field is returned so callers
     * can check getError for a refusal.
     */
    private AutoCompleteTextView invite(AlertDialog sharing, String email) {
        AutoCompleteTextView input = sharing.findViewById(R.id.sharedUserEmail);
        input.setText(email);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(1000);
        return input;
    }

    /** A row of a dialog's list, as its adapter makes it (the header and footer rows aside). */
    private static View row(AlertDialog dialog, int position) {
        // Picks the members list if the dialog has one, otherwise the invitations list.
        ListView rows = dialog.findViewById(dialog.findViewById(R.id.sharedUsersList) != null ? R.id.sharedUsersList : R.id.listInvitations);
        // Unwrapping the HeaderViewListAdapter makes position 0 the first real row; a null
        // convertView means each call builds a new row view.
        return ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter().getView(position, null, rows);
    }

    /**
     * The root reference; every path in these tests is resolved against it.
     */
    private DatabaseReference database() {
        return FirebaseDatabase.getInstance().getReferenceFromUrl("https://grocery-sync.example/");
    }

    /**
     * setValue with null deletes the path; idle(1000) lets the activity's listeners react before
     * the next step.
     */
    private void write(String path, Object value) {
        database().child(path).setValue(value);
        idle(1000);
    }

    /**
     * A single-value listener stores the snapshot in a one-element array, which the anonymous
     * class can write to; idle(10) runs the callback, and null comes back for an empty path or if
     * the callback has not run.
     */
    private Object read(String path) {
        Object[] value = new Object[1];
        database().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle(10);
        return value[0];
    }

    /**
     * An empty slot makes read return null, and the get then throws NullPointerException.
     */
    private String listId(String encodedEmail, int color) {
        return (String) ((Map<?, ?>) read("/userLists/" + encodedEmail + "/" + color)).get("listId");
    }

    /**
     * Scans the list's stored items and returns the key of the first whose itemName matches,
     * failing the test if none does.
     */
    private String keyOf(String listId, String name) {
        for (Map.Entry<?, ?> item : ((Map<?, ?>) read("/shoppingListItems/" + listId)).entrySet()) {
            if (name.equals(((Map<?, ?>) item.getValue()).get("itemName"))) return (String) item.getKey();
        }
        throw new AssertionError(name + " is not stored");
    }

    /** The names of the items stored under a list, sorted. */
    private static List<String> names(Object items) {
        // A missing path passes null here, and the cast then throws NullPointerException.
        List<String> names = new ArrayList<>();
        for (Object item : ((Map<?, ?>) items).values()) names.add((String) ((Map<?, ?>) item).get("itemName"));
        Collections.sort(names);
        return names;
    }

    /**
     * Panels are tagged cv plus the list number, so list 2 is the view tagged cv2, or null if
     * there is none.
     */
    private View list(int list) {
        return activity.getListLayout().findViewWithTag("cv" + list);
    }

    /**
     * An absent or hidden panel gives an empty list, the same result as a visible panel with no
     * items; otherwise names come in display order.
     */
    private List<String> shown(int list) {
        List<String> names = new ArrayList<>();
        View panel = list(list);
        if (panel != null && panel.getVisibility() == View.VISIBLE) MainActivityJobsTest.collectNames(panel, names);
        return names;
    }


    /**
     * Advances the main looper's clock by ms and runs each task due by then, which is how listener
     * callbacks and delayed work reach the test.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
