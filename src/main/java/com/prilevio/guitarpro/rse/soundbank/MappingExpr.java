/*
 * Combines MappingConstraint tests on a note under AND, where every constraint must match, or OR,
 * where any one must match; the default mode is AND.
 */
package com.prilevio.guitarpro.rse.soundbank;

import com.prilevio.guitarpro.scorestructure.Note;

import java.util.ArrayList;
import java.util.List;

public class MappingExpr {
	
	public enum ConstraintMode { AND, OR };

	private List<MappingConstraint> constraints = new ArrayList<MappingConstraint>();
	private ConstraintMode mode;
	
	public MappingExpr() {
		this(ConstraintMode.AND);
	}
	
	public MappingExpr(ConstraintMode pMode) {
		setMode(pMode);
	}
	
	public void addConstraint(MappingConstraint pConstraint) {
		this.constraints.add(pConstraint);
	}
	
	public boolean conditionMatchForNote(Note note) {
		// Evaluation stops at the first deciding constraint. With no constraints, AND yields true
		// and OR yields false.
		switch (getMode()) {
		case AND:
			for (MappingConstraint mc : this.constraints) {
				if (!mc.conditionMatchForNote(note))
					return false;
			}
			return true;
		case OR:
			for (MappingConstraint mc : this.constraints) {
				if (mc.conditionMatchForNote(note))
					return true;
			}
			return false;
		}
		return true;
	}

	public ConstraintMode getMode() {
		return mode;
	}

	public void setMode(ConstraintMode pMode) {
		this.mode = pMode;
	}
	
}
