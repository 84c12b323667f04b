/*
 * Continues a sync after a new user document was written. On success it uploads local settings,
 * stamping updatedAt, and fetches babies with the same callback. A failed write passes the task's
 * exception to the callback.
 */
package com.obnefen.milktime.manager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class UserCreateListener implements OnCompleteListener<Void> {

    final UserCheckListener checkListener;

    UserCreateListener(UserCheckListener checkListener) {
        this.checkListener = checkListener;
    }

    @Override
    public void onComplete(Task<Void> task) {
        if (task.isSuccessful()) {
            checkListener.syncManager.uploadSettings(true);

            checkListener.syncManager.fetchBabies(checkListener.callback);
        } else {
            if (checkListener.callback != null) {
                checkListener.callback.onError(task.getException());
            }
        }
    }
}
