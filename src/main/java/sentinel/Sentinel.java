/*
 * Holds one shared plain Object instance and a reference to Kotlin's Metadata annotation class,
 * each returned through a static getter.
 */
package sentinel;

import kotlin.Metadata;

public abstract class Sentinel {
    private static final Class metadataClass = Metadata.class;

    private static final Object sentinel = new Object();

    public static final Object getSentinel() {
        return sentinel;
    }

    public static final Class getMetadataClass() {
        return metadataClass;
    }
}
