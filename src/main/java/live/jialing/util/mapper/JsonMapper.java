/*
 * Serialises objects to JSON text through one static ObjectMapper shared by every caller.
 */
package live.jialing.util.mapper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonMapper {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The object's JSON text, written by one shared ObjectMapper.
     */
    public static String toSameJson(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            // Rethrows as an unchecked exception, so callers need no try block.
            throw new IllegalArgumentException(e);
        }
    }
}
