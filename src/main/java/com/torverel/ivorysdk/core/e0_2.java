/*
 * Declares an empty abstract class with no members.
 */
package com.torverel.ivorysdk.core;

public abstract class e0_2
{
}
