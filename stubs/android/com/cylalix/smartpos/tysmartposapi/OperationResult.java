/* Stand-in for the Tianyu smart-POS API's call result: a status code and hex data. */
package com.cylalix.smartpos.tysmartposapi;

public class OperationResult {
    private final int statusCode;
    private final String data;

    public OperationResult(int statusCode, String data) {
        this.statusCode = statusCode;
        this.data = data;
    }

    public int getStatusCode() { return statusCode; }

    public String getData() { return data; }
}
