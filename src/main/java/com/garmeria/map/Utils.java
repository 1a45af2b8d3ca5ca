/*
 * Helpers that turn JTS geometries and WKT text into osmdroid overlays and points, build per-layer
 * tile providers and alpha-blended tile overlays, and reproject coordinates through a shared CTS
 * factory. Conversions between JTS Coordinate (x = longitude, y = latitude) and GeoPoint (latitude
 * first) are handled at one place, and the WKT and overlay builders rely on them.
 * isPointInsidePolygon links getZone, transform and JTS geometry operations: it projects the point
 * and each UTM-zone slice of the polygon into metres, then tests them with a buffer. Failures are
 * caught and give null or false instead of propagating.
 */
package com.garmeria.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.garmeria.map.contract.MapLayerNode;
import com.garmeria.map.contract.MapService_GetLayerListResult;
import com.garmeria.map.providers.GenericTileSource;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.io.WKTReader;

import java.util.ArrayList;
import java.util.List;

import org.cts.CRSFactory;
import org.cts.crs.GeodeticCRS;
import org.cts.op.CoordinateOperation;
import org.cts.op.CoordinateOperationFactory;
import org.cts.registry.EPSGRegistry;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.util.SimpleInvalidationHandler;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.TilesOverlay;

import static com.garmeria.esupcommon.Utils.dip2pix;

public class Utils
{

    /**
     * This factory is shared by every call to transform; the static block registers the EPSG
     * registry on it so that codes such as "EPSG:4326" resolve.
     */
    public final static CRSFactory factory = new CRSFactory();

    static
    {
        factory.getRegistryManager().addRegistry(new EPSGRegistry());
    }

    /**
     * JTS keeps longitude in x and latitude in y, while GeoPoint's constructor takes latitude
     * first.
     */
    @NonNull
    public static GeoPoint coordinate2GeoPoint(Coordinate coordinate)
    {
        return new GeoPoint(coordinate.y, coordinate.x);
    }

    public static List<GeoPoint> coordinates2GeoPoints(Coordinate[] coordinates)
    {
        List<GeoPoint> result = new ArrayList<>();
        for (Coordinate coordinate : coordinates)
            result.add(coordinate2GeoPoint(coordinate));
        return result;
    }

    @NonNull
    public static Coordinate geoPoint2Coordinate(GeoPoint geoPoint)
    {
        return new Coordinate(geoPoint.getLongitude(), geoPoint.getLatitude());
    }

    @NonNull
    public static Coordinate[] geoPoints2Coordinates(List<GeoPoint> geoPoints)
    {
        List<Coordinate> result = new ArrayList<>();
        for (GeoPoint geoPoint : geoPoints)
            result.add(geoPoint2Coordinate(geoPoint));
        return result.toArray(new Coordinate[0]);
    }

    /**
     * Returns null when the WKT fails to parse; for POLYGON((0 0, 2 0, 2 2, 0 2, 0 0)) it gives
     * the GeoPoint latitude 1, longitude 1.
     */
    @Nullable
    public static GeoPoint getCentroid(String wkt)
    {
        try
        {
            WKTReader reader = new WKTReader();
            Geometry geometry = reader.read(wkt);
            Coordinate center = geometry.getCentroid().getCoordinate();
            return new GeoPoint(center.y, center.x);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Dots in the package name become underscores; package com.garmeria.map with layer ID 7 gives
     * "com_garmeria_map_7".
     */
    @NonNull
    public static String getTileSourceName(Context context, MapLayerNode layerNode)
    {
        return context.getPackageName().replace('.', '_') + "_" + layerNode.getLayer().getID();
    }

    public static MapTileProviderBasic createMapTileProvider(MapView mapView, MapLayerNode layerNode)
    {
        MapService_GetLayerListResult layer = layerNode.getLayer();
        // Base maps always use zoom 4 to 22; other layers use the tile zoom range the layer itself
        // reports.
        int minZoom = layerNode.isBaseMap() ? 4 : layer.getMinTileZoom(), maxZoom =
                layerNode.isBaseMap() ? 22 : layer.getMaxTileZoom();
        MapTileProviderBasic mapTileProvider = new MapTileProviderBasic(mapView.getContext(),
                new GenericTileSource(getTileSourceName(mapView.getContext(), layerNode),
                        minZoom, maxZoom, layer.getServerUrl(), layer.getID()));
        // The handler invalidates mapView when a requested tile arrives, so the map redraws
        // without waiting for user input.
        mapTileProvider.setTileRequestCompleteHandler(new SimpleInvalidationHandler(mapView));
        return mapTileProvider;
    }

    public static TilesOverlay createMapTileOverlay(MapView mapView, MapLayerNode layerNode)
    {
        int alpha = layerNode.getAlpha();
        // Tile rects arrive in Mercator pixel space. They are moved to screen pixels using the
        // projection saved in drawTiles before the tiles are drawn, then drawn at the layer's alpha.
        TilesOverlay result = new CustomTilesOverlay(createMapTileProvider(mapView, layerNode), mapView.getContext())
        {
            // Set on each drawTiles call before super.drawTiles, which calls onTileReadyToDraw, so
            // the latest projection is always in place when a tile is placed.
            Projection mProjection;

            @Override
            public void drawTiles(Canvas c, final Projection projection, final int zoomLevel, final int tileSizePx,
                                  final Rect viewPort)
            {
                mProjection = projection;
                super.drawTiles(c, projection, zoomLevel, tileSizePx, viewPort);
            }

            @Override
            protected void onTileReadyToDraw(Canvas c, Drawable tile, Rect tileRect)
            {
                Point pix = new Point();
                mProjection.toPixelsFromMercator(tileRect.left, tileRect.top, pix);
                tileRect.offsetTo(pix.x, pix.y);
                // The alpha is captured when the overlay is created, so later changes to the
                // layer's alpha don't reach this overlay.
                tile.setAlpha(alpha);
                tile.setBounds(tileRect);
                tile.draw(c);
            }
        };
        result.setLoadingBackgroundColor(Color.TRANSPARENT);
        result.setLoadingLineColor(Color.TRANSPARENT);
        return result;
    }

    /**
     * Scales the map_marker bitmap to a 32 dp square without filtering, and returns null when the
     * drawable can't be loaded.
     */
    @Nullable
    public static Drawable getDefaultMarkerIcon(Context context)
    {
        BitmapDrawable result = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.map_marker);
        if (result == null)
            return null;
        return new BitmapDrawable(context.getResources(),
                Bitmap.createScaledBitmap(result.getBitmap(), dip2pix(context, 32),
                dip2pix(context, 32), false));
    }

    /**
     * A null icon falls back to the default marker icon, and a null listener is replaced by one
     * that does nothing and returns false.
     */
    public static Marker createPoint(MapView mapView, GeoPoint geoPoint, Marker.OnMarkerClickListener listener,
                                     Drawable icon)
    {
        Marker marker = new Marker(mapView);
        marker.setPosition(geoPoint);
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        marker.setIcon(icon == null ? getDefaultMarkerIcon(mapView.getContext()) : icon);
        marker.setOnMarkerClickListener(listener != null ? listener : new Marker.OnMarkerClickListener()
        {
            @Override
            public boolean onMarkerClick(Marker marker, MapView mapView)
            {
                return false;
            }
        });
        return marker;
    }

    public static Marker createPoint(MapView mapView, GeoPoint geoPoint, Marker.OnMarkerClickListener listener)
    {
        return createPoint(mapView, geoPoint, listener, null);
    }

    /**
     * Builds a blue line of the given width, in pixels, through the points in the order given.
     */
    public static Polyline createLineString(List<GeoPoint> geoPoints, int width)
    {
        Polyline result = new Polyline();
        result.setPoints(geoPoints);
        result.setWidth(width);
        result.setColor(Color.BLUE);
        return result;
    }

    public static Polygon createPolygon(List<GeoPoint> geoPoints, int width)
    {
        Polygon result = new Polygon();
        result.setPoints(geoPoints);
        result.setStrokeWidth(width);
        result.setStrokeColor(Color.BLUE);

        return result;
    }

    /**
     * Point, LineString and Polygon map to a marker, a blue line and a blue polygon, each drawn at
     * 2 dp. Any other type, such as MultiPolygon, shows a toast and returns null, and WKT that
     * fails to parse shows a different toast and also returns null.
     */
    @Nullable
    public static Overlay createOverlayFromWKT(MapView mapView, String wkt, Marker.OnMarkerClickListener listener)
    {
        try
        {
            WKTReader reader = new WKTReader();
            Geometry data = reader.read(wkt);
            Overlay overlay;
            switch (data.getGeometryType())
            {
                case "Point":
                    overlay = Utils.createPoint(mapView, coordinate2GeoPoint(data.getCoordinate()), listener);
                    break;
                case "LineString":
                    overlay = Utils.createLineString(coordinates2GeoPoints(data.getCoordinates()),
                            dip2pix(mapView.getContext(), 2));
                    break;
                case "Polygon":
                    overlay = Utils.createPolygon(coordinates2GeoPoints(data.getCoordinates()),
                            dip2pix(mapView.getContext(), 2));
                    break;
                default:
                    overlay = null;
                    Toast.makeText(mapView.getContext(), "عدم پشتیبانی", Toast.LENGTH_SHORT).show();
                    break;
            }
            return overlay;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(mapView.getContext(), "عارضه نا معتبر", Toast.LENGTH_SHORT).show();
        }
        return null;
    }

    @Nullable
    public static double[] transform(String sourceCrsCode, String targetCrsCode, double[] input)
    {
        try
        {
            // Each operation that CTS returns for the pair of CRSs is applied in turn, and each
            // result feeds the next. An unknown code, a CRS that isn't geodetic or a failed
            // transform gives null.
            for (CoordinateOperation op :
                    CoordinateOperationFactory.createCoordinateOperations((GeodeticCRS) factory.getCRS(sourceCrsCode),
                            (GeodeticCRS) factory.getCRS(targetCrsCode)))
                input = op.transform(input);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            input = null;
        }
        return input;
    }

    public static int getZone(double longitude)
    {
        // Gives the standard 6-degree UTM zone number; longitude 51.4 gives floor(8.57 + 31) = 39.
        return (int) Math.floor(longitude / 6D + 31D);
    }

    /**
     * input is [latitude, longitude] and buffer is in projected metres. Returns true as soon as
     * the buffered slice of the polygon in any overlapped zone meets the projected point, and
     * false otherwise or on any failure.
     */
    public static boolean isPointInsidePolygon(String wkt, double buffer, double[] input)
    {
        try
        {
            int zone = getZone(input[1]);
            // project the point into its UTM zone (northern hemisphere)
            input = transform("EPSG:4326", "EPSG:" + (32601 + zone - 1), new double[]{input[1], input[0]});
            if (input == null)
                return false;
            GeometryFactory geoFactory = new GeometryFactory();
            Coordinate point = new Coordinate(input[0], input[1]);
            com.vividsolutions.jts.geom.Point userPoint = geoFactory.createPoint(point);
            WKTReader reader = new WKTReader(new GeometryFactory());
            Geometry polygon = reader.read(wkt);
            Geometry envelope = polygon.getEnvelope();
            // For a rectangular envelope, coordinate 0 is the minimum corner and coordinate 2 the
            // maximum; an envelope that collapses to a point or line has fewer coordinates, so
            // this throws and ends as false.
            double minX = envelope.getCoordinates()[0].x;
            double maxX = envelope.getCoordinates()[2].x;
            List<Integer> zones = new ArrayList<>();
            // Every zone from the polygon's westmost to its eastmost longitude is tried; a polygon
            // spanning 47 to 55 degrees gives zones 38, 39 and 40.
            for (int i = getZone(minX), j = getZone(maxX); i <= j; i++)
                if (!zones.contains(i))
                    zones.add(i);
            for (int z : zones)
            {
                // clip the polygon to the zone's longitude band before projecting it
                Geometry clip = new GeometryFactory()
                        .createPolygon(new Coordinate[]{
                        new Coordinate((z - 31) * 6, 0), new Coordinate((z - 30) * 6, 0),
                        new Coordinate((z - 30) * 6, 89), new Coordinate((z - 31) * 6, 89),
                        new Coordinate((z - 31) * 6, 0),
                }).intersection(polygon);
                if (clip == null)
                    continue;
                // The vertices of a copy of the clip are projected in place, so each part and hole
                // keeps its own ring (the polygon itself stays for the next zone).
                clip = (Geometry) clip.clone();
                // 32600 + z is the same code formed for the point above as 32601 + zone - 1, for
                // example EPSG:32639 for zone 39.
                String toCrs = "EPSG:" + (32600 + z);
                for (Coordinate coordinate : clip.getCoordinates())
                {
                    double[] coord = transform("EPSG:4326", toCrs, new double[]{coordinate.x, coordinate.y});
                    if (coord == null)
                        return false;
                    coordinate.setCoordinate(new Coordinate(coord[0], coord[1]));
                }
                clip.geometryChanged();
                if (clip.buffer(buffer).intersects(userPoint))
                    return true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }
}
