/*
 * A checked exception that parse methods throw, with a message naming the unexpected action or
 * state value.
 */
package com.zalsalin.voice.devicemanagement.common;

/**
 * Thrown when a broadcast intent does not carry the action or the extras of the state it is
 * parsed into.
 */
public class ParseException extends Exception
{
    public ParseException(String message) {
        super(message);
    }
}
