/*
 * Stand-in for LuckPerms' context manager: holds the registered calculators and works out a
 * player's current contexts from them on every lookup (nothing is cached, so signalContextUpdate
 * has nothing to refresh).
 */
package net.luckperms.api.context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ContextManager {
    private final List<ContextCalculator<?>> calculators = new CopyOnWriteArrayList<>();

    public void registerCalculator(ContextCalculator<?> calculator) { calculators.add(calculator); }

    public void unregisterCalculator(ContextCalculator<?> calculator) { calculators.remove(calculator); }

    public void signalContextUpdate(Object subject) { }

    /** Stand-in only: the contexts every calculator gives the target now. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<Map.Entry<String, String>> contexts(Object target) {
        List<Map.Entry<String, String>> out = new ArrayList<>();
        for (ContextCalculator c : calculators) c.calculate(target, (k, v) -> out.add(Map.entry(k, v)));
        return out;
    }
}
