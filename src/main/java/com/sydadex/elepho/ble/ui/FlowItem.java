/*
 * equals is not overridden, so items with equal values still compare unequal.
 */
package com.sydadex.elepho.ble.ui;

/**
 * Holds one int set in the constructor; with no setter, it never changes.
 */
public class FlowItem {

	private int value;

	public FlowItem(int val) {
		this.value = val;
	}

	public int getValue() {
		return this.value;
	}
}
