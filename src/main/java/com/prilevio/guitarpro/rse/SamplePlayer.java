/*
 * Plays one sampled sound by resampling a 16-bit sample array through two native mixing routines.
 * The data comes from a WAV stream or from an entry in the app's packed soundbank resource. It is
 * cached in a static map by file name, so later loads of the same name share one array. Pitch is
 * held as a speed ratio built from the WAV rate, the output rate and a semitone offset. Filling a
 * buffer does nothing until noteOn sets playing; noteOff switches to the release path, and shutUp
 * stops output.
 */
package com.prilevio.guitarpro.rse;

import android.content.res.Resources;
import android.util.Log;

import com.privilio.playguitarhits.PlayerActivity;
import com.privilio.playguitarhits.R;
import com.prilevio.guitarpro.scorestructure.RSEConstants;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SamplePlayer {
    private final boolean NATIVE_VERSION = true;
    
    protected static final int MAX_BUFFER_SIZE = 512;
    
    protected static final int RELEASE_TIME_MS = 100;
    
    protected static int RELEASE_TIME_SAMPLES;
    protected static int FAST_RELEASE_SAMPLES;
    
    /**
     * Maps each file name to the player that decoded it; copies made from these entries share
     * their sample arrays.
     */
    protected static Map<String, SamplePlayer> loadedSamples;
    private static byte[] byteBuffer;
    protected short[] sampleData;
    
    protected int sampleRateOfWav;
    protected float semitones;
    protected float speed = 1.0f;
    
    protected float ampAdjust = 1.0f;
    protected float hopoAmpAdjust = 1.0f;
    protected boolean loop;
    protected int loopBegin = -1;
    protected int loopEnd = -1;
    protected int hopoPosition;
    protected int sampleFrameCount;
    protected boolean releaseSimulated;
    /**
     * True when sampleData is shared from another player rather than decoded by this one.
     */
    protected boolean cacheCopy;
    protected boolean playing;
    protected boolean keyPressed;
    protected int release;
    /**
     * Fractional read index into sampleData; the fast mix path advances it by speed for each
     * output sample.
     */
    protected float position;
    protected boolean fastRelease;
    protected int maxSampleCount ;
    
    
    static {
        // A load failure is only logged, so the class still initializes; calling a native method
        // afterwards raises UnsatisfiedLinkError.
        try {
            System.loadLibrary("nativeSamplePlayer");
        } catch (UnsatisfiedLinkError e) {
            Log.e("SamplePlayer", e.getMessage());
        }
        RELEASE_TIME_SAMPLES = releaseTimeSamplesValue();
        FAST_RELEASE_SAMPLES = RELEASE_TIME_SAMPLES / 2;
        loadedSamples = new HashMap<String, SamplePlayer>();
        byteBuffer = new byte[8];
    }
    
    private static int releaseTimeSamplesValue() {
        // Release length in output samples: at a rate of 44100, 44100 / 1000 * 100 gives 4410
        // samples, and the fast release is half that, 2205.
        return (int) (RSEConstants.SAMPLE_RATE / 1000.0f * RELEASE_TIME_MS);
    }
    
    /**
     * Recomputes both release lengths from the current RSEConstants.SAMPLE_RATE; the static
     * initializer reads it only once.
     */
    public static void computeReleaseSamplesValue() {
        RELEASE_TIME_SAMPLES = releaseTimeSamplesValue();
        FAST_RELEASE_SAMPLES = RELEASE_TIME_SAMPLES / 2;
    }
    
    public static void adjustSampleRateOfAllLoadedSamples(
                                                          int sampleRate) {
        // Reapplying each cached player's own semitone offset recomputes its speed against
        // RSEConstants.SAMPLE_RATE.
        for (SamplePlayer player : loadedSamples.values()) {
            player.adjustFreqBySemitones(player.semitones);
        }
    }
    
    private static String readString(InputStream input) {
        String str = "";
        try {
            byte c;
            // Each byte up to the NUL terminator becomes one char; an IOException discards what
            // was read and yields an empty name.
            while ((c = (byte) input.read()) != '\0') {
                str += (char) c;
            }
        } catch (IOException ex) {
            str = "";
        }
        return str;
    }
    
    private static boolean readBytes(InputStream input, int n) {
        try {
            // Refuses when available() reports fewer than n bytes, leaving byteBuffer as it was.
            if (input.available() < n) {
                return false;
            }
            for (int i = 0; i < n; ++i) {
                byteBuffer[i] = (byte) input.read();
            }
        } catch (IOException ex) {
            return false;
        }
        return true;
    }
    
    // little-endian 32 bit value
    private static int readUnsignedInt(InputStream input) {
        // For example, bytes 10 00 00 00 give 16 and 00 01 00 00 give 256.
        readBytes(input, 4);
        return
        ((int) (byteBuffer[0] & 0xff)) |
        ((int) (byteBuffer[1] & 0xff) << 8) |
        ((int) (byteBuffer[2] & 0xff) << 16) |
        ((int) (byteBuffer[3] & 0xff) << 24);
    }
    
    public static void purgeLoadedSamples() {
        loadedSamples.clear();
        System.gc();
    }
    
    public static void purgeSample(SamplePlayer samplePlayer) {
        // equals is not overridden, so only the entry holding this very instance matches, and one
        // such entry is removed.
        if (loadedSamples.containsValue(samplePlayer)) {
            loadedSamples.values().remove(samplePlayer);
        }
    }
    
    /**
     * The new player shares the source's sample array and copies its loop, HOPO, length and pitch
     * settings but none of its playback state. It starts not playing, at position 0, with both
     * amplitude factors at 1.
     */
    public static SamplePlayer samplePlayerWithPlayer(SamplePlayer player) {
        SamplePlayer p = new SamplePlayer();
        p.sampleData = player.sampleData;
        p.loop = player.loop;
        p.loopBegin = player.loopBegin;
        p.loopEnd = player.loopEnd;
        p.hopoPosition = player.hopoPosition;
        p.sampleFrameCount = player.sampleFrameCount;
        p.releaseSimulated = player.releaseSimulated;
        p.sampleRateOfWav = player.sampleRateOfWav;
        p.speed = player.speed;
        p.semitones = player.semitones;
        
        p.cacheCopy = true;
        
        return p;
    }
    
    // the soundbank is a sequence of entries: null-terminated name, length, data
    private InputStream findInputStreamInGlobalSoundbankForFile(String filename) {
        // Resources come from the running PlayerActivity; without one, no lookup happens and null
        // is returned.
        Resources r = null;
        if (PlayerActivity.getInstance() != null) {
            r = PlayerActivity.getInstance().getResources();
        }
        
        if (r != null) {
            // Each call reopens the raw soundbank and scans its entries from the start.
            InputStream input = r.openRawResource(R.raw.soundbank);
            try {
                String name;
                while (input.available() > 0) {
                    name = readString(input);
                    int length = readUnsignedInt(input);
                    
                    // On a match the stream sits at the entry's first data byte, and the wrapper's
                    // buffer is as large as the entry.
                    if (name.equals(filename)) {
                        input = new BufferedInputStream(input, length);
                        return input;
                    } else {
                        // A non-matching entry is skipped by its stored length to reach the next
                        // name.
                        input.skip(length);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    
    public boolean loadSample(String filename, InputStream stream) {
        // Playback state is reset before either branch, so a reused player starts at position 0
        // and not playing.
        speed = 1.0f;
        ampAdjust = 1.0f;
        position = 0;
        playing = false;
        sampleData = null;
        
        SamplePlayer loadedSample = loadedSamples.get(filename);
        // On a cache hit, the player shares the cached array and copies its loop and pitch fields.
        // hopoPosition and releaseSimulated keep this player's own values.
        if (null != loadedSample) {
            sampleData = loadedSample.sampleData;
            sampleFrameCount = loadedSample.sampleFrameCount;
            loop = loadedSample.loop;
            loopBegin = loadedSample.loopBegin;
            loopEnd = loadedSample.loopEnd;
            sampleRateOfWav = loadedSample.sampleRateOfWav;
            speed = loadedSample.speed;
            semitones = loadedSample.semitones;
            
            cacheCopy = true;
            
        } else {
            InputStream input = stream;
            if (input == null) {
                input = findInputStreamInGlobalSoundbankForFile(filename);
            }
            // Fails when no stream was given and the soundbank has no entry of that name;
            // sampleData is then left null.
            if (null == input) {
                return false;
            }
            
            // Reads until the stream ends or the RIFF length from the header is reached; the
            // buffer holds at least 200 KiB.
            byte[] buffer = new byte[200 * 1024];
            try {
                int total = 0;
                int n;
                while (total < buffer.length
                       && (n = input.read(buffer, total, buffer.length - total)) > 0) {
                    total += n;
                    // Runs once, on the read that first brings the total to 8 or more bytes. Bytes
                    // 4 to 7 hold the RIFF length, and the buffer grows to that length plus 8 when
                    // that is larger; a RIFF length of 300000 grows it to 300008 bytes.
                    if (total >= 8 && total - n < 8) {
                        int riffLength = (buffer[4] & 0xff) | (buffer[5] & 0xff) << 8
                                | (buffer[6] & 0xff) << 16 | (buffer[7] & 0xff) << 24;
                        if (riffLength + 8 > buffer.length) {
                            buffer = Arrays.copyOf(buffer, riffLength + 8);
                        }
                    }
                }
            } catch (IOException e) {
                // After an IOException, whatever was read so far is still passed on to WavFile.
                e.printStackTrace();
            }
            
            // WavFile receives the whole array, including any unfilled zero bytes after the data
            // read.
            WavFile wavFile = new WavFile(buffer);
            sampleData = wavFile.getDataPointer();
            sampleFrameCount = wavFile.getLength();
            loop = wavFile.hasLoop();
            loopBegin = wavFile.getLoopStart();
            loopEnd = wavFile.getLoopEnd();
            
            cacheCopy = false;
            releaseSimulated = false;
            
            sampleRateOfWav = wavFile.getSamplingRate();
            
            // Only this branch caches, so the player that decodes a file becomes its cache entry.
            loadedSamples.put(filename, this);
        }
        return true;
    }
    
    public void adjustFreqBySemitones(float _semitones) {
        semitones = _semitones;
        
        // 1.0594631433486938 is 2^(1/12), so speed = (WAV rate / output rate) * 2^(semitones/12).
        // A 22050 Hz sample at 44100 Hz raised 12 semitones gives 0.5 * 2 = 1.0.
        speed = ((float) sampleRateOfWav / RSEConstants.SAMPLE_RATE) * (float) Math.pow(1.0594631433486938, semitones);
    }
    
    public void addSemitones(float _semitones) {
        
        // Adds to the stored offset instead of replacing it, so two calls with +1 equal one call
        // with +2.
        semitones += _semitones;
        
        speed = (float) sampleRateOfWav / RSEConstants.SAMPLE_RATE * (float) Math.pow(1.0594631433486938, semitones);
    }
    
    public void adjustAmplitude(float _ampAdjust) {
        
        ampAdjust = _ampAdjust;
    }
    
    public void noteOn() {
        // Restarts from the first sample with both release values cleared and the HOPO factor back
        // at 1.
        release = 0;
        position = 0;
        playing = true;
        keyPressed = true;
        fastRelease = false;
        maxSampleCount = -1;
        hopoAmpAdjust = 1;
    }
    
    public void noteOnWithMaximumSampleCount(int maxSamples) {
        noteOn();
        maxSampleCount = maxSamples;
    }
    
    public void noteOff() {
        // Only the key and release state change; playing stays true, so fills continue, now
        // through the chunked nativeMix path because keyPressed is false.
        keyPressed = false;
        fastRelease = false;
        release = 0;
    }
    
    public void fastNoteOff() {
        noteOff();
        fastRelease = true;
    }
    
    public void seekAt(int pos) {
        position = pos;
    }
    
    public void seekAtHOPOPosition() {
        position = hopoPosition;
        // Starting at the HOPO point sets the HOPO factor to 0.75 until the next noteOn.
        hopoAmpAdjust = 0.75f;
    }
    
    public void fillBufferWithSampleCountAmpModifierFreqModifierAtMixingLevel(
                                                                              short[] buffer,
                                                                              int sampleCount,
                                                                              float[] ampModifer,
                                                                              float[] freqModifier,
                                                                              float mixingLevel) {
        
        // When present, each modifier array is read for its first sampleCount entries.
        if (playing && sampleCount > 0) {
            
            float ampMod = 1.f;
            
            if (null != ampModifer) {
                // The per-sample amplitude modifiers are averaged into one gain for the whole
                // buffer.
                ampMod = 0.f;
                for (int i = 0; i < sampleCount; ++i) {
                    ampMod += ampModifer[i];
                }
                ampMod /= (float) (sampleCount);
            }
            
            float freqMod = 1.f;
            if (freqModifier != null) {
                float semitoneSum = 0.f;
                for (int i = 0; i < sampleCount; ++i) {
                    semitoneSum += freqModifier[i];
                }
                // n semitones is value of 2^(n/12)
                semitoneSum /= (float) (sampleCount);
                // For example, an average of 12 gives a ratio of 2 and an average of -12 gives
                // 0.5.
                freqMod = (float) Math.pow(1.0594631433486938, semitoneSum); // 2.0f^(semitoneSum/12.0f) = 1.059463143...
            }
            
            float sp = this.speed * freqMod;
            
            // the fast path is only taken while the key is held and the mixed range stays
            // before the loop start (or the end of the sample)
            if (!keyPressed ||
                ((loopBegin < 0) ?
                 !(position + ((int) (sp * sampleCount) + 1) < sampleData.length) :
                 !(position + ((int) (sp * sampleCount) + 1) < loopBegin)
                 ))
            {
                // Example: at position 1000 with sp 1.5 and 256 samples, the span (int)(1.5 * 256)
                // + 1 = 385 reaches 1385, so a loopBegin of 1300 forces this path.
                int offset = 0;
                int remaining = sampleCount;
                
                while (remaining > 0) {
                    // Chunks run to 512 samples; each nativeMix call is passed the chunk size
                    // and the offset moves.
                    int lcount = (remaining > 512) ? 512 : remaining;
                    remaining -= lcount;
                    
                    nativeMix(RSEConstants.SAMPLE_RATE,
                              sampleData,
                              buffer,
                              lcount,
                              mixingLevel * ampMod,
                              offset,
                              sp
                              );
                    offset += lcount;
                }
                
                
            } else {
                // Only on this path is the Java-side position advanced, by sampleCount * sp
                // afterwards: 256 samples at sp 1.5 move it by 384.
                fastNativeMix(RSEConstants.SAMPLE_RATE,
                              sampleData,
                              buffer,
                              fastRelease,
                              release, mixingLevel * ampMod,
                              sampleCount, position, sp);
                
                float sF = (float) (sampleCount);
                position += sF * sp;
            }
        }
    }
    
    public void shutUp() {
        noteOff();
        // Clearing playing after noteOff makes every fill a no-op until the next noteOn.
        playing = false;
    }
    
    public int getLoopBegin() {
        return loopBegin;
    }
    
    public void setLoopBegin(int loopBegin) {
        this.loopBegin = loopBegin;
    }
    
    public int getLoopEnd() {
        return loopEnd;
    }
    
    public void setLoopEnd(int loopEnd) {
        this.loopEnd = loopEnd;
    }
    
    public int getHopoPosition() {
        return hopoPosition;
    }
    
    public void setHopoPosition(int hopoPosition) {
        this.hopoPosition = hopoPosition;
    }
    
    public float getSemitones() {
        return semitones;
    }
    
    public boolean isLoop() {
        return loop;
    }
    
    public boolean isPlaying() {
        return playing;
    }
    
    public boolean isKeyPressed() {
        return keyPressed;
    }
    
    private void PROGRESS(float i, Object o) {
    }
    
    /**
     * Both native methods are bound from the nativeSamplePlayer library loaded in the static
     * initializer.
     */
    private native void fastNativeMix(int computationSampleRate,
                                      short[] pointer,
                                      short[] buffer,
                                      boolean fastRelease,
                                      float release,
                                      float volume,
                                      int sampleCount,
                                      float position,
                                      float sp);
    
    private native void nativeMix(int computationSampleRate,
                                  short[] pointer,
                                  short[] buffer,
                                  int sampleCount,
                                  float volume,
                                  int bufferPosition,
                                  float sp);
}
