/*
 * Abstract base for sampled instruments. It holds the conductor and the track that subclasses read
 * for tempo and soundbank, and declares the three operations the mixer calls. Subclasses
 * dereference associatedTrack in loadSamples, so setAssociatedTrack must be called before
 * loadSamples.
 */
package com.prilevio.guitarpro.rse.instruments;

import com.prilevio.guitarpro.rse.Conductor;
import com.prilevio.guitarpro.scorestructure.Track;

abstract public class RSEInstrument {
    protected Conductor associatedConductor;
    protected Track associatedTrack;

    public void setAssociatedConductor(Conductor associatedConductor) {
        this.associatedConductor = associatedConductor;
    }

    public Conductor getAssociatedConductor() {
        return associatedConductor;
    }

    public Track getAssociatedTrack() {
        return associatedTrack;
    }

    public void setAssociatedTrack(Track associatedTrack) {
        this.associatedTrack = associatedTrack;
    }

    abstract public void shutUp();
    abstract public void fillBufferWithSampleCountAtMixingLevel(short[] inBuffer, int sampleCount, float mixingLevel);

    abstract public void loadSamples();
}
