// Stand-in for the Fabric SDK's Kit type, written for this app's build; not the real library.
package io.fabric.sdk.android;

/**
 * A component that can be passed to {@link Fabric#with}. It has no behaviour of its own.
 */
public abstract class Kit {
}
