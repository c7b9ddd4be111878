/*
 * ApiServer: a local STAND-IN for the app's API server (https://api.example:443/api/v1/), for
 * tests and local runs only. It is not the real server and knows nothing of it; it answers the
 * app's five calls from the made-up data in api-data.json, and every other path with a 404.
 *
 * Uses only the JDK (java.net sockets, java.time) and org.json. It reads each request line itself
 * instead of using com.sun.net.httpserver, because the JDK's HttpURLConnection (which Volley uses
 * under Robolectric) sends the app's interval values with raw spaces ("...=2025-06-01 00:00:00&...")
 * and com.sun.net.httpserver cuts such a request target at the first space. Here the target is
 * everything between the method and the trailing " HTTP/x.y".
 *
 * Rules:
 *  - cities.json?latitude=&longitude=: nearest city by great-circle (haversine) distance to the
 *    city's coordinates; "in_radius" is true when that distance is at most CITY_RADIUS_KM = 50 km.
 *  - events/nearby.json: events of all cities within NEARBY_RADIUS_KM = 100 km of the point
 *    (measured to the event's coordinates), nearest first (ties: started_at, then id).
 *  - cities/{id}/events.json, institutes/{id}/events.json: sorted by started_at, then id; unknown
 *    id -> 404.
 *  - All three event lists hold only events not yet ended (ended_at >= now) and take: search
 *    (case-insensitive substring of name or description, URL-decoded, "+" = space),
 *    interval_start_at / interval_end_at ("yyyy-MM-dd HH:mm:ss"; an event matches when
 *    started_at <= end and ended_at >= start; either bound alone applies alone), page (from 1),
 *    per_page (missing or <= 0: no paging) and offset (skip = (page-1)*per_page + offset).
 *  - events/existing.json?ids=4,7: the events with those ids that exist in the data (ended or
 *    not), in the order asked, each once.
 *  - Bad numbers or dates in a parameter -> 400 with a JSON error.
 *  - Times are the machine's local time (the JVM default zone), "yyyy-MM-dd HH:mm:ss". The
 *    data's relative times are made absolute once, when the server starts.
 *
 * Data: the class path resource /api-data.json (stubs/server/api-data.json).
 */
package cz.evdalio.eunicapp.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiServer {

    public static final double CITY_RADIUS_KM = 50;
    public static final double NEARBY_RADIUS_KM = 100;
    public static final String DATA_RESOURCE = "/api-data.json";
    public static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static final String PREFIX = "/api/v1/";
    private static final Pattern CITY_EVENTS = Pattern.compile("cities/(\\d+)/events\\.json");
    private static final Pattern INSTITUTE_EVENTS = Pattern.compile("institutes/(\\d+)/events\\.json");
    private static final Pattern DAY_SPEC = Pattern.compile("(SAT|SUN)?(?:([+-]\\d+)d)?\\s+(\\d{1,2}:\\d{2})");
    private static final String[] INSTITUTE_FIELDS = {"id", "name", "initials", "email", "picture_url",
            "facebook_page_url", "facebook_id", "cover_picture_url", "color1", "color2", "street", "city_id",
            "ZIP", "phone", "description", "website_url", "latitude", "longitude"};

    /** One event with its answer form (E) and what the filters need. */
    private static final class Event {
        long id, cityId, instituteId;
        LocalDateTime start, end;
        double lat, lng;
        String text;
        JSONObject json;
    }

    private final ServerSocket socket;
    private final ExecutorService pool;
    private final LocalDate today;
    private final List<JSONObject> cities = new ArrayList<>();              // answer form, with institutes
    private final Map<Long, JSONObject> cityById = new HashMap<>();
    private final Map<Long, JSONObject> instituteById = new LinkedHashMap<>(); // answer form (I)
    private final List<Event> events = new ArrayList<>();
    private final Map<Long, Event> eventById = new HashMap<>();
    private final JSONObject appInfo;
    private final List<String> requests = new ArrayList<>();

    // ---------------------------------------------------------------- public API

    /** Starts on 127.0.0.1 on a free port with the data of api-data.json. */
    public static ApiServer start() throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream(DATA_RESOURCE)) {
            return new ApiServer(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** For example "http://127.0.0.1:40123/api/v1/"; set APIStrings.API_BASE_URL to it. */
    public String baseUrl() {
        return "http://127.0.0.1:" + socket.getLocalPort() + PREFIX;
    }

    /** The local date the data's relative times were resolved against. */
    public LocalDate today() {
        return today;
    }

    /** Every request target received so far, raw as sent, e.g. "/api/v1/cities.json?latitude=50.0&longitude=14.0". */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void clearRequests() {
        synchronized (requests) {
            requests.clear();
        }
    }

    /**
     * Waits up to timeoutMillis for a request whose target contains part, and returns the first
     * such target, or null. Requests received before the call count too.
     */
    public String awaitRequest(String part, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (requests) {
            while (true) {
                for (String r : requests) {
                    if (r.contains(part)) return r;
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) return null;
                requests.wait(left);
            }
        }
    }

    /** All events of the data in answer form (E), by id, ended ones included. */
    public JSONArray events() {
        JSONArray a = new JSONArray();
        for (Event e : events) a.put(e.json);
        return a;
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    // ---------------------------------------------------------------- data

    private ApiServer(String dataJson) throws IOException {
        today = LocalDate.now();
        try {
            JSONObject data = new JSONObject(dataJson);
            load(data);
            JSONObject raw = data.getJSONObject("app_info");
            appInfo = institute(raw).put("city", raw.optString("city", ""));
        } catch (JSONException e) {
            throw new IOException("bad stand-in API data: " + e.getMessage(), e);
        }
        socket = new ServerSocket();
        socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 50);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-api-server");
            t.setDaemon(true);
            return t;
        });
        pool.execute(this::acceptLoop);
    }

    private void load(JSONObject data) throws JSONException {
        JSONArray rawCities = data.getJSONArray("cities");
        for (int i = 0; i < rawCities.length(); i++) {
            JSONObject c = rawCities.getJSONObject(i);
            cityById.put(c.getLong("id"), c);
        }
        JSONArray rawInstitutes = data.getJSONArray("institutes");
        for (int i = 0; i < rawInstitutes.length(); i++) {
            JSONObject in = institute(rawInstitutes.getJSONObject(i));
            if (!cityById.containsKey(in.getLong("city_id")))
                throw new JSONException("institute " + in.get("id") + ": unknown city_id");
            instituteById.put(in.getLong("id"), in);
        }
        for (int i = 0; i < rawCities.length(); i++) {
            JSONObject c = rawCities.getJSONObject(i);
            JSONArray ins = new JSONArray();
            for (JSONObject in : instituteById.values()) {
                if (in.getLong("city_id") == c.getLong("id")) ins.put(in);
            }
            cities.add(new JSONObject().put("id", c.getLong("id")).put("name", c.getString("name"))
                    .put("latitude", c.getDouble("latitude")).put("longitude", c.getDouble("longitude"))
                    .put("institutes", ins));
        }
        JSONArray rawEvents = data.getJSONArray("events");
        for (int i = 0; i < rawEvents.length(); i++) {
            Event e = event(rawEvents.getJSONObject(i));
            if (eventById.put(e.id, e) != null) throw new JSONException("event " + e.id + ": duplicate id");
            events.add(e);
        }
        events.sort(Comparator.comparingLong(e -> e.id));
    }

    private static JSONObject institute(JSONObject raw) throws JSONException {
        JSONObject out = new JSONObject();
        for (String f : INSTITUTE_FIELDS) {
            if (f.equals("id") || f.equals("city_id")) out.put(f, raw.getLong(f));
            else if (f.equals("latitude") || f.equals("longitude")) out.put(f, raw.getDouble(f));
            else out.put(f, raw.optString(f, ""));
        }
        return out;
    }

    private Event event(JSONObject raw) throws JSONException {
        Event e = new Event();
        e.id = raw.getLong("id");
        e.instituteId = raw.getLong("institute_id");
        JSONObject in = instituteById.get(e.instituteId);
        if (in == null) throw new JSONException("event " + e.id + ": unknown institute_id");
        e.cityId = in.getLong("city_id");
        JSONObject city = cityById.get(e.cityId);
        e.start = when(raw.getString("start"), e.id);
        e.end = when(raw.getString("end"), e.id);
        if (e.end.isBefore(e.start)) throw new JSONException("event " + e.id + ": ends before it starts");
        e.lat = raw.optDouble("latitude", in.getDouble("latitude"));
        e.lng = raw.optDouble("longitude", in.getDouble("longitude"));
        String name = raw.getString("name");
        String description = raw.optString("description", "");
        e.text = (name + "\n" + description).toLowerCase(Locale.ROOT);
        e.json = new JSONObject()
                .put("id", e.id)
                .put("institute", in)
                .put("name", name)
                .put("started_at", TIME_FORMAT.format(e.start))
                .put("ended_at", TIME_FORMAT.format(e.end))
                .put("timezone", raw.optString("timezone", city.optString("timezone", "")))
                .put("location", raw.optString("location", ""))
                .put("facebook_id", raw.optString("facebook_id", String.valueOf(200000000000000L + e.id)))
                .put("cover_url", raw.optString("cover_url", ""))
                .put("description", description)
                .put("city", city.getString("name"))
                .put("country", city.optString("country", ""))
                .put("latitude", e.lat)
                .put("longitude", e.lng)
                .put("street", raw.optString("street", in.getString("street")))
                .put("ZIP", raw.optString("ZIP", in.getString("ZIP")));
        return e;
    }

    /** "+1d 19:00", "-2d 10:00", "SAT 10:00", "SUN+7d 18:00" -> absolute local time. */
    private LocalDateTime when(String spec, long eventId) throws JSONException {
        Matcher m = DAY_SPEC.matcher(spec.trim());
        if (!m.matches() || (m.group(1) == null && m.group(2) == null))
            throw new JSONException("event " + eventId + ": bad time \"" + spec + "\"");
        LocalDate day = today;
        if (m.group(1) != null) {
            day = today.with(TemporalAdjusters.nextOrSame(DayOfWeek.SATURDAY));
            if (m.group(1).equals("SUN")) day = day.plusDays(1);
        }
        if (m.group(2) != null) day = day.plusDays(Long.parseLong(m.group(2)));
        String t = m.group(3).length() == 4 ? "0" + m.group(3) : m.group(3);
        try {
            return LocalDateTime.of(day, LocalTime.parse(t));
        } catch (DateTimeParseException ex) {
            throw new JSONException("event " + eventId + ": bad time \"" + spec + "\"");
        }
    }

    // ---------------------------------------------------------------- HTTP

    private static final class Answer {
        final int status;
        final JSONObject body;

        Answer(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    private static final class BadRequest extends RuntimeException {
        private static final long serialVersionUID = 1L;

        BadRequest(String message) {
            super(message);
        }
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                pool.execute(() -> serve(s));
            } catch (SocketException closed) {
                return;
            } catch (IOException | RuntimeException e) {
                if (socket.isClosed()) return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket c = s) {
            c.setSoTimeout(15000);
            InputStream in = new BufferedInputStream(c.getInputStream());
            String line = readLine(in);
            if (line == null || line.isEmpty()) return;
            String header;
            do {
                header = readLine(in);                  // headers are not needed
            } while (header != null && !header.isEmpty());
            int sp = line.indexOf(' ');
            String method = sp < 0 ? line : line.substring(0, sp);
            String target = sp < 0 ? "" : line.substring(sp + 1);
            int last = target.lastIndexOf(' ');
            if (last >= 0 && target.startsWith("HTTP/", last + 1)) target = target.substring(0, last);
            synchronized (requests) {
                requests.add(target);
                requests.notifyAll();
            }
            Answer a;
            if (!method.equals("GET")) {
                a = error(405, "only GET is supported");
            } else {
                try {
                    a = route(target);
                } catch (BadRequest e) {
                    a = error(400, e.getMessage());
                } catch (RuntimeException | JSONException e) {
                    a = error(500, String.valueOf(e));
                }
            }
            byte[] body = a.body.toString().getBytes(StandardCharsets.UTF_8);
            String head = "HTTP/1.1 " + a.status + " " + reason(a.status) + "\r\n"
                    + "Content-Type: application/json; charset=utf-8\r\n"
                    + "Content-Length: " + body.length + "\r\n"
                    + "Connection: close\r\n\r\n";
            OutputStream out = c.getOutputStream();
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
        } catch (IOException ignored) {
            // client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) != -1 && ch != '\n') {
            if (b.size() > 65536) throw new IOException("line too long");
            b.write(ch);
        }
        if (ch == -1 && b.size() == 0) return null;
        String s = b.toString(StandardCharsets.UTF_8);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            default: return "Internal Server Error";
        }
    }

    private static Answer error(int status, String message) {
        try {
            return new Answer(status, new JSONObject().put("error", message).put("status", status));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Answer route(String target) throws JSONException {
        String path = target;
        String query = "";
        int q = target.indexOf('?');
        if (q >= 0) {
            path = target.substring(0, q);
            query = target.substring(q + 1);
        }
        if (!path.startsWith(PREFIX)) return error(404, "no such path: " + path);
        String rel = path.substring(PREFIX.length());
        Map<String, String> p = parseQuery(query);
        Matcher m;
        if (rel.equals("cities.json")) return new Answer(200, cities(p));
        if (rel.equals("events/nearby.json")) return new Answer(200, nearby(p));
        if (rel.equals("events/existing.json")) return new Answer(200, existing(p));
        if ((m = CITY_EVENTS.matcher(rel)).matches()) {
            long id = Long.parseLong(m.group(1));
            if (!cityById.containsKey(id)) return error(404, "no city " + id);
            return new Answer(200, eventList(p, e -> e.cityId == id, null));
        }
        if ((m = INSTITUTE_EVENTS.matcher(rel)).matches()) {
            long id = Long.parseLong(m.group(1));
            if (!instituteById.containsKey(id)) return error(404, "no institute " + id);
            return new Answer(200, eventList(p, e -> e.instituteId == id, null));
        }
        return error(404, "no such path: " + path);
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> p = new HashMap<>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            p.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return p;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s.replace('+', ' ');
        }
    }

    // ---------------------------------------------------------------- the five calls

    private JSONObject cities(Map<String, String> p) throws JSONException {
        double lat = number(p, "latitude");
        double lng = number(p, "longitude");
        JSONObject nearest = null;
        double best = Double.MAX_VALUE;
        JSONArray list = new JSONArray();
        for (JSONObject c : cities) {
            list.put(c);
            double d = distanceKm(lat, lng, c.getDouble("latitude"), c.getDouble("longitude"));
            if (d < best) {
                best = d;
                nearest = c;
            }
        }
        JSONObject near = nearest == null ? new JSONObject().put("id", 0)
                : new JSONObject().put("id", nearest.getLong("id")).put("name", nearest.getString("name"));
        return new JSONObject()
                .put("cities", list)
                .put("nearest_city", near)
                .put("in_radius", best <= CITY_RADIUS_KM)
                .put("app_info", appInfo);
    }

    private JSONObject nearby(Map<String, String> p) throws JSONException {
        double lat = number(p, "latitude");
        double lng = number(p, "longitude");
        Map<Long, Double> distance = new HashMap<>();
        for (Event e : events) distance.put(e.id, distanceKm(lat, lng, e.lat, e.lng));
        Comparator<Event> order = Comparator.<Event>comparingDouble(e -> distance.get(e.id))
                .thenComparing(e -> e.start).thenComparingLong(e -> e.id);
        return eventList(p, e -> distance.get(e.id) <= NEARBY_RADIUS_KM, order);
    }

    private JSONObject existing(Map<String, String> p) throws JSONException {
        Set<Long> ids = new LinkedHashSet<>();
        for (String s : p.getOrDefault("ids", "").split(",")) {
            try {
                ids.add(Long.parseLong(s.trim()));
            } catch (NumberFormatException ignored) {
                // not an id: nothing exists under it
            }
        }
        JSONArray list = new JSONArray();
        for (long id : ids) {
            Event e = eventById.get(id);
            if (e != null) list.put(e.json);
        }
        return new JSONObject().put("events", list);
    }

    /** Not yet ended, filter, search, interval; sorted (default: started_at, id); then paged. */
    private JSONObject eventList(Map<String, String> p, Predicate<Event> filter, Comparator<Event> order) throws JSONException {
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        String search = p.getOrDefault("search", "").trim().toLowerCase(Locale.ROOT);
        LocalDateTime from = time(p, "interval_start_at");
        LocalDateTime to = time(p, "interval_end_at");
        int page = Math.max(1, integer(p, "page", 1));
        int perPage = integer(p, "per_page", 0);
        int offset = Math.max(0, integer(p, "offset", 0));
        List<Event> hits = new ArrayList<>();
        for (Event e : events) {
            if (e.end.isBefore(now) || !filter.test(e)) continue;
            if (!search.isEmpty() && !e.text.contains(search)) continue;
            if (to != null && e.start.isAfter(to)) continue;
            if (from != null && e.end.isBefore(from)) continue;
            hits.add(e);
        }
        hits.sort(order != null ? order : Comparator.<Event, LocalDateTime>comparing(e -> e.start).thenComparingLong(e -> e.id));
        long skip = offset + (perPage > 0 ? (long) (page - 1) * perPage : 0);
        long limit = perPage > 0 ? perPage : Long.MAX_VALUE;
        JSONArray list = new JSONArray();
        for (int i = 0; i < hits.size(); i++) {
            if (i >= skip && i - skip < limit) list.put(hits.get(i).json);
        }
        return new JSONObject().put("events", list);
    }

    private static double number(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null || v.trim().isEmpty()) throw new BadRequest(name + " is required");
        try {
            double d = Double.parseDouble(v.trim());
            if (Double.isNaN(d) || Double.isInfinite(d)) throw new NumberFormatException();
            return d;
        } catch (NumberFormatException e) {
            throw new BadRequest(name + " is not a number: " + v);
        }
    }

    private static int integer(Map<String, String> p, String name, int missing) {
        String v = p.get(name);
        if (v == null || v.trim().isEmpty()) return missing;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new BadRequest(name + " is not an integer: " + v);
        }
    }

    /** "yyyy-MM-dd HH:mm:ss", the app's R.string.simple_date_format. */
    private static LocalDateTime time(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null || v.trim().isEmpty()) return null;
        try {
            return LocalDateTime.parse(v.trim(), TIME_FORMAT);
        } catch (DateTimeParseException e) {
            throw new BadRequest(name + " is not \"yyyy-MM-dd HH:mm:ss\": " + v);
        }
    }

    /** Great-circle distance (haversine), mean Earth radius 6371 km. */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
