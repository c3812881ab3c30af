/*
 * Parses server dates and turns Date values into display text. parseDateJSON reads a wrapped
 * epoch-milliseconds value with an optional signed hhmm offset. getFriendlyTime and
 * getTimeDifferenceString build relative-time phrases from string resources, and the period
 * methods format start and end ranges. getClockTimeFromMillisRemaining renders a countdown, and
 * getCurrentDayPos finds today in a list of agenda day strings. Several methods read the current
 * time and device default zone themselves, so their results depend on the device clock. The
 * relative-time methods fetch their words through the application singleton, so the application
 * must exist before they run. The two static SimpleDateFormat fields are shared by every call.
 */
package me.welretor.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import me.welretor.WelreTorApplication;
import me.welretor.R;

import org.xml.sax.SAXException;

@SuppressLint("SimpleDateFormat")
public class DateUtils {

    /**
     * Parses agenda day strings for getCurrentDayPos in the device default zone; one instance is
     * shared by every caller.
     */
    public static final SimpleDateFormat mAgendaDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static final String TAG = LogUtils.getTag(DateUtils.class);

    public static Date parseDateJSON(String WelreTorServerDate) throws SAXException {

        // Removing all slashes, the Date( prefix and the closing parenthesis turns a value like
        // /Date(1400000000000-0500)/ into 1400000000000-0500.
        WelreTorServerDate = WelreTorServerDate.replace("/", "");
        WelreTorServerDate = WelreTorServerDate.replace("Date(", "");
        WelreTorServerDate = WelreTorServerDate.replace(")", "");
        try {
            // first 13 characters are epoch millis, followed by an offset such as -0500
            long time = Long.parseLong(WelreTorServerDate.substring(0, 13));

            // A missing or malformed offset keeps this at zero: the substring or parse failure is
            // only logged, and the epoch value is used as is.
            int offset = 0;
            try {
                String strOffset = WelreTorServerDate.substring(13, 18);
                offset = Integer.parseInt(strOffset);
            } catch (Exception e) {
                DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
            }

            Calendar c = new GregorianCalendar();
            c.setTimeInMillis(time);
            // The offset is read as a signed hhmm number, so -0530 becomes -530, which adds -5
            // hours and -30 minutes because Java's remainder keeps the sign; the returned Date is
            // the epoch instant shifted by that amount.
            c.add(Calendar.HOUR_OF_DAY, offset / 100);
            c.add(Calendar.MINUTE, offset % 100);
            return c.getTime();
        } catch (Exception e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
            // Any failure in the epoch part, such as fewer than 13 characters or non-digits, is
            // logged and rethrown as a SAXException carrying the original message.
            throw new SAXException(e.getMessage());
        }
    }

    /**
     * Describes how long ago dateTime was, using the coarsest nonzero unit and sometimes one finer
     * unit, then appends the ago string. Months here are 30-day blocks and years are 12 of those,
     * so 360 days count as a year. A dateTime at or after now leaves every unit at zero or below
     * and yields just_now.
     */
    public static String getFriendlyTime(Date dateTime) {
        StringBuilder sb = new StringBuilder();

        Calendar c = Calendar.getInstance();
        Date currentTime = c.getTime();

        boolean isJustNow = false;

        long diffInSeconds = (currentTime.getTime() - dateTime.getTime()) / 1000;

        // Each line divides the running total into the next unit and keeps only the remainder for
        // this one. For example, 90061 seconds gives 1501 minutes, so min is 1; then 25 hours, so
        // hrs is 1; then 1 day, 0 months and 0 years. That renders as a_day, and_an_hour, then
        // ago.
        long min = (diffInSeconds = (diffInSeconds / 60)) >= 60 ? diffInSeconds % 60 : diffInSeconds;
        long hrs = (diffInSeconds = (diffInSeconds / 60)) >= 24 ? diffInSeconds % 24 : diffInSeconds;
        long days = (diffInSeconds = (diffInSeconds / 24)) >= 30 ? diffInSeconds % 30 : diffInSeconds;
        long months = (diffInSeconds = (diffInSeconds / 30)) >= 12 ? diffInSeconds % 12 : diffInSeconds;
        long years = diffInSeconds / 12;

        if (years > 0) {
            if (years == 1) {
                sb.append(WelreTorApplication.getInstance().getString(R.string.a_year));
            } else {
                sb.append(years + " " + WelreTorApplication.getInstance().getString(R.string.years));
            }
            // The finer unit is added only for spans of up to six years, six months or three days,
            // so seven years and five months shows just the years.
            if (years <= 6 && months > 0) {
                if (months == 1) {
                    sb.append(" " + WelreTorApplication.getInstance().getString(R.string.and_a_month));
                } else {
                    sb.append(" " + WelreTorApplication.getInstance().getString(R.string.and) + " " + months + " "
                            + WelreTorApplication.getInstance().getString(R.string.months));
                }
            }
        } else if (months > 0) {
            if (months == 1) {
                sb.append(WelreTorApplication.getInstance().getString(R.string.a_month));
            } else {
                sb.append(months + " " + WelreTorApplication.getInstance().getString(R.string.months));
            }
            if (months <= 6 && days > 0) {
                if (days == 1) {
                    sb.append(" " + WelreTorApplication.getInstance().getString(R.string.and_a_day));
                } else {
                    sb.append(" " + WelreTorApplication.getInstance().getString(R.string.and) + " " + days + " "
                            + WelreTorApplication.getInstance().getString(R.string.days));
                }
            }
        } else if (days >= 7) {

            // Spans of 7 to 29 days are shown as weeks, and leftover days are added only when they
            // are 1 to 3. So 10 days reads as a week and 3 days, while 12 days reads as just a
            // week.
            long weeks = (days / 7);
            long daysOnWeeks = days % 7;

            if (weeks == 1) {
                sb.append(WelreTorApplication.getInstance().getString(R.string.a_week));
            } else {
                sb.append(weeks + " " + WelreTorApplication.getInstance().getString(R.string.weeks));
            }
            if (daysOnWeeks <= 3 && daysOnWeeks > 0) {
                if (daysOnWeeks == 1) {
                    sb.append(" " + WelreTorApplication.getInstance().getString(R.string.and_a_day));
                } else {
                    sb.append(" " + WelreTorApplication.getInstance().getString(R.string.and) + " " + daysOnWeeks
                            + " " + WelreTorApplication.getInstance().getString(R.string.days));
                }
            }
        } else if (days > 0) {
                if (days == 1) {
                    sb.append(WelreTorApplication.getInstance().getString(R.string.a_day));
                } else {
                    sb.append(days + " " + WelreTorApplication.getInstance().getString(R.string.days));
                }
                if (days <= 3 && hrs > 0) {
                    if (hrs == 1) {
                        sb.append(" " + WelreTorApplication.getInstance().getString(R.string.and_an_hour));
                    } else {
                        sb.append(" " + WelreTorApplication.getInstance().getString(R.string.and) + " " + hrs + " "
                                + WelreTorApplication.getInstance().getString(R.string.hours));
                    }
                }
        } else if (hrs > 0) {
            if (hrs == 1) {
                sb.append(WelreTorApplication.getInstance().getString(R.string.an_hour));
            } else {
                sb.append(hrs + " " + WelreTorApplication.getInstance().getString(R.string.hours));
            }
            // Minutes follow hours only when there are more than one, so one hour and one minute
            // reads as just an_hour.
            if (min > 1) {
                sb.append(" " + WelreTorApplication.getInstance().getString(R.string.and) + " " + min + " "
                        + WelreTorApplication.getInstance().getString(R.string.minutes));
            }
        } else if (min > 0) {
            if (min == 1) {
                sb.append(WelreTorApplication.getInstance().getString(R.string.a_minute));
            } else {
                sb.append(min + " " + WelreTorApplication.getInstance().getString(R.string.minutes));
            }
        } else {
            sb.append(WelreTorApplication.getInstance().getString(R.string.just_now));
            isJustNow = true;
        }

        // The just-now phrase is the only result without the ago suffix.
        if (!isJustNow) {
            sb.append(" " + WelreTorApplication.getInstance().getString(R.string.ago));
        }

        return sb.toString();
    }

    /**
     * True only when other is strictly before the current instant; a date equal to now does not
     * count as past.
     */
    public static boolean isInPast(Date other) {
        long lother = other.getTime();
        Calendar utcCal = Calendar.getInstance();
        long lnow = utcCal.getTimeInMillis();
        return lother - lnow < 0;
    }

    /**
     * Passing a null zone makes both formatters use the device default zone.
     */
    public static String getPeriod(java.util.Date startTime, Date endTime) {
        return getPeriod(startTime, endTime, null);
    }

    /**
     * Builds start - end with short locale times, and the end always carries its month and day.
     * The start's month and day appear only when the two dates fall on different days, e.g. 9:00
     * AM - 5:00 PM, Mar 3 versus 11:00 PM, Mar 3 - 1:00 AM, Mar 4.
     */
    @SuppressLint("SimpleDateFormat")
    public static String getPeriod(java.util.Date startTime, Date endTime, String timeZone) {
        DateFormatSymbols symb = new DateFormatSymbols(Locale.getDefault());
        DateFormat formatLocaleTime = SimpleDateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

        // timeZone is a zone ID passed to TimeZone.getTimeZone and applied to both formatters.
        if (timeZone != null) {
            formatLocaleTime.setTimeZone(TimeZone.getTimeZone(timeZone));
        }

        // ** IMPORTANT ** Do not refactor this to static -- it is not
        // thread-safe
        SimpleDateFormat formatMonthDay = new SimpleDateFormat("MMM d");
        formatMonthDay.setDateFormatSymbols(symb);

        if (timeZone != null) {
            formatMonthDay.setTimeZone(TimeZone.getTimeZone(timeZone));
        }

        StringBuilder str = new StringBuilder();

        // The commons-lang same-day test compares calendar days in the device default zone even
        // when timeZone is given, so near midnight the layout is chosen by the device zone.
        if (org.apache.commons.lang3.time.DateUtils.isSameDay(startTime, endTime)) {
            str.append(formatLocaleTime.format(startTime));
        } else {
            str.append(formatLocaleTime.format(startTime));
            str.append(", ");
            str.append(formatMonthDay.format(startTime));
        }

        str.append(" - ");

        str.append(formatLocaleTime.format(endTime));
        str.append(", ");
        str.append(formatMonthDay.format(endTime));

        return str.toString();
    }

    /**
     * Formats the range with English month abbreviations in UTC, e.g. Mar 3, 2014. The end date is
     * added after a dash only when the two dates fall on different days, judged in the device
     * default zone.
     */
    @SuppressLint("SimpleDateFormat")
    public static String getEventPeriod(Date startTime, Date endTime) {
        DateFormatSymbols symb = new DateFormatSymbols(Locale.ENGLISH);

        SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy");
        format.setDateFormatSymbols(symb);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        StringBuilder str = new StringBuilder();
        str.append(format.format(startTime));

        if (!org.apache.commons.lang3.time.DateUtils.isSameDay(startTime, endTime)) {
            str.append(" - ");
            str.append(format.format(endTime));
        }

        return str.toString();
    }

    /**
     * Elapsed time since checkinDate in the single-unit form; a future checkinDate yields zero
     * seconds.
     */
    public static String getDisplayTimeForActivityFeed(Date checkinDate) {
        Calendar c = Calendar.getInstance();
        Date currentTime = c.getTime();
        return getTimeDifferenceString(checkinDate, currentTime);
    }

    /**
     * Time left until futureDate; a date already passed yields zero seconds.
     */
    public static String getFutureDisplayTime(Date futureDate) {
        Calendar c = Calendar.getInstance();
        Date currentTime = c.getTime();
        return getTimeDifferenceString(currentTime, futureDate);
    }

    /**
     * Returns only the coarsest nonzero unit followed by its letter resource, dropping the smaller
     * units. Days are not capped, so long spans stay in days.
     */
    public static String getTimeDifferenceString(Date beginDate, Date endDate) {
        String s;
        Context context = WelreTorApplication.getInstance().getApplicationContext();
        long diffInSeconds = (endDate.getTime() - beginDate.getTime()) / 1000;

        if (diffInSeconds > 0) {

            // For example, 3725 seconds gives sec 5, then 62 minutes so min is 2, then 1 hour and
            // 0 days, which renders as 1 followed by hours_letter.
            long sec = (diffInSeconds >= 60 ? diffInSeconds % 60 : diffInSeconds);
            long min = (diffInSeconds = (diffInSeconds / 60)) >= 60 ? diffInSeconds % 60 : diffInSeconds;
            long hrs = (diffInSeconds = (diffInSeconds / 60)) >= 24 ? diffInSeconds % 24 : diffInSeconds;
            long days = diffInSeconds / 24;

            if (days > 0) {
                s = days + context.getString(R.string.day_letter);

            } else {
                if (hrs > 0) {
                    s = hrs + context.getString(R.string.hours_letter);
                } else {
                    if (min > 0) {
                        s = min + context.getString(R.string.minutes_letter);
                    } else {
                        s = sec + context.getString(R.string.seconds_letter);
                    }
                }
            }
        } else {
            // Zero or negative differences, including spans under one second that truncate to
            // zero, render as zero seconds.
            s = "0" + context.getString(R.string.seconds_letter);
        }

        return s;
    }


    /**
     * Treats a Date built from a millisecond count as a duration; UTC keeps the device offset out,
     * so new Date(3723000) prints 01:02:03.
     */
    private static final SimpleDateFormat CLOCK_FORMAT;
    static {
        CLOCK_FORMAT = new SimpleDateFormat("HH:mm:ss");
        CLOCK_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Whole days come from truncating division: under 24 hours shows the clock form, 24 up to just
     * under 48 hours shows one_day, and longer spans pass the day count to x_days.
     */
    public static CharSequence getClockTimeFromMillisRemaining(long millisUntilFinished, Resources resources) {
        Date timeLeft = new Date(millisUntilFinished);

        final int dayInMillis = 1000 * 60 * 60 * 24;
        int daysLeft = (int) (millisUntilFinished / dayInMillis);

        return daysLeft == 1 ? resources.getString(R.string.one_day)
                : daysLeft > 1 ? resources.getString(R.string.x_days, daysLeft)
                : CLOCK_FORMAT.format(timeLeft);
    }


    /**
     * Returns the index of the first entry, parsed as yyyy-MM-dd, that falls on today's date, or
     * defValue when none does or the list is empty. Entries that fail to parse are logged and
     * skipped.
     */
    public static int getCurrentDayPos(@NonNull List<String> days, int defValue) {
        Date today = new Date();
        int currentDayPos = defValue;

        for (String day : days) {
            try {
                Date agendaDate = mAgendaDateFormat.parse(day);
                if (org.apache.commons.lang3.time.DateUtils.isSameDay(today, agendaDate)) {
                    // indexOf returns this same position, because any earlier equal string would
                    // have matched first and ended the loop.
                    currentDayPos = days.indexOf(day);
                    break;
                }
            } catch (Exception e) {
                DDLog.e(TAG, e.getMessage(), e);
            }
        }

        return currentDayPos;
    }

}
