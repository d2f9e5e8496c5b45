/*
 * Lazily creates one shared Jackson ObjectMapper and its JsonFactory, and uses the mapper to
 * convert JSON trees into typed objects.
 */
package de.galvirix.subscription.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class JsonUtil {

    private static ObjectMapper sObjectMapper;

    private static JsonFactory factory;

    public static ObjectMapper defaultMapper() {
        if (sObjectMapper == null) {
            sObjectMapper = new ObjectMapper();
        }
        return sObjectMapper;
    }

    public static JsonFactory getFactory(){
        if (sObjectMapper == null) {
            sObjectMapper = new ObjectMapper();
        }
        if (factory == null) {
            // The factory is taken from the shared mapper, so both use the same configuration.
            factory = sObjectMapper.getFactory();
        }
        return factory;
    }

    /**
     * Conversion errors are rethrown as an unchecked RuntimeException wrapping the IOException, so
     * callers need no throws clause but still see the failure.
     */
    public static <T> T parseJson(JsonNode json, Class<T> cls){
        T parsed = null;
        try {
            parsed = defaultMapper().treeToValue(json, cls);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return parsed;
    }

}
