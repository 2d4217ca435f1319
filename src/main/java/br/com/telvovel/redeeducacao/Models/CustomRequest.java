/*
 * Sends a Volley JSON request whose body is encrypted and parses a response whose body is
 * decrypted, both through Utils with the stored Context. The request body is the JSON object's
 * string form passed through Utils.encrypt. An encryption failure is logged and returns a null
 * body. On the way back, the bytes are decrypted, decoded with the charset from the response
 * headers and parsed into a JSONObject. With ignoreResponseBody set, the body is never read and a
 * fixed object is delivered instead. A parse or decryption failure reaches the error listener as a
 * ParseError.
 */
package br.com.telvovel.redeeducacao.Models;

import android.content.Context;

import androidx.annotation.Nullable;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A canned request for getting an object at a given URL as a JSONObject. Encrypts every request body
 * and decrypts every response body.
 */
public class CustomRequest extends JsonRequest<JSONObject> {

    /**
     * Passed to Utils.encrypt and Utils.decrypt on every request and response.
     */
    private Context myContext;
    /**
     * When true, parseNetworkResponse skips decryption and reports a fixed success object.
     */
    private boolean ignoreResponseBody = false;

    /**
     * Creates a new request.
     * @param method the HTTP method to use
     * @param url URL to fetch the JSON at
     * @param jsonRequest A {@link JSONObject} to post with the request. Null is allowed and
     *   indicates no parameters will be posted along with request.
     * @param listener Listener to receive the JSON response
     * @param errorListener Error listener, or null to ignore errors.
     */
    public CustomRequest(Context context, int method, String url, @Nullable JSONObject jsonRequest,
                         Response.Listener<JSONObject> listener, @Nullable Response.ErrorListener errorListener) {
        // The JSON is turned into a string here; encryption happens only later, when Volley asks
        // getBody for the bytes.
        super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener,
                errorListener);
        myContext = context;
    }

    public CustomRequest(Context context, String url, @Nullable JSONObject jsonRequest,
                         Response.Listener<JSONObject> listener, @Nullable Response.ErrorListener errorListener) {
        // Picks GET when there is nothing to post and POST otherwise.
        this(context, (jsonRequest == null) ? Method.GET : Method.POST, url, jsonRequest,
                listener, errorListener);
    }

    /**
     * Returns this so it can be chained onto the constructor before queuing the request.
     */
    public CustomRequest setIgnoreResponseBody(boolean ignore) {
        this.ignoreResponseBody = ignore;
        return this;
    }

    @Override
    public String getBodyContentType() {
        // Declared as plain text because the bytes sent come from Utils.encrypt, not the JSON text
        // itself.
        return String.format("text/plain; charset=%s", PROTOCOL_CHARSET);
    }

    @Override
    public byte[] getBody() {
        byte[] responseBytes;
        try {
            // super.getBody gives the JSON string encoded in Volley's protocol charset, and those
            // bytes are what get encrypted.
            responseBytes = Utils.encrypt(myContext, super.getBody());
        }catch (IOException e){
            VolleyLog.wtf("IO Exception while trying to encrypt request with the public key. " + e.getMessage());
            // Each failure branch logs and returns null, so the request goes out with no body
            // instead of throwing.
            return null;
        }catch (NoSuchAlgorithmException e) {
            VolleyLog.wtf("No SuchAlgorithm Exception while trying to encrypt request with the public key. " + e.getMessage());
            return null;
        }catch (InvalidKeyException e) {
            VolleyLog.wtf("Invalid Key Exception while trying to encrypt request with the public key. " + e.getMessage());
            return null;
        }catch (NoSuchPaddingException e) {
            VolleyLog.wtf("No Such Padding Exception while trying to encrypt request with the public key. " + e.getMessage());
            return null;
        }catch (BadPaddingException e) {
            VolleyLog.wtf("Bad Padding Exception while trying to encrypt request with the public key. " + e.getMessage());
            return null;
        }catch (InvalidKeySpecException e) {
            VolleyLog.wtf("Invalid Key Spec Exception while trying to encrypt request with the public key. " + e.getMessage());
            return null;
        }catch (IllegalBlockSizeException e) {
            VolleyLog.wtf("Illegal Block Size Exception while trying to encrypt request with the public key. " + e.getMessage());
            return null;
        }catch (InvalidAlgorithmParameterException e) {
            VolleyLog.wtf("Invalid Algorithm Parameter Exception while trying to encrypt request with the public key. " + e.getMessage());
            return null;
        }
        // Reached only when encryption succeeded.
        return responseBytes;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // Starts as "{}" and holds the decrypted text once decoding succeeds, so the JSON error
        // log shows what failed to parse.
        String jsonString = "{}";
        try {
            if(!ignoreResponseBody) {
                // The charset comes from the response Content-Type header and falls back to the
                // protocol charset when none is given.
                jsonString = new String(Utils.decrypt(myContext, response.data),
                        HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
                // Cache headers from the response are kept, so Volley's cache rules apply to the
                // decrypted object too.
                return Response.success(new JSONObject(jsonString),
                        HttpHeaderParser.parseCacheHeaders(response));
            }
            // Any response body is ignored and the listener receives the fixed object {"Response":
            // "OK"}.
            return Response.success(new JSONObject("{\"Response\": \"OK\"}"), HttpHeaderParser.parseCacheHeaders(response));

        } catch (JSONException je) {
            VolleyLog.wtf("JSON Exception while trying to parse the JSON %s", jsonString);
            // Each failure is wrapped in a ParseError, so the error listener gets it rather than
            // the success listener.
            return Response.error(new ParseError(je));
        } catch (IOException e) {
            VolleyLog.wtf("IO Exception while trying to decrypt response from server with the public key. " + e.getMessage());
            return Response.error(new ParseError(e));
        } catch (NoSuchAlgorithmException e) {
            VolleyLog.wtf("No SuchAlgorithm Exception trying to decrypt response from server with the public key. " + e.getMessage());
            return Response.error(new ParseError(e));
        } catch (InvalidKeyException e) {
            VolleyLog.wtf("Invalid Key Exception while trying to decrypt response from server with the public key. " + e.getMessage());
            return Response.error(new ParseError(e));
        } catch (NoSuchPaddingException e) {
            VolleyLog.wtf("No Such Padding Exception while trying to decrypt response from server with the public key. " + e.getMessage());
            return Response.error(new ParseError(e));
        } catch (BadPaddingException e) {
            VolleyLog.wtf("Bad Padding Exception while trying to decrypt response from server with the public key. " + e.getMessage());
            return Response.error(new ParseError(e));
        } catch (InvalidKeySpecException e) {
            VolleyLog.wtf("Invalid Key Spec Exception while trying to decrypt response from server with the public key. " + e.getMessage());
            return Response.error(new ParseError(e));
        } catch (IllegalBlockSizeException e) {
            VolleyLog.wtf("Illegal Block Size Exception while trying to decrypt response from server with the public key. " + e.getMessage());
            return Response.error(new ParseError(e));
        } catch (InvalidAlgorithmParameterException e) {
            VolleyLog.wtf("Invalid Algorithm Parameter Exception while trying to decrypt response from server. " + e.getMessage());
            return Response.error(new ParseError(e));
        }
    }
}
