/*
 * Checks that ApiInteractorImpl's calls return the records described in a JSON data file, and that
 * a refused call reaches the caller as an ApiException. setUp gets the shared backend and parses
 * stubs/backend/data/backend.json into data. Each test passes an Rx Observable to await, which
 * records either the first onNext value or the ApiException in atomic references and then polls
 * until one of them is set. Expected lists are built from the JSON in file order, so each
 * assertEquals checks both the content and the order of the response.
 */
package com.zenvaria.bll.interactor.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvaria.backend.BackendStandIn;
import com.zenvaria.dal.entity.ChannelInfo;
import com.zenvaria.dal.entity.ColumnEntity;
import com.zenvaria.dal.entity.MovieInfo;
import com.zenvaria.dal.http.response.ChannelLiveTreeResponse;
import com.zenvaria.dal.http.response.CheckResponse;
import com.zenvaria.dal.http.response.ListFilmEntityResponse;
import com.zenvaria.support.request.observer.ApiObserver;
import com.zenvaria.support.request.util.ApiException;
import com.zenvaria.testing.AppHost;
import com.zenvaria.testing.BackendApplication;
import com.zenvaria.testing.TestBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.api.ApiService;

/**
 * Calls through the API client that the app's DI graph builds (FairyApplication has run),
 * against the backend stand-in set as the custom server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackendApplication.class)
public class ApiInteractorImplTest {

    private BackendStandIn backend;
    private JsonObject data;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.get();
        // The path is resolved against the working directory, so a missing file makes setUp throw
        // before any test runs.
        data = JsonParser.parseString(new String(Files.readAllBytes(
                new File("stubs/backend/data/backend.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * Returns the value set by onNext, or null when only an error was recorded; the caller's error
     * reference receives any ApiException.
     */
    private static <T> T await(io.reactivex.Observable<T> call, AtomicReference<ApiException> error) {
        AtomicReference<T> result = new AtomicReference<>();
        call.subscribe(new ApiObserver<T>() {
            @Override
            public void onNext(T t) {
                result.set(t);
            }

            @Override
            public void onError(ApiException e) {
                error.set(e);
            }
        });
        // The call may complete on another thread, so the test waits for either outcome instead of
        // reading the result right after subscribe.
        AppHost.until(() -> result.get() != null || error.get() != null, 10_000);
        return result.get();
    }

    @Test
    public void liveTreeAndFilmsOfATypeComeFromTheDataFile() {
        ApiService api = new ApiInteractorImpl();
        AtomicReference<ApiException> error = new AtomicReference<>();

        ChannelLiveTreeResponse tree = await(api.getLiveChannelTree(), error);
        // The message includes any recorded ApiException, so a failure shows why the tree is
        // missing.
        assertNotNull("no live tree: " + error.get(), tree);
        List<String> expectedChannels = new ArrayList<>();
        // Flattens columns, then channels, in file order, matching the nesting of the tree's
        // column and channel lists read below.
        for (JsonElement column : data.getAsJsonObject("live").getAsJsonArray("columns")) {
            for (JsonElement channel : column.getAsJsonObject().getAsJsonArray("channels")) {
                expectedChannels.add(channel.getAsJsonObject().get("enName").getAsString());
            }
        }
        List<String> channels = new ArrayList<>();
        for (ColumnEntity column : tree.getData()) {
            for (ChannelInfo channel : column.getTreeList()) {
                channels.add(channel.getEnName());
            }
        }
        assertEquals(expectedChannels, channels);

        // A film counts once if its types array contains this value; the break stops a repeated
        // type from adding the title twice.
        int type = 12;
        List<String> expectedTitles = new ArrayList<>();
        for (JsonElement film : data.getAsJsonObject("films").getAsJsonArray("items")) {
            JsonObject f = film.getAsJsonObject();
            for (JsonElement t : f.getAsJsonArray("types")) {
                if (t.getAsInt() == type) {
                    expectedTitles.add(f.get("enName").getAsString());
                    break;
                }
            }
        }
        // With at least two matches, the list comparison also tests the order of the returned
        // films.
        assertTrue(expectedTitles.size() > 1);
        ListFilmEntityResponse films = await(api.getVideoByFilter(0, type, 0, 0, 1), error);
        assertNotNull("no films: " + error.get(), films);
        List<String> titles = new ArrayList<>();
        for (MovieInfo movie : films.getData().getList()) {
            titles.add(movie.getEnName());
        }
        assertEquals(expectedTitles, titles);
    }

    @Test
    public void refusedRegistrationReachesTheCallerAsTheAppsError() {
        AtomicReference<ApiException> error = new AtomicReference<>();
        // With an empty id the backend refuses, so onNext never runs: the response stays null and
        // the error carries the NOT_ACTIVATED code.
        CheckResponse response = await(new ApiInteractorImpl().isDeviceRegistered(""), error);
        assertEquals(null, response);
        assertNotNull(error.get());
        assertEquals(BackendStandIn.NOT_ACTIVATED, error.get().getCode());
    }
}
