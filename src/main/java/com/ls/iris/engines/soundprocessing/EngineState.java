/*
 * Engine lifecycle: unset, being set up, ready, looping live audio, replaying.
 */
package com.ls.iris.engines.soundprocessing;

/**
 * Engine state codes
 * 
 */
public enum EngineState
{
	UNINITIALIZED, INITIALIZING, INITIALIZED, LOOPING, REPLAYING;
}
