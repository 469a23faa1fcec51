// Stand-in for Fabric's Kit: a service started by Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
