/*
 * STAND-IN: a plain replacement for the SDK's sign-in server, which can't be had here. It is
 * not the real server: a small HTTP server on 127.0.0.1 at the port its caller picks (0 for
 * any), with its state in memory, answering what the SDK's request classes read. Every reply
 * is computed from the request and that state.
 *
 * Header names keep their case, as the SDK reads them exactly ("resultCode", "WWW-Authenticate",
 * "mac", "Query-Result", "cert", "upgrade_info", "upgrade_signature"), so it writes HTTP itself
 * on a ServerSocket (the JDK's HttpServer would rewrite them as "Resultcode" and so on).
 */
package stubs;

import com.cmcc.proxy.SsoHelper;
import com.cmcc.sso.net.CodecUtil;
import com.cmcc.sso.net.CryptoUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SignInServer implements AutoCloseable {
    static final String REALM = "idmp.sso.example";
    private static final Pattern FIELD = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");

    private static final class App {
        String appKey, packageName;
        byte[] signature;
    }

    private static final class Session {
        String msisdn;
        long sqn;
    }

    private final ServerSocket socket;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, App> apps = new HashMap<>();
    /** msisdn to password (null for accounts made by an SMS-code or SIM login) */
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> passids = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, String> certs = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private String deviceNumber;
    private String updateVersion;
    private byte[] updateZip;
    private boolean updateSigned;
    private int downloads;
    private int upgradeQueries;
    private String lastAuthRequest;

    public SignInServer(int port) throws IOException {
        CryptoUtil.init(null);
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "sign-in stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String url() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    /** An app the server knows: its key, package name and signing certificate. */
    public synchronized void addApp(String appId, String appKey, String packageName, byte[] signature) {
        App app = new App();
        app.appKey = appKey;
        app.packageName = packageName;
        app.signature = signature;
        apps.put(appId, app);
    }

    /** The number of the device's SIM, which SIM logins (HS, WP, GBA) sign in. */
    public synchronized void setDeviceNumber(String msisdn) {
        deviceNumber = msisdn;
    }

    /** The last SMS code sent to the number (what the user reads on the phone). */
    public synchronized String smsCodeFor(String msisdn) {
        return smsCodes.get(msisdn);
    }

    /** Offers an update; its signature is wrong when signed is false. */
    public synchronized void publishUpdate(String version, byte[] zip, boolean signed) {
        updateVersion = version;
        updateZip = zip;
        updateSigned = signed;
    }

    public synchronized int downloads() {
        return downloads;
    }

    public synchronized int upgradeQueries() {
        return upgradeQueries;
    }

    /** The header of the last login request, as the SDK sent it. */
    public synchronized String lastAuthRequest() {
        return lastAuthRequest;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                new Thread(() -> serve(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
            String path = in.readLine().split(" ")[1];
            Map<String, String> headers = new HashMap<>();
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            Map<String, String> reply = new LinkedHashMap<>();
            byte[] body = new byte[0];
            if (path.startsWith("/download/")) {
                body = download();
            } else {
                String header = headers.getOrDefault(path.endsWith("userManage") ? "usermanage"
                        : path.endsWith("authRequest") ? "authorization" : "query", "");
                reply = answer(path, header);
            }
            StringBuilder out = new StringBuilder("HTTP/1.1 200 OK\r\n");
            for (Map.Entry<String, String> e : reply.entrySet()) {
                out.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            }
            out.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
            OutputStream os = c.getOutputStream();
            os.write(out.toString().getBytes(StandardCharsets.UTF_8));
            os.write(body);
            os.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized byte[] download() {
        downloads++;
        return updateZip == null ? new byte[0] : updateZip;
    }

    private synchronized Map<String, String> answer(String path, String header) {
        Map<String, String> f = new HashMap<>();
        Matcher m = FIELD.matcher(header);
        while (m.find()) {
            f.put(m.group(1), m.group(2));
        }
        if (path.endsWith("/authRequest")) {
            lastAuthRequest = header;
        }
        String type = header.matches("^[A-Z]+ .*") ? header.substring(0, header.indexOf(' ')) : "";
        Map<String, String> reply = new LinkedHashMap<>();
        String code;
        if (path.endsWith("/ckRequest")) {
            code = appCheck(f.get("appid"), reply);
        } else if (path.endsWith("/queryUpgrade")) {
            code = upgrade(reply);
        } else {
            switch (type) {
            case "UP":
                code = passwordLogin(f, reply);
                break;
            case "DUP":
                code = codeLogin(f, reply);
                break;
            case "HS":
                code = simLogin(CryptoUtil.decrypt(f.get("encckek")), reply);
                break;
            case "WP":
                code = simLogin(CryptoUtil.decrypt(f.get("kek")), reply);
                break;
            case "GBA":
                code = simLogin(CryptoUtil.decrypt(f.get("enccnonce")), reply);
                break;
            case "RG":
            case "RP":
                code = register(type, f);
                break;
            case "CP":
                code = changePassword(f);
                break;
            case "VC":
                code = isNumber(f.get("msisdn")) ? issue(smsCodes, f.get("msisdn"), String.format("%06d", random.nextInt(1000000))) : "103125";
                break;
            case "CV":
                code = checkSms(f, reply);
                break;
            case "LT":
                code = signOut(f);
                break;
            case "QAP":
                code = appPassword(f, reply);
                break;
            default:
                code = "103402";
            }
        }
        Map<String, String> ordered = new LinkedHashMap<>();
        ordered.put("resultCode", code);
        ordered.putAll(reply);
        return ordered;
    }

    private static boolean isNumber(String msisdn) {
        return msisdn != null && msisdn.matches("1\\d{10}");
    }

    private String issue(Map<String, String> store, String msisdn, String value) {
        store.put(msisdn, value);
        return "103000";
    }

    private static String appKeyOf(String appId, App app) {
        return appId.length() != 8 ? app.appKey.substring(0, 16) : app.appKey;
    }

    private String appCheck(String appId, Map<String, String> reply) {
        App app = appId == null ? null : apps.get(appId);
        if (app == null) {
            return "103119";
        }
        String key = appKeyOf(appId, app);
        String sign = appId.length() != 8 ? SsoHelper.sha256Hex(app.signature) : CodecUtil.hexDigest(app.signature);
        reply.put("Query-Result", "Query sourceId=\"" + CodecUtil.hash(appId).substring(0, 8)
                + "\",epackage=\"" + SsoHelper.encryptAes(key, app.packageName)
                + "\",esign=\"" + SsoHelper.encryptAes(key, sign) + "\"");
        return "103000";
    }

    private String passwordLogin(Map<String, String> f, Map<String, String> reply) {
        String user = f.get("username");
        if (!passwords.containsKey(user)) {
            return "103103";
        }
        String password = CryptoUtil.decrypt(f.get("encpasswd"));
        if (password == null || !password.equals(passwords.get(user))) {
            return "103105";
        }
        String ha1 = CodecUtil.hash(user + ":" + REALM + ":" + password);
        return digestLogin(user, ha1, CryptoUtil.decrypt(f.get("enccnonce")), reply);
    }

    private String codeLogin(Map<String, String> f, Map<String, String> reply) {
        String user = f.get("username");
        String code = f.get("verificationcode");
        if (code == null || !code.equals(smsCodes.remove(user))) {
            return "103108";
        }
        passwords.putIfAbsent(user, null);
        String ha1 = CodecUtil.hash(user + ":" + REALM + ":" + code);
        return digestLogin(user, ha1, CryptoUtil.decrypt(f.get("enccnonce")), reply);
    }

    private String simLogin(String x, Map<String, String> reply) {
        if (deviceNumber == null) {
            return "103126";
        }
        if (x == null) {
            return "103404";
        }
        passwords.putIfAbsent(deviceNumber, null);
        return login(deviceNumber, null, x, reply);
    }

    private String digestLogin(String user, String ha1, String cnonce, Map<String, String> reply) {
        return cnonce == null ? "103404" : login(user, ha1, cnonce, reply);
    }

    /** ks = hash(ha1:nonce:cnonce), or hash(nonce:x) without ha1; mac = hash(ks:header) */
    private String login(String user, String ha1, String x, Map<String, String> reply) {
        String passid = passids.computeIfAbsent(user, u -> CodecUtil.hash("passid:" + u + random.nextLong()).substring(0, 16));
        String nonce = CodecUtil.hash(Long.toString(random.nextLong()));
        String btid = CodecUtil.hash(Long.toString(random.nextLong()));
        Session session = new Session();
        session.msisdn = user;
        session.sqn = random.nextInt(1000) + 1;
        sessions.put(btid, session);
        String ks = CodecUtil.hash(ha1 == null ? nonce + ":" + x : ha1 + ":" + nonce + ":" + x);
        String header = "Digest Nonce=\"" + nonce + "\",BTID=\"" + btid + "\",lifetime=\"86400\",sqn=\""
                + session.sqn + "\",username=\"" + user + "\",passid=\"" + passid + "\",msisdn=\"" + user + "\"";
        reply.put("WWW-Authenticate", header);
        reply.put("mac", CodecUtil.hash(ks + ":" + header));
        return "103000";
    }

    private String register(String type, Map<String, String> f) {
        String msisdn = f.get("msisdn");
        String password = CryptoUtil.decrypt(f.get("encpasswd"));
        if (!isNumber(msisdn) || password == null) {
            return "103125";
        }
        boolean exists = passwords.get(msisdn) != null;
        if ("RG".equals(type) && exists) {
            return "103265";
        }
        if ("RP".equals(type) && !exists) {
            return "103103";
        }
        String validcode = f.get("validcode");
        String cert = f.get("cert");
        boolean proven = validcode != null ? validcode.equals(smsCodes.remove(msisdn))
                : cert != null && cert.equals(certs.remove(msisdn));
        if (!proven) {
            return "103108";
        }
        passwords.put(msisdn, password);
        return "103000";
    }

    private String changePassword(Map<String, String> f) {
        String msisdn = f.get("msisdn");
        if (passwords.get(msisdn) == null) {
            return "103103";
        }
        if (!passwords.get(msisdn).equals(CryptoUtil.decrypt(f.get("encoldpasswd")))) {
            return "103105";
        }
        String password = CryptoUtil.decrypt(f.get("encpasswd"));
        if (password == null) {
            return "103404";
        }
        passwords.put(msisdn, password);
        return "103000";
    }

    private String checkSms(Map<String, String> f, Map<String, String> reply) {
        String msisdn = f.get("msisdn");
        String code = f.get("validcode");
        if (code == null || !code.equals(smsCodes.get(msisdn))) {
            return "103108";
        }
        smsCodes.remove(msisdn);
        String cert = CodecUtil.hash(msisdn + ":" + random.nextLong());
        certs.put(msisdn, cert);
        reply.put("cert", cert);
        return "103000";
    }

    /** Signs the session out when the btid is one it gave and the sqn is not older than it. */
    private String signOut(Map<String, String> f) {
        Session session = sessions.get(f.get("btid"));
        try {
            if (session == null || Long.parseLong(f.get("sqn")) < session.sqn) {
                return "103122";
            }
        } catch (NumberFormatException e) {
            return "103116";
        }
        sessions.remove(f.get("btid"));
        return "103000";
    }

    private String appPassword(Map<String, String> f, Map<String, String> reply) {
        String passid = passids.get(f.get("username"));
        if (passid == null) {
            return "103103";
        }
        reply.put("Query-Result", "QAP appPassword=\"" + CryptoUtil.encrypt(CodecUtil.hash(passid + ":" + f.get("appid"))) + "\"");
        return "103000";
    }

    private String upgrade(Map<String, String> reply) {
        upgradeQueries++;
        if (updateVersion == null) {
            return "103409";
        }
        String info = "{\"new_version\":\"" + updateVersion + "\",\"new_url\":\""
                + CryptoUtil.encrypt(url() + "/download/cmcc-sso-" + updateVersion + ".zip")
                + "\",\"new_hash\":\"" + CodecUtil.hexDigest(updateZip) + "\",\"timestamp\":\""
                + System.currentTimeMillis() + "\",\"filedir\":\"" + CryptoUtil.encrypt("sso/" + updateVersion) + "\"}";
        reply.put("upgrade_info", info);
        reply.put("upgrade_signature", CryptoUtil.sign((updateSigned ? info : info + " ").getBytes(StandardCharsets.UTF_8)));
        return "103000";
    }
}
