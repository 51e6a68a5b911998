package de.lorrilix.androidapp.interfaces;

/**
 * Receives the answer of a NewHTTP request on the main thread.
 */
public interface AsyncResponse {

    /**
     * @param output the response body, "" when there is none (never null)
     * @param callId the id given to NewHTTP.setCallId (0 when none was set)
     * @param page the page given to NewHTTP.setCurrentPage (0 when none was set)
     */
    void processFinish(String output, int callId, int page);
}
