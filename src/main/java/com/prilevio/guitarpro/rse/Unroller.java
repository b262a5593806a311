/*
 * Turns the stored sequence of master bars into the order they are played, as a list of bar
 * indexes. Callers first pass in the bar list with setMasterBarList and the bar index of each
 * navigation sign through the setters, then call updatePlayList. That method walks the bars, jumps
 * back at repeat ends, takes each D.C., D.S. and coda jump at most once through GOTO, and appends
 * every visited bar to the shared playlist. GOTO marks each jump with a RUPTURE entry and resets
 * the repeat bookkeeping. A second pass over the playlist then drops those markers and any bar
 * whose volta bracket does not belong to the pass being read, and flags the remaining bars as in
 * the play list.
 */
package com.prilevio.guitarpro.rse;

import android.util.SparseIntArray;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/*
 * This class "unrolls" the masterBar sequence read from a Guitar Pro file by
 * simulating the playback behavior of a musician reading the actual score.
 * 
 * The input is a vector of structures GPMasterBar (here this object is referred
 * to as a 'bar'). These bars each contain information such as beginning repeat signs,
 * alternate endings, and repeat counts.
 * 
 * This sequence of structures is then parsed for navigational signs such
 * as simple segno or coda jumps, as well as the more complicated dacapos,
 * dalsegnos, etc.
 * 
 * The output is a single (potentially even very long!) vector of indexes.
 * 
 */

public class Unroller {
	/**
	 * GOTO appends this marker before each jump target. The clean-up pass in updatePlayList uses
	 * it to restart its section tracking and then removes every one, so it never survives into the
	 * final playlist.
	 */
	private static final int RUPTURE = -1;	// index of rupture is this constant
	private static final boolean IGNORE_REPEAT_ATER_CODA = false;

	// points to indexes in _masterBars, or to special ruptured indexes
	public class PlayList extends Vector<Integer> {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Result of updatePlayList, holding bar indexes in playing order. It is cleared and rebuilt on
	 * each call, and the same object is returned by playlist().
	 */
	PlayList _playlist;
	/**
	 * Bars in score order. The code mixes vector positions with bar.index() values, for example in
	 * _masterBars.get(bar_index) next to bar.index() == end_index, so position i must hold the bar
	 * whose index() is i.
	 */
	Vector<GPMasterBar> _masterBars;

	// set of all possible dynamic directions
	public class DirectionSet extends HashSet<Directions> {
		private static final long serialVersionUID = 1L;
	};

	/**
	 * Navigation signs a bar can carry. value() gives each one a fixed slot from 0 to 19, and
	 * those slots index the flag_used array of updatePlayList.
	 */
	public enum Directions {
		Coda,
		DoubleCoda,
		Segno,
		SegnoSegno,
		Fine,
		DaCapo,
		DaCapoAlCoda,
		DaCapoAlDbleCoda,
		DaCapoAlFine,
		DaSegno,
		DaSegnoAlCoda,
		DaSegnoAlDbleCoda,
		DaSegnoAlFine,
		DaSegnoSegno,
		DaSegnoSegnoAlCoda,
		DaSegnoSegnoAlDbleCoda,
		DaSegnoSegnoAlFine,
		DaCoda,
		DaDbleCoda,
		NoDirection;

		/**
		 * The numbers follow declaration order. The default branch cannot be reached while every
		 * constant has its own case.
		 */
		public int value () {
			switch (this) {
				case Coda: 					return 0;
				case DoubleCoda: 			return 1;
				case Segno: 				return 2;
				case SegnoSegno: 			return 3;
				case Fine: 					return 4;
				case DaCapo: 				return 5;
				case DaCapoAlCoda: 			return 6;
				case DaCapoAlDbleCoda: 		return 7;
				case DaCapoAlFine: 			return 8;
				case DaSegno: 				return 9;
				case DaSegnoAlCoda: 		return 10;
				case DaSegnoAlDbleCoda: 	return 11;
				case DaSegnoAlFine: 		return 12;
				case DaSegnoSegno: 			return 13;
				case DaSegnoSegnoAlCoda: 	return 14;
				case DaSegnoSegnoAlDbleCoda:return 15;
				case DaSegnoSegnoAlFine: 	return 16;
				case DaCoda: 				return 17;
				case DaDbleCoda: 			return 18;
				case NoDirection: 			return 19;
				default: return 19;	// junk
			}
		}
		/**
		 * Inverse of value(). Any number outside 0 to 19 maps to NoDirection.
		 */
		public static Directions fromInt(int value) {
			switch (value) {
				case 0:		return Coda;
				case 1:		return DoubleCoda;
				case 2:		return Segno;
				case 3:		return SegnoSegno;
				case 4:		return Fine;
				case 5:		return DaCapo;
				case 6:		return DaCapoAlCoda;
				case 7:		return DaCapoAlDbleCoda;
				case 8:		return DaCapoAlFine;
				case 9:		return DaSegno; 
				case 10:	return DaSegnoAlCoda;
				case 11:	return DaSegnoAlDbleCoda;
				case 12:	return DaSegnoAlFine;
				case 13:	return DaSegnoSegno;
				case 14:	return DaSegnoSegnoAlCoda;
				case 15:	return DaSegnoSegnoAlDbleCoda;
				case 16:	return DaSegnoSegnoAlFine;
				case 17:	return DaCoda;
				case 18:	return DaDbleCoda;
				case 19:	return NoDirection;
				default:
					return NoDirection;
			}
		}
		/**
		 * Returns 19, not 20. Loops up to count()-1 and flag arrays of this size cover Coda
		 * through DaDbleCoda and leave out NoDirection, whose slot 19 would fall outside those
		 * arrays.
		 */
		public static int count() {
			return 19; 
		}
	};

	/**
	 * Bar index holding each sign, with -1 marking a sign absent from the score, as updatePlayList
	 * and the unrollUnused methods test. Java starts these fields at 0, so each must be set before
	 * updatePlayList; otherwise bar 0 counts as carrying that sign.
	 */
	int _coda;
	int _doubleCoda;
	int _segno;
	int _segnoSegno;
	int _fine;
	int _daCapo;
	int _daCapoAlCoda;
	int _daCapoAlDoubleCoda;
	int _daCapoAlFine;
	int _daSegno;
	int _daSegnoAlCoda;
	int _daSegnoAlDoubleCoda;
	int _daSegnoAlFine;
	int _daSegnoSegno;
	int _daSegnoSegnoAlCoda;
	int _daSegnoSegnoAlDoubleCoda;
	int _daSegnoSegnoAlFine;
	int _daCoda;
	int _daDoubleCoda;
	/**
	 * True when the score opens with a pickup bar. updatePlayList then treats bar 1 instead of bar
	 * 0 as the implicit repeat start, unless bar 0 already has a repeat start.
	 */
	boolean _anacrusis;
	
	public boolean hasAnacrusis() {
		return _anacrusis;
	}
	public void setAnacrusis(boolean anacrusis) {
		_anacrusis = anacrusis;
	}
	public void setCoda(int value) {
		_coda = value;
	}
	public void setDoubleCoda(int value) {
		_doubleCoda = value;
	}
	public void setSegno(int value) {
		_segno = value;
	}
	public void setSegnoSegno(int value) {
		_segnoSegno = value;
	}
	public void setFine(int value) {
		_fine = value;
	}
	public void setDaCapo(int value) {
		_daCapo = value;
	}
	public void setDaCapoAlCoda(int value) {
		_daCapoAlCoda = value;
	}
	public void setDaCapoAlDoubleCoda(int value) {
		_daCapoAlDoubleCoda = value;
	}
	public void setDaCapoAlFine(int value) {
		_daCapoAlFine = value;
	}
	public void setDaSegno(int value) {
		_daSegno = value;
	}
	public void setDaSegnoAlCoda(int value) {
		_daSegnoAlCoda = value;
	}
	public void setDaSegnoAlDoubleCoda(int value) {
		_daSegnoAlDoubleCoda = value;
	}
	public void setDaSegnoAlFine(int value) {
		_daSegnoAlFine = value;
	}
	public void setDaSegnoSegno(int value) {
		_daSegnoSegno = value;
	}
	public void setDaSegnoSegnoAlCoda(int value) {
		_daSegnoSegnoAlCoda = value;
	}
	public void setDaSegnoSegnoAlDoubleCoda(int value) {
		_daSegnoSegnoAlDoubleCoda = value;
	}
	public void setDaSegnoSegnoAlFine(int value) {
		_daSegnoSegnoAlFine = value;
	}
	public void setDaCoda(int value) {
		_daCoda = value;
	}
	public void setDaDoubleCoda(int value) {
		_daDoubleCoda = value;
	}
	/**
	 * True if the bar index equals any of the nineteen stored sign positions. Passing -1 would
	 * match every absent sign, so the argument must be a real bar index.
	 */
	public boolean barHasDirection(int bar) {
		return bar == _coda || bar == _doubleCoda || bar == _segno || bar == _segnoSegno || bar == _fine ||
			bar == _daCapo || bar == _daCapoAlCoda || bar == _daCapoAlDoubleCoda || bar == _daCapoAlFine ||
			bar == _daSegno || bar == _daSegnoAlCoda || bar == _daSegnoAlDoubleCoda || bar == _daSegnoAlFine ||
			bar == _daSegnoSegno || bar == _daSegnoSegnoAlCoda || bar == _daSegnoSegnoAlDoubleCoda || bar == _daSegnoSegnoAlFine ||
			bar == _daCoda || bar == _daDoubleCoda;
	}
	public boolean barHasCoda(int bar) {
		return (bar == _coda);
	}
	public boolean barHasDoubleCoda(int bar) {
		return (bar == _doubleCoda);
	}
	public boolean barHasSegno(int bar) {
		return (bar == _segno);
	}
	public boolean barHasSegnoSegno(int bar) {
		return (bar == _segnoSegno);
	}
	public boolean barHasFine(int bar) {
		return (bar == _fine);
	}
	public boolean barHasDaCapo(int bar) {
		return (bar == _daCapo);
	}
	public boolean barHasDaCapoAlCoda(int bar) {
		return (bar == _daCapoAlCoda);
	}
	public boolean barHasDaCapoAlDoubleCoda(int bar) {
		return (bar == _daCapoAlDoubleCoda);
	}
	public boolean barHasDaCapoAlFine(int bar) {
		return (bar == _daCapoAlFine);
	}
	public boolean barHasDaSegno(int bar) {
		return (bar == _daSegno);
	}
	public boolean barHasDaSegnoAlCoda(int bar) {
		return (bar == _daSegnoAlCoda);
	}
	public boolean barHasDaSegnoAlDoubleCoda(int bar) {
		return (bar == _daSegnoAlDoubleCoda);
	}
	public boolean barHasDaSegnoAlFine(int bar) {
		return (bar == _daSegnoAlFine);
	}
	public boolean barHasDaSegnoSegno(int bar) {
		return (bar == _daSegnoSegno);
	}
	public boolean barHasDaSegnoSegnoAlCoda(int bar) {
		return (bar == _daSegnoSegnoAlCoda);
	}
	public boolean barHasDaSegnoSegnoAlDoubleCoda(int bar) {
		return (bar == _daSegnoSegnoAlDoubleCoda);
	}
	public boolean barHasDaSegnoSegnoAlFine(int bar) {
		return (bar == _daSegnoSegnoAlFine);
	}
	public boolean barHasDaCoda(int bar) {
		return (bar == _daCoda);
	}
	public boolean barHasDaDoubleCoda(int bar) {
		return (bar == _daDoubleCoda);
	}
	public int getBarIndexThatHasCoda() {
		return _coda;
	}
	public int getBarIndexThatHasDoubleCoda() {
		return _doubleCoda;
	}
	public int getBarIndexThatHasSegno() {
		return _segno;
	}
	public int getBarIndexThatHasSegnoSegno() {
		return _segnoSegno;
	}
	public int getBarIndexThatHasFine() {
		return _fine;
	}
	public int getBarIndexThatHasDaCapo() {
		return _daCapo;
	}
	public int getBarIndexThatHasDaCapoAlCoda() {
		return _daCapoAlCoda;
	}
	public int getBarIndexThatHasDaCapoAlDoubleCoda() {
		return _daCapoAlDoubleCoda;
	}
	public int getBarIndexThatHasDaCapoAlFine() {
		return _daCapoAlFine;
	}
	public int getBarIndexThatHasDaSegno() {
		return _daSegno;
	}
	public int getBarIndexThatHasDaSegnoAlCoda() {
		return _daSegnoAlCoda;
	}
	public int getBarIndexThatHasDaSegnoAlDoubleCoda() {
		return _daSegnoAlDoubleCoda;
	}
	public int getBarIndexThatHasDaSegnoAlFine() {
		return _daSegnoAlFine;
	}
	public int getBarIndexThatHasDaSegnoSegno() {
		return _daSegnoSegno;
	}
	public int getBarIndexThatHasDaSegnoSegnoAlCoda() {
		return _daSegnoSegnoAlCoda;
	}
	public int getBarIndexThatHasDaSegnoSegnoAlDoubleCoda() {
		return _daSegnoSegnoAlDoubleCoda;
	}
	public int getBarIndexThatHasDaSegnoSegnoAlFine() {
		return _daSegnoSegnoAlFine;
	}
	public int getBarIndexThatHasDaCoda() {
		return _daCoda;
	}
	public int getBarIndexThatHasDaDoubleCoda() {
		return _daDoubleCoda;
	}
	/**
	 * Only the playlist is created here. The bar list and the sign positions come later through
	 * the setters.
	 */
	public Unroller() {
		_playlist = new PlayList();
	}

	// forward walk to see if there is a master bar with repeat end
	public boolean hasAlternateEnding(GPMasterBar bar) {
		// If the bar opens alternate endings, walk forward: a repeat end met before the next
		// repeat start gives true, and a repeat start gives false. Running off the end of the
		// score falls through to the backward search.
		if (bar.hasAlternateEndings()) {
			GPMasterBar p = bar;
			while (p != null) {
				if (p.hasRepeatEnd())
					return true;
				p = p.nextMasterBar();
				if (p != null && p.hasRepeatStart())
					return false;
			}
		}

		// slow
		for (GPMasterBar p = bar.previousMasterBar(); p != null && ! p.hasRepeatEnd(); p = p.previousMasterBar()) {
			// Walking backward until a bar with a repeat end, each earlier bar that has alternate
			// endings gets the same forward check. A bar after the opening of an ending is
			// therefore judged by the bar that opens it.
			if (p.hasAlternateEndings()) {
				GPMasterBar pb = p;
				while (pb != null) {
					if (pb.hasRepeatEnd())
						return true;
					pb = pb.nextMasterBar();
					if (pb != null && pb.hasRepeatStart())
						return false;
				}
			}
			// The backward search also stops at a repeat start, the coda bar or the double coda
			// bar, so endings before those are never considered.
			if (p.hasRepeatStart()) break;
			if (barHasCoda(p.index())) break;
			if (barHasDoubleCoda(p.index())) break;
		}

		return false;
	}

	/**
	 * Scans downward from end_index, inclusive, and returns the nearest bar at or before it that
	 * has a repeat start, or -1 if there is none. Example: repeat starts at bars 2 and 6 with
	 * end_index 5 give 2.
	 */
	public int lowerRepeatStartIndex(int end_index) {
		for (int i = end_index; i >= 0; i--) {
			GPMasterBar bar = masterBar(i);
			if (bar.hasRepeatStart()) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Uses two walks. The first goes backward from the bar until a repeat start or bar 0, and
	 * returns false if an earlier bar with a repeat end is met first. The second goes forward from
	 * the bar itself, where the first repeat end or repeat start met decides the answer; reaching
	 * the end of the score gives false.
	 */
	public boolean isInsideLoop(GPMasterBar bar) {
		GPMasterBar p = bar;
		while (p != null && ! p.hasRepeatStart() && p.index() != 0) {
			p = p.previousMasterBar();
			if (p != null && p.hasRepeatEnd()) {
				return false;
			}
		}

		for (p = bar; p != null; p = p.nextMasterBar()) {
			if (p.hasRepeatEnd()) {
				return true;
			}
			if (p.hasRepeatStart()) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Decides whether a bar may be played on the given pass. Bars outside a repeat, or before
	 * start, always may. Otherwise the answer comes from the bar's own alternate endings, or from
	 * those of the nearest earlier bar with endings at or after start. If there is no such bar,
	 * the answer is true.
	 */
	public boolean isValidAlternateEndingForPassInRange(
		GPMasterBar bar, int pass, int start, int end)
	{
		if (! isInsideLoop(bar)) {
			return true;
		}
		int index = bar.index();
		if (index < start) {
			// not in range
			return true;
		}
		if (bar.hasAlternateEndings()) {
			return bar.isAlternateEndingSet(pass);
		}

		// see whether there is an alternative ending for this pass for this bar
		GPMasterBar next = bar.previousMasterBar();
		for (; next != null; next = next.previousMasterBar()) {
			int next_index = next.index();
			if (next_index < start)
				// not in range
				return true;
			if (next.hasAlternateEndings()) {
				return next.isAlternateEndingSet(pass);
			}
		}
		return true;
	}

	/**
	 * Tests one sign type on the bar under the same gates as the jumps in updatePlayList: the sign
	 * must not be used yet, and some types need an extra flag. Fine needs fine_flag but ignores
	 * flag_used. The D.S.S. forms need segno_flag, DaCoda needs da_coda_flag, and DaDbleCoda needs
	 * both da_double_coda_flag and coda_flag. Coda, Segno and their double forms are jump targets,
	 * so they reach the default branch and give false.
	 */
	public boolean _hasActiveDirectionJump(GPMasterBar bar, Directions type, boolean[] flag_used,
		boolean segno_flag, boolean da_coda_flag, boolean da_double_coda_flag,
		boolean coda_flag, boolean fine_flag) {

		int index = bar.index();
		switch (type) {
			case Fine: {
				if (fine_flag && barHasFine(index)) {
					return true;
				}
			} break;
			case DaCapo: {
				if (! flag_used[Directions.DaCapo.value()] &&	barHasDaCapo(index))
					return true;
			} break;
			case DaCapoAlCoda: {
				if (! flag_used[Directions.DaCapoAlCoda.value()] && barHasDaCapoAlCoda(index))
					return true;
			} break;
			case DaCapoAlDbleCoda: {
				if (! flag_used[Directions.DaCapoAlDbleCoda.value()] && barHasDaCapoAlDoubleCoda(index))
					return true;
			} break;
			case DaCapoAlFine: {
				if (! flag_used[Directions.DaCapoAlFine.value()] && barHasDaCapoAlFine(index))
					return true;
			} break;
			case DaSegno: {
				if (! flag_used[Directions.DaSegno.value()] && barHasDaSegno(index))
					return true;
			} break;
			case DaSegnoAlCoda: {
				if (!flag_used[Directions.DaSegnoAlCoda.value()] && barHasDaSegnoAlCoda(index))
					return true;
			} break;
			case DaSegnoAlDbleCoda: {
				if (! flag_used[Directions.DaSegnoAlDbleCoda.value()] && barHasDaSegnoAlDoubleCoda(index))
					return true;
			} break;
			case DaSegnoAlFine: {
				if (! flag_used[Directions.DaSegnoAlFine.value()] && barHasDaSegnoAlFine(index))
					return true;
			} break;
			case DaSegnoSegno: {
				if (! flag_used[Directions.DaSegnoSegno.value()] && barHasDaSegnoSegno(index) &&
						segno_flag) {
					return true;
				}
			} break;
			case DaSegnoSegnoAlCoda: {
				if (! flag_used[Directions.DaSegnoSegnoAlCoda.value()] && barHasDaSegnoSegnoAlCoda(index) &&
						segno_flag) {
					return true;
				}
			} break;
			case DaSegnoSegnoAlDbleCoda: {
				if (! flag_used[Directions.DaSegnoSegnoAlDbleCoda.value()] && barHasDaSegnoSegnoAlDoubleCoda(index) &&
						segno_flag) {
					return true;
				}
			} break;
			case DaSegnoSegnoAlFine: {
				if (! flag_used[Directions.DaSegnoSegnoAlFine.value()] && barHasDaSegnoSegnoAlFine(index) &&
						segno_flag) {
					return true;
				}
			} break;
			case DaCoda: {
				if (da_coda_flag && ! flag_used[Directions.DaCoda.value()] && barHasDaCoda(index)) {
					return true;
				}
			} break;
			case DaDbleCoda: {
				if (da_double_coda_flag && ! flag_used[Directions.DaDbleCoda.value()] && barHasDaDoubleCoda(index) &&
					coda_flag) {
					return true;
				}
			} break;

			default: return false;
		};
		return false;
	}

	// checks every direction on the bar against the used flags;
	// returns true if a jump is possible
	public boolean _hasAnyActiveDirectionJump(GPMasterBar bar, boolean[] flag_used,
		boolean segno_flag, boolean da_coda_flag, boolean da_double_coda_flag,
		boolean coda_flag, boolean fine_flag) {

		// Stops at the first direction reported active. Because of count(), NoDirection is never
		// tested.
		for (int i = 0; i < Directions.count(); i++)
			if (_hasActiveDirectionJump (bar, Directions.fromInt(i), flag_used, segno_flag,
					da_coda_flag, da_double_coda_flag,	coda_flag, fine_flag)) {
				return true;
			}
		return false;
	}

	/**
	 * Called after playback when no 'al coda' jump was taken. It removes the bars played after the
	 * last visit of the To Coda bar, up to the next coda bar. Example: playlist 0 1 2 3 4 5 with
	 * daCoda 2 and coda 5 becomes 0 1 2 5. If the coda never follows, everything after the To Coda
	 * bar is removed.
	 */
	void unrollUnusedDaCoda() {
		// don't check for daCoda specifics -- this ensures that the
		// daCoda is removable from either 'Da segno al coda' or from
		// a 'D.S. al coda'
		if (_coda == -1 || _daCoda == -1)
			return;
		// nothing if the coda comes first
		if (_coda <= _daCoda)
			return;
		Vector<Integer> indexes_to_remove = new Vector<Integer> ();
		int start = lastOccurenceInPlaylist(_daCoda) + 1;
		// start is 0 only when the To Coda bar never entered the playlist, so there is nothing to
		// cut.
		if (start == 0)
			return;
		for (int i = start, n = _playlist.size(); i < n; i++) {
			if (_playlist.get(i) == _coda)
				break;
			indexes_to_remove.add(i);
		}
		eraseFromPlaylist(indexes_to_remove);
	}

	/**
	 * Makes the same cut as unrollUnusedDaCoda, between the last play of the To Double Coda bar
	 * and the next double coda bar.
	 */
	void unrollUnusedDaDoubleCoda() {
		// don't check for daDoubleCoda specifics -- this ensures that the
		// daDoubleCoda is removable from either 'Da segno al double coda' or from
		// a 'D.S. al double coda'
		if (_doubleCoda == -1 || _daDoubleCoda == -1)
			return;
		// nothing if the double coda comes first
		if (_doubleCoda <= _daDoubleCoda)
			return;
		Vector<Integer> indexes_to_remove = new Vector<Integer> ();
		int start = lastOccurenceInPlaylist(_daDoubleCoda) + 1;
		if (start == 0)
			return;
		for (int i = start, sz = _playlist.size(); i < sz; i++) {
			if (_playlist.get(i) == _doubleCoda)
				break;
			indexes_to_remove.add(i);
		}
		eraseFromPlaylist(indexes_to_remove);
	}

	/**
	 * Returns the position of the last entry equal to searchIndex, or -1. The Integer entry is
	 * unboxed for the comparison.
	 */
	int lastOccurenceInPlaylist(int searchIndex) {
		for (int i = _playlist.size() - 1; i >= 0; i--) {
			if (_playlist.get(i) == searchIndex)
				return i;
		}
		return -1;
	}

	int firstOccurenceInPlaylist(int searchIndex) {
		int i = 0;
		for (Integer pi : _playlist) {
			if (searchIndex == pi)
				return i;
			i++;
		}
		return -1;
	}

	/**
	 * Removes playlist positions given in ascending order. After each removal the later positions
	 * shift left by one because the vector has shrunk. Example: positions 3 and 4 in a list of six
	 * are removed at 3 and then at 3 again, taking out the original fourth and fifth entries. The
	 * given vector is changed in place.
	 */
	void eraseFromPlaylist(Vector<Integer> indexes)	{
		// remove the specified occurances, and then
		// decrement all of the other indexes to be
		// consistent with the reduced size of the playlist
		for (int i = 0; i < indexes.size(); i++) {
			_playlist.removeElementAt(indexes.get(i));
			for (int j = i; j < indexes.size(); j++)
				indexes.set(j, indexes.get(j) - 1);
		}
	}

	/**
	 * Working state of updatePlayList, rebuilt there and again by GOTO after each jump. It maps
	 * each repeat-end bar to the back-jumps it has left.
	 */
	private SparseIntArray repeatEnd;
	/**
	 * Repeat-start bars in ascending order.
	 */
	private Vector<Integer> repeatStart;
	/**
	 * Repeat start of the section being played. Returning to this same start adds one to
	 * pass_count.
	 */
	private int current_repeat_start_index;
	private int pass_count;
	/**
	 * 1 when a pickup bar comes before the first section, else 0. This bar counts as a repeat
	 * start wherever repeat starts are collected.
	 */
	private int score_concrete_start;

	// Unrolls the master bars into the playlist, following
	// repeats, alternate endings and jump directions
	public void updatePlayList() {
		_playlist.clear();

		// Every bar is cleared first. Only bars still in the final playlist are flagged again at
		// the end.
		for (GPMasterBar bar : _masterBars)
			 bar.setInPlayList(false);

		repeatStart = new Vector<Integer> ();

		repeatEnd = new SparseIntArray();

		// With no single-segno D.S. sign in the score, D.S.S. jumps are allowed from the start.
		// Otherwise they wait until a D.S. form sets this flag, which also happens when its segno
		// target is missing.
		boolean segno_flag = ! (_daSegno != -1 || _daSegnoAlCoda != -1 ||
			_daSegnoAlDoubleCoda != -1 || _daSegnoAlFine != -1);

		// True when the score has no To Coda sign. It also gates the To Double Coda jump, which
		// otherwise waits until the To Coda jump has been taken.
		boolean daCoda_flag = (_daCoda == -1);

		// One slot per direction, set when its jump is taken. Each sign therefore jumps at most
		// once per unrolling and is passed over when the same bar is reached again, because GOTO
		// does not reset these slots.
		boolean[] flag_used = new boolean[Directions.count()];
		for (int i = 0; i < Directions.count(); i++)
			flag_used[i] = false;

		score_concrete_start = 0;
		if (hasAnacrusis() && _masterBars.size() != 0 && ! _masterBars.get(0).hasRepeatStart()) {
			score_concrete_start = 1;
		}

		// flags: -1 does not repeat,  0 to n-1 for times repeated
		for (int i = 0, n_count = _masterBars.size(); i < n_count; i++) {
			GPMasterBar pBar = _masterBars.get(i);
			if (pBar.hasRepeatEnd()) {
				// Stores the jumps left, not the plays: a bar repeated 3 times stores 2.
				// SparseIntArray.get returns 0 for missing keys, so below, bars without a repeat
				// end and repeats played once look alike.
				repeatEnd.put(i, pBar.repeatCount() - 1);
			}
			// Bars are added in bar order, so repeatStart stays ascending, which the back-jump
			// search relies on.
			if (pBar.hasRepeatStart()) {
				repeatStart.add(i);
			}
			else if (i == score_concrete_start) {
				repeatStart.add(i);
			}
		}

		// main loop
		pass_count = -1;
		boolean end_at_daCoda = false;
		boolean end_at_doubleDaCoda = false;
		current_repeat_start_index = -1;
		boolean nested_ending = false;
		boolean flag_fine_reached = false;

		int n = _masterBars.size();
		int bar_now = 0;
		while (bar_now < n) {
			GPMasterBar pBar = _masterBars.get(bar_now);

			// On reaching bar 0 or a repeat start, a new section restarts the pass count at 1,
			// while a return to the current section counts the next pass. Example: a section
			// starting at bar 2 whose repeat end plays three times gives passes 1, 2 and 3.
			if (bar_now == 0 || pBar.hasRepeatStart()) {
				if (current_repeat_start_index != bar_now) {
					pass_count = 1;
					current_repeat_start_index = bar_now;
				}
				else
					pass_count++;
			}
			// The bar is recorded before the Fine check, so the Fine bar itself is played last.
			_playlist.add(bar_now);
			if (flag_fine_reached && barHasFine(bar_now)) {
				break;
			}

			// if we have a repeat end
			if (repeatEnd.get(bar_now) != 0) {
				// this number indicates how many backjumps there are left
				int repeat_end_flag = repeatEnd.get(bar_now);

				// an active direction jump on this bar skips the repeat
				boolean nested_jump = false;
				// If this repeat-end bar has an extended ending for the current pass and a
				// direction jump on it is active, the jump takes priority and the repeat is
				// skipped. The arguments pass end_at_daCoda as da_coda_flag and daCoda_flag as
				// coda_flag, matching the gates used further down.
				if (current_repeat_start_index >= 0 && pBar.hasAlternateEndings() &&
						pBar.hasExtendedAlternateEndings() && pBar.isAlternateEndingSet(pass_count)) {
					if (_hasAnyActiveDirectionJump(pBar, flag_used, segno_flag, end_at_daCoda,
						end_at_doubleDaCoda, daCoda_flag, flag_fine_reached)) {
						nested_jump = true;
					}

				}

				if (! nested_jump) {
					// Otherwise the section is scanned. The repeat is also skipped when the
					// section has bars with extended endings and none of them is set for this
					// pass; one set bar is enough to allow the back-jump.
					for (int m = current_repeat_start_index; m <= bar_now; m++) {
						GPMasterBar rBar = _masterBars.get(m);
						if (rBar.hasAlternateEndings()) {
							if (rBar.hasExtendedAlternateEndings()) {
								if (rBar.isAlternateEndingSet(pass_count)) {
									nested_jump = false;
									break;
								}
								else
									nested_jump = true;
							}
						}
					}
				}

				// if we haven't finished repeating
				if (! nested_jump && repeat_end_flag > 0) {
					nested_ending = true;

					// reduce one repeat
					repeatEnd.put(bar_now, repeatEnd.get(bar_now) - 1);

					// jump backwards to the previous repeat start
					int new_current_repeat_start_index = 0;	// beginning of score
					// The jump target is the greatest repeat start not after this bar, or 0 if
					// there is none. Example: starts at 0 and 5 with a repeat end at 8 go back to
					// 5. pass_count is left alone, so arriving at that start counts the next pass.
					for (int index : repeatStart) {
						if (index > bar_now)
							break;
						new_current_repeat_start_index = index;
					}

					// note: we do not reset the pass count
					bar_now = new_current_repeat_start_index;
					continue;
				}

				// restore the repeat count
				repeatEnd.put(bar_now, _masterBars.get(bar_now).repeatCount() - 1);
				if (nested_ending) {
					// still nested if another repeat end follows before the next repeat start
					nested_ending = false;
					for (int k = bar_now + 1; k < n; k++) {
						GPMasterBar nBar = _masterBars.get(k);
						if (nBar.hasRepeatEnd()) {
							nested_ending = true;
							break;
						}
						if (nBar.hasRepeatStart())
							break;
					}
				}
			}
			// At most one jump is taken per bar, since each check below needs jump_not_set. The
			// checks run in a fixed order: D.C. forms first, then D.S. and D.S.S. forms, then the
			// coda jumps. A used flag is set even when the target sign is absent; the side flags
			// are still raised, but playback then goes on to the next bar.
			boolean jump_not_set = true;
			int next_bar = bar_now + 1;

			// Every D.C. form goes back to bar 0 through GOTO, which also restores full repeat
			// counts so repeats play again.
			if (jump_not_set && ! flag_used[Directions.DaCapo.value()] && barHasDaCapo(bar_now)) {
				flag_used[Directions.DaCapo.value()] = true;
				GOTO(0);
				next_bar = 0;
				jump_not_set = false;
			}
			if (jump_not_set && ! flag_used[Directions.DaCapoAlFine.value()] && barHasDaCapoAlFine(bar_now)) {
				flag_used[Directions.DaCapoAlFine.value()] = true;
				GOTO(0);
				next_bar = 0;
				jump_not_set = false;
				flag_fine_reached = true;
			}
			if (jump_not_set && ! flag_used[Directions.DaCapoAlCoda.value()] && barHasDaCapoAlCoda(bar_now)) {
				flag_used[Directions.DaCapoAlCoda.value()] = true;
				GOTO(0);
				next_bar = 0;
				jump_not_set = false;
				end_at_daCoda = true;
			}
			if (jump_not_set && ! flag_used[Directions.DaCapoAlDbleCoda.value()] && barHasDaCapoAlDoubleCoda(bar_now)) {
				flag_used[Directions.DaCapoAlDbleCoda.value()] = true;
				GOTO(0);
				next_bar = 0;
				jump_not_set = false;
				end_at_doubleDaCoda = true;
			}
			if (jump_not_set && ! flag_used[Directions.DaSegno.value()] && barHasDaSegno(bar_now)) {
				flag_used[Directions.DaSegno.value()] = true;
				int target = getBarIndexThatHasSegno();
				// getBarIndexThatHasSegno returns -1 when the score has no segno, and then no jump
				// happens.
				if (target >= 0) {
					GOTO(target);
					next_bar = target;
					segno_flag = true;
					jump_not_set = false;
				}
				else
					segno_flag = true;
			}
			if (jump_not_set && ! flag_used[Directions.DaSegnoSegno.value()] &&
					barHasDaSegnoSegno(bar_now) && segno_flag)
			{
				flag_used[Directions.DaSegnoSegno.value()] = true;
				int target = getBarIndexThatHasSegnoSegno();
				if (target >= 0) {
					GOTO(target);
					next_bar = target;
					jump_not_set = false;
				}
			}
			if (jump_not_set && ! flag_used[Directions.DaSegnoAlFine.value()] && barHasDaSegnoAlFine(bar_now)) {
				flag_used[Directions.DaSegnoAlFine.value()] = true;
				int target = getBarIndexThatHasSegno();
				if (target >= 0) {
					GOTO(target);
					next_bar = target;
					flag_fine_reached = true;
					segno_flag = true;
					jump_not_set = false;
				}
				else {
					flag_fine_reached = true;
					segno_flag = true;
				}
			}
			if (jump_not_set && ! flag_used[Directions.DaSegnoSegnoAlFine.value()] && barHasDaSegnoSegnoAlFine(bar_now)
					&& segno_flag) {
				flag_used[Directions.DaSegnoSegnoAlFine.value()] = true;
				int target = getBarIndexThatHasSegnoSegno();
				if (target >= 0) {
					GOTO(target);
					next_bar = target;
					flag_fine_reached = true;
					jump_not_set = false;
				}
				else
					flag_fine_reached = true;
			}
			if (jump_not_set && ! flag_used[Directions.DaSegnoAlCoda.value()] && barHasDaSegnoAlCoda(bar_now)) {
				flag_used[Directions.DaSegnoAlCoda.value()] = true;
				int target = getBarIndexThatHasSegno();
				if (target >= 0) {
					GOTO(target);
					next_bar = target;
					jump_not_set = false;
					segno_flag = true;
					end_at_daCoda = true;
				}
				else {
					segno_flag = true;
					end_at_daCoda = true;
				}
			}
			if (jump_not_set && ! flag_used[Directions.DaSegnoSegnoAlCoda.value()] &&
					barHasDaSegnoSegnoAlCoda(bar_now) && segno_flag) {
				flag_used[Directions.DaSegnoSegnoAlCoda.value()] = true;
				int target = getBarIndexThatHasSegnoSegno();
				if (target >= 0) {
					GOTO(target);
					next_bar = target;
					jump_not_set = false;
					end_at_daCoda = true;
				}
				else {
					end_at_daCoda = true;
				}
			}
			if (jump_not_set && !flag_used[Directions.DaSegnoAlDbleCoda.value()] && barHasDaSegnoAlDoubleCoda(bar_now)) {
				flag_used[Directions.DaSegnoAlDbleCoda.value()] = true;
				int target = getBarIndexThatHasSegno();
				if (target >= 0) {
					GOTO(target);
					next_bar = target;
					segno_flag = true;
					end_at_doubleDaCoda = true;
					jump_not_set = false;
				}
				else {
					segno_flag = true;
					end_at_doubleDaCoda = true;
				}
			}
			if (jump_not_set && !flag_used[Directions.DaSegnoSegnoAlDbleCoda.value()] && barHasDaSegnoSegnoAlDoubleCoda(bar_now)
					&& segno_flag) {
				flag_used[Directions.DaSegnoSegnoAlDbleCoda.value()] = true;
				int target = getBarIndexThatHasSegnoSegno();
				if (target >= 0) {
					GOTO(target);
					next_bar = target;
					end_at_doubleDaCoda = true;
					jump_not_set = false;
				}
				else
					end_at_doubleDaCoda = true;
			}

			// Taken only after an 'al coda' jump has set end_at_daCoda. Afterwards a Fine bar ends
			// playback and the double coda jump is unlocked.
			if (jump_not_set && ! flag_used[Directions.DaCoda.value()] && barHasDaCoda(bar_now) && end_at_daCoda) {
				flag_used[Directions.DaCoda.value()] = true;
				int target = getBarIndexThatHasCoda();
				if (target >= 0) {
					GOTO(target);
					next_bar = target;
					daCoda_flag = true;
					flag_fine_reached = true;
					jump_not_set = false;
				}
				else {
					daCoda_flag = true;
					flag_fine_reached = true;
				}
			}
			// Needs an 'al double coda' jump and a To Coda that has been taken or is absent.
			// jump_not_set is left unchanged because no check follows.
			if (jump_not_set && ! flag_used[Directions.DaDbleCoda.value()] && barHasDaDoubleCoda(bar_now) &&
					end_at_doubleDaCoda && daCoda_flag) {
				flag_used[Directions.DaDbleCoda.value()] = true;
				int target = getBarIndexThatHasDoubleCoda();
				if (target >= 0) {
					GOTO(target);
					next_bar = target;
				}
				flag_fine_reached = true;
			}

			// next_bar is bar_now + 1 unless a jump moved it. The loop ends when it runs past the
			// last bar or at a Fine.
			bar_now = next_bar;
		}

		// Without an 'al coda' jump the To Coda sign was never followed, so the bars between it
		// and the coda are cut from the playlist.
		if (! end_at_daCoda && ! flag_used[Directions.DaCoda.value()]) {
			unrollUnusedDaCoda();
		}
		if (! end_at_doubleDaCoda && ! flag_used[Directions.DaDbleCoda.value()]) {
			unrollUnusedDaDoubleCoda();
		}

		// drop ruptures and alternate ending bars that don't belong to their pass
		Vector<Integer> indexes = new Vector<Integer> ();
		// The clean-up pass tracks the current section from beginning_index to end_index, and in
		// repeat_offset which pass through it is being read, while collecting playlist positions
		// to remove.
		int beginning_index = -1;
		int end_index = -1;
		int repeat_offset = -1;

		int ix = 0;
		for (Integer _bar_index : _playlist) {
			int bar_index = _bar_index;
			// Every RUPTURE is removed, and the section tracking starts over, because the bars
			// after a jump begin a fresh reading.
			if (bar_index == RUPTURE) {
				repeat_offset = -1;
				beginning_index = -1;
				indexes.add(ix);
				ix++;
				end_index = -1;
				continue;
			}
			GPMasterBar bar = _masterBars.get(bar_index);
			// Reading past the section's last repeat end leaves the section.
			if (end_index >= 0 && bar_index > end_index)
				beginning_index = -1;

			// A new section starts at a repeat start, or at the pickup-adjusted start, unless it
			// is the section already open; that is how a return through a repeat keeps its offset.
			// end_index becomes the last repeat end before the next repeat start.
			if ((bar.hasRepeatStart() || bar_index == score_concrete_start) &&
				beginning_index != bar_index) {
				end_index = bar_index;

				GPMasterBar jBar = bar.nextMasterBar();
				while (jBar != null) {
					if (jBar.hasRepeatStart())
						break;
					else if (jBar.hasRepeatEnd()) {
						end_index = jBar.index();
					}
					jBar = jBar.nextMasterBar();
				}
				beginning_index = bar_index;
				repeat_offset = 1;
			}

			boolean flag_nested_repeat = false;
			// Inside the section, a bar whose extended endings do not include the current pass is
			// removed.
			if (beginning_index >= 0 && bar_index >= beginning_index && bar_index <= end_index) {
				if (bar.hasExtendedAlternateEndings()) {
					if (! bar.isExtendedAlternateEndingSet(repeat_offset)) {
						indexes.add(ix);
						flag_nested_repeat = true;
					}
				}
			}

			// The section's closing bar always advances the pass, even when it is removed.
			// Example: bars 0 to 2 repeated with bar 2 marked as extended ending 1 only, then bar
			// 3: playlist 0 1 2 0 1 2 3 becomes 0 1 2 0 1 3.
			if (bar.index() == end_index)
				flag_nested_repeat = false;

			// A bar removed inside the section does not advance the pass.
			if (! flag_nested_repeat) {
				if (bar.hasRepeatEnd())
					repeat_offset++;
			}
			ix++;
		}

		if (! indexes.isEmpty()) {
			eraseFromPlaylist(indexes);
		}

		// Flags the bars that remain. RUPTURE entries are gone by now, so every entry is a valid
		// bar index.
		for (Integer i : _playlist)
			_masterBars.get(i).setInPlayList(true);
	}

	/**
	 * Prepares a jump to the given bar; the caller sets next_bar itself. It resets the pass count
	 * and sets the repeat start to the nearest one at or before the target. If there is none, that
	 * is 0 for other targets and -1 for bar 0, so the main loop opens a fresh section there. It
	 * then appends RUPTURE and rebuilds both repeat tables at full counts.
	 */
	private void GOTO(int repeat_start_index) {
		pass_count = 0;
		repeatStart.clear();
		repeatEnd.clear();
		current_repeat_start_index = (repeat_start_index != 0) ? 0 : -1;
		GPMasterBar pBar = _masterBars.get(repeat_start_index);
		int lower_start = lowerRepeatStartIndex(repeat_start_index);
		if (lower_start >= 0)
			current_repeat_start_index = lower_start;

		// we may need to set the pass count to handle nested
		// volta brackets correctly
		if (pBar != null && pBar.hasExtendedAlternateEndings()) {
			// If the target bar has extended endings, the pass count starts at the first of the
			// values 0 to 7 that is set on it.
			for (int i = 0; i < 8; i++) {
				if (pBar.isExtendedAlternateEndingSet(i)) {
					pass_count = i;
					break;
				}
			}
		}
		_playlist.add(RUPTURE);
		for (int i = 0; i < _masterBars.size(); i++) {
			GPMasterBar bar = _masterBars.get(i);
			if (bar.hasRepeatEnd()) {
				repeatEnd.put(i, bar.repeatCount() - 1);
			}
			if (bar.hasRepeatStart()) {
				repeatStart.add(i);
			}
			else if (i == score_concrete_start) {
				repeatStart.add(i);
			}
		}
	}

	/**
	 * Returns the internal playlist itself, so a later updatePlayList clears and refills what the
	 * caller holds.
	 */
	public PlayList playlist() {
		return _playlist;
	}
	/**
	 * Keeps the caller's vector, whose order defines the bar indexes. It must be set before
	 * updatePlayList, which iterates over it.
	 */
	public void setMasterBarList(Vector<GPMasterBar> masterBars) {
		_masterBars = masterBars;
	}
	public GPMasterBar masterBar(int index) {
		return _masterBars.get(index);
	}
}
