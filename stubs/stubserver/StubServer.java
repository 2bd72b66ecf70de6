/*
 * Runs an HTTPS server on the loopback address whose endpoints read and change one in-memory JSON
 * store parsed from the seed. handle turns a request into a Call and picks the endpoint by "VERB
 * path", adding the SOAP action on the GIS path or falling back to a trailing * for the last
 * segment. It then checks the bearer token against the sessions that authenticate fills, and wraps
 * the result as a JSON-RPC reply, a SOAP envelope or plain JSON. Seed times in tasks and timesheet
 * events are turned into epoch numbers once, in the constructor, through millis.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's field-service server, so that runs and tests on this machine get real
 * answers: the json host (JSON-RPC envelopes {"service","method","id","params"} posted to
 * /apps/uiservice/<Service>/<method>, and the GIS SOAP service) and the rest host (/wsapi/v3/...,
 * /wm-rest/..., /api/oculusservices/..., after the host's own path prefix such as
 * /t/fsm-api.example/gm/eu). Every endpoint works on an in-memory store loaded from a seed file
 * (default stubs/stubserver/seed.json): sign-in checks the users' passwords, lists return what the
 * store holds, updates change it, uploads keep the file, searches filter. Every call but sign-in
 * needs the sign-in's token as "Authorization: Bearer <token>", else 401.
 * <p>
 * It listens with TLS on 127.0.0.1 (port 443 unless told) with the key made by
 * scripts/make-cert.sh (system properties stubserver.keystore and stubserver.password override
 * target/stubserver/server.p12 and "stubserver"). Start it with
 * {@code java -cp <gson jar> stubs/stubserver/StubServer.java [seed file] [port]}, or in-process
 * with {@code new StubServer(seed, port).start()} and {@code stop()}.
 */
public class StubServer {

    public static final String DEFAULT_SEED = "stubs/stubserver/seed.json";
    public static final int DEFAULT_PORT = 443;
    public static final String DEFAULT_KEYSTORE = "target/stubserver/server.p12";
    public static final String DEFAULT_PASSWORD = "stubserver";

    private static final String UISERVICE = "/apps/uiservice/";
    private static final String GIS = "/apps/gismap/jws/GisWebService.jws";
    private static final String AUTHENTICATE = "POST /apps/uiservice/AuthenticationService/authenticate";
    private static final String[] REST_ROOTS = {"/wsapi/", "/wm-rest/", "/api/oculusservices/"};
    private static final String CATALOG_FILES = "/wm-rest/v1/jobmanagement/parts/catalogs/";
    private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter ISO_Z = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
    private static final Pattern TODAY = Pattern.compile("@today([+-]\\d+)?(?: (\\d{1,2}):(\\d{2}))?");
    private static final Set<String> CLOSED = Set.of("COM", "INC", "RET");
    /** Task progression method: the status it sets, then the statuses it may start from. */
    private static final Map<String, String[]> PROGRESSIONS = Map.of(
            "acceptTask", new String[]{"DIS", "FDS"},
            "rejectTask", new String[]{"RET", "FDS DIS"},
            "onRoute", new String[]{"ONR", "DIS"},
            "onRouteAborted", new String[]{"DIS", "ONR INP"},
            "onSite", new String[]{"INP", "DIS ONR"},
            "closeTaskComplete", new String[]{"COM", "FDS DIS ONR INP"},
            "closeTaskIncomplete", new String[]{"INC", "FDS DIS ONR INP"});

    private final Map<String, Endpoint> endpoints = new LinkedHashMap<>();
    /**
     * Bearer token to the signed-in user's store object; entries are added by authenticate and
     * none is ever removed.
     */
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private final JsonObject store;
    private final int port;
    private HttpsServer server;
    private ExecutorService executor;

    /**
     * The endpoints, one per line: "VERB path" (the path after the rest host's prefix; * stands
     * for the last path segment), SOAP ones with their SOAPAction after the path.
     */
    private void endpoints() {
        on(AUTHENTICATE, this::authenticate);
        on("POST /apps/uiservice/AuthorizationService/hasBulkCapabilities", this::capabilities);
        on("POST /apps/uiservice/LogService/logMessage", c -> keep("logs", c));
        on("POST /apps/uiservice/CustomerConfigurationJSONService/getExtensionValues", this::extensionValues);
        on("POST /apps/uiservice/ResourceManagementJSONService/getResourceIdentities", this::resourceIdentities);
        on("POST /apps/uiservice/ResourceManagementJSONService/getResourceDetails", this::resourceDetails);
        on("POST /apps/uiservice/ResourceManagementJSONService/getWorkingHoursForADay", this::workingHours);
        on("POST /apps/uiservice/ResourceManagementJSONService/getAbsence", this::absence);
        on("POST /apps/uiservice/ResourceManagementJSONService/getTaskTimesByResource", this::taskTimes);
        on("POST /apps/uiservice/NodeHierarchyService/getClientOrgHierarchy", this::orgHierarchy);
        on("POST /apps/uiservice/AlertService/getAlertStatus", this::alerts);
        on("POST /apps/uiservice/AlertService/getAlertLastTimestamp", this::lastAlert);
        on("POST /apps/uiservice/VehicleService/getVehicleList", this::vehicleList);
        on("POST /apps/uiservice/VehicleService/getVehicleDetails", this::vehicleDetails);
        on("POST /apps/uiservice/LandmarkService/getLandmarkType", c -> list("landmarkTypes"));
        on("POST /apps/uiservice/LandmarkService/getLandmarkIdentities", this::landmarkIdentities);
        on("POST /apps/uiservice/LandmarkService/getLandmarksDetail", this::landmarksDetail);
        on("POST /apps/uiservice/LandmarkService/addLandmark", this::addLandmark);
        on("POST /apps/uiservice/AlarmManagementJSONService/createDeferredAlarm", c -> saveAlarm(c, true));
        on("POST /apps/uiservice/AlarmManagementJSONService/editDeferredAlarm", c -> saveAlarm(c, false));
        on("POST /apps/uiservice/AlarmManagementJSONService/deleteDeferredAlarm", c -> endAlarm(c, false));
        on("POST /apps/uiservice/AlarmManagementJSONService/triggerDeferredAlarm", c -> endAlarm(c, true));
        on("POST /apps/uiservice/JobManagementJSONService/getTaskDetails", this::taskDetails);
        for (String method : PROGRESSIONS.keySet()) {
            on("POST /apps/uiservice/JobManagementJSONService/" + method, this::progression);
        }
        on("POST /apps/uiservice/JobManagementJSONService/updateTaskMinimumDetails", this::updateTaskMinimum);
        on("POST /apps/uiservice/ScheduleManagementService/updateTaskETA", this::updateTaskTime);
        on("POST /apps/uiservice/ScheduleManagementService/updateExecutingTaskECTAndPropagate", this::updateTaskTime);
        on("POST /apps/uiservice/JobManagementJSONService/getTaskTypes", c -> list("taskTypes"));
        on("POST /apps/uiservice/JobManagementJSONService/getTaskTimeZones", c -> list("taskTimeZones"));
        on("POST /apps/uiservice/JobManagementJSONService/getTaskTimeSubTypes", c -> list("taskTimeSubTypes"));
        on("POST /apps/uiservice/JobManagementJSONService/createTask", this::createTask);
        on("POST /apps/uiservice/JobManagementJSONService/getTaskHistory", this::taskHistory);
        on("POST /apps/uiservice/JobManagementJSONService/uploadFile", this::uploadFile);
        on("POST /apps/uiservice/JobManagementJSONService/downloadFile", this::downloadFile);
        on("POST /apps/uiservice/JobManagementJSONService/getMasterForms", this::masterForms);
        on("POST /apps/uiservice/JobManagementJSONService/getCurrentUTCTime", c -> new JsonPrimitive(LOCAL.format(now())));
        on("POST /apps/uiservice/JobManagementJSONService/getTasksForWorkOrder",
                c -> array(filter("tasks", "workOrderReference", str(c.obj(), "workOrderReference"))));
        on("POST /apps/uiservice/JobManagementJSONService/getWorkOrderTimesheetApprovals",
                c -> array(filter("woApprovals", "woReference", str(c.obj(), "workOrderReference"))));
        on("POST /apps/uiservice/JobManagementJSONService/sendWorkOrderTimesheetApproval", this::woApproval);
        on("POST /apps/uiservice/TimesheetJSONService/getEventDefinitions", this::eventDefinitions);
        on("POST /apps/uiservice/TimesheetJSONService/getEvents", this::events);
        on("POST /apps/uiservice/TimesheetJSONService/saveEvent", this::saveEvent);
        on("POST /apps/uiservice/TimesheetJSONService/deleteEvent", this::deleteEvent);
        on("POST /apps/uiservice/TemplateManagementJSONService/getTemplates", this::templates);
        on("POST /apps/uiservice/TemplateManagementJSONService/saveFormData", this::saveFormData);
        on("POST /apps/uiservice/FeedbackJSONService/sendFeedback", c -> keep("feedback", c));
        on("POST " + GIS + " getMobilePath", this::mobilePath);
        on("POST " + GIS + " reverseGeocode", this::reverseGeocode);
        on("POST " + GIS + " forwardGeocode", this::forwardGeocode);
        on("GET /wsapi/v3/vehicles", this::vehiclesByName);
        on("PUT /wsapi/v3/vehicles/*", this::updateVehicle);
        on("GET /wsapi/v3/fieldmaster/vehicleFromIdentifier", this::vehicleFromIdentifier);
        on("POST /wsapi/v3/fieldmaster/empvehassociate", this::associate);
        on("GET /wsapi/v3/associations", this::associations);
        on("GET /wsapi/v3/employees/metrics", this::driverSafety);
        on("GET /wsapi/v3/employees/*", this::employee);
        on("GET /wsapi/v3/poiGeofences", this::poiGeofences);
        on("POST /wsapi/v3/locationevents", this::locationEvents);
        on("GET /wsapi/v3/addresses", this::searchAddresses);
        on("GET /wm-rest/v1/jobmanagement/parts/multi", this::taskParts);
        on("POST /wm-rest/v1/jobmanagement/parts", this::sendParts);
        on("GET /wm-rest/v1/jobmanagement/parts/catalogs", this::catalogs);
        on("GET " + CATALOG_FILES + "*", this::catalogFile);
        on("POST /api/oculusservices/v3/events", this::oculusEvents);
    }

    interface Endpoint {
        JsonElement call(Call call) throws Exception;
    }

    /** One request: its params (JSON-RPC params, SOAP specification or REST body) and caller. */
    static final class Call {
        JsonElement params;
        Map<String, List<String>> query;
        String last;
        JsonObject user;

        JsonObject obj() {
            return params != null && params.isJsonObject() ? params.getAsJsonObject() : new JsonObject();
        }

        String query(String name) {
            List<String> values = query.get(name);
            return values == null ? null : values.get(0);
        }
    }

    /** An answer other than the result: HTTP status 200 is a JSON-RPC error with code and message. */
    static final class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public StubServer(Path seed, int port) throws IOException {
        store = JsonParser.parseString(Files.readString(seed)).getAsJsonObject();
        this.port = port;
        for (String name : new String[]{"tasks", "timesheetEvents"}) {
            for (JsonObject o : objects(list(name))) {
                for (String key : new ArrayList<>(o.keySet())) {
                    // Top-level string times such as "@today 09:00" become epoch milliseconds;
                    // taskHours is an array, so the next loop handles it.
                    if (key.matches(".*(DateTime|Time|Dt)") && o.get(key).isJsonPrimitive() && o.get(key).getAsJsonPrimitive().isString()) {
                        o.addProperty(key, millis(o.get(key)));
                    }
                }
                // task hours count in epoch minutes (start, end) and epoch seconds (creation)
                for (JsonObject hours : objects(o, "taskHours")) {
                    for (String key : new ArrayList<>(hours.keySet())) {
                        if (hours.get(key).isJsonPrimitive() && hours.get(key).getAsJsonPrimitive().isString() && key.endsWith("Time")) {
                            hours.addProperty(key, millis(hours.get(key)) / (key.equals("creationTime") ? 1000 : 60000));
                        }
                    }
                }
            }
        }
        endpoints();
    }

    public static void main(String[] args) throws Exception {
        StubServer stub = new StubServer(Paths.get(args.length > 0 ? args[0] : DEFAULT_SEED),
                args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
        stub.start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("StubServer listening on https://127.0.0.1:" + stub.getPort());
    }

    public synchronized void start() throws Exception {
        char[] password = System.getProperty("stubserver.password", DEFAULT_PASSWORD).toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("stubserver.keystore", DEFAULT_KEYSTORE)))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        // Bound to the loopback address only; port 0 takes a free port, which getPort then
        // reports.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "StubServer");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            // Clearing server makes a later stop, such as the shutdown hook after an explicit
            // stop, do nothing.
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** A copy of the store as it stands, for tests to check what calls changed. */
    public JsonObject snapshot() {
        synchronized (store) {
            return store.deepCopy();
        }
    }

    private void on(String key, Endpoint endpoint) {
        endpoints.put(key, endpoint);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Cuts any host prefix before a REST root: "/t/a/b/wsapi/v3/vehicles" becomes
        // "/wsapi/v3/vehicles"; at == 0 means the path already starts at the root.
        for (String root : REST_ROOTS) {
            int at = path.indexOf(root);
            if (at > 0) {
                path = path.substring(at);
                break;
            }
        }
        String key = exchange.getRequestMethod() + " " + path;
        boolean rpc = path.startsWith(UISERVICE);
        boolean soap = path.equals(GIS);
        JsonElement id = JsonNull.INSTANCE;
        int status = 200;
        String out;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Call call = new Call();
            call.query = query(exchange.getRequestURI().getRawQuery());
            call.last = path.substring(path.lastIndexOf('/') + 1);
            if (soap) {
                String action = exchange.getRequestHeaders().getFirst("SOAPAction");
                Matcher element = Pattern.compile("<soap:Body><(\\w+)").matcher(body);
                // The SOAPAction header, quotes removed, wins; without it the first element inside
                // soap:Body names the action.
                action = action != null && !action.isEmpty() ? action.replace("\"", "") : element.find() ? element.group(1) : "";
                key += " " + action;
                // 15 is the length of "<specification>"; &amp; is unescaped last so that
                // "&amp;lt;" yields "&lt;" rather than "<".
                String spec = body.substring(body.indexOf("<specification>") + 15, body.indexOf("</specification>"));
                call.params = JsonParser.parseString(spec.replace("&lt;", "<").replace("&gt;", ">")
                        .replace("&quot;", "\"").replace("&amp;", "&"));
            } else if (rpc) {
                JsonObject envelope = JsonParser.parseString(body).getAsJsonObject();
                id = envelope.has("id") ? envelope.get("id") : JsonNull.INSTANCE;
                // UISERVICE ends in '/', so length - 1 keeps the slash:
                // "/apps/uiservice/LogService/logMessage" gives "/LogService", which the
                // envelope's service must equal.
                String service = path.substring(UISERVICE.length() - 1, path.lastIndexOf('/'));
                if (!call.last.equals(str(envelope, "method")) || !service.equals(str(envelope, "service"))) {
                    throw new Fail(400, null, "envelope does not match " + path);
                }
                call.params = envelope.get("params");
            } else {
                call.params = body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body);
            }
            Endpoint endpoint = endpoints.get(key);
            if (endpoint == null) {
                endpoint = endpoints.get(key.substring(0, key.lastIndexOf('/') + 1) + "*");
            }
            if (endpoint == null) {
                throw new Fail(404, null, "no endpoint " + key);
            }
            JsonElement result;
            // Endpoint calls run one at a time under the store lock; sign-in is the only call that
            // skips the token check.
            synchronized (store) {
                if (!key.equals(AUTHENTICATE)) {
                    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                    // Strips a leading "Bearer "; a header without it is looked up as given.
                    call.user = authorization == null ? null : sessions.get(authorization.replaceFirst("^Bearer ", ""));
                    if (call.user == null) {
                        throw new Fail(401, null, "unauthorized");
                    }
                }
                result = endpoint.call(call);
            }
            if (rpc) {
                JsonObject reply = new JsonObject();
                reply.add("id", id);
                reply.add("result", result == null ? JsonNull.INSTANCE : result);
                out = reply.toString();
            } else {
                out = soap ? soap(key.substring(key.lastIndexOf(' ') + 1), result.toString()) : result.toString();
            }
        } catch (Exception e) {
            // Other exceptions, such as unparsable JSON or bad base64 in an upload, become a 400
            // with their text as message, and their stack trace is printed.
            Fail fail = e instanceof Fail ? (Fail) e : new Fail(400, null, String.valueOf(e));
            if (!(e instanceof Fail)) {
                e.printStackTrace();
            }
            // A Fail with 200 stays a JSON-RPC error in an HTTP 200 reply; SOAP callers get it as
            // 500.
            status = soap && fail.status == 200 ? 500 : fail.status;
            JsonObject error = new JsonObject();
            if (fail.code != null) {
                error.addProperty("code", fail.code);
            }
            error.addProperty("message", fail.getMessage());
            JsonObject reply = new JsonObject();
            if (rpc) {
                reply.add("id", id);
            }
            reply.add("error", error);
            out = reply.toString();
        }
        System.out.println("StubServer " + status + " " + key);
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (soap && status == 200 ? "text/xml" : "application/json") + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }

    /**
     * Repeated names keep each value in order ("taskId=1&taskId=2" gives [1, 2]); a name without
     * "=" gets an empty value.
     */
    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                    String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                    query.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
                }
            }
        }
        return query;
    }

    private static String soap(String method, String json) {
        String text = json.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope"
                + " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                + "<soapenv:Body><" + method + "Response><" + method + "Return xsi:type=\"xsd:string\">" + text
                + "</" + method + "Return></" + method + "Response></soapenv:Body></soapenv:Envelope>";
    }

    // ---- sign-in, capabilities, configuration, kept messages

    private JsonElement authenticate(Call c) {
        // Usernames match ignoring case, passwords exactly; each success adds a new random token,
        // so one user may hold several sessions.
        String username = str(c.obj(), "username");
        for (JsonObject user : objects(list("users"))) {
            if (str(user, "username").equalsIgnoreCase(String.valueOf(username))
                    && str(user, "password").equals(str(c.obj(), "password"))) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, user);
                JsonObject result = new JsonObject();
                result.addProperty("resourceId", lng(user, "resourceId", 0));
                result.addProperty("token", token);
                return result;
            }
        }
        throw new Fail(200, null, "invalid username/password");
    }

    private JsonElement capabilities(Call c) {
        Set<String> granted = strings(c.user.get("capabilities"));
        JsonObject result = new JsonObject();
        for (String name : strings(c.obj().get("capabilities"))) {
            result.addProperty(name, granted.contains(name));
        }
        return result;
    }

    private JsonElement extensionValues(Call c) {
        JsonObject configuration = obj(c.user, "customerConfiguration");
        JsonObject result = new JsonObject();
        for (String name : strings(c.obj().get("extensionNames"))) {
            if (configuration.has(name)) {
                result.add(name, configuration.get(name));
            }
        }
        return result;
    }

    /** Keeps the params (a log message, a feedback) with who sent them and when. */
    private JsonElement keep(String name, Call c) {
        JsonObject entry = c.obj().deepCopy();
        entry.add("username", c.user.get("username"));
        entry.addProperty("receivedTime", LOCAL.format(now()));
        list(name).add(entry);
        return new JsonPrimitive(true);
    }

    // ---- employees, organisation, alerts

    private String displayName(JsonObject employee) {
        String name = str(employee, "displayName");
        return name != null && !name.isEmpty() ? name : str(employee, "firstName") + " " + str(employee, "lastName");
    }

    private JsonElement resourceIdentities(Call c) {
        JsonObject p = c.obj();
        JsonObject search = obj(p, "searchFields");
        JsonObject centroid = obj(search, "latLonCentroid");
        Set<String> orgIds = strings(search.get("orgIds"));
        String name = str(search, "displayName");
        Map<JsonObject, Double> distances = new IdentityHashMap<>();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject employee : objects(list("employees"))) {
            // An employee passes when its org unit is among orgIds (if any are given) and its
            // display name contains the text, ignoring case.
            if (!orgIds.isEmpty() && !orgIds.contains(str(employee, "orgUnitId"))
                    || name != null && !displayName(employee).toLowerCase().contains(name.toLowerCase())) {
                continue;
            }
            // With a centre given, employees without a position or beyond maxdistance, in the
            // centre's units, are left out.
            if (centroid.has("latitude")) {
                if (!employee.has("latitude")) {
                    continue;
                }
                double distance = distance(centroid, dbl(employee, "latitude"), dbl(employee, "longitude"));
                if (distance > dbl(centroid, "maxdistance")) {
                    continue;
                }
                distances.put(employee, distance);
            }
            found.add(employee);
        }
        // Distance order applies only when asked and some distance was worked out; otherwise names
        // sort ignoring case.
        found.sort(strings(p.get("sortFields")).contains("distance") && !distances.isEmpty()
                ? Comparator.comparing(distances::get) : Comparator.comparing(this::displayName, String.CASE_INSENSITIVE_ORDER));
        List<JsonObject> page = page(found, p);
        JsonArray ids = new JsonArray();
        JsonArray road = new JsonArray();
        for (JsonObject employee : page) {
            ids.add(lng(employee, "resourceId", 0));
            if (distances.containsKey(employee)) {
                road.add(Math.round(distances.get(employee) * 100) / 100.0);
            }
        }
        JsonObject result = new JsonObject();
        result.add("resourceList", ids);
        // Rows after this page: 7 found, startRange 3 and 2 on the page give 7 - 2 - 2 = 3.
        result.addProperty("moreRows", Math.max(0, found.size() - (start(p) - 1) - page.size()));
        if (bool(p, "roadDistance")) {
            result.add("roadDistance", road);
        }
        return result;
    }

    private JsonElement resourceDetails(Call c) {
        JsonArray result = new JsonArray();
        for (String id : strings(c.obj().get("resourceIds"))) {
            JsonObject employee = find("employees", "resourceId", id);
            if (employee != null) {
                result.add(select(employee, c.obj().get("properties"), this::employeeProperty));
            }
        }
        return result;
    }

    private JsonElement employeeProperty(JsonObject employee, String property) {
        switch (property) {
            case "displayName":
                return new JsonPrimitive(displayName(employee));
            case "deviceLabel":
                JsonObject vehicle = find("vehicles", "deviceId", str(employee, "deviceId"));
                return vehicle == null ? null : vehicle.get("deviceLabel");
            case "orgUnitName":
                JsonObject unit = find("orgUnits", "id", str(employee, "orgUnitId"));
                return unit == null ? null : unit.get("name");
            case "locationAddress":
                // the app shows this text for an employee whose address is not known
                return new JsonPrimitive(str(employee, property) != null ? str(employee, property) : "Location Not Available");
            default:
                return employee.get(property);
        }
    }

    /** The working hours of the day from each employee's "workingHours" {start, end} (HH:mm). */
    private JsonElement workingHours(Call c) {
        LocalDate day = LocalDate.parse(str(c.obj(), "effectiveDate"));
        JsonArray result = new JsonArray();
        for (String id : strings(c.obj().get("resourceIds"))) {
            JsonObject employee = find("employees", "resourceId", id);
            JsonObject hours = employee == null ? null : obj(employee, "workingHours");
            if (hours == null || !hours.has("start")) {
                continue;
            }
            LocalTime start = LocalTime.parse(str(hours, "start"));
            LocalTime end = LocalTime.parse(str(hours, "end"));
            // A 22:00 to 06:00 shift ends before it starts, so its end falls on the next day.
            boolean overMidnight = end.isBefore(start);
            JsonObject shift = new JsonObject();
            shift.addProperty("resourceId", Long.parseLong(id));
            shift.addProperty("startDateTime", LOCAL.format(day.atTime(start)));
            shift.addProperty("endDateTime", LOCAL.format((overMidnight ? day.plusDays(1) : day).atTime(end)));
            shift.addProperty("workingOverMidnight", overMidnight);
            result.add(shift);
        }
        return result;
    }

    /** Absences overlapping [from, to), all in epoch minutes. */
    private JsonElement absence(Call c) {
        long from = lng(c.obj(), "from", 0);
        long to = lng(c.obj(), "to", Long.MAX_VALUE);
        JsonArray result = new JsonArray();
        for (String id : strings(c.obj().get("resourceIds"))) {
            JsonObject employee = find("employees", "resourceId", id);
            for (JsonObject absence : employee == null ? List.<JsonObject>of() : objects(employee, "absences")) {
                long start = millis(absence.get("from")) / 60000;
                long end = millis(absence.get("to")) / 60000;
                // Overlap test in epoch minutes: an absence 600-720 overlaps a request 700-800,
                // since 600 < 800 and 720 > 700.
                if (start < to && end > from) {
                    JsonObject o = new JsonObject();
                    o.addProperty("resourceId", Long.parseLong(id));
                    o.addProperty("from", start);
                    o.addProperty("to", end);
                    result.add(o);
                }
            }
        }
        return result;
    }

    /** The hours stored on the resource's tasks that start in [fromEpoch, toEpoch] (epoch minutes). */
    private JsonElement taskTimes(Call c) {
        long from = lng(c.obj(), "fromEpoch", 0);
        long to = lng(c.obj(), "toEpoch", Long.MAX_VALUE);
        JsonArray times = new JsonArray();
        for (JsonObject task : filter("tasks", "resourceId", str(c.obj(), "resourceId"))) {
            for (JsonObject hours : objects(task, "taskHours")) {
                long start = lng(hours, "startTime", 0);
                if (start < from || start > to) {
                    continue;
                }
                JsonObject time = new JsonObject();
                time.addProperty("timeType", "HRS");
                // startTime is in epoch minutes, so times 60 gives the seconds the utc object
                // carries; creationTime, already seconds, defaults to that.
                time.add("startDateTime", utc(start * 60));
                time.add("creationDateTime", utc(lng(hours, "creationTime", start * 60)));
                time.addProperty("duration", lng(hours, "endDTime", start) - start);
                time.add("typeName", orNull(hours.get("typeName")));
                time.add("taskStatus", task.get("taskStatus"));
                time.add("taskId", task.get("taskId"));
                time.add("externalTaskReference", orNull(task.get("externalTaskReference")));
                times.add(time);
            }
        }
        JsonObject result = new JsonObject();
        result.add("taskTimesByResource", times);
        return result;
    }

    private JsonElement orgHierarchy(Call c) {
        JsonObject result = new JsonObject();
        for (JsonObject unit : objects(list("orgUnits"))) {
            List<String> nodeIds = new ArrayList<>();
            subtree(str(unit, "id"), nodeIds);
            int level = 1;
            for (JsonObject parent = find("orgUnits", "id", str(unit, "parentId")); parent != null;
                 parent = find("orgUnits", "id", str(parent, "parentId"))) {
                level++;
            }
            JsonObject info = new JsonObject();
            info.addProperty("deviceGroupId", lng(unit, "deviceGroupId", 0));
            JsonObject node = new JsonObject();
            node.addProperty("parentId", lng(unit, "parentId", 0));
            node.addProperty("nodeIds", String.join(",", nodeIds));
            node.add("orgUnitInfo", info);
            JsonObject o = new JsonObject();
            o.add("name", unit.get("name"));
            o.add("id", unit.get("id"));
            // nodeIds starts with the unit itself, so a size of 1 means it has no children.
            o.addProperty("leaf", nodeIds.size() == 1);
            o.addProperty("level", level);
            o.add("orgUnitNode", node);
            result.add(str(unit, "id"), o);
        }
        return result;
    }

    /**
     * Depth-first, parent before its children in store order: unit 1 with children 2 and 3 gives
     * 1, 2, 3.
     */
    private void subtree(String id, List<String> ids) {
        ids.add(id);
        for (JsonObject child : filter("orgUnits", "parentId", id)) {
            subtree(str(child, "id"), ids);
        }
    }

    /** The latest alerts first, with their time as "yyyy-MM-dd HH:mm:ss" (UTC). */
    private List<JsonObject> sortedAlerts() {
        List<JsonObject> alerts = new ArrayList<>();
        for (JsonObject alert : objects(list("alerts"))) {
            JsonObject o = alert.deepCopy();
            o.addProperty("timestamp", LOCAL.format(time(millis(alert.get("time")))));
            o.remove("time");
            alerts.add(o);
        }
        alerts.sort(Comparator.comparing((JsonObject o) -> str(o, "timestamp")).reversed());
        return alerts;
    }

    private JsonElement alerts(Call c) {
        JsonObject result = new JsonObject();
        result.add("alertList", array(page(sortedAlerts(), c.obj())));
        return result;
    }

    private JsonElement lastAlert(Call c) {
        List<JsonObject> alerts = sortedAlerts();
        JsonObject result = new JsonObject();
        if (!alerts.isEmpty()) {
            result.add("timestamp", alerts.get(0).get("timestamp"));
        }
        return result;
    }

    // ---- lone-worker alarms (the caller's deferred alarm of a type) and oculus events

    private JsonObject alarmOf(JsonObject user, String type) {
        for (JsonObject alarm : filter("alarms", "resourceId", str(user, "resourceId"))) {
            if (str(alarm, "alarmType").equals(type)) {
                return alarm;
            }
        }
        return null;
    }

    private JsonElement saveAlarm(Call c, boolean create) {
        JsonObject p = c.params.getAsJsonArray().get(0).getAsJsonObject();
        JsonObject alarm = alarmOf(c.user, str(p, "alarmType"));
        if (alarm == null && !create) {
            throw new Fail(200, null, "no deferred alarm of type " + str(p, "alarmType"));
        }
        if (alarm == null) {
            alarm = new JsonObject();
            alarm.addProperty("alarmId", nextId("alarms", "alarmId"));
            alarm.add("resourceId", c.user.get("resourceId"));
            list("alarms").add(alarm);
        }
        for (String key : new String[]{"alarmType", "latitude", "longitude", "recurrence", "triggerMins"}) {
            alarm.add(key, p.get(key));
        }
        alarm.addProperty("triggerTime", LOCAL.format(now().plusMinutes(lng(p, "triggerMins", 0))));
        // the lone-worker screen reads when the alarm fires next (epoch ms)
        alarm.addProperty("nextFireTime", Instant.now().toEpochMilli() + lng(p, "triggerMins", 0) * 60000);
        return alarm;
    }

    /** Deletes the alarm; a trigger also raises it as an alert. Result: whether there was one. */
    private JsonElement endAlarm(Call c, boolean trigger) {
        JsonObject alarm = alarmOf(c.user, c.params.getAsJsonArray().get(0).getAsString());
        if (alarm != null) {
            list("alarms").remove(alarm);
            if (trigger) {
                JsonObject employee = find("employees", "resourceId", str(c.user, "resourceId"));
                JsonObject alert = new JsonObject();
                alert.addProperty("alertId", nextId("alerts", "alertId"));
                alert.add("resourceId", c.user.get("resourceId"));
                alert.add("alertType", alarm.get("alarmType"));
                alert.addProperty("message", (employee == null ? str(c.user, "username") : displayName(employee))
                        + " raised a " + str(alarm, "alarmType") + " alarm");
                alert.add("latitude", alarm.get("latitude"));
                alert.add("longitude", alarm.get("longitude"));
                alert.addProperty("time", Instant.now().toEpochMilli());
                list("alerts").add(alert);
            }
        }
        return new JsonPrimitive(alarm != null);
    }

    /** Event 22 starts a watcher on the object for its duration, 23 ends it. */
    private JsonElement oculusEvents(Call c) {
        JsonObject result = new JsonObject();
        List<JsonObject> events = objects(c.obj(), "events");
        for (JsonObject event : events) {
            // All events are checked before any is applied, so one bad event answers 400 and
            // leaves the watchers as they were.
            if (str(event, "objTId") == null || !Set.of("22", "23").contains(str(event, "eventCode"))) {
                result.addProperty("statusCode", 400);
                return result;
            }
        }
        for (JsonObject event : events) {
            // Earlier watchers of the object are dropped first, so it keeps at most one, and a 23
            // only clears.
            for (JsonObject watcher : filter("eventWatchers", "objTId", str(event, "objTId"))) {
                list("eventWatchers").remove(watcher);
            }
            if ("22".equals(str(event, "eventCode"))) {
                list("eventWatchers").add(event.deepCopy());
            }
        }
        result.addProperty("statusCode", events.isEmpty() ? 400 : 200);
        return result;
    }

    // ---- vehicles

    private JsonObject driver(JsonObject vehicle) {
        return find("employees", "deviceId", str(vehicle, "deviceId"));
    }

    private JsonElement vehicleProperty(JsonObject vehicle, String property) {
        JsonObject driver = driver(vehicle);
        switch (property) {
            case "driverInfo":
                return driver == null ? null : new JsonPrimitive(displayName(driver));
            case "employeeFirstName":
            case "employeeLastName":
            case "employeeId":
                return driver == null ? null : driver.get(property.equals("employeeId") ? property
                        : property.equals("employeeFirstName") ? "firstName" : "lastName");
            case "date":
            case "time":
                String at = LOCAL.format(time(millis(vehicle.get("lastUpdate"))));
                return vehicle.has("lastUpdate") ? new JsonPrimitive(property.equals("date") ? at.substring(0, 10) : at.substring(11)) : null;
            default:
                return vehicle.get(property);
        }
    }

    private JsonElement vehicleList(Call c) {
        JsonObject p = c.obj();
        JsonObject search = obj(p, "searchFields");
        // latlonValue is [latitude, longitude, radius, units]; a fourth element of 1 makes the
        // radius miles.
        JsonArray centroid = search.has("latlonValue") ? search.getAsJsonArray("latlonValue") : null;
        Set<String> groups = strings(search.get("deviceGroupIds"));
        String text = str(p, "searchString");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject vehicle : objects(list("vehicles"))) {
            if (text != null && !str(vehicle, "deviceLabel").toLowerCase().contains(text.toLowerCase())
                    || !groups.isEmpty() && !groups.contains(str(vehicle, "deviceGroupId"))) {
                continue;
            }
            if (centroid != null) {
                JsonObject at = new JsonObject();
                at.add("latitude", centroid.get(0));
                at.add("longitude", centroid.get(1));
                at.add("units", centroid.size() > 3 ? centroid.get(3) : new JsonPrimitive(0));
                if (!vehicle.has("latitude") || distance(at, dbl(vehicle, "latitude"), dbl(vehicle, "longitude"))
                        > centroid.get(2).getAsDouble()) {
                    continue;
                }
            }
            found.add(vehicle);
        }
        found.sort(Comparator.comparing((JsonObject v) -> str(v, "deviceLabel"), String.CASE_INSENSITIVE_ORDER));
        JsonArray devices = new JsonArray();
        for (JsonObject vehicle : page(found, p)) {
            devices.add(select(vehicle, p.get("properties"), this::vehicleProperty));
        }
        JsonObject result = new JsonObject();
        result.add("deviceList", devices);
        return result;
    }

    private JsonElement vehicleDetails(Call c) {
        JsonArray devices = new JsonArray();
        for (String id : strings(c.obj().get("deviceIds"))) {
            JsonObject vehicle = find("vehicles", "deviceId", id);
            if (vehicle != null) {
                devices.add(select(vehicle, c.obj().get("properties"), this::vehicleProperty));
            }
        }
        JsonObject result = new JsonObject();
        result.add("deviceList", devices);
        return result;
    }

    /** A vehicle as the rest host shows it. */
    private JsonObject restVehicle(JsonObject vehicle) {
        JsonObject attributes = new JsonObject();
        for (String key : new String[]{"deviceId", "serialNumber", "timezone"}) {
            attributes.add(key, orNull(vehicle.get(key)));
        }
        JsonObject family = new JsonObject();
        family.add("attributes", attributes);
        JsonObject o = new JsonObject();
        o.add("tId", vehicle.get("tId"));
        o.add("name", vehicle.get("deviceLabel"));
        o.add("appFamily", array(List.of(family)));
        return o;
    }

    private JsonElement vehiclesByName(Call c) {
        List<JsonObject> vehicles = new ArrayList<>();
        for (JsonObject vehicle : objects(list("vehicles"))) {
            if (str(vehicle, "deviceLabel").equalsIgnoreCase(String.valueOf(c.query("name")))) {
                vehicles.add(restVehicle(vehicle));
            }
        }
        JsonObject result = new JsonObject();
        result.add("vehicles", array(vehicles));
        return result;
    }

    private JsonElement updateVehicle(Call c) {
        JsonObject vehicle = find("vehicles", "tId", c.last);
        vehicle = vehicle != null ? vehicle : find("vehicles", "deviceId", c.last);
        if (vehicle == null) {
            throw new Fail(404, null, "unknown vehicle " + c.last);
        }
        for (JsonObject family : objects(c.obj(), "appFamily")) {
            for (Map.Entry<String, JsonElement> attribute : obj(family, "attributes").entrySet()) {
                // Only timezone and serialNumber are taken from the body; other attributes are
                // ignored.
                if (Set.of("timezone", "serialNumber").contains(attribute.getKey())) {
                    vehicle.add(attribute.getKey(), attribute.getValue());
                }
            }
        }
        return restVehicle(vehicle);
    }

    private JsonElement vehicleFromIdentifier(Call c) {
        String code = c.query("identifierCode");
        for (JsonObject vehicle : objects(list("vehicles"))) {
            if (code != null && (code.equals(str(vehicle, "barcode")) || code.equals(str(vehicle, "serialNumber")))) {
                return restVehicle(vehicle);
            }
        }
        throw new Fail(404, null, "no vehicle with identifier " + code);
    }

    /** Makes the vehicle the employee's (taking it from any other), or ends that association. */
    private JsonElement associate(Call c) {
        JsonObject employee = find("employees", "employeeId", str(c.obj(), "empId"));
        JsonObject vehicle = null;
        for (JsonObject v : objects(list("vehicles"))) {
            if (str(v, "deviceLabel").equalsIgnoreCase(String.valueOf(str(c.obj(), "vehName")))) {
                vehicle = v;
            }
        }
        int status = 200;
        if (employee == null || vehicle == null) {
            status = 404;
        } else if (bool(c.obj(), "asctd")) {
            // An employee holds a vehicle through its deviceId, so taking the vehicle means
            // removing the previous driver's.
            JsonObject previous = driver(vehicle);
            if (previous != null) {
                previous.remove("deviceId");
            }
            employee.add("deviceId", vehicle.get("deviceId"));
        } else if (str(vehicle, "deviceId").equals(str(employee, "deviceId"))) {
            employee.remove("deviceId");
        } else {
            // Ending an association the employee does not hold answers 409 and changes nothing.
            status = 409;
        }
        JsonObject url = new JsonObject();
        url.addProperty("statusCode", status);
        JsonObject result = new JsonObject();
        result.add("urls", array(List.of(url)));
        return result;
    }

    private JsonElement associations(Call c) {
        if (!"vehicle".equals(c.query("ctgy")) || !"employee".equals(c.query("retCtgy"))) {
            throw new Fail(400, null, "only vehicle to employee associations are kept");
        }
        List<JsonObject> associations = new ArrayList<>();
        JsonObject vehicle = find("vehicles", "tId", c.query("tId"));
        JsonObject driver = vehicle == null ? null : driver(vehicle);
        if (driver != null) {
            JsonObject primary = new JsonObject();
            primary.add("tId", vehicle.get("tId"));
            JsonObject secondary = new JsonObject();
            secondary.add("tId", driver.get("tId"));
            JsonObject association = new JsonObject();
            association.add("prmyId", primary);
            association.add("scdyId", secondary);
            associations.add(association);
        }
        JsonObject result = new JsonObject();
        result.add("associations", array(associations));
        return result;
    }

    // ---- employees on the rest host

    private JsonElement employee(Call c) {
        JsonObject employee = find("employees", "tId", c.last);
        if (employee == null) {
            throw new Fail(404, null, "unknown employee " + c.last);
        }
        JsonObject o = new JsonObject();
        o.add("tId", employee.get("tId"));
        o.add("empId", employee.get("employeeId"));
        o.addProperty("name", displayName(employee));
        o.add("givenNames", employee.get("firstName"));
        o.add("surname", employee.get("lastName"));
        JsonObject attributes = new JsonObject();
        attributes.add("clientId", employee.get("clientId"));
        JsonObject family = new JsonObject();
        family.add("attributes", attributes);
        o.add("appFamily", array(List.of(family)));
        List<JsonObject> phones = new ArrayList<>();
        String[][] types = {{"business", "workPhoneNumber"}, {"home", "homePhoneNumber"}, {"mobile", "mobilePhoneNumber"}};
        for (String[] type : types) {
            if (employee.has(type[1])) {
                phones.add(contact(type[0], employee.get(type[1])));
            }
        }
        JsonObject contacts = new JsonObject();
        contacts.add("phones", array(phones));
        contacts.add("emails", array(employee.has("email") ? List.of(contact("business", employee.get("email"))) : List.of()));
        o.add("contacts", contacts);
        return o;
    }

    private static JsonObject contact(String type, JsonElement value) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.add("value", value);
        return o;
    }

    /**
     * The employee's driver-safety days within dtRange ("from/to", ISO UTC), with a summary whose
     * distance, score and fuel economy are worked out from those days and whose team figures are the seed's.
     */
    private JsonElement driverSafety(Call c) {
        String[] range = String.valueOf(c.query("dtRange")).split("/");
        long from = millis(new JsonPrimitive(range[0]));
        long to = range.length > 1 ? millis(new JsonPrimitive(range[1])) : Long.MAX_VALUE;
        List<JsonObject> employees = new ArrayList<>();
        JsonObject employee = find("employees", "employeeId", c.query("empId"));
        if (employee != null && employee.has("driverSafety")) {
            JsonObject safety = obj(employee, "driverSafety");
            List<JsonObject> days = new ArrayList<>();
            double distance = 0;
            double score = 0;
            double fuel = 0;
            for (JsonObject day : objects(safety, "detail")) {
                long at = millis(day.get("uptdDt"));
                if (at >= from && at <= to) {
                    JsonObject o = day.deepCopy();
                    o.addProperty("uptdDt", ISO_Z.format(time(at)));
                    days.add(o);
                    distance += dbl(obj(day, "fields"), "distance");
                    score += dbl(obj(day, "fields"), "totalScore");
                    fuel += dbl(obj(day, "fields"), "fuelEconomy");
                }
            }
            JsonObject fields = obj(obj(safety, "summary"), "fields").deepCopy();
            fields.addProperty("distance", distance);
            // Score and fuel economy are averages over the days in range (scores 80 and 90 give
            // 85), distance their sum; other summary fields keep the seed's values.
            fields.addProperty("totalScore", days.isEmpty() ? 0 : score / days.size());
            fields.addProperty("fuelEconomy", days.isEmpty() ? 0 : fuel / days.size());
            JsonObject summary = new JsonObject();
            summary.add("fields", fields);
            JsonObject driverSafety = new JsonObject();
            driverSafety.add("detail", array(days));
            driverSafety.add("summary", summary);
            JsonObject metrics = new JsonObject();
            metrics.add("driverSafety", driverSafety);
            JsonObject email = new JsonObject();
            email.add("emailAdrs", orNull(employee.get("email")));
            JsonObject o = new JsonObject();
            o.add("tId", employee.get("tId"));
            o.addProperty("name", str(employee, "lastName") + ", " + str(employee, "firstName"));
            o.add("surname", employee.get("lastName"));
            o.add("givenName", employee.get("firstName"));
            o.add("empId", employee.get("employeeId"));
            o.add("metrics", metrics);
            o.add("uid", email);
            employees.add(o);
        }
        JsonObject result = new JsonObject();
        result.add("employees", array(employees));
        return result;
    }

    // ---- landmarks

    private JsonElement landmarkIdentities(Call c) {
        JsonObject p = c.obj();
        JsonObject search = obj(p, "searchFields");
        JsonObject centroid = obj(search, "latLonCentroid");
        Set<String> types = search.has("typeIds") ? strings(search.get("typeIds")) : null;
        String notAfter = str(search, "notAfter");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject landmark : objects(list("landmarks"))) {
            JsonObject anchor = obj(landmark, "anchor");
            if (types != null && !types.contains(str(landmark, "type_id"))
                    || notAfter != null && landmark.has("begin_time") && str(landmark, "begin_time").compareTo(notAfter) > 0
                    || centroid.has("latitude") && distance(centroid, dbl(anchor, "latitude"), dbl(anchor, "longitude"))
                    > dbl(centroid, "maxdistance")) {
                continue;
            }
            JsonObject id = new JsonObject();
            id.add("id", landmark.get("id"));
            found.add(id);
        }
        JsonObject result = new JsonObject();
        result.add("landmarkList", array(page(found, p)));
        return result;
    }

    private JsonElement landmarksDetail(Call c) {
        JsonArray result = new JsonArray();
        for (String id : strings(c.obj().get("landmarkIds"))) {
            JsonObject landmark = find("landmarks", "id", id);
            if (landmark != null) {
                result.add(select(landmark, c.obj().get("properties"), JsonObject::get));
            }
        }
        return result;
    }

    /** Stores the landmark given (name, anchor or latitude/longitude, type, shape ...); result its id. */
    private JsonElement addLandmark(Call c) {
        JsonObject p = c.obj();
        JsonObject anchor = p.has("anchor") ? obj(p, "anchor").deepCopy() : new JsonObject();
        if (!anchor.has("latitude")) {
            anchor.add("latitude", p.get("latitude"));
            anchor.add("longitude", p.get("longitude"));
        }
        if (str(p, "name") == null || anchor.get("latitude") == null) {
            throw new Fail(200, null, "a landmark needs a name and a position");
        }
        JsonObject landmark = new JsonObject();
        long id = nextId("landmarks", "id");
        landmark.addProperty("id", id);
        landmark.add("name", p.get("name"));
        landmark.add("anchor", anchor);
        landmark.add("type_id", p.has("type_id") ? p.get("type_id") : orNull(p.get("typeId")));
        landmark.addProperty("shape_type", p.has("shape_type") ? lng(p, "shape_type", 1) : 1);
        landmark.addProperty("radius", p.has("radius") ? dbl(p, "radius") : 100);
        landmark.add("points", p.has("points") ? p.get("points") : new JsonArray());
        landmark.add("localizedAddressStr", orNull(p.get("localizedAddressStr")));
        landmark.add("orgName", orNull(p.get("orgName")));
        landmark.addProperty("begin_time", LOCAL.format(now()));
        list("landmarks").add(landmark);
        return new JsonPrimitive(id);
    }

    /** Landmarks whose name contains the text, as geofences. */
    private JsonElement poiGeofences(Call c) {
        String name = String.valueOf(c.query("name")).toLowerCase();
        List<JsonObject> fences = new ArrayList<>();
        for (JsonObject landmark : objects(list("landmarks"))) {
            if (!str(landmark, "name").toLowerCase().contains(name)) {
                continue;
            }
            JsonObject anchor = obj(landmark, "anchor");
            JsonObject loc = new JsonObject();
            loc.add("lat", anchor.get("latitude"));
            loc.add("lon", anchor.get("longitude"));
            JsonObject shape = new JsonObject();
            JsonObject fence = new JsonObject();
            List<JsonObject> points = objects(landmark, "points");
            // shape_type 2 with two points is a rectangle with those points as opposite corners;
            // width runs along the first point's latitude, height along its longitude, km times
            // 1000 giving metres.
            if (lng(landmark, "shape_type", 1) == 2 && points.size() > 1) {
                JsonObject a = points.get(0);
                JsonObject b = points.get(1);
                JsonObject corner = point(dbl(a, "latitude"), dbl(a, "longitude"));
                shape.addProperty("width", 1000 * distance(corner, dbl(a, "latitude"), dbl(b, "longitude")));
                shape.addProperty("height", 1000 * distance(corner, dbl(b, "latitude"), dbl(a, "longitude")));
                fence.add("rectangle", shape);
            } else {
                shape.addProperty("radius", dbl(landmark, "radius"));
                fence.add("circle", shape);
            }
            JsonObject address = new JsonObject();
            if (str(landmark, "localizedAddressStr") != null) {
                address.add("adrsLine", landmark.get("localizedAddressStr"));
            }
            JsonObject o = new JsonObject();
            o.add("name", landmark.get("name"));
            o.add("loc", loc);
            o.add("fence", fence);
            o.add("adrs", address);
            fences.add(o);
        }
        JsonObject result = new JsonObject();
        result.add("poiGeofences", array(fences));
        return result;
    }

    // ---- location events, paths, addresses

    /** Keeps the events (all or none) and moves each tracker's vehicle and its driver there. */
    private JsonElement locationEvents(Call c) {
        List<JsonObject> events = objects(c.obj(), "locEvents");
        JsonObject result = new JsonObject();
        for (JsonObject event : events) {
            if (find("vehicles", "tId", str(obj(event, "objectId"), "tId")) == null || !obj(event, "loc").has("lat")) {
                result.addProperty("status", "FAILURE: unknown tracker or no location");
                return result;
            }
        }
        for (JsonObject event : events) {
            list("locationEvents").add(event.deepCopy());
            JsonObject vehicle = find("vehicles", "tId", str(obj(event, "objectId"), "tId"));
            double lat = dbl(obj(event, "loc"), "lat");
            double lon = dbl(obj(event, "loc"), "lon");
            JsonObject address = nearestAddress(lat, lon);
            vehicle.addProperty("latitude", lat);
            vehicle.addProperty("longitude", lon);
            vehicle.addProperty("lastUpdate", millis(event.get("obsvDt")));
            vehicle.addProperty("location", address == null ? null : addressLine(address));
            JsonObject driver = driver(vehicle);
            if (driver != null) {
                driver.addProperty("latitude", lat);
                driver.addProperty("longitude", lon);
                driver.addProperty("locationAddress", address == null ? null : addressLine(address));
            }
        }
        result.addProperty("status", events.isEmpty() ? "FAILURE: no locEvents" : "SUCCESS");
        return result;
    }

    /**
     * The resource's path: the location events of its vehicle's tracker between begin and end time,
     * the seed's earlier ones ("pastLocationEvents") and those posted since.
     */
    private JsonElement mobilePath(Call c) {
        long from = millis(c.obj().get("beginTime"));
        long to = millis(c.obj().get("endTime"));
        // objects() returns a new list, so adding the posted events leaves the stored
        // pastLocationEvents unchanged.
        List<JsonObject> events = objects(list("pastLocationEvents"));
        events.addAll(objects(list("locationEvents")));
        List<JsonObject> paths = new ArrayList<>();
        for (String id : strings(c.obj().get("ids"))) {
            JsonObject employee = find("employees", "resourceId", id);
            JsonObject vehicle = employee == null ? null : find("vehicles", "deviceId", str(employee, "deviceId"));
            List<JsonObject> points = new ArrayList<>();
            for (JsonObject event : vehicle == null ? List.<JsonObject>of() : events) {
                long at = millis(event.get("obsvDt"));
                if (str(obj(event, "objectId"), "tId").equals(str(vehicle, "tId")) && at >= from && at <= to) {
                    JsonObject point = new JsonObject();
                    point.add("latitude", obj(event, "loc").get("lat"));
                    point.add("longitude", obj(event, "loc").get("lon"));
                    point.add("speed", event.get("speed"));
                    point.add("heading", event.get("heading"));
                    point.addProperty("time", at);
                    points.add(point);
                }
            }
            JsonObject path = new JsonObject();
            path.addProperty("resourceId", Long.parseLong(id));
            path.add("pathPoints", array(points));
            paths.add(path);
        }
        JsonObject result = new JsonObject();
        result.add("mobilePaths", array(paths));
        return result;
    }

    private String addressLine(JsonObject address) {
        StringBuilder line = new StringBuilder();
        for (String key : new String[]{"street", "city", "region2", "region1", "postalCode", "countryCode"}) {
            String value = str(address, key);
            if (value != null && !value.isEmpty()) {
                line.append(line.length() > 0 ? ", " : "").append(value);
            }
        }
        return line.toString();
    }

    /** The stored address nearest the position, within 1 km. */
    private JsonObject nearestAddress(double lat, double lon) {
        JsonObject at = point(lat, lon);
        JsonObject nearest = null;
        // Starting at 1 limits matches to 1 km; on equal distances the later address wins, since
        // <= replaces it.
        double best = 1;
        for (JsonObject address : objects(list("addresses"))) {
            double d = distance(at, dbl(address, "latitude"), dbl(address, "longitude"));
            if (d <= best) {
                best = d;
                nearest = address;
            }
        }
        return nearest;
    }

    private static JsonObject addressOnly(JsonObject address) {
        JsonObject o = address.deepCopy();
        o.remove("latitude");
        o.remove("longitude");
        return o;
    }

    private JsonElement reverseGeocode(Call c) {
        JsonObject address = nearestAddress(dbl(c.obj(), "latitude"), dbl(c.obj(), "longitude"));
        JsonObject result = new JsonObject();
        if (address != null) {
            result.add("address", addressOnly(address));
        }
        return result;
    }

    /** The stored address whose fields match every field given (street, city, postal code ...). */
    private JsonElement forwardGeocode(Call c) {
        JsonObject result = new JsonObject();
        for (JsonObject address : objects(list("addresses"))) {
            // Starts false, so a request naming no field matches nothing; each field given must be
            // contained in the address's, ignoring case.
            boolean match = false;
            for (String key : new String[]{"street", "city", "region1", "region2", "postalCode", "countryCode"}) {
                String given = str(c.obj(), key);
                if (given != null && !given.trim().isEmpty()) {
                    match = String.valueOf(str(address, key)).toLowerCase().contains(given.trim().toLowerCase());
                    if (!match) {
                        break;
                    }
                }
            }
            if (match) {
                JsonObject latlon = new JsonObject();
                latlon.addProperty("latitude", str(address, "latitude"));
                latlon.addProperty("longitude", str(address, "longitude"));
                result.add("address", addressOnly(address));
                result.add("latlon", latlon);
                return result;
            }
        }
        return result;
    }

    /** The stored addresses that contain every word of searchText. */
    private JsonElement searchAddresses(Call c) {
        List<JsonObject> found = new ArrayList<>();
        String text = String.valueOf(c.query("searchText")).toLowerCase();
        for (JsonObject address : objects(list("addresses"))) {
            boolean match = true;
            // Words split on spaces and commas: "Main, Springfield" needs both "main" and
            // "springfield" in the address line.
            for (String word : text.split("[\\s,]+")) {
                match &= addressLine(address).toLowerCase().contains(word);
            }
            if (match) {
                found.add(address);
            }
        }
        JsonObject result = new JsonObject();
        result.add("addresses", array(found));
        return result;
    }

    // ---- tasks

    private JsonObject task(JsonObject p) {
        JsonObject task = find("tasks", "taskId", str(p, "taskId"));
        if (task == null) {
            throw new Fail(200, "TRMB_JOBMGT_00001", "unknown task " + str(p, "taskId"));
        }
        return task;
    }

    /** The resource's tasks, leaving out rejected ones and those closed more than a day ago. */
    private JsonElement taskDetails(Call c) {
        long dayAgo = Instant.now().toEpochMilli() - 24 * 3600 * 1000L;
        List<JsonObject> tasks = new ArrayList<>();
        for (JsonObject task : filter("tasks", "resourceId", str(c.obj(), "resourceId"))) {
            // Kept: any task not in a closed status, and COM or INC tasks closed within the last
            // 24 hours; RET tasks are left out.
            if (!CLOSED.contains(str(task, "taskStatus"))
                    || !"RET".equals(str(task, "taskStatus")) && lng(task, "closedTime", 0) > dayAgo) {
                tasks.add(task);
            }
        }
        return array(tasks);
    }

    private JsonElement progression(Call c) {
        JsonObject p = c.obj();
        JsonObject task = task(p);
        String[] rule = PROGRESSIONS.get(c.last);
        String status = str(task, "taskStatus");
        if (!String.valueOf(str(task, "resourceId")).equals(str(c.user, "resourceId"))) {
            throw new Fail(200, "TRMB_JOBMGT_00003", "task " + str(task, "taskId") + " is not assigned to this resource");
        }
        // Padding with spaces makes this a whole-status match; a task already in the target status
        // is accepted too, so onRoute on an ONR task succeeds again.
        if (!rule[0].equals(status) && !(" " + rule[1] + " ").contains(" " + status + " ")) {
            throw new Fail(200, "TRMB_JOBMGT_00207", c.last + " is not allowed on a task in status " + status);
        }
        task.addProperty("taskStatus", rule[0]);
        if (CLOSED.contains(rule[0])) {
            task.addProperty("closedTime", Instant.now().toEpochMilli());
            task.add(rule[0].equals("INC") ? "incompleteReason" : "closureNotes", orNull(p.get("notes")));
            if (p.has("customField")) {
                task.add("customField", p.get("customField"));
            }
        }
        list("taskProgressions").add(p.deepCopy());
        return new JsonPrimitive(true);
    }

    /** Form ids, task hours (replacing the task's) or the service restore time of a task. */
    private JsonElement updateTaskMinimum(Call c) {
        JsonObject p = c.obj();
        JsonObject task = task(p);
        if (p.has("formIds")) {
            // Form ids are merged with the task's, keeping order and dropping repeats.
            Set<String> formIds = strings(task.get("formIds"));
            formIds.addAll(strings(p.get("formIds")));
            task.add("formIds", array(formIds));
        }
        if (p.has("taskHours") || bool(p, "taskHoursEmpty")) {
            // taskHoursEmpty clears the hours even when taskHours is sent; each stored entry gets
            // syncStatus 1.
            JsonArray hours = bool(p, "taskHoursEmpty") ? new JsonArray() : p.getAsJsonArray("taskHours").deepCopy();
            for (JsonObject h : objects(hours)) {
                h.addProperty("syncStatus", 1);
            }
            task.add("taskHours", hours);
        }
        if (p.has("serviceRestoreTimeInEpochSeconds")) {
            task.addProperty("serviceRestoreDateTime", lng(p, "serviceRestoreTimeInEpochSeconds", 0) * 1000);
        }
        return new JsonPrimitive(true);
    }

    /** updateTaskETA (estimatedArrivalTime) and updateExecutingTaskECTAndPropagate (expectedCompletionTime), in UTC. */
    private JsonElement updateTaskTime(Call c) {
        JsonObject p = c.obj();
        JsonObject task = task(p);
        if (p.has("estimatedArrivalTime")) {
            task.addProperty("estimatedArrivalTime", millis(p.get("estimatedArrivalTime")));
        }
        if (p.has("expectedCompletionTime")) {
            task.addProperty("scheduledFinishDateTime", millis(p.get("expectedCompletionTime")));
        }
        return new JsonPrimitive(true);
    }

    /**
     * A new task, dispatched to the caller when selfDispatch and then scheduled in the window it
     * was sent with: from the appointment's earliest arrival, else ending at a complete-by or
     * starting at a start-by commitment; result its id.
     */
    private JsonElement createTask(Call c) {
        JsonObject task = obj(c.obj(), "task").deepCopy();
        long id = nextId("tasks", "taskId");
        task.addProperty("taskId", id);
        boolean self = bool(c.obj(), "selfDispatch");
        // Without selfDispatch the task stays unassigned: resourceId 0, status UNS and no
        // schedule.
        task.addProperty("resourceId", self ? lng(c.user, "resourceId", 0) : 0);
        task.addProperty("taskStatus", self ? "FDS" : "UNS");
        if (self) {
            long duration = lng(task, "duration", 0) * 60000;
            // Example: duration 30 is 1,800,000 ms; with no earliest arrival, a "C" commitment at
            // T starts at T - 1,800,000 and ends at T, other types start at T.
            long start = task.has("earliestArrivalDateTime") ? lng(task, "earliestArrivalDateTime", 0)
                    : lng(task, "commitmentDateTime", 0) - ("C".equals(str(task, "commitmentType")) ? duration : 0);
            task.addProperty("scheduledDateTime", start);
            task.addProperty("scheduledFinishDateTime", start + duration);
        }
        task.addProperty("active", 1);
        for (JsonObject contact : objects(task, "contacts")) {
            contact.add("info", array(objects(contact, "info"))); // the details given, not the empty (null) slots
        }
        list("tasks").add(task);
        return new JsonPrimitive(id);
    }

    /** Closed tasks at the same site as the task (same street and city, or within 100 m), latest first. */
    private JsonElement taskHistory(Call c) {
        JsonObject task = task(c.obj());
        // The site is the task's first address; a task without one finds no history, as both tests
        // below need its fields.
        JsonObject site = objects(task, "addresses").isEmpty() ? new JsonObject() : objects(task, "addresses").get(0);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject other : objects(list("tasks"))) {
            List<JsonObject> addresses = objects(other, "addresses");
            if (other == task || addresses.isEmpty() || !Set.of("COM", "INC").contains(str(other, "taskStatus"))) {
                continue;
            }
            JsonObject at = addresses.get(0);
            JsonObject centre = point(dbl(site, "locationLat"), dbl(site, "locationLong"));
            boolean sameStreet = str(site, "streetAddress") != null
                    && str(site, "streetAddress").equalsIgnoreCase(str(at, "streetAddress"))
                    && String.valueOf(str(site, "city")).equalsIgnoreCase(str(at, "city"));
            if (sameStreet || site.has("locationLat") && distance(centre, dbl(at, "locationLat"), dbl(at, "locationLong")) <= 0.1) {
                found.add(other);
            }
        }
        found.sort(Comparator.comparing((JsonObject t) -> lng(t, "scheduledDateTime", 0)).reversed());
        List<JsonObject> page = page(found, c.obj());
        JsonObject result = new JsonObject();
        // maxRows: the rows still to come after this page, as the site history screen reads it
        result.addProperty("maxRows", Math.max(0, found.size() - (start(c.obj()) - 1) - page.size()));
        result.add("taskHistoryList", array(page));
        return result;
    }

    /**
     * Keeps the file (base64 content) with its task, replacing one of the same name; result its
     * fileId as the getFile link that task custom fields carry (which downloadFile serves).
     */
    private JsonElement uploadFile(Call c) {
        JsonObject p = c.obj();
        JsonObject task = task(p);
        // The decoded bytes are discarded; bad base64 throws here, so the call answers 400 before
        // anything is stored.
        Base64.getDecoder().decode(str(p, "content"));
        JsonObject file = null;
        // A later upload with the same task and file name overwrites that entry and keeps its
        // fileId.
        for (JsonObject f : filter("files", "taskId", str(task, "taskId"))) {
            if (str(f, "fileName").equals(str(p, "fileName"))) {
                file = f;
            }
        }
        if (file == null) {
            file = new JsonObject();
            file.addProperty("fileId", UUID.randomUUID().toString());
            list("files").add(file);
        }
        for (String key : new String[]{"taskId", "fileName", "label", "extension", "type", "content"}) {
            file.add(key, orNull(p.get(key)));
        }
        JsonObject result = new JsonObject();
        result.addProperty("fileId", "/apps/servlet/getFile/apimgr/image/dummy.do?fileId=" + str(file, "fileId"));
        return result;
    }

    /**
     * A file of the task, or a master file (taskId 0 or none); its content as base64. A file link
     * as task custom fields carry them (".../getFile/...?fileId=id", files of earlier visits at the
     * site) gives that file to any task.
     */
    private JsonElement downloadFile(Call c) {
        // A link such as ".../getFile/x.do?fileId=ab12&y=1" yields "ab12"; other values are taken
        // as the id itself.
        Matcher link = Pattern.compile("/getFile/.*[?&]fileId=([^&]+)").matcher(String.valueOf(str(c.obj(), "fileId")));
        boolean linked = link.find();
        JsonObject file = find("files", "fileId", linked ? link.group(1) : str(c.obj(), "fileId"));
        long taskId = linked ? 0 : lng(c.obj(), "taskId", 0);
        // A file bound to another task is refused; taskId 0 on either side, a master file or a
        // linked request, skips that check.
        if (file == null || taskId != 0 && lng(file, "taskId", 0) != 0 && lng(file, "taskId", 0) != taskId) {
            throw new Fail(200, null, "unknown file " + str(c.obj(), "fileId"));
        }
        JsonObject result = new JsonObject();
        result.addProperty("content", file.has("content") ? str(file, "content")
                : Base64.getEncoder().encodeToString(String.valueOf(str(file, "text")).getBytes(StandardCharsets.UTF_8)));
        return result;
    }

    private JsonElement masterForms(Call c) {
        JsonArray forms = new JsonArray();
        for (JsonObject file : filter("files", "clientId", str(c.obj(), "clientId"))) {
            if ("FORM".equals(str(file, "type"))) {
                JsonObject form = new JsonObject();
                form.add("fileId", file.get("fileId"));
                form.add("fileName", file.get("fileName"));
                form.add("label", orNull(file.get("label")));
                forms.add(form);
            }
        }
        return forms;
    }

    /** Keeps the work order's approval (its signatures as files); a new one gets its woApprovalId. */
    private JsonElement woApproval(Call c) {
        JsonObject approval = c.obj().deepCopy();
        if (str(approval, "woReference") == null) {
            throw new Fail(200, null, "an approval needs its work order reference");
        }
        // Each signature moves out of the approval into a SIGNATURE file, and the approval keeps
        // its fileId under "<name>FileId".
        for (String signature : new String[]{"approvarSignature", "requesterSignature"}) {
            if (approval.has(signature)) {
                JsonObject file = new JsonObject();
                file.addProperty("fileId", UUID.randomUUID().toString());
                file.addProperty("type", "SIGNATURE");
                file.addProperty("fileName", str(approval, "woReference") + "-" + signature + ".png");
                file.add("content", approval.remove(signature));
                list("files").add(file);
                approval.add(signature + "FileId", file.get("fileId"));
            }
        }
        if (lng(approval, "woApprovalId", 0) == 0) {
            approval.addProperty("woApprovalId", nextId("woApprovals", "woApprovalId"));
        }
        // An existing woApprovalId replaces that approval instead of adding a second one.
        for (JsonObject old : filter("woApprovals", "woApprovalId", str(approval, "woApprovalId"))) {
            list("woApprovals").remove(old);
        }
        list("woApprovals").add(approval);
        return new JsonPrimitive(true);
    }

    // ---- form templates and the forms filled in

    private JsonElement templates(Call c) {
        JsonArray templates = new JsonArray();
        for (String id : strings(c.obj().get("templateIds"))) {
            JsonObject template = find("templates", "id", id);
            if (template != null) {
                templates.add(template);
            }
        }
        return templates;
    }

    /** Keeps the task's form (again under its number when its id was saved before); result that number. */
    private JsonElement saveFormData(Call c) {
        JsonObject p = c.obj();
        JsonObject task = task(p);
        if (find("templates", "id", str(p, "templateId")) == null) {
            throw new Fail(200, null, "unknown template " + str(p, "templateId"));
        }
        JsonObject form = null;
        for (JsonObject f : filter("formData", "taskId", str(task, "taskId"))) {
            // Matched by the id inside formData; a formData without id matches no stored form and
            // is added as a new one.
            if (String.valueOf(str(obj(p, "formData"), "id")).equals(str(obj(f, "formData"), "id"))) {
                form = f;
            }
        }
        if (form == null) {
            form = new JsonObject();
            form.addProperty("formId", nextId("formData", "formId"));
            list("formData").add(form);
        }
        form.add("taskId", task.get("taskId"));
        form.add("templateId", p.get("templateId"));
        form.add("formData", obj(p, "formData"));
        return form.get("formId");
    }

    // ---- timesheets

    private JsonElement eventDefinitions(Call c) {
        List<JsonObject> definitions = new ArrayList<>();
        for (JsonObject definition : objects(list("timesheetDefinitions"))) {
            if (!definition.has("tenantId") || str(definition, "tenantId").equals(str(c.obj(), "tenantId"))) {
                definitions.add(definition);
            }
        }
        return array(definitions);
    }

    /** The person's events that started in [from, to] (epoch ms), of the definitions given if any. */
    private JsonElement events(Call c) {
        JsonObject p = c.obj();
        Set<String> definitions = p.has("eventDefinitionIds") ? strings(p.get("eventDefinitionIds")) : null;
        List<JsonObject> events = new ArrayList<>();
        for (JsonObject event : filter("timesheetEvents", "personId", str(p, "personId"))) {
            long start = lng(event, "eventOccuredStartDt", 0);
            if (start >= lng(p, "from", 0) && start <= lng(p, "to", Long.MAX_VALUE)
                    && (definitions == null || definitions.contains(str(event, "eventDefinitionId")))) {
                events.add(event);
            }
        }
        return array(events);
    }

    private JsonElement saveEvent(Call c) {
        JsonObject event = obj(c.obj(), "event").deepCopy();
        if (find("timesheetDefinitions", "eventDefinitionId", str(event, "eventDefinitionId")) == null) {
            throw new Fail(200, null, "unknown event definition " + str(event, "eventDefinitionId"));
        }
        // A known eventUUID replaces the stored event; otherwise a new UUID is set, even over an
        // unknown one the request carried.
        JsonObject old = find("timesheetEvents", "eventUUID", str(event, "eventUUID"));
        if (old != null) {
            list("timesheetEvents").remove(old);
        } else {
            event.addProperty("eventUUID", UUID.randomUUID().toString());
        }
        list("timesheetEvents").add(event);
        return event.get("eventUUID");
    }

    private JsonElement deleteEvent(Call c) {
        JsonObject event = find("timesheetEvents", "eventUUID", str(c.obj(), "eventUUID"));
        return new JsonPrimitive(event != null && list("timesheetEvents").remove(event));
    }

    // ---- parts

    private JsonArray partsOf(String taskId) {
        // Creates taskParts and the task's array on first use, so a read also leaves an empty
        // entry for that task id.
        JsonObject all = store.has("taskParts") ? store.getAsJsonObject("taskParts") : new JsonObject();
        store.add("taskParts", all);
        if (!all.has(taskId)) {
            all.add(taskId, new JsonArray());
        }
        return all.getAsJsonArray(taskId);
    }

    private JsonElement taskParts(Call c) {
        JsonArray result = new JsonArray();
        for (String taskId : c.query.getOrDefault("taskId", List.of())) {
            JsonObject id = new JsonObject();
            id.addProperty("taskId", taskId);
            JsonArray parts = new JsonArray();
            for (JsonObject map : objects(partsOf(taskId))) {
                JsonObject info = new JsonObject();
                info.add("map", map);
                JsonObject part = new JsonObject();
                part.add("partInfo", info);
                parts.add(part);
            }
            JsonObject o = new JsonObject();
            o.add("taskId", id);
            o.add("parts", parts);
            result.add(o);
        }
        return result;
    }

    /**
     * Adds the parts to the task, or updates the one of the same guid (or, without a guid, of the
     * same description); a planned quantity is kept unless a new one is given.
     */
    private JsonElement sendParts(Call c) {
        String taskId = str(obj(c.obj(), "taskId"), "taskId");
        if (find("tasks", "taskId", taskId) == null) {
            throw new Fail(404, null, "unknown task " + taskId);
        }
        JsonArray stored = partsOf(taskId);
        for (JsonObject part : objects(c.obj(), "parts")) {
            JsonObject map = obj(obj(part, "partInfo"), "map");
            String guid = String.valueOf(str(map, "guid"));
            if (str(map, "description") == null) {
                throw new Fail(400, null, "a part needs a description");
            }
            JsonObject same = null;
            for (JsonObject s : objects(stored)) {
                String storedGuid = String.valueOf(str(s, "guid"));
                // With a guid, parts match by guid; without one ("null" through String.valueOf, or
                // empty), by description ignoring case among stored parts also without guid. The
                // last match wins.
                if (!guid.isEmpty() && !guid.equals("null") ? guid.equals(storedGuid)
                        : str(map, "description").equalsIgnoreCase(str(s, "description")) && (storedGuid.isEmpty() || storedGuid.equals("null"))) {
                    same = s;
                }
            }
            if (same == null) {
                stored.add(map.deepCopy());
                continue;
            }
            for (Map.Entry<String, JsonElement> entry : map.entrySet()) {
                // A quantityPlanned of 0 or less is skipped, so the stored planned quantity is
                // kept.
                if (!entry.getKey().equals("quantityPlanned") || entry.getValue().getAsDouble() > 0) {
                    same.add(entry.getKey(), entry.getValue());
                }
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("taskId", taskId);
        return result;
    }

    private JsonElement catalogs(Call c) {
        List<JsonObject> catalogs = new ArrayList<>();
        for (JsonObject catalog : objects(list("partsCatalogs"))) {
            JsonObject o = new JsonObject();
            o.add("fileName", catalog.get("fileName"));
            o.add("label", orNull(catalog.get("label")));
            o.addProperty("fileURL", CATALOG_FILES + str(catalog, "fileName"));
            catalogs.add(o);
        }
        JsonObject result = new JsonObject();
        result.add("catalogs", array(catalogs));
        return result;
    }

    private JsonElement catalogFile(Call c) {
        JsonObject catalog = find("partsCatalogs", "fileName", c.last);
        if (catalog == null) {
            throw new Fail(404, null, "unknown catalogue " + c.last);
        }
        return catalog.get("parts");
    }

    // ---- store and JSON helpers

    private JsonArray list(String name) {
        // A missing or non-array entry is replaced in the store, so callers may add to the
        // returned array.
        if (!store.has(name) || !store.get(name).isJsonArray()) {
            store.add(name, new JsonArray());
        }
        return store.getAsJsonArray(name);
    }

    private JsonObject find(String name, String key, String value) {
        for (JsonObject o : objects(list(name))) {
            // Compares as text, so a numeric id 42 matches "42"; a null value matches nothing.
            if (value != null && value.equals(str(o, key))) {
                return o;
            }
        }
        return null;
    }

    private List<JsonObject> filter(String name, String key, String value) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject o : objects(list(name))) {
            if (value != null && value.equals(str(o, key))) {
                found.add(o);
            }
        }
        return found;
    }

    /**
     * One more than the largest id present; an empty list gives 1.
     */
    private long nextId(String name, String key) {
        long max = 0;
        for (JsonObject o : objects(list(name))) {
            max = Math.max(max, lng(o, key, 0));
        }
        return max + 1;
    }

    private static List<JsonObject> objects(JsonElement array) {
        List<JsonObject> list = new ArrayList<>();
        if (array != null && array.isJsonArray()) {
            for (JsonElement e : array.getAsJsonArray()) {
                if (e.isJsonObject()) {
                    list.add(e.getAsJsonObject());
                }
            }
        }
        return list;
    }

    private static List<JsonObject> objects(JsonObject o, String key) {
        return objects(o.get(key));
    }

    private static JsonArray array(Iterable<?> items) {
        JsonArray array = new JsonArray();
        for (Object item : items) {
            array.add(item instanceof JsonElement ? (JsonElement) item : new JsonPrimitive(String.valueOf(item)));
        }
        return array;
    }

    private static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        // Numbers and booleans come back as text, objects and arrays as JSON text; missing or JSON
        // null gives null.
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static long lng(JsonObject o, String key, long otherwise) {
        try {
            // A string with a fraction such as "12.7" fails getAsLong and is truncated to 12
            // through getAsDouble.
            return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsLong() : otherwise;
        } catch (NumberFormatException e) {
            return (long) o.get(key).getAsDouble();
        }
    }

    private static double dbl(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : 0;
    }

    private static boolean bool(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    private static JsonElement orNull(JsonElement e) {
        return e == null ? JsonNull.INSTANCE : e;
    }

    private static Set<String> strings(JsonElement array) {
        Set<String> set = new LinkedHashSet<>();
        if (array != null && array.isJsonArray()) {
            for (JsonElement e : array.getAsJsonArray()) {
                set.add(e.getAsString());
            }
        }
        return set;
    }

    private static JsonObject select(JsonObject o, JsonElement properties, BiFunction<JsonObject, String, JsonElement> get) {
        JsonObject selected = new JsonObject();
        for (String property : strings(properties)) {
            JsonElement value = get.apply(o, property);
            // Unknown properties and JSON nulls are left out rather than sent as null.
            if (value != null && !value.isJsonNull()) {
                selected.add(property, value);
            }
        }
        return selected;
    }

    private static int start(JsonObject p) {
        return (int) Math.max(1, lng(p, "startRange", 1));
    }

    /** The rows from startRange (1-based), at most maxRows of them. */
    private static List<JsonObject> page(List<JsonObject> rows, JsonObject p) {
        // 5 rows, startRange 3 and maxRows 2 give rows 3 and 4; a start past the end gives an
        // empty page.
        int from = Math.min(rows.size(), start(p) - 1);
        long max = lng(p, "maxRows", Integer.MAX_VALUE);
        return rows.subList(from, (int) Math.min(rows.size(), from + max));
    }

    /** Great-circle distance in km, or in miles when the centre's units is 1. */
    private static double distance(JsonObject centre, double lat, double lon) {
        double lat1 = Math.toRadians(dbl(centre, "latitude"));
        double lat2 = Math.toRadians(lat);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(lon - dbl(centre, "longitude"));
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        // Haversine with an Earth radius of 6371 km; miles use 0.621371 per km.
        double km = 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return lng(centre, "units", 0) == 1 ? km * 0.621371 : km;
    }

    private static JsonObject point(double lat, double lon) {
        JsonObject o = new JsonObject();
        o.addProperty("latitude", lat);
        o.addProperty("longitude", lon);
        return o;
    }

    private static LocalDateTime now() {
        return LocalDateTime.now(ZoneOffset.UTC);
    }

    private static LocalDateTime time(long millis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC);
    }

    private static JsonObject utc(long seconds) {
        JsonObject o = new JsonObject();
        o.addProperty("utc", seconds);
        return o;
    }

    /**
     * Epoch milliseconds of a time given as a number, an ISO instant, "yyyy-MM-dd HH:mm:ss" or
     * "yyyy-MM-ddTHH:mm:ss" (UTC), or "@today[+-days] [HH:mm]" (UTC), which keeps a seed current.
     */
    static long millis(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return 0;
        }
        String text = e.getAsString().trim();
        Matcher today = TODAY.matcher(text);
        if (today.matches()) {
            // "@today-1 08:30" is yesterday at 08:30 UTC; "@today" alone is today's midnight UTC.
            LocalDate day = LocalDate.now(ZoneOffset.UTC).plusDays(today.group(1) == null ? 0 : Integer.parseInt(today.group(1)));
            LocalTime at = today.group(2) == null ? LocalTime.MIDNIGHT
                    : LocalTime.of(Integer.parseInt(today.group(2)), Integer.parseInt(today.group(3)));
            return day.atTime(at).toInstant(ZoneOffset.UTC).toEpochMilli();
        }
        if (text.matches("-?\\d+")) {
            return Long.parseLong(text);
        }
        if (text.endsWith("Z")) {
            return Instant.parse(text).toEpochMilli();
        }
        // Other text is read as a zone-less date-time taken as UTC; a space may stand between date
        // and time.
        return LocalDateTime.parse(text.replace(' ', 'T')).toInstant(ZoneOffset.UTC).toEpochMilli();
    }
}
