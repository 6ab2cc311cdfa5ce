package com.gallavio.sapisync;

import java.io.IOException;

public class HttpErrorException extends IOException {
    
    /** This is used just to avoid warnings in compilation*/
    private static final long serialVersionUID = 1L;
    
    private int httpErrorCode;
    
    public HttpErrorException(int httpErrorCode) {
        // Code 404 gives the message "HttpError 404". The number itself stays readable through
        // getCode.
        super("HttpError " + httpErrorCode);
        this.httpErrorCode = httpErrorCode;
    }
    
    public int getCode() {
        return httpErrorCode;
    }
    
}
