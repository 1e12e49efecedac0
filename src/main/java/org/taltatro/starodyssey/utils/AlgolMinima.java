package org.taltatro.starodyssey.utils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Predicts times of Algol's primary minima from a linear ephemeris. The epoch is a Julian day and
 * the period is in days.
 */
public class AlgolMinima {
    private final static double epoch = 2452253.559;
    private final static double period = 2.867362;

    /**
     *
     * @param numDates the number of dates to create, starting from the first minimum after the start time
     * @param startTimeInMillis start time in milliseconds
     * @return Calendar array
     */
    public static Calendar[] getDates(int numDates, long startTimeInMillis) {

        //Get the start date and time in UTC time zone
        Calendar utc_date = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Only the UTC calendar date is used below and the time of day is dropped, so the first
        // minimum is the first after 0h UT of that date.
        utc_date.setTimeInMillis(startTimeInMillis);

        // Always zero, so every computed time is UT.
        double t_zone = 0.;

        int mm = utc_date.get(Calendar.MONTH) + 1; //January = 0, so add 1 to get real month
        int day = utc_date.get(Calendar.DAY_OF_MONTH);
        int yy = utc_date.get(Calendar.YEAR);

        double yyy = yy, mmm = mm;
        // January and February count as months 13 and 14 of the previous year, e.g. February 2024
        // becomes month 14 of 2023.
        if (mm < 3) {
            yyy = yy - 1.0;
            mmm = mm + 12.0;
        }

        //Julian day of the start date:
        double a = Math.floor(yyy/100.);
        double b = 2. - a + Math.floor(a/4.);
        // The .5 fraction places this Julian day at 0h UT.
        double julian_day = (Math.floor(365.25*yyy) + Math.floor(30.6001*(1.0+mmm)) + day + 1720994.5 + b);
        //Calculate the number of periods since the ephemeris epoch
        double n = 1.0 + Math.floor((julian_day - epoch)/period);

        //Calculate ephemeris for next minimum after the start date
        double next_minimum = n*period + epoch;

        //Coordinates of Algol
        double RAD = 57.29578;
        // Algol's position in radians. 0.91748 and 0.39778 are the cosine and sine of the
        // obliquity, which project the star onto ecliptic axes.
        double algol_dec = 40.95/RAD;
        double algol_ra = 47.05/RAD;
        double l = Math.cos(algol_dec)*Math.cos(algol_ra);
        double m_corr = 0.91748*Math.cos(algol_dec)*Math.sin(algol_ra) + 0.39778*Math.sin(algol_dec);

        //Array to hold dates for checking
        Calendar[] algol_time = new Calendar[numDates];

        //Do loop for specified number of values
        for (int i = 0; i < numDates; i++) {
            //Calculate Julian day for the next minimum
            double jd_temp = i*period + next_minimum - t_zone;
            //Calculate Sun's position at that time
            double T = (jd_temp - 2451545.0)/36525.;
            double L = proper_ang(280.4659+35999.371946*T);               //Non-corrected sun longitude
            double M = proper_ang(L-282.9405-0.322204*T)/RAD;      //Sun's mean anomaly
            //The equation of center
            double lambda = proper_ang(L+1.9148*Math.sin(M)+0.0200*Math.sin(2*M))/RAD;      //True longitude
            //Sun's radius vector
            double R = 0.99972/(1+0.01671*Math.cos(lambda-L/RAD+M));
            // Light-time correction in days: 0.005775 days is light's travel time over one AU,
            // scaled by R and the Sun's direction relative to Algol.
            double tau = 0.005775*R*(Math.cos(lambda)*l+Math.sin(lambda)*m_corr);

            //Find the Julian day for the next minimum corrected for the heliocentric time
            jd_temp = jd_temp + tau + 0.5;

            //Calculate the calendar date from the Julian day
            double zz = Math.floor(jd_temp);
            // The half day added above shifts the noon-based Julian day to start at midnight, so
            // zz is the day number and ff the fraction since 0h.
            double ff = jd_temp - zz;
            double alpha = Math.floor((zz-1867216.25)/36524.25);
            double bb = 1+zz+alpha-Math.floor(alpha/4)+1524;
            double cc = Math.floor((bb-122.1)/365.25);
            double dd = Math.floor(365.25*cc);
            double ee = Math.floor((bb-dd)/30.6001);
            double calendar_day = bb-dd-Math.floor(30.6001*ee)+ff;
            //Now we need to correct the year and month
            double calendar_month = ee;
            // ee runs from 4 to 15. Values 4 to 13 give March to December, and 14 and 15 give
            // January and February.
            if (ee < 13.5) calendar_month = ee-1;
            if (ee > 13.5) calendar_month = ee-13;
            double calendar_year = cc;
            // January and February fall in the following year, hence 4715 rather than 4716.
            if (calendar_month > 2.5) calendar_year = cc-4716;
            if (calendar_month < 2.5) calendar_year = cc-4715;

            //Split the fractional day into hours and rounded minutes
            double int_day = Math.floor(calendar_day);
            double hours = (calendar_day-int_day)*24.;
            // Rounds to the nearest minute. 59.6 rounds to 60, which carries into the hour.
            double minutes = Math.floor((hours-Math.floor(hours))*60.+0.5);
            if ( minutes > 59.) {
                minutes = 0.;
                hours += 1.;
            }

            //Contruct a Calendar class to return
            algol_time[i] = new GregorianCalendar((int)calendar_year, (int)calendar_month-1, (int)int_day,
                    (int)Math.floor(hours), (int)minutes);
            algol_time[i].setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        return algol_time;
    }

    //    Function: "proper_ang"
//    Description:
//    Function for normalizing an angle to the range 0 to 360 degrees
//    Parameters:
//    double - angle to normalize to within the proper range
//    Returns:
//    double - An angle value
    private static double proper_ang(double angle) {
        // Positive input lands in [0, 360). Zero and negative input get whole turns added, e.g.
        // -30 gives 330 and -720 gives 0.
        double tmp;
        if (angle > 0) {
            tmp = angle/360.;
            tmp = (tmp-Math.floor(tmp))*360.;
        }
        else {
            tmp = angle + Math.ceil(Math.abs(angle/360.))*360.;
        }

        return tmp;
    }

}
