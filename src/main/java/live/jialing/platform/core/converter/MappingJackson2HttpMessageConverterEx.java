/*
 * Wraps JSON response bodies in ResponseResult unless they are already a String, a ResponseResult
 * or a ResponseEntity. ContextConfiguration registers this class in place of Spring Boot's default
 * Jackson converter.
 */
package live.jialing.platform.core.converter;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Type;

import live.jialing.core.web.ResponseResult;

import org.springframework.http.HttpOutputMessage;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

public class MappingJackson2HttpMessageConverterEx extends MappingJackson2HttpMessageConverter {


    public MappingJackson2HttpMessageConverterEx() {
        super();
    }

    public MappingJackson2HttpMessageConverterEx(ObjectMapper objectMapper) {
        super(objectMapper);
    }

    @Override
    protected void writeInternal(Object object, Type type, HttpOutputMessage outputMessage) throws IOException, HttpMessageNotWritableException {
        // For example, a controller that returns a List is written as a ResponseResult whose data
        // is that list. A null body also reaches the else branch and becomes a wrapper with null
        // data.
        if (object instanceof String || object instanceof ResponseResult ||  object instanceof ResponseEntity) {
            super.writeInternal(object, type, outputMessage);
        } else {
            ResponseResult response=new ResponseResult();
            response.setData(object);
            // The type is passed as ResponseResult.class so that Jackson serializes the wrapper
            // and not the controller's declared return type.
            super.writeInternal(response, ResponseResult.class, outputMessage);
        }
    }
}
