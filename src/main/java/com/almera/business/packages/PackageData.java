/*
 * Mutable record of a package: an id, its points value and two name strings held in the Th and En
 * fields. The names start out empty but the constructor always replaces them with whatever it is
 * given, null included.
 */
package com.almera.business.packages;

public class PackageData {
	
	private long _id;
	private int  _points;
	private String _packageNameTh = "";
	private String _packageNameEn = "";

	public PackageData(long id, int points, String packageNameTh, String packageNameEn) {
		this._id      = id;
		this._points  = points;
		this._packageNameTh = packageNameTh;
		this._packageNameEn = packageNameEn;
	}

	public long getId() {
		return _id;
	}

	public void setId(long id) {
		this._id = id;
	}

	public int getPoints() {
		return _points;
	}

	public void setPoints(int points) {
		this._points = points;
	}

	public String getPackageNameTh() {
		return _packageNameTh;
	}

	public void setPackageNameTh(String packageName) {
		this._packageNameTh = packageName;
	}

	public String getPackageNameEn() {
		return _packageNameEn;
	}

	public void setPackageNameEn(String packageName) {
		this._packageNameEn = packageName;
	}
}
