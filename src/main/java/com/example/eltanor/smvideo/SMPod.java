package com.example.eltanor.smvideo;

import java.util.List;

/**
 * Same shape as SMPack: wraps the list of SMFile that makes one pod.
 */
public class SMPod {
	List<SMFile> Pod;

	public List<SMFile> getPod() {
		return Pod;
	}

	public void setPod(List<SMFile> pod) {
		Pod = pod;
	}
	
}
