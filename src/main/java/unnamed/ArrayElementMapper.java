/*
 * Maps an Integer index to the "name" string of the JSON object at that index in the held array.
 * It works as the transform that joins medicine line names into one summary.
 */
package unnamed;

import java.util.function.Function;

import org.json.JSONArray;

/**
 * Maps a line index to that line's "name", for the reminder's summary text.
 */
public final class ArrayElementMapper implements Function<Object, CharSequence> {
    private final JSONArray lines;

    public ArrayElementMapper(JSONArray lines) {
        this.lines = lines;
    }

    @Override
    public CharSequence apply(Object index) {
        return lines.optJSONObject((Integer) index).optString("name");
    }
}
