/*
 * Body of the POST /mobile call: the issued api_key and the uuid it belongs to.
 */
package ir.elnonor.pishkhan.service;

public class ApiResponse {
    public String api_key;
    public String uuid;

    public ApiResponse() {
    }

    public ApiResponse(String api_key, String uuid) {
        this.api_key = api_key;
        this.uuid = uuid;
    }
}
