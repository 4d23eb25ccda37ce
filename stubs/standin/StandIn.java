/*
 * Stand-in for the BoxOffice and Helium servers, which can't be had here. It runs both on
 * 127.0.0.1 for the tests and for trying the library by hand. Apps are known from "appKey=package".
 */
package standin;

import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.urbanairship.push.embedded.Crypto;
import com.urbanairship.push.proto.Messages;
import com.urbanairship.push.proto.Rpc;
import com.urbanairship.util.Base64;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class StandIn {
    final Map<String, String> apps = new ConcurrentHashMap<>(); // app key -> package
    final Map<String, String> secrets = new ConcurrentHashMap<>(); // APID -> secret
    final Map<String, String> keys = new ConcurrentHashMap<>(); // APID -> encryption key
    final Map<String, String> packages = new ConcurrentHashMap<>(); // APID -> package of its first run
    final Map<String, DataOutputStream> connected = new ConcurrentHashMap<>(); // APID -> socket
    public final AtomicInteger lookups = new AtomicInteger();
    public final AtomicInteger registrations = new AtomicInteger();
    /** Seconds of holding pattern that lookups answer with; 0 for none. */
    public volatile long holdSeconds;
    public volatile long keepaliveMillis = 60000;
    final HttpServer http;
    final ServerSocket helium;

    public StandIn(String... appKeyEqualsPackage) throws IOException {
        for (String arg : appKeyEqualsPackage) {
            apps.put(arg.split("=")[0], arg.split("=")[1]);
        }
        helium = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        http = HttpServer.create(new InetSocketAddress(helium.getInetAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
        Thread accept = new Thread(() -> {
            while (!helium.isClosed()) {
                try {
                    Socket socket = helium.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public String boxOfficeUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void close() throws IOException {
        http.stop(0);
        helium.close();
        for (DataOutputStream out : connected.values()) {
            out.close();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        int status = 200;
        String answer = "{}";
        switch (exchange.getRequestURI().getPath()) {
            case "/firstrun":
                if (!apps.containsKey(form.get("key"))) {
                    status = 403;
                    break;
                }
                String apid = UUID.randomUUID().toString(), secret = UUID.randomUUID().toString();
                secrets.put(apid, secret);
                keys.put(apid, UUID.randomUUID().toString());
                packages.put(apid, form.get("package"));
                answer = "{\"apid\": \"" + apid + "\", \"secret\": \"" + secret + "\"}";
                break;
            case "/lookup":
                lookups.incrementAndGet();
                if (form.get("secret") == null || !form.get("secret").equals(secrets.get(form.get("apid")))) {
                    status = 401;
                } else if (holdSeconds > 0) {
                    answer = "{\"holding_pattern\": " + holdSeconds + "}";
                } else {
                    answer = "{\"servers\": [\"127.0.0.1:" + helium.getLocalPort() + "\"], \"key\": \""
                            + keys.get(form.get("apid")) + "\"}";
                }
                break;
            case "/hold":
                holdSeconds = Long.parseLong(form.get("seconds"));
                break;
            case "/push":
                String id = form.containsKey("id") ? form.get("id") : UUID.randomUUID().toString();
                status = push(form.get("apid"), form.get("alert"), id) ? 200 : 404;
                break;
            default:
                status = 404;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Sends a push to the app registered under this APID; false when it is not connected. */
    public boolean push(String apid, String alert, String messageId) {
        try {
            Messages.PushNotification push = Messages.PushNotification.newBuilder()
                    .setPackageName(packages.get(apid)).setMessageId(messageId).setAlert(alert).build();
            send(connected.get(apid), apid, Messages.AirshipMethod.PUSH_NOTIFICATION, push.toByteString());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void send(DataOutputStream out, String apid, Messages.AirshipMethod method, ByteString body)
            throws Exception {
        Rpc.Request request = Rpc.Request.newBuilder().setMethodId(method).setBody(body).build();
        byte[] frame = Base64.encodeBytesToBytes(new Crypto(keys.get(apid)).encrypt(request.toByteArray()));
        synchronized (out) {
            out.writeShort(frame.length);
            out.write(frame);
            out.flush();
        }
    }

    /** Reads the Register, answers it, then sends keepalives until the socket closes. */
    private void serve(Socket socket) {
        String apid = null;
        DataOutputStream out = null;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            byte[] frame = new byte[in.readUnsignedShort()];
            in.readFully(frame);
            Messages.RegistrationEnvelope envelope = Messages.RegistrationEnvelope.parseFrom(
                    Rpc.Request.parseFrom(frame).getBody());
            apid = envelope.getApid();
            Messages.Register register = Messages.Register.parseFrom(
                    new Crypto(keys.get(apid)).decrypt(Base64.decode(envelope.getRegistration().toByteArray())));
            if (!register.getSecret().equals(secrets.get(apid))) {
                throw new IOException("wrong secret");
            }
            Messages.RegistrationResponse.Builder response = Messages.RegistrationResponse.newBuilder();
            for (Messages.Relier relier : register.getReliersList()) {
                if (relier.getPackage().equals(apps.get(relier.getAppKey()))) {
                    response.addValidReliers(relier);
                } else {
                    response.addInvalidReliers(relier);
                }
            }
            registrations.incrementAndGet();
            connected.put(apid, out);
            send(out, apid, Messages.AirshipMethod.REGISTER, response.build().toByteString());
            while (true) {
                Thread.sleep(keepaliveMillis);
                synchronized (out) {
                    out.writeShort(0);
                    out.flush();
                }
            }
        } catch (Exception e) {
            // Closed, or not a valid registration.
        } finally {
            if (apid != null) {
                connected.remove(apid, out);
            }
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** Starts the stand-in with the apps given as "appKey=package" and prints its ports. */
    public static void main(String[] args) throws IOException {
        StandIn standIn = new StandIn(args);
        System.out.println("BoxOffice: " + standIn.boxOfficeUrl());
        System.out.println("Helium: 127.0.0.1:" + standIn.helium.getLocalPort());
    }
}
