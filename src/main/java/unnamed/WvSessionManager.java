/*
 * Runs one instant-messaging session against a WV-CSP server. Requests go out through a
 * ProtocolClient, and the server's replies come back through the on... callback methods, which
 * turn them into calls on the ChatListener and the UiCallback. connect stores the credentials and
 * starts the thread, whose execute calls login. onLoginSuccess, negotiateCapabilities and
 * startSession then set up presence, a CirClient poller and the contact list, and onContactUpdate
 * detects when the list has finished loading. Boolean flags record which request is outstanding,
 * so that a shared callback such as onSearchResponse, onPresence or onRawResponse knows how to
 * read its reply. Static helpers download images and cache them in record stores, and append text
 * to a record-store log.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import ui.Main;

/**
 * Runs as a ManagedThread whose execute performs the login. ProtocolClient.create receives this
 * instance as its handler, which detach later clears. Most instance methods dereference
 * protocolClient, so they need login to have run first.
 */
public class WvSessionManager extends ManagedThread{
	/**
	 * Control characters used as delimiters. nameSeparator splits a user id from its service id:
	 * qualifyAddress appends it before "1" or "9000", and toAddress cuts at it. fieldSeparator
	 * ends each field of the body built in onRoomUpdate.
	 */
	public static char nameSeparator = 2,fieldSeparator = 4;
	private ProtocolClient protocolClient;
	public ChatListener listener;
	private CirClient cirPoller;
	public UiCallback viewHandler;
	/**
	 * Maps server status codes to display text. It is shared by all instances and replaced by each
	 * constructor call. onLoginFailed, onServerError and onRawResponse look it up, and they get
	 * null for a code it does not contain.
	 */
	private static Hashtable errorMessages;
	/**
	 * Four pieces of a request envelope. The session id goes between parts 0 and 1, a transaction
	 * id between 1 and 2, and the request body between 2 and 3.
	 */
	private static final String[] CSP_MESSAGE_PARTS = {
		"<WV-CSP-Message xmlns=\"http://www.openmobilealliance.org/DTD/WV-CSP1.2\"><Session><SessionDescriptor>" +
		"<SessionType>Inband</SessionType><SessionID>",
		
		"</SessionID></SessionDescriptor><Transaction><TransactionDescriptor><TransactionMode>Request"+
		"</TransactionMode><TransactionID>",
		
		"</TransactionID></TransactionDescriptor><TransactionContent xmlns=\"http://www.openmobilealliance.org/DTD/WVTRC1.2\">",
		
		"</TransactionContent></Transaction></Session></WV-CSP-Message>"
	};
	/**
	 * Wraps the vCard text that saveProfile writes between its two parts.
	 */
	private static final String[] PRESENCE_UPDATE_PARTS = {
		"<UpdatePresence-Request><PresenceSubList xmlns=\"http://www.openmobilealliance.org/DTD/WVPA1.2\"><ContactInfo><Qualifier>T</Qualifier><ContainedvCard>",
		"</ContainedvCard></ContactInfo></PresenceSubList></UpdatePresence-Request>"
	};
	/**
	 * Wraps the user id of a presence query. fetchStatusContent and requestProfile place it
	 * between the two parts.
	 */
	private static final String[] PRESENCE_QUERY_PARTS = {
		"<GetPresence-Request><User><UserID>",
		"</UserID></User><PresenceSubList xmlns=\"http://www.openmobilealliance.org/DTD/WV-PA1.2\"><ContactInfo/><Alias/><StatusContent/>" +
		"</PresenceSubList></GetPresence-Request>"
	};
	/**
	 * startSession sets protocolLevel from the server's "MT" value, and any level above 1 turns
	 * extendedProtocol on. The constructor resets the level to 1 only while extendedProtocol is
	 * still off. Many requests pass protocolLevel<=1 or protocolLevel<=2 as a flag.
	 */
	public static boolean extendedProtocol = false;
	public static String clientVersion = "4.2.0.63";
	public static int protocolLevel = 1;
	/**
	 * While logSink is null, appendToLog writes nothing. logStoreName is the record store that
	 * holds the log.
	 */
	public static String logSink = null, logStoreName = "logger";
	public static boolean awaitingFriendList = false, inactive=false, useMimeTypeHints = false;
	public boolean watcherListPending = false, sessionStarted = false;
	/**
	 * The instance most recently constructed. The constructor replaces it and shutdown clears it.
	 */
	public static WvSessionManager currentInstance;
	/**
	 * onLoginFailed sets loginError. When contentTypeOverride is non-null, contentTypeFor returns
	 * it for every request.
	 */
	public static String loginError = "", contentTypeOverride = null;
	/**
	 * startSession reads serviceIds[2], so the array needs at least three entries. timerValues is
	 * handed unchanged to each CirClient.
	 */
	public String serviceIds[];
	public long timerValues[];
	/**
	 * Flags that mark which request an incoming reply answers. Each is set by the method that
	 * sends the request and cleared by the callback that consumes the reply.
	 */
	public boolean loggedIn = false, friendListReady = false, addFriendPending = false, pendingSelfQuery = false,
					searchingGroups = false, searchPending = false, awaitingPresence = false, awaitingAck=false, awaitingProfileSave = false;
	/**
	 * Groups this client asked to leave through leaveGroup. onGroupLeft compares them after
	 * lower-casing the id, and removes a match without clearing the view item.
	 */
	public Vector leavingGroups = new  Vector();
	/**
	 * requestUserInfo sets presenceTarget and onPresence matches it. searchMode is "00" when the
	 * last search page was complete and "01" when more pages remain.
	 */
	public String presenceTarget = null, userDomain = "", searchMode = "00";
	/**
	 * onSearchResponse saves the search cookie and page index so that resumeSearch can ask for the
	 * next page.
	 */
	private String searchCookie = "";
	/**
	 * updateProfile sets pendingAlias and onServerStatus applies it. joinRoom records roomNickname
	 * and currentChat so that onServerError code 811 can rejoin under a changed nickname.
	 */
	private String clientOs = "1", statusText = "", pendingAlias = null, pendingNickname = "", roomNickname = "",
					pendingFriendId = "", currentChat = null;
	private int searchIndex = 0;
	public static boolean useYearInDate=false;
	public static String userAgent = "Nokia6230/J2ME-IMPS",language = "en",ownDisplayName;
	/**
	 * Stays -1 until setPollInterval parses a value, which it stores in milliseconds.
	 */
	public int pollIntervalMs = -1;
	/**
	 * Server location, credentials and session id are static, so they outlive the instance that
	 * connect set them on.
	 */
	public static String serverHost,serverPort,servletPath = "/web/wv.dll",loginUserId,password,lastListId="",loginAddress,
			authToken, secondaryToken,sessionId=null;
	public Hashtable profileData;
	public static boolean reconnectAllowed = false;
	public boolean suspended = false;
	public Hashtable invitations = new Hashtable();
	public Vector  searchResults=new Vector();

	public static Alert alertDialog=null;
	public static boolean loginFinished = false;
	public static int searchLimit = 20;

           /**
            * Keeps the whole log as a single record. It reads record 1, deletes the store,
            * recreates it and writes the old bytes followed by the new ones. For example, a
            * 10-byte log plus 5 new bytes becomes one 15-byte record. The method is static and
            * synchronized, so two appends cannot interleave their read, delete and write steps.
            * Exceptions are printed and the store is closed in the finally block.
            */
           public static final synchronized void appendToLog(final String data) {
               if(logSink==null)
                   return;
                   RecordStore rs=null;
                   data.getBytes();
                   try {
                       rs = RecordStore.openRecordStore(logStoreName, true);
                       byte[] oldData= new byte[]{}, newData;
                       if(rs.getNumRecords()>0) try{oldData = rs.getRecord(1);}catch(Exception e){}
                       // MIDP refuses to delete a record store that is still open, so the store is
                       // closed before deleteRecordStore.
                       try{if(rs!=null)rs.closeRecordStore();}catch(Exception e){}
                       RecordStore.deleteRecordStore(logStoreName);
                       rs = RecordStore.openRecordStore(logStoreName, true);
                       byte[] appData = data.getBytes();
                       newData = new byte[oldData.length + appData.length];
                       System.arraycopy(oldData, 0, newData , 0, oldData.length);
                       System.arraycopy(appData, 0, newData, oldData.length, appData.length);
                       rs.addRecord(newData, 0, newData.length);
                   } catch(Exception e) {
                       e.printStackTrace();
                   } finally {
                       try {
                           if (rs!=null)
                             rs.closeRecordStore();
                       } catch (Exception e) { }
                   }
               }

           public boolean hasUserAddress() {
               return protocolClient.getAddress()!=null && protocolClient.getAddress().length()>0;
           }
	public static String serverHost() {  return serverHost;}

	/**
	 * Returns the bytes cached for imageUrl, downloading and caching them on the first call. Every
	 * image gets its own record store with the bytes in record 1. Any exception, including an
	 * invalid store name, is printed and leaves a null result.
	 */
	public static synchronized byte[] loadCachedBytes(String imageUrl, String imageTypeTest) {
		byte array[] = null;
		RecordStore rs = null;
	   	try {
	   	 // The store name is the last path segment with dots turned into 'e', so "icon.png"
	   	 // becomes "iconepng". MIDP store names are limited to 32 characters.
	   	 String dbName = imageUrl.substring(imageUrl.lastIndexOf('/')+1).replace('.', 'e');
	   	   	rs = RecordStore.openRecordStore(dbName, true);

        		if(rs.getNumRecords()>0) {
	            		array = rs.getRecord(1);
        		} else {
                		// The content-type check runs only on this download. Bytes read back from
                		// the cache are returned without checking.
                		array=loadImageBytes(imageUrl, null,imageTypeTest);
                		if(array!=null)
     	               		rs.addRecord(array,0,array.length);
	    			else try{if(rs!=null){
	    				// When the download fails, the empty store is removed so that the next
	    				// call tries the download again rather than finding an empty cache.
	    				rs.closeRecordStore();
	    				RecordStore.deleteRecordStore(dbName);
	    				}}catch(Exception e){}
            		}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try{if(rs!=null)rs.closeRecordStore();}catch(Exception e){}
		} return array;
	}

    /**
     * With useMimeTypeHints on, the expected type follows the name's ending: gif, jpeg or jpg, and
     * png otherwise. Without hints no type is checked. The method returns null when no bytes could
     * be loaded.
     */
    public static synchronized Image loadImage(String imageName) {
    	String expectedImageMimeType = null;
    	if(useMimeTypeHints) {
	    	expectedImageMimeType = "image/png";
	        if(imageName.endsWith("gif")) expectedImageMimeType = "image/gif";
	        if(imageName.endsWith("jpeg") || imageName.endsWith("jpg")) expectedImageMimeType = "image/jpeg";
        }
    	byte[] byteValues = loadCachedBytes(imageName, expectedImageMimeType);
    	if(byteValues!=null)
    		return Image.createImage(byteValues, 0, byteValues.length);
    	return null;
    }

    /**
     * Downloads fileName with an HTTP GET. It returns the body only for status 200 and only when
     * the type check passes, and null for any other status or any Throwable. A null fileName
     * returns an empty array rather than null.
     */
    public static synchronized byte[] loadImageBytes(String fileName, String loadFromArchive, String imageTypeTest) {
	   if(fileName==null) return new byte[]{};
        byte[] byteValues = null;
        InputStream is = null;
             OutputStream outStream = null;
            HttpConnection httpConn = null;
        try{
           			httpConn = (HttpConnection)Connector.open(fileName, Connector.READ);
          			httpConn.setRequestMethod(HttpConnection.GET);

      			if (httpConn.getResponseCode() == HttpConnection.HTTP_OK) {
	            	boolean imageIsValid = true;
	            	if(imageTypeTest!=null) {
		           		// The header is looked up under both spellings. The existing comment below
		           		// gives the rule applied to the result.
		           		String contentTypes = httpConn.getHeaderField("Content-Type");
		                if(contentTypes==null || contentTypes.length()==0) contentTypes = httpConn.getHeaderField("content-type");
		                // a missing content type is accepted, only a different one is rejected
		                if(contentTypes!=null && contentTypes.length()>0 && contentTypes.indexOf(imageTypeTest)==-1)
		                	imageIsValid = false;
	            	}
		       	if(imageIsValid) {
		              	is = httpConn.openInputStream();
		              	// getLength returns -1 when the server sends no length. The loop then
		              	// reads 1024-byte chunks until end of stream.
		              	long length = httpConn.getLength();
		              	ByteArrayOutputStream received = new ByteArrayOutputStream();
		              	byte[] chunk = new byte[1024];
		              	long remaining = length;
		              	int count;
				       	// With a known length, each read asks for at most the bytes still
				       	// expected. For a length of 2500 the reads ask for 1024, 1024 and then 452
				       	// bytes, and the loop stops when remaining reaches 0. It also stops early
				       	// if the stream ends.
				       	while ((length < 0 || remaining > 0)
				       			&& (count = is.read(chunk, 0, (length < 0 || remaining > chunk.length) ? chunk.length : (int) remaining)) != -1) {
		                   	received.write(chunk, 0, count);
		                   	remaining -= count;
				       	}
			           	byteValues = received.toByteArray();
				}
			}
           }catch (Throwable t) {
		// Clears any partial result, so a failed transfer returns null rather than truncated
		// bytes.
		byteValues = null;
		t.printStackTrace();
           }finally {
             try { if (outStream != null) outStream.close(); }
             catch (Throwable t1) { }
             try { if (is != null) is.close(); }
             catch (Throwable t2) { }
             try { if (httpConn != null) httpConn.close(); }
             catch (Throwable t3) { }
           }
           return byteValues;
           }


    /**
     * Makes this instance the current one. Before doing so it detaches the previous instance from
     * its protocol client, drops its listener and view so that late callbacks reach no UI, and
     * wakes its waiting threads through requestStop. Host and port are static, so they also change
     * for the old instance. A null domain keeps the default empty userDomain.
     */
    public WvSessionManager(String host, String port, String[] serviceIds, String domain, long[] timerValues,
                            Hashtable errorMessages) {
        serverHost = host;
        serverPort = port;
        WvSessionManager.errorMessages = errorMessages;
        this.timerValues = timerValues;
        if(currentInstance!=null) {
            currentInstance.detach();
            currentInstance.listener = null;
            currentInstance.viewHandler = null;
            currentInstance.requestStop();
        }
        currentInstance = this;
        this.serviceIds = serviceIds;
        if(domain!=null) userDomain = domain;
        if(!extendedProtocol) protocolLevel = 1;
        invitations.clear();
    }
    public final void setListener(ChatListener listener) { this.listener = listener; }
    public final void setViewHandler(UiCallback viewRecipient) { viewHandler = viewRecipient; }
    public final boolean isLoggedIn() { return loggedIn; }
    public final boolean isFriendListReady() { return friendListReady; }
    /**
     * Joins the host and servletPath. serverPort is not part of this URL.
     */
    public String buildServerUrl() {  return "http://"+serverHost+servletPath;}
    public String getUserAgent() { return userAgent; }
    public String getClientVersion() { return clientVersion; }
    /**
     * The XML type is chosen when the body contains the WV-CSP-Message envelope, which every
     * request built from CSP_MESSAGE_PARTS does. Any other body gets the SMS type, and a set
     * contentTypeOverride wins over both.
     */
    public String contentTypeFor(String forMessage) {
	    if(contentTypeOverride!=null)
	    	return contentTypeOverride;
        return (forMessage.indexOf("WV-CSP-Message")==-1)?"application/vnd.wv.csp.sms":"application/vnd.wv.csp.xml";
    }
    public boolean usesSecureTransport(){ return false; }
    /**
     * Signals the listener only after login has produced an address and the friend list is ready.
     */
    public void completeSession() {
    	if(protocolClient.getAddress()!=null && friendListReady) listener.noMoreCommands();
    }

    /**
     * Login stage 581 is reported only for a fresh login with no session id. An empty loginUserId
     * is taken from the protocol address up to '#', so "user#abc" gives "user". An address without
     * '#' makes substring throw, and the catch leaves loginUserId unchanged. Exceptions from
     * loginDone are swallowed, so loginFinished is still set.
     */
    public void onLoginSuccess() {
       if(sessionId==null || sessionId.length()==0)
       		listener.setLoginStage(581);
       if(loginUserId==null || loginUserId.length()==0) {
       		String address = protocolClient.getAddress();
       		try {
			loginUserId = address.substring(0, address.indexOf('#'));
			loginAddress = loginUserId;
		} catch(Exception e) {}
       }
       protocolClient.setReady(true);
       try{listener.loginDone(true, sessionId);}catch(Exception e) {}
       loginFinished = true;
    }
    /**
     * The server's details take priority. Otherwise the reason code is looked up in errorMessages,
     * which may yield null.
     */
    public void onLoginFailed(String reason, String details) {
        loginError = details;
        if(details==null || details.length()==0) loginError = (String)errorMessages.get(reason);
        try{listener.loginDone(false, sessionId);}catch(Exception e) { }
        loginFinished = true;
    }
    /**
     * The value is in seconds: "30" gives 30000 ms. If cirPoller does not exist yet,
     * pollIntervalMs is still stored but the exception skips setTimeout. A string that is not a
     * number changes nothing.
     */
    public void setPollInterval(String itvl) { try { pollIntervalMs = Integer.parseInt(itvl)*1000; cirPoller.setTimeout(pollIntervalMs); } catch(Exception e) {  } }
    /**
     * Clears the watcher and search flags so that those requests can be issued again. The user
     * sees a kind-1000 message whose sender is the HTTP code only while logged in, but the
     * listener is released in every case.
     */
    public void onConnectionError(int httpCode, Exception e) {
    	 if(watcherListPending) watcherListPending = false;
    	 if(searchPending) searchPending = false;
        if(loggedIn) {
     			ChatMessage msg = new ChatMessage();
            msg.kind = 1000;
            msg.isRead = true;
            msg.sender = String.valueOf(httpCode);
            msg.body = "";
            msg.timestamp = System.currentTimeMillis();
            viewHandler.displayMessage(msg);
         } listener.noMoreCommands();
    }

    /**
     * Ignored until login has finished, either through onLoginSuccess, onLoginFailed or
     * onSystemMessage. For request type "UP", an alias saved by updateProfile becomes the own
     * display name. setStatus clears that alias, so a status-only update does not apply a stale
     * one.
     */
    public void onServerStatus(String requestType, String statusDetails, String statusCaption) {
		if(!loginFinished) return;
        if(requestType.equals("UP")) {
        	if(pendingAlias!=null) {
        		ownDisplayName = pendingAlias;
        		viewHandler.setOwnDisplayName(pendingAlias);
        	}
            listener.noMoreCommands();
        } else if(protocolClient.getAddress()!=null) {
            listener.noMoreCommands();
        }
   }

    public void onServerError(String requestType, String code, String reason) {
    	// Codes 600, 601 and 604 end the session: the listener learns whether a session id
    	// existed, and nothing else runs.
    	if(code.equals("600") || code.equals("601") || code.equals("604")) { listener.sessionInvalidated(sessionId!=null); return; }
    	if(searchPending) searchPending = false;
    	// An "SR" error while pendingSelfQuery is set belongs to the self-search started in
    	// onContactUpdate. It is consumed quietly.
    	if(pendingSelfQuery && requestType.equals("SR")) {
	    	pendingSelfQuery = false;
		return;
    	}
	   System.out.println("uponError "+requestType+"; code="+code+"; msg="+reason);
        	// Code 811 retries the join of the current room with "1" appended to the nickname, so
        	// "nick" becomes "nick1", then "nick11" on the next refusal.
        	if(code.equals("811")) {
        		roomNickname += "1";
       			joinRoom(currentChat, "", roomNickname);
        		return;
        	}
        	if(code.equals("751") && ownDisplayName!=null && ownDisplayName.length()==0)
        	{
      		}
            ChatMessage msg = new ChatMessage();
            msg.kind = 1000;
            msg.isRead = true;
            // The server's reason text is shown when present. Otherwise the code's text from
            // errorMessages is shown.
            msg.body = reason==null || reason.length()==0?(String)errorMessages.get(code):reason;
            msg.sender = code;
            msg.jid = "/"+2;
            viewHandler.displayMessage(msg);
            System.out.println("System message inserted");
         // Code 800 also adds an entry for the current chat to the view.
         if(code.equals("800"))
         {
			viewHandler.addEntry(currentChat, null,false,null);
         }

        if(protocolClient.getAddress()!=null) listener.noMoreCommands();
     }

    /**
     * Sets up an active session. It reads the protocol level and the poller's TCP address and port
     * from data, then replaces the poller. Fresh logins and poll sessions also reset presence,
     * publish the initial presence and request the user's own attributes. A null data throws
     * inside the first try, which the catch swallows, and the null check below then skips the
     * remaining lookups.
     */
    public void startSession(Hashtable data, boolean isPoll) {
		try {
		    	protocolLevel = Integer.parseInt((String)data.get("MT"));
		    	if (protocolLevel>1) extendedProtocol = true;
		    } catch(Exception e) { }
       	int tcpPort, pollPort;
       	String tcpAddress;
        tcpAddress = null;
       	tcpPort = -1;
		pollPort = -1;
		if (data!=null) {
		    tcpAddress = (String)data.get("TA");
		    try{tcpPort = Integer.parseInt((String)data.get("TP"));}catch(Exception e) { }
		    try{pollPort = Integer.parseInt((String)data.get("UP"));}catch(Exception e) { }
		}
			// The old poller is asked to stop before its replacement starts, which keeps a single
			// poller per session.
			stopPoll();
		cirPoller = new CirClient(protocolClient, listener, timerValues, tcpAddress, tcpPort, Main.main.getClass().getName());
        cirPoller.start();
		// Runs for a fresh login (no session id) or a poll session. It reports stage 582,
		// publishes the default presence values and requests the user's own AI and ST attributes.
		if(sessionId==null || isPoll) {
		   	listener.setLoginStage(582);
			   protocolClient.setOnline(false);
	  		 protocolClient.requestBlockList(false, 1);
	  		 Hashtable parms= new Hashtable();
                     parms.put("CC", "(CM,(((CA,IM),(SA,OP))))");
                     parms.put("OS", "T");
                     parms.put("UA", "AV");
                     protocolClient.updatePresence(parms , false);
                    protocolClient.requestAttributes(new String[]{loginAddress}, null, new String[]{"AI", "ST"}, true);
		}
            // Outside a poll session, the login completes here. Three fixed rows are seeded into
            // the view, the friend list is marked done, loggedIn is set, and queued requests are
            // flushed.
            if(!isPoll)
            {
                viewHandler.setValueAt("1",userDomain, 1<<28);
                viewHandler.setValueAt("98","Mobile", 1748894532);
                viewHandler.setValueAt("9000","External", 1881014273);
                listener.friendListDone(false);
                awaitingFriendList = false;
            	listener.noMoreCommands();
                loggedIn = true;
				
					protocolClient.setSessionActive(true);
					protocolClient.flush();
            }
						else
						{
							protocolClient.setSessionActive(false);
				            viewHandler.showStatus("1");
						}
				viewHandler.drawItem("2",serviceIds[2], 2734599, 3000);
        	// A resumed session already has its friend list. In every other case, fields and the
        	// user's own profile are requested, and the profile reply arrives through
        	// onRawResponse.
        	if(sessionId!=null && !isPoll)
			{
				friendListReady = true;
			}
			else
			{
                protocolClient.requestFields(null, null, true);
		        requestProfile(loginAddress+nameSeparator+"1");
			}
		}
    
	/**
	 * Lower-cases every entry in place, turning null into "". lastListId ends as the last non-null
	 * entry that is neither the private list nor the block list, so
	 * ["Friends","~pep1.0_blocklist"] gives "friends". onContactUpdate watches for that id to know
	 * when loading has finished.
	 */
	public void onFriendListUpdate(Vector contacts) {
		for(int i=0;i<contacts.size();i++){
			String member = (String)contacts.elementAt(i);
			if(member!=null && member.indexOf("~pep1.0_privatelist")==-1 && member.indexOf("~pep1.0_blocklist")==-1)
				lastListId = normalizeUserId(member);
			contacts.setElementAt(normalizeUserId(member==null?"":member), i);
		}
		viewHandler.updateList(contacts);
				
	}
	/**
	 * Handles one contact list. Private and block lists are only checked in the view; every other
	 * list is drawn and has its members requested. The display name is the text between the last
	 * '/' and the last '@', so "wv:u/Friends@d" gives "Friends"; without both marks in that order
	 * it is everything after the first '/'. friendlyName overrides it. An empty contact returns
	 * after seeding the rows, without releasing the listener. Any Throwable is swallowed.
	 */
	public void onContactAction(String contact, String friendlyName, boolean isDefault, boolean isPending) {
		try{
			if(contact!=null) {
			            viewHandler.setValueAt("1",userDomain, 1<<28);
			            viewHandler.setValueAt("98","Mobile", 1748894532);
			            viewHandler.setValueAt("9000","External", 1881014273);

				if(contact.length()==0) return;
		    		
				String id = normalizeUserId(contact), parsedId = contact, displayname;
		
					int pos1 = contact.lastIndexOf('/'),
						pos2 = contact.lastIndexOf('@');
					if(pos1==-1 || pos2==-1 || pos1>=pos2)
						displayname = contact.substring(contact.indexOf("/")+1);
					else
						displayname = contact.substring(pos1+1,pos2);
					if(friendlyName!=null) displayname = friendlyName;
					int flags = isDefault?35:0;
							viewHandler.setChecked(contact,isDefault);
					if(contact.indexOf("~pep1.0_privatelist")==-1 && contact.indexOf("~pep1.0_blocklist")==-1)
					{
						viewHandler.drawItem(id,
																 displayname, flags, 0);
						listener.setLoginStage(583);
                        protocolClient.requestListMembers(id, true);
							}
		
					}
					listener.noMoreCommands();
			}catch(Throwable t){ }
	}
	/**
	 * Applies one list's members and fields to the view. When the update is for lastListId and the
	 * user is not yet logged in, the first load is finished here. The own attributes are
	 * requested, and a search by "UM" is started whose reply onSearchResponse reads under
	 * pendingSelfQuery. loggedIn is set only at the end, so this first-load branch runs once.
	 */
	public void onContactUpdate(String contact, Hashtable nickList, Hashtable fields) {
		  if(nickList==null) nickList = new Hashtable();
		  String id = normalizeUserId(contact);
		  boolean updateDone = false;
		  if(id.equals(lastListId))
		  {
			friendListReady = true;
			// After clearing, id.equals(lastListId) is false for every later update.
			lastListId = null;
				if(!loggedIn)
				{
			                 updateDone = true;//friend list load done
					listener.friendListDone(false);
					awaitingFriendList = false;
		            	  listener.noMoreCommands();
		            // get presence attributes
					protocolClient.requestAttributes(new String[]{loginAddress}, null, new String[]{ "OS","UA","ST"}, protocolLevel<=1);
		    	        	pendingSelfQuery = true;
						Hashtable attributesToAdd=new Hashtable();
                    	attributesToAdd.put("UM", loginAddress);
		    		protocolClient.search(1, attributesToAdd , protocolLevel <=2, null);
				}
		  }
		  if(nickList!=null) {
			Enumeration keys = nickList.keys();
			Hashtable params = new Hashtable();
			String key[] = new String[nickList.size()],value;
	        // Presence and field requests are sent for the contact before its nicknames are
	        // applied.
	        protocolClient.requestAttributes(null, new String[]{contact}, new String[]{"UA","OS","ST"}, true,protocolLevel<=1);
	        protocolClient.requestFields(null, new String[]{contact},new String[]{"OS","UA", "ST", "SC", "CE"}, false);
			for(int i=0; keys.hasMoreElements(); ) {
				key[i] = (String)keys.nextElement();
				
				value = (String)nickList.get(key[i]);
				// A value that repeats its key and starts with "wv:" loses the prefix, so "wv:u@d"
				// becomes "u@d". The key itself goes through qualifyAddress.
				if(value!=null && value.equals(key[i]) && value.startsWith("wv:")) {
					try{value = value.substring(3);}catch(Exception e) { }
				}
				params.put(qualifyAddress(key[i]), value);
			i++;
			}
			viewHandler.applyTable(id,params,null);
		   }
		   if(fields!=null) {
			   // A "DN" field redraws the contact with that display name. The -1 arguments are
			   // passed with it unchanged.
			   String fullname = (String)fields.get("DN");
			if(fullname!=null){
	                         viewHandler.drawItem(id, fullname, -1, -1);
			}
		}
		if(updateDone) loggedIn = true;
		listener.noMoreCommands();
	}

	public void onRemoveResult(String  id){
		viewHandler.removeDescriber(id);
		listener.noMoreCommands();
	}

	/**
	 * An invalidated session only stops the poller and notifies the listener. Otherwise the client
	 * is marked not ready. If a login address exists, loggedIn is cleared, the instance is stopped
	 * and the listener is told the server closed the session. The poller's wait is interrupted
	 * last.
	 */
	public void onDisconnect(boolean invalidated, String code, String reason) {
		if(invalidated) {
			if(cirPoller!=null) cirPoller.requestStop();
			if(listener!=null) listener.sessionInvalidated(sessionId!=null);
			return;
		}
		if(protocolClient!=null) protocolClient.setReady(false);
		if(protocolClient!=null && protocolClient.getAddress()!=null) {
			loggedIn = false;
			requestStop();
			if(listener!=null) {
				listener.closeByServer(reason);
				listener.noMoreCommands();
			}
		}
		if(cirPoller!=null) cirPoller.interruptWait();
	}

	/**
	 * Any code other than "200" goes through onServerError under request type "SM".
	 */
	public void onCodeResponse(String code, String details) {
		if(!code.equals("200")) onServerError("SM", code, details);
		listener.noMoreCommands();
	}

	// stamp is expected as yyyyMMdd?HHmm
	public String formatTimestamp(String stamp) {
		// The day is taken from characters 6–7, the month from 4–5, the year from 0–3, the hour
		// from 9–10 and the minute from 11–12. The result reads dd/MM HH:mm, with /yyyy after the
		// month when useYearInDate is set. Stamps shorter than 13 characters throw.
		if(useYearInDate)
			return stamp.substring(6,8)+"/"+stamp.substring(4,6)+"/"+stamp.substring(0,4)+" "
					+stamp.substring(9,11)+":"+stamp.substring(11,13);
		return stamp.substring(6,8)+"/"+stamp.substring(4,6)+" "+stamp.substring(9,11)+":"+stamp.substring(11,13);
	}

	public static String currentTimeText() {
		return ChatMessage.formatTime(ChatMessage.currentTimestamp());
	}

	/**
	 * Only type "SE" produces a message. Its sender field holds the message id and its jid the
	 * qualified sender. The time comes from sentAt when the server gave one and from the clock
	 * otherwise. A null sender returns without releasing the listener.
	 */
	public void onMessage(String type, String sender, String sentAt, String messageId, String text) {
		if(sender==null) return;
		if(type.equals("SE")) {
			ChatMessage msg = new ChatMessage();
			msg.sender = messageId;
			msg.jid = qualifyAddress(sender);
			msg.kind = 1;
			msg.body = text;
			msg.needsAlert = true;
			msg.timeText = currentTimeText();
			msg.timestamp = System.currentTimeMillis();
			if(sentAt!=null && sentAt.length()>0)
				msg.timeText = formatTimestamp(sentAt);
			else
				msg.timeText = currentTimeText();
			viewHandler.receiveMessage(msg);
		}
		listener.noMoreCommands();
	}

	/**
	 * Called both for server events and locally by sendPrivateMessage and sendGroupMessage to echo
	 * outgoing text. "SG" joins the group named by eventId. For "SM" only the first key of the
	 * table is used; mode "RM" opens a dialog, and any other mode updates a row. An empty or null
	 * table returns early.
	 */
	public void handleMessageEvent(String type, Hashtable messages, String sender, String eventId, String content, String mode) {
		if(messages==null) return;
		Enumeration keys = messages.keys();
		if(!keys.hasMoreElements()) return;
		if(type.equals("SG")) {
			joinGroup(eventId);
			return;
		}
		if(type.equals("SM")) {
			String key = (String)keys.nextElement();
			String value = (String)messages.get(key);
			if(mode.equals("RM"))
				viewHandler.showDialog(key, value, currentTimeText(), content);
			else
				viewHandler.updateRow(key, value, content);
		}
		listener.noMoreCommands();
	}

	public void onPresence(String user, Hashtable attributes) {
		// The user's own id is turned into null, so that the rest of the method updates the user's
		// own status, presence and alias rather than a contact.
		if(user!=null && (user.equals(loginUserId) || user.equals(loginAddress))) user = null;
		// A reply without attributes finishes a pending search with the results gathered so far.
		if(attributes==null) {
			if(searchPending) {
				searchPending = false;
				listener.searchDone("1", searchResults, searchMode);
				listener.noMoreCommands();
			}
			return;
		}
		// While a search is pending, the reply's alias is stored in the matching result entry,
		// searchDone fires and the flag is cleared. Any presence reply after that takes the normal
		// path.
		if(searchPending) {
			searchPending = false;
			String id = qualifyAddress(user);
			for(int i=0;i<searchResults.size();i++) {
				String[] entry = (String[])searchResults.elementAt(i);
				if(entry[0].equals(id)) entry[1] = (String)attributes.get("AI");
			}
			listener.searchDone("1", searchResults, searchMode);
			listener.noMoreCommands();
			return;
		}
		String id = user!=null?qualifyAddress(user):"";
		String availability = (String)attributes.get("UA");
		String onlineStatus = (String)attributes.get("OS");
		String status = (String)attributes.get("ST");
		if(status!=null) {
			// The literal text "null" from the server is shown as an empty status.
			if(status.equals("null")) status = "";
			if(user==null)
				viewHandler.setOwnStatusText(status);
			else {
				attributes.put("103", attributes.get("ST"));
				viewHandler.updateLabel(id, status);
			}
		}
		if(onlineStatus!=null && user!=null)
			viewHandler.updateField(id, onlineStatus.equals("T")?"1":"2");
		// Availability maps to view codes: "NA" gives 6, "DI" gives 4 and anything else 1.
		// setStatus maps these codes back when the user changes presence.
		if((onlineStatus==null || onlineStatus.equals("T")) && availability!=null) {
			String code = "1";
			if(availability.equals("NA")) code = "6";
			if(availability.equals("DI")) code = "4";
			if(onlineStatus!=null && onlineStatus.length()==0) code = "5";
			if(user!=null)
				viewHandler.updateField(id, code);
			else
				viewHandler.setOwnPresence(code);
		}
		String alias = (String)attributes.get("AI");
		if(alias!=null && user==null) {
			ownDisplayName = alias;
			roomNickname = alias;
			viewHandler.setOwnDisplayName(alias);
		}
		// Matches only when the reply's user id equals the "wv:" address stored by
		// requestUserInfo. The attributes are then copied under the view's numeric keys, and the
		// status content is fetched with a blocking HTTP request before showPresence is called.
		if(presenceTarget!=null && presenceTarget.equals(user)) {
			presenceTarget = null;
			if(attributes.get("SM")!=null) attributes.put("143", attributes.get("SM"));
			if(attributes.get("AI")!=null) attributes.put("144", attributes.get("AI"));
			if(attributes.get("FT")!=null) attributes.put("127", attributes.get("FT"));
			String content = fetchStatusContent(user);
			if(content!=null) attributes.put("145", content);
			listener.showPresence(id, attributes);
		}
	}

	/**
	 * "anyOneCanMsg" is "1" only when the scheme lists both "UA" and "OS".
	 */
	public void onSchemeReceived(String[] attributes) {
		Hashtable scheme = new Hashtable();
		boolean hasAvailability = false;
		boolean hasOnlineStatus = false;
		if(attributes!=null) {
			for(int i=0;i<attributes.length;i++) {
				if(attributes[i]!=null) {
					if(attributes[i].equals("UA")) hasAvailability = true;
					if(attributes[i].equals("OS")) hasOnlineStatus = true;
				}
			}
		}
		scheme.put("anyOneCanMsg", hasAvailability && hasOnlineStatus?"1":"0");
		listener.setScheme(scheme);
	}

	/**
	 * invitations maps the ids made by createGroupInvite back to their group. Only a declined
	 * invite adds a row to the view.
	 */
	public void onInviteResponse(String user, String groupId, String reason, String inviteId, boolean accepted) {
		System.out.println("INVITEID received="+inviteId);
		String group = (String)invitations.get(inviteId);
		if(!accepted && group!=null)
			viewHandler.addRow(group, qualifyAddress(user), reason);
	}

	/**
	 * Stores the invite id under "sender/room", with the sender id taken before nameSeparator,
	 * which is the key answerInvite later rebuilds. The invite message is not shown yet. It rides
	 * along with requestGroupProps, and onRoomUpdate completes and displays it when the room's
	 * properties arrive.
	 */
	public void onInvite(String from, String groupId, String inviteId, String note, String room) {
		String address = qualifyAddress(from);
		int pos = address.indexOf(nameSeparator);
		invitations.put((pos==-1?address:address.substring(0,pos))+"/"+room, inviteId);
		ChatMessage msg = new ChatMessage();
		msg.sender = inviteId;
		msg.jid = qualifyAddress(from);
		msg.kind = 17;
		msg.body = "";
		msg.needsAlert = true;
		msg.timeText = currentTimeText();
		msg.payload = room;
		msg.nickname = address.substring(0, address.indexOf(nameSeparator));
		msg.timestamp = System.currentTimeMillis();
		protocolClient.requestGroupProps(room, msg);
	}

	/**
	 * Clearing watcherListPending lets requestWatcherList send again. Each watcher becomes a row
	 * of its qualified address followed by "1" and "1".
	 */
	public void onWatcherList(Hashtable watchers) {
		watcherListPending = false;
		Vector list = new Vector();
		if(watchers!=null) {
			Enumeration keys = watchers.keys();
			while(keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				list.addElement(new String[]{qualifyAddress(key), "1", "1"});
			}
		}
		viewHandler.showItems(list);
		listener.noMoreCommands();
	}
						
    /**
     * Only add operations are handled. For each user, the display name comes from attrs keyed by
     * the raw id, or else from the qualified address before the separator, so "wv:u" with domain
     * "d" gives "u@d". The view receives the map even when users is null.
     */
    public void onUserListUpdate(boolean addOperation, String[] users, String[] names, Hashtable attrs,
                                 boolean excludeUsers, String[] groups, String[] rooms, Hashtable fields) {
        if(addOperation) {
          Hashtable map = new Hashtable();
          if(users!=null)
            for(int i=0;i<users.length;i++) {
              String fullURI = qualifyAddress(users[i]),displayName = null;
              if(attrs!=null) displayName = (String)attrs.get(users[i]);
              if(displayName==null) displayName = fullURI.substring(0,fullURI.indexOf(nameSeparator));
              map.put(fullURI, displayName);
            }
            viewHandler.setBlockList(map);
      }
    }

	/**
	 * Joins with the own display name as nickname and "SI" set to "T", whereas joinRoom sends "F".
	 * The nickname tuple has the form (("name",group)).
	 */
	public void startChat(String groupId) {
		Hashtable table=new Hashtable();
            table.put("SI", "T");
           	currentChat=groupId;
       protocolClient.joinGroup(groupId, "(("+'"'+ownDisplayName+'"'+","+groupId+"))", table, true, true);
 	}
        
    /**
     * The view receives "/"+groupId and the lower-cased id, and every value of list is added as a
     * room member. searchingGroups is cleared, so the group-properties reply requested last
     * reaches onRoomUpdate's branch that opens the current chat.
     */
    public void onGroupJoined(String groupId, Hashtable list, String welcomeNote) {
        String parsedId = "/"+groupId,
                id = normalizeGroupId(groupId);
		
	 viewHandler.showPersonDetails(parsedId, id,true,0,0,1,0,welcomeNote,0,roomNickname);
	  if(list!=null)
          {
            Enumeration values = list.elements();
            while (values.hasMoreElements())
            {
                String jid = (String) values.nextElement();
	    	viewHandler.addRoomMember(id,jid,false);
            }
	  }
	searchingGroups = false;
        protocolClient.requestGroupProps(groupId, null);
  }

	/**
	 * A group this client left on purpose is only removed from leavingGroups. Any other departure
	 * clears the group's item in the view.
	 */
	public void onGroupLeft(String group) {
		group = normalizeUserId(group);
		if(leavingGroups.indexOf(group)==-1){
				viewHandler.clearItem(group);
		}
		else
		{
			leavingGroups.removeElement(group);
		}
		listener.noMoreCommands();
	}
	/**
	 * The values of the added and removed tables are the member ids passed to the view.
	 */
	public void onGroupMembersChanged(String id, Hashtable participantsAdded, Hashtable participantsRemoved,
									  Hashtable participantsPending, Hashtable  nicknames) {
		if(participantsAdded!=null)
		{
			Enumeration keys = participantsAdded.keys();
			while (keys.hasMoreElements()){
				String jid = (String)participantsAdded.get(keys.nextElement());
				viewHandler.addRoomMember( id, jid, false);
			}

		}
		if(participantsRemoved!=null)
            {
                Enumeration items = participantsRemoved.keys();
                while(items.hasMoreElements()){
                      Object key = items.nextElement();
                        viewHandler.removeRoomMember(id,(String)participantsRemoved.get(key));
                 }
		}
		listener.noMoreCommands();
	}

	public void onRoomUpdate(String id, Hashtable fields, Hashtable properties, Object msg)
	{
			boolean open = (fields.containsKey("TY") && ((String)fields.get("TY")).equals("Public"));
			if(msg==null) {
				if(open)
					viewHandler.setDescriber(normalizeGroupId(id), (String)fields.get("NM"));
			        if(searchingGroups)
				   	listener.setRoomName(normalizeGroupId(id),(String)fields.get("NM"));
			        else {
					viewHandler.openCurrentChat(normalizeGroupId(id));
                    		        listener.noMoreCommands();
			        }
				
		}
		else {
				ChatMessage messageToSend = (ChatMessage)msg;
				viewHandler.addEntry((String)messageToSend.payload, messageToSend.jid, open, (String)fields.get("NM"));
                                 messageToSend.body = (String)fields.get("NM") + fieldSeparator + (open?"1":"0")
                                                  + fieldSeparator;
                                messageToSend.timestamp = System.currentTimeMillis();
                                 viewHandler.displayMessage(messageToSend);
                                 listener.noMoreCommands();
			}
	}

	public void onAlert(String contact, String groups[]) {
       ChatMessage messageToSend = new ChatMessage();
		messageToSend.kind = 5;
		
		messageToSend.jid = qualifyAddress(contact);
		messageToSend.timestamp = System.currentTimeMillis();
		viewHandler.displayMessage(messageToSend);
		listener.noMoreCommands();
	}

	/**
	 * The reply is routed by flag, in this order. pendingSelfQuery takes the first result as
	 * loginUserId. addFriendPending adds the match found for addFriend if the listener allows it,
	 * and otherwise reports error "-1500". searchingGroups lists rooms and requests their
	 * properties. A plain user search with results sets searchPending and asks for aliases, which
	 * onPresence completes. A search with no results reports at once.
	 */
	public void onSearchResponse(String searchId, int count, boolean complete, int pageIndex, String[] results, String listName) {
		if(pendingSelfQuery) {
			pendingSelfQuery = false;
			if(count>0) loginUserId = results[0];
			return;
		}
		if(addFriendPending) {
			addFriendPending = false;
			if(count>0) {
				Hashtable table = new Hashtable();
				table.put(results[0], pendingNickname);
				if(listener.tryToAddFriend(qualifyAddress(results[0]))) {
					protocolClient.addToList(listName, table, protocolLevel<=1);
					protocolClient.unblockUser(results[0], protocolLevel<=2);
					protocolClient.requestBlockList(true, 0);
				}
			} else {
				onServerError("", "-1500", listener.getTextString(594));
			}
			listener.noMoreCommands();
			return;
		}
		if(searchingGroups) {
			// "00" means the server reported the result complete and "01" that further pages can
			// be fetched through resumeSearch.
			searchMode = complete?"00":"01";
			searchCookie = searchId;
			searchIndex = pageIndex;
			searchResults.removeAllElements();
			for(int i=0;i<results.length;i++) {
				searchResults.addElement(new String[]{normalizeUserId(results[i]), null});
				protocolClient.requestGroupProps(results[i], null);
			}
			listener.searchDone("-1", searchResults, searchMode);
		} else if(count>0) {
			searchResults.removeAllElements();
			for(int i=0;i<results.length;i++)
				searchResults.addElement(new String[]{qualifyAddress(results[i]), null});
			searchPending = true;
			searchMode = complete?"00":"01";
			searchCookie = searchId;
			searchIndex = pageIndex;
			protocolClient.requestAttributes(results, null, new String[]{"AI", "OS"}, true);
		} else {
			listener.searchDone("1", searchResults, searchMode);
			listener.noMoreCommands();
		}
	}

	public void acceptRequests(String[] requests) {
		for(int i=0;i<requests.length;i++)
			protocolClient.acceptRequest(requests[i]);
	}

	public void onEventIgnored(String event, String[] users, String[] groups, String[] rooms) {    }

    public void onEventIgnoredWithData(String event, Hashtable data, Hashtable originalData) {    }

	public void onHelp(int id, String data) {
		listener.showHelp(id, data);
	}

	/**
	 * Raw replies from sendRaw carry no type, so the pending flags decide their meaning in this
	 * order. awaitingPresence (from requestProfile) parses a profile. awaitingAck is just cleared.
	 * awaitingProfileSave (from saveProfile) checks the status code. Each reply consumes one flag
	 * only.
	 */
	public void onRawResponse(String response, String user) {
		if(awaitingPresence) {
			awaitingPresence = false;
			parseProfile(response, qualifyAddress(user));
		} else if(awaitingAck) {
			awaitingAck = false;
		} else if(awaitingProfileSave) {
			awaitingProfileSave = false;
			if(response!=null && response.indexOf("<Code>200</Code>")==-1) {
				// The text between the first <Code> and </Code> is the failing status code. Its
				// message is shown only when errorMessages knows it.
				int start = response.indexOf("<Code>");
				int end = response.indexOf("</Code>");
				if(start!=-1 && end!=-1) {
					String code = response.substring(start+"<Code>".length(), end);
					ChatMessage msg = new ChatMessage();
					msg.kind = 1000;
					msg.isRead = true;
					msg.body = (String)errorMessages.get(code);
					msg.timestamp = System.currentTimeMillis();
					if(msg.body!=null) viewHandler.displayMessage(msg);
				}
			} else {
				listener.userProfile(profileData);
			}
		}
	}

	/**
	 * Setting loginFinished here also lets onServerStatus run.
	 */
	public void onSystemMessage(String message, boolean isAlert, String details, Vector data, String sender)
	{
		ChatMessage messageToSend = new ChatMessage(message,isAlert,details,data, sender);
		messageToSend.timestamp = System.currentTimeMillis();
		listener.onSystemMessage(messageToSend);
		loginFinished = true;
	}

	public void onSystemMessageResponse(boolean accepted) {
		listener.onResponseToSystemMessageUser(accepted);
	}

	/**
	 * Sends one attribute request per user rather than one combined request.
	 */
	public void requestPresence(String[] users) {
		for(int i=0;i<users.length;i++)
			protocolClient.requestAttributes(null, new String[]{users[i]}, new String[]{"UA","OS","ST"}, true);
	}

	/**
	 * Wakes anything waiting on this instance's monitor and breaks the poller out of its wait.
	 */
	public void requestStop() {
		synchronized(this) {
			notifyAll();
			if(cirPoller!=null) cirPoller.interruptWait();
		}
	}

	/**
	 * Starts a login on the thread that calls it, normally through execute. Each call creates a
	 * new ProtocolClient with this instance as handler, marked session-active when a session id is
	 * being resumed. The address is lower-cased, and a bare "wv:" becomes an empty user. Stage 580
	 * is reported only for a fresh login.
	 */
	public void login(String address, String pass, String token, String secondToken) {
		loginFinished = false;
		loginAddress = address;
		loggedIn = false;
		friendListReady = false;
		protocolClient = ProtocolClient.create(this, 1, 1, token, secondToken);
		protocolClient.setSessionActive(sessionId!=null);
		String user = address.toLowerCase();
		password = pass;
		if(user.equals("wv:")) user = "";
		if(sessionId==null || sessionId.length()==0)
			listener.setLoginStage(580);
		protocolClient.login(user, "4.2.0.63", password, sessionId);
	}

	/**
	 * Stores the credentials in the static fields and starts the thread. Its execute hands them to
	 * login, so this call returns before the login has finished. The own display name starts out
	 * as the user id.
	 */
	public final void connect(String userId, String pass, String session, String token, String secondToken) {
		if(userId.equals("wv:")) userId = "";
		loginUserId = userId;
		ownDisplayName = loginUserId;
		password = pass;
		sessionId = session;
		authToken = token;
		secondaryToken = secondToken;
		loggedIn = false;
		friendListReady = false;
		start();
	}

	public final String getAddress() {
		return protocolClient.getAddress();
	}

	/**
	 * The old poller's wait is interrupted, and a new poller takes over its host and port with the
	 * same client and listener.
	 */
	public final void reconnect() {
		protocolClient.reconnect();
		protocolClient.flush();
		if(cirPoller!=null) {
			cirPoller.interruptWait();
			cirPoller = new CirClient(protocolClient, listener, timerValues, cirPoller.getHost(), cirPoller.getPort(),
					Main.main.getClass().getName());
			cirPoller.start();
		}
	}

	public void pauseSession() {
		listener.noMoreCommands();
	}

	public void abort() {
		if(protocolClient!=null) protocolClient.abort();
	}

	/**
	 * Converts a view id to a protocol address by cutting at nameSeparator and prefixing "wv:".
	 * For example, "u@d" + separator + "1" gives "wv:u@d", and an id without a separator is used
	 * whole.
	 */
	public String toAddress(String id) {
		int pos = id.indexOf(nameSeparator);
		return "wv:"+id.substring(0, pos==-1?id.length():pos);
	}

	/**
	 * Lower-casing lets ids from the server and from the view be compared without regard to case.
	 */
	public String normalizeUserId(String id) {
		return id.toLowerCase();
	}

	public String normalizeGroupId(String id) {
		return id.toLowerCase();
	}

	// strips the "wv:" scheme, adds the user domain and appends the service id after the separator
	public String qualifyAddress(String id) {
		// With userDomain "d", "wv:u" becomes "u", then "u@d", and ends as "u@d" + separator +
		// "1". "x@e" gets separator + "9000", because the domain test is a plain substring search
		// of the whole id. With an empty domain and no '@', the id simply gets separator + "1".
		if(id.indexOf("wv:")!=-1) id = id.substring(id.indexOf(':')+1);
		if(id.indexOf('@')==-1 && userDomain.length()>0) id = id+'@'+userDomain;
		if(userDomain.length()>0 && id.indexOf(userDomain)!=-1) return id+nameSeparator+"1";
		if(id.indexOf('@')!=-1) return id+nameSeparator+"9000";
		return id+nameSeparator+"1";
	}

	/**
	 * Builds the capability table, with "MT" defaulting to "1". A fresh login sends the service
	 * and capability requests. A resumed session skips the exchange: it fills "TA" and "TP" from
	 * CirClient's static host and port, falling back to serverHost for the address, and passes the
	 * table straight to startSession, which reads "MT" from it.
	 */
	public void negotiateCapabilities(String displayName, String multiTrans, String defaultLanguage, boolean isPoll) {
		Hashtable table = new Hashtable();
		table.put("MT", multiTrans!=null && multiTrans.length()>0?multiTrans:"1");
		if(defaultLanguage!=null) table.put("DL", defaultLanguage);
		table.put("CT", "MP");
		if(CirClient.smsEnabled) table.put(" SC", "SS");
		if(CirClient.tcpEnabled) table.put("SC", "ST");
		if(sessionId==null) {
			protocolClient.requestServices(new String[]{"WV"}, true, true);
			protocolClient.sendCapabilities(table, isPoll, true);
		} else {
			if(table.get("TA")==null) table.put("TA", CirClient.host!=null?CirClient.host:serverHost);
			if(table.get("TP")==null) table.put("TP", ""+CirClient.port);
			startSession(table, isPoll);
		}
	}

	/**
	 * Runs on a separate ManagedThread so the caller is not blocked. It pauses the poller and the
	 * protocol client, optionally closes the socket, and only then sets suspended.
	 */
	public void suspendSession(final boolean releaseConnection) {
		if(!suspended) {
			new ManagedThread() {
				public void execute() {
					cirPoller.pausePolling();
					protocolClient.pause();
					if(releaseConnection) cirPoller.closeSocket();
					suspended = true;
				}

				public void requestStop() {}
			}.start();
		}
	}

	/**
	 * Mirrors suspendSession on its own thread. It resumes polling, optionally reconnects the TCP
	 * link, flushes queued requests and then clears suspended.
	 */
	public void resumeSession(final boolean reopenConnection) {
		if(suspended) {
			new ManagedThread() {
				public void execute() {
					cirPoller.resumePolling();
					if(reopenConnection) cirPoller.connectTcp();
					protocolClient.flush();
					suspended = false;
				}

				public void requestStop() {}
			}.start();
		}
	}

	/**
	 * Only a logged-in client sends the disconnect. It clears sessionId so the next login starts
	 * fresh, and asks the server to end the session unless keepSession is set. The instance is
	 * shut down in either case.
	 */
	public void disconnect(boolean keepSession, boolean notify) {
		if(protocolClient.getAddress()!=null) {
			sessionId = null;
			protocolClient.disconnect(!keepSession, notify);
		}
		shutdown();
	}

	public final void sendCommand(int type, String data) {
		protocolClient.sendRequest(new Integer(type), data);
	}

	/**
	 * The sender is "wv:" plus the login address, and the recipient goes through toAddress.
	 */
	public void sendMessage(String recipient, String text) {
		protocolClient.sendMessage("wv:"+loginAddress, false, text, new String[]{toAddress(recipient)}, null, null, null);
		listener.noMoreCommands();
	}

	public final void sendMessage(String[] recipients, String text) {
		String[] addresses = new String[recipients.length];
		for(int i=0;i<recipients.length;i++)
			addresses[i] = toAddress(recipients[i]);
		protocolClient.sendMessage("wv:"+loginAddress, false, text, addresses, null, null, null);
	}

	/**
	 * A second request is dropped until onWatcherList or onConnectionError clears the flag.
	 */
	public final void requestWatcherList(boolean refresh) {
		if(watcherListPending) return;
		watcherListPending = true;
		protocolClient.requestWatchers(3600000, 20, refresh);
	}

	public final void addToList(String list, String user, String name) {
		Hashtable table = new Hashtable();
		table.put(toAddress(user), name);
		protocolClient.addToList(list, table, true);
	}

	public final void joinGroup(String group) {
		joinGroups(new String[]{group});
	}

	/**
	 * Entries that are null, empty or start with "-" are skipped. For the rest only the group's
	 * properties are requested, and onRoomUpdate opens the chat when they arrive.
	 */
	private final void joinGroups(String[] groups) {
		for(int i=0;i<groups.length;i++) {
			if(groups[i]!=null && groups[i].length()>0 && !groups[i].startsWith("-"))
				protocolClient.requestGroupProps(groups[i], null);
		}
	}

	public final void sendUserMessage(String target, Hashtable data, long time) {
		protocolClient.sendTimed(data, time);
	}

	/**
	 * Maps view codes to presence values. "5" sends OS "I" with UA "NA", "6" sends "NA", "4" sends
	 * "DI", and any other code sends "AV" with OS "T". pendingAlias is cleared so that
	 * onServerStatus does not reapply an alias from an earlier updateProfile.
	 */
	public final void setStatus(String code, String text) {
		Hashtable table = new Hashtable();
		table.put("OS", code.equals("5")?"I":"T");
		String availability = "AV";
		if(code.equals("6")) availability = "NA";
		if(code.equals("4")) availability = "DI";
		if(code.equals("5")) availability = "NA";
		table.put("UA", availability);
		table.put("ST", text);
		clientOs = code;
		statusText = text;
		pendingAlias = null;
		protocolClient.updatePresence(table, true);
	}

	/**
	 * Moves a contact by removing the entry from one list and adding the same entry to the other.
	 */
	public final void moveContact(String user, String name, String fromList, String toList, String unused) {
		Hashtable table = new Hashtable();
		table.put(toAddress(user), name);
		protocolClient.removeFromList(fromList, table, protocolLevel<=1);
		protocolClient.addToList(toList, table, true);
	}

	/**
	 * The block list is requested again afterwards, so the view reflects the change.
	 */
	public final void blockContact(String user, String list, boolean fromList) {
		protocolClient.blockUser(toAddress(user), protocolLevel<=2);
		if(list!=null && fromList) {
			Hashtable table = new Hashtable();
			table.put(toAddress(user), "");
			protocolClient.removeFromList(list, table, protocolLevel<=1);
		}
		protocolClient.requestBlockList(true, 0);
	}

	public final void unblockContact(String user) {
		protocolClient.unblockUser(toAddress(user), protocolLevel<=1);
		protocolClient.requestBlockList(true, 0);
	}

	public final void removeFromList(String list, String user) {
		Hashtable table = new Hashtable();
		table.put(toAddress(user), "");
		protocolClient.removeFromList(list, table, true);
	}

	public final void selectContact(String user) {}

	/**
	 * The group id is "wv:" + loginUserId + "/" + name.
	 */
	public final void createGroup(String name) {
		protocolClient.createGroup("wv:"+loginUserId+"/"+name, name, new Hashtable(), false);
	}

	public final void deleteGroup(String listId) {
		protocolClient.deleteList(listId);
	}

	public final void setDisplayName(String target, String name) {
		Hashtable table = new Hashtable();
		table.put("DN", name);
		protocolClient.setFields(target, table);
	}

	/**
	 * A service id containing "98", the id seeded as "Mobile" in startSession, cannot be added
	 * directly. The user part is looked up with a "UM" search limited to 10 results, and
	 * onSearchResponse adds the match under addFriendPending. Any other id is added to the list
	 * and unblocked at once.
	 */
	public final void addFriend(String user, String nick, String list) {
		if(user.substring(user.indexOf(nameSeparator)+1).indexOf("98")!=-1) {
			pendingNickname = nick;
			pendingFriendId = user.substring(0, user.indexOf(nameSeparator));
			addFriendPending = true;
			Hashtable table = new Hashtable();
			table.put("UM", user.substring(0, user.indexOf(nameSeparator)));
			protocolClient.search(10, table, true, list);
		} else {
			Hashtable table = new Hashtable();
			table.put(toAddress(user), nick);
			protocolClient.addToList(list, table, false);
			unblockContact(user);
		}
	}

	public final void subscribeContact(String user, String name, String list, boolean addToList) {
		String[] attributes = {"RG", "OS", "CF", "TZ", "GL", "AD", "FT", "PM", "CC", "UA", "PC", "PL", "ST", "SM", "AI", "SC",
				"CE", "IL"};
		Hashtable table = new Hashtable();
		table.put(toAddress(user), name);
		if(addToList) protocolClient.addToList(list, table, protocolLevel<=1);
		protocolClient.subscribe(toAddress(user), attributes, true, protocolLevel<=1);
		unblockContact(user);
	}

	public final void unsubscribeContact(String user, String name, String list) {
		protocolClient.subscribe(toAddress(user), new String[0], false, true);
	}

	/**
	 * Storing presenceTarget makes onPresence forward this user's full attribute set to
	 * showPresence.
	 */
	public final void requestUserInfo(String user) {
		presenceTarget = toAddress(user);
		protocolClient.requestAttributes(new String[]{toAddress(user)}, null, new String[]{"UA", "OS", "ST", "SM", "AI", "FT"}, true);
	}

	/**
	 * Sends a presence query synchronously on the calling thread and waits for the body. The
	 * session field carries the protocol address, and the transaction id is "5000" followed by the
	 * clock, so 1234 ms gives "50001234". The result is the text between the first DirectContent
	 * tags, or null when the reply is missing, not code 200, or has no DirectContent.
	 */
	public final String fetchStatusContent(String user) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(CSP_MESSAGE_PARTS[0]);
		buffer.append(protocolClient.getAddress());
		buffer.append(CSP_MESSAGE_PARTS[1]);
		buffer.append("5000"+System.currentTimeMillis());
		buffer.append(CSP_MESSAGE_PARTS[2]);
		buffer.append(PRESENCE_QUERY_PARTS[0]);
		buffer.append(user);
		buffer.append(PRESENCE_QUERY_PARTS[1]);
		buffer.append(CSP_MESSAGE_PARTS[3]);
		String response = HttpRequest.create(protocolClient, buildServerUrl(), getUserAgent(), contentTypeFor(buffer.toString()),
				buffer.toString(), null).fetchBody();
		if(response==null) return null;
		if(response.indexOf("<Code>200</Code>")==-1) return null;
		if(response.indexOf("<DirectContent>")!=-1)
			return response.substring(response.indexOf("<DirectContent>")+"<DirectContent>".length(),
					response.indexOf("</DirectContent>"));
		return null;
	}

	/**
	 * Sends the same query as fetchStatusContent, but through sendRaw. awaitingPresence makes
	 * onRawResponse pass the reply to parseProfile with the qualified user.
	 */
	public final void requestProfile(String user) {
		String address = toAddress(user);
		StringBuffer buffer = new StringBuffer();
		buffer.append(CSP_MESSAGE_PARTS[0]);
		buffer.append(protocolClient.getAddress());
		buffer.append(CSP_MESSAGE_PARTS[1]);
		buffer.append("5000"+System.currentTimeMillis());
		buffer.append(CSP_MESSAGE_PARTS[2]);
		buffer.append(PRESENCE_QUERY_PARTS[0]);
		buffer.append(address);
		buffer.append(PRESENCE_QUERY_PARTS[1]);
		buffer.append(CSP_MESSAGE_PARTS[3]);
		awaitingPresence = true;
		protocolClient.sendRaw(buffer.toString(), address);
	}

	/**
	 * A failed reply shows its Description text, if any. On success, the profile gets the user,
	 * the presence value and a name taken from the vCard "N:" line. Text before the first ';' goes
	 * under "2" and text after it under "1": "Last;First;" gives "Last" and "First". Without a
	 * usable ';', the name splits at the last space, so "A B" gives "A" under "2" and "B" under
	 * "1".
	 */
	public final void parseProfile(String response, String user) {
		if(response==null) return;
		if(response.indexOf("<Code>200</Code>")==-1) {
			String description = response.indexOf("</Description>")==-1 ? "" : response.substring(response.indexOf("<Description>")+"<Description>".length(),
					response.indexOf("</Description>"));
			if(description.length()>0) {
				ChatMessage msg = new ChatMessage();
				msg.kind = 1000;
				msg.isRead = true;
				msg.body = description;
				msg.timestamp = System.currentTimeMillis();
				viewHandler.displayMessage(msg);
			}
		} else {
			Hashtable profile = new Hashtable();
			profile.put("11", user);
			if(response.indexOf("<PresenceValue>")!=-1)
				profile.put("12", new String(response.substring(response.indexOf("<PresenceValue>")+"<PresenceValue>".length(),
						response.indexOf("</PresenceValue>"))));
			String card = null;
			if(response.indexOf("<ContainedvCard>")!=-1)
				card = response.substring(response.indexOf("<ContainedvCard>")+"<ContainedvCard>".length(),
						response.indexOf("</ContainedvCard>"));
			if(card!=null && card.indexOf("N:")!=-1) {
				int versionPos = card.indexOf("VERSION:");
				if(versionPos==-1) {
					profile.put("1", "");
					profile.put("2", "");
				} else {
					// The search starts after "VERSION:", because that word itself ends in "N:"
					// and would otherwise match first.
					int namePos = card.indexOf("N:", versionPos+"VERSION:".length());
					if(namePos==-1) {
						profile.put("1", "");
						profile.put("2", "");
					} else {
						int lineEnd = card.indexOf('\n', namePos);
						if(lineEnd==-1) lineEnd = card.length();
						String name = card.substring(namePos+2, lineEnd);
						int firstSemicolon = name.indexOf(';');
						if(firstSemicolon!=-1 && firstSemicolon<name.length()-1) {
							String lastName = name.substring(0, firstSemicolon).trim();
							if(lastName.equals(";")) lastName = "";
							profile.put("2", lastName);
							int secondSemicolon = name.indexOf(';', firstSemicolon+1);
							if(secondSemicolon==-1) secondSemicolon = name.length();
							profile.put("1", new String(name.substring(firstSemicolon+1, secondSemicolon).trim()));
						} else {
							int space;
							if((space = name.lastIndexOf(' '))!=-1 && space<name.length()-1) {
								profile.put("2", new String(name.substring(0, space).trim()));
								profile.put("1", new String(name.substring(space+1).trim()));
							} else {
								profile.put("2", new String(name.trim()));
								profile.put("1", "");
							}
						}
					}
				}
			} else {
				profile.put("1", "");
				profile.put("2", "");
			}
			listener.userProfile(profile);
		}
	}

	/**
	 * The alias is sent only when non-empty and is kept pending until onServerStatus confirms it.
	 * A non-null status is also shown in the view at once.
	 */
	public final void updateProfile(String alias, String status) {
		pendingAlias = alias;
		Hashtable table = new Hashtable();
		if(alias!=null && alias.length()>0) table.put("AI", alias);
		if(status!=null) table.put("ST", status);
		if(status!=null) viewHandler.setOwnStatusText(status);
		protocolClient.updatePresence(table, true);
	}

	/**
	 * Keeps profileData for onRawResponse to hand to the listener once the save succeeds. It
	 * updates the alias and status through updateProfile, then sends a raw presence update holding
	 * a vCard "N:last;first;". The names are escaped, so "A&B" is sent as "A&amp;B".
	 * awaitingProfileSave routes the reply.
	 */
	public final void saveProfile(Hashtable profileData) {
		this.profileData = profileData;
		updateProfile((String)profileData.get("12"), (String)profileData.get("/*TAG:PROFILE_KEY_STATUS_TEXT:REPLACE*/"));
		String firstName = (String)profileData.get("1");
		if(firstName==null) firstName = "";
		String lastName = (String)profileData.get("2");
		if(lastName==null) lastName = "";
		System.out.println("Last name "+lastName);
		StringBuffer buffer = new StringBuffer();
		buffer.append(CSP_MESSAGE_PARTS[0]);
		buffer.append(protocolClient.getAddress());
		buffer.append(CSP_MESSAGE_PARTS[1]);
		buffer.append("5000"+System.currentTimeMillis());
		buffer.append(CSP_MESSAGE_PARTS[2]);
		buffer.append(PRESENCE_UPDATE_PARTS[0]);
		buffer.append("BEGIN:vCard\n");
		buffer.append("VERSION:3.0\n");
		buffer.append("N:"+escapeXml(lastName)+";"+escapeXml(firstName)+";");
		buffer.append("\nEND:vCard");
		buffer.append(PRESENCE_UPDATE_PARTS[1]);
		buffer.append(CSP_MESSAGE_PARTS[3]);
		awaitingProfileSave = true;
		protocolClient.sendRaw(buffer.toString(), "");
	}

	/**
	 * Replaces '&', '<' and '>' with their entities and copies every other character unchanged.
	 */
	private static String escapeXml(String text) {
		StringBuffer out = new StringBuffer();
		for(int i=0;i<text.length();i++) {
			char c = text.charAt(i);
			if(c=='&') out.append("&amp;");
			else if(c=='<') out.append("&lt;");
			else if(c=='>') out.append("&gt;");
			else out.append(c);
		}
		return out.toString();
	}

	public final void sendPlain(String data) {
		protocolClient.sendPlain(data);
	}

	/**
	 * Kind "0" with scope "0" requests the lists. Kind "0" with any other scope requests the full
	 * attribute fields. Other kinds send nothing.
	 */
	public final void refreshLists(String kind, String scope) {
		if(kind.equals("0")) {
			if(scope.equals("0")) {
				protocolClient.requestLists(null, null, true);
			} else {
				String[] attributes = {"RG", "OS", "CF", "TZ", "GL", "AD", "FT", "PM", "CC", "UA", "PC", "PL", "ST", "SM", "AI",
						"SC", "CE", "IL"};
				protocolClient.requestFields(null, null, attributes, true);
			}
		} else if(!kind.equals("20") && kind.equals("19")) {}
	}

	public static final void setSearchLimit(int limit) {
		searchLimit = limit;
	}

	/**
	 * Clears the self-query and add-friend flags, so the next reply is read as the saved user or
	 * group search.
	 */
	public final void resumeSearch() {
		addFriendPending = false;
		pendingSelfQuery = false;
		protocolClient.continueSearch(searchCookie, searchIndex);
	}

	/**
	 * Values map by position to "UF", "UL" and "UA", so at most three can be given, and null
	 * entries are left out of the query.
	 */
	public final void searchUsers(String query, String field, String[] keys, String[] values) {
		searchResults.removeAllElements();
		addFriendPending = false;
		pendingSelfQuery = false;
		searchingGroups = false;
		Hashtable table = new Hashtable();
		String[] searchKeys = {"UF", "UL", "UA"};
		for(int i=0;i<values.length;i++) {
			if(values[i]!=null) table.put(searchKeys[i], values[i]);
		}
		protocolClient.search(searchLimit, table, true, null);
	}

	/**
	 * values[0] becomes "GN" and values[1] becomes "GT", so the array needs two entries.
	 * searchingGroups routes the reply to the group branch of onSearchResponse.
	 */
	public final void searchGroups(String[] values) {
		searchResults.removeAllElements();
		addFriendPending = false;
		pendingSelfQuery = false;
		searchingGroups = true;
		Hashtable table = new Hashtable();
		String[] searchKeys = {"GN", "GT"};
		for(int i=0;i<searchKeys.length;i++) {
			if(values[i]!=null) table.put(searchKeys[i], values[i]);
		}
		protocolClient.search(searchLimit, table, true, null);
	}

	/**
	 * The room id uses the last five digits of the clock, so a clock ending in 12345 gives "wv:" +
	 * loginAddress + "/12345", lower-cased.
	 */
	public final void createRoom(String name) {
		Hashtable table = new Hashtable();
		table.put("AT", "Restricted");
		table.put("AD", "T");
		table.put("HT", "F");
		table.put("PM", "F");
		table.put("SE", "F");
		table.put("TY", "Private");
		table.put("VL", "0");
		String time = ""+System.currentTimeMillis();
		String roomId = normalizeUserId("wv:"+loginAddress+"/"+time.substring(time.length()-5, time.length()));
		table.put("NM", name);
		protocolClient.createRoom(roomId, table, false, false);
	}

	/**
	 * Saving currentChat and the nickname lets onServerError retry the join under code 811.
	 */
	public final void joinRoom(String groupId, String unused, String nickname) {
		String nickTuple = "(("+'"'+nickname+'"'+","+groupId+"))";
		Hashtable table = new Hashtable();
		table.put("SI", "F");
		currentChat = groupId;
		roomNickname = nickname;
		protocolClient.joinGroup(groupId, nickTuple, table, true, true);
	}

	public final void leaveGroup(String group) {
		leavingGroups.addElement(group);
		protocolClient.leaveGroup(group);
	}

	/**
	 * Echoes the text into the view before sending it, with a table mapping the target nickname to
	 * the own nickname under an empty mode, which handleMessageEvent turns into a row update.
	 */
	public final void sendPrivateMessage(String roomId, String nickname, String targetNick, String text) {
		Hashtable table = new Hashtable();
		String address = toAddress(roomId);
		table.put(targetNick, nickname);
		handleMessageEvent("SM", table, "", roomId+System.currentTimeMillis(), text, "");
		protocolClient.sendMessage(address, true, text, null, null, new String[]{targetNick}, null);
	}

	/**
	 * The invite id is the user, "#" and the clock. It maps back to the group so that
	 * onInviteResponse can report a decline.
	 */
	public final void createGroupInvite(String group, String user, String note) {
		String[] users = {toAddress(user)};
		protocolClient.inviteUsers(group, users, protocolLevel<=1);
		String inviteId = user+"#"+System.currentTimeMillis();
		invitations.put(inviteId, group);
		protocolClient.sendInvite(inviteId, "GR", group, null, users, null);
	}

	/**
	 * Looks up the id onInvite stored under "user/room" and sends a refusal with the reason.
	 * Nothing is sent when no invite is stored.
	 */
	public final void answerInvite(String room, String user, String reason) {
		String inviteId = (String)invitations.get(user+"/"+room);
		if(inviteId!=null)
			protocolClient.respondInvite(inviteId, false, reason, toAddress(user), user, toAddress(user), ownDisplayName);
	}

	/**
	 * Sends first, then echoes the text locally. The echo uses a "#"-prefixed room value under
	 * mode "RM", so handleMessageEvent opens a dialog for it.
	 */
	public final void sendGroupMessage(String selfId, String nickname, String roomId, String text) {
		Hashtable nickBySelf = new Hashtable();
		nickBySelf.put(selfId, nickname);
		Hashtable roomBySelf = new Hashtable();
		roomBySelf.put(selfId, roomId);
		protocolClient.sendGroupMessage(nickBySelf, true, text, null, null, null, roomBySelf);
		nickBySelf.put(selfId, "#"+nickname);
		roomBySelf.put(selfId, "#"+roomId);
		handleMessageEvent("SM", roomBySelf, "", loginAddress+System.currentTimeMillis(), text, "RM");
	}

	public void pollNow() {
		if(cirPoller!=null) cirPoller.wakeUp();
	}

	/**
	 * Marks the thread as shutting down and wakes its waiters. It then closes the client,
	 * interrupts the poller and clears currentInstance, so a later constructor call finds no
	 * instance to replace.
	 */
	public void shutdown() {
		shuttingDown = true;
		synchronized(this) {
			notifyAll();
		}
		if(protocolClient!=null) protocolClient.close();
		if(cirPoller!=null) cirPoller.interruptWait();
		currentInstance = null;
	}

	public final void execute() {
		login(loginUserId, password, authToken, secondaryToken);
	}

	public final void stopPoll() {
		if(cirPoller!=null) cirPoller.requestStop();
	}

	public final void detach() {
		if(protocolClient!=null) protocolClient.setHandler(null);
	}

}
