/*
 * Holds a single integer resource identifier, set once in a static initializer.
 */
package app.resources;

public abstract class ResourceIds {
    public static final int resourceId;

    static {
        resourceId = 2131886317;
    }
}
