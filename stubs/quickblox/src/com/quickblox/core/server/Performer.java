// Stand-in for the QuickBlox SDK, written for this project: a request whose outcome reaches its callback on the main thread.
package com.quickblox.core.server;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

public interface Performer<T> {
    void performAsync(QBEntityCallback<T> callback);

    /** The work behind a request: its result, or the failure the callback gets. */
    interface Work<T> {
        T run() throws QBResponseException;
    }

    /** The work runs on the main looper after the caller returns, as the SDK answers asynchronously. */
    static <T> Performer<T> of(Work<T> work) {
        return callback -> new Handler(Looper.getMainLooper()).post(() -> {
            T result;
            try {
                result = work.run();
            } catch (QBResponseException e) {
                callback.onError(e);
                return;
            }
            callback.onSuccess(result, new Bundle());
        });
    }
}
