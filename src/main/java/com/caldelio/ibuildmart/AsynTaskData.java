/*
 * Pairs a task name with an untyped payload. Both fields can be changed through setters, and the
 * no-argument constructor leaves both null.
 */
package com.caldelio.ibuildmart;

public class AsynTaskData {

	private String asynTaskName;
	private Object data;

    public AsynTaskData(){

    }

	public AsynTaskData(String asynTaskName, Object data){
		this.asynTaskName = asynTaskName;
		this.data = data;
	}

	public String getAsynTaskName() {
		return asynTaskName;
	}
	public void setAsynTaskName(String asynTaskName) {
		this.asynTaskName = asynTaskName;
	}
	public Object getData() {
		return data;
	}
	public void setData(Object data) {
		this.data = data;
	}

}
