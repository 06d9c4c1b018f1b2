/*
 * Sends an SMS request over SIPProvider's signalling socket and matches the server's reply.
 * sendSms starts an SmsSendThread that builds a length-prefixed PDU of tagged fields, sends it up
 * to three times at 3 s intervals, and, if no reply arrived, stores the SmsRecord as failed and
 * shows an error. handleResponse drops repeats, decrements pendingRequests, reads the action code
 * and the destination field, stores the record as sent or failed and shows the result.
 * pendingMessage holds the record of the most recent send.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.text.Html;

import app.data.message.db.SmsRecord;

import com.puspacall.app.R;
import com.elvalio.itelmobiledialer.util.ByteArray;

public class SmsSender
{
    /**
     * The last reply handled, used to ignore an identical repeated reply; it is cleared on each
     * send.
     */
    private ByteArray buffer = new ByteArray();
    /**
     * Number of sends still waiting for a reply; incremented in the thread's constructor and
     * decremented by a reply or by the timeout.
     */
    private volatile int pendingRequests = 0;
    private SmsRecord pendingMessage;
    private SIPProvider provider;

    public SmsSender(SIPProvider provider)
    {
        this.provider = provider;
    }

    public void sendSms(String dest, String text)
    {
        // A null or empty destination sends nothing and leaves the pending count unchanged.
        if (dest == null || dest.length() == 0)
        {
            return;
        }

        // Cleared so that a reply equal to the previous one still counts for this new send.
        buffer.reset();

        new SmsSendThread(dest, text).start();
    }

    public synchronized void handleResponse(ByteArray buf)
    {
        // Drops a repeat of the last handled reply, and any reply that arrives while nothing is
        // pending.
        if (buf.equals(buffer) || pendingRequests == 0)
        {
            return;
        }

        buffer.copy(buf);
        // Counted before the length check, so even a reply too short to hold an action ends the
        // wait and stops the retries.
        pendingRequests--;

        if (buf.length < 2)
        {
            return;
        }

        // Big-endian 16-bit action code: bytes 04 01 give 0x401, stored as sent with status 0;
        // bytes 04 02 give 0x402, stored as failed with status 1.
        int action = (buf.charAt(0) & 0xFF) << 8;
        action |= (buf.charAt(1) & 0xFF);

        String text = "";
        String dest = "";

        int pos = 2;
        // Each field is a 2-byte flag, a 2-byte length and then the value; parsing stops at the
        // end of the buffer or at a length that overruns it. Only flag 0x102 is used, as the
        // destination; 0x403 is read and skipped.
        while (pos + 4 <= buf.length)
        {
            int flag = (buf.charAt(pos++) & 0xFF) << 8;
            flag |= (buf.charAt(pos++) & 0xFF);

            int len = (buf.charAt(pos++) & 0xFF) << 8;
            len |= (buf.charAt(pos++) & 0xFF);

            if (len > buf.length - pos)
            {
                break;
            }

            // Decoded with the platform default charset.
            String item = new String(buf.arr, buf.offset + pos, len);

            pos += len;

            switch (flag)
            {
                case 0x403:
                {
                    break;
                }
                case 0x102:
                {
                    dest = item;
                    break;
                }
            }
        }
        // For any other action no record is stored, and the shown text is empty apart from the "
        // to dest" suffix.
        switch (action)
        {
            case 0x401:
            {
                pendingMessage.status = 0;
                pendingMessage.number = dest;
                provider.messageDatabase.insertSms(pendingMessage);
                text = "SMS Successfully sent";
                break;
            }
            case 0x402:
            {
                pendingMessage.status = 1;
                pendingMessage.number = dest;
                provider.messageDatabase.insertSms(pendingMessage);
                text = "SMS Could not be sent";
                break;
            }
        }
        if (dest.length() > 0)
        {
            text = text + " to " + dest;
        }
        provider.dialerService.showMessage(text);
    }

    private class SmsSendThread extends Thread
    {
        private String destination;
        private String messageText;

        /**
         * Incremented here, on the caller's thread before start, so the count is already nonzero
         * when the packet goes out and a fast reply is not dropped.
         */
        public SmsSendThread(String destination, String messageText)
        {
            pendingRequests++;
            this.destination = destination;
            this.messageText = messageText;
        }

        public void run()
        {
            pendingMessage = new SmsRecord();
            pendingMessage.number = destination;
            pendingMessage.time = System.currentTimeMillis();
            pendingMessage.content = messageText;

            // Layout: bytes 0-1 are 01 01, and bytes 2-3 hold the length of everything after byte
            // 3. Then come fields made of a 2-byte tag 01 xx, a 2-byte length and the value: 04
            // account, 05 user, optional 07 password, 06 identity, 02 destination, 03 text.
            ByteArray pdu = new ByteArray(2000);

            pdu.appendByte(0x1);
            pdu.appendByte(0x1);

            pdu.appendByte(0x0).appendByte(0x0); // Length

            pdu.appendByte(0x1);
            pdu.appendByte(0x4);
            pdu.appendByte((provider.accountName.length >> 8) & 0xFF);
            pdu.appendByte(provider.accountName.length & 0xFF);
            pdu.append(provider.accountName);

            pdu.appendByte(0x1);
            pdu.appendByte(0x5);
            pdu.appendByte((provider.userName.length >> 8) & 0xFF);
            pdu.appendByte(provider.userName.length & 0xFF);
            pdu.append(provider.userName);

            // The password field is included only when the sms_auth string resource reads true,
            // ignoring case.
            if (provider.dialerService.getString(R.string.sms_auth).equalsIgnoreCase("true"))
            {
                pdu.appendByte(0x1);
                pdu.appendByte(0x7);
                pdu.appendByte((provider.authPassword.length >> 8) & 0xFF);
                pdu.appendByte(provider.authPassword.length & 0xFF);
                pdu.append(provider.authPassword);
            }

            if(provider.assertedIdentity.length == 0) {
                pdu.appendByte(0x1);
                pdu.appendByte(0x6);

                pdu.appendByte((provider.userName.length >> 8) & 0xFF);
                pdu.appendByte(provider.userName.length & 0xFF);
                pdu.append(provider.userName);
            }
            else
            {
                // A value that starts with a quote has every quote removed, so "123" becomes 123;
                // the length written is the character count of the String.
                String paiParam = provider.assertedIdentity.toString();
                if(paiParam.startsWith("\"")) {
                    paiParam = paiParam.replaceAll("\"","");
                }
                    pdu.appendByte(0x1);
                    pdu.appendByte(0x6);

                    pdu.appendByte((paiParam.length() >> 8) & 0xFF);
                    pdu.appendByte(paiParam.length() & 0xFF);
                    pdu.append(paiParam);
            }

            pdu.appendByte(0x1);
            pdu.appendByte(0x2);

            ByteArray temp = new ByteArray(destination);

            pdu.appendByte((temp.length >> 8) & 0xFF);
            pdu.appendByte(temp.length & 0xFF);
            pdu.append(temp);

            pdu.appendByte(0x1);
            pdu.appendByte(0x3);
            temp = new ByteArray(messageText);

            pdu.appendByte((temp.length >> 8) & 0xFF);
            pdu.appendByte(temp.length & 0xFF);
            pdu.append(temp);

            // Patched last, once every field is in place: a 60-byte PDU gets 00 38, which is 56.
            pdu.arr[2] = (byte) (((pdu.length - 4) >> 8) & 0xFF);
            pdu.arr[3] = (byte) ((pdu.length - 4) & 0xFF);

            // Each attempt sends a fresh copy of the PDU, and the check after each 3 s wait ends
            // the retries once a reply has brought pendingRequests to 0.
            for (int attempt = 0; attempt < 3; attempt++)
            {
                ByteArray pduToSend = new ByteArray(2000);
                pduToSend.copy(pdu);
                provider.sendPacket(provider.signalingSocket, pduToSend, SIPProvider.serverAddress);

                try
                {
                    Thread.sleep(3000);
                    if (pendingRequests == 0) break;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // After about 9 s with no reply, the message is recorded as failed and the pending
            // count is released. This holds the sender's lock, as handleResponse does, so a reply
            // that comes at the same moment is not counted a second time.
            synchronized (SmsSender.this)
            {
                if (pendingRequests != 0)
                {
                    String errorMessage = "<p>SMS could not be sent to " + destination + "</p>"
                            + "<p>No response from Server!!</p>";

                    // Html.fromHtml turns the two paragraphs into plain text separated by line
                    // breaks.
                    errorMessage = Html.fromHtml(errorMessage).toString();

                    provider.dialerService.showMessage(errorMessage);

                    pendingMessage.status = 1;
                    pendingMessage.number = destination;

                    provider.messageDatabase.insertSms(pendingMessage);

                    pendingRequests--;
                }
            }
        }
    }
}
