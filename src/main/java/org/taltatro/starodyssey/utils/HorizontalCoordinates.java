/*
 * Holds the altitude and azimuth in degrees that CoordinateConverter.convertToHorizontal computes,
 * and names the compass point for an azimuth.
 */
package org.taltatro.starodyssey.utils;

public class HorizontalCoordinates {

    private double mAltitude;
    private double mAzimuth;

    public HorizontalCoordinates( double altitude, double azimuth) {
        mAltitude = altitude;
        mAzimuth = azimuth;
    }

    public double altitude() {
        return mAltitude;
    }

    public double azimuth() {
        return mAzimuth;
    }

    /**
     * Splits the circle into eight 45-degree sectors centred on the compass points, so 100 degrees
     * gives "E". The first test sends anything at or above 337.5 or below 22.5, including
     * negatives and values past 360, to "N".
     */
    public static String direction(double azimuth) {
        String direction;

        if (azimuth >= 337.5 || azimuth < 22.5) {
            direction = "N";
        } else if (azimuth >= 22.5 && azimuth < 67.5) {
            direction = "NE";
        } else if (azimuth >= 67.5 && azimuth < 112.5) {
            direction = "E";
        } else if (azimuth >= 112.5 && azimuth < 157.5) {
            direction = "SE";
        } else if (azimuth >= 157.5 && azimuth < 202.5) {
            direction = "S";
        } else if (azimuth >= 202.5 && azimuth < 247.5) {
            direction = "SW";
        } else if (azimuth >= 247.5 && azimuth < 292.5) {
            direction = "W";
        } else if (azimuth >= 292.5 && azimuth < 337.5) {
            direction = "NW";
        } else {
            throw new IllegalArgumentException("Azimuth unsupported: " + azimuth);
        }
        return direction;
    }
}
