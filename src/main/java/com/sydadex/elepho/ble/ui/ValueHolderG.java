package com.sydadex.elepho.ble.ui;

/**
 * Holds one int fixed at construction; there is no setter to change it.
 */
public class ValueHolderG {

	private int value;
	
	public ValueHolderG(int val){
		this.value = val;
	}
	
	public int getValue(){
		return this.value;
	}
}
