/*
 * Reads a player's client protocol number from ViaVersion through reflection and turns it into
 * feature checks and a display label. resolveApi() loads the API once, through a registered class
 * loader if one was given, and caches it with the getPlayerVersion handle. playerProtocol()
 * reports -1 when no version is known. Every supports check treats a negative protocol as
 * supported, so without ViaVersion each feature counts as available.
 */
package io.github.drarevex.gamecraft.mod.compat;

import java.lang.reflect.Method;
import java.util.UUID;

public final class ViaProtocolSupport {
    /** 1.21.6+ — нативные диалоги. */
    public static final int PROTOCOL_NATIVE_DIALOGS = 771;
    /** 1.21.4+ — компонент item_model. */
    public static final int PROTOCOL_ITEM_MODEL_COMPONENT = 769;
    /** 1.16+ — RGB font-цвета и кастомные шрифты. */
    public static final int PROTOCOL_HEX_AND_CUSTOM_FONTS = 735;
    /** Минимальный протокол для advancement toast. */
    public static final int PROTOCOL_ADVANCEMENT_TOASTS = 335;

    /**
     * Set to true when the Via classes or the method are missing. Only registerClassLoader clears
     * it.
     */
    private static volatile boolean missingClass = false;
    private static volatile ClassLoader customClassLoader;
    private static volatile Object viaApi;
    private static volatile Method getPlayerVersionMethod;

    private ViaProtocolSupport() {}

    /**
     * Lets a later lookup retry with another class loader. A null loader is ignored, and once
     * viaApi is cached the new loader is no longer used.
     */
    public static void registerClassLoader(ClassLoader loader) {
        if (loader != null) {
            customClassLoader = loader;
            missingClass = false;
        }
    }

    /** Подключен ли ViaVersion к серверу. */
    public static boolean isAvailable() {
        return resolveApi() != null;
    }

    private static Object resolveApi() {
        Object api = viaApi;
        if (api != null) return api;
        if (missingClass) return null;
        ClassLoader cl = customClassLoader != null ? customClassLoader : ViaProtocolSupport.class.getClassLoader();
        try {
            // initialize=true runs the Via class's static setup before getAPI is called. The
            // interface is then loaded through that class's own loader, so the Method matches the
            // API object.
            Class<?> viaClass = Class.forName("com.viaversion.viaversion.api.Via", true, cl);
            Object resolved = viaClass.getMethod("getAPI").invoke(null);
            if (resolved == null) return null;
            Class<?> viaApiInterface = Class.forName("com.viaversion.viaversion.api.ViaAPI", false, viaClass.getClassLoader());
            getPlayerVersionMethod = viaApiInterface.getMethod("getPlayerVersion", UUID.class);
            viaApi = resolved;
            return resolved;
        } catch (ClassNotFoundException | NoClassDefFoundError | NoSuchMethodException ignored) {
            missingClass = true;
            return null;
        } catch (Throwable ignored) {
            // Other failures, such as getAPI throwing, are not latched, so the lookup is retried
            // on the next call.
            return null;
        }
    }

    /** Возвращает protocol ID игрока либо -1, если ViaVersion не сообщил версию. */
    public static int playerProtocol(UUID playerId) {
        if (playerId == null) return -1;
        Object api = resolveApi();
        Method method = getPlayerVersionMethod;
        // The handle is read into a local once and checked, so the invoke below never runs on a
        // null Method.
        if (api == null || method == null) return -1;
        try {
            Object raw = method.invoke(api, playerId);
            if (!(raw instanceof Integer ver)) return -1;
            // A non-Integer result, or a value of zero or below, is reported as -1, the same as an
            // unknown version.
            return ver <= 0 ? -1 : ver;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Example: 770 gives false, 771 and 772 give true, and -1 gives true.
     */
    public static boolean supportsNativeDialogs(int protocol) {
        return protocol < 0 || protocol >= PROTOCOL_NATIVE_DIALOGS;
    }

    public static boolean supportsItemModelComponent(int protocol) {
        return protocol < 0 || protocol >= PROTOCOL_ITEM_MODEL_COMPONENT;
    }

    public static boolean supportsHexAndCustomFonts(int protocol) {
        return protocol < 0 || protocol >= PROTOCOL_HEX_AND_CUSTOM_FONTS;
    }

    public static boolean supportsAdvancementToasts(int protocol) {
        return protocol < 0 || protocol >= PROTOCOL_ADVANCEMENT_TOASTS;
    }

    /**
     * The UUID overloads pass on playerProtocol's result. A null id or an absent ViaVersion
     * therefore becomes -1, which counts as supported.
     */
    public static boolean supportsNativeDialogs(UUID playerId) {
        return supportsNativeDialogs(playerProtocol(playerId));
    }

    public static boolean supportsItemModelComponent(UUID playerId) {
        return supportsItemModelComponent(playerProtocol(playerId));
    }

    public static boolean supportsHexAndCustomFonts(UUID playerId) {
        return supportsHexAndCustomFonts(playerProtocol(playerId));
    }

    public static boolean supportsAdvancementToasts(UUID playerId) {
        return supportsAdvancementToasts(playerProtocol(playerId));
    }

    /**
     * Negative protocols are labelled "Native". 775 and above get the number followed by ")".
     * Listed protocols map to a fixed label, for example 772 to "1.21.7/8". Other values are built
     * from the number in the default branch, for example 500 gives "500)".
     */
    public static String describeProtocol(int protocol) {
        if (protocol < 0) return "Native";
        if (protocol >= 775) return "" + protocol + ")";
        String name = switch (protocol) {
            case 47 -> "";
            case 110 -> "1.9.4";
            case 210 -> "1.10.2";
            case 316 -> "1.11.2";
            case 340 -> "1.12.2";
            case 404 -> "1.13.2";
            case 498 -> "1.14.4";
            case 578 -> "1.15.2";
            case 735 -> "1.16";
            case 736 -> "1.16.1";
            case 751 -> "1.16.2";
            case 753 -> "1.16.3";
            case 754 -> "1.16.4/5";
            case 755 -> "1.17";
            case 756 -> "1.17.1";
            case 757 -> "";
            case 758 -> "1.18.2";
            case 759 -> "1.19";
            case 760 -> "1.19.1/2";
            case 761 -> "1.19.3";
            case 762 -> "1.19.4";
            case 763 -> "";
            case 764 -> "1.20.2";
            case 765 -> "1.20.3/4";
            case 766 -> "1.20.5/6";
            case 767 -> "";
            case 768 -> "1.21.2/3";
            case 769 -> "1.21.4";
            case 770 -> "1.21.5";
            case 771 -> "1.21.6";
            case 772 -> "1.21.7/8";
            case 773 -> "";
            case 774 -> "1.21.11";
            default -> protocol < 47 ? "" + protocol + ")"
                    : protocol < 335 ? "" + protocol + ")"
                    : protocol < 735 ? "" + protocol + ")"
                    : protocol < 769 ? "" + protocol + ")"
                    : "" + protocol;
        };
        return name;
    }
}
