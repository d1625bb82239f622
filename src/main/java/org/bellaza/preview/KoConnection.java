/*
 * The client's TCP link to the game server. Every packet travels in a frame: u16 0x55AA, u16
 * payload length, the payload, u16 0xAA55, all little-endian; a payload starts with its opcode
 * byte. Writer and Reader build and parse payloads: integers are little-endian, string is a u16
 * length with windows-1254 bytes and string1 the same with a u8 length. An Operation is one
 * cancellable piece of network work: closing it closes the sockets it holds, so a blocked connect
 * or read ends at once. The login requests below run on the caller's thread and return the
 * server's parsed answer. Host and port are the settings in server(), which ship pointing at this
 * machine.
 */
package org.bellaza.preview;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

final class KoConnection {
    static final Charset TEXT = Charset.forName("windows-1254");
    static final int HEAD = 0x55AA, TAIL = 0xAA55, MAX_PAYLOAD = 65535;
    static final int LOGIN = 0xF3, TAKEOVER = 0xF4, SERVERS = 0xF5, SELECT = 0xF6, NATION = 0xF7,
            CHARACTERS = 0xF8, DELETE = 0xF9, CREATE = 2;
    /** Login results: accepted, wrong account or password, account open elsewhere. */
    static final int OK = 0, WRONG = 1, IN_USE = 2;

    /**
     * The "server" preferences: host, port, the update manifest URL and the home page's. Unset keys
     * come from the shipped live/server.json.
     */
    static SharedPreferences server(Context context) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences("server", Context.MODE_PRIVATE);
        if (!prefs.contains("host")) {
            try (InputStream input = PatchAssets.open(context, "live/server.json")) {
                JSONObject json = new JSONObject(new String(input.readAllBytes(), "UTF-8"));
                prefs.edit().putString("host", json.getString("host")).putInt("port", json.getInt("port"))
                        .putString("manifest", json.optString("manifest")).putString("home", json.optString("home")).commit();
            } catch (org.json.JSONException problem) {
                throw new IOException("Sunucu ayarları okunamadı.", problem);
            }
        }
        return prefs;
    }

    static final class Writer {
        private byte[] data = new byte[64];
        private int size;

        private Writer put(int value) {
            if (size == data.length) data = Arrays.copyOf(data, size * 2);
            data[size++] = (byte) value;
            return this;
        }

        Writer u8(int value) {
            return put(value);
        }

        Writer u16(int value) {
            return put(value).put(value >> 8);
        }

        Writer u32(long value) {
            return u16((int) value).u16((int) (value >> 16));
        }

        Writer bytes(byte[] value) {
            for (byte item : value) put(item);
            return this;
        }

        Writer string(String value) {
            byte[] bytes = value.getBytes(TEXT);
            return u16(bytes.length).bytes(bytes);
        }

        Writer string1(String value) {
            byte[] bytes = value.getBytes(TEXT);
            return u8(bytes.length).bytes(bytes);
        }

        byte[] toByteArray() {
            return Arrays.copyOf(data, size);
        }

        /** Zeroes everything written, for packets that carry a password. */
        void wipe() {
            Arrays.fill(data, (byte) 0);
            size = 0;
        }
    }

    static final class Reader {
        final byte[] data;
        int offset;

        Reader(byte[] packet) {
            data = packet;
        }

        private void need(int count) throws IOException {
            if (count < 0 || count > remaining()) throw new EOFException("Paket beklenenden kısa.");
        }

        int remaining() {
            return data.length - offset;
        }

        void skip(int count) throws IOException {
            need(count);
            offset += count;
        }

        int u8() throws IOException {
            need(1);
            return data[offset++] & 255;
        }

        int u16() throws IOException {
            return u8() | u8() << 8;
        }

        long u32() throws IOException {
            return (u16() | (long) u16() << 16) & 0xffffffffL;
        }

        long u64() throws IOException {
            return u32() | u32() << 32;
        }

        byte[] bytes(int count) throws IOException {
            need(count);
            offset += count;
            return Arrays.copyOfRange(data, offset - count, offset);
        }

        /** A u16-length string; a length above max is refused. */
        String string(int max) throws IOException {
            return text(u16(), max);
        }

        /** A u8-length string; a length above max is refused. */
        String string1(int max) throws IOException {
            return text(u8(), max);
        }

        private String text(int length, int max) throws IOException {
            if (length > max) throw new IOException("Paket metni çok uzun.");
            return new String(bytes(length), TEXT);
        }

        /** Throws when bytes are left over. */
        void end() throws IOException {
            if (remaining() != 0) throw new IOException("Pakette fazla bayt var.");
        }
    }

    /** One cancellable network operation; close ends it and closes what it holds. */
    static final class Operation implements Closeable {
        private final List<Closeable> held = new ArrayList<>();
        private boolean closed;

        synchronized void hold(Closeable resource) throws IOException {
            if (closed) {
                resource.close();
                throw new IOException("İşlem iptal edildi.");
            }
            held.add(resource);
        }

        void check() throws IOException {
            synchronized (this) {
                if (!closed) return;
            }
            throw new IOException("İşlem iptal edildi.");
        }

        synchronized boolean closed() {
            return closed;
        }

        @Override
        public void close() {
            List<Closeable> resources;
            synchronized (this) {
                closed = true;
                resources = new ArrayList<>(held);
                held.clear();
            }
            for (Closeable resource : resources)
                try {
                    resource.close();
                } catch (IOException ignored) {
                }
        }
    }

    /** A framed packet connection owned by an Operation. */
    static final class Channel implements Closeable {
        final Operation operation;
        final Socket socket;
        private final DataInputStream input;
        private final OutputStream output;
        private byte[] token = new byte[0];

        Channel(String host, int port, Operation operation) throws IOException {
            this.operation = operation;
            socket = new Socket();
            operation.hold(socket);
            try {
                socket.connect(new InetSocketAddress(host, port), 10_000);
                socket.setTcpNoDelay(true);
                input = new DataInputStream(socket.getInputStream());
                output = socket.getOutputStream();
            } catch (IOException problem) {
                operation.check();
                throw problem;
            }
        }

        static Channel open(Context context, Operation operation) throws IOException {
            SharedPreferences server = server(context);
            return new Channel(server.getString("host", ""), server.getInt("port", 0), operation);
        }

        /** Sends one payload; it takes the output's lock, so a reader waiting for a packet does not hold it up. */
        void send(byte[] payload) throws IOException {
            if (payload.length > MAX_PAYLOAD) throw new IOException("Paket çok büyük.");
            byte[] frame = new Writer().u16(HEAD).u16(payload.length).bytes(payload).u16(TAIL).toByteArray();
            synchronized (output) {
                output.write(frame);
                output.flush();
            }
        }

        /**
         * The next payload, or null when deadlineNanoTime passes first. With control set, the
         * resume token packets of ReconnectContext.control are taken here (through rememberToken)
         * and a kick or refusal is thrown as Denied, before anything reaches the caller.
         */
        byte[] next(long deadlineNanoTime, boolean control) throws IOException {
            while (true) {
                byte[] packet = read(deadlineNanoTime);
                if (packet == null || !control || ReconnectContext.control(packet, null, this) != 3) return packet;
            }
        }

        private byte[] read(long deadlineNanoTime) throws IOException {
            synchronized (input) {
                return readFrame(deadlineNanoTime);
            }
        }

        private byte[] readFrame(long deadlineNanoTime) throws IOException {
            long wait = (deadlineNanoTime - System.nanoTime()) / 1_000_000L;
            if (wait <= 0) return null;
            socket.setSoTimeout((int) Math.min(Integer.MAX_VALUE, wait));
            int head;
            try {
                head = input.readUnsignedByte();
            } catch (SocketTimeoutException timeout) {
                operation.check();
                return null;
            } catch (IOException problem) {
                operation.check();
                throw problem;
            }
            try {
                socket.setSoTimeout(15_000);
                head |= input.readUnsignedByte() << 8;
                int length = input.readUnsignedByte() | input.readUnsignedByte() << 8;
                if (head != HEAD) throw new IOException("Geçersiz paket başlığı.");
                byte[] payload = new byte[length];
                input.readFully(payload);
                if ((input.readUnsignedByte() | input.readUnsignedByte() << 8) != TAIL)
                    throw new IOException("Geçersiz paket sonu.");
                return payload;
            } catch (IOException problem) {
                operation.check();
                throw problem;
            }
        }

        /** Waits up to 15 seconds for a reply whose opcode is one of the given ones. */
        Reader reply(int... opcodes) throws IOException {
            long deadline = System.nanoTime() + 15_000_000_000L;
            while (true) {
                byte[] packet = next(deadline, false);
                if (packet == null) throw new SocketTimeoutException("Sunucu yanıt vermedi.");
                for (int opcode : opcodes)
                    if (packet.length > 0 && (packet[0] & 255) == opcode) {
                        Reader reader = new Reader(packet);
                        reader.skip(1);
                        return reader;
                    }
            }
        }

        /** Keeps a resume token that arrives before a ReconnectContext exists; a copy is stored. */
        synchronized void rememberToken(byte[] value) {
            Arrays.fill(token, (byte) 0);
            token = value.clone();
        }

        synchronized byte[] token() {
            return token.clone();
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    static final class Server {
        String name;
        int groupId, serverId, users;
    }

    static final class Characters {
        int nation;
        final List<CharacterInfo> slots = new ArrayList<>();
    }

    static final class CharacterInfo {
        String name = "";
        int race, classId, face;
        long hair;
        long[] items = new long[0];
    }

    /** Logs in, or with takeover closes the account's other session first; one of OK, WRONG, IN_USE. */
    static int login(Channel channel, String account, String password, boolean takeover) throws IOException {
        Writer writer = new Writer().u8(takeover ? TAKEOVER : LOGIN).string(account).string(password);
        try {
            return result(channel, writer.toByteArray(), LOGIN, TAKEOVER);
        } finally {
            writer.wipe();
        }
    }

    /** Sends a request and reads the one result byte of its reply, which has one of these opcodes. */
    static int result(Channel channel, byte[] request, int... replies) throws IOException {
        channel.send(request);
        Reader reply = channel.reply(replies);
        int result = reply.u8();
        reply.end();
        return result;
    }

    static List<Server> servers(Channel channel) throws IOException {
        channel.send(new Writer().u8(SERVERS).toByteArray());
        Reader reply = channel.reply(SERVERS);
        int count = reply.u16();
        List<Server> servers = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Server server = new Server();
            server.name = reply.string(64);
            server.groupId = reply.u16();
            server.serverId = reply.u16();
            server.users = (short) reply.u16();
            servers.add(server);
        }
        reply.end();
        return servers;
    }

    /** Picks a server from the list; false when it is full. */
    static boolean select(Channel channel, int index) throws IOException {
        return result(channel, new Writer().u8(SELECT).u16(index).toByteArray(), SELECT) == OK;
    }

    /** Stores the account's nation (1 Karus, 2 El Morad); false when the server refuses. */
    static boolean nation(Channel channel, int nation) throws IOException {
        return result(channel, new Writer().u8(NATION).u8(nation).toByteArray(), NATION) == OK;
    }

    /** The account's nation (0 when it has none yet) and its three character slots. */
    static Characters characters(Channel channel) throws IOException {
        channel.send(new Writer().u8(CHARACTERS).toByteArray());
        Reader reply = channel.reply(CHARACTERS);
        Characters characters = new Characters();
        characters.nation = reply.u8();
        int count = reply.u8();
        for (int i = 0; i < count; i++) {
            CharacterInfo info = new CharacterInfo();
            info.name = reply.string(20);
            info.race = reply.u8();
            info.classId = reply.u16();
            info.face = reply.u8();
            info.hair = reply.u32();
            info.items = new long[reply.u8()];
            for (int item = 0; item < info.items.length; item++) info.items[item] = reply.u32();
            characters.slots.add(info);
        }
        reply.end();
        return characters;
    }

    /** Sends CharacterDraft.packet and returns the server's code: 0 made, else CharacterDraft.createError's codes. */
    static int create(Channel channel, byte[] packet) throws IOException {
        return result(channel, packet, CREATE);
    }

    /** Deletes the character in slot with its code; 0 deleted, 1 wrong code, 2 no such character. */
    static int delete(Channel channel, int slot, String name, String code) throws IOException {
        return result(channel, new Writer().u8(DELETE).u8(slot).string(name).string(code).toByteArray(), DELETE);
    }
}
