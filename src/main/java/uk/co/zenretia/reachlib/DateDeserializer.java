/*
 * Gson deserializer that turns JSON strings into Date values, read with the ISO-style pattern in
 * GMT. An empty string becomes null, and text the pattern cannot parse becomes a
 * JsonParseException.
 */
package uk.co.zenretia.reachlib;

import android.annotation.SuppressLint;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateDeserializer implements JsonDeserializer<Date> {

    /**
     * SimpleDateFormat is not thread-safe, and these shared static instances are used by every
     * deserialize call, so each parse holds the formatter's lock.
     */
    @SuppressLint("SimpleDateFormat")
    final static SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    @SuppressLint("SimpleDateFormat")
    final static SimpleDateFormat invariantFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
    static {
        invariantFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        isoDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        try {
            String value = json.getAsString();
            synchronized (isoDateFormat) {
                // SimpleDateFormat.parse stops once the pattern is matched, so trailing text such
                // as fractional seconds or a zone suffix is ignored and the time is still taken as
                // GMT.
                return "".equals(value) ? null : isoDateFormat.parse(value);
            }
        } catch (ParseException e) {
            e.printStackTrace();
            // The ParseException is printed but not attached as the cause.
            throw new JsonParseException("Invalid date format");
        }
    }
}
