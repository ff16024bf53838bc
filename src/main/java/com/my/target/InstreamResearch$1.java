/*
 * Forwards loader results to InstreamResearch, casting the generic response to cf first.
 */
package com.my.target;

import androidx.annotation.Nullable;

class InstreamResearch$1 implements l.b {
    InstreamResearch a;

    @Override
    public void a(@Nullable cz response, @Nullable String failReason) {
        // A null response passes the cast, but a non-null cz of another type would throw
        // ClassCastException.
        b((cf) response, failReason);
    }

    public void b(@Nullable cf response, @Nullable String failReason) {
        a.e(response, failReason);
    }
}
