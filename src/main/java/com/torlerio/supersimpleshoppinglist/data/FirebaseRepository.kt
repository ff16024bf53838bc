/*
 * Mirrors a signed-in user's color-indexed shopping lists from a Firebase Realtime Database into
 * in-memory maps, and writes changes back as multi-path updates. startPeriodicSync polls every
 * 1200 ms and attaches one value listener per color under userLists. Each list snapshot then
 * starts listeners for that list's items, sharedWith users, pending invitations and prices, all
 * stored under index color - 1. Results reach the UI through PrepareRefsListener. Most writes
 * build a map of absolute paths to values, where null deletes, and send it through rootReference,
 * so initDatabase must run before any write.
 */
package com.torlerio.supersimpleshoppinglist.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.util.Log
import com.torlerio.supersimpleshoppinglist.R
import com.torlerio.supersimpleshoppinglist.model.ShoppingList
import com.torlerio.supersimpleshoppinglist.model.ShoppingListItem
import com.torlerio.supersimpleshoppinglist.model.User
import com.torlerio.supersimpleshoppinglist.utils.Utils
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import java.util.LinkedList
import java.util.Locale

/**
 * Holds every cache as a plain mutable map with no locking, so the listener callbacks and the
 * public methods are expected to run on the same thread. Colors are 1-based in parameters and
 * 0-based as map keys.
 */
class FirebaseRepository(
    private val context: Context,
    private val listsRepository: ListsRepository,
    private val userDataRepository: UserDataRepository,
    private val settingsRepository: SettingsRepository
) {
    /**
     * Counts how many times migrateLocalData has been re-run after a failed write.
     * onCopyItemsComplete resets it to 0 on success and gives up once it reaches 3.
     */
    private var retryCount = 0
    /**
     * Stays null until initDatabase runs. Every updateChildren call goes through ?. on it, so any
     * write made before initialization is dropped without an error.
     */
    private var rootReference: DatabaseReference? = null
    /**
     * saveItemsToPrefs rewrites this file with one entry per item. countItemsToSync reads its size
     * before the first sync has finished.
     */
    private val widgetPrefs: SharedPreferences =
        context.getSharedPreferences("com.torlerio.simplestshoppinglist.ITEMSFB_WIDGET_FILE_KEY", 0)
    /**
     * Set to true once the first and last color lists have arrived. After that, startPeriodicSync
     * does nothing and countItemsToSync counts the cached items instead.
     */
    var initialSyncDone = false
    /**
     * Points at userLists/<encodedEmail>/<color> for each color index. startListsListener replaces
     * the entry on every polling pass.
     */
    private val userListRefs = LinkedHashMap<Int, DatabaseReference>()
    /**
     * A null value here means the items listener must be started, or started again.
     * startListsListener sets it to null when a color's listId changes.
     */
    private val itemRefs = LinkedHashMap<Int, DatabaseReference?>()
    private val sharedWithRefs = LinkedHashMap<Int, DatabaseReference?>()
    private val pendingRefs = LinkedHashMap<Int, DatabaseReference>()
    private val priceRefs = LinkedHashMap<Int, DatabaseReference?>()
    /**
     * Each listener map pairs with the reference map of the same kind, by the same index.
     * Detaching needs both the reference and its listener.
     */
    private val listsListeners = LinkedHashMap<Int, ValueEventListener?>()
    private val itemsListeners = LinkedHashMap<Int, ChildEventListener?>()
    private val sharedWithListeners = LinkedHashMap<Int, ChildEventListener?>()
    private val pendingListeners = LinkedHashMap<Int, ValueEventListener?>()
    private val priceListeners = LinkedHashMap<Int, ChildEventListener?>()
    private var sharingInvitationsRef: DatabaseReference? = null
    private var sharingInvitationsListener: ValueEventListener? = null
    /**
     * Maps a sharedWith child key to that user's email passed through Utils.commaToDot. Only users
     * other than the signed-in one are added.
     */
    val emailKeys = LinkedHashMap<String, String>()
    /**
     * Holds a copy of one list's prices, taken in shareList and written to the new list by
     * updatePricesForList. It is cleared once that write completes.
     */
    private val pendingPrices = LinkedHashMap<String, Float>()
    /**
     * Stores Utils.isOwnedBy for each color index. A true value starts the pending-invitation
     * listener and makes shareList hand copies of the list to its current sharers.
     */
    val sharedFlags = LinkedHashMap<Int, Boolean>()
    /**
     * Maps an invited email to its invitation time in epoch millis. The entry is null until the
     * pending listener first delivers, and it is set back to null when the list id changes.
     */
    val invitationTimestamps = LinkedHashMap<Int, MutableMap<String, Long>?>()
    val sharedWithUsers = LinkedHashMap<Int, MutableMap<String, User>>()
    val shoppingLists = LinkedHashMap<Int, ShoppingList>()
    val shoppingListItems = LinkedHashMap<Int, MutableMap<String, ShoppingListItem>>()
    val itemPrices = LinkedHashMap<Int, MutableMap<String, Float>>()

    // region Init

    fun initDatabase() {
        // setPersistenceEnabled throws if the database instance has already been used, so a second
        // call to initDatabase is logged rather than crashing.
        try {
            FirebaseDatabase.getInstance().setPersistenceEnabled(true)
        } catch (e: Exception) {
            Log.e("FirebaseRepository", e.message, e)
        }
        rootReference = FirebaseDatabase.getInstance().getReferenceFromUrl("https://grocery-sync.example/")
    }

    // endregion

    // region Listeners

    fun startPeriodicSync(context: Context, listener: PrepareRefsListener) {
        // Does nothing without an encoded email, because every listener path is built from it.
        if (!userDataRepository.hasEncodedEmail()) return
        if (initialSyncDone) return
        // The no-argument Handler binds to the calling thread's Looper, so this must be called on
        // a thread that has one, such as the main thread.
        val handler = Handler()
        val task: Runnable = object : Runnable {
            override fun run() {
                // Readiness is judged only by index 0 and the last index. For example, with 8
                // colors, indices 0 and 7 being present ends the polling even if others are still
                // missing.
                if (shoppingLists[0] != null && shoppingLists[listsRepository.getColors().size - 1] != null) {
                    initialSyncDone = true
                    listener.onSyncStart()
                    // A non-empty local items map means local data still waits for migration.
                    // onStart is posted 1200 ms later, but only when a network is connected.
                    if (listsRepository.getItemsMap().isNotEmpty()) {
                        if (Utils.isNetworkConnected(context)) {
                            Handler().postDelayed({ listener.onStart() }, 1200)
                        }
                    } else {
                        // initialSyncDone is already true at this point, so countItemsToSync
                        // counts the cached remote items across all colors.
                        if (countItemsToSync() == 0) {
                            listener.onEmpty()
                            listener.onLoadDone()
                        } else {
                            Utils.log("We have items on Firebase, set up ads if they haven't been posted.")
                            listener.onLoadDone()
                        }
                    }
                } else {
                    // Not ready yet: this re-attaches every color's listener and the invitation
                    // listener, then checks again in 1200 ms. Each start call detaches its
                    // previous listener, so repeated passes do not stack listeners.
                    var i = 0
                    // Each pass reads four order entries, so getColors().size must be a
                    // multiple of four and getColorOrder() at least as long. Order values are
                    // 0-based, while startListsListener takes a 1-based color.
                    while (i < listsRepository.getColors().size) {
                        startListsListener(listsRepository.getColorOrder()[i] + 1, listener)
                        startListsListener(listsRepository.getColorOrder()[i + 1] + 1, listener)
                        startListsListener(listsRepository.getColorOrder()[i + 2] + 1, listener)
                        startListsListener(listsRepository.getColorOrder()[i + 3] + 1, listener)
                        i += 4
                    }
                    startSharingInvitationsListener(listener)
                    handler.postDelayed(this, 1200)
                }
            }
        }
        // The first readiness check runs 100 ms after the call.
        handler.postDelayed(task, 100)
    }

    /**
     * Takes a 1-based color. It removes any listener this instance already holds for the color
     * before attaching a new one, so it can be called on every polling pass.
     */
    private fun startListsListener(color: Int, listener: PrepareRefsListener) {
        if (!userDataRepository.hasEncodedEmail()) return
        val colorStr = color.toString()
        val index = color - 1
        if (userListRefs[index] != null && listsListeners[index] != null) userListRefs[index]!!.removeEventListener(listsListeners[index]!!)
        userListRefs[index] = FirebaseDatabase.getInstance()
            .getReferenceFromUrl("https://grocery-sync.example//userLists")
            .child(userDataRepository.encodedEmail ?: "")
            .child(colorStr)
        listsListeners[index] = userListRefs[index]!!.addValueEventListener(
            object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    val shoppingList = snapshot.getValue(ShoppingList::class.java)
                    // A missing userLists node means no list exists for this color yet. onNoList
                    // lets the caller create one, and no child listeners are started.
                    if (shoppingList == null) {
                        Utils.log("shoppingList $index is null! Create a new listId?")
                        listener.onNoList()
                        return
                    }
                    // When the stored list now has a different listId, the old list's items,
                    // sharedWith, pending and price listeners are detached. Their markers are set
                    // to null so the checks below restart them against the new id. The pending
                    // listener restarts because invitationTimestamps is nulled; pendingRefs is not
                    // used as that marker.
                    if (shoppingLists[index] != null) {
                        if (shoppingLists[index]!!.listId != shoppingList.listId) {
                            if (itemRefs[index] != null) {
                                itemRefs[index]!!.removeEventListener(itemsListeners[index]!!)
                            }
                            if (sharedWithRefs[index] != null) {
                                sharedWithRefs[index]!!.removeEventListener(sharedWithListeners[index]!!)
                            }
                            if (pendingRefs[index] != null) {
                                pendingRefs[index]!!.removeEventListener(pendingListeners[index]!!)
                            }
                            if (priceRefs[index] != null) {
                                priceRefs[index]!!.removeEventListener(priceListeners[index]!!)
                            }
                            itemRefs[index] = null
                            sharedWithRefs[index] = null
                            invitationTimestamps[index] = null
                            priceRefs[index] = null
                        }
                    }
                    // The list is stored before onColorLoaded fires, so the callback already sees
                    // the new list.
                    shoppingLists[index] = shoppingList
                    listener.onColorLoaded(index + 1)
                    sharedFlags[index] = Utils.isOwnedBy(shoppingList, userDataRepository.encodedEmail)
                    // Each child listener starts only while its marker is null. An ordinary change
                    // to the same list, such as a rename, therefore does not re-attach anything.
                    if (itemRefs[index] == null) startItemsListener(shoppingList.listId, index + 1, listener)
                    if (sharedWithRefs[index] == null) startSharedWithListener(shoppingList.listId, index + 1, listener)
                    // Pending invitations are watched only when sharedFlags is true for this
                    // color.
                    if (invitationTimestamps[index] == null && sharedFlags[index] == true) {
                        startPendingListener(shoppingList.listId, index + 1, listener)
                    }
                    if (priceRefs[index] == null) startPricesListener(shoppingList.listId, index + 1)
                }

                override fun onCancelled(firebaseError: DatabaseError) {
                    Utils.log("Read error: " + firebaseError.message)
                }
            })
    }

    private fun startItemsListener(listId: String, color: Int, listener: PrepareRefsListener) {
        // This Runnable is handed to the UI with each item change. When it runs, it reports
        // onColorReady for this color, and the listener decides when to run it.
        val taskShowItems = Runnable { notifyColorLoaded(listener, color) }
        val index = color - 1
        itemRefs[index] = FirebaseDatabase.getInstance()
            .getReferenceFromUrl("https://grocery-sync.example//shoppingListItems")
            .child(listId)

        // Removes items with the same (case-insensitive) name from a list that is not shared
        if (sharedFlags[index] != true && shoppingListItems[index] != null) itemRefs[index]
            ?.addListenerForSingleValueEvent(object : ValueEventListener {
                // One read of the whole list keeps the first item of each lowercased name in
                // snapshot order and deletes the later ones. For example, "Milk" then "milk"
                // deletes the second. This check runs only when the items cache already existed,
                // meaning on a restart rather than on the first attach.
                override fun onDataChange(snapshot: DataSnapshot) {
                    val processed: MutableSet<String?> = LinkedHashSet()
                    val updateValues = LinkedHashMap<String, Any?>()
                    for (child in snapshot.children) {
                        val item = child.getValue(ShoppingListItem::class.java) ?: continue
                        if (processed.contains(item.itemName.lowercase(Locale.getDefault()))) {
                            updateValues["/shoppingListItems/" + listId + "/" + child.key] = null
                        } else {
                            processed.add(item.itemName.lowercase(Locale.getDefault()))
                        }
                    }
                    rootReference?.updateChildren(updateValues)
                }

                override fun onCancelled(databaseError: DatabaseError) {}
            })

        // The cache is reset before attaching. A child listener first delivers onChildAdded for
        // every existing child, which refills the map.
        shoppingListItems[index] = LinkedHashMap()
        itemsListeners[index] = itemRefs[index]!!.addChildEventListener(
            object : ChildEventListener {
                override fun onChildAdded(snapshot: DataSnapshot, previousChildKey: String?) {
                    val shoppingListItem = snapshot.getValue(ShoppingListItem::class.java) ?: return
                    // The database key is copied onto the item so that later writes can build its
                    // path.
                    shoppingListItem.itemKey = snapshot.key
                    shoppingListItems[index]?.put(snapshot.key!!, shoppingListItem)
                    listener.onItemsChanged(taskShowItems)
                }

                // A changed item is not written into shoppingListItems here. It is passed only to
                // onItemChanged.
                override fun onChildChanged(snapshot: DataSnapshot, previousChildKey: String?) {
                    val shoppingListItem = snapshot.getValue(ShoppingListItem::class.java) ?: return
                    shoppingListItem.itemKey = snapshot.key
                    listener.onItemChanged(shoppingListItem, taskShowItems)
                }

                override fun onChildRemoved(snapshot: DataSnapshot) {
                    shoppingListItems[index]?.remove(snapshot.key)
                    listener.onItemsChanged(taskShowItems)
                }

                override fun onChildMoved(snapshot: DataSnapshot, previousChildKey: String?) {}
                override fun onCancelled(databaseError: DatabaseError) {}
            })
    }

    private fun notifyColorLoaded(listener: PrepareRefsListener, color: Int) {
        listener.onColorReady(color)
    }

    private fun startSharedWithListener(listId: String, color: Int, listener: PrepareRefsListener) {
        val index = color - 1
        sharedWithRefs[index] = FirebaseDatabase.getInstance()
            .getReferenceFromUrl("https://grocery-sync.example//sharedWith")
            .child(listId)
        // The map of users this list is shared with is rebuilt from the listener's initial
        // onChildAdded calls.
        sharedWithUsers[index] = LinkedHashMap()
        sharedWithListeners[index] = sharedWithRefs[index]!!.addChildEventListener(
            object : ChildEventListener {
                override fun onChildAdded(snapshot: DataSnapshot, previousChildKey: String?) {
                    val sharedWithUser = snapshot.getValue(User::class.java) ?: return
                    sharedWithUsers[index]?.put(snapshot.key ?: return, sharedWithUser)
                    if (sharedWithUser.email != userDataRepository.encodedEmail) emailKeys[snapshot.key!!] =
                        Utils.commaToDot(sharedWithUser.email)
                    // A user with an outstanding invitation appearing in sharedWith means the
                    // invitation was taken up. The local timestamp and the pendingInvitations node
                    // for that email are removed.
                    if (invitationTimestamps[index]?.get(sharedWithUser.email) != null) {
                        invitationTimestamps[index]?.remove(sharedWithUser.email)
                        pendingRefs[index]?.child(sharedWithUser.email)?.removeValue()
                    }
                    // onSharedChanged(true) fires only for lists flagged in sharedFlags once at
                    // least one user is present. The removal handler below reports false when the
                    // count drops to 0.
                    if (sharedFlags[index] == true && (sharedWithUsers[index]?.size ?: 0) > 0)
                        listener.onSharedChanged(color, true)
                    listener.onColorUpdated(color)
                }

                override fun onChildChanged(snapshot: DataSnapshot, previousChildKey: String?) {
                    sharedWithUsers[index]?.put(snapshot.key ?: return, snapshot.getValue(User::class.java) ?: return)
                    listener.onColorUpdated(color)
                }

                override fun onChildRemoved(snapshot: DataSnapshot) {
                    sharedWithUsers[index]?.remove(snapshot.key)
                    if (sharedFlags[index] == true && sharedWithUsers[index]?.size == 0)
                        listener.onSharedChanged(color, false)
                    listener.onColorUpdated(color)
                }

                override fun onChildMoved(snapshot: DataSnapshot, previousChildKey: String?) {}
                override fun onCancelled(error: DatabaseError) {
                    Utils.log("sharedWith addChildEventListener error: " + error.toException())
                }
            })
    }

    private fun startPendingListener(listId: String, color: Int, listener: PrepareRefsListener) {
        val index = color - 1
        pendingRefs[index] = FirebaseDatabase.getInstance()
            .getReferenceFromUrl("https://grocery-sync.example//pendingInvitations")
            .child(listId)
        pendingListeners[index] = pendingRefs[index]!!.addValueEventListener(
            object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // The timestamp map is rebuilt on every change of the pendingInvitations node.
                    invitationTimestamps[index] = LinkedHashMap()
                    // The array is sized to the child count and filled by position, so slots for
                    // still-valid invitations stay null. removeInvalidInvitations skips those
                    // nulls.
                    val invalidInvitations = arrayOfNulls<String>(snapshot.childrenCount.toInt())
                    var i = 0
                    for (child in snapshot.children) {
                        // Invitations older than five days are no longer valid
                        if (System.currentTimeMillis() - (child.value as Long) > (1000.0 * 60 * 60 * 24 * 5)) {
                            // The child value is read as a Long in epoch millis. The limit is
                            // 432,000,000 ms, so an invitation written at time T counts as expired
                            // at T + 432,000,001.
                            invalidInvitations[i] = child.key
                            invitationTimestamps[index]?.remove(child.key)
                        } else {
                            invitationTimestamps[index]?.put(child.key!!, child.value as Long)
                        }
                        i++
                    }
                    // Expired invitations are deleted from both pendingInvitations and the
                    // invitee's sharingInvitations entry for this color.
                    removeInvalidInvitations(listId, color, invalidInvitations)
                    listener.onColorUpdated(color)
                }

                override fun onCancelled(firebaseError: DatabaseError) {
                    Utils.log("error read sharedwith failed: " + firebaseError.message)
                }
            })
    }

    /**
     * Watches sharingInvitations/<encodedEmail>, the lists other users have offered to this user,
     * keyed by color. Any previous listener is replaced.
     */
    private fun startSharingInvitationsListener(listener: PrepareRefsListener) {
        if (!userDataRepository.hasEncodedEmail()) return
        if (sharingInvitationsRef != null && sharingInvitationsListener != null) sharingInvitationsRef!!
            .removeEventListener(sharingInvitationsListener!!)
        sharingInvitationsRef = FirebaseDatabase.getInstance()
            .getReferenceFromUrl("https://grocery-sync.example//sharingInvitations")
            .child(userDataRepository.encodedEmail!!)
        sharingInvitationsListener = sharingInvitationsRef!!.addValueEventListener(
            object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // Slots are filled in child order, and a child that does not map to
                    // ShoppingList leaves a null slot. The count passed on equals the child count.
                    val sharingInvitations = arrayOfNulls<ShoppingList>(snapshot.childrenCount.toInt())
                    var i = 0
                    for (child in snapshot.children) {
                        sharingInvitations[i++] = child.getValue(ShoppingList::class.java)
                    }
                    listener.onListsLoaded(i, sharingInvitations)
                }

                override fun onCancelled(firebaseError: DatabaseError) {
                    Utils.log("error read sharedwith failed: " + firebaseError.message)
                }
            })
    }

    /**
     * Callbacks through which the listeners in this class report loading, sharing and item changes
     * for a 1-based color.
     */
    interface PrepareRefsListener {
        fun onNoList()
        fun onColorLoaded(color: Int)
        fun onColorUpdated(color: Int)
        fun onListsLoaded(count: Int, sharingInvitations: Array<ShoppingList?>)
        fun onEmpty()
        fun onSharedChanged(color: Int, shared: Boolean)
        fun onItemsChanged(taskShowItems: Runnable)
        fun onItemChanged(item: ShoppingListItem, taskShowItems: Runnable)
        fun onColorReady(color: Int)
        fun onLoadDone()
        fun onStart()
        fun onSyncStart()
    }

    // endregion

    // region Other Listeners

    private fun startPricesListener(listId: String, color: Int) {
        val index = color - 1
        // Prices are cached per color as the item-name hash string mapped to its price, which
        // matches how updateItem and parseAndAddItems build the key.
        itemPrices[index] = LinkedHashMap()
        priceRefs[index] = FirebaseDatabase.getInstance()
            .getReferenceFromUrl("https://grocery-sync.example//shoppingListItemsPrices")
            .child(listId)
        priceListeners[index] = priceRefs[index]!!.addChildEventListener(object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildKey: String?) {
                // The database returns whole numbers as Long and decimals as Double, so the value
                // is read as Number and stored as Float.
                val price = dataSnapshot.value as Number?
                if (price != null) {
                    itemPrices[index]?.put(dataSnapshot.key ?: return, price.toFloat())
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildKey: String?) {
                val price = dataSnapshot.value as Number?
                if (price != null) {
                    itemPrices[index]?.put(dataSnapshot.key ?: return, price.toFloat())
                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                itemPrices[index]?.remove(dataSnapshot.key)
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildKey: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        })
    }

    // endregion

    // region Add

    fun addItems(listItems: List<ShoppingListItem?>) {
        val updateValues = LinkedHashMap<String, Any?>()
        var size = 0
        for (item in listItems) {
            if (item == null) continue
            // At most 800 non-null items are written. The 801st stops the loop.
            size++
            if (size > 800) break
            val itemName = item.itemName
            val color = item.color
            // Sets the owner on the caller's object as well.
            item.owner = userDataRepository.encodedEmail
            if (shoppingLists.size < color - 1 || itemRefs.size < color - 1) continue
            val shoppingList = shoppingLists[color - 1] ?: continue
            val listId = shoppingList.listId

            // An item whose color has no items reference yet is skipped.
            val itemListRef = itemRefs[color - 1] ?: continue
            // push().key creates a unique, time-ordered key on the client without a network round
            // trip.
            val itemKey = itemListRef.push().key
            val mappedItem = item.toMap()
            val itemPath = "/shoppingListItems/" + listId + "/" + itemKey
            updateValues[itemPath] = mappedItem

            // With suggestions on, each item name is appended to the autocomplete list, and
            // duplicates are kept.
            if (settingsRepository.isShowSuggestions) {
                val autocompleteItems: MutableList<String?> = LinkedList(settingsRepository.autocompleteItems)
                autocompleteItems += itemName!!
                settingsRepository.autocompleteItems = LinkedList(autocompleteItems)
            }
        }
        rootReference?.updateChildren(updateValues)
    }

    /**
     * Joins the list with the given listId at its color. It registers this user in sharedWith,
     * copies the current items into the new list, points userLists/<me>/<color> at it and removes
     * the matching invitation. onResult runs after the write completes.
     */
    fun shareList(shoppingList: ShoppingList, ownerEmail: String, onResult: () -> Unit) {
        val listId = shoppingList.listId
        val color = shoppingList.color
        val colorKey = color.toString()
        shoppingList.owner = ownerEmail
        val index = color - 1
        // If the email on the incoming list has a pending invitation from this user's own list at
        // the same color, an error toast is shown. Both invitation nodes are then removed instead
        // of joining.
        if (invitationTimestamps[index] != null && invitationTimestamps[index]?.get(ownerEmail) != null) {
            Utils.showToast(context, context.getString(R.string.unspecified_error))
            val cancelInvitationMap = LinkedHashMap<String, Any?>()
            cancelInvitationMap["/pendingInvitations/" + shoppingLists[index]?.listId + "/" + ownerEmail] = null
            cancelInvitationMap["/sharingInvitations/" + ownerEmail + "/" + colorKey] = null
            rootReference?.updateChildren(cancelInvitationMap)
            onResult()
            return
        }
        val updateValues = LinkedHashMap<String, Any?>()
        val owner = User(userDataRepository.googleUsername, userDataRepository.encodedEmail)
        val sharedWithPath = "/sharedWith/" + listId + "/" + userDataRepository.encodedEmail
        updateValues[sharedWithPath] = owner.toMap()
        // Without an items cache for this color, the method returns before writing anything.
        if (shoppingListItems[index] == null) return
        for (shoppingListItem in shoppingListItems[index]!!.values) {
            val itemKeyForMap = shoppingListItem.itemKey
            val itemPath = "/shoppingListItems/" + listId + "/" + itemKeyForMap
            updateValues[itemPath] = shoppingListItem.toMap()
        }
        // The current list's prices are kept so updatePricesForList can copy them into the new
        // list after the write.
        pendingPrices.clear()
        for ((key, value) in itemPrices[index]!!) {
            pendingPrices[key] = value
        }

        val sharedListId = shoppingLists[index]?.listId
        // When the current list is flagged in sharedFlags, each user it was shared with gets a
        // fresh list id holding copies of all items and prices, and their userLists entry is
        // pointed at it. After that, the old list's items, owner mapping, prices and invitations
        // are deleted.
        if (sharedFlags[index]!!) {
            if (sharedWithUsers[index] != null && sharedWithUsers[index]?.isNotEmpty() == true) {
                updateValues["/sharedWith/" + sharedListId] = null //kill all shares
                for (userGroupDuplicate in sharedWithUsers[index]!!.values) {
                    // The key comes from push() and is used only as a new list id.
                    val userListKey = userListRefs[index]!!.push().key
                    for (item in shoppingListItems[index]!!.values) {
                        val userItemKey = itemRefs[index]!!.push().key
                        updateValues["/shoppingListItems/" + userListKey + "/" + userItemKey] = item.toMap()
                    }
                    updateValues["/userLists/" + userGroupDuplicate.email + "/" + colorKey + "/" + PARAM_LIST_ID] = userListKey
                    updateValues["/userLists/" + userGroupDuplicate.email + "/" + colorKey + "/" + PARAM_OWNER] = userGroupDuplicate.email
                    updateValues["/ownerMappings/" + userListKey] = userGroupDuplicate.email
                    for (key in itemPrices[index]!!.keys) {
                        val price = itemPrices[index]?.get(key)
                        updateValues["/shoppingListItemsPrices/" + userListKey + "/" + key] = price
                    }
                }
            }
            updateValues["/shoppingListItems/" + sharedListId] = null
            updateValues["/ownerMappings/" + sharedListId] = null
            updateValues["/shoppingListItemsPrices/" + sharedListId] = null
            if (invitationTimestamps[index] != null) {
                for (group in invitationTimestamps[index]!!.keys) {
                    updateValues["/sharingInvitations/" + group + "/" + colorKey] = null
                }
            }
            updateValues["/pendingInvitations/" + sharedListId] = null
        } else {
            // Otherwise, this user simply leaves the current list by deleting their own sharedWith
            // entry.
            updateValues["/sharedWith/" + sharedListId + "/" + userDataRepository.encodedEmail] = null
        }
        // Replacing the userLists entry makes the lists listener see a new listId, which detaches
        // and restarts that color's child listeners.
        updateValues["/userLists/" + userDataRepository.encodedEmail + "/" + colorKey] = shoppingList.toMap()
        updateValues["/sharingInvitations/" + userDataRepository.encodedEmail + "/" + colorKey] = null

        // Prices are copied only when the batch succeeded. onResult runs either way.
        rootReference?.updateChildren(updateValues) { firebaseError, firebaseReference ->
            if (firebaseError != null) Utils.showToast(context, context.getString(R.string.unspecified_error)) else updatePricesForList(
                listId,
                color
            )
            onResult()
        }
    }

    /**
     * Removes the user from this color's sharedWith node and gives them their own copy of the list
     * under a fresh id, with the same items and prices. The update is sent only when a price map
     * exists for the color.
     */
    fun addSharedUser(user: User, color: Int) {
        val index = color - 1
        val listId = shoppingLists[index]?.listId
        val updateValues = LinkedHashMap<String, Any?>()
        updateValues["/sharedWith/" + listId + "/" + user.email] = null
        val userListKey = userListRefs[index]?.push()?.key
        if (shoppingListItems[index] == null) return
        for (item in shoppingListItems[index]!!.values) {
            val itemKey = itemRefs[index]?.push()?.key
            updateValues["/shoppingListItems/" + userListKey + "/" + itemKey] = item.toMap()
        }

        updateValues["/userLists/" + user.email + "/" + color + "/" + PARAM_LIST_ID] = userListKey
        updateValues["/userLists/" + user.email + "/" + color + "/" + PARAM_OWNER] = user.email
        updateValues["/ownerMappings/" + userListKey] = user.email

        if (itemPrices[index] != null) {
            for (key in itemPrices[index]!!.keys) {
                val price = itemPrices[index]?.get(key)
                updateValues["/shoppingListItemsPrices/" + userListKey + "/" + key] = price
            }
            rootReference?.updateChildren(updateValues)
        }
    }

    // endregion

    // region Update

    fun updateItem(
        inputItem: ShoppingListItem,
        itemNameNew: String,
        newColor: Int,
        commentNew: String,
        quantityNew: Int,
        priceNew: Float,
        calculateNewPrice: Boolean
    ) {
        var oldColor = inputItem.color
        if (oldColor != newColor) {
            // Both lists must be loaded, or nothing happens.
            var currentListId = shoppingLists[newColor - 1]?.listId ?: return
            val oldListId = shoppingLists[oldColor - 1]?.listId ?: return

            val updateValues = LinkedHashMap<String, Any?>()
            val newItemKey = itemRefs[newColor - 1]?.push()?.key
            val oldItemKey = inputItem.itemKey
            inputItem.itemKey = newItemKey
            inputItem.itemName = itemNameNew
            inputItem.color = newColor
            inputItem.comment = commentNew
            inputItem.quantity = quantityNew
            val itemNameHash = itemNameNew.hashCode().toString()
            // With calculateNewPrice, the price already stored for this name in the target list is
            // reused. Otherwise the given price is written, and a price of 0 or less deletes the
            // stored one.
            if (calculateNewPrice) {
                val value = itemPrices[newColor - 1]?.get(itemNameHash) //might be dicey for duplicates
                if (value != null) inputItem.price = value
            } else {
                inputItem.price = priceNew
                updateValues["/shoppingListItemsPrices/" + currentListId + "/" + itemNameHash] = if (priceNew > 0f) priceNew else null
            }

            updateValues["/shoppingListItems/" + currentListId + "/" + newItemKey] = inputItem.toMap()
            // The old path is deleted in the same batch as the new path is written, so the move
            // goes to the database as one update.
            updateValues["/shoppingListItems/" + oldListId + "/" + oldItemKey] = null

            rootReference?.updateChildren(updateValues)
            // The cache is updated at once. The items listeners later deliver the same add and
            // remove.
            shoppingListItems[newColor - 1]?.put(newItemKey!!, inputItem)
            shoppingListItems[oldColor - 1]?.remove(oldItemKey)
        } else {
            val currentListId = shoppingLists[inputItem.color - 1]?.listId ?: return
            val updateValues = HashMap<String, Any?>()
            inputItem.itemName = itemNameNew
            inputItem.color = newColor
            inputItem.comment = commentNew
            inputItem.quantity = quantityNew

            val itemNameHash = itemNameNew.hashCode().toString()

            if (calculateNewPrice) {
                val value = itemPrices[newColor - 1]?.get(itemNameHash)
                if (value != null) inputItem.price = value
            } else {
                inputItem.price = priceNew
            }

            updateValues["/shoppingListItems/" + currentListId + "/" + inputItem.itemKey] = inputItem.toMap()
            // In this branch, the price node follows priceNew even when calculateNewPrice picked
            // the item's price from the cache.
            updateValues["/shoppingListItemsPrices/" + currentListId + "/" + itemNameHash] = if (priceNew > 0f) priceNew else null
            rootReference?.updateChildren(updateValues)
        }
    }

    /**
     * labels is keyed by color index, and a missing label becomes an empty name. Only colors whose
     * list is loaded are renamed.
     */
    fun renameLists(labels: Map<Int, String>) {
        val updateValues = LinkedHashMap<String, Any?>()
        for (i in listsRepository.getColors().indices) {
            if (shoppingLists[i] == null) continue
            val color = i + 1
            val shoppingList = shoppingLists[i]!!
            val owner = shoppingList.owner ?: ""
            val colorStr = color.toString()
            shoppingLists[i] = ShoppingList(shoppingList.listId, labels[i] ?: "", owner, color)
            // The userLists paths to rename are built by Utils.putUserListPaths from the list's
            // sharedWith users and its owner.
            Utils.putUserListPaths(sharedWithUsers[i], owner, colorStr, updateValues, PARAM_LIST_NAME, labels[i] ?: "")
        }
        rootReference?.updateChildren(updateValues)
    }

    /**
     * The third constructor argument is the item's bought flag, as in migrateLocalData, so
     * checkAll true writes bought false. The other fields are copied, and the original key
     * addresses each path.
     */
    fun setAllItemsChecked(colorToModify: Int, checkAll: Boolean) {
        val listId = shoppingLists[colorToModify - 1]?.listId ?: return
        val updateValues = HashMap<String, Any?>()
        for (item in shoppingListItems[colorToModify - 1]?.values ?: return) {
            val shoppingListItem = ShoppingListItem(item.itemName, item.owner, !checkAll, item.color)
            shoppingListItem.isPinned = item.isPinned
            shoppingListItem.comment = item.comment
            shoppingListItem.quantity = item.quantity
            shoppingListItem.price = item.price
            shoppingListItem.order = item.order
            updateValues["/shoppingListItems/" + listId + "/" + item.itemKey] = shoppingListItem.toMap()
        }
        rootReference?.updateChildren(updateValues)
    }

    fun toggleBought(item: ShoppingListItem) {
        // Only the bought child is written. The cache changes when the items listener reports it
        // through onItemChanged.
        itemRefs[item.color - 1]?.child(item.itemKey)?.child("bought")?.setValue(!item.isBought)
    }

    /**
     * Order values are 1-based positions in the given list, and the first element of each pair is
     * ignored. Each item object is modified and written whole.
     */
    fun saveItemOrder(items: List<androidx.core.util.Pair<*, ShoppingListItem>>, color: Int) {
        val listId = shoppingLists[color - 1]?.listId ?: return
        val updateValues = LinkedHashMap<String, Any?>()

        for (i in items.indices) {
            val position = i + 1
            val shoppingListItem = items[i].second
            shoppingListItem.order = position
            val path = "/shoppingListItems/" + listId + "/" + shoppingListItem.itemKey
            updateValues[path] = shoppingListItem.toMap()
        }

        rootReference?.updateChildren(updateValues)
    }

    /**
     * Sends an update map built elsewhere, such as the maps returned by the delete helpers below.
     */
    fun applyUpdates(dataToAdd: Map<String, Any?>?) {
        if (rootReference != null && dataToAdd != null) rootReference!!.updateChildren(dataToAdd)
    }

    /**
     * Keys already present in this color's price cache when the callback runs are dropped from
     * pendingPrices, and the rest are written to listId. For example, pending {A=2.0, B=3.0} with
     * A cached writes only B.
     */
    private fun updatePricesForList(listId: String, color: Int) {
        for (key in itemPrices[color - 1]!!.keys) pendingPrices.remove(key)
        val updateValues = HashMap<String, Any?>()
        for ((key, value) in pendingPrices) updateValues["/shoppingListItemsPrices/" + listId + "/" + key] = value
        rootReference?.updateChildren(updateValues) { firebaseError, firebaseReference -> onPricesUpdated(firebaseError, firebaseReference) }
    }

    private fun onPricesUpdated(firebaseError: DatabaseError?, ref: DatabaseReference?) {
        // The pending copy is cleared whether or not the write succeeded.
        pendingPrices.clear()
        if (firebaseError != null) Utils.showToast(context, context.getString(R.string.unspecified_error))
    }

    /**
     * Re-adds every item in UndoDeleteItemsHelper.undoItems under new keys in its color's list.
     * Items whose list is not loaded are skipped, and the undo list itself is not cleared here.
     */
    fun restoreDeletedItems() {
        val updateValues = LinkedHashMap<String, Any?>()
        for (deletedItem in UndoDeleteItemsHelper.undoItems) {
            val deletedItemColor = deletedItem.color - 1
            val deleteItemlistId = shoppingLists[deletedItemColor]?.listId ?: continue
            val itemKey = itemRefs[deletedItemColor]?.push()?.key
            updateValues["/shoppingListItems/" + deleteItemlistId + "/" + itemKey] = deletedItem.toMap()
        }
        rootReference?.updateChildren(updateValues)
    }

    // endregion

    // region Downloads

    fun saveListsToFirebase(onComplete: (DatabaseError?) -> Unit) {
        val userListRef = FirebaseDatabase.getInstance()
            .getReferenceFromUrl("https://grocery-sync.example//userLists")
            .child(userDataRepository.encodedEmail!!)

        val listNames = listsRepository.getLabels()

        val updateValues = LinkedHashMap<String, Any?>()
        for (i in listsRepository.getColors().indices) {
            val color = i + 1
            val colorStr = color.toString()
            val listName = listNames[i]

            // The push key is used only as a new list id.
            val listId = userListRef.push().key
            val owner = userDataRepository.encodedEmail
            updateValues["/userLists/" + owner + "/" + colorStr] = ShoppingList(listId, listName, owner, color).toMap()
            updateValues["/ownerMappings/" + listId] = userDataRepository.encodedEmail
        }

        rootReference?.updateChildren(updateValues) { firebaseError: DatabaseError?, firebaseReference: DatabaseReference? ->
            invokeCompletion(onComplete, firebaseError, firebaseReference)
        }
    }

    private fun invokeCompletion(onComplete: (DatabaseError?) -> Unit, firebaseError: DatabaseError?, ref: DatabaseReference?) {
        onComplete(firebaseError)
    }

    /**
     * One-time read of users/<owner>. onLoaded is not called when the node is missing or cannot be
     * read.
     */
    fun loadOwnerData(owner: String, onLoaded: (User) -> Unit) {
        val query: Query = FirebaseDatabase.getInstance()
            .getReferenceFromUrl("https://grocery-sync.example//users")
            .child(owner)
        query.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val firebaseUserObject = dataSnapshot.getValue(User::class.java) ?: return
                onLoaded(firebaseUserObject)
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Utils.log("Firebase failed to read user name: $databaseError")
            }
        })
    }

    /**
     * Writes the user profile and the uid-to-email mapping in one batch. ServerValue.TIMESTAMP is
     * replaced with the server's time when the write lands.
     */
    fun createUser(userName: String, onComplete: (DatabaseError?) -> Unit) {
        val updateValues = LinkedHashMap<String, Any?>()
        val timestamp = LinkedHashMap<String, Any>()
        timestamp["timestamp"] = ServerValue.TIMESTAMP
        val user = User(userName, userDataRepository.encodedEmail, timestamp)
        updateValues["/users/" + userDataRepository.encodedEmail] = user.toMap()
        updateValues["/uidMappings/" + userDataRepository.userId] = userDataRepository.encodedEmail
        rootReference?.updateChildren(updateValues) { firebaseError: DatabaseError?, firebaseReference: DatabaseReference ->
            onUserWritten(onComplete, firebaseError, firebaseReference)
        }
    }

    /**
     * On failure, the uidMappings entry alone is written again. onComplete still receives the
     * original error.
     */
    private fun onUserWritten(onComplete: (DatabaseError?) -> Unit, firebaseError: DatabaseError?, ref: DatabaseReference) {
        if (firebaseError != null) rootReference?.child("uidMappings")
            ?.child(userDataRepository.userId!!)?.setValue(userDataRepository.encodedEmail)
        onComplete(firebaseError)
    }

    /**
     * Copies locally stored items and prices into the loaded lists in one batch, capped at 800
     * items. It then retries or reports through onCopyItemsComplete.
     */
    fun migrateLocalData(onSuccess: () -> Unit, onFailure: () -> Unit) {
        val updateValues = LinkedHashMap<String, Any?>()

        var itemCount = 0
        for ((key, itemString) in listsRepository.getItemsMap()) {
            itemCount++
            if (itemCount > 800) break
            // Local values have the form name|;|color|;|bought, and the regex matches the literal
            // "|;|". For example, "Milk|;|2|;|true" becomes Milk, color 2, bought.
            val details = itemString.toString().split(Regex("\\|;\\|"))
            val itemName = details[0]
            val color = details[1].toInt()
            val isBought = details[2].toBoolean()
            val listId = shoppingLists[color - 1]?.listId
            val itemKey: String? = itemRefs[color - 1]?.push()?.key
            val shoppingListItem = ShoppingListItem(itemName, userDataRepository.encodedEmail, isBought, color)
            shoppingListItem.isPinned = listsRepository.isItemPinned(key)
            shoppingListItem.comment = listsRepository.getItemComment(key)
            shoppingListItem.quantity = listsRepository.getItemQuantity(key)
            shoppingListItem.price = listsRepository.getItemPrice(itemName, color)
            val itemNameHash = itemName.hashCode().toString()
            updateValues["/shoppingListItems/" + listId + "/" + itemKey] = shoppingListItem.toMap()
            // A price of 0 or less deletes any price stored under that name hash.
            updateValues["/shoppingListItemsPrices/" + listId + "/" + itemNameHash] = if (shoppingListItem.price > 0f) shoppingListItem.price else null
        }

        // Local price keys have the form "<color>_<itemNameHash>"
        for ((key1, value) in listsRepository.getLocalPrices()) {
            // For example, "3_12345" gives color "3" and hash "12345". Trailing empty parts from
            // the split are dropped.
            val priceCodeItems = key1.split("_").dropLastWhile { it.isEmpty() }.toTypedArray()
            val colorStr = priceCodeItems[0]
            val itemNameHash = priceCodeItems[1]
            // A color part that is not a number is logged, and only that price is skipped.
            try {
                val color = colorStr.toInt()
                val listId = shoppingLists[color - 1]?.listId
                updateValues["/shoppingListItemsPrices/" + listId + "/" + itemNameHash] = value
            } catch (ex: NumberFormatException) {
                Utils.log("error converting string to int: $ex")
            }
        }

        rootReference?.updateChildren(updateValues) { firebaseError: DatabaseError?, firebaseReference: DatabaseReference ->
            onCopyItemsComplete(onSuccess, onFailure, firebaseError, firebaseReference)
        }
    }

    /**
     * Handles the migration write's result. Success may delete the local data, while failure
     * schedules a retry.
     */
    private fun onCopyItemsComplete(
        onSuccess: () -> Unit,
        onFailure: () -> Unit,
        firebaseError: DatabaseError?,
        ref: DatabaseReference?
    ) {
        if (firebaseError == null) {
            var copiedItemCounter = 0
            for (i in listsRepository.getColors().indices) {
                if (shoppingListItems[i] != null) copiedItemCounter += shoppingListItems[i]?.size ?: 0
            }
            // Local data is deleted only when the cached remote item count has reached the local
            // count. For example, 5 local items against 4 cached keeps the local copy.
            if (copiedItemCounter >= listsRepository.getItemsMap().size) {
                listsRepository.deleteAll()
                Utils.log("deleted local items")
            }
            Utils.log("Copied items to Firebase")
            retryCount = 0
            onSuccess()
            // Duplicate removal runs after onSuccess, against the cache as it stands at that
            // moment.
            removeDuplicateItems()
        } else {
            Utils.log("Error copying items to Firebase: $firebaseError")
            // Failures are retried 1 s apart. retryCopyItems increments retryCount before each
            // attempt, so the write is tried at most four times before onFailure.
            if (retryCount < 3) {
                Handler().postDelayed({ retryCopyItems(onSuccess, onFailure) }, 1000)
            } else {
                onFailure()
            }
        }
    }

    /**
     * Without an email, this counts local items. Before the first sync, it counts widget entries.
     * After that, it counts cached remote items across all colors.
     */
    fun countItemsToSync(): Int {
        if (!userDataRepository.hasEncodedEmail()) return listsRepository.getItemsMap().size
        if (!initialSyncDone) return widgetPrefs.all.size
        var itemCount = 0
        for (i in listsRepository.getColors().indices) {
            itemCount += shoppingListItems[i]?.size ?: 0
        }
        return itemCount
    }

    /**
     * Same rule as in startItemsListener, applied to the cache. The first item of each lowercased
     * name, in insertion order, is kept, and the rest are deleted remotely.
     */
    private fun removeDuplicateItems() {
        Utils.log("FirebaseRepository.removeDuplicates()")
        val updateValues = LinkedHashMap<String, Any?>()
        for (shoppingListNo in listsRepository.getColors().indices) {
            if (shoppingLists[shoppingListNo] == null) {
                continue
            }
            val listId = shoppingLists[shoppingListNo]?.listId
            val processed: MutableSet<String?> = HashSet()

            if (shoppingListItems[shoppingListNo] != null) {
                for (item in shoppingListItems[shoppingListNo]!!.values) {
                    if (processed.contains(item.itemName.lowercase(Locale.getDefault()))) {
                        val key = item.itemKey
                        updateValues["/shoppingListItems/" + listId + "/" + key] = null
                    } else {
                        processed.add(item.itemName.lowercase(Locale.getDefault()))
                    }
                }
            }
        }
        rootReference?.updateChildren(updateValues) { firebaseError: DatabaseError?, ref: DatabaseReference? ->
            onDuplicatesRemoved(
                firebaseError,
                ref
            )
        }
    }

    private fun onDuplicatesRemoved(firebaseError: DatabaseError?, ref: DatabaseReference?) {
        if (firebaseError == null) Utils.log("Successfully removed duplicates") else Utils.log("Error removing duplicates")
    }

    private fun retryCopyItems(onSuccess: () -> Unit, onFailure: () -> Unit) {
        retryCount++
        migrateLocalData(onSuccess, onFailure)
    }

    // endregion

    // region Helpers

    fun moveColorItemsToUndo(colorToDelete: Int) {
        if (shoppingListItems[colorToDelete - 1] == null) return
        for (shoppingListItem in shoppingListItems[colorToDelete - 1]!!.values) {
            PricesHelper.prices.put(colorToDelete - 1, 0.0f)
            UndoDeleteItemsHelper.undoItems.add(shoppingListItem)
        }
    }

    /**
     * Moves every cached item to the undo list and empties each color's cache. The database is not
     * touched.
     */
    fun moveAllItemsToUndo() {
        for (colorNo in listsRepository.getColors().indices) {
            if (shoppingListItems[colorNo] == null) {
                continue
            }
            for (shoppingListItem in shoppingListItems[colorNo]!!.values) {
                UndoDeleteItemsHelper.undoItems.add(shoppingListItem)
            }
            shoppingListItems[colorNo]?.clear()
        }
    }

    /**
     * Returns a pair where:
     * - first: "|;|"-terminated string of deleted item keys (e.g., "key1|;|key2|;|")
     * - second: Firebase update map to delete those items
     */
    fun deleteBoughtItemsOfColor(colorToDelete: Int): Pair<String?, Map<String, Any?>> {
        // Bought items are collected only when they are not pinned. An unloaded list returns the
        // empty string and an empty map. Keys are removed after the loop, because removing during
        // iteration over values() would throw ConcurrentModificationException.
        var stringBuilder: String? = ""
        val updateValues = LinkedHashMap<String, Any?>()

        val listId = shoppingLists[colorToDelete - 1]?.listId ?: return stringBuilder to updateValues

        val keysToDelete: MutableList<String?> = ArrayList()
        if (shoppingListItems[colorToDelete - 1] != null) {
            for (shoppingListItem in shoppingListItems[colorToDelete - 1]!!.values) {
                if (shoppingListItem.isBought && !shoppingListItem.isPinned) {
                    // The database delete is only returned. The caller must send it, for example
                    // through applyUpdates.
                    updateValues["/shoppingListItems/" + listId + "/" + shoppingListItem.itemKey] = null
                    UndoDeleteItemsHelper.undoItems.add(shoppingListItem)
                    stringBuilder += shoppingListItem.itemKey + "|;|"
                    keysToDelete.add(shoppingListItem.itemKey)
                }
            }
            for (key in keysToDelete) shoppingListItems[colorToDelete - 1]?.remove(key)
        }

        return stringBuilder to updateValues
    }

    /**
     * Returns a triple where:
     * - first: "|;|"-terminated string of deleted item keys (e.g., "key1|;|key2|;|")
     * - second: "|;|"-terminated string of colors of those items (e.g., "1|;|2|;|")
     * - third: Firebase update map to delete those items
     */
    fun deleteAllBoughtItems(): Triple<String?, String?, Map<String, Any?>> {
        var stringBuilder: String? = ""
        var keysStringBuilder: String? = ""
        val updateValues = LinkedHashMap<String, Any?>()

        for (i in listsRepository.getColors().indices) {
            val listId = shoppingLists[i]?.listId ?: continue

            val keysToDelete: MutableList<String?> = ArrayList()
            if (shoppingListItems[i] != null) {
                for (shoppingListItem in shoppingListItems[i]!!.values) {
                    if (shoppingListItem.isBought && !shoppingListItem.isPinned) {
                        updateValues["/shoppingListItems/" + listId + "/" + shoppingListItem.itemKey] = null
                        UndoDeleteItemsHelper.undoItems.add(shoppingListItem)
                        // Despite its name, keysStringBuilder collects colors, one entry per
                        // deleted item, in the same order as the keys string.
                        keysStringBuilder += shoppingListItem.color.toString() + "|;|"
                        stringBuilder += shoppingListItem.itemKey + "|;|"
                        keysToDelete.add(shoppingListItem.itemKey)
                    }
                }
                for (key in keysToDelete) shoppingListItems[i]?.remove(key)
            }
        }

        return Triple(stringBuilder, keysStringBuilder, updateValues)
    }

    /**
     * The item leaves the cache at once. The later onChildRemoved finds nothing left to remove.
     */
    fun deleteItem(color: Int, key: String) {
        shoppingListItems[color - 1]?.remove(key)
        itemRefs[color - 1]?.child(key)?.removeValue()
    }

    /**
     * Deletes the whole items node of the color's list and empties its cache.
     */
    fun deleteAllItemsOfColor(colorToDelete: Int) {
        val colorIndex = colorToDelete - 1
        itemRefs[colorIndex]?.removeValue()
        shoppingListItems[colorIndex]?.clear()
    }

    fun removeAllListeners() {
        for (i in listsRepository.getColors().indices) {
            if (userListRefs[i] != null) userListRefs[i]!!.removeEventListener(listsListeners[i] ?: return)
            if (itemRefs[i] != null) itemRefs[i]!!.removeEventListener(itemsListeners[i] ?: return)
            if (sharedWithRefs[i] != null) sharedWithRefs[i]!!.removeEventListener(sharedWithListeners[i] ?: return)
            if (pendingRefs[i] != null) pendingRefs[i]!!.removeEventListener(pendingListeners[i] ?: return)
            if (priceRefs[i] != null) priceRefs[i]!!.removeEventListener(priceListeners[i] ?: return)
        }
        if (sharingInvitationsRef != null && sharingInvitationsListener != null) sharingInvitationsRef!!
            .removeEventListener(sharingInvitationsListener!!)
    }

    fun clearListsCache() {
        shoppingLists.clear()
    }

    /**
     * Deletes the items node of every color that has an items reference. The caches are left as
     * they are.
     */
    fun removeAllItemsReferences() {
        for (i in listsRepository.getColors().indices) itemRefs[i]?.removeValue()
    }

    /**
     * Each key in the array is an invited email. Its pending entry and its sharingInvitations
     * entry for this color are deleted in one batch.
     */
    private fun removeInvalidInvitations(listId: String, color: Int, invalidInvitations: Array<String?>) {
        val updateValues = HashMap<String, Any?>()
        for (invalidInvitation in invalidInvitations) {
            if (invalidInvitation == null) continue
            updateValues["/pendingInvitations/" + listId + "/" + invalidInvitation] = null
            updateValues["/sharingInvitations/" + invalidInvitation + "/" + color] = null
        }
        rootReference?.updateChildren(updateValues)
    }

    /**
     * The pinned flag is flipped on the caller's object before the whole item is written back.
     */
    fun togglePinned(item: ShoppingListItem) {
        val itemKey = item.itemKey
        val color = item.color
        val listId = shoppingLists[color - 1]?.listId ?: return
        item.isPinned = !item.isPinned
        val updateValues = LinkedHashMap<String, Any?>()
        updateValues["/shoppingListItems/" + listId + "/" + itemKey] = item.toMap()
        rootReference?.updateChildren(updateValues)
    }

    /**
     * Deletes this user's invitation for the list's color.
     */
    fun removeSharingInvitation(shoppingList: ShoppingList) {
        sharingInvitationsRef?.child(shoppingList.color.toString())?.removeValue()
    }

    /**
     * Returns the cached items in color-index order, and within each color in insertion order.
     */
    fun getAllItems(): MutableList<ShoppingListItem> {
        var totalSize = 0
        for (color in listsRepository.getColors().indices) {
            if (shoppingListItems[color] != null) totalSize += shoppingListItems[color]?.size ?: 0
        }
        val newList = ArrayList<ShoppingListItem>()
        for (i in listsRepository.getColors().indices) {
            if (shoppingListItems[i] != null) {
                for (item in shoppingListItems[i]?.values ?: emptyList<ShoppingListItem>()) newList.add(item)
            }
        }
        return newList
    }

    /**
     * Rewrites the widget file from scratch, one entry per item key, as name
     * (qty)|;|color|;|bought. For example, 6 eggs unbought in color 1 becomes "Eggs
     * (6)|;|1|;|false", and a quantity of 1 adds no suffix. apply() saves in the background.
     */
    fun saveItemsToPrefs() {
        val edit = widgetPrefs.edit()
        edit.clear()
        val items = getAllItems()
        for (item in items) {
            val quantitySubtitle = if (item.quantity > 1) " (" + item.quantity + ")" else ""
            val stringToStore = item.itemName + quantitySubtitle + "|;|" + item.color + "|;|" + item.isBought
            edit.putString(item.itemKey, stringToStore)
        }
        edit.apply()
    }

    /**
     * Deletes both invitation nodes for the user, then drops the local timestamp so the UI stops
     * showing it as pending.
     */
    fun cancelInvitation(user: User, color: Int) {
        val updateValues = LinkedHashMap<String, Any?>()
        updateValues["/pendingInvitations/" + shoppingLists[color - 1]?.listId + "/" + user.email] = null
        updateValues["/sharingInvitations/" + user.email + "/" + color] = null
        rootReference?.updateChildren(updateValues)
        invitationTimestamps[color - 1]?.remove(user.email)
    }

    /**
     * Returns a pair where:
     * - first: List of newly added item keys
     * - second: Firebase update map containing the items and prices
     */
    fun parseAndAddItems(
        listId: String,
        itemNames: Array<out String?>,
        colorIndex: Int
    ): Pair<List<String?>, Map<String, Any?>> {
        val addedKeys = ArrayList<String?>()
        val updateValues = LinkedHashMap<String, Any?>()

        for (item in itemNames) {
            // The trim removes every character up to and including space, which covers control
            // characters as well as blanks.
            var trimmedItemName = item!!.trim { it <= ' ' }
            if (trimmedItemName.isEmpty()) continue
            var isPinned = false
            // A trailing "^" marks the item as pinned
            val indexOf = trimmedItemName.indexOf("^")

            // Only a "^" that is the first and also the last one pins the item. For example,
            // "a^b^" finds index 1, not 3, so it stays unpinned and keeps its text.
            if (indexOf > -1 && indexOf == trimmedItemName.length - 1) {
                trimmedItemName = trimmedItemName.substring(0, trimmedItemName.length - 1)
                isPinned = true
            }

            val shoppingListItem = Utils.parseShoppingListItem(
                trimmedItemName,
                Utils.getCurrencySymbol(settingsRepository.currencyCode)
            )
            val itemName = shoppingListItem.itemName
            val quantity = shoppingListItem.quantity

            val price: Float?
            if (shoppingListItem.price > 0) {
                price = shoppingListItem.price
                val itemId = itemName.hashCode()
                val priceKey = "/shoppingListItemsPrices/" + listId + "/" + itemId
                updateValues[priceKey] = price
            } else price = itemPrices[colorIndex]?.get(itemName.hashCode().toString()) //might be dicey for duplicates

            // The item is skipped when this color has no items reference.
            val ref = itemRefs[colorIndex]?.push() ?: continue
            val key = ref.key ?: continue
            val shoppingListItemObj = ShoppingListItem(key, itemName, userDataRepository.encodedEmail, colorIndex + 1)

            if (quantity > 1) shoppingListItemObj.quantity = quantity
            if (price != null) shoppingListItemObj.price = price
            if (isPinned) shoppingListItemObj.isPinned = true

            val mappedItem = shoppingListItemObj.toMap()
            val itemPath = "/shoppingListItems/" + listId + "/" + key
            updateValues[itemPath] = mappedItem
            // The cache is filled at once. The items listener later re-puts the same key. The
            // returned map still has to be sent by the caller.
            shoppingListItems[colorIndex]?.put(key, shoppingListItemObj)
            addedKeys.add(key)

            if (settingsRepository.isShowSuggestions) {
                settingsRepository.autocompleteItems = Utils.addFirstUnique(settingsRepository.autocompleteItems, itemName)
            }
        }

        return addedKeys to updateValues
    }

    /**
     * Invites another user to a shopping list by writing a sharing invitation
     * and a pending invitation in one batch update.
     */
    fun shareListWithUser(invitedUser: User, color: Int) {
        val shoppingList = shoppingLists[color - 1] ?: return
        val originalOwnerKey = shoppingList.owner

        // Create shoppingList object as the invited user would see it
        shoppingList.owner = originalOwnerKey + "|;|" + userDataRepository.googleUsername
        // The invitee's copy carries the owner as owner|;|googleUsername. The shared object gets
        // its owner back right after the map is built.
        val shoppingListMap = shoppingList.toMap()
        shoppingList.owner = originalOwnerKey // Restore original

        val updateValues = LinkedHashMap<String, Any?>()

        // Send sharing invitation to the invited user
        updateValues["/sharingInvitations/" + invitedUser.email + "/" + shoppingList.color] = shoppingListMap
        // The server timestamp written here is what startPendingListener measures against its
        // five-day limit.
        updateValues["/pendingInvitations/" + shoppingList.listId + "/" + invitedUser.email] = ServerValue.TIMESTAMP
        rootReference?.updateChildren(updateValues)
    }

    // endregion

    // region Constants

    companion object {
        /**
         * Child names under userLists/<email>/<color> that are written one at a time.
         */
        private const val PARAM_LIST_ID = "listId"
        private const val PARAM_OWNER = "owner"
        private const val PARAM_LIST_NAME = "listName"
    }

    // endregion
}
