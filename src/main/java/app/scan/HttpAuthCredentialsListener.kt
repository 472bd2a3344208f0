/*
 * On submit, saves the credentials on the current WebView if there is one, proceeds the auth
 * handler with them and clears the stored auth dialog.
 */
package app.scan

import android.webkit.HttpAuthHandler

internal class HttpAuthCredentialsListener(private val dialogs: SslErrorDialogs, private val handler: HttpAuthHandler) : AuthDialog.OnSubmit {
    override fun onSubmit(host: String, realm: String, username: String, password: String) {
        val view = dialogs.owner.currentWebView

        view?.setHttpAuthUsernamePassword(host, realm, username, password)

        handler.proceed(username, password)
        dialogs.httpAuthDialog = null
    }
}
