/*
 * Vote data for a comment: up and down arrays beside separate counts, a point value and a total.
 */
package com.fendavio.funnypics.models;

public class Votes {

	public int[] up;
	public int[] down;
	public int up_count;
	public int down_count;
	public int point;
	public int count;
}
