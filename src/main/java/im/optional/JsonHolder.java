package im.optional;

import com.google.gson.Gson;

/**
 * The one Gson that the IM module shares.
 */
public class JsonHolder {
    public static final Gson GSON = new Gson();
}
