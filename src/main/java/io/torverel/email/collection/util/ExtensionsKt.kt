/*
 * Adds helpers for styling text between paired marker tokens and for finding the Activity behind a
 * Context.
 */
package io.torverel.email.collection.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.text.SpannableStringBuilder
import android.text.style.CharacterStyle

/**
 * For each token, styles[i] is applied to every span between a pair of that token, and both
 * markers are then removed. For example, in "a *b* c" with token "*", start is 3 and end is 4, "b"
 * gets the styles, and the result is "a b c". An unpaired token stays in the text. styles needs an
 * entry for each index of tokens.
 */
internal fun CharSequence.applyStyledTokens(tokens: Array<String>, styles: Array<Array<CharacterStyle>>): CharSequence {
    val result = SpannableStringBuilder(this)
    for (i in tokens.indices) {
        val token = tokens[i]
        val idx0 = result.indexOf(token)
        var startIdx = idx0 + token.length
        var endIdx = result.indexOf(token, startIdx)
        while ((startIdx > -1) && (endIdx > -1)) {
            for (style in styles[i]) {
                // wrap gives each region its own span object, so one style instance can cover
                // several regions.
                result.setSpan(CharacterStyle.wrap(style), startIdx, endIdx, 0)
            }
            // The closing marker is deleted first so startIdx still points at the opening one.
            result.delete(endIdx, endIdx + token.length)
            result.delete(startIdx - token.length, startIdx)
            startIdx = result.indexOf(token) + token.length
            endIdx = result.indexOf(token, startIdx)
        }
    }
    return result
}

/**
 * Walks the baseContext chain of wrappers; if no Activity is found, the final cast throws
 * ClassCastException.
 */
internal fun Context.findActivity(): Activity {
    var context = this
    while (context is ContextWrapper) {
        if (context is Activity) {
            return context
        }
        context = context.baseContext
    }
    return context as Activity
}
