package app.serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class SerializationExceptionTest {

    @Test
    public void serializationFailuresAreIllegalArguments() {
        try {
            throw new UnknownFieldException(7);
        } catch (IllegalArgumentException e) {
            assertEquals(UnknownFieldException.class, e.getClass());
            assertEquals("An unknown field for index 7", e.getMessage());
        }
        IllegalStateException cause = new IllegalStateException("bad input");
        try {
            throw new SerializationException("cannot read", cause);
        } catch (IllegalArgumentException e) {
            assertEquals("cannot read", e.getMessage());
            assertSame(cause, e.getCause());
        }
    }
}
