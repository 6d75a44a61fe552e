/*
 * AuthPresenter calls onStart2, then onPrepare, and later onFinish for each request.
 */
package app.account;

public interface ProgressListener {

    void onPrepare();

    void onStart2();

    void onFinish();
}
