package com.melvivik.android.etext.webservice;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.melvivik.android.etext.model.User;
import com.melvivik.android.etext.model.UserInfo;
import com.melvivik.android.etext.model.UserSessionInfo;

@RunWith(RobolectricTestRunner.class)
public class PearsonUrlTest {

    private static final Session SESSION = new Session() {
        public String getId() { return "KEY1"; }
        public int getLanguageId() { return 1; }
        public int getScenario() { return 14; }
        public User getUser() { return new User(9, "A", "B", "a@b.example"); }
        public int getPlatformId() { return 0; }
        public boolean securityViolationCheckInUse() { return false; }
        public void addLocalSessionId(long resourceId, String postResult) { }
        public String getLocalSessionId(long resourceId) { return null; }
        public UserInfo getLocalUserId(String resourceId) { return null; }
        public void addLocalUserId(String resourceId, UserInfo userInfo) { }
        public UserSessionInfo getSessionInfo() { return null; }
    };

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
        // BigInteger(1, d) reads the digest as positive, and %032x pads it to 32 hex digits, so a
        // digest with leading zero bytes keeps its length.
        return String.format("%032x", new BigInteger(1, d));
    }

    @Before
    public void noBookOpened() {
        // The role is static, so it is reset before each test to keep each URL independent of
        // earlier tests.
        PearsonUrl.setRoleId(0); // a book opened in an earlier test sets the role for every later URL
    }

    @Test
    public void buildsACommandUrlWithTheSessionArgumentsAndHsid() throws Exception {
        // The base URL is static as well, and this test sets its own.
        PearsonUrl.setBaseUrl("http://127.0.0.1:8080/");
        PearsonUrl url = PearsonUrl.newUrl(PearsonUrl.CLIENT_GetBookShelf);
        url.addArgument("mail", "a@b.example");
        url.addSessionArguments(SESSION);
        String sent = url.getRequest().getURI().toString();
        // Arguments follow the order they were added: mail first, then the session's userid,
        // authkey, languageid and scenario.
        String unsigned = "http://127.0.0.1:8080/ebook/ipad/getbookshelf?mail=a%40b.example&userid=9&authkey=KEY1&languageid=1&scenario=14";
        // hsid is the MD5 of the fixed prefix plus the URL with the at sign escaped, though the
        // URL sent carries it unescaped.
        assertEquals(unsigned.replace("%40", "@") + "&hsid=" + md5("ipadsecuretext" + unsigned), sent);
    }

    @Test
    public void aBookServerCallCarriesNoUserOrAuthkey() {
        // A URL given its own server is a book server call: it gets no userid or authkey and no
        // hsid.
        PearsonUrl url = PearsonUrl.newUrl(PearsonUrl.CLIENT_GetChapters, "http://127.0.0.1:9090");
        url.addSessionArguments(SESSION);
        url.addArgument("flag", true);
        // A boolean argument is sent as Y.
        assertEquals("http://127.0.0.1:9090/ebook/ipad/getchapters?languageid=1&scenario=14&flag=Y", url.toString());
    }
}
