package com.SybeNex.ui;

/**
 * The received-packet dispatcher: each frame that a server link's reader cuts, [short length]
 * [short command][payload], goes to the handler of its command, which reads from offset 4. The
 * received command ids are not in the rest of the code: this table defines them, and the
 * stand-in servers of stubs/ answer with them.
 */
public final class PacketDispatcher implements GameConnection.Dispatcher {
	/** the zone list after an account login: LoginScene.start(frame, 4) */
	public static final short SERVER_LIST = (short) 0x8001;
	/** the roles of the account after a zone login: CharSelectScene.open(frame), count at 6 */
	public static final short ROLE_LIST = (short) 0x8002;
	/** the reply to a role delete: [short status][UTF-16 name] */
	public static final short ROLE_DELETED = (short) 0x8003;
	/** a refused request: [UTF-16 title][UTF-16 text], shown in a message box */
	public static final short ERROR = (short) 0x8004;

	@Override
	public void dispatch(GameConnection link, byte[] frame) {
		switch (GameConnection.readShort(frame, 2)) {
		case SERVER_LIST:
			LoginScene.start(frame, 4);
			break;
		case ROLE_LIST:
			CharSelectScene.open(frame);
			break;
		case ROLE_DELETED:
			if (CharSelectScene.instance != null) {
				CharSelectScene.instance.onDeleted(frame);
			}
			break;
		case ERROR:
			String title = GameConnection.readUnicodeString(frame, 4);
			SimpleDialog.updateSlot(title, GameConnection.readUnicodeString(frame, 4 + title.length() * 2 + 2), (byte) 1);
			break;
		}
	}
}
