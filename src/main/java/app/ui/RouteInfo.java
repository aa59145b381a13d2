/*
 * One route as the map and budget screens parse it from the route JSON: the two address texts,
 * the two end points and the decoded polyline points, all in degrees.
 */
package app.ui;

import com.fensavel.gael_choferes.NotifierHelper;

import java.util.List;

public class RouteInfo {
    public String startAddress;
    public String endAddress;
    public NotifierHelper startPoint;
    public NotifierHelper endPoint;
    public List<NotifierHelper> routePoints;
}
