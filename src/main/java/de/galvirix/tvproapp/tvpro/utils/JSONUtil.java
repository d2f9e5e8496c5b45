package de.galvirix.tvproapp.tvpro.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * facade for the OM lib
 */
public class JSONUtil
{
    /**
     * Created lazily on first use and shared by every caller. Creation is not synchronized.
     */
    private static ObjectMapper sObjectMapper;
    private static JsonFactory factory;

    public static ObjectMapper defaultMapper()
    {
        if( sObjectMapper == null)
        {
            sObjectMapper = new ObjectMapper();
        }
        return sObjectMapper;
    }

    public static JsonFactory getFactory()
    {
        if( sObjectMapper == null)
        {
            sObjectMapper = new ObjectMapper();
        }
        if( factory == null)
        {
            // The factory is taken from the shared mapper, so both use the same configuration.
            factory = sObjectMapper.getFactory();
        }
        return factory;
    }


    /**
     * converts a json tree into an object of the given type
     *
     * @param tree the json tree
     * @param type the target class
     * @return the converted object
     */
    public static <T> T parseJson(JsonNode tree, Class<T> type)
    {
        try
        {
            return defaultMapper().treeToValue(tree, type);
        }
        catch( IOException ioe)
        {
            // Conversion errors come back unchecked: callers get a RuntimeException that wraps the
            // IOException.
            throw new RuntimeException(ioe);
        }
    }
}
