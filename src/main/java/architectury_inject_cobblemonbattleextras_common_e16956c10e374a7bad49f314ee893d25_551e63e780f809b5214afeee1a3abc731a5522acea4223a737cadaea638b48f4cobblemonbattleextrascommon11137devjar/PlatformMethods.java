/*
 * Reports the loader target as a fixed string: getCurrentTarget always returns "neoforge" without
 * any runtime check.
 */
package architectury_inject_cobblemonbattleextras_common_e16956c10e374a7bad49f314ee893d25_551e63e780f809b5214afeee1a3abc731a5522acea4223a737cadaea638b48f4cobblemonbattleextrascommon11137devjar;

public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "neoforge";
    }
}
