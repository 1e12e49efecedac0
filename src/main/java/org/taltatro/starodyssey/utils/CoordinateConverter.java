package org.taltatro.starodyssey.utils;

import android.location.Location;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Converts equatorial coordinates to altitude and azimuth for one observer at one instant. The
 * sidereal time is fixed when the object is built.
 */
public class CoordinateConverter {
    private Location mLocation;
    private Calendar mCalendarUTC;  //holds time in UTC

    private double mMeanSiderealTime;

    public CoordinateConverter(Location location) {
        mLocation = location;
        // Uses the current time, so a converter made this way keeps describing the moment it was
        // constructed.
        mCalendarUTC = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

        mMeanSiderealTime = getSiderealTime((Calendar)mCalendarUTC.clone(), mLocation.getLongitude());
    }

    /**
     *
     * @param location  observer location
     * @param utcCalendar  Calendar object in UTC
     */
    public CoordinateConverter(Location location, Calendar utcCalendar) {
        mLocation = location;
        // The caller's calendar is stored directly. Changing it later does not change the sidereal
        // time computed below.
        mCalendarUTC = utcCalendar;

        mMeanSiderealTime = getSiderealTime((Calendar)mCalendarUTC.clone(), mLocation.getLongitude());
    }

    /**
     * local longitude, positive east, negative west
     */
    public double longitude() { return mLocation.getLongitude(); }

    /**
     * local latitude
     */
    public double latitude() { return mLocation.getLatitude(); }

    private double meanSiderealTime() { return mMeanSiderealTime; }

    /**
     * convert celestial coordinates to horizontal coordinates
     * @param ra_hours  Right Ascension in hours
     * @param decl_degrees  Declination in degrees
     * @return  HorizontalCoordinates object
     */
    public HorizontalCoordinates convertToHorizontal(double ra_hours, double decl_degrees) {
        double ra = ra_hours * 15.;  //hours to degrees
        double decl = decl_degrees;
        double hrh_altitude;
        double hrh_azimuth;

        double lat = latitude();

        // Hour angle in degrees. Both terms lie within 0 to 360, so one addition brings a negative
        // value back into range.
        double ha = meanSiderealTime() - ra;
        if (ha < 0) ha = ha + 360.;

        ha = Math.PI*ha/180.0;
        decl = Math.PI*decl/180.0;
        lat = Math.PI*lat/180.0;
        double sin_altitude = Math.sin(decl)*Math.sin(lat) + Math.cos(decl)*Math.cos(lat)*Math.cos(ha);
        hrh_altitude = Math.asin( sin_altitude);
        double cos_azimuth = (Math.sin(decl) - Math.sin(hrh_altitude)*Math.sin(lat))/(Math.cos(hrh_altitude)*Math.cos(lat));
        // acos only yields 0 to 180 degrees. The hour angle test below picks east or west.
        hrh_azimuth = Math.acos( cos_azimuth);

        hrh_altitude = 180.*hrh_altitude/Math.PI;
        hrh_azimuth = 180.*hrh_azimuth/Math.PI;
        // A positive sine of the hour angle puts the object west of the meridian, so the azimuth
        // is mirrored to count from north through east.
        if (Math.sin(ha) > 0) hrh_azimuth = 360. - hrh_azimuth;

        HorizontalCoordinates hc = new HorizontalCoordinates(hrh_altitude, hrh_azimuth);
        return hc;
    }

    /**
     *
     * @param decl declination of object
     * @return String indicating if object rises
     */
    public String starRises(double decl) {
        String starRises = "Y"; //default is that all stars rise
        // In the north a star never rises if it lies more than 90 degrees below the latitude, e.g.
        // below -40 at latitude 50. Latitude 0 takes the southern branch, where no declination
        // exceeds 90, so it always answers "Y".
        if (mLocation.getLatitude() > 0) {
            if ((decl-mLocation.getLatitude()) < -90.) {
                starRises = "N";
            }
        } else {
            if ((decl-mLocation.getLatitude()) > 90.) {
                starRises = "N";
            }
        }

        return starRises;
    }

    /*
    *   decl is the declination in degrees; returns "N" if the object never sets
    */
    public String starSets(double decl) {
        String starSets = "Y";
        if (mLocation.getLatitude() > 0) {
            // For example, at latitude 50 any declination above 40 never sets.
            if ((mLocation.getLatitude() + decl) > 90.) {
                starSets = "N";
            }
        } else {
            if ((mLocation.getLatitude() + decl) < -90.) {
                starSets = "N";
            }
        }

        return starSets;
    }

    /**
     * Routine to calculate siderel time
     *
     * @param utcCalendar a Calendar object containing the desired time for which
     *            siderial time is required.  Assumes time is UTC.
     * @param longitude double value containing the desired longitude (degrees).
     *                  Eastern Longs are positive.
     * @return mean sidereal time local in degrees
     */
    private double getSiderealTime(Calendar utcCalendar, Double longitude) {

        //Extract values from the Calendar object.  Remember that
        //Calendar's zero month = January.
        int year = utcCalendar.get(Calendar.YEAR);
        int month = utcCalendar.get(Calendar.MONTH) + 1;
        int day = utcCalendar.get(Calendar.DAY_OF_MONTH);
        int hour = utcCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = utcCalendar.get(Calendar.MINUTE);
        int second = utcCalendar.get(Calendar.SECOND);

        //Calculate the time in Julian centuries
        if ((month == 1) || (month == 2)) {
            year = year - 1;
            month = month + 12;
        }
        double a = Math.floor(year/100);
        double b = 2.0 - a + Math.floor(a/4.0);
        double c = Math.floor(365.25*year);
        double d = Math.floor(30.6001*(month+1));
        // Subtracting 730550.5 instead of adding 1720994.5 gives days since JD 2451545.0
        // (J2000.0), so jt is Julian centuries since that epoch.
        double jd = b + c + d - 730550.50 + day + (hour + minute/60.0 + second/3600.0)/24.0;
        double jt = jd/36525.;

        // Calculate Sidereal Time
        double mst_time = 280.46061837 + 360.98564736629*jd + 0.000387933*jt*jt - (jt*jt*jt)/38710000. + longitude;

        // Bring MST to range between 0 and 360 degrees
        if (mst_time > 0.) {
            // The result ends in 0 to 360 inclusive, and an exact 360 is left as is.
            while (mst_time > 360.) {
                mst_time = mst_time - 360.;
            }
        } else {
            while (mst_time < 0.) {
                mst_time = mst_time + 360.;
            }
        }

        return mst_time;
    }

}
