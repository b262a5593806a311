/*
 * Feeds a mixing buffer from one current SamplePlayer. When the player is swapped, the outgoing
 * player keeps sounding for 64 more output samples: its output is scaled by a linear fade from 1
 * toward 0 and added on top of the new player's output. The fade can span several fill calls
 * because interpRemain carries over between them.
 */
package com.prilevio.guitarpro.rse;

public class SampleChannel {
    // number of samples to crossfade when sample players are exchanged
    private static final int INTERP_LENGTH = 64;
    /**
     * Static, so every SampleChannel renders its outgoing player into this same 64-sample scratch
     * array.
     */
    private static short[] interpBuffer;
    private SamplePlayer oldPlayer = null;
    private SamplePlayer currentPlayer = null;
    
    private int interpRemain = 0;
    
    private float lastLevel = 0.0f;
    private float interpLevel = 0.0f;
    
    static {
        interpBuffer = new short[INTERP_LENGTH];
    }
    
    public void setPlayer (SamplePlayer player) {
        if (player == null)
            return;
        oldPlayer = currentPlayer;
        currentPlayer = player;
        interpRemain = INTERP_LENGTH;
        // A swap during a fade drops the older outgoing player and restarts the count at 64. The
        // replaced player fades at the mixing level of the most recent fill.
        interpLevel = lastLevel;
    }
    
    public SamplePlayer samplePlayer() {
        return currentPlayer;
    }
    
    public void fillBufferWithSampleCountAmpModifierFreqModifierAtMixingLevel(
                                                                              short[] samples,
                                                                              int sampleCount,
                                                                              float[] ampModifier,
                                                                              float[] freqModifier,
                                                                              float lastLevel) {
        
        this.lastLevel = lastLevel;
        
        if (null != currentPlayer) {
            currentPlayer.fillBufferWithSampleCountAmpModifierFreqModifierAtMixingLevel(samples,
                                                                                        sampleCount,
                                                                                        ampModifier,
                                                                                        freqModifier,
                                                                                        lastLevel);
        }
        
        if (interpRemain > 0 && null != oldPlayer) {
            
            // n is the part of the fade that falls in this buffer: with 40 samples per call, the
            // first call fades 40 and leaves 24 for the next.
            int n = (interpRemain > sampleCount) ? sampleCount : interpRemain;
            
            // Cleared so nothing from an earlier call remains if the old player writes nothing,
            // for example once it has stopped playing.
            for (int i = 0; i < INTERP_LENGTH; ++i) {
                interpBuffer[i] = 0;
            }
            
            oldPlayer.fillBufferWithSampleCountAmpModifierFreqModifierAtMixingLevel(interpBuffer,
                                                                                    INTERP_LENGTH,
                                                                                    ampModifier,
                                                                                    freqModifier,
                                                                                    interpLevel);
            for (int i = 0; i < n; ++i) {
                // linear crossfade between the old player and the current player
                float fac = 1.f - (float) (INTERP_LENGTH - interpRemain + i) / (float) (INTERP_LENGTH);
                samples[i] = (short) (samples[i] + interpBuffer[i] * fac);
            }
            
            interpRemain -= n;
            if (interpRemain == 0) {
                oldPlayer = null;
            }
        }
    }
    
    public void shutUp() {
        if (null != currentPlayer) {
            currentPlayer.shutUp();
        }
        if (null != oldPlayer) {
            oldPlayer.shutUp();
        }
    }
}
