/*
 * Orders Integer values ascending, returning the first minus the second.
 */
package com.example.eltanor;

import java.util.Comparator;

public class SortArrayBySortOrder implements Comparator {

	@Override
	public int compare(Object objIn, Object objOut) {
		return (Integer) objIn - (Integer) objOut;
	}

}
