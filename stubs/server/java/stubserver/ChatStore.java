// Stand-in for the chat part of the app's backend: see the class comment below.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The chat part of the stub server, in memory: chats between a user and an ad's owner, their
 * messages (text, a replied message, an uploaded image or voice file), who blocked whom, what each
 * user has seen or deleted. StubServer hands it every action it does not know.
 */
public class ChatStore {

    private static final int CHATS_PAGE = 20;
    private static final int MESSAGES_PAGE = 50;

    /**
     * Added to the clock when a message is stamped; tests move it back to write older messages.
     * reset() sets it to 0.
     */
    public static long timeShiftMillis = 0;

    private static class Chat {
        int id, postId, starter, owner;
        /** Per user: messages up to this id are hidden (the user deleted the chat then). */
        final Map<Integer, Integer> clearedUpTo = new HashMap<>();

        int other(int userId) {
            return userId == starter ? owner : starter;
        }

        boolean has(int userId) {
            return userId == starter || userId == owner;
        }
    }

    private static class Message {
        int id, chatId, userId, repliedId;
        String content, createdAt, mediaUrl, mediaType;
        boolean seen, deleted;
        final Set<Integer> hiddenFor = new HashSet<>();
    }

    private static final List<Chat> chats = new ArrayList<>();
    private static final List<Message> messages = new ArrayList<>();
    /** "blocker:blocked" pairs. */
    private static final Set<String> blocks = new HashSet<>();
    private static int chatCount, messageCount;

    public static void reset() {
        synchronized (StubServer.LOCK) {
            chats.clear();
            messages.clear();
            blocks.clear();
            chatCount = 0;
            messageCount = 0;
            timeShiftMillis = 0;
        }
    }

    /** The reply body for a chat action, or null when the action is not a chat one. */
    public static String handle(String action, Map<String, String> f, Map<String, byte[]> files, Map<String, String> fileNames) {
        synchronized (StubServer.LOCK) {
            int userId = num(f.get("user_id"));
            switch (action == null ? "" : action) {
                case "getUserChats":
                    return userChats(userId, num(f.get("page"))).toString();
                case "getEachChatMessages":
                    return chatMessages(userId, num(f.get("chat_id")), num(f.get("post_id")), num(f.get("page"))).toString();
                case "createNewMessage":
                    return newMessage(userId, f, files, fileNames).toString();
                case "deleteChat": {
                    Chat chat = chat(num(f.get("chat_id")));
                    if (chat == null || !chat.has(userId)) {
                        return status(false).toString();
                    }
                    chat.clearedUpTo.put(userId, messageCount);
                    return status(true).toString();
                }
                case "blockUser":
                    blocks.add(userId + ":" + num(f.get("blocked_user_id")));
                    return status(true).toString();
                case "unblockUser":
                    blocks.remove(userId + ":" + num(f.get("blocked_user_id")));
                    return status(true).toString();
                case "deleteMessage": {
                    // The message names its chat: a message just sent from a new chat comes with
                    // chat_id 0.
                    Message m = message(num(f.get("message_id")));
                    Chat chat = m == null ? null : chat(m.chatId);
                    if (chat == null || !chat.has(userId)) {
                        return status(false).toString();
                    }
                    if ("true".equals(f.get("delete_for_both"))) {
                        if (m.userId != userId) {
                            return status(false).toString();
                        }
                        m.deleted = true;
                    } else {
                        m.hiddenFor.add(userId);
                    }
                    return status(true).toString();
                }
                case "updateSeenStatus": {
                    Chat chat = chat(num(f.get("chat_id")));
                    if (chat == null || !chat.has(userId)) {
                        return status(false).toString();
                    }
                    for (Message m : messages) {
                        if (m.chatId == chat.id && m.userId != userId) {
                            m.seen = true;
                        }
                    }
                    return status(true).toString();
                }
                default:
                    return null;
            }
        }
    }

    /** One page of the user's chats that hold a message the user can see, newest first. */
    private static JsonObject userChats(int userId, int page) {
        List<Chat> list = new ArrayList<>();
        for (Chat chat : chats) {
            if (chat.has(userId) && lastVisible(chat, userId) != null) {
                list.add(chat);
            }
        }
        list.sort((a, b) -> lastVisible(b, userId).id - lastVisible(a, userId).id);
        JsonArray rows = new JsonArray();
        for (int i = Math.max(page, 0) * CHATS_PAGE; i < list.size() && rows.size() < CHATS_PAGE; i++) {
            Chat chat = list.get(i);
            int other = chat.other(userId);
            JsonObject post = StubServer.post(chat.postId);
            JsonObject row = new JsonObject();
            row.addProperty("id", chat.id);
            row.addProperty("post_id", chat.postId);
            row.addProperty("ad_title", post == null ? "" : post.get("title").getAsString());
            row.addProperty("ad_img", post == null ? "" : post.get("image").getAsString());
            row.add("sender", listUser(userId));
            row.add("reciver", listUser(other));
            row.add("last_message", messageJson(lastVisible(chat, userId)));
            int unread = 0;
            for (Message m : messages) {
                if (m.chatId == chat.id && m.userId == other && !m.seen && visible(chat, m, userId)) {
                    unread++;
                }
            }
            row.addProperty("unread_count", unread);
            row.addProperty("block_status", blocks.contains(userId + ":" + other));
            rows.add(row);
        }
        JsonObject o = status(true);
        o.add("chats", rows);
        return o;
    }

    /**
     * One page of a chat's messages, newest first, with the two users. With no chat id the chat of
     * this user about the ad is used; before its first message the page is empty.
     */
    private static JsonObject chatMessages(int userId, int chatId, int postId, int page) {
        Chat chat = chatId > 0 ? chat(chatId) : findChat(postId, userId);
        int other;
        if (chat != null) {
            if (!chat.has(userId)) {
                return status(false);
            }
            other = chat.other(userId);
            postId = chat.postId;
        } else {
            JsonObject post = StubServer.post(postId);
            if (chatId > 0 || post == null || StubServer.user(userId) == null) {
                return status(false);
            }
            other = num(post.get("user_id").getAsString());
        }
        JsonArray list = new JsonArray();
        if (chat != null) {
            List<Message> all = new ArrayList<>();
            for (Message m : messages) {
                if (m.chatId == chat.id && visible(chat, m, userId)) {
                    all.add(0, m);
                }
            }
            for (int i = Math.max(page, 0) * MESSAGES_PAGE; i < all.size() && list.size() < MESSAGES_PAGE; i++) {
                list.add(messageJson(all.get(i)));
            }
        }
        JsonObject post = StubServer.post(postId);
        JsonObject sender = infoUser(userId);
        JsonObject receiver = infoUser(other);
        receiver.addProperty("post_title", post == null ? "" : post.get("title").getAsString());
        receiver.addProperty("blocked_me", blocks.contains(other + ":" + userId));
        receiver.addProperty("blocked_user", blocks.contains(userId + ":" + other));
        JsonObject info = new JsonObject();
        info.add("sender", sender);
        info.add("reciver", receiver);
        JsonObject data = new JsonObject();
        data.add("messages", list);
        data.add("info", info);
        JsonObject o = status(true);
        o.add("data", data);
        return o;
    }

    /**
     * Stores a message. Without a chat id the chat between the sender and the ad's owner is found
     * or made. A receiver who blocked the sender refuses it with block_status. The reply holds the
     * stored message, its replied message as a JSON string ("" for none) and its media.
     */
    private static JsonObject newMessage(int userId, Map<String, String> f, Map<String, byte[]> files, Map<String, String> fileNames) {
        int chatId = num(f.get("chat_id"));
        Chat chat = chatId > 0 ? chat(chatId) : findChat(num(f.get("post_id")), userId);
        if (chat == null && chatId <= 0) {
            JsonObject post = StubServer.post(num(f.get("post_id")));
            if (post == null || StubServer.user(userId) == null) {
                return status(false);
            }
            int owner = num(post.get("user_id").getAsString());
            if (owner == userId) {
                return status(false);
            }
            chat = new Chat();
            chat.id = ++chatCount;
            chat.postId = num(f.get("post_id"));
            chat.starter = userId;
            chat.owner = owner;
            chats.add(chat);
        }
        if (chat == null || !chat.has(userId)) {
            return status(false);
        }
        if (blocks.contains(chat.other(userId) + ":" + userId)) {
            JsonObject o = status(false);
            o.addProperty("block_status", true);
            return o;
        }
        Message m = new Message();
        m.id = ++messageCount;
        m.chatId = chat.id;
        m.userId = userId;
        m.content = f.get("message_content") == null ? "" : f.get("message_content");
        m.createdAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                .format(new Date(System.currentTimeMillis() + timeShiftMillis));
        m.repliedId = Math.max(num(f.get("message_replied_id")), 0);
        byte[] data = files == null ? null : files.get("file");
        if (data != null) {
            String name = fileNames == null || fileNames.get("file") == null ? "file" : fileNames.get("file");
            m.mediaUrl = StubServer.saveFile(name, data);
            m.mediaType = mediaType(name);
        }
        messages.add(m);

        JsonObject o = messageJson(m);
        JsonObject replied = o.has("message_replied") ? o.getAsJsonObject("message_replied") : null;
        o.addProperty("message_replied", replied == null ? "" : replied.toString());
        o.addProperty("status", true);
        return o;
    }

    private static JsonObject messageJson(Message m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("chat_id", m.chatId);
        o.addProperty("user_id", m.userId);
        o.addProperty("content", m.content);
        o.addProperty("created_at", m.createdAt);
        Message r = message(m.repliedId);
        if (r != null && !r.deleted) {
            JsonObject replied = new JsonObject();
            replied.addProperty("id", r.id);
            replied.addProperty("user_id", r.userId);
            replied.addProperty("content", r.content);
            o.add("message_replied", replied);
        }
        if (m.mediaUrl != null) {
            JsonObject media = new JsonObject();
            media.addProperty("media_url", m.mediaUrl);
            media.addProperty("media_type", m.mediaType);
            o.add("media", media);
        }
        return o;
    }

    private static JsonObject listUser(int userId) {
        JsonObject u = StubServer.user(userId);
        JsonObject o = new JsonObject();
        o.addProperty("id", userId);
        o.addProperty("name", u == null ? "" : u.get("name").getAsString());
        return o;
    }

    private static JsonObject infoUser(int userId) {
        JsonObject u = StubServer.user(userId);
        JsonObject o = new JsonObject();
        o.addProperty("user_id", userId);
        o.addProperty("username", u == null ? "" : u.get("name").getAsString());
        o.addProperty("avatar_url", u == null ? "" : u.get("avatar").getAsString());
        return o;
    }

    private static boolean visible(Chat chat, Message m, int userId) {
        return !m.deleted && !m.hiddenFor.contains(userId) && m.id > chat.clearedUpTo.getOrDefault(userId, 0);
    }

    private static Message lastVisible(Chat chat, int userId) {
        Message last = null;
        for (Message m : messages) {
            if (m.chatId == chat.id && visible(chat, m, userId)) {
                last = m;
            }
        }
        return last;
    }

    /** The chat about this ad between the user and the ad's owner, or null. */
    private static Chat findChat(int postId, int userId) {
        for (Chat chat : chats) {
            if (chat.postId == postId && chat.starter == userId) {
                return chat;
            }
        }
        return null;
    }

    private static Chat chat(int id) {
        for (Chat chat : chats) {
            if (chat.id == id) {
                return chat;
            }
        }
        return null;
    }

    private static Message message(int id) {
        for (Message m : messages) {
            if (m.id == id) {
                return m;
            }
        }
        return null;
    }

    private static String mediaType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".aac")) {
            return "audio/aac";
        }
        if (n.endsWith(".png")) {
            return "image/png";
        }
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        return "application/octet-stream";
    }

    private static JsonObject status(boolean ok) {
        JsonObject o = new JsonObject();
        o.addProperty("status", ok);
        o.addProperty("message", "");
        return o;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }
}
