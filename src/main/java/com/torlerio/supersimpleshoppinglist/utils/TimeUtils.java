/*
 * Declares an empty public time utility class with no members.
 */
package com.torlerio.supersimpleshoppinglist.utils;

public class TimeUtils {
}
