/*
 * Checks that ApiObserver hands every failure to onError(ApiException). An ApiException passes
 * through as the same object. Any other Throwable is wrapped with LOCAL_ERROR_CODE, its message,
 * and itself as the cause. Recorder keeps the last error, so each step can be checked right after
 * it.
 */
package com.zenvaria.support.request.observer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.zenvaria.support.request.util.ApiException;
import com.zenvaria.support.request.util.ErrorConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.SocketTimeoutException;

/** Every presenter's failure path: whatever fails reaches onError(ApiException). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ApiObserverTest {

    private static class Recorder extends ApiObserver<String> {
        ApiException error;

        @Override
        public void onError(ApiException e) {
            error = e;
        }
    }

    @Test
    public void serverErrorPassesThroughAndLocalFailureIsWrappedWithItsCause() {
        // the app sets a translator at start (ErrorMessages); without it the raw message stays
        ErrorConstants.setTranslator(null);
        Recorder recorder = new Recorder();
        // Built with a literal message, so the check does not rest on any translator.
        ApiException refused = new ApiException(ErrorConstants.AUTHINACTIVE.code(), "设备尚未激活");
        ((io.reactivex.Observer<String>) recorder).onError(refused);
        assertSame(refused, recorder.error);

        SocketTimeoutException timeout = new SocketTimeoutException("timeout");
        // An error-only Observable delivers the timeout through subscribe.
        io.reactivex.Observable.<String>error(timeout).subscribe(recorder);
        assertEquals(ApiObserver.LOCAL_ERROR_CODE, recorder.error.getCode());
        assertEquals("timeout", recorder.error.getMessage());
        assertSame(timeout, recorder.error.getCause());
    }
}
