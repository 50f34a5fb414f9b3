package unnamed;

import ui.Main;

public class TitleUpdater extends ManagedThread
{
	public ChatForm chat;
	public long updateInterval;
	public boolean blinkState;
	public boolean stopped;

	private final ChatForm owner;

	public TitleUpdater(ChatForm owner, ChatForm chat, String s)
	{
		this.owner = owner;
		this.blinkState = false;
		this.stopped = false;
		this.chat = chat;
		try
		{
			// A missing or non-numeric rate throws here, so the thread never starts.
			updateInterval = Integer.parseInt(s);
			start();
		}
		catch(Exception e)
		{
		
		}
	}

	public void execute()
	{
		while(!stopped && !shuttingDown)
		{
			refreshTitle();
			blinkState = !blinkState;
		}
	}

	synchronized private void refreshTitle()
	{
		try
		{
			// Sleeps one interval; notifyAll in requestStop wakes it early.
			wait(updateInterval);
		}
		catch(Exception e)
		{
		
		}
		int openChatMessages = 0;
		if(chat.target instanceof Person)
		{
			openChatMessages = ((Person)chat.target).getChildren().size();
		}
		// Excludes the open person's messages, e.g. 1 system + 6 total - 4 = 3.
		int unreadMessages = Main.dm.sysMsgCount() +
		Main.dm.getTotalCount() - openChatMessages;

		// Alternates each interval between the unread count and the normal title.
		if(blinkState && unreadMessages > 0)
		{
			chat.setTitle(ContactsCanvas.getFormattedText(398, "" + unreadMessages));
		}
		else
		{
			chat.restoreTitle();
		}
	}

	synchronized public void requestStop()
	{
		stopped = true;
		notifyAll();
	}
}
