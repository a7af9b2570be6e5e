/*
 * Registers the /tunnel command tree and implements each of its handlers, which report back
 * through the command source's method_9226 for progress and success lines and method_9213 for
 * failure lines. Status, endpoint and stop read or act on the TunnelManager singleton directly on
 * the calling thread. Login, register and the three start variants print a progress line, then run
 * the TunnelManager call on a new named thread and report its outcome from that thread. Visibility
 * and server name flow from command arguments through parseVisibility into
 * TunnelManager.initializeTunnel. When method_3724 returns false, the start variants with
 * arguments also write these values to the shared TunnelConfig singleton, which the autostart
 * handlers and the no-argument start read back.
 */
package org.braretec.tunnelyrefab.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.tunnel.TunnelManager;

/**
 * All members are static, and the handlers keep no state of their own between calls, sharing only
 * the TunnelManager and TunnelConfig singletons. None of them can run until register has been
 * given the dispatcher.
 */
public class TunnelCommand {
    // Tab completion suggestion providers
    private static final SuggestionProvider<class_2168> EMAIL_SUGGESTIONS = (context, builder) -> {
        builder.suggest("\"your-email@example.com\"", class_2561.method_43470("Quote email due to @ symbol"));
        return builder.buildFuture();
    };

    /**
     * Suggests a quoted placeholder for the same reason as the email hint: a quoted string lets
     * the password contain characters that the unquoted form would reject.
     */
    private static final SuggestionProvider<class_2168> PASSWORD_SUGGESTIONS = (context, builder) -> {
        builder.suggest("\"your-password\"", class_2561.method_43470("Your account password"));
        return builder.buildFuture();
    };

    /**
     * Offers the three words parseVisibility accepts, though the stored values differ from them,
     * e.g. friends becomes friends_only. Suggestions do not validate, so an unlisted word still
     * reaches the start handlers and is rejected there.
     */
    private static final SuggestionProvider<class_2168> VISIBILITY_SUGGESTIONS = (context, builder) -> {
        builder.suggest("public", class_2561.method_43470("\ud83c\udf10 Anyone can join - listed in public browser"));
        builder.suggest("friends", class_2561.method_43470("\ud83d\udc65 Only friends can join"));
        builder.suggest("invite", class_2561.method_43470("\ud83d\udd12 Most secure - invite only (default)"));
        return builder.buildFuture();
    };

    /**
     * Reads TunnelConfig each time completion is requested, so the first suggestion reflects the
     * currently saved name, including one just stored by startWithVisibilityAndName.
     */
    private static final SuggestionProvider<class_2168> SERVER_NAME_SUGGESTIONS = (context, builder) -> {
        TunnelConfig config = TunnelConfig.getInstance();
        builder.suggest(config.getSavedServerName(), class_2561.method_43470("Current saved server name"));
        builder.suggest("My Awesome Server", class_2561.method_43470("Example: custom server name"));
        return builder.buildFuture();
    };

    /**
     * Builds one literal root with a child per subcommand. A node with both executes and argument
     * children, like start, runs the shorter form when input ends there. The requires check on
     * start, autostart and stop applies to the whole branch, children included, for sources that
     * fail method_9259(2); login and register have no such requirement and check op status inside
     * their handlers instead. serverName uses greedyString, which consumes the rest of the line
     * including spaces, so it has to stay the last argument, while visibility uses word and stops
     * at the first space.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(
            class_2170.method_9247("tunnel")
                .then(class_2170.method_9247("status")
                    .executes(TunnelCommand::status))
                .then(class_2170.method_9247("menu")
                    .executes(TunnelCommand::openMenu))
                .then(class_2170.method_9247("login")
                    .then(class_2170.method_9244("email", StringArgumentType.string())
                        .suggests(EMAIL_SUGGESTIONS)
                        .then(class_2170.method_9244("password", StringArgumentType.string())
                            .suggests(PASSWORD_SUGGESTIONS)
                            .executes(TunnelCommand::login))))
                .then(class_2170.method_9247("register")
                    .then(class_2170.method_9244("email", StringArgumentType.string())
                        .suggests(EMAIL_SUGGESTIONS)
                        .then(class_2170.method_9244("password", StringArgumentType.string())
                            .suggests(PASSWORD_SUGGESTIONS)
                            .executes(TunnelCommand::register))))
                .then(class_2170.method_9247("start")
                    .requires(source -> source.method_9259(2))
                    .executes(TunnelCommand::start)
                    .then(class_2170.method_9244("visibility", StringArgumentType.word())
                        .suggests(VISIBILITY_SUGGESTIONS)
                        .executes(TunnelCommand::startWithVisibility)
                        .then(class_2170.method_9244("serverName", StringArgumentType.greedyString())
                            .suggests(SERVER_NAME_SUGGESTIONS)
                            .executes(TunnelCommand::startWithVisibilityAndName))))
                .then(class_2170.method_9247("autostart")
                    .requires(source -> source.method_9259(2))
                    .then(class_2170.method_9247("on")
                        .executes(TunnelCommand::autostartOn))
                    .then(class_2170.method_9247("off")
                        .executes(TunnelCommand::autostartOff))
                    .executes(TunnelCommand::autostartStatus))
                .then(class_2170.method_9247("stop")
                    .requires(source -> source.method_9259(2))
                    .executes(TunnelCommand::stop))
                .then(class_2170.method_9247("endpoint")
                    .executes(TunnelCommand::endpoint))
                .then(class_2170.method_9247("help")
                    .executes(TunnelCommand::help))
        );
    }

    /**
     * Prints the header, authenticated and connected lines every time, then the endpoint and
     * session ID lines only when those fields are non-null, so with both null the output is three
     * lines. Always returns 1.
     */
    private static int status(CommandContext<class_2168> context) {
        TunnelManager.TunnelStatus status = TunnelManager.getInstance().getStatus();
        
        context.getSource().method_9226(() -> class_2561.method_43470("\u00a76=== Tunnely Status ==="), false);
        context.getSource().method_9226(() -> class_2561.method_43470("\u00a7eAuthenticated: " + 
            (status.authenticated ? "\u00a7aYes" : "\u00a7cNo")), false);
        context.getSource().method_9226(() -> class_2561.method_43470("\u00a7eTunnel Connected: " + 
            (status.connected ? "\u00a7aYes" : "\u00a7cNo")), false);
        
        if (status.publicEndpoint != null) {
            context.getSource().method_9226(() -> class_2561.method_43470("\u00a7ePublic Endpoint: \u00a7b" + 
                status.publicEndpoint), false);
        }
        
        if (status.sessionId != null) {
            context.getSource().method_9226(() -> class_2561.method_43470("\u00a7eSession ID: \u00a77" + 
                status.sessionId), false);
        }
        
        return 1;
    }

    /**
     * Opens no screen itself; both branches only print a message, chosen by whether method_9228 is
     * non-null and method_3724 returns true. Always returns 1.
     */
    private static int openMenu(CommandContext<class_2168> context) {
        // Check whether a player ran the command in a single-player world
        if (context.getSource().method_9228() != null && 
            context.getSource().method_9211().method_3724()) {
            context.getSource().method_9226(() -> class_2561.method_43470("\u00a7e[Tunnely] Press \u00a7bU \u00a7eor use this command to open the menu"), false);
        } else {
            context.getSource().method_9226(() -> class_2561.method_43470("\u00a7e[Tunnely] This command must be used from the client. Press \u00a7bU \u00a7eto open the menu."), false);
        }
        return 1;
    }

    /**
     * Email and password are read into locals first so the background lambda can capture them.
     * Only the case where method_3724 is false and method_9259(2) fails is blocked, returning 0;
     * otherwise the progress message names the server's account or not, and the login runs on the
     * Tunnely-Login thread.
     */
    private static int login(CommandContext<class_2168> context) {
        String email = StringArgumentType.getString(context, "email");
        String password = StringArgumentType.getString(context, "password");

        // Check if this is a dedicated server with multiplayer access
        boolean isDedicatedServer = !context.getSource().method_9211().method_3724();
        boolean hasOp = context.getSource().method_9259(2); // Level 2 = moderator/op

        // Block NON-OP commands on dedicated servers & inform user
        if (isDedicatedServer && !hasOp) {
            context.getSource().method_9213(class_2561.method_43470("\u00a7c[Tunnely] Commands on multiplayer servers modify the SERVER's config, not yours!"));
            context.getSource().method_9213(class_2561.method_43470("\u00a7e[Tunnely] To login to YOUR account, press \u00a7bU \u00a7eto open the Tunnely menu instead."));
            return 0;
        }

        // Allow OPs to use commands on dedicated servers (for server administrators)
        if (isDedicatedServer && hasOp) {
            context.getSource().method_9226(() -> class_2561.method_43470("\u00a7e[Tunnely] Logging in to the SERVER's account..."), false);
        } else {
            context.getSource().method_9226(() -> class_2561.method_43470("\u00a7e[Tunnely] Logging in..."), false);
        }
        
        // The handler returns 1 as soon as this thread starts, so the command's result says
        // nothing about whether login succeeded; that is reported later from this thread using
        // result.success, userId and error.
        new Thread(() -> {
            SupabaseClient.AuthResult result = TunnelManager.getInstance().login(email, password);
            
            if (result.success) {
                context.getSource().method_9226(() -> class_2561.method_43470(
                    "\u00a7a[Tunnely] Login successful! User ID: " + result.userId), false);
            } else {
                context.getSource().method_9213(class_2561.method_43470(
                    "\u00a7c[Tunnely] Login failed: " + result.error));
            }
        }, "Tunnely-Login").start();
        
        return 1;
    }

    /**
     * Follows the same gate and thread pattern as login, but also passes the executing entity's
     * method_5845 value as a UUID string. When method_9228 is null, the empty string set here is
     * sent instead.
     */
    private static int register(CommandContext<class_2168> context) {
        String email = StringArgumentType.getString(context, "email");
        String password = StringArgumentType.getString(context, "password");
        String minecraftUuid = "";
        
        // Get UUID of the entity executing the command, if any
        if (context.getSource().method_9228() != null) {
            minecraftUuid = context.getSource().method_9228().method_5845();
        }

        // Check if this is a dedicated server with multiplayer access
        boolean isDedicatedServer = !context.getSource().method_9211().method_3724();
        boolean hasOp = context.getSource().method_9259(2); // Level 2 = moderator/op

        // Block NON-OP commands on dedicated servers & inform user
        if (isDedicatedServer && !hasOp) {
            context.getSource().method_9213(class_2561.method_43470("\u00a7c[Tunnely] Commands on multiplayer servers modify the SERVER's config, not yours!"));
            context.getSource().method_9213(class_2561.method_43470("\u00a7e[Tunnely] To register YOUR account, press \u00a7bU \u00a7eto open the Tunnely menu instead."));
            return 0;
        }

        // Allow OPs to use commands on dedicated servers (for server administrators)
        if (isDedicatedServer && hasOp) {
            context.getSource().method_9226(() -> class_2561.method_43470("\u00a7e[Tunnely] Registering the SERVER's account..."), false);
        } else {
            context.getSource().method_9226(() -> class_2561.method_43470("\u00a7e[Tunnely] Registering account..."), false);
        }
        
        // Copied into a new local because minecraftUuid is reassigned above and so cannot be
        // captured by the lambda, which Java allows only for effectively final variables.
        String finalUuid = minecraftUuid;
        new Thread(() -> {
            SupabaseClient.AuthResult result = TunnelManager.getInstance().register(email, password, finalUuid);
            
            if (result.success) {
                context.getSource().method_9226(() -> class_2561.method_43470(
                    "\u00a7a[Tunnely] Registration successful! User ID: " + result.userId), false);
            } else {
                context.getSource().method_9213(class_2561.method_43470(
                    "\u00a7c[Tunnely] Registration failed: " + result.error));
            }
        }, "Tunnely-Register").start();
        
        return 1;
    }

    /**
     * Used when /tunnel start has no arguments. Unlike the other start handlers, it decides
     * everything inside the background thread: when method_3724 is false the saved visibility and
     * name from TunnelConfig are used, otherwise the fixed pair invite_only and Minecraft Server.
     * Nothing is written back to the config, and the settings line is printed only in the
     * saved-settings branch.
     */
    private static int start(CommandContext<class_2168> context) {
        context.getSource().method_9226(() -> class_2561.method_43470("\u00a7e[Tunnely] Starting tunnel..."), false);
        
        new Thread(() -> {
            // Check if this is a dedicated server (use saved config settings)
            boolean isDedicatedServer = !context.getSource().method_9211().method_3724();
            TunnelConfig config = TunnelConfig.getInstance();
            
            // Use saved visibility and server name for dedicated servers
            String visibility = isDedicatedServer ? config.getSavedVisibility() : "invite_only";
            String serverName = isDedicatedServer ? config.getSavedServerName() : "Minecraft Server";

            // initializeTunnel receives the source's method_9211 value plus the chosen settings,
            // and its boolean picks the success or failure message; the failure message carries no
            // detail of its own.
            boolean success = TunnelManager.getInstance().initializeTunnel(context.getSource().method_9211(), visibility, serverName);

            if (success) {
                context.getSource().method_9226(() -> class_2561.method_43470(
                    "\u00a7a[Tunnely] Tunnel started successfully!"), false);
                
                if (isDedicatedServer) {
                    context.getSource().method_9226(() -> class_2561.method_43470(
                        "\u00a77Visibility: \u00a7b" + visibility + " \u00a77| Server name: \u00a7b" + serverName), false);
                }
            } else {
                context.getSource().method_9213(class_2561.method_43470(
                    "\u00a7c[Tunnely] Failed to start tunnel. Check console for details."));
            }
        }, "Tunnely-Start-Command").start();

        return 1;
    }

    /**
     * Validates on the calling thread, so a bad word fails at once with 0 before any thread
     * starts; e.g. /tunnel start Public yields public, while /tunnel start all yields null and the
     * error message.
     */
    private static int startWithVisibility(CommandContext<class_2168> context) {
        String visibilityArg = StringArgumentType.getString(context, "visibility");
        String visibility = parseVisibility(visibilityArg);

        if (visibility == null) {
            context.getSource().method_9213(class_2561.method_43470(
                "\u00a7c[Tunnely] Invalid visibility. Use: public, friends, or invite"));
            return 0;
        }

        context.getSource().method_9226(() -> class_2561.method_43470("\u00a7e[Tunnely] Starting tunnel..."), false);
        
        new Thread(() -> {
            // Check if this is a dedicated server
            boolean isDedicatedServer = !context.getSource().method_9211().method_3724();
            TunnelConfig config = TunnelConfig.getInstance();

            // Use saved server name for dedicated servers, default name for others
            String serverName = isDedicatedServer ? config.getSavedServerName() : "Minecraft Server";
            
            // Save visibility preference for dedicated servers
            if (isDedicatedServer) {
                config.setSavedVisibility(visibility);
            }

            boolean success = TunnelManager.getInstance().initializeTunnel(context.getSource().method_9211(), visibility, serverName);

            if (success) {
                context.getSource().method_9226(() -> class_2561.method_43470(
                    "\u00a7a[Tunnely] Tunnel started successfully!"), false);
                // Unlike the no-argument start, both variants with arguments always print the
                // effective settings, in stored form such as friends_only.
                context.getSource().method_9226(() -> class_2561.method_43470(
                    "\u00a77Visibility: \u00a7b" + visibility + " \u00a77| Server name: \u00a7b" + serverName), false);
                
                if (isDedicatedServer) {
                    context.getSource().method_9226(() -> class_2561.method_43470(
                        "\u00a77Settings saved! Use \u00a7e/tunnel autostart on \u00a77to enable auto-start."), false);
                }
            } else {
                context.getSource().method_9213(class_2561.method_43470(
                    "\u00a7c[Tunnely] Failed to start tunnel. Check console for details."));
            }
        }, "Tunnely-Start-Command").start();

        return 1;
    }

    /**
     * Same flow as startWithVisibility, but the name comes from the greedy argument, so /tunnel
     * start public My Server gives public and My Server. The name is read before validation and
     * simply goes unused when the visibility is invalid.
     */
    private static int startWithVisibilityAndName(CommandContext<class_2168> context) {
        String visibilityArg = StringArgumentType.getString(context, "visibility");
        String visibility = parseVisibility(visibilityArg);
        String serverName = StringArgumentType.getString(context, "serverName");

        if (visibility == null) {
            context.getSource().method_9213(class_2561.method_43470(
                "\u00a7c[Tunnely] Invalid visibility. Use: public, friends, or invite"));
            return 0;
        }

        context.getSource().method_9226(() -> class_2561.method_43470("\u00a7e[Tunnely] Starting tunnel..."), false);
        
        new Thread(() -> {
            // Check if this is a dedicated server
            boolean isDedicatedServer = !context.getSource().method_9211().method_3724();
            TunnelConfig config = TunnelConfig.getInstance();
            
            // Save visibility and server name for dedicated servers
            if (isDedicatedServer) {
                config.setSavedVisibility(visibility);
                config.setSavedServerName(serverName);
            }
            
            boolean success = TunnelManager.getInstance().initializeTunnel(context.getSource().method_9211(), visibility, serverName);

            if (success) {
                context.getSource().method_9226(() -> class_2561.method_43470(
                    "\u00a7a[Tunnely] Tunnel started successfully!"), false);
                context.getSource().method_9226(() -> class_2561.method_43470(
                    "\u00a77Visibility: \u00a7b" + visibility + " \u00a77| Server name: \u00a7b" + serverName), false);
                
                if (isDedicatedServer) {
                    context.getSource().method_9226(() -> class_2561.method_43470(
                        "\u00a77Settings saved! Use \u00a7e/tunnel autostart on \u00a77to enable auto-start."), false);
                }
            } else {
                context.getSource().method_9213(class_2561.method_43470(
                    "\u00a7c[Tunnely] Failed to start tunnel. Check console for details."));
            }
        }, "Tunnely-Start-Command").start();

        return 1;
    }

    /**
     * Runs shutdownTunnel on the calling thread, unlike start, and prints the stopped message
     * afterwards without checking any result.
     */
    private static int stop(CommandContext<class_2168> context) {
        context.getSource().method_9226(() -> class_2561.method_43470("\u00a7e[Tunnely] Stopping tunnel..."), false);
        
        TunnelManager.getInstance().shutdownTunnel();
        
        context.getSource().method_9226(() -> class_2561.method_43470("\u00a7a[Tunnely] Tunnel stopped"), false);
        return 1;
    }

    /**
     * Returns 1 even when no endpoint exists; the null case only changes which message is sent.
     * The endpoint is read once into a local, so the null check and the message see the same
     * value.
     */
    private static int endpoint(CommandContext<class_2168> context) {
        String endpoint = TunnelManager.getInstance().getPublicEndpoint();
        
        if (endpoint != null) {
            context.getSource().method_9226(() -> class_2561.method_43470(
                "\u00a7e[Tunnely] Public Endpoint: \u00a7b" + endpoint), false);
            context.getSource().method_9226(() -> class_2561.method_43470(
                "\u00a77Share this address with your friends to let them join!"), false);
        } else {
            context.getSource().method_9213(class_2561.method_43470(
                "\u00a7c[Tunnely] No active tunnel. Use /tunnel start to create one."));
        }
        
        return 1;
    }

    /**
     * Static text only; nothing ties it to the tree built in register, so a new or renamed
     * subcommand has to be added here by hand.
     */
    private static int help(CommandContext<class_2168> context) {
        context.getSource().method_9226(() -> class_2561.method_43470("\u00a76=== Tunnely Commands ==="), false);
        context.getSource().method_9226(() -> class_2561.method_43470(
            "\u00a7e/tunnel status \u00a77- Show tunnel status"), false);
        context.getSource().method_9226(() -> class_2561.method_43470(
            "\u00a7e/tunnel menu \u00a77- Open Tunnely UI (or press U)"), false);
        context.getSource().method_9226(() -> class_2561.method_43470(
            "\u00a7e/tunnel login \"email@example.com\" <password> \u00a77- Login"), false);
        context.getSource().method_9226(() -> class_2561.method_43470(
            "  \u00a77(Quote email due to @ symbol)"), false);
        context.getSource().method_9226(() -> class_2561.method_43470(
            "\u00a7e/tunnel register \"email@example.com\" <password> \u00a77- Register"), false);
        context.getSource().method_9226(() -> class_2561.method_43470(
            "\u00a7e/tunnel start [visibility] [name] \u00a77- Start tunnel"), false);
        context.getSource().method_9226(() -> class_2561.method_43470(
            "  \u00a77Visibility: \u00a7bpublic\u00a77, \u00a7bfriends\u00a77, \u00a7binvite \u00a77(default)"), false);
        context.getSource().method_9226(() -> class_2561.method_43470(
            "\u00a7e/tunnel autostart [on|off] \u00a77- Auto-start (dedicated servers)"), false);
        context.getSource().method_9226(() -> class_2561.method_43470(
            "\u00a7e/tunnel stop \u00a77- Stop tunnel"), false);
        context.getSource().method_9226(() -> class_2561.method_43470(
            "\u00a7e/tunnel endpoint \u00a77- Show public endpoint"), false);
        return 1;
    }

    /**
     * Refuses with 0 when method_3724 returns true, so auto-start can only be turned on in the
     * saved-settings branch. It then echoes the saved visibility and name, which are whatever the
     * last start with arguments stored, or whatever TunnelConfig returns when nothing was saved.
     */
    private static int autostartOn(CommandContext<class_2168> context) {
        boolean isDedicatedServer = !context.getSource().method_9211().method_3724();
        
        if (!isDedicatedServer) {
            context.getSource().method_9213(class_2561.method_43470(
                "\u00a7c[Tunnely] Auto-start is only available for dedicated servers"));
            return 0;
        }
        
        TunnelConfig config = TunnelConfig.getInstance();
        config.setAutoStartTunnel(true);
        
        context.getSource().method_9226(() -> class_2561.method_43470(
            "\u00a7a[Tunnely] Auto-start enabled!"), false);
        context.getSource().method_9226(() -> class_2561.method_43470(
            "\u00a77Tunnel will automatically start when server starts"), false);
        context.getSource().method_9226(() -> class_2561.method_43470(
            "\u00a77Visibility: \u00a7b" + config.getSavedVisibility() + " \u00a77| Server name: \u00a7b" + config.getSavedServerName()), false);
        
        return 1;
    }

    /**
     * Has no dedicated-server check, unlike autostartOn, so it writes false to the config from any
     * source that passes the autostart requirement.
     */
    private static int autostartOff(CommandContext<class_2168> context) {
        TunnelConfig config = TunnelConfig.getInstance();
        config.setAutoStartTunnel(false);
        
        context.getSource().method_9226(() -> class_2561.method_43470(
            "\u00a7e[Tunnely] Auto-start disabled"), false);
        
        return 1;
    }

    /**
     * Runs for bare /tunnel autostart. When method_3724 returns true it returns 1 with an
     * informational line rather than failing, and never reads the flag. Otherwise the saved
     * settings are shown only when auto-start is enabled.
     */
    private static int autostartStatus(CommandContext<class_2168> context) {
        boolean isDedicatedServer = !context.getSource().method_9211().method_3724();
        TunnelConfig config = TunnelConfig.getInstance();
        
        if (!isDedicatedServer) {
            context.getSource().method_9226(() -> class_2561.method_43470(
                "\u00a7e[Tunnely] Auto-start: \u00a77Only available for dedicated servers"), false);
            return 1;
        }
        
        boolean enabled = config.isAutoStartTunnel();
        context.getSource().method_9226(() -> class_2561.method_43470(
            "\u00a7e[Tunnely] Auto-start: " + (enabled ? "\u00a7aEnabled" : "\u00a7cDisabled")), false);
        
        if (enabled) {
            context.getSource().method_9226(() -> class_2561.method_43470(
                "\u00a77Visibility: \u00a7b" + config.getSavedVisibility() + " \u00a77| Server name: \u00a7b" + config.getSavedServerName()), false);
        } else {
            context.getSource().method_9226(() -> class_2561.method_43470(
                "\u00a77Use \u00a7e/tunnel autostart on \u00a77to enable"), false);
        }
        
        return 1;
    }

    /**
     * Maps a visibility argument to its stored value, or null if it is unknown
     */
    private static String parseVisibility(String arg) {
        // Matching is case-insensitive, so Friends and FRIENDS both map to friends_only. The
        // returned values are what initializeTunnel and setSavedVisibility receive; any other word
        // gives null, which both callers turn into an error and a result of 0.
        return switch (arg.toLowerCase()) {
            case "public" -> "public";
            case "friends" -> "friends_only";
            case "invite" -> "invite_only";
            default -> null;
        };
    }
}
