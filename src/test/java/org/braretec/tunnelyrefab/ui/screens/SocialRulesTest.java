/*
 * Checks the rules beneath the account and social features, mostly by calling the mod's classes
 * directly and only partly through screens. It covers username validation, the terms prompt after
 * a version change, conversation ids, online status from last-seen times, message encryption
 * between accounts and the sign-in callback. The client holds one signed-in account at a time, so
 * each test signs in whoever it needs before acting. The terms test lowers the accepted version
 * and puts 1.0.0 back at its end, so that later sign-ins are not sent to the terms screen.
 */
package org.braretec.tunnelyrefab.ui.screens;

import static org.junit.jupiter.api.Assertions.*;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_156;

import org.braretec.tunnelyrefab.TestEnv;
import org.braretec.tunnelyrefab.TestEnv.Player;
import org.braretec.tunnelyrefab.auth.OAuthHelper;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.messaging.EncryptionKeyManager;
import org.braretec.tunnelyrefab.messaging.Message;
import org.braretec.tunnelyrefab.presence.PresenceManager;
import org.braretec.tunnelyrefab.presence.PresenceManager.OnlineStatus;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.host.TestClient;

/**
 * The rules under the account and social jobs
 */
class SocialRulesTest {

    @BeforeAll
    static void start() {
        Social.start();
    }

    @Test
    void usernameMustBeThreeToSixteenLettersDigitsOrUnderscores() {
        // Validation runs on Continue, going from empty input to a too-short name and then to bad
        // characters.
        TestClient.open(new UsernameSelectionScreen(null, true));
        TestClient.click("Continue");
        TestClient.waitForText("Please enter a username");
        // Two letters is under the three-letter minimum.
        Social.fill("Enter username", "ab");
        TestClient.click("Continue");
        TestClient.waitForText("Username must be at least 3 characters");
        // The hyphen and the exclamation mark break the rule of letters, digits and underscores.
        Social.fill("Enter username", "bad-name!");
        TestClient.click("Continue");
        TestClient.waitForText("Username can only contain letters, numbers, and underscores");
        // Twenty-one letters are typed but the field keeps only the first sixteen, so the rendered
        // line ends after p.
        Social.fill("Enter username", "abcdefghijklmnopqrstu");
        assertTrue(TestClient.render().contains("abcdefghijklmnop\n"));
    }

    @Test
    void termsAreShownAgainWhenTheirVersionChanged() {
        Player player = Social.player("tess");
        // A version older than the current 1.0.0 makes login lead to the terms screen.
        TunnelConfig.getInstance().setAcceptedTosVersion("0.9.0");
        Social.openEmailForm();
        Social.fill("Enter your email", player.email());
        Social.fill("Enter your password", TestEnv.PASSWORD);
        TestClient.click("Login");
        TestClient.waitForScreen(TermsOfServiceScreen.class);
        TestClient.waitForText("Version 1.0.0");
        // Restores the accepted version for the tests that follow.
        TunnelConfig.getInstance().setAcceptedTosVersion("1.0.0");
    }

    @Test
    void bothPlayersShareTheConversationId() {
        // Both argument orders must give the same id, with a first, since its first character 0
        // sorts before 7.
        String a = "0b5e6c1e-0000-4000-8000-000000000001", b = "7f1d2a3c-0000-4000-8000-000000000002";
        assertEquals(a + "_" + b, Message.createConversationId(a, b));
        assertEquals(a + "_" + b, Message.createConversationId(b, a));
    }

    @Test
    void onlineStatusByHowLongAgoThePlayerWasSeen() {
        Instant now = Instant.now();
        // Seen 30 seconds ago counts as online; the cases below put 100 s at ONLINE, 150 s to 590
        // s at AWAY and 610 s at OFFLINE.
        assertEquals(OnlineStatus.ONLINE, PresenceManager.getOnlineStatus(now.minusSeconds(30).toString()));
        // The same kind of time written with a +00:00 offset instead of Z, so both ISO forms must
        // be parsed.
        assertEquals(OnlineStatus.ONLINE, PresenceManager.getOnlineStatus(
                OffsetDateTime.ofInstant(now.minusSeconds(100), ZoneOffset.UTC).toString().replace("Z", "+00:00")));
        assertEquals(OnlineStatus.AWAY, PresenceManager.getOnlineStatus(now.minusSeconds(150).toString()));
        assertEquals(OnlineStatus.AWAY, PresenceManager.getOnlineStatus(now.minusSeconds(590).toString()));
        assertEquals(OnlineStatus.OFFLINE, PresenceManager.getOnlineStatus(now.minusSeconds(610).toString()));
        // A missing or unparsable timestamp counts as offline rather than failing.
        assertEquals(OnlineStatus.OFFLINE, PresenceManager.getOnlineStatus(null));
        assertEquals(OnlineStatus.OFFLINE, PresenceManager.getOnlineStatus("yesterday"));
    }

    @Test
    void encryptedMessagesOpenForRecipientAndSenderOnlyAndPlainTextPassesThrough() {
        // Each new player is signed in on sign-up, so each initializeKeys call sets up keys for
        // the player just created.
        Player bea = Social.player("bea");
        assertTrue(EncryptionKeyManager.initializeKeys());
        Player ann = Social.player("ann");
        assertTrue(EncryptionKeyManager.initializeKeys());
        // The sender fetches the recipient's key before encrypting to them.
        assertTrue(EncryptionKeyManager.synchronizeKeysWithFriend(bea.id()).success);
        EncryptionKeyManager.EncryptionResult sent = EncryptionKeyManager.encryptMessage("Diamonds at -120 64 300", bea.id());
        assertTrue(sent.success, sent.errorMessage);
        // The ciphertext must not carry the plain words.
        assertFalse(sent.encryptedMessage.contains("Diamonds"));
        // The sender can still read its own message.
        assertEquals("Diamonds at -120 64 300", EncryptionKeyManager.decryptMessage(sent.encryptedMessage));

        Social.signIn(bea);
        // Signed in as the recipient, the same ciphertext opens.
        assertEquals("Diamonds at -120 64 300", EncryptionKeyManager.decryptMessage(sent.encryptedMessage));
        // Text that is not an encrypted payload, even with braces and quotes, comes back
        // unchanged.
        assertEquals("just {\"plain\": text}", EncryptionKeyManager.decryptMessage("just {\"plain\": text}"));

        // A third player can't open it, and has no key to encrypt to until they publish one
        Player cid = Social.player("cid");
        // The newly signed-up third account is now the one signed in, and decryption gives a fixed
        // notice instead of the text.
        assertEquals("[Encrypted message - not for this account]", EncryptionKeyManager.decryptMessage(sent.encryptedMessage));
        Social.signIn(ann);
        // Back as the sender, both syncing with the third account and encrypting to it fail.
        assertFalse(EncryptionKeyManager.synchronizeKeysWithFriend(cid.id()).success);
        assertFalse(EncryptionKeyManager.encryptMessage("hi", cid.id()).success);
    }

    @Test
    void signInCallbackCarriesATokenOrAnError() throws Exception {
        // The token arrives in the fragment; isAuthCode is false because a token came back, not a
        // code.
        OAuthHelper.OAuthResult token = callback("#", "access_token=tok-123&token_type=bearer");
        assertTrue(token.success);
        assertEquals("tok-123", token.token);
        assertFalse(token.isAuthCode);

        // Errors arrive in the query, and error_description is URL-decoded, with plus signs
        // turning into spaces.
        OAuthHelper.OAuthResult refused = callback("?", "error=access_denied&error_description=The+user+declined");
        assertFalse(refused.success);
        assertEquals("The user declined", refused.error);
    }

    /**
     * The browser coming back to the callback address the sign-in gave (which holds its state) with the parameters in
     * the query or, from a page, the fragment
     */
    private static OAuthHelper.OAuthResult callback(String in, String parameters) throws Exception {
        // The list size before starting marks the index at which the sign-in page's address will
        // be added.
        int opened = class_156.OPENED_URLS.size();
        // The returned future completes when the callback address is hit with parameters.
        var result = new OAuthHelper().startMicrosoftOAuth();
        String signInPage = class_156.OPENED_URLS.get(opened);
        // Everything after redirect_to=, which is 12 characters long, is the URL-encoded callback
        // address, and decoding it gives the local address with its state.
        String base = URLDecoder.decode(signInPage.substring(signInPage.indexOf("redirect_to=") + 12), StandardCharsets.UTF_8);
        if (in.equals("#")) {
            // Called without parameters, the callback serves a page whose script reads
            // location.hash, and the future must still be pending.
            HttpURLConnection page = (HttpURLConnection) new URL(base).openConnection();
            assertTrue(new String(page.getInputStream().readAllBytes()).contains("location.hash"));
            assertFalse(result.isDone());
        }
        // Parameters are joined with & because the decoded address already carries a query holding
        // its state.
        HttpURLConnection browser = (HttpURLConnection) new URL(base + "&" + parameters).openConnection();
        assertEquals(200, browser.getResponseCode());
        // Waits at most 5 seconds for the sign-in result.
        return result.get(5, TimeUnit.SECONDS);
    }
}
