package com.zenvaria.testing;

import com.zenvaria.fairy.util.ProcessUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part of ProcessUtil: on the JVM /proc/self/cmdline names the java process, where Android
 * names the app's main process after its package. Everything else of ProcessUtil runs as written.
 */
@Implements(ProcessUtil.class)
public class ShadowProcessUtil {

    @Implementation
    protected static String readCmdlineProcessName() {
        return RuntimeEnvironment.getApplication().getPackageName();
    }
}
