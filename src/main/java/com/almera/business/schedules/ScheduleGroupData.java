/*
 * Holds one group of schedule entries together with the category id, title and "coming" flag that
 * describe the group. The items list starts empty and grows through addItem, or is swapped
 * wholesale by setItems.
 */
package com.almera.business.schedules;

import java.util.ArrayList;

public class ScheduleGroupData {	
	private ArrayList<ScheduleData> _items = new ArrayList<ScheduleData>();
    private long _catId;
    private String _title;
    private boolean _isComing;
    
    public ScheduleGroupData(){ }
    
    public ScheduleGroupData(long catId, String title, boolean isComing){
    	this();
    	this._catId = catId;
    	this._title = title;
    	this._isComing = isComing;
    }
    
    public long getCategoryId(){
    	return this._catId;
    }
    
    public void setCategoryId(long catId) {
		this._catId = catId;
	}
    
    public String getTitle(){
    	return this._title;
    }
    
    public void setTitle(String title){
    	this._title = title;
    }
    
    public boolean getIsComing(){
    	return this._isComing;
    }
    
    public void setIsComing(boolean isComing) {
		this._isComing  = isComing;
	}
    
    /**
     * Replaces the list reference itself. getItems returns that same live list, so changes a
     * caller makes to it also change the group.
     */
    public void setItems(ArrayList<ScheduleData> items){
    	this._items = items;
    }
    
    public ArrayList<ScheduleData> getItems(){
    	return this._items;
    }
    
    public void addItem(ScheduleData item){
    	this._items.add(item);
    }
}
