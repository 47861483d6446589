package com.zenvaria.fairy.ui.feedback;

import static com.zenvaria.fairy.ui.setting.SettingTestSupport.click;
import static com.zenvaria.fairy.ui.setting.SettingTestSupport.findText;
import static com.zenvaria.fairy.ui.setting.SettingTestSupport.screen;
import static com.zenvaria.fairy.ui.setting.SettingTestSupport.topDialog;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import com.zenvaria.backend.BackendStandIn;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.fairy.ui.live.LiveActivity;
import com.zenvaria.fairy.ui.setting.SettingActivity;
import com.zenvaria.fairy.ui.setting.SettingTestSupport;
import com.zenvaria.testing.AppHost;
import com.zenvaria.testing.BackendApplication;
import com.zenvaria.testing.TestBackend;
import com.newsunshine.turbo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The feedback form opens; without the API key it behaves as the code does. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackendApplication.class)
public class FeedbackDialogTest {

    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.get();
        TestBackend.seedPassedLicence();
    }

    @Test
    public void theFormOpensAndWithoutAnApiKeyASubmitStopsAtValidation() {
        AppHost host = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
        // Opens the form over the settings screen with a fixed target text.
        FeedbackDialog.show(host.foreground(), "Live · 1 CCTV-1", false);
        host.runFor(300);
        assertTrue(screen(host), topDialog(host) instanceof FeedbackDialog);
        assertTrue(screen(host), screen(host).contains("Feedback is not available (APP_NO_KEY)"));

        EditText issue = topDialog(host).findViewById(R.id.dialog_input_edit);
        issue.setText("画面一直卡顿");
        click(host, "Send");
        // Waits up to 10 s for the validation message after Send.
        assertTrue(screen(host), host.runUntil(() -> findText(host, "Please check") != null, 10000));
        String s = screen(host);
        // Validation names the channel and account but not the region or the issue, which was
        // filled in.
        assertTrue(s, s.contains("channel") && s.contains("account") && !s.contains("region") && !s.contains("issue"));
        // After a failed validation Send is enabled again, so the form can be sent once more.
        assertTrue(findText(host, "Send").isEnabled());
    }

    // The form is filled with the last channel, the account and the region, so a submit passes the
    // checks and stops at the missing API key
    @Test
    public void aFilledFormFromLiveTvStopsAtTheMissingApiKey() {
        // The access token is seeded in prefs before launch so the account part of the form is
        // filled in.
        SpUtils.getInstance().putString("accessToken", "1234567890123456");
        AppHost host = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), LiveActivity.class));
        // Waits up to 20 s until live TV has stored a last target, which the form reads for its
        // channel.
        assertTrue(host.describe(), host.runUntil(() -> FeedbackTarget.loadLast(host.foreground()) != null, 20000));
        // MENU shows the player bar, whose feedback item opens the form.
        host.key(KeyEvent.KEYCODE_MENU);
        host.runFor(300);
        host.foreground().findViewById(R.id.player_bar_feedback_item).performClick();
        host.runFor(300);
        assertTrue(screen(host), topDialog(host) instanceof FeedbackDialog);

        ((EditText) topDialog(host).findViewById(R.id.dialog_input_edit)).setText("画面一直卡顿");
        click(host, "Send");
        // Send becoming enabled again is the sign that the submit has finished; the screen must
        // then show the missing-key message and no validation message.
        assertTrue(screen(host), host.runUntil(() -> findText(host, "Send").isEnabled(), 20000));
        String s = screen(host);
        assertTrue(s, s.contains("Feedback is not available (APP_NO_KEY)") && !s.contains("Please check"));
    }
}
