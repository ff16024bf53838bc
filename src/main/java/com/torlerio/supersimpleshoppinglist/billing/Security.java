/*
 * Declares an empty Security class with no fields or methods.
 */
package com.torlerio.supersimpleshoppinglist.billing;

public class Security {
}
