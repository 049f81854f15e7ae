package com.syrofen.stars.airplanemetadata;

import java.util.Map;

public class AirplaneFuselageLocation {
	protected final float bbl;
	protected final float bwl;
	protected final float bsta;

	public AirplaneFuselageLocation(float BBL, float BWL, float BSTA) {
		this.bbl = BBL;
		this.bwl = BWL;
		this.bsta = BSTA;
	}

	// Converts a VRML coordinate: station is the negated z shifted by offset, butt line is the negated x
	public AirplaneFuselageLocation(LocationVRMLCoord coord, float offset) {
		this.bsta = -coord.z + offset;
		this.bwl = coord.y;
		this.bbl = -coord.x;
	}

	// Expects the array ordered as {BBL, BWL, BSTA}
	public AirplaneFuselageLocation(float[] coordinate) {
		this.bsta = coordinate[2];
		this.bwl = coordinate[1];
		this.bbl = coordinate[0];
	}

	/**
	 * Values must be Float under keys BSTA, BWL and BBL; a missing key throws NullPointerException
	 * on unboxing, and another type throws ClassCastException.
	 */
	public AirplaneFuselageLocation(Map coord) {
		this.bsta = (Float) coord.get("BSTA");
		this.bwl = (Float) coord.get("BWL");
		this.bbl = (Float) coord.get("BBL");
	}

	/**
	 * Same order the float[] constructor reads, so the two round-trip.
	 */
	public final float[] toArray() {
		return new float[] {bbl, bwl, bsta};
	}
}
