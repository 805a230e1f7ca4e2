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
        // other scripts: their letters make words, and their keywords are found
        assertEquals("\u041f\u0440\u0438\u0432\u0435\u0442 \u043c\u043d\u0435 ",
                RemoveAgeFromString.INSTANCE.censorAge("\u041f\u0440\u0438\u0432\u0435\u0442, \u043c\u043d\u0435 12 \u043b\u0435\u0442"));
        // a keyword inside a longer word stays
        assertEquals("A general letter fan,   old", RemoveAgeFromString.INSTANCE.censorKeepingStructure("A general letter fan, 12 years old"));
    }
}
