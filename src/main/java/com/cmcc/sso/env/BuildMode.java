/*
 * Build modes whose toString returns the stored label, matching each constant's name.
 */
package com.cmcc.sso.env;

public enum BuildMode {

	RELEASE("RELEASE") ,
	DEBUG("DEBUG"),
	DEVELOP("DEVELOP") ;
	
	private String label = null ;
	
	BuildMode(String label){
		this.label = label ;
	}
	
	@Override
	public final String toString(){
		return this.label ;
	}
	
}
