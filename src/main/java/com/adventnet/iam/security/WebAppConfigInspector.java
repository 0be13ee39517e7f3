/*
 * Reads, by reflection, the dispatcher types the servlet container maps to a named filter, mainly
 * to tell whether that filter runs on FORWARD dispatch. The servlet context is first unwrapped to
 * a Tomcat StandardContext, then every filter map naming the filter adds its dispatcher names. Any
 * failure yields null, so callers get true, false or unknown.
 */
package com.adventnet.iam.security;

import java.lang.reflect.Field;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

final class WebAppConfigInspector {
    private static final String STANDARD_CONTEXT = "org.apache.catalina.core.StandardContext";

    private WebAppConfigInspector() {}

    static Boolean declaresForwardDispatcher(FilterConfig filterConfig) {
        Set<String> dispatcherTypes = filterDispatcherTypes(
                filterConfig.getServletContext(),
                filterConfig.getFilterName()
        );
        // Null means the mappings could not be read, so unknown is kept apart from false.
        if (dispatcherTypes == null) {
            return null;
        }
        for (String dispatcher : dispatcherTypes) {
            if ("FORWARD".equalsIgnoreCase(dispatcher)) {
                return Boolean.TRUE;
            }
        }
        // Also reached when no filter map names this filter, since the set is then empty.
        return Boolean.FALSE;
    }

    // Returns null when the filter mappings can't be read from the container.
    static Set<String> filterDispatcherTypes(ServletContext servletContext, String filterName) {
        Object context = standardContext(servletContext);
        if (context == null) {
            return null;
        }
        try {
            Object[] filterMaps = (Object[]) context.getClass().getMethod("findFilterMaps").invoke(context);
            // Several maps may name one filter; the set keeps first-seen order and drops repeated
            // dispatcher names.
            Set<String> dispatcherTypes = new LinkedHashSet<>();
            for (Object filterMap : filterMaps) {
                String name = (String) filterMap.getClass().getMethod("getFilterName").invoke(filterMap);
                if (filterName.equals(name)) {
                    for (String dispatcher : (String[]) filterMap.getClass().getMethod("getDispatcherNames").invoke(filterMap)) {
                        dispatcherTypes.add(dispatcher);
                    }
                }
            }
            return dispatcherTypes;
        } catch (Throwable unreadable) {
            // A null filterName, a missing method or a failed cast all end here as null.
            return null;
        }
    }

    private static Object standardContext(ServletContext servletContext) {
        try {
            Object context = servletContext;
            // Unwrap nested "context" fields, at most three levels, until the StandardContext is reached.
            for (int depth = 0; depth < 3 && context != null
                    && !STANDARD_CONTEXT.equals(context.getClass().getName()); depth++) {
                // getDeclaredField looks only at the runtime class, not its superclasses; a
                // missing field throws and yields null.
                Field inner = context.getClass().getDeclaredField("context");
                inner.setAccessible(true);
                context = inner.get(context);
            }
            // If three unwraps have not reached StandardContext, null is returned.
            return context != null && STANDARD_CONTEXT.equals(context.getClass().getName()) ? context : null;
        } catch (Throwable notTomcat) {
            return null;
        }
    }
}
