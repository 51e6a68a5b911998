/*
 * Answers the app's REST calls from an in-memory Store. handle() authenticates the request's user,
 * picks the endpoint by the last path segment, and reads ids, pages, sort fields and search terms
 * from the segments before it. It passes a String answer through as it is and turns a map or list
 * into JSON with Store.json. Tips, votes, comments, favourite lists, subscriptions, meetups, reset
 * tokens and push ids are all read and changed in the shared Store, and a posted tip starts
 * unpublished in the Store's subcategory for new tips. Mail for password resets and
 * recommendations is not sent: it is printed and appended to the mail file, which the constructor
 * deletes so each run starts without one.
 */
package standin.rest;

import static standin.rest.Store.*;

import java.io.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.security.*;
import java.text.*;
import java.time.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

/** The endpoints under /APIv2/, routed on the last path segment; one call at a time. */
final class Api {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern USER_NAME = Pattern.compile("[\\p{L}\\p{N}_.-]{3,30}");
    private static final Pattern TIME = Pattern.compile("\\d{1,2}:\\d{2}");
    private static final List<String> FREQUENCIES = List.of("weekly", "first_day", "second_day", "third_day", "fourth_day");
    private static final Comparator<Tip> NEWEST = Comparator.comparingLong((Tip t) -> t.date).reversed();
    private static final Comparator<Tip> BEST =
            Comparator.comparingDouble(Store::mark).thenComparingInt(t -> t.votes.size()).reversed().thenComparing(NEWEST);
    private static final int DAILY_TIP_LIMIT = 10;
    private static final int WAITING_TIP_LIMIT = 25;

    private final Store store;
    private final Path mailFile;
    private final SecureRandom random = new SecureRandom();

    Api(Store store, Path mailFile) throws IOException {
        this.store = store;
        this.mailFile = mailFile;
        Files.deleteIfExists(mailFile);
    }

    /** The answer's text (JSON, or the plain text or HTML the endpoint uses); null for an unknown endpoint. */
    synchronized String handle(Request request) throws IOException {
        List<String> path = request.segments;
        String action = path.get(path.size() - 1);
        User user = store.authenticate(request.user, request.secret);
        int me = user == null ? -1 : user.id;
        int id = segment(path, 0);
        Object answer = switch (action) {
            case "AllTips" -> page(published(), NEWEST, id - 1, user);
            case "AllBestTips" -> page(published(), BEST, id - 1, user);
            case "VideoTips" -> tipList(published().filter(t -> t.videoPreview != null).sorted(NEWEST), user);
            case "TipsByCategory" -> page(published().filter(t -> store.subCategoryOf(t).main() == id), order(path), segment(path, 1), user);
            case "Tips" -> page(published().filter(t -> t.subCategory == id), order(path), segment(path, 1), user);
            case "TipsByParent" -> page(published().filter(t -> t.subCategory == id || store.subCategoryOf(t).parent() == id),
                    order(path), segment(path, 1), user);
            case "Search" -> search(path, user);
            case "RandomTip" -> {
                List<Tip> all = published().toList();
                yield all.isEmpty() ? object("error", "no tips") : store.tipJson(all.get(random.nextInt(all.size())), user);
            }
            case "Tip" -> tip(store.tips.get(id), user);
            case "Comments" -> store.commentsOf(id).stream().map(store::commentJson).toList();
            case "Vote" -> vote(store.tips.get(number(request.field("articles_id"))), request.field("mark"), user);
            case "SubCategory" -> store.subCategories.values().stream().filter(s -> s.main() == id).map(store::subCategoryJson).toList();
            case "SubCategoryToCategory" -> {
                Map<String, Object> map = new LinkedHashMap<>();
                store.subCategories.values().forEach(s -> map.put(String.valueOf(s.id()), s.main()));
                yield map;
            }
            case "CategoryListVerbose" -> categoryTree(user);
            case "SubscribeToSubCategory", "DeleteSubCategorySubscription" -> {
                Integer subCategory = number(request.field("sub_categories_id"));
                if (user != null && action.startsWith("Subscribe")) {
                    Store.set(store.categorySubscriptions, user.id).add(subCategory);
                } else if (user != null) {
                    Store.set(store.categorySubscriptions, user.id).remove(subCategory);
                }
                yield object("success", user != null);
            }
            case "UserInfo" -> user == null ? object("error", "login failed") : userInfo(user);
            case "Register" -> register(request);
            case "ResetPassword" -> resetPassword(request.field("user_string").trim());
            case "NewPassword" -> {
                User member = store.users.get(number(request.field("id")));
                String password = request.field("password");
                boolean valid = member != null && !password.isEmpty() && request.field("key").equals(store.resetTokens.get(member.id));
                if (valid) {
                    store.resetTokens.remove(member.id);
                    member.hash = Store.hash(member.id, password);
                }
                yield String.valueOf(valid);
            }
            case "FavoritesLists" -> store.favoriteLists.values().stream().filter(list -> list.owner == me)
                    .map(list -> object("id", list.id, "name", list.name, "tipCount", list.tips.size())).toList();
            case "AddFavoritesList" -> {
                String name = request.field("name").trim();
                yield object("id", user == null || name.isEmpty() ? 0 : store.addList(user.id, name).id);
            }
            case "DeleteFavoritesList" -> {
                FavoriteList list = ownList(request.field("list_id"), user);
                yield object("deleted", list != null && store.favoriteLists.remove(list.id) != null);
            }
            case "AddFavorite" -> {
                FavoriteList list = ownList(request.field("list_id"), user);
                Tip tip = store.tips.get(number(request.field("articles_id")));
                if (list != null && tip != null) {
                    list.tips.add(tip.id);
                }
                yield object("added", list != null && tip != null);
            }
            case "Favorites" -> {
                FavoriteList list = ownList(text(path, 0), user);
                yield list == null ? List.of() : tipList(list.tips.stream().map(store.tips::get), user);
            }
            case "DeleteFavorite" -> {
                FavoriteList list = ownList(request.field("list_id"), user);
                yield object("deleted", list != null && list.tips.remove(number(request.field("articles_id"))));
            }
            case "SubscribeToTip" -> {
                Tip tip = store.tips.get(number(request.field("articles_id")));
                if (user != null && tip != null) {
                    Store.set(store.tipSubscriptions, user.id).add(tip.id);
                }
                yield object("subscribed", user != null && tip != null);
            }
            case "SubscribedTips" -> user == null ? List.of()
                    : tipList(Store.set(store.tipSubscriptions, user.id).stream().map(store.tips::get), user);
            case "DeleteTipSubscription" -> object("deleted",
                    user != null && Store.set(store.tipSubscriptions, user.id).remove(number(request.field("articles_id"))));
            case "PostedTips" -> tipList(store.tips.values().stream().filter(t -> t.authorId == me).sorted(NEWEST), user);
            case "UserComments" -> store.comments.stream().filter(c -> c.memberId() == me)
                    .sorted(Comparator.comparingLong(Comment::date).reversed()).map(store::commentJson).toList();
            case "PostTip", "PostTipUser" -> postTip(request, action.equals("PostTip") ? null : user, action.equals("PostTip"));
            case "PostUserComment", "PostGuestComment" -> postComment(request, user, action.equals("PostGuestComment"));
            case "RecommendTip" -> recommend(request);
            case "FindMeetups" -> findMeetups(decimal(text(path, 0)), decimal(text(path, 1)), decimal(text(path, 2)));
            case "GetMeetup" -> store.meetups.containsKey(id) ? store.meetupJson(store.meetups.get(id), -1) : object();
            case "GetMeetupsOfUser" -> store.meetups.values().stream().filter(m -> m.founder == me)
                    .map(m -> store.meetupJson(m, -1)).toList();
            case "JoinMeetup", "LeaveMeetup" -> {
                Meetup meetup = store.meetups.get(number(request.field("meetup_id")));
                if (user == null || meetup == null) {
                    yield object(action.equals("JoinMeetup") ? "joined" : "left", false);
                } else if (action.equals("JoinMeetup")) {
                    meetup.members.putIfAbsent(user.id, Instant.now().getEpochSecond());
                    yield object("joined", true);
                }
                yield object("left", user.id != meetup.founder && meetup.members.remove(user.id) != null);
            }
            case "CreateMeetup" -> object("meetup_id", createMeetup(request, user));
            case "DeleteMeetup" -> {
                Meetup meetup = store.meetups.get(number(request.field("meetup_id")));
                yield object("deleted", user != null && meetup != null && meetup.founder == user.id && store.meetups.remove(meetup.id) != null);
            }
            case "PostPushId" -> {
                String pushId = request.field("PushId").trim();
                if (!pushId.isEmpty()) {
                    store.pushIds.put(pushId, "device " + request.field("device") + " member " + (user == null ? 0 : user.id));
                }
                yield object("stored", !pushId.isEmpty());
            }
            case "DeletePushId" -> object("deleted", store.pushIds.remove(request.field("PushId").trim()) != null);
            case "tos.php" -> page("Nutzungsbedingungen", "Wer Tipps, Kommentare oder Bilder einsendet, erlaubt uns, sie in der App "
                    + "zu zeigen. Bitte sende nur eigene Tipps und bleibe freundlich. Tipps werden vor der Veröffentlichung geprüft.");
            case "privacy.php" -> page("Datenschutz", "Wir speichern nur, was du uns schickst: dein Konto, deine Tipps, Kommentare, "
                    + "Merklisten, Abos und Stammtische. Nichts davon wird weitergegeben. Dein Konto löschen wir auf Wunsch.");
            case "impressum.php" -> page("Impressum", "Tipps-App, Musterstraße 1, 12345 Musterstadt. Kontakt: info@service.example");
            default -> null;
        };
        return answer == null ? null : answer instanceof String text ? text : Store.json(answer);
    }

    /** A picture of a tip: uploaded, else seeded; null if there is none. */
    synchronized byte[] image(int tipId, String name) throws IOException {
        byte[] uploaded = store.uploads.get(tipId + "/" + name);
        Path seeded = store.imageDirectory.resolve(tipId + "/" + name);
        return uploaded != null ? uploaded : Files.isRegularFile(seeded) ? Files.readAllBytes(seeded) : null;
    }

    // ---- tips

    private Stream<Tip> published() {
        return store.tips.values().stream().filter(t -> t.published);
    }

    private List<Object> tipList(Stream<Tip> tips, User user) {
        return tips.map(t -> (Object) store.tipJson(t, user)).toList();
    }

    private Map<String, Object> page(Stream<Tip> tips, Comparator<Tip> order, int page, User user) {
        List<Tip> all = tips.sorted(order).toList();
        int from = Math.min(Math.max(page, 0) * PAGE_SIZE, all.size());
        return object("Pages", (all.size() + PAGE_SIZE - 1) / PAGE_SIZE,
                "Tips", tipList(all.subList(from, Math.min(from + PAGE_SIZE, all.size())).stream(), user));
    }

    /** The path segment at index before the endpoint's name, "" if there is none. */
    private static String text(List<String> path, int index) {
        return path.size() > index + 1 ? path.get(index) : "";
    }

    private static int segment(List<String> path, int index) {
        return number(text(path, index));
    }

    /** {id}/{page}/{field}/{direction}/Tips…: sorted by date_added, mark, votes or heading. */
    private static Comparator<Tip> order(List<String> path) {
        Comparator<Tip> order = switch (text(path, 2)) {
            case "mark" -> Comparator.comparingDouble(Store::mark);
            case "votes" -> Comparator.comparingInt((Tip t) -> t.votes.size());
            case "heading" -> Comparator.comparing((Tip t) -> t.heading, Collator.getInstance(Locale.GERMAN));
            default -> Comparator.comparingLong((Tip t) -> t.date);
        };
        return text(path, 3).equalsIgnoreCase("ASC") ? order : order.reversed();
    }

    /** {page}/{term}/Search: newest tips whose heading or article holds every word of the term (which may hold "/"). */
    private Map<String, Object> search(List<String> path, User user) {
        String term = path.size() > 2 ? String.join("/", path.subList(1, path.size() - 1)) : "";
        List<String> words = Arrays.stream(term.toLowerCase(Locale.GERMAN).split("\\s+")).filter(w -> !w.isEmpty()).toList();
        return page(published().filter(t -> !words.isEmpty() && words.stream()
                .allMatch(w -> (t.heading + " " + t.article).toLowerCase(Locale.GERMAN).contains(w))), NEWEST, segment(path, 0), user);
    }

    /** {id}/Tip: the tip and its picture names; a tip waiting for moderation only for its author. */
    private Map<String, Object> tip(Tip tip, User user) {
        if (tip == null || !tip.published && (user == null || user.id != tip.authorId)) {
            return object("error", "unknown tip");
        }
        Map<String, Object> answer = store.tipJson(tip, user);
        answer.put("images", List.copyOf(tip.images));
        return answer;
    }

    /** Vote: one vote per member and tip (guests are not told apart); answers the tip's new mark and votes. */
    private Map<String, Object> vote(Tip tip, String markText, User user) {
        if (tip == null) {
            return object("error", "unknown tip");
        }
        int mark = (int) Math.round(decimal(markText));
        boolean accepted = mark >= 1 && mark <= 5 && !Store.votedBy(tip, user);
        if (accepted) {
            tip.votes.add(new int[] {user == null ? 0 : user.id, mark});
        }
        return object("mark", Store.mark(tip), "votes", tip.votes.size(), "already_voted", flag(Store.votedBy(tip, user)),
                "accepted", accepted);
    }

    private Map<String, Object> postTip(Request request, User user, boolean guest) {
        String heading = request.field("heading").trim();
        String article = request.field("article").trim();
        String author = guest ? request.field("author").trim() : user == null ? "" : user.name;
        String email = guest ? request.field("email").trim() : user == null ? "" : user.email;
        long now = Instant.now().getEpochSecond();
        List<Tip> own = store.tips.values().stream()
                .filter(t -> guest ? t.authorId == 0 && t.email.equalsIgnoreCase(email) : user != null && t.authorId == user.id).toList();
        boolean invalidEmail = guest && !EMAIL.matcher(email).matches();
        boolean tooMany = own.stream().filter(t -> !t.published).count() >= WAITING_TIP_LIMIT;
        boolean dailyLimit = own.stream().filter(t -> t.date > now - 86400).count() >= DAILY_TIP_LIMIT;
        if (invalidEmail || tooMany || dailyLimit || (!guest && user == null) || heading.isEmpty() || article.isEmpty()) {
            return object("tip_posted", false, "invalid_email", invalidEmail, "too_many_tips", tooMany, "daily_limit_reached", dailyLimit);
        }
        Tip tip = new Tip();
        tip.id = store.tips.size() + 1;
        tip.subCategory = store.newTipSubCategory;
        tip.authorId = guest ? 0 : user.id;
        tip.author = author.isEmpty() ? "Gast" : author;
        tip.email = email;
        tip.heading = heading;
        tip.article = article;
        tip.date = now;
        tip.published = false;
        for (String part : List.of("file1", "file2")) {
            Request.Upload upload = request.uploads.get(part);
            if (upload != null && upload.bytes().length > 0) {
                String name = upload.fileName().replaceAll("[^A-Za-z0-9._-]", "_").replaceAll("^[._]+", "");
                name = name.isEmpty() ? part + ".jpg" : tip.images.contains(name) ? part + "-" + name : name;
                tip.images.add(name);
                store.uploads.put(tip.id + "/" + name, upload.bytes());
            }
        }
        store.tips.put(tip.id, tip);
        return object("id", tip.id);
    }

    // ---- comments, recommendations

    private Map<String, Object> postComment(Request request, User user, boolean guest) {
        Tip tip = store.tips.get(number(request.field("articles_id")));
        String text = request.field("comment").trim();
        String name = guest ? request.field("user").trim() : user == null ? "" : user.name;
        String email = guest ? request.field("email").trim() : user == null ? "" : user.email;
        if (text.isEmpty()) {
            return object("error", 1);
        }
        if (!guest && user == null) {
            return object("error", 6);
        }
        if (tip == null) {
            return object("error", 2);
        }
        List<Integer> errors = new ArrayList<>();
        if (guest && (name.isEmpty() || !EMAIL.matcher(email).matches())) {
            errors.add(7);
        }
        if (guest && store.userByEmail(email) != null) {
            errors.add(8);
        }
        if (guest && store.userByName(name) != null) {
            errors.add(9);
        }
        if (!errors.isEmpty()) {
            return object("error", 2, "errors", errors);
        }
        store.comments.add(new Comment(store.comments.size() + 1, tip.id, guest ? 0 : user.id, name, email, text,
                Instant.now().getEpochSecond()));
        return object("error", 0);
    }

    private Map<String, Object> recommend(Request request) throws IOException {
        Tip tip = store.tips.get(number(request.field("id")));
        String name = request.field("sender_name").trim();
        String email = request.field("sender_email").trim();
        List<String> recipients = request.all("emails[]").stream().map(String::trim).filter(e -> !e.isEmpty()).toList();
        boolean validRecipients = !recipients.isEmpty() && recipients.stream().allMatch(e -> EMAIL.matcher(e).matches());
        boolean validEmail = EMAIL.matcher(email).matches();
        boolean sent = tip != null && tip.published && validRecipients && validEmail && !name.isEmpty();
        if (sent) {
            for (String recipient : recipients) {
                mail(recipient, name + " <" + email + "> empfiehlt dir den Tipp \"" + tip.heading + "\" (Tipp " + tip.id + ")");
            }
        }
        return object("recommend_successful", flag(sent), "valid_recipients", flag(validRecipients),
                "valid_sender_email", flag(validEmail), "valid_sender_name", flag(!name.isEmpty()));
    }

    // ---- categories

    private List<Object> categoryTree(User user) {
        Set<Integer> subscribed = user == null ? Set.of() : Store.set(store.categorySubscriptions, user.id);
        List<Object> tree = new ArrayList<>();
        for (Category category : store.categories.values()) {
            List<Object> subs = new ArrayList<>();
            for (SubCategory sub : store.subCategories.values()) {
                if (sub.main() == category.id() && sub.parent() == 0) {
                    Map<String, Object> row = subscribable(sub, subscribed);
                    row.put("sub_sub_categories", store.subCategories.values().stream()
                            .filter(child -> child.parent() == sub.id()).map(child -> subscribable(child, subscribed)).toList());
                    subs.add(row);
                }
            }
            tree.add(object("categories_id", category.id(), "categories_name", category.name(), "color", category.color(),
                    "subcategories", store.subCategories.values().stream().filter(s -> s.main() == category.id()).count(),
                    "articles", published().filter(t -> store.subCategoryOf(t).main() == category.id()).count(),
                    "is_subscribed", flag(subscribed.contains(category.id())), "sub_categories", subs));
        }
        return tree;
    }

    private Map<String, Object> subscribable(SubCategory sub, Set<Integer> subscribed) {
        Map<String, Object> row = store.subCategoryJson(sub);
        row.put("is_subscribed", flag(subscribed.contains(sub.id())));
        return row;
    }

    // ---- account

    private Map<String, Object> userInfo(User user) {
        return object("User", user.name, "Email", user.email, "HashedPassword", user.hash, "Joined", user.joined,
                "PostedTips", store.tips.values().stream().filter(t -> t.authorId == user.id).count(),
                "Favorites", store.favoriteLists.values().stream().filter(l -> l.owner == user.id).mapToInt(l -> l.tips.size()).sum(),
                "FavoritesLists", store.favoriteLists.values().stream().filter(l -> l.owner == user.id).count(),
                "Comments", store.comments.stream().filter(c -> c.memberId() == user.id).count(),
                "isFullUser", 0, // purchases stay with the billing service: the stand-in knows no paid user
                "isMeetupFounder", flag(store.meetups.values().stream().anyMatch(m -> m.founder == user.id)));
    }

    /** Register: "1", or {"error":{"code":…}}: 115 bad name, 111 name taken, 110 bad e-mail, 112 e-mail taken. */
    private Object register(Request request) {
        String name = request.field("name").trim();
        String email = request.field("email").trim();
        int code = !USER_NAME.matcher(name).matches() ? 115 : store.userByName(name) != null ? 111
                : !EMAIL.matcher(email).matches() ? 110 : store.userByEmail(email) != null ? 112 : 0;
        if (code != 0) {
            return object("error", object("code", code));
        }
        User user = new User();
        user.id = store.users.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
        user.name = name;
        user.email = email;
        user.hash = Store.hash(user.id, request.field("password"));
        user.joined = Instant.now().getEpochSecond();
        user.weeklyNewsletter = request.field("weekly_nl").equals("1");
        user.dailyNewsletter = request.field("daily_nl").equals("1");
        user.irregularNewsletter = request.field("irregular_nl").equals("1");
        store.users.put(user.id, user);
        return "1";
    }

    private String resetPassword(String nameOrEmail) throws IOException {
        User user = nameOrEmail.isEmpty() ? null
                : store.userByName(nameOrEmail) != null ? store.userByName(nameOrEmail) : store.userByEmail(nameOrEmail);
        if (user == null) {
            return "false";
        }
        byte[] token = new byte[16];
        random.nextBytes(token);
        store.resetTokens.put(user.id, HexFormat.of().formatHex(token));
        mail(user.email, "Neues Passwort setzen: http://www.service.example/rp.php?id=" + user.id + "&k=" + store.resetTokens.get(user.id));
        return "true";
    }

    private FavoriteList ownList(String listId, User user) {
        FavoriteList list = store.favoriteLists.get(number(listId));
        return list != null && user != null && list.owner == user.id ? list : null;
    }

    // ---- meetups

    private List<Object> findMeetups(double latitude, double longitude, double radius) {
        if (!(radius > 0)) {
            return store.meetups.values().stream().map(m -> (Object) store.meetupJson(m, -1)).toList();
        }
        return store.meetups.values().stream()
                .map(m -> Map.entry(m, distance(latitude, longitude, m.latitude, m.longitude)))
                .filter(e -> e.getValue() <= radius).sorted(Map.Entry.comparingByValue())
                .map(e -> (Object) store.meetupJson(e.getKey(), (int) Math.round(e.getValue()))).toList();
    }

    private static double distance(double latitude1, double longitude1, double latitude2, double longitude2) {
        double dLatitude = Math.toRadians(latitude2 - latitude1);
        double dLongitude = Math.toRadians(longitude2 - longitude1);
        double a = Math.pow(Math.sin(dLatitude / 2), 2)
                + Math.cos(Math.toRadians(latitude1)) * Math.cos(Math.toRadians(latitude2)) * Math.pow(Math.sin(dLongitude / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    /** CreateMeetup: the new meetup's id, 0 if refused (no login, already a founder, a field missing or wrong). */
    private int createMeetup(Request request, User user) {
        Meetup meetup = new Meetup();
        meetup.name = request.field("name").trim();
        meetup.location = request.field("location").trim();
        meetup.frequency = request.field("frequency");
        meetup.weekday = number(request.field("weekday"));
        meetup.time = request.field("time").trim();
        meetup.info = request.field("info").trim();
        meetup.latitude = decimal(request.field("latitude"));
        meetup.longitude = decimal(request.field("longitude"));
        if (user == null || store.meetups.values().stream().anyMatch(m -> m.founder == user.id) || meetup.name.isEmpty()
                || meetup.location.isEmpty() || !TIME.matcher(meetup.time).matches() || !FREQUENCIES.contains(meetup.frequency)
                || meetup.weekday < 0 || meetup.weekday > 6 || Double.isNaN(meetup.latitude) || Double.isNaN(meetup.longitude)) {
            return 0;
        }
        meetup.id = store.nextMeetupId++;
        meetup.founder = user.id;
        meetup.members.put(user.id, Instant.now().getEpochSecond());
        store.meetups.put(meetup.id, meetup);
        return meetup.id;
    }

    // ---- helpers

    private static double decimal(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static String page(String title, String text) {
        return "<!DOCTYPE html><html lang=\"de\"><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + text + "</p></body></html>";
    }

    private void mail(String to, String text) throws IOException {
        String line = "MAIL an " + to + ": " + text;
        System.out.println(line);
        Files.writeString(mailFile, line + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
