/*
 * Declares an empty public string utility class with no members.
 */
package com.torlerio.supersimpleshoppinglist.utils;

public class Strings {
}
