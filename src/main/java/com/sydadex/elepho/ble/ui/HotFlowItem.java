/*
 * Same shape as FlowItem but unrelated to it, so neither can stand for the other.
 */
package com.sydadex.elepho.ble.ui;

/**
 * Holds one int fixed at construction; there is no setter to change it.
 */
public class HotFlowItem {

	private int value;
	
	public HotFlowItem(int val){
		this.value = val;
	}
	
	public int getValue(){
		return this.value;
	}
}
