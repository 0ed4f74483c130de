package com.example.eltanor.smvideo;

/**
 * One ticker item: a feed item's title and content, or a Panel C message, shown for _Duration
 * seconds.
 */
public class RssFeed {
	String _Title;
	String _Description;
	int _Duration;

	public String get_Title() {
		return _Title;
	}

	public void set_Title(String _Title) {
		this._Title = _Title;
	}

	public void set_Description(String _Description) {
		this._Description = _Description;
	}

	public int get_Duration() {
		return _Duration;
	}

	public void set_Duration(int _Duration) {
		this._Duration = _Duration;
	}

}
