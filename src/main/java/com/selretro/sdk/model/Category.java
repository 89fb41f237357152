/*
 * Serializable category holding a tag, a name and hotspot coordinates with a radius.
 */
package com.selretro.sdk.model;

import java.io.Serializable;

public class Category implements Serializable {
	public String tag;
	public String name;

	public float hotspot_latitude;
	public float hotspot_longitude;
	public float hotspot_radius;
}
