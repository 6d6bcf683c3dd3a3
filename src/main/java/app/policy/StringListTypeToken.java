/*
 * Gson TypeToken subclass that captures List<String> as a runtime generic type.
 */
package app.policy;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class StringListTypeToken extends TypeToken<List<String>> {
    public StringListTypeToken(StringListParser owner) {}
}
