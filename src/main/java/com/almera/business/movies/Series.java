/*
 * A series entry with an id, an integer weight that MovieSeriesAdapter displays, and its parent
 * MovieData, with no setters. Serializing it also requires MovieData to be serializable.
 */
package com.almera.business.movies;

import java.io.Serializable;

public class Series implements Serializable {

	private long _id;
	private int  _weight;
	private MovieData _parent;

	public Series(long id, int weight, MovieData parent)
	{
		this._id    = id;
		this._weight   = weight;
		this._parent = parent;
	}

	public long getId() {
		return _id;
	}

	public int getWeight() {
		return _weight;
	}

	public MovieData getParent() {
		return _parent;
	}
}
