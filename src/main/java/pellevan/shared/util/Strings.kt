/*
 * Trims a string and turns null, empty or all-blank into null, e.g. " a " becomes "a".
 */
package pellevan.shared.util

val String?.trimOrNullIfBlank: String?
    get() = this?.trim()?.ifEmpty { null }
