/*
 * Lets `codePoint in category` test whether a code point's general category equals that
 * CharCategory.
 */
@file:kotlin.jvm.JvmMultifileClass
@file:kotlin.jvm.JvmName("CodePointsKt")

package kotlin.text.unicode

import kotlin.text.CharCategory

public operator fun CharCategory.contains(codePoint: CodePoint): Boolean {
    return codePoint.category == this
}
