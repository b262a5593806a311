package com.prilevio.guitarpro.rendering;

import java.util.ArrayList;

/**
 * List of the visual beaming attributes of beats
 */
public class BeatBeamingAttribList extends ArrayList<BeatBeamingAttrib> 
{
	/**
	 * Only here to satisfy Serializable, which ArrayList implements.
	 */
	private static final long serialVersionUID = 1L;
}
