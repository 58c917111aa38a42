/*
 * Declares a one-method callback, DestroyGameCall, taking no arguments and returning nothing.
 */
package com.miderio.fishingonline;

public interface IPluginCallback {	
	void DestroyGameCall();

}
