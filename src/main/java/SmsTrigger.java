import javax.microedition.io.Connector;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// 计费短信：已发送短信计数（RMS）和短信发送
public final class SmsTrigger implements Runnable {
	// The counter is record 1 of this store, a big-endian 16-bit value.
	private static final String STORE_NAME = "sms";

	public volatile boolean busy;
	public volatile int result;

	public static boolean hasRecords() {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, false);
			int n = store.getNumRecords();
			store.closeRecordStore();
			return n > 0;
		} catch (Exception e) {
			return false;
		}
	}

	// Gives 0 when nothing is stored yet.
	public static int loadCounter() {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return GameScreen.readUnsignedShort(data, 0);
		} catch (Exception e) {
			return 0;
		}
	}

	public static void saveCounter(int count) {
		byte[] data = {(byte) (count >> 8), (byte) count};
		try {
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the next purchase message on its own thread: the first port and text while no message
	 * has been counted, the second after. busy and a non-zero result are set before it returns;
	 * the thread leaves result 0 on success or 1 on failure, then clears busy.
	 */
	public void start2() {
		result = 1;
		busy = true;
		new Thread(this).start();
	}

	public void run() {
		boolean first = GameScreen.levelCount == 0;
		MessageConnection connection = null;
		try {
			connection = (MessageConnection) Connector.open("sms://" + (first ? GameScreen.smsPort1 : GameScreen.smsPort2));
			TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(first ? GameScreen.smsText1 : GameScreen.smsText2);
			connection.send(message);
			result = 0;
		} catch (Exception e) {
			result = 1;
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
			}
			busy = false;
		}
	}
}
