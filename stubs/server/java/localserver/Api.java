/*
 * Serves the requests a LocalServer passes in, all under one lock: call, file and page are
 * synchronized on this object, so each request runs against the maps of users, sessions, tokens,
 * invitations and files without interleaving. call reads the body as JSON, or as the "json" part
 * of a multipart body, takes the path's last name (after /v02/, else its final segment), hands
 * /host/ paths to host and every other name to its handler, and answers HTTP 200 with that
 * handler's status, a failure included; only an unparsable body (400) and an unknown name (404)
 * change the code. The constructor needs the data directory's regions.json, organizations.json,
 * users.json and app.json, plus the app's countries.json and keys.xml; it throws IOException when
 * identifier_key is missing or a region's web or api domain is not in hosts. It also fills each
 * template field's missing flags and length bounds, so later handlers can read them without
 * checking first.
 */
package localserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * LOCAL STAND-IN for the app's backend: the API of {@link LocalServer}, on in-memory state.
 *
 * Paths end in v02/&lt;name&gt; (under /api/app/idee/ on the region hosts, under /api/ on
 * api-global.example and api-global.service.example). Bodies are JSON, or multipart with a "json"
 * part (issue-card, authenticate-user, update-user). Answers carry "status" ("success" or
 * "failure") and, on failure, "error-code" and "error-message". A request that needs a signed-in
 * user sends user-token and device-token; unknown ones answer SB401, the code the app treats as
 * "this device is no longer linked".
 *
 * Sign-in: check-user (an e-mail, phone or link token) opens a session and returns its auth-token;
 * authenticate-user (or authenticate, for actions of a signed-in user) sends a six-digit one-time
 * code to the user's address; verify-user checks the code and hands out user-token and device-token
 * (creating the user on the first sign-in), or performs the pending action.
 *
 * Answers carry the names the app's models read: cards as app.card.Card (card-template-id, iid,
 * organization, card-fields with field-key / field-label / field-type / field-value, card-design,
 * media, ...), devices as app.card.Device, inbox messages as app.inbox.InboxMessage.
 *
 * The host's part (POST /host/&lt;action&gt; with a JSON body, on any of the server's hosts): what an
 * organisation or the app's backend does and no screen of the app asks for; tests set up state
 * with it (LocalServerRule.host).
 *   issue-card  {"email", "template-id", "fields": {"primary-1": "Dana Quill", ...}}: the template's
 *               organisation issues a card, with the template's media, to the user with that e-mail
 *               (the account is made if there is none); answers the card as "data".
 *   invite      {"email", "template-id"}: the organisation invites that address to get a card;
 *               answers the invitation as "data".
 *   message     {"email", "title", "message", and optionally "redirect-url", "media",
 *               "view-url-option", "message-category"}: a message in the user's inbox, pushed to
 *               each of the user's devices registered for push (register-user-device) as an outbox
 *               line "push to <notification token>: <title>"; answers it.
 *   identity-request {"email", "template-id", and optionally "topic", "request", "requested"}: the
 *               template's organisation asks that user for identity data; answers the signed request
 *               (the QR code's payload) as data.jwt. The app's answer comes to v02/identity-answer.
 */
final class Api {

    interface Mailer {
        void deliver(String channel, String to, String text);
    }

    static final class Result {
        final int httpCode;
        final String body;

        Result(int httpCode, String body) {
            this.httpCode = httpCode;
            this.body = body;
        }
    }

    static final class StoredFile {
        final String type;
        final byte[] bytes;

        StoredFile(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    static final class Device {
        String deviceId, deviceToken, model, make, os, notificationToken, registeredAt;
    }

    static final class User {
        String id, userToken, email, phone, firstName = "", lastName = "", gender = "", dob = "",
                street = "", city = "", zip = "", state = "", country = "", photo = "", region, createdAt;
        final List<String> alternateEmails = new ArrayList<>();
        final List<String> regions = new ArrayList<>();
        final Map<String, Device> devices = new LinkedHashMap<>();
        final List<JsonObject> cards = new ArrayList<>();
        final List<JsonObject> messages = new ArrayList<>();
        /** Cards being requested or updated, by card id, until their confirm-update. */
        final Map<String, JsonObject> drafts = new LinkedHashMap<>();

        String fullName() {
            return (firstName + " " + lastName).trim();
        }
    }

    /** A sign-in or an action waiting for its one-time code. */
    static final class Session {
        String authToken, identifier, channel, action, value, code, userId, region;
        long codeExpiry;
        int resendsLeft = 5, triesLeft = 5;
        boolean verified;
        JsonObject profile;
        StoredFile photo;
    }

    private static final long CODE_LIFETIME_MS = 10 * 60 * 1000;
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Pattern PHONE = Pattern.compile("^\\+?[0-9 ()-]{6,20}$");
    /** The category of the inbox the app shows (NotificationType.PAYLOAD_MESSAGE_INBOX). */
    private static final String INBOX = "message-inbox";

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Mailer mailer;
    private final JsonArray regions;
    private final JsonArray organizations;
    /** The app's countries (its assets' countries.json): a phone is answered as its country and the number after the dial code. */
    private final JsonArray countries;
    private final JsonObject app;
    /** Card-request tokens (get-api-token, initialize) and the user id / template id each is for. */
    private final Map<String, String> apiTokens = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private final List<JsonObject> invitations = new ArrayList<>();
    private final Map<String, String> ssoTokens = new LinkedHashMap<>();
    /** The invitation links' tokens and the invitation id each is for; the key that signs them. */
    private final Map<String, String> invitationTokens = new LinkedHashMap<>();
    private final byte[] tokenKey = new byte[32];
    /** The key the app encrypts identifiers with: its R.string.identifier_key (res/values/keys.xml). */
    private final SecretKeySpec identifierKey;

    Api(File dataDir, File appResources, List<String> hosts, Mailer mailer) throws IOException {
        this.mailer = mailer;
        random.nextBytes(tokenKey);
        this.regions = JsonParser.parseString(read(new File(dataDir, "regions.json"))).getAsJsonArray();
        this.organizations = JsonParser.parseString(read(new File(dataDir, "organizations.json"))).getAsJsonArray();
        this.countries = JsonParser.parseString(read(new File(appResources.getParentFile(), "assets/countries.json"))).getAsJsonArray();
        Matcher key = Pattern.compile("name=\"identifier_key\"[^>]*>([^<]+)<").matcher(read(new File(appResources, "values/keys.xml")));
        if (!key.find()) throw new IOException("no identifier_key in " + appResources + "/values/keys.xml");
        this.identifierKey = new SecretKeySpec(Base64.getDecoder().decode(key.group(1).trim()), "AES");
        // accounts that exist before the app first signs in (each in its region)
        for (JsonElement u : JsonParser.parseString(read(new File(dataDir, "users.json"))).getAsJsonArray()) {
            applyProfile(newUser(str(u.getAsJsonObject(), "email"), null, str(u.getAsJsonObject(), "region")), u.getAsJsonObject());
        }
        this.app = JsonParser.parseString(read(new File(dataDir, "app.json"))).getAsJsonObject();
        // a template field states only what differs from an editable, visible, optional text field
        for (JsonElement o : organizations) {
            for (JsonElement t : o.getAsJsonObject().getAsJsonArray("cards")) {
                for (JsonElement f : t.getAsJsonObject().getAsJsonArray("fields")) {
                    JsonObject fo = f.getAsJsonObject();
                    for (String k : new String[]{"field-required", "field-editable", "field-visible", "field-value-visible"}) {
                        if (!fo.has(k)) fo.addProperty(k, !k.equals("field-required"));
                    }
                    if (!fo.has("field-max-length")) fo.addProperty("field-max-length", 100);
                    if (!fo.has("field-min-length")) fo.addProperty("field-min-length", 0);
                }
            }
        }
        for (JsonElement r : regions) {
            JsonObject d = r.getAsJsonObject().getAsJsonObject("domains");
            for (String k : new String[]{"web", "api"}) {
                if (!hosts.contains(d.get(k).getAsString())) {
                    throw new IOException("region domain " + d.get(k).getAsString() + " is missing from the hosts file");
                }
            }
        }
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    synchronized StoredFile file(String id) {
        return files.get(id);
    }

    synchronized Result call(String host, String path, String contentType, byte[] body) {
        JsonObject req;
        Multipart parts = null;
        try {
            if (contentType != null && contentType.startsWith("multipart/")) {
                parts = Multipart.parse(contentType, body);
                Multipart.Part json = parts.get("json");
                req = json == null ? new JsonObject() : JsonParser.parseString(json.text()).getAsJsonObject();
            } else {
                String text = new String(body, StandardCharsets.UTF_8).trim();
                req = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            }
        } catch (RuntimeException e) {
            return new Result(400, gson.toJson(fail("E400", "Malformed request body")));
        }
        int at = path.indexOf("/v02/");
        String name = at >= 0 ? path.substring(at + 5) : path.replaceAll("^.*/", "");
        String hostRegion = regionOfHost(host);
        JsonObject answer;
        if (path.startsWith("/host/")) return new Result(200, gson.toJson(host(name, req)));
        switch (name) {
            case "check-user": answer = checkUser(req, hostRegion); break;
            case "authenticate-user": answer = authenticateUser(req, parts); break;
            case "verify-user": answer = verifyUser(req, hostRegion); break;
            case "auto-register": answer = autoRegister(req, hostRegion); break;
            case "authenticate": answer = secureAction(req); break;
            case "logout": answer = logout(req); break;
            case "get-regions": answer = getRegions(req); break;
            case "select-region": answer = selectRegion(req); break;
            case "register-regions": answer = registerRegions(req); break;
            case "get-region-meta": answer = regionMeta(req); break;
            case "sync-user-data": answer = syncUserData(req, host); break;
            case "register-user-device": answer = registerUserDevice(req); break;
            case "refresh-tokens": answer = refreshTokens(req); break;
            case "activate-cards-with-token": answer = activateCardsWithToken(req); break;
            case "organizations": answer = searchOrganizations(req); break;
            case "get-organization": answer = getOrganization(req); break;
            case "issue-card": answer = issueCard(req, parts, host); break;
            case "update-user": answer = updateUser(req, parts, host); break;
            case "get-lanle-ria": answer = invitations(req); break;
            case "update-lanle-ria": answer = updateInvitation(req); break;
            case "identity-answer": answer = identityAnswer(req); break;
            case "fetch-detail": answer = messages(req); break;
            case "fetch-meta-data": answer = messageMeta(req); break;
            case "update-notification-status": answer = updateMessageStatus(req); break;
            case "get-card-info": answer = cardInfo(req); break;
            case "get-api-token": answer = apiToken(req); break;
            default:
                return new Result(404, gson.toJson(fail("E404", "No such API: " + name)));
        }
        return new Result(200, gson.toJson(answer));
    }

    // ---- sign-in -------------------------------------------------------------------------

    private JsonObject checkUser(JsonObject req, String hostRegion) {
        String type = str(req, "identifier-type").toLowerCase(Locale.ROOT);
        String identifier = str(req, "identifier").trim();
        if (type.equals("token")) {
            JsonObject inv = invitationByToken(identifier);
            String ssoEmail = ssoTokens.get(identifier);
            if (inv == null && ssoEmail == null) return fail("E101", "The link is not valid any more");
            identifier = inv != null ? str(inv, "invitation-email") : ssoEmail;
            type = "email";
        }
        if (type.isEmpty()) type = identifier.contains("@") ? "email" : "phone";
        if (type.equals("email") ? !EMAIL.matcher(identifier).matches() : !PHONE.matcher(identifier).matches()) {
            return fail("E102", "Please enter a valid " + (type.equals("email") ? "e-mail address" : "phone number"));
        }
        identifier = normalize(identifier);
        User user = type.equals("email") ? userByEmail(identifier) : userByPhone(identifier);
        Session s = new Session();
        s.authToken = newToken("at");
        s.identifier = identifier;
        s.channel = type.equals("email") ? "mail" : "text";
        s.userId = user == null ? null : user.id;
        s.region = firstNonEmpty(str(req, "region"), hostRegion);
        sessions.put(s.authToken, s);

        JsonObject data = new JsonObject();
        data.addProperty("registered", String.valueOf(user != null));
        data.addProperty("credentials", user == null ? "0" : String.valueOf((user.phone != null ? 1 : 0) + 1 + user.alternateEmails.size()));
        data.addProperty("cards", user == null ? "0" : String.valueOf(user.cards.size()));
        data.addProperty("photo", user == null ? "" : user.photo);
        data.addProperty("name", user == null ? "" : user.fullName());
        data.addProperty("auth-token", s.authToken);
        JsonObject ok = ok();
        ok.add("data", data);
        // the session has no checked code yet: an action of a signed-in user on it (authenticate) needs one first
        ok.addProperty("integrity-required", true);
        return ok;
    }

    private JsonObject authenticateUser(JsonObject req, Multipart parts) {
        Session s = sessions.get(str(req, "auth-token"));
        if (s == null) return fail("E201", "The sign-in has expired. Please start again");
        if (s.code != null && s.resendsLeft <= 0) return fail("E204", "Too many codes were requested. Please start again");
        String action = str(req, "action");
        s.action = action.isEmpty() ? (s.userId == null ? "register" : "restore") : action;
        if (req.has("user-auth-data") && req.get("user-auth-data").isJsonObject()) {
            s.profile = req.getAsJsonObject("user-auth-data");
        }
        if (parts != null && parts.get("photo") != null) {
            Multipart.Part p = parts.get("photo");
            s.photo = new StoredFile(p.contentType == null ? "image/jpeg" : p.contentType, p.bytes);
        }
        if (s.code != null) s.resendsLeft--;
        sendCode(s, s.identifier, s.channel);
        JsonObject ok = ok();
        ok.addProperty("auth-token", s.authToken);
        ok.addProperty("otp-expiration-timestamp", iso(s.codeExpiry));
        ok.addProperty("resend-otp-max-attempts", 5);
        ok.addProperty("resend-opt-attempts-left", s.resendsLeft);
        return ok;
    }

    private void sendCode(Session s, String to, String channel) {
        s.code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        s.codeExpiry = System.currentTimeMillis() + CODE_LIFETIME_MS;
        s.triesLeft = 5;
        s.verified = false;
        mailer.deliver(channel, to, "Your verification code is " + s.code + " (" + s.action + ")");
    }

    private JsonObject verifyUser(JsonObject req, String hostRegion) {
        Session s = sessions.get(str(req, "auth-token"));
        if (s == null) return fail("E201", "The sign-in has expired. Please start again");
        String code = str(req, "code");
        if (s.verified && code.isEmpty()) {
            // a session whose code was already checked may carry out one follow-up action
            String action = str(req, "action");
            if (action.isEmpty()) return fail("E202", "Please enter the verification code");
            User user = userBySession(req);
            if (user == null) return fail("SB401", "This device is no longer linked to your account");
            s.action = action;
            s.value = s.identifier;
            String problem = perform(user, s);
            sessions.remove(s.authToken);
            return problem == null ? tokens(user, findDevice(user, str(req, "device-token")), s.action) : fail("E205", problem);
        }
        if (s.code == null) return fail("E202", "No code was sent for this sign-in");
        if (System.currentTimeMillis() > s.codeExpiry || s.triesLeft <= 0) {
            return fail("E203", "The verification code has expired. Please ask for a new one");
        }
        if (!s.code.equals(code.trim())) {
            s.triesLeft--;
            JsonObject f = fail("E202", "The verification code is not correct");
            f.addProperty("validation-tries-left", s.triesLeft);
            return f;
        }
        s.verified = true;
        s.code = null;
        User user = s.userId == null ? null : users.get(s.userId);
        if (user != null && isAccountAction(s.action)) {
            String problem = perform(user, s);
            if (problem != null) return fail("E205", problem);
            return tokens(user, findDevice(user, str(req, "device-token")), s.action);
        }
        if (user == null) {
            user = newUser(s.channel.equals("mail") ? s.identifier : null, s.channel.equals("text") ? s.identifier : null,
                    firstNonEmpty(s.region, hostRegion));
            if (s.profile != null) applyProfile(user, s.profile);
            if (s.photo != null) user.photo = storeFile(s.photo, "api-" + user.region.toLowerCase(Locale.ROOT) + ".idcard.example");
            addMessage(user, "Welcome", "Your account is ready. Add your first card from the dashboard.");
        }
        Device device = linkDevice(user, req);
        return tokens(user, device, s.action);
    }

    private JsonObject tokens(User user, Device device, String action) {
        JsonObject ok = ok();
        ok.addProperty("action", action);
        ok.addProperty("message", "Done: " + action);
        ok.addProperty("user-token", user.userToken);
        ok.addProperty("device-token", device == null ? "" : device.deviceToken);
        ok.addProperty("email", user.email == null ? "" : user.email);
        ok.addProperty("region", user.region);
        return ok;
    }

    private JsonObject autoRegister(JsonObject req, String hostRegion) {
        String idToken = str(req, "id-token");
        String email = claimOfIdToken(idToken, "email");
        if (email == null) email = ssoTokens.get(idToken);
        if (email == null && invitationByToken(idToken) != null) email = str(invitationByToken(idToken), "invitation-email");
        if (email == null || !EMAIL.matcher(email).matches()) return fail("E106", "The sign-in token carries no e-mail address");
        email = normalize(email);
        User user = userByEmail(email);
        boolean created = user == null;
        if (created) {
            user = newUser(email, null, firstNonEmpty(str(req, "country-code").isEmpty() ? "" : regionOfCountry(str(req, "country-code")), hostRegion));
            addMessage(user, "Welcome", "Your account is ready. Add your first card from the dashboard.");
        }
        if (user.firstName.isEmpty()) user.firstName = str(req, "first-name");
        if (user.lastName.isEmpty()) user.lastName = str(req, "last-name");
        if (user.dob.isEmpty()) user.dob = str(req, "date-of-birth");
        ssoTokens.put(idToken, email);
        Device device = linkDevice(user, req);
        JsonObject ok = tokens(user, device, created ? "register" : "restore");
        ok.addProperty("registered", String.valueOf(!created));
        ok.addProperty("provider", str(req, "provider"));
        return ok;
    }

    /** Secure actions of a signed-in user (unlink a card or device, change credentials): a code first. */
    private JsonObject secureAction(JsonObject req) {
        User user = userBySession(req);
        if (user == null) return fail("SB401", "This device is no longer linked to your account");
        String action = str(req, "action");
        if (!isAccountAction(action)) return fail("E206", "Unknown action: " + action);
        // the action goes on under the session check-user opened for the address or number (the app verifies with its auth-token)
        Session s = sessions.get(str(req, "auth-token"));
        if (s == null) {
            s = new Session();
            s.authToken = newToken("at");
            sessions.put(s.authToken, s);
        } else if (s.code != null) {
            if (s.resendsLeft <= 0) return fail("E204", "Too many codes were requested. Please start again");
            s.resendsLeft--;
        }
        s.userId = user.id;
        s.action = action;
        s.value = str(req, "value");
        s.region = user.region;
        // a new address is proven by a code sent to it; everything else by a code to the account's address
        if (action.equals("add-alternate-email") || action.equals("update-credential") && s.value.contains("@")) {
            s.identifier = normalize(s.value);
            s.channel = "mail";
        } else if (action.equals("add-credential") || action.equals("update-credential")) {
            s.identifier = normalize(s.value);
            s.channel = "text";
        } else {
            s.identifier = user.email != null ? user.email : user.phone;
            s.channel = user.email != null ? "mail" : "text";
        }
        if (action.equals("update-credential") && s.value.contains("@") && user.email != null) {
            // a new primary e-mail: a code to the old address and one to the new, verified together as "old:new"
            sendCode(s, user.email, "mail");
            String old = s.code;
            sendCode(s, s.identifier, s.channel);
            s.code = old + ":" + s.code;
        } else {
            sendCode(s, s.identifier, s.channel);
        }
        JsonObject ok = ok();
        ok.addProperty("auth-token", s.authToken);
        ok.addProperty("expiry-timestamp", iso(s.codeExpiry));
        ok.addProperty("message", "A verification code was sent to " + s.identifier);
        return ok;
    }

    private static boolean isAccountAction(String action) {
        switch (action == null ? "" : action) {
            case "unlink-card": case "unlink-device": case "add-credential": case "update-credential":
            case "unlink-credential": case "add-alternate-email": case "unlink-alternate-email":
                return true;
            default:
                return false;
        }
    }

    /** Carries out a verified account action; a reason on failure, else null. */
    private String perform(User user, Session s) {
        String v = s.value == null ? "" : s.value.trim();
        switch (s.action) {
            case "unlink-card":
                return user.cards.removeIf(c -> v.equals(str(c, "card-id"))) ? null : "No such card";
            case "unlink-device":
                return user.devices.values().removeIf(d -> v.equals(d.deviceId) || v.equals(d.deviceToken)) ? null : "No such device";
            case "add-credential":
            case "update-credential":
                if (v.contains("@")) {
                    if (userByEmail(normalize(v)) != null) return "This e-mail address belongs to an account";
                    user.email = normalize(v);
                } else {
                    if (userByPhone(normalize(v)) != null && !user.equals(userByPhone(normalize(v)))) return "This phone number belongs to an account";
                    user.phone = normalize(v);
                }
                return null;
            case "unlink-credential":
                if (user.phone == null) return "No phone number is linked";
                user.phone = null;
                return null;
            case "add-alternate-email":
                if (userByEmail(normalize(v)) != null) return "This e-mail address belongs to an account";
                user.alternateEmails.add(normalize(v));
                return null;
            case "unlink-alternate-email":
                return user.alternateEmails.remove(normalize(v)) ? null : "No such e-mail address";
            default:
                return "Unknown action";
        }
    }

    private JsonObject logout(JsonObject req) {
        User user = userBySession(req);
        if (user == null) return fail("SB401", "This device is no longer linked to your account");
        user.devices.remove(str(req, "device-token"));
        JsonObject ok = ok();
        ok.addProperty("message", "You are signed out");
        return ok;
    }

    // ---- regions -------------------------------------------------------------------------

    private JsonObject getRegions(JsonObject req) {
        String identifier = normalize(str(req, "identifier"));
        User user = identifier.isEmpty() ? null : identifier.contains("@") ? userByEmail(identifier) : userByPhone(identifier);
        JsonArray list = new JsonArray();
        // the identifier's own regions first, then the others
        for (int pass = 0; pass < 2; pass++) {
            for (JsonElement r : regions) {
                boolean own = user != null && user.regions.contains(str(r.getAsJsonObject(), "abbr"));
                if (own == (pass == 0)) list.add(r.deepCopy());
            }
        }
        JsonObject ok = ok();
        ok.add("regions", list);
        ok.addProperty("total-found", list.size());
        return ok;
    }

    /** For each region, the users among the given identifiers registered there, with their sign-up date. */
    private JsonObject selectRegion(JsonObject req) {
        List<String> ids = strings(req, "identifiers");
        JsonArray list = new JsonArray();
        for (JsonElement r : regions) {
            String abbr = str(r.getAsJsonObject(), "abbr");
            JsonArray found = new JsonArray();
            for (String id : ids) {
                User u = id.contains("@") ? userByEmail(normalize(id)) : userByPhone(normalize(id));
                if (u != null && u.regions.contains(abbr)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("email", u.email == null ? normalize(id) : u.email);
                    o.addProperty("date", u.createdAt);
                    found.add(o);
                }
            }
            if (found.size() > 0) {
                JsonObject o = new JsonObject();
                o.addProperty("abbr", abbr);
                o.addProperty("name", str(r.getAsJsonObject(), "name"));
                o.add("users", found);
                list.add(o);
            }
        }
        JsonObject ok = ok();
        ok.add("regions", list);
        return ok;
    }

    /** The regions where the user has an account; the identifier comes AES-GCM encrypted with the key shared with the app. */
    private JsonObject registerRegions(JsonObject req) {
        JsonObject auth = req.has("authentication") && req.get("authentication").isJsonObject() ? req.getAsJsonObject("authentication") : null;
        String identifier = auth == null ? null : decryptIdentifier(str(req, "identifier"), str(auth, "tag"));
        if (identifier == null || str(auth, "algorithm").isEmpty()) {
            JsonObject f = fail("E301", "The request is not signed");
            f.addProperty("code", "E301");
            f.addProperty("message", "The request is not signed");
            return f;
        }
        User u = identifier.contains("@") ? userByEmail(identifier) : userByPhone(identifier);
        JsonObject data = new JsonObject();
        data.addProperty("email", identifier);
        JsonArray regs = new JsonArray();
        if (u != null) for (String r : u.regions) regs.add(r);
        data.add("registered-regions", regs);
        JsonObject ok = ok();
        ok.addProperty("code", "");
        ok.addProperty("message", regs.size() + " region(s)");
        ok.add("data", data);
        return ok;
    }

    /** The identifier sealed by the app's EncryptionHelper ("iv+ciphertext" and the GCM tag, Base64), or null. */
    private String decryptIdentifier(String sealed, String tag) {
        try {
            byte[] ivBody = Base64.getDecoder().decode(sealed);
            byte[] t = Base64.getDecoder().decode(tag);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, identifierKey, new GCMParameterSpec(t.length * 8, ivBody, 0, 12));
            cipher.update(ivBody, 12, ivBody.length - 12);
            return normalize(new String(cipher.doFinal(t), StandardCharsets.UTF_8));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private JsonObject regionMeta(JsonObject req) {
        List<String> ids = strings(req, "identifiers");
        int limit = intOf(req, "limit", 50), offset = intOf(req, "offset", 0);
        JsonArray list = new JsonArray();
        int i = 0;
        for (JsonElement r : regions) {
            String abbr = str(r.getAsJsonObject(), "abbr");
            int usersThere = 0, cards = 0;
            for (String id : ids) {
                User u = id.contains("@") ? userByEmail(normalize(id)) : userByPhone(normalize(id));
                if (u != null && u.regions.contains(abbr)) {
                    usersThere++;
                    cards += u.cards.size();
                }
            }
            if (i++ < offset || list.size() >= limit) continue;
            JsonObject o = r.getAsJsonObject().deepCopy();
            o.addProperty("users", usersThere);
            o.addProperty("cards", cards);
            list.add(o);
        }
        JsonObject ok = ok();
        ok.add("regions", list);
        ok.addProperty("total-found", regions.size());
        return ok;
    }

    // ---- dashboard -----------------------------------------------------------------------

    private JsonObject syncUserData(JsonObject req, String host) {
        User user = userBySession(req);
        if (user == null) return fail("SB401", "This device is no longer linked to your account");
        JsonObject ok = ok();
        JsonObject app = this.app.deepCopy();
        app.addProperty("version", str(req, "app-version"));
        // an app older than the oldest version still served must update
        app.addProperty("force-update", compareVersions(str(req, "app-version"), str(app, "minimum-version")) < 0);
        app.remove("minimum-version");
        ok.add("app", app);
        ok.add("user", profileJson(user));
        JsonArray devices = new JsonArray();
        for (Device dv : user.devices.values()) devices.add(deviceJson(dv));
        ok.add("devices", devices);
        JsonArray cards = new JsonArray();
        for (JsonObject c : user.cards) cards.add(c.deepCopy());
        ok.add("cards", cards);
        return ok;
    }

    private JsonObject registerUserDevice(JsonObject req) {
        User user = userBySession(req);
        if (user == null) return fail("SB401", "This device is no longer linked to your account");
        Device d = findDevice(user, str(req, "device-token"));
        String push = str(req, "device-notification-token");
        if (push.isEmpty()) return fail("E401", "No notification token");
        d.notificationToken = push;
        JsonObject ok = ok();
        ok.addProperty("code", "");
        ok.add("device", deviceJson(d));
        return ok;
    }

    /** One of the user's cards, by its card id: its design with the card's details (app.card.CardInfo). */
    private JsonObject cardInfo(JsonObject req) {
        User user = userBySession(req);
        if (user == null) return fail("SB401", "This device is no longer linked to your account");
        JsonObject c = cardById(user, str(req, "card-id"));
        if (c == null) return fail("E404", "No such card");
        JsonObject info = c.has("card-design") ? c.getAsJsonObject("card-design").deepCopy() : new JsonObject();
        for (String k : new String[]{"card-id", "card-name", "card-title", "feedback-url", "terms-url", "issuance-type",
                "barcode-type", "card-type", "card-fields", "contacts", "support-details"}) {
            if (c.has(k)) info.add(k, c.get(k).deepCopy());
        }
        info.addProperty("template-id", str(c, "card-template-id"));
        info.addProperty("organization-name", str(c, "organization"));
        info.addProperty("editable", Boolean.parseBoolean(str(c, "editable")));
        info.addProperty("signature-required", info.has("signature") && info.get("signature").getAsBoolean());
        JsonObject ok = ok();
        ok.add("card-info", info);
        return ok;
    }

    /** A token that lets the signed-in user request a card of an organisation's template (checked by issue-card). */
    private JsonObject apiToken(JsonObject req) {
        User user = userBySession(req);
        if (user == null) return fail("SB401", "This device is no longer linked to your account");
        String[] template = templateOf(str(req, "template-id"));
        if (template == null || !template[0].equals(str(req, "institution-id"))) return fail("E602", "No such card template");
        JsonObject ok = ok();
        ok.addProperty("token", newApiToken(user, template[1]));
        return ok;
    }

    private String newApiToken(User user, String templateId) {
        String token = newToken("api");
        apiTokens.put(token, (user == null ? "" : user.id) + "/" + templateId);
        return token;
    }

    /** Single sign-on tokens of cards: each known one is swapped for a fresh one. */
    private JsonObject refreshTokens(JsonObject req) {
        User user = userBySession(req);
        if (user == null) return fail("SB401", "This device is no longer linked to your account");
        JsonArray data = new JsonArray();
        for (String t : strings(req, "tokens")) {
            JsonObject o = new JsonObject();
            // the organisation the token signs in to: its card's, else the token's own claim
            JsonObject card = cardWithToken(user, t);
            String iid = card != null ? str(card, "iid") : firstNonEmpty(claimOfIdToken(t, "iid"), "");
            String email = ssoTokens.remove(t);
            if (email == null) {
                o.addProperty("token", t);
                o.addProperty("code", "INVALID");
                o.addProperty("retry-interval", 3600);
            } else {
                // the fresh token is a JWT as an identity provider's is: e-mail, organisation, expiry
                JsonObject claims = new JsonObject();
                claims.addProperty("email", email);
                claims.addProperty("iid", iid);
                claims.addProperty("exp", System.currentTimeMillis() / 1000 + 3600);
                String fresh = signedToken(claims);
                ssoTokens.put(fresh, email);
                for (JsonObject c : user.cards) if (t.equals(str(c, "sso-token"))) c.addProperty("sso-token", fresh);
                o.addProperty("token", fresh);
                o.addProperty("email", email);
                o.addProperty("code", "OK");
                o.addProperty("retry-interval", 3600);
            }
            o.addProperty("institution-id", iid);
            data.add(o);
        }
        JsonObject ok = ok();
        ok.add("data", data);
        return ok;
    }

    private JsonObject activateCardsWithToken(JsonObject req) {
        User user = userBySession(req);
        if (user == null) return fail("SB401", "This device is no longer linked to your account");
        String token = str(req, "token");
        String email = ssoTokens.get(token);
        if (email == null) return fail("E501", "The sign-in token is not valid");
        JsonObject card = cardById(user, str(req, "card-id"));
        if (card == null) return fail("E502", "No such card");
        card.addProperty("sso-token", token);
        card.addProperty("source", str(req, "source"));
        card.addProperty("status", "active");
        JsonObject ok = ok();
        ok.addProperty("email", email);
        ok.addProperty("token", token);
        ok.addProperty("card-id", str(card, "card-id"));
        return ok;
    }

    // ---- organisations and cards ---------------------------------------------------------

    private JsonObject searchOrganizations(JsonObject req) {
        String keyword = str(req, "keyword").toLowerCase(Locale.ROOT);
        JsonObject criteria = req.has("criteria") && req.get("criteria").isJsonObject() ? req.getAsJsonObject("criteria") : new JsonObject();
        Map<String, String> filters = new LinkedHashMap<>();
        for (String k : new String[]{"type", "city", "state", "zip-code", "category", "country"}) {
            String v = firstNonEmpty(str(req, k.equals("type") ? "organization-type" : k), str(criteria, k));
            if (!v.isEmpty()) filters.put(k, v.toLowerCase(Locale.ROOT));
        }
        List<JsonObject> hits = new ArrayList<>();
        for (JsonElement e : organizations) {
            JsonObject o = e.getAsJsonObject();
            boolean match = keyword.isEmpty() || str(o, "name").toLowerCase(Locale.ROOT).contains(keyword)
                    || str(o, "description").toLowerCase(Locale.ROOT).contains(keyword);
            for (Map.Entry<String, String> f : filters.entrySet()) {
                if (!str(o, f.getKey()).toLowerCase(Locale.ROOT).equals(f.getValue())) match = false;
            }
            if (criteria.has("login-required") && !criteria.get("login-required").isJsonNull()
                    && criteria.get("login-required").getAsBoolean() != o.get("login-required").getAsBoolean()) match = false;
            if (!str(criteria, "domain").isEmpty() && !str(criteria, "domain").equalsIgnoreCase(str(o, "email-domain"))) match = false;
            if (match) hits.add(o);
        }
        if ("desc".equalsIgnoreCase(str(req, "sort-order"))) {
            hits.sort((a, b) -> str(b, "name").compareToIgnoreCase(str(a, "name")));
        } else {
            hits.sort((a, b) -> str(a, "name").compareToIgnoreCase(str(b, "name")));
        }
        // as the app sends them: page-number is how many to answer ("10"), page-size how many it
        // has already shown ("0", then the length of its list)
        int count = Math.max(1, intOf(req, "page-number", 10));
        int from = Math.max(0, intOf(req, "page-size", 0));
        JsonArray list = new JsonArray();
        for (int i = from; i < hits.size() && i < from + count; i++) list.add(hits.get(i).deepCopy());
        JsonObject ok = ok();
        ok.add("organizations", list);
        ok.addProperty("total-found", hits.size());
        ok.addProperty("page-number", from / count + 1);
        return ok;
    }

    /**
     * An organisation; a template-id (a link's card) answers it with that card alone, which carries
     * a card-request token (api-token) for a signed-in user.
     */
    private JsonObject getOrganization(JsonObject req) {
        JsonObject o = organization(str(req, "organization-id"));
        if (o == null) return fail("E601", "No such organisation");
        o = o.deepCopy();
        if (!str(req, "template-id").isEmpty()) {
            JsonObject tpl = templateObject(o, str(req, "template-id"));
            if (tpl == null) return fail("E602", "No such card template");
            // signed out (a link's card before its sign-in), the card-request token names the template alone
            tpl.addProperty("api-token", newApiToken(userBySession(req), str(tpl, "template-id")));
            JsonArray cards = new JsonArray();
            cards.add(tpl);
            o.add("cards", cards);
        }
        JsonObject ok = ok();
        ok.add("organization", o);
        return ok;
    }

    /**
     * A card's request or update, one workflow step (action) at a time, as the app's card form
     * takes them:
     *   initialize         template-id: the template as a card, with its form and a card-request
     *                      token (api-token), and the steps (check-card-exists first for a card the
     *                      organisation issues, else create-card); token (or card-id): that card of
     *                      the user, and the steps to update it.
     *   create-card        template-id, api-token, fields: the required fields checked, the card is
     *                      kept under a new card id until its confirm-update.
     *   update-card        card-id (or token), fields: the same for one of the user's cards; with neither, as
     *                      create-card (an invitation's form, titled Edit card, sends its new card so).
     *   upload-photo       token or card-id, and the part "thumb": the card's picture.
     *   check-card-exists  template-id: the user's card of that template, to be confirmed.
     *   confirm-update     token or card-id: the card is issued, or the user's card updated.
     * Each answer carries next-step and the card as "data".
     */
    private JsonObject issueCard(JsonObject req, Multipart parts, String host) {
        User user = userBySession(req);
        if (user == null) return fail("SB401", "This device is no longer linked to your account");
        String action = str(req, "action");
        String cardRef = firstNonEmpty(str(req, "card-id"), str(req, "token"));
        JsonObject card = cardRef.isEmpty() ? null : user.drafts.containsKey(cardRef) ? user.drafts.get(cardRef) : cardById(user, cardRef);
        if (!cardRef.isEmpty() && card == null) return fail("E502", "No such card");
        // a link's card names its template by the card-request token get-organization gave it
        String templateId = apiTokens.containsKey(str(req, "template-id")) ? apiTokens.get(str(req, "template-id")).replaceAll("^.*/", "") : str(req, "template-id");
        String[] template = templateOf(card != null ? str(card, "card-template-id") : templateId);
        if (template == null) return fail("E602", "No such card template");
        JsonObject org = organization(template[0]);
        JsonObject tpl = templateObject(org, template[1]);
        switch (action) {
            case "initialize": {
                JsonObject data = card != null ? card.deepCopy() : newCard(org, tpl);
                if (card == null) data.addProperty("api-token", newApiToken(user, template[1]));
                JsonArray steps = new JsonArray();
                // a card the organisation issues (or one behind its single sign-on) is looked up first
                boolean issuedByOrganisation = str(tpl, "issuance-type").equals("institution-issued") || tpl.has("auth-info");
                steps.add(card != null ? "update-card" : issuedByOrganisation ? "check-card-exists" : "create-card");
                if (field(data, "thumb") != null) steps.add("upload-photo");
                steps.add("confirm-update");
                JsonObject ok = cardAnswer(data, action, "");
                ok.add("workflow-steps", steps);
                ok.add("flags", steps.deepCopy());
                return ok;
            }
            case "check-card-exists":
                for (JsonObject c : user.cards) {
                    if (str(c, "card-template-id").equals(template[1])) return cardAnswer(draftOf(user, c), action, "confirm-update");
                }
                return fail("E605", "You have no " + str(tpl, "card-name") + " yet");
            case "create-card":
            case "update-card": {
                // no card yet: a new one (an invitation's form sends it as update-card) under the api-token initialize gave
                if (card == null) {
                    if (!(user.id + "/" + template[1]).equals(apiTokens.get(str(req, "api-token")))) {
                        return fail("E606", "This card request has expired. Please start again");
                    }
                    if (tpl.getAsJsonObject("installation").get("invite-only").getAsBoolean() && invitationFor(user, template[1]) == null) {
                        return fail("E603", "This card is issued on invitation only");
                    }
                    card = newCard(org, tpl);
                    card.addProperty("card-id", String.valueOf(100000 + nextCardNumber()));
                    card.addProperty("api-token", str(req, "api-token"));
                    user.drafts.put(str(card, "card-id"), card);
                }
                JsonObject draft = draftOf(user, card);
                if (req.has("fields") && req.get("fields").isJsonArray()) {
                    for (JsonElement f : req.getAsJsonArray("fields")) {
                        JsonObject given = f.getAsJsonObject();
                        JsonObject target = field(draft, str(given, "key"));
                        if (target != null && !str(target, "field-type").equals("picture") && target.get("field-editable").getAsBoolean()) {
                            target.addProperty("field-value", fieldValue(target, str(given, "value").trim()));
                        }
                    }
                }
                JsonObject problem = missingFields(draft, false);
                return problem != null ? problem : cardAnswer(draft, action, field(draft, "thumb") != null ? "upload-photo" : "confirm-update");
            }
            case "upload-photo": {
                if (card == null) return fail("E502", "No such card");
                JsonObject draft = draftOf(user, card);
                Multipart.Part thumb = parts == null ? null : parts.get("thumb");
                if (thumb != null && field(draft, "thumb") != null) {
                    field(draft, "thumb").addProperty("field-value", storeFile(new StoredFile("image/jpeg", thumb.bytes), host));
                }
                return cardAnswer(draft, action, "confirm-update");
            }
            case "confirm-update": {
                if (card == null || !user.drafts.containsKey(cardRef)) return fail("E502", "Nothing to confirm for this card");
                JsonObject problem = missingFields(card, true);
                if (problem != null) return problem;
                user.drafts.remove(cardRef);
                JsonObject stored = cardById(user, cardRef);
                if (stored == null) {
                    stored = issue(user, card, org, tpl);
                } else {
                    stored.add("card-fields", card.get("card-fields"));
                    stored.addProperty("last-update", iso(System.currentTimeMillis()));
                }
                return cardAnswer(stored.deepCopy(), action, "");
            }
            default:
                return fail("E607", "Unknown step: " + action);
        }
    }

    /** A template as a card of its organisation, in the app's names (app.card.Card), its form empty. */
    private static JsonObject newCard(JsonObject org, JsonObject tpl) {
        JsonObject c = new JsonObject();
        c.addProperty("card-template-id", str(tpl, "template-id"));
        c.addProperty("iid", str(org, "institution-id"));
        c.addProperty("card-name", str(tpl, "card-name"));
        c.addProperty("card-type", str(tpl, "type"));
        c.addProperty("organization", str(org, "name"));
        // the title over the card's details, its institution (CardInfoFragment)
        c.addProperty("card-title", str(org, "name"));
        c.addProperty("issuance-type", str(tpl, "issuance-type"));
        c.addProperty("card-flag", str(tpl, "card-flag"));
        c.addProperty("barcode-type", str(tpl, "barcode-type"));
        c.addProperty("editable", "true");
        c.addProperty("expired", "false");
        c.addProperty("show-expiration", true);
        for (String k : new String[]{"card-design", "contacts", "media"}) if (tpl.has(k)) c.add(k, tpl.get(k).deepCopy());
        JsonArray fields = tpl.getAsJsonArray("fields").deepCopy();
        for (JsonElement f : fields) f.getAsJsonObject().addProperty("field-value", "");
        c.add("card-fields", fields);
        return c;
    }

    /** The card's field with this key, or null. */
    private static JsonObject field(JsonObject card, String key) {
        for (JsonElement f : card.getAsJsonArray("card-fields")) if (str(f.getAsJsonObject(), "field-key").equals(key)) return f.getAsJsonObject();
        return null;
    }

    /** A date field's value given in its field-format is kept as that day's timestamp (midnight UTC); any other value as sent. */
    private static String fieldValue(JsonObject field, String value) {
        if (!str(field, "field-type").equals("date") || str(field, "field-format").isEmpty()) return value;
        SimpleDateFormat format = new SimpleDateFormat(str(field, "field-format"), Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        try {
            return iso(format.parse(value).getTime());
        } catch (ParseException e) {
            return value;
        }
    }

    /** The copy of one of the user's cards that a request changes until its confirm-update. */
    private static JsonObject draftOf(User user, JsonObject card) {
        return user.drafts.computeIfAbsent(str(card, "card-id"), id -> card.deepCopy());
    }

    /** The failure naming each required field left empty (pictures too, if asked), or null. */
    private static JsonObject missingFields(JsonObject card, boolean pictures) {
        JsonArray errors = new JsonArray();
        for (JsonElement f : card.getAsJsonArray("card-fields")) {
            JsonObject fo = f.getAsJsonObject();
            if (!fo.get("field-required").getAsBoolean() || !str(fo, "field-value").isEmpty()
                    || !pictures && str(fo, "field-type").equals("picture")) continue;
            JsonObject err = new JsonObject();
            err.addProperty("field", str(fo, "field-key"));
            err.addProperty("error", str(fo, "field-label") + " is required");
            err.addProperty("code", "E604");
            errors.add(err);
        }
        if (errors.size() == 0) return null;
        JsonObject f = fail("E604", str(errors.get(0).getAsJsonObject(), "error"));
        f.add("errors", errors);
        return f;
    }

    /** Issues a card of a template to the user: its number, the fields the organisation fills, its place. */
    private JsonObject issue(User user, JsonObject card, JsonObject org, JsonObject tpl) {
        long now = System.currentTimeMillis();
        if (!card.has("card-id")) card.addProperty("card-id", String.valueOf(100000 + nextCardNumber()));
        String number = String.format(Locale.ROOT, "%s-%06d", str(tpl, "template-id"), random.nextInt(1_000_000));
        card.addProperty("card-number", number);
        // its pages at the region's web host (page), each with its query string: the app appends &ut=, &dt=
        String page = "https://" + webHost(user.region) + "/card", query = "?id=" + str(card, "card-id");
        card.addProperty("url", page + query);
        card.addProperty("feedback-url", page + "/feedback" + query);
        card.addProperty("terms-url", page + "/terms" + query);
        JsonObject barcode = field(card, "barcode-id");
        if (barcode != null && str(barcode, "field-value").isEmpty()) barcode.addProperty("field-value", number);
        JsonObject name = field(card, "primary-1");
        card.addProperty("holder-name", name != null ? firstNonEmpty(str(name, "field-value"), user.fullName()) : user.fullName());
        card.addProperty("created-at", iso(now));
        card.addProperty("last-update", iso(now));
        card.addProperty("expiration-date", iso(now + 365L * 24 * 3600 * 1000));
        card.addProperty("position", user.cards.size() + 1);
        user.cards.add(card);
        JsonObject inv = invitationFor(user, str(tpl, "template-id"));
        if (inv != null) {
            inv.addProperty("status", "accepted");
            inv.getAsJsonObject("invitation-meta").addProperty("accepted-at", iso(now));
        }
        addMessage(user, "New card", "Your " + str(tpl, "card-name") + " from " + str(org, "name") + " is ready.");
        return card;
    }

    /** A card's page (its url, feedback-url or terms-url): plain HTML computed from the card, or null if there is none. */
    synchronized String page(String path, String query) {
        Matcher id = Pattern.compile("(?:^|&)id=(\\d+)").matcher(query == null ? "" : query);
        if (!id.find() || !path.matches("/card(/feedback|/terms)?")) return null;
        for (User u : users.values()) {
            JsonObject c = cardById(u, id.group(1));
            if (c == null) continue;
            String[] t = templateOf(str(c, "card-template-id"));
            String title = str(c, "card-name") + " from " + str(c, "organization"), text;
            if (path.endsWith("/feedback")) {
                title = "Feedback on your " + title;
                text = "Tell " + str(c, "organization") + " what you think of your " + str(c, "card-name") + ".";
            } else if (path.endsWith("/terms")) {
                title = "Terms of use of your " + title;
                text = str(templateObject(organization(t[0]), t[1]), "terms-conditions");
            } else {
                text = str(c, "holder-name") + ", " + str(c, "card-number");
            }
            return "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
        }
        return null;
    }

    private int cardCounter;

    private int nextCardNumber() {
        return ++cardCounter;
    }

    private JsonObject cardAnswer(JsonObject card, String action, String nextStep) {
        JsonObject ok = ok();
        ok.addProperty("result", "success");
        ok.addProperty("message", action);
        ok.addProperty("code", "");
        ok.addProperty("next-step", nextStep);
        ok.addProperty("institution-id", str(card, "iid"));
        ok.addProperty("iid", str(card, "iid"));
        ok.add("errors", new JsonArray());
        ok.add("data", card.deepCopy());
        return ok;
    }

    // ---- profile -------------------------------------------------------------------------

    private JsonObject updateUser(JsonObject req, Multipart parts, String host) {
        User user = userBySession(req);
        if (user == null) return fail("SB401", "This device is no longer linked to your account");
        String action = str(req, "action");
        JsonObject config = req.has("config") && req.get("config").isJsonObject() ? req.getAsJsonObject("config") : new JsonObject();
        switch (action) {
            case "unlink-photo":
                user.photo = "";
                break;
            case "update-migration-info":
                JsonObject mig = req.has("migration-info") && req.get("migration-info").isJsonObject()
                        ? req.getAsJsonObject("migration-info").getAsJsonObject("migration") : null;
                String region = mig == null ? "" : str(mig, "region");
                if (region.isEmpty()) return fail("E801", "No region to migrate to");
                if (!user.regions.contains(region)) user.regions.add(region);
                break;
            case "add-alternate-email":
                // the address comes from a signed-in identity provider's token
                String email = claimOfIdToken(str(config, "url"), "email");
                if (email == null) email = ssoTokens.get(str(config, "url"));
                if (email == null) return fail("E106", "The sign-in token carries no e-mail address");
                email = normalize(email);
                User other = userByEmail(email);
                if (other != null && other != user) return fail("E205", "This e-mail address belongs to an account");
                if (!email.equals(user.email) && !user.alternateEmails.contains(email)) user.alternateEmails.add(email);
                break;
            default:
                applyProfile(user, config);
                if (!str(config, "street").isEmpty()) user.street = str(config, "street");
                if (!str(config, "city").isEmpty()) user.city = str(config, "city");
                if (!str(config, "zip").isEmpty()) user.zip = str(config, "zip");
                if (!str(config, "state").isEmpty()) user.state = str(config, "state");
        }
        if (parts != null && parts.get("photo") != null) {
            Multipart.Part p = parts.get("photo");
            user.photo = storeFile(new StoredFile(p.contentType == null ? "image/jpeg" : p.contentType, p.bytes), host);
        }
        JsonObject ok = ok();
        ok.add("user", profileJson(user));
        ok.addProperty("message", "Your profile was updated");
        return ok;
    }

    private static void applyProfile(User user, JsonObject p) {
        if (!str(p, "first-name").isEmpty()) user.firstName = str(p, "first-name");
        if (!str(p, "last-name").isEmpty()) user.lastName = str(p, "last-name");
        if (!str(p, "gender").isEmpty()) user.gender = str(p, "gender");
        if (!str(p, "date-of-birth").isEmpty()) user.dob = str(p, "date-of-birth");
        if (!str(p, "dob").isEmpty()) user.dob = str(p, "dob");
        if (!str(p, "country-code").isEmpty()) user.country = str(p, "country-code");
    }

    // ---- invitations and messages --------------------------------------------------------

    /** Invitations for the given addresses; a card-type-id asks the organisation for a new one. */
    private JsonObject invitations(JsonObject req) {
        List<String> emails = new ArrayList<>();
        for (String e : strings(req, "email-ids")) emails.add(normalize(e));
        if (!str(req, "email").isEmpty()) emails.add(normalize(str(req, "email")));
        String templateId = str(req, "card-type-id");
        if (!templateId.isEmpty()) {
            String[] t = templateOf(templateId);
            if (t == null) return fail("E602", "No such card template");
            if (emails.isEmpty()) return fail("E102", "Please enter a valid e-mail address");
            invite(emails.get(emails.size() - 1), t, str(req, "region"));
        }
        JsonArray list = new JsonArray();
        for (JsonObject inv : invitations) {
            if (emails.contains(str(inv, "invitation-email")) && !str(inv, "status").equals("archived")) list.add(inv.deepCopy());
        }
        JsonObject ok = ok();
        ok.add("data", list);
        return ok;
    }

    /** view or archive (the user deletes it from the list) one of the signed-in user's invitations. */
    private JsonObject updateInvitation(JsonObject req) {
        User user = userBySession(req);
        if (user == null) return fail("SB401", "This device is no longer linked to your account");
        String action = str(req, "action");
        for (JsonObject inv : invitations) {
            String to = str(inv, "invitation-email");
            if (!str(inv, "invitation-id").equals(str(req, "invitation-id")) || !(to.equals(user.email) || user.alternateEmails.contains(to))) continue;
            String message;
            if (action.equals("view")) {
                if (!str(inv, "status").equals("accepted")) inv.addProperty("status", "viewed");
                inv.getAsJsonObject("invitation-meta").addProperty("viewed-at", iso(System.currentTimeMillis()));
                message = "The card invitation was viewed";
            } else if (action.equals("archive")) {
                inv.addProperty("status", "archived");
                message = "The card invitation was deleted";
            } else {
                return fail("E701", "Unknown action: " + action);
            }
            JsonObject ok = ok();
            ok.addProperty("action", action);
            ok.addProperty("message", message);
            return ok;
        }
        return fail("E703", "No such card invitation");
    }

    /** The organisation's invitation of an address to get a card of a template ({organisation, template}). */
    private JsonObject invite(String to, String[] t, String region) {
        for (JsonObject inv : invitations) {
            if (str(inv, "invitation-email").equals(to) && str(inv, "template-id").equals(t[1])) return inv;
        }
        JsonObject inv = new JsonObject();
        String id = newToken("inv");
        inv.addProperty("invitation-id", id);
        inv.addProperty("template-id", t[1]);
        inv.addProperty("institution-name", str(organization(t[0]), "name"));
        inv.addProperty("institution-id", t[0]);
        inv.addProperty("invitation-email", to);
        // The link's token is a JWT the app reads (region, email, ctid, exp); the web link carries
        // the app's own link after dl= (LinkDispatcherActivity, DeepLinkRouter's search123).
        JsonObject claims = new JsonObject();
        claims.addProperty("jti", id);
        claims.addProperty("email", to);
        claims.addProperty("region", str(organization(t[0]), "region"));
        claims.addProperty("iid", t[0]);
        claims.addProperty("ctid", t[1]);
        claims.addProperty("exp", System.currentTimeMillis() / 1000 + 30L * 24 * 3600);
        String token = signedToken(claims);
        invitationTokens.put(token, id);
        inv.addProperty("invitation-link", "https://" + webHost(firstNonEmpty(region, str(organization(t[0]), "region")))
                + "/invite?dl=" + java.net.URLEncoder.encode("id123://search123/institution/create-card?iid=" + t[0]
                + "&ctid=" + t[1] + "&token=" + token, StandardCharsets.UTF_8));
        inv.addProperty("status", "new");
        inv.addProperty("sent-on", iso(System.currentTimeMillis()));
        inv.addProperty("expiration-date", iso(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
        inv.addProperty("region", str(organization(t[0]), "region"));
        JsonObject meta = new JsonObject();
        meta.addProperty("viewed-at", "");
        meta.addProperty("accepted-at", "");
        inv.add("invitation-meta", meta);
        invitations.add(inv);
        mailer.deliver("mail", to, "You are invited to get a card: " + str(inv, "invitation-link"));
        User u = userByEmail(to);
        if (u != null) {
            JsonObject m = addMessage(u, "Card invitation", str(inv, "institution-name") + " invites you to get a card.");
            m.addProperty("redirect-url", str(inv, "invitation-link"));
            m.addProperty("view-url-option", "view_in_app");
        }
        return inv;
    }

    /**
     * An organisation's identity request to a user: a JWT signed with RS256 by a key of its own, whose
     * header carries the public key (jwk); its callbackURL is identity-answer here.
     */
    private JsonObject identityRequest(JsonObject req, String[] t) {
        try {
            java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            java.security.KeyPair keys = generator.generateKeyPair();
            java.security.interfaces.RSAPublicKey pub = (java.security.interfaces.RSAPublicKey) keys.getPublic();
            Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
            JsonObject jwk = new JsonObject();
            jwk.addProperty("kty", "RSA");
            jwk.addProperty("n", b64.encodeToString(pub.getModulus().toByteArray()));
            jwk.addProperty("e", b64.encodeToString(pub.getPublicExponent().toByteArray()));
            JsonObject header = new JsonObject();
            header.addProperty("alg", "RS256");
            header.addProperty("typ", "JWT");
            header.add("jwk", jwk);
            JsonObject claims = new JsonObject();
            claims.addProperty("iss", str(organization(t[0]), "name"));
            claims.addProperty("callbackURL", "https://api-professional.idcard.example/api/v02/identity-answer");
            claims.addProperty("topic", firstNonEmpty(str(req, "topic"), "Identity check"));
            claims.addProperty("request", str(req, "request"));
            JsonArray actions = new JsonArray();
            actions.add("accept");
            claims.add("actions", actions);
            claims.add("requested", req.has("requested") ? req.get("requested") : JsonParser.parseString("[\"profile.first_name\",\"profile.last_name\"]"));
            claims.addProperty("responseFormat", "jwt");
            String unsigned = b64.encodeToString(gson.toJson(header).getBytes(StandardCharsets.UTF_8)) + "."
                    + b64.encodeToString(gson.toJson(claims).getBytes(StandardCharsets.UTF_8));
            java.security.Signature signer = java.security.Signature.getInstance("SHA256withRSA");
            signer.initSign(keys.getPrivate());
            signer.update(unsigned.getBytes(StandardCharsets.UTF_8));
            JsonObject data = new JsonObject();
            data.addProperty("jwt", unsigned + "." + b64.encodeToString(signer.sign()));
            return data;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user's answer to an identity request: its JWT must check with the public key sent with it. */
    private JsonObject identityAnswer(JsonObject req) {
        String[] parts = str(req, "jwt").split("\\.");
        String pem = str(req, "public-key").replaceAll("-----[A-Z ]+-----|\\s", "");
        try {
            java.security.Signature verifier = java.security.Signature.getInstance("SHA256withRSA");
            verifier.initVerify(java.security.KeyFactory.getInstance("RSA")
                    .generatePublic(new java.security.spec.X509EncodedKeySpec(Base64.getDecoder().decode(pem))));
            verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.getUrlDecoder().decode(parts[2]))) return fail("E801", "The answer's signature does not check");
        } catch (RuntimeException | GeneralSecurityException e) {
            return fail("E801", "The answer's signature does not check");
        }
        LocalServer.log("identity answer: " + new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        return ok();
    }

    /** A JWT of these claims, signed with HS256 and the server's key. */
    private String signedToken(JsonObject claims) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String unsigned = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(gson.toJson(claims).getBytes(StandardCharsets.UTF_8));
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(tokenKey, "HmacSHA256"));
            return unsigned + "." + b64.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject messages(JsonObject req) {
        User user = userBySession(req);
        if (user == null) return fail("SB401", "This device is no longer linked to your account");
        String category = category(str(req, "message-category"));
        boolean archived = "archive".equalsIgnoreCase(str(req, "action")) || "archived".equalsIgnoreCase(str(req, "action"));
        int limit = intOf(req, "limit", 50), offset = intOf(req, "offset", 0);
        List<JsonObject> hits = new ArrayList<>();
        for (int i = user.messages.size() - 1; i >= 0; i--) {
            JsonObject m = user.messages.get(i);
            if (!category.isEmpty() && !category.equals(category(str(m, "message-category")))) continue;
            if (m.get("archived").getAsBoolean() != archived) continue;
            hits.add(m);
        }
        JsonArray list = new JsonArray();
        for (int i = offset; i < hits.size() && list.size() < limit; i++) {
            JsonObject m = hits.get(i).deepCopy();
            m.remove("archived");
            list.add(m);
        }
        JsonObject ok = ok();
        ok.add("data", list);
        ok.addProperty("total-found", hits.size());
        return ok;
    }

    private JsonObject messageMeta(JsonObject req) {
        User user = userBySession(req);
        if (user == null) return fail("SB401", "This device is no longer linked to your account");
        int unread = 0;
        for (JsonObject m : user.messages) if (!m.get("archived").getAsBoolean() && "false".equals(str(m, "read"))) unread++;
        int open = 0;
        List<String> mine = new ArrayList<>(user.alternateEmails);
        if (user.email != null) mine.add(user.email);
        for (JsonObject inv : invitations) {
            if (mine.contains(str(inv, "invitation-email")) && !str(inv, "status").equals("accepted") && !str(inv, "status").equals("archived")) open++;
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("count", unread);
        meta.addProperty("lanle-ria", open);
        JsonObject ok = ok();
        ok.add("meta-data", meta);
        return ok;
    }

    /** read, archive, read-all, archive-all (all: messages sent up to last-message-time). */
    private JsonObject updateMessageStatus(JsonObject req) {
        User user = userBySession(req);
        if (user == null) return fail("SB401", "This device is no longer linked to your account");
        String action = str(req, "action");
        String id = str(req, "id");
        String until = str(req, "last-message-time");
        String category = category(str(req, "message-category"));
        int changed = 0;
        for (JsonObject m : user.messages) {
            boolean all = action.endsWith("-all");
            boolean hit = all ? (until.isEmpty() || str(m, "sent-at").compareTo(until) <= 0)
                    && (category.isEmpty() || category.equals(category(str(m, "message-category"))))
                    : id.equals(str(m, "id"));
            if (!hit) continue;
            if (action.startsWith("read")) {
                if ("false".equals(str(m, "read"))) changed++;
                m.addProperty("read", "true");
                m.addProperty("read-at", iso(System.currentTimeMillis()));
            } else if (action.startsWith("archive")) {
                if (!m.get("archived").getAsBoolean()) changed++;
                m.addProperty("archived", true);
            } else {
                return fail("E701", "Unknown action: " + action);
            }
        }
        if (changed == 0 && !action.endsWith("-all")) return fail("E702", "No such message");
        JsonObject ok = ok();
        ok.addProperty("action", action);
        ok.addProperty("changed", changed);
        return ok;
    }

    /** The inbox's category however a request spells it ("MESSAGE_INBOX" or "message-inbox"). */
    private static String category(String name) {
        return name.toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /** A message to the user's inbox. */
    private JsonObject addMessage(User user, String title, String text) {
        JsonObject m = new JsonObject();
        m.addProperty("id", String.valueOf(user.messages.size() + 1));
        m.addProperty("title", title);
        m.addProperty("message", text);
        m.addProperty("full-message", text);
        m.addProperty("view-url-option", "none");
        m.addProperty("redirect-url", "");
        m.addProperty("sent-at", iso(System.currentTimeMillis()));
        m.addProperty("read", "false");
        m.addProperty("read-at", "");
        m.addProperty("media", "");
        m.addProperty("deviice", "");
        m.addProperty("message-category", INBOX);
        m.addProperty("archived", false);
        user.messages.add(m);
        return m;
    }

    // ---- the host's part (see the top) ---------------------------------------------------

    private JsonObject host(String action, JsonObject req) {
        String email = normalize(str(req, "email"));
        if (!EMAIL.matcher(email).matches()) return fail("E102", "Please enter a valid e-mail address");
        User user = userByEmail(email);
        JsonObject data;
        switch (action) {
            case "issue-card": {
                String[] t = templateOf(str(req, "template-id"));
                if (t == null) return fail("E602", "No such card template");
                JsonObject org = organization(t[0]);
                JsonObject tpl = templateObject(org, t[1]);
                JsonObject card = newCard(org, tpl);
                JsonObject values = req.has("fields") && req.get("fields").isJsonObject() ? req.getAsJsonObject("fields") : new JsonObject();
                for (String key : values.keySet()) {
                    if (field(card, key) == null) return fail("E604", "The template has no field " + key);
                    field(card, key).addProperty("field-value", fieldValue(field(card, key), str(values, key)));
                }
                JsonObject problem = missingFields(card, false);
                if (problem != null) return problem;
                if (user == null) user = newUser(email, null, str(org, "region"));
                data = issue(user, card, org, tpl);
                break;
            }
            case "invite": {
                String[] t = templateOf(str(req, "template-id"));
                if (t == null) return fail("E602", "No such card template");
                data = invite(email, t, "");
                break;
            }
            case "identity-request": {
                String[] t = templateOf(str(req, "template-id"));
                if (t == null) return fail("E602", "No such card template");
                data = identityRequest(req, t);
                break;
            }
            case "message":
                if (user == null) return fail("E103", "No account has this e-mail address");
                data = addMessage(user, str(req, "title"), str(req, "message"));
                for (Device d : user.devices.values()) {
                    if (d.notificationToken != null) mailer.deliver("push", d.notificationToken, str(req, "title"));
                }
                for (String k : new String[]{"redirect-url", "media", "view-url-option", "message-category"}) {
                    if (req.has(k)) data.addProperty(k, str(req, k));
                }
                break;
            default:
                return fail("E404", "No such host action: " + action);
        }
        JsonObject ok = ok();
        ok.add("data", data.deepCopy());
        ok.getAsJsonObject("data").remove("archived");
        return ok;
    }

    // ---- state helpers -------------------------------------------------------------------

    private User newUser(String email, String phone, String region) {
        User u = new User();
        u.id = String.valueOf(users.size() + 1);
        u.userToken = newToken("ut");
        u.email = email;
        u.phone = phone;
        u.region = region.isEmpty() ? str(regions.get(0).getAsJsonObject(), "abbr") : region;
        u.regions.add(u.region);
        u.createdAt = iso(System.currentTimeMillis());
        users.put(u.id, u);
        return u;
    }

    private Device linkDevice(User user, JsonObject req) {
        String deviceId = str(req, "device-id");
        for (Device d : user.devices.values()) {
            if (!deviceId.isEmpty() && deviceId.equals(d.deviceId)) return d;
        }
        Device d = new Device();
        d.deviceId = deviceId;
        d.deviceToken = newToken("dt");
        d.model = str(req, "device-model");
        d.make = str(req, "device-make");
        d.os = str(req, "device-os-version");
        d.registeredAt = iso(System.currentTimeMillis());
        user.devices.put(d.deviceToken, d);
        return d;
    }

    private User userBySession(JsonObject req) {
        String ut = str(req, "user-token"), dt = str(req, "device-token");
        for (User u : users.values()) {
            if (u.userToken.equals(ut) && u.devices.containsKey(dt)) return u;
        }
        return null;
    }

    private static Device findDevice(User user, String deviceToken) {
        return user.devices.get(deviceToken);
    }

    private User userByEmail(String email) {
        for (User u : users.values()) if (email.equals(u.email) || u.alternateEmails.contains(email)) return u;
        return null;
    }

    private User userByPhone(String phone) {
        for (User u : users.values()) if (phone.equals(u.phone)) return u;
        return null;
    }

    private JsonObject organization(String id) {
        for (JsonElement e : organizations) if (str(e.getAsJsonObject(), "institution-id").equals(id)) return e.getAsJsonObject();
        return null;
    }

    /** {organisation id, template id} of a template, or null. */
    private String[] templateOf(String templateId) {
        for (JsonElement e : organizations) {
            for (JsonElement t : e.getAsJsonObject().getAsJsonArray("cards")) {
                if (str(t.getAsJsonObject(), "template-id").equals(templateId)) {
                    return new String[]{str(e.getAsJsonObject(), "institution-id"), templateId};
                }
            }
        }
        return null;
    }

    private static JsonObject templateObject(JsonObject org, String templateId) {
        for (JsonElement t : org.getAsJsonArray("cards")) {
            if (str(t.getAsJsonObject(), "template-id").equals(templateId)) return t.getAsJsonObject();
        }
        return null;
    }

    private JsonObject invitationFor(User user, String templateId) {
        for (JsonObject inv : invitations) {
            String to = str(inv, "invitation-email");
            if (str(inv, "template-id").equals(templateId) && (to.equals(user.email) || user.alternateEmails.contains(to))) return inv;
        }
        return null;
    }

    private JsonObject invitationByToken(String token) {
        for (JsonObject inv : invitations) {
            if (str(inv, "invitation-id").equals(token) || str(inv, "invitation-id").equals(invitationTokens.get(token))) return inv;
        }
        return null;
    }

    private static JsonObject cardById(User user, String cardId) {
        for (JsonObject c : user.cards) if (str(c, "card-id").equals(cardId)) return c;
        return null;
    }

    private static JsonObject cardWithToken(User user, String token) {
        for (JsonObject c : user.cards) if (token.equals(str(c, "sso-token"))) return c;
        return null;
    }

    private String storeFile(StoredFile f, String host) {
        String id = newToken("f");
        files.put(id, f);
        return "https://" + host + "/files/" + id;
    }

    private JsonObject profileJson(User u) {
        JsonObject p = new JsonObject();
        p.addProperty("user-token", u.userToken);
        p.addProperty("full-name", u.fullName());
        p.addProperty("first-name", u.firstName);
        p.addProperty("last-name", u.lastName);
        p.addProperty("gender", u.gender);
        p.addProperty("dob", u.dob);
        p.addProperty("street", u.street);
        p.addProperty("city", u.city);
        p.addProperty("zip", u.zip);
        p.addProperty("state", u.state);
        p.addProperty("country", u.country);
        p.addProperty("photo", u.photo);
        p.addProperty("thumb", u.photo);
        p.addProperty("email", u.email == null ? "" : u.email);
        JsonObject phoneCountry = phoneCountry(u);
        p.addProperty("phone", u.phone == null ? "" : phoneCountry == null ? u.phone : u.phone.substring(str(phoneCountry, "dial_code").length()));
        p.addProperty("country-shortname", u.country);
        p.addProperty("phone-country-shortname", phoneCountry == null ? u.country : str(phoneCountry, "code"));
        JsonArray alt = new JsonArray();
        for (String a : u.alternateEmails) alt.add(a);
        p.add("alternate-emails", alt);
        p.addProperty("region", u.region);
        JsonObject mig = new JsonObject();
        JsonArray regs = new JsonArray();
        for (String r : u.regions) if (!r.equals(u.region)) regs.add(r);
        mig.add("migrated-regions", regs);
        p.add("migration-info", mig);
        return p;
    }

    /** The country whose dial code the user's phone starts with (the one of the user's region, where several share it), or null. */
    private JsonObject phoneCountry(User u) {
        JsonObject found = null;
        for (JsonElement e : countries) {
            JsonObject c = e.getAsJsonObject();
            if (u.phone != null && u.phone.startsWith(str(c, "dial_code")) && (found == null || str(c, "code").equals(u.region))) found = c;
        }
        return found;
    }

    private static JsonObject deviceJson(Device d) {
        JsonObject o = new JsonObject();
        o.addProperty("device-id", d.deviceId);
        o.addProperty("make", d.make);
        o.addProperty("model", d.model);
        o.addProperty("device-type", "android");
        o.addProperty("registered", d.registeredAt);
        return o;
    }

    private String regionOfHost(String host) {
        if (host == null) return "";
        for (JsonElement r : regions) {
            JsonObject d = r.getAsJsonObject().getAsJsonObject("domains");
            if (host.equals(str(d, "api")) || host.equals(str(d, "web"))) return str(r.getAsJsonObject(), "abbr");
        }
        return "";
    }

    private String regionOfCountry(String country) {
        for (JsonElement r : regions) if (str(r.getAsJsonObject(), "abbr").equalsIgnoreCase(country)) return str(r.getAsJsonObject(), "abbr");
        return "";
    }

    private String webHost(String region) {
        for (JsonElement r : regions) {
            if (str(r.getAsJsonObject(), "abbr").equalsIgnoreCase(region)) return str(r.getAsJsonObject().getAsJsonObject("domains"), "web");
        }
        return str(regions.get(0).getAsJsonObject().getAsJsonObject("domains"), "web");
    }

    /** A claim of a JWT (a signed-in identity provider's id token) by its name, if it carries one. */
    private static String claimOfIdToken(String idToken, String name) {
        String[] parts = idToken.split("\\.");
        if (parts.length < 2) return null;
        try {
            String json = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            JsonObject claims = JsonParser.parseString(json).getAsJsonObject();
            return claims.has(name) ? claims.get(name).getAsString() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private String newToken(String kind) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return kind + "-" + HexFormat.of().formatHex(b);
    }

    private static String normalize(String s) {
        s = s == null ? "" : s.trim();
        return s.contains("@") ? s.toLowerCase(Locale.ROOT) : s.replaceAll("[ ()-]", "");
    }

    static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+0000'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        return o;
    }

    private static JsonObject fail(String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "failure");
        o.addProperty("error-code", code);
        o.addProperty("error-message", message);
        o.addProperty("message", message);
        o.addProperty("code", code);
        return o;
    }

    static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return "";
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static int intOf(JsonObject o, String key, int dflt) {
        try {
            String s = str(o, key);
            return s.isEmpty() ? dflt : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        if (o.has(key) && o.get(key).isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray(key)) if (e.isJsonPrimitive()) out.add(e.getAsString());
        } else if (!str(o, key).isEmpty()) {
            out.add(str(o, key));
        }
        return out;
    }

    /** Compares dotted versions ("v1.1.51.174") number by number. */
    private static int compareVersions(String a, String b) {
        String[] x = a.replaceAll("[^0-9.]", "").split("\\."), y = b.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0, i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    private static String firstNonEmpty(String a, String b) {
        return a != null && !a.isEmpty() ? a : b == null ? "" : b;
    }
}
