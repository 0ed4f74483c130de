/*
 * Describes one media file with plain get/set pairs and a natural order by _SortOrder, so sorting
 * a list of SMFile puts lower sort values first. The fields are package-private, which is how
 * compareTo reads the other object's _SortOrder directly.
 */
package com.example.eltanor.smvideo;

public class SMFile implements Comparable<SMFile>{
	int _ID;
	String _Description;
	String _FileName;
	/**
	 * Boxed, unlike the other numeric fields, so it is null until set, and get_ByteCount then
	 * returns null.
	 */
	Integer _ByteCount;
	int _Height;

	
	public int get_Height() {
		return _Height;
	}
	
	public void set_Height(int _Height) {
		this._Height = _Height;
	}
	
	public int get_Width() {
		return _Width;
	}
	
	public void set_Width(int _Width) {
		this._Width = _Width;
	}
	
	public int get_Length() {
		return _Length;
	}
	
	public void set_Length(int _Length) {
		this._Length = _Length;
	}
	
	int _Width;
	int _Length;
	/**
	 * The only field compareTo uses. It defaults to 0, so files whose sort order was never set tie
	 * with each other.
	 */
	int _SortOrder;
	String _Path;
	String _VideoName;
	String _DownLoadUrl;
	int _AssetID;
	int _Duration;
	int _AssetType;
	String _Extension;

	
	public int get_AssetType() {
		return _AssetType;
	}
	
	public void set_AssetType(int _AssetType) {
		this._AssetType = _AssetType;
	}
	
	public String get_Description() {
		return _Description;
	}
	
	public void set_Description(String description) {
		_Description = description;
	}
	
	public String get_FileName() {
		return _FileName;
	}
	
	public void set_FileName(String _FileName) {
		this._FileName = _FileName;
	}
	
	public Integer get_ByteCount() {
		return _ByteCount;
	}
	
	public void set_ByteCount(Integer _ByteCount) {
		this._ByteCount = _ByteCount;
	}
	
	
	public String get_Path() {
		return _Path;
	}
	
	public void set_Path(String _Path) {
		this._Path = _Path;
	}
	
	/**
	 * Returns the difference of the sort orders: 5 against 2 gives 3, so the first file sorts
	 * after the second, and equal orders give 0.
	 */
	@Override
	public int compareTo(SMFile fi)
	 {
	     return this._SortOrder - fi._SortOrder;
	 }
	
	public String get_DownLoadUrl() {
		return _DownLoadUrl;
	}
	
	public void set_DownLoadUrl(String _DownLoadUrl) {
		this._DownLoadUrl = _DownLoadUrl;
	}
	
	public String get_VideoName() {
		return _VideoName;
	}
	
	public void set_VideoName(String _VideoName) {
		this._VideoName = _VideoName;
	}
	
	public int get_ID() {
		return _ID;
	}
	
	public void set_ID(int id) {
		this._ID = id;
	}
	
	public int get_AssetID() {
		return _AssetID;
	}
	
	public void set_AssetID(int _AssetID) {
		this._AssetID = _AssetID;
	}
	
	public int get_Duration() {
		return _Duration;
	}
	
	public void set_Duration(int _Duration) {
		this._Duration = _Duration;
	}

	public int get_SortOrder() {
		return _SortOrder;
	}

	public void set_SortOrder(int _SortOrder) {
		this._SortOrder = _SortOrder;
	}

	public String get_Extension() {
		return _Extension;
	}

	public void set_Extension(String _Extension) {
		this._Extension = _Extension;
	}



}
