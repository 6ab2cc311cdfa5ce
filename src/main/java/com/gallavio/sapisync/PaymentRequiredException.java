package com.gallavio.sapisync;

import java.io.IOException;

/**
 * This exception is thrown when the server requires a payment.
 * 
 *
 */
public class PaymentRequiredException extends IOException{
    
    /** This is used just to avoid warnings in compilation*/
    private static final long serialVersionUID = 1L;
    
}
