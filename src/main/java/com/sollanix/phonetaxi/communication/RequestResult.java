/*
 * Generic, serializable outcome of a server call: a typed result, a success flag, a server
 * response code and an optional token. The constructors form two families. The no-argument and
 * result-only forms set isSuccess to true, while the forms that take a response string leave it
 * false. A caller reporting a failure passes the code, and readers get it back through getResponse
 * or parseResponseCode2MsgId.
 */
package com.sollanix.phonetaxi.communication;

import com.sollanix.phonetaxi.R;

import java.io.Serializable;

public class RequestResult<T> implements Serializable {

    private static final long serialVersionUID = -2990538388837569966L;
    /**
     * T must be serializable for the whole object to serialize.
     */
    private T result;
    private boolean isSuccess = false;
    private String response;
    private String token;

    public RequestResult() {
        setSuccess(true);
    }

    public RequestResult(T result) {
        setSuccess(true);
        this.result = result;
    }

    public RequestResult(String response) {
        setResponse(response);
    }

    public RequestResult(String response, T result) {
        setResponse(response);
        this.result = result;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public void setSuccess(boolean flag) {
        isSuccess = flag;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getResponse() {
        return response;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    /**
     * Maps the response code to a string resource id by checking it for equality against three
     * constants; for example, "JSON_ERROR" gives R.string.json_error. Any other code, SUCCESS
     * included, gives 0, which is never a valid Android resource id, so 0 means there is no
     * message. The response must be non-null, since equals is called on it.
     */
    public int parseResponseCode2MsgId() {
        int messageResId = 0;
        String responseCode = getResponse();
        if (responseCode.equals(Parameters.responseType.POST_DATA_EMPTY)) {
            messageResId = R.string.nodatepost;
        } else if (responseCode.equals(Parameters.responseType.NO_INTERNET)) {
            messageResId = R.string.no_internet;
        } else if (responseCode.equals(Parameters.responseType.JSON_ERROR)) {
            messageResId = R.string.json_error;

        }
        return messageResId;
    }

}
