package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextField;

import ui.Main;

public class ChatForm extends Form implements CommandListener
{
	public String notSentText = "Your message was not sent.";

	public static TextField inputField;
	public static MessageListItem messageView;
	public ChatRoom currentConversation = null;
	public static boolean useTemplate = true;
	public static boolean inputMode  = false;
	public static ChatForm instance = null;
	public static boolean conversationPicker = false;
	public static boolean updateTitle = true;
	public Object target;
	public boolean firstOpen = true;
	public boolean isChatMode;
	public static boolean isActive = false;
	public static boolean inputChanged;
	public TitleUpdater titleUpdater = null;
	private int charsPerLine = 0;
	private ManagedThread insertionThread = null;
	private boolean hasExtraCommands = false;
	public int messageIndex = 0;
	public ChatMessage[] pendingMessages = null;
	private boolean inCommand = false;

	public ChatForm()
	{
		super("");
		instance = this;

		if(Main.main.getMidletProperty("UseTemplate") != null)
		{
			useTemplate = !Main.main.getMidletProperty("UseTemplate").trim().equals("0");
		}

		if(Main.main.getMidletProperty("InputMode") != null)
		{
			String s = Main.main.getMidletProperty("InputMode").trim();
			if(s != null)
			{
				inputMode = !s.equals("0");
			}
		}

		if(Main.main.getMidletProperty("UpdateTitle") != null)
		{
			String s = Main.main.getMidletProperty("UpdateTitle").trim();
			if(s != null)
			{
				updateTitle = !s.equals("0");
			}
		}		

		conversationPicker = true;

		try
		{
			addCommand(Main.getCommand(Main.CMD_SEND));
			setCommandListener(this);
			setItemStateListener(Main.getFriendsList());
		}
		catch(Exception e)
		{
		}
	}

	public static int packRgb(int r, int g, int b)
	{
		return (r << 16) + (g << 8) + b;
	}

	public int getInputHeight()
	{
		int prefHeight = inputField.getPreferredHeight();
		int minHeight = inputField.getMinimumHeight();
		if(prefHeight >= getHeight())
		{
			prefHeight = minHeight;
		}
		return (prefHeight > minHeight) ? prefHeight : minHeight;   
	}

	public boolean addMessage(ChatMessage m)
	{
		return addMessage(m, false);
	}

	public boolean addMessage(ChatMessage m, boolean before)
	{
		boolean isEcho = Main.dm.getSelf().matchesName(m.jid);
		if(
			(!isChatMode && !isEcho && (target == null ||
			(target instanceof Element) && !((Element)target).matchesName(m.jid)) &&
			!m.jid.equals("\u0002")) ||
			(isChatMode && currentConversation != null && 
			!currentConversation.getId().equals(Person.getSuffix(m.jid)))
		)
		{
			if(!hasExtraCommands)
			{
				updateCommands();
			}
			return false;
		}

		if(isChatMode || (!isEcho && m.isValid()))
		{
			m.markSent();
		}

		String prefix = (m.nickname == null) ? Person.getPrefix(m.jid) : m.nickname;
		Image icon = null;
		boolean isIncoming = false;
		if(m.sender.equals("-100"))
		{
			icon = ContactsCanvas.getCachedImage((m.body.substring(0, 6).equals(
				ContactsCanvas.getFormattedText2(396, "", "").substring(0, 6))) ? 
				"pc_enter" : ContactsCanvas.getText(425));
		}
		else if(isChatMode && currentConversation != null &&
		Person.getPrefix(m.jid).equals(currentConversation.getSelf().getDisplayName()))
		{
			icon = ContactsCanvas.getCachedImage("pc_msg");
		}              
		else if((isChatMode && (m.jid.startsWith("@") || m.jid.startsWith("@#"))) ||
		(!isChatMode))
		{
			if(isChatMode)
			{
				isIncoming = m.jid.startsWith("@#");
				String nickOnly = Person.getPrefix(m.jid.substring(isIncoming ? 2 : 1));
				nickOnly = nickOnly.substring(0, nickOnly.lastIndexOf('('));
				icon = ContactsCanvas.getCachedImage("pc_enter");
				prefix = ContactsCanvas.getFormattedText(isIncoming ? 527 : 528, nickOnly) + ":";
			}
			else
			{
				isIncoming = Main.dm.getSelf().matchesName(m.jid);
				if(!isChatMode)
				{
					prefix = isIncoming ? "<" : ">";
				}
			}
		}

		if(messageView != null)
		{
			if(m.payload == null)
			{
				String[] toks = ContactsCanvas.splitEmoticons(m.body);
				m.payload = new MessageTextLayout(toks, prefix, icon,
				packRgb(Main.colors[9][0], Main.colors[9][1], Main.colors[9][2]),
				packRgb(Main.colors[8][0], Main.colors[8][1], Main.colors[8][2]),
				packRgb(Main.colors[7][0], Main.colors[7][1], Main.colors[7][2]));
				((MessageTextLayout)m.payload).textLength = m.body.length();
			}

			if(!before || messageView.currentText.length() <= 0)
			{
				if(!isIncoming && (m.timeText.length() > 0) && !m.sender.equals("-100"))
				{
					messageView.currentText = ContactsCanvas.getFormattedText(444, m.timeText);
				}
			}

			messageView.addItem((MessageTextLayout)m.payload, before);
		}

		return true;
	}

	public void clearMessages()
	{
		if(!isChatMode && (target instanceof Person))
		{
			((Person)target).clearMessages();
			messageView.currentText = "";
		}

		if(messageView != null)
		{
			messageView.clear();
		}

		if(isChatMode)
		{
			ChatRoom r = (ChatRoom)target;
			if(!r.isPrivate())
			{
				addSystemMessage(ContactsCanvas.getFormattedText2(315,
				r.getDisplayName(), r.getDescription()));
			}
		}
	}

	public void appendToInput(String s)
	{
		String st = inputField.getString();
		if(st.length() < inputField.getMaxSize())
		{
			if(s.length() + st.length() + ((st.length() > 0) ? 1 : 0) > inputField.getMaxSize())
			{
				st += (st.length() > 0 ? " " : "") + s.substring(0,
				inputField.getMaxSize() - st.length() - ((st.length() > 0) ? 1 : 0));
				inputField.setString(st);
			}
			else
			{
				inputField.setString(st + (st.length() > 0 ? " " : "") + s);             
			}
		}
	}

	public void addSystemMessage(String s)
	{
		ChatMessage m = new ChatMessage();
		m.sender = "-100";
		m.jid = " " + WvSessionManager.nameSeparator + currentConversation.getId();
		m.kind = 1;
		m.body = s;
		m.needsAlert = true;
		m.timeText = WvSessionManager.currentTimeText();
        m.timestamp = System.currentTimeMillis();
		addMessage(m);
	}

	public void announceMembers(Vector toAdd)
	{
		String targetID = Main.dm.getCurrentChat().getId();
		StringBuffer names = new StringBuffer();
		StringBuffer pnames = new StringBuffer();
		for(int i = 0; i < toAdd.size(); ++i)
		{
			Person p = (Person)toAdd.elementAt(i);
			names.append(p.getDisplayName() + ',');
			if(p.getDescriber("3").getLowerName().equals("2"))
			{
				pnames.append(p.getDisplayName() + ',');
			}
			Main.getConnection().createGroupInvite(targetID, p.getTypeName(), "");
		}

		ChatMessage m = new ChatMessage();
		m.sender = "-100";
		m.jid = " " + WvSessionManager.nameSeparator + targetID;
		m.kind = 1;
		String nameList = "";
		if(names.length() > 0)
		{
			nameList = names.toString().substring(0, names.length() - 1);
		}
		m.body = ContactsCanvas.getFormattedText(466, nameList) + (pnames.length() > 0 ?
		ContactsCanvas.getFormattedText(467, pnames.toString().substring(0,
		pnames.length() - 1)) : "");
		m.needsAlert = true;
		m.timeText = WvSessionManager.currentTimeText();
        m.timestamp = System.currentTimeMillis();
		ChatForm.instance.addMessage(m);
	}

	public void showNotice(String s)
	{
		restoreTitle();
		addSystemMessage(ContactsCanvas.getFormattedText(374, s));
	}

	public void showWarning(String s)
	{
		restoreTitle();
		addSystemMessage(ContactsCanvas.getFormattedText(381, s));
	}

	private String getParticipantNames()
	{
		String names = "";
		Vector n = null;
		ChatRoom c = Main.dm.getCurrentChat();
		if(c.isPrivate())
		{
			n = c.getMembers();
			n.addElement(c.getSelf());
			n = ContactManager.sortVector(n);
			if(n.size() > 0)
			{
				StringBuffer sb = new StringBuffer();
				for(int i = 0; i < n.size(); ++i)
				{
					sb.append(((Element)n.elementAt(i)).getDisplayName() + ",");
				}
				names = sb.toString();
				if(names.length() > 0)
				{
					names = names.substring(0, names.length() - 1);
				}
			}
			else
			{
				names = c.getSelf().getDisplayName();
			}
		}
		else
		{
			names = c.getDisplayName();
		}
		return names;
	}

	public void restoreTitle()
	{
		try
		{
			String title = "";
			if(isChatMode)
			{
				if(target instanceof ChatRoom)
				{
					ChatRoom c = (ChatRoom)target;
					String mem = getParticipantNames();
					Vector v = c.getMembers();
					v.addElement(c.getSelf());
					mem = (mem.length() > 20) ? mem.substring(0, 20) + "... " : mem;
					title = mem + " (" + v.size() + ")";
				}
				else
				{
					title = ((Element)target).getDisplayName();
				}
			}
			else
			{
				title = (target instanceof Element) ?
				((Element)target).getDisplayName() : ContactsCanvas.getText(153);
				if(target instanceof Person)
				{
					String kind = ((Person)target).getKind();
					title += " (" + ((Person)target).getDescriber("3").getDisplayName();
					if(kind != null && kind.length() > 0)
					{
						title += ", " + kind;
					}
					title += ")";
				}
			}
			super.setTitle(title);
		}
		catch(Throwable t)
		{
		
		}
	}

	private void updateCommands()
	{
		removeCommand(Main.getCommand(Main.CMD_END_CONVERSATION));
		removeCommand(Main.getCommand(Main.CMD_CONVERSATION_MEMBERS));
		removeCommand(Main.getCommand(Main.CMD_NEXT));
		removeCommand(Main.getCommand(Main.CMD_PREV));
		removeCommand(Main.getCommand(Main.CMD_INVITE_CONTACTS));
		removeCommand(Main.getCommand(Main.CMD_BACK));
		removeCommand(Main.getCommand(Main.CMD_BACK_2));
		removeCommand(Main.getCommand(Main.CMD_NEXT_PAGE));
		removeCommand(Main.getCommand(Main.CMD_PREV_PAGE));
		removeCommand(Main.getCommand(Main.CMD_ROOM_MEMBERS));
		removeCommand(Main.getCommand(Main.CMD_LEAVE_ROOM));
		removeCommand(Main.getCommand(Main.CMD_BLOCK_AND_DELETE));
		removeCommand(Main.getCommand(Main.CMD_NEXT));
		removeCommand(Main.getCommand(Main.CMD_PREV));
		removeCommand(Main.getCommand(Main.CMD_CLEAR));
		removeCommand(Main.getCommand(Main.CMD_END_CONV));
		removeCommand(Main.getCommand(Main.CMD_ADD_USER));
		if(useTemplate)
		{
			removeCommand(Main.getCommand(Main.CMD_SELECT_TEMPLATE));
		}
		Vector vc = Main.dm.getSortedContacts();
		if(target instanceof ChatRoom)
		{
			currentConversation = (ChatRoom)target;
			if(vc.size() > 1 || (vc.size() > 0 && vc.indexOf(currentConversation) == -1))
			{
				addCommand(Main.getCommand(Main.CMD_NEXT));
				addCommand(Main.getCommand(Main.CMD_PREV));
				hasExtraCommands = true;
			}
			if(useTemplate)
			{
				addCommand(Main.getCommand(Main.CMD_SELECT_TEMPLATE));
			}
			vc = Main.dm.filterContacts(ContactsCanvas.getAllContacts(),
			"1", "1", true);
			if(vc.size() > 0)
			{
				addCommand(Main.getCommand(Main.CMD_INVITE_CONTACTS));
			}
			addCommand(Main.getCommand(Main.CMD_CLEAR));
			if(currentConversation.isPrivate())
			{
				addCommand(Main.getCommand(Main.CMD_CONVERSATION_MEMBERS));
				addCommand(Main.getCommand(Main.CMD_END_CONVERSATION));
			}
			else
			{
				addCommand(Main.getCommand(Main.CMD_ROOM_MEMBERS));
				addCommand(Main.getCommand(Main.CMD_LEAVE_ROOM));
			}
			addCommand(Main.getCommand(Main.CMD_BACK));      
		}
		else if(target instanceof Person)
		{
			Person p = (Person)target;
			if(vc.size() > 1 || (vc.size() > 0 && vc.indexOf(p) == -1))
			{
				hasExtraCommands = true;
				addCommand(Main.getCommand(Main.CMD_NEXT));
				addCommand(Main.getCommand(Main.CMD_PREV));
			}
			if(useTemplate)
			{
				addCommand(Main.getCommand(Main.CMD_SELECT_TEMPLATE));
			}            
			addCommand(Main.getCommand(Main.CMD_CLEAR));
			if(p.hasDescriberTwo())
			{
				addCommand(Main.getCommand(Main.CMD_ADD_USER));
			}
			if(p.isNotBlocked())
			{
				addCommand(Main.getCommand(Main.CMD_BLOCK_AND_DELETE));
			}
			addCommand(Main.getCommand(Main.CMD_END_CONV));
			addCommand(Main.getCommand(Main.CMD_BACK));
		}
		else
		{
			addCommand(Main.getCommand(Main.CMD_BACK_2));
		}
	}

	public void open(Object target)
	{
		if(firstOpen)
		{
			inputField = new TextField(null, null, ContactManager.maxMessageLength, inputMode ?
			TextField.ANY | TextField.INITIAL_CAPS_SENTENCE : TextField.ANY);
			append(inputField);
			messageView = new MessageListItem(this, ContactsCanvas.font,
			Main.sessionFocusPlace);
			delete(0);
			append(messageView);
			append(inputField);
			firstOpen = false;
			charsPerLine = getWidth() / ContactsCanvas.font.charWidth('W');
			titleUpdater = null;
			if(updateTitle)
			{
				titleUpdater = new TitleUpdater(this, this,
				Main.main.getMidletProperty("TitleUpdateRate"));
			}
		}
		else
		{                    
			int v = 0;
			try
			{            
				v = Integer.parseInt(Main.main.getAppProperty(
				"ExtraUpdateOnConversation"));
			}
			catch(Throwable t)
			{
			
			}
			if(v == 1)
			{            
				deleteAll();
				messageView = null;                
				messageView = new MessageListItem(this, ContactsCanvas.font,
				Main.sessionFocusPlace);
				
				append(messageView);
				append(inputField);
			}
			// The title updater ends when the session's threads are stopped; the next session's
			// first open starts it again.
			if(updateTitle && titleUpdater != null && titleUpdater.stopped)
			{
				titleUpdater = new TitleUpdater(this, this,
				Main.main.getMidletProperty("TitleUpdateRate"));
			}
		}
        
		isActive = true;
		messageView.clear();
		this.target = target;
		hasExtraCommands = false;
		updateCommands();
		if(target instanceof ChatRoom)
		{
			isChatMode = true;
			currentConversation = (ChatRoom)target;
			restoreTitle();
			clearMessages();
			ChatMessage.currentTimestamp();
			if(currentConversation.isPrivate())
			{
				commandAction(Main.getCommand(Main.CMD_OPTIONS), this);
				String desc = currentConversation.getDescription();
				if(desc == null)
				{
					desc = "";
				}
				addSystemMessage(ContactsCanvas.getFormattedText2(396,
				currentConversation.getSelf().getDisplayName(), desc));
				Vector contacts = ContactsCanvas.getAllContacts();
				if(contacts.size() == 0)
				{
					ContactsCanvas.showAlertScreen(119, ContactsCanvas.getFormattedText(343,
					ContactsCanvas.getText(25)));
				}
			}
			currentConversation.replayMessages();
		}
		else if(target instanceof Person)
		{
			isChatMode = false;
			restoreTitle();
			loadHistory();
		}
		else
		{
			messageView.clear();
			restoreTitle();
		}

        
		if(!inputField.getString().equals(""))
		{
			inputField.setString("");
		}
        
		int v = 0;
		try
		{            
			v = Integer.parseInt(Main.main.getAppProperty("extraSetString"));
		}
		catch(Throwable t)
		{
		
		}
		if(v == 1)
		{
			// Clear the input once more after a short delay
			new Thread()
			{
				public void run()
				{
					try
					{
						sleep(200);
					}
					catch(Throwable t)
					{
					
					}
					ChatForm.inputField.setString("");
				}
			}.start();
		}
        
		AlertSoundPlayer.clearQueue();
	}

	public void loadHistory()
	{
		Person p = (Person)target;
		pendingMessages = p.getMessageArray();
		int limitReached = 0;
		int totalLen = 0;
		for(messageIndex = pendingMessages.length - 1; messageIndex >= 0; --messageIndex)
		{

			if(pendingMessages[messageIndex].payload == null)
			{
				totalLen = totalLen + pendingMessages[messageIndex].body.length();
			}
			else
			{
				totalLen = totalLen + ((MessageTextLayout)pendingMessages[messageIndex].payload).textLength;
			}
			if(totalLen > Main.globalMsgLength || (pendingMessages.length -
			messageIndex) > 9)
			{
				limitReached = 1;
				break;
			}
			addMessage(pendingMessages[messageIndex], true);
		}
        
		if(limitReached != 0)
		{
			// Insert the remaining older messages in the background once the form is shown
			insertionThread = new ManagedThread()
			{
				public boolean stopped;
				private final ChatForm owner;

				{
					owner = ChatForm.this;
					stopped = false;
				}                

				public void execute()
				{
					stopped = false;
					while((!stopped) && ((!isActive) || (!owner.isShown())))
					{
						sleep(1);
					}
					if(!stopped)
					{
						int limit = owner.messageIndex;
						int i;
						for(i = owner.messageIndex; i >= 0; --i)
						{
							int v = 0;
							try
							{                        
								v = Integer.parseInt(Main.main.getAppProperty(
								"MessageInsertionDelay"));
							}
							catch(Throwable t)
							{
							
							}
							if(v == 1)
							{
								sleep(100);
							}
							if(stopped || (!isActive))
							{
								break;
							}
							owner.addMessage(owner.pendingMessages[i], true);
							if(stopped || (!isActive))
							{
								break;
							}
						}
						for(int k = owner.pendingMessages.length - 1;
						k >= i && k >= 0 && k < owner.pendingMessages.length; --k)
						{
							owner.pendingMessages[k].markSent();
						}
						return;
					}
				}

				public void requestStop()
				{
					try
					{
						stopped = true;
					}
					catch(Exception e)
					{
					
					}
				}
			};
			insertionThread.start();
		}
		else
		{
			p.resetMessages();
		}
	}

	public void commandAction(Command c, Displayable s)
	{
		IdleTimerThread.resetIdleTimer();
		if(inCommand)
		{
			return;
		}
		inCommand = true;
        try
        {
			restoreTitle();
        }
		catch(Throwable t)
		{
		
		}
		try
		{
			if(Main.isCommand(c, Main.CMD_CANCEL))
			{
				if(insertionThread != null)
				{
					insertionThread.requestStop();
				}
				Main.backScreen();
				Main.finalScreen();
			}
			else if(Main.isCommand(c, Main.CMD_NEXT))
			{
				if(insertionThread != null)
				{
					insertionThread.requestStop();
				}
				ContactsCanvas.selectNeighbor((Element)target, true);
				if(Main.nokiaTimeOut < 0)
				{
					Display.getDisplay(Main.main).setCurrentItem(messageView);
					inputField.setString("");
				}
			}
			else if(Main.isCommand(c, Main.CMD_PREV))
			{
				if(insertionThread != null)
				{
					insertionThread.requestStop();
				}
				ContactsCanvas.selectNeighbor((Element)target, false);
				if(Main.nokiaTimeOut < 0)
				{
					Display.getDisplay(Main.main).setCurrentItem(messageView);
					inputField.setString("");
				}
			}
			else if(Main.isCommand(c, Main.CMD_CLEAR))
			{
				if(insertionThread != null)
				{
					insertionThread.requestStop();
				}
				clearMessages();
				if(currentConversation != null)
				{
					currentConversation.clearMessages();
				}
				if(Main.nokiaTimeOut < 0)
				{
					Display.getDisplay(Main.main).setCurrentItem(messageView);
					inputField.setString("");
				}
			}
			else if(Main.isCommand(c, Main.CMD_SELECT_TEMPLATE))
			{
				if(ContactsCanvas.templates == null)
				{
					Main.loadTemplates();
				}
				messageView.failed = true;
				Displayable d = ContactsCanvas.showChoiceScreen(
				42, "", ContactsCanvas.templates, 0);
				d.addCommand(Main.getCommand(Main.CMD_EDIT));
				Main.finalScreen();
			}
			else if(Main.isCommand(c, Main.CMD_BACK))
			{
				isActive = false;
				if(Main.nokiaTimeOut > -1)
				{
					Display.getDisplay(Main.main).setCurrentItem(messageView);
				}
				int v = 0;
				try
				{                
					v = Integer.parseInt(Main.main.getAppProperty(
					"DisableCallSerially"));
				}
				catch(Throwable t)
				{
				
				}
				if(v == 1)
				{
					Main.homeScreen();
					Main.finalScreen();
					Main.getFriendsList().refreshEntries();
				}
				else
				{
					Display.getDisplay(Main.main).callSerially(new Runnable()
					{
						public void run()
						{
							Main.homeScreen();
							Main.finalScreen();
							Main.getFriendsList().refreshEntries();
						}
					});
				}
			}
			else if(!isChatMode)
			{
				isActive = true;
				String n = (target instanceof Element) ?
				((Element)target).getLowerName() : null;
				if(Main.isCommand(c, Main.CMD_WRITE))
				{
					isActive = true;
					ContactsCanvas.textField.setMaxSize(ContactManager.maxMessageLength);
				}
				else if(Main.isCommand(c, Main.CMD_SEND) &&
				((Screen)s).getTitle().startsWith(ContactsCanvas.getText(152)))
				{
					String input = ContactsCanvas.textField.getString();
					if(!input.equals(""))
					{
						inputField.setString("");
					}
					try
					{
						StringBuffer inPartial = new StringBuffer();
						if(input.length() > 0)
						{
							if(target instanceof Person)
							{
								Main.getConnection().sendMessage(((Person)target).getLowerName(), input);
								((Person)target).postMessage(input);
								Main.backScreen();
							}
							else
							{
								if(target instanceof Room)
								{
									target = ((Room)target).getMembers();
								}
								if(target instanceof Vector)
								{
									Main.getConnection().sendMessage(Main.dm.getNames((Vector)target), input);
								}
								isActive = false;
								Main.homeScreen();
								Main.finalScreen();
							}
						}
					}
					catch(Throwable t)
					{                        
						inCommand = false;
						ContactsCanvas.showAlertScreen(115, notSentText + " 0 " + t.toString());
						Main.finalScreen();
					}
				}
				else if(Main.isCommand(c, Main.CMD_SEND))
				{
					String input = inputField.getString();
					if(!input.equals(""))
					{
						inputField.setString("");
					}
					try
					{
						if(input.length() > 0)
						{

							Main.getConnection().sendMessage(((Person)target).getLowerName(), input);
							((Person)target).postMessage(input);
							if(Main.nokiaTimeOut > -1 && (input.length() > charsPerLine ||
							input.indexOf('\n') > -1 ))
							{
								Display.getDisplay(Main.main).setCurrentItem(messageView);
							}
							int v = 0;
							try
							{
								v = Integer.parseInt(Main.main.getAppProperty(
								"FixConversationLayout"));
							}
							catch(Throwable t)
							{
							
							}
							if(v == 1 && (input.length() > charsPerLine ||
							input.indexOf('\n') > -1 ))
							{
								// Briefly show another screen so the form is laid out again
								Display.getDisplay(Main.main).setCurrent(new Form("example"));
								new Thread()
								{
									public void run()
									{
										try
										{
											sleep(100);
										}
										catch(Throwable t)
										{
										
										}
										Display.getDisplay(Main.main).
										setCurrent(ChatForm.instance);
									}
								}.start();
							}
						}
					}
					catch(Throwable t)
					{
						inCommand = false;
						ContactsCanvas.showAlertScreen(115, notSentText + " 0 " + t.toString());
						Main.finalScreen();
					}
				}
				else if(Main.isCommand(c, Main.CMD_RENAME_FRIEND))
				{
					ContactsCanvas.buildTextForm(
					ContactsCanvas.getText(29),
					ContactsCanvas.getText(150),
					((Person)target).getDisplayName(), Main.getFriendsList(),
					Main.getCommand(Main.CMD_DONE));
					Main.finalScreen();
				}
				else if(Main.isCommand(c, Main.CMD_REMOVE_FRIEND))
				{
					ContactsCanvas.showInfoForm(
					ContactsCanvas.getText(112),
					ContactsCanvas.getFormattedText(132,
					((Person)target).getDisplayName()));
					Main.finalScreen();
				}
				else if(Main.isCommand(c, Main.CMD_END_CONV))
				{
					if(insertionThread != null)
					{
						insertionThread.requestStop();
					}
					clearMessages();
					isActive = false;
					Main.updateFriendsListAfterCommand = true;
					Main.homeScreen();
					Main.finalScreen();
					Main.getConnection().pauseSession();
				}
				else if(Main.isCommand(c, Main.CMD_ADD_USER))
				{
					isActive = false;
					Main.getFriendsList().submitContact(((Person)target).getDisplayName(),
					ContactsCanvas.getText(40), true, "");
				}
				else if(Main.isCommand(c, Main.CMD_BLOCK))
				{
					isActive = false;
					String nick = ((Person)target).getDisplayName();
					Main.getFriendsList().pendingTarget = ((Person)target);
					Main.getFriendsList();
					ContactsCanvas.showInfoForm(ContactsCanvas.getText(
					292), ContactsCanvas.getFormattedText2(
					335, nick, nick));
					Main.finalScreen();
				}
				else if(Main.isCommand(c, Main.CMD_BLOCK_AND_DELETE))
				{
					isActive = false;
					String nick = ((Person)target).getDisplayName();
					Main.getFriendsList().pendingTarget = ((Person)target);
					Main.getFriendsList();
					ContactsCanvas.showInfoForm(ContactsCanvas.getText(
					293), ContactsCanvas.getFormattedText2(
					294, nick, nick));
					Main.finalScreen();
				}
				else if(Main.isCommand(c, Main.CMD_NEXT))
				{
					if(insertionThread != null)
					{
						insertionThread.requestStop();
					}
					ContactsCanvas.selectNeighbor((Element)target, true);
					if(Main.nokiaTimeOut < 0)
					{
						Display.getDisplay(Main.main).setCurrentItem(messageView);
						inputField.setString("");
					}
				}
				else if(Main.isCommand(c, Main.CMD_PREV))
				{
					if(insertionThread != null)
					{
						insertionThread.requestStop();
					}
					ContactsCanvas.selectNeighbor((Element)target, false);
					if(Main.nokiaTimeOut < 0)
					{
						Display.getDisplay(Main.main).setCurrentItem(messageView);
						inputField.setString("");
					}
				}                
			}
			else if(Main.isCommand(c, Main.CMD_SEND))
			{
				String input = "";
				try
				{
					input = inputField.getString();
					if(!input.equals(""))
					{
						inputField.setString("");
					}
					if(target instanceof ChatRoom)
					{
						if(Main.dm.getCurrentChat().getMembers().size() == 0)
						{
							Main.getFriendsList().showInviteContactsList();
						}
						if(input.length() > 0)
						{
							Main.getConnection().sendGroupMessage(
							Main.dm.getSelf().getLowerName(),
							((ChatRoom)target).getSelf().getDisplayName(),
							((ChatRoom)target).getId(), input);
						}
					}
					else
					{
						if(input.length() > 0)
						{
							Main.getConnection().sendPrivateMessage(
							Main.dm.getCurrentChat().getId(),
							Main.dm.getCurrentChat().getSelf().getDisplayName(),
							((Element)target).getDisplayName(), input);
						}
						open(currentConversation);
					}
					if(Main.nokiaTimeOut > -1 && (input.length() > charsPerLine))
					{
						Display.getDisplay(Main.main).setCurrentItem(messageView);
					}
					int v = 0;				
					try
					{
						v = Integer.parseInt(Main.main.getAppProperty(
						"FixConversationLayout"));
					}
					catch(Throwable t)
					{
					
					}
					if(v == 1 && (input.length() > charsPerLine || input.indexOf('\n') > -1 ))
					{
						// Briefly show another screen so the form is laid out again
						Display.getDisplay(Main.main).setCurrent(new Form("example"));
						new Thread()
						{
							public void run()
							{
								try
								{
									sleep(100);
								}
								catch(Throwable t)
								{
								
								}
								Display.getDisplay(Main.main).setCurrent(ChatForm.instance);
							}
						}.start();
					}
				}
				catch(Throwable t)
				{
					inCommand = false;
					String result = notSentText + " 0 " + t.toString();
					if(!inputField.getString().equals(""))
					{
						inputField.setString("");
					}
					ContactsCanvas.showAlertScreen(115, result);
					Main.finalScreen();
				}
			}
			else if(Main.isCommand(c, Main.CMD_ROOM_MEMBERS) || Main.isCommand(c, Main.CMD_CONVERSATION_MEMBERS))
			{
				messageView.failed = true;
				ContactsCanvas.selectableContacts = ContactManager.sortVector(Main.dm.getCurrentChat().getMembers());
				if(ContactsCanvas.selectableContacts.size() == 0)
				{
					ContactsCanvas.showAlertScreen(119, ContactsCanvas.getText(373));
				}
				else
				{
					String[] listContent = Main.dm.getDisplayNames(
					ContactsCanvas.selectableContacts);
					if(conversationPicker)
					{
						Displayable d = ContactsCanvas.buildChoiceForm(
						ContactsCanvas.getFormattedText(Main.isCommand(c, Main.CMD_ROOM_MEMBERS) ? 327 :
						397, getTitle()), ContactsCanvas.getText(530), listContent, -1,
						Choice.EXCLUSIVE, null);
						d.removeCommand(Main.getCommand(Main.CMD_DONE));
						d.addCommand(Main.getCommand(Main.CMD_WRITE));
					}
					else
					{
						ContactsCanvas.buildList(
						ContactsCanvas.getFormattedText(Main.isCommand(c, Main.CMD_ROOM_MEMBERS) ?
						327 : 397, getTitle()), listContent,
						List.IMPLICIT, Main.getCommand(Main.CMD_OK), new Integer(-1),
						null);
					}
				}
				Main.finalScreen();               
			}
			else if(Main.isCommand(c, Main.CMD_INVITE_CONTACTS))
			{
				Main.getFriendsList().showInviteContactsList();
				Main.finalScreen();
			}            
			else if(Main.isCommand(c, Main.CMD_END_CONVERSATION) || Main.isCommand(c, Main.CMD_LEAVE_ROOM))
			{
				ChatRoom cr = Main.dm.getCurrentChat();
				cr.close();
				Main.updateFriendsListAfterCommand = true;
				Main.getConnection().leaveGroup(cr.getId());
			}
			else if(Main.isCommand(c, Main.CMD_BACK_2))
			{            
				open(Main.dm.getCurrentChat());
			}
		}
		catch(Throwable t)
		{			
			inCommand = false;			
			System.out.println("s=" + s);
			Main.homeScreen();
		}
		finally
		{
			inCommand = false;			
		}
	}
}
