/*
 * Wraps each HTTP request before the rest of the chain sees it. The wrapper copies the whole body
 * into a byte array once, at construction. Each later getInputStream or getReader call then
 * replays those bytes from the start, so a body that one reader has consumed can be read again
 * downstream. A request that is not an HttpServletRequest passes through unwrapped.
 */
package live.jialing.platform.core.filter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.util.StreamUtils;

/**
 * Hands each HTTP request on with its body read once and kept, so that it can be read again.
 */
public class HttpServletRequestReplacedFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (request instanceof HttpServletRequest) {
            request = new BodyRequestWrapper((HttpServletRequest) request);
        }
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }

    /**
     * getInputStream and getReader each start again from the first byte of the kept body.
     */
    static class BodyRequestWrapper extends HttpServletRequestWrapper {

        private final byte[] body;

        BodyRequestWrapper(HttpServletRequest request) throws IOException {
            super(request);
            // Reading the original stream here uses it up, so the array becomes the only source of
            // the body. The whole body is held in memory. An empty body gives a zero-length array,
            // and reads then return -1 at once.
            body = StreamUtils.copyToByteArray(request.getInputStream());
        }

        @Override
        public ServletInputStream getInputStream() {
            // Each call builds a new stream at offset zero, so separate readers never move each
            // other's position.
            ByteArrayInputStream in = new ByteArrayInputStream(body);
            return new ServletInputStream() {
                @Override
                public int read() {
                    // Returns -1 once every stored byte has been read.
                    return in.read();
                }

                @Override
                public boolean isFinished() {
                    // True as soon as no bytes are left, and at once for an empty body.
                    return in.available() == 0;
                }

                @Override
                public boolean isReady() {
                    // The bytes are already in memory, so a read never has to wait.
                    return true;
                }

                @Override
                public void setReadListener(ReadListener readListener) {
                    // Non-blocking reads with a listener are not supported by this stream.
                    throw new UnsupportedOperationException();
                }
            };
        }

        @Override
        public BufferedReader getReader() throws IOException {
            // Decodes with the request's declared encoding, or UTF-8 when none is set. An unknown
            // encoding name makes InputStreamReader throw UnsupportedEncodingException, which is
            // an IOException.
            String encoding = getCharacterEncoding();
            return new BufferedReader(new InputStreamReader(getInputStream(), encoding != null ? encoding : StandardCharsets.UTF_8.name()));
        }
    }
}
