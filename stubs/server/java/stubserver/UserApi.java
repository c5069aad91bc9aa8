// Stands in for the Sell It backend's user/* endpoints (accounts, sessions, SMS PIN, e-mail confirmation, profile).
package stubserver;

import stubserver.Backend.Reply;
import stubserver.Backend.Req;
import stubserver.Backend.Ticket;
import stubserver.Backend.User;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import static stubserver.Backend.map;

class UserApi {
    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    static final Pattern PHONE = Pattern.compile("\\+\\d{7,16}");
    static final String PHONE_ERROR = "Please check your phone number and try again";
    /** SMS sends allowed per hour before resending is blocked. */
    static final int SMS_PER_HOUR = 3;
    /** A user whose e-mail is not confirmed may post this many items and start this many chats. */
    static final int UNCONFIRMED_LIMIT = 3;

    private final Backend b;

    UserApi(Backend b) {
        this.b = b;
    }

    Reply handle(String name, Req r) {
        switch (name) {
            case "login": return facebookLogin(r);
            case "register": return facebookRegister(r);
            case "login_sms": return login(r);
            case "register_sms": return register(r);
            case "logout": return logout(r);
            case "resend_confirm_email": return resendConfirmEmail(r);
            case "listprofileimage": return listProfileImage(r);
            case "zendeskticket": return ticket(r);
            default: break;
        }
        User u = b.auth(r);
        if (u == null) return b.unauthorized();
        switch (name) {
            case "getprofile":
                b.needChatAccount(u);
                Reply rep = b.ok(map("userprofile", b.profile(u, r.token)));
                u.is_new = false;
                return rep;
            case "confirm_phonenumber_by_pin": return confirmPin(u, r);
            case "resend_confirm_sms": return resendSms(u);
            case "get_confirm_status":
                return b.ok(map("status", map("phonenumber_confirmed", u.phonenumber_confirmed, "email_confirmed", u.email_confirmed)));
            case "get_sms_user_block_status": return blockStatus(u);
            case "resend_confir_email_to_sms_user": return changeEmail(u, r);
            case "setprofilepicture": return setPicture(u, r);
            case "setnewsletterstatus": u.newsletter = "1".equals(r.p("status")) ? 1 : 0; return b.ok(null);
            case "setemailnotification": u.emailnotification = "1".equals(r.p("status")) ? 1 : 0; return b.ok(null);
            default: return b.error(404, "not_found", "No such method");
        }
    }

    /** A new user; unless confirmed, the SMS PIN and the confirmation e-mail go out. */
    User newUser(String firstname, String lastname, String email, String phone, String password, boolean confirmed) {
        User u = new User();
        u.id = b.nextUserId++;
        u.firstname = firstname;
        u.lastname = lastname == null ? "" : lastname;
        u.email = email == null ? "" : email;
        u.phonenumber = phone == null ? "" : phone;
        u.createdat = System.currentTimeMillis() / 1000;
        u.openfirepasswd = b.newToken();
        if (password != null) setPassword(u, password);
        b.users.put(u.id, u);
        b.needChatAccount(u);
        u.phonenumber_confirmed = confirmed ? 1 : 0;
        u.email_confirmed = confirmed ? 1 : 0;
        if (!confirmed && !u.phonenumber.isEmpty()) sendPin(u);
        if (!confirmed && !u.email.isEmpty()) sendConfirmation(u);
        return u;
    }

    static void setPassword(User u, String password) {
        u.salt = Long.toHexString(System.nanoTime());
        u.passwordHash = Backend.hash(u.salt, password);
    }

    private User byEmail(String email) {
        for (User u : b.users.values()) if (email != null && email.equalsIgnoreCase(u.email)) return u;
        return null;
    }

    private User byCredentials(Req r) {
        User u = byEmail(r.p("email"));
        String pw = r.p("password");
        return u != null && pw != null && u.passwordHash != null && u.passwordHash.equals(Backend.hash(u.salt, pw)) ? u : null;
    }

    private String startSession(User u) {
        String token = b.newSession(u);
        b.needChatAccount(u);
        return token;
    }

    private Reply facebookLogin(Req r) {
        String fbId = r.p("facebookid");
        for (User u : b.users.values()) {
            if (fbId != null && fbId.equals(u.facebookid)) {
                String token = startSession(u);
                return b.ok(map("userprofile", b.profile(u, token), "authtoken", token));
            }
        }
        List<String> why = new ArrayList<>();
        why.add("User is not registered.");
        return b.json(400, map("status", "ERROR", "error", map("validation", "User is not registered.", "data", map("facebookid", why))));
    }

    private Reply facebookRegister(Req r) {
        String fbId = r.p("facebookid");
        if (fbId == null || fbId.isEmpty()) return b.error(400, "validation", "Missing facebookid");
        for (User u : b.users.values()) if (fbId.equals(u.facebookid)) return b.ok(map("message", "User already registered"));
        String email = r.p("email");
        if (email != null && byEmail(email) != null) return b.error(400, "validation", "Email already taken");
        User u = newUser(r.p("firstname"), r.p("lastname"), null, null, null, true);
        u.facebookid = fbId;
        u.email = email == null ? "" : email;
        u.dateOfBirth = r.p("birthdate");
        if (r.p("profileimageurl") != null) u.profileimageurl = r.p("profileimageurl");
        return b.ok(map("message", "User registered"));
    }

    private Reply login(Req r) {
        User u = byCredentials(r);
        if (u == null) {
            return b.json(401, map("status", "ERROR", "error", map("type", "auth", "message", "Wrong e-mail or password",
                    "data", map("conf_email_sent_previously", 0))));
        }
        return b.ok(map("userprofile", b.profile(u, startSession(u))));
    }

    private Reply register(Req r) {
        String first = r.p("firstname"), email = r.p("email"), phone = r.p("phonenumber"), pw = r.p("password");
        if (first == null || first.trim().length() < 2) return b.error(400, "validation", "Please enter your name");
        if (email == null || !EMAIL.matcher(email).matches()) return b.error(400, "validation", "Please enter a valid e-mail address");
        if (pw == null || pw.length() < 6 || pw.length() > 100) return b.error(400, "validation", "The password must have 6 to 100 characters");
        if (phone == null || !PHONE.matcher(phone).matches()) return b.error(400, "validation", PHONE_ERROR);
        if (byEmail(email) != null) return b.error(400, "validation", "Email already taken");
        for (User o : b.users.values()) if (phone.equals(o.phonenumber)) return b.error(400, "validation", PHONE_ERROR);
        User u = newUser(first.trim(), r.p("lastname"), email, phone, pw, false);
        return b.ok(map("message", "Registered. A PIN was sent to " + phone, "userprofile", b.profile(u, startSession(u))));
    }

    private Reply logout(Req r) {
        User u = b.auth(r);
        if (u != null) b.sessions.remove(r.token);
        return b.ok(null);
    }

    private void sendPin(User u) {
        u.pin = String.format("%04d", b.random.nextInt(10000));
        long now = System.currentTimeMillis() / 1000;
        if (now - u.smsWindowStart >= 3600) {
            u.smsWindowStart = now;
            u.smsCount = 0;
        }
        u.smsCount++;
        b.sendMessage(u, "sms_pin", u.phonenumber, u.pin, "Your Sell It PIN is " + u.pin);
    }

    void sendConfirmation(User u) {
        b.emailTokens.values().removeIf(x -> x == u);
        String token = b.newToken();
        b.emailTokens.put(token, u);
        b.sendMessage(u, "email_confirmation", u.email, token,
                "Please confirm your e-mail address: " + Backend.APP_SCHEME + "://token/" + token);
    }

    private Reply confirmPin(User u, Req r) {
        String pin = r.p("confpin"), phone = r.p("phonenumber");
        if (phone != null && !phone.equals(u.phonenumber)) return b.error(400, "validation", PHONE_ERROR);
        if (u.pin == null || !u.pin.equals(pin)) return b.error(400, "pin", "Wrong PIN");
        u.pin = null;
        u.phonenumber_confirmed = 1;
        for (Backend.Item it : b.items.values()) {
            if (it.sellerid == u.id && "invisible".equals(it.status)) it.status = "active";
        }
        return b.ok(map("message", "Phone number confirmed"));
    }

    private Reply resendSms(User u) {
        long now = System.currentTimeMillis() / 1000;
        if (u.phonenumber.isEmpty()) return b.error(400, "validation", PHONE_ERROR);
        if (now - u.smsWindowStart < 3600 && u.smsCount >= SMS_PER_HOUR) {
            u.blocked_to_send_sms_till = u.smsWindowStart + 3600;
            return b.ok(map("message_sent", false, "blocked_to_send_sms_till", u.blocked_to_send_sms_till));
        }
        u.blocked_to_send_sms_till = 0;
        sendPin(u);
        return b.ok(map("message_sent", true));
    }

    private Reply blockStatus(User u) {
        int posted = 0, chats = 0;
        for (Backend.Item it : b.items.values()) if (it.sellerid == u.id) posted++;
        for (ChatApi.Conversation c : b.chatApi.conversations.values()) if (c.startedBy == u.id) chats++;
        boolean open = u.email_confirmed == 1;
        return b.ok(map("block_statuses", map(
                "blocked_to_post_items", status(open || posted < UNCONFIRMED_LIMIT),
                "blocked_to_make_offers", status(open || chats < UNCONFIRMED_LIMIT))));
    }

    private static Object status(boolean allowed) {
        return allowed ? map("status", 0, "reason", "") : map("status", 1, "reason", "Please confirm your e-mail address");
    }

    private Reply changeEmail(User u, Req r) {
        String email = r.p("email");
        if (email == null || !EMAIL.matcher(email).matches()) return b.error(400, "validation", "Please enter a valid e-mail address");
        User other = byEmail(email);
        if (other != null && other != u) return b.error(400, "validation", "Email already taken");
        u.email = email;
        u.email_confirmed = 0;
        sendConfirmation(u);
        return b.ok(map("message", "Confirmation e-mail sent"));
    }

    private Reply resendConfirmEmail(Req r) {
        User u = byCredentials(r);
        if (u == null) return b.error(401, "auth", "Wrong e-mail or password");
        if (u.email_confirmed == 1) return b.error(400, "validation", "E-mail already confirmed");
        sendConfirmation(u);
        return b.ok(map("message", "Confirmation e-mail sent"));
    }

    private Reply listProfileImage(Req r) {
        List<Object> list = new ArrayList<>();
        for (long id : Backend.ids(r.p("userids"))) {
            User u = b.users.get(id);
            list.add(map("id", id, "name", u == null ? "" : u.firstname, "profileimageurl", u == null ? "" : u.profileimageurl));
        }
        return b.ok(map("imageslist", list));
    }

    private Reply setPicture(User u, Req r) {
        if (r.files.isEmpty()) return b.error(400, "validation", "No image");
        Backend.Part p = r.files.get(0);
        u.profileimageurl = b.tlsBaseUrl() + b.storeImage(p.data, Backend.extension(p.fileName)).url.substring(b.baseUrl().length());
        return b.ok(map("profileimageurl", u.profileimageurl));
    }

    private Reply ticket(Req r) {
        String body = r.p("body");
        if (body == null || body.trim().isEmpty()) return b.error(400, "validation", "Please write a message");
        User u = b.auth(r);
        Ticket t = new Ticket();
        t.id = b.tickets.size() + 1;
        t.userId = u == null ? 0 : u.id;
        t.subject = r.p("subject");
        t.body = body;
        t.name = r.p("name");
        t.email = r.p("email");
        b.tickets.add(t);
        return b.ok(map("ticketid", t.id));
    }
}
