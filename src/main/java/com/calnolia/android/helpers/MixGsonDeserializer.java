package com.calnolia.android.helpers;

import com.calnolia.android.entities.Mix;
import com.calnolia.android.entities.MixResults;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Gson deserializer for a paged mix result: reads the paging fields and the "data" array,
 * normalizing the tags of each mix.
 */
public class MixGsonDeserializer implements JsonDeserializer<MixResults> {
    @Override
    public MixResults deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        MixResults result = new MixResults();
        result.data = new ArrayList<>();
        JsonObject jObject = json.getAsJsonObject();
        // Each paging key is read without checking that it exists. A JSON null becomes 0 for
        // numbers or an empty string for links.
        result.count = jObject.get("count").isJsonNull() ? 0 : jObject.get("count").getAsInt();
        result.offset = jObject.get("offset").isJsonNull() ? 0 : jObject.get("offset").getAsInt();
        result.limit = jObject.get("limit").isJsonNull() ? 0 : jObject.get("limit").getAsInt();
        result.first = jObject.get("first").isJsonNull() ? "" : jObject.get("first").getAsString();
        result.last = jObject.get("last").isJsonNull() ? "" : jObject.get("last").getAsString();
        result.previous = jObject.get("previous").isJsonNull() ? "" : jObject.get("previous").getAsString();
        result.next = jObject.get("next").isJsonNull() ? "" : jObject.get("next").getAsString();
        // The "data" array is required. An empty array gives an empty list, never null.
        JsonArray jArray = jObject.get("data").getAsJsonArray();
        int nbrMixes = jArray.size();

        Gson gson = new GsonBuilder().create();

        for (int i = 0; i < nbrMixes; i++) {
            JsonObject jObj = (JsonObject) jArray.get(i);
            Mix mix = gson.fromJson(jObj, Mix.class);
            normalizeTags(mix);
            result.data.add(mix);
        }

        return result;
    }

    /**
     * Turns the tags of a parsed mix into space-separated words, or "" when it has none.
     */
    public static void normalizeTags(Mix mix) {
        // Manual string tweaking to convert tags array from ["Lol","Another", "Hey"] to
        // space-separated words
        if (mix.getTags() != null && mix.getTags().length() > 0) {
            // Strips everything up to the last "[" and from the first "]" onward, then removes
            // quotes and turns commas into spaces. ["Lol","Another", "Hey"] becomes "Lol
            // Another  Hey", with a double space where the input had ", ".
            String strippedTags = mix.getTags().replaceAll(".*\\[|\\].*", "").replaceAll("\"", "").replaceAll(",", " ");
            mix.setTags(strippedTags);
        } else {
            // Null or empty tags are stored as an empty string, so getTags never returns null
            // for parsed mixes.
            mix.setTags("");
        }
    }
}
