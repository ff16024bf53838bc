/*
 * Declares an empty public utility class with no members yet.
 */
package com.torlerio.supersimpleshoppinglist.utils;

public class CustomDialogHelper {
}
