package com.calnolia.android;

/**
 * App-wide constants.
 */
public class Const {

    /**
     * Builds the URLs of the web API. The base URL comes from the api_base_url setting, which
     * CalnoliaApp passes in at start.
     */
    public static class API {

        private static String baseUrl = "";

        public static void setBaseUrl(String url) {
            baseUrl = url;
        }

        /**
         * Formats the path with the args and appends it to the base URL, with exactly one slash
         * between them. Nothing is URL-encoded here; callers encode their values themselves.
         */
        public static String getApiUrl(String pathFormat, Object... args) {
            String path = String.format(pathFormat, args);
            if (baseUrl.endsWith("/") && path.startsWith("/")) {
                return baseUrl + path.substring(1);
            } else if (!baseUrl.endsWith("/") && !path.startsWith("/")) {
                return baseUrl + "/" + path;
            }
            return baseUrl + path;
        }
    }
}
