/*
 * Lets Gson store Joda LocalTime as a JSON string: serialize keeps only hours and minutes, and
 * deserialize reads the string with LocalTime.parse, the ISO time parser.
 */
package com.branetro.helper;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import org.joda.time.LocalTime;

import java.lang.reflect.Type;

/**
 * Serialises and de-serialises <code>LocalTime</code> objects as HH:mm.
 */
public class LocalTimeJsonConverter implements JsonSerializer<LocalTime>,
        JsonDeserializer<LocalTime> {

    @Override
    public JsonElement serialize(LocalTime time, Type type, JsonSerializationContext context) {
        // Seconds and milliseconds are dropped, so 14:05:30 is written as "14:05" and reads back
        // as 14:05:00.
        return new JsonPrimitive(time.toString("HH:mm"));
    }

    @Override
    public LocalTime deserialize(
            JsonElement json,
            Type type,
            JsonDeserializationContext context
    ) throws JsonParseException {
        try {
            // An unparseable string gives null for the field rather than aborting the parse.
            return LocalTime.parse(json.getAsString());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
