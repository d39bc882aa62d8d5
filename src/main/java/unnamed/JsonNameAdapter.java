/*
 * Abstract hook over a Gson JsonReader, reached through a static INSTANCE that stays null until it
 * is assigned.
 */
package unnamed;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

public abstract class JsonNameAdapter {
    public static JsonNameAdapter INSTANCE;

    public abstract void promoteNameToValue(JsonReader jsonReader) throws IOException;
}
