package com.garmeria.panorama;

import java.util.Map;

/**
 * One city's panorama services: the lookup service that finds the panorama nearest a point, the
 * server of the sphere images (PanoSphereProvider.ashx), the layer ids of each survey year and the
 * year shown.
 */
public class PanoConfig
{
	/**
	 * The bundled setting setting.pano.proxy (read by PanoActivity). When set, each city's address
	 * "http://host/path" is reached as proxy + "host/path"; else the city's own address is used.
	 */
	static String proxy;

	public String panoServiceUrl;
	public String panoServer;
	public Map<String, int[]> years;
	public String year;

	public PanoConfig(String panoServiceUrl, String panoServer, Map<String, int[]> years, String year)
	{
		this.panoServiceUrl = proxy == null ? panoServiceUrl : panoServiceUrl.replaceFirst("^http://", proxy);
		this.panoServer = proxy == null ? panoServer : panoServer.replaceFirst("^http://", proxy);
		this.years = years;
		this.year = year;
	}
}
