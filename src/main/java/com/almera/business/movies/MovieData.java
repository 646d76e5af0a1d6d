/*
 * Holds one movie's listing fields and its list of series. MovieAdapter reads the id, title, year,
 * sound code and image name to build a row. The class implements Serializable, so every field,
 * including each Series in the list, must be serializable for the object to be serialized.
 */
package com.almera.business.movies;

import java.io.Serializable;
import java.util.ArrayList;

public class MovieData implements Serializable {
	
	/**
	 * All three ids start at 0.
	 */
	private long _id, _catId, _nextVideoId = 0;
	
	/**
	 * These strings start null; MovieAdapter calls equals on getSound(), so the sound must be set,
	 * with an empty string for none, before the item is displayed.
	 */
	private String _title, _year, _imgName, _sound, _rate, _json;
		
	private int _seriesCount, _isFree, _weight, _nextVideoWeight;

	private ArrayList<Series> _series = new ArrayList<Series>();
	
	public MovieData() {
		
	}
	
	public MovieData(final long id, final String title, final String imgName) {
		
		this();
		
		_id = id;
		_title = title;
		_imgName = imgName;
	}
	
	public long getId() {
		return _id;
	}
	
	public void setId(final long id) {
		this._id = id;
	}
	
	public long getCatId() {
		return _catId;
	}
	
	public void setCatId(final long id) {
		this._catId = id;
	}
	
	public String getTitle() {
		return _title;
	}

	public void setTitle(final String title) {
		this._title = title;
	}

	public String getYear() {
		return _year;
	}

	public void setYear(final String year) {
		this._year = year;
	}

	public String getImageName() {
		return _imgName;
	}

	public void setImageName(final String imgName) {
		this._imgName = imgName;
	}

	public String getSound() {
		return _sound;
	}

	public void setSound(final String sound) {
		this._sound = sound;
	}

	public int getIsFree() {
		return _isFree;
	}

	public void setIsFree(final int isFree) {
		this._isFree = isFree;
	}
	
	public String getRate() {
		return _rate;
	}
	
	public void setRate(String rate) {
		this._rate = rate;
	}

	public int getSeriesCount() {
		return _seriesCount;
	}

	public void setSeriesCount(final int seriesCount) {
		this._seriesCount = seriesCount;
	}
	
	/**
	 * Each Series receives a reference back to this movie; _seriesCount is set separately and is
	 * not updated here.
	 */
	public void addSeries(final long id, final int weight) {
		
		Series series = new Series(id, weight, this);
		_series.add(series);
	}
	
	/**
	 * Returns the live list, so changes made by the caller alter this object.
	 */
	public ArrayList<Series> getSeries() {
		return _series;
	}

	public String getJSON() {
		return _json;
	}

	public void setJSON(final String json) {
		this._json = json;
	}

	public long getNextVideoId() {
		return _nextVideoId;
	}

	public void setNextVideoId(final long nextVideoId) {
		this._nextVideoId = nextVideoId;
	}

	public int getWeight() {
		return _weight;
	}

	public void setWeight(final int weight) {
		this._weight = weight;
	}

	public int getNextVideoWeight() {
		return _nextVideoWeight;
	}

	public void setNextVideoWeight(final int nextVideoWeight) {
		this._nextVideoWeight = nextVideoWeight;
	}	
}
