package name.modid.client;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import name.modid.CobblemonBattleInfoClient;
import net.minecraft.network.chat.contents.TranslatableContents;

// Subscribes to a battle's message queue through reflection and turns incoming messages into
// buffered battle log lines.
public class BattleMessageSubscriber {

    private static boolean subscribed = false;
    
    // Buffer for multi-part messages
    private static final StringBuilder messageBuffer = new StringBuilder();
    /**
     * Starts at 0, so the first part always passes the gap check, but the buffer is empty and
     * nothing is flushed.
     */
    private static long lastBufferMessageTime = 0;

    private static boolean translationKeyDebugLogging;
    private static void subscribeToMessages(Object battle) {
        try {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Subscribing via reflection");

            Method getMessages = battle.getClass().getMethod("getMessages");
            Object messageQueue = getMessages.invoke(battle);
            
            Method subscribeMethod = null;
            for (Method m : messageQueue.getClass().getMethods()) {
                // Matched by name and arity only; the parameter type is not checked before the
                // proxy is passed in.
                if (m.getName().equals("subscribe") && m.getParameterCount() == 1) {
                    subscribeMethod = m;
                    break;
                }
            }
            
            if (subscribeMethod == null) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] No subscribe method found");
                return;
            }

            // Cache Kotlin Unit instance so the proxy can return it without looking it up again
            Class<?> function1Class = Class.forName("kotlin.jvm.functions.Function1");
            final Object kotlinUnit;
            try {
                Class<?> unitClass = Class.forName("kotlin.Unit");
                kotlinUnit = unitClass.getField("INSTANCE").get(null);
            } catch (Exception e) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Failed to cache Kotlin Unit");
                return;
            }
            
            // The proxy uses Function1's own class loader so the interface is visible to it.
            Object function1Proxy = Proxy.newProxyInstance(
                function1Class.getClassLoader(),
                new Class[]{ function1Class },
                (proxy, method, args) -> {
                    // Object methods on the proxy, and invoke with any other argument count, skip
                    // processMessage.
                    if (method.getName().equals("invoke") && args != null && args.length == 1) {
                        Object msg = args[0];
                        processMessage(msg);
                    }
                    // Function1.invoke must hand back a Kotlin Unit, so the cached INSTANCE is
                    // returned; every other call on the proxy gets the same value.
                    return kotlinUnit;
                }
            );
            
            subscribeMethod.invoke(messageQueue, function1Proxy);
            // Set only after subscribe returns without throwing; any earlier failure leaves it
            // false.
            subscribed = true;
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Subscribed successfully!");
                
        } catch (Exception e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Subscribe error: {}", e.getMessage(), e);
        }
    }
    
    /**
     * Process a message object from the battle queue
     */
    private static void processMessage(Object msg) {
        try {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] processMessage called with: {}", 
                msg != null ? msg.getClass().getName() : "null");

            // Opt-in debug logging of translation keys
            if (translationKeyDebugLogging) {
                // Try direct accessors on the message object that return a component
                try {
                    for (String m : DEBUG_ACCESSOR_METHOD_NAMES) {
                        try {
                            // A null msg throws here and is swallowed by the catch around each
                            // accessor.
                            Method method = getCachedMethod(msg.getClass(), m);
                            if (method != null) {
                                Object r = method.invoke(msg);
                                if (r instanceof net.minecraft.network.chat.Component c
                                        && c.getContents() instanceof TranslatableContents directTc
                                        && BattleMessageSubscriber.shouldDebugLogKey(directTc.getKey())) {
                                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] TK(direct:{}): {} args={}", m, directTc.getKey(), directTc.getArgs() != null ? directTc.getArgs().length : 0);
                                }
                            }
                        } catch (Throwable ignored) {
                            // ignore reflection failures for noisy accessors
                        }
                    }
                } catch (Throwable ignored) {}
            }


            // Scan message object graph for TranslatableContents nodes
            java.util.List<TranslatableContents> foundKeys = extractAllTranslatableContents(msg);
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Found {} translation keys in message", foundKeys.size());
            for (var tc : foundKeys) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Processing key: {}", tc.getKey());

                // The key filter gates only logging; processTranslatableMessage runs for every key
                // found.
                if (BattleMessageSubscriber.shouldDebugLogKey(tc.getKey())) {
                    try {
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] TK: {} args={}", tc.getKey(), tc.getArgs() != null ? tc.getArgs().length : 0);
                    } catch (Throwable ignored) {}
                }

                processTranslatableMessage(tc);
            }

            // Text extraction runs for every message, whether or not translation keys were found
            // in it.
            String text = extractTextFromFormattedCharSequence(msg);
            if (text != null && !text.isEmpty()) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Raw message: '{}'", text);
                
                long currentTime = System.currentTimeMillis();
                
                // If more than 100ms since last message part, process buffer
                if (currentTime - lastBufferMessageTime > 100 && messageBuffer.length() > 0) {
                    String completeMessage = messageBuffer.toString();
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Processing buffered: '{}'", completeMessage);
                    BattleLogger.addBattleMessage(completeMessage);
                    messageBuffer.setLength(0);
                }
                
                // Add to buffer (with space separator if buffer not empty)
                if (messageBuffer.length() > 0) {
                    messageBuffer.append(" ");
                }
                // Parts are trimmed and joined with single spaces.
                messageBuffer.append(text.trim());
                lastBufferMessageTime = currentTime;
                
                // Check if message ends with punctuation (indicating complete message)
                String trimmed = text.trim();
                // The flush includes the part just appended, so a line ending in ! . or ? is
                // logged at once and never waits on the gap check.
                if (trimmed.endsWith("!") || trimmed.endsWith(".") || trimmed.endsWith("?")) {
                    String completeMessage = messageBuffer.toString();
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Processing complete: '{}'", completeMessage);
                    BattleLogger.addBattleMessage(completeMessage);
                    messageBuffer.setLength(0);
                }
            }

        } catch (Exception e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Process error: {}", e.getMessage(), e);
        }
    }

    /**
     * Recursively find all nested TranslatableContents instances inside a message object.
     */
    private static java.util.List<TranslatableContents> extractAllTranslatableContents(Object msg) {
        java.util.List<TranslatableContents> out = new java.util.ArrayList<>();
        // Identity-based, so objects that are equal but distinct are each scanned, and reference
        // cycles end here rather than recursing.
        java.util.Set<Object> visited = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        try {
            extractAllTranslatableContents0(msg, out, visited, 0);
        } catch (Throwable ignored) {}
        return out;
    }

    private static void extractAllTranslatableContents0(Object obj, java.util.List<TranslatableContents> out, java.util.Set<Object> visited, int depth) {
        if (obj == null) return;
        
        // Limit recursion depth
        if (depth > 6) return;

        // Quick return if we've already seen this object
        if (visited.contains(obj)) return;
        visited.add(obj);

        // A component ends the walk here. Only the arguments of its own translatable contents are
        // followed, not its other accessors.
        if (obj instanceof net.minecraft.network.chat.Component c) {
            var tc = tryGetTranslatableContents(c);
            if (tc != null) out.add(tc);
            try {
                if (c.getContents() instanceof TranslatableContents inner) {
                    Object[] args = inner.getArgs();
                    if (args != null) {
                        for (Object a : args) {
                            extractAllTranslatableContents0(a, out, visited, depth + 1);
                        }
                    }
                }
            } catch (Throwable ignored) {}
            return;
        }

        // Array.get boxes primitive elements, which then fall through to the accessor loop and
        // find nothing.
        if (obj.getClass().isArray()) {
            int len = java.lang.reflect.Array.getLength(obj);
            for (int i = 0; i < len; i++) {
                Object a = java.lang.reflect.Array.get(obj, i);
                extractAllTranslatableContents0(a, out, visited, depth + 1);
            }
            return;
        }

        if (obj instanceof Iterable<?> it) {
            for (Object a : it) extractAllTranslatableContents0(a, out, visited, depth + 1);
            return;
        }

        // Any other object is probed through each listed accessor. A throwing accessor is skipped
        // and the rest are still tried.
        for (String m : ACCESSOR_METHOD_NAMES) {
            try {
                Method method = getCachedMethod(obj.getClass(), m);
                if (method != null) {
                    Object r = method.invoke(obj);
                    extractAllTranslatableContents0(r, out, visited, depth + 1);
                }
            } catch (Throwable ignored) {
                // swallow reflection errors and continue
            }
        }
    }

    // No-argument accessor names followed when scanning a message object graph
    private static final String[] ACCESSOR_METHOD_NAMES;

    // No-argument accessor names tried on a message for translation key debug logging
    private static final String[] DEBUG_ACCESSOR_METHOD_NAMES;

    // Method cache for performance: caches Method objects to avoid repeated reflection lookups
    private static final java.util.Map<Class<?>, java.util.Map<String, Method>> methodCache;
    // Cache for methods that don't exist to avoid repeated failed lookups
    private static final java.util.Map<Class<?>, java.util.Set<String>> methodNotFoundCache;

    // Get a cached method or null if it doesn't exist
    private static Method getCachedMethod(Class<?> clazz, String methodName) {
        // Check "not found" cache first to skip repeated lookups
        java.util.Set<String> notFound = methodNotFoundCache.get(clazz);
        // A name known to be missing on this class returns before any reflection.
        if (notFound != null && notFound.contains(methodName)) return null;

        // Check per-class cache
        java.util.Map<String, Method> classMethods = methodCache.get(clazz);
        if (classMethods != null) {
            Method cached = classMethods.get(methodName);
            if (cached != null) return cached;
        }

        // Method not cached - lookup and cache it
        try {
            // getMethod with no parameter types finds only public no-argument methods, including
            // inherited ones.
            Method method = clazz.getMethod(methodName);
            methodCache.computeIfAbsent(clazz, k -> new java.util.concurrent.ConcurrentHashMap<>()).put(methodName, method);
            return method;
        } catch (NoSuchMethodException e) {
            // Cache the "not found" result to avoid repeated lookups
            methodNotFoundCache.computeIfAbsent(clazz, k -> java.util.concurrent.ConcurrentHashMap.newKeySet()).add(methodName);
            return null;
        } catch (Throwable t) {
            // Failures other than NoSuchMethodException are not cached, so the lookup is retried
            // on the next call.
            return null;
        }
    }

    /**
     * Get TranslatableContents from a Component, or null if it has none.
     */
    private static TranslatableContents tryGetTranslatableContents(net.minecraft.network.chat.Component component) {
        try {
            if (component == null) return null;
            
            Object contents = component.getContents();
            
            return (contents instanceof TranslatableContents tc) ? tc : null;
        } catch (Throwable t) {
            return null;
        }
    }
}
