package com.gallavio.platform;

import com.gallavio.platform.net.ProxyConfig;
import com.gallavio.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Every call is forwarded to the wrapped adapter. Only openInputStream and execute differ: when
 * setBreakInfo has chosen a matching phase, they wrap the stream so that it throws a simulated
 * IOException.
 */
public class HttpConnectionAdapterWrapper implements HttpConnectionAdapter{
	
	private HttpConnectionAdapter adapter;
	
	/**
	 * Null until setBreakInfo is called. A null phase matches neither isReceivingPhase nor
	 * isSendingPhase, so streams pass through unwrapped.
	 */
	private String breakOnPhase;
	
	private int breakOnPos; 
	
	public HttpConnectionAdapterWrapper(HttpConnectionAdapter adapter){
		this.adapter = adapter;
	}
	
	/***
	 * Wraps the InputStream that the adapter gives us, to guarantee that an exception 
	 * will be rised at a particular byte, that is set using setBreakInfo with 
	 * with params (NetworkTestData.PHASE_DOWNLOAD*, int breakOnByte) 
	 * @return InputStream
	 */
	public InputStream openInputStream() throws IOException {
		// The phase is checked only here, so setBreakInfo must be called before the stream is
		// opened to take effect.
		InputStream is = adapter.openInputStream();
	    if(NetworkTestData.isReceivingPhase(breakOnPhase)){
	    	TestableInputStream tis = new TestableInputStream(is);
	    	tis.breakOnByte(breakOnPos);
	    	is=tis;
	    }
	    
	    return is;
	}

	/***
	 * Wraps the InputStream to guarantee that an exception 
	 * will be rised at a particular byte, that is set using setBreakInfo with 
	 * with params (NetworkTestData.PHASE_UPLOAD, int breakOnByte) 
	 */
	public void execute(InputStream is, long length) throws IOException {
	    // Only the upload phase wraps the request body. Download phases leave it unchanged and act
	    // in openInputStream instead.
	    if(NetworkTestData.isSendingPhase(breakOnPhase)){
	    	TestableInputStream tis = new TestableInputStream(is);
	    	tis.breakOnByte(breakOnPos);
	    	is=tis;
	    }
	    
		adapter.execute(is,length);
	}

	
	/**
	 * Set the value for the "User-Agent" request property.
	 * @param userAgent the value of the "User-Agent" field of the request.
	 */
	public void setUserAgent(String userAgent){
		adapter.setUserAgent(userAgent);
	}
	
	/**
	 * Sets the flag for skipping SSL certificate verification.
	 */
	public void setSkipSSL(boolean skipSSL){
        adapter.setSkipSSL(skipSSL);
    }
	
	/**
	 * Sets the flag for using a custom certificate for accessing servers exposing self signed certificates.
	 */
    public void setUseCustomSSLCertificate(boolean useCustomSSLCertificate){
        adapter.setUseCustomSSLCertificate(useCustomSSLCertificate);
    }

	public void setSniEnabled(boolean sniEnabled) {
	    adapter.setSniEnabled(sniEnabled);
	}
    
	/**
	 * Releases the resources attached to this class. This method can be used to
	 * free the memory used by the class.
	 */
	public void release(){
		adapter.release();
	}
	
    public void open(String url, ProxyConfig proxyConfig) throws IOException{
        adapter.open(url, proxyConfig);
    }
    
    public void close() throws IOException{
        adapter.close();
    }
    
    public void cancelOperation(){
        adapter.cancelOperation();
    }
    
    public int getResponseCode() throws IOException{
        return adapter.getResponseCode();
    }
    
    public String getResponseMessage() throws IOException{
        return adapter.getResponseMessage();
    }
    
    public void setRequestMethod(String method) throws IOException{
        adapter.setRequestMethod(method);
    }
    
    public void setChunkedStreamingMode(int chunkLength) throws IOException{
        adapter.setChunkedStreamingMode(chunkLength);
    }
    
    public void setRequestProperty(String key, String value) throws IOException{
        adapter.setRequestProperty(key, value);
    }
    
    public String getHeaderField(String key) throws IOException{
        return adapter.getHeaderField(key);
    }
    
    public String getHeaderFieldKey(int num) throws IOException{
        return adapter.getHeaderFieldKey(num);
    }
    
    public int getLength() throws IOException{
        return adapter.getLength();
    }
    
    public boolean isConnectionForbidden() {
    	return adapter.isConnectionForbidden();
    }
    
    public void setConnectionForbidden(boolean connectionForbidden) {
    	adapter.setConnectionForbidden(connectionForbidden);
    }
    
    
    /***
     *  Prepares the adapter to break on a particular byte during upload or download
     * @param String phase, the phase we're testing
     * @param int breakOnPos, the byte position in which the TestableInputStream will throw an exception
     */
    public void setBreakInfo(String phase, int breakOnPos){
    	this.breakOnPhase=phase;
    	this.breakOnPos=breakOnPos;
    }

    
    /***
     * Auxiliary class that wraps an inputsreamm with the possibility of configurating
     * a position in which we want it to throw an exeption.
     * Call breakOnByte to configure the desired position.
     *
     */
    private class TestableInputStream extends InputStream{
    	
    	private InputStream is;
    	/**
    	 * pos counts bytes returned by read plus bytes requested by skip. A breakPos of -1 means
    	 * the stream never fails.
    	 */
    	private int pos=0;
    	private int breakPos=-1;
    	
    	public TestableInputStream(InputStream is){
    		super();
    		this.is=is;
    	}
    	
    	public void breakOnByte(int breakPos){
    		this.breakPos = breakPos;
    	}
    	
		public int available() throws IOException {
			return is.available();
		}

		public void close() throws IOException {
			is.close();
		}

		public void mark(int readlimit) {
			is.mark(readlimit);
		}

		public boolean markSupported() {
			return is.markSupported();
		}

		/**
		 * InputStream's bulk read methods fall back to this single-byte read, so bulk reads are
		 * counted and can fail too.
		 */
		public int read() throws IOException {
			// The read fails once breakPos bytes have been read. With breakPos 3, reads one to
			// three succeed and the fourth throws. With breakPos 0, the first read throws.
			if (breakPos>=0 && pos>=breakPos){
                  Log.error("ConnectionManager", "Simulated IO Exception");
                  throw new java.io.IOException("Simulated IO Exception");
			}
			// The count grows before the inner read, so a read that hits end of stream is still
			// counted.
			pos++;
			return is.read();
		}

		public void reset() throws IOException {
			// The count restarts from zero after reset.
			pos=0;
			is.reset();
		}

		public long skip(long n) throws IOException {
			// This adds the requested n, whatever count the inner skip returns.
			pos+=n;
			return is.skip(n);
		}
    	
    }

}
