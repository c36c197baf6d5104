package com.valsaza.webrtc.audio;

import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjection;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for Android's media projection service, which a phone has and Robolectric does not:
 * the token behind a granted MediaProjection. It says whether audio may be captured and, when the
 * projection is stopped, calls the IMediaProjectionCallback it was started with, as the system
 * does.
 */
final class MediaProjectionService extends IMediaProjection.Default {

    private final boolean canProjectAudio;
    private IMediaProjectionCallback callback;

    private MediaProjectionService(boolean canProjectAudio) {
        this.canProjectAudio = canProjectAudio;
    }

    /** The MediaProjection that the user's consent to screen capture gives. */
    static MediaProjection grant(boolean canProjectAudio) {
        return new MediaProjection(
                RuntimeEnvironment.getApplication(), new MediaProjectionService(canProjectAudio));
    }

    @Override
    public void start(IMediaProjectionCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean canProjectAudio() {
        return canProjectAudio;
    }

    @Override
    public void stop() throws RemoteException {
        // Calls onStop at once and throws NullPointerException if start never ran; the system
        // service dispatches onStop over Binder instead.
        callback.onStop();
    }
}
