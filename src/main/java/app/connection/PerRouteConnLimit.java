/*
 * Implements httpclient's ConnPerRoute to tell a connection manager how many connections each
 * HttpRoute may hold. A lookup checks the concurrent per-route map first and otherwise falls back
 * to the default, which must be positive.
 */
package app.connection;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.util.Args;

@Deprecated
public final class PerRouteConnLimit implements ConnPerRoute {

    private final ConcurrentHashMap<HttpRoute, Integer> maxPerRoute;
    /**
     * Volatile so a value set on one thread is seen by threads calling getMaxForRoute.
     */
    private volatile int defaultMaxPerRoute;

    public PerRouteConnLimit(final int defaultMaxPerRoute) {
        super();
        this.maxPerRoute = new ConcurrentHashMap<HttpRoute, Integer>();
        setDefaultMaxPerRoute(defaultMaxPerRoute);
    }

    /**
     * With no argument the default limit is httpclient's default, 2.
     */
    public PerRouteConnLimit() {
        this(ConnPerRouteBean.DEFAULT_MAX_CONNECTIONS_PER_ROUTE);
    }

    @Override
    public int getMaxForRoute(final HttpRoute route) {
        // A null route throws IllegalArgumentException.
        Args.notNull(route, "HTTP route");
        // A route absent from the map, e.g. any route while the map is empty, gets
        // defaultMaxPerRoute.
        Integer max = this.maxPerRoute.get(route);
        if (max != null) {
            return max.intValue();
        }
        return this.defaultMaxPerRoute;
    }

    public void setDefaultMaxPerRoute(final int max) {
        // Throws IllegalArgumentException for zero or negative values, so the constructor rejects
        // them too.
        Args.positive(max, "Default max per route");
        this.defaultMaxPerRoute = max;
    }

    @Override
    public String toString() {
        // Shows only the per-route map entries, not the default.
        return this.maxPerRoute.toString();
    }

}
