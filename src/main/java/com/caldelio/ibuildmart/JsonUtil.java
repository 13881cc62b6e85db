/*
 * Static helpers that convert between objects and JSON text with Jackson 1.x, creating a new
 * ObjectMapper on each call. Every method logs parse or mapping errors and returns null instead of
 * throwing, so callers must check for null and cast the Object result.
 */
package com.caldelio.ibuildmart;

import android.util.Log;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class JsonUtil {
    private static final String TAG = JsonUtil.class.getName();

    public static String toJson(Object object) {
        ObjectMapper mapperObj = new ObjectMapper();
        try {
            return mapperObj.writeValueAsString(object);
        } catch (JsonGenerationException e) {
            Log.e(TAG, "Error in Converting Model to Json", e);
        } catch (JsonMappingException e) {
            Log.e(TAG, "Error in Converting Model to Json", e);
        } catch (IOException e) {
            Log.e(TAG, "Error in Converting Model to Json", e);
        }
        return null;
    }
    /**
     * Returns Object rather than T, so callers cast the result. For generic targets such as a list
     * of models, use convertJaksonJSONToModel.
     */
    public static <T> Object toModel(String json, Class<T> object) {
        ObjectMapper mapperObj = new ObjectMapper();
        try {
            return mapperObj.readValue(json, object);
        } catch (JsonGenerationException e) {
            Log.e(TAG, "Error in Converting JSON to Model", e);
        } catch (JsonMappingException e) {
            Log.e(TAG, "Error in Converting JSON to Model", e);
        } catch (IOException e) {
            Log.e(TAG, "Error in Converting JSON to Model", e);
        }
        return null;
    }

    /**
     * A TypeReference keeps generic element types that a plain Class loses, for example new
     * TypeReference<List<Carousel>>(){}. The type parameter T is not used.
     */
    public static <T> Object convertJaksonJSONToModel(String json, TypeReference type) {
        ObjectMapper mapperObj = new ObjectMapper();
        try {
            return mapperObj.readValue(json, type);
        } catch (JsonGenerationException e) {
            Log.e(TAG, "Error in json generation", e);
        } catch (JsonMappingException e) {
            Log.e(TAG, "Error in convert json to model", e);
        } catch (IOException e) {
            Log.e(TAG, "Input Output Exception", e);
        }
        return null;
    }
}
