// Stand-in for io.fabric.sdk.android (Fabric, not served): the kit type Fabric.with takes.
package io.fabric.sdk.android;

/**
 * Not generic here, unlike Fabric's Kit<Result>.
 */
public abstract class Kit {
}
