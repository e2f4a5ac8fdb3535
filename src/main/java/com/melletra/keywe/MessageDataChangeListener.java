package com.melletra.keywe;

/**
 * an Observer Interface to listen for events from the MessageData data source
 */
public interface MessageDataChangeListener {
	/**
	 * dataSetChanged() is called when the underlying data has changed. 
	 */
	public void dataSetChanged();
}
