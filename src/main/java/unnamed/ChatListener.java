package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Only tryToAddFriend and getTextString return a value. The other methods are notifications with
 * no result.
 */
public interface ChatListener {
	public void loginDone(boolean success, String page);
	public void sessionInvalidated(boolean serverSide);
	public void loginDenied(int cause, String jid);
	public void onSystemMessage(ChatMessage c);
	public void onResponseToSystemMessageUser(boolean block);
	public void showHelp(int type, String j);
	public void closeByServer(String j);
	public void updateTCPCIR(String j, String html);
	public void showPresence(String to_hide, Hashtable presenceTable);
	public void setRoomName(String j, String name);
	public boolean tryToAddFriend(String j);
	public void setScheme(Hashtable returnedTable);
	public void setLoginStage(int stage);
	public void searchDone(String id, Vector v, String s);
	public void userProfile(Hashtable list);
	public void friendListDone(boolean isFriend);
	public void noMoreCommands();
	public String getTextString(int id);
}
