/*
 * Tells whether a URL host is the app host or one of its subdomains, ignoring case; a null host
 * never matches.
 */
package app.ui

class UrlMatcher {

    companion object {
        fun matchesHost(urlHost: String?, appHost: String): Boolean {
            if (urlHost == null) return false
            val host = urlHost.lowercase()
            val app = appHost.lowercase()
            // The leading dot makes "shop.example.com" match "example.com" while "badexample.com"
            // does not.
            return host == app || host.endsWith(".$app")
        }
    }
}
