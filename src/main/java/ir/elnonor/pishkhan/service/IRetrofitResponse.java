/*
 * Callback that receives one int result code; the constants name the codes for form checks,
 * password change, logout and a missing user.
 */
package ir.elnonor.pishkhan.service;

public interface IRetrofitResponse {
    public final int ERROR_NOT_FILLED = 0;
    public final int ERROR_EMAIL_WRONG = 1;
    public final int ERROR_PASS_NOT_EQUAL = 2;
    public final int ERROR_PASS_LENGTH = 3;
    public final int CHANGE_PASS_SUCCESS = 4;
    public final int ERROR_CHANGE_PASS_FAILED = 5;
    public final int ERROR_LOG_OUT_FAILED = 5;

    public final int ERROR_USER_NOT_EXIST = 100;

    void response(int result);
}
