/*
 * Pairs a first and a last ScoreModelIndex. The constructor keeps them only when neither is null,
 * so one null argument leaves both unset.
 */
package com.prilevio.guitarpro.scorestructure;

public class ScoreModelRange {
    
    private ScoreModelIndex first, last;
    
    public ScoreModelRange() {
        super();
    }

    public ScoreModelRange(ScoreModelIndex first, ScoreModelIndex last) {
        super();
        
        if (first == null || last == null) {
            return;
        }
        this.first = first;
        this.last = last;
    }

    public ScoreModelIndex getFirst() {
        return first;
    }

    public ScoreModelIndex getLast() {
        return last;
    }
    
    public void setFirst(ScoreModelIndex first) {
        this.first = first;
    }
    
    public void setLast(ScoreModelIndex last) {
        this.last = last;
    }

    /**
     * Clones both endpoints into a new range; a range whose first or last is still null throws
     * NullPointerException here.
     */
    @Override
    public ScoreModelRange clone() throws CloneNotSupportedException {
        ScoreModelRange clone = new ScoreModelRange();
        clone.first = this.first.clone();
        clone.last = this.last.clone();
        return clone;
    }
    
}
