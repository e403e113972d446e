package com.renmeza.statslibrary.util;

/**
 * Tuple of a level value and its position.
 */
class ValueSet {

	/**
	 * Level value.
	 */
	public int value;
	
	/**
	 * Level position.
	 */
	public int pos;
}
