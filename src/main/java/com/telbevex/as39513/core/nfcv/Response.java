/*
 * Carries the outcome of one NfcV exchange: either the raw reply bytes, set only by ok, or an
 * error kind with a message. Each error factory starts from a no-error instance and sets err_flag
 * together with err_code. isSuccess and isError read err_flag alone, while err_code tells failures
 * apart. Callers check success and then hasLength before indexing bytes.
 */
package com.telbevex.as39513.core.nfcv;

public class Response
{
    /**
     * NOERR marks a reply whose first byte was zero, ISOERR a flagged reply with an error byte,
     * and FMT a reply too short to decode. TMOUT marks an IOException during transceive, and
     * NOTCONNECTED a call made with no open connection.
     */
    public enum RESP_ERR {
        NOERR,
        ISOERR,
        TMOUT,
        FMT,
        NOTCONNECTED
    }

    /**
     * Full reply including the leading flags byte, so data starts at index 1. It stays null for
     * every error factory.
     */
    public byte[] bytes             = null;
    public boolean err_flag         = false;
    public RESP_ERR err_code        = RESP_ERR.NOERR;
    /**
     * Left empty for ISO errors, which put their text in iso15693_err_msg instead.
     */
    public String err_msg           = "";
    public byte iso15693_err_code   = 0;
    public String iso15693_err_msg  = "";

    public Response() {
    }

    /**
     * Leaves err_flag false, so the result counts as success whatever the array holds.
     */
    public static Response ok(byte[] data) {
        Response response = new Response();
        response.bytes = data;
        return response;
    }

    public static Response isoError(byte error_code) {
        Response response = new Response();
        response.err_flag = true;
        response.err_code = RESP_ERR.ISOERR;
        response.iso15693_err_code = error_code;
        response.iso15693_err_msg = decodeIso15693Error(error_code);
        return response;
    }

    public static Response wrongFormat() {
        Response response = new Response();
        response.err_flag = true;
        response.err_code = RESP_ERR.FMT;
        response.err_msg = "Invalid response length!";
        return response;
    }

    public static Response timeOut() {
        Response response = new Response();
        response.err_flag = true;
        response.err_code = RESP_ERR.TMOUT;
        response.err_msg = "Response timeout!";
        return response;
    }

    public static Response notConnected() {
        Response response = new Response();
        response.err_flag = true;
        response.err_code = RESP_ERR.NOTCONNECTED;
        response.err_msg = "Not connected!";
        return response;
    }

    /**
     * Codes without a case fall to default and are shown as two hex digits, e.g. 0x13 ends in ":
     * 13".
     */
    private static String decodeIso15693Error(byte errorCode)
    {
        String errorDescription = "";
        switch (errorCode)
        {
            case (byte) 0x00:
                errorDescription = "OK"; break;
            case (byte) 0x01:
                errorDescription = "Command not supported"; break;
            case (byte) 0x02:
                errorDescription = "Command not recognized"; break;
            case (byte) 0x03:
                errorDescription = "Option not supported"; break;
            case (byte) 0x0F:
                errorDescription = "Unknown error"; break;
            case (byte) 0x10:
                errorDescription = "Block not available"; break;
            case (byte) 0x11:
                errorDescription = "Block already locked"; break;
            case (byte) 0x12:
                errorDescription = "Block locked, content cannot be changed"; break;
            case (byte) 0xA0:
                errorDescription = "Incorrect password"; break;
            case (byte) 0xA1:
                errorDescription = "Log parameter missing"; break;
            case (byte) 0xA2:
                errorDescription = "Battery measurement error"; break;
            case (byte) 0xA3:
                errorDescription = "ADC conversion error"; break;
            case (byte) 0xA5:
                errorDescription = "User data area error"; break;
            case (byte) 0xA6:
                errorDescription = "EEPROM collision"; break;
            default:
                errorDescription = String.format("Unkown ISO15693 error: %02x", errorCode & 0xff);
        }
        return errorDescription;
    }

    public boolean isSuccess() {
        return !err_flag;
    }

    public boolean isError() {
        return err_flag;
    }

    /**
     * Requires an exact match, not a minimum: a 5-byte block reply fails hasLength(4). Error
     * responses always fail because bytes is null.
     */
    public boolean hasLength(int len) {
        return bytes != null && bytes.length == len;
    }
}
