/*
 * Contract for supplying two route arrays, both declared non-null.
 */
package app.router;

import android.support.annotation.NonNull;

import route.Route;

public interface RouteProvider {

    @NonNull
    Route[] getRoutes();

    @NonNull
    com.wangjie.rapidrouter.core.b_2[] getRapidRoutes();
}
