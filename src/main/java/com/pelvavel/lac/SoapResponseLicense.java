package com.pelvavel.lac;

/**
 * The answer of the License Activation Center: a result code (0 for success)
 * and the license or the message that goes with it.
 */
public class SoapResponseLicense implements java.io.Serializable {

    /**
     * This is an Integer, so a reply without a result code leaves it null. The int constructor
     * always sets it.
     */
    private Integer result_code;
    private String result_string;

    /**
     * The bean deserializer needs this no-argument constructor and the setters.
     */
    public SoapResponseLicense() {
    }

    public SoapResponseLicense(int result_code, String result_string) {
        this.result_code = result_code;
        this.result_string = result_string;
    }

    public Integer getResult_code() {
        return result_code;
    }

    public void setResult_code(Integer result_code) {
        this.result_code = result_code;
    }

    public String getResult_string() {
        return result_string;
    }

    public void setResult_string(String result_string) {
        this.result_string = result_string;
    }
}
