/*
 * Bus message reporting a delete task's outcome. messageCode (MESSAGE_SUCCESS or MESSAGE_FAILURE)
 * is fixed at construction, while id and errorCode are set later and stay null and 0 until then.
 */
package com.gallavio.client.engine;

import com.gallavio.util.bus.BusMessage;

public class DeleteTaskMessage extends BusMessage {
    public static final int MESSAGE_SUCCESS = 1;
    public static final int MESSAGE_FAILURE = 2;
    private int messageCode;
    private Long id;
    private int errorCode;
    
    public DeleteTaskMessage(int code)
    {
        this.messageCode = code;
    }
    
    public void setId(Long id) {
        this.id = id;
    }
    
    public Long getId() {
        return id;
    }
   
    public int getMessageCode() {
        return messageCode;
    }
    
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode; 
    }
    
    public int getErrorCode() {
        return errorCode;
    }
}
