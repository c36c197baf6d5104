package com.valsaza.webrtc.audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Mistura o som que o celular esta tocando ao microfone na chamada.
 *
 * Funciona como AudioBufferCallback do JavaAudioDeviceModule do WebRTC: recebe o buffer do
 * microfone que vai ser transmitido e soma a ele, com saturacao, o audio reproduzido pelos
 * outros apps (captado via AudioPlaybackCapture, API 29+). Se a voz estiver mutada
 * (voiceMuted), o microfone e zerado e so o som da tela segue no buffer.
 *
 * Qualquer falha degrada para "so a voz", sem quebrar a chamada.
 */
public final class ScreenAudioMixer implements JavaAudioDeviceModule.AudioBufferCallback {

    private static final String TAG = "ScreenAudioMixer";
    /**
     * One instance per process, so the mute and wanted flags set from elsewhere reach the same
     * object that WebRTC calls back on the audio thread.
     */
    private static final ScreenAudioMixer INSTANCE = new ScreenAudioMixer();

    public static ScreenAudioMixer get() {
        return INSTANCE;
    }

    private ScreenAudioMixer() {}

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    private final Object lock = new Object();

    // -- Estado protegido por lock --
    private boolean wanted = false;
    private MediaProjection projection;
    private MediaProjection.Callback projectionCallback;

    // -- Captura do som da tela, no formato do microfone --
    private AudioRecord record;
    private int recordRate;
    private int recordChannels;

    // Quando true, o microfone e zerado no buffer entregue ao WebRTC.
    private volatile boolean voiceMuted = false;

    // Falha de montagem ou de mistura; impede novas tentativas ate a proxima projecao ou setWanted.
    private boolean failed = false;

    private byte[] scratch = new byte[0];

    // Cache da visao little-endian do ultimo ByteBuffer recebido, usado so na thread de captura.
    private ByteBuffer lastBuffer;
    private ByteBuffer lastBufferLe;

    public void setVoiceMuted(boolean muted) {
        this.voiceMuted = muted;
    }

    /** Alterna a preferencia "transmitir som no Android". */
    public void setWanted(boolean wantedValue) {
        synchronized (lock) {
            this.wanted = wantedValue;
            // Deixa tentar de novo.
            failed = false;
            // Turning the preference off releases the capture at once. Turning it on creates
            // nothing here; the record is built lazily on the next onBuffer.
            if (!wantedValue) releaseRecordLocked();
        }
    }

    public boolean isCapturing() {
        synchronized (lock) {
            return record != null;
        }
    }

    /** Define a MediaProjection usada para capturar o som dos apps. */
    public void setProjection(final MediaProjection current) {
        synchronized (lock) {
            // The same token returns early, so a failure flag set for this projection is kept.
            if (projection == current) return; // mesmo token
            // The record is tied to the old projection's capture config, so it must go before the
            // token changes.
            releaseRecordLocked();

            MediaProjection previous = projection;
            if (previous != null && projectionCallback != null) {
                try {
                    previous.unregisterCallback(projectionCallback);
                } catch (Throwable ignored) {
                }
            }

            projection = current;
            projectionCallback = null;
            // Projecao nova = tentativa nova.
            failed = false;

            if (current != null) {
                MediaProjection.Callback guard =
                        new MediaProjection.Callback() {
                            @Override
                            public void onStop() {
                                synchronized (lock) {
                                    // Compares against its own token so that a late onStop from a
                                    // replaced projection cannot clear the current one.
                                    if (projection == current) {
                                        releaseRecordLocked();
                                        projection = null;
                                    }
                                }
                            }
                        };
                projectionCallback = guard;
                try {
                    current.registerCallback(guard, new Handler(Looper.getMainLooper()));
                } catch (Throwable t) {
                    Log.w(TAG, "registerCallback falhou", t);
                }
            }
        }
    }

    // =================================================================================
    // Ponto acoplado ao WebRTC (callback do JavaAudioDeviceModule)
    // =================================================================================

    @Override
    public long onBuffer(
            ByteBuffer buffer, int audioFormat, int channelCount, int sampleRate,
            int bytesRead, long captureTimeNs) {
        // Returning captureTimeNs unchanged leaves the capture timestamp as WebRTC gave it.
        try {
            mix(buffer, audioFormat, channelCount, sampleRate, bytesRead);
        } catch (Throwable t) {
            // Qualquer erro aqui nao pode derrubar a chamada: desliga o som da transmissao
            // e, se a voz estiver mutada, zera o buffer.
            Log.w(TAG, "mistura falhou; som da transmissao desligado", t);
            synchronized (lock) {
                failed = true;
                releaseRecordLocked();
            }
            // After a failure the buffer may hold a partly mixed result. When muted, it is zeroed
            // so the voice is not sent.
            if (voiceMuted) silence(buffer, bytesRead);
        }
        return captureTimeNs;
    }

    // =================================================================================
    // Mistura na ordem do microfone: microfone + som da tela (saturacao), regra da fala
    // =================================================================================
    //
    // Sem som da tela, o buffer so e alterado quando a voz esta mutada (zerado).
    private void mix(
            ByteBuffer buffer, int audioFormat, int channelCount, int sampleRate, int bytesRead) {
        if (buffer == null || bytesRead <= 0) return;

        // Read the volatile once so the whole buffer uses a single mute decision.
        boolean voiceMuted = this.voiceMuted;
        if (audioFormat != AudioFormat.ENCODING_PCM_16BIT) {
            // Formato que nao e PCM 16 bits: nao mistura; so zera se a voz estiver mutada.
            if (voiceMuted) silence(buffer, bytesRead);
            return;
        }

        AudioRecord rec = null;
        synchronized (lock) {
            if (wanted && projection != null && !failed && isSupported()) {
                rec = record;
                // The record is built in the mic's rate and channel count so bytes line up sample
                // for sample. Any change in either forces a rebuild.
                if (rec == null || recordRate != sampleRate || recordChannels != channelCount) {
                    releaseRecordLocked();
                    rec = createRecord(projection, sampleRate, channelCount);
                    record = rec;
                    recordRate = sampleRate;
                    recordChannels = channelCount;
                    // Marking the failure stops a rebuild attempt on every buffer until setWanted
                    // or a new projection resets it.
                    if (rec == null) failed = true;
                }
            }
        }
        if (rec == null) {
            // Sem o audio da tela nao ha o que misturar; so zera se a voz estiver mutada.
            if (voiceMuted) silence(buffer, bytesRead);
            return;
        }

        // Screen audio is read in the same byte count as the mic buffer, so both streams advance
        // by the same number of samples.
        // 1) Le o audio da tela sem bloquear, na mesma quantidade de bytes.
        // 2) Mistura amostra a amostra, com saturacao.
        if (scratch.length < bytesRead) scratch = new byte[bytesRead];
        int read = rec.read(scratch, 0, bytesRead, AudioRecord.READ_NON_BLOCKING);
        if (read < 0) read = 0;
        // An odd count drops its trailing half sample, e.g. 961 becomes 960.
        int mediaBytes = read & ~1; // 16 bits = 2 bytes por amostra

        // Absolute getShort and putShort on this view leave the original buffer's position and
        // byte order untouched.
        ByteBuffer mic = littleEndianView(buffer);

        int micSamples = bytesRead >>> 1;
        int samplesMedia = mediaBytes >>> 1;
        for (int i = 0, off = 0; i < micSamples; i++, off += 2) {
            int midia;
            // Voz mutada: so o som da tela vai para o buffer.
            int micSample = voiceMuted ? 0 : mic.getShort(off);
            // A non-blocking read may return fewer bytes than the mic. The rest of the buffer gets
            // 0 from the screen, so the mic passes through.
            if (i < samplesMedia) {
                // The high byte is a signed Java byte, so the shift keeps the sign. Bytes 0x00 and
                // 0xFF give -256.
                midia = (scratch[off] & 0xff) | (scratch[off + 1] << 8); // signed (LE)
            } else {
                midia = 0;
            }
            int sum = micSample + midia;
            // Clamp instead of wrapping. 30000 + 10000 = 40000 becomes 32767.
            if (sum > Short.MAX_VALUE) sum = Short.MAX_VALUE;
            else if (sum < Short.MIN_VALUE) sum = Short.MIN_VALUE;
            mic.putShort(off, (short) sum);
        }
    }

    /**
     * Visao little-endian do buffer, cacheada pela identidade do ByteBuffer para nao alocar
     * um duplicate a cada chamada.
     */
    private ByteBuffer littleEndianView(ByteBuffer buffer) {
        // A new duplicate is made only when WebRTC hands over a different ByteBuffer object. The
        // duplicate shares its content with the original, so writes reach the original.
        if (buffer != lastBuffer) {
            lastBuffer = buffer;
            lastBufferLe = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        }
        return lastBufferLe;
    }

    /** Zera os primeiros bytes do buffer; para no primeiro erro. */
    private static void silence(ByteBuffer buffer, int bytesRead) {
        try {
            // An absolute put leaves the buffer position where it was.
            for (int i = 0; i < bytesRead; i++) buffer.put(i, (byte) 0);
        } catch (Throwable ignored) {
        }
    }

    // =================================================================================
    // Montagem do AudioRecord (som dos outros Apps via AudioPlaybackCaptureConfiguration)
    // =================================================================================

    /** Cria o AudioRecord que capta o som dos outros apps; abaixo da API 29 devolve null. */
    private static AudioRecord createRecord(MediaProjection projection, int sampleRate, int channels) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? createRecordQ(projection, sampleRate, channels)
                : null;
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private static AudioRecord createRecordQ(MediaProjection projection, int sampleRate, int channels) {
        AudioRecord rec = null;
        try {
            // Only these three usages are captured. Audio with any other usage is not mixed.
            AudioPlaybackCaptureConfiguration config =
                    new AudioPlaybackCaptureConfiguration.Builder(projection)
                            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                            .addMatchingUsage(AudioAttributes.USAGE_GAME)
                            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                            // Exclui o proprio app.
                            .excludeUid(android.os.Process.myUid())
                            .build();

            int channelMask =
                    channels >= 2
                            ? AudioFormat.CHANNEL_IN_STEREO
                            : AudioFormat.CHANNEL_IN_MONO;
            AudioFormat format =
                    new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sampleRate)
                            .setChannelMask(channelMask)
                            .build();

            int min =
                    AudioRecord.getMinBufferSize(
                            sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize devolve negativo em formato nao suportado; usa ~100 ms no lugar.
            if (min <= 0) min = sampleRate * 2 * Math.max(1, channels) / 10;

            rec =
                    new AudioRecord.Builder()
                            .setAudioFormat(format)
                            .setBufferSizeInBytes(min * 4)
                            .setAudioPlaybackCaptureConfig(config)
                            .build();

            // Returning null here leads mix to set failed instead of retrying.
            if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
                rec.release();
                return null;
            }
            rec.startRecording();
            if (rec.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                rec.release();
                return null;
            }
            Log.i(TAG, "capturando o som dos apps: " + sampleRate + " Hz, " + channels + " canal(is)");
            return rec;
        } catch (Throwable t) {
            Log.w(TAG, "nao foi possivel capturar o som dos apps", t);
            if (rec != null) {
                try {
                    rec.release();
                } catch (Throwable ignored) {
                }
            }
            return null;
        }
    }

    /** Chamado com o lock mantido. */
    private void releaseRecordLocked() {
        if (record != null) {
            try {
                // Stop and release are in separate try blocks so release still runs if stop
                // throws.
                record.stop();
            } catch (Throwable ignored) {
            }
            try {
                record.release();
            } catch (Throwable ignored) {
            }
            record = null;
        }
    }
}
