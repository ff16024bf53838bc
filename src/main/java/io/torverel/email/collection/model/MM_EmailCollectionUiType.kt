package io.torverel.email.collection.model

/**
 * UI types in which the email collection screen can be shown.
 */
enum class MM_EmailCollectionUiType constructor(val typeName: String) {
    /**
     * Each typeName equals its constant's name.
     */
    ONBOARDING("ONBOARDING"),
    IN_APP("IN_APP"),
    IN_APP_DIALOG("IN_APP_DIALOG"),
    PRE_DISCOUNT("PRE_DISCOUNT")
}
