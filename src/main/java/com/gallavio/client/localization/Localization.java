package com.gallavio.client.localization;

/**
 * This interface provides the root localization support to the Gallavio client
 *
 */
public interface Localization {

    /**
     * Returns the formatted date for the specified day
     *
     * @param time the millis since the epoch of the day of interest
     * @return the result
     */
    public String getDate(long time);

    /**
     * Returns the formatted date for the specified floating day
     *
     * @param time the millis since the epoch of the day of interest
     * @return the result
     */
    public String getDateFloating(long time);

    /**
     * Returns the formatted date for the specified located day
     *
     * @param time the millis since the epoch of the day of interest
     * @return the result
     */
    public String getDateLocated(long time);

    /**
     * Return the language string corresponding to the resourceId passed as
     * parameter
     * @param resourceId
     * @return the language string
     */
    public String getLanguage(String resourceId);


    /**
     * Return the language string corresponding to the resourceId passed as
     * parameter. The string may have a %d part, substituted with the number
     * parameter passed.
     *
     * @param resourceId
     * @param number the number to substitute to the %d in the language string
     * @return the language string
     */
    public String getLanguageWithNumber(String resourceId, int number);


    /**
     * Return the language string corresponding to the resourceId passed as
     * parameter. The string may have a %d part, substituted with the number
     * parameter passed.
     *
     * @param resourceId
     * @param string the string to substitute to the %s in the language string
     * @param number the number to substitute to the %d in the language string
     * @return the language string
     */
    public String getLanguageWithNumber(String resourceId, String string, int number);

    /**
     * Return the language string corresponding to the resourceId passed as
     * parameter. The string may have a %s part, substituted with the string
     * parameter passed.
     *
     * @param resourceId
     * @param string the string to substitute to the %s in the language string
     * @return the language string
     */
    public String getLanguageWithSource(String resourceId, String string);

    /**
     * Returns the name and year of the month
     */
    public String getMonthYear(long l);

    /**
     * Returns the formatted time for the specified time
     *
     * @param time the milli seconds since the epoch
     * @return the result
     */
    public String getTime(long time);

    /**
     * Returns the formatted floating time for the specified time
     *
     * @param time the milli seconds since the epoch
     * @return the result
     */
    public String getTimeFloating(long time);

    /**
     * Returns the name of the day of the week
     */
    public String getWeekDay(long l);
}
