/*
 * Holds the list of SMFile that forms one pack, and setPack keeps the given list reference.
 */
package com.example.eltanor.smvideo;

import java.util.List;

public class SMPack {
	List<SMFile> Pack;

	public List<SMFile> getPack() {
		return Pack;
	}

	public void setPack(List<SMFile> pack) {
		Pack = pack;
	}
	
}
