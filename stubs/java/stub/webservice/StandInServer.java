/*
 * Stand-in for the e-book web service (the eText server the app signs in to and reads its books from),
 * which can't be had here. A small HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver only) that
 * answers the commands of webservice.PearsonWebClient from the data in a data dir (stubs/data):
 * webservice.xml (users, books, bookshelves, pages, regions, baskets, glossary, speech, courses),
 * pages.txt (page text for searchbook) and ebookassets/ (files). What the app saves is kept in memory.
 *
 *   java stub.webservice.StandInServer PORT DATADIR      (PORT 0 = any free port)
 *
 * Wire contract. Every answer is HTTP 200, text/xml:
 *   success   <response status="success"><ROOT …>…</ROOT></response>   (no whitespace before </response>)
 *   ack       <response status="success">OK</response>                   (commands marked "ack")
 *   empty     <response status="success">No Records</response>
 *   failure   <response status="failure"><error code=".." reason=".."/></response>
 *             (400 bad arguments, 401 wrong password / unknown session, 403 not allowed, 404 unknown)
 * Login/logout are BASE/login and BASE/logout, other commands BASE/ebook/ipad/<command>. hsid, languageid,
 * scenario, userroleid and appversion are accepted and ignored. Every command but login,
 * getapplicationconfig, getusercredentials, okurl and the PowerSchool form of getusersessioninfo needs
 * authkey=<session key> (the key login answered; userbook@localsessionid carries the same key, so a
 * book server call may send it as authkey too). Book commands name the book by userbookid (the
 * session user's) or bookid. userbook@bookserverurl is this server (http://127.0.0.1:PORT).
 * An answer that opens a session also sets the cookie etextsession=<key> (Path=/): the app hands its
 * session's cookies to its web view and video player.
 *
 *   login?username&password[&appversion]       -> <usersession authkey=".."><usercontext userlogin userid firstname
 *        lastname email userinfolastmodifieddate scenario userrole languageid platformid …/></usersession>
 *        (password: plain, or MD5 hex of the lower-cased password; eCollege link: the user's user@siteid)
 *   logout?authkey                              -> ack; the session ends
 *   getusersessioninfo?authkey                  -> usersession of that session;
 *   getusersessioninfo?userid&userlogin         -> (PowerSchool sign-on) opens a session: usersession as for login
 *   getapplicationconfig                        -> <appconfig …/>
 *   getusercredentials?ssokey&siteid            -> (eCollege, no session) <userdetails userlogin password/> of the user
 *                                                  with those user@ssokey and user@siteid
 *   okurl?authservice&SERVICE_RESPONSE          -> (PowerSchool sign-on, no session) <userinfo userid userlogin/> of the user
 *                                                  whose user@ssokey is the response's <sso:serviceTicket>
 *   updateipadusersession                       -> ack
 *   getbookshelf                                -> <userbooklist><userbook …><book …/><isbns>…</isbns></userbook>*</userbooklist>
 *   getbookinfo?userbookid                      -> <userbooklist> with that userbook (localsessionid = authkey)
 *   getlocaluserid                              -> <userinfo userid localuserid userlogin/>
 *   launchbook                                  -> <book …/>
 *   getbookfeatures                             -> <bookfeatures><defaultglossarylanguage/><availableglossarylanguages>
 *                                                  <glossarylanguage/>*</availableglossarylanguages><ipadfeatures/></bookfeatures>
 *   getchapters                                 -> <chapters><chapter/>*</chapters>
 *   getpagebypageorder?pageorder=CSV, hasaudioonpage?pageorder -> <pages><page/>*</pages>
 *   getpagebybookpagenumber?bookpagenumber      -> <pages> (one page)
 *   gettexttospeechdata?pagenumber (printed)    -> <page …><flow><block><word/>*</block>*</flow>*</page>
 *   getregionsbypageorder?pageorder=CSV         -> <regions><region/>*</regions>
 *   getbookicons                                -> <bookicons bookid><icon icontypeid imagepath/>*</bookicons>
 *   getaudiotextemphasissettings                -> <audiotextlist><audiotext/>*</audiotextlist>
 *   getglossarylanguage[?lang]                  -> <languages><language/>*</languages>
 *   getglossary?glossaryentryid[&lang]          -> <glossary><glossentry/><glossterm/><glossdef>TEXT</glossdef></glossary>
 *   searchbook?searchtext                       -> <searchtextresults><searchtextresult …><besttextsnippet>…
 *                                                  </besttextsnippet><textsnippet>…</textsnippet></searchtextresult>*
 *   getbasket[?courseid]                        -> <bc i=bookid><b i t l n …/>*</bc> (t=1 contents, t=2 glossary; each i once)
 *   getmanagebasketinfo?basketid[&lang]         -> <bc i=bookid><b …><be …><lv t>VALUE</lv><be/>*</be>*</b></bc> (b@l = lang)
 *   getuserebooksettings                        -> <booksettings …/> (the book's defaults, then what was saved)
 *   saveuserebooksettings?defaulthighlightcolor[&highlightcolor1..3&relaunchbooktolastpagevisited] -> ack
 *   savepagenotes?noteid(0=new)&pageorder|pageid|bookpagenumber[&desc&notetype&sharewithstudents
 *        &markedupdescription&xcoord&ycoord&shareacrosscourses&courseuserid] -> <note noteid …/>
 *   deletepagenotes?noteid                      -> ack
 *   getnotesbypageorder?pageorder=CSV, getnotesreport -> <notes><note/>*</notes> (the report: a page's first note, in page order)
 *   searchnotes?[notessearchterm][&frompagenumber&topagenumber (printed)][&fromchapterid&tochapterid]
 *        [&searchnotesbytimestamp=1 (newest first)] -> <notes>
 *        (these three: the user's notes and those the instructors of the user's courses of the book share, sharewithstudents=Y)
 *   saveuserhighlight?highlightid(0=new)&pageorder|pageid|bookpagenumber[&xcoord&ycoord&width&height
 *        &colorcode&colorname&shareacrosscourses&courseuserid] -> <highlight highlightid …/>
 *   deleteuserhighlight?highlightid             -> ack
 *   getuserhighlightbypageorder?pageorder=CSV, getuserhighlightbychapterid?chapterid -> <highlights>
 *   getbookmarkreport                           -> <bookmarkreports><bookmarkreport pagenumber pageorder lastmodifieddate/>*
 *   setbookmark?pageorder|pagenumber, resetbookmark?pageorder|pagenumber -> ack
 *   getmycourses[?userbookid]                   -> <courses><course …/>*</courses> (taught or joined; of that book)
 *   searchpubliccourses?searchtype(1 instructor,2 course id,3 title,4 institution)&searchtext -> <courses>
 *   getebookcourseroster?courseid               -> <courserosters><courseroster userid firstname lastname emailaddress/>*
 *   joincourse?courseid[&password]              -> <joincourse>USERID</joincourse> (the app checks course@password
 *                                                  itself; a password sent here must match)
 *   savecourse?courseid(0=new)&coursename[&sectionname&isavailable&passwordneeded&password&copiedfromcourseid
 *        &displaycourseid&institution&ispublic] (instructors only) -> <courses> with the saved course
 *   removecourseuser?courseid&courseuserid (the student's userid; the course's instructor only) -> ack
 * Assets (no session needed, GET or HEAD): /ebookassets/ebook<globalbookid>/<path> = DATADIR/ebookassets/...,
 * e.g. page PDFs <assets>/<appconfig@pdffoldername>/<page@pdfpath>, thumbnails <assets>/thumbnails/<page@thumbnailpath>,
 * cover <assets><book@coverart>. "{server}" in data values becomes http://127.0.0.1:PORT.
 */
package stub.webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StandInServer {

    /** One record: an element of the data file, or an answer element being built. */
    static class Rec {
        final String tag;
        final Map<String, String> a = new LinkedHashMap<>();
        final List<Rec> kids = new ArrayList<>();
        String text;

        Rec(String tag) { this.tag = tag; }
        String get(String k) { String v = a.get(k); return v == null ? "" : v; }
        long num(String k) {
            try { return Long.parseLong(get(k).trim()); } catch (NumberFormatException e) { return 0; }
        }
        Rec set(String k, Object v) { a.put(k, String.valueOf(v)); return this; }
        /** A copy under another element name, with these attributes only (all when none are named). */
        Rec as(String newTag, String... keys) {
            Rec r = new Rec(newTag);
            if (keys.length == 0) { r.a.putAll(a); } else { for (String k : keys) { if (a.containsKey(k)) { r.a.put(k, a.get(k)); } } }
            return r;
        }
    }

    /** A refusal, answered with the failure envelope. */
    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String reason) { super(reason); this.code = code; }
    }

    private static final List<String> NOTE_ARGS = Arrays.asList("desc", "notetype", "sharewithstudents",
            "markedupdescription", "xcoord", "ycoord", "shareacrosscourses", "courseuserid");
    private static final List<String> HIGHLIGHT_ARGS = Arrays.asList("xcoord", "ycoord", "width", "height",
            "colorcode", "colorname", "shareacrosscourses", "courseuserid");
    private static final List<String> NUMBERS = Arrays.asList("xcoord", "ycoord", "notetype", "courseuserid",
            "width", "height", "copiedfromcourseid");
    private static final List<String> SETTINGS_ARGS = Arrays.asList("defaulthighlightcolor", "highlightcolor1",
            "highlightcolor2", "highlightcolor3", "relaunchbooktolastpagevisited");
    private static final List<String> COURSE_ARGS = Arrays.asList("coursename", "sectionname", "isavailable",
            "passwordneeded", "password", "copiedfromcourseid", "displaycourseid", "institution", "ispublic");

    private final HttpServer http;
    private final File dataDir;
    private final String server;
    private final List<Rec> data = new ArrayList<>();
    private final Map<String, String> pageText = new HashMap<>();       // "bookid|pageorder" -> text
    private final Map<String, Rec> sessions = new HashMap<>();          // authkey -> user
    private final Map<String, List<Rec>> notes = new HashMap<>();       // "userid|bookid" -> notes
    private final Map<String, List<Rec>> highlights = new HashMap<>();
    private final Map<String, Map<Long, Long>> bookmarks = new HashMap<>(); // -> pageorder -> time
    private final Map<String, Rec> settings = new HashMap<>();
    private final Map<String, Integer> served = new HashMap<>();        // command -> times asked
    private long nextId = 1000;
    private String opened;                                              // the key of a session this answer opens

    private StandInServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(dataDir, "webservice.xml")).getDocumentElement();
            data.addAll(load(root).kids);
        } catch (Exception e) {
            throw new IOException("Could not read " + new File(dataDir, "webservice.xml"), e);
        }
        for (String line : Files.readAllLines(new File(dataDir, "pages.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|", 3);
            if (!line.startsWith("#") && f.length == 3) {
                pageText.put(f[0].trim() + "|" + f[1].trim(), f[2].trim());
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", this::handle);
        http.start();
    }

    public static StandInServer start(int port, File dataDir) throws IOException {
        return new StandInServer(port, dataDir);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** How many times the command has been asked for. */
    public synchronized int served(String command) {
        return served.getOrDefault(command, 0);
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "stubs/data");
        StandInServer s = start(port, dir);
        System.out.println("Stand-in e-book web service at " + s.server + "/ (data " + dir + ")");
    }

    private static Rec load(Element e) {
        Rec r = new Rec(e.getTagName());
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            r.a.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        NodeList nodes = e.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                r.kids.add(load((Element) n));
            } else if (n.getNodeType() == Node.TEXT_NODE && !n.getNodeValue().trim().isEmpty()) {
                r.text = n.getNodeValue().trim();
            }
        }
        return r;
    }

    // HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
            if (path.startsWith("/ebookassets/")) {
                serveFile(ex, URLDecoder.decode(path, "UTF-8"));
                return;
            }
            Map<String, String> q = new HashMap<>();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            String cmd = path.equals("/login") || path.equals("/logout") ? path.substring(1)
                    : path.startsWith("/ebook/ipad/") ? path.substring("/ebook/ipad/".length()) : path;
            String body;
            try {
                synchronized (this) {
                    served.merge(cmd, 1, Integer::sum);
                    opened = null;
                    body = "<response status=\"success\">" + answer(cmd, q) + "</response>";
                    if (opened != null) {
                        ex.getResponseHeaders().add("Set-Cookie", "etextsession=" + opened + "; Path=/");
                    }
                }
            } catch (Fail f) {
                body = "<response status=\"failure\"><error code=\"" + f.code + "\" reason=\"" + esc(f.getMessage()) + "\"/></response>";
            }
            send(ex, 200, "text/xml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        File root = new File(dataDir, "ebookassets").getCanonicalFile();
        File f = new File(dataDir, path.substring(1)).getCanonicalFile();
        if (!f.isFile() || !f.getPath().startsWith(root.getPath() + File.separator)) {
            send(ex, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = f.getName().toLowerCase();
        String type = name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".wav") ? "audio/wav"
                : name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".mp4") ? "video/mp4"
                : name.endsWith(".html") ? "text/html" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    // XML

    private String esc(String s) {
        return s.replace("{server}", server).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private String xml(Rec r) {
        StringBuilder sb = new StringBuilder("<").append(r.tag);
        for (Map.Entry<String, String> e : r.a.entrySet()) {
            if (!e.getKey().equals("instructorid") && !(r.tag.equals("user") && e.getKey().equals("password"))) {
                sb.append(' ').append(e.getKey()).append("=\"").append(esc(e.getValue())).append('"');
            }
        }
        if (r.kids.isEmpty() && r.text == null) {
            return sb.append("/>").toString();
        }
        sb.append('>');
        if (r.text != null) {
            sb.append(esc(r.text));
        }
        for (Rec k : r.kids) {
            sb.append(xml(k));
        }
        return sb.append("</").append(r.tag).append('>').toString();
    }

    /** A list answer, or No Records when it is empty. */
    private String list(String root, List<Rec> items) {
        if (items.isEmpty()) {
            return "No Records";
        }
        StringBuilder sb = new StringBuilder("<").append(root).append('>');
        for (Rec r : items) {
            sb.append(xml(r));
        }
        return sb.append("</").append(root).append('>').toString();
    }

    // Data look-ups

    /** The records of that element name whose attributes have these values (key, value, key, value…). */
    private List<Rec> all(String tag, String... kv) {
        List<Rec> out = new ArrayList<>();
        for (Rec r : data) {
            boolean ok = r.tag.equals(tag);
            for (int i = 0; ok && i < kv.length; i += 2) {
                ok = r.get(kv[i]).equals(kv[i + 1]);
            }
            if (ok) {
                out.add(r);
            }
        }
        return out;
    }

    private Rec one(String tag, String... kv) {
        List<Rec> l = all(tag, kv);
        return l.isEmpty() ? null : l.get(0);
    }

    private static String arg(Map<String, String> q, String name) {
        String v = q.get(name);
        if (v == null || v.isEmpty()) {
            throw new Fail(400, "Missing argument " + name);
        }
        return v;
    }

    private static long number(Map<String, String> q, String name) {
        try {
            return Long.parseLong(arg(q, name).trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, "Not a number: " + name);
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String session(Rec u, String key) {
        Rec ctx = u.as("usercontext", "userlogin", "userid", "firstname", "lastname", "email")
                .set("userinfolastmodifieddate", "20240101120000").set("scenario", 14)
                .set("userrole", u.get("role").equals("3") ? "instructor" : "student").set("userroleid", u.get("role"))
                .set("usesecurityviolationcheck", "N").set("languageid", 1).set("platformid", 1);
        Rec s = new Rec("usersession").set("authkey", key);
        s.kids.add(ctx);
        return xml(s);
    }

    private String open(Rec u) {
        String key = UUID.randomUUID().toString().replace("-", "");
        sessions.put(key, u);
        opened = key;
        return session(u, key);
    }

    /** The session user's userbook named by userbookid or bookid. */
    private Rec userBook(Rec u, Map<String, String> q) {
        Rec ub = q.containsKey("userbookid") ? one("userbook", "userid", u.get("userid"), "userbookid", q.get("userbookid"))
                : q.containsKey("bookid") ? one("userbook", "userid", u.get("userid"), "bookid", q.get("bookid")) : null;
        if (ub == null) {
            throw new Fail(404, "No such book on this user's bookshelf");
        }
        return ub;
    }

    private String userBookXml(Rec ub, String key) {
        Rec r = ub.as("userbook").set("bookserverurl", server).set("localsessionid", key);
        r.a.remove("userid");
        r.a.remove("bookid");
        r.kids.add(one("book", "bookid", ub.get("bookid")));
        r.kids.addAll(ub.kids);
        return xml(r);
    }

    // Commands

    private String answer(String cmd, Map<String, String> q) {
        switch (cmd) {
            case "login": {
                Rec u = one("user", "userlogin", arg(q, "username"));
                String p = arg(q, "password");
                if (u == null || !(p.equals(u.get("password")) || p.equalsIgnoreCase(md5(u.get("password").toLowerCase()))
                        || p.equals(u.get("siteid")))) {
                    throw new Fail(401, "Wrong user name or password");
                }
                return open(u);
            }
            case "getapplicationconfig":
                return xml(one("appconfig"));
            case "getusercredentials": {
                Rec u = one("user", "ssokey", arg(q, "ssokey"), "siteid", arg(q, "siteid"));
                if (u == null) {
                    throw new Fail(401, "Unknown sso key");
                }
                return "<userdetails userlogin=\"" + esc(u.get("userlogin")) + "\" password=\"" + esc(u.get("password")) + "\"/>";
            }
            case "okurl": {
                Matcher m = Pattern.compile("<sso:serviceTicket>(.*?)</sso:serviceTicket>").matcher(arg(q, "SERVICE_RESPONSE"));
                Rec u = m.find() ? one("user", "ssokey", m.group(1)) : null;
                if (u == null) {
                    throw new Fail(401, "Unknown service ticket");
                }
                return xml(u.as("userinfo", "userid", "userlogin"));
            }
            case "getusersessioninfo":
                if (!q.containsKey("authkey")) {
                    Rec u = one("user", "userid", arg(q, "userid"), "userlogin", arg(q, "userlogin"));
                    if (u == null) {
                        throw new Fail(401, "Unknown user");
                    }
                    return open(u);
                }
                break;
            default:
                break;
        }
        String key = q.get("authkey");
        Rec u = key == null ? null : sessions.get(key);
        if (u == null) {
            throw new Fail(401, "Unknown or ended session");
        }
        String uid = u.get("userid");
        switch (cmd) {
            case "logout":
                sessions.remove(key);
                return "OK";
            case "getusersessioninfo":
                return session(u, key);
            case "updateipadusersession":
                return "OK";
            case "getbookshelf": {
                StringBuilder sb = new StringBuilder();
                for (Rec ub : all("userbook", "userid", uid)) {
                    sb.append(userBookXml(ub, key));
                }
                return sb.length() == 0 ? "No Records" : "<userbooklist>" + sb + "</userbooklist>";
            }
            case "getlocaluserid":
                return xml(u.as("userinfo", "userid", "userlogin").set("localuserid", uid));
            case "getmycourses":
            case "searchpubliccourses":
            case "getebookcourseroster":
            case "joincourse":
            case "savecourse":
            case "removecourseuser":
                return courses(cmd, q, u);
            default:
                return book(cmd, q, u, key);
        }
    }

    private String book(String cmd, Map<String, String> q, Rec u, String key) {
        Rec ub = userBook(u, q);
        String bid = ub.get("bookid");
        Rec book = one("book", "bookid", bid);
        String mine = u.get("userid") + "|" + bid;
        List<Rec> myNotes = notes.computeIfAbsent(mine, k -> new ArrayList<>());
        List<Rec> myHighlights = highlights.computeIfAbsent(mine, k -> new ArrayList<>());
        Map<Long, Long> myBookmarks = bookmarks.computeIfAbsent(mine, k -> new TreeMap<>());
        switch (cmd) {
            case "getbookinfo":
                return "<userbooklist>" + userBookXml(ub, key) + "</userbooklist>";
            case "launchbook":
                return xml(book);
            case "getbookfeatures": {
                List<Rec> langs = all("language", "bookid", bid);
                Rec def = one("language", "bookid", bid, "isdefault", "Y");
                StringBuilder sb = new StringBuilder("<bookfeatures>");
                sb.append(xml(def != null ? def.as("defaultglossarylanguage") : langs.isEmpty()
                        ? new Rec("defaultglossarylanguage").set("bookid", bid) : langs.get(0).as("defaultglossarylanguage")));
                if (!langs.isEmpty()) {
                    sb.append("<availableglossarylanguages>");
                    for (Rec l : langs) {
                        sb.append(xml(l.as("glossarylanguage")));
                    }
                    sb.append("</availableglossarylanguages>");
                }
                Rec features = one("ipadfeatures", "bookid", bid);
                return sb.append(xml(features != null ? features : new Rec("ipadfeatures"))).append("</bookfeatures>").toString();
            }
            case "getchapters":
                return list("chapters", all("chapter", "bookid", bid));
            case "getpagebypageorder":
            case "hasaudioonpage": {
                List<Rec> out = new ArrayList<>();
                for (Rec p : pagesByOrder(bid, arg(q, "pageorder"))) {
                    out.add(page(p, book, myBookmarks));
                }
                return list("pages", out);
            }
            case "getpagebybookpagenumber": {
                Rec p = one("page", "bookid", bid, "pagenumber", arg(q, "bookpagenumber"));
                return p == null ? "No Records" : "<pages>" + xml(page(p, book, myBookmarks)) + "</pages>";
            }
            case "gettexttospeechdata": {
                String n = arg(q, "pagenumber");
                Rec p = one("page", "bookid", bid, "pagenumber", n);
                List<Rec> flows = p == null ? new ArrayList<>() : all("flow", "bookid", bid, "pageorder", p.get("pageorder"));
                if (flows.isEmpty()) {
                    return "No Records";
                }
                Rec r = page(p, book, myBookmarks);
                for (Rec f : flows) {
                    Rec flow = f.as("flow");
                    flow.a.remove("bookid");
                    flow.a.remove("pageorder");
                    flow.kids.addAll(f.kids);
                    r.kids.add(flow);
                }
                return xml(r);
            }
            case "getregionsbypageorder": {
                List<Rec> out = new ArrayList<>();
                for (Rec p : pagesByOrder(bid, arg(q, "pageorder"))) {
                    for (Rec r : all("region", "bookid", bid, "pageorder", p.get("pageorder"))) {
                        out.add(r.as("region").set("pagenumber", p.get("pagenumber")));
                    }
                }
                return list("regions", out);
            }
            case "getbookicons": {
                List<Rec> icons = all("icon", "bookid", bid);
                if (icons.isEmpty()) {
                    return "No Records";
                }
                Rec r = new Rec("bookicons").set("bookid", bid);
                for (Rec i : icons) {
                    r.kids.add(i.as("icon", "icontypeid", "imagepath"));
                }
                return xml(r);
            }
            case "getaudiotextemphasissettings":
                return list("audiotextlist", all("audiotext", "bookid", bid));
            case "getglossarylanguage":
                return list("languages", all("language", "bookid", bid));
            case "getglossary": {
                String lang = q.get("lang");
                if (lang == null || lang.isEmpty()) {
                    Rec def = one("language", "bookid", bid, "isdefault", "Y");
                    lang = def == null ? "en" : def.get("lang");
                }
                Rec t = one("glossterm", "bookid", bid, "glossaryentryid", arg(q, "glossaryentryid"), "lang", lang);
                if (t == null) {
                    return "No Records";
                }
                Rec g = new Rec("glossary");
                g.kids.add(t.as("glossentry", "glossaryentryid", "masterterm", "glossaryterm"));
                g.kids.add(t.as("glossterm", "lang", "completeaudio", "media", "mediaheight", "mediawidth", "linktypeid", "version"));
                Rec def = new Rec("glossdef");
                def.text = t.get("def");
                g.kids.add(def);
                return xml(g);
            }
            case "searchbook":
                return searchBook(bid, book, arg(q, "searchtext"));
            case "getbasket": {
                Rec bc = new Rec("bc").set("i", bid);
                for (Rec b : all("b", "bookid", bid)) {
                    if (one("b", "bookid", bid, "i", b.get("i")) == b) { // a basket in another language follows it
                        bc.kids.add(b.as("b"));
                    }
                }
                return bc.kids.isEmpty() ? "No Records" : xml(bc);
            }
            case "getmanagebasketinfo": {
                Rec b = q.containsKey("lang") ? one("b", "bookid", bid, "i", arg(q, "basketid"), "l", q.get("lang"))
                        : one("b", "bookid", bid, "i", arg(q, "basketid"));
                if (b == null) {
                    return "No Records";
                }
                Rec bc = new Rec("bc").set("i", bid);
                bc.kids.add(b);
                return xml(bc);
            }
            case "getuserebooksettings": {
                Rec s = settings.get(mine);
                Rec defaults = one("booksettings", "bookid", bid);
                return xml(s != null ? s : defaults != null ? defaults.as("booksettings") : new Rec("booksettings"));
            }
            case "saveuserebooksettings": {
                Rec defaults = one("booksettings", "bookid", bid);
                Rec s = settings.computeIfAbsent(mine, k -> defaults != null ? defaults.as("booksettings") : new Rec("booksettings"));
                for (String k : SETTINGS_ARGS) {
                    if (q.containsKey(k)) {
                        s.set(k, q.get(k));
                    }
                }
                return "OK";
            }
            case "savepagenotes":
                return xml(save("note", "noteid", NOTE_ARGS, myNotes, q, ub, book));
            case "saveuserhighlight":
                return xml(save("highlight", "highlightid", HIGHLIGHT_ARGS, myHighlights, q, ub, book));
            case "deletepagenotes":
                return delete(myNotes, "noteid", q);
            case "deleteuserhighlight":
                return delete(myHighlights, "highlightid", q);
            case "getnotesbypageorder":
                return list("notes", onPages(seenNotes(u, bid, myNotes), pagesByOrder(bid, arg(q, "pageorder"))));
            case "getnotesreport": {
                Map<Long, Rec> report = new TreeMap<>();
                for (Rec n : seenNotes(u, bid, myNotes)) {
                    report.putIfAbsent(n.num("pageorder"), n);
                }
                return list("notes", new ArrayList<>(report.values()));
            }
            case "searchnotes":
                return list("notes", searchNotes(bid, seenNotes(u, bid, myNotes), q));
            case "getuserhighlightbypageorder":
                return list("highlights", onPages(myHighlights, pagesByOrder(bid, arg(q, "pageorder"))));
            case "getuserhighlightbychapterid":
                return list("highlights", onPages(myHighlights, all("page", "bookid", bid, "chapterid", arg(q, "chapterid"))));
            case "getbookmarkreport": {
                List<Rec> out = new ArrayList<>();
                for (Map.Entry<Long, Long> e : myBookmarks.entrySet()) {
                    Rec p = one("page", "bookid", bid, "pageorder", e.getKey().toString());
                    out.add(new Rec("bookmarkreport").set("pagenumber", p.get("pagenumber"))
                            .set("pageorder", e.getKey()).set("lastmodifieddate", e.getValue()));
                }
                return list("bookmarkreports", out);
            }
            case "setbookmark":
            case "resetbookmark": {
                Rec p = findPage(bid, q);
                if (cmd.equals("setbookmark")) {
                    myBookmarks.put(p.num("pageorder"), Long.parseLong(now()));
                } else {
                    myBookmarks.remove(p.num("pageorder"));
                }
                return "OK";
            }
            default:
                throw new Fail(404, "Unknown command " + cmd);
        }
    }

    /** The book's pages of these page orders (a comma-separated list), in that order. */
    private List<Rec> pagesByOrder(String bid, String csv) {
        List<Rec> out = new ArrayList<>();
        for (String order : csv.split(",")) {
            Rec p = one("page", "bookid", bid, "pageorder", order.trim());
            if (p != null) {
                out.add(p);
            }
        }
        return out;
    }

    /** The page named by pageorder, pageid, or the printed bookpagenumber/pagenumber. */
    private Rec findPage(String bid, Map<String, String> q) {
        Rec p = q.containsKey("pageorder") && !"0".equals(q.get("pageorder")) ? one("page", "bookid", bid, "pageorder", q.get("pageorder"))
                : q.containsKey("pageid") && !"0".equals(q.get("pageid")) ? one("page", "bookid", bid, "pageid", q.get("pageid"))
                : q.containsKey("bookpagenumber") ? one("page", "bookid", bid, "pagenumber", q.get("bookpagenumber"))
                : q.containsKey("pagenumber") ? one("page", "bookid", bid, "pagenumber", q.get("pagenumber")) : null;
        if (p == null) {
            throw new Fail(404, "No such page");
        }
        return p;
    }

    private Rec page(Rec p, Rec book, Map<Long, Long> myBookmarks) {
        Rec chapter = one("chapter", "bookid", p.get("bookid"), "chapterid", p.get("chapterid"));
        return p.as("page").set("bookeditionid", book.get("bookeditionid"))
                .set("chaptername", chapter == null ? "" : chapter.get("name"))
                .set("isbookmark", myBookmarks.containsKey(p.num("pageorder")) ? "Y" : "N");
    }

    /** Creates (id 0 or none) or updates a note or highlight from the arguments. */
    private Rec save(String tag, String idKey, List<String> args, List<Rec> mine, Map<String, String> q, Rec ub, Rec book) {
        long id = q.containsKey(idKey) ? number(q, idKey) : 0;
        Rec r = null;
        for (Rec n : mine) {
            if (n.num(idKey) == id) {
                r = n;
            }
        }
        if (id != 0 && r == null) {
            throw new Fail(404, "No such " + tag + " " + id);
        }
        Rec p = r != null && !q.containsKey("pageorder") && !q.containsKey("pageid") ? one("page", "bookid", ub.get("bookid"), "pageorder", r.get("pageorder"))
                : findPage(ub.get("bookid"), q);
        for (String k : args) {
            String v = q.get(k);
            if (v != null && NUMBERS.contains(k)) {
                try {
                    double d = Double.parseDouble(v);
                    v = k.equals("width") || k.equals("height") ? Float.toString((float) d) : Long.toString((long) d);
                } catch (NumberFormatException e) {
                    throw new Fail(400, "Not a number: " + k);
                }
            }
            if (v != null) {
                r = r != null ? r : new Rec(tag);
                r.set(k, v);
            }
        }
        if (r == null) {
            r = new Rec(tag);
        }
        if (id == 0) {
            r.set(idKey, ++nextId);
            r.a.putIfAbsent("desc", "");
            r.a.putIfAbsent("sharewithstudents", "N");
            r.a.putIfAbsent("shareacrosscourses", "N");
            mine.add(r);
        }
        Rec chapter = one("chapter", "bookid", p.get("bookid"), "chapterid", p.get("chapterid"));
        r.set("bookid", ub.get("bookid")).set("userbookid", ub.get("userbookid")).set("bookeditionid", book.get("bookeditionid"))
                .set("roletypeid", ub.get("roletypeid")).set("pageid", p.get("pageid")).set("pageorder", p.get("pageorder"))
                .set("bookpagenumber", p.get("pagenumber")).set("lastmodifieddate", now());
        if (tag.equals("note")) {
            r.set("chaptername", chapter == null ? "" : chapter.get("name"));
        }
        return r;
    }

    private static String delete(List<Rec> mine, String idKey, Map<String, String> q) {
        long id = number(q, idKey);
        if (!mine.removeIf(r -> r.num(idKey) == id)) {
            throw new Fail(404, "No such " + idKey + " " + id);
        }
        return "OK";
    }

    /** The user's notes of the book and those that the instructors of the user's courses of it share. */
    private List<Rec> seenNotes(Rec u, String bid, List<Rec> mine) {
        List<Rec> seen = new ArrayList<>(mine);
        for (Rec c : all("course", "bookid", bid)) {
            if (member(c, u.get("userid")) != null) {
                for (Rec n : notes.getOrDefault(c.get("instructorid") + "|" + bid, new ArrayList<>())) {
                    if (n.get("sharewithstudents").equals("Y") && !seen.contains(n)) {
                        seen.add(n);
                    }
                }
            }
        }
        return seen;
    }

    private static List<Rec> onPages(List<Rec> mine, List<Rec> pages) {
        List<Rec> out = new ArrayList<>();
        for (Rec r : mine) {
            for (Rec p : pages) {
                if (r.get("pageorder").equals(p.get("pageorder"))) {
                    out.add(r);
                }
            }
        }
        return out;
    }

    private List<Rec> searchNotes(String bid, List<Rec> mine, Map<String, String> q) {
        List<Rec> out = new ArrayList<>();
        String term = q.getOrDefault("notessearchterm", "").toLowerCase();
        long from = orderOf(bid, q.get("frompagenumber"), 0), to = orderOf(bid, q.get("topagenumber"), Long.MAX_VALUE);
        long fromChapter = q.containsKey("fromchapterid") ? number(q, "fromchapterid") : 0;
        long toChapter = q.containsKey("tochapterid") ? number(q, "tochapterid") : Long.MAX_VALUE;
        for (Rec n : mine) {
            Rec p = one("page", "bookid", bid, "pageorder", n.get("pageorder"));
            long order = n.num("pageorder"), chapter = p == null ? 0 : p.num("chapterid");
            if (n.get("desc").toLowerCase().contains(term) && order >= from && order <= to
                    && chapter >= fromChapter && chapter <= toChapter) {
                out.add(n);
            }
        }
        if ("1".equals(q.get("searchnotesbytimestamp"))) {
            out.sort(Comparator.comparingLong((Rec n) -> n.num("lastmodifieddate")).reversed());
        }
        return out;
    }

    /** The page order of a printed page number (or of a page order given as a number). */
    private long orderOf(String bid, String printed, long otherwise) {
        if (printed == null || printed.trim().isEmpty()) {
            return otherwise;
        }
        Rec p = one("page", "bookid", bid, "pagenumber", printed.trim());
        if (p != null) {
            return p.num("pageorder");
        }
        try {
            return Long.parseLong(printed.trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, "No such page " + printed);
        }
    }

    /** Pages whose text holds every word asked for, with a snippet around the first. */
    private String searchBook(String bid, Rec book, String text) {
        String[] words = text.toLowerCase().trim().split("\\s+");
        List<Rec> out = new ArrayList<>();
        for (Rec p : all("page", "bookid", bid)) {
            String t = pageText.getOrDefault(bid + "|" + p.get("pageorder"), "");
            boolean all = true;
            for (String w : words) {
                all &= t.toLowerCase().contains(w);
            }
            if (!all || words[0].isEmpty()) {
                continue;
            }
            int at = t.toLowerCase().indexOf(words[0]);
            String snippet = t.substring(Math.max(0, at - 40), Math.min(t.length(), at + words[0].length() + 40));
            Rec chapter = one("chapter", "bookid", bid, "chapterid", p.get("chapterid"));
            Rec r = new Rec("searchtextresult").set("pageid", p.get("pageid")).set("bookid", bid)
                    .set("bookeditionid", book.get("bookeditionid")).set("pdfpagenumber", p.get("pageorder"))
                    .set("bookpagenumber", p.get("pagenumber")).set("pageorder", p.get("pageorder"))
                    .set("thumbnailfilepath", p.get("thumbnailpath")).set("swffilepath", "").set("pdffilepath", p.get("pdfpath"))
                    .set("searchtext", text).set("chaptername", chapter == null ? "" : chapter.get("name"))
                    .set("luceneorder", out.size() + 1);
            Rec best = new Rec("besttextsnippet");
            best.text = snippet;
            Rec all2 = new Rec("textsnippet");
            all2.text = t;
            r.kids.add(best);
            r.kids.add(all2);
            out.add(r);
        }
        return list("searchtextresults", out);
    }

    private String courses(String cmd, Map<String, String> q, Rec u) {
        String uid = u.get("userid");
        switch (cmd) {
            case "getmycourses": {
                String bid = q.containsKey("userbookid") || q.containsKey("bookid") ? userBook(u, q).get("bookid") : null;
                List<Rec> out = new ArrayList<>();
                if (bid != null) {
                    out.add(new Rec("course").set("courseid", -1)); // a book's courses start with self-study (the app's course -1)
                }
                for (Rec c : all("course")) {
                    if ((bid == null || c.get("bookid").equals(bid)) && (c.get("instructorid").equals(uid) || member(c, uid) != null)) {
                        out.add(course(c, uid));
                    }
                }
                return list("courses", out);
            }
            case "searchpubliccourses": {
                String text = q.getOrDefault("searchtext", "").toLowerCase();
                List<Rec> out = new ArrayList<>();
                for (Rec c : all("course", "ispublic", "Y")) {
                    Rec t = one("user", "userid", c.get("instructorid"));
                    String hay;
                    switch (q.getOrDefault("searchtype", "0")) {
                        case "1": hay = t == null ? "" : t.get("firstname") + " " + t.get("lastname"); break;
                        case "2": hay = c.get("courseid") + " " + c.get("displaycourseid"); break;
                        case "3": hay = c.get("coursename"); break;
                        case "4": hay = c.get("institution"); break;
                        default: hay = c.get("coursename") + " " + c.get("displaycourseid") + " " + c.get("institution"); break;
                    }
                    if (hay.toLowerCase().contains(text)) {
                        out.add(course(c, uid));
                    }
                }
                return list("courses", out);
            }
            case "getebookcourseroster": {
                List<Rec> out = new ArrayList<>();
                for (Rec m : courseOf(q).kids) {
                    Rec s = one("user", "userid", m.get("userid"));
                    if (s != null) {
                        out.add(s.as("courseroster", "userid", "firstname", "lastname", "userlogin")
                                .set("courseuserid", s.get("userid")).set("emailaddress", s.get("email")));
                    }
                }
                return list("courserosters", out);
            }
            case "joincourse": {
                Rec c = courseOf(q);
                if (q.containsKey("password") && !q.get("password").equalsIgnoreCase(c.get("password"))) {
                    throw new Fail(401, "Wrong course password");
                }
                if (member(c, uid) == null && !c.get("instructorid").equals(uid)) {
                    c.kids.add(new Rec("member").set("userid", uid));
                }
                return "<joincourse>" + uid + "</joincourse>";
            }
            case "savecourse": {
                if (!u.get("role").equals("3")) {
                    throw new Fail(403, "Only instructors save courses");
                }
                long id = q.containsKey("courseid") ? number(q, "courseid") : 0;
                Rec c;
                if (id <= 0) {
                    String bid = q.containsKey("userbookid") || q.containsKey("bookid") ? userBook(u, q).get("bookid")
                            : all("userbook", "userid", uid).isEmpty() ? "0" : all("userbook", "userid", uid).get(0).get("bookid");
                    c = new Rec("course").set("bookid", bid).set("courseid", ++nextId).set("instructorid", uid)
                            .set("ispublic", "Y").set("isavailable", "Y").set("islmscourse", "N").set("isdefault", "N");
                    c.set("displaycourseid", "ETX" + c.get("courseid")); // the server gives a new course its display id
                    arg(q, "coursename");
                    data.add(c);
                } else {
                    c = courseOf(q);
                    if (!c.get("instructorid").equals(uid)) {
                        throw new Fail(403, "Not this instructor's course");
                    }
                }
                for (String k : COURSE_ARGS) {
                    if (q.containsKey(k)) {
                        c.set(k, q.get(k));
                    }
                }
                return "<courses>" + xml(course(c, uid)) + "</courses>";
            }
            default: { // removecourseuser
                Rec c = courseOf(q);
                if (!c.get("instructorid").equals(uid)) {
                    throw new Fail(403, "Not this instructor's course");
                }
                Rec m = member(c, arg(q, "courseuserid"));
                if (m == null) {
                    throw new Fail(404, "Not on the roster");
                }
                c.kids.remove(m);
                return "OK";
            }
        }
    }

    private Rec courseOf(Map<String, String> q) {
        Rec c = one("course", "courseid", arg(q, "courseid"));
        if (c == null) {
            throw new Fail(404, "No such course");
        }
        return c;
    }

    private static Rec member(Rec course, String uid) {
        for (Rec m : course.kids) {
            if (m.get("userid").equals(uid)) {
                return m;
            }
        }
        return null;
    }

    /** A course as the app reads it: the instructor's names, and the user's own course user id. */
    private Rec course(Rec c, String uid) {
        Rec t = one("user", "userid", c.get("instructorid"));
        Rec r = c.as("course").set("firstname", t == null ? "" : t.get("firstname")).set("lastname", t == null ? "" : t.get("lastname"))
                .set("fromcourseiddisplaycourse", c.get("displaycourseid"));
        r.a.putIfAbsent("passwordneeded", c.get("password").isEmpty() ? "N" : "Y");
        if (c.get("instructorid").equals(uid) || member(c, uid) != null) {
            r.set("courseuserid", uid);
        }
        r.a.remove("bookid");
        return r;
    }
}
