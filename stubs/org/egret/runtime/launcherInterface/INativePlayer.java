/*
 * Stand-in for the Egret native engine's player interface (the engine is not served by any
 * registry): only what MainActivity uses.
 */
package org.egret.runtime.launcherInterface;

public interface INativePlayer {
    /** A native function that the page calls by name with a string. */
    interface INativeInterface {
        void callback(String message);
    }
}
