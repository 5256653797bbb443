/*
 * For each request, reads a route tag header and a gray group header into an immutable holder and
 * publishes it through a static thread-local, so code later in the chain on the same thread can
 * read both values. The holder is removed in a finally block whether the chain returns or throws,
 * so a pooled thread does not carry one request's values into the next.
 */
package com.calvatro.soa.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.apache.commons.lang3.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 *
 * 灰度FILTER
 *
 */
public class GrayFilter extends OncePerRequestFilter {

    public static final ThreadLocal<GrayHeaderInfo> GRAY_HEADER_INFO_DATA = new ThreadLocal<>();
    public static final String DY_PREFIX = "dy-";
    public static final String ROUTE_TAG_KEY = "dy-route-tag";
    public static final String GRAY_GROUP = "gray-group";
    /**
     * Holds the name of the header to read the gray group from, not the group value itself.
     */
    private final String grayGroup;

    public GrayFilter(String grayGroup) {
        // A null or whitespace-only name falls back to the header name "gray-group".
        if (StringUtils.isBlank(grayGroup)) {
            grayGroup = GRAY_GROUP;
        }
        this.grayGroup = grayGroup;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request,
                                    HttpServletResponse response,
                                    FilterChain chain) throws ServletException, IOException {

        String routeTag = request.getHeader(ROUTE_TAG_KEY);
        String grayGroup = request.getHeader(this.grayGroup);

        // Missing headers give null fields, but the holder is still set, so readers must handle
        // null values.
        GrayHeaderInfo info = new GrayHeaderInfo(routeTag, grayGroup);

        GRAY_HEADER_INFO_DATA.set(info);

        try {
            chain.doFilter(request, response);
        } finally {
            GRAY_HEADER_INFO_DATA.remove();
        }
    }

    @Data
    @EqualsAndHashCode
    public static final class GrayHeaderInfo {
        private final String routeTag;
        private final String grayGroup;

        public GrayHeaderInfo(String routeTag, String grayGroup) {
            this.routeTag = routeTag;
            this.grayGroup = grayGroup;
        }

        public String getRouteTag() {
            return routeTag;
        }

        public String getGrayGroup() {
            return grayGroup;
        }
    }

}
