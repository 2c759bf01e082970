package app.remoteconfig.listeners;

import mail.OmtpException;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import logging.LogFactory;
import app.omtp.EnumParser;
import app.omtp.KeyedEnum;
import app.omtp.ParamKey;

class WrappedMessageData
{
    private static final LogFactory logger = LogFactory.getInstance();
    private final Map<String, String> fields;
    private final DateFormat dateFormat;

    WrappedMessageData(Map<String, String> fields, DateFormat dateFormat)
    {
        // This copies the map, so later changes to the caller's map are not seen here.
        this.fields = new HashMap<>(fields);

        this.dateFormat = dateFormat;
    }

    <T extends Enum<T> & KeyedEnum> T getEnum(ParamKey key, Class<T> cls) throws OmtpException
    {
        // An absent key gives null. An IllegalArgumentException from EnumParser becomes
        // OmtpException.
        String value = fields.get(key.getKey());
        if (value == null)
        {
            return null;
        }

        T res;
        try
        {
            res = EnumParser.parse(value, cls);
        }
        catch (IllegalArgumentException e)
        {
            throw new OmtpException(key, value, cls);
        }
        return res;
    }

    Integer getInteger(ParamKey key) throws OmtpException
    {
        // Only an absent key gives null. A present empty value, as splitPairs produces, or "12a"
        // throws OmtpException.
        String value = fields.get(key.getKey());
        if (value == null)
        {
            return null;
        }

        try
        {
            return Integer.parseInt(value);
        }
        catch (RuntimeException e)
        {
            throw new OmtpException(key, value, e);
        }
    }

    /**
     * Function to retrieve the value of the supplied param key as a string
     * @param key The parameter key to retrieve the value of
     * @return Returns the value of the parameter as a string
     */
    String getString(ParamKey key)
    {
        return fields.get(key.getKey());
    }

    /**
     * Function to retrieve the value of the supplied param key and convert the value to a date
     * @param key The parameter key to retrieve the value of
     * @return Returns the parameter value as epoch milliseconds or null if the value cannot be
     * parsed to the formatted date or epoch date
     */
    Long getDate(ParamKey key) throws OmtpException
    {
        // Unlike getInteger, this never throws on bad input. Absent, empty or unparseable values
        // all give null.
        String value = fields.get(key.getKey());
        if (TextUtils.isEmpty(value))
        {
            return null;
        }

        if(isEpochDate(value))
        {
            try
            {
                // More digits than a long can hold throw NumberFormatException, which gives null
                // here.
                return Long.parseLong(value);
            }
            catch (NumberFormatException e)
            {
                logger.log("Parsing the epoch date field in the push message failed: ", e);
                return null;
            }
        }
        else
        {
            try
            {
                // Strings with fewer than 13 digits, such as a 10-digit value, are parsed with
                // dateFormat rather than as epoch values.
                return dateFormat.parse(value).getTime();
            }
            catch (ParseException e)
            {
                logger.log("Parsing the formatted date field in the push message failed: ", e);
                return null;
            }
        }
    }

    /**
     * check whether the input string data is epoch time format.
     * @param dateString the input string data.
     * @return true , the dateString is epoch string,otherwise not.
     */
    boolean isEpochDate(String dateString)
    {
        if (TextUtils.isEmpty(dateString))
        {
            return false;
        }

        // Only strings of 13 or more digits count as epoch milliseconds.
        final String pattern = "^[0-9]{13,}$";
        return dateString.matches(pattern);
    }

    @Override
    public String toString()
    {
        return "WrappedMessageData [mFields=" + this.fields + "]";
    }
}
