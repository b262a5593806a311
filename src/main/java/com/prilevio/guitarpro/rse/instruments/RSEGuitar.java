/*
 * Renders a stringed instrument with one sample channel per string, per-string pitch effects
 * (vibrato, bend, slides, trills), and a shared whammy bar and tremolo. noteOn sets up a string's
 * player and effect state from the note. Each fill call then builds a frequency-modifier buffer
 * for each string, mixes that string's channel, and advances the trill, slide and tremolo counters
 * by the block's sample count, so effects move in whole-buffer steps. Per-string arrays are sized
 * to MAX_STRINGS, but only the first _stringCount entries get objects, so public methods check
 * string indices against _stringCount. loadSamples picks a soundbank from whether the track is a
 * bass and whether it has distortion.
 */
package com.prilevio.guitarpro.rse.instruments;

import com.prilevio.guitarpro.core.Core;
import com.prilevio.guitarpro.rse.Conductor;
import com.prilevio.guitarpro.rse.SampleChannel;
import com.prilevio.guitarpro.rse.SamplePlayer;
import com.prilevio.guitarpro.rse.instruments.effects.Bend;
import com.prilevio.guitarpro.rse.instruments.effects.Vibrato;
import com.prilevio.guitarpro.scorestructure.EffectChain;
import com.prilevio.guitarpro.scorestructure.Note;
import com.prilevio.guitarpro.scorestructure.RSEConstants;
import com.prilevio.guitarpro.scorestructure.Soundbank;

public class RSEGuitar extends RSEInstrument {
    public static final int MAX_STRINGS = Core.maxStringNoteCount();
    /**
     * Size of the _freqMod and _whammy scratch buffers. Clearing and copying touch only the first
     * min(sampleCount, 1024) entries.
     */
    private static final int MAX_BUFFER_SIZE = 1024;
    private static final float VOLUME_ADJUST = 0.15f;
    private SampleChannel[] _stringChannel = new SampleChannel[MAX_STRINGS];
    private Vibrato[] _vibrato;
    private boolean[] _sliding;
    private float[] _slidePosition;
    private int[] _slideCurrentDeltaFret;
    private int[] _slideFretCount;
    private float[] _slideDurationByFret;
    private boolean[] _trilling;
    private int[] _trillPosition;
    private int[] _trillFretOffset;
    private int[] _trillSampleSpeed;
    private Bend[] _bend;
    private Bend _whammyBar;
    private int _stringCount;
    private int[] _tuning = new int[MAX_STRINGS];
    /**
     * Tremolo state is a single set of fields for the whole instrument, not one per string. The
     * latest noteOn on any string decides it.
     */
    private boolean _tremolo;
    private int _tremoloPosition;
    private int _tremoloSampleSpeed;
    /**
     * Scratch buffer reused by every string in turn. _whammy keeps the whammy curve, computed once
     * per block.
     */
    float[] _freqMod = new float[MAX_BUFFER_SIZE];
    float[] _whammy = new float[MAX_BUFFER_SIZE];

    public RSEGuitar(int stringCount) {
        _vibrato = new Vibrato[MAX_STRINGS];
        _bend = new Bend[MAX_STRINGS];
        _sliding = new boolean[MAX_STRINGS];
        _slidePosition = new float[MAX_STRINGS];
        _slideCurrentDeltaFret = new int[MAX_STRINGS];
        _slideFretCount = new int[MAX_STRINGS];
        _slideDurationByFret = new float[MAX_STRINGS];
        _trilling = new boolean[MAX_STRINGS];
        _trillPosition = new int[MAX_STRINGS];
        _trillFretOffset = new int[MAX_STRINGS];
        _trillSampleSpeed = new int[MAX_STRINGS];
        _stringCount = stringCount;

        this.associatedTrack = null;
        // Only the first stringCount strings get channels and effect objects. stringCount must not
        // exceed MAX_STRINGS, or these stores overrun the arrays.
        for (int stringIndex = 0; stringIndex < stringCount; stringIndex++) {
            _stringChannel[stringIndex] = new SampleChannel();
            _vibrato[stringIndex] = new Vibrato();
            _bend[stringIndex] = new Bend();
            _sliding[stringIndex] = false;
        }
        _whammyBar = new Bend();
    }

    public RSEGuitar() {
        this(6);
    }

    @Override
    public void fillBufferWithSampleCountAtMixingLevel(short[] inBuffer, int sampleCount, float mixingLevel) {
        float scaledMixingLevel = mixingLevel * VOLUME_ADJUST;

        // The whammy curve is computed once per block from zero. Each string later copies it, so
        // its own vibrato and bend build on it.
        if (_whammyBar.isBending()) {
            int prepareSize = Math.min(sampleCount, MAX_BUFFER_SIZE);
            for (int sampleIndex = 0; sampleIndex < prepareSize; sampleIndex++) {
                _whammy[sampleIndex] = 0;
            }
            _whammyBar.fillBufferValuesCount(_whammy, sampleCount);
        }
        if (_tremolo) {
            // The position is advanced before the string loop and reset only after it. That way
            // every string sees the same crossing and restarts in the same block.
            _tremoloPosition += sampleCount;
        }
        for (int stringIndex = 0; stringIndex < _stringCount; stringIndex++) {
            float[] freqModToUse = null;
            // A modifier buffer is built only when some pitch effect is active. Otherwise null is
            // passed and the channel plays at its base pitch.
            if (_whammyBar.isBending() || !_vibrato[stringIndex].isStopped() || _bend[stringIndex].isBending()) {
                if (_whammyBar.isBending()) {
                    System.arraycopy(_whammy, 0, _freqMod, 0, Math.min(sampleCount, MAX_BUFFER_SIZE));
                } else {
                    int vibratoPrepareSize = Math.min(sampleCount, MAX_BUFFER_SIZE);
                    for (int sampleIndex = 0; sampleIndex < vibratoPrepareSize; sampleIndex++) {
                        _freqMod[sampleIndex] = 0;
                    }
                }
                // Vibrato and then bend are applied in that order to the same buffer, starting
                // from the whammy curve or from zeros.
                _vibrato[stringIndex].fillBufferValuesCount(_freqMod, sampleCount);
                _bend[stringIndex].fillBufferValuesCount(_freqMod, sampleCount);
                freqModToUse = _freqMod;
            }
            SampleChannel stringChannel = _stringChannel[stringIndex];
            if (_tremolo) {
                // Once a tremolo period has elapsed, the sample is restarted from its start to
                // re-pick the note.
                if (_tremoloPosition >= _tremoloSampleSpeed) {
                    SamplePlayer player = stringChannel.samplePlayer();
                    if (player != null) {
                        player.seekAt(0);
                    }
                }
            }
            stringChannel.fillBufferWithSampleCountAmpModifierFreqModifierAtMixingLevel(inBuffer, sampleCount, null, freqModToUse, scaledMixingLevel);
            if (_trilling[stringIndex]) {
                _trillPosition[stringIndex] += sampleCount;
                // When a trill period elapses, the pitch moves by the offset and the offset's sign
                // flips, so the next step returns. For fret 5 trilling to 7, the string moves +2,
                // then -2, and so on. The position resets to 0, which drops any overshoot.
                if (_trillPosition[stringIndex] >= _trillSampleSpeed[stringIndex]) {
                    stringChannel.samplePlayer().addSemitones(_trillFretOffset[stringIndex]);
                    stringChannel.samplePlayer().seekAt(0);
                    _trillPosition[stringIndex] = 0;
                    _trillFretOffset[stringIndex] *= -1;
                }
            }
            if (_sliding[stringIndex]) {
                // Block length in milliseconds is sampleCount divided by samples per millisecond.
                float millisecondsInBuffer = sampleCount / (RSEConstants.SAMPLE_RATE / 1000f);
                // tempo / 60000 is beats per millisecond, and the factor of 480 turns beats into
                // 480-per-beat units. At tempo 120, a 10 ms block advances the slide by 120/60000
                // × 10 × 480 = 9.6.
                float positionAugment = ((associatedConductor.getCurrentTempo() / 60000f) * millisecondsInBuffer) * 480f;
                _slidePosition[stringIndex] += positionAugment;
                // Each time the position passes one fret's duration, the pitch moves by one
                // semitone toward the target. The remainder carries over.
                if (_slidePosition[stringIndex] > _slideDurationByFret[stringIndex]) {
                    _slidePosition[stringIndex] -= _slideDurationByFret[stringIndex];
                    // move one fret per step in the direction of the slide
                    int fretStep = _slideFretCount[stringIndex] > 0 ? 1 : -1;
                    _slideCurrentDeltaFret[stringIndex] += fretStep;
                    stringChannel.samplePlayer().addSemitones(fretStep);
                    // The slide ends once the accumulated steps reach the planned fret count, in
                    // either direction.
                    if (Math.abs(_slideCurrentDeltaFret[stringIndex]) >= Math.abs(_slideFretCount[stringIndex])) {
                        _sliding[stringIndex] = false;
                    }
                }
            }
        }
        if (_tremolo) {
            if (_tremoloPosition >= _tremoloSampleSpeed) {
                _tremoloPosition = 0;
            }
        }
    }

    @Override
    public void loadSamples() {
        // A soundbank already on the track is kept. Only the first effect chain's distortion
        // amount is checked.
        if (this.associatedTrack.getSoundbank() == null) {
            boolean hasDistortion = false;
            EffectChain effectChain = this.associatedTrack.effectChainAtIndex(0);
            if (effectChain != null) {
                if (effectChain.getDistortionAmount() > 0) {
                    hasDistortion = true;
                }
            }
            // A bass track gets the bass soundbank even when distortion is present.
            if (this.associatedTrack.isBass()) {
                this.associatedTrack.setSoundbank(Conductor.soundBankByName("AcousticBass"));
            } else {
                if (hasDistortion) {
                    this.associatedTrack.setSoundbank(Conductor.soundBankByName("DistortionGuitar"));
                } else {
                    this.associatedTrack.setSoundbank(Conductor.soundBankByName("NylonGuitar"));
                }
            }
        }
    }

    @Override
    public void shutUp() {
        // Stops vibrato and silences each string's channel.
        for (int stringIndex = 0; stringIndex < _stringCount; stringIndex++) {
            SampleChannel stringChannel = _stringChannel[stringIndex];
            _vibrato[stringIndex].stopVibrato();
            stringChannel.shutUp();
        }
    }

    public void setStringTuning(int string, int value) {
        if (string >= 0 && string < _stringCount) {
            _tuning[string] = value;
        }
    }

    public void noteOn(Note aNote) {
        if (aNote == null) {
            return;
        }
        int string = aNote.getString();
        if (string < 0 || string >= _stringCount) {
            return;
        }

        Soundbank theSoundbank = associatedTrack.getSoundbank();
        if (theSoundbank == null) {
            return;
        }

        int noNote = aNote.midiFromFretAndString();
        SampleChannel stringChannel = _stringChannel[string];
        // The pitch is the MIDI note derived from fret and string, plus the score's detune.
        SamplePlayer player = theSoundbank.samplePlayerForNotePlayerAtMidiPitch(aNote, noNote + associatedTrack.getParentScore().getDetune());
        if (player == null) {
            return;
        }
        // Unlike the drum kit, the player is installed only when one exists, so a missing sample
        // leaves the string's previous player in place.
        stringChannel.setPlayer(player);
        if (!aNote.getParentBeat().isTremolo()) {
            _tremolo = false;
        } else {
            // At tempo 120 a beat lasts SAMPLE_RATE / 2 samples. A tremolo speed of 2 divides that
            // by 1 << 2 = 4, giving a period of SAMPLE_RATE / 8 samples.
            float tempoPerSecond = associatedConductor.getCurrentTempo() / 60f;
            float samplePerTempo = RSEConstants.SAMPLE_RATE / tempoPerSecond;
            _tremolo = true;
            _tremoloPosition = 0;
            _tremoloSampleSpeed = (int) (samplePerTempo / (1 << aNote.getParentBeat().getTremoloSpeed()));
        }

        if (!aNote.isTrill()) {
            _trilling[string] = false;
        } else {
            _trilling[string] = true;
            float tempoPerSecond = associatedConductor.getCurrentTempo() / 60f;
            float samplePerTempo = RSEConstants.SAMPLE_RATE / tempoPerSecond;
            _trillPosition[string] = 0;
            // The signed distance from the written fret to the trill fret is the first pitch step.
            // For example, 7 - 5 = +2.
            _trillFretOffset[string] = aNote.getTrillFret() - aNote.getFret();
            _trillSampleSpeed[string] = (int) (samplePerTempo / (1 << aNote.getTrillSpeed()));
        }
        // Let-ring notes are capped at getSoundingDuration() × SAMPLE_RATE / 480 × 2.25 samples. A
        // duration of 480 allows 2.25 × SAMPLE_RATE samples.
        if (aNote.isLetRing() || aNote.getParentBeat().getParentVoice().getParentBar().getParentTrack().isAutoLetRing()) {
            player.noteOnWithMaximumSampleCount((int) (((aNote.getParentBeat().getSoundingDuration() * RSEConstants.SAMPLE_RATE / 480) * 2.25f)));
        } else {
            player.noteOn();
        }
        if (aNote.isHopoDestination()) {
            player.seekAtHOPOPosition();
        }
        // Any bend left from the string's previous note is cleared before the new note's bend
        // starts.
        _bend[string].resetBend();
        // A muted note is started and then released at once.
        if (aNote.isMute()) {
            player.noteOff();
        }
        if (aNote.getSlideMask() != 0) {
            // A legato or shift slide starts at -0.67 × duration, so it waits about two thirds of
            // the beat, then spreads |fret difference| steps over the last third. For duration 480
            // from fret 5 to 8, the start is -321.6 and each step takes 52.8. Equal frets make the
            // per-fret duration infinite, so no step happens.
            if ((aNote.getSlideMask() & (Note.SlideType.LEGATO.value() | Note.SlideType.SHIFT.value())) != 0) {
                Note nextNote = aNote.nextNoteSameString();
                if (nextNote != null) {
                    _sliding[aNote.getString()] = true;
                    _slidePosition[aNote.getString()] = aNote.getParentBeat().getSoundingDuration() * -0.67f;
                    _slideCurrentDeltaFret[aNote.getString()] = 0;
                    _slideFretCount[aNote.getString()] = (nextNote.getFret() - aNote.getFret());
                    _slideDurationByFret[aNote.getString()] = (aNote.getParentBeat().getSoundingDuration() * 0.33f) / Math.abs(nextNote.getFret() - aNote.getFret());
                }
            }
            // A slide out moves 3 semitones up or down late in the note. For duration 480,
            // stepping begins after 72 units and each fret takes 24.
            if ((aNote.getSlideMask() & (Note.SlideType.OUT_UP.value() | Note.SlideType.OUT_DOWN.value())) != 0) {
                _sliding[aNote.getString()] = true;
                _slidePosition[aNote.getString()] = aNote.getParentBeat().getSoundingDuration() * -0.15f;
                _slideCurrentDeltaFret[aNote.getString()] = 0;
                _slideFretCount[aNote.getString()] = (aNote.getSlideMask() & Note.SlideType.OUT_UP.value()) != 0 ? 3 : -3;
                _slideDurationByFret[aNote.getString()] = (aNote.getParentBeat().getSoundingDuration() * 0.15f) / 3f;
            }
            // A slide in pre-shifts the pitch by 3 semitones away from the written note, then
            // steps back every 20 units. A slide from below starts 3 below. Later mask branches
            // overwrite the fields set by earlier ones.
            if ((aNote.getSlideMask() & (Note.SlideType.INTO_FROM_ABOVE.value() | Note.SlideType.INTO_FROM_BELOW.value())) != 0) {
                _sliding[aNote.getString()] = true;
                _slidePosition[aNote.getString()] = 0;
                _slideCurrentDeltaFret[aNote.getString()] = 0;
                _slideFretCount[aNote.getString()] = (aNote.getSlideMask() & Note.SlideType.INTO_FROM_BELOW.value()) != 0 ? 3 : -3;
                _slideDurationByFret[aNote.getString()] = 20f;
                player.addSemitones(-_slideFretCount[aNote.getString()]);
            }
        } else {
            _sliding[aNote.getString()] = false;
        }
    }

    public void noteOff(int stringIndex) {
        if (stringIndex >= 0 && stringIndex < _stringCount) {
            SampleChannel stringChannel = _stringChannel[stringIndex];
            SamplePlayer player = stringChannel.samplePlayer();
            // Effects are cleared only while the key is still held. A release after the sample
            // ended is ignored.
            if (player == null || !player.isKeyPressed()) {
                return;
            }
            _sliding[stringIndex] = false;
            _vibrato[stringIndex].stopVibrato();
            player.noteOff();
        }
    }

    public void startVibrato(int string) {
        if (string >= 0 && string < _stringCount) {
            _vibrato[string].startVibrato();
        }
    }

    public void startWideVibrato(int string) {
        if (string >= 0 && string < _stringCount) {
            _vibrato[string].startWideVibrato();
        }
    }

    public void stopVibrato(int string) {
        if (string >= 0 && string < _stringCount) {
            _vibrato[string].stopVibrato();
        }
    }

    public void resetWhammyBar() {
        _whammyBar.resetBend();
    }

    public void startBendingString(int string, float fromRatioSemitone, float anticipationPosition, float middleRatioSemitone, float attackRatio, float releaseRatio, float endRatioSemitone, float duration, int utData) {
        if (string >= 0 && string < _stringCount) {
            // A negative middle ratio means the midpoint of the start and end ratios is used. From
            // 0 to 1 gives 0.5. Bend.startBend takes middle and end before anticipation.
            _bend[string].startBend(fromRatioSemitone, middleRatioSemitone < 0 ? (fromRatioSemitone + endRatioSemitone) / 2 : middleRatioSemitone, endRatioSemitone, anticipationPosition, attackRatio, releaseRatio, duration, utData);
        }
    }

    public void startWhammy(float fromRatioSemitone, float anticipationPosition, float middleRatioSemitone, float attackRatio, float releaseRatio, float endRatioSemitone, float duration, int utData) {
        // Unlike string bends, the middle ratio is passed through unchanged.
        _whammyBar.startBend(fromRatioSemitone, middleRatioSemitone, endRatioSemitone, anticipationPosition, attackRatio, releaseRatio, duration, utData);
    }
}
