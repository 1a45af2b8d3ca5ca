package com.garmeria.panorama;

/**
 * The panorama a viewer shows: its image id on the sphere server and where it was taken.
 */
public class PanoData
{
	public String imageId;
	public double lng;
	public double lat;

	public PanoData(String imageId, double lng, double lat)
	{
		this.imageId = imageId;
		this.lng = lng;
		this.lat = lat;
	}
}
