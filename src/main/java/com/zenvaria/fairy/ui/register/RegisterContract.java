package com.zenvaria.fairy.ui.register;

import com.zenvaria.support.mvp.viewer.MvpViewer;

/**
 * The activation screen and its presenter. Each presenter call sends one request (or a chain of
 * two) and answers through the viewer.
 */
public class RegisterContract {
    interface RegisterViewer extends MvpViewer {
        /** A take-back step failed; shown in the moved-device dialog when it is open. */
        void showError(String message);

        /** Signed in through quick login or take-back: leave this screen. */
        void showLoading();

        /** The activation code was accepted (true). */
        void setButtonEnabled(boolean enabled);

        /** The verify code or the scanned change code was accepted (true). */
        void setProgressVisible(boolean visible);

        /** Whether quick login is offered for this device. */
        void setRegisterVisible(boolean show);
    }

    interface RegisterPresenterView {
        /** /device/authDevice with the typed activation code. */
        void register(String code);

        /** /device/isQuicklyAuth. */
        void queryQuickLogin();

        /** /device/changeResultByCode with the 6-digit verify code. */
        void verifyCode(String code, String ts);

        /** /device/changeBack, then /device/isRegister. */
        void takeBackAuth();

        /** /device/getRecentAuth, then /device/isRegister. */
        void quickLogin();

        /** /device/changeResult with the change code of a scanned QR. */
        void changeDevice(String changeCode, String ts);
    }
}
