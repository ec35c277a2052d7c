/*
 * Lets Gson store Joda LocalDate as a JSON string: serialize formats it with a fixed pattern, and
 * deserialize hands the string to LocalDate.parse, whose ISO parser reads that pattern back.
 */
package com.branetro.helper;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import org.joda.time.LocalDate;

import java.lang.reflect.Type;

/**
 * Serialises and de-serialises <code>LocalDate</code> objects as yyyy-MM-dd.
 */
public class LocalDateJsonConverter implements JsonSerializer<LocalDate>,
        JsonDeserializer<LocalDate> {

    @Override
    public JsonElement serialize(LocalDate date, Type type, JsonSerializationContext context) {
        return new JsonPrimitive(date.toString("yyyy-MM-dd"));
    }

    @Override
    public LocalDate deserialize(
            JsonElement json,
            Type type,
            JsonDeserializationContext context
    ) throws JsonParseException {
        try {
            // A string the parser rejects, such as one with month 13, throws an
            // IllegalArgumentException subclass, so the field comes back null instead of failing
            // the whole parse.
            return LocalDate.parse(json.getAsString());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
