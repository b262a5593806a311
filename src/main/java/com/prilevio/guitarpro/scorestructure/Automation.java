/*
 * Holds one automation point of a score: a tempo or volume value placed at a bar index and at a
 * fractional position inside that bar, with a linear flag and an integer reference.
 * comparePositionWith orders two points by bar and then by position. Persistence writes the type
 * name followed by the primitive fields, and readExternal must read them back in exactly that
 * order.
 */
package com.prilevio.guitarpro.scorestructure;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Field;

public class Automation implements Externalizable
{
	private static final long serialVersionUID = -3413330876844777070L;

	public static enum Type {Tempo,Volume};
	
	private int barIndex;
	private float ratioPosition;
	private float value;
	private int reference;
	private boolean linear;
	private Type type;
	
	public Automation()
	{
		barIndex = 0;
		ratioPosition = 0.0f;
		value = 0.0f;
		reference = 0;
		linear = false;
		type = Type.Tempo;
	}
	
	public int getBarIndex() {
		return barIndex;
	}
	public void setBarIndex(int barIndex) {
		this.barIndex = barIndex;
	}
	public float getRatioPosition() {
		return ratioPosition;
	}
	public void setRatioPosition(float ratioPosition) {
		this.ratioPosition = ratioPosition;
	}
	public float getValue() {
		return value;
	}
	public void setValue(float value) {
		this.value = value;
	}
	public int getReference() {
		return reference;
	}
	public void setReference(int reference) {
		this.reference = reference;
	}
	public boolean isLinear() {
		return linear;
	}
	public void setLinear(boolean linear) {
		this.linear = linear;
	}
	public Type getType() {
		return type;
	}
	public void setType(Type type) {
		this.type = type;
	}
	
	/**
	 * Returns a positive number when this point lies earlier, so a sort using it puts later points
	 * first. The bar index decides first; only within one bar does ratioPosition decide, with its
	 * arguments swapped to keep that sign: this at 0.25 against 0.5 gives a positive result.
	 */
	public int comparePositionWith(Automation automation)
	{
		if( barIndex < automation.barIndex)
		{
			return 1;
		}
		else if( barIndex > automation.barIndex)
		{
			return -1;
		}
		else
		{
			return Float.compare(automation.ratioPosition,ratioPosition);
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// The type is stored as its enum name, so valueOf throws IllegalArgumentException if the
		// stream holds a name that Type lacks.
		type = Type.valueOf((String) in.readObject());
		barIndex = in.readInt();
		reference = in.readInt();
		linear = in.readBoolean();
		value = in.readFloat();
		ratioPosition = in.readFloat();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeObject(type.toString());
		out.writeInt(barIndex);
		out.writeInt(reference);
		out.writeBoolean(linear);
		out.writeFloat(value);
		out.writeFloat(ratioPosition);
	}
	
	/**
	 * Appends one "name, value" line for each declared field through reflection, skipping
	 * serialVersionUID.
	 */
	public void description(StringBuilder  strb) throws IllegalAccessException
	{
		Field[] fields = getClass().getDeclaredFields();
		for( Field field : fields )
		{
			if( field.getName().equalsIgnoreCase("serialVersionUID"))
				continue;
			
			strb.append(field.getName());
			strb.append(", ");
			strb.append(field.get(this));
			strb.append("\n");
		}
	}
}
