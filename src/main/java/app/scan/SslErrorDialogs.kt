/*
 * Drives three linked dialogs for a browser: an HTTP login dialog, a certificate details dialog
 * and an SSL error dialog. handleSslError shows the error first and stores its WebView, handler
 * and error; its certificate button opens showDialog in SSL mode, and closing that dialog reads
 * the stored values back to reopen the error dialog. Outside SSL mode, showDialog's certificate
 * button opens showCertificateDialog, whose close returns to showDialog. buildCertificateDialog
 * and createCertificateView supply the shared certificate layout, and each field holding a shown
 * dialog is set to null when that dialog closes.
 */
package app.scan

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.net.http.SslCertificate
import android.net.http.SslError
import android.support.v4.os.ResultReceiver
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView

import com.telteno.ms.R

import java.security.cert.X509Certificate

/**
 * Handles dialogs for SSL errors and HTTP authentication.
 */
class SslErrorDialogs(
    private val context: Context,
    val owner: BrowserController
) {
    // Authentication, certificate & SSL error dialogs
    private var pageEntry: AuthResult? = null
    /**
     * Each holds the dialog now on screen and is set to null by that dialog's own button and
     * cancel handlers.
     */
    private var dialog: AlertDialog? = null
    private var certDialog: AlertDialog? = null
    private var sslDialog: AlertDialog? = null
    /**
     * Public so the auth submit and cancel listeners can clear it when they finish.
     */
    var httpAuthDialog: AuthDialog? = null

    // Error dialog fields stored
    private var sslError: SslError? = null
    /**
     * Set by handleSslError and kept while its certificate button hands off to showDialog, which
     * needs them to reopen the error dialog; cleared only when the error dialog is accepted or
     * cancelled.
     */
    private var errorHandler: SslErrorHandler? = null
    private var webView: WebView? = null
    private var sslMode = false
    private var url: String? = null
    private var certEntry: AuthResult? = null

    /**
     * Does nothing when entry is null. In SSL mode the site line shows urlStr, otherwise the
     * entry's host name, and a null site or realm shows as empty text. With ssl true, sslError
     * must already be set by handleSslError, because every close path here reopens the error
     * dialog with it.
     */
    fun showDialog(entry: AuthResult?, ssl: Boolean, urlStr: String?) {
        if (entry != null) {
            val factory = LayoutInflater.from(context)
            val form = factory.inflate(R.layout.dialog_http_auth, null)
            val certificates = entry.webView

            val siteStr = if (ssl) urlStr else entry.hostName
            val realmStr = entry.realm
            val site = siteStr ?: ""
            val realm = realmStr ?: ""

            form.findViewById<TextView>(R.id.text_login_site).setText(site)
            form.findViewById<TextView>(R.id.text_login_realm).setText(realm)

            pageEntry = entry
            sslMode = ssl
            this.url = urlStr

            val builder = AlertDialog.Builder(context)
                .setTitle(R.string.login_dialog_title)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(form)
                .setPositiveButton(R.string.login_dialog_ok, object: DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, whichButton: Int) {
                        this@SslErrorDialogs.dialog = null
                        pageEntry = null

                        // In SSL mode, accepting returns to the error dialog rebuilt from the
                        // stored values.
                        if (ssl)
                            handleSslError(webView, errorHandler, sslError!!)
                    }
                })
                .setOnCancelListener(object: DialogInterface.OnCancelListener {
                    override fun onCancel(dialog: DialogInterface) {
                        this@SslErrorDialogs.dialog = null
                        pageEntry = null

                        if (ssl)
                            handleSslError(webView, errorHandler, sslError!!)
                    }
                })

            // The certificate button appears in SSL mode or when entry.webView has a certificate;
            // it reopens the SSL error dialog in SSL mode and otherwise shows the certificate
            // details.
            if (ssl || (certificates != null && certificates.certificate != null))
                builder.setNeutralButton(R.string.login_dialog_certificate, object: DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, whichButton: Int) {
                        this@SslErrorDialogs.dialog = null
                        pageEntry = null

                        if (ssl)
                            handleSslError(webView, errorHandler, sslError!!)
                        else
                            showCertificateDialog(entry)
                    }
            })

            dialog = builder.show()
        }
    }

    /**
     * Needs entry.webView to be non-null, since the !! throws otherwise, and shows nothing when it
     * has no certificate. OK and cancel both go back to the non-SSL login dialog for the same
     * entry.
     */
    fun showCertificateDialog(entry: AuthResult) {
        val certificates = entry.webView
        val certificate = certificates!!.certificate

        if (certificate != null) {
            certEntry = entry
            certDialog = buildCertificateDialog(certificate, entry.sslError)
                    .setPositiveButton(R.string.login_dialog_ok, object: DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, whichButton: Int) {
                            certDialog = null
                            certEntry = null
                            showDialog(entry, false, null)
                        }
                    })
                    .setOnCancelListener(object: DialogInterface.OnCancelListener {
                        override fun onCancel(dialog: DialogInterface) {
                            certDialog = null
                            certEntry = null
                            showDialog(entry, false, null)
                        }
                    })
                    .show()
        }
    }

    /**
     * Shows nothing when the error has no certificate. OK and cancel clear the stored state and
     * pass the same webView, handler and error to the BrowserWebView client's onReceivedSslError,
     * so webView must be a BrowserWebView there.
     */
    fun handleSslError(webView: WebView?, handler: SslErrorHandler?, error: SslError) {
        val certificates = error.certificate

        if (certificates != null) {
            errorHandler = handler
            this.webView = webView
            sslError = error
            sslDialog = buildCertificateDialog(certificates, error)
                    .setPositiveButton(R.string.login_dialog_ok, object: DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, whichButton: Int) {
                            sslDialog = null
                            this@SslErrorDialogs.webView = null
                            errorHandler = null
                            sslError = null
                            (webView as BrowserWebView).client.onReceivedSslError(webView, handler, error)
                        }
                    })
                    .setNeutralButton(R.string.authentication_certificate_button, object: DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, whichButton: Int) {
                            sslDialog = null
                            // Matches the window whose view or webView is this WebView by
                            // identity; with no match entry is null and showDialog shows nothing.
                            // webView, handler and error stay stored for the return trip.
                            val entries = owner.windows.entries
                            val entry = entries.firstOrNull { it.view === webView || it.webView === webView }

                            showDialog(entry, true, error.url)
                        }
                    })
                    .setOnCancelListener(object: DialogInterface.OnCancelListener {
                        override fun onCancel(dialog: DialogInterface) {
                            sslDialog = null
                            this@SslErrorDialogs.webView = null
                            errorHandler = null
                            sslError = null
                            (webView as BrowserWebView).client.onReceivedSslError(webView, handler, error)
                        }
                    })
                    .show()
        }
    }

    /**
     * Returns a builder with only an icon and content, and callers add the buttons. With no
     * SslError it uses the alert icon and the certificate-chain message. Otherwise it uses the
     * warning icon and adds one row per flag set, so an untrusted, expired certificate gives two
     * rows.
     */
    private fun buildCertificateDialog(certificate: SslCertificate, e: SslError?): AlertDialog.Builder {
        val certificateView = createCertificateView(certificate)
        val group = certificateView.findViewById<LinearLayout>(R.id.certificate_errors_group)

        val factory = LayoutInflater.from(context)
        val iconResource: Int

        if (e == null) {
            iconResource = R.drawable.ic_secure_alert
            // Attached straight into group, so the returned view is group and the message view is
            // found inside it.
            val inflated = factory.inflate(R.layout.ssl_errors, group) as LinearLayout
            val text = inflated.findViewById<TextView>(R.id.ssl_errors_text)

            text.setText(R.string.ssl_errors_certificate_chain)
        }
        else {
            iconResource = R.drawable.ic_secure_warning

            if (e.hasError(SslError.SSL_UNTRUSTED)) {
                // Inflated against group for its layout params but not attached, so the TextView
                // itself is returned and then added by hand.
                val text = factory.inflate(R.layout.ssl_error, group, false) as TextView
                text.setText(R.string.ssl_errors_untrusted)

                group.addView(text)
            }

            if (e.hasError(SslError.SSL_IDMISMATCH)) {
                val text = factory.inflate(R.layout.ssl_error, group, false) as TextView
                text.setText(R.string.ssl_errors_hostname)

                group.addView(text)
            }

            if (e.hasError(SslError.SSL_EXPIRED)) {
                val text = factory.inflate(R.layout.ssl_error, group, false) as TextView
                text.setText(R.string.ssl_errors_expired)

                group.addView(text)
            }

            if (e.hasError(SslError.SSL_NOTYETVALID)) {
                val text = factory.inflate(R.layout.ssl_error, group, false) as TextView
                text.setText(R.string.ssl_errors_not_yet_valid)

                group.addView(text)
            }

            if (e.hasError(SslError.SSL_DATE_INVALID)) {
                val text = factory.inflate(R.layout.ssl_error, group, false) as TextView
                text.setText(R.string.ssl_errors_date_invalid)

                group.addView(text)
            }

            if (e.hasError(SslError.SSL_INVALID)) {
                val text = factory.inflate(R.layout.ssl_error, group, false) as TextView
                text.setText(R.string.ssl_errors_invalid)

                group.addView(text)
            }

            // When group still has no children, a single unknown-error row stands in.
            if (group.childCount == 0) {
                val text = factory.inflate(R.layout.ssl_error, group, false) as TextView
                text.setText(R.string.ssl_errors_unknown)

                group.addView(text)
            }
        }

        return AlertDialog.Builder(context)
                .setIcon(iconResource)
                .setView(certificateView)
    }

    /**
     * Fills subject and issuer names only when present and formats both validity dates with the
     * device's date format.
     */
    private fun createCertificateView(certificate: SslCertificate): View {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.certificate, null)
        val issuedTo = certificate.issuedTo

        if (issuedTo != null) {
            dialogView.findViewById<TextView>(R.id.certificate_subject_cn).text = issuedTo.cName
            dialogView.findViewById<TextView>(R.id.certificate_subject_o).text = issuedTo.oName
            dialogView.findViewById<TextView>(R.id.certificate_subject_ou).text = issuedTo.uName
        }

        val issuedBy = certificate.issuedBy

        if (issuedBy != null) {
            dialogView.findViewById<TextView>(R.id.certificate_issuer_cn).text = issuedBy.cName
            dialogView.findViewById<TextView>(R.id.certificate_issuer_o).text = issuedBy.oName
            dialogView.findViewById<TextView>(R.id.certificate_issuer_ou).text = issuedBy.uName
        }

        var date = DateFormat.getDateFormat(context).format(certificate.validNotBeforeDate)

        dialogView.findViewById<TextView>(R.id.certificate_issued_on).text = date
        date = DateFormat.getDateFormat(context).format(certificate.validNotAfterDate)
        dialogView.findViewById<TextView>(R.id.certificate_expires_on).text = date

        // The serial number and digests need the certificate's private mX509Certificate field and
        // getSerialNumber method, reached by reflection. The three rows are made visible first and
        // all hidden if any step throws, so none of them is shown with partial data.
        try {
            dialogView.findViewById<View>(R.id.certificate_serial_number).visibility = View.VISIBLE
            dialogView.findViewById<View>(R.id.certificate_sha256_digest).visibility = View.VISIBLE
            dialogView.findViewById<View>(R.id.certificate_sha1_digest).visibility = View.VISIBLE

            val c = certificate.javaClass
            val f = c.getDeclaredField("mX509Certificate")
            f.isAccessible = true

            val x509Certificate = f.get(certificate) as X509Certificate
            val serial = dialogView.findViewById<TextView>(R.id.certificate_serial_number)
            val m1 = c.getDeclaredMethod("getSerialNumber", X509Certificate::class.java)
            m1.isAccessible = true

            serial.text = m1.invoke(certificate, x509Certificate) as String
            dialogView.findViewById<TextView>(R.id.certificate_sha256_digest).text = ResultReceiver.ReceiverUtils.getCertificateDigest(certificate, x509Certificate, "SHA256")
            dialogView.findViewById<TextView>(R.id.certificate_sha1_digest).text = ResultReceiver.ReceiverUtils.getCertificateDigest(certificate, x509Certificate, "SHA1")
        }
        catch (e: Exception) {
            dialogView.findViewById<View>(R.id.certificate_serial_number).visibility = View.GONE
            dialogView.findViewById<View>(R.id.certificate_sha256_digest).visibility = View.GONE
            dialogView.findViewById<View>(R.id.certificate_sha1_digest).visibility = View.GONE
        }

        return dialogView
    }
}
