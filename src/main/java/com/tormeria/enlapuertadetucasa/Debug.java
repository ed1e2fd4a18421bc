/*
 * Constant per-component logging switches, all four set to false.
 */
package com.tormeria.enlapuertadetucasa;

/**
 * Aplications debugs flags 
 *
 */
public interface Debug {
	boolean LOG_VIDEO_PLAYER = false;
	boolean LOG_COLLECTION_ADAPTER = false;	
	boolean LOG_C2DM_RECEIVER = false;	
	boolean LOG_YOUTUBE_UTILITY = false;	
}
