/* Stand-in for the Play services SDK: a result that is already there; await() returns it. */
package com.google.android.gms.common.api;

public interface PendingResult<R> {
    /**
     * Returns at once; the SDK's await() blocks, and throws if called on the main thread.
     */
    R await();
}
