/*
 * Receives download lifecycle events from ProgressController. Every hook is an empty default, so a
 * subclass overrides only the events it needs.
 */
package com.melneza.common.conn.callback;

public abstract class ProgressCallback {

	protected String id;
	
	public ProgressCallback(){
		
	}
	
	public ProgressCallback(String id){
		this.id = id;
	}
	
    public void begin(long total){
    }

    public void progress(long progress, long total){
    }

    public void speed(String speedDesc, long speed){
    }

    public void suspend(){
    }

    public void complete(){
    }

    public void failure(Exception error){
    }

}
