/*
 * On dialog cancel, cancels the HTTP auth handler and the entry's pending result, then clears the
 * stored auth dialog.
 */
package app.scan

import android.webkit.HttpAuthHandler

internal class HttpAuthCancelListener(private val dialogs: SslErrorDialogs, private val handler: HttpAuthHandler, private val entry: AuthResult) : AuthDialog.OnCancel {
    override fun onCancel() {
        handler.cancel()
        dialogs.owner.results.cancel(entry)
        dialogs.httpAuthDialog = null
    }
}
