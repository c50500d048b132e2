package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// Sends one purchase message and reports the outcome to the purchase dialog.
public final class SmsSender implements Runnable {
    private final String number;

    private final String text;

    public SmsSender(String number, String text) {
        this.number = number;
        this.text = text;
    }

    public final void run() {
        boolean sent = false;
        MessageConnection connection = null;
        try {
            String address = "sms://" + number;
            connection = (MessageConnection) Connector.open(address);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setAddress(address);
            message.setPayloadText(text);
            connection.send(message);
            // Set only once send has returned, so any failure along the way reports false.
            sent = true;
        } catch (Exception e) {
            DebugLog.logException(e);
        } finally {
            // An error while closing is swallowed, so it cannot change the result already decided.
            try {
                if (connection != null) connection.close();
            } catch (Exception e) {
            }
        }
        PurchaseDialog.onSmsResult(sent);
    }
}
