// Stands in for the Sell It backend's chat side: v1.1 chat/* REST, the message archive fed by the chat server, chat accounts.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;

import stubserver.Backend.Reply;
import stubserver.Backend.Req;
import stubserver.Backend.User;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubserver.Backend.map;

class ChatApi {

    static class Message {
        String messageId, body, status = "SENT";
        long itemId, from, to, time;
        /** The recipient had blocked the sender: it never gets this message, not even from the history. */
        boolean blacklisted;
    }

    static class Conversation {
        long itemId, a, b, startedBy;
        String itemTitle, lastMessageId, lastMessageBody, lastMessageStatus;
        long lastMessageFromId, lastMessageToId, lastMessageTime;
        Set<Long> hiddenFor = new HashSet<>();
    }

    private final Backend b;
    final Map<String, Message> messages = new LinkedHashMap<>();
    final Map<String, Conversation> conversations = new LinkedHashMap<>();
    /** blocker id -> blocked ids */
    final Map<Long, Set<Long>> blacklist = new LinkedHashMap<>();

    ChatApi(Backend b) {
        this.b = b;
    }

    /** Registers the chat account (login = user id) by in-band registration; false when the chat server is not reachable. */
    boolean createAccount(long id, String password) {
        ConnectionConfiguration cc = new ConnectionConfiguration(b.chatHost, b.chatPort);
        cc.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        cc.setSASLAuthenticationEnabled(true);
        cc.setReconnectionAllowed(false);
        XMPPConnection c = new XMPPConnection(cc);
        try {
            c.connect();
            new AccountManager(c).createAccount(String.valueOf(id), password);
            return true;
        } catch (Exception e) {
            Backend.log("chat account " + id + " not created: " + e);
            return false;
        } finally {
            try {
                c.disconnect();
            } catch (Exception ignored) {
            }
        }
    }

    private static String key(long itemId, long x, long y) {
        return itemId + ":" + Math.min(x, y) + ":" + Math.max(x, y);
    }

    boolean blocked(long blocker, long other) {
        Set<Long> s = blacklist.get(blocker);
        return s != null && s.contains(other);
    }

    Reply handle(String name, Req r) {
        User u = b.auth(r);
        if (u == null) return b.unauthorized();
        long me = u.id;
        if (name.equals("blacklist")) {
            Set<Long> mine = blacklist.computeIfAbsent(me, k -> new LinkedHashSet<>());
            long other = Backend.toLong(r.p("userId"), -1);
            if (r.method.equals("GET")) return b.json(200, map("status", "OK", "blockedUsers", new ArrayList<>(mine)));
            if (other < 0) return b.error(400, "validation", "Missing userId");
            if (r.method.equals("PUT")) mine.add(other);
            else if (r.method.equals("DELETE")) mine.remove(other);
            return b.ok(null);
        }
        if (name.equals("messages") && r.method.equals("GET")) {
            long party = Backend.toLong(r.p("party"), -1), item = Backend.toLong(r.p("item"), -1);
            List<Message> list = new ArrayList<>();
            for (Message m : messages.values()) {
                boolean between = (m.from == me && m.to == party) || (m.from == party && m.to == me);
                if (between && m.itemId == item && !(m.from == party && (m.blacklisted || blocked(me, party)))) list.add(m);
            }
            list.sort((x, y) -> Long.compare(y.time, x.time));
            List<Object> out = new ArrayList<>();
            for (Message m : page(list, r)) {
                out.add(map("messageId", m.messageId, "itemId", m.itemId, "body", m.body, "from", m.from, "to", m.to,
                        "status", m.status, "time", m.time));
            }
            return b.json(200, map("status", "OK", "messages", out));
        }
        if (name.equals("conversations")) {
            if (r.method.equals("GET")) return listConversations(me, r);
            if (r.method.equals("PUT")) return uploadConversations(me, r);
            if (r.method.equals("DELETE")) {
                Conversation c = conversations.get(key(Backend.toLong(r.p("item"), -1), me, Backend.toLong(r.p("party"), -1)));
                if (c != null) c.hiddenFor.add(me);
                return b.ok(null);
            }
        }
        return b.error(404, "not_found", "No such method");
    }

    private <T> List<T> page(List<T> list, Req r) {
        int offset = (int) Backend.toLong(r.p("offset"), 0), limit = (int) Backend.toLong(r.p("limit"), 50);
        int from = Math.min(Math.max(offset, 0), list.size());
        return list.subList(from, Math.min(list.size(), from + Math.max(limit, 0)));
    }

    private Reply listConversations(long me, Req r) {
        List<Conversation> list = new ArrayList<>();
        for (Conversation c : conversations.values()) {
            long other = c.a == me ? c.b : c.a;
            if ((c.a == me || c.b == me) && !c.hiddenFor.contains(me) && !blocked(me, other)) list.add(c);
        }
        list.sort((x, y) -> Long.compare(y.lastMessageTime, x.lastMessageTime));
        List<Object> out = new ArrayList<>();
        for (Conversation c : page(list, r)) {
            int unread = 0;
            for (Message m : messages.values()) {
                if (m.to == me && m.itemId == c.itemId && m.from == (c.a == me ? c.b : c.a) && !"READ".equals(m.status)) unread++;
            }
            Message last = c.lastMessageId == null ? null : messages.get(c.lastMessageId);
            out.add(map("itemId", c.itemId, "itemTitle", c.itemTitle, "lastMessageId", c.lastMessageId,
                    "lastMessageBody", c.lastMessageBody, "lastMessageFromId", c.lastMessageFromId,
                    "lastMessageToId", c.lastMessageToId, "lastMessageStatus", last != null ? last.status : c.lastMessageStatus,
                    "lastMessageTime", c.lastMessageTime, "unreadMessageCount", unread));
        }
        return b.json(200, map("status", "OK", "conversations", out));
    }

    private Reply uploadConversations(long me, Req r) {
        JsonElement root;
        try {
            root = JsonParser.parseString(r.bodyText());
        } catch (RuntimeException e) {
            return b.error(400, "validation", "Bad JSON");
        }
        if (!root.isJsonObject() || !root.getAsJsonObject().has("localConversations")) {
            return b.error(400, "validation", "Missing localConversations");
        }
        for (JsonElement e : root.getAsJsonObject().getAsJsonArray("localConversations")) {
            JsonObject o = e.getAsJsonObject();
            long item = o.get("itemId").getAsLong(), from = o.get("lastMessageFromId").getAsLong(), to = o.get("lastMessageToId").getAsLong();
            if (from != me && to != me) continue;
            Conversation c = conversation(item, from, to, null);
            if (c.lastMessageTime == 0) {
                c.lastMessageBody = o.has("lastMessageBody") ? o.get("lastMessageBody").getAsString() : "";
                c.lastMessageFromId = from;
                c.lastMessageToId = to;
                c.lastMessageTime = o.has("lastMessageTime") ? o.get("lastMessageTime").getAsLong() : System.currentTimeMillis();
                c.lastMessageStatus = "READ";
            }
        }
        return b.ok(null);
    }

    private Conversation conversation(long itemId, long from, long to, String title) {
        Conversation c = conversations.get(key(itemId, from, to));
        if (c == null) {
            c = new Conversation();
            c.itemId = itemId;
            c.a = from;
            c.b = to;
            c.startedBy = from;
            Backend.Item it = b.items.get(itemId);
            c.itemTitle = title != null && !title.isEmpty() ? title : it != null ? it.title : "";
            conversations.put(key(itemId, from, to), c);
        }
        return c;
    }

    /**
     * Reports from the chat server's module (POST /chatrelay, JSON): {"type":"message", id, from, to, body, time,
     * properties:{itemId, itemTitle, userName}} or {"type":"receipt", id, from, to, properties:{delivered|read}}.
     * Answers {"blacklisted":true} when the recipient has blocked the sender.
     */
    Reply relay(Req r) {
        JsonObject o = JsonParser.parseString(r.bodyText()).getAsJsonObject();
        JsonObject props = o.has("properties") && o.get("properties").isJsonObject() ? o.getAsJsonObject("properties") : new JsonObject();
        String id = o.get("id").getAsString();
        long from = Backend.toLong(o.get("from").getAsString(), -1), to = Backend.toLong(o.get("to").getAsString(), -1);
        if ("receipt".equals(o.get("type").getAsString())) {
            Message m = messages.get(id);
            if (m != null && m.to == from) {
                if (props.has("read") && "true".equals(props.get("read").getAsString())) m.status = "READ";
                else if (m.status.equals("SENT")) m.status = "DELIVERED";
            }
            return b.json(200, map("status", "OK"));
        }
        boolean blacklisted = blocked(to, from);
        if (!messages.containsKey(id)) {
            Message m = new Message();
            m.messageId = id;
            m.from = from;
            m.to = to;
            m.body = o.get("body").getAsString();
            m.time = o.get("time").getAsLong();
            m.blacklisted = blacklisted;
            m.itemId = props.has("itemId") ? Backend.toLong(props.get("itemId").getAsString(), 0) : 0;
            messages.put(id, m);
            Conversation c = conversation(m.itemId, from, to, props.has("itemTitle") ? props.get("itemTitle").getAsString() : null);
            c.lastMessageId = id;
            c.lastMessageBody = m.body;
            c.lastMessageFromId = from;
            c.lastMessageToId = to;
            c.lastMessageTime = m.time;
            c.hiddenFor.clear();
        }
        return b.json(200, map("status", "OK", "blacklisted", blacklisted));
    }
}
