/*
 * Holds one master bar's repeat and alternate-ending data and links the bars into a doubly linked
 * list. The two extended queries use those links to walk backwards from a bar to the bar whose
 * alternate endings govern it, stopping at a repeat start.
 */
package com.prilevio.guitarpro.rse;

public class GPMasterBar
{
    private  GPMasterBar	_previous = null;
    private  GPMasterBar	_next = null;
    
    
    private boolean	_repeatStart = false;
    private boolean	_repeatEnd = false;
    private int		_repeatCount = 1;		
     
    /**
     * Ending n is bit n-1, so endings 1 and 3 give mask 0b101 (5); zero means the bar carries no
     * endings.
     */
    private int _alternateEndings = 0;		// we use a bit mask
    private int _index;
    private  boolean _isInPlayList;
    
    public GPMasterBar (int index)
    {
        _index = index;
        _isInPlayList = false;
	}
	
    public int index()
    {
        return _index;
    }
    
    
	public void setPreviousMasterBar(GPMasterBar bar) { _previous = bar; }
	public void setNextMasterBar(GPMasterBar bar) { _next = bar; }	
	
    public GPMasterBar previousMasterBar(){ return _previous; }
    public GPMasterBar nextMasterBar(){ return _next; }
	
    public boolean hasRepeatStart()
    {
        return _repeatStart;
    }
    public boolean hasRepeatEnd()
    {
        return _repeatEnd;
    }    
	
	public boolean hasAlternateEndings()
	{
		if ( _alternateEndings != 0 )
			return true;
		else
			return false;
	}
	
	public int repeatCount()
    {
        return _repeatCount;
    }
	
	public void setRepeatStart( boolean repeatStart)
	{
		_repeatStart = repeatStart;
	}
	
	public void setRepeatEnd( boolean repeatEnd)
	{
		_repeatEnd = repeatEnd;
	}
	
	public void setRepeatCount(int repeatCount)
	{
		_repeatCount = repeatCount;
	}
	
	public boolean isAlternateEndingSet(int endingNumber)
	{	
		// For endingNumber 3 the mask is 1 << 2 = 4.
		int mask = 1 << ( endingNumber - 1 );
		
		return ( ( _alternateEndings & mask ) != 0 );
	}
	
	public void setAlternateEndingsMask(int endingMask)
	{
		_alternateEndings = endingMask;
	}
	
	public void setAlternateEndings(int alternateEnding,boolean flag)
	{
		if (flag)
		{			
			_alternateEndings |= 1 << ( alternateEnding - 1 );
		}
		else
		{
			_alternateEndings &= ~( 1 << ( alternateEnding - 1 ) );
		}
	}
	
	public void setAlternateEndings(int alternateEnding)
	{
		setAlternateEndings(alternateEnding, true);
	}
	
	/**
	 * Walks back from this bar. The first bar with any endings decides, through its bit for
	 * endingNumber; reaching a repeat start or the head of the list first yields false. A bar with
	 * both endings and a repeat start is decided by its endings, because that check comes first.
	 */
	public boolean isExtendedAlternateEndingSet(int endingNumber)
	{
		boolean flag = false;
		GPMasterBar bar = this;
		
		while (bar != null)
		{
			if (bar.hasAlternateEndings())
			{
				flag = bar.isAlternateEndingSet(endingNumber);
				break;
			}
			
			if (bar.hasRepeatStart())
			{
				// this means, that we passed our repeat range and found no alternative endings leading to us
				// => leave flag in default state false
				break;
			}
			
			// go back
			bar = bar.previousMasterBar();
		}
		return flag;
	}
	
	public boolean hasExtendedAlternateEndings() 
	{
		GPMasterBar bar = this;
		
		while (bar != null) 
		{
			if (bar.hasAlternateEndings()) 
			{
				// The endings found do not count when that bar also opens a repeat directly after
				// a bar that closes one.
				return ! (bar.hasRepeatStart() && (bar.previousMasterBar()!=null && bar.previousMasterBar().hasRepeatEnd()));
			}
			
			if (bar.hasRepeatStart()) 
			{
				// break search if we passed the possible parent bar of the current
				return false;
			}
			
			bar = bar.previousMasterBar();
		}
		
		return false;
	}
	
	public void setInPlayList(boolean flag)
	{
		_isInPlayList = flag;
	}
	
    public boolean isInPlayList()
    {
        return _isInPlayList;
    }
}
