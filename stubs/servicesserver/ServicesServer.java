// Stand-in for the app's small web services (username, family sharing, auth actions on the local sign-in stand-in, country lookup, time, IP echo, purchase validation (asks the billing stand-in), deep links): one HTTP server on 127.0.0.1 with in-memory state, each service under a folder named after its host.
// It also answers the promo-code cloud function "promocodeActivationV2" (registered with cloud.CloudFunctions on start): it looks the code up in its own table,
// which starts empty (only a test's own addPromoCode call puts a code there); an unknown code answers error 2, a code already redeemed error 4, else the code's command,
// and, as the server does, adds a hints grant to the signed-in caller's hint counts in the Realtime Database stand-in.
// It answers the restore cloud function "RESTORE_PURCHASE" as the store does: 1 (restored) only for the order id of a purchase the billing stand-in knows
// (which only a test's own BillingClient.setTestPurchase makes), else 4 (an invalid order); it grants nothing, the app's own purchase checks decide.
package servicesserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.format.TextStyle;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ServicesServer
{
    private static ServicesServer instance;

    private final HttpServer http;
    private final Map<String, String> usernames = new HashMap<>(); // name -> uid
    private final Map<String, String> emails = new HashMap<>(); // e-mail -> uid
    private final Map<String, JSONArray> families = new HashMap<>(); // subscription id -> members
    private final List<String> deepLinks = new ArrayList<>();
    private final Map<String, String> verifyLinks = new HashMap<>(); // code -> uid
    private final Map<String, String> mailbox = new HashMap<>(); // e-mail -> last verification link sent
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String[]> promoCodes = new HashMap<>(); // code -> command name, value
    private final List<String> promoUsed = new ArrayList<>();

    private ServicesServer() throws IOException
    {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server once and points the setting "services.server.url" at it. */
    public static synchronized String start() throws IOException
    {
        if (instance == null) instance = new ServicesServer();
        String url = "http://127.0.0.1:" + instance.http.getAddress().getPort();
        System.setProperty("services.server.url", url);
        cloud.CloudFunctions.getInstance().register("promocodeActivationV2", ServicesServer::activatePromoCode);
        cloud.CloudFunctions.getInstance().register("RESTORE_PURCHASE", ServicesServer::restorePurchase);
        return url;
    }

    public static synchronized void stop()
    {
        if (instance != null) instance.http.stop(0);
        instance = null;
    }

    /** Adds a member to a family plan (members join through the invite, outside the app). */
    public static synchronized void addFamilyMember(String subscriptionId, String uid, String name, String email, boolean accepted) throws Exception
    {
        JSONArray members = instance.families.computeIfAbsent(subscriptionId, k -> new JSONArray());
        members.put(new JSONObject().put("uid", uid).put("name", name).put("email", email).put("accepted", accepted));
    }

    /** Adds a promo code that grants the command (e.g. "all_in_one_hints_easy", "5") once. */
    public static synchronized void addPromoCode(String code, String name, String value)
    {
        instance.promoCodes.put(code, new String[]{name, value});
    }

    /** The promo-code function: the code's command, once; error 2 for an unknown code, 4 for one already redeemed. */
    private static synchronized Object activatePromoCode(Object data)
    {
        String code = String.valueOf(((Map<?, ?>) data).get("promocode")).trim();
        HashMap<String, Object> answer = new HashMap<>();
        String[] command = instance.promoCodes.get(code);
        if (command == null) answer.put("error", new HashMap<>(Map.of("code", 2)));
        else if (instance.promoUsed.contains(code)) answer.put("error", new HashMap<>(Map.of("code", 4)));
        else
        {
            instance.promoUsed.add(code);
            answer.put("commands", new HashMap<>(Map.of("name", command[0], "value", command[1])));
            // A hints grant is added to the caller's hint counts in the cloud data (bo/hi/1 easy, 2 smart), where the app's sync reads them.
            int type = command[0].equals("all_in_one_hints_easy") ? 1 : command[0].equals("all_in_one_hints_smart") ? 2 : 0;
            if (type != 0 && FirebaseAuth.getInstance().getCurrentUser() != null)
                FirebaseDatabase.getInstance().getReference("v1").child("users").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("bo").child("hi")
                        .updateChildren(Map.of(String.valueOf(type), ServerValue.increment(Long.parseLong(command[1]))));
        }
        return answer;
    }

    /** The restore function: 1 for the order of a bought purchase that the store knows, else 4 (an invalid order). */
    private static Object restorePurchase(Object data)
    {
        String order = String.valueOf(((Map<?, ?>) data).get("order_id"));
        boolean known = false;
        for (com.android.billingclient.api.Purchase p : com.android.billingclient.api.BillingClient.knownPurchases())
            known |= order.equals(p.getOrderId()) && p.getPurchaseState() == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED;
        return new HashMap<>(Map.of("data", known ? 1 : 4));
    }

    /** The verification link last mailed to the address (what the learner finds in the inbox), or null. */
    public static synchronized String verificationLink(String email)
    {
        return instance.mailbox.get(email.trim().toLowerCase(Locale.ROOT));
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        int status = 200;
        String body;
        try
        {
            synchronized (ServicesServer.class)
            {
                String path = exchange.getRequestURI().getPath();
                String method = exchange.getRequestMethod();
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject in = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject();
                String uid = uid(exchange.getRequestHeaders().getFirst("Authorization"));
                boolean post = "POST".equals(method);
                if (path.equals("/username-service/change_username"))
                {
                    String name = in.optString("username");
                    if (uid == null) { status = 401; body = "{\"success\":false}"; }
                    else if (name.length() < 3 || !name.matches("[a-z0-9_]+")) body = error(102);
                    else if (usernames.containsKey(name) && !uid.equals(usernames.get(name))) body = error(101);
                    else
                    {
                        usernames.values().remove(uid);
                        usernames.put(name, uid);
                        body = "{\"success\":true}";
                    }
                }
                else if (path.startsWith("/functions/family_sharing_purchase/"))
                {
                    String rest = path.substring("/functions/family_sharing_purchase/".length());
                    if (uid == null) { status = 401; body = "{}"; }
                    else if (rest.startsWith("family-members/"))
                    {
                        JSONArray members = families.get(rest.substring("family-members/".length()));
                        body = new JSONObject().put("members", members == null ? new JSONArray() : members).toString();
                    }
                    else if (rest.equals("revoke") && post)
                    {
                        JSONArray members = families.get(in.optString("subscriptionId"));
                        status = 404;
                        for (int i = 0; members != null && i < members.length(); i++)
                        {
                            if (members.getJSONObject(i).optString("email").equalsIgnoreCase(in.optString("email")))
                            {
                                members.remove(i);
                                status = 200;
                                break;
                            }
                        }
                        body = "{\"success\":" + (status == 200) + "}";
                    }
                    else { status = 404; body = "{}"; }
                }
                else if (path.equals("/functions/Register_Auth_Action/resetPassword"))
                {
                    body = !post ? "101" : in.optString("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? "100" : "105";
                }
                else if (path.equals("/auth-api/Register_Auth_Action/verifyEmail") || path.equals("/auth-api/Register_Auth_Action/changeEmail"))
                {
                    String email = in.optString("email").trim().toLowerCase(Locale.ROOT);
                    if (!post || email.isEmpty()) body = "101";
                    else if (uid == null) body = "103";
                    else if (emails.containsKey(email) && !uid.equals(emails.get(email))) body = "105";
                    else if (path.endsWith("changeEmail") && !FirebaseAuth.getInstance().updateUser(uid, email, false)) body = "105";
                    else
                    {
                        if (path.endsWith("changeEmail")) emails.values().remove(uid);
                        emails.put(email, uid);
                        // The verification mail: its link verifies the address of this account.
                        String code = Long.toHexString(random.nextLong());
                        verifyLinks.put(code, uid);
                        mailbox.put(email, System.getProperty("services.server.url") + "/auth-api/verify/" + code);
                        body = "100";
                    }
                }
                else if (path.startsWith("/auth-api/verify/") && verifyLinks.containsKey(path.substring(17)))
                {
                    body = FirebaseAuth.getInstance().updateUser(verifyLinks.remove(path.substring(17)), null, true) ? "verified" : "gone";
                }
                else if (path.equals("/country-lookup/"))
                {
                    Locale locale = Locale.getDefault();
                    body = new JSONObject().put("country", locale.getCountry())
                            .put("startweek", WeekFields.of(locale).getFirstDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH).toLowerCase(Locale.ROOT)).toString();
                }
                else if (path.equals("/time-service") || path.equals("/time-service/"))
                {
                    body = String.valueOf(System.currentTimeMillis());
                }
                else if (path.equals("/ipify") || path.equals("/ipify/"))
                {
                    body = exchange.getRemoteAddress().getAddress().getHostAddress();
                }
                else if (path.equals("/purchase-validation/product") && post)
                {
                    com.android.billingclient.api.Purchase bought = com.android.billingclient.api.BillingClient.purchaseOf(in.optString("purchase_token"));
                    boolean valid = bought != null && bought.getProducts().contains(in.optString("product_id")) && bought.getPurchaseState() == 1;
                    status = valid ? 200 : 400;
                    body = new JSONObject().put("valid", valid).toString();
                }
                else if (path.equals("/deeplink/api/v1") && post)
                {
                    deepLinks.add(in.toString());
                    body = new JSONObject().put("code", 1).put("url", System.getProperty("services.server.url") + "/deeplink/l/" + deepLinks.size()).toString();
                }
                else if (path.matches("/deeplink/l/\\d+") && Integer.parseInt(path.substring(12)) - 1 < deepLinks.size())
                {
                    body = deepLinks.get(Integer.parseInt(path.substring(12)) - 1);
                }
                else { status = 404; body = ""; }
            }
        }
        catch (Exception e)
        {
            status = 400;
            body = "";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private static String error(int code)
    {
        return "{\"success\":false,\"error\":{\"code\":" + code + "}}";
    }

    /** The user id of a "Bearer" ID token (the sign-in stand-in's unsigned JWT), or null. */
    private static String uid(String authorization)
    {
        try
        {
            String[] parts = authorization.substring("Bearer ".length()).split("\\.");
            String id = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).optString("user_id");
            return id.isEmpty() ? null : id;
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
