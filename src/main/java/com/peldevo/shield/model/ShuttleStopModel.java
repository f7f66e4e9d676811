package com.peldevo.shield.model;

import java.io.Serializable;

public class ShuttleStopModel implements Serializable {

	boolean IsChecked;
	/**
	 * Public, so it can be written without the setter. It starts as null.
	 */
	public String pickupTime;
	/**
	 * Fixed serialization id. Changing it makes instances serialized under the old id fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = -8980118193614982489L;
	
	
	
	/**
	 * @return the isChecked
	 */
	public boolean getIsChecked() {
		return IsChecked;
	}
	/**
	 * @param isChecked the isChecked to set
	 */
	public void setIsChecked(boolean isChecked) {
		IsChecked = isChecked;
	}
	/**
	 * @return the pickupTime
	 */
	public String getPickupTime() {
		return pickupTime;
	}
	/**
	 * @param pickupTime the pickupTime to set
	 */
	public void setPickupTime(String pickupTime) {
		this.pickupTime = pickupTime;
	}

	
}
