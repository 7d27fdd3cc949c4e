// Stand-in for the taxi app's HTTP API server (ApiService/ and the voice-file folder Vayos_TRS/),
// which can't be had here. It keeps members, voice files and voice messages in memory and answers
// each call from that data. Run: java -cp target/test-classes apistub.ApiServer [port]
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ApiServer implements HttpHandler {
    /** The AES-128 key that the app's cargoman stand-in encrypts POST fields with. */
    private static final byte[] KEY = "ktc-taxi-aes-key".getBytes();

    static class Member {
        // x and y are the last position as the decimal text that the member sent.
        String cwnum, hp, name, level1, level2, push = "Y", gcmId, address, x, y;
    }

    static class Voice {
        String fileName, time, toId, toCode;
        Member from;
    }

    private final Properties versions;
    private final List<Member> members = new ArrayList<Member>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final List<Voice> voices = new ArrayList<Voice>();
    private String pendingFile;
    private HttpServer server;

    public ApiServer(Properties versions) {
        this.versions = versions;
    }

    public static Properties loadVersions(String path) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            p.load(new InputStreamReader(in, "UTF-8"));
        }
        return p;
    }

    /** Listens on 127.0.0.1 at the port (0 picks a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = new ApiServer(loadVersions("stubs/server/versions.properties"))
                .start(args.length > 0 ? Integer.parseInt(args[0]) : 8083);
        System.out.println("API server stand-in on http://127.0.0.1:" + port + "/Vayos/ApiService/");
    }

    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        byte[] body = readAll(ex.getRequestBody());
        try {
            int trs = path.indexOf("/Vayos_TRS/");
            int api = path.indexOf("/ApiService/");
            if (trs >= 0) {
                byte[] file = files.get(URLDecoder.decode(path.substring(trs + 11), "UTF-8"));
                reply(ex, file == null ? 404 : 200, file == null ? new byte[0] : file);
            } else if (api >= 0) {
                String[] call = path.substring(api + 12).split("/", 2);
                // POST bodies are AES form fields (Login3, KtcMemberRegist3) or raw uploads (UploadFile_*).
                Map<String, String> in = !"POST".equals(ex.getRequestMethod())
                        ? fields(call.length > 1 ? URLDecoder.decode(call[1], "UTF-8") : "")
                        : call[0].startsWith("UploadFile") ? new HashMap<String, String>() : form(body);
                String xml = answer(call[0], in, body);
                reply(ex, xml == null ? 404 : 200, xml == null ? new byte[0] : xml.getBytes("UTF-8"));
            } else {
                reply(ex, 404, new byte[0]);
            }
        } catch (Exception e) {
            reply(ex, 500, String.valueOf(e).getBytes("UTF-8"));
        }
    }

    private String answer(String name, Map<String, String> in, byte[] body) throws Exception {
        Member m = byCwnum(in.get("cwnum"));
        if (name.equals("Login3") || name.equals("Login2")) {
            Member o = find(in.get("hp"), in.get("level2"));
            if (o == null) return xml("OwnerInfo", "cwnum", "null");
            return xml("OwnerInfo", "cwnum", o.cwnum, "phone", o.hp, "name", o.name, "push", o.push);
        } else if (name.equals("KtcMemberRegist3")) {
            if (find(in.get("hp"), in.get("level2")) != null) return common("9");
            Member n = new Member();
            n.cwnum = String.valueOf(members.size() + 1);
            n.hp = in.get("hp");
            n.name = in.get("name");
            n.level1 = in.get("level1");
            n.level2 = in.get("level2");
            members.add(n);
            return common("1");
        } else if (name.equals("KtcApplicationVersion")) {
            return xml("ApplicationVersion", "versionName", versions.getProperty(String.valueOf(in.get("code"))));
        } else if (name.equals("KtcCarPositionUpdate")) {
            if (m == null) return common("0");
            m.x = coordinate(in.get("poix")) == null ? null : in.get("poix").replace('!', '.');
            m.y = coordinate(in.get("poiy")) == null ? null : in.get("poiy").replace('!', '.');
            m.address = in.containsKey("address") ? in.get("address").replace('!', ' ') : null;
            return common("1");
        } else if (name.equals("GetCarPos")) {
            return taxis(nearDrivers(in, in.get("distance")));
        } else if (name.equals("GetTaxiPos")) {
            String[] region = String.valueOf(in.get("address")).split("!");
            List<Member> found = new ArrayList<Member>();
            for (Member d : members) {
                String[] words = d.address == null ? new String[0] : d.address.split(" ");
                if ("기사".equals(d.level2) && region.length >= 2 && words.length >= 2
                        && words[0].equals(region[0]) && words[1].equals(region[1])) found.add(d);
            }
            return taxis(found);
        } else if (name.equals("GetMyClient")) {
            List<Member> found = new ArrayList<Member>();
            Member c = byCwnum(in.get("customer"));
            if (c != null) found.add(c);
            return taxis(found);
        } else if (name.equals("UploadFile_Ver3") || name.equals("UploadFile_Ver2")) {
            String idx = String.valueOf(files.size() + 1);
            files.put(idx + ".mp4", body);
            if (name.equals("UploadFile_Ver2")) pendingFile = idx + ".mp4";
            return common(idx);
        } else if (name.equals("UploadFileInfo_Group_Ver3_1")) {
            if (m == null) return common("-1");
            List<Member> drivers = nearDrivers(in, in.containsKey("distance") ? in.get("distance") : "10000");
            for (Member d : drivers) send(m, in.get("idx") + ".mp4", d.cwnum, "기사");
            return common(drivers.isEmpty() ? "-2" : String.valueOf(drivers.size()));
        } else if (name.equals("UploadFileInfo_Ver2")) {
            Member from = byCwnum(in.get("myID"));
            if (from == null || pendingFile == null) return common("0");
            send(from, pendingFile, in.get("targetID"), in.get("targetCode"));
            pendingFile = null;
            return common("1");
        } else if (name.equals("TRS_History")) {
            StringBuilder sb = new StringBuilder("<ArrayOfTRSMessage>");
            for (int i = voices.size() - 1; i >= 0; i--) {
                Voice v = voices.get(i);
                if (v.toId.equals(in.get("myID")) && v.toCode.equals(in.get("myCode"))) {
                    sb.append(fields("TRSMessage", "fileName", v.fileName, "myID", v.from.cwnum, "myCode",
                            v.from.level2, "strName", v.from.name, "hp", v.from.hp, "time", v.time));
                }
            }
            return sb.append("</ArrayOfTRSMessage>").toString();
        } else if (name.equals("UserSetting2")) {
            if (m == null) return xml("Common", "rtnValue", "0", "errorMsg", "회원정보가 없습니다.");
            m.name = in.get("name");
            m.push = in.get("push");
            return common("1");
        } else if (name.equals("SaveGCMID")) {
            if (m == null) return common("0");
            m.gcmId = in.get("GCMID");
            return common("1");
        }
        return null;
    }

    private void send(Member from, String fileName, String toId, String toCode) {
        Voice v = new Voice();
        v.from = from;
        v.fileName = fileName;
        v.toId = toId;
        v.toCode = toCode;
        v.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        voices.add(v);
    }

    /** The drivers of the asked type whose last position is within the distance in metres. */
    private List<Member> nearDrivers(Map<String, String> in, String distance) {
        List<Member> found = new ArrayList<Member>();
        Double x = coordinate(in.get("poix")), y = coordinate(in.get("poiy"));
        if (x == null || y == null) return found;
        for (Member d : members) {
            if ("기사".equals(d.level2) && String.valueOf(d.level1).equals(in.get("type")) && d.x != null
                    && d.y != null && metres(y, x, coordinate(d.y), coordinate(d.x)) <= Double.parseDouble(distance)) found.add(d);
        }
        return found;
    }

    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private String taxis(List<Member> list) {
        StringBuilder sb = new StringBuilder("<ArrayOfTaxiPos>");
        for (Member d : list) {
            sb.append(fields("TaxiPos", "cwnum", d.cwnum, "hp", d.hp, "name", d.name, "poix", d.x, "poiy", d.y));
        }
        return sb.append("</ArrayOfTaxiPos>").toString();
    }

    private Member find(String hp, String level2) {
        for (Member m : members) {
            if (m.hp.equals(hp) && m.level2.equals(level2)) return m;
        }
        return null;
    }

    private Member byCwnum(String cwnum) {
        for (Member m : members) {
            if (m.cwnum.equals(cwnum)) return m;
        }
        return null;
    }

    private static Double coordinate(String s) {
        if (s == null || s.isEmpty()) return null;
        double v = Double.parseDouble(s.replace('!', '.'));
        return v == 0 ? null : v;
    }

    private static String common(String rtnValue) {
        return xml("Common", "rtnValue", rtnValue);
    }

    private static String xml(String root, String... pairs) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + fields(root, pairs);
    }

    /** An element holding one child per pair; an empty value is left out, as the app's parser needs. */
    private static String fields(String root, String... pairs) {
        StringBuilder sb = new StringBuilder("<" + root + ">");
        for (int i = 0; i < pairs.length; i += 2) {
            String v = pairs[i + 1];
            if (v == null || v.isEmpty()) continue;
            v = v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            sb.append('<').append(pairs[i]).append('>').append(v).append("</").append(pairs[i]).append('>');
        }
        return sb.append("</").append(root).append('>').toString();
    }

    /** "k=v,k=v" as the app sends GET calls. */
    private static Map<String, String> fields(String params) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String pair : params.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return map;
    }

    /** A POST form whose field values are AES-encrypted Base64 text. */
    private static Map<String, String> form(byte[] body) throws Exception {
        Map<String, String> map = new LinkedHashMap<String, String>();
        String text = new String(body, "ISO-8859-1");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length < 2) continue;
            byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(URLDecoder.decode(kv[1], "UTF-8")));
            map.put(URLDecoder.decode(kv[0], "UTF-8"), new String(plain, "UTF-8"));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", status == 200 && data.length > 0 && data[0] == '<'
                ? "text/xml; charset=utf-8" : "application/octet-stream");
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }
}
