/*
 * Declares a single callback that receives an AsynTaskData object.
 */
package com.caldelio.ibuildmart;

public interface OnAsynTaskFinishedListener {
	public void onAsynTaskFinished(AsynTaskData asynTaskData);
}
