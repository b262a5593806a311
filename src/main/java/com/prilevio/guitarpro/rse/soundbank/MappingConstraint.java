/*
 * Tests one property of a Note by reflection. The key path is turned into a getter name, that
 * public no-argument getter is called on the note, and its result is compared with the stored
 * value using equals.
 */
package com.prilevio.guitarpro.rse.soundbank;

import android.util.Log;

import com.prilevio.guitarpro.scorestructure.Note;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MappingConstraint {

	private String keyPath = null;
	private Object value = null;

	public MappingConstraint(String pKeyPath, Object pValue) {
		this.keyPath = pKeyPath;
		this.value = pValue;
	}

	/**
	 * Example: "element" becomes "getElement". An empty key path makes substring throw, and
	 * conditionMatchForNote does not catch that.
	 */
	private String getGetterNameFromKeyPath(String keyPath) {
		String firstLetter = keyPath.substring(0, 1);
		String others = keyPath.substring(1);
		return ("get"+(firstLetter.toUpperCase())+""+others);
	}

	public boolean conditionMatchForNote(Note note) {
		try {
			Class noteClass = note.getClass();
			Method getter = noteClass.getMethod(getGetterNameFromKeyPath(this.keyPath));
			Object result = getter.invoke(note);
			// equals also compares boxed types, so an Integer 3 value does not match a getter that
			// returns Long 3.
			return (result.equals(this.value));
		} catch (SecurityException e) {
			Log.e("MappingConstraint", "SecurityException while accessing to keyPath " + this.keyPath + " of Note " + note );
		} catch (NoSuchMethodException e) {
			Log.e("MappingConstraint", "NoSuchMethodException while accessing to keyPath " + this.keyPath + " of Note " + note );
		} catch (IllegalArgumentException e) {
			Log.e("MappingConstraint", "IllegalArgumentException while accessing to keyPath " + this.keyPath + " of Note " + note );
		} catch (IllegalAccessException e) {
			Log.e("MappingConstraint", "IllegalAccessException while accessing to keyPath " + this.keyPath + " of Note " + note );
		} catch (InvocationTargetException e) {
			Log.e("MappingConstraint", "InvocationTargetException while accessing to keyPath " + this.keyPath + " of Note " + note );
		}
		// Reached only after one of the reflection exceptions above has been logged, so a failed
		// getter lookup or call counts as no match.
		return false;
	}

}
