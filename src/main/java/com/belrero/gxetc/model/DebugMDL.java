/*
 * Wraps one debug on/off flag that must be given at construction.
 */
package com.belrero.gxetc.model;

public class DebugMDL {

	private boolean isDebug;
	
	/**
	 * The only constructor, so every instance needs an explicit flag.
	 */
	public DebugMDL(boolean isDebug){
		this.isDebug = isDebug;
	}
	
	public boolean isDebug() {
		return isDebug;
	}
	public void setIsDebug(boolean isDebug) {
		this.isDebug = isDebug;
	}
	
	
	
}
