/*
 * Base class for billing objects stored as JSON. Subclasses read themselves with parseJson and
 * write with toJsonStr. Both use a Gson set up with an adapter that stores org.joda.time.LocalDate
 * as a date string, so date fields survive a round trip. savedTime is kept as ISO-8601 text and
 * turned into an Instant on read, and formatField supports the indented multi-line toString of
 * subclasses.
 */
package com.dallenia.common.killbill;

import com.google.gson.annotations.SerializedName;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import app.log2.VvmLog;

import java.lang.reflect.Type;
import java.time.Instant;
import java.time.format.DateTimeParseException;

public class VVMKillBillObject {
    @SerializedName("savedTime")
    protected String savedTime = null; //Instant object actually

    /**
     * Parse failures are logged and return null instead of throwing, including failures raised
     * inside the org.joda.time.LocalDate adapter.
     */
    protected static <T> T parseJson(String jsonStr, Class<T> clazz) {
        try {
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(org.joda.time.LocalDate.class, new JodaDateTimeTypeAdapter())
                    .create();
            return gson.fromJson(jsonStr, clazz);
        } catch (JsonSyntaxException | UnsupportedOperationException | IllegalArgumentException e) {
            VvmLog.error("Error parsing %s json %s %s", clazz, jsonStr, e.getMessage());
            return null;
        }
    }

    public Instant getSavedTime() {
        if (savedTime != null) {
            try {
                // Instant.parse reads the ISO-8601 form that Instant.toString writes in
                // setSavedTime, so a stored value reads back; other text is logged and gives null.
                return Instant.parse(savedTime);
            } catch (DateTimeParseException e) {
                VvmLog.error("getSavedTime exception " + e.getMessage());
                e.printStackTrace();
                return null;
            }
        } else
            return null;
    }

    public void setSavedTime(Instant savedTime) {
        this.savedTime = savedTime.toString();
    }

    protected String formatField(Object value) {
        // Adding four spaces after every line break indents a nested object's multi-line toString
        // one level under its field name in the parent.
        return value == null ? "null" : value.toString().replace("\n", "\n    ");
    }

    /**
     * Gson serializes the runtime class, so a subclass's own fields are written along with
     * savedTime, and nested LocalDate fields use the same adapter.
     */
    public String toJsonStr() {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(org.joda.time.LocalDate.class, new JodaDateTimeTypeAdapter())
                .create();
        return gson.toJson(this);
    }

    /**
     * Stores org.joda.time.LocalDate values as a single JSON string and reads them back from one.
     */
    private static class JodaDateTimeTypeAdapter implements JsonSerializer<org.joda.time.LocalDate>, JsonDeserializer<org.joda.time.LocalDate> {
        @Override
        public org.joda.time.LocalDate deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            return org.joda.time.LocalDate.parse(json.getAsString());
        }

        @Override
        public JsonElement serialize(org.joda.time.LocalDate src, Type type, JsonSerializationContext context) {
            // Prints the date as year-month-day, which LocalDate.parse in deserialize reads back.
            return new JsonPrimitive(org.joda.time.format.ISODateTimeFormat.date().print(src));
        }
    }
}
