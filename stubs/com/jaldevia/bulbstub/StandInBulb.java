// STAND-IN: a JaldeVia Wi-Fi bulb, a device that is not here. A plain UDP server on port 8888 that
// answers what the app sends, so that the app can be run and tested on this machine.
// Run:  java stubs/com/jaldevia/bulbstub/StandInBulb.java [address]   (default 127.0.0.1)
package com.jaldevia.bulbstub;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StandInBulb implements Runnable {
    private final DatagramSocket socket;
    private final String address;
    private final String password;
    private final List<String> colors = Collections.synchronizedList(new ArrayList<String>());
    private String routerSsid, routerPassword;
    private String[] record;

    public StandInBulb(String address, String password) throws IOException {
        this.address = address;
        this.password = password;
        socket = new DatagramSocket(8888, InetAddress.getByName(address));
    }

    public static void main(String[] args) throws IOException {
        new StandInBulb(args.length > 0 ? args[0] : "127.0.0.1", "smartbulb").run();
    }

    // Starts answering on a background thread.
    public StandInBulb start() {
        Thread thread = new Thread(this, "bulb " + address);
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void close() {
        socket.close();
    }

    // The colour it shows, RRRGGGBBB, or null before the first.
    public String getColor() {
        synchronized (colors) {
            return colors.isEmpty() ? null : colors.get(colors.size() - 1);
        }
    }

    // Every colour it has taken, in order.
    public List<String> getColors() {
        synchronized (colors) {
            return new ArrayList<String>(colors);
        }
    }

    // The router it was told to join, "ssid/password".
    public synchronized String getRouter() {
        return routerSsid == null ? null : routerSsid + "/" + routerPassword;
    }

    @Override
    public void run() {
        System.out.println("stand-in bulb listening on " + address + ":8888");
        byte[] buffer = new byte[1024];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                String answer = answer(request);
                System.out.println("bulb " + address + " <- " + request + " -> " + answer);
                byte[] reply = answer.getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    synchronized String answer(String request) {
        if (request.startsWith("dd")) {
            String digits = request.length() >= 11 ? request.substring(2, 11) : "";
            if (digits.matches("\\d{9}") && request.substring(11).equals(password)) {
                colors.add(digits);
                return "r";
            }
            return "password wrong";
        }
        if (request.startsWith("aa") && request.contains("/")) {
            routerSsid = request.substring(2, request.indexOf('/'));
            routerPassword = request.substring(request.indexOf('/') + 1);
            return "saved";
        }
        if (request.equals("send IP")) {
            return address;
        }
        if (request.equals("password")) {
            return password;
        }
        if (request.startsWith("sr/")) {
            record = request.substring(3).split("/", 4);
            return "Saved";
        }
        if (request.startsWith("rr/")) {
            return matches(request.substring(3).split("/", 4)) ? password : "not matched";
        }
        return "unknown request";
    }

    // Date, city, answer, question: the dates compared as numbers, the words ignoring case.
    private boolean matches(String[] asked) {
        if (record == null || record.length < 4 || asked.length < 4) {
            return false;
        }
        int[] kept = date(record[0]), given = date(asked[0]);
        if (kept == null || given == null || kept[0] != given[0] || kept[1] != given[1] || kept[2] != given[2]) {
            return false;
        }
        for (int i = 1; i < 4; i++) {
            if (!record[i].trim().equalsIgnoreCase(asked[i].trim())) {
                return false;
            }
        }
        return true;
    }

    // "d-m-yyyy" as Settings sends it, or "ddmmyyyy" as RecoverPass_activity does.
    private static int[] date(String text) {
        try {
            if (text.contains("-")) {
                String[] parts = text.split("-");
                return new int[]{Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim())};
            }
            if (text.length() == 8) {
                return new int[]{Integer.parseInt(text.substring(0, 2)), Integer.parseInt(text.substring(2, 4)), Integer.parseInt(text.substring(4))};
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            // not a date
        }
        return null;
    }
}
