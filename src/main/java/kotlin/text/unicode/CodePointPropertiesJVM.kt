/*
 * Answers Unicode property queries for a CodePoint on the JVM by passing its int value to
 * java.lang.Character, then maps Character's numeric type and directionality codes onto Kotlin's
 * CharCategory and CharDirectionality enums. The inline checks expand at each call site.
 * Whitespace is the one query decided through Kotlin's Char.isWhitespace instead of Character.
 */
@file:kotlin.jvm.JvmMultifileClass
@file:kotlin.jvm.JvmName("CodePointsKt")

package kotlin.text.unicode

import kotlin.text.CharCategory
import kotlin.text.CharDirectionality

/**
 * The Int overload of valueOf is used here, so it takes the numeric code from Character.getType
 * rather than a category name.
 */
public actual val CodePoint.category: CharCategory
    get() = CharCategory.valueOf(Character.getType(value))

public actual val CodePoint.directionality: CharDirectionality
    get() = CharDirectionality.valueOf(Character.getDirectionality(value))

@kotlin.internal.InlineOnly
public actual inline fun CodePoint.isDefined(): Boolean {
    return Character.isDefined(value)
}

@kotlin.internal.InlineOnly
public actual inline fun CodePoint.isLetter(): Boolean {
    return Character.isLetter(value)
}

@kotlin.internal.InlineOnly
public actual inline fun CodePoint.isDigit(): Boolean {
    return Character.isDigit(value)
}

@kotlin.internal.InlineOnly
public actual inline fun CodePoint.isLetterOrDigit(): Boolean {
    return Character.isLetterOrDigit(value)
}

@kotlin.internal.InlineOnly
public actual inline fun CodePoint.isISOControl(): Boolean {
    return Character.isISOControl(value)
}

@kotlin.internal.InlineOnly
public actual inline fun CodePoint.isLowerCase(): Boolean {
    return Character.isLowerCase(value)
}

@kotlin.internal.InlineOnly
public actual inline fun CodePoint.isTitleCase(): Boolean {
    return Character.isTitleCase(value)
}

@kotlin.internal.InlineOnly
public actual inline fun CodePoint.isUpperCase(): Boolean {
    return Character.isUpperCase(value)
}

// Only code points of the basic plane are checked, as a single char.
public actual fun CodePoint.isWhitespace(): Boolean {
    // Because && short-circuits, toChar runs only once isBasic() is true.
    return (isBasic() && value.toChar().isWhitespace())
}
