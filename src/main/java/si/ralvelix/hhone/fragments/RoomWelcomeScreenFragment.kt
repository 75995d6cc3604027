package si.ralvelix.hhone.fragments

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.Fragment

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import si.ralvelix.hhone.R
import si.ralvelix.hhone.utils.appendTag
import si.ralvelix.hhone.utils.buildLog

/**
 * [RoomWelcomeScreenFragment] provides a welcome screen for a specific room. It displays a web page
 * and exposes the room name and room passcode to its JavaScript.
 */
class RoomWelcomeScreenFragment : Fragment() {

    /**
     * Listener set when the hosting context implements [OnFragmentInteractionListener].
     */
    private var listener: OnFragmentInteractionListener? = null

    private var webView: WebView? = null

    private var url: String? = null
    private var roomName: String? = null
    private var roomPasscode: String? = null

    /**
     * Written by the WebViewClient and read by JavaScript interface methods, which WebView calls
     * on a background thread.
     */
    @Volatile
    private var currentPageUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val functionName = "onCreate"
        logger.debug(buildLog(TAG, functionName))
        arguments?.let {
            url = it.getString(ARG_URL)
            roomName = it.getString(ARG_ROOM_NAME)
            roomPasscode = it.getString(ARG_ROOM_PASSCODE)
        }
        logger.debug(buildLog(appendTag(TAG, functionName), "url: $url, roomName: $roomName"))
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val functionName = "onCreateView"
        logger.debug(buildLog(TAG, functionName))
        return inflater.inflate(R.layout.fragment_room_welcome_screen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val functionName = "onViewCreated"
        logger.debug(buildLog(TAG, functionName))
        webView = view.findViewById(R.id.webView)
        webView?.setBackgroundColor(Color.TRANSPARENT)
    }

    override fun onResume() {
        super.onResume()
        val functionName = "onResume"
        logger.debug(buildLog(TAG, functionName))
        // Runs on every resume, so the page reloads each time the fragment returns to the
        // foreground.
        webView?.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Tracks the page now shown, so getPasscode stops answering after navigation to
                // another origin.
                currentPageUrl = url
            }
        }
        webView?.settings?.javaScriptEnabled = true
        // Pages reach these methods as the Android object, and any page loaded in this WebView can
        // call them.
        webView?.addJavascriptInterface(this, "Android")
        // Throws if the fragment was created without the URL argument, which both factories always
        // set.
        webView?.loadUrl(url!!)
        logger.debug(buildLog(TAG, "$functionName DONE!"))
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Hosts that do not implement the listener leave it null.
        if (context is OnFragmentInteractionListener) {
            listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    // Methods called from frontend JavaScript.
    @JavascriptInterface
    fun getRoomName() = roomName ?: ""

    /**
     * The passcode is given only to a page with the same scheme, host and port as url; otherwise
     * the result is an empty string.
     */
    @JavascriptInterface
    fun getPasscode() = if (isSameOrigin(currentPageUrl, url)) roomPasscode ?: "" else ""

    /**
     * Null on either side counts as different. An omitted port parses as -1, so an explicit
     * default port does not match an omitted one.
     */
    private fun isSameOrigin(first: String?, second: String?): Boolean {
        if (first == null || second == null) return false
        val a = Uri.parse(first)
        val b = Uri.parse(second)
        return a.scheme.equals(b.scheme, ignoreCase = true) &&
            a.host.equals(b.host, ignoreCase = true) &&
            a.port == b.port
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        private const val TAG = "RoomWelcomeScreenFragment"
        private val logger: Logger = LoggerFactory.getLogger(TAG)

        private const val ARG_URL = "URL"
        private const val ARG_ROOM_NAME = "ROOM_NAME"
        private const val ARG_ROOM_PASSCODE = "ROOM_PASSCODE"

        /**
         * Factory method to create a new room welcome screen fragment. Parameters are passed as fragment arguments.
         */
        @JvmStatic
        fun newInstance(url: String, roomName: String, roomPasscode: String) =
            RoomWelcomeScreenFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_URL, url)
                    putString(ARG_ROOM_NAME, roomName)
                    putString(ARG_ROOM_PASSCODE, roomPasscode)
                }
            }

        /**
         * Factory method to create a new room welcome screen fragment. The hub address and room realm are
         * substituted into the placeholders of the [url].
         *
         * @param url URL from where the request is loaded. Must not be null.
         * @param hubIp Hub IP or hostname.
         * @param roomName Room name.
         * @param roomPasscode Room passcode.
         * @param roomRealm Room realm.
         *
         * @return new [RoomWelcomeScreenFragment] instance.
         */
        @JvmStatic
        fun newInstance(
            url: String,
            hubIp: String,
            roomName: String,
            roomPasscode: String,
            roomRealm: String
        ): RoomWelcomeScreenFragment {
            // The substituted URL is also the origin that getPasscode compares against.
            return newInstance(substitutePlaceholdersInUrl(url, hubIp, roomRealm), roomName, roomPasscode)
        }

        /**
         * Fills the placeholders {hubIp} and {roomRealm} of a welcome URL; the realm is URL-encoded.
         */
        @JvmStatic
        fun substitutePlaceholdersInUrl(url: String, hubIp: String, roomRealm: String): String =
            url.replace("{hubIp}", hubIp).replace("{roomRealm}", Uri.encode(roomRealm))

    }
}
