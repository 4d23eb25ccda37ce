/*
 * Speaks a length-framed protobuf protocol over a socket supplied by the caller. register() builds
 * a Register message, encrypts it with the key held by BoxOfficeClient, Base64-encodes it, wraps
 * it in a RegistrationEnvelope and sends it as an Rpc.Request. readResponse() reads one frame per
 * call: a two-byte length, where zero means keepalive; otherwise it Base64-decodes, decrypts and
 * parses an Rpc.Request, then passes it to registration or notification handling by method id.
 * Notifications are deduplicated against the last message ID kept per package in pushIDs. The
 * encryption key must be set before a non-empty frame arrives.
 */
package com.urbanairship.push.embedded;

import android.os.Build;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.urbanairship.Logger;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;
import com.urbanairship.push.proto.Messages;
import com.urbanairship.push.proto.Rpc;
import com.urbanairship.util.Base64;
import com.urbanairship.util.Base64DecoderException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//Requires access to the socket.
//Requires a BoxOffice Connection (to get the key, and to write the failures).

public class HeliumClient {

    /* Last delivered message ID per package. */
    private HashMap<String,String> pushIDs;
    
    /**
     * Fetched once when the client is built; supplies the push ID and secret for registration and
     * the push-enabled check for notifications.
     */
    private PushPreferences prefs = PushManager.shared().getPreferences();
    private BoxOfficeClient boxOfficeClient;
    /**
     * Wraps the socket's input stream; readRawBytes blocks until it has the requested count and
     * fails if the stream ends first.
     */
    private CodedInputStream in;
    private OutputStream out;
    
    public class HeliumException extends Exception {
        private static final long serialVersionUID = 1L;

        public HeliumException(String message) {
            super(message);
        }
    }

    /**
     * A subclass, so callers can catch it ahead of HeliumException and treat a rejected package
     * differently from other protocol errors.
     */
    public class HeliumInvalidPackageException extends HeliumException {
        private static final long serialVersionUID = 1L;

        public HeliumInvalidPackageException(String message) {
            super(message);
        }
    }

    /**
     * pushIDs starts empty, so deduplication covers only messages seen by this instance, that is,
     * by one socket connection.
     */
    public HeliumClient(Socket socket, BoxOfficeClient boxOfficeClient) throws IOException {
        this.boxOfficeClient = boxOfficeClient;
        this.in  = CodedInputStream.newInstance(socket.getInputStream());
        this.out = socket.getOutputStream();
        this.pushIDs = new HashMap<String,String>();
    }

    /**
     * Only the most recent ID per package is kept, so this matches only a repeat of the latest
     * message: after A then B, a repeat of A is treated as new.
     */
    private boolean messageAlreadySent(String packageName, String messageID) {
        if (pushIDs.containsKey(packageName) && pushIDs.get(packageName).equals(messageID)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Replaces any earlier ID for the package.
     */
    private void recordMessage(String packageName, String messageID) {
        pushIDs.put(packageName, messageID);
    }

    protected void readResponse() 
    throws IOException, HeliumException, Crypto.NullUUID, Base64DecoderException {
        // ByteBuffer reads big-endian by default, matching sendRequest: bytes 0x01 0x2C give 300.
        short size = ByteBuffer.wrap(in.readRawBytes(2)).getShort();
        Logger.verbose("HeliumClient.readResponse() - Protobuf Response Size: " + size);
        
        // The server sends 0-length response as keepalive. Just ignore it.
        if (size == 0) {
            Logger.verbose("HeliumClient.readResponse() - Keepalive Read");
            return;
        }
        byte[] encodedBody = null;
        
        // Key must be set by now.
        if (boxOfficeClient.getEncryptionKey() == null) {
            throw new HeliumException("HeliumClient.readResponse() - No Key");
        }
        
        encodedBody = Base64.decode(in.readRawBytes(size));

        // Decryption yields a serialized Rpc.Request, whose body is itself a protobuf that is
        // parsed according to the method id.
        byte[] body = (new Crypto(boxOfficeClient.getEncryptionKey())).decrypt(encodedBody);
        Rpc.Request request = Rpc.Request.parseFrom(body);
        Logger.verbose("response read");
        
        if (request.getMethodId() == Messages.AirshipMethod.REGISTER) {
            handleRegistration(Messages.RegistrationResponse.parseFrom(request.getBody()));
        } else if (request.getMethodId() == Messages.AirshipMethod.PUSH_NOTIFICATION) {
            handleNotification(Messages.PushNotification.parseFrom(request.getBody()));
        } else {
            // The whole frame has already been consumed, so the next call still starts at a length
            // prefix.
            Logger.error("HeliumClient.readResponse() - Received an unknown Helium method type.");
        }
    }

    private void handleNotification(Messages.PushNotification pushNotification) {
        String package_name = pushNotification.getPackageName();
        String messageID = pushNotification.getMessageId();
        Logger.verbose("Got app id: " + package_name);
        // The ID is recorded before the push-enabled check, so a message received while push is
        // disabled is still remembered and a repeat of it is discarded.
        if (messageAlreadySent(package_name, messageID)) {
            Logger.info("Message " + messageID + " already sent. Discarding.");
        } else {
            Logger.info("Message " + messageID + " received.");
            recordMessage(package_name, messageID);

            if (!prefs.isPushEnabled()) {
                Logger.warn("Got push notification, but Push is disabled");
            } else {
                EmbeddedPushManager.deliverPush(pushNotification);
            }
        }
    }

    /**
     * Any valid relier counts as success. Only when there are no valid reliers and at least one
     * invalid one does it throw, skipping the failure-count reset. When both lists are empty, no
     * response is sent but the count is still reset.
     */
    private void handleRegistration(Messages.RegistrationResponse regmsg) throws HeliumInvalidPackageException {
        Logger.debug("Registration response received for APID: " + prefs.getPushId());
        List<Messages.Relier> valid = regmsg.getValidReliersList();
        List<Messages.Relier> invalid = regmsg.getInvalidReliersList();
        
        // The package lists are built only for logging.
        String validPkgs = "";
        for (Messages.Relier r : valid) {
            validPkgs += r.getPackage() + " ";
        }
        
        String invalidPkgs = "";
        for (Messages.Relier r : invalid) {
            invalidPkgs += r.getPackage() + " ";
        }
        
        Logger.verbose("Valid: " + validPkgs);
        Logger.verbose("Invalid: " + invalidPkgs);
        
        if (valid.size() > 0) {
            EmbeddedPushManager.sendRegistrationResponse(true);
        } else if (invalid.size() > 0) {
            throw new HeliumInvalidPackageException("Package name on server does not match the application package name.");
        }
        
        boxOfficeClient.resetFailureCount();
    }
    
    /**
     * Expects the caller to generate the body.
     */
    private void sendRequest(Messages.AirshipMethod airshipMethod, ByteString bodyProto) throws IOException {
        // Outgoing frames get no Base64 or encryption at this layer; only register() encrypts its
        // inner message before calling here.
        Rpc.Request request =
            Rpc.Request
            .newBuilder()
            .setBody(bodyProto)
            .setMethodId(airshipMethod)
            .build();
        
        short s = (short)request.getSerializedSize();
        Logger.verbose("HeliumClient.sendRequest() - Protobuf Request Size: " + s);
        
        ByteArrayOutputStream bs = new ByteArrayOutputStream(2 + s);
        // High byte first, so the receiver reads it as big-endian: 300 is written as 0x01 then
        // 0x2C.
        bs.write(s >> 8 & 0xFF);
        bs.write(s & 0xFF);
        request.writeTo(bs);
        
        // The prefix and body go out in one write and are flushed at once.
        out.write(bs.toByteArray());
        out.flush();
    }

    protected void register() throws IOException, Crypto.NullUUID {
        String appKey = UAirship.shared().getAirshipConfigOptions().getAppKey();
        String package_name = UAirship.getPackageName();
        
        // Only this inner Register message, which carries the push secret, is encrypted.
        byte[] regmsgBin =
            Messages.Register
                .newBuilder()
                .setApid(prefs.getPushId())
                .setOs(Messages.OS.ANDROID)
                .setOsVersion(Build.VERSION.RELEASE)
                .setUaVersion("3.0.9")
                .setSecret(prefs.getPushSecret())
                .addAllReliers(protoReliers(package_name, appKey))
                .build()
                    .toByteArray();
        
        byte[] encrypted =
            (new Crypto(boxOfficeClient.getEncryptionKey())).encrypt(regmsgBin);
        byte[] encoded = Base64.encodeBytesToBytes(encrypted);
        
        ByteString regmsgBody = ByteString.copyFrom(encoded);
        
        // The envelope repeats the APID alongside the Base64 ciphertext, outside the encrypted
        // part.
        Messages.RegistrationEnvelope envelope =
            Messages.RegistrationEnvelope
                .newBuilder()
                .setApid(prefs.getPushId())
                .setRegistration(regmsgBody)
                .build();
        
        sendRequest(Messages.AirshipMethod.REGISTER, envelope.toByteString());
    }

    /**
     * Returns a one-element list naming this app's package and app key.
     */
    private static ArrayList<Messages.Relier> protoReliers(String package_name, String appKey) {
        ArrayList<Messages.Relier> r = new ArrayList<Messages.Relier>();
        r.add(
            Messages.Relier
                .newBuilder()
                .setPackage(package_name)
                .setAppKey(appKey)
                .build()
            );

        return r;
    }
}
