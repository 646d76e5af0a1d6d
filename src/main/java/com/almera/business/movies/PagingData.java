/*
 * Holds a page's 1-based number, its 0-based index and a text label; the index is the number minus
 * one, so page 1 has index 0.
 */
package com.almera.business.movies;

public class PagingData {
	private int _pageNo;
	private int _pageIndex;
	private String _text;

	public PagingData(int pageNo, String text) {
		this._pageNo = pageNo;
		this._text   = text;
		this._pageIndex = _pageNo-1;
	}

	public int getPageNo() {
		return _pageNo;
	}

	public int getPageIndex() {
		return _pageIndex;
	}

	public String getText() {
		return _text;
	}
}
