/* Plain stand-in for a Fabric kit (the crash-report service). */
package io.fabric.sdk.android;

public abstract class Kit {
}
