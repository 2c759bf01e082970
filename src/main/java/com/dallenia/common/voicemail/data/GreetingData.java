package com.dallenia.common.voicemail.data;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.JsonSyntaxException;

import app.log2.VvmLog;

import java.io.Serializable;
import java.lang.reflect.Type;

public class GreetingData implements Serializable {

    private String greetingType;
    private String greetingId;
    private String greetingUri;
    private String greetingPath;
    private String greetingSubject;

    public GreetingData(String greetingType, String greetingId, String greetingUri, String greetingPath) {
        this.greetingId = greetingId;
        this.greetingType = greetingType;
        this.greetingUri = greetingUri;
        this.greetingPath = greetingPath;
    }


    /**
     * Returns an array of GreetingData objects parsed from a json string,
     * or null if the string cannot be parsed.
     * @param inJsonStr: Json conversion of GreetingData objects list
     */
    public static GreetingData[] fromJsonArray(String inJsonStr) {
        // Only JsonSyntaxException is caught and turned into null; other exceptions propagate. Gson also returns
        // null for null or empty input.
        try {
            Type fooType = new TypeToken<GreetingData[]>() {
            }.getType();
            Gson gson = new Gson();
            return (GreetingData[]) gson.fromJson(inJsonStr, fooType);
        } catch(JsonSyntaxException ex) {
            VvmLog.error("Exception in getGreetingDataArrayFromJsonStr " + ex.getMessage());
        }
        return null;
    }

    /**
     * A null array gives null. Null elements pass through, and a non-GreetingData element throws
     * ClassCastException.
     */
    public static GreetingData[] toGreetingArray(Object[] objArray) {
        if(objArray!=null) {
            GreetingData[] result = new GreetingData[objArray.length];
            for(int i=0;i<objArray.length;i++) {
                result[i] = (GreetingData) objArray[i];
            }
            return result;
        }
        return null;
    }

    /**
     * A null array serializes as the JSON literal null.
     */
    public static String toJson(Object[] objArray) {
        Gson gson = new Gson();
        return gson.toJson(toGreetingArray(objArray));
    }

    public String getGreetingUri() {
        return greetingUri;
    }

    public String getGreetingId() {
        return greetingId;
    }

    public String getGreetingPath() {
        return greetingPath;
    }

    /** The name that the subscriber gave a recorded greeting, uploaded as its subject. */
    public GreetingData withSubject(String subject) {
        greetingSubject = subject;
        return this;
    }

    public String getGreetingSubject() {
        return greetingSubject;
    }

    public String getGreetingType() {
        return greetingType;
    }
}
