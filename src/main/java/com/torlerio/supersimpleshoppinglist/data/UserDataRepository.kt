/*
 * Stores the signed-in user's identity in the default SharedPreferences and derives the encoded
 * email whose presence hasEncodedEmail reports. storeUserCredentials saves the Firebase user's id,
 * lowercased email and display name, then sets the encoded email only once the email, id and name
 * can all be read. clearCredentials removes the encoded email and user id, which turns
 * hasEncodedEmail false.
 */
package com.torlerio.supersimpleshoppinglist.data

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.torlerio.supersimpleshoppinglist.ads.RemoteConfig
import com.torlerio.supersimpleshoppinglist.utils.Utils
import com.google.firebase.auth.FirebaseUser
import java.util.Locale

/**
 * Repository for interaction with SharedPreferences and for storing user data.
 */
class UserDataRepository(context: Context) {
    private var preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Runs on every construction, refreshing the flag that isMoreAppActivityOn reads from the
     * remote config value, with false as its default.
     */
    init {
        preferences.edit()
                .putBoolean("moreAppActivityIsOn", RemoteConfig.getBooleanConfig("more_app_dialog_is_on", false))
                .apply()
    }

    private fun setEncodedEmail(encodedEmail: String?) {
        preferences.edit().putString("ENCODED_EMAIL", encodedEmail).apply()
    }

    private fun setUserId(userId: String?) {
        preferences.edit().putString("USERID", userId).apply()
    }

    private fun setGoogleUsername(googleUsername: String?) {
        preferences.edit().putString("GOOGLE_USERNAME", googleUsername).apply()
    }

    /**
     * GOOGLE_EMAIL and the username stay stored, but with USERID gone a later
     * storeUserCredentials(null) cannot set the encoded email again.
     */
    fun clearCredentials() {
        setEncodedEmail(null)
        setUserId(null)
    }

    val encodedEmail: String?
        get() = preferences.getString("ENCODED_EMAIL", null)

    val isMoreAppActivityOn: Boolean
        get() = preferences.getBoolean("moreAppActivityIsOn", false)

    val userId: String?
        get() = preferences.getString("USERID", null)

    /**
     * Defaults to "" rather than null, so a missing name does not by itself stop
     * storeUserCredentials from setting the encoded email.
     */
    val googleUsername: String?
        get() = preferences.getString("GOOGLE_USERNAME", "")

    fun hasEncodedEmail(): Boolean {
        return !encodedEmail.isNullOrEmpty()
    }

    fun storeUserCredentials(firebaseUser: FirebaseUser?) {
        val unprocessedEmail: String?
        if (firebaseUser != null) {
            setUserId(firebaseUser.uid)
            unprocessedEmail = firebaseUser.email?.lowercase(Locale.getDefault())
            setGoogleUsername(firebaseUser.displayName)

            preferences.edit()
                    .putString("GOOGLE_EMAIL", unprocessedEmail)
                    .apply()
        } else {
            // Without a user, the email saved by an earlier sign-in is used instead.
            unprocessedEmail =  preferences.getString("GOOGLE_EMAIL", null)
        }

        // apply updates the in-memory preferences at once, so userId here already returns the uid
        // stored above.
        if (unprocessedEmail != null && userId != null && googleUsername != null) {
            setEncodedEmail(Utils.dotToComma(unprocessedEmail))
        } else {
            Utils.log("UID or unprocessedEmail is null or userName is empty")
        }
    }

}
