package com.bradavik.radiomalayalam;

/**
 * The backend's URLs. Each one already holds a query, so callers append "&name=value".
 */
public class ServiceManager {

    // The backend's address, the one setting that points the app at its server.
    public static String serverUrl = "http://localhost:8080/";

    public String getAppKey() {
        return "radiomalayalam";
    }

    private String url(String path) {
        // For example url("stations") gives serverUrl + "stations?key=radiomalayalam", so
        // serverUrl must end with "/".
        return serverUrl + path + "?key=" + getAppKey();
    }

    public String stationList() {
        return url("stations");
    }

    public String stationListAny() {
        return url("stations_any");
    }

    public String languages() {
        return url("languages");
    }

    public String versionCheck() {
        return url("version");
    }

    public String sendFeedback() {
        return url("feedback");
    }

    public String radioRating() {
        return url("rating");
    }

    public String updatePriority() {
        return url("priority");
    }
}
