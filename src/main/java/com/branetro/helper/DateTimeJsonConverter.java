/*
 * Gson adapter for Joda DateTime values. It writes each value with toString and reads text back
 * with DateTime.parse, then moves the result into the zone reported by the injected Time. Text
 * that fails to parse becomes null instead of a JsonParseException.
 */
package com.branetro.helper;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.DateTime;

/**
 * Serialises and de-serialises <code>DateTime</code> objects.
 *
 */
public class DateTimeJsonConverter implements JsonSerializer<DateTime>,
        JsonDeserializer<DateTime> {

    /**
     * Source of the zone that every deserialised value is converted to.
     */
    private final Time time;

    public DateTimeJsonConverter(Time time) {
        this.time = time;
    }

    @Override
    public JsonElement serialize(DateTime dateTime, Type type, JsonSerializationContext context) {
        return new JsonPrimitive(dateTime.toString());
    }

    @Override
    public DateTime deserialize(
            JsonElement json,
            Type type,
            JsonDeserializationContext context
    ) throws JsonParseException {
        try {
            // withZone keeps the same instant and changes only the zone used for field values.
            // Unparseable text such as "abc" throws IllegalArgumentException, which the catch
            // turns into null.
            return DateTime.parse(json.getAsString())
                    .withZone(time.getTimeZone());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
