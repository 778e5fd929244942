/*
 * Buffers the response of each non-excluded request so that, after the controller has run, it can
 * see whether the answer was an empty 200. In that case it writes the success envelope straight to
 * the real response. The buffered bytes are then copied out. init must have read the exclusion
 * patterns before doFilter can match paths against them.
 */
package live.jialing.platform.core.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import live.jialing.core.web.ResponseResult;
import live.jialing.util.mapper.JsonMapper;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.MediaType;
import org.springframework.util.PatternMatchUtils;
import org.springframework.web.util.ContentCachingResponseWrapper;

/**
 * Gives a request whose handling ends with 200 and an empty body (a void or null controller answer)
 * the success envelope. The init parameter exclusions lists, comma-separated, the paths it leaves
 * untouched; in it \* stands for any characters.
 */
public class RestVoidFilter implements Filter {

    /**
     * With no init parameter the array stays empty, so no path matches and every request gets
     * buffered.
     */
    private String[] exclusions = new String[0];

    @Override
    public void init(FilterConfig filterConfig) {
        String value = filterConfig.getInitParameter("exclusions");
        if (value != null) {
            exclusions = StringUtils.split(value.replace("\\*", "*"), ',');
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        // Strips the context path so the patterns match paths relative to the application: with
        // context /app, the URI /app/void becomes /void.
        String path = req.getRequestURI().substring(req.getContextPath().length());
        if (PatternMatchUtils.simpleMatch(exclusions, path)) {
            chain.doFilter(request, response);
            return;
        }
        // Holds the body back so its size can be checked after the chain. Nothing written to the
        // wrapper reaches the client before copyBodyToResponse.
        ContentCachingResponseWrapper wrapper = new ContentCachingResponseWrapper((HttpServletResponse) response);
        chain.doFilter(request, wrapper);
        // Both tests must hold. Any other status, or any body at all, leaves the answer exactly as
        // the controller wrote it.
        if (wrapper.getStatus() == HttpServletResponse.SC_OK && wrapper.getContentSize() == 0) {
            // Writes to the unwrapped response, not to the wrapper. The cache is empty here, so
            // the copy below adds no bytes.
            response.setContentType(MediaType.APPLICATION_JSON_UTF8_VALUE);
            response.getWriter().write(JsonMapper.toSameJson(new ResponseResult()));
        }
        // Must run on every buffered path; without it the controller's body would never leave the
        // cache.
        wrapper.copyBodyToResponse();
    }

    @Override
    public void destroy() {
    }
}
