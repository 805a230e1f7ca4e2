/*
 * Checks that RemoveAgeFromString drops an age and its unit while other numbers stay, and that the
 * structure-keeping variant leaves the surrounding spaces in place.
 */
package io.utk.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RemoveAgeFromStringTest
{
    @Test
    public void censorsAgesButKeepsOtherWordsAndNumbers()
    {
        assertEquals("I am and like 42 ", RemoveAgeFromString.INSTANCE.censorAge("I am 12 years, and like 42"));
        assertEquals("Hi, I'm   old", RemoveAgeFromString.INSTANCE.censorKeepingStructure("Hi, I'm 12 years old"));
    }
}
