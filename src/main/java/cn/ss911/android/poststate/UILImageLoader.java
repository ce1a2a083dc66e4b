/*
 * Declares an empty class with no fields or methods.
 */
package cn.ss911.android.poststate;

public class UILImageLoader {
}
