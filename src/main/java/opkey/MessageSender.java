package opkey;

import burp.BurpExtender;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import oracle.forms.engine.Message;
import oracle.oats.scripting.modules.formsLT.api.internal.playback.IfError;
import oracle.oats.scripting.modules.formsLT.api.internal.playback.IfErrorType;
import oracle.oats.scripting.modules.formsLT.api.internal.playback.IfErrorTypeUtil;
import oracle.oats.scripting.modules.formsLT.shared.FormsVersion;

import org.json.JSONObject;

public class MessageSender {
	

	/**
	 * Reply length that calls for another request; while it is zero, isMaxLength checks against
	 * RESPONSE_MAXLENGTH instead.
	 */
	private int mMaxResponseLength = 0;
	/**
	 * Reply byte lengths at which the loop senders post a NULLPOST and append its decrypted
	 * objects to the same result.
	 */
	private static final int[] RESPONSE_MAXLENGTH = { 64000, 66000 };
	
	/**
	 * Encrypts one message and posts it, looping until a reply is neither pending nor of a max
	 * length. Returns the filtered objects from every decrypted reply, in arrival order. Any other
	 * ifError reply is thrown as the IOException built by createFormsConnectException.
	 */
	public List<JSONObject> sendMessageToServer(Message message, int terminalRespCode, UUID sessionId) throws Exception {
		
		try {
			// Fixed 100 ms pause before each send; an interrupt is rethrown so the caller stops
			// instead of sending.
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
			throw e1;
		}
		SessionData sessionData=SessionManager.get().getSessionData(sessionId);
		List<JSONObject> out = new ArrayList<JSONObject>();
		// The JSON form is built only for the log line below; the bytes actually sent come from
		// the extender.
		JSONObject json = Utils.getJson(message);
		LTLog.info(json.toString(), sessionId);
		
		BurpExtender extender = sessionData.getBurpExtender();
		// The key is set through the extender's public field right before use, because the
		// extender is per session and the key can be replaced on SessionData.
		extender.rc4Key = sessionData.getEncryptionKey();
		byte[] bytesToSend = extender.convertMessageIntoEncryptedBytes(message, terminalRespCode);
		int sequenceNumber = sessionData.pragmaCounter++;
		LTLog.info(">>Request Byte Size " + bytesToSend.length+"  " + new String (bytesToSend), sessionId);
		String url = sessionData.getOracleFormsApiUrl();
		byte[] resp = new byte[0];
		// Cleared at the start of handling each reply and set again only by a pending reply or a
		// max-length reply, so the loop ends after the first ordinary reply.
		boolean retry = true;
		while(retry) {
			URL urlcon = new URL(url);
			HttpURLConnection connection = (HttpURLConnection)  urlcon.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setReadTimeout(60*1000);
			connection.setConnectTimeout(60*1000);
			connection.setRequestProperty("Content-type", "application/octet-stream");
			// Must follow bytesToSend, which becomes the shorter NULLPOST body on later passes.
			connection.setRequestProperty("Content-Length", "" + bytesToSend.length);
			connection.setRequestProperty("User-Agent", "Mozilla/4.0 (Windows 10 10.0) Java/1.8.0_333");
			// Positive for a fresh request, negative while polling a pending reply.
			connection.setRequestProperty("Pragma", ""+sequenceNumber);
			connection.setRequestProperty("Accept",
                    "text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2");
			// Fixed cookie prefix followed by the session's stored cookie string.
			connection.setRequestProperty("Cookie", "oracle.uix=0^^GMT+5:30^p;"+sessionData.getProdCookie());			
			
			// Writing the body starts the request; getInputStream below waits for the reply and
			// throws IOException on an HTTP error status.
			DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
			dos.write(bytesToSend);
			dos.flush();
	        dos.close();
	        try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
				throw e1;
			}
	          
	        
	        
	        retry = false;
	        ByteArrayOutputStream outputStream= new ByteArrayOutputStream();
	        InputStream inps =connection.getInputStream();
	         byte[] chunk = new byte[1024];
	         int bytesRead;
	            // Buffers the whole reply in 1 KB chunks, because the ifError test and the
	            // decryption both need the complete bytes.
	            while ((bytesRead = inps.read(chunk)) > 0) {
	            	outputStream.write(chunk, 0, bytesRead);
	            }
	            
	            resp = outputStream.toByteArray();
	        	// Decoded with the platform charset only to test for the plain-text ifError
	        	// prefix; the raw bytes are what gets decrypted.
	        	String respData = new String(resp);
	        	LTLog.info(">>Encrypted Response Size " + resp.length, sessionId);
				if (respData != null) {
					respData = respData.trim();
					if (respData.startsWith("ifError")) {
						LTLog.info(">>IfError " + respData, sessionId);
						// Parsed with the Version12 rules whatever the server version is.
						IfError ifError = IfErrorTypeUtil.parseIfError(FormsVersion.Version12, respData);
						if (ifError.getType() == IfErrorType.TYPE_RESPONSE_PENDING) {
							retry = true;
							int time = 0;
							try {
								// The detailed message is read as a wait in milliseconds; if it is
								// not a number, the poll is sent without waiting.
								time = Integer.parseInt(ifError.getDetailedMessage());
								Thread.sleep(time);
							} catch (NumberFormatException e) {
								//ignore
							}
							// Poll numbering: sequence 7 becomes -7 on the first poll, then -8 and
							// -9 on the following polls; a sequence of 0 becomes -1.
							if (sequenceNumber > 0) {
								sequenceNumber *= -1;
							} else {
								sequenceNumber -= 1;
							}
							// A poll sends the literal NULLPOST body instead of the message, and
							// continue skips decryption of the pending reply.
							bytesToSend="NULLPOST".getBytes();
							continue;
						} else {
							throw createFormsConnectException(ifError);
						}
						
					}
				}

				// Reached only for replies without the ifError prefix; the response extender
				// decrypts with the same session key.
				BurpExtender respextender = sessionData.getResponseBurpExtender();
				respextender.rc4Key = sessionData.getEncryptionKey();
				List<JSONObject> decResp = respextender.decryptResponseBody(resp);
				// One filter per session is kept in ResponseFilterManager so that the element
				// names it learns carry over to later calls; the first call registers a new
				// filter.
				ResponseFilter respFilter = new ResponseFilter();
				if (ResponseFilterManager.get().isResponseFilterExist(sessionId)) {
					respFilter = ResponseFilterManager.get().get(sessionId);
				} else {
					ResponseFilterManager.get().add(sessionId, respFilter);
				}
				decResp = respFilter.filterResponse(decResp, true, sessionId);
				out.addAll(decResp);
				// A reply of exactly 64000 or 66000 bytes (with mMaxResponseLength unset) triggers
				// a NULLPOST that takes a fresh, positive counter value.
				if (isMaxLength(resp.length)) {
					bytesToSend="NULLPOST".getBytes();
					sequenceNumber = sessionData.pragmaCounter++;
					retry = true;
				}
		}
			
		return out;
	}
	
	/**
	 * Posts an already formed string body without encrypting it and returns the filtered,
	 * decrypted reply. It does not loop: a pending reply is waited out and an empty list is
	 * returned, and a reply of a max length gets no follow-up request.
	 */
	public List<JSONObject> sendStringMessage(String message, UUID sessionId) throws Exception {
		
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
			throw e1;
		}
		SessionData sessionData=SessionManager.get().getSessionData(sessionId);
		LTLog.info(">>Called sendStringMessage\t", sessionId);
		LTLog.info(">>Sending Data " + message, sessionId);		
		// Encoded with the platform default charset.
		byte[] bytesToSend =message.getBytes();
		String url = sessionData.getOracleFormsApiUrl();
		int sequenceNumber = sessionData.pragmaCounter++;
		URL urlcon = new URL(url);
		HttpURLConnection connection = (HttpURLConnection)  urlcon.openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setReadTimeout(60*1000);
		connection.setConnectTimeout(60*1000);
		connection.setRequestProperty("Content-type", "application/octet-stream");
		connection.setRequestProperty("Accept", "*/*");
		connection.setRequestProperty("Content-Length", "" + bytesToSend.length);
		connection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 10.0; WOW64; Trident/7.0; Touch; .NET4.0C; .NET4.0E; Tablet PC 2.0; .NET CLR 2.0.50727; .NET CLR 3.0.30729; .NET CLR 3.5.30729; Zoom 3.6.0; wbx 1.0.0)");
		connection.setRequestProperty("Pragma", ""+sequenceNumber);
		connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
		connection.setRequestProperty("Accept-Language", "en-US");
		connection.setRequestProperty("Cookie", "oracle.uix=0^^GMT+5:30^p;"+sessionData.getProdCookie());			
		
		DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
		dos.write(bytesToSend);
		dos.flush();
        dos.close();
        try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
			throw e1;
		}
          
        ByteArrayOutputStream outputStream= new ByteArrayOutputStream();
        InputStream inps =connection.getInputStream();
         byte[] chunk = new byte[1024];
         int bytesRead;
            while ((bytesRead = inps.read(chunk)) > 0) {
            	outputStream.write(chunk, 0, bytesRead);
            }
            
            byte[] resp = outputStream.toByteArray();
        	String respData = new String(resp);
        	LTLog.info(">>Encrypted Response Size " + resp.length, sessionId);
			BurpExtender respextender = sessionData.getResponseBurpExtender();
			respextender.rc4Key = sessionData.getEncryptionKey();
			if (respData != null) {
				respData = respData.trim();
				if (respData.startsWith("ifError")) {
					LTLog.info(">>IfError " + respData, sessionId);
					IfError ifError = IfErrorTypeUtil.parseIfError(FormsVersion.Version12, respData);
					// After sleeping for the time the server gives, returns an empty list instead
					// of polling, so the caller must send again to get the result.
					if (ifError.getType() == IfErrorType.TYPE_RESPONSE_PENDING) {
						int time = 0;
						try {
							time = Integer.parseInt(ifError.getDetailedMessage());
							Thread.sleep(time);
						} catch (NumberFormatException e) {
							//ignore
						}
						return new ArrayList<JSONObject>();
					} else {
						// Every other error type ends the call with the mapped IOException.
						throw createFormsConnectException(ifError);
					}
					
				}
				
			}
			List<JSONObject> out = respextender.decryptResponseBody(resp);
				ResponseFilter respFilter = new ResponseFilter();
				// Same per-session filter lookup as the loop senders, so element names learned
				// here are shared with them.
				if (ResponseFilterManager.get().isResponseFilterExist(sessionId)) {
					respFilter = ResponseFilterManager.get().get(sessionId);
				} else {
					ResponseFilterManager.get().add(sessionId, respFilter);
				}
				out = respFilter.filterResponse(out, true, sessionId);
			return out;
		}
	/**
	 * Same flow as sendMessageToServer, except that a batch of messages is encrypted into one
	 * request body.
	 */
	public List<JSONObject> sendMessageListToServer(List<Object> messages, int terminalRespCode, UUID sessionId) 
			throws Exception {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
			throw e1;
		}
		// Checked before the session lookup and the counter, so an empty batch takes no sequence
		// number and sends nothing.
		if (messages.isEmpty()) {
			LTLog.info(">>MessageList is empty, ignoring sendMessageListToServer", sessionId);
			return new ArrayList<JSONObject>();
		}
		SessionData sessionData=SessionManager.get().getSessionData(sessionId);

		List<JSONObject> out = new ArrayList<JSONObject>();
		LTLog.info(">>Called sendMessageListToServer", sessionId);
		BurpExtender extender = sessionData.getBurpExtender();
		extender.rc4Key = sessionData.getEncryptionKey();
		// The whole batch goes out as a single body, and the replies are gathered as one list.
		byte[] bytesToSend = extender.convertMessagesIntoEncryptedBytes(messages, terminalRespCode);
		byte[] resp = new byte[0];
		int sequenceNumber = sessionData.pragmaCounter++;
		boolean retry =true;
		while(retry) {
			// Re-read on every pass, so polls go to the session's current URL and servlet URI.
			String url = sessionData.getOracleFormsApiUrl();
			
			URL urlcon = new URL(url);
			HttpURLConnection connection = (HttpURLConnection)  urlcon.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setReadTimeout(60*1000);
			connection.setConnectTimeout(60*1000);
			connection.setRequestProperty("Content-type", "application/octet-stream");
			connection.setRequestProperty("Accept", "*/*");
			connection.setRequestProperty("Content-Length", "" + bytesToSend.length);
			connection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 10.0; WOW64; Trident/7.0; Touch; .NET4.0C; .NET4.0E; Tablet PC 2.0; .NET CLR 2.0.50727; .NET CLR 3.0.30729; .NET CLR 3.5.30729; Zoom 3.6.0; wbx 1.0.0)");
			connection.setRequestProperty("Pragma", ""+sequenceNumber);
			connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			connection.setRequestProperty("Accept-Language", "en-US");
			connection.setRequestProperty("Cookie", "oracle.uix=0^^GMT+5:30^p;"+sessionData.getProdCookie());			
			
			DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
			dos.write(bytesToSend);
			dos.flush();
	        dos.close();
	        try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
				throw e1;
			}
	        
	        retry = false;
	        ByteArrayOutputStream outputStream= new ByteArrayOutputStream();
	        InputStream inps =connection.getInputStream();
	         byte[] chunk = new byte[1024];
	         int bytesRead;
	            while ((bytesRead = inps.read(chunk)) > 0) {
	            	outputStream.write(chunk, 0, bytesRead);
	            }
	            
	            resp = outputStream.toByteArray();
	        	String respData = new String(resp);
	        	LTLog.info(">>Encrypted Response Size " + resp.length, sessionId);
				if (respData != null) {
					respData = respData.trim();
					if (respData.startsWith("ifError")) {
						LTLog.info(">>IfError " + respData, sessionId);
						IfError ifError = IfErrorTypeUtil.parseIfError(FormsVersion.Version12, respData);
						if (ifError.getType() == IfErrorType.TYPE_RESPONSE_PENDING) {
							retry = true;
							int time = 0;
							try {
								time = Integer.parseInt(ifError.getDetailedMessage());
								Thread.sleep(time);
							} catch (NumberFormatException e) {
								//ignore
							}
							// Same poll numbering as sendMessageToServer: 3 becomes -3, then -4.
							if (sequenceNumber > 0) {
								sequenceNumber *= -1;
							} else {
								sequenceNumber -= 1;
							}
							bytesToSend="NULLPOST".getBytes();
							continue;
						} else {
							throw createFormsConnectException(ifError);
						}
						
					}
				}
				BurpExtender respextender = sessionData.getResponseBurpExtender();
				respextender.rc4Key = sessionData.getEncryptionKey();
				List<JSONObject> decResp = respextender.decryptResponseBody(resp);
				ResponseFilter respFilter = new ResponseFilter();
				if (ResponseFilterManager.get().isResponseFilterExist(sessionId)) {
					respFilter = ResponseFilterManager.get().get(sessionId);
				} else {
					ResponseFilterManager.get().add(sessionId, respFilter);
				}
				decResp = respFilter.filterResponse(decResp, true, sessionId);
				out.addAll(decResp);
				if (isMaxLength(resp.length)) {
					bytesToSend="NULLPOST".getBytes();
					sequenceNumber = sessionData.pragmaCounter++;
					retry = true;
				}
		}
		
		return out;
	
	}
	/**
	 * Maps an ifError type to an IOException. The OID, SSO and multiple-session types, and every
	 * unlisted type, carry the server's detailed message, while the remaining listed types get
	 * fixed texts.
	 */
	private IOException createFormsConnectException(IfError ifError) {
		switch (ifError.getType()) {
		case TYPE_NOSERVLETSESSIONID:
			return new IOException("Connection Error: No servlet session id found");
        case TYPE_NEED_COOKIE:
        	return new IOException("The client does not handle cookies. Enable cookie handling for that virtual user.");
        case TYPE_PROCESS_STARTUP_FAIL:
        	return new IOException("The server was unable to start the Oracle EBS/Forms process. Problem exists on the server-side.");
        case TYPE_PROCESS_DEAD:
        	return new IOException("The Oracle EBS/Forms session was aborted and the VU is unable to communicate with the server. In most cases this would occur when the server is experiencing a heavy load or if there is a problem with the script.");
        case TYPE_SESSION_MIGRATION:
        	return new IOException("The server is currently busy, re-try the request later. The VU will re-try this request &lt;n&gt; number of times where &lt;n&gt; is a value specified in Forms Load Test playback preferences before it throws an error/stops playback.");
        case TYPE_OID_CONN:
        	return new IOException(ifError.getDetailedMessage());
        case TYPE_OID_AUTH:
        	return new IOException(ifError.getDetailedMessage());
        case TYPE_SSO_AUTH_FAIL:
        	return new IOException(ifError.getDetailedMessage());
        case TYPE_MULTIPLE_SESSIONS:
        	return new IOException(ifError.getDetailedMessage());
        case TYPE_PROCESS_CREATE_FAIL:
        	// Leaves the switch so that the return after it supplies the message for this type.
        	break;
        default:
        	return new IOException(ifError.getDetailedMessage());
        }
		return new IOException("The server was unable to create an Oracle EBS/Forms process. Problem exists on the server-side.");
	}
	/**
	 * With mMaxResponseLength at 0, a length matches only if it equals an entry of
	 * RESPONSE_MAXLENGTH: 64000 gives true and 64001 gives false. Otherwise only an exact match
	 * with mMaxResponseLength counts.
	 */
	private boolean isMaxLength(int length) {
		if (mMaxResponseLength == 0) {
			for (int maxLength : RESPONSE_MAXLENGTH) {
				if (maxLength == length) {
					// The log line gets a new random UUID, not the caller's session id.
					LTLog.info(">>Response Max Length Found", UUID.randomUUID());
					return true;
				}
			}
			LTLog.info(">>Response Max Length Not Found", UUID.randomUUID());
			return false;
		}
		return this.mMaxResponseLength == length;
	}

}
