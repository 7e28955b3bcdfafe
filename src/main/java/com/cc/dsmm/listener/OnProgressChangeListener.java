/*
 * Reports a changed progress number through onChange.
 */
package com.cc.dsmm.listener;

public interface OnProgressChangeListener {
	void onChange(int number);
}
