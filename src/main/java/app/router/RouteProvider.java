package app.router;

import app.annotation.LowVersionFallback;
import app.annotation.NonNull;

import route.Route;

public interface RouteProvider {

    @LowVersionFallback
    Route[] getRoutes();

    @NonNull
    com.wangjie.rapidrouter.core.b_2[] getRapidRoutes();
}
