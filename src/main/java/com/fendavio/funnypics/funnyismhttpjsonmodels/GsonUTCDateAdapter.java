/*
 * Converts Dates to and from JSON strings in UTC for Gson. serialize writes whole seconds with no
 * time zone suffix. deserialize tries three patterns in turn (no fraction, then two-digit and
 * three-digit milliseconds) and returns the first that parses.
 */
package com.fendavio.funnypics.funnyismhttpjsonmodels;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class GsonUTCDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

    private final DateFormat dateFormatNoMilli;
    private final DateFormat dateFormat2Milli;
    private final DateFormat dateFormat3Milli;

    public  GsonUTCDateAdapter() {
        // None of the patterns has a zone field, so the UTC zone set below decides how the text is
        // read and written.
        dateFormatNoMilli = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        dateFormat2Milli = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");
        dateFormat3Milli = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

        dateFormatNoMilli.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateFormat2Milli.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateFormat3Milli.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Marked synchronized because SimpleDateFormat is not thread-safe and these instances are
     * shared by every call.
     */
    @Override
    public synchronized JsonElement serialize(Date date, Type type,
                                 JsonSerializationContext jsonSerializationContext) {
        // Milliseconds are dropped, so 12:00:00.750 is written as 12:00:00.
        return new JsonPrimitive(dateFormatNoMilli.format(date));
    }

    @Override
    public synchronized Date deserialize(JsonElement jsonElement, Type type,
                                            JsonDeserializationContext jsonDeserializationContext) {
        try {
            return dateFormatNoMilli.parse(jsonElement.getAsString());
        } catch (ParseException e) {
        }
        try {
            return dateFormat2Milli.parse(jsonElement.getAsString());
        } catch (ParseException e) {
        }
        try {
            return dateFormat3Milli.parse(jsonElement.getAsString());
        } catch (ParseException e) {
            // Only the last failure is raised, wrapped in JsonParseException, so an unreadable
            // date fails the whole parse.
            throw new JsonParseException(e);
        }
    }
}
