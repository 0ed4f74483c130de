package com.example.eltanor.smvideo;

import java.util.List;

/**
 * Same shape as SMPack. Its Pod accessors read and write the field named Pack.
 */
public class SMPod {
	List<SMFile> Pack;

	public List<SMFile> getPod() {
		return Pack;
	}

	public void setPod(List<SMFile> pack) {
		Pack = pack;
	}
	
}
