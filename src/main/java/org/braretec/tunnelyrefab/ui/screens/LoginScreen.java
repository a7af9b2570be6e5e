package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.braretec.tunnelyrefab.auth.OAuthHelper;
import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.tunnel.TunnelManager;

public class LoginScreen extends class_437 {
    private final class_437 parent;
    private class_342 emailBox;
    private class_342 passwordBox;
    private String statusMessage = "";
    private int statusColor = 0xFFFFFF;
    private boolean isLoading = false;
    /**
     * This must be exactly "main", "email" or "reset", because both method_25426 and method_25394
     * compare against these strings.
     */
    private String uiMode = "main"; // main, email, reset

    private int formStartY;
    private int emailLabelY;
    private int emailInputY;
    private int passwordLabelY;
    private int passwordInputY;

    /**
     * parent is where Back and closing return, and it is passed on to the screens shown after a
     * successful login.
     */
    public LoginScreen(class_437 parent) {
        super(class_2561.method_43470("Tunnely - Login"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        method_37067();

        // uiMode picks which widgets are built. The buttons change it and then call method_41843
        // so that this dispatch runs again. Any other value builds no widgets, and the render
        // method then draws only the title.
        if (uiMode.equals("main")) {
            initMainMenu();
        } else if (uiMode.equals("email")) {
            initEmailPasswordForm();
        } else if (uiMode.equals("reset")) {
            initPasswordResetForm();
        }
    }

    private void initMainMenu() {
        int buttonWidth = Math.min(280, this.field_22789 - 40);
        int buttonHeight = 30;
        int centerX = this.field_22789 / 2 - buttonWidth / 2;
        // The Back button is placed 30 px above the bottom edge no matter where startY lands.
        int availableHeight = this.field_22790 - 120;
        int totalContentHeight = 170;
        // This centres a 170 px block in the height left after 120 px of title and footer, but
        // never less than 10 px below y=70. At height 480, (360 - 170) / 2 = 95, so startY is 165.
        // At height 240, (120 - 170) / 2 = -25 is raised to 10, so startY is 80.
        int startY = 70 + Math.max(10, (availableHeight - totalContentHeight) / 2);

        // Microsoft login button
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("\ud83d\udd37 Sign in with Microsoft"),
                button -> handleMicrosoftLogin()
        ).method_46434(centerX, startY, buttonWidth, buttonHeight).method_46431());

        // Email login button
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("\u2709 Sign in with Email"),
                button -> {
                    this.uiMode = "email";
                    this.statusMessage = "";
                    this.method_41843();
                }
        ).method_46434(centerX, startY + buttonHeight + 40, buttonWidth, buttonHeight).method_46431());

        // Back button
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("\u2190 Back"),
                button -> this.field_22787.method_1507(this.parent)
        ).method_46434(centerX, this.field_22790 - 30, buttonWidth, 20).method_46431());
    }

    private void initEmailPasswordForm() {
        int inputWidth = Math.min(300, this.field_22789 - 60);
        int inputHeight = 20;
        int centerX = this.field_22789 / 2 - inputWidth / 2;

        // Calculate total form height for proper vertical centering
        // Start below title (which is at y=30 + 25 for subtitle = 55)
        int titleHeight = 60;
        int labelHeight = 12; // Labels are smaller
        int labelGap = 12; // Good spacing between label and box
        int inputToInputGap = 30; // More spacing between different fields
        int buttonHeight = 20;
        int buttonGap = 8;
        int bottomMargin = 30;
        int statusMargin = 60;

        // With these constants the total is 202 px: 74 for the email section, 52 for the password
        // section, then 28, 28 and 20 for the three button rows. Keep it in step with the
        // positions computed below, or the centring will be off.
        int totalFormHeight = labelHeight + labelGap + inputHeight + inputToInputGap + // Email section
                labelHeight + labelGap + inputHeight + buttonGap + // Password section
                buttonHeight + buttonGap + // Login/Register buttons
                buttonHeight + buttonGap + // Forgot Password
                buttonHeight; // Back button

        // For centering, use the space between title and bottom margin minus status
        int availableHeight = this.field_22790 - titleHeight - bottomMargin - statusMargin;

        // If form is too tall, start near the top instead of centering
        if (totalFormHeight > availableHeight) {
            formStartY = titleHeight + 10; // Start just below title
        } else {
            // Center the form in available space
            formStartY = titleHeight + (availableHeight - totalFormHeight) / 2;
        }

        // Store label positions for drawing
        emailLabelY = formStartY;

        // Email box positioned below its label with good spacing
        emailInputY = emailLabelY + labelHeight + labelGap;
        emailBox = new class_342(
                this.field_22793,
                centerX, emailInputY,
                inputWidth, inputHeight,
                class_2561.method_43470("Email")
        );
        emailBox.method_1880(100);
        emailBox.method_47404(class_2561.method_43470("Enter your email"));
        this.method_37063(emailBox);

        // Password label below email box
        passwordLabelY = emailInputY + inputHeight + inputToInputGap;

        // Password box positioned below its label with good spacing
        passwordInputY = passwordLabelY + labelHeight + labelGap;
        passwordBox = new class_342(
                this.field_22793,
                centerX, passwordInputY,
                inputWidth, inputHeight,
                class_2561.method_43470("Password")
        );
        passwordBox.method_1880(100);
        passwordBox.method_47404(class_2561.method_43470("Enter your password"));
        this.method_37063(passwordBox);

        // Action buttons
        int buttonY = passwordInputY + inputHeight + buttonGap;
        // Two half-width buttons plus an 8 px gap fill the input width. At width 300 each button
        // is 146 px and Register starts at centerX + 154. An odd remainder leaves the row 1 px
        // short.
        int halfWidth = (inputWidth - 8) / 2;

        // Login and Register buttons side by side
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Login"),
                button -> handleLogin()
        ).method_46434(centerX, buttonY, halfWidth, buttonHeight).method_46431());

        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Register"),
                button -> handleRegister()
        ).method_46434(centerX + halfWidth + 8, buttonY, halfWidth, buttonHeight).method_46431());

        // Forgot Password button
        buttonY += buttonHeight + buttonGap;
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Forgot Password?"),
                button -> {
                    this.uiMode = "reset";
                    this.statusMessage = "";
                    this.method_41843();
                }
        ).method_46434(centerX, buttonY, inputWidth, buttonHeight).method_46431());

        // Back button
        buttonY += buttonHeight + buttonGap;
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("\u2190 Other Sign-In Options"),
                button -> {
                    this.uiMode = "main";
                    this.statusMessage = "";
                    this.method_41843();
                }
        ).method_46434(centerX, buttonY, inputWidth, buttonHeight).method_46431());
    }

    private void handleMicrosoftLogin() {
        // This stops a second sign-in from starting while a request is still running.
        if (isLoading) return;

        isLoading = true;
        statusMessage = "Opening browser for Microsoft login...";
        statusColor = 0xFFFF00;

        // The future is awaited on this worker so that waiting for the browser never blocks the
        // UI. All field updates are posted back through field_22787.execute.
        new Thread(() -> {
            try {
                OAuthHelper oauthHelper = new OAuthHelper();
                var resultFuture = oauthHelper.startMicrosoftOAuth();

                // Wait for the OAuth token
                OAuthHelper.OAuthResult result = resultFuture.get();

                this.field_22787.execute(() -> {
                    // This runs on the main thread. On success, isLoading stays set until
                    // processMicrosoftAuthResult finishes validating.
                    if (result.success) {
                        processMicrosoftAuthResult(result);
                    } else {
                        isLoading = false;
                        statusMessage = "Microsoft login failed: " + result.error;
                        statusColor = 0xFF0000;
                    }
                });
            } catch (Exception e) {
                System.err.println("[Tunnely] OAuth error: " + e.getMessage());
                e.printStackTrace();
                this.field_22787.execute(() -> {
                    isLoading = false;
                    statusMessage = "OAuth failed: " + e.getMessage();
                    statusColor = 0xFF0000;
                });
            }
        }, "Tunnely-OAuth").start();
    }

    private void processMicrosoftAuthResult(OAuthHelper.OAuthResult oauthResult) {
        // Show loading while we validate the token
        statusMessage = "Validating Microsoft account...";
        statusColor = 0xFFFF00;

        // Validate the token with Supabase in background thread
        new Thread(() -> {
            SupabaseClient supabaseClient = new SupabaseClient();
            SupabaseClient.AuthResult authResult;

            // An authorization code is exchanged with the same redirect URI that the authorization
            // request used, so this string has to match the one used when the flow started.
            if (oauthResult.isAuthCode) {
                // An auth code was received; exchange it for a session token
                String redirectUri = "http://localhost:54321/auth/callback";
                authResult = supabaseClient.exchangeCodeForToken(oauthResult.token, redirectUri);
            } else {
                // A token was received directly
                authResult = supabaseClient.signInWithOAuth(oauthResult.token);
            }

            // Handle the auth result and show TOS acceptance on the main thread
            this.field_22787.execute(() -> {
                isLoading = false;
                if (authResult.success) {
                    // Check if user needs to accept TOS
                    TunnelConfig config = TunnelConfig.getInstance();
                    String currentTosVersion = getTosVersionFromResource();

                    if (config.needsTosAcceptance(currentTosVersion)) {
                        // Show TOS acceptance screen
                        statusMessage = "You must accept our Terms of Service";
                        statusColor = 0xFFFF00;
                        // The status is set before switching screens, so it is already showing
                        // when the TOS callback brings this screen back.
                        this.field_22787.method_1507(new TermsOfServiceScreen(this, () -> {
                            // User accepted TOS, complete login
                            this.field_22787.method_1507(this);
                            completeOAuthLogin(authResult.userId);
                        }));
                    } else {
                        // User already accepted TOS, record it to database now
                        recordTosToDatabase();
                        completeOAuthLogin(authResult.userId);
                    }
                } else {
                    statusMessage = "" + authResult.error;
                    statusColor = 0xFF0000;
                }
            });
        }, "Tunnely-ValidateOAuth").start();
    }

    private void completeOAuthLogin(String userId) {
        statusMessage = "Completing login...";
        statusColor = 0xFFFF00;

        // Log TOS acceptance to database (if user previously accepted TOS)
        recordTosToDatabase();

        // Check the user's profile and move on to the next screen
        checkProfileAndContinue(userId);
    }

    private void handleLogin() {
        if (isLoading) return;

        String email = emailBox.method_1882().trim();
        // Only the email is trimmed; spaces in the password are sent exactly as typed.
        String password = passwordBox.method_1882();

        if (email.isEmpty() || password.isEmpty()) {
            statusMessage = "Please enter email and password";
            statusColor = 0xFF0000;
            return;
        }

        // Check if user needs to accept TOS first
        TunnelConfig config = TunnelConfig.getInstance();
        String currentTosVersion = getTosVersionFromResource();

        if (config.needsTosAcceptance(currentTosVersion)) {
            // Show TOS acceptance screen
            statusMessage = "You must accept the Terms of Service to continue";
            statusColor = 0xFFFF00;
            this.field_22787.method_1507(new TermsOfServiceScreen(this, () -> {
                // User accepted TOS, now proceed with login
                this.field_22787.method_1507(this);
                // This follows the same order as the OAuth path: the screen comes back before
                // proceedWithLogin sets the loading state. isLoading stays false while the TOS
                // screen is open.
                proceedWithLogin(email, password);
            }));
            return;
        }

        // User already accepted TOS, proceed with login
        proceedWithLogin(email, password);
    }

    private void proceedWithLogin(String email, String password) {
        isLoading = true;
        statusMessage = "Logging in...";
        statusColor = 0xFFFF00;

        // Run login in background thread
        new Thread(() -> {
            SupabaseClient.AuthResult result = TunnelManager.getInstance().login(email, password);

            this.field_22787.execute(() -> {
                isLoading = false;
                if (result.success) {
                    // Log TOS acceptance to database
                    recordTosToDatabase();

                    // Get the username and proceed to main GUI
                    checkProfileAndContinue(result.userId);
                } else {
                    statusMessage = "" + result.error;
                    statusColor = 0xFF0000;
                }
            });
        }, "Tunnely-Login").start();
    }

    /**
     * Logs TOS acceptance to the database if the user has previously accepted TOS.
     * This happens after successful login to record that the current version was accepted.
     */
    private void recordTosToDatabase() {
        // This runs only when a non-empty accepted version is stored. The request is
        // fire-and-forget: a failure is only logged, never shown to the user and never allowed to
        // stop the login.
        TunnelConfig config = TunnelConfig.getInstance();
        String tosVersion = config.getAcceptedTosVersion();

        if (tosVersion != null && !tosVersion.isEmpty()) {
            // User accepted TOS - log it to database in background
            new Thread(() -> {
                try {
                    SupabaseClient client = new SupabaseClient();
                    boolean success = client.recordTosAcceptance(tosVersion);
                    if (success) {
                        System.out.println("[Tunnely] TOS acceptance logged to database");
                    } else {
                        System.err.println("[Tunnely] Failed to log TOS acceptance to database");
                    }
                } catch (Exception e) {
                    System.err.println("[Tunnely] Error logging TOS to database: " + e.getMessage());
                }
            }, "Tunnely-RecordTOS").start();
        }
    }

    private void checkProfileAndContinue(String userId) {
        // Check if user has a profile (username) in Supabase
        // If they don't have one, they'll see the "choose username" screen
        statusMessage = "\u00a7aLogin successful! Loading profile...";
        statusColor = 0x00FF00;

        // The first 500 ms pause keeps the success message visible before the profile request. A
        // found profile adds another 500 ms before the switch, about one second in all.
        new Thread(() -> {
            try {
                Thread.sleep(500);

                // Check if user has a profile by trying to get their own profile
                SupabaseClient supabaseClient = new SupabaseClient();
                JsonObject profile = supabaseClient.getOwnProfile();

                // A null profile or a missing "minecraft_name" leads to username selection. A JSON
                // null value makes getAsString throw, which ends in the catch below with the same
                // outcome.
                if (profile != null && profile.has("minecraft_name")) {
                    // User has a profile and username, go directly to main screen
                    String username = profile.get("minecraft_name").getAsString();
                    System.out.println("[Tunnely UI] Profile found with username: " + username);
                    this.field_22787.execute(() -> {
                        new Thread(() -> {
                            try {
                                Thread.sleep(500);
                                this.field_22787.execute(() -> {
                                    // Both follow-up screens receive parent rather than this
                                    // screen, so leaving them skips the login screen.
                                    this.field_22787.method_1507(new TunnelyMainScreen(parent));
                                });
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        }).start();
                    });
                } else {
                    // User doesn't have a profile, go to username selection screen
                    System.out.println("[Tunnely UI] No username found, prompting for username selection");
                    this.field_22787.execute(() -> {
                        this.field_22787.method_1507(new UsernameSelectionScreen(parent, true));
                    });
                }
            } catch (Exception e) {
                System.err.println("[Tunnely] Error checking profile: " + e.getMessage());
                e.printStackTrace();
                // On error, assume no profile and go to username selection
                this.field_22787.execute(() -> {
                    this.field_22787.method_1507(new UsernameSelectionScreen(parent, true));
                });
            }
        }, "Tunnely-CheckProfile").start();
    }

    private void handleRegister() {
        if (isLoading) return;

        String email = emailBox.method_1882().trim();
        String password = passwordBox.method_1882();

        if (email.isEmpty() || password.isEmpty()) {
            statusMessage = "Please enter email and password";
            statusColor = 0xFF0000;
            return;
        }

        // The 6-character minimum is checked only on registration; login accepts any non-empty
        // password.
        if (password.length() < 6) {
            statusMessage = "Password must be at least 6 characters";
            statusColor = 0xFF0000;
            return;
        }

        // Check if user needs to accept TOS first (same as login flow)
        TunnelConfig config = TunnelConfig.getInstance();
        String currentTosVersion = getTosVersionFromResource();

        if (config.needsTosAcceptance(currentTosVersion)) {
            // Show TOS acceptance screen first
            this.field_22787.method_1507(new TermsOfServiceScreen(this, () -> {
                // User accepted TOS, now proceed with registration
                proceedWithRegistration(email, password);
            }));
            return;
        }

        // User already accepted TOS, proceed directly with registration
        proceedWithRegistration(email, password);
    }

    /**
     * Proceeds with the actual registration after TOS has been accepted
     */
    private void proceedWithRegistration(String email, String password) {
        // Return to this screen to show the loading state
        this.field_22787.method_1507(this);
        isLoading = true;
        statusMessage = "Registering...";
        statusColor = 0xFFFF00;

        // Resolve the player name in the registration background thread
        new Thread(() -> {
            // The name falls back to "Player" when field_1724 is null, so registration still goes
            // ahead with a name.
            String mcName = "Player";
            if (this.field_22787.field_1724 != null) {
                mcName = this.field_22787.field_1724.method_5477().getString();
            }

            // Run registration in background thread
            SupabaseClient.AuthResult result = TunnelManager.getInstance().register(email, password, mcName);

            this.field_22787.execute(() -> {
                isLoading = false;
                if (result.success) {
                    // Log TOS acceptance to database
                    recordTosToDatabase();
                    statusMessage = "Registration successful! Please check your email to verify.";
                    statusColor = 0x00FF00;
                    // Clear password field
                    passwordBox.method_1852("");
                } else {
                    statusMessage = "" + result.error;
                    statusColor = 0xFF0000;
                }
            });
        }, "Tunnely-Register").start();
    }

    private void initPasswordResetForm() {
        int inputWidth = Math.min(300, this.field_22789 - 60);
        int inputHeight = 20;
        int centerX = this.field_22789 / 2 - inputWidth / 2;

        // Calculate positioning for better vertical centering
        int titleHeight = 80; // Account for title and subtitle
        int labelHeight = 12; // Labels are smaller
        int labelGap = 12;
        int buttonHeight = 20;
        int buttonGap = 8;
        int bottomMargin = 30;
        int statusMargin = 60;

        // This totals 100 px. The available height is the height minus 170, so at height 480 the
        // form starts at 80 + (310 - 100) / 2 = 185. Below height 270 it is pinned at y=90.
        int totalFormHeight = labelHeight + labelGap + inputHeight + // Email section
                buttonGap + buttonHeight + // Reset button
                buttonGap + buttonHeight; // Back button

        // For centering, use the space between title and bottom margin minus status
        int availableHeight = this.field_22790 - titleHeight - bottomMargin - statusMargin;

        int startY;
        // If form is too tall, start near the top instead of centering
        if (totalFormHeight > availableHeight) {
            startY = titleHeight + 10;
        } else {
            // Center the form in available space
            startY = titleHeight + (availableHeight - totalFormHeight) / 2;
        }

        int emailLabelY = startY;
        int emailInputY = emailLabelY + labelHeight + labelGap;

        // Email box positioned below its label with good spacing
        emailBox = new class_342(
                this.field_22793,
                centerX, emailInputY,
                inputWidth, inputHeight,
                class_2561.method_43470("Email")
        );
        emailBox.method_1880(100);
        emailBox.method_47404(class_2561.method_43470("Enter your email"));
        this.method_37063(emailBox);

        // Reset button directly below email box
        int buttonY = emailInputY + inputHeight + buttonGap;
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Send Reset Email"),
                button -> handlePasswordReset()
        ).method_46434(centerX, buttonY, inputWidth, buttonHeight).method_46431());

        // Back button
        buttonY += buttonHeight + buttonGap;
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("\u2190 Back to Login"),
                button -> {
                    this.uiMode = "email";
                    this.statusMessage = "";
                    this.method_41843();
                }
        ).method_46434(centerX, buttonY, inputWidth, buttonHeight).method_46431());

        // Store label positions for drawing
        this.emailLabelY = emailLabelY;
    }

    private void handlePasswordReset() {
        if (isLoading) return;

        String email = emailBox.method_1882().trim();

        if (email.isEmpty()) {
            statusMessage = "Please enter your email address";
            statusColor = 0xFF0000;
            return;
        }

        // This is a loose check: any text containing an '@' and a '.' anywhere passes, such as
        // "a.b@c".
        if (!email.contains("@") || !email.contains(".")) {
            statusMessage = "Please enter a valid email address";
            statusColor = 0xFF0000;
            return;
        }

        isLoading = true;
        statusMessage = "Sending password reset email...";
        statusColor = 0xFFFF00;

        // Run reset request in background thread
        new Thread(() -> {
            SupabaseClient supabaseClient = new SupabaseClient();
            boolean success = supabaseClient.requestPasswordReset(email);

            this.field_22787.execute(() -> {
                isLoading = false;
                if (success) {
                    statusMessage = "\u00a7aPassword reset email sent! Check your inbox.";
                    statusColor = 0x00FF00;
                    // Clear email field
                    emailBox.method_1852("");
                    // Switch back to the email form after a delay
                    new Thread(() -> {
                        try {
                            Thread.sleep(3000);
                            this.field_22787.execute(() -> {
                                this.uiMode = "email";
                                this.statusMessage = "";
                                this.method_41843();
                            });
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }, "Tunnely-ResetRedirect").start();
                } else {
                    statusMessage = "Failed to send reset email. Please try again.";
                    statusColor = 0xFF0000;
                }
            });
        }, "Tunnely-PasswordReset").start();
    }

    private String getTosVersionFromResource() {
        // Every failure path returns "1.0.0": a missing resource, a missing "version" key, or any
        // read or parse error. Callers therefore always pass a non-null version to
        // needsTosAcceptance.
        try (InputStream is = getClass().getResourceAsStream("/terms-of-service.json")) {
            if (is == null) {
                return "1.0.0"; // Default fallback
            }
            InputStreamReader reader = new InputStreamReader(is);
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            return json.has("version") ? json.get("version").getAsString() : "1.0.0";
        } catch (Exception e) {
            System.err.println("[Tunnely] Error reading TOS version: " + e.getMessage());
            return "1.0.0";
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The background is drawn first, then super draws the widgets, and the title, labels and
        // status go on top.
        this.method_25420(context);
        super.method_25394(context, mouseX, mouseY, delta);

        // Title
        int titleY = 30;
        context.method_25300(
                this.field_22793,
                "\u00a76\u00a7lTunnely",
                this.field_22789 / 2,
                titleY,
                0xFFFFFF
        );

        if (uiMode.equals("main")) {
            // Subtitle
            context.method_25300(
                    this.field_22793,
                    "\u00a7fChoose your sign-in method",
                    this.field_22789 / 2,
                    titleY + 25,
                    0xAAAAAA
            );

            // Draw divider between buttons
            int availableHeight = this.field_22790 - 120;
            int buttonHeight = 30;
            int totalContentHeight = 170;
            // This repeats the startY formula from initMainMenu so that the divider lands between
            // the two sign-in buttons. Change both places together, or the divider drifts out of
            // the gap.
            int startY = 70 + Math.max(10, (availableHeight - totalContentHeight) / 2);
            // The first button ends at startY + 30 and the second starts at startY + 70, so a
            // divider at startY + 45 sits inside that 40 px gap.
            int dividerY = startY + buttonHeight + 15;
            int dividerWidth = Math.min(100, (this.field_22789 - 40) / 3);
            int centerX = this.field_22789 / 2;

            // Left line of divider
            context.method_25294(centerX - dividerWidth, dividerY, centerX - 25, dividerY + 1, 0xFF666666);
            // Right line of divider
            context.method_25294(centerX + 25, dividerY, centerX + dividerWidth, dividerY + 1, 0xFF666666);

            // "OR" text centered between lines
            context.method_25300(
                    this.field_22793,
                    "\u00a77OR",
                    centerX,
                    dividerY - 4,
                    0x888888
            );

            // Note
            context.method_25300(
                    this.field_22793,
                    "\u00a77New users will be registered automatically",
                    this.field_22789 / 2,
                    this.field_22790 - 50,
                    0x888888
            );
        } else if (uiMode.equals("email")) {
            // Subtitle
            context.method_25300(
                    this.field_22793,
                    "\u00a7fSign in with Email & Password",
                    this.field_22789 / 2,
                    titleY + 25,
                    0xAAAAAA
            );

            // Draw labels above input boxes
            int inputWidth = Math.min(300, this.field_22789 - 60);
            int centerX = this.field_22789 / 2 - inputWidth / 2;

            // Email label - use the calculated label position
            context.method_25303(
                    this.field_22793,
                    "\u00a7fEmail:",
                    centerX,
                    emailLabelY,
                    0xFFFFFF
            );

            // Password label - use the calculated label position
            context.method_25303(
                    this.field_22793,
                    "\u00a7fPassword:",
                    centerX,
                    passwordLabelY,
                    0xFFFFFF
            );
        } else if (uiMode.equals("reset")) {
            // Subtitle
            context.method_25300(
                    this.field_22793,
                    "\u00a76Reset Your Password",
                    this.field_22789 / 2,
                    titleY + 25,
                    0xFFFFFF
            );

            // Instructions
            context.method_25300(
                    this.field_22793,
                    "\u00a77Enter your email to receive a reset link",
                    this.field_22789 / 2,
                    titleY + 40,
                    0x888888
            );

            // Draw label above email input box
            int inputWidth = Math.min(300, this.field_22789 - 60);
            int centerX = this.field_22789 / 2 - inputWidth / 2;

            context.method_25303(
                    this.field_22793,
                    "\u00a7fEmail:",
                    centerX,
                    emailLabelY,
                    0xFFFFFF
            );
        }

        // Status message, wrapped when too long
        if (!statusMessage.isEmpty()) {
            int statusY = this.field_22790 - 45;
            // Wrap text if too long
            int maxWidth = this.field_22789 - 60;
            if (this.field_22793.method_1727(statusMessage) > maxWidth) {
                // Split message into multiple lines
                String[] words = statusMessage.split(" ");
                StringBuilder line = new StringBuilder();
                int yOffset = 0;
                for (String word : words) {
                    // The next word is tried on a candidate string first, so a line is drawn only
                    // once adding the following word would make it overflow.
                    String testLine = line.length() > 0 ? line + " " + word : word;
                    if (this.field_22793.method_1727(testLine) > maxWidth) {
                        context.method_25300(
                                this.field_22793,
                                line.toString(),
                                this.field_22789 / 2,
                                statusY + yOffset,
                                statusColor
                        );
                        line = new StringBuilder(word);
                        yOffset += 10;
                    } else {
                        line = new StringBuilder(testLine);
                    }
                }
                // This draws the words left after the loop, since the loop never draws its last
                // line.
                if (line.length() > 0) {
                    context.method_25300(
                            this.field_22793,
                            line.toString(),
                            this.field_22789 / 2,
                            statusY + yOffset,
                            statusColor
                    );
                }
            } else {
                context.method_25300(
                        this.field_22793,
                        statusMessage,
                        this.field_22789 / 2,
                        statusY,
                        statusColor
                );
            }
        }

        // Loading indicator
        if (isLoading) {
            context.method_25300(
                    this.field_22793,
                    "\u23f3 Please wait...",
                    this.field_22789 / 2,
                    this.field_22790 - 20,
                    0xFFFF00
            );
        }
    }

    @Override
    public void method_25419() {
        // Closing returns to parent, the same target as the Back button.
        this.field_22787.method_1507(this.parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
