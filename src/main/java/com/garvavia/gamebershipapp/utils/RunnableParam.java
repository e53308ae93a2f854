/*
 * A Runnable that stores a JSONObject from SetParams; the constructor ignores its arguments and
 * run does nothing.
 */
package com.garvavia.gamebershipapp.utils;

import org.json.JSONObject;

public class RunnableParam implements Runnable{
	JSONObject json;
	
	public RunnableParam(Object ... params) {

	}
	
	public void SetParams(JSONObject json){
		this.json=json;
	}
	
	@Override
	public  void run (){
		
	}

}
