package welmetro.polcon;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Post represents a post from the Facebook page of Polcon, each place to check is an entry in the feed. It works out
 * from the feed text: type, city, info, site and id.
 */

public class Post {
    //properties
    private int index;
    private boolean handled=false;
    boolean isRegular=true;

    private String type;
    private String info;
    private String site;
    private String city;
    private String time;
    private String id;

    public Post() {

    }

    /**
     * Parses a feed message split on single spaces. The first token is the type. FLITS, ALCO and
     * ANDERE with more after them get a city, info and site, and any other message keeps the whole
     * text as info.
     */
    public Post(String raw, String timeCreated, String id) {
        //split raw to get all parts
        try {
            String[] temp = raw.split(" ");
            type = temp[0];
            if ((type.equals("FLITS") || type.equals("ALCO") || type.equals("ANDERE")) && temp.length > 1) {
                info = "";

                int start = 2;
                // With four tokens or fewer, the city is the second token and info starts at the
                // third. Longer messages skip the second token and take the third as city.
                if (temp.length <= 4) {
                    city = temp[1];
                } else {
                    city = temp[2];
                    start = 3;
                }

                // The loop stops before the last token, which is the site. For example, "FLITS Gent
                // Kortrijkse-steenweg x.be" gives city "Gent" and info "Kortrijkse steenweg".
                for (int i = start; i < temp.length - 1; i++) {
                    info += " ";
                    info += temp[i];
                }
                //remove white spaces from begin and end
                info = info.trim();
                //remove a trailing '-'
                if (info.endsWith("-")) {
                    info = info.substring(0, info.length() - 1);
                }
                //replace all '-' with spaces
                info = info.replace("-", " ");

                site = temp[temp.length - 1];
                if (!site.contains("www") && !site.contains("://")) {
                    site = "www." + site;
                    if (!site.contains("http://")) {
                        site = "http://" + site;
                    }
                }
            } else {
                isRegular=false;
                info = raw;
                site = "http://www.roadalert.example";
                city="";
            }


            time = timeAgoInWords(getLocalDateFromUTCString(timeCreated));
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        // This is set after the catch, so the id is kept even when parsing stops early.
        this.id = id;
    }

	/*
	Describe how long ago the given Date was, in minutes, hours or a day
	 */

    public static String timeAgoInWords(Date from) {
        Date now = new Date();

        long distanceInMin = (now.getTime() - from.getTime()) / 60000;

        // The ranges overlap at 1 and 45, and the first match wins. Hours and days use integer
        // division, so 150 minutes gives "2" hours. A time slightly ahead of this clock gives "1"
        // minute.
        if (distanceInMin <= 1) {
            return "1 " + ParentActivity.context.getResources().getString(R.string.txt_minutes);
        } else if (1 <= distanceInMin && distanceInMin <= 45) {
            return distanceInMin + " " + ParentActivity.context.getResources().getString(R.string.txt_minutes);
        } else if (45 <= distanceInMin && distanceInMin <= 89) {
            return "1 " + ParentActivity.context.getResources().getString(R.string.txt_hours);
        } else if (90 <= distanceInMin && distanceInMin <= 1439) {
            return (distanceInMin / 60) + " " + ParentActivity.context.getResources().getString(R.string.txt_hours);
        } else {
            return (distanceInMin / 1440) + " " + ParentActivity.context.getResources().getString(R.string.txt_day);
        }
    }

	/*
	Convert a UTC time string into a Date in local time
	 */

    public Date getLocalDateFromUTCString(String utcLongDateTime) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+SSSS");
        // A parse failure leaves 0, so the result is the epoch shifted by the local offset.
        long timemillies = 0;
        try {
            timemillies = dateFormat.parse(utcLongDateTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // default time zone
        TimeZone tz = TimeZone.getDefault();

        // get the current local offset
        long offset = tz.getRawOffset();

        // Now sum the UTC time in the mills seconds and offset to convert to local "long" value.
        long localTimeinMillis = timemillies + offset;
        // Daylight saving is checked for the current moment, not for the parsed time.
        int dstOffset = 0;
        // Check if the device currently, in local time, has day light savings active.
        if (tz.inDaylightTime(new Date()))
        dstOffset = tz.getDSTSavings();

        // sum the local time in mills with the dstOffset
        localTimeinMillis += dstOffset;

        return new Date(localTimeinMillis);
    }

    public String getType(){
        return type;
    }
    public String getCity(){
        return city;
    }
    public String getTime(){
        return time;
    }
    public String getSite(){
        return site;
    }
    public String getInfo(){
        return info;
    }
    public String getId(){
        return id;
    }

    public boolean isHandled() {
        return handled;
    }

    public void handle(){
         handled=true;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
