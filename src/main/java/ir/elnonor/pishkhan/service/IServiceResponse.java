/*
 * Two-way outcome callback; ServiceHelper.getUserData passes an empty string on success and an
 * error text on fail.
 */
package ir.elnonor.pishkhan.service;

public interface IServiceResponse {
    void success(String string);
    void fail(String string);
}
