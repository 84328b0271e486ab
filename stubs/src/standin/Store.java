package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import standin.ApiServer.ApiError;
import standin.ApiServer.Call;

/**
 * The stand-in web API's in-memory data (users, mixes, follows, likes, rerocks, comments,
 * notifications, tokens, social accounts and the Facebook/Twitter people they link to), seeded
 * from a JSON file, and the endpoint logic that reads and changes it. Field names of the seed
 * file are those of the classes below; dates are "yyyy-MM-dd'T'HH:mm:ss'Z'" in UTC.
 */
final class Store {

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    // ---- data, as in the seed file ----

    static final class User {
        String id, userName, password, email, biography, status, location, website, dateCreated;
        boolean avatar;                 // seed: has a generated avatar
        String avatarPath;              // path under /files/, or null
        List<Social> socialAccounts = new ArrayList<>();
    }

    static final class Social {
        String socialAccountType, socialAccountId;

        Social(String type, String id) {
            socialAccountType = type;
            socialAccountId = id;
        }
    }

    static final class Mix {
        String id, userId, title, description, dateCreated;
        List<String> tags = new ArrayList<>();
        int duration, listensCount;
        boolean isPublic = true, isFeatured;
        boolean cover;                  // seed: has a generated cover
        String coverPath;
    }

    /** A follow (userId follows targetId), a like or a rerock (userId of mix targetId). */
    static final class Link {
        String userId, targetId, date;

        Link(String userId, String targetId, String date) {
            this.userId = userId;
            this.targetId = targetId;
            this.date = date;
        }
    }

    static final class Comment {
        String id, mixId, userId, content, dateCreated;
        int mixTime;
        Set<String> flaggedBy = new HashSet<>();
    }

    static final class Notification {
        String id, userId, type, fromUserId, mixId, eventDate;
        int isNew = 1;
    }

    /** A Facebook ("FB") or Twitter ("TW") account, with the ids it is friends with / follows. */
    static final class SocialPerson {
        String type, id, name;
        List<String> friends = new ArrayList<>();
    }

    static final class Blob {
        final String type;
        final byte[] bytes;

        Blob(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    private List<User> users = new ArrayList<>();
    private List<Mix> mixes = new ArrayList<>();
    private List<Link> follows = new ArrayList<>();
    private List<Link> likes = new ArrayList<>();
    private List<Link> rerocks = new ArrayList<>();
    private List<Comment> comments = new ArrayList<>();
    private List<Notification> notifications = new ArrayList<>();
    private List<SocialPerson> socialPeople = new ArrayList<>();
    private Map<String, String> tokens = new HashMap<>();       // auth_token -> user id
    private final transient Map<String, Blob> uploads = new HashMap<>();
    private transient int nextId = 5000;

    static Store load(File seedFile) throws IOException {
        try (Reader in = new InputStreamReader(new FileInputStream(seedFile), StandardCharsets.UTF_8)) {
            Store s = GSON.fromJson(in, Store.class);
            for (User u : s.users) {
                u.avatarPath = u.avatar ? "avatars/" + u.id + ".png" : null;
            }
            for (Mix m : s.mixes) {
                m.coverPath = m.cover ? "covers/" + m.id + ".png" : null;
            }
            return s;
        }
    }

    // ---- sessions and accounts ----

    JsonObject login(Call c) {
        String name = c.param("userName"), password = c.param("password");
        User u = users.stream().filter(x -> x.userName.equalsIgnoreCase(String.valueOf(name))
                || x.email.equalsIgnoreCase(String.valueOf(name))).findFirst().orElse(null);
        if (u == null || !u.password.equals(password)) {
            throw new ApiError(401, "Invalid username or password");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.id);
        JsonObject o = new JsonObject();
        o.addProperty("auth_token", token);
        o.addProperty("dateCreated", now());
        return o;
    }

    JsonObject checkToken(Call c) {
        me(c);
        JsonObject o = new JsonObject();
        o.addProperty("auth_token", c.query.get("auth_token"));
        return o;
    }

    JsonObject logout(Call c) {
        auth(c);
        tokens.remove(c.query.get("auth_token"));
        return message("Logged out");
    }

    JsonObject me(Call c) {
        User u = auth(c);
        return profileJson(u, u, c.base);
    }

    JsonObject forgotUsername(Call c) {
        String email = c.param("email");
        if (email == null || email.trim().isEmpty()) {
            throw new ApiError(400, "Please enter your email address");
        }
        User u = users.stream().filter(x -> x.email.equalsIgnoreCase(email.trim())).findFirst()
                .orElseThrow(() -> new ApiError(404, "No account uses this email address"));
        return message("An email has been sent to " + u.email);
    }

    JsonObject register(Call c) {
        String name = trimmed(c.param("userName")), email = trimmed(c.param("email"));
        String password = c.param("password"), bio = trimmed(c.param("biography"));
        if (name.length() < 3 || name.length() > 15 || !name.matches("[A-Za-z0-9_.-]+")) {
            throw new ApiError(400, "Username must be 3-15 letters, digits, '_', '.' or '-'");
        }
        if (users.stream().anyMatch(u -> u.userName.equalsIgnoreCase(name))) {
            throw new ApiError(409, "This username is already taken");
        }
        checkEmail(email, null);
        checkPassword(password);
        if (bio.length() > 255) {
            throw new ApiError(400, "Biography must be less than 255 characters");
        }
        User u = new User();
        u.id = newId();
        u.userName = name;
        u.email = email;
        u.password = password;
        u.biography = bio;
        u.status = "";
        u.location = "";
        u.website = "";
        u.dateCreated = now();
        u.avatarPath = storeUpload(c.files.get("avatarData"));
        users.add(u);
        return profileJson(u, u, c.base);
    }

    JsonObject editMe(Call c) {
        User u = auth(c);
        String email = c.param("email"), password = c.param("password"), bio = c.param("biography");
        if (email != null && !email.isEmpty()) {
            checkEmail(email.trim(), u);
        }
        if (password != null && !password.isEmpty()) {
            checkPassword(password);
        }
        if (bio != null && bio.trim().length() > 255) {
            throw new ApiError(400, "Biography must be less than 255 characters");
        }
        if (email != null && !email.isEmpty()) {
            u.email = email.trim();
        }
        if (password != null && !password.isEmpty()) {
            u.password = password;
        }
        if (bio != null) {
            u.biography = bio.trim();
        }
        if (c.param("website") != null) {
            u.website = c.param("website").trim();
        }
        if (c.param("location") != null) {
            u.location = c.param("location").trim();
        }
        if (c.param("status") != null) {
            u.status = c.param("status").trim();
        }
        if (c.files.containsKey("avatarData")) {
            u.avatarPath = storeUpload(c.files.get("avatarData"));
        }
        return profileJson(u, u, c.base);
    }

    JsonObject linkSocialAccount(Call c) {
        User u = self(c, c.arg(0));
        String type = c.param("socialAccountType"), id = c.param("socialAccountId");
        if (!"FB".equals(type) && !"TW".equals(type) || id == null || id.isEmpty()) {
            throw new ApiError(400, "A social account needs a type (FB or TW) and an id");
        }
        String site = "FB".equals(type) ? "Facebook" : "Twitter";
        User owner = userWithSocial(type, id);
        if (owner != null && owner != u) {
            throw new ApiError(409, "This " + site + " account is already linked to another user");
        }
        u.socialAccounts.removeIf(s -> s.socialAccountType.equals(type));
        u.socialAccounts.add(new Social(type, id));
        return profileJson(u, u, c.base);
    }

    // ---- users and follows ----

    JsonObject profile(Call c) {
        return profileJson(user(c.arg(0)), auth(c), c.base);
    }

    JsonObject counts(Call c) {
        User u = user(c.arg(0));
        User viewer = tokens.containsKey(c.query.get("auth_token")) ? auth(c) : null;
        JsonObject o = new JsonObject();
        addCounts(o, u, viewer);
        return o;
    }

    JsonObject followers(Call c) {
        User viewer = auth(c), u = user(c.arg(0));
        return page(c, users(newestFirst(follows).filter(f -> f.targetId.equals(u.id)).map(f -> f.userId)), viewer, "");
    }

    JsonObject following(Call c) {
        User viewer = auth(c), u = user(c.arg(0));
        return page(c, users(newestFirst(follows).filter(f -> f.userId.equals(u.id)).map(f -> f.targetId)), viewer, "");
    }

    JsonObject searchUsers(Call c) {
        User viewer = auth(c);
        String term = trimmed(c.query.get("userName")).toLowerCase(Locale.US);
        List<User> found = term.isEmpty() ? new ArrayList<>() : users.stream()
                .filter(u -> u != viewer && u.userName.toLowerCase(Locale.US).contains(term))
                .sorted(Comparator.comparing(u -> u.userName.toLowerCase(Locale.US)))
                .collect(Collectors.toList());
        return page(c, found, viewer, "");
    }

    JsonObject checkSocialAccounts(Call c) {
        User viewer = self(c, c.arg(0));
        String type = trimmed(c.param("socialAccountType")), idList = trimmed(c.param("accountIdList"));
        Set<String> ids = new HashSet<>(Arrays.asList(idList.split("[,\\s]+")));
        List<User> found = users.stream().filter(u -> u != viewer && u.socialAccounts.stream()
                .anyMatch(s -> s.socialAccountType.equals(type) && ids.contains(s.socialAccountId)))
                .collect(Collectors.toList());
        return page(c, found, viewer, "&socialAccountType=" + enc(type) + "&accountIdList=" + enc(idList));
    }

    JsonObject follow(Call c) {
        User me = self(c, c.arg(0)), other = user(c.param("followedId"));
        if (other == me) {
            throw new ApiError(400, "You can't follow yourself");
        }
        if (!isFollowing(me, other)) {
            follows.add(new Link(me.id, other.id, now()));
            notify(other, "newFollower", me, null);
        }
        return message("Following " + other.userName);
    }

    JsonObject unfollow(Call c) {
        User me = self(c, c.arg(0)), other = user(c.arg(1));
        follows.removeIf(f -> f.userId.equals(me.id) && f.targetId.equals(other.id));
        return message("Unfollowed " + other.userName);
    }

    // ---- mix lists ----

    JsonObject followingMixes(Call c) {
        User me = self(c, c.arg(0));
        Set<String> followed = follows.stream().filter(f -> f.userId.equals(me.id)).map(f -> f.targetId)
                .collect(Collectors.toSet());
        // Entries: [date, mix id, rerocker id or null]; newest first, one entry per mix.
        List<String[]> entries = new ArrayList<>();
        for (Mix m : mixes) {
            if (followed.contains(m.userId) && visible(m, me)) {
                entries.add(new String[]{m.dateCreated, m.id, null});
            }
        }
        for (Link r : rerocks) {
            Mix m = findMix(r.targetId);
            if (followed.contains(r.userId) && m != null && visible(m, me) && !m.userId.equals(me.id)) {
                entries.add(new String[]{r.date, m.id, r.userId});
            }
        }
        entries.sort((a, b) -> b[0].compareTo(a[0]));
        Set<String> seen = new HashSet<>();
        List<JsonElement> data = new ArrayList<>();
        for (String[] e : entries) {
            if (seen.add(e[1])) {
                data.add(mixJson(findMix(e[1]), me, e[2] == null ? null : findUser(e[2]), c.base));
            }
        }
        return pageOf(c, data, "");
    }

    JsonObject trending(Call c) {
        User me = auth(c);
        long now = System.currentTimeMillis();
        return mixPage(c, me, m -> true, Comparator.comparingDouble((Mix m) ->
                -(activity(m) + 1) / Math.pow((now - time(m.dateCreated)) / 86400000.0 + 2, 1.5)));
    }

    JsonObject mostPopular(Call c) {
        User me = auth(c);
        return mixPage(c, me, m -> true, Comparator.comparingLong((Mix m) -> -(m.listensCount + 10 * activity(m))));
    }

    JsonObject featured(Call c) {
        User me = auth(c);
        return mixPage(c, me, m -> m.isFeatured, newestFirst());
    }

    /** "mixes": all recent mixes, or those matching "tags" or "titles" search terms. */
    JsonObject recentMixes(Call c) {
        User me = auth(c);
        if (c.query.containsKey("tags") || c.query.containsKey("titles")) {
            boolean byTag = c.query.containsKey("tags");
            List<String> terms = terms(c.query.get(byTag ? "tags" : "titles"));
            return mixPage(c, me, m -> terms.stream().anyMatch(t -> byTag
                    ? m.tags.stream().anyMatch(tag -> tag.toLowerCase(Locale.US).contains(t))
                    : m.title.toLowerCase(Locale.US).contains(t)), newestFirst());
        }
        return mixPage(c, me, m -> true, newestFirst());
    }

    JsonObject favorites(Call c) {
        User me = auth(c), u = user(c.arg(0));
        return linkedMixes(c, me, likes, u);
    }

    JsonObject rerocks(Call c) {
        User me = auth(c), u = user(c.arg(0));
        return linkedMixes(c, me, rerocks, u);
    }

    JsonObject userMixes(Call c) {
        User me = auth(c), u = user(c.arg(0));
        return mixPage(c, me, m -> m.userId.equals(u.id), newestFirst());
    }

    // ---- mix actions ----

    JsonObject like(Call c) {
        User me = self(c, c.arg(0));
        Mix m = visibleMix(c.param("mixId"), me);
        if (!has(likes, me, m)) {
            likes.add(new Link(me.id, m.id, now()));
            notify(findUser(m.userId), "newLike", me, m);
        }
        return message("Liked " + m.title);
    }

    JsonObject unlike(Call c) {
        User me = self(c, c.arg(0));
        Mix m = mix(c.arg(1));
        likes.removeIf(l -> l.userId.equals(me.id) && l.targetId.equals(m.id));
        return message("Unliked " + m.title);
    }

    JsonObject rerock(Call c) {
        User me = self(c, c.arg(0));
        Mix m = visibleMix(c.param("mixId"), me);
        if (m.userId.equals(me.id)) {
            throw new ApiError(400, "You can't rerock your own mix");
        }
        if (!has(rerocks, me, m)) {
            rerocks.add(new Link(me.id, m.id, now()));
            notify(findUser(m.userId), "youGotRerocked", me, m);
            follows.stream().filter(f -> f.targetId.equals(me.id) && !f.userId.equals(m.userId))
                    .forEach(f -> notify(findUser(f.userId), "followARerocker", me, m));
        }
        return message("Rerocked " + m.title);
    }

    JsonObject unrerock(Call c) {
        User me = self(c, c.arg(0));
        Mix m = mix(c.arg(1));
        rerocks.removeIf(l -> l.userId.equals(me.id) && l.targetId.equals(m.id));
        return message("Removed rerock of " + m.title);
    }

    JsonObject mix(Call c) {
        User me = auth(c);
        return mixJson(visibleMix(c.arg(0), me), me, null, c.base);
    }

    JsonObject editMix(Call c) {
        User me = auth(c);
        Mix m = ownMix(c.arg(0), me);
        String title = c.param("title");
        if (title != null && title.trim().isEmpty()) {
            throw new ApiError(400, "Mix must have a title");
        }
        if (title != null) {
            m.title = title.trim();
        }
        if (c.param("description") != null) {
            m.description = c.param("description").trim();
        }
        if (c.param("isPublic") != null) {
            m.isPublic = Boolean.parseBoolean(c.param("isPublic").trim());
        }
        if (c.param("tags") != null) {
            m.tags = terms(c.param("tags"));
        }
        if (c.files.containsKey("coverData")) {
            m.coverPath = storeUpload(c.files.get("coverData"));
        }
        return mixJson(m, me, null, c.base);
    }

    JsonObject deleteMix(Call c) {
        Mix m = ownMix(c.arg(0), auth(c));
        mixes.remove(m);
        likes.removeIf(l -> l.targetId.equals(m.id));
        rerocks.removeIf(l -> l.targetId.equals(m.id));
        comments.removeIf(x -> x.mixId.equals(m.id));
        notifications.removeIf(n -> m.id.equals(n.mixId));
        return message("Deleted " + m.title);
    }

    // ---- comments ----

    JsonObject comments(Call c) {
        Mix m = mix(c.arg(0));
        List<JsonElement> data = comments.stream().filter(x -> x.mixId.equals(m.id))
                .sorted(Comparator.comparingInt((Comment x) -> x.mixTime).thenComparing(x -> x.dateCreated))
                .map(x -> commentJson(x, c.base)).collect(Collectors.toList());
        return pageOf(c, data, "");
    }

    JsonObject addComment(Call c) {
        User me = auth(c);
        if (c.param("userId") != null && !c.param("userId").equals(me.id)) {
            throw new ApiError(403, "You can only comment as yourself");
        }
        Mix m = visibleMix(c.param("mixId"), me);
        String content = trimmed(c.param("content"));
        if (content.isEmpty()) {
            throw new ApiError(400, "A comment can't be empty");
        }
        int time;
        try {
            time = Integer.parseInt(trimmed(c.param("mixTime")));
        } catch (NumberFormatException e) {
            throw new ApiError(400, "mixTime must be a whole number of seconds");
        }
        Comment x = new Comment();
        x.id = newId();
        x.mixId = m.id;
        x.userId = me.id;
        x.content = content;
        x.mixTime = Math.max(0, Math.min(time, m.duration));
        x.dateCreated = now();
        comments.add(x);
        notify(findUser(m.userId), "newComment", me, m);
        return commentJson(x, c.base);
    }

    JsonObject deleteComment(Call c) {
        User me = auth(c);
        Comment x = comment(c.arg(0));
        if (!x.userId.equals(me.id) && !findMix(x.mixId).userId.equals(me.id)) {
            throw new ApiError(403, "You can only delete your own comments or comments on your mixes");
        }
        comments.remove(x);
        return message("Comment deleted");
    }

    JsonObject flagComment(Call c) {
        User me = auth(c);
        Comment x = comment(c.arg(0));
        if (!x.flaggedBy.add(me.id)) {
            throw new ApiError(409, "You already flagged this comment");
        }
        return message("Comment flagged");
    }

    // ---- notifications ----

    static final String[][] COUNT_KEYS = {
            {"newComments", "newComment"}, {"newLikes", "newLike"}, {"newFollowers", "newFollower"},
            {"youGotRerocked", "youGotRerocked"}, {"newMixes", "newMix"}, {"dailyTrending", "dailyTrending"},
            {"dailyMostPopular", "dailyMostPopular"}, {"followARerocker", "followARerocker"}};

    JsonObject notificationCounts(Call c) {
        User me = self(c, c.arg(0));
        JsonObject o = new JsonObject();
        for (String[] k : COUNT_KEYS) {
            o.addProperty(k[0], notifications.stream()
                    .filter(n -> n.userId.equals(me.id) && n.isNew == 1 && n.type.equals(k[1])).count());
        }
        return o;
    }

    /** A page of the user's notifications, newest first; those served are marked seen afterwards. */
    JsonObject notifications(Call c) {
        User me = self(c, c.arg(0));
        List<Notification> mine = notifications.stream().filter(n -> n.userId.equals(me.id))
                .sorted((a, b) -> b.eventDate.compareTo(a.eventDate)).collect(Collectors.toList());
        List<JsonElement> data = new ArrayList<>();
        for (Notification n : mine) {
            JsonObject o = new JsonObject();
            o.addProperty("eventDate", n.eventDate);
            o.addProperty("isNew", n.isNew);
            o.add("user", partialUser(findUser(n.fromUserId), me, c.base));
            o.addProperty("notificationType", n.type);
            o.add("mix", n.mixId == null ? JsonNull.INSTANCE : partialMix(findMix(n.mixId), c.base));
            data.add(o);
        }
        JsonObject page = pageOf(c, data, "");
        int from = Math.min(c.offset(), mine.size());
        mine.subList(from, Math.min(from + c.limit(), mine.size())).forEach(n -> n.isNew = 0);
        return page;
    }

    // ---- Twitter and Facebook stand-ins ----

    JsonObject twitterFriendIds(Call c) {
        SocialPerson p = person("TW", c.query.get("user_id"));
        JsonArray ids = new JsonArray();
        boolean asText = "true".equals(c.query.get("stringify_ids"));
        for (String id : p.friends) {
            if (asText) {
                ids.add(id);
            } else {
                ids.add(Long.parseLong(id));
            }
        }
        JsonObject o = new JsonObject();
        o.add("ids", ids);
        return o;
    }

    /** Facebook friendship is mutual: a person's friends plus everyone who lists them. */
    JsonObject facebookFriends(Call c) {
        SocialPerson p = person("FB", c.arg(0));
        Set<String> ids = new LinkedHashSet<>(p.friends);
        socialPeople.stream().filter(x -> x.type.equals("FB") && x.friends.contains(p.id)).forEach(x -> ids.add(x.id));
        JsonArray data = new JsonArray();
        for (String id : ids) {
            JsonObject f = new JsonObject();
            f.addProperty("id", id);
            f.addProperty("name", socialPeople.stream().filter(x -> x.type.equals("FB") && x.id.equals(id))
                    .map(x -> x.name).findFirst().orElse(id));
            data.add(f);
        }
        JsonObject o = new JsonObject();
        o.add("data", data);
        return o;
    }

    // ---- files ----

    /** The file at {@code path} under /files/; generated ones are named by their user or mix id. */
    Blob file(String path) {
        String[] parts = path.split("/");
        String kind = parts[0], name = parts[parts.length - 1].replaceAll("[._?].*$", "");
        synchronized (this) {
            switch (kind) {
                case "uploads":
                    return uploads.get(name);
                case "avatars":
                    return findUser(name) == null ? null : new Blob("image/png", Media.avatarPng());
                case "covers":
                    return findMix(name) == null ? null : new Blob("image/png", Media.coverPng());
                case "waveforms":
                    return findMix(name) == null ? null : new Blob("image/png", Media.waveformPng());
                case "audio":
                    Mix m = findMix(name);
                    return m == null ? null : new Blob("audio/wav", Media.toneWav(m.duration, 220 + 20 * (m.id.hashCode() & 15)));
                default:
                    return null;
            }
        }
    }

    private String storeUpload(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        String name = UUID.randomUUID().toString().replace("-", "");
        boolean png = bytes.length > 3 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        uploads.put(name, new Blob(png ? "image/png" : "image/jpeg", bytes));
        return "uploads/" + name + (png ? ".png" : ".jpg");
    }

    // ---- JSON views ----

    private JsonObject partialUser(User u, User viewer, String base) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("userName", u.userName);
        o.addProperty("avatarUri", uri(base, u.avatarPath));
        o.addProperty("followed", viewer != null && isFollowing(viewer, u) ? 1 : 0);
        return o;
    }

    /** A profile; the email and social accounts only when the viewer is that user. */
    private JsonObject profileJson(User u, User viewer, String base) {
        JsonObject o = partialUser(u, viewer, base);
        o.addProperty("biography", u.biography);
        o.addProperty("status", u.status);
        o.addProperty("location", u.location);
        o.addProperty("website", u.website);
        o.addProperty("dateCreated", u.dateCreated);
        addCounts(o, u, viewer);
        if (u == viewer) {
            o.addProperty("email", u.email);
            o.add("socialAccounts", GSON.toJsonTree(u.socialAccounts));
        }
        return o;
    }

    private void addCounts(JsonObject o, User u, User viewer) {
        o.addProperty("followersCount", follows.stream().filter(f -> f.targetId.equals(u.id)).count());
        o.addProperty("followingCount", follows.stream().filter(f -> f.userId.equals(u.id)).count());
        o.addProperty("mixCount", mixes.stream().filter(m -> m.userId.equals(u.id) && visible(m, viewer)).count());
    }

    private JsonObject partialMix(Mix m, String base) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("title", m.title);
        o.addProperty("coverUri", uri(base, m.coverPath));
        return o;
    }

    /** A full mix; tags as the text of a JSON array (the app's list parser strips it to words). */
    private JsonObject mixJson(Mix m, User viewer, User rerocker, String base) {
        JsonObject o = partialMix(m, base);
        o.addProperty("description", m.description);
        o.addProperty("duration", String.valueOf(m.duration));
        o.addProperty("isPublic", m.isPublic);
        o.addProperty("isFeatured", m.isFeatured);
        o.addProperty("isAvailable", true);
        o.addProperty("commentsCount", comments.stream().filter(x -> x.mixId.equals(m.id)).count());
        o.addProperty("favorited", has(likes, viewer, m));
        o.addProperty("favoritersCount", likes.stream().filter(l -> l.targetId.equals(m.id)).count());
        o.addProperty("rerocksCount", rerocks.stream().filter(l -> l.targetId.equals(m.id)).count());
        o.addProperty("listensCount", m.listensCount);
        o.addProperty("fileUri", uri(base, "audio/" + m.id + ".wav"));
        o.addProperty("waveformUri", uri(base, "waveforms/" + m.id + ".png"));
        o.addProperty("tags", GSON.toJson(m.tags));
        o.add("user", partialUser(findUser(m.userId), viewer, base));
        o.addProperty("dateCreated", m.dateCreated);
        o.addProperty("isRerocked", rerocker != null ? 1 : 0);
        o.addProperty("rerocked", has(rerocks, viewer, m) ? 1 : 0);
        o.add("rerockedUser", rerocker == null ? JsonNull.INSTANCE : partialUser(rerocker, viewer, base));
        return o;
    }

    private JsonObject commentJson(Comment x, String base) {
        JsonObject o = new JsonObject();
        o.addProperty("id", x.id);
        o.addProperty("content", x.content);
        o.addProperty("dateCreated", x.dateCreated);
        o.add("user", partialUser(findUser(x.userId), null, base));
        o.add("mix", partialMix(findMix(x.mixId), base));
        o.addProperty("mixTime", String.valueOf(x.mixTime));
        return o;
    }

    private static String uri(String base, String path) {
        return path == null ? null : base + "files/" + path;
    }

    // ---- paging ----

    private List<User> users(Stream<String> ids) {
        return ids.map(this::findUser).filter(u -> u != null).collect(Collectors.toList());
    }

    private JsonObject page(Call c, List<User> list, User viewer, String extraQuery) {
        return pageOf(c, list.stream().map(u -> (JsonElement) partialUser(u, viewer, c.base))
                .collect(Collectors.toList()), extraQuery);
    }

    private JsonObject mixPage(Call c, User viewer, Predicate<Mix> filter, Comparator<Mix> order) {
        return pageOf(c, mixes.stream().filter(m -> visible(m, viewer) && filter.test(m)).sorted(order)
                .map(m -> (JsonElement) mixJson(m, viewer, null, c.base)).collect(Collectors.toList()), "");
    }

    private JsonObject linkedMixes(Call c, User viewer, List<Link> links, User u) {
        List<JsonElement> data = newestFirst(links).filter(l -> l.userId.equals(u.id)).map(l -> findMix(l.targetId))
                .filter(m -> m != null && visible(m, viewer))
                .map(m -> (JsonElement) mixJson(m, viewer, null, c.base)).collect(Collectors.toList());
        return pageOf(c, data, "");
    }

    /**
     * One page of {@code all} at the call's offset/limit, with the paging links. The links are
     * absolute, hold a "?" already, and carry only the paging (plus {@code extraQuery}): the app
     * appends auth_token and any search term itself. "next" is null on the last page.
     */
    private static JsonObject pageOf(Call c, List<JsonElement> all, String extraQuery) {
        int offset = c.offset(), limit = c.limit(), count = all.size();
        String link = c.base + c.path + "?" + (c.query.containsKey("limit") ? "limit=" + limit + "&" : "") + "offset=";
        JsonObject o = new JsonObject();
        o.addProperty("count", count);
        o.addProperty("offset", offset);
        o.addProperty("limit", limit);
        o.addProperty("first", link + 0 + extraQuery);
        o.addProperty("previous", offset > 0 ? link + Math.max(0, offset - limit) + extraQuery : null);
        o.addProperty("next", offset + limit < count ? link + (offset + limit) + extraQuery : null);
        o.addProperty("last", link + (count == 0 ? 0 : (count - 1) / limit * limit) + extraQuery);
        JsonArray data = new JsonArray();
        all.subList(Math.min(offset, count), Math.min(offset + limit, count)).forEach(data::add);
        o.add("data", data);
        return o;
    }

    // ---- lookups and checks ----

    private User auth(Call c) {
        String userId = tokens.get(c.query.get("auth_token"));
        User u = userId == null ? null : findUser(userId);
        if (u == null) {
            throw new ApiError(401, "Invalid or missing auth_token, please log in again");
        }
        return u;
    }

    /** The authenticated user, who must be the user {@code id} the path names. */
    private User self(Call c, String id) {
        User u = auth(c);
        if (!u.id.equals(id)) {
            throw new ApiError(403, "Not allowed for another user");
        }
        return u;
    }

    private User findUser(String id) {
        return users.stream().filter(u -> u.id.equals(id)).findFirst().orElse(null);
    }

    private User user(String id) {
        User u = findUser(id);
        if (u == null) {
            throw new ApiError(404, "User not found");
        }
        return u;
    }

    private Mix findMix(String id) {
        return mixes.stream().filter(m -> m.id.equals(id)).findFirst().orElse(null);
    }

    private Mix mix(String id) {
        Mix m = findMix(id);
        if (m == null) {
            throw new ApiError(404, "Mix not found");
        }
        return m;
    }

    private Mix visibleMix(String id, User viewer) {
        Mix m = mix(id);
        if (!visible(m, viewer)) {
            throw new ApiError(404, "Mix not found");
        }
        return m;
    }

    private Mix ownMix(String id, User me) {
        Mix m = visibleMix(id, me);
        if (!m.userId.equals(me.id)) {
            throw new ApiError(403, "Only the owner can change this mix");
        }
        return m;
    }

    private Comment comment(String id) {
        return comments.stream().filter(x -> x.id.equals(id)).findFirst()
                .orElseThrow(() -> new ApiError(404, "Comment not found"));
    }

    private SocialPerson person(String type, String id) {
        return socialPeople.stream().filter(p -> p.type.equals(type) && p.id.equals(id)).findFirst()
                .orElseThrow(() -> new ApiError(404, "No such " + ("FB".equals(type) ? "Facebook" : "Twitter") + " user"));
    }

    private User userWithSocial(String type, String id) {
        return users.stream().filter(u -> u.socialAccounts.stream()
                .anyMatch(s -> s.socialAccountType.equals(type) && s.socialAccountId.equals(id))).findFirst().orElse(null);
    }

    private static boolean visible(Mix m, User viewer) {
        return m.isPublic || viewer != null && m.userId.equals(viewer.id);
    }

    private boolean isFollowing(User a, User b) {
        return follows.stream().anyMatch(f -> f.userId.equals(a.id) && f.targetId.equals(b.id));
    }

    private static boolean has(List<Link> links, User u, Mix m) {
        return u != null && links.stream().anyMatch(l -> l.userId.equals(u.id) && l.targetId.equals(m.id));
    }

    private long activity(Mix m) {
        return likes.stream().filter(l -> l.targetId.equals(m.id)).count()
                + 2 * rerocks.stream().filter(l -> l.targetId.equals(m.id)).count()
                + comments.stream().filter(x -> x.mixId.equals(m.id)).count();
    }

    private void notify(User to, String type, User from, Mix m) {
        if (to == null || to == from) {
            return;
        }
        Notification n = new Notification();
        n.id = newId();
        n.userId = to.id;
        n.type = type;
        n.fromUserId = from.id;
        n.mixId = m == null ? null : m.id;
        n.eventDate = now();
        notifications.add(n);
    }

    private void checkEmail(String email, User owner) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new ApiError(400, "Invalid email address");
        }
        if (users.stream().anyMatch(u -> u != owner && u.email.equalsIgnoreCase(email))) {
            throw new ApiError(409, "This email address is already used");
        }
    }

    private static void checkPassword(String password) {
        if (password == null || password.length() < 4 || password.length() > 255) {
            throw new ApiError(400, "Password must be between 4-255 characters");
        }
    }

    /** Search or tag terms: split on commas and whitespace, brackets and quotes dropped, lower case. */
    private static List<String> terms(String text) {
        return Arrays.stream(trimmed(text).replaceAll("[\\[\\]\"]", "").split("[,\\s]+"))
                .filter(t -> !t.isEmpty()).map(t -> t.toLowerCase(Locale.US)).distinct().collect(Collectors.toList());
    }

    private static Stream<Link> newestFirst(List<Link> links) {
        return links.stream().sorted((a, b) -> b.date.compareTo(a.date));
    }

    private static Comparator<Mix> newestFirst() {
        return (a, b) -> b.dateCreated.compareTo(a.dateCreated);
    }

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    private static String trimmed(String s) {
        return s == null ? "" : s.trim();
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private String newId() {
        return String.valueOf(nextId++);
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static String now() {
        return dateFormat().format(new Date());
    }

    private static long time(String date) {
        try {
            return dateFormat().parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
