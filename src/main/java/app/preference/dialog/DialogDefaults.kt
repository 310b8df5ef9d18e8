package app.preference.dialog

/**
 * Default style of the dialog preferences: the one DialogPreference itself uses.
 */
object DialogDefaults {
    val defStyleAttr = androidx.preference.R.attr.dialogPreferenceStyle
}
