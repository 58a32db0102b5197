package com.ls.iris.engines.soundprocessing;

import com.ls.iris.engines.soundprocessing.tags.Tag;

/**
 * You can register listener to get notified upon tag events.  
 * 
 */
public interface TagListener
{
	/**
	 * Event is sent when tag is added.
	 * @param tag
	 * 			a new tag
	 */
	public void onTagAdded(Tag tag);
	
	/**
	 * Event is sent whenever list of available tags have updated.
	 */
	public void onTagsUpdated();
}
