/*
 * Declares a memberless abstract class that can only be instantiated through subclasses.
 */
package app.media;

public abstract class MediaQueue {
}
