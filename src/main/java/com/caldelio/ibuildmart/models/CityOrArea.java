/*
 * Pairs a fixed city or area name with a selection flag that setSelected and setUnSelected turn on
 * and off.
 */
package com.caldelio.ibuildmart.models;

public class CityOrArea {
	private String cityOrAreaName;
    private boolean selected;

	public CityOrArea(String cityOrAreaName, boolean selected) {
		this.cityOrAreaName = cityOrAreaName;
        this.selected = selected;
	}

	public String getCityOrAreaName() {
		return cityOrAreaName;
	}

	public boolean isSelected() {
        return selected;
    }

    public void setSelected() {
        selected = true;
    }

    public void setUnSelected() {
        selected = false;
    }
 
    


}
