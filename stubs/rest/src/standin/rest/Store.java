package standin.rest;

import java.io.*;
import java.math.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.util.*;

/** The stand-in's state, seeded from data/seed.txt, and the JSON shapes the app reads. Api serialises access. */
final class Store {
    static final int PAGE_SIZE = 30;
    /** Date of the newest seeded tip; older ones follow every 3 hours, the categories interleaved. */
    static final long NEWEST_SEED_TIP = 1764547200L;
    static final ZoneId ZONE = ZoneId.of("Europe/Berlin");

    static final class User {
        int id;
        String name, email, hash;
        long joined;
        boolean weeklyNewsletter, dailyNewsletter, irregularNewsletter;
    }

    record Category(int id, String name, String color) {}

    record SubCategory(int id, int main, int parent, String name) {}

    static final class Tip {
        int id, subCategory, authorId;
        String author, email, heading, article, videoPreview;
        long date;
        boolean published = true;
        final List<String> images = new ArrayList<>();
        final List<int[]> votes = new ArrayList<>(); // {member id (0 = guest), mark}
    }

    record Comment(int id, int tip, int memberId, String author, String email, String text, long date) {}

    static final class FavoriteList {
        int id, owner;
        String name;
        final Set<Integer> tips = new LinkedHashSet<>();
    }

    static final class Meetup {
        int id, founder, weekday;
        String name, location, frequency, time, info;
        double latitude, longitude;
        final Map<Integer, Long> members = new LinkedHashMap<>(); // member id -> joined
    }

    final Map<Integer, Category> categories = new LinkedHashMap<>();
    final Map<Integer, SubCategory> subCategories = new TreeMap<>();
    final Map<Integer, User> users = new TreeMap<>();
    final Map<Integer, Tip> tips = new TreeMap<>();
    final List<Comment> comments = new ArrayList<>();
    final Map<Integer, FavoriteList> favoriteLists = new TreeMap<>();
    final Map<Integer, Set<Integer>> tipSubscriptions = new HashMap<>();
    final Map<Integer, Set<Integer>> categorySubscriptions = new HashMap<>();
    final Map<Integer, Meetup> meetups = new TreeMap<>();
    final Map<String, String> pushIds = new HashMap<>(); // push id -> "device <d> member <m>"
    final Map<Integer, String> resetTokens = new HashMap<>(); // member id -> token
    final Map<String, byte[]> uploads = new HashMap<>(); // "<tip id>/<file name>" -> bytes
    final Path imageDirectory;
    int newTipSubCategory;
    int nextListId;
    int nextMeetupId;

    Store(Path dataDirectory) throws IOException {
        imageDirectory = dataDirectory.resolve("images");
        Map<Integer, Integer> tipsPerCategory = new HashMap<>();
        for (String line : Files.readAllLines(dataDirectory.resolve("seed.txt"), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.substring(2).split("\\|", -1);
            switch (line.charAt(0)) {
                case 'C' -> categories.put(number(f[0]), new Category(number(f[0]), f[1], f[2]));
                case 'S' -> subCategories.put(number(f[0]), new SubCategory(number(f[0]), number(f[1]), number(f[2]), f[3]));
                case 'N' -> newTipSubCategory = number(f[0]);
                case 'U' -> {
                    User user = new User();
                    user.id = number(f[0]);
                    user.name = f[1];
                    user.email = f[2];
                    user.hash = hash(user.id, f[3]);
                    user.joined = Long.parseLong(f[4]);
                    users.put(user.id, user);
                }
                case 'T' -> {
                    User author = userByName(f[1]);
                    Tip tip = new Tip();
                    tip.id = tips.size() + 1;
                    tip.subCategory = number(f[0]);
                    tip.authorId = author.id;
                    tip.author = author.name;
                    tip.email = author.email;
                    tip.heading = f[2];
                    tip.article = f[3];
                    int main = subCategories.get(tip.subCategory).main();
                    int rank = tipsPerCategory.merge(main, 1, Integer::sum) - 1;
                    int position = new ArrayList<>(categories.keySet()).indexOf(main);
                    tip.date = NEWEST_SEED_TIP - (rank * categories.size() + position) * 10800L;
                    tips.put(tip.id, tip);
                }
                case 'I' -> tips.get(number(f[0])).images.addAll(List.of(f[1].split(",")));
                case 'V' -> tips.get(number(f[0])).videoPreview = f[1];
                case 'R' -> tips.get(number(f[0])).votes.add(new int[] {userByName(f[1]).id, number(f[2])});
                case 'K' -> {
                    Tip tip = tips.get(number(f[0]));
                    User user = userByName(f[1]);
                    long date = tip.date + 7200L * (1 + commentsOf(tip.id).size());
                    comments.add(new Comment(comments.size() + 1, tip.id, user.id, user.name, user.email, f[2], date));
                }
                case 'F' -> {
                    FavoriteList list = addList(userByName(f[0]).id, f[1]);
                    for (String tip : f[2].split(",")) {
                        list.tips.add(number(tip));
                    }
                }
                case 'B' -> set(tipSubscriptions, userByName(f[0]).id).add(number(f[1]));
                case 'G' -> set(categorySubscriptions, userByName(f[0]).id).add(number(f[1]));
                case 'M' -> {
                    Meetup meetup = new Meetup();
                    meetup.id = number(f[0]);
                    meetup.founder = userByName(f[1]).id;
                    meetup.name = f[2];
                    meetup.location = f[3];
                    meetup.latitude = Double.parseDouble(f[4]);
                    meetup.longitude = Double.parseDouble(f[5]);
                    meetup.frequency = f[6];
                    meetup.weekday = number(f[7]);
                    meetup.time = f[8];
                    meetup.info = f[9];
                    meetup.members.put(meetup.founder, users.get(meetup.founder).joined);
                    meetups.put(meetup.id, meetup);
                }
                case 'J' -> meetups.get(number(f[0])).members.put(userByName(f[1]).id, Long.parseLong(f[2]));
                default -> throw new IOException("unknown seed record: " + line);
            }
        }
        nextMeetupId = meetups.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
    }

    // ---- look-ups and changes

    static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static <K> Set<Integer> set(Map<K, Set<Integer>> map, K key) {
        return map.computeIfAbsent(key, k -> new LinkedHashSet<>());
    }

    static String hash(int memberId, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(("standin:" + memberId + ":" + password).getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    User userByName(String name) {
        return users.values().stream().filter(u -> u.name.equalsIgnoreCase(name.trim())).findFirst().orElse(null);
    }

    User userByEmail(String email) {
        return users.values().stream().filter(u -> u.email.equalsIgnoreCase(email.trim())).findFirst().orElse(null);
    }

    /** The user whose name or e-mail and secret (plain password or the HashedPassword UserInfo returned) match. */
    User authenticate(String login, String secret) {
        if (login == null || secret == null) {
            return null;
        }
        User user = userByName(login) != null ? userByName(login) : userByEmail(login);
        return user != null && (secret.equals(user.hash) || hash(user.id, secret).equals(user.hash)) ? user : null;
    }

    FavoriteList addList(int owner, String name) {
        FavoriteList list = new FavoriteList();
        list.id = ++nextListId;
        list.owner = owner;
        list.name = name;
        favoriteLists.put(list.id, list);
        return list;
    }

    List<Comment> commentsOf(int tipId) {
        return comments.stream().filter(c -> c.tip() == tipId).toList();
    }

    SubCategory subCategoryOf(Tip tip) {
        return subCategories.get(tip.subCategory);
    }

    int tipCount(int subCategoryId) {
        return (int) tips.values().stream().filter(t -> t.published && t.subCategory == subCategoryId).count();
    }

    static double mark(Tip tip) {
        return tip.votes.isEmpty() ? 0 : Math.round(tip.votes.stream().mapToInt(v -> v[1]).sum() * 10.0 / tip.votes.size()) / 10.0;
    }

    static boolean votedBy(Tip tip, User user) {
        return user != null && tip.votes.stream().anyMatch(v -> v[0] == user.id);
    }

    // ---- JSON

    static Map<String, Object> object(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static int flag(boolean value) {
        return value ? 1 : 0;
    }

    static String json(Object value) {
        if (value instanceof Map<?, ?> map) {
            List<String> entries = new ArrayList<>();
            map.forEach((key, item) -> entries.add(json(String.valueOf(key)) + ":" + json(item)));
            return "{" + String.join(",", entries) + "}";
        }
        if (value instanceof Collection<?> collection) {
            return "[" + String.join(",", collection.stream().map(Store::json).toList()) + "]";
        }
        if (value instanceof Number || value instanceof Boolean || value == null) {
            return String.valueOf(value);
        }
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toString().toCharArray()) {
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                default -> out.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return out.append('"').toString();
    }

    static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String imageUrl(int tipId, String name) {
        return "https://cdn.images-host.example/images/uploads/de/brick/" + tipId + "/" + name;
    }

    Map<String, Object> tipJson(Tip tip, User viewer) {
        SubCategory sub = subCategoryOf(tip);
        boolean favorite = viewer != null && favoriteLists.values().stream()
                .anyMatch(list -> list.owner == viewer.id && list.tips.contains(tip.id));
        return object("id", tip.id, "categories_id", tip.subCategory,
                "categories_name", html(categories.get(sub.main()).name()), "sub_categories_name", html(sub.name()),
                "heading", tip.heading, "article", tip.article,
                "articleHTML", "<p>" + html(tip.article).replace("\n", "<br>") + "</p>",
                "image_count", tip.images.size(), "image_filename", tip.images.isEmpty() ? "" : tip.images.get(0),
                "mark", mark(tip), "votes", tip.votes.size(), "comments", commentsOf(tip.id).size(),
                "already_voted", flag(votedBy(tip, viewer)), "is_favorite", flag(favorite),
                "date_added", tip.date, "author", tip.author, "video", tip.videoPreview == null ? "0" : "1",
                "videos", tip.videoPreview == null ? "" : List.of(object("preview", imageUrl(tip.id, tip.videoPreview))),
                "link", "");
    }

    Map<String, Object> commentJson(Comment comment) {
        return object("comments_id", comment.id(), "articles_id", comment.tip(), "heading", tips.get(comment.tip()).heading,
                "comment", comment.text(), "author", comment.author(), "date_added", comment.date(),
                "member_id", comment.memberId(), "votes", 0, "already_voted", 0);
    }

    Map<String, Object> subCategoryJson(SubCategory sub) {
        return object("categories_name", categories.get(sub.main()).name(), "sub_categories_id", sub.id(),
                "sub_categories_name", sub.name(), "parent_id", sub.parent(), "num_tips", tipCount(sub.id()));
    }

    /** A meetup; distance in km, -1 when the request gave no position. */
    Map<String, Object> meetupJson(Meetup meetup, int distance) {
        List<Object> members = new ArrayList<>();
        meetup.members.forEach((id, joined) -> members.add(object("member_id", id, "name", users.get(id).name, "joined", joined)));
        return object("id", meetup.id, "founder", users.get(meetup.founder).name, "name", meetup.name,
                "location", meetup.location, "latitude", meetup.latitude, "longitude", meetup.longitude,
                "frequency", meetup.frequency, "weekday", meetup.weekday, "time", meetup.time,
                "next_meeting", nextMeeting(meetup, ZonedDateTime.now(ZONE)), "info", meetup.info,
                "distance", distance, "members", members);
    }

    /** The next date on the meetup's weekday (0 = Sunday): any week, or the n-th such day of a month. */
    static String nextMeeting(Meetup meetup, ZonedDateTime now) {
        String[] time = meetup.time.split(":");
        LocalTime at = LocalTime.of(Math.max(number(time[0]), 0) % 24, time.length > 1 ? Math.max(number(time[1]), 0) % 60 : 0);
        DayOfWeek weekday = DayOfWeek.of(meetup.weekday == 0 ? 7 : meetup.weekday);
        int nth = List.of("weekly", "first_day", "second_day", "third_day", "fourth_day").indexOf(meetup.frequency);
        LocalDate today = now.toLocalDate();
        for (LocalDate day = today; ; day = day.plusDays(1)) {
            boolean rightDay = day.getDayOfWeek() == weekday && (nth <= 0 || (day.getDayOfMonth() - 1) / 7 + 1 == nth);
            if (rightDay && (day.isAfter(today) || at.isAfter(now.toLocalTime()))) {
                String name = List.of("Mo", "Di", "Mi", "Do", "Fr", "Sa", "So").get(weekday.getValue() - 1);
                return String.format("%s, %02d.%02d.%d", name, day.getDayOfMonth(), day.getMonthValue(), day.getYear());
            }
        }
    }
}
