/*
 * Ordered playback sections plus the total duration, used to find the section a given time falls
 * in.
 */
package com.privilio.playguitarhits;

import java.util.ArrayList;
import java.util.List;

public class PlaybackTimeline {
    public List<PlaybackSection> sections;
    public double duration;

    public PlaybackTimeline() {
        this.sections = new ArrayList<PlaybackSection>();
    }

    /**
     * Section i covers the range from its startTime up to the next section's startTime, and the
     * last section runs to duration. With starts 0, 10 and 25 and a duration of 40, time 10 gives
     * the second section; time 40, negative times and an empty list all give null.
     */
    public PlaybackSection sectionAtTime(double time) {
        int count = this.sections.size();
        for (int i=0; i < count; i++) {
            PlaybackSection section = this.sections.get(i);
            boolean isLast = (i == count - 1);
            double start = section.startTime;
            double end = isLast ? this.duration : this.sections.get(i + 1).startTime;
            if (start <= time && time < end) {
                return section;
            }
        }
        return null;
    }
}
