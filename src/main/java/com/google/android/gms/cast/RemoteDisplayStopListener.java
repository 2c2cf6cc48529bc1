/*
 * Completion callback for stopping a remote display. It passes a success or failure message to the
 * owning CastRemoteDisplayLocalService through zzdo, then calls zza(null) on it whatever the
 * outcome.
 */
package com.google.android.gms.cast;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class RemoteDisplayStopListener
        implements OnCompleteListener<Void> {

    RemoteDisplayStopListener(CastRemoteDisplayLocalService aService) {
        this.service = aService;
    }

    @Override
    public final void onComplete(@NonNull Task<Void> task) {
        if (!task.isSuccessful()) {
            service.zzdo("Unable to stop the remote display, result unsuccessful");
        }
        else {
            service.zzdo("remote display stopped");
        }

        service.zza(null);
    }

    /**
     * Set once by the constructor and dereferenced in onComplete, so it must not be null.
     */
    private CastRemoteDisplayLocalService service;
}
