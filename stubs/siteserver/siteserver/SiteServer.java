// A stand-in for the building's site server, used for running and testing the app on this machine.
// It serves the app's HTTPS API from a small JSON site file that it re-reads on every request, so a
// test can edit the file while the server runs. Run it as:
//   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=siteserver.SiteServer
//       -Dexec.arguments=8443,stubs/siteserver/site.json
package siteserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two roles on one port, told apart by path: the registration address "/" (get_version, get_schema,
 * get_cert) and the site address "/site/" (everything else). The key stores server.p12 and
 * client.p12 are looked up next to the site file.
 */
public class SiteServer {
    /** Password of server.p12 (store and key). */
    static final String SERVER_KEY_STORE_PASSWORD = "siteserver";

    /** Reply statuses; the message is {} for all but OK. */
    static final int OK = 0, BAD_TOKEN = 1001, BAD_CODE = 1003, NOT_ALLOWED = 1007,
            UNKNOWN_CALL = 1008, BAD_REQUEST = 1009, SERVER_ERROR = 9999;

    static final List<String> TOKEN_APIS = Arrays.asList("get_group_configuration",
            "get_access_configuration", "get_state", "destination_call", "get_elevator_status");

    /** Ends a request with a nonzero status; the text only goes to the log. */
    static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        ApiError(int status, String why) { super(why); this.status = status; }
    }

    /** A lift as the router sees it: its group, index, the floors it serves and where it is now. */
    class Lift {
        final int group, index;
        final List<Integer> serves;
        final String key;
        int floor;

        Lift(int location, int group, JSONObject lift, List<Integer> groupFloors) throws JSONException {
            this.group = group;
            index = lift.getInt("index");
            serves = lift.has("serves") ? ints(lift.getJSONArray("serves")) : groupFloors;
            key = location + "/" + group + "/" + index;
            floor = liftFloors.getOrDefault(key, lift.getInt("start_floor"));
        }
    }

    private final HttpsServer server;
    private final Path siteFile;
    private final SecureRandom random = new SecureRandom();
    /** token -> {access configuration last sent, group configuration last sent} (JSON text). */
    private final Map<String, String[]> tokens = new HashMap<>();
    /** call id -> {location id, group id, lift index, source floor}. */
    private final Map<Integer, int[]> calls = new HashMap<>();
    /** "location/group/lift" -> current floor index, once a lift has moved. */
    private final Map<String, Integer> liftFloors = new HashMap<>();
    private int lastCallId = 0;

    private SiteServer(int port, Path siteFile) throws Exception {
        this.siteFile = siteFile;
        readSite(); // fail at start on a broken site file
        char[] password = SERVER_KEY_STORE_PASSWORD.toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(siteFile.resolveSibling("server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public static SiteServer start(int port, String siteFile) throws Exception {
        return new SiteServer(port, Paths.get(siteFile).toAbsolutePath());
    }

    public int getPort() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: SiteServer <port> <site file>");
            System.exit(2);
        }
        SiteServer s = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Site server: registration address https://127.0.0.1:" + s.getPort()
                + "/ (site address under /site/), site file " + s.siteFile);
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean siteRole = path.startsWith("/site/");
        String api = path.substring(siteRole ? 6 : 1);
        int status = OK;
        String why = "";
        JSONObject message;
        try {
            Map<String, String> params = params(ex.getRequestBody());
            synchronized (this) {
                message = siteRole ? siteApi(api, params, readSite()) : registrationApi(api, params, readSite(), ex);
            }
        } catch (Exception e) {
            status = e instanceof ApiError ? ((ApiError) e).status : SERVER_ERROR;
            why = e instanceof ApiError ? e.getMessage() : e.toString();
            message = new JSONObject();
        }
        String reply = "{\"msg_type\":" + JSONObject.quote(api + "_resp") + ",\"version\":2.0,\"status\":"
                + status + ",\"message\":" + message + "}\n";
        System.out.println(ex.getRequestMethod() + " " + path + " -> " + status + (why.isEmpty() ? "" : " (" + why + ")"));
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The app's body: "&name=value&name=value...". */
    static Map<String, String> params(InputStream in) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    static int intParam(Map<String, String> params, String name) {
        try {
            return Integer.parseInt(params.get(name).trim());
        } catch (NullPointerException | NumberFormatException e) {
            throw new ApiError(BAD_REQUEST, "missing or bad " + name);
        }
    }

    private JSONObject readSite() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(siteFile), StandardCharsets.UTF_8));
    }

    // ---- APIs ----

    private JSONObject registrationApi(String api, Map<String, String> p, JSONObject site, HttpExchange ex)
            throws Exception {
        switch (api) {
            case "get_version":
                return new JSONObject().put("api_common", site.getString("api_common"));
            case "get_schema":
                return schema(p, site);
            case "get_cert": {
                checkCode(p, site);
                String host = ex.getRequestHeaders().getFirst("Host");
                if (host == null) // HTTP/1.0 client: use the address the request came in on
                    host = ex.getLocalAddress().getAddress().getHostAddress() + ":" + ex.getLocalAddress().getPort();
                byte[] clientKeys = Files.readAllBytes(siteFile.resolveSibling("client.p12"));
                return new JSONObject().put("srv_url", "https://" + host + "/site")
                        .put("cert", Base64.getEncoder().encodeToString(clientKeys));
            }
            default:
                throw new ApiError(BAD_REQUEST, "no API " + api + " at the registration address");
        }
    }

    private JSONObject siteApi(String api, Map<String, String> p, JSONObject site) throws Exception {
        switch (api) {
            case "get_version":
                return new JSONObject().put("api_mop", site.getString("api_mop"))
                        .put("api_common", site.getString("api_common"));
            case "get_schema":
                return schema(p, site);
            case "get_credentials": {
                checkCode(p, site);
                byte[] bytes = new byte[16];
                random.nextBytes(bytes);
                String token = String.format("%032x", new BigInteger(1, bytes));
                tokens.put(token, new String[2]);
                System.out.println("  token " + token + " for " + p.get("device_name") + " (" + p.get("fingerprint") + ")");
                return new JSONObject().put("token", token).put("site_name", site.getString("site_name"))
                        .put("site_coordinates", site.getString("site_coordinates"));
            }
        }
        if (!TOKEN_APIS.contains(api)) throw new ApiError(BAD_REQUEST, "no API " + api + " at the site address");
        String[] sent = tokens.get(p.get("token"));
        if (sent == null) throw new ApiError(BAD_TOKEN, "missing or unknown token");
        switch (api) {
            case "get_group_configuration": {
                JSONObject conf = groupConfiguration(site);
                sent[1] = conf.toString();
                return conf;
            }
            case "get_access_configuration": {
                JSONObject conf = accessConfiguration(site);
                sent[0] = conf.toString();
                return conf;
            }
            case "get_state":
                return new JSONObject()
                        .put("access_status", changed(sent[0], accessConfiguration(site)))
                        .put("configuration_status", changed(sent[1], groupConfiguration(site)))
                        .put("site_catalyst", site.getInt("site_catalyst"))
                        .put("building_status", site.getInt("building_status"));
            case "destination_call":
                return destinationCall(p, site);
            default:
                return elevatorStatus(p, site);
        }
    }

    /** 1 when a configuration was sent to this token and the site file now gives a different one. */
    static int changed(String sent, JSONObject now) {
        return sent != null && !sent.equals(now.toString()) ? 1 : 0;
    }

    static JSONObject schema(Map<String, String> p, JSONObject site) throws JSONException {
        String name = p.get("api_name");
        JSONObject schemas = site.getJSONObject("schemas");
        if (name == null || !schemas.has(name)) throw new ApiError(BAD_REQUEST, "no schema " + name);
        return new JSONObject().put("name", name).put("schema", schemas.getJSONObject(name));
    }

    /** The app sends the hex SHA-1 of the access code written twice. */
    static void checkCode(Map<String, String> p, JSONObject site) throws Exception {
        String code = site.getString("access_code");
        byte[] digest = MessageDigest.getInstance("SHA-1").digest((code + code).getBytes(StandardCharsets.UTF_8));
        if (!String.format("%040x", new BigInteger(1, digest)).equals(p.get("activation_code")))
            throw new ApiError(BAD_CODE, "wrong activation code");
    }

    static JSONObject groupConfiguration(JSONObject site) throws JSONException {
        JSONArray locations = new JSONArray();
        for (JSONObject loc : objects(site.getJSONArray("locations"))) {
            JSONArray groups = new JSONArray();
            for (JSONObject g : objects(loc.getJSONArray("groups"))) {
                JSONArray floors = new JSONArray(), lifts = new JSONArray();
                for (JSONObject f : objects(g.getJSONArray("floors"))) {
                    JSONArray types = new JSONArray();
                    for (int t : ints(f.has("types") ? f.getJSONArray("types") : site.getJSONArray("call_types")))
                        types.put(new JSONObject().put("type", t));
                    floors.put(new JSONObject().put("index", f.getInt("index"))
                            .put("short_name", f.getString("short_name")).put("types", types));
                }
                for (JSONObject l : objects(g.getJSONArray("lifts")))
                    lifts.put(new JSONObject().put("index", l.getInt("index")).put("short_name", l.getString("short_name")));
                groups.put(new JSONObject().put("group_id", g.getInt("group_id"))
                        .put("floor_conf", floors).put("lift_conf", lifts));
            }
            locations.put(new JSONObject().put("location_id", loc.getInt("location_id"))
                    .put("name", loc.getString("name")).put("groups", groups));
        }
        return new JSONObject().put("locations", locations).put("site_coordinates", site.getString("site_coordinates"));
    }

    static JSONObject accessConfiguration(JSONObject site) throws JSONException {
        JSONArray callTypes = new JSONArray(), locations = new JSONArray();
        for (int t : ints(site.getJSONArray("call_types"))) callTypes.put(new JSONObject().put("type", t));
        for (JSONObject loc : objects(site.getJSONArray("locations"))) {
            JSONArray floors = new JSONArray();
            for (int f : ints(loc.getJSONArray("allowed_floors"))) floors.put(new JSONObject().put("index", f));
            locations.put(new JSONObject().put("location_id", loc.getInt("location_id")).put("floors", floors));
        }
        return new JSONObject().put("call_types", callTypes).put("locations", locations);
    }

    // ---- Lifts ----

    /** The lifts of a location; fills order with its floor indexes in site file order. */
    private List<Lift> lifts(JSONObject site, int locationId, List<Integer> order) throws JSONException {
        for (JSONObject loc : objects(site.getJSONArray("locations"))) {
            if (loc.getInt("location_id") != locationId) continue;
            List<Lift> lifts = new ArrayList<>();
            for (JSONObject g : objects(loc.getJSONArray("groups"))) {
                List<Integer> groupFloors = new ArrayList<>();
                for (JSONObject f : objects(g.getJSONArray("floors"))) {
                    groupFloors.add(f.getInt("index"));
                    if (!order.contains(f.getInt("index"))) order.add(f.getInt("index"));
                }
                for (JSONObject l : objects(g.getJSONArray("lifts")))
                    lifts.add(new Lift(locationId, g.getInt("group_id"), l, groupFloors));
            }
            return lifts;
        }
        throw new ApiError(BAD_REQUEST, "no location " + locationId);
    }

    private JSONObject destinationCall(Map<String, String> p, JSONObject site) throws JSONException {
        int src = intParam(p, "source_floor"), dst = intParam(p, "destination_floor");
        int type = intParam(p, "call_type"), locationId = intParam(p, "location_id");
        List<Integer> order = new ArrayList<>();
        List<Lift> lifts = lifts(site, locationId, order);
        List<Integer> allowed = new ArrayList<>();
        for (JSONObject loc : objects(site.getJSONArray("locations")))
            if (loc.getInt("location_id") == locationId) allowed = ints(loc.getJSONArray("allowed_floors"));
        allowed.retainAll(order);
        if (!ints(site.getJSONArray("call_types")).contains(type))
            throw new ApiError(NOT_ALLOWED, "call type " + type + " not allowed");
        if (!allowed.contains(src) || !allowed.contains(dst) || src == dst)
            throw new ApiError(NOT_ALLOWED, "floors " + src + " -> " + dst + " unknown, not allowed or equal");
        int guidance = 0, from = src, to = dst;
        Lift lift = nearest(lifts, order, src, dst);
        if (lift == null) { // no lift serves both floors: guide the passenger
            boolean srcServed = lifts.stream().anyMatch(l -> l.serves.contains(src));
            boolean dstServed = lifts.stream().anyMatch(l -> l.serves.contains(dst));
            List<Integer> candidates = new ArrayList<>(allowed);
            int target = srcServed ? dst : src;
            candidates.sort((a, b) -> distance(order, a, target) - distance(order, b, target));
            for (int f : candidates) {
                if (!srcServed) { // walk to another source floor
                    guidance = 1;
                    from = f;
                    lift = nearest(lifts, order, f, dst);
                } else if (!dstServed) { // walk on from another destination floor
                    guidance = 2;
                    to = f;
                    lift = nearest(lifts, order, src, f);
                } else if (nearest(lifts, order, f, dst) != null) { // change lifts at floor f
                    guidance = 3;
                    to = f;
                    lift = nearest(lifts, order, src, f);
                }
                if (lift != null) break;
            }
            if (lift == null) throw new ApiError(NOT_ALLOWED, "no lift route " + src + " -> " + dst);
        }
        int callId = ++lastCallId;
        calls.put(callId, new int[] {locationId, lift.group, lift.index, from});
        JSONObject m = new JSONObject().put("call_id", callId).put("elevator_id", lift.index)
                .put("group_id", lift.group).put("location_id", locationId)
                .put("call_status", lift.floor == from ? 2 : 1);
        if (guidance == 1) m.put("call_guidance", 1).put("source_floor", from);
        else if (guidance > 1) m.put("call_guidance", guidance).put("destination_floor", to);
        return m;
    }

    /** The lift serving both floors that is nearest to from, or null. */
    static Lift nearest(List<Lift> lifts, List<Integer> order, int from, int to) {
        Lift best = null;
        for (Lift l : lifts) {
            if (l.serves.contains(from) && l.serves.contains(to)
                    && (best == null || distance(order, l.floor, from) < distance(order, best.floor, from))) best = l;
        }
        return best;
    }

    static int distance(List<Integer> order, int a, int b) {
        return Math.abs(order.indexOf(a) - order.indexOf(b));
    }

    /** Moves the call's lift one floor toward the call's source floor and reports where it is. */
    private JSONObject elevatorStatus(Map<String, String> p, JSONObject site) throws JSONException {
        int[] call = calls.get(intParam(p, "call_id"));
        if (call == null) throw new ApiError(UNKNOWN_CALL, "unknown call_id " + p.get("call_id"));
        List<Integer> order = new ArrayList<>();
        for (Lift lift : lifts(site, call[0], order)) {
            if (lift.group != call[1] || lift.index != call[2]) continue;
            int at = order.indexOf(lift.floor), source = order.indexOf(call[3]);
            if (at < 0 || source < 0) throw new ApiError(SERVER_ERROR, "lift or source floor not in the site file");
            lift.floor = order.get(at + Integer.signum(source - at));
            liftFloors.put(lift.key, lift.floor);
            return new JSONObject().put("elevator_position", lift.floor)
                    .put("next_landing", lift.floor == call[3] ? "" : String.valueOf(call[3]));
        }
        throw new ApiError(UNKNOWN_CALL, "the lift of call " + p.get("call_id") + " is gone from the site file");
    }

    // ---- JSON helpers ----

    static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    static List<Integer> ints(JSONArray array) throws JSONException {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getInt(i));
        return list;
    }
}
