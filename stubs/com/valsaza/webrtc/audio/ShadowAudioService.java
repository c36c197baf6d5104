package com.valsaza.webrtc.audio;

import android.media.AudioManager;
import android.media.audiopolicy.AudioPolicy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Stand-in for Android's audio service, which a phone has and Robolectric does not: it registers
 * the audio policy of a playback capture, as the service does, or refuses it when told to.
 */
@Implements(AudioManager.class)
public class ShadowAudioService extends ShadowAudioManager {

    /** When true, the service refuses every policy, as it does for a capture it won't allow. */
    static boolean refusing;
    /** The last policy the service registered. */
    static AudioPolicy registered;

    @Implementation
    protected static int registerAudioPolicyStatic(AudioPolicy policy) {
        if (refusing) return AudioManager.ERROR;
        // Registers any policy under a made-up id with no permission check, unlike the real audio
        // service.
        policy.setRegistration("policy" + System.identityHashCode(policy));
        registered = policy;
        return AudioManager.SUCCESS;
    }
}
