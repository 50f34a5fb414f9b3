/*
 * Declares the callbacks that report a chat connection's events to the interface: login results
 * and stages, session loss, closing by the server, system messages, presence and room names,
 * search results, profile and friend-list completion, help text, and a lookup of display strings
 * by numeric id.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public interface ChatListener {
	public void loginDone(boolean success, String sessionId);
	public void sessionInvalidated(boolean hadSession);
	public void loginDenied(int cause, String message);
	public void onSystemMessage(ChatMessage c);
	public void onResponseToSystemMessageUser(boolean accepted);
	public void showHelp(int titleId, String text);
	public void closeByServer(String reason);
	public void updateTCPCIR(String host, String port);
	public void showPresence(String userId, Hashtable presenceTable);
	public void setRoomName(String roomId, String name);
	public boolean tryToAddFriend(String contact);
	public void setScheme(Hashtable returnedTable);
	public void setLoginStage(int stage);
	public void searchDone(String id, Vector results, String mode);
	public void userProfile(Hashtable profile);
	public void friendListDone(boolean showFirstLoginMsg);
	public void noMoreCommands();
	public String getTextString(int id);
}
